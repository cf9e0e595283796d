/*
 * Records one customer's accumulated purchase quantity and total and the last reward, converted to
 * and from a <LoyaltyPurchase> XML fragment with matching tag names.
 */
package QuasaLix;

import MilaRa.Utility;

public class LoyaltyPurchase {
     public String customerCode = "";
     public double purchasedQuantity = 0;
     public double purchasedTotal = 0;
     public String lastReward = "";



	/**
	 * Reads the four tags by name from the fragment; the same tags are written by toXml.
	 */
	public LoyaltyPurchase(String xml) {
		this.customerCode = Utility.getElement("CustomerCode", xml);
		this.purchasedQuantity = Utility.getDoubleElement("PurchasedQuantity", xml);
		this.purchasedTotal = Utility.getDoubleElement("PurchasedTotal", xml);
		this.lastReward = Utility.getElement("LastReward", xml);
	}

	public LoyaltyPurchase(String customerCode, double purchasedQuantity, double purchasedTotal, String lastReward) {
		this.customerCode = customerCode;
		this.purchasedQuantity = purchasedQuantity;
		this.purchasedTotal = purchasedTotal;
		this.lastReward = lastReward;
	}

	public String toXml() {
		StringBuffer xml = new StringBuffer("<LoyaltyPurchase>");
		xml.append("<CustomerCode>" + customerCode + "</CustomerCode>");
		// Quantity and total use Java's default double text, so 3 becomes 3.0 and 12.5 stays 12.5,
		// which getDoubleElement reads back.
		xml.append("<PurchasedQuantity>" + purchasedQuantity + "</PurchasedQuantity>");
		xml.append("<PurchasedTotal>" + purchasedTotal + "</PurchasedTotal>");
		// lastReward is written as its text; a null value is written as the text null.
		xml.append("<LastReward>" + lastReward + "</LastReward>");
		xml.append("</LoyaltyPurchase>");
		return xml.toString();
	}
}
