// Stand-in for the MPAndroidChart library's pie chart: keeps the data and draws one slice per
// entry in its colour; the look-and-feel setters are accepted and ignored.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;

import java.util.List;

public class PieChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private PieData data;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieData getData() {
        return data;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public void setHoleRadius(float percent) {
    }

    public void setDescription(String description) {
    }

    public void setDrawYValues(boolean enabled) {
    }

    public void setDrawXValues(boolean enabled) {
    }

    public void setDrawCenterText(boolean enabled) {
    }

    public void setDrawHoleEnabled(boolean enabled) {
    }

    public void setRotationAngle(float angle) {
    }

    public void setRotationEnabled(boolean enabled) {
    }

    public void setUsePercentValues(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setCenterText(String text) {
    }

    /**
     * No animation: the full chart is drawn at once.
     */
    public void animateXY(int durationX, int durationY) {
    }

    public void highlightValues(Object[] highlights) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data nothing is drawn; MPAndroidChart shows its no-data text instead.
        if (data == null)
            return;
        List<Entry> entries = data.getDataSet().getYVals();
        List<Integer> colors = data.getDataSet().getColors();
        float total = 0;
        for (Entry e : entries)
            total += e.getVal();
        if (total <= 0 || colors.isEmpty())
            return;
        float side = Math.min(getWidth(), getHeight());
        oval.set((getWidth() - side) / 2, (getHeight() - side) / 2, (getWidth() + side) / 2, (getHeight() + side) / 2);
        // Slices start at 0 degrees (three o'clock); MPAndroidChart's default rotation starts the
        // first slice at the top.
        float start = 0;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = 360f * entries.get(i).getVal() / total;
            paint.setColor(colors.get(i % colors.size()));
            canvas.drawArc(oval, start, sweep, true, paint);
            start += sweep;
        }
    }
}
