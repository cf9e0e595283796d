package DataHandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import MilaRa.ZenveRelCore;

import netreports.NetReportsStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zenverel.mobile.TestProgram;

/**
 * NetReportServer logs the station in to the NetReports service when the program starts.
 */
@RunWith(RobolectricTestRunner.class)
public class NetReportServerTest {
    private NetReportsStandIn netReports = null;

    @After
    public void stop() {
        TestProgram.stop();
        if (netReports != null) {
            netReports.stop();
        }
    }

    private ZenveRelCore start(String url) throws Exception {
        // The last module text is the first with a NetReportServer line added, carrying company
        // C-17, station Front and the given URL.
        return TestProgram.start("US", "<Module>Outputs.EmailReceipt</Module>",
                "<Module>Outputs.EmailReceipt</Module>\n<Module CompanyId=C-17 StationId=Front Url=" + url + ">DataHandlers.NetReportServer</Module>");
    }

    @Test
    public void theStationLogsInWithTheServersPort() throws Exception {
        netReports = new NetReportsStandIn("C-17");
        netReports.start(0);
        ZenveRelCore core = start(netReports.getLoginUrl());

        assertEquals("" + TestProgram.posPort, netReports.stations.get("Front"));
        assertTrue(core.hasNetReportServer());
    }

    @Test
    public void aServerThatCannotBeReachedLeavesNoNetReportServer() throws Exception {
        // freePort gives a port nothing listens on, so the login cannot connect.
        ZenveRelCore core = start("http://127.0.0.1:" + TestProgram.freePort() + "/cgi-bin/WebReports2/stationLogin.pl");

        assertFalse(core.hasNetReportServer());
    }
}
