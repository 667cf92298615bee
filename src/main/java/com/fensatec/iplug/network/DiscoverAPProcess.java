/*
 * Runs plug commands one at a time on its own thread. Callers fill a template Command through the
 * setters and then call startThread, which queues a copy tagged with a handler category. run takes
 * one queued command per semaphore permit, sends it through process and posts the resulting
 * message code to that category's handler. Answers are kept in fields that handlers read through
 * the getters after the message arrives. setWifiManager must be called before any search, because
 * the broadcast address comes from its DHCP info.
 */
package com.fensatec.iplug.network;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fensatec.iplug.CommonFunction;
import com.fensatec.iplug.param.EncodeDecode;
import com.fensatec.iplug.param.IPlugConst;
import com.fensatec.iplug.param.IPlugDevice;
import com.fensatec.iplug.param.IPlugTimer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.Semaphore;

/**
 * The plug protocol: UDP datagrams to port DISCOVER_AP_PORT, each answered within
 * DISCOVER_AP_TIMEOUT_MS or sent again, DISCOVERY_RESEND_TIMES times at most.
 *
 * search      app to the broadcast address of the phone's Wi-Fi, plain text: "search \r\n"
 *             each plug answers, plain text, DISCOVERY_RSP_ITEMNUM items:
 *             "search <id> <address> <version> <timer count> <key>", the key KEYGEN_LENGTH long
 * command     app to the plug's address, ciphered by EncodeDecode keyed with that plug's key:
 *             "<id> <command> <arguments>\r\n"; the plug answers one line, ciphered the same way
 * AT command  app to the plug's address, EncodeDecode.encodeXor("AT+..."); answer decodeXor'ed
 *
 * Commands and answers (text in a field: spaces as FALSE_BLANK, empty as HYPHON; brightness of
 * a command in percent, of a status line 0 to 250):
 * readstatus = | setbrightness <0-100> 254
 *             "<command> <id> <name> <location> <version> <ON|OFF> <0-250> <timer count>
 *              <product> <state> <image> <info> <network> <utc>", READSTATUS_RSP_ITEMNUM items
 * setonoff <0|1> 254             "setonoff <id> <ON|OFF> <0-100>", SETONOFF_RSP_ITEMNUM items
 * setname <name> <location>      "setname <id> <name> <location>"
 * settime <utc>                  "settime <id> <clock before> <utc>", SETTIME_ITEMNUM items
 * gettimers <first> <end>        "gettimers <id> <n>" and n times GETTIMERS_ITEMNUM items:
 *                                " <timer id> <state> <utc> <0-100> <repeat> <r> <g> <b>"
 * settimer <timer id> <state> <utc> <0-100> <repeat>   "settimer <id> <timer id>";
 *             utc 0 deletes the timer, the later ones move down; timer ids 254 and 255 are the
 *             start and end of summer time
 * setrisetparam <latitude> <longitude>
 *             "setrisetparam <id> <latitude> <longitude> <sunrise utc> <sunset utc> <utc>",
 *             SETRISET_ITEMNUM items
 * setnet <ssid> <certificate> <key>   "setnet <id> <ssid>"
 * AT+SOCKB | AT+SOCKB=... | AT+TCPDISB=on     "+ok" or "+ok=<value>"
 */
public class DiscoverAPProcess extends Thread {

	private Context m_context = null;
	private WifiManager m_wifiManager = null;
	/**
	 * Indexed by category: 1 and 2 select the first two handlers, and any other category selects
	 * m_tlHandler.
	 */
	private Handler m_dcHandler = null;
	private Handler m_dsHandler = null;
	private Handler m_tlHandler = null;
	/**
	 * Shared by callers and the worker thread; every access synchronizes on the list itself.
	 */
	private final LinkedList<Command> m_queue = new LinkedList<Command>();
	/**
	 * Counts queued commands: startThread releases one permit per command it adds.
	 */
	private final Semaphore m_semaphore = new Semaphore(0);
	/**
	 * Changed only through the setters. Its values persist between startThread calls, so a command
	 * carries whatever earlier setters left there.
	 */
	private final Command m_cmd = new Command();

