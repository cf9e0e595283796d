package DataHandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import AlleLix.ZenveRelSocketConnector;
import DraneRel.POSDataSQLite;
import MilaRa.ZenveRelCore;
import QuasaLix.Item;
import QuasaLix.MenuKey;
import QuasaLix.POSDataContainer;
import QuasaLix.ServerLocation;
import QuasaLix.SyncControl;

import zenverel.mobile.TestProgram;

import java.sql.Timestamp;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Regional sync from the started program to a peer store. The peer is a second server in this
 * process with what the sync reaches there: its data module on a folder of its own and its POS
 * socket on a port of its own, plain as the shipped configurations serve it (so the sync's Secure
 * setting is false).
 */
@RunWith(RobolectricTestRunner.class)
public class ZenveRelRegionalSyncHandlerTest {
    ZenveRelSocketConnector peerSocket = null;
    int peerPort = 0;

    @After
    public void tearDown() {
        TestProgram.stop();
        if (peerSocket != null)
            peerSocket.shutDown();
    }

    /** The peer store: its data module on folder, its POS socket plain on peerPort. */
    ZenveRelCore startPeer(String folder) throws Exception {
        ZenveRelCore peer = new ZenveRelCore(RuntimeEnvironment.getApplication());
        Hashtable data = new Hashtable();
        data.put("path", RuntimeEnvironment.getTempDirectory().createIfNotExists(folder).toString());
        new POSDataSQLite().initialize(peer, data);
        peerPort = TestProgram.freePort();
        Hashtable socket = new Hashtable();
        socket.put("port", "" + peerPort);
        socket.put("secure", "false");
        peerSocket = new ZenveRelSocketConnector();
        peerSocket.initialize(peer, socket);
        return peer;
    }

    /** Schedules a menu-keys sync to the peer for now and waits until it has completed. */
    void syncMenuKeysToPeer(ZenveRelCore core) throws Exception {
        core.updateRegionalServer(new ServerLocation("Peer", "127.0.0.1", peerPort));
        core.updateServerSyncSchedule(new SyncControl(0, "Peer", "", 0, "MenuKeys", new Timestamp(System.currentTimeMillis()), "Scheduled"));

        String status = "";
        for (int i = 0; i < 100 && !status.equals("Completed"); i++) {
            Thread.sleep(100);
            status = ((SyncControl) core.getServerSyncControls("Peer").get(0)).syncStatus;
        }
        assertEquals("Completed", status);
    }

    static MenuKey findKey(POSDataContainer keys, String text) {
        for (int i = 0; keys != null && i < keys.size(); i++) {
            MenuKey key = (MenuKey) keys.get(i);
            if (key.text.equals(text))
                return key;
        }
        return null;
    }

    @Test
    public void scheduledMenuKeysSyncCarriesAChangedKeyToThePeerStore() throws Exception {
        ZenveRelCore core = TestProgram.start("US", "<Module>Outputs.EmailReceipt</Module>",
                "<Module>Outputs.EmailReceipt</Module>\n<Module Secure=false>DataHandlers.ZenveRelRegionalSyncHandler</Module>");
        ZenveRelCore peer = startPeer("peer-store");

        Item latte = new Item();
        latte.code = "LATTE";
        latte.name = "Latte";
        latte.description = "Latte";
        latte.type = "Drinks";
        latte.price = 4.25;
        core.saveNewItem(latte);
        MenuKey key = new MenuKey();
        key.name = "Latte";
        key.type = "I";
        key.text = "LATTE";
        key.page = "Drinks";
        key.lastChanged = new Timestamp(System.currentTimeMillis());
        key.id = core.saveNewMenuKey(key);
        // The change, stamped as the back office's key editor stamps it.
        key.name = "Latte Grande";
        key.lastChanged = new Timestamp(System.currentTimeMillis());
        core.updateMenuKey(key);

        syncMenuKeysToPeer(core);
        MenuKey synced = findKey(peer.getAllMenuKeys(), "LATTE");
        assertNotNull(synced);
        assertEquals("Latte Grande", synced.name);
        assertEquals("Drinks", synced.page);
        assertEquals(4.25, peer.findItemByCode("LATTE").price, 0.001);
    }

    /** A key that opens a page names no item: it goes over without one. */
    @Test
    public void aChangedKeyThatNamesNoItemIsSyncedToo() throws Exception {
        ZenveRelCore core = TestProgram.start("US", "<Module>Outputs.EmailReceipt</Module>",
                "<Module>Outputs.EmailReceipt</Module>\n<Module Secure=false>DataHandlers.ZenveRelRegionalSyncHandler</Module>");
        ZenveRelCore peer = startPeer("peer-store-2");

        MenuKey key = new MenuKey();
        key.name = "Desserts";
        key.type = "Page";
        key.text = "Desserts";
        key.page = "Main";
        key.lastChanged = new Timestamp(System.currentTimeMillis());
        key.id = core.saveNewMenuKey(key);

        syncMenuKeysToPeer(core);
        MenuKey synced = findKey(peer.getAllMenuKeys(), "Desserts");
        assertNotNull(synced);
        assertEquals("Main", synced.page);
    }
}
