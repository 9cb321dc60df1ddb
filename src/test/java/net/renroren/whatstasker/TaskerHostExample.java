/*
 * Drives the plug-in end to end under Robolectric and prints each result instead of asserting. It
 * first builds a WhatsApp data dir, installs it, starts the main activity and runs the services
 * that start queued. It then fills and saves each editor to get its host bundle, and fires the
 * four action bundles one at a time, waiting each time for the COMPLETE broadcast. Last, it posts
 * a WhatsApp notification and answers every REQUEST_QUERY counted by a receiver with a
 * QUERY_CONDITION for the condition bundle.
 */
package net.renroren.whatstasker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;

import net.renroren.whatstasker.services.NotificationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The example: plays the hosts' part (Android, Tasker and a phone with WhatsApp) and prints what the
 * plug-in answers. Run it with README's run command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskerHostExample {
	/**
	 * Key under which the editors return their bundle, and under which fire and query intents
	 * carry it back to the plug-in.
	 */
	private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	private static final String VARIABLES = "net.dinglisch.android.tasker.extras.VARIABLES";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared between the REQUEST_QUERY receiver, which increments it on the main looper, and the
	 * loop in run, which drains it.
	 */
	private int queryRequests;

	@Test
	public void run() throws Exception {
		// The phone: WhatsApp with two contacts, a received message and an avatar.
		WhatsAppData whatsapp = new WhatsAppData(Files.createTempDirectory("com.whatsapp").toFile());
		// Used both as the received message's timestamp and as the notification's post time.
		long now = System.currentTimeMillis();
		whatsapp.sql("wa.db", "INSERT INTO wa_contacts(jid, is_whatsapp_user, display_name) VALUES"
				+ " ('34600111222@s.whatsapp.net', 1, 'Ana Pérez'), ('34600333444@s.whatsapp.net', 1, 'Bob')");
		whatsapp.sql("msgstore.db", "INSERT INTO messages(key_remote_jid, key_from_me, key_id, status, data, timestamp,"
				+ " media_wa_type) VALUES ('34600111222@s.whatsapp.net', 0, 'E1', 0, 'Are you coming?', " + now + ", 0)");
		Files.write(whatsapp.dir.toPath().resolve("files/Avatars/34600111222@s.whatsapp.net.j"), new byte[]{1, 2, 3});

		// Android: the Application, then the launcher's activity and the service it starts.
		whatsapp.install();
		// setup() creates, starts and resumes the activity; install must come first, because it
		// re-runs the Application's onCreate after com.whatsapp exists.
		ServicedMainActivity main = Robolectric.buildActivity(ServicedMainActivity.class).setup().get();
		// Services the activity started are only queued by Robolectric, so they must run before
		// the status text is read.
		WhatsAppData.runStartedServices();
		System.out.println("Main screen: " + ((TextView) main.findViewById(R.id.tv_root_status)).getText());

		// Tasker: the editors, each saved.
		EditSendMessageActivity send = open(EditSendMessageActivity.class);
		// The contact field takes a raw jid here, while the search editor below takes a name.
		send.contactNameEdit.setText("34600333444@s.whatsapp.net");
		send.messageEdit.setText("Hi Bob, it's \"me\"\nsee you at 5");
		Bundle sendBundle = save(send);
		EditSendMessageActivity answer = open(EditSendMessageActivity.class);
		((CheckBox) answer.findViewById(R.id.cb_use_last_id)).setChecked(true);
		answer.messageEdit.setText("Yes, on my way");
		Bundle answerBundle = save(answer);
		EditSearchContactActivity search = open(EditSearchContactActivity.class);
		((EditText) search.findViewById(R.id.et_contact_name)).setText("perez");
		search.findViewById(R.id.tv_ignore_marks).performClick();
		search.findViewById(R.id.tv_end).performClick();
		Bundle searchBundle = save(search);
		// The photos and condition editors are saved with their default fields.
		Bundle photosBundle = save(open(EditUpdatePhotosActivity.class));
		Bundle conditionBundle = save(open(EditQueryActivity.class));

		// Tasker: each action fired, waiting for its result.
		for (Bundle bundle : new Bundle[]{sendBundle, answerBundle, searchBundle, photosBundle}) {
			fire(bundle);
		}
		System.out.print("msgstore.db rows sent:\n" + whatsapp.sql("msgstore.db",
				"SELECT _id, key_remote_jid, key_from_me, status, data FROM messages WHERE key_from_me = 1"));

		// Android: a WhatsApp notification; Tasker: a query for each query request, until none is left.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				queryRequests++;
			}
		}, new IntentFilter("com.twofortyfouram.locale.intent.action.REQUEST_QUERY"));
		// Makes AsyncTask background work run inline on the calling thread, so work started by the
		// listener is done before the looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
		listener.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 0, 0,
				new Notification(), Process.myUserHandle(), null, now));
		// Delivers queued broadcasts, including any REQUEST_QUERY, which raises the counter.
		shadowOf(Looper.getMainLooper()).idle();
		// A query that leads to another REQUEST_QUERY raises the counter again, so the loop ends
		// only once none is left.
		while (queryRequests > 0) {
			queryRequests--;
			query(conditionBundle);
		}
	}

	private <T extends Activity> T open(Class<T> editor) {
		// The capabilities add up to 62 and are sent as HOST_CAPABILITIES; saved is null, so every
		// editor opens empty.
		return WhatsAppData.openEditor(editor, 2 | 4 | 8 | 16 | 32, null);
	}

	private Bundle save(Activity editor) {
		// The editor must have set a result intent with a blurb by the time the click returns.
		shadowOf(editor).clickMenuItem(R.id.action_save);
		Intent result = shadowOf(editor).getResultIntent();
		// Newlines become " / ", so the two-line message prints as "Hi Bob, it's "me" / see you at
		// 5".
		System.out.println(editor.getClass().getSimpleName() + " saved: "
				+ result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB").replace("\n", " / "));
		return result.getBundleExtra(BUNDLE);
	}

	private void fire(Bundle bundle) {
		Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").putExtra(BUNDLE, bundle)
				.putExtra("net.dinglisch.android.tasker.extras.COMPLETION_INTENT",
						new Intent("net.dinglisch.android.tasker.COMPLETE").toUri(Intent.URI_INTENT_SCHEME));
		// Registered before the broadcast and removed on its first call, so each receiver prints
		// only the completion for its own bundle.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				context.unregisterReceiver(this);
				System.out.println("Action " + bundle.getInt("net.renroren.whatstasker.EXTRA_PLUGIN_TYPE")
						+ " finished: " + intent.getIntExtra("net.dinglisch.android.tasker.extras.RESULT_CODE", 0)
						+ " " + intent.getBundleExtra(VARIABLES));
			}
		}, new IntentFilter("net.dinglisch.android.tasker.COMPLETE"));
		app.sendOrderedBroadcast(fire, null);
		// Idling delivers FIRE_SETTING to the plug-in, and only then are its services queued, so
		// runStartedServices must follow.
		shadowOf(Looper.getMainLooper()).idle();
		WhatsAppData.runStartedServices();
	}

	private void query(Bundle bundle) {
		Intent query = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION").putExtra(BUNDLE, bundle)
				.putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 4);
		// The final receiver runs after the plug-in's receiver and reads the result it set; the
		// initial code is 17, and getResultExtras(true) gives an empty Bundle, so the variables
		// print as null rather than throwing.
		app.sendOrderedBroadcast(query, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println("Condition: " + getResultCode() + " " + getResultExtras(true).getBundle(VARIABLES));
			}
		}, null, 17, null, null);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
