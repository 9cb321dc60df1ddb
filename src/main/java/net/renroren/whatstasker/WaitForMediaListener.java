package net.renroren.whatstasker;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Shows the explanation of wait-for-media while it is checked.
 */
public class WaitForMediaListener implements CompoundButton.OnCheckedChangeListener {

	private final EditQueryActivity activity;

	public WaitForMediaListener(EditQueryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		activity.waitForMediaExplanation.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}
}
