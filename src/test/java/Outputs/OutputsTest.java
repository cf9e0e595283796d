/*
 * Drives the started program through each outward path and checks what comes out: POS socket
 * requests for receipts, reprints and SMS, core calls for shift reports and clock tickets, a
 * network printer stub, a GreenMail SMTP server and an SMS service stub. Each test starts the
 * program with TestProgram.start, sometimes with a module list, stores a sale through saveSale or
 * an order of its own, then reads the reply text or what a stub received. Stubs live in fields so
 * the @After method can stop them, and each stub is started before the program that is given its
 * port.
 */
package Outputs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import MelneTro.Employee;
import MilaRa.Utility;
import MilaRa.ZenveRelCore;
import QuasaLix.Customer;
import QuasaLix.DisplayPrinter;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.TaxAuthority;
import QuasaLix.TaxCode;
import QuasaLix.Tender;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.net.Socket;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import printers.NetworkPrinterStub;
import sms.SmsServiceStub;
import zenverel.mobile.TestProgram;

/**
 * What the started program prints, sends to the kitchen printer, e-mails and texts, each built
 * from the stored data. Receipts, shift reports and clock tickets go back to the POS, which prints
 * them (the printer modules have no printer of their own); kitchen tickets go to the network
 * printer of a remote display row, e-mail to the SMTP server of the receipt setup and SMS to the
 * SMS service.
 */
@RunWith(RobolectricTestRunner.class)
public class OutputsTest {
    /**
     * Module list used in place of the lone EmailReceipt module line when the kitchen test starts
     * the program, so the remote display handler runs next to the e-mail receipt module.
     */
    static final String WITH_KITCHEN = "<Module>Outputs.EmailReceipt</Module>\n<Module>Outputs.RemoteDisplayHandler</Module>";

    NetworkPrinterStub printer = null;
    SmsServiceStub sms = null;
    GreenMail mail = null;

    @After
    public void stop() {
        // The program is stopped first, then whichever stubs this test created.
        TestProgram.stop();
        if (printer != null) {
            printer.stop();
        }
        if (sms != null) {
            sms.stop();
        }
        if (mail != null) {
            mail.stop();
        }
    }

    /** Two cheese burgers (an item of the catalog) on till 1, saved through the core; the order's number. */
    static int saveSale(ZenveRelCore core, String table, boolean paid) {
        Item burger = new Item();
        burger.code = "BURGER";
        burger.description = "Cheese Burger";
        burger.type = "Food";
        burger.price = 6.25;
        // The burger must exist as a catalog item before an order line refers to it by code, and a
        // failed save ends the test here.
        assertTrue(core.saveNewItem(burger));
        Order order = new Order("", false);
        order.user = "ADMIN";
        order.shift = "1";
        order.table = table;
        LineItem line = new LineItem();
        // The line id is taken from the order before the line is added to it.
        line.id = order.getNextLineNumber();
        line.itemId = "BURGER";
        line.quantity = 2;
        line.price = 6.25;
        line.originalPrice = 6.25;
        // The total is quantity times price, 2 × 6.25 = 12.50, the amount that later receipts,
        // reports, e-mails and SMS texts assert.
        line.total = 12.50;
        line.itemType = "Food";
        line.till = "1";
        line.displayOnRemote = true;
        order.lineItems.add(line);
        // A paid sale gets an invoice time of now and one cash tender of the full 12.50, while an
        // unpaid one stays open for the table and invoicing tests.
        if (paid) {
            order.dateInvoiced = new Timestamp(System.currentTimeMillis());
            order.tenderings.add(new Tender("CS", 12.50));
        }
        // The core answers the order number as text, and a reply that is not a number ends the
        // test with a NumberFormatException.
        return Integer.parseInt(core.saveOrderAndReturnNumber(order.toXml(), "ADMIN", "1"));
    }

