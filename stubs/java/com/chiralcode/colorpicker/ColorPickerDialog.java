/*
 * All controls share one hsv array: a swatch click, or a bar the user drags, writes into it and
 * then calls showColor, which refreshes the preview and every bar. The fromUser check keeps those
 * setProgress calls in showColor from feeding back into hsv.
 */
package com.chiralcode.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Stand-in for chiralcode's ColorPickerDialog (com.chiralcode.colorpicker, not served by any
 * registry): a dialog built in code with a preview, a row of preset swatches and hue, saturation
 * and brightness bars. OK hands the picked colour, with the starting colour's alpha, to the listener;
 * Cancel drops it.
 */
public class ColorPickerDialog extends AlertDialog {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private static final int[] PRESETS = {
            Color.RED, 0xFFFF8000, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA,
            Color.WHITE, Color.GRAY, Color.BLACK
    };

    private final int alpha;
    private final float[] hsv = new float[3];
    private final View preview;
    private final SeekBar hueBar;
    private final SeekBar saturationBar;
    private final SeekBar valueBar;

    public ColorPickerDialog(Context context, int initialColor, final OnColorSelectedListener listener) {
        super(context);
        alpha = Color.alpha(initialColor);
        Color.colorToHSV(initialColor, hsv);

        float density = context.getResources().getDisplayMetrics().density;
        int gap = (int) (8 * density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(2 * gap, 2 * gap, 2 * gap, gap);

        preview = new View(context);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * density)));

        LinearLayout swatches = new LinearLayout(context);
        for (final int preset : PRESETS) {
            View swatch = new View(context);
            GradientDrawable swatchBackground = new GradientDrawable();
            swatchBackground.setColor(preset);
            swatchBackground.setStroke(Math.max(1, (int) density), Color.DKGRAY);
            swatch.setBackground(swatchBackground);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Color.colorToHSV(preset, hsv);
                    showColor();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, (int) (32 * density), 1f);
            params.setMargins(gap / 4, gap, gap / 4, gap);
            swatches.addView(swatch, params);
        }
        layout.addView(swatches);

        hueBar = addBar(layout, 360, gap);
        saturationBar = addBar(layout, 100, gap);
        valueBar = addBar(layout, 100, gap);
        // The hue bar shows the colour circle, the others their range for the current hue.
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        }
        hueBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, hues));
        showColor();

        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onColorSelected(Color.HSVToColor(alpha, hsv));
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    private SeekBar addBar(LinearLayout layout, int max, int gap) {
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(max);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    hsv[0] = hueBar.getProgress();
                    hsv[1] = saturationBar.getProgress() / 100f;
                    hsv[2] = valueBar.getProgress() / 100f;
                    showColor();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, gap, 0, gap);
        layout.addView(bar, params);
        return bar;
    }

    /** Shows hsv in the preview and on the bars. */
    private void showColor() {
        preview.setBackgroundColor(Color.HSVToColor(alpha, hsv));
        hueBar.setProgress(Math.round(hsv[0]));
        saturationBar.setProgress(Math.round(hsv[1] * 100));
        valueBar.setProgress(Math.round(hsv[2] * 100));
        saturationBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.HSVToColor(new float[]{hsv[0], 0f, hsv[2]}), Color.HSVToColor(new float[]{hsv[0], 1f, hsv[2]})}));
        valueBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.BLACK, Color.HSVToColor(new float[]{hsv[0], hsv[1], 1f})}));
    }
}
