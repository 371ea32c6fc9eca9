/*
 * Stand-in for androidx.leanback:leanback-preference (not served here): a preference screen shown
 * inside a LeanbackSettingsFragmentCompat, which gets its screen and fragment callbacks.
 */
package androidx.leanback.preference;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

public abstract class LeanbackPreferenceFragmentCompat extends PreferenceFragmentCompat {

    @Override
    public Fragment getCallbackFragment() {
        return getParentFragment();
    }
}
