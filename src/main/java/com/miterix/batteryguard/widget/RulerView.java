/*
 * Draws one tick per step of the range, stepWidth pixels apart and placed relative to the current
 * value, under a fixed centre mark. value, lastX and lastReported are shared by touch handling,
 * setFirstScale and onDraw. A drag must begin with ACTION_DOWN so that lastX holds the finger's
 * start.
 */
package com.miterix.batteryguard.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.miterix.batteryguard.R;

import java.math.BigDecimal;

/**
 * A horizontal ruler the user drags to pick a value. The value under the centre mark is reported
 * while the ruler moves (onValuePreview) and when it settles on a step (onValueChanged), as a
 * plain number with a dot ("97", "45.5"). Range and step come from the layout (rulerMin,
 * rulerMax, rulerStep).
 */
public class RulerView extends View {

    public interface OnRulerValueListener {
        void onValueChanged(String value);

        void onValuePreview(String value);
    }

    private final float min;
    private final float max;
    private final float step;
    /**
     * 10 dp of drag is one step of the range; at density 2 that is 20 px.
     */
    private final float stepWidth;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float value;
    private float lastX;
    /**
     * The last string given to the listener or set by setFirstScale; previews fire only when the
     * snapped string differs from it.
     */
    private String lastReported;
    private OnRulerValueListener listener;

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RulerView);
        min = a.getFloat(R.styleable.RulerView_rulerMin, 0f);
        max = a.getFloat(R.styleable.RulerView_rulerMax, 100f);
        step = a.getFloat(R.styleable.RulerView_rulerStep, 1f);
        a.recycle();
        stepWidth = 10 * getResources().getDisplayMetrics().density;
        linePaint.setColor(ContextCompat.getColor(context, R.color.app_ruler_line));
        linePaint.setStrokeWidth(stepWidth / 5);
        markPaint.setColor(ContextCompat.getColor(context, R.color.app_ruler_indicator));
        markPaint.setStrokeWidth(stepWidth / 3);
        // value stays at min until setFirstScale or a drag moves it.
        value = min;
    }

    public void setOnChooseResulterListener(OnRulerValueListener listener) {
        this.listener = listener;
    }

    /** Puts the ruler on a value (kept in range, on a step) without reporting it. */
    public void setFirstScale(float scale) {
        value = snap(scale);
        lastReported = format(value);
        invalidate();
    }

    private float snap(float v) {
        v = Math.max(min, Math.min(max, v));
        // Clamps the value to the range first, then rounds to the nearest whole step counted from
        // min: with min 0, step 0.5 and v 45.3, 90.6 rounds to 91, giving 45.5.
        return min + Math.round((v - min) / step) * step;
    }

    private static String format(float v) {
        // Float.toString keeps the short decimal form, so no binary float digits appear; 97.0f
        // becomes "97.0", then stripTrailingZeros and toPlainString give "97", and 100 gives
        // "100", not "1E+2".
        return new BigDecimal(Float.toString(v)).stripTrailingZeros().toPlainString();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                // Keeps a scrolling parent from taking over the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging to the left brings higher marks under the centre.
                value = Math.max(min, Math.min(max, value + (lastX - event.getX()) / stepWidth * step));
                lastX = event.getX();
                // Only the preview is snapped; value keeps its fraction so that small moves add up
                // across events.
                String preview = format(snap(value));
                if (!preview.equals(lastReported)) {
                    lastReported = preview;
                    if (listener != null) {
                        listener.onValuePreview(preview);
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends like a release: the value is snapped and onValueChanged fires even
                // when it did not change.
                value = snap(value);
                lastReported = format(value);
                invalidate();
                if (listener != null) {
                    listener.onValueChanged(lastReported);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centre = getWidth() / 2f;
        int h = getHeight();
        int steps = Math.round((max - min) / step);
        for (int i = 0; i <= steps; i++) {
            // Tick i stands for min + i * step, and its offset from the centre is its distance
            // from value in steps times stepWidth; every fifth tick reaches half the height, the
            // others a quarter.
            float x = centre + (min + i * step - value) / step * stepWidth;
            if (x >= 0 && x <= getWidth()) {
                canvas.drawLine(x, 0, x, i % 5 == 0 ? h / 2f : h / 4f, linePaint);
            }
        }
        // Drawn after the ticks so the centre mark lies over them.
        canvas.drawLine(centre, 0, centre, h * 0.6f, markPaint);
    }
}
