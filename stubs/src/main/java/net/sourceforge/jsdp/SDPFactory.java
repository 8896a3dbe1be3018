// Replacement for jSDP (net.sourceforge.jsdp), which no registry serves: only what Stargate calls.
package net.sourceforge.jsdp;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses SDP text (RFC 4566, CRLF or LF line ends) into a SessionDescription.
 */
public final class SDPFactory {

    private SDPFactory() {
    }

    public static SessionDescription parseSessionDescription(String text) throws SDPException {
        SessionDescription sdp = new SessionDescription();
        List<Email> emails = new ArrayList<>();
        List<Phone> phones = new ArrayList<>();
        List<Attribute> attributes = new ArrayList<>();
        List<MediaDescription> media = new ArrayList<>();
        List<Bandwith> mediaBandwiths = new ArrayList<>();
        List<Attribute> mediaAttributes = new ArrayList<>();
        MediaDescription md = null;
        for (String line : text.split("\r?\n")) {
            if (line.isEmpty()) {
                continue;
            }
            if (line.length() < 2 || line.charAt(1) != '=') {
                throw new SDPException("Invalid SDP line: " + line);
            }
            String value = line.substring(2);
            char type = line.charAt(0);
            if (type == 'm') {
                md = new MediaDescription(Media.parse(value));
                media.add(md);
                mediaBandwiths.clear();
                mediaAttributes.clear();
                continue;
            }
            if (md != null) {
                switch (type) {
                case 'i': md.setInformation(new Information(value)); break;
                case 'c': md.setConnection(Connection.parse(value)); break;
                case 'b': mediaBandwiths.add(new Bandwith(value)); md.setBandwiths(mediaBandwiths.toArray(new Bandwith[0])); break;
                case 'k': md.setKey(new Key(value)); break;
                case 'a': mediaAttributes.add(Attribute.parse(value)); md.setAttributes(mediaAttributes.toArray(new Attribute[0])); break;
                default: throw new SDPException("Unexpected line in a media description: " + line);
                }
                continue;
            }
            switch (type) {
            case 'v': sdp.version = new Version(value); break;
            case 'o': sdp.origin = new Origin(value); break;
            case 's': sdp.sessionName = new SessionName(value); break;
            case 'i': sdp.information = new Information(value); break;
            case 'u': sdp.uri = new Uri(value); break;
            case 'e': emails.add(new Email(value)); break;
            case 'p': phones.add(new Phone(value)); break;
            case 'c': sdp.connection = Connection.parse(value); break;
            case 'b': sdp.bandwiths.add(new Bandwith(value)); break;
            case 't': sdp.timeDescriptions.add(new TimeDescription(value)); break;
            case 'r':
                if (sdp.timeDescriptions.isEmpty()) {
                    throw new SDPException("Repeat time before any time: " + line);
                }
                sdp.timeDescriptions.get(sdp.timeDescriptions.size() - 1).addRepeatTime(value);
                break;
            case 'z': sdp.timeZone = new TimeZone(value); break;
            case 'k': sdp.key = new Key(value); break;
            case 'a': attributes.add(Attribute.parse(value)); break;
            default: throw new SDPException("Unknown SDP line: " + line);
            }
        }
        if (sdp.version == null || sdp.origin == null || sdp.sessionName == null || sdp.timeDescriptions.isEmpty()) {
            throw new SDPException("SDP lacks one of its v, o, s and t lines");
        }
        sdp.emails = emails.toArray(new Email[0]);
        sdp.phones = phones.toArray(new Phone[0]);
        sdp.attributes = attributes.toArray(new Attribute[0]);
        sdp.mediaDescriptions = media.toArray(new MediaDescription[0]);
        return sdp;
    }
}
