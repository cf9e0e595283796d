package QuameNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import MilaRa.ZenveRelCore;
import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.Order;
import QuasaLix.Tender;

import android.util.Base64;

import iltax.TaxAuthorityStandIn;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zenverel.mobile.TestProgram;

/**
 * The back office's Israel tax authority routes against the started program, with the module
 * DataHandlers.IsraelTaxAuthorityHandler pointed at the authority's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ILTaxAuthorityTest {
    TaxAuthorityStandIn authority = new TaxAuthorityStandIn();

    @After
    public void stop() {
        TestProgram.stop();
        authority.stop();
    }

    void logIn(ZenveRelCore core) {
        ((ZenveRelWebServerNew) core.getWebServer()).addWebManagementUser("/127.0.0.1", WebBackOfficeTest.TOKEN, core.userLogin("ApAdmin"));
    }

    /** il-tax-login as the consent page's redirect reaches it: the code, and the company in state. */
    void link(String code) throws Exception {
        // The company number in URL-safe Base64 with no line breaks or padding holds no +, / or =
        // and can go into the query string as it is.
        String state = Base64.encodeToString("514772979".getBytes("UTF-8"), Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + TestProgram.webPort
                + "/data/il-tax-login?code=" + code + "&state=" + state).openConnection();
        // Redirects are not followed, so the route's own 301 is what the test reads, for a wrong
        // code as well as a right one.
        connection.setInstanceFollowRedirects(false);
        assertEquals(301, connection.getResponseCode());
    }

    @Test
    public void aSecondRunOfTheAuditFilesReplacesTheFirstAndWritesWholeCents() throws Exception {
        ZenveRelCore core = TestProgram.start("IL");
        logIn(core);
        assertTrue(WebBackOfficeTest.call("/data/save-receipt-settings", "invoiceMessage", "", "receiptSettings",
                "{\"name\":\"Corner Shop\",\"addressLine1\":\"514772979\",\"city\":\"Haifa\"}").json().getBoolean("success"));
        Order sale = TestProgram.cashSale("IL-AUDIT", "100", "IL3", "Falafel", 1, 19.99);
        sale.orderType = "Invoice";
        ((Tender) sale.tenderings.get(0)).type = "P";
        sale.dateInvoiced = new Timestamp(System.currentTimeMillis());
        core.saveOrderAndReturnNumber(sale.toXml(), "ADMIN", "100");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(sale.dateInvoiced);

        String data = null;
        // Both runs cover the same day, and data ends up holding the second run's BKMVDATA.TXT.
        for (int run = 0; run < 2; run++) {
            String page = WebBackOfficeTest.call("/data/create-audit-data", "startDay", today + " 00:00:00", "endDay", today + " 23:59:59")
                    .json().getString("auditData");
            // The folder is found in the returned page as any path that holds /OPENFRMT/ between
            // slashes and contains no quotes or angle brackets.
            Matcher folder = Pattern.compile("/[^<>\"]*/OPENFRMT/[^<>\"]*/").matcher(page);
            assertTrue(page, folder.find());
            data = new String(Files.readAllBytes(Paths.get(folder.group(), "BKMVDATA.TXT")), "ISO-8859-8");
        }
        // one run's records, not two (both runs of the same minute share the folder)
        assertEquals(data, data.indexOf("A100"), data.lastIndexOf("A100"));
        // 19.99 is written as 1999 cents
        assertTrue(data, data.contains("+00000000001999"));
        // In a double, 19.99 × 100 is 1998.9999999999998, so cutting it off instead of rounding
        // would write 1998. The amount is signed and zero-padded to fourteen digits.
        assertFalse(data, data.contains("+00000000001998"));
    }

    @Test
    public void aCodeLinksTheAccountAndTheAuditFilesOfThePeriodReachTheAuthority() throws Exception {
        // Without the module (a US store) the account is not linked.
        logIn(TestProgram.start("US"));
        // A US store runs without the module, so the status route reports the account as not
        // linked.
        assertFalse(WebBackOfficeTest.call("/data/get-il-tax-link-status").json().getBoolean("isLinked"));

        int port = authority.start(0);
        ZenveRelCore core = TestProgram.start("IL", "127.0.0.1:9047", "127.0.0.1:" + port);
        logIn(core);
        assertFalse(WebBackOfficeTest.call("/data/get-il-tax-link-status").json().getBoolean("isLinked"));

        authority.addCode("CONSENT-1");
        link("WRONG");
        assertFalse(WebBackOfficeTest.call("/data/get-il-tax-link-status").json().getBoolean("isLinked"));
        link("CONSENT-1");
        JSONObject status = WebBackOfficeTest.call("/data/get-il-tax-link-status").json();
        assertTrue(status.toString(), status.getBoolean("isLinked"));
        assertTrue(status.getBoolean("isAuditFilesUploadTokenValid"));
        assertEquals(89, status.getJSONObject("expiresIn").getInt("days"));
        // The tokens are kept (encrypted in the zenverel folder) from run to run.
        core = TestProgram.restart();
        logIn(core);
        assertTrue(WebBackOfficeTest.call("/data/get-il-tax-link-status").json().getBoolean("isLinked"));

        // A sale of today; the upload makes the files of today and answers their report.
        assertTrue(WebBackOfficeTest.call("/data/save-receipt-settings", "invoiceMessage", "", "receiptSettings",
                "{\"name\":\"Corner Shop\",\"addressLine1\":\"514772979\",\"city\":\"Haifa\"}").json().getBoolean("success"));
        Order sale = TestProgram.cashSale("IL-SALE", "100", "IL1", "Pita", 1, 11.70);
        sale.orderType = "Invoice";
        sale.dateInvoiced = new Timestamp(System.currentTimeMillis());
        core.saveOrderAndReturnNumber(sale.toXml(), "ADMIN", "100");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(sale.dateInvoiced);
        JSONObject sent = WebBackOfficeTest.call("/data/submit-il-audit-files", "caseNumber", "77", "startPeriod", today, "endPeriod", today).json();
        assertTrue(sent.toString(), sent.getBoolean("success"));
        assertTrue(sent.getString("html"), sent.getString("html").contains("Corner Shop"));
        String ini = new String(authority.getFiles().get("514772979/77/INI.TXT"), "UTF-8");
        // INI.TXT holds the period start and end as yyyyMMdd side by side, so a one-day period
        // shows the same date twice.
        assertTrue(ini, ini.contains(today.replace("-", "") + today.replace("-", "")));
        String data = new String(authority.getFiles().get("514772979/77/BKMVDATA.TXT"), "UTF-8");
        assertTrue(data, data.startsWith("A100") && data.contains("IL1"));
        // A further sale of today goes with the next upload.
        sale = TestProgram.cashSale("IL-SALE-2", "100", "IL2", "Hummus", 1, 9.00);
        sale.orderType = "Invoice";
        sale.dateInvoiced = new Timestamp(System.currentTimeMillis());
        core.saveOrderAndReturnNumber(sale.toXml(), "ADMIN", "100");
        sent = WebBackOfficeTest.call("/data/submit-il-audit-files", "caseNumber", "77", "startPeriod", today, "endPeriod", today).json();
        assertTrue(sent.toString(), sent.getBoolean("success"));
        data = new String(authority.getFiles().get("514772979/77/BKMVDATA.TXT"), "UTF-8");
        assertTrue(data, data.contains("IL2"));
        // A day without sales makes no files: refused, nothing sent (not the files of today's run).
        sent = WebBackOfficeTest.call("/data/submit-il-audit-files", "caseNumber", "78", "startPeriod", "2020-01-10", "endPeriod", "2020-01-10").json();
        assertFalse(sent.toString(), sent.getBoolean("success"));
        assertEquals("No audit files were created for this period", sent.getString("errorMessage"));
        assertFalse(authority.getFiles().toString(), authority.getFiles().containsKey("514772979/78/INI.TXT"));
    }

    @Test
    public void anOrdinarySaleWithoutAnInvoiceOrderTypeIsWrittenToTheAuditFiles() throws Exception {
        ZenveRelCore core = TestProgram.start("IL");
        logIn(core);
        assertTrue(WebBackOfficeTest.call("/data/save-receipt-settings", "invoiceMessage", "", "receiptSettings",
                "{\"name\":\"Corner Shop\",\"addressLine1\":\"514772979\",\"city\":\"Haifa\"}").json().getBoolean("success"));
        // no order type: documented by its tenders and lines, a paid sale as 320
        Order sale = TestProgram.cashSale("IL-PLAIN", "100", "IL4", "Shawarma", 1, 25.00);
        ((Tender) sale.tenderings.get(0)).type = "P";
        sale.dateInvoiced = new Timestamp(System.currentTimeMillis());
        core.saveOrderAndReturnNumber(sale.toXml(), "ADMIN", "100");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(sale.dateInvoiced);

        String page = WebBackOfficeTest.call("/data/create-audit-data", "startDay", today + " 00:00:00", "endDay", today + " 23:59:59")
                .json().getString("auditData");
        Matcher folder = Pattern.compile("/[^<>\"]*/OPENFRMT/[^<>\"]*/").matcher(page);
        assertTrue(page, folder.find());
        String data = new String(Files.readAllBytes(Paths.get(folder.group(), "BKMVDATA.TXT")), "ISO-8859-8");
        // The C100 record must hold eighteen digits followed by 320, and (?s) lets .* cross line
        // breaks.
        assertTrue(data, data.contains("IL4") && data.matches("(?s).*C100\\d{18}320.*"));
    }
    @Test
    public void theHeshinRecordsOfTheMoveinExportAreWhereHeshinPrmDeclaresThem() throws Exception {
        ZenveRelCore core = TestProgram.start("IL");
        logIn(core);
        // a customer with a 5 percent discount and a seven-digit postal code, and a sale to it in a reset of till 100
        JSONObject form = new Customer().toJson();
        form.put("id", "IL-C1");
        form.put("first", "Dana");
        form.put("zip", "3109601");
        form.put("discountItemId", "IL-DISC");
        form.put("discount", 5);
        assertEquals(200, WebBackOfficeTest.call("/data/save-customer", "customer", form.toString()).status);
        Item bagel = new Item();
        bagel.code = "IL5";
        bagel.description = "Bagel";
        assertTrue(core.saveNewItem(bagel));
        Order sale = TestProgram.cashSale("IL-MOVEIN", "100", "IL5", "Bagel", 1, 8.00);
        sale.customer = core.getCustomerByCode("IL-C1");
        sale.dateInvoiced = new Timestamp(System.currentTimeMillis());
        core.saveOrderAndReturnNumber(sale.toXml(), "ADMIN", "100");
        // The Z-out of till 100 puts the sale into a reset.
        core.updateZOutData("100", "8.00");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(sale.dateInvoiced);

        // The route answers a zip; heshin.dat and heshin.prm are read from it as ISO-8859-8, and
        // any other entry is skipped.
        WebBackOfficeTest.Reply zip = WebBackOfficeTest.call("/data/generate-movein-report", "fromDate", today + " 00:00", "toDate", today + " 23:59");
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body));
        String records = null, prm = null;
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            if (entry.getName().equals("heshin.dat")) {
                records = new String(in.readAllBytes(), "ISO8859_8");
            } else if (entry.getName().equals("heshin.prm")) {
                prm = new String(in.readAllBytes(), "ISO8859_8");
            }
        }
        // the prm's first line is the length of each record, its line ending included, and its last field ends the record
        String[] lines = prm.split("\r\n");
        int length = Integer.parseInt(lines[0]);
        // The lookbehind splits after each CRLF and keeps it, so each record's length counts its
        // line ending. The test expects two records.
        String[] customers = records.split("(?<=\r\n)");
        assertEquals(records, 2, customers.length);
        for (String customer : customers) {
            assertEquals(customer, length, customer.length());
        }
        int last = 0;
        // Each later prm line gives a 1-based start and end column, and the largest end must be
        // the record length less the two-byte line ending.
        for (int i = 1; i < lines.length; i++) {
            last = Math.max(last, Integer.parseInt(lines[i].split(" ")[1]));
        }
        assertEquals(prm, length - 2, last);
        // line 24 of the prm is the customer's discount, in percent
        String[] discount = lines[23].split(" ");
        // substring(start - 1, end) turns 1-based inclusive columns into Java's range, so columns
        // 10 to 14 would give indexes 9 to 13. Here the result is 5.000 after trimming.
        assertEquals(prm, "5.000", customers[0].substring(Integer.parseInt(discount[0]) - 1, Integer.parseInt(discount[1])).trim());
    }
}
