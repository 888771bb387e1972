/*
 * Checks MainActivity's screens and dialogs under Robolectric: onboarding on the first start, the
 * help topics, the about screen, settings read back through SharedPreferencesManager, an update
 * prompt driven by a properties file in the app's files folder, a scan across pause and resume,
 * and a save dialog that survives re-creation. Most tests build the activity through the private
 * start helper, which idles the main looper so posted work has run before anything is asserted.
 * Menu items are fired through select, which idles the looper in the same way after each item.
 */
package info.telvavo.opensignalsmobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.UiFlow;
import info.telvavo.opensignalsmobile.fragments.WelcomeFragment;
import info.telvavo.opensignalsmobile.managers.SharedPreferencesManager;
import info.telvavo.opensignalsmobile.utils.SaveDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The current test's application, used for string resources and for its files folder.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startsOnWelcomeAndShowsTheOnboardingOnlyOnTheFirstStart() {
        // The flag is set before start, so it is already true when the activity first reads it.
        SharedPreferencesManager.getInstance().setStartOnBoarding(true);
        MainActivity main = start();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.view_pager) instanceof WelcomeFragment);
        // getNextStartedActivity consumes the intent, so the same call on the second activity
        // below sees only what that activity itself started.
        Intent onBoarding = shadowOf(main).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), onBoarding.getComponent().getClassName());

        OnBoardingActivity pages = Robolectric.buildActivity(OnBoardingActivity.class, onBoarding).setup().get();
        TextView title = pages.findViewById(R.id.onboarding_title_text_view);
        assertEquals(app.getString(R.string.title_getting_started), title.getText().toString());
        // Six clicks, for pages 1 through 6, bring the title to title_start; one more click then
        // finishes the activity.
        for (int page = 1; page < 7; page++) {
            pages.findViewById(R.id.onboarding_next_button).performClick();
        }
        assertEquals(app.getString(R.string.title_start), title.getText().toString());
        pages.findViewById(R.id.onboarding_next_button).performClick();
        assertTrue(pages.isFinishing());

        // The second start must start no activity, so after the pages were completed the
        // onboarding is not shown again.
        assertNull(shadowOf(start()).getNextStartedActivity());
    }

    @Test
    public void helpShowsTheQuestionsOfTheChosenTopic() {
        MainActivity main = start();
        select(main, R.id.action_help);
        LinearLayout questions = main.findViewById(R.id.faq_container_linear_layout);
        // Topic 0's questions are shown first, and the numbering inside the text starts at 1.
        assertEquals("1. How do I connect to a device?", questionText(questions, 0));

        RecyclerView topics = main.findViewById(R.id.item_list);
        // Position 2 is the third topic; its effect is read only after the main looper has been
        // idled.
        topics.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The container is looked up again after the click; the third topic holds three questions.
        questions = main.findViewById(R.id.faq_container_linear_layout);
        assertEquals(3, questions.getChildCount());
        assertEquals("2. How do I use the digital outputs?", questionText(questions, 1));
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity main = start();
        select(main, R.id.action_about);
        // Version code 1 is also the value that theSameVersion test writes to the properties file
        // to get no prompt.
        assertEquals("Version 1.0 (build 1)", ((TextView) main.findViewById(R.id.version_text_view)).getText().toString());
    }

    @Test
    public void folderAndPrefixSetInSettingsAreUsedForTheFiles() {
        // SettingsActivity is built on its own, with no MainActivity; EditTextPreference.setText
        // persists each value, and the assertions read the values back through
        // SharedPreferencesManager.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
        ((EditTextPreference) fragment.findPreference("folder_name")).setText("Trials");
        ((EditTextPreference) fragment.findPreference("file_prefix")).setText("subject7");

        assertEquals("Trials", SharedPreferencesManager.getInstance().getFolderName());
        assertEquals("subject7", SharedPreferencesManager.getInstance().getFilePrefix());
        // This test never sets save-to-file, so the assertion checks the value in effect without
        // any change.
        assertTrue(SharedPreferencesManager.getInstance().isSaveFileEnabled());
    }

    @Test
    public void aNewerVersionOnTheServerBringsTheUpdatePrompt() throws Exception {
        // The served version code 2 is greater than the app's 1, which brings the prompt during
        // start.
        serveRemoteConfig("info_telvavo_opensignalsmobile_current_version_code=2\n");
        start();
        // getLatestDialog returns null if no dialog was shown; the cast expects the androidx
        // AlertDialog.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.update_dialog_message),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theSameVersionOnTheServerOrNoServerBringsNoPrompt() throws Exception {
        // First without any properties file, then with a version code equal to the app's own.
        start();
        assertNull(ShadowDialog.getLatestDialog());

        serveRemoteConfig("info_telvavo_opensignalsmobile_current_version_code=1\n");
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    private void serveRemoteConfig(String properties) throws Exception {
        // The file has to be in the app's files folder before start, under the name
        // remote_config.properties, holding a key=value line.
        try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), "remote_config.properties"))) {
            writer.write(properties);
        }
    }

    @Test
    public void aScanPausedAndResumedRunsItsWholeTime() {
        // The shadow adapter is switched on before the app starts, so the scan runs with Bluetooth
        // enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<MainActivity> controller = UiFlow.startMainController();
        MainActivity main = controller.get();
        select(main, R.id.action_go_scan);
        // Five seconds of the scan pass on the main looper's clock, then pause and resume restart
        // it.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        controller.pause().resume();

        // nothing is found; the banner that says so comes ten seconds after the scan's new start
        View banner = main.findViewById(R.id.warning_banner_scan);
        // After six more seconds, eleven have passed since the first start but only six since the
        // resume, so the banner is still gone; four more make ten since the resume, and the banner
        // shows.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(View.GONE, banner.getVisibility());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void theSaveDialogKeepsItsTextsWhenTheScreenIsMadeAgain() {
        ActivityController<MainActivity> controller = UiFlow.startMainController();
        // The dialog receives its texts through the constructor; the test checks that the dialog
        // rebuilt after recreate still shows the location and the size.
        new SaveDialog("Saved in", "OpenSignals/2026-01-05_10-00-00", "Size", "12 kB")
                .show(controller.get().getSupportFragmentManager(), "save dialog");
        UiFlow.idle();

        // recreate destroys and rebuilds the activity; the idle that follows runs the work posted
        // by the restored dialog fragment.
        controller.recreate();
        UiFlow.idle();
        // The dialog is looked up by the tag given to show, on the new activity's fragment
        // manager.
        SaveDialog again = (SaveDialog) controller.get().getSupportFragmentManager().findFragmentByTag("save dialog");
        assertEquals("OpenSignals/2026-01-05_10-00-00", ((TextView) again.getDialog().findViewById(R.id.save_loc_text)).getText().toString());
        assertEquals("12 kB", ((TextView) again.getDialog().findViewById(R.id.file_size_text)).getText().toString());
    }

    private MainActivity start() {
        // Unlike UiFlow.startMainController, this start neither mounts external storage nor clears
        // the onboarding flag, so the flag set in the first test takes effect.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static void select(MainActivity main, int itemId) {
        // RoboMenuItem carries only the id, and the activity dispatches on it as if the toolbar
        // item had been tapped.
        main.onOptionsItemSelected(new RoboMenuItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String questionText(LinearLayout questions, int index) {
        // Each child of the container is one question row with its own question_text_view.
        return ((TextView) questions.getChildAt(index).findViewById(R.id.question_text_view)).getText().toString();
    }
}
