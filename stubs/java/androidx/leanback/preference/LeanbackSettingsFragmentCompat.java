/*
 * Stand-in for androidx.leanback:leanback-preference (not served here): hosts the preference
 * screens in the layout leanback_settings_fragment's settings_preference_fragment_container,
 * each started screen after the first on the child back stack, which Back pops; a
 * ListPreference's dialog is such a screen.
 */
package androidx.leanback.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import fenririo.adrama.R;

public abstract class LeanbackSettingsFragmentCompat extends Fragment
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
        PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback {

    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            getChildFragmentManager().popBackStack();
        }
    };

    public abstract void onPreferenceStartInitialScreen();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getChildFragmentManager();
        fragmentManager.addOnBackStackChangedListener(
                () -> backCallback.setEnabled(fragmentManager.getBackStackEntryCount() > 0));
        backCallback.setEnabled(fragmentManager.getBackStackEntryCount() > 0);
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.leanback_settings_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            onPreferenceStartInitialScreen();
        }
    }

    public void startPreferenceFragment(Fragment fragment) {
        show(fragment, getChildFragmentManager()
                .findFragmentById(R.id.settings_preference_fragment_container) != null);
    }

    /** A ListPreference's entries open as a list screen, with the caller as its target. */
    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller, Preference pref) {
        // Only ListPreference is handled in this stub, so other dialog preferences return false;
        // the library also opens MultiSelectListPreference as a list screen.
        if (pref instanceof ListPreference) {
            Fragment fragment = LeanbackListPreferenceDialogFragmentCompat.newInstanceSingle(pref.getKey());
            fragment.setTargetFragment(caller, 0);
            startPreferenceFragment(fragment);
            return true;
        }
        return false;
    }

    private void show(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction()
                .replace(R.id.settings_preference_fragment_container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
