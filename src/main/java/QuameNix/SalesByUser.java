/*
 * Builds a report of sales totals per user, with each user's share of the grand total and an
 * optional bar chart, and sends it over the socket or prepares an export. After initialize and the
 * range setters, loadData fetches transactions with the user name added to the query options.
 * getReportHtml pools all their line items into one list, sorts it with ItemUserCompare, and walks
 * it in a single pass that emits one UserBlock row each time the user ID changes. The per-user
 * totals also go into a Hashtable that drives the chart, and the finished html is written to the
 * report path.
 */
package QuameNix;

import MilaRa.ServerCore;
import MilaRa.UserReportObject;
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

public class SalesByUser implements UserReportObject {
	
	static final String template = "sales_by_user";
	
	ServerCore core = null;
	Socket socket = null;
	ReceiptPrintSetup companyInfo = null;
	/**
	 * Filled by loadData; getReportHtml swaps a null or empty Vector for a new empty one.
	 */
	Vector transactions = null;
	boolean byReset = false;      
	Timestamp fromDate = null;     
	Timestamp thruDate = null;
	Reset reset = null;
	String html = "";
	boolean export = false;
	String reportFileName = "";
	/**
	 * Passed to the data query as options.userName; it stays empty until setUserName is called.
	 */
	String userName = "";
	boolean showGraphs = false;

	public void initialize(ServerCore core, Socket socket, boolean export) {
		
		this.core = core;
		this.socket = socket;
		this.export = export;
		
	}

	public String getReportFileName() {
		
		return reportFileName;
		
	}

	public void setByReset(Reset reset) {

		this.reset = reset;
		this.byReset = true;
		
	}

	public void setByDates(Timestamp fromDate, Timestamp thruDate) {
		
		this.fromDate = fromDate;
		this.thruDate = thruDate;
		this.byReset = false;
		
	}

	public void setUserName(String userName) {
		
		this.userName = userName;
		
	}
	
	public void setShowGraphs(boolean showGraphs) {
		
		this.showGraphs = showGraphs;
		
	}
	
	public void loadData() {
		
		companyInfo = core.getReceiptPrintSetup();
		
		TransactionReportOptions options = new TransactionReportOptions();
		options.fromDate = fromDate;
		options.thruDate = thruDate;
		options.reset = this.reset;
		options.userName = userName;

		transactions = core.getTransactionData(options);
		
	}

