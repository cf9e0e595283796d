/*
 * Builds a sales report that groups transaction line items by user and, within each user, by item
 * type. It fills an HTML template, or an export template, with those totals and writes the result
 * to a report file. Callers run initialize first, then setByReset or setByDates, then loadData,
 * then getReportHtml; each step reads fields the one before it set. getReportHtml flattens the
 * loaded transactions into line items and sorts them. It then walks them once, building per-type
 * totals in a Hashtable that it flushes into a user block each time the user id changes.
 * Non-export reports are also sent over the stored socket.
 */
package QuameNix;

import MilaRa.ReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;

import java.io.IOException;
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
 * Report object whose fields carry state from the setters and loadData into getReportHtml, so one
 * instance holds one report's settings at a time.
 */
public class SalesByUserByType implements ReportObject {

    /**
     * Base name shared by the template files (.tml for export, .tmpl otherwise) and the output
     * file (.xml or .html).
     */
    static final  String template = "sales_by_user_by_type";

    ServerCore core = null;
    Socket socket = null;
    ReceiptPrintSetup companyInfo = null;
    /**
     * Transactions returned by core.getTransactionData; stays null until loadData runs.
     */
    Vector transactions = null;
    /**
     * Picks which range text getReportHtml prints: the reset's till and sequence when true, the
     * from/thru dates when false.
     */
    boolean byReset = false;
    Timestamp fromDate = null;
    Timestamp thruDate = null;
    Reset reset = null;
    /**
     * Working template text; each replaceDataTag or replaceBlock call in getReportHtml returns a
     * new string that is stored back here.
     */
    String html = "";
    boolean export = false;
    /**
     * Empty until getReportHtml has written a file.
     */
    String reportFileName = "";
    boolean showItemDetails = false;

    /**
     * Intialize the object
     * @param core The core object
     * @param socket The socket to send the report to
     * @param export If true, this is an export report
     */
    public void initialize(ServerCore core, Socket socket, boolean export)
    {
        this.core = core;
        this.socket = socket;
        this.export = export;
    }

    /**
     * Get the report file name
     * @return the path of the last written report file
     */
    public String getReportFileName() {
        return reportFileName;
    }

    /**
     * Set the till/sequence to report on
     * @param reset
     */
    public void setByReset(Reset reset)
    {
        this.reset = reset;
        // Setting a reset does not clear fromDate and thruDate; only this flag decides which range
        // is printed.
        byReset = true;
    }

    /**
     * Set the from/thru dates
     * @param fromDate
     * @param thruDate
     */
    public void setByDates(Timestamp fromDate, Timestamp thruDate)
    {
        this.fromDate = fromDate;
        this.thruDate = thruDate;
        // The stored reset is kept, and loadData still passes it to the options alongside the
        // dates.
        byReset = false;
    }

    /**
     * Set whether to show item details
     * @param showItemDetails
     */
    public void setShowItemDetails(boolean showItemDetails)
    {
        this.showItemDetails = showItemDetails;
    }

    /**
     * Load report data for the report
     */
    public void loadData()
    {
        companyInfo = core.getReceiptPrintSetup();
        TransactionReportOptions options = new TransactionReportOptions();
        options.fromDate = this.fromDate;
        options.thruDate = this.thruDate;
        options.reset = this.reset;
        // All three filters (fromDate, thruDate, reset) go into the options whatever byReset says.
        transactions = core.getTransactionData(options);
    }

