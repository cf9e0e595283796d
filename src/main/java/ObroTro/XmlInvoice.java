/*
 * Holds one invoice record and converts it both ways between an XML fragment and typed fields. The
 * string constructor reads each scalar through Utility, parses the four dates with the instance's
 * formatter, and hands each lineItem, tax, tendering and customer section to its own Xml class.
 * toXml walks the same fields back out and delegates those sections to their own toXml methods. It
 * passes the accounting-reference flag to the customer, line items and taxes but not to tendering.
 * A date that failed to parse stays null and is then left out of the output, so a round trip drops
 * it rather than failing.
 */
package ObroTro;

import MilaRa.Utility;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

public class XmlInvoice {
    /**
     * The same formatter both parses and formats all four dates, so written text matches what the
     * constructor reads back: date and time separated by a literal T, then a numeric zone offset
     * after the seconds.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    
    private long transactionNumber = 0;
    private Timestamp dateEntered = null;
    private Timestamp dateInvoiced = null;
    private boolean creditMemo = false;
    private long invoiceNumber = 0;
    private String zTill = "";
    private int zSequence = 0;
    /**
     * Raw list; toXml casts every element to XmlLineItem, so only those may be stored here.
     */
    private ArrayList lineItems = new ArrayList();
    /**
     * Starts as an empty XmlTendering because toXml calls tendering.toXml() with no null check.
     */
    private XmlTendering tendering = new XmlTendering();
    /**
     * Raw list; toXml casts every element to XmlTax.
     */
    private ArrayList taxes = new ArrayList();
    private Timestamp dateDue = null;
    private Timestamp discountDue = null;
    /**
     * Null means no customer, and toXml then writes no customer element.
     */
    private XmlCustomer customer = null;
    
    public XmlInvoice() {
    }    
    
    public XmlInvoice(String xml) {
        transactionNumber = Utility.getLongElement("transactionNumber", xml);
        try {
            // DateFormat.parse throws ParseException when the start of the text does not match the
            // pattern; the catch turns that into a null date instead of abandoning the whole
            // invoice.
            Date date = dateFormat.parse(Utility.getElement("dateEntered", xml));
            dateEntered = new Timestamp(date.getTime());
        }
        catch (ParseException ex) {
            dateEntered = null;
        }
        try {
            Date date = dateFormat.parse(Utility.getElement("dateInvoiced", xml));
            dateInvoiced = new Timestamp(date.getTime());
        }
        catch (ParseException ex) {
            dateInvoiced = null;
        }
        try {
            Date date = dateFormat.parse(Utility.getElement("dateDue", xml));
            dateDue = new Timestamp(date.getTime());
        }
        catch (ParseException ex) {
            dateDue = null;
        }
        try {
            Date date = dateFormat.parse(Utility.getElement("discountDue", xml));
            discountDue = new Timestamp(date.getTime());
        }
        catch (ParseException ex) {
            discountDue = null;
        }
        invoiceNumber = Utility.getLongElement("invoiceNumber", xml);
        zTill = Utility.getElement("zTill", xml);
        zSequence = Utility.getIntElement("zSequence", xml);
        
        String section;
        int i;
        
        //line items
        ArrayList tlineItems = new ArrayList();
        // Looks for lineItem tags only inside the lineItems section, not elsewhere in the invoice;
        // a null or empty result gives count 0 and an empty list.
        Vector v = Utility.getElementList("lineItem", Utility.getElement("lineItems", xml));
        int count = (v == null || v.isEmpty() ? 0 : v.size());
        for (i=0; i<count; i++) {
            section = (String) v.get(i);
            tlineItems.add(new XmlLineItem(section));
        }
        lineItems = tlineItems;
        
        //tendering
        tendering = new XmlTendering(Utility.getElement("tendering", xml));
        
        //taxes
        ArrayList ttaxes = new ArrayList();
        // Tax entries are likewise taken only from inside the taxes section.
        v = Utility.getElementList("tax", Utility.getElement("taxes", xml));
        count = (v == null || v.isEmpty() ? 0 : v.size());
        for (i=0; i<count; i++) {
            section = (String) v.get(i);
            ttaxes.add(new XmlTax(section));
        }
        taxes = ttaxes;    
        
        //customer
        String customerElement = Utility.getElement("customer", xml);
        // An empty customer section leaves customer null, which toXml relies on to omit the
        // customer element.
        if (!customerElement.isEmpty())
            customer = new XmlCustomer(customerElement);
        
        creditMemo = Utility.getBooleanElement("creditMemo", xml);
    }
    
    /**
     * Stores every argument as given, lists included, so later changes to the caller's lists show
     * up in toXml; null lists just give empty lineItems and taxes wrappers, but a null tendering
     * makes toXml throw.
     */
    public XmlInvoice(long transactionNumber, Timestamp dateEntered, Timestamp dateInvoiced, boolean creditMemo, long invoiceNumber, String zTill, int zSequence, ArrayList<XmlLineItem> lineItems, XmlTendering tendering, ArrayList<XmlTax> taxes, Timestamp dateDue, Timestamp discountDue, XmlCustomer customer) {
        this.transactionNumber = transactionNumber;
        this.dateEntered = dateEntered;
        this.dateInvoiced = dateInvoiced;
        this.creditMemo = creditMemo;
        this.invoiceNumber = invoiceNumber;
        this.zTill = zTill;
        this.zSequence = zSequence;
        this.lineItems = lineItems;
        this.tendering = tendering;
        this.taxes = taxes;
        this.dateDue = dateDue;
        this.discountDue = discountDue;
        this.customer = customer;
    }
    
