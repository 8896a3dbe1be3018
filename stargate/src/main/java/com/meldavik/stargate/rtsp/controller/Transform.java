/*
 * Rewrites RTSP messages passing through a proxy whose URIs carry the device address as their
 * first path segment. Requests bound for the device get the device URI and a multicast Transport.
 * Responses bound for the client get GET_PARAMETER advertised, an SDP turned to unicast, a
 * Transport with the client and server ports and the client's session id, and RTP-Info URLs in
 * proxy form. Each static method edits the message it is given in place and keeps no state between
 * calls.
 */
package com.meldavik.stargate.rtsp.controller;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.util.Pair;

import io.netty.handler.codec.rtsp.RtspHeaders;
import io.netty.handler.codec.rtsp.RtspMethods;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.sourceforge.jsdp.Connection;
import net.sourceforge.jsdp.Information;
import net.sourceforge.jsdp.Key;
import net.sourceforge.jsdp.Media;
import net.sourceforge.jsdp.MediaDescription;
import net.sourceforge.jsdp.Origin;
import net.sourceforge.jsdp.SDPException;
import net.sourceforge.jsdp.SessionDescription;
import net.sourceforge.jsdp.SessionName;
import net.sourceforge.jsdp.TimeDescription;
import net.sourceforge.jsdp.TimeZone;
import net.sourceforge.jsdp.Uri;
import net.sourceforge.jsdp.Version;

public class Transform {

	static public void generalRequest(String rtspUri, RtspRequest req) throws Exception {

		Preconditions.checkNotNull(rtspUri);
		Preconditions.checkArgument(!rtspUri.isEmpty());
		Preconditions.checkNotNull(req);
		
		URI uri = URI.create(rtspUri);
		
		if ( uri.getPath() == null || uri.getPath().isEmpty() ) {
			throw new IllegalArgumentException("Unable to get path from rtsp uri");
		}
        
        /*
		 * uri.getPath() should look like: /10.0.0.50/axis-media/media.amp
		 * - we need to break it up into 2 parts.  The first part is the
		 * authority and will be everything starting after the first "/" and
		 * through the second "/".  The second part is the path, which should 
		 * be everything from the second "/" to the end.
		 */
		int endAuthorityIndex = uri.getPath().indexOf("/", 1);
		if ( endAuthorityIndex == -1 ) {
			throw new IllegalArgumentException("Unable to get device path from rtsp uri");
		}
        String deviceAuthority = uri.getPath().substring(1, endAuthorityIndex);
        String devicePath = uri.getPath().substring(endAuthorityIndex);

		// This constructor also parses the authority as host[:port] and throws URISyntaxException
		// when it is not one.
		URI deviceURI = new URI("rtsp", deviceAuthority, devicePath, null, null);

        if (deviceURI.getPort() == -1) {
            InetAddress.getByName(deviceAuthority);
        }
        else {
            new InetSocketAddress(deviceURI.getHost(), deviceURI.getPort());
        }

		req.setUri(deviceURI);
	}
	
	static public void setupRequest(RtspRequest req) {
		Preconditions.checkNotNull(req);
		
		// The forwarded Transport always starts RTP/AVP;multicast and then keeps the client's
		// other parameters in order, dropping its own RTP/AVP, unicast and multicast tokens.
		// Example: RTP/AVP;unicast;client_port=5000-5001 becomes
		// RTP/AVP;multicast;client_port=5000-5001.
		String params = "RTP/AVP";
		params = addTransportValue(params, "multicast");
		
		for ( String token : req.headers().get(RtspHeaders.Names.TRANSPORT).split(";")) {
			switch(token) {
			case "RTP/AVP":
			case "unicast":
			case "multicast":
				break;
			default:
				params = addTransportValue(params, token);
				break;
			}
		}
		
		req.headers().set(RtspHeaders.Names.TRANSPORT, params);
	}

