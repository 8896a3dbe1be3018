package com.meldavik.stargate.media.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.util.exceptional.Acceptor;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to represent pipelines of transforms, sources, and sinks.
 * Using the builder pipelines can be structured as either Multiple pipelines consisting of a single source,
 * zero or more transforms, and one sink or a single pipeline with many sources, many sinks and transforms.
 */
public final class Pipeline {

    /**
     * Built with no parts, so start, stop and setFlushing on it do nothing.
     */
    public static final Pipeline EMPTY = builder().build();
    public static final Acceptor<Pipeline> STOP_ACTION = new Acceptor<Pipeline>() {
        @Override
        public void accept(Pipeline pipe) {
            pipe.stop();
        }
    };
    public static final Acceptor<Source> SOURCE_STOP_ACTION = new Acceptor<Source>() {
        @Override
        public void accept(Source src) {
            src.stop();
        }
    };
    public static final Acceptor<Sink> SINK_STOP_ACTION = new Acceptor<Sink>(){
        @Override
        public void accept(Sink sink) {
            sink.stop();
        }
    };
    public static final Acceptor<Closeable> CLOSABLE_CLOSE_ACTION = new Acceptor<Closeable>() {
        @Override
        public void accept(Closeable closable) throws IOException {
            closable.close();
        }
    };

    private static final Logger LOG = LoggerFactory.getLogger(Pipeline.class);

    final List<Source> sources;
    final List<Transform> pipeline;
    final List<Sink> sinks;

    /**
     * Private to force building through builder.
     */
    private Pipeline(List<Source> sources, List<Sink> sinks, List<Transform> pipeline) {
        this.sources = sources;
        this.sinks = sinks;
        this.pipeline = pipeline;
    }

    /**
     * Starts every part of the pipeline. Should be called before using.
     */
    public void start() {
        LOG.debug("Starting Pipeline...");
        // Sources start before transforms; sinks are never started here.
        for (Source src : sources) {
            src.start();
        }
        for (Transform xform : pipeline) {
            xform.start();
        }
    }

    /**
     * Stops every part of the pipeline. Should be called as a part of destroying a pipeline.
     */
    public void stop() {
        stop(false);
    }

    /**
     * Stops every part of the pipeline, with the option of keeping sinks open for re use.
     * @param preserveSinks if true the sinks will be kept open.
     */
    public void stop(boolean preserveSinks) {
        LOG.debug("Stopping Pipeline...");
        // Order is sources, then transforms, then sinks. Transforms are Sources too, since the
        // builder chains through them, so the source stop action covers them.
        Suppressor suppressor = Suppressor.start()
                .doSuppressedForEach(sources, SOURCE_STOP_ACTION)
                .doSuppressedForEach(pipeline, SOURCE_STOP_ACTION);

        if (!preserveSinks) {
            suppressor.doSuppressedForEach(sinks, SINK_STOP_ACTION);
        }
        suppressor.finish();
        LOG.debug("Pipeline stopped");
    }

    /**
     * Sinks are not told about flushing. While flushing, AbstractSource-based parts drop pushed
     * buffers but still report success.
     */
    public void setFlushing(boolean flushing) {
        for (Source src : sources) {
            src.setFlushing(flushing);
        }
        for (Transform xform : pipeline) {
            xform.setFlushing(flushing);
        }
}

    /**
     * Builder used to construct Pipelines
     * @return a new builder for Pipelines
     * @throws NullPointerException ifany argument the builder is a Source, sink or transform is null
     * @throws IllegalStateException 
     *  <ul>
     *      <li> if a transform is added witouth a source
     *      <li> if a sink is added witoutu a source
     *      <li> if a source is added after another source 
     * </ul>
     */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private final ImmutableList.Builder<Source> srcBuilder = ImmutableList.builder();
        private final ImmutableList.Builder<Sink> sinkBuilder = ImmutableList.builder();
        private final ImmutableList.Builder<Transform> xformBuilder = ImmutableList.builder();
        /**
         * Tail of the chain being built: the last source or transform added. It is null before any
         * source and again once a sink closes the chain.
         */
        private Source src;

        private Builder() {
        }

        /**
         * Adds a source chain to the Pipeline that will perform diagnostic frame chain report
         * @param source the source to use.
         * @param contextName the name to log reports with (subsystem, test case, etc)
         * @return builder for chaining
         * @throws IllegalStateException if there is already a source in this pipeline.
         * @throws NullPointerException if source is null
         */
        public Builder source(Source source, String contextName) {
            // The analyst is linked straight after the source with alwaysRunDiags false, so it
            // collects only while diagnostics are globally enabled.
            source(source);
            transform(new PipelineDiagnosticAnalyst(contextName, false));
            return this;
        }

        /**
         * Specifies a source to use for this pipeline. There can only be<b> one</b> source per pipeline built through this
         * builder.
         * @param source the source to use.
         * @return builder for chaining
         * @throws IllegalStateException if there is already a source in this pipeline.
         * @throws NullPointerException if source is null
         */
        public Builder source(Source source) {
            Preconditions.checkNotNull(source);
            // A new source is allowed only when no chain is open, that is at the start or right
            // after a sink.
            Preconditions.checkState(src == null);
            srcBuilder.add(source);
            src = source;
            return this;
        }

        /**
         * Adds an intermediate transformation to the pipeline.
         * @param xform the xform to add
         * @return builder for chaining
         * @throws NullPointerException if xform is null
         * @throws IllegalStateException if no source previously in pipeline
         */
        public Builder transform(Transform xform) {
            Preconditions.checkNotNull(xform);
            Preconditions.checkState(src != null);
            xformBuilder.add(xform);
            // Links the current tail to this transform, then makes the transform the new tail.
            src.setLinkOut(xform);
            src = xform; //so last thing added can give a sink or transform
            return this;
        }

        /**
         * Adds a sink to the pipeline.
         * @param sink the sink to use
         * @return builder for chaining
         * @throws NullPointerException if sink is null
         * @throws IllegalStateException if no source previously in pipeline
         */
        public Builder sink(Sink sink) {
            Preconditions.checkNotNull(sink);
            Preconditions.checkState(src != null);
            sinkBuilder.add(sink);
            src.setLinkOut(sink);
            // Closing the chain means the next call must be source(); this is how several
            // source-to-sink chains share one Pipeline.
            src = null;
            return this;
        }

        /**
         * Build the pipeline and get ready to use.
         * @return a new Pipeline
         */
        public Pipeline build() {
            // The lists are immutable snapshots; the builder keeps its parts, so building again
            // repeats them.
            return new Pipeline(srcBuilder.build(), sinkBuilder.build(), xformBuilder.build());
        }

        /**
         * Builds a pipeline from the parts added so far and stops it.
         */
        public void clear() {
            // Stops every source, transform and sink added so far, sinks included.
            build().stop();
        }
    }

}
