package com.meldavik.stargate.media.rtsp.server;

import java.net.InetAddress;
import java.util.Optional;

/**
 * Where the RTSP server listens: a port (554 unless set) on one interface address, or on all when
 * none is set.
 */
public class Configuration {

    private int port = 554;
    private Optional<InetAddress> interfaceAddress = Optional.empty();

    public int port() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Optional<InetAddress> interfaceAddress() {
        return interfaceAddress;
    }

    public void setInterfaceAddress(InetAddress interfaceAddress) {
        this.interfaceAddress = Optional.ofNullable(interfaceAddress);
    }

}
