/*
 * Holds process-wide static values that screens and worker threads read and write directly, plus
 * helpers that keep no state of their own. setContext must run before any of the three worker
 * fields is used. On its first call it builds, daemonizes and starts the network, remote-control
 * and discovery threads and registers one Wi-Fi receiver. On every call it recomputes the
 * summer-time bounds for the current zone and year. The helpers cover log timestamps, the
 * connected SSID, decoding plug text, MD5 hex, UTC seconds, a phone id kept in preferences and a
 * multipart upload body.
 */
package com.fensatec.iplug;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.fensatec.iplug.network.DiscoverAPProcess;
import com.fensatec.iplug.network.NetworkProcess;
import com.fensatec.iplug.network.RemoteCtrlProcess;
import com.fensatec.iplug.param.IPlugConst;
import com.fensatec.iplug.param.IPlugTimer;
import com.fensatec.iplug.wifi.WIFIBroadcast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.Date;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Semaphore;

/**
 * Shared state and helpers of every screen and worker: the three worker threads, their
 * semaphores, the remote-control account and the screen, location and summer-time values.
 */
public class CommonFunction {

	/**
	 * Created lazily by getInstance. It carries no state of its own, because every field is
	 * static.
	 */
	private static CommonFunction g_instance = null;

	/**
	 * Both start with no permits, so the first acquire on either blocks until some thread releases
	 * one.
	 */
	public static Semaphore g_semNetworkProc = new Semaphore(0);
	public static Semaphore g_semRemoteCtrlProc = new Semaphore(0);
	/**
	 * Starts with one permit and serves as a lock; DiscoverAPProcess.setDeviceVector holds it
	 * while it swaps in a new device vector.
	 */
	public static Semaphore g_semDevice = new Semaphore(1);

	/**
	 * All three stay null until setContext runs; g_discoverAPProcess doubles as the "already
	 * started" marker.
	 */
	public static NetworkProcess g_networkProcess = null;
	public static RemoteCtrlProcess g_remoteCtrlProcess = null;
	public static DiscoverAPProcess g_discoverAPProcess = null;

	/**
	 * Set by the settings screen: true only after the cloud reports that activation succeeded.
	 */
	public static Boolean g_bRemoteControl = false;
	/**
	 * Defaults to on; the settings screen stores it as BK1 1 (on) or 2 (off).
	 */
	public static Boolean g_bVersionUpgrade = true;
	/**
	 * Turned on only after the settings screen has parsed and stored a latitude and longitude.
	 */
	public static Boolean g_bSunRisetFlg = false;
	public static Boolean g_bFensatecWifi = false;
	public static double g_latitude = 0;
	public static double g_longitude = 0;
	/**
	 * DiscoverAPProcess.addTimers appends each parsed timer here as well as to its own vector, so
	 * this list keeps growing across reads.
	 */
	public static Vector<IPlugTimer> g_timerVector = new Vector<IPlugTimer>();
	/**
	 * Epoch seconds, where 0 means "no summer time"; they are sent as the times of plug timers 254
	 * and 255.
	 */
	public static long g_lSummerTimeStart = 0;
	public static long g_lSummerTimeEnd = 0;

	public static int g_iScreenHeight = 0;
	public static int g_iScreenWidth = 0;
	public static float g_ScreenDensity = 0;
	public static double g_DiagonalPixels = 0;
	public static double g_ScreenSize = 0;

	/**
	 * Starts empty, so the first non-empty version passed to setDevMaxVer always replaces it.
	 */
	private static String g_sDevMaxVer = "";
	/**
	 * Filled by setRcUser from the settings screen; both start empty.
	 */
	private static String g_sRcUserEmail = "";
	private static String g_sRcUserPwd = "";

	private CommonFunction() {}

	public static CommonFunction getInstance() {
		if (null == g_instance) {
			g_instance = new CommonFunction();
		}
		return g_instance;
	}

