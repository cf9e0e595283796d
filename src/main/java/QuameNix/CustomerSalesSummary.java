/*
 * Builds a sales summary grouped by customer. loadData fetches transactions for the chosen dates
 * or reset and sorts them by customer code. getReportHtml then walks the sorted list once,
 * building a transaction block for each transaction and closing a customer block whenever the code
 * changes. It keeps taxable, nontaxable and tax totals at three levels: transaction, customer and
 * report. Tax is figured differently when the server country is IL. The result is sent as HTML or
 * saved as an export file.
 */
package QuameNix;

import MilaRa.CustomerReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.LineItem;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.Taxes;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

/**
 * Settings, loaded data and report state live in fields; call initialize, a range setter and
 * setCustomerCode, then loadData, then getReportHtml.
 */
public class CustomerSalesSummary implements CustomerReportObject
{
	/**
	 * Base template name; ".tmpl" is added for the page and ".tml" for export.
	 */
	static final String template = "customer_sales_summary";
	ServerCore core = null;
	Socket socket = null;
	ReceiptPrintSetup companyInfo = null;
	Vector transactions = null;
	/**
	 * Chooses whether the range text shows the till and sequence or the two dates.
	 */
	boolean byReset = false;
	Timestamp fromDate = null;
	Timestamp thruDate = null;
	Reset reset = null;
	String html = "";
	boolean export = false;
	
	String reportFileName = "";
	
	String customerCode = "";
	/**
	 * The country code is taken from the core in initialize; IL switches the taxable test and the
	 * tax source for every line.
	 */
	String countryCode = "";

