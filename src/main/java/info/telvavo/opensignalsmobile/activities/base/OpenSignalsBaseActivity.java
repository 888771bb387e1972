package info.telvavo.opensignalsmobile.activities.base;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities: a progress bar with a message, whose views each activity takes
 * from its own layout.
 */
public abstract class OpenSignalsBaseActivity extends AppCompatActivity {

    protected final String TAG = getClass().getSimpleName();

    protected LinearLayout progressLinearLayout;
    protected TextView progressMessage;

    public void showProgressBar(String message) {
        progressMessage.setText(message);
        progressLinearLayout.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressLinearLayout.setVisibility(View.GONE);
    }
}
