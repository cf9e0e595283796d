/*
 * Builds a comp report. It loads cloud transactions with comp reasons for the selected locations,
 * groups the orders by location, and fills a template with comp reason rows for each location,
 * grand totals and optional pie chart data. Callers set the object up through initialize, then
 * setByReset or setByDates, setLocations and setShowGraphs, and then call loadData. loadData fills
 * the transactions array that getReportHtml reads, and getReportHtml returns false if that array
 * was never filled. The rendered page is either sent to the socket or, for export, built from the
 * XML template; in both cases it is written to a report file whose path getReportFileName returns
 * afterwards.
 */
package QuameNix;

import MilaRa.CompsReportObject;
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
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class CloudDataWithComps implements CompsReportObject
{
  ServerCore core = null;
  Socket socket = null;
  ReceiptPrintSetup companyInfo = null;
  /**
   * One container per entry in locations, at the same index. It stays null until loadData finds
   * cloud data, and slots for locations with no matching orders stay null.
   */
  POSDataContainer[] transactions = null;
  /**
   * Chooses the range text: true after setByReset (till and sequence), false after setByDates
   * (from and through dates). Whichever setter ran last decides.
   */
  boolean byReset = false;

  Timestamp fromDate = null;
  Timestamp thruDate = null;
  Reset reset = null;
  String html = "";
  boolean export = false;
  /**
   * Empty until getReportHtml runs. It then holds the report path plus the template name, ending
   * in .xml for export or .html otherwise.
   */
  String reportFileName = "";
  boolean showGraphs = false;

  /**
   * locations holds the split names in request order. selectedLocations keeps the original
   * semicolon-separated string, which is passed unchanged to the cloud query.
   */
  String[] locations = null;
  String selectedLocations = "";

  static final String darkBackground = "#EAEAEA";
  static final String lightBackground = "#FFFFFF";
  /**
   * Base name of the stored report file only. The template files themselves are loaded by literal
   * names in getReportHtml.
   */
  static final String template = "cloud_data_with_comps";



  @Override
  public void initialize(ServerCore core,Socket socket,boolean export)
  {
    // Must run before loadData or getReportHtml, since both dereference core. The socket is only
    // used when the report is not being exported.
    this.core = core;
    this.socket = socket;
    this.export = export;
  }

  
  @Override
  public String getReportFileName()
  {
    return(reportFileName);
  }

  
  @Override
  public void setByReset(Reset reset)
  {
    // In this mode getReportHtml reads till and sequence from the reset, so it must be non-null.
    this.reset = reset;
    byReset = true;
  }

  
  @Override
  public void setByDates(Timestamp fromDate,Timestamp thruDate)
  {
    // getReportHtml formats both dates when byReset is false, so both must be non-null in this
    // mode.
    this.fromDate = fromDate;
    this.thruDate = thruDate;
    byReset = false;
  }

  @Override
  public void setLocations(String locations)
  {
    // A null or empty string leaves locations null, so loadData fetches nothing and getReportHtml
    // returns false.
    if (locations == null || locations.isEmpty())
    {
      this.locations = null;
      return;
    }

    selectedLocations = locations;
    // For example, Main;Patio gives two slots, Main at 0 and Patio at 1. This order fixes the
    // order of the location sections in the report.
    this.locations = locations.split(";");
  }


  @Override
  public void setShowGraphs(boolean show)
  {
    showGraphs =show;
  }


  @Override
  public void loadData()
  {
    // Company info is fetched at load time. A null result makes getReportHtml blank every company
    // tag.
    companyInfo = core.getReceiptPrintSetup();
    TransactionReportOptions options = new TransactionReportOptions();
    options.fromDate = fromDate;
    options.thruDate = thruDate;
    options.reset = reset;
    // Restricts the cloud query to data with comp reasons. getReportHtml still counts only line
    // items with a positive comp amount.
    options.compReasonsOnly = true;
    if (locations != null && locations.length > 0)
    {
      // One query covers all selected locations, and the results are split below by each order's
      // location field.
      POSDataContainer cloud = core.getCloudTransactionData(selectedLocations,options);
      // Returning here leaves transactions null, which makes getReportHtml return false.
      if (cloud == null || cloud.isEmpty())
        return;

      transactions = new POSDataContainer[locations.length];
      // A lone ALL entry, in any case, keeps the whole result set as one section labelled with
      // that entry instead of splitting it by location.
      if (locations.length == 1 && locations[0].equalsIgnoreCase("ALL"))
      {
        transactions[0] = cloud;
        return;
      }

      int size = cloud.size();
      for (int i=0;i < size;i++)
      {
        Order order = (Order)cloud.get(i);
        // Matching ignores case and stops at the first equal name, so a repeated location name
        // only fills its first slot. Orders whose location matches no entry are dropped from the
        // report.
        for (int j=0;j < locations.length;j++)
        {
          if (locations[j].equalsIgnoreCase(order.location))
          {
            // Slots are created lazily, so a location without orders keeps a null slot.
            if (transactions[j] == null)
              transactions[j] = new POSDataContainer();

            transactions[j].add(order);
            break;
          }
        }
      }
    }
  }


  @Override
  public boolean getReportHtml()
  {
    // On this early false return, and on the missing-template one below, nothing is sent to the
    // socket and reportFileName keeps its earlier value.
    if (transactions == null)
      return(false);

    // Get the template
    if (export)
      html = core.getWebServer().getTemplateHtml("cloud_data_with_comps.tml"); // Export report
    else
      html = core.getWebServer().getTemplateHtml("cloud_data_with_comps.tmpl"); // Print report

    if (html == null)
      return(false); // We have to have a template to continue
      
    if (export)
    {
      // Replace report styles included for export report
      String xmlStyle = core.getWebServer().getReportStylesXml();
      // Only the export template has its style block filled in, with the web server's report
      // styles.
      html = Utility.replaceDataTag(html,"ReportStylesBlock",xmlStyle);
    }

    // Get date/currency formats
    String dateFormat = Utility.getDataBlockContents("DateFormat",html);
    html = Utility.replaceBlock(html,"DateFormat","");

    String currencyFormat = Utility.getDataBlockContents("CurrencyFormat",html);
    html = Utility.replaceBlock(html,"CurrencyFormat","");

    // Replace dates
    SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
    Date dt = new java.util.Date();
    String run = formatter.format(dt);
    html= Utility.replaceDataTag(html,"DateRun",run);

    // Replace date/till range
    String range = "";
    if (byReset)
      range = core.getLiteral("For Till") + " " + reset.till + " " + core.getLiteral("Sequence") + " " + reset.sequence;
    else
      range = core.getLiteral("From") + " " + formatter.format(fromDate) + " " + core.getLiteral("Through") + " " + formatter.format(thruDate);
    
    html = Utility.replaceDataTag(html,"Range",range);
    
    // Set company info
    if (companyInfo != null)
    {
      html = Utility.replaceDataTag(html,"CompanyName",companyInfo.companyName);
      html = Utility.replaceDataTag(html,"CompanyAddress1",companyInfo.companyAddress1);
      html = Utility.replaceDataTag(html,"CompanyAddress2",companyInfo.companyAddress2);
      html = Utility.replaceDataTag(html,"CompanyCity",companyInfo.companyCity);
      html = Utility.replaceDataTag(html,"CompanyState",companyInfo.companyState);
      html = Utility.replaceDataTag(html,"CompanyZip",companyInfo.companyZip);
    }
    else
    {
      // No company info available
      html = Utility.replaceDataTag(html,"CompanyName","");
      html = Utility.replaceDataTag(html,"CompanyAddress1","");
      html = Utility.replaceDataTag(html,"CompanyAddress2","");
      html = Utility.replaceDataTag(html,"CompanyCity","");
      html = Utility.replaceDataTag(html,"CompanyState","");
      html = Utility.replaceDataTag(html,"CompanyZip","");
    }

    // Init currency formatter
    DecimalFormat cFormat = new DecimalFormat(currencyFormat);
    
    // Get blocks
    String compBlock = Utility.getDataBlockContents("CompReasonBlock",html);     // Location comp reason block
    String locationBlock = Utility.getDataBlockContents("LocationBlock",html);
    
    // totals collects sums for each reason across every location, feeding the summary box and the
    // chart. locationTotals is rebuilt fresh for each location.
    Hashtable<String,CompReasonSummary> totals = new Hashtable<>();
    StringBuilder locationReports = new StringBuilder();
    
    double total = 0.0;
    for(int i=0;i < transactions.length;i++)
    {
      Hashtable<String,CompReasonSummary> locationTotals = new Hashtable<>();

      POSDataContainer transactionsForDay = transactions[i];
      // A null or empty slot still produces a location section, with no reason rows and a total of
      // zero.
      if (transactionsForDay != null && !transactionsForDay.isEmpty())
      {
        // Get all comp transactions
        int size1 = transactions[i].size();
        for (int j=0;j < size1;j++)
        {
          Order order = (Order)transactions[i].get(j);
          if (order.lineItems != null)
          {
            int size2 = order.lineItems.size();
            for (int k=0;k < size2;k++)
            {
              LineItem item = (LineItem)order.lineItems.get(k);
              // Only comped items count. Example: reason Manager with one item of quantity 1
              // comped 5.00 and another of quantity 2 comped 3.50 sums to quantity 3 and total
              // 8.50, in both the location table and the overall table.
              if (item.compAmount > 0.0)
              {
                // Add to location totals
                if (locationTotals.containsKey(item.compReason))
                {
                  CompReasonSummary crSummary = locationTotals.get(item.compReason);
                  crSummary.quantity += item.quantity;
                  crSummary.total += item.compAmount;
                  // The summary object is changed in place, so this put only stores the same
                  // reference again.
                  locationTotals.put(item.compReason,crSummary);
                }
                else
                {
                  CompReasonSummary crSummary = new CompReasonSummary(item.quantity, item.compAmount);
                  locationTotals.put(item.compReason, crSummary);
                }
                
                // Add to comp reason totals
                if (totals.containsKey(item.compReason))
                {
                  CompReasonSummary crSummary = totals.get(item.compReason);
                  crSummary.quantity += item.quantity;
                  crSummary.total += item.compAmount;
                  totals.put(item.compReason,crSummary);
                }
                else
                {
                  CompReasonSummary crSummary = new CompReasonSummary(item.quantity, item.compAmount);
                  totals.put(item.compReason, crSummary);
                }
              }
            }
          }
        }
      }

      StringBuilder compReasonReports = new StringBuilder();
      // Hashtable enumeration follows neither sorted nor insertion order, so reason rows may
      // appear in any order.
      Enumeration<String> e = locationTotals.keys();
      double locationTotal = 0.0;

      while(e.hasMoreElements())
      {
        String reason = e.nextElement();
        CompReasonSummary crSummary = locationTotals.get(reason);
        locationTotal += crSummary.total;
        // total adds the same amounts as locationTotal, across all locations, giving the
        // ReportTotal value.
        total += crSummary.total;
        String compReport = Utility.replaceDataTag(compBlock,"CompReason",escapeMarkup(reason));
        // Quantity is a double, so concatenation prints 3 as 3.0.
        compReport = Utility.replaceDataTag(compReport,"CompReasonQuantity",crSummary.quantity + "");
        compReport = Utility.replaceDataTag(compReport,"CompReasonTotal", cFormat.format(crSummary.total));
        compReasonReports.append(compReport);
      }
      
      // Add location report
      String locationReport = Utility.replaceDataTag(locationBlock,"LocationTotal",cFormat.format(locationTotal));
      // The inner CompReasonBlock in this location's copy is replaced with its rows. The Location
      // tag uses the name at the same index as the slot.
      locationReport = Utility.replaceBlock(locationReport,"CompReasonBlock",compReasonReports.toString());
      locationReport = Utility.replaceDataTag(locationReport,"Location",escapeMarkup(locations[i]));
      locationReports.append(locationReport);
    }
    
    // Set the location reports in the html
    html = Utility.replaceBlock(html,"LocationBlock",locationReports.toString());
    
    // Set grand total
    html = Utility.replaceDataTag(html,"ReportTotal",cFormat.format(total));
    
    // Chart data script in case it's needed
    StringBuilder pieChartScript = new StringBuilder();
    StringBuilder totalReports = new StringBuilder();
    // Read after LocationBlock was replaced. It holds the row pattern for the summary box that
    // spans locations.
    String compReasonTotalBlock = Utility.getDataBlockContents("CompReasonTotalBlock",html); // Totals

    if (!totals.isEmpty())
    {
      // Ten fixed colors, handed out in enumeration order.
      String[] colors = { "#6495ED","#DAA520","#DC143C","#2E8B57","#708090","#8B4513","#000080","#3CB371","#FA8072","#4B0082" };
      int idx = 0;

      StringBuilder labels = new StringBuilder();
      StringBuilder backgrounds = new StringBuilder();
      StringBuilder data = new StringBuilder();

      Enumeration<String> e = totals.keys();
      while(e.hasMoreElements())
      {
        String reason = e.nextElement();
        if (labels.length() == 0)
          labels.append("'" + escapeScript(reason) + "'");
        else
          labels.append(", '" + escapeScript(reason) + "'");

        // Set background
        String color = colors[idx];
        if (backgrounds.length() == 0)
          backgrounds.append("'" + color + "'");
        else
          backgrounds.append(", '" + color + "'");

        // Set data element
        CompReasonSummary crSummary = totals.get(reason);
        // Values go into the script array as plain numbers. Chart values are absolute.
        if (data.length() == 0)
          data.append(String.valueOf(Math.abs(crSummary.total)));
        else
          data.append(", " + String.valueOf(Math.abs(crSummary.total)));

        // Increment color index and set back to zero if out of range
        idx++;
        // With more than ten reasons the colors repeat: the eleventh reason gets the first color
        // again.
        if (idx > 9)
          idx = 0;
        
        // With a single slot (one location or ALL) the summary box is hidden. The ShowTotalBlock
        // replacement after the loop marks it hidden when there are no reasons and the loop never
        // ran.
        if (transactions.length > 1)
        {
          // Display summary totals box only if report has multiple locations
          String totalReport = Utility.replaceDataTag(compReasonTotalBlock,"CompReason",escapeMarkup(reason));
          totalReport = Utility.replaceDataTag(totalReport,"CompReasonQuantity",crSummary.quantity + "");
          totalReport = Utility.replaceDataTag(totalReport,"CompReasonTotal", cFormat.format(crSummary.total));
          totalReports.append(totalReport);
          html = Utility.replaceDataTag(html,"ShowTotalBlock","display: inline-block;");
        }
        else
          html = Utility.replaceDataTag(html,"ShowTotalBlock","display: none;");
        
      }

      // Build script
      pieChartScript.append("labels: [" + labels + "],\r\n");
      // The script is a chart data literal with the escaped labels, one dataset with a fill color
      // per slice, a white stroke, and the absolute totals as plain numbers. It stays empty when
      // there are no comp reasons.
      pieChartScript.append("datasets:\r\n[{\r\n");
      pieChartScript.append("  fillColor: [" + backgrounds + "],\r\n");
      pieChartScript.append("  strokeColor: '#FFFFFF', \r\n");
      pieChartScript.append("  data: [" + data + "]\r\n");
      pieChartScript.append("}]");
    }
    
    
    // Set the totals in the html
    html = Utility.replaceDataTag(html,"ShowTotalBlock","display: none;");
    html = Utility.replaceBlock(html,"CompReasonTotalBlock",totalReports.toString());
    
    // Set graphs
    if (showGraphs)
    {
      // The chart script is inserted only when showGraphs is set. Otherwise the tag is emptied and
      // the chart area hidden.
      html = Utility.replaceDataTag(html,"BarChartData", pieChartScript.toString());
      html = Utility.replaceDataTag(html,"ShowChartData", "display: inline-block;");
    }
    else
    {
      html = Utility.replaceDataTag(html,"BarChartData", "");
      html = Utility.replaceDataTag(html,"ShowChartData", "display: none;");
    }
      

    // Send the response unless exporting
    if (!export)
      core.getWebServer().sendHtmlResponse(socket,html,true,true);
    
    // Store the report file
    if (export)
      reportFileName = core.getWebServer().getReportPath() + template + ".xml";
    else
      reportFileName = core.getWebServer().getReportPath() + template + ".html";

    // The file is written in both modes, and for print this happens after the response was already
    // sent. A write failure goes to core.raiseException, and the method still returns true.
    try
    {
      Utility.writeXml(reportFileName,html);
    }
    catch(IOException ioe)
    {
      core.raiseException(ioe);
    }
    
    return(true);
  }




  /**
   * Replaces the five HTML-special characters with entities, so comp reasons and location names
   * cannot alter the markup. For example, Mgr & Staff becomes Mgr &amp; Staff. A null input is
   * returned as null.
   */
  private static String escapeMarkup(String s)
  {
    if (s == null)
      return(null);

    StringBuilder sb = new StringBuilder(s.length());
    for (int i=0;i < s.length();i++)
    {
      char c = s.charAt(i);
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
    return(sb.toString());
  }


  private static String escapeScript(String s)
  {
    if (s == null)
      return(null);

    StringBuilder sb = new StringBuilder(s.length());
    for (int i=0;i < s.length();i++)
    {
      char c = s.charAt(i);
      if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029')
        sb.append(String.format("\\u%04X",(int)c));
      else
        sb.append(c);
    }
    return(sb.toString());
  }


  /**
   * Running sums for one comp reason, with the quantity held as a double. Being an inner class,
   * each instance belongs to the report object that created it.
   */
  class CompReasonSummary
  {
    double quantity = 0;
    double total = 0.0;

    public CompReasonSummary(double quantity,double total)
    {
      this.quantity = quantity;
      this.total = total;
    }
  }
}
