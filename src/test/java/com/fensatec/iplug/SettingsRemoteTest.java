/*
 * Tests remote control from the settings screen: turning it on checks the email and the current
 * Wi-Fi, registers through the CloudStandIn named by the iplug.rcserver property and saves the
 * token; status and commands then go through that server when the plugs are out of reach, and
 * turning it off fails while the server refuses. It also checks that turning firmware checks off
 * stops the upgrade prompt.
 */
package com.fensatec.iplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.fensatec.iplug.param.IPlugConst;
import com.fensatec.iplug.param.IPlugDoDB;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.CloudStandIn;
import standin.Host;
import standin.PlugStandIn;

public class SettingsRemoteTest extends AppTestBase {

	private CloudStandIn cloud;

	/**
	 * The property is cleared so later tests start without it.
	 */
	@After
	public void stopCloud() {
		if (cloud != null) {
			cloud.stop();
		}
		System.clearProperty("iplug.rcserver");
	}

	private IPlugSettingActivity openSettings() throws Exception {
		host.menu(R.id.devcenter_setting);
		return (IPlugSettingActivity) host.follow();
	}

	private static void setText(IPlugSettingActivity settings, int id, String text) {
		((EditText) settings.findViewById(id)).setText(text);
	}

	@Test
	public void remoteControlRefusesABadEmailAndThePlugsAccessPoint() throws Exception {
		startWithPlugs();
		IPlugSettingActivity settings = openSettings();
		setText(settings, R.id.editEmail, "not-an-address");
		settings.findViewById(R.id.toggleRemoteCtrl).performClick();
		// A malformed email is refused with a toast and the toggle stays off.
		assertEquals(IPlugConst.INVALID_EMAIL, ShadowToast.getTextOfLatestToast());
		assertFalse(((CompoundButton) settings.findViewById(R.id.toggleRemoteCtrl)).isChecked());

		// On the plug's access point the request is refused with a Wi-Fi error.
		Host.setWifi("FENSATEC_1234");
		setText(settings, R.id.editEmail, "me@example.com");
		settings.findViewById(R.id.toggleRemoteCtrl).performClick();
		assertEquals(IPlugConst.REMOTE_CONTROL_WIFI_ERR, ShadowToast.getTextOfLatestToast());
		host.back();
		assertFalse(CommonFunction.g_bRemoteControl);
	}

	@Test
	public void remoteControlGoesThroughTheCloudWhenThePlugsAreElsewhere() throws Exception {
		// Binding port 0 picks a free port; the socket is closed before CloudStandIn binds it.
		try (ServerSocket free = new ServerSocket(0)) {
			cloud = new CloudStandIn(free.getLocalPort());
		}
		cloud.start();
		System.setProperty("iplug.rcserver", cloud.address());
		IPlugActivity main = startWithPlugs();
		IPlugSettingActivity settings = openSettings();
		setText(settings, R.id.editEmail, "first.last+iplug@mail-host.example.com");
		setText(settings, R.id.editPassword, "pw");
		settings.findViewById(R.id.toggleRemoteCtrl).performClick();
		waitFor("remote control on", () -> CommonFunction.g_bRemoteControl, 10000);
		// The control row is read again to see the stored state: RCENABLE is "1" and BKS_1 is a
		// token the server issued.
		IPlugDoDB.getInstance().getControlInfo();
		Map<String, Object> control = IPlugDoDB.getInstance().getControlList().get(0);
		assertEquals("1", control.get("RCENABLE"));
		assertTrue(cloud.tokens.containsKey(control.get("BKS_1")));
		assertTrue(cloud.accounts.containsValue("first.last+iplug@mail-host.example.com"));
		host.back();

		CloudStandIn.PlugState desk = new CloudStandIn.PlugState();
		desk.on = true;
		desk.brightness = 70;
		cloud.states.put("ACCF23000002", desk);
		// With the plugs stopped and the phone on another network, the refresh has to get the
		// status from the server.
		plugs.stop();
		Host.setWifi("Elsewhere");
		main.onRefresh();
		waitFor("the status from the cloud", () -> rowText(list(main, R.id.listview), 1, R.id.brightView_item).equals("70"), 20000);

		IPlugDeviceSetActivity device = openDevice(main, 1);
		device.findViewById(R.id.toggleButton1).performClick();
		// Commands from the device screen reach the server's copy of the plug state.
		waitFor("off through the cloud", () -> !desk.on, 5000);
		SeekBar bar = (SeekBar) device.findViewById(R.id.seekBar);
		bar.setProgress(25);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		waitFor("the brightness through the cloud", () -> desk.brightness == 25, 5000);
		host.back();

		settings = openSettings();
		Map<String, List<String>> known = new HashMap<>(cloud.registered);
		// Emptying the server's registrations makes it refuse deactivation, which must leave
		// remote control on; restoring them lets the second tap turn it off and empty them.
		cloud.registered.clear();
		settings.findViewById(R.id.toggleRemoteCtrl).performClick();
		waitFor("the cloud's refusal", () -> "Remote Control deactivation failed.".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertTrue(CommonFunction.g_bRemoteControl);
		cloud.registered.putAll(known);
		settings.findViewById(R.id.toggleRemoteCtrl).performClick();
		waitFor("remote control off", () -> !CommonFunction.g_bRemoteControl, 10000);
		assertTrue(cloud.registered.isEmpty());
		// A started PlugStandIn over the same plugs is left for the @After step to stop.
		plugs = new PlugStandIn(plugs.getPlugs());
		plugs.start();
	}

	@Test
	public void firmwareChecksOffStopTheUpgradePrompt() throws Exception {
		IPlugActivity main = startWithPlugs();
		IPlugSettingActivity settings = openSettings();
		// One tap turns firmware checks off, stored as BKI_1 "2".
		settings.findViewById(R.id.toggleVersionUp).performClick();
		host.back();
		IPlugDoDB.getInstance().getControlInfo();
		assertEquals("2", IPlugDoDB.getInstance().getControlList().get(0).get("BKI_1"));
		// After three idle seconds the list still has both plugs, and opening one shows no upgrade
		// dialog.
		Host.idle(3000);
		ListView list = list(main, R.id.listview);
		assertEquals(2, list.getAdapter().getCount());
		openDevice(main, 1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
