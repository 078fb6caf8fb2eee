/*
 * Turns a leanback grid of live TV categories into a reorder surface. While rearrange mode is on,
 * each arrow key swaps the focused item with its neighbour instead of moving focus. focusSearch
 * checks the move against numColumns. swapItems then exchanges the two entries in the adapter's
 * items list, swaps their index fields and calls adapter.a. Nothing is reordered until
 * setReArrangeMode(true) has been called.
 */
package com.calretec.plume4k.Rearrange;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.leanback.widget.VerticalGridView;

import adapter.LiveCategoryAdapter;
import model.category.ParentLiveCategory;

public class RearrangeLiveTvCat extends VerticalGridView {

    /**
     * Starts at 1, and with one column the left and right checks never pass, so only up and down
     * reorder items.
     */
    public int numColumns = 1;
    public boolean reArrangeMode = false;

    public int getNumColumns() {
        return numColumns;
    }

    /**
     * The grid lays out this many columns, and the value drives the move rules in focusSearch.
     */
    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        this.numColumns = numColumns;
    }

    public RearrangeLiveTvCat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        int position = 0;
        // In rearrange mode the focused view itself is returned every time, so focus never leaves
        // it; otherwise the parent's normal search runs.
        if (focused.hasFocus() && reArrangeMode) {
            position = J(focused);
            // While h() on the item animator is true, the key press is swallowed with no swap.
            if (getItemAnimator().h()) {
                return focused;
            }
            getItemAnimator().e = 100;

            boolean canMove = false;
            // With 4 columns at position 7: 7 % 4 = 3, so right is refused as the last column.
            // Left goes to 6, up goes to 3, and down goes to 11 only if 11 is at most a() minus
            // one.
            switch (direction) {
                case View.FOCUS_RIGHT:
                    if (position % numColumns < numColumns - 1 && position < getAdapter().a() - 1) {
                        canMove = true;
                    }
                    break;
                case View.FOCUS_LEFT:
                    if (position % numColumns > 0) {
                        canMove = true;
                    }
                    break;
                case View.FOCUS_UP:
                    if (position - numColumns >= 0) {
                        canMove = true;
                    }
                    break;
                case View.FOCUS_DOWN:
                    if (position + numColumns <= getAdapter().a() - 1) {
                        canMove = true;
                    }
                    break;
                default:

            }

            if (canMove) {
                int newPos = 0;
                switch (direction) {
                    case View.FOCUS_RIGHT:
                        newPos = position + 1;
                        break;
                    case View.FOCUS_LEFT:
                        newPos = position - 1;
                        break;
                    case View.FOCUS_UP:
                        newPos = position - numColumns;
                        break;
                    case View.FOCUS_DOWN:
                        newPos = position + numColumns;
                        break;
                }

                swapItems(position, newPos);
            }

            return focused;
        } else {
            return super.focusSearch(focused, direction);
        }
    }

    public void setReArrangeMode(boolean reArrangeMode) {
        this.reArrangeMode = reArrangeMode;
    }

    public final void swapItems(int from, int to) {

        LiveCategoryAdapter adapter = (LiveCategoryAdapter) getAdapter();
        // An out-of-range position ends the call before any list change or adapter.a call.
        if (from < 0 || from > adapter.items.size() - 1 || to < 0 || to > adapter.items.size() - 1)
            return;

        if (from != to) {
            ParentLiveCategory item = adapter.items.get(from);
            adapter.items.set(from, adapter.items.get(to));
            adapter.items.set(to, item);

            // Index values stay with positions, not items: A (index 0) at 0 and B (index 1) at 1
            // become B at 0 with index 0 and A at 1 with index 1.
            int index = adapter.items.get(from).index;
            adapter.items.get(from).index = adapter.items.get(to).index;
            adapter.items.get(to).index = index;
        }

        // These calls run even when from equals to.
        adapter.a.c(from, to);
        adapter.a.d(from, 1);
        adapter.a.d(to, 1);
    }
}
