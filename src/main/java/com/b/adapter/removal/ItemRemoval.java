package com.b.adapter.removal;

import com.dragswipe.adapter.DragSwipeAdapter;
import com.dragswipe.adapter.DragViewHolder;

/**
 * Represents the removal of a single item that is to be processed
 *
 * @param <T> The type of the items to process
 */
public final class ItemRemoval<T> implements RemovalTask {
    private final DragSwipeAdapter<T, ? extends  DragViewHolder> adapter;
    private final int position;

    private T removedItem;

    public ItemRemoval(DragSwipeAdapter<T, ? extends  DragViewHolder> adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final boolean removeItem() {
        // Keeps the element that was at position; a null element counts as nothing removed, so the
        // adapter is not notified.
        removedItem = this.adapter.items.remove(position);
        final boolean removed = removedItem != null;
        if (removed) {
            adapter.notifyItemRemoved(position);
        }
        return removed;
    }
}
