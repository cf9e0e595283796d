/*
 * Holds a loyalty rule: a purchase quantity and total with the item types that count toward it and
 * the types given as reward, converted to and from a <LoyaltyProgram> fragment.
 */
package QuasaLix;

import MilaRa.Utility;

public class LoyaltyProg {
     public int id = 0;
     public double buyQuantity = 0;
     public double buyTotal = 0;
     public String buyTypes = "";
     public String rewardTypes = "";

	/**
	 * The id is not part of the XML, so a program built from XML keeps id 0.
	 */
	public LoyaltyProg(String xml) {
		this.buyQuantity = Utility.getDoubleElement("BuyQuantity", xml);
		this.buyTotal = Utility.getDoubleElement("BuyTotal", xml);
		this.buyTypes = Utility.getElement("BuyTypes", xml);
		this.rewardTypes = Utility.getElement("RewardTypes", xml);
	}

	public LoyaltyProg(int id, double buyQuantity, double buyTotal, String buyTypes, String rewardTypes) {
		this.id = id;
		this.buyQuantity = buyQuantity;
		this.buyTotal = buyTotal;
		this.buyTypes = buyTypes;
		this.rewardTypes = rewardTypes;
	}

	public String toXml() {
		StringBuffer xml = new StringBuffer("<LoyaltyProgram>");
		// Doubles are written with Java's default text, so 10 becomes 10.0; the id is not written.
		xml.append("<BuyQuantity>" + buyQuantity + "</BuyQuantity>");
		xml.append("<BuyTotal>" + buyTotal + "</BuyTotal>");
		xml.append("<BuyTypes>" + buyTypes + "</BuyTypes>");
		xml.append("<RewardTypes>" + rewardTypes + "</RewardTypes>");
		xml.append("</LoyaltyProgram>");
		return xml.toString();
	}
}
