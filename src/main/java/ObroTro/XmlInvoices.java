/*
 * Groups a cashAccount value, a glDepartment value and a list of invoices into one invoices
 * document. The string constructor reads the two header values and turns each invoice fragment
 * into an XmlInvoice. toXml writes the header unindented and then appends each invoice's own
 * output, passing the accounting-reference flag through.
 */
package ObroTro;

import MilaRa.Utility;

import java.util.ArrayList;

public class XmlInvoices {
    private String cashAccount = "";
    private String glDepartment = "";
    /**
     * Raw list; toXml casts every element to XmlInvoice.
     */
    private ArrayList invoices = new ArrayList();
    
    public XmlInvoices() {
    }
    
    public XmlInvoices(String xml) {
        cashAccount = Utility.getElement("cashAccount", xml);
        glDepartment = Utility.getElement("glDepartment", xml);
        // Copying needs a non-null result, since the ArrayList copy constructor throws
        // NullPointerException on null.
        ArrayList t = new ArrayList(Utility.getElementList("invoice", xml));
        ArrayList tinvoices = new ArrayList();
        int count = (t.isEmpty() ? 0 : t.size());
        for (int i=0; i<count; i++) {
            String invoiceXml = (String) t.get(i);
            tinvoices.add(new XmlInvoice(invoiceXml));
        }
        invoices = tinvoices;
    }
    
    public XmlInvoices(String cashAccount, String glDepartment, ArrayList invoices) {
        this.cashAccount = cashAccount;
        this.glDepartment = glDepartment;
        this.invoices = invoices;
    }    
    
    public String toXml() {
        return toXml(true);
    }    
    
    /**
     * The header lines carry no indentation; each invoice adds its own two-space indented block,
     * so the result nests as invoices, then invoice.
     */
    public String toXml(boolean omitAccountingRef) {
        StringBuilder sb = new StringBuilder();
        sb.append("<invoices>\r\n");
        sb.append("<cashAccount>" + cashAccount + "</cashAccount>\r\n");
        sb.append("<glDepartment>" + glDepartment + "</glDepartment>\r\n");
        int count = (this.invoices == null || this.invoices.isEmpty() ? 0 : this.invoices.size());
        for (int i=0; i<count; i++) {
            XmlInvoice invoice = (XmlInvoice) this.invoices.get(i);
            sb.append(invoice.toXml(omitAccountingRef));
        }
        sb.append("</invoices>\r\n");
        return sb.toString();
    }

    public void setCashAccount(String cashAccount) {
        this.cashAccount = cashAccount;
    }

    public void setGlDepartment(String glDepartment) {
        this.glDepartment = glDepartment;
    }

    public void setInvoices(ArrayList invoices) {
        this.invoices = invoices;
    }

    public String getCashAccount() {
        return cashAccount;
    }

    public String getGlDepartment() {
        return glDepartment;
    }

    public ArrayList getInvoices() {
        return invoices;
    }
}
