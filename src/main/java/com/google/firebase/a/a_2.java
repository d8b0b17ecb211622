package com.google.firebase.a;

import android.content.Context;

import com.google.android.gms.c.al;

public final class a_2 {
    private final al a;

    public static class c {
    }

    public static class b {
    }

    public static class a_3 {
    }

    public a_2(al a) {
        com.google.android.gms.common.internal.c.a(a);
        // Assigned only after the check above has run.
        this.a = a;
    }

    /**
     * Resolved through al.a(context).n(); this method constructs nothing itself.
     */
    public static a_2 a(Context context) {
        return al.a(context).n();
    }
}
