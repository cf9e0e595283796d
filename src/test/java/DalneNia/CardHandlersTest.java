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

import java.io.File;
import java.nio.file.Files;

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

    /** A sale paid by the tender the card reply approved, saved as the POS saves it and read back. */
    static Tender saveWithTender(ZenveRelCore core, String code, double amount, String reply) {
        Tender tender = new Tender(code, amount);
        tender.approval = Utility.getElement("AUTH_CODE", reply);
        tender.reference = Utility.getElement("TROUTD", reply);
        tender.cardNumber = Utility.getElement("CARD_NUMBER", reply);
        tender.responseData = Utility.getElement("XML_REQUEST", reply);
        Order sale = new Order("CARD-" + System.nanoTime(), false);
        sale.user = "ADMIN";
        sale.shift = "Till1";
        sale.tenderings.add(tender);
        int number = Integer.parseInt(core.saveOrderAndReturnNumber(sale.toXml(), "ADMIN", "Till1"));
        return (Tender) core.getOrder(number, false).tenderings.get(0);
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
            Tender stored = saveWithTender(core, "VI", 12.50, sale);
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
}
