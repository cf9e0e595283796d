package AlleLix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import MilaRa.ZenveRelCore;
import QuasaLix.DisplayPrinter;
import QuasaLix.LineItem;
import QuasaLix.Order;

import accuservermobile.R;

import zenverel.mobile.TestProgram;

import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The websocket host of the started program with a kitchen display as its client: the display
 * connects over TLS (trusting the app's client trust store) under its name and gets the orders the
 * program sends to it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketHostTest {
    DisplayClient display = null;

    @After
    public void tearDown() throws Exception {
        if (display != null)
            display.closeBlocking();
        TestProgram.stop();
    }

    static class DisplayClient extends WebSocketClient {
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

        DisplayClient(int port, String name) throws Exception {
            super(new URI("wss://127.0.0.1:" + port + "/" + name));
            char[] password = new String(new Security.Encryption().getEncodedKey(), "UTF-8").toCharArray();
            KeyStore trusted = KeyStore.getInstance("BKS");
            trusted.load(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.clienttruststore), password);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            setSocketFactory(context.getSocketFactory());
        }

        /** As the program's own TLS clients, it checks the certificate's trust but not its host name. */
        @Override
        protected void onSetSSLParameters(SSLParameters parameters) {
        }

        public void onOpen(ServerHandshake handshake) {
        }

        public void onMessage(String message) {
            received.add(message);
        }

        public void onClose(int code, String reason, boolean remote) {
        }

        public void onError(Exception e) {
        }
    }

    /** Whether something listens on the port within 10 seconds. */
    static boolean listens(int port) throws Exception {
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (ConnectException e) {
                Thread.sleep(100);
            }
        }
        return false;
    }

    @Test
    public void kitchenDisplayRegistersAndReceivesTheTableOrderSentToIt() throws Exception {
        int port = TestProgram.freePort();
        ZenveRelCore core = TestProgram.start("US", "<Module>Outputs.EmailReceipt</Module>",
                "<Module>Outputs.EmailReceipt</Module>\n<Module>Outputs.RemoteDisplayHandler</Module>\n<Module Port=" + port
                        + ">AlleLix.WebSocketHost</Module>");
        assertTrue("the websocket host does not listen", listens(port));
        // The kitchen display, added in the back office, takes effect when the server restarts.
        DisplayPrinter kitchen = new DisplayPrinter();
        kitchen.name = "Kitchen1";
        kitchen.address = "Kitchen1";
        kitchen.isMonitor = true;
        kitchen.itemTypes.add("Food");
        assertTrue(core.updateRemoteDisplay(kitchen, false));
        core.restartZenveRel();
        for (int i = 0; i < 300 && core.isServiceRestarting(); i++)
            Thread.sleep(100);
        assertFalse(core.isServiceRestarting());

        assertTrue("the websocket host does not listen after the restart", listens(port));
        display = new DisplayClient(port, "Kitchen1");
        assertTrue(display.connectBlocking(10, TimeUnit.SECONDS));
        display.send("<Action>GetRemoteDisplays</Action>");
        String reply = display.received.poll(10, TimeUnit.SECONDS);
        assertNotNull(reply);
        assertTrue(reply, reply.contains("<Request>GetRemoteDisplays</Request>") && reply.contains("Kitchen1"));

        Order order = new Order("T-1", false);
        order.user = "ADMIN";
        order.shift = "Till1";
        order.table = "5";
        order.displayOnRemote = true;
        LineItem burger = new LineItem();
        burger.id = order.getNextLineNumber();
        burger.itemId = "BURGER";
        burger.itemDescription = "Burger";
        burger.itemType = "Food";
        burger.quantity = 1;
        burger.displayOnRemote = true;
        burger.userId = "ADMIN";
        burger.till = "Till1";
        order.lineItems.add(burger);
        core.saveTableOrder(order.toXml(), "ADMIN", "Till1");

        String pushed = display.received.poll(10, TimeUnit.SECONDS);
        assertNotNull("the display got no order", pushed);
        assertTrue(pushed, pushed.contains("<Request>DisplayOrder</Request>") && pushed.contains("BURGER"));
    }

    /**
     * A display that comes back under its name before the close of its old connection arrives keeps
     * getting the orders: that close must not drop the new connection.
     */
    @Test
    public void kitchenDisplayThatReconnectsBeforeItsOldConnectionClosesStillReceivesOrders() throws Exception {
        int port = TestProgram.freePort();
        ZenveRelCore core = TestProgram.start("US", "<Module>Outputs.EmailReceipt</Module>",
                "<Module>Outputs.EmailReceipt</Module>\n<Module>Outputs.RemoteDisplayHandler</Module>\n<Module Port=" + port
                        + ">AlleLix.WebSocketHost</Module>");
        DisplayPrinter kitchen = new DisplayPrinter();
        kitchen.name = "Kitchen1";
        kitchen.address = "Kitchen1";
        kitchen.isMonitor = true;
        kitchen.itemTypes.add("Food");
        assertTrue(core.updateRemoteDisplay(kitchen, false));
        core.restartZenveRel();
        for (int i = 0; i < 300 && core.isServiceRestarting(); i++)
            Thread.sleep(100);
        assertTrue("the websocket host does not listen after the restart", listens(port));

        DisplayClient old = new DisplayClient(port, "Kitchen1");
        assertTrue(old.connectBlocking(10, TimeUnit.SECONDS));
        display = new DisplayClient(port, "Kitchen1");
        assertTrue(display.connectBlocking(10, TimeUnit.SECONDS));
        old.closeBlocking();
        for (int i = 0; i < 100 && !core.getMonitorInfo().contains("Web Socket Connection Closed for Kitchen1"); i++)
            Thread.sleep(100);
        assertTrue(core.getMonitorInfo().contains("Web Socket Connection Closed for Kitchen1"));

        Order order = new Order("T-2", false);
        order.user = "ADMIN";
        order.shift = "Till1";
        order.table = "6";
        order.displayOnRemote = true;
        LineItem fries = new LineItem();
        fries.id = order.getNextLineNumber();
        fries.itemId = "FRIES";
        fries.itemDescription = "Fries";
        fries.itemType = "Food";
        fries.quantity = 1;
        fries.displayOnRemote = true;
        fries.userId = "ADMIN";
        fries.till = "Till1";
        order.lineItems.add(fries);
        core.saveTableOrder(order.toXml(), "ADMIN", "Till1");

        String pushed = display.received.poll(10, TimeUnit.SECONDS);
        assertNotNull("the reconnected display got no order", pushed);
        assertTrue(pushed, pushed.contains("<Request>DisplayOrder</Request>") && pushed.contains("FRIES"));
    }
}
