/*
 * Builds a per-server sales summary report from point-of-sale transactions by filling an HTML or
 * export template. initialize stores the core, socket and export flag. setByReset or setByDates
 * picks the range, and setUserName can narrow the report to one server. loadData then fetches
 * company details, the transactions and the set of server ids. getReportHtml must run after
 * loadData: it makes one pass over all transactions for each server, fills that server's tender,
 * item, void and tax sections, adds grand totals and an optional bar chart, sends the page when
 * not exporting, and writes the result to a report file.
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

/**
 * An instance holds the settings and loaded data for a single report run, so initialize, the range
 * setter and loadData must all run before getReportHtml.
 */
public class ServerSummary implements UserReportObject
      {
      /**
       * Accumulator keyed by item type, tender description or tax authority in the per-server
       * hashtables; quantity is only added to for line items and stays 0 for tender and tax rows.
       */
      class Summary
         {
         public String name = "";
         public double quantity = 0;
         public double total = 0;
         }

      /**
       * Base name shared by the template lookup (".tml" for export, ".tmpl" otherwise) and by the
       * output file (".xml" or ".html").
       */
      static final String template = "server_summary";
      /**
       * Copied from the core in initialize; getReportHtml compares it with "IL" to decide how a
       * line item is judged taxable, so initialize must run first.
       */
      private String countryCode;
      ServerCore core = null;
      Socket socket = null;
      ReceiptPrintSetup companyInfo = null;
      
      /**
       * Filled by loadData; getReportHtml replaces a null or empty result with an empty Vector so
       * its loops still run and produce zero totals.
       */
      Vector<Transaction> transactions = null;

      /**
       * Set by whichever range setter ran last and read only to choose the range header text.
       */
      boolean byReset = false;
      Timestamp fromDate = null;
      Timestamp thruDate = null;
      Reset reset = null;
      /**
       * The template text, rewritten step by step as each tag and block is replaced.
       */
      String html = "";
      /**
       * Chooses the template extension, whether report styles are inserted, whether the page is
       * sent to the socket and which file extension is written.
       */
      boolean export = false;
      String reportFileName = "";
      String userName = "";
      boolean showGraphs = false;
      
      /**
       * Maps each server id to itself, so the table works as a set and duplicate ids collapse; its
       * values become the list of servers to report. Hashtable order is unspecified, so the order
       * of server sections is not fixed.
       */
      Hashtable serversTable = new Hashtable();
      
      /**
       * Must be called before loadData and getReportHtml, because both use core and getReportHtml
       * reads countryCode.
       */
      public void initialize(ServerCore core, Socket socket, boolean export)
         {
         this.core = core;
         this.socket = socket;
         this.export = export;
         this.countryCode = core.getCountry();
         }
      
      /**
       * Stays empty until getReportHtml reaches its file-writing step.
       */
      public String getReportFileName()
         {
         return(reportFileName);
         }
      
      /**
       * Leaves fromDate and thruDate as they were; loadData passes them in the options together
       * with the reset.
       */
      public void setByReset(Reset reset)
         {
         this.reset = reset;
         byReset = true;
         }
      
      /**
       * Keeps any earlier reset object, which loadData still passes in the options; only the
       * header choice switches to the date range.
       */
      public void setByDates(Timestamp  fromDate, Timestamp thruDate)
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
      
      /**
       * Requests transactions with all range and user options at once, then builds the server set.
       * The table is never cleared, so a second call adds ids to those already present.
       */
      public void loadData()
         {
         int size, i;
         POSDataContainer dc;
         User obj;
         TransactionReportOptions options;
         
         // May be null; getReportHtml then fills every company tag with an empty string.
         companyInfo = core.getReceiptPrintSetup();
         
         options = new TransactionReportOptions();
         options.fromDate = fromDate;
         options.thruDate = thruDate;
         options.reset = reset;
         options.userName = userName;
         transactions = core.getTransactionData(options);
         
         // A null or empty user name means every server; a given name restricts the set to that
         // one id.
         if (userName == null || userName.isEmpty() == true)
            {
            dc = core.getUserList();
            if (dc != null && dc.isEmpty() != true)
               {
               size = dc.size();
               for (i = 0; i < size; i++)
                  {
                  obj = (User)dc.get(i);
                  // Users without the isServer flag are left out, and their transactions never
                  // appear, because getReportHtml only scans for ids in this set.
                  if (obj.isServer == true)
                     {
                     serversTable.put(obj.id, obj.id);
                     }
                  }
               }
            }
         else
            {
            // The name is not checked against the user list; transactions are matched to it later
            // without regard to case.
            serversTable.put(userName, userName);
            }
         }
      
      /**
       * Returns false only when the template cannot be loaded. Otherwise it returns true, even
       * when writing the file fails, because that exception is passed to core.raiseException.
       */
      public boolean getReportHtml()
         {
         int size, i, ii, sizeI, sizeJ, sizeK, sizeL, sizeM, sizeN, sizeO, p;
         Summary res;
         Transaction trans = null;
         LineItem item = null;
         Tender tend = null;
         Taxes tax = null;
         ArrayList summary = null;
         String name = "", sa;
         SimpleDateFormat dateFormat;
         Date now;
         String dateRun;
         String displayRange;
         DecimalFormat reportDateFormat = null, amtFormat, quantFormat, priceFormat;
         
         // Per server values, reset for each server
         int guestCount = 0;
         double creditCardTips = 0;
         double taxCharges = 0;      
         double totalTips = 0;
         double netCash = 0;   
         double autoGratuity = 0;  
         double voidItemTotal = 0, voidItemQuantityTotal = 0;
         double tenderTotal = 0;
         
         // Grand Total Summaries required in the report
         double overallTaxableAmount = 0, overallNontaxableAmount = 0, overallTaxAmount = 0, overallAutoGratuity = 0;
         
         StringBuilder sb = null;
         StringBuilder sb5 = null;
         String serverBlock = "";
         String tenderBlock = "";
         String itemTypeBlock = "";
         String voidBlock = "";
         String taxBlock = "";
         String dateFormatString = "";
         String currencyFormatString = "";
         String priceFormatString = "";
         String quantityFormatString = "";
         ArrayList<String> serversList = null;
         String thisServerId = "";
         // Server id to that server's summed line item total, used only to build the bar chart
         // data.
         Hashtable totalsByServer = new Hashtable();

         // Guarantees that transactions.size() below is safe and simply gives zero totals.
         if (transactions == null || transactions.isEmpty() == true)
            transactions = new Vector();
            
         if (export == true)
            html = core.getWebServer().getTemplateHtml(template + ".tml");
         else
            html = core.getWebServer().getTemplateHtml(template + ".tmpl");

         // Stops before anything is sent or written when no template text was found.
         if (html == null)
            return(false);
         
         if (export == true)
            {
            // Report styles are inserted only into the export template.
            sa = core.getWebServer().getReportStylesXml();
            html = Utility.replaceDataTag(html, "ReportStylesBlock", sa);
            }
         
         // Set the Date Run

         dateFormat = new SimpleDateFormat(core.getWebServer().getDateFormat());
         now = new Date();
         dateRun = dateFormat.format(now);
         html = Utility.replaceDataTag(html, "DateRun", dateRun);

         //Print the Range Header to distinguish Reset vs Date Range Reports
         
         dateFormat = new SimpleDateFormat (core.getWebServer().getDateTimeFormat());
         
         // The reset branch reads reset.till and reset.sequence, so setByReset must have supplied
         // a reset; the date branch formats both fromDate and thruDate.
         if (byReset == true)
            displayRange = "For Till " + reset.till + " Sequence " + reset.sequence;
         else
            displayRange = "From " + dateFormat.format(fromDate) + " Through " + dateFormat.format(thruDate);       
         
         html = Utility.replaceDataTag(html, "Range", displayRange);

         // Parse template to get individual HTML blocks
         
         serverBlock = Utility.getDataBlockContents("ServerBlock", html);
         
         tenderBlock = Utility.getDataBlockContents("TenderBlock", html);
      
         itemTypeBlock = Utility.getDataBlockContents("ItemTypeBlock", html);
         
         taxBlock = Utility.getDataBlockContents("TaxBlock", html);
         
         voidBlock = Utility.getDataBlockContents("VoidBlock", html);

         // Each format pattern is read from the template and its block is then removed so the
         // pattern text does not show in the output.
         dateFormatString = Utility.getDataBlockContents("DateFormat", html);
         html = Utility.replaceBlock(html, "DateFormat", "");
   
         currencyFormatString = Utility.getDataBlockContents("CurrencyFormat", html);
         html = Utility.replaceBlock(html, "CurrencyFormat", "");
   
         priceFormatString = Utility.getDataBlockContents("PriceFormat", html);
         html = Utility.replaceBlock(html, "PriceFormat", "");
         
         quantityFormatString = Utility.getDataBlockContents("QuantityFormat", html);
         html = Utility.replaceBlock(html, "QuantityFormat", "");
         
         // Replace header data in report

         name = Utility.getDataBlockContents("TaxableText", html);
         // Both the taxable and nontaxable text blocks are stripped from the output.
         html = Utility.replaceBlock(html, "TaxableText", "");
   
         name = Utility.getDataBlockContents("NontaxableText", html);
         html = Utility.replaceBlock(html, "NontaxableText", "");
         
         // Replace the company data in the header
         
         if (companyInfo != null)
            {
            // Fills the header from the receipt setup that loadData fetched.
            html = Utility.replaceDataTag(html, "CompanyName", companyInfo.companyName);
            html = Utility.replaceDataTag(html, "CompanyAddress1", companyInfo.companyAddress1);
            html = Utility.replaceDataTag(html, "CompanyAddress2", companyInfo.companyAddress2);
            html = Utility.replaceDataTag(html, "CompanyCity", companyInfo.companyCity);
            html = Utility.replaceDataTag(html, "CompanyState", companyInfo.companyState);
            html = Utility.replaceDataTag(html, "CompanyZip", companyInfo.companyZip);
            }
         else
            {
            // Blanks the header tags so no placeholders are left in the output.
            html = Utility.replaceDataTag(html, "CompanyName", "");
            html = Utility.replaceDataTag(html, "CompanyAddress1", "");
            html = Utility.replaceDataTag(html, "CompanyAddress2", "");
            html = Utility.replaceDataTag(html, "CompanyCity", "");
            html = Utility.replaceDataTag(html, "CompanyState", "");
            html = Utility.replaceDataTag(html, "CompanyZip", "");
            }
      
// SUMMARY SECTION 

// There are four sections - Server, Item and Void + Tax
      
         dateFormat = new SimpleDateFormat(dateFormatString);
         // amtFormat formats every money value and quantFormat every quantity; both patterns come
         // from the template blocks read above.
         amtFormat = new DecimalFormat(currencyFormatString);
         quantFormat = new DecimalFormat(quantityFormatString);
         priceFormat = new DecimalFormat(priceFormatString);

         // Summarize all the Transactions
         
         size = transactions.size();
         // One entry per distinct server id, in the unspecified order of the hashtable.
         serversList = new ArrayList<>(serversTable.values());
         
         int numServerRecords = serversList.size();
         sb5 = new StringBuilder();
         
         // For each server the whole transaction list is rescanned, so the work grows with the
         // number of servers multiplied by the number of transactions.
         for (ii = 0; ii < numServerRecords; ii++)
            {
            thisServerId = serversList.get(ii);
            
            // New tables and zeroed counters for each server keep its section limited to its own
            // data, while the overall amounts keep accumulating across servers.
            Hashtable categoryTable = new Hashtable();
            Hashtable tenderTable = new Hashtable();
            Hashtable taxTable = new Hashtable();
            Hashtable voidTable = new Hashtable();
            autoGratuity = 0;
            tenderTotal = 0;
            int checkCount = 0;
            double serverTotal = 0;
            double serverQuantity = 0;
            guestCount = 0;
            
            creditCardTips = 0;
            totalTips = 0;
            netCash = 0;
            taxCharges = 0;   
            
            voidItemTotal = 0;
            voidItemQuantityTotal = 0;

            for (i = 0; i < size; i++)
               {
               trans = transactions.get(i);
               
               // Transactions are matched to the server id without regard to case.
               if (trans.server.compareToIgnoreCase(thisServerId) != 0)
                  continue;
               
               guestCount += trans.guestCount;
   
               sizeI = trans.lineItems.size();
    
               sizeN = trans.tendering.size();
   
               sizeO = trans.taxes.size();                       

               for (p = 0; p < sizeI; p++)
                  {
                  item = (LineItem)trans.lineItems.get(p);
                  // Get-or-create on item type; the Summary is put back after updating, which also
                  // stores new entries.
                  res = (Summary)categoryTable.get(item.itemType);
                  if (res == null)
                     res = new Summary();
   
                  res.name = item.itemType;
                  res.quantity += item.quantity;
                  res.total += item.total;
                                  
                  // Adds every line item total, including negative void amounts, so serverTotal is
                  // a net figure.
                  serverTotal += item.total;
                  serverQuantity +=  item.quantity;      
               
                  // With country code "IL" an item counts as taxable only when its taxCode equals
                  // the fixed literal; elsewhere the item's taxable flag decides. These overall
                  // totals are never reset per server.
                  if (countryCode.equals("IL") == true)
                     if (item.taxCode.equals("\u05de\u05e2\u05de") == false)
                        overallNontaxableAmount += item.total;
                     else
                        overallTaxableAmount += item.total;
                  else
                     {
                     if (item.taxable == false)
                        overallNontaxableAmount += item.total;
                     else
                        overallTaxableAmount += item.total;
                     }
                  
                  categoryTable.put(item.itemType, res);
   
                  // since we have critical line item level data lets use this to report taxes correctly
   
                  if (item.vatGross < -0.0001 || item.vatGross > 0.0001)
                     {
                     taxCharges += (item.vatGross - item.total);
                     }
                  else 
                     {
                     taxCharges += item.vatTax1 + item.vatTax2;
                     }                  
   
                  // A void is a quantity below −0.0001 whose itemId is not "Discount" or "Disc",
                  // compared without regard to case. Such an item was already counted in its
                  // category, so a −1 at −5.00 lowers both the category and the void totals by
                  // 5.00.
                  if (item.quantity < -0.0001 && !item.itemId.equalsIgnoreCase("Discount") && !item.itemId.equalsIgnoreCase("Disc"))
                     {
                     res = (Summary)voidTable.get(item.itemType);
                     if (res == null)
                        res = new Summary();
      
                     res.name = item.itemType;
                     res.quantity += item.quantity;
                     res.total += item.total;
                                     
                     voidItemTotal += item.total;
                     voidItemQuantityTotal +=  item.quantity;                     
                     
                     voidTable.put(item.itemType, res);
                     }
                  }
   
               // Besides the tip and tender totals below, netCash sums "$" and "P" tenders whose
               // status is not "A".
               for (p = 0; p < sizeN; p++)
                  {
                  tend = (Tender)trans.tendering.get(p);
                  
                  // Tender type "Y" is skipped
                  if (tend.type.equals("Y") == true)  
                     {
                     continue;
                     }   
                  
                  // All Cash and Check Tenders are tallied on this report   
                  
                  if (tend.type.compareToIgnoreCase("$") == 0 || tend.type.compareToIgnoreCase("P") == 0)                      
                     if (tend.status.compareToIgnoreCase("A") == 0)                 
                        { }
                     else
                        netCash += tend.amount;
                  
                  if (tend.type.equals("C") == true)    
                     { }                      
                  if (tend.type.equals("D") == true)     
                     { }                    
                  if (tend.type.equals("B") == true)       
                     {}                                                 
                     
                  // Status "G" on type "C" or "D" adds to creditCardTips as the amount stands.
                  // Status "T" or "A" instead adds the negated amount to totalTips, and "A" also
                  // adds it to autoGratuity, so an "A" tender of −3.00 raises both by 3.00. Status
                  // "G" on other types affects neither.
                  if (tend.status.compareToIgnoreCase("G") == 0 && (tend.type.equals("C") || tend.type.equals("D")))                          
                     creditCardTips += tend.amount;                  
                  else
                     if (tend.status.compareToIgnoreCase("T") == 0)                            
                        totalTips += (tend.amount * -1.00);                        
                     else
                        if (tend.status.compareToIgnoreCase("A") == 0)                            
                           {
                           totalTips += (tend.amount * -1.00);
                           autoGratuity += (tend.amount * -1.00);
                           }
                       
                  // Status "A" tenders are kept out of the tender rows, tenderTotal and
                  // checkCount; the rows are keyed by tender description.
                  if (tend.status.compareToIgnoreCase("A") != 0)                     
                     {
                     res = (Summary)tenderTable.get(tend.description);
                     if (res == null)
                        res = new Summary();
      
                     res.name = tend.description;
                     res.total += tend.amount;
      
                     tenderTotal += tend.amount;
                                      
                     tenderTable.put(tend.description, res);
                     
                     // Counts each positive tender whose status is not "V" or "G", so a
                     // transaction paid with two such tenders adds 2 to checkCount.
                     if (tend.amount > 0.0001)
                        {    // zero amount tenders are not counted as checks
                        if (tend.status.equalsIgnoreCase("V") == false && tend.status.equalsIgnoreCase("G") == false)    
                           checkCount++;
                        }   
                     }
                  }

               // Tax rows are grouped by authority and also added to taxCharges on top of the
               // line-item VAT amounts above.
               for (p = 0; p < sizeO; p++)
                  {
                  tax = (Taxes)trans.taxes.get(p);
                  res = (Summary)taxTable.get(tax.authority);
                  if (res == null)
                     res = new Summary();
   
                  res.name = tax.authority;
                  res.total += tax.amount;
                  
                  taxCharges += tax.amount;
                  
                  taxTable.put(tax.authority, res);
                  }                  
               }

            // Renders one copy of the tender row template for each distinct tender description.
            sb = new StringBuilder();
            summary = new ArrayList(tenderTable.values());
            sizeJ = summary.size();
            
            for (p = 0; p < sizeJ; p++)
               {
               res = (Summary)summary.get(p);
               name = tenderBlock;
    
               name = Utility.replaceDataTag(name, "TenderName", res.name);
               name = Utility.replaceDataTag(name, "TenderAmount", amtFormat.format(res.total));
    
               sb.append(name);
               }
            
            // Starts this server's section from a fresh copy of the server block, with its tender
            // rows inserted.
            name = Utility.replaceBlock(serverBlock, "TenderBlock", sb.toString());            
            name = Utility.replaceDataTag(name, "TenderTotal", amtFormat.format(tenderTotal));
            // Average per guest is serverTotal divided by guestCount, for example 120.00 / 4 =
            // 30.00; with no guests the tag is left blank instead of formatting an infinite value.
            if (guestCount > 0)
               name = Utility.replaceDataTag(name, "AverageCheck", amtFormat.format(serverTotal / guestCount));
            else
               name = Utility.replaceDataTag(name, "AverageCheck", "");
            name = Utility.replaceDataTag(name, "CreditCardTips", amtFormat.format(creditCardTips));
            // This tag receives totalTips, the negated "T" and "A" tender amounts.
            name = Utility.replaceDataTag(name, "TotalCreditCardTips", amtFormat.format(totalTips));
            // Other tips are totalTips minus credit card tips minus auto gratuity, for example
            // 10.00 − 4.00 − 3.00 = 3.00.
            name = Utility.replaceDataTag(name, "TotalOtherTips", amtFormat.format(totalTips - creditCardTips - autoGratuity));
            name = Utility.replaceDataTag(name, "AutoGratuity", amtFormat.format(autoGratuity));
            name = Utility.replaceDataTag(name, "NetCash", amtFormat.format(netCash));

            // Now accumulate all the items sold
            
            sb = new StringBuilder();
            // One item type row per category, with its net quantity and amount.
            summary = new ArrayList(categoryTable.values());
            sizeK = summary.size();
            for (i = 0; i < sizeK; i++)
               {
               res = (Summary)summary.get(i);
               sa = Utility.replaceDataTag(itemTypeBlock, "ItemType", res.name);
               sa = Utility.replaceDataTag(sa, "ItemQuantity", quantFormat.format(res.quantity));
               sa = Utility.replaceDataTag(sa, "ItemAmount", amtFormat.format(res.total));
               sb.append(sa);
               }
            name = Utility.replaceBlock(name, "ItemTypeBlock", sb.toString());
            name = Utility.replaceDataTag(name, "ItemTotal", amtFormat.format(serverTotal));
            name = Utility.replaceDataTag(name, "ItemQuantityTotal", quantFormat.format(serverQuantity));

            sb = new StringBuilder();
            // Void rows use the same layout, grouped by item type and holding negative quantities
            // and totals.
            summary = new ArrayList(voidTable.values());
            sizeL = summary.size();
            for (i = 0; i < sizeL; i++)
               {
               res = (Summary)summary.get(i);
               sa = Utility.replaceDataTag(voidBlock, "VoidItemType", res.name);
               sa = Utility.replaceDataTag(sa, "VoidItemQuantity", quantFormat.format(res.quantity));
               sa = Utility.replaceDataTag(sa, "VoidItemAmount", amtFormat.format(res.total));
               sb.append(sa);    
               }
            name = Utility.replaceBlock(name, "VoidBlock", sb.toString());
            name = Utility.replaceDataTag(name, "VoidItemTotal", amtFormat.format(voidItemTotal));
            name = Utility.replaceDataTag(name, "VoidItemQuantityTotal", quantFormat.format(voidItemQuantityTotal));

            // Now accumulate all the taxes
    
            sb = new StringBuilder();
            // One tax row per authority; TaxTotal below uses taxCharges, which also includes the
            // line-item VAT, so it can differ from the sum of these rows.
            summary = new ArrayList(taxTable.values());
            sizeM = summary.size();
            for (i = 0; i < sizeM; i++)
               {
               res = (Summary)summary.get(i);
               sa = Utility.replaceDataTag(taxBlock, "TaxAuthority", res.name);
               sa = Utility.replaceDataTag(sa, "TaxAmount", amtFormat.format(res.total));
               sb.append(sa);    
               }
            name = Utility.replaceBlock(name, "TaxBlock", sb.toString());
            name = Utility.replaceDataTag(name, "TaxTotal", amtFormat.format(taxCharges));
            
            // Carries this server's tax and auto gratuity into the grand totals.
            overallTaxAmount += taxCharges;
            overallAutoGratuity += autoGratuity;

            // Counts are inserted as plain integers without the quantity format.
            name = Utility.replaceDataTag(name, "GuestCount", "" + guestCount);
            name = Utility.replaceDataTag(name, "CheckCount", "" + checkCount);
            name = Utility.replaceDataTag(name, "ServerId", thisServerId);
            // The finished server section is collected here, and all sections later replace the
            // single ServerBlock in the outer template.
            sb5.append(name);

            // Keep the item total of each server for the chart
            if (totalsByServer.containsKey(thisServerId))
               totalsByServer.put(thisServerId, (Double)totalsByServer.get(thisServerId) + serverTotal);
            else
               totalsByServer.put(thisServerId, serverTotal);
            }   

         // Fixed two-decimal pattern for the chart numbers, independent of the template's currency
         // format.
         reportDateFormat = new DecimalFormat("#0.00;-#0.00");
         
         // The chart is hidden when graphs are off or when there are no servers to plot.
         if (showGraphs == false || totalsByServer.isEmpty() == true)
            {
            html = Utility.replaceDataTag(html, "BarChartData", "");
            html = Utility.replaceDataTag(html, "ShowChartData", "display: none;");
            }
         else
            {
               // Do Bar Chart using total for each server
               // set the container data as 
               // labels: ["January", "February", "March", "April", "May", "June", "July"],
               //     datasets: [{fillColor: "#0000ff", data: [1,2,3,4,5,6,7]}]            
               
               Enumeration enumValue;
               boolean firstPass = true;
               String labelContent = "labels: [";
               String fillColorPiece = "  fillColor: [";
               String colorString = "";
               // Ten colors used in turn, one per server bar.
               String colorArray[] = {"#6495ED", "#DAA520", "#DC143C", "#2E8B57", "#708090", "#8B4513", "#000080", "#3CB371", "#FA8072", "#4B0082"};
               String dataPiece = "  data: [";
               double numValue = 0;
               int colorCounter = 0;
               
               enumValue = totalsByServer.keys();
               while (enumValue.hasMoreElements() == true)
                  {
                  name = (String)enumValue.nextElement();    
                  // Reads the summed item total for this server.
                  numValue = (double)totalsByServer.get(name);
                  
                  // Only the first entry is written without a leading comma, here and in the two
                  // lists below.
                  if (firstPass == true)
                     labelContent += "'" + name + "'";
                  else
                     labelContent += ", '" + name + "'";
                  
                  colorString = colorArray[colorCounter];
                  if (firstPass == true)
                      fillColorPiece += "'" + colorString + "'";
                   else
                      fillColorPiece += ", '" + colorString + "'";
                  
                  // Absolute values are plotted, so a net total of −45.5 appears as a bar of
                  // 45.50.
                  if (firstPass == true)
                     dataPiece += reportDateFormat.format(Math.abs(numValue));
                  else
                     dataPiece += ", " + reportDateFormat.format(Math.abs(numValue));

                  colorCounter++;
                  // Wraps after index 9, so the eleventh server reuses the first color.
                  if (colorCounter > 9)
                     colorCounter = 0;

                  firstPass = false;
                  }
               
               // Closes the three lists; the assembled text has the labels list first, then a
               // datasets array holding fillColor, strokeColor and data.
               labelContent += "],\r\n";               
               fillColorPiece += "],\r\n";
               dataPiece += "]\r\n";               
    
               sa = labelContent;
               sa += "datasets:\r\n[{\r\n";
               sa += fillColorPiece;
               sa += "  strokeColor: '#FFFFFF', \r\n";               
               sa += dataPiece;
               sa += "}]";

               // Inserts the chart data and makes the chart container visible.
               html = Utility.replaceDataTag(html, "BarChartData", sa);
               html = Utility.replaceDataTag(html, "ShowChartData", "display: inline-block;");
            }
         
         // Replaces the server block template with all filled server sections.
         html = Utility.replaceBlock(html, "ServerBlock", sb5.toString());      
         html = Utility.replaceDataTag(html, "ReportTaxableTotal", amtFormat.format(overallTaxableAmount));
         html = Utility.replaceDataTag(html, "ReportNontaxableTotal", amtFormat.format(overallNontaxableAmount));
         html = Utility.replaceDataTag(html, "ReportTaxTotal", amtFormat.format(overallTaxAmount));
         // Each server section already had its own AutoGratuity tag filled, so this fills only the
         // tags left in the outer template with the overall amount.
         html = Utility.replaceDataTag(html, "AutoGratuity", amtFormat.format(overallAutoGratuity));
         // The grand total adds taxable, nontaxable, tax and auto gratuity amounts, for example
         // 100.00 + 20.00 + 8.00 + 5.00 = 133.00.
         html = Utility.replaceDataTag(html, "ReportTotal", amtFormat.format(overallTaxableAmount + overallNontaxableAmount + overallTaxAmount + overallAutoGratuity));
         // Clears the error placeholder because no errors are reported here.
         html = Utility.replaceDataTag(html, "Errors", "");

         // The page is sent to the browser only when not exporting; the file is written in both
         // cases.
         if(export == false)
            core.getWebServer().sendHtmlResponse(socket, html, true, true);

         // The file path is the report directory, then the template name, then ".xml" or ".html".
         if(export == true)
            reportFileName = core.getWebServer().getReportPath() + template + ".xml";
         else
            reportFileName = core.getWebServer().getReportPath() + template + ".html";
         
         // A write failure is passed to core.raiseException and does not change the return value.
         try
            {
            Utility.writeXml(reportFileName, html);
            }
         catch (IOException e)
            {
            core.raiseException(e);
            }

         return(true);
         }
      }
