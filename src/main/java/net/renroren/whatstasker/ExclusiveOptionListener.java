package net.renroren.whatstasker;

import android.widget.CompoundButton;
import android.widget.RadioButton;

/**
 * Checking one of the four match kinds unchecks the others.
 */
public class ExclusiveOptionListener implements CompoundButton.OnCheckedChangeListener {

	private final EditSearchContactActivity activity;

	public ExclusiveOptionListener(EditSearchContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			for (RadioButton option : new RadioButton[]{activity.beginningRadio, activity.endRadio,
					activity.anywhereRadio, activity.exactRadio}) {
				if (option != buttonView) {
					option.setChecked(false);
				}
			}
		}
	}
}
