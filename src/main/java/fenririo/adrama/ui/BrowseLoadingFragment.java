/*
 * Shows a Leanback loading screen titled with the app name and places a progress spinner fragment
 * in a container chosen by the caller. The spinner is created once in onCreate, added on each
 * onStart and removed on each onStop, so it appears only while this fragment is started. The
 * container id comes from setFragmentContainer, which is chained before the fragment is attached.
 */
package fenririo.adrama.ui;

import fenririo.adrama.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.ErrorSupportFragment;

public class BrowseLoadingFragment extends ErrorSupportFragment {

    /**
     * setFragmentContainer must be called before onStart. Otherwise containerId is still 0 when
     * the spinner is added.
     */
    private int containerId;
    private SpinnerFragment spinnerFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.app_name));
        setDefaultBackground(true);

        // The same spinner instance is reused across every start and stop cycle.
        spinnerFragment = new SpinnerFragment();
    }

    /**
     * The spinner is added on every start, as onStop removes it.
     */
    @Override
    public void onStart() {
        super.onStart();
        getParentFragmentManager().beginTransaction()
                .add(containerId, spinnerFragment)
                .commit();
    }

    @Override
    public void onStop() {
        super.onStop();
        getParentFragmentManager().beginTransaction()
                .remove(spinnerFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Returns this so the setter can be chained onto construction.
     */
    public BrowseLoadingFragment setFragmentContainer(int containerId) {
        this.containerId = containerId;
        return this;
    }

    /*
     * Shows a progress spinner while the app is loading data.
     */
    public static class SpinnerFragment extends Fragment {

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Context context = container.getContext();
            ProgressBar progressBar = new ProgressBar(context);

            // The fixed size, centering and tint apply only when the parent is a FrameLayout. Any
            // other parent gets a ProgressBar with default size and color.
            if (container instanceof FrameLayout) {
                Resources res = getResources();
                int width = res.getDimensionPixelSize(R.dimen.spinner_width);
                int height = res.getDimensionPixelSize(R.dimen.spinner_height);
                int color = res.getColor(R.color.primary_light);

                FrameLayout.LayoutParams layoutParams =
                        new FrameLayout.LayoutParams(
                                width, height, Gravity.CENTER);
                progressBar.setLayoutParams(layoutParams);

                // SRC_IN paints the color over the drawable's own shape, which recolors the
                // spinner without changing its outline.
                progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            return progressBar;
        }
    }

}
