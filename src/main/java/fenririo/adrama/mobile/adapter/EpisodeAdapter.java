/*
 * Shows one list row per episode, where each item pairs an episode number with a boolean flag. The
 * flag picks the download button's tint and icon and is reported back when the button is clicked.
 * getView recycles rows and rebinds the text, colour and both click listeners on every call.
 * Clicks are forwarded to the two callbacks given at construction rather than handled here.
 */
package fenririo.adrama.mobile.adapter;

import fenririo.adrama.R;
import fenririo.adrama.model.Callback;
import fenririo.adrama.model.Video;
import fenririo.adrama.util.VideoHelper;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.Map;

public class EpisodeAdapter extends ArrayAdapter<Map.Entry<Integer, Boolean>> {
    private final boolean showDownloadButton;
    private final Video video;
    private final Callback<Integer> onEpisodeClick;
    private final Callback<Pair<Integer, Boolean>> onDownloadClick;

    public EpisodeAdapter(@NonNull Context context, Video video, boolean showDownloadButton,
                          Callback<Integer> onEpisodeClick, Callback<Pair<Integer, Boolean>> onDownloadClick) {
        // Resource id 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's built-in view creation.
        super(context, 0);
        this.video = video;
        this.onEpisodeClick = onEpisodeClick;
        this.onDownloadClick = onDownloadClick;
        this.showDownloadButton = showDownloadButton;
    }

    private void notifyDownloadClicked(int episode, boolean notDownloaded, View v) {
        onDownloadClick.run(Pair.create(episode, notDownloaded));
    }

    private void notifyEpisodeClicked(int episode, View v) {
        onEpisodeClick.run(episode);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled row is reused as is. It cannot keep the previous episode's values, because
        // the text, colour, button state and listeners are all set again below.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout._mobile_episode_item, null);
        }

        // The value is unboxed into a boolean, so entries must not hold null.
        Map.Entry<Integer, Boolean> entry = getItem(position);
        int episode = entry.getKey();
        boolean notDownloaded = entry.getValue();

        TextView txtEpisode = convertView.findViewById(R.id.txtEpisode);
        txtEpisode.setText(getContext().getString(R.string.episode_title, String.valueOf(episode)));

        // highlight the episode that is currently being watched
        txtEpisode.setTextColor(VideoHelper.getCurrentEpisode(getContext(), video.getKey()) == episode
                ? ContextCompat.getColor(getContext(), R.color.primary) : ContextCompat.getColor(getContext(), R.color.primary_text));

        final ImageButton btnDownload = convertView.findViewById(R.id.btnDownload);
        if (showDownloadButton) {
            btnDownload.setVisibility(View.VISIBLE);
            // A true flag gives the first tint with the cloud-check icon, and false gives the
            // second tint with the outline icon. The same flag is sent as the Pair's second value
            // on click.
            btnDownload.setColorFilter(notDownloaded ? 0xFF42A5F5 : 0xFFBDBDBD);
            btnDownload.setImageResource(notDownloaded ? R.drawable.ic_cloud_check : R.drawable.ic_cloud_outline);
            btnDownload.setOnClickListener(v -> notifyDownloadClicked(episode, notDownloaded, v));
        } else {
            // GONE rather than INVISIBLE, so the row reserves no space for the button.
            btnDownload.setVisibility(View.GONE);
        }

        // The whole row reports only the episode number. The button consumes its own clicks, so
        // tapping it does not also fire this listener.
        convertView.setOnClickListener(v -> notifyEpisodeClicked(episode, v));

        return convertView;
    }
}
