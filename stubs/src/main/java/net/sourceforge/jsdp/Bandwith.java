// Replacement for jSDP (net.sourceforge.jsdp), which no registry serves: only what Stargate calls.
package net.sourceforge.jsdp;

/**
 * The "b=" line, kept as written.
 */
public class Bandwith extends Field {

    public Bandwith(String value) {
        super('b', value);
    }
}
