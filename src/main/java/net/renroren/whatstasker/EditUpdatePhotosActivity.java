package net.renroren.whatstasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;

import text.html.tag.handler.HtmlTagHandler;

public class EditUpdatePhotosActivity extends Activity {

	private AlertDialog helpDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.title_activity_edit_update_photos);

		setContentView(R.layout.activity_edit_update_photos);

		helpDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.action_help)
				.setMessage(Html.fromHtml(getString(R.string.help_update_photos), null, new HtmlTagHandler()))
				.setCancelable(true)
				.create();

		// Saved state only tracks the help dialog; this action has no settings to restore.
		if (savedInstanceState != null) {
			boolean showingDialog = savedInstanceState.getBoolean("dialogIsShowing");

			if (showingDialog) {
				helpDialog.show();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("dialogIsShowing", helpDialog.isShowing());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (helpDialog.isShowing()) {
			helpDialog.cancel();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_setting, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean actionConsumed = true;

		int id = item.getItemId();
		if (id == R.id.action_save) {
			finish();
		} else if (id == R.id.action_help) {
			helpDialog.show();
		} else {
			actionConsumed = super.onOptionsItemSelected(item);
		}

		return actionConsumed;
	}

	/**
	 * The result is built here, so every path that calls finish() returns RESULT_OK with the fixed
	 * bundle, not only save.
	 */
	@Override
	public void finish() {
		String blurb = getString(R.string.blurb_update_photos);

		Intent resultIntent = new Intent();

		resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);

		Bundle bundle = new Bundle(1);
		// Plugin type 2 is the only value this action stores.
		bundle.putInt("net.renroren.whatstasker.EXTRA_PLUGIN_TYPE", 2);

		resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);

		if (BundleHelper.hostSupports(getIntent().getExtras(), 32)) {
			VariableSupport.enableSynchronousExecution(resultIntent);
		}

		setResult(RESULT_OK, resultIntent);

		// setResult must run before super.finish() so that the caller receives the result.
		super.finish();
	}
}
