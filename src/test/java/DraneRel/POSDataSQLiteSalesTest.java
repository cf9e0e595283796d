/*
 * Exercises the SQLite data module's order-side calls, each test on a new US database opened
 * through TestDatabase, so no rows carry from one test to the next. The helpers build a standard
 * sale: line() makes one Food row, and order() makes two burgers with 0.60 tax, optionally
 * invoiced with a cash tender. Tests then save and read orders back, close shifts with Z-outs and
 * a master reset, reopen orders, and settle card post-auths. They also cover sync control, remote
 * displays, payment terminals, delivery addresses and kitchen status, checking the results through
 * report and lookup calls. TestDatabase.raised collects any exception the module reports to its
 * core.
 */
package DraneRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import QuasaLix.DataChange;
import QuasaLix.DataSummary;
import QuasaLix.DeliveryAddress;
import QuasaLix.DisplayPrinter;
import QuasaLix.EConduitTerminal;
import QuasaLix.ItemChoice;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.Reset;
import QuasaLix.ServerLocation;
import QuasaLix.SyncControl;
import QuasaLix.TaxAuthority;
import QuasaLix.Tender;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;

import java.sql.Timestamp;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class POSDataSQLiteSalesTest {

    /**
     * Builds a Food line whose total is quantity times price and whose original price equals the
     * price; for example, 2 at 5.00 gives a total of 10.00. The status is passed through
     * unchanged.
     */
    private static LineItem line(String item, double quantity, double price, String status) {
        LineItem line = new LineItem();
        line.itemId = item;
        line.quantity = quantity;
        line.price = price;
        line.originalPrice = price;
        line.total = quantity * price;
        line.itemType = "Food";
        line.status = status;
        return line;
    }

    /**
     * Every order gets one line of two burgers at 5.00 (subtotal 10.00) and one 6% authority, so
     * its expected total is 10.60. The till name goes into shift. Only an invoiced order gets an
     * invoice date and a single CS tender of the given amount; otherwise it stays open with no
     * tenders.
     */
    private static Order order(String till, boolean invoiced, double cash) {
        Order order = new Order("", false);
        order.user = "ADMIN";
        order.shift = till;
        order.lineItems.add(line("BURGER", 2, 5.00, ""));
        order.taxAuthorities.add(new TaxAuthority("1", "State", 0.06));
        ((TaxAuthority) order.taxAuthorities.get(0)).tax = 0.60;
        if (invoiced) {
            order.dateInvoiced = new Timestamp(System.currentTimeMillis());
            order.tenderings.add(new Tender("CS", cash));
        }
        return order;
    }

    @Test
    public void anOrderIsStoredWithItsRowsAndReadBackWhole() throws Exception {
        POSDataSQLite data = TestDatabase.open("US");
        Order order = order("100", true, 10.60);
        // The external order id is the key that getOrdersByOrderId matches below.
        order.orderId = "web-7";
        LineItem fries = line("FRIES", 1, 2.00, "V");
        ItemChoice choice = new ItemChoice();
        choice.text = "No salt";
        fries.choices = new Vector();
        fries.choices.add(choice);
        order.lineItems.add(fries);
        Tender card = new Tender("VI", 0.01);
        card.signature = "<Sig/>";
        order.tenderings.add(card);
        DataChange change = new DataChange();
        change.dateChanged = new Timestamp(System.currentTimeMillis());
        change.fieldChanged = "Quantity";
        change.changedTo = "2";
        order.orderChanges = new Vector();
        order.orderChanges.add(change);

        // The returned number keys getOrder and the tender detail key computed below.
        int number = data.saveOrder(order, "ADMIN", "100");
        // A second save of the same object must update it, not add a second order or duplicate its
        // lines, tenders or changes; the counts below and the single match by order id depend on
        // this.
        data.saveOrder(order, "ADMIN", "100");
        Order read = data.getOrder(number, false);

        assertTrue(number > 0);
        assertTrue(read.receiptNumber > 0);
        assertEquals(2, read.lineItems.size());
        assertEquals(2, read.tenderings.size());
        // The first line reads back with id 1.
        assertEquals(1, ((LineItem) read.lineItems.get(0)).id);
        assertEquals("No salt", ((ItemChoice) ((LineItem) read.lineItems.get(1)).choices.get(0)).text);
        // 10.00 is the burger line alone: the 2.00 fries line, marked V, is not counted. The total
        // of 10.60 adds the 0.60 tax.
        assertEquals(10.00, read.subTotal, 0.001);
        assertEquals(10.60, read.total, 0.001);
        // The card tender, saved with code VI, is expected to read back with type D, and its
        // signature text is kept.
        assertEquals("D", ((Tender) read.tenderings.get(1)).type);
        assertEquals("<Sig/>", ((Tender) read.tenderings.get(1)).signature);
        assertEquals(1, read.orderChanges.size());
        assertEquals(1, data.getOrdersByOrderId("web-7").size());
        assertEquals(read.receiptNumber, data.getOrderByInvNum(read.receiptNumber).receiptNumber);
        // The tender detail key is the order number times 1000 plus the tender id; for example,
        // order 1 with tender id 2 gives 1002.
        int tenderKey = number * 1000 + ((Tender) read.tenderings.get(1)).id;
        assertEquals(number, data.getTenderDetail(tenderKey).transaction);
        // No call in this test may have reported an exception to the core.
        assertTrue(TestDatabase.raised.isEmpty());
    }

    @Test
    public void aResetClosesTheTillsShiftAndReportsItsTotals() throws Exception {
        POSDataSQLite data = TestDatabase.open("US");
        data.saveOrder(order("100", true, 10.60), "ADMIN", "100");
        data.saveOrder(order("100", true, 10.60), "ADMIN", "100");
        data.saveOrder(order("200", true, 10.60), "ADMIN", "200");
        data.saveOrder(order("100", false, 0), "ADMIN", "100");
        assertEquals(3, data.doXReport().size());

        // Closes till 100's shift with counted cash of 21.20 and returns the reset's sequence,
        // which is 1 for the till's first reset.
        int sequence = data.updateZOutData("100", "21.20");

        assertEquals(1, sequence);
        Reset reset = data.getReset("100", sequence);
        // 21.20 is the two invoiced till-100 orders at 10.60 each.
        assertEquals(21.20, reset.cash, 0.001);
        // Only till 200's invoiced order is still unreported, and the open order on till 100 stays
        // open across the reset.
        assertEquals(1, data.doXReport().size());
        assertEquals(1, data.getOpenOrders("100").size());
        TransactionReportOptions options = new TransactionReportOptions();
        options.reset = reset;
        POSDataContainer transactions = data.getTransactionData(options);
        // The reset covers just the two invoiced orders of till 100.
        assertEquals(2, transactions.size());
        assertEquals("100", ((Transaction) transactions.get(0)).till);
        DataSummary summary = data.getZOutSummaryData(options);
        // Summary sums: items 2 × 10.00 = 20.00, tax 2 × 0.60 = 1.20, tenders and net cash 2 ×
        // 10.60 = 21.20.
        assertEquals(20.00, summary.itemTotal, 0.001);
        assertEquals(1.20, summary.taxTotal, 0.001);
        assertEquals(21.20, summary.tenderingTotal, 0.001);
        assertEquals(21.20, summary.netCash, 0.001);
        // A second reset on the same till gets the next sequence, 2, even with nothing left to
        // close.
        assertEquals(2, data.updateZOutData("100", "0"));

        POSDataContainer tills = new POSDataContainer();
        tills.add("200");
        // The master reset gathers till 200's order under the till name Master, keeping 200 as its
        // original till. Till 200's own reset 1 is expected to take the master's
        // sent-to-accounting flag.
        int master = data.masterResetTills(tills);
        Reset masterReset = data.getReset("Master", master);
        options.reset = masterReset;
        transactions = data.getTransactionData(options);
        assertEquals(1, transactions.size());
        assertEquals("Master", ((Transaction) transactions.get(0)).till);
        assertEquals("200", ((Transaction) transactions.get(0)).originalTill);
        assertFalse(data.getReset("200", 1).sentToAccounting);
        data.updateSequenceSentToAccounting("Master", master, true);
        assertTrue(data.getReset("200", 1).sentToAccounting);
    }

    @Test
    public void aReopenedOrderIsOpenAgainAndReportedAsReopened() throws Exception {
        POSDataSQLite data = TestDatabase.open("US");
        Order order = order("100", true, 10.60);
        int number = data.saveOrder(order, "ADMIN", "100");
        data.updateZOutData("100", "0");

        assertEquals(number, data.reopenOrder(data.getOrder(number, false), "ADMIN", "200"));

        Order reopened = data.getOrder(number, false);
        assertNull(reopened.dateInvoiced);
        assertEquals("200", reopened.shift);
        // Till 200, holding the reopened order, is the only till with open orders.
        assertEquals(1, data.getTillsWithOpenOrders().size());
        TransactionReportOptions options = new TransactionReportOptions();
        // The window runs from the epoch to a minute ahead, so it covers everything saved in this
        // test.
        options.fromDate = new Timestamp(0);
        options.thruDate = new Timestamp(System.currentTimeMillis() + 60000);
        // With both flags set, the report lists reopened orders even while they are open, so the
        // one reopened order is counted.
        options.reopenedOnly = true;
        options.includeOpenSales = true;
        assertEquals(1, data.getTransactionReportDataEnhanced(options).size());
        // An order that was never saved reopens to 0.
        assertEquals(0, data.reopenOrder(new Order(), "ADMIN", "200"));
    }

    @Test
    public void aCardTenderWaitsForItsPostAuthWithItsTip() throws Exception {
        POSDataSQLite data = TestDatabase.open("US");
        Order order = order("100", true, 0);
        // Drops the cash tender that order() added, so only the card and tip remain.
        order.tenderings.clear();
        Tender card = new Tender("VI", 10.60);
        card.cardNumber = "4111111111111111";
        card.reference = "R1";
        Tender tip = new Tender("VI", 2.00);
        tip.status = "T";
        // The tip's reference is the card's reference with a T- prefix.
        tip.reference = "T-R1";
        order.tenderings.add(card);
        order.tenderings.add(tip);
        data.saveOrder(order, "ADMIN", "100");
        int sequence = data.updateZOutData("100", "0");

        POSDataContainer pending = data.getPostAuthRecords(sequence);
        assertEquals(1, pending.size());
        Tender record = (Tender) pending.get(0);
        assertEquals(12.60, record.amount, 0.001);
        assertFalse(data.getPostAuthCompleted());

        // Approving with the record's card number and id moves it from pending to completed. There
        // the card number is expected masked, keeping only the last four digits.
        data.updateCreditCardTender(true, record.cardNumber, record.id, "<RESULT>APPROVED</RESULT>", "");

        assertTrue(data.getPostAuthRecords(sequence).isEmpty());
        assertEquals("XXXXXXXXZZZZ1111", ((Tender) data.getPostAuthsCompleted().get(0)).cardNumber);
        // VI tenders count as in use until the resets are marked sent to accounting.
        assertTrue(data.tenderHasOrders("VI"));
        data.updateResetsSentToAccounting();
        assertFalse(data.tenderHasOrders("VI"));
    }

    @Test
    public void syncControlRecordsWhatMustBeSentAndWhen() throws Exception {
        POSDataSQLite data = TestDatabase.open("US");
        assertEquals(Boolean.TRUE, ((Vector) data.getHostSyncControlData().get("TCcontrol")).get(0));

        data.updateHostSyncStatus("apinms", false);
        Vector status = (Vector) data.getHostSyncControlData().get("apinms");
        assertEquals(Boolean.FALSE, status.get(0));
        assertNotNull(status.get(1));
        assertNotNull(data.getLastCloudSyncTime());
        // forceHostSync sets the cleared apinms flag back to TRUE.
        data.forceHostSync();
        assertEquals(Boolean.TRUE, ((Vector) data.getHostSyncControlData().get("apinms")).get(0));

        data.updateImageSyncStatus("chair.png", true);
        assertNotNull(data.getImagesSyncControlData().get("chair.png"));
        // Setting an image's status to false removes its entry entirely.
        data.updateImageSyncStatus("chair.png", false);
        assertTrue(data.getImagesSyncControlData().isEmpty());

        data.updateRegionalServer(new ServerLocation("North", "127.0.0.1", 4000));
        // Regional servers are keyed by name, so the second update replaces the first, and the
        // schedule below picks up port 4001.
        data.updateRegionalServer(new ServerLocation("North", "127.0.0.1", 4001));
        assertEquals(1, data.getServerLocations().size());
        data.updateServerSyncSchedule(new SyncControl(0, "North", "", 0, "Items", new Timestamp(1000), "Scheduled"));
        SyncControl scheduled = (SyncControl) data.getScheduledSyncCommands().get(0);
        assertEquals(4001, scheduled.serverPort);
        scheduled.syncStatus = "Completed";
        // A Completed command leaves the scheduled list and shows up in the history for its server
        // and data type.
        data.updateSyncControl(scheduled);
        assertTrue(data.getScheduledSyncCommands().isEmpty());
        assertEquals(1, data.getCompletedSyncHistory("North", "Items").size());
        // Deleting the server also removes its sync controls.
        data.deleteRegionalServer("North");
        assertTrue(data.getServerSyncControls("ALL").isEmpty());
    }

    @Test
    public void displaysTerminalsAndAddressesAreStoredAndReplaced() throws Exception {
        POSDataSQLite data = TestDatabase.open("US");
        DisplayPrinter kitchen = new DisplayPrinter();
        kitchen.name = "Kitchen";
        kitchen.itemTypes.add("Food");
        kitchen.tills.add("100");
        data.updateRemoteDisplay(kitchen, false);
        data.updateRemoteDisplay(kitchen, false);
        DisplayPrinter read = (DisplayPrinter) data.getRemoteDisplays().get(0);
        assertEquals(1, data.getRemoteDisplays().size());
        assertEquals("Food", read.itemTypes.get(0));
        assertEquals("100", read.tills.get(0));
        data.updateRemoteDisplay(kitchen, true);
        assertTrue(data.getRemoteDisplays().isEmpty());

        EConduitTerminal terminal = new EConduitTerminal();
        terminal.terminalName = "Front";
        terminal.terminalId = "T9";
        POSDataContainer terminals = new POSDataContainer();
        terminals.add(terminal);
        data.updateEConduitTerminals(terminals);
        data.updateEConduitTerminals(terminals);
        assertEquals(1, data.getEConduitTerminals().size());
        // Terminals can be looked up by terminal id.
        assertEquals("Front", ((EConduitTerminal) data.getEConduitTerminalById("T9").get(0)).terminalName);

        DeliveryAddress address = new DeliveryAddress();
        address.code = "C1";
        address.city = "Springfield";
        data.updateDeliveryAddress(address);
        address.city = "Shelbyville";
        // The second save under code C1 replaces the city rather than adding a row.
        data.updateDeliveryAddress(address);
        Vector addresses = data.getDeliveryAddresses(null, "C1");
        assertEquals(1, addresses.size());
        assertEquals("Shelbyville", ((DeliveryAddress) addresses.get(0)).city);
        assertTrue(data.deleteDeliveryAddress(address));
    }

    @Test
    public void kitchenStatusAndCoursesFollowTheOrdersLines() throws Exception {
        POSDataSQLite data = TestDatabase.open("US");
        Order order = order("100", false, 0);
        ((LineItem) order.lineItems.get(0)).courseName = "Main";
        int number = data.saveOrder(order, "ADMIN", "100");
        data.updateOrderRemoteDisplay(number);
        data.setCourseLinesFired(number, "Main");
        data.setOrderCurrentCourse(number, "Dessert");
        data.updateLineItemProcessStatus(number, 1, "Cooking");

        Order read = data.getOrder(number, false);
        // Firing course Main marks the order's only line as fired.
        assertTrue(((LineItem) read.lineItems.get(0)).lineFired);
        assertEquals("Cooking", ((LineItem) read.lineItems.get(0)).processStatus);
        assertEquals("Dessert", read.currentCourse);
        assertEquals(1, data.getRemoteDisplayOrders().size());
        data.updateOrderProcessStatus(number, 0, "Completed");
        // Marking the order Completed takes it off the remote display list, though it still counts
        // as open.
        assertTrue(data.getRemoteDisplayOrders().isEmpty());
        assertEquals(1, data.getOpenOrderCounts("User").size());
    }
}