	public boolean getReportHtml() {
		
		// if transactions is still blank, make a new vector
		if ((transactions == null) || (transactions.isEmpty())) {
			
			transactions = new Vector();
			
		}
		
		ArrayList lineItems = new ArrayList();
		
		int txSize = transactions.size();
		
		for (int ii = 0; ii < txSize; ii++) {
			
			Transaction tx = (Transaction) transactions.get(ii);
			
			// Line items from all transactions are pooled here, so transaction boundaries play no
			// further part.
			lineItems.addAll(tx.lineItems);
			
		}
			
		// create sales of item by user
		Collections.sort(lineItems, new ItemUserCompare());
	
		if (export) {
			html = core.getWebServer().getTemplateHtml(template + ".tml");
		} else {
			html = core.getWebServer().getTemplateHtml(template + ".tmpl");
		}
		
		if (html == null) {
			return false;
		}
		
		if (export) {
			String reportStyles = core.getWebServer().getReportStylesXml();
			html = Utility.replaceDataTag(html, "ReportStylesBlock", reportStyles);
		}
		
		// replace date run
		SimpleDateFormat formatDateTime = new SimpleDateFormat(core.getWebServer().getDateFormat());
		String dateRun = formatDateTime.format(new Date());
		html = Utility.replaceDataTag(html, "DateRun", dateRun);
		
		formatDateTime = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
		
		String range = "";
		
		if (byReset) {
		
			range = "For Till " + reset.till + " Sequence " + reset.sequence;
			
		} else {
			
			range = "From " + formatDateTime.format(fromDate) + " Through " + formatDateTime.format(thruDate);
			
		}
		
		html = Utility.replaceDataTag(html, "Range", range);
		
		// get user block
		String userBlock = Utility.getDataBlockContents("UserBlock", html);
				
		// get formatters
		String dateFormat = Utility.getDataBlockContents("DateFormat", html);
		html = Utility.replaceBlock(html, "DateFormat", "");
		
		String dayFormat = Utility.getDataBlockContents("DayFormat", html);
		html = Utility.replaceBlock(html, "DayFormat", "");
		
		String hourFormat = Utility.getDataBlockContents("HourFormat", html);
		html = Utility.replaceBlock(html, "HourFormat", "");
		
		String currencyFormat = Utility.getDataBlockContents("CurrencyFormat", html);
		html = Utility.replaceBlock(html, "CurrencyFormat", "");
		
		String priceFormat = Utility.getDataBlockContents("PriceFormat", html);
		html = Utility.replaceBlock(html, "PriceFormat", "");
		
		String quantityFormat = Utility.getDataBlockContents("QuantityFormat", html);
		html = Utility.replaceBlock(html, "QuantityFormat", "");

		String percentFormat = Utility.getDataBlockContents("PercentFormat", html);
		html = Utility.replaceBlock(html, "PercentFormat", "");
		
		// replace company info
		if (companyInfo != null) {
		
			html = Utility.replaceDataTag(html, "CompanyName", companyInfo.companyName);
			html = Utility.replaceDataTag(html, "CompanyAddress1", companyInfo.companyAddress1);
			html = Utility.replaceDataTag(html, "CompanyAddress2", companyInfo.companyAddress2);
			html = Utility.replaceDataTag(html, "CompanyCity", companyInfo.companyCity);
			html = Utility.replaceDataTag(html, "CompanyState", companyInfo.companyState);
			html = Utility.replaceDataTag(html, "CompanyZip", companyInfo.companyZip);
		
		} else {
			
			html = Utility.replaceDataTag(html, "CompanyName", "");
			html = Utility.replaceDataTag(html, "CompanyAddress1", "");
			html = Utility.replaceDataTag(html, "CompanyAddress2", "");
			html = Utility.replaceDataTag(html, "CompanyCity", "");
			html = Utility.replaceDataTag(html, "CompanyState", "");
			html = Utility.replaceDataTag(html, "CompanyZip", "");
		
		}
		
		// get time formatters
		SimpleDateFormat timeFormat = new SimpleDateFormat(dateFormat);
		SimpleDateFormat dayFormatter = new SimpleDateFormat(dayFormat);
		SimpleDateFormat hourFormatter = new SimpleDateFormat(hourFormat);
				
		// get number formatters
		DecimalFormat amountFormatter = new DecimalFormat(currencyFormat);
		DecimalFormat quantityFormatter = new DecimalFormat(quantityFormat);
		DecimalFormat priceFormatter = new DecimalFormat(priceFormat);
		DecimalFormat percentFormatter = new DecimalFormat(percentFormat);
		
		int lineSize = lineItems.size();
		
		StringBuilder userReport = new StringBuilder();

		Hashtable chartData = new Hashtable();
		
		// The grand total over every line item is computed in a first pass, so each user's
		// percentage can be taken as the rows are written.
		double sumTotalAmount = 0;
		
		for (int ii = 0; ii < lineSize; ii++) {
			
			LineItem oneItem = (LineItem) lineItems.get(ii);
			
			sumTotalAmount += oneItem.total;
			
		}
		
		int itemNumber = 0;
		LineItem oneItem = null;
		String currentUserId = null;
		String prevUserId = null;
		double currentTotal = 0;

		// Single pass with a control break: currentTotal collects items until the user ID differs,
		// ignoring case, from the previous item, and then the previous user's row is emitted and
		// the total restarts. Example: items A 10, A 5, B 7 emit A 15 when B is reached, and B 7
		// is emitted after the loop.
		while (itemNumber < lineSize) {

			// get line item and current user
			oneItem = (LineItem) lineItems.get(itemNumber);
			
			currentUserId = oneItem.userId;
			// The first item seeds prevUserId, so it does not count as a user change.
			if (prevUserId == null) {
				prevUserId = oneItem.userId;
			}
			
			// calculate sums until user changes
			if (oneItem.userId.compareToIgnoreCase(prevUserId) != 0) {
				
				// replace values for previous user
				String itemLine = userBlock;
				
				itemLine = Utility.replaceDataTag(itemLine, "User", prevUserId);			
				itemLine = Utility.replaceDataTag(itemLine, "UserTotal", amountFormatter.format(currentTotal));
				// The share is passed to percentFormat as a fraction, so 15 of 22 gives about
				// 0.68; a grand total of zero or less prints 0 instead of dividing.
				itemLine = Utility.replaceDataTag(itemLine, "UserPercent", percentFormatter.format(sumTotalAmount > 0 ? currentTotal / sumTotalAmount : 0));
				
				userReport.append(itemLine);
				
				// add to chart data
				chartData.put(prevUserId, currentTotal);
				
				currentTotal = 0;
				
			}
			
			// increment totals
			currentTotal += oneItem.total;
			
			// remember user of this item
			prevUserId = currentUserId;
			
			// increment item number
			itemNumber++;
			
		}

		// replace values for last user
		String itemLine = userBlock;

		// The loop never emits the last group, so its row is written here and labelled with the
		// last item's user ID.
		itemLine = Utility.replaceDataTag(itemLine, "UserTotal", amountFormatter.format(currentTotal));

		// With no line items oneItem stays null: one row with a blank user, total 0 and percent 0
		// is still written, and chartData stays empty, so the chart is hidden.
		if (oneItem != null) {
			
			itemLine = Utility.replaceDataTag(itemLine, "User", oneItem.userId);

			// add to chart data
			chartData.put(oneItem.userId, currentTotal);
			
		} else {
			
			itemLine = Utility.replaceDataTag(itemLine, "User", "");
			
		}
		
		itemLine = Utility.replaceDataTag(itemLine, "UserPercent", percentFormatter.format(sumTotalAmount > 0 ? currentTotal / sumTotalAmount : 0));
		
		userReport.append(itemLine);
		
		html = Utility.replaceBlock(html, "UserBlock", userReport.toString());

		html = Utility.replaceDataTag(html, "ReportTotal", amountFormatter.format(sumTotalAmount));
		html = Utility.replaceDataTag(html, "Errors", "");
		
		DecimalFormat chartFormatter = new DecimalFormat("#0.00;-#0.00");
		
		// create chart data
		if ((showGraphs) && (!chartData.isEmpty())) {
	
			// Ten fill colours are used in turn; colorNo wraps to 0 after index 9, so the eleventh
			// user reuses the first colour.
			String colors[] = {"#6495ED", "#DAA520", "#DC143C", "#2E8B57", "#708090", 
											 "#8B4513", "#000080", "#3CB371", "#FA8072", "#4B0082"};
			
			StringBuilder chartItem = new StringBuilder();
			StringBuilder chartColor = new StringBuilder();
			StringBuilder chartAmount = new StringBuilder();
	
			int colorNo = 0;
			
			// Bars follow the Hashtable's key enumeration order, which need not match the row
			// order above; labels, colours and amounts are appended in the same step, so they stay
			// aligned.
			Enumeration keys = chartData.keys();
			
			while (keys.hasMoreElements()) {
	
				String item = (String) keys.nextElement();
				double amount = (Double) chartData.get(item);
	
				if (chartItem.length() == 0) {
	
					chartItem.append("'" + item + "'");
	
				} else {
	
					chartItem.append(", '" + item + "'");
	
				}
	
				String color = colors[colorNo];
	
				if (chartColor.length() == 0) {
	
					chartColor.append("'" + color + "'");
	
				} else {
	
					chartColor.append(", '" + color + "'");
	
				}
	
				if (chartAmount.length() == 0) {
	
					// Absolute values with two decimals, so a negative user total is drawn like a
					// positive one.
					chartAmount.append(chartFormatter.format(Math.abs(amount)));
	
				} else {
	
					chartAmount.append(", " + chartFormatter.format(Math.abs(amount)));
	
				}
	
				colorNo++;
				
				if (colorNo > 9) {
					
					colorNo = 0;
					
				}
				
			}
	
			String chartLabels = "labels: [" + chartItem + "],\r\n";
			
			String chartFillColor = "  fillColor: [" + chartColor + "],\r\n";
			String chartData2 = "  data: [" + chartAmount + "]\r\n";
			
			String chartData3 = chartLabels;
			
			// One dataset whose fillColor is a list, giving each bar its own colour.
			chartData3 += 
				"datasets:\r\n" +
				"[" +
				"{\r\n" +
				chartFillColor +
				"  strokeColor: '#FFFFFF', \r\n" + 
				chartData2 +
				"}]";
			
			html = Utility.replaceDataTag(html, "BarChartData", chartData3);
			html = Utility.replaceDataTag(html, "ShowChartData", "display: inline-block;");
	
		} else {
	
			html = Utility.replaceDataTag(html, "BarChartData", "");
			html = Utility.replaceDataTag(html, "ShowChartData", "display: none;");
	
		}
		
		// Screen reports go to the socket, and both modes then save the html.
		if (!export) {
		
			// send response
			core.getWebServer().sendHtmlResponse(socket, html, true, true);
			
		}
			
		if (export) {
		
			// The file is saved as .xml for exports and .html otherwise, under the report path.
			reportFileName = core.getWebServer().getReportPath() + template + ".xml";
		
		} else {
			
			reportFileName = core.getWebServer().getReportPath() + template + ".html";
			
		}
		
		try {
			
			Utility.writeXml(reportFileName, html);
			
		} 
		
		catch(IOException IOE) {
			
			// A failed write is passed to core and the method still returns true; only a missing
			// template returns false.
			core.raiseException(IOE);
			
		}
		
		return true;

	}

}
