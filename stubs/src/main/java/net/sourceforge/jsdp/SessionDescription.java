// Replacement for jSDP (net.sourceforge.jsdp), which no registry serves: only what Stargate calls.
package net.sourceforge.jsdp;

import java.util.ArrayList;
import java.util.List;

/**
 * A whole SDP description. toString() gives its SDP text, lines in the order of RFC 4566.
 */
public class SessionDescription {

    // Package-private: SDPFactory fills them while parsing.
    Version version;
    Origin origin;
    SessionName sessionName;
    Information information;
    Uri uri;
    Email[] emails = new Email[0];
    Phone[] phones = new Phone[0];
    Connection connection;
    List<Bandwith> bandwiths = new ArrayList<>();
    List<TimeDescription> timeDescriptions = new ArrayList<>();
    TimeZone timeZone;
    Key key;
    Attribute[] attributes = new Attribute[0];
    MediaDescription[] mediaDescriptions = new MediaDescription[0];

    SessionDescription() {
    }

    public SessionDescription(Version version, Origin origin, SessionName sessionName, TimeDescription timeDescription)
            throws SDPException {
        if (version == null || origin == null || sessionName == null || timeDescription == null) {
            throw new SDPException("Version, origin, session name and time description are required");
        }
        this.version = version;
        this.origin = origin;
        this.sessionName = sessionName;
        timeDescriptions.add(timeDescription);
    }

    public Version getVersion() {
        return version;
    }

    public Origin getOrigin() {
        return origin;
    }

    public SessionName getSessionName() {
        return sessionName;
    }

    public TimeDescription[] getTimeDescriptions() {
        return timeDescriptions.toArray(new TimeDescription[0]);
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

    public boolean hasEmails() {
        return emails.length > 0;
    }

    public Email[] getEmails() {
        return emails;
    }

    public void setEmails(Email[] emails) {
        this.emails = emails;
    }

    public boolean hasPhones() {
        return phones.length > 0;
    }

    public Phone[] getPhones() {
        return phones;
    }

    public void setPhones(Phone[] phones) {
        this.phones = phones;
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

    public boolean hasKey() {
        return key != null;
    }

    public Key getKey() {
        return key;
    }

    public void setKey(Key key) {
        this.key = key;
    }

    public boolean hasTimeZone() {
        return timeZone != null;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public boolean hasUri() {
        return uri != null;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Attribute[] getAttributes() {
        return attributes;
    }

    public void setAttributes(Attribute[] attributes) {
        this.attributes = attributes;
    }

    public int getMediaDescriptionsCount() {
        return mediaDescriptions.length;
    }

    public MediaDescription[] getMediaDescriptions() {
        return mediaDescriptions;
    }

    public void setMediaDescriptions(MediaDescription[] mediaDescriptions) {
        this.mediaDescriptions = mediaDescriptions;
    }

    /**
     * Appends each non-null part's text.
     */
    static void append(StringBuilder text, Object... parts) {
        for (Object part : parts) {
            if (part != null) {
                text.append(part);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        append(text, version, origin, sessionName, information, uri);
        append(text, (Object[]) emails);
        append(text, (Object[]) phones);
        append(text, connection);
        append(text, bandwiths.toArray());
        append(text, timeDescriptions.toArray());
        append(text, timeZone, key);
        append(text, (Object[]) attributes);
        append(text, (Object[]) mediaDescriptions);
        return text.toString();
    }
}
