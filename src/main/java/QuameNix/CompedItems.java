/*
 * Builds a report of comped line items, with one table per comp reason and its subtotal, plus comp
 * amounts summed by item type, and either sends it as HTML or writes it for export. Callers call
 * initialize, set the range with setByReset or setByDates, and then call loadData, which queries
 * transactions limited to comp reasons, before getReportHtml. getReportHtml pools every
 * transaction's line items and sorts them with ItemsCompReasonsCompare. It then walks them in that
 * order, closing a reason table each time the reason changes, so the grouping relies on the sort
 * placing items with the same reason next to each other.
 */
package QuameNix;

import MilaRa.ReportObject;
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
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CompedItems implements ReportObject 
{
	static final String template = "comped_items";
	
	ServerCore core = null;
	Socket socket = null;
	ReceiptPrintSetup companyInfo = null;
	/**
	 * Holds Transaction objects loaded by loadData.
	 */
	Vector transactions = null;
	boolean byReset = false;
	Timestamp fromDate = null;
	Timestamp thruDate = null;
	Reset reset = null;
	String html = "";
	boolean export = false;
	String reportFileName = "";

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

	public void loadData() 
	{
		companyInfo = core.getReceiptPrintSetup();

		TransactionReportOptions options = new TransactionReportOptions();
		options.fromDate = fromDate;
		options.thruDate = thruDate;
		options.reset = reset;
		options.compReasonsOnly = true;

		transactions = core.getTransactionData(options);
	}

	public boolean getReportHtml() 
	{
		// A null or empty result becomes an empty Vector, so a report with empty tables is still
		// produced.
		if (transactions == null || transactions.isEmpty())
			transactions = new Vector();
		
		ArrayList items = new ArrayList();
		
		int size = transactions.size();
		for (int i = 0; i < size; i++)
		{
			Transaction trans = (Transaction)transactions.get(i);
			
			// Every line of every transaction is pooled, comped or not; lines without a comp
			// amount are dropped in the loop below.
			items.addAll(trans.lineItems);
		}
		
		Collections.sort(items, new ItemsCompReasonsCompare());
					
		if (export)
		{
			String template = core.getWebServer().getTemplateHtml(CompedItems.template + ".tml");

			html = template;
		}
		else
		{
			String template = core.getWebServer().getTemplateHtml(CompedItems.template + ".tmpl");

			html = template;
		}

		if (html == null)
			return false;
		
		if (export)
		{
			String reportStyles = core.getWebServer().getReportStylesXml();

			html = Utility.replaceDataTag(html, "ReportStylesBlock", reportStyles);
		}

		// The run date uses the web server's date format and the range uses its date-time format,
		// not the patterns read from the template.
		String dateRun = (new SimpleDateFormat(core.getWebServer().getDateFormat())).format(new Date());
		html = Utility.replaceDataTag(html, "DateRun", dateRun);

		SimpleDateFormat dateFormatter = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
		String range = "";
		// Unlike the other reports, the range labels here are fixed English words.
		if (byReset)
			range = "For Till " + reset.till + " Sequence " + reset.sequence;
		else
			range = "From " + dateFormatter.format(fromDate) + " Through " + dateFormatter.format(thruDate);			
		html = Utility.replaceDataTag(html, "Range", range);

		//get date format
		String dateFormatString = Utility.getDataBlockContents("DateFormat", html);
		html = Utility.replaceBlock(html, "DateFormat", "");
			
		//get currency format
		String currencyFormatString = Utility.getDataBlockContents("CurrencyFormat", html);
		html = Utility.replaceBlock(html, "CurrencyFormat", "");
		
		//get price format
		String priceFormatString = Utility.getDataBlockContents("PriceFormat", html);
		html = Utility.replaceBlock(html, "PriceFormat", "");

		//get quantity format
		String quantityFormatString = Utility.getDataBlockContents("QuantityFormat", html);
		// Each format block is read and then removed so the pattern text does not reach the
		// output.
		html = Utility.replaceBlock(html, "QuantityFormat", "");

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

		SimpleDateFormat dateFormatter2 = new SimpleDateFormat(dateFormatString);
		DecimalFormat currencyFormatter = new DecimalFormat(currencyFormatString);
		DecimalFormat quantityFormatter = new DecimalFormat(quantityFormatString);
		DecimalFormat priceFormatter = new DecimalFormat(priceFormatString);
				
		// Item type mapped to its summed comp amount, filled in the same pass as the reason
		// tables.
		Hashtable compTypes = new Hashtable();
		
		StringBuilder compedItemsBlocks = new StringBuilder();
		StringBuilder compedItemTableBlocks = new StringBuilder();
		String compedItemTableBlockTemplate = Utility.getDataBlockContents("CompedItemTableBlock", html);
		String compedItemBlockTemplate = Utility.getDataBlockContents("CompedItemBlock", html);
		// Null until the first comped line, then holds the current reason's table with its reason
		// already filled in.
		String compTable = null;
		String currentReason = "";
		double itemTotal = 0.0;
		
		size = items.size();
		for (int i = 0; i < size; i++)
		{
			LineItem item = (LineItem)items.get(i);
			
			// Lines whose comp amount is within 0.0001 of zero are skipped, while negative amounts
			// beyond that are kept.
			if (item.compAmount <= 0.0001 && item.compAmount >= -0.0001)
				continue;
			
			// A reason change closes the previous table by filling its subtotal and rows, then
			// starts a new one; reasons A, A, B give an A table with two rows and their sum, then
			// a B table.
			if (!currentReason.equalsIgnoreCase(item.compReason))
			{
				//write out the table to the block
				if (compTable != null && compedItemsBlocks.length() > 0)
				{
					compTable = Utility.replaceDataTag(compTable, "CompedItemTotal", currencyFormatter.format(itemTotal));
					compTable = Utility.replaceBlock(compTable, "CompedItemBlock", compedItemsBlocks.toString());
				}
				
				if (compTable != null)
					compedItemTableBlocks.append(compTable);
				
				compedItemsBlocks = new StringBuilder();						
				compTable = Utility.replaceDataTag(compedItemTableBlockTemplate, "CompedItemReason", item.compReason);
				itemTotal = 0.0;
				currentReason = item.compReason;
			}
			
			StringBuilder block = new StringBuilder(compedItemBlockTemplate);
			
			block = new StringBuilder(Utility.replaceDataTag(block.toString(), "CompedItemId", item.itemId));
			block = new StringBuilder(Utility.replaceDataTag(block.toString(), "CompedItemDesc", item.itemDescription));
			block = new StringBuilder(Utility.replaceDataTag(block.toString(), "CompedItemAmount", currencyFormatter.format(item.compAmount)));
			// The subtotal for the current reason, reset to zero whenever a new reason table
			// starts.
			itemTotal += item.compAmount;
			compedItemsBlocks.append(block);
			
			// Comp amounts are also summed per item type across all reasons.
			if (compTypes.containsKey(item.itemType))
			{
				CompedItemType cit = (CompedItemType)compTypes.get(item.itemType);
				
				if (cit != null)
				{
					cit.itemTypeAmount += item.compAmount;
					compTypes.put(item.itemType, cit);
				}
			}
			else
			{
				CompedItemType cit = new CompedItemType();
				cit.itemTypeAmount = item.compAmount;
				compTypes.put(item.itemType, cit);
			}
		}
		
		//write out the table to the block
		if (compTable != null && compedItemsBlocks.length() > 0)
		{
			compTable = Utility.replaceDataTag(compTable, "CompedItemTotal", currencyFormatter.format(itemTotal));
			compTable = Utility.replaceBlock(compTable, "CompedItemBlock", compedItemsBlocks.toString());
		}
		
		if (compTable != null)
			compedItemTableBlocks.append(compTable);
		
		html = Utility.replaceBlock(html, "CompedItemTableBlock", compedItemTableBlocks.toString());
		
		//comp type data
		StringBuilder compTypeBlocks = new StringBuilder();
		String compedItemTypeBlockTemplate = Utility.getDataBlockContents("CompedTypeBlock", html);
		if (!compTypes.isEmpty())
		{
			// Hashtable key order is not defined, so the item type rows may appear in any order.
			Enumeration en = compTypes.keys();
			while (en.hasMoreElements())
			{
				String key = (String)en.nextElement();
				CompedItemType ct = (CompedItemType)compTypes.get(key);
				
				StringBuilder block = new StringBuilder(compedItemTypeBlockTemplate);
				block = new StringBuilder(Utility.replaceDataTag(block.toString(), "CompedType", key));
				block = new StringBuilder(Utility.replaceDataTag(block.toString(), "CompedTypeAmount", currencyFormatter.format(ct.itemTypeAmount)));
				compTypeBlocks.append(block);
			}
		}
		
		html = Utility.replaceBlock(html, "CompedTypeBlock", compTypeBlocks.toString());
		
		//errors
		html = Utility.replaceDataTag(html, "Errors", "");
			
		// A displayed report is sent on the socket before the file is written; an exported one is
		// only written.
		if (!export)
			core.getWebServer().sendHtmlResponse(socket, html, true, true);

		if (export)
			reportFileName = core.getWebServer().getReportPath() + CompedItems.template + ".xml";
		else
			reportFileName = core.getWebServer().getReportPath() + CompedItems.template + ".html";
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
	
	/**
	 * Running comp amount for one item type, updated in place while items are processed.
	 */
	class CompedItemType
	{
		public CompedItemType()
		{
			
		}
		
		public double itemTypeAmount;
	}

}
