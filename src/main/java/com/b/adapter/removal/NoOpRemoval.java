package com.b.adapter.removal;

import com.dragswipe.adapter.DragSwipeAdapter;
import com.dragswipe.adapter.DragViewHolder;

/**
 * Implements an item removal which removes nothing and always reports that nothing was removed
 */
public final class NoOpRemoval<T> implements RemovalTask {
    private final DragSwipeAdapter<T, ? extends DragViewHolder> adapter;
    private final int count;
    private final int index;

    public NoOpRemoval(
            DragSwipeAdapter<T, ? extends DragViewHolder> adapter,
            int count,
            int index) {
        this.adapter = adapter;
        this.count = count;
        this.index = index;
    }

    @Override
    public final boolean removeItem() {
        return false;
    }
}
