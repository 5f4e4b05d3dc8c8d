/*
 * Starts the JavaFX program by signing in through CalendarUtils on the JavaFX thread before any
 * window shows. It then loads the CSVExport layout and gives its controller the helper and the
 * calendar list. The gctool.clientSecrets and gctool.rootUrl system properties choose the secrets
 * file and service address, with defaults when unset.
 */
package com.prilelia.javatools.gctool;

import com.google.api.services.calendar.Calendar;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application {

	@Override
	public void start(Stage stage) throws Exception {
		CalendarUtils calendarUtils = new CalendarUtils(System.getProperty("gctool.clientSecrets", "client_secrets.json"),
				System.getProperty("gctool.rootUrl", Calendar.DEFAULT_ROOT_URL));
		FXMLLoader loader = new FXMLLoader(getClass().getResource("CSVExport.fxml"));
		Parent root = loader.load();
		CSVExportController controller = loader.getController();
		controller.setCalendarUtils(calendarUtils);
		controller.setCalendars(calendarUtils.getCalendars());
		stage.setTitle("Calendar Tool");
		stage.setScene(new Scene(root));
		stage.show();
	}

	public static void main(String[] args) {
		launch(args);
	}
}
