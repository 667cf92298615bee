/*
 * The start of the app here: IPlugActivity launched in Robolectric (the app's host), with the plug
 * and cloud stand-ins running on this machine, the phone on Wi-Fi "HomeNet". It prints each screen
 * as the user sees it, and runs the steps given in -Dsteps (separated by ';'), for example
 *   mvn -B -q test -Dtest=StartApp -Dsteps="open 1; toggle; bright 40; name Hall Lamp; home"
 * Steps: list | refresh | wait S | plugs on|off | wifi SSID | open N | delete N | toggle | bright N |
 *   name TEXT | location TEXT | home | back | ok | cancel | timers | timertoggle N |
 *   timerdelete N | add | when yyyy-MM-dd HH:mm | turn N|off | repeat NAME | settings |
 *   email TEXT | password TEXT | remote | firmware | latlon TEXT | scan | pick N | cert wpa2|wpa|tkip |
 *   key TEXT | go
 * open N taps row N of the list on the screen: a plug on the main screen, a timer on the timer list.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fensatec.iplug.IPlugActivity;
import com.fensatec.iplug.R;
import com.fensatec.iplug.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private final Host host = new Host();
	private PlugStandIn plugs = new PlugStandIn(PlugStandIn.defaultPlugs());
	private boolean plugsRunning = false;
	private String lastToast = null;

	@Test
	public void run() throws Exception {
		CloudStandIn cloud = new CloudStandIn(CloudStandIn.DEFAULT_PORT);
		cloud.start();
		System.setProperty("iplug.rcserver", cloud.address());
		if (!"off".equals(System.getProperty("plugs"))) {
			setPlugs(true);
		}
		Host.setWifi("HomeNet");
		host.launch(IPlugActivity.class);
		step("wait 6");
		for (String step : System.getProperty("steps", "").split(";")) {
			if (!step.trim().isEmpty()) {
				System.out.println("> " + step.trim());
				step(step.trim());
			}
		}
		setPlugs(false);
		cloud.stop();
	}

	private void setPlugs(boolean on) throws Exception {
		if (on && !plugsRunning) {
			plugs = new PlugStandIn(plugs.getPlugs());
			plugs.start();
		} else if (!on && plugsRunning) {
			plugs.stop();
		}
		plugsRunning = on;
	}

	private void step(String step) throws Exception {
		String[] w = step.split(" ", 2);
		String arg = w.length > 1 ? w[1].trim() : "";
		Activity top = host.top();
		switch (w[0]) {
			case "list": break;
			case "wait": Host.idle((long) (Double.parseDouble(arg) * 1000)); break;
			case "refresh": ((IPlugActivity) top).onRefresh(); Host.idle(9000); break;
			case "plugs": setPlugs(arg.equals("on")); break;
			case "wifi": Host.setWifi(arg); break;
			case "open": {
				ListView list = (ListView) top.findViewById(top.findViewById(R.id.listview) != null ? R.id.listview : R.id.timerlistView);
				int n = Integer.parseInt(arg);
				list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
				follow();
				break;
			}
			case "delete": {
				ListView list = (ListView) top.findViewById(R.id.listview);
				Host.swipe(list, Integer.parseInt(arg));
				list.getAdapter().getView(Integer.parseInt(arg), null, list).findViewById(R.id.dcDeleteView_item).performClick();
				break;
			}
			case "toggle": top.findViewById(R.id.toggleButton1).performClick(); break;
			case "bright": {
				SeekBar bar = (SeekBar) top.findViewById(R.id.seekBar);
				bar.setProgress(Integer.parseInt(arg));
				shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
				break;
			}
			case "name": text(R.id.editName, arg); break;
			case "location": text(R.id.editLocation, arg); break;
			case "home": host.menu(android.R.id.home); break;
			case "back": host.back(); break;
			case "ok": dialog(DialogInterface.BUTTON_POSITIVE); break;
			case "cancel": dialog(DialogInterface.BUTTON_NEGATIVE); break;
			case "timers": host.menu(R.id.menuToTimerList); follow(); break;
			case "add": host.menu(R.id.timer_add); follow(); break;
			case "settings": host.menu(R.id.devcenter_setting); follow(); break;
			case "timertoggle": timerRow(Integer.parseInt(arg)).findViewById(R.id.timerlist_bgtoggle).performClick(); break;
			case "timerdelete": {
				ListView list = (ListView) top.findViewById(R.id.timerlistView);
				Host.swipe(list, Integer.parseInt(arg));
				timerRow(Integer.parseInt(arg)).findViewById(R.id.deleteView_item).performClick();
				break;
			}
			case "when": {
				String[] parts = arg.split("[- :]");
				int[] ids = {R.id.year, R.id.month, R.id.day, R.id.hour, R.id.min};
				for (int i = 0; i < ids.length; i++) {
					pick((WheelView) top.findViewById(ids[i]), parts[i]);
				}
				break;
			}
			case "turn": {
				CompoundButton turn = (CompoundButton) top.findViewById(R.id.toggleButtonTurn);
				if (arg.equals("off") == turn.isChecked()) {
					turn.performClick();
				}
				if (!arg.equals("off")) {
					pick((WheelView) top.findViewById(R.id.turnPick), arg);
				}
				break;
			}
			case "repeat": pick((WheelView) top.findViewById(R.id.repeatPick), arg); break;
			case "email": text(R.id.editEmail, arg); break;
			case "password": text(R.id.editPassword, arg); break;
			case "remote": top.findViewById(R.id.toggleRemoteCtrl).performClick(); break;
			case "firmware": top.findViewById(R.id.toggleVersionUp).performClick(); break;
			case "latlon": text(R.id.editLatLon, arg); break;
			case "scan": {
				Host.setScanResults("HomeNet", "Office-5G", "Garden");
				top.findViewById(R.id.btn_scan).performClick();
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				break;
			}
			case "pick": ((WheelView) top.findViewById(R.id.ssidPick)).setCurrentItem(Integer.parseInt(arg)); break;
			case "cert": top.findViewById(arg.equals("wpa") ? R.id.btn_wpa : arg.equals("tkip") ? R.id.btn_tkip : R.id.btn_wpa2).performClick(); break;
			case "key": text(R.id.editKey, arg); break;
			case "go": ((EditText) top.findViewById(R.id.editKey)).onEditorAction(EditorInfo.IME_ACTION_GO); break;
			default: System.out.println("unknown step: " + step); return;
		}
		Host.idle(w[0].equals("wait") ? 0 : 2500);
		host.settle();
		follow();
		show();
	}

	private void follow() throws Exception {
		if (host.follow() != null) {
			Host.idle(2500);
		}
	}

	private void text(int id, String value) {
		((EditText) host.top().findViewById(id)).setText(value);
	}

	private void dialog(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			dialog.getButton(button).performClick();
		}
	}

	private static void pick(WheelView wheel, String label) {
		if (!Host.pick(wheel, label)) {
			System.out.println("no \"" + label + "\" on the wheel");
		}
	}

	private View timerRow(int n) {
		ListView list = (ListView) host.top().findViewById(R.id.timerlistView);
		return list.getAdapter().getView(n, null, list);
	}

	private void show() {
		Activity top = host.top();
		System.out.println("[" + top.getClass().getSimpleName() + "] " + label(top, R.id.toolbar_title));
		if (top.findViewById(R.id.listview) != null) {
			ListView list = (ListView) top.findViewById(R.id.listview);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				Drawable lamp = ((ImageView) row.findViewById(R.id.lampView_item)).getDrawable();
				Drawable signal = ((ImageView) row.findViewById(R.id.signalView_item)).getDrawable();
				System.out.println("  " + i + ": " + label(row, R.id.eqpNameView_item) + " | " + label(row, R.id.locationView_item)
						+ " | brightness " + label(row, R.id.brightView_item) + " | lamp "
						+ (lamp == null ? "-" : lamp.getColorFilter() == null ? "on" : "grey") + " | signal "
						+ (signal == null ? "-" : top.getResources().getResourceEntryName(shadowOf(signal).getCreatedFromResId())));
			}
		}
		if (top.findViewById(R.id.nbInfoName) != null) {
			System.out.println("  info: " + label(top, R.id.nbInfoName) + " | on: " + ((CompoundButton) top.findViewById(R.id.toggleButton1)).isChecked()
					+ " | brightness: " + label(top, R.id.illuminate_progress) + " | name: " + label(top, R.id.editName)
					+ " | location: " + label(top, R.id.editLocation));
			if (top.findViewById(R.id.editSsid).getVisibility() == View.VISIBLE) {
				System.out.println("  join: ssid " + label(top, R.id.editSsid) + " | wheel " + wheel((WheelView) top.findViewById(R.id.ssidPick)));
			}
		}
		if (top.findViewById(R.id.timerlistView) != null) {
			ListView list = (ListView) top.findViewById(R.id.timerlistView);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = timerRow(i);
				System.out.println("  " + i + ": " + label(row, R.id.timerlist_item) + " | on: "
						+ ((CompoundButton) row.findViewById(R.id.timerlist_bgtoggle)).isChecked());
			}
		}
		if (top.findViewById(R.id.editWhen) != null) {
			System.out.println("  when: " + label(top, R.id.editWhen) + " | turn: " + label(top, R.id.editTurn) + " | repeat: "
					+ label(top, R.id.editRepeat) + " | repeat wheel " + wheel((WheelView) top.findViewById(R.id.repeatPick)));
		}
		if (top.findViewById(R.id.editEmail) != null) {
			System.out.println("  e-mail: " + label(top, R.id.editEmail) + " | remote control: "
					+ ((CompoundButton) top.findViewById(R.id.toggleRemoteCtrl)).isChecked() + " | firmware checks: "
					+ ((CompoundButton) top.findViewById(R.id.toggleVersionUp)).isChecked() + " | location: " + label(top, R.id.editLatLon));
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Context owner = dialog == null ? null : dialog.getContext();
		while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		if (dialog != null && dialog.isShowing() && owner == top) {
			System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
		}
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) {
			System.out.println("  toast: " + toast);
		}
		lastToast = toast;
	}

	private static String label(Object parent, int id) {
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return view == null ? "" : ((TextView) view).getText().toString();
	}

	private static String wheel(WheelView wheel) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; wheel.getAdapter() != null && i < wheel.getAdapter().getItemsCount(); i++) {
			items.add(wheel.getAdapter().getItem(i));
		}
		return items.toString();
	}
}
