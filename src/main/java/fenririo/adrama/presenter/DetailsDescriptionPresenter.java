/*
 * Fills the title, subtitle and body of a Leanback details header from a Video, building the
 * subtitle from the category, the release year and the saved current episode.
 */
package fenririo.adrama.presenter;

import fenririo.adrama.R;
import fenririo.adrama.model.Video;
import fenririo.adrama.util.VideoHelper;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter {
	@SuppressLint("SimpleDateFormat")
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy");

	@Override
	protected void onBindDescription(ViewHolder viewHolder, Object item) {
		Context context = viewHolder.view.getContext();
		Video video = (Video) item;
		if (video != null) {
			String currentEpisodeText = "";
			// The episode part is added only for positive values; for example, category "Drama", a
			// release in 2015 and episode 3 give "Drama - 2015 - " followed by the current_episode
			// string filled with "3".
			if (VideoHelper.getCurrentEpisode(context, video.getKey()) > 0) {
				String episode = String.valueOf(VideoHelper.getCurrentEpisode(context, video.getKey()));
				currentEpisodeText = " - " + context.getString(R.string.current_episode, episode);
			}
			String subtitle = video.getCategory() + " - " + dateFormat.format(new Date(video.getRelease())) + currentEpisodeText;

			viewHolder.getTitle().setText(video.getTitle());
			viewHolder.getSubtitle().setText(subtitle);
			viewHolder.getBody().setText(video.getDescription());
		}
	}
}
