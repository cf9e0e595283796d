/*
 * Loyalty contract that looks up customers and benefits, pays with budget, redeems gifts, submits
 * and cancels purchases, and auto-registers members by phone. Every call except setMerchantInfo
 * returns a String.
 */
package MilaRa;

import QuasaLix.Order;

public interface ComoLoyaltyHandlerBase  {

    public void setMerchantInfo();

	public String getComoCustomer(String customerData);

	public String getComoCustomerBenefits(Order orderObject);

	public String payWithBudget(Order orderObject, String verification, double amount);

	public String redeemGift(Order orderObject, String assetKey, String redeemCode);

	public String submitPurchase(Order orderObject);

	public String autoRegisterComoMember(String phone);

	public String cancelPurchase(String confirmation);

	public String cancelBudgetPayment(String payNumber, String verification);
}
