package net.renroren.whatstasker;

import android.content.Intent;
import android.os.Bundle;

/**
 * The host's capabilities and the variables that go back to it.
 */
public final class BundleHelper {
	static final String HOST_CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
	static final String VARIABLES = "net.dinglisch.android.tasker.extras.VARIABLES";

	/** Tells whether the host capabilities in the extras hold every bit of flag. */
	public static boolean hostSupports(Bundle extras, int flag) {
		return extras != null && (extras.getInt(HOST_CAPABILITIES, 0) & flag) == flag;
	}

	public static boolean hostSupportsRelevantVariables(Bundle extras) {
		return hostSupports(extras, 16);
	}

	public static void addRelevantVariables(Intent intent, String[] variables) {
		intent.putExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES", variables);
	}

	/** Puts the variables under the host's variables key of the result extras, beside any there. */
	public static void mergeBundles(Bundle resultExtras, Bundle vars) {
		Bundle merged = resultExtras.getBundle(VARIABLES);
		if (merged == null) {
			resultExtras.putBundle(VARIABLES, vars);
		} else {
			merged.putAll(vars);
		}
	}
}
