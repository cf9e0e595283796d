/*
 * Drives the ZenveRel activity under Robolectric through the first-run setup (the region boxes,
 * and the Nayax sign-in checked against a NayaxStandIn) and through status and shut-down requests
 * to a server that TestProgram starts. Views are found and clicked with ZenveRelHost's find and
 * chooseRegion, as a person would press them. Each test checks its results in the zenverel.cfg
 * text of the ZenveRel folder and in the services the application asked Robolectric to start. The
 * @After method stops TestProgram and any Nayax server after every test.
 */
package zenverel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import MilaRa.Utility;
import MilaRa.ZenveRelCore;
import QuasaLix.NayaxAuth;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.time.Duration;

import nayax.NayaxStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The activity: the first run's region setup (plain and Nayax) and its requests to the running
 * server over the POS socket.
 */
@RunWith(RobolectricTestRunner.class)
public class ZenveRelTest {
    /**
     * Only the Nayax test sets this; stop() skips it while it is null, so the other tests need not
     * create one.
     */
    NayaxStandIn nayax = null;

    @After
    public void stop() {
        // Called after every test, whether or not that test started the server.
        TestProgram.stop();
        if (nayax != null) {
            nayax.stop();
        }
    }

    /**
     * The tests only look for key=value text in the result, such as Country=UK or Flavour=Nayax,
     * with contains.
     */
    static String config() {
        return Utility.getXml(new File(ZenveRel.getZenveRelFolder(), "zenverel.cfg").getAbsolutePath());
    }

    static void assertServiceStarted() {
        // getNextStartedService takes the oldest start request off Robolectric's list, so each
        // call uses one up; with none it gives null, and getComponent then fails with a
        // NullPointerException instead of an assertion.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ZenveRelService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void theRegionChosenOnTheSetupScreenIsLaidDownAndTheServiceStarted() {
        // setup() creates, starts, resumes and shows the activity, so the setup screen's view tree
        // is in place before chooseRegion searches it.
        ZenveRel program = Robolectric.buildActivity(ZenveRel.class).setup().get();
        assertTrue(program.inSetup);
        // chooseRegion maps UK to the box text United Kingdom, clicks it and Continue, then idles
        // the main looper so that the work those clicks posted runs before the asserts.
        ZenveRelHost.chooseRegion(program, "UK");

        assertTrue(config().contains("Country=UK"));
        assertTrue(new File(ZenveRel.getZenveRelFolder(), "ZenveRelHtmlNew").isDirectory());
        assertServiceStarted();
    }

    @Test
    public void continueWithNoRegionTickedLaysDownTheUSConfiguration() {
        ZenveRel program = Robolectric.buildActivity(ZenveRel.class).setup().get();
        // The button is found by the plain text Continue, not through getLiteral as chooseRegion
        // does it.
        ZenveRelHost.find(program.root, Button.class, "Continue").performClick();

        // No box was ticked, yet the written configuration must carry Country=US.
        assertTrue(config().contains("Country=US"));
        assertServiceStarted();
    }

