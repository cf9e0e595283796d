package DataHandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import MilaRa.ZenveRelCore;
import MilaRa.ZenveRelCoreModules;

import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.Tender;

import onlineorders.BiteStandIn;
import onlineorders.CibusStandIn;
import onlineorders.ClickEatStandIn;
import onlineorders.PlatformStandIn;
import onlineorders.TenBisStandIn;
import onlineorders.WoltStandIn;
import onlineorders.WooCommerceStandIn;

import java.lang.reflect.Field;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import zenverel.mobile.TestProgram;

/**
 * Online orders through the started program: an order put on a platform's stand-in comes into the
 * store when the handler polls (its timer's task is run here; the timer itself first runs 10 s
 * after the start), and the status the POS sets through the core goes back to the platform.
 * Without Conscrypt the JDK's TLS reads the trust store the stand-ins name at every new context,
 * whatever opened a TLS connection earlier in the process; Conscrypt keeps the default trust it
 * made first.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OnlineOrdersTest {
    /**
     * Set by start(...) and stopped after each test. The test with three platforms stops the two
     * it starts itself.
     */
    private PlatformStandIn platform = null;

    @After
    public void stop() {
        TestProgram.stop();
        // platform is null only if a test fails before start(...) assigns it.
        if (platform != null) {
            platform.stop();
        }
    }

    /** Starts the stand-in, then the program with the module line; "URL" in it is the stand-in's. */
    private ZenveRelCore start(PlatformStandIn standIn, String moduleLine) throws Exception {
        platform = standIn;
        standIn.start(0);
        return TestProgram.start("US", "<Module>Outputs.EmailReceipt</Module>",
                "<Module>Outputs.EmailReceipt</Module>\n" + moduleLine.replace("URL", standIn.getUrl()));
    }

    /** The store's menu item that the platforms' orders name (their pos_id, SKU, CatalogId...). */
    private static void addItem(ZenveRelCore core) {
        Item item = new Item();
        item.changed = true;
        item.code = "1001";
        item.name = "Falafel";
        item.description = "Falafel";
        item.price = 12.5;
        POSDataContainer items = new POSDataContainer();
        items.add(item);
        core.saveAllItems(items, true, false);
    }

    /** The handler the module registered with the core, as the core routes to it. */
    private static Object handler(ZenveRelCore core, String field) throws Exception {
        // getDeclaredField searches ZenveRelCoreModules only, so the handler field must be
        // declared there. f.get(core) works only because core is an instance of that class.
        // setAccessible lets a non-public field be read.
        Field f = ZenveRelCoreModules.class.getDeclaredField(field);
        f.setAccessible(true);
        Object handler = f.get(core);
        // A null field means the module line created no handler; the field name becomes the
        // failure message.
        assertNotNull(field, handler);
        return handler;
    }

    private static Order order(ZenveRelCore core, String orderId) {
        Vector orders = core.getOrdersByOrderId(orderId);
        // Exactly one order must carry the id; none or a duplicate fails with the id as the
        // message.
        assertEquals(orderId, 1, orders.size());
        return (Order) orders.get(0);
    }

    private static boolean isOpen(ZenveRelCore core, String orderId) {
        // Scans the open orders for a matching orderId. An order that came in paid is not among
        // them.
        Vector orders = core.getOpenOrders("");
        for (int i = 0; i < orders.size(); i++) {
            if (orderId.equals(((Order) orders.get(i)).orderId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void clickEatOrderComesInOpenAndItsStatusGoesBack() throws Exception {
        ClickEatStandIn clickEat = new ClickEatStandIn();
        ZenveRelCore core = start(clickEat, "<Module RestId=7 Url=URL/accupos/>DataHandlers.ClickEatDataHandler</Module>");
        ClickEatDataHandler handler = (ClickEatDataHandler) handler(core, "clickEatDataHandler");
        // Cancelling the handler's own timer keeps it from polling alongside the task run below. A
        // second poll could import the order again and break the one-order check in order(...).
        handler.ordersDownloadTimer.cancel();
        addItem(core);
        // putOrder returns the platform's id for an order of two units of item 1001 at 12.5.
        String id = clickEat.putOrder("0501234567", "1001", "Falafel", 12.5, 2);
        // A fresh instance of the handler's inner timer task does a single poll right here.
        handler.new OrdersDownloadTimer().run();

        // ClickEat orders are stored under "ClickEat " followed by the platform's id.
        Order order = order(core, "ClickEat " + id);
        assertTrue(isOpen(core, order.orderId));
        assertEquals(25.0, order.total, 0.001);
        assertTrue(core.setOnlineOrderStatus(order.orderNumber, order.orderId, "ClickEat", "Accept"));
        assertEquals("2", clickEat.getStatus(id));
    }

    /** Wolt sends no status back: the POS keeps it; a rejection on Wolt comes to the POS instead. */
    @Test
    public void woltOrderComesInPaidOnItsNoticeAndARejectionComesBack() throws Exception {
        WoltStandIn wolt = new WoltStandIn("venue-key");
        ZenveRelCore core = start(wolt, "<Module Token=venue-key>DataHandlers.WoltDataHandler</Module>");
        addItem(core);
        String number = wolt.putOrder("Dana", "1001", "Falafel", 12.5, 2);
        core.woltOrderNotice(wolt.notice(number));

        Order order = order(core, "Wolt " + number);
        assertEquals(25.0, order.total, 0.001);
        // The order is not open because it comes in paid.
        assertFalse(isOpen(core, order.orderId));
        assertTrue(core.setOnlineOrderStatus(order.orderNumber, order.orderId, "Wolt", "Accept"));
        assertEquals("Accepted", order(core, order.orderId).status);
        assertEquals(1, wolt.received.size());

        // A rejection made on the platform reaches the POS only through a further notice.
        wolt.setStatus(number, "rejected");
        core.woltOrderNotice(wolt.notice(number));
        assertEquals("Rejected", order(core, order.orderId).status);
    }

    /** WooCommerce sends no status back either. */
    @Test
    public void wooCommerceOrderComesInOpen() throws Exception {
        WooCommerceStandIn shop = new WooCommerceStandIn("ck_key", "cs_secret");
        ZenveRelCore core = start(shop, "<Module SiteUrl=URL ApiKey=ck_key ApiSecret=cs_secret>DataHandlers.WooCommerceDataHandler</Module>");
        WooCommerceDataHandler handler = (WooCommerceDataHandler) handler(core, "wooCommerceDataHandler");
        handler.ordersDownloadTimer.cancel();
        addItem(core);
        String number = shop.putOrder("Dana", "1001", "Falafel", 12.5, 2);
        handler.new OrdersDownloadTimer().run();

        // WooCommerce orders are stored under "WC" with no space before the number.
        Order order = order(core, "WC" + number);
        assertTrue(isOpen(core, order.orderId));
        assertEquals(25.0, order.total, 0.001);
        // The platform name the core takes for WooCommerce is "WooCom".
        assertTrue(core.setOnlineOrderStatus(order.orderNumber, order.orderId, "WooCom", "Accept"));
        assertEquals("Accepted", order(core, order.orderId).status);
        assertEquals(1, shop.received.size());
    }

    /** WooCommerce gives a line's total and its original subtotal before tax, the tax apart. */
    @Test
    public void wooCommerceTaxedLineKeepsItsTotalAndOriginalPrice() throws Exception {
        // putOrder is overridden to add a total_tax of 2.06 to the first line of the order just
        // built, so that line carries tax separately from its total.
        WooCommerceStandIn shop = new WooCommerceStandIn("ck_key", "cs_secret") {
            public synchronized String putOrder(String customer, String itemCode, String itemName, double price, int quantity) throws Exception {
                String number = super.putOrder(customer, itemCode, itemName, price, quantity);
                ((JSONObject) orders.lastElement()).getJSONArray("line_items").getJSONObject(0).put("total_tax", 2.06);
                return number;
            }
        };
        ZenveRelCore core = start(shop, "<Module SiteUrl=URL ApiKey=ck_key ApiSecret=cs_secret>DataHandlers.WooCommerceDataHandler</Module>");
        WooCommerceDataHandler handler = (WooCommerceDataHandler) handler(core, "wooCommerceDataHandler");
        handler.ordersDownloadTimer.cancel();
        addItem(core);
        String number = shop.putOrder("Dana", "1001", "Falafel", 12.5, 2);
        handler.new OrdersDownloadTimer().run();

        LineItem line = (LineItem) order(core, "WC" + number).lineItems.get(0);
        // Two units at 12.5: the total stays 25.0 with the 2.06 tax not added in, and
        // originalPrice is the 12.5 unit price.
        assertEquals(25.0, line.total, 0.001);
        assertEquals(12.5, line.originalPrice, 0.001);
    }

    @Test
    public void tenBisOrderComesInOpenAndItsStatusGoesBack() throws Exception {
        TenBisStandIn tenBis = new TenBisStandIn("rest-user", "rest-pass", "m-55");
        ZenveRelCore core = start(tenBis, "<Module User=rest-user Password=rest-pass MerchantId=m-55 Url=URL/reshomeservice.svc>DataHandlers.TenBisDataHandler</Module>");
        TenBisDataHandler handler = (TenBisDataHandler) handler(core, "tenBisDataHandler");
        handler.ordersDownloadTimer.cancel();
        addItem(core);
        String id = tenBis.putOrder("Dana", "1001", "Falafel", 12.5, 2);
        handler.new OrdersDownloadTimer().run();

        // 10bis orders are stored under the id putOrder returns, with no prefix.
        Order order = order(core, id);
        assertTrue(isOpen(core, order.orderId));
        assertEquals(25.0, order.total, 0.001);
        assertTrue(core.setOnlineOrderStatus(order.orderNumber, order.orderId, "TenBis", "Accept"));
        assertEquals("InProcess", tenBis.getStatus(id));
    }

    /** A store without Discount and Undefined items still takes a 10bis order with a coupon. */
    @Test
    public void tenBisOrderWithACouponComesIn() throws Exception {
        // Adds a -5.0 "Coupon" entry to the order's DiscountBillingLines after the normal order is
        // built.
        TenBisStandIn tenBis = new TenBisStandIn("rest-user", "rest-pass", "m-55") {
            public synchronized String putOrder(String customer, String itemCode, String itemName, double price, int quantity) throws Exception {
                String id = super.putOrder(customer, itemCode, itemName, price, quantity);
                JSONObject order = (JSONObject) orders.lastElement();
                JSONObject coupon = new JSONObject();
                coupon.put("Amount", -5.0);
                coupon.put("Caption", "Coupon");
                order.getJSONObject("BillingInfo").getJSONArray("DiscountBillingLines").put(coupon);
                return id;
            }
        };
        ZenveRelCore core = start(tenBis, "<Module User=rest-user Password=rest-pass MerchantId=m-55 Url=URL/reshomeservice.svc>DataHandlers.TenBisDataHandler</Module>");
        TenBisDataHandler handler = (TenBisDataHandler) handler(core, "tenBisDataHandler");
        handler.ordersDownloadTimer.cancel();
        addItem(core);
        String id = tenBis.putOrder("Dana", "1001", "Falafel", 12.5, 2);
        handler.new OrdersDownloadTimer().run();

        // order(...) already requires the order to have been imported. The first line must still
        // be the ordered item, not a line made for the coupon.
        assertEquals("1001", ((LineItem) order(core, id).lineItems.get(0)).itemId);
    }

    /** Bite is told "accepted" when the order comes in; the POS's status is not sent. */
    @Test
    public void biteOrderComesInOpenAndIsAcceptedOnBite() throws Exception {
        BiteStandIn bite = new BiteStandIn("r-3", "p-4");
        ZenveRelCore core = start(bite, "<Module Url=URL/AccuposCashregister/ RestId=r-3 PosId=p-4>DataHandlers.BiteDataHandler</Module>");
        BiteDataHandler handler = (BiteDataHandler) handler(core, "biteDataHandler");
        handler.ordersDownloadTimer.cancel();
        addItem(core);
        String number = bite.putOrder("Dana", "1001", "Falafel", 12.5, 2);
        handler.new OrdersDownloadTimer().run();

        Order order = order(core, number);
        assertTrue(isOpen(core, order.orderId));
        assertEquals(25.0, order.total, 0.001);
        assertEquals("accepted", bite.getStatus(number));
        assertTrue(core.setOnlineOrderStatus(order.orderNumber, order.orderId, "Bite", "Accept"));
        assertEquals(2, bite.received.size());
    }

    /** Cibus orders are paid on the platform: they come in with their tender, invoiced. */
    @Test
    public void cibusOrderComesInPaidAndItsStatusGoesBack() throws Exception {
        CibusStandIn cibus = new CibusStandIn("rest-user", "rest-pass");
        ZenveRelCore core = start(cibus, "<Module User=rest-user Password=rest-pass Url=URL/api/a.py>DataHandlers.CibusDataHandler</Module>");
        CibusDataHandler handler = (CibusDataHandler) handler(core, "cibusDataHandler");
        handler.ordersDownloadTimer.cancel();
        addItem(core);
        String pkg = cibus.putOrder("Dana", "1001", "Falafel", 12.5, 2);
        handler.new OrdersDownloadTimer().run();

        // Cibus orders are looked up by "901 | " followed by the package id that putOrder returns.
        Order order = order(core, "901 | " + pkg);
        assertEquals(1, order.tenderings.size());
        // The single tender has code CB and covers the full 25.0 of two units.
        assertEquals("CB", ((Tender) order.tenderings.get(0)).code);
        assertEquals(25.0, ((Tender) order.tenderings.get(0)).amount, 0.001);
        // The order is not open, since the tender pays it in full.
        assertFalse(isOpen(core, order.orderId));
        assertTrue(core.setOnlineOrderStatus(order.orderNumber, order.orderId, "Cibus", "Accept"));
        assertEquals(2, cibus.getStatus(pkg));
    }

    /** A tender taken at another till keeps that till when the order is saved as XML, as tills save it. */
    @Test
    public void aTenderKeepsItsTillWhenTheOrderIsSavedAgain() throws Exception {
        CibusStandIn cibus = new CibusStandIn("rest-user", "rest-pass");
        ZenveRelCore core = start(cibus, "<Module User=rest-user Password=rest-pass Url=URL/api/a.py>DataHandlers.CibusDataHandler</Module>");
        CibusDataHandler handler = (CibusDataHandler) handler(core, "cibusDataHandler");
        handler.ordersDownloadTimer.cancel();
        addItem(core);
        String pkg = cibus.putOrder("Dana", "1001", "Falafel", 12.5, 2);
        handler.new OrdersDownloadTimer().run();

        Order order = order(core, "901 | " + pkg);
        // This tender sits at index 1, after the CB tender at index 0.
        Tender tip = new Tender("CS", 2.0);
        tip.till = "TILL 2";
        order.tenderings.add(tip);
        // Saving through the core's XML path and then reloading checks that the till survives the
        // round trip.
        core.saveOrder(order.toXml(), order.user, "TILL 2");
        order = order(core, order.orderId);
        assertEquals("TILL 2", ((Tender) order.tenderings.get(1)).till);
        // The second save passes the order's shift rather than "TILL 2". The tender must still
        // keep "TILL 2", so the till has to come from the tender itself.
        core.saveOrder(order.toXml(), order.user, order.shift);
        assertEquals("TILL 2", ((Tender) order(core, order.orderId).tenderings.get(1)).till);
    }

    /** Orders without a prefix go back by the handler that imported them, when several run. */
    @Test
    public void ordersWithoutAPrefixGoBackToTheirOwnPlatform() throws Exception {
        TenBisStandIn tenBis = new TenBisStandIn("rest-user", "rest-pass", "m-55");
        CibusStandIn cibus = new CibusStandIn("rest-user", "rest-pass");
        BiteStandIn bite = new BiteStandIn("r-3", "p-4");
        // Only tenBis goes through start(...) and is stopped in @After; cibus and bite are started
        // here and stopped in the finally block.
        cibus.start(0);
        bite.start(0);
        try {
            ZenveRelCore core = start(tenBis, "<Module User=rest-user Password=rest-pass MerchantId=m-55 Url=URL/reshomeservice.svc>DataHandlers.TenBisDataHandler</Module>\n"
                    + "<Module User=rest-user Password=rest-pass Url=" + cibus.getUrl() + "/api/a.py>DataHandlers.CibusDataHandler</Module>\n"
                    + "<Module Url=" + bite.getUrl() + "/AccuposCashregister/ RestId=r-3 PosId=p-4>DataHandlers.BiteDataHandler</Module>");
            TenBisDataHandler tenBisHandler = (TenBisDataHandler) handler(core, "tenBisDataHandler");
            CibusDataHandler cibusHandler = (CibusDataHandler) handler(core, "cibusDataHandler");
            BiteDataHandler biteHandler = (BiteDataHandler) handler(core, "biteDataHandler");
            // All three timers are cancelled so that only the two polls below bring orders in.
            tenBisHandler.ordersDownloadTimer.cancel();
            cibusHandler.ordersDownloadTimer.cancel();
            biteHandler.ordersDownloadTimer.cancel();
            addItem(core);
            // One unit each. 10bis gets no order, so any status sent to it would stand out.
            String pkg = cibus.putOrder("Dana", "1001", "Falafel", 12.5, 1);
            String biteNumber = bite.putOrder("Dana", "1001", "Falafel", 12.5, 1);
            cibusHandler.new OrdersDownloadTimer().run();
            biteHandler.new OrdersDownloadTimer().run();

            Order cibusOrder = order(core, "901 | " + pkg);
            Order biteOrder = order(core, biteNumber);
            assertTrue(core.setOnlineOrderStatus(cibusOrder.orderNumber, cibusOrder.orderId, "Cibus", "Accept"));
            assertTrue(core.setOnlineOrderStatus(biteOrder.orderNumber, biteOrder.orderId, "Bite", "Accept"));
            assertEquals(2, cibus.getStatus(pkg));
            assertEquals(1, tenBis.received.size());
        } finally {
            cibus.stop();
            bite.stop();
        }
    }
}
