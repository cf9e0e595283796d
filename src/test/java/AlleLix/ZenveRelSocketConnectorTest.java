/*
 * Drives the started program's POS socket end to end, as a terminal does. Each test gets a fresh
 * core from TestProgram.start in setUp, and tearDown stops it, so saved orders and the log do not
 * carry over from one test to the next. Requests go through send, which wraps the action and
 * payload in a POSServerRequest element, and each check pulls single elements out of the reply
 * with Utility.getElement. Orders that a request refers to are first saved through the core by
 * saveOrder, so their numbers exist before the socket is asked about them. The shutdown tests wait
 * for handler threads, or call the handler directly with a buffer as its output.
 */
package AlleLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import MilaRa.Utility;
import MilaRa.ZenveRelCore;
import QuasaLix.Choice;
import QuasaLix.ChoiceGroup;
import QuasaLix.ChoicesPage;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.MenuKey;
import QuasaLix.Order;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zenverel.mobile.TestProgram;

/**
 * The POS terminals' socket of the started program, spoken to as a terminal does: a plain socket,
 * one request, the reply read to the end.
 */
@RunWith(RobolectricTestRunner.class)
public class ZenveRelSocketConnectorTest {
    /**
     * Set anew before each test, and read by saveOrder and the assertions. It must come from the
     * same start as the socket that send talks to, or the two would see different data.
     */
    private ZenveRelCore core;

    @Before
    public void setUp() throws Exception {
        core = TestProgram.start("US");
    }

    @After
    public void tearDown() {
        TestProgram.stop();
    }

    /** Sends one request and reads the reply until the server closes the connection. */
    public static String send(String action, String payload) throws Exception {
        // TestProgram.posPort must be the port of the program started in setUp. The
        // try-with-resources closes the socket even when a read times out.
        try (Socket socket = new Socket("127.0.0.1", TestProgram.posPort)) {
            // A read timeout of 30 seconds turns a server that never closes the connection into a
            // SocketTimeoutException, so the test fails instead of hanging.
            socket.setSoTimeout(30000);
            OutputStream out = socket.getOutputStream();
            // Action and payload are pasted in as given, with no escaping, so a payload must
            // already be XML fragments. The trailing CRLF ends the request.
            out.write(("<POSServerRequest><Action>" + action + "</Action>" + payload + "</POSServerRequest>\r\n").getBytes("UTF-8"));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The loop stops at end of stream, so the reply is complete only once the server
            // closes its side. Chunks that arrive separately are appended in order.
            while ((count = in.read(buffer)) > 0) {
                reply.write(buffer, 0, count);
            }
            // The bytes are decoded once, after all chunks are in, so a multi-byte UTF-8 character
            // split across two reads still decodes correctly.
            return reply.toString("UTF-8");
        }
    }

    /**
     * Builds a one-line order of two coffees at 2.50 each (2 × 2.50 = 5.00, matching subTotal) and
     * saves it under ADMIN and Till1. The core returns the order number as text, which is parsed
     * here so callers can place it in OrderNumber elements. The delivery and driver arguments let
     * the delivery test tag the order for one driver.
     */
    private int saveOrder(String orderId, boolean delivery, String driver) {
        Order order = new Order(orderId, false);
        order.user = "ADMIN";
        order.shift = "Till1";
        order.delivery = delivery;
        order.driver = driver;
        order.subTotal = 5.00;
        LineItem line = new LineItem();
        line.id = order.getNextLineNumber();
        line.itemId = "COFFEE";
        line.itemDescription = "Coffee";
        line.quantity = 2;
        line.price = 2.50;
        line.total = 5.00;
        order.lineItems.add(line);
        return Integer.parseInt(core.saveOrderAndReturnNumber(order.toXml(), "ADMIN", "Till1"));
    }

    @Test
    public void monitorAndServiceQuestionsAreAnswered() throws Exception {
        // GetMonitorInfo takes no payload. ServerPort must echo the port just connected to.
        // BytesIn is expected to be above zero, since at least this request has been received.
        String reply = send("GetMonitorInfo", "");
        assertEquals("OK", Utility.getElement("Status", reply));
        assertEquals("" + TestProgram.posPort, Utility.getElement("ServerPort", reply));
        assertTrue(Utility.getElement("BytesIn", reply), Integer.parseInt(Utility.getElement("BytesIn", reply)) > 0);

        reply = send("ServiceIsRestarting", "");
        assertEquals("OK", Utility.getElement("Status", reply));
        // A running server answers that it is not restarting.
        assertEquals("false", Utility.getElement("IsRestarting", reply));
    }