    /**
     * Defaults to omitting accounting references.
     */
    public String toXml() {
        return toXml(true);
    }    
    
    /**
     * Writes two-space indented lines ending in CRLF, in a fixed order: scalars with dates only
     * when non-null, then the customer if set, line items, tendering and taxes. For example, with
     * two line items and no taxes, the output holds two lineItem blocks followed by an empty taxes
     * wrapper.
     */
    public String toXml(boolean omitAccountingRef) {
        StringBuilder sb = new StringBuilder();
        sb.append("  <invoice>\r\n");

        sb.append("    <transactionNumber>" + transactionNumber + "</transactionNumber>\r\n");
        if (dateEntered != null)
            sb.append("    <dateEntered>" + dateFormat.format(dateEntered) + "</dateEntered>\r\n");
        if (dateInvoiced != null)
            sb.append("    <dateInvoiced>" + dateFormat.format(dateInvoiced) + "</dateInvoiced>\r\n");
        if (dateDue != null)
            sb.append("    <dateDue>" + dateFormat.format(dateDue) + "</dateDue>\r\n");
        if (discountDue != null)
            sb.append("    <discountDue>" + dateFormat.format(discountDue) + "</discountDue>\r\n");
        sb.append("    <creditMemo>" + creditMemo + "</creditMemo>\r\n");
        sb.append("    <invoiceNumber>" + invoiceNumber + "</invoiceNumber>\r\n");
        sb.append("    <zTill>" + zTill + "</zTill>\r\n");
        sb.append("    <zSequence>" + zSequence + "</zSequence>\r\n");
        if (customer != null)
            sb.append(customer.toXml(omitAccountingRef));
        sb.append("    <lineItems>\r\n");
        int count = (this.lineItems == null || this.lineItems.isEmpty() ? 0 : this.lineItems.size());
        for (int i=0; i<count; i++) {
            XmlLineItem lineItem = (XmlLineItem) this.lineItems.get(i);
            sb.append(lineItem.toXml(omitAccountingRef));
        }
        sb.append("    </lineItems>\r\n");
        // Always written, and without the accounting-reference flag.
        sb.append(tendering.toXml());
        sb.append("    <taxes>\r\n");
        count = (this.taxes == null || this.taxes.isEmpty() ? 0 : this.taxes.size());
        for (int i=0; i<count; i++) {
            XmlTax tax = (XmlTax) this.taxes.get(i);
            sb.append(tax.toXml(omitAccountingRef));
        }
        
        sb.append("    </taxes>\r\n");
        sb.append("  </invoice>\r\n");    
        return sb.toString();
    }

    public void setTransactionNumber(long transactionNumber) {
        this.transactionNumber = transactionNumber;
    }

    public void setDateEntered(Timestamp dateEntered) {
        this.dateEntered = dateEntered;
    }

    public void setDateInvoiced(Timestamp dateInvoiced) {
        this.dateInvoiced = dateInvoiced;
    }

    public void setCreditMemo(boolean creditMemo) {
        this.creditMemo = creditMemo;
    }

    public void setInvoiceNumber(long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setZTill(String zTill) {
        this.zTill = zTill;
    }

    public void setZSequence(int zSequence) {
        this.zSequence = zSequence;
    }

    /**
     * Stored as given; every element must be an XmlLineItem or toXml fails on the cast.
     */
    public void setLineItems(ArrayList lineItems) {
        this.lineItems = lineItems;
    }

    public void setTendering(XmlTendering tendering) {
        this.tendering = tendering;
    }

    /**
     * Stored as given; every element must be an XmlTax or toXml fails on the cast.
     */
    public void setTaxes(ArrayList taxes) {
        this.taxes = taxes;
    }

    public void setDateDue(Timestamp dateDue) {
        this.dateDue = dateDue;
    }

    public void setDiscountDue(Timestamp discountDue) {
        this.discountDue = discountDue;
    }

    public void setCustomer(XmlCustomer customer) {
        this.customer = customer;
    }

    /**
     * Returns the stored list itself, so changes to it affect later toXml output.
     */
    public ArrayList getLineItems() {
        return lineItems;
    }
    
    public long getTransactionNumber() {
        return transactionNumber;
    }

    public Timestamp getDateEntered() {
        return dateEntered;
    }

    public Timestamp getDateInvoicedTimestamp() {
        return dateInvoiced;
    }
    
    /**
     * Builds a new calendar in the default time zone and locale set to the same instant;
     * dateInvoiced must be non-null, or getTime throws NullPointerException.
     */
    public GregorianCalendar getDateInvoiced() {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(this.dateInvoiced.getTime());
        return gc;
    }    

    public boolean isCreditMemo() {
        return creditMemo;
    }

    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getZTill() {
        return zTill;
    }

    public int getZSequence() {
        return zSequence;
    }

    public XmlTendering getTendering() {
        return tendering;
    }

    public ArrayList getTaxes() {
        return taxes;
    }

    public Timestamp getDateDue() {
        return dateDue;
    }

    public Timestamp getDiscountDue() {
        return discountDue;
    }

    public XmlCustomer getCustomer() {
        return customer;
    }
    
    
}
