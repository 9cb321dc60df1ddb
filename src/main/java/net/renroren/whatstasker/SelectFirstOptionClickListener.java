package net.renroren.whatstasker;

import android.view.View;

/** The label of the first match kind checks its button. */
public class SelectFirstOptionClickListener implements View.OnClickListener {

	private final EditSearchContactActivity activity;

	public SelectFirstOptionClickListener(EditSearchContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.beginningRadio.setChecked(true);
	}
}
