/*
 * Stand-in for Play Games' AnnotatedData (play-services-games, not served): a loaded value and
 * whether it came from a stale cache (this stand-in always loads fresh).
 */
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T value;

    AnnotatedData(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public boolean isStale() {
        return false;
    }
}
