/*
 * Exercises the received-message path. A posted notification makes NotificationListener read new
 * rows from the fixture's msgstore.db into the plug-in's queue behind DatabaseContentProvider.
 * QUERY_CONDITION broadcasts then hand the queued messages to the host, one message's variables
 * per satisfied query. The setup seeds five messages, of which three get queued: one is too old
 * and one has key_from_me 1. Other tests cover waiting for media files, the query status and
 * requery petition preferences, the vacuum alarm, deletion by row URI and the mapping of stored
 * types to names.
 */
package net.renroren.whatstasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.renroren.whatstasker.database.DatabaseContentProvider;
import net.renroren.whatstasker.services.NotificationListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private static final String ANA = "34600111222@s.whatsapp.net";
	private static final String BOB = "34600333444@s.whatsapp.net";
	private static final String FAMILY = "34600111222-1418390212@g.us";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	private WhatsAppData whatsapp;
	private NotificationListener listener;
	private File pictures;
	private File photo;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The plug-in's AsyncTask runs where it is started, so that it has finished when the test goes on.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		whatsapp = new WhatsAppData(folder.newFolder("com.whatsapp"));
		// The photo file exists, so the image message is reported as transferred.
		photo = folder.newFile("IMG-1.jpg");
		long now = System.currentTimeMillis();
		whatsapp.sql("wa.db", "INSERT INTO wa_contacts(jid, is_whatsapp_user, display_name) VALUES"
				+ " ('" + ANA + "', 1, 'Ana'), ('" + BOB + "', 1, 'Bob'), ('" + FAMILY + "', 0, 'Family')");
		// Five rows. A0 is 31 minutes old, A1 has key_from_me 1, and A2's text holds a '|' and a
		// newline. A3 is a group message with Bob as remote_resource, and A4 is an image whose
		// media_name is the photo path.
		whatsapp.sql("msgstore.db", "INSERT INTO messages(key_remote_jid, key_from_me, key_id, status, data, timestamp,"
				+ " media_wa_type, media_mime_type, media_name, remote_resource) VALUES"
				+ " ('" + ANA + "', 0, 'A0', 0, 'too old', " + (now - 31 * 60 * 1000) + ", 0, NULL, NULL, ''),"
				+ " ('" + ANA + "', 1, 'A1', 13, 'mine', " + now + ", 0, NULL, NULL, ''),"
				+ " ('" + ANA + "', 0, 'A2', 0, 'a|b' || char(10) || 'c', " + now + ", 0, NULL, NULL, ''),"
				+ " ('" + FAMILY + "', 0, 'A3', 0, 'hello all', " + now + ", 0, NULL, NULL, '" + BOB + "'),"
				+ " ('" + ANA + "', 0, 'A4', 0, NULL, " + now + ", 1, 'image/jpeg', '" + photo + "', '')");
		// Only ANA has an avatar, so Bob gets the noimage picture when he is the group sender.
		Files.write(new File(whatsapp.dir, "files/Avatars/" + ANA + ".j").toPath(), new byte[]{1});
		whatsapp.installAndInitialise();
		pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		listener = Robolectric.buildService(NotificationListener.class).create().get();
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	private void post(String packageName) {
		// The listener is called directly, with a fresh notification of the given package.
		listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 0, 0,
				new Notification(), Process.myUserHandle(), null, System.currentTimeMillis()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Queries the condition as the host does; returns the variables when satisfied, else null. */
	private Bundle query() {
		Bundle saved = new Bundle();
		saved.putBoolean("net.renroren.whatstasker.EXTRA_WAIT_FOR_MEDIA", false);
		Intent intent = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
				.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", saved)
				.putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 4);
		final Bundle[] result = new Bundle[1];
		// The broadcast starts with result code 17, so the final receiver sees 16 only when a
		// receiver satisfied the condition; only then are the variables taken from the result
		// extras.
		app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				result[0] = getResultCode() == 16
						? getResultExtras(true).getBundle("net.dinglisch.android.tasker.extras.VARIABLES") : null;
			}
		}, null, 17, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}

	private List<Bundle> queryUntilUnsatisfied() {
		List<Bundle> satisfied = new ArrayList<Bundle>();
		// Every other query answers 17 while the plug-in moves on to the next message.
		for (int i = 0; i < 10; i++) {
			Bundle vars = query();
			if (vars != null) {
				satisfied.add(vars);
			}
		}
		return satisfied;
	}

	private int queued() {
		// Counts the rows the provider returns for its content URI when given no selection.
		Cursor cursor = app.getContentResolver().query(DatabaseContentProvider.CONTENT_URI, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void whatsAppNotificationQueuesNewMessagesThatTheConditionReports() {
		post("com.other");
		// A notification from another package queues nothing.
		assertEquals(0, queued());

		post("com.whatsapp");
		// Saving the condition in the editor keeps what is queued.
		assertTrue(shadowOf(WhatsAppData.openEditor(EditQueryActivity.class, 4 | 16, null)).clickMenuItem(R.id.action_save));
		List<Bundle> messages = queryUntilUnsatisfied();
		// A0 is 31 minutes old and A1 has key_from_me 1, so only A2, A3 and A4 come out, newest
		// row first.
		assertEquals(3, messages.size());

		Bundle image = messages.get(0);
		assertEquals("image", image.getString("%wt_type"));
		assertEquals("image/jpeg", image.getString("%wt_mediamimetype"));
		assertEquals(photo.getPath(), image.getString("%wt_mediapath"));
		assertEquals("true", image.getString("%wt_mediatransferred"));
		// The sender image points at ANA's avatar, copied into the pictures folder during
		// initialisation.
		assertEquals(new File(pictures, ANA + ".j").getPath(), image.getString("%wt_senderimage"));

		Bundle group = messages.get(1);
		assertEquals(FAMILY, group.getString("%wt_senderid"));
		assertEquals("Family", group.getString("%wt_sendername"));
		assertEquals(BOB, group.getString("%wt_groupsenderid"));
		assertEquals("Bob", group.getString("%wt_groupsendername"));
		// Bob has no avatar, so the group sender image falls back to noimage.
		assertEquals(new File(pictures, "noimage").getPath(), group.getString("%wt_groupsenderimage"));
		assertEquals("hello all", group.getString("%wt_message"));

		Bundle text = messages.get(2);
		assertEquals("text", text.getString("%wt_type"));
		assertEquals("Ana", text.getString("%wt_sendername"));
		// The '|' and the newline survive intact in the message variable.
		assertEquals("a|b\nc", text.getString("%wt_message"));
		// A private message leaves the group sender variables unset.
		assertNull(text.getString("%wt_groupsenderid"));

		// Each message is queued once, even after the queue was cleared.
		app.getContentResolver().delete(DatabaseContentProvider.CONTENT_URI, null, null);
		post("com.whatsapp");
		// Clearing the queue does not make the listener read the same rows again.
		assertEquals(0, queued());
		assertEquals(0, queryUntilUnsatisfied().size());
	}

	@Test
	public void waitForMediaQueuesAMediaMessageOnceItsFileIsTransferred() throws Exception {
		final File video = new File(folder.getRoot(), "VID-1.mp4");
		// A5 becomes row 6 of msgstore.db, and its video file does not exist yet.
		whatsapp.sql("msgstore.db", "INSERT INTO messages(key_remote_jid, key_from_me, key_id, status, timestamp,"
				+ " media_wa_type, media_mime_type, media_name) VALUES ('" + ANA + "', 0, 'A5', 0, "
				+ System.currentTimeMillis() + ", 3, 'video/mp4', '" + video + "')");
		// Media waiting is switched on through the preference rather than through a saved bundle.
		WhatsTaskerUtils.setBooleanPreference(app, "WAIT_FOR_MEDIA", true);
		// WhatsApp finishes the download a moment after its notification.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
					video.createNewFile();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}).start();
		post("com.whatsapp");

		// The queue row keeps msgstore.db's _id, so _id = 6 is A5. Because AsyncTasks run inline,
		// post returns only after the listener has waited for the file that appears half a second
		// later.
		Cursor cursor = app.getContentResolver().query(DatabaseContentProvider.CONTENT_URI, null, "_id = 6", null, null);
		cursor.moveToFirst();
		assertEquals(1, cursor.getInt(cursor.getColumnIndex("media_transferred")));
		cursor.close();
		// A5 joins the three messages queued from the setup.
		assertEquals(4, queued());
	}

	/**
	 * Sets the query status preference and backdates the last requery petition by petitionAge
	 * milliseconds.
	 */
	private void setQueryState(int status, long petitionAge) {
		WhatsTaskerUtils.setIntPreference(app, "PLUGIN_QUERY_STATUS", status);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("REQUERY_PETITION", System.currentTimeMillis() - petitionAge).commit();
	}

	@Test
	public void conditionStatesWaitAndDropAStaleQueue() {
		post("com.whatsapp");
		// Status 2 with a fresh petition: the query is not satisfied, and the queue of three
		// stays.
		setQueryState(2, 0);
		assertNull(query());
		assertEquals(3, queued());

		// The host didn't answer the request in time: the queue is stale.
		setQueryState(0, 5 * 60 * 1000);
		// 5 minutes exceeds the 60-second REQUERY_TIMEOUT, so isRequeryDue holds. With status 0
		// the query is unsatisfied, the status becomes 2, and no message is reported afterwards.
		assertNull(query());
		assertEquals(2, WhatsTaskerUtils.getIntPreference(app, "PLUGIN_QUERY_STATUS", -1));
		assertEquals(0, queryUntilUnsatisfied().size());

		setQueryState(1, 5 * 60 * 1000);
		// Status 1 with a stale petition empties the queue.
		assertNull(query());
		assertEquals(0, queued());
	}

	@Test
	public void vacuumAlarmDropsMessagesOlderThanHalfAnHour() {
		long now = System.currentTimeMillis();
		// The ids equal the ages in minutes, so the id of the surviving row tells which row was
		// kept.
		for (long age : new long[]{31, 29}) {
			ContentValues values = new ContentValues();
			values.put("_id", age);
			values.put("sender_id", ANA);
			values.put("sender_name", "Ana");
			values.put("timestamp", now - age * 60 * 1000);
			values.put("type", 0);
			values.put("dispatched", 0);
			app.getContentResolver().insert(DatabaseContentProvider.CONTENT_URI, values);
		}
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The next scheduled alarm is fired by hand, by broadcasting the intent saved in its
		// PendingIntent.
		Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		app.sendBroadcast(alarm);
		shadowOf(Looper.getMainLooper()).idle();

		Cursor cursor = app.getContentResolver().query(DatabaseContentProvider.CONTENT_URI, null, null, null, null);
		cursor.moveToFirst();
		// Only the 29-minute row survives; the 31-minute row is past half an hour.
		assertEquals(29, cursor.getLong(0));
		assertEquals(1, cursor.getCount());
		cursor.close();
	}

	@Test
	public void rowUriDeletesOnlyItsRowWhateverTheSelection() {
		post("com.whatsapp");
		Cursor cursor = app.getContentResolver().query(DatabaseContentProvider.CONTENT_URI, null, null, null, "_id");
		cursor.moveToFirst();
		long first = cursor.getLong(0);
		cursor.close();
		// The selection would match every row, yet the row URI limits the delete to one row,
		// leaving two of the three.
		assertEquals(1, app.getContentResolver().delete(ContentUris.withAppendedId(DatabaseContentProvider.CONTENT_URI, first),
				"dispatched = 0 OR dispatched = 1", null));
		assertEquals(2, queued());
	}

	@Test
	public void storedTypeBecomesTheTypeName() {
		String[] columns = {"_id", "sender_id", "sender_name", "group_sender_id", "group_sender_name", "timestamp",
				"type", "message", "media_mime_type", "media_path", "media_transferred", "latitude", "longitude"};
		String[] names = {"text", "image", "audio", "video", "contact", "location", "other", "other"};
		// Types 0 to 5 have names of their own; 8 and -1 both fall back to other.
		int[] types = {0, 1, 2, 3, 4, 5, 8, -1};
		for (int i = 0; i < types.length; i++) {
			MatrixCursor cursor = new MatrixCursor(columns);
			// Only the type column changes from one row to the next.
			cursor.addRow(new Object[]{1, ANA, "Ana", null, null, 0, types[i], "m", null, null, 0, 0f, 0f});
			cursor.moveToFirst();
			assertEquals(names[i], Message.fromCursor(cursor).type);
		}
	}
}
