package com.meldavik.stargate.media.mjpeg;

import com.google.common.collect.Range;

/**
 * Constants of the RTP payload format for JPEG (RFC 2435).
 */
public final class MjpegConstants {

    /**
     * Types 64 to 127 are types 0 to 63 with restart markers, so a restart marker header follows
     * the main JPEG header.
     */
    public static final Range<Integer> RESTART_TYPE_RANGE = Range.closed(64, 127);

    /**
     * The JPEG markers (ITU-T T.81 table B.1) that a JFIF header is written or read by; each
     * follows a 0xff byte.
     */
    public static final int SOI = 0xd8, EOI = 0xd9, APP0 = 0xe0, DQT = 0xdb, SOF0 = 0xc0, DHT = 0xc4, DRI = 0xdd, SOS = 0xda;

    private MjpegConstants() {
    }

    /**
     * The base tables that Q 1 to 100 scale (RFC 2435 appendix A, the tables of ITU-T T.81
     * annex K.1), in zig-zag order as a DQT segment holds them.
     */
    public static final class Quantizer {
        public static final int[] luma = {
            16, 11, 12, 14, 12, 10, 16, 14,
            13, 14, 18, 17, 16, 19, 24, 40,
            26, 24, 22, 22, 24, 49, 35, 37,
            29, 40, 58, 51, 61, 60, 57, 51,
            56, 55, 64, 72, 92, 78, 64, 68,
            87, 69, 55, 56, 80, 109, 81, 87,
            95, 98, 103, 104, 103, 62, 77, 113,
            121, 112, 100, 120, 92, 101, 103, 99
        };

        public static final int[] chroma = {
            17, 18, 18, 24, 21, 24, 47, 26,
            26, 47, 99, 66, 56, 66, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99
        };

        private Quantizer() {
        }
    }
}
