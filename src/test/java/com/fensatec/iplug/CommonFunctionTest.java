/*
 * Checks CommonFunction's static helpers: the summer-time bounds it stores in epoch seconds for a
 * year, the cleanup of plug text, and keeping the highest firmware version seen.
 */
package com.fensatec.iplug;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.time.Instant;
import java.time.ZoneId;

public class CommonFunctionTest {

	private static long utc(String instant) {
		return Instant.parse(instant).getEpochSecond();
	}

	@Test
	public void summerTimeRunsFromTheYearsChangeIntoItToTheChangeOut() {
		CommonFunction.setSummerTime(ZoneId.of("Europe/Berlin"), 2027);
		assertEquals(utc("2027-03-28T01:00:00Z"), CommonFunction.g_lSummerTimeStart);
		assertEquals(utc("2027-10-31T01:00:00Z"), CommonFunction.g_lSummerTimeEnd);

		// In a southern zone the period starts in the given year and ends in the next one.
		CommonFunction.setSummerTime(ZoneId.of("Australia/Sydney"), 2027);
		assertEquals(utc("2027-10-02T16:00:00Z"), CommonFunction.g_lSummerTimeStart);
		assertEquals(utc("2028-04-01T16:00:00Z"), CommonFunction.g_lSummerTimeEnd);

		// A zone without summer time leaves both bounds 0.
		CommonFunction.setSummerTime(ZoneId.of("Asia/Tokyo"), 2027);
		assertEquals(0, CommonFunction.g_lSummerTimeStart);
		assertEquals(0, CommonFunction.g_lSummerTimeEnd);
	}

	@Test
	public void plugTextTurnsIntoTheTextShown() {
		// The characters &%! between two words come back as one space.
		assertEquals("Hall Lamp", CommonFunction.changToUTF8("Hall&%!Lamp"));
		assertEquals("Caf\u00e9", CommonFunction.changToUTF8("Caf\u00c3\u00a9"));
		assertEquals("Caf\u00e9", CommonFunction.changToUTF8("Caf\u00e9"));
		assertEquals("\u041a\u0443\u0445\u043d\u044f", CommonFunction.changToUTF8("\u041a\u0443\u0445\u043d\u044f"));
	}

	@Test
	public void theHighestFirmwareVersionIsKept() throws Exception {
		// Cleared first, because the highest version lives in a static field kept across tests;
		// V2.34 arriving after V2.40 does not replace it.
		AppTestBase.setStatic(CommonFunction.class, "g_sDevMaxVer", "");
		CommonFunction.setDevMaxVer("V2.33");
		CommonFunction.setDevMaxVer("V2.40");
		CommonFunction.setDevMaxVer("V2.34");
		assertEquals("V2.40", CommonFunction.getDevMaxVer());
	}
}
