/*
 * Builds a food-service report that splits sales into dine-in and take-out, either for one till
 * reset or for a date range, optionally per location. The caller must call initialize, then
 * setByReset or setByDates, setLocations and setShowGraphs, then loadData, then getReportHtml, and
 * only then getReportFileName. loadData fetches orders from the core and groups them into the
 * transactions array, one slot per selected location. getReportHtml fills a template with company
 * data, per-location totals, an "All Locations" total row and optional chart data. It then sends
 * the page to the socket or writes an export file.
 */
package QuameNix;

import MilaRa.CloudDataReportObject;
import MilaRa.ServerCore;

import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.Till;
import QuasaLix.TransactionReportOptions;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import static MilaRa.Utility.getDataBlockContents;
import static MilaRa.Utility.replaceBlock;
import static MilaRa.Utility.replaceDataTag;
import static MilaRa.Utility.writeXml;

/**
 * Holds all report state in package-visible fields, so one instance serves one report run; the
 * setters store inputs, loadData fills transactions and getReportHtml reads both.
 */
public class CloudDataFoodService implements CloudDataReportObject
{
    ServerCore core = null;
    Socket socket = null;
    ReceiptPrintSetup companyInfo = null;
    POSDataContainer[] tenders = null;
    /**
     * Set by setByReset and cleared by setByDates, so the last of the two calls decides whether
     * the range label and start/end times come from the reset or from the dates.
     */
    boolean byReset = false;
    Timestamp fromDate = null;
    Timestamp thruDate = null;
    Reset reset = null;
    String html = "";
    boolean export = false;
    String reportFileName = "";
    boolean showGraphs = false;
    /**
     * Entries of selectedLocations split on ';', for example "North;South" gives two entries; each
     * index lines up with the same index in transactions.
     */
    String[] locations = null;
    String selectedLocations = "";
    boolean hasCompReasons = false;
    Till till = null;
    int noSaleCount = 0;
    /**
     * Null until loadData finds orders; getReportHtml returns false while it is null.
     */
    POSDataContainer[] transactions = null;
  
    final static String darkBackground = "#EAEAEA";
    final static String lightBackground = "#FFFFFF";
    /**
     * Base name shared by the template file (.tml or .tmpl) and the written report file (.xml or
     * .html).
     */
    final static String template = "cloud_data_food_service";
    
    public CloudDataFoodService ()
    {
    }

    //-------------------------------------------------------------------------

    @Override
    public void initialize (ServerCore core, Socket socket, boolean export)
    {
        // Export mode changes which template is loaded, whether a page is sent to the socket and
        // the extension of the written file.
        this.core = core;
        this.socket = socket;
        this.export = export;
    }

    //-------------------------------------------------------------------------

    @Override
    public String getReportFileName ()
    {
        // Empty until getReportHtml has set the path of the written file.
        return (reportFileName);
    }

    //-------------------------------------------------------------------------

    @Override
    public void setByReset (Reset reset)
    {
        // The reset gives both the till name used for the no-sale count and the start/end times
        // shown in the report.
        this.reset = reset;
        byReset = true;
    }

    //-------------------------------------------------------------------------

    @Override
    public void setByDates (Timestamp fromDate, Timestamp thruDate)
    {
        // Dates are kept even when a reset is later chosen, because loadData passes both into the
        // query options.
        this.fromDate = fromDate;
        this.thruDate = thruDate;
        byReset = false;
    }

    //--------------------------------------------------------------------------

    @Override
    public void setLocations (String selectedLocations)
    {
        // A null or empty selection clears locations, so loadData fetches nothing;
        // selectedLocations keeps whatever it held before.
        if ((selectedLocations == null) || (selectedLocations.isEmpty()))
            locations = null;
        else {
            this.selectedLocations = selectedLocations;
            // Splitting keeps the selection order, which becomes the order of the location
            // sections in the report.
            locations = selectedLocations.split(";");
        }
    }
    
    //-------------------------------------------------------------------------
    
    @Override
    public void setShowGraphs (boolean showGraphs)
    {
        this.showGraphs = showGraphs;
    }

    //--------------------------------------------------------------------------
    
