package MilaRa;

import QuasaLix.Order;

/**
 * Como loyalty calls. Each one returns its outcome as a String.
 */
public interface ComoLoyaltyHandlerBase  {

    public void setMerchantInfo();

	public String getComoCustomer(String accessToken);

	public String getComoCustomerBenefits(Order orderObject);

	public String payWithBudget(Order orderObject, String reference, double orderTotal);

	public String redeemGift(Order orderObject, String transactionId, String reference);

	public String submitPurchase(Order orderObject);

	public String autoRegisterComoMember(String accessToken);

	public String cancelPurchase(String Id);

	public String cancelBudgetPayment(String orderId, String budgetId);
}
