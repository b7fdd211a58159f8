package com.android.internal.util;

/**
 * Stand-in for the platform's hidden Predicate interface, which the Fresco 1.3 image pipeline calls (its memory
 * caches remove the entries that a Predicate accepts) and which newer platforms no longer hold.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
