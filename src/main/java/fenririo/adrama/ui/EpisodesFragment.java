/*
 * Shows a grid of numbered episodes for the video passed in the launching activity's intent, and
 * hands a clicked episode number to a shared VideoDetailsFragment.CodeShare. The outer fragment
 * builds the CodeShare in onCreate from the intent extras and, on first creation, places the
 * nested GridEpisodeFragment in its container. On a restore the fragment manager recreates the
 * grid, which then borrows the parent's CodeShare. Playback results that come back to the outer
 * fragment go to the same CodeShare.
 */
package fenririo.adrama.ui;

import fenririo.adrama.R;
import fenririo.adrama.model.Video;
import fenririo.adrama.presenter.EpisodePresenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.preference.PreferenceManager;

public class EpisodesFragment extends Fragment {
    /**
     * Built in onCreate and shared with the nested grid; episode clicks and playback results both
     * go through it.
     */
    private VideoDetailsFragment.CodeShare codeShare;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the default handling, the result is passed unchanged to the CodeShare.
        super.onActivityResult(requestCode, resultCode, data);
        codeShare.onPlaybackResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Intent intent = requireActivity().getIntent();
        Video video = intent.getParcelableExtra("video");
        // A missing episodes extra gives 0, which leaves the grid empty.
        int episodeCount = intent.getIntExtra("episodes", 0);
        // The CodeShare is given the container that holds the grid, and a loading fragment bound
        // to the episodes_fragment container.
        this.codeShare = new VideoDetailsFragment.CodeShare(this, getActivity(), video, R.id.settings_preference_fragment_container, new BrowseLoadingFragment().setFragmentContainer(R.id.episodes_fragment));
        this.codeShare.setEpisodeCount(episodeCount);
        // Called last: on a restore it creates the grid fragment, which takes this codeShare.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.leanback_settings_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only on first creation: after a restore the child fragment manager already holds the
        // grid, and adding another would stack a second one.
        if (savedInstanceState == null) {
            EpisodesFragment.GridEpisodeFragment episodeFragment = new EpisodesFragment.GridEpisodeFragment().setCodeShare(codeShare);
            getChildFragmentManager().beginTransaction().replace(R.id.settings_preference_fragment_container, episodeFragment).commit();
        }
    }

    public static class GridEpisodeFragment extends VerticalGridSupportFragment implements OnItemViewClickedListener {
        /**
         * Placeholder until onCreate replaces it with the default_background color; onStart
         * applies it.
         */
        private int backgroundColor = -1;
        private VideoDetailsFragment.CodeShare codeShare;

        private void loadEpisodes() {
            // No focus zoom and no dimming; each grid view holder gets fixed padding and a
            // full-size layout.
            VerticalGridPresenter presenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false) {
                @Override
                protected void initializeGridViewHolder(VerticalGridPresenter.ViewHolder vh) {
                    super.initializeGridViewHolder(vh);
                    ViewGroup viewGroup = vh.getGridView();
                    viewGroup.setPadding(50, 60, 50, 60);
                    viewGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            };

            presenter.setNumberOfColumns(5);
            presenter.setShadowEnabled(false);
            setGridPresenter(presenter);
            EpisodePresenter episodePresenter = new EpisodePresenter();
            ArrayObjectAdapter adapter = new ArrayObjectAdapter(episodePresenter);
            setAdapter(adapter);
            // Prepared before the items are added and started after them, so the grid animates in
            // once it is filled.
            prepareEntranceTransition();
            // sortEpDesc picks the order of the episode numbers: with a count of 3, false gives 1,
            // 2, 3 and true gives 3, 2, 1. A count of 0 or less adds nothing.
            boolean sortDesc = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("sortEpDesc", false);
            if (sortDesc) {
                for (int i = codeShare.getEpisodeCount(); i >= 1; i--)
                    adapter.add(i);
            } else {
                for (int i = 1; i <= codeShare.getEpisodeCount(); i++)
                    adapter.add(i);
            }
            startEntranceTransition();
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            backgroundColor = ContextCompat.getColor(requireContext(), R.color.default_background);
            // A grid restored from saved state was never given one; it takes its parent's.
            if (codeShare == null) codeShare = ((EpisodesFragment) requireParentFragment()).codeShare;
            loadEpisodes();
            setOnItemViewClickedListener(this);
        }

        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            // The adapter holds only the boxed episode numbers added in loadEpisodes, so this cast
            // holds.
            codeShare.showWatchingDialog((Integer) item);
        }

        @Override
        public void onStart() {
            super.onStart();
            // The view exists by onStart, so the color is applied here; the grid's own title bar
            // is hidden.
            requireView().setBackgroundColor(backgroundColor);
            getTitleView().setVisibility(View.GONE);
        }

        /**
         * Must be called before onCreate, because loadEpisodes reads the episode count from it (a
         * restored grid takes its parent's instead). Returns this for chaining.
         */
        public GridEpisodeFragment setCodeShare(VideoDetailsFragment.CodeShare codeShare) {
            this.codeShare = codeShare;
            return this;
        }
    }
}