    /**
     * Build the sales by user by type report, send it or write it as an export
     * @return false if the template could not be loaded
     */
    public boolean getReportHtml()
    {
        // If loadData was never called, or found nothing, an empty vector is used, so the report
        // still renders with a single blank user block.
        if (transactions == null || transactions.isEmpty())
        {
            transactions = new Vector();
        }
        ArrayList lineItems = new ArrayList();
        int i = 0;
        int count = transactions.size();
        // Flattens every transaction's line items into one list, so all later totals are per line
        // item rather than per transaction.
        for (i=0; i<count; i++) {
            Transaction trans = (Transaction)transactions.get(i);
            lineItems.addAll(trans.lineItems);
        }
        // The grouping loop below starts a new user block whenever userId changes (ignoring case),
        // so it relies on this sort leaving each user's items next to each other.
        Collections.sort(lineItems, new ItemUserCompare());
        // Get template
        if (export)
        {
            html = core.getWebServer().getTemplateHtml(template + ".tml");
        }
        else
        {
            html = core.getWebServer().getTemplateHtml(template + ".tmpl");
        }
        // No template found
        if (html == null) return false;
        // Only export output gets the shared report styles put into the template.
        if (export)
        {
            String reportStylesXml = core.getWebServer().getReportStylesXml();
            html = Utility.replaceDataTag(html, "ReportStylesBlock", reportStylesXml);
        }
        // Report date run
        SimpleDateFormat formatter = new SimpleDateFormat(core.getWebServer().getDateFormat());
        String dateRun = formatter.format(new Date());
        html = Utility.replaceDataTag(html, "DateRun", dateRun);
        // Set the report range
        formatter = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
        String range = "";
        if (byReset)
        {
            range = "For Till " + reset.till + " Sequence " + reset.sequence;
        }
        else
        {
            // Dates use the web server's date-time pattern here, while DateRun above uses its
            // plain date pattern.
            range = "From " + formatter.format(fromDate) + " Through " + formatter.format(thruDate);
        }
        html = Utility.replaceDataTag(html, "Range", range);
        // Get rid of empty blocks if not showing item details
        String itemDetailHeadersBlock = "ItemDetailsHeaders";
        // Both item-detail blocks are read before either is replaced, because the replacement
        // depends on showItemDetails.
        String itemDetailHeadersContents = Utility.getDataBlockContents(itemDetailHeadersBlock, html);
        String itemDetailBlock = "ItemDetailsColumns";
        String itemDetailContents = Utility.getDataBlockContents(itemDetailBlock, html);
        // With details on, each block is replaced by its own contents, so the columns stay; with
        // details off, both are replaced by an empty string.
        if (showItemDetails)
        {
            html = Utility.replaceBlock(html, itemDetailHeadersBlock, itemDetailHeadersContents);
            html = Utility.replaceBlock(html, itemDetailBlock, itemDetailContents);
        }
        else
        {
            html = Utility.replaceBlock(html, itemDetailBlock, "");
            html = Utility.replaceBlock(html, itemDetailHeadersBlock, "");
        }
        // Get blocks
        String userBlock = "UserBlock";
        String userBlockContents = Utility.getDataBlockContents(userBlock, html);
        String typeBlock = "TypeBlock";
        String typeBlockContents = Utility.getDataBlockContents(typeBlock, html);
        String itemDetailsBlock = "ItemDetailsBlock";
        // The per-item row template is taken from inside the type block, not from the whole page,
        // because it repeats once per item inside each type.
        String itemDetailsBlockContents = Utility.getDataBlockContents(itemDetailsBlock, typeBlockContents);
        String formatBlock = "DateFormat";
        // Each format pattern is read from its template block and the block is then removed, so
        // the patterns are not left in the output.
        String formatBlockContents = Utility.getDataBlockContents(formatBlock, html);
        String dateFormat = formatBlockContents;
        formatBlock = "DayFormat";
        html = Utility.replaceBlock(html, "DateFormat", "");
        formatBlockContents = Utility.getDataBlockContents(formatBlock, html);
        String dayFormat = formatBlockContents;
        formatBlock = "HourFormat";
        html = Utility.replaceBlock(html, "DayFormat", "");
        formatBlockContents = Utility.getDataBlockContents(formatBlock, html);
        String hourFormat = formatBlockContents;
        formatBlock = "CurrencyFormat";
        html = Utility.replaceBlock(html, "HourFormat", "");
        formatBlockContents = Utility.getDataBlockContents(formatBlock, html);
        String currencyFormat = formatBlockContents;
        formatBlock = "PriceFormat";
        html = Utility.replaceBlock(html, "CurrencyFormat", "");
        formatBlockContents = Utility.getDataBlockContents(formatBlock, html);
        String priceFormat = formatBlockContents;
        formatBlock = "QuantityFormat";
        html = Utility.replaceBlock(html, "PriceFormat", "");
        formatBlockContents = Utility.getDataBlockContents(formatBlock, html);
        String quantityFormat = formatBlockContents;
        formatBlock = "PercentFormat";
        html = Utility.replaceBlock(html, "QuantityFormat", "");
        formatBlockContents = Utility.getDataBlockContents(formatBlock, html);
        String percentFormat = formatBlockContents;
        html = Utility.replaceBlock(html, "PercentFormat", "");
        // Without receipt setup data, the company tags are still replaced, with empty strings.
        if (companyInfo != null)
        {
            html = Utility.replaceDataTag(html, "CompanyName", companyInfo.companyName);
            html = Utility.replaceDataTag(html, "CompanyAddress1", companyInfo.companyAddress1);
            html = Utility.replaceDataTag(html, "CompanyAddress2", companyInfo.companyAddress2);
            html = Utility.replaceDataTag(html, "CompanyCity", companyInfo.companyCity);
            html = Utility.replaceDataTag(html, "CompanyState", companyInfo.companyState);
            html = Utility.replaceDataTag(html, "CompanyZip", companyInfo.companyZip);
        }
        else
        {
            html = Utility.replaceDataTag(html, "CompanyName", "");
            html = Utility.replaceDataTag(html, "CompanyAddress1", "");
            html = Utility.replaceDataTag(html, "CompanyAddress2", "");
            html = Utility.replaceDataTag(html, "CompanyCity", "");
            html = Utility.replaceDataTag(html, "CompanyState", "");
            html = Utility.replaceDataTag(html, "CompanyZip", "");
        }
        formatter = new SimpleDateFormat(dateFormat);
        formatter = new SimpleDateFormat(dayFormat);
        formatter = new SimpleDateFormat(hourFormat);
        // Currency, quantity, price and percent patterns come from the template blocks read above.
        DecimalFormat currFormat = new DecimalFormat(currencyFormat);
        DecimalFormat qFormat = new DecimalFormat(quantityFormat);
        DecimalFormat pFormat = new DecimalFormat(priceFormat);
        DecimalFormat perFormat = new DecimalFormat(percentFormat);
        // Create summary totals
        Hashtable typeTotals = new Hashtable();
        count = lineItems.size();
        StringBuilder section = new StringBuilder();
        LineItem lineItem = null;
        Item item = null;
        SimpleDateFormat hourFormatter = new SimpleDateFormat("yyyyMMddHH");
        double reportTotal = 0.0;
        // A first pass sums every line item so that each type's percentage can be taken against
        // the whole report. After this loop lineItem holds the last item, or stays null when there
        // are none.
        for (i=0; i<count; i++)
        {
            lineItem = (LineItem)lineItems.get(i);
            reportTotal = reportTotal + lineItem.total;
        }
        // Null until the first item, so the first iteration never counts as a user change.
        String lastUserId = null;
        LineItem li = null;
        i = 0;
        while (i<count) {
            li = (LineItem)lineItems.get(i);
            // Seeds lastUserId with the first item's user, which makes the comparison below equal
            // on that first pass.
            if (lastUserId == null) lastUserId = li.userId;
            if (lineItem == null) lineItem = li;
            // Compared ignoring case, so ids such as "ann" and "ANN" fall into one block. That
            // block is labelled with the first id seen.
            if (li.userId.compareToIgnoreCase(lastUserId) != 0) {
                // Output the previous user's block
                String userBlockHTML =  userBlockContents;
                // lineItem is the previous iteration's item here, so this is the finished user's
                // id, not the new one's.
                userBlockHTML = Utility.replaceDataTag(userBlockHTML, "User", lineItem.userId);
                // Generate type totals block
                ArrayList totals = new ArrayList(typeTotals.values());
                // Sorts types by name, ignoring case, so type order does not depend on Hashtable
                // order.
                Collections.sort(totals, new TypeTotalsCompare());
                int totalsCount = totals.size();
                StringBuilder typeSection = new StringBuilder();
                int b = 0;
                double userTotal = 0.0;
                for (b=0; b<totalsCount; b++)
                {
                    TypeTotal total = (TypeTotal)totals.get(b);
                    String typeBlockHTML = typeBlockContents;
                    typeBlockHTML = Utility.replaceDataTag(typeBlockHTML, "UserType", total.type);
                    typeBlockHTML = Utility.replaceDataTag(typeBlockHTML, "UserTypeTotal", currFormat.format(total.total));
                    // Percent is the type's share of the whole report total, not of the user's
                    // total: 50 out of a report total of 200 gives 0.25. A zero report total gives
                    // 0.0 instead of dividing by zero.
                    typeBlockHTML = Utility.replaceDataTag(typeBlockHTML, "UserTypePercent", perFormat.format(reportTotal == 0.0 ? 0.0 : total.total / reportTotal));
                    StringBuilder detailsSection = new StringBuilder();
                    if (showItemDetails)
                    {
                        // Item rows come in Hashtable key order, so they are not sorted by code.
                        Enumeration keys = total.itemsCount.keys();
                        while(keys.hasMoreElements()) {
                            String itemCode = (String)keys.nextElement();
                            Integer itemCount = (Integer)total.itemsCount.get(itemCode);
                            // Descriptions are looked up through core for each row, so the same
                            // item code is looked up again under every user and type where it
                            // appears.
                            item = core.getItemByCode(itemCode);
                            String itemDetailsBlockHTML = itemDetailsBlockContents;
                            itemDetailsBlockHTML = Utility.replaceDataTag(itemDetailsBlockHTML, "ItemCode", itemCode);
                            itemDetailsBlockHTML = Utility.replaceDataTag(itemDetailsBlockHTML, "ItemDescription", item.description);
                            itemDetailsBlockHTML = Utility.replaceDataTag(itemDetailsBlockHTML, "ItemCount", String.valueOf(itemCount));
                            detailsSection.append(itemDetailsBlockHTML);
                        }
                    }
                    // The ItemDetailsBlock is still replaced when details are off, with an empty
                    // section, so no row template is left in the output.
                    typeBlockHTML = Utility.replaceBlock(typeBlockHTML, itemDetailsBlock, detailsSection.toString());
                    typeSection.append(typeBlockHTML);
                    userTotal = userTotal + total.total;
                }
                // userTotal is the sum of this user's type totals, which equals the sum of that
                // user's line items.
                userBlockHTML = Utility.replaceDataTag(userBlockHTML, "UserTotal", currFormat.format(userTotal));
                userBlockHTML = Utility.replaceBlock(userBlockHTML, typeBlock, typeSection.toString());
                section.append(userBlockHTML);
                // Resets the type totals only after the previous user is output; the current item
                // li is then added to the new, empty table below.
                typeTotals = new Hashtable();
            }// End user changed routine
            // Falls through from the user-change branch, so the item that caused the change is
            // counted under the new user.
            TypeTotal total = (TypeTotal)typeTotals.get(li.itemType);
            if (total == null) {
                total = new TypeTotal();
            }
            total.total = total.total + li.total;
            total.type = li.itemType;
            // Counts how many line items carry each itemId; quantities on the line items are not
            // used, so two lines of the same item count as 2.
            Integer typeCount = (Integer)total.itemsCount.get(li.itemId);
            if (typeCount == null) {
                typeCount = 0;
            }
            typeCount++;
            total.itemsCount.put(li.itemId, typeCount);
            // Puts the total back into the table, which is needed when it was newly created above.
            typeTotals.put(li.itemType, total);
            lastUserId = li.userId;
            i++;
            // Remembers this item so the next user change can print its user id.
            lineItem = li;
        }
        // Generate the last user's block
        String userBlockHTML =  userBlockContents;
        String userId = "";
        // With no line items, lineItem stays null and the single block is printed with an empty
        // user and no types.
        if (lineItem != null) userId = lineItem.userId;
        userBlockHTML = Utility.replaceDataTag(userBlockHTML, "User", userId);
        // Generate type totals block
        ArrayList totals = new ArrayList(typeTotals.values());
        Collections.sort(totals, new TypeTotalsCompare());
        int totalsCount = totals.size();
        StringBuilder typeSection = new StringBuilder();
        int b = 0;
        double userTotal = 0.0;
        for (b=0; b<totalsCount; b++)
        {
            TypeTotal total = (TypeTotal)totals.get(b);
            String typeBlockHTML = typeBlockContents;
            typeBlockHTML = Utility.replaceDataTag(typeBlockHTML, "UserType", total.type);
            typeBlockHTML = Utility.replaceDataTag(typeBlockHTML, "UserTypeTotal", currFormat.format(total.total));
            typeBlockHTML = Utility.replaceDataTag(typeBlockHTML, "UserTypePercent", perFormat.format(reportTotal == 0.0 ? 0.0 : total.total / reportTotal));
            StringBuilder detailsSection = new StringBuilder();
            if (showItemDetails)
            {
                Enumeration keys = total.itemsCount.keys();
                while(keys.hasMoreElements()) {
                    String itemCode = (String)keys.nextElement();
                    Integer itemCount = (Integer)total.itemsCount.get(itemCode);
                    item = core.getItemByCode(itemCode);
                    String itemDetailsBlockHTML = itemDetailsBlockContents;
                    itemDetailsBlockHTML = Utility.replaceDataTag(itemDetailsBlockHTML, "ItemCode", itemCode);
                    itemDetailsBlockHTML = Utility.replaceDataTag(itemDetailsBlockHTML, "ItemDescription", item.description);
                    itemDetailsBlockHTML = Utility.replaceDataTag(itemDetailsBlockHTML, "ItemCount", String.valueOf(itemCount));
                    detailsSection.append(itemDetailsBlockHTML);
                }
            }
            typeBlockHTML = Utility.replaceBlock(typeBlockHTML, itemDetailsBlock, detailsSection.toString());
            typeSection.append(typeBlockHTML);
            userTotal = userTotal + total.total;
        }
        userBlockHTML = Utility.replaceDataTag(userBlockHTML, "UserTotal", currFormat.format(userTotal));
        userBlockHTML = Utility.replaceBlock(userBlockHTML, typeBlock, typeSection.toString());
        section.append(userBlockHTML);
        // Substitute and send out the html
        html = Utility.replaceBlock(html, userBlock, section.toString());
        html = Utility.replaceDataTag(html, "ReportTotal", currFormat.format(reportTotal));
        html = Utility.replaceDataTag(html, "Errors", "");
        // Send it
        if (!export)
        {
            // Only non-export reports are sent on the socket; export reports are only written to a
            // file.
            core.getWebServer().sendHtmlResponse(socket, html, true, true);
        }
        // Write the report file
        if (export)
        {
            // The file path is the web server's report path followed by the template name, so each
            // run overwrites the previous file of the same kind.
            reportFileName = core.getWebServer().getReportPath() + template + ".xml";
        }
        else
        {
            reportFileName = core.getWebServer().getReportPath() + template + ".html";
        }
        try {
            Utility.writeXml(reportFileName, html);
        } catch (IOException ex) {
            // A write failure is passed to core.raiseException and the method still returns true.
            core.raiseException(ex);
        }
        // Return
        return true;
    }

    
    /**
     * Running totals for one item type within one user: the summed line totals plus a count per
     * item id.
     */
    class TypeTotal {
   
        public double total;
        public String type;
        /**
         * Keys are item ids and values are Integer counts of the line items seen for each.
         */
        Hashtable itemsCount = new Hashtable();
  
    }

    class TypeTotalsCompare implements Comparator {

        public int compare(Object a, Object b) {
            // Returns 0, meaning equal, when either object is not exactly a TypeTotal, so such
            // objects keep their relative order in the sort.
            if (a.getClass() != TypeTotal.class) return 0;
            if (b.getClass() != TypeTotal.class) return 0;
            String x = ((TypeTotal)a).type;
            String y = ((TypeTotal)b).type;
            // Type names are compared ignoring case, so "Food" and "food" sort as equal.
            return x.compareToIgnoreCase(y);
        }

    }

}
