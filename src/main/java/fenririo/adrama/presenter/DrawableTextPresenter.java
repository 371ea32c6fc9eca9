/*
 * Renders IconText items as ImageCardView tiles that show a tinted icon above a centered title.
 * onCreateViewHolder sizes the card, pads and tints its image view and hides the content line.
 * onBindViewHolder loads the drawable by resource id and sets the text, and onUnbindViewHolder
 * clears the images. It keeps no state and applies no custom selection colors.
 */
package fenririo.adrama.presenter;

import fenririo.adrama.R;
import fenririo.adrama.model.IconText;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

public class DrawableTextPresenter extends Presenter {
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        IconText iconText = ((IconText) item);
        // Passing a null theme loads the drawable without resolving any theme attributes.
        Drawable icon = ResourcesCompat.getDrawable(viewHolder.view.getResources(), iconText.getDrawableId(), null);
        ImageCardView grid = (ImageCardView) viewHolder.view;

        grid.setMainImage(icon);
        grid.setTitleText(iconText.getText());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageCardView grid = new ImageCardView(parent.getContext());
        grid.setFocusable(true);
        grid.setFocusableInTouchMode(true);
        grid.setInfoVisibility(View.VISIBLE);
        Resources resources = grid.getResources();
        grid.setMainImageDimensions(resources.getDimensionPixelSize(R.dimen.grid_item_width), resources.getDimensionPixelSize(R.dimen.grid_item_height));
        ImageView imageView = grid.findViewById(R.id.main_image);
        int padding = resources.getDimensionPixelSize(R.dimen.icon_item_padding);
        // Equal padding on all four sides shrinks the icon inside the fixed image area.
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setColorFilter(ContextCompat.getColor(parent.getContext(), R.color.icon));

        TextView title = grid.findViewById(R.id.title_text);
        title.setGravity(Gravity.CENTER);
        TextView content = grid.findViewById(R.id.content_text);
        // Only the title line is used; the content line is set to GONE so it takes no space.
        content.setVisibility(View.GONE);
        return new ViewHolder(grid);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageCardView grid = (ImageCardView) viewHolder.view;
        grid.setBadgeImage(null);
        grid.setMainImage(null);
    }
}
