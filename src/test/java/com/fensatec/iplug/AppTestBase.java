package com.fensatec.iplug;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatec.iplug.param.IPlugDoDB;
import com.fensatec.iplug.wifi.WIFIBroadcast;
import com.fensatec.iplug.wifi.WifiAdmin;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.PlugStandIn;

/** Starts the app as its host would, on a fresh state, with the stand-in plugs running. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected PlugStandIn plugs;

	@Before
	public void setUpApp() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		resetState();
		setWifi("HomeNet");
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
		CommonFunction.g_semDiscoverAPProc = new Semaphore(0);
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

	/** The phone's Wi-Fi: on ssid, its DHCP pointing the search at the stand-in on this machine. */
	static void setWifi(String ssid) {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = new WifiInfo.Builder().setSsid(ssid.getBytes(StandardCharsets.UTF_8)).build();
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F;
		dhcp.netmask = 0xFFFFFFFF;
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	/** Runs the main looper, its clock going with real time, until cond holds. */
	static void waitFor(String what, BooleanSupplier cond, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
			if (cond.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	static IPlugActivity startMain() {
		ActivityController<IPlugActivity> controller = Robolectric.buildActivity(IPlugActivity.class).setup();
		return controller.get();
	}

	/** The text of a view in row position of a list, as the adapter draws it. */
	static String rowText(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static ListView mainList(IPlugActivity activity) {
		return (ListView) activity.findViewById(R.id.listview);
	}

	/** Waits until the main screen lists count plugs, all read from the plugs. */
	static void waitForList(IPlugActivity activity, int count) {
		waitFor("the main list", () -> {
			ListView list = mainList(activity);
			if (list.getAdapter() == null || list.getAdapter().getCount() != count || !list.isEnabled()) {
				return false;
			}
			for (int i = 0; i < count; i++) {
				if (rowText(list, i, R.id.eqpNameView_item).isEmpty()) {
					return false;
				}
			}
			return true;
		}, 15000);
	}

	static Looper mainLooper() {
		return Looper.getMainLooper();
	}
}
