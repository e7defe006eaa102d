/*
 * Turns per-section item counts into starting list positions once, in the constructor, and answers
 * both SectionIndexer lookups from that running-sum array. Because positions never decrease,
 * getSectionForPosition can binary-search it.
 */
package com.dalletra.roseapp.util;

import java.util.Arrays;

import android.widget.SectionIndexer;

/**
 * 通讯录的字母分段索引：按各分段的条数计算每个分段在列表中的起始位置
 */
public class MySectionIndexer implements SectionIndexer {

	private final String[] sections;
	/** 各分段的起始位置 */
	private final int[] positions;
	/** 列表总条数 */
	private final int count;

	/**
	 * @param sections 分段名（如"#"、"A"…"Z"）
	 * @param counts 各分段的条数，顺序与sections相同；列表为空时可为null
	 */
	public MySectionIndexer(String[] sections, int[] counts) {
		this.sections = sections != null ? sections : new String[0];
		this.positions = new int[this.sections.length];
		int position = 0;
		for (int i = 0; i < this.sections.length; i++) {
			// Running sum: counts {2,0,3} give positions {0,2,2} and count 5; a section with no
			// count adds 0.
			positions[i] = position;
			if (counts != null && i < counts.length) {
				position += counts[i];
			}
		}
		this.count = position;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	/** 分段的起始位置；分段不存在或列表为空时返回-1，没有条目的分段返回下一个分段的位置 */
	@Override
	public int getPositionForSection(int section) {
		if (section < 0 || section >= sections.length || count == 0) {
			return -1;
		}
		// Clamping covers empty sections at the end, whose start equals count: with counts
		// {2,3,0}, section 2 starts at 5 and maps to 4.
		return Math.min(positions[section], count - 1);
	}

	/** 位置所在的分段，超出列表时返回-1 */
	@Override
	public int getSectionForPosition(int position) {
		if (position < 0 || position >= count) {
			return -1;
		}
		int index = Arrays.binarySearch(positions, position);
		if (index < 0) {
			// A miss returns -(insertion point)-1, so this is the section before the insertion
			// point: positions {0,2,2} and position 1 give index -2, then section 0.
			return -index - 2;
		}
		// 起始位置相同（中间有空分段）时取最后一个
		while (index + 1 < positions.length && positions[index + 1] == position) {
			// With positions {0,2,2} and position 2 the search may land on 1 or 2; the loop moves
			// to 2, the section that holds the row.
			index++;
		}
		return index;
	}
}
