/*
 * Describes one tax line: code, taxing authority, amount, rate and GL account. It is built from
 * values or parsed from XML, and written as a tax element in one of two layouts. The parsing
 * constructor passes each string field through Utility.insertSpecial and reads amount and rate as
 * doubles. toXml(true), which plain toXml uses, writes the amount under a nested tax tag.
 * toXml(false) writes taxCode, taxAmount and taxRate instead.
 */
package ObroTro;

import MilaRa.Utility;

public class XmlTax {
    
    private String taxCode;
    private String taxingAuthorityCode;
    private double taxAmount;
    private double taxRate;
    private String glAccountNumber;
    
    public XmlTax() {
        this.taxCode = "";
        this.taxingAuthorityCode = "";
        this.taxAmount = 0.0;
        this.taxRate = 0.0;
        this.glAccountNumber = "";
    }
    
    /**
     * Fields are first reset to empty strings and zero, as in the no-argument constructor, then
     * overwritten with the parsed values.
     */
    public XmlTax(String xmlTax) {
        this.taxCode = "";
        this.taxingAuthorityCode = "";
        this.taxAmount = 0.0;
        this.taxRate = 0.0;
        this.glAccountNumber = "";
        
        //TaxCode
        this.taxCode = Utility.insertSpecial(Utility.getElement("taxCode", xmlTax));
        // Código autoridad impuesto
        this.taxingAuthorityCode = Utility.insertSpecial(Utility.getElement("taxingAuthorityCode", xmlTax));
        // Impuesto
        this.taxAmount = Utility.getDoubleElement("taxAmount", xmlTax);
        // Tasa
        this.taxRate = Utility.getDoubleElement("taxRate", xmlTax);
        // Número de cuenta
        this.glAccountNumber = Utility.insertSpecial(Utility.getElement("glAccountNumber", xmlTax));
    }

    /**
     * Leaves taxCode empty and taxRate at zero. The summary layout therefore writes an empty
     * taxCode element and 0.0 for the rate.
     */
    public XmlTax(String taxingAuthorityCode, double taxAmount, String glAccountNumber) {
        this.taxCode = "";
        this.taxRate = 0.0;
        this.taxingAuthorityCode = taxingAuthorityCode;
        this.taxAmount = taxAmount;
        this.glAccountNumber = glAccountNumber;
    }
    
    public String toXml() {
        return toXml(true);
    }
    
    public String toXml(boolean detailed) {
        
        StringBuilder sb = new StringBuilder("      <tax>\r\n");
        
        // Código autoridad de impuesto
        sb.append("        <taxingAuthorityCode>" + this.taxingAuthorityCode + "</taxingAuthorityCode>\r\n");
        
        // Número de cuenta
        sb.append("        <glAccountNumber>" + this.glAccountNumber + "</glAccountNumber>\r\n");
        
        // Amounts are printed with Double.toString, so 12.5 stays 12.5 and 3 becomes 3.0. The
        // detailed layout does not write taxCode or taxRate at all.
        if (detailed) {
            sb.append("        <tax>" + this.taxAmount + "</tax>\r\n");
        }
        else {
            sb.append("        <taxCode>" + this.taxCode + "</taxCode>\r\n");
            sb.append("        <taxAmount>" + this.taxAmount + "</taxAmount>\r\n");
            sb.append("        <taxRate>" + this.taxRate + "</taxRate>\r\n");            
        }
        
        sb.append("      </tax>\r\n");

        
        return sb.toString();
        
    }
    
    public XmlTax(String taxingAuthorityCode, double taxAmount, double taxRate, String glAccountNumber, String taxCode) {
        this.taxingAuthorityCode = taxingAuthorityCode;
        this.taxAmount = taxAmount;
        this.taxRate = taxRate;
        this.glAccountNumber = glAccountNumber;
        this.taxCode = taxCode;
    }

    public String getTaxingAuthorityCode() {
        return taxingAuthorityCode;
    }

    /**
     * Returns taxAmount. The class has no setters, so all values are fixed when the object is
     * built.
     */
    public double getTax() {
        return taxAmount;
    }

    public double getTaxRate() {
        return taxRate;
    }   

    public String getGlAccountNumber() {
        return glAccountNumber;
    } 
    
    public String getTaxCode() {
        return taxCode;
    }
    
}
