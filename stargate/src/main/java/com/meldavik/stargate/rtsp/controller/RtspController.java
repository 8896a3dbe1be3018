package com.meldavik.stargate.rtsp.controller;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.net.HostAndPort;
import com.meldavik.stargate.relay.client.IRelayClient;
import com.meldavik.stargate.relay.client.MessageTypes;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.RtspResponseBuilder;
import com.meldavik.stargate.media.rtsp.Session;
import com.meldavik.stargate.media.rtsp.server.ServerRequestAttrs;
import com.meldavik.stargate.rtsp.server.AbstractRtspRequestHandler;
import com.meldavik.stargate.util.Pair;

import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.rtsp.RtspHeaders;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.jsdp.Attribute;
import net.sourceforge.jsdp.Connection;
import net.sourceforge.jsdp.MediaDescription;
import net.sourceforge.jsdp.SessionDescription;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a proxy Controller for receiving and generating RTSP
 * messages and relaying RTP streams.
 */
public class RtspController extends AbstractRtspRequestHandler {

    private static final Logger LOG = LoggerFactory.getLogger(RtspController.class);

    /**
     * This cache holds responses. The key is a Pair consisting of a device
     * URI and a given RTSP method (HttpMethod): the request URI for DESCRIBE,
     * SETUP and PLAY, so each stream path and track has its own response, and
     * the device endpoint alone for OPTIONS.
     */
    private Cache<Pair<URI, HttpMethod>, RtspResponse> responseCache;
    
    /** 
     * The context for controller operations. 
     */
    private ControllerContext controllerContext;
    
    public RtspController(final IRelayClient relayClient) {
    	this.controllerContext = new ControllerContext(relayClient);
        // No size limit or expiry is configured, so entries stay for the controller's lifetime.
        responseCache = CacheBuilder.newBuilder().build();
    }

    /**
     * Replaces the controller's running context.
     * @param controllerContext The controller's running context
     */
    void setControllerContext(final ControllerContext controllerContext) {
        // The context holds the relay client, device connections and client sessions used by every
        // handler.
        this.controllerContext = controllerContext;
    }

    @Override
    public RtspResponse handleOptions(final RtspRequest request) throws Exception {
        Preconditions.checkNotNull(request);

        // Transform the request to generalize it.
        Transform.generalRequest(request.uri().toString(), request);
        // Get the device endpoint.
        HostAndPort endpoint = getDeviceEndpointFromTransformedRequest(request);
        // Build the key for the cache.
        Pair<URI, HttpMethod> key = Pair.createPair(URI.create("rtsp://" + endpoint), RtspMethods.OPTIONS);
        // Get the cached response or fetch a new one.
        RtspResponse response = copyResponse(responseCache.get(key, getCacheMissHandler(key, request)));
        // Transform the cached response into something we can send back to the client.
        Transform.optionsResponse(response);

        return response;
    }

    @Override
    public RtspResponse handleDescribe(final RtspRequest request) throws Exception {
        Preconditions.checkNotNull(request);

        // Save the original client-facing URI for later.
        URI proxyUri = request.uri();

        // Transform the request to generalize it.
        Transform.generalRequest(request.uri().toString(), request);
        // Get the device endpoint.
        HostAndPort endpoint = getDeviceEndpointFromTransformedRequest(request);
        // Build the key for the cache.
        Pair<URI, HttpMethod> key = Pair.createPair(request.uri(), RtspMethods.DESCRIBE);
        // Get the copied response that we can transform and send back to the client.
        RtspResponse response = copyResponse(responseCache.get(key, getCacheMissHandler(key, request)));
        // Extract the multicast SessionDescription parameters from the response.
        DeviceConnection deviceConnection = controllerContext.getDeviceConnection(endpoint);
        // The device's SDP is read from the copy before Transform.describeResponse runs, so the
        // stored multicast data comes from the device's own description. This runs on every
        // DESCRIBE, including cache hits.
        SessionDescription sdp = response.contentAsSDP();
        extractMulticastParameters(deviceConnection, sdp);
        // Transform the copied response into something that we can render back to the client.
        Transform.describeResponse(proxyUri.toString(), response);

        return response;
    }

