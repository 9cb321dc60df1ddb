/*
 * Exposes the SQLite messages table through a content provider whose one path string names both
 * the URI and the table. Each operation first classifies the URI with a shared matcher: the bare
 * path addresses the whole table, and the path plus a numeric segment narrows the caller's
 * selection to that _id. Inserts, updates and deletes use the helper's writable database and
 * notify observers on the given URI, while query cursors register for those notifications. A
 * VACUUM call compacts the database file.
 */
package net.renroren.whatstasker.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class DatabaseContentProvider extends ContentProvider {
	/**
	 * Built once in the static block from the content scheme, authority and path; other classes
	 * pass it, or it with an appended _id, to the resolver.
	 */
	public static final Uri CONTENT_URI;
	private static final String PATH = "messages";
	public static final String DIR_MIME_TYPE = "vnd.android.cursor.dir/vnd.renroren." + PATH;
	public static final String ITEM_MIME_TYPE = "vnd.android.cursor.item/vnd.renroren." + PATH;
	private static final String AUTHORITY = "net.renroren.whatstasker.contentprovider";
	private static final int WITHOUT_ID = 0;
	private static final int WITH_ID = 1;
	private static final UriMatcher URI_MATCHER;
	
	private DatabaseHelper dbHelper;
	
	static {
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme(ContentResolver.SCHEME_CONTENT);
		uriBuilder.authority(AUTHORITY);
		uriBuilder.path(PATH);
		CONTENT_URI = uriBuilder.build();
		
		// NO_MATCH makes any unregistered URI match as -1, which falls to the default branches
		// that throw IllegalArgumentException.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		// UriMatcher patterns are given without the leading slash, hence substring(1); the '#'
		// pattern matches digits only, so the last segment spliced into SQL for a WITH_ID URI is
		// always numeric.
		URI_MATCHER.addURI(AUTHORITY, CONTENT_URI.getPath().substring(1), WITHOUT_ID);
		URI_MATCHER.addURI(AUTHORITY, Uri.withAppendedPath(CONTENT_URI, "#").getPath().substring(1), WITH_ID);
	}

	@Override
	public boolean onCreate() {
		// Only creates the helper; the database itself is opened by the getReadableDatabase or
		// getWritableDatabase call inside each operation.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (URI_MATCHER.match(uri)) {
		case WITHOUT_ID: {
			break;
		}
		case WITH_ID: {
			// For a row URI the _id test is ANDed onto any caller selection, parenthesised so an
			// OR inside it stays grouped; e.g. selection "dispatched = 0" on the path plus "/5"
			// becomes "(dispatched = 0) and _id = 5".
			if (TextUtils.isEmpty(selection)) {
				selection = BaseColumns._ID + " = " + uri.getLastPathSegment();
			} else {
				selection = "(" + selection + ") and " + BaseColumns._ID + " = " + uri.getLastPathSegment();
			}
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		query.setTables(PATH);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = query.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Lets the returned cursor hear later notifyChange calls made on this same URI by the
		// write methods.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri insertUri = null;
		// Only the bare table URI accepts inserts; a row URI falls to the default branch and
		// throws.
		switch (URI_MATCHER.match(uri)) {
		case WITHOUT_ID: {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			long id = db.insert(PATH, null, values);
			// SQLiteDatabase.insert returns -1 on failure, so observers are notified and a row URI
			// is built only when a row id came back; otherwise null is returned.
			if (id > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				insertUri = ContentUris.withAppendedId(uri, id);
			}
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return insertUri;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		switch (URI_MATCHER.match(uri)) {
		case WITHOUT_ID: {
			break;
		}
		case WITH_ID: {
			if (TextUtils.isEmpty(selection)) {
				selection = BaseColumns._ID + " = " + uri.getLastPathSegment();
			} else {
				selection = "(" + selection + ") and " + BaseColumns._ID + " = " + uri.getLastPathSegment();
			}
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int affectedRows = db.delete(PATH, selection, selectionArgs);
		// Observers are notified whatever the row count, including zero.
		getContext().getContentResolver().notifyChange(uri, null);
		
		return affectedRows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		switch (URI_MATCHER.match(uri)) {
		case WITHOUT_ID: {
			break;
		}
		case WITH_ID: {
			if (TextUtils.isEmpty(selection)) {
				selection = BaseColumns._ID + " = " + uri.getLastPathSegment();
			} else {
				selection = "(" + selection + ") and " + BaseColumns._ID + " = " + uri.getLastPathSegment();
			}
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int affectedRows = db.update(PATH, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		
		return affectedRows;
	}
	
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// Any method name other than VACUUM does nothing, and the result is null in every case.
		if (method.equals("VACUUM")) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.execSQL("VACUUM");
		}
		return null;
	}
	
	@Override
	public String getType(Uri uri) {
		String type;
		// Uses the same matcher as the data methods, mapping the table URI to the directory type
		// and a row URI to the item type.
		switch (URI_MATCHER.match(uri)) {
		case WITHOUT_ID: {
			type = DIR_MIME_TYPE;
			break;
		}
		case WITH_ID: {
			type = ITEM_MIME_TYPE;
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return type;
	}

}
