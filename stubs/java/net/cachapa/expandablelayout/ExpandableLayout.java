// Stand-in for net.cachapa.expandablelayout.ExpandableLayout, which no registry serves: a FrameLayout that
// DemandeActivity (getExpandableDetail / getExpandableValidation) expands and collapses; no animation.
package net.cachapa.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose content is shown (expanded) or hidden (collapsed, taking no room). It starts
 * expanded, unless the layout gives it android:visibility="gone".
 */
public class ExpandableLayout extends FrameLayout {

    public ExpandableLayout(Context context) {
        super(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        // Ignores el_expanded; the library starts collapsed unless that attribute is set.
        super(context, attrs);
    }

    public boolean isExpanded() {
        return getVisibility() == VISIBLE;
    }

    /** Shows the content. */
    public void expand() {
        setVisibility(VISIBLE);
    }

    /** Hides the content; the layout then takes no room. */
    public void collapse() {
        setVisibility(GONE);
    }
}
