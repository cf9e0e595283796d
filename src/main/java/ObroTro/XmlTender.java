/*
 * Describes one payment in a sale: code, description, amount, GL account, user, an
 * accounts-receivable flag, and card, type and approval details. It is converted to and from XML
 * as a tender element. The country field is never read from XML. It only decides, at output time,
 * whether toXml adds the card number, tender type and approval number, which happens only when
 * country is exactly IL. For Israeli output, callers must call setXmlOutputCountry before toXml,
 * and country must not be null because toXml calls equals on it.
 */
package ObroTro;

import MilaRa.Utility;

public class XmlTender {
    
    private String tenderCode;
    private String tenderDescription;
    private double amount;
    private String glAccountNumber;
    private String user;
    /**
     * Written as true or false through string concatenation.
     */
    private boolean accountsReceivable;
    private String cardNumber;
    private String tenderType;
    /**
     * Besides the XML constructor, setApprovalNumber is the only way to set this field; no
     * value-based constructor takes it.
     */
    private String approvalNumber;
    /**
     * País de salida en XML
     */
    private String country;
    

    
    /**
     * Every String field starts empty rather than null, so toXml writes an empty element for an
     * unset field instead of the text null.
     */
    public XmlTender() {
        this.tenderCode = "";
        this.tenderDescription = "";
        this.amount = 0.0;
        this.glAccountNumber = "";
        this.user = "";
        this.accountsReceivable = false;
        this.cardNumber = "";
        this.tenderType = "";
        this.approvalNumber = "";
        this.country = "";
    }
    
    /**
     * Starts from the same empty defaults, then reads every tag except country. Country stays
     * empty, so a parsed tender is written without the IL-only fields until the country is set.
     */
    public XmlTender(String xmlTender) {
        this.tenderCode = "";
        this.tenderDescription = "";
        this.amount = 0.0;
        this.glAccountNumber = "";
        this.user = "";
        this.accountsReceivable = false;
        this.cardNumber = "";
        this.tenderType = "";
        this.approvalNumber = "";
        this.country = "";
        
        // Código
        this.tenderCode = Utility.getElement("tenderCode", xmlTender);
        // Descripción
        this.tenderDescription = Utility.getElement("tenderDescription", xmlTender);
        // Monto
        this.amount = Utility.getDoubleElement("amount", xmlTender);
        // Cuenta contable
        this.glAccountNumber = Utility.getElement("glAccountNumber", xmlTender);
        // Uuario
        this.user = Utility.getElement("user", xmlTender);
        // Cuenta por cobrar
        this.accountsReceivable = Utility.getBooleanElement("accountsReceivable", xmlTender, false);
        // Número de tarjeta
        this.cardNumber = Utility.getElement("cardNumber", xmlTender);
        // Tipo de pago
        this.tenderType = Utility.getElement("tenderType", xmlTender);
        // Número de aprobación
        this.approvalNumber = Utility.getElement("approvalNumber", xmlTender);
        
    }
    
    /**
     * approvalNumber and country are not parameters and both start empty. For IL output, the
     * approval number must be set separately.
     */
    public XmlTender(String tenderCode, String tenderDescription, double amount, String glAccountNumber, String user, boolean accountsReceivable, String cardNumber, String tenderType) {
        this.approvalNumber = "";
        this.country = "";
        this.tenderCode = tenderCode;
        this.tenderDescription = tenderDescription;
        this.amount = amount;
        this.glAccountNumber = glAccountNumber;
        this.user = user;
        this.accountsReceivable = accountsReceivable;
        this.cardNumber = cardNumber;
        this.tenderType = tenderType;
    }
    
    /**
     * Asigna el país de salida en XML
     * @param country 
     */
    public void setXmlOutputCountry(String country) {
        // Compared case-sensitively with IL in toXml, so il or ISR do not add the extra fields. A
        // null value makes toXml throw a NullPointerException.
        this.country = country;
    } 
    
    /**
     * Example: amount 25 with country IL writes an amount element of 25.0, followed later by
     * cardNumber, tenderType and approvalNumber. With any other country, the element ends after
     * accountsReceivable.
     */
    public String toXml() {
        
        StringBuilder sb = new StringBuilder("      <tender>\r\n");
        // Código
        sb.append("        <tenderCode>" + this.tenderCode + "</tenderCode>\r\n");
        // Descripción
        sb.append("        <tenderDescription>" + this.tenderDescription + "</tenderDescription>\r\n");
        // Monto
        sb.append("        <amount>" + this.amount + "</amount>\r\n");
        // Cuenta contable
        sb.append("        <glAccountNumber>" + this.glAccountNumber + "</glAccountNumber>\r\n");
        // Usuario
        sb.append("        <user>" + this.user + "</user>\r\n");
        // Cuenta por cobrar
        sb.append("        <accountsReceivable>" + this.accountsReceivable + "</accountsReceivable>\r\n");
        
        // Datos adicionales para Israel
        if(this.country.equals("IL")){
            // Número de tarjeta
            sb.append("        <cardNumber>" + this.cardNumber + "</cardNumber>\r\n");
            // Tipo de pago
            sb.append("        <tenderType>" + this.tenderType + "</tenderType>\r\n");
            // Número de aprobación
            sb.append("        <approvalNumber>" + this.approvalNumber + "</approvalNumber>\r\n");
        }
        
        // Agrega
        sb.append("      </tender>\r\n");

        return sb.toString();
        
    }
    

    public void setTenderCode(String tenderCode) {
        this.tenderCode = tenderCode;
    }

    public void setTenderDescription(String tenderDescription) {
        this.tenderDescription = tenderDescription;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setGlAccountNumber(String glAccountNumber) {
        this.glAccountNumber = glAccountNumber;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setAccountsReceivable(boolean accountsReceivable) {
        this.accountsReceivable = accountsReceivable;
    }
    
    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }
    
    public void setTenderType(String tenderType) {
        this.tenderType = tenderType;
    }
    
    public void setApprovalNumber(String approvalNumber) {
        this.approvalNumber = approvalNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }
    
    public String getTenderCode() {
        return tenderCode;
    }

    public String getTenderDescription() {
        return tenderDescription;
    }

    public double getAmount() {
        return amount;
    }

    public String getGlAccountNumber() {
        return glAccountNumber;
    }

    public String getUser() {
        return user;
    }

    public boolean isAccountsReceivable() {
        return accountsReceivable;
    }
    
    /**
     * Returns the output country. There is no plain setCountry; setXmlOutputCountry is the only
     * setter for this field.
     */
    public String getCountry() {
        return country;
    }

    public String getTenderType() {
        return tenderType;
    }

    public String getApprovalNumber() {
        return approvalNumber;
    }
}