	public void setContext(Context context) {
		// This guard makes thread start-up and receiver registration happen once per process;
		// later calls only refresh the summer time.
		if (g_discoverAPProcess == null) {
			// The application context is passed, so the workers and the receiver do not hold the
			// calling screen.
			g_networkProcess = new NetworkProcess(context.getApplicationContext());
			g_remoteCtrlProcess = new RemoteCtrlProcess(context.getApplicationContext());
			g_discoverAPProcess = new DiscoverAPProcess();
			// Daemon threads do not keep the process's JVM alive on their own.
			g_networkProcess.setDaemon(true);
			g_remoteCtrlProcess.setDaemon(true);
			g_discoverAPProcess.setDaemon(true);
			g_networkProcess.start();
			g_remoteCtrlProcess.start();
			g_discoverAPProcess.start();
			IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			// One receiver handles scan results, Wi-Fi on/off changes and connection changes.
			context.getApplicationContext().registerReceiver(new WIFIBroadcast(), filter);
		}
		// Runs on every call, so the bounds follow a changed zone or a new year the next time a
		// screen calls setContext.
		setSummerTime(ZoneId.systemDefault(), ZonedDateTime.now().getYear());
	}

	/**
	 * Sets g_lSummerTimeStart to the year's change into summer time and g_lSummerTimeEnd to the
	 * change out of it that follows, in UTC seconds; both stay 0 in a zone without summer time.
	 */
	static void setSummerTime(ZoneId zone, int iYear) {
		// Cleared first, so a year without a change into summer time leaves both at 0.
		g_lSummerTimeStart = 0;
		g_lSummerTimeEnd = 0;
		ZoneRules rules = zone.getRules();
		// Starts from local midnight on the first of January. In a northern zone, the year's first
		// change enters summer time: it becomes the start, and the following autumn change becomes
		// the end. In a southern zone, the first change leaves summer time and is skipped. The
		// second change then becomes the start, and its end falls in the next year.
		ZoneOffsetTransition trans = rules.nextTransition(ZonedDateTime.of(iYear, 1, 1, 0, 0, 0, 0, zone).toInstant());
		// Stops at the first change outside the year, or when nextTransition returns null, as it
		// does for fixed-offset zones.
		while (trans != null && trans.getInstant().atZone(zone).getYear() == iYear) {
			// At a change's instant, isDaylightSavings reports the new offset, so this is true
			// only for a change into summer time.
			if (rules.isDaylightSavings(trans.getInstant())) {
				g_lSummerTimeStart = trans.getInstant().getEpochSecond();
				ZoneOffsetTransition end = rules.nextTransition(trans.getInstant());
				// The end may fall in the following year; it is 0 only when the rules list no
				// later change.
				g_lSummerTimeEnd = (end == null) ? 0 : end.getInstant().getEpochSecond();
				return;
			}
			trans = rules.nextTransition(trans.getInstant());
		}
	}

