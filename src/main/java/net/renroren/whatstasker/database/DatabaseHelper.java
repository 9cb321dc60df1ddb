/*
 * Creates and versions the SQLite file that holds the single messages table read and written by
 * the content provider.
 */
package net.renroren.whatstasker.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {
    private final static String NAME = "whatstasker.db";
	private final static int VERSION = 1;
	
	public DatabaseHelper(Context context){
		super(context, NAME, null, VERSION);
	}
	
	@Override
	public final void onCreate(SQLiteDatabase db){
		// ON CONFLICT IGNORE on _id makes an insert carrying an existing _id skip that row without
		// error; dispatched has no default, so a row inserted without it holds NULL.
		db.execSQL("CREATE TABLE IF NOT EXISTS messages(_id INTEGER PRIMARY KEY ON CONFLICT IGNORE, sender_id TEXT NOT NULL, sender_name TEXT NOT NULL, group_sender_id TEXT, group_sender_name TEXT, timestamp INTEGER NOT NULL, type INTEGER NOT NULL, message TEXT, media_mime_type TEXT, media_path TEXT, media_transferred INTEGER, latitude REAL, longitude REAL, dispatched INTEGER);");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and recreates it, discarding all stored messages.
		db.execSQL("DROP TABLE IF EXISTS messages");
		onCreate(db);
	}

}
