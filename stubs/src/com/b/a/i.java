// Stand-in for the drag/swipe recycler library's row touch listener: turns gestures on rows into a_2 calls.
package com.b.a;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.dragswipe.adapter.DragSwipeAdapter;

/**
 * Watches touches on a RecyclerView's rows. A single tap calls listener.a(position), a double tap
 * listener.a(item, position), a long press listener.b(item, position); position is the row's
 * adapter position and item the adapter's (DragSwipeAdapter) item there. A tap or double tap whose
 * call returns true is consumed: the row itself does not get it. A touch that the drag/swipe
 * manager (e) has taken for a drag or swipe gives no tap and no long press.
 */
public class i<T> implements RecyclerView.OnItemTouchListener {
    private final a_2<T> listener;
    private GestureDetector detector;
    private RecyclerView recyclerView;

    public i(a_2<T> listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
        if (detector == null || recyclerView != rv) {
            recyclerView = rv;
            detector = new GestureDetector(rv.getContext(), new Gestures());
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            e.gestureTaken.remove(rv);
        }
        return detector.onTouchEvent(event);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /** The adapter position of the row under event, or NO_POSITION (also when the touch became a drag or swipe). */
    private int positionUnder(MotionEvent event) {
        if (e.gestureTaken.contains(recyclerView)) {
            return RecyclerView.NO_POSITION;
        }
        View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
        return child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
    }

    @SuppressWarnings("unchecked")
    private T itemAt(int position) {
        DragSwipeAdapter<T, ?> adapter = (DragSwipeAdapter<T, ?>) recyclerView.getAdapter();
        return adapter.items.get(position);
    }

    private final class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            int position = positionUnder(event);
            return position != RecyclerView.NO_POSITION && listener.a(position);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            int position = positionUnder(event);
            return position != RecyclerView.NO_POSITION && listener.a(itemAt(position), position);
        }

        @Override
        public void onLongPress(MotionEvent event) {
            int position = positionUnder(event);
            if (position != RecyclerView.NO_POSITION) {
                listener.b(itemAt(position), position);
            }
        }
    }
}