	/**
	 * Each search or status read replaces this vector as a whole, so a reader holding the old
	 * reference keeps a complete list.
	 */
	private Vector<IPlugDevice> m_deviceVector = new Vector<IPlugDevice>();
	/**
	 * Grows with every gettimers answer until clearTimerVector replaces it.
	 */
	private Vector<IPlugTimer> m_timerVector = new Vector<IPlugTimer>();
	/**
	 * The whole setbrightness answer re-joined with blanks, or "" when the plug did not answer.
	 */
	private String m_sRepsDevSet = "";
	private int m_iRspBrightness = 0;
	/**
	 * The plug's clock minus the UTC that was sent, taken from the settime answer.
	 */
	private int m_iUTCTimeDiff = 0;
	private int m_iTimerCounter = 0;
	private long m_lSunRiseUtc = 0;
	private long m_lSunSetUtc = 0;
	/**
	 * The answer to AT+SOCKB, or "" when there was no answer.
	 */
	private String m_sSockB = "";

	/** What one startThread call sends: the values set up to that call. */
	private static class Command implements Cloneable {
		/**
		 * With NO_CATEGORY, process sends nothing and returns -1, so no message is posted.
		 */
		int iSendType = IPlugConst.NO_CATEGORY;
		/**
		 * Overwritten by startThread with the caller's category.
		 */
		int iCategory = 1;
		String sDevId = "";
		String sIpAddr = "";
		String sKey = "";
		int iOnOff = 0;
		int iBrightness = 0;
		String sName = "";
		String sLocation = "";
		int iStartTimerId = 0;
		int iEndTimerId = 0;
		int iTimerId = 0;
		int iTimerState = 0;
		String sTimerUTC = "0";
		String sTimerIlluminate = "0";
		int iTimerRepeat = 0;
		double dLatitude = 0;
		double dLongitude = 0;
		int iDayLightId = 0;
		String sCertificate = "";
		String sSsid = "";
		String sPasswd = "";

		/**
		 * A shallow clone is enough, because every field is a primitive or an immutable String.
		 */
		Command copy() {
			try {
				return (Command) clone();
			} catch (CloneNotSupportedException ex) {
				throw new IllegalStateException(ex);
			}
		}
	}

	public DiscoverAPProcess() {
	}

	public void run() {
		while (true) {
			Command cmd;
			try {
				// Blocks until startThread releases a permit. Because each permit follows one add,
				// removeFirst finds a command.
				m_semaphore.acquire();
				synchronized (m_queue) {
					cmd = m_queue.removeFirst();
				}
			} catch (Exception ex) {
				Log.e("IPLUG", CommonFunction.getTime() + "DiscoverAPProcess run: " + ex.getMessage());
				continue;
			}
			int iWhat;
			try {
				// Socket failures and malformed numbers in an answer all land in the catch below.
				iWhat = process(cmd);
			} catch (Exception ex) {
				Log.e("IPLUG", CommonFunction.getTime() + "DiscoverAPProcess send " + cmd.iSendType + ": " + ex.getMessage());
				// A failed status search reports AP_READ_STATUS_START_FAILED. Any other failure
				// posts the same end message as a success, and the stored answer fields keep their
				// earlier values.
				iWhat = (cmd.iSendType == IPlugConst.DISCOVERY_READSTATUS_CATEGORY) ? IPlugConst.AP_READ_STATUS_START_FAILED
						: endMessage(cmd.iSendType);
			}
			Handler handler = getHandler(cmd.iCategory);
			// -1 means there is nothing to report; a command whose category has no registered
			// handler is dropped.
			if (iWhat >= 0 && handler != null) {
				Message message = new Message();
				message.what = iWhat;
				handler.sendMessage(message);
			}
		}
	}