    @Override
    public void loadData ()
    {
        // Determine if this report has the comp field
        
        Vector compNames = core.getCompReasons();
        // The flag is only ever set to true here, when the core returns at least one comp reason.
        if ((compNames != null) && (!compNames.isEmpty()))
            hasCompReasons = true;
        
        // Load company info
        
        companyInfo = core.getReceiptPrintSetup();
        
        // Determine noSaleCount
       
        if ((byReset) && (reset != null)) {
            // In reset mode the till is looked up by the name stored in the reset, and its no-sale
            // count is kept for the report.
            till = core.getTillByName(reset.till);
            noSaleCount = till.noSaleCount;
        }
            
        // Fetch transactions for the selected locations
        
        TransactionReportOptions options = new TransactionReportOptions();
        // Dates and reset are both passed; the options object carries whichever the caller set.
        options.fromDate = fromDate;
        options.thruDate = thruDate;
        options.reset = reset;
        
        // Without a location selection no query is made and transactions stays null.
        if ((locations != null) && (locations.length > 0)) {
        
            POSDataContainer orders 
                    = core.getCloudTransactionData(selectedLocations, options);
            if ((orders != null) && (!orders.isEmpty())) {
            
                // One slot per selected location; slots for locations with no matching orders stay
                // null and are skipped when the report is built.
                transactions = new POSDataContainer[locations.length];
                
                // Here if all locations are combined
                            
                if ((locations.length == 1) && (locations[0].equalsIgnoreCase("ALL"))) {
                    // A single "ALL" entry (any case) puts every fetched order in slot 0 without
                    // looking at order locations.
                    transactions[0] = orders;
                    return;
                }

                // Here if broken out by location
                
                int count = orders.size();
                // Each order goes to the first location whose name matches its location, ignoring
                // case; orders whose location matches no entry are left out of the report.
                for (int i=0; i<count; i++) {
                    Order order = (Order) orders.get(i);
                    for (int j=0; j<locations.length; j++) {
                        if (locations[j].equalsIgnoreCase(order.location)) {
                            if (transactions[j] == null)
                                transactions[j] = new POSDataContainer();
                            transactions[j].add(order);
                            break;
                        }
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------------------

    @Override
    public boolean getReportHtml ()
    {
        double itemTotal, dineInTotal, takeOutTotal;
        int count, dineInGuestCount, guestCount;
        int dineInCount;
        int takeOutGuestCount, takeOutCount;
        Order order;
        LineItem lineItem;
        
        itemTotal = dineInTotal = takeOutTotal = 0.00;
        int subTransactionCount = 0;
        int totalTransactionCount = 0;
        int totalDineInCount = 0;
        int totalTakeOutCount = 0;
                
        int totalGuestCount = 0;
        int totalDineInGuestCount = 0;
        int totalTakeOutGuestCount = 0;
        
        // These grand totals add up across every location slot and feed both the "All Locations"
        // row and the chart.
        double totalItemTotal = 0.00;
        double totalDineInTotal = 0.00;
        double totalTakeOutTotal = 0.00;
        
        // Returns false when loadData found no orders, so no template is loaded and no file is
        // written.
        if (transactions == null)
            return (false);

        // Load HTML portion associated with this report
        
        if (export)
            html = core.getWebServer().getTemplateHtml(template + ".tml");
        else html = core.getWebServer().getTemplateHtml(template + ".tmpl");
        // A missing template also stops the report with false before anything is sent or written.
        if (html == null)
            return (false);
        // Export output gets the shared report styles in place of ReportStylesBlock; screen output
        // instead gets a text direction of "rtl" or "auto" from the core's print setting.
        if (export) {
            String reportStyles = core.getWebServer().getReportStylesXml();
            html = replaceDataTag(html, "ReportStylesBlock", reportStyles);
        }
        else html = replaceDataTag(html, "Direction", core.getPrintReportsRTL()?"rtl":"auto");
                
        // Replace Date Run
        
        SimpleDateFormat sdf0 = new SimpleDateFormat ("MMMM dd, yyyy hh:mm aa");
        Date now = new Date ();
        String datesRun = sdf0.format(now);
        html = replaceDataTag(html, "DateRun", datesRun);
        
        // Replace Range
        
        sdf0 = new SimpleDateFormat ("MMMM dd, yyyy hh:mm aa");
        String range = "";
        // In reset mode the label names the till and sequence, for example "For Till T1 Sequence
        // 12"; otherwise both dates are formatted into a From/Through label.
        if ((byReset) && (reset != null))
            range = "For Till " + reset.till + " Sequence " + reset.sequence;
        else range = "From " + sdf0.format(fromDate) + " Through " + sdf0.format(thruDate);
        html = replaceDataTag(html, "Range", range);
        
        // Get format blocks
        
        String dateFormatString = getDataBlockContents("DateFormat", html);
        html = replaceBlock (html, "DateFormat", "\n");
        String currencyFormatString = getDataBlockContents("CurrencyFormat", html);
        html = replaceBlock (html, "CurrencyFormat", "\n");
        String percentFormatString = getDataBlockContents("PercentFormat", html);
        html = replaceBlock (html, "PercentFormat", "\n");
        String quantityFormatString = getDataBlockContents("QuantityFormat", html);
        html = replaceBlock (html, "QuantityFormat", "\n");
        String priceFormatString = getDataBlockContents("PriceFormat", html);
        html = replaceBlock (html, "PriceFormat", "\n");
        
        // The template's patterns drive the output: dates use dateFormat, money uses
        // currencyFormat and all percentages use percentFormat.
        SimpleDateFormat dateFormat = new SimpleDateFormat (dateFormatString);
        DecimalFormat currencyFormat = new DecimalFormat (currencyFormatString);
        DecimalFormat priceFormat = new DecimalFormat (priceFormatString);
        DecimalFormat quantityFormat = new DecimalFormat (quantityFormatString);
        DecimalFormat percentFormat = new DecimalFormat (percentFormatString);
        DecimalFormat percentWithSignFormat = new DecimalFormat ("#0.00;-#0.00");
        
        // Place company info
        
        if (companyInfo != null) {
            html = replaceDataTag(html, "CompanyName", companyInfo.companyName);
            html = replaceDataTag(html, "CompanyAddress1", companyInfo.companyAddress1);
            html = replaceDataTag(html, "CompanyAddress2", companyInfo.companyAddress2);
            html = replaceDataTag(html, "CompanyCity", companyInfo.companyCity);
            html = replaceDataTag(html, "CompanyState", companyInfo.companyState);
            html = replaceDataTag(html, "CompanyZip", companyInfo.companyZip);
        }
        else {
            html = replaceDataTag(html, "CompanyName", "");
            html = replaceDataTag(html, "CompanyAddress1", "");
            html = replaceDataTag(html, "CompanyAddress2", "");
            html = replaceDataTag(html, "CompanyCity", "");
            html = replaceDataTag(html, "CompanyState", "");
            html = replaceDataTag(html, "CompanyZip", "");
        }
        
        // Report start and end times
        
        if ((byReset) && (reset != null) && (reset.start != null))
            html = replaceDataTag(html, "StartTime", dateFormat.format(reset.start));
        else html = replaceDataTag(html, "StartTime", fromDate != null ? dateFormat.format (fromDate) : "");
        
        // The reset's end time is used when present; otherwise thruDate is used, or an empty
        // string when thruDate is null; StartTime above follows the same rule.
        if ((byReset) && (reset != null) && (reset.end != null))
            html = replaceDataTag(html, "EndTime", dateFormat.format(reset.end));
        else html = replaceDataTag(html, "EndTime", thruDate != null ? dateFormat.format(thruDate) : "");

        // Fill in data block
        
        String locationBlock = getDataBlockContents("LocationBlock", html);
        // The LocationBlock content is a per-location pattern; one filled copy per location, plus
        // an optional total copy, is collected here and put back in its place afterwards.
        StringBuilder sb = new StringBuilder ();
        
        // Empty or null slots, such as a location with no matching orders, produce no section.
        for (int i=0; i<transactions.length; i++) {
            if ((transactions[i] == null) || (transactions[i].isEmpty()))
                continue;
            
            // Get this location's counts

            subTransactionCount = transactions[i].size();
            // The check count includes every order in the slot, even the payout orders that are
            // left out of the dine-in and take-out counts below.
            totalTransactionCount += subTransactionCount;
            itemTotal = dineInTotal = takeOutTotal = 0.00;
            dineInGuestCount = takeOutGuestCount = guestCount = 0;

            dineInCount = takeOutCount = 0;

            // Each location starts from a fresh copy of the pattern so tags filled for one
            // location do not leak into the next.
            String html1 = locationBlock;
            count = transactions[i].size();

            for (int k=0; k<count; k++) {
                order = (Order) transactions[i].get(k);
                guestCount += order.guestCount;
                totalGuestCount += order.guestCount;
                
                int lineItemCount = order.lineItems.size();
                // An order with a PAYOUT line has its other lines added to the totals and its
                // guests counted, but it is not counted as a dine-in or take-out check. For
                // example, an order with two guests, a 10.00 item and a payout adds 10.00 and two
                // guests, yet neither check count changes, so dine-in plus take-out checks can be
                // fewer than TransactionCount.
                boolean payoutFound = false;
                for (int j=0; j<lineItemCount; j++) {
                    lineItem = (LineItem) order.lineItems.get(j);
                    if (lineItem.itemType.equalsIgnoreCase("PAYOUT")) {
                        payoutFound = true;
                        continue;
                    }
                    
                    // Each non-payout line adds to both the location total and the grand total,
                    // and to the dine-in or take-out side chosen by the order's carryOut flag.
                    itemTotal += lineItem.total;
                    totalItemTotal += lineItem.total;
                    
                    if (order.carryOut) {
                        takeOutTotal += lineItem.total;
                        totalTakeOutTotal += lineItem.total;
                    }
                    else {
                        dineInTotal += lineItem.total;
                        totalDineInTotal += lineItem.total;
                    }
                }
                
                if (payoutFound)
                    continue;
                
                // Only orders without a payout line reach this point, so these check and guest
                // splits leave out payout orders.
                if (order.carryOut) {
                    takeOutCount++;
                    totalTakeOutCount++;
                    
                    takeOutGuestCount += order.guestCount;
                    totalTakeOutGuestCount += order.guestCount;
                }
                else {
                    dineInCount++;
                    totalDineInCount++;
                    
                    dineInGuestCount += order.guestCount;
                    totalDineInGuestCount += order.guestCount;
                }
            }

            // Place data

            html1 = replaceDataTag(html1, "ItemTotal", currencyFormat.format(itemTotal));
            html1 = replaceDataTag(html1, "TransactionCount", "" + subTransactionCount);
            html1 = replaceDataTag(html1, "GuestCount", "" + guestCount);
            html1 = replaceDataTag(html1, "DineInCount", "" + dineInCount);
            html1 = replaceDataTag(html1, "TakeOutCount", "" + takeOutCount);            
            html1 = replaceDataTag(html1, "DineInTotal", "" + currencyFormat.format(dineInTotal));
            html1 = replaceDataTag(html1, "TakeOutTotal", "" + currencyFormat.format(takeOutTotal));
            
            // Calculate percentages
            
            if ((itemTotal < 0.0001) && (itemTotal > -0.0001)) {
                html1 = replaceDataTag(html1, "DineInPercent", "0.0");
                html1 = replaceDataTag(html1, "TakeOutPercent", "0.0");
            }
            else {
                
                // A total within 0.0001 of zero is shown as 0.0 rather than divided. Otherwise
                // each share is computed as a percent of the item total, for example 30.00 dine-in
                // of 40.00 total gives 75.
                double pct = dineInTotal / itemTotal * 100.00;
                html1 = replaceDataTag(html1, "DineInPercent", percentFormat.format(pct));
                
                pct = takeOutTotal / itemTotal * 100.00;
                html1 = replaceDataTag(html1, "TakeOutPercent", percentFormat.format(pct));
            }
            
            // Average check is the item total over all orders in the slot, for example 120.00 over
            // 4 orders gives 30.00. The check percentages use the same order count, which also
            // includes payout orders.
            if (subTransactionCount > 0) {
                double amt = itemTotal / (double) subTransactionCount;
                html1 = replaceDataTag(html1, "AvgCheckAmount", currencyFormat.format(amt));
                
                double percent = (double) dineInCount / (double) subTransactionCount * 100.00;
                html1 = replaceDataTag(html1, "DineInCheckPct", percentFormat.format(percent));

                percent = (double) takeOutCount / (double) subTransactionCount * 100.00;
                html1 = replaceDataTag(html1, "TakeOutCheckPct", percentFormat.format(percent));
            }
            else {
                html1 = replaceDataTag(html1, "AvgCheckAmount", currencyFormat.format(0.00));
                html1 = replaceDataTag(html1, "DineInCheckPct", "0.0");
                html1 = replaceDataTag(html1, "TakeOutCheckPct", "0.0");
            }
            
            // Guest figures are guarded against zero guests, which can happen when orders carry no
            // guest count; the averages and shares then show zero.
            if (guestCount > 0) {
                double amt = itemTotal / (double) guestCount;
                html1 = replaceDataTag(html1, "AvgGuestAmount", currencyFormat.format(amt));
                
                double percent = (double) dineInGuestCount / (double) guestCount * 100.00;
                html1 = replaceDataTag(html1, "DineInGuestPct", percentFormat.format(percent));

                percent = (double) takeOutGuestCount / (double) guestCount * 100.00;
                html1 = replaceDataTag(html1, "TakeOutGuestPct", percentFormat.format(percent));
            }
            else {
                html1 = replaceDataTag(html1, "AvgGuestAmount", currencyFormat.format(0.00));
                html1 = replaceDataTag(html1, "DineInGuestPct", "0.0");
                html1 = replaceDataTag(html1, "TakeOutGuestPct", "0.0");
            }
            
            // The slot index doubles as the location index, so the section is labelled with the
            // name as the user selected it; for an "ALL" selection that is the "ALL" entry itself.
            html1 = replaceDataTag(html1, "Location", locations[i]);
            
            sb.append(html1);
        }
        
        // See if we have to write the "All Locations" section
        
        String[] totalPercent = {"", "", ""};
        String[] takeOutPercent = {"", "", ""};
        
        // totalPercent holds the dine-in shares and takeOutPercent the take-out shares; index 0 is
        // by amount, 1 by checks and 2 by guests. They feed the total row and the chart even when
        // that row is not written.
        if ((totalItemTotal < 0.0001) && (totalItemTotal > -0.0001)) {
            totalPercent[0] = "0.0";
            takeOutPercent[0] = "0.0";
        }
        else {
                
            double pct = totalDineInTotal / totalItemTotal * 100.00;
            totalPercent[0] = percentFormat.format(pct);

            pct = totalTakeOutTotal / totalItemTotal * 100.00;
            takeOutPercent[0] = percentFormat.format(pct);
        }
        
        if (totalTransactionCount > 0) {
            double percent = (double) totalDineInCount / (double) totalTransactionCount * 100.00;
            totalPercent[1] = percentFormat.format(percent);

            percent = (double) totalTakeOutCount / (double) totalTransactionCount * 100.00;
            takeOutPercent[1] = percentFormat.format(percent);
        }
        else {
            totalPercent[1] = "0.0";
            takeOutPercent[1] = "0.0";
        }
        
        if (totalGuestCount > 0) {
            double percent = (double) totalDineInGuestCount / (double) totalGuestCount * 100.00;
            totalPercent[2] = percentFormat.format(percent);

            percent = (double) totalTakeOutGuestCount / (double) totalGuestCount * 100.00;
            takeOutPercent[2] = percentFormat.format(percent);
        }
        else {
            totalPercent[2] = "0.0";
            takeOutPercent[2] = "0.0";
        }

        // The total row appears only when more than one location was selected, even if only one of
        // them had orders; a single location or "ALL" gives no total row.
        if (transactions.length > 1) {
            String html1 = locationBlock;
            html1 = replaceDataTag(html1, "ItemTotal", currencyFormat.format(totalItemTotal));
            html1 = replaceDataTag(html1, "TransactionCount", "" + totalTransactionCount);
            html1 = replaceDataTag(html1, "GuestCount", "" + totalGuestCount);
            html1 = replaceDataTag(html1, "DineInCount", "" + totalDineInCount);
            html1 = replaceDataTag(html1, "TakeOutCount", "" + totalTakeOutCount);  
            html1 = replaceDataTag(html1, "DineInTotal", "" + currencyFormat.format(totalDineInTotal));
            html1 = replaceDataTag(html1, "TakeOutTotal", "" + currencyFormat.format(totalTakeOutTotal));
            html1 = replaceDataTag(html1, "DineInPercent", totalPercent[0]);
            html1 = replaceDataTag(html1, "TakeOutPercent", takeOutPercent[0]);
            // Grand averages use the same zero guards as the per-location ones, falling back to
            // 0.00.
            html1 = replaceDataTag(html1, "AvgCheckAmount", currencyFormat.format(totalTransactionCount > 0 ? totalItemTotal / (double) totalTransactionCount : 0.00));
            html1 = replaceDataTag(html1, "DineInCheckPct", totalPercent[1]);
            html1 = replaceDataTag(html1, "TakeOutCheckPct", takeOutPercent[1]);
            html1 = replaceDataTag(html1, "AvgGuestAmount", currencyFormat.format(totalGuestCount > 0 ? totalItemTotal / (double) totalGuestCount : 0.00));
            html1 = replaceDataTag(html1, "DineInGuestPct", totalPercent[2]);
            html1 = replaceDataTag(html1, "TakeOutGuestPct", takeOutPercent[2]);
            html1 = replaceDataTag(html1, "Location", core.getLiteral("All Locations"));
            
            sb.append(html1);
        }
        
        // The filled sections replace the whole LocationBlock; with no non-empty slot and no total
        // row the block becomes empty.
        html = replaceBlock(html, "LocationBlock", sb.toString());
        
        // Deal with the graphs
        
        if (showGraphs) {
            // Builds a chart data object text with one dataset for dine-in and one for take-out;
            // each dataset has three values: share of total, of checks and of guests.
            String[] legend = {core.getLiteral("Dine In"), core.getLiteral("Take Out") };
            String[] labels = {core.getLiteral("% of Total"), 
                core.getLiteral("% of Checks"), core.getLiteral("% of Guests") };
            String[] colors = { "#6495ED", "#DAA520", "#DC143C"};

            StringBuilder sb1 = new StringBuilder ();           
            StringBuilder label2 = new StringBuilder ();
            StringBuilder sb3 = new StringBuilder ();
            StringBuilder sb4 = new StringBuilder ();
            
            
            for (int i=0; i<labels.length; i++) {
                if (sb1.length() == 0)
                    sb1.append("'" + labels[i] + "'");
                else sb1.append(", '" + labels[i] + "'");
            }
            sb4.append("labels: [" + sb1.toString() + "],\r\n");
            sb4.append("datasets:\r\n[{\r\n");
            
            // index walks through the three colors and wraps after the third. Each dataset uses
            // exactly three colors, so both datasets get the colors in the same order.
            int index = 0;
            for (int i=0; i<2; i++) {

                sb3.setLength(0);
                label2.setLength(0);
                
                for (int j=0; j<3; j++) {

                    // Each data value gets its own fill color, so bar j of both datasets is drawn
                    // in color j.
                    String color = colors[index];
                    
                    if (label2.length() == 0)
                        label2.append("'" + color + "'");
                    else label2.append(", '" + color + "'");
                    
                    if (j == 0) {
                        if (i == 0)
                            sb3.append(totalPercent[j]);
                        else sb3.append(takeOutPercent[j]);
                    }
                    else {
                        if (i == 0)
                            sb3.append(", " + totalPercent[j]);
                        else sb3.append(", " + takeOutPercent[j]);
                    }
                    
                    // Update index
                    
                    index++;
                    // Wrapping at 2 keeps index within the three-entry colors array.
                    if (index > 2)
                        index = 0;
                }

                // The output looks like labels: ['% of Total', ...], datasets: [{ label: 'Dine
                // In', fillColor: [...], strokeColor: '#FFFFFF', data: [...] }, { ... }]. The
                // percent strings go in unquoted, so they are written as number literals.
                sb4.append("  label: '" + legend[i] + "',\r\n");
                sb4.append("  fillColor: [" + label2.toString() + "],\r\n");
                sb4.append("  strokeColor: '#FFFFFF', \r\n");
                sb4.append("  data: [" + sb3.toString() + "]\r\n");
                
                if (i == 0)
                    sb4.append("  },\r\n  {\r\n");
                else sb4.append("  }\r\n");
            }
            
            // Closes the datasets list opened before the loop; the second dataset has no trailing
            // comma after its brace.
            sb4.append("]");
            
            // Fill in data block
            
            html = replaceDataTag(html, "FoodServiceChartData", sb4.toString());       
            // The ChartDataBlock is replaced by its own contents, so the chart markup stays in the
            // page; without graphs both the data tag and the block are cleared.
            String chartDataBlock = getDataBlockContents("ChartDataBlock", html);
            html = replaceBlock (html, "ChartDataBlock", chartDataBlock);
        }
        else {
           html = replaceDataTag(html, "FoodServiceChartData", "");
           html = replaceBlock (html, "ChartDataBlock", "");
        }

        //-------------
        
        if (!export)
            core.getWebServer().sendHtmlResponse(socket, html, true, true, true);
        
        // Write report file
       
        if (export)
            reportFileName = core.getWebServer().getReportPath() + template + ".xml";
        else reportFileName = core.getWebServer().getReportPath() + template + ".html";
        // The page is written to the report path as .xml in export mode or .html otherwise. In
        // screen mode this happens after the page has already been sent to the socket.
        try {
            writeXml (reportFileName, html);
        }
        catch (IOException e) {
            core.raiseException(e);
        }

        // A write failure is passed to the core's raiseException, and true is still returned once
        // the page was built.
        return (true);
    }

}
