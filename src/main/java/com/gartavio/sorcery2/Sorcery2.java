/*
 * Application subclass that supplies the shared base with this app's OBB version and size, logo
 * drawable, licensing public key and crash-report settings.
 */
package com.gartavio.sorcery2;

import com.gartavio.sorcery.SorceryApplication;

import org.acra.annotation.ReportsCrashes;

/**
 * ACRA reads this annotation on the application class to choose where crash reports are sent.
 */
@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY",
	formUri = "https://rink.hockeyapp.net/api/2/apps/YOUR_HOCKEYAPP_APP_ID/crashes/")

public class Sorcery2 extends SorceryApplication {

	@Override
	public int obbVersion() { return 100; }
	public long obbSize() { return 165326216; }
	public int logo() { return R.drawable.logo; }

	@Override
	public String getPublicKey () {
		return "YOUR_LICENSE_PUBLIC_KEY";
	}

}
