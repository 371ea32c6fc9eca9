/*
 * Shows each episode as a fixed-size, focusable text tile with a white centered label, switching
 * its background between two colors as its selection changes. onCreateViewHolder loads the colors
 * into shared fields and builds the tile, and onBindViewHolder only replaces its text.
 */
package fenririo.adrama.presenter;

import fenririo.adrama.R;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Presenter;

public class EpisodePresenter extends Presenter {
    private int selectedColor = Color.WHITE;
    private int defaultColor = Color.WHITE;

    private void setItemBackground(TextView item, boolean selected) {
        item.setBackgroundColor(selected ? selectedColor : defaultColor);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        TextView textView = (TextView) viewHolder.view;

        // String.valueOf accepts any item type; for example, the integer 12 becomes "12" and null
        // becomes "null".
        textView.setText(String.valueOf(item));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        defaultColor = ContextCompat.getColor(parent.getContext(), R.color.default_background);
        selectedColor = ContextCompat.getColor(parent.getContext(), R.color.primary);
        TextView item = new AppCompatTextView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                setItemBackground(this, selected);
                super.setSelected(selected);
            }
        };

        Resources resources = parent.getResources();
        int width = resources.getDimensionPixelSize(R.dimen.episode_item_width);
        int height = resources.getDimensionPixelSize(R.dimen.episode_item_height);
        // The layout params come from dimension resources, so every tile gets the same width and
        // height.
        item.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        item.setFocusable(true);
        item.setFocusableInTouchMode(true);
        item.setTextColor(Color.WHITE);
        item.setGravity(Gravity.CENTER);
        // The size is in scaled pixels, the default unit of TextView.setTextSize.
        item.setTextSize(28);
        setItemBackground(item, false);
        return new ViewHolder(item);
    }

    /**
     * Nothing needs releasing here, because the next bind overwrites the text.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
