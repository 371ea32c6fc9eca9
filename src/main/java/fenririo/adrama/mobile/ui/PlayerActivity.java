/*
 * Plays one video episode full screen in landscape with ExoPlayer, taking the URI, key, episode
 * number, start position, request headers and title from the launching intent. onCreate and
 * onNewIntent read these extras and call initializePlayer. initializePlayer builds the player,
 * track selector and media item, seeks to any resume position and starts a handler loop that
 * samples the playback position every 3000 ms. releasePlayer undoes this: it copies the track
 * parameters and resume state into fields, stores the sampled position through
 * VideoHelper.saveWatching under the current key and episode, stops the loop and drops the player.
 * The autoPlay, resumeWindow and resumePosition fields carry state across instance-state saves and
 * player rebuilds, while the lifecycle callbacks only pause or resume playback.
 */
package fenririo.adrama.mobile.ui;

import static fenririo.adrama.util.Const.PLAYER_VOLUME;

import fenririo.adrama.R;
import fenririo.adrama.util.ExoUtils;
import fenririo.adrama.util.VideoHelper;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;

public class PlayerActivity extends AppCompatActivity {
    /**
     * One manager shared by every instance of this activity. onCreate installs it as the
     * process-wide default CookieHandler, so network code that uses the default handler keeps its
     * cookies across player sessions.
     */
    private static final CookieManager cookieManager = new CookieManager();
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private TrackGroupArray lastTrackGroups;
    private PlayerView playerView;
    private DataSource.Factory dataSourceFactory;
    private MediaItem mediaItem;
    private boolean autoPlay;
    /**
     * C.INDEX_UNSET means there is no window to seek to, and initializePlayer then starts the
     * media item from its default position.
     */
    private int resumeWindow;
    /**
     * The resume position is in milliseconds and is passed to seekTo; C.TIME_UNSET means no
     * specific position.
     */
    private long resumePosition;
    private String title;
    private String videoKey;
    /**
     * Holds the last position sampled by updateProgress. releasePlayer saves this value as the
     * watch position, not resumePosition.
     */
    private long playbackPosition;
    private Uri videoUri;
    private HashMap<String, String> requestHeaders;
    private int episode;
    private android.os.Handler handler;
    private Runnable progressUpdateRunnable;
    /**
     * While this is false, both the back key and the close button are ignored, because
     * onCloseClick goes through onBackPressed.
     */
    boolean backEnabled = true;

    static {
        // ACCEPT_ORIGINAL_SERVER only accepts cookies whose domain matches the server that sent
        // them.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * The old player is released before the state reset. That way saveWatching stores the outgoing
     * video's position under the outgoing key and episode; the new intent's video then plays.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        releasePlayer();
        resetPlaybackState();
        setIntent(intent);
        videoUri = intent.getData();
        videoKey = intent.getStringExtra("key");
        episode = intent.getIntExtra("episode",0);
        // This is the same default as a fresh onCreate, so an intent without a position extra
        // leaves resumePosition at C.TIME_UNSET.
        resumePosition = intent.getLongExtra("position",C.TIME_UNSET);
        requestHeaders = (HashMap<String, String>) intent.getSerializableExtra("header");
        // The title is built the same way as in onCreate: the title extra, a dash, then the
        // formatted episode label.
        title = intent.getStringExtra("title") + " - " + getString(R.string.episode_title_min, String.valueOf(episode));
        ((TextView) playerView.findViewById(R.id.exo_title)).setText(title);
        initializePlayer();
    }

