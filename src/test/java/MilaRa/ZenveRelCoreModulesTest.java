/*
 * Tests how the core starts from a zenverel.cfg written to external storage. start writes the text
 * it is given and then starts a new core, so each test decides the full file contents; the @After
 * method stops the core that was started last. The tests cover the shipped UK configuration with a
 * bad module line added, reading Settings again after the file is rewritten, client configurations
 * kept by name, and a registration reply saved in encrypted form.
 */
package MilaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The core's start: zenverel.cfg from external storage, its Settings and its modules.
 */
@RunWith(RobolectricTestRunner.class)
public class ZenveRelCoreModulesTest {
    private ZenveRelCore core = null;

    private ZenveRelCore start(String config) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "zenverel");
        folder.mkdirs();
        Utility.writeXml(new File(folder, "zenverel.cfg").getAbsolutePath(), config);
        core = new ZenveRelCore(RuntimeEnvironment.getApplication());
        core.start();
        return core;
    }

    @After
    public void stop() {
        if (core != null) {
            core.stop();
        }
    }

    @Test
    public void theShippedConfigurationStartsAndABadLineIsReported() throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("configs/UK/zenverel.cfg");
        String config = new String(in.readAllBytes(), "UTF-8");
        in.close();
        // A Module line naming a class that does not exist is put ahead of the shipped UK file.
        // The core still starts and reports that name in its Exception log.
        start("<Module>Nowhere.MissingModule</Module>\r\n" + config);

        assertEquals("UK", core.getCountry());
        assertNotNull(core.localData);
        assertTrue(core.hasWithVat2TaxCalculator());
        assertNotNull(core.userSessionHandler);
        assertNotNull(core.emailReceiptHandler);
        assertTrue(core.getLogFile("Exception").contains("Nowhere.MissingModule"));
        // Starting the core creates the data/AccuPOS folder under zenverel.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "zenverel/data/AccuPOS").exists());
    }

    @Test
    public void settingsCountryAnswersAndIsReadAgainAfterAnUpdate() throws Exception {
        start("<Settings Country=IL PrintReportsRTL=true></Settings>\r\n");
        assertEquals("IL", core.getCountry());
        assertTrue(core.getPrintReportsRTL());

        // The file is rewritten first, and setCountry("") then makes getCountry return CA from the
        // new Settings. PrintReportsRTL becomes false because the new file no longer sets it.
        core.updateZenveRelConfigFile("<Settings Country=CA></Settings>\r\n");
        core.setCountry("");
        assertEquals("CA", core.getCountry());
        assertFalse(core.getPrintReportsRTL());
    }

    @Test
    public void clientConfigurationsStayInTheZenveRelFolder() throws Exception {
        start("<Settings Country=US></Settings>\r\n");
        assertTrue(core.updateClientConfiguration("Till1", "<Settings NoAutoGratuity=true></Settings>"));
        assertTrue(core.getClientConfiguration("Till1").contains("NoAutoGratuity=true"));
        assertTrue(core.getConfigFiles().contains("Till1"));
        assertNull(core.getClientConfiguration("Till2"));
        // A name that climbs out of the folder with "../" is refused and returns false.
        assertFalse(core.updateClientConfiguration("../outside", "x"));
        assertTrue(core.removeClientConfiguration("Till1"));
        assertNull(core.getClientConfiguration("Till1"));
    }

    @Test
    public void aSavedRegistrationIsKeptEncryptedAndAPlainOneIsRefused() throws Exception {
        start("<Settings Country=US></Settings>\r\n");
        String reply = "<Result><Status>Good</Status></Result><Code>30</Code>";
        core.saveRegistrationReply(reply);
        File saved = new File(Environment.getExternalStorageDirectory(), "zenverel/Registration.dat");
        assertFalse(Utility.getXml(saved.getAbsolutePath()).contains("Good"));
        assertEquals(reply, core.getSavedRegistration());

        // Once the encrypted file is overwritten with the plain reply, getSavedRegistration
        // returns an empty string instead of the reply.
        Utility.writeXml(saved.getAbsolutePath(), reply);
        assertEquals("", core.getSavedRegistration());
    }
}
