/*
 * Shows one video's poster, titles, release year and description next to an episode list, and
 * plays a chosen episode in one of three ways: an external player app, a connected Cast receiver,
 * or the in-app PlayerActivity. The episode count comes from ApiService or from saved state.
 * refreshEpisodeList merges it with offline flags from offlineData and loads the result into the
 * EpisodeAdapter. Playback runs playEpisode, then the watching dialog, then loadEpisode, then
 * ApiService.getVideos, then onVideosFetched, which saves progress and picks the path. In external
 * mode a resume can launch the player's info activity; its result supplies cast status and offline
 * data, and extPlayerState stops the launch from repeating on the resume right after that result.
 */
package fenririo.adrama.mobile.ui;

import static fenririo.adrama.util.Const.NO_NOTIFICATION;
import static fenririo.adrama.util.Const.STATUS_ERROR;
import static fenririo.adrama.util.Const.VIDEO_CLOSE;
import static fenririo.adrama.util.Const.VIDEO_COMPLETE;
import static fenririo.adrama.util.Const.VIDEO_PREVIOUS;

import fenririo.adrama.R;
import fenririo.adrama.mobile.adapter.EpisodeAdapter;
import fenririo.adrama.mobile.cast.ExpandedController;
import fenririo.adrama.model.ApiResult;
import fenririo.adrama.model.Video;
import fenririo.adrama.service.ApiService;
import fenririo.adrama.service.RemoteConfig;
import fenririo.adrama.util.AppUtils;
import fenririo.adrama.util.LocaleHelper;
import fenririo.adrama.util.VideoHelper;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Request codes used with startActivityForResult are 1 for the external player, 2 for external
 * playback started from the episode list, and infoRequestCode (3) for the external info screen.
 */
public class DetailActivity extends AppCompatActivity {

    // UI
    private ImageView posterImage;
    private TextView titleText;
    private TextView subtitleText;
    private TextView currentEpisodeText;
    private TextView infoTitleText;
    private TextView infoContentText;
    private ListView episodeList;
    private ProgressBar loadingEpProgress;
    private TextView episodePlaceholderText;
    /**
     * Shared by every playback path: it is shown before a fetch or launch and closed by fetch
     * errors, activity results, onResume, the 5-second delayed check or onDestroy.
     */
    private ProgressDialog loadingDialog;

    // local
    private Video video;
    /**
     * Holds Map.Entry items of episode number to offline-available flag; its count serves as the
     * episode total for bounds checks, dialogs and offline clearing.
     */
    private EpisodeAdapter episodeAdapter;

    // Episode
    private int episodeCount;
    /**
     * Overwritten from VideoHelper on every resume, with 1 as the fallback, and set by
     * onVideosFetched to the episode just fetched; onPlayerResult computes next and previous from
     * it.
     */
    private int currentEpisode;

    // offline
    private JSONObject offlineData;

    // Local no-cast result
    private boolean activityResultReceived = false;
    /**
     * Used as the Glide error image when the poster URL fails to load.
     */
    private Drawable posterPlaceholder;

    // Cast
    private boolean castEnabled;
    private CastContext castContext;
    private CastSession castSession;
    /**
     * Created in initCast, added in onResume and removed in onPause, so session callbacks only
     * arrive while the activity is in the foreground.
     */
    private SessionManagerListener<CastSession> castSessionListener;

