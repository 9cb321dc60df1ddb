package net.renroren.whatstasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import text.html.tag.handler.HtmlTagHandler;

public class EditSearchContactActivity extends Activity {

	private EditText contactNameEdit;
	CheckBox ignoreMarksCheckBox;

	RadioButton beginningRadio;
	RadioButton endRadio;
	RadioButton anywhereRadio;
	RadioButton exactRadio;

	private TextView ignoreMarksLabel;

	private TextView beginningLabel;
	private TextView endLabel;
	private TextView anywhereLabel;
	private TextView exactLabel;

	private AlertDialog helpDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host must pass both checks, 2 and then 32. The first failure cancels with its own
		// message and no layout is built.
		if (!BundleHelper.hostSupports(getIntent().getExtras(), 2)) {
			Toast.makeText(this, getString(R.string.no_return_variable_support), Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		} else if (!BundleHelper.hostSupports(getIntent().getExtras(), 32)) {
			Toast.makeText(this, getString(R.string.no_synchronous_execution), Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		} else {
			setTitle(R.string.title_activity_edit_search_contact);

			setContentView(R.layout.activity_edit_search_contact);

			contactNameEdit = (EditText) findViewById(R.id.et_contact_name);
			ignoreMarksLabel = (TextView) findViewById(R.id.tv_ignore_marks);
			ignoreMarksCheckBox = (CheckBox) findViewById(R.id.cb_ignore_marks);
			beginningRadio = (RadioButton) findViewById(R.id.rb_beginning);
			endRadio = (RadioButton) findViewById(R.id.rb_end);
			anywhereRadio = (RadioButton) findViewById(R.id.rb_anywhere);
			exactRadio = (RadioButton) findViewById(R.id.rb_exact);

			beginningLabel = (TextView) findViewById(R.id.tv_beginning);
			endLabel = (TextView) findViewById(R.id.tv_end);
			anywhereLabel = (TextView) findViewById(R.id.tv_anywhere);
			exactLabel = (TextView) findViewById(R.id.tv_exact);

			if (!VariableSupport.acceptsVariables(this)) {
				contactNameEdit.setHint(R.string.variables_are_not_accepted);
			}

			ignoreMarksLabel.setOnClickListener(new SearchToggleClickListener(this));

			ExclusiveOptionListener exclusiveOptionListener = new ExclusiveOptionListener(this);
			beginningRadio.setOnCheckedChangeListener(exclusiveOptionListener);
			endRadio.setOnCheckedChangeListener(exclusiveOptionListener);
			anywhereRadio.setOnCheckedChangeListener(exclusiveOptionListener);
			exactRadio.setOnCheckedChangeListener(exclusiveOptionListener);

			beginningLabel.setOnClickListener(new SelectFirstOptionClickListener(this));
			endLabel.setOnClickListener(new SelectSecondOptionClickListener(this));
			anywhereLabel.setOnClickListener(new SelectThirdOptionClickListener(this));
			exactLabel.setOnClickListener(new SelectFourthOptionClickListener(this));

			helpDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.action_help)
					.setMessage(Html.fromHtml(getString(R.string.help_search_contact), null, new HtmlTagHandler()))
					.setCancelable(true)
					.create();

			if (savedInstanceState==null) {
				Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

				if (localeBundle != null) {
					String contactName = localeBundle.getString("net.renroren.whatstasker.EXTRA_CONTACT_NAME");
					// A missing search type reads as -1, which matches no case, so no radio button
					// is checked.
					int searchType = localeBundle.getInt("net.renroren.whatstasker.EXTRA_SEARCH_TYPE", -1);
					boolean ignoreAccent = localeBundle.getBoolean("net.renroren.whatstasker.EXTRA_IGNORE_ACCENTS", false);

					if (contactName != null) {
						contactNameEdit.setText(contactName);
					}

					ignoreMarksCheckBox.setChecked(ignoreAccent);

					// Search types 0 to 3 are beginning, end, anywhere and exact. Saving uses the
					// same mapping.
					switch (searchType) {
						case 0:
							beginningRadio.setChecked(true);
							break;
						case 1:
							endRadio.setChecked(true);
							break;
						case 2:
							anywhereRadio.setChecked(true);
							break;
						case 3:
							exactRadio.setChecked(true);
							break;
					}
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

		outState.putBoolean("dialogIsShowing", helpDialog.isShowing());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// helpDialog is null when onCreate closed early.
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
			String contactName = contactNameEdit.getText().toString();

			int searchType;

			// With no radio button checked, exact match (3) is saved. searchType is always 0 to 3,
			// so the default label below is never used.
			if (beginningRadio.isChecked()) {
				searchType = 0;
			} else if (endRadio.isChecked()) {
				searchType = 1;
			} else if (anywhereRadio.isChecked()){
				searchType = 2;
			} else {
				searchType = 3;
			}

			boolean ignoreMarks = ignoreMarksCheckBox.isChecked();
			String ignoreMarksLabel = ignoreMarks ? getString(R.string.yes) : getString(R.string.no);

			String searchTypeLabel;

			switch (searchType) {
				case 0:
					searchTypeLabel = getString(R.string.at_the_beginning);
					break;
				case 1:
					searchTypeLabel = getString(R.string.at_the_end);
					break;
				case 2:
					searchTypeLabel = getString(R.string.anywhere);
					break;
				case 3:
					searchTypeLabel = getString(R.string.exact_match);
					break;
				default:
					searchTypeLabel = "-";
			}

			String blurb = getString(R.string.blurb_search_contact, contactName, ignoreMarksLabel, searchTypeLabel);

			Intent resultIntent = new Intent();
			resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
			Bundle localeBundle = new Bundle(5);

			localeBundle.putString("net.renroren.whatstasker.EXTRA_CONTACT_NAME", contactName);
			localeBundle.putBoolean("net.renroren.whatstasker.EXTRA_IGNORE_ACCENTS", ignoreMarks);
			localeBundle.putInt("net.renroren.whatstasker.EXTRA_SEARCH_TYPE", searchType);
			// Plugin type 1 here, 0 for send message and 2 for update photos, so each action's
			// bundle can be told apart.
			localeBundle.putInt("net.renroren.whatstasker.EXTRA_PLUGIN_TYPE", 1);

			// Only the contact name is marked for variable replacement, and only when variables
			// are accepted.
			if (VariableSupport.acceptsVariables(this)) {
				VariableSupport.setReplaceKeys(localeBundle, new String[]{"net.renroren.whatstasker.EXTRA_CONTACT_NAME"});
			}

			resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", localeBundle);
			
			// Requested without a check because onCreate already refused hosts that fail check 32.
			VariableSupport.enableSynchronousExecution(resultIntent);

			String[] relevantVariables = getResources().getStringArray(R.array.relevant_variables_search);

			// Added without checking host support, unlike the query editor.
			BundleHelper.addRelevantVariables(resultIntent, relevantVariables);

			setResult(RESULT_OK, resultIntent);

			finish();
		} else if (id == R.id.action_help) {
			helpDialog.show();
		} else {
			actionConsumed = super.onOptionsItemSelected(item);
		}

		return actionConsumed;
	}
}
