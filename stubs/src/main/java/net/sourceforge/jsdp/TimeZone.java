// Replacement for jSDP (net.sourceforge.jsdp), which no registry serves: only what Stargate calls.
package net.sourceforge.jsdp;

/**
 * The "z=" line, kept as written.
 */
public class TimeZone extends Field {

    public TimeZone(String value) {
        super('z', value);
    }
}
