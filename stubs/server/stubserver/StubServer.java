// Stands in for the app's servers (weather server, weather agency, pollen map, live cameras, ping, policy page) for runs
// on this machine: one HTTP proxy on 127.0.0.1 (the JVM's http.proxyHost/http.proxyPort) answering every URL the app
// calls from the request, the clock (Japan time) and the tables of its data folder (their columns are in their # lines):
//   cameras.csv  the live cameras (loc4.zip, the camera hosts); missing: loc4.zip and every camera answer 404
//   forecast.csv the agency's offices and areas (forecasts, warnings, radar, UV, weekly page); missing: those answer 404
//   week.csv     the weekly page's areas; warnings.csv  warnings per office (missing: none)
//   typhoons.csv the typhoons (missing: "[]"); pollen.csv the pollen map's regions; policy.txt the policy page's text
package stubserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class StubServer {
	static final ZoneId JST = ZoneId.of("Asia/Tokyo");
	static final String APP = "/liveweather/server/v2022/";
	static final String APP_URL = "http://weather-server.example" + APP;

	final File data;
	final Weather weather;
	final ServerSocket server;
	final Set<Socket> open = ConcurrentHashMap.newKeySet();
	/** recorded camera views: name and hour of day */
	final List<Object[]> views = new ArrayList<>();
	final List<String> pings = new ArrayList<>();
	final Map<String, Integer> shots = new ConcurrentHashMap<>();

	StubServer(File data, int port) throws IOException {
		this.data = data;
		this.weather = new Weather(this);
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static StubServer start(File dataDir, int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		StubServer s = new StubServer(dataDir, port);
		daemon(() -> {
			while (!s.server.isClosed()) {
				try {
					Socket c = s.server.accept();
					s.open.add(c);
					daemon(() -> s.serve(c));
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
		return s;
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Socket c : open) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(new File(args.length > 0 ? args[0] : "stubs/server/data"), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("StubServer port " + s.port());
		Thread.sleep(Long.MAX_VALUE);
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	static ZonedDateTime now() {
		return ZonedDateTime.now(JST);
	}

	/** a table of the data folder: its rows split at commas, without blank and '#' lines; null when missing */
	List<String[]> table(String name) {
		File f = new File(data, name);
		if (!f.isFile()) return null;
		List<String[]> rows = new ArrayList<>();
		try {
			for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				if (!l.isBlank() && !l.startsWith("#")) rows.add(l.trim().split(",", -1));
			}
		} catch (IOException e) {
			return null;
		}
		return rows;
	}

	/** the rows of a table whose first column is that number (null: all); none when the table is missing */
	List<String[]> rows(String name, Integer key) {
		List<String[]> ret = new ArrayList<>(), all = table(name);
		for (String[] r : all == null ? ret : all) {
			if (key == null || Integer.parseInt(r[0]) == key) ret.add(r);
		}
		return ret;
	}

	void serve(Socket s) {
		try (s) {
			InputStream in = s.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int c, last = 0;
			while (last != 0x0D0A0D0A && (last & 0xFFFF) != 0x0A0A && head.size() < 65536 && (c = in.read()) >= 0) {
				head.write(c);
				last = last << 8 | c;
			}
			String[] lines = new String(head.toByteArray(), StandardCharsets.UTF_8).split("\r?\n");
			String line = lines[0];
			int sp = line.indexOf(' ');
			if (sp < 0) return;
			int hv = line.lastIndexOf(" HTTP/");
			String target = line.substring(sp + 1, hv > sp ? hv : line.length());
			String host = "";
			for (String h : lines) {
				if (h.regionMatches(true, 0, "Host:", 0, 5)) host = h.substring(5).trim();
			}
			if (target.regionMatches(true, 0, "http://", 0, 7)) {
				host = target.substring(7).replaceAll("[/?].*", "");
				target = target.substring(7 + host.length());
			}
			host = host.replaceAll(":\\d*$", "").toLowerCase();
			int qm = target.indexOf('?');
			String path = ("/" + (qm < 0 ? target : target.substring(0, qm))).replaceAll("/{2,}", "/");
			Map<String, String> q = new HashMap<>();
			if (qm >= 0) {
				for (String kv : target.substring(qm + 1).split("&")) {
					int e = kv.indexOf('=');
					String v = e < 0 ? "" : kv.substring(e + 1);
					q.put(e < 0 ? kv : kv.substring(0, e), v.indexOf('%') >= 0 ? URLDecoder.decode(v, StandardCharsets.UTF_8) : v);
				}
			}
			route(s.getOutputStream(), host, path, q);
		} catch (IOException | RuntimeException e) {
			// the client went away
		} finally {
			open.remove(s);
		}
	}

	static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 404 ? " Not Found" : " Service Unavailable") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	void route(OutputStream out, String host, String path, Map<String, String> q) throws IOException {
		Object r = camera(out, host, path);
		if (r instanceof Boolean) return;
		r = reply(host, path, q);
		if (r instanceof String) {
			String t = (String) r;
			send(out, 200, (t.startsWith("<") ? "text/html" : t.startsWith("{") || t.startsWith("[") ? "application/json" : "text/plain") + "; charset=UTF-8",
					t.getBytes(StandardCharsets.UTF_8));
		} else if (r != null) {
			byte[] b = (byte[]) r;
			send(out, 200, b[0] == (byte) 0x89 ? "image/png" : b[0] == 'P' ? "application/zip" : "image/jpeg", b);
		} else {
			send(out, 404, "text/plain", "Not Found".getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	/** what the servers answer but the camera streams: a String, a byte[] (a picture or the zip), or null (404) */
	Object reply(String host, String path, Map<String, String> q) throws IOException {
		String m, id = q.getOrDefault("id", "");
		if (host.matches("weather-server\\.example|weatherserver\\.example|weather-service\\.example") && path.startsWith(APP)) {
			m = path.substring(APP.length());
			if (m.equals("loc4.zip")) return loc4();
			if (m.equals("getwarn.php")) return weather.warnings(id);
			if (m.equals("getrader.php")) return weather.radarList(id);
			if (m.equals("getuvarea.php")) return weather.uv(id);
			if (m.equals("gettyphoon.php")) return weather.typhoons();
			if (m.equals("entrycam.php") && q.containsKey("camera")) {
				synchronized (views) {
					views.add(new Object[] {q.get("camera"), now().getHour()});
				}
				return "1";
			}
			if (m.equals("getranking.php") && id.matches("all|near")) return ranking(id.equals("near"));
			if (m.matches("(radar|nowcast)/\\d{3}/([01]\\d|2[0-3])[0-5]\\d\\.png")) return weather.radarPicture(m);
			if ((m = match(m, "typhoon/(\\d+)\\.png")) != null) return weather.typhoonPicture(m);
		} else if (host.equals("www.jma.go.jp")) {
			if ((m = match(path, "/bosai/forecast/data/forecast/(\\d{6})\\.json")) != null) return weather.forecast(Integer.parseInt(m));
			if ((m = match(path, "/bosai/forecast/data/overview_forecast/(\\d{6})\\.json")) != null) return weather.overview(Integer.parseInt(m));
			if ((m = match(path, "/bosai/forecast/data/timeseries/(\\d{6}_\\d)\\.json")) != null) return weather.timeSeries(m);
			if (path.matches("/jp/week/(index\\.html)?")) return weather.weekPage();
			if ((m = match(path, "/jp/week/img/(\\d{3})\\.png")) != null) return weather.icon(Integer.parseInt(m));
			if (path.equals("/jp/yoho/images/000_telop_today.png")) return weather.telop();
		} else if (host.equals("kafun.taiki.go.jp") && (m = match(path, "/Gazou/Map/Wind/mw(\\d{12})\\.png")) != null) {
			return weather.pollen(m);
		} else if (host.equals("ping-service.example") && (m = match(path, "/android/(.+)\\.action")) != null) {
			synchronized (pings) {
				pings.add(now() + " " + m + " " + q.keySet());
			}
			return "OK";
		} else if (host.equals("policy-host.example") && path.equals("/liveweather/server/v2017/policy.php") && new File(data, "policy.txt").isFile()) {
			StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>プライバシーポリシー</title></head><body>\n");
			for (String l : Files.readAllLines(new File(data, "policy.txt").toPath(), StandardCharsets.UTF_8)) {
				if (!l.isBlank() && !l.startsWith("#")) b.append("<p>").append(l.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</p>\n");
			}
			return b.append("</body></html>\n").toString();
		}
		return null;
	}

	static String match(String s, String regex) {
		java.util.regex.Matcher x = java.util.regex.Pattern.compile(regex).matcher(s);
		return x.matches() ? x.group(1) : null;
	}

	/** the camera table as the app's zip: one entry, rows joined by '^' */
	byte[] loc4() throws IOException {
		List<String[]> cams = table("cameras.csv");
		if (cams == null) return null;
		List<String> rows = new ArrayList<>();
		for (String[] c : cams) rows.add(String.join(",", c));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("encwork4/loc4dat.csv"));
			z.write(String.join("^", rows).getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		}
		return b.toByteArray();
	}

	/** the count of views counted, then the names most viewed first (near: views in this hour of day) */
	String ranking(boolean near) {
		Map<String, Integer> count = new LinkedHashMap<>();
		int n = 0;
		int hour = now().getHour();
		synchronized (views) {
			for (Object[] v : views) {
				if (near && (Integer) v[1] != hour) continue;
				count.merge((String) v[0], 1, Integer::sum);
				n++;
			}
		}
		List<String> names = new ArrayList<>(count.keySet());
		names.sort((a, b) -> count.get(b) - count.get(a));
		names.add(0, "" + n);
		return String.join("\n", names);
	}

	/** a live camera of the table: p and s stream JPEG frames, c answers one, a down one refuses; TRUE when it answered */
	Boolean camera(OutputStream out, String host, String path) throws IOException {
		String[] cam = null;
		for (String[] c : rows("cameras.csv", null)) {
			if (c.length > 10 && c[2].equalsIgnoreCase(host) && c[10].indexOf('x') < 0) cam = c;
		}
		if (cam == null) return null;
		if (cam[10].indexOf('d') >= 0) {
			send(out, 503, "text/plain", "Service Unavailable".getBytes(StandardCharsets.ISO_8859_1));
		} else if (path.startsWith("/-wvhttp-01-/image.cgi")) {
			byte[] jpg = frame(cam, shots.merge(host, 1, Integer::sum));
			send(out, 200, "image/jpeg", jpg);
		} else if (path.equals("/nphMotionJpeg") || path.equals("/" + cam[6])) {
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\nCache-Control: no-cache\r\n"
					+ "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			try {
				// each frame in its own read: the app drops what follows a frame's end in the same read
				for (int n = 1; !server.isClosed(); n++) {
					Thread.sleep(250);
					byte[] jpg = frame(cam, n);
					out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.write(jpg);
					out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				}
			} catch (InterruptedException e) {
			}
		} else {
			return null;
		}
		return Boolean.TRUE;
	}

	/** a 320x240 JPEG: sky by the hour, a building, a car that moves with the frame number, the camera and the frame */
	static byte[] frame(String[] cam, int n) {
		ZonedDateTime t = now();
		boolean night = t.getHour() < 5 || t.getHour() >= 19;
		int seed = Math.abs(cam[1].hashCode());
		return picture("jpg", 320, 240, night ? new Color(20, 24, 60) : new Color(120, 180, 235), g -> {
			g.setColor(new Color(90 + seed % 60, 110, 90));
			g.fillRect(0, 170, 320, 70);
			g.setColor(new Color(150, 140 + seed % 50, 130));
			g.fillRect(40 + seed % 120, 70, 80, 100);
			g.setColor(Color.RED);
			g.fillOval((n * 12) % 340 - 20, 185, 30, 16);
			g.setColor(Color.WHITE);
			label(g, cam[1], cam[2], 8, 20);
			g.drawString(String.format("#%d  %tT", n, t), 8, 40);
		});
	}

	/** draws text, or the fallback when the fonts here lack its characters */
	static void label(Graphics2D g, String text, String fallback, int x, int y) {
		g.drawString(g.getFont().canDisplayUpTo(text) < 0 ? text : fallback, x, y);
	}

	static byte[] picture(String format, int w, int h, Color bg, Consumer<Graphics2D> draw) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(bg);
		g.fillRect(0, 0, w, h);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
		draw.accept(g);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, format, b);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return b.toByteArray();
	}
}
