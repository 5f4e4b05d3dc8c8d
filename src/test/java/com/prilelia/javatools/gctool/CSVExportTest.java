/*
 * Drives the real main window against a local CalendarServer, clicking, typing and selecting
 * through the JavaFX controls. Each test then checks the event list text, the labels, or the event
 * statuses the server stores. The tests share one window and one server whose data they change, so
 * name order matters: test08 counts the event undeleted in test07, and test10 stops the server.
 * All access to controls is queued on the JavaFX thread through fx or click. entries polls because
 * events load on a background thread.
 */
package com.prilelia.javatools.gctool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import calendarserver.CalendarServer;
import com.google.api.services.calendar.model.Event;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Labeled;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test for each task of the main window, in order, on one window started by Main against
 * the stand-in with stubs/calendar.json.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CSVExportTest {
	private static final String WORK = "work@example.com";
	/**
	 * status reads these lists directly, and the server replaces events in them in place on each
	 * PUT, so the program's changes show up here without a request.
	 */
	private static CalendarServer standIn;
	private static HttpServer server;
	private static Stage stage;

	@BeforeClass
	public static void startProgram() throws Exception {
		// A fixed locale and time zone keep the date text in the event list, which the assertions
		// spell out, the same on every machine.
		Locale.setDefault(Locale.US);
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		standIn = CalendarServer.load("stubs/calendar.json");
		server = StandIn.start(standIn);
		Platform.startup(new Runnable() {
			@Override
			public void run() {
			}
		});
		// Main.start creates a Stage, which JavaFX allows only on its own thread, hence the true
		// flag. The stage stored here is what every later lookup searches.
		StandIn.signIn(new FutureTask<Object>(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				stage = new Stage();
				new Main().start(stage);
				return null;
			}
		}), true);
	}

	@Test
	public void test01StartListsCalendarsWithFirstSelected() throws Exception {
		assertEquals("[Work, Home] 0", fx(new Callable<String>() {
			@Override
			public String call() {
				ListView<?> calendars = (ListView<?>) node("listviewcalendars");
				return calendars.getItems() + " " + calendars.getSelectionModel().getSelectedIndex();
			}
		}));
	}

	@Test
	public void test02SearchWithinRangeAndOpenEndedOnBadDate() throws Exception {
		fx(new Callable<Object>() {
			@Override
			public Object call() {
				((CheckBox) node("checkLimitTime")).setSelected(true);
				((TextField) node("textfieldFrom")).setText("2026-12-01");
				((TextField) node("textfieldTo")).setText("2026-12-20");
				return null;
			}
		});
		click(0, "Search");
		// Only events overlapping the range are expected, listed with the later start first.
		assertEquals(Arrays.asList("Dec 14, 2026, 5:00:00 AM: Team meeting", "Dec 3, 2026, 9:30:00 AM: Project review"), entries(2));
		fx(new Callable<Object>() {
			@Override
			public Object call() {
				((TextField) node("textfieldTo")).setText("never");
				return null;
			}
		});
		click(0, "Search");
		assertEquals("Dec 24, 2026: Holidays", entries(3).get(0));
	}

	@Test
	public void test03OrderingChangesSortAndText() throws Exception {
		// Expects each entry to gain its change time and the list to sort by that time, latest
		// first.
		click(-1, "Order by modification date");
		assertEquals(Arrays.asList("Changed on Dec 5, 2026, 7:00:00 AM: Dec 3, 2026, 9:30:00 AM: Project review",
				"Changed on Dec 1, 2026, 4:00:00 AM: Dec 14, 2026, 5:00:00 AM: Team meeting",
				"Changed on Nov 20, 2026, 3:00:00 AM: Dec 24, 2026: Holidays"), entries(3));
		click(-1, "Order by start date");
		assertEquals(Arrays.asList("Dec 24, 2026: Holidays", "Dec 14, 2026, 5:00:00 AM: Team meeting",
				"Dec 3, 2026, 9:30:00 AM: Project review"), entries(3));
	}

	@Test
	public void test04SelectionCountsAllSelectedEvents() throws Exception {
		select("Holidays", "Team meeting");
		assertEquals("2 events selected", text("labelEventsSelected"));
	}

	@Test
	public void test05ExportWritesSelectedEventsThroughSaveDialog() throws Exception {
		File csv = new File(System.getProperty("java.io.tmpdir"), "gctool-export.csv");
		// Deleted first so that the read below cannot pass on an older file.
		csv.delete();
		select("Holidays", "Team meeting");
		click(0, "Export");
		// xdotool waits for the save dialog by its title, clicks at 300,25 within it and types the
		// path; the next process presses Return. Each process is given up to 30 seconds.
		new ProcessBuilder("xdotool", "search", "--sync", "--name", "Save into CSV file", "sleep", "1", "windowfocus", "--sync", "%1",
				"mousemove", "--window", "%1", "300", "25", "click", "1", "type", "--delay", "20", csv.getPath())
				.inheritIO().start().waitFor(30, TimeUnit.SECONDS);
		new ProcessBuilder("xdotool", "sleep", "1", "key", "Return").inheritIO().start().waitFor(30, TimeUnit.SECONDS);
		// The text is dropped; the call only waits for a pass of the JavaFX thread before the file
		// is read.
		text("labelEventsSelected");
		List<String> lines = Files.readAllLines(csv.toPath());
		// The header must have 16 semicolon-separated fields. Data lines are compared as whole
		// strings, so the semicolons inside the quoted recurrence rule do not matter.
		assertEquals(16, lines.get(0).split(";").length);
		assertEquals(Arrays.asList("2026-12-24;2026-12-25;\"Holidays\";\"\";\"\";\"RRULE:FREQ=YEARLY;BYMONTH=12;BYMONTHDAY=24&#44;25\";;;;;;;;;;",
				"2026-12-14 05:00;2026-12-14 06:00;\"Team meeting\";\"Room 1\";\"Weekly sync\";;popup;10;email;60;;;;;;"), lines.subList(1, lines.size()));
	}

	@Test
	public void test06LatestChangesIncludeDeletedEvents() throws Exception {
		click(1, "Load latest changes");
		List<String> entries = entries(5);
		// This view is expected to include cancelled events, marked "(deleted)", with the latest
		// change first.
		assertEquals("Changed on Dec 8, 2026, 5:00:00 AM (deleted): Nov 10, 2026, 4:00:00 AM: Old meeting", entries.get(0));
		assertEquals("Changed on Nov 20, 2026, 3:00:00 AM: Dec 24, 2026: Holidays", entries.get(4));
	}

	@Test
	public void test07UndeleteRestoresSelectedDeletedEvent() throws Exception {
		click(1, "Load deleted events");
		assertTrue(entries(2).get(1).endsWith("(deleted): Dec 18, 2026, 3:00:00 AM: Dentist"));
		select("Dentist");
		click(1, "Undelete");
		assertTrue(entries(1).get(0).endsWith("Old meeting"));
		// After the undelete, only the other deleted event is expected listed, and the server
		// holds the restored one as confirmed.
		assertEquals("confirmed", status(WORK, "w5"));
	}

	@Test
	public void test08DeleteCancelsSelectedEventsAfterYes() throws Exception {
		click(2, "Search");
		assertEquals(4, entries(4).size());
		select("Team meeting", "Project review");
		click(-1, "Delete selected");
		// "Yes" is queued right behind the delete click and finds the confirmation dialog by its
		// button text.
		click(-2, "Yes");
		assertEquals(2, entries(2).size());
		// Chosen events are expected cancelled, not removed, while the untouched one stays
		// confirmed.
		assertEquals("cancelled cancelled confirmed", status(WORK, "w1") + " " + status(WORK, "w3") + " " + status(WORK, "w2"));
		assertEquals("true", visible("buttonDelete"));
		// Without a button text, click only switches tabs, so this checks that the delete button
		// hides once tab 0 is selected.
		click(0, null);
		assertEquals("false", visible("buttonDelete"));
	}

	@Test
	public void test09DuplicatesListOnlyLaterCopies() throws Exception {
		fx(new Callable<Object>() {
			@Override
			public Object call() {
				((ListView<?>) node("listviewcalendars")).getSelectionModel().select(1);
				return null;
			}
		});
		click(3, "Search duplicates");
		// Of the two copies, only the later one is expected listed. Deleting it leaves the first
		// copy confirmed.
		assertTrue(entries(1).get(0).endsWith("Piano lesson"));
		assertEquals("Found 1 duplicates in calendar Home", text("labelSearchDuplicatesStatus"));
		select("Piano lesson");
		click(-1, "Delete selected");
		click(-2, "Yes");
		// Waits for the list to empty after the delete before the server is checked.
		entries(0);
		assertEquals("confirmed cancelled", status("home@example.com", "h1") + " " + status("home@example.com", "h2"));
	}

	@Test
	public void test10FailedUpdateShowsErrorDialogThatOkCloses() throws Exception {
		click(2, "Search");
		entries(2);
		// With the server stopped, the next update fails with a network exception. An error dialog
		// naming it is expected, and pressing OK is expected to close it.
		server.stop(0);
		select("Birthday");
		click(-1, "Delete selected");
		click(-2, "Yes");
		assertTrue(fx(new Callable<String>() {
			@Override
			public String call() {
				Window dialog = dialog("OK");
				String message = ((Text) dialog.getScene().getRoot().getChildrenUnmodifiable().get(0)).getText();
				button(dialog.getScene().getRoot(), "OK").fire();
				return message + " " + dialog.isShowing();
			}
		}).matches("IOException error: java\\.net\\..* false"));
	}

	/**
	 * Waits up to 30 seconds; an exception thrown by the call comes back wrapped in
	 * ExecutionException.
	 */
	private static <T> T fx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	private static Node node(String id) {
		return stage.getScene().lookup("#" + id);
	}

	private static String text(final String id) throws Exception {
		return fx(new Callable<String>() {
			@Override
			public String call() {
				return ((Labeled) node(id)).getText();
			}
		});
	}

	private static String visible(final String id) throws Exception {
		return fx(new Callable<String>() {
			@Override
			public String call() {
				return "" + node(id).isVisible();
			}
		});
	}

	private static String status(String calendarId, String eventId) {
		// Returns null when no event has that id.
		for (Event event : standIn.events.get(calendarId)) {
			if (event.getId().equals(eventId)) {
				return event.getStatus();
			}
		}
		return null;
	}

	private static ButtonBase button(Parent parent, String text) {
		// Depth-first search that returns the first button whose text matches exactly, or null
		// when none does.
		for (Node node : parent.getChildrenUnmodifiable()) {
			if (node instanceof ButtonBase && ((ButtonBase) node).getText().equals(text)) {
				return (ButtonBase) node;
			}
			ButtonBase button = node instanceof Parent ? button((Parent) node, text) : null;
			if (button != null) {
				return button;
			}
		}
		return null;
	}

	private static Window dialog(String buttonText) {
		// Returns the first window other than the main one that holds such a button, or null. On
		// null, click(-2, ...) throws on the JavaFX thread.
		for (Window window : Window.getWindows()) {
			if (window != stage && button(window.getScene().getRoot(), buttonText) != null) {
				return window;
			}
		}
		return null;
	}

	/**
	 * Clicks the button with that text as the user would: on that tab, which gets selected first,
	 * below the tabs (-1) or in a dialog (-2). Without a text it only selects the tab. It does not
	 * wait, since a click may open a modal dialog.
	 */
	private static void click(final int tab, final String text) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				Parent parent = stage.getScene().getRoot();
				if (tab >= 0) {
					TabPane tabs = (TabPane) stage.getScene().lookup(".tab-pane");
					tabs.getSelectionModel().select(tab);
					parent = (Parent) tabs.getTabs().get(tab).getContent();
				} else if (tab == -2) {
					parent = dialog(text).getScene().getRoot();
				}
				if (text != null) {
					button(parent, text).fire();
				}
			}
		});
	}

	private static void select(final String... titles) throws Exception {
		fx(new Callable<Object>() {
			@Override
			public Object call() {
				ListView<?> events = (ListView<?>) node("listviewEvents");
				// Clearing first makes the selection exactly the given titles. A title matches
				// only after ": ", so "Team meeting" cannot match an entry ending in "Old
				// meeting".
				events.getSelectionModel().clearSelection();
				for (int i = 0; i < events.getItems().size(); i++) {
					for (String title : titles) {
						if (events.getItems().get(i).toString().endsWith(": " + title)) {
							events.getSelectionModel().select(i);
						}
					}
				}
				return null;
			}
		});
	}

	/**
	 * The entries of the event list once there are that many, or after ten seconds.
	 */
	private static List<String> entries(int count) throws Exception {
		List<String> entries = new ArrayList<String>();
		// Up to 100 reads, 100 ms apart. If the count is never reached, the last list read is
		// returned, so the failing assertion shows what was listed.
		for (int i = 0; i < 100; i++) {
			entries = fx(new Callable<List<String>>() {
				@Override
				public List<String> call() {
					List<String> entries = new ArrayList<String>();
					for (Object item : ((ListView<?>) node("listviewEvents")).getItems()) {
						entries.add(item.toString());
					}
					return entries;
				}
			});
			if (entries.size() == count) {
				break;
			}
			Thread.sleep(100);
		}
		return entries;
	}
}
