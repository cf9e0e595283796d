package zenverel.mobile;

import static org.robolectric.Shadows.shadowOf;

import MilaRa.ZenveRelCore;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import java.io.File;
import java.time.Duration;
import java.util.Hashtable;

import licence.LicenseServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the app in its host, Robolectric, until it is stopped (Ctrl-C, or a shut down of the server):
 *
 *   mvn -q test -Dtest=ZenveRelHost -Dsurefire.failIfNoSpecifiedTests=false -Dzenverel.data=/path -Dzenverel.region=US
 *
 * External storage is the folder zenverel.data, so the server's files (zenverel/zenverel.cfg, the
 * database, logs) last from run to run. The host builds the activity ZenveRel and each service it
 * starts (and destroys a service that stops itself), and keeps the main looper turning. On the first
 * run (no zenverel/zenverel.cfg there) it chooses zenverel.region (US, UK, CA, CF or IL) on the
 * setup screen as a person would: ticks its box and presses Continue. Not named *Test, so plain
 * `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class ZenveRelHost {

    @Test
    public void run() throws Exception {
        String data = System.getProperty("zenverel.data", "");
        if (data.isEmpty()) {
            throw new IllegalArgumentException("Give the data folder: -Dzenverel.data=/path");
        }
        File folder = new File(data).getAbsoluteFile();
        folder.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
        ShadowLog.stream = System.out;
        boolean firstRun = !new File(folder, "zenverel/zenverel.cfg").exists();
        // The licence server of this machine (zenverel.cfg's LicenseHost/LicensePort): it refuses every query.
        new LicenseServerStandIn().start(9045);

        // A device has an ANDROID_ID; the licence check sends it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a3c9e0f1b2d4c6e");
        ActivityController<ZenveRel> activity = Robolectric.buildActivity(ZenveRel.class).setup();
        if (firstRun) {
            chooseRegion(activity.get(), System.getProperty("zenverel.region", ""));
        }

        ServiceController<ZenveRelService> service = null;
        int startId = 0;
        boolean announced = false;
        long stoppedAt = 0;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
                stoppedAt = System.currentTimeMillis();
                System.out.println("ZenveRel: the service has stopped");
            }
            Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (start != null) {
                if (service == null) {
                    service = Robolectric.buildService(ZenveRelService.class, start).create();
                    announced = false;
                }
                service.withIntent(start).startCommand(0, ++startId);
            }
            if (service != null && !announced && !service.get().startThread.isAlive()) {
                announced = true;
                ZenveRelCore core = service.get().core;
                System.out.println("ZenveRel: POS socket on port " + core.getServerPort() + ", web on port "
                        + (core.getWebServer() == null ? "(no web server)" : "" + core.getWebServer().getPort()));
            }
            // A shut down ends the host, unless the app starts its service again (a restart).
            if (service == null && stoppedAt > 0 && System.currentTimeMillis() - stoppedAt > 5000) {
                break;
            }
            Thread.sleep(50);
        }
        activity.pause().stop().destroy();
    }

    /**
     * Ticks the region's box on the setup screen and presses Continue.
     */
    static void chooseRegion(ZenveRel program, String region) {
        Hashtable names = new Hashtable();
        names.put("US", "United States");
        names.put("UK", "United Kingdom");
        names.put("CA", "Canada");
        names.put("CF", "Canada (French)");
        names.put("IL", "Israel");
        String name = (String) names.get(region.toUpperCase());
        if (name == null) {
            throw new IllegalArgumentException("First run: give the region, -Dzenverel.region=US, UK, CA, CF or IL");
        }
        View box = find(program.root, CheckBox.class, program.getLiteral(name));
        View button = find(program.root, Button.class, program.getLiteral("Continue"));
        box.performClick();
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The visible view of that class with that text, in the view tree under view.
     */
    static View find(View view, Class type, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view) && ((android.widget.TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
