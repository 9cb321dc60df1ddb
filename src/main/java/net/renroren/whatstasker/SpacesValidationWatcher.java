package net.renroren.whatstasker;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A contact id with spaces inside puts an error on the contact field, which save refuses; save trims
 * the ends.
 */
public class SpacesValidationWatcher implements TextWatcher {

	private final EditSendMessageActivity activity;

	public SpacesValidationWatcher(EditSendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		activity.contactNameEdit.setError(s.toString().trim().contains(" ")
				? activity.getString(R.string.error_spaces_in_contact_id) : null);
	}
}
