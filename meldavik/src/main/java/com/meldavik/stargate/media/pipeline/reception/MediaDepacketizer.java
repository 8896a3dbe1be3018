/*
 * Turns a stream of RTP packets into whole media frames for a pipeline. The Builder picks an
 * implementation from the media type. H.264, MPEG-4 and MJPEG use AbstractVideoDepacketizer: it
 * decodes each packet, passes the payload to the subclass's addRtpPacket, and calls the subclass's
 * assemble when a frame-start or frame-end predicate fires. Any other type gets
 * GenericDepacketizer, which forwards each payload as a buffer of its own. Per-frame state (clean
 * point, damaged flag, clock instant, metadata source) lives in the base class and is reset after
 * every assembly. Timing comes from an RtpClock, by default one that keeps the incoming buffer's
 * time reference.
 */
package com.meldavik.stargate.media.pipeline.reception;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.net.MediaType;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.h264.H264NalUnitType;
import com.meldavik.stargate.media.mpeg4.Mpeg4StartCode;
import com.meldavik.stargate.media.packetizer.FrameCondition;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.RtpPacket;
import com.meldavik.stargate.media.util.KMPMatcher;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Optional;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MediaDepacketizer {

    private static final Logger LOG = LoggerFactory.getLogger(MediaDepacketizer.class);

    /**
     * Default clock that the Builder uses unless withClock is called. It ignores the packet and
     * copies the time reference of the buffer that opened the frame. It falls back to
     * DateTime.now(), which is read only when apply runs, so the time is when the frame is pushed,
     * not when its first packet arrived.
     */
    private static RtpClock fakeRtpClock = new RtpClock() {
        @Override
        public ClockInstant clock(RtpPacket pkt, WrappedBuffer wrapper) {
            return new ClockInstant() {
                @Override
                public void apply(WrappedBuffer buf) {
                    if (!wrapper.getTimeReferenceOpt().isPresent()) {
                        buf.setTimeReference(DateTime.now());
                    } else {
                        buf.setTimeReference(wrapper.getTimeReferenceOpt().get());
                    }
                }
            };
        }
    };

    /**
     * Not instantiable; everything is reached through the static factories and the Builder.
     */
    private MediaDepacketizer() {
    }

    /**
     * Returns a predicate that detects the end of a frame from the RTP marker bit.
     *
     * @return true for packets that have the marker bit set
     */
    public static Predicate<RtpPacket> markerDemarcator() {
        return new Predicate<RtpPacket>() {
            @Override
            public boolean apply(RtpPacket packet) {
                return packet.hasMarker();
            }
        };
    }

    /**
     * This function determines frame boundaries by looking at the <code>timestamp</code> header field
     * in the RTP protocol.
     *
     * @return standard check for a change in timestamp to decide if it is a new frame
     */
    public static Predicate<RtpPacket> timestampDemarcator() {
        // Each call returns a predicate with its own lastTime, so one instance must not be shared
        // between streams. lastTime starts at -1, so the first packet counts as new unless its
        // timestamp equals -1. For example, timestamps 100, 100, 200 give true, false, true.
        return new Predicate<RtpPacket>() {
            long lastTime = -1;

            @Override
            public boolean apply(RtpPacket packet) {

                if (lastTime != packet.timestamp()) {
                    lastTime = packet.timestamp();
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    /**
     * Frame lifecycle shared by the video depacketizers: subclasses only accumulate payload bytes
     * and hand them back on assemble, while this class decides when a frame ends and decorates the
     * outgoing buffer.
     */
    abstract static class AbstractVideoDepacketizer extends AbstractTransform {

        /**
         * Set by subclasses while bytes are added or assembled, and cleared after every
         * assembleAndPush, so it always describes the frame being built.
         */
        private boolean isCleanPoint = false;
        private final RtpClock clock;
        /**
         * Empty between frames; the first packet of a frame fills it, so the timing comes from
         * that packet, not from the last one.
         */
        private Optional<RtpClock.ClockInstant> latestInstant = Optional.empty();
        private boolean isDamaged;
        private Predicate<RtpPacket> doesPacketBelongToNewFrame, doesPacketEndThisFrame;
        /**
         * Holds the incoming buffer of the current frame's first packet, whose metadata is copied
         * onto the output. The one-byte placeholder gives setFlushing something to pass before any
         * packet has arrived.
         */
        private WrappedBuffer metadataCopy = WrappedBuffer.allocateBuffer(1);

        AbstractVideoDepacketizer(RtpClock clock, Predicate<RtpPacket> doesPacketBelongToNewFrame, Predicate<RtpPacket> doesPacketEndFrame) {
            this.clock = clock;
            this.doesPacketBelongToNewFrame = doesPacketBelongToNewFrame;
            this.doesPacketEndThisFrame = doesPacketEndFrame;
        }

        @Override
        public boolean writeBuffer(WrappedBuffer buffer) {
            RtpPacket packet = RtpPacket.decode(buffer.getBufferForRead());
            // A start predicate firing means this packet opens a new frame, so the previous frame
            // is pushed before the payload is added. That push also clears latestInstant, so the
            // check below captures this packet as the new frame's first.
            if (doesPacketBelongToNewFrame.apply(packet)) {
                assembleAndPush(buffer);
            }
            if (!latestInstant.isPresent()) {
                metadataCopy = buffer;
                latestInstant = Optional.of(clock.clock(packet, buffer));
            }
            this.addRtpPacket(packet.data(), packet.sequenceNumber());

            // An end predicate firing is checked after the payload is added, so the packet that
            // ends a frame is included in it.
            if (doesPacketEndThisFrame.apply(packet)) {
                assembleAndPush(buffer);
            }

            // Returns true whether or not a frame was pushed downstream.
            return true;
        }

        @Override
        public void setFlushing(boolean flush) {
            // Pushes whatever partial frame is buffered before flushing. No incoming buffer exists
            // here, so the stored first-packet buffer serves as the diagnostic context.
            assembleAndPush(metadataCopy);
            super.setFlushing(flush);
        }

        /**
         * assemble() runs even when nothing is buffered, so the subclass always starts a fresh
         * stream. An empty result is not pushed, but the per-frame flags are reset either way, so
         * a frame never inherits them from the previous one.
         */
        private void assembleAndPush(WrappedBuffer diagnosticContext) {
            WrappedBuffer downstream = WrappedBuffer.wrap(assemble());

            if (downstream.getBufferForRead().isReadable()) {
                downstream.copyMetadata(metadataCopy);
                downstream.linkDiagnosticChain(diagnosticContext);
                downstream.setIsCleanPoint(isCleanPoint);
                if (latestInstant.isPresent()) {
                    latestInstant.get().apply(downstream);
                }
                if (isDamaged) {
                    downstream.setFlag(FrameCondition.DAMAGED);
                }
                LOG.trace("Pushing buffer for session {}", downstream.getId());
                pushBuffer(downstream);
            }
            // reset these in case we didn't push a buffer
            latestInstant = Optional.empty();
            isCleanPoint = false;
            isDamaged = false;
        }

        void setCleanPoint (boolean isCleanPoint) {
            this.isCleanPoint = isCleanPoint;
        }

        boolean getIsCleanPoint () {
            return isCleanPoint;
        }

        void setIsDamaged (boolean isDamaged) {
            this.isDamaged = isDamaged;
        }

        boolean getIsDamaged () {
            return isDamaged;
        }

        /**
         * Must return the bytes gathered since the last call and start a new, empty accumulation.
         */
        abstract ByteBuf assemble();

        /**
         * buf is the RTP payload with its reader index at the first payload byte; seq is the
         * packet's 16-bit sequence number.
         */
        abstract void addRtpPacket(ByteBuf buf, int seq);
    }

    /**
     * Rebuilds an H.264 byte stream with a four-byte start code before each NAL unit. It handles
     * single NAL packets, STAP-A/STAP-B aggregates and FU-A/FU-B fragments, and tracks sequence
     * continuity inside fragmented units.
     */
    static class H264Depacketizer extends AbstractVideoDepacketizer {

        /**
         * Sequence numbers are 16 bits, so after 65535 the next expected number is 0.
         */
        private static final int SEQUENCE_WRAP_MOD = 1 << 16;
        private static final int FU_END_BIT_MASK = 1 << 6;
        private static final int FU_START_BIT_MASK = 1 << 7;

        /**
         * The low five bits of a NAL header hold its type; the upper three bits are kept when a
         * fragmented NAL's header is rebuilt.
         */
        private static final int NAL_TYPE_MASK = ((1 << 5) - 1);
        private static final int NAL_BITS_MASK = (((1 << 3) - 1) << 5);

        private static final byte[] NAL_HEADER_BYTES = {0, 0, 0, 1};

        private ByteBuf frameStream = Unpooled.buffer();
        private boolean processingNalFragment = false;
        /**
         * Checked only for FU continuation packets; it is updated after every FU packet, including
         * ones that were not written.
         */
        private int expectedNextFUSeq = 0;

        H264Depacketizer(RtpClock clock, Predicate<RtpPacket> doesPacketBelongToNewFrame, Predicate<RtpPacket> doesPacketEndThisFrame) {
            super(clock, doesPacketBelongToNewFrame, doesPacketEndThisFrame);
        }

        @Override
        void addRtpPacket(ByteBuf buf, int seq) {
            // getByte leaves the reader index in place, so the single-NAL case below writes this
            // header byte along with the rest of the payload.
            byte nalHeader = buf.getByte(0);
            byte nalBits = (byte) (nalHeader & NAL_BITS_MASK);
            int nalTypeInt = nalHeader & NAL_TYPE_MASK;
            H264NalUnitType type;

            type = H264NalUnitType.fromOrdinal(nalTypeInt);
            switch (type) {
                case FU_A:
                case FU_B:
                    // For fragments, the first byte is the FU indicator and the second the FU
                    // header; neither is copied as-is.
                    buf.readByte(); // skip header
                    byte fuHeader = buf.readByte();
                    if (type == H264NalUnitType.FU_B) {
                        buf.skipBytes(2); // decoding order number
                    }

                    // The FU header's top bit marks the first fragment of a NAL and the next bit
                    // the last.
                    boolean startbit = (fuHeader & FU_START_BIT_MASK) != 0;
                    boolean endbit = (fuHeader & FU_END_BIT_MASK) != 0;
                    // A fragment without its start, a gap, or a fragment left unfinished (by a new
                    // start or when the frame is assembled) marks the frame damaged.
                    if (!processingNalFragment && !startbit) {
                        // we can't throw an exception here because this is usually just a reordering problem;
                        // the packet is skipped if we didn't see the 'start' bit first
                        LOG.debug("Incomplete FU frame {}", seq);
                        this.setIsDamaged(true);
                    } else if (startbit) {
                        // A new start while another fragment is still open means the earlier NAL
                        // never got its end, so the frame is damaged.
                        this.setIsDamaged(getIsDamaged() || processingNalFragment);
                        processingNalFragment = true;
                        H264NalUnitType fuType = H264NalUnitType.fromOrdinal(fuHeader & NAL_TYPE_MASK);
                        if (fuType.isIndependentlyPlayable()) {
                            this.setCleanPoint(true);
                        }
                        LOG.trace("Starting FU NAL {} at {}", fuType, seq);
                        // The original NAL header is rebuilt from the indicator's upper three bits
                        // plus the FU header's type. For example, indicator 0x7C with FU type 5
                        // gives 0x65.
                        byte nalHdr = (byte) (nalBits | (fuHeader & NAL_TYPE_MASK));
                        frameStream.writeBytes(NAL_HEADER_BYTES);
                        frameStream.writeByte(nalHdr);
                        frameStream.writeBytes(buf);
                    } else {
                        // A continuation must carry exactly the number after the previous FU
                        // packet. On a gap, this packet is not written and the fragment is closed;
                        // bytes already written for that NAL stay in frameStream, and only the
                        // damaged flag marks them.
                        if (expectedNextFUSeq != seq) {
                            LOG.debug("Lost packet in FU nal {} vs {}", expectedNextFUSeq, seq);
                            processingNalFragment = false;
                            this.setIsDamaged(true);
                        } else if (endbit) {
                            processingNalFragment = false;
                            frameStream.writeBytes(buf);
                            LOG.trace("Finishing FU frame size {} at {}", frameStream.readableBytes(), seq);
                        } else {
                            LOG.trace("Received partial FU frame {}", seq);
                            frameStream.writeBytes(buf);
                        }
                    }

                    // For example, seq 65535 makes the next expected number 0.
                    expectedNextFUSeq = (seq + 1) % SEQUENCE_WRAP_MOD;
                    break;
                case STAP_B:
                    // STAP-B carries two more leading bytes than STAP-A
                    buf.readByte();
                    buf.readByte();
                    // fall through
                case STAP_A:
                    buf.readByte(); // skip header
                    // Each aggregated unit starts with a two-byte size, so the loop stops once two
                    // or fewer bytes remain.
                    while (buf.readableBytes() > 2) {
                        // readShort is signed, so a size of 32768 or more reads as negative and
                        // the check throws an IllegalStateException.
                        int nalSize = buf.readShort();
                        Preconditions.checkState(nalSize >= 0, "Corrupted NAL: negative STAP size", type, seq);
                        // A size that overruns the payload is cut to the bytes actually present
                        // instead of failing.
                        int bytesToWrite = Math.min(buf.readableBytes(), nalSize);
                        frameStream.writeBytes(NAL_HEADER_BYTES);
                        frameStream.writeBytes(buf, bytesToWrite);
                    }
                    break;
                default:
                    // Only types in the single-NAL range are written; anything outside it is
                    // logged and dropped without marking the frame damaged.
                    if (type.value() > H264NalUnitType.Reserved_23.value() || type.value() < H264NalUnitType.CodedSliceNonIdr.value()) {
                        LOG.warn("Ignoring RTP packet: nal '{}' [{}] not supported", type, nalTypeInt);
                        break;
                    }
                    LOG.trace("Detected H264NalUnit {} ({})", type, buf.readableBytes());
                    if (type.isIndependentlyPlayable()) {
                        this.setCleanPoint(true);
                    }
                    frameStream.writeBytes(NAL_HEADER_BYTES);
                    frameStream.writeBytes(buf);
                    break;
            }
        }

        @Override
        ByteBuf assemble() {
            // The stream is swapped out instead of cleared, so the returned buffer belongs to the
            // caller. A fragment still open at this point is incomplete, which damages the frame.
            ByteBuf assembled = frameStream;
            frameStream = Unpooled.buffer();
            if (processingNalFragment) {
                this.setIsDamaged(true);
            }
            processingNalFragment = false;
            return assembled;
        }
    }

    /**
     * Concatenates MPEG-4 payloads unchanged. At assembly it scans the frame's start codes and
     * marks it a clean point when the first VOP found has coding type bits of zero.
     */
    static class Mpeg4Depacketizer extends AbstractVideoDepacketizer {

        /**
         * Mask for the coding type bits at the top of the byte that follows the VOP code.
         */
        private static final int VOP_TYPE_MASK = ((1 << 2) - 1) << 6; // upper two bits of the byte
        /**
         * Length of the three-byte start code prefix (0, 0, 1) that comes before each code byte.
         */
        private static final int START_CODE_OFFSET = 3;

        // x & UNSIGNED_BYTE_TO_INT_MASK converts x to an positive integer from the provided byte.
        private static final int UNSIGNED_BYTE_TO_INT_MASK = (1 << 8) - 1;
        private static final byte[] VOP_NAL_START_CODE = {0, 0, 1, (byte) 0xb6};
        private static final KMPMatcher VOP_NAL_MATCHER = new KMPMatcher(VOP_NAL_START_CODE);


        private ByteBuf frameStream = Unpooled.buffer();

        Mpeg4Depacketizer(RtpClock clock, Predicate<RtpPacket> doesPacketBelongToNewFrame, Predicate<RtpPacket> doesPacketEndThisFrame) {
            super(clock, doesPacketBelongToNewFrame, doesPacketEndThisFrame);
        }

        @Override
        void addRtpPacket(ByteBuf buf, int seq) {
            frameStream.writeBytes(buf);
        }

        @Override
        ByteBuf assemble() {
            ByteBuf buffer = frameStream;
            frameStream = Unpooled.buffer();

            // containsIFrame moves the reader index, so it is restored to keep the whole frame
            // readable downstream.
            buffer.markReaderIndex();
            this.setCleanPoint(containsIFrame(buffer));
            buffer.resetReaderIndex();
            return buffer;
        }

        /**
         * Expects the reader index at a start code prefix. For a non-VOP code, it jumps to the
         * next VOP start code and recurses, once per code. A match at offset 0, or no positive
         * offset, ends the search with false.
         */
        boolean containsIFrame(ByteBuf buffer) {
            if (buffer.isReadable()) {
                // first check if it is just a normal VOP
                buffer.skipBytes(START_CODE_OFFSET);
                int codeInt = buffer.readByte() & UNSIGNED_BYTE_TO_INT_MASK;
                Mpeg4StartCode code = Mpeg4StartCode.fromOrdinal(codeInt);
                LOG.trace("Got mpeg4 frame with code {} ({})", code.name(), codeInt);
                switch (code) {
                    case VOP:
                        int type = buffer.readByte();
                        return ((type & VOP_TYPE_MASK) == 0);
                    default:
                        // if it's not a VOP code, search for a later VOP start code
                        int offset = VOP_NAL_MATCHER.indexOf(buffer.nioBuffer(), 0);
                        if (offset > 0) {
                            buffer.skipBytes(offset);
                            return containsIFrame(buffer);
                        }
                }
            }
            return false;
        }
    }

    /**
     * Used for any type without a specific depacketizer: one downstream buffer per RTP packet,
     * with no frame assembly and the clock applied to each packet.
     */
    static class GenericDepacketizer extends AbstractTransform {

        private final RtpClock clock;

        GenericDepacketizer(RtpClock clock) {
            this.clock = clock;
        }

        @Override
        public boolean writeBuffer(WrappedBuffer buf) {
            RtpPacket pkt = RtpPacket.decode(buf.getBufferForRead());
            // The payload is copied into a new buffer, so the downstream buffer does not share
            // memory with the incoming one.
            WrappedBuffer downstream = WrappedBuffer.wrap(Unpooled.buffer().writeBytes(pkt.data()));
            downstream.copyMetadata(buf);
            this.clock.clock(pkt, buf).apply(downstream);

            // Unlike the video depacketizers, this returns pushBuffer's result.
            return pushBuffer(downstream);
        }
    }

    /**
     * Returns a depacketizer <code>Transform</code> for the given format
     * using some reasonable defaults.
     *
     * @param format <code>MediaType</code> of the stream.
     * @return depacketizer for the given format.
     */
    public static Transform getDepacketizerFor(MediaType format) {
        return builder(format).build();
    }

    /**
     * Returns a depacketizer <code>Transform</code> for the given format
     * timing information is filled in from the given clock source's <code>clock()</code> method.
     *
     * @param format <code>MediaType</code> of the stream.
     * @param clock  Clock used to timestamp and order events in the stream.
     * @return depacketizer for the given format.
     */
    public static Transform getDepacketizerFor(MediaType format, RtpClock clock) {
        return builder(format).withClock(clock).build();
    }

    /**
     * Entry point for configuring clock and frame detectors before build().
     */
    public static Builder builder(MediaType mediaType) {
        return new Builder(mediaType);
    }

    /**
     * Builder class for instantiating depacketizers.
     * Can build any depacketizer if given the requisite information.
     * <p>
     * Note that if a <code>RtpClock</code> is not set explicitly
     * <code>fakeRtpClock</code> will be used in the resulting
     * depacketizer.
     */
    public static class Builder {
        /**
         * Required and checked non-null; it alone chooses the implementation in build().
         */
        private MediaType mediaType;
        private RtpClock clock;
        private Predicate<RtpPacket> doesPacketBelongToNewFrame;
        private Predicate<RtpPacket> doesPacketFinishThisFrame;

        /**
         * By default, the RTP marker bit ends a frame and no packet is treated as starting one.
         */
        public Builder(MediaType mediaType) {
            this.clock = fakeRtpClock;
            this.mediaType = Preconditions.checkNotNull(mediaType);
            this.doesPacketBelongToNewFrame = Predicates.alwaysFalse();
            this.doesPacketFinishThisFrame = markerDemarcator();
        }

        public Builder withClock(RtpClock clock) {
            this.clock = Preconditions.checkNotNull(clock);
            return this;
        }

        /**
         * The two detectors exclude each other: setting one resets the other to always false, so
         * the last call wins.
         */
        public Builder withFrameEndDetector(Predicate<RtpPacket> demarcator) {
            this.doesPacketFinishThisFrame = Preconditions.checkNotNull(demarcator);
            this.doesPacketBelongToNewFrame = Predicates.alwaysFalse();
            return this;
        }

        public Builder withFrameStartDetector(Predicate<RtpPacket> demarcator) {
            this.doesPacketBelongToNewFrame = Preconditions.checkNotNull(demarcator);
            this.doesPacketFinishThisFrame = Predicates.alwaysFalse();
            return this;
        }

        /**
         * H.264, MPEG-4 and MJPEG video, and the plain JPEG image type, get frame-assembling
         * depacketizers. Every other type, including other video subtypes, gets the generic one,
         * which ignores both detectors.
         */
        public Transform build() {
            if (mediaType.is(MediaType.ANY_VIDEO_TYPE)) {
                if (mediaType.is(MediaTypes.H264)) {
                    return new H264Depacketizer(clock, doesPacketBelongToNewFrame, doesPacketFinishThisFrame);
                }
                if (mediaType.is(MediaTypes.MPEG4)) {
                    return new Mpeg4Depacketizer(clock, doesPacketBelongToNewFrame, doesPacketFinishThisFrame);
                }
                if (mediaType.is(MediaTypes.MJPEG)) {
                    return new MjpegDepacketizer(clock, doesPacketBelongToNewFrame, doesPacketFinishThisFrame);
                }
            } else if (mediaType.is(MediaType.JPEG)) {
                return new MjpegDepacketizer(clock, doesPacketBelongToNewFrame, doesPacketFinishThisFrame);
            }

            LOG.debug("Allocating a generic depacketizer for {}", mediaType);

            return new GenericDepacketizer(clock);
        }
    }
}
