// Stand-in for achartengine: draws the first series of the dataset as bars, with axes, grid and labels.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Map;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class BarChart {
    /**
     * achartengine also offers STACKED bars; only DEFAULT exists here, and the chosen type is
     * never stored or used.
     */
    public enum Type { DEFAULT }

    private static final int GRID_COLOR = Color.argb(75, 200, 200, 200);
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    // +90 when the chart is turned (Orientation.VERTICAL); text is turned back so it stays readable.
    private float textAngle;

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /**
     * Unlike achartengine, no chart title, axis titles or legend are drawn, and series after the
     * first are never read, whatever the renderer holds.
     */
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(true);
        canvas.save();
        textAngle = 0;
        if (renderer.getOrientation() == XYMultipleSeriesRenderer.Orientation.VERTICAL) {
            // Lay the chart out in a width/height-swapped box and turn it clockwise about the centre.
            canvas.rotate(90, x + width / 2f, y + height / 2f);
            x += (width - height) / 2;
            y += (height - width) / 2;
            int w = width;
            width = height;
            height = w;
            textAngle = -90;
        }
        int[] m = renderer.getMargins();
        float left = x + m[1], top = y + m[0], right = x + width - m[3], bottom = y + height - m[2];
        if (right <= left || bottom <= top) {
            canvas.restore();
            return;
        }
        XYSeries series = dataset.getSeriesCount() > 0 ? dataset.getSeriesAt(0) : null;
        int count = series == null ? 0 : series.getItemCount();

        // Axis ranges: the renderer's limits, or else the data's.
        double minX = renderer.getXAxisMin(), maxX = renderer.getXAxisMax();
        double minY = renderer.getYAxisMin(), maxY = renderer.getYAxisMax();
        double dMinX = count > 0 ? series.getX(0) : 0, dMaxX = dMinX, dMinY = 0, dMaxY = 0;
        for (int i = 0; i < count; i++) {
            dMinX = Math.min(dMinX, series.getX(i));
            dMaxX = Math.max(dMaxX, series.getX(i));
            dMinY = Math.min(dMinY, series.getY(i));
            dMaxY = Math.max(dMaxY, series.getY(i));
        }
        if (Double.isNaN(minX)) minX = dMinX - 0.5;
        if (Double.isNaN(maxX)) maxX = dMaxX + 0.5;
        if (Double.isNaN(minY)) minY = dMinY;
        if (Double.isNaN(maxY)) maxY = dMaxY;
        if (maxX <= minX) maxX = minX + 1;
        if (maxY <= minY) maxY = minY + 1;
        double xPixelsPerUnit = (right - left) / (maxX - minX);
        double yPixelsPerUnit = (bottom - top) / (maxY - minY);

        // Margins.
        if (renderer.getMarginsColor() != Color.TRANSPARENT) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getMarginsColor());
            canvas.drawRect(x, y, x + width, top, paint);
            canvas.drawRect(x, bottom, x + width, y + height, paint);
            canvas.drawRect(x, top, left, bottom, paint);
            canvas.drawRect(right, top, x + width, bottom, paint);
        }

        // Y labels and horizontal grid lines.
        float textSize = renderer.getLabelsTextSize();
        paint.setTextSize(textSize);
        int yLabels = renderer.getYLabels();
        for (int i = 0; i <= yLabels && yLabels > 0; i++) {
            double value = minY + i * (maxY - minY) / yLabels;
            float yy = (float) (bottom - (value - minY) * yPixelsPerUnit);
            if (renderer.isShowGrid()) {
                paint.setColor(GRID_COLOR);
                canvas.drawLine(left, yy, right, yy, paint);
            }
            paint.setColor(renderer.getYLabelsColor());
            if (textAngle == 0) {
                paint.setTextAlign(renderer.getYLabelsAlign());
                drawText(canvas, label(value), left - 4, yy + textSize / 3, paint, 0);
            } else {
                // Turned chart: the value labels stand above the value axis, centred on their grid line.
                paint.setTextAlign(Paint.Align.CENTER);
                drawText(canvas, label(value), left - 4, yy, paint, 0);
            }
        }

        // X labels (numeric, then text) and vertical grid lines.
        paint.setColor(renderer.getXLabelsColor());
        // Turned chart: the labels end just left of the axis, level with their bar.
        paint.setTextAlign(textAngle == 0 ? renderer.getXLabelsAlign() : Paint.Align.RIGHT);
        float labelY = textAngle == 0 ? bottom + textSize * 4 / 3 : bottom + 4;
        float labelShift = textAngle == 0 ? 0 : textSize / 3;
        int xLabels = renderer.getXLabels();
        for (int i = 0; i <= xLabels && xLabels > 0; i++) {
            double value = minX + i * (maxX - minX) / xLabels;
            drawText(canvas, label(value), (float) (left + (value - minX) * xPixelsPerUnit) + labelShift, labelY, paint, renderer.getXLabelsAngle());
        }
        for (Map.Entry<Double, String> e : renderer.getXTextLabels().entrySet()) {
            double value = e.getKey();
            if (value < minX || value > maxX) {
                continue;
            }
            float xx = (float) (left + (value - minX) * xPixelsPerUnit);
            if (renderer.isShowGrid()) {
                paint.setColor(GRID_COLOR);
                canvas.drawLine(xx, top, xx, bottom, paint);
            }
            paint.setColor(renderer.getXLabelsColor());
            drawText(canvas, e.getValue(), xx + labelShift, labelY, paint, renderer.getXLabelsAngle());
        }

        // Bars of the first series, in its renderer's colour, from y = 0 (or the bottom of the range).
        SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRendererCount() > 0 ? renderer.getSeriesRendererAt(0) : null;
        float halfWidth = renderer.getBarWidth() > 0 ? renderer.getBarWidth() / 2
                : (float) (xPixelsPerUnit / 2 / (1 + renderer.getBarSpacing()));
        float base = (float) (bottom - (Math.max(minY, Math.min(0, maxY)) - minY) * yPixelsPerUnit);
        paint.setTextAlign(textAngle == 0 ? Paint.Align.CENTER : Paint.Align.LEFT);
        float valueShift = textAngle == 0 ? 0 : textSize / 3;
        for (int i = 0; i < count; i++) {
            double xv = series.getX(i), yv = series.getY(i);
            if (xv < minX || xv > maxX) {
                continue;
            }
            float xx = (float) (left + (xv - minX) * xPixelsPerUnit);
            float yy = (float) (bottom - (Math.max(minY, Math.min(maxY, yv)) - minY) * yPixelsPerUnit);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(seriesRenderer == null ? Color.BLUE : seriesRenderer.getColor());
            canvas.drawRect(xx - halfWidth, Math.min(yy, base), xx + halfWidth, Math.max(yy, base), paint);
            if (seriesRenderer instanceof XYSeriesRenderer && ((XYSeriesRenderer) seriesRenderer).isDisplayChartValues()) {
                drawText(canvas, label(yv), xx + valueShift, Math.min(yy, base) - 4, paint, 0);
            }
        }

        // Axes.
        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.restore();
    }

    /** Whole numbers without decimals, others with one decimal place. */
    private static String label(double value) {
        if (value == Math.rint(value)) {
            return String.valueOf(Math.round(value));
        }
        return String.valueOf(Math.round(value * 10) / 10.0);
    }

    private void drawText(Canvas canvas, String text, float x, float y, Paint paint, float extraAngle) {
        float angle = textAngle + extraAngle;
        if (angle != 0) {
            canvas.save();
            canvas.rotate(angle, x, y);
            canvas.drawText(text, x, y, paint);
            canvas.restore();
        } else {
            canvas.drawText(text, x, y, paint);
        }
    }
}
