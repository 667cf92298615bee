/*
 * Stand-in for the Wi-Fi smart plugs (a device, not rebuilt here): one process that answers as
 * several plugs on this machine, each on its own loopback address, speaking the app's plug
 * protocol as DiscoverAPProcess describes it at its top. Each plug keeps what it is sent (on/off,
 * brightness, name, location, clock, timers, network, AT settings) and answers from that; each
 * has an HTTP endpoint on port 80 of its address that takes a firmware upload and from then on
 * reports the version that the uploaded file's name gives.
 *
 * Run alone: java stubs/standin/PlugStandIn.java   (as root, for port 80)
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlugStandIn {

	public static final int PORT = 5000;
	public static final String SEARCH_ADDRESS = "127.0.0.1";
	private static final byte[] IV = {0x4A, (byte) 0xB6, (byte) 0x86, 0x6D, 0x0D, (byte) 0x9E, (byte) 0x8E, (byte) 0xE7,
			(byte) 0x99, 0x31, 0x64, (byte) 0xB3, (byte) 0x88, 0x5A, (byte) 0xA7, (byte) 0xE6};

	/** One timer slot: state, start (UTC seconds), brightness 0-100 (0 = off), repeat seconds; its colour is always sent as 0 0 0. */
	public static class Timer {
		public int state;
		public long utc;
		public int brightness;
		public int repeat;

		public Timer(int state, long utc, int brightness, int repeat) {
			this.state = state;
			this.utc = utc;
			this.brightness = brightness;
			this.repeat = repeat;
		}
	}

	/** One plug and everything it has been told. */
	public static class Plug {
		public final String id;
		public final String address;
		public final String key;
		public String name = "";
		public String location = "";
		public String version;
		public boolean on = true;
		public int brightness = 100;
		public long clockOffset = 0;
		public String network = "";
		public String netKey = "";
		public String certificate = "";
		public String sockB = "TCP,36988,0.0.0.0";
		public String tcpDisB = "off";
		public double latitude;
		public double longitude;
		public final List<Timer> timers = new ArrayList<Timer>();
		public final Map<Integer, Long> daylight = new HashMap<Integer, Long>();
		private DatagramSocket socket;
		private HttpServer http;

		public Plug(String id, String address, String version) {
			this.id = id;
			this.address = address;
			this.version = version;
			StringBuilder sb = new StringBuilder();
			Random random = new Random(id.hashCode());
			String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
			for (int i = 0; i < 80; i++) {
				sb.append(chars.charAt(random.nextInt(chars.length())));
			}
			key = sb.toString();
		}

		/** Takes the firmware endpoint down, as a plug whose upload page does not answer. */
		public void stopHttp() {
			http.stop(0);
		}

		public synchronized long now() {
			return System.currentTimeMillis() / 1000 + clockOffset;
		}
	}

	private final List<Plug> plugs = new ArrayList<Plug>();
	private DatagramSocket searchSocket;
	private volatile boolean running;
	private final List<Thread> threads = new ArrayList<Thread>();

	public PlugStandIn(List<Plug> plugs) {
		this.plugs.addAll(plugs);
	}

	public List<Plug> getPlugs() {
		return plugs;
	}

	public Plug plug(String id) {
		for (Plug plug : plugs) {
			if (plug.id.equals(id)) {
				return plug;
			}
		}
		return null;
	}

	public synchronized void start() throws Exception {
		running = true;
		searchSocket = new DatagramSocket(null);
		searchSocket.setReuseAddress(true);
		searchSocket.bind(new InetSocketAddress(SEARCH_ADDRESS, PORT));
		listen(searchSocket, null);
		for (Plug plug : plugs) {
			plug.socket = new DatagramSocket(null);
			plug.socket.setReuseAddress(true);
			plug.socket.bind(new InetSocketAddress(plug.address, PORT));
			listen(plug.socket, plug);
			startHttp(plug);
		}
	}

	public synchronized void stop() {
		running = false;
		if (searchSocket != null) {
			searchSocket.close();
		}
		for (Plug plug : plugs) {
			if (plug.socket != null) {
				plug.socket.close();
			}
			if (plug.http != null) {
				plug.http.stop(0);
			}
		}
		for (Thread thread : threads) {
			try {
				thread.join(2000);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
		threads.clear();
	}

	private void listen(final DatagramSocket socket, final Plug plug) {
		Thread thread = new Thread(() -> {
			byte[] buf = new byte[2048];
			while (running) {
				try {
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					socket.receive(packet);
					byte[] data = new byte[packet.getLength()];
					System.arraycopy(buf, 0, data, 0, data.length);
					if (plug == null) {
						answerSearch(data, packet);
					} else {
						byte[] reply = answer(plug, data);
						if (reply != null) {
							socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
						}
					}
				} catch (SocketException ex) {
					return;
				} catch (Exception ex) {
					System.err.println("plug stand-in: " + ex);
				}
			}
		}, "plug-" + (plug == null ? "search" : plug.id));
		thread.setDaemon(true);
		thread.start();
		threads.add(thread);
	}

	private void answerSearch(byte[] data, DatagramPacket from) throws Exception {
		if (!new String(data, StandardCharsets.UTF_8).trim().equals("search")) {
			return;
		}
		for (Plug plug : plugs) {
			String reply;
			synchronized (plug) {
				reply = "search " + plug.id + " " + plug.address + " " + plug.version + " " + plug.timers.size() + " " + plug.key;
			}
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			plug.socket.send(new DatagramPacket(bytes, bytes.length, from.getSocketAddress()));
		}
	}

	/** The answer to one datagram, or null when it is not for this plug. */
	static byte[] answer(Plug plug, byte[] data) throws Exception {
		String xor = xor(new String(data, StandardCharsets.ISO_8859_1));
		if (xor.startsWith("AT+")) {
			return xor(answerAT(plug, xor.trim())).getBytes(StandardCharsets.ISO_8859_1);
		}
		String text = new String(cipher(plug.key, Cipher.DECRYPT_MODE, data), StandardCharsets.UTF_8).replace("\0", "").trim();
		String[] words = text.split(" ");
		if (words.length < 2 || !words[0].equals(plug.id)) {
			return null;
		}
		String reply;
		synchronized (plug) {
			reply = execute(plug, words);
		}
		return reply == null ? null : cipher(plug.key, Cipher.ENCRYPT_MODE, reply.getBytes(StandardCharsets.UTF_8));
	}

	private static String answerAT(Plug plug, String command) {
		synchronized (plug) {
			if (command.equals("AT+SOCKB")) {
				return "+ok=" + plug.sockB;
			} else if (command.startsWith("AT+SOCKB=")) {
				plug.sockB = command.substring("AT+SOCKB=".length());
			} else if (command.startsWith("AT+TCPDISB=")) {
				plug.tcpDisB = command.substring("AT+TCPDISB=".length());
			} else {
				return "+ERR";
			}
			return "+ok";
		}
	}

	private static String execute(Plug plug, String[] w) {
		String id = plug.id;
		switch (w[1]) {
			case "readstatus":
				return status(plug, "readstatus");
			case "setbrightness":
				plug.brightness = Integer.parseInt(w[2]);
				plug.on = plug.brightness > 0;
				return status(plug, "setbrightness");
			case "setonoff":
				plug.on = w[2].equals("1");
				return "setonoff " + id + " " + (plug.on ? "ON" : "OFF") + " " + plug.brightness;
			case "setname":
				plug.name = text(w[2]);
				plug.location = text(w[3]);
				return "setname " + id + " " + field(plug.name) + " " + field(plug.location);
			case "settime":
				long before = plug.now();
				plug.clockOffset = Long.parseLong(w[2]) - System.currentTimeMillis() / 1000;
				return "settime " + id + " " + before + " " + w[2];
			case "gettimers":
				return getTimers(plug, Integer.parseInt(w[2]), Integer.parseInt(w[3]));
			case "settimer":
				setTimer(plug, Integer.parseInt(w[2]), Integer.parseInt(w[3]), Long.parseLong(w[4]),
						Integer.parseInt(w[5]), Integer.parseInt(w[6]));
				return "settimer " + id + " " + w[2];
			case "setrisetparam":
				plug.latitude = Double.parseDouble(w[2]);
				plug.longitude = Double.parseDouble(w[3]);
				long[] sun = sunTimes(plug.latitude, plug.longitude, plug.now());
				return "setrisetparam " + id + " " + w[2] + " " + w[3] + " " + sun[0] + " " + sun[1] + " " + plug.now();
			case "setnet":
				plug.network = text(w[2]);
				plug.certificate = text(w[3]);
				plug.netKey = text(w[4]);
				return "setnet " + id + " " + w[2];
			default:
				return null;
		}
	}

	private static String status(Plug plug, String command) {
		return command + " " + plug.id + " " + field(plug.name) + " " + field(plug.location) + " " + plug.version + " "
				+ (plug.on ? "ON" : "OFF") + " " + (plug.brightness * 250 / 100) + " " + plug.timers.size()
				+ " NB1000 1 - - " + field(plug.network) + " " + plug.now();
	}

	private static String getTimers(Plug plug, int first, int end) {
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (int i = first; i < end && i < plug.timers.size(); i++) {
			Timer t = plug.timers.get(i);
			sb.append(" ").append(i).append(" ").append(t.state).append(" ").append(t.utc).append(" ")
					.append(t.brightness).append(" ").append(t.repeat).append(" 0 0 0");
			count++;
		}
		return "gettimers " + plug.id + " " + count + sb;
	}

	/** utc 0 deletes the timer and moves the later ones down; 254 and 255 are summer time. */
	private static void setTimer(Plug plug, int timerId, int state, long utc, int brightness, int repeat) {
		if (timerId >= 254) {
			plug.daylight.put(timerId, utc);
		} else if (utc == 0) {
			if (timerId < plug.timers.size()) {
				plug.timers.remove(timerId);
			}
		} else if (timerId < plug.timers.size()) {
			plug.timers.set(timerId, new Timer(state, utc, brightness, repeat));
		} else {
			plug.timers.add(new Timer(state, utc, brightness, repeat));
		}
	}

	private static String field(String text) {
		return text.isEmpty() ? "-" : text.replace(" ", "&%!");
	}

	private static String text(String field) {
		return field.equals("-") ? "" : field.replace("&%!", " ");
	}

	static String xor(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			sb.append((char) (c ^ 0xC));
		}
		return sb.toString();
	}

	/** AES/CBC over each 16-byte block alone, keyed by 16 bytes of the 80-character key. */
	static byte[] cipher(String key80, int mode, byte[] data) throws Exception {
		byte[] keyBytes = key80.getBytes(StandardCharsets.US_ASCII);
		int pos = (keyBytes[3] + keyBytes[6] + keyBytes[9] - 0x60) / 6;
		SecretKeySpec key = new SecretKeySpec(keyBytes, pos, 16, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		int length = (data.length + 15) / 16 * 16;
		byte[] padded = new byte[length];
		System.arraycopy(data, 0, padded, 0, data.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < length; i += 16) {
			cipher.init(mode, key, new IvParameterSpec(IV));
			out.write(cipher.doFinal(padded, i, 16));
		}
		return out.toByteArray();
	}

	/** Today's sunrise and sunset in UTC seconds at the place (the sunrise equation). */
	static long[] sunTimes(double latitude, double longitude, long utc) {
		long day = Math.floorDiv(utc, 86400L) - 10957;
		double jStar = day - longitude / 360.0;
		double m = Math.toRadians((357.5291 + 0.98560028 * jStar) % 360);
		double c = 1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
		double lambda = Math.toRadians((Math.toDegrees(m) + c + 180 + 102.9372) % 360);
		double transit = 2451545.0 + jStar + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * lambda);
		double delta = Math.asin(Math.sin(lambda) * Math.sin(Math.toRadians(23.44)));
		double phi = Math.toRadians(latitude);
		double cosW = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(delta)) / (Math.cos(phi) * Math.cos(delta));
		double w = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosW))));
		long rise = Math.round((transit - w / 360 - 2440587.5) * 86400);
		long set = Math.round((transit + w / 360 - 2440587.5) * 86400);
		return new long[] {rise, set};
	}

	private void startHttp(final Plug plug) throws Exception {
		plug.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(plug.address), 80), 0);
		plug.http.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			Matcher matcher = Pattern.compile("filename=\"[^\"]*_V(\\d+)_(\\d+)[^\"]*\"").matcher(body);
			int code = 400;
			if (exchange.getRequestMethod().equals("POST") && matcher.find()) {
				synchronized (plug) {
					plug.version = "V" + matcher.group(1) + "." + matcher.group(2);
				}
				code = 200;
			}
			byte[] reply = (code == 200 ? "Update OK" : "Bad upload").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		plug.http.start();
	}

	/** Two plugs: one with no name and three timers, one named, older firmware (V2.33). */
	public static List<Plug> defaultPlugs() {
		List<Plug> list = new ArrayList<Plug>();
		Plug first = new Plug("ACCF23000001", "127.0.0.2", "V2.40");
		long start = (System.currentTimeMillis() / 1000 / 86400 + 20) * 86400;
		first.timers.add(new Timer(1, start + 7 * 3600 + 1800, 80, 86400));
		first.timers.add(new Timer(0, start + 22 * 3600, 0, 604800));
		first.timers.add(new Timer(1, start + 86400 + 6 * 3600, 50, 0));
		list.add(first);
		Plug second = new Plug("ACCF23000002", "127.0.0.3", "V2.33");
		second.name = "Desk Lamp";
		second.location = "Office";
		second.on = false;
		second.brightness = 60;
		list.add(second);
		return list;
	}

	public static void main(String[] args) throws Exception {
		PlugStandIn standIn = new PlugStandIn(defaultPlugs());
		standIn.start();
		for (Plug plug : standIn.getPlugs()) {
			System.out.println("plug " + plug.id + " at " + plug.address + ":" + PORT + " " + plug.version);
		}
		Thread.currentThread().join();
	}
}
