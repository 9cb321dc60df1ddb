/*
 * Forwards a fire-setting broadcast to SettingIntentService with all its extras; for an ordered
 * broadcast it also flags the service intent as synchronous and sets result code 3 before starting
 * the service.
 */
package net.renroren.whatstasker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.renroren.whatstasker.services.SettingIntentService;

public class FireSettingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isSynchronous = this.isOrderedBroadcast();
		
		Intent settingIntent = new Intent(context, SettingIntentService.class);
		settingIntent.putExtras(intent.getExtras());
		if(isSynchronous){
			settingIntent.putExtra("net.renroren.whatstasker.EXTRA_IS_SYNCHRONOUS", true);
			// result pending
			this.setResultCode(3);
		}
		context.startService(settingIntent);
	}

}
