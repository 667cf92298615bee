package com.fensatec.iplug.widget;

/**
 * 滚轮适配接口
 */
public interface WheelAdapter {

	/**
	 * 获取滚轮内容数量
	 * 
	 * @return the items count
	 */
	int getItemsCount();

	/**
	 * 滚轮中内容所含字符串的最大长度
	 * 
	 * @return the maximum length
	 */
	int getMaximumLength();

	/**
	 * 获取相关滚轮的内容
	 * 
	 * @param index
	 *            the item index
	 * @return the wheel string
	 */
	String getItem(int index);
}
