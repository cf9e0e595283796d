/*
 * Builds a customer account statement from one customer's account tenders. Call initialize,
 * setByDates and setCustomerCode first, then loadData to fetch the customer's transactions, then
 * getReportHtml. The first pass over the transactions sums account tenders dated before the range
 * into an opening balance. The second pass writes one row per account tender inside the range and
 * adds it to the period total. The filled page is sent over the socket and written to the report
 * folder.
 */
package QuameNix;

import MilaRa.CustomerReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.Customer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.Tender;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Holds the report settings and loaded data between the setter calls, loadData and getReportHtml;
 * one instance serves one statement.
 */
public class CustomerBalance implements CustomerReportObject
{
	/**
	 * Base template name; getReportHtml appends ".tmpl" when it loads the template.
	 */
	static final String template = "customer_statement";
	ServerCore core = null;
	Socket socket = null;
	ReceiptPrintSetup companyInfo = null;
	/**
	 * Every transaction on the customer's account as returned by the core; getReportHtml does its
	 * own date filtering.
	 */
	Vector transactions = null;
	boolean byReset = false;
	Timestamp fromDate = null;
	Timestamp thruDate = null;
	Reset reset = null;
	String html = "";
	boolean export = false;
	
	/**
	 * Full path of the last written report; it stays empty until getReportHtml reaches its output
	 * step.
	 */
	String reportFileName = "";
	
	/**
	 * While this stays empty, getReportHtml returns false before any rows are built.
	 */
	String customerCode = "";

	/**
	 * The export flag only changes the extension of the saved file, .xml instead of .html; the
	 * page sent over the socket is the same.
	 */
	public void initialize(ServerCore core, Socket socket, boolean export)
	{
		this.core = core;
		this.socket = socket;
		this.export = export;
	}

	public String getReportFileName()
	{
		return reportFileName;
	}

	/**
	 * getReportHtml reads fromDate and thruDate no matter what this flag says, so the dates must
	 * still be set through setByDates before building the report.
	 */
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
	 * Fetches the receipt setup and every transaction for the customer code. No date range goes to
	 * this fetch, so both the opening balance and the period rows are worked out from the full
	 * list.
	 */
	public void loadData()
	{
		companyInfo = core.getReceiptPrintSetup();
		TransactionReportOptions options = new TransactionReportOptions();
		options.fromDate = this.fromDate;
		options.thruDate = this.thruDate;
		options.reset = this.reset;
		options.customerCode = this.customerCode;
		transactions = core.getCustomerTransactions(this.customerCode);
	}
	
