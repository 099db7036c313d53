// Stand-in for the tap-target tour library: one target of a tour (a view, a title and a description).
package com.a.a;

import android.view.View;

/**
 * A tour target: the view to point at and the text to show by it. The chained options b() .. f()
 * and a() are accepted for the callers' chains; the overlay (d) has one look, so they change nothing.
 */
public class b {
    final View view;
    final String title;
    final String description;

    private b(View view, String title, String description) {
        this.view = view;
        this.title = title;
        this.description = description;
    }

    /** A target on view with a title and a description (which may be null). */
    public static b a(View view, String title, String description) {
        return new b(view, title, description);
    }

    public b a() {
        return this;
    }

    public b b() {
        return this;
    }

    public b c() {
        return this;
    }

    public b d() {
        return this;
    }

    public b e() {
        return this;
    }

    public b f() {
        return this;
    }
}
