// Replacement for jSDP (net.sourceforge.jsdp), which no registry serves: only what Stargate calls.
package net.sourceforge.jsdp;

/**
 * One SDP line, "type=value". Subclasses that need the parts of the value parse them; the others
 * keep the value as written.
 */
public abstract class Field implements Cloneable {

    private final char type;
    protected String value;

    protected Field(char type, String value) {
        this.type = type;
        this.value = value;
    }

    public char getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The SDP line with its CRLF.
     */
    @Override
    public String toString() {
        return type + "=" + getValue() + "\r\n";
    }
}
