package ibc.mobile.agroformap.views;

import org.mapsforge.core.graphics.GraphicContext;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.model.MapViewDimension;
import org.mapsforge.map.scalebar.DefaultMapScaleBar;

/**
 * The default scale bar, drawn by MapScaleBarView instead of the MapView. The MapView sits in the
 * rotating view and is larger than the screen, so the bar is placed in the area of its own view
 * rather than in the map's dimension.
 */
public class MapScaleBarImpl extends DefaultMapScaleBar {

    public MapScaleBarImpl(IMapViewPosition mapViewPosition, MapViewDimension mapViewDimension,
                           GraphicFactory graphicFactory, DisplayModel displayModel) {
        super(mapViewPosition, mapViewDimension, graphicFactory, displayModel);
    }

    public int getWidth() {
        return this.mapScaleBitmap.getWidth();
    }

    public int getHeight() {
        return this.mapScaleBitmap.getHeight();
    }

    /**
     * Draws the scale bar into an area of the given size, at its scale bar position and margins.
     * The bar bitmap is redrawn first when the zoom or the latitude has changed enough. Call it
     * from one thread only (the UI thread).
     */
    public void draw(GraphicContext graphicContext, int width, int height) {
        if (!isVisible()) {
            return;
        }

        if (isRedrawNecessary()) {
            redraw(this.mapScaleCanvas);
            this.redrawNeeded = false;
        }

        int bitmapWidth = this.mapScaleBitmap.getWidth();
        int bitmapHeight = this.mapScaleBitmap.getHeight();
        int left;
        int top;
        switch (this.scaleBarPosition) {
            case BOTTOM_CENTER:
            case TOP_CENTER:
                left = (width - bitmapWidth) / 2;
                break;
            case BOTTOM_RIGHT:
            case TOP_RIGHT:
                left = width - bitmapWidth - getMarginHorizontal();
                break;
            default:
                left = getMarginHorizontal();
                break;
        }
        switch (this.scaleBarPosition) {
            case TOP_CENTER:
            case TOP_LEFT:
            case TOP_RIGHT:
                top = getMarginVertical();
                break;
            default:
                top = height - bitmapHeight - getMarginVertical();
                break;
        }

        graphicContext.drawBitmap(this.mapScaleBitmap, left, top);
    }
}
