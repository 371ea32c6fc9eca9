/*
 * Hosts the search fragment and routes D-pad-left and the search key to it, depending on whether
 * results are showing.
 */
package fenririo.adrama.ui;

import fenririo.adrama.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class SearchActivity extends LeanbackActivity {
    private SearchFragment searchFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search);

        searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no results, D-pad left moves focus back to the search bar; the key still goes on to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && !searchFragment.hasResults()) {
            searchFragment.focusOnSearch();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onSearchRequested() {
        // With results showing, the search key opens a fresh SearchActivity instead of starting
        // voice input; true marks the request as handled.
        if (searchFragment.hasResults()) {
            startActivity(new Intent(this, SearchActivity.class));
        } else {
            searchFragment.startRecognition();
        }

        return true;
    }
}
