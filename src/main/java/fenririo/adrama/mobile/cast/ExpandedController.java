package fenririo.adrama.mobile.cast;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/**
 * Full-screen controller of the media being cast, opened from DetailActivity and from the cast
 * notification (CastOptionsProvider).
 */
public class ExpandedController extends ExpandedControllerActivity {
}
