/*
 * Drives the calls that the native game makes into SorceryActivity, through EngineSide, and checks
 * their effects on the screen, the package manager, started intents, files and the analytics log.
 * Each test gets a fresh activity and a handle on Robolectric's package manager, which lets a test
 * decide which intents resolve and which packages are installed. Calls that start activities or
 * change the window are followed by idle(), so work queued on the main thread runs before the
 * check.
 */
package com.gartavio.sorcery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.Display;

import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Without this shadow, building the activity fails, as SorceryActivityTest shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeActivity.class)
public class EngineCallsTest {
	EngineSide game;
	ShadowPackageManager packages;

	@Before
	public void start() {
		game = Robolectric.buildActivity(EngineSide.class).setup().get();
		packages = shadowOf(game.getPackageManager());
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Makes a VIEW intent for exactly this URL resolve to the given package, whose activity is
	 * named package + ".Main". Handlers that were added earlier stay registered, so later steps in
	 * a test show which handler wins.
	 */
	void resolve(String url, String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
	}

	/**
	 * Returns null when nothing was started, so a call that opens nothing can be asserted with
	 * assertNull.
	 */
	String nextStarted() {
		Intent intent = shadowOf(game).getNextStartedActivity();
		return intent == null ? null : intent.getDataString();
	}

	@Test
	public void screenCalls() {
		game.hideStatusBar();
		idle();
		// The lowest bit of the decor view's system UI flags is set once the queued work has run.
		assertEquals(1, game.getWindow().getDecorView().getSystemUiVisibility() & 1);

		assertEquals(String.class, game.findClass("java.lang.String"));
		// A class that cannot be loaded gives null, not an exception.
		assertNull(game.findClass("com.gartavio.sorcery.Missing"));

		game.pleaseFinish();
		idle();
		assertTrue(game.isFinishing());
	}

	@Test
	public void deviceChecks() {
		// isCrappyDevice is true only for the x86 ABI with the Samsung brand: x86 with Asus gives
		// false, and the ARM ABI with Samsung gives false.
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
		ShadowBuild.setBrand("Samsung");
		assertTrue(game.isCrappyDevice());
		ShadowBuild.setBrand("Asus");
		assertFalse(game.isCrappyDevice());
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
		ShadowBuild.setBrand("Samsung");
		assertFalse(game.isCrappyDevice());

		ShadowBuild.setManufacturer("Amazon");
		assertTrue(game.isAmazonDevice());
		ShadowBuild.setManufacturer("Samsung");
		assertFalse(game.isAmazonDevice());
		// The manufacturer was just set back to Samsung, so here the Amazon store as installer
		// alone makes the device count as Amazon.
		game.getPackageManager().setInstallerPackageName(game.getPackageName(), "com.amazon.venezia");
		assertTrue(game.isAmazonDevice());
	}

	@Test
	public void links() {
		game.openURL("http://www.studio.example/news");
		idle();
		assertEquals("http://www.studio.example/news", nextStarted());

		// canTweet is false when nothing resolves the tweet URL and when only a browser does, and
		// it turns true once the Twitter app resolves it.
		assertFalse(game.canTweet());
		resolve("https://twitter.com/intent/tweet", "com.browser");
		resolve("http://www.studio.example", "com.browser");
		assertFalse(game.canTweet());
		resolve("https://twitter.com/intent/tweet", "com.twitter.android");
		assertTrue(game.canTweet());

		// Text and URL are joined by a space and percent-encoded, as the expected value shows:
		// space becomes %20, & becomes %26, : becomes %3A, / becomes %2F and ? becomes %3F. A null
		// URL leaves the text alone.
		game.tweet("I won & lost", "http://x.example/a?b", null);
		idle();
		assertEquals("https://twitter.com/intent/tweet?text=I%20won%20%26%20lost%20http%3A%2F%2Fx.example%2Fa%3Fb", nextStarted());
		game.tweet("Hi", null, null);
		idle();
		assertEquals("https://twitter.com/intent/tweet?text=Hi", nextStarted());
	}

	@Test
	public void folders() {
		// Private documents live in the app's files folder, and public ones in the shared
		// Downloads folder.
		assertEquals(game.getFilesDir().getAbsolutePath(), game.getDocumentsDir());
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
				game.getPublicDocumentsDir());
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.gartavio.sorcery2/main.100.com.gartavio.sorcery2.obb");
		assertEquals(obb.getAbsolutePath(), game.getExpansionFilePath());
		// Nothing is mounted in the test, so the mounted path is null.
		assertNull(game.getMountedObbPath());
	}

