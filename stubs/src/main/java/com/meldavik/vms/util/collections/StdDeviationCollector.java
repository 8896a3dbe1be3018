// Replacement for the maker's utility library (com.meldavik.vms.util), which no registry serves: only what this project calls.
package com.meldavik.vms.util.collections;

import java.util.Collections;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

/**
 * Collects longs into their (population) standard deviation around a mean known beforehand. No
 * values give 0.
 */
public class StdDeviationCollector implements Collector<Long, double[], Double> {
    private final double mean;

    public StdDeviationCollector(double mean) {
        this.mean = mean;
    }

    /**
     * The container holds the sum of squared deviations and the count.
     */
    @Override
    public Supplier<double[]> supplier() {
        return () -> new double[2];
    }

    @Override
    public BiConsumer<double[], Long> accumulator() {
        return (acc, value) -> {
            double deviation = value - mean;
            acc[0] += deviation * deviation;
            acc[1]++;
        };
    }

    @Override
    public BinaryOperator<double[]> combiner() {
        return (a, b) -> new double[] {a[0] + b[0], a[1] + b[1]};
    }

    @Override
    public Function<double[], Double> finisher() {
        return acc -> acc[1] == 0 ? 0d : Math.sqrt(acc[0] / acc[1]);
    }

    @Override
    public Set<Characteristics> characteristics() {
        return Collections.emptySet();
    }
}
