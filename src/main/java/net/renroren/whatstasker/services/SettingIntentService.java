/*
 * Runs a plugin action taken from the bundle extra and chosen by EXTRA_PLUGIN_TYPE. Type 0 sends a
 * message through a root shell command, then runs killWhatsappCommand and a sync broadcast. Type 1
 * matches contact names from a root sqlite query, and type 2 runs the avatar removal command with
 * the same path fallbacks as InitIntentService. Each branch leaves the last shell stderr lines in
 * error and any search results in resultBundle, and synchronous requests get both back through
 * VariableSupport.signalFinish.
 */
package net.renroren.whatstasker.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.List;
import java.util.Locale;

import net.renroren.whatstasker.ShellCommands;
import net.renroren.whatstasker.ShellResult;
import net.renroren.whatstasker.ShellResultException;
import net.renroren.whatstasker.RootShell;
import net.renroren.whatstasker.StringMatcher;
import net.renroren.whatstasker.StartsWithMatcher;
import net.renroren.whatstasker.EndsWithMatcher;
import net.renroren.whatstasker.ContainsMatcher;
import net.renroren.whatstasker.EqualsMatcher;
import net.renroren.whatstasker.VariableSupport;
import net.renroren.whatstasker.WhatsTaskerUtils;

/**
 * IntentService used to process Tasker Actions
 */
public class SettingIntentService extends IntentService {

