/*
 * JavaFX controller for a tool that lists, exports, deletes, restores and de-duplicates events of
 * one calendar. The user picks a calendar, and a handler asks CalendarUtils.loadEvents for its
 * events with the search text and an optional date range. The load callback passes the events to
 * showEvents, which wraps them and fills the multi-select event list on the FX thread. Export,
 * delete and undelete then act on the current selection, and delete and undelete write changes
 * back through updateEvent. setCalendarUtils and setCalendars must run before any handler, since
 * every load reads calendarUtils and the selected calendar.
 */
package com.prilelia.javatools.gctool;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventAttendee;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.EventReminder;
import com.google.api.services.calendar.model.Events;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBoxBuilder;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.lang.StringUtils;

/**
 * Its public controls are used by initialize, so they must be set before initialize runs.
 */
public class CSVExportController implements Initializable {
	public GridPane root;
	public ListView<CalendarListViewEntry> listviewcalendars;
	public TextField textfieldSearch;
	public TextField textfieldFrom;
	public TextField textfieldTo;
	public ListView<EventListViewEntry> listviewEvents;
	public RadioButton checkStartDate;
	public CheckBox checkLimitTime;
	public Label labelEventsSelected;
	public RadioButton checkModificationDate;
	public Button buttonUndelete;
	public Tab tabDelete;
	public Button buttonDelete;
	public TextField textfieldSearch2;
	public CheckBox checkLimitTime2;
	public TextField textfieldFrom2;
	public TextField textfieldTo2;
	public Tab tabDuplicates;
	public Label labelSearchDuplicatesStatus;
	private CalendarUtils calendarUtils;
	private List<CalendarListViewEntry> calendars;
	/**
	 * Locale-dependent formats for list labels. They stay null until initialize runs.
	 */
	private DateFormat df;
	private DateFormat dfDate;
	/**
	 * Holds the entries shown in the event list. showEvents replaces the whole list, and
	 * sortEvents sorts it in place.
	 */
	private List<EventListViewEntry> eventListViewEntries = new ArrayList<EventListViewEntry>();
	/**
	 * Fixed-pattern formats used only for CSV columns.
	 */
	private SimpleDateFormat sdf;
	private SimpleDateFormat sdfDate;

