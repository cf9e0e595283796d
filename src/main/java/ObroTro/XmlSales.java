/*
 * Pairs a collection of invoices with a sales tax code and converts them to and from XML. The
 * invoice part is handed to XmlInvoices in both directions.
 */
package ObroTro;

import MilaRa.Utility;

public class XmlSales {
    
    private XmlInvoices invoices;
    private String taxCode;
    
    public XmlSales() {
        this.invoices = new XmlInvoices();
        this.taxCode = "";
    }

    public XmlSales(XmlInvoices invoices, String taxCode) {
        this.invoices = new XmlInvoices();
        this.invoices = invoices;
        this.taxCode = taxCode;
    }

    /**
     * The tax code is read from salesTaxCode. toXml writes it under taxCode and, in the summary
     * form only, also under salesTaxCode.
     */
    public XmlSales(String xmlSales) {
        this.invoices = new XmlInvoices();
        this.taxCode = "";
        
        // Invoices
        this.invoices = new XmlInvoices(Utility.getElement("invoices", xmlSales));
        
        // Tax code
        this.taxCode = Utility.getElement("salesTaxCode", xmlSales);
    }
    
    /**
     * The no-argument form produces the detailed layout.
     */
    public String toXml() {
        return toXml(true);
    }
    
    public String toXml(boolean detailed) {
        StringBuilder sb = new StringBuilder("\r\n<Sales>\r\n");
        sb.append(this.invoices.toXml(detailed));
        sb.append("<taxCode>" + this.taxCode + "</taxCode>\r\n");
        
        // With detailed false, the same code appears twice, once under each tag name.
        if (!detailed) 
            sb.append("<salesTaxCode>" + this.taxCode + "</salesTaxCode>\r\n");
                
        sb.append("</Sales>\r\n");
        
        return sb.toString();
    }

    public void setInvoices(XmlInvoices invoices) {
        this.invoices = invoices;
    }

    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    public XmlInvoices getInvoices() {
        return invoices;
    }

    public String getTaxCode() {
        return taxCode;
    }
    
    
}
