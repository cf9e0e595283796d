package zenverel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import MilaRa.Utility;
import MilaRa.ZenveRelCore;
import QuameNix.ZenveRelWebServerNew;
import QuasaLix.Till;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The started program asks the licence server (here the stand-in, which refuses) and runs
 * unlicensed: the features the licence restricts are refused, the others served.
 */
@RunWith(RobolectricTestRunner.class)
public class UnlicensedProgramTest {

    @After
    public void tearDown() {
        TestProgram.stop();
    }

    static String get(String path) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", TestProgram.webPort)) {
            socket.setSoTimeout(30000);
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes("UTF-8"));
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                reply.write(buffer, 0, count);
            }
            return reply.toString("UTF-8");
        }
    }

    @Test
    public void refusedLicenceRefusesTheZOutButServesTheXOut() throws Exception {
        ZenveRelCore core = TestProgram.start("US");
        String serial = core.getSerialNumber();

        // The core checks the licence on a thread of its own; the handler's answer for a restricted
        // feature stays empty until the registration server has answered.
        long until = System.currentTimeMillis() + 20000;
        while (core.getLicenseFor("UpdateZOutData").isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        boolean asked = false;
        for (String query : TestProgram.licenseServer.getReceived()) {
            asked |= Utility.getElement("SerialNumber", query).equals(serial);
        }
        assertTrue(asked);
        assertFalse(core.isRegistered());
        assertEquals("Invalid", Utility.getElement("Status", core.getLicenseFor("UpdateZOutData")));
        assertFalse(core.hasLicenseFor("AccuSHIFT"));

        Till till = new Till();
        till.name = "Till1";
        assertTrue(core.updateTill(till));
        // A manager's back office session (the browser's login encrypts with the app's key).
        ((ZenveRelWebServerNew) core.getWebServer()).addWebManagementUser("/127.0.0.1", "T0KEN", core.getUser("ADMIN"));
        String zOut = get("/data/get-z-out-report?token=T0KEN&selectedTill=Till1");
        assertTrue(zOut, zOut.contains("Invalid Serial Number"));
        String xOut = get("/data/get-x-out-report?token=T0KEN&selectedTill=Till1");
        assertTrue(xOut, xOut.contains("200 OK") && xOut.contains("Till1"));
    }
}
