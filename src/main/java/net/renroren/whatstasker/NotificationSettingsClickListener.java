package net.renroren.whatstasker;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Opens Android's notification access settings, where the listener of the plug-in is enabled.
 */
public class NotificationSettingsClickListener implements View.OnClickListener {

	private final Activity activity;

	public NotificationSettingsClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
	}
}