	/**
	 * Default Constructor
	 */
	public SettingIntentService() {
		super(SettingIntentService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final Bundle intentBundle = intent
				.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		Bundle resultBundle = null;
		// A missing bundle becomes an empty one, so pluginType is -1, no case matches, and only
		// the synchronous reply runs.
		final Bundle bundle = intentBundle != null ? intentBundle : new Bundle();
		final boolean synchronousAction = intent.getBooleanExtra(
				"net.renroren.whatstasker.EXTRA_IS_SYNCHRONOUS", false);
		final int pluginType = bundle.getInt("net.renroren.whatstasker.EXTRA_PLUGIN_TYPE",
				-1);
		List<String> error = null;
		switch (pluginType) {
		case 0:
			// Send message action
			String command;
			final String message = bundle
					.getString("net.renroren.whatstasker.EXTRA_MESSAGE");
			// Whether the message goes to the last used id
			final boolean useLastId = bundle.getBoolean(
					"net.renroren.whatstasker.EXTRA_USE_LAST_ID", false);
			// With useLastId the contact id extra is ignored. If either builder returns null, the
			// case ends with error still null.
			if (useLastId) {
				// If we are using last id, build the insert statement for it
				command = WhatsTaskerUtils.buildInsertCommand(getApplicationContext(), message);
			} else {
				final String contactId = bundle
						.getString("net.renroren.whatstasker.EXTRA_CONTACT_ID");
				command = WhatsTaskerUtils.buildSendCommand(
						getApplicationContext(), contactId, message);
			}
			if (command == null) {
				break;
			}
			// Ids are masked before the command is stored as a crash key.
			Crashlytics.setString(
					"LAST_COMMAND_USED",
					WhatsTaskerUtils.maskIds(command));
			ShellResult result = RootShell.executeAsRoot(command, ShellCommands.shellEnvironment);
			error = result.err;
			// Only a clean send leads to the kill and the sync broadcast. When the broadcast runs,
			// its stderr replaces error and so decides the synchronous result.
			if (error == null || error.isEmpty()) {
				Crashlytics.setString(
						"LAST_COMMAND_USED",
						ShellCommands.killWhatsappCommand);
				RootShell.executeAsRoot(ShellCommands.killWhatsappCommand);
				// The am broadcast step needs API 19 (KitKat) or later, so older devices stop
				// after the kill.
				boolean isSendBroadcastAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
				// Wake WhatsApp up
				if (isSendBroadcastAvailable) {
					Crashlytics.setString(
							"LAST_COMMAND_USED",
							"am broadcast -a com.whatsapp.accountsync.intent.PERFORM_SYNC");
					result = RootShell.executeAsRoot("am broadcast -a com.whatsapp.accountsync.intent.PERFORM_SYNC");
					error = result.err;
					if (error != null && !error.isEmpty()) {
						Crashlytics.setBool("net.renroren.whatstasker.EXTRA_USE_LAST_ID",
								useLastId);
						Crashlytics.log("Waking WhatsApp up");
						Crashlytics.logException(new ShellResultException(
								WhatsTaskerUtils.joinAndMask(error)));
					}
				}
			} else {
				Crashlytics.setBool(
						"net.renroren.whatstasker.EXTRA_USE_LAST_ID", useLastId);
				Crashlytics.log("Sending message");
				Crashlytics.logException(new ShellResultException(
						WhatsTaskerUtils.joinAndMask(error)));
			}
			break;
		case 1:
			// Search contacts
			String contactQuery = bundle
					.getString("net.renroren.whatstasker.EXTRA_CONTACT_NAME");
			contactQuery = contactQuery != null ? contactQuery : "";
			final int searchType = bundle.getInt(
					"net.renroren.whatstasker.EXTRA_SEARCH_TYPE", -1);
			final boolean ignoreAccents = bundle.getBoolean(
					"net.renroren.whatstasker.EXTRA_IGNORE_ACCENTS", false);
			// Build the sqlite command and query the contacts
			final String sqlitePathCommand = WhatsTaskerUtils.buildSqlitePathCommand(getApplicationContext());
			Crashlytics.setString("LAST_COMMAND_USED", sqlitePathCommand);
			ShellResult shellResult = RootShell.executeAsRoot(sqlitePathCommand, ShellCommands.shellEnvironment);
			List<String> out = shellResult.out;
			error = shellResult.err;
			// A failing query is retried once. Only a second failure is logged, and the second
			// run's output is used either way.
			if (error != null && !error.isEmpty()) {
				// Re-execute queries
				shellResult = RootShell.executeAsRoot(sqlitePathCommand, ShellCommands.shellEnvironment);
				out = shellResult.out;
				error = shellResult.err;
				if (error != null && !error.isEmpty()) {
					Crashlytics.setString(
							"net.renroren.whatstasker.EXTRA_CONTACT_NAME", contactQuery);
					Crashlytics.setInt(
							"net.renroren.whatstasker.EXTRA_SEARCH_TYPE", searchType);
					Crashlytics.setBool(
							"net.renroren.whatstasker.EXTRA_IGNORE_ACCENTS", ignoreAccents);
					Crashlytics.log("Searching contact");
					Crashlytics.logException(new ShellResultException(
							WhatsTaskerUtils.joinAndMask(error)));
				}
			}
			// Each line is split on | with limit -1, which keeps empty trailing fields. Column 0
			// is the name and column 1 the id.
			if (out != null && !out.isEmpty()) {
				// Set the comparator based on the search type
				final StringMatcher matcher;
				// Unknown search types, including the -1 default, fall back to starts-with
				// matching.
				switch (searchType) {
				case 0: // Starts With
					matcher = new StartsWithMatcher();
					break;
				case 1: // Ends With
					matcher = new EndsWithMatcher();
					break;
				case 2: // Contatins
					matcher = new ContainsMatcher();
					break;
				case 3: // Equals
					matcher = new EqualsMatcher();
					break;
				default:
					// Should not happen
					matcher = new StartsWithMatcher();
				}
				// Make the search
				resultBundle = new Bundle();
				// Matches are numbered from 1 as pairs of keys. Example: two matches give
				// %wt_searchresultnames1, %wt_searchresultids1, %wt_searchresultnames2 and
				// %wt_searchresultids2.
				int foundContacts = 1;
				// The query and each name are upper-cased in the default locale, so matching
				// ignores case. With ignoreAccents both go through stripAccents first. Each name
				// is passed as the first matcher argument and the query as the second.
				if (ignoreAccents) {
					final String searchString = WhatsTaskerUtils
							.stripAccents(contactQuery).toUpperCase(
									Locale.getDefault());
					for (String line : out) {
						final String[] columns = line.split("\\|", -1);
						if (matcher.matches(
								WhatsTaskerUtils.stripAccents(columns[0])
										.toUpperCase(Locale.getDefault()),
								searchString)) {
							resultBundle.putString(
									"%wt_searchresultnames"
											+ Integer.toString(foundContacts),
									columns[0]);
							resultBundle.putString(
									"%wt_searchresultids"
											+ Integer.toString(foundContacts),
									columns[1]);
							foundContacts++;
						}
					}
				} else {
					final String searchString = contactQuery.toUpperCase(Locale
							.getDefault());
					for (String line : out) {
						final String[] columns = line.split("\\|", -1);
						if (matcher.matches(
								columns[0].toUpperCase(Locale.getDefault()),
								searchString)) {
							resultBundle.putString(
									"%wt_searchresultnames"
											+ Integer.toString(foundContacts),
									columns[0]);
							resultBundle.putString(
									"%wt_searchresultids"
											+ Integer.toString(foundContacts),
									columns[1]);
							foundContacts++;
						}
					}
				}
			}
			break;
		case 2:
			// Update contact photos
			File  legacyAvatarsDir;
			final File avatarsDir = new File(ShellCommands.avatarsDir);
			legacyAvatarsDir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			// The same three-step path fallback as in InitIntentService, logged under Updating
			// contact photos.
			if (legacyAvatarsDir != null && avatarsDir.exists()) {
				String avatarsCommand = String.format(Locale.US, ShellCommands.removeAvatarsCommand,
						legacyAvatarsDir.getAbsolutePath());
				Crashlytics.setString("LAST_COMMAND_USED", avatarsCommand);
				error = RootShell.executeAsRoot(avatarsCommand).err;
				if (error != null && !error.isEmpty()) {
					if (legacyAvatarsDir.getAbsolutePath().startsWith("/storage/emulated")) {
						String legacy = "/mnt/shell/emulated"
								+ legacyAvatarsDir.getAbsolutePath().substring("/storage/emulated".length());
						avatarsCommand = String.format(Locale.US, ShellCommands.removeAvatarsCommand, legacy);
						Crashlytics.setString("LAST_COMMAND_USED", avatarsCommand);
						error = RootShell.executeAsRoot(avatarsCommand).err;
						if (error != null && !error.isEmpty()) {
							String legacyEmulated = "/storage/emulated/legacy"
									+ legacyAvatarsDir.getAbsolutePath()
											.substring("/storage/emulated".length() + 2);
							avatarsCommand = String.format(Locale.US, ShellCommands.removeAvatarsCommand, legacyEmulated);
							Crashlytics.setString("LAST_COMMAND_USED", avatarsCommand);
							error = RootShell.executeAsRoot(avatarsCommand).err;
							if (error != null && !error.isEmpty()) {
								Crashlytics.log("Updating contact photos. " +
										"Superuser workarounds didn't work.");
								Crashlytics.logException(new ShellResultException(WhatsTaskerUtils.joinAndMask(error)));
							}
						}
					} else {
						Crashlytics.log("Updating contact photos. Storage not emulated");
						Crashlytics.logException(new ShellResultException(WhatsTaskerUtils.joinAndMask(error)));
					}
				}
			}
			break;
		}
		// Asynchronous requests get no reply. The result code, 2 or RESULT_OK, comes from the
		// final error list. resultBundle is null unless a search produced output.
		if (synchronousAction) {
			if (error == null ||
				!error.isEmpty()) {
				VariableSupport.signalFinish(getApplicationContext(), intent,
						2, resultBundle);
			} else {
				VariableSupport.signalFinish(getApplicationContext(), intent,
						Activity.RESULT_OK, resultBundle);
			}
		}
	}

}
