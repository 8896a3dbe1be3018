// Replacement for jSDP (net.sourceforge.jsdp), which no registry serves: only what Stargate calls.
package net.sourceforge.jsdp;

/**
 * The "s=" line, kept as written.
 */
public class SessionName extends Field {

    public SessionName(String value) {
        super('s', value);
    }
}
