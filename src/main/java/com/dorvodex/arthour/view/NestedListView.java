/*
 * ListView that asks for enough height to lay out every row, so it can sit inside a scrolling
 * parent and scroll with it instead of collapsing.
 */
package com.dorvodex.arthour.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class NestedListView extends ListView {
    public NestedListView(Context context) {
        super(context);
    }

    public NestedListView(Context context, AttributeSet atts) {
        super(context, atts);
    }

    public NestedListView(Context context, AttributeSet atts, int defStyle) {
        super(context, atts, defStyle);
    }

    /**
     * Integer.MAX_VALUE >> 2 is the largest size that fits the 30 bits MeasureSpec leaves for size
     * after its two mode bits. With AT_MOST, the ListView sums the heights of all its rows up to
     * that bound.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure the full height so all items show when nested in a scrolling parent
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
