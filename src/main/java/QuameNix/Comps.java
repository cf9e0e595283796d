/*
 * Builds a report of comps and discounts for either a date range or a till reset. The output is
 * HTML sent back on a socket, or an XML export file. The caller first calls initialize, then picks
 * a range with setByReset or setByDates, then calls loadData to fetch and sort the discounted
 * transactions, and finally calls getReportHtml. getReportHtml fills a template and walks the
 * transactions day by day. It totals comp amounts by comp reason and price discounts by discount
 * reason, and passes each day's tables to writeReasonLines, which writes one line per reason.
 * writeReasonLines reads the date and currency formats from fields, so getReportHtml sets those
 * fields before its first flush.
 */
package QuameNix;

import MilaRa.CompsReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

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
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * State set by initialize and the setters is read later by loadData and getReportHtml, so the
 * calls must come in that order.
 */
public class Comps implements CompsReportObject
{
    /**
     * Base name shared by the template file (comps.tmpl or comps.tml) and the written report file
     * (comps.html or comps.xml).
     */
    static final String template = "comps";

    boolean summarizeByCategory;

    ServerCore core = null;
    Socket socket = null;
    ReceiptPrintSetup companyInfo = null;
    Vector transactions = null;

    /**
     * True after setByReset and false after setByDates; in the shown code it only decides how the
     * Range heading reads.
     */
    boolean byReset = false;
    Timestamp fromDate = null;
    Timestamp thruDate = null;
    Reset reset = null;

    /**
     * Working copy of the template text; each replace step returns a new string that is stored
     * back here.
     */
    String html = "";
    boolean export = false;
    String reportFileName = "";
    boolean showGraphs = false;

    SimpleDateFormat dateFormat = null;
    DecimalFormat currencyFormat = null;
    DecimalFormat quantityFormat = null;
    DecimalFormat priceFormat = null;

    DecimalFormat decimal = new DecimalFormat("#0.00;-#0.00");
      
    /**
     * Must be called first: loadData and getReportHtml dereference core, and export chooses the
     * template, the output file extension and whether a response goes to the socket.
     */
    @Override
    public void initialize(ServerCore core, Socket socket, boolean export)
    {
        this.core = core;
        this.socket = socket;
        this.export = export;
    }
    
    @Override
    public String getReportFileName()
    {
        return(reportFileName);
    }
    
    /**
     * Stores the reset and switches the heading to till and sequence; fromDate and thruDate keep
     * whatever they held before.
     */
    @Override
    public void setByReset(Reset reset)
    {
        this.reset = reset;
        byReset = true;

        return;
    }
    
    /**
     * Stores the date range and switches the heading to dates; any reset set earlier stays in its
     * field and is still passed to the query by loadData.
     */
    @Override
    public void setByDates(Timestamp fromDate, Timestamp thruDate)
    {
        this.fromDate = fromDate;
        this.thruDate = thruDate;
        byReset = false;
        
        return;
    }
    
    @Override
    public void setLocations(String listOfLocations)
    {
    }
   
    @Override
    public void setShowGraphs(boolean showGraphs)
    {
        this.showGraphs = showGraphs;
    }
    
    /**
     * Loads the company header and the transactions for the chosen range; fromDate, thruDate and
     * reset are all copied into the options whichever mode is set.
     */
    @Override
    public void loadData()
    {
        companyInfo = core.getReceiptPrintSetup();
        
        TransactionReportOptions options = new TransactionReportOptions();
        
        options.fromDate = fromDate;
        options.thruDate = thruDate;
        options.reset = reset;
        // Asks only for transactions with discounts; comps are recognised later, per line item, by
        // a non-zero compAmount.
        options.discountsOnly = true;
        
        transactions = core.getTransactionData(options);
        
        // The day grouping in getReportHtml flushes totals whenever the invoice day changes, so it
        // depends on this sort keeping each day's transactions together.
        Collections.sort(transactions, new TransactionDateInvoicedCompare());

        return;
    }
    
