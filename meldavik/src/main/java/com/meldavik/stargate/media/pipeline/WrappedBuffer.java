package com.meldavik.stargate.media.pipeline;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.meldavik.stargate.media.StreamInformation;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import org.joda.time.DateTime;

/**
 * Stateful internal view of stargate data.
 * This is basically a super POJO used to logically carry around
 * data buffers as well as invokation context and event flags.
 */

public final class WrappedBuffer{

    /**
     * One shared instance: metadata or flags set on it are seen by every holder.
     */
    public static final WrappedBuffer EMPTY = WrappedBuffer.wrap(Unpooled.EMPTY_BUFFER);

    private ByteBuf buf;
    private Optional<DateTime> timeReference = Optional.empty();
    private Optional<Boolean> isCleanPoint = Optional.empty();
    private Optional<StreamInformation> streamInformation = Optional.empty();
    private boolean readOnly;
    private byte channel=0;
    private Object userData = null;
    /**
     * Null until the first setFlag; hasFlag treats null as no flags.
     */
    private Set<Object> flagSet;
    private Optional<String> id = Optional.empty();
    /**
     * May be shared between wrappers; see copyMetadata and linkDiagnosticChain.
     */
    private Queue<PipelineDiagnosticFrame> diagnosticFrames;

    private WrappedBuffer(int size) {
        // Zero or negative sizes throw IllegalArgumentException.
        Preconditions.checkArgument(size > 0);
        buf = Unpooled.buffer(size);
        readOnly = false;
        resetDiagnostics();
    }

    private WrappedBuffer(ByteBuf buf) {
        // An unreadable buffer is replaced by the shared empty buffer. Either way the view starts
        // read-only, so the first getBufferForWrite copies.
        this.buf = buf.isReadable() ? Unpooled.wrappedBuffer(buf) : Unpooled.EMPTY_BUFFER;
        readOnly = true;
        resetDiagnostics();
    }

    private WrappedBuffer(WrappedBuffer buf) {
        // Only the source's readable bytes are viewed. The diagnostic queue comes through
        // copyMetadata, so no fresh queue is made here.
        this.buf = buf.buf.isReadable() ? Unpooled.wrappedBuffer(buf.buf) : Unpooled.EMPTY_BUFFER;
        copyMetadata(buf);
        readOnly = true;
    }

    /**
     * Sets buffer id
     * @param id the buffer id
     */
    public void setId(String id) {
        // Optional.of rejects null with NullPointerException; the other Optional.of setters behave
        // the same.
        this.id = Optional.of(id);
    }

    /**
     * Gets buffer id
     * @return optional buffer id
     */
    public Optional<String> getId() {
        return id;
    }

    /**
     * Pushes a new diagnostic frame onto the chain. This and other downstream buffers now have this
     * frame in their chain.
     * <br>
     * Diagnostic frames are used to track time spent in individual sources, transforms, and
     * sinks of a pipeline.
     * <br>
     * Downstream elements have little control over this chain, but can use it for tracking
     * very fine grained performance.
     * @param diagnosticFrame the diagnostic frame to add
     */
    public void pushDiagnosticFrame(PipelineDiagnosticFrame diagnosticFrame) {
        // The queue holds at most 512 frames; offer returns false when full, so further frames are
        // dropped without error.
        diagnosticFrames.offer(diagnosticFrame);
    }

    /**
     * Returns the current chain of diagnostic frames, this can be treated as readonly collection.
     * @return the chain of diagnostics, in order.
     */
    public Collection<PipelineDiagnosticFrame> getDiagnosticFrames() {
        // The view is live: frames pushed later, by this or any buffer sharing the queue, appear
        // in it.
        return Collections.unmodifiableCollection(diagnosticFrames);
    }

    /**
     * Get wrapped byte buffer for writing.
     * <p></p>
     * If the buffer type is read only wrapped buffer then the internal buffer is replaced with a copy intended for write.
     *
     * @return the non readonly buffer.
     */
    public ByteBuf getBufferForWrite() {
        if (readOnly) {
            // Copies only the readable bytes, so writes from here on no longer reach the wrapped
            // buffer. Once writable, later calls return the same buffer.
            buf = Unpooled.copiedBuffer(buf);
            readOnly = false;
        }
        return buf;
    }

    /**
     * Same as get buffer for write except does not demand readOnly is false
     *
     * @return safe buffer for read operations.
     */
    public ByteBuf getBufferForRead() {
        return buf;
    }

    /**
     * Get the optional time reference.
     *
     * @return Optional DateTime for time reference.
     */
    public Optional<DateTime> getTimeReferenceOpt() {
        return timeReference;
    }

    /**
     * Set the time reference for this wrapped buffer
     *
     * @param timeReference the time reference
     */
    public void setTimeReference(DateTime timeReference) {
        this.timeReference = Optional.of(timeReference);
    }

    /**
     * Set wrapped buffer so no ops may write to data.
     */
    public void setReadOnly() {
        // After this the next getBufferForWrite copies again.
        this.readOnly = true;
    }

    /**
     * Get if the isCleanPoint was set
     *
     * @return optional of the isCleanPoint
     */
    public Optional<Boolean> getIsCleanPoint() {
        return isCleanPoint;
    }

