/*
 * Builds a per-customer balance report from account tenders (type "A") over either a till reset or
 * a date range, and either sends it as HTML on the socket or writes it as an export file. Callers
 * run initialize first, then setByReset or setByDates, then loadData, and only then getReportHtml,
 * since each step reads fields the earlier ones set. getReportHtml adds each customer's "A" tender
 * amounts into a map keyed by customer code, then fills one copy of the CustomerBlock template per
 * customer. The path of the file it writes is kept for getReportFileName.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class AccountReceivablesByDateRange implements CustomerReportObject
{
	@Override
	public void initialize( ServerCore ServerCore, Socket socket, boolean export )
	{
		core = ServerCore;
		this.socket = socket;
		this.export = export;
	}
	
	@Override
	public String getReportFileName(){ return reportFileName; }

	@Override
	public void setByReset( Reset reset )
	{
		// Once this is set, getReportHtml labels the range with this reset's till and sequence, so
		// the reset must not be null.
		this.reset = reset;
		byReset = true;
	}

	@Override
	public void setByDates( Timestamp from, Timestamp thru )
	{
		fromDate = from;
		thruDate = thru;
		// Whichever of setByReset and setByDates was called last decides how the range is
		// labelled.
		byReset = false;
	}

	@Override
	public void setCustomerCode( String code )
	{
		customerCode = code;
	}
	
	@Override
	public void loadData()
	{
		companyInfo = core.getReceiptPrintSetup();
		
		TransactionReportOptions options = new TransactionReportOptions();

		options.fromDate = fromDate;
		options.thruDate = thruDate;
		options.reset = reset;

		// The result may be null or empty; getReportHtml swaps that for an empty Vector so the
		// report still renders, just with no customer rows.
		transactions = core.getTransactionData( options );
	}
	
	/**
	 * Running total of account-tender amounts for one customer code; the customers map holds one
	 * instance per code.
	 */
	class CustomerBalance
	{
		public CustomerBalance( String code ){ customerCode = code; }
		double	amount;
		String	customerCode;
	}


	@Override
	public boolean getReportHtml()
	{
		if ( transactions == null || transactions.isEmpty())
			transactions = new Vector();
		
		// Export uses the ".tml" template with the shared report styles inlined; the on-screen
		// path uses the ".tmpl" template.
		if ( export )
			{
			html = core.getWebServer().getTemplateHtml( template + ".tml" );
			String reportStylesXml = core.getWebServer().getReportStylesXml();
			html = Utility.replaceDataTag( html, "ReportStylesBlock", reportStylesXml );
			}
		else
			html = core.getWebServer().getTemplateHtml( template + ".tmpl" );
		
		// With no template, nothing is sent or written and the caller gets false.
		if ( html == null )
			return false;

		String companyName = "";
		String companyAddress1 = "";
		String companyAddress2 = "";
		String companyCity = "";
		String companyState = "";
		String companyZip = "";

		companyInfo = core.getReceiptPrintSetup();
		
		// Without a receipt setup the company tags are filled with blanks rather than left in the
		// output.
		if ( companyInfo != null )
			{
			companyName = companyInfo.companyName;
			companyAddress1 = companyInfo.companyAddress1;
			companyAddress2 = companyInfo.companyAddress2;
			companyCity = companyInfo.companyCity;
			companyState = companyInfo.companyState;
			companyZip = companyInfo.companyZip;
			}
		
		html = Utility.replaceDataTag( html, "CompanyName", companyName );
		html = Utility.replaceDataTag( html, "CompanyAddress1", companyAddress1 );
		html = Utility.replaceDataTag( html, "CompanyAddress2", companyAddress2 );
		html = Utility.replaceDataTag( html, "CompanyCity", companyCity );
		html = Utility.replaceDataTag( html, "CompanyState", companyState );
		html = Utility.replaceDataTag( html, "CompanyZip", companyZip );
		
		SimpleDateFormat formatter =
				new SimpleDateFormat( core.getWebServer().getDateFormat());
		String dateRun = formatter.format( new Date());
		html = Utility.replaceDataTag( html, "DateRun", dateRun );

		// The range uses the date-and-time pattern, while DateRun above uses the date-only
		// pattern.
		formatter = new SimpleDateFormat( core.getWebServer().getDateTimeFormat());
		
		// A reset range prints its till and sequence, a date range fromDate and thruDate.
		String range;
		if ( byReset )
			range = core.getLiteral( "For Till" ) + " " + reset.till + " " + core.getLiteral( "Sequence" ) + " " + reset.sequence;
		else
			range = core.getLiteral( "From" ) + " " + formatter.format( fromDate ) + " " +
				 core.getLiteral( "Through" ) + " " + formatter.format( thruDate );
		
		html = Utility.replaceDataTag( html, "Range", range );

		// Captured before CustomerBlock is replaced below; it is the row template copied once per
		// customer.
		String customerBlock = Utility.getDataBlockContents( "CustomerBlock", html );
		
		html = Utility.replaceBlock( html, "DateFormat", "" );
		html = Utility.replaceBlock( html, "CurrencyFormat", "" );
		
		// PriceFormat is the only settings block kept; it becomes the pattern for every balance,
		// and all the settings blocks are removed so their text does not show.
		String priceFormat = Utility.getDataBlockContents( "PriceFormat", html );

		html = Utility.replaceBlock( html, "PriceFormat", "" );
		html = Utility.replaceBlock( html, "QuantityFormat", "" );
		html = Utility.replaceBlock( html, "TaxableText", "" );
		html = Utility.replaceBlock( html, "NontaxableText", "" );
		
		int ntransactions = transactions.size();

		DecimalFormat df = new DecimalFormat( priceFormat );
		
		Transaction transaction;
		Tender tender;
		
		HashMap customers = new HashMap();
		CustomerBalance customerBalance = null;
		int nbalances = 0;
		
		for ( int t = 0; t < ntransactions; t++ )
			{
			transaction = (Transaction)transactions.get( t );
			
			// Transactions with no invoice date or no tenders add nothing to any balance.
			if ( transaction.dateInvoiced == null || transaction.tendering == null || transaction.tendering.size() <= 0 )
				continue;
			
			for ( int i = 0; i < transaction.tendering.size(); i++ )
				{
				tender = (Tender)transaction.tendering.get( i );
				
				// The match is case-sensitive, so only an upper-case "A" counts here.
				if ( tender.type.equals( "A" ))
					{
					// Example: tenders "A" 10.00 on one transaction and "A" 5.25 on another, both
					// for code C1, end as one C1 balance of 15.25.
					customerBalance = (CustomerBalance)customers.get( transaction.customerCode );
					
					if ( customerBalance == null )
						customerBalance = new CustomerBalance( transaction.customerCode );
					
					customerBalance.amount += tender.amount;
					customers.put( transaction.customerCode, customerBalance );
					}
				}
			}
			
		StringBuilder builder = new StringBuilder();
		// HashMap values have no set order, so customer rows come out in no particular order.
		ArrayList customersR = new ArrayList( customers.values());
		nbalances = customersR.size();
		
		String block = null;
		Customer customer = null;
		
		for ( int b = 0; b < nbalances; b++ )
			{
			customerBalance = (CustomerBalance)customersR.get( b );
			
			block = Utility.replaceDataTag( customerBlock, "Code", customerBalance.customerCode );
			customer = core.getCustomerByCode( customerBalance.customerCode );
			
			block = Utility.replaceDataTag( block, "Name", customer.first + " " + customer.last );

			String value = df.format( customerBalance.amount );

			block = Utility.replaceDataTag( block, "Balance", value );
			
			builder.append( block );
			}

		html = Utility.replaceBlock( html, "CustomerBlock", builder.toString());

		html = Utility.replaceDataTag( html, "Errors", "" );
		
		// Both paths still write the report file below; only the on-screen path also sends it.
		if ( !export )
			core.getWebServer().sendHtmlResponse( socket, html, true, true );
		
		reportFileName = core.getWebServer().getReportPath() + template + ".html";
		
		if ( export == true )
			reportFileName = core.getWebServer().getReportPath() + template + ".xml";
		
		// A failed write is handed to the core, and the method still returns true.
		try { Utility.writeXml( reportFileName, html ); }
		catch ( IOException e ) { core.raiseException( e ); }
		
		return true;
	}

	static final String template = "account_receivables_by_date_range";

	ServerCore core = null;
	Socket socket = null;
	ReceiptPrintSetup companyInfo = null;
	Vector transactions = null;
	boolean byReset = false;
	Timestamp fromDate = null, thruDate = null;
	Reset reset = null;
	String html = "";
	boolean export = false;
	String reportFileName = "";
	String customerCode = "";
}
