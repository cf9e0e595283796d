package MilaRa;

import QuasaLix.Check;
import QuasaLix.Tender;

/**
 * Card and check payment calls. Each one returns its result as a String for the caller to
 * interpret.
 */
public interface CardHandlerBase {

    public void loadCards();

    public String processCardIL(String cardName, double amount, String premiseNumber, String filler, String postTransactionData1, int creditLimit, double reserved1, double reserved2, String postTransactionReference, String socialNumber);

    public Boolean getGratuity();

    public String getBatchSummary();

    public String getCredentials();

    public String getCardType(String data);

    public String processCard(String name, double amount, String id, String vehicleId, boolean prompt, String reference);

    public String processPreAuthCapture(double capturedAmount, String transactionId, String validId, String licenseNumber, String mobileNumber, String date);

    /**
     * Unlike the other calls, processVoidIL takes its amount as an int.
     */
    public String processVoidIL(int amount, Tender overrideCode);

    public String processCheckWeb(Check test, double override, String reference, String checkVoid);

    public String processCheckVoid(String checkNumber, String originalTransactionId, String reference);

    public String processCheckCorporate(Check test, double override, String reference, String checkVoid);

    public String processCheckPersonal(Check test, double override, String reference, String checkVoid);

    public String processCheckPersonalAuthenticate(Check test, double override, String reference, String checkVoid);

    public String processDebitCard(String cardName, String tenderNumber, String additionalData, double amount, String mobileNumber, String date);

    public String processEBTCard(String cardName, String tenderNumber, String additionalData, double amount, String mobileNumber, String date);

    public String processEBTCash(String cardName, String tenderNumber, String additionalData, double amount, String mobileNumber, String date);

    public String getRoomChargeGuests(String roomNumber);

    public String processRoomCharge(String guestName, String roomNumber, String tenderNumber, double tipAmount, String resortInfo);

    public String processChangeMerchantPassword(String currentPassword, String newPassword);

    public String processVoid(String authCode, double originalAmount, String originalTransactionId, String originalReference, String signature, String employeeId, String reference);

    public String closeBatch(String employeeId);

    /**
     * A getBatchSummary overload limited to start and end dates passed as strings.
     */
    public String getBatchSummary(String startDate, String endDate);

    public String getEMVCardTypeInfo(String cardNameIn);

    public String getEuroCardTypeInfo(String cardNameIn);

}
