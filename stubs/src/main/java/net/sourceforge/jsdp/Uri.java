// Replacement for jSDP (net.sourceforge.jsdp), which no registry serves: only what Stargate calls.
package net.sourceforge.jsdp;

/**
 * The "u=" line, kept as written.
 */
public class Uri extends Field {

    public Uri(String value) {
        super('u', value);
    }
}
