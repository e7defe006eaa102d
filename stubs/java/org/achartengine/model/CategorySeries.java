// Stand-in for achartengine: values by category; toXYSeries puts value k at x = k + 1.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
    private final String title;
    private final List<Double> values = new ArrayList<Double>();

    public CategorySeries(String title) { this.title = title; }

    public synchronized void add(double value) { values.add(value); }

    public synchronized XYSeries toXYSeries() {
        XYSeries xySeries = new XYSeries(title);
        for (int k = 0; k < values.size(); k++) {
            xySeries.add(k + 1, values.get(k));
        }
        return xySeries;
    }
}
