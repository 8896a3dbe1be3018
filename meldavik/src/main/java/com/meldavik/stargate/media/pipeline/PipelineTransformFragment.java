package com.meldavik.stargate.media.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A chain of transforms that acts as one Transform: writes go to the first, the output of the last
 * leaves the fragment, and start, stop and flushing reach every member in chain order.
 */
public final class PipelineTransformFragment implements Transform {
    private final List<Transform> members;

    private PipelineTransformFragment(List<Transform> members) {
        this.members = members;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        return members.get(0).writeBuffer(buf);
    }

    @Override
    public void setLinkOut(Sink lnk) {
        members.get(members.size() - 1).setLinkOut(lnk);
    }

    @Override
    public void start() {
        members.forEach(Transform::start);
    }

    @Override
    public void stop() {
        members.forEach(Transform::stop);
    }

    @Override
    public void setFlushing(boolean flushing) {
        members.forEach(m -> m.setFlushing(flushing));
    }

    public static final class Builder {
        private final ImmutableList.Builder<Transform> members = ImmutableList.builder();
        private Transform tail;

        private Builder() {
        }

        /**
         * The head of the fragment, which receives its writes.
         */
        public Builder source(Transform head) {
            Preconditions.checkState(tail == null, "Fragment already has a source");
            members.add(Preconditions.checkNotNull(head));
            tail = head;
            return this;
        }

        /**
         * Links the current tail to xform, which becomes the tail.
         */
        public Builder transform(Transform xform) {
            Preconditions.checkState(tail != null, "Fragment has no source");
            members.add(Preconditions.checkNotNull(xform));
            tail.setLinkOut(xform);
            tail = xform;
            return this;
        }

        public Transform build() {
            Preconditions.checkState(tail != null, "Fragment has no source");
            return new PipelineTransformFragment(members.build());
        }
    }
}
