package net.renroren.whatstasker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import net.renroren.whatstasker.services.InitIntentService;

/**
 * Runs the first-run initialisation and shows whether root is available.
 */
public abstract class BaseRootCheckActivity extends Activity {

	private TextView rootStatusText;

	private final BroadcastReceiver initResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			rootStatusText.setText(intent.getBooleanExtra("ROOT_AVAILABLE_EXTRA", false)
					? R.string.root_available : R.string.root_not_available);
		}
	};

	/** The listener of the settings button. */
	protected abstract View.OnClickListener createSettingsClickListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_root_check);

		rootStatusText = (TextView) findViewById(R.id.tv_root_status);
		findViewById(R.id.btn_settings).setOnClickListener(createSettingsClickListener());

		LocalBroadcastManager.getInstance(this).registerReceiver(initResultReceiver,
				new IntentFilter("net.renroren.whatstasker.ACYION_INIT_RESULT"));

		Intent init = new Intent(this, InitIntentService.class);
		init.setAction("net.renroren.whatstasker.ACTION_FIRST_RUN");
		startService(init);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(initResultReceiver);
	}
}
