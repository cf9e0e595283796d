package AlleLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import MilaRa.ServerCore;
import MilaRa.Utility;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The POS socket on a plain port of this machine, with a core that only records what it is asked
 * (the core is not finished yet).
 */
@RunWith(RobolectricTestRunner.class)
public class ZenveRelSocketConnectorTest {

    @Test
    public void shutdownRequestShutsTheServerDownOnceAndIsAnswered() throws Exception {
        Vector<String> calls = new Vector<String>();
        CountDownLatch handled = new CountDownLatch(1);
        ServerCore core = (ServerCore) Proxy.newProxyInstance(ServerCore.class.getClassLoader(),
                new Class[] { ServerCore.class }, (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (method.getName().equals("updateMonitorBytesOut")) handled.countDown();
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    return null;
                });
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Hashtable settings = new Hashtable();
        settings.put("port", "" + port);
        settings.put("secure", "false");
        ZenveRelSocketConnector connector = new ZenveRelSocketConnector();
        connector.initialize(core, settings);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            String reply = new Utility().sendRequest(socket,
                    "<POSServerRequest><Action>ShutdownZenveRel</Action></POSServerRequest>\r\n");
            assertEquals("OK", Utility.getElement("Status", reply));
        } finally {
            assertTrue(handled.await(10, TimeUnit.SECONDS));
            connector.shutDown();
        }
        assertEquals(1, Collections.frequency(calls, "shutDownZenveRel"));
        assertFalse(calls.contains("stop"));
        assertTrue(calls.contains("setServerPort"));
    }
}