    /**
     * Extract the multicast IP and the RTP/RTCP ports for every media track listed in the SessionDescription
     * and store them.
     *
     * @param deviceConnection The DeviceConnection object that will hold all of the extracted multicast information
     * @param sdp The SDP returned by the device that contains all of the multicast parameters.
     */
    private void extractMulticastParameters(final DeviceConnection deviceConnection,
                                            final SessionDescription sdp) {
        Preconditions.checkNotNull(deviceConnection);
        Preconditions.checkNotNull(sdp);

        // Loop through every media description and extract the media control attribute, multicast RTP port,
        // multicast RTCP port, and the multicast address found at the media description level.
        for (MediaDescription mediaDescription : sdp.getMediaDescriptions()) {
            Attribute control = mediaDescription.getAttribute("control");
            // Media without a control attribute are skipped, so no multicast data is stored for
            // them.
            if (control != null) {
                String track = control.getValue();

                int multicastRtpPort = mediaDescription.getMedia().getPort();
                // RTCP is taken as the port just above RTP. For example, "m=video 5000 RTP/AVP 96"
                // stores (5000, 5001).
                int multicastRtcpPort = multicastRtpPort + 1;
                deviceConnection.setMulticastPorts(track, Pair.createPair(multicastRtpPort, multicastRtcpPort));

                Connection mediaDescriptionConnection = mediaDescription.getConnection();
                // Only a media-level connection line is used. A track without one gets ports but
                // no host.
                if (mediaDescriptionConnection != null) {
                    String multicastHost = mediaDescriptionConnection.getAddress();
                    deviceConnection.setMulticastHost(track, multicastHost);
                }
            }
        }
    }

    /**
     * GET_PARAMETER is never cached; each one is sent to the device.
     */
    @Override
    public RtspResponse handleGetParameter(final RtspRequest request) throws Exception {
        Preconditions.checkNotNull(request);

        // The GET_PARAMETER request is commonly used as a keep-alive. Let's take advantage of that with regards
        // to our client session timeout. First, we need to get a hold of the client session.
        Optional<String> clientSessionId = request.getSession().map(Session::id);
        if (clientSessionId.isPresent()) {
            // A session id that this controller never registered makes get() throw
            // NoSuchElementException, failing the keep-alive.
            ClientSession clientSession = controllerContext.getClientSession(clientSessionId.get()).get();
            clientSession.refresh();
        }

        // We need to make sure that this request doesn't affect any caching later, so we generalize the request.
        Transform.generalRequest(request.uri().toString(), request);

        HostAndPort deviceEndpoint = getDeviceEndpointFromTransformedRequest(request);

        // Now that we have the device endpoint, let's dispatch the request.
        DeviceConnection connection = controllerContext.getDeviceConnection(deviceEndpoint);
        RtspResponse response = connection.sendRequest(request);
        // The client wants to see the session header again if they sent us one in the request.
        if (clientSessionId.isPresent()) {
            response.setSession(clientSessionId.get());
        }
        return response;
    }

    @Override
    public RtspResponse handleSetup(final RtspRequest request) throws Exception {
        Preconditions.checkNotNull(request);

        // Extract the client ports from the SETUP request's TRANSPORT header. We'll need them in a bit.
        String requestTransportHeader = request.getTransport().get();
        // The client ports are read from the client's Transport header before the request is
        // transformed for the device. A SETUP without a Transport header fails at get().
        Pair<Integer, Integer> clientPorts = getPortPair(requestTransportHeader, "client_port");

        // Transform the request.
        Transform.generalRequest(request.uri().toString(), request);
        Transform.setupRequest(request);

        HostAndPort deviceEndpoint = getDeviceEndpointFromTransformedRequest(request);

        // Check the cache for the SETUP response. If missing, we'll fetch it from the device.
        Pair<URI, HttpMethod> key = Pair.createPair(request.uri(), RtspMethods.SETUP);
        // The cache key holds the track's URI and the method, not the client. So the first SETUP
        // response for a track is reused for every later client of that track. Nothing in this
        // class invalidates entries.
        RtspResponse response = copyResponse(responseCache.get(key, getCacheMissHandler(key, request)));
        // We can't directly manipulate the cached response, instead, we copied it out of the response cache.
        // Let's get the client information first (we'll need it to route RTP back).
        HostAndPort clientEndpoint = getClientEndpointFromRequest(request);

        // Now that we have the client endpoint, let's determine the timeout (the device determines the timeout value,
        // the client cannot negotiate it). We use the timeout to determine if the client session has died.
        Optional<Long> sessionTimeout = getSessionTimeout(response.getHeader(RtspHeaders.Names.SESSION).get());

        ClientSession clientSession;
        // The Session header comes from the cached device response, so every client of this device
        // gets the same timeout.
        if (sessionTimeout.isPresent()) {
            clientSession = new ClientSession(clientEndpoint, sessionTimeout.get(), controllerContext);
        } else {
            // Note that if the device didn't provide a timeout value, the ClientSession object will instantiate
            // its own value.
            clientSession = new ClientSession(clientEndpoint, controllerContext);
        }

        // Register the client session.
        String clientSessionId = clientSession.getSessionId();
        controllerContext.registerClientSessionIdForDevice(deviceEndpoint, clientSessionId);

        // Extract the device's media control track.
        DeviceConnection connection = controllerContext.getDeviceConnection(deviceEndpoint);
        // The track is the last path segment of the request URI as rewritten by the transforms
        // above. The lookups below only succeed when it equals a control attribute value stored
        // during DESCRIBE.
        String track = getTrackFromSetupRequestUri(request.uri()).get();

        // The device already supplied the session description, so look up the
        // multicast information extracted from it for this track.
        String deviceMulticastHost = connection.getMulticastHost(track).get();
        // SETUP depends on an earlier DESCRIBE for this device having stored multicast data under
        // this track. If it did not, Optional.get() throws NoSuchElementException and the request
        // fails.
        Pair<Integer, Integer> devicePorts = connection.getMulticastPorts(track).get();

        // Now that we have all of the pieces, we can transform the SETUP response and send
        // it back to the client.
        Transform.setupResponse(response, clientPorts, devicePorts, clientSessionId);

        // Finally, set up the relay.
        setupRelay(clientSession, deviceMulticastHost, devicePorts, clientEndpoint.getHostText(), clientPorts);

        return response;
    }