    /**
     * Each request opens its own socket to the POS port and closes it once the reply is read. The
     * body is wrapped in a POSServerRequest element and ended with CRLF.
     */
    static String posRequest(String body) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", TestProgram.posPort)) {
            return new Utility().sendRequest(socket, "<POSServerRequest>" + body + "</POSServerRequest>\r\n");
        }
    }

    @Test
    public void theReceiptThePOSAsksToPrintIsBuiltFromTheStoredSale() throws Exception {
        ZenveRelCore core = TestProgram.start("US");
        int number = saveSale(core, "", true);

        // The reply should carry a summary line made of the SummarizeDescription and the sale
        // total, here Lunch $12.50.
        String reply = posRequest("<Action>PrintSummarizeReceipt</Action><OrderNumber>" + number
                + "</OrderNumber><Printer>Receipt</Printer><SummarizeDescription>Lunch</SummarizeDescription>");
        assertEquals("OK", Utility.getElement("Status", reply));
        // The transaction field is matched only up to the order number and a space, so the rest of
        // that field goes unchecked.
        assertTrue(reply.contains("<Field>Transaction " + number + " "));
        assertTrue(reply.contains("<Field>Server ADMIN Till 1</Field>"));
        assertTrue(reply.contains("<Field>Lunch $12.50 </Field>"));
    }

    @Test
    public void theReceiptOfAnAfternoonSaleGivesItsTimeOnTheTwelveHourClock() throws Exception {
        ZenveRelCore core = TestProgram.start("US");
        // The sale is saved unpaid so that its invoice time can be fixed at 14:30 before
        // invoiceOrder stores it.
        Order sale = core.getOrder(saveSale(core, "", false), false);
        sale.dateInvoiced = Timestamp.valueOf("2026-03-14 14:30:00");
        sale.tenderings.add(new Tender("CS", 12.50));
        assertTrue(core.invoiceOrder(sale.toXml(), "ADMIN", "1", "", ""));

        // the shipped Receipt.xml has no DateTimeFormat, so the printer's own pattern is used
        String reply = posRequest("<Action>PrintSummarizeReceipt</Action><OrderNumber>" + sale.orderNumber
                + "</OrderNumber><Printer>Receipt</Printer><SummarizeDescription>Lunch</SummarizeDescription>");
        // 14:30 on the twelve-hour clock is 02:30 PM, with the month written out as a word.
        assertTrue(reply, reply.contains("<Field>March-14-2026 02:30 PM</Field>"));
    }

    @Test
    public void aVatReceiptShowsTheCustomerCodeByItsOwnSetting() throws Exception {
        ZenveRelCore core = TestProgram.start("UK");
        // The receipt setup is read, changed and written back whole, and only the two print flags
        // differ from the stored one.
        ReceiptPrintSetup setup = core.getReceiptPrintSetup();
        setup.printCompanyName = false;
        setup.printCustomerCode = true;
        assertTrue(core.updateReceiptPrintSetup(setup));
        Customer customer = new Customer();
        customer.code = "C100";
        customer.companyName = "Lee Catering";
        assertTrue(core.updateCustomer(customer));
        // Reading the stored sale back keeps its order number, so the customer and the tender are
        // added to that same saved order.
        Order order = core.getOrder(saveSale(core, "", false), false);
        order.customer = customer;
        order.dateInvoiced = new Timestamp(System.currentTimeMillis());
        order.tenderings.add(new Tender("CS", 12.50));
        assertTrue(core.invoiceOrder(order.toXml(), "ADMIN", "1", "", ""));

        String receipt = core.printClosedOrder("" + order.orderNumber, "Receipt", "1", "ADMIN");
        assertTrue(receipt, receipt.contains("<Field>C100 </Field>"));
        // With printCompanyName off, the customer's company name must not appear even though the
        // customer has one.
        assertTrue(receipt, !receipt.contains("Lee Catering"));
    }

    @Test
    public void theZOutReportOfATillCarriesItsSales() throws Exception {
        ZenveRelCore core = TestProgram.start("US");
        saveSale(core, "", true);
        // updateZOutData closes till 1 with the amount 12.50 and returns the sequence number that
        // printShiftReport reads back.
        int sequence = core.updateZOutData("1", "12.50");

        String report = core.printShiftReport("ADMIN", "1", sequence, "Receipt", "1");
        assertTrue(report.contains("Z-Out Reset Report"));
        assertTrue(report.contains("For Till 1  Sequence " + sequence));
        // The report totals by tender and by item type: cash 12.50, and Food with quantity 2 for
        // 12.50.
        assertTrue(report.contains("<Field>Cash 12.50</Field>"));
        assertTrue(report.contains("<Field>Food 2 12.50</Field>"));
    }

    @Test
    public void clockingInAndOutGivesTicketsNamingTheEmployee() throws Exception {
        ZenveRelCore core = TestProgram.start("US");
        Employee employee = new Employee();
        employee.id = "E1";
        employee.accountingId = "E1";
        employee.name = "Ann Baker";
        core.updateEmployee(employee);

        // The second argument is the pay level, here level 1, which the next test sets to 10.
        assertTrue(core.setEmployeeClockIn("E1", 1, 0, true));
        String in = core.getClockInPrintData("E1", 1);
        Timestamp clockedIn = core.getClockInTime("E1", 1);
        assertTrue(core.setEmployeeClockOut("E1"));
        // The clock-out ticket is built from the clock-in time, which is read before clocking out.
        String out = core.getClockOutPrintData("E1", 1, clockedIn);

        assertTrue(in, in.contains("Employee Clock In</Field>"));
        assertTrue(in, in.contains("<Field>Ann Baker</Field>"));
        assertTrue(in, in.contains("<Field>In "));
        assertTrue(out, out.contains("Employee Clock Out</Field>"));
        assertTrue(out, out.contains("<Field>Ann Baker</Field>"));
        // Clocking out right after clocking in gives zero hours and zero minutes worked today.
        assertTrue(out, out.contains("<Field>Today 0 hrs, 0 mins</Field>"));
    }

    @Test
    public void theClockTicketNamesThePayLevelClockedIn() throws Exception {
        ZenveRelCore core = TestProgram.start("US");
        // Twenty pay type slots, all blank except the two set below, where slot 9 of the
        // zero-based array pairs with pay level 10.
        String[] payTypes = new String[20];
        Arrays.fill(payTypes, "");
        payTypes[0] = "Regular";
        payTypes[9] = "Night";
        core.savePayTypes(payTypes);
        Employee employee = new Employee();
        employee.id = "E1";
        employee.accountingId = "E1";
        employee.name = "Ann Baker";
        employee.payLevel1 = "Regular";
        employee.payLevel10 = "Night";
        core.updateEmployee(employee);

        // Clocking in at level 10 must print that level's name, Night, and not the first level's
        // name.
        assertTrue(core.setEmployeeClockIn("E1", 10, 0, true));
        String in = core.getClockInPrintData("E1", 10);

        assertTrue(in, in.contains("<Field>Night</Field>"));
    }

    /** The width in dots of the first ESC/POS raster band (ESC * 33 nL nH) of a print job, -1 with none. */
    static int rasterWidth(byte[] job) {
        // The bound i + 4 < length keeps both width bytes inside the array, so a job shorter than
        // five bytes gives -1.
        for (int i = 0; i + 4 < job.length; i++) {
            if ((job[i] == 0x1B) && (job[i + 1] == '*') && (job[i + 2] == 33)) {
                // The width is little-endian, with nL low and nH high: nL 0x00 and nH 0x02 give
                // 512. Masking with 0xFF turns each signed byte into 0..255 before combining.
                return (job[i + 3] & 0xFF) | ((job[i + 4] & 0xFF) << 8);
            }
        }
        return -1;
    }

    @Test
    public void aFiredTableOrderAndAReprintThePOSAsksForGoToTheKitchenPrinter() throws Exception {
        // The printer stub listens on a free port before the program starts, and the kitchen
        // display row is given that address.
        printer = new NetworkPrinterStub();
        int port = TestProgram.freePort();
        printer.start(port);
        ZenveRelCore core = TestProgram.start("US", "<Module>Outputs.EmailReceipt</Module>", WITH_KITCHEN);
        DisplayPrinter kitchen = new DisplayPrinter();
        kitchen.name = "Kitchen";
        kitchen.address = "127.0.0.1:" + port;
        kitchen.templateName = "KitchenTicket.xml";
        // A page width of 512 is what the raster width check at the end expects.
        kitchen.pageWidth = 512;
        kitchen.itemTypes.add("Food");
        kitchen.itemTypes.add("FIRE");
        assertTrue(core.updateRemoteDisplay(kitchen, false));
        Item fire = new Item();
        fire.code = "FIRE";
        fire.description = "Fire";
        assertTrue(core.saveNewItem(fire));
        // The remote display handler reads the displays when it starts.
        core = TestProgram.restart();
        int number = saveSale(core, "T5", false);

        // Firing table T5 should send the first job and mark the order fired, and the reprint
        // requested through the POS sends the second job.
        core.fireTableOrders("T5", 0);
        // waitForJobs allows up to 20000 ms for the given number of jobs to arrive.
        assertTrue(printer.waitForJobs(1, 20000));
        assertTrue(core.getOrder(number, false).orderFired);
        assertEquals("OK", Utility.getElement("Status", posRequest("<Action>ReprintRemoteTicket</Action><OrderNumber>" + number
                + "</OrderNumber><UserId>ADMIN</UserId>")));
        assertTrue(printer.waitForJobs(2, 20000));

        byte[] jobs = printer.getReceived();
        // These checks run on the stub's received bytes: the first raster band is 512 dots wide,
        // the bytes begin with ESC @ and they end with the GS V cut sequence.
        assertEquals(512, rasterWidth(jobs));
        assertTrue(Arrays.equals(new byte[] { 0x1B, 0x40 }, Arrays.copyOf(jobs, 2)));
        assertTrue(Arrays.equals(new byte[] { 0x1D, 0x56, 0x42, 0x01 }, Arrays.copyOfRange(jobs, jobs.length - 4, jobs.length)));
    }

    @Test
    public void aStoredOrderKeepsItsExemptLineOutOfTheTaxOfItsTicketAndOfTheZOut() throws Exception {
        ZenveRelCore core = TestProgram.start("US");
        // One authority at 8.25 percent, which the POS TAX code the order uses refers to.
        POSDataContainer authorities = new POSDataContainer();
        authorities.add(new TaxAuthority("STATE", "State", 8.25, "2200"));
        assertTrue(core.updateAllTaxAuthorities(authorities));
        assertTrue(core.updateTaxCode(new TaxCode("POS TAX", "Sales tax", "STATE", "", "", "", "")));
        Order order = new Order("", false);
        order.user = "ADMIN";
        order.shift = "1";
        order.taxCode = "POS TAX";
        order.carryOut = true;
        // Three food lines built from parallel arrays: two burgers at 10.00, a 5.50 salad and a
        // 3.00 milk. Only the milk is exempt.
        String[] items = { "BURGER", "SALAD", "MILK" };
        double[] quantities = { 2, 1, 1 };
        double[] prices = { 10.00, 5.50, 3.00 };
        for (int i = 0; i < items.length; i++) {
            LineItem line = new LineItem();
            line.id = order.getNextLineNumber();
            line.itemId = items[i];
            line.quantity = quantities[i];
            line.price = prices[i];
            line.originalPrice = prices[i];
            line.total = quantities[i] * prices[i];
            line.itemType = "Food";
            // the POS marks an exempt line on the line and on its Tax
            line.taxable = line.tax.taxable = !items[i].equals("MILK");
            order.lineItems.add(line);
        }
        int number = Integer.parseInt(core.saveOrderAndReturnNumber(order.toXml(), "ADMIN", "1"));

        // what a carry-out kitchen ticket shows as due: the stored order as the tax calculator totals it
        Order ticket = core.calculateTaxes(core.getOrder(number, false).toXml());
        // Taxable lines come to 20.00 + 5.50 = 25.50, and 8.25 percent of that is 2.10375, or 2.10
        // in cents. Adding the exempt 3.00 gives 25.50 + 3.00 + 2.10 = 30.60. Taxing the milk too
        // would give 2.35 and 30.85.
        assertEquals(30.60, ticket.total, 0.001);
        ticket.dateInvoiced = new Timestamp(System.currentTimeMillis());
        ticket.tenderings.add(new Tender("CS", 30.60));
        assertTrue(core.invoiceOrder(ticket.toXml(), "ADMIN", "1", "", ""));
        int sequence = core.updateZOutData("1", "30.60");
        String report = core.printShiftReport("ADMIN", "1", sequence, "Receipt", "1");
        // The STATE line of the report must show 2.10, the tax on the taxable lines only.
        assertTrue(report, report.contains("<Field>STATE 2.10</Field>"));
    }

    @Test
    public void anEmailedReceiptReachesTheSMTPServerOfTheReceiptSetup() throws Exception {
        int port = TestProgram.freePort();
        mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        ZenveRelCore core = TestProgram.start("US");
        ReceiptPrintSetup setup = core.getReceiptPrintSetup();
        setup.companyName = "Corner Diner";
        setup.companyEmail = "diner@example.com";
        setup.receiptEmailSubject = "Your Corner Diner receipt";
        setup.receiptEmailSMTPServer = "127.0.0.1";
        setup.receiptEmailSMTPPort = "" + port;
        assertTrue(core.updateReceiptPrintSetup(setup));
        int number = saveSale(core, "", true);

        // The outcome is checked on the mail server rather than from this call, allowing up to
        // 20000 ms for one message to arrive.
        core.emailReceipt(core.getOrder(number, false), "guest@example.com");
        assertTrue(mail.waitForIncomingEmail(20000, 1));
        MimeMessage message = mail.getReceivedMessages()[0];
        String body = GreenMailUtil.getBody(message);
        assertEquals("guest@example.com", message.getAllRecipients()[0].toString());
        assertEquals("Your Corner Diner receipt", message.getSubject());
        assertTrue(body.contains("Corner Diner"));
        assertTrue(body.contains("Cheese Burger"));
        // Total $12.50 comes from the one two-burger sale.
        assertTrue(body.contains("Total $12.50"));
    }

    @Test
    public void aTestEmailLeavesTheReceiptsTheSubjectOfTheirModule() throws Exception {
        int port = TestProgram.freePort();
        mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        ZenveRelCore core = TestProgram.start("US", "<Module>Outputs.EmailReceipt</Module>",
                "<Module EmailSubject=CornerDinerReceipt>Outputs.EmailReceipt</Module>");
        ReceiptPrintSetup setup = core.getReceiptPrintSetup();
        setup.companyEmail = "diner@example.com";
        setup.receiptEmailAccount = "diner@example.com";
        setup.receiptEmailSubject = "";
        setup.receiptEmailSMTPServer = "127.0.0.1";
        setup.receiptEmailSMTPPort = "" + port;
        assertTrue(core.updateReceiptPrintSetup(setup));
        int number = saveSale(core, "", true);

        // The test message is sent and received first, which makes the receipt the second message,
        // at index 1.
        assertEquals("Test Email Message Sent", core.emailTestSetup("owner@example.com"));
        assertTrue(mail.waitForIncomingEmail(20000, 1));
        core.emailReceipt(core.getOrder(number, false), "guest@example.com");
        assertTrue(mail.waitForIncomingEmail(20000, 2));
        MimeMessage receipt = mail.getReceivedMessages()[1];
        assertEquals("guest@example.com", receipt.getAllRecipients()[0].toString());
        // The test e-mail must not have changed the subject used for receipts.
        assertEquals("CornerDinerReceipt", receipt.getSubject());
    }

    @Test
    public void anSMSReceiptThePOSAsksForReachesTheSMSService() throws Exception {
        sms = new SmsServiceStub();
        // Port 0 lets the stub pick a free port, and getUrl then gives the address passed to the
        // SMS handler module.
        sms.start(0);
        ZenveRelCore core = TestProgram.start("US", "<Module>Outputs.EmailReceipt</Module>",
                "<Module>Outputs.EmailReceipt</Module>\n<Module ServerUrl=" + sms.getUrl() + ">Outputs.TwilioSMSHandler</Module>");
        int number = saveSale(core, "", true);

        String reply = posRequest("<Action>SendSMSReceipt</Action><OrderNumber>" + number
                + "</OrderNumber><SendToNumber>555-0100</SendToNumber>");
        assertEquals("OK", Utility.getElement("Status", reply));
        assertTrue(sms.waitForRequests(1, 20000));
        SmsServiceStub.Request request = (SmsServiceStub.Request) sms.getRequests().get(0);
        assertTrue(request.path.endsWith("/Messages.json"));
        // The number is expected with its dash dropped and a leading 1 added, so 555-0100 becomes
        // 15550100.
        assertTrue(request.body.contains("To=15550100"));
        assertTrue(request.getMessage().contains("2 Cheese Burger 12.50"));
        // The text lists the line as quantity, description and total, and it ends with the order
        // total.
        assertTrue(request.getMessage().endsWith("Total 12.50"));
    }

    @Test
    public void anSMSTheProviderRefusesInItsAnswerIsReportedAsFailed() throws Exception {
        // InforU answers 200 and gives its refusal as a negative StatusId in the body
        sms = new SmsServiceStub();
        // With a quota of 0 the stub refuses the message in its answer.
        sms.setQuota(0);
        sms.start(0);
        ZenveRelCore core = TestProgram.start("US", "<Module>Outputs.EmailReceipt</Module>",
                "<Module>Outputs.EmailReceipt</Module>\n<Module ServerUrl=" + sms.getUrl() + ">Outputs.InforUMobileSMSHandler</Module>");
        // sendSMSMessage answers OK at once, and the refusal shows only later in the monitor info.
        assertEquals("OK", core.sendSMSMessage("Your table is ready", "555-0100"));
        assertTrue(sms.waitForRequests(1, 20000));
        // The monitor info is polled every 100 ms, at most 100 times, which is about 10 seconds.
        for (int i = 0; i < 100 && !core.getMonitorInfo().contains("SMS Message Failed"); i++) {
            Thread.sleep(100);
        }
        assertTrue(core.getMonitorInfo().contains("SMS Message Failed"));
    }
}
