// Stand-in for achartengine: the settings of an XY chart and its series renderers.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
    /** VERTICAL turns the chart by 90 degrees, so the bars lie horizontally. */
    public enum Orientation { HORIZONTAL, VERTICAL }

    private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
    private final Map<Double, String> xTextLabels = new TreeMap<Double, String>();
    private Orientation orientation = Orientation.HORIZONTAL;
    // Axis limits; NaN means "taken from the data".
    private double xAxisMin = Double.NaN, xAxisMax = Double.NaN, yAxisMin = Double.NaN, yAxisMax = Double.NaN;
    private int xLabels = 5, yLabels = 5;
    private float labelsTextSize = 10, xLabelsAngle, barWidth = -1;
    private double barSpacing;
    private int axesColor = Color.LTGRAY, xLabelsColor = Color.LTGRAY, yLabelsColor = Color.LTGRAY;
    private int marginsColor = Color.TRANSPARENT;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER, yLabelsAlign = Paint.Align.CENTER;
    private boolean showGrid;
    // top, left, bottom, right, in pixels
    private int[] margins = { 20, 30, 10, 20 };

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) { renderers.add(renderer); }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }

    public int getSeriesRendererCount() { return renderers.size(); }

    public void setOrientation(Orientation orientation) { this.orientation = orientation; }

    public Orientation getOrientation() { return orientation; }

    // The stand-in chart is static and has no legend, so zoom, pan and legend settings have no effect.
    public void setZoomEnabled(boolean enabled) { }

    public void setZoomEnabled(boolean x, boolean y) { }

    public void setPanEnabled(boolean x, boolean y) { }

    public void setLegendTextSize(float size) { }

    public void setFitLegend(boolean fit) { }

    public void setLabelsTextSize(float size) { labelsTextSize = size; }

    public float getLabelsTextSize() { return labelsTextSize; }

    public void setXAxisMin(double min) { xAxisMin = min; }

    public double getXAxisMin() { return xAxisMin; }

    public void setXAxisMax(double max) { xAxisMax = max; }

    public double getXAxisMax() { return xAxisMax; }

    public void setYAxisMin(double min) { yAxisMin = min; }

    public double getYAxisMin() { return yAxisMin; }

    public void setYAxisMax(double max) { yAxisMax = max; }

    public double getYAxisMax() { return yAxisMax; }

    /** Number of numeric x labels; 0 leaves only the text labels. */
    public void setXLabels(int count) { xLabels = count; }

    public int getXLabels() { return xLabels; }

    public void setYLabels(int count) { yLabels = count; }

    public int getYLabels() { return yLabels; }

    public synchronized void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }

    public synchronized Map<Double, String> getXTextLabels() { return new TreeMap<Double, String>(xTextLabels); }

    public void setAxesColor(int color) { axesColor = color; }

    public int getAxesColor() { return axesColor; }

    public void setXLabelsColor(int color) { xLabelsColor = color; }

    public int getXLabelsColor() { return xLabelsColor; }

    /** Only one y scale is drawn, so the scale index is ignored. */
    public void setYLabelsColor(int scale, int color) { yLabelsColor = color; }

    public int getYLabelsColor() { return yLabelsColor; }

    public void setMarginsColor(int color) { marginsColor = color; }

    public int getMarginsColor() { return marginsColor; }

    public void setXLabelsAlign(Paint.Align align) { xLabelsAlign = align; }

    public Paint.Align getXLabelsAlign() { return xLabelsAlign; }

    public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }

    public Paint.Align getYLabelsAlign() { return yLabelsAlign; }

    public void setShowGrid(boolean show) { showGrid = show; }

    public boolean isShowGrid() { return showGrid; }

    /** Gap between bars as a fraction of the bar width; used when no bar width is set. */
    public void setBarSpacing(double spacing) { barSpacing = spacing; }

    public double getBarSpacing() { return barSpacing; }

    /** Bar width in pixels. */
    public void setBarWidth(float width) { barWidth = width; }

    public float getBarWidth() { return barWidth; }

    public void setXLabelsAngle(float angle) { xLabelsAngle = angle; }

    public float getXLabelsAngle() { return xLabelsAngle; }

    public void setMargins(int[] margins) { this.margins = margins; }

    public int[] getMargins() { return margins; }
}
