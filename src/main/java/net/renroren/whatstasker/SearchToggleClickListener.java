package net.renroren.whatstasker;

import android.view.View;

/**
 * The ignore-marks label toggles its check box.
 */
public class SearchToggleClickListener implements View.OnClickListener {

	private final EditSearchContactActivity activity;

	public SearchToggleClickListener(EditSearchContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.ignoreMarksCheckBox.toggle();
	}
}
