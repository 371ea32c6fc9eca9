/*
 * Hosts the playback fragment and maps game-controller input to it. The analog triggers seek
 * backward or forward, the shoulder buttons skip to the previous or next item, and Back ends
 * playback through the fragment's close result. The fragment is looked up by tag once in onCreate
 * and kept for these calls.
 */
package fenririo.adrama.ui;

import static fenririo.adrama.util.Const.VIDEO_CLOSE;

import fenririo.adrama.R;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

public class PlaybackActivity extends LeanbackActivity {
    private PlaybackFragment playbackFragment;
    private boolean triggerPressed = false;

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly. The fragment ends it with the close event.
        playbackFragment.finishWithResult(VIDEO_CLOSE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);
        // Keeps the display awake while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag(getString(R.string.playback_tag));
        if (fragment instanceof PlaybackFragment) {
            playbackFragment = (PlaybackFragment) fragment;
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Each trigger acts once per pull. A value past 0.50 seeks and sets triggerPressed, and
        // nothing more happens until both triggers fall below 0.45. For example, 0.6 rewinds, a
        // following 0.48 does nothing, and 0.3 on both triggers re-arms them.
        if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > 0.50f && !triggerPressed) {
            playbackFragment.rewind();
            triggerPressed = true;
        } else if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > 0.50f && !triggerPressed) {
            playbackFragment.fastForward();
            triggerPressed = true;
        } else if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) < 0.45f
                && event.getAxisValue(MotionEvent.AXIS_RTRIGGER) < 0.45f) {
            triggerPressed = false;
        }

        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // R1 and L1 are consumed here. L2 and R2 seek but still pass the key on to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
            playbackFragment.skipToNext();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
            playbackFragment.skipToPrevious();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
            playbackFragment.rewind();
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
            playbackFragment.fastForward();
        }

        return super.onKeyDown(keyCode, event);
    }
}
