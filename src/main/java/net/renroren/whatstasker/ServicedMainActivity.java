package net.renroren.whatstasker;

import android.view.View;

public class ServicedMainActivity extends BaseRootCheckActivity {

    @Override
    protected final View.OnClickListener createSettingsClickListener() {
        return new NotificationSettingsClickListener(this);
    }
}
