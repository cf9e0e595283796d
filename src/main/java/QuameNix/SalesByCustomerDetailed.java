package QuameNix;

import MilaRa.CustomerReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Lists, per customer, the merged line items bought in the chosen range, filled from the
 * sales_by_customer_detailed template. Call setByReset or setByDates and optionally
 * setCustomerCode, then loadData, then getReportHtml.
 */
public class SalesByCustomerDetailed implements CustomerReportObject {
    static final String template = "sales_by_customer_detailed";
    ServerCore core = null;             // this class' instance of ServerCore object
    Socket socket = null;

    ReceiptPrintSetup companyInfo = null;
    Vector<Transaction> transactions = null;
    boolean byReset = false;            // byReset or byDates
    Timestamp fromDate = null;          // range of dates
    Timestamp thruDate = null;

    Reset reset = null;
    String html = "";                   // will be the report html when function returns
    boolean export = false;             // export = true, normal = false
    String reportFileName = "";         // filename of the completed report html
    String customerCode = "";           // the customer
    // countryCode is used to identify the store's country
    String countryCode = "";

    ///////////////////////////////////
    // Implements interface CustomerReportObject
    ///////////////////////////////////

    @Override
    public void initialize(ServerCore serverCore, Socket clientSocket, boolean exportReport) {
        core = serverCore;
        socket = clientSocket;
        export = exportReport;
        countryCode = core.getCountry();
    }

    @Override
    public String getReportFileName() {
        return reportFileName;
    }

    @Override
    public void setByReset(Reset r) {
        // Only the reset is kept; fromDate and thruDate are left as they were, and the range text
        // is built from the reset's till and sequence.
        reset = r;
        byReset = true;
    }

    @Override
    public void setByDates(Timestamp f, Timestamp t) {
        fromDate = f;
        thruDate = t;
        byReset = false;
    }



    @Override
    public void setCustomerCode(String cc) {
        customerCode = cc;
    }

    @Override
    public void loadData() {
        companyInfo = core.getReceiptPrintSetup();
        // Listing transaction data in this report
        TransactionReportOptions options = new TransactionReportOptions();
        options.fromDate = fromDate;
        options.thruDate = thruDate;
        options.reset = reset;
        options.customerCode = customerCode;
        transactions = core.getTransactionData(options);
        // Sorting needs a non-null customerCode on every transaction, since compareToIgnoreCase is
        // called on it.
        Collections.sort(transactions, new TransactionByCustomerCompare());// sort by CustomerCode

    }

    public class TransactionByCustomerCompare implements  Comparator{
        @Override
        public int compare(Object o1, Object o2){
            // The match is on the exact class, so an instance of any other class compares equal to
            // everything.
            if(! (o1.getClass()).equals(Transaction.class)) return 0; // Paranoia
            if(! (o2.getClass()).equals(Transaction.class)) return 0;

            String c1 = ((Transaction)o1).customerCode;
            String c2 = ((Transaction)o2).customerCode;

            return c1.compareToIgnoreCase(c2); // if equal, returns 0;
        }
    }

    public class LineItemByCategoryCompare implements  Comparator{
        @Override
        public int compare(Object o1, Object o2){
            if(! (o1.getClass()).equals(LineItem.class)) return 0; // Paranoia
            if(! (o2.getClass()).equals(LineItem.class)) return 0;

            // Orders by category and then by item id, both ignoring case; both fields must be
            // non-null.
            String c1 = ((LineItem)o1).itemCategory;  // sort by Item Category
            String c2 = ((LineItem)o2).itemCategory;
            int compare = c1.compareToIgnoreCase(c2);
            if(compare!= 0) return compare;

            c1 = ((LineItem)o1).itemId; // if same category, then sort by ItemCode
            c2 = ((LineItem)o2).itemId;

            return c1.compareToIgnoreCase(c2); // if equal, returns 0;
        }
    }

