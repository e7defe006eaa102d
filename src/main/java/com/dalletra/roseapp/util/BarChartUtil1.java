/*
 * Builds an AChartEngine bar chart over a day of 38 slots, trimmed to the span that holds non-zero
 * data. getBarChart finds the first and last slots of values.get(0) whose integer part is non-zero
 * and adjusts each end by where the time labels fall in allTime. It writes that window's labels to
 * the x axis and passes the same window to buildBarDataset, so labels and bars line up from
 * position 1. The y axis runs from 0 to the largest value, and its label count comes from the
 * ratio of the largest to the smallest non-zero value.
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
public class BarChartUtil1 {

	/**
	 * 分类情况
	 */
	private static final String[] titles = new String[] {"错", "对" };
	/**
	 * 图示的颜色
	 */
	private static final int[] colors = new int[] { Color.RED, Color.argb(0xff, 0xa8, 0xe5, 0x17) };
	/**
	 * Created when the class loads and shared through getInstance.
	 */
	private static BarChartUtil1 instance = new BarChartUtil1();
	/** 早上的时间 */
	private static String morningTime[] = {"", "6:00", "", "", "7:00", "", "", "8:00", "", "", "9:00", "", "", "10:00", "", "", "11:00", "", ""};
	/** 下午的时间 */
	private static String afternoonTime[] = {"12:00", "", "", "13:00", "", "", "14:00", "", "", "15:00", "", "", "16:00", "", "", "17:00", "", "", "18:00"};
	/** 全天的时间 */
	private static String allTime[] = {"", "6:00", "", "", "7:00", "", "", "8:00", "", "", "9:00", "", "", "10:00", "", "", 
										 "11:00", "", "", "12:00", "", "", "13:00", "", "", "14:00", "", "", "15:00", "", "", 
										 "16:00", "", "", "17:00", "", "", "18:00"
										};

	private BarChartUtil1() {
	}

	/**
	 * 单例模式
	 * 
	 * @return
	 */
	public static BarChartUtil1 getInstance() {
		return instance;
	}

	/**
	 * 根据数据生成柱状图
	 * 
	 * @param context
	 * @param values
	 * @return
	 */
	public GraphicalView getBarChart(Context context, List<Double[]> values) {
		GraphicalView mChartView;
		// 图呈现的效果
		XYMultipleSeriesRenderer renderer = buildBarRenderer(colors);
		//让柱状图水平展示
		renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.VERTICAL);
		
		//需要显示的X坐标开始的时间和结束的时间
		int finalEarlyPostion = 0;
		int finalLaterPostion = 0;
		
		//判断开始的X坐标的时间
		int earlyPostion = 0;
		// allTime has 38 slots with a label at every third index: 1 (6:00), 4, 7, and so on up to
		// 37 (18:00), with blanks between. Positions in values.get(0) are used directly as allTime
		// positions.
		for(int i = 0; i < values.get(0).length; i++) {
			double num = values.get(0)[i];
			// The int cast means a value such as 0.4 counts as empty.
			if((int)num != 0) {
				earlyPostion = i;
				break;
			}
		}
		
		// An earlyPostion of 0, whether slot 0 is non-zero or every slot is zero, leaves the start
		// at 0. On a labelled slot the start moves back one label: 7 (8:00) gives 4 (7:00), and 1
		// gives 0. On an unlabelled slot, such as 8 or 9, the nested checks keep the start at that
		// slot.
		if(earlyPostion != 0) {
			//如果当前时间对应的有坐标，则从前一个有坐标的位置开始
			if(CommonTools.isNotEmpty(allTime[earlyPostion])) {
				if(earlyPostion == 1) {
					finalEarlyPostion = --earlyPostion;
				} else {
					finalEarlyPostion = earlyPostion - 3;
				}
			}else {
				//如果当前的时间对应的坐标似控制，则判断前一个X坐标时间是否有值，如果有值则前一个X坐标时间的位置加1
				if(CommonTools.isNotEmpty(allTime[earlyPostion - 1])) {
					finalEarlyPostion = earlyPostion;
				}else {
					//如果前一个时间的X坐标对应的值为空，判断前前一个X坐标对应的值，如果前前一个有值，则前前一个的位置加2
					if(CommonTools.isNotEmpty(allTime[earlyPostion - 2])) {
						finalEarlyPostion = earlyPostion;
					}
				}
			}
		}
		
		//判断结束的X坐标的时间
		int laterPostion = allTime.length - 1;
		finalLaterPostion = allTime.length - 1;
		for(int i = values.get(0).length - 1; i >= 0; i--) {
			double num = values.get(0)[i];
			if((int)num != 0) {
				laterPostion = i;
				break;
			}
		}
		
		// If the scan finds nothing, or the last non-zero slot is 37, the end stays at 37, and
		// then values.get(0) needs all 38 slots for buildBarDataset. A labelled slot moves the end
		// to the next label, for example 31 (16:00) to 34. An unlabelled slot moves it to the
		// following label, for example 20 or 21 to 22 (13:00).
		if(laterPostion != allTime.length - 1) {
			//如果当前时间对应的有坐标，则到后一个有坐标的位置结束
			if(CommonTools.isNotEmpty(allTime[laterPostion])) {
				finalLaterPostion = laterPostion + 3;
			}else {
				//如果当前的时间对应的坐标似控制，则判断后一个X坐标时间是否有值，如果有值则取后一个X坐标时间的位置
				if(CommonTools.isNotEmpty(allTime[laterPostion + 1])) {
					finalLaterPostion = laterPostion + 1;
				}else {
					//如果后一个时间的X坐标对应的值为空，判断后后一个X坐标对应的值，如果后后一个有值，则取后后一个的位置
					if(CommonTools.isNotEmpty(allTime[laterPostion + 2])) {
						finalLaterPostion = laterPostion + 2;
					}
				}
			}
		}
		
		// Labels are numbered from 1 to match the x positions toXYSeries gives the trimmed series;
		// a window of 4 to 22 writes 19 labels at 1..19.
		int j = 1;
		for(int i = finalEarlyPostion; i <= finalLaterPostion; i++) {
			renderer.addXTextLabel(j, allTime[i]);
			j++;
		}
		
		
		// 关闭缩放
		renderer.setZoomEnabled(false, false);
		// 设置字体大小
		renderer.setLegendTextSize(20);
		// 表字体的大小
		renderer.setLabelsTextSize(20);
		// x轴最小的数
		renderer.setXAxisMin(0.5);
		// x轴最大的数
		renderer.setXAxisMax(finalLaterPostion + 1 - finalEarlyPostion + 0.5);
		//直方图的x坐标数从哪个开始，如果设为0，那么第一个数的坐标是1.因为中心是单个值，而不是一个范围
		renderer.setXLabels(0);
		//设置坐标图的边距
		int[] mar = {20, 20, 40, 0};
		// Margins are in AChartEngine's order: top, left, bottom, right. The x range set above
		// ends at the window size plus 0.5, so a 19-slot window spans 0.5 to 19.5.
		renderer.setMargins(mar);
		
		//计算y轴最大值
		double maxYaxis = 0.0;
		// Starting from 0, an all-zero or all-negative array yields a maximum of 0.
		for (int i = 0; i < values.get(0).length; i++) {
			double num = values.get(0)[i];
			if (num > maxYaxis) {
				maxYaxis = num;
			}
		}
		
		////计算y轴最小值
		double minYaxis = 0.0;
		// Finds the smallest value whose integer part is non-zero. The first such value seeds
		// minYaxis, and later ones replace it only when smaller; it stays 0 if none exists.
		for (int i = 0; i < values.get(0).length; i++) {
			double num = values.get(0)[i];
			if (minYaxis == 0 && (int)num != 0) {
				minYaxis = num;
			} else if(minYaxis != 0 && ((int)num != 0) && num < minYaxis){
				minYaxis = num;
			}
		}
		
		// y轴最小的数
		renderer.setYAxisMin(0);
		// y轴最大的数
		renderer.setYAxisMax(maxYaxis);
		//y轴刻度数
		int min = (int)minYaxis;
		// The label count is max / min rounded up, on integer parts. Max 7 and min 2 give 3 with
		// remainder 1, so 4 labels; max 6 and min 2 give exactly 3. When min is 0, the count is 0.
		int max = (int)maxYaxis;
		// 全部为0时没有刻度
		int numY = min == 0 ? 0 : max / min;
		int numYS = min == 0 ? 0 : max % min;
		if(numYS == 0) {
			// y轴刻度数
			renderer.setYLabels(numY);
		} else {
			renderer.setYLabels(numY+1);
		}
		
		// 坐标轴颜色
		renderer.setAxesColor(Color.GRAY);
		// x坐标字体颜色
		renderer.setXLabelsColor(Color.BLACK);
		// y坐标字体颜色
		renderer.setYLabelsColor(0, Color.BLACK);
		// x坐标边的背景颜色
		renderer.setMarginsColor(Color.WHITE);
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
		// 柱状图之间的间隔
		renderer.setBarSpacing(10);
		// 柱子的宽度
		renderer.setBarWidth(10);
		// 生成对应图表容器
		mChartView = ChartFactory.getBarChartView(context, buildBarDataset(titles, values, finalEarlyPostion, finalLaterPostion), renderer, BarChart.Type.DEFAULT);
		
		return mChartView;
	}

	/**
	 * 构建数据集
	 * 
	 * @param titles
	 * @param values
	 * @return
	 */
	protected XYMultipleSeriesDataset buildBarDataset(String[] titles, List<Double[]> values, int earlyPostion, int laterPostion) {
		// Copies only positions earlyPostion through laterPostion inclusive of values.get(0), so
		// the window's first slot becomes the bar at x = 1; titles is not read.
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		CategorySeries series = new CategorySeries("");
		Double[] v = values.get(0);
		for (int k = earlyPostion; k < laterPostion + 1; k++) {
			series.add(v[k]);
		}
		dataset.addSeries(series.toXYSeries());
		return dataset;
	}

	/** 柱状图的基本配置 */
	protected XYMultipleSeriesRenderer buildBarRenderer(int[] colors) {
		// The single series renderer takes colors[1], the argb green entry.
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		XYSeriesRenderer r = new XYSeriesRenderer();
		// 对长生的数据分配相应的颜色
		r.setColor(colors[1]);
		renderer.addSeriesRenderer(r);
		return renderer;
	}
}
