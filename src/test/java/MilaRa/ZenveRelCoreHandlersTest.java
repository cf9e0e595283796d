/*
 * Tests that the core keeps the QuickBooks Online credentials across restarts. start writes a
 * minimal US zenverel.cfg into the zenverel folder on external storage, then builds and starts a
 * core; the @After method stops whichever core was started last. The test sets the values,
 * confirms that QBOAuth.dat does not hold the access token as plain text, and reads the realm and
 * refresh token back after a restart. After a disconnect and another restart, no credentials are
 * left.
 */
package MilaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import QuasaLix.QBOAuth;

import android.os.Environment;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The accounting credentials the core keeps for the QuickBooks Online pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ZenveRelCoreHandlersTest {
    private ZenveRelCore core = null;

    private ZenveRelCore start() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "zenverel");
        folder.mkdirs();
        Utility.writeXml(new File(folder, "zenverel.cfg").getAbsolutePath(), "<Settings Country=US></Settings>\r\n");
        core = new ZenveRelCore(RuntimeEnvironment.getApplication());
        core.start();
        return core;
    }

    @After
    public void stop() {
        // core is still null if a test failed before start was called.
        if (core != null) {
            core.stop();
        }
    }

    @Test
    public void qboTokensSurviveARestartEncryptedAndGoOnDisconnect() throws Exception {
        start().setQBOAuthValues("realm-1", "access-token-1", "refresh-token-1", 3600, 8726400);
        core.stop();

        String stored = Utility.getXml(new File(Environment.getExternalStorageDirectory(), "zenverel/QBOAuth.dat").getAbsolutePath());
        assertFalse(stored.contains("access-token-1"));

        QBOAuth auth = start().getQBOAuth();
        assertEquals("realm-1", auth.realmId);
        assertEquals("refresh-token-1", auth.refreshToken);
        assertEquals(true, auth.hasValues());

        core.qboDisconnect();
        core.stop();
        assertNull(start().getQBOAuth());
    }
}
