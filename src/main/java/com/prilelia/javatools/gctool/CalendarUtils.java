/*
 * Wraps one signed-in Calendar service client for the rest of the program. The constructor runs an
 * interactive OAuth sign-in and builds the client, and every other method depends on it having
 * succeeded. The other methods then use that client to list calendars, fetch events page by page
 * on a background thread, and write an event back.
 */
package com.prilelia.javatools.gctool;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.CalendarScopes;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CalendarUtils {
	private Calendar client;

	/**
	 * Both callbacks run on the "loading events" thread, not on the caller's thread, so a JavaFX
	 * caller has to pass the results to its own thread before it touches any controls.
	 */
	public interface EventsLoaded {
		void eventsLoaded(Events events);

		void progress(int count);
	}

	/**
	 * Signs in with the installed-app flow. The sign-in addresses come from the client secrets
	 * file, so another sign-in service than Google's can be named there.
	 */
	public CalendarUtils(String clientSecretsFile, String rootUrl) throws IOException {
		NetHttpTransport transport = new NetHttpTransport();
		JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
		GoogleClientSecrets.Details secrets = GoogleClientSecrets.load(jsonFactory, new FileReader(clientSecretsFile)).getDetails();
		AuthorizationCodeFlow flow = new AuthorizationCodeFlow.Builder(BearerToken.authorizationHeaderAccessMethod(), transport, jsonFactory,
				new GenericUrl(secrets.getTokenUri()), new ClientParametersAuthentication(secrets.getClientId(), secrets.getClientSecret()),
				secrets.getClientId(), secrets.getAuthUri()).setScopes(Collections.singleton(CalendarScopes.CALENDAR)).build();
		// Blocks until the browser sign-in delivers a code to the local receiver and that code is
		// exchanged for a token. No data store is set on the flow, so each run signs in anew.
		Credential credential = new AuthorizationCodeInstalledApp(flow, new LocalServerReceiver()).authorize("user");
		client = new Calendar.Builder(transport, jsonFactory, credential).setRootUrl(rootUrl).setApplicationName("gctool").build();
	}

	public List<CalendarListEntry> getCalendars() throws IOException {
		return client.calendarList().list().execute().getItems();
	}

	/**
	 * Loads page by page on a thread of its own and hands all events, at most maxResults, to
	 * eventsLoaded once.
	 */
	public void loadEvents(final String query, final String calendarId, final EventsLoaded eventsLoaded, final boolean orderByStartTime,
			final Date timeMin, final Date timeMax, final boolean showDeleted, final int maxResults, final boolean singleEvents) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Event> items = new ArrayList<Event>();
				String pageToken = null;
				try {
					// Each page asks only for the events still missing, capped at 2500. With
					// maxResults 2550, the first request asks for 2500 and the second for 50. With
					// orderByStartTime true but singleEvents false, the order falls back to
					// "updated".
					do {
						// The service orders by start time only when recurring events are expanded.
						Calendar.Events.List request = client.events().list(calendarId).setQ(query).setShowDeleted(showDeleted)
								.setSingleEvents(singleEvents).setOrderBy(orderByStartTime && singleEvents ? "startTime" : "updated")
								.setMaxResults(Math.min(maxResults - items.size(), 2500)).setPageToken(pageToken);
						if (timeMin != null) {
							request.setTimeMin(new DateTime(timeMin));
						}
						if (timeMax != null) {
							request.setTimeMax(new DateTime(timeMax));
						}
						Events page = request.execute();
						if (page.getItems() != null) {
							items.addAll(page.getItems());
						}
						// Reports the running total after each page. The loop ends when no next
						// page token comes back or enough events have arrived, even if more pages
						// remain.
						eventsLoaded.progress(items.size());
						pageToken = page.getNextPageToken();
					} while (pageToken != null && items.size() < maxResults);
					eventsLoaded.eventsLoaded(new Events().setItems(items));
				} catch (IOException e) {
					// On a failed request the error is only printed and eventsLoaded is not called
					// for that load.
					e.printStackTrace();
				}
			}
		}, "loading events").start();
	}

	/**
	 * Sends the whole event with PUT, replacing the stored copy under the event's id.
	 */
	public void updateEvent(Event event, String calendarId) throws IOException {
		client.events().update(calendarId, event.getId(), event).execute();
	}
}