    // Player external
    private boolean extPlayerEnabled;
    /**
     * External player settings from RemoteConfig; every AppUtils call that checks for the player
     * or builds an intent for it receives this object, and its "auto" value becomes the
     * full-screen extra.
     */
    private JSONObject playerExtInfo;
    // request external info
    private final int infoRequestCode = 3;
    /**
     * Holds 0 when idle, stateExtInfoLaunched while the info activity is open and
     * stateExtInfoReturned after it answers; launchExternalInfo turns the returned state back to 0
     * instead of relaunching.
     */
    private int extPlayerState = 0;
    private final int stateExtInfoLaunched = 1;
    private final int stateExtInfoReturned = 2;
    /**
     * Cast status reported by the external info activity; it only chooses the icon of the external
     * cast menu item.
     */
    private boolean castConnected;
    /**
     * Kept so onDestroy can cancel a running countdown whose onFinish would otherwise call
     * loadEpisode after the activity is gone.
     */
    private CountDownTimer autoNextTimer;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so resources resolve with the locale that LocaleHelper supplies.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Runs before onResume when a started activity returns, and the flag set here tells onResume
     * that a result handler already owns the loading dialog. Code 1 acts only on OK results, which
     * carry position and event. Code 2 closes the dialog left open by an external launch. For code
     * 3, a non-OK result still marks the info screen as returned so the next resume does not
     * relaunch it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        activityResultReceived = true;
        if (requestCode == 1 && resultCode == RESULT_OK) {
            onPlayerResult(intent);
        } else if(requestCode == 2 && loadingDialog != null) {
            loadingDialog.dismiss();
        } else if(requestCode == infoRequestCode && resultCode == RESULT_OK) {
            onExternalInfoResult(intent);
        } else if(requestCode == infoRequestCode) {
            extPlayerState = stateExtInfoReturned;
        }
    }

    /**
     * Order matters here: castEnabled and extPlayerEnabled must be set before the layout is chosen
     * and before bindViews hands extPlayerEnabled to the adapter, and bindDetails needs bound
     * views. The layout is one of four, picked by orientation and by whether
     * AppUtils.checkGoogleService passes; for example, landscape with the check passing gives the
     * landscape_with_cast layout.
     */
    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        castEnabled = AppUtils.checkGoogleService(this, false);
        posterPlaceholder = ContextCompat.getDrawable(getBaseContext(), R.drawable.poster_empty);

        /*
         * External Player
         */
        extPlayerEnabled = RemoteConfig.isPlayerExtEnable(this, false);
        playerExtInfo = RemoteConfig.getPlayerExtInfo();

        // UI
        int view = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? castEnabled ? R.layout._mobile_activity_detail_landscape_with_cast : R.layout._mobile_activity_detail_landscape
                : castEnabled ? R.layout._mobile_activity_detail_with_cast : R.layout._mobile_activity_detail;
        setContentView(view);

        // Data
        Intent intent = getIntent();
        // requireNonNull makes a launch without any extras fail at once, in onCreate.
        video = Objects.requireNonNull(intent.getExtras()).getParcelable("video");

        // Remove notification
        int notificationId = intent.getIntExtra("NotificationId", NO_NOTIFICATION);
        // NO_NOTIFICATION is the fallback id when the launching intent carries no
        // "NotificationId".
        AppUtils.removeNotification(this, notificationId);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.movie);

        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        Objects.requireNonNull(supportActionBar).setDisplayHomeAsUpEnabled(true);

        bindViews();
        bindDetails(savedInstanceState);
        // Cast is set up only when the external player is off. onPause and onResume follow the
        // same split, so castContext stays unset in external mode.
        if(!extPlayerEnabled) {
            initCast();
        }
    }

    /**
     * Rebuilt through invalidateOptionsMenu after Cast session changes and external info results.
     * The external cast item starts hidden and appears only in external mode with the player
     * installed, its icon taken from castConnected; otherwise the Cast route button is set up.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_detail, menu);
        // favorite
        setFavoriteIcon(menu.findItem(R.id.action_favorite), VideoHelper.isFavorite(this, video.getKey()));
        // ext player
        MenuItem play = menu.findItem(R.id.action_cast_ext);
        play.setVisible(false);
        if(!extPlayerEnabled) {
            setupCastButton(menu);
        } else if(AppUtils.isExtPlayerInstalled(this, playerExtInfo)) {
            play.setVisible(true);
            play.setIcon(ContextCompat.getDrawable(this,
                    castConnected ? R.drawable.ic_cast_connected : R.drawable.ic_cast));
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if(autoNextTimer != null) {
            autoNextTimer.cancel();
        }
    }

    /**
     * Returns true for every item, including ids that match no case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_search:
                startActivity(new Intent(this, SearchActivity.class));
                break;
            case R.id.action_go_to_ep:
                showGoToEpisodeDialog();
                break;
            case R.id.action_more:
                showMoreMenu();
                break;
            case R.id.action_favorite:
                toggleFavorite(item);
                break;
            case R.id.action_cast_ext:
                startActivity(AppUtils.externalCastIntent(playerExtInfo));
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with addCastListener in onResume.
        if(!extPlayerEnabled) {
            removeCastListener();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on each resume because playback paths save progress through VideoHelper while
        // this activity is in the background.
        refreshCurrentEpisode();
        if(!extPlayerEnabled) {
            addCastListener();
        } else {
            launchExternalInfo();
        }
        // Loading dialog: check event for the case player activity closed
        if (loadingDialog != null && !activityResultReceived) loadingDialog.dismiss();
        // Reset so that the next resume without an activity result closes the dialog again.
        activityResultReceived = false;
    }

    /**
     * Saving the count lets bindDetails rebuild the list on recreation without another ApiService
     * call; offlineData is not saved.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("epNumList", episodeCount);
        outState.putInt("currentEp", currentEpisode);
    }

    /**
     * The list starts hidden behind a progress bar until refreshEpisodeList shows either the list
     * or the placeholder. The adapter gets two callbacks: playEpisode, which takes an episode
     * number, and playOfflineExternal, which takes an (episode, offline-available) pair.
     */
    private void bindViews() {
        // UI
        posterImage = findViewById(R.id.imgPoster);
        titleText = findViewById(R.id.txtTitle);
        subtitleText = findViewById(R.id.txtSubtitle);
        currentEpisodeText = findViewById(R.id.txtCurrentEpisode);
        infoTitleText = findViewById(R.id.txtInfoTitle);
        infoContentText = findViewById(R.id.txtInfoContent);

        // episode list
        episodeAdapter = new EpisodeAdapter(this, video, extPlayerEnabled,
                this::playEpisode,
                (episodeInfo) -> playOfflineExternal(episodeInfo));
        episodeList = findViewById(R.id.lsvEpisodes);
        episodeList.setAdapter(episodeAdapter);
        // hide
        episodeList.setVisibility(View.GONE);
        loadingEpProgress = findViewById(R.id.pgbLoadingEp);
        loadingEpProgress.setVisibility(View.VISIBLE);
        episodePlaceholderText = findViewById(R.id.txtEpisodePlaceholder);
        episodePlaceholderText.setVisibility(View.GONE);

        final String pageInfo = getString(R.string.info);
        final String pageEpisodes = getString(R.string.episode_list);

        // view pager
        ViewPager vpMainPager = findViewById(R.id.vpMainPager);
        DetailPagerAdapter pager = new DetailPagerAdapter();
        vpMainPager.setAdapter(pager);
        // Pages are added in tab order; each addPage notifies the adapter so the TabLayout linked
        // below gets both titles.
        pager.addPage(R.id.pgInfo, pageInfo);
        pager.addPage(R.id.pgEpisodes, pageEpisodes);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(vpMainPager);

        // play
        FloatingActionButton btnPlay = findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(this::onPlayClicked);

        // Loading dialog
        loadingDialog = new ProgressDialog(this);
        // The message is replaced with an episode-specific one before each load; the dialog is not
        // cancelable, so it stays up until code closes it.
        loadingDialog.setMessage(getString(R.string.loading_ads));
        loadingDialog.setCancelable(false);
        loadingDialog.setInverseBackgroundForced(false);
    }

    /**
     * video.getRelease() is read as epoch milliseconds and reduced to a four-digit year in the
     * default locale; for example, 1277942400000 gives 2010.
     */
    private void bindDetails(Bundle savedInstanceState) {
        // poster
        RequestOptions options = new RequestOptions()
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(posterPlaceholder);
        Glide.with(posterImage.getContext())
                .load(video.getCardImageUrl())
                .apply(options)
                .into(posterImage);

        titleText.setText(video.getEnglishTitle());
        subtitleText.setText(video.getCantoneseTitle());
        String date = new SimpleDateFormat("yyyy", Locale.getDefault()).
                format(new Date(video.getRelease()));
        infoTitleText.setText(String.format("%s - %s\n",
                video.getCategory(), date));
        infoContentText.setText(String.format("%s...", video.getDescription()));

        // Episodes
        if(savedInstanceState != null) {
            // A recreated activity reuses the saved count. A fresh one fetches it asynchronously,
            // and applyEpisodeCount fills the list when the count arrives.
            episodeCount = savedInstanceState.getInt("epNumList");
            currentEpisode = savedInstanceState.getInt("currentEp");
            refreshEpisodeList();
        } else {
            ApiService.getEpisodes(this, video.getKey(), this::applyEpisodeCount);
        }
    }

    /**
     * Each switch is set from preferences before its listener is attached, so setting the initial
     * state does not fire a toggle. Each handler then inverts the stored preference instead of
     * reading isChecked. The clear-offline entry is shown only in external mode.
     */
    private void showMoreMenu() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);

        @SuppressLint("InflateParams")
        View menuView = getLayoutInflater().inflate(R.layout._mobile_detail_menu, null);

        /*
         * Options
         */
        SwitchCompat swSortEpDesc = menuView.findViewById(R.id.swSortDesc);
        SwitchCompat swSubs = menuView.findViewById(R.id.swEnglishSub);
        SwitchCompat swQuality = menuView.findViewById(R.id.swQualityHigh);
        TextView clear = menuView.findViewById(R.id.txtClearOffline);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        swSortEpDesc.setChecked(pref.getBoolean("sortEpDesc", false));
        swSubs.setChecked(pref.getBoolean("englishSub", false));
        swQuality.setChecked(pref.getBoolean("highQuality", false));

        swSubs.setOnCheckedChangeListener((buttonView, isChecked) -> onEnglishSubToggled(buttonView, isChecked));
        swQuality.setOnCheckedChangeListener((buttonView, isChecked) -> onHighQualityToggled(buttonView, isChecked));
        swSortEpDesc.setOnCheckedChangeListener((buttonView, isChecked) -> sortEpisodesToggled(buttonView, isChecked));

        menuView.findViewById(R.id.txtClose).setOnClickListener(v -> bottomSheetDialog.dismiss());
        menuView.findViewById(R.id.txtFeedback).setOnClickListener((v) -> onFeedbackClicked(bottomSheetDialog, v));

        if(extPlayerEnabled) {
            // offline
            clear.setOnClickListener((v) -> onClearOfflineClicked(v));
            clear.setVisibility(View.VISIBLE);
        } else {
            clear.setVisibility(View.GONE);
        }

        bottomSheetDialog.setContentView(menuView);
        final BottomSheetBehavior<View> sheetBehavior = BottomSheetBehavior.from((View) menuView.getParent());
        // Peek height is set once the sheet is shown and menuView has a measured height, so the
        // whole menu opens without dragging.
        bottomSheetDialog.setOnShowListener(dialog -> sheetBehavior.setPeekHeight(menuView.getHeight()));
        bottomSheetDialog.show();
    }

    private void toggleFavorite(MenuItem item) {
        String key = video.getKey();
        // The new state is flipped from the saved value, not from the icon.
        boolean favorite = !VideoHelper.isFavorite(this, key);
        VideoHelper.setFavorite(this, key, favorite);
        setFavoriteIcon(item, favorite);
        Toast.makeText(this,
                (favorite ? getString(R.string.add) : getString(R.string.remove))
                        + " " + getString(R.string.favorite),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Any exception from the Cast framework is swallowed, which leaves the menu without a route
     * button.
     */
    private void setupCastButton(Menu menu) {
        try {
            if (castEnabled) {
                // Setup media route button
                CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),
                        menu, R.id.media_route_menu_item);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Reading the current session picks up one already running when the activity opens, so
     * isCastSessionActive can be true before any session callback arrives.
     */
    private void initCast() {
        if (castEnabled) {
            createSessionListener();
            // Initialize context
            this.castContext = CastContext.getSharedInstance(this);
            this.castSession = castContext.getSessionManager()
                    .getCurrentCastSession();
        }
    }

    private void onPlayClicked(View view) {
        // After refreshCurrentEpisode this is at least 1.
        playEpisode(currentEpisode);
    }

    /**
     * These three handlers ignore isChecked and toggle the stored value instead.
     */
    private void onEnglishSubToggled(CompoundButton buttonView, boolean isChecked) {
        toggleEnglishSub();
    }

    private void onHighQualityToggled(CompoundButton buttonView, boolean isChecked) {
        toggleHighQuality();
    }

    private void sortEpisodesToggled(CompoundButton buttonView, boolean isChecked) {
        sortEpisodes();
    }

    /**
     * The body is the video title, plus an "Issue episode N" line whenever currentEpisode is
     * non-zero.
     */
    private void onFeedbackClicked(BottomSheetDialog bottomSheetDialog, View v) {
        bottomSheetDialog.dismiss();
        // feedback
        Intent i = new Intent(this, FeedbackActivity.class);
        i.putExtra(FeedbackActivity.SUBJECT, "Issue Feedback");
        // content
        String body = video.getTitle();
        if(currentEpisode != 0) {
            body += "\nIssue episode "+ currentEpisode;
        }
        i.putExtra(FeedbackActivity.BODY, body);
        startActivity(i);
    }

    private void onClearOfflineClicked(View v) {
        clearOfflineEpisodes();
    }

    private void toggleEnglishSub() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // A missing key counts as false, so the first toggle stores true.
        boolean english = !pref.getBoolean("englishSub", false);
        pref.edit().putBoolean("englishSub", english).apply();
    }

    private void toggleHighQuality() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean highQuality = !pref.getBoolean("highQuality", false);
        pref.edit().putBoolean("highQuality", highQuality).apply();
    }

    /**
     * Reads the current order from the first two entries and flips it, then stores the new
     * direction for refreshEpisodeList. For example, the order 1,2,3 gives sortDesc true and
     * becomes 3,2,1, while 3,2,1 becomes 1,2,3. With fewer than two entries nothing changes.
     */
    private void sortEpisodes() {
        if(episodeAdapter.getCount() > 1) {
            boolean sortDesc = episodeAdapter.getItem(0).getKey() < episodeAdapter.getItem(1).getKey();
            PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                    .edit()
                    .putBoolean("sortEpDesc", sortDesc)
                    .apply();

            episodeAdapter.sort((o1, o2) ->
                    !sortDesc ? o1.getKey() - o2.getKey() : o2.getKey() - o1.getKey());
            episodeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A connecting session counts as active, so an episode chosen while Cast is still connecting
     * is sent to the receiver.
     */
    private boolean isCastSessionActive() {
        Session session = castSession;
        return session != null && (session.isConnected() || session.isConnecting());
    }

    /**
     * In external mode nothing happens unless AppUtils confirms the player. Non-positive numbers
     * are clamped to 1, so 0 or -3 both become 1. The watching dialog gets the episode total and
     * replies through onWatchingDialogResult.
     */
    public void playEpisode(int episode) {
        // check only external player installed
        if(extPlayerEnabled && !AppUtils.checkExtPlayerAndRequest(this, playerExtInfo)) return;

        episode = episode <= 0 ? 1 : episode;
        VideoHelper.displayWatchingDialog(this,
                video.getKey(),
                episodeAdapter.getCount(),
                episode,
                this::onWatchingDialogResult);
    }

    /*
     * Listener
     */

    private void onWatchingDialogResult(List<Integer> result) {
        // Element 0 is the episode and element 1 the start position, widened to long for
        // loadEpisode.
        loadEpisode(result.get(0), result.get(1));
    }

    /**
     * Callback for ApiService.getEpisodes; a count of 12, for example, lists episodes 1 to 12.
     */
    private void applyEpisodeCount(Integer number) {
        episodeCount = number;
        refreshEpisodeList();
    }

    /**
     * cacheNotAvailable holds VideoHelper.isDownloaded for key. On an error result with that flag
     * true, playback continues with whatever the result carries; otherwise the dialog closes, any
     * error message is shown and nothing plays. Non-empty messages on a non-error result appear as
     * a toast.
     */
    private void onVideosFetched(boolean cacheNotAvailable, int episodeNum, long position, String key, ApiResult result) {
        if (result.getStatus() == STATUS_ERROR) {
            if(cacheNotAvailable) {
                // continue with watching: offline
            } else {
                loadingDialog.dismiss();
                String error = result.getMsg();
                if (error != null)
                    AppUtils.displayMessageDialog(this, error, R.string.dismiss_error);
                return;
            }
        } else {
            String message = result.getMsg();
            if(message != null && !message.isEmpty()) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }

        // Set before dispatch so that onPlayerResult saves position and computes next or previous
        // against this episode.
        currentEpisode = episodeNum;

        String data = result.getData();
        HashMap<String,String> header = result.getHeader();
        // Progress is saved before launch, so the resume after playback shows this episode as
        // current.
        VideoHelper.saveWatching(getBaseContext(), video.getKey(), episodeNum, position);

        // In external mode the dialog stays open here; the code 1 result or the 5-second check in
        // launchExternalPlayer closes it.
        if(extPlayerEnabled) {
            launchExternalPlayer(data, episodeNum, position, header, key);
        } else if(isCastSessionActive()) {
            loadingDialog.dismiss();
            castEpisode(data, episodeNum, position);
        } else {
            loadingDialog.dismiss();
            startPlayerActivity(data, episodeNum, position, header);
        }
    }

    /**
     * Completes the intent built in playOfflineExternal with the fetched URL and headers. Request
     * code 2 makes the return close the loading dialog.
     */
    private void onExternalVideosFetched(Intent intent, ApiResult result) {
        if (result.getStatus() == STATUS_ERROR) {
            if(loadingDialog != null){
                loadingDialog.dismiss();
            }
            String error = result.getMsg();
            if (error != null)
                AppUtils.displayMessageDialog(this, error, R.string.dismiss_error);
            return;
        } else {
            String message = result.getMsg();
            if(message != null && !message.isEmpty()) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }

        // result
        intent.putExtra("header", result.getHeader());
        intent.setData(Uri.parse(result.getData()));
        startActivityForResult(intent, 2);
    }

    /**
     * The key has the createExternalKey form used in offlineData. Without a network, loading goes
     * on only when that key counts as downloaded; otherwise a no-internet dialog is shown and no
     * fetch starts.
     */
    private void loadEpisode(int episode, long position) {
        String key = VideoHelper.createExternalKey(video.getKey(), episode);
        boolean cacheNotAvailable = VideoHelper.isDownloaded(offlineData, key);

        if (!AppUtils.isNetworkAvailable(this)) {
            if(!cacheNotAvailable) {
                AppUtils.displayMessageDialog(this,
                        getString(R.string.message_not_internet),
                        R.string.dismiss_error);
                return;
            }
        }

        loadingDialog.setMessage(getString(R.string.loading_message, String.valueOf(episode)));
        loadingDialog.show();

        ApiService.getVideos(this, video.getKey(), episode,
                (result) -> onVideosFetched(cacheNotAvailable, episode, position, key, result));
    }

    /**
     * Started without a result, so this path never reaches onPlayerResult; the caller has already
     * closed the loading dialog.
     */
    private void startPlayerActivity(String data, int episodeNum, long position,
                                    HashMap<String,String> header) {
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("key", video.getKey());
        i.putExtra("title", video.getTitle());
        i.putExtra("episode", episodeNum);
        i.putExtra("position", position);
        i.putExtra("header", header);
        i.setData(Uri.parse(data));
        startActivity(i);
    }

    /**
     * The Pair comes from the adapter as (episode, offline-available). An available copy launches
     * the external offline intent at once, with no fetch. Otherwise a network check runs and the
     * URL is fetched, with onExternalVideosFetched finishing the launch. The key uses the same
     * createExternalKey form that refreshEpisodeList parses back with extractExternalKey.
     */
    private void playOfflineExternal(Pair<Integer, Boolean> episodeInfo) {
        // check external player
        if(!AppUtils.checkExtPlayerAndRequest(this, playerExtInfo)) {
            return;
        }

        int episodeNum = episodeInfo.first;
        boolean cacheAvailable = episodeInfo.second;

        Intent i = AppUtils.externalOfflineIntent(playerExtInfo);
        i.putExtra("key", VideoHelper.createExternalKey(video.getKey(), episodeNum));
        String subtitle = getString(R.string.episode_title_min, String.valueOf(episodeNum));
        i.putExtra("title", video.getTitle() + " - " + subtitle);

        // Loading dialog
        loadingDialog.setMessage(getString(R.string.loading_message, String.valueOf(episodeNum)));
        loadingDialog.show();

        if(cacheAvailable) {
            // offline file
            startActivityForResult(i, 2);
        } else {
            // check network
            if(!AppUtils.isNetworkAvailable(getBaseContext())) {
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                }
                AppUtils.displayMessageDialog(this,
                        getString(R.string.message_not_internet),
                        R.string.dismiss_error);
                return;
            }

            ApiService.getVideos(this, video.getKey(), episodeNum,
                    (result) -> onExternalVideosFetched(i, result));
        }
    }

    /**
     * Typical cycle: resume 1 launches the screen and sets state 1, the result sets 2, resume 2
     * sees 2, resets it to 0 and returns, and a later resume launches it again. Nothing happens
     * when the player is not installed.
     */
    private void launchExternalInfo() {
        if(!AppUtils.isExtPlayerInstalled(this, playerExtInfo)) {
            return;
        }
        if(extPlayerState == stateExtInfoReturned) {
            extPlayerState = 0;
            return;
        }
        // launch
        extPlayerState = stateExtInfoLaunched;
        Intent i = AppUtils.externalInfoIntent(playerExtInfo);
        startActivityForResult(i, infoRequestCode);
    }

    /**
     * A missing or unparsable OFFLINE_DATA falls back to an empty object, so every episode then
     * shows as not offline. The menu is rebuilt for the cast icon and the list for the offline
     * flags.
     */
    private void onExternalInfoResult(Intent data) {
        castConnected = data.getBooleanExtra("CAST_STATUS", false);
        try {
            offlineData = new JSONObject(data.getStringExtra("OFFLINE_DATA"));
        } catch (Exception e) {
            offlineData = new JSONObject();
        }
        invalidateOptionsMenu();
        refreshEpisodeList();
        // Set last so the resume that follows this result skips launchExternalInfo. A result that is
        // not OK sets it in onActivityResult.
        extPlayerState = stateExtInfoReturned;
    }

    /**
     * "auto" defaults to -1 when absent and is forced to -1 below Lollipop.
     */
    private void launchExternalPlayer(String data, int episodeNum, long position,
                                      HashMap<String,String> header, String key) {
        int fullScreen = playerExtInfo.optInt("auto", -1);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            fullScreen = -1;
        }

        // The English title goes in "title" and the Cantonese title plus the episode label in
        // "subtitle", for example "<cantonese> - Ep 3" if the string resource reads that way.
        String title = video.getCantoneseTitle() + " - " + getString(R.string.episode_title_min, String.valueOf(episodeNum));
        Intent intent = AppUtils.externalPlayIntent(playerExtInfo, false);
        intent.putExtra("key", key);
        intent.putExtra("title", video.getEnglishTitle());
        intent.putExtra("subtitle", title);
        intent.putExtra("thumb", video.getCardImageUrl());
        intent.putExtra("position", position);
        intent.putExtra("header", header);
        intent.putExtra("auto", fullScreen);
        // A null URL leaves the intent without data rather than parsing null.
        if(data != null) {
            intent.setData(Uri.parse(data));
        }

        startActivityForResult(intent, 1);

        // Check loading dialog
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::dismissLoadingDialog, 5000);
    }

    private void showGoToEpisodeDialog() {
        // With no episodes loaded yet, a toast is shown instead of the dialog.
        if(episodeAdapter.isEmpty()) {
            Toast.makeText(this, getString(R.string.message_no_episode), Toast.LENGTH_SHORT).show();
        } else {
            VideoHelper.displayGoToEpisodeDialog(this,
                    episodeAdapter.getCount(),
                    this::playEpisode);
        }
    }

    /**
     * A stored value of 0 or less means nothing has been watched: the label is hidden and
     * currentEpisode becomes 1, so the play button starts episode 1. For example, a stored 4 shows
     * the episode-4 label and keeps 4.
     */
    private void refreshCurrentEpisode(){
        currentEpisode = VideoHelper.getCurrentEpisode(this, video.getKey());
        if(currentEpisode > 0) {
            currentEpisodeText.setText(getString(R.string.current_episode, String.valueOf(currentEpisode)));
            currentEpisodeText.setVisibility(View.VISIBLE);
        } else {
            currentEpisodeText.setVisibility(View.GONE);
            currentEpisode = 1;
        }
        episodeAdapter.notifyDataSetChanged();
    }

    /**
     * Builds entries 1 to episodeCount marked false, then marks true each episode that has a valid
     * offline entry for this video. For example, a count of 3 and a valid offline key for episode
     * 2 give {1:false, 2:true, 3:false}. The local map shadows the field, hence this.episodeList
     * below.
     */
    private void refreshEpisodeList() {
        Map<Integer, Boolean> episodeList = new LinkedHashMap<>();
        for(int i = 1; i <= episodeCount; i++) {
            episodeList.put(i, false);
        }

        if(offlineData == null) {
            offlineData = new JSONObject();
        }
        Iterator<String> offlineKeys = offlineData.keys();
        for (; offlineKeys.hasNext(); ) {
            String key = offlineKeys.next();
            JSONObject json = offlineData.optJSONObject(key);
            if (json != null) {
                int state = json.optInt("state");
                if(VideoHelper.isOfflineValid(state)) {
                    Pair<String, Integer> extracted = VideoHelper.extractExternalKey(key);
                    // Only keys that parse and belong to this video count; an offline episode
                    // outside 1 to episodeCount is added as an extra entry.
                    if(extracted != null && extracted.first.equals(video.getKey())) {
                        // cache available
                        episodeList.put(extracted.second, true);
                    }
                }
            }
        }

        List<Map.Entry<Integer, Boolean>> sortedList = new ArrayList<>(episodeList.entrySet());
        // An empty result, such as a count of 0 with no offline entries, shows the placeholder
        // instead of the list.
        if(sortedList.isEmpty()) {
            episodePlaceholderText.setVisibility(View.VISIBLE);
            this.episodeList.setVisibility(View.GONE);
            loadingEpProgress.setVisibility(View.GONE);
            return;
        }

        // Sort direction follows the preference that sortEpisodes writes.
        boolean sortDesc = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                .getBoolean("sortEpDesc", false);
        Collections.sort(sortedList, (o1, o2) ->
                !sortDesc ? o1.getKey() - o2.getKey() : o2.getKey() - o1.getKey());

        episodeAdapter.clear();
        episodeAdapter.addAll(sortedList);
        episodeAdapter.notifyDataSetChanged();
        this.episodeList.setVisibility(View.VISIBLE);
        loadingEpProgress.setVisibility(View.GONE);
        episodePlaceholderText.setVisibility(View.GONE);
    }

    /**
     * Sends keys for episodes 1 to the adapter count whether or not each is downloaded; for
     * example, 3 episodes give three keys. It uses startActivity, so offline flags refresh only
     * with a later info result.
     */
    private void clearOfflineEpisodes() {
        if(!AppUtils.checkExtPlayerAndRequest(this, playerExtInfo)) {
            return;
        }

        ArrayList<String> keys = new ArrayList<>();
        int count = episodeAdapter.getCount();
        for(int i = 1; i <= count; i++) {
            String key = VideoHelper.createExternalKey(video.getKey(), i);
            keys.add(key);
        }
        Intent i = AppUtils.externalOfflineIntent(playerExtInfo);
        i.putStringArrayListExtra("clear", keys);
        startActivity(i);
    }

    /*
     * Local
     */

    private void dismissLoadingDialog() {
        // Runs from a delayed handler, so it first checks that the activity is not finishing.
        if(!isFinishing()) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Position is saved for currentEpisode before anything else. With currentEpisode 5,
     * VIDEO_PREVIOUS targets 4 and any other non-close event targets 6. A target below 1 or above
     * the adapter count only shows a toast. VIDEO_COMPLETE offers a countdown, while other events
     * load the target at once from position 0.
     */
    private void onPlayerResult(Intent data) {
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        long position = data.getLongExtra("position", 0);
        VideoHelper.saveWatching(this, video.getKey(), currentEpisode, position);
        // change episode?
        int episodeEvent = data.getIntExtra("event", VIDEO_CLOSE);
        if(episodeEvent == VIDEO_CLOSE) return;

        int newEpisode = currentEpisode + 1;
        // event 3: previous episode
        if(episodeEvent == VIDEO_PREVIOUS) {
            newEpisode = currentEpisode - 1;
        }
        if(newEpisode < 1) {
            Toast.makeText(this,
                    getString(R.string.no_previous_episode),
                    Toast.LENGTH_SHORT).show();
        } else if(newEpisode > episodeAdapter.getCount()) {
            Toast.makeText(this,
                    getString(R.string.no_next_episode),
                    Toast.LENGTH_SHORT).show();
        } else if(episodeEvent == VIDEO_COMPLETE) {
            // show auto next dialog
            showAutoNextDialog(newEpisode);
        } else {
            // load episode
            loadEpisode(newEpisode, 0);
        }
    }

    /*
     * UI
     */

    private void setFavoriteIcon(MenuItem favorite, boolean isFavorite) {
        int imageId = isFavorite ? R.drawable.ic_star_checked : R.drawable.ic_star_uncheck;
        favorite.setIcon(ContextCompat.getDrawable(getBaseContext(), imageId));
    }

    /*
     * Cast
     */

    private void removeCastListener() {
        // Exceptions from the session manager are swallowed here and in addCastListener.
        try {
            if (castEnabled) {
                castContext.getSessionManager()
                        .removeSessionManagerListener(castSessionListener, CastSession.class);
            }
        } catch (Exception ignored) {}
    }

    private void addCastListener() {
        try {
            if (castEnabled) {
                castContext.getSessionManager()
                        .addSessionManagerListener(castSessionListener, CastSession.class);
            }
        } catch (Exception ignored) {}
    }

    /**
     * The custom "videoKey" and "currentEpisode" entries let onSessionEnding save progress for
     * whatever is playing on the receiver.
     */
    private MediaInfo buildMediaInfo(String url, int episodeNum) {
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, video.getEnglishTitle());
        String episodeTitle = video.getCantoneseTitle() + " - " + getString(R.string.episode_title_min, String.valueOf(episodeNum));
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, episodeTitle);
        movieMetadata.putString("videoKey", video.getKey());
        movieMetadata.putInt("currentEpisode", episodeNum);
        movieMetadata.addImage(new WebImage(Uri.parse(video.getCardImageUrl())));

        return new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("video/mp4")
                .setMetadata(movieMetadata)
                .setStreamDuration(MediaInfo.UNKNOWN_DURATION)
                .build();
    }

    private void castEpisode(String data, int episodeNum, long position) {
        if (castSession == null)
            return;

        // Without a session or media client the load is skipped silently.
        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient == null)
            return;

        remoteMediaClient
                .registerCallback(new RemoteMediaClient.Callback() {
                    @Override
                    public void onStatusUpdated() {
                        Intent intent = new Intent(DetailActivity.this, ExpandedController.class);
                        startActivity(intent);
                        remoteMediaClient.unregisterCallback(this);
                    }
                });

        MediaLoadOptions.Builder builder = new MediaLoadOptions.Builder();
        builder.setAutoplay(true);
        // setPlayPosition takes milliseconds, the same value saved with saveWatching in
        // onVideosFetched.
        builder.setPlayPosition(position);
        remoteMediaClient.load(buildMediaInfo(data, episodeNum), builder.build());
    }

    /**
     * Started and resumed sessions replace castSession, and every outcome rebuilds the menu. An
     * ended session stays in castSession, and isCastSessionActive tells live from dead by its
     * connection state.
     */
    private void createSessionListener() {
        // Define Cast Session Listener
        castSessionListener =
                new SessionManagerListener<CastSession>() {
                    @Override
                    public void onSessionEnded(CastSession session, int error) {
                        refreshOptionsMenu();
                    }

                    @Override
                    public void onSessionResumed(CastSession session, boolean wasSuspended) {
                        setCastSession(session);
                    }

                    @Override
                    public void onSessionSuspended(CastSession session, int reason) {}

                    @Override
                    public void onSessionResuming(CastSession session, String sessionId) {}

                    @Override
                    public void onSessionStarted(CastSession session, String sessionId) {
                        setCastSession(session);
                    }

                    @Override
                    public void onSessionStarting(CastSession session) {}

                    @Override
                    public void onSessionStartFailed(CastSession session, int error) {
                        refreshOptionsMenu();
                    }

                    @Override
                    public void onSessionEnding(CastSession session) {
                        // save position before cast disconnect
                        try {
                            // Runs while the receiver still holds the media, so the position and
                            // metadata can be read; failures are ignored, for example when no
                            // media was loaded.
                            RemoteMediaClient remoteMediaClient = session.getRemoteMediaClient();
                            long position = remoteMediaClient.getApproximateStreamPosition();
                            MediaMetadata metadata = remoteMediaClient.getMediaInfo().getMetadata();
                            String videoKey = metadata.getString("videoKey");
                            int episodeNum = metadata.getInt("currentEpisode");
                            VideoHelper.saveWatching(getBaseContext(), videoKey, episodeNum, position);
                        } catch (Exception ignored) {}
                    }

                    @Override
                    public void onSessionResumeFailed(CastSession session, int error) {
                        refreshOptionsMenu();
                    }

                    private void setCastSession(CastSession session) {
                        castSession = session;
                        refreshOptionsMenu();
                    }

                    private void refreshOptionsMenu() {
                        invalidateOptionsMenu();
                    }
                };
    }

    /**
     * The dialog opens reading 5 seconds and counts down on each tick. For example, 3400 ms left
     * shows 3. After 6000 ms onFinish closes it and loads the episode from 0; Cancel calls
     * di.cancel(), whose cancel listener stops the timer first.
     */
    private void showAutoNextDialog(int episodeNum) {
        AlertDialog
                dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(getString(R.string.auto_next_episode_message, episodeNum, 5))
                .setNegativeButton(R.string.cancel, (di, i) -> di.cancel())
                .create();

        CountDownTimer countDownTimer = new CountDownTimer(6 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if(dialog.isShowing()) {
                    String msg = getString(R.string.auto_next_episode_message,
                            episodeNum,
                            millisUntilFinished /1000);
                    dialog.setMessage(msg);
                }
            }

            @Override
            public void onFinish() {
                if(dialog.isShowing()) {
                    dialog.dismiss();
                }
                // auto load episode
                loadEpisode(episodeNum, 0);
            }
        };

        dialog.setOnCancelListener(di -> countDownTimer.cancel());
        dialog.show();
        // theme
        int cancelColor = ContextCompat.getColor(this, R.color.secondary_text);
        // Styled after show because AlertDialog.getButton returns null until the dialog is shown.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(cancelColor);
        countDownTimer.start();
        // Stored so onDestroy can cancel the countdown.
        autoNextTimer = countDownTimer;
    }

    /**
     * Adapter in ViewPager
     */

    static class DetailPagerAdapter extends PagerAdapter {
        /**
         * Pages are views that already exist in the layout, found in the container by id;
         * instantiateItem adds nothing, and isViewFromObject compares identity.
         */
        List<Integer> pageIds = new ArrayList<>();
        List<String> pageTitles = new ArrayList<>();

        void addPage(int id, String title) {
            pageIds.add(id);
            pageTitles.add(title);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return pageIds.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            return container.findViewById(pageIds.get(position));
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles.get(position);
        }
    }

}
