/*
 * Bridges ExoPlayer listener events into the leanback PlayerAdapter callbacks, each
 * Player.Listener method forwarding to getCallback(). While progress updating is on, a main-looper
 * handler re-posts progressUpdater every updatePeriodMs. Attaching to a host registers this object
 * as the surface callback and as a player listener. Detaching removes the listener and stops the
 * timer. Play, pause and seek go straight to the player.
 */
package fenririo.adrama.player;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;

import androidx.leanback.media.PlaybackGlueHost;
import androidx.leanback.media.PlayerAdapter;
import androidx.leanback.media.SurfaceHolderGlueHost;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.video.VideoSize;

/**
 * Leanback PlayerAdapter over an ExoPlayer. It reports the player's state to the glue, renders
 * into the host's surface and runs onPlaybackEnded when playback reaches the end.
 */
public class LeanbackPlayerAdapter extends PlayerAdapter implements Player.Listener, SurfaceHolder.Callback {
    private final SimpleExoPlayer player;
    private final int updatePeriodMs;
    private final Runnable onPlaybackEnded;
    private final Handler handler;
    /**
     * Kept in a field so removeCallbacks finds the same instance that was posted; a new method
     * reference would not match it.
     */
    private final Runnable progressUpdater = this::updateProgress;

    public LeanbackPlayerAdapter(Context context, SimpleExoPlayer player, int updatePeriodMs,
                                 Runnable onPlaybackEnded) {
        this.player = player;
        this.updatePeriodMs = updatePeriodMs;
        this.onPlaybackEnded = onPlaybackEnded;
        // Main looper, so the periodic updates reach the glue on the UI thread.
        this.handler = new Handler(context.getMainLooper());
    }

    private void updateProgress() {
        getCallback().onCurrentPositionChanged(this);
        getCallback().onBufferedPositionChanged(this);
        // Re-posts itself, so updates go on until setProgressUpdatingEnabled(false) removes it.
        handler.postDelayed(progressUpdater, updatePeriodMs);
    }

    @Override
    public void onAttachedToHost(PlaybackGlueHost host) {
        // Only a surface host can show video; other hosts still get state callbacks without a
        // picture.
        if (host instanceof SurfaceHolderGlueHost) {
            ((SurfaceHolderGlueHost) host).setSurfaceHolderCallback(this);
        }
        player.addListener(this);
    }

    @Override
    public void onDetachedFromHost() {
        player.removeListener(this);
        // Stops the timer so it cannot call the callback after detaching.
        setProgressUpdatingEnabled(false);
    }

    @Override
    public void setProgressUpdatingEnabled(boolean enabled) {
        // Removing first keeps at most one pending update, even when this is called with true
        // several times.
        handler.removeCallbacks(progressUpdater);
        if (enabled) {
            handler.postDelayed(progressUpdater, updatePeriodMs);
        }
    }

    @Override
    public void play() {
        player.play();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void seekTo(long positionInMs) {
        player.seekTo(positionInMs);
    }

    @Override
    public boolean isPrepared() {
        // Every state but idle counts as prepared, including buffering and ended.
        return player.getPlaybackState() != Player.STATE_IDLE;
    }

    @Override
    public boolean isPlaying() {
        int state = player.getPlaybackState();
        // Buffering with playWhenReady set counts as playing.
        return state != Player.STATE_IDLE && state != Player.STATE_ENDED && player.getPlayWhenReady();
    }

    /**
     * -1 while the duration is unknown.
     */
    @Override
    public long getDuration() {
        long duration = player.getDuration();
        // The glue's fastForward skips seeking while this is -1.
        return duration == C.TIME_UNSET ? -1 : duration;
    }

    @Override
    public long getCurrentPosition() {
        // -1 while the player is idle, before preparing or after a stop.
        return player.getPlaybackState() == Player.STATE_IDLE ? -1 : player.getCurrentPosition();
    }

    @Override
    public long getBufferedPosition() {
        return player.getBufferedPosition();
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        Callback callback = getCallback();
        // Every state change refreshes prepared, playing, buffering and duration together, since
        // any of them can change with the state.
        callback.onPreparedStateChanged(this);
        callback.onPlayStateChanged(this);
        callback.onBufferingStateChanged(this, state == Player.STATE_BUFFERING);
        callback.onDurationChanged(this);
        if (state == Player.STATE_ENDED) {
            // The glue hears onPlayCompleted first, and then onPlaybackEnded runs once for each
            // change into ENDED.
            callback.onPlayCompleted(this);
            onPlaybackEnded.run();
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        getCallback().onPlayStateChanged(this);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        // A new timeline can bring a known duration and a new position, so both are refreshed.
        getCallback().onDurationChanged(this);
        getCallback().onCurrentPositionChanged(this);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // error.type becomes the glue's error code.
        getCallback().onError(this, error.type, error.getMessage());
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        getCallback().onVideoSizeChanged(this, videoSize.width, videoSize.height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        player.setVideoSurface(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player stops drawing into a surface that is about to be destroyed.
        player.clearVideoSurface();
    }
}
