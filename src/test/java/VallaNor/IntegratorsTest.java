/*
 * Runs each accounting integrator end to end under Robolectric against a local service object that
 * plays the accounting side. Most tests follow the same path: start the program through
 * TestProgram with the integrator's module line, seed the service, call importInventoryRequest and
 * check the imported Item, save a cash sale, close the till with updateZOutData, pass the returned
 * sequence to exportSalesRequest, then inspect what the service received and what the integrator
 * log holds. Some integrators work on their own thread, so those tests poll with waitFor before
 * asserting. The log file is deleted before every test and the program is stopped after every
 * test, so logged() sees only the current test's records. The last few tests build XML record
 * classes directly and check how they read and write their text.
 */
package VallaNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import MelneTro.Employee;
import MelneTro.PayPeriodInfo;
import MelneTro.TimeDetail;
import MilaRa.Utility;
import MilaRa.ZenveRelCore;
import QuasaLix.CompanySetupInfo;
import QuasaLix.Customer;
import QuasaLix.CustomerTerm;
import QuasaLix.IntegratorLogMessage;
import QuasaLix.Item;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.Reset;
import QuasaLix.Tender;
import QuasaLix.TenderCode;
import QuasaRen.InventoryItem;
import QuasaRen.ReceivingSession;
import QuasaRen.Vendor;
import QuameNix.WebBackOfficeTest;
import QuameNix.ZenveRelWebServerNew;

import accounting.fileproxy.FileProxy;
import accounting.priority.PriorityService;
import accounting.quickbooks.WebConnector;
import accounting.rivhit.RivhitService;
import accounting.sage50.PtAdapter;
import accounting.sagelive.SageLiveService;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import zenverel.mobile.TestProgram;

