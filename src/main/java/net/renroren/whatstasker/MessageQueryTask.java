package net.renroren.whatstasker;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.renroren.whatstasker.database.DatabaseContentProvider;

/**
 * Reads WhatsApp's new received messages through the root shell into the plug-in's queue and asks
 * the host to query the condition. Run with the request id.
 */
public class MessageQueryTask extends AsyncTask<Integer, Void, Boolean> {
	/** How long the task waits for media to be transferred, in ms. */
	private static final long MEDIA_WAIT = 60 * 1000;
	private static final long MEDIA_POLL = 2000;

	private final Context context;
	private final String sqlitePath;

	public MessageQueryTask(Context context, String sqlitePath) {
		this.context = context;
		this.sqlitePath = sqlitePath;
	}

	@Override
	protected Boolean doInBackground(Integer... requestIds) {
		// Only messages newer than the newest one ever queued are read, so each is queued once.
		int lastId = WhatsTaskerUtils.getIntPreference(context, "LAST_MESSAGE_ID", -1);
		boolean waitForMedia = WhatsTaskerUtils.getBooleanPreference(context, "WAIT_FOR_MEDIA", false);
		String command = String.format(Locale.US, ShellCommands.newMessagesCommand, sqlitePath, lastId);
		long waitEnd = System.currentTimeMillis() + MEDIA_WAIT;

		List<ContentValues> messages = readMessages(command);
		while (waitForMedia && !allMediaTransferred(messages) && System.currentTimeMillis() < waitEnd) {
			try {
				Thread.sleep(MEDIA_POLL);
			} catch (InterruptedException e) {
				// A newer notification's task takes over from the same point.
				return false;
			}
			messages = readMessages(command);
		}
		if (isCancelled() || messages.isEmpty()) {
			return false;
		}
		for (ContentValues values : messages) {
			context.getContentResolver().insert(DatabaseContentProvider.CONTENT_URI, values);
			lastId = values.getAsInteger("_id");
		}
		WhatsTaskerUtils.setIntPreference(context, "LAST_MESSAGE_ID", lastId);
		return true;
	}

	@Override
	protected void onPostExecute(Boolean queued) {
		if (queued) {
			WhatsTaskerUtils.setIntPreference(context, "PLUGIN_QUERY_STATUS", 1);
			WhatsTaskerUtils.updateRequeryPetition(context);
			context.sendBroadcast(ShellCommands.queryIntent);
		}
	}

	/** One row of the queue a line of {@link ShellCommands#newMessagesCommand}'s output. */
	private static List<ContentValues> readMessages(String command) {
		List<ContentValues> messages = new ArrayList<ContentValues>();
		List<String> out = RootShell.executeAsRoot(command, ShellCommands.shellEnvironment).out;
		if (out == null) {
			return messages;
		}
		for (String line : out) {
			String[] columns = line.split("\\|", -1);
			if (columns.length != 12) {
				continue;
			}
			ContentValues values = new ContentValues();
			values.put("_id", Integer.parseInt(columns[0]));
			values.put("sender_id", columns[1]);
			values.put("sender_name", fromHex(columns[2]));
			values.put("group_sender_id", emptyToNull(columns[3]));
			values.put("group_sender_name", fromHex(columns[4]));
			values.put("timestamp", Long.parseLong(columns[5]));
			values.put("type", Integer.parseInt(columns[6]));
			values.put("message", fromHex(columns[7]));
			values.put("media_mime_type", emptyToNull(columns[8]));
			String mediaPath = fromHex(columns[9]);
			values.put("media_path", mediaPath);
			values.put("media_transferred", mediaPath != null && new File(mediaPath).exists() ? 1 : 0);
			if (!columns[10].isEmpty()) {
				values.put("latitude", Float.parseFloat(columns[10]));
				values.put("longitude", Float.parseFloat(columns[11]));
			}
			values.put("dispatched", 0);
			messages.add(values);
		}
		return messages;
	}

	/** Tells whether the file of every image, audio and video message is transferred. */
	private static boolean allMediaTransferred(List<ContentValues> messages) {
		for (ContentValues values : messages) {
			int type = values.getAsInteger("type");
			if (type >= 1 && type <= 3 && values.getAsInteger("media_transferred") == 0) {
				return false;
			}
		}
		return true;
	}

	private static String emptyToNull(String text) {
		return TextUtils.isEmpty(text) ? null : text;
	}

	private static String fromHex(String hex) {
		if (hex.isEmpty()) {
			return null;
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
