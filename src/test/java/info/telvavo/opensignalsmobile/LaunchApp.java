/*
 * Starts the app's launcher activity inside Robolectric on a phone prepared beforehand, then
 * prints its visible view tree and saves a PNG of it. start installs four device objects, adds
 * three sensors to the shadow SensorManager and puts the fused location client in mock mode before
 * the activity is built, so all of these are in place while it sets up. dump walks the decor view
 * recursively only after the main looper has been idled, so the sizes and texts it prints come
 * from the laid-out screen.
 */
package info.telvavo.opensignalsmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;

import info.telvavo.standins.BITalinoBleStandIn;
import info.telvavo.standins.BITalinoStandIn;
import info.telvavo.standins.BiosignalspluxBleStandIn;
import info.telvavo.standins.BiosignalspluxStandIn;
import info.telvavo.standins.StandIns;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * Not a unit test (surefire does not pick up this name): Start runs it to start the app. The
 * device stand-ins are put in reach, the phone given sensors and a location, the launcher activity
 * of the manifest is started, its view tree printed and drawn to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class LaunchApp {

    @Test
    public void start() throws Exception {
        // All four devices are installed before the activity is built, so they are already present
        // while it sets up; each pairs an address with a name.
        StandIns.install(new BiosignalspluxStandIn("00:07:80:4D:2E:76", "biosignalsplux"));
        StandIns.install(new BiosignalspluxBleStandIn("00:07:80:0F:30:C1", "gestureplux"));
        StandIns.install(new BITalinoStandIn("20:16:07:18:17:02", "BITalino-17-02"));
        StandIns.install(new BITalinoBleStandIn("20:16:07:18:17:03", "BITalino-17-03"));

        Application app = RuntimeEnvironment.getApplication();
        // the phone's own sensors, and a location for its GPS
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LIGHT}) {
            // addSensor registers one sensor of each listed type on the SensorManager shadow; the
            // app can list these and register listeners for them.
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(type));
        }
        Location location = new Location("fused");
        location.setLatitude(38.7223);
        location.setLongitude(-9.1393);
        // Mock mode is switched on before setMockLocation; the location carries only latitude and
        // longitude, with no altitude or time.
        LocationServices.getFusedLocationProviderClient(app).setMockMode(true);
        LocationServices.getFusedLocationProviderClient(app).setMockLocation(location);
        // The package manager builds the launch intent from the manifest's launcher entry; if
        // there is no such entry it returns null, and the next line then throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Starting " + launcher.getName() + " (application " + app.getClass().getName() + ")");
        // setup runs create, start, post-create, resume and visible in order; idling the main
        // looper afterwards runs whatever the activity posted during those steps.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();

        View decor = activity.getWindow().getDecorView();
        dump(decor, "");
        // The system property start.screenshot overrides the output path; without it the PNG goes
        // to target/start.png, relative to the working directory.
        File out = new File(System.getProperty("start.screenshot", "target/start.png"));
        // The bitmap takes the decor view's laid-out size; at xhdpi (density 2) a window filling
        // w411dp-h891dp is 822 by 1782 pixels, while a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // getAbsoluteFile comes first because a bare relative name such as start.png has no parent
        // and would give null here.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void dump(View view, String indent) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextView and its subclasses, buttons included, get their text quoted after the
        // size.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level adds two spaces, so the decor view's children print indented by two
                // and their children by four.
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