	/** Sends one command and keeps its answer; returns the message for the handler. */
	int process(Command cmd) throws Exception {
		switch (cmd.iSendType) {
			case IPlugConst.DISCOVERY_CATEGORY:
				// A plain search reports a result when at least one plug answered, and a timeout
				// otherwise.
				return search() > 0 ? IPlugConst.AP_SEARCH_RESULT : IPlugConst.AP_SEARCH_TIMEOUT;
			case IPlugConst.DISCOVERY_READSTATUS_CATEGORY:
				// The first step of reading status: the plugs must be found before each one is
				// read.
				return search() > 0 ? IPlugConst.AP_READ_STATUS_START : IPlugConst.AP_SEARCH_FAILED;
			case IPlugConst.NO_CATEGORY:
				return -1;
			case IPlugConst.SOCKB_REQUEST_CATEGORY:
				m_sSockB = sendAT(cmd, IPlugConst.SOCKB);
				return endMessage(cmd.iSendType);
			case IPlugConst.SOCKB_SET_CATEGORY:
				sendAT(cmd, IPlugConst.SOCKB_SET);
				return endMessage(cmd.iSendType);
			case IPlugConst.TCPDISB_SET_CATEGORY:
				sendAT(cmd, IPlugConst.TCPDISB_SET);
				return endMessage(cmd.iSendType);
			default:
				break;
		}
		// Null for send types that have no text form, so nothing is sent.
		String sCommand = commandText(cmd);
		if (sCommand == null) {
			return -1;
		}
		// Null when no answer came in any attempt. Each branch below checks for null, keeping the
		// previous values.
		String[] items = sendCommand(cmd, sCommand);
		switch (cmd.iSendType) {
			case IPlugConst.READ_STATUS_CATEGORY:
				setStatus(cmd, items);
				break;
			case IPlugConst.SET_BRIGHTNESS_CATEGORY:
				m_sRepsDevSet = (items == null) ? "" : String.join(IPlugConst.BLANK, items);
				break;
			case IPlugConst.SET_ONOFF_CATEGORY:
				if (items != null && items.length >= IPlugConst.SETONOFF_RSP_ITEMNUM) {
					// In an answer such as "setonoff <id> ON 80", items[3] is the brightness in
					// percent, here 80.
					m_iRspBrightness = Integer.parseInt(items[3]);
				}
				break;
			case IPlugConst.SET_TIME_CATEGORY:
				if (items != null && items.length >= IPlugConst.SETTIME_ITEMNUM) {
					// If the plug's clock read 1000 and the sent UTC was 1003, the difference is
					// -3.
					m_iUTCTimeDiff = (int) (Long.parseLong(items[2]) - Long.parseLong(items[3]));
				}
				break;
			case IPlugConst.GET_TIMERS_CATEGORY:
				addTimers(cmd, items);
				break;
			case IPlugConst.SET_RISE_SET_CATEGORY:
				if (items != null && items.length >= IPlugConst.SETRISET_ITEMNUM) {
					m_lSunRiseUtc = Long.parseLong(items[4]);
					m_lSunSetUtc = Long.parseLong(items[5]);
				}
				break;
			default:
				break;
		}
		return endMessage(cmd.iSendType);
	}

