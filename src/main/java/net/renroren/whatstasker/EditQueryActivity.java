package net.renroren.whatstasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import text.html.tag.handler.HtmlTagHandler;

public class EditQueryActivity extends Activity {

	private CheckBox waitForMediaCheckBox;
	TextView waitForMediaExplanation;

	private LinearLayout relevantVariablesLayout;
	private AlertDialog helpDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A host that fails the check for 4 gets a cancelled result and the activity closes
		// without building its layout, so helpDialog and the views stay null.
		if (!BundleHelper.hostSupports(getIntent().getExtras(), 4)) {
			Toast.makeText(this, getString(R.string.no_return_variable_support), Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		} else {
			setTitle(R.string.title_activity_edit_query);

			setContentView(R.layout.activity_edit_query);

			waitForMediaCheckBox = (CheckBox) findViewById(R.id.cb_wait_for_media);
			waitForMediaExplanation = (TextView) findViewById(R.id.tv_wait_fore_media_explanation);
			relevantVariablesLayout = (LinearLayout) findViewById(R.id.ll_relevant_variables);

			String[] relevantVariables = getResources().getStringArray(R.array.relevant_variables_query);

			LayoutInflater inflater = getLayoutInflater();

			for (int i = 0; i < relevantVariables.length; i++) {
				// Each array entry needs at least three lines: name, type and description. Fewer
				// lines throw ArrayIndexOutOfBoundsException.
				String[] descriptions = relevantVariables[i].split("\n");

				TextView variable = (TextView) inflater.inflate(R.layout.list_item_1, relevantVariablesLayout, false);
				variable.setText(descriptions[0]);
				relevantVariablesLayout.addView(variable);

				TextView type = (TextView) inflater.inflate(R.layout.list_item_2, relevantVariablesLayout, false);
				type.setText(descriptions[1]);
				relevantVariablesLayout.addView(type);

				TextView description = (TextView) inflater.inflate(R.layout.list_item_3, relevantVariablesLayout, false);
				description.setText(descriptions[2]);
				relevantVariablesLayout.addView(description);

				// Dividers go only between entries, never after the last one.
				if (i != relevantVariables.length - 1) {
					View divider = inflater.inflate(R.layout.divider, relevantVariablesLayout, false);
					relevantVariablesLayout.addView(divider);
				}
			}

			waitForMediaCheckBox.setOnCheckedChangeListener(new WaitForMediaListener(this));

			helpDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.action_help)
					.setMessage(Html.fromHtml(getString(R.string.help_query), null, new HtmlTagHandler()))
					.setCancelable(true)
					.create();

			// Only a fresh start loads the checkbox from the host bundle. After recreation, only
			// the help dialog is reopened here.
			if (savedInstanceState==null) {
				Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

				if (localeBundle != null) {
					boolean waitForMedia = localeBundle.getBoolean("net.renroren.whatstasker.EXTRA_WAIT_FOR_MEDIA", false);
					waitForMediaCheckBox.setChecked(waitForMedia);
				}
			} else {
				boolean showingDialog = savedInstanceState.getBoolean("dialogIsShowing");

				if (showingDialog) {
					helpDialog.show();
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreate so the help dialog reappears after the activity is recreated.
		outState.putBoolean("dialogIsShowing", helpDialog.isShowing());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// helpDialog is null when onCreate closed early for an unsupported host.
		if (helpDialog != null && helpDialog.isShowing()) {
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
			// The checkbox value is stored both as an app preference and in the returned bundle.
			WhatsTaskerUtils.setBooleanPreference(this, "WAIT_FOR_MEDIA", waitForMediaCheckBox.isChecked());

			Intent intent = new Intent();
			Bundle localeBundle = new Bundle(1);
			localeBundle.putBoolean("net.renroren.whatstasker.EXTRA_WAIT_FOR_MEDIA", waitForMediaCheckBox.isChecked());

			intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", localeBundle);
			intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", getString(R.string.blurb_intercepted));

			// Relevant variables are attached only when the host reports support for them.
			if (BundleHelper.hostSupportsRelevantVariables(getIntent().getExtras())) {
				String[] relevantVariables = getResources().getStringArray(R.array.relevant_variables_query);

				BundleHelper.addRelevantVariables(intent, relevantVariables);
			}

			setResult(RESULT_OK, intent);
			
			finish();
		} else if (id == R.id.action_help) {
			helpDialog.show();
		} else {
			// Unknown items are reported as not handled and are not passed to super.
			actionConsumed = false;
		}

		return actionConsumed;
	}
}
