/*
 * Tests the parsing of plug answers and the read-status worker without a running plug. A search
 * line gives a device whose state and brightness still read -1, and a status line gives its name,
 * on/off state, brightness in percent and timer count. A read-status request to an address where
 * no plug answers must still report its result, with no device found.
 */
package com.fensatec.iplug.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fensatec.iplug.param.IPlugConst;
import com.fensatec.iplug.param.IPlugDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class DiscoverAPProcessTest {

	/**
	 * An 80-character key, the length the accepted search line carries; "short-key" in its place
	 * is rejected.
	 */
	private static final String KEY = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefgh";

	@Test
	public void aSearchAnswerIsAPlugNotReadYet() {
		IPlugDevice plug = DiscoverAPProcess.parseSearch("search ACCF01 192.0.2.7 V2.40 4 " + KEY + "\r\n");
		assertEquals("ACCF01", plug.getDevid());
		assertEquals("192.0.2.7", plug.getIpAddr());
		assertEquals(4, plug.getTimerCount());
		assertEquals(KEY, plug.getKey());
		// Until a status is read, on/off is -1 and brightness is the string "-1".
		assertEquals(-1, plug.getOnOff());
		assertEquals("-1", plug.getBrightness());
		assertNull(DiscoverAPProcess.parseSearch("search ACCF01 192.0.2.7 V2.40 4 short-key"));
		// Any first word other than "search" is refused.
		assertNull(DiscoverAPProcess.parseSearch("readstatus ACCF01 192.0.2.7 V2.40 4 " + KEY));
	}

	@Test
	public void aStatusLineGivesNameStateAndBrightnessInPercent() {
		// The name field uses "&%!" for each space, and "-" stands for an empty field.
		String line = "readstatus ACCF01 Desk&%!Lamp - V2.33 OFF 200 2 NB1000 1 - - HomeNet 1797484733";
		IPlugDevice plug = DiscoverAPProcess.parseStatus(line.split(" "));
		assertEquals("Desk Lamp", plug.getName());
		assertEquals("", plug.getLocation());
		assertEquals(0, plug.getOnOff());
		// The raw brightness 200 is scaled from 250 to 100: 200 * 100 / 250 = 80.
		assertEquals("80", plug.getBrightness());
		assertEquals(2, plug.getTimerCount());
		// This line stops after eight fields, short of the full status line, so it gives no
		// device.
		assertNull(DiscoverAPProcess.parseStatus("readstatus ACCF01 Desk - V2.33 OFF 200".split(" ")));
	}

	@Test
	public void aReadStatusThatIsNeverAnsweredStillEndsWithNoPlug() {
		final List<Integer> messages = new ArrayList<>();
		DiscoverAPProcess process = new DiscoverAPProcess();
		// The worker is a daemon thread, so it cannot keep the JVM alive once the test ends.
		process.setDaemon(true);
		process.start();
		// The handler runs on the main looper, so its messages arrive only while Host.waitFor
		// steps that looper.
		process.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		}, IPlugConst.DC_ACTIVITY);
		process.setDevId("ACCF01");
		// No plug is expected to answer here, so the worker has to give up on its own.
		process.setAPIpAddr("127.0.0.9");
		process.setSearchKey(KEY);
		process.setSendType(IPlugConst.READ_STATUS_CATEGORY);
		process.startThread(IPlugConst.DC_ACTIVITY);
		// Allows 6 s of real time for the unanswered request to end.
		assertTrue(Host.waitFor(() -> !messages.isEmpty(), 6000));
		assertEquals(Integer.valueOf(IPlugConst.AP_READ_STATUS_RESULT), messages.get(0));
		assertTrue(process.getDeviceVector().isEmpty());
	}
}
