package Outputs;

import MilaRa.OrderPrinter;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import QuasaLix.AdInfo;
import QuasaLix.Company;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.ReceiptPrintSetup;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class ClientOrderPrinterVat implements ServerObject, OrderPrinter {

    ServerCore core = null;
    String templateName = "";
    public String name = "";
    public String printerName = "";

    float pageWidth = 8.5f;
    float pageLength = 11;

    String posType = "";
    int adDelay = 100;
    boolean printPaymentReceipt = true;

    public void initialize(ServerCore core1, Hashtable settings1) {

        core = core1;
        printerName = (String) settings1.get("Printer");
        name = (String) settings1.get("Name");

        String sWidth1 = (String) settings1.get("PageWidth");
        String sLength1 = "";
        

        if (sWidth1 == null) {
            sWidth1 = "";
        }
        String temp1 = (String) settings1.get("PageLength");
        if (temp1 != null) {
            sLength1 = temp1;
        }

        try {

            // A missing or unparsable PageWidth gives 8.5.
            pageWidth = Float.parseFloat(sWidth1);
        } catch (NumberFormatException ex) {
            pageWidth = 8.5f;
        }

        try {
            pageLength = Float.parseFloat(sLength1);
        } catch (NumberFormatException ex) {
            pageLength = 11;
        }

        // A negative PageLength is replaced by 1200; a missing or unparsable one gives 11.
        if (pageLength < 0) {
            pageLength = 1200;
        }

        String sAdDelay = (String) settings1.get("AdDelay");
        // An empty or unparsable AdDelay keeps 100.
        if (sAdDelay != null && !sAdDelay.isEmpty()) {
            try {
                adDelay = Integer.parseInt(sAdDelay);
            } catch (Exception ex) {
                adDelay = 100;
            }
        }

        templateName = (String)settings1.get("Template");
        
        String percentString; 
        tipPercentages = new ArrayList();
        // Reads TipPercent1 to TipPercent10 in order. Missing, unparsable, zero or negative values
        // are skipped, so the list may be shorter than ten or empty.
        for (int i=1; i <= 10; i++) {
            percentString = (String)settings1.get("TipPercent" + i);
            if (percentString != null && percentString.length() > 0) {
                double percent1 = 0;
                try {
                    percent1 = Double.valueOf(percentString);
                } catch (NumberFormatException nfe) {
                }
                if (percent1 > 0) {
                    tipPercentages.add(percent1);    
                }
            }
        }
        
        String sSelf1 =  (String)settings1.get("SummarizeItems");
        // Only "TRUE", in any case, turns summarizing on.
        if (sSelf1 != null && sSelf1.equalsIgnoreCase("TRUE")) {
            summarizeItems = true;
        } else {
            summarizeItems = false;
        }

        sSelf1 =  (String)settings1.get("PoweredByAccuPOS");
        // PoweredByAccuPOS is true unless set to something other than TRUE; a missing setting
        // leaves it on.
        if (sSelf1 != null && !sSelf1.equalsIgnoreCase("TRUE")) {
            poweredByAccuPOS = false;
        } else {
            poweredByAccuPOS = true;
        }
        
        sSelf1 =  (String)settings1.get("OnlineOrderIsReceipt");
        // A missing OnlineOrderIsReceipt setting turns it on, even though the field starts as
        // false.
        if (sSelf1 != null && !sSelf1.equalsIgnoreCase("TRUE")) {
            onlineOrderIsReceipt = false;
        } else {
            onlineOrderIsReceipt = true;
        }

        sSelf1 =  (String)settings1.get("PercentOffLabel");
        // An empty PercentOffLabel keeps the default "-".
        if (sSelf1 != null && !sSelf1.isEmpty()) {
            percentOffLabel = sSelf1;
        }
        
        sSelf1 = (String) settings1.get("PrintPaymentReceipt");
        if (sSelf1 != null && !sSelf1.isEmpty()) {
            try {
                // Boolean.parseBoolean does not throw; any value other than "true", in any case,
                // gives false.
                printPaymentReceipt = Boolean.parseBoolean(sSelf1);
            } catch (Exception ex) {
                printPaymentReceipt = false;
            }
        }
        
        String postype1 = (String) settings1.get("POSType");
        posType = postype1;
        // A missing or empty POSType defaults to PC.
        if (posType == null || posType.isEmpty()) {
            posType = "PC";
        }

        // Registers with the core only after every setting is read, so the printer is fully
        // configured when the core first sees it.
        core.addToOrderPrinters(this);

    }

    public void output(String report1) {

        // Output is handed back to the core's input rather than sent to the printer directly.
        core.input(report1);

    }

    public String getName() {

        return name;

    }

    public String getPOSType() {

        return posType;
    }

    ArrayList tipPercentages = null;
    boolean summarizeItems = false;
    boolean poweredByAccuPOS = true;
    boolean onlineOrderIsReceipt = false;
    String percentOffLabel = "-";
    /**
     * Returns the isBundle flag of the item's master line. It is false when masterItem is 0 or the
     * master is not in allItems.
     */
    private boolean isGroupItem(LineItem it, Vector allItems) {

        if (it.masterItem > 0) {
            int sz1 = allItems.size();
            LineItem item1;
            for (int i=0; i < sz1; i++) {
                item1 = (LineItem)allItems.get(i);
                if (item1.id == it.masterItem) {
                    return item1.isBundle;
                }
            }
        }

        return false;

    }

    private Vector getSummarizedLineItems(Vector items) {

        // With summarizing off, the same vector is returned untouched, voided lines included.
        if (summarizeItems == false) {

            return items;

        }

        int i;
        LineItem item1, item2;

        // Remove any voided items from the vector.

        for (i=items.size()-1; i >= 0; i--) {

            item1 = (LineItem)items.get(i);
            if (item1.status.compareToIgnoreCase("V") == 0) {
                items.remove(item1);
            }
        }

        // Merging happens on a copy, so the caller's vector keeps one entry per unvoided line.
        Vector tempItems = new Vector(items);

        int sz1 = tempItems.size();
        int j;
        // The size is re-read on every pass because merged entries are removed from tempItems
        // while the loop runs.
        for (i=0; i < sz1; sz1 = tempItems.size(), i++) {

            item1 = (LineItem)tempItems.get(i);
            // Only plain items are merge targets: bundles, bundle members, choice-group items and
            // items with choices always print on their own lines.
            if (!item1.isBundle && item1.masterItem == 0 && (item1.choiceGroup == null || item1.choiceGroup.length() == 0) && (item1.choices == null || item1.choices.size() == 0)) {

                sz1 = tempItems.size() - 1;
                // Walks backwards so removing item2 does not shift the entries still to be visited
                // in this inner loop.
                for (j=sz1; j >= 0; j--) {
                    item2 = (LineItem)tempItems.get(j);
                    // Two entries merge when they are different lines (different id) with the same
                    // itemId, compared ignoring case, and exactly the same price.
                    if ((item1.id > item2.id || item1.id < item2.id) && item1.itemId.equalsIgnoreCase(item2.itemId) && (item1.price == item2.price)) {

                        item1.quantity += item2.quantity;
                        // VAT amounts are summed from the merged lines rather than recomputed from
                        // the new quantity.
                        item1.vatTax1 += item2.vatTax1;
                        item1.vatTax2 += item2.vatTax2;

                        // Total is rebuilt from the price rounded to cents times the merged
                        // quantity, e.g. price 1.999 becomes 2.00, so quantity 3 gives 6.00;
                        // vatGross gets the same value.
                        item1.total = (Math.round((item1.price * 100)) / 100D) * item1.quantity;
                        item1.vatGross = (Math.round((item1.price * 100)) / 100D) * item1.quantity;

                        tempItems.remove(item2);
                    }
                }

            }

        }

        return tempItems;

    }

    /**
     * Fetches the next ad on its own thread. ad is written by run, so read getAd only after the
     * thread has been joined, otherwise it may still be null.
     */
    class GetAdThread extends Thread {

        public AdInfo ad = null;
        String adType;
        String reference;
        public GetAdThread(String adType1, String reference1) {
            adType = adType1;
            reference = reference1;
        }

        public void run() {
            ad = core.getNextAd(adType, reference);
        }
        public AdInfo getAd() {
            return ad;
        }
    }

    class VatSummary {

        public String vatCode = "";
        public String vatDescription = "";
        public double vatAmount = 0;
        public double vatNetTaxable = 0;

    }
    
    public String printSummarizeReceipt(Order order1, String itemName) {

        String templateString = getTemplate(templateName);
        // A template shorter than 10 characters is treated as not found.
        if (templateString == null || templateString.length() < 10) {
            core.raiseException(new RuntimeException("Printer template " + templateName + " not found"));
        }
        
        core.input("printing gift receipt");

        ReceiptPrintSetup rps;
        SimpleDateFormat dateFormatter2;
        rps = core.getReceiptPrintSetup();
        dateFormatter2 = new SimpleDateFormat(rps.receiptDateTimeFormat);

        String title1 = core.getLiteral("Gift Receipt");
        String kabalaTitle = core.getLiteral("Kabala");

        Company company = core.getCompany();

        String heading = Utility.getXmlBlock("Heading", templateString);
        heading = Utility.replaceXmlDataTag(heading, "Title", title1);
        heading = Utility.replaceXmlDataTag(heading, "KabalaTitle", kabalaTitle);
        heading = Utility.replaceXmlDataTag(heading, "CompanyName", company.name);
        heading = Utility.replaceXmlDataTag(heading, "CompanyAddress1", company.address1);
        heading = Utility.replaceXmlDataTag(heading, "CompanyAddress2", company.address2);
        heading = Utility.replaceXmlDataTag(heading, "CompanyCity", company.city);
        heading = Utility.replaceXmlDataTag(heading, "CompanyState", company.state);
        heading = Utility.replaceXmlDataTag(heading, "CompanyZip", company.zip);
        heading = Utility.replaceXmlDataTag(heading, "CompanyPhone", company.phone);

        if (order1.dateInvoiced != null) {
            heading = Utility.replaceXmlDataTag(heading, "ReceiptDateTime", dateFormatter2.format(order1.dateInvoiced));
        } else {
            heading = Utility.replaceXmlDataTag(heading, "ReceiptDateTime", dateFormatter2.format(new Timestamp((new Date()).getTime())));
        }
        heading = Utility.replaceXmlDataTag(heading, "TransactionNumber", order1.orderNumber + "");

        heading = Utility.replaceXmlDataTag(heading, "Server", order1.user);
        heading = Utility.replaceXmlDataTag(heading, "Till", order1.shift);

        // Without a table the table block is dropped and the order id is shown if there is one;
        // with a table the order id block is dropped.
        if (order1.table == null || order1.table.isEmpty()) {
            heading = Utility.replaceXmlBlock(heading, "TableBlock", "");
            if (order1.orderId != null && !order1.orderId.isEmpty()) {
                heading = Utility.replaceXmlDataTag(heading, "OrderId", order1.orderId);
            } else {
                heading = Utility.replaceXmlBlock(heading, "OrderIdBlock", "");
            }
        } else {
            heading = Utility.replaceXmlDataTag(heading, "TableName", order1.table);
            heading = Utility.replaceXmlBlock(heading, "OrderIdBlock", "");
        }

        // guestCount of zero or less counts as one guest.
        int guests = 1;
        if (order1.guestCount > 0) {
            guests = order1.guestCount;
        }

        String sFoodService = null;

        if (core.getRemoveFoodService()) {
            sFoodService = Utility.replaceXmlBlock(heading, "FoodServiceHeaderBlock", "");
        } else {
            String tempString = Utility.getXmlBlock("FoodServiceHeaderBlock", heading);
            tempString = Utility.replaceXmlDataTag(tempString, "GuestCount", guests + "");
            if (order1.table != null && !order1.table.isEmpty()) {
                tempString = Utility.replaceXmlDataTag(tempString, "TableName", order1.table);
            } else {
                tempString = Utility.replaceXmlBlock(tempString, "TableBlock", "");
            }
            sFoodService = Utility.replaceXmlBlock(heading, "FoodServiceHeaderBlock", tempString);
        }
        // From here on, heading holds the whole template with the filled-in Heading block put
        // back, so later tags and blocks are found anywhere in the document.
        heading = Utility.replaceXmlBlock(templateString, "Heading", sFoodService);

        String bill2;
        // The customer block is taken from the full template, after the heading has been merged
        // back in.
        bill2 = bill2 = Utility.getXmlBlock("CustomerBlock", heading);
        if (order1.customer == null) {
            heading = Utility.replaceXmlBlock(heading, "CustomerBlock", "");
        } else {
            String customerName;
            customerName = order1.customer.companyName.trim();
            // A customer with no company name is shown by first, middle and last name.
            if (customerName.isEmpty()) {
                customerName = order1.customer.first + " " + order1.customer.middle + " " + order1.customer.last;
            }
            if (rps.printCompanyName) {
                bill2 = Utility.replaceXmlDataTag(bill2, "CustomerCompany", order1.customer.companyName.trim());
            } else {
                bill2 = Utility.replaceXmlDataTag(bill2, "CustomerCompany", "");
            }
            if (rps.printCustomerName) {
                bill2 = Utility.replaceXmlDataTag(bill2, "CustomerName", customerName);
            } else {
                bill2 = Utility.replaceXmlDataTag(bill2, "CustomerName", "");
            }
            if (rps.printCustomerContact) {
                bill2 = Utility.replaceXmlDataTag(bill2, "CustomerContact", order1.customer.contact);
            } else {
                bill2 = Utility.replaceXmlDataTag(bill2, "CustomerContact", "");
            }
            if (rps.printCustomerAddress) {
                bill2 = Utility.replaceXmlDataTag(bill2, "CustomerAddress1", order1.customer.address1);
                bill2 = Utility.replaceXmlDataTag(bill2, "CustomerAddress2", order1.customer.address2);
                bill2 = Utility.replaceXmlDataTag(bill2, "CustomerCity", order1.customer.city);
                bill2 = Utility.replaceXmlDataTag(bill2, "CustomerState", order1.customer.state);
                bill2 = Utility.replaceXmlDataTag(bill2, "CustomerZip", order1.customer.zip);
                bill2 = Utility.replaceXmlDataTag(bill2, "CustomerCountry", order1.customer.country);
            } else {

                bill2 = Utility.replaceXmlDataTag(bill2, "CustomerAddress1", "");
                bill2 = Utility.replaceXmlDataTag(bill2, "CustomerAddress2", "");
                bill2 = Utility.replaceXmlDataTag(bill2, "CustomerCity", "");
                bill2 = Utility.replaceXmlDataTag(bill2, "CustomerState", "");
                bill2 = Utility.replaceXmlDataTag(bill2, "CustomerZip", "");
                bill2 = Utility.replaceXmlDataTag(bill2, "CustomerCountry", "");

            }

            if (rps.printCustomerPhone) {
                bill2 = Utility.replaceXmlDataTag(bill2, "CustomerPhone", order1.customer.phone);
            } else {
                bill2 = Utility.replaceXmlDataTag(bill2, "CustomerPhone", "");
            }

            heading = Utility.replaceXmlBlock(heading, "CustomerBlock", bill2);

        }

        double subtotal_number = order1.total;

        DecimalFormat df = getCurrencyFormat(rps);

        // One line per guest, each taking an even share of the remaining order total
        StringBuilder lineItemString = new StringBuilder();
        String lineItem = Utility.getXmlBlock("LineItemBlock", heading);
        String tempXml;
        for (int i=0; i < guests; i++) {
            tempXml = Utility.replaceXmlDataTag(lineItem, "LineItemCode", "");
            tempXml = Utility.replaceXmlDataTag(tempXml, "LineItemDescription", itemName);
            tempXml = Utility.replaceXmlDataTag(tempXml, "LineItemAltDescription", itemName);
            tempXml = Utility.replaceXmlDataTag(tempXml, "LineItemTotal", "");
            tempXml = Utility.replaceXmlDataTag(tempXml, "LineItemTaxCode", "");

            // Each line takes the remaining total divided by the guests still unserved, so the
            // last line takes whatever is left and the lines add up to the order total. For
            // example, 1.00 over 3 guests gives 0.33 first, and the remaining 0.67 is split over
            // the other two. guests is at least 1, so the divisor is never zero.
            double dValue = Math.round(((subtotal_number/(guests-i)) * 100)) / 100D;
            tempXml = Utility.replaceXmlDataTag(tempXml, "LineItemTotalIncludingVat", df.format(dValue));
            subtotal_number = subtotal_number - dValue;
            tempXml = Utility.replaceXmlBlock(tempXml, "LineItemQuantityBlock", "");
            tempXml = Utility.replaceXmlBlock(tempXml, "LineItemOriginalBlock", "");
            tempXml = Utility.replaceXmlBlock(tempXml, "LineItemChoiceBlock", "");
            tempXml = Utility.replaceXmlBlock(tempXml, "LineItemSerialNumberBlock", "");

            lineItemString.append(tempXml);
        }

        heading = Utility.replaceXmlBlock(heading, "LineItemSkuBlock", "");
        heading = Utility.replaceXmlBlock(heading, "LineItemBlock", lineItemString.toString());
        heading = Utility.replaceXmlDataTag(heading, "ItemCount", guests + "");

        heading = Utility.replaceXmlDataTag(heading, "Subtotal", "");
        heading = Utility.replaceXmlBlock(heading, "DiscountBlock", "");

        // The date, number and server tags were filled earlier only inside the Heading block; this
        // fills any copies of them elsewhere in the template.
        if (order1.dateInvoiced != null) {
            heading = Utility.replaceXmlDataTag(heading, "ReceiptDateTime", dateFormatter2.format(order1.dateInvoiced));
        } else {
            heading = Utility.replaceXmlDataTag(heading, "ReceiptDateTime", dateFormatter2.format(new Timestamp((new Date()).getTime())));
        }
        heading = Utility.replaceXmlDataTag(heading, "TransactionNumber", order1.orderNumber + "");

        heading = Utility.replaceXmlDataTag(heading, "Server", order1.user);
        heading = Utility.replaceXmlDataTag(heading, "Vat1Amount", "");
        heading = Utility.replaceXmlDataTag(heading, "Vat2Amount", "");

        heading = Utility.replaceXmlDataTag(heading, "Subtotal", "");

        heading = Utility.replaceXmlBlock(heading, "TaxBlock", "");

        heading = Utility.replaceXmlBlock(heading, "AutoGratuityBlock", "");

        heading = Utility.replaceXmlBlock(heading, "TotalBlock", "");

        heading = Utility.replaceXmlBlock(heading, "LoyaltyBlock", "");

        heading = Utility.replaceXmlBlock(heading, "TenderBlock", "");

        heading = Utility.replaceXmlBlock(heading, "SubtotalBlock", "");

        heading = Utility.replaceXmlBlock(heading, "CreditCardTenderBlock", "");

        String cardSlip = Utility.getXmlBlock("ReceiptNumberBlock", heading);
        if (order1.receiptNumber > 0) {
            cardSlip = Utility.replaceXmlDataTag(cardSlip, "InvoiceLabel", "");
            cardSlip = Utility.replaceXmlDataTag(cardSlip, "ReceiptLabel", core.getLiteral("Receipt Number"));
            cardSlip = Utility.replaceXmlDataTag(cardSlip, "ReceiptNumber", order1.receiptNumber + "");
            heading = Utility.replaceXmlBlock(heading, "ReceiptNumberBlock", cardSlip);
        } else {
            heading = Utility.replaceXmlBlock(heading, "ReceiptNumberBlock", "");
        }

        heading = Utility.replaceXmlBlock(heading, "ReceiptFooter", "");

        heading = Utility.replaceXmlDataTag(heading, "Message", rps.invoiceMessage);
        heading = Utility.replaceXmlBlock(heading, "CustomerAccountSlipTotalBlock", "");

        heading = Utility.replaceXmlBlock(heading, "CardSlipHeading", "");
        heading = Utility.replaceXmlBlock(heading, "CardSlipTotalBlock", "");
        heading = Utility.replaceXmlBlock(heading, "StoreCreditSlipTotalBlock", "");

        return heading;
    }

    private DecimalFormat getCurrencyFormat(ReceiptPrintSetup rps) {
        // Any receiptCurrencyDecimalNumber outside 1 to 4 falls back to two decimals. The negative
        // subpattern carries no currency literal, so with "$" 12.5 prints as "$12.50" and -12.5 as
        // "-12.50".
        DecimalFormat df = new DecimalFormat(core.getLiteral("$") + "#0.00;-#0.00");

        switch (rps.receiptCurrencyDecimalNumber) {

            case 1:
                df = new DecimalFormat(core.getLiteral("$") + "#0.0;-#0.0");
                break;
            case 2:
                df = new DecimalFormat(core.getLiteral("$") + "#0.00;-#0.00");
                break;
            case 3:
                df = new DecimalFormat(core.getLiteral("$") + "#0.000;-#0.000");
                break;
            case 4:
                df = new DecimalFormat(core.getLiteral("$") + "#0.0000;-#0.0000");
                break;
        }

        return df;

    }

    private DecimalFormat getQuantityFormat(ReceiptPrintSetup rps) {
        // Any receiptQuantityDecimalNumber outside 1 to 4 falls back to one decimal.
        DecimalFormat df = new DecimalFormat("#0.0;-#0.0");

        switch (rps.receiptQuantityDecimalNumber) {

            case 1:
                df = new DecimalFormat("#0.0;-#0.0");
                break;
            case 2:
                df = new DecimalFormat("#0.00;-#0.00");
                break;
            case 3:
                df = new DecimalFormat("#0.000;-#0.000");
                break;
            case 4:
                df = new DecimalFormat("#0.0000;-#0.0000");
                break;
        }

        return df;

    }

    public int getType() {
        return 10;
    }

}
