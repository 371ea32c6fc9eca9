/*
 * Guided step that lists server links from the host activity's "servers" intent extra, a JSON
 * array string, as numbered actions followed by a cancel action. Each link's action id is its list
 * index, and cancel takes the id equal to the list size. A click on cancel finishes the activity.
 * Any other click opens the URL at that index in an app that can view it.
 */
package fenririo.adrama.ui;

import fenririo.adrama.R;
import fenririo.adrama.util.AppUtils;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

/**
 * {@link GuidedStepSupportFragment} that lets the user choose a server link to open.
 */
public class ChooseServerFragment extends GuidedStepSupportFragment {

    private List<String> serverUrls;

    private void addGuidedAction(List<GuidedAction> actionList, long id, String title) {
        actionList.add(
                new GuidedAction.Builder(requireContext())
                        .id(id)
                        .title(title)
                        .description(null)
                        .build());
    }

    @Override
    public void onCreateActions(List<GuidedAction> actionList, Bundle savedInstanceState) {

        // serverUrls is set only here, and onGuidedActionClicked depends on it being filled before
        // any click.
        serverUrls = AppUtils.convertJSONArrayStrToListStr(requireActivity().getIntent().getStringExtra("servers"));

        for (int i = 0; i < serverUrls.size(); i++) {
            // Labels count from 1, so index 0 is shown with the number 1 in the external_link
            // text.
            addGuidedAction(actionList, i, getString(R.string.external_link, i + 1));
        }

        addGuidedAction(actionList, serverUrls.size(), getResources().getString(R.string.cancel));
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {

        String title = getString(R.string.choose_server);
        String description = getString(R.string.choose_server_description);
        Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_main, null);
        return new GuidanceStylist.Guidance(title, description, null, icon);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {

        // The cancel id is checked before the list lookup, so get() is never called with the list
        // size as index.
        if (action.getId() == serverUrls.size()) {
            requireActivity().finishAfterTransition();
            return;
        }

        String url = serverUrls.get((int) action.getId());
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

        // A null result means no installed app can view the URL. The code shows a toast instead of
        // letting startActivity throw ActivityNotFoundException.
        if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_browser_message), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int onProvideTheme() {
        return R.style.Theme_Example_Leanback_GuidedStep_First;
    }
}
