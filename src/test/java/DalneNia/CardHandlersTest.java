/*
 * Starts the program with one or two card modules per test and points them at a local gateway
 * server on a free port. Card jobs are then driven through the core or the POS socket. Most tests
 * follow the same path: start builds the module list, and setUpCards waits for the licence thread
 * before writing the gateway host and the merchant setup. A card call then returns an XML reply,
 * tender or terminalTender turns it into a Tender, and save stores an order with it and reads the
 * order back. Settlement tests reset the till with updateZOutData and wait in postAuthDone for the
 * ZenveRelPostAuth thread. Each test stops its server in finally, and tearDown stops the program.
 */
package DalneNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import MilaRa.Utility;
import MilaRa.ZenveRelCore;

import QuasaLix.CardsSetup;
import QuasaLix.Order;
import QuasaLix.Tender;

import android.os.Environment;

import cardgateways.CibusStandIn;
import cardgateways.CynergyStandIn;
import cardgateways.EConduitStandIn;
import cardgateways.MercuryStandIn;
import cardgateways.ShvaStandIn;
import cardgateways.TenbisStandIn;
import cardgateways.TriPOSStandIn;
import cardgateways.TsysStandIn;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Calendar;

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
    /**
     * start passes this line, and the same line followed by the test's modules, to
     * TestProgram.start. That is how each test's card modules get added after it.
     */
    static final String LAST_MODULE = "<Module>Outputs.EmailReceipt</Module>";
    /**
     * The swiped track used by the credit tests. Its last four digits, 1111, are what every masked
     * card number below ends in.
     */
    static final String TRACK = ";4111111111111111=30121010000000000000?";

    @After
    public void tearDown() {
        TestProgram.stop();
    }

    /**
     * Only the module text differs between tests; the country is always US.
     */
    static ZenveRelCore start(String module) throws Exception {
        return TestProgram.start("US", LAST_MODULE, LAST_MODULE + "\n" + module);
    }

    /**
     * The card engine's gateway host, then the merchant's card setup as the back office saves it,
     * once the licence check of the start has run (the licence's answer sets the merchant id).
     */
    static CardsSetup setUpCards(ZenveRelCore core, String gateway, String host, boolean gratuities) throws Exception {
        // Live threads are scanned by name. If the licence thread has already finished, nothing is
        // joined and the setup is written at once; if not, the wait lasts up to 20 seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ZenveRelLicense")) {
                thread.join(20000);
            }
        }
        // The whole file is replaced, so the file written here holds only GatewayHost, pointing
        // the card engine at the local server.
        Files.write(new File(Environment.getExternalStorageDirectory(), "zenverel/CardsService.cfg").toPath(),
                ("<CardsService><GatewayHost>" + host + "</GatewayHost></CardsService>").getBytes("UTF-8"));
        CardsSetup setup = new CardsSetup();
        setup.gateway = gateway;
        setup.merchantId = "M100";
        setup.merchantPassword = "secret";
        // Only the tests that settle tips in a post-auth pass true.
        setup.processGratuities = gratuities;
        // The tsys test saves this setup a second time, with another password, through the same
        // call.
        core.saveCardsSetup(setup.toXml());
        return setup;
    }

    /** The tender the card reply approved, as the POS keeps it. */
    static Tender tender(String code, double amount, String reply) {
        Tender tender = new Tender(code, amount);
        tender.approval = Utility.getElement("AUTH_CODE", reply);
        tender.reference = Utility.getElement("TROUTD", reply);
        tender.cardNumber = Utility.getElement("CARD_NUMBER", reply);
        // For a reply wrapped in XML_REQUEST, only the inner content is kept as response data. Any
        // other reply is kept whole.
        tender.responseData = reply.contains("<XML_REQUEST>") ? Utility.getElement("XML_REQUEST", reply) : reply;
        return tender;
    }

    /** The tender a card terminal approved (eConduit, triPOS), as the POS keeps it. */
    static Tender terminalTender(String code, double amount, String reply, String responseData) {
        Tender tender = new Tender(code, amount);
        tender.approval = Utility.getElement("AuthCode", reply);
        tender.reference = Utility.getElement("RefID", reply);
        tender.cardNumber = Utility.getElement("AcctNumber", reply);
        tender.responseData = responseData;
        return tender;
    }

    /** A request over the POS socket, as a POS sends it; the reply's message. */
    static String pos(String action, String data) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", TestProgram.posPort)) {
            // sendRequest writes the framed request and returns the reply. Any status other than
            // OK fails the test here, so callers only ever see the Message element.
            String reply = new Utility().sendRequest(socket, "<POSServerRequest><Action>" + action + "</Action>" + data + "</POSServerRequest>\r\n");
            assertEquals(reply, "OK", Utility.getElement("Status", reply));
            return Utility.getElement("Message", reply);
        }
    }

    /** A sale of till Till1 paid by these tenders, saved through the core as the POS saves it and read back. */
    static Order save(ZenveRelCore core, boolean invoiced, Tender... tenders) {
        // System.nanoTime makes each order id distinct, so several saves in one test do not
        // collide.
        Order sale = new Order("CARD-" + System.nanoTime(), false);
        sale.user = "ADMIN";
        sale.shift = "Till1";
        if (invoiced) {
            // Invoiced orders are stamped with the current time. Every settlement test saves with
            // invoiced set to true.
            sale.dateInvoiced = new Timestamp(System.currentTimeMillis());
        }
        for (Tender tender : tenders) {
            sale.tenderings.add(tender);
        }
        // Saved as ADMIN on Till1, then read back by its number, so callers check what the core
        // stored (such as a masked card number) and not what was built here.
        return core.getOrder(Integer.parseInt(core.saveOrderAndReturnNumber(sale.toXml(), "ADMIN", "Till1")), false);
    }

    static Tender tenderOf(Order order, int index) {
        // tenderings holds plain Objects, so the entry is cast. The index follows the order the
        // tenders were passed to save.
        return (Tender) order.tenderings.get(index);
    }

    /** The order read back once the post-auth the reset started has run. */
    static Order postAuthDone(ZenveRelCore core, Order order) throws Exception {
        // Same name scan as the licence wait, here for the post-auth thread, with up to 20 seconds
        // per thread. The order is then read back fresh from the core.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ZenveRelPostAuth")) {
                thread.join(20000);
            }
        }
        return core.getOrder(order.orderNumber, false);
    }

    @Test
    public void cardSaleRefundAndVoidGoThroughTheCardEngineToTheGateway() throws Exception {
        MercuryStandIn mercury = new MercuryStandIn();
        mercury.start(0);
        try {
            ZenveRelCore core = start("<Module>DalneNia.CardHandler</Module>");
            setUpCards(core, "Mercury", mercury.getUrl(), false);

            // A swiped sale of 12.50 with reference 1001. The request the gateway got is checked
            // for the transaction code, the amount and the merchant id from setUpCards.
            String sale = core.processCreditCard(TRACK, 12.50, "1001", "Till1", "Station1", "ADMIN", true);
            assertEquals(sale, "APPROVED", Utility.getElement("RESULT", sale));
            // The server records the inner XML with its angle brackets escaped, so the entities
            // are turned back before searching.
            String sent = mercury.getLastRequest().replace("&lt;", "<").replace("&gt;", ">");
            assertTrue(sent, sent.contains("<TranCode>Sale</TranCode>") && sent.contains("<Purchase>12.50</Purchase>")
                    && sent.contains("<MerchantID>M100</MerchantID>"));
            Tender stored = tenderOf(save(core, false, tender("VI", 12.50, sale)), 0);
            assertEquals(Utility.getElement("AUTH_CODE", sale), stored.approval);
            assertEquals("1001", stored.reference);
            // Once stored, only the last four digits stay visible.
            assertEquals("XXXXXXXXXXXX1111", stored.cardNumber);
            // The gateway's RecordNo survives inside the stored response data.
            assertEquals(Utility.getElement("RecordNo", sale), Utility.getElement("RecordNo", stored.responseData));

            // A negative amount, −4.00, is sent as a Return. This check searches the escaped form
            // directly.
            String refund = core.processCreditCard(TRACK, -4.00, "1002", "Till1", "Station1", "ADMIN", true);
            assertEquals(refund, "APPROVED", Utility.getElement("RESULT", refund));
            assertTrue(mercury.getLastRequest().contains("&lt;TranCode&gt;Return&lt;/TranCode&gt;"));

            // The void reuses the stored reference and approval, and the gateway must receive both
            // along with the reference number 1001.
            String voided = core.processCreditCardVoid(stored.reference, stored.approval, 12.50, "1001", "Till1", "Station1", "ADMIN");
            assertEquals("APPROVED", Utility.getElement("RESULT", voided));
            sent = mercury.getLastRequest().replace("&lt;", "<").replace("&gt;", ">");
            assertTrue(sent, sent.contains("<TranCode>VoidSale</TranCode>") && sent.contains("<RefNo>1001</RefNo>")
                    && sent.contains("<AuthCode>" + stored.approval + "</AuthCode>"));

            // The server is told to decline 13.13, so the next sale at that amount comes back NOT
            // APPROVED.
            mercury.declineAmount("13.13");
            String declined = core.processCreditCard(TRACK, 13.13, "1003", "Till1", "Station1", "ADMIN", true);
            assertEquals("NOT APPROVED", Utility.getElement("RESULT", declined));

            // A keyed card that expired last month is refused before the gateway.
            Calendar lastMonth = Calendar.getInstance();
            lastMonth.add(Calendar.MONTH, -1);
            // Builds an MMYY expiry from a month back. MONTH is zero-based, so index 10 prints as
            // 11, and YEAR % 100 keeps only the last two digits.
            String expiry = String.format("%02d%02d", lastMonth.get(Calendar.MONTH) + 1, lastMonth.get(Calendar.YEAR) % 100);
            // The number of requests the server has received must not change across the call,
            // which shows the card was refused before reaching the gateway.
            int requests = mercury.getReceived().size();
            String expired = core.processCreditCard("<CardNumber>4111111111111111</CardNumber><Expiry>" + expiry + "</Expiry>", 5.00, "1004", "Till1", "Station1", "ADMIN", true);
            assertEquals(expired, "EXPIRED CARD", Utility.getElement("AUTH_CODE", expired));
            assertEquals(requests, mercury.getReceived().size());
        } finally {
            mercury.stop();
        }
    }

    @Test
    public void resetOfATillSettlesItsTippedCardSalesThroughThePostAuth() throws Exception {
        MercuryStandIn mercury = new MercuryStandIn();
        mercury.start(0);
        try {
            // Loads both the card handler and the post-auth module, so the reset below has
            // something to settle through.
            ZenveRelCore core = start("<Module>DalneNia.CardHandler</Module>\n<Module>DalneNia.CardPostAuthProcessor</Module>");
            setUpCards(core, "Mercury", mercury.getUrl(), true);
            // A sale of 20.00 with reference 2001. The second tender, of 3.00 with reference
            // T-2001, is the tip.
            String sale = core.processCreditCard(TRACK, 20.00, "2001", "Till1", "Station1", "ADMIN", true);
            Tender tip = new Tender("VI", 3.00);
            tip.reference = "T-2001";
            Order order = save(core, true, tender("VI", 20.00, sale), tip);
            // Before settlement the stored number is zero-padded with only 1111 showing, unlike
            // the X and Z form after the post-auth.
            assertEquals("0000000000001111", tenderOf(order, 0).cardNumber);

            // Resetting Till1 returns a positive count and starts the post-auth that postAuthDone
            // waits for.
            assertTrue(core.updateZOutData("Till1", "0") > 0);
            Tender settled = tenderOf(postAuthDone(core, order), 0);
            assertEquals("XXXXXXXXZZZZ1111", settled.cardNumber);
            // The settled tender's status stays empty, unlike the F given to refused tenders in
            // the deposit test.
            assertEquals("", settled.status);
            String adjust = mercury.getLastRequest().replace("&lt;", "<").replace("&gt;", ">");
            // The adjustment sends the sale's reference with the authorised 20.00 and the new
            // total of 23.00, which is the sale plus the 3.00 tip.
            assertTrue(adjust, adjust.contains("<TranCode>Adjust</TranCode>") && adjust.contains("<RefNo>2001</RefNo>")
                    && adjust.contains("<Purchase>23.00</Purchase>") && adjust.contains("<Authorize>20.00</Authorize>"));
        } finally {
            mercury.stop();
        }
    }

    @Test
    public void tsysSaleAndItsPostAuthSendTheMerchantPasswordAsItIs() throws Exception {
        TsysStandIn tsys = new TsysStandIn();
        tsys.start(0);
        try {
            ZenveRelCore core = start("<Module>DalneNia.CardHandler</Module>\n<Module>DalneNia.CardPostAuthProcessor</Module>");
            CardsSetup setup = setUpCards(core, "TSYS", tsys.getUrl(), true);
            // A password with a space and a plus sign is saved over the one from setUpCards. Both
            // the AUTH sale and the later MODIFY must carry it exactly as typed.
            setup.merchantPassword = "se cret+1";
            core.saveCardsSetup(setup.toXml());
            String sale = core.processCreditCard(TRACK, 20.00, "2101", "Till1", "Station1", "ADMIN", true);
            assertEquals(sale, "APPROVED", Utility.getElement("RESULT", sale));
            assertTrue(tsys.getLastRequest(), tsys.getLastRequest().contains("<SubServiceCode>AUTH</SubServiceCode>")
                    && tsys.getLastRequest().contains("<Password>se cret+1</Password>"));
            Order order = save(core, true, tender("VI", 20.00, sale));

            assertTrue(core.updateZOutData("Till1", "0") > 0);
            assertEquals("XXXXXXXXZZZZ1111", tenderOf(postAuthDone(core, order), 0).cardNumber);
            assertTrue(tsys.getLastRequest(), tsys.getLastRequest().contains("<SubServiceCode>MODIFY</SubServiceCode>")
                    && tsys.getLastRequest().contains("<Password>se cret+1</Password>"));
        } finally {
            tsys.stop();
        }
    }

    @Test
    public void shvaDepositFailsOnlyTheTendersItNamesAndTheResetWaitsForThePostAuthModule() throws Exception {
        ShvaStandIn shva = new ShvaStandIn();
        shva.start(0);
        try {
            // Only the post-auth module is loaded. The tenders are built directly by shvaTender
            // rather than approved through a card call.
            ZenveRelCore core = start("<Module>DalneNia.CardPostAuthProcessor</Module>");
            setUpCards(core, "SHVA (WS)", shva.getUrl(), true);
            // The server declines S-1 and S-2; S-3 is left to be accepted.
            shva.declineCard("S-1");
            shva.declineCard("S-2");
            Order order = save(core, true, shvaTender("S-1"), shvaTender("S-2"), shvaTender("S-3"));

            assertTrue(core.updateZOutData("Till1", "0") > 0);
            Order settled = postAuthDone(core, order);
            // The deposit request lists the references; the first and last are checked here.
            assertTrue(shva.getLastRequest().contains("<string>S-1</string>") && shva.getLastRequest().contains("<string>S-3</string>"));
            // Each refused tender gets status F, while the accepted third tender is settled and
            // gains a TRANSMIT_DATE in its response data.
            assertEquals("F", tenderOf(settled, 0).status);
            assertEquals("F", tenderOf(settled, 1).status);
            assertEquals("XXXXXXXXZZZZ1111", tenderOf(settled, 2).cardNumber);
            assertTrue(tenderOf(settled, 2).responseData.contains("<TRANSMIT_DATE>"));
        } finally {
            shva.stop();
        }
        // A second start in the same test, with the card handler but no post-auth module, expects
        // the reset to return −1 instead of a count.
        ZenveRelCore core = start("<Module>DalneNia.CardHandler</Module>");
        setUpCards(core, "Mercury", "http://127.0.0.1:1", true);
        assertEquals(-1, core.updateZOutData("Till1", "0"));
    }

    /**
     * A 10.00 tender with code VI whose reference exists only as TROUTD inside its response data.
     * That is the value the deposit request is checked for.
     */
    static Tender shvaTender(String reference) {
        Tender tender = new Tender("VI", 10.00);
        tender.cardNumber = "4580000000001111";
        tender.responseData = "<TROUTD>" + reference + "</TROUTD>";
        return tender;
    }

    @Test
    public void giftCardBalanceAndSaleGoThroughTheCardEngineToTheGiftGateway() throws Exception {
        CynergyStandIn cynergy = new CynergyStandIn();
        cynergy.start(0);
        try {
            ZenveRelCore core = start("<Module>DalneNia.GiftCardHandler</Module>");
            setUpCards(core, "Cynergy", cynergy.getUrl(), false);
            cynergy.setGiftBalance("6006491234567890", 50.00);
            String gift = ";6006491234567890=3012?";

            // The server's balance for this card was set to 50.00. The inquiry is a POST to
            // ProcessGiftCard with TransType=Inquire.
            String balance = core.processGiftCardBalance(gift);
            assertEquals(balance, "APPROVED", Utility.getElement("RESULT", balance));
            assertEquals("50.00", Utility.getElement("BALANCE", balance));
            assertTrue(cynergy.getLastRequest().startsWith("POST /ProcessGiftCard"));
            assertTrue(cynergy.getLastRequest().contains("TransType=Inquire&CardNum=6006491234567890"));

            // Redeeming 20.00 from 50.00 leaves 30.00, and the stored response data still reports
            // that balance.
            String sale = core.processGiftCard(gift, 20.00, "3001", "Till1", "Station1", "ADMIN", true);
            assertEquals(sale, "APPROVED", Utility.getElement("RESULT", sale));
            assertTrue(cynergy.getLastRequest().contains("TransType=Redeem&CardNum=6006491234567890"));
            Tender stored = tenderOf(save(core, false, tender("GC", 20.00, sale)), 0);
            // The unmasked gift number is kept in full, unlike the credit card numbers.
            assertEquals(Utility.getElement("TROUTD", sale), stored.reference);
            assertEquals("6006491234567890", stored.cardNumber);
            assertEquals("30.00", Utility.getElement("BALANCE", stored.responseData));

            // 40.00 is more than the remaining 30.00, so it is not approved.
            assertEquals("NOT APPROVED", Utility.getElement("RESULT", core.processGiftCard(gift, 40.00, "3002", "Till1", "Station1", "ADMIN", true)));
        } finally {
            cynergy.stop();
        }
    }

    @Test
    public void eConduitSaleAndVoidAtTheTerminalComeFromThePOSSocket() throws Exception {
        EConduitStandIn eConduit = new EConduitStandIn();
        eConduit.start(0);
        try {
            // The server's URL goes in as a module attribute. setUpCards is not used; the terminal
            // id, key and password travel with each socket request instead.
            ZenveRelCore core = start("<Module Url=" + eConduit.getUrl() + ">DalneNia.EConduitCardHandler</Module>");
            String terminal = "<TerminalId>T1</TerminalId><ApiKey>K1</ApiKey><ApiPswd>P1</ApiPswd>";

            String sale = pos("ProcessEConduitSale", "<Amount>15.00</Amount><GratuityAmount>2.00</GratuityAmount><ReferenceId>4001</ReferenceId>" + terminal);
            assertEquals(sale, "Approved", Utility.getElement("Result", sale));
            String sent = eConduit.getLastRequest();
            // The terminal call is a GET with the credentials, amount and reference as query
            // parameters. The 2.00 gratuity lies outside the checked prefix.
            assertTrue(sent, sent.startsWith("GET /services/api.asmx/runTransaction?command=sale&key=K1&password=P1&terminalID=T1&amount=15.00&refID=4001"));
            // The reply's ResponseData becomes the tender's response data, and the void later
            // sends it back as TenderResponseData.
            Tender stored = tenderOf(save(core, false, terminalTender("VI", 15.00, sale, Utility.getElement("ResponseData", sale))), 0);
            assertEquals(Utility.getElement("AuthCode", sale), stored.approval);
            assertEquals("4001", stored.reference);
            assertEquals("XXXXXXXXXXXX1111", stored.cardNumber);
            // The kept response data is JSON text, checked for its result code.
            assertTrue(stored.responseData, stored.responseData.contains("\"ResultCode\":\"Approved\""));

            String voided = pos("ProcessEConduitVoid", "<Amount>15.00</Amount><ReferenceId>" + stored.reference + "</ReferenceId>" + terminal
                    + "<TenderResponseData>" + stored.responseData + "</TenderResponseData>");
            assertEquals(voided, "Approved", Utility.getElement("Result", voided));
            assertTrue(eConduit.getLastRequest().contains("command=void&"));
        } finally {
            eConduit.stop();
        }
    }

    @Test
    public void triPOSSaleAtAPairedLaneComesFromThePOSSocket() throws Exception {
        TriPOSStandIn triPOS = new TriPOSStandIn();
        triPOS.start(0);
        try {
            triPOS.addLane("Terminal 1", 7);
            String url = triPOS.getUrl();
            ZenveRelCore core = start("<Module UseTestingEnv=true TransactionUrl=" + url + "/api/v1 LaneUrl=" + url + "/cloudapi/v1 ExpressReportingUrl="
                    + url + "/reporting ExpressTransactionUrl=" + url + "/express>DalneNia.TriPOSCardHandler</Module>");
            // The handler learns the account's lanes when it starts.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Joining every LoadTerminalThread, for up to 20 seconds each, makes sure the lane
                // list already has Terminal 1 before the sale names it.
                if (thread instanceof TriPOSCardHandler.LoadTerminalThread) {
                    thread.join(20000);
                }
            }

            String sale = pos("ProcessTriPOSSale", "<Amount>18.00</Amount><ReferenceId>5001</ReferenceId><TerminalId>Terminal 1</TerminalId>");
            assertEquals(sale, "Approved", Utility.getElement("Result", sale));
            String sent = triPOS.getLastRequest();
            // The sale goes out as a JSON POST to lane 7, the id the server registered for
            // Terminal 1. An amount of 18.00 appears in it as 18.
            assertTrue(sent, sent.startsWith("POST /api/v1/sale") && sent.contains("\"laneId\":7") && sent.contains("\"transactionAmount\":18"));
            // Here the whole reply is kept as response data, and CardType is read back from it.
            Tender stored = tenderOf(save(core, false, terminalTender("VI", 18.00, sale, sale)), 0);
            assertEquals(Utility.getElement("AuthCode", sale), stored.approval);
            assertEquals(Utility.getElement("RefID", sale), stored.reference);
            assertEquals("XXXXXXXXXXXX1111", stored.cardNumber);
            assertEquals("VI", Utility.getElement("CardType", stored.responseData));
        } finally {
            triPOS.stop();
        }
    }

    @Test
    public void cibusChargeBalanceAndVoidGoToTheCardService() throws Exception {
        CibusStandIn cibus = new CibusStandIn();
        cibus.start(0);
        try {
            ZenveRelCore core = start("<Module ResId=R1 PosId=P1 HostUrl=" + cibus.getUrl() + ">DalneNia.CibusCardHandler</Module>");
            String charge = core.processMoneyCard("7001", 30.00, "6001", "Till1", "Station1", "ADMIN", 1);
            // A charge of 30.00 on card 7001 is sent as an AddOrder carrying the card and the
            // price.
            assertEquals(charge, "APPROVED", Utility.getElement("RESULT", charge));
            String sent = cibus.getLastRequest();
            assertTrue(sent, sent.contains("<AddOrder") && sent.contains("<companyCard>7001</companyCard>") && sent.contains("<price>30.00</price>"));
            Tender stored = tenderOf(save(core, false, tender("CB", 30.00, charge)), 0);
            assertEquals(Utility.getElement("TROUTD", charge), stored.reference);

            // The balance of 70.00 after the charge, and the budget back at 100.00 after the void,
            // show that the 30.00 was taken and then returned.
            assertEquals("70.00", Utility.getElement("BALANCE", core.processMoneyCardBalance("7001", "Cibus")));
            String voided = core.processMoneyCardVoid(stored.reference, "7001", 30.00, "6001", "Till1", "Station1", "ADMIN");
            assertEquals(voided, "APPROVED", Utility.getElement("RESULT", voided));
            assertEquals(100.00, cibus.getBudget("7001"), 0.001);
        } finally {
            cibus.stop();
        }
    }

    @Test
    public void tenbisChargeBalanceAndRefundGoToTheCardServiceAfterItsLogin() throws Exception {
        TenbisStandIn tenbis = new TenbisStandIn();
        tenbis.start(0);
        try {
            ZenveRelCore core = start("<Module UserName=U1 UserPassword=W1 ResId=R1 Vendor=V1 HostUrl=" + tenbis.getUrl() + "/ >DalneNia.TenbisCardHandler</Module>");
            String charge = core.processMoneyCard("8001", 25.00, "7001", "Till1", "Station1", "ADMIN", 0);
            assertEquals(charge, "APPROVED", Utility.getElement("RESULT", charge));
            // The first request the server received is the login, built from UserName,
            // UserPassword and ResId on the module line. It comes before the debit.
            assertTrue(tenbis.getReceived().get(0).contains("/Login/U1/W1/R1/"));
            // The debit path carries Vendor, ResId, the card and the amount, in that order.
            assertTrue(tenbis.getLastRequest().startsWith("POST /DebitMoneycard/V1/R1/8001/false/none/12345/25.00/T"));
            Tender stored = tenderOf(save(core, false, tender("TB", 25.00, charge)), 0);
            assertEquals(Utility.getElement("TransactionId", charge), Utility.getElement("TransactionId", stored.responseData));

            assertEquals("75.00", Utility.getElement("BALANCE", core.processMoneyCardBalance("8001", "10bis")));
            // The refund passes an empty reference. A limit back at 100.00 shows the 25.00 was
            // returned.
            String refund = core.processMoneyCardVoid("", "8001", 25.00, "7001", "Till1", "Station1", "ADMIN");
            assertEquals(refund, "APPROVED", Utility.getElement("RESULT", refund));
            assertEquals(100.00, tenbis.getLimit("8001"), 0.001);
        } finally {
            tenbis.stop();
        }
    }

    @Test
    public void triPOSLaneConfigurationReportsSuccessOnlyWhenTheLaneGotThePatch() throws Exception {
        TriPOSStandIn triPOS = new TriPOSStandIn();
        triPOS.start(0);
        try {
            triPOS.addLane("Terminal 1", 7);
            String url = triPOS.getUrl();
            ZenveRelCore core = start("<Module UseTestingEnv=true TransactionUrl=" + url + "/api/v1 LaneUrl=" + url + "/cloudapi/v1>DalneNia.TriPOSCardHandler</Module>");
            String reply = core.modifyTriPOSTerminal("Terminal 1");
            // The expected result depends on whether any PATCH to a lane reached the server. The
            // reply must say Success exactly when one did, and Failed otherwise.
            boolean patched = triPOS.getReceived().stream().anyMatch(sent -> sent.startsWith("PATCH /cloudapi/v1/lanes/"));
            assertEquals(reply, patched ? "Success" : "Failed", Utility.getElement("Result", reply));
        } finally {
            triPOS.stop();
        }
    }
}
