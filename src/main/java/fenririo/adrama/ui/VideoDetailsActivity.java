/*
 * Hosts the details screen by inflating its layout, and names the shared element that
 * card-to-details transitions animate into.
 */
package fenririo.adrama.ui;

import fenririo.adrama.R;

import android.os.Bundle;

public class VideoDetailsActivity extends LeanbackActivity {

    public static final String SHARED_ELEMENT_NAME = "hero";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_details);
    }
}
