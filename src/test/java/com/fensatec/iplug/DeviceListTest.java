/*
 * Tests the main list: the plugs are found and saved to the database, read again on refresh,
 * removed by swipe-and-delete, and when none answers the app moves to the new-device screen and
 * finds them after coming back.
 */
package com.fensatec.iplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.fensatec.iplug.param.IPlugDoDB;

import org.junit.Test;

import standin.Host;
import standin.PlugStandIn;

public class DeviceListTest extends AppTestBase {

	@Test
	public void startListsThePlugsAndSavesThem() {
		IPlugActivity main = startWithPlugs();
		ListView list = list(main, R.id.listview);
		assertEquals("New Device1", rowText(list, 0, R.id.eqpNameView_item));
		assertEquals("Office", rowText(list, 1, R.id.locationView_item));
		// The saved rows match the list, first NAME included.
		assertEquals(2, IPlugDoDB.getInstance().getDeviceInfo());
		assertEquals("New Device1", IPlugDoDB.getInstance().getDeviceList().get(0).get("NAME"));
	}

	@Test
	public void refreshReadsThePlugsAgain() {
		IPlugActivity main = startWithPlugs();
		PlugStandIn.Plug desk = plugs.plug("ACCF23000002");
		desk.on = true;
		desk.brightness = 40;
		// The row shows 40 once the plugs are read again.
		main.onRefresh();
		waitFor("the new brightness", () -> rowText(list(main, R.id.listview), 1, R.id.brightView_item).equals("40"), 15000);
	}

	@Test
	public void swipeAndDeleteRemovesThePlug() {
		IPlugActivity main = startWithPlugs();
		ListView list = list(main, R.id.listview);
		// The swipe exposes row 0's delete view, whose click drops that row from both the list and
		// the database.
		Host.swipe(list, 0);
		list.getAdapter().getView(0, null, list).findViewById(R.id.dcDeleteView_item).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Desk Lamp", rowText(list, 0, R.id.eqpNameView_item));
		assertEquals(1, IPlugDoDB.getInstance().getDeviceInfo());
	}

	@Test
	public void noPlugOpensTheNewDeviceScreenAndBackSearchesAgain() throws Exception {
		// With no plug answering, the app is expected to open the new-device screen by itself.
		plugs.stop();
		host.launch(IPlugActivity.class);
		waitFor("the new-device screen", () -> {
			try {
				return host.follow() != null;
			} catch (Exception ex) {
				return false;
			}
		}, 15000);
		assertTrue(host.top() instanceof IPlugNewDevActivity);
		// A new PlugStandIn over the same plugs is started before going back, so the renewed
		// search finds both.
		plugs = new PlugStandIn(plugs.getPlugs());
		plugs.start();
		host.back();
		IPlugActivity main = (IPlugActivity) host.top();
		waitFor("the plugs listed", () -> list(main, R.id.listview).getAdapter().getCount() == 2, 15000);
		Host.idle(100);
	}
}
