/*
 * Builds a Leanback details screen for one video: an overview row with the poster and four
 * actions, then a row of up to 15 related videos from the same category. The video comes from an
 * intent extra. For a global search intent it is instead looked up by id through a cursor loader,
 * and the rows are built only once that row arrives. The episode count comes back later from
 * ApiService and is copied into both this fragment and its CodeShare helper. CodeShare runs the
 * playback loop: pick an episode, fetch its stream, launch a player for a result, save the
 * position, then step to the previous or next episode or offer an auto-advance countdown.
 */
package fenririo.adrama.ui;

import static fenririo.adrama.util.Const.NO_NOTIFICATION;
import static fenririo.adrama.util.Const.STATUS_ERROR;
import static fenririo.adrama.util.Const.VIDEO_CLOSE;
import static fenririo.adrama.util.Const.VIDEO_COMPLETE;
import static fenririo.adrama.util.Const.VIDEO_PREVIOUS;

import fenririo.adrama.R;
import fenririo.adrama.data.VideoContract;
import fenririo.adrama.model.ApiResult;
import fenririo.adrama.model.Video;
import fenririo.adrama.model.VideoCursorMapper;
import fenririo.adrama.presenter.CardPresenter;
import fenririo.adrama.presenter.DetailsDescriptionPresenter;
import fenririo.adrama.service.ApiService;
import fenririo.adrama.service.RemoteConfig;
import fenririo.adrama.util.AppUtils;
import fenririo.adrama.util.VideoHelper;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.CursorObjectAdapter;
import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SparseArrayObjectAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.util.List;

import org.json.JSONObject;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

