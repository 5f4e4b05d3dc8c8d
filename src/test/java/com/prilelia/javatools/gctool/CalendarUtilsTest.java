/*
 * Checks that loadEvents pages through a large calendar and stops at maxResults. The test loads
 * 2600 events into a local CalendarServer and signs in on a plain thread. It then records every
 * progress count and waits up to 30 seconds for the final callback.
 */
package com.prilelia.javatools.gctool;

import static org.junit.Assert.assertEquals;

import calendarserver.CalendarServer;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CalendarUtilsTest {

	@Test
	public void loadEventsStopsAtMaxResultsOverSeveralPages() throws Exception {
		List<Event> events = new ArrayList<Event>();
		// Update times rise with the index, so ordering by update time keeps e0, e1, … in
		// sequence.
		for (int i = 0; i < 2600; i++) {
			EventDateTime time = new EventDateTime().setDateTime(new DateTime(i * 60000L));
			events.add(new Event().setId("e" + i).setSummary("Event " + i).setStart(time).setEnd(time).setUpdated(new DateTime(i * 1000L)));
		}
		CalendarServer data = new CalendarServer();
		data.events = Collections.singletonMap("calendar", events);
		HttpServer server = StandIn.start(data);
		try {
			CalendarUtils calendarUtils = StandIn.signIn(new FutureTask<CalendarUtils>(new Callable<CalendarUtils>() {
				@Override
				public CalendarUtils call() throws Exception {
					return new CalendarUtils(System.getProperty("gctool.clientSecrets"), System.getProperty("gctool.rootUrl"));
				}
			}), false);
			// Vector, because progress runs on the loader thread while the test thread reads the
			// list.
			final List<Integer> progress = new Vector<Integer>();
			final CompletableFuture<Events> loaded = new CompletableFuture<Events>();
			calendarUtils.loadEvents("", "calendar", new CalendarUtils.EventsLoaded() {
				@Override
				public void eventsLoaded(Events events) {
					loaded.complete(events);
				}

				@Override
				public void progress(int count) {
					progress.add(count);
				}
			}, false, null, null, false, 2550, true);
			List<Event> items = loaded.get(30, TimeUnit.SECONDS).getItems();
			// The first request asks for 2500 and the second for 50. Loading then stops although
			// the server still offers a page token at 2550. The order is by update time, so item
			// 2549 is e2549.
			assertEquals(Arrays.asList(2500, 2550), progress);
			assertEquals(2550, items.size());
			assertEquals("e2549", items.get(2549).getId());
			// Throws if the delivered list cannot be changed, so the test also requires a
			// modifiable list.
			items.remove(0);
		} finally {
			server.stop(0);
		}
	}
}
