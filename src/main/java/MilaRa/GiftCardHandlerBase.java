package MilaRa;

/**
 * Most operations come in two forms, a Host form and a plain form, both taking the card's track
 * data, the amount, the user and the invoice.
 */
public interface GiftCardHandlerBase {

    public String parseCardNumber(String trackData);

    public String processGiftCardHost(String trackData, double amount, String user, String invoice);

    public String processGiftCard(String trackData, double amount, String user, String invoice);

    public String processGiftActivateHost(String trackData, double amount, String user, String invoice);

    public String processGiftActivate(String trackData, double amount, String user, String invoice);

    public String processGiftIncrementHost(String trackData, double amount, String user, String invoice);

    public String processGiftIncrement(String trackData, double amount, String user, String invoice);

    /**
     * The void pair also takes the troutd of the sale, and its host form takes the card number.
     */
    public String processGiftVoidHost(String cardNumber, double amount, String user, String invoice, String troutd);

    public String processGiftVoid(String trackData, double amount, String user, String invoice, String troutd);

    public String processGiftBalanceHost(String cardNumber);

    public String processGiftBalance(String trackData);

    public String getGiftCardDetail(String cardNumber);

}
