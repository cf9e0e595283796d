/*
 * Declares terminal calls for sales, pre-auths and captures, tips, refunds and voids, prompts for
 * user input and selection, and terminal pairing.
 */
package MilaRa;

import java.util.Vector;

/**
 * Terminal payment calls addressed by terminal id (tid) with an API key and password. Each one returns the terminal's result as a
 * String.
 */
public interface EConduitHandlerBase {


    public String getUserInput(String title, String type, int maxLength, String tid, String key, String pwd);

    /**
     * pairTerminal and unpairTerminal are the only calls without the tid, key and password, and
     * pairing takes the business's contact details.
     */
    public String pairTerminal(String terminalnumber, String businessname, String contactName, String address, String city, String state, String zip, String email, String phone);

    public String unpairTerminal(String terminalId);

    public String processTip(double gratuity, String refId, String tid, String key, String pwd);

    /**
     * processRefund and processSale take the order total and the gratuity separately, while
     * processPreAuth and processCapture take only the order total.
     */
    public String processRefund(double orderTotal, double gratuity, String refId, String tid, String key, String pwd);

    /**
     * getTipAmount takes the base amount and a Vector of tips, and getUserSelection likewise takes
     * its choices as a Vector.
     */
    public String getTipAmount(double amount, String tid, String key, String pwd, Vector tips);

    /**
     * The void takes the transaction amount, the original auth code and an xmlresponse string,
     * along with the terminal credentials.
     */
    public String processVoid(double transactionAmount, String originalAuthCode, String tid, String key, String pwd, String xmlresponse);

    public String processPreAuth(double orderTotal, String refId, String tid, String key, String pwd);

    public String processSale(double orderTotal, double gratuity, String refId, String tid, String key, String pwd);

    public String getUserSelection(String title, Vector options, String tid, String key, String pwd);

    public String processCapture(double orderTotal, String refId, String tid, String key, String pwd);
}
