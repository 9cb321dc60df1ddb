package net.renroren.whatstasker;

import android.widget.CompoundButton;

/**
 * While "use last id" is checked the contact field can't be edited.
 */
public class DisableInputOnCheckListener implements CompoundButton.OnCheckedChangeListener {

	private final EditSendMessageActivity activity;

	public DisableInputOnCheckListener(EditSendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		activity.contactNameEdit.setEnabled(!isChecked);
	}
}
