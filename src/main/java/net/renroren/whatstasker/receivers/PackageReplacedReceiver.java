/*
 * Starts InitIntentService with ACTION_PACKAGE_REPLACED, but only when the replaced package is
 * this plug-in itself.
 */
package net.renroren.whatstasker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.renroren.whatstasker.services.InitIntentService;

/**
 * Hands Android's PACKAGE_REPLACED for this package on to the initialisation.
 */
public class PackageReplacedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A data URI such as package:com.other has com.other as its scheme-specific part; other
		// packages and missing data start nothing.
		if (intent.getData() != null && context.getPackageName().equals(intent.getData().getSchemeSpecificPart())) {
			Intent init = new Intent(context, InitIntentService.class);
			init.setAction(Intent.ACTION_PACKAGE_REPLACED);
			context.startService(init);
		}
	}
}