    /**
     * Extract the track name from the SETUP request. Note that the {@code requestUri} is the requestUri found
     * in the {@link RtspRequest} object, not the {@code Content-Base} or {@code Content-Location} header
     * in the response. Because of this, neither headers nor headers' values will have an effect on the result.
     *
     * The track information needs to be at the end of the URL path. It needs to be preceded by a '/' character.
     * Everything after the right-most '/' character is assumed to be the track identifier.
     *
     * Note that {@code java.net.URI} parses the entire URL, including parameters, so all we
     * need to do is get the URI path.
     *
     * @param requestUri The {@link URI} that the SETUP request used to hit the proxy.
     * @return The media track, such as "track1", "track2", etc. If no track could be found, {@link Optional#empty()} is returned.
     */
    private Optional<String> getTrackFromSetupRequestUri(final URI requestUri) {
        Preconditions.checkNotNull(requestUri);

        Optional<String> track = Optional.empty();
        String requestPathPart = requestUri.getPath();
        // getPath() returns null for opaque URIs, which also gives absent.
        if (requestPathPart != null) {
            int lastSlash = requestPathPart.lastIndexOf('/');
            // lastSlash is always below the length once it is found. So a path ending in '/'
            // yields an empty track rather than absent. For example, "/live/track1" gives
            // "track1", and "/live/" gives "". A path with no '/' gives absent.
            if (lastSlash >= 0 && lastSlash < requestPathPart.length()) {
                track = Optional.of(requestPathPart.substring(lastSlash + 1));
            }
        }
        return track;
    }

    @Override
    public RtspResponse handlePlay(final RtspRequest request) throws Exception {
        Preconditions.checkNotNull(request);

        // Save the client-facing URI for later.
        URI proxyUri = request.uri();

        // The client should have provided us a session ID.
        String clientSessionId = request.getSession().map(Session::id).get();
        // PLAY needs a Session header carrying an id registered by SETUP; otherwise get() throws
        // NoSuchElementException.
        ClientSession clientSession = controllerContext.getClientSession(clientSessionId).get();

        // Refresh the client's session.
        clientSession.refresh();

        // The client sent us a request that has a client-centric URL. Let's convert it to a device-specific
        // URL so it can be cached and routed to the device.
        Transform.generalRequest(request.uri().toString(), request);
        // Check the cache, fetch the response if needed.
        Pair<URI, HttpMethod> key = Pair.createPair(request.uri(), RtspMethods.PLAY);
        RtspResponse response = copyResponse(responseCache.get(key, getCacheMissHandler(key, request)));
        // Transform the response so it can be sent to the client.
        Transform.playResponse(proxyUri.toString(), response);
        // Set the session that the client sent us to make sure we answer using the same session ID.
        response.setSession(clientSessionId);

        return response;
    }

