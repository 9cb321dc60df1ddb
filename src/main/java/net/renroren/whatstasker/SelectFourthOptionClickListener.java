package net.renroren.whatstasker;

import android.view.View;

/** The label of the fourth match kind checks its button. */
public class SelectFourthOptionClickListener implements View.OnClickListener {

	private final EditSearchContactActivity activity;

	public SelectFourthOptionClickListener(EditSearchContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.exactRadio.setChecked(true);
	}
}
