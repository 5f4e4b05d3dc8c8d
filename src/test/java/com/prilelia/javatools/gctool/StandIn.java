/*
 * Lets tests reach a local CalendarServer. start runs it on a free port and sets the system
 * properties that CalendarUtils and Main read. signIn then completes the OAuth sign-in without a
 * browser.
 */
package com.prilelia.javatools.gctool;

import calendarserver.CalendarServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

/**
 * Starts the calendar service stand-in on a free port, points the settings at it and plays the
 * browser at sign-in.
 */
class StandIn {

	static HttpServer start(CalendarServer data) throws Exception {
		HttpServer server = data.start(0);
		String port = "" + server.getAddress().getPort();
		File secrets = File.createTempFile("client_secrets", ".json");
		secrets.deleteOnExit();
		// Writes a copy of the secrets file with every 8089 replaced by the port the server got.
		Files.write(secrets.toPath(), new String(Files.readAllBytes(Paths.get("stubs/client_secrets.json")), "UTF-8").replace("8089", port).getBytes("UTF-8"));
		System.setProperty("gctool.clientSecrets", secrets.getPath());
		System.setProperty("gctool.rootUrl", "http://localhost:" + port + "/");
		return server;
	}

	/**
	 * Runs the sign-in and opens the address that it prints.
	 */
	static <T> T signIn(FutureTask<T> signIn, boolean onFxThread) throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The installed-app flow prints the sign-in address to standard output, so output is
		// captured until the finally block restores it.
		System.setOut(new PrintStream(printed, true));
		try {
			if (onFxThread) {
				Platform.runLater(signIn);
			} else {
				new Thread(signIn).start();
			}
			Matcher address = Pattern.compile("http://\\S+/auth\\S+").matcher("");
			// Polls for up to 30 seconds; if no address appears, group() below throws
			// IllegalStateException.
			for (int i = 0; i < 300 && !address.reset(printed.toString()).find(); i++) {
				Thread.sleep(100);
			}
			// Fetching the address follows the server's redirect, with a code, to the local
			// receiver, which lets the sign-in finish.
			new URL(address.group()).openStream().close();
			return signIn.get(30, TimeUnit.SECONDS);
		} finally {
			System.setOut(console);
		}
	}
}
