/*
 * Keeps constructing an RtspServer on the given port until one is created, then start and shutdown
 * forward to it.
 */
package com.meldavik.vms.media.test.utils;

import com.meldavik.stargate.media.rtsp.server.Configuration;
import com.meldavik.stargate.media.rtsp.server.IRtspRequestHandler;
import com.meldavik.stargate.media.rtsp.server.RtspServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspServerNonBlockingWrapper {

    private static final Logger LOG = LoggerFactory.getLogger(RtspServerNonBlockingWrapper.class);

    private RtspServer server;
    
    public RtspServerNonBlockingWrapper(int port, IRtspRequestHandler handler) {
        Configuration config = new Configuration();
        config.setPort(port);
        // Any constructor exception is logged and retried with no bound; sleep(0) gives no real
        // pause and an interrupt is only logged, so the loop exits only on success.
        while(server == null) {
            try {
                server = new RtspServer(config, handler);
            } catch(Exception ex) {
                LOG.info("Couldn't create RTSP server. Will try again.", ex);
                try {
                    Thread.sleep(0);
                } catch (InterruptedException iex) {
                    LOG.info("Got interrupted during sleep.");
                }
            }
        }
    }

    public void start() {
        server.start();
    }
    
    public void shutdown() throws InterruptedException {
        server.shutdown();
    }
}
