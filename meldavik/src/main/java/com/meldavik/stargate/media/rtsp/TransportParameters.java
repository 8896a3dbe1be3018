/*
 * Reads a Transport header into an immutable set of optional fields and writes it back as header
 * text. Parse decides the transport type from the protocol token and the parameter names, then
 * fills the other fields from the parsed map. Port and channel ranges are held as pairs, and
 * toString always writes them as "a-b". The Builder's fields are set directly by parse, and build
 * requires a transport type.
 */
package com.meldavik.stargate.media.rtsp;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.meldavik.stargate.media.util.KeyValueParser;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The parameters of an RTSP Transport header, e.g.
 * {@code RTP/AVP;unicast;destination=10.0.0.1;client_port=5000-5001},
 * {@code RTP/AVP;multicast;destination=239.0.0.1;port=6780-6781;ttl=10} or
 * {@code RTP/AVP/TCP;unicast;interleaved=0-1}. {@link #toString()} writes a header that
 * {@link #parse(String)} reads back.
 */
public final class TransportParameters {

    private final TransportTypeEnum transportType;
    private final Optional<String> destination;
    private final Optional<Pair<Integer, Integer>> clientPorts;
    private final Optional<Pair<Integer, Integer>> ports;
    private final Optional<Integer> ttl;
    private final Optional<Pair<Integer, Integer>> interleavedChannels;
    private final Optional<String> ssrc;

    private TransportParameters(Builder b) {
        // A Builder with no transport type set fails here with NullPointerException.
        transportType = Preconditions.checkNotNull(b.transportType, "transport type");
        destination = Optional.ofNullable(b.destination);
        clientPorts = Optional.ofNullable(b.clientPorts);
        ports = Optional.ofNullable(b.ports);
        ttl = Optional.ofNullable(b.ttl);
        interleavedChannels = Optional.ofNullable(b.interleavedChannels);
        ssrc = Optional.ofNullable(b.ssrc);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The lower transport TCP or an interleaved parameter makes it interleaved, else "multicast"
     * makes it multicast, else it is unicast UDP. Unknown parameters are ignored; a port or channel
     * given alone pairs with the next number.
     */
    public static TransportParameters parse(String header) {
        Map<String, String> params = KeyValueParser.parse(
                Splitter.on(';').trimResults().omitEmptyStrings().split(header));
        // The protocol token is upper-cased, so "rtp/avp/tcp" is also treated as interleaved.
        String protocol = header.split(";", 2)[0].trim().toUpperCase();
        Builder b = builder();
        // TCP and interleaved are checked before multicast, so "RTP/AVP/TCP;multicast" is still
        // interleaved.
        if (protocol.endsWith("/TCP") || params.containsKey("interleaved")) {
            b.transportType(TransportTypeEnum.RTSP_INTERLEAVED);
        } else if (params.containsKey("multicast")) {
            b.transportType(TransportTypeEnum.UDP_MULTICAST);
        } else {
            b.transportType(TransportTypeEnum.UDP_UNICAST);
        }
        b.destination = params.get("destination");
        b.clientPorts = parsePair(params.get("client_port"));
        b.ports = parsePair(params.get("port"));
        b.interleavedChannels = parsePair(params.get("interleaved"));
        // A ttl that is not a number throws NumberFormatException.
        b.ttl = params.containsKey("ttl") ? Integer.valueOf(params.get("ttl")) : null;
        b.ssrc = params.get("ssrc");
        return b.build();
    }

    private static Pair<Integer, Integer> parsePair(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split("-", 2);
        int first = Integer.parseInt(parts[0].trim());
        // Only the first "-" splits, and a non-number throws NumberFormatException. For example,
        // "5000-5001" gives (5000, 5001), and "5000" also gives (5000, 5001).
        return Pair.of(first, parts.length > 1 ? Integer.parseInt(parts[1].trim()) : first + 1);
    }

    public TransportTypeEnum getTransportType() {
        return transportType;
    }

    public Optional<String> getDestination() {
        return destination;
    }

    public Optional<Pair<Integer, Integer>> getClientPorts() {
        return clientPorts;
    }

    public Optional<String> getSsrc() {
        return ssrc;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Interleaved and multicast have their own prefixes; every other transport type is written
        // as unicast UDP.
        switch (transportType) {
            case RTSP_INTERLEAVED:
                sb.append("RTP/AVP/TCP;unicast");
                break;
            case UDP_MULTICAST:
                sb.append("RTP/AVP;multicast");
                break;
            default:
                sb.append("RTP/AVP;unicast");
                break;
        }
        destination.ifPresent(d -> sb.append(";destination=").append(d));
        // A port given alone in the parsed header comes back as a range, so "client_port=5000" is
        // written as "client_port=5000-5001".
        clientPorts.ifPresent(p -> sb.append(";client_port=").append(p.getLeft()).append('-').append(p.getRight()));
        ports.ifPresent(p -> sb.append(";port=").append(p.getLeft()).append('-').append(p.getRight()));
        ttl.ifPresent(t -> sb.append(";ttl=").append(t));
        interleavedChannels.ifPresent(
                p -> sb.append(";interleaved=").append(p.getLeft()).append('-').append(p.getRight()));
        ssrc.ifPresent(s -> sb.append(";ssrc=").append(s));
        return sb.toString();
    }

    public static final class Builder {
        private TransportTypeEnum transportType;
        private String destination;
        private Pair<Integer, Integer> clientPorts;
        private Pair<Integer, Integer> ports;
        private Integer ttl;
        private Pair<Integer, Integer> interleavedChannels;
        private String ssrc;

        private Builder() { }

        public Builder transportType(TransportTypeEnum transportType) {
            this.transportType = transportType;
            return this;
        }

        public Builder interleavedChannels(Pair<Integer, Integer> interleavedChannels) {
            this.interleavedChannels = interleavedChannels;
            return this;
        }

        /**
         * Empty Builder fields become empty Optionals, and toString leaves them out of the header.
         */
        public TransportParameters build() {
            return new TransportParameters(this);
        }
    }

}
