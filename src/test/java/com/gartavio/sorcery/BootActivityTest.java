/*
 * Checks where BootActivity sends the player. boot() builds the activity, requires that it has
 * finished itself, and returns the class name of the activity it started, so each test reads the
 * route straight from the OBB files placed on external storage.
 */
package com.gartavio.sorcery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootActivityTest {
	static final String OBB = "main.100.com.gartavio.sorcery2.obb";

	static String boot() {
		BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
		assertTrue(boot.isFinishing());
		Intent next = shadowOf(boot).getNextStartedActivity();
		return next.getComponent().getClassName();
	}

	@Test
	public void routesByTheObb() throws Exception {
		assertEquals(PlayStoreDownloadActivity.class.getName(), boot());

		// With no OBB, or with an OBB of another version or an OBB of the expected name but a
		// wrong size, the route stays the download, and the boot deletes both rejected files.
		File stale = AndroidHost.placeObb("main.99.com.gartavio.sorcery2.obb", 10);
		File wrong = AndroidHost.placeObb(OBB, 10);
		assertEquals(PlayStoreDownloadActivity.class.getName(), boot());
		assertFalse(stale.exists());
		assertFalse(wrong.exists());

		AndroidHost.placeObb(OBB, 165326216);
		assertEquals(SorceryActivity.class.getName(), boot());
	}

	@Test
	public void sanityChecksReachCrashReports() {
		boot();
		// The boot leaves its library checks in ACRA's custom data, which HockeySender appends to
		// each crash log, and the assertion message prints the whole value when the path is
		// missing.
		String dlopen = ACRA.getErrorReporter().getCustomData("dlopen_lib1");
		assertTrue(dlopen, dlopen.contains("/data/data/com.gartavio.sorcery1/lib/libcom.gartavio.sorcery1.so"));
		assertNotNull(ACRA.getErrorReporter().getCustomData("libName"));
	}
}
