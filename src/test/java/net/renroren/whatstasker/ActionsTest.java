/*
 * Drives the plug-in's three actions end to end, the way the host fires them: sending a message,
 * searching contacts and updating photos. Each action is answered with a completion broadcast, and
 * the tests check its result code and variables. A WhatsAppData fixture in a temporary folder
 * supplies wa.db and msgstore.db. Its sql method seeds rows and also reads them back as lines of
 * '|'-separated columns. The last test checks the matchers and the text helpers of
 * WhatsTaskerUtils directly.
 */
package net.renroren.whatstasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
	private static final String ANA = "34600111222@s.whatsapp.net";
	/**
	 * Action of the intent handed to the plug-in as its completion intent; fire requires it to be
	 * the last broadcast sent.
	 */
	private static final String COMPLETE = "net.dinglisch.android.tasker.COMPLETE";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	private WhatsAppData whatsapp;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		whatsapp = new WhatsAppData(folder.newFolder("com.whatsapp"));
		// Four contacts, but 'Ana Not' has is_whatsapp_user 0 and appears in none of the search
		// results below; 'ana' starts two of the remaining names, ends one and sits inside all
		// three.
		whatsapp.sql("wa.db", "INSERT INTO wa_contacts(jid, is_whatsapp_user, display_name) VALUES"
				+ " ('" + ANA + "', 1, 'Ana Pérez'), ('34600333444@s.whatsapp.net', 1, 'Anabel'),"
				+ " ('34600555666@s.whatsapp.net', 1, 'Juana'), ('34600777888@s.whatsapp.net', 0, 'Ana Not')");
		// chat_list has a row only for ANA, and the single received message comes from Juana's
		// jid, which makes Juana the target of the last-id send.
		whatsapp.sql("msgstore.db", "INSERT INTO chat_list(key_remote_jid) VALUES ('" + ANA + "');"
				+ " INSERT INTO messages(key_remote_jid, key_from_me, key_id, status, data, timestamp, media_wa_type)"
				+ " VALUES ('34600555666@s.whatsapp.net', 0, 'A1', 0, 'hi', 1, 0)");
		whatsapp.installAndInitialise();
	}

	/** Fires the bundle as the host does when it waits for the result; returns the completion broadcast. */
	private Intent fire(Bundle bundle) {
		// The completion intent travels as a URI string; the plug-in is expected to broadcast it
		// back carrying the result code and variables as extras.
		Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
				.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle)
				.putExtra("net.dinglisch.android.tasker.extras.COMPLETION_INTENT",
						new Intent(COMPLETE).toUri(Intent.URI_INTENT_SCHEME));
		app.sendOrderedBroadcast(fire, null);
		// Idling delivers the fire broadcast; the services its receiver started are then run, so
		// the completion broadcast exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		WhatsAppData.runStartedServices();
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		Intent last = broadcasts.get(broadcasts.size() - 1);
		assertEquals(COMPLETE, last.getAction());
		return last;
	}

	private static int resultCode(Intent completion) {
		// Gives 0 when no result code was added, which equals neither RESULT_OK (-1) nor the 2
		// expected for a refused send.
		return completion.getIntExtra("net.dinglisch.android.tasker.extras.RESULT_CODE", 0);
	}

	private static Bundle sendBundle(String contactId, String message) {
		Bundle bundle = new Bundle();
		bundle.putInt("net.renroren.whatstasker.EXTRA_PLUGIN_TYPE", 0);
		// A null contact id selects the last-id mode, and the contact id extra then stays null.
		bundle.putBoolean("net.renroren.whatstasker.EXTRA_USE_LAST_ID", contactId == null);
		bundle.putString("net.renroren.whatstasker.EXTRA_CONTACT_ID", contactId);
		bundle.putString("net.renroren.whatstasker.EXTRA_MESSAGE", message);
		return bundle;
	}

	@Test
	public void sendMessageAddsTheExactTextAsAnOutgoingMessage() throws Exception {
		// Quotes, a dollar sign, backticks, a backslash, a percent sign, a newline and an SQL
		// statement must all reach msgstore.db unchanged; buildInsert writes the message to a file
		// instead of placing it in the command.
		String text = "It's \"$HOME\" `id` \\n 100%\nsecond line; DROP TABLE messages;";
		assertEquals(Activity.RESULT_OK, resultCode(fire(sendBundle(ANA, text))));
		assertEquals(Activity.RESULT_OK, resultCode(fire(sendBundle(null, "to the last one"))));

		// Both rows are outgoing (key_from_me 1) with status 0. The last-id row goes to
		// 34600555666, the sender of the only received message.
		assertEquals(ANA + "|1|0|" + text + "\n34600555666@s.whatsapp.net|1|0|to the last one\n",
				whatsapp.sql("msgstore.db", "SELECT key_remote_jid, key_from_me, status, data FROM messages"
						+ " WHERE key_from_me = 1 ORDER BY _id"));
		// chat_list holds only ANA's row, so its message_table_id is 2: Juana's received message
		// is row 1 and the message to ANA is row 2.
		assertEquals("2\n", whatsapp.sql("msgstore.db", "SELECT message_table_id FROM chat_list"));

		// An empty contact id is refused with result code 2.
		assertEquals(2, resultCode(fire(sendBundle("", "nobody"))));
	}

	private Bundle search(String name, int searchType, boolean ignoreAccents) {
		Bundle bundle = new Bundle();
		bundle.putInt("net.renroren.whatstasker.EXTRA_PLUGIN_TYPE", 1);
		bundle.putString("net.renroren.whatstasker.EXTRA_CONTACT_NAME", name);
		bundle.putInt("net.renroren.whatstasker.EXTRA_SEARCH_TYPE", searchType);
		bundle.putBoolean("net.renroren.whatstasker.EXTRA_IGNORE_ACCENTS", ignoreAccents);
		Intent completion = fire(bundle);
		assertEquals(Activity.RESULT_OK, resultCode(completion));
		// Each match adds one %wt_searchresultnamesN and one %wt_searchresultidsN variable, so the
		// bundle size is twice the number of matches.
		return completion.getBundleExtra("net.dinglisch.android.tasker.extras.VARIABLES");
	}

	@Test
	public void searchContactReturnsTheMatchesOfEachKind() {
		Bundle found = search("ana", 0, false);
		assertEquals("Ana Pérez", found.getString("%wt_searchresultnames1"));
		assertEquals(ANA, found.getString("%wt_searchresultids1"));
		assertEquals("Anabel", found.getString("%wt_searchresultnames2"));
		// Four variables: Ana Pérez and Anabel both start with 'ana' when case is ignored.
		assertEquals(4, found.size());

		// Ending with 'perez' fails on 'Pérez' until the accents are stripped, as the next search
		// does.
		assertEquals(0, search("perez", 1, false).size());
		assertEquals("Ana Pérez", search("perez", 1, true).getString("%wt_searchresultnames1"));
		// The anywhere match finds Ana Pérez, Anabel and Juana, which gives six variables.
		assertEquals(6, search("AN", 2, false).size());
		found = search("anabel", 3, false);
		assertEquals("34600333444@s.whatsapp.net", found.getString("%wt_searchresultids1"));
		// Only the exact name matches, giving one name and one id.
		assertEquals(2, found.size());

		// The form that the initialisation falls back to when sqlite3 rejects the default one.
		ShellCommands.buildQueries(true);
		assertEquals("Juana", search("juana", 3, false).getString("%wt_searchresultnames1"));
	}

	@Test
	public void updatePhotosCopiesWhatsAppsAvatars() throws Exception {
		// A picture with no avatar behind it must be removed, and the 2-byte avatar must be copied
		// with its size kept.
		File pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		Files.write(new File(pictures, "gone@s.whatsapp.net.j").toPath(), new byte[]{9});
		Files.write(new File(whatsapp.dir, "files/Avatars/" + ANA + ".j").toPath(), new byte[]{1, 2});
		Bundle bundle = new Bundle();
		bundle.putInt("net.renroren.whatstasker.EXTRA_PLUGIN_TYPE", 2);

		assertEquals(Activity.RESULT_OK, resultCode(fire(bundle)));
		assertEquals(2, new File(pictures, ANA + ".j").length());
		assertFalse(new File(pictures, "gone@s.whatsapp.net.j").exists());
	}

	@Test
	public void matchersAccentsAndMasks() {
		// matches takes the text first and the pattern second, both given in upper case here.
		assertTrue(new StartsWithMatcher().matches("ANABEL", "ANA"));
		assertFalse(new StartsWithMatcher().matches("JUANA", "ANA"));
		assertTrue(new EndsWithMatcher().matches("JUANA", "ANA"));
		assertTrue(new ContainsMatcher().matches("JUANA", "UAN"));
		assertTrue(new EqualsMatcher().matches("ANA", "ANA"));
		assertFalse(new EqualsMatcher().matches("ANABEL", "ANA"));
		assertEquals("Ana Perez Nunez", WhatsTaskerUtils.stripAccents("Ána Pérez Núñez"));
		// Each digit followed by more digits or hyphens up to an '@' is masked; the 3 in '3 new'
		// has no '@' after it, so it stays.
		assertEquals("from ***********@s.whatsapp.net in ***********-**********@g.us, 3 new",
				WhatsTaskerUtils.maskIds("from 34600111222@s.whatsapp.net in 34600111222-1418390212@g.us, 3 new"));
		// A null contact id returns null before any file is written.
		assertNull(WhatsTaskerUtils.buildSendCommand(app, null, "text"));
	}
}
