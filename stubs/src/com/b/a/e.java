// Stand-in for the drag/swipe recycler library's gesture manager: drag to reorder and swipe to remove, over ItemTouchHelper.
package com.b.a;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

import com.b.adapter.removal.ItemRemoval;
import com.b.adapter.removal.NoOpRemoval;
import com.b.adapter.removal.RemovalTask;
import com.dragswipe.adapter.DragSwipeAdapter;
import com.dragswipe.adapter.DragViewHolder;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Drag and swipe on a RecyclerView whose adapter is a DragSwipeAdapter and whose holders are
 * DragViewHolders. A drag moves a row up or down and reports listener.a(from, to); a swipe
 * removes the row's item from adapter.items (ItemRemoval) and reports listener.a(position).
 * Built and attached by {@link a_2#e()}.
 */
public class e {
    /**
     * RecyclerViews whose current touch gesture became a drag or swipe. The row touch listener (i)
     * clears the mark on each touch down and reports no tap or long press while it is set.
     */
    static final Set<RecyclerView> gestureTaken =
            Collections.newSetFromMap(new WeakHashMap<RecyclerView, Boolean>());

    private final RecyclerView recyclerView;
    private final boolean dragEnabled;
    private final boolean swipeEnabled;
    private final boolean handleOnly;
    private final boolean swipeBothWays;
    private final ItemTouchHelper touchHelper;

    private e(a_2 builder) {
        recyclerView = builder.recyclerView;
        dragEnabled = builder.dragEnabled;
        swipeEnabled = builder.swipeEnabled;
        handleOnly = builder.handleOnly;
        swipeBothWays = builder.swipeBothWays;
        touchHelper = new ItemTouchHelper(new Callback());
    }

    private void attach() {
        touchHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnChildAttachStateChangeListener(new HandleWatcher());
    }

    @SuppressWarnings("unchecked")
    private DragSwipeAdapter<Object, ?> adapter() {
        return (DragSwipeAdapter<Object, ?>) recyclerView.getAdapter();
    }

    /** Gives each attached row's handle a touch listener that starts a drag on touch down. */
    private final class HandleWatcher implements RecyclerView.OnChildAttachStateChangeListener {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
            if (!dragEnabled || !(holder instanceof DragViewHolder)) {
                return;
            }
            final DragViewHolder dragHolder = (DragViewHolder) holder;
            View handle = dragHolder.c();
            if (handle != null) {
                handle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && dragHolder.a()) {
                            touchHelper.startDrag(dragHolder);
                        }
                        return false;
                    }
                });
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
            if (holder instanceof DragViewHolder) {
                View handle = ((DragViewHolder) holder).c();
                if (handle != null) {
                    handle.setOnTouchListener(null);
                }
            }
        }
    }

    private final class Callback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            if (!(viewHolder instanceof DragViewHolder)) {
                return 0;
            }
            DragViewHolder holder = (DragViewHolder) viewHolder;
            int dragFlags = dragEnabled && holder.a() ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
            int swipeFlags = 0;
            if (swipeEnabled && holder.b()) {
                swipeFlags = swipeBothWays ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : ItemTouchHelper.END;
            }
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return dragEnabled && !handleOnly;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return swipeEnabled;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {
            DragSwipeAdapter<Object, ?> adapter = adapter();
            if (adapter.listener != null) {
                adapter.listener.a(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            }
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            DragSwipeAdapter<Object, ?> adapter = adapter();
            int position = viewHolder.getAdapterPosition();
            RemovalTask removal;
            if (position >= 0 && position < adapter.items.size()) {
                removal = new ItemRemoval<>(adapter, position);
            } else {
                removal = new NoOpRemoval<>(adapter, adapter.items.size(), position);
            }
            if (removal.removeItem() && adapter.listener != null) {
                adapter.listener.a(position);
            }
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                gestureTaken.add(recyclerView);
                if (viewHolder instanceof DragViewHolder) {
                    ((DragViewHolder) viewHolder).d();
                }
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (viewHolder instanceof DragViewHolder) {
                ((DragViewHolder) viewHolder).e();
            }
        }
    }

    /** Builds an e for a RecyclerView: a() drag, b() swipe, c() drag by the handle only, d() swipe both ways. */
    public static class a_2 {
        private final RecyclerView recyclerView;
        private boolean dragEnabled;
        private boolean swipeEnabled;
        private boolean handleOnly;
        private boolean swipeBothWays;

        public a_2(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /** Rows can be dragged to reorder (by long press, or by the handle after c()). */
        public a_2 a() {
            dragEnabled = true;
            return this;
        }

        /** Rows can be swiped away (to the end side, or both sides after d()). */
        public a_2 b() {
            swipeEnabled = true;
            return this;
        }

        /** A drag starts only from the holder's handle view, not from a long press. */
        public a_2 c() {
            handleOnly = true;
            return this;
        }

        /** Rows can be swiped to the left and to the right. */
        public a_2 d() {
            swipeBothWays = true;
            return this;
        }

        /** Builds the manager and attaches it to the RecyclerView. */
        public e e() {
            e manager = new e(this);
            manager.attach();
            return manager;
        }
    }
}
