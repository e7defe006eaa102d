/*
 * Builds an AChartEngine bar chart view of 19 time slots for either a morning or an afternoon
 * range. getBarChart takes a renderer from buildBarRenderer, adds fixed text labels for the chosen
 * range and scales the y axis to the largest value. It then hands the dataset from buildBarDataset
 * to ChartFactory. Only the first array in the values list is read, both by the scaling loop and
 * by the dataset builder. One instance, created eagerly, is shared through getInstance.
 */
package com.dalletra.roseapp.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * 柱状图(配饰效果图)
 * 
 */
public class BarChartUtil {

	/**
	 * 分类情况
	 */
	private static final String[] titles = new String[] {"错", "对" };
	/**
	 * 图示的颜色
	 */
	private static final int[] colors = new int[] { Color.RED, Color.GREEN };

	/**
	 * Created when the class loads; the class keeps no per-call fields, so every caller gets the
	 * same object.
	 */
	private static BarChartUtil instance = new BarChartUtil();

	private BarChartUtil() {
	}

	/**
	 * 单例模式
	 * 
	 * @return
	 */
	public static BarChartUtil getInstance() {
		return instance;
	}

	/**
	 * 根据数据生成柱状图
	 * 
	 * @param context
	 * @param values
	 * @return
	 */
	public GraphicalView getBarChart(Context context, List<Double[]> values, String timeType) {
		GraphicalView mChartView;
		// 图呈现的效果
		XYMultipleSeriesRenderer renderer = buildBarRenderer(colors);
		// 关闭缩放
		renderer.setZoomEnabled(false);
		// 设置字体大小
		renderer.setLegendTextSize(30);
		// 表字体的大小
		renderer.setLabelsTextSize(14);
		// x轴最小的数
		renderer.setXAxisMin(0.5);
		// x轴最大的数
		renderer.setXAxisMax(19.5);
		//直方图的x坐标数从哪个开始，如果设为0，那么第一个数的坐标是1.因为中心是单个值，而不是一个范围
		renderer.setXLabels(0);
		
		// timeType "1" labels positions 1 to 19 with morning slots and "2" with afternoon slots.
		// Any other value, null included, leaves the x axis without text, since setXLabels(0)
		// hides the numeric labels. The x range 0.5 to 19.5 centres bars on 1..19 with half a unit
		// of room at each end.
		if ("1".equals(timeType)) {
			renderer.addXTextLabel(1, "6:00及以前");
			renderer.addXTextLabel(2, "6:00-6:20");
			renderer.addXTextLabel(3, "6:20-6:40");
			renderer.addXTextLabel(4, "6:40-7:00");
			renderer.addXTextLabel(5, "7:00-7:20");
			renderer.addXTextLabel(6, "7:20-7:40");
			renderer.addXTextLabel(7, "7:40-8:00");
			renderer.addXTextLabel(8, "8:00-8:20");
			renderer.addXTextLabel(9, "8:20-8:40");
			renderer.addXTextLabel(10, "8:40-9:00");
			renderer.addXTextLabel(11, "9:00-9:20");
			renderer.addXTextLabel(12, "9:20-9:40");
			renderer.addXTextLabel(13, "9:40-10:00");
			renderer.addXTextLabel(14, "10:00-10:20");
			renderer.addXTextLabel(15, "10:20-10:40");
			renderer.addXTextLabel(16, "10:40-11:00");
			renderer.addXTextLabel(17, "11:00-11:20");
			renderer.addXTextLabel(18, "11:20-11:40");
			renderer.addXTextLabel(19, "11:40-12:00");
		} else if ("2".equals(timeType)) {
			renderer.addXTextLabel(1, "12:00-12:20");
			renderer.addXTextLabel(2, "12:20-12:40");
			renderer.addXTextLabel(3, "12:40-13:00");
			renderer.addXTextLabel(4, "13:00-13:20");
			renderer.addXTextLabel(5, "13:20-13:40");
			renderer.addXTextLabel(6, "13:40-14:00");
			renderer.addXTextLabel(7, "14:00-14:20");
			renderer.addXTextLabel(8, "14:20-14:40");
			renderer.addXTextLabel(9, "14:40-15:00");
			renderer.addXTextLabel(10, "15:00-15:20");
			renderer.addXTextLabel(11, "15:20-15:40");
			renderer.addXTextLabel(12, "15:40-16:00");
			renderer.addXTextLabel(13, "16:00-16:20");
			renderer.addXTextLabel(14, "16:20-16:40");
			renderer.addXTextLabel(15, "16:40-17:00");
			renderer.addXTextLabel(16, "17:00-17:20");
			renderer.addXTextLabel(17, "17:20-17:40");
			renderer.addXTextLabel(18, "17:40-18:00");
			renderer.addXTextLabel(19, "18:00及以后");
		}
		
		// values must hold at least one array without null elements, or get(0) and unboxing throw.
		// The maximum starts at 0, so negative values never lower it. For example, {0, 3, 5, 2}
		// gives a y axis from 0 to 5 with 5 labels, and an all-zero array gives a 0-to-0 axis with
		// no labels.
		double maxYaxis = 0.0;
		for (int i = 0; i < values.get(0).length; i++) {
			double num = values.get(0)[i];
			if (num > maxYaxis) {
				maxYaxis = num;
			}
		}
		// y轴最小的数
		renderer.setYAxisMin(0);
		// y轴最大的数
		renderer.setYAxisMax(maxYaxis);
		// y轴刻度数
		renderer.setYLabels(new Double(maxYaxis).intValue());
		// 坐标轴颜色
		renderer.setAxesColor(Color.GRAY);
		// x坐标字体颜色
		renderer.setXLabelsColor(Color.BLACK);
		// y坐标字体颜色
		renderer.setYLabelsColor(0, Color.BLACK);
		// x坐标边的背景颜色
		renderer.setMarginsColor(Color.WHITE);
		// Series renderer 0 is the XYSeriesRenderer added in buildBarRenderer, so the cast holds.
		XYSeriesRenderer xyRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(0);
		// 关闭显示柱状图的值
		xyRenderer.setDisplayChartValues(false);
		// 设置x轴字体Align对齐方式
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		// 设置y轴字体Align对齐方式
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		// 不可拖动图表，x,y
		renderer.setPanEnabled(false, false);
		// x画格线
		renderer.setShowGrid(true);
		// 显示图示
		renderer.setFitLegend(true);
		// 柱状图之间的空隙
		renderer.setBarSpacing(1);
		// 设置x坐标字体的角度
		renderer.setXLabelsAngle(300);
		// 生成对应图表容器
		mChartView = ChartFactory.getBarChartView(context, buildBarDataset(titles, values), renderer, BarChart.Type.DEFAULT);
		return mChartView;
	}

	/**
	 * 构建数据集
	 * 
	 * @param titles
	 * @param values
	 * @return
	 */
	protected XYMultipleSeriesDataset buildBarDataset(String[] titles, List<Double[]> values) {
		// Each value of values.get(0) becomes one category in order, and toXYSeries places them at
		// x = 1, 2, 3 and so on, matching the text labels. The titles argument and any further
		// arrays in the list are not read, and the series name is empty.
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		CategorySeries series = new CategorySeries("");
		Double[] v = values.get(0);
		for (double k : v) {
			series.add(k);
		}
		dataset.addSeries(series.toXYSeries());
		return dataset;
	}

	/** 柱状图的基本配置 */
	protected XYMultipleSeriesRenderer buildBarRenderer(int[] colors) {
		// Only one series renderer is added, coloured with colors[1] (green), so colors must have
		// at least two entries.
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		XYSeriesRenderer r = new XYSeriesRenderer();
		// 对长生的数据分配相应的颜色
		r.setColor(colors[1]);
		renderer.addSeriesRenderer(r);
		return renderer;
	}
}
