// Stand-in for a multicast RTSP camera, which no registry serves: the library's own
// FakeRtspController, started by a short main.
package com.meldavik.standin;

import com.google.common.net.MediaType;
import com.meldavik.stargate.media.rtsp.TransportParameters;
import com.meldavik.vms.media.test.utils.FakeRtspController;
import com.meldavik.vms.media.test.utils.RtspServerNonBlockingWrapper;

/**
 * Serves FakeRtspController with multicast streaming parameters on the given port (default 8554):
 * DESCRIBE gives RtspTestUtils.createMulticastSdp (audio track1 on 239.168.0.42:6880, video track2
 * on 239.168.0.42:6780), SETUP answers the multicast Transport below.
 * Usage: {@code DeviceStandIn [port]}.
 */
public final class DeviceStandIn {

    public static final String MULTICAST_TRANSPORT = "RTP/AVP;multicast;destination=239.168.0.42;port=6780-6781;ttl=0";

    private DeviceStandIn() {
    }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8554);
    }

    public static RtspServerNonBlockingWrapper start(int port) {
        RtspServerNonBlockingWrapper server = new RtspServerNonBlockingWrapper(port, new FakeRtspController(port,
                TransportParameters.parse(MULTICAST_TRANSPORT), MediaType.create("video", "H264")));
        server.start();
        return server;
    }
}
