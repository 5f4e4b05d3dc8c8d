/*
 * Stand-in for Google's Calendar service and its sign-in, serving on localhost only what the
 * program calls. Calendars and events come from a data file, changes live in memory, and
 * recurring events are not expanded.
 * Start: CalendarServer <data file> <port>
 */
package calendarserver;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.StringUtils;

public class CalendarServer extends GenericJson {
	private static final JsonFactory JSON = GsonFactory.getDefaultInstance();
	@Key
	public List<CalendarListEntry> calendars;
	@Key
	public Map<String, List<Event>> events;
	private final Set<String> codes = new HashSet<String>();
	private final Set<String> tokens = new HashSet<String>();

	public static void main(String[] args) throws IOException {
		load(args[0]).start(Integer.parseInt(args[1]));
		System.out.println("Calendar service stand-in on http://localhost:" + args[1] + "/");
	}

	public static CalendarServer load(String dataFile) throws IOException {
		return JSON.createJsonParser(new FileInputStream(dataFile)).parseAndClose(CalendarServer.class);
	}

	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
		return server;
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
		String[] parts = path.split("/");
		// Unlike Google's sign-in, this issues a code at once, with no login or consent step, and
		// ignores the client id and scope.
		if (path.equals("/auth")) {
			String code = UUID.randomUUID().toString();
			codes.add(code);
			String state = params.get("state") == null ? "" : "&state=" + URLEncoder.encode(params.get("state"), "UTF-8");
			exchange.getResponseHeaders().add("Location", params.get("redirect_uri") + "?code=" + code + state);
			send(exchange, 302, null);
		} else if (path.equals("/token")) {
			// Only the code is checked here; Google's token endpoint also checks the client id,
			// secret and redirect address.
			if (!codes.remove(params(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).get("code"))) {
				send(exchange, 400, null);
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			// Tokens stay accepted for the server's lifetime, whereas Google refuses them once the
			// stated expiry passes.
			send(exchange, 200, new TokenResponse().setAccessToken(token).setTokenType("Bearer").setExpiresInSeconds(3600L));
		} else if (!tokens.contains(StringUtils.removeStart(exchange.getRequestHeaders().getFirst("Authorization"), "Bearer "))) {
			send(exchange, 401, null);
		} else if (path.equals("/calendar/v3/users/me/calendarList")) {
			send(exchange, 200, new CalendarList().setItems(calendars));
		} else if (parts.length == 6 && parts[5].equals("events") && events.containsKey(parts[4])) {
			list(exchange, events.get(parts[4]), params);
		} else if (parts.length == 7 && exchange.getRequestMethod().equals("PUT") && events.containsKey(parts[4])) {
			update(exchange, events.get(parts[4]), parts[6]);
		} else {
			send(exchange, 404, null);
		}
	}

	private void list(HttpExchange exchange, List<Event> calendarEvents, Map<String, String> params) throws IOException {
		final String orderBy = params.get("orderBy");
		if ("startTime".equals(orderBy) && !"true".equals(params.get("singleEvents"))) {
			send(exchange, 400, null);
			return;
		}
		String q = StringUtils.defaultString(params.get("q")).toLowerCase();
		boolean showDeleted = "true".equals(params.get("showDeleted"));
		long timeMin = params.get("timeMin") == null ? Long.MIN_VALUE : DateTime.parseRfc3339(params.get("timeMin")).getValue();
		long timeMax = params.get("timeMax") == null ? Long.MAX_VALUE : DateTime.parseRfc3339(params.get("timeMax")).getValue();
		List<Event> found = new ArrayList<Event>();
		for (Event event : calendarEvents) {
			// The q search covers only summary, description and location, whereas Google's also
			// covers attendee and organizer names and emails.
			String text = StringUtils.join(new String[]{event.getSummary(), event.getDescription(), event.getLocation()}, "\n");
			if (text.toLowerCase().contains(q) && (showDeleted || !"cancelled".equals(event.getStatus()))
					&& time(event.getEnd()) > timeMin && time(event.getStart()) < timeMax) {
				found.add(event);
			}
		}
		if (orderBy != null) {
			Collections.sort(found, new Comparator<Event>() {
				@Override
				public int compare(Event o1, Event o2) {
					if (orderBy.equals("startTime")) {
						return Long.compare(time(o1.getStart()), time(o2.getStart()));
					}
					return Long.compare(o1.getUpdated().getValue(), o2.getUpdated().getValue());
				}
			});
		}
		int from = params.get("pageToken") == null ? 0 : Integer.parseInt(params.get("pageToken"));
		int to = Math.min(found.size(), from + Math.min(2500, params.get("maxResults") == null ? 250 : Integer.parseInt(params.get("maxResults"))));
		Events page = new Events().setItems(new ArrayList<Event>(found.subList(from, to)));
		if (to < found.size()) {
			page.setNextPageToken("" + to);
		}
		send(exchange, 200, page);
	}

	private void update(HttpExchange exchange, List<Event> calendarEvents, String eventId) throws IOException {
		InputStream body = exchange.getRequestBody();
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			body = new GZIPInputStream(body);
		}
		Event event = JSON.createJsonParser(body).parseAndClose(Event.class);
		for (int i = 0; i < calendarEvents.size(); i++) {
			if (calendarEvents.get(i).getId().equals(eventId)) {
				calendarEvents.set(i, event.setId(eventId).setUpdated(new DateTime(System.currentTimeMillis())));
				send(exchange, 200, event);
				return;
			}
		}
		send(exchange, 404, null);
	}

	private static long time(EventDateTime dateTime) {
		return (dateTime.getDate() != null ? dateTime.getDate() : dateTime.getDateTime()).getValue();
	}

	private static Map<String, String> params(String query) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : StringUtils.split(StringUtils.defaultString(query), '&')) {
			params.put(URLDecoder.decode(StringUtils.substringBefore(pair, "="), "UTF-8"), URLDecoder.decode(StringUtils.substringAfter(pair, "="), "UTF-8"));
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, Object json) throws IOException {
		byte[] body = json == null ? new byte[0] : JSON.toByteArray(json);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