    @Override
    public boolean getReportHtml(){  // returns false if can't get html string from template file
        // we may have no transactions

        if(transactions == null || transactions.isEmpty()) {
            // A null or empty result becomes an empty vector, so the loops below run zero times
            // and the report still renders with no customers.
            transactions = new Vector<Transaction>();
        }

        // get tmpl and fill in the tags
        if(export) html = core.getWebServer().getTemplateHtml(template+".tml"); // for XML
        else html = core.getWebServer().getTemplateHtml(template+".tmpl"); // for regular report
        if (html == null) return false;   // error!

        if(export){
            String ReportStylesBlock = core.getWebServer().getReportStylesXml();
            html = Utility.replaceDataTag(html, "ReportStylesBlock", ReportStylesBlock);
        }

        // html (or xml) has been loaded with the template html file
        // replace the <@TAG@> in html with actual data

        String dateRun = new SimpleDateFormat(core.getWebServer().getDateFormat()).format(new Date());
        html = Utility.replaceDataTag(html, "DateRun", dateRun);

        SimpleDateFormat sdf = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
        String Range;
        if (byReset) {
            Range = "For Till " + reset.till + " Sequence " + reset.sequence;
        } else { // by date
            // fromDate and thruDate must be non-null here.
            Range = "From " + sdf.format(fromDate) + " Through " + sdf.format(thruDate);;
        }
        html = Utility.replaceDataTag(html, "Range", Range);

        String thisBlock;

        // TransactionBlock

        String testBlock = Utility.getDataBlockContents("TransactionBlock", html);
        // Blocks are copied from html before it is rewritten; LineItemsBlock must sit inside
        // CustomerBlock, since it is replaced within each customer row below.
        String CustomerBlock = Utility.getDataBlockContents("CustomerBlock", html);  // for customer block
        String LineItemsBlock = Utility.getDataBlockContents("LineItemsBlock", html);  // for line item block
        String TaxesBlock = Utility.getDataBlockContents("TaxesBlock", html);

        String DateFormat = Utility.getDataBlockContents("DateFormat", html);
        // Each setting block is read first and then removed, so its text does not appear in the
        // report.
        html   = Utility.replaceBlock(html, "DateFormat", "");  // erase empty block

            String CurrencyFormat = Utility.getDataBlockContents("CurrencyFormat", html);
            html   = Utility.replaceBlock(html, "CurrencyFormat", "");  // erase empty block

            String PriceFormat = Utility.getDataBlockContents("PriceFormat", html);
            html   = Utility.replaceBlock(html, "PriceFormat", "");  // erase empty block

        String QuantityFormat = Utility.getDataBlockContents("QuantityFormat", html);
            html   = Utility.replaceBlock(html, "QuantityFormat", "");  // erase empty block

            String TaxableText = Utility.getDataBlockContents("TaxableText", html);
            html   = Utility.replaceBlock(html, "TaxableText", "");  // erase empty block

            String NontaxableText = Utility.getDataBlockContents("NontaxableText", html);
            html   = Utility.replaceBlock(html, "NontaxableText", "");  // erase empty block

            String NegativeColor = Utility.getDataBlockContents("NegativeColor", html);
            html   = Utility.replaceBlock(html, "NegativeColor", "");  // erase empty block
            // DiscountColor and IncreaseColor are removed without being read.
            html   = Utility.replaceBlock(html, "DiscountColor", "");  // erase empty block

            String PositiveColor = Utility.getDataBlockContents("PositiveColor", html);
            html   = Utility.replaceBlock(html, "PositiveColor", "");  // erase empty block
            html   = Utility.replaceBlock(html, "IncreaseColor", "");  // erase empty block


        if (companyInfo != null)
            html = Utility.replaceDataTag(html, "CompanyName", companyInfo.companyName);
        else html = Utility.replaceDataTag(html, "CompanyName", "");
        if (companyInfo != null)
            html = Utility.replaceDataTag(html, "CompanyAddress1", companyInfo.companyAddress1);
        else html = Utility.replaceDataTag(html, "CompanyAddress1", "");
        if (companyInfo != null)
            html = Utility.replaceDataTag(html, "CompanyAddress2", companyInfo.companyAddress2);
        else html = Utility.replaceDataTag(html, "CompanyAddress2", "");
        if (companyInfo != null)
            html = Utility.replaceDataTag(html, "CompanyCity", companyInfo.companyCity);
        else html = Utility.replaceDataTag(html, "CompanyCity", "");
        if (companyInfo != null)
            html = Utility.replaceDataTag(html, "CompanyState", companyInfo.companyState);
        else html = Utility.replaceDataTag(html, "CompanyState", "");
        if (companyInfo != null)
            html = Utility.replaceDataTag(html, "CompanyZip", companyInfo.companyZip);
        else html = Utility.replaceDataTag(html, "CompanyZip", "");


        SimpleDateFormat sdf2 = new SimpleDateFormat(DateFormat);
        DecimalFormat currency = new DecimalFormat(CurrencyFormat);
        DecimalFormat quantity = new DecimalFormat(QuantityFormat);
        DecimalFormat prices = new DecimalFormat(PriceFormat);
        StringBuilder allBlocks = new StringBuilder();
        int  numTransactions = transactions.size();
        // Keys are "code - name", so one customer code seen with two different names gives two
        // separate groups.
        Hashtable<String, ArrayList> customerLineItems = new Hashtable();

        // create a hash of customers with linked list of all of their lineItems.
        for(int i = 0; i < numTransactions; ++i) { // for all the transactions
            Transaction redundantTransaction = transactions.get(i);

            // Transactions without a customer code are left out of every group.
            if( redundantTransaction.customerCode == null || redundantTransaction.customerCode.isEmpty() ) {
                continue; // allow only real customers
            }
            else {
                String customerCode = redundantTransaction.customerCode;
                // The company name is used when present, else the full name; e.g. code "C100" with
                // company "Acme" gives the key "C100 - Acme".
                if(redundantTransaction.companyName.isEmpty()) customerCode += " - "+redundantTransaction.fullName;
                else customerCode += " - "+redundantTransaction.companyName;

                ArrayList<LineItem> matchingLineItems = customerLineItems.get(customerCode);
                if( matchingLineItems == null){               // just put the new reference in
                    // The first transaction's own lineItems list becomes the group list, so addAll
                    // below grows that transaction's list as well.
                    customerLineItems.put(customerCode, redundantTransaction.lineItems);
                }else {
                    ArrayList<LineItem> newItems = redundantTransaction.lineItems;
                    matchingLineItems.addAll(newItems);
                }
            }

        }

        // enumerate the customer keys
        ArrayList<String> sortedKeys = new ArrayList<String>(customerLineItems.keySet());
        Collections.sort(sortedKeys, String.CASE_INSENSITIVE_ORDER); // keep customer code order
        Enumeration<String> e = Collections.enumeration(sortedKeys); // list of strings

        // loop through the customers
        while(e.hasMoreElements()){
            String customerCode = e.nextElement();
            String customerRow = Utility.replaceDataTag(CustomerBlock, "CustomerCode", customerCode);

            ArrayList<LineItem> matchingLineItems = customerLineItems.get(customerCode);

            // build the combined lines for customer
            StringBuilder lineItemBlock = new StringBuilder();
            int numLineItems;
            numLineItems = matchingLineItems.size();
            // Lines with the same itemId are merged into the first LineItem seen; e.g. quantities
            // 2 and 1 with totals 6.00 and 1.50 give quantity 3 and total 7.50. That object is the
            // one held by the transaction, so its fields change too.
            Hashtable lineItemList = new Hashtable();

                for(int j = 0;j < numLineItems; j++){ // for all the line items
                    LineItem thisLineItem = matchingLineItems.get(j);

                    if (! lineItemList.containsKey(thisLineItem.itemId)) {
                        lineItemList.put(thisLineItem.itemId, thisLineItem);
                    } else {
                        LineItem matchingItem = (LineItem) lineItemList.get(thisLineItem.itemId);

                        matchingItem.quantity += thisLineItem.quantity;
                        matchingItem.total += thisLineItem.total;
                        matchingItem.vatGross += thisLineItem.vatGross;
                        matchingItem.vatTax1 += thisLineItem.vatTax1;
                        matchingItem.vatTax2 += thisLineItem.vatTax2;
                    }
                }

            // stuff the hashtable elements into a list to sort by category
            ArrayList lineItemVector = new ArrayList(lineItemList.values());
            // The sort uses the line item's own category, while the Category shown comes from the
            // item record looked up below.
            Collections.sort(lineItemVector, new LineItemByCategoryCompare());

            // loop through the sorted items list, putting them into the lineItemBlock block
            numLineItems = lineItemVector.size();
            for( int j = 0; j < numLineItems; ++j){
                LineItem thisLineItem = (LineItem)lineItemVector.get(j);

                thisBlock = LineItemsBlock; // from earlier extraction, put in a new string
                thisBlock = Utility.replaceDataTag(thisBlock, "ItemCode", thisLineItem.itemId);

                // An item must exist for this code, since its description and category are read
                // from it directly.
                Item item = core.getItemByCode(thisLineItem.itemId);

                thisBlock = Utility.replaceDataTag(thisBlock, "ItemDescription", item.description);
                thisBlock = Utility.replaceDataTag(thisBlock, "Category", item.itemCategory);
                String tagText = quantity.format(thisLineItem.quantity);
                thisBlock = Utility.replaceDataTag(thisBlock, "Qty", tagText);
                tagText = currency.format(thisLineItem.total);
                thisBlock = Utility.replaceDataTag(thisBlock, "Amount", tagText);

                lineItemBlock.append(thisBlock);
            }

            // insert the data block in
            thisBlock = Utility.replaceBlock(customerRow, "LineItemsBlock", lineItemBlock.toString());
            allBlocks.append(thisBlock);  // line appended to string


        }

        double totalTaxable = 0;
        double totalTax = 0;
        double totalNontaxable = 0;
        double grandTotal = 0;
        html = Utility.replaceDataTag(html, "ReportTaxableTotal", currency.format(totalTaxable));
        html = Utility.replaceDataTag(html, "ReportNontaxableTotal", currency.format(totalNontaxable));
        html = Utility.replaceDataTag(html, "ReportTaxTotal", currency.format(totalTax));
        html = Utility.replaceDataTag(html, "ReportTotal", currency.format(grandTotal));

        // error message
        html = Utility.replaceBlock(html, "CustomerBlock", allBlocks.toString());      // replace the data block with all the lines;
        String tagText = "";
        html = Utility.replaceDataTag(html, "Errors", tagText);     // fill in any error messages

        // write the report to the desktop
        if(!export) {
            // The response is sent before the file is written, so a failed write does not change
            // what the client receives.
            core.getWebServer().sendHtmlResponse(socket, html, true, true);
            reportFileName = core.getWebServer().getReportPath() +this.template +".html"; // for desktop
            Writer out = null;
            try {
                out = new BufferedWriter(
                        new OutputStreamWriter(
                                new FileOutputStream(reportFileName), "UTF-8"));
                try {

                    out.write(html);

                } finally {
                    out.close();
                }
            } catch (Exception ux) {
            }
        }
        else {
            // An export is written as .xml under the report path.
            if(export) reportFileName = core.getWebServer().getReportPath() + this.template +".xml"; // for www
            else reportFileName = core.getWebServer().getReportPath() + this.template +".html"; // for desktop
            try { Utility.writeXml(reportFileName, html); } // update the report html file
            catch(IOException ie) { core.raiseException(ie);}
        }
        return true;
    } // end getReportHtml()



}// end class SalesByCustomerDetailed
