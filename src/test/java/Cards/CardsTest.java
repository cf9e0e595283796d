/*
 * Runs the Cards program in-process against a temporary external storage folder. The first test
 * writes the service settings and a card setup, starts the watcher, drops a request file and polls
 * for its answer. The second test checks the helper that writes request files, for a folder that
 * exists and for one that does not. The settings and card setup are written before the Cards
 * object is created and watch is called.
 */
package Cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import DalneNia.CardsSetupHandler;

import MilaRa.Utility;

import QuasaLix.CardsSetup;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The Cards service program as it runs on its own: it watches its zenverel folder for request
 * files (name.inx) and answers each beside it (name.otx).
 */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    @Test
    public void droppedRequestFileIsAnsweredBesideIt() throws Exception {
        File external = RuntimeEnvironment.getTempDirectory().createIfNotExists("cards-service").toFile();
        // Makes Environment.getExternalStorageDirectory, used on the next line and by the program,
        // resolve to the temp folder.
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        File folder = new File(Environment.getExternalStorageDirectory(), "zenverel");
        folder.mkdirs();
        Files.write(new File(folder, "CardsService.cfg").toPath(), "<CardsService><Port>0</Port></CardsService>".getBytes("UTF-8"));
        CardsSetup setup = new CardsSetup();
        setup.gateway = "Demo";
        // The card setup, with only the gateway set, is saved through the same handler class that
        // DalneNia uses.
        new CardsSetupHandler().saveCardsInfo(setup.toXml());

        Cards cards = new Cards();
        // watch starts the folder listener. The finally block closes cards.listener so it does not
        // outlive the test.
        cards.watch();
        try {
            Files.write(new File(folder, "T1.inx").toPath(), ("<XML_FILE><XML_REQUEST><COMMAND>1</COMMAND><ACCT_NUM>4111111111111111</ACCT_NUM>"
                    + "<TRANS_AMOUNT>9.99</TRANS_AMOUNT></XML_REQUEST></XML_FILE>").getBytes("UTF-8"));
            File reply = new File(folder, "T1.otx");
            // Polls every 100 ms, up to 200 times (about 20 seconds), and stops as soon as T1.otx
            // exists. If the file never appears, readAllBytes below throws and the test fails.
            for (int i = 0; i < 200 && !reply.exists(); i++) {
                Thread.sleep(100);
            }
            String answer = new String(Files.readAllBytes(reply.toPath()), "UTF-8");
            assertEquals(answer, "APPROVED", Utility.getElement("RESULT", answer));
            // The answer carries a TROUTD that starts with D.
            assertTrue(Utility.getElement("TROUTD", answer).startsWith("D"));
            // Once the request is answered, neither the dropped T1.inx nor a T1.inp may remain in
            // the folder.
            assertFalse(new File(folder, "T1.inx").exists() || new File(folder, "T1.inp").exists());
        } finally {
            cards.listener.close();
        }
    }

    @Test
    public void aRequestFileThatCannotBeWrittenIsReportedAsNotWritten() throws Exception {
        File folder = RuntimeEnvironment.getTempDirectory().createIfNotExists("shva-request").toFile();
        File request = new File(folder, "T2.inx");
        String xml = "<XML_FILE><XML_REQUEST><COMMAND>1</COMMAND></XML_REQUEST></XML_FILE>";

        // The folder named missing is never created, so the helper returns false instead of
        // throwing. With an existing folder it returns true and writes the content unchanged.
        assertFalse(CardsUtilities.createSHVARequestFile(new File(new File(folder, "missing"), "T2.inx").getPath(), xml));
        assertTrue(CardsUtilities.createSHVARequestFile(request.getPath(), xml));
        assertEquals(xml, new String(Files.readAllBytes(request.toPath()), "UTF-8"));
    }
}
