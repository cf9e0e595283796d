package MilaRa;

import QuasaLix.Check;
import QuasaLix.Item;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.RoomChargeGuest;
import QuasaLix.Tender;

import android.content.Context;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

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
        return "<Result>NOT_PROCESSED_SERVERERROR</Result><ErrorMessage>" + getLiteral(message) + "</ErrorMessage>";
    }

    /**
     * A card request that was not approved, in the card handler's reply format.
     */
    protected String cardNotApprovedReply(String message) {
        return "<XML_FILE>\n  <XML_REQUEST>\n    <RESULT>NOT APPROVED</RESULT>\n    <AUTH_CODE>" + getLiteral(message)
                + "</AUTH_CODE>\n  </XML_REQUEST>\n</XML_FILE>\n";
    }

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
        if (taxHandler != null) {
            try {
                return taxHandler.calculateTaxes(orderXml);
            } catch (Exception e) {
                raiseException(e);
            }
        }
        return new Order(orderXml, true);
    }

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
        if (taxHandler == null) {
            return 0;
        }
        return taxHandler.getAutoGratuityTax(order, getVatTable());
    }

    @Override
    public String getCarryOutTaxCode() {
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
        if (cardsSetupHandler == null) {
            return "";
        }
        return cardsSetupHandler.getCardsInfo();
    }

    @Override
    public void saveCardsSetup(String setup) {
        if (cardsSetupHandler != null) {
            cardsSetupHandler.saveCardsInfo(setup);
        }
    }

    @Override
    public void saveCardsMerchantId(String merchantId) {
        if (cardsSetupHandler != null) {
            cardsSetupHandler.saveCardsMerchantId(merchantId);
        }
    }

    @Override
    public String changeMerchantPassword(String oldPassword, String newPassword) {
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
        return cardHandler.closeBatch(cardHandler.getBatchSummary());
    }

    @Override
    public String getCardType(String cardNumber) {
        if (cardHandler == null) {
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
        return cardHandler.processRoomCharge(guest.postingId, guest.guestName, guest.roomNumber, amount, orderId);
    }

    @Override
    public String processCreditCard(String cardData, double amount, String orderId, String till, String station, String user, boolean swiped) {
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
        String chargeType = payments > 1 ? "8" : "1";
        return cardHandler.processCardIL(cardData, amount, chargeType, cvv, idNumber, payments, firstPayment, otherPayments, user, orderId);
    }

    @Override
    public String processCreditCardVoid(String reference, String cardData, double amount, String orderId, String till, String station, String user) {
        if (cardHandler == null) {
            return cardNotApprovedReply("Card processing is not set up");
        }
        return cardHandler.processVoid(cardData, amount, user, orderId, reference, "", station);
    }

    @Override
    public String processCreditCardVoidIL(String reference, String orderId, String station, int tenderId) {
        if (cardHandler == null) {
            return cardNotApprovedReply("Card processing is not set up");
        }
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
        logTransactionText("Tender " + tenderCode + " order " + orderId + " till " + till + " user " + user + " amount " + amount
                + " card " + cardType + " " + cardNumber + " auth " + authCode + " reference " + reference);
        return "<XML_FILE>\n  <XML_REQUEST>\n    <RESULT>APPROVED</RESULT>\n    <AUTH_CODE>" + authCode + "</AUTH_CODE>\n"
                + "    <REFERENCE>" + reference + "</REFERENCE>\n    <CARD_TYPE>" + cardType + "</CARD_TYPE>\n"
                + "    <CARD_NUMBER>" + cardNumber + "</CARD_NUMBER>\n    <TRANS_AMOUNT>" + amount + "</TRANS_AMOUNT>\n"
                + "    <TENDER_CODE>" + tenderCode + "</TENDER_CODE>\n  </XML_REQUEST>\n</XML_FILE>\n";
    }

    @Override
    public String processEMVTender(String tenderCode, String orderId, String till, String station, double amount, String cardType, String last4, String authCode, String reference, String user, long transactionId, String receiptData) {
        return tenderTakenReply(tenderCode, orderId, till, amount, cardType, last4, authCode, reference, user);
    }

    @Override
    public String processEMVTender(String tenderCode, String orderId, String till, String station, double amount, String cardType, String last4, String authCode, String reference, String user, long transactionId, String receiptData, String terminalId) {
        return tenderTakenReply(tenderCode, orderId, till, amount, cardType, last4, authCode, reference, user);
    }

    /**
     * A Euro card tender: its card type comes from the card handler's Euro card types.
     */
    @Override
    public String processEuroTender(String tenderCode, String orderId, String till, String station, double amount, String cardData, String reference, String user, long transactionId) {
        return tenderTakenReply(tenderCode, orderId, till, amount, getEuroCardTypeInfo(cardData), "", "", reference, user);
    }

    @Override
    public String processOtherTender(String tenderCode, String orderId, String till, String station, double amount, String user, long transactionId, String reference) {
        return tenderTakenReply(tenderCode, orderId, till, amount, "", "", "", reference, user);
    }

    // ---------------------------------------------------------------------------------------------
    // EMV terminals that register over the web socket
    // ---------------------------------------------------------------------------------------------

    @Override
    public String registerTerminal(String terminalId, String ipAddress) {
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
        Vector gone = new Vector();
        Enumeration ids = emvTerminals.keys();
        while (ids.hasMoreElements()) {
            Object id = ids.nextElement();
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
        String ip = terminalId == null ? null : (String) emvTerminals.get(terminalId);
        return ip == null ? "" : ip;
    }

    @Override
    public POSDataContainer getEMVTerminals() {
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
            return notProcessedReply("eConduit is not set up");
        }
        return eConduitCardHandler.pairTerminal(serialNumber, name, contactName, address, city, state, zip, email, phone);
    }

    @Override
    public boolean unpairEConduitTerminal(String terminalId) {
        if (eConduitCardHandler == null) {
            return false;
        }
        return Utility.getElement("Result", eConduitCardHandler.unpairTerminal(terminalId)).equalsIgnoreCase("OK");
    }

    @Override
    public String processEConduitSale(double amount, double gratuity, String reference, String terminalId, String apiKey, String apiPassword) {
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

    private String triPOSNotSetUp() {
        return notProcessedReply("triPOS is not set up") + "<Response>Failed</Response>";
    }

    @Override
    public JSONArray queryTriPOSTerminals(boolean refresh) {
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
        return triPOSCardHandler.processAuth(amount, serviceFee, reference, laneId, foodService);
    }

    @Override
    public String processTriPOSAuthCompletion(int orderNumber, double amount, double tip, String transactionId, String laneId, String reference, boolean foodService) {
        if (triPOSCardHandler == null) {
            return triPOSNotSetUp();
        }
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
}