    /**
     * Returns false only when the template cannot be loaded; otherwise it returns true, even if
     * writing the file fails, since the IOException is handed to core.raiseException.
     */
    @Override
    public boolean getReportHtml()
    {
        // Lets the method run when loadData was not called or found nothing; the loop then does no
        // work and both report sections are removed.
        if(transactions == null || transactions.isEmpty() == true)
        {
            transactions = new Vector();
        }

        // Export uses the .tml template and gets the report styles block filled in; screen output
        // uses .tmpl.
        if(export == true)
        {
            html = core.getWebServer().getTemplateHtml(template + ".tml");
        }
        else
        {
            html = core.getWebServer().getTemplateHtml(template + ".tmpl");
        }
        
        if(html == null)
        {
            return(false);
        }
        
        if(export == true)
        {
            String reportStylesXml = core.getWebServer().getReportStylesXml();
            
            html = Utility.replaceDataTag(html, "ReportStylesBlock", reportStylesXml);
        }
        
        // The run date and the Date column of each reason line use the web server's date format;
        // the Range heading uses its date-time format.
        SimpleDateFormat dateFormat = new SimpleDateFormat(core.getWebServer().getDateFormat());
        
        String dateRun = dateFormat.format(new Date());
        
        html = Utility.replaceDataTag(html, "DateRun", dateRun);
        
        SimpleDateFormat tempDateFormat = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
        String s = null;
        
        if(byReset == true)
        {
            s = "For Till " + reset.till + " Sequence " + reset.sequence;
        }
        else
        {
            s = "From " + tempDateFormat.format(fromDate) + " Through " + tempDateFormat.format(thruDate);
        }
        
        html = Utility.replaceDataTag(html, "Range", s);
        
        // The ReportTemplate block is taken out of html and kept as a pattern. Its ReasonBlock is
        // filled once per reason per day, and the whole pattern is reused for both the discounts
        // section and the comps section.
        String reportTemplate = Utility.getDataBlockContents("ReportTemplate", html);
        
        html = Utility.replaceBlock(html, "ReportTemplate", "");

        String reasonBlock = Utility.getDataBlockContents("ReasonBlock", reportTemplate);
        String totalsBlock = Utility.getDataBlockContents("TotalsBlock", reportTemplate);
        
        // Format blocks are read for their patterns and then removed, so their text does not
        // appear in the output; the currency, price and quantity patterns become DecimalFormat
        // objects below.
        s = Utility.getDataBlockContents("DateFormat", html);
        html = Utility.replaceBlock(html, "DateFormat", "");

        String currencyFormatString = Utility.getDataBlockContents("CurrencyFormat", html);
        html = Utility.replaceBlock(html, "CurrencyFormat", "");

        String priceFormatString = Utility.getDataBlockContents("PriceFormat", html);
        html = Utility.replaceBlock(html, "PriceFormat", "");

        String quantityFormatString = Utility.getDataBlockContents("QuantityFormat", html);
        html = Utility.replaceBlock(html, "QuantityFormat", "");

        // With no receipt setup, every company tag is still replaced with an empty string so no
        // raw tag is left in the page.
        if(companyInfo != null)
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

        // writeReasonLines reads dateFormat and currencyFormat from fields, so both must be set
        // here, before the loop makes its first flush.
        this.dateFormat = dateFormat;
        
        // The letters yyyy, MM and dd are pattern fields, while the digits, colons and dot are
        // literal text. Each invoice time therefore maps to its day at midnight, in the form that
        // Timestamp.valueOf accepts, which writeReasonLines relies on.
        SimpleDateFormat clipDateFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00.0");
        currencyFormat = new DecimalFormat(currencyFormatString);
        quantityFormat = new DecimalFormat(quantityFormatString);
        priceFormat = new DecimalFormat(priceFormatString);
        
        StringBuilder compLines = new StringBuilder();
        StringBuilder discountLines = new StringBuilder();
        
        // Per-day totals keyed by reason name; writeReasonLines empties them after each flush, so
        // they never hold more than one day.
        Hashtable<String,ReasonTotal> compReasonTotals = new Hashtable<String,ReasonTotal>();
        Hashtable<String,ReasonTotal> discountReasonTotals = new Hashtable<String,ReasonTotal>();
        Hashtable<String,ReasonTotal> tempReasonTotals = new Hashtable<String,ReasonTotal>();
        Hashtable<String,ReasonTotal> grandReasonTotals = new Hashtable<String,ReasonTotal>();
        
        int reportCount = transactions.size();
        int transactionIndex;
        Transaction transaction;
        ArrayList LineItems;
        int count;
        Timestamp dateInvoiced;
        String startDay = null;
        String thisDay = "";
        int itemIndex;
        LineItem lineItem;
        
        ReasonTotal compReasonTotal;
        ReasonTotal discountReasonTotal;
        ReasonTotal grandReasonTotal;
        
        // Whole-report comp count and amount, never reset by the day flush; they fill the comps
        // section's TotalCount and TotalAmount.
        int reasonTotalCount = 0;
        double reasonTotalAmount = 0.0;
        
        Enumeration keys;
        String key;
        
        // Whole-report discount count and amount, kept apart from the comp totals and used for the
        // discounts section's totals.
        int discountGrandTotalCount = 0;
        double discountReasonTotalAmount = 0.0;
        
        // startDay holds the day of the previous transaction; when the current day differs, the
        // previous day's tables are written out under startDay before this transaction's items are
        // added.
        for(transactionIndex = 0; transactionIndex < reportCount; transactionIndex++)
        {
            transaction = (Transaction)transactions.get(transactionIndex);

            LineItems = transaction.lineItems;
            count = LineItems.size();
            
            dateInvoiced = new Timestamp(transaction.dateInvoiced.getTime());
            
            thisDay = clipDateFormat.format(transaction.dateInvoiced);
            
            if(startDay == null)
            {
                startDay = thisDay;
            }
            
            // For example, with items on day A and then day B, reaching the first B transaction
            // writes A's comp and discount lines dated A and clears the tables, so B starts from
            // zero.
            if(thisDay.equals(startDay) == false) // write what we have and reset
            {
                writeReasonLines(compReasonTotals, compLines, reasonBlock, startDay);
                writeReasonLines(discountReasonTotals, discountLines, reasonBlock, startDay);
            }

            for(itemIndex = 0; itemIndex < count; itemIndex++)
            {
                lineItem = (LineItem)LineItems.get(itemIndex);
                
                // A compAmount within 0.0001 of zero counts as not comped, which absorbs
                // floating-point rounding. Such an item is only counted if it has a non-empty
                // discountReason. A comped item is counted only as a comp, even if it also has a
                // discount reason.
                if(lineItem.compAmount <= 0.0001 && lineItem.compAmount >= -0.0001) // Not a comped item?
                {
                    if(lineItem.discountReason != null && lineItem.discountReason.isEmpty() == false)
                    {
                        discountReasonTotal = discountReasonTotals.get(lineItem.discountReason);
                        
                        if(discountReasonTotal == null)
                        {
                            discountReasonTotal = new ReasonTotal();
                            
                            discountReasonTotal.name = lineItem.discountReason;
                        }
                        
                        // The discount is the per-unit price drop times quantity; for example,
                        // originalPrice 5.00, price 4.00 and quantity 3 give 3.00.
                        double discountAmount = (lineItem.originalPrice - lineItem.price);
                        double discountAmountForLineItem = (lineItem.quantity * discountAmount);
                                
                        discountReasonTotal.amount += discountAmountForLineItem;

                        // The count rises by one per line item, not by quantity, so the example
                        // above adds 1 to the count.
                        discountReasonTotal.count += 1;

                        discountReasonTotalAmount += discountAmountForLineItem;
                        
                        discountGrandTotalCount += 1;

                        discountReasonTotals.put(lineItem.discountReason, discountReasonTotal);
                    }
                    
                    continue;
                }

                // Comp totals add compAmount as stored, with no multiplication by quantity, unlike
                // the discount branch.
                compReasonTotal = compReasonTotals.get(lineItem.compReason);
                
                if(compReasonTotal == null)
                {
                    compReasonTotal = new ReasonTotal();
                    
                    compReasonTotal.name = lineItem.compReason;
                }
                
                compReasonTotal.amount += lineItem.compAmount;;
                
                compReasonTotal.count += 1;
                
                reasonTotalAmount += lineItem.compAmount;
                reasonTotalCount += 1;

                compReasonTotals.put(lineItem.compReason, compReasonTotal);
            }
            
            // Every transaction updates startDay, so after the loop thisDay and startDay both name
            // the last day.
            startDay = thisDay;
        }
        
        // Flushes the last day, which the loop never reaches a day change for. With no
        // transactions, thisDay is empty, but the tables are empty too, so no date is parsed.
        writeReasonLines(compReasonTotals, compLines, reasonBlock, thisDay);
        writeReasonLines(discountReasonTotals, discountLines, reasonBlock, thisDay);
        
        // A section is shown only if at least one reason line was written. Its ReasonBlock is
        // replaced by all the lines, its totals are the whole-report figures, and the result goes
        // into the Content tag of that section's block in html.
        if(discountLines.length() > 0)
        {
            String content = Utility.replaceBlock(reportTemplate, "ReasonBlock", discountLines.toString());
            content = Utility.replaceDataTag(content, "TotalCount", "" + discountGrandTotalCount);
            content = Utility.replaceDataTag(content, "TotalAmount", currencyFormat.format(discountReasonTotalAmount));
        
            String replacement = Utility.getDataBlockContents("DiscountsBlock", html);
            
            replacement = Utility.replaceDataTag(replacement, "Content", content);
            
            html = Utility.replaceBlock(html, "DiscountsBlock", replacement);
        }
        else
        {
            html = Utility.replaceBlock(html, "DiscountsBlock", "");
        }
        
        if(compLines.length() > 0)
        {
            String content = Utility.replaceBlock(reportTemplate, "ReasonBlock", compLines.toString());
            content = Utility.replaceDataTag(content, "TotalCount", "" + reasonTotalCount);
            content = Utility.replaceDataTag(content, "TotalAmount", currencyFormat.format(reasonTotalAmount));
        
            String replacement = Utility.getDataBlockContents("CompBlock", html);
            
            replacement = Utility.replaceDataTag(replacement, "Content", content);
            
            html = Utility.replaceBlock(html, "CompBlock", replacement);
        }
        else
        {
            html = Utility.replaceBlock(html, "CompBlock", "");
        }
        
        // Chart data is built only from grandReasonTotals; when the condition fails, the chart tag
        // is cleared and the chart area is hidden with display: none.
        if(showGraphs == true && (grandReasonTotals.isEmpty() == false || tempReasonTotals.isEmpty() == false))
        {
            // Ten colours are cycled, so the eleventh reason reuses the first colour.
            String[] colors = { "#6495ED", "#DAA520", "#DC143C", "#2E8B57", "#708090", "#8B4513", "#000080", "#3CB371", "#FA8072", "#4B0082" };
            
            int i = 0;
            
            StringBuilder labels = new StringBuilder();
            StringBuilder fillColor = new StringBuilder();
            StringBuilder data = new StringBuilder();
            
            keys = grandReasonTotals.keys();
            
            while(keys.hasMoreElements() == true)
            {
                key = (String)keys.nextElement();
                
                if(labels.length() == 0)
                {
                    labels.append("'" + key + "'");
                }
                else
                {
                    labels.append(", '" + key + "'");
                }
                
                String color = colors[i];

                if(fillColor.length() == 0)
                {
                    fillColor.append("'" + color + "'");
                }
                else
                {
                    fillColor.append(", '" + color + "'");
                }
                
                grandReasonTotal = grandReasonTotals.get(key);
                
                if(data.length() == 0)
                {
                    // Amounts are charted as absolute values, so negative totals still plot as
                    // positive values.
                    data.append(String.valueOf(Math.abs(grandReasonTotal.amount)));
                }
                else
                {
                    data.append(", " + String.valueOf(Math.abs(grandReasonTotal.amount)));
                }
                
                i++;
                
                if(i > 9)
                {
                    i = 0;
                }
            }
            
            // Assembles a labels list and one dataset with fill colours, a white stroke and the
            // data. All three lists come from one pass over the keys, so they share the same
            // order.
            String chartData = "labels: [" + labels + "],\r\n";
            
            chartData += "datasets:\r\n[{\r\n";
            
            chartData += "  fillColor: [" + fillColor + "],\r\n";

            chartData += "  strokeColor: '#FFFFFF', \r\n";

            chartData += "  data: [" + data + "]\r\n";
            
            chartData += "}]";
            
            html = Utility.replaceDataTag(html, "BarChartData", chartData);
            html = Utility.replaceDataTag(html, "ShowChartData", "display: inline-block;");
        }
        else
        {
            html = Utility.replaceDataTag(html, "BarChartData", "");
            html = Utility.replaceDataTag(html, "ShowChartData", "display: none;");
        }

        html = Utility.replaceDataTag(html, "Errors", "");
        
        // Only screen output is sent back on the socket; both modes then also write the page to a
        // file under the report path, and getReportFileName returns that file's name.
        if(export == false)
        {
            core.getWebServer().sendHtmlResponse(socket, html, true, true);
        }
        
        if(export == true)
        {
            reportFileName = core.getWebServer().getReportPath() + template + ".xml";
        }
        else
        {
            reportFileName = core.getWebServer().getReportPath() + template + ".html";
        }
        
        try
        {
            Utility.writeXml(reportFileName, html);
        }
        catch(IOException ie)
        {
            core.raiseException(ie);
        }
        
        return(true);
    }
    
