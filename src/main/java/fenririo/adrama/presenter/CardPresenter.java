/*
 * Presents Video items as poster cards with an English title and a Cantonese subtitle, loading the
 * poster image from its URL with Glide. onCreateViewHolder caches the normal and highlight colors
 * and a fallback poster drawable in fields, then builds a card whose setSelected override recolors
 * it. onBindViewHolder fills in the text and starts the image request, and onUnbindViewHolder
 * drops the images.
 */
package fenririo.adrama.presenter;

import fenririo.adrama.R;
import fenririo.adrama.model.Video;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class CardPresenter extends Presenter {
    private int selectedColor = Color.WHITE;
    private int defaultColor = Color.WHITE;
    /**
     * Glide shows this when a poster fails to load; it is set in onCreateViewHolder, which runs
     * before any bind.
     */
    private Drawable placeholderDrawable;

    private void setItemBackground(ImageCardView item, boolean selected) {
        int color = selected ? selectedColor : defaultColor;
        item.setBackgroundColor(color);
        // The info area under the image is colored too, so the title and subtitle share the card's
        // selection color.
        item.findViewById(R.id.info_field).setBackgroundColor(color);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Video video = (Video) item;
        ImageCardView card = (ImageCardView) viewHolder.view;

        card.setTitleText(video.getEnglishTitle());
        card.setContentText(video.getCantoneseTitle());
        // Without a URL, no request is made and the main image stays as the last unbind left it,
        // which is cleared.
        if (video.getCardImageUrl() != null) {
            RequestOptions options = new RequestOptions().error(placeholderDrawable);
            Glide.with(card.getContext())
                    .load(video.getCardImageUrl())
                    .apply(options)
                    .into(card.getMainImageView());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        defaultColor = ContextCompat.getColor(parent.getContext(), R.color.default_background);
        selectedColor = ContextCompat.getColor(parent.getContext(), R.color.primary);
        placeholderDrawable = ResourcesCompat.getDrawable(parent.getResources(), R.drawable.poster_empty, null);
        ImageCardView card = new ImageCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                setItemBackground(this, selected);
                super.setSelected(selected);
            }
        };
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        // The info area stays visible here, unlike in the icon presenters, because it carries both
        // titles.
        card.setInfoVisibility(View.VISIBLE);
        Resources resources = card.getResources();
        card.setMainImageDimensions(
				resources.getDimensionPixelSize(R.dimen.card_width),
                resources.getDimensionPixelSize(R.dimen.card_height));
        setItemBackground(card, false);
        return new ViewHolder(card);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageCardView card = (ImageCardView) viewHolder.view;
        card.setBadgeImage(null);
        card.setMainImage(null);
    }
}