	static public void setupResponse(RtspResponse res, Pair<Integer,Integer> clientPorts, Pair<Integer, Integer> serverPorts, String clientSessionId) {
		Preconditions.checkNotNull(res);
		
		Preconditions.checkNotNull(clientPorts);
		verifyPorts(clientPorts);

		Preconditions.checkNotNull(serverPorts);
		verifyPorts(serverPorts);

		Preconditions.checkNotNull(clientSessionId);
		Preconditions.checkArgument(!clientSessionId.isEmpty());
		
		String transportHeader = res.headers().get(RtspHeaders.Names.TRANSPORT);
        if (transportHeader != null) {
            List<String> updatedTransportHeaderValues = new ArrayList<String>();
            String[] transportHeaderValues = transportHeader.split(";");
            for (String transportHeaderValue : transportHeaderValues) {
                transportHeaderValue = transportHeaderValue.trim();
                if ("multicast".equals(transportHeaderValue)) {
                    updatedTransportHeaderValues.add("unicast");
                }
                else if (transportHeaderValue.startsWith("port") ||
                         transportHeaderValue.startsWith("client_port") ||
                         transportHeaderValue.startsWith("server_port") ||
                         transportHeaderValue.startsWith("source") ||
                         transportHeaderValue.startsWith("destination")) {
                    // The device's own address and port tokens are dropped; the two port ranges
                    // appended below take their place.
                    continue;
                }
                else {
                    updatedTransportHeaderValues.add(transportHeaderValue);
                }
            }

            updatedTransportHeaderValues.add(String.format("client_port=%d-%d", clientPorts.getFirst(), clientPorts.getSecond()));
            updatedTransportHeaderValues.add(String.format("server_port=%d-%d", serverPorts.getFirst(), serverPorts.getSecond()));

            String updatedTransportHeader = Joiner.on(";").join(updatedTransportHeaderValues);

            res.headers().set(RtspHeaders.Names.TRANSPORT, updatedTransportHeader);
        }

		// Only the first run of [0-9a-zA-Z-] is replaced, so 12345678;timeout=60 becomes the
		// client id followed by ;timeout=60. The id is used as a regex replacement string, where $
		// and \ are special, which the UUID character set avoids.
		if ( res.headers().contains(RtspHeaders.Names.SESSION) ) {
			String sessionValue = res.headers().get(RtspHeaders.Names.SESSION);
			
			//Replace that value with the one our client will use and pass out the session command to the client.
			res.headers().set(RtspHeaders.Names.SESSION, sessionValue.replaceFirst("[0-9a-zA-Z-]+", clientSessionId));
		}
	}

	static public void optionsResponse(RtspResponse res) {
		Preconditions.checkNotNull(res);

		Optional<String> publicHeader = res.getPublic();
		
		if( publicHeader.isPresent() ) {
			// Splits on a comma plus any spaces; the linked set keeps the device's order and adds
			// GET_PARAMETER only when absent. Example: OPTIONS, DESCRIBE,SETUP becomes OPTIONS,
			// DESCRIBE, SETUP, GET_PARAMETER.
			Set<String> methods = Sets.newLinkedHashSet(Splitter.onPattern(",\\s*").split(publicHeader.get()));
			methods.add(RtspMethods.GET_PARAMETER.name());
			res.setPublic(Joiner.on(", ").join(methods));
		} else {
			// With no Public header from the device, this fixed list is advertised instead.
			res.setPublic("OPTIONS, DESCRIBE, SETUP, TEARDOWN, PLAY, GET_PARAMETER");
		}
	}

	static public void describeResponse(String proxyUri, RtspResponse res) throws Exception {
		Preconditions.checkNotNull(proxyUri);
		Preconditions.checkArgument(!proxyUri.isEmpty());

		Preconditions.checkNotNull(res, "Response is null");
		// Content-Base makes the client resolve relative control URLs in the SDP against the proxy
		// rather than the device.
		res.headers().set(RtspHeaders.Names.CONTENT_BASE, proxyUri);
		// The copy shares its media description objects with the original, which is why
		// createUnicastMediaDescriptions clones each one before changing it.
		SessionDescription sdp = clone(res.contentAsSDP());
		if ( sdp.hasConnection() ) {
			Connection newConnection = createUnicastConnection(sdp.getConnection());
			sdp.setConnection(newConnection);
		}
        MediaDescription[] unicastDescriptions = createUnicastMediaDescriptions(sdp.getMediaDescriptions());
        sdp.setMediaDescriptions(unicastDescriptions);
		res.setContent(sdp);
	}

    static public void playResponse(String proxyRtspUri, RtspResponse res)
            throws URISyntaxException {
		Preconditions.checkNotNull(proxyRtspUri);
		Preconditions.checkArgument(!proxyRtspUri.isEmpty());

		Preconditions.checkNotNull(res);

        Optional<String> rtpInfoHeader = res.getHeader(RtspHeaders.Names.RTP_INFO);
        if (rtpInfoHeader.isPresent()) {
            URI proxyUri = new URI(proxyRtspUri);
            ArrayList<String> streams = new ArrayList<>();
            for (String stream : rtpInfoHeader.get().split(",")) {
                ArrayList<String> params = new ArrayList<>();
                for (String token : stream.trim().split(";")) {
                    if (token.startsWith("url=")) {
                        // The device's rtsp://DEVICE/PATH goes back to the client as rtsp://PROXY/DEVICE/PATH.
                        params.add(String.format("url=%s://%s/%s", proxyUri.getScheme(), proxyUri.getRawAuthority(),
                                token.substring(token.indexOf("//") + 2)));
                    } else {
                        params.add(token);
                    }
                }
                streams.add(Joiner.on(";").join(params));
            }
            res.headers().set(RtspHeaders.Names.RTP_INFO, Joiner.on(",").join(streams));
        }
	}

