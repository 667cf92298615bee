package com.fensatec.iplug.widget;

/**
 * 滑动滚轮监听器
 */
public interface OnWheelChangedListener {
	/**
	 * 可以自定义滚动后操作
	 * 
	 * @param wheel
	 *            the wheel view whose state has changed.
	 * @param oldValue
	 *            old value
	 * @param newValue
	 *            new value
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
