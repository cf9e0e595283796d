/*
 * Starts the program with a cloud data module pointed at a MariaDB database and checks, over a
 * JDBC connection of the test's own, the rows that module writes there. The program's module and
 * the test's connection share one URL and login, so both see the same tables. Each test takes a
 * location code built from the clock, so rows left by earlier runs never match its queries. The
 * tests poll with waitForRow and do not expect a row at once after invoiceOrder returns. The last
 * test also calls the web back office's cloud reports for the location it wrote.
 */
package DraneRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import MilaRa.ZenveRelCore;
import QuameNix.WebBackOfficeTest;
import QuameNix.ZenveRelWebServerNew;
import QuasaLix.Order;

import zenverel.mobile.TestProgram;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cloud copy of the sales in the MariaDB database that .ci/run starts on this machine
 * (database accupos_zenverel, user zenverel); the test reads it back over JDBC.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudDataAccessTest {
    static final String URL = "jdbc:mariadb://127.0.0.1:3306/accupos_zenverel";

    /**
     * Stops the program after each test so that the next test's start begins with a fresh core.
     */
    @After
    public void tearDown() {
        TestProgram.stop();
    }

    /** The first row the query finds within 20 seconds (its table may not be made yet), or null. */
    static ResultSet waitForRow(PreparedStatement query) throws Exception {
        // 200 tries with a 100 ms sleep after each failed one bounds the wait at about 20 seconds.
        for (int i = 0; i < 200; i++) {
            try {
                ResultSet rs = query.executeQuery();
                // Returns the set positioned on its first row, so callers read columns from it
                // without calling next themselves.
                if (rs.next())
                    return rs;
                rs.close();
            } catch (SQLException e) {
                // Only a missing-table error is retried, since the tables may not have been made
                // yet; any other SQL error is thrown at once.
                if (!e.getMessage().contains("doesn't exist"))
                    throw e;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** The program with the cloud link to this machine's MariaDB under location. */
    static ZenveRelCore startWithCloud(String location) throws Exception {
        // The location becomes the module's CloudLocation attribute, which keys every row the
        // tests look up.
        return TestProgram.start("US", "<Module>Outputs.EmailReceipt</Module>",
                "<Module>Outputs.EmailReceipt</Module>\n<Module dbDriver=org.mariadb.jdbc.Driver Url=" + URL
                        + " UseSSL=false CloudUser=zenverel CloudPassword=zenverel CloudLocation=" + location
                        + ">DraneRelAccess.CloudDataAccess</Module>");
    }

    @Test
    public void closedSaleReachesTheCloudDatabaseUnderItsLocation() throws Exception {
        // Each run has a location of its own, since the database outlives it.
        String location = "T" + System.currentTimeMillis();
        ZenveRelCore core = startWithCloud(location);
        try (Connection cloud = DriverManager.getConnection(URL, "zenverel", "zenverel")) {
            // The start makes the tables if need be and enters the location.
            PreparedStatement query = cloud.prepareStatement("Select * from Locations where LocationCode = ?");
            query.setString(1, location);
            assertNotNull("the location was not entered", waitForRow(query));

            // Quantity 2 at 2.50 each, which is why the tender row below must hold 5.00.
            Order sale = TestProgram.cashSale("CLOUD-1", "Till1", "COFFEE", null, 2, 2.50);
            assertTrue(core.invoiceOrder(sale.toXml(), "ADMIN", "Till1", "", ""));

            query = cloud.prepareStatement("Select * from apcshead where LocationCode = ? and OrderID = ?");
            query.setString(1, location);
            query.setString(2, "CLOUD-1");
            ResultSet head = waitForRow(query);
            assertNotNull("the sale did not reach the cloud", head);
            assertNotNull(head.getTimestamp("DateInvoiced"));
            // The head row's Key is what the item rows carry as HeadKey and the tender rows as
            // Tran.
            int key = head.getInt("Key");
            assertTrue(head.getInt("InvNum") > 0);

            query = cloud.prepareStatement("Select ItemID, Quantity from apcsitem where LocationCode = ? and HeadKey = ?");
            query.setString(1, location);
            query.setInt(2, key);
            ResultSet item = waitForRow(query);
            assertEquals("COFFEE", item.getString("ItemID"));
            assertEquals(2.0, item.getDouble("Quantity"), 0.001);
            query = cloud.prepareStatement("Select Code, Amount from apcstend where LocationCode = ? and Tran = ?");
            query.setString(1, location);
            query.setInt(2, key);
            ResultSet paid = waitForRow(query);
            assertEquals("CS", paid.getString("Code"));
            assertEquals(5.00, paid.getDouble("Amount"), 0.001);
        }
    }

    @Test
    public void syncStampsOnlyItsOwnLocation() throws Exception {
        String location = "T" + System.currentTimeMillis();
        String other = "O" + System.currentTimeMillis();
        ZenveRelCore core = startWithCloud(location);
        try (Connection cloud = DriverManager.getConnection(URL, "zenverel", "zenverel")) {
            PreparedStatement query = cloud.prepareStatement("Select * from Locations where LocationCode = ?");
            query.setString(1, location);
            assertNotNull("the location was not entered", waitForRow(query));
            // Another store that shares the cloud database and has not synced yet.
            PreparedStatement insert = cloud.prepareStatement("INSERT INTO Locations (LocationCode, Version) values (?,?)");
            insert.setString(1, other);
            insert.setString(2, "1");
            // The other location is entered with no LastUpdateTimeStamp, the state of a store that
            // has not synced.
            insert.executeUpdate();

            Order sale = TestProgram.cashSale("CLOUD-2", "Till1", "COFFEE", null, 1, 2.50);
            assertTrue(core.invoiceOrder(sale.toXml(), "ADMIN", "Till1", "", ""));
            query = cloud.prepareStatement("Select * from Locations where LocationCode = ? and LastUpdateTimeStamp is not null");
            query.setString(1, location);
            assertNotNull("the sync did not stamp its location", waitForRow(query));

            query = cloud.prepareStatement("Select LastUpdateTimeStamp from Locations where LocationCode = ?");
            query.setString(1, other);
            ResultSet rs = query.executeQuery();
            assertTrue(rs.next());
            // The other store's stamp is still null, so the sync's update touched only the row of
            // its own location.
            assertNull(rs.getTimestamp("LastUpdateTimeStamp"));
            // Removed by hand, since the database outlives the run and would otherwise collect
            // these rows.
            insert = cloud.prepareStatement("DELETE FROM Locations where LocationCode = ?");
            insert.setString(1, other);
            insert.executeUpdate();
        }
    }

    @Test
    public void theCloudReportsOfALocationAreServed() throws Exception {
        String location = "R" + System.currentTimeMillis();
        ZenveRelCore core = startWithCloud(location);
        ((ZenveRelWebServerNew) core.getWebServer()).addWebManagementUser("/127.0.0.1", WebBackOfficeTest.TOKEN, core.userLogin("ApAdmin"));
        try (Connection cloud = DriverManager.getConnection(URL, "zenverel", "zenverel")) {
            // 2 at 600.00 each gives the 1,200.00 cash total the tender chart is checked for.
            Order sale = TestProgram.cashSale("CLOUD-2", "Till1", "COFFEE", null, 2, 600.00);
            assertTrue(core.invoiceOrder(sale.toXml(), "ADMIN", "Till1", "", ""));
            PreparedStatement query = cloud.prepareStatement("Select * from apcstend where LocationCode = ?");
            query.setString(1, location);
            // The reports are read only after the tender row has arrived, or they could find
            // nothing for the location.
            assertNotNull("the sale did not reach the cloud", waitForRow(query));
        }
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        long day = 24L * 60 * 60 * 1000;
        // One day either side of now, at minute precision, so the sale just made falls inside the
        // report window.
        String from = minutes.format(System.currentTimeMillis() - day);
        String to = minutes.format(System.currentTimeMillis() + day);

        // The tender chart plots the cash total of 1,200.00 as one number.
        String tenders = WebBackOfficeTest.call("/data/cloud-report", "reportName", "tender-total-summary",
                "selectedLocations", location, "fromDate", from, "toDate", to).text();
        assertTrue(tenders, tenders.contains("data: [1200.0]"));
        // The hours report is served though this cloud database gives it no lines.
        String hours = WebBackOfficeTest.call("/data/cloud-report", "reportName", "sales-by-hour",
                "selectedLocations", location, "fromDate", from, "toDate", to).text();
        assertTrue(hours, hours.contains("<title>Cloud Data Sales By Hour</title>") && !hours.contains("{ShowTotalBlock}"));
    }
}
