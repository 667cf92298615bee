package com.fensatec.iplug.wifi;

import com.fensatec.iplug.IPlugDeviceSetActivity;

/**
 * Creating an access point on the phone, which this app never starts, so there is nothing to
 * stop when the device settings screen's message WIFI_CREATE_AP_RSLT calls stop().
 */
public class CreateAPProcess {

	public CreateAPProcess(IPlugDeviceSetActivity activity) {
	}

	public void stop() {
	}
}
