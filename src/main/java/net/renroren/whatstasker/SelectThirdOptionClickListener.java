package net.renroren.whatstasker;

import android.view.View;

/** The label of the third match kind checks its button. */
public class SelectThirdOptionClickListener implements View.OnClickListener {

	private final EditSearchContactActivity activity;

	public SelectThirdOptionClickListener(EditSearchContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.anywhereRadio.setChecked(true);
	}
}