/*
* Details overview showing the poster, actions for playback, episode list,
* favorite and going to an episode, a custom logo presenter and related videos.
* */
public class VideoDetailsFragment extends DetailsSupportFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Row list for the screen: setupDetails adds the details overview row first (index 0), then
     * setupRelatedRow adds the related-videos ListRow.
     */
    private ArrayObjectAdapter rowsAdapter;
    /**
     * Holds the four overview actions keyed 1 to 4; each key equals its Action id, so
     * onActionClicked can dispatch on getId().
     */
    private SparseArrayObjectAdapter actionsAdapter;

    private BackgroundManager backgroundManager;
    /**
     * Passed to Glide as the error drawable in loadBackground.
     */
    private Drawable defaultBackground;
    /**
     * Screen size captured in setupWindow; it sizes the background bitmap request.
     */
    private DisplayMetrics displayMetrics;

    /**
     * Backs the related row; loader 1's cursor fills it and onLoaderReset empties it.
     */
    private CursorObjectAdapter relatedAdapter;
    /**
     * Current video; in the search path it stays null until onLoadFinished converts the looked-up
     * row.
     */
    private Video video;

    private LoaderManager loaderManager;
    private final VideoCursorMapper cursorMapper = new VideoCursorMapper();
    /**
     * Search lookups start at id 2 so they never collide with loader 1, the related query; each
     * search takes the next id (2, then 3, and so on).
     */
    private int nextLoaderId = 2;
    /**
     * Stays -1 until ApiService reports the count; openEpisodeList treats any negative value as
     * not yet loaded.
     */
    private int episodeCount = -1;
    /**
     * Playback helper; onLoadFinished rebuilds it once a searched video is known, so it holds the
     * loaded video.
     */
    private CodeShare codeShare;

    /**
     * Draws the row's poster image as a fixed-size, center-cropped logo.
     */
    static class MovieDetailsOverviewLogoPresenter extends DetailsOverviewLogoPresenter {

        /**
         * Exposes the base holder's parent presenter and parent row holder, which onBindViewHolder
         * needs to notify the row.
         */
        static class ViewHolder extends DetailsOverviewLogoPresenter.ViewHolder {
            public ViewHolder(View view) {
                super(view);
            }

            @Override
            public FullWidthDetailsOverviewRowPresenter getParentPresenter() {
                return mParentPresenter;
            }

            @Override
            public FullWidthDetailsOverviewRowPresenter.ViewHolder getParentViewHolder() {
                return mParentViewHolder;
            }
        }

        /**
         * Inflates the standard Leanback logo view, then replaces its layout params with the
         * detail_thumb_width by detail_thumb_height dimensions, so every poster fills the same
         * box; center crop trims any overflow.
         */
        @Override
        public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
            ImageView view = (ImageView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.lb_fullwidth_details_overview_logo, parent, false);

            Resources res = parent.getResources();
            int width = res.getDimensionPixelSize(R.dimen.detail_thumb_width);
            int height = res.getDimensionPixelSize(R.dimen.detail_thumb_height);
            view.setLayoutParams(new ViewGroup.MarginLayoutParams(width, height));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);

            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            return new ViewHolder(view);
        }

        /**
         * Sets the row's drawable, which may still be null before Glide delivers. The parent
         * presenter is told the logo is bound only once the row has an image; until then the call
         * is skipped, and it happens on the rebind that setting the image triggers.
         */
        @Override
        public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            DetailsOverviewRow row = (DetailsOverviewRow) item;
            ((ImageView) viewHolder.view).setImageDrawable(row.getImageDrawable());
            if (isBoundToImage((ViewHolder) viewHolder, row)) {
                ViewHolder vh = (ViewHolder) viewHolder;
                vh.getParentPresenter().notifyOnBindLogo(vh.getParentViewHolder());
            }
        }
    }

    /**
     * Sets up the loader manager, the background and the related adapter first, because both setup
     * paths rely on them: this one and onLoadFinished. The rows are built here unless a search
     * lookup was started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loaderManager = LoaderManager.getInstance(this);

        setupWindow();

        relatedAdapter = new CursorObjectAdapter(new CardPresenter());
        relatedAdapter.setMapper(cursorMapper);

        Intent intent = requireActivity().getIntent();

        // without a video extra, a global search intent loads the video through a loader
        video = intent.getParcelableExtra("video");
        if (video != null || !handleSearchIntent()) {
            // The notification id defaults to NO_NOTIFICATION, so cancelNotification does nothing
            // for launches that did not come from a notification.
            cancelNotification(intent.getIntExtra("NotificationId", NO_NOTIFICATION));

            setupRows();
            setupDetails();
            loadEpisodes();
            setupRelatedRow();
            setOnItemViewClickedListener(new ItemViewClickedListener());
        }

        codeShare = new CodeShare(this, getActivity(), video, R.id.details_fragment, new BrowseLoadingFragment().setFragmentContainer(R.id.details_fragment));
    }

    private void cancelNotification(int notificationId) {
        if (notificationId != NO_NOTIFICATION) {
            NotificationManager notificationManager
                    = (NotificationManager) requireActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * Attaches the background manager to this activity's window before any bitmap is set, since
     * onStart and loadBackground rely on it. Also records the display size for background
     * requests.
     */
    private void setupWindow() {
        backgroundManager = BackgroundManager.getInstance(requireActivity());
        backgroundManager.attach(requireActivity().getWindow());
        defaultBackground = ResourcesCompat.getDrawable(
                getResources(), R.drawable.default_background, null);

        displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager()
                .getDefaultDisplay().getMetrics(displayMetrics);
    }

    /**
     * Registers the presenters for both row types and installs an empty rows adapter. Must run
     * before setupDetails, which adds the overview row to rowsAdapter.
     */
    private void setupRows() {
        final FullWidthDetailsOverviewRowPresenter detailsPresenter =
                new FullWidthDetailsOverviewRowPresenter(
                        new DetailsDescriptionPresenter(),
                        new MovieDetailsOverviewLogoPresenter());

        detailsPresenter.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.primary));
        detailsPresenter.setInitialState(FullWidthDetailsOverviewRowPresenter.STATE_SMALL);

        //shared element transition
        FullWidthDetailsOverviewSharedElementHelper helper = new FullWidthDetailsOverviewSharedElementHelper();
        // Ties the overview's enter transition to the "hero" name, which ItemViewClickedListener
        // passes along with the card image.
        helper.setSharedElementEnterTransition(getActivity(), VideoDetailsActivity.SHARED_ELEMENT_NAME);
        detailsPresenter.setListener(helper);

        // Keeps the overview row out of the entrance animation. prepareEntranceTransition then
        // holds the fragment's entrance until setupDetails calls startEntranceTransition, after
        // the poster loads or fails.
        detailsPresenter.setParticipatingEntranceTransition(false);
        prepareEntranceTransition();
        detailsPresenter.setOnActionClickedListener(this::onActionClicked);

        // selector class for each row
        ClassPresenterSelector classSelector = new ClassPresenterSelector();
        // Each row is drawn by the presenter registered for its class: the overview row by
        // detailsPresenter, the related row by a plain ListRowPresenter.
        classSelector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);

        classSelector.addClassPresenter(ListRow.class, new ListRowPresenter());
        rowsAdapter = new ArrayObjectAdapter(classSelector);
        setAdapter(rowsAdapter);
    }

    /**
     * Creates the overview row for the current video, starts the poster load and attaches the four
     * actions; the row is added at once and its image arrives later.
     */
    private void setupDetails() {

        DetailsOverviewRow row = new DetailsOverviewRow(video);
        RequestOptions options = new RequestOptions()
                .error(R.drawable.poster_empty)
                .dontAnimate();

        // Handles only the failure path; success is left to the CustomTarget below. Returning
        // false in both callbacks lets Glide continue its normal delivery.
        RequestListener<Bitmap> listener = new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                        Target<Bitmap> target, boolean isFirstResource) {
                // On failure the placeholder poster goes straight onto the row and the entrance
                // still starts, so the screen does not wait on a failed image.
                row.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.poster_empty, null));
                startEntranceTransition();
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model,
                                           Target<Bitmap> target, DataSource dataSource,
                                           boolean isFirstResource) {
                return false;
            }
        };

        Glide.with(requireContext())
                .asBitmap()
                .load(video.getCardImageUrl())
                .apply(options)
                .listener(listener)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource,
                                                @Nullable Transition<? super Bitmap> transition) {
                        // setImageBitmap replaces the row image and notifies the row, which
                        // rebinds the logo presenter with the real poster.
                        row.setImageBitmap(requireContext(), resource);
                        startEntranceTransition();
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });

        // Keys 1 to 4 fix the display order and match the ids checked in onActionClicked.
        actionsAdapter = new SparseArrayObjectAdapter();
        actionsAdapter.set(1,
                new Action(1L, getResources().getString(R.string.play)));
        actionsAdapter.set(2,
                new Action(2L, getString(R.string.episode_list)));
        // The favorite label reflects the stored state when the row is built; toggleFavorite
        // rewrites it later.
        actionsAdapter.set(3,
                new Action(3L, buildFavoriteLabel(VideoHelper.isFavorite(getActivity(), video.getKey()))));
        actionsAdapter.set(4,
                new Action(4L, getString(R.string.go_to_episode)));

        row.setActionsAdapter(actionsAdapter);
        rowsAdapter.add(row);
    }

    /**
     * Starts loader 1 for related videos in the same category and appends the related row. The row
     * appears immediately and fills once onLoadFinished swaps in the cursor.
     */
    private void setupRelatedRow() {
        String videoCategory = video.getCategory();
        Bundle args = new Bundle();
        args.putString("category", videoCategory);
        loaderManager.initLoader(1, args, this);

        HeaderItem header = new HeaderItem(0, getString(R.string.related_movies));
        rowsAdapter.add(new ListRow(header, relatedAdapter));
    }

    /**
     * Fetches the episode count by video key. Until the callback runs, the fragment field stays -1
     * and CodeShare's copy stays 0.
     */
    private void loadEpisodes() {
        ApiService.getEpisodes(getActivity(), video.getKey(), this::setEpisodeCount);
    }

    /**
     * Returns true only when the intent action matches the global_search string, ignoring case. In
     * that case it first starts a lookup loader, passing the last path segment of the intent data
     * as the row _id.
     */
    private boolean handleSearchIntent() {
        Activity activity = requireActivity();
        Intent intent = activity.getIntent();
        String action = intent.getAction();
        if (activity.getString(R.string.global_search).equalsIgnoreCase(action)) {
            final String titleQuery = intent.getData().getLastPathSegment();
            Bundle args = new Bundle();
            args.putString("_id", titleQuery);
            loaderManager.initLoader(nextLoaderId++, args, this);
            return true;
        }

        return false;
    }

    /**
     * Stores the count in both places: the Episode list and Go to episode actions read the
     * fragment field, while CodeShare uses its own copy for the watching dialog and next-episode
     * bounds.
     */
    private void setEpisodeCount(Integer episodeCount) {
        this.episodeCount = episodeCount;
        codeShare.setEpisodeCount(episodeCount);
    }

    /**
     * Dispatches on the action id assigned in setupDetails; an unknown id only shows a toast with
     * the action's text.
     */
    private void onActionClicked(Action action) {
        // Reads the saved watching episode, not the loaded episodeCount field.
        if (action.getId() == 1L) {
            int currentEpisode = VideoHelper.getCurrentEpisode(getActivity(), video.getKey());
            codeShare.showWatchingDialog(currentEpisode);
        } else if (action.getId() == 2L) {
            openEpisodeList();
        } else if (action.getId() == 3L) {
            toggleFavorite(action);
        } else if (action.getId() == 4L) {
            // Passes the fragment's count, which is still -1 if episodes have not loaded. The
            // chosen number goes into the same watching dialog that Play opens.
            VideoHelper.displayGoToEpisodeDialog(getActivity(), episodeCount, this::showResumeDialog);
        } else {
            Toast.makeText(getActivity(), action.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    private void showResumeDialog(Integer episodeNo) {
        codeShare.showWatchingDialog(episodeNo);
    }

    private void openEpisodeList() {
        // the episode count must be loaded before the list can open
        if (episodeCount < 0) {
            Toast.makeText(getActivity(), getString(R.string.episode_alert), Toast.LENGTH_SHORT).show();
        } else {
            //open the episodes view
            Intent intent = new Intent(getActivity(), EpisodesActivity.class);
            // EpisodesActivity receives the video and its episode count; the transition bundle
            // names no shared element.
            intent.putExtra("video", video);
            intent.putExtra("episodes", episodeCount);
            startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(
                    requireActivity()).toBundle()
            );
        }
    }

    /**
     * Reads and inverts the stored flag rather than the label, writes it back, then rebinds only
     * that action's slot. For example, a stored true becomes false and the label switches to the
     * add wording.
     */
    private void toggleFavorite(Action action) {
        String vKey = video.getKey();
        boolean isFavorite = !VideoHelper.isFavorite(getActivity(), vKey);
        VideoHelper.setFavorite(getActivity(), vKey, isFavorite);
        action.setLabel1(buildFavoriteLabel(isFavorite));
        actionsAdapter.notifyArrayItemRangeChanged(actionsAdapter.indexOf(action), 1);
    }

    /**
     * Joins the remove or add string with the favorite string, separated by a space.
     */
    private String buildFavoriteLabel(boolean isFav) {
        return (isFav ? getString(R.string.remove) : getString(R.string.add))
                + " " + getString(R.string.favorite);
    }

    /**
     * Opens a new details screen for a clicked related video. The card's main image is passed as
     * the shared element under the same "hero" name, so the new overview animates in from the
     * card. Non-Video items are ignored.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {

        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof Video) {
                Video selectedVideo = (Video) item;
                Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
                intent.putExtra("video", selectedVideo);
                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        requireActivity(),
                        ((ImageCardView) itemViewHolder.view).getMainImageView(),
                        VideoDetailsActivity.SHARED_ELEMENT_NAME
                ).toBundle();
                requireActivity().startActivity(intent, bundle);
            }
        }
    }

    /**
     * Loads the image at full screen size, center-cropped and cached on disk, and hands the bitmap
     * to the background manager. Only the search path calls this, after the video is known.
     */
    private void loadBackground(String imageUrl) {
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(defaultBackground);
        Glide.with(requireActivity())
                .asBitmap()
                .load(imageUrl)
                .apply(options)
                .into(new CustomTarget<Bitmap>(displayMetrics.widthPixels, displayMetrics.heightPixels) {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        backgroundManager.setBitmap(resource);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
    }

    /**
     * Playback results arrive here because CodeShare launches the player from this fragment with
     * request code 1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        codeShare.onPlaybackResult(requestCode, resultCode, data);
    }

    /**
     * Loader 1 selects up to 15 random videos in the same category, excluding the current one by
     * id; the LIMIT rides inside the sort-order string. Every other id is a search lookup of a
     * single row by _id. Loader 1 starts only after video is set, so video.getId() is available.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 1) {
            String videoCategory = args.getString("category");
            return new CursorLoader(
                    requireContext(),
                    VideoContract.VideoEntry.CONTENT_URI,
                    null,
                    "category = ? AND _id != ?",
                    new String[]{videoCategory, String.valueOf(video.getId())},
                    "RANDOM() LIMIT 15"
            );
        } else {
            String titleQuery = args.getString("_id");
            return new CursorLoader(
                    requireContext(),
                    VideoContract.VideoEntry.CONTENT_URI,
                    null,
                    "_id = ?",
                    new String[]{titleQuery},
                    null
            );
        }
    }

    /**
     * Moves to the first row. A null or empty cursor is ignored, which leaves the related row
     * empty or, for a search, the screen without rows.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null && data.moveToNext()) {
            if (loader.getId() == 1) {

                relatedAdapter.changeCursor(data);
            } else {
                // build fragment data
                video = (Video) cursorMapper.convert(data);
                codeShare = new CodeShare(this, getActivity(), video, R.id.details_fragment,
                        new BrowseLoadingFragment().setFragmentContainer(R.id.details_fragment));
                setupRows();
                setupDetails();
                loadEpisodes();
                setupRelatedRow();

                loadBackground(video.getCardImageUrl());

                setOnItemViewClickedListener(new ItemViewClickedListener());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        relatedAdapter.changeCursor(null);
    }

    /**
     * Rebinds row 0, the overview, so its presenters redraw on return, for example after playback
     * or the episode list. rowsAdapter is null until setupRows runs, as while a search is still
     * loading.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (rowsAdapter != null) {
            rowsAdapter.notifyArrayItemRangeChanged(0, 1);
        }
    }

    /**
     * Sets the grid_bg bitmap on each start; the cast requires that resource to be a bitmap
     * drawable.
     */
    @Override
    public void onStart() {
        super.onStart();

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.grid_bg, null);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        backgroundManager.setBitmap(bitmap);
    }

    /**
     * Releases the background manager before the superclass stops, pairing with the bitmap set in
     * onStart.
     */
    @Override
    public void onStop() {
        backgroundManager.release();
        super.onStop();
    }

    /**
     * Handles episode selection and playback for the details screen.
     */
    static class CodeShare {
        private final Activity activity;
        private final Fragment fragment;
        /**
         * Shown in the containerId container while a stream is fetched, and removed when the
         * result arrives.
         */
        private final BrowseLoadingFragment loadingFragment;
        private final Video video;
        private final int containerId;
        /**
         * Fixed when CodeShare is created. It chooses between an external player intent built from
         * playerExtInfo and the built-in PlaybackActivity.
         */
        private final boolean externalPlayerEnabled;
        /**
         * Remote player settings; also supply the auto_tv value passed to either player.
         */
        private final JSONObject playerExtInfo;
        private final int ALWAYS_ONE = 1;
        /**
         * Upper bound for next-episode checks in onPlaybackResult; stays 0 until setEpisodeCount
         * is called.
         */
        private int episodeCount;
        /**
         * Episode last sent to playback; onPlaybackResult saves the position under it and steps
         * from it.
         */
        private int currentEpisode;

        CodeShare(Fragment fragment, Activity activity, Video video, int containerId, BrowseLoadingFragment loadingFragment) {
            this.activity = activity;
            this.fragment = fragment;
            this.containerId = containerId;
            this.video = video;
            this.loadingFragment = loadingFragment;
            this.playerExtInfo = RemoteConfig.getPlayerExtInfo();
            this.externalPlayerEnabled = RemoteConfig.isPlayerExtEnable(activity, true);
        }

        /**
         * commitAllowingStateLoss lets the removal go through even if the activity state was
         * already saved. Any exception is swallowed so the result is still handled.
         */
        private void removeLoadingFragment() {
            try {
                FragmentManager fragmentManager = fragment.getParentFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(loadingFragment).commitAllowingStateLoss();
            } catch (Exception e) {

            }
        }

        /**
         * Always removes the loading screen first. On an error status it shows the message, if
         * any, and stops; a non-error result with a non-empty message shows it and still plays.
         */
        private void startPlayback(int episode, long timeMark, ApiResult result) {
            removeLoadingFragment();

            if (result.getStatus() == STATUS_ERROR) {//retrieve failed
                if (result.getMsg() != null) {
                    Toast.makeText(activity, result.getMsg(), Toast.LENGTH_LONG).show();
                }
                return;
            } else if (result.getMsg() != null && !result.getMsg().isEmpty()) {
                Toast.makeText(activity, result.getMsg(), Toast.LENGTH_LONG).show();
            }

            Intent intent;
            if (externalPlayerEnabled) {
                intent = AppUtils.externalPlayIntent(playerExtInfo, true);
            } else {
                intent = new Intent(activity, PlaybackActivity.class);
            }

            // Both player kinds get the same extras: key, title, a subtitle formatted with the
            // episode number, thumbnail, start position, auto flag and request header. The stream
            // URL from the result becomes the data URI.
            intent.putExtra("key", video.getKey());
            intent.putExtra("title", video.getTitle());
            intent.putExtra("subtitle", fragment.getString(R.string.episode_title, String.valueOf(episode)));
            intent.putExtra("thumb", video.getCardImageUrl());
            intent.putExtra("position", timeMark);
            intent.putExtra("auto", playerExtInfo.optInt("auto_tv", 0));
            intent.putExtra("header", result.getHeader());
            intent.setData(Uri.parse(result.getData()));

            // Request code 1 is the only one onPlaybackResult accepts. Launching from the fragment
            // routes the result to its onActivityResult.
            fragment.startActivityForResult(intent, 1);
        }

        /**
         * In the dialog's selection, index 0 is the episode number and index 1 is the start
         * position, widened to a long.
         */
        private void onEpisodeChosen(List<Integer> selection) {
            int episodeNo = selection.get(0);
            playEpisode(episodeNo, selection.get(1));
        }

        /**
         * Without a network it shows only a message dialog and changes nothing. Otherwise it
         * records the episode before the fetch, so the later result is saved under it, and the
         * loading screen covers the container until startPlayback removes it.
         */
        private void playEpisode(int ep, long timeMark) {
            if (!AppUtils.isNetworkAvailable(activity)) {
                AppUtils.displayMessageDialog(activity, activity.getString(R.string.message_not_internet), R.string.dismiss_error);
                return;
            }
            currentEpisode = ep;
            showLoadingFragment();
            ApiService.getVideos(activity, video.getKey(), ep, (result) -> startPlayback(ep, timeMark, result));
        }

        /**
         * Replaces whatever fills the container with the loading fragment. Exceptions are
         * swallowed, and playback then proceeds without it.
         */
        private void showLoadingFragment() {
            try {
                FragmentManager fragmentManager = fragment.getParentFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(containerId, loadingFragment).commit();
            } catch (Exception e) {

            }
        }

        int getEpisodeCount() {
            return episodeCount;
        }

        /**
         * Saves the returned position for the episode just played before reading the event, so
         * even a plain close keeps progress. It then steps one episode back or forward within 1 to
         * episodeCount; for example, finishing episode 5 of 5 gives 6, which only shows the
         * no-next message.
         */
        void onPlaybackResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                long position = data.getLongExtra("position", 0);

                VideoHelper.saveWatching(this.activity, video.getKey(), currentEpisode, position);

                int playbackEvent = data.getIntExtra("event", VIDEO_CLOSE);
                if (playbackEvent == VIDEO_CLOSE) return;

                // event 3 steps back, any other event steps forward
                int ep = (playbackEvent == VIDEO_PREVIOUS) ? currentEpisode - 1 : currentEpisode + 1;
                if (ep < 1) {
                    //no more episode to play
                    Toast.makeText(this.activity, this.fragment.getString(R.string.no_previous_episode), Toast.LENGTH_SHORT).show();
                } else if (ep > episodeCount) {
                    Toast.makeText(this.activity, this.fragment.getString(R.string.no_next_episode), Toast.LENGTH_SHORT).show();
                } else {
                    // Completion offers a cancelable countdown; any other event plays the target
                    // episode at once from position 0.
                    if (playbackEvent == VIDEO_COMPLETE) {
                        showAutoNextDialog(ep);
                    } else {
                        playEpisode(ep, 0);
                    }
                }

            }
        }

        /**
         * Stops if the external player is enabled and its check fails. Otherwise it clamps
         * non-positive episode numbers to 1; for example, 0 or -1 opens the dialog at episode 1.
         */
        void showWatchingDialog(int episodeNo) {
            if (externalPlayerEnabled && !AppUtils.checkExtPlayerAndRequest(activity, playerExtInfo)) {
                return;
            }

            int episode = (episodeNo <= 0) ? 1 : episodeNo;
            VideoHelper.displayWatchingDialog(activity, video.getKey(), episodeCount, episode,
                    (selection) -> onEpisodeChosen(selection));
        }

        void setEpisodeCount(int episodeCount) {
            this.episodeCount = episodeCount;
        }

        /**
         * The dialog is non-cancelable, so only its Cancel button stops playback: its cancel fires
         * the listener that stops the timer. When the timer finishes, it dismisses rather than
         * cancels, so that listener does not fire and the episode plays from 0.
         */
        void showAutoNextDialog(final int episodeNo) {
            final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert)
                    .setCancelable(false)
                    .setMessage(activity.getString(R.string.auto_next_episode_message, episodeNo, 5))
                    .setNegativeButton(R.string.cancel, (d, i) -> d.cancel())
                    .create();

            //additional time for the user to cancel
            final CountDownTimer timer = new CountDownTimer(6 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division floors the remaining time, so 4,990 ms shows 4; ticks after
                    // the dialog is gone change nothing.
                    if (dialog.isShowing()) {
                        dialog.setMessage(activity.getString(R.string.auto_next_episode_message, episodeNo, millisUntilFinished / 1000));
                    }
                }

                @Override
                public void onFinish() {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    playEpisode(episodeNo, 0);
                }
            };

            dialog.setOnCancelListener((d) -> timer.cancel());
            dialog.show();
            int textColor = ContextCompat.getColor(activity, R.color.text_light);
            // The button color is set only after show(), because AlertDialog creates its buttons
            // when shown.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(textColor);

            // The timer starts after the dialog is visible, so the first tick updates a showing
            // dialog.
            timer.start();
        }

    }
}
