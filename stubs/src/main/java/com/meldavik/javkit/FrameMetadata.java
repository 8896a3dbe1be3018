// Replacement for the maker's FFmpeg wrapper (com.meldavik.javkit, JAVKit), which no registry serves:
// only what this project calls, handing the work to FFmpeg through org.bytedeco:ffmpeg.
package com.meldavik.javkit;

/** The last frame a demuxer read: its byte size, stream, presentation time in ms and key flag. */
public class FrameMetadata {
    private final long size;
    private final int streamIndex;
    private final long pts;
    private final boolean isKey;

    FrameMetadata(long size, int streamIndex, long pts, boolean isKey) {
        this.size = size;
        this.streamIndex = streamIndex;
        this.pts = pts;
        this.isKey = isKey;
    }

    public long getSize() {
        return size;
    }

    public int getStreamIndex() {
        return streamIndex;
    }

    /** Presentation time in milliseconds from the start of the file. */
    public long getPts() {
        return pts;
    }

    public boolean getIsKey() {
        return isKey;
    }
}
