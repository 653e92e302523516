/*
 * Checks HockeySender against a local crash collector. The collector takes uploads on the crash
 * path and lists every log it has received as a JSON array, and tests count that array before and
 * after sending, so logs left from earlier runs do no harm. A send through ACRA may arrive later,
 * so arrivals() polls. A direct call to send() returns only after the HTTP exchange, so its log
 * can be read at once.
 */
package com.gartavio.sorcery;

import static org.junit.Assert.*;

import android.content.pm.ApplicationInfo;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSenderException;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Needs the crash collector in stubs/ that the README's test command starts. */
@RunWith(RobolectricTestRunner.class)
public class HockeySenderTest {
	static final String COLLECTOR = "http://localhost:8042";

	@Before
	public void pointAtTheCollector() {
		// Runs before each test because logCarriesTheCustomData changes formUri to other
		// addresses.
		ACRA.getConfig().setFormUri(COLLECTOR + "/api/2/apps/sorcery2/crashes/");
	}

	static JSONArray crashes() throws Exception {
		InputStream in = new URL(COLLECTOR + "/crashes").openStream();
		try {
			// The \A delimiter makes the Scanner return the whole response body as one token.
			return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} finally {
			in.close();
		}
	}

	/** The collector's crash logs, once more than the given number are there or the time runs out. */
	static JSONArray arrivals(int before, long millis) throws Exception {
		JSONArray crashes = crashes();
		for (long end = System.currentTimeMillis() + millis; crashes.length() == before
				&& System.currentTimeMillis() < end; crashes = crashes()) {
			Thread.sleep(50);
		}
		return crashes;
	}

	@Test
	public void releaseBuildSendsReports() throws Exception {
		int before = crashes().length();
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("The dragon woke up"));
		JSONArray crashes = arrivals(before, 20000);
		assertEquals(before + 1, crashes.length());
		// A new log is appended, so index before is the one just sent.
		assertTrue(crashes.getJSONObject(before).getString("raw").contains("java.lang.IllegalStateException: The dragon woke up"));
	}

	@Test
	public void logCarriesTheCustomData() throws Exception {
		CrashReportData report = new CrashReportData();
		report.put(ReportField.PACKAGE_NAME, "com.gartavio.sorcery2");
		report.put(ReportField.APP_VERSION_CODE, "1");
		report.put(ReportField.ANDROID_VERSION, "4.4");
		report.put(ReportField.PHONE_MODEL, "Nexus 7");
		report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException");
		report.put(ReportField.CUSTOM_DATA, "dlopen_lib1 = success\nlog = Great\n");
		int before = crashes().length();
		new HockeySender().send(report);
		// The expected text shows the layout: four header lines, a blank line, the stack trace, a
		// line break, then the custom data as given.
		assertEquals("Package: com.gartavio.sorcery2\nVersion: 1\nAndroid: 4.4\nModel: Nexus 7\n\n"
				+ "java.lang.IllegalStateException\ndlopen_lib1 = success\nlog = Great\n",
				crashes().getJSONObject(before).getString("raw"));

		// The collector rejects this path with a non-2xx status, which send turns into a
		// ReportSenderException.
		ACRA.getConfig().setFormUri(COLLECTOR + "/api/2/crashes/");
		assertThrows(ReportSenderException.class, () -> new HockeySender().send(report));
		// Here the connection itself fails, and the IOException comes back wrapped in a
		// ReportSenderException.
		ACRA.getConfig().setFormUri("http://localhost:1/api/2/apps/sorcery2/crashes/");
		assertThrows(ReportSenderException.class, () -> new HockeySender().send(report));
	}

	@Test
	public void debugBuildSendsNothing() throws Exception {
		// onCreate is run again so that the application sets up crash reporting with the
		// debuggable flag set.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		RuntimeEnvironment.getApplication().onCreate();
		int before = crashes().length();
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("Unseen"));
		// Waits the full 3 seconds, and the count must not have moved.
		assertEquals(before, arrivals(before, 3000).length());
	}
}
