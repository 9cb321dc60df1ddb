package net.renroren.whatstasker;

import android.app.Application;
import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// Crash reporting starts first so that failures later in startup are reported too.
		Crashlytics.start(this);

		String uuid = InstallationId.getInstallationId(getApplicationContext());
		// A fixed placeholder keeps the user identifier non-null.
		if (uuid == null) {
			uuid = "NO-UUID";
		}

		Crashlytics.setUserIdentifier(uuid);

		String dataDir = getApplicationInfo().dataDir;
		String rootDir = null;
		// rootDir stays null when WhatsApp is not installed, and initPaths receives that null. The
		// preference defaults to true when it was never stored.
		try {
			rootDir = getPackageManager().getApplicationInfo(
					"com.whatsapp", 0).dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			// WhatsApp not installed
		}

		ShellCommands.initPaths(dataDir, rootDir, WhatsTaskerUtils.getBooleanPreference(getApplicationContext(), "URI_DB_PATHS_ACCEPTED", true));
	}
}
