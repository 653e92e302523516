package com.gartavio.sorcery;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * Posts each ACRA report as a HockeyApp crash log to the app's crash-upload URL, which is ACRA's
 * formUri setting.
 */
public class HockeySender implements ReportSender {
	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		// The custom data follows the stack trace, so the boot checks and the last log line are
		// read beside the crash.
		String log = "Package: " + report.get(ReportField.PACKAGE_NAME) + "\n"
			+ "Version: " + report.get(ReportField.APP_VERSION_CODE) + "\n"
			+ "Android: " + report.get(ReportField.ANDROID_VERSION) + "\n"
			+ "Model: " + report.get(ReportField.PHONE_MODEL) + "\n"
			+ "\n"
			+ report.get(ReportField.STACK_TRACE) + "\n"
			+ report.get(ReportField.CUSTOM_DATA);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(ACRA.getConfig().formUri()).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(("raw=" + URLEncoder.encode(log, "UTF-8")).getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			connection.disconnect();
			if (status / 100 != 2) {
				throw new ReportSenderException("HockeyApp refused the crash: HTTP " + status);
			}
		} catch (IOException e) {
			throw new ReportSenderException("Could not send the crash to HockeyApp", e);
		}
	}
}
