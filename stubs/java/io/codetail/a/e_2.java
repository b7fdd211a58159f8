package io.codetail.a;

import android.view.View;

/** Stand-in for the circular-reveal library's factory: a(view, cx, cy, startRadius, endRadius) makes the animator. */
public final class e_2 {
    private e_2() {
    }

    public static b_2 a(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return new b_2(view, centerX, centerY, startRadius, endRadius);
    }
}
