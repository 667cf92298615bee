/*
 * Serves a fixed array to a wheel: each item is shown through its toString(), an index outside the
 * array gives null rather than throwing, and getMaximumLength is the longest such text.
 */
package com.fensatec.iplug.widget;

/**
 * 数组滚轮适配器
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {

	private final T[] items;

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public int getMaximumLength() {
		int iMax = 0;
		for (T item : items) {
			iMax = Math.max(iMax, item.toString().length());
		}
		return iMax;
	}

	@Override
	public String getItem(int index) {
		if (index < 0 || index >= items.length) {
			return null;
		}
		return items[index].toString();
	}
}
