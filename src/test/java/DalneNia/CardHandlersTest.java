package DalneNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import MilaRa.Utility;
import MilaRa.ZenveRelCore;

import QuasaLix.CardsSetup;
import QuasaLix.Order;
import QuasaLix.Tender;

import android.os.Environment;

import cardgateways.MercuryStandIn;
import cardgateways.ShvaStandIn;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zenverel.mobile.TestProgram;

/**
 * The card handlers in the started program, each pointed at its stand-in by its module settings
 * (the card engine by CardsService.cfg's GatewayHost and the merchant's card setup). Each job is
 * entered where the program enters it; the approved result is kept with the order's tender as the
 * POS keeps it (approval, reference, card number, the reply as response data), saved through the
 * core and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class CardHandlersTest {
    static final String LAST_MODULE = "<Module>Outputs.EmailReceipt</Module>";
    static final String TRACK = ";4111111111111111=30121010000000000000?";

    @After
    public void tearDown() {
        TestProgram.stop();
    }

    static ZenveRelCore start(String module) throws Exception {
        return TestProgram.start("US", LAST_MODULE, LAST_MODULE + "\n" + module);
    }

    /**
     * The card engine's gateway host, then the merchant's card setup as the back office saves it,
     * once the licence check of the start has run (the licence's answer sets the merchant id).
     */
    static void setUpCards(ZenveRelCore core, String gateway, String host, boolean gratuities) throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ZenveRelLicense")) {
                thread.join(20000);
            }
        }
        Files.write(new File(Environment.getExternalStorageDirectory(), "zenverel/CardsService.cfg").toPath(),
                ("<CardsService><GatewayHost>" + host + "</GatewayHost></CardsService>").getBytes("UTF-8"));
        CardsSetup setup = new CardsSetup();
        setup.gateway = gateway;
        setup.merchantId = "M100";
        setup.merchantPassword = "secret";
        setup.processGratuities = gratuities;
        core.saveCardsSetup(setup.toXml());
    }

    /** The tender the card reply approved, as the POS keeps it. */
    static Tender tender(String code, double amount, String reply) {
        Tender tender = new Tender(code, amount);
        tender.approval = Utility.getElement("AUTH_CODE", reply);
        tender.reference = Utility.getElement("TROUTD", reply);
        tender.cardNumber = Utility.getElement("CARD_NUMBER", reply);
        tender.responseData = Utility.getElement("XML_REQUEST", reply);
        return tender;
    }

    /** A sale of till Till1 paid by these tenders, saved through the core as the POS saves it and read back. */
    static Order save(ZenveRelCore core, boolean invoiced, Tender... tenders) {
        Order sale = new Order("CARD-" + System.nanoTime(), false);
        sale.user = "ADMIN";
        sale.shift = "Till1";
        if (invoiced) {
            sale.dateInvoiced = new Timestamp(System.currentTimeMillis());
        }
        for (Tender tender : tenders) {
            sale.tenderings.add(tender);
        }
        return core.getOrder(Integer.parseInt(core.saveOrderAndReturnNumber(sale.toXml(), "ADMIN", "Till1")), false);
    }

    static Tender tenderOf(Order order, int index) {
        return (Tender) order.tenderings.get(index);
    }

    /** Waits (up to 20 s) until each card tender of the order has its post-auth result: card number scrambled or status F. */
    static Order postAuthDone(ZenveRelCore core, Order order) throws Exception {
        for (int i = 0; i < 200; i++) {
            Order stored = core.getOrder(order.orderNumber, false);
            boolean done = true;
            for (int t = 0; t < stored.tenderings.size(); t++) {
                Tender tender = tenderOf(stored, t);
                done &= tender.cardNumber.isEmpty() || tender.cardNumber.startsWith("X") || tender.status.equals("F");
            }
            if (done) {
                return stored;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no post-auth result");
    }

    @Test
    public void cardSaleRefundAndVoidGoThroughTheCardEngineToTheGateway() throws Exception {
        MercuryStandIn mercury = new MercuryStandIn();
        mercury.start(0);
        try {
            ZenveRelCore core = start("<Module>DalneNia.CardHandler</Module>");
            setUpCards(core, "Mercury", mercury.getUrl(), false);

            String sale = core.processCreditCard(TRACK, 12.50, "1001", "Till1", "Station1", "ADMIN", true);
            assertEquals(sale, "APPROVED", Utility.getElement("RESULT", sale));
            String sent = mercury.getLastRequest().replace("&lt;", "<").replace("&gt;", ">");
            assertTrue(sent, sent.contains("<TranCode>Sale</TranCode>") && sent.contains("<Purchase>12.50</Purchase>")
                    && sent.contains("<MerchantID>M100</MerchantID>"));
            Tender stored = tenderOf(save(core, false, tender("VI", 12.50, sale)), 0);
            assertEquals(Utility.getElement("AUTH_CODE", sale), stored.approval);
            assertEquals("1001", stored.reference);
            assertEquals("XXXXXXXXXXXX1111", stored.cardNumber);
            assertEquals(Utility.getElement("RecordNo", sale), Utility.getElement("RecordNo", stored.responseData));

            String refund = core.processCreditCard(TRACK, -4.00, "1002", "Till1", "Station1", "ADMIN", true);
            assertEquals(refund, "APPROVED", Utility.getElement("RESULT", refund));
            assertTrue(mercury.getLastRequest().contains("&lt;TranCode&gt;Return&lt;/TranCode&gt;"));

            String voided = core.processCreditCardVoid(stored.reference, stored.approval, 12.50, "1001", "Till1", "Station1", "ADMIN");
            assertEquals("APPROVED", Utility.getElement("RESULT", voided));
            sent = mercury.getLastRequest().replace("&lt;", "<").replace("&gt;", ">");
            assertTrue(sent, sent.contains("<TranCode>VoidSale</TranCode>") && sent.contains("<RefNo>1001</RefNo>")
                    && sent.contains("<AuthCode>" + stored.approval + "</AuthCode>"));

            mercury.declineAmount("13.13");
            String declined = core.processCreditCard(TRACK, 13.13, "1003", "Till1", "Station1", "ADMIN", true);
            assertEquals("NOT APPROVED", Utility.getElement("RESULT", declined));
        } finally {
            mercury.stop();
        }
    }

    @Test
    public void resetOfATillSettlesItsTippedCardSalesThroughThePostAuth() throws Exception {
        MercuryStandIn mercury = new MercuryStandIn();
        mercury.start(0);
        try {
            ZenveRelCore core = start("<Module>DalneNia.CardHandler</Module>\n<Module>DalneNia.CardPostAuthProcessor</Module>");
            setUpCards(core, "Mercury", mercury.getUrl(), true);
            String sale = core.processCreditCard(TRACK, 20.00, "2001", "Till1", "Station1", "ADMIN", true);
            Tender tip = new Tender("VI", 3.00);
            tip.reference = "T-2001";
            Order order = save(core, true, tender("VI", 20.00, sale), tip);
            assertEquals("0000000000001111", tenderOf(order, 0).cardNumber);

            assertTrue(core.updateZOutData("Till1", "0") > 0);
            Tender settled = tenderOf(postAuthDone(core, order), 0);
            assertEquals("XXXXXXXXZZZZ1111", settled.cardNumber);
            assertEquals("", settled.status);
            String adjust = mercury.getLastRequest().replace("&lt;", "<").replace("&gt;", ">");
            assertTrue(adjust, adjust.contains("<TranCode>Adjust</TranCode>") && adjust.contains("<RefNo>2001</RefNo>")
                    && adjust.contains("<Purchase>23.00</Purchase>") && adjust.contains("<Authorize>20.00</Authorize>"));
        } finally {
            mercury.stop();
        }
    }

    @Test
    public void shvaDepositFailsOnlyTheTendersItNamesAndTheResetWaitsForThePostAuthModule() throws Exception {
        ShvaStandIn shva = new ShvaStandIn();
        shva.start(0);
        try {
            ZenveRelCore core = start("<Module>DalneNia.CardPostAuthProcessor</Module>");
            setUpCards(core, "SHVA (WS)", shva.getUrl(), true);
            shva.declineCard("S-1");
            shva.declineCard("S-2");
            Order order = save(core, true, shvaTender("S-1"), shvaTender("S-2"), shvaTender("S-3"));

            assertTrue(core.updateZOutData("Till1", "0") > 0);
            Order settled = postAuthDone(core, order);
            assertTrue(shva.getLastRequest().contains("<string>S-1</string>") && shva.getLastRequest().contains("<string>S-3</string>"));
            assertEquals("F", tenderOf(settled, 0).status);
            assertEquals("F", tenderOf(settled, 1).status);
            assertEquals("XXXXXXXXZZZZ1111", tenderOf(settled, 2).cardNumber);
            assertTrue(tenderOf(settled, 2).responseData.contains("<TRANSMIT_DATE>"));
        } finally {
            shva.stop();
        }
        ZenveRelCore core = start("<Module>DalneNia.CardHandler</Module>");
        setUpCards(core, "Mercury", "http://127.0.0.1:1", true);
        assertEquals(-1, core.updateZOutData("Till1", "0"));
    }

    static Tender shvaTender(String reference) {
        Tender tender = new Tender("VI", 10.00);
        tender.cardNumber = "4580000000001111";
        tender.responseData = "<TROUTD>" + reference + "</TROUTD>";
        return tender;
    }
}