/**
 * Each accounting integrator as its module line starts it, against the stand-in of its accounting
 * software: a day's sale goes out, an item comes in, and the status log tells of both.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class IntegratorsTest {
    /**
     * Given to TestProgram.start in both module arguments; start places the integrator's line
     * after it, separated by a newline, so every program these tests start carries this module
     * beside the integrator.
     */
    private static final String MODULE = "<Module>Outputs.EmailReceipt</Module>";

    /**
     * Deleting the log file first means logged() can only match records written by the current
     * test; File.delete simply returns false when there is no file yet.
     */
    @Before
    public void clearLog() {
        new File(IntegratorLogMessage.LOG_FILE_NAME).delete();
    }

    /**
     * JUnit runs this after each test whether it passed or failed, so a program started or
     * restarted by one test is stopped before the next test starts its own.
     */
    @After
    public void stop() {
        TestProgram.stop();
    }

    /**
     * moduleLine is one Module element naming the integrator class, with its settings as
     * attributes, and it is placed after MODULE.
     */
    private static ZenveRelCore start(String moduleLine) throws Exception {
        return TestProgram.start("US", MODULE, MODULE + "\n" + moduleLine);
    }

    /** A sale of two of an item at 2.50 paid in cash, closed as the POS closes it. */
    private static void saveSale(ZenveRelCore core, String till, String itemId) {
        // Two units at 2.50 make a 5.00 sale, which is why the callers close the till with "5.00".
        Order sale = TestProgram.cashSale("SALE-1", till, itemId, null, 2, 2.50);
        // The order goes through invoiceOrder as the XML the POS sends, under the ADMIN user and
        // the given till; the last two arguments are left empty.
        assertTrue(core.invoiceOrder(sale.toXml(), "ADMIN", till, "", ""));
    }

    /** A sale of one of an item at 2.50 paid with the tender, closed and exported as the day's sales of the till. */
    private static void exportSale(ZenveRelCore core, String invoice, String tenderCode) {
        // One unit of TEA at 2.50 on till 100, so the till is closed with "2.50" below.
        Order sale = TestProgram.cashSale(invoice, "100", "TEA", null, 1, 2.50);
        ((Tender) sale.tenderings.get(0)).code = tenderCode;
        // Before invoicing, the first tender's code is replaced with the caller's code. The
        // exported day then carries that tender, for example "AR" for the customer account or "CS"
        // in the tests that follow.
        assertTrue(core.invoiceOrder(sale.toXml(), "ADMIN", "100", "", ""));
        // updateZOutData returns the reset's sequence, which goes straight into exportSalesRequest
        // for the same till.
        assertTrue(core.exportSalesRequest(core.updateZOutData("100", "2.50"), "100", true));
    }

    /** Waits up to 30 s for what an integrator's own thread does. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // There are at most 300 checks with 100 ms sleeps between them, about 30 s in all. The
        // loop stops as soon as done returns true.
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(100);
        }
        // done is called once more and asserted, so a timeout fails the test as an assertion
        // rather than running on.
        assertTrue(done.call());
    }

    /** Whether the status log (as core.getIntegratorLog reads it) holds a record of the action with that status. */
    private static boolean logged(ZenveRelCore core, String action, String status) {
        // Reads whatever status log the integrator has written so far.
        String log = core.getIntegratorLog();
        // A null log is treated as an empty string, and the null check in the loop covers
        // getElementList returning no list.
        Vector records = Utility.getElementList("IntegratorMessage", log == null ? "" : log);
        for (int i = 0; records != null && i < records.size(); i++) {
            // Each IntegratorMessage element is parsed into its action and status. Both must match
            // exactly, and the first matching record ends the search.
            IntegratorLogMessage record = new IntegratorLogMessage((String) records.get(i));
            if (record.action.equals(action) && record.status.equals(status)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void quickBooksDesktopGivesItsItemsAndGetsTheDaysSalesThroughTheWebConnector() throws Exception {
        // The port is picked free at run time and shared by the module line and the WebConnector,
        // so both ends meet on it.
        int port = TestProgram.freePort();
        // The CompanyFilePath attribute matches the path the WebConnector is built with below.
        ZenveRelCore core = start("<Module Port=" + port + " CompanyFilePath=C:\\Company.qbw CountryCode=US>VallaNor.ZenveRelQBWebIntegrator</Module>");
        WebConnector qb = new WebConnector("C:\\Company.qbw");
        // The auto-run interval is an hour, far longer than the test, so the sessions that matter
        // are the explicit runSession calls.
        qb.setAutoRunMillis(3600000);
        qb.start(port);
        // One non-inventory item record is seeded: name TEA, description, price 3.00 and a sales
        // account.
        qb.add("ItemNonInventoryRet", "<Name>TEA</Name><SalesOrPurchase><Desc>Green tea</Desc><Price>3.00</Price>"
                + "<AccountRef><FullName>Sales</FullName></AccountRef></SalesOrPurchase>");

        // The import is only requested here; the item reaches the store through the session run on
        // the next line, and it is read only after that.
        assertTrue(core.importInventoryRequest());
        qb.runSession();
        Item tea = core.getItemByCode("TEA");
        assertEquals("Green tea", tea.description);
        assertEquals(3.00, tea.price1, 0.001);

        saveSale(core, "100", "TEA");
        // The 5.00 closing total matches the two teas at 2.50 saved just above. The sales go out
        // on the next session.
        core.updateZOutData("100", "5.00");
        qb.runSession();
        qb.stop();
        // Exactly one sales receipt must arrive for the day, carrying the item's name and the 5.00
        // amount.
        Vector receipts = qb.getObjects("SalesReceiptRet");
        assertEquals(1, receipts.size());
        String receipt = (String) receipts.get(0);
        assertTrue(receipt, receipt.contains("<FullName>TEA</FullName>") && receipt.contains("<Amount>5.00</Amount>"));
        // the cash goes from the tender's account to the clearing account
        String journal = (String) qb.getObjects("JournalEntryRet").get(0);
        assertTrue(journal, journal.contains("Undeposited Funds"));
        // This integrator logs the names of the response messages it handles, with the status
        // "Info".
        assertTrue(logged(core, "ItemQueryRs", "Info") && logged(core, "SalesReceiptAddRs", "Info"));
    }

    @Test
    public void sage50GivesItsItemsAndGetsTheDaysSalesThroughItsAdapter() throws Exception {
        // The company, user and password match the Company, UserName and UserPassword attributes
        // of the module line.
        PtAdapter sage = new PtAdapter("Bakery", "admin", "secret");
        // Started on port 0; the port actually used is read back with getPort for the module line.
        sage.start(0);
        ZenveRelCore core = start("<Module Hostname=127.0.0.1 Port=" + sage.getPort()
                + " Company=Bakery UserName=admin UserPassword=secret>VallaNor.ZenveRelPTIntegrator</Module>");
        // The item's GLSaleAccount "4000" is one of the accounts seeded next.
        sage.add("GetItems", "<Item><ItemID>TEA</ItemID><GUID>0123456789abcdef</GUID><ItemClass>0</ItemClass><ItemIsInactive>0</ItemIsInactive>"
                + "<ItemDescription>Green tea</ItemDescription><PriceLevel1Amount>3.00</PriceLevel1Amount><GLSaleAccount>4000</GLSaleAccount></Item>");
        // Each account's id is also used as its description. The list covers the item's sales
        // account, the clearing account and the tender summary account.
        String[] accounts = {"4000", "Undeposited Funds", "Tender Summary"};
        for (int i = 0; i < accounts.length; i++) {
            sage.add("GetGLAccounts", "<Account><AccountID>" + accounts[i] + "</AccountID><AccountDescription>" + accounts[i] + "</AccountDescription></Account>");
        }
        sage.add("GetTaxCodes", "<TaxCode><ID>POS TAX</ID><Description>Sales tax</Description></TaxCode>");

        // the company list asked for at the start carries the program's version inside the request
        Vector received = sage.getReceived();
        String companies = "";
        for (int i = 0; i < received.size(); i++) {
            if (Utility.getElement("Action", (String) received.get(i)).equals("GetCompanyInfoList"))
                companies = (String) received.get(i);
        }
        // The version is read from a ZenveRelVer element nested inside the ApRequest element, and
        // it must equal core.getVersion().
        assertEquals(companies, core.getVersion(), Utility.getElement("ZenveRelVer", Utility.getElement("ApRequest", companies)));

        assertTrue(core.importInventoryRequest());
        Item tea = core.getItemByCode("TEA");
        assertEquals("Green tea", tea.description);
        assertEquals(3.00, tea.price1, 0.001);

        saveSale(core, "100", "TEA");
        int sequence = core.updateZOutData("100", "5.00");
        assertTrue(core.exportSalesRequest(sequence, "100", true));
        // The last request the adapter received is the one the sales export sent.
        String sent = (String) sage.getReceived().lastElement();
        assertEquals("ImportSales", Utility.getElement("Action", sent));
        // The request must name the item in quotes and carry the 5.00 amount written as "-5.00".
        assertTrue(sent, sent.contains("\"TEA\"") && sent.contains("-5.00"));
        // This integrator logs the adapter's action names with the status "OK".
        assertTrue(logged(core, "GetItems", "OK") && logged(core, "ImportSales", "OK"));

        // an export that breaks off (here on a sale of an item the store does not have) is not
        // sent, and its reset stays unsent to accounting
        assertTrue(core.invoiceOrder(TestProgram.cashSale("SALE-2", "100", "COFFEE", null, 1, 3.00).toXml(), "ADMIN", "100", "", ""));
        // This sequence belongs to the COFFEE sale alone, 1 × 3.00, an item that was never
        // imported.
        int failed = core.updateZOutData("100", "3.00");
        // The export reports failure, and the check just below shows that no ImportSales request
        // followed it.
        assertFalse(core.exportSalesRequest(failed, "100", true));
        sage.stop();
        String last = (String) sage.getReceived().lastElement();
        assertFalse(last, Utility.getElement("Action", last).equals("ImportSales"));
        // Finds the reset whose sequence came from the failed close. It must still be marked as
        // not sent.
        POSDataContainer resets = core.getResets();
        Reset reset = null;
        for (int i = 0; i < resets.size(); i++) {
            if (((Reset) resets.get(i)).sequence == failed)
                reset = (Reset) resets.get(i);
        }
        assertFalse(reset.sentToAccounting);
    }

    @Test
    public void anAdapterBehindTheFileProxyGivesItsItemsAndGetsTheDaysSales() throws Exception {
        // Started on port 0 like the other services; the module line takes the port from getPort.
        FileProxy proxy = new FileProxy();
        proxy.start(0);
        // ActionLogLimit=10 is set here and left out in the times escaping test further down.
        ZenveRelCore core = start("<Module FileProxyHost=127.0.0.1 FileProxyPort=" + proxy.getPort() + " ActionLogLimit=10>VallaNor.VallaNorViaProxy</Module>");
        String items = "<Inventory><items><item><itemId>TEA</itemId><itemName>TEA</itemName><ItemDescription>Green tea</ItemDescription>"
                + "<itemSalesPrice1>3.00</itemSalesPrice1><itemGLSalesAccount>4000</itemGLSalesAccount><active>true</active></item></items></Inventory>";
        // The integrator reads its items from the file named ApItems.xml on the proxy.
        proxy.put("ApItems.xml", items);

        // The request is accepted at once, but the item arrives later, so the test waits for it
        // before reading it.
        assertTrue(core.importInventoryRequest());
        waitFor(() -> core.getItemByCode("TEA") != null);
        Item tea = core.getItemByCode("TEA");
        assertEquals("Green tea", tea.description);
        assertEquals(3.00, tea.price1, 0.001);
        // with item price updates on (the default), the store's item takes the new price
        proxy.put("ApItems.xml", items.replace("3.00", "3.50"));
        // importInventoryRequest is called over and over until it returns true, since a request
        // can be refused while an earlier one is still running.
        waitFor(() -> core.importInventoryRequest());
        // The price changes from 3.00 to 3.50 without any new item, which shows that the import
        // updates an item the store already has.
        waitFor(() -> core.getItemByCode("TEA").price1 == 3.50);

        // the times export holds a record per employee with that employee's own time cards
        PayPeriodInfo period = core.getPayPeriodInfo();
        // The pay period ends one day (86400000 ms) from now, so the time cards made next fall
        // inside it.
        period.periodEnd = new Timestamp(System.currentTimeMillis() + 86400000L);
        core.savePayPeriod(period);
        long hour = 3600000L;
        long now = System.currentTimeMillis();
        String[] ids = {"E1", "E2"};
        for (int i = 0; i < ids.length; i++) {
            Employee employee = new Employee();
            employee.id = ids[i];
            employee.accountingId = ids[i];
            employee.name = "Ann";
            employee.payLevel1 = "Regular";
            employee.times = new ArrayList();
            // Each employee gets one card from 3 h ago to 1 h ago, lasting 2 h, that is 7200000
            // ms.
            employee.times.add(new TimeDetail(0, 1, new Timestamp(now - 3 * hour), new Timestamp(now - hour), 2 * hour, null));
            core.updateEmployee(employee);
        }
        // getEmployeesWithOpenDetail supplies the employees that the times export sends. The
        // export answers "OK".
        assertEquals("OK", core.exportTimesRequest(core.getEmployeesWithOpenDetail()));
        String times = Utility.getElement("TimesData", (String) proxy.getReceived().lastElement());
        Vector records = Utility.getElementList("employeeTimes", times);
        // Both employees are named "Ann", yet there must be two records with one card each. The
        // records are therefore split by employee, not by name, and the cards are not merged.
        assertEquals(times, 2, records.size());
        for (int i = 0; i < records.size(); i++) {
            Vector cards = Utility.getElementList("employeeTime", (String) records.get(i));
            assertEquals(times, 1, cards.size());
        }

        saveSale(core, "100", "TEA");
        int sequence = core.updateZOutData("100", "5.00");
        assertTrue(core.exportSalesRequest(sequence, "100", true));
        proxy.stop();
        String sent = (String) proxy.getReceived().lastElement();
        // The proxy request names its action in a lowercase "action" element, and the sales sit in
        // its SalesData element.
        assertEquals("IMPORT_SALES", Utility.getElement("action", sent));
        String sales = Utility.getElement("SalesData", sent);
        // The line total 2 × 2.50 arrives written with one decimal place, as "5.0".
        assertTrue(sent, sales.contains("<item>TEA</item>") && sales.contains("<lineTotal>5.0</lineTotal>"));
        // this integrator logs its imports; the adapter imports the sales file on its own
        assertTrue(logged(core, "ImportInventory", "Completed"));
    }

    /** A record of the Sage Live stand-in from name, value pairs. */
    private static Map record(String... fields) {
        // Takes the arguments in pairs, name then value, and a LinkedHashMap keeps them in the
        // order given. An odd trailing name has no value and is dropped; record("Name", "Tea",
        // "X") gives only {Name=Tea}.
        Map record = new LinkedHashMap();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            record.put(fields[i], fields[i + 1]);
        }
        return record;
    }

    /** What a Sage Live company holds that the sales export looks up. */
    private static void sageLiveCompany(SageLiveService sage) {
        // The company Name matches the CompanyName attribute that startSageLive puts on the module
        // line.
        sage.add("s2cor__Sage_COR_Company__c", record("Name", "Bakery", "s2cor__Base_Currency__c", "USD"));
        // The location Name "Main" matches the qbClassExports value that startSageLive saves in
        // the company setup.
        sage.add("s2cor__Sage_STK_Location__c", record("Name", "Main"));
        // These include the tender summary and clearing accounts that the sales export looks up by
        // name.
        String[] ledgers = {"Tender Summary", "Undeposited Funds", "Sales"};
        for (int i = 0; i < ledgers.length; i++) {
            sage.add("s2cor__Sage_ACC_Ledger_Account__c", record("Name", ledgers[i]));
        }
        sage.add("s2cor__Sage_TAX_Tax_Treatment__c", record("Name", "POS TAX"));
        // The tax code UIDs "TAX" and "NON" match the TaxableCode and NonTaxableCode attributes of
        // the module line.
        sage.add("s2cor__Sage_TAX_Tax_Code__c", record("Name", "Taxable", "s2cor__UID__c", "TAX"));
        sage.add("s2cor__Sage_TAX_Tax_Code__c", record("Name", "Not taxable", "s2cor__UID__c", "NON"));
        // Trade document types for invoices and credit notes. The summarizing tests tell the two
        // kinds of document apart by these UIDs.
        sage.add("s2cor__Sage_INV_Trade_Document_Type__c", record("s2cor__UID__c", "SalesInvoice_TD"));
        sage.add("s2cor__Sage_INV_Trade_Document_Type__c", record("s2cor__UID__c", "SalesCreditNote_TD"));
        // Each dimension is seeded with only its UID.
        String[] dimensions = {"SalesInvoiceNumber", "CreditNoteNumber", "Customer", "BankAccount", "CustomerReceiptType", "PaymentAdjustmentType"};
        for (int i = 0; i < dimensions.length; i++) {
            sage.add("s2cor__Sage_ACC_Dimension__c", record("s2cor__UID__c", dimensions[i]));
        }
        // The receipts and refunds journal types; one test refuses reads of these to show that the
        // export still completes.
        sage.add("s2cor__Sage_ACC_Journal_Type__c", record("Name", "Customer Receipts"));
        sage.add("s2cor__Sage_ACC_Journal_Type__c", record("Name", "Customer Refunds"));
        // The tags for the bank account and the cash receipt type, each bound to its dimension
        // through s2cor__Dimension_UID__c.
        sage.add("s2cor__Sage_ACC_Tag__c", record("Name", "Tender Summary", "s2cor__Dimension_UID__c", "BankAccount"));
        sage.add("s2cor__Sage_ACC_Tag__c", record("Name", "Cash", "s2cor__Dimension_UID__c", "CustomerReceiptType"));
    }

    /** The program with the Sage Live integrator (with the further module attributes) connected to the stand-in. */
    private static ZenveRelCore startSageLive(SageLiveService sage, String attributes) throws Exception {
        // attributes is appended as it is, so callers pass either "" or text that begins with a
        // space, such as " SummarizeAllCashSales=true".
        ZenveRelCore first = start("<Module LoginUrl=" + sage.getUrl() + " CompanyName=Bakery TaxableCode=TAX NonTaxableCode=NON"
                + " ActionLogLimit=10" + attributes + ">VallaNor.ZenveRelSageLiveIntegrator</Module>");
        // the store's location (its export class) and the Sage connection, as the back office sets
        // them; the integrator reads the company setup when the program starts
        CompanySetupInfo setup = first.getCompanySetup();
        setup.qbClassExports = "Main";
        first.updateCompanySetup(setup);
        // The access token comes from the service's authorize(), with the refresh token
        // "refresh-1" that the service was built with, an issue time of now and the service URL.
        first.setSageAuthValues(sage.authorize(), "refresh-1", "" + System.currentTimeMillis(), sage.getUrl());
        // The restart makes the integrator read the location and connection saved above. Only the
        // restarted core is used after this point.
        ZenveRelCore core = TestProgram.restart();
        // The company's records are added after the restart, before the caller asks for any import
        // or export.
        sageLiveCompany(sage);
        return core;
    }

    /** Asks for the inventory import, as the back office does, and waits until the item is in and the import is done. */
    private static void importSageInventory(ZenveRelCore core, String code) throws Exception {
        assertTrue(core.importInventoryRequest());
        // First waits for the item, then for no request to be pending, because a request made
        // while one is still running is refused.
        waitFor(() -> core.getItemByCode(code) != null);
        waitFor(() -> !core.checkExistingApRequest());
    }

    @Test
    public void sageLiveGivesItsProductsAndGetsTheDaysSales() throws Exception {
        SageLiveService sage = new SageLiveService("refresh-1");
        sage.start(0);
        ZenveRelCore core = startSageLive(sage, "");
        // add returns the new record's Id, which is compared later with the product on the
        // exported line.
        String teaId = sage.add("Product2", record("Name", "Tea", "ProductCode", "TEA", "Description", "Green tea", "IsActive", "true"));
        // The store's price1 of 3.00 comes from this price book's entry for TEA.
        sage.add("Pricebook2", record("Name", "Retail (1)", "PricebookEntries",
                "<records type=\"PricebookEntry\"><ProductCode>TEA</ProductCode><UnitPrice>3.00</UnitPrice></records>"));

        assertTrue(core.importInventoryRequest());
        waitFor(() -> core.getItemByCode("TEA") != null);
        Item tea = core.getItemByCode("TEA");
        assertEquals("Green tea", tea.description);
        assertEquals(3.00, tea.price1, 0.001);

        // the back office refuses an export while the import runs
        waitFor(() -> !core.checkExistingApRequest());
        saveSale(core, "100", "TEA");
        int sequence = core.updateZOutData("100", "5.00");
        assertTrue(core.exportSalesRequest(sequence, "100", true));
        // The wait accepts either outcome, so a failed export ends the wait at once. The assertion
        // at the end then requires "Completed".
        waitFor(() -> logged(core, "ExportSales", "Completed") || logged(core, "ExportSales", "Failed"));
        sage.stop();
        Vector lines = sage.getRecords("s2cor__Sage_INV_Trade_Document_Item__c");
        assertEquals(1, lines.size());
        Map line = (Map) lines.get(0);
        assertEquals(teaId, line.get("s2cor__Product__c"));
        // The sale's quantity 2 and unit price 2.50 come back as the strings "2.0" and "2.5".
        assertEquals("2.0", line.get("s2cor__Quantity__c"));
        assertEquals("2.5", line.get("s2cor__Unit_Price__c"));
        assertTrue(logged(core, "ImportInventory", "Completed") && logged(core, "ExportSales", "Completed"));
    }

    @Test
    public void sageLiveGivesEveryPageOfAnAnswerThatSpansPages() throws Exception {
        SageLiveService sage = new SageLiveService("refresh-1");
        sage.start(0);
        ZenveRelCore core = startSageLive(sage, "");
        sage.add("Product2", record("Name", "Tea", "ProductCode", "TEA", "Description", "Green tea", "IsActive", "true"));
        sage.add("Product2", record("Name", "Coffee", "ProductCode", "COFFEE", "Description", "Black coffee", "IsActive", "true"));
        // With one record per page, the two products need two pages.
        sage.setPageSize(1);

        assertTrue(core.importInventoryRequest());
        // COFFEE is added after TEA. Once COFFEE is in, TEA must be in as well with its
        // description, which shows that no page was lost.
        waitFor(() -> core.getItemByCode("COFFEE") != null);
        sage.stop();
        assertEquals("Green tea", core.getItemByCode("TEA").description);
    }

    @Test
    public void sageLiveGetsTheReceiptsOfASessionWithoutAVendorAndOfOneWhoseVendorsNameHoldsAnAmpersand() throws Exception {
        SageLiveService sage = new SageLiveService("refresh-1");
        sage.start(0);
        ZenveRelCore core = startSageLive(sage, "");
        // The stock receipt document type is added here, and only this test adds it.
        sage.add("s2cor__Sage_INV_Trade_Document_Type__c", record("s2cor__UID__c", "StockReceipt_TD"));
        String teaId = sage.add("Product2", record("Name", "Tea", "ProductCode", "TEA", "Description", "Green tea", "IsActive", "true",
                "s2cor__Stock_Item__c", "true"));
        // The stock keeping unit's UID "TEA-EACH" becomes the store's item code, so that code is
        // the one awaited and received.
        String eachId = sage.add("s2cor__Sage_STK_Stock_Keeping_Unit__c", record("Name", "EACH", "s2cor__Product__c", teaId,
                "s2cor__Description__c", "Green tea, each", "s2cor__UID__c", "TEA-EACH"));
        sage.add("s2cor__Sage_STK_Stock_Balance__c", record("s2cor__Stock_Keeping_Unit__c", eachId));
        importSageInventory(core, "TEA-EACH");
        // three received at 2.50, with no vendor named
        ReceivingSession session = new ReceivingSession();
        InventoryItem tea = new InventoryItem();
        tea.code = "TEA-EACH";
        // Three at 2.50 each.
        tea.count = 3;
        tea.cost = 2.50;
        session.itemList = new Vector();
        session.itemList.add(tea);
        session.poNumber = "PO-1";
        core.updateReceivingSession(session);
        // and the same from a vendor whose name holds an ampersand
        session.id = 0;
        session.vendor = new Vendor();
        session.vendor.code = "TEACO";
        session.vendor.name = "Tea & Co";
        session.poNumber = "PO-2";
        core.updateReceivingSession(session);

        // sent to inventory as the receiving page sends it, and marked sent once the export is asked for
        POSDataContainer sessions = core.getReceivingSessions(false, true, false);
        // The export answers with the status element, and the sessions are marked as sent only
        // after that.
        assertEquals("<Status>OK</Status>", core.exportItemReceivingRequest(sessions));
        for (int i = 0; i < sessions.size(); i++) {
            ((ReceivingSession) sessions.get(i)).setSentToAccounting();
            core.updateReceivingSession((ReceivingSession) sessions.get(i));
        }
        // The wait lasts until there are at least two stock movements, one for each session.
        waitFor(() -> sage.getRecords("s2cor__Sage_STK_Stock_Movement__c").size() > 1);
        sage.stop();
        // it goes to the Inventory Receipt vendor, and is named for it
        Map receipt = (Map) sage.getRecords("s2cor__Sage_INV_Trade_Document__c").get(0);
        // The first Account record created is named "Inventory Receipt", and the session with no
        // vendor is posted to it.
        Map vendor = (Map) sage.getRecords("Account").get(0);
        assertEquals(vendor.get("Id"), receipt.get("s2cor__Account__c"));
        assertEquals("Inventory Receipt", vendor.get("Name"));
        assertEquals("Inventory Receipt - PO-1", receipt.get("s2cor__Reference__c"));
        assertEquals("Inventory Receipts for Session: Inventory Receipt - PO Number:PO-1", receipt.get("s2cor__Description__c"));
        // The vendor name "Tea & Co" arrives escaped as "Tea &amp; Co" in the reference of the
        // second document.
        assertEquals("Tea &amp; Co - PO-2", ((Map) sage.getRecords("s2cor__Sage_INV_Trade_Document__c").get(1)).get("s2cor__Reference__c"));
    }

    @Test
    public void sageLiveRefusesTheImportsWhileItsCredentialsHaveExpiredAndTakesThemOnceReconnected() throws Exception {
        SageLiveService sage = new SageLiveService("refresh-1");
        sage.start(0);
        ZenveRelCore core = startSageLive(sage, "");
        sage.add("Product2", record("Name", "Tea", "ProductCode", "TEA", "Description", "Green tea", "IsActive", "true"));
        // issued an hour ago, with a refresh token that Sage no longer renews
        core.setSageAuthValues(sage.authorize(), "refresh-0", "" + (System.currentTimeMillis() - 3600000L), sage.getUrl());
        assertFalse(core.importInventoryRequest());
        assertFalse(core.importCustomersRequest());

        // connected again: nothing is left running, and the import goes
        core.setSageAuthValues(sage.authorize(), "refresh-1", "" + System.currentTimeMillis(), sage.getUrl());
        // The refused requests leave nothing pending, so the import asked for next is accepted.
        assertFalse(core.checkExistingApRequest());
        importSageInventory(core, "TEA");
        sage.stop();
    }

    @Test
    public void sageLiveGetsTheFirstDaysSalesWhenTheJournalTypesMayNotBeRead() throws Exception {
        SageLiveService sage = new SageLiveService("refresh-1");
        sage.start(0);
        ZenveRelCore core = startSageLive(sage, "");
        sage.add("Product2", record("Name", "Tea", "ProductCode", "TEA", "Description", "Green tea", "IsActive", "true"));
        importSageInventory(core, "TEA");
        // From here on the service refuses reads of journal types, which the export must complete
        // without.
        sage.refuse("s2cor__Sage_ACC_Journal_Type__c");

        saveSale(core, "100", "TEA");
        assertTrue(core.exportSalesRequest(core.updateZOutData("100", "5.00"), "100", true));
        waitFor(() -> logged(core, "ExportSales", "Completed") || logged(core, "ExportSales", "Failed"));
        sage.stop();
        assertEquals(1, sage.getRecords("s2cor__Sage_INV_Trade_Document_Item__c").size());
        assertTrue(logged(core, "ExportSales", "Completed"));
    }

    @Test
    public void sageLiveSummarizingCashSalesSendsTheLinesOfTheCustomersDocumentsAndOfTheSummary() throws Exception {
        SageLiveService sage = new SageLiveService("refresh-1");
        sage.start(0);
        ZenveRelCore core = startSageLive(sage, " SummarizeAllCashSales=true");
        String teaId = sage.add("Product2", record("Name", "Tea", "ProductCode", "TEA", "Description", "Green tea", "IsActive", "true"));
        importSageInventory(core, "TEA");
        Customer acme = new Customer();
        acme.code = "ACME";
        acme.companyName = "Acme Co";
        assertTrue(core.updateCustomer(acme));
        // Two at 2.50 on account give 5.00, the cash sale adds 3.00 and the refund of one at 2.50
        // takes off 2.50. The total is 5.50, the amount the till is closed with.
        Order onAccount = TestProgram.cashSale("SALE-1", "100", "TEA", null, 2, 2.50);
        onAccount.customer = acme;
        assertTrue(core.invoiceOrder(onAccount.toXml(), "ADMIN", "100", "", ""));
        assertTrue(core.invoiceOrder(TestProgram.cashSale("SALE-2", "100", "TEA", null, 1, 3.00).toXml(), "ADMIN", "100", "", ""));
        Order refund = TestProgram.cashSale("SALE-3", "100", "TEA", null, -1, 2.50);
        refund.customer = acme;
        assertTrue(core.invoiceOrder(refund.toXml(), "ADMIN", "100", "", ""));

        int sequence = core.updateZOutData("100", "5.50");
        assertTrue(core.exportSalesRequest(sequence, "100", true));
        waitFor(() -> logged(core, "ExportSales", "Completed") || logged(core, "ExportSales", "Failed"));
        sage.stop();
        // the customer's invoice, the summary of the cash sale and the customer's credit note each
        // go with their own line
        Vector documents = sage.getRecords("s2cor__Sage_INV_Trade_Document__c");
        Vector lines = sage.getRecords("s2cor__Sage_INV_Trade_Document_Item__c");
        // One document each for the customer's invoice, the cash summary and the customer's credit
        // note. The lines are matched to their documents by index.
        assertEquals(3, documents.size());
        assertEquals(3, lines.size());
        for (int i = 0; i < 3; i++) {
            Map line = (Map) lines.get(i);
            assertEquals(((Map) documents.get(i)).get("Id"), line.get("s2cor__Trade_Document__c"));
            assertEquals(teaId, line.get("s2cor__Product__c"));
        }
        assertEquals("2.0", ((Map) lines.get(0)).get("s2cor__Quantity__c"));
        assertEquals("1.0", ((Map) lines.get(1)).get("s2cor__Quantity__c"));
        // The refund's quantity of -1 goes out as "1.0" on the credit note.
        assertEquals("1.0", ((Map) lines.get(2)).get("s2cor__Quantity__c"));
        assertTrue(logged(core, "ExportSales", "Completed"));
    }

    @Test
    public void sageLiveSummarizingCashRefundsSendsThemOnTheSummaryCreditNoteWithTheirRefund() throws Exception {
        SageLiveService sage = new SageLiveService("refresh-1");
        sage.start(0);
        ZenveRelCore core = startSageLive(sage, " SummarizeAllCashSales=true");
        sage.add("Product2", record("Name", "Tea", "ProductCode", "TEA", "Description", "Green tea", "IsActive", "true"));
        importSageInventory(core, "TEA");
        assertTrue(core.invoiceOrder(TestProgram.cashSale("SALE-1", "100", "TEA", null, 1, 3.00).toXml(), "ADMIN", "100", "", ""));
        assertTrue(core.invoiceOrder(TestProgram.cashSale("SALE-2", "100", "TEA", null, -1, 2.50).toXml(), "ADMIN", "100", "", ""));

        // 3.00 for the sale less 2.50 for the refund gives 0.50.
        int sequence = core.updateZOutData("100", "0.50");
        assertTrue(core.exportSalesRequest(sequence, "100", true));
        waitFor(() -> logged(core, "ExportSales", "Completed") || logged(core, "ExportSales", "Failed"));
        sage.stop();
        // Maps each document type's Id to its UID, so a document's type can be checked by UID.
        Map types = new LinkedHashMap();
        Vector typeRecords = sage.getRecords("s2cor__Sage_INV_Trade_Document_Type__c");
        for (int i = 0; i < typeRecords.size(); i++) {
            types.put(((Map) typeRecords.get(i)).get("Id"), ((Map) typeRecords.get(i)).get("s2cor__UID__c"));
        }
        // the cash sale goes on the summary invoice, the cash refund on the summary credit note
        Vector documents = sage.getRecords("s2cor__Sage_INV_Trade_Document__c");
        Vector lines = sage.getRecords("s2cor__Sage_INV_Trade_Document_Item__c");
        assertEquals(2, documents.size());
        assertEquals(2, lines.size());
        assertEquals("SalesInvoice_TD", types.get(((Map) documents.get(0)).get("s2cor__Trade_Document_Type__c")));
        assertEquals("SalesCreditNote_TD", types.get(((Map) documents.get(1)).get("s2cor__Trade_Document_Type__c")));
        for (int i = 0; i < 2; i++) {
            assertEquals(((Map) documents.get(i)).get("Id"), ((Map) lines.get(i)).get("s2cor__Trade_Document__c"));
        }
        assertEquals("3.0", ((Map) lines.get(0)).get("s2cor__Total_Amount__c"));
        // The refund's amount is written as a positive "2.5" on the credit note.
        assertEquals("2.5", ((Map) lines.get(1)).get("s2cor__Total_Amount__c"));
        // the sale's payment and the refund each go on their own journal
        Vector journalItems = sage.getRecords("s2cor__Sage_ACC_Journal_Item__c");
        assertEquals(2, journalItems.size());
        // The sale's payment is a debit of 3.0, and the refund is a credit of 2.5.
        assertEquals("false", ((Map) journalItems.get(0)).get("s2cor__Is_Credit__c"));
        assertEquals("3.0", ((Map) journalItems.get(0)).get("s2cor__Amount__c"));
        assertEquals("true", ((Map) journalItems.get(1)).get("s2cor__Is_Credit__c"));
        assertEquals("2.5", ((Map) journalItems.get(1)).get("s2cor__Amount__c"));
        assertTrue(logged(core, "ExportSales", "Completed"));
    }

    @Test
    public void sageLiveGetsANewItemAtItsPriceAndAStockMovementAtTheTimeItWasMade() throws Exception {
        // The default zone is saved here and restored in the finally block, so the changed zone
        // does not leak into other tests.
        TimeZone zone = TimeZone.getDefault();
        // a store in New York
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            SageLiveService sage = new SageLiveService("refresh-1");
            sage.start(0);
            ZenveRelCore core = startSageLive(sage, "");
            // The price book that receives the new item's price entry.
            sage.add("Pricebook2", record("Name", "Standard Price Book"));
            sage.add("Product2", record("Name", "Tea", "ProductCode", "TEA", "Description", "Green tea", "IsActive", "true"));
            // The unit is named EACH, the same part that follows the colon in the tea's name
            // "TEA:EACH".
            String eachId = sage.add("s2cor__Sage_STK_Stock_Keeping_Unit__c", record("Name", "EACH"));
            sage.add("s2cor__Sage_STK_Stock_Balance__c", record("s2cor__Stock_Keeping_Unit__c", eachId));
            // a scone that Sage Live does not have yet, and tea kept in stock by the each
            Item scone = new Item();
            scone.code = scone.name = "SCONE";
            scone.description = "Scone";
            scone.price = 12.50;
            assertTrue(core.saveNewItem(scone));
            Item tea = new Item();
            tea.code = "TEA-EACH";
            tea.name = "TEA:EACH";
            tea.description = "Green tea";
            tea.isStock = true;
            assertTrue(core.saveNewItem(tea));
            assertTrue(core.invoiceOrder(TestProgram.cashSale("SALE-1", "100", "SCONE", null, 1, 12.50).toXml(), "ADMIN", "100", "", ""));
            assertTrue(core.invoiceOrder(TestProgram.cashSale("SALE-2", "100", "TEA-EACH", null, 1, 2.50).toXml(), "ADMIN", "100", "", ""));

            // 12.50 for the scone plus 2.50 for the tea gives 15.00.
            int sequence = core.updateZOutData("100", "15.00");
            assertTrue(core.exportSalesRequest(sequence, "100", true));
            waitFor(() -> logged(core, "ExportSales", "Completed") || logged(core, "ExportSales", "Failed"));
            // now is taken just after the export has completed or failed, close to when the
            // movement was written.
            long now = System.currentTimeMillis();
            sage.stop();
            Vector prices = sage.getRecords("PriceBookEntry");
            assertEquals(1, prices.size());
            // The entry's price is written with two decimals, as "12.50".
            assertEquals("12.50", ((Map) prices.get(0)).get("UnitPrice"));
            // the movement's time is marked as UTC, so it is written in UTC
            Vector movements = sage.getRecords("s2cor__Sage_STK_Stock_Movement__c");
            assertEquals(1, movements.size());
            // The movement's date is read as UTC, without a zone in the pattern.
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            long movedAt = utc.parse((String) ((Map) movements.get(0)).get("s2cor__Date__c")).getTime();
            // It must be within 10 minutes (600000 ms) of now. The default zone set above is hours
            // away from UTC, so a time written in local time would be off by far more than that.
            assertTrue(Math.abs(now - movedAt) < 10 * 60 * 1000);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void sageLiveGivesAStockProductsUnitAsAnItemWhoseSaleGoesOutWithItsProductAndUnit() throws Exception {
        SageLiveService sage = new SageLiveService("refresh-1");
        sage.start(0);
        ZenveRelCore core = startSageLive(sage, "");
        String teaId = sage.add("Product2", record("Name", "Tea", "ProductCode", "TEA", "Description", "Green tea", "IsActive", "true",
                "s2cor__Stock_Item__c", "true"));
        // The stock keeping unit belongs to the tea product, and its UID "TEA-EACH" becomes the
        // store's item code.
        String eachId = sage.add("s2cor__Sage_STK_Stock_Keeping_Unit__c", record("Name", "EACH", "s2cor__Product__c", teaId,
                "s2cor__Description__c", "Green tea, each", "s2cor__UID__c", "TEA-EACH"));
        importSageInventory(core, "TEA-EACH");

        assertTrue(core.invoiceOrder(TestProgram.cashSale("SALE-1", "100", "TEA-EACH", null, 1, 2.50).toXml(), "ADMIN", "100", "", ""));
        assertTrue(core.exportSalesRequest(core.updateZOutData("100", "2.50"), "100", true));
        waitFor(() -> logged(core, "ExportSales", "Completed") || logged(core, "ExportSales", "Failed"));
        sage.stop();
        Vector lines = sage.getRecords("s2cor__Sage_INV_Trade_Document_Item__c");
        assertEquals(1, lines.size());
        assertEquals(teaId, ((Map) lines.get(0)).get("s2cor__Product__c"));
        // The sales line carries both the product's Id and the stock keeping unit's Id.
        assertEquals(eachId, ((Map) lines.get(0)).get("s2cor__Stock_Keeping_Unit__c"));
        assertTrue(logged(core, "ExportSales", "Completed"));
    }

    @Test
    public void sageLiveGetsANewCustomerAndItemWhoseTextsHoldAnAmpersand() throws Exception {
        SageLiveService sage = new SageLiveService("refresh-1");
        sage.start(0);
        ZenveRelCore core = startSageLive(sage, "");
        sage.add("Pricebook2", record("Name", "Standard Price Book"));
        // The tag's Name is stored already escaped, while the customer's company name below holds
        // a bare ampersand.
        String tagId = sage.add("s2cor__Sage_ACC_Tag__c", record("Name", "Smith &amp; Sons", "s2cor__Dimension_UID__c", "Customer"));
        Customer smith = new Customer();
        smith.code = "SMITH";
        smith.companyName = "Smith & Sons";
        assertTrue(core.updateCustomer(smith));
        Item fish = new Item();
        fish.code = fish.name = "FISH";
        fish.description = "Fish & Chips";
        fish.price = 4.50;
        assertTrue(core.saveNewItem(fish));
        Order sale = TestProgram.cashSale("SALE-1", "100", "FISH", null, 1, 4.50);
        sale.customer = smith;
        assertTrue(core.invoiceOrder(sale.toXml(), "ADMIN", "100", "", ""));

        assertTrue(core.exportSalesRequest(core.updateZOutData("100", "4.50"), "100", true));
        waitFor(() -> logged(core, "ExportSales", "Completed") || logged(core, "ExportSales", "Failed"));
        sage.stop();
        // the names go out escaped, and the payment is tagged with the customer's tag found by its name
        assertEquals("Smith &amp; Sons", ((Map) sage.getRecords("Account").lastElement()).get("Name"));
        assertEquals("Fish &amp; Chips", ((Map) sage.getRecords("Product2").lastElement()).get("Description"));
        Vector lines = sage.getRecords("s2cor__Sage_INV_Trade_Document_Item__c");
        assertEquals(1, lines.size());
        assertEquals("Fish &amp; Chips", ((Map) lines.get(0)).get("s2cor__Description__c"));
        // The last journal item tag points at the tag seeded above. The customer's name, once
        // escaped, matches the tag's stored Name.
        assertEquals(tagId, ((Map) sage.getRecords("s2cor__Sage_ACC_Journal_Item_Tag__c").lastElement()).get("s2cor__Tag__c"));
    }

    @Test
    public void priorityGivesItsPartsAndGetsTheDaysSales() throws Exception {
        // The user and password match the User and Password attributes of the module line.
        PriorityService priority = new PriorityService("pos", "secret");
        priority.start(0);
        ZenveRelCore core = start("<Module ServerUrl=" + priority.getUrl() + " User=pos Password=secret ActionLogLimit=10>"
                + "VallaNor.ZenveRelPriorityIntegrator</Module>");
        // One part with its description and BASEPLPRICE 3.00, which becomes price1, and an empty
        // counters subform.
        priority.add("LOGPART", new JSONObject().put("PARTNAME", "TEA").put("PARTDES", "Green tea").put("BASEPLPRICE", 3.00)
                .put("LOGCOUNTERS_SUBFORM", new JSONArray()));

        assertTrue(core.importInventoryRequest());
        Item tea = core.getItemByCode("TEA");
        assertEquals("Green tea", tea.description);
        assertEquals(3.00, tea.price1, 0.001);
        // the part query selects no cost, so an import keeps the cost the store gave the item
        tea.cost = 1.20;
        // saveNewItem is called on the item already imported, now carrying the cost 1.20. The
        // second import must leave that cost as it is.
        assertTrue(core.saveNewItem(tea));
        assertTrue(core.importInventoryRequest());
        assertEquals(1.20, core.getItemByCode("TEA").cost, 0.001);

        saveSale(core, "100", "TEA");
        int sequence = core.updateZOutData("100", "5.00");
        assertTrue(core.exportSalesRequest(sequence, "100", true));
        waitFor(() -> logged(core, "ExportSales", "Completed") || logged(core, "ExportSales", "Failed"));
        Vector documents = priority.getRecords("PRIT_LOADDOC");
        // The last load document holds the day's sale: one line of 2 TEA totalling 5.00, and SUM1
        // equal to that total.
        JSONObject sale = (JSONObject) documents.lastElement();
        JSONObject line = sale.getJSONArray("PRIT_DOCLINE_SUBFORM").getJSONObject(0);
        assertEquals("TEA", line.getString("PARTNAME"));
        assertEquals(2, line.getDouble("QUANT"), 0.001);
        assertEquals(5.00, line.getDouble("TOTPRICE"), 0.001);
        assertEquals(5.00, sale.getDouble("SUM1"), 0.001);
        // this integrator logs the start of an import only
        assertTrue(logged(core, "ImportItems", "Started") && logged(core, "ExportSales", "Completed"));
        // a sale on the customer account tender goes out as its own 0005 document only, not in a summary too
        int sent = documents.size();
        exportSale(core, "SALE-2", "AR");
        // The check runs only once no request is pending, so the export has finished.
        waitFor(() -> !core.checkExistingApRequest());
        assertEquals("0005", ((JSONObject) documents.lastElement()).getString("LOADCODE"));
        // documents is the same Vector read earlier and is read again after the export. Every
        // entry from index sent onward must carry a LOADCODE other than "0001".
        for (int i = sent; i < documents.size(); i++) {
            assertTrue(!"0001".equals(((JSONObject) documents.get(i)).getString("LOADCODE")));
        }
        // sales that Priority does not take are not logged as exported
        priority.stop();
        // The service is stopped, so this export cannot reach it, and the wait lasts until
        // "Failed" is logged.
        exportSale(core, "SALE-3", "CS");
        waitFor(() -> logged(core, "ExportSales", "Failed"));
    }

    @Test
    public void rivhitGivesItsItemsAndGetsTheDaysSales() throws Exception {
        RivhitService rivhit = new RivhitService("token-1");
        rivhit.start(0);
        ZenveRelCore core = start("<Module ServerUrl=" + rivhit.getUrl() + " Token=token-1 ActionLogLimit=10>VallaNor.ZenveRelRivhitIntegrator</Module>");
        // The barcode TEA becomes the item code, sale_nis 3.00 becomes price1, and item_id 7 is
        // what the exported line refers back to.
        rivhit.add("item", new JSONObject().put("item_id", 7).put("barcode", "TEA").put("item_name", "Green tea").put("sale_nis", 3.00));

        assertTrue(core.importInventoryRequest());
        Item tea = core.getItemByCode("TEA");
        assertEquals("Green tea", tea.description);
        assertEquals(3.00, tea.price1, 0.001);

        saveSale(core, "100", "TEA");
        int sequence = core.updateZOutData("100", "5.00");
        assertTrue(core.exportSalesRequest(sequence, "100", true));
        waitFor(() -> logged(core, "ExportSales", "Completed") || logged(core, "ExportSales", "Failed"));
        JSONObject document = (JSONObject) rivhit.getList("document").lastElement();
        JSONObject line = document.getJSONArray("items").getJSONObject(0);
        // The item id comes back on the line as the string "7". The line also carries quantity 2
        // and a unit price of 2.50, and the payment carries the 5.00 total.
        assertEquals("7", line.getString("item_id"));
        assertEquals(2, line.getDouble("quantity"), 0.001);
        assertEquals(2.50, line.getDouble("price_nis"), 0.001);
        assertEquals(5.00, document.getJSONArray("payments").getJSONObject(0).getDouble("amount_nis"), 0.001);
        assertTrue(logged(core, "ImportItems", "Completed") && logged(core, "ExportSales", "Completed"));
        // a sale on the customer account tender goes out as its own invoice only, not in a summary too
        int documents = rivhit.getList("document").size();
        exportSale(core, "SALE-2", "AR");
        waitFor(() -> !core.checkExistingApRequest());
        // The customer account sale adds exactly one document, whose document_type is 1.
        assertEquals(documents + 1, rivhit.getList("document").size());
        assertEquals(1, ((JSONObject) rivhit.getList("document").lastElement()).getInt("document_type"));
        // sales that Rivhit does not take are not logged as exported
        rivhit.stop();
        exportSale(core, "SALE-3", "CS");
        waitFor(() -> logged(core, "ExportSales", "Failed"));
    }

    @Test
    public void rivhitGetsAChequesDateWithItsCentury() throws Exception {
        RivhitService rivhit = new RivhitService("token-1");
        rivhit.start(0);
        ZenveRelCore core = start("<Module ServerUrl=" + rivhit.getUrl() + " Token=token-1 ActionLogLimit=10>VallaNor.ZenveRelRivhitIntegrator</Module>");
        // The cheque tender "CK" gets a GL account of "3" before the sale is made.
        TenderCode check = core.getTenderCode("CK");
        check.glAccount = "3";
        assertTrue(core.updateTenderCode(check));
        Customer acme = new Customer();
        acme.code = "ACME";
        acme.companyName = "Acme Co";
        assertTrue(core.updateCustomer(acme));
        // a sale to a customer paid by cheque, its date entered as dd/MM/yy
        Order sale = TestProgram.cashSale("SALE-1", "100", "TEA", null, 1, 2.50);
        sale.customer = acme;
        Tender cheque = (Tender) sale.tenderings.get(0);
        cheque.code = "CK";
        // The tender's response data holds two named fields, the cheque date in two-digit year
        // form and the cheque number 120.
        cheque.responseData = "<TenderField1><FieldName>CheckDate</FieldName><FieldData>15/03/24</FieldData></TenderField1>"
                + "<TenderField2><FieldName>CheckNumber</FieldName><FieldData>120</FieldData></TenderField2>";
        assertTrue(core.invoiceOrder(sale.toXml(), "ADMIN", "100", "", ""));
        assertTrue(core.exportSalesRequest(core.updateZOutData("100", "2.50"), "100", true));
        waitFor(() -> logged(core, "ExportSales", "Completed") || logged(core, "ExportSales", "Failed"));
        rivhit.stop();
        JSONObject payment = ((JSONObject) rivhit.getList("document").lastElement()).getJSONArray("payments").getJSONObject(0);
        // The cheque number arrives as the integer 120.
        assertEquals(120, payment.getInt("check_number"));
        // The two-digit year comes back with its century, written as day, month and four-digit
        // year with no separators.
        assertEquals("15032024", payment.getString("due_date"));
    }

    @Test
    public void aResetWithASaleToACustomerReachesTheFileProxyWithItsDueDatesBesideTheCashSale() throws Exception {
        FileProxy proxy = new FileProxy();
        proxy.start(0);
        ZenveRelCore core = start("<Module FileProxyHost=127.0.0.1 FileProxyPort=" + proxy.getPort() + " ActionLogLimit=10>VallaNor.VallaNorViaProxy</Module>");
        POSDataContainer terms = new POSDataContainer();
        // By the dates asserted below, 10 is the days to the discount date and 30 the days to the
        // due date for the term "NET30".
        terms.add(new CustomerTerm(0, 10, 0.02, "NET30", 30));
        assertTrue(core.updateCustomerTerms(terms));
        Customer acme = new Customer();
        acme.code = "ACME";
        acme.companyName = "Acme Co";
        acme.terms = "NET30";
        assertTrue(core.updateCustomer(acme));
        Order onAccount = TestProgram.cashSale("SALE-1", "100", "TEA", null, 2, 2.50);
        onAccount.customer = acme;
        // A fixed invoice time at noon, from which the due dates are worked out.
        onAccount.dateInvoiced = Timestamp.valueOf("2024-03-01 12:00:00");
        assertTrue(core.invoiceOrder(onAccount.toXml(), "ADMIN", "100", "", ""));
        // 5.00 on account plus this 3.00 cash sale gives the 8.00 the till is closed with.
        assertTrue(core.invoiceOrder(TestProgram.cashSale("SALE-2", "100", "TEA", null, 1, 3.00).toXml(), "ADMIN", "100", "", ""));

        int sequence = core.updateZOutData("100", "8.00");
        assertTrue(core.exportSalesRequest(sequence, "100", true));
        proxy.stop();
        String sales = Utility.getElement("SalesData", (String) proxy.getReceived().lastElement());
        Vector invoices = Utility.getElementList("invoice", sales);
        // One invoice element for the customer's sale and one for the cash sale, with the
        // customer's invoice first.
        assertEquals(sales, 2, invoices.size());
        // the store keeps no due dates: they are the invoice date plus the days of the customer's terms
        String invoice = (String) invoices.get(0);
        assertTrue(invoice, invoice.contains("<customerId>ACME</customerId>"));
        // Invoice date plus 30 days gives dateDue, and plus 10 days gives discountDue. The noon
        // time carries over to both.
        assertTrue(invoice, Utility.getElement("dateDue", invoice).startsWith("2024-03-31T12:00:00"));
        assertTrue(invoice, Utility.getElement("discountDue", invoice).startsWith("2024-03-11T12:00:00"));
    }

    @Test
    public void theStandardIntegratorAndTheAdClientThatTheBackOfficeWritesLoadAndTheDaysSalesGoToTheFileProxy() throws Exception {
        FileProxy proxy = new FileProxy();
        proxy.start(0);
        // Started with only a country, with no module lines; the integration is set up through the
        // back office calls below.
        ZenveRelCore first = TestProgram.start("US");
        ((ZenveRelWebServerNew) first.getWebServer()).addWebManagementUser("/127.0.0.1", WebBackOfficeTest.TOKEN, first.getUser("ADMIN"));
        // The array is name, value pairs, so each value sits at an odd index. Index 9 is the value
        // of hasAd2POS and index 11 is the value of cloudMerchantId.
        String[] save = {"hasAccounting", "true", "integratorType", "Standard", "accuposCloudSync", "false", "hasRegional", "false",
                "hasAd2POS", "false", "cloudMerchantId", "", "updateItemPrices", "false"};
        assertTrue(WebBackOfficeTest.call("/data/save-integration-setup", save).text().contains("\"success\":true"));
        // the server configuration page points the integrator at the accounting adapter's file proxy
        WebBackOfficeTest.call("/data/save-module", "module", "{\"moduleName\":\"VallaNor.VallaNor\",\"FileProxyHost\":\"127.0.0.1\",\"FileProxyPort\":\""
                + proxy.getPort() + "\"}");
        // The second save, made after the module has been saved, turns hasAd2POS on with the
        // merchant id "M1".
        save[9] = "true";
        save[11] = "M1";
        assertTrue(WebBackOfficeTest.call("/data/save-integration-setup", save).text().contains("\"success\":true"));

        // After the restart the program loads what the back office wrote, and the monitor text
        // reports which modules loaded.
        ZenveRelCore core = TestProgram.restart();
        String monitor = core.getMonitorInfo();
        assertTrue(monitor, monitor.contains("Module loaded: VallaNor.VallaNor") && monitor.contains("Module loaded: DataHandlers.Ad2POSWebServiceClient")
                && !monitor.contains("Module not loaded"));
        // with "update item prices" off, an item the store has keeps its price (a new one takes the proxy's)
        String items = "<Inventory><items><item><itemId>TEA</itemId><itemName>TEA</itemName><ItemDescription>Green tea</ItemDescription>"
                + "<itemSalesPrice1>3.00</itemSalesPrice1><active>true</active></item></items></Inventory>";
        proxy.put("ApItems.xml", items);
        assertTrue(core.importInventoryRequest());
        waitFor(() -> core.getItemByCode("TEA") != null);
        // The proxy now gives a new description and a new price for the item the store already
        // has.
        proxy.put("ApItems.xml", items.replace("Green", "Black").replace("3.00", "3.50"));
        waitFor(() -> core.importInventoryRequest());
        waitFor(() -> core.getItemByCode("TEA").description.equals("Black tea"));
        // The description follows the proxy, but the price stays 3.00 because updateItemPrices was
        // saved as "false".
        assertEquals(3.00, core.getItemByCode("TEA").price1, 0.001);
        saveSale(core, "100", "TEA");
        int sequence = core.updateZOutData("100", "5.00");
        assertTrue(core.exportSalesRequest(sequence, "100", true));
        proxy.stop();
        String sent = (String) proxy.getReceived().lastElement();
        assertEquals("IMPORT_SALES", Utility.getElement("action", sent));
        assertTrue(sent, Utility.getElement("SalesData", sent).contains("<item>TEA</item>"));
    }

    @Test
    public void theTimesExportEscapesAnEmployeeIdAndClassWithAnAmpersand() throws Exception {
        FileProxy proxy = new FileProxy();
        proxy.start(0);
        // This module line carries no ActionLogLimit attribute.
        ZenveRelCore core = start("<Module FileProxyHost=127.0.0.1 FileProxyPort=" + proxy.getPort() + ">VallaNor.VallaNorViaProxy</Module>");
        PayPeriodInfo period = core.getPayPeriodInfo();
        period.periodEnd = new Timestamp(System.currentTimeMillis() + 86400000L);
        core.savePayPeriod(period);
        long hour = 3600000L;
        long now = System.currentTimeMillis();
        Employee employee = new Employee();
        employee.id = "E1";
        // Both the accounting id and the class hold a bare ampersand.
        employee.accountingId = "Smith & Sons";
        employee.employeeClass = "Front & Back";
        employee.name = "Ann";
        employee.payLevel1 = "Regular";
        employee.times = new ArrayList();
        employee.times.add(new TimeDetail(0, 1, new Timestamp(now - 3 * hour), new Timestamp(now - hour), 2 * hour, null));
        core.updateEmployee(employee);
        assertEquals("OK", core.exportTimesRequest(core.getEmployeesWithOpenDetail()));
        proxy.stop();
        String times = Utility.getElement("TimesData", (String) proxy.getReceived().lastElement());
        // A standard DOM parser reads the times XML. A bare ampersand in it would make the parse
        // throw, and getTextContent returns the unescaped text that is compared.
        org.w3c.dom.Document read = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new java.io.StringReader(times)));
        assertEquals(times, "Smith & Sons", read.getElementsByTagName("employeeId").item(0).getTextContent());
        assertEquals(times, "Front & Back", read.getElementsByTagName("employeeClass").item(0).getTextContent());
        // read back and written again, the record stays the same
        String record = "<employeeTimes>" + Utility.getElement("employeeTimes", times) + "</employeeTimes>";
        assertEquals(record, new ObroTro.XmlEmployeeTimes(times).toXml());
    }

    @Test
    public void inventoryAdjustmentsAndReceiptsReadWithADateInAnotherFormatAreWrittenWithAnEmptyDate() {
        String adjustments = new ObroTro.XmlInventoryAdjustments("<InventoryAdjustments><adjustments></adjustments><glClass>Main</glClass>"
                + "<reason>Count</reason><date>2024-03-01</date></InventoryAdjustments>").toXml();
        // The glClass survives, but a date written with dashes comes back as an empty date
        // element.
        assertTrue(adjustments, adjustments.contains("<glClass>Main</glClass>") && adjustments.contains("<date></date>"));
        // The same holds for a date written with slashes: only the glClass and an empty date are
        // written.
        String receipts = new ObroTro.XmlInventoryReceipts("<InventoryReceipts><glClass>Main</glClass><date>03/01/2024</date></InventoryReceipts>").toXml();
        assertEquals("<InventoryReceipts><glClass>Main</glClass><date></date></InventoryReceipts>", receipts);
    }

    @Test
    public void aQuickBooksOnlineSubItemReadFromAnAnswerGoesBackUnderItsOwnName() {
        // toXml(true) is given a sub-item read from an answer whose name is "Green" under the
        // parent "Tea".
        String update = new ObroTro.QboItem("<Item><Id>7</Id><SyncToken>2</SyncToken><Name>Green</Name><SubItem>true</SubItem>"
                + "<ParentRef name=\"Tea\">3</ParentRef><FullyQualifiedName>Tea:Green</FullyQualifiedName><Type>Service</Type></Item>").toXml(true);
        // The written item keeps its own Name rather than the fully qualified one, and keeps its
        // ParentRef with the parent's name attribute and id.
        assertTrue(update, update.contains("<Name>Green</Name>") && update.contains("<ParentRef name=\"Tea\">3</ParentRef>"));
    }
}
