/*
 * Builds a gross-margin report for stock items sold, either for one till reset (till and sequence)
 * or for a date range, optionally narrowed to one user and to a semicolon-separated list of item
 * codes. A caller calls initialize, then setByReset or setByDates, optionally setItemList and
 * setUserName, then loadData, then getReportHtml. loadData collects the invoice keys from apcshead
 * that match the selection and sums the apcsitem rows for those keys per item id. getReportHtml
 * fills a template with one line per stock item and a total margin, sends it over the socket
 * unless exporting, and writes it to the report path.
 */
package QuameNix;

import MilaRa.ItemReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.Item;
import QuasaLix.POSDataContainer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.ReportItemSold;
import QuasaLix.Reset;

import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds the selection set by the setters and the data loaded by loadData, which getReportHtml then
 * reads, so the calls must happen in that order.
 */
public class GrossMargin implements ItemReportObject {

/**
 * Base name for both the template read (.tml when exporting, .tmpl otherwise) and the file written
 * (.xml or .html).
 */
static final String template = "gross_margin";
ServerCore core;
Socket socket;
ReceiptPrintSetup companyInfo;
POSDataContainer itemsSold;
POSDataContainer itemsList;
/**
 * Whichever of setByReset or setByDates was called last decides whether reset or the date pair
 * drives both the query and the range text.
 */
boolean byReset;
Timestamp fromDate;
Timestamp thruDate;
Reset reset;
String html;
boolean export;
String reportFileName;
/**
 * Null means no item filter; otherwise each entry is an item code that a sold line must match.
 */
String [] itemList;
String userName;

/**
 * Constructor
 */
public GrossMargin()
{
	core = null;
	socket = null;
	companyInfo = null;
	itemsSold = null;
	itemsList = null;
	byReset = false;
	fromDate = null;
	thruDate = null;
	reset = null;
	html = "";
	export = false;
	reportFileName = "";
	itemList = null;
	userName = "";
}

/**
 * 
 * @param c server core
 * @param s socket the html response is sent to
 * @param e - write an xml export file instead of sending the html
 */
public void initialize(ServerCore serverCore, Socket clientSocket, boolean exportReport)
{
	// Must run before loadData or getReportHtml, since both use core right away.
	core = serverCore;
	socket = clientSocket;
	export = exportReport;
}
public String getReportFileName()
{
	return reportFileName;
}
public void setByReset(Reset r)
{
	// reset must be non-null, because loadData and the range text read its till and sequence.
	reset = r;
	byReset = true;
}
public void setByDates(Timestamp f, Timestamp t)
{
	// Both dates are bound into the query and also formatted into the range text, so both must be
	// set.
	fromDate = f;
	thruDate = t;
	byReset = false;
}
public void setItemList(String l)
{
	// Splitting "A;B" gives two codes; String.split drops trailing empty strings, so "A;B;" also
	// gives two, and null or empty clears the filter.
	if (l != null && !l.isEmpty())
		itemList = l.split(";");
	else
		itemList = null;
}
public void setUserName(String u)
{
	userName = u;
}
public void loadData()
{
	// The item list is built as an ArrayList because getItemSoldData takes one and calls contains
	// on it.
	companyInfo = core.getReceiptPrintSetup();
	ArrayList<String> l = null;
	if (itemList != null)
	{
		l = new ArrayList<String>(
	        Arrays.asList(itemList));
	}
	// For a reset, an empty date pair is passed with the till; for dates, the empty till makes
	// getItemSoldData pick a date query.
	try {
		if (byReset)
			itemsSold = getItemSoldData(userName, reset.till, reset.sequence, null, null, l);
		else
			itemsSold = getItemSoldData(userName,"", 0, fromDate, thruDate, l);
	} catch (Exception ex) {
		ex.printStackTrace();
		itemsSold = null;
	}
	itemsList = core.getItemList();
}
/**
 * Returns false only when the data failed to load or the template is missing; a failed file write
 * is passed to core.raiseException and true is still returned.
 */
public boolean getReportHtml()
{
	String dateFormat;
	String currencyFormat;
	String priceFormat;
	String quantityFormat;
	double totalGrossMargin;
	// A failed load produces no report. An empty load leaves an empty container, so the loop runs
	// zero times and the total is 0.00.
	if (itemsSold == null)
		return false;
	if (itemsSold.isEmpty())
	{
		itemsSold = new POSDataContainer();
	}
	if (export)
		html = core.getWebServer().getTemplateHtml(template + ".tml");
	else
		html = core.getWebServer().getTemplateHtml(template + ".tmpl");
	if (html == null)
		return false;
	// Only the export template gets the shared report styles spliced in.
	if (export)
	{
		String reportStyles = core.getWebServer().getReportStylesXml();
		html = Utility.replaceDataTag(html,"ReportStylesBlock", reportStyles);
	}
	// First fill in static fields.
	// Run Date
	SimpleDateFormat df = new SimpleDateFormat(core.getWebServer().getDateFormat());
	java.util.Date date = new Date();
	String dateRun = df.format(date);
	html = Utility.replaceDataTag(html, "DateRun", dateRun);
	df = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
	String range;
	if (byReset)
		range = "For Till " + reset.till + " Sequence " + reset.sequence;
	else
		range = " " + core.getLiteral("From") + " " + df.format(fromDate) + " " + core.getLiteral("Through") + " " + df.format(thruDate);
	html = Utility.replaceDataTag(html, "Range", range);
	if (userName.isEmpty())
		html = Utility.replaceBlock(html, "UserNameBlock", "");
	else
	{
		String userNameBlock = Utility.getDataBlockContents("UserNameBlock", html);
		userNameBlock = Utility.replaceDataTag(userNameBlock, "UserName", userName);
		html = Utility.replaceBlock(html, "UserNameBlock", userNameBlock);
	}
	totalGrossMargin = 0.00;
	// Get the item sold and line item blocks to fill for each item code.
	String itemSoldBlock = Utility.getDataBlockContents("ItemSoldBlock", html);
	String itemLineBlock = Utility.getDataBlockContents("LineItemsBlock", html);
	// Each format string is read from its template block and the block is then blanked so it does
	// not appear in the output.
	dateFormat = Utility.getDataBlockContents("DateFormat", html);
	html = Utility.replaceBlock(html, "DateFormat", "");
	currencyFormat = Utility.getDataBlockContents("CurrencyFormat", html);
	html = Utility.replaceBlock(html, "CurrencyFormat", "");
	priceFormat = Utility.getDataBlockContents("PriceFormat", html);
	html = Utility.replaceBlock(html, "PriceFormat", "");
	quantityFormat = Utility.getDataBlockContents("QuantityFormat", html);
	html = Utility.replaceBlock(html, "QuantityFormat", "");
	// Fill in any dynamic fields
	// Company name and address.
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
	df = new SimpleDateFormat(dateFormat);
	DecimalFormat currencyFormatter = new DecimalFormat(currencyFormat);
	DecimalFormat qtyFormatter = new DecimalFormat(quantityFormat);
	DecimalFormat priceFormatter = new DecimalFormat(priceFormat);
	// Build the item lines...
	StringBuilder lineItems = new StringBuilder();
	StringBuilder allItems = new StringBuilder();
	double cost;
	double price;
	int count = itemsSold.size();
	Item item;
	// Sold items missing from the item list or not marked as stock are only logged through
	// core.input and add nothing to the total or the lines.
	for (int i=0; i < count; i++)
	{
		ReportItemSold itemSold = (ReportItemSold)itemsSold.get(i);
		item = getItemByCode(itemSold.itemId);
		if (item != null && item.isStock)
		{
			// Price and cost are averages over the summed quantity: amount 30.00 over quantity 4
			// gives 7.50. With a summed quantity of 0 there is no average, so both are shown as 0.
			price = itemSold.quantity != 0 ? itemSold.amount/itemSold.quantity : 0;
			cost = itemSold.quantity != 0 ? itemSold.costAmount/itemSold.quantity : 0;
			// The margin adds in full amounts, not averages: amount 30.00 and cost 18.00 add 12.00
			// to the total.
			totalGrossMargin += itemSold.amount - itemSold.costAmount;
			// Each line starts again from the untouched line block, so tags filled for one item
			// never carry into the next.
			lineItems = new StringBuilder(itemLineBlock);
			lineItems = new StringBuilder(Utility.replaceDataTag(lineItems.toString(), "ItemCode", itemSold.itemId));
			lineItems = new StringBuilder(Utility.replaceDataTag(lineItems.toString(), "AccountingId", itemSold.accountingId));
			lineItems = new StringBuilder(Utility.replaceDataTag(lineItems.toString(), "ItemDescription", itemSold.description));
			lineItems = new StringBuilder(Utility.replaceDataTag(lineItems.toString(), "Quantity", qtyFormatter.format(itemSold.quantity)));
			lineItems = new StringBuilder(Utility.replaceDataTag(lineItems.toString(), "Price", currencyFormatter.format(price)));
			lineItems = new StringBuilder(Utility.replaceDataTag(lineItems.toString(), "Cost", currencyFormatter.format(cost)));
			lineItems = new StringBuilder(Utility.replaceDataTag(lineItems.toString(), "TotalIncome", currencyFormatter.format(itemSold.amount)));
			lineItems = new StringBuilder(Utility.replaceDataTag(lineItems.toString(), "TotalCost", currencyFormatter.format(itemSold.costAmount)));
			lineItems = new StringBuilder(Utility.replaceDataTag(lineItems.toString(), "GrossMargin", currencyFormatter.format(itemSold.amount - itemSold.costAmount)));
			allItems.append(lineItems);
		}
		else
			core.input("Item code " + itemSold.itemId + " Not found.");
		
	}
//	format the currency amounts and replace in the html.
	StringBuilder doc = new StringBuilder();
	// The total tag inside the item block is filled first, then the line block within it is
	// replaced by all built lines.
	doc.append(Utility.replaceBlock(Utility.replaceDataTag(itemSoldBlock, "GrossMarginTotal", currencyFormatter.format(totalGrossMargin)), "LineItemsBlock", allItems.toString()));
	html = Utility.replaceBlock(html, "ItemSoldBlock", doc.toString());
	html = Utility.replaceDataTag(html, "Errors", "");
	// The HTML is sent only when not exporting, while a file is written in both modes.
	if (!export)
		core.getWebServer().sendHtmlResponse(socket, html, true, true);
	if (export)
		reportFileName = core.getWebServer().getReportPath() + template + ".xml";
	else
		reportFileName = core.getWebServer().getReportPath() + template + ".html";
	try {
		Utility.writeXml(reportFileName, html);
	} catch (IOException ex) {
		core.raiseException(ex);
	}
	return true;
}
private Item getItemByCode(String code)
{
	// Linear search by exact code over the list from loadData, returning the first match or null,
	// so loadData must have run.
	int idx;
	int count = itemsList.size();
	Item i;
	for (idx=0; idx < count; idx++)
	{
		i = (Item) itemsList.get(idx);
		if (i.code.equals(code))
		{
			return i;
		}
	}
	return null;
}
/**
 * Picks one of four apcshead queries: user with till, user with dates, till alone, or dates alone;
 * a non-empty zTill always wins over the dates. userId and zTill must be non-null because isEmpty
 * is called on them. Returns an empty container when no connection is available.
 */
public POSDataContainer getItemSoldData(String userId, String zTill, int sequence, Timestamp fromDate, Timestamp thruDate, ArrayList<String> itemList)
throws Exception
{
	Connection c;
	ResultSet rs1 = null;
	Statement st1 = null;
	PreparedStatement pst1 = null;
	ResultSet rs2 = null;
	String itemId;
	double qty;
	double totalAmount;
	double totalCostAmount;
	Enumeration<ReportItemSold> sold;
	Item item;
	// First accumulate the item id, total qty and total amount values
	// from the sales detail items from the database.  The apcsitem.headKey field
	// is the key of the apcshead item, this is why we are retrieving from apcshead first.
	try {
		Hashtable<String, ReportItemSold> saleItems = new Hashtable<String, ReportItemSold>();
		POSDataContainer itemsList = new POSDataContainer();
		c = getDatabaseConnection();
		if (c == null)
			return itemsList;
		// apcshead is the header table.
		if (!userId.isEmpty() && !zTill.isEmpty())
		{
			pst1 = c.prepareStatement("Select * from apcshead where serverId = ? and ZTill = ? and Znum = ?");
			pst1.setString(1, userId);
			pst1.setString(2, zTill);
			pst1.setInt(3, sequence);
		}
		else if (!userId.isEmpty())
		{
			pst1 = c.prepareStatement("Select * from apcshead where serverId = ? and DateInvoiced >= ? and DateInvoiced <= ?");
			pst1.setString(1, userId);
			pst1.setTimestamp(2, fromDate);
			pst1.setTimestamp(3, thruDate);
		}
		else if (!zTill.isEmpty())
		{
			pst1 = c.prepareStatement("Select * from apcshead where ZTill = ? and Znum = ?");
			pst1.setString(1, zTill);
			pst1.setInt(2, sequence);
		}
		else
		{
			pst1 = c.prepareStatement("Select * from apcshead where DateInvoiced >= ? and DateInvoiced <= ?");
			pst1.setTimestamp(1, fromDate);
			pst1.setTimestamp(2, thruDate);
		}
		rs1 = pst1.executeQuery();
		st1 = c.createStatement();
		// Keys build up as "12,15,20," and the trailing comma is cut to give "12,15,20"; since
		// each comes from getInt, the IN list holds only numbers.
		String invKeys = "";
		while (rs1.next())
		{
			invKeys += rs1.getInt("Key") + ",";
		}
		// Drop the trailing comma.
		if (!invKeys.isEmpty())
			invKeys = invKeys.substring(0, invKeys.length()-1);
		// With no matching headers the item query is skipped, so the result is empty.
		if (!invKeys.isEmpty())
		{
			rs2 = st1.executeQuery("Select * from apcsitem where headKey In ( " + invKeys + ")");
			while (rs2.next())
			{
				itemId = rs2.getString("ItemId");
				// A null or empty list keeps every item; otherwise only listed codes are summed.
				if (itemList == null || itemList.isEmpty() || itemList.contains(itemId))
				{
					qty = rs2.getDouble("Quantity");
					totalAmount = rs2.getDouble("Ext");
					// Cost is stored per unit, so a cost of 2.50 on quantity 4 adds 10.00, while
					// Ext is already the line total.
					totalCostAmount = rs2.getDouble("Cost") * qty;
					// Accumulate amounts for duplicate items.
					if (!saleItems.containsKey(itemId))
					{
						ReportItemSold itemSold = new ReportItemSold();
						itemSold.itemId = itemId;
						itemSold.quantity = qty;
						itemSold.amount = totalAmount;
						itemSold.costAmount = totalCostAmount;
						saleItems.put(itemId, itemSold);
					}
					else
					{
						// The same entry is updated in place: lines of quantity 2 and 3 for one
						// item give quantity 5 and summed amounts.
						ReportItemSold itemSold = saleItems.get(itemId);
						itemSold.quantity += qty;
						itemSold.amount += totalAmount;
						itemSold.costAmount += totalCostAmount;
						saleItems.put(itemId, itemSold);
					}
				}
			}
		}
		if (!saleItems.isEmpty())
		{
			// Hashtable enumeration order is not defined, so report lines are not sorted by item.
			for(sold = saleItems.elements(); sold.hasMoreElements();)
			{
				ReportItemSold itemSold = sold.nextElement();
				item = core.getItemByCode(itemSold.itemId);
				if (item != null)
				{
					itemSold.description = item.description;
					itemSold.accountingId = item.accountingCode;
				}
				else
				{
					// Unknown codes still appear in the result, with the item id standing in for
					// the accounting id.
					itemSold.description = "Not Found";
					itemSold.accountingId = itemSold.itemId;
				}
				itemsList.add(itemSold);
			}
		}
		return itemsList;
	} catch (Exception ex) {
		// Errors are passed on to loadData, and the finally block closes the result sets and
		// statements in reverse order of opening either way.
		throw ex;
	}
	finally
	{
		if (rs2 != null)
			rs2.close();
		if (st1 != null)
			st1.close();
		if (rs1 != null)
			rs1.close();
		if (pst1 != null)
			pst1.close();
	}
}
public Connection getDatabaseConnection()
{
	// Delegates to the server core; a null result makes getItemSoldData return an empty container.
	return core.getDatabaseConnection();
}

}
