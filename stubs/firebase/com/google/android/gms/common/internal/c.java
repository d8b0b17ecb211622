// Stand-in for Play services' precondition helper (a Google library that can't be had here): a not-null check.
package com.google.android.gms.common.internal;

public final class c {

    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