    @Override
    public RtspResponse handleTeardown(final RtspRequest request) throws Exception {
        Preconditions.checkNotNull(request);

        // TEARDOWN answers 200 OK even when the Session header is missing or unknown. The relay
        // group is removed before the session, because the token lives on the session.
        Optional<String> clientSessionIdOpt = request.getSession().map(Session::id);
        if (clientSessionIdOpt.isPresent()) {
            String clientSessionId = clientSessionIdOpt.get();
            Optional<ClientSession> clientSessionOpt = controllerContext.getClientSession(clientSessionId);
            if (clientSessionOpt.isPresent()) {
                // turn off the relay.
                ClientSession clientSession = clientSessionOpt.get();
                Optional<String> relayGroupTokenOpt = clientSession.getRelayGroupToken();
                if (relayGroupTokenOpt.isPresent()) {
                    // Both the RTP and RTCP relays were added under this token, so removing the
                    // group stops both.
                    controllerContext.getRelayClient().removeGroup(relayGroupTokenOpt.get());
                }
                // remove the client session
                controllerContext.removeClientSession(clientSessionId);
            }
        }
        // always return a 200 OK.
        return new RtspResponseBuilder(RtspResponseStatuses.OK).result();
    }

    /**
     * Convenience method to get the device's HostAndPort endpoint.
     *
     * @param request The Rtsp request
     * @return The HostAndPort of the device.
     */
    private HostAndPort getDeviceEndpointFromTransformedRequest(final RtspRequest request) {
        Preconditions.checkNotNull(request);

        URI deviceUri = request.uri();
        String host = deviceUri.getHost();
        // 554 is the default RTSP port, used when the device URI has no explicit port.
        int port = (deviceUri.getPort() != -1) ?
                deviceUri.getPort() : 554;
        return HostAndPort.fromParts(host, port);
    }

    /**
     * Convenience method to extract out the HostAndPort of the client from an RtspRequest. We store this
     * information when the RtspRequest was created.
     *
     * @param request The Rtsp request.
     * @return The host and port of the client source.
     */
    private HostAndPort getClientEndpointFromRequest(final RtspRequest request) {
        Preconditions.checkNotNull(request);

        // The server stores this attribute when the request is created. It must hold an
        // InetSocketAddress, or the cast below throws ClassCastException.
        Optional<Object> attr = request.getAttribute(ServerRequestAttrs.REMOTE_ADDRESS.toString());
        if (!attr.isPresent()) {
            throw new RuntimeException("RTSP request is missing REMOTE_ADDRESS attribute");
        }
        InetSocketAddress remoteAddress = (InetSocketAddress)attr.get();
        // getHostString() returns the literal address or given name without a reverse DNS lookup.
        String host = remoteAddress.getHostString();
        int port = remoteAddress.getPort();
        return HostAndPort.fromParts(host, port);
    }

    /**
     * Generates a Callable that is used when the response cache suffers a cache miss.
     *
     * @param uriAndMethodPair The key that is used to index into the cache.
     * @param request The original request.
     * @return The Callable to be used by the caller.
     */
    private Callable<RtspResponse> getCacheMissHandler(final Pair<URI, HttpMethod> uriAndMethodPair,
                                                       final RtspRequest request) {
        Preconditions.checkNotNull(uriAndMethodPair);
        Preconditions.checkNotNull(request);

        // Guava runs this only on a miss, and concurrent callers for the same key wait for one
        // load. So the cached response comes from whichever request missed first. An exception
        // thrown here reaches the handler wrapped in an ExecutionException.
        return new Callable<RtspResponse>() {
            @Override
            public RtspResponse call() throws Exception {
                Preconditions.checkNotNull(uriAndMethodPair);
                Preconditions.checkNotNull(request);

                HostAndPort endpoint = getDeviceEndpointFromTransformedRequest(request);
                HttpMethod method = uriAndMethodPair.getSecond();
                LOG.debug("Got a cache miss for '{}' and method '{}'.",
                        uriAndMethodPair.getFirst(), method);
                DeviceConnection connection = controllerContext.getDeviceConnection(endpoint);
                return connection.sendRequest(request);
            }
        };
    }

    /**
     * Utility method to copy a response. The response may be pulled from a cache and our responses need to
     * be 100% unique.
     * @param response The response
     * @return A copy of the response.
     */
    private RtspResponse copyResponse(final RtspResponse response) {
        Preconditions.checkNotNull(response);
        return new RtspResponseBuilder(response).result();
    }

