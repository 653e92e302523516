/*
 * Runs the game's native library inside a NativeActivity and gives it public Java helpers: screen
 * metrics, file paths, MD5 hashes, URL and store links, sibling packages, Google Analytics and a
 * Parse backend. If the platform's library load throws in onCreate, loadNativeCode is called
 * through reflection and the rest of onCreate is replayed by hand. Parse objects and queries are
 * built with the handle-returning methods. Save, find and call then report back through the native
 * parse*Result methods, keyed by the caller's id. The methods that start activities or touch views
 * post that work with runOnUiThread, so they can be called from another thread.
 */
package com.gartavio.sorcery;

import android.app.Activity;
import android.app.Application;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.storage.StorageManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class SorceryActivity extends NativeActivity {
	private static final String TAG = "SorceryActivity";
	
	/**
	 * Writes to logcat and stores the text as ACRA custom data under the single key "log", so each
	 * call replaces the last value and a crash report carries only the most recent message.
	 */
	void log( String what ) {
		Log.w(TAG,  what);
		ACRA.getErrorReporter().putCustomData( "log", what );
	}
	/**
	 * Builds <external storage>/Android/obb/<package name>, which is also the parent directory
	 * used by getExpansionFilePath.
	 */
	File getSorceryObbDir() {
		File ret = Environment.getExternalStorageDirectory();
		ret = new File(ret, "Android/obb");
		ret = new File(ret, getPackageName());
		return ret;
	}
	/**
	 * getExternalFilesDir can return null when external storage is unavailable, so a null is
	 * passed on rather than throwing.
	 */
	String getAbsolutePath( File f ) {
		return f != null ? f.getAbsolutePath() : null;
	}
	/**
	 * Any Throwable from the platform load, such as UnsatisfiedLinkError, goes to the fallback
	 * along with the original throwable, so it can be chained as the cause if the fallback also
	 * fails.
	 */
	protected void onCreate( Bundle state ) {
		try {
			super.onCreate( state );
		} catch ( Throwable t ) {
			log("NativeActivity failed to load the library");
			loadNativeCodeHack(t, state);
		}
	}
	// Fallback for when NativeActivity.onCreate() fails to load the native library:
	// loads it through reflection, then finishes what onCreate() would have done.
	void loadNativeCodeHack( Throwable t, Bundle state ) {
		// The parameter list must match NativeActivity's private loadNativeCode exactly, or
		// getDeclaredMethod throws and the outer catch wraps it as "reflection hack failed!".
		try {
			Method m = NativeActivity.class.getDeclaredMethod(
					"loadNativeCode",
					String.class, // path
					String.class, // funcname
					MessageQueue.class,
					String.class, // internal data dir
					String.class, // OBB dir
					String.class, // external data dir
					int.class, // SDK version
					AssetManager.class,
					byte[].class );
			m.setAccessible(true);
			// The library path is fixed to the com.gartavio.sorcery1 package and is not derived from
			// getPackageName().
			Object ret = m.invoke(this,
					"/data/data/com.gartavio.sorcery1/lib/libcom.gartavio.sorcery1.so",
					"ANativeActivity_onCreate",
					Looper.myQueue(),
					getAbsolutePath( getFilesDir() ),
					getAbsolutePath( getSorceryObbDir() ),
					getAbsolutePath( getExternalFilesDir(null) ),
					Build.VERSION.SDK_INT,
					getAssets(),
					null
					);
			// The handle comes back as an int or a long depending on the platform, and both are
			// widened to long; zero, null or any other type is treated as a failed load.
			long handle = 0;
			if( ret instanceof Integer ) {
				handle = (Integer) ret;
			}
			if( ret instanceof Long ) {
				handle = (Long) ret;
			}
			if( handle == 0 ) {
				throw new RuntimeException("loadNativeCode failed!", t);
			}
			// why did they make it unaccessible? :-(
			Field f = NativeActivity.class.getDeclaredField("mNativeHandle");
			f.setAccessible(true);
			// Writes the handle with the field's declared width; on an int field the long is
			// narrowed by the cast.
			if( f.getType() == long.class ) {
				f.setLong(this, handle);
			} else {
				f.setInt(this, (int) handle);
			} 
		} catch( Throwable thisT ) {
			throw new RuntimeException("reflection hack failed!", thisT);
		}
		log("Great, we found the library! Let's finish onCreate.");
		// Replays what Activity.onCreate would have done after super.onCreate threw: notifying the
		// application's activity lifecycle callbacks, and setting mCalled so the framework's check
		// that super.onCreate was called passes.
		try {
			// remaining code from parent class onCreate
			Method m = Application.class.getDeclaredMethod(
					"dispatchActivityCreated",
					Activity.class, Bundle.class );
			if( m != null ) {
				m.setAccessible(true);
				m.invoke(this.getApplication(), this, state);
			}
			Field f = Activity.class.getDeclaredField("mCalled");
			if( f != null ) {
	            f.setAccessible(true);
	            f.setBoolean(this, true);
			}
		} catch ( Throwable throwable ) {
			// Failures here are only logged; the activity carries on with the native handle
			// already set.
			log("failed to finish onCreate(), but let's soldier on...");
		}
	}
    
	/**
	 * Holds the view call in its own class so it is reached only after hideStatusBar's SDK check.
	 */
	public class NewAndroidFeatures
	{
		public void hideStatusBar() {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}
	
	/**
	 * Runs on the UI thread because view flags must be changed there; below API 14 nothing
	 * happens, and any Throwable is logged instead of thrown.
	 */
	public void hideStatusBar() {
		runOnUiThread(new Runnable() { public void run() {
			try {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					new NewAndroidFeatures().hideStatusBar();
			} catch (Throwable t) {
				Log.e(TAG, "Failed to hide status bar", t);
			}			
		}});
	}
	
	StorageManager getStorageManager() {
		return (StorageManager) getSystemService(STORAGE_SERVICE);
	}

	/**
	 * Returns null instead of throwing when the class cannot be loaded.
	 */
	public Class<?> findClass(String className) {
		Class<?> clazz = null;
		try {
			clazz = getClassLoader().loadClass(className);
		} catch( ClassNotFoundException ex ) {}
		return clazz;
	}

	/**
	 * Both prefixes must match; toLowerCase makes each comparison case-insensitive.
	 */
	public boolean isCrappyDevice() {
		// Samsung devices with an x86 CPU
		return
				Build.CPU_ABI.toLowerCase().startsWith("x86")
				&& Build.BRAND.toLowerCase().startsWith("samsung");
	}

	public boolean isAmazonDevice() {
		// check if manufacturer starts with "amazon"
		if (Build.MANUFACTURER.toLowerCase().startsWith("amazon"))
		    return true;
		// check from which app store the current app was installed
		String installerName = getPackageManager().getInstallerPackageName(getPackageName());
		// if the installer info is available, compare with Amazon's app store package name
		if(installerName != null && installerName.startsWith("com.amazon"))
		    return true;
		// otherwise, the app was not installed from the Amazon Appstore,
		//   and we are not an Amazon device
		return false;
	}

	// Called when the native code has exited; finishes the activity on the UI thread.
	public void pleaseFinish()
	{
		Log.i( TAG, "Native code exited" );
		
		runOnUiThread( new Runnable() { public void run() {
			Log.i( TAG, "Shutting down Java code..." );
			finish();}});
	}
	
	Intent uriIntent( Uri uri ) {
		return new Intent( Intent.ACTION_VIEW, uri );
	}
	Intent urlIntent( String url ) {
		return uriIntent( Uri.parse(url) );
	}
	List<ResolveInfo> activitiesFor( Intent intent ) {
		return getPackageManager().queryIntentActivities( intent, 0 );
	}
	/**
	 * Collects the package of every activity that can handle the intent; the set removes
	 * duplicates when one package offers several handlers.
	 */
	Set<String> packagesFor( Intent intent ) {
		Set<String> ret = new HashSet<String>();
		for( ResolveInfo i : activitiesFor(intent) ) {
			ret.add(i.activityInfo.packageName);
		}
		return ret;
	}

	public void openURL( final String url ) {
		runOnUiThread( new Runnable() { public void run() {
			startActivity( urlIntent(url) );
		}});
	}

	/**
	 * Removes the packages that handle an ordinary web URL, typically browsers, from those
	 * handling the tweet URL. The result is true only if some other app claims tweet links:
	 * {browser, client} minus {browser} leaves {client}, which gives true.
	 */
	public boolean canTweet() {
		Set<String> tweetPackages =
			packagesFor( urlIntent("https://twitter.com/intent/tweet") );
		for( String pkg : packagesFor( urlIntent("http://www.studio.example") ) )
			tweetPackages.remove(pkg);
		return !tweetPackages.isEmpty();
	}
	
	public void tweet( String text, final String url, String imagePath ) {
		Uri.Builder urlBuilder = Uri.parse("https://twitter.com/intent/tweet").buildUpon();
		// With a url, text "Hi" and url "u" become "Hi u"; appendQueryParameter then
		// percent-encodes it into the query.
		if (url != null) text += " " + url;
		final Intent intent = uriIntent(
			urlBuilder
				.appendQueryParameter( "text", text )
				.build()
		);
		// The intent is built on the calling thread and started on the UI thread.
		runOnUiThread( new Runnable() { public void run() {
			startActivity( intent );
		}});
	}

	public String getDocumentsDir() {
		return getApplicationContext().getFilesDir().getAbsolutePath();
	}

	/**
	 * Points at the public Downloads directory on external storage, not an app-private one.
	 */
	public String getPublicDocumentsDir() {
		return Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
			.getAbsolutePath();
	}

	// Path of the expansion file under Android/obb/<package name>.
	public String getExpansionFilePath() {
		File ret = Environment.getExternalStorageDirectory();
		ret = new File(ret, "Android/obb");
		ret = new File(ret, getPackageName());
		ret = new File(ret, Obb.filename(this));
		return ret.getAbsolutePath();
	}

	// Uses the non-blocking StorageManager.getMountedObbPath().
	public String getMountedObbPath() {
		String expName = getExpansionFilePath();
		// StorageManager returns null when that file is not currently mounted.
		return getStorageManager().getMountedObbPath(expName);
	}

	/*
	number of pixels = (density * DP)
	thus, all we need is density in order to compute pixels
	*/
	public float[] getScreenInfo() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		// The range is 0.1 to 10; the explicit NaN test is needed because every comparison with
		// NaN is false, so NaN would otherwise pass.
		if( density < 0.1 || density > 10 || Float.isNaN(density) ) {
			Log.w( TAG, "DisplayMetrics.density returned weird value("+density+"), trying densityDpi" );
			// densityDpi is relative to 160 dpi, so 320 gives 2.0.
			density = dm.densityDpi / 160.f;
		}
		if( density < 0.1 || density > 10 || Float.isNaN(density) ) {
			Log.w( TAG, "Density is still weird("+density+"), I give up" );
			density = 1.f;
		}
		Rect view = new Rect();
		Rect window = new Rect();
		getWindow().getDecorView().getGlobalVisibleRect(view);
		getWindow().getDecorView().getWindowVisibleDisplayFrame(window);
		// Layout: [0] density, [1..4] the decor view's visible rect as left, top, width, height,
		// [5..8] the visible display frame in the same order.
		return new float[] {
			density,
			view.left, view.top, view.width(), view.height(),
			window.left, window.top, window.width(), window.height()
		};
	}
	
	/**
	 * Returns null if MD5 is unavailable or the file can't be opened; a read error throws a
	 * RuntimeException. The stream is closed in finally in both cases.
	 */
	public String getMD5(String path) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch( NoSuchAlgorithmException e ) {
			Log.e(TAG, "Exception while getting digest", e);
			return null;
		}

		InputStream is;
		try {
			is = new FileInputStream( new File(path) );
		} catch( FileNotFoundException e ) {
			Log.e(TAG, "Exception while getting FileInputStream", e);
			return null;
		}
		try {
			byte[] buffer = new byte[8192];
			int read;
			try {
				// read returns -1 at end of file, which ends the loop.
				while( (read = is.read(buffer)) > 0 ) {
					digest.update(buffer, 0, read);
				}
				byte[] md5sum = digest.digest();
				// Signum 1 keeps the value positive. toString(16) drops leading zeros, so %32s
				// pads with spaces that become '0': a digest starting with byte 0x0a gives 31 hex
				// digits and comes out as "0a…".
				BigInteger bigInt = new BigInteger(1, md5sum);
				String output = bigInt.toString(16);
				return String.format("%32s", output).replace(' ', '0');
			} catch( IOException e ) {
				throw new RuntimeException("Unable to process file for MD5", e);
			}
		} finally {
			try {
				is.close();
			} catch( IOException e ) {
				Log.e(TAG, "Exception on closing MD5 input stream", e);
			}
		}
	}

	/**
	 * Each id echoes the value the caller passed to parseSave, parseFind or parseCallFunction, so
	 * native code can match a result to its request.
	 */
	native void parseSaveResult( int id, boolean success );
	native void parseFindResult( int id, String json );
	native void parseCallResult( int id, String result );
	
	public void parseInit( String applicationId, String clientKey ) {
		// Initialize Parse
		Parse.initialize(this, applicationId, clientKey); 
	}

	/**
	 * Calls the cloud function with no parameters; on error the result is reported as null.
	 */
	public void parseCallFunction( final int id, String inFunction ) {	
		ParseCloud.callFunctionInBackground(
			inFunction,
			Collections.<String, Object>emptyMap(),
			new FunctionCallback<String>() { public void done(String outData, ParseException e) {
				if( e == null )
					parseCallResult( id, outData );
				else {
					Log.e( TAG, "Parse function failed!", e );
					parseCallResult( id, null );
				}}} );
	}

	public ParseObject parseNewObject( String name ) {
		return new ParseObject(name);
	}

	/**
	 * The value is decoded as JSON text, so strings must be quoted: "\"abc\"" gives a String, "42"
	 * a number and "{...}" a JSONObject. On a decoding error the key is left unset and the error
	 * is only logged.
	 */
	public void parseAddKey( ParseObject object, String key, String encodedValue ) {
		try {
			Object value = new JSONTokener(encodedValue).nextValue();
			object.put( key, value );
		} catch( JSONException e ) {
			Log.e(TAG, "JSON decoding error: ", e);
		}
	}

	public void parseSave( final int id, ParseObject object ) {
		object.saveInBackground( new SaveCallback() { public void done(ParseException e) {
			if( e == null )
				parseSaveResult( id, true );
			else {
				Log.e( TAG, "Parse save failed!", e );
				parseSaveResult( id, false );
			}}});
	}

	public ParseQuery<ParseObject> parseNewQuery( String objectName ) {
		return new ParseQuery<ParseObject>(objectName);
	}

	/**
	 * Uses the same JSON decoding as parseAddKey; if decoding fails, no constraint is added for
	 * that key and the query matches more rows.
	 */
	public void parseWhereEqualTo( ParseQuery<ParseObject> query, String key, String value ) {
		try {
			Object realValue = new JSONTokener(value).nextValue();
			query.whereEqualTo( key, realValue );
		} catch( JSONException e ) {
			Log.e(TAG, "JSON decoding error: ", e);
		}
	}

	/**
	 * Reports a JSON array with one object per result, keyed by the object's keys, or null if the
	 * query or the encoding fails.
	 */
	public void parseFind( final int id, ParseQuery<ParseObject> query ) {
		Log.i( TAG, "parseFind" );
		query.findInBackground( new FindCallback<ParseObject>() {
			public void done(List<ParseObject> results, ParseException e) {
				if( e != null ) {
					Log.e( TAG, "Parse find failed!", e );
					parseFindResult( id, null );
				} else {
					// serializes the results as a JSON array of objects
					JSONStringer js = new JSONStringer();
					try {
						js.array();
						for( ParseObject o : results ) {
							js.object();
							for( String k : o.keySet() ) {
								// check for JSON objects and arrays first,
								// anything else is written as a plain value
								js.key(k);
								if( o.getJSONObject(k) != null ) {
									js.value(o.getJSONObject(k));
								} else if( o.getJSONArray(k) != null ) {
									js.value(o.getJSONArray(k));
								} else {
									js.value(o.get(k));
								}
							}
							js.endObject();
						}
						js.endArray();
					} catch( JSONException e2 ) {
						Log.i( TAG, "JSON encoding failed!", e2 );
						parseFindResult( id, null );
						// Returning here means the native side gets exactly one result for this
						// id.
						return;
					}
					parseFindResult( id, js.toString() );
				}
			}
		});
	}
	
	public boolean isPartInstalled(int partId) {
		// Part n maps to package com.gartavio.sorcery<n>, for example 2 gives com.gartavio.sorcery2.
		final String packageName = "com.gartavio.sorcery" + partId;
		PackageManager pm = getPackageManager();
		boolean ret = false;
		try {
			// A NameNotFoundException means the package is not installed, which leaves ret false.
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			ret = pi != null;
		} catch(PackageManager.NameNotFoundException ex) {}
		Log.i( TAG, "Checking for package " + packageName + ": " + (ret ? "yes" : "no") );
		return ret;
	}

	public void openPart(final int partId) {
		final String packageName = "com.gartavio.sorcery" + partId;
		runOnUiThread(new Runnable() { public void run() {
			PackageManager pm = getPackageManager();
			Log.i( TAG, "Trying to open or install package: " + packageName );
			Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
			if(launchIntent != null) {
				startActivity(launchIntent);
				return;
			}
			if( isAmazonDevice() ) {
				if( maybeOpenURL("amzn://apps/android?p=" + packageName) ) return;
			}
			if( maybeOpenURL("market://details?id=" + packageName) ) return;
			if( maybeOpenURL("https://play.google.com/store/apps/details?id=" + packageName) ) return;
			Log.e( TAG, "*** Failed to open or install package: " + packageName );
		}});
	}

	private boolean maybeOpenURL( String url ) {
		Uri uri = Uri.parse(url);
		PackageManager pm = getPackageManager();
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		// Starts the activity only when some activity resolves the intent, so an unhandled scheme
		// returns false instead of throwing ActivityNotFoundException.
		List<ResolveInfo> links = pm.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
		if(links.size() > 0) {
			Log.i( TAG, "*** Opening URL: " + url );
			startActivity(it);
			return true;
		}
		Log.i( TAG, "*** Unable to open URL: " + url );
		return false;
	}

	private PackageInfo packageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Looking up the app's own package should always succeed, so a failure is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}
	private String versionName() {
		return packageInfo().versionName;
	}
	private int versionCode() {
		return packageInfo().versionCode;
	}
	
	public Tracker gaiTrackerWithTrackingId( String trackingId ) {
		GoogleAnalytics ga = GoogleAnalytics.getInstance( this );
		return ga.getTracker(trackingId);
	}

	/**
	 * Autoboxes a primitive long into the Long that gaiEvent's value parameter takes.
	 */
	Long boxLong( long value ) {	
		return value;
	}

	/**
	 * Builds the event hit map, which is sent through gaiTrackerSend.
	 */
	public Map<String, String> gaiEvent( String category, String action, String label, Long value ) {
		return MapBuilder.createEvent( category, action, label, value ).build();
	}

	public void gaiTrackerSet( Tracker tracker, String key, String value ) {
		tracker.set( key, value );
	}
	public void gaiTrackerSend( Tracker tracker, Map<String,String> map ) {
		tracker.send( map );
	}
}
