/*
 * Holds a loyalty customer's identity, name and points balance, filled from an XML fragment by tag
 * name.
 */
package QuasaLix;

import MilaRa.Utility;

public class LoyaltyCustomer {
	public String code = "";
	public String email = "";
	public String mobile = "";
	public String carrier = "";
	public String firstName = "";
	public String middleName = "";
	public String lastName = "";
	/**
	 * Read from the LoyaltyBalance tag as a double.
	 */
	public double loyaltyBalance = 0;
    
	public LoyaltyCustomer() {
		
	}
	
	/**
	 * Only code, email, names and balance are read; mobile and carrier keep their empty defaults.
	 */
	public LoyaltyCustomer(String custXml) {
		this.code = Utility.getElement("Code", custXml);
		this.email = Utility.getElement("Email", custXml);
		this.firstName = Utility.getElement("FirstName", custXml);
        this.middleName = Utility.getElement("MiddleName", custXml);
		this.lastName = Utility.getElement("LastName", custXml);
		this.loyaltyBalance = Utility.getDoubleElement("LoyaltyBalance", custXml);
	}
}
