/*
 * Plays one media item described by the launching activity's intent in a Leanback video fragment
 * backed by ExoPlayer, and hands a result back to that activity when playback ends or the user
 * skips. onCreate reads the intent extras, builds the player, glue and controls row, then binds
 * the media and starts playing. A handler loop samples the position into resumePosition every 3
 * seconds, and finishWithResult returns that value with an event code. Lifecycle callbacks pause
 * and resume through the glue, and onDestroy stops the loop and releases the player.
 */
package fenririo.adrama.ui;

import static fenririo.adrama.util.Const.PLAYER_VOLUME;

import fenririo.adrama.player.LeanbackPlayerAdapter;
import fenririo.adrama.player.LeanbackPlayerGlue;
import fenririo.adrama.util.ExoUtils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.leanback.app.VideoSupportFragment;
import androidx.leanback.app.VideoSupportFragmentGlueHost;
import androidx.leanback.media.PlaybackGlue;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.HashMap;

public class PlaybackFragment extends VideoSupportFragment {

    /**
     * Extra keys shared by both directions: prepareVideo reads KEY, TITLE, SUBTITLE, POSITION and
     * HEADER from the incoming intent, and finishWithResult writes PLAYBACK_EVENT and POSITION
     * into the result intent.
     */
    public static final String KEY = "key";
    public static final String TITLE = "title";
    public static final String SUBTITLE = "subtitle";
    public static final String POSITION = "position";
    public static final String HEADER = "header";
    public static final String PLAYBACK_EVENT = "event";

    /**
     * Event codes sent in the PLAYBACK_EVENT extra; note that next is 2 and previous is 3.
     */
    public static final int EVENT_PLAY_ENDED = 1;
    public static final int EVENT_PREV_PLAY = 3;
    public static final int EVENT_NEXT_PLAY = 2;

    private LeanbackPlayerGlue playerGlue;
    private LeanbackPlayerAdapter playerAdapter;
    private SkipActionListener actionListener;

    private SimpleExoPlayer exoPlayer;
    private TrackSelector trackSelector;

    private String mediaKey;
    private String mediaTitle;
    private String mediaSubtitle;
    private Uri mediaUri;
    private HashMap<String, String> headers;
    /**
     * Starts as the intent's POSITION extra, or 0 when absent, is updated by savePosition and is
     * sent back as POSITION.
     */
    private long resumePosition;

    private Handler handler;
    private Runnable progressRunnable;

    /**
     * While this is -1, the end-of-playback and skip callbacks return without finishing the
     * activity; it starts at 0.
     */
    int exitState = 0;

    /**
     * Needs headers already read by prepareVideo, and must run before bindMedia, which uses
     * exoPlayer and playerGlue.
     */
    private void initializePlayer() {
        DataSource.Factory dataSourceFactory = ExoUtils.getDataSourceFactory(requireContext(), headers);
        DefaultMediaSourceFactory mediaSource = new DefaultMediaSourceFactory(dataSourceFactory);

        trackSelector = new DefaultTrackSelector(requireActivity());
        exoPlayer = new SimpleExoPlayer.Builder(requireContext())
                .setMediaSourceFactory(mediaSource)
                .setTrackSelector(trackSelector)
                .build();
        exoPlayer.setVolume(PLAYER_VOLUME);
        exoPlayer.setPlayWhenReady(true);

        // The adapter is given onPlaybackEnded, so reaching the end finishes the activity with
        // EVENT_PLAY_ENDED.
        playerAdapter = new LeanbackPlayerAdapter(getActivity(), exoPlayer, 16, this::onPlaybackEnded);
        actionListener = new SkipActionListener();
        playerGlue = new LeanbackPlayerGlue(getActivity(), playerAdapter, actionListener);
        playerGlue.setHost(new VideoSupportFragmentGlueHost(this));

        playerGlue.addPlayerCallback(new PlaybackGlue.PlayerCallback() {
            @Override
            public void onPreparedStateChanged(PlaybackGlue glue) {
                super.onPreparedStateChanged(glue);

                if (glue.isPrepared()) {
                    // The callback removes itself, so only the first transition to prepared starts
                    // playback; later prepared-state changes leave play state alone.
                    glue.removePlayerCallback(this);
                    glue.play();
                }
            }
        });

        // The controls row's class is mapped to the glue's presenter so that row renders as the
        // transport controls.
        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(
                playerGlue.getControlsRow().getClass(), playerGlue.getPlaybackRowPresenter());
        presenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());
        ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(presenterSelector);
        rowsAdapter.add(playerGlue.getControlsRow());
        setAdapter(rowsAdapter);

