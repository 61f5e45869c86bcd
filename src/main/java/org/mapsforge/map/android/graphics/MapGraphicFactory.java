/*
 * Not part of mapsforge: no mapsforge release has this class. It is the app's own helper, placed
 * in the package that ibc.mobile.agroformap.fragments.MapFragment imports it from.
 */
package org.mapsforge.map.android.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import org.mapsforge.core.graphics.Bitmap;

/**
 * Makes the bitmap of a waypoint marker: the icon with the waypoint name written centred below
 * it. MapFragment raises the marker by (height - 14) / 2, which puts the icon above the point
 * and the name band across it.
 */
public final class MapGraphicFactory {

    private static final float LABEL_TEXT_SIZE_SP = 12;
    private static final float LABEL_HALO_DP = 3;

    private MapGraphicFactory() {
    }

    public static Bitmap convertToBitmap(Drawable icon, Context context, String label) {
        String text = label != null ? label : "";

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, LABEL_TEXT_SIZE_SP,
                context.getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(Color.BLACK);

        // A white outline under the text keeps the name readable on any map background.
        Paint haloPaint = new Paint(textPaint);
        haloPaint.setStyle(Paint.Style.STROKE);
        haloPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LABEL_HALO_DP,
                context.getResources().getDisplayMetrics()));
        haloPaint.setColor(Color.WHITE);

        int iconWidth = Math.max(1, icon.getIntrinsicWidth());
        int iconHeight = Math.max(1, icon.getIntrinsicHeight());
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        int halo = (int) Math.ceil(haloPaint.getStrokeWidth());
        int labelWidth = (int) Math.ceil(textPaint.measureText(text)) + 2 * halo;
        int labelHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);

        int width = Math.max(iconWidth, labelWidth);
        int height = iconHeight + labelHeight;

        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height,
                android.graphics.Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        int iconLeft = (width - iconWidth) / 2;
        icon.setBounds(iconLeft, 0, iconLeft + iconWidth, iconHeight);
        icon.draw(canvas);

        if (!text.isEmpty()) {
            float x = width / 2f;
            float baseline = iconHeight - fontMetrics.ascent;
            canvas.drawText(text, x, baseline, haloPaint);
            canvas.drawText(text, x, baseline, textPaint);
        }

        return AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(context.getResources(), bitmap));
    }
}
