package MilaRa;

public interface MoneyCardHandlerBase {

    public String processMoneyCard(String dateString, double amount, int stationId);

    /**
     * One of two void overloads, taking an extra double argument.
     */
    public String processMoneyCardVoid(String transactionId, double pTimeoutString);

    public String processMoneyCardVoid(String transactionId);

    public String processMoneyCardBalance(String securityToken);


}
