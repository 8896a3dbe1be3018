/*
 * Defines the JSON shapes Jackson maps for the 0MQ relay service. Every request wraps its payload
 * in Params as {"params": ...}; Token carries the {"token": ...} used to refresh or remove a
 * group; RelayConfiguation describes a relay between two host/port endpoints with a timeout;
 * Response reads replies of the form {"error": ..., "return": ...}, where a non-null error means
 * the request failed.
 */
package com.meldavik.stargate.relay.client;

import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;

import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Message types of request/responses for 0MQ server.
 *
 */
public final class MessageTypes {

    /**
     * Only a namespace for the nested types, so it cannot be instantiated.
     */
    private MessageTypes() {}

    public static class Params<VALUE> {

        /**
         * The annotation lets Jackson write this private field as "params"; a null payload, as for
         * a reinit request, is written as "params":null.
         */
        @JsonProperty("params")
        private VALUE value;

        public VALUE getValue() {
            return value;
        }

        public void setValue(VALUE value) {
            this.value = value;
        }
    }

    public static class Token {

        @JsonProperty("token")
        public String value;
    }

    /**
     * Alphabetic ordering fixes the key order to ip1, ip2, port1, port2, timeout, token.
     */
    @JsonPropertyOrder(alphabetic = true)
    public static class RelayConfiguation {

        /**
         * The timeout is kept in milliseconds, which the "timeout" key carries, while the public
         * accessors speak in seconds.
         */
        long timeoutInMillis;
        int sourcePort, destPort;
        String group, sourceAddr, destAddr;

        private static final int MAX_PORT = 65535;

        /**
         * Used by Jackson when reading a relay: both endpoints localhost with port 0, a zero
         * timeout and no group.
         */
        public RelayConfiguation() {
            this(HostAndPort.fromString("localhost"), HostAndPort.fromString("localhost"), 0);
        }

        /**
         * Leaves the group null, so no "token" key is written for this relay.
         */
        public RelayConfiguation(HostAndPort source, HostAndPort dest, long timeoutInSeconds) {
            this(source, dest, timeoutInSeconds, null);
        }

        public RelayConfiguation(HostAndPort source, HostAndPort dest, long timeoutInSeconds, String group) {

            Preconditions.checkNotNull(source);
            Preconditions.checkNotNull(dest);
            Preconditions.checkArgument(timeoutInSeconds >= 0, "Timeout value must be non-negative.");

            // For example 30 seconds becomes 30000 ms; TimeUnit saturates at Long.MAX_VALUE rather
            // than overflowing.
            timeoutInMillis = TimeUnit.SECONDS.toMillis(timeoutInSeconds);
            this.group = group;

            sourcePort = source.getPortOrDefault(0);
            destPort = dest.getPortOrDefault(0);
            sourceAddr = source.getHostText();
            destAddr = dest.getHostText();
        }

        @JsonProperty("ip1")
        public String getSourceAddress() {
            return sourceAddr;
        }

        @JsonProperty("ip1")
        public void setSourceAddress(String addr) {
             Preconditions.checkNotNull(addr);
             sourceAddr = addr;
        }

        @JsonProperty("port1")
        public void setSourcePort(int port) {
            // Rejects values outside [0, 65535] with IllegalArgumentException, for example 70000.
            Preconditions.checkArgument(port >= 0 && port <= MAX_PORT, "Source port value %d is outside of range [0, %d].", port, MAX_PORT);
            sourcePort = port;
        }

        @JsonProperty("port1")
        public int getSourcePort() {
            return sourcePort;
        }

        @JsonProperty("ip2")
        public void setDestinationAddress(String addr) {
            Preconditions.checkNotNull(addr);
            destAddr = addr;
        }

        @JsonProperty("ip2")
        public String getDestinationAddress() {
            return destAddr;
        }

        @JsonProperty("port2")
        public void setDestinationPort(int port) {
            Preconditions.checkArgument(port >= 0 && port <= MAX_PORT, "Destination port value %d is outside of range [0, %d].", port, MAX_PORT);
            destPort = port;
        }

        @JsonProperty("port2")
        public int getDestinationPort() {
            return destPort;
        }

        /**
         * Ignored by Jackson so no seconds property appears beside "timeout"; the conversion
         * truncates, so 1500 ms reads as 1 second.
         */
        @JsonIgnore
        public long getTimeoutInSeconds() {
            return TimeUnit.MILLISECONDS.toSeconds(timeoutInMillis);
        }

        @JsonIgnore
        public void setTimeoutInSeconds(long timeoutInSeconds) {
            Preconditions.checkArgument(timeoutInSeconds >= 0, "Timeout value must be non-negative.");
            timeoutInMillis = TimeUnit.SECONDS.toMillis(timeoutInSeconds);
        }

        /**
         * Jackson uses these annotated private accessors to read and write "timeout" in
         * milliseconds.
         */
        @JsonProperty("timeout")
        private long getTimeoutInMillis() {
            return timeoutInMillis;
        }

        @JsonProperty("timeout")
        private void setTimeoutInMillis(long timeoutInMillis) {
            Preconditions.checkArgument(timeoutInMillis >= 0, "Timeout value must be non-negative.");
            this.timeoutInMillis = timeoutInMillis;
        }

        @JsonProperty("token")
        public void setGroup(String group) {
            this.group = group;
        }

        /**
         * With a null group the "token" key is left out of the JSON entirely.
         */
        @JsonProperty("token")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        public String getGroup() {
            return group;
        }
    }

    public static class Response<ENTITY> {

        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        private String errorMsg;

        /**
         * Not annotated itself; Jackson reaches it through the "return" accessors below.
         */
        private ENTITY entity;

        @JsonProperty("error")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        public void setErrorMsg(String msg) {
            errorMsg = msg;
        }

        @JsonProperty("error")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        public String getErrorMsg() {
            return errorMsg;
        }

        /**
         * ZeroMQRelayClient.send turns a true result into a RuntimeException carrying this
         * message.
         */
        public boolean hasError() {
            return errorMsg != null;
        }

        public boolean hasEntity() {
            return entity != null;
        }

        @JsonProperty("return")
        public void setEntity(ENTITY result) {
            entity = result;
        }

        @JsonProperty("return")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        public ENTITY getEntity() {
            return entity;
        }
    }
}
