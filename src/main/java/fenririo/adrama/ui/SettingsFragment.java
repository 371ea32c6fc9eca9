/*
 * Shows the app's TV preference screens in the Leanback settings container and handles the actions
 * that need more than storing a value. Each screen, nested ones included, is a PrefFragment
 * inflated from the same XML resource and rooted at the requested screen key. The outer fragment
 * keeps the top-level PrefFragment for preference lookups: on each resume it tints icons, sets
 * visibility and sets a summary, and it saves and restores that reference across recreation. The
 * inner fragment reacts to clicks with an update check, a confirmation before clearing history,
 * and restart prompts for language and TV mode.
 */
package fenririo.adrama.ui;

import fenririo.adrama.R;
import fenririo.adrama.util.AppUtils;
import fenririo.adrama.util.LocaleHelper;
import fenririo.adrama.util.UpdateHelper;
import fenririo.adrama.util.VideoHelper;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.preference.DialogPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

public class SettingsFragment extends androidx.leanback.preference.LeanbackSettingsFragmentCompat implements DialogPreference.TargetFragment {

    private PreferenceFragmentCompat prefFragment;

    /**
     * The arguments are read back in PrefFragment.onCreatePreferences; a null root inflates the
     * whole resource.
     */
    private PreferenceFragmentCompat createPrefFragment(String rootKey) {
        PrefFragment prefFragment = new PrefFragment();

        Bundle args = new Bundle();
        args.putInt("preferenceResource", R.xml.preferences_tv);
        args.putString("root", rootKey);
        prefFragment.setArguments(args);

        return prefFragment;
    }

    /**
     * Valid only after onPreferenceStartInitialScreen has assigned prefFragment, or onCreate has
     * restored it.
     */
    @Override
    public Preference findPreference(CharSequence key) {
        return prefFragment.findPreference(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            prefFragment = (PreferenceFragmentCompat) getChildFragmentManager().getFragment(savedInstanceState, "prefFragment");
        }
    }

    /**
     * Returning false means no fragment navigation is handled here; nested screens go through
     * onPreferenceStartScreen instead.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        return false;
    }

    @Override
    public void onPreferenceStartInitialScreen() {
        // Only the initial screen's fragment is kept, so findPreference always searches the
        // top-level screen and never a nested one.
        startPreferenceFragment(prefFragment = createPrefFragment(null));
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        // A nested screen gets a new PrefFragment rooted at that screen's key; true marks the
        // request as handled.
        startPreferenceFragment(createPrefFragment(pref.getKey()));
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each key must name a preference on the top-level screen that has an icon, because
        // setIconColor dereferences both.
        setIconColor("highQuality", R.color.icon);
        setIconColor("sortEpDesc", R.color.icon);
        setIconColor("englishSub", R.color.icon);
        setIconColor("clearHistory", R.color.icon);
        setIconColor("language", R.color.icon);
        setIconColor("checkUpdate", R.color.icon);
        setIconColor("tvMode", R.color.icon);

        findPreference("tvMode").setVisible(AppUtils.isAndroidBox(getActivity()));
        findPreference("checkUpdate").setSummary(getString(R.string.current_version,
                "6.1.5"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "prefFragment" so that onCreate can find the same child fragment after
        // recreation.
        getChildFragmentManager().putFragment(outState, "prefFragment", prefFragment);
    }

    public void setIconColor(String key, int colorId) {
        Preference preference = findPreference(key);
        Drawable icon = preference.getIcon();
        // mutate() gives this preference its own drawable state, so the tint does not spread to
        // other drawables loaded from the same resource; SRC_IN recolours the icon and keeps its
        // shape.
        icon.mutate().setColorFilter(getResources().getColor(colorId), PorterDuff.Mode.SRC_IN);
        preference.setIcon(icon);
    }

    public static class PrefFragment extends androidx.leanback.preference.LeanbackPreferenceFragmentCompat {

        private void onClearHistoryConfirmed(androidx.appcompat.app.AlertDialog dialog) {
            VideoHelper.clearWatchingList(getActivity());
        }

        private void onLanguageConfirmed(Object newValue, androidx.appcompat.app.AlertDialog dialog) {
            // The app restarts so the new locale takes effect.
            LocaleHelper.setLocale(getActivity(), newValue.toString());
            AppUtils.restartApp(getActivity());
        }

        private boolean onLanguageChangeRequested(Preference preference, Object newValue) {
            AppUtils.displayConfirmDialog(getActivity(), getString(R.string.restart_app_title),
                    getString(R.string.restart_app_message), true, dialog -> {
                        onLanguageConfirmed(newValue, dialog);
                    });
            // Returning false rejects the change, so the list value is not stored here; the locale
            // changes only through onLanguageConfirmed after the dialog is confirmed.
            return false;
        }

        private void onTvModeConfirmed(androidx.appcompat.app.AlertDialog dialog) {
            AppUtils.restartApp(getActivity());
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The root comes from the fragment arguments rather than the rootKey parameter; null
            // adds the whole resource, and any other key makes that screen the root.
            String root = getArguments().getString("root", null);
            int prefResId = getArguments().getInt("preferenceResource");
            if (root == null) {
                addPreferencesFromResource(prefResId);
            } else {
                setPreferencesFromResource(prefResId, root);
            }
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            if (preference.getKey().equals("checkUpdate")) {
                UpdateHelper.checkUpdate(getActivity(), true);
            } else if (preference.getKey().equals("clearHistory")) {
                AppUtils.displayConfirmDialog(getActivity(), getString(R.string.clear_history_title),
                        getString(R.string.clear_history_message), true, dialog -> {
                            onClearHistoryConfirmed(dialog);
                        });
            } else if (preference instanceof ListPreference) {
                if (preference.getKey().equals("language")) {
                    ListPreference listPreference = (ListPreference) preference;
                    // The listener is installed when the list is clicked, before the user picks a
                    // value, and each click replaces the previous one.
                    listPreference.setOnPreferenceChangeListener((p, v) -> {
                        return onLanguageChangeRequested(p, v);
                    });
                }
            } else if (preference.getKey().equals("tvMode")) {
                if (preference instanceof SwitchPreference) {
                    SwitchPreference switchPreference = (SwitchPreference) preference;
                    AppUtils.displayConfirmDialog(getActivity(), getString(R.string.restart_app_title),
                            getString(R.string.restart_app_message), true, dialog -> {
                                onTvModeConfirmed(dialog);
                            }, v -> {
                                // If this second callback runs, it inverts the switch, undoing the
                                // toggle made by the click.
                                switchPreference.setChecked(!switchPreference.isChecked());
                            });
                }
            }

            // Every branch still falls through to the default handling, which for dialog
            // preferences opens their dialog.
            return super.onPreferenceTreeClick(preference);
        }
    }

}
