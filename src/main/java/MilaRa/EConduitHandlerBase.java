package MilaRa;

import java.util.Vector;

/**
 * Terminal payment calls addressed by eConduitId. Each one returns the terminal's result as a
 * String.
 */
public interface EConduitHandlerBase {


    public String getUserInput(String inputMessage, String defaultValue, int inputType, String eConduitId, String promptMessage, String pTransactionId);

    public String pairTerminal(String passedInfo1, String passedInfo2, String info1, String info2, String pTransactionId, String info5, String reference, String eConduitId, String pairCode);

    public String unpairTerminal(String eConduitId);

    public String processTip(double amount, String eConduitId, String tranId, String paymentName, String reference1);

    /**
     * Refund and sale take the tip as a separate amount from the base amount.
     */
    public String processRefund(double amount, double tipAmount, String eConduitId, String transactionType, String paymentID, String reference1);

    public String getTipAmount(double amount, String eConduitId, String tranId, String paymentName, Vector tippingOptions);

    public String processVoid(double amount, String eConduitId, String tranId, String paymentName, String ePendingId, String reference);

    public String processPreAuth(double amount, String eConduitId, String tranId, String paymentName, String reference);

    public String processSale(double amount, double tipAmount, String eConduitId, String transType, String paymentID1, String reference2);

    public String getUserSelection(String yesWord, Vector options, String eConduitId, String noWord, String reference2);

    public String processCapture(double amount, String cardName, String eConduitId, String tranId, String reference2);
}