        // savePosition reschedules itself, so this single post starts a loop on this handler,
        // which onDestroy ends.
        progressRunnable = this::savePosition;
        handler = new Handler();
        handler.post(progressRunnable);
    }

    private void bindMedia() {
        playerGlue.setTitle(mediaTitle);
        playerGlue.setSubtitle(mediaSubtitle);

        MediaItem mediaItem = ExoUtils.createMediaItem(mediaKey, mediaTitle, mediaUri);
        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.prepare();

        // A resume position of 0, the default when the extra is missing, skips the seek and starts
        // from the beginning.
        if (resumePosition > 0) playerGlue.seekTo(resumePosition);
        // Pausing first makes the isPlaying check in resumePlayback pass, so play() is issued once
        // the seek is queued.
        playerGlue.pause();

        resumePlayback();
    }

    /**
     * The null checks cover lifecycle callbacks that run after releasePlayer has cleared
     * playerGlue.
     */
    private void pausePlayback() {
        if (playerGlue != null && playerGlue.isPlaying()) {
            playerGlue.pause();
        }
    }

    private void resumePlayback() {
        if (playerGlue != null && !playerGlue.isPlaying()) {
            playerGlue.play();
        }
    }

    /**
     * Guarded by exoPlayer, so a second call does nothing; clearing the glue turns pausePlayback
     * and resumePlayback into no-ops.
     */
    private void releasePlayer() {
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
            trackSelector = null;
            playerGlue = null;
            playerAdapter = null;
            actionListener = null;
        }
    }

    // Runs every 3 seconds; the position is kept only while more than 10 seconds remain
    private void savePosition() {
        // This reschedules before checking, so the loop keeps running while the player is null or
        // not ready. E.g. if getDuration() returns 600000, getCurrentPosition() values up to 589999
        // are stored; later ones leave resumePosition unchanged.
        handler.postDelayed(progressRunnable, 3000);

        if (exoPlayer != null && exoPlayer.isPlaying() &&
                exoPlayer.getCurrentPosition() < exoPlayer.getDuration() - 10000) {
            resumePosition = exoPlayer.getCurrentPosition();
        }
    }

    /**
     * The POSITION sent back is the last 3-second sample, not the live position, and it stops
     * advancing in the final 10 seconds; with a 600000 ms item that plays to the end, it is at
     * most 589999.
     */
    void finishWithResult(int event) {
        pausePlayback();

        Intent result = new Intent();
        result.putExtra(PLAYBACK_EVENT, event);
        result.putExtra(POSITION, resumePosition);
        requireActivity().setResult(Activity.RESULT_OK, result);
        requireActivity().finish();
    }

    void onPlaybackEnded() {
        if (exitState != -1) {
            finishWithResult(EVENT_PLAY_ENDED);
        }
    }

    /**
     * Callable only while the player exists; after releasePlayer playerGlue is null.
     */
    public void fastForward() {
        playerGlue.fastForward();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareVideo();
    }

    @Override
    public void onDestroy() {
        // releasePlayer then nulls the fields that the lifecycle methods and savePosition check.
        super.onDestroy();
        handler.removeCallbacks(progressRunnable);
        releasePlayer();
    }

    /**
     * onPause and onStop both pause, while onStart and onResume both resume; the isPlaying guards
     * make the repeated calls do nothing.
     */
    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumePlayback();
    }

    @Override
    public void onStart() {
        super.onStart();
        resumePlayback();
    }

    @Override
    public void onStop() {
        super.onStop();
        pausePlayback();
    }

    public void prepareVideo() {
        Intent intent = requireActivity().getIntent();
        mediaKey = intent.getStringExtra(KEY);
        mediaTitle = intent.getStringExtra(TITLE);
        mediaSubtitle = intent.getStringExtra(SUBTITLE);
        // A missing POSITION extra gives 0.
        resumePosition = intent.getLongExtra(POSITION, 0);

        mediaUri = intent.getData();
        // An unchecked cast; when the HEADER extra is absent this is null and is passed on to the
        // data source factory as is.
        headers = (HashMap<String, String>) intent.getSerializableExtra(HEADER);

        initializePlayer();
        // The controls overlay is hidden before the media is bound, so playback begins without it
        // showing.
        hideControlsOverlay(true);

        bindMedia();
    }

    public void rewind() {
        playerGlue.rewind();
    }

    public void skipToNext() {
        playerGlue.next();
    }

    public void skipToPrevious() {
        playerGlue.previous();
    }

    /**
     * Next and previous never change the media here; each one finishes the activity with its event
     * code and the saved position, unless exitState is -1.
     */
    class SkipActionListener implements LeanbackPlayerGlue.OnActionClickedListener {

        @Override
        public void onNext() {
            if (exitState != -1) {
                finishWithResult(EVENT_NEXT_PLAY);
            }
        }

        @Override
        public void onPrevious() {
            if (exitState != -1) {
                finishWithResult(EVENT_PREV_PLAY);
            }
        }
    }

}
