/*
 * Builds a report of sales totals, guest counts and transaction counts grouped by hour, fills an
 * HTML or export template with them, and writes the result to a report file. A caller first calls
 * initialize, then setByReset or setByDates, and optionally setShowGraphs. It then calls loadData
 * to fetch and sort the transactions, and finally getReportHtml, which reads the transactions and
 * company setup that loadData kept in fields. getReportHtml emits one template row for each run of
 * line items that share an hour key, and it can also build bar chart data summed by hour of day.
 * Outside export mode the page is also sent back over the socket before the file is written.
 */
package QuameNix;

import MilaRa.SalesByHourReportObject;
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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Holds all state between the setter, loadData and getReportHtml calls, so one instance serves one
 * report run.
 */
public class SalesByHour implements SalesByHourReportObject
{
    /**
     * Base name of both the template and the output file; export mode chooses the extension.
     */
    static final String template = "sales_by_hour";
    ServerCore core = null;
    Socket socket = null;
    ReceiptPrintSetup companyInfo = null;
    
    // If Reset is not null, "By Reset"
    // Else it is "By Range"
    Vector transactions = null;
    /**
     * Chooses which range text the report header shows. setByReset sets it true and setByDates
     * sets it false, so whichever is called last wins.
     */
    boolean byReset = false;
    Timestamp fromDate = null;
    Timestamp thruDate = null;
    Reset reset = null;
    
    /**
     * Filled template text, rebuilt on each getReportHtml call and written to reportFileName.
     */
    String html = "";
    /**
     * When true, the .tml template with report styles is used, the result goes to an .xml file,
     * and nothing is sent on the socket.
     */
    boolean export = false;
    /**
     * Stays empty until getReportHtml reaches its file-writing step.
     */
    String reportFileName = "";
    
