// Stand-in for com.nikhilpanju.recyclerviewenhanced.RecyclerTouchListener, which no registry serves. It keeps
// to what ListDemandeActivity calls: the builder calls and openSwipeOptions. The activity removes the listener
// right after each time it adds it, so it never takes a touch: the touch methods leave every gesture to the list.
package com.nikhilpanju.recyclerviewenhanced;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    public interface OnRowClickListener {
        void onRowClicked(int position);

        void onIndependentViewClicked(int independentViewID, int position);
    }

    public interface OnRowLongClickListener {
        void onRowLongClicked(int position);
    }

    public interface OnSwipeOptionsClickListener {
        void onSwipeOptionClicked(int viewID, int position);
    }

    private final RecyclerView recyclerView;
    private int[] viewsToFade = new int[0];
    private int[] optionViews = new int[0];
    private int foregroundId;
    private int backgroundId;

    public RecyclerTouchListener(Activity activity, RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * These setters ignore the ids and listeners passed to them, so no click or swipe option
     * reaches a listener, unlike the library, which reports them.
     */
    public RecyclerTouchListener setIndependentViews(int... viewIds) {
        return this;
    }

    public RecyclerTouchListener setViewsToFade(int... viewIds) {
        viewsToFade = viewIds;
        return this;
    }

    public RecyclerTouchListener setClickable(OnRowClickListener listener) {
        return this;
    }

    public RecyclerTouchListener setLongClickable(boolean longClickable, OnRowLongClickListener listener) {
        return this;
    }

    public RecyclerTouchListener setSwipeOptionViews(int... viewIds) {
        optionViews = viewIds;
        return this;
    }

    public RecyclerTouchListener setSwipeable(int foregroundId, int backgroundId, OnSwipeOptionsClickListener listener) {
        this.foregroundId = foregroundId;
        this.backgroundId = backgroundId;
        return this;
    }

    /**
     * Slides the foreground of the row at this index among the visible ones to the left, by the width of its
     * swipe options (of its background when it has none), and hides the views to fade.
     */
    public void openSwipeOptions(int visibleIndex) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        View row = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition() + visibleIndex);
        if (row == null) {
            return;
        }
        int width = 0;
        for (int id : optionViews) {
            width += row.findViewById(id).getWidth();
        }
        row.findViewById(foregroundId).setTranslationX(-(width > 0 ? width : row.findViewById(backgroundId).getWidth()));
        for (int id : viewsToFade) {
            row.findViewById(id).setAlpha(0f);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
