/*
 * Adds skip actions on both sides of play/pause and hands skips to the listener, so the caller
 * decides which video plays next.
 */
package fenririo.adrama.player;

import android.content.Context;

import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.PlaybackControlsRow;

/**
 * Transport controls with previous, play/pause and next. Next and previous, from the actions or
 * from keys, are reported to the OnActionClickedListener; fastForward and rewind seek 10 seconds.
 */
public class LeanbackPlayerGlue extends PlaybackTransportControlGlue<LeanbackPlayerAdapter> {
    private static final long SEEK_STEP_MS = 10000;

    public interface OnActionClickedListener {
        void onNext();

        void onPrevious();
    }

    private final OnActionClickedListener actionListener;

    public LeanbackPlayerGlue(Context context, LeanbackPlayerAdapter adapter,
                              OnActionClickedListener actionListener) {
        super(context, adapter);
        this.actionListener = actionListener;
    }

    @Override
    protected void onCreatePrimaryActions(ArrayObjectAdapter adapter) {
        adapter.add(new PlaybackControlsRow.SkipPreviousAction(getContext()));
        // previous is added before super and next after it, which places them left and right of
        // play/pause.
        super.onCreatePrimaryActions(adapter);
        adapter.add(new PlaybackControlsRow.SkipNextAction(getContext()));
    }

    @Override
    public void next() {
        actionListener.onNext();
    }

    @Override
    public void previous() {
        actionListener.onPrevious();
    }

    public void fastForward() {
        long duration = getDuration();
        if (duration > -1) {
            // Clamped to the duration: at 55 s of a 60 s video it seeks to 60 s, not 65 s.
            getPlayerAdapter().seekTo(Math.min(getCurrentPosition() + SEEK_STEP_MS, duration));
        }
    }

    public void rewind() {
        // Clamped at 0: at 4 s it seeks to 0, not -6 s.
        getPlayerAdapter().seekTo(Math.max(getCurrentPosition() - SEEK_STEP_MS, 0));
    }
}
