/*
 * Registers this handler with a ServerCore, checks the CompanyId and StationId parameters, and
 * logs in by posting a form-encoded query to an HTTP endpoint whose Result element decides
 * success. After that, each report method asks the core for data, either current X-report tenders
 * or records between two timestamps, walks it, and builds an XML fragment as a plain string with
 * amounts formatted to fixed decimals. All methods share the core field set in initialize, so
 * initialize must run before any report call. When the core returns no data, a report returns an
 * empty string.
 */
package DataHandlers;

import MilaRa.NetReportServerBase;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.ItemTypeNetReportData;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.Tender;
import QuasaLix.TenderNetReportData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class NetReportServer implements NetReportServerBase  {

  
  /**
   * Stays null until initialize runs; every report method dereferences it without a check.
   */
  ServerCore core = null;
  String companyId = null;
  String stationId = null;
  int port = 0;
  /**
   * Used as the login endpoint unless the Url parameter is present and non-empty.
   */
  private String host = "http://netreports.example/cgi-bin/WebReports2/stationLogin.pl";
  
  /** Default constructor */
  public NetReportServer() {
    super();
  }

  /**
   * Replaces only ampersand and angle brackets, ampersand first so the entities it adds are not
   * escaped again; quotes are left as they are and null passes through. Both detail reports apply
   * it to item descriptions.
   */
  private static String escapeXml(String s) {
    if (s == null)
      return null;
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
  
//****************************************************************************//  
  /**
   * Does nothing; incoming data is ignored.
   */
  public void output(String msg) {
  
  }

  
  /**
   * Reads the company and station ids and logs in to the NetReport server.
   */
  public void initialize(ServerCore s, Hashtable serverParams) {
    // The handler is registered before the parameters are checked, so each early return below
    // unregisters it again.
    core = s;
    s.setNetReportServerHandler(this);
    s.input("\nNetReportServer Starting...\n");
    companyId  = (String) serverParams.get("CompanyId");
    if (companyId == null || companyId.length() == 0 ) {
      s.input("\nNetReportServer CompanyId Parameter Undefined ...\n");
      s.setNetReportServerHandler(null);
      return;
    } 
    stationId = (String) serverParams.get("StationId");
    if (stationId == null || stationId.length() == 0 ) {
      s.input("\nNetReportServer StationId Parameter Undefined ...\n");
      s.setNetReportServerHandler(null);
      return;
    } 
    String url = (String) serverParams.get("Url");
    if (url != null && url.length() > 0)
      host = url;
    // The core's own port is sent in the login query.
    port = s.getServerPort();
    // Runs synchronously inside initialize; any exception is reported through the core rather than
    // thrown to the caller.
    login();
  }

//****************************************************************************//
  
  private void login () {
    try {
      URL obj = new URL(host);
      // Form the query string...
      String query = "CompanyId=" + URLEncoder.encode(companyId, "UTF-8") + "&StationName=" + URLEncoder.encode(stationId, "UTF-8") + "&Port=" + port + "&AltHostId=";  
    	
      // Prints the endpoint and the unencoded-form query to standard output.
      System.out.println("url:" + obj.toString());
      System.out.println("parms:" + query);
    		  // Send the query and get the returned string...
    		  URLConnection con = obj.openConnection();
    		  // Turning on output makes an HTTP connection send the query as a POST body.
    		  con.setDoOutput(true); 
    		  con.setDoInput(true); 
    		  BufferedWriter out = new BufferedWriter(
    			      new OutputStreamWriter(con.getOutputStream(), "UTF-8")); 
    		  out.write(query);
    		  // Flushed but not closed, so the body is sent before getInputStream is called below.
    		  out.flush(); 
  	   	  BufferedReader r = new BufferedReader (new InputStreamReader(con.getInputStream(), "UTF-8"));
    		  con.getContentLength();
    		  // Caps the reply at 4000 characters, so anything after that is never read and cannot
    		  // supply the Result element.
    		  char [] buf = new char[4000];
    		  
    		  // Reads until 4000 characters are read or the reply ends. Unfilled buffer positions stay
    		  // '\0' and are part of the string that Result is taken from.
    		  int n, count = 0;
    		  while (count < 4000 && (n = r.read(buf, count, 4000 - count)) > 0)
    		    count += n;
    		  r.close();
    		  String result = new String(buf);
    		  // The Result text is compared case-insensitively with Succeeded. A reply with any
    		  // other value only logs a failure and leaves the handler registered, unlike the
    		  // exception path below.
    		  String msg = Utility.getElement("Result", result);
    		  if (msg.equalsIgnoreCase("Succeeded")) {
    		     core.input("\nNetReportServer Running...");
    		  }
    		  else {
    			 core.input("\nNetReportServer Login Failed ...");
    		  }
    }
    catch (Exception e) {
       // Any I/O or encoding failure unregisters the handler, so the core no longer routes report
       // requests here.
       core.raiseException(e);
       core.setNetReportServerHandler(null);
       core.input("\nNetReportServer Login Failed ...");
    }  
  }
  
//****************************************************************************//  
  
  public String xReport () {
    StringBuilder sb = new StringBuilder();
    // Two decimals with a plain minus sign, so 12.5 becomes 12.50 and -3 becomes -3.00.
    DecimalFormat nf  = new DecimalFormat("####0.00;-####0.00");
    core.input("\nXReport Request");
    POSDataContainer data = core.getXReportData();
    if (data == null || data.isEmpty())
      return sb.toString();
    int length = data.size();
    String lastCode = "";
    String till = null;
    String lastTill = "";
    Tender tender;
    double total;
    String description = "";
    double tilltotal = 0.0;
    // Sums consecutive rows with the same tender code, ignoring case, and emits one tenderTotal
    // when the code or till changes and once more at the end. For example, rows (T1,CASH,10),
    // (T1,CASH,5), (T1,CARD,7), (T2,CASH,3) give 15.00 and 7.00 under T1, then 3.00 under T2. Rows
    // with an empty code join the current run, and rows with an empty till stay in the current
    // till.
    for (int i=0; i<length; ++i) {
      tender = (Tender)data.get(i);
      String code = tender.code;
      if (code != null && code.length() > 0) {
        // new tender...
        if (code.compareToIgnoreCase(lastCode) != 0 && lastCode.length() > 0) {
          // Totals within 0.0001 of zero are treated as zero and skipped, though the run still
          // resets.
          if (tilltotal > .0001 || tilltotal < -.0001)
            sb.append("  <tenderTotal><code>" + description + "</code><amount>" + nf.format(tilltotal) + "</amount></tenderTotal>\r\n");  
          tilltotal = 0.0;
        }
        lastCode = code;
      }
      total = tender.amount;
      till = tender.till;
      if (till != null &&  till.length() > 0 && lastTill.compareToIgnoreCase(till) != 0) {
        // new till...
        if (lastTill.length() > 0) {
          // rotate totals
          if (lastCode.length() > 0) {
            if (tilltotal > .0001 || tilltotal < -.0001)
              sb.append("  <tenderTotal><code>" + description + "</code><amount>" + nf.format(tilltotal) + "</amount></tenderTotal>\r\n");  
            tilltotal = 0.0;
          }
          // Closes the previous till before opening the next one; the very first till has nothing
          // to close.
          sb.append("</till>");
        }
        sb.append("<till><name>" + till + "</name>\r\n");
        lastTill = till;
      }
      description = tender.description;
      tilltotal += total;  // accumulate the current tender total
      if (code != null && code.length() > 0)
        lastCode = code;
    }
    // Flushes the last run, which no code or till change has emitted yet.
    if (tilltotal > .0001 || tilltotal < -.0001)
       sb.append("  <tenderTotal><code>" + description + "</code><amount>" + nf.format(tilltotal) + "</amount></tenderTotal>\r\n");
    if (lastTill.length() > 0)
       sb.append("</till>\r\n");
    return sb.toString();
  }
  
//****************************************************************************//  
  
  public String salesReport ( Timestamp start, Timestamp end ) {
    core.input("\nSalesReport Request");   
    StringBuilder sb = new StringBuilder();
    DecimalFormat nf1  = new DecimalFormat("####0.0;-####0.0");
    DecimalFormat nf2  = new DecimalFormat("####0.00;-####0.00");
    // get all items grouped by itemtype, convert to xml string
    Hashtable itemTypeTotals = core.getSalesReportData(start,end);
    if (itemTypeTotals == null)
      return sb.toString();
    // Element order follows the Hashtable's iteration order, which is unspecified, so item types
    // come out in no fixed order.
    ArrayList<ItemTypeNetReportData> arrayList = new ArrayList<ItemTypeNetReportData>(itemTypeTotals.values());
    int length =  arrayList.size();
    ItemTypeNetReportData itemTypeData;
    for (int i =0; i<length; i++) {
      itemTypeData = arrayList.get(i);
      sb.append("<ItemType>\r\n");
      sb.append("  <Name>" + itemTypeData.name + "</Name>\r\n");
      // Quantity keeps one decimal, so 2.25 becomes 2.2 under DecimalFormat's default half-even
      // rounding, while the total keeps two.
      sb.append("  <Quantity>" + nf1.format(itemTypeData.quantity) + "</Quantity>\r\n");
      sb.append("  <Total>" + nf2.format(itemTypeData.total) + "</Total>\r\n");
      sb.append("</ItemType>\r\n");
    }
    return sb.toString();
  }
  
//****************************************************************************//  

  public String tenderReport (Timestamp start, Timestamp end ) {
    core.input("\nTenderReport Request");   
    StringBuilder sb = new StringBuilder();
    DecimalFormat nf2  = new DecimalFormat("####0.00;-####0.00");
    TenderNetReportData tenderData;
    // get all tenders for given interval, convert to xml string
    Hashtable tenders = core.getTenderReportData(start,end);
    if (tenders == null)
      return sb.toString();
    // As in salesReport, tenders appear in Hashtable iteration order.
    ArrayList<TenderNetReportData> arrayList = new ArrayList<TenderNetReportData>(tenders.values());
    int length =  arrayList.size();
    for (int i =0; i<length; i++) {
      tenderData = arrayList.get(i);
      sb.append("<Tender>\r\n");
      sb.append("  <Code>" + tenderData.code + "</Code>\r\n");
      sb.append("  <Description>" + tenderData.description + "</Description>\r\n");
      sb.append("  <Amount>" + nf2.format(tenderData.amount) + "</Amount>\r\n");
      sb.append("</Tender>\r\n");
   }
    return sb.toString();
  }
  

  
  public String invoicedItemDetailData (Timestamp start, Timestamp end, String minType, String maxType ) {
    StringBuilder sb = new StringBuilder();
    DecimalFormat nf2  = new DecimalFormat("####0.00;-####0.00");
    core.input("\nItemSalesDetailData Request"); 
    Order order;
    LineItem lineItem;
    // get all orders for given interval, convert to xml string
    POSDataContainer orders = core.getInvoicedItemDetailData(start,end);
    if (orders == null || orders.isEmpty())
        return sb.toString();
    int orderLength = orders.size();
    int lineLength;
    boolean headerFlag;
    String typeId;
    Timestamp venueDate;
    // Orders whose lineItems is null are skipped entirely, and an order with no line in the type
    // range writes nothing.
    for (int o =0; o<orderLength; o++) {
      order = (Order)orders.get(o);
      if (order.lineItems == null) {
        continue;
      }
      lineLength = order.lineItems.size();
      headerFlag = false;
      venueDate = order.dateInvoiced;    
      for (int l =0; l<lineLength; l++) {
        lineItem = (LineItem)order.lineItems.get(l);
   	    typeId = lineItem.itemType;
    	// Keeps only items whose type lies in the inclusive, case-insensitive range from minType
    	// to maxType. With A to C, type b passes, while D and Cx both sort after C and are
    	// skipped.
    	if (typeId.compareToIgnoreCase(minType) < 0 || typeId.compareToIgnoreCase(maxType) > 0) 
    		continue;
    	// The Invoice header is written lazily, on the first line that passes the filter, so empty
    	// invoices never appear.
    	if (headerFlag == false) {
          sb.append("<Invoice>\r\n");
          sb.append("<TransactionNumber>" + order.orderId + "</TransactionNumber>\r\n");
          sb.append("<InvoiceNumber>" + order.orderNumber + "</InvoiceNumber>\r\n");
          if (order.customer != null)
        	sb.append("<CustomerCode>" + order.customer.code + "</CustomerCode>\r\n");
       	  else
        	sb.append("<CustomerCode></CustomerCode>\r\n");
          headerFlag = true;
    	}
        sb.append("<LineItem>\r\n");
        sb.append("  <ItemCode>" + lineItem.itemId + "</ItemCode>");
        sb.append("  <ItemDescription>" + escapeXml(lineItem.itemDescription) + "</ItemDescription>");
        sb.append("  <ItemType>" + lineItem.itemType + "</ItemType>");
        sb.append("  <ItemQuantity>" + nf2.format(lineItem.quantity) + "</ItemQuantity>");
        sb.append("  <ItemPrice>" + nf2.format(lineItem.price) + "</ItemPrice>");
        sb.append("  <ItemTotal>" + nf2.format(lineItem.total) + "</ItemTotal>");
        sb.append("  <User>" + lineItem.userId + "</User>");
        // The timestamp is written in its own toString form and is the same for every line of the
        // order.
        sb.append("  <Date>" + venueDate + "</Date>");
        sb.append("</LineItem>\r\n");
      }
      // Closes the Invoice only if a header was opened for this order.
      if (headerFlag == true) 
        sb.append("</Invoice>\r\n");
    }
    return sb.toString();
  }
  
  public String transactionDetailData (Timestamp start, Timestamp end, String minType, String maxType ) {
    StringBuilder sb = new StringBuilder();
    DecimalFormat nf2  = new DecimalFormat("####0.00;-####0.00");
    // Month name spelled out, plus a 12-hour time with an AM/PM marker, both using the JVM's
    // default locale and time zone.
    SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
    SimpleDateFormat stf = new SimpleDateFormat("hh:mm:ss a");
    core.input("\nTransactionDetailData Request"); 
    Order order;
    LineItem lineItem;
    POSDataContainer orders = core.getTransactionDetailData(start,end);
    if (orders == null || orders.isEmpty())
        return sb.toString();
    int orderLength = orders.size();
    int lineLength;
    boolean headerFlag;
    String typeId;
    Timestamp venueDate;
    for (int o =0; o<orderLength; o++) {
      order = (Order)orders.get(o);
      if (order.lineItems == null) {
        continue;
      }
      lineLength = order.lineItems.size();
      headerFlag = false;
      venueDate = order.dateInvoiced;    
      for (int l =0; l<lineLength; l++) {
        lineItem = (LineItem)order.lineItems.get(l);
        typeId = lineItem.itemType;
    	// Uses the same inclusive, case-insensitive type range as invoicedItemDetailData.
    	if (typeId.compareToIgnoreCase(minType) < 0 || typeId.compareToIgnoreCase(maxType) > 0) 
    		continue;
    	if (headerFlag == false) {
          sb.append("<Invoice>\r\n");
          sb.append("<TransactionNumber>" + order.orderId + "</TransactionNumber>\r\n");
          sb.append("<InvoiceNumber>" + order.orderNumber + "</InvoiceNumber>\r\n");
          if (order.customer != null)
           	sb.append("<CustomerCode>" + order.customer.code + "</CustomerCode>\r\n");
          else
           	sb.append("<CustomerCode></CustomerCode>\r\n");
          sb.append("<TransactionDate>" + sdf.format(venueDate) + "</TransactionDate>\r\n");
          sb.append("<TransactionTime>" + stf.format(venueDate) + "</TransactionTime>\r\n");
          sb.append("<TransactionUser>" + order.user + "</TransactionUser>\r\n");
          sb.append("<GuestCount>" + order.guestCount + "</GuestCount>\r\n");
          // Only the description of the last tendering is reported, and the element is omitted
          // when there are none.
          if (order.tenderings != null && order.tenderings.size() > 0)
            sb.append("<TransactionTender>" + ((Tender)order.tenderings.get(order.tenderings.size()-1)).description + "</TransactionTender>\r\n");
          headerFlag = true;
    	}
        sb.append("<LineItem>\r\n");
        sb.append("  <ItemCode>" + lineItem.itemId + "</ItemCode>");
        sb.append("  <ItemDescription>" + escapeXml(lineItem.itemDescription) + "</ItemDescription>");
        sb.append("  <ItemType>" + lineItem.itemType + "</ItemType>");
        sb.append("  <ItemQuantity>" + nf2.format(lineItem.quantity) + "</ItemQuantity>");
        sb.append("  <ItemPrice>" + nf2.format(lineItem.price) + "</ItemPrice>");
        sb.append("  <ItemTotal>" + nf2.format(lineItem.total) + "</ItemTotal>");
        sb.append("  <User>" + lineItem.userId + "</User>");
        sb.append("  <Date>" + venueDate + "</Date>");
        sb.append("</LineItem>\r\n");
      }
      // Order totals come after the filtered lines and appear only for orders that produced a
      // header. They describe the whole order, not just the lines that passed the type filter.
      if (headerFlag == true) {
        sb.append("<TransactionTotal>" + nf2.format(order.total) + "</TransactionTotal>"); 
        sb.append("<TaxableTotal>" + nf2.format(order.taxableSubTotal) + "</TaxableTotal>"); 
        // The non-taxable part is derived as subTotal minus taxableSubTotal, so 50.00 and 30.00
        // give 20.00.
        sb.append("<NonTaxableTotal>" + nf2.format(order.subTotal - order.taxableSubTotal) + "</NonTaxableTotal>"); 
        sb.append("<TaxAmount>" + nf2.format(order.totalTax) + "</TaxAmount>");
        // Written through string concatenation of the field rather than through nf2, so its
        // decimals are not fixed.
        sb.append("<DiscountAmount>" + order.discountAmount + "</DiscountAmount>");
        sb.append("</Invoice>\r\n");
      }
    }
    return sb.toString();
  }
  
}
