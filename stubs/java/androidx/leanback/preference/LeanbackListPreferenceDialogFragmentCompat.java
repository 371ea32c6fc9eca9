/*
 * Stand-in for androidx.leanback:leanback-preference (not served here): a ListPreference's entries
 * as a single-choice list in the settings container; the chosen value is set when the
 * preference's change listener allows it, then Back's screen returns.
 */
package androidx.leanback.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.preference.DialogPreference;
import androidx.preference.ListPreference;

/**
 * Only the single-choice form exists in this stub; the library also has newInstanceMulti for
 * MultiSelectListPreference.
 */
public class LeanbackListPreferenceDialogFragmentCompat extends Fragment {
    private static final String ARG_KEY = "key";

    public static LeanbackListPreferenceDialogFragmentCompat newInstanceSingle(String key) {
        LeanbackListPreferenceDialogFragmentCompat fragment = new LeanbackListPreferenceDialogFragmentCompat();
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    public DialogPreference getPreference() {
        return ((DialogPreference.TargetFragment) getTargetFragment())
                .findPreference(requireArguments().getString(ARG_KEY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListPreference preference = (ListPreference) getPreference();
        // This stub shows a bare list, without the dialog title and message the library's screen
        // shows above the entries.
        ListView list = new ListView(inflater.getContext());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(),
                android.R.layout.simple_list_item_single_choice, preference.getEntries()));
        list.setItemChecked(preference.findIndexOfValue(preference.getValue()), true);
        list.setOnItemClickListener((parent, view, position, id) -> {
            String value = preference.getEntryValues()[position].toString();
            if (preference.callChangeListener(value)) {
                preference.setValue(value);
            }
            getParentFragmentManager().popBackStack();
        });
        return list;
    }
}
