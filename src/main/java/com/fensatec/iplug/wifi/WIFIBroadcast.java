/*
 * Receives Wi-Fi broadcasts and relays them to every handler in a shared static list. Each of
 * three actions maps to one callback: scan results, Wi-Fi state change and network state change.
 */
package com.fensatec.iplug.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

/**
 * 	接收AP的扫描结果、状态的改变、客户端状态的改变
 */
public class WIFIBroadcast extends BroadcastReceiver {
	/**
	 * Shared by all receiver instances; code adds and removes handlers on this list directly, and
	 * each matching broadcast reaches them in list order.
	 */
	public static ArrayList<WifiEventHandler> ehList = new ArrayList<WifiEventHandler>();

	@Override
	public void onReceive(Context context, Intent in) {

		// Compares with endsWith rather than equals, so an action only has to end in the platform
		// string; an intent carrying none of the three actions is ignored.
		if (in.getAction().endsWith(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
			for (int i = 0; i < ehList.size(); i++)
				ehList.get(i).scanResultsAvaiable();
		} else if (in.getAction().endsWith(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			for (int i = 0; i < ehList.size(); i++)
				ehList.get(i).wifiStatusNotification();
		} else if (in.getAction().endsWith(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			for (int i = 0; i < ehList.size(); i++)
				ehList.get(i).handleConnectChange();
		}
	}

	/**
	 * Callbacks get no arguments and no intent data, so a handler has to obtain any Wi-Fi details
	 * it needs some other way.
	 */
	public interface WifiEventHandler {
		public void scanResultsAvaiable();

		public void wifiStatusNotification();

		public void handleConnectChange();
	}
}
