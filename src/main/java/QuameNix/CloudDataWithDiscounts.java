/*
 * Builds a discount report for one or more cloud locations and either sends it as an HTML response
 * or prepares it for export, writing the result under the report path in both cases. Callers call
 * initialize, choose the range with setByReset or setByDates, set locations and the graph option,
 * and then call loadData before getReportHtml, because loadData fills the per-location containers
 * that getReportHtml reads. Each order's line items are summed into the categories Sales Discount,
 * Comps and Price Change, both per location and across all locations. Those sums fill repeating
 * template blocks, a grand total and bar chart data.
 */
package QuameNix;

import MilaRa.CloudDataReportObject;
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

public class CloudDataWithDiscounts implements CloudDataReportObject 
{
	/**
	 * Running quantity and amount for one discount category; the instances are changed in place as
	 * orders are added.
	 */
	class DiscountSummary
	{
		double quantity;
		double total;

		public DiscountSummary(double q, double t)
		{
			quantity = q;
			total = t;
		}
	}
	
	/**
	 * Base template name: ".tml" is read when exporting and ".tmpl" for display, and the same base
	 * names the written file with ".xml" or ".html".
	 */
	static final String template = "cloud_data_with_discounts";
	static final String darkBackground = "#EAEAEA";
	static final String lightBackground = "#FFFFFF";
	
	ServerCore core = null;
	Socket socket = null;
	ReceiptPrintSetup companyInfo = null;
	/**
	 * One container per entry of locations, in the same order; a slot stays null when no order
	 * matched that location, and the whole array stays null when nothing was loaded, which makes
	 * getReportHtml return false.
	 */
	POSDataContainer[] transactions = null;
	/**
	 * Chooses whether the range line shows the till and sequence of reset or the from and thru
	 * dates; whichever setter runs last decides.
	 */
	boolean byReset = false;
	Timestamp fromDate = null;
	Timestamp thruDate = null;
	Reset reset = null;
	String html = "";
	boolean export = false;
	String reportFileName = "";
	
	boolean showGraphs = false;
	String[] locations = null;
	/**
	 * Raw semicolon-separated list, passed unchanged to the data query while the split form drives
	 * per-location grouping.
	 */
	String selectedLocations = "";

	public void initialize(ServerCore core, Socket socket, boolean exportReport) 
	{
		this.core = core;
		this.socket = socket;
		export = exportReport;
	}

	public String getReportFileName() 
	{
		return reportFileName;
	}

	public void setByReset(Reset reset) 
	{
		this.reset = reset;
		byReset = true;
	}

	public void setByDates(Timestamp fromDate, Timestamp thruDate) 
	{
		this.fromDate = fromDate;
		this.thruDate = thruDate;
		byReset = false;		
	}
	
	public void setLocations(String locations)
	{
		// For example "North;South" gives two locations; a null or empty string leaves the list
		// null, so loadData loads nothing.
		if ((locations != null) && (!locations.isEmpty()))
		{
			this.selectedLocations = locations;
			this.locations = this.selectedLocations.split(";");		
		}
		else
		{
			this.locations = null;
		}
	}
	
	public void setShowGraphs(boolean showGraphs)
	{
		this.showGraphs = showGraphs;
	}

