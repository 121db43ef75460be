// Stands in for the app's servers (weather server, weather agency, pollen map, live cameras, ping, policy page) for runs
// on this machine: the weather content. A day of an area comes from its latitude, the date and the area code (a seasonal
// curve and a fixed pseudo-random draw), so every reply agrees.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Weather {
	/**
	 * Only these five weather codes are ever drawn, while the agency's forecasts use many more,
	 * such as 102 or 201.
	 */
	static final int[] CODES = {100, 101, 200, 300, 400};
	static final String[] NAMES = {"晴れ", "晴れ時々くもり", "くもり", "雨", "雪"};
	static final String[] DIRS = {"北", "北東", "東", "南東", "南", "南西", "西", "北西"};

	final StubServer server;

	Weather(StubServer server) {
		this.server = server;
	}

	/** the forecast areas of an office in forecast order (office,publishingOffice,targetArea,areaName,lat) */
	List<String[]> areas(int office) {
		return server.rows("forecast.csv", office);
	}

	static String areaCode(List<String[]> as, int i) {
		return String.format("%06d", Integer.parseInt(as.get(i)[0]) + 10 * (i + 1));
	}

	static long mix(long z) {
		z += 0x9E3779B97F4A7C15L;
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return (z ^ (z >>> 31)) >>> 1;
	}

	/** one day of an area: {code index, min, max, pop, wind direction, strong wind} */
	static int[] day(List<String[]> as, int i, LocalDate d) {
		long h = mix(Long.parseLong(areaCode(as, i)) * 1000003L + d.toEpochDay());
		double lat = Double.parseDouble(as.get(i)[4]);
		double amp = 6 + 0.35 * (lat - 26);
		double mean = 23 - 0.85 * (lat - 26) - amp * Math.cos(2 * Math.PI * (d.getDayOfYear() - 25) / 365.0) + h % 5 - 2;
		int k = (int) ((h >>> 8) % 10);
		int c = k < 3 ? 0 : k < 5 ? 1 : k < 7 ? 2 : mean < 3 ? 4 : 3;
		return new int[] {c, (int) Math.round(mean - 4), (int) Math.round(mean + (c < 2 ? 5 : c == 2 ? 3 : 1)),
				new int[] {0, 10, 30, 70, 60}[c] + (int) ((h >>> 16) % 3) * 10, (int) ((h >>> 24) % 8), (h >>> 32) % 4 == 0 ? 1 : 0};
	}

	static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	static String list(List<String> items, boolean quote) {
		StringBuilder b = new StringBuilder("[");
		for (String s : items) b.append(b.length() > 1 ? "," : "").append(quote ? q(s) : s);
		return b.append("]").toString();
	}

	static String iso(LocalDate d, int hour) {
		return String.format("%sT%02d:00:00+09:00", d, hour);
	}

	static String area(String name, String code) {
		return "{\"area\":{\"name\":" + q(name) + ",\"code\":" + q(code) + "}";
	}

	/** the two-part forecast: three days of every area, six-hour pops, min/max pairs; seven days of the first area */
	String forecast(int office) {
		List<String[]> as = areas(office);
		if (as.isEmpty()) return null;
		ZonedDateTime now = StubServer.now();
		LocalDate t = now.toLocalDate();
		// The report time is the current hour here, whereas the agency issues these forecasts at
		// 5, 11 and 17 o'clock.
		String head = "{\"publishingOffice\":" + q(as.get(0)[1]) + ",\"reportDatetime\":" + q(iso(t, now.getHour())) + ",\"timeSeries\":[";
		List<String> days = new ArrayList<>(), pops = new ArrayList<>(), temps = new ArrayList<>();
		List<String> popTimes = new ArrayList<>();
		for (int s = now.getHour() / 6; s < 8; s++) popTimes.add(iso(t.plusDays(s / 4), s % 4 * 6));
		for (int i = 0; i < as.size(); i++) {
			String code = areaCode(as, i);
			List<String> c = new ArrayList<>(), w = new ArrayList<>(), wi = new ArrayList<>(), p = new ArrayList<>(), tp = new ArrayList<>();
			for (int d = 0; d < 3; d++) {
				int[] x = day(as, i, t.plusDays(d));
				c.add("" + CODES[x[0]]);
				w.add(NAMES[x[0]]);
				wi.add(DIRS[x[4]] + "の風" + (x[5] == 1 ? "　やや強く" : ""));
				if (d < 2) {
					tp.add("" + x[1]);
					tp.add("" + x[2]);
				}
			}
			for (int s = now.getHour() / 6; s < 8; s++) p.add("" + Math.min(100, day(as, i, t.plusDays(s / 4))[3] + (s % 4 == 2 ? 10 : 0)));
			String a = area(as.get(i)[3], code);
			days.add(a + ",\"weatherCodes\":" + list(c, true) + ",\"weathers\":" + list(w, true) + ",\"winds\":" + list(wi, true) + "}");
			pops.add(a + ",\"pops\":" + list(p, true) + "}");
			temps.add(a + ",\"temps\":" + list(tp, true) + "}");
		}
		StringBuilder b = new StringBuilder("[").append(head);
		b.append("{\"timeDefines\":").append(list(List.of(iso(t, now.getHour()), iso(t.plusDays(1), 0), iso(t.plusDays(2), 0)), true));
		b.append(",\"areas\":").append(list(days, false)).append("},");
		b.append("{\"timeDefines\":").append(list(popTimes, true)).append(",\"areas\":").append(list(pops, false)).append("},");
		b.append("{\"timeDefines\":").append(list(List.of(iso(t, 0), iso(t, 9), iso(t.plusDays(1), 0), iso(t.plusDays(1), 9)), true));
		b.append(",\"areas\":").append(list(temps, false)).append("}]},");
		// part 1: the week of the first area
		List<String> times = new ArrayList<>();
		List<List<String>> v = new ArrayList<>();
		for (int k = 0; k < 9; k++) v.add(new ArrayList<>());
		for (int d = 0; d < 7; d++) {
			int[] x = day(as, 0, t.plusDays(d));
			times.add(iso(t.plusDays(d), 0));
			String[] vals = {"" + CODES[x[0]], "" + x[3], d < 3 ? "A" : d < 5 ? "B" : "C", "" + x[1], "" + (x[1] + 2), "" + (x[1] - 2), "" + x[2], "" + (x[2] + 3), "" + (x[2] - 3)};
			for (int k = 0; k < 9; k++) v.get(k).add(vals[k]);
		}
		String a = area(as.get(0)[3], areaCode(as, 0));
		b.append(head).append("{\"timeDefines\":").append(list(times, true)).append(",\"areas\":[").append(a);
		b.append(",\"weatherCodes\":").append(list(v.get(0), true)).append(",\"pops\":").append(list(v.get(1), true));
		b.append(",\"reliabilities\":").append(list(v.get(2), true)).append("}]},{\"timeDefines\":").append(list(times, true)).append(",\"areas\":[").append(a);
		String[] keys = {"tempsMin", "tempsMinUpper", "tempsMinLower", "tempsMax", "tempsMaxUpper", "tempsMaxLower"};
		for (int k = 0; k < 6; k++) b.append(",").append(q(keys[k])).append(":").append(list(v.get(k + 3), true));
		// The weekly part closes without the tempAverage and precipAverage blocks that the
		// agency's forecast JSON carries after its time series.
		return b.append("}]}]}]").toString();
	}

	String overview(int office) {
		List<String[]> as = areas(office);
		if (as.isEmpty()) return null;
		ZonedDateTime now = StubServer.now();
		LocalDate t = now.toLocalDate();
		StringBuilder text = new StringBuilder();
		boolean rain = false;
		for (int i = 0; i < as.size(); i++) {
			int[] d0 = day(as, i, t), d1 = day(as, i, t.plusDays(1));
			rain |= d0[0] >= 3;
			text.append(text.length() > 0 ? "\n\n" : "").append(as.get(i)[3]).append("は、今日は").append(NAMES[d0[0]])
					.append("、明日は").append(NAMES[d1[0]]).append("でしょう。");
		}
		return "{\"publishingOffice\":" + q(as.get(0)[1]) + ",\"reportDatetime\":" + q(iso(t, now.getHour())) + ",\"targetArea\":" + q(as.get(0)[2])
				+ ",\"headlineText\":" + q(rain ? as.get(0)[2] + "では、雨や雪の降る所があるでしょう。" : "") + ",\"text\":" + q(text.toString()) + "}";
	}

	/** "office_area": three-hourly temperatures and weather of that area from the next three hours on */
	String timeSeries(String id) {
		int office = Integer.parseInt(id.substring(0, 6)), i = Integer.parseInt(id.substring(7));
		List<String[]> as = areas(office);
		if (i >= as.size()) return null;
		ZonedDateTime h = StubServer.now().truncatedTo(ChronoUnit.HOURS);
		h = h.plusHours(3 - h.getHour() % 3);
		List<String> times = new ArrayList<>(), temps = new ArrayList<>(), ws = new ArrayList<>();
		for (int k = 0; k < 8; k++, h = h.plusHours(3)) {
			int[] x = day(as, i, h.toLocalDate());
			times.add(iso(h.toLocalDate(), h.getHour()));
			temps.add("" + Math.round(x[1] + (x[2] - x[1]) * (1 - Math.cos(2 * Math.PI * (h.getHour() - 5) / 24.0)) / 2));
			ws.add(NAMES[x[0]]);
		}
		return "{\"publishingOffice\":" + q(as.get(i)[1]) + ",\"area\":{\"name\":" + q(as.get(i)[3]) + ",\"code\":" + q(areaCode(as, i))
				+ "},\"timeDefines\":" + list(times, true) + ",\"temps\":" + list(temps, true) + ",\"weathers\":" + list(ws, true) + "}";
	}

	String warnings(String id) {
		if (!id.matches("\\d{1,7}")) return null;
		int office = Integer.parseInt(id);
		List<String[]> as = areas(office);
		if (as.isEmpty()) return null;
		List<String> names = new ArrayList<>();
		String text = "";
		for (String[] r : server.rows("warnings.csv", office)) {
			names = List.of(r[1].split("\\|"));
			text = r[2];
		}
		return "{\"office\":" + q(as.get(0)[2]) + ",\"warnings\":" + list(names, true) + ",\"text\":" + q(text) + "}";
	}

	/** id: the area index digit, then the office */
	String[] areaOf(String id) {
		List<String[]> as = id.matches("\\d{2,7}") ? areas(Integer.parseInt(id.substring(1))) : List.of();
		return id.length() > 1 && id.charAt(0) - '0' < as.size() ? as.get(id.charAt(0) - '0') : null;
	}

	/** past frames and forecast frames up to an hour ahead, five minutes apart */
	String radarList(String id) {
		String[] a = areaOf(id);
		if (a == null) return null;
		String nnn = String.format("%03d", Integer.parseInt(a[0]) / 1000);
		ZonedDateTime t = StubServer.now().truncatedTo(ChronoUnit.MINUTES);
		t = t.minusMinutes(t.getMinute() % 5);
		List<String> urls = new ArrayList<>();
		for (int k = -2; k <= 12; k++) {
			urls.add(String.format("%s%s/%s/%tH%<tM.png", StubServer.APP_URL, k <= 0 ? "radar" : "nowcast", nnn, t.plusMinutes(5 * k)));
		}
		return String.join(",", urls);
	}

	/** "radar/NNN/HHMM.png": rain cells of the area drifting east with the time */
	byte[] radarPicture(String m) {
		int nnn = Integer.parseInt(m.replaceAll("\\D*(\\d{3})/.*", "$1"));
		String hhmm = m.replaceAll(".*/(\\d{4})\\.png", "$1");
		int minutes = Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(2));
		boolean obs = m.startsWith("radar");
		return StubServer.picture("png", 240, 240, new Color(225, 235, 215), g -> {
			for (int k = 0; k < 4; k++) {
				long h = mix(nnn * 7L + k);
				g.setColor(new Color(40, 90 + k * 30, 230));
				int r = 15 + (int) (h % 25);
				g.fillOval((int) ((h >>> 8) % 240 + minutes / 5 * 4) % 280 - 40, (int) ((h >>> 20) % 200), 2 * r, 2 * r);
			}
			g.setColor(Color.BLACK);
			g.drawString(String.format("%03d %s:%s %s", nnn, hhmm.substring(0, 2), hhmm.substring(2), obs ? "obs" : "fcst"), 8, 20);
		});
	}

	/** one line per hour of today: the clear-sky UV index for the area's latitude, month and hour, and its band */
	String uv(String id) {
		String[] a = areaOf(id);
		if (a == null) return null;
		double lat = Math.toRadians(Double.parseDouble(a[4]));
		LocalDate mid = StubServer.now().toLocalDate().withDayOfMonth(15);
		double decl = Math.toRadians(23.44 * Math.sin(2 * Math.PI * (mid.getDayOfYear() - 81) / 365.0));
		StringBuilder b = new StringBuilder();
		for (int h = 0; h < 24; h++) {
			double e = Math.sin(lat) * Math.sin(decl) + Math.cos(lat) * Math.cos(decl) * Math.cos(Math.toRadians(15 * (h - 12)));
			int uv = (int) Math.round(11.5 * Math.pow(Math.max(0, e), 2.5));
			b.append(String.format("%02d時 %d %s\n", h, uv, uv < 3 ? "弱い" : uv < 6 ? "中程度" : uv < 8 ? "強い" : uv < 11 ? "非常に強い" : "極端に強い"));
		}
		return b.toString();
	}

	/** the typhoons of the table, issued at the last three-hour mark */
	String typhoons() {
		ZonedDateTime t = StubServer.now().truncatedTo(ChronoUnit.HOURS);
		t = t.minusHours(t.getHour() % 3);
		Map<String, List<String>> tracks = new LinkedHashMap<>();
		for (String[] r : server.rows("typhoons.csv", null)) {
			ZonedDateTime at = t.plusHours(Integer.parseInt(r[1]));
			tracks.computeIfAbsent(r[0], k -> new ArrayList<>(List.of(list(List.of("日時", "中心位置", "中心気圧", "最大風速"), true))))
					.add(list(List.of((r[1].equals("0") ? "実況 " : "予報 ") + at.getDayOfMonth() + "日" + at.getHour() + "時",
							"北緯" + r[2] + "度 東経" + r[3] + "度", r[4] + "hPa", r[5] + "m/s"), true));
		}
		List<String> out = new ArrayList<>();
		for (Map.Entry<String, List<String>> e : tracks.entrySet()) {
			String title = String.format("台風第%s号 令和%d年%d月%d日%d時発表", e.getKey(), t.getYear() - 2018, t.getMonthValue(), t.getDayOfMonth(), t.getHour());
			out.add("{\"title\":" + q(title) + ",\"image\":" + q(StubServer.APP_URL + "typhoon/" + e.getKey() + ".png") + ",\"rows\":" + list(e.getValue(), false) + "}");
		}
		return list(out, false);
	}

	/** the track of typhoon N on 120-150E, 15-45N */
	byte[] typhoonPicture(String number) {
		List<int[]> pts = new ArrayList<>();
		for (String[] r : server.rows("typhoons.csv", Integer.parseInt(number))) pts.add(new int[] {(int) ((Double.parseDouble(r[3]) - 120) * 8), (int) ((45 - Double.parseDouble(r[2])) * 8)});
		if (pts.isEmpty()) return null;
		return StubServer.picture("png", 240, 240, new Color(200, 225, 250), g -> {
			g.setColor(new Color(120, 170, 90));
			g.fillPolygon(new int[] {80, 92, 120, 160, 168, 172, 204, 172, 160, 156, 128, 96, 78}, new int[] {112, 108, 92, 80, 56, 28, 12, -4, 24, 56, 64, 80, 92}, 13);
			g.setColor(Color.RED);
			for (int i = 0; i < pts.size(); i++) {
				int[] p = pts.get(i);
				g.drawOval(p[0] - 6 - i * 3, p[1] - 6 - i * 3, 12 + i * 6, 12 + i * 6);
				if (i > 0) g.drawLine(pts.get(i - 1)[0], pts.get(i - 1)[1], p[0], p[1]);
			}
			g.setColor(Color.BLACK);
			g.drawString("T" + number, 8, 20);
		});
	}

	/** the weekly page: its text, a date row and one row per area, seven days from today */
	String weekPage() {
		LocalDate t = StubServer.now().toLocalDate();
		StringBuilder rows = new StringBuilder(), telop = new StringBuilder();
		for (String[] w : server.rows("week.csv", null)) {
			List<String[]> as = areas(Integer.parseInt(w[1]));
			if (as.isEmpty()) continue;
			rows.append("<tr><td rowspan=\"2\" class=\"area\">").append(w[0]).append("</td>");
			for (int d = 0; d < 7; d++) {
				int[] x = day(as, 0, t.plusDays(d));
				if (d == 0) telop.append(w[0]).append("は").append(NAMES[x[0]]).append("、最高気温").append(x[2]).append("度。");
				rows.append(String.format("<td><img src=\"img/%d.png\" title=\"%s\"><br><span class=\"mintemp\">%d</span>/<span class=\"maxtemp\">%d</span><br><span class=\"pop\">%d</span></td>",
						CODES[x[0]], NAMES[x[0]], x[1], x[2], x[3]));
			}
			rows.append("</tr>\n<tr></tr>\n");
		}
		StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>週間天気予報</title></head><body>\n");
		b.append("<p><pre class=\"textframe\">").append(t.getMonthValue()).append("月").append(t.getDayOfMonth()).append("日の天気。").append(telop).append("</pre></p>\n");
		b.append("<table>\n<tr><th class=\"weekday\">日付</th>");
		for (int d = 0; d < 7; d++) {
			LocalDate x = t.plusDays(d);
			b.append("<th class=\"weekday\">").append(x.getDayOfMonth()).append("<br>").append("月火水木金土日".charAt(x.getDayOfWeek().getValue() - 1)).append("</th>");
		}
		return b.append("</tr>\n").append(rows).append("</table>\n<div id=\"explain\">日付の下は天気、最低/最高気温(度)、降水確率(%)</div>\n</body></html>\n").toString();
	}

	/** a weather icon: sun, cloud, rain or snow */
	byte[] icon(int code) {
		int c = -1;
		for (int i = 0; i < CODES.length; i++) if (CODES[i] == code) c = i;
		if (c < 0) return null;
		int k = c;
		return StubServer.picture("png", 48, 40, Color.WHITE, g -> {
			if (k < 2) {
				g.setColor(Color.ORANGE);
				g.fillOval(4, 4, 24, 24);
			}
			if (k > 0) {
				g.setColor(k > 1 ? Color.GRAY : Color.LIGHT_GRAY);
				g.fillOval(16, 12, 28, 18);
			}
			g.setColor(k == 4 ? Color.CYAN : Color.BLUE);
			for (int i = 0; k >= 3 && i < 3; i++) g.fillRect(20 + i * 8, 32, 3, 6);
		});
	}

	/** today's telop: one square per weekly area, coloured by its weather */
	byte[] telop() {
		LocalDate t = StubServer.now().toLocalDate();
		List<String[]> w = server.rows("week.csv", null);
		Color[] colors = {Color.ORANGE, Color.YELLOW, Color.GRAY, Color.BLUE, Color.CYAN};
		return StubServer.picture("png", 320, 200, new Color(235, 245, 255), g -> {
			g.setColor(Color.BLACK);
			g.drawString(t.toString(), 8, 20);
			for (int i = 0; i < w.size(); i++) {
				List<String[]> as = areas(Integer.parseInt(w.get(i)[1]));
				if (as.isEmpty()) continue;
				int[] x = day(as, 0, t);
				g.setColor(colors[x[0]]);
				g.fillRect(250 - i * 22, 30 + i * 14, 18, 12);
			}
		});
	}

	/** "YYYYMMDDHHRR": the pollen map of region RR at that hour, or null for a region without data */
	byte[] pollen(String m) {
		String name = null;
		for (String[] r : server.rows("pollen.csv", Integer.parseInt(m.substring(10)))) name = r[1];
		int hour = Integer.parseInt(m.substring(8, 10));
		if (name == null || hour < 1 || hour > 24) return null;
		String label = String.format("%s (%s)  %s-%s-%s %02d:00", name, m.substring(10), m.substring(0, 4), m.substring(4, 6), m.substring(6, 8), hour);
		Color[] levels = {Color.WHITE, Color.BLUE, Color.YELLOW, Color.RED, new Color(128, 0, 128)};
		return StubServer.picture("png", 320, 240, new Color(210, 230, 210), g -> {
			for (int i = 0; i < 24; i++) {
				g.setColor(levels[(int) (mix(Long.parseLong(m) * 31 + i) % 5)]);
				g.fillOval(20 + i % 6 * 48, 40 + i / 6 * 45, 20, 20);
			}
			g.setColor(Color.BLACK);
			g.drawString(label, 8, 20);
		});
	}
}
