package com.fensatec.iplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.fensatec.iplug.widget.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import standin.Host;
import standin.PlugStandIn;

public class TimerTest extends AppTestBase {

	/**
	 * Returns only once the list has been filled, not merely opened: the wait needs three rows and
	 * also text in the first row, since an empty first row means the list is not filled yet.
	 */
	private IPlugTimerListActivity openTimers() throws Exception {
		IPlugActivity main = startWithPlugs();
		openDevice(main, 0);
		host.menu(R.id.menuToTimerList);
		IPlugTimerListActivity timers = (IPlugTimerListActivity) host.follow();
		waitFor("the timers", () -> list(timers, R.id.timerlistView).getAdapter().getCount() == 3
				&& !rowText(list(timers, R.id.timerlistView), 0, R.id.timerlist_item).isEmpty(), 10000);
		return timers;
	}

	/**
	 * Takes UTC seconds, so it multiplies by 1000 for Date. For example, 1800 gives "1970-01-01
	 * 00:30" when the default zone is UTC. The zone is read on each call, so tests that change the
	 * default zone get matching text.
	 */
	private static String localTime(long utc) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		format.setTimeZone(TimeZone.getDefault());
		return format.format(new Date(utc * 1000));
	}

	/**
	 * Fails the test with the label in the message, rather than silently leaving the wheel where
	 * it was.
	 */
	private static void pick(WheelView wheel, String label) {
		assertTrue(label + " is on the wheel", Host.pick(wheel, label));
	}

	@Test
	public void listShowsTheTimersAndEveryRowToggleReachesThePlug() throws Exception {
		IPlugTimerListActivity timers = openTimers();
		PlugStandIn.Plug plug = plugs.plug("ACCF23000001");
		ListView list = list(timers, R.id.timerlistView);
		assertEquals("Turn 80 at " + localTime(plug.timers.get(0).utc) + " Every Day", rowText(list, 0, R.id.timerlist_item));
		assertEquals("Turn OFF at " + localTime(plug.timers.get(1).utc) + " Every Week", rowText(list, 1, R.id.timerlist_item));

		// Row 2 is the third slot, which starts on, so a click on its toggle is expected to switch
		// it off on the plug.
		list.getAdapter().getView(2, null, list).findViewById(R.id.timerlist_bgtoggle).performClick();
		waitFor("the last timer off", () -> plug.timers.get(2).state == 0, 5000);
		// A disabled first row or an empty second row shows that the list is still being read back
		// after the first change. The second toggle waits for both before clicking.
		waitFor("the list read again", () -> list.getAdapter().isEnabled(0) && !rowText(list, 1, R.id.timerlist_item).isEmpty(), 5000);
		list.getAdapter().getView(1, null, list).findViewById(R.id.timerlist_bgtoggle).performClick();
		waitFor("the second-last timer on", () -> plug.timers.get(1).state == 1, 5000);
	}

	@Test
	public void swipeAndDeleteRemovesTheTimer() throws Exception {
		IPlugTimerListActivity timers = openTimers();
		PlugStandIn.Plug plug = plugs.plug("ACCF23000001");
		long second = plug.timers.get(1).utc;
		ListView list = list(timers, R.id.timerlistView);
		Host.swipe(list, 0);
		list.getAdapter().getView(0, null, list).findViewById(R.id.deleteView_item).performClick();
		waitFor("the timer deleted", () -> plug.timers.size() == 2, 5000);
		assertEquals(second, plug.timers.get(0).utc);
		assertEquals(2, list.getAdapter().getCount());
	}

	/**
	 * An empty slot (utc 0) is put first, giving the slots [empty, 80, OFF, 50]. The list still
	 * shows three rows, so row n stands for slot n+1. Toggling row 1 therefore reaches slot 2, and
	 * slot 1 must keep brightness 80.
	 */
	@Test
	public void rowsKeepTheirSlotsPastASlotWithoutATime() throws Exception {
		List<PlugStandIn.Timer> slots = plugs.plug("ACCF23000001").timers;
		slots.add(0, new PlugStandIn.Timer(0, 0, 0, 0));
		IPlugTimerListActivity timers = openTimers();
		ListView list = list(timers, R.id.timerlistView);
		list.getAdapter().getView(1, null, list).findViewById(R.id.timerlist_bgtoggle).performClick();
		waitFor("the second timer on", () -> slots.get(2).state == 1, 5000);
		assertEquals(80, slots.get(1).brightness);
		waitFor("the list read again", () -> list.getAdapter().isEnabled(0) && !rowText(list, 2, R.id.timerlist_item).isEmpty(), 5000);
		// Deleting row 0 removes slot 1, which leaves [empty, OFF, 50] with the empty slot still
		// first. Row 1 now stands for slot 2, the timer at brightness 50, which goes from on to
		// off.
		Host.swipe(list, 0);
		list.getAdapter().getView(0, null, list).findViewById(R.id.deleteView_item).performClick();
		waitFor("the first timer deleted", () -> slots.size() == 3, 5000);
		assertEquals(0, slots.get(0).utc);
		list.getAdapter().getView(1, null, list).findViewById(R.id.timerlist_bgtoggle).performClick();
		waitFor("the last timer off", () -> slots.get(2).state == 0, 5000);
	}

	@Test
	public void addingATimerSendsItAndTheListShowsIt() throws Exception {
		IPlugTimerListActivity timers = openTimers();
		host.menu(R.id.timer_add);
		IPlugTimerSetActivity set = (IPlugTimerSetActivity) host.follow();
		// Each wheel gets its label in the same order as the wheels array: year, month, day, hour
		// and minute.
		String[] when = {"2027", "01", "05", "07", "30"};
		int[] wheels = {R.id.year, R.id.month, R.id.day, R.id.hour, R.id.min};
		for (int i = 0; i < wheels.length; i++) {
			pick((WheelView) set.findViewById(wheels[i]), when[i]);
		}
		pick((WheelView) set.findViewById(R.id.turnPick), "80");
		pick((WheelView) set.findViewById(R.id.repeatPick), "Every Day");
		// The combined time is shown in local time. The new row is expected with the same text
		// after the time goes to the plug as UTC and comes back.
		assertEquals("2027-01-05 07:30", text(set, R.id.editWhen));
		host.menu(android.R.id.home);
		waitFor("the new timer listed", () -> list(timers, R.id.timerlistView).getAdapter().getCount() == 4
				&& rowText(list(timers, R.id.timerlistView), 3, R.id.timerlist_item).equals("Turn 80 at 2027-01-05 07:30 Every Day"), 10000);
		assertEquals(80, plugs.plug("ACCF23000001").timers.get(3).brightness);
	}

	@Test
	public void leavingTheTimeEmptyOrAnOffTimerUnchangedCancels() throws Exception {
		IPlugTimerListActivity timers = openTimers();
		host.menu(R.id.timer_add);
		IPlugTimerSetActivity set = (IPlugTimerSetActivity) host.follow();
		pick((WheelView) set.findViewById(R.id.turnPick), "80");
		host.menu(android.R.id.home);
		// Nothing should change here, so the test cannot wait for a condition; it runs the looper
		// for 1.5 s of real time before checking that no slot was added.
		Host.idle(1500);
		assertEquals(3, plugs.plug("ACCF23000001").timers.size());

		ListView list = list(timers, R.id.timerlistView);
		// Opens the OFF timer, then leaves without changing it.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		host.follow();
		host.menu(android.R.id.home);
		// No alert dialog is the test's sign that nothing was sent to the plug.
		assertNull("no settimer sent", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void withALocationSunriseAndSunsetLockTheTime() throws Exception {
		IPlugActivity main = startWithPlugs();
		host.menu(R.id.devcenter_setting);
		IPlugSettingActivity settings = (IPlugSettingActivity) host.follow();
		((EditText) settings.findViewById(R.id.editLatLon)).setText("52.5, 13.4");
		host.back();
		// Gives the settings time to take effect before the device is opened.
		Host.idle(3000);
		openDevice(main, 0);
		host.menu(R.id.menuToTimerList);
		host.follow();
		PlugStandIn.Plug plug = plugs.plug("ACCF23000001");
		waitFor("the location sent to the plug", () -> plug.latitude == 52.5 && plug.longitude == 13.4, 10000);
		Host.idle(500);
		host.menu(R.id.timer_add);
		IPlugTimerSetActivity set = (IPlugTimerSetActivity) host.follow();
		pick((WheelView) set.findViewById(R.id.repeatPick), "Sunset");
		// With a location and Sunset picked, the time field must show the computed sunset and be
		// locked against editing.
		long sunset = CommonFunction.g_discoverAPProcess.getSunSetUtcTime();
		assertTrue(sunset > CommonFunction.g_discoverAPProcess.getSunRiseUtcTime());
		assertEquals(localTime(sunset), text(set, R.id.editWhen));
		assertFalse(set.findViewById(R.id.editWhen).isEnabled());
	}

	@Test
	public void inASummerTimeZoneTheDaylightTimersAreSent() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
		openTimers();
		PlugStandIn.Plug plug = plugs.plug("ACCF23000001");
		waitFor("the summer-time end", () -> plug.daylight.containsKey(255), 10000);
		assertEquals(CommonFunction.g_lSummerTimeEnd, (long) plug.daylight.get(255));
		// The summer-time start under id 254 is checked only while it is still ahead of the
		// current UTC time.
		if (CommonFunction.getCurrUTC() < CommonFunction.g_lSummerTimeStart) {
			waitFor("the summer-time start", () -> plug.daylight.containsKey(254), 5000);
			assertEquals(CommonFunction.g_lSummerTimeStart, (long) plug.daylight.get(254));
		}
	}
}
