package MilaRa;

import java.util.Vector;

import org.json.JSONArray;

/**
 * Card terminal payment operations. Each call returns its result as a String, except
 * queryTerminals, which returns a JSON array. Terminals are addressed by terminalId.
 */
public interface TriPOSHandlerBase {
    /**
     * Pairs a terminal by its activation code under a terminal id and description; unpairTerminal
     * takes the same terminal id.
     */
    String pairTerminal(String activationCode, String terminalId, String description);
    String modifyTerminal(String terminalId);
    String unpairTerminal(String terminalId);
    String createOmniToken(String terminalId, boolean cscSupported);
    String createOmniTokenFromTransaction(String terminalId, String transactionId, String receiptId);
    String queryTerminalStatus(String terminalId);
    JSONArray queryTerminals(boolean includePaired);
    /**
     * tipOptions is a raw Vector of the suggested tip percentages. Sale by token further down
     * takes the same tip, token and card logo arguments, and the card's expiry month and year.
     */
    String processSale(double orderTotal, double serviceFeeAmount, boolean prompForTip, boolean confirmAmount, String description, String transactionNumber, String terminalId, boolean foodService, Vector tipOptions, String tokenNumber, String cardLogo, String networkTransactionId);
    String processReturn(double orderTotal, String transactionId, String terminalId, boolean foodService);
    String processRefund(double orderTotal, String transactionNumber, String terminalId, boolean foodService);
    String processTip(double tipAmount, String transactionNumber, String approvalNumber, String terminalId, boolean foodService);
    String processAuth(double orderTotal, double serviceFeeAmount, String transactionNumber, String terminalId, boolean foodService);
    String processAuthVoid(String transactionNumber, String transactionId, String terminalId, boolean foodService, boolean isDebit, double originalAmount);
    String processAuthCompletion(double orderTotal, double tipTotal, String approvalNumber, String terminalId, String transNumber, boolean foodService);
    String processVoid(String transactionNumber, String transactionId, String terminalId, boolean foodService, boolean isDebit, String cardDescription, double originalAmount);
    String processSaleToken(double orderTotal, double serviceFeeAmount, boolean prompForTip, String description, String transactionNumber, String terminalId, boolean foodService, Vector tipOptions, String tokenNumber, String cardLogo, String expiryMonth, String expiryYear, String networkTransactionId);
    String processReadCard(String terminalId);
}
