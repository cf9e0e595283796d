/*
 * Starts the program with a websocket host, registers a kitchen display named Kitchen1, connects
 * DisplayClient instances over TLS and reads what the host pushes from each client's queue.
 * startWithKitchenDisplay must come before any client connects, since the display takes effect
 * only after the restart it waits out. tearDown closes the client in the field and stops the
 * program after each test. The second test covers a display reconnecting under the same name while
 * its old close is still on its way.
 */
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
    /**
     * Kept in a field, not a local, so tearDown can close it even when an assertion fails midway.
     */
    DisplayClient display = null;

    @After
    public void tearDown() throws Exception {
        if (display != null)
            display.closeBlocking();
        // Runs after the client is closed, so the host is still up to answer the close.
        TestProgram.stop();
    }

    static class DisplayClient extends WebSocketClient {
        /**
         * Messages queue in arrival order, so each poll takes the next one; a test that skips a
         * reply would read it in place of the push.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

        DisplayClient(int port, String name) throws Exception {
            // The path segment is the name the host registers the connection under; it must match
            // the display's address.
            super(new URI("wss://127.0.0.1:" + port + "/" + name));
            // The trust store's password is the same encoded key the program opens its key stores
            // with.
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
        // 100 tries of 100 ms give the 10 seconds; only a refused connection is retried, and any
        // other error reaches the caller.
        for (int i = 0; i < 100; i++) {
            // The probe socket is closed at once by try-with-resources.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (ConnectException e) {
                Thread.sleep(100);
            }
        }
        return false;
    }

    /**
     * The program with the websocket host on port and a kitchen display, Kitchen1 for Food. The
     * display, added as the back office adds it, takes effect when the server restarts.
     */
    static ZenveRelCore startWithKitchenDisplay(int port) throws Exception {
        // The second module list adds the remote display handler and the websocket host, the host
        // with the test's port as its Port attribute.
        ZenveRelCore core = TestProgram.start("US", "<Module>Outputs.EmailReceipt</Module>",
                "<Module>Outputs.EmailReceipt</Module>\n<Module>Outputs.RemoteDisplayHandler</Module>\n<Module Port=" + port
                        + ">AlleLix.WebSocketHost</Module>");
        assertTrue("the websocket host does not listen", listens(port));
        DisplayPrinter kitchen = new DisplayPrinter();
        kitchen.name = "Kitchen1";
        kitchen.address = "Kitchen1";
        kitchen.isMonitor = true;
        kitchen.itemTypes.add("Food");
        // The false argument is passed as the back office passes it when adding a display.
        assertTrue(core.updateRemoteDisplay(kitchen, false));
        core.restartZenveRel();
        // Waits up to 300 × 100 ms = 30 seconds for the restart to finish.
        for (int i = 0; i < 300 && core.isServiceRestarting(); i++)
            Thread.sleep(100);
        assertFalse(core.isServiceRestarting());
        // The host is a new listener after the restart, so the port is probed again.
        assertTrue("the websocket host does not listen after the restart", listens(port));
        return core;
    }

    /** A table order of one Food line, both shown on remote displays. */
    static Order foodOrder(String orderId, String table, String itemId, String description) {
        // displayOnRemote must be set on both the order and its line for the push to be expected.
        Order order = new Order(orderId, false);
        order.user = "ADMIN";
        order.shift = "Till1";
        order.table = table;
        order.displayOnRemote = true;
        LineItem line = new LineItem();
        // The line number comes from the order, so it is taken before the line is added.
        line.id = order.getNextLineNumber();
        line.itemId = itemId;
        line.itemDescription = description;
        line.itemType = "Food";
        line.quantity = 1;
        line.displayOnRemote = true;
        line.userId = "ADMIN";
        line.till = "Till1";
        order.lineItems.add(line);
        return order;
    }

    @Test
    public void kitchenDisplayRegistersAndReceivesTheTableOrderSentToIt() throws Exception {
        int port = TestProgram.freePort();
        ZenveRelCore core = startWithKitchenDisplay(port);

        display = new DisplayClient(port, "Kitchen1");
        assertTrue(display.connectBlocking(10, TimeUnit.SECONDS));
        // The display's own request comes first so the reply is consumed before the order push is
        // polled.
        display.send("<Action>GetRemoteDisplays</Action>");
        String reply = display.received.poll(10, TimeUnit.SECONDS);
        assertNotNull(reply);
        assertTrue(reply, reply.contains("<Request>GetRemoteDisplays</Request>") && reply.contains("Kitchen1"));

        Order order = foodOrder("T-1", "5", "BURGER", "Burger");
        // Saving the table order is what triggers the push to displays taking Food.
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
        ZenveRelCore core = startWithKitchenDisplay(port);

        // Both clients register as Kitchen1; the newer one is the one that must keep receiving.
        DisplayClient old = new DisplayClient(port, "Kitchen1");
        assertTrue(old.connectBlocking(10, TimeUnit.SECONDS));
        display = new DisplayClient(port, "Kitchen1");
        assertTrue(display.connectBlocking(10, TimeUnit.SECONDS));
        // The old connection is closed only after the new one is open, so its close arrives
        // second.
        old.closeBlocking();
        // Waits up to 10 seconds for the monitor log to show the old close was handled, so the
        // order is sent only after it.
        for (int i = 0; i < 100 && !core.getMonitorInfo().contains("Web Socket Connection Closed for Kitchen1"); i++)
            Thread.sleep(100);
        assertTrue(core.getMonitorInfo().contains("Web Socket Connection Closed for Kitchen1"));

        Order order = foodOrder("T-2", "6", "FRIES", "Fries");
        core.saveTableOrder(order.toXml(), "ADMIN", "Till1");

        // Only the reconnected client is polled; the old one is already closed.
        String pushed = display.received.poll(10, TimeUnit.SECONDS);
        assertNotNull("the reconnected display got no order", pushed);
        assertTrue(pushed, pushed.contains("<Request>DisplayOrder</Request>") && pushed.contains("FRIES"));
    }
}
