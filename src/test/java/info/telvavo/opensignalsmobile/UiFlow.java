package info.telvavo.opensignalsmobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import info.telvavo.opensignalsmobile.activities.MainActivity;
import info.telvavo.opensignalsmobile.managers.SharedPreferencesManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests of the app's screens do as a user: start the app, use the toolbar menu, pick a
 * scanned device, wait for the devices (stand-ins on their own threads) while the main looper
 * runs, read the saved files.
 */
public final class UiFlow {

    private UiFlow() {
    }

    public static MainActivity startMain() {
        return startMainController().get();
    }

    /**
     * The app started, with its controller for pausing, resuming or re-creating it.
     */
    public static ActivityController<MainActivity> startMainController() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SharedPreferencesManager.getInstance().setStartOnBoarding(false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    /**
     * The user's answer to a permission request, handed back the way the system does; no
     * names and no results when the user dismissed it.
     */
    public static void answerPermissions(MainActivity main, int requestCode, String[] names, int[] results) {
        Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        idle();
    }

    public static void select(Activity activity, int itemId) {
        activity.onOptionsItemSelected(new RoboMenuItem(itemId));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits, running the main looper, until the condition holds (at most 10 s).
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Waits until the recordings' file writers have written every row they were handed.
     */
    public static void written() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("FileHandlerThread") && looper.getThread().isAlive())
                shadowOf(looper).idle();
        }
    }

    public static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.view_pager);
    }

    /**
     * Scans and taps the device with this address in the list.
     */
    public static void chooseScannedDevice(MainActivity main, String address) throws InterruptedException {
        select(main, R.id.action_go_scan);
        ListView list = main.findViewById(R.id.list_view);
        waitFor(() -> position(list, address) >= 0);
        int position = position(list, address);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static int position(ListView list, String address) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView addressView = list.getAdapter().getView(i, null, list).findViewById(R.id.address_text_view);
            if (address.equals(addressView.getText().toString()))
                return i;
        }
        return -1;
    }

    /**
     * Opens the activity the app started for a result, lets the test act on it, and hands its
     * result back to the app.
     */
    public static <A extends Activity> A openStarted(MainActivity main, Class<A> activityClass) {
        ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
        return Robolectric.buildActivity(activityClass, started.intent).setup().get();
    }

    public static void returnResult(MainActivity main, Activity child) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /**
     * The data rows of the recording files in the data folder (and its session folders).
     */
    public static List<File> savedFiles() {
        List<File> files = new ArrayList<>();
        collect(new File(Environment.getExternalStorageDirectory(), SharedPreferencesManager.getInstance().getFolderName()), files);
        return files;
    }

    private static void collect(File folder, List<File> files) {
        File[] children = folder.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            if (child.isDirectory())
                collect(child, files);
            else
                files.add(child);
        }
    }

    /**
     * The tab-separated rows after the header, as numbers.
     */
    public static List<double[]> rows(File file) throws Exception {
        List<double[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath())) {
            if (line.startsWith("#") || line.trim().isEmpty())
                continue;
            String[] fields = line.trim().split("\t");
            double[] row = new double[fields.length];
            for (int i = 0; i < fields.length; i++) {
                row[i] = Double.parseDouble(fields[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * The first view of this kind in the tree below view, itself included.
     */
    public static <V extends View> V find(View view, Class<V> kind) {
        if (kind.isInstance(view))
            return kind.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), kind);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
