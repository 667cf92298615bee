/*
 * Stand-in for the parts of the phone around the app that Robolectric (the app's host here) leaves
 * to its caller: the stack of screens, handing each screen's result back to the one that started
 * it, key and menu presses, the phone's Wi-Fi network, and a clock that runs with real time while
 * the app's workers talk to the stand-ins.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class Host {

	private static class Screen {
		final Activity activity;
		final Intent request;

		Screen(Activity activity, Intent request) {
			this.activity = activity;
			this.request = request;
		}
	}

	private final Deque<Screen> stack = new ArrayDeque<Screen>();

	public <T extends Activity> T launch(Class<T> cls) {
		T activity = Robolectric.buildActivity(cls).setup().get();
		stack.push(new Screen(activity, null));
		return activity;
	}

	public Activity top() {
		return stack.peek().activity;
	}

	/** Opens the screen of the app that the top one started for a result, if it started one. */
	public Activity follow() throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
		while (started != null && started.intent.getComponent() == null) {
			started = shadowOf(top()).getNextStartedActivityForResult();
		}
		if (started == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, started.intent).setup().get();
		stack.push(new Screen(activity, started.intent));
		return activity;
	}

	/** Closes finished screens, each handing its result to the screen below. */
	public void settle() {
		ShadowLooper.idleMainLooper();
		while (stack.size() > 1 && top().isFinishing()) {
			Screen done = stack.pop();
			ShadowActivity shadow = shadowOf(done.activity);
			shadowOf(top()).receiveResult(done.request, shadow.getResultCode(), shadow.getResultIntent());
		}
	}

	public void back() {
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	public void menu(int id) {
		shadowOf(top()).clickMenuItem(id);
		settle();
	}

	/** The phone's Wi-Fi: on ssid, its DHCP pointing the plug search at this machine. */
	public static void setWifi(String ssid) {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes(StandardCharsets.UTF_8)).build());
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F;
		dhcp.netmask = 0xFFFFFFFF;
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	/** Runs the main looper, its clock going with real time, for millis. */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the main looper until cond holds; false if it did not within millis. */
	public static boolean waitFor(BooleanSupplier cond, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
			if (cond.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	private static void step() {
		ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
		try {
			Thread.sleep(25);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}
}
