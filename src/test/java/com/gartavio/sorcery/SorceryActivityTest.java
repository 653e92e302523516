/*
 * Checks how SorceryActivity starts, once with the native-activity shadow and once with the
 * platform's own NativeActivity.
 */
package com.gartavio.sorcery;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SorceryActivityTest {
	@Test
	@Config(shadows = ShadowNativeActivity.class)
	public void startsWithTheEngine() {
		SorceryActivity game = Robolectric.buildActivity(SorceryActivity.class).setup().get();
		// With the shadow, the game keeps running and logs nothing under its tag.
		assertFalse(game.isFinishing());
		assertTrue(ShadowLog.getLogsForTag("SorceryActivity").isEmpty());
	}

	@Test
	public void fallbackFailsWhenThePlatformCannotLoadTheLibrary() {
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> Robolectric.buildActivity(SorceryActivity.class).create());
		assertEquals("reflection hack failed!", e.getMessage());
		assertEquals("NativeActivity failed to load the library", ShadowLog.getLogsForTag("SorceryActivity").get(0).msg);
	}
}
