/*
 * Holds two values fixed at creation through createPair; equals and hashCode use both values, and
 * either may be null.
 */
package com.meldavik.stargate.util;

import java.util.Objects;

/**
 * An immutable pair, equal by value, so it can key a cache.
 */
public final class Pair<FIRST, SECOND> {

    private final FIRST first;
    private final SECOND second;

    private Pair(FIRST first, SECOND second) {
        this.first = first;
        this.second = second;
    }

    public static <FIRST, SECOND> Pair<FIRST, SECOND> createPair(FIRST first, SECOND second) {
        return new Pair<>(first, second);
    }

    public FIRST getFirst() {
        return first;
    }

    public SECOND getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof is false for null and for other types; type arguments are not compared, only
        // the two values.
        if (!(other instanceof Pair)) {
            return false;
        }
        Pair<?, ?> pair = (Pair<?, ?>) other;
        return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: pairs with equal values hash alike.
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
