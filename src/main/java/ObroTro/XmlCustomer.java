/*
 * Holds one customer record and converts it between XML and fields. The XML constructor reads
 * every field from a customer element through Utility. toXml writes the fields back as indented
 * tags, one per CRLF-ended line, and the syncWithSimple flag decides whether the nine extra fields
 * after the core set are included. The long constructor, setters and getters give access to single
 * fields without parsing, and they apply no conversion.
 */
package ObroTro;

import MilaRa.Utility;

public class XmlCustomer
{
    /*
        sample xml format for customer
    
        <customer>
          <customerId>ACME01</customerId>
          <customerTerms>NET15</customerTerms>
          <addedByPOS>true</addedByPOS>
          <changedByPOS>false</changedByPOS>
          <customerName>Acme Co</customerName>
          <customerCompanyName>Acme Co</customerCompanyName>
          <customerContact>Acme Company</customerContact>
          <customerFirstName>Bugs</customerFirstName>
          <customerMiddleName>B.</customerMiddleName>
          <customerLastName>Banny</customerLastName>
          <customerAddress1>123 Main Street</customerAddress1>
          <customerAddress2>Suite 1</customerAddress2>
          <customerCity>Chicago</customerCity>
          <customerState>IL</customerState>
          <customerZip>11111</customerZip>
          <customerCountry>US</customerCountry>
          <customerType>Partner</customerType>
          <customerPhone>800-555-1212</customerPhone>
          <customerFax>800-555-2121</customerFax>
          <customerEmail>...</customerEmail>
          <customerPriceLevel>100</customerPriceLevel>
          <customerCreditLimit>5000000</customerCreditLimit>
          <customerTaxCode>ILCOOK</customerTaxCode>
        <customer>
    */
  
    private String customerId;
    /**
     * Holds the terms code; its description lives separately in customerTermsDescription, which
     * only the long XML form writes.
     */
    private String customerTerms;
    private boolean addedByPOS;
    private boolean changedByPOS;
    private String  customerCompanyName;
    private String  customerName;
    private String  customerContact;
    private String  customerFirstName;
    private String  customerMiddleName;
    private String  customerLastName;
    private String  customerAddress1;
    private String  customerAddress2;
    private String  customerCity;
    private String  customerState;
    private String  customerZip;
    private String  customerCountry;        
    private String  customerType;
    private String  customerPhone;
    private String  customerFax;            
    private String  customerEmail;
    private int     customerPriceLevel;
    private double  customerCreditLimit;
    private String  customerTaxCode;
    
    //===== the following attributes are not found in customer's xml ==> removing during conversion to json using json.simple ===//
    
    private int customerDiscountDays;	
    private double customerDiscountPercent;
    private int customerDueDays;
    /**
     * This flag is separate from customerTaxCode; the code is written in both forms, but the flag
     * only in the long one.
     */
    private boolean taxable;
    private double customerBalance;
    /**
     * These three start as empty strings rather than null, so when left unset they serialize as
     * empty elements, while the other unset text fields print as the text null.
     */
    private String customerTermsDescription = "";
    private String customerDiscountItem = "";
    private String accountingRef = "";
    /**
     * Reached through setActive and isActive, the bean names for a boolean property called active.
     */
    private boolean isActive;

    public XmlCustomer()
    {
    }
    
