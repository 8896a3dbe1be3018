package com.meldavik.stargate.media.pipeline.transmission;

import com.google.common.net.MediaType;
import com.meldavik.stargate.media.packetizer.FrameCondition;
import com.meldavik.stargate.media.packetizer.MediaPacketizer;
import com.meldavik.stargate.media.packetizer.PlaybackRtpClock;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.PipelineTransformFragment;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.MediaDepacketizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transform to ensure we don't send broken frames down the pipeline. If a
 * buffer is marked damaged, we don't forward it and instead drop buffers until
 * the next clean point. This transform can also be built by a factory method
 * using {@link #create(MediaType, int)}
 * 
 */
public class QualityAssurance extends AbstractTransform {
    private static final Logger LOG = LoggerFactory.getLogger(QualityAssurance.class);
    /**
     * Starts false, so nothing passes until the first clean point.
     */
    private boolean isGood = false;

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        if (buf.hasFlag(FrameCondition.DAMAGED)) {
            LOG.trace("Dumping damaged frame");
            isGood = false;
            return false;
        }
        // A buffer with no clean-point flag counts as clean. Once good, every undamaged buffer
        // passes until the next damaged one.
        if (isGood || (buf.getIsCleanPoint().orElse(Boolean.TRUE))) {
            isGood = true;
            return pushBuffer(buf);
        } else {
            LOG.trace("Dumping p-frame following damaged frame");
            return false;
        }
    }

    /**
     * Factory method to create a transform which depacketizes a buffer stream,
     * drops damaged frames and repacketizes. An rtp save/restore pair wraps the
     * chain so the saved rtp data is restored on the outputs.
     * 
     * @param mediaType the mediatype to depacketize and repacketize
     * @param clockRate the clock rate for the repacketizer's rtp clock
     * @return the constructed transform
     */
    public static Transform create(MediaType mediaType, int clockRate) {
        MediaPacketizer.GenericPacketizer packetizer =
            MediaPacketizer.getPacketizerFor(mediaType);
        packetizer.setClock(new PlaybackRtpClock(clockRate));

        QualityAssurance qa = new QualityAssurance();

        RtpPersistence persist = new RtpPersistence();

        // Order matters. The saver runs first and the restorer last, so rtp data captured before
        // depacketizing is put back on the repacketized output. qa sits between the two so whole
        // frames are judged.
        return PipelineTransformFragment.builder()
            .source(persist.rtpSaver())
            .transform(MediaDepacketizer.builder(mediaType)
                .withFrameStartDetector(MediaDepacketizer.timestampDemarcator())
                .build())
            .transform(qa)
            .transform(packetizer)
            .transform(persist.rtpRestorer())
            .build();
    }
}
