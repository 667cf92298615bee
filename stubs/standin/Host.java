/*
 * Stand-in for the parts of the phone around the app that Robolectric (the app's host here) leaves
 * to its caller: the stack of screens, handing each screen's result back to the one that started
 * it, key, menu, touch and wheel input, the phone's Wi-Fi network and scans, and a clock that runs with real time while
 * the app's workers talk to the stand-ins.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.fensatec.iplug.widget.WheelView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class Host {

	private static class Screen {
		final ActivityController<? extends Activity> controller;
		final Activity activity;
		final Intent request;

		Screen(ActivityController<? extends Activity> controller, Intent request) {
			this.controller = controller;
			this.activity = controller.get();
			this.request = request;
		}
	}

	private final Deque<Screen> stack = new ArrayDeque<Screen>();

	public <T extends Activity> T launch(Class<T> cls) {
		ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
		stack.push(new Screen(controller, null));
		return controller.get();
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
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, started.intent).setup();
		stack.push(new Screen(controller, started.intent));
		return controller.get();
	}

	/** Closes finished screens, each handing its result to the screen below and then destroyed. */
	public void settle() {
		ShadowLooper.idleMainLooper();
		while (stack.size() > 1 && top().isFinishing()) {
			Screen done = stack.pop();
			ShadowActivity shadow = shadowOf(done.activity);
			shadowOf(top()).receiveResult(done.request, shadow.getResultCode(), shadow.getResultIntent());
			done.controller.pause().stop().destroy();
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

	/** The networks that the phone's next Wi-Fi scan finds. */
	public static void setScanResults(String... ssids) {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String ssid : ssids) {
			ScanResult result = new ScanResult();
			result.SSID = ssid;
			results.add(result);
		}
		shadowOf(wifi).setScanResults(results);
	}

	/** A sideways drag over row n where the list draws it, as the lists' touch listeners read it. */
	public static void swipe(ListView list, int n) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		View row = list.getChildAt(n - list.getFirstVisiblePosition());
		float y = (row.getTop() + row.getBottom()) / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200, y, 0));
	}

	/** Turns the wheel to the item shown as label; false if the wheel has no such item. */
	public static boolean pick(WheelView wheel, String label) {
		for (int i = 0; i < wheel.getAdapter().getItemsCount(); i++) {
			if (wheel.getAdapter().getItem(i).equals(label)) {
				wheel.setCurrentItem(i);
				return true;
			}
		}
		return false;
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
