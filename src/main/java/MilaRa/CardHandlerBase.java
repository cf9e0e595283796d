/*
 * Declares the card processing contract: card sales and voids, pre-auth capture, check, debit and
 * EBT payments, room charges, batch summaries and batch close, and card type lookups. Every call
 * except loadCards and getGratuity returns its result as a String.
 */
package MilaRa;

import QuasaLix.Check;
import QuasaLix.Tender;

public interface CardHandlerBase {

    public void loadCards();

    /**
     * The IL form adds a CVV, a card id and an installment plan, given as a number of payments, an
     * initial payment and the payment amount.
     */
    public String processCardIL(String cardData, double amount, String chargeType, String cardCvv, String cardId, int numPayments, double initPayment, double payment, String user, String ticket);

    public Boolean getGratuity();

    public String getBatchSummary();

    public String getCredentials();

    public String getCardType(String trackOrXML);

    /**
     * processCard also takes a host flag and a lane source with the card data.
     */
    public String processCard(String cardData, double amount, String user, String ticket, boolean host, String laneSource);

    public String processPreAuthCapture(double amount, String recordNumber, String referenceNumber, String authorization, String ticketNumber, String managerId);

    /**
     * Unlike the other calls, processVoidIL takes its ticket as an int id.
     */
    public String processVoidIL(int ticketId, Tender tender);

    public String processCheckWeb(Check check, double amount, String user, String ticket);

    public String processCheckVoid(String user, String ticket, String reference);

    public String processCheckCorporate(Check check, double amount, String user, String ticket);

    public String processCheckPersonal(Check check, double amount, String user, String ticket);

    public String processCheckPersonalAuthenticate(Check check, double amount, String user, String ticket);

    /**
     * The debit call and the two EBT calls take the same PIN-entry inputs: key serial, PIN block
     * and track 2 data.
     */
    public String processDebitCard(String keySerial, String pinBlock, String track2Data, double amount, String user, String ticket);

    public String processEBTCard(String keySerial, String pinBlock, String track2Data, double amount, String user, String ticket);

    public String processEBTCash(String keySerial, String pinBlock, String track2Data, double amount, String user, String ticket);

    public String getRoomChargeGuests(String roomNumber);

    /**
     * A room charge is posted by posting id, guest name and account number, and
     * getRoomChargeGuests lists the guests for a room number.
     */
    public String processRoomCharge(String postingId, String guestName, String accountNumber, double amount, String ticket);

    public String processChangeMerchantPassword(String currentPassword, String newPassword);

    public String processVoid(String cardNo, double amount, String user, String ticket, String reference, String recordData, String laneSource);

    public String closeBatch(String batchSummary);

    /**
     * A getBatchSummary overload for one transmit date and reference number.
     */
    public String getBatchSummary(String tranDate, String referenceNumber);

    /**
     * The EMV and Euro lookups each map a card type string to an info string.
     */
    public String getEMVCardTypeInfo(String emvCardType);

    public String getEuroCardTypeInfo(String euroCardType);

}
