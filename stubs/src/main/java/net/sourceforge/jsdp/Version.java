// Replacement for jSDP (net.sourceforge.jsdp), which no registry serves: only what Stargate calls.
package net.sourceforge.jsdp;

/**
 * The "v=" line, kept as written.
 */
public class Version extends Field {

    public Version(String value) {
        super('v', value);
    }
}
