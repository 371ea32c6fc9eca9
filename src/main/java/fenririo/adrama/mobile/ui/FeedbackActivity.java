/*
 * A screen for writing feedback that hands subject and body to an email app chosen by the user,
 * addressed to the team address from RemoteConfig. Callers can prefill the form through the
 * SUBJECT and BODY intent extras. The toolbar's send action checks that both fields are filled and
 * then starts a share chooser.
 */
package fenririo.adrama.mobile.ui;

import fenririo.adrama.R;
import fenririo.adrama.service.RemoteConfig;
import fenririo.adrama.util.LocaleHelper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class FeedbackActivity extends AppCompatActivity {

    /**
     * Intent extra keys read by bindViews. They only take effect when both extras are present.
     */
    public static String SUBJECT = "subject";
    public static String BODY = "body";

    EditText subjectEdit;
    EditText contentEdit;
    TextView emailView;


    private void bindViews() {
        emailView = findViewById(R.id.txtEmail);
        subjectEdit = findViewById(R.id.edtTitle);
        contentEdit = findViewById(R.id.edtContent);

        String subject = getIntent().getStringExtra(SUBJECT);
        String body = getIntent().getStringExtra(BODY);

        // If only one of the two extras is given, neither field is prefilled.
        if (subject != null && body != null) {
            subjectEdit.setText(subject);
            contentEdit.setText(body);
        }
    }

    private void sendFeedback() {
        int errorMessage = -1;
        // Subject is checked first, so when both fields are empty only the missing-subject message
        // is shown.
        if (subjectEdit.getText().toString().isEmpty()){
            errorMessage = R.string.no_subject_message;
        }
        else if (contentEdit.getText().toString().isEmpty()){
            errorMessage = R.string.no_content_message;
        }

        if (errorMessage != -1){
            Toast.makeText(this, getString(errorMessage), Toast.LENGTH_SHORT).show();
            return;
        }


        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("vnd.android.cursor.dir/email");
        // EXTRA_EMAIL takes an array of recipients, so the single team address is wrapped in a
        // one-element array.
        String to[] = {RemoteConfig.getEmailTeam()};
        i.putExtra(Intent.EXTRA_EMAIL, to);
        i.putExtra(Intent.EXTRA_SUBJECT, subjectEdit.getText().toString());
        i.putExtra(Intent.EXTRA_TEXT, contentEdit.getText().toString());

        startActivity(Intent.createChooser(i, "To complete action choose:"));
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context through LocaleHelper before the activity uses it, which makes the
        // activity's resources follow that helper's locale.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._mobile_activity_feedback);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getString(R.string.feedback));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bindViews();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_feedback, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Up navigation closes this screen. The break then passes the item on to the
            // superclass as well.
            case android.R.id.home:
                finish();
                break;
            // Returns true directly, so the send action is not passed on to the superclass.
            case R.id.action_send:
                sendFeedback();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