    /**
     * Set is clean point data
     *
     * @param isCleanPoint whether this buffer is a clean point
     */
    public void setIsCleanPoint(Boolean isCleanPoint) {
        this.isCleanPoint = Optional.of(isCleanPoint);
    }

    /**
     * Set this buffers channel
     *
     * @param channel the channel
     */
    public void setChannel(byte channel) {
        this.channel = channel;
    }

    /**
     * Get this buffer channel
     *
     * @return channel buffer is on
     */
    public byte getChannel() {
        return channel;
    }

    /**
     * Get optional stream information object
     *
     * @return Optional for wrapped buffer information
     */
    public Optional<StreamInformation> getStreamInformation() {
        return streamInformation;
    }

    /**
     * Set stream information to use.
     *
     * @param streamInformation the stream information
     */
    public void setStreamInformation(StreamInformation streamInformation) {
        this.streamInformation = Optional.of(streamInformation);
    }

    /**
     * Copy metadata, including user data and the diagnostic chain, from wrapped buffer into this one.
     *
     * @param buf the buffer to copy from
     */
    public void copyMetadata(WrappedBuffer buf) {
        if (this != buf) {
            this.timeReference = buf.timeReference;
            this.channel = buf.channel;
            this.isCleanPoint = buf.isCleanPoint;
            // Time, stream information, user data and id are shared references, not copies.
            this.streamInformation = buf.streamInformation;
            this.userData = buf.userData;
            this.id = buf.id;
            if (buf.flagSet != null) {
                // Flags are copied so later flags diverge. If the source has none, this buffer
                // keeps its own.
                this.flagSet = new HashSet<>(buf.flagSet);
            }
            // The queue itself is shared: frames pushed through either buffer show in both.
            this.diagnosticFrames = buf.diagnosticFrames;
        }
    }

    /**
     * Makes this buffer share the diagnostic queue of the given buffer.
     */
    public void linkDiagnosticChain(WrappedBuffer buf) {
        this.diagnosticFrames = buf.diagnosticFrames;
    }

    /**
     * Resets the diagnostic queue.
     *
     * @return this buffer.
     */
    public WrappedBuffer resetDiagnostics() {
        // Replaces rather than clears the queue, so buffers that shared the old queue keep it
        // unchanged.
        this.diagnosticFrames = new ArrayBlockingQueue<>(512);
        return this;
    }

    /**
     * Get user data context object
     *
     * @return The user data
     */
    public Optional<Object> getUserData() {
        return Optional.ofNullable(userData);
    }

    /**
     * Test if flag has been set
     *
     * @param flag to test against
     * @return true if flag was found.
     */
    public boolean hasFlag(Object flag) {
        // A null flag throws IllegalArgumentException, not NullPointerException.
        Preconditions.checkArgument(flag != null);
        return flagSet != null && flagSet.contains(flag);
    }

    /**
     * Set an ad hoc event flag, other nodes downstream can check for flags.
     *
     * @param flag the flag to set
     */
    public WrappedBuffer setFlag(Object flag) {
        Preconditions.checkArgument(flag != null);
        if (flagSet == null) {
            flagSet = new HashSet<>();
        }
        flagSet.add(flag);
        return this;
    }

    public WrappedBuffer setUserData(Object userData) {
        // Null is accepted and makes getUserData return empty.
        this.userData = userData;
        return this;
    }

    /**
     * Creates a wrapped buffer for writing.
     *
     * @param size initial capacity of the buffer, must be greater than zero
     * @return a new WrappedBuffer for writing initially size bytes.
     */
    public static WrappedBuffer allocateBuffer(int size) {
        return new WrappedBuffer(size);
    }

    /**
     * Wraps an existing buffer, allowing it to be passed around outside of the buffer life cycle.
     * <p></p>
     * Metadata is also copied, and the diagnostic chain is shared with the wrapped buffer.
     * @param buf read only buffer to wrap
     * @return a new read only wrapper
     * @throws NullPointerException if buffer is null
     */
    public static WrappedBuffer wrap(WrappedBuffer buf) {
        return new WrappedBuffer(buf);
    }

    /**
     * Wraps an existing buffer, allowing it to be passed around outside of the buffer life cycle.
     * <p></p>
     * @param buf buffer to wrap
     * @return a new wrapped buffer
     * @throws NullPointerException if buffer is null.
     */
    public static WrappedBuffer wrap(ByteBuf buf) {
        return new WrappedBuffer(buf);
    }

    @Override
    public String toString() {
        // omitNullValues leaves unset optionals, absent flags and absent user data out of the
        // output.
        return MoreObjects.toStringHelper(WrappedBuffer.class)
                .add("readOnly", readOnly)
                .add("clean", isCleanPoint.orElse(null))
                .add("readableBytes", buf.readableBytes())
                .add("time", timeReference.orElse(null))
                .add("flags", flagSet)
                .add("id", id.orElse(null))
                .add("streamInformation", streamInformation.orElse(null))
                .add("channel", channel)
                .add("userData", userData)
                .omitNullValues().toString();
    }

    public static WrappedBuffer wrap(byte[]... arr) {
        // The arrays are wrapped without copying, so later changes to them show through. With no
        // bytes at all, the shared empty buffer is used.
        return wrap(Unpooled.wrappedBuffer(arr));
    }
}
