/*
 * Passes the server core's payment, loyalty, tax, accounting, report, printing and messaging
 * requests to handler objects that the superclass holds, and any of those handlers may be null.
 * Most methods test their handler first. When it is null they return a fixed not-processed or
 * not-approved reply, empty text, an empty container, false or zero. Two pieces of state are kept
 * here: the emvTerminals table, filled by registerTerminal and emptied by removeTerminal, and the
 * cached qboAuth and sageAuth credentials. The credentials load lazily from encrypted files
 * through readEncrypted and are written back through writeEncrypted whenever their tokens change.
 * Till resets can start a background post-auth thread, and e-mail is sent on its own daemon thread
 * through JavaMail.
 */
package MilaRa;

import MelneTro.Employee;

import QuasaLix.CardsSetup;
import QuasaLix.Check;
import QuasaLix.Customer;
import QuasaLix.DataSummary;
import QuasaLix.IntegratorLogMessage;
import QuasaLix.Item;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.QBOAuth;
import QuasaLix.RoomChargeGuest;
import QuasaLix.SageAuth;
import QuasaLix.Tender;
import QuasaLix.TransactionReportOptions;
import QuasaLix.LineItem;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.SMTPCredentials;
import QuasaRen.AdjustmentSession;
import QuasaRen.InventoryItem;
import QuasaRen.PriceChangeSession;
import QuasaRen.ReceivingSession;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONArray;

/**
 * The core's calls that go to the registered handlers: cards and terminals, loyalty, printing, e-mail and
 * SMS, accounting integrators, the cloud, taxes and the licence.
 * When the handler a call needs is not registered, the call answers as the handler answers a request
 * it could not process, so that the caller reports a failure rather than a success.
 */
public abstract class ZenveRelCoreHandlers extends ZenveRelCoreModules {
    /** The EMV payment terminals that registered over the web socket: terminal id to IP address. */
    protected Hashtable emvTerminals = new Hashtable();
    /** The QuickBooks Online and Sage credentials, kept encrypted in QBOAuth.dat and SageAuth.dat. */
    protected QBOAuth qboAuth = null;
    /**
     * Stays null until readSageAuthValues or setSageAuthValues fills it; getSageAuth may also
     * cache an empty SageAuth here that is never written to disk.
     */
    protected SageAuth sageAuth = null;

    /**
     * The handler fields this class tests, such as taxHandler, cardHandler and integratorHandler,
     * are inherited, and nothing in this class assigns them.
     */
    public ZenveRelCoreHandlers(Context serviceContext) {
        super(serviceContext);
    }

    // ---------------------------------------------------------------------------------------------
    // Replies when a handler is missing
    // ---------------------------------------------------------------------------------------------

    /**
     * The reply of a terminal, loyalty or print request that could not be processed; the POS socket
     * handler reports a request as failed when its reply holds NOT_PROCESSED_SERVERERROR.
     */
    protected String notProcessedReply(String message) {
        // The message goes through getLiteral and is embedded as it comes back; callers look for
        // the exact NOT_PROCESSED_SERVERERROR text in Result, so that text must not change.
        return "<Result>NOT_PROCESSED_SERVERERROR</Result><ErrorMessage>" + getLiteral(message) + "</ErrorMessage>";
    }

    /**
     * A card request that was not approved, in the card handler's reply format.
     */
    protected String cardNotApprovedReply(String message) {
        // The reason text sits in AUTH_CODE rather than in an error element; RESULT reads NOT
        // APPROVED, which is what sets this reply apart from the APPROVED reply that
        // tenderTakenReply builds.
        return "<XML_FILE>\n  <XML_REQUEST>\n    <RESULT>NOT APPROVED</RESULT>\n    <AUTH_CODE>" + getLiteral(message)
                + "</AUTH_CODE>\n  </XML_REQUEST>\n</XML_FILE>\n";
    }

