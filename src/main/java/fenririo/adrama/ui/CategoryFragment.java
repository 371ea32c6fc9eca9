/*
 * Leanback settings screen for choosing the current browse category. CategoryFragment opens
 * PrefFragment from the categories XML. Each PrefFragment loads category names from the video
 * content provider through a loader and lists them as radio-style check boxes after an "all"
 * entry. A click checks that entry alone and stores its title under currentCategory in the default
 * shared preferences. populateCategories reads the same key to mark the starting choice.
 */
package fenririo.adrama.ui;

import fenririo.adrama.R;
import fenririo.adrama.data.VideoContract;
import fenririo.adrama.service.RemoteConfig;
import fenririo.adrama.util.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;

import androidx.leanback.preference.LeanbackPreferenceFragmentCompat;
import androidx.leanback.preference.LeanbackSettingsFragmentCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.CheckBoxPreference;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * Browse categories fragment
 */

public class CategoryFragment extends LeanbackSettingsFragmentCompat implements DialogPreference.TargetFragment {

    private PreferenceFragmentCompat prefFragment;

    /**
     * A null root loads the whole categories XML. A key loads only the screen with that key.
     */
    private PreferenceFragmentCompat newPrefFragment(String root) {
        PrefFragment pref = new PrefFragment();
        Bundle args = new Bundle();
        args.putInt("preferenceResource", R.xml.categories);
        args.putString("root", root);
        pref.setArguments(args);
        return pref;
    }

    @Override
    public Preference findPreference(CharSequence prefKey) {
        return prefFragment.findPreference(prefKey);
    }

    @Override
    public boolean onPreferenceStartFragment(final PreferenceFragmentCompat preferenceFragment, Preference pref) {
        return false;
    }

    @Override
    public void onPreferenceStartInitialScreen() {
        prefFragment = newPrefFragment(null);
        startPreferenceFragment(prefFragment);
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragment, PreferenceScreen pref) {
        // Each nested screen opens a new PrefFragment rooted at its key. Returning true marks the
        // request as handled.
        PreferenceFragmentCompat frag = newPrefFragment(pref.getKey());
        startPreferenceFragment(frag);
        return true;
    }

    public static class PrefFragment extends LeanbackPreferenceFragmentCompat
            implements Preference.OnPreferenceClickListener, LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * Holds the buttons this fragment added, so a later load can remove them and a click can
         * uncheck the others.
         */
        private final List<CheckBoxPreference> radioPreferences = new ArrayList<>();

        private void populateCategories(List<String> cateList) {

            PreferenceScreen parent = getPreferenceScreen();
            Context prefContext = parent.getContext();

            SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String currentCategory = sharePref.getString("currentCategory",
                    RemoteConfig.getDefaultCategory());

            // A later delivery replaces the buttons of an earlier one.
            for (CheckBoxPreference pref : radioPreferences) {
                parent.removePreference(pref);
            }
            radioPreferences.clear();

            for (int i = 0; i < cateList.size(); i++) {
                String category = cateList.get(i);

                RadioButtonPreference prefRadioButton = new RadioButtonPreference(prefContext);
                prefRadioButton.setOnPreferenceClickListener(this);
                // Keys depend only on list position, so "cate_opt_0" is always the "all" entry.
                // Click handling matches buttons by these keys.
                prefRadioButton.setKey("cate_opt_" + i);
                prefRadioButton.setTitle(category);

                // Titles are compared case-insensitively with the stored value. If no title
                // matches, no button starts checked.
                if (category.equalsIgnoreCase(currentCategory)) {
                    prefRadioButton.setChecked(true);
                }

                parent.addPreference(prefRadioButton);
                radioPreferences.add(prefRadioButton);
            }

        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // Asks for each category once, sorted ascending. AppUtils.orderedCategoryList reorders
            // the rows afterwards.
            return new CursorLoader(
                    getActivity(),
                    VideoContract.VideoEntry.CONTENT_URI,
                    new String[]{"DISTINCT category"},
                    null,
                    null,
                    "category ASC"
            );
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            String prefKey = getArguments().getString("root", null);
            int prefResId = getArguments().getInt("preferenceResource");
            if (prefKey == null) {
                addPreferencesFromResource(prefResId);
            } else {
                setPreferencesFromResource(prefResId, prefKey);
            }

            // restartLoader with id 1 drops any earlier loader with that id, so every
            // onCreatePreferences runs a fresh query.
            LoaderManager.getInstance(this).restartLoader(1, null, this);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

            // A null or empty cursor adds no options, not even "all". The loader owns the cursor and
            // closes it, and may deliver it again.
            if (data != null && data.moveToFirst()) {

                List<String> cateList = new ArrayList<>();
                cateList.add(getString(R.string.category_all));

                // order the categories before populating the preferences
                cateList.addAll(AppUtils.orderedCategoryList(data));

                populateCategories(cateList);
            }

        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

        /**
         * Keeps a single choice: the clicked key ends up checked and every other button ends up
         * unchecked. The stored value is the shown title, so picking "all" stores the localized
         * text of R.string.category_all.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {

            for (CheckBoxPreference pref : radioPreferences) {
                if (pref.getKey().equals(preference.getKey())) {
                    if (!pref.isChecked()) {
                        pref.setChecked(true);
                    }
                } else {
                    if (pref.isChecked()) {
                        pref.setChecked(false);
                    }
                }
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            prefs.edit()
                    .putString("currentCategory", String.valueOf(preference.getTitle()))
                    .apply();


            // Returning false leaves the click unconsumed by this listener.
            return false;
        }
    }

    public static class RadioButtonPreference extends CheckBoxPreference {

        RadioButtonPreference(Context context) {
            super(context, null);
            setLayoutResource(R.layout.preference_layout_radiobutton);
        }

        /**
         * Blocks the toggle from turning a checked button off. An unchecked button goes through
         * the normal CheckBoxPreference toggle to checked.
         */
        @Override
        public void onClick() {
            // If already checked then don't uncheck it
            if (isChecked()) {
                return;
            }
            super.onClick();
        }
    }
}
