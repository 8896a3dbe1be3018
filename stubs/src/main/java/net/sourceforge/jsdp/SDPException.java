// Replacement for jSDP (net.sourceforge.jsdp), which no registry serves: only what Stargate calls.
package net.sourceforge.jsdp;

/**
 * Thrown for SDP text or fields that cannot be parsed or are incomplete.
 */
public class SDPException extends Exception {

    private static final long serialVersionUID = 1L;

    public SDPException(String message) {
        super(message);
    }
}
