package net.renroren.whatstasker;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;

import net.renroren.whatstasker.services.InitIntentService;
import net.renroren.whatstasker.services.SettingIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: WhatsApp on the phone, a data dir made from the stubs/whatsapp schemas and installed in
 * Robolectric's package manager.
 */
public final class WhatsAppData {
	public final File dir;

	public WhatsAppData(File dir) throws Exception {
		this.dir = dir;
		new File(dir, "databases").mkdirs();
		new File(dir, "files/Avatars").mkdirs();
		sql("msgstore.db", ".read stubs/whatsapp/msgstore.sql");
		sql("wa.db", ".read stubs/whatsapp/wa.sql");
	}

	/** Runs SQL on msgstore.db or wa.db with Debian's sqlite3 and returns what it prints. */
	public String sql(String database, String sql) throws Exception {
		Process process = new ProcessBuilder("sqlite3", new File(dir, "databases/" + database).getPath(), sql)
				.redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), UTF_8);
		process.waitFor();
		return out;
	}

	/** Installs com.whatsapp with this data dir, then starts the app again, as a phone with both does. */
	public void install() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = "com.whatsapp";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = "com.whatsapp";
		info.applicationInfo.dataDir = dir.getPath();
		shadowOf(app.getPackageManager()).installPackage(info);
		app.onCreate();
	}

	/** Runs the services that the plug-in started, in order, as Android does. */
	public static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			Class<? extends IntentService> service = intent.getComponent().getClassName().endsWith("InitIntentService")
					? InitIntentService.class : SettingIntentService.class;
			Robolectric.buildIntentService(service, intent).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Opens the editor as the host does, with its capabilities and the saved bundle (or none). */
	public static <T extends Activity> T openEditor(Class<T> editor, int capabilities, Bundle saved) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), editor)
				.putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", capabilities);
		if (saved != null) {
			intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", saved);
		}
		return Robolectric.buildActivity(editor, intent).setup().get();
	}

	/** Installs WhatsApp and runs the plug-in's first-run initialisation. */
	public void installAndInitialise() {
		install();
		Application app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(app, InitIntentService.class).setAction("net.renroren.whatstasker.ACTION_FIRST_RUN"));
		runStartedServices();
	}
}