	public CSVExportController() {
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		df = DateFormat.getDateTimeInstance();
		dfDate = DateFormat.getDateInstance();
		// Timed events are written in local time, to the minute. The pattern gives 16 characters,
		// with no seconds or zone.
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		sdfDate = new SimpleDateFormat("yyyy-MM-dd");
		// All-day dates are held as UTC midnight.
		dfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		// MULTIPLE selection lets export, delete and undelete act on many events at once.
		listviewEvents.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		listviewEvents.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<EventListViewEntry>() {
			@Override
			public void changed(ObservableValue<? extends EventListViewEntry> observable, EventListViewEntry oldValue, EventListViewEntry newValue) {
				// Counts the whole selection, not just the newly selected item.
				labelEventsSelected.setText(listviewEvents.getSelectionModel().getSelectedItems().size() + " events selected");
			}
		});
	}

	public void setCalendarUtils(CalendarUtils calendarUtils) {
		this.calendarUtils = calendarUtils;
	}

	public CalendarUtils getCalendarUtils() {
		return calendarUtils;
	}

	/**
	 * Each entry is wrapped so the list shows its summary through toString. The first calendar is
	 * preselected because the load handlers read the selected item.
	 */
	public void setCalendars(List<CalendarListEntry> calendars) {
		this.calendars = new ArrayList<CalendarListViewEntry>();
		for (CalendarListEntry entry : calendars) {
			this.calendars.add(new CalendarListViewEntry(entry));
		}
		ObservableList<CalendarListViewEntry> items = FXCollections.observableArrayList(this.calendars);
		listviewcalendars.setItems(items);
		listviewcalendars.getSelectionModel().select(0);
	}

	public void onSearch(ActionEvent actionEvent) {
		onPerformSearchWithObjects(checkLimitTime, textfieldFrom, textfieldTo, textfieldSearch, checkStartDate);
	}

	/**
	 * Builds the optional range and starts an asynchronous load. Each of the two search tabs calls
	 * this with its own controls.
	 */
	private void onPerformSearchWithObjects(CheckBox checkLimitTime, TextField textfieldFrom, TextField textfieldTo, TextField textfieldSearch, RadioButton checkStartDate) {
		final String calendarId = listviewcalendars.getSelectionModel().getSelectedItem().calendarListEntry.getId();
		Date timeMin = null;
		Date timeMax = null;
		if (checkLimitTime.isSelected()) {
			// This local format has no zone set, so the bounds are parsed as local midnight,
			// unlike the UTC field sdfDate.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				// A parse failure only prints the trace and leaves that bound null. A bad "to"
				// value still allows a search that has only a lower bound.
				timeMin = sdf.parse(textfieldFrom.getText());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			try {
				timeMax = sdf.parse(textfieldTo.getText());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// The callback hands the result to showEvents, and progress reports are ignored.
		calendarUtils.loadEvents(textfieldSearch.getText(), calendarId, new CalendarUtils.EventsLoaded() {
			@Override
			public void eventsLoaded(Events events) {
				showEvents(calendarId, events.getItems());
			}

			@Override
			public void progress(int count) {

			}
		}, checkStartDate.isSelected(), timeMin, timeMax, false, 2000, true);
	}

	public void onSearch2(ActionEvent actionEvent) {
		onPerformSearchWithObjects(checkLimitTime2, textfieldFrom2, textfieldTo2, textfieldSearch2, checkStartDate);
	}

	/**
	 * The entry list is rebuilt off the FX thread. It is sorted and handed over to the list view
	 * on it, where the ordering changes too.
	 */
	private void showEvents(String calendarId, List<Event> eventList) {
		// Each entry keeps the calendar id captured when the search started, so later updates go
		// to that calendar even if the user picks another one.
		final List<EventListViewEntry> entries = new ArrayList<EventListViewEntry>();
		for (Event event : eventList) {
			entries.add(new EventListViewEntry(event, calendarId));
		}

		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				eventListViewEntries = entries;
				sortEvents();
				// The view gets a new observable copy, so changes to the view's items do not touch
				// eventListViewEntries.
				listviewEvents.setItems(FXCollections.observableArrayList(eventListViewEntries));
			}
		});
	}

	/**
	 * Writes the selected events as semicolon-separated UTF-8 text with one header row.
	 */
	public void onExport(ActionEvent actionEvent) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save into CSV file");

		File saveFile = fileChooser.showSaveDialog(root.getScene().getWindow());
		// A cancelled dialog writes nothing.
		if (saveFile == null) {
			return;
		}
		String sp = ";";

		// Passing false truncates an existing file. Try-with-resources closes the writer even when
		// a write fails.
		try (OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(saveFile, false), "utf-8")) {
			// The header has 16 columns: six event fields, then five reminder type and minutes
			// pairs.
			fw.write("Begin" + sp + "End" + sp + "Title" + sp + "Location" + sp + "Description" + sp + "Recurrence" + sp + "Reminder Type 1" + sp + "Reminder Minutes 1" + sp + "Reminder Type 2" + sp + "Reminder Minutes 2" + sp + "Reminder Type 3" + sp + "Reminder Minutes 3"  + sp + "Reminder Type 4" + sp + "Reminder Minutes 4" + sp + "Reminder Type 5" + sp + "Reminder Minutes 5" + "\n");
			// Only the selected events are exported, in selection order.
			for (EventListViewEntry item : listviewEvents.getSelectionModel().getSelectedItems()) {
				try {
					String location = StringUtils.defaultString(item.event.getLocation());
					Event event = item.event;
					// Double quotes are removed from the text, not escaped, so each wrapped value
					// stays one quoted field even when it contains semicolons.
					String title = "\"" + StringUtils.defaultString(event.getSummary()).replaceAll("\"", "") + "\"";
					location = "\"" + location.replaceAll("\"", "") + "\"";
					String description = "\"" + StringUtils.defaultString(event.getDescription()).replaceAll("\"", "") + "\"";
					fw.write(toISODateString(event.getStart()) + sp + toISODateString(event.getEnd()) + sp);
					fw.write(title + sp + location);
					fw.write(sp);
					fw.write(description);
					fw.write(sp);
					// With no recurrence the field stays empty. The separator already written
					// after the description keeps the column count.
					if (event.getRecurrence() != null) {
						// Only the first recurrence line is written. Its commas become "&#44;" so
						// the rule stays one quoted field.
						fw.write("\"" + event.getRecurrence().get(0).replaceAll(",", "&#44" + sp) + "\"");
					}
					Event.Reminders reminders = event.getReminders();
					// Exactly five pairs are always written. With two overrides, pairs 0 and 1
					// hold method and minutes, and pairs 2 to 4 are empty, giving ten separators
					// either way.
					for (int i = 0; i < 5; i++) {
						EventReminder reminder = null;
						if (reminders != null && reminders.getOverrides() != null && reminders.getOverrides().size() > i) {
							reminder = reminders.getOverrides().get(i);
						}
						fw.write(sp);
						if (reminder != null) {
							fw.write(reminder.getMethod());
						}
						fw.write(sp);
						if (reminder != null) {
							// Null minutes are written as 0.
							fw.write("" + defaultValue(reminder.getMinutes()));
						}
					}
					fw.write("\n");
				} catch (IOException e) {
					e.printStackTrace();
					showError(e);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			showError(e);
		}
	}

	/**
	 * The error dialog is window-modal, and its OK button closes it.
	 */
	private void showError(IOException e) {
		final Stage dialogStage = new Stage();
		dialogStage.initModality(Modality.WINDOW_MODAL);
		Button ok = new Button("OK");
		ok.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent) {
				dialogStage.close();
			}
		});

		dialogStage.setScene(new Scene(
				VBoxBuilder.create().
				children(new Text("IOException error: " + e.toString()),
				ok).
				alignment(Pos.CENTER).padding(new Insets(5)).build()));
		dialogStage.show();
	}

	/**
	 * Unboxes with 0 for null.
	 */
	private int defaultValue(Integer i) {
    	if (i == null) {
    		return 0;
		}
    	return i;
	}

	/**
	 * Clearing the items first makes the view rebuild its cells, so labels whose toString depends
	 * on checkModificationDate are redrawn.
	 */
	public void onOrderByChanged(ActionEvent actionEvent) {
		sortEvents();
		listviewEvents.setItems(null);
		listviewEvents.setItems(FXCollections.observableArrayList(eventListViewEntries));
	}

	/**
	 * Sorts newest first, by start time when checkStartDate is selected, otherwise by last update.
	 */
	private void sortEvents() {
		final boolean sortByDate = checkStartDate.isSelected();
		Collections.sort(eventListViewEntries, new Comparator<EventListViewEntry>() {
			@Override
			public int compare(EventListViewEntry o1, EventListViewEntry o2) {
				if (sortByDate) {
					// Operands are reversed for descending order. Starts of 2000 and 1000 ms put
					// the 2000 entry first.
					return new Long(getDate(o2.event.getStart())).compareTo(getDate(o1.event.getStart()));
				} else {
					return new Long(o2.event.getUpdated().getValue()).compareTo(o1.event.getUpdated().getValue());
				}
			}
		});
	}

	public void onLoadLatestChanges(ActionEvent actionEvent) {
		// Selecting this radio makes the labels show "Changed on" and sorts by update time. Load
		// bounds are null here.
		checkModificationDate.setSelected(true);
		final String calendarId = listviewcalendars.getSelectionModel().getSelectedItem().calendarListEntry.getId();
		calendarUtils.loadEvents(textfieldSearch.getText(), calendarId, new CalendarUtils.EventsLoaded() {
			@Override
			public void eventsLoaded(Events events) {
				showEvents(calendarId, events.getItems());
			}

			@Override
			public void progress(int count) {

			}
		}, checkStartDate.isSelected(), null, null, true, 5000, true);
	}

	/**
	 * Loads as in onLoadLatestChanges, then keeps only cancelled events.
	 */
	public void onLoadDeletedEvents(ActionEvent actionEvent) {
		checkModificationDate.setSelected(true);
		final String calendarId = listviewcalendars.getSelectionModel().getSelectedItem().calendarListEntry.getId();
		calendarUtils.loadEvents(textfieldSearch.getText(), calendarId, new CalendarUtils.EventsLoaded() {
			@Override
			public void eventsLoaded(Events events) {
				for (Iterator<Event> eventIterator = events.getItems().iterator(); eventIterator.hasNext(); ) {
					Event event = eventIterator.next();
					// Events with a null status are removed as well.
					if (!StringUtils.equals(event.getStatus(), "cancelled")) {
						// Removing through the iterator edits the result list in place before it
						// is shown.
						eventIterator.remove();
					}
				}
				showEvents(calendarId, events.getItems());
			}

			@Override
			public void progress(int count) {

			}
		}, checkStartDate.isSelected(), null, null, true, 5000, true);
	}

	/**
	 * Sets each selected event to confirmed and writes it back. A failure shows an error and the
	 * loop continues.
	 */
	public void onUndeleteSelectedEvents(ActionEvent actionEvent) {
		for (EventListViewEntry item : listviewEvents.getSelectionModel().getSelectedItems()) {
			Event event = item.event;
			event.setStatus("confirmed");
			try {
				calendarUtils.updateEvent(event, item.calendarId);
			} catch (IOException e) {
				e.printStackTrace();
				showError(e);
			}
		}
		// The deleted-events list is reloaded afterwards, so restored events drop out of it.
		listviewEvents.getSelectionModel().clearSelection();
		onLoadDeletedEvents(actionEvent);
	}

	public void onTabDeleteChanged(javafx.event.Event event) {
		updateDeleteButtonVisibility();
	}

	private void updateDeleteButtonVisibility() {
		// Delete is visible when either the delete tab or the duplicates tab is selected.
		buttonDelete.setVisible(tabDelete.isSelected() || tabDuplicates.isSelected());
	}

	private class CalendarListViewEntry {

		public CalendarListEntry calendarListEntry;

		public CalendarListViewEntry(CalendarListEntry calendarListEntry) {
			this.calendarListEntry = calendarListEntry;
		}

		@Override
		public String toString() {
			return calendarListEntry.getSummary();
		}
	}

	/**
	 * Pairs an event with the calendar it came from, so updates target that calendar.
	 */
	private class EventListViewEntry {

		public Event event;
		public String calendarId;

		public EventListViewEntry(Event event, String calendarId) {
			super();
			this.event = event;
			this.calendarId = calendarId;
		}

		@Override
		public String toString() {
			// checkModificationDate is read on every call, so labels change with the radio only
			// when cells are redrawn.
			String text = toDateString(event.getStart()) + ": " + event.getSummary();
			if (checkModificationDate.isSelected()) {
				String deleted = StringUtils.equals(event.getStatus(), "cancelled") ? " (deleted)" : "";
				// A cancelled event is marked "(deleted)", followed by its update time.
				text = "Changed on " + df.format(new Date(event.getUpdated().getValue())) + deleted + ": " + text;
			}
			return text;
		}
	}

	/**
	 * All-day events carry only a date, and timed events only a dateTime. The two cases get the
	 * date-only and date-time display formats.
	 */
	private String toDateString(EventDateTime dateTime) {
		DateTime date = dateTime.getDate();
		if (date != null) {
			return dfDate.format(new Date(date.getValue()));
		} else {
			return df.format(new Date(dateTime.getDateTime().getValue()));
		}
	}

	private String toISODateString(EventDateTime dateTime) {
		DateTime date = dateTime.getDate();
		if (date != null) {
			return sdfDate.format(new Date(date.getValue()));
		} else {
			return sdf.format(new Date(dateTime.getDateTime().getValue()));
		}
	}

	/**
	 * Returns raw milliseconds for sorting. An all-day date compares as its UTC midnight against
	 * the instants of timed events.
	 */
	private long getDate(EventDateTime dateTime) {
		DateTime date = dateTime.getDate();
		if (date != null) {
			return date.getValue();
		} else {
			return dateTime.getDateTime().getValue();
		}
	}

	public void onTabDuplicatesChanged(javafx.event.Event event) {
		updateDeleteButtonVisibility();
	}

	/**
	 * Asks for confirmation in a window-modal dialog. The count in the question is taken when the
	 * dialog is built.
	 */
	public void onDeleteSelected(ActionEvent actionEvent) {
		final Stage dialogStage = new Stage();
		dialogStage.initModality(Modality.WINDOW_MODAL);
		Button yes = new Button("Yes");
		yes.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent) {
				for (EventListViewEntry item : listviewEvents.getSelectionModel().getSelectedItems()) {
					Event event = item.event;
					// Deletion is done by updating the status to cancelled and writing the event
					// back.
					event.setStatus("cancelled");
					try {
						calendarUtils.updateEvent(event, item.calendarId);
					} catch (IOException e) {
						e.printStackTrace();
						showError(e);
					}
				}
				// The selection is copied first because clearSelection empties the live
				// selected-items list.
				List<EventListViewEntry> selectedItems = new ArrayList<EventListViewEntry>(listviewEvents.getSelectionModel().getSelectedItems());
				listviewEvents.getSelectionModel().clearSelection();
				// Only the view's items change. eventListViewEntries still holds the removed
				// entries.
				listviewEvents.getItems().removeAll(selectedItems);
				dialogStage.close();
			}
		});
		Button no = new Button("No");
		no.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent) {
				dialogStage.close();
			}
		});

		dialogStage.setScene(new Scene(
				VBoxBuilder.create().
						children(new Text("Do you really want to DELETE " + listviewEvents.getSelectionModel().getSelectedItems().size() + " events?"),
								yes, no).
						alignment(Pos.CENTER).padding(new Insets(5)).build()));
		dialogStage.show();
	}

	/**
	 * Loads the selected calendar's events and shows those whose content repeats an earlier event.
	 */
	public void onSearchDuplicates(ActionEvent actionEvent) {
		final CalendarListEntry selectedCalendar = listviewcalendars.getSelectionModel().getSelectedItem().calendarListEntry;
		final String calendarId = selectedCalendar.getId();
		labelSearchDuplicatesStatus.setText("Downloading events from calendar " + selectedCalendar.getSummary());
		calendarUtils.loadEvents(textfieldSearch.getText(), calendarId, new CalendarUtils.EventsLoaded() {
			@Override
			public void eventsLoaded(Events events) {
				final List<Event> eventsToDisplay = new ArrayList<Event>();
				Map<String, Event> existingEvents = new HashMap<String, Event>();
				for (Event event : events.getItems()) {
					// Cancelled events are skipped, so they never count as originals or
					// duplicates.
					if (!StringUtils.equals(event.getStatus(), "cancelled")) {
						StringBuilder reminders = new StringBuilder();
						// Overrides become method;minutes pairs, and the default setting becomes
						// the word "default", so the two kinds never produce the same text.
						if (!event.getReminders().getUseDefault()) {
							if (event.getReminders().getOverrides() != null) {
								for (EventReminder reminder : event.getReminders().getOverrides()) {
									reminders.append(reminder.getMethod()).append(";").append(reminder.getMinutes()).append(";");
								}
							}
						} else {
							reminders.append("default");
						}
						StringBuilder attendees = new StringBuilder();
						if (event.getAttendees() != null) {
							for (EventAttendee attendee : event.getAttendees()) {
								attendees.append(attendee.getEmail()).append(";");
							}
						}

						// events with the same key but a different id are treated as duplicates
						String key = event.getStart().toString() + ";" + event.getEnd().toString() + ";" + event.getSummary()
								+ ";" + event.getDescription()
								+ ";" + event.getLocation() + ";" + reminders + ";" + attendees + ";" + asString(event.getRecurrence());
						// The first event with a key is kept as the original. For three identical
						// events A, B and C, A is stored and B and C are listed, giving two
						// duplicates.
						if (existingEvents.containsKey(key) && !StringUtils.equals(existingEvents.get(key).getId(), event.getId())) {
							eventsToDisplay.add(event);
						} else {
							existingEvents.put(key, event);
						}
					}
				}
				// The status label is set and showEvents is called on the FX thread. showEvents
				// then schedules the list update once more.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						labelSearchDuplicatesStatus.setText("Found " + eventsToDisplay.size() + " duplicates in calendar " + selectedCalendar.getSummary());
						showEvents(calendarId, eventsToDisplay);
					}
				});
			}

			// A null recurrence gives "null" and an empty list gives "", so the two keys differ.
			private String asString(List<String> recurrence) {
				if (recurrence == null) {
					return "null";
				}
				StringBuilder result = new StringBuilder();
				for (String r : recurrence) {
					result.append(r).append(",");
				}
				return result.toString();
			}

			@Override
			public void progress(final int count) {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						labelSearchDuplicatesStatus.setText("Loaded " + count + " events from calendar " + selectedCalendar.getSummary());
					}
				});
			}
		}, true, null, null, false, 50000, false);
	}
}
