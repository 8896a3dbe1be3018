// Replacement for jNetPcap 1.x (org.jnetpcap), which no registry serves: only what this project
// calls.
package org.jnetpcap.packet;

/**
 * Maps capture link types to the link protocols this replacement decodes.
 */
public final class JRegistry {

    public static final int DLT_NULL = 0;
    public static final int DLT_EN10MB = 1;
    public static final int DLT_LOOP = 108;

    public static final int ETHERNET_ID = 2;
    public static final int LOOPBACK_ID = 3;

    private JRegistry() { }

    /**
     * @return the id of the link protocol for the capture's link type, or -1 if it is not decoded
     */
    public static int mapDLTToId(int dlt) {
        switch (dlt) {
            case DLT_EN10MB:
                return ETHERNET_ID;
            case DLT_NULL:
            case DLT_LOOP:
                return LOOPBACK_ID;
            default:
                return -1;
        }
    }

}
