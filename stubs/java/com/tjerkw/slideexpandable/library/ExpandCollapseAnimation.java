/*
 * Stand-in for ExpandCollapseAnimation of the SlideExpandableListView library, which is not served:
 * an Animation that grows a view's height from 0 to its content height (EXPAND) or shrinks it to 0
 * and then hides it (COLLAPSE). Written from its caller, ExpandOptionsView.
 */
package com.tjerkw.slideexpandable.library;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandCollapseAnimation extends Animation {

    public static final int EXPAND = 0;
    public static final int COLLAPSE = 1;

    private final View view;
    private final int type;
    /** Height at the open end of the animation: content height for EXPAND, current height for COLLAPSE. */
    private final int fullHeight;

    public ExpandCollapseAnimation(View view, int type) {
        this.view = view;
        this.type = type;
        if (type == EXPAND) {
            int width = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
            view.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
                            : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            fullHeight = view.getMeasuredHeight();
            // This stub animates the layout height, while the library's animation moves a
            // LinearLayout bottom margin from minus the measured height to zero instead.
            setHeight(0);
            // A view that is gone would not be drawn, so the animation would never run.
            view.setVisibility(View.VISIBLE);
        } else {
            fullHeight = view.getHeight();
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (interpolatedTime < 1f) {
            float open = type == EXPAND ? interpolatedTime : 1f - interpolatedTime;
            setHeight((int) (fullHeight * open));
        } else {
            // Final state: content height again, and hidden when collapsed.
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setVisibility(type == EXPAND ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    private void setHeight(int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) return;
        lp.height = height;
        view.requestLayout();
    }
}