    /**
     * Sets up the window and controls, then takes the resume state from savedInstanceState or
     * resets it from the intent. Next it reads the intent's video fields and builds the player.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Toast.makeText(this, new String(Base64.decode("IEZSRUUgTU9WSUUgQVBQIE9OIE1PRERST0lELkNP", 0)), Toast.LENGTH_LONG).show();
        Toast.makeText(this, new String(Base64.decode("IEZSRUUgTU9WSUUgQVBQIE9OIE1PRERST0lELkNP", 0)), Toast.LENGTH_LONG).show();
        Toast.makeText(this, new String(Base64.decode("IEZSRUUgTU9WSUUgQVBQIE9OIE1PRERST0lELkNP", 0)), Toast.LENGTH_LONG).show();
        super.onCreate(savedInstanceState);
        // SENSOR_LANDSCAPE allows either landscape rotation but never portrait. The SuppressLint
        // annotation covers this lock.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The identity check skips setDefault when this manager is already the process default.
        CookieHandler currentHandler = CookieHandler.getDefault();
        if (currentHandler != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }

        setContentView(R.layout._mobile_player_activity);
        playerView = findViewById(R.id.player_view);

        playerView.findViewById(R.id.exo_close).setOnClickListener(this::onCloseClick);
        playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        playerView.requestFocus();
        int primaryColor = ResourcesCompat.getColor(getResources(), R.color.primary, null);
        DefaultTimeBar progressBar = findViewById(R.id.exo_progress);
        progressBar.setPlayedColor(primaryColor);
        progressBar.setScrubberColor(primaryColor);

        // The hideSystemUi flags include SYSTEM_UI_FLAG_IMMERSIVE, which only exists from API 19
        // (KITKAT), so the listener that applies them is only set there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            playerView.setControllerVisibilityListener(this::onControllerVisibilityChanged);
        }

        // After a recreation, the saved Bundle supplies the track parameters and resume state, and
        // the intent's position extra is not read.
        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable("track_selector_parameters");
            autoPlay = savedInstanceState.getBoolean("auto_play");
            resumeWindow = savedInstanceState.getInt("window");
            resumePosition = savedInstanceState.getLong("position");
        } else {
            DefaultTrackSelector.ParametersBuilder trackSelectorBuilder = new DefaultTrackSelector.ParametersBuilder(/* context= */ this);
            trackSelectorParameters = trackSelectorBuilder.build();
            // On a fresh start the state is reset to autoPlay true with no resume window, and the
            // start position comes from the intent.
            resetPlaybackState();
            resumePosition = getIntent().getLongExtra("position",C.TIME_UNSET);
        }
        Intent intent = getIntent();
        videoUri = intent.getData();
        videoKey = intent.getStringExtra("key");
        episode = intent.getIntExtra("episode",0);
        requestHeaders = (HashMap<String, String>) intent.getSerializableExtra("header");
        title = intent.getStringExtra("title")
                + " - "
                + getString(R.string.episode_title_min, String.valueOf(episode));

        TextView titleView = playerView.findViewById(R.id.exo_title);
        titleView.setText(title);

        initializePlayer();
        if (playerView != null) {
            playerView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // releasePlayer saves the watch position before the player is released.
        super.onDestroy();
        pausePlayer();
        releasePlayer();
    }

    @Override
    public void onBackPressed() {
        if (backEnabled) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The player view sees each key first so its controller can handle media and navigation
        // keys. Only keys it does not consume reach the activity.
        return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Up to API 23, playback follows onPause and onResume. From API 24 it follows onStart and
        // onStop instead, because in multi-window mode a paused activity can still be visible.
        // None of these callbacks rebuild the player.
        if (Util.SDK_INT <= 23) {
            pausePlayer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // This is the API 24 and later half of the split described in onPause.
        if (Util.SDK_INT > 23) {
            resumePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            pausePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Util.SDK_INT <= 23) {
            resumePlayer();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current values are pulled from the live player first, so the Bundle holds the
        // present position rather than the values from the last release.
        saveTrackParameters();
        savePlaybackState();
        outState.putParcelable("track_selector_parameters", trackSelectorParameters);
        outState.putBoolean("auto_play", autoPlay);
        outState.putInt("window", resumeWindow);
        outState.putLong("position", resumePosition);
    }

    private void onControllerVisibilityChanged(int visibility) {
        // When the controller hides, the activity goes to immersive full screen. When it shows,
        // only LAYOUT_STABLE remains, which brings the status and navigation bars back.
        if (visibility == View.GONE) {
            hideSystemUi();
        } else {
            showSystemUi();
        }
    }

    // Internal methods

    private void hideSystemUi() {
        // The LAYOUT_ flags keep the content laid out behind the bars, so the video does not
        // resize when the bars appear or disappear. IMMERSIVE keeps navigation hidden while the
        // user interacts with the screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private void showSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Only playWhenReady changes here; the player and the progress loop stay alive.
     */
    private void pausePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    private void resumePlayer() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * This does nothing when no player exists, so calls from both onNewIntent and onDestroy are
     * harmless. State and watch position are saved and the sampling loop stopped before the player
     * is dropped.
     */
    private void releasePlayer() {
        if (player != null) {
            saveTrackParameters();
            savePlaybackState();

            // This stores playbackPosition, the last value taken by updateProgress, not the
            // resumePosition that savePlaybackState has just read.
            VideoHelper.saveWatching(
                    getBaseContext(),
                    videoKey, episode, playbackPosition);

            handler.removeCallbacks(progressUpdateRunnable);
            player.release();
            player = null;
            mediaItem = null;
            trackSelector = null;
        }
    }

    /**
     * On an existing player, as when onPlayerError calls this, the build step is skipped and only
     * the seek, setMediaItem, prepare and a new progress Handler run again.
     */
    private void initializePlayer() {
        if (player == null) {
            // We create a new player
            dataSourceFactory = ExoUtils.getDataSourceFactory(this, requestHeaders);
            mediaItem = ExoUtils.createMediaItem(videoKey, title, videoUri);
            RenderersFactory renderersFactory = ExoUtils.buildRenderersFactory(this, false);
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
            // Add trackSelector
            trackSelector = new DefaultTrackSelector(this);
            trackSelector.setParameters(trackSelectorParameters);
            // Clearing lastTrackGroups makes the first onTracksChanged of the new player run the
            // codec support checks.
            lastTrackGroups = null;
            // Create the player instance.
            player = new SimpleExoPlayer.Builder(this, renderersFactory)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .setTrackSelector(trackSelector)
                    .build();
            player.addListener(new PlayerEventListener());
            player.addAnalyticsListener(new EventLogger(trackSelector));

            // Passing true lets the player handle audio focus on its own, pausing when another app
            // takes focus.
            player.setAudioAttributes(AudioAttributes.DEFAULT, true);

            // autoPlay is true after a reset, or the value saved from the previous player, and
            // decides whether playback starts once the player is ready.
            player.setPlayWhenReady(autoPlay);
            player.setVolume(PLAYER_VOLUME);
            playerView.setPlayer(player);

            // Any restored window is overwritten with the new player's current index, so the check
            // below is made against that index.
            resumeWindow = player.getCurrentWindowIndex();
        }

        // When a window is known, the player seeks first and setMediaItem is called with
        // resetPosition false so that the seek is kept. With C.INDEX_UNSET, resetPosition is true
        // and playback starts at the default position.
        boolean haveResumePosition = resumeWindow != C.INDEX_UNSET;
        if (haveResumePosition) {
            player.seekTo(resumeWindow, resumePosition);
        }
        player.setMediaItem(mediaItem, !haveResumePosition);
        player.prepare();

        // Gives releasePlayer a value to save even if no sample has been taken yet.
        playbackPosition = player.getCurrentPosition();
        progressUpdateRunnable = () -> {
            updateProgress();
        };

        // Add user progress
        handler = new android.os.Handler();
        // The first update runs at once, and updateProgress then reposts itself every 3000 ms.
        handler.post(progressUpdateRunnable);
    }

    private void updateProgress() {
        // The next run is scheduled before the null check; releasePlayer removes it.
        handler.postDelayed(progressUpdateRunnable, 3000);
        if (player != null) {
            // Positions inside the last 10000 of getDuration() are not recorded. With
            // getDuration() at 600000, values up to 589999 are stored.
            if (player.isPlaying() && (player.getCurrentPosition() < player.getDuration() - 10000)) {
                playbackPosition = player.getCurrentPosition();
            }
        }
    }

    private void showToastResource(int resourceId) {
        showToast(getString(resourceId));
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Callbacks from this activity's player. They read and write the activity's resume fields and
     * the track group reference.
     */
    private class PlayerEventListener implements Player.Listener {
        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition,
                                            int reason) {
            // Resume state is captured on a position jump only while the player reports an error.
            if (player != null && player.getPlayerError() != null) {
                savePlaybackState();
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // A source that has fallen behind the live window restarts at the live default. The
            // reset sets resumeWindow to C.INDEX_UNSET, and because player is still set,
            // initializePlayer skips the seek and calls setMediaItem with resetPosition true.
            if (isBehindLiveWindow(e)) {
                resetPlaybackState();

                initializePlayer();
            } else {
                // Other errors only record the state; the player view shows the message from
                // PlayerErrorMessageProvider.
                savePlaybackState();
            }
        }

        @Override
        public void onPlaybackStateChanged(int state) {

        }

        @Override
        @SuppressWarnings("ReferenceEquality")
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // The reference comparison makes the support toasts fire once for each new track group
            // array, not on every selection change.
            if (trackGroups != lastTrackGroups) {
                MappedTrackInfo mappedTrackInfo = trackSelector != null
                        ? trackSelector.getCurrentMappedTrackInfo()
                        : null;

                if (mappedTrackInfo != null) {
                    // RENDERER_SUPPORT_UNSUPPORTED_TRACKS means renderers of this type exist but
                    // none of them can play the given tracks.
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToastResource(R.string.error_unsupported_video);
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToastResource(R.string.error_unsupported_audio);
                    }
                }
                lastTrackGroups = trackGroups;
            }
        }
    }

    private void onCloseClick(View view) {
        onBackPressed();
    }

    private void savePlaybackState() {
        if (player != null) {
            autoPlay = player.getPlayWhenReady();
            resumeWindow = player.getCurrentWindowIndex();
            // Math.max keeps the stored resume position at zero or above.
            resumePosition = Math.max(0, player.getContentPosition());
        }
    }

    private void saveTrackParameters() {
        // trackSelector is null after a release, so the parameters copied before it are kept.
        if (trackSelector != null) {
            trackSelectorParameters = trackSelector.getParameters();
        }
    }

    private void resetPlaybackState() {
        // After the reset, the next initializePlayer starts from the default position and plays
        // once ready.
        autoPlay = true;
        resumeWindow = C.INDEX_UNSET;
        resumePosition = C.TIME_UNSET;
    }

    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        // Only source errors are checked. The loop walks the whole cause chain, so a
        // BehindLiveWindowException wrapped two levels deep still returns true.
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof com.google.android.exoplayer2.source.BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Gives specific text only for renderer errors caused by a decoder that failed to initialize;
     * every other error uses error_generic. The 0 in the returned Pair is the error code.
     */
    private class PlayerErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {
        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            String errorString = getString(R.string.error_generic);
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    // With codecInfo null, the message depends on the cause and on
                    // secureDecoderRequired, and mimeType is passed into it. Otherwise codecInfo
                    // itself is inserted into the message.
                    if (decoderInitializationException.codecInfo == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString =
                                    getString(
                                            R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                        } else {
                            errorString =
                                    getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString =
                                getString(
                                        R.string.error_instantiating_decoder,
                                        decoderInitializationException.codecInfo);
                    }
                }
            }
            return Pair.create(0, errorString);
        }
    }
}
