// Replacement for jSDP (net.sourceforge.jsdp), which no registry serves: only what Stargate calls.
package net.sourceforge.jsdp;

/**
 * "a=name" or "a=name:value".
 */
public class Attribute extends Field {

    private final String name;

    public Attribute(String name, String value) {
        super('a', value);
        this.name = name;
    }

    static Attribute parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? new Attribute(text, null) : new Attribute(text.substring(0, colon), text.substring(colon + 1));
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "a=" + name + (value == null ? "" : ":" + value) + "\r\n";
    }
}
