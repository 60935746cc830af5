/*
 * Caps the layout's measured width at a limit that each subclass supplies through maxWidth().
 * Every constructor calls init, which converts that limit from dp to pixels once. onMeasure then
 * narrows the incoming width spec to the cap, keeping its mode.
 */
package com.smart.tools.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

public abstract class MaxWidthLayout extends LinearLayout {

    private int maxWidthPx;

    public MaxWidthLayout(Context context) {
        super(context);
        init();
    }

    public MaxWidthLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaxWidthLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        Resources r = getResources();
        if (r != null) {
            // maxWidth() is read as dp, so 400 dp at density 2.0 gives 800 px.
            maxWidthPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxWidth(), r.getDisplayMetrics()));
        } else {
            // With no resources, the value is used as raw pixels.
            maxWidthPx = maxWidth();
        }

    }

    protected abstract int maxWidth();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        // A 1080 px spec with an 800 px cap passes 800 down to LinearLayout.
        int width = Math.min(maxWidthPx, MeasureSpec.getSize(widthMeasureSpec));
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, widthMode), heightMeasureSpec);
    }
}
