/*
 * Stand-in for the three outside servers the app talks to, which cannot be had here:
 *  - the NextBus public XML feed, http://webservices.nextbus.com/service/publicXMLFeed (routeList, routeConfig,
 *    predictions by r+s or by stopId, predictionsForMultiStops, schedule, vehicleLocations);
 *  - the nearby-stops location API, R.string.stop_api_url = http://localhost/api/stops (JSON);
 *  - the error-log API, R.string.log_api_url = http://localhost/api/log (form POST of `message`).
 * It serves the made-up agency in stubs/server/data/bronx.txt; every answer is computed from that data and the
 * clock, in the agency's time zone America/New_York. It listens on 127.0.0.1:80, which the app's host names
 * reach through -Djdk.net.hosts.file=stubs/hosts. Answers are gzip-compressed when the request sends
 * Accept-Encoding: gzip, plain otherwise.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.*;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public final class StandInServer {
	public static final ZoneId ZONE = ZoneId.of("America/New_York");
	/** Nearby stops are those within this many metres of the asked location. */
	public static final double WALKING_DISTANCE_M = 1000;
	static final String[] SERVICE_CLASSES = {"wkd", "sat", "sun"};
	static final int MAX_PREDICTIONS_PER_DIRECTION = 5;
	static final long REPORT_EVERY_MS = 15000;
	static final String UTF8 = "; charset=UTF-8";

	static final class Stop { String tag, title, lat, lon, id; }
	static final class Trip { String sc, tripTag, block, vehicle; int[] secs; }
	static final class Dir { String tag, title, name, ui; List<Stop> stops = new ArrayList<>(); List<Trip> trips = new ArrayList<>(); }
	static final class Route { String tag, title, color, opp; List<Stop> stops = new ArrayList<>(); List<Dir> dirs = new ArrayList<>(); }
	/** One trip run on one service day: its stop times as epoch ms, -1 where it skips the stop. */
	static final class Run { Trip trip; long[] at; }
	static final class FeedError extends RuntimeException { FeedError(String m) { super(m); } }

	private static StandInServer sInstance;
	private static final List<String> sLogged = Collections.synchronizedList(new ArrayList<String>());

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private String mAgency, mAgencyTitle, mScheduleClass;
	private final Map<String, Stop> mStops = new HashMap<>();
	private final Map<String, Route> mRoutes = new LinkedHashMap<>();
	private final Map<String, Dir> mDirs = new HashMap<>();

	/** Starts the server on 127.0.0.1:80 unless it already runs in this JVM; returns the running one. */
	public static synchronized StandInServer start() {
		if (sInstance == null) {
			try {
				sInstance = new StandInServer(new File(dataDir(), "bronx.txt"));
			} catch (IOException e) {
				throw new IllegalStateException("stand-in server could not start on 127.0.0.1:80", e);
			}
		}
		return sInstance;
	}

	public static synchronized void stop() {
		if (sInstance != null) {
			sInstance.mServer.stop(0);
			sInstance.mExecutor.shutdownNow();
			sInstance = null;
		}
	}

	/** The messages the error-log API received so far, oldest first. */
	public static List<String> loggedMessages() {
		synchronized (sLogged) {
			return new ArrayList<>(sLogged);
		}
	}

	public static void main(String[] args) {
		start();
		System.out.println("stand-in server on http://127.0.0.1:80 (data " + dataDir() + "); Ctrl-C stops it");
	}

	/** stubs/server/data under the working directory or the nearest parent holding it. */
	static File dataDir() {
		for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
			File f = new File(d, "stubs/server/data");
			if (f.isDirectory()) return f;
		}
		throw new IllegalStateException("stubs/server/data not found from " + System.getProperty("user.dir"));
	}

	private StandInServer(File data) throws IOException {
		load(data);
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	// ---- data ----

	private void load(File file) throws IOException {
		Route route = null;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|");
			if (f[0].equals("agency")) {
				mAgency = f[1]; mAgencyTitle = f[2]; mScheduleClass = f[3];
			} else if (f[0].equals("stop")) {
				Stop s = new Stop();
				s.tag = f[1]; s.title = f[2]; s.lat = f[3]; s.lon = f[4]; s.id = f[5];
				mStops.put(s.tag, s);
			} else if (f[0].equals("route")) {
				route = new Route();
				route.tag = f[1]; route.title = f[2]; route.color = f[3]; route.opp = f[4];
				mRoutes.put(route.tag, route);
			} else if (f[0].equals("dir")) {
				Dir d = new Dir();
				d.tag = f[1]; d.title = f[2]; d.name = f[3]; d.ui = f[4];
				for (String tag : f[5].split(" ")) {
					Stop s = mStops.get(tag);
					d.stops.add(s);
					if (!route.stops.contains(s)) route.stops.add(s);
				}
				route.dirs.add(d);
				mDirs.put(d.tag, d);
			} else if (f[0].equals("trips")) {
				Dir d = mDirs.get(f[1]);
				int n = route.dirs.indexOf(d), r = new ArrayList<>(mRoutes.keySet()).indexOf(route.tag) + 1;
				String[] offsets = f[6].split(" ");
				for (String sc : f[2].split(" ")) {
					for (int start = minutes(f[3]); start <= minutes(f[4]); start += Integer.parseInt(f[5])) {
						// Trips starting less than 100 minutes apart never share a vehicle or a block.
						Trip t = new Trip();
						t.sc = sc;
						t.tripTag = String.format("%s_%s_%02d%02d", d.tag, sc, start / 60, start % 60);
						t.vehicle = String.valueOf(1000 + 100 * r + 20 * n + start / 5 % 20);
						t.block = route.tag + "-" + (20 * n + start / 5 % 20 + 1);
						t.secs = new int[offsets.length];
						for (int k = 0; k < offsets.length; k++) {
							t.secs[k] = offsets[k].equals("--") ? -1 : (start + Integer.parseInt(offsets[k])) * 60;
						}
						d.trips.add(t);
					}
				}
			} else {
				throw new IOException("unknown line in " + file + ": " + line);
			}
		}
		for (Dir d : mDirs.values()) d.trips.sort(Comparator.comparingInt(t -> t.secs[0]));
	}

	private static int minutes(String hhmm) {
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
	}

	/** wkd, sat or sun. */
	public static String serviceClass(LocalDate date) {
		DayOfWeek d = date.getDayOfWeek();
		return d == DayOfWeek.SATURDAY ? "sat" : d == DayOfWeek.SUNDAY ? "sun" : "wkd";
	}

	/** The direction's trips on yesterday's, today's and tomorrow's service (each day by its service class). */
	private static List<Run> runs(Dir dir, long now) {
		List<Run> runs = new ArrayList<>();
		LocalDate today = Instant.ofEpochMilli(now).atZone(ZONE).toLocalDate();
		for (LocalDate date = today.minusDays(1); !date.isAfter(today.plusDays(1)); date = date.plusDays(1)) {
			long midnight = date.atStartOfDay(ZONE).toInstant().toEpochMilli();
			for (Trip t : dir.trips) {
				if (!t.sc.equals(serviceClass(date))) continue;
				Run run = new Run();
				run.trip = t;
				run.at = new long[t.secs.length];
				for (int k = 0; k < t.secs.length; k++) run.at[k] = t.secs[k] < 0 ? -1 : midnight + t.secs[k] * 1000L;
				runs.add(run);
			}
		}
		return runs;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), type = "text/plain", body;
		int code = 200;
		try {
			if (path.equals("/service/publicXMLFeed")) {
				type = "text/xml";
				body = feed(params(ex.getRequestURI().getRawQuery()), System.currentTimeMillis());
			} else if (path.equals("/api/stops")) {
				type = "application/json";
				body = nearby(params(ex.getRequestURI().getRawQuery()));
			} else if (path.equals("/api/log") && ex.getRequestMethod().equals("POST")) {
				String message = one(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)), "message");
				if (message != null) {
					sLogged.add(message);
					System.out.println("[stand-in log API] " + message);
				}
				code = message == null ? 400 : 200;
				body = message == null ? "message is required" : "OK";
			} else {
				code = 404;
				body = "not found: " + path;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			code = 500;
			type = "text/plain";
			body = String.valueOf(e);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
				gz.write(bytes);
			}
			bytes = bos.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", type + UTF8);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** Query or form pairs, URL-decoded; a key without '=' (such as the feed's verbose flag) maps to "". */
	private static Map<String, List<String>> params(String query) {
		Map<String, List<String>> map = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			map.computeIfAbsent(k, x -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static String one(Map<String, List<String>> p, String key) {
		return p.containsKey(key) ? p.get(key).get(0) : null;
	}

	/** Appends {@code <name k="v" ...>}, or {@code <name .../>} when empty, escaping the values. */
	static StringBuilder el(StringBuilder sb, String name, boolean empty, Object... kv) {
		sb.append('<').append(name);
		for (int i = 0; i < kv.length; i += 2) sb.append(' ').append(kv[i]).append("=\"").append(esc(String.valueOf(kv[i + 1]))).append('"');
		return sb.append(empty ? "/>\n" : ">");
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- NextBus feed ----

	private String feed(Map<String, List<String>> p, long now) {
		String head = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<body copyright=\"All data copyright " + esc(mAgencyTitle)
				+ " (stand-in) " + LocalDate.now(ZONE).getYear() + ".\">\n", cmd = one(p, "command");
		StringBuilder sb = new StringBuilder(head);
		try {
			if (!mAgency.equals(one(p, "a"))) throw new FeedError("Agency parameter \"a=" + one(p, "a") + "\" is not valid.");
			if ("routeList".equals(cmd)) {
				for (Route r : mRoutes.values()) el(sb, "route", true, "tag", r.tag, "title", r.title);
			} else if ("routeConfig".equals(cmd)) {
				routeConfig(sb, route(one(p, "r")), p.containsKey("terse"), p.containsKey("verbose"));
			} else if ("predictions".equals(cmd) && p.containsKey("stopId")) {
				String stopId = one(p, "stopId");
				int before = sb.length();
				for (Route r : mRoutes.values()) {
					for (Stop s : r.stops) if (s.id.equals(stopId)) predictions(sb, r, s, now);
				}
				if (sb.length() == before) throw new FeedError("Stop id \"" + stopId + "\" is not valid for agency " + mAgency + ".");
			} else if ("predictions".equals(cmd)) {
				Route r = route(one(p, "r"));
				predictions(sb, r, stop(r, one(p, "s")), now);
			} else if ("predictionsForMultiStops".equals(cmd)) {
				if (!p.containsKey("stops")) throw new FeedError("The stops parameter is required.");
				for (String rs : p.get("stops")) {
					String[] f = rs.split("\\|");
					if (f.length < 2) throw new FeedError("Stop parameter \"stops=" + rs + "\" is not valid.");
					Route r = route(f[0]);
					predictions(sb, r, stop(r, f[f.length - 1]), now);
				}
			} else if ("schedule".equals(cmd)) {
				schedule(sb, route(one(p, "r")));
			} else if ("vehicleLocations".equals(cmd)) {
				long t = 0;
				try {
					t = Long.parseLong(one(p, "t"));
				} catch (NumberFormatException e) {
					// no t, or not a number: every vehicle
				}
				vehicles(sb, route(one(p, "r")), t, now);
			} else {
				throw new FeedError("Command \"" + cmd + "\" is not valid.");
			}
		} catch (FeedError e) {
			sb.setLength(head.length());
			// shouldRetry is always false here, whatever the error, while the live NextBus feed
			// can set it to true for errors that are worth retrying later.
			el(sb, "Error", false, "shouldRetry", false).append(esc(e.getMessage())).append("</Error>\n");
		}
		return sb.append("</body>\n").toString();
	}

	private Route route(String tag) {
		if (tag == null) throw new FeedError("Route parameter \"r\" is required.");
		if (!mRoutes.containsKey(tag)) throw new FeedError("Could not get route \"" + tag + "\" for agency " + mAgency + ".");
		return mRoutes.get(tag);
	}

	private Stop stop(Route r, String tag) {
		for (Stop s : r.stops) if (s.tag.equals(tag)) return s;
		throw new FeedError("Stop s=" + tag + " on route r=" + r.tag + " is not valid.");
	}

	/** terse leaves out the paths; verbose adds each direction's name. */
	private void routeConfig(StringBuilder sb, Route r, boolean terse, boolean verbose) {
		double latMin = 90, latMax = -90, lonMin = 180, lonMax = -180;
		for (Stop s : r.stops) {
			double lat = Double.parseDouble(s.lat), lon = Double.parseDouble(s.lon);
			latMin = Math.min(latMin, lat); latMax = Math.max(latMax, lat);
			lonMin = Math.min(lonMin, lon); lonMax = Math.max(lonMax, lon);
		}
		el(sb, "route", false, "tag", r.tag, "title", r.title, "color", r.color, "oppositeColor", r.opp,
				"latMin", latMin, "latMax", latMax, "lonMin", lonMin, "lonMax", lonMax).append('\n');
		for (Stop s : r.stops) el(sb, "stop", true, "tag", s.tag, "title", s.title, "lat", s.lat, "lon", s.lon, "stopId", s.id);
		for (Dir d : r.dirs) {
			if (verbose) el(sb, "direction", false, "tag", d.tag, "title", d.title, "name", d.name, "useForUI", d.ui);
			else el(sb, "direction", false, "tag", d.tag, "title", d.title, "useForUI", d.ui);
			sb.append('\n');
			for (Stop s : d.stops) el(sb, "stop", true, "tag", s.tag);
			sb.append("</direction>\n");
		}
		for (Dir d : terse ? new ArrayList<Dir>() : r.dirs) {
			sb.append("<path>\n");
			for (Stop s : d.stops) el(sb, "point", true, "lat", s.lat, "lon", s.lon);
			sb.append("</path>\n");
		}
		sb.append("</route>\n");
	}

	/** The next departures (up to five per direction) of the route at the stop; none gives dirTitleBecauseNoPredictions. */
	private void predictions(StringBuilder sb, Route r, Stop s, long now) {
		StringBuilder dirs = new StringBuilder();
		Dir noPrediction = null;
		for (Dir d : r.dirs) {
			int k = d.stops.indexOf(s);
			if (k < 0) continue;
			if (noPrediction == null || noPrediction.ui.equals("false") && d.ui.equals("true")) noPrediction = d;
			List<Run> next = new ArrayList<>();
			for (Run run : runs(d, now)) if (run.at[k] >= now) next.add(run);
			if (next.isEmpty()) continue;
			next.sort(Comparator.comparingLong(run -> run.at[k]));
			el(dirs, "direction", false, "title", d.title).append('\n');
			for (Run run : next.subList(0, Math.min(MAX_PREDICTIONS_PER_DIRECTION, next.size()))) {
				// Predictions are read off the fixed timetable, so a run is never late or early
				// and seconds only counts down with the clock, whereas the live feed derives them
				// from vehicles' reported positions. For a stop time 125000 ms after now, seconds
				// is 125 and minutes 2.
				long secs = (run.at[k] - now) / 1000;
				boolean first = true;
				for (int j = 0; j < k; j++) if (run.at[j] >= 0) first = false;
				el(dirs, "prediction", true, "epochTime", run.at[k], "seconds", secs, "minutes", secs / 60, "isDeparture", first,
						"dirTag", d.tag, "vehicle", run.trip.vehicle, "block", run.trip.block, "tripTag", run.trip.tripTag);
			}
			dirs.append("</direction>\n");
		}
		el(sb, "predictions", false, "agencyTitle", mAgencyTitle, "routeTitle", r.title, "routeTag", r.tag, "stopTitle", s.title, "stopTag", s.tag);
		if (dirs.length() == 0) {
			sb.setLength(sb.length() - 1);
			sb.append(" dirTitleBecauseNoPredictions=\"").append(esc(noPrediction.title)).append("\">");
		}
		sb.append('\n').append(dirs).append("</predictions>\n");
	}

	/** One route element per service class and direction that has trips; epochTime is ms after midnight. */
	private void schedule(StringBuilder sb, Route r) {
		for (String sc : SERVICE_CLASSES) {
			for (Dir d : r.dirs) {
				if (d.trips.stream().noneMatch(t -> t.sc.equals(sc))) continue;
				el(sb, "route", false, "tag", r.tag, "title", r.title, "scheduleClass", mScheduleClass, "serviceClass", sc, "direction", d.name);
				sb.append("\n<header>\n");
				for (Stop s : d.stops) el(sb, "stop", false, "tag", s.tag).append(esc(s.title)).append("</stop>\n");
				sb.append("</header>\n");
				for (Trip t : d.trips) {
					if (!t.sc.equals(sc)) continue;
					el(sb, "tr", false, "blockID", t.block).append('\n');
					for (int k = 0; k < t.secs.length; k++) {
						int v = t.secs[k];
						el(sb, "stop", false, "tag", d.stops.get(k).tag, "epochTime", v < 0 ? -1 : v * 1000L)
								.append(v < 0 ? "--" : String.format("%02d:%02d:%02d", v / 3600, v / 60 % 60, v % 60)).append("</stop>\n");
					}
					sb.append("</tr>\n");
				}
				sb.append("</route>\n");
			}
		}
	}

	/**
	 * A vehicle for each trip under way at the last report tick (every 15 s), placed by interpolation between the
	 * two stops it runs between and heading toward the next one; only reports later than t (epoch ms; 0 = all).
	 */
	private void vehicles(StringBuilder sb, Route r, long t, long now) {
		// Every vehicle shares one report time: now rounded down to a 15 s tick. For example, now
		// = 47000 gives report 45000 and secsSinceReport 2. On the live feed, each vehicle reports
		// at its own time.
		long report = now - now % REPORT_EVERY_MS;
		for (Dir d : report > t ? r.dirs : new ArrayList<Dir>()) {
			for (Run run : runs(d, report)) {
				int from = -1;
				for (int k = 0; k < run.at.length; k++) {
					if (run.at[k] < 0) continue;
					if (run.at[k] > report) {
						if (from < 0) break;
						Stop a = d.stops.get(from), b = d.stops.get(k);
						// The position is a straight-line blend of the two stops' coordinates,
						// weighted by the share of the scheduled gap already elapsed; the live
						// feed reports a GPS fix instead. Leaving stop A at 0 s and due at B at
						// 120 s, a report at 30 s gives f = 0.25, a quarter of the way from A to
						// B.
						double f = (report - run.at[from]) / (double) (run.at[k] - run.at[from]);
						double lat1 = Double.parseDouble(a.lat), lon1 = Double.parseDouble(a.lon);
						double lat2 = Double.parseDouble(b.lat), lon2 = Double.parseDouble(b.lon);
						el(sb, "vehicle", true, "id", run.trip.vehicle, "routeTag", r.tag, "dirTag", d.tag,
								"lat", String.format("%.6f", lat1 + f * (lat2 - lat1)), "lon", String.format("%.6f", lon1 + f * (lon2 - lon1)),
								"secsSinceReport", (now - report) / 1000, "predictable", true, "heading", heading(lat1, lon1, lat2, lon2));
						break;
					}
					from = k;
				}
			}
		}
		el(sb, "lastTime", true, "time", report);
	}

	/** Initial bearing from the first point to the second, whole degrees clockwise from north (0..359). */
	static int heading(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
		double deg = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2), Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)));
		return (int) (Math.round(deg + 360) % 360);
	}

	// ---- nearby-stops location API ----

	/** The agency's stops (one entry per route serving each) within walking distance of lat/lon, nearest first. */
	private String nearby(Map<String, List<String>> p) {
		double lat, lon;
		try {
			lat = Double.parseDouble(one(p, "lat"));
			lon = Double.parseDouble(one(p, "lon"));
		} catch (RuntimeException e) {
			lat = Double.NaN;
			lon = Double.NaN;
		}
		if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) return "{\"status\":\"FAIL\",\"message\":\"Invalid latitude or longitude\",\"stops\":[]}";
		if (!mAgency.equals(one(p, "agency"))) return "{\"status\":\"FAIL\",\"message\":\"Query error\",\"stops\":[]}";
		TreeMap<Double, List<String>> found = new TreeMap<>();
		for (Route r : mRoutes.values()) {
			for (Stop s : r.stops) {
				double m = metres(lat, lon, Double.parseDouble(s.lat), Double.parseDouble(s.lon));
				if (m > WALKING_DISTANCE_M) continue;
				found.computeIfAbsent(m, x -> new ArrayList<>()).add(String.format(
						"{\"route_tag\":%s,\"stop_tag\":%s,\"stop_name\":%s,\"lat\":%s,\"lon\":%s,\"stop_id\":%s}",
						json(r.tag), json(s.tag), json(s.title), json(s.lat), json(s.lon), json(s.id)));
			}
		}
		List<String> stops = new ArrayList<>();
		found.values().forEach(stops::addAll);
		return "{\"status\":\"OK\",\"message\":\"\",\"stops\":[" + String.join(",", stops) + "]}";
	}

	/** Great-circle distance in metres. */
	public static double metres(double lat1, double lon1, double lat2, double lon2) {
		double dp = Math.toRadians(lat2 - lat1), dl = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dp / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dl / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