    /**
     * A lenient parse of ids that arrive as strings: null, blank, non-numeric or out-of-range text
     * all give 0. For example, " 42 " gives 42 and "4x" gives 0; savePrintFormatOrder treats a
     * result of 0 or less as a failed save.
     */
    private int toInt(String number) {
        try {
            return Integer.parseInt(number == null ? "" : number.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Taxes
    // ---------------------------------------------------------------------------------------------

    /**
     * The order with its taxes; without a tax calculator, or when it fails, the order as it came.
     */
    @Override
    public Order calculateTaxes(String orderXml) {
        // If the tax handler throws, the exception is reported and control falls through to the
        // untaxed fallback instead of propagating.
        if (taxHandler != null) {
            try {
                return taxHandler.calculateTaxes(orderXml);
            } catch (Exception e) {
                raiseException(e);
            }
        }
        // The order is rebuilt from the incoming XML with no tax calculation applied, the same way
        // this class parses every Order from XML.
        return new Order(orderXml, true);
    }

    /**
     * Same fallback as the one-argument form; time reaches only the handler, so the untaxed result
     * ignores it.
     */
    @Override
    public Order calculateTaxes(String orderXml, long time) {
        if (taxHandler != null) {
            try {
                return taxHandler.calculateTaxes(orderXml, time);
            } catch (Exception e) {
                raiseException(e);
            }
        }
        return new Order(orderXml, true);
    }

    @Override
    public double getAutoGratuityTax(Order order) {
        // Zero when no tax handler is registered; otherwise the handler works against the VAT
        // table, which getVatTable supplies again on every call.
        if (taxHandler == null) {
            return 0;
        }
        return taxHandler.getAutoGratuityTax(order, getVatTable());
    }

    @Override
    public String getCarryOutTaxCode() {
        // Empty text stands for no carry-out tax code when taxes are not handled.
        if (taxHandler == null) {
            return "";
        }
        return taxHandler.getCarryOutTaxCode();
    }

    @Override
    public boolean isVatIncluded() {
        return (taxHandler != null) && taxHandler.isVatIncluded();
    }

    // ---------------------------------------------------------------------------------------------
    // Cards setup and the card handler
    // ---------------------------------------------------------------------------------------------

    @Override
    public String getCardsSetup() {
        // Empty text when no setup handler exists; processesCardTips then builds its CardsSetup
        // from this empty text.
        if (cardsSetupHandler == null) {
            return "";
        }
        return cardsSetupHandler.getCardsInfo();
    }

    /**
     * Saves the merchant's card setup; the card engines of the card handler and the post-auth read
     * it again.
     */
    @Override
    public void saveCardsSetup(String setup) {
        // The reload runs only after a save call has been made; with no setup handler, nothing is
        // saved and no engine reloads.
        if (cardsSetupHandler != null) {
            cardsSetupHandler.saveCardsInfo(setup);
            reloadCards();
        }
    }

    @Override
    public void saveCardsMerchantId(String merchantId) {
        if (cardsSetupHandler != null) {
            cardsSetupHandler.saveCardsMerchantId(merchantId);
            reloadCards();
        }
    }

    /**
     * The card handler and the post-auth each hold their own copy of the card setup, so both must
     * reload; whichever is absent is skipped.
     */
    protected void reloadCards() {
        if (cardHandler != null) {
            cardHandler.loadCards();
        }
        if (cardPostAuthProcessor != null) {
            cardPostAuthProcessor.loadCards();
        }
    }

    /**
     * Whether card tips are processed (the card setup's gratuities): the card tenders of a till's
     * reset are then settled with their tips by the post-auth.
     */
    protected boolean processesCardTips() {
        // A fresh CardsSetup is parsed from the current setup text on every call, so no cache
        // exists and a setup saved just before a reset already takes effect.
        return new CardsSetup(getCardsSetup()).processGratuities;
    }

    /**
     * Runs the post-auth of the tipped card tenders of reset zNumber (of every reset when 0) on its
     * own thread.
     */
    protected void startPostAuth(final int zNumber) {
        // The processor is copied into a final local before the thread starts, so the thread keeps
        // the same instance even if the field changes later; callers check it is non-null first.
        final CardPostAuthBase processor = cardPostAuthProcessor;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                processor.processPostAuth(zNumber);
            }
        }, "ZenveRelPostAuth");
        // As a daemon thread it does not keep the JVM alive, so a post-auth still running at
        // shutdown is cut off.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Resets (Z-out) a till; its card tenders then go to the post-auth when card tips are
     * processed. Without the post-auth module the till is not reset and the answer is -1 (tip
     * processing not started).
     */
    @Override
    public int updateZOutData(String till, String data) {
        // The tips test runs before anything else: when tips are processed and no post-auth module
        // exists, the till is not reset at all, so tipped tenders are not reset without being
        // settled.
        boolean tips = processesCardTips();
        if (tips && (cardPostAuthProcessor == null)) {
            return -1;
        }
        // A positive result is the new reset number: 17, for example, starts the post-auth for
        // reset 17 only. A result of 0 or less starts nothing, and the result is returned
        // unchanged in every case.
        int sequence = super.updateZOutData(till, data);
        if (tips && (sequence > 0)) {
            startPostAuth(sequence);
        }
        return sequence;
    }

    /**
     * The master reset of the tills, as updateZOutData for one; the tills keep their own reset
     * numbers, so the post-auth takes the tenders of every reset.
     */
    @Override
    public int masterResetTills(POSDataContainer tills) {
        // Same refusal rule as updateZOutData: tips processed without a post-auth module returns
        // -1 before any till is reset.
        boolean tips = processesCardTips();
        if (tips && (cardPostAuthProcessor == null)) {
            return -1;
        }
        int sequence = super.masterResetTills(tills);
        if (tips && (sequence > 0)) {
            // The returned sequence only serves as a success test here; the post-auth is always
            // started with 0 rather than with the sequence.
            startPostAuth(0);
        }
        return sequence;
    }

    @Override
    public String changeMerchantPassword(String oldPassword, String newPassword) {
        // Without a card handler the reply uses the decline format, so the reason appears where
        // the POS reads an auth code.
        if (cardHandler == null) {
            return cardNotApprovedReply("Card processing is not set up");
        }
        return cardHandler.processChangeMerchantPassword(oldPassword, newPassword);
    }

    @Override
    public String getMerchantCredentials() {
        if (cardHandler == null) {
            return "";
        }
        return cardHandler.getCredentials();
    }

    @Override
    public String getBatchSummary(String terminal, String batch) {
        if (cardHandler == null) {
            return cardNotApprovedReply("Card processing is not set up");
        }
        return cardHandler.getBatchSummary(terminal, batch);
    }

    /**
     * Closes the current batch: the card handler closes the batch its summary describes.
     */
    @Override
    public String closeBatch() {
        if (cardHandler == null) {
            return cardNotApprovedReply("Card processing is not set up");
        }
        // Two handler calls in order: the current batch summary is fetched first and then passed
        // back as the batch to close, so the batch closed is whichever one is current when this
        // runs.
        return cardHandler.closeBatch(cardHandler.getBatchSummary());
    }

    @Override
    public String getCardType(String cardNumber) {
        if (cardHandler == null) {
            // Empty text means the card type is unknown; the EMV and Euro lookups below answer the
            // same way without a handler.
            return "";
        }
        return cardHandler.getCardType(cardNumber);
    }

    @Override
    public String getEMVCardTypeInfo(String cardData) {
        if (cardHandler == null) {
            return "";
        }
        return cardHandler.getEMVCardTypeInfo(cardData);
    }

    @Override
    public String getEuroCardTypeInfo(String cardData) {
        if (cardHandler == null) {
            return "";
        }
        return cardHandler.getEuroCardTypeInfo(cardData);
    }

    @Override
    public String getRoomChargeGuests(String roomNumber) {
        if (cardHandler == null) {
            return cardNotApprovedReply("Room charges are not set up");
        }
        return cardHandler.getRoomChargeGuests(roomNumber);
    }

    @Override
    public String processRoomCharge(String tenderCode, String orderId, String till, String station, double amount, RoomChargeGuest guest, String user, String reference, long transactionId) {
        if ((cardHandler == null) || (guest == null)) {
            return cardNotApprovedReply("Room charges are not set up");
        }
        // A null guest is declined just like a missing handler. Only the guest's posting id, name
        // and room, the amount and the order id reach the handler; the tender code, till, station,
        // user, reference and transaction id are not passed.
        return cardHandler.processRoomCharge(guest.postingId, guest.guestName, guest.roomNumber, amount, orderId);
    }

    @Override
    public String processCreditCard(String cardData, double amount, String orderId, String till, String station, String user, boolean swiped) {
        // Calls the full overload with an empty CVV and transaction id 0.
        return processCreditCard(cardData, amount, orderId, till, station, user, swiped, "", 0);
    }

    @Override
    public String processCreditCard(String cardData, double amount, String orderId, String till, String station, String user, boolean swiped, String cvv) {
        return processCreditCard(cardData, amount, orderId, till, station, user, swiped, cvv, 0);
    }

    /**
     * A card sale (a negative amount is a return) through the card handler, which tells a swipe
     * from a keyed card by the card data itself; the station is the lane the card came from.
     */
    @Override
    public String processCreditCard(String cardData, double amount, String orderId, String till, String station, String user, boolean swiped, String cvv, long transactionId) {
        if (cardHandler == null) {
            return cardNotApprovedReply("Card processing is not set up");
        }
        // Card data, amount, user, order id and station are passed, with a literal false in the
        // fifth position; swiped, cvv, till and transactionId are not handed on.
        return cardHandler.processCard(cardData, amount, user, orderId, false, station);
    }

    /**
     * An Israeli card sale: one payment is a regular charge (credit type 1), more are a payments
     * charge (credit type 8).
     */
    @Override
    public String processCreditCardIL(String cardData, double amount, String orderId, String till, String station, int payments, double firstPayment, double otherPayments, String cvv, String idNumber, String expiration, String user, String reference, long transactionId) {
        if (cardHandler == null) {
            return cardNotApprovedReply("Card processing is not set up");
        }
        // Example: payments 3 gives charge type "8", with firstPayment and otherPayments giving
        // the split; payments of 1, 0 or below all give "1".
        String chargeType = payments > 1 ? "8" : "1";
        return cardHandler.processCardIL(cardData, amount, chargeType, cvv, idNumber, payments, firstPayment, otherPayments, user, orderId);
    }

    @Override
    public String processCreditCardVoid(String reference, String cardData, double amount, String orderId, String till, String station, String user) {
        if (cardHandler == null) {
            return cardNotApprovedReply("Card processing is not set up");
        }
        // Reference goes in the fifth position and an empty string in the sixth; till is not
        // passed.
        return cardHandler.processVoid(cardData, amount, user, orderId, reference, "", station);
    }

    @Override
    public String processCreditCardVoidIL(String reference, String orderId, String station, int tenderId) {
        if (cardHandler == null) {
            return cardNotApprovedReply("Card processing is not set up");
        }
        // The stored tender record is loaded by id, so the handler works from the original tender;
        // an unknown id is declined before the handler is called. A non-numeric orderId reaches
        // the handler as 0.
        Tender tender = getTenderDetail(tenderId);
        if (tender == null) {
            return cardNotApprovedReply("Tender not found");
        }
        return cardHandler.processVoidIL(toInt(orderId), tender);
    }

    @Override
    public String processDebitCard(String cardData, String pinBlock, String ksn, double amount, String orderId, String till, String station, String user, boolean swiped, String reference, long transactionId) {
        if (cardHandler == null) {
            return cardNotApprovedReply("Card processing is not set up");
        }
        // Note the handler's argument order: ksn first, then the PIN block, then the card data,
        // the amount, the user and the order id.
        return cardHandler.processDebitCard(ksn, pinBlock, cardData, amount, user, orderId);
    }

    /**
     * A check through the card handler's check service of the check's kind.
     */
    @Override
    public String processCheck(Check check, double amount, String orderId, String till, String station, String user, String reference, long transactionId) {
        if ((cardHandler == null) || (check == null)) {
            return cardNotApprovedReply("Check processing is not set up");
        }
        // The flags are tested in a fixed order of precedence: corporate, then
        // personal-authenticate, then web, and personal is the default. A check with several flags
        // set goes to the first one that matches.
        if (check.isCorporateCheck) {
            return cardHandler.processCheckCorporate(check, amount, user, orderId);
        }
        if (check.isPersonalAuthenticateCheck) {
            return cardHandler.processCheckPersonalAuthenticate(check, amount, user, orderId);
        }
        if (check.isWebCheck) {
            return cardHandler.processCheckWeb(check, amount, user, orderId);
        }
        return cardHandler.processCheckPersonal(check, amount, user, orderId);
    }

    /**
     * Voids a check; the check data is the reference the check service gave the sale.
     */
    @Override
    public String processCheckVoid(String checkData, double amount, String orderId, String till, String station, String user) {
        if (cardHandler == null) {
            return cardNotApprovedReply("Check processing is not set up");
        }
        // The handler takes the user and the order id before the check data; amount, till and
        // station are not passed.
        return cardHandler.processCheckVoid(user, orderId, checkData);
    }

    /**
     * Captures the amount of the order's pre-authorization.
     */
    @Override
    public String processPreAuthCardTender(String tenderCode, String orderId, String till, double amount, String station, String user, Long transactionId) {
        if (cardHandler == null) {
            return cardNotApprovedReply("Card processing is not set up");
        }
        // The pre-authorization record number, number and approval are read from the stored order,
        // not from the request; an order that cannot be loaded is declined, and tenderCode, till
        // and station are not used.
        Order order = getOrder(toInt(orderId), false);
        if (order == null) {
            return cardNotApprovedReply("Order not found");
        }
        return cardHandler.processPreAuthCapture(amount, order.preAuthRecordNumber, order.preAuthNumber, order.preAuthApproval, orderId, user);
    }

    /**
     * The reply to a tender the server takes as given (approved at the terminal or outside any
     * card service); it is written to the transaction log.
     */
    protected String tenderTakenReply(String tenderCode, String orderId, String till, double amount, String cardType, String cardNumber, String authCode, String reference, String user) {
        // The log line is written before the reply is built, and the card number and auth code are
        // logged exactly as the caller passed them.
        logTransactionText("Tender " + tenderCode + " order " + orderId + " till " + till + " user " + user + " amount " + amount
                + " card " + cardType + " " + cardNumber + " auth " + authCode + " reference " + reference);
        // The amount is appended in Java's default double form, so 12.5 appears as 12.5 and not as
        // 12.50.
        return "<XML_FILE>\n  <XML_REQUEST>\n    <RESULT>APPROVED</RESULT>\n    <AUTH_CODE>" + authCode + "</AUTH_CODE>\n"
                + "    <REFERENCE>" + reference + "</REFERENCE>\n    <CARD_TYPE>" + cardType + "</CARD_TYPE>\n"
                + "    <CARD_NUMBER>" + cardNumber + "</CARD_NUMBER>\n    <TRANS_AMOUNT>" + amount + "</TRANS_AMOUNT>\n"
                + "    <TENDER_CODE>" + tenderCode + "</TENDER_CODE>\n  </XML_REQUEST>\n</XML_FILE>\n";
    }

    @Override
    public String processEMVTender(String tenderCode, String orderId, String till, String station, double amount, String cardType, String last4, String authCode, String reference, String user, long transactionId, String receiptData) {
        // Station, transaction id and receipt data are taken in but left out of the reply; last4
        // fills the CARD_NUMBER field.
        return tenderTakenReply(tenderCode, orderId, till, amount, cardType, last4, authCode, reference, user);
    }

    @Override
    public String processEMVTender(String tenderCode, String orderId, String till, String station, double amount, String cardType, String last4, String authCode, String reference, String user, long transactionId, String receiptData, String terminalId) {
        // The overload with terminalId answers exactly as the one without it; the terminal id is
        // not used.
        return tenderTakenReply(tenderCode, orderId, till, amount, cardType, last4, authCode, reference, user);
    }

    /**
     * A Euro card tender: its card type comes from the card handler's Euro card types.
     */
    @Override
    public String processEuroTender(String tenderCode, String orderId, String till, String station, double amount, String cardData, String reference, String user, long transactionId) {
        // The card type comes from getEuroCardTypeInfo, which gives empty text without a card
        // handler; card number and auth code are left empty.
        return tenderTakenReply(tenderCode, orderId, till, amount, getEuroCardTypeInfo(cardData), "", "", reference, user);
    }

    /**
     * The payment an online order came with (the online-order handlers take it this way): the
     * tender is added to the order, which is saved; the reply holds the order as stored and the
     * new tender's id.
     */
    @Override
    public String processOtherTender(String user, String till, String orderXml, String tenderCode, double amount, String cardNumber, long created, String reference) {
        // The incoming XML is parsed, the new tender appended and the order serialized again, so
        // what gets saved is the caller's order plus this one tender.
        Order order = new Order(orderXml, true);
        Tender tender = new Tender();
        tender.code = tenderCode;
        tender.amount = amount;
        tender.user = user;
        tender.cardNumber = cardNumber;
        tender.created = created;
        tender.reference = reference;
        order.tenderings.add(tender);
        // The saved order is reloaded by the number the save returned, so the tender carries the
        // id the store gave it; a non-numeric number is parsed as 0 before the lookup.
        order = getOrder(toInt(saveOrderAndReturnNumber(order.toXml(), user, till)), false);
        if ((order == null) || order.tenderings.isEmpty()) {
            return "";
        }
        // The last tender of the reloaded order is taken to be the one just added, which holds
        // only while the stored order keeps its tenders in the order they were added.
        return order.toXml() + "<NewTenderId>" + ((Tender) order.tenderings.lastElement()).id + "</NewTenderId>";
    }

    // ---------------------------------------------------------------------------------------------
    // EMV terminals that register over the web socket
    // ---------------------------------------------------------------------------------------------

    @Override
    public String registerTerminal(String terminalId, String ipAddress) {
        // Null or empty ids are refused. A repeated id replaces the earlier address, and a null
        // address is stored as empty text because Hashtable rejects null values.
        if ((terminalId == null) || terminalId.isEmpty()) {
            return "Failed";
        }
        emvTerminals.put(terminalId, ipAddress == null ? "" : ipAddress);
        return "OK";
    }

    /**
     * Forgets the terminals at the address of a payment terminal connection that closed.
     */
    @Override
    public void removeTerminal(String ipAddress) {
        // Matching ids are collected first and removed after the enumeration ends, so the table is
        // not changed while it is being walked.
        Vector gone = new Vector();
        Enumeration ids = emvTerminals.keys();
        while (ids.hasMoreElements()) {
            Object id = ids.nextElement();
            // A terminal is removed when its stored address equals the closed address, or when its
            // id itself equals that address. With a null ipAddress both tests are false for every
            // entry, because stored values are never null.
            if (emvTerminals.get(id).equals(ipAddress) || id.equals(ipAddress)) {
                gone.add(id);
            }
        }
        for (int i = 0; i < gone.size(); i++) {
            emvTerminals.remove(gone.get(i));
        }
    }

    @Override
    public String getTerminalIP(String terminalId) {
        // Null or unknown ids give empty text, never null.
        String ip = terminalId == null ? null : (String) emvTerminals.get(terminalId);
        return ip == null ? "" : ip;
    }

    @Override
    public POSDataContainer getEMVTerminals() {
        // Only the ids are returned, in Hashtable enumeration order, which need not match the
        // order in which terminals registered.
        POSDataContainer terminals = new POSDataContainer();
        Enumeration ids = emvTerminals.keys();
        while (ids.hasMoreElements()) {
            terminals.add(ids.nextElement());
        }
        return terminals;
    }

    // ---------------------------------------------------------------------------------------------
    // eConduit terminals (the POS hands over its arguments in the handler's order)
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean hasEConduitCardHandler() {
        return eConduitCardHandler != null;
    }

    @Override
    public String pairEConduitTerminal(String serialNumber, String name, String contactName, String address, String city, String state, String zip, String email, String phone) {
        if (eConduitCardHandler == null) {
            // Every eConduitCardHandler call below shares this null guard and otherwise passes its
            // arguments through unchanged, in the handler's order.
            return notProcessedReply("eConduit is not set up");
        }
        return eConduitCardHandler.pairTerminal(serialNumber, name, contactName, address, city, state, zip, email, phone);
    }

    @Override
    public boolean unpairEConduitTerminal(String terminalId) {
        if (eConduitCardHandler == null) {
            return false;
        }
        // The handler's reply is read for its Result element; only OK, in any letter case, counts
        // as a successful unpairing.
        return Utility.getElement("Result", eConduitCardHandler.unpairTerminal(terminalId)).equalsIgnoreCase("OK");
    }

    @Override
    public String processEConduitSale(double amount, double gratuity, String reference, String terminalId, String apiKey, String apiPassword) {
        // The API key and password travel with each call; nothing in this class stores them.
        if (eConduitCardHandler == null) {
            return notProcessedReply("eConduit is not set up");
        }
        return eConduitCardHandler.processSale(amount, gratuity, reference, terminalId, apiKey, apiPassword);
    }

    @Override
    public String processEConduitVoid(double amount, String authCode, String terminalId, String apiKey, String apiPassword, String response) {
        if (eConduitCardHandler == null) {
            return notProcessedReply("eConduit is not set up");
        }
        return eConduitCardHandler.processVoid(amount, authCode, terminalId, apiKey, apiPassword, response);
    }

    @Override
    public String processEConduitRefund(double amount, double gratuity, String reference, String terminalId, String apiKey, String apiPassword) {
        if (eConduitCardHandler == null) {
            return notProcessedReply("eConduit is not set up");
        }
        return eConduitCardHandler.processRefund(amount, gratuity, reference, terminalId, apiKey, apiPassword);
    }

    @Override
    public String processEConduitTip(double gratuity, String reference, String terminalId, String apiKey, String apiPassword) {
        if (eConduitCardHandler == null) {
            return notProcessedReply("eConduit is not set up");
        }
        return eConduitCardHandler.processTip(gratuity, reference, terminalId, apiKey, apiPassword);
    }

    @Override
    public String processEConduitPreAuth(double amount, String reference, String terminalId, String apiKey, String apiPassword) {
        if (eConduitCardHandler == null) {
            return notProcessedReply("eConduit is not set up");
        }
        return eConduitCardHandler.processPreAuth(amount, reference, terminalId, apiKey, apiPassword);
    }

    @Override
    public String processEConduitCapture(double amount, String reference, String terminalId, String apiKey, String apiPassword) {
        if (eConduitCardHandler == null) {
            return notProcessedReply("eConduit is not set up");
        }
        return eConduitCardHandler.processCapture(amount, reference, terminalId, apiKey, apiPassword);
    }

    @Override
    public String getUserSelection(String title, Vector choices, String terminalId, String apiKey, String apiPassword) {
        if (eConduitCardHandler == null) {
            return notProcessedReply("eConduit is not set up");
        }
        return eConduitCardHandler.getUserSelection(title, choices, terminalId, apiKey, apiPassword);
    }

    @Override
    public String getUserInput(String title, String type, int maxLength, String terminalId, String apiKey, String apiPassword) {
        if (eConduitCardHandler == null) {
            return notProcessedReply("eConduit is not set up");
        }
        return eConduitCardHandler.getUserInput(title, type, maxLength, terminalId, apiKey, apiPassword);
    }

    @Override
    public String getEConduitTip(double amount, String terminalId, String apiKey, String apiPassword, Vector tipPercentages) {
        if (eConduitCardHandler == null) {
            return notProcessedReply("eConduit is not set up");
        }
        return eConduitCardHandler.getTipAmount(amount, terminalId, apiKey, apiPassword, tipPercentages);
    }

    // ---------------------------------------------------------------------------------------------
    // triPOS terminals (the POS hands over its arguments in the handler's order; a terminal is
    // named by its lane)
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean hasTriPOSCardHandler() {
        return triPOSCardHandler != null;
    }

    /**
     * The failure reply carries both the usual not-processed elements and a Response of Failed, so
     * a caller reading either element sees a failure.
     */
    private String triPOSNotSetUp() {
        return notProcessedReply("triPOS is not set up") + "<Response>Failed</Response>";
    }

    @Override
    public JSONArray queryTriPOSTerminals(boolean refresh) {
        // A missing handler and a null result from the handler both become an empty array, so
        // callers can iterate without a null check.
        if (triPOSCardHandler == null) {
            return new JSONArray();
        }
        JSONArray terminals = triPOSCardHandler.queryTerminals(refresh);
        return terminals == null ? new JSONArray() : terminals;
    }

    @Override
    public String pairTriPOSTerminal(String activationCode, String terminalId, String description) {
        if (triPOSCardHandler == null) {
            return triPOSNotSetUp();
        }
        return triPOSCardHandler.pairTerminal(activationCode, terminalId, description);
    }

    @Override
    public String unpairTriPOSTerminal(String laneId) {
        if (triPOSCardHandler == null) {
            return triPOSNotSetUp();
        }
        return triPOSCardHandler.unpairTerminal(laneId);
    }

    @Override
    public String modifyTriPOSTerminal(String laneId) {
        if (triPOSCardHandler == null) {
            return triPOSNotSetUp();
        }
        return triPOSCardHandler.modifyTerminal(laneId);
    }

    @Override
    public String processTriPOSSale(double amount, double serviceFee, boolean askGratuity, boolean confirmAmount, String chargeType, String reference, String laneId, boolean foodService, Vector tipPercentages, String token, String cardLogo, String networkId) {
        // All twelve sale arguments pass through unchanged and in the same order.
        if (triPOSCardHandler == null) {
            return triPOSNotSetUp();
        }
        return triPOSCardHandler.processSale(amount, serviceFee, askGratuity, confirmAmount, chargeType, reference, laneId, foodService, tipPercentages, token, cardLogo, networkId);
    }

    @Override
    public String processTriPOSTokenSale(double amount, double serviceFee, boolean askGratuity, String chargeType, String reference, String laneId, boolean foodService, Vector tipPercentages, String token, String cardLogo, String expiryMonth, String expiryYear, String networkId) {
        if (triPOSCardHandler == null) {
            return triPOSNotSetUp();
        }
        // The token sale passes its thirteen arguments in order; unlike processTriPOSSale, no
        // confirmAmount flag exists here.
        return triPOSCardHandler.processSaleToken(amount, serviceFee, askGratuity, chargeType, reference, laneId, foodService, tipPercentages, token, cardLogo, expiryMonth, expiryYear, networkId);
    }

    /**
     * An authorization; the user, till and tender record the POS sends are not the terminal's.
     */
    @Override
    public String processTriPOSAuth(double amount, double serviceFee, String reference, String user, String till, String tenderRecord, String laneId, boolean foodService) {
        if (triPOSCardHandler == null) {
            return triPOSNotSetUp();
        }
        // Only amount, service fee, reference, lane and the food-service flag reach the handler.
        return triPOSCardHandler.processAuth(amount, serviceFee, reference, laneId, foodService);
    }

    @Override
    public String processTriPOSAuthCompletion(int orderNumber, double amount, double tip, String transactionId, String laneId, String reference, boolean foodService) {
        if (triPOSCardHandler == null) {
            return triPOSNotSetUp();
        }
        // orderNumber is not passed; the completion is identified by transactionId, lane and
        // reference.
        return triPOSCardHandler.processAuthCompletion(amount, tip, transactionId, laneId, reference, foodService);
    }

    @Override
    public String processTriPOSAuthVoid(String reference, String transactionId, String laneId, boolean foodService, boolean isDebit, double amount) {
        if (triPOSCardHandler == null) {
            return triPOSNotSetUp();
        }
        return triPOSCardHandler.processAuthVoid(reference, transactionId, laneId, foodService, isDebit, amount);
    }

    @Override
    public String processTriPOSVoid(String reference, String transactionId, String laneId, boolean foodService, boolean isDebit, String ebtType, double amount) {
        if (triPOSCardHandler == null) {
            return triPOSNotSetUp();
        }
        return triPOSCardHandler.processVoid(reference, transactionId, laneId, foodService, isDebit, ebtType, amount);
    }

    @Override
    public String processTriPOSReturn(double amount, String transactionId, String laneId, boolean foodService) {
        if (triPOSCardHandler == null) {
            return triPOSNotSetUp();
        }
        return triPOSCardHandler.processReturn(amount, transactionId, laneId, foodService);
    }

    @Override
    public String processTriPOSRefund(double amount, String reference, String laneId, boolean foodService) {
        if (triPOSCardHandler == null) {
            return triPOSNotSetUp();
        }
        return triPOSCardHandler.processRefund(amount, reference, laneId, foodService);
    }

    @Override
    public String processTriPOSReadCard(String laneId) {
        if (triPOSCardHandler == null) {
            return triPOSNotSetUp();
        }
        return triPOSCardHandler.processReadCard(laneId);
    }

    @Override
    public String processTriPOSCreateOmniTokenFromTransaction(String laneId, String transactionId, String customerCode) {
        if (triPOSCardHandler == null) {
            return triPOSNotSetUp();
        }
        return triPOSCardHandler.createOmniTokenFromTransaction(laneId, transactionId, customerCode);
    }

    // ---------------------------------------------------------------------------------------------
    // Gift cards and money cards (Cibus, 10bis)
    // ---------------------------------------------------------------------------------------------

    @Override
    public String parseGiftCardNumber(String cardData) {
        // Empty text is returned as the card number when gift cards are not set up.
        if (giftCardHandler == null) {
            return "";
        }
        return giftCardHandler.parseCardNumber(cardData);
    }

    @Override
    public String processGiftCard(String cardData, double amount, String orderId, String till, String station, String user, boolean swiped) {
        if (giftCardHandler == null) {
            return cardNotApprovedReply("Gift cards are not set up");
        }
        return giftCardHandler.processGiftCard(cardData, amount, user, orderId);
    }

    @Override
    public String processGiftCardActivate(String cardData, double amount, String orderId, String till, String station, Item item, long transactionId) {
        if (giftCardHandler == null) {
            return cardNotApprovedReply("Gift cards are not set up");
        }
        // Activation and increment pass the station where the sale path passes the user; item,
        // till and transactionId are not handed on.
        return giftCardHandler.processGiftActivate(cardData, amount, station, orderId);
    }

    @Override
    public String processGiftCardIncrement(String cardData, double amount, String orderId, String till, String station, Item item, long transactionId) {
        if (giftCardHandler == null) {
            return cardNotApprovedReply("Gift cards are not set up");
        }
        return giftCardHandler.processGiftIncrement(cardData, amount, station, orderId);
    }

    /**
     * A tip on a gift card tender is charged to the card like a sale.
     */
    @Override
    public String processGiftCardTip(String cardData, double tip, String orderId, String till, String station, int tenderId, String user, boolean swiped) {
        if (giftCardHandler == null) {
            return cardNotApprovedReply("Gift cards are not set up");
        }
        // The tip goes into the amount position of an ordinary gift charge; tenderId, till,
        // station and swiped are not used.
        return giftCardHandler.processGiftCard(cardData, tip, user, orderId);
    }

    @Override
    public String processGiftCardVoid(String reference, String cardData, double amount, String orderId, String till, String station, String user) {
        if (giftCardHandler == null) {
            return cardNotApprovedReply("Gift cards are not set up");
        }
        return giftCardHandler.processGiftVoid(cardData, amount, user, orderId, reference);
    }

    @Override
    public String processGiftCardBalance(String cardData) {
        if (giftCardHandler == null) {
            return cardNotApprovedReply("Gift cards are not set up");
        }
        return giftCardHandler.processGiftBalance(cardData);
    }

    /**
     * The money card handler a card type names (10bis or Cibus); the registered one when the type
     * names neither.
     */
    protected MoneyCardHandlerBase getMoneyCardHandler(String cardType) {
        // Matching uses a substring of the lowercased type: "TenBis Card" picks tenbisCardHandler,
        // and "CIBUS" picks cibusCardHandler. A type that names an unregistered handler, or names
        // neither, falls back to cibusCardHandler if present, otherwise tenbisCardHandler, which
        // may also be null.
        String type = cardType == null ? "" : cardType.toLowerCase();
        if ((type.contains("10bis") || type.contains("tenbis")) && (tenbisCardHandler != null)) {
            return tenbisCardHandler;
        }
        if (type.contains("cibus") && (cibusCardHandler != null)) {
            return cibusCardHandler;
        }
        return cibusCardHandler != null ? cibusCardHandler : tenbisCardHandler;
    }

    /**
     * A money card charge; the card type is the company code the card service expects.
     */
    @Override
    public String processMoneyCard(String cardData, double amount, String orderId, String till, String station, String user, int cardType) {
        // Passing null selects the fallback handler whatever the card is; the int cardType is
        // handed to the handler unchanged.
        MoneyCardHandlerBase handler = getMoneyCardHandler(null);
        if (handler == null) {
            return cardNotApprovedReply("Money cards are not set up");
        }
        return handler.processMoneyCard(cardData, amount, cardType);
    }

    @Override
    public String processMoneyCardBalance(String cardData, String cardType) {
        MoneyCardHandlerBase handler = getMoneyCardHandler(cardType);
        if (handler == null) {
            return cardNotApprovedReply("Money cards are not set up");
        }
        return handler.processMoneyCardBalance(cardData);
    }

    /**
     * Voids a money card charge: Cibus by the charge's reference, 10bis by the card and amount.
     */
    @Override
    public String processMoneyCardVoid(String reference, String cardData, double amount, String orderId, String till, String station, String user) {
        MoneyCardHandlerBase handler = getMoneyCardHandler(null);
        if (handler == null) {
            return cardNotApprovedReply("Money cards are not set up");
        }
        // The void form is chosen by identity with tenbisCardHandler, so whichever handler
        // getMoneyCardHandler falls back to also decides which void call is made.
        if (handler == tenbisCardHandler) {
            return handler.processMoneyCardVoid(cardData, amount);
        }
        return handler.processMoneyCardVoid(reference);
    }

    // ---------------------------------------------------------------------------------------------
    // Como loyalty
    // ---------------------------------------------------------------------------------------------

    @Override
    public String getComoCustomer(String customerData) {
        // Every comoLoyaltyHandler call in this group shares this guard; a missing handler yields
        // the not-processed reply, so the POS reports a failure.
        if (comoLoyaltyHandler == null) {
            return notProcessedReply("Como is not set up");
        }
        return comoLoyaltyHandler.getComoCustomer(customerData);
    }

    @Override
    public String getComoCustomerBenefits(Order order) {
        if (comoLoyaltyHandler == null) {
            return notProcessedReply("Como is not set up");
        }
        return comoLoyaltyHandler.getComoCustomerBenefits(order);
    }

    @Override
    public String autoRegisterComoMember(String phone) {
        if (comoLoyaltyHandler == null) {
            return notProcessedReply("Como is not set up");
        }
        return comoLoyaltyHandler.autoRegisterComoMember(phone);
    }

    @Override
    public String processPayWithComoBudget(Order order, String verificationCode, double amount) {
        if (comoLoyaltyHandler == null) {
            return notProcessedReply("Como is not set up");
        }
        return comoLoyaltyHandler.payWithBudget(order, verificationCode, amount);
    }

    /**
     * Cancels a budget payment by its payment id and verification code; the rest the POS sends
     * (amount, user, till, tender record, tender code) is not Como's.
     */
    @Override
    public String processPayWithComoBudgetVoid(String paymentId, String verificationCode, double amount, String user, String till, String tenderRecord, String tenderCode) {
        if (comoLoyaltyHandler == null) {
            return notProcessedReply("Como is not set up");
        }
        return comoLoyaltyHandler.cancelBudgetPayment(paymentId, verificationCode);
    }

    // ---------------------------------------------------------------------------------------------
    // Loyalty
    // ---------------------------------------------------------------------------------------------

    @Override
    public String getLoyaltyCompReason() {
        if (loyaltyHandler == null) {
            return "";
        }
        return loyaltyHandler.getLoyaltyCompReason();
    }

    /**
     * The customer's loyalty plan balance as text; "" when there is no plan or no such customer.
     */
    @Override
    public String getLoyaltyPlanBalance(String customerCode) {
        if (loyaltyHandler == null) {
            return "";
        }
        // The customer is looked up by code first because the handler takes a Customer object; an
        // unknown code gives empty text without calling the handler.
        Customer customer = getCustomerByCode(customerCode);
        if (customer == null) {
            return "";
        }
        Double balance = loyaltyHandler.getLoyaltyPlanBalance(customer);
        // Double.toString formatting, so a balance of 25 comes back as "25.0".
        return balance == null ? "" : balance.toString();
    }

    @Override
    public void orderInvoiced(int orderId) {
        if (loyaltyHandler == null) {
            return;
        }
        Order order = getOrder(orderId, false);
        if (order != null) {
            // When the stored order has no invoice date, the current time is passed instead.
            loyaltyHandler.orderInvoiced(order, order.dateInvoiced != null ? order.dateInvoiced : new Date());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Cloud reports
    // ---------------------------------------------------------------------------------------------

    @Override
    public POSDataContainer getCloudTransactionData(String location, TransactionReportOptions options) {
        // Each of the seven cloud queries follows this pattern: a missing handler, or an exception
        // that is then reported, gives an empty container; a result the handler returns is passed
        // on as is.
        try {
            if (cloudDataHandler != null) {
                return cloudDataHandler.getCloudTransactionData(location, options);
            }
        } catch (Exception e) {
            raiseException(e);
        }
        return new POSDataContainer();
    }

    @Override
    public POSDataContainer getCloudTenderSummaryData(String location, TransactionReportOptions options) {
        try {
            if (cloudDataHandler != null) {
                return cloudDataHandler.getCloudTenderSummaryData(location, options);
            }
        } catch (Exception e) {
            raiseException(e);
        }
        return new POSDataContainer();
    }

    @Override
    public POSDataContainer getCloudItemTypeSummaryData(String location, TransactionReportOptions options) {
        try {
            if (cloudDataHandler != null) {
                return cloudDataHandler.getCloudItemTypeSummaryData(location, options);
            }
        } catch (Exception e) {
            raiseException(e);
        }
        return new POSDataContainer();
    }

    @Override
    public POSDataContainer getCloudSalesByItem(String location, TransactionReportOptions options) {
        try {
            if (cloudDataHandler != null) {
                return cloudDataHandler.getCloudSalesByItem(location, options);
            }
        } catch (Exception e) {
            raiseException(e);
        }
        return new POSDataContainer();
    }

    @Override
    public POSDataContainer getCloudSalesByHour(String location, TransactionReportOptions options) {
        try {
            if (cloudDataHandler != null) {
                return cloudDataHandler.getCloudSalesByHour(location, options);
            }
        } catch (Exception e) {
            raiseException(e);
        }
        return new POSDataContainer();
    }

    @Override
    public POSDataContainer getCloudItemCategories(String location) {
        try {
            if (cloudDataHandler != null) {
                return cloudDataHandler.getCloudItemCategories(location);
            }
        } catch (Exception e) {
            raiseException(e);
        }
        return new POSDataContainer();
    }

    @Override
    public POSDataContainer getCloudItemTypes(String location) {
        try {
            if (cloudDataHandler != null) {
                return cloudDataHandler.getCloudItemTypes(location);
            }
        } catch (Exception e) {
            raiseException(e);
        }
        return new POSDataContainer();
    }

    // ---------------------------------------------------------------------------------------------
    // Accounting integration
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean checkExistingApRequest() {
        // False without an integrator, which the caller reads as no pending request.
        return (integratorHandler != null) && integratorHandler.checkExistingRequest();
    }

    @Override
    public boolean exportSalesRequest(int sequence, String till) {
        // With no integrator this returns true, whereas the three-argument form returns false in
        // that case; with an integrator it exports with the resend flag off.
        return (integratorHandler == null) || exportSalesRequest(sequence, till, false);
    }

    @Override
    public boolean exportSalesRequest(int sequence, String till, boolean resend) {
        return (integratorHandler != null) && integratorHandler.exportSales(sequence, till, resend);
    }

    @Override
    public boolean exportNewItemsRequest() {
        return (integratorHandler != null) && integratorHandler.exportNewItems();
    }

    /**
     * The integrator's answer as the inventory pages read it: Status OK when the adjustments went.
     */
    @Override
    public String exportItemAdjustmentsRequest(AdjustmentSession session) {
        if (integratorHandler == null) {
            // Every answer is wrapped in Status. Only the literal OK marks success, and any other
            // text is the reason that is shown.
            return "<Status>" + getLiteral("No accounting integration") + "</Status>";
        }
        if (integratorHandler.exportItemAdjustments(session)) {
            return "<Status>OK</Status>";
        }
        return "<Status>" + getLiteral("Export of item adjustments failed") + "</Status>";
    }

    @Override
    public String exportItemReceivingRequest(Vector sessions) {
        if (integratorHandler == null) {
            return "<Status>" + getLiteral("No accounting integration") + "</Status>";
        }
        if (integratorHandler.exportItemReceipts(sessions)) {
            return "<Status>OK</Status>";
        }
        return "<Status>" + getLiteral("Export of received items failed") + "</Status>";
    }

    @Override
    public boolean importCustomersRequest() {
        return (integratorHandler != null) && integratorHandler.importCustomers();
    }

    @Override
    public boolean importInventoryRequest() {
        return (integratorHandler != null) && integratorHandler.importInventory();
    }

    /**
     * The import wizard's start: the items and then the customers of the accounting company.
     */
    @Override
    public boolean importWizardData(String data) {
        if (integratorHandler == null) {
            return false;
        }
        // Both imports run as separate statements before their results are combined, so a failed
        // item import does not skip the customer import; the data argument is not used.
        boolean items = integratorHandler.importInventory();
        boolean customers = integratorHandler.importCustomers();
        return items && customers;
    }

    @Override
    public void importReset() {
        if (integratorHandler != null) {
            integratorHandler.importReset();
        }
    }

    @Override
    public Vector getCompanyInfoList() {
        if (integratorHandler == null) {
            return new Vector();
        }
        Vector companies = integratorHandler.getCompanyInfoList();
        // A null list from the integrator becomes an empty Vector.
        return companies == null ? new Vector() : companies;
    }

    @Override
    public boolean disableCustomerBalance() {
        return (integratorHandler != null) && integratorHandler.isDisableCustomerBalance();
    }

    @Override
    public void updateIntegratorParameters(Hashtable parameters) {
        if (integratorHandler != null) {
            integratorHandler.updateParameters(parameters);
        }
    }

    /**
     * With no integrator, requests and responses are dropped and nothing replies.
     */
    @Override
    public void processHostAccountingRequest(String requestType, String data) {
        if (integratorHandler != null) {
            integratorHandler.processHostAccountingRequest(requestType, data);
        }
    }

    @Override
    public void processHostAccountingResponse(String responseType, String data) {
        if (integratorHandler != null) {
            integratorHandler.processHostAccountingResponse(responseType, data);
        }
    }

    @Override
    public String getIntegratorLog() {
        // Read straight from the integrator log file, whether or not an integrator is registered.
        return Utility.getXml(IntegratorLogMessage.LOG_FILE_NAME);
    }

    // ---------------------------------------------------------------------------------------------
    // QuickBooks Online and Sage credentials
    // ---------------------------------------------------------------------------------------------

    /**
     * Writes text to a file of the zenverel folder, encrypted with the core's key as the
     * registration reply is; an empty text removes the file.
     */
    public void writeEncrypted(String fileName, String text) {
        // A file that cannot be resolved ends the call without writing or reporting anything.
        File file = getZenveRelFile(null, fileName);
        if (file == null) {
            return;
        }
        if ((text == null) || text.isEmpty()) {
            // An empty text deletes the file, so a later readEncrypted finds nothing and returns
            // empty text.
            file.delete();
            return;
        }
        try {
            // The key bytes are read as UTF-8 text. The ciphertext is stored Base64-encoded on a
            // single line (NO_WRAP), which readEncrypted reverses in the opposite order.
            byte[] encrypted = encrypt(new String(getEncodedKey2(), "UTF-8"), text);
            // Parent folders are created first so the write does not fail on a folder that does
            // not exist yet.
            file.getParentFile().mkdirs();
            Utility.writeXml(file.getAbsolutePath(), Base64.encodeToString(encrypted, Base64.NO_WRAP));
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * The decrypted text of a file writeEncrypted wrote; "" when there is none.
     */
    public String readEncrypted(String fileName) {
        File file = getZenveRelFile(null, fileName);
        String saved = file == null ? null : Utility.getXml(file.getAbsolutePath());
        if ((saved == null) || saved.trim().isEmpty()) {
            return "";
        }
        try {
            // Trimmed before decoding so surrounding whitespace in the file does no harm; a decode
            // or decrypt failure is reported and gives empty text.
            return decrypt(new String(getEncodedKey2(), "UTF-8"), Base64.decode(saved.trim(), Base64.NO_WRAP));
        } catch (Exception e) {
            raiseException(e);
        }
        return "";
    }

    /**
     * The application's client id and secret come from the integrator; the tokens from storage.
     */
    private void setQBOClient(QBOAuth auth) {
        if (integratorHandler == null) {
            return;
        }
        // The id and secret are requested per realm. A null or shorter-than-two result leaves the
        // auth's client fields as they were, and a null entry becomes empty text.
        String[] idAndSecret = integratorHandler.getIdAndSecret(auth.realmId);
        if ((idAndSecret != null) && (idAndSecret.length >= 2)) {
            auth.clientId = idAndSecret[0] == null ? "" : idAndSecret[0];
            auth.clientSecret = idAndSecret[1] == null ? "" : idAndSecret[1];
        }
    }

    @Override
    public void readQBOAuthValues() {
        // Empty text (no file, or one that could not be decrypted) clears the cache, so getQBOAuth
        // tries reading again on its next call.
        String xml = readEncrypted("QBOAuth.dat");
        if (xml.isEmpty()) {
            qboAuth = null;
            return;
        }
        QBOAuth auth = new QBOAuth(xml);
        // The client id and secret are refreshed from the integrator on every load, overriding
        // what the file held whenever the integrator supplies them.
        setQBOClient(auth);
        qboAuth = auth;
    }

    /**
     * The stored credentials, or null when QuickBooks Online was never connected.
     */
    @Override
    public QBOAuth getQBOAuth() {
        // While nothing is cached, every call reads the file again, so a setup that was never
        // connected rereads it each time.
        if (qboAuth == null) {
            readQBOAuthValues();
        }
        return qboAuth;
    }

    /**
     * Starts a connection: credentials with the application's client id and no tokens yet.
     */
    @Override
    public QBOAuth getNewQBOAuth() {
        QBOAuth auth = new QBOAuth();
        setQBOClient(auth);
        // The new auth, which has no tokens, replaces any cached one at once but is not written
        // until setQBOAuthValues runs.
        qboAuth = auth;
        return auth;
    }

    /**
     * Keeps the tokens QuickBooks Online granted (the web page hands them over as realm, access
     * token, refresh token and their lifetimes); both tokens count as created now.
     */
    @Override
    public void setQBOAuthValues(String realmId, String accessToken, String refreshToken, long accessExpires, long refreshExpires) {
        // A cached auth is reused, so its client id and secret are kept; the time is read once so
        // both created times are equal. accessExpires and refreshExpires are not stored.
        QBOAuth auth = qboAuth != null ? qboAuth : getNewQBOAuth();
        long now = System.currentTimeMillis();
        auth.realmId = realmId == null ? "" : realmId;
        auth.accessToken = accessToken == null ? "" : accessToken;
        auth.refreshToken = refreshToken == null ? "" : refreshToken;
        auth.accessCreated = now;
        auth.refreshCreated = now;
        qboAuth = auth;
        // The cache is updated before the write, so it holds the new tokens even if writing fails.
        writeEncrypted("QBOAuth.dat", auth.toXml());
    }

    @Override
    public void qboDisconnect() {
        // The cache is cleared first, then the file is deleted through writeEncrypted's empty-text
        // rule, and finally the integrator is told to disconnect.
        qboAuth = null;
        writeEncrypted("QBOAuth.dat", "");
        if (integratorHandler != null) {
            integratorHandler.disconnectAuth();
        }
    }

    @Override
    public void readSageAuthValues() {
        String xml = readEncrypted("SageAuth.dat");
        // An absent or unreadable file leaves sageAuth null, so getSageAuth rereads on its next
        // call.
        sageAuth = xml.isEmpty() ? null : new SageAuth(xml);
    }

    /**
     * The stored Sage credentials; with the Sage integrator and none stored yet, new ones that the
     * connect page fills with the consumer key and secret.
     */
    @Override
    public SageAuth getSageAuth() {
        if (sageAuth == null) {
            readSageAuthValues();
        }
        // The fresh SageAuth is cached but not written; only setSageAuthValues saves Sage
        // credentials.
        if ((sageAuth == null) && hasSageLiveIntegrator()) {
            sageAuth = new SageAuth();
        }
        return sageAuth;
    }

    /**
     * Keeps the tokens Sage granted (the callers hand over access token, refresh token, the time
     * they were issued in milliseconds, and the instance URL).
     */
    @Override
    public void setSageAuthValues(String accessToken, String refreshToken, String issuedAt, String instanceUrl) {
        SageAuth auth = sageAuth != null ? sageAuth : new SageAuth();
        auth.token = accessToken == null ? "" : accessToken;
        auth.refreshToken = refreshToken == null ? "" : refreshToken;
        auth.sageInstanceUrl = instanceUrl == null ? "" : instanceUrl;
        try {
            // issuedAt is parsed after trimming, so " 12345 " gives 12345; null or non-numeric
            // text throws inside the try, and the current time is used instead.
            auth.created = Long.parseLong(issuedAt.trim());
        } catch (Exception e) {
            auth.created = System.currentTimeMillis();
        }
        sageAuth = auth;
        writeEncrypted("SageAuth.dat", auth.toXml());
    }

    // ---------------------------------------------------------------------------------------------
    // Israeli tax authority (a module of zenverel.cfg that implements ILTaxAuthorityHandlerBase)
    // ---------------------------------------------------------------------------------------------

    protected ILTaxAuthorityHandlerBase getILTaxAuthorityHandler() {
        // The modules list is searched on every call and the first module implementing the
        // interface is used; with none, null is returned, and each caller below handles null.
        for (int i = 0; i < modules.size(); i++) {
            if (modules.get(i) instanceof ILTaxAuthorityHandlerBase) {
                return (ILTaxAuthorityHandlerBase) modules.get(i);
            }
        }
        return null;
    }

    /**
     * Links the tax authority account with the code its consent page returned, for the company.
     */
    @Override
    public boolean connectILTaxAccount(String code, String companyId) {
        ILTaxAuthorityHandlerBase handler = getILTaxAuthorityHandler();
        return (handler != null) && handler.getToken(code, companyId);
    }

    @Override
    public Hashtable getILTaxLinkAccountStatus() {
        ILTaxAuthorityHandlerBase handler = getILTaxAuthorityHandler();
        Hashtable status = handler == null ? null : handler.getStatus();
        if (status == null) {
            status = new Hashtable();
            // Without a handler or its status, a table holding only isLinked=false is returned, so
            // pages can always read that key.
            status.put("isLinked", false);
        }
        return status;
    }

    @Override
    public String getILInvoiceApprovalNumber(Order order, int attempt, String reference) {
        ILTaxAuthorityHandlerBase handler = getILTaxAuthorityHandler();
        if (handler == null) {
            return "";
        }
        return handler.getInvoiceApprovalNumber(order, attempt, reference);
    }

    /**
     * Uploads the audit files of the period; "" when they went, otherwise the error to show.
     */
    @Override
    public String uploadILAduitFiles(Timestamp start, Timestamp end, int caseNumber, int representorCompanyId) {
        ILTaxAuthorityHandlerBase handler = getILTaxAuthorityHandler();
        if (handler == null) {
            return getLiteral("The tax authority link is not set up");
        }
        String error = handler.uploadAuditFiles(start, end, caseNumber, representorCompanyId);
        // A null error from the handler means the upload went through and becomes empty text.
        return error == null ? "" : error;
    }

    // ---------------------------------------------------------------------------------------------
    // Net reports (the net report server module)
    // ---------------------------------------------------------------------------------------------

    @Override
    public String netSalesReportRequest(Timestamp start, Timestamp end) {
        // Each net report gives empty text when the net report module is absent, and otherwise
        // passes on the module's text.
        return netReportServerHandler == null ? "" : netReportServerHandler.salesReport(start, end);
    }

    @Override
    public String netTenderReportRequest(Timestamp start, Timestamp end) {
        return netReportServerHandler == null ? "" : netReportServerHandler.tenderReport(start, end);
    }

    @Override
    public String netInvoicedItemDetailRequest(Timestamp start, Timestamp end, String customerCode, String itemCode) {
        return netReportServerHandler == null ? "" : netReportServerHandler.invoicedItemDetailData(start, end, customerCode, itemCode);
    }

    @Override
    public String netTransactionDetailRequest(Timestamp start, Timestamp end, String till, String user) {
        return netReportServerHandler == null ? "" : netReportServerHandler.transactionDetailData(start, end, till, user);
    }

    @Override
    public String netXReportRequest() {
        return netReportServerHandler == null ? "" : netReportServerHandler.xReport();
    }

    // ---------------------------------------------------------------------------------------------
    // Data objects of the report and inventory pages
    // ---------------------------------------------------------------------------------------------

    @Override
    public DataSummary getZOutSummaryDataObject(TransactionReportOptions options) {
        try {
            // When the local data call throws, the exception is reported and null is returned, so
            // callers must allow for null.
            return localData.getZOutSummaryData(options);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * A report date as the pages send it: a full timestamp, or a day (its start, or with end its
     * last second); null when it is neither.
     */
    protected Timestamp toReportTime(String date, boolean end) {
        // The length decides the form. Ten characters (yyyy-mm-dd) gets a time of day added,
        // sixteen (yyyy-mm-dd hh:mm) gets ":00" added, and anything else must already be in
        // Timestamp.valueOf's full format; text that fails to parse gives null.
        String text = date == null ? "" : date.trim();
        try {
            if (text.length() == 10) {
                return Timestamp.valueOf(text + (end ? " 23:59:59" : " 00:00:00"));
            }
            if (text.length() == 16) {
                return Timestamp.valueOf(text + ":00");
            }
            return Timestamp.valueOf(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The objects of a kind between two dates: the inventory transactions (of the item codes in
     * the comma separated list, all when it is empty), or the adjustment, receiving or price change
     * sessions created in the period.
     */
    @Override
    public Vector getObjectByDate(String objectType, String startDate, String endDate, String itemCodes) {
        Vector objects = new Vector();
        Timestamp start = toReportTime(startDate, false);
        Timestamp end = toReportTime(endDate, true);
        // A null type or a date that cannot be parsed returns the empty Vector without any query.
        if ((objectType == null) || (start == null) || (end == null)) {
            return objects;
        }
        try {
            if (objectType.equalsIgnoreCase("InventoryTransaction")) {
                // Example: "A, B,A" is searched as A and B once each. An empty list yields one
                // empty code, which is searched, while empty entries among several codes, as in
                // "A,,B", are skipped.
                String[] codes = (itemCodes == null ? "" : itemCodes).split(",");
                Vector searched = new Vector();
                for (int i = 0; i < codes.length; i++) {
                    String code = codes[i].trim();
                    if ((code.isEmpty() && (codes.length > 1)) || searched.contains(code)) {
                        continue;
                    }
                    searched.add(code);
                    objects.addAll(localData.getInventoryTransactionsByDate(start, end, code));
                }
                return objects;
            }
            // An unknown type name leaves sessions null, so the loop adds nothing and the empty
            // Vector is returned.
            Vector sessions = null;
            if (objectType.equalsIgnoreCase("AdjustmentSession")) {
                sessions = getAdjustmentSessions();
            } else if (objectType.equalsIgnoreCase("ReceivingSession")) {
                sessions = getReceivingSessions();
            } else if (objectType.equalsIgnoreCase("PriceChangeSession")) {
                sessions = getPriceChangeSessions();
            }
            for (int i = 0; (sessions != null) && (i < sessions.size()); i++) {
                Timestamp created = getSessionCreated(sessions.get(i));
                // Both ends are inclusive, so a session created exactly at start or at end is
                // kept; sessions with no created time are skipped.
                if ((created != null) && !created.before(start) && !created.after(end)) {
                    objects.add(sessions.get(i));
                }
            }
        } catch (Exception e) {
            raiseException(e);
        }
        return objects;
    }

    private Timestamp getSessionCreated(Object session) {
        if (session instanceof AdjustmentSession) {
            return ((AdjustmentSession) session).created;
        }
        if (session instanceof ReceivingSession) {
            return ((ReceivingSession) session).created;
        }
        if (session instanceof PriceChangeSession) {
            return ((PriceChangeSession) session).created;
        }
        return null;
    }

    /**
     * Saves changed sessions through the data handler.
     */
    @Override
    public void updateDataObjects(ArrayList dataObjects, String objectType) {
        // Only the class of each object decides the update, and objectType is not consulted;
        // objects of any other class are ignored.
        for (int i = 0; (dataObjects != null) && (i < dataObjects.size()); i++) {
            Object object = dataObjects.get(i);
            if (object instanceof AdjustmentSession) {
                updateAdjustmentSession((AdjustmentSession) object);
            } else if (object instanceof ReceivingSession) {
                updateReceivingSession((ReceivingSession) object);
            } else if (object instanceof PriceChangeSession) {
                updatePriceChangeSession((PriceChangeSession) object);
            }
        }
    }

    /**
     * Removes a session's counts: each is flagged removed, which the inventory lists and reports
     * leave out, and the session is saved.
     */
    @Override
    public void removeDataObject(Object dataObject, String objectType) {
        Vector items = null;
        if (dataObject instanceof AdjustmentSession) {
            items = ((AdjustmentSession) dataObject).itemList;
        } else if (dataObject instanceof ReceivingSession) {
            items = ((ReceivingSession) dataObject).itemList;
        } else if (dataObject instanceof PriceChangeSession) {
            items = ((PriceChangeSession) dataObject).itemList;
        }
        // The counts are only flagged, never deleted; every element must be an InventoryItem or
        // the cast fails. The session is then saved through updateDataObjects, which dispatches on
        // its class.
        for (int i = 0; (items != null) && (i < items.size()); i++) {
            ((InventoryItem) items.get(i)).removed = true;
        }
        ArrayList objects = new ArrayList();
        objects.add(dataObject);
        updateDataObjects(objects, objectType);
    }

    /**
     * Applies a price change session: the items of its counts not removed take the session's
     * prices 1 to 5, and the session is closed and saved.
     */
    @Override
    public boolean processPriceChangeSession(PriceChangeSession session) {
        if (session == null) {
            return false;
        }
        POSDataContainer items = new POSDataContainer();
        for (int i = 0; (session.itemList != null) && (i < session.itemList.size()); i++) {
            InventoryItem change = (InventoryItem) session.itemList.get(i);
            // A count without an item object is resolved by its code; counts flagged removed, or
            // whose item cannot be found, are skipped.
            Item item = change.item != null ? change.item : findItemByCode(change.code);
            if (change.removed || (item == null)) {
                continue;
            }
            // The count's price field becomes price1, and price2 to price5 are copied field by
            // field.
            item.price1 = change.price;
            item.price2 = change.price2;
            item.price3 = change.price3;
            item.price4 = change.price4;
            item.price5 = change.price5;
            items.add(item);
        }
        if (!items.isEmpty()) {
            // Changed items are saved in one call, and only when there is at least one; the
            // session is closed even when nothing changed.
            saveAllItems(items, true);
        }
        session.closed = true;
        // Success depends only on the session update returning a positive result; the outcome of
        // saving the items does not affect it.
        return updatePriceChangeSession(session) > 0;
    }

    // ---------------------------------------------------------------------------------------------
    // Printers
    // ---------------------------------------------------------------------------------------------

    /**
     * The registered order printer of that name; the first one when no name is given.
     */
    protected OrderPrinter getOrderPrinter(String name) {
        // The list is walked in order and entries that are not OrderPrinter are skipped; names are
        // compared case-insensitively after trimming, so " Kitchen " matches "kitchen".
        for (int i = 0; i < orderPrinters.size(); i++) {
            if (orderPrinters.get(i) instanceof OrderPrinter) {
                OrderPrinter printer = (OrderPrinter) orderPrinters.get(i);
                if ((name == null) || name.trim().isEmpty() || name.trim().equalsIgnoreCase(printer.getName())) {
                    return printer;
                }
            }
        }
        return null;
    }

    /**
     * Same lookup rules as getOrderPrinter, applied to the shift printers.
     */
    protected ReportShiftPrinter getShiftPrinter(String name) {
        for (int i = 0; i < shiftPrinters.size(); i++) {
            if (shiftPrinters.get(i) instanceof ReportShiftPrinter) {
                ReportShiftPrinter printer = (ReportShiftPrinter) shiftPrinters.get(i);
                if ((name == null) || name.trim().isEmpty() || name.trim().equalsIgnoreCase(printer.getName())) {
                    return printer;
                }
            }
        }
        return null;
    }

    private String printerNotFound(String name) {
        // The not-found reply adds the requested name so the POS can tell which printer is
        // missing; a null name appears as empty.
        return notProcessedReply("Printer not found") + "<Printer>" + (name == null ? "" : name) + "</Printer>";
    }

    /**
     * The names of the registered printers of a kind (ServerObject.ORDER_PRINTER, SHIFT_PRINTER or
     * TIME_CLOCK_PRINTER); every station prints to them all.
     */
    @Override
    public POSDataContainer getPrinterTypeNames(int printerType, String station) {
        POSDataContainer names = new POSDataContainer();
        // Any type other than SHIFT_PRINTER or TIME_CLOCK_PRINTER lists the order printers;
        // station is not used.
        if (printerType == ServerObject.SHIFT_PRINTER) {
            for (int i = 0; i < shiftPrinters.size(); i++) {
                if (shiftPrinters.get(i) instanceof ReportShiftPrinter) {
                    names.add(((ReportShiftPrinter) shiftPrinters.get(i)).getName());
                }
            }
        } else if (printerType == ServerObject.TIME_CLOCK_PRINTER) {
            if (clockTicketPrinter != null) {
                names.add(clockTicketPrinter.getName());
            }
        } else {
            for (int i = 0; i < orderPrinters.size(); i++) {
                if (orderPrinters.get(i) instanceof OrderPrinter) {
                    names.add(((OrderPrinter) orderPrinters.get(i)).getName());
                }
            }
        }
        return names;
    }

    /**
     * The printers the modules of zenverel.cfg set up, order printers first.
     */
    @Override
    public String getPrinterNames() {
        StringBuffer names = new StringBuffer();
        // Each getPrinterTypeNames call builds a new container, so adding the other kinds to the
        // first result changes no stored list.
        Vector printers = getPrinterTypeNames(ServerObject.ORDER_PRINTER, null);
        printers.addAll(getPrinterTypeNames(ServerObject.SHIFT_PRINTER, null));
        printers.addAll(getPrinterTypeNames(ServerObject.TIME_CLOCK_PRINTER, null));
        for (int i = 0; i < printers.size(); i++) {
            // Each name becomes its own PrinterName element, so with no printers the result is
            // empty text.
            names.append("<PrinterName>" + printers.get(i) + "</PrinterName>");
        }
        return names.toString();
    }

    /**
     * The font names the print templates may use, kept in FontNames.cfg of the zenverel folder.
     */
    @Override
    public String getFontNames() {
        File file = getZenveRelFile(null, "FontNames.cfg");
        // A file that cannot be resolved, or a read that returns null, gives empty text.
        String names = file == null ? null : Utility.getXml(file.getAbsolutePath());
        return names == null ? "" : names;
    }

    @Override
    public boolean updateFontNames(String fontNames) {
        // Any failure while writing, including a file that could not be resolved, is reported and
        // returns false; a null text writes an empty file.
        File file = getZenveRelFile(null, "FontNames.cfg");
        try {
            Utility.writeXml(file.getAbsolutePath(), fontNames == null ? "" : fontNames);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * The Zebra label configurations: the .zpl files of the zenverel folder.
     */
    @Override
    public POSDataContainer getZebraConfigFiles() {
        POSDataContainer names = new POSDataContainer();
        // A folder that cannot be listed gives null and so an empty result; names sort in natural
        // String order, where upper case comes before lower case.
        String[] files = new File(getZenveRelFolder()).list();
        for (int i = 0; (files != null) && (i < files.length); i++) {
            if (files[i].toLowerCase().endsWith(".zpl")) {
                names.add(files[i]);
            }
        }
        Collections.sort(names);
        return names;
    }

    /**
     * A Zebra label configuration (the .zpl may be left off its name); null when there is none.
     */
    @Override
    public String getZebraConfig(String fileName) {
        File file = getZenveRelFile(null, fileName);
        // If the name as given does not exist and lacks the .zpl suffix, the suffixed name is
        // tried, so "label" falls back to "label.zpl".
        if ((file != null) && !file.exists() && !fileName.toLowerCase().endsWith(".zpl")) {
            file = getZenveRelFile(null, fileName + ".zpl");
        }
        if ((file == null) || !file.isFile()) {
            return null;
        }
        return Utility.getXml(file.getAbsolutePath());
    }

    @Override
    public boolean printZeroFlexGroupItems() {
        // Only the text true, in any letter case, turns this on; any other value turns it off.
        return getSetting("PrintZeroFlexGroupItems").equalsIgnoreCase("true");
    }

    @Override
    public void printOrder(Order order, String printer) {
        // Nothing is printed, and nothing is reported, when the printer or the order is missing.
        OrderPrinter orderPrinter = getOrderPrinter(printer);
        if ((orderPrinter != null) && (order != null)) {
            orderPrinter.printOrder(order);
        }
    }

    @Override
    public String printClosedOrder(String orderId, String printer, String station, String user) {
        return printClosedOrder(orderId, printer, station, user, false);
    }

    /**
     * Prints a closed order again; a reprint is marked as a copy.
     */
    @Override
    public String printClosedOrder(String orderId, String printer, String station, String user, boolean reprint) {
        OrderPrinter orderPrinter = getOrderPrinter(printer);
        if (orderPrinter == null) {
            return printerNotFound(printer);
        }
        // The printer is checked before the order, so an unknown printer is reported even when the
        // order does not exist either.
        Order order = getOrder(toInt(orderId), false);
        if (order == null) {
            return notProcessedReply("Order not found");
        }
        return printOrderCopy(orderPrinter, order, reprint);
    }

    private String printOrderCopy(OrderPrinter orderPrinter, Order order, boolean copy) {
        // Locking on the printer keeps setting the copy flag, printing and clearing the flag
        // together, so another copy print on the same printer cannot interleave. The finally block
        // clears the flag even when printing throws.
        synchronized (orderPrinter) {
            if (copy) {
                orderPrinter.setPrintCopy(true);
            }
            try {
                return orderPrinter.printOrder(order);
            } finally {
                if (copy) {
                    orderPrinter.setPrintCopy(false);
                }
            }
        }
    }

    /**
     * The order for the POS, printed on the server's printer of that name when there is one.
     */
    @Override
    public String getOrderAndPrint(int orderId, String printer) {
        Order order = getOrder(orderId, false);
        if (order == null) {
            return "";
        }
        // Printing is optional: a blank name skips it and an unknown name is ignored, but the
        // order XML is returned either way.
        if ((printer != null) && !printer.trim().isEmpty()) {
            OrderPrinter orderPrinter = getOrderPrinter(printer);
            if (orderPrinter != null) {
                orderPrinter.printOrder(order);
            }
        }
        return order.toXml();
    }

    @Override
    public String printGiftReceipt(int orderId, String printer, boolean allItems) {
        OrderPrinter orderPrinter = getOrderPrinter(printer);
        if (orderPrinter == null) {
            return printerNotFound(printer);
        }
        Order order = getOrder(orderId, false);
        if (order == null) {
            return notProcessedReply("Order not found");
        }
        // allItems is not passed on, so the printer decides which items appear on the gift
        // receipt.
        return orderPrinter.printGiftReceipt(order);
    }

    @Override
    public String printGiftOrderReceipt(Order order, String printer) {
        OrderPrinter orderPrinter = getOrderPrinter(printer);
        if (orderPrinter == null) {
            return printerNotFound(printer);
        }
        return orderPrinter.printGiftReceipt(order);
    }

    /**
     * A receipt whose lines are summed up under the description the POS sends.
     */
    @Override
    public String printSummarizeReceipt(int orderId, String printer, String summaryDescription, boolean printerLocal) {
        OrderPrinter orderPrinter = getOrderPrinter(printer);
        if (orderPrinter == null) {
            return printerNotFound(printer);
        }
        Order order = getOrder(orderId, false);
        if (order == null) {
            return notProcessedReply("Order not found");
        }
        return orderPrinter.printSummarizeReceipt(order, summaryDescription);
    }

    /**
     * The tender of the order with that record id, from the order or else from the data handler.
     */
    private Tender findTender(Order order, int tenderId) {
        // The order's own tenders are searched first, so a tender present only in the XML the POS
        // sent is found; otherwise the stored tender record is loaded by id.
        for (int i = 0; (order.tenderings != null) && (i < order.tenderings.size()); i++) {
            Tender tender = (Tender) order.tenderings.get(i);
            if ((tender != null) && (tender.id == tenderId)) {
                return tender;
            }
        }
        return getTenderDetail(tenderId);
    }

    /**
     * The slip of one card tender of the order the POS sends (by its number when it sends none).
     */
    @Override
    public String printCardSlip(String orderXml, int orderId, int tenderId, String printer) {
        OrderPrinter orderPrinter = getOrderPrinter(printer);
        if (orderPrinter == null) {
            return printerNotFound(printer);
        }
        // Blank XML falls back to the stored order by id; XML that is given is used as sent, even
        // if the stored order differs.
        Order order = (orderXml == null) || orderXml.trim().isEmpty() ? getOrder(orderId, false) : new Order(orderXml, true);
        if (order == null) {
            return notProcessedReply("Order not found");
        }
        Tender tender = findTender(order, tenderId);
        if (tender == null) {
            return notProcessedReply("Tender not found");
        }
        return orderPrinter.printOrder(order, tender);
    }

    /**
     * The receipt of one payment (tender) of the order the POS sends.
     */
    @Override
    public String printPaymentReceipt(String orderXml, int tenderId, String printer) {
        OrderPrinter orderPrinter = getOrderPrinter(printer);
        if (orderPrinter == null) {
            return printerNotFound(printer);
        }
        if ((orderXml == null) || orderXml.trim().isEmpty()) {
            return notProcessedReply("Order not found");
        }
        Order order = new Order(orderXml, true);
        Tender tender = findTender(order, tenderId);
        if (tender == null) {
            return notProcessedReply("Tender not found");
        }
        return orderPrinter.printOrder(order, tender);
    }

    /**
     * Saves the order (a new one gets its number) and prints it.
     */
    @Override
    public String savePrintFormatOrder(String orderXml, String printer, String station, String user, boolean reprint) {
        Order order = new Order(orderXml, true);
        // The incoming XML is saved, not the parsed order; the parsed copy only receives the
        // returned number before it is printed.
        int number = toInt(saveOrderAndReturnNumber(orderXml, user, station));
        if (number <= 0) {
            return notProcessedReply("Order not saved");
        }
        order.orderNumber = number;
        // The save happens before the printer lookup, so an unknown printer still leaves the order
        // saved.
        OrderPrinter orderPrinter = getOrderPrinter(printer);
        if (orderPrinter == null) {
            return printerNotFound(printer);
        }
        return printOrderCopy(orderPrinter, order, reprint);
    }

    @Override
    public String savePrintFormatOrder(String orderXml, String printer, String station, String user) {
        return savePrintFormatOrder(orderXml, printer, station, user, false);
    }

    @Override
    public void savePrintOrder(String orderXml, String printer, String station, String user) {
        savePrintFormatOrder(orderXml, printer, station, user, false);
    }

    /**
     * Invoices the order to the customer and prints the invoice.
     */
    @Override
    public String invoiceFormatOrder(String orderXml, String customerCode, String station, String user, String printer) {
        Order order = new Order(orderXml, true);
        // An empty or unknown customer code leaves the order's customer as it was sent.
        if ((customerCode != null) && !customerCode.trim().isEmpty()) {
            Customer customer = getCustomerByCode(customerCode.trim());
            if (customer != null) {
                order.customer = customer;
            }
        }
        // Missing pieces are filled in order: the number by saving, the receipt number from the
        // invoice sequence, and the date as now. Fields the XML already set are kept.
        if (order.orderNumber == 0) {
            order.orderNumber = toInt(saveOrderAndReturnNumber(order.toXml(), user, station));
        }
        if (order.receiptNumber == 0) {
            order.receiptNumber = getNextInvoiceNumber();
        }
        if (order.dateInvoiced == null) {
            order.dateInvoiced = new Timestamp(System.currentTimeMillis());
        }
        // The call fails when saving produced no positive number or invoiceOrder returns false;
        // the printer is looked up only after a successful invoice.
        if ((order.orderNumber <= 0) || !invoiceOrder(order.toXml(), user, station, "", "")) {
            return notProcessedReply("Order not saved");
        }
        OrderPrinter orderPrinter = getOrderPrinter(printer);
        if (orderPrinter == null) {
            return printerNotFound(printer);
        }
        return orderPrinter.printOrder(order);
    }

    /** The online-order handlers save an order this way: it comes back as stored, with its number. */
    @Override
    public String saveEMVOrder(String user, String station, String orderXml) {
        // A non-numeric number from the save is parsed as 0, and an order that cannot be loaded
        // gives empty text.
        Order order = getOrder(toInt(saveOrderAndReturnNumber(orderXml, user, station)), false);
        return (order == null) ? "" : order.toXml();
    }

    /**
     * Prints a till's read/reset (shift) report.
     */
    @Override
    public String printShiftReport(String user, String till, int resetNumber, String printer, String station) {
        ReportShiftPrinter shiftPrinter = getShiftPrinter(printer);
        if (shiftPrinter == null) {
            return printerNotFound(printer);
        }
        // Only the till and the reset number reach the printer; user and station are not used.
        return shiftPrinter.printReadResetReport(till, resetNumber);
    }

    /**
     * Sends the order's ticket again to the remote displays (kitchen).
     */
    @Override
    public void reprintRemoteTicket(int orderId) {
        if (remoteDisplayHandler == null) {
            return;
        }
        Order order = getOrder(orderId, false);
        if (order != null) {
            // The flag is set on a freshly loaded copy that goes only to the display handler; this
            // method does not save the order with the flag.
            order.reprintRemoteTicket = true;
            remoteDisplayHandler.createDisplayOrder(order);
        }
    }

    @Override
    public void reprintTableTickets(String tableName) {
        if ((remoteDisplayHandler == null) || (tableName == null) || tableName.isEmpty()) {
            return;
        }
        // Each open order of the table is reloaded by its number, so the displays receive the full
        // stored order rather than the list entry.
        Vector orders = getOpenOrders("", "", tableName, true);
        for (int i = 0; (orders != null) && (i < orders.size()); i++) {
            Order order = getOrder(((Order) orders.get(i)).orderNumber, false);
            if (order != null) {
                order.reprintRemoteTicket = true;
                remoteDisplayHandler.createDisplayOrder(order);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Time clock tickets
    // ---------------------------------------------------------------------------------------------

    @Override
    public String getClockInPrintData(String employeeId, int payLevel) {
        // Both the clock ticket printer and the shift data source are required; if either is
        // missing, empty text is returned.
        if ((clockTicketPrinter == null) || (accuShiftData == null)) {
            return "";
        }
        try {
            Employee employee = accuShiftData.getEmployeeInfo(employeeId);
            if (employee == null) {
                return "";
            }
            Timestamp clockIn = accuShiftData.getClockInTime(employeeId, payLevel);
            // When no clock-in time is found, the ticket shows the current time instead.
            return clockTicketPrinter.clockInTicket(employee, payLevel, clockIn != null ? clockIn : new Timestamp(System.currentTimeMillis()));
        } catch (Exception e) {
            raiseException(e);
        }
        return "";
    }

    /**
     * The clock-out ticket: the shift from the clock-in time to now, and the employee's time of the
     * pay period.
     */
    @Override
    public String getClockOutPrintData(String employeeId, int payLevel, Timestamp clockInTime) {
        if ((clockTicketPrinter == null) || (accuShiftData == null)) {
            return "";
        }
        try {
            Employee employee = accuShiftData.getEmployeeInfo(employeeId);
            if (employee == null) {
                return "";
            }
            // A null clock-in is replaced by now, which gives the shift zero length on the ticket;
            // the pay-period hours come from the employee record.
            Timestamp clockIn = clockInTime != null ? clockInTime : new Timestamp(System.currentTimeMillis());
            return clockTicketPrinter.clockOutTicket(employee, payLevel, clockIn, employee.currentHours);
        } catch (Exception e) {
            raiseException(e);
        }
        return "";
    }

    // ---------------------------------------------------------------------------------------------
    // E-mail and SMS
    // ---------------------------------------------------------------------------------------------

    @Override
    public void emailReceipt(Order order, String emailAddress) {
        if (emailReceiptHandler != null) {
            // Does nothing, and reports nothing, without a receipt e-mail handler.
            emailReceiptHandler.emailReceipt(order, emailAddress);
        }
    }

    @Override
    public String emailTestSetup(String emailAddress) {
        if (emailReceiptHandler == null) {
            return getLiteral("E-mail receipts are not set up");
        }
        return emailReceiptHandler.emailTestSetup(emailAddress);
    }

    /**
     * The SMTP account of the receipt e-mail setup.
     */
    @Override
    public SMTPCredentials getSMTPServiceCredentials() {
        // The fields stay at SMTPCredentials' defaults when no receipt setup exists.
        SMTPCredentials credentials = new SMTPCredentials();
        ReceiptPrintSetup setup = getReceiptPrintSetup();
        if (setup != null) {
            credentials.user = setup.receiptEmailAccount;
            credentials.password = setup.receiptEmailPassword;
            credentials.host = setup.receiptEmailSMTPServer;
            credentials.port = setup.receiptEmailSMTPPort;
        }
        return credentials;
    }

    /**
     * Sends an HTML e-mail through the SMTP server of the receipt e-mail setup, on its own thread
     * so that the caller does not wait for the server. The callers hand over the body, the address,
     * the subject, and optionally a file to attach (its path, absolute or in the zenverel folder)
     * and the name it carries; an image attachment can be shown in the body as cid:name.
     */
    @Override
    public void sendEmail(final String body, final String to, final String subject, final String attachmentPath, final String attachmentName) {
        final SMTPCredentials smtp = getSMTPServiceCredentials();
        ReceiptPrintSetup setup = getReceiptPrintSetup();
        String sender = smtp.user;
        // The SMTP user is the sender; only when it is null or empty does the setup's company
        // e-mail take its place.
        if (((sender == null) || sender.isEmpty()) && (setup != null)) {
            sender = setup.companyEmail;
        }
        final String from = sender;
        // Checked on the caller's thread, so a missing host or address is reported at once and no
        // thread is started.
        if ((smtp.host == null) || smtp.host.isEmpty() || (to == null) || to.trim().isEmpty()) {
            input(getLiteral("E-mail not sent, no e-mail server or address defined"));
            return;
        }
        // The thread works on final copies of the credentials and arguments. Success and failure
        // are reported from inside it, so the caller never receives the outcome.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendSMTP(smtp, from, to, subject, body, attachmentPath, attachmentName);
                    input(getLiteral("E-mail sent to") + " " + to);
                } catch (Exception e) {
                    raiseException(e);
                }
            }
        }, "ZenveRelEmail");
        thread.setDaemon(true);
        thread.start();
    }

    protected void sendSMTP(final SMTPCredentials smtp, String from, String to, String subject, String body, String attachmentPath, String attachmentName) throws Exception {
        // Ten-second connect and read timeouts keep an unreachable server from blocking the send
        // thread indefinitely.
        Properties props = new Properties();
        props.put("mail.smtp.host", smtp.host);
        if ((smtp.port != null) && !smtp.port.trim().isEmpty()) {
            props.put("mail.smtp.port", smtp.port.trim());
        }
        props.put("mail.smtp.connectiontimeout", "10000");
        props.put("mail.smtp.timeout", "10000");
        Authenticator authenticator = null;
        // Authentication is switched on only when both user and password are non-empty; otherwise
        // the session sends without logging in.
        if ((smtp.user != null) && !smtp.user.isEmpty() && (smtp.password != null) && !smtp.password.isEmpty()) {
            props.put("mail.smtp.auth", "true");
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(smtp.user, smtp.password);
                }
            };
        }
        Session session = Session.getInstance(props, authenticator);
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));
        // The address text may hold several comma-separated recipients, which
        // InternetAddress.parse splits.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.trim()));
        message.setSubject(subject == null ? "" : subject, "UTF-8");
        message.setSentDate(new Date());

        File attachment = null;
        if ((attachmentPath != null) && !attachmentPath.trim().isEmpty()) {
            attachment = new File(attachmentPath.trim());
            // A relative path is resolved against the zenverel folder, not the process's working
            // directory.
            if (!attachment.isAbsolute()) {
                attachment = new File(getZenveRelFolder(), attachmentPath.trim());
            }
        }
        // A missing attachment, or a path that is not a regular file, sends the HTML body alone
        // without reporting it.
        if ((attachment == null) || !attachment.isFile()) {
            message.setContent(body == null ? "" : body, "text/html; charset=UTF-8");
        } else {
            String name = (attachmentName == null) || attachmentName.trim().isEmpty() ? attachment.getName() : attachmentName.trim();
            String lower = name.toLowerCase();
            // Image extensions choose multipart/related so the HTML can refer to the image by its
            // Content-ID; other files go as an ordinary attachment in multipart/mixed. For
            // example, "logo.PNG" is lowercased and counts as an image.
            boolean image = lower.endsWith(".png") || lower.endsWith(".gif") || lower.endsWith(".jpg") || lower.endsWith(".jpeg");
            MimeMultipart multipart = new MimeMultipart(image ? "related" : "mixed");
            MimeBodyPart text = new MimeBodyPart();
            text.setContent(body == null ? "" : body, "text/html; charset=UTF-8");
            multipart.addBodyPart(text);
            MimeBodyPart file = new MimeBodyPart();
            file.setDataHandler(new DataHandler(new FileDataSource(attachment)));
            file.setFileName(name);
            // The Content-ID is the attachment name in angle brackets, which is what a cid:name
            // reference in the body resolves to.
            file.setHeader("Content-ID", "<" + name + ">");
            multipart.addBodyPart(file);
            message.setContent(multipart);
        }
        // Transport.send connects, sends and closes; its exceptions propagate to the caller, and
        // in sendEmail the thread reports them.
        Transport.send(message);
    }

    /**
     * Sends a text message through the SMS handler; the callers hand over the text, then the number.
     * "OK" when the handler took it.
     */
    @Override
    public String sendSMSMessage(String message, String phoneNumber) {
        if (smsHandler == null) {
            return getLiteral("SMS is not set up");
        }
        // The handler takes the number first, so the two arguments are swapped here.
        return smsHandler.sendSMS(phoneNumber, message);
    }

    /**
     * Sends the order's receipt as a text message: the store, the receipt number, the lines and the
     * total.
     */
    @Override
    public void sendSMSReceipt(int orderId, String phoneNumber) {
        if (smsHandler == null) {
            return;
        }
        Order order = getOrder(orderId, false);
        if (order == null) {
            return;
        }
        // Example: a line with quantity 2 and total 7.5 reads "2 Coffee 7.50"; quantity formatting
        // drops trailing zeros, so 1.2500 prints as 1.25.
        DecimalFormat amount = new DecimalFormat("0.00");
        DecimalFormat quantity = new DecimalFormat("0.###");
        StringBuffer text = new StringBuffer();
        ReceiptPrintSetup setup = getReceiptPrintSetup();
        if ((setup != null) && (setup.companyName != null) && !setup.companyName.isEmpty()) {
            text.append(setup.companyName + "\n");
        }
        // The receipt number is shown when it is positive; otherwise the order number takes its
        // place.
        text.append(getLiteral("Receipt") + " " + (order.receiptNumber > 0 ? order.receiptNumber : order.orderNumber) + "\n");
        for (int i = 0; (order.lineItems != null) && (i < order.lineItems.size()); i++) {
            LineItem line = (LineItem) order.lineItems.get(i);
            text.append(quantity.format(line.quantity) + " " + (line.itemDescription == null ? "" : line.itemDescription)
                    + " " + amount.format(line.total) + "\n");
        }
        text.append(getLiteral("Total") + " " + amount.format(order.total));
        // The handler's reply is discarded, and this method returns nothing in either case.
        smsHandler.sendSMS(phoneNumber, text.toString());
    }
}