    /**
     * Appends one filled copy of reasonBlock per entry in reasonTotals, each dated with date, then
     * clears the table so the next day starts empty. Hashtable key order is unspecified, so
     * reasons within a day come out in no fixed order.
     */
    void writeReasonLines(Hashtable<String,ReasonTotal> reasonTotals, StringBuilder reasonLines, String reasonBlock, String date)
    {
        int reasonElementCount = reasonTotals.size();
        ReasonTotal reasonTotal;
        Timestamp timestamp;
        StringBuilder s;
        String key;
        String line;
        
        Enumeration keys = reasonTotals.keys();
        StringBuilder content = new StringBuilder();
        
        while(keys.hasMoreElements() == true)
        {
            key = (String)keys.nextElement();
            
            reasonTotal = reasonTotals.get(key);
            
            // date must be in the form Timestamp.valueOf parses, which the clip format in
            // getReportHtml produces; it is parsed only when the table has at least one entry.
            timestamp = Timestamp.valueOf(date);
            
            line = Utility.replaceDataTag(reasonBlock, "Date", dateFormat.format(timestamp));
            s = new StringBuilder();
            line = Utility.replaceDataTag(line, "Reason", reasonTotal.name);
            line = Utility.replaceDataTag(line, "Count", "" + reasonTotal.count);
            s.append(currencyFormat.format(reasonTotal.amount));
            
            line = Utility.replaceDataTag(line, "Total", s.toString());
            content.append(line);
        }

        // content is empty when the table is empty, so the clear and the append only matter when
        // something was written.
        if(reasonElementCount > 0)
        {
            reasonTotals.clear();

            reasonLines.append(content);
        }
        
        return;
    }
    
    /**
     * Running total for one reason: the summed amount, the reason name shown on the line, and the
     * number of line items added.
     */
    class ReasonTotal
    {
        public double amount;
        public String name;
        public int count;
        
        public ReasonTotal()
        {
        }
    }
}
