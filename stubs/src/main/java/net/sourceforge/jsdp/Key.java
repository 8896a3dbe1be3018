// Replacement for jSDP (net.sourceforge.jsdp), which no registry serves: only what Stargate calls.
package net.sourceforge.jsdp;

/**
 * The "k=" line, kept as written.
 */
public class Key extends Field {

    public Key(String value) {
        super('k', value);
    }
}