	public static String getTime() {
		// Uses the phone's default zone; the bracketed text ends in a space so that log messages
		// can follow it directly.
		return new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS] ").format(new Date());
	}

	public static String getWifiSSID(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifi.getConnectionInfo();
		// Without a connection or an SSID, the result is "", which checkFensatecWifi reads as
		// false.
		if (wifiInfo == null || wifiInfo.getSSID() == null) {
			return "";
		}
		// Android reports a decodable SSID wrapped in double quotes, so they are removed before
		// comparing.
		return wifiInfo.getSSID().replace("\"", "");
	}

	public static void checkFensatecWifi(Context context) {
		// This is a substring test, so any SSID that contains the constant counts.
		g_bFensatecWifi = getWifiSSID(context).contains(IPlugConst.FENSATEC_WIFI);
	}

	/**
	 * Turns a name or location as the plug sends it into the text shown: FALSE_BLANK back to
	 * spaces, and characters that are the plug's UTF-8 bytes one by one back to their text.
	 * Anything else, such as text typed on the phone, passes unchanged.
	 */
	public static String changToUTF8(String sText) {
		if (sText == null) {
			return null;
		}
		String sResult = sText.replace(IPlugConst.FALSE_BLANK, IPlugConst.BLANK);
		for (int i = 0; i < sResult.length(); i++) {
			// A character above 0xFF cannot be a single raw byte, so the text is already decoded
			// and is returned with only its blanks restored.
			if (sResult.charAt(i) > 0xFF) {
				return sResult;
			}
		}
		try {
			// Each character is mapped back to its byte and decoded strictly. For example, "Ã©"
			// becomes bytes C3 A9, which decode to "é". A lone "é" (byte E9) is not valid UTF-8,
			// so the decoder throws and the text is returned unchanged.
			return StandardCharsets.UTF_8.newDecoder()
					.decode(ByteBuffer.wrap(sResult.getBytes(StandardCharsets.ISO_8859_1))).toString();
		} catch (CharacterCodingException ex) {
			return sResult;
		}
	}

	public static String getDevMaxVer() {
		return g_sDevMaxVer;
	}

	public static void setDevMaxVer(String sVersion) {
		// The comparison is by character, not by number: "1.9" ranks above "1.10". A null version
		// is ignored.
		if (sVersion != null && sVersion.compareTo(g_sDevMaxVer) > 0) {
			g_sDevMaxVer = sVersion;
		}
	}

	public static String getRcUserEmail() {
		return g_sRcUserEmail;
	}

	public static String getRcUserPwd() {
		return g_sRcUserPwd;
	}

	public static void setRcUser(String sEmail, String sPassword) {
		g_sRcUserEmail = sEmail;
		g_sRcUserPwd = sPassword;
	}

	/**
	 * A random id made on first use and kept in the app's preferences, so it stays the same for
	 * this phone.
	 */
	public static String getUUID(Context context) {
		// The value is kept in the "iplug" preferences file under "uuid". commit writes it before
		// returning, so a second call reads the same id.
		SharedPreferences prefs = context.getSharedPreferences("iplug", Context.MODE_PRIVATE);
		String sUUID = prefs.getString("uuid", null);
		if (sUUID == null) {
			sUUID = UUID.randomUUID().toString();
			prefs.edit().putString("uuid", sUUID).commit();
		}
		return sUUID;
	}

	public static String getMd5Str(String sText) {
		StringBuilder sb = new StringBuilder();
		try {
			// For a null sText, the exception is caught and "" is returned. Otherwise the result
			// is 32 lowercase hex digits.
			byte[] digest = MessageDigest.getInstance("MD5").digest(sText.getBytes(StandardCharsets.UTF_8));
			for (byte b : digest) {
				// Masking with 0xFF makes each byte unsigned, so -1 prints as "ff" and not as a
				// sign-extended value.
				sb.append(String.format("%02x", b & 0xFF));
			}
		} catch (Exception ex) {
			Log.e("IPLUG", getTime() + "getMd5Str: " + ex.getMessage());
		}
		return sb.toString();
	}

	public static long getCurrUTC() {
		// Whole seconds; the milliseconds are dropped.
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * The multipart/form-data body that uploads the firmware file from the app's assets to the
	 * plug's page at sUrl.
	 */
	public static byte[] downloadNewFirmware(String sUrl, Context context) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			// Builds the boundary line and the part headers, followed by the blank line that
			// separates the headers from the file bytes.
			String sHead = "--" + IPlugConst.BOUNDRY + IPlugConst.RETURN
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + IPlugConst.FIRMWARE_BIN + "\""
					+ IPlugConst.RETURN + "Content-Type: application/octet-stream" + IPlugConst.RETURN + IPlugConst.RETURN;
			body.write(sHead.getBytes(StandardCharsets.UTF_8));
			InputStream in = context.getAssets().open(IPlugConst.FIRMWARE_BIN);
			byte[] buf = new byte[4096];
			int iLen;
			// read returns -1 at the end of the asset. Each pass copies up to 4096 bytes.
			while ((iLen = in.read(buf)) > 0) {
				body.write(buf, 0, iLen);
			}
			in.close();
			// The closing boundary carries a trailing "--", which ends the multipart body.
			String sTail = IPlugConst.RETURN + "--" + IPlugConst.BOUNDRY + "--" + IPlugConst.RETURN;
			body.write(sTail.getBytes(StandardCharsets.UTF_8));
		} catch (Exception ex) {
			// sUrl appears only in this log. After a failure, the bytes written so far are still
			// returned, for example only the head if the asset cannot be opened.
			Log.e("IPLUG", getTime() + "downloadNewFirmware " + sUrl + ": " + ex.getMessage());
		}
		return body.toByteArray();
	}
}
