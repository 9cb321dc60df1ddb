package net.renroren.whatstasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.net.URISyntaxException;

/**
 * Variable replacement and synchronous execution with the host.
 */
public final class VariableSupport {
	/** How long the host waits for a synchronous action, in ms. */
	private static final int REQUESTED_TIMEOUT = 30 * 1000;

	/** Tells whether the host that started the editor replaces variables on fire. */
	public static boolean acceptsVariables(Activity activity) {
		return BundleHelper.hostSupports(activity.getIntent().getExtras(), 8);
	}

	public static void setReplaceKeys(Bundle bundle, String[] keys) {
		bundle.putString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS", TextUtils.join(" ", keys));
	}

	public static void enableSynchronousExecution(Intent resultIntent) {
		resultIntent.putExtra("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT", REQUESTED_TIMEOUT);
	}

	/** Tells the host that fired the intent how the action ended, with its variables. */
	public static void signalFinish(Context context, Intent fireIntent, int resultCode, Bundle vars) {
		String completion = fireIntent.getStringExtra("net.dinglisch.android.tasker.extras.COMPLETION_INTENT");
		if (completion == null) {
			return;
		}
		try {
			Intent intent = Intent.parseUri(completion, Intent.URI_INTENT_SCHEME);
			intent.putExtra("net.dinglisch.android.tasker.extras.RESULT_CODE", resultCode);
			if (vars != null) {
				intent.putExtra(BundleHelper.VARIABLES, vars);
			}
			context.sendBroadcast(intent);
		} catch (URISyntaxException e) {
			Log.e("WhatsTasker", "Bad completion intent: " + completion);
		}
	}
}