    @Test
    public void theNayaxSetupChecksTheSignInAndTheVPOSSerialWithNayax() throws Exception {
        // The server knows one user (store1/secret) and one device serial (VP1001); the three
        // rounds below try a wrong password, then an unknown serial, then both right.
        nayax = new NayaxStandIn();
        nayax.start(0);
        nayax.addUser("store1", "secret");
        nayax.addDevice("VP1001");
        // commit writes synchronously, so the Flavour and the server's URL are stored before the
        // activity is built and reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("zenverel", Context.MODE_PRIVATE).edit()
                .putString("Flavour", "Nayax").putString("NayaxUrl", nayax.getUrl()).commit();
        ZenveRel program = Robolectric.buildActivity(ZenveRel.class).setup().get();
        NayaxSetupScreen screen = program.nayaxSetupScreen;
        View done = ZenveRelHost.find(program.root, Button.class, "Continue");

        screen.nayaxUserEditView.setText("store1");
        screen.nayaxPswdEditView.setText("wrong");
        screen.nayaxDeviceSerialNumberEditView.setText("VP1001");
        done.performClick();
        // Continue's checks run on a thread of their own, so the alert exists only after
        // awaitNayaxSetup has joined it and run what it posted.
        awaitNayaxSetup();
        assertEquals("Nayax Credentials Invalid", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // A refused sign-in writes no zenverel.cfg, so the next attempt is still a first run.
        assertFalse(new File(ZenveRel.getZenveRelFolder(), "zenverel.cfg").exists());

        screen.nayaxPswdEditView.setText("secret");
        screen.nayaxDeviceSerialNumberEditView.setText("VP9999");
        done.performClick();
        awaitNayaxSetup();
        assertEquals("Invalid Serial Number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(new File(ZenveRel.getZenveRelFolder(), "zenverel.cfg").exists());

        screen.nayaxDeviceSerialNumberEditView.setText("VP1001");
        // The stand-in answers under its lock: while the test holds it, Nayax holds its answer and the UI thread stays free.
        synchronized (nayax) {
            done.performClick();
            assertTrue(screen.isShowing());
        }
        // Leaving the synchronized block lets the Nayax server answer; the join and idle then run
        // the result that closes the screen.
        awaitNayaxSetup();
        assertFalse(screen.isShowing());
        assertTrue(config().contains("Flavour=Nayax"));
        assertServiceStarted();
        NayaxAuth kept = program.readNayaxAuthValues();
        assertEquals("VP1001", kept.getMachineSerialNumber());
        assertFalse(kept.token.isEmpty());
        // The count covers the requests of all three attempts, not only the last one.
        assertEquals(5, nayax.getReceived().size());
    }

    /**
     * Waits for the checks that Continue on NayaxSetupScreen started, then runs what they posted
     * to the UI thread.
     */
    static void awaitNayaxSetup() throws Exception {
        // getAllStackTraces gives the threads alive at this moment: a check that has already ended
        // needs no join, and every thread with that name is joined, whichever click started it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ZenveRelNayaxSetup")) {
                thread.join();
            }
        }
        // Runs what the finished checks posted to the UI thread, such as the alert or the closing
        // of the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusAndShutDownGoToTheServerOverThePOSSocket() throws Exception {
        // TestProgram.start brings the server up for region US and returns its core; the assert
        // below ties TestProgram.posPort to the port that core reports.
        ZenveRelCore core = TestProgram.start("US");
        int posPort = TestProgram.posPort;
        assertEquals(posPort, core.getServerPort());
        // The licence stand-in refuses, so the update the licence server would announce is set
        // where the licence check keeps it.
        Object licence = ReflectionHelpers.getField(core, "licenseHandler");
        // With the flag set and the year "28", the status must show the line Update Available:
        // ZenveRel 2028, as asserted below.
        ReflectionHelpers.setField(licence, "serverUpdatesAvailable", true);
        ReflectionHelpers.setField(licence, "serverUpdateYear", "28");
        ZenveRel program = Robolectric.buildActivity(ZenveRel.class).setup().get();

        String shown = showsAfterRefresh(program, "ZenveRel 2027");
        assertTrue(shown, shown.contains(":" + posPort));
        assertTrue(shown, shown.contains("Update Available: ZenveRel 2028\n"));
        // With serviceRestarting set, the whole status text must be exactly ZenveRel restarting
        // ..., with no port or update line after it.
        ReflectionHelpers.setField(core, "serviceRestarting", true);
        assertEquals("ZenveRel restarting ...", showsAfterRefresh(program, "ZenveRel restarting"));

        program.shutDownService();
        // The service stops itself on its own time, so this polls up to 200 times 50 ms, about 10
        // seconds, before the assert that follows.
        for (int i = 0; i < 200 && !shadowOf(TestProgram.service()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(TestProgram.service()).isStoppedBySelf());
        // The log file must still be there after the shut down.
        assertNotNull(core.getLogFile("ZenveRelLog.txt"));
    }

    /**
     * Reads the status until it starts with start, for at most 100 rounds; the last text is
     * returned even when it never matched, so the caller's assert message shows what was on
     * screen.
     */
    static String showsAfterRefresh(ZenveRel program, String start) throws Exception {
        String shown = "";
        for (int i = 0; i < 100 && !shown.startsWith(start); i++) {
            // Each round moves the main looper on by a tenth of STATUS_INTERVAL, so about ten
            // rounds pass per status refresh.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ZenveRel.STATUS_INTERVAL / 10));
            Thread.sleep(50);
            shown = program.statusView.getText().toString();
        }
        return shown;
    }
}
