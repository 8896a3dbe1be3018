// Replacement for jSDP (net.sourceforge.jsdp), which no registry serves: only what Stargate calls.
package net.sourceforge.jsdp;

/**
 * The "e=" line, kept as written.
 */
public class Email extends Field {

    public Email(String value) {
        super('e', value);
    }
}
