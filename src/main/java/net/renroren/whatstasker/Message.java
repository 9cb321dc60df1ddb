package net.renroren.whatstasker;

import android.database.Cursor;

/**
 * A received WhatsApp message as the plug-in's queue holds it.
 */
public class Message {
	public long id;
	public String senderId;
	public String senderName;
	public String groupSenderId;
	public String groupSenderName;
	public long timestamp;
	/** "text", "image", "audio", "video", "contact", "location" or "other". */
	public String type;
	public String message;
	public String mediaMimeType;
	public String mediaPath;
	public boolean mediaTransferred;
	public float latitude;
	public float longitude;

	private static final String[] TYPES = {"text", "image", "audio", "video", "contact", "location"};

	/** Reads the message at the cursor's row of the messages table. */
	public static Message fromCursor(Cursor c) {
		Message msg = new Message();
		msg.id = c.getLong(c.getColumnIndexOrThrow("_id"));
		msg.senderId = c.getString(c.getColumnIndexOrThrow("sender_id"));
		msg.senderName = c.getString(c.getColumnIndexOrThrow("sender_name"));
		msg.groupSenderId = c.getString(c.getColumnIndexOrThrow("group_sender_id"));
		msg.groupSenderName = c.getString(c.getColumnIndexOrThrow("group_sender_name"));
		msg.timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"));
		// The stored type is WhatsApp's media_wa_type.
		int type = c.getInt(c.getColumnIndexOrThrow("type"));
		msg.type = type >= 0 && type < TYPES.length ? TYPES[type] : "other";
		msg.message = c.getString(c.getColumnIndexOrThrow("message"));
		msg.mediaMimeType = c.getString(c.getColumnIndexOrThrow("media_mime_type"));
		msg.mediaPath = c.getString(c.getColumnIndexOrThrow("media_path"));
		msg.mediaTransferred = c.getInt(c.getColumnIndexOrThrow("media_transferred")) != 0;
		msg.latitude = c.getFloat(c.getColumnIndexOrThrow("latitude"));
		msg.longitude = c.getFloat(c.getColumnIndexOrThrow("longitude"));
		return msg;
	}
}
