/*
 * Builds its container in code rather than from a layout. It gives the container the id that both
 * the fragment transaction and the loading screen look up.
 */
package fenririo.adrama.ui;

import fenririo.adrama.R;

import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * TV episode grid of the "video" extra, hosting EpisodesFragment. Its container has the id
 * episodes_fragment, where the loading screen adds its spinner.
 */
public class EpisodesActivity extends LeanbackActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The id must be set before the transaction, which finds its container by this id.
        container.setId(R.id.episodes_fragment);
        setContentView(container);
        // Skipped after recreation, since the fragment manager restores the fragment into the new
        // container with the same id.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.episodes_fragment, new EpisodesFragment())
                    .commit();
        }
    }
}
