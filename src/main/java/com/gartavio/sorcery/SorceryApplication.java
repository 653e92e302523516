/*
 * Base Application that sets up ACRA crash reporting when the app starts: debuggable builds remove
 * every report sender, and other builds report through HockeySender. Subclasses supply the
 * expansion-file size and version, a public key and a logo. The get helpers cast the owning
 * application, so they work only when the manifest names a subclass.
 */
package com.gartavio.sorcery;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import org.acra.ACRA;

public abstract class SorceryApplication extends Application {
	private static final String TAG = "Sorcery";

	abstract public long obbSize();
	abstract public int obbVersion();
	abstract public String getPublicKey();
	abstract public int logo();

	static SorceryApplication get( Activity activity ) {
		return (SorceryApplication) activity.getApplication();
	}

	static SorceryApplication get( Service service ) {
		return (SorceryApplication) service.getApplication();
	}

	@Override
	public void onCreate() {

		ACRA.init(this);

		boolean isDebugBuild =
			(getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

		if(isDebugBuild) {
			Log.i(TAG, "*** DEBUG BUILD, not sending crash reports ***");
			ACRA.getErrorReporter().removeAllReportSenders();
		} else {
			ACRA.getErrorReporter().setReportSender(new HockeySender());
		}

		super.onCreate();
	}

}
