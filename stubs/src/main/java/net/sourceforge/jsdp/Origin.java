// Replacement for jSDP (net.sourceforge.jsdp), which no registry serves: only what Stargate calls.
package net.sourceforge.jsdp;

/**
 * The "o=" line, kept as written.
 */
public class Origin extends Field {

    public Origin(String value) {
        super('o', value);
    }
}
