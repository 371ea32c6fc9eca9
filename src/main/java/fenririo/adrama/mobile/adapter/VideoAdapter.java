package fenririo.adrama.mobile.adapter;

import fenririo.adrama.R;
import fenririo.adrama.mobile.ui.DetailActivity;
import fenririo.adrama.model.Video;
import fenririo.adrama.model.VideoCursorMapper;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 *
 * This adapter for RecyclerView is linked to a Cursor to get the required video data.
 */
public class VideoAdapter extends CursorRecyclerViewAdapter<VideoAdapter.ViewHolder> {

    private final Context context;
    private final Drawable placeholder;

    public VideoAdapter(Context context, Cursor cursor) {
        super(cursor);
        this.context = context;
        // The placeholder is loaded once and shared across all rows.
        placeholder = ContextCompat.getDrawable(context, R.drawable.poster_empty);
    }

    private void openDetail(Video video, View v) {
        Intent intent = new Intent(context, DetailActivity.class);
        // The Video is put in the intent as an extra, so it must be Serializable or Parcelable.
        intent.putExtra("video", video);
        context.startActivity(intent);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {

        // convert Cursor data to Video object
        VideoCursorMapper cursorMapper = new VideoCursorMapper();
        // This reads the row the base class has just positioned the cursor on. A new mapper is
        // created for each bind.
        final Video video = (Video) cursorMapper.convert(cursor);

        holder.txtTitle.setText(video.getEnglishTitle());
        holder.txtSubtitle.setText(video.getCantoneseTitle());
        // The lambda captures this row's Video. Rebinding a recycled holder replaces the listener.
        holder.rootView.setOnClickListener(v -> openDetail(video, v));

        // load the poster image
        RequestOptions options = new RequestOptions()
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(placeholder);

        // Loading into imgPoster replaces any earlier Glide request on that view, so a recycled
        // holder does not show the previous row's image. The placeholder is shown if the image
        // fails to load.
        Glide
                .with(context)
                .load(video.getCardImageUrl())
                .apply(options)
                .into(holder.imgPoster);
    }

    @Override
    public VideoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself.
        View view = LayoutInflater.from(context)
                .inflate(R.layout._mobile_video_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Provides a reference to the views for each individual data item.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imgPoster;
        public final TextView txtTitle;
        public final TextView txtSubtitle;
        /**
         * The whole item view is the click target.
         */
        final View rootView;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
            imgPoster = view.findViewById(R.id.imgPoster);
            txtTitle = view.findViewById(R.id.txtTitle);
            txtSubtitle = view.findViewById(R.id.txtSubtitle);
        }
    }
}
