// Replacement for jNetPcap 1.x (org.jnetpcap), which no registry serves: only what this project
// calls.
package org.jnetpcap.nio;

/**
 * In jNetPcap, native memory behind packets. Here only the memory type constant remains: this
 * replacement keeps packets in Java arrays.
 */
public class JMemory {

    public enum Type {
        POINTER
    }

    public static final Type POINTER = Type.POINTER;

    protected JMemory() { }

}