    /**
     * Reads each field by tag name from one customer element. Every text field except
     * customerTermsDescription, customerDiscountItem and accountingRef goes through
     * Utility.insertSpecial, while those three are stored as read; numeric and boolean fields use
     * Utility's typed readers.
     */
    public XmlCustomer(String itemXml)
    {
        customerId = Utility.insertSpecial(Utility.getElement("customerId", itemXml));
        customerTerms = Utility.insertSpecial(Utility.getElement("customerTerms", itemXml));
        // Booleans come from getBooleanElement, and toXml writes them back as true or false.
        addedByPOS = Utility.getBooleanElement("addedByPOS", itemXml);
        changedByPOS = Utility.getBooleanElement("changedByPOS", itemXml);
        customerCompanyName = Utility.insertSpecial(Utility.getElement("customerCompanyName", itemXml));
        customerName = Utility.insertSpecial(Utility.getElement("customerName", itemXml));
        customerContact = Utility.insertSpecial(Utility.getElement("customerContact", itemXml));
        customerFirstName = Utility.insertSpecial(Utility.getElement("customerFirstName", itemXml));
        customerMiddleName = Utility.insertSpecial(Utility.getElement("customerMiddleName", itemXml));
        customerLastName = Utility.insertSpecial(Utility.getElement("customerLastName", itemXml));
        customerAddress1 = Utility.insertSpecial(Utility.getElement("customerAddress1", itemXml));
        customerAddress2 = Utility.insertSpecial(Utility.getElement("customerAddress2", itemXml));
        customerCity = Utility.insertSpecial(Utility.getElement("customerCity", itemXml));
        customerState = Utility.insertSpecial(Utility.getElement("customerState", itemXml));
        customerZip = Utility.insertSpecial(Utility.getElement("customerZip", itemXml));
        customerCountry = Utility.insertSpecial(Utility.getElement("customerCountry", itemXml));
        customerType = Utility.insertSpecial(Utility.getElement("customerType", itemXml));
        customerPhone = Utility.insertSpecial(Utility.getElement("customerPhone", itemXml));
        customerFax = Utility.insertSpecial(Utility.getElement("customerFax", itemXml));
        customerEmail = Utility.insertSpecial(Utility.getElement("customerEmail", itemXml));
        // Price level and credit limit use the int and double readers, so a credit limit of
        // 5000000 is held as the double 5000000.0.
        customerPriceLevel = Utility.getIntElement("customerPriceLevel", itemXml);
        customerCreditLimit = Utility.getDoubleElement("customerCreditLimit", itemXml);
        customerTaxCode = Utility.insertSpecial(Utility.getElement("customerTaxCode", itemXml));
        // The reads from here on fill the nine extra fields, which toXml writes only when
        // syncWithSimple is false.
        customerDiscountDays = Utility.getIntElement("customerDiscountDays", itemXml);
        customerDiscountPercent = Utility.getDoubleElement("customerDiscountPercent", itemXml);
        customerDueDays = Utility.getIntElement("customerDueDays", itemXml);
        customerTermsDescription = Utility.getElement("customerTermsDescription", itemXml);
        taxable = Utility.getBooleanElement("taxable", itemXml);
        customerBalance = Utility.getDoubleElement("customerBalance", itemXml);
        customerDiscountItem = Utility.getElement("customerDiscountItem", itemXml);
        accountingRef = Utility.getElement("accountingRef", itemXml);
        isActive = Utility.getBooleanElement("isActive", itemXml);
    }

    /**
     * Sets only the 23 core fields; the nine extra fields keep their initial values, which are 0
     * for numbers, false for booleans and empty strings for the three text fields. Values are
     * stored as given, without insertSpecial.
     */
    public XmlCustomer(String customerId, String customerTerms, boolean addedByPOS, boolean changedByPOS, String customerCompanyName, String customerName, String customerContact, String customerFirstName, String customerMiddleName, String customerLastName, String customerAddress1, String customerAddress2, String customerCity, String customerState, String customerZip, String customerCountry, String customerType, String customerPhone, String customerFax, String customerEmail, int customerPriceLevel, double customerCreditLimit, String customerTaxCode)
    {
        this.customerId = customerId;
        this.customerTerms = customerTerms;
        this.addedByPOS = addedByPOS;
        this.changedByPOS = changedByPOS;
        this.customerCompanyName = customerCompanyName;
        this.customerName = customerName;
        this.customerContact = customerContact;
        this.customerFirstName = customerFirstName;
        this.customerMiddleName = customerMiddleName;
        this.customerLastName = customerLastName;
        this.customerAddress1 = customerAddress1;
        this.customerAddress2 = customerAddress2;
        this.customerCity = customerCity;
        this.customerState = customerState;
        this.customerZip = customerZip;
        this.customerCountry = customerCountry;
        this.customerType = customerType;
        this.customerPhone = customerPhone;
        this.customerFax = customerFax;
        this.customerEmail = customerEmail;
        this.customerPriceLevel = customerPriceLevel;
        this.customerCreditLimit = customerCreditLimit;
        this.customerTaxCode = customerTaxCode;
    }
            
    /**
     * Defaults to the short form with only the core fields, the same default that
     * XmlARCustomers.toXml uses.
     */
    public String toXml()
    {
        return toXml(true);
    }
    
