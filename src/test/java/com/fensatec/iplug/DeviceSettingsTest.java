/*
 * Tests the device settings screen reached from a main-list row: it shows the plug's info and sets
 * the plug's clock, switches and dims the plug, sends a new name and location back on leaving, and
 * runs the firmware upgrade to success or to failure.
 */
package com.fensatec.iplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.SeekBar;

import com.fensatec.iplug.wifi.WIFIBroadcast;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.PlugStandIn;

public class DeviceSettingsTest extends AppTestBase {

	@Test
	public void settingsShowThePlugAndControlIt() throws Exception {
		PlugStandIn.Plug desk = plugs.plug("ACCF23000002");
		// The plug's clock starts 5000 ahead; opening the screen must bring it within 5.
		desk.clockOffset = 5000;
		IPlugActivity main = startWithPlugs();
		IPlugDeviceSetActivity settings = openDevice(main, 1);
		assertEquals("127.0.0.3 V2.33 0 ACCF23000002", text(settings, R.id.nbInfoName));
		assertTrue("the plug's clock is set", Math.abs(desk.clockOffset) < 5);

		settings.findViewById(R.id.toggleButton1).performClick();
		waitFor("the plug on", () -> desk.on, 5000);
		SeekBar bar = (SeekBar) settings.findViewById(R.id.seekBar);
		bar.setProgress(40);
		// setProgress alone does not call onStopTrackingTouch, so the test calls the listener as a
		// finished drag would.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		waitFor("the brightness", () -> desk.brightness == 40, 5000);
		settings.findViewById(R.id.toggleButton1).performClick();
		waitFor("the plug off", () -> !desk.on, 5000);
	}

	@Test
	public void renameReachesThePlugAndTheRow() throws Exception {
		IPlugActivity main = startWithPlugs();
		IPlugDeviceSetActivity settings = openDevice(main, 0);
		((EditText) settings.findViewById(R.id.editName)).setText("Hall Lamp");
		((EditText) settings.findViewById(R.id.editLocation)).setText("Upstairs");
		// Leaving through the home button is what sends the edits to the plug.
		host.menu(android.R.id.home);
		PlugStandIn.Plug plug = plugs.plug("ACCF23000001");
		waitFor("the name in the plug", () -> plug.name.equals("Hall Lamp") && plug.location.equals("Upstairs"), 5000);
		waitFor("the name in the row", () -> rowText(list(main, R.id.listview), 0, R.id.eqpNameView_item).equals("Hall Lamp"), 5000);
		// The closed screen must no longer be among the Wi-Fi event handlers.
		assertFalse(WIFIBroadcast.ehList.contains(settings));
	}

	@Test
	public void upgradeUploadsTheFirmware() throws Exception {
		IPlugActivity main = startWithPlugs();
		openDevice(main, 1);
		// Opening this plug shows the upgrade prompt at once; confirming it uploads firmware that
		// reports V2.34.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Firmware Upgrade", shadowOf(prompt).getTitle());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		waitFor("the upload", () -> plugs.plug("ACCF23000002").version.equals("V2.34"), 20000);
		long start = System.currentTimeMillis();
		Host.idle(2000);
		// The screen must not block for the plug's restart: a 2000 ms idle has to return within 10
		// s.
		assertTrue("the screen goes on while the plug restarts", System.currentTimeMillis() - start < 10000);
		waitFor("the success toast", () -> "Version Update succeed.".equals(ShadowToast.getTextOfLatestToast()), 40000);
	}

	@Test
	public void upgradeWithTheEndpointDownSaysItFailed() throws Exception {
		IPlugActivity main = startWithPlugs();
		openDevice(main, 1);
		// With the plug's HTTP endpoint stopped, the confirmed upload cannot reach it and the
		// failure toast follows.
		plugs.plug("ACCF23000002").stopHttp();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		waitFor("the failure toast", () -> "Version Update failed.".equals(ShadowToast.getTextOfLatestToast()), 40000);
		Host.idle(100);
	}
}
