/*
 * Shows its items in a grid whose column count follows its width. It reads the standard android
 * columnWidth attribute in pixels. On each measure it sets the span count to the measured width
 * divided by that width, with a minimum of 1. Example: width 1080 and columnWidth 300 give 3
 * columns, while width 200 gives 1. Without the attribute, columnWidth stays -1 and the grid keeps
 * one column.
 */
package ibc.mobile.agroformap.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutofitRecyclerView extends RecyclerView {
    private GridLayoutManager manager;
    private int columnWidth = -1;

    public AutofitRecyclerView(Context context) {
        super(context);
        init(context, null);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attrsArray = {
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            columnWidth = array.getDimensionPixelSize(0, -1);
            // A TypedArray must be recycled after use so the shared instance can be reused.
            array.recycle();
        }
        // Starts with one span until the first measure pass sets the real count.
        manager = new GridLayoutManager(getContext(), 1);
        setLayoutManager(manager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // The span is computed after super.onMeasure so that getMeasuredWidth holds this pass's
        // width.
        if (columnWidth > 0) {
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            manager.setSpanCount(spanCount);
        }
    }
}
