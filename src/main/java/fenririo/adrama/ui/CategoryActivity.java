/*
 * Puts a CategoryFragment in the window content on first creation only. After recreation the
 * restored fragment is reused rather than replaced.
 */
package fenririo.adrama.ui;

import android.os.Bundle;

/**
 * TV category chooser, hosting CategoryFragment.
 */
public class CategoryActivity extends LeanbackActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new CategoryFragment())
                    .commit();
        }
    }
}