    /**
     * Builds the element by string concatenation and inserts values as stored, so a null text
     * field appears as null and booleans appear as true or false.
     */
    public String toXml(boolean syncWithSimple)
    {
        StringBuilder sb = new StringBuilder();
        // Uses a six-space indent for the element and eight for its children, with each line ended
        // by CRLF, so the output nests inside the customers element that XmlARCustomers writes.
        sb.append("      <customer>\r\n");
        // The order written is id, the two flags, the name parts, company and contact, address,
        // type, phone and fax, price level, credit limit, tax code, email and terms; terms comes
        // last here although it is second among the fields.
        sb.append("        <customerId>"   + customerId + "</customerId>\r\n");
        sb.append("        <addedByPOS>"   + addedByPOS + "</addedByPOS>\r\n");
        sb.append("        <changedByPOS>"   +changedByPOS + "</changedByPOS>\r\n");
        sb.append("        <customerName>"   + customerName + "</customerName>\r\n");
        sb.append("        <customerFirstName>"   + customerFirstName + "</customerFirstName>\r\n");
        sb.append("        <customerMiddleName>"   + customerMiddleName + "</customerMiddleName>\r\n");
        sb.append("        <customerLastName>"   + customerLastName + "</customerLastName>\r\n");
        sb.append("        <customerCompanyName>"   + customerCompanyName + "</customerCompanyName>\r\n");
        sb.append("        <customerContact>"   + customerContact + "</customerContact>\r\n");
        sb.append("        <customerAddress1>"   + customerAddress1 + "</customerAddress1>\r\n");
        sb.append("        <customerAddress2>"   + customerAddress2 + "</customerAddress2>\r\n");
        sb.append("        <customerCity>"   + customerCity + "</customerCity>\r\n");
        sb.append("        <customerState>"   + customerState + "</customerState>\r\n");
        sb.append("        <customerZip>"   + customerZip + "</customerZip>\r\n");
        sb.append("        <customerCountry>"   + customerCountry + "</customerCountry>\r\n");
        sb.append("        <customerType>"   + customerType + "</customerType>\r\n");
        sb.append("        <customerPhone>"   + customerPhone + "</customerPhone>\r\n"); 
        sb.append("        <customerFax>"   + customerFax + "</customerFax>\r\n");
        sb.append("        <customerPriceLevel>"   + customerPriceLevel + "</customerPriceLevel>\r\n");
        // Written through Double.toString, so 5000 comes out as 5000.0, and values from ten
        // million up switch to exponent form, for example 10000000 as 1.0E7.
        sb.append("        <customerCreditLimit>"   + customerCreditLimit + "</customerCreditLimit>\r\n"); 
        sb.append("        <customerTaxCode>"   + customerTaxCode + "</customerTaxCode>\r\n");
        sb.append("        <customerEmail>"   + customerEmail + "</customerEmail>\r\n");
        sb.append("        <customerTerms>"   + customerTerms + "</customerTerms>\r\n");
        
        // When syncWithSimple is true this block is skipped and only the 23 core tags appear;
        // passing false adds all nine extra tags, so a customer with 30 due days gains a
        // customerDueDays element holding 30.
        if(!syncWithSimple)
        {       
            sb.append("        <customerDiscountDays>"   + customerDiscountDays + "</customerDiscountDays>\r\n");
            // The discount percent is a double, so 2 prints as 2.0.
            sb.append("        <customerDiscountPercent>"   + customerDiscountPercent + "</customerDiscountPercent>\r\n");
            sb.append("        <customerDueDays>"   + customerDueDays + "</customerDueDays>\r\n");
            sb.append("        <customerTermsDescription>"   + customerTermsDescription + "</customerTermsDescription>\r\n");
            sb.append("        <taxable>"   + taxable + "</taxable>\r\n");
            sb.append("        <customerBalance>"   + customerBalance + "</customerBalance>\r\n");
            sb.append("        <customerDiscountItem>"   + customerDiscountItem + "</customerDiscountItem>\r\n");
            sb.append("        <accountingRef>"   + accountingRef + "</accountingRef>\r\n");
            sb.append("        <isActive>"   + isActive + "</isActive>\r\n");            
        }
        // Serializing does not change the object; each call builds and returns a new string.
        sb.append("      </customer>\r\n");
        return sb.toString();
       
    }
    
