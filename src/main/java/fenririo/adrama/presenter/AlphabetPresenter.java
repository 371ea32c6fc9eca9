/*
 * Turns IconText items into focusable, icon-only ImageCardView tiles for a Leanback row or grid,
 * tinting each icon and changing the tile background when it is selected. onCreateViewHolder reads
 * the two background colors from resources into fields, builds the card and hides both of its text
 * views. onBindViewHolder loads the item's drawable into the card, and onUnbindViewHolder clears
 * its images. The anonymous card subclass calls back into setItemBackground, so every tile of one
 * presenter reads the same color fields.
 */
package fenririo.adrama.presenter;

import fenririo.adrama.R;
import fenririo.adrama.model.IconText;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

public class AlphabetPresenter extends Presenter {
    /**
     * Both colors stay white until onCreateViewHolder overwrites them from resources; each new
     * view holder reloads them, so all tiles use the latest loaded values.
     */
    private int selectedColor = Color.WHITE;
    private int defaultColor = Color.WHITE;

    private void setItemBackground(ImageCardView item, boolean selected) {
        item.setBackgroundColor(selected ? selectedColor : defaultColor);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        IconText iconText = ((IconText) item);
        Drawable icon = ResourcesCompat.getDrawable(viewHolder.view.getResources(), iconText.getDrawableId(), null);
        ImageCardView grid = (ImageCardView) viewHolder.view;

        grid.setMainImage(icon);
        grid.setTitleText(iconText.getText());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        defaultColor = ContextCompat.getColor(parent.getContext(), R.color.default_background);
        selectedColor = ContextCompat.getColor(parent.getContext(), R.color.primary);
        ImageCardView grid = new ImageCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                // The background is updated before the superclass records the selection, so the
                // color tracks every selection change of the tile.
                setItemBackground(this, selected);
                super.setSelected(selected);
            }
        };
        grid.setFocusable(true);
        grid.setFocusableInTouchMode(true);
        grid.setInfoVisibility(View.GONE);
        Resources resources = grid.getResources();
        grid.setMainImageDimensions(resources.getDimensionPixelSize(R.dimen.grid_item_width), resources.getDimensionPixelSize(R.dimen.grid_item_height));
        ImageView imageView = grid.findViewById(R.id.main_image);
        int padding = resources.getDimensionPixelSize(R.dimen.icon_item_padding);
        imageView.setPadding(padding, padding, padding, padding);
        // The tint replaces the drawable's own colors with the background color resource, so every
        // icon is drawn in that one color whatever its source art.
        imageView.setColorFilter(ContextCompat.getColor(parent.getContext(), R.color.background));

        TextView title = grid.findViewById(R.id.title_text);
        title.setVisibility(View.GONE);
        TextView content = grid.findViewById(R.id.content_text);
        content.setVisibility(View.GONE);
        // Starts the tile in its unselected color before any selection change arrives.
        setItemBackground(grid, false);
        return new ViewHolder(grid);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageCardView grid = (ImageCardView) viewHolder.view;
        grid.setBadgeImage(null);
        grid.setMainImage(null);
    }
}