	/**
	 * Gives the completion message for each send type. The DISCOVERY entry is reached only from
	 * run's failure path.
	 */
	private static int endMessage(int iSendType) {
		switch (iSendType) {
			case IPlugConst.DISCOVERY_CATEGORY: return IPlugConst.AP_SEARCH_TIMEOUT;
			case IPlugConst.READ_STATUS_CATEGORY: return IPlugConst.AP_READ_STATUS_RESULT;
			case IPlugConst.SET_BRIGHTNESS_CATEGORY: return IPlugConst.READ_STATUS_SUCC;
			case IPlugConst.SET_ONOFF_CATEGORY: return IPlugConst.SET_ONOFF_END;
			case IPlugConst.SET_NAME_CATEGORY: return IPlugConst.SET_NAME_SUCC;
			case IPlugConst.SET_TIME_CATEGORY: return IPlugConst.SET_TIME_END;
			case IPlugConst.GET_TIMERS_CATEGORY: return IPlugConst.GET_TIMERS_RESULT;
			case IPlugConst.SET_TIMER_GET_TIMERS_CATEGORY: return IPlugConst.SET_TIMER_END;
			case IPlugConst.DELETE_TIMER_CATEGORY: return IPlugConst.DELETE_TIMER_END;
			case IPlugConst.RESET_TIMER_CATEGORY: return IPlugConst.RESET_TIMER_END;
			case IPlugConst.SET_RISE_SET_CATEGORY: return IPlugConst.SUN_RISET_END;
			case IPlugConst.SET_TIMER_DAYLIGHT_CATEGORY: return IPlugConst.SET_DAYLIGHT_END;
			case IPlugConst.AP_RESTART_CATEGORY: return IPlugConst.END_SEND_AP_RESTART;
			case IPlugConst.SOCKB_REQUEST_CATEGORY: return IPlugConst.REQUEST_SOCKB_END;
			case IPlugConst.SOCKB_SET_CATEGORY: return IPlugConst.SET_SOCKB_END;
			case IPlugConst.TCPDISB_SET_CATEGORY: return IPlugConst.SET_TCPDISB_END;
			default: return -1;
		}
	}

	static String commandText(Command cmd) {
		switch (cmd.iSendType) {
			case IPlugConst.READ_STATUS_CATEGORY:
				return IPlugConst.READ_STATUS;
			case IPlugConst.SET_BRIGHTNESS_CATEGORY:
				// The percent goes out unscaled, followed by MAX_BRIGHTNESS.
				return IPlugConst.SET_BRIGHTNESS + cmd.iBrightness + " " + IPlugConst.MAX_BRIGHTNESS;
			case IPlugConst.SET_ONOFF_CATEGORY:
				// 1 turns the plug on; any other value turns it off.
				return (cmd.iOnOff == 1) ? IPlugConst.TURN_ON : IPlugConst.TURN_OFF;
			case IPlugConst.SET_NAME_CATEGORY:
				// Escaping blanks and replacing empty values with HYPHON keeps each value as one
				// blank-separated item.
				return IPlugConst.SET_NAME + field(cmd.sName) + " " + field(cmd.sLocation);
			case IPlugConst.SET_TIME_CATEGORY:
				// The time is read when the worker sends the command, not when it was queued.
				return IPlugConst.SET_TIME + CommonFunction.getCurrUTC();
			case IPlugConst.GET_TIMERS_CATEGORY:
				return IPlugConst.GET_TIMERS + cmd.iStartTimerId + " " + cmd.iEndTimerId;
			case IPlugConst.SET_TIMER_GET_TIMERS_CATEGORY:
			case IPlugConst.RESET_TIMER_CATEGORY:
				// Both types send the same text and differ only in the end message that is posted.
				return IPlugConst.SET_TIMER + cmd.iTimerId + " " + cmd.iTimerState + " " + cmd.sTimerUTC + " "
						+ cmd.sTimerIlluminate + " " + cmd.iTimerRepeat;
			case IPlugConst.DELETE_TIMER_CATEGORY:
				return IPlugConst.SET_TIMER + cmd.iTimerId + " 0 0 0 0";
			case IPlugConst.SET_TIMER_DAYLIGHT_CATEGORY:
				// 254 takes the summer-time start; any other id takes the end. Both values are
				// read at send time and are 0 in a zone without summer time.
				long lUtc = (cmd.iDayLightId == 254) ? CommonFunction.g_lSummerTimeStart : CommonFunction.g_lSummerTimeEnd;
				return IPlugConst.SET_TIMER + cmd.iDayLightId + " 1 " + lUtc + " 0 0";
			case IPlugConst.SET_RISE_SET_CATEGORY:
				// Doubles print through Double.toString, so 48.1 is sent as "48.1".
				return IPlugConst.SUN_RISESET + " " + cmd.dLatitude + " " + cmd.dLongitude;
			case IPlugConst.AP_RESTART_CATEGORY:
				return IPlugConst.AP_RESTART + field(cmd.sSsid) + " " + field(cmd.sCertificate) + " " + field(cmd.sPasswd);
			default:
				return null;
		}
	}