	@Test
	public void screenInfo() {
		// Robolectric keeps density and densityDpi in step, so only the last fallback can be reached.
		Display display = game.getWindowManager().getDefaultDisplay();
		shadowOf(display).setDensity(2f);
		// The result holds 9 floats: index 0 is the density, here 2, and index 3 is the decor
		// view's width.
		float[] info = game.getScreenInfo();
		assertEquals(9, info.length);
		assertEquals(2f, info[0], 0);
		assertEquals(game.getWindow().getDecorView().getWidth(), info[3], 0);

		// A density of 20 is not taken, and the value falls back to 1.
		shadowOf(display).setDensity(20f);
		assertEquals(1f, game.getScreenInfo()[0], 0);
	}

	@Test
	public void md5() throws Exception {
		File file = new File(game.getFilesDir(), "data");
		FileOutputStream out = new FileOutputStream(file);
		out.write("sorcery302".getBytes("UTF-8"));
		out.close();
		// The digest comes back as 32 lowercase hex digits, and a file that cannot be read gives
		// null.
		assertEquals("0049a209366550f714d4d14688d91c3d", game.getMD5(file.getPath()));
		assertNull(game.getMD5(new File(game.getFilesDir(), "missing").getPath()));
	}

	@Test
	public void parts() {
		PackageInfo part1 = new PackageInfo();
		part1.packageName = "com.gartavio.sorcery1";
		packages.installPackage(part1);
		assertTrue(game.isPartInstalled(1));
		assertFalse(game.isPartInstalled(3));

		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.gartavio.sorcery1";
		launcher.activityInfo.name = "com.gartavio.sorcery.BootActivity";
		packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.gartavio.sorcery1"), launcher);
		game.openPart(1);
		idle();
		assertEquals("com.gartavio.sorcery1", shadowOf(game).getNextStartedActivity().getComponent().getPackageName());

		game.openPart(3);
		idle();
		assertNull(nextStarted());
		resolve("https://play.google.com/store/apps/details?id=com.gartavio.sorcery3", "com.browser");
		game.openPart(3);
		idle();
		assertEquals("https://play.google.com/store/apps/details?id=com.gartavio.sorcery3", nextStarted());
		resolve("market://details?id=com.gartavio.sorcery3", "com.android.vending");
		game.openPart(3);
		idle();
		assertEquals("market://details?id=com.gartavio.sorcery3", nextStarted());
		resolve("amzn://apps/android?p=com.gartavio.sorcery3", "com.amazon.venezia");
		ShadowBuild.setManufacturer("Amazon");
		game.openPart(3);
		idle();
		assertEquals("amzn://apps/android?p=com.gartavio.sorcery3", nextStarted());
	}

	@Test
	public void analytics() {
		// The same tracking id gives the same tracker. The stub tracker prints the hit with its
		// keys sorted, with the fields set on the tracker merged in. boxLong(7) reaches the log as
		// &ev=7.
		Tracker tracker = game.gaiTrackerWithTrackingId("UA-1");
		assertSame(tracker, game.gaiTrackerWithTrackingId("UA-1"));
		game.gaiTrackerSet(tracker, "&cd", "Map");
		game.gaiTrackerSend(tracker, game.gaiEvent("battle", "won", "troll", game.boxLong(7)));
		assertEquals("UA-1 {&cd=Map, &ea=won, &ec=battle, &el=troll, &ev=7, &t=event}",
				ShadowLog.getLogsForTag("GAV3").get(0).msg);
	}
}
