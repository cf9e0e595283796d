/*
 * Builds an item-type sales report from point-of-sale transactions, fills an HTML or XML template
 * with it and saves it under the report path. A caller runs initialize first, then picks a period
 * with setByReset or setByDates and sets any filters, then runs loadData to fetch company details
 * and transactions, then getReportHtml to render, and last getReportFileName to learn where the
 * output was saved. getReportHtml gathers every transaction's line items into one sorted list and
 * folds consecutive lines into one row per item id and one section per item type. It then fills in
 * the totals, the company fields and an optional chart. The fields carry state from one of these
 * calls to the next.
 */
package QuameNix;

import MilaRa.ItemTypeReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.LineItem;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;

import java.io.IOException;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ItemTypes implements ItemTypeReportObject
{
	static final String template = "item_types";
	
	ServerCore	core = null;	
	Socket		socket = null;
	
	/**
	 * companyInfo and transactions are filled by loadData; getReportHtml copes with either being
	 * null.
	 */
	ReceiptPrintSetup		companyInfo = null;
	Vector					transactions = null;	
	/**
	 * byReset picks the header text: true prints the reset's till and sequence, false prints the
	 * from/thru dates. Whichever of setByReset or setByDates ran last wins.
	 */
	boolean					byReset = false;
	java.sql.Timestamp		fromDate = null;
	java.sql.Timestamp		thruDate = null;
	Reset					reset = null;
	/**
	 * html holds the template while it is filled in step by step; at the end it is both sent and
	 * written to disk.
	 */
	String					html = "";
	boolean					export = false;
	String					reportFileName = "";
	/**
	 * itemTypes stays null when no filter is wanted, and loadData then leaves the option unset.
	 */
	String[]				itemTypes = null;
	boolean					showGraphs = false;
	String					countryCode = "";


	@Override
	public void initialize(ServerCore core, Socket socket, boolean export)
	{
		this.core = core;
		this.socket = socket;
		this.export = export;
		// countryCode is read once here. The value IL switches the report to the ItemTypeBlockIL
		// section, to the tax-code test and to the VAT-included total block.
		countryCode = core.getCountry();
	}

	@Override
	public String getReportFileName()
	{
		return(reportFileName);
	}

	@Override
	public void setByReset(Reset r)
	{
		reset = r;
		byReset = true;
	}

	@Override
	public void setByDates(java.sql.Timestamp from, java.sql.Timestamp thru)
	{
		fromDate = from;
		thruDate = thru;
		byReset = false;
	}

	/**
	 * Locations are accepted but not stored, so loadData passes no location filter to the core.
	 */
	@Override
	public void setLocations(String locationIds)
	{
		// NADA
	}

	@Override
	public void setItemTypes(String itemTypes)
	{
		// Splits on semicolons: "A;B" gives two types, and String.split drops trailing empties, so
		// "A;" gives one. Null or empty clears the filter.
		if (itemTypes == null || itemTypes.isEmpty())
			this.itemTypes = null;
		else
			this.itemTypes = itemTypes.split(";");
	}

	@Override
	public void setShowGraphs(boolean showGraphs)
	{
		this.showGraphs = showGraphs;
	}

	@Override
	public void loadData()
	{
		// Needs initialize to have run first, since core is used here.
		companyInfo = core.getReceiptPrintSetup();
		
		TransactionReportOptions options = new TransactionReportOptions();
		
		options.fromDate = fromDate;
		options.thruDate = thruDate;
		options.reset = reset;
		// The array is copied into a new ArrayList, so the options hold their own mutable list.
		if (itemTypes != null)
			options.itemTypes = new ArrayList<String>(Arrays.asList(itemTypes));
		
		transactions = core.getTransactionData(options);
	}
	
	@Override
	public boolean getReportHtml()
	{
		Transaction trans = null;
		LineItem lineItem = null;
		LineItem lineItemGroup = null;
		
		// An empty vector lets the report render with no lines instead of failing.
		if (transactions == null || transactions.isEmpty())
			transactions = new Vector<Transaction>();
		
		// totals sums line totals per exact item-type string and feeds only the chart. Hashtable
		// refuses null keys, so every line item needs a non-null itemType.
		Hashtable<String, Double> totals = new Hashtable<String, Double>();
		ArrayList<LineItem> lineItems = new ArrayList<LineItem>();
		
		int totalTransactions = transactions.size();
		for (int t = 0; t < totalTransactions; t ++)
		{
			trans = (Transaction)transactions.get(t);
			
			if (trans.lineItems == null)
				continue;
			
			// Lines from all transactions go into one list, since the report groups by item rather
			// than by transaction.
			lineItems.addAll(trans.lineItems);
			
			int totalItems = trans.lineItems.size();
			for (int i = 0; i < totalItems; i ++)
			{
				lineItem = (LineItem)trans.lineItems.get(i);
				
				if (totals.containsKey(lineItem.itemType))
				{
					double runningTotal = totals.get(lineItem.itemType) + lineItem.total;
					totals.put(lineItem.itemType, runningTotal);
				}
				else
					totals.put(lineItem.itemType, lineItem.total);
			}
			
			// The list is sorted again after each transaction, so once the loop ends it is in
			// ItemTypeCompare order. The grouping loop below relies on lines of one type, and
			// within that type one item id, sitting next to each other.
			Collections.sort(lineItems, new ItemTypeCompare());
		}
		
		// Load the template
		if (export)
			html = core.getWebServer().getTemplateHtml("item_types.tml");
		else
			html = core.getWebServer().getTemplateHtml("item_types.tmpl");
		
		// A missing template ends the report before anything is sent or written.
		if (html == null)
			return(false);
		
		if (export)
		{
			// Replace the report styles block
			String reportStyles = core.getWebServer().getReportStylesXml();
			html = Utility.replaceDataTag(html, "ReportStylesBlock", reportStyles);
		}

		java.sql.Timestamp now = new java.sql.Timestamp((new java.util.Date()).getTime());
		html = Utility.replaceDataTag(html, "DateRun", (new SimpleDateFormat(core.getWebServer().getDateFormat())).format(now));
		
		// Header info
		SimpleDateFormat dt = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
		
		String period;
		// In reset mode reset must be set, and in date mode both dates must be set, because they
		// are formatted here without a check.
		if (byReset)
			period = "For Till " + reset.till + " Sequence " + reset.sequence;
		else
			period = "From " + dt.format(fromDate) + " Through " + dt.format(thruDate);
		html = Utility.replaceDataTag(html, "Range", period);
		
		String itemTypeBlock;
		
		// Only one of the two type sections survives: its contents become the per-type template
		// and the other section is deleted from the page.
		if (countryCode.equals("IL"))
		{
			itemTypeBlock = Utility.getDataBlockContents("ItemTypeBlockIL", html);
			html = Utility.replaceBlock(html, "ItemTypeBlock", "");
		}
		else
		{
			itemTypeBlock = Utility.getDataBlockContents("ItemTypeBlock", html);
			html = Utility.replaceBlock(html, "ItemTypeBlockIL", "");
		}

		// LineItemsBlock is only read here, because it still sits inside the type section and is
		// later replaced with each type's rows. The blocks after it are read and then removed, so
		// their settings never show in the output.
		String lineItemsBlock = Utility.getDataBlockContents("LineItemsBlock", html);
		String dateFormat = Utility.getDataBlockContents("DateFormat", html);
		html = Utility.replaceBlock(html, "DateFormat", "");
		String currencyFormat = Utility.getDataBlockContents("CurrencyFormat", html);
		html = Utility.replaceBlock(html, "CurrencyFormat", "");
		String priceFormat = Utility.getDataBlockContents("PriceFormat", html);
		html = Utility.replaceBlock(html, "PriceFormat", "");
		String quantityFormat = Utility.getDataBlockContents("QuantityFormat", html);
		html = Utility.replaceBlock(html, "QuantityFormat", "");
		String negativeColor = Utility.getDataBlockContents("NegativeColor", html);
		html = Utility.replaceBlock(html, "NegativeColor", "");
		String discountColor = Utility.getDataBlockContents("DiscountColor", html);
		html = Utility.replaceBlock(html, "DiscountColor", "");
		String positiveColor = Utility.getDataBlockContents("PositiveColor", html);
		html = Utility.replaceBlock(html, "PositiveColor", "");
		String increaseColor = Utility.getDataBlockContents("IncreaseColor", html);
		html = Utility.replaceBlock(html, "IncreaseColor", "");
		
		String reportTotalVatIncluded = Utility.getDataBlockContents("ReportTotalVatIncludedBlock", html);

		// The VAT-included total block is kept for IL and emptied for every other country.
		if (countryCode.equals("IL"))
			html = Utility.replaceBlock(html, "ReportTotalVatIncludedBlock", reportTotalVatIncluded);
		else
			html = Utility.replaceBlock(html, "ReportTotalVatIncludedBlock", "");
		
		// Establish the companyInfo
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
			// With no company setup the tags are still cleared, so no raw placeholders remain.
			html = Utility.replaceDataTag(html, "CompanyName", "");
			html = Utility.replaceDataTag(html, "CompanyAddress1", "");
			html = Utility.replaceDataTag(html, "CompanyAddress2", "");
			html = Utility.replaceDataTag(html, "CompanyCity", "");
			html = Utility.replaceDataTag(html, "CompanyState", "");
			html = Utility.replaceDataTag(html, "CompanyZip", "");
		}
		
		// The formats
		new SimpleDateFormat(dateFormat);
		// The number patterns come from the template's own blocks, so display precision is set in
		// the template.
		DecimalFormat currency = new DecimalFormat(currencyFormat);
		DecimalFormat quantity = new DecimalFormat(quantityFormat);
		DecimalFormat price = new DecimalFormat(priceFormat);

		int totalLineItems = lineItems.size();
		
		// subTotal sums vatGross over every line for the VAT-included total, while taxableTotal
		// and nontaxableTotal split the plain line totals.
		double subTotal = 0;
		double taxableTotal = 0;
		double nontaxableTotal = 0;
		
		// Per-type totals, reset whenever the item type changes.
		double typeSubTotal = 0;
		double typeVatIncludedTotal = 0;
		double typeQuantityTotal = 0;
		
		// Per-item totals for the run of lines that share one item id, reset whenever the id
		// changes.
		double subQuantity = 0;
		double subAmount = 0;
		double subVatIncluded = 0;
		
		StringBuilder allRows = new StringBuilder();
		StringBuilder allTypes = new StringBuilder();
		
		String currentItemType = null;
		
		for (int l = 0; l < totalLineItems; l ++)
		{
			lineItem = lineItems.get(l);
			
			// The totals
			subTotal += lineItem.vatGross;
			
			if (countryCode.equals("IL"))
			{
				// For IL the split tests the line's tax code against one fixed code instead of the
				// taxable flag.
				if (!lineItem.taxCode.equals("מעמ"))
					nontaxableTotal += lineItem.total;
				else
					taxableTotal += lineItem.total;
			}
			else
			{
				if (!lineItem.taxable)
					nontaxableTotal += lineItem.total;
				else
					taxableTotal += lineItem.total;
			}
			
			// Establish the first item type and keep track of changes in item types
			if (currentItemType == null)
				currentItemType = lineItem.itemType;
			
			// On the first line both trackers start at that line, so the type and id tests below
			// see no change and the line just starts the running sums.
			if (lineItemGroup == null)
				lineItemGroup = lineItem;		
			
			String itemRow;
			
			// Types compare ignoring case here, while the chart totals key on the exact string.
			// Trace with sorted lines A/X qty 1 total 5, A/X qty 2 total 10, A/Y qty 1 total 3,
			// B/Z qty 4 total 8: the Y line closes row X with quantity 3 and amount 15. The Z line
			// lands here, closes row Y and closes section A with total 18, then starts section B.
			if (lineItem.itemType.compareToIgnoreCase(currentItemType) != 0)
			{
				// The last item for the previous item type
				String row = Utility.replaceDataTag(ItemCategories.rowBlock(lineItemsBlock, lineItemGroup, negativeColor, discountColor, positiveColor, increaseColor), "ItemCode", escapeHtml(lineItemGroup.itemId));
				// The closed row shows the price, list, original price and cost of the last line
				// in the run, with quantity and amounts summed over the whole run.
				row = Utility.replaceDataTag(row, "ItemDescription", escapeHtml(lineItemGroup.itemDescription));
				row = Utility.replaceDataTag(row, "Price", price.format(lineItemGroup.price));
				row = Utility.replaceDataTag(row, "Quantity", quantity.format(subQuantity));
				row = Utility.replaceDataTag(row, "Amount", currency.format(subAmount));
				row = Utility.replaceDataTag(row, "AmountVatIncluded", currency.format(subVatIncluded));
				row = Utility.replaceDataTag(row, "List", price.format(lineItemGroup.list));
				row = Utility.replaceDataTag(row, "OriginalPice", price.format(lineItemGroup.originalPrice));
				row = Utility.replaceDataTag(row, "Cost", price.format(lineItemGroup.cost));
				allRows.append(row);
				
				String typeRow = Utility.replaceDataTag(itemTypeBlock, "ItemType", escapeHtml(currentItemType));
				typeRow = Utility.replaceDataTag(typeRow, "ItemTypeTotal", currency.format(typeSubTotal));
				typeRow = Utility.replaceDataTag(typeRow, "ItemTypeTotalVatIncluded", currency.format(typeVatIncludedTotal));
				typeRow = Utility.replaceDataTag(typeRow, "ItemTypeQuantityTotal", quantity.format(typeQuantityTotal));
				// The type's collected rows replace the LineItemsBlock inside this section.
				typeRow = Utility.replaceBlock(typeRow, "LineItemsBlock", allRows.toString());
								
				// Colour for the new line: the discount colour when the original price is above
				// the price, the increase colour when it is below, and the negative colour when
				// quantity is under -0.001. The last test wins.
				String priceClass = lineItem.originalPrice > lineItem.price ? discountColor :  positiveColor;
				priceClass = lineItem.originalPrice < lineItem.price ? increaseColor :  priceClass;
				priceClass = lineItem.quantity < -0.001 ? negativeColor :  priceClass;
				
				itemRow = Utility.replaceDataTag(lineItemsBlock, "QuantityColor", positiveColor);
				itemRow = Utility.replaceDataTag(itemRow, "PriceColor", priceClass);
				itemRow = Utility.replaceDataTag(itemRow, "ExtentionColor", priceClass);
				
				allTypes.append(typeRow);
				
				currentItemType = lineItem.itemType;
				// lineItemGroup now equals this line, so the id test below treats it as a
				// continuation and starts the zeroed per-item sums from it.
				lineItemGroup = lineItem;
				
				allRows = new StringBuilder();
				
				subQuantity = 0;
				subAmount = 0;
				subVatIncluded = 0;
				
				typeSubTotal = 0;
				typeVatIncludedTotal = 0;
				typeQuantityTotal = 0;
			}
			else
				itemRow = ItemCategories.rowBlock(lineItemsBlock, lineItemGroup, negativeColor, discountColor, positiveColor, increaseColor);
			
			// Ids are compared with the previous line, ignoring case. A change closes the previous
			// item's row with the summed values and restarts the sums from this line.
			if (lineItemGroup.itemId.compareToIgnoreCase(lineItem.itemId) != 0)
			{
				// Create the row for this item
				String row = Utility.replaceDataTag(itemRow, "ItemCode", escapeHtml(lineItemGroup.itemId));
				row = Utility.replaceDataTag(row, "ItemDescription", escapeHtml(lineItemGroup.itemDescription));
				row = Utility.replaceDataTag(row, "Price", price.format(lineItemGroup.price));
				row = Utility.replaceDataTag(row, "Quantity", quantity.format(subQuantity));
				row = Utility.replaceDataTag(row, "Amount", currency.format(subAmount));
				row = Utility.replaceDataTag(row, "AmountVatIncluded", currency.format(subVatIncluded));
				row = Utility.replaceDataTag(row, "List", price.format(lineItemGroup.list));
				row = Utility.replaceDataTag(row, "OriginalPice", price.format(lineItemGroup.originalPrice));
				row = Utility.replaceDataTag(row, "Cost", price.format(lineItemGroup.cost));
				allRows.append(row);
				
				lineItemGroup = lineItem;
				
				subQuantity = lineItem.quantity;
				subAmount = lineItem.total;			
				subVatIncluded = lineItem.vatGross;
			}
			else
			{
				// Sum to the totals of this item
				subQuantity += lineItem.quantity;
				subAmount += lineItem.total;
				subVatIncluded += lineItem.vatGross;
			}
			
			// Type totals take in every line, whether or not it started a new row or section.
			typeSubTotal += lineItem.total;
			typeVatIncludedTotal += lineItem.vatGross;
			typeQuantityTotal += lineItem.quantity;

			currentItemType = lineItem.itemType;
			// Both trackers end each pass on this line, so the next pass compares against the line
			// just before it.
			lineItemGroup = lineItem;
		}
		
		// The last item for the last item type
		if (lineItemGroup != null)
		{
			// The loop never closes the final item, so its row is built here. With no lines at
			// all, lineItemGroup stays null and no row is made.
			String row = Utility.replaceDataTag(ItemCategories.rowBlock(lineItemsBlock, lineItemGroup, negativeColor, discountColor, positiveColor, increaseColor), "ItemCode", escapeHtml(lineItemGroup.itemId));
			row = Utility.replaceDataTag(row, "ItemDescription", escapeHtml(lineItemGroup.itemDescription));
			row = Utility.replaceDataTag(row, "Price", price.format(lineItemGroup.price));
			row = Utility.replaceDataTag(row, "Quantity", quantity.format(subQuantity));
			row = Utility.replaceDataTag(row, "Amount", currency.format(subAmount));
			row = Utility.replaceDataTag(row, "AmountVatIncluded", currency.format(subVatIncluded));
			row = Utility.replaceDataTag(row, "List", price.format(lineItemGroup.list));
			row = Utility.replaceDataTag(row, "OriginalPice", price.format(lineItemGroup.originalPrice));
			row = Utility.replaceDataTag(row, "Cost", price.format(lineItemGroup.cost));
			allRows.append(row);
		}
		
		// The final section is appended in every case, so an empty report still shows one section
		// with a blank type and zero totals.
		String typeRow = Utility.replaceDataTag(itemTypeBlock, "ItemType", currentItemType == null ? "" : escapeHtml(currentItemType));
		typeRow = Utility.replaceDataTag(typeRow, "ItemTypeTotal", currency.format(typeSubTotal));
		typeRow = Utility.replaceDataTag(typeRow, "ItemTypeTotalVatIncluded", currency.format(typeVatIncludedTotal));
		typeRow = Utility.replaceDataTag(typeRow, "ItemTypeQuantityTotal", quantity.format(typeQuantityTotal));
		typeRow = Utility.replaceBlock(typeRow, "LineItemsBlock", allRows.toString());
			
		allTypes.append(typeRow);
		
		html = Utility.replaceDataTag(html, "ReportTaxableTotal", currency.format(taxableTotal));
		html = Utility.replaceDataTag(html, "ReportNontaxableTotal", currency.format(nontaxableTotal));
		// The tax total is fixed at zero and the report total is taxable plus nontaxable line
		// totals; VAT appears only through the vatGross-based ReportTotalVatIncluded.
		html = Utility.replaceDataTag(html, "ReportTaxTotal", currency.format(0));
		html = Utility.replaceDataTag(html, "ReportTotal", currency.format(taxableTotal + nontaxableTotal + 0));
		html = Utility.replaceDataTag(html, "ReportTotalVatIncluded", currency.format(subTotal));
		
		// The rendered sections go into whichever type block survived the country check above.
		if (countryCode.equals("IL"))
			html = Utility.replaceBlock(html, "ItemTypeBlockIL", allTypes.toString());		
		else
			html = Utility.replaceBlock(html, "ItemTypeBlock", allTypes.toString());

		html = Utility.replaceDataTag(html, "Errors", "");
		
		html = Utility.replaceDataTag(html, "Chart", "");
		
		// The chart needs both the option and at least one type total.
		if (showGraphs && !totals.isEmpty())
		{
			// The ten colours are used by index in a cycle, so the eleventh type reuses the first
			// colour.
			String[] colors = {"#6495ED", "#DAA520", "#DC143C", "#2E8B57", "#708090", "#8B4513", "#000080", "#3CB371", "#FA8072", "#4B0082"};
			
			StringBuilder labels = new StringBuilder();
			StringBuilder fillColor = new StringBuilder();
			StringBuilder data = new StringBuilder(); 
			
		    int c = 0;
		    
		    // Labels, colours and values are built in one pass, so their positions line up.
		    // Hashtable key order is not defined, so the bar order may differ from the order of
		    // the report's sections.
		    Enumeration<String> keys = totals.keys();
		    
		    while (keys.hasMoreElements())
		    {
		    	String key = keys.nextElement();
		    	
		    	if (labels.length() == 0)
		    		labels.append("'" + escapeJs(key) + "'");
		    	else
		    		labels.append(", '" + escapeJs(key) + "'");
		    	
		    	String color = colors[c];
		    	
		    	if (fillColor.length() == 0)
		    		fillColor.append("'" + color + "'");
		    	else
		    		fillColor.append(", '" + color + "'");
		    		
		    	// Bars use absolute values, so a type totalling -8 plots at the same height as one
		    	// totalling 8.
		    	double value = totals.get(key);
		    	if (data.length() == 0)
		    		data.append(String.valueOf(Math.abs(value)));
		    	else
		    		data.append(", " + String.valueOf(Math.abs(value)));	    		

		    	c ++;
		    	if (c > 9)
		    		c = 0;
		    }
		    
		    labels.insert(0, "labels: [");
		    labels.append("],\r\n");
		    
		    fillColor.insert(0, "  fillColor: [");
		    fillColor.append("],\r\n");
		    
		    data.insert(0, "  data: [");
		    data.append("]\r\n");
		    
		    // The text comes out like labels: ['A', 'B'], then datasets holding fillColor, a white
		    // strokeColor and data: [18.0, 8.0], and goes into the BarChartData tag.
		    StringBuilder chartData = labels;
		    chartData.append("datasets:\r\n[{\r\n");
		    chartData.append(fillColor);
		    chartData.append("  strokeColor: '#FFFFFF', \r\n");
		    chartData.append(data);
		    chartData.append("}]");
		    
		    html = Utility.replaceDataTag(html, "BarChartData", chartData.toString());
			html = Utility.replaceDataTag(html, "ShowChartData", "display: inline-block;");
		}
		else
		{
			html = Utility.replaceDataTag(html, "BarChartData", "");
			html = Utility.replaceDataTag(html, "ShowChartData", "display: none;");
		}
		
		// Send the HTML response
		if (!export)
		{
			// Only the on-screen report is sent over the socket; an export is only written to
			// disk.
			core.getWebServer().sendHtmlResponse(socket, html, true, true);
			reportFileName = core.getWebServer().getReportPath() + "item_types.html";
		}
		
		// The file name follows the export flag, .xml or .html, and is what getReportFileName
		// returns afterwards.
		if (export)
			reportFileName = core.getWebServer().getReportPath() + "item_types.xml";
		else
			reportFileName = core.getWebServer().getReportPath() + "item_types.html";
			
		try
		{
			// The same filled page is written to the report path in both modes.
			Utility.writeXml(reportFileName, html);
		}
		catch (IOException ioe)
		{
			// A write failure is passed to the core, and the method still returns true.
			core.raiseException(ioe);
		}
		
		return(true);
	}

	/**
	 * Replaces the five characters that have meaning in HTML with entities, so item ids,
	 * descriptions and types show as text in the page. Null comes back as null.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
			return(s);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i ++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return(sb.toString());
	}

	private static String escapeJs(String s)
	{
		if (s == null)
			return("");
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i ++)
		{
			char ch = s.charAt(i);
			if (ch == '\\' || ch == '\'' || ch == '"' || ch == '<' || ch == '>' || ch == '&'
				|| ch < 0x20 || ch == '\u2028' || ch == '\u2029')
				sb.append(String.format("\\u%04X", (int)ch));
			else
				sb.append(ch);
		}
		return(sb.toString());
	}
}
