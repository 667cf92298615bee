package com.fensatec.iplug.widget;

/**
 * 滚轮滚动监听器接口
 */
public interface OnWheelScrollListener {
	/**
	 * 可以在此添加自己的实现代码
	 * 
	 * @param wheel
	 *            the wheel view
	 */
	void onScrollingStarted(WheelView wheel);

	/**
	 * 可以在此添加自己的实现代码
	 * 
	 * @param wheel
	 *            the wheel view
	 */
	void onScrollingFinished(WheelView wheel);
}