    /**
     * When false, the chart data tag is emptied and the chart area is hidden.
     */
    boolean showGraphs = false;
    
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
        return reportFileName;
    }
    
    @Override
    public void setByReset(Reset reset)
    {
        this.reset = reset;
        byReset = true;
    }
    
    @Override
    public void setByDates(Timestamp fromDate, Timestamp thruDate)
    {
        this.fromDate = fromDate;
        this.thruDate = thruDate;
        byReset = false;        
    }
    
    @Override
    public void setShowGraphs(boolean showGraphs)
    {
        this.showGraphs = showGraphs;
    }
    
    @Override
    public void loadData()
    {
        // Kept for getReportHtml, which blanks every company tag if this is null.
        companyInfo = core.getReceiptPrintSetup();
        // Passes whatever dates and reset the setters stored, whichever mode was chosen; core
        // decides how to use them.
        TransactionReportOptions options = new TransactionReportOptions();
        options.fromDate = fromDate;
        options.thruDate = thruDate;
        options.reset = reset;
        transactions = core.getTransactionData(options);
        
        // The order matters because the row grouping in getReportHtml only merges line items that
        // sit next to each other.
        if(transactions != null && !transactions.isEmpty())
            Collections.sort(transactions, new TransactionDateInvoicedCompare());
    }
    
    /**
     * Returns false only when the template cannot be loaded; otherwise it returns true, even if
     * writing the file fails.
     */
    @Override
    public boolean getReportHtml()
    {
        int i = 0;
        String outputFormat = "hh a";
        SimpleDateFormat formatter2 = new SimpleDateFormat(outputFormat);
        // Keys go down to the hour, so any time from 14:00 to 14:59 on one day shares a key, while
        // the same hour on another day gets a different key.
        SimpleDateFormat groupFormat = new SimpleDateFormat("yyyyMMddHH");
        // Both tables map an hour key to an HourCount: the first sums guest counts and the second
        // counts transactions.
        Hashtable hourGuestCounts = new Hashtable();
        Hashtable hourQuantities = new Hashtable();
        
        // A null or empty list becomes an empty Vector, so the report still renders with blank
        // rows and zero totals.
        if(transactions == null || transactions.isEmpty())
            transactions = new Vector();
        ArrayList lineItems = new ArrayList();
        
        int count = transactions.size();
        for(i = 0; i < count; i++)
        {
            Transaction transaction = (Transaction)transactions.get(i);
            // Line items from all transactions are collected in transaction order; the hourly rows
            // and the chart sum over them.
            lineItems.addAll(transaction.lineItems);
            // Guests and transactions are keyed by the transaction's invoiced time, while rows
            // later use each line item's invoiced time. A row whose key has no entry here shows
            // blanks.
            String key = groupFormat.format(transaction.dateInvoiced);
            
            // GuestCount
            HourCount hourCount = (HourCount)hourGuestCounts.get(key);
            if(hourCount == null)
                hourCount = new HourCount();
            hourCount.hour = key;
            hourCount.count += transaction.guestCount;
            hourGuestCounts.put(key, hourCount);
            
            // Quantity
            HourCount hourCount2 = (HourCount)hourQuantities.get(key);
            if(hourCount2 == null)
            {
                hourCount2 = new HourCount();
                hourCount2.hour = key;
            }
            // Counts transactions, not line items; this becomes the row's Quantity.
            hourCount2.count++;
            hourQuantities.put(key, hourCount2);
        }
        
        // Export uses the .tml template and also gets the report styles block inserted.
        if(export)
            html = core.getWebServer().getTemplateHtml(template + ".tml");
        else
            html = core.getWebServer().getTemplateHtml(template + ".tmpl");
        if(html == null) return false;
        
        if(export)
        {
            String styles = core.getWebServer().getReportStylesXml();
            html = Utility.replaceDataTag(html, "ReportStylesBlock", styles);
        }
        
        String dateRunFormat = core.getWebServer().getDateFormat();
        SimpleDateFormat formatter3 = new SimpleDateFormat(dateRunFormat);
        String dateRun = formatter3.format(new Date());
        html = Utility.replaceDataTag(html, "DateRun", dateRun);
        
        dateRunFormat = core.getWebServer().getDateTimeFormat();
        formatter3 = new SimpleDateFormat(dateRunFormat);
        String range = "";
        // Reset mode shows the till and sequence; date mode shows the formatted from and thru
        // timestamps.
        if(byReset)
            range = "For Till " + reset.till + " Sequence " + reset.sequence;
        else
            range = "From " + formatter3.format(fromDate) + " Through " + formatter3.format(thruDate);
        html = Utility.replaceDataTag(html, "Range", range);

        // GET PRINT BLOCKS
        String lineItemBlock = "";
        String dateInvoicedFormat = "";
        String dateRunFormat2 = "";
        String dateDueFormat = "";
        String dateTimeOpenedFormat = "";
        String roomNumberFormat = "";
        String priceFormat = "";
        
        // The HourBlock contents are kept as the per-hour row template; the block itself stays in
        // html until the rows replace it.
        lineItemBlock =  Utility.getDataBlockContents("HourBlock", html);
        // Each format block is read and then removed so it does not appear in the output. Go by
        // the tag name, not the variable name: dateDueFormat holds the HourFormat pattern,
        // dateTimeOpenedFormat holds CurrencyFormat, and priceFormat holds QuantityFormat.
        dateInvoicedFormat = Utility.getDataBlockContents("DateFormat", html);
        html = Utility.replaceBlock(html, "DateFormat", "");
        dateRunFormat2 = Utility.getDataBlockContents("DayFormat", html);
        html = Utility.replaceBlock(html, "DayFormat", "");
        dateDueFormat = Utility.getDataBlockContents("HourFormat", html);
        html = Utility.replaceBlock(html, "HourFormat", "");
        dateTimeOpenedFormat = Utility.getDataBlockContents("CurrencyFormat", html);
        html = Utility.replaceBlock(html, "CurrencyFormat", "");
        roomNumberFormat = Utility.getDataBlockContents("PriceFormat", html);
        html = Utility.replaceBlock(html, "PriceFormat", "");
        priceFormat = Utility.getDataBlockContents("QuantityFormat", html);
        html = Utility.replaceBlock(html, "QuantityFormat", "");

        // COMPANY INFO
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
        
        SimpleDateFormat formatter = new SimpleDateFormat(dateInvoicedFormat);
        SimpleDateFormat formatterDay = new SimpleDateFormat(dateRunFormat2);
        // formatterHour and formatterDay fill each row's Hour and Day tags; dformat1 formats both
        // the hour totals and the grand total.
        SimpleDateFormat formatterHour = new SimpleDateFormat(dateDueFormat);
        DecimalFormat dformat1 = new DecimalFormat(dateTimeOpenedFormat);
        DecimalFormat dformat2 = new DecimalFormat(roomNumberFormat);
        DecimalFormat dformat3 = new DecimalFormat(priceFormat);
        // Initialize Dataset
        String[] times = {"12 AM", "01 AM", "02 AM", "03 AM", "04 AM", "05 AM", "06 AM", 
                           "07 AM", "08 AM", "09 AM", "10 AM", "11 AM", "12 PM", "01 PM", 
                           "02 PM", "03 PM", "04 PM", "05 PM", "06 PM", "07 PM", 
                           "08 PM", "09 PM", "10 PM", "11 PM"};
        // The LinkedHashMap keeps the 24 labels in clock order for the chart, each starting at
        // zero and summed across all days.
        Map data = new LinkedHashMap();
        for(i = 0; i < times.length; i++)
            data.put(times[i], new Double(0));
        int itemCount = lineItems.size();
        String body = "";
        String trailer = "";
        LineItem lineItem = null;
        double hourTotal = 0;
        double total = 0;
        String recentGroup = null;
        LineItem thruItem = null;
        String thruGroup = "";
        int guestTotal = 0;
        // Walks the line items from last to first, so rows come out in the reverse of the
        // collected order. A row is emitted only when the hour key changes, and it describes the
        // group just finished. Trace keys A, A, B at indexes 0 to 2: index 2 starts group B. At
        // index 1 the key changes, so a row for B with item 2's total is emitted and the sum
        // resets. Indexes 1 and 0 then add into A, which is written after the loop.
        for(i = itemCount - 1; i >= 0; i--)
        {
            lineItem = (LineItem)lineItems.get(i);
            // Seeds recentGroup and thruItem from the first item visited, so the first comparison
            // never flushes an empty group.
            if(recentGroup == null)
                recentGroup = groupFormat.format(lineItem.invoiced);
            if(thruItem == null)
                thruItem = lineItem;
            thruGroup = groupFormat.format(lineItem.invoiced);
            
            // Loop Through Line Items Summing Totals By Hour
            if(thruGroup.compareToIgnoreCase(recentGroup) != 0)
            {
                // thruItem is the previous item, which still belongs to the finished group, so
                // Hour and Day describe that group rather than the current line.
                body = Utility.replaceDataTag(lineItemBlock, "Hour", formatterHour.format(thruItem.invoiced));
                body = Utility.replaceDataTag(body, "Day", formatterDay.format(thruItem.invoiced));
                body = Utility.replaceDataTag(body, "HourTotal", dformat1.format(hourTotal));
                // The finished hour's sum goes into the grand total before it is reset below.
                total += hourTotal;
                // Looked up with recentGroup, the finished group's key; a missing entry leaves the
                // tag blank and adds nothing to guestTotal.
                HourCount hourCount = (HourCount)hourGuestCounts.get(recentGroup);
                if(hourCount == null)
                    body = Utility.replaceDataTag(body, "HourGuestCount", "");
                else
                {
                    body = Utility.replaceDataTag(body, "HourGuestCount", hourCount.count + "");
                    guestTotal += hourCount.count;
                }
                HourCount hourCount2 = (HourCount)hourQuantities.get(recentGroup);
                if(hourCount2 == null)
                    body = Utility.replaceDataTag(body, "Quantity", "");
                else
                    body = Utility.replaceDataTag(body, "Quantity", hourCount2.count + "");
                trailer += body;
                hourTotal = 0;
            }
            // The current item starts or continues its own group after any flush above.
            hourTotal += lineItem.total;
            recentGroup = groupFormat.format(lineItem.invoiced);
            thruItem = lineItem;
            
            // Dataset
            String recentGroup2 = formatter2.format(lineItem.invoiced);
            // The label uses the default locale's "hh a" text. Only labels matching one of the 24
            // keys are summed, so the chart adds up the same hour over every day in the range.
            if(data.get(recentGroup2) != null)
            {
                double dataTotal2 = ((Double)data.get(recentGroup2)).doubleValue() + lineItem.total;
                data.put(recentGroup2, dataTotal2);
            }
        }

        // Adds the last group, which the loop never flushes.
        total += hourTotal;
        // lineItem is null only when there were no line items; then Hour, Day and the counts are
        // blank, and HourTotal shows a formatted zero.
        if(lineItem != null)
        {
            body = Utility.replaceDataTag(lineItemBlock, "Hour", formatterHour.format(lineItem.invoiced));
            body = Utility.replaceDataTag(body, "Day", formatterDay.format(lineItem.invoiced));
        }
        else
        {
            body = Utility.replaceDataTag(lineItemBlock, "Hour", "");
            body = Utility.replaceDataTag(body, "Day", "");
        }
        body = Utility.replaceDataTag(body, "HourTotal", dformat1.format(hourTotal));
        body = Utility.replaceBlock(body, "HourBlock", trailer);
        // thruGroup is the key of the last item visited, which is the final group. It is empty
        // when there were no items, so both lookups miss.
        HourCount hourCount = (HourCount)hourGuestCounts.get(thruGroup);
        if(hourCount == null)
            body = Utility.replaceDataTag(body, "HourGuestCount", "");
        else
        {
            body = Utility.replaceDataTag(body, "HourGuestCount", hourCount.count + "");
            guestTotal += hourCount.count;
        }
        HourCount hourCount2 = (HourCount)hourQuantities.get(thruGroup);
        if(hourCount2 == null)
            body = Utility.replaceDataTag(body, "Quantity", "");
        else
            body = Utility.replaceDataTag(body, "Quantity", hourCount2.count + "");
        trailer += body;
        // All collected rows replace the HourBlock in the page in one step.
        html = Utility.replaceBlock(html, "HourBlock", trailer);
        html = Utility.replaceDataTag(html, "GuestsTotal", guestTotal + "");
        html = Utility.replaceDataTag(html, "Chart", "");
        html = Utility.replaceDataTag(html, "Errors", "");
        html = Utility.replaceDataTag(html, "Total", dformat1.format(total));
        // The quantity total is the number of transactions, matching the per-row counts.
        html = Utility.replaceDataTag(html, "TotalQuantity", count + "");
        
        // BUILD DATASET
        outputFormat = "hh a";
        formatter = new SimpleDateFormat(outputFormat);
        // Two decimals, with a leading minus for negatives.
        DecimalFormat daf = new DecimalFormat("#0.00;-#0.00");
        if(showGraphs && !data.isEmpty())
        {
            int index = 0;
            
            String[] colors = {"#6495ED", "#DAA520", "#DC143C", "#2E8B57", "#708090", 
                                "#8B4513", "#000080", "#3CB371", "#FA8072", "#4B0082"};
            int numColors = colors.length;
            
            StringBuilder labels = new StringBuilder();
            StringBuilder dataColors = new StringBuilder();
            StringBuilder dataSets = new StringBuilder();
            
            Set entrySet = data.keySet();
            Iterator iterator = entrySet.iterator();
            while(iterator.hasNext())
            {
                String hourDataSet = (String)iterator.next();
                double hourDataValue = ((Double)data.get(hourDataSet)).doubleValue();
                // Hours whose sum is within 0.0001 of zero are left out of the chart. Example: 01
                // PM at 12.5 and 02 PM at -3 give labels '01 PM', '02 PM', the first two colors,
                // and data 12.50, 3.00, since values are plotted as absolute amounts.
                if(hourDataValue < -0.0001 || hourDataValue > 0.0001)
                {
                    if(labels.length() == 0)
                        labels.append("'" + hourDataSet + "'");
                    else
                        labels.append(", '" + hourDataSet + "'");
                    
                    // index only advances for hours that are plotted, so colors run in order over
                    // the shown bars.
                    String dataColor = colors[index];
                    if(dataColors.length() == 0)
                        dataColors.append("'" + dataColor + "'");
                    else
                        dataColors.append(", '" + dataColor + "'");
                    
                    if(dataSets.length() == 0)
                        dataSets.append(daf.format(Math.abs(hourDataValue)));
                    else
                        dataSets.append(", " + daf.format(Math.abs(hourDataValue)));
                    
                    index++;
                    // Wraps after the tenth color, so an eleventh plotted hour reuses the first.
                    if(index > (numColors - 1)) index = 0;
                }
            }
            // Builds a fragment with the labels and one dataset, giving each bar its own fill
            // color; it goes into the template's BarChartData tag.
            String chartGraph = "labels: [" + labels + "],\r\n";
            chartGraph += "datasets:\r\n[{\r\n";
            chartGraph += "  fillColor: [" + dataColors + "],\r\n";
            chartGraph += "  strokeColor: '#FFFFFF', \r\n";
            chartGraph += "  data: [" + dataSets + "]\r\n";
            chartGraph += "}]";
            
            // INSERT GRAPH CHART DATA
            html = Utility.replaceDataTag(html, "BarChartData", chartGraph);
            
            // Shows the chart container; the else branch hides it and blanks the data.
            html = Utility.replaceDataTag(html, "ShowChartData", "display: inline-block;");
        }
        else
        {
            html = Utility.replaceDataTag(html, "BarChartData", "");
            html = Utility.replaceDataTag(html, "ShowChartData", "display: none;");
        }
        
        
        //EXPORT
        if(!export)
            core.getWebServer().sendHtmlResponse(socket, html, true, true);
        
        // Output goes to the report path as .xml in export mode and as .html otherwise; the file
        // is written even after the page was sent.
        if(export)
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
        catch(IOException ex)
        {
            // The failure is passed to core, and the method still returns true.
            core.raiseException(ex);
        }
        
        return true;
    }

    /**
     * Per-hour accumulator stored in the two hour tables; hour holds the yyyyMMddHH key and count
     * holds the running sum.
     */
    class HourCount
    {
        public String hour = "";
        public int count = 0;
    }
}
