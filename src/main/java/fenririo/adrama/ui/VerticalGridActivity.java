/*
 * Hosts the vertical grid layout and sets the grid background drawable as the window background.
 */
package fenririo.adrama.ui;

import fenririo.adrama.R;

import android.os.Bundle;

public class VerticalGridActivity extends LeanbackActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vertical_grid);
        getWindow().setBackgroundDrawableResource(R.drawable.grid_bg);
    }

}