	/**
	 * initialize must run before the other methods, since it stores the core and reads the country
	 * from it.
	 */
	public void initialize(ServerCore core, Socket socket, boolean export)
	{
		this.core = core;
		this.socket = socket;
		this.export = export;
		this.countryCode = core.getCountry();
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
	
	public void setCustomerCode(String customerCode)
	{
		this.customerCode = customerCode;
	}

	/**
	 * The options carry both the date range and the reset, plus the customer code, to the core's
	 * transaction query.
	 */
	public void loadData()
	{
		companyInfo = core.getReceiptPrintSetup();
		TransactionReportOptions options = new TransactionReportOptions();
		options.fromDate = this.fromDate;
		options.thruDate = this.thruDate;
		options.reset = this.reset;
		options.customerCode = this.customerCode;
		transactions = core.getTransactionData(options);
		
		// sort the transactions by customer code
		Collections.sort(transactions, new TransactionByCustomerCompare());
	}
	
	/**
	 * Returns false only when the template is missing; otherwise it fills the page and returns
	 * true.
	 */
	public boolean getReportHtml()
	{
		String dataBlockName;
		String dataContents;
		String dataBlock;
		
		// An empty vector lets the loop skip, and one "Cash Sales" block with zero totals is still
		// emitted after it.
		if (transactions == null || transactions.isEmpty())
		{
			transactions = new Vector();
		}
			
		// Export uses the .tml template and fills its ReportStylesBlock tag with the server's
		// report styles.
		if (export)
			html = core.getWebServer().getTemplateHtml(template + ".tml");
		else
			html = core.getWebServer().getTemplateHtml(template + ".tmpl");
			
		
		if (html == null) return false;
		
		if (export)
		{
			String reportStylesBlock = core.getWebServer().getReportStylesXml();
			html = Utility.replaceDataTag(html, "ReportStylesBlock", reportStylesBlock);
		}

		SimpleDateFormat formatDayDate = new SimpleDateFormat( core.getWebServer().getDateFormat() );
		Date now = new Date();
		String today = formatDayDate.format(now);
		html = Utility.replaceDataTag(html, "DateRun", today);
		
		SimpleDateFormat formatter = new SimpleDateFormat( core.getWebServer().getDateTimeFormat() );
		
		String rangeText;
		
		// The reset fields are used only when setByReset was the last range setter called.
		if (byReset)
			rangeText = "For Till " + reset.till + " Sequence " + reset.sequence;
		else
			rangeText = "From " + formatter.format(fromDate) + " Through " + formatter.format(thruDate);
			
		html = Utility.replaceDataTag(html, "Range", rangeText);

		String customerBlock;
		String transactionBlock;
		String lineItemsBlock;
		String taxesBlock;
		
		String dateFormat;
		String currencyFormat;
		String quantityFormat;
		String priceFormat;
		String taxableText;
		String nontaxableText;
		
		// The customer, transaction, line and tax templates are nested blocks read from the page;
		// each one is filled separately and stitched back into its parent block.
		customerBlock = Utility.getDataBlockContents("CustomerBlock", html);
		transactionBlock = Utility.getDataBlockContents("TransactionBlock", html);
		lineItemsBlock = Utility.getDataBlockContents("LineItemsBlock", html);
		taxesBlock = Utility.getDataBlockContents("TaxesBlock", html);
		
		// The format and color blocks are read and then removed, so their text never shows in the
		// output.
		dateFormat = Utility.getDataBlockContents("DateFormat", html);
		html = Utility.replaceBlock(html, "DateFormat", "");
		currencyFormat = Utility.getDataBlockContents("CurrencyFormat", html);
		html = Utility.replaceBlock(html, "CurrencyFormat", "");
		priceFormat = Utility.getDataBlockContents("PriceFormat", html);
		html = Utility.replaceBlock(html, "PriceFormat", "");
		quantityFormat = Utility.getDataBlockContents("QuantityFormat", html);
		html = Utility.replaceBlock(html, "QuantityFormat", "");
		
		taxableText = Utility.getDataBlockContents("TaxableText", html);
		html = Utility.replaceBlock(html, "TaxableText", "");
		nontaxableText = Utility.getDataBlockContents("NontaxableText", html);
		html = Utility.replaceBlock(html, "NontaxableText", "");
		
		String negativeColor, positiveColor;
		negativeColor = Utility.getDataBlockContents("NegativeColor", html);
		html = Utility.replaceBlock(html, "NegativeColor", "");
		
		html = Utility.replaceBlock(html, "DiscountColor", "");
		
		positiveColor = Utility.getDataBlockContents("PositiveColor", html);
		html = Utility.replaceBlock(html, "PositiveColor", "");
		
		html = Utility.replaceBlock(html, "IncreaseColor", "");
		
		// Without receipt setup data, the company tags are cleared rather than left in the page.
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

		
		int transactionCount;
		int lineItemCount;
		int taxCount;
		
		transactionCount = transactions.size();
		SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
		DecimalFormat currencyFormatter = new DecimalFormat(currencyFormat);
		DecimalFormat quantityFormatter = new DecimalFormat(quantityFormat);
		DecimalFormat priceFormatter = new DecimalFormat(priceFormat);

		Transaction transaction;
		LineItem lineItem;
		Taxes taxes;
		
		StringBuilder sbCustomerBlock = new StringBuilder();
		StringBuilder sbTransactionBlock = new StringBuilder();
		StringBuilder sbLineItemsBlock = new StringBuilder();
		StringBuilder sbTaxesBlock = new StringBuilder();
		
		// customer holds the previous transaction's company name and customerName holds its
		// customer code; a change in the code is what closes a customer block.
		String customer = null;
		String customerName = null;
		
		double
			customerTaxableTotal = 0,
			customerNontaxableTotal = 0,
			customerTaxTotal = 0,
					
			transactionTaxableTotal = 0,
			transactionNontaxableTotal = 0,
			transactionTaxTotal = 0,
			
			reportTaxableTotal = 0,
			reportNontaxableTotal = 0,
			reportTaxTotal = 0;
		
		// The list must be sorted by customer code, or the same customer would show up in several
		// blocks.
		for (int i = 0; i < transactionCount; i++)
		{
			transaction = (Transaction)transactions.get(i);
			
			// Seeds the group from the first transaction, so no empty block is closed before it.
			if (customer == null) 
			{
				customer = transaction.companyName;
				customerName = transaction.customerCode;
			}
			
			// A case-insensitive match, the same rule as the sort, so "abc" and "ABC" stay in one
			// group.
			if (customerName.compareToIgnoreCase(transaction.customerCode) != 0)
			{
				dataBlock = Utility.replaceBlock(customerBlock, "TransactionBlock", sbTransactionBlock.toString());
				
				// A blank company name labels the block "Cash Sales" instead of showing the code.
				if (customer != null && customer.length() > 0)
				{
					dataBlock = Utility.replaceDataTag(dataBlock, "CustomerCode", customerName);
				}
				else
				{
					dataBlock = Utility.replaceDataTag(dataBlock, "CustomerCode", "Cash Sales");
				}
				dataBlock = Utility.replaceDataTag(dataBlock, "CustomerCompanyName", customer);
						
				dataBlock = Utility.replaceDataTag(dataBlock, "CustomerTaxable", currencyFormatter.format(customerTaxableTotal));
				dataBlock = Utility.replaceDataTag(dataBlock, "CustomerNonTaxable", currencyFormatter.format(customerNontaxableTotal));
				dataBlock = Utility.replaceDataTag(dataBlock, "CustomerTax", currencyFormatter.format(customerTaxTotal));
				
				// Example: taxable 100, nontaxable 20 and tax 8 give a customer total of 128 and a
				// subtotal of 120.
				double customerSubtotal = customerTaxableTotal + customerNontaxableTotal + customerTaxTotal;
				dataBlock = Utility.replaceDataTag(dataBlock, "CustomerTotal", currencyFormatter.format(customerSubtotal));
				dataBlock = Utility.replaceDataTag(dataBlock, "CustomerSubtotal", currencyFormatter.format(customerTaxableTotal + customerNontaxableTotal));
				 
				// The transaction buffer and customer totals are reset only after the block is
				// closed, so this transaction starts the new customer's figures.
				sbTransactionBlock = new StringBuilder(); 
				sbCustomerBlock.append(dataBlock);
				
				customerTaxableTotal = 0;
				customerNontaxableTotal = 0;
				customerTaxTotal = 0;
			}
			
			// Per-transaction totals start from zero for each transaction.
			lineItemCount = transaction.lineItems.size();
			sbLineItemsBlock = new StringBuilder();
			transactionTaxableTotal = 0;
			transactionNontaxableTotal = 0;
			transactionTaxTotal = 0;
			
			for (int j = 0; j < lineItemCount; j++)
			{
				lineItem = (LineItem)transaction.lineItems.get(j);
				
				boolean lineItemTaxable = false;
				
				// For IL, whether a line is taxable is decided by its tax code matching a fixed
				// code, not by its taxable flag.
				if (countryCode.equals("IL"))
				{
					// Israeli location identifier
					
					if (lineItem.taxCode.equals("מעמ")) lineItemTaxable = true;
				}
				
				if (!countryCode.equals("IL"))
					lineItemTaxable = lineItem.taxable;
					
				// One copy of the line template is added for each line item.
				dataBlock = lineItemsBlock;
				sbLineItemsBlock.append(dataBlock);
				
				// For IL, each line's vatTax1 is summed as the tax, and the transaction's tax list
				// is not used.
				if (countryCode.equals("IL"))
				{
					// Israeli location identifier
					
					if (lineItem.taxCode.equals("מעמ"))
					{
						transactionTaxableTotal += lineItem.total;
						customerTaxableTotal += lineItem.total;
					}
					else
					{
						transactionNontaxableTotal += lineItem.total;
						customerNontaxableTotal += lineItem.total;
					}
					
					transactionTaxTotal += lineItem.vatTax1;
					customerTaxTotal += lineItem.vatTax1;
				}
				else
				{
					// Outside IL, the line's taxable flag decides which total gets its amount; tax
					// comes later from the transaction's tax entries.
					if (lineItem.taxable)
					{
						transactionTaxableTotal += lineItem.total;
						customerTaxableTotal += lineItem.total;
					}
					else
					{
						transactionNontaxableTotal += lineItem.total;
						customerNontaxableTotal += lineItem.total;
					}
				}
			}
			
			dataBlock = Utility.replaceBlock(transactionBlock, "LineItemsBlock", sbLineItemsBlock.toString());
			
			
			taxCount = transaction.taxes.size();
			sbTaxesBlock = new StringBuilder();
			
			// Tax rows are listed and added only outside IL; an IL transaction gets an empty taxes
			// block.
			if (!countryCode.equals("IL"))
			{
				for (int j = 0; j < taxCount; j++)
				{
					taxes = (Taxes)transaction.taxes.get(j);
					
					dataContents = taxesBlock;
					
					String taxDescriptor = taxes.authority;
					dataContents = Utility.replaceDataTag(dataContents, "TaxAuthorityCode", taxDescriptor);
					
					dataContents = Utility.replaceDataTag(dataContents, "TaxAmount", currencyFormatter.format(taxes.amount));
					
					sbTaxesBlock.append(dataContents);
					
					transactionTaxTotal += taxes.amount;
					customerTaxTotal += taxes.amount;
				}
			}
			
			// Report totals are summed from the transaction totals, so they match the sum of every
			// customer block.
			reportTaxableTotal += transactionTaxableTotal;
			reportNontaxableTotal += transactionNontaxableTotal;
			reportTaxTotal += transactionTaxTotal;
			
			dataBlock = Utility.replaceDataTag(dataBlock, "TaxesBlock", sbTaxesBlock.toString());
			
			dataBlock = Utility.replaceDataTag(dataBlock, "TaxableTotal", currencyFormatter.format(transactionTaxableTotal));
			dataBlock = Utility.replaceDataTag(dataBlock, "NontaxableTotal", currencyFormatter.format(transactionNontaxableTotal));
			dataBlock = Utility.replaceDataTag(dataBlock, "TaxTotal", currencyFormatter.format(transactionTaxTotal));
			double total = transactionTaxableTotal + transactionNontaxableTotal + transactionTaxTotal;
			dataBlock = Utility.replaceDataTag(dataBlock, "TransactionTotal", currencyFormatter.format(total));
			
			String txcolor;
			// The small tolerance keeps rounding noise from showing as negative; for example, a
			// total of -0.00005 gets the positive color.
			if (transaction.total < -0.0001)
				txcolor = negativeColor;
			else
				txcolor = positiveColor;
			dataBlock = Utility.replaceDataTag(dataBlock, "TransactionColor", txcolor);
			
			sbTransactionBlock.append(dataBlock);
			
			// Remembered for the next pass's code comparison and for closing the last block.
			customer = transaction.companyName;
			customerName = transaction.customerCode;
		}
		
		// close out the last customer
		dataBlock = Utility.replaceBlock(customerBlock, "TransactionBlock", sbTransactionBlock.toString());
		
		// Closes the final group. Unlike the in-loop close, a blank company name here also clears
		// the company name tag.
		if (customer != null && customer.length() > 0)
		{
			dataBlock = Utility.replaceDataTag(dataBlock, "CustomerCode", customerName);
			dataBlock = Utility.replaceDataTag(dataBlock, "CustomerCompanyName", customer);
		}
		else
		{
			dataBlock = Utility.replaceDataTag(dataBlock, "CustomerCode", "Cash Sales");
			dataBlock = Utility.replaceDataTag(dataBlock, "CustomerCompanyName", "");
		}
		
		dataBlock = Utility.replaceDataTag(dataBlock, "CustomerTaxable", currencyFormatter.format(customerTaxableTotal));
		dataBlock = Utility.replaceDataTag(dataBlock, "CustomerNonTaxable", currencyFormatter.format(customerNontaxableTotal));
		dataBlock = Utility.replaceDataTag(dataBlock, "CustomerTax", currencyFormatter.format(customerTaxTotal));
		
		// Same formulas as the in-loop close: the total includes tax and the subtotal does not.
		double customerSubtotal = customerTaxableTotal + customerNontaxableTotal + customerTaxTotal;
		dataBlock = Utility.replaceDataTag(dataBlock, "CustomerTotal", currencyFormatter.format(customerSubtotal));
		dataBlock = Utility.replaceDataTag(dataBlock, "CustomerSubtotal", currencyFormatter.format(customerTaxableTotal + customerNontaxableTotal));
			 
		sbCustomerBlock.append(dataBlock);
		
		// now append the report totals
		html = Utility.replaceDataTag(html, "ReportTaxableTotal", currencyFormatter.format(reportTaxableTotal));
		html = Utility.replaceDataTag(html, "ReportNontaxableTotal", currencyFormatter.format(reportNontaxableTotal));
		html = Utility.replaceDataTag(html, "ReportTaxTotal", currencyFormatter.format(reportTaxTotal));
		html = Utility.replaceDataTag(html, "ReportTotal", currencyFormatter.format(reportTaxableTotal + reportNontaxableTotal + reportTaxTotal));
		
		// All customer blocks replace the template block in one step.
		html = Utility.replaceBlock(html, "CustomerBlock", sbCustomerBlock.toString());
		
		dataBlockName = "Errors";
		dataContents = "";
		html = Utility.replaceDataTag(html, dataBlockName, dataContents);
		
		// Only the non-export page is sent over the socket and written as a UTF-8 copy.
		if (!export)
		{
			core.getWebServer().sendHtmlResponse(socket, html, true, true);
			reportFileName = core.getWebServer().getReportPath()+"customer_sales_summary.html";
			
			try
			{
				Writer out = null;
				try
				{
					out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(reportFileName), "UTF-8"));
					out.write(html);
				}
				finally
				{
					// If opening the stream fails, out is still null here. The resulting exception
					// is swallowed by the outer catch, like any other write failure.
					out.close();
				}
			}
			catch (Exception e)
			{
				// failures writing this copy are ignored
			}
		}
		
		// The extension follows the export flag, replacing the name set above.
		if (export)
			reportFileName = core.getWebServer().getReportPath()+"customer_sales_summary.xml";
		else
			reportFileName = core.getWebServer().getReportPath()+"customer_sales_summary.html";

		try
		{
			// Saves the report under the chosen name, after the UTF-8 copy in the non-export case.
			Utility.writeXml(reportFileName, html);
		}
		catch (IOException e)
		{
			// The failure is passed to the core, and the method still returns true.
			core.raiseException(e);
		}
		


		return true;
	}
	
	/**
	 * Orders transactions by customer code, ignoring case; only the code is compared, so the order
	 * within a customer comes from the stable sort.
	 */
	public class TransactionByCustomerCompare implements Comparator
	{
		public int compare(Object a, Object b)
		{
			// implementing a compare interface for objects
			// of Transaction data type
			if (a.getClass() != Transaction.class) return 0;
			if (b.getClass() != Transaction.class) return 0;
			
			int customerCodeCompare = ((Transaction)a).customerCode.compareToIgnoreCase(((Transaction)b).customerCode);
			if (customerCodeCompare != 0)
				return customerCodeCompare;
			else
				return 0;
		}
	}
}
