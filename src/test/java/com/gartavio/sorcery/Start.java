package com.gartavio.sorcery;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: Robolectric hosts the app and the NativeActivity shadow stands for the game. It
 * launches the app as the home screen does, follows each activity that the app starts, and prints
 * each screen with its texts. With -Dobb=true an OBB of the right name and size is placed first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeActivity.class)
public class Start {
	@Test
	public void start() throws Exception {
		AndroidHost host = new AndroidHost();
		if (Boolean.getBoolean("obb")) {
			SorceryApplication app = (SorceryApplication) host.app;
			AndroidHost.placeObb("main." + app.obbVersion() + "." + app.getPackageName() + ".obb", app.obbSize());
		}
		for (Activity screen = host.launch(); screen != null; screen = host.next(screen)) {
			System.out.println(AndroidHost.describe(screen) + (screen.isFinishing() ? " (finished)" : ""));
		}
	}
}
