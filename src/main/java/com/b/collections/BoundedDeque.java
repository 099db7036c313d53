package com.b.collections;

import java.util.ArrayDeque;

/**
 * Implements a {@link java.util.Deque} which has a fixed capacity defined by {@code capacity}
 */
public final class BoundedDeque<E> extends ArrayDeque<E> {
    /**
     * With a capacity of 1, each offer evicts the held element before adding the new one.
     */
    private int capacity = 1;

    public BoundedDeque() {
        super(1);
    }

    @Override
    public boolean offer(E e) {
        // Remove the first item to make room for the new one
        if (size() == this.capacity) {
            removeFirst();
        }
        return super.offer(e);
    }
}
