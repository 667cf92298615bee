/*
 * Reads the default display's metrics once, at construction; getHeight returns the pixel height
 * from that snapshot.
 */
package com.fensatec.iplug;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 屏幕分辨率
 */
public class ScreenInfo {

	private final DisplayMetrics m_metrics = new DisplayMetrics();

	public ScreenInfo(Activity activity) {
		activity.getWindowManager().getDefaultDisplay().getMetrics(m_metrics);
	}

	public int getHeight() {
		return m_metrics.heightPixels;
	}
}
