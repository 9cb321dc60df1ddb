/*
 * Prunes messages whose timestamp is below now minus 30 minutes (30 * 60 * 1000 = 1,800,000 ms),
 * then asks the provider to VACUUM the database file.
 */
package net.renroren.whatstasker.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import net.renroren.whatstasker.database.DatabaseContentProvider;

public class VacuumReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ContentResolver resolver = context.getContentResolver();

		long cutofTimestamp = System.currentTimeMillis() - 30 * 60 * 1000;
		resolver.delete(DatabaseContentProvider.CONTENT_URI,
				"timestamp < ?",
				new String[] { Long.toString(cutofTimestamp) });

		// An IllegalArgumentException from the VACUUM call is swallowed, so the receiver still
		// returns normally after the delete.
		try {
			resolver.call(DatabaseContentProvider.CONTENT_URI, "VACUUM", null, null);
		} catch (IllegalArgumentException ignored) {
		}
	}

}
