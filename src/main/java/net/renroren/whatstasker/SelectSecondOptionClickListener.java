package net.renroren.whatstasker;

import android.view.View;

/** The label of the second match kind checks its button. */
public class SelectSecondOptionClickListener implements View.OnClickListener {

	private final EditSearchContactActivity activity;

	public SelectSecondOptionClickListener(EditSearchContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.endRadio.setChecked(true);
	}
}
