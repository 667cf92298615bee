package com.fensatec.iplug.wifi;

import com.fensatec.iplug.IPlugDeviceSetActivity;

/**
 * Creating an access point on the phone, which this app never starts: only the stop() that the
 * device settings screen's message WIFI_CREATE_AP_RSLT calls.
 */
public class CreateAPProcess {

	public boolean running = false;

	public CreateAPProcess(IPlugDeviceSetActivity activity) {
	}

	public void stop() {
		running = false;
	}
}
