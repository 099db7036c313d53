// Stand-in for the drag/swipe recycler library's row click listener: tap, double tap and long press.
package com.b.a;

public abstract class a_2<T> {

    /** A single tap on the row at position; true consumes the tap. */
    public abstract boolean a(int position);

    /** A double tap on item at position; true consumes it. */
    public boolean a(T item, int position) {
        return false;
    }

    /** A long press on item at position. */
    public void b(T item, int position) {
    }
}
