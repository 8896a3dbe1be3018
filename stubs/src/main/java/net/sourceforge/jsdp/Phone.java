// Replacement for jSDP (net.sourceforge.jsdp), which no registry serves: only what Stargate calls.
package net.sourceforge.jsdp;

/**
 * The "p=" line, kept as written.
 */
public class Phone extends Field {

    public Phone(String value) {
        super('p', value);
    }
}
