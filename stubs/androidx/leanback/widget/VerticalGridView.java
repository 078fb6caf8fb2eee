// Stand-in for Leanback's VerticalGridView: one focusable row per adapter item, laid out
// vertically, re-bound when the adapter reports a move or a change; a moved row keeps its focus.
package androidx.leanback.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class VerticalGridView extends LinearLayout {
    public static final class ItemAnimator {
        public long e;

        public boolean h() { return false; }
    }

    public static final class Observer {
        VerticalGridView grid;

        /** A move: the row and its focus go to their new place. */
        public void c(int from, int to) {
            boolean focused = grid != null && grid.hasFocus() && grid.selected == from;
            d(from, 1);
            d(to, 1);
            if (focused) grid.setSelectedPosition(to);
        }

        public void d(int position, int count) {
            if (grid != null) for (int i = position; i < position + count; i++) grid.rebind(i);
        }
    }

    /** Base of the grid adapters: a() counts the items, view(..) builds the row of one item. */
    public abstract static class Adapter {
        public final Observer a = new Observer();

        public abstract int a();

        public abstract View view(ViewGroup parent, int position);
    }

    final ItemAnimator animator = new ItemAnimator();
    Adapter adapter;
    int selected = -1;

    public VerticalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setNumColumns(int columns) {}

    public ItemAnimator getItemAnimator() { return animator; }

    public Adapter getAdapter() { return adapter; }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.a.grid = null;
        this.adapter = adapter;
        removeAllViews();
        if (adapter == null) return;
        adapter.a.grid = this;
        for (int i = 0; i < adapter.a(); i++) addView(row(i));
    }

    View row(int position) {
        View row = adapter.view(this, position);
        row.setFocusable(true);
        return row;
    }

    void rebind(int position) {
        if (adapter == null || position < 0 || position >= getChildCount()) return;
        boolean focused = getChildAt(position).hasFocus();
        removeViewAt(position);
        addView(row(position), position);
        if (focused) getChildAt(position).requestFocus();
    }

    /** Adapter position of the row that holds this view, or -1. */
    public int J(View view) {
        while (view != null && view.getParent() != this) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view == null ? -1 : indexOfChild(view);
    }

    public int getSelectedPosition() { return selected; }

    public void setSelectedPosition(int position) {
        selected = position;
        if (position >= 0 && position < getChildCount()) getChildAt(position).requestFocus();
    }

    @Override public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        selected = indexOfChild(child);
    }
}
