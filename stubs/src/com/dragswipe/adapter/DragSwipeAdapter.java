// Stand-in for the drag/swipe recycler library's adapter: holds a copy of the items and the change listener.
package com.dragswipe.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over its own copy of a list. The drag/swipe manager (com.b.a.e) removes
 * swiped items from {@link #items} and reports moves and removals to the listener set with
 * {@link #a(a_2)}.
 */
public abstract class DragSwipeAdapter<T, VH extends DragViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Told of changes the user makes by dragging and swiping. */
    public interface a_2<T> {
        /** The item at position was swiped away (already removed from items). */
        void a(int position);

        /** The item at fromPosition was dragged onto toPosition. */
        void a(int fromPosition, int toPosition);
    }

    /** The adapter's items: a copy of the last list handed to {@link #a(List)}. */
    public List<T> items = new ArrayList<>();

    /** The change listener; null until {@link #a(a_2)}. */
    public a_2<T> listener;

    /** Replaces the items with a copy of the given list. */
    public void a(List<T> items) {
        this.items = new ArrayList<>(items);
    }

    public void a(a_2<T> listener) {
        this.listener = listener;
    }

    /** Binds the item at position to holder. */
    public abstract void a(VH holder, int position);

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        a((VH) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
