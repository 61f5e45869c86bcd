package ibc.mobile.agroformap.views;

import org.mapsforge.map.android.rotation.SmoothCanvas;

/**
 * The canvas wrapper that CustomRotateView keeps for drawing its rotated children.
 */
public class CustomSmoothCanvas extends SmoothCanvas {

    public CustomSmoothCanvas() {
        super();
    }
}
