package MilaRa;

public interface MoneyCardHandlerBase {

    public String processMoneyCard(String cardNumber, double amount, int companyCode);

    /**
     * The void by card number and amount; the other void takes the charge's reference.
     */
    public String processMoneyCardVoid(String cardNumber, double amount);

    public String processMoneyCardVoid(String reference);

    public String processMoneyCardBalance(String cardNumber);


}
