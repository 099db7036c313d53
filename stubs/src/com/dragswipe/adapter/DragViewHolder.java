// Stand-in for the drag/swipe recycler library's view holder: says what a row allows and hears when it is held.
package com.dragswipe.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class DragViewHolder extends RecyclerView.ViewHolder {

    public DragViewHolder(View itemView) {
        super(itemView);
    }

    /** True when the row may be dragged. */
    public abstract boolean a();

    /** True when the row may be swiped away. */
    public abstract boolean b();

    /** The drag handle: touching it down starts a drag; null for none. */
    public abstract View c();

    /** The row was picked up (drag or swipe started). */
    public void d() {
    }

    /** The row was let go. */
    public void e() {
    }
}
