/*
 * Pairs an index with a value; compareTo orders by descending value, so sorting puts the largest
 * value first.
 */
package com.drabelio.sketch;

public class ComparableIndex implements Comparable<ComparableIndex> {
	public int index;
	public int value;

	public ComparableIndex(int index, int value) {
		this.index = index;
		this.value = value;
	}

	@Override
	public int compareTo(ComparableIndex comparableIndex) {
		return Integer.compare(comparableIndex.value, value);
	}
}
