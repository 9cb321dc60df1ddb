package net.renroren.whatstasker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

/**
 * Preferences, the commands that send messages and the text helpers of the plug-in.
 */
public final class WhatsTaskerUtils {

	/** How long the host has to answer a query request before the queue counts as stale. */
	private static final long REQUERY_TIMEOUT = 60 * 1000;

	/** The newest received message of msgstore.db, the one that "last id" answers to. */
	private static final String LAST_SENDER = "(SELECT key_remote_jid FROM messages WHERE key_from_me = 0 ORDER BY _id DESC LIMIT 1)";

	private static SharedPreferences preferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean hasPreference(Context context, String key) {
		return preferences(context).contains(key);
	}

	public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
		return preferences(context).getBoolean(key, defaultValue);
	}

	public static void setBooleanPreference(Context context, String key, boolean value) {
		preferences(context).edit().putBoolean(key, value).commit();
	}

	public static int getIntPreference(Context context, String key, int defaultValue) {
		return preferences(context).getInt(key, defaultValue);
	}

	public static void setIntPreference(Context context, String key, int value) {
		preferences(context).edit().putInt(key, value).commit();
	}

	public static String getStringPreference(Context context, String key, String defaultValue) {
		return preferences(context).getString(key, defaultValue);
	}

	public static void setStringPreference(Context context, String key, String value) {
		preferences(context).edit().putString(key, value).commit();
	}

	/** Records that the plug-in asked the host to query now. */
	public static void updateRequeryPetition(Context context) {
		preferences(context).edit().putLong("REQUERY_PETITION", System.currentTimeMillis()).commit();
	}

	/** Tells that the last query request is older than the host had to answer it. */
	public static boolean isRequeryDue(Context context) {
		long petition = preferences(context).getLong("REQUERY_PETITION", -1);
		return petition != -1 && System.currentTimeMillis() - petition > REQUERY_TIMEOUT;
	}

	/** @return The plug-in's version code, or -1 when it can't be read */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/** The contact list command with the installed sqlite3. */
	public static String buildSqlitePathCommand(Context context) {
		return String.format(Locale.US, ShellCommands.listContactsCommand,
				getStringPreference(context, "SQLITE_PATH", "sqlite3"));
	}

	/**
	 * The root command that adds the message as an outgoing message waiting to be sent to contactId.
	 *
	 * @return The command, or null when there is no contact to send to or its id can't be written
	 */
	public static String buildSendCommand(Context context, String contactId, String message) {
		if (TextUtils.isEmpty(contactId) || !writeFile(ShellCommands.contactFile, contactId)) {
			return null;
		}
		return buildInsert(context, "CAST(readfile('" + ShellCommands.contactFile + "') AS TEXT)", message);
	}

	/** The root command that adds the message for the sender of the newest received message. */
	public static String buildInsertCommand(Context context, String message) {
		return buildInsert(context, LAST_SENDER, message);
	}

	private static String buildInsert(Context context, String contactExpression, String message) {
		if (!writeFile(ShellCommands.messageFile, message != null ? message : "")) {
			return null;
		}
		return String.format(Locale.US, ShellCommands.insertMessageCommand,
				getStringPreference(context, "SQLITE_PATH", "sqlite3"), contactExpression);
	}

	/** Writes the text to the file as UTF-8; false when it can't. */
	static boolean writeFile(String path, String text) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Masks the phone numbers of the WhatsApp ids in the text. */
	public static String maskIds(String text) {
		return text.replaceAll("\\d(?=[\\d-]*@)", "*");
	}

	/** Joins the lines and masks the WhatsApp ids in them. */
	public static String joinAndMask(List<String> lines) {
		return maskIds(TextUtils.join("\n", lines));
	}

	/** Removes the accents and other marks from the letters. */
	public static String stripAccents(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
	}
}
