/*
 * Prepares the app's private files for its root shell work when started with the first-run action
 * or the package-replaced action, and only if a superuser shell is available. When the stored
 * LAST_VERSION_UPDATE is below 12000 (or absent, read as -1), it copies the sqlite3 and busybox
 * assets, makes them executable, writes db.init, opens up the files directory, creates .nomedia
 * and the noimage file, and runs the avatar removal command. LAST_VERSION_UPDATE is then set to
 * the current version code, so that work runs only when coming from a version below 12000. A local
 * broadcast then reports whether root was available.
 */
package net.renroren.whatstasker.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;

import eu.chainfire.libsuperuser.SU;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import net.renroren.whatstasker.RootShell;
import net.renroren.whatstasker.ShellCommands;
import net.renroren.whatstasker.ShellResultException;
import net.renroren.whatstasker.WhatsTaskerUtils;

/**
 * The IntentService used to do first time initialization of the settings
 */
public class InitIntentService extends IntentService {
	/**
	 * Default Constructor
	 */
	public InitIntentService() {
		// The name given to IntentService labels its worker thread, where intents are handled one
		// at a time.
		super(InitIntentService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// getAction() is dereferenced directly, so the starting intent needs an action. Any other
		// action skips all setup but still gets the result broadcast.
		boolean isFirstRun = intent.getAction().equals("net.renroren.whatstasker.ACTION_FIRST_RUN"), isPackageReplaced = intent
				.getAction().equals(Intent.ACTION_PACKAGE_REPLACED);
		boolean rootAvailable = SU.available();
		// The root flag becomes a crash-report key before any shell command runs, so every
		// exception logged later carries it.
		Crashlytics.setBool("ROOT_AVAILABLE_EXTRA", rootAvailable);
		if (rootAvailable && (isFirstRun || isPackageReplaced)) {
			// Get the preferences
			int lastVersion = WhatsTaskerUtils
					.getIntPreference(getApplicationContext(), "LAST_VERSION_UPDATE", -1);
			// Update this values only when coming
			// from an older version
			if (lastVersion < 12000) {
				// installSqlite returns the target path even when the copy failed, so SQLITE_PATH
				// is always stored here; NotificationListener reads it at creation.
				String sqlitePath = installSqlite();
				WhatsTaskerUtils.setStringPreference(getApplicationContext(), "SQLITE_PATH",
						sqlitePath);
				// Check whether the default database paths work
				List<String> out = null;
				// The probe runs only once: afterwards the preference exists, true or false, so
				// later upgrades skip it.
				if (!WhatsTaskerUtils.hasPreference(getApplicationContext(), "URI_DB_PATHS_ACCEPTED")) {
					final String command = String.format(Locale.US, ShellCommands.listContactsCommand, sqlitePath);
					Crashlytics.setString(
							"LAST_COMMAND_USED", command);
					// Any stderr line counts as failure of the default database paths, and then
					// ShellCommands.buildQueries(true) runs before false is stored.
					out = RootShell.executeAsRoot(command, ShellCommands.shellEnvironment).err;
					if (out == null || out.isEmpty()) {
						WhatsTaskerUtils.setBooleanPreference(getApplicationContext(),
								"URI_DB_PATHS_ACCEPTED", true);
					} else {
						ShellCommands.buildQueries(true);
						WhatsTaskerUtils.setBooleanPreference(getApplicationContext(),
								"URI_DB_PATHS_ACCEPTED", false);
					}
				}
				// Copy busybox and update it's permissions
				File legacyBusybox = getApplicationContext().getFileStreamPath("busybox");
				// legacyBusybox stays in use below as the path of the new copy, for setExecutable
				// and chmod.
				legacyBusybox.delete();
				InputStream inputStream = null;
				FileOutputStream outputStream = null;
				try {
					final int DEFAULT_BUFFER_SIZE = 1024;
					// Copies in 1024-byte chunks. A failed copy is only logged, and the permission
					// steps below still run on whatever file exists.
					inputStream = getApplicationContext().getAssets().open("busybox");
					outputStream = getApplicationContext().openFileOutput("busybox", Context.MODE_PRIVATE);
					byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
					int read;
					while ((read = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, read);
					}
				} catch (IOException e) {
					Crashlytics.log("Catched exception copying busybox");
					Crashlytics.logException(e);
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							// Ignored
						}
					}
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) {
							// Ignored
						}
					}
				}
				// Execute permission is granted two ways: File.setExecutable for all users, then a
				// root chmod 755. An error is reported only when both fail, meaning the chmod
				// wrote to stderr and setExecutable returned false.
				boolean setExecutable = legacyBusybox.setExecutable(true, false);
				final String command = String.format(Locale.US, "chmod %d \"%s\"", 755, legacyBusybox.getAbsolutePath());
				Crashlytics.setString("LAST_COMMAND_USED", command);
				out = RootShell.executeAsRoot(command).err;
				if (out != null && !out.isEmpty() && !setExecutable) {
					Crashlytics.setBool("SET_EXECUTABLE", setExecutable);
					Crashlytics.log("Granting busybox exec permissions");
					Crashlytics.logException(new ShellResultException(WhatsTaskerUtils.joinAndMask(out)));
				}
				// Create db.init
				try {
					outputStream = getApplicationContext().openFileOutput("db.init", Context.MODE_PRIVATE);
					// The two sqlite dot-commands set a 6000 ms busy timeout and send the log to
					// stderr. Write failures are ignored.
					outputStream.write(".timeout 6000\n.log stderr".getBytes());
				} catch (IOException e) {
					// Ignored
				} finally {
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) {
							// Ignored
						}
					}
				}
				// setReadable with ownerOnly false makes db.init readable by all users, not just
				// the owner.
				getApplicationContext().getFileStreamPath("db.init").setReadable(true, false);
				// Update folder permissions
				final File filesDir = getApplicationContext().getFilesDir();
				// Read and execute are granted to everyone but write only to the owner, then a
				// root chmod 755 applies rwxr-xr-x. The chmod's output is not checked.
				filesDir.setReadable(true, false);
				filesDir.setWritable(true, true);
				filesDir.setExecutable(true, false);
				final String mode = String.format(Locale.US, "chmod %d \"%s\"", 755, filesDir.getAbsolutePath());
				RootShell.executeAsRoot(mode);
				// Create the .nomedia file and copy the no image file
				File  pictures = getApplicationContext().getExternalFilesDir(
						Environment.DIRECTORY_PICTURES);
				// getExternalFilesDir returns null when external storage is unavailable, and then
				// no .nomedia is made. createNewFile just returns false if the file already
				// exists.
				if (pictures != null) {
					File nomedia = new File(pictures, ".nomedia");
					try {
						nomedia.createNewFile();
					} catch (IOException e) {
						Crashlytics.log("Creating .nomedia file");
						Crashlytics.logException(e);
					}
				}
				copyNoImageFile();
				// Update the contact photos
				final File avatarsDir = new File(ShellCommands.avatarsDir);
				final File legacyAvatarsDir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				// Runs only when ShellCommands.avatarsDir exists and external storage is
				// available. It tries removeAvatarsCommand with up to three spellings of the same
				// path, moving on only while the previous try wrote to stderr.
				if (legacyAvatarsDir != null && avatarsDir.exists()) {
					String avatarsCommand = String.format(Locale.US, ShellCommands.removeAvatarsCommand,
							legacyAvatarsDir.getAbsolutePath());
					Crashlytics.setString("LAST_COMMAND_USED", avatarsCommand);
					out = RootShell.executeAsRoot(avatarsCommand).err;
					if (out != null && !out.isEmpty()) {
						if (legacyAvatarsDir.getAbsolutePath().startsWith("/storage/emulated")) {
							// Example: /storage/emulated/0/Android/data/pkg/files/Pictures becomes
							// /mnt/shell/emulated/0/Android/data/pkg/files/Pictures.
							String legacy = "/mnt/shell/emulated"
								+ legacyAvatarsDir.getAbsolutePath().substring("/storage/emulated".length());
							avatarsCommand = String.format(Locale.US, ShellCommands.removeAvatarsCommand, legacy);
							Crashlytics.setString("LAST_COMMAND_USED", avatarsCommand);
							out = RootShell.executeAsRoot(avatarsCommand).err;
							if (out != null && !out.isEmpty()) {
								// Skips the 17-character /storage/emulated prefix plus two more
								// characters, such as /0, so /storage/emulated/0/Android/...
								// becomes /storage/emulated/legacy/Android/....
								String legacyEmulated = "/storage/emulated/legacy"
									+ legacyAvatarsDir.getAbsolutePath()
											.substring("/storage/emulated".length() + 2);
								avatarsCommand = String.format(Locale.US, ShellCommands.removeAvatarsCommand, legacyEmulated);
								Crashlytics.setString("LAST_COMMAND_USED", avatarsCommand);
								out = RootShell.executeAsRoot(avatarsCommand).err;
								if (out != null && !out.isEmpty()) {
									Crashlytics.log("Copying contact photos on init. " +
											"Superuser workarounds didn't work.");
									Crashlytics.logException(new ShellResultException(WhatsTaskerUtils.joinAndMask(out)));
								}
							}
						} else {
							// Paths outside /storage/emulated get no retries, and the first error
							// is reported.
							Crashlytics.log("Copying contact photos on init. Storage not emulated");
							Crashlytics.logException(new ShellResultException(WhatsTaskerUtils.joinAndMask(out)));
						}
					}
				}
			}
			// We always update the version preference
			int currentVersionCode = WhatsTaskerUtils.getVersionCode(getApplicationContext());
			// Runs on every rooted first-run or package-replaced start, even when lastVersion is
			// already 12000 or more.
			WhatsTaskerUtils.setIntPreference(getApplicationContext(), "LAST_VERSION_UPDATE",
					currentVersionCode);
		}
		// Always send the broadcast
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		// Sent even without root or with an unknown action, so a listener always gets an answer
		// carrying the SU.available result.
		final Intent resultIntent = new Intent("net.renroren.whatstasker.ACYION_INIT_RESULT");
		resultIntent.putExtra("ROOT_AVAILABLE_EXTRA", rootAvailable);
		broadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * Copy the sqlite binary to the internal storage but first removes the old one
	 */
	private String installSqlite() {
		// Deletes any earlier binary, copies the sqlite3 asset into the private files directory in
		// 1024-byte chunks, then makes it executable. The absolute path is returned in every case,
		// and failures only reach the crash log.
		final File sqlite3 = getApplicationContext().getFileStreamPath("sqlite3");
		sqlite3.delete();
		// Copy the sqlite3 executable
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			final int DEFAULT_BUFFER_SIZE = 1024;
			inputStream = getApplicationContext().getAssets().open("sqlite3");
			outputStream = getApplicationContext().openFileOutput("sqlite3", Context.MODE_PRIVATE);
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			int read;
			while ((read = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, read);
			}
		} catch (IOException e) {
			Crashlytics.log("Catched exception copying sqlite");
			Crashlytics.logException(e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// Ignored
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					// Ignored
				}
			}
		}
		boolean setExecutable = sqlite3.setExecutable(true, false);
		final String command = String.format(Locale.US, "chmod %d \"%s\"", 755, sqlite3.getAbsolutePath());
		Crashlytics.setString("LAST_COMMAND_USED", command);
		final List<String> out = RootShell.executeAsRoot(command).err;
		// Like busybox, this is reported only when the root chmod wrote to stderr and
		// setExecutable also returned false.
		if (out != null && !out.isEmpty() && !setExecutable) {
			Crashlytics.setBool("SET_EXECUTABLE", setExecutable);
			Crashlytics.log("Granting custom sqlite3 exec permissions");
			Crashlytics.logException(new ShellResultException(WhatsTaskerUtils.joinAndMask(out)));
		}
		return sqlite3.getAbsolutePath();
	}

	/**
	 * Copies the noimage asset into the app's external pictures directory, overwriting any
	 * existing file. IOExceptions, such as a missing directory, are logged and swallowed.
	 */
	private void copyNoImageFile() {
		InputStream in = null;
		File  pictures = getApplicationContext().getExternalFilesDir(
				Environment.DIRECTORY_PICTURES);
		File noImage = new File(pictures, "noimage");
		FileOutputStream out = null;
		try {
			in = getApplicationContext().getAssets().open("noimage");
			out = new FileOutputStream(noImage);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			Crashlytics.log("Catched exception copying noimage file");
			Crashlytics.logException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// Ignored
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// Ignored
				}
			}
		}
	}
}
