// Stand-in for the gauge library's ArcGauge, which no registry reached here serves: a View that
// draws its coloured bands on a 240-degree arc, a needle at the value and the value as text.
package com.ekn.gruzer.gaugelibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import unnamed.GaugeRange;

public class ArcGauge extends View {
    private static final float START = 150, SWEEP = 240;
    private final List<GaugeRange> ranges = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double minValue, maxValue = 100, value;
    private int valueColor, needleColor;
    private boolean useRangeBGColor;

    public ArcGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMinValue(double minValue) { this.minValue = minValue; invalidate(); }
    public void setMaxValue(double maxValue) { this.maxValue = maxValue; invalidate(); }
    public void setValueColor(int color) { valueColor = color; invalidate(); }
    public void setUseRangeBGColor(boolean use) { useRangeBGColor = use; invalidate(); }
    public void setNeedleColor(int color) { needleColor = color; invalidate(); }
    public void addRange(GaugeRange range) { ranges.add(range); invalidate(); }
    public void setValue(double value) { this.value = value; invalidate(); }
    public double getValue() { return value; }

    private float angle(double v) {
        double clamped = Math.max(minValue, Math.min(maxValue, v));
        return (float) (START + SWEEP * (clamped - minValue) / (maxValue - minValue));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight()), stroke = size / 10;
        RectF arc = new RectF(stroke, stroke, size - stroke, size - stroke);
        paint.setStyle(Paint.Style.STROKE);
        for (GaugeRange range : ranges) {
            // With range background colour on, the band holding the value is drawn wider.
            boolean holdsValue = useRangeBGColor && value >= range.from && value <= range.to;
            paint.setStrokeWidth(holdsValue ? stroke * 1.5f : stroke);
            paint.setColor(range.color);
            canvas.drawArc(arc, angle(range.from), angle(range.to) - angle(range.from), false, paint);
        }
        double rad = Math.toRadians(angle(value));
        float c = size / 2, r = c - stroke * 2;
        paint.setColor(needleColor);
        paint.setStrokeWidth(stroke / 3);
        canvas.drawLine(c, c, c + (float) (r * Math.cos(rad)), c + (float) (r * Math.sin(rad)), paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(valueColor);
        paint.setTextSize(size / 7);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.format(java.util.Locale.US, "%.1f", value), c, c + size / 3, paint);
    }
}
