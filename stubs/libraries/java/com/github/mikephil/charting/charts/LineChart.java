// Stand-in for MPAndroidChart: a small working replacement written for this project, not the real
// library; only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * A view that draws each data set of its LineData as a polyline, with the left y axis labels on the
 * left and the x axis labels below. It shows a window of x values: the last visibleXRangeMaximum
 * values ending at the x given to moveViewToX, or the data's whole x range. The y range is the left
 * axis minimum/maximum, or the data's when autoscale is on or the axis bounds are not set. There
 * are no touch gestures and no right axis, legend or highlighting.
 */
public class LineChart extends View {

    private static final float TEXT_SIZE_DP = 10f;
    private static final float LABEL_GAP_DP = 4f;
    private static final int X_LABEL_COUNT = 5;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();

    private LineData lineData;
    private String noDataText = "No chart data available.";
    private boolean autoScaleMinMaxEnabled = false;

    // NaN means not set
    private float visibleXRangeMaximum = Float.NaN;
    private float viewRightX = Float.NaN;

    // bounds of the data, recomputed by notifyDataSetChanged()
    private int entryCount = 0;
    private float xMin, xMax, yMin, yMax;

    private final float density;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF plot = new RectF();

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        gridPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(TEXT_SIZE_DP * density);
    }

    public void setDescription(Description description) {
        this.description = description;
        invalidate();
    }

    public void setNoDataText(String text) {
        noDataText = text;
        invalidate();
    }

    /* This chart has no touch gestures, so these only accept the app's settings (all off). */

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /**
     * The right axis is never drawn; it only accepts the app's settings.
     */
    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        autoScaleMinMaxEnabled = enabled;
        invalidate();
    }

    public boolean isAutoScaleMinMaxEnabled() {
        return autoScaleMinMaxEnabled;
    }

    public void setVisibleXRangeMaximum(float range) {
        visibleXRangeMaximum = range;
        invalidate();
    }

    /**
     * Makes x the right end of the visible window.
     */
    public void moveViewToX(float x) {
        viewRightX = x;
        invalidate();
    }

    public void setData(LineData data) {
        lineData = data;
        notifyDataSetChanged();
    }

    public LineData getLineData() {
        return lineData;
    }

    /**
     * Recomputes the data bounds after entries or data sets changed, and redraws.
     */
    public void notifyDataSetChanged() {
        entryCount = 0;
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        if (lineData != null) {
            for (int i = 0; i < lineData.getDataSetCount(); i++) {
                ILineDataSet set = lineData.getDataSetByIndex(i);
                for (int j = 0; j < set.getEntryCount(); j++) {
                    Entry entry = set.getEntryForIndex(j);
                    xMin = Math.min(xMin, entry.getX());
                    xMax = Math.max(xMax, entry.getX());
                    yMin = Math.min(yMin, entry.getY());
                    yMax = Math.max(yMax, entry.getY());
                }
                entryCount += set.getEntryCount();
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (entryCount == 0) {
            textPaint.setTypeface(xAxis.getTypeface());
            textPaint.setColor(Color.GRAY);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }

        // visible x window
        float right = Float.isNaN(viewRightX) ? xMax : viewRightX;
        float left = Float.isNaN(visibleXRangeMaximum) ? Math.min(xMin, right) : right - visibleXRangeMaximum;
        if (right <= left) {
            right = left + 1;
        }

        // y range
        float bottom = (!autoScaleMinMaxEnabled && axisLeft.isAxisMinimumSet()) ? axisLeft.getAxisMinimum() : yMin;
        float top = (!autoScaleMinMaxEnabled && axisLeft.isAxisMaximumSet()) ? axisLeft.getAxisMaximum() : yMax;
        if (top <= bottom) { // a flat line is drawn in the middle
            top = bottom + 1;
            bottom = bottom - 1;
        }

        float gap = LABEL_GAP_DP * density;
        textPaint.setTypeface(axisLeft.getTypeface());
        Paint.FontMetrics font = textPaint.getFontMetrics();
        float textHeight = font.descent - font.ascent;

        // the y labels, which decide the width of the label column
        int yLabelCount = axisLeft.getLabelCount();
        String[] yLabels = new String[yLabelCount];
        float labelWidth = axisLeft.getMinWidth() * density;
        for (int i = 0; i < yLabelCount; i++) {
            yLabels[i] = axisLeft.getFormattedLabel(bottom + i * (top - bottom) / (yLabelCount - 1));
            labelWidth = Math.max(labelWidth, textPaint.measureText(yLabels[i]) + 2 * gap);
        }

        plot.set(getPaddingLeft(), getPaddingTop() + textHeight / 2, getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        if (axisLeft.isEnabled()) {
            plot.left += labelWidth;
        }
        if (xAxis.isEnabled()) {
            plot.bottom -= textHeight + gap;
        }
        if (plot.width() <= 0 || plot.height() <= 0) {
            return;
        }

        if (axisLeft.isEnabled()) {
            textPaint.setColor(axisLeft.getTextColor());
            textPaint.setTextAlign(Paint.Align.RIGHT);
            gridPaint.setColor(axisLeft.getGridColor());
            for (int i = 0; i < yLabelCount; i++) {
                float y = plot.bottom - i * plot.height() / (yLabelCount - 1);
                canvas.drawText(yLabels[i], plot.left - gap, y - (font.ascent + font.descent) / 2, textPaint);
                if (axisLeft.isDrawGridLinesEnabled()) {
                    canvas.drawLine(plot.left, y, plot.right, y, gridPaint);
                }
            }
            if (axisLeft.isDrawAxisLineEnabled()) {
                canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, gridPaint);
            }
        }

        if (xAxis.isEnabled()) {
            textPaint.setTypeface(xAxis.getTypeface());
            textPaint.setColor(xAxis.getTextColor());
            textPaint.setTextAlign(Paint.Align.CENTER);
            gridPaint.setColor(xAxis.getGridColor());
            for (int i = 0; i < X_LABEL_COUNT; i++) {
                String label = xAxis.getFormattedLabel(left + i * (right - left) / (X_LABEL_COUNT - 1));
                float x = plot.left + i * plot.width() / (X_LABEL_COUNT - 1);
                float textX = x;
                if (xAxis.isAvoidFirstLastClippingEnabled()) {
                    float half = textPaint.measureText(label) / 2;
                    textX = Math.max(half, Math.min(getWidth() - half, x));
                }
                canvas.drawText(label, textX, plot.bottom + gap - font.ascent, textPaint);
                if (xAxis.isDrawGridLinesEnabled()) {
                    canvas.drawLine(x, plot.top, x, plot.bottom, gridPaint);
                }
            }
            if (xAxis.isDrawAxisLineEnabled()) {
                canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, gridPaint);
            }
        }

        // the lines, clipped to the plot area
        canvas.save();
        canvas.clipRect(plot);
        for (int i = 0; i < lineData.getDataSetCount(); i++) {
            ILineDataSet set = lineData.getDataSetByIndex(i);
            path.reset();
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry entry = set.getEntryForIndex(j);
                float x = plot.left + (entry.getX() - left) / (right - left) * plot.width();
                float y = plot.bottom - (entry.getY() - bottom) / (top - bottom) * plot.height();
                if (j == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, linePaint);
        }
        canvas.restore();

        String text = description != null ? description.getText() : null;
        if (text != null && !text.isEmpty()) {
            textPaint.setTypeface(xAxis.getTypeface());
            textPaint.setColor(Color.BLACK);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(text, plot.right - gap, plot.bottom - gap - font.descent, textPaint);
        }
    }
}
