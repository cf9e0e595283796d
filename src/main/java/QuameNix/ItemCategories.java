/*
 * Builds the item-category sales report. loadData fetches transactions for a till reset or a date
 * range, optionally limited to selected categories. getReportHtml fills a template with one block
 * per category and one row per item, plus totals and an optional bar chart. Callers run
 * initialize, then setByReset or setByDates and the other setters, then loadData, then
 * getReportHtml, and only then getReportFileName. Line items from all transactions are sorted by
 * category and item id, so one pass over consecutive lines can merge them into item rows and
 * category blocks. In export mode the result is only written as an XML file; otherwise it is also
 * sent as the HTTP response on the socket.
 */
package QuameNix;

import MilaRa.ItemCategoryReportObject;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ItemCategories
	implements ItemCategoryReportObject
{
	final static String template = "item_categories";
	ServerCore core = null;
	Socket socket = null;
	ReceiptPrintSetup companyInfo = null;
	/**
	 * Vector of Transaction filled by loadData; null or empty is rendered as a report with no
	 * sales.
	 */
	Vector transactions = null;
	/**
	 * Chooses the title: the till and sequence of reset when true, otherwise the fromDate to
	 * thruDate range, which relies on setByDates having supplied both dates.
	 */
	boolean byReset = false;
	Timestamp fromDate = null;
	Timestamp thruDate = null;
	Reset	reset = null;
	/**
	 * The report being built; each replace step returns a new string that is stored back here.
	 */
	String html = "";
	/**
	 * True selects the .tml template, adds the report styles block and writes an .xml file without
	 * sending a response.
	 */
	boolean export = false;
	String reportFileName ="";
	/**
	 * Category filter; null means loadData passes no category list to the query.
	 */
	String[] itemCategories = null;
	boolean showGraphs = false;
	/**
	 * Taken from the core in initialize; "IL" switches the taxable split from the taxable flag to
	 * tax codes.
	 */
	String countryCode = "";
	
	/**
	 * Must run before loadData and getReportHtml, which both dereference core.
	 */
	public void initialize(ServerCore core, Socket socket, boolean export)
	{
		this.core = core;
		this.socket = socket;
		this.export = export;
		countryCode = core.getCountry();
	}
	
	/**
	 * Empty until getReportHtml has run, then the .xml or .html path under the report path.
	 */
	public String getReportFileName()
	{
		return(reportFileName);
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
		this.byReset = false;
	}
	
	/**
	 * Splits on semicolons, so "Food;Drink" gives two categories, and String.split drops trailing
	 * empty strings, so "Food;" gives one; null or empty clears the filter.
	 */
	public void setItemCategories(String selectedItemCategories)
	{
		if(selectedItemCategories != null && !selectedItemCategories.isEmpty())
			itemCategories =  selectedItemCategories.split(";");
		else
			itemCategories = null;
	}

	public void setLocations(String selectedLocations)
	{
	}

	public void setShowGraphs(boolean showGraphs)
	{
		this.showGraphs = showGraphs;
	}
	
	/**
	 * Loads company details for the header and the transactions for the chosen range; the options
	 * carry both dates and the reset, and a category list only when a filter exists.
	 */
	public void loadData()
	{
		companyInfo = core.getReceiptPrintSetup();
		TransactionReportOptions options = new TransactionReportOptions();
		options.fromDate = fromDate;
		options.thruDate = thruDate;
		options.reset = reset;
		if(this.itemCategories != null)
			options.itemCategories = new ArrayList<String>(Arrays.asList(this.itemCategories));
		transactions = core.getTransactionData(options);
	}
	
	/**
	 * Returns false only when the template cannot be loaded; otherwise it returns true, even when
	 * writing the output fails.
	 */
	public boolean getReportHtml()
	{
		int size, itemSize;
		Transaction transaction;
		LineItem lineItem;
		String title, template, grandTotalBlock, lineItemBlock;
		
		// No data still yields a report: the loops do nothing and one category block with an empty
		// name and a zero total is emitted.
		if(transactions == null || transactions.isEmpty())
			transactions = new Vector();
		// Totals per exact category string, used only for the chart; keys are case-sensitive,
		// unlike the case-insensitive grouping below, and Hashtable rejects a null category with
		// NullPointerException.
		Hashtable categoryTotals = new Hashtable();
		
		ArrayList lineItems = new ArrayList();
		size = transactions.size();
		for(int i = 0; i < size; i++)
		{
			transaction  = (Transaction) transactions.get(i);
			if(transaction.lineItems != null)
			{
				// Lines are pooled across all transactions; transaction boundaries play no further
				// part.
				lineItems.addAll(transaction.lineItems);
				itemSize = transaction.lineItems.size();
				for(int j = 0; j < itemSize; j++)
				{
					lineItem  = (LineItem) transaction.lineItems.get(j);
					if(categoryTotals.containsKey(lineItem.itemCategory) == true)
					{
						// Values are stored as boxed Double, so the cast unboxes before adding.
						double total = (double) categoryTotals.get(lineItem.itemCategory) + lineItem.total;
						categoryTotals.put(lineItem.itemCategory, total);
					}
					else
						categoryTotals.put(lineItem.itemCategory, lineItem.total);
				}
			}
		}
		// Sorting by category and then item id, both ignoring case, makes lines of the same item
		// adjacent, which the single merging pass below depends on.
		Collections.sort(lineItems, new ItemCategoryCompare());
		if(export)
		{
			html = core.getWebServer().getTemplateHtml("item_categories.tml");
		}
		else
		{
			html = core.getWebServer().getTemplateHtml("item_categories.tmpl");
		}
		if(html == null)
			return(false);
		if(export)
		{
			// get report styles xml
			String reportXml = core.getWebServer().getReportStylesXml();
			html = Utility.replaceDataTag(html, "ReportStylesBlock", reportXml);		
		}
		// run date
		SimpleDateFormat dateFormat = new SimpleDateFormat(core.getWebServer().getDateFormat());
		String runDate = dateFormat.format(new Date());
		html = Utility.replaceDataTag(html, "DateRun", runDate);
		dateFormat = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
		if(byReset == true)
			title = "For Till " + reset.till + " Sequence " + reset.sequence;
		else
			title = "From " + dateFormat.format(fromDate) + " Through " + dateFormat.format(thruDate);
		grandTotalBlock = title;
		html = Utility.replaceDataTag(html, "Range", grandTotalBlock);
		// Both inner templates are read before any block is removed; every category and item is
		// rendered from copies of them.
		template = Utility.getDataBlockContents("ItemCategoryBlock", html);
		lineItemBlock = Utility.getDataBlockContents("LineItemsBlock", html);
		String dateFormatString = Utility.getDataBlockContents("DateFormat", html);
		// Each setting block is read and then blanked so its raw text does not show in the output,
		// so each read has to come before its replaceBlock.
		html = Utility.replaceBlock(html, "DateFormat", "");
		String currencyFormatString = Utility.getDataBlockContents("CurrencyFormat", html);
		html = Utility.replaceBlock(html, "CurrencyFormat", "");
		String priceFormatString = Utility.getDataBlockContents("PriceFormat", html);
		html = Utility.replaceBlock(html, "PriceFormat", "");
		String qtyFormatString = Utility.getDataBlockContents("QuantityFormat", html);
		html = Utility.replaceBlock(html, "QuantityFormat", "");
		String negativeColor = Utility.getDataBlockContents("NegativeColor", html);
		html = Utility.replaceBlock(html, "NegativeColor", "");
		String discountColor = Utility.getDataBlockContents("DiscountColor", html);
		html = Utility.replaceBlock(html, "DiscountColor", "");
		String positiveColor = Utility.getDataBlockContents("PositiveColor", html);
		html = Utility.replaceBlock(html, "PositiveColor", "");
		String increaseColor = Utility.getDataBlockContents("IncreaseColor", html);
		html = Utility.replaceBlock(html, "IncreaseColor", "");
		
		// Company fields are escaped because they go into markup; with no setup all six tags
		// become empty.
		if(companyInfo != null)
		{
			html = Utility.replaceDataTag(html, "CompanyName", escapeMarkup(companyInfo.companyName)); 
			html = Utility.replaceDataTag(html, "CompanyAddress1", escapeMarkup(companyInfo.companyAddress1)); 
			html = Utility.replaceDataTag(html, "CompanyAddress2", escapeMarkup(companyInfo.companyAddress2)); 
			html = Utility.replaceDataTag(html, "CompanyCity", escapeMarkup(companyInfo.companyCity)); 
			html = Utility.replaceDataTag(html, "CompanyState", escapeMarkup(companyInfo.companyState)); 
			html = Utility.replaceDataTag(html, "CompanyZip", escapeMarkup(companyInfo.companyZip)); 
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
		// formats from the template
		SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormatString);
		DecimalFormat currencyFormatter = new DecimalFormat(currencyFormatString);
		DecimalFormat qtyFormatter = new DecimalFormat(qtyFormatString);
		DecimalFormat priceFormatter = new DecimalFormat(priceFormatString);
		size = lineItems.size();
		// get items for category
		LineItem lastLineItem = null;
		String itemCategory = null;
		double categoryTotal = 0.0;
		double taxTotal = 0.0;
		double nontaxableTotal = 0.0;
		double itemQty = 0.0;
		double itemTotal = 0.0;
		StringBuilder lineItemsHtml = new StringBuilder();
		StringBuilder categoriesHtml = new StringBuilder();
		String categoryHtml, itemHtml, itemBlock;
		for(int i = 0; i < size; i++)
		{
			lineItem = (LineItem) lineItems.get(i);
			// For "IL" a line counts as taxable only when its taxCode equals the fixed literal;
			// elsewhere the taxable flag decides; the two sums together make the report total.
			if(countryCode.equals("IL"))
			{
				if (!lineItem.taxCode.equals("מעמ"))
					nontaxableTotal += lineItem.total;
				else
					taxTotal += lineItem.total;
			}
			else
			{
				if(lineItem.taxable == false)
					nontaxableTotal += lineItem.total;
				else
					taxTotal += lineItem.total;
			}
				
			// The first line opens both the category and the item.
			if(itemCategory == null)					
				itemCategory = lineItem.itemCategory;
			if(lastLineItem == null)
				lastLineItem = lineItem;
			// A category change closes the open item row and the open category block before the
			// line is counted. Example with sorted lines A/x qty 2 total 10, A/x qty 1 total 5,
			// B/y qty 1 total 3: the first two give x qty 3, amount 15 and category A 25; the
			// third emits row x and block A, resets, and starts y; after the loop, row y and block
			// B with 3 are emitted.
			if(lineItem.itemCategory.compareToIgnoreCase(itemCategory) != 0)
			{
				// end old item
				itemBlock = rowBlock(lineItemBlock, lastLineItem, negativeColor, discountColor, positiveColor, increaseColor);
				itemHtml = Utility.replaceDataTag(itemBlock, "ItemCode", escapeMarkup(lastLineItem.itemId));
				itemHtml = Utility.replaceDataTag(itemHtml, "ItemDescription", escapeMarkup(lastLineItem.itemDescription)); 
				itemHtml = Utility.replaceDataTag(itemHtml, "Price", priceFormatter.format(lastLineItem.price)); 
				itemHtml = Utility.replaceDataTag(itemHtml, "Quantity", qtyFormatter.format(itemQty)); 
				itemHtml = Utility.replaceDataTag(itemHtml, "Amount", currencyFormatter.format(itemTotal)); 
				itemHtml = Utility.replaceDataTag(itemHtml, "List", priceFormatter.format(lastLineItem.list)); 
				itemHtml = Utility.replaceDataTag(itemHtml, "OriginalPice", priceFormatter.format(lastLineItem.originalPrice)); 
				itemHtml = Utility.replaceDataTag(itemHtml, "Cost", priceFormatter.format(lastLineItem.cost)); 
				lineItemsHtml.append(itemHtml);
				// put category in template
				categoryHtml = template;
				// The name shown is that of the group's last line, since grouping ignores case but
				// itemCategory is overwritten on every line.
				categoryHtml = Utility.replaceDataTag(categoryHtml, "ItemCategory", escapeMarkup(itemCategory)); 
				categoryHtml = Utility.replaceDataTag(categoryHtml, "ItemCategoryTotal", currencyFormatter.format(categoryTotal)); 
				categoryHtml = Utility.replaceBlock(categoryHtml, "LineItemsBlock", lineItemsHtml.toString());

				// add down category to overall grouping
				categoriesHtml.append(categoryHtml);
				lineItemsHtml = new StringBuilder();
				itemTotal = 0.0;
				itemQty = 0.0;
				categoryTotal = 0.0;
				// With lastLineItem set to this line, the id check below sees the same item, so
				// the new line is added to the just-zeroed sums.
				lastLineItem = lineItem;
			}
			else
				itemBlock = rowBlock(lineItemBlock, lastLineItem, negativeColor, discountColor, positiveColor, increaseColor);
			// The same id, ignoring case, merges the line into the open row; a different id emits
			// the open row and restarts the sums from this line.
			if(lastLineItem.itemId.compareToIgnoreCase(lineItem.itemId) == 0)
			{
				itemQty += lineItem.quantity;
				itemTotal += lineItem.total;
			}
			else
			{
				// end of previous item, print
				itemHtml = Utility.replaceDataTag(itemBlock, "ItemCode", escapeMarkup(lastLineItem.itemId));
				itemHtml = Utility.replaceDataTag(itemHtml, "ItemDescription", escapeMarkup(lastLineItem.itemDescription)); 
				itemHtml = Utility.replaceDataTag(itemHtml, "Price", priceFormatter.format(lastLineItem.price)); 
				itemHtml = Utility.replaceDataTag(itemHtml, "Quantity", qtyFormatter.format(itemQty)); 
				itemHtml = Utility.replaceDataTag(itemHtml, "Amount", currencyFormatter.format(itemTotal)); 
				itemHtml = Utility.replaceDataTag(itemHtml, "List", priceFormatter.format(lastLineItem.list)); 
				itemHtml = Utility.replaceDataTag(itemHtml, "OriginalPice", priceFormatter.format(lastLineItem.originalPrice)); 
				itemHtml = Utility.replaceDataTag(itemHtml, "Cost", priceFormatter.format(lastLineItem.cost)); 
				lineItemsHtml.append(itemHtml);
				itemQty = lineItem.quantity;
				itemTotal = lineItem.total;
			}
			categoryTotal += lineItem.total;
			itemCategory = lineItem.itemCategory;
			lastLineItem = lineItem;
		}
		// The last item and category are never closed inside the loop, so they are emitted here;
		// with no lines the category name is empty and the total zero.
		if(lastLineItem != null)
		{
			itemHtml = Utility.replaceDataTag(rowBlock(lineItemBlock, lastLineItem, negativeColor, discountColor, positiveColor, increaseColor), "ItemCode", escapeMarkup(lastLineItem.itemId));
			itemHtml = Utility.replaceDataTag(itemHtml, "ItemDescription", escapeMarkup(lastLineItem.itemDescription)); 
			itemHtml = Utility.replaceDataTag(itemHtml, "Price", priceFormatter.format(lastLineItem.price)); 
			itemHtml = Utility.replaceDataTag(itemHtml, "Quantity", qtyFormatter.format(itemQty)); 
			itemHtml = Utility.replaceDataTag(itemHtml, "Amount", currencyFormatter.format(itemTotal)); 
			itemHtml = Utility.replaceDataTag(itemHtml, "List", priceFormatter.format(lastLineItem.list)); 
			itemHtml = Utility.replaceDataTag(itemHtml, "OriginalPice", priceFormatter.format(lastLineItem.originalPrice)); 
			itemHtml = Utility.replaceDataTag(itemHtml, "Cost", priceFormatter.format(lastLineItem.cost)); 
			lineItemsHtml.append(itemHtml);
		}
		categoryHtml = template;
		categoryHtml = Utility.replaceDataTag(categoryHtml, "ItemCategory", itemCategory == null ? "" : escapeMarkup(itemCategory)); 
		categoryHtml = Utility.replaceDataTag(categoryHtml, "ItemCategoryTotal", currencyFormatter.format(categoryTotal)); 
		categoryHtml = Utility.replaceBlock(categoryHtml, "LineItemsBlock", lineItemsHtml.toString());
		categoriesHtml.append(categoryHtml);
		// Every line lands in exactly one of the two splits, so their sum covers all lines.
		double reportTotal = taxTotal + nontaxableTotal;
		html = Utility.replaceDataTag(html, "ReportTaxTotal", currencyFormatter.format(0.0));
		html = Utility.replaceDataTag(html, "ReportNontaxableTotal", currencyFormatter.format(nontaxableTotal));
		html = Utility.replaceDataTag(html, "ReportTotal", currencyFormatter.format(reportTotal + 0.0));
		html = Utility.replaceDataTag(html, "ReportTaxableTotal", currencyFormatter.format(taxTotal));
		// The built category blocks replace the template's single ItemCategoryBlock.
		html = Utility.replaceBlock(html, "ItemCategoryBlock", categoriesHtml.toString());
		html = Utility.replaceDataTag(html, "Errors", "");
		html = Utility.replaceDataTag(html, "Chart", "");

		// The chart needs showGraphs and at least one category total.
		if(showGraphs == true && categoryTotals.isEmpty() == false)
		{
			// The ten colors are used in turn and repeat, so the eleventh category gets the first
			// color again.
			String[] colors = {"#6495ED", "#DAA520", "#DC143C", "#2E8B57", "#708090", "#8B4513", "#000080", "#3CB371", "#FA8072", "#4B0082"};
			String barChartData = "";
			StringBuilder labels = new StringBuilder();
			StringBuilder highlights = new StringBuilder();
			StringBuilder data = new StringBuilder();
			int cat = 0;

			// Hashtable enumeration is unordered, so the bars need not follow the report's
			// category order.
			for(Enumeration e = categoryTotals.keys(); e.hasMoreElements();)
			{
				String category = (String) e.nextElement();
				// escape for use inside a quoted script string
				String label = category.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3C").replace(">", "\\x3E").replace("\r", "\\r").replace("\n", "\\n");
				if(labels.length() == 0)
					labels.append("'" + label + "'");
				else
					labels.append(", '" + label + "'");
				String highlight = colors[cat];
				if(highlights.length() == 0)
					highlights.append("'" + highlight + "'");
				else
					highlights.append(", '" + highlight + "'");
				// Bars use absolute values, so a category with a net total of -20 shows a bar of
				// 20.
				double value = (double) categoryTotals.get(category);
				if(data.length() == 0)
					data.append(String.valueOf(Math.abs(value)));
				else
					data.append(", " + String.valueOf(Math.abs(value)));
				cat++;
				if(cat > 9)
					cat = 0;
			}
			// The text is inserted raw as the body of a chart data object: labels, one dataset
			// with one fill color per bar, a white stroke and the values.
			barChartData += "labels: [" + labels + "],\r\n";
			barChartData += "datasets:\r\n[{\r\n";
			barChartData += "  fillColor: [" + highlights + "],\r\n";			
			barChartData += "  strokeColor: '#FFFFFF', \r\n";			
			barChartData += "  data: [" + data + "]\r\n";			
			barChartData += "}]";
			html = Utility.replaceDataTag(html, "BarChartData", barChartData);
			html = Utility.replaceDataTag(html, "ShowChartData", "display: inline-block;");
		}
		else
		{
			// Without a chart the placeholder is emptied and its container hidden.
			html = Utility.replaceDataTag(html, "BarChartData", "");
			html = Utility.replaceDataTag(html, "ShowChartData", "display: none;");
		}
		// Only the interactive view sends the page on the socket; both modes write the output
		// below.
		if(export == false)
		{
			core.getWebServer().sendHtmlResponse(socket, html, true, true);
			reportFileName = core.getWebServer().getReportPath() + "item_categories.html";
		}
		
		if(export == true)
		{
			reportFileName = core.getWebServer().getReportPath() + "item_categories.xml";
		}
		else
			reportFileName = core.getWebServer().getReportPath() + "item_categories.html";
		try
		{
			Utility.writeXml(reportFileName, html);
		}
		catch(IOException e)
		{
			// The write failure is reported to the core, and the method still returns true.
			core.raiseException(e);
		}
		return(true);
	}

	/**
	 * Null stays null. Each character is replaced on its own, so existing entities in the input
	 * are escaped again, e.g. "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
	 */
	private static String escapeMarkup(String value)
	{
		if(value == null)
			return(null);
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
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

	/**
	 * Fills the color tags of a row block from the given item. ItemTypes and ItemTypesByHour color
	 * their rows with it too.
	 */
	static String rowBlock(String block, LineItem item, String negativeColor, String discountColor, String positiveColor, String increaseColor)
	{
		// A higher original price picks discountColor, a lower one increaseColor, an equal one
		// positiveColor, and a quantity below -0.001 overrides all three; e.g. qty -1 at price 4
		// from 5 is colored negative. QuantityColor always gets positiveColor, and the row color
		// fills PriceColor and ExtentionColor.
		String rowColor;
		if(item.originalPrice > item.price)
			rowColor = discountColor;
		else
			rowColor = positiveColor;
		if(item.originalPrice < item.price)
			rowColor = increaseColor;
		if(item.quantity < -0.001)
			rowColor = negativeColor;
		block = Utility.replaceDataTag(block, "QuantityColor", positiveColor);
		block = Utility.replaceDataTag(block, "PriceColor", rowColor);
		block = Utility.replaceDataTag(block, "ExtentionColor", rowColor);
		return(block);
	}
}
