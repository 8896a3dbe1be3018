// Replacement for jSDP (net.sourceforge.jsdp), which no registry serves: only what Stargate calls.
package net.sourceforge.jsdp;

/**
 * An "m=" line and the i, c, b, k and a lines of its section.
 */
public class MediaDescription {

    private Media media;
    private Information information;
    private Connection connection;
    private Bandwith[] bandwiths = new Bandwith[0];
    private Key key;
    private Attribute[] attributes = new Attribute[0];

    public MediaDescription(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public boolean hasInformation() {
        return information != null;
    }

    public Information getInformation() {
        return information;
    }

    public void setInformation(Information information) {
        this.information = information;
    }

    public boolean hasConnection() {
        return connection != null;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public Bandwith[] getBandwiths() {
        return bandwiths;
    }

    public void setBandwiths(Bandwith[] bandwiths) {
        this.bandwiths = bandwiths;
    }

    public Key getKey() {
        return key;
    }

    public void setKey(Key key) {
        this.key = key;
    }

    public Attribute[] getAttributes() {
        return attributes;
    }

    public void setAttributes(Attribute[] attributes) {
        this.attributes = attributes;
    }

    /**
     * @return the first attribute of that name, or null
     */
    public Attribute getAttribute(String name) {
        for (Attribute attribute : attributes) {
            if (attribute.getName().equals(name)) {
                return attribute;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(media.toString());
        SessionDescription.append(text, information, connection);
        SessionDescription.append(text, (Object[]) bandwiths);
        SessionDescription.append(text, key);
        SessionDescription.append(text, (Object[]) attributes);
        return text.toString();
    }
}
