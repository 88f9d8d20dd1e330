/*
 * Stand-in for the platform's hidden com.android.internal.util.Predicate, which Fresco 1.3.0 calls
 * and the android-all 35 jar no longer holds.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
