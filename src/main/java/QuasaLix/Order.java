/*
 * Builds a restaurant order from the XML text produced by toXml, or starts a fresh one from just
 * an id, and writes the order back out as XML. The XML constructor reads every scalar element
 * through Utility and builds LineItem, TaxAuthority, Tender, DataChange, Customer and
 * DeliveryAddress objects from their nested fragments. toXml reverses this, delegating each nested
 * object to its own toXml and recomputing total first. Timestamps travel as epoch milliseconds and
 * money as fixed two-decimal text. The vectors, totals and counters are public fields that callers
 * change directly between these calls.
 */
package QuasaLix;

import MilaRa.Utility;

import java.sql.Timestamp;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class Order {

    public String orderId = "";
    public int orderNumber = 0;
    public int receiptNumber = 0;
    public Timestamp created = null;
    public Timestamp dateInvoiced = null;
    /**
     * Holds LineItem objects; toXml casts every element to LineItem, so nothing else may be added
     * here.
     */
    public Vector lineItems = null;
    /**
     * getNextLineNumber hands this value out and then advances it; the XML constructor derives it
     * from the nested element counts.
     */
    public int nextLineNumber = 1;
    public String user = null;
    public String table = "";
    public boolean displayOnRemote = false;
    public boolean carryOut = false;
    /**
     * Whatever the order was loaded with, toXml overwrites this with the sum of its parts before
     * writing it.
     */
    public double total = 0;
    /**
     * Written as TenderTotal by toXml but not read by the XML constructor, so it is 0 after a
     * round trip through XML.
     */
    public double tenderedTotal = 0;
    public double totalTax = 0;
    public double subTotal = 0;
    public double taxableSubTotal = 0;
    public Vector taxAuthorities = null;
    public Vector tenderings = null;
    public int guestCount = 0;
    /**
     * Neither the XML constructor nor toXml touches this field, so it never survives
     * serialization.
     */
    public byte[] swipe = null;
    public int originalInvoiceNumber = 0;
    public String shift = "";
    public boolean autoGratuity = false;
    public double autoGratuityAmount = 0;
    public Customer customer = null;
    public String discountItem = "";
    public double discountAmount = 0;
    public double discountPercent = 0;
    public boolean orderFired = false;
    public boolean checkPrinted = false;
    public double snapTaxable = 0;
    public double snapNontaxable = 0;
    public double snapTendered = 0;
    public int priceLevel = 0;
    public String openBy = "";
    public String preAuthId = "";
    public String preAuthCode = "";
    public String preAuthNumber = "";
    public String preAuthExp = "";
    public String preAuthApproval = "";
    public String preAuthHolder = "";
    public double preAuthAmount = 0;
    public String preAuthRecordNumber = "";
    public String taxCode = "";
    public String comoConfirmationCode = "";
    public String driver = "";
    public boolean delivery = false;
    public double preTipAmount = 0d;
    public String requested = "";
    public String location = "";
    public int znum = 0;
    public boolean reprintRemoteTicket = false;
    public String status = "";
    public String processStatus = "";
    public String currentCourse = "";
    /**
     * Stays null for orders built without XML; toXml then writes an empty OrderChanges element.
     */
    public Vector orderChanges = null;
    public String orderType = "";
    public String invoiceApprovalNumber = "";
    public Timestamp dateCompleted = null;
    public Timestamp dateRequested = null;
    public DeliveryAddress deliveryAddress = null;

    /**
     * oid is the order's XML text when fromXml is true, and otherwise just the order id. Every
     * vector except orderChanges is created up front, so both paths give non-null lineItems,
     * taxAuthorities and tenderings.
     */
    public Order(String oid, boolean fromXml) {
        lineItems = new Vector();
        taxAuthorities = new Vector();
        tenderings = new Vector();
        if (fromXml == true) {
            orderId = Utility.getElement("OrderId", oid);
            user = Utility.getElement("User", oid);
            shift = Utility.getElement("Shift", oid);
            table = Utility.getElement("Table", oid);
            // Like the other dates, created is only built from a positive stored value.
            long createdfield = Utility.getLongElement("Created", oid);
            if (createdfield > 0l) {
                created = new Timestamp(createdfield);
            }
            long datefield = Utility.getLongElement("DateInvoiced", oid);
            if (datefield > 0l) {
                dateInvoiced = new Timestamp(datefield);
            }
            orderNumber = Utility.getIntElement("OrderNumber", oid);
            receiptNumber = Utility.getIntElement("ReceiptNumber", oid);
            originalInvoiceNumber = Utility.getIntElement("OriginalInvoiceNumber", oid);
            // The stored value is read here but replaced once the line items are counted below.
            nextLineNumber = Utility.getIntElement("NextLineNumber", oid);
            displayOnRemote = Utility.getBooleanElement("DisplayOnRemote", oid);
            carryOut = Utility.getBooleanElement("CarryOut", oid);
            Vector lines = Utility.getElementList("LineItem", Utility.getElement("LineItems", oid));
            LineItem tmpLine = null;
            String tmpLineXml = "";
            int size = lines.size();
            for (int i = 0; i < size; i++) {
                tmpLineXml = (String) lines.get(i);
                tmpLine = new LineItem(tmpLineXml);
                lineItems.add(tmpLine);
            }
            // Restarts the numbering from the count of line items, dropping the stored
            // NextLineNumber.
            nextLineNumber = size;

            Vector auths = Utility.getElementList("TaxAuthority", Utility.getElement("TaxAuthorities", oid));
            TaxAuthority tmpAuth = null;
            String tmpAuthXml = "";
            int authsize = auths.size();
            for (int i = 0; i < authsize; i++) {
                tmpAuthXml = (String) auths.get(i);
                tmpAuth = new TaxAuthority(tmpAuthXml);
                taxAuthorities.add(tmpAuth);
            }
            nextLineNumber = nextLineNumber + authsize;

            Vector tenders = Utility.getElementList("Tender", Utility.getElement("Tendering", oid));
            Tender tmpTender = null;
            String tmpTenderXml = "";
            int tendersize = tenders.size();
            for (int i = 0; i < tendersize; i++) {
                tmpTenderXml = (String) tenders.get(i);
                tmpTender = new Tender(tmpTenderXml);
                tenderings.add(tmpTender);
            }
            // The next number sits one past the line items, tax authorities and tenders together;
            // for example 3 items, 1 authority and 2 tenders give 3 + 1 + 2 + 1 = 7.
            nextLineNumber = nextLineNumber + tendersize + 1;
            subTotal = Utility.getDoubleElement("SubTotal", oid);
            taxableSubTotal = Utility.getDoubleElement("TaxableSubTotal", oid);
            totalTax = Utility.getDoubleElement("TotalTax", oid);
            total = Utility.getDoubleElement("OrderTotal", oid);
            snapTaxable = Utility.getDoubleElement("SnapTaxable", oid);
            snapNontaxable = Utility.getDoubleElement("SnapNontaxable", oid);
            snapTendered = Utility.getDoubleElement("SnapTendered", oid);
            guestCount = Utility.getIntElement("GuestCount", oid);
            autoGratuity = Utility.getBooleanElement("AutoGratuity", oid);
            autoGratuityAmount = Utility.getDoubleElement("AutoGratuityAmount", oid);
            String custxml = Utility.getElement("OrderCustomer", oid);
            // A customer object is built only when the OrderCustomer fragment is non-empty, so
            // customer stays null otherwise and toXml then omits the element.
            if (custxml != null && custxml.length() > 0) {
                customer = new Customer(custxml);
            }
            discountItem = Utility.getElement("DiscountItem", oid);
            discountAmount = Utility.getDoubleElement("DiscountAmount", oid);
            discountPercent = Utility.getDoubleElement("DiscountPercent", oid);
            orderFired = Utility.getBooleanElement("OrderFired", oid);
            checkPrinted = Utility.getBooleanElement("CheckPrinted", oid);
            priceLevel = Utility.getIntElement("OrderPriceLevel", oid);
            openBy = Utility.getElement("OpenBy", oid);
            preAuthId = Utility.getElement("PreAuthId", oid);
            preAuthCode = Utility.getElement("PreAuthCode", oid);
            preAuthNumber = Utility.getElement("PreAuthNumber", oid);
            preAuthExp = Utility.getElement("PreAuthExp", oid);
            preAuthApproval = Utility.getElement("PreAuthApproval", oid);
            preAuthHolder = Utility.getElement("PreAuthHolder", oid);
            preAuthAmount = Utility.getDoubleElement("PreAuthAmount", oid);
            preAuthRecordNumber = Utility.getElement("PreAuthRecordNumber", oid);
            taxCode = Utility.getElement("POSTaxCode", oid);
            comoConfirmationCode = Utility.getElement("ComoConfirmationCode", oid);
            driver = Utility.getElement("Driver", oid);
            delivery = Utility.getBooleanElement("Delivery", oid);
            preTipAmount = Utility.getDoubleElement("PreTipAmount", oid);
            requested = Utility.getElement("Requested", oid);
            znum = Utility.getIntElement("Znum", oid);
            location = Utility.getElement("Location", oid);
            status = Utility.getElement("OrderStatus", oid);
            processStatus = Utility.getElement("OrderProcessStatus", oid);
            currentCourse = Utility.getElement("CurrentCourse", oid);
            // Created only on this path, which is why toXml has to allow orderChanges to be null.
            orderChanges = new Vector();
            Vector changes = Utility.getElementList("DataChange", Utility.getElement("OrderChanges", oid));
            DataChange tmpChange = null;
            String tmpChangeXml = "";
            int changesSize = changes.size();
            for (int i = 0; i < changesSize; i++) {
                tmpChangeXml = (String) changes.get(i);
                tmpChange = new DataChange(tmpChangeXml);
                orderChanges.add(tmpChange);
            }
            orderType = Utility.getElement("OrderType", oid);
            invoiceApprovalNumber = Utility.getElement("InvoiceApprovalNumber", oid);
            // datefield is reused for both later dates; each is set only when its stored value is
            // positive, and a missing element leaves the field null.
            datefield = Utility.getLongElement("DateCompleted", oid);
            if (datefield > 0l) {
                dateCompleted = new Timestamp(datefield);
            }
            datefield = Utility.getLongElement("DateRequested", oid);
            if (datefield > 0l) {
                dateRequested = new Timestamp(datefield);
            }
            String daddr = Utility.getElement("OrderDeliveryAddress", oid);
            // The delivery address follows the same rule as the customer: it is built only from a
            // non-empty fragment.
            if (daddr != null && daddr.length() > 0) {
                deliveryAddress = new DeliveryAddress(daddr);
            }
        } else {
            // A new order gets the current time as created, no user and no order changes; every
            // other field keeps its declared default.
            this.orderId = oid;
            Date now = new Date();
            created = new Timestamp(now.getTime());
        }
    }

    /**
     * Ids match ignoring case, for example "a1" and "A1". The order number only counts when this
     * order has one: a this.orderNumber of 0 matches any other order number, while a non-zero one
     * must be equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Order other = (Order) obj;
        if (this.orderId.compareToIgnoreCase(other.orderId) == 0
                && (this.orderNumber == 0 || this.orderNumber == other.orderNumber)) {
            return true;
        }
        return false;
    }

    /**
     * Leaves lineItems, taxAuthorities, tenderings and orderChanges null; toXml guards each of
     * them for that case.
     */
    public Order() {
    }

    /**
     * Post-increment: with nextLineNumber at 7 this returns 7 and leaves the field at 8, so
     * successive calls give unique, rising numbers.
     */
    public int getNextLineNumber() {
        return nextLineNumber++;
    }

    /**
     * Every order hashes to the same value, so any two orders that equals accepts always share a
     * hash code.
     */
    @Override
    public int hashCode() {
        return 7;
    }

    /**
     * Serializes nested objects into buffers first, then writes the scalar elements in a fixed
     * order, each followed by CRLF. Element names match what the XML constructor reads, except
     * TenderTotal, which it ignores.
     */
    public String toXml() {
        // Two-decimal patterns with at least one integer digit: 5 becomes "5.00" and -0.5 becomes
        // "-0.50". The longer pattern keeps three decimals, so a discountPercent of 12.5 becomes
        // "12.500".
        DecimalFormat tmpformat = new DecimalFormat("####0.00;-####0.00");
        DecimalFormat longformat = new DecimalFormat("####0.000;-####0.000");
        StringBuffer lineitemxml = new StringBuffer();
        double lineTaxTotal = 0.0;
        int lineItemsSize = 0;
        if (lineItems != null) {
            lineItemsSize = lineItems.size();
        }
        for (int i = 0; i < lineItemsSize; i++) {
            LineItem tmpLine = (LineItem) lineItems.get(i);
            lineitemxml.append(tmpLine.toXml());
            // Adds up both VAT amounts across all line items while their XML is appended.
            lineTaxTotal += tmpLine.vatTax1 + tmpLine.vatTax2;
        }
        StringBuffer taxauthxml = new StringBuffer();
        double taxauthTotal = 0;
        if (taxAuthorities != null) {
            int authsize = taxAuthorities.size();
            for (int i = 0; i < authsize; i++) {
                TaxAuthority tmpTax = (TaxAuthority) taxAuthorities.get(i);
                taxauthxml.append(tmpTax.toXml());
                // Each authority's tax is rounded to two decimals before summing; the US symbols
                // keep the decimal point a '.', so Double.valueOf can parse the formatted text,
                // for example 1.005 formats to "1.00" and parses to 1.0.
                taxauthTotal += Double.valueOf(new java.text.DecimalFormat("####0.00;-####0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(tmpTax.tax)).doubleValue();
            }
        }

        StringBuffer tenderxml = new StringBuffer();
        if (tenderings != null) {
            int size = tenderings.size();
            for (int i = 0; i < size; i++) {
                Tender td = (Tender) tenderings.get(i);
                tenderxml.append(td.toXml());
            }
        }
        StringBuilder sbchangexml = new StringBuilder();
        if (orderChanges != null) {
            int changesize = orderChanges.size();
            for (int i = 0; i < changesize; i++) {
                DataChange tmpChange = (DataChange) orderChanges.get(i);
                sbchangexml.append(tmpChange.toXml());
            }
        }

        if ((lineItems == null) || (lineItems.isEmpty() == true)) {
        }
        // the total is always recomputed from its parts before serializing
        total = subTotal + totalTax + autoGratuityAmount + preTipAmount;

        StringBuffer xml = new StringBuffer("<Order>\r\n");
        if (created != null) {
            // Dates are written as epoch milliseconds and left out when null, which matches the
            // constructor's rule of restoring only positive values.
            xml.append("<Created>" + created.getTime() + "</Created>\r\n");
        }
        if (dateInvoiced != null) {
            xml.append("<DateInvoiced>" + dateInvoiced.getTime() + "</DateInvoiced>\r\n");
        }
        xml.append("<OrderId>" + orderId + "</OrderId>\r\n");
        // A null user is written as an empty element rather than the text "null"; the other string
        // fields are concatenated as they stand.
        xml.append("<User>" + (user == null ? "" : user) + "</User>\r\n");
        xml.append("<Shift>" + shift + "</Shift>\r\n");
        xml.append("<Table>" + table + "</Table>\r\n");
        xml.append("<OrderNumber>" + orderNumber + "</OrderNumber>\r\n");
        xml.append("<ReceiptNumber>" + receiptNumber + "</ReceiptNumber>\r\n");
        xml.append("<OriginalInvoiceNumber>" + originalInvoiceNumber + "</OriginalInvoiceNumber>\r\n");
        xml.append("<SubTotal>" + tmpformat.format(subTotal) + "</SubTotal>\r\n");
        xml.append("<TaxableSubTotal>" + tmpformat.format(taxableSubTotal) + "</TaxableSubTotal>\r\n");
        xml.append("<SnapTaxable>" + tmpformat.format(snapTaxable) + "</SnapTaxable>\r\n");
        xml.append("<SnapNontaxable>" + tmpformat.format(snapNontaxable) + "</SnapNontaxable>\r\n");
        xml.append("<SnapTendered>" + tmpformat.format(snapTendered) + "</SnapTendered>\r\n");
        xml.append("<DisplayOnRemote>" + Boolean.toString(displayOnRemote) + "</DisplayOnRemote>\r\n");
        xml.append("<CarryOut>" + Boolean.toString(carryOut) + "</CarryOut>\r\n");
        xml.append("<LineItems>" + lineitemxml.toString() + "</LineItems>\r\n");
        xml.append("<TaxAuthorities>" + taxauthxml.toString() + "</TaxAuthorities>\r\n");
        xml.append("<TotalTax>" + tmpformat.format(totalTax) + "</TotalTax>\r\n");
        xml.append("<Tendering>" + tenderxml + "</Tendering>\r\n");
        xml.append("<GuestCount>" + guestCount + "</GuestCount>\r\n");
        // Writes the total recomputed above, not the value the order was loaded with.
        xml.append("<OrderTotal>" + tmpformat.format(total) + "</OrderTotal>\r\n");
        xml.append("<AutoGratuity>" + Boolean.toString(autoGratuity) + "</AutoGratuity>\r\n");
        xml.append("<AutoGratuityAmount>" + tmpformat.format(autoGratuityAmount) + "</AutoGratuityAmount>\r\n");
        if (customer != null) {
            xml.append("<OrderCustomer>" + customer.toXml() + "</OrderCustomer>\r\n");
        }
        xml.append("<DiscountItem>" + discountItem + "</DiscountItem>\r\n");
        xml.append("<DiscountAmount>" + tmpformat.format(discountAmount) + "</DiscountAmount>\r\n");
        xml.append("<DiscountPercent>" + longformat.format(discountPercent) + "</DiscountPercent>\r\n");
        xml.append("<OrderFired>" + orderFired + "</OrderFired>\r\n");
        xml.append("<CheckPrinted>" + checkPrinted + "</CheckPrinted>\r\n");
        xml.append("<OrderPriceLevel>" + priceLevel + "</OrderPriceLevel>\r\n");
        xml.append("<OpenBy>" + openBy + "</OpenBy>\r\n");
        xml.append("<PreAuthId>" + preAuthId + "</PreAuthId>\r\n");
        xml.append("<PreAuthCode>" + preAuthCode + "</PreAuthCode>\r\n");
        xml.append("<PreAuthNumber>" + preAuthNumber + "</PreAuthNumber>\r\n");
        xml.append("<PreAuthExp>" + preAuthExp + "</PreAuthExp>\r\n");
        xml.append("<PreAuthApproval>" + preAuthApproval + "</PreAuthApproval>\r\n");
        xml.append("<PreAuthHolder>" + preAuthHolder + "</PreAuthHolder>\r\n");
        xml.append("<PreAuthAmount>" + tmpformat.format(preAuthAmount) + "</PreAuthAmount>\r\n");
        xml.append("<PreAuthRecordNumber>" + preAuthRecordNumber + "</PreAuthRecordNumber>\r\n");
        xml.append("<POSTaxCode>" + taxCode + "</POSTaxCode>\r\n");
        xml.append("<ComoConfirmationCode>" + comoConfirmationCode + "</ComoConfirmationCode>\r\n");
        xml.append("<Driver>" + driver + "</Driver>\r\n");
        xml.append("<Delivery>" + delivery + "</Delivery>\r\n");
        xml.append("<PreTipAmount>" + tmpformat.format(preTipAmount) + "</PreTipAmount>\r\n");
        xml.append("<Location>" + location + "</Location>\r\n");
        xml.append("<Requested>" + requested + "</Requested>\r\n");
        xml.append("<Znum>" + znum + "</Znum>\r\n");
        xml.append("<OrderStatus>" + status + "</OrderStatus>\r\n");
        xml.append("<OrderProcessStatus>" + processStatus + "</OrderProcessStatus>\r\n");
        xml.append("<TenderTotal>" + tmpformat.format(tenderedTotal) + "</TenderTotal>\r\n");
        xml.append("<CurrentCourse>" + currentCourse + "</CurrentCourse>\r\n");
        xml.append("<OrderChanges>" + sbchangexml + "</OrderChanges>\r\n");
        xml.append("<OrderType>" + orderType + "</OrderType>\r\n");
        xml.append("<InvoiceApprovalNumber>" + invoiceApprovalNumber + "</InvoiceApprovalNumber>\r\n");
        if (dateCompleted != null) {
            xml.append("<DateCompleted>" + dateCompleted.getTime() + "</DateCompleted>\r\n");
        }
        if (dateRequested != null) {
            xml.append("<DateRequested>" + dateRequested.getTime() + "</DateRequested>\r\n");
        }
        if (deliveryAddress != null) {
            xml.append("<OrderDeliveryAddress>" + deliveryAddress.toXml() + "</OrderDeliveryAddress>\r\n");
        }
        // The closing tag is appended last, after the optional DateCompleted, DateRequested and
        // delivery-address elements.
        xml.append("</Order>\r\n");
        return (xml.toString());
    }
}
