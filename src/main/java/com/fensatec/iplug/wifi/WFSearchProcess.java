package com.fensatec.iplug.wifi;

import android.os.Message;

import com.fensatec.iplug.IPlugDeviceSetActivity;
import com.fensatec.iplug.param.IPlugConst;

/**
 * Waits for a Wi-Fi scan result: when none has come in time (stop() not called), it tells the
 * device settings screen WIFI_SEARCH_TIMEOUT. It can be started again after stop().
 */
public class WFSearchProcess implements Runnable {

	private final IPlugDeviceSetActivity m_activity;
	public boolean running = false;
	private Thread m_thread = null;

	public WFSearchProcess(IPlugDeviceSetActivity activity) {
		m_activity = activity;
	}

	public synchronized void start() {
		running = true;
		m_thread = new Thread(this);
		m_thread.setDaemon(true);
		m_thread.start();
	}

	public synchronized void stop() {
		running = false;
		if (m_thread != null) {
			m_thread.interrupt();
			m_thread = null;
		}
	}

	@Override
	public void run() {
		Thread self = Thread.currentThread();
		try {
			Thread.sleep(IPlugConst.WIFI_CONFIRM_TIME);
		} catch (InterruptedException ex) {
			return;
		}
		synchronized (this) {
			if (!running || m_thread != self) {
				return;
			}
		}
		Message msg = m_activity.m_dcHandler.obtainMessage(IPlugConst.WIFI_SEARCH_TIMEOUT);
		m_activity.m_dcHandler.sendMessage(msg);
	}
}
