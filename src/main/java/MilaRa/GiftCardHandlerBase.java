package MilaRa;

/**
 * Most operations come in two forms: a Host form taking eConduitId and transactionId, and a plain
 * form taking ePendingId and transactionType.
 */
public interface GiftCardHandlerBase {

    public String parseCardNumber(String card);

    public String processGiftCardHost(String giftCardNumber, double amount, String eConduitId, String transactionId);

    public String processGiftCard(String giftCardNumber, double amount, String ePendingId, String transactionType);

    public String processGiftActivateHost(String giftCardNumber, double amount, String eConduitId, String transactionId);

    public String processGiftActivate(String giftCardNumber, double amount, String ePendingId, String transactionType);

    public String processGiftIncrementHost(String giftCardNumber, double amount, String eConduitId, String transactionId);

    public String processGiftIncrement(String gitftCardNumber, double amount, String ePendingId, String transactionType);

    /**
     * The void pair differs: both forms take eConduitId, and the host form adds employeeId.
     */
    public String processGiftVoidHost(String cardName, double amountString, String eConduitId, String transactionId, String employeeId);

    public String processGiftVoid(String cardName, double amountString, String eConduitId, String transactionType, String tranId);

    public String processGiftBalanceHost(String cardName);

    public String processGiftBalance(String cardName);

    public String getGiftCardDetail(String employeeId);

}
