package com.fensatec.iplug.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.fensatec.iplug.CommonFunction;

import java.lang.reflect.Method;

/**
 * The phone's Wi-Fi: its manager, whether the phone is itself an access point, turning Wi-Fi on
 * and scanning.
 */
public class WifiAdmin {

	private static WifiAdmin g_instance = null;
	public WifiManager mWifiManager;

	private WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public static WifiAdmin getInstance(Context context) {
		if (g_instance == null) {
			g_instance = new WifiAdmin(context);
		}
		return g_instance;
	}

	/** The access-point state: 3 or 13 while the phone is an access point, -1 when unknown. */
	public int getWifiApState() {
		try {
			Method method = mWifiManager.getClass().getMethod("getWifiApState");
			return (Integer) method.invoke(mWifiManager);
		} catch (Exception ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "getWifiApState: " + ex.getMessage());
			return -1;
		}
	}

	public void OpenWifi() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}

	public void startScan() {
		mWifiManager.startScan();
	}
}
