package com.af.util;

// A pair of two values, such as a condition and its branch.
public class TwoTuple<A, B> {
    /**
     * Both fields are final, so a tuple never changes once built.
     */
    public final A first;
    public final B second;

    public TwoTuple(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