	public void loadData() 
	{
		companyInfo = core.getReceiptPrintSetup();


		TransactionReportOptions options = new TransactionReportOptions();
		options.fromDate = fromDate;
		options.thruDate = thruDate;
		options.reset = reset;
		// Limits the query to discount-related transactions.
		options.discountsOnly = true;

		if (locations != null && locations.length > 0)
		{
			// A single query covers every selected location, and the orders are then split by
			// their location field.
			POSDataContainer transactionData = core.getCloudTransactionData(selectedLocations, options);
			
			if (transactionData != null && !transactionData.isEmpty())
			{
				transactions = new POSDataContainer[locations.length];
				
				// A lone "ALL" entry puts the whole result into slot 0, shown under the label
				// "ALL".
				if (locations.length == 1 && locations[0].equalsIgnoreCase("ALL"))
				{
					transactions[0] = transactionData;
				}
				else
				{
					int l = transactionData.size();
					
					for (int i = 0; i < l; i++)
					{
						Order order = (Order)transactionData.get(i);
						
						for (int j = 0; j < locations.length; j++)
						{
							// Matching ignores case and stops at the first matching entry, so a
							// duplicated location only ever fills its first slot; orders whose
							// location matches no entry are left out.
							if (locations[j].equalsIgnoreCase(order.location))
							{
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
	}

	public boolean getReportHtml() 
	{
		// No locations, an empty result, or no call to loadData all mean no report.
		if (transactions == null)
			return false;
		
		if (export)
		{
			String template = core.getWebServer().getTemplateHtml(QuameNix.CloudDataWithDiscounts.template + ".tml");

			html = template;
		}
		else
		{
			String template = core.getWebServer().getTemplateHtml(QuameNix.CloudDataWithDiscounts.template + ".tmpl");

			html = template;
		}

		// A missing template also ends the report with false, before anything is sent or written.
		if (html == null)
			return false;
		
		if (export)
		{
			String reportStyles = core.getWebServer().getReportStylesXml();

			html = Utility.replaceDataTag(html, "ReportStylesBlock", reportStyles);
		}
		
		//get date format
		String dateFormatString = Utility.getDataBlockContents("DateFormat", html);
		// The format definition is read first and then removed so it does not appear in the
		// output.
		html = Utility.replaceBlock(html, "DateFormat", "");
			
		//get currency format
		String currencyFormatString = Utility.getDataBlockContents("CurrencyFormat", html);
		html = Utility.replaceBlock(html, "CurrencyFormat", "");
		
		SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormatString);

		String dateRun = dateFormatter.format(new Date());
		html = Utility.replaceDataTag(html, "DateRun", dateRun);

		String range = "";
		// Labels come from core literals; the date range uses the template's DateFormat pattern.
		if (byReset)
			range = core.getLiteral("For Till") + " " + reset.till + " " + core.getLiteral("Sequence") + " " + reset.sequence;
		else
			range = core.getLiteral("From") + " " + dateFormatter.format(fromDate) + " " + core.getLiteral("Through") + " " + dateFormatter.format(thruDate);			
		html = Utility.replaceDataTag(html, "Range", range);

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

		DecimalFormat currencyFormatter = new DecimalFormat(currencyFormatString);
		
		// The row and location templates are read once and copied for each row; their markers stay
		// in html until replaceBlock later swaps in the built loops.
		String discountBlock = Utility.getDataBlockContents("DiscountBlock", html);
		
		String locationBlock = Utility.getDataBlockContents("LocationBlock", html);
				
		//get quantity format
		String quantityFormatString = Utility.getDataBlockContents("QuantityFormat", html);
		DecimalFormat quantityFormatter = new DecimalFormat(quantityFormatString);
		// This block is replaced by a newline rather than an empty string.
		html = Utility.replaceBlock(html, "QuantityFormat", "\n");
				
		// Grand totals across all locations, keyed by category name, updated alongside each
		// location's own map.
		Hashtable<String,DiscountSummary> discountTotals = new Hashtable<String,DiscountSummary>();

		StringBuilder locationLoop = new StringBuilder();
		
		double reportTotal = 0.0;

		//process locations
		
		for (int loc = 0; loc < transactions.length; loc++)
		{
			// A fresh map per location, so each location block shows only its own categories.
			Hashtable<String,DiscountSummary> discounts = new Hashtable<String,DiscountSummary>();
			
			// a location without transactions still gets an (empty) location block
			int l = (transactions[loc] == null) ? 0 : transactions[loc].size();
			
			for (int i = 0; i < l; i++)
			{
				Order order = (Order)transactions[loc].get(i);
				
				if (order.lineItems != null)
				{
					int ll = order.lineItems.size();
					// These sums are per order and are added to both maps only once the order's
					// lines have been scanned.
					double salesDiscountTotal = 0.0;
					double salesDiscountCount = 0.0;
					for (int ii = 0; ii < ll; ii++)
					{
						LineItem item = (LineItem)order.lineItems.get(ii);
						
						// A Discount line counts only if it is negative beyond 0.0001: lines of
						// -2.00 and -1.50 add 3.50. Every other line adds its quantity instead, so
						// the Sales Discount quantity is the summed quantity of the order's other
						// lines.
						if (item.itemType.equalsIgnoreCase("Discount") && item.total < -0.0001)
						{
							//sales discount
							salesDiscountTotal += Math.abs(item.total);
						}
						else
						{
							salesDiscountCount += item.quantity;
						}
					}
					// An order contributes to Sales Discount only when it had a discount amount;
					// its counted quantity is added with it.
					if (salesDiscountTotal > 0)
					{
						if (discounts.containsKey("Sales Discount"))
						{
							DiscountSummary ds = discounts.get("Sales Discount");
							ds.quantity += salesDiscountCount;
							ds.total += salesDiscountTotal;
							discounts.put("Sales Discount", ds);
						}
						else
						{
							discounts.put("Sales Discount", new DiscountSummary(salesDiscountCount, salesDiscountTotal));
						}
						
						if (discountTotals.containsKey("Sales Discount"))
						{
							DiscountSummary ds = discountTotals.get("Sales Discount");
							ds.quantity += salesDiscountCount;
							ds.total += salesDiscountTotal;
							discountTotals.put("Sales Discount", ds);
						}
						else
						{
							discountTotals.put("Sales Discount", new DiscountSummary(salesDiscountCount, salesDiscountTotal));
						}					
					}
					
					// A second pass over the same lines handles lines sold below their original
					// price.
					for (int ii = 0; ii < ll; ii++)
					{
						LineItem item = (LineItem)order.lineItems.get(ii);
						
						if (item.price >= item.originalPrice)
							continue;
						
						// A positive comp amount files the line under Comps using that amount; any
						// other reduced line goes under Price Change.
						if (item.compAmount > 0)
						{
							if (discounts.containsKey("Comps"))
							{
								DiscountSummary ds = discounts.get("Comps");
								ds.quantity += item.quantity;
								ds.total += item.compAmount;
								discounts.put("Comps", ds);
							}
							else
							{
								discounts.put("Comps", new DiscountSummary(item.quantity, item.compAmount));
							}
							
							if (discountTotals.containsKey("Comps"))
							{
								DiscountSummary ds = discountTotals.get("Comps");
								ds.quantity += item.quantity;
								ds.total += item.compAmount;
								discountTotals.put("Comps", ds);
							}
							else
							{
								discountTotals.put("Comps", new DiscountSummary(item.quantity, item.compAmount));
							}
						}
						else
						{
							if (discounts.containsKey("Price Change"))
							{
								DiscountSummary ds = discounts.get("Price Change");
								ds.quantity += item.quantity;
								// Example: original price 5.00, price 3.50, quantity 2 gives 2 ×
								// 1.50 = 3.00.
								ds.total += (item.quantity * (item.originalPrice - item.price));  //price change diff * quantity
								discounts.put("Price Change", ds);
							}
							else
							{
								DiscountSummary ds = new DiscountSummary(item.quantity, (item.quantity * (item.originalPrice - item.price)));
								
								discounts.put("Price Change", ds);
							}
							
							if (discountTotals.containsKey("Price Change"))
							{
								DiscountSummary ds = discountTotals.get("Price Change");
								ds.quantity += item.quantity;
								ds.total += (item.quantity * (item.originalPrice - item.price));  //price change diff * quantity
								discountTotals.put("Price Change", ds);
							}
							else
							{
								DiscountSummary ds = new DiscountSummary(item.quantity, (item.quantity * (item.originalPrice - item.price)));
								
								discountTotals.put("Price Change", ds);
							}
						}
					}
				}
			}

			StringBuilder discountLoop = new StringBuilder();
			// Hashtable key order is not defined, so category rows may appear in any order within
			// a location.
			Enumeration<String> en = discounts.keys();
			double locationFormatedTotal = 0;
			while (en.hasMoreElements())
			{
				String key = en.nextElement();
				
				DiscountSummary ds = discounts.get(key);
				double t = ds.total;
				// Raw amounts are summed, and formatting happens only when they are written out,
				// so rounding does not build up.
				locationFormatedTotal += t;
				reportTotal += t;
				
				StringBuilder block = new StringBuilder(discountBlock);
				block = new StringBuilder(Utility.replaceDataTag(block.toString(), "Discount", key));
				block = new StringBuilder(Utility.replaceDataTag(block.toString(), "DiscountCount", quantityFormatter.format(ds.quantity)));									
				block = new StringBuilder(Utility.replaceDataTag(block.toString(), "DiscountTotal", currencyFormatter.format(t)));
				discountLoop.append(block);	
			}
			
			String locationHtml = Utility.replaceDataTag(locationBlock, "LocationTotal", currencyFormatter.format(locationFormatedTotal));
			
			locationHtml = Utility.replaceBlock(locationHtml, "DiscountBlock", discountLoop.toString());
			// The label comes from the location list entry, so an "ALL" request shows "ALL".
			locationHtml = Utility.replaceDataTag(locationHtml, "Location", locations[loc]);
			locationLoop.append(locationHtml);
		}
						
		html = Utility.replaceBlock(html, "LocationBlock", locationLoop.toString());	
		
		html = Utility.replaceDataTag(html, "ReportTotal", currencyFormatter.format(reportTotal));

		// Stays empty when there are no category totals, so BarChartData is then replaced with
		// nothing.
		StringBuilder chartData = new StringBuilder();					
		
		//discount totals
		
		String totalDiscountBlock = Utility.getDataBlockContents("DiscountTotalBlock", html);
		StringBuilder discountTotalsLoop = new StringBuilder();
		
		if (!discountTotals.isEmpty())
		{
			//graph colors
			String[][] colors = {{"#6495ED", "#DAA520", "#DC143C", "#2E8B57", "#708090", "#8B4513", 
				"#000080", "#3CB371", "#FA8072", "#4B0082"}};
			
			StringBuilder labels = new StringBuilder();
			StringBuilder fillColors = new StringBuilder();
			StringBuilder data = new StringBuilder();
			
			Enumeration en = discountTotals.keys();
			int c = 0;
			while (en.hasMoreElements())
			{
				String key = (String)en.nextElement();
				
				// Labels, colours and values are built as comma-separated lists in the same key
				// order, so each label lines up with its colour and value.
				if (labels.length() == 0)
					labels.append("'" + key + "'");
				else
					labels.append(", '" + key + "'");

				String colorString = colors[0][c];
				
				if (fillColors.length() == 0)
					fillColors.append("'" + colorString + "'");
				else
					fillColors.append(", '" + colorString + "'");
				
				DiscountSummary ds = discountTotals.get(key);

				// Chart values are absolute amounts, written as plain numbers for the script.
				double t = Math.abs(ds.total);
				
				if (data.length() == 0)
					data.append(String.valueOf(t));
				else
					data.append(", " + String.valueOf(t));
				
				c++;
				if (c > 9)
					c = 0;
				
				//totals block
				if (transactions.length > 1)
				{
					StringBuilder block = new StringBuilder(totalDiscountBlock);
					block = new StringBuilder(Utility.replaceDataTag(block.toString(), "Discount", key));
					block = new StringBuilder(Utility.replaceDataTag(block.toString(), "DiscountQuantity", quantityFormatter.format(ds.quantity)));									
					block = new StringBuilder(Utility.replaceDataTag(block.toString(), "DiscountTotal", currencyFormatter.format(ds.total)));
					discountTotalsLoop.append(block);	
					
					html = Utility.replaceDataTag(html, "ShowTotalBlock", "display: inline-block;");
				}
				else
				{
					html = Utility.replaceDataTag(html, "ShowTotalBlock", "display: none;");
				}
			}
						
			// Written as a script object literal with the labels and a single dataset holding the
			// fill colours and values.
			chartData.append("labels: [" + labels + "],\r\n");
			chartData.append("datasets:\r\n[{\r\n");
			chartData.append("  fillColor: [" + fillColors + "],\r\n");
			chartData.append("  strokeColor: '#FFFFFF', \r\n");
			chartData.append("  data: [" + data + "]\r\n");
			chartData.append("}]");
		}
		
		// Any ShowTotalBlock tag left after the loop, including when there were no totals at all,
		// is hidden here.
		html = Utility.replaceDataTag(html, "ShowTotalBlock", "display: none;");
		html = Utility.replaceBlock(html, "DiscountTotalBlock", discountTotalsLoop.toString());
		
		if (showGraphs)
		{
			html = Utility.replaceDataTag(html, "BarChartData", chartData.toString());
			html = Utility.replaceDataTag(html, "ShowChartData", "display: inline-block;");
		}
		else
		{
			html = Utility.replaceDataTag(html, "BarChartData", "");
			html = Utility.replaceDataTag(html, "ShowChartData", "display: none;");
		}
			
		// A displayed report is sent on the socket before the file is written; an exported one is
		// only written.
		if (!export)
			core.getWebServer().sendHtmlResponse(socket, html, true, true);

		if (export)
			reportFileName = core.getWebServer().getReportPath() + QuameNix.CloudDataWithDiscounts.template + ".xml";
		else
			reportFileName = core.getWebServer().getReportPath() + QuameNix.CloudDataWithDiscounts.template + ".html";
		try
		{
			Utility.writeXml(reportFileName, html);
		}
		catch (IOException e)
		{
			// A write failure is passed to core, yet the method still returns true.
			core.raiseException(e);
		}

		return true;
	}

}