    /**
     * Set up the RTP and RTCP relays from the device's multicast feed to the client.
     * @param clientSession The current client session
     * @param deviceMulticastHost The device's multicast host
     * @param devicePorts The multicast ports as reported by the device.
     * @param clientHost The host of the client.
     * @param clientPorts The ports that the client expects to receive data from the controller.
     */
    private void setupRelay(final ClientSession clientSession,
                            final String deviceMulticastHost,
                            final Pair<Integer,Integer> devicePorts,
                            final String clientHost,
                            final Pair<Integer, Integer> clientPorts) {
        Preconditions.checkNotNull(clientSession);
        Preconditions.checkNotNull(deviceMulticastHost);
        Preconditions.checkNotNull(devicePorts);
        Preconditions.checkNotNull(clientHost);
        Preconditions.checkNotNull(clientPorts);

        IRelayClient relayClient = controllerContext.getRelayClient();
        // Let the relay time out 3 seconds after
        // the RTSP session disconnects.
        long relayTimeout = clientSession.getSessionTimeoutSeconds() + 3;
        // RTP relay
        HostAndPort clientRtpEndpoint = HostAndPort.fromParts(clientHost, clientPorts.getFirst());
        HostAndPort deviceRtpEndpoint = HostAndPort.fromParts(deviceMulticastHost, devicePorts.getFirst());
        // With a session timeout of 60 seconds, the relay timeout is 63.
        MessageTypes.RelayConfiguation relayConfig = new MessageTypes.RelayConfiguation(deviceRtpEndpoint, clientRtpEndpoint, relayTimeout);
        String groupToken = relayClient.addRelay(relayConfig);

        // The token is kept on the session so TEARDOWN can remove the relay group.
        clientSession.setRelayGroupToken(groupToken);

        // RTCP relay
        relayConfig.setGroup(groupToken);
        // The RTP configuration object is reused, so hosts and timeout carry over and only the
        // ports and group change. With device ports (5000, 5001) and client ports (6000, 6001),
        // RTP goes 5000 to 6000 and RTCP goes 5001 to 6001.
        relayConfig.setSourcePort(devicePorts.getSecond());
        relayConfig.setDestinationPort(clientPorts.getSecond());
        relayClient.addRelay(relayConfig);
    }
    
    /**
     * Extract the RTP and RTCP ports from the client's SETUP request's TRANSPORT header
     *
     * @param transportHeader Value of the TRANSPORT header.
     * @param portIdentifier Name of the port parameter to look for.
     * @return RTP and RTCP ports in the first and second position, respectively. A single port gives RTCP on the port
     * above it. If no port is found, both fields will be set to -1.
     */
    private Pair<Integer,Integer> getPortPair(final String transportHeader, final String portIdentifier) {
        Preconditions.checkNotNull(transportHeader);
        Preconditions.checkNotNull(portIdentifier);
        Preconditions.checkArgument(!portIdentifier.isEmpty());

        // The whole trimmed section must match. For example, "client_port=6000-6001" gives group 1
        // = 6000 and group 3 = 6001, and "client_port=6000" leaves group 3 null. portIdentifier is
        // inserted into the pattern unquoted.
        Pattern portPattern = Pattern.compile(String.format("%s\\s*=\\s*(\\d+)(-(\\d+))?", portIdentifier));
        // Both ports stay -1 when no section matches.
        Integer port1 = -1;
        Integer port2 = -1;
        for (String section : transportHeader.split(";")) {
            section = section.trim();
            Matcher matcher = portPattern.matcher(section);
            if (matcher.matches()) {
                if (matcher.group(3) != null) {
                    // A number beyond int range makes Integer.valueOf throw NumberFormatException.
                    port1 = Integer.valueOf(matcher.group(1));
                    port2 = Integer.valueOf(matcher.group(3));
                } else {
                    // A single port is the RTP port; RTCP takes the port above it (RFC 2326).
                    port1 = Integer.valueOf(matcher.group(1));
                    port2 = port1 + 1;
                }
                // The first matching section wins; later ones are ignored.
                break;
            }
        }
        return Pair.createPair(port1, port2);
    }
    
    /**
     * Get the timeout parameter for the given SESSION header
     * @param sessionHeader The value of the SESSION header
     * @return A long containing the timeout length as extracted from SESSION header.
     * If no valid timeout value was found, {@link Optional#empty()} will be returned.
     */
    private Optional<Long> getSessionTimeout(final String sessionHeader) {
        Preconditions.checkNotNull(sessionHeader);
        
        // matches() requires the digits to end the header. For example, "12345678;timeout=60"
        // gives 60, while "12345678;timeout=60;x" gives absent. A value beyond long range throws
        // NumberFormatException.
        Pattern timeoutPattern = Pattern.compile(String.format(".*%s\\s*=\\s*(\\d+)", "timeout"));
        Optional<Long> timeout = Optional.empty();
        Matcher matcher = timeoutPattern.matcher(sessionHeader);
        if (matcher.matches()) {
            timeout = Optional.of(Long.valueOf(matcher.group(1)));
        }
        return timeout;
    }
}
