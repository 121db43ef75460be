// Stands in for the app's servers (its weather server, the weather agency, the pollen map, the live cameras, the ping
// and the policy page) for runs on this machine: one HTTP proxy on 127.0.0.1 (the JVM's http.proxyHost/http.proxyPort),
// answering what stubs-contract.md says from the request, the clock (Japan time) and the tables of its data folder:
//   cameras.csv  the live cameras (loc4.zip, the camera hosts); missing: loc4.zip and every camera answer 404
//   forecast.csv the agency's offices and areas (forecasts, warnings, radar, UV, weekly page); missing: those answer 404
//   week.csv     the weekly page's areas; warnings.csv  warnings per office (missing: none)
//   typhoons.csv the typhoons (missing: "[]"); pollen.csv the pollen map's regions; policy.txt the policy text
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

	void serve(Socket s) {
		try (s) {
			InputStream in = s.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) >= 0 && head.size() < 65536) {
				head.write(c);
				String t = head.size() >= 4 ? new String(head.toByteArray(), head.size() - 4, 4, StandardCharsets.ISO_8859_1) : "";
				if (t.endsWith("\r\n\r\n") || t.endsWith("\n\n")) break;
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
				int e = target.length();
				for (char x : new char[] {'/', '?'}) {
					int i = target.indexOf(x, 7);
					if (i >= 0 && i < e) e = i;
				}
				host = target.substring(7, e);
				target = target.substring(e);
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
		String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : "Service Unavailable";
		out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	static void text(OutputStream out, String type, String body) throws IOException {
		if (body == null) notFound(out);
		else send(out, 200, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static void image(OutputStream out, byte[] img) throws IOException {
		if (img == null) notFound(out);
		else send(out, 200, img[0] == (byte) 0x89 ? "image/png" : "image/jpeg", img);
	}

	static void notFound(OutputStream out) throws IOException {
		send(out, 404, "text/plain", "Not Found".getBytes(StandardCharsets.ISO_8859_1));
	}

	void route(OutputStream out, String host, String path, Map<String, String> q) throws IOException {
		String m;
		switch (host) {
			case "weather-server.example":
			case "weatherserver.example":
			case "weather-service.example":
				if (!path.startsWith(APP)) {
					notFound(out);
					return;
				}
				m = path.substring(APP.length());
				String id = q.getOrDefault("id", "");
				if (m.equals("loc4.zip")) {
					byte[] zip = loc4();
					if (zip == null) notFound(out);
					else send(out, 200, "application/zip", zip);
				} else if (m.equals("getwarn.php")) text(out, "application/json", weather.warnings(id));
				else if (m.equals("getrader.php")) text(out, "text/plain", weather.radarList(id));
				else if (m.equals("getuvarea.php")) text(out, "text/plain", weather.uv(id));
				else if (m.equals("gettyphoon.php")) text(out, "application/json", weather.typhoons());
				else if (m.equals("entrycam.php") && q.containsKey("camera")) {
					synchronized (views) {
						views.add(new Object[] {q.get("camera"), now().getHour()});
					}
					text(out, "text/plain", "1");
				} else if (m.equals("getranking.php") && (id.equals("all") || id.equals("near"))) text(out, "text/plain", ranking(id.equals("near")));
				else if (m.matches("(radar|nowcast)/\\d{3}/([01]\\d|2[0-3])[0-5]\\d\\.png")) image(out, weather.radarPicture(m));
				else if (m.matches("typhoon/\\d+\\.png")) image(out, weather.typhoonPicture(m.substring(8, m.length() - 4)));
				else notFound(out);
				return;
			case "www.jma.go.jp":
				if ((m = match(path, "/bosai/forecast/data/forecast/(\\d{6})\\.json")) != null) text(out, "application/json", weather.forecast(Integer.parseInt(m)));
				else if ((m = match(path, "/bosai/forecast/data/overview_forecast/(\\d{6})\\.json")) != null) text(out, "application/json", weather.overview(Integer.parseInt(m)));
				else if ((m = match(path, "/bosai/forecast/data/timeseries/(\\d{6}_\\d+)\\.json")) != null) text(out, "application/json", weather.timeSeries(m));
				else if (path.equals("/jp/week/") || path.equals("/jp/week/index.html")) text(out, "text/html", weather.weekPage());
				else if ((m = match(path, "/jp/week/img/(\\d{3})\\.png")) != null) image(out, weather.icon(Integer.parseInt(m)));
				else if (path.equals("/jp/yoho/images/000_telop_today.png")) image(out, weather.telop());
				else notFound(out);
				return;
			case "kafun.taiki.go.jp":
				m = match(path, "/Gazou/Map/Wind/mw(\\d{12})\\.png");
				image(out, m == null ? null : weather.pollen(m));
				return;
			case "ping-service.example":
				if ((m = match(path, "/android/(.+)\\.action")) != null) {
					synchronized (pings) {
						pings.add(now() + " " + m + " " + q.keySet());
					}
					text(out, "text/plain", "OK");
				} else notFound(out);
				return;
			case "policy-host.example":
				File f = new File(data, "policy.txt");
				if (!path.equals("/liveweather/server/v2017/policy.php") || !f.isFile()) {
					notFound(out);
					return;
				}
				StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>プライバシーポリシー</title></head><body>\n");
				for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
					if (!l.isBlank()) b.append("<p>").append(l.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</p>\n");
				}
				text(out, "text/html", b.append("</body></html>\n").toString());
				return;
			default:
				camera(out, host, path);
		}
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

	/** a live camera of the table: p and s stream JPEG frames, c answers one; down ones refuse, withdrawn ones are gone */
	void camera(OutputStream out, String host, String path) throws IOException {
		List<String[]> cams = table("cameras.csv");
		String[] cam = null;
		for (String[] c : cams == null ? new ArrayList<String[]>() : cams) {
			if (c.length > 10 && c[2].equalsIgnoreCase(host) && c[10].indexOf('x') < 0) cam = c;
		}
		if (cam == null) {
			notFound(out);
		} else if (cam[10].indexOf('d') >= 0) {
			send(out, 503, "text/plain", "Service Unavailable".getBytes(StandardCharsets.ISO_8859_1));
		} else if (path.startsWith("/-wvhttp-01-/image.cgi")) {
			image(out, frame(cam, shots.merge(host, 1, Integer::sum)));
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
			notFound(out);
		}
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
