/*
 * Phone settings screen whose strings follow the stored app language.
 */
package fenririo.adrama.mobile.ui;

import fenririo.adrama.mobile.fragment.SettingsFragment;
import fenririo.adrama.util.LocaleHelper;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Phone settings screen, hosting SettingsFragment.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before anything is inflated, so every resource of this
        // screen uses the language setting.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so adding one again
        // would stack two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
