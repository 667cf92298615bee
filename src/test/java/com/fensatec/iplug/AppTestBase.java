package com.fensatec.iplug;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatec.iplug.param.IPlugDoDB;
import com.fensatec.iplug.wifi.WIFIBroadcast;
import com.fensatec.iplug.wifi.WifiAdmin;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import standin.Host;
import standin.PlugStandIn;

/** Starts the app as its host would, on a fresh state, with the stand-in plugs running. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected PlugStandIn plugs;
	protected final Host host = new Host();

	@Before
	public void setUpApp() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		if (System.getProperty("iplug.log") != null) {
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		resetState();
		Host.setWifi("HomeNet");
		plugs = new PlugStandIn(PlugStandIn.defaultPlugs());
		plugs.start();
	}

	@After
	public void stopPlugs() {
		plugs.stop();
	}

	/** Each test starts like a new install: no workers, database or Wi-Fi helpers kept. */
	static void resetState() throws Exception {
		CommonFunction.g_discoverAPProcess = null;
		CommonFunction.g_networkProcess = null;
		CommonFunction.g_remoteCtrlProcess = null;
		CommonFunction.g_semNetworkProc = new Semaphore(0);
		CommonFunction.g_semRemoteCtrlProc = new Semaphore(0);
		CommonFunction.g_semDevice = new Semaphore(1);
		CommonFunction.g_bRemoteControl = false;
		CommonFunction.g_bVersionUpgrade = true;
		CommonFunction.g_bSunRisetFlg = false;
		CommonFunction.g_timerVector = new Vector<>();
		CommonFunction.setRcUser("", "");
		setStatic(IPlugDoDB.class, "INSTANCE", null);
		setStatic(WifiAdmin.class, "g_instance", null);
		setStatic(CommonFunction.class, "g_sDevMaxVer", "");
		WIFIBroadcast.ehList.clear();
	}

	static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static void waitFor(String what, BooleanSupplier cond, long millis) {
		assertTrue("timed out waiting for " + what, Host.waitFor(cond, millis));
	}

	/** The text of a view in row position of a list, as the adapter draws it. */
	static String rowText(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static ListView list(android.app.Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Launches the app and waits until it lists both stand-in plugs, each read from its plug. */
	IPlugActivity startWithPlugs() {
		IPlugActivity main = host.launch(IPlugActivity.class);
		waitFor("the plugs listed", () -> {
			ListView list = list(main, R.id.listview);
			return list.isEnabled() && list.getAdapter().getCount() == 2
					&& rowText(list, 1, R.id.eqpNameView_item).equals("Desk Lamp");
		}, 15000);
		return main;
	}

	/** Taps row n of the main list and opens the device settings screen it starts. */
	IPlugDeviceSetActivity openDevice(IPlugActivity main, int n) throws Exception {
		ListView list = list(main, R.id.listview);
		list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
		IPlugDeviceSetActivity settings = (IPlugDeviceSetActivity) host.follow();
		Host.idle(1500);
		return settings;
	}
}
