// Stand-in for achartengine: the renderer of one XY series (colour, value labels on the bars).
package org.achartengine.renderer;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private boolean displayChartValues;

    public void setDisplayChartValues(boolean display) { this.displayChartValues = display; }

    public boolean isDisplayChartValues() { return displayChartValues; }
}
