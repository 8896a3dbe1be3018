/*
 * Replays UDP payloads from a pcap capture file into the media pipeline. start hands one runner to
 * a single-thread executor, and the started flag keeps repeated calls from launching a second one.
 * The runner opens the file offline, reads packets in order and pushes each payload whose
 * destination port matches as a new buffer. With loop set it reopens the file and replays until
 * interrupted. stop interrupts the runner through the executor and waits briefly, and
 * newSourceForType picks a capture file by video subtype.
 */
package com.meldavik.vms.media.test.utils;

import com.google.common.net.MediaType;
import com.meldavik.stargate.media.pipeline.AbstractSource;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.io.File;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jnetpcap.Pcap;
import org.jnetpcap.nio.JMemory;
import org.jnetpcap.packet.JRegistry;
import org.jnetpcap.packet.PcapPacket;
import org.jnetpcap.protocol.tcpip.Udp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PcapSource extends AbstractSource {

    private static final Logger LOG = LoggerFactory.getLogger(PcapSource.class);
    private final int capturePort;
    private final boolean loop;
    private final File packetFile;
    private final ExecutorService executor;
    private final AtomicBoolean started = new AtomicBoolean(false);

    public PcapSource(File pcapFile, int capturePort, boolean loop) {
        packetFile = pcapFile;
        this.capturePort = capturePort;
        this.loop = loop;
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void start() {
        // getAndSet flips the flag atomically, so only the first caller submits the runner.
        if(!started.getAndSet(true)) {
            executor.execute(new PcapRunner());
        }
    }

    @Override
    public void stop() {
        // shutdownNow interrupts the runner thread, which both the packet loop and the outer
        // replay loop check; the wait is capped at one second and an interrupt is only logged.
        executor.shutdownNow();
        try {
            executor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            LOG.warn("Interrupted while waiting for executor termination", ie);
        }
    }

    private class PcapRunner implements Runnable {

        @Override
        public void run() {
            StringBuilder sb = new StringBuilder();
            do {
                // On failure openOffline returns null and sb holds the error text that is logged
                // below.
                Pcap pcapfile = Pcap.openOffline(packetFile.toString(), sb);
                if (pcapfile == null) {
                    LOG.error("Unable to open capture {}: {}", packetFile, sb);
                    return;
                }
                // Registers the capture's data-link type with the jnetpcap registry before any
                // packet is decoded.
                JRegistry.mapDLTToId(pcapfile.datalink());
                try {
                    // The packet is refilled by each nextEx call rather than allocated per packet.
                    PcapPacket pk = new PcapPacket(JMemory.POINTER);
                    // Reading ends at end of file, on any read result other than NEXT_EX_OK, or
                    // once the thread is interrupted.
                    while (pcapfile.nextEx(pk) == Pcap.NEXT_EX_OK && !Thread.currentThread().isInterrupted()) {
                        Udp udp = new Udp();
                        // Packets that are not UDP, or whose destination port differs from
                        // capturePort, are skipped.
                        if (pk.hasHeader(udp) && udp.destination() == capturePort) {
                            WrappedBuffer buf = WrappedBuffer.allocateBuffer(1536);
                            buf.getBufferForWrite().writeBytes(udp.getPayload());
                            pushBuffer(buf);
                        }
                    }
                } finally {
                    pcapfile.close();
                }
            } while (loop && !Thread.currentThread().isInterrupted());
        }
    }

    public static PcapSource newSourceForType(MediaType type) {
        if(type.type().equals("video")) {
            if(type.subtype().equals("h264")) {
                // resolveSibling climbs one level, so with user.dir /a/b the file is
                // /a/resources/data-1.0-h264.pcap.
                File h264File = Paths.get(System.getProperty("user.dir")).resolveSibling("resources").resolve("data-1.0-h264.pcap").toFile();
                return new PcapSource(h264File, 32988, false);
            } else {
                File mpeg4File = Paths.get(System.getProperty("user.dir")).resolveSibling("resources").resolve("data-1.0-mpeg4.pcap").toFile();
                return new PcapSource(mpeg4File, 33428, false);
            }
        } else {
            // Non-video media types have no capture.
            throw new UnsupportedOperationException("Dont have that type!");
        }
    }
}
