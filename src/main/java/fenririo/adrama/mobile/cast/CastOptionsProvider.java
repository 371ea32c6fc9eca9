/*
 * Builds the Cast framework configuration from a receiver application ID read from a string
 * resource. Both the media notification and the expanded controller open ExpandedController. No
 * session providers beyond the default Cast one are added.
 */
package fenririo.adrama.mobile.cast;

import fenririo.adrama.R;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

	@Override
	public CastOptions getCastOptions(Context context) {
		NotificationOptions notificationOptions = new NotificationOptions
				.Builder()
				.setTargetActivityClassName(ExpandedController.class.getName())
				.build();

		CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
				.setNotificationOptions(notificationOptions)
				.setExpandedControllerActivityClassName(ExpandedController.class.getName())
				.build();

		// Ending a session also stops the receiver app on the Cast device instead of leaving it
		// running.
		return new CastOptions.Builder()
				.setReceiverApplicationId(context.getString(R.string.cast_id))
				.setCastMediaOptions(mediaOptions)
				.setStopReceiverApplicationWhenEndingSession(true)
				.build();
	}

	@Override
	public List<SessionProvider> getAdditionalSessionProviders(Context context) {
		// Null means no extra session providers are registered.
		return null;
	}

}
