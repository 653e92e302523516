/*
 * Checks the expansion-file download screen that the boot opens when no OBB is present. The host
 * launches the app and binds the download service, and the screen's texts and buttons are read
 * through AndroidHost.describe. With the licence key in this build the service's licence check is
 * refused, so the screen settles on UNLICENSED. Tests feed download states straight to the screen,
 * or press buttons whose label selects the action, and then compare the rendered description.
 */
package com.gartavio.sorcery;

import static com.google.android.vending.expansion.downloader.IDownloaderClient.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayStoreDownloadTest {
	/**
	 * The rendered form of the screen after the refused licence check. A " / " marks a line break
	 * in the text.
	 */
	static final String UNLICENSED = "PlayStoreDownloadActivity [logo] \"Download failed because this app may not be licensed. / \"";
	static final String DOWNLOADING = " \"Downloading game data from the Play Store. / This will only need to be done once.\" <Pause>";

	AndroidHost host;
	PlayStoreDownloadActivity screen;

	@Before
	public void openFromBoot() throws Exception {
		host = new AndroidHost();
		// Without a placed OBB, the activity after the launcher is the download screen.
		screen = (PlayStoreDownloadActivity) host.next(host.launch());
	}

	Button button(int index) {
		// The buttons are the children of the fourth child of the screen's root layout.
		ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		return (Button) ((ViewGroup) layout.getChildAt(3)).getChildAt(index);
	}

	String click(int index) {
		// A pressed button is disabled until the service's answer, which idle() then delivers,
		// redraws the screen.
		button(index).performClick();
		assertFalse(button(index).isEnabled());
		shadowOf(Looper.getMainLooper()).idle();
		return AndroidHost.describe(screen);
	}

	@Test
	public void showsTheRefusedLicence() {
		assertEquals(UNLICENSED, AndroidHost.describe(screen));
		// The first log line of the service's licence check names the package, the key and the
		// length of the salt.
		assertEquals("Licence check for com.gartavio.sorcery2 with key YOUR_LICENSE_PUBLIC_KEY and a salt of 20 bytes: refused",
				ShadowLog.getLogsForTag("DownloaderService").get(0).msg);
	}

	@Test
	public void showsEachState() {
		// Each row pairs a state with the screen that follows it. The bar is indeterminate ([...])
		// while connecting and at 0/100 while paused, the progress bar is hidden on failures, and
		// an unknown state such as 99 shows "Starting…".
		Object[][] states = {
			{STATE_CONNECTING, " [...]" + DOWNLOADING},
			{STATE_PAUSED_ROAMING, " [0/100]" + DOWNLOADING},
			{STATE_FAILED_CANCELED, " \"Download cancelled. / \""},
			{STATE_PAUSED_BY_REQUEST, " [0/100] \"Download paused. / \" <Resume>"},
			{STATE_FAILED_SDCARD_FULL, " [0/100] \"Download failed because the external storage is full. / \" <Storage settings>"},
			{STATE_PAUSED_NEED_WIFI, " [0/100] \"Download paused because Wi-Fi is unavailable. / \" <Wi-Fi settings>"},
			{STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION,
				" [0/100] \"Download paused because Wi-Fi is turned off. / \" <Use mobile data> <Wi-Fi settings>"},
			{STATE_PAUSED_NEED_CELLULAR_PERMISSION, " [0/100] \"Download paused because Wi-Fi is turned off. / \" <Use mobile data>"},
			{STATE_FAILED_FETCHING_URL, " \"Sorry, the Google Play Store is not responding. / \" <Retry>"},
			{STATE_FAILED, " \"Sorry, an unknown problem occurred! / \" <Retry>"},
			{99, " [...] \"Starting…. / \""},
			{STATE_COMPLETED, " [100/100] \"Download complete! / \" <Let's go!>"},
		};
		for (Object[] state : states) {
			screen.onDownloadStateChanged((Integer) state[0]);
			assertEquals("PlayStoreDownloadActivity [logo]" + state[1], AndroidHost.describe(screen));
		}
		// Byte counts of 2^32 total and 2^31 done are shown divided by 256, as 8388608/16777216,
		// so they fit the bar's int range.
		screen.onDownloadProgress(new DownloadProgressInfo(1L << 32, 1L << 31));
		assertTrue(AndroidHost.describe(screen).contains(" [8388608/16777216] "));
	}

	@Test
	public void buttonsReachTheService() {
		screen.onDownloadStateChanged(STATE_DOWNLOADING);
		// Pause pauses the service. Resume starts it again, which runs the refused licence check
		// again.
		assertTrue(click(0).endsWith("\"Download paused. / \" <Resume>"));
		assertEquals(UNLICENSED, click(0));

		screen.onDownloadStateChanged(STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		// Use mobile data stores the value 1 under "flags" in the service's preferences.
		assertEquals(UNLICENSED, click(0));
		assertEquals(1, screen.getSharedPreferences("DownloaderService", Context.MODE_PRIVATE).getInt("flags", 0));
	}

	@Test
	public void buttonsStartScreens() {
		// The action follows the button's label, so setting the text is enough to test each
		// branch.
		String[][] actions = {
			{"Wi-Fi settings", Settings.ACTION_WIFI_SETTINGS},
			{"Network settings", Settings.ACTION_WIRELESS_SETTINGS},
			{"Storage settings", Settings.ACTION_MEMORY_CARD_SETTINGS},
		};
		for (String[] action : actions) {
			button(0).setText(action[0]);
			button(0).performClick();
			assertEquals(action[1], shadowOf(screen).getNextStartedActivity().getAction());
		}
		// These labels restart from BootActivity and finish the screen.
		for (String reboot : new String[] { "Let's go!", "Retry" }) {
			button(0).setText(reboot);
			button(0).performClick();
			assertEquals(BootActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void unknownButtonThrows() {
		button(0).setText("Cancel");
		// Any label without an action throws, naming the label.
		RuntimeException e = assertThrows(RuntimeException.class, () -> button(0).performClick());
		assertEquals("Unknown button action: Cancel", e.getMessage());
	}

	@Test
	public void alarmRestartsTheService() throws Exception {
		AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
		// Firing the alarm that is scheduled while the screen is open starts the download service
		// again.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlayStoreDownloadService.class.getName(),
				shadowOf(host.app).getNextStartedService().getComponent().getClassName());
	}
}
