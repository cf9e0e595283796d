/*
 * Builds a sales-by-item-category report from cloud transaction data. The result is either sent as
 * HTML over a socket or exported as an XML file. A caller first calls initialize, then sets the
 * range with setByReset or setByDates and the filters with setItemCategories, setLocations and
 * setShowGraphs. It then calls loadData, and getReportHtml last. loadData fetches one result set
 * for all selected locations and splits its orders into the transactions array, which lines up
 * index by index with the locations array. getReportHtml fills the template from those fields,
 * sums quantity and total per category for each location and for the whole report, adds chart
 * data, then sends and writes the result.
 */
package QuameNix;

import MilaRa.ItemCategoryReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.TransactionReportOptions;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class CloudDataItemCategories implements ItemCategoryReportObject
{
    static final String lightBackground = "#FFFFFF";
    static final String darkBackground = "#EAEAEA";
    /**
     * Base name of the template and of the output file; export uses the .tml template and writes
     * .xml, otherwise the .tmpl template is used and .html is written.
     */
    static final String template = "cloud_data_item_categories";
    
    ServerCore core = null;
    Socket socket = null;
    ReceiptPrintSetup companyInfo = null;
    /**
     * One container per entry of locations, at the same index; an entry stays null when no order
     * matched that location, and the whole array stays null when loadData found nothing.
     */
    POSDataContainer[] transactions = null;
    /**
     * Chooses which range text getReportHtml prints; whichever of setByReset or setByDates ran
     * last decides it.
     */
    boolean byReset = false;
    Timestamp fromDate = null;
    Timestamp thruDate = null;
    Reset reset = null;
    String html = "";
    
    boolean export = false;
    String reportFileName = "";
    String[] itemCategories = null;
    String[] locations = null;
    /**
     * Raw semicolon-separated string passed unchanged to getCloudTransactionData; only a non-empty
     * value overwrites it, so clearing locations leaves the previous string here.
     */
    String selectedLocations = "";
    
    boolean showGraphs = false;

    /**
     * Must run before loadData and getReportHtml, since both dereference core and getReportHtml
     * writes to socket.
     */
    public void initialize(ServerCore serverCore, Socket serverSocket, boolean exportFlag) 
    {
        core = serverCore;
        socket = serverSocket;
        export = exportFlag;
    }
    
    public String getReportFileName ()
    {
        return reportFileName;
    }

    public void setByReset(Reset newReset) 
    {
        // The dates are left as they were, and loadData still copies fromDate and thruDate into
        // the filter alongside the reset.
        reset = newReset;
        byReset = true;
    }

    public void setByDates(Timestamp newFromDate, Timestamp newThruDate) 
    {
        fromDate = newFromDate;
        thruDate = newThruDate;
        byReset = false;
    }

    public void setItemCategories(String selectedItemCategories) 
    {
        if (selectedItemCategories == null || selectedItemCategories.isEmpty())
        {
            itemCategories = null;
        }
        else
        {
            // For example "Food;Drink" becomes ["Food", "Drink"]; a null or empty string means no
            // category filter is applied.
            itemCategories = selectedItemCategories.split(";");
        }
    }

    public void setLocations(String selectedLocations) 
    {
        if (selectedLocations == null || selectedLocations.isEmpty())
        {
            locations = null;
        }
        else
        {
            this.selectedLocations = selectedLocations;
            // A single entry "ALL" (any case) is treated specially by loadData; otherwise each
            // entry names one location and gets its own section in the report.
            locations = selectedLocations.split(";");
        }
    }
    
    public void setShowGraphs (boolean flag)
    {
        showGraphs = flag;
    }

    public void loadData() 
    {
        // Company details are read here, so getReportHtml shows blank company fields if this
        // returns null.
        companyInfo = core.getReceiptPrintSetup();
        
        // Build the filter
        TransactionReportOptions filters = new TransactionReportOptions();
        
        filters.fromDate = fromDate;
        filters.thruDate = thruDate;
        filters.reset = reset;
        
        if (itemCategories != null)
        {
            // Copied into a new ArrayList because the filter field takes a list rather than the
            // split array.
            filters.itemCategories = new ArrayList<String>(Arrays.asList(itemCategories));
        }

        // With no locations set, transactions keeps its previous value, which is null on a fresh
        // object, so getReportHtml then returns false.
        if (locations != null && locations.length > 0)
        {
            // One request covers every selected location; the orders are split by location below.
            POSDataContainer container = core.getCloudTransactionData(selectedLocations, filters);
            if (container == null || container.isEmpty())
            {
                // Nothing to work with here
                return;
            }
            
            // Prepare the array of transactions
            transactions = new POSDataContainer [locations.length];
            
            // If they only asked for All, put the whole result set in the first element of the array
            if (locations.length == 1 && locations[0].equalsIgnoreCase("ALL"))
            {
                // The combined data sits at index 0 and is labelled with locations[0] as the user
                // typed it.
                transactions[0] = container;
                return;
            }
            
            int containerSize = container.size();
            // Each order goes to the first location whose name matches order.location, ignoring
            // case; for example, with locations ["North", "South"] an order from "south" lands in
            // transactions[1], and orders matching no entry are dropped.
            for (int x = 0; x < containerSize; x++)
            {
                Order order = (Order)container.get(x);
                
                for (int y = 0; y < locations.length; y++)
                {
                    if (locations[y].equalsIgnoreCase(order.location))
                    {
                        // If the location data container hasn't been created yet, create it
                        if (transactions [y] == null)
                        {
                            transactions [y] = new POSDataContainer();
                        }
                        
                        // Now add the transaction order to the container
                        transactions [y].add(order);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Mutable running totals for one category, updated in place as line items are added.
     */
    class ItemCategorySummary
    {
        double quantity;
        double total;

        public ItemCategorySummary (double quantity, double total)
        {
            this.quantity = quantity;
            this.total = total;
        }
    }
    
    /**
     * Returns false when loadData produced nothing or the template can't be loaded; otherwise it
     * fills the template, sends it unless exporting, writes the file and returns true, even if the
     * write raised an IOException, which is passed to core.raiseException.
     */
    public boolean getReportHtml() 
    {
        if (transactions == null)
        {
            return false;
        }
        
        // Get the template
        if (export)
        {
            html = core.getWebServer().getTemplateHtml(template + ".tml");
        }
        else
        {
            html = core.getWebServer().getTemplateHtml(template + ".tmpl");
        }
        
        if (html == null)
        {
            return false;
        }
        
        if (export)
        {
            // Only export output gets the shared report styles inserted.
            String reportStylesXml = core.getWebServer().getReportStylesXml();
            html = Utility.replaceDataTag(html, "ReportStylesBlock", reportStylesXml);
        }
        
        // Get the data blocks
        String itemCategoryBlock = Utility.getDataBlockContents("ItemCategoryBlock", html);
        String locationBlock = Utility.getDataBlockContents("LocationBlock", html);
        
        // Get the format strings to use for dates, currency, quantity and price, then remove them
        String dateFormatString = Utility.getDataBlockContents("DateFormat", html);
        html = Utility.replaceBlock(html, "DateFormat", "");

        String currencyFormatString = Utility.getDataBlockContents("CurrencyFormat", html);
        html = Utility.replaceBlock(html, "CurrencyFormat", "");
        html = Utility.replaceBlock(html, "PriceFormat", "");
        html = Utility.replaceBlock(html, "QuantityFormat", "");
        html = Utility.replaceDataTag(html, "Errors", "");
        
        // Initialize the date formatter
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormatString);
        
        // Set the date we ran this report to now
        String date = dateFormatter.format(new Date());
        html = Utility.replaceDataTag(html, "DateRun", date);

        // Set the range
        String reportRange = "";
        
        if (byReset)
        {
            // For till 3 and sequence 12 this gives the localized words for "For Till" and
            // "Sequence" around 3 and 12; the words come from core.getLiteral.
            reportRange = core.getLiteral("For Till") + " " + reset.till + " " + core.getLiteral("Sequence") + " " + reset.sequence;
        }
        else
        {
            // Uses the same pattern as DateRun, so the range and run date look alike.
            reportRange = core.getLiteral("From") + " " + dateFormatter.format(fromDate) + " " + core.getLiteral("Through") + " " + dateFormatter.format(thruDate);
        }
        
        html = Utility.replaceDataTag(html, "Range", reportRange);
        
        // Fill in the company info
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
        
        // Initialize the currency formatter
        DecimalFormat currencyFormatter = new DecimalFormat(currencyFormatString);
        
        // The local table is rebuilt for each location; reportTotals spans all locations and feeds
        // the grand-total rows and the chart.
        Hashtable<String, ItemCategorySummary> localItemCategoryTotals = null;
        Hashtable<String, ItemCategorySummary> reportTotals = new Hashtable<String, ItemCategorySummary> ();
        
        double reportTotal = 0;
        
        // Start building the line item strings
        StringBuilder reportBlock = new StringBuilder ();
        
        // Null or empty entries still produce a location block, with no rows and a total formatted
        // from zero.
        for (int x = 0; x < transactions.length; x++) 
        {
            double locationTotal = 0;
            
            localItemCategoryTotals = new Hashtable<String, ItemCategorySummary> ();
            
            POSDataContainer transaction = transactions [x];

            if (transaction != null && !transaction.isEmpty())
            {
                int size = transactions[x].size();
                
                // Run through all items and add them up
                for (int y = 0; y < size; y++) 
                {
                    Order order = (Order) transactions[x].get(y);

                    // Orders without line items add nothing to either table.
                    if (order.lineItems == null) continue;
                    
                    int lineItemCount = order.lineItems.size();

                    for (int z = 0; z < lineItemCount; z++) 
                    {
                        LineItem lineItem = (LineItem) order.lineItems.get(z);
                        
                        // Each line item is added to both tables; for example, "Drink" items of
                        // quantity 2 / total 5.00 and quantity 1 / total 2.50 give quantity 3.0
                        // and total 7.50 in each.
                        if (localItemCategoryTotals.containsKey(lineItem.itemCategory))
                        {
                            // Get the existing one
                            ItemCategorySummary itemTotal = localItemCategoryTotals.get(lineItem.itemCategory);
                            
                            itemTotal.quantity += lineItem.quantity;
                            itemTotal.total += lineItem.total;
                            
                            // Put it back in.
                            localItemCategoryTotals.put(lineItem.itemCategory, itemTotal);
                        }
                        else
                        {
                            // Make a new one...
                            ItemCategorySummary itemTotal = new ItemCategorySummary (lineItem.quantity, lineItem.total);

                            // ...and put it back in.
                            localItemCategoryTotals.put(lineItem.itemCategory, itemTotal);
                        }                    

                        if (reportTotals.containsKey(lineItem.itemCategory))
                        {
                            // Get the existing one
                            ItemCategorySummary itemTotal = reportTotals.get(lineItem.itemCategory);
                            
                            itemTotal.quantity += lineItem.quantity;
                            itemTotal.total += lineItem.total;
                            
                            // Put it back in.
                            reportTotals.put(lineItem.itemCategory, itemTotal);
                        }
                        else
                        {
                            // Make a new one...
                            ItemCategorySummary itemTotal = new ItemCategorySummary (lineItem.quantity, lineItem.total);

                            // ...and put it back in.
                            reportTotals.put(lineItem.itemCategory, itemTotal);
                        }                    
                    }
                }
            }
            
            StringBuilder localBlock = new StringBuilder ();
            
            // Hashtable enumeration follows hash order, so rows are not sorted by name or amount.
            Enumeration<String> categories = localItemCategoryTotals.keys();
            while (categories.hasMoreElements())
            {
                String category = categories.nextElement();
                ItemCategorySummary itemTotal = localItemCategoryTotals.get(category);
                
                // Add to the location total
                locationTotal += itemTotal.total;
                
                // Add to the report total
                reportTotal += itemTotal.total;
                
                // String concatenation of a double prints whole quantities as, for example, "3.0"
                // rather than "3".
                String quantity = "" + itemTotal.quantity;

                // Category names are escaped for markup before going into the template, so
                // characters such as < or & can't break the page.
                String currentItemLine = Utility.replaceDataTag(itemCategoryBlock, "ItemCategory", escapeMarkup(category));

                currentItemLine = Utility.replaceDataTag(currentItemLine, "ItemCategoryQuantity", quantity);

                currentItemLine = Utility.replaceDataTag(currentItemLine, "ItemCategoryTotal", currencyFormatter.format(itemTotal.total));

                localBlock.append(currentItemLine);
            }
            
            // Assembles one location section: its total, its category rows and its escaped name,
            // taken from locations[x] at the same index as transactions[x].
            String itemCategoryBlockXml = Utility.replaceDataTag(locationBlock, "LocationTotal", currencyFormatter.format(locationTotal));
            itemCategoryBlockXml = Utility.replaceBlock(itemCategoryBlockXml, "ItemCategoryBlock", localBlock.toString());
            itemCategoryBlockXml = Utility.replaceDataTag(itemCategoryBlockXml, "Location", escapeMarkup(locations[x]));
            reportBlock.append(itemCategoryBlockXml);
        }
        
        // Put the whole report block in there
        html = Utility.replaceBlock(html, "LocationBlock", reportBlock.toString());
        html = Utility.replaceDataTag(html, "ReportTotal", currencyFormatter.format(reportTotal));
        
        // Build the item category totals block and the js string for the chart, if necessary
        StringBuilder jsReportData = new StringBuilder ();        
        StringBuilder itemCategoryTotalBlock = new StringBuilder ();
        // Read after LocationBlock was replaced, from the part of the template outside the
        // location rows.
        String itemCategoryTotalBlockXml = Utility.getDataBlockContents("ItemCategoryTotalBlock", html);

        StringBuilder labels = new StringBuilder();
        StringBuilder colors = new StringBuilder();
        StringBuilder data = new StringBuilder();

        if (reportTotals.isEmpty() == false)
        {
            // Ten fixed bar colors, reused in order by colorIndex.
            String chartColors [] = {"#6495ED", "#DAA520", "#DC143C", "#2E8B57", "#708090", "#8B4513", "#000080", "#3CB371", "#FA8072", "#4B0082"};
            
            Enumeration<String> categories = reportTotals.keys();
            int colorIndex = 0;

            while (categories.hasMoreElements())
            {
                String category = categories.nextElement();
                
                // X axis labels
                if (labels.length() == 0)
                {
                    // Labels become quoted script strings joined by ", ", and escapeScriptString
                    // keeps a category name from ending the literal early.
                    labels.append("'" + escapeScriptString(category) + "'");
                }
                else
                {
                    labels.append(", '" + escapeScriptString(category) + "'");
                }
                
                String color = chartColors [colorIndex];
                
                if (colors.length() == 0)
                {
                    colors.append("'" + color + "'");
                }
                else
                {
                    colors.append(", '" + color + "'");
                }
                
                ItemCategorySummary itemTotal = reportTotals.get(category);

                // Chart data
                if (data.length() == 0)
                {
                    // The absolute value is plotted so a negative category total, such as -12.5
                    // from returns, draws as a 12.5 bar.
                    data.append(Double.toString(Math.abs(itemTotal.total)));
                }
                else
                {
                    data.append(", " + Double.toString(Math.abs(itemTotal.total)));
                }
                
                colorIndex++;
                
                // Wrap around the color
                if (colorIndex > 9)
                {
                    colorIndex = 0;
                }

                // Get in other totals, if required
                if (transactions.length > 1)
                {
                    String categoryTotal = Utility.replaceDataTag(itemCategoryTotalBlockXml, "ItemCategory", escapeMarkup(category));
                    categoryTotal = Utility.replaceDataTag(categoryTotal, "ItemCategoryQuantity", "" + itemTotal.quantity);
                    categoryTotal = Utility.replaceDataTag(categoryTotal, "ItemCategoryTotal", currencyFormatter.format(itemTotal.total));
                    itemCategoryTotalBlock.append(categoryTotal);
                    html = Utility.replaceDataTag(html, "ShowTotalBlock", "display: inline-block;");
                }
                else
                {
                    html = Utility.replaceDataTag(html, "ShowTotalBlock", "display: none;");
                }
            }

            // Produces a fragment such as labels: ['Food', 'Drink'], datasets: [{ fillColor:
            // [...], strokeColor: '#FFFFFF', data: [12.5, 3.0] }], inserted into the template's
            // chart script.
            jsReportData.append("labels: [" + labels + "],\r\n");
            jsReportData.append("datasets:\r\n[{\r\n");
            jsReportData.append("  fillColor: [" + colors + "],\r\n");
            jsReportData.append("  strokeColor: '#FFFFFF', \r\n");
            jsReportData.append("  data: [" + data + "]\r\n");
            jsReportData.append("}]");
        }
        
        // Hides the totals block wherever the tag is still present, for example when no line items
        // were found and the loop above never ran.
        html = Utility.replaceDataTag(html, "ShowTotalBlock", "display: none;");
        html = Utility.replaceBlock(html, "ItemCategoryTotalBlock", itemCategoryTotalBlock.toString());
        
        // If we were asked to show graphs, stuff in the graph data.  Otherwise, hide the chart.
        if (showGraphs)
        {
            // jsReportData stays empty when there were no categories, so the chart then gets no
            // data.
            html = Utility.replaceDataTag(html, "BarChartData", jsReportData.toString());
            html = Utility.replaceDataTag(html, "ShowChartData", "display: inline-block;");
        }
        else
        {
            html = Utility.replaceDataTag(html, "BarChartData", "");
            html = Utility.replaceDataTag(html, "ShowChartData", "display: none;");
        }

        // Send it
        if (!export)
        {
            // Only the HTML form is sent directly; an export caller gets the file path from
            // getReportFileName instead.
            core.getWebServer().sendHtmlResponse(socket, html, true, true, true);
        }
        
        // Write the report to a file
        if (export)
        {
            // The path depends only on the report path and template name, so every run of the same
            // mode writes to the same file.
            reportFileName = core.getWebServer().getReportPath() + template + ".xml";
        }
        else
        {
            reportFileName = core.getWebServer().getReportPath() + template + ".html";
        }
        
        try
        {
            // The filled report is written in both modes, after sending in the HTML case.
            Utility.writeXml(reportFileName, html);
        }
        catch (IOException e)
        {
            core.raiseException(e);
        }
        
        return true;
    }

    /**
     * Replaces the five markup-significant characters with entities; for example "A&B <x>" becomes
     * "A&amp;B &lt;x&gt;". A null input is returned as null.
     */
    private static String escapeMarkup(String value)
    {
        if (value == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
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

    private static String escapeScriptString(String value)
    {
        if (value == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '.' || c == ',' || c == '-' || c == '_')
            {
                sb.append(c);
            }
            else
            {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

}
