/*
 * Hands out stored messages one at a time by reading the highest-_id undispatched row through the
 * content provider and flagging it dispatched, or flags every pending row in one update.
 */
package net.renroren.whatstasker.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import net.renroren.whatstasker.Message;

public final class MessageQueue {

	/**
	 * Synchronized on the class so two callers in one process cannot both read the same row before
	 * it is flagged; returns null when the query yields no cursor or nothing is pending.
	 */
	public synchronized static Message takeNextUndispatched(ContentResolver resolver) {
		Message msg = null;
		long id = -1;
		Cursor c = resolver.query(DatabaseContentProvider.CONTENT_URI, null, "dispatched= " + 0, null, "_id DESC");
		if (c != null) {
			if (c.moveToFirst()) {
				msg = Message.fromCursor(c);
				id = msg.id;
			}
			c.close();
			if (id != -1) {
				ContentValues values = new ContentValues(1);
				values.put("dispatched", 1);
				// Updates through the row URI, so the provider turns the null selection into the
				// _id test alone.
				resolver.update(ContentUris.withAppendedId(DatabaseContentProvider.CONTENT_URI, id), values, null, null);
			}
		}
		return msg;
	}
	
	public static void markAllDispatched(ContentResolver resolver){
		ContentValues values = new ContentValues(1);
		values.put("dispatched", 1);
		resolver.update(DatabaseContentProvider.CONTENT_URI, values, "dispatched = 0", null);
	}
}
