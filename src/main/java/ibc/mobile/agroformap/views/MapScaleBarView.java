package ibc.mobile.agroformap.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.model.common.Observer;

/**
 * Shows the scale bar in a view of its own, outside the rotating map, so the bar stays level
 * whatever the heading. It observes the map position and repaints when the map moves or zooms.
 */
public class MapScaleBarView extends View implements Observer {

    private MapScaleBarImpl mapScaleBar;

    public MapScaleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMapScaleBar(MapScaleBarImpl mapScaleBar) {
        this.mapScaleBar = mapScaleBar;
        requestLayout();
        invalidate();
    }

    /**
     * Called by the map position from whatever thread moved the map, so only a repaint is
     * posted; the bar itself is redrawn in onDraw on the UI thread.
     */
    @Override
    public void onChange() {
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.mapScaleBar == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // wrap_content takes the size of the scale bar bitmap and its margins.
        int width = this.mapScaleBar.getWidth() + this.mapScaleBar.getMarginHorizontal();
        int height = this.mapScaleBar.getHeight() + this.mapScaleBar.getMarginVertical();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.mapScaleBar == null) {
            return;
        }
        this.mapScaleBar.draw(AndroidGraphicFactory.createGraphicContext(canvas), getWidth(), getHeight());
    }
}
