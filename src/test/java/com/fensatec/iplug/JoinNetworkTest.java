/*
 * Tests joining a plug to a home network while the phone is on the plug's access point: a scan
 * fills a wheel of network names, the pick fills the SSID field, and the confirmed join sends
 * network, key and security to the plug before the main screen finds it on the new network.
 */
package com.fensatec.iplug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.fensatec.iplug.widget.WheelView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import standin.Host;
import standin.PlugStandIn;

public class JoinNetworkTest extends AppTestBase {

	private IPlugDeviceSetActivity openOnAccessPoint() throws Exception {
		// On this network name the settings screen shows the SSID field and scan button, as
		// checked below.
		Host.setWifi("FENSATEC_1234");
		IPlugDeviceSetActivity settings = openDevice(startWithPlugs(), 0);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.editSsid).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_scan).getVisibility());
		return settings;
	}

	@Test
	public void joinTellsThePlugTheNetworkAndTheMainScreenSeesItJoin() throws Exception {
		IPlugDeviceSetActivity settings = openOnAccessPoint();
		Host.setScanResults("HomeNet", "Office-5G");
		settings.findViewById(R.id.btn_scan).performClick();
		// The scan results are announced by sending the broadcast directly.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		WheelView wheel = (WheelView) settings.findViewById(R.id.ssidPick);
		waitFor("the scan results on the wheel", () -> wheel.getAdapter() != null && wheel.getAdapter().getItemsCount() == 2, 3000);
		// Picking the second result copies its name into editSsid.
		wheel.setCurrentItem(1);
		assertEquals("Office-5G", text(settings, R.id.editSsid));
		settings.findViewById(R.id.btn_wpa).performClick();
		// The pressed security button gets the clicked shape; the other keeps the plain one.
		assertEquals(R.drawable.shape_button_clicked, shadowOf(settings.findViewById(R.id.btn_wpa).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.shape_button, shadowOf(settings.findViewById(R.id.btn_wpa2).getBackground()).getCreatedFromResId());
		((EditText) settings.findViewById(R.id.editKey)).setText("secret 1");
		((EditText) settings.findViewById(R.id.editKey)).onEditorAction(EditorInfo.IME_ACTION_GO);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Join Office-5G ?", shadowOf(confirm).getTitle());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		PlugStandIn.Plug plug = plugs.plug("ACCF23000001");
		waitFor("the network in the plug", () -> plug.network.equals("Office-5G"), 8000);
		assertEquals("secret 1", plug.netKey);
		assertEquals("WPAPSK AES", plug.certificate);
		assertEquals("TCP,36988,203.0.113.10", plug.sockB);
		assertEquals("on", plug.tcpDisB);
		// Settling on each check lets the started main screen come to the top.
		waitFor("the main screen", () -> {
			host.settle();
			return host.top() instanceof IPlugActivity;
		}, 5000);

		// Moving the phone to the joined network lets the main screen find the plug there and show
		// the joined message.
		Host.setWifi("Office-5G");
		waitFor("the joined message", () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog.isShowing() && "The device has joined \"Office-5G\" successfully. Enjoy!".equals(shadowOf(dialog).getMessage());
		}, 25000);
	}

	@Test
	public void withNoScanResultTheSearchFails() throws Exception {
		IPlugDeviceSetActivity settings = openOnAccessPoint();
		// No scan-results broadcast is sent, so the search runs out of time, the failure toast
		// shows and the wheel stays invisible.
		settings.findViewById(R.id.btn_scan).performClick();
		waitFor("the failure toast", () -> "Failed to search Wifi.".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.ssidPick).getVisibility());
	}
}
