// Replacement for the maker's FFmpeg wrapper (com.meldavik.javkit, JAVKit), which no registry serves:
// only what this project calls, handing the work to FFmpeg through org.bytedeco:ffmpeg.
package com.meldavik.javkit;

/**
 * Options of a decoder or encoder. An option left null keeps FFmpeg's default; the numeric ones are
 * set on the codec context under the same name, tune and preset are handed to the codec as private
 * options (a codec without them ignores them).
 */
public class CodecOptions {
    private NullableAVCodecID codecID;
    private NullableXString tune;
    private NullableXString preset;
    private NullableInt thread_count;
    private NullableInt width;
    private NullableInt height;
    private NullableInt time_base_num;
    private NullableInt time_base_den;
    private NullableInt bit_rate;
    private NullableInt refs;
    private NullableInt delay;

    public NullableAVCodecID getCodecID() {
        return codecID;
    }

    public void setCodecID(NullableAVCodecID codecID) {
        this.codecID = codecID;
    }

    public NullableXString getTune() {
        return tune;
    }

    public void setTune(NullableXString tune) {
        this.tune = tune;
    }

    public NullableXString getPreset() {
        return preset;
    }

    public void setPreset(NullableXString preset) {
        this.preset = preset;
    }

    public NullableInt getThread_count() {
        return thread_count;
    }

    public void setThread_count(NullableInt thread_count) {
        this.thread_count = thread_count;
    }

    public NullableInt getWidth() {
        return width;
    }

    public void setWidth(NullableInt width) {
        this.width = width;
    }

    public NullableInt getHeight() {
        return height;
    }

    public void setHeight(NullableInt height) {
        this.height = height;
    }

    public NullableInt getTime_base_num() {
        return time_base_num;
    }

    public void setTime_base_num(NullableInt time_base_num) {
        this.time_base_num = time_base_num;
    }

    public NullableInt getTime_base_den() {
        return time_base_den;
    }

    public void setTime_base_den(NullableInt time_base_den) {
        this.time_base_den = time_base_den;
    }

    public NullableInt getBit_rate() {
        return bit_rate;
    }

    public void setBit_rate(NullableInt bit_rate) {
        this.bit_rate = bit_rate;
    }

    public NullableInt getRefs() {
        return refs;
    }

    public void setRefs(NullableInt refs) {
        this.refs = refs;
    }

    public NullableInt getDelay() {
        return delay;
    }

    public void setDelay(NullableInt delay) {
        this.delay = delay;
    }
}