    /**
     * Setters assign without insertSpecial or any check, so text set here is written by toXml
     * exactly as given.
     */
    public void setCustomerId(String customerId)
    { 
       this.customerId = customerId;
    }
    public void setCustomerTerms(String customerTerms) {this.customerTerms = customerTerms;}
    public void setAddedByPOS(boolean addedByPOS) {this.addedByPOS = addedByPOS;}
    public void setChangedByPOS(boolean changedByPOS) {this.changedByPOS = changedByPOS;}
    public void setCustomerCompanyName(String customerCompanyName) {this.customerCompanyName = customerCompanyName;}
    public void setCustomerName(String customerName){ this.customerName = customerName;}
    public void setCustomerContact(String customerContact) {this.customerContact = customerContact;}
    public void setCustomerFirstName(String customerFirstName) {this.customerFirstName = customerFirstName;}
    public void setCustomerMiddleName(String customerMiddleName) {this.customerMiddleName = customerMiddleName;}
    public void setCustomerLastName(String customerLastName) {this.customerLastName = customerLastName;}
    public void setCustomerAddress1(String customerAddress1) {this.customerAddress1 = customerAddress1;}
    public void setCustomerAddress2(String customerAddress2) {this.customerAddress2 = customerAddress2;}
    public void setCustomerCity(String customerCity)  {this.customerCity = customerCity;}
    public void setCustomerState(String customerState) {this.customerState = customerState;}
    public void setCustomerZip(String customerZip) {this.customerZip = customerZip;}
    public void setCustomerCountry(String customerCountry) {this.customerCountry = customerCountry;}
    public void setCustomerType(String customerType) {this.customerType = customerType;}
    public void setCustomerPhone(String customerPhone) {this.customerPhone = customerPhone;}
    public void setCustomerFax(String customerFax) {this.customerFax = customerFax;}
    public void setCustomerEmail(String customerEmail) {this.customerEmail = customerEmail;}
    /**
     * These take int and double directly, and the credit limit's text form then follows
     * Double.toString as described in toXml.
     */
    public void setCustomerPriceLevel(int customerPriceLevel) {this.customerPriceLevel = customerPriceLevel;}
    public void setCustomerCreditLimit(double customerCreditLimit) {this.customerCreditLimit = customerCreditLimit;}
    public void setCustomerTaxCode(String customerTaxCode) {this.customerTaxCode = customerTaxCode;}
    /**
     * The setters from here on cover the extra fields, which reach the XML only when toXml is
     * called with false.
     */
    public void setCustomerBalance(double customerBalance) { this.customerBalance = customerBalance;}
    public void setCustomerTermsDescription(String customerTermsDescription) {this.customerTermsDescription = customerTermsDescription;}
    public void setCustomerDueDays(int customerDueDays) {this.customerDueDays = customerDueDays;}
    public void setCustomerDiscountItem(String customerDiscountItem) {this.customerDiscountItem = customerDiscountItem;}
    public void setCustomerDiscountDays(int customerDiscountDays) {this.customerDiscountDays = customerDiscountDays;}
    public void setCustomerDiscountPercent(double customerDiscountPercent) {this.customerDiscountPercent = customerDiscountPercent;}
    public void setTaxable(boolean taxable) {this.taxable = taxable;}
    public void setAccountingRef(String accountingRef) {this.accountingRef = accountingRef;}
    public void setActive(boolean isActive) {this.isActive = isActive;}
    
    /********************************************* Getters *****************************************/
    
    public String getCustomerId() {return customerId;}
    /**
     * Getters return fields as stored; for an object built from XML, the core text values are the
     * insertSpecial results rather than the raw element text.
     */
    public String getCustomerName() { return customerName;  }
    public String getCustomerFirstName() { return customerFirstName; }
    public String getCustomerMiddleName() { return customerMiddleName; }
    public String getCustomerLastName() { return customerLastName; }
    public String getCustomerContact() { return customerContact; }
    public String getCustomerCompanyName() {  return customerCompanyName;  }
    public String getCustomerAddress1() {  return customerAddress1; }
    public String getCustomerAddress2() {  return customerAddress2; }
    public String getCustomerCity() { return customerCity; }
    public String getCustomerState() {  return customerState;   }
    public String getCustomerZip() {  return customerZip; }
    public String getCustomerCountry() { return customerCountry; }
    public String getCustomerType() { return customerType; }
    public String getCustomerPhone() { return customerPhone; }
    public String getCustomerFax() { return customerFax;  }
    public int getCustomerPriceLevel() {  return customerPriceLevel; }
    public double getCustomerCreditLimit() { return customerCreditLimit; }
    public String getCustomerEmail() { return customerEmail;    }
    public int getCustomerDiscountDays() {   return customerDiscountDays;    }
    public double getCustomerDiscountPercent() {   return customerDiscountPercent;    }
    public int getCustomerDueDays() { return customerDueDays;   }
    public String getCustomerTermsDescription() {   return customerTermsDescription;  }
    public boolean isTaxable() { return taxable;   }
    public String getCustomerTaxCode() { return customerTaxCode;  }
    public double getCustomerBalance() { return customerBalance;    }
    public String getCustomerDiscountItem() { return customerDiscountItem;   }
    public String getCustomerTerms() {  return customerTerms;   }
    public boolean isAddedByPOS() { return addedByPOS;   }
    public boolean isChangedByPOS() { return changedByPOS;    }
    public String getAccountingRef() {    return accountingRef;  }
    public boolean isActive() {   return isActive;    }
}
