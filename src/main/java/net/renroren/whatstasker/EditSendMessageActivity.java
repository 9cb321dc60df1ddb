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

import text.html.tag.handler.HtmlTagHandler;

public class EditSendMessageActivity extends Activity {

	private CheckBox useLastIdCheckBox;
	EditText contactNameEdit;
	EditText messageEdit;

	private AlertDialog helpDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.title_activity_edit_send_message);

		setContentView(R.layout.activity_edit_send_message);

		useLastIdCheckBox = (CheckBox) findViewById(R.id.cb_use_last_id);
		contactNameEdit = (EditText) findViewById(R.id.et_contact_name);
		messageEdit = (EditText) findViewById(R.id.et_message);

		contactNameEdit.addTextChangedListener(new SpacesValidationWatcher(this));
		useLastIdCheckBox.setOnCheckedChangeListener(new DisableInputOnCheckListener(this));

		if (!VariableSupport.acceptsVariables(this)) {
			contactNameEdit.setHint(R.string.variables_are_not_accepted);
			messageEdit.setHint(R.string.variables_are_not_accepted);
		}

		helpDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.action_help)
				.setMessage(Html.fromHtml(getString(R.string.help_send_message), null, new HtmlTagHandler()))
				.setCancelable(true)
				.create();

		if (savedInstanceState==null) {
			Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

			if (localeBundle != null) {
				// A missing use-last-id flag reads as false.
				boolean useLastId = localeBundle.getBoolean("net.renroren.whatstasker.EXTRA_USE_LAST_ID");
				String contactName = localeBundle.getString("net.renroren.whatstasker.EXTRA_CONTACT_ID");
				String message = localeBundle.getString("net.renroren.whatstasker.EXTRA_MESSAGE");

				// When the last id is used, any stored contact is not loaded into the field.
				if (useLastId) {
					useLastIdCheckBox.setChecked(true);
				} else if (contactName != null) {
					contactNameEdit.setText(contactName);
				}

				if (message != null) {
					messageEdit.setText(message);
				}
			}
		} else {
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

		// helpDialog is always set here because onCreate never returns early.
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
		boolean actionConsumed;
		int id = item.getItemId();
		
		if (id == R.id.action_save) {
			// Saving is blocked while the contact field carries an error. No result is set and the
			// activity stays open.
			if (contactNameEdit.getError() != null) {
				contactNameEdit.requestFocus();
			} else {
				boolean useLastId = useLastIdCheckBox.isChecked();
				// The contact is trimmed; the message is kept exactly as typed.
				String contactName = contactNameEdit.getText().toString().trim();
				String message = messageEdit.getText().toString();

				String blurb;

				if (useLastId) {
					blurb = getString(R.string.blurb_send_message, getString(R.string.from_last_message), message);
				} else {
					blurb = getString(R.string.blurb_send_message, contactName, message);
				}

				Intent resultIntent = new Intent();
				resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);

				Bundle bundle;

				// With the last id, the contact key is left out of the bundle and is also excluded
				// from variable replacement.
				if (useLastId) {
					bundle = new Bundle(4);
				} else {
					bundle = new Bundle(5);

					bundle.putString("net.renroren.whatstasker.EXTRA_CONTACT_ID", contactName);
				}

				bundle.putBoolean("net.renroren.whatstasker.EXTRA_USE_LAST_ID", useLastId);
				bundle.putString("net.renroren.whatstasker.EXTRA_MESSAGE", message);
				// Plugin type 0 identifies a send-message bundle.
				bundle.putInt("net.renroren.whatstasker.EXTRA_PLUGIN_TYPE", 0);

				if (VariableSupport.acceptsVariables(this)) {
					if (useLastId) {
						VariableSupport.setReplaceKeys(bundle,
								new String[]{"net.renroren.whatstasker.EXTRA_MESSAGE"});
					} else {
						VariableSupport.setReplaceKeys(bundle,
								new String[]{"net.renroren.whatstasker.EXTRA_CONTACT_ID",
								"net.renroren.whatstasker.EXTRA_MESSAGE"});
					}
				}

				resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);

				// Unlike the search editor, synchronous execution is optional here and is
				// requested only when the host passes check 32.
				if (BundleHelper.hostSupports(getIntent().getExtras(), 32)) {
					VariableSupport.enableSynchronousExecution(resultIntent);
				}

				setResult(RESULT_OK, resultIntent);
				
				finish();
			}
			
			actionConsumed = true;
		} else if (id == R.id.action_help) {
			helpDialog.show();
			
			actionConsumed = true;
		} else {
			actionConsumed = super.onOptionsItemSelected(item);
		}

		return actionConsumed;
	}
}
