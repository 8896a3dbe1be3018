package com.meldavik.stargate.media.rtsp;

import com.google.common.base.Splitter;
import com.google.common.io.BaseEncoding;
import com.google.common.net.MediaType;
import com.google.common.primitives.Bytes;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.util.KeyValueParser;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Helpers around RTSP session parameters.
 */
public final class RtspUtils {
    private static final byte[] START_CODE = {0, 0, 0, 1};

    private RtspUtils() {
        // Utility class
    }

    /**
     * Codec extradata from an fmtp line such as "96 packetization-mode=1;sprop-parameter-sets=Z0..,aM..":
     * for H.264 the sprop-parameter-sets, each behind an Annex B start code; for MPEG-4 the hex
     * "config". Empty for other types or when the parameter is missing.
     */
    public static Optional<byte[]> getExtradataBytesFromFmtp(MediaType mediaType, String fmtp) {
        Map<String, String> params = parseFmtp(fmtp);
        if (mediaType.is(MediaTypes.H264) && params.containsKey("sprop-parameter-sets")) {
            List<Byte> annexB = new ArrayList<>();
            for (String set : Splitter.on(',').omitEmptyStrings().trimResults().split(params.get("sprop-parameter-sets"))) {
                annexB.addAll(Bytes.asList(START_CODE));
                annexB.addAll(Bytes.asList(Base64.getDecoder().decode(set)));
            }
            return Optional.of(Bytes.toArray(annexB));
        }
        if (mediaType.is(MediaTypes.MPEG4) && params.containsKey("config")) {
            return Optional.of(BaseEncoding.base16().decode(params.get("config").toUpperCase()));
        }
        return Optional.empty();
    }

    /**
     * Parameters of an fmtp line, looked up regardless of case; a leading "a=fmtp:" and payload type are skipped.
     */
    private static Map<String, String> parseFmtp(String fmtp) {
        String params = fmtp.trim().replaceFirst("^(a=fmtp:)?\\d+\\s+", "");
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        result.putAll(KeyValueParser.parse(Splitter.on(';').omitEmptyStrings().trimResults().split(params)));
        return result;
    }
}