    @Test
    public void menuKeysSyncStoresTheKeysAndTheirItems() throws Exception {
        Item item = new Item("SYNC1", "Synced tea", 3.25);
        MenuKey key = new MenuKey();
        key.name = "SYNC1";
        key.page = "Drinks";
        key.type = "Item";
        key.text = "Tea";
        key.cr = true;
        Choice milk = new Choice();
        milk.text = "Oat milk";
        milk.price = 0.50;
        ChoiceGroup milks = new ChoiceGroup();
        milks.name = "Milks";
        milks.pages[0] = new ChoicesPage();
        milks.pages[0].choices.add(milk);
        // One request carries all three sections: the key, the choice group and the item. The item
        // code SYNC1 is the same as the key name.
        String reply = send("MenuKeysSync", "<MenuKeys>" + key.toXml() + "</MenuKeys><ChoicesKeys>" + milks.toXml() + "</ChoicesKeys>"
                + "<KeyItems>" + item.toXml() + "</KeyItems>");
        assertEquals("OK", Utility.getElement("Status", reply));

        assertEquals("Synced tea", core.getItemByCode("SYNC1").description);
        boolean found = false;
        // The list holds plain Objects, so each entry is cast. found is OR-ed across the whole
        // list, so a matching key passes wherever it sits and whatever duplicates exist.
        for (Object stored : core.getMenuKeysList()) {
            found |= ((MenuKey) stored).name.equals("SYNC1") && ((MenuKey) stored).page.equals("Drinks") && ((MenuKey) stored).cr;
        }
        assertTrue(found);
        // The choice keeps its price.
        milks = (ChoiceGroup) core.getChoicesList().get(core.getChoicesList().indexOf(milks));
        // The stored group is looked up with indexOf on the local group, so the lookup depends on
        // ChoiceGroup equality matching the synced copy.
        assertEquals(0.50, ((Choice) milks.pages[0].choices.get(0)).price, 0.001);
    }

    @Test
    public void summarizeReceiptIsPrintedOnTheNamedOrderPrinterOnly() throws Exception {
        int number = saveOrder("PRINT-1", false, "");
        // Names the Receipt printer and a summary description. The reply must contain that
        // description.
        String reply = send("PrintSummarizeReceipt", "<OrderNumber>" + number + "</OrderNumber><Printer>Receipt</Printer>"
                + "<PrinterLocal>false</PrinterLocal><SummarizeDescription>Catering</SummarizeDescription>");
        assertEquals("OK", Utility.getElement("Status", reply));
        assertTrue(reply, reply.contains("Catering"));

        // The same order sent to the Kitchen printer, without the other fields, must fail.
        reply = send("PrintSummarizeReceipt", "<OrderNumber>" + number + "</OrderNumber><Printer>Kitchen</Printer>");
        assertEquals("FAILED", Utility.getElement("Status", reply));
    }

    @Test
    public void deliveryOrdersAreThoseOfTheDriver() throws Exception {
        saveOrder("DELIVERY-1", true, "DRV1");
        String reply = send("GetDeliveryOrders", "<Driver>DRV1</Driver>");
        assertEquals("OK", Utility.getElement("Status", reply));
        assertTrue(reply, reply.contains("DELIVERY-1"));

        // A driver with no orders gets the status Not Found, not an OK with an empty list.
        assertEquals("Not Found", Utility.getElement("Status", send("GetDeliveryOrders", "<Driver>DRV2</Driver>")));
    }

    @Test
    public void remoteTicketIsReprintedOnlyForAReadableOrderNumber() throws Exception {
        int number = saveOrder("REPRINT-1", false, "");
        assertEquals("OK", Utility.getElement("Status", send("ReprintRemoteTicket", "<OrderNumber>" + number + "</OrderNumber><UserId>ADMIN</UserId>")));
        // An order number that is not an integer, such as R-12, gets FAILED.
        assertEquals("FAILED", Utility.getElement("Status", send("ReprintRemoteTicket", "<OrderNumber>R-12</OrderNumber><UserId>ADMIN</UserId>")));
    }

    /** The two ShutdownZenveRel branches of the handler: only the first one runs, so the server stops once. */
    @Test
    public void shutdownIsAnsweredAndStopsTheServerOnce() throws Exception {
        assertEquals("OK", Utility.getElement("Status", send("ShutdownZenveRel", "")));
        // Handler threads are picked out of all live threads by their type and joined, for up to
        // 10 seconds each. This lets the shutdown work that runs after the reply finish before the
        // checks below.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ZenveRelSocketConnectorRequestHandler) {
                thread.join(10000);
            }
        }
        assertTrue(shadowOf(TestProgram.service()).isStoppedBySelf());
        String text = core.getLogFile("ZenveRelLog");
        // A split limit of -1 keeps trailing empty parts, so n occurrences always give n + 1
        // parts, even when the log ends with the phrase. A single stop gives 2 − 1 = 1.
        assertEquals(text, 1, text.split("ZenveRel stopping", -1).length - 1);
    }

    /** A terminal on the network (not this device's own app) asks for a shut down: it is refused, the server runs on. */
    @Test
    public void shutdownFromAnotherAddressIsRefused() throws Exception {
        // This connector is never started on a port and only gets the core, so the handler can be
        // called directly without a socket.
        ZenveRelSocketConnector connector = new ZenveRelSocketConnector();
        connector.core = core;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // An unconnected Socket whose output stream is the buffer. The handler writes its reply
        // there, and the reply is read back below.
        Socket terminal = new Socket() {
            @Override
            public OutputStream getOutputStream() {
                return reply;
            }
        };
        // Calls processRequest2 with the shutdown action and a peer address that is not this
        // device. The other text arguments are left empty.
        new ZenveRelSocketConnectorRequestHandler(connector, terminal).processRequest2("", "ShutdownZenveRel", "", "", "", "",
                InetAddress.getByAddress(new byte[] {(byte) 192, 0, 2, 7}), false);
        assertEquals("FAILED", Utility.getElement("Status", reply.toString("UTF-8")));
        // The real socket still answers OK, which shows the refused request left the server
        // running.
        assertEquals("OK", Utility.getElement("Status", send("GetMonitorInfo", "")));
        assertFalse(shadowOf(TestProgram.service()).isStoppedBySelf());
    }
}