	/**
	 * Returns false when the template cannot be loaded or no customer code was set, and true
	 * otherwise, including when writing the file fails.
	 */
	public boolean getReportHtml()
	{
		Customer customerInfo = new Customer();
		
		String dataBlockName;
		String dataContents;
		
		long fromTime;
		long thruTime;
		
		// Both dates must be set beforehand, since they are dereferenced here with no null check.
		fromTime = fromDate.getTime();
		thruTime = thruDate.getTime();
		
		// A missing list becomes an empty vector, so the loops below run zero times and the
		// statement shows only zero balances.
		if (transactions == null || transactions.isEmpty())
		{
			transactions = new Vector();
		}
			
		html = core.getWebServer().getTemplateHtml(template + ".tmpl");
		if (html == null) return false;

		if (!customerCode.isEmpty())
		{
			customerInfo = core.getCustomerByCode(customerCode);
			
			html = Utility.replaceDataTag(html, "CustomerId", customerCode);
			
			// The customer's own address and name fill the tags that the template calls Company*.
			html = Utility.replaceDataTag(html, "CompanyAddress1", customerInfo.address1);
			html = Utility.replaceDataTag(html, "CompanyAddress2", customerInfo.address2);
			html = Utility.replaceDataTag(html, "CompanyCity", customerInfo.city);
			html = Utility.replaceDataTag(html, "CompanyState", customerInfo.state);
			html = Utility.replaceDataTag(html, "CompanyZip", customerInfo.zip);
			html = Utility.replaceDataTag(html, "BusinessName", customerInfo.companyName);
			
			
			SimpleDateFormat formatDayDate = new SimpleDateFormat( core.getWebServer().getDateFormat() );
			Date now = new Date();
			String today = formatDayDate.format(now);
			html = Utility.replaceDataTag(html, "DateRun", today);
			
			SimpleDateFormat formatter = new SimpleDateFormat( core.getWebServer().getDateTimeFormat() );
			// Example: with the literals "From" and "Through", the range reads "From <fromDate>
			// Through <thruDate>", with both dates in the server's date-time format.
			String rangeText = core.getLiteral("From") + " " + formatter.format(fromDate) + " " + core.getLiteral("Through") + " " + formatter.format(thruDate);
			html = Utility.replaceDataTag(html, "Range", rangeText);
		}
		else return false;

		String lineItemsBlock;
		String itemTypeBlock;
		String dateFormat;
		String currencyFormat;
		String quantityFormat;
		String priceFormat;
		String taxableText;
		String nontaxableText;
		
		// The row template is read from the page, and it sits inside ItemTypeBlock; the filled
		// rows later replace it within that block.
		lineItemsBlock = Utility.getDataBlockContents("LineItemsBlock", html);
		
		itemTypeBlock = Utility.getDataBlockContents("ItemTypeBlock", html);
		// Each format block is read and then removed, so its pattern text never shows on the page.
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
		
		int transactionCount;

		transactionCount = transactions.size();
		// The format patterns come from the template itself, so a template with an invalid pattern
		// fails here.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
		DecimalFormat currencyFormatter = new DecimalFormat(currencyFormat);
		DecimalFormat quantityFormatter = new DecimalFormat(quantityFormat);
		DecimalFormat priceFormatter = new DecimalFormat(priceFormat);
		

		Transaction transaction;
		Tender tender;
		
		StringBuilder sbItemsBlock = new StringBuilder();
				
		// The closing balance is openingAccountBalance plus totalForPeriodAccountTransactions.
		double totalAccountTransactionAmount = 0;
		double totalForPeriodAccountTransactions = 0;
		double openingAccountBalance = 0;
		
		boolean firstAccountTransaction = true;
		
		// First pass: only tenders dated before fromTime count here, and they build the opening
		// balance.
		for (int i = 0; i < transactionCount; i++)
		{
			transaction = (Transaction)transactions.get(i);
			
			// Transactions with no invoice date or no tenders are skipped, and so is anything
			// after thruTime.
			if (transaction.dateInvoiced != null && transaction.dateInvoiced.getTime() <= thruTime &&
				transaction.tendering != null && transaction.tendering.size() > 0)
			{
				for (int j = 0; j < transaction.tendering.size(); ++j)
				{
					tender = (Tender)transaction.tendering.get(j);
					// Tenders with status V or G are left out of both passes, so they change
					// neither balance.
					if (tender.status.equals("V") || tender.status.equals("G")) continue;
					
					// Only tender types Y and A count toward the account; all other tender types
					// are ignored.
					if (tender.type.equals("Y") || tender.type.equals("A"))
					{
						// we'll only process account transactions
						
						if (transaction.dateInvoiced.getTime() >= fromTime)
						{
							// transactions within the range are totalled in the next pass
						}
						else if (transaction.dateInvoiced.getTime() < fromTime)
						{
							// Example: account tenders of 100 and 50 before the range give an
							// opening balance of 150.
							openingAccountBalance += tender.amount;
						}
					}
				}
			}
		}
		
		// Counts the rows written; when it stays 0, the opening block is filled with N/A below.
		int pushedFirstAccountTrans = 0;
		
		for (int i = 0; i < transactionCount; i++)
		{
			transaction = (Transaction)transactions.get(i);
			
			// Second pass: only transactions dated from fromTime through thruTime inclusive, both
			// ends.
			if (transaction.dateInvoiced != null && transaction.dateInvoiced.getTime() >= fromTime
				&& transaction.dateInvoiced.getTime() <= thruTime &&
				transaction.tendering != null && transaction.tendering.size() > 0)
			{
				for (int j = 0; j < transaction.tendering.size(); ++j)
				{
					tender = (Tender)transaction.tendering.get(j);
					if (tender.status.equals("V") || tender.status.equals("G")) continue;
					
					if (tender.type.equals("Y") || tender.type.equals("A"))
					{
						// we'll only process account transactions
						
						totalForPeriodAccountTransactions += tender.amount;
						
						// The first row also fills the opening tags, so the opening balance is
						// written exactly once.
						if (firstAccountTransaction)
						{
							// The opening date is left blank when the range has rows and becomes
							// N/A when it has none.
							itemTypeBlock = Utility.replaceDataTag(itemTypeBlock, "OpeningDate", "");
							
							itemTypeBlock = Utility.replaceDataTag(itemTypeBlock, "OpeningBalance", currencyFormatter.format(openingAccountBalance));
	
							String lineItem = Utility.replaceDataTag(lineItemsBlock, "Date", dateFormatter.format(transaction.dateInvoiced));
							
							// Negative amounts are split by tender type. Type A becomes a return
							// and keeps its negative sign in the invoice column; the other type
							// becomes a payment.
							if (tender.amount < 0)
							{
								double amount = tender.amount;
								
								if (tender.type.equals("A"))
								{
									lineItem = Utility.replaceDataTag(lineItem, "TransactionType", core.getLiteral("Return Sale"));
									
									String invoiceAmount = currencyFormatter.format(tender.amount);
									lineItem = Utility.replaceDataTag(lineItem, "InvoiceAmount", invoiceAmount);
									lineItem = Utility.replaceDataTag(lineItem, "PaymentAmount", "");
								}
								else
								{
									// The tender's stored amount is flipped in place so the
									// payment column shows a positive number. The period total
									// already added the original negative value, so the closing
									// balance is not affected.
									tender.amount *= -1;
									
									lineItem = Utility.replaceDataTag(lineItem, "TransactionType", core.getLiteral("Payment Received"));
									
									lineItem = Utility.replaceDataTag(lineItem, "InvoiceAmount", "");
									
									String paymentAmount = currencyFormatter.format(tender.amount);
									lineItem = Utility.replaceDataTag(lineItem, "PaymentAmount", paymentAmount);
								}
							}
							else
							{
								totalAccountTransactionAmount = tender.amount;
								
								lineItem = Utility.replaceDataTag(lineItem, "TransactionType", core.getLiteral("Invoice #") + transaction.invoice);
								
								String invoiceAmount = currencyFormatter.format(tender.amount);
								lineItem = Utility.replaceDataTag(lineItem, "InvoiceAmount", invoiceAmount);
								
								lineItem = Utility.replaceDataTag(lineItem, "PaymentAmount", "");
							}
							
							// The running balance column is always left blank; only the opening
							// and closing figures are given.
							lineItem = Utility.replaceDataTag(lineItem, "BalanceAmount", "");
		
							sbItemsBlock.append(lineItem);
								
							firstAccountTransaction = false;
							pushedFirstAccountTrans++;
						}
						else
						{
							// Same row building as the first branch, without filling the opening
							// tags.
							String lineItem = Utility.replaceDataTag(lineItemsBlock, "Date", dateFormatter.format(transaction.dateInvoiced));
							
							if (tender.amount < 0)
							{
								if (tender.type.equals("A"))
								{
									lineItem = Utility.replaceDataTag(lineItem, "TransactionType", core.getLiteral("Return Sale"));
									
									
									String invoiceAmount = currencyFormatter.format(tender.amount);
									lineItem = Utility.replaceDataTag(lineItem, "InvoiceAmount", invoiceAmount);
									lineItem = Utility.replaceDataTag(lineItem, "PaymentAmount", "");
								}
								else
								{
									tender.amount *= -1;
									
									lineItem = Utility.replaceDataTag(lineItem, "TransactionType", core.getLiteral("Payment Received"));
									
									lineItem = Utility.replaceDataTag(lineItem, "InvoiceAmount", "");
									
									String paymentAmount = currencyFormatter.format(tender.amount);
									lineItem = Utility.replaceDataTag(lineItem, "PaymentAmount", paymentAmount);
								}
							}
							else
							{
								
								lineItem = Utility.replaceDataTag(lineItem, "TransactionType", core.getLiteral("Invoice #") + transaction.invoice);
								
								String invoiceAmount = currencyFormatter.format(tender.amount);
								lineItem = Utility.replaceDataTag(lineItem, "InvoiceAmount", invoiceAmount);
								
								lineItem = Utility.replaceDataTag(lineItem, "PaymentAmount", "");
							}
			
							lineItem = Utility.replaceDataTag(lineItem, "BalanceAmount", "");
		
							sbItemsBlock.append(lineItem);
								
							++pushedFirstAccountTrans;
						}
					}
				}
			}
		}
		
		// No account tender fell within the range, so no row filled the opening tags.
		if (pushedFirstAccountTrans < 1)
		{
			// no account transactions in the range, so show only the opening balance
			
			itemTypeBlock = Utility.replaceDataTag(itemTypeBlock, "OpeningDate", "N/A");
			itemTypeBlock = Utility.replaceDataTag(itemTypeBlock, "OpeningBalance", currencyFormatter.format(openingAccountBalance));
		}
		
		// The built rows replace the row template inside the item block.
		itemTypeBlock = Utility.replaceBlock(itemTypeBlock, "LineItemsBlock", sbItemsBlock.toString());
		
		// Example: opening 150, plus a period invoice of 200, plus a payment of -50, gives a
		// closing balance of 300.
		itemTypeBlock = Utility.replaceDataTag(itemTypeBlock, "ClosingBalance", currencyFormatter.format(openingAccountBalance + totalForPeriodAccountTransactions));

		// The filled item block takes the place of its template in the page.
		html = Utility.replaceBlock(html, "ItemTypeBlock", itemTypeBlock.toString());
		
		
		dataBlockName = "Errors";
		dataContents = "";
		// The Errors tag is cleared, since the report has no error text to show.
		html = Utility.replaceDataTag(html, dataBlockName, dataContents);
		
		// The page goes out over the socket before the file is written, so a write failure does
		// not stop the response.
		core.getWebServer().sendHtmlResponse(socket, html, true, true);
		reportFileName = core.getWebServer().getReportPath()+"customer_statement.html";
		
		// The file name follows the export flag, which overrides the .html name set just above.
		if (export)
			reportFileName = core.getWebServer().getReportPath()+"customer_statement.xml";
		else
			reportFileName = core.getWebServer().getReportPath()+"customer_statement.html";

		try
		{
			// The same page content is saved under whichever extension was chosen.
			Utility.writeXml(reportFileName, html);
		}
		catch (IOException e)
		{
			// A write failure is passed to the core's handler, and the method still returns true.
			core.raiseException(e);
		}

		return true;
	}
}
