/*
 * Checks FeedbackActivity's send action. It requires a subject and then a message, reporting each
 * missing one in a toast. Only when both are filled does it hand the system a mail intent wrapped
 * in a chooser. Extras can prefill the form, but only when both a subject and a body are given.
 */
package fenririo.adrama.mobile.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import fenririo.adrama.R;
import fenririo.adrama.TestSupport;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Before
    public void setUp() {
        TestSupport.server();
        TestSupport.loadConfig(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private static FeedbackActivity open(Intent intent) {
        return Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    }

    // No mail app here: the test stops at the chooser the app hands to the system.
    @Test
    public void checksSubjectAndBodyThenOffersMailChooserToTeam() {
        FeedbackActivity a = open(new Intent());
        shadowOf(a).clickMenuItem(R.id.action_send);
        // The subject is checked first, so with both fields empty only its toast shows.
        assertEquals("Please enter a subject", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.edtTitle)).setText("Playback stops");
        shadowOf(a).clickMenuItem(R.id.action_send);
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());
        // No chooser is started while either field is empty.
        assertNull(shadowOf(a).getNextStartedActivity());
        ((EditText) a.findViewById(R.id.edtContent)).setText("Episode 2 freezes.");
        shadowOf(a).clickMenuItem(R.id.action_send);

        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The mail goes out as ACTION_SEND inside ACTION_CHOOSER, carrying the recipient address,
        // the subject and the message as the standard extras.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"team@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Playback stops", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Episode 2 freezes.", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void prefillsOnlyWithBothSubjectAndBody() {
        FeedbackActivity both = open(new Intent().putExtra(FeedbackActivity.SUBJECT, "Issue Feedback")
                .putExtra(FeedbackActivity.BODY, "Harbour Lights"));
        assertEquals("Issue Feedback", ((EditText) both.findViewById(R.id.edtTitle)).getText().toString());
        assertEquals("Harbour Lights", ((EditText) both.findViewById(R.id.edtContent)).getText().toString());
        FeedbackActivity one = open(new Intent().putExtra(FeedbackActivity.SUBJECT, "Issue Feedback"));
        // With only SUBJECT set, not even the title field is filled, so both extras are needed for
        // any prefill.
        assertEquals("", ((EditText) one.findViewById(R.id.edtTitle)).getText().toString());
    }
}