    private static Connection createUnicastConnection(Connection c)
            throws SDPException {
		Preconditions.checkNotNull(c, "Connection data in SDP is null");
		Preconditions.checkNotNull(c.getAddressType(), "Address type of connection data is null");
		switch(c.getAddressType()) {
		case "IP4":
			return Connection.parse("c=IN IP4 0.0.0.0");
		case "IP6":
			throw new RuntimeException("IP6 support not implemented");
		default:
			throw new RuntimeException("Unknown connection type: " + c.getAddressType());
		}
	}

	/**
	 * Returns new descriptions, one per input in the same order, each with media port 0 and any
	 * connection in the unicast form, leaving the inputs unchanged. Requires at least one
	 * description and no null entries.
	 */
	private static MediaDescription[] createUnicastMediaDescriptions(MediaDescription[] md) throws SDPException {
		Preconditions.checkNotNull(md, "Media Descriptions is null");
		Preconditions.checkArgument(md.length > 0);
		List<MediaDescription> unicastMediaDescriptions = new ArrayList<>(md.length);
		for ( MediaDescription m : md ) {
			Preconditions.checkNotNull(m);
			MediaDescription clone = clone(m);
			clone.getMedia().setPort(0);
			if(clone.hasConnection()) {
				Connection unicast = createUnicastConnection(m.getConnection());
				clone.setConnection(unicast);
			}
			unicastMediaDescriptions.add(clone);
		}

		MediaDescription[] mediaArray = new MediaDescription[unicastMediaDescriptions.size()];
		unicastMediaDescriptions.toArray(mediaArray);
		return mediaArray;
	}
	
	/**
	 * Joins with a semicolon, or returns valueToAdd alone when the list so far is empty: (RTP/AVP,
	 * multicast) gives RTP/AVP;multicast, while an empty list with ttl=16 gives ttl=16.
	 */
	static private String addTransportValue(String transportValues, String valueToAdd) {
		Preconditions.checkNotNull(transportValues);
		Preconditions.checkNotNull(valueToAdd);

		String newTransport = "";
		
		if ( !transportValues.isEmpty() ) {
			newTransport = String.format("%s;%s", transportValues, valueToAdd);
		} else {
			newTransport = valueToAdd;
		}
		
		return newTransport;
	}
	
	/**
	 * Both ports must lie in 0 to 65535 inclusive, else IllegalArgumentException; which of the two
	 * is lower is not checked.
	 */
	static private void verifyPorts(Pair<Integer, Integer> portPair) {
		int minPort = 0, maxPort = 0xffff;
		Preconditions.checkArgument(portPair.getFirst() >= minPort && portPair.getFirst() <= maxPort);
		Preconditions.checkArgument(portPair.getSecond() >= minPort && portPair.getSecond() <= maxPort);

	}

	/**
	 * Copies media, connection, information, bandwidths and key, but the attributes array is
	 * shared with the original.
	 */
	static private MediaDescription clone(MediaDescription original) {
		MediaDescription clone = new MediaDescription((Media) original.getMedia().clone());
		if(original.hasConnection()) {
			clone.setConnection((Connection) original.getConnection().clone());
		}
		if(original.hasInformation()) {
			clone.setInformation((Information) original.getInformation().clone());
		}
		if(original.getBandwiths() != null) {
			clone.setBandwiths(original.getBandwiths().clone());
		}
		if(original.getKey() != null) {
			clone.setKey((Key) original.getKey().clone());
		}
		clone.setAttributes(original.getAttributes());
		return clone;
	}
	
	/**
	 * Builds the copy from version, origin, session name and the first time description, then
	 * copies each optional part present. The media description array is new but holds the same
	 * objects. At least one time description is required.
	 */
	private static SessionDescription clone(SessionDescription original) throws SDPException {
		SessionDescription clone = new SessionDescription(
				(Version) original.getVersion().clone(),
				(Origin) original.getOrigin().clone(),
				(SessionName) original.getSessionName().clone(),
				(TimeDescription) original.getTimeDescriptions()[0].clone());
		
		if(original.hasConnection()) {
			clone.setConnection((Connection) original.getConnection().clone());
		}
		if(original.hasEmails()) {
			clone.setEmails(original.getEmails().clone());
		}
		if(original.hasInformation()) {
			clone.setInformation((Information) original.getInformation().clone());
		}
		if(original.hasKey()) {
			clone.setKey((Key) original.getKey().clone());
		}
		if(original.hasPhones()) {
			clone.setPhones(original.getPhones().clone());
		}
		if(original.hasTimeZone()) {
			clone.setTimeZone((TimeZone) original.getTimeZone().clone());
		}
		if(original.hasUri()) {
			clone.setUri((Uri) original.getUri().clone());
		}
		if(original.getMediaDescriptionsCount() > 0) {
			clone.setMediaDescriptions(original.getMediaDescriptions().clone());
		}
		if(original.getAttributes().length > 0) {
			clone.setAttributes(original.getAttributes().clone());
		}
		return clone;
	}
}
