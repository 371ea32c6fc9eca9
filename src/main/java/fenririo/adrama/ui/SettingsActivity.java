/*
 * Places a SettingsFragment from this package in the window content once; on recreation the
 * restored fragment stays.
 */
package fenririo.adrama.ui;

import android.os.Bundle;

/**
 * TV settings screen, hosting SettingsFragment.
 */
public class SettingsActivity extends LeanbackActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
