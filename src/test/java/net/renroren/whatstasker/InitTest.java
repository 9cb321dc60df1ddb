/*
 * Checks the start-up path of the plug-in against a WhatsApp fixture that is installed but not yet
 * initialised. It covers the WhatsApp paths and the installation id, the main screen's root
 * status, and the parsing of su's output. It also checks what InitIntentService leaves behind and
 * when PackageReplacedReceiver starts it. Robolectric does not run started services by itself, so
 * runStartedService hands them to WhatsAppData.runStartedServices.
 */
package net.renroren.whatstasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;

import net.renroren.whatstasker.receivers.PackageReplacedReceiver;
import net.renroren.whatstasker.services.InitIntentService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import eu.chainfire.libsuperuser.Shell;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	private WhatsAppData whatsapp;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		whatsapp = new WhatsAppData(folder.newFolder("com.whatsapp"));
		whatsapp.install();
	}

	/** Runs the service that the plug-in started, as Android does, and returns its intent. */
	private Intent runStartedService() {
		// Peeking leaves the service in the started list; its intent is returned after
		// runStartedServices has executed it.
		Intent intent = shadowOf(app).peekNextStartedService();
		WhatsAppData.runStartedServices();
		return intent;
	}

	@Test
	public void startSetsWhatsAppPathsAndKeepsOneInstallationId() {
		// install alone is enough for ShellCommands to point into the fixture folder.
		assertEquals(whatsapp.dir + "/databases/msgstore.db", ShellCommands.msgstorePath);
		assertEquals(whatsapp.dir + "/files/Avatars", ShellCommands.avatarsDir);
		String id = InstallationId.getInstallationId(app);
		assertEquals(36, id.length());
		// A second call returns the same 36-character id instead of making a new one.
		assertEquals(id, InstallationId.getInstallationId(app));
	}

	@Test
	public void mainScreenShowsRootAndOpensNotificationSettings() {
		ActivityController<ServicedMainActivity> controller = Robolectric.buildActivity(ServicedMainActivity.class).setup();
		ServicedMainActivity activity = controller.get();
		// Setting up the main activity starts the first-run initialisation.
		assertEquals("net.renroren.whatstasker.ACTION_FIRST_RUN", runStartedService().getAction());
		TextView status = (TextView) activity.findViewById(R.id.tv_root_status);
		assertEquals(app.getString(R.string.root_available), status.getText().toString());

		activity.findViewById(R.id.btn_settings).performClick();
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
				shadowOf(activity).getNextStartedActivity().getAction());

		// What the initialisation answers when su can't run.
		LocalBroadcastManager.getInstance(app).sendBroadcast(
				new Intent("net.renroren.whatstasker.ACYION_INIT_RESULT").putExtra("ROOT_AVAILABLE_EXTRA", false));
		// Idling delivers the local broadcast to the activity, which switches the status text to
		// root_not_available.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.root_not_available), status.getText().toString());
	}

	@Test
	public void rootCheckReadsTheShellOutput() {
		// The test expects su to run in this environment and report root.
		assertTrue(Shell.parseAvailableResult(Shell.run("su", Shell.availableTestCommands)));
		// Only the identity line differs: uid=0 parses as root and uid=2000 does not, with the
		// same -EOC- line after both.
		assertTrue(Shell.parseAvailableResult(Arrays.asList("uid=0(root) gid=0(root)", "-EOC-")));
		assertFalse(Shell.parseAvailableResult(Arrays.asList("uid=2000(shell) gid=2000(shell)", "-EOC-")));
		// A su that can't be started yields null output, and null parses as no root.
		assertNull(Shell.run("/no/such/su", Shell.availableTestCommands));
		assertFalse(Shell.parseAvailableResult(null));
	}

	@Test
	public void initialisationInstallsToolsAndCopiesAvatars() throws Exception {
		Files.write(new File(whatsapp.dir, "files/Avatars/34600111222@s.whatsapp.net.j").toPath(), new byte[]{1, 2, 3});
		app.startService(new Intent(app, InitIntentService.class).setAction("net.renroren.whatstasker.ACTION_FIRST_RUN"));
		runStartedService();

		File sqlite3 = new File(WhatsTaskerUtils.getStringPreference(app, "SQLITE_PATH", null));
		// SQLITE_PATH holds the executable copy in the plug-in's files folder, which
		// buildSqlitePathCommand and the insert commands read.
		assertEquals(app.getFileStreamPath("sqlite3"), sqlite3);
		assertTrue(sqlite3.canExecute());
		assertTrue(WhatsTaskerUtils.getBooleanPreference(app, "URI_DB_PATHS_ACCEPTED", false));
		// The initialisation leaves a db.init file behind in the files folder.
		assertTrue(app.getFileStreamPath("db.init").exists());
		// Root runs the tools in the files folder, so no other app may write there.
		assertFalse(Files.getPosixFilePermissions(app.getFilesDir().toPath()).contains(PosixFilePermission.OTHERS_WRITE));
		File pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// A .nomedia file and a non-empty noimage file are created in the pictures folder, and the
		// 3-byte avatar is copied there with its size kept.
		assertTrue(new File(pictures, ".nomedia").exists());
		assertTrue(new File(pictures, "noimage").length() > 0);
		assertEquals(3, new File(pictures, "34600111222@s.whatsapp.net.j").length());
		// The first run stores 12000 in LAST_VERSION_UPDATE, the same value the package-replaced
		// path below stores.
		assertEquals(12000, WhatsTaskerUtils.getIntPreference(app, "LAST_VERSION_UPDATE", -1));
	}

	@Test
	public void packageReplacedOfThisPackageRunsTheInitialisation() {
		// Robolectric's receivers drop the manifest's data scheme, so the broadcast is delivered by hand.
		PackageReplacedReceiver receiver = new PackageReplacedReceiver();
		// The scheme-specific part is com.other, so no service is started.
		receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other")));
		assertNull(shadowOf(app).peekNextStartedService());

		receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:net.renroren.whatstasker")));
		// For this package, the initialisation service runs with ACTION_PACKAGE_REPLACED as its
		// action.
		assertEquals(Intent.ACTION_PACKAGE_REPLACED, runStartedService().getAction());
		assertEquals(12000, WhatsTaskerUtils.getIntPreference(app, "LAST_VERSION_UPDATE", -1));
	}
}
