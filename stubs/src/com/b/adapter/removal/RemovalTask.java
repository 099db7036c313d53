// Stand-in for the drag/swipe recycler library's removal task: one pending removal from an adapter.
package com.b.adapter.removal;

public interface RemovalTask {
    /** Removes the item; true when something was removed. */
    boolean removeItem();
}
