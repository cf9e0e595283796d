/*
 * Builds a per-sales-rep summary report from transaction data and either sends it to the client
 * socket as HTML or prepares it as an XML export, writing the result to a report file in both
 * cases. A caller sets up the object with initialize, picks a range with setByReset or setByDates,
 * may set a user name and the graph option, then calls loadData and finally getReportHtml.
 * loadData fills the shared fields: the transactions, the company info and the table of reps.
 * getReportHtml reads those fields and fills a template. For each rep it totals item types, voids,
 * tenders and taxes, and it can add bar-chart data with one bar per rep.
 */
package QuameNix;

import MilaRa.ServerCore;
import MilaRa.UserReportObject;
import MilaRa.Utility;

import QuasaLix.LineItem;
import QuasaLix.POSDataContainer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.Taxes;
import QuasaLix.Tender;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;
import QuasaLix.User;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SalesRepSummary implements UserReportObject
{
    /**
     * Base template name. getReportHtml appends ".tml" or ".tmpl" to it when loading the template,
     * and ".xml" or ".html" when naming the output file.
     */
    static final String template = "sales_rep_summary";  

    ServerCore core = null;
    Socket socket = null;
    ReceiptPrintSetup companyInfo = null;
    /**
     * Raw Vector of Transaction objects filled by loadData; getReportHtml swaps in an empty Vector
     * when this is null, so a report with no data still renders.
     */
    Vector transactions = null;
    /**
     * Chooses the header text only; whichever of setByReset or setByDates was called last decides
     * it.
     */
    boolean byReset = false;
    Timestamp fromDate = null;
    Timestamp thruDate = null;
    Reset reset = null;
    /**
     * Working copy of the template that getReportHtml fills tag by tag and block by block before
     * sending and writing it.
     */
    String html = "";
    boolean export = false;
    /**
     * Stays empty until getReportHtml reaches its file-naming step.
     */
    String reportFileName = "";
    String userName = "";
    boolean showGraphs = false;
    String countryCode = "";
    
    /**
     * Keys and values are both the rep id. put replaces an entry with the same key, so a user id
     * that appears twice still gives one report section.
     */
    Hashtable salesRepTable = new Hashtable();
    
    public void initialize(ServerCore core, Socket socket, boolean export)
    {
        this.core = core;
        this.socket = socket;
        this.export = export;
        // The country code is read once here and later decides how getReportHtml splits taxable
        // from nontaxable sales, so initialize must run before getReportHtml.
        countryCode = core.getCountry();
    }

    public String getReportFileName()
    {
        return reportFileName;
    }

    /**
     * The reset is kept for both the data query and the header text; any dates set earlier stay in
     * their fields and still go into the query options.
     */
    public void setByReset(Reset reset)
    {
        this.reset = reset;
        byReset = true;
    }
    /**
     * Clears byReset so the header shows the date range, but a reset set earlier stays in its
     * field and is still passed to the query.
     */
    public void setByDates(java.sql.Timestamp fromDate, java.sql.Timestamp thruDate)
    {
        this.fromDate = fromDate;
        this.thruDate = thruDate;
        byReset = false;
    }
    public void setUserName(String userName)
    {
        this.userName = userName;
    }
    public void setShowGraphs(boolean showGraphs)
    {
        this.showGraphs = showGraphs;
    }
    
    public void loadData()
    {
        // May be null; getReportHtml then blanks every company tag instead of failing.
        companyInfo = core.getReceiptPrintSetup();
        
        // Fields that no setter filled stay null in the options, and the same user name both
        // filters the query and picks the reps below.
        TransactionReportOptions options = new TransactionReportOptions();
        options.fromDate = fromDate;
        options.thruDate = thruDate;
        options.reset = reset;
        options.userName = userName;
        transactions = core.getTransactionData(options);
        
        // A non-blank user name gives a one-rep report; a null or empty name falls back to every
        // user flagged as a server.
        if ((userName != null) && (!userName.isEmpty()))
        {
            salesRepTable.put(userName, userName);
        }
        else
        {
            POSDataContainer list = core.getUserList();
            // With a null or empty user list the rep table stays empty, so the report has no rep
            // sections and no chart.
            if ((list != null) && (!list.isEmpty()))
            {
                int count = list.size();
                for (int i = 0; i < count; i++)
                {
                    User user = (User)list.get(i);
                    // Make a list of only the servers
                    if (user.isServer == true)
                    {
                        salesRepTable.put(user.id, user.id);
                    }
                }
            }
        }
    }
    
    /**
     * Returns false only when the template cannot be loaded; a failed file write is passed to
     * core.raiseException and the method still returns true.
     */
    public boolean getReportHtml()
    {
        if ((transactions == null) || (transactions.isEmpty()))
        {
            // Empty transactions list. This is OK. 
            transactions = new Vector();
        }        
        
        // Get the base template
        if (export == true)
        {
            // Export and screen output use different template files, and only the export template
            // gets the report styles below.
            html = core.getWebServer().getTemplateHtml(template+".tml");
        }
        else
        {
            html = core.getWebServer().getTemplateHtml(template+".tmpl");
        }
        if (html == null)
        {
            return false;
        }
            
        if (export == true)
        {
            String styles = core.getWebServer().getReportStylesXml();
            html = Utility.replaceDataTag(html, "ReportStylesBlock", styles);
        }        
        // Set the date on the report
        SimpleDateFormat format = new SimpleDateFormat(core.getWebServer().getDateFormat());
        String dateText = format.format(new Date());
        html = Utility.replaceDataTag(html, "DateRun", dateText);
        
        format = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
        // The reset path reads reset.till and reset.sequence, so it needs setByReset to have
        // supplied a reset. The date path formats both dates, so it needs setByDates to have set
        // both.
        String datesText = "";
        if (byReset == true)
        {
            datesText = "For Till " + reset.till + " Sequence " + reset.sequence;
        }
        else
        {
            datesText = core.getLiteral("From") + " " + format.format(fromDate) + " " + core.getLiteral("Through") + " " + format.format(thruDate);
        }

        html = Utility.replaceDataTag(html, "Range", datesText);
        
        // Get the sales rep block
        String salesRepBlock = Utility.getDataBlockContents("SalesRepBlock", html);        
        String tenderBlock = Utility.getDataBlockContents("TenderBlock", html);        
        String itemTypeBlock = Utility.getDataBlockContents("ItemTypeBlock", html);        
        String taxBlock = Utility.getDataBlockContents("TaxBlock", html);        
        String voidBlock = Utility.getDataBlockContents("VoidBlock", html);
        
        // The format and text blocks hold pattern strings for the formatters. Each is read first
        // and then removed, so the raw pattern never shows in the output.
        String dateFormat = Utility.getDataBlockContents("DateFormat", html);
        // Delete the DateFormat block
        html = Utility.replaceBlock(html, "DateFormat", "");

        String currencyFormat = Utility.getDataBlockContents("CurrencyFormat", html);
        // Delete the Currency block
        html = Utility.replaceBlock(html, "CurrencyFormat", "");

        String priceFormat = Utility.getDataBlockContents("PriceFormat", html);
        // Delete the Price block
        html = Utility.replaceBlock(html, "PriceFormat", "");

        String quantityFormat = Utility.getDataBlockContents("QuantityFormat", html);
        // Delete the QuantityFormat block
        html = Utility.replaceBlock(html, "QuantityFormat", "");

        String taxableText = Utility.getDataBlockContents("TaxableText", html);
        // Delete the TaxableText block
        html = Utility.replaceBlock(html, "TaxableText", "");

        String nontaxableText = Utility.getDataBlockContents("NontaxableText", html);
        // Delete the NontaxableText block
        html = Utility.replaceBlock(html, "NontaxableText", "");
        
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

        // The patterns come straight from the template blocks; SimpleDateFormat and DecimalFormat
        // throw IllegalArgumentException on a pattern they cannot parse.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
        DecimalFormat currencyFormatter = new DecimalFormat(currencyFormat);
        DecimalFormat priceFormatter = new DecimalFormat(quantityFormat);
        DecimalFormat quantityFormatter = new DecimalFormat(priceFormat);
        
        // These three totals cover the whole report, across all reps, and feed the report-wide
        // tags at the end.
        double reportTaxableTotal = 0.00;
        double reportNontaxableTotal = 0.00;
        double reportTaxTotal = 0.00;

        int transactionCount = transactions.size();
        Hashtable salesRepSummary = new Hashtable();
        // Reps are visited in the Hashtable's iteration order, which is not sorted.
        ArrayList sortedTable = new ArrayList(salesRepTable.values()); 
        int salesRepCount = sortedTable.size();
        StringBuilder transactionData = new StringBuilder();
        // Each rep scans the full transaction list, so the work grows with reps times
        // transactions. Every accumulator below is fresh for each rep.
        for (int i = 0; i < salesRepCount; i++)
        {
            String salesRep = (String)sortedTable.get(i);
            Hashtable items = new Hashtable();
            Hashtable tenders = new Hashtable();
            Hashtable taxes = new Hashtable();
            Hashtable voids = new Hashtable();
            
            double netCash = 0.00;
            double tenderGrandTotal = 0.00;
            double itemGrandQuantity = 0.00;
            double itemGrandTotal = 0.00;
            double voidGrandQuantity = 0.00;            
            double voidGrandTotal = 0.00;
            double taxGrandTotal = 0.00;
            int transactionsTotal = 0;
                            
            for (int x = 0; x < transactionCount; x++)
            {
                // Get the transaction
                Transaction transaction = (Transaction)transactions.get(x);

                int lineItemCount = transaction.lineItems.size();        
                int paymentCount = transaction.tendering.size();
                int taxCount = transaction.taxes.size();

                // If this transaction doesn't pertain to this sales rep, then don't include it in the data. 
                if (transaction.server.equalsIgnoreCase(salesRep) == false)
                {
                    continue;
                }

                // A transaction with no line items leaves hasItem false, so it adds nothing to the
                // transaction count, tenders or taxes.
                boolean hasItem = false;
                for (int lineItemCounter = 0; lineItemCounter < lineItemCount; lineItemCounter++)
                {
                    LineItem item = (LineItem)transaction.lineItems.get(lineItemCounter);
                    hasItem = true;
                    // Item totals are grouped by item type; a summary is created on first sight
                    // and put back after updating.
                    Summary summary = (Summary)items.get(item.itemType);
                    if (summary == null)
                    {
                        summary = new Summary();
                    }
                    summary.name = item.itemType;
                    summary.quantity += item.quantity;
                    summary.total += item.total;
                    itemGrandTotal += item.total;
                    itemGrandQuantity += item.quantity;
                    
                    // In "IL" the taxable split compares item.taxCode with a fixed code; elsewhere
                    // it uses the item's taxable flag. Both totals span all reps.
                    if (countryCode.equals("IL") == true)
                    {
                        if (item.taxCode.equals("מעמ") == false)
                        {
                            reportNontaxableTotal += item.total;
                        }
                        else
                        {
                            reportTaxableTotal += item.total;
                        }
                    }
                    else
                    {
                        if (item.taxable == false)
                        {
                            reportNontaxableTotal += item.total;
                        }
                        else
                        {
                            reportTaxableTotal += item.total;
                        }
                    }
                    items.put(item.itemType, summary);
                    
                    // Calculate the tax.
                    if ((item.vatGross < -0.0001) || (item.vatGross > 0.0001))
                    {
                        taxGrandTotal += (item.vatGross - item.total);
                    }
                    else
                    {
                        taxGrandTotal += (item.vatTax1 + item.vatTax2);
                    }
                    // Negative quantities are also listed as voids. They were already added to the
                    // item-type summary above, so item figures are net: selling 3 at 12.00 and
                    // voiding 1 at -4.00 shows quantity 2 and 8.00.
                    if (item.quantity < -0.0001)
                    {
                        summary = (Summary)voids.get(item.itemType);
                        if (summary == null)
                        {
                            summary = new Summary();
                        }
                        summary.name = item.itemType;
                        summary.quantity += item.quantity;
                        summary.total += item.total;
                        voidGrandTotal += item.total;
                        voidGrandQuantity += item.quantity;
                        voids.put(item.itemType, summary);
                    }
                }
                // The transaction count, tenders and transaction taxes are taken only for
                // transactions that had at least one line item.
                if (hasItem == true)
                {
                    transactionsTotal++;
                    for (int paymentCounter = 0; paymentCounter < paymentCount; paymentCounter++)
                    {
                        Tender tender = (Tender)transaction.tendering.get(paymentCounter);

                        // Change is skipped
                        if (tender.type.equals("Y"))
                        {
                        }
                        else
                        {
                            // Cash and "P" tenders count toward net cash
                            if (((tender.type.compareToIgnoreCase("$") == 0) || (tender.type.compareToIgnoreCase("P") == 0)) && (tender.status.compareToIgnoreCase("A") != 0))
                            {
                                netCash += tender.amount;
                            }
                            if (tender.type.equals("C")) 
                            {
                            }                    
                            if (tender.type.equals("D")) 
                            {
                            }                    
                            if (tender.type.equals("B")) 
                            {
                            }

                            // Tender
                            if (tender.status.compareToIgnoreCase("A") != 0)
                            {
                                Summary summary = (Summary)tenders.get(tender.description);
                                if (summary == null)
                                {
                                    summary = new Summary();
                                }
                                summary.name = tender.description;
                                summary.total += tender.amount;
                                tenderGrandTotal += tender.amount;
                                tenders.put(tender.description, summary);
                            }
                        }
                    }                    
                    // Transaction-level taxes are grouped by authority and added to the same
                    // taxGrandTotal that already holds the line-item VAT.
                    for (int taxCounter = 0; taxCounter < taxCount; taxCounter++)
                    {
                        Taxes tax = (Taxes)transaction.taxes.get(taxCounter);
                        Summary summary = (Summary)taxes.get(tax.authority);
                        if (summary == null)
                        {
                            summary = new Summary();
                        }
                        summary.name = tax.authority;
                        summary.total += tax.amount;
                        taxGrandTotal += tax.amount;
                        taxes.put(tax.authority, summary);
                    }                    
                }
            }        
            // One tender row is built from tenderBlock for each tender description, in Hashtable
            // order.
            ArrayList tenderData = new ArrayList(tenders.values()); 
            StringBuilder sb = new StringBuilder();
            int tenderItemCount = tenderData.size();
            for (int j = 0; j < tenderItemCount; j++)
            {
                Summary tender = (Summary)tenderData.get(j);
                String tenderDetailData = Utility.replaceDataTag(tenderBlock, "TenderName", tender.name);
                tenderDetailData = Utility.replaceDataTag(tenderDetailData, "TenderAmount", currencyFormatter.format(tender.total));
                sb.append(tenderDetailData);
            }
            String tenderData2 = sb.toString();

            // This replaces the TenderBlock section inside this rep's copy of the rep block. The
            // item, void and tax sections are then replaced in turn on each new copy.
            String transactionData2 = Utility.replaceBlock(salesRepBlock, "TenderBlock", tenderData2);        
            transactionData2 = Utility.replaceDataTag(transactionData2, "TenderTotal", currencyFormatter.format(tenderGrandTotal));        
            transactionData2 = Utility.replaceDataTag(transactionData2, "NetCash", currencyFormatter.format(netCash));

            ArrayList itemData = new ArrayList(items.values()); 
            sb = new StringBuilder();
            int itemCount = itemData.size();
            for (int j = 0; j < itemCount; j++)
            {
                Summary item = (Summary)itemData.get(j);
                String itemDetailData = Utility.replaceDataTag(itemTypeBlock, "ItemType", item.name);
                itemDetailData = Utility.replaceDataTag(itemDetailData, "ItemQuantity", priceFormatter.format(item.quantity));
                itemDetailData = Utility.replaceDataTag(itemDetailData, "ItemAmount", currencyFormatter.format(item.total));
                sb.append(itemDetailData);
            }
            String itemData2 = sb.toString();
            String transactionData3 = Utility.replaceBlock(transactionData2, "ItemTypeBlock", itemData2);        
            transactionData3 = Utility.replaceDataTag(transactionData3, "ItemTotal", currencyFormatter.format(itemGrandTotal));        
            transactionData3 = Utility.replaceDataTag(transactionData3, "ItemQuantityTotal", priceFormatter.format(itemGrandQuantity));

            ArrayList voidData = new ArrayList(voids.values()); 
            sb = new StringBuilder();
            int voidItemCount = voidData.size();
            for (int j = 0; j < voidItemCount; j++)
            {
                Summary voidItem = (Summary)voidData.get(j);
                String voidDetailData = Utility.replaceDataTag(voidBlock, "VoidItemType", voidItem.name);
                voidDetailData = Utility.replaceDataTag(voidDetailData, "VoidItemQuantity", priceFormatter.format(voidItem.quantity));
                voidDetailData = Utility.replaceDataTag(voidDetailData, "VoidItemAmount", currencyFormatter.format(voidItem.total));
                sb.append(voidDetailData);
            }
            String voidData2 = sb.toString();
            String transactionData4 = Utility.replaceBlock(transactionData3, "VoidBlock", voidData2);        
            transactionData4 = Utility.replaceDataTag(transactionData4, "VoidItemTotal", currencyFormatter.format(voidGrandTotal));        
            transactionData4 = Utility.replaceDataTag(transactionData4, "VoidItemQuantityTotal", priceFormatter.format(voidGrandQuantity));

            ArrayList taxDetailData = new ArrayList(taxes.values()); 
            sb = new StringBuilder();
            int taxItemCount = taxDetailData.size();
            for (int j = 0; j < taxItemCount; j++)
            {
                Summary tax = (Summary)taxDetailData.get(j);
                String taxDetail = Utility.replaceDataTag(taxBlock, "TaxAuthority", tax.name);
                taxDetail = Utility.replaceDataTag(taxDetail, "TaxAmount", currencyFormatter.format(tax.total));
                sb.append(taxDetail);
            }
            String transactionData5 = sb.toString();
            String transactionData6 = Utility.replaceBlock(transactionData4, "TaxBlock", transactionData5);        
            transactionData6 = Utility.replaceDataTag(transactionData6, "TaxTotal", currencyFormatter.format(taxGrandTotal));        

            // The report tax total is the sum of every rep's taxGrandTotal, so it includes both
            // line VAT and transaction taxes.
            reportTaxTotal += taxGrandTotal;

            // The rep id is escaped before it goes into the markup, so "A&B" appears as "A&amp;B".
            String transactionData7 = Utility.replaceDataTag(transactionData6, "SalesRepId", escapeMarkup(salesRep));        
            transactionData7 = Utility.replaceDataTag(transactionData7, "TransactionsCount", ""+transactionsTotal);        

            transactionData.append(transactionData7);
            
            // Maps each rep to its net item total; these values become the chart bars.
            if (salesRepSummary.containsKey(salesRep) == true)
            {
                double restaurantReports = (Double)salesRepSummary.get(salesRep);
                restaurantReports += itemGrandTotal;
                salesRepSummary.put(salesRep, restaurantReports);
            }
            else
            {
                double restaurantReports = 0.0;
                restaurantReports += itemGrandTotal;
                salesRepSummary.put(salesRep, restaurantReports);
            }            
        }
        
        // Chart values always use two decimals and no grouping, so 1234.5 becomes "1234.50".
        DecimalFormat chartDecimal = new DecimalFormat("#0.00;-#0.00");
        // Manipulate the data for the chart.
        if ((showGraphs == true) && (salesRepSummary.isEmpty() == false))
        {
            String[] colorList = {"#6495ED", "#DAA520", "#DC143C", "#2E8B57", "#708090", "#8B4513", "#000080", "#3CB371", "#FA8072", "#4B0082"};
            StringBuilder sb1 = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            StringBuilder sb3 = new StringBuilder();
            String chartDataBlock = "";
            String chartRangeBlock = "";
            String chartDatasets = "";
            String chartStrokeBlock = "";
            
            
            int colorCounter = 0;
            for (Enumeration keys = salesRepSummary.keys(); keys.hasMoreElements();)
            {
                String salesRepName = (String)keys.nextElement();
                double total = (Double)salesRepSummary.get(salesRepName);
               
                // Build the list of sales reps to graph
                if (sb1.length() == 0)
                {
                    sb1.append("'" + escapeScriptString(salesRepName) + "'");
                }
                else
                {
                    sb1.append(", '" + escapeScriptString(salesRepName) + "'");
                }
                
                // Colors cycle through the ten entries: the counter wraps after index 9, so the
                // eleventh rep reuses the first color.
                String color = colorList[colorCounter];
                if (sb2.length() == 0)
                {
                    sb2.append("'" + color + "'");
                }
                else
                {
                    sb2.append(", '" + color + "'");
                }
                
                // Build the list of values to graph
                if (sb3.length() == 0)
                {
                    // Bars use absolute values, so a net total of -12.5 is drawn as "12.50".
                    sb3.append(chartDecimal.format(Math.abs(total)));
                }
                else
                {
                    sb3.append(", " + chartDecimal.format(Math.abs(total)));
                }
                colorCounter++;
                if (colorCounter > 9)
                {
                    colorCounter = 0;
                }
            }

            chartRangeBlock = "labels: [" + sb1 + "],\r\n";
            chartStrokeBlock = "  fillColor: " + "[" + sb2 + "],\r\n";
            chartDatasets = "  data: [" + sb3 + "]\r\n";
            // The text built here is inserted as the chart data: labels: ['a', 'b'], then datasets
            // holding one object with fillColor, a white strokeColor and data, with the labels,
            // colors and values listed in the same order.
            chartDataBlock = chartRangeBlock + "datasets:\r\n" + "[{\r\n" + chartStrokeBlock + "  strokeColor: '#FFFFFF', \r\n" + chartDatasets + "}]";
            
            // Insert the generated data into the chart block in the report.
            html = Utility.replaceDataTag(html, "BarChartData", chartDataBlock);
            // Show the chart
            html = Utility.replaceDataTag(html, "ShowChartData", "display: inline-block;");
        }
        else
        {
            // Hide the chart
            html = Utility.replaceDataTag(html, "BarChartData", "");
            html = Utility.replaceDataTag(html, "ShowChartData", "display: none;");
        }
    
        String salesRepData = transactionData.toString();
        // All rep sections are joined in loop order and replace the SalesRepBlock section in the
        // report.
        html = Utility.replaceBlock(html, "SalesRepBlock", salesRepData);        
        html = Utility.replaceDataTag(html, "ReportTaxableTotal", currencyFormatter.format(reportTaxableTotal));
        html = Utility.replaceDataTag(html, "ReportNontaxableTotal", currencyFormatter.format(reportNontaxableTotal));
        html = Utility.replaceDataTag(html, "ReportTaxTotal", currencyFormatter.format(reportTaxTotal));
        // ReportTotal is taxable plus nontaxable plus tax; for example 100.00 + 20.00 + 17.00
        // gives 137.00.
        html = Utility.replaceDataTag(html, "ReportTotal", currencyFormatter.format(reportTaxableTotal+reportNontaxableTotal+reportTaxTotal+0.00));
        html = Utility.replaceDataTag(html, "Errors", "");

        // On-screen output is sent to the socket before the file is written, so the client gets
        // the page even if the write fails.
        if (export == false)
        {        
            // Send the HTML to the client
            core.getWebServer().sendHtmlResponse(socket, html, true, true);
        }

        if (export == true)
        {
            // Export writes an .xml file and screen output writes an .html file, both under the
            // web server's report path, and getReportFileName returns this path.
            reportFileName = core.getWebServer().getReportPath()+template+".xml";
        }
        else
        {
            reportFileName = core.getWebServer().getReportPath()+template+".html";
        }
        
        // Write the report to a file
        try
        {
            // The same html is written in both modes; an IOException is passed to
            // core.raiseException and is not rethrown.
            Utility.writeXml(reportFileName, html);
        }
        catch (IOException e)
        {
            core.raiseException(e);
        }
        
        return true;
    }
    
    /**
     * Null becomes "". Otherwise the five markup-significant characters are replaced, so "A&B"
     * becomes "A&amp;B".
     */
    private static String escapeMarkup(String text)
    {
        if (text == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeScriptString(String text)
    {
        if (text == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029')
            {
                sb.append(String.format("\\u%04x", (int)c));
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * One accumulator is used for item types, voids, tenders and tax authorities alike. Tenders
     * and taxes only add to total, so their quantity stays 0.
     */
    class Summary
    {
        public String name = "";
        public double quantity = 0.00;
        public double total = 0.00;
    }
    
}
