/*
 * Adds ChooseServerFragment as the root guided step on first creation only. After recreation the
 * fragment manager restores it, so it is not added twice.
 */
package fenririo.adrama.ui;

import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;

/**
 * Lets the user open one of the server links of the "servers" extra (a JSON array string),
 * hosting ChooseServerFragment.
 */
public class ChooseServerActivity extends LeanbackActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            GuidedStepSupportFragment.addAsRoot(this, new ChooseServerFragment(), android.R.id.content);
        }
    }
}
