package com.meldavik.stargate.media;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Immutable description of a raw video stream: its resolution (width, height) and typed properties
 * under arbitrary keys, such as the pixel format stored under its own class.
 */
public final class StreamInformation {
    private final Pair<Integer, Integer> resolution;
    private final Map<Object, Object> properties;

    private StreamInformation(Pair<Integer, Integer> resolution, Map<Object, Object> properties) {
        this.resolution = resolution;
        this.properties = properties;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return the resolution as (width, height)
     */
    public Pair<Integer, Integer> getResolution() {
        return resolution;
    }

    /**
     * @return the property stored under key, empty when there is none or it is not of the given type
     */
    public <T> Optional<T> getProperty(Object key, Class<T> type) {
        return Optional.ofNullable(properties.get(key)).filter(type::isInstance).map(type::cast);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("resolution", resolution)
            .add("properties", properties)
            .toString();
    }

    public static class Builder {
        private Pair<Integer, Integer> resolution = Pair.of(0, 0);
        private final ImmutableMap.Builder<Object, Object> properties = ImmutableMap.builder();

        public Builder resolution(int width, int height) {
            this.resolution = Pair.of(width, height);
            return this;
        }

        public Builder property(Object key, Object value) {
            properties.put(Preconditions.checkNotNull(key), Preconditions.checkNotNull(value));
            return this;
        }

        public StreamInformation build() {
            return new StreamInformation(resolution, properties.build());
        }
    }
}
