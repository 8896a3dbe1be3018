// Replacement for jSDP (net.sourceforge.jsdp), which no registry serves: only what Stargate calls.
package net.sourceforge.jsdp;

/**
 * The "i=" line, kept as written.
 */
public class Information extends Field {

    public Information(String value) {
        super('i', value);
    }
}
