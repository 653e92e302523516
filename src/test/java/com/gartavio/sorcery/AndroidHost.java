package com.gartavio.sorcery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test side: does Android's part for the app. It starts the activities and services that the app
 * asks for, and answers binds to the app's services, which it creates on the first bind as
 * Android does.
 */
class AndroidHost {
	final Application app = RuntimeEnvironment.getApplication();
	final Map<ComponentName, ServiceController<? extends Service>> services =
			new HashMap<ComponentName, ServiceController<? extends Service>>();

	AndroidHost() throws Exception {
		for (ServiceInfo info : app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
			ComponentName name = new ComponentName(info.packageName, info.name);
			ServiceController<? extends Service> service =
					Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create();
			services.put(name, service);
			Intent bind = new Intent().setComponent(name);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.get().onBind(bind));
		}
	}

	/** Places a file of the given size in the app's OBB folder, with no bytes written. */
	static File placeObb(String name, long size) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.gartavio.sorcery2");
		dir.mkdirs();
		RandomAccessFile file = new RandomAccessFile(new File(dir, name), "rw");
		file.setLength(size);
		file.close();
		return new File(dir, name);
	}

	/** The launcher activity, as the home screen starts it. */
	Activity launch() throws Exception {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	Activity start(Intent intent) throws Exception {
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		startServices();
		return activity;
	}

	/** The activity that this one started, started in its turn, or null. */
	Activity next(Activity activity) throws Exception {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : start(intent);
	}

	/** The activity's class and the views that show, each text in quotes and each button in <>. */
	static String describe(Activity activity) {
		StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
		describe(activity.findViewById(android.R.id.content), out);
		return out.toString();
	}

	static void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), out);
			}
		} else if (view instanceof Button) {
			out.append(" <").append(((Button) view).getText()).append('>');
		} else if (view instanceof TextView) {
			out.append(" \"").append(((TextView) view).getText().toString().replace(System.lineSeparator(), " / ")).append('"');
		} else if (view instanceof ProgressBar) {
			ProgressBar bar = (ProgressBar) view;
			out.append(bar.isIndeterminate() ? " [...]" : " [" + bar.getProgress() + "/" + bar.getMax() + "]");
		} else if (view instanceof ImageView) {
			int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			out.append(" [").append(view.getResources().getResourceEntryName(image)).append(']');
		}
	}

	void startServices() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			services.get(intent.getComponent()).withIntent(intent).startCommand(0, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
