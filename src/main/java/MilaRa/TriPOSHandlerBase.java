package MilaRa;

import java.util.Vector;

import org.json.JSONArray;

/**
 * Card terminal payment operations. Each call returns its result as a String, except
 * queryTerminals, which returns a JSON array. Terminals are addressed by terminalId.
 */
public interface TriPOSHandlerBase {
    /**
     * Pairs a terminal with an application using an API key; unpairTerminal takes the same id.
     */
    String pairTerminal(String terminalId, String application, String apiKey);
    String modifyTerminal(String parameters);
    String unpairTerminal(String terminalId);
    String createOmniToken(String terminalId, boolean isFullCapture);
    String createOmniTokenFromTransaction(String terminalId, String transactionId, String authCode);
    String queryTerminalStatus(String terminalId);
    JSONArray queryTerminals(boolean includePaired);
    /**
     * taxAmounts is a raw Vector whose element type is decided by the implementation. Sale by
     * token further down takes the same tax, lookup and contact arguments.
     */
    String processSale(double amount, double tipAmount, boolean isDebit, boolean autoCapture, String invoiceNumber, String applicationId, String employeeId, boolean allowPartial, Vector taxAmounts, String lookupMethod, String email, String phone);
    String processReturn(double amount, String transactionId, String invoiceNumber, boolean forceReturn);
    String processRefund(double amount, String token, String applicationId, boolean allowPartial);
    String processTip(double tipAmount, String transactionId, String cardType, String tokenId, boolean isSuccess);
    String processAuth(double amount, double tipAmount, String cardType, String terminalSN, boolean allowPartial);
    String processAuthVoid(String applicationId, String username, String password, boolean allowPartial, boolean forceVoid, double amount);
    String processAuthCompletion(double amount, double tipAmount, String cardType, String tokenId, String applicationId, boolean allowPartial);
    String processVoid(String reason, String applicationId, String username, boolean allowPartial, boolean forceVoid, String password, double amount);
    String processSaleToken(double amount, double tipAmount, boolean isDebit, String tokenId, String applicationId, String employeeId, boolean allowPartial, Vector taxAmounts, String lookupMethod, String email, String phone, String pinBlock, String terminalId);
    String processReadCard(String data);
}
