// Replacement for jSDP (net.sourceforge.jsdp), which no registry serves: only what Stargate calls.
package net.sourceforge.jsdp;

/**
 * "m=<media> <port>[/count] <protocol> <formats>".
 */
public class Media extends Field {

    private final String mediaType, rest;
    private int port;

    private Media(String mediaType, int port, String rest) {
        super('m', null);
        this.mediaType = mediaType;
        this.port = port;
        this.rest = rest;
    }

    static Media parse(String text) throws SDPException {
        String[] parts = text.trim().split("\\s+", 3);
        try {
            int slash = parts[1].indexOf('/');
            int port = Integer.parseInt(slash < 0 ? parts[1] : parts[1].substring(0, slash));
            return new Media(parts[0], port, (slash < 0 ? "" : parts[1].substring(slash)) + " " + parts[2]);
        }
        catch (RuntimeException e) {
            throw new SDPException("Invalid media field: " + text);
        }
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String getValue() {
        return mediaType + " " + port + rest;
    }
}
