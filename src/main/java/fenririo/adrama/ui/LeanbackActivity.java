/*
 * Abstract base activity that wraps the base context through LocaleHelper before attaching it, and
 * opens SearchActivity whenever search is requested.
 */
package fenririo.adrama.ui;

import fenririo.adrama.util.LocaleHelper;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

public abstract class LeanbackActivity extends FragmentActivity {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(this, SearchActivity.class));
        return true;
    }
}
