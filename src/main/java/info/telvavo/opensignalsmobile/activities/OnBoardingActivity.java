/*
 * Shows the onboarding pages from OnBoardingContentFactory one at a time. The page field decides
 * both which content is shown and whether the button reads next or done. The next button moves
 * forward. On the last page that button calls done(), and so does the skip button on any page.
 * done() clears the start-onboarding preference and then closes the activity.
 */
package info.telvavo.opensignalsmobile.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.activities.base.help.OnBoardingContentFactory;
import info.telvavo.opensignalsmobile.managers.SharedPreferencesManager;

import java.util.HashMap;

/**
 * The pages shown on the first start, one after another; once they are done or skipped they are
 * not shown again.
 */
public class OnBoardingActivity extends AppCompatActivity {

    /**
     * Index of the shown page, counted from 0. Only showPage changes it.
     */
    private int page = 0;
    private TextView titleTextView;
    private ImageView imageView;
    private TextView textTextView;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        titleTextView = findViewById(R.id.onboarding_title_text_view);
        imageView = findViewById(R.id.onboarding_image_view);
        textTextView = findViewById(R.id.onboarding_text_text_view);
        nextButton = findViewById(R.id.onboarding_next_button);

        findViewById(R.id.onboarding_skip_button).setOnClickListener(v -> done());
        nextButton.setOnClickListener(v -> {
            // On the last index (numPages - 1) the button finishes instead of advancing. For
            // example, with 3 pages, pressing it on page 2 calls done().
            if (page == OnBoardingContentFactory.getNumPages() - 1) {
                done();
            } else {
                showPage(page + 1);
            }
        });
        showPage(0);
    }

    private void showPage(int position) {
        page = position;
        // The map holds resource ids under the factory's three keys. Each key must be present,
        // since its value is unboxed to an int resource id.
        HashMap<String, Integer> content = OnBoardingContentFactory.getOnBoardingContent(position);
        titleTextView.setText(content.get(OnBoardingContentFactory.ON_BOARDING_TITLE));
        imageView.setImageResource(content.get(OnBoardingContentFactory.ON_BOARDING_IMAGE));
        textTextView.setText(content.get(OnBoardingContentFactory.ON_BOARDING_TEXT));
        // Uses the same last-page test as the click handler, so the label reads done exactly when
        // a press will finish.
        nextButton.setText(position == OnBoardingContentFactory.getNumPages() - 1 ? R.string.onboarding_done : R.string.onboarding_next);
    }

    private void done() {
        // The preference is written before finish() so it is stored even though the activity is
        // closing.
        SharedPreferencesManager.getInstance().setStartOnBoarding(false);
        finish();
    }
}
