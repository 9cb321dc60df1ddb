package net.renroren.whatstasker;

import android.content.Intent;

/**
 * The paths and the root shell commands that work on WhatsApp's data.
 */
public final class ShellCommands {

	/** Locale's request that the host queries the condition again. */
	public static final Intent queryIntent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
			.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", EditQueryActivity.class.getName());

	public static final String killWhatsappCommand = "am force-stop com.whatsapp";

	public static String filesDir;
	public static String dbInitPath;
	public static String msgstorePath;
	public static String waDbPath;
	public static String avatarsDir;
	/** Files whose contents the insert command reads as the contact id and the message. */
	public static String contactFile;
	public static String messageFile;
	/** What the sqlite3 runs need: a writable temp dir. */
	public static String[] shellEnvironment;

	/** %s: the sqlite3 path. Prints one "display name|jid" line a WhatsApp contact. */
	public static String listContactsCommand;
	/**
	 * %1$s: the sqlite3 path, %2$d: the newest WhatsApp message id already queued. Prints one line
	 * a newer received message of the last 30 minutes; its texts are hex encoded.
	 */
	public static String newMessagesCommand;
	/**
	 * %1$s: the sqlite3 path, %2$s: an SQL expression giving the contact id. Adds the text of
	 * {@link #messageFile} as an outgoing message waiting to be sent.
	 */
	public static String insertMessageCommand;
	/** %s: a folder whose .j pictures are replaced by copies of WhatsApp's avatars. */
	public static String removeAvatarsCommand;

	public static void initPaths(String dataDir, String whatsappDataDir, boolean uriPathsAccepted) {
		filesDir = dataDir + "/files";
		dbInitPath = filesDir + "/db.init";
		contactFile = filesDir + "/contact";
		messageFile = filesDir + "/message";
		msgstorePath = whatsappDataDir + "/databases/msgstore.db";
		waDbPath = whatsappDataDir + "/databases/wa.db";
		avatarsDir = whatsappDataDir + "/files/Avatars";
		shellEnvironment = new String[]{"TMPDIR=" + filesDir};
		buildQueries(!uriPathsAccepted);
	}

	/**
	 * Builds the sqlite3 commands.
	 *
	 * @param uriFilenames Whether WhatsApp's databases are named as sqlite URI filenames, read-only
	 *                     where only read
	 */
	public static void buildQueries(boolean uriFilenames) {
		final String prefix = uriFilenames ? "file:" : "";
		final String readOnly = uriFilenames ? "?mode=ro" : "";
		final String msgstore = prefix + msgstorePath;
		final String waDb = prefix + waDbPath + readOnly;

		listContactsCommand = "\"%s\" \"" + waDb + "\" \"SELECT display_name, jid FROM wa_contacts"
				+ " WHERE is_whatsapp_user = 1 AND display_name IS NOT NULL ORDER BY display_name;\"";

		newMessagesCommand = "\"%1$s\" -init \"" + dbInitPath + "\" -cmd \".parameter set @last %2$d\" \""
				+ msgstore + readOnly + "\" \"ATTACH '" + waDb + "' AS wa;"
				+ " SELECT m._id, m.key_remote_jid, hex(coalesce(c.display_name, m.key_remote_jid)),"
				+ " nullif(m.remote_resource, ''), hex(coalesce(g.display_name, m.remote_resource)), m.timestamp,"
				+ " m.media_wa_type, hex(m.data), m.media_mime_type, hex(m.media_name), m.latitude, m.longitude"
				+ " FROM messages m LEFT JOIN wa.wa_contacts c ON c.jid = m.key_remote_jid"
				+ " LEFT JOIN wa.wa_contacts g ON g.jid = nullif(m.remote_resource, '')"
				+ " WHERE m.key_from_me = 0 AND m._id > @last"
				+ " AND m.timestamp > (strftime('%%s', 'now') - 1800) * 1000 ORDER BY m._id;\"";

		insertMessageCommand = "\"%1$s\" -init \"" + dbInitPath + "\" \"" + msgstore + "\""
				+ " \"INSERT INTO messages(key_remote_jid, key_from_me, key_id, status, data, timestamp, media_wa_type)"
				+ " SELECT jid, 1, upper(hex(randomblob(8))), 0, CAST(readfile('" + messageFile + "') AS TEXT),"
				+ " CAST((julianday('now') - 2440587.5) * 86400000 AS INTEGER), 0"
				+ " FROM (SELECT %2$s AS jid) WHERE jid IS NOT NULL AND jid <> '';"
				+ " UPDATE chat_list SET message_table_id = last_insert_rowid()"
				+ " WHERE key_remote_jid = (SELECT key_remote_jid FROM messages WHERE _id = last_insert_rowid());\"";

		final String busybox = "\"" + filesDir + "/busybox\"";
		removeAvatarsCommand = busybox + " rm -f \"%1$s\"/*.j; " + busybox + " cp \"" + avatarsDir + "\"/*.j \"%1$s\"/ && "
				+ busybox + " chmod 644 \"%1$s\"/*.j";
	}
}
