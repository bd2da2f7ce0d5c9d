// Stand-in for the hidden platform interface com.android.internal.util.Predicate, gone from SDK 35,
// which ACRA 4.9.2 loads when it initialises.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
