/*
 * Shows a Leanback error screen with the app name, a sad-cloud image and a dismiss button. A click
 * on the button removes the fragment, pops the back stack and then runs the optional callback set
 * through the chained setter.
 */
package fenririo.adrama.ui;

import fenririo.adrama.R;
import fenririo.adrama.model.Callback;

import android.os.Bundle;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.app.ErrorSupportFragment;

/**
 * Error screen that removes itself and notifies the dismiss callback when its button is clicked.
 */
public class BrowseErrorFragment extends ErrorSupportFragment {

    private Callback<Void> dismissCallback;

    /**
     * The removal is issued and popBackStack() is called before the callback runs.
     */
    private void onDismissClicked(View view) {
        getParentFragmentManager()
                .beginTransaction()
                .remove(this)
                .commit();
        getParentFragmentManager().popBackStack();

        if (dismissCallback != null) {
            dismissCallback.run(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.app_name));
        setDefaultBackground(true);
        setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.lb_ic_sad_cloud, null));
        setButtonText(getResources().getString(R.string.dismiss_error));
        setButtonClickListener(this::onDismissClicked);
    }

    /**
     * Returns this so the callback can be chained onto construction. The callback is always run
     * with null as its argument.
     */
    public BrowseErrorFragment setOnDismissCallback(Callback<Void> dismissCallback) {
        this.dismissCallback = dismissCallback;
        return this;
    }

}
