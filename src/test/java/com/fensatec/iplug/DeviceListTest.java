package com.fensatec.iplug;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.fensatec.iplug.param.IPlugDoDB;

import org.junit.Test;

public class DeviceListTest extends AppTestBase {

	@Test
	public void startListsThePlugsAndSavesThem() {
		IPlugActivity activity = startMain();
		waitForList(activity, 2);
		waitFor("both plugs read", () -> rowText(mainList(activity), 1, R.id.eqpNameView_item).equals("Desk Lamp"), 10000);
		ListView list = mainList(activity);
		assertEquals("New Device1", rowText(list, 0, R.id.eqpNameView_item));
		assertEquals("Office", rowText(list, 1, R.id.locationView_item));
		assertEquals(2, IPlugDoDB.getInstance().getDeviceInfo());
	}
}
