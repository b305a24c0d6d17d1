// Stand-in for com.nikhilpanju.recyclerviewenhanced.RecyclerTouchListener, which no registry serves: the row
// touch handling of ListDemandeActivity's request list (taps, long presses, independent views, and swipe
// options opened by openSwipeOptions). No swipe gesture and no animation.
package com.nikhilpanju.recyclerviewenhanced;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Watches the touches of a RecyclerView (as its OnItemTouchListener, without stealing them): a tap on a row
 * calls onRowClicked, or onIndependentViewClicked when it lands on an independent view; a long press calls
 * onRowLongClicked. openSwipeOptions slides a visible row's foreground aside to show its background options;
 * while a row is open, a tap on one of its option views calls onSwipeOptionClicked, and any tap closes it.
 */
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
    private final GestureDetector gestureDetector;

    private int[] independentViews = new int[0];
    private int[] viewsToFade = new int[0];
    private int[] optionViews = new int[0];
    private int foregroundId;
    private int backgroundId;
    private OnRowClickListener rowClickListener;
    private boolean longClickable;
    private OnRowLongClickListener rowLongClickListener;
    private OnSwipeOptionsClickListener swipeOptionsListener;

    /** The row whose options are shown, or null. */
    private View openRow;

    public RecyclerTouchListener(Activity activity, RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onLongTap(e.getX(), e.getY());
            }
        });
    }

    public RecyclerTouchListener setIndependentViews(int... viewIds) {
        independentViews = viewIds;
        return this;
    }

    public RecyclerTouchListener setViewsToFade(int... viewIds) {
        viewsToFade = viewIds;
        return this;
    }

    public RecyclerTouchListener setClickable(OnRowClickListener listener) {
        rowClickListener = listener;
        return this;
    }

    public RecyclerTouchListener setLongClickable(boolean longClickable, OnRowLongClickListener listener) {
        this.longClickable = longClickable;
        rowLongClickListener = listener;
        return this;
    }

    public RecyclerTouchListener setSwipeOptionViews(int... viewIds) {
        optionViews = viewIds;
        return this;
    }

    public RecyclerTouchListener setSwipeable(int foregroundId, int backgroundId,
                                              OnSwipeOptionsClickListener listener) {
        this.foregroundId = foregroundId;
        this.backgroundId = backgroundId;
        swipeOptionsListener = listener;
        return this;
    }

    /**
     * Opens the options of the row at this index among the visible rows: its foreground slides left far enough
     * to uncover the swipe option views (the width of the background from the leftmost option to its end, or
     * the whole background when it has none) and the views to fade are hidden. Another open row is closed
     * first.
     */
    public void openSwipeOptions(int visibleIndex) {
        View row = visibleRow(visibleIndex);
        if (row == null) {
            return;
        }
        View foreground = row.findViewById(foregroundId);
        View background = row.findViewById(backgroundId);
        if (foreground == null || background == null) {
            return;
        }
        if (openRow != null && openRow != row) {
            closeOpenRow();
        }
        foreground.setTranslationX(-optionsWidth(background));
        for (int id : viewsToFade) {
            View view = row.findViewById(id);
            if (view != null) {
                view.setAlpha(0f);
            }
        }
        openRow = row;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        // never called: onInterceptTouchEvent never claims the gesture
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // the gesture detector only watches, so a child's request changes nothing
    }

    private void onTap(float x, float y) {
        View row = recyclerView.findChildViewUnder(x, y);
        int position = row == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(row);
        if (openRow != null) {
            if (row == openRow && position != RecyclerView.NO_POSITION && swipeOptionsListener != null) {
                for (int id : optionViews) {
                    if (isHit(row.findViewById(id), x, y)) {
                        swipeOptionsListener.onSwipeOptionClicked(id, position);
                        break;
                    }
                }
            }
            closeOpenRow();
            return;
        }
        if (position == RecyclerView.NO_POSITION || rowClickListener == null) {
            return;
        }
        for (int id : independentViews) {
            if (isHit(row.findViewById(id), x, y)) {
                rowClickListener.onIndependentViewClicked(id, position);
                return;
            }
        }
        rowClickListener.onRowClicked(position);
    }

    private void onLongTap(float x, float y) {
        if (!longClickable || rowLongClickListener == null || openRow != null) {
            return;
        }
        View row = recyclerView.findChildViewUnder(x, y);
        int position = row == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(row);
        if (position != RecyclerView.NO_POSITION) {
            rowLongClickListener.onRowLongClicked(position);
        }
    }

    private void closeOpenRow() {
        View foreground = openRow.findViewById(foregroundId);
        if (foreground != null) {
            foreground.setTranslationX(0f);
        }
        for (int id : viewsToFade) {
            View view = openRow.findViewById(id);
            if (view != null) {
                view.setAlpha(1f);
            }
        }
        openRow = null;
    }

    /** The width, from the leftmost swipe option view to the background's end, that must be uncovered. */
    private int optionsWidth(View background) {
        int left = background.getWidth();
        if (background instanceof ViewGroup) {
            for (int id : optionViews) {
                View option = background.findViewById(id);
                if (option != null && option != background && option.getVisibility() != View.GONE) {
                    Rect rect = new Rect(0, 0, option.getWidth(), option.getHeight());
                    ((ViewGroup) background).offsetDescendantRectToMyCoords(option, rect);
                    left = Math.min(left, rect.left);
                }
            }
        }
        return left == background.getWidth() ? background.getWidth() : background.getWidth() - left;
    }

    /** The row shown at this index among the visible ones. */
    private View visibleRow(int visibleIndex) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            int first = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            return first == RecyclerView.NO_POSITION ? null : layoutManager.findViewByPosition(first + visibleIndex);
        }
        return recyclerView.getChildAt(visibleIndex);
    }

    /** Whether the point (in the RecyclerView's coordinates) falls on this visible view. */
    private boolean isHit(View view, float x, float y) {
        if (view == null || !view.isShown()) {
            return false;
        }
        Rect rect = new Rect();
        view.getDrawingRect(rect);
        recyclerView.offsetDescendantRectToMyCoords(view, rect);
        return rect.contains((int) x, (int) y);
    }
}
