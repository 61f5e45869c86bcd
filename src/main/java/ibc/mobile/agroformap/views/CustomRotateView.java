/*
 * Holds map children that are drawn rotated against a heading around the view centre. Touch
 * coordinates are rotated back the opposite way so that touches land on the content where it
 * appears. Children are measured as a square the size of the view's diagonal and centred, so the
 * rotated content still covers every corner. A heading of 0 uses the plain drawing and touch
 * paths. The heading is set from outside through setHeading. The matrix and point buffer are
 * reused for every event, so all calls must stay on the UI thread.
 */
package ibc.mobile.agroformap.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.mapsforge.map.android.rotation.RotateView;

/**
 * This is a helper class to fix the interference between mapsforge map view touch events
 * and map rotation action
 *
 */
public class CustomRotateView extends RotateView {

    /**
     * Reused scratch objects for rotating touch points, to avoid allocating per event.
     */
    private final Matrix matrix;
    private final float[] points;
    private final CustomSmoothCanvas smoothCanvas;
    private float heading;
    /**
     * -1 means no canvas state is currently saved.
     */
    private int saveCount;

    public CustomRotateView(Context context) {
        this(context, null);
    }

    public CustomRotateView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.heading = 0;
        this.matrix = new Matrix();
        this.points = new float[2];
        this.saveCount = -1;
        this.smoothCanvas = new CustomSmoothCanvas();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        if (this.heading == 0) {
            super.dispatchDraw(canvas);
        } else {
            // draw the children with the inverse rotation.
            this.saveCount = canvas.save();
            // Draws at the negative heading around the centre. Touch events are rotated by the
            // positive heading to undo this.
            canvas.rotate(-this.heading, getWidth() * 0.5f, getHeight() * 0.5f);
            super.dispatchDraw(canvas);
            if (this.saveCount != -1) {
                canvas.restoreToCount(this.saveCount);
                this.saveCount = -1;
            }
        }

    }

    /**
     * Custom code to enable touch events inside the rotating view.
     *
     * @param ev Motion event
     * @return whether the event has been handled
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (this.heading == 0) {
            return super.dispatchTouchEvent(ev);
        }

        // Rotates by the positive heading, opposite to the drawing, which maps a screen point into
        // the unrotated frame of the children.
        MotionEvent rotatedEvent = rotateEvent(ev, this.heading, getWidth() * 0.5f, getHeight() * 0.5f);

        try {
            return super.dispatchTouchEvent(rotatedEvent);
        } finally {
            // Only the copy made by rotateEvent is recycled, never the caller's event. The finally
            // block ensures this even if dispatch throws.
            if (rotatedEvent != ev) {
                rotatedEvent.recycle();
            }
        }
    }

    @Override
    public float getHeading() {
        return this.heading;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        int height = getHeight();
        int children = getChildCount();
        for (int i = 0; i < children; i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Padding is negative when the child is larger than the view. Example: 1080x1920 gives
            // a 2202 diagonal, so left is (1080-2202)/2 = -561 and top is (1920-2202)/2 = -141,
            // centring the oversized child.
            int leftPadding = (width - childWidth) / 2;
            int topPadding = (height - childHeight) / 2;
            child.layout(leftPadding, topPadding, leftPadding + childWidth, topPadding + childHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // make the size of the children large enough so that all the children fit into
        // the rotated layout region
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // The cast truncates, so the diagonal is rounded down (hypot of 1080 and 1920 is about
        // 2202.9, which becomes 2202).
        int diagonal = (int) Math.hypot(width, height);
        int measureSpec = MeasureSpec.makeMeasureSpec(diagonal, MeasureSpec.EXACTLY);

        int children = getChildCount();
        for (int i = 0; i < children; i++) {
            View child = getChildAt(i);
            child.measure(measureSpec, measureSpec);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private MotionEvent rotateEvent(MotionEvent ev, float theta, float px, float py) {
        // rotate the motion event in the opposite direction
        if (theta == 0) {
            return ev;
        } else {
            this.matrix.setRotate(theta, px, py);
            // The copy has no historical samples, so only the current location needs moving.
            MotionEvent event = MotionEvent.obtainNoHistory(ev);
            this.points[0] = ev.getX();
            this.points[1] = ev.getY();
            this.matrix.mapPoints(this.points);
            event.setLocation(this.points[0], this.points[1]);
            return event;
        }
    }

    @Override
    public void setHeading(float degrees) {
        // Does not request a redraw. The new heading applies from the next draw and the next touch
        // event.
        this.heading = degrees;
    }
}
