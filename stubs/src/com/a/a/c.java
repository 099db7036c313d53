// Stand-in for the tap-target tour library: a sequence that shows several targets one after another.
package com.a.a;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the targets in order, each as a d overlay on the activity. Tapping a target moves on to
 * the next; after the last one the listener's a() is called. Cancelling (back key) ends the
 * sequence without calling it.
 */
public class c {
    /** Told when the whole sequence has been gone through. */
    public interface a {
        void a();
    }

    private final Activity activity;
    private final List<b> targets = new ArrayList<>();
    private a listener;
    private int next;

    public c(Activity activity) {
        this.activity = activity;
    }

    /** Adds the targets, in order. */
    public c a(ArrayList<b> targets) {
        this.targets.addAll(targets);
        return this;
    }

    /** Sets the listener told when the sequence is done (may be null). */
    public c a(a listener) {
        this.listener = listener;
        return this;
    }

    /** Starts the sequence at its first target. */
    public void b() {
        next = 0;
        showNext();
    }

    private void showNext() {
        if (next >= targets.size()) {
            if (listener != null) {
                listener.a();
            }
            return;
        }
        b target = targets.get(next++);
        d.a(activity, target, new d.a() {
            @Override
            public void a(d view) {
                super.a(view);
                showNext();
            }
        });
    }
}