	/**
	 * "Living room" becomes "Living" + FALSE_BLANK + "room"; null or "" becomes HYPHON.
	 */
	private static String field(String sText) {
		if (sText == null || sText.isEmpty()) {
			return IPlugConst.HYPHON;
		}
		return sText.replace(IPlugConst.BLANK, IPlugConst.FALSE_BLANK);
	}

	/**
	 * Undoes field, so a stored value equal to HYPHON reads back as "".
	 */
	private static String text(String sField) {
		return sField.equals(IPlugConst.HYPHON) ? "" : sField.replace(IPlugConst.FALSE_BLANK, IPlugConst.BLANK);
	}

	/** Broadcasts the search and fills the device vector from the answers; returns their count. */
	private int search() throws Exception {
		// Answers are collected in a new vector and swapped in at the end, so readers never see a
		// half-filled list.
		Vector<IPlugDevice> found = new Vector<IPlugDevice>();
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setBroadcast(true);
			byte[] request = (IPlugConst.SEARCH_AP + IPlugConst.RETURN).getBytes(StandardCharsets.UTF_8);
			DatagramPacket packet = new DatagramPacket(request, request.length, getBroadcastAddress(), IPlugConst.DISCOVER_AP_PORT);
			// A new round is sent only while nothing has been found. Each round listens for its
			// full timeout, so several plugs can answer.
			for (int i = 0; i < IPlugConst.DISCOVERY_RESEND_TIMES && found.isEmpty(); i++) {
				socket.send(packet);
				long lEnd = System.currentTimeMillis() + IPlugConst.DISCOVER_AP_TIMEOUT_MS;
				String sReply;
				// receive returns null once the round's deadline has passed, which ends the round.
				while ((sReply = receive(socket, lEnd)) != null) {
					IPlugDevice device = parseSearch(sReply);
					// A plug that answers twice, or in two rounds, is kept once, by device id.
					if (device != null && !contains(found, device.getDevid())) {
						found.add(device);
					}
				}
			}
		} finally {
			socket.close();
		}
		// The vector is replaced even when empty, so a search with no answers clears the plug
		// list.
		setDeviceVector(found);
		return found.size();
	}

	private static boolean contains(Vector<IPlugDevice> devices, String sDevId) {
		for (IPlugDevice device : devices) {
			if (device.getDevid().equals(sDevId)) {
				return true;
			}
		}
		return false;
	}

	/** The search answer as a plug that is not read yet: on/off -1, brightness "-1". */
	static IPlugDevice parseSearch(String sReply) {
		// trim drops the trailing CR LF before splitting on single blanks.
		String[] items = sReply.trim().split(IPlugConst.BLANK);
		// items[0] is compared with the trimmed SEARCH_AP, so the blank and line end that the
		// request carries do not matter.
		if (items.length != IPlugConst.DISCOVERY_RSP_ITEMNUM || !items[0].equals(IPlugConst.SEARCH_AP.trim())
				|| items[5].length() != IPlugConst.KEYGEN_LENGTH) {
			return null;
		}
		IPlugDevice device = new IPlugDevice();
		device.setDevid(items[1]);
		device.setIpAddr(items[2]);
		device.setVersion(items[3]);
		device.setTimerCount(Integer.parseInt(items[4]));
		device.setKey(items[5]);
		// -1 and "-1" mark a plug whose status has not been read yet.
		device.setOnOff(-1);
		device.setBrightness("-1");
		device.setSource(IPlugConst.DEVICE_FROM_AP);
		return device;
	}

	/** The status line of a plug, brightness turned from 0-250 into percent. */
	static IPlugDevice parseStatus(String[] items) {
		if (items == null || items.length < IPlugConst.READSTATUS_RSP_ITEMNUM) {
			return null;
		}
		IPlugDevice device = new IPlugDevice();
		device.setDevid(items[1]);
		device.setName(text(items[2]));
		device.setLocation(text(items[3]));
		device.setVersion(items[4]);
		// Any value other than "ON" counts as off.
		device.setOnOff(items[5].equals("ON") ? 1 : 0);
		// 125 becomes 125*100/250 = 50. Integer division truncates, so 249 becomes 99.
		device.setBrightness(Integer.toString(Integer.parseInt(items[6]) * 100 / 250));
		device.setTimerCount(Integer.parseInt(items[7]));
		device.setProduct(text(items[8]));
		device.setState(Integer.parseInt(items[9]));
		device.setImage(text(items[10]));
		device.setInfo(text(items[11]));
		device.setSource(IPlugConst.DEVICE_FROM_AP);
		return device;
	}

	private void setStatus(Command cmd, String[] items) {
		Vector<IPlugDevice> devices = new Vector<IPlugDevice>();
		IPlugDevice device = parseStatus(items);
		// Kept only if the answer names the plug that was asked. Otherwise the stored vector
		// becomes empty. Address and key come from the command, because the status line does not
		// carry them.
		if (device != null && device.getDevid().equals(cmd.sDevId)) {
			device.setIpAddr(cmd.sIpAddr);
			device.setKey(cmd.sKey);
			devices.add(device);
		}
		setDeviceVector(devices);
	}

	private void setDeviceVector(Vector<IPlugDevice> devices) {
		// Taken uninterruptibly, so an interrupt cannot skip the swap; the permit is held only for
		// the assignment.
		CommonFunction.g_semDevice.acquireUninterruptibly();
		m_deviceVector = devices;
		CommonFunction.g_semDevice.release();
	}

	private void addTimers(Command cmd, String[] items) {
		// Fewer than three items means there is no count to read.
		if (items == null || items.length < 3) {
			return;
		}
		int iCount = Integer.parseInt(items[2]);
		// Bounded by both the stated count and the items actually present: timer i starts at 3 +
		// i*GETTIMERS_ITEMNUM, and a timer whose items are cut off is skipped.
		for (int i = 0; i < iCount && 3 + (i + 1) * IPlugConst.GETTIMERS_ITEMNUM <= items.length; i++) {
			int k = 3 + i * IPlugConst.GETTIMERS_ITEMNUM;
			IPlugTimer timer = new IPlugTimer();
			timer.setId(Integer.parseInt(items[k]));
			timer.setState(Integer.parseInt(items[k + 1]));
			timer.setUTCTime(Long.parseLong(items[k + 2]));
			timer.setBrightness(Integer.parseInt(items[k + 3]));
			// The plug sends one value, so illuminate mirrors brightness, and on/off is 1 only for
			// brightness above 0.
			timer.setIlluminate(timer.getBrightness());
			timer.setOnOff(timer.getBrightness() > 0 ? 1 : 0);
			timer.setRepeatTime(Integer.parseInt(items[k + 4]));
			timer.setR(Integer.parseInt(items[k + 5]));
			timer.setG(Integer.parseInt(items[k + 6]));
			timer.setB(Integer.parseInt(items[k + 7]));
			timer.setDevid(cmd.sDevId);
			timer.setIpAddr(cmd.sIpAddr);
			timer.setKey(cmd.sKey);
			m_timerVector.add(timer);
			// The same object goes into both vectors, so a change to it shows in both.
			CommonFunction.g_timerVector.add(timer);
		}
	}

	/** Sends a ciphered command to the plug; returns the items of its answer, or null. */
	private String[] sendCommand(Command cmd, String sCommand) throws Exception {
		EncodeDecode encodeDecode = EncodeDecode.getInstance();
		// The shared encoder is keyed with this plug's key before each encode.
		encodeDecode.setKeyGen(cmd.sKey);
		byte[] request = encodeDecode.encode(cmd.sDevId + IPlugConst.BLANK + sCommand + IPlugConst.RETURN);
		byte[] reply = exchange(cmd, request);
		if (reply == null) {
			return null;
		}
		// NUL bytes are removed before trimming and splitting, so padding does not become items.
		String sReply = encodeDecode.decode(reply).replace("\0", "").trim();
		Log.i("IPLUG", CommonFunction.getTime() + "reply: " + sReply);
		return sReply.split(IPlugConst.BLANK);
	}

	private String sendAT(Command cmd, String sCommand) throws Exception {
		EncodeDecode encodeDecode = EncodeDecode.getInstance();
		// AT commands are not keyed; ISO_8859_1 maps each character of the encoded text to one
		// byte and back.
		byte[] reply = exchange(cmd, encodeDecode.encodeXor(sCommand).getBytes(StandardCharsets.ISO_8859_1));
		if (reply == null) {
			return "";
		}
		return encodeDecode.decodeXor(new String(reply, StandardCharsets.ISO_8859_1)).trim();
	}

	private byte[] exchange(Command cmd, byte[] request) throws Exception {
		// A fresh socket on a free local port, closed in finally on every path.
		DatagramSocket socket = new DatagramSocket();
		try {
			DatagramPacket packet = new DatagramPacket(request, request.length,
					InetAddress.getByName(cmd.sIpAddr), IPlugConst.DISCOVER_AP_PORT);
			// Returns the first datagram that arrives, resending up to DISCOVERY_RESEND_TIMES
			// times; each attempt gets its own full timeout.
			for (int i = 0; i < IPlugConst.DISCOVERY_RESEND_TIMES; i++) {
				socket.send(packet);
				byte[] reply = receiveBytes(socket, System.currentTimeMillis() + IPlugConst.DISCOVER_AP_TIMEOUT_MS);
				if (reply != null) {
					return reply;
				}
			}
		} finally {
			socket.close();
		}
		Log.i("IPLUG", CommonFunction.getTime() + "no reply from " + cmd.sIpAddr);
		return null;
	}

	private static String receive(DatagramSocket socket, long lEnd) throws Exception {
		byte[] reply = receiveBytes(socket, lEnd);
		return (reply == null) ? null : new String(reply, StandardCharsets.UTF_8);
	}

	private static byte[] receiveBytes(DatagramSocket socket, long lEnd) throws Exception {
		// A deadline that has already passed returns null without waiting.
		long lLeft = lEnd - System.currentTimeMillis();
		if (lLeft <= 0) {
			return null;
		}
		// A datagram longer than 2048 bytes is cut to the buffer.
		byte[] buf = new byte[2048];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		// Set to the time that is left, so a round never runs past its deadline. lLeft is above 0
		// here, so the timeout is never 0, which would mean waiting forever.
		socket.setSoTimeout((int) lLeft);
		try {
			socket.receive(packet);
		} catch (SocketTimeoutException ex) {
			return null;
		}
		// Copies only the received length, not the whole buffer.
		byte[] reply = new byte[packet.getLength()];
		System.arraycopy(buf, 0, reply, 0, reply.length);
		return reply;
	}

	/** The broadcast address of the network that the phone's Wi-Fi is on. */
	private InetAddress getBroadcastAddress() throws Exception {
		DhcpInfo dhcp = m_wifiManager.getDhcpInfo();
		int iBroadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++) {
			quads[k] = (byte) ((iBroadcast >> (k * 8)) & 0xFF);
		}
		return InetAddress.getByAddress(quads);
	}

	private Handler getHandler(int iCategory) {
		if (iCategory == 1) {
			return m_dcHandler;
		} else if (iCategory == 2) {
			return m_dsHandler;
		}
		return m_tlHandler;
	}

	public void startThread(int iCategory) {
		// The command is copied, so setter calls made after this one cannot change it.
		Command cmd = m_cmd.copy();
		cmd.iCategory = iCategory;
		synchronized (m_queue) {
			m_queue.add(cmd);
		}
		// Released after the add, so run always finds the command when it acquires.
		m_semaphore.release();
	}

	public void setContext(Context context) {
		this.m_context = context;
	}

	/**
	 * Must be set before any search, because getBroadcastAddress reads its DHCP info.
	 */
	public void setWifiManager(WifiManager wifiManager) {
		this.m_wifiManager = wifiManager;
	}

	/**
	 * Categories other than 1 to 3 are ignored here, while getHandler sends them to m_tlHandler.
	 */
	public void setHandler(Handler handler, int iCategory) {
		if (iCategory == 1) {
			this.m_dcHandler = handler;
		} else if (iCategory == 2) {
			this.m_dsHandler = handler;
		} else if (iCategory == 3) {
			this.m_tlHandler = handler;
		}
	}

	/**
	 * The setters change only the template; the values take effect at the next startThread.
	 */
	public void setSendType(int iSendType) { m_cmd.iSendType = iSendType; }
	public void setDevId(String sDevId) { m_cmd.sDevId = sDevId; }
	public void setAPIpAddr(String sIpAddr) { m_cmd.sIpAddr = sIpAddr; }
	public void setSearchKey(String sKey) { m_cmd.sKey = sKey; }
	public void setOnOff(int iOnOff) { m_cmd.iOnOff = iOnOff; }
	public void setBrightness(int iBrightness) { m_cmd.iBrightness = iBrightness; }
	public void setDeviceName(String sName) { m_cmd.sName = sName; }
	public void setDeviceLocation(String sLocation) { m_cmd.sLocation = sLocation; }
	public void setStartTimerId(int iId) { m_cmd.iStartTimerId = iId; }
	public void setEndTimerId(int iId) { m_cmd.iEndTimerId = iId; }
	public void setTimerID(int iId) { m_cmd.iTimerId = iId; }
	public void setTimerState(int iState) { m_cmd.iTimerState = iState; }
	public void setTimerUTC(String sUtc) { m_cmd.sTimerUTC = sUtc; }
	public void setTimerIlluminate(String sIlluminate) { m_cmd.sTimerIlluminate = sIlluminate; }
	public void setTimerRepeat(int iRepeat) { m_cmd.iTimerRepeat = iRepeat; }
	public void setLatitude(double dLatitude) { m_cmd.dLatitude = dLatitude; }
	public void setLongitude(double dLongitude) { m_cmd.dLongitude = dLongitude; }
	public void setDayLightId(int iId) { m_cmd.iDayLightId = iId; }
	public void setCertificate(String sCertificate) { m_cmd.sCertificate = sCertificate; }
	public void setSsidAPRst(String sSsid) { m_cmd.sSsid = sSsid; }
	public void setPasswdAPRst(String sPasswd) { m_cmd.sPasswd = sPasswd; }

	/** The full count of timers that the coming gettimers batches cover. */
	public void setTimerCounter(int iCounter) { m_iTimerCounter = iCounter; }

	/**
	 * The vector from the last search or status read; it is replaced, not changed in place.
	 */
	public Vector<IPlugDevice> getDeviceVector() { return m_deviceVector; }
	public String getRepsDevSet() { return m_sRepsDevSet; }
	public int getRspBrightness() { return m_iRspBrightness; }
	public int getUTCTimeDiff() { return m_iUTCTimeDiff; }
	public Vector<IPlugTimer> getTimerVector() { return m_timerVector; }
	/**
	 * Swaps in a new empty vector; a reference a caller already holds, and
	 * CommonFunction.g_timerVector, are left as they were.
	 */
	public void clearTimerVector() { m_timerVector = new Vector<IPlugTimer>(); }
	public long getSunRiseUtcTime() { return m_lSunRiseUtc; }
	public long getSunSetUtcTime() { return m_lSunSetUtc; }
	public String getSockB() { return m_sSockB; }
}
