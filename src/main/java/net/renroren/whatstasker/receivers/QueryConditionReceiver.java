/*
 * Answers the host's condition query with a state machine kept in the PLUGIN_QUERY_STATUS
 * preference, so each call depends on what the previous one stored. From state 0 it takes the next
 * undispatched message, exports its fields as variables, reports the condition satisfied and moves
 * to 1. From 1 it checks whether undispatched rows remain and, if so, returns to 0 and
 * re-broadcasts the query so the next message is delivered. A due requery or an empty queue drops
 * it to 2, which only reports unsatisfied.
 */
package net.renroren.whatstasker.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import net.renroren.whatstasker.BundleHelper;
import net.renroren.whatstasker.Message;
import net.renroren.whatstasker.ShellCommands;
import net.renroren.whatstasker.WhatsTaskerUtils;
import net.renroren.whatstasker.database.DatabaseContentProvider;
import net.renroren.whatstasker.database.MessageQueue;

public class QueryConditionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// query status: 0 = fetch next, 1 = new messages, 2 = waiting
		int status = WhatsTaskerUtils.getIntPreference(context,
				"PLUGIN_QUERY_STATUS", 2);
		switch (status) {
		case 1: {
			// condition unsatisfied
			this.setResultCode(17);

			// In state 1 a due requery deletes every stored message, pending or not, instead of
			// draining them, then returns to waiting.
			if (WhatsTaskerUtils.isRequeryDue(context)) {
				ContentResolver resolver = context.getContentResolver();
				resolver.delete(DatabaseContentProvider.CONTENT_URI, null, null);

				WhatsTaskerUtils.setIntPreference(context,
						"PLUGIN_QUERY_STATUS",
						2);
				break;
			}
			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = resolver.query(
					DatabaseContentProvider.CONTENT_URI, null, "dispatched= "
							+ 0, null, null);
			int count = 0;
			if (cursor != null) {
				count = cursor.getCount();
				cursor.close();
			}
			// The re-broadcast makes the host query again, which lands in state 0 and delivers
			// exactly one message per satisfied result.
			if (count > 0) {
				WhatsTaskerUtils.setIntPreference(context,
						"PLUGIN_QUERY_STATUS", 0);
				WhatsTaskerUtils.updateRequeryPetition(context);
				context.sendBroadcast(ShellCommands.queryIntent);
			} else {
				WhatsTaskerUtils.setIntPreference(context,
						"PLUGIN_QUERY_STATUS",
						2);
			}
			break;
		}
		case 2: {
			this.setResultCode(17);
			break;
		}
		case 0: {
			// In state 0 a due requery marks all pending rows dispatched rather than deleting
			// them.
			if (WhatsTaskerUtils.isRequeryDue(context)) {
				ContentResolver resolver = context.getContentResolver();
				MessageQueue.markAllDispatched(resolver);
				WhatsTaskerUtils.setIntPreference(context,
						"PLUGIN_QUERY_STATUS",
						2);
				this.setResultCode(17);
				break;
			}
			ContentResolver resolver = context.getContentResolver();
			Message msg = MessageQueue.takeNextUndispatched(resolver);
			if (msg != null) {
				// Variables are exported only when hostSupports accepts the incoming extras with
				// 4; otherwise the message is still consumed and the condition still reported
				// satisfied.
				if (BundleHelper.hostSupports(intent.getExtras(), 4)) {
					File imageFolder = context
							.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

					Bundle bundle = this.getResultExtras(true);
					Bundle vars = new Bundle();
					vars.putString("%wt_id", Long.toString(msg.id));
					vars.putString("%wt_senderid", msg.senderId);
					vars.putString("%wt_sendername", msg.senderName);
					if (msg.groupSenderId != null) {
						vars.putString("%wt_groupsenderid", msg.groupSenderId);
						vars.putString("%wt_groupsendername", msg.groupSenderName);
					}
					vars.putString("%wt_timestamp",
							Long.toString(msg.timestamp));
					vars.putString("%wt_type", msg.type);

					// Only fields matching the type are exported; a type outside these seven names
					// gets just the common variables.
					if (msg.type.equals("text")
							|| msg.type
									.equals("contact")
							|| msg.type.equals("other")) {
						vars.putString("%wt_message", msg.message);
					} else if (msg.type
							.equals("image")
							|| msg.type
									.equals("audio")
							|| msg.type
									.equals("video")) {
						vars.putString("%wt_mediamimetype", msg.mediaMimeType);
						if (msg.mediaPath != null) {
							vars.putString("%wt_mediapath", msg.mediaPath);
						}
						vars.putString("%wt_mediatransferred",
								Boolean.toString(msg.mediaTransferred));
					} else if (msg.type
							.equals("location")) {
						vars.putString("%wt_latitude",
								Float.toString(msg.latitude));
						vars.putString("%wt_longitude",
								Float.toString(msg.longitude));
					}

					// Sender pictures are looked up as senderId plus ".j" in the app's external
					// pictures folder, falling back to a "noimage" path there; when that folder is
					// unavailable no image variable is set.
					if (imageFolder != null) {
						File sender = new File(imageFolder, msg.senderId
								+ ".j");
						if (!sender.exists()) {
							sender = new File(imageFolder, "noimage");
						}
						vars.putString("%wt_senderimage",
								sender.getAbsolutePath());
						if (msg.groupSenderId != null) {
							File groupSender = new File(imageFolder, msg.groupSenderId + ".j");
							if(!groupSender.exists()){
								groupSender = new File(imageFolder, "noimage");
							}
							vars.putString("%wt_groupsenderimage", groupSender.getAbsolutePath());
						}
					}
					BundleHelper.mergeBundles(bundle, vars);
				}

				// condition satisfied
				this.setResultCode(16);
				WhatsTaskerUtils.setIntPreference(context,
						"PLUGIN_QUERY_STATUS",
						1);
				WhatsTaskerUtils.updateRequeryPetition(context);
				context.sendBroadcast(ShellCommands.queryIntent);
			} else {
				WhatsTaskerUtils.setIntPreference(context,
						"PLUGIN_QUERY_STATUS",
						2);
				this.setResultCode(17);
			}
			break;
		}
		// An unknown status is only logged, leaving the result code and the stored state
		// unchanged.
		default:
			Log.e("WhatsTasker", "Unkown query status: " + status);
		}

		// Stored only while the preference is absent, so the bundle of the first query decides
		// WAIT_FOR_MEDIA and later bundles do not change it.
		if (!WhatsTaskerUtils.hasPreference(context,
				"WAIT_FOR_MEDIA")) {
			if (intent != null) {
				WhatsTaskerUtils.setBooleanPreference(
						context,
						"WAIT_FOR_MEDIA",
						intent.getBundleExtra(
								"com.twofortyfouram.locale.intent.extra.BUNDLE")
								.getBoolean(
										"net.renroren.whatstasker.EXTRA_WAIT_FOR_MEDIA",
										false));
			}
		}
	}

}
