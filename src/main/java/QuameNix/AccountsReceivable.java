/*
 * Lists every account tender (type "A") over a till reset or a date range, one row per tender,
 * giving the customer code, transaction number and amount. The call order is initialize, then
 * setByReset or setByDates, then loadData, then getReportHtml. loadData asks only for
 * accounts-receivable transactions and sorts them with TransactionDateInvoicedCompare, so rows
 * follow that order. With no transactions getReportHtml returns false without sending or writing
 * anything; otherwise it fills the template, sends it when not exporting, and writes it to the
 * report path.
 */
package QuameNix;

import MilaRa.ReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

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
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

public class AccountsReceivable implements ReportObject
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
		// Once this is set, the Range text is built from this reset's till and sequence, so it
		// must not be null.
		this.reset = reset;
		byReset = true;
	}

	@Override
	public void setByDates( Timestamp from, Timestamp thru )
	{
		fromDate = from;
		thruDate = thru;
		byReset = false;
	}

	@Override
	public void loadData()
	{
		companyInfo = core.getReceiptPrintSetup();
		
		TransactionReportOptions options = new TransactionReportOptions();

		options.fromDate = fromDate;
		options.thruDate = thruDate;
		options.reset = reset;
		// Narrows the query to accounts-receivable transactions rather than filtering them in this
		// class.
		options.accountsReceivableOnly = true;
		
		transactions = core.getTransactionData( options );

		// Sorting is skipped for a null or empty result; getReportHtml then returns false.
		if ( transactions != null && !transactions.isEmpty())// sort by time
			Collections.sort( transactions, new TransactionDateInvoicedCompare());
	}

	@Override
	public boolean getReportHtml()
	{
		if ( transactions == null || transactions.isEmpty())
			return false;
		
		if ( export )
			{
			html = core.getWebServer().getTemplateHtml( template + ".tml" );
			}
		else
			html = core.getWebServer().getTemplateHtml( template + ".tmpl" );
		
		if ( html == null )
			return false;
		
		// Only the export template gets the shared report styles inlined.
		if ( export )
			{
			String reportStylesXml = core.getWebServer().getReportStylesXml();
			html = Utility.replaceDataTag( html, "ReportStylesBlock", reportStylesXml );
			}
		
		// The pattern yields the full month name, a two-digit day, a four-digit year and 12-hour
		// time with an AM/PM marker.
		SimpleDateFormat formatter = new SimpleDateFormat( "MMMM dd, yyyy hh:mm aa" );
		String dateRun = formatter.format( new Date());
		html = Utility.replaceDataTag( html, "DateRun", dateRun );

		formatter = new SimpleDateFormat( "MMMM dd, yyyy hh:mm aa" );
		
		String range = "";

		// Labels here are fixed English words, not looked up through the core's literals.
		if ( byReset )
			range = "For Till " + reset.till + " Sequence " + reset.sequence;
		else
			{
			range = "From " + formatter.format( fromDate ) + " Through " +
					 formatter.format( thruDate );
			}
		
		html = Utility.replaceDataTag( html, "Range", range );

		// Captured before TenderingBlock is replaced below; it is the row template copied for each
		// account tender.
		String tenderingBlock = Utility.getDataBlockContents( "TenderingBlock", html );
		
		// Each settings block is read and then removed, so its text never appears in the finished
		// report.
		String dateFormat = Utility.getDataBlockContents( "DateFormat", html );
		html = Utility.replaceBlock( html, "DateFormat", "" );
		
		String currencyFormat = Utility.getDataBlockContents( "CurrencyFormat", html );
		html = Utility.replaceBlock( html, "CurrencyFormat", "" );
		
		String priceFormat = Utility.getDataBlockContents( "PriceFormat", html );
		html = Utility.replaceBlock( html, "PriceFormat", "" );
		
		String quantityFormat = Utility.getDataBlockContents( "QuantityFormat", html );
		html = Utility.replaceBlock( html, "QuantityFormat", "" );

		String negativeColor = Utility.getDataBlockContents( "NegativeColor", html );
		html = Utility.replaceBlock( html, "NegativeColor", "" );

		String discountColor = Utility.getDataBlockContents( "DiscountColor", html );
		html = Utility.replaceBlock( html, "DiscountColor", "" );

		String positiveColor = Utility.getDataBlockContents( "PositiveColor", html );
		html = Utility.replaceBlock( html, "PositiveColor", "" );

		String increaseColor = Utility.getDataBlockContents( "IncreaseColor", html );
		html = Utility.replaceBlock( html, "IncreaseColor", "" );
		
		String companyName = "";
		String companyAddress1 = "";
		String companyAddress2 = "";
		String companyCity = "";
		String companyState = "";
		String companyZip = "";
		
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
		
		// The date formatter is replaced by the template's own DateFormat pattern from here on.
		formatter = new SimpleDateFormat( dateFormat );
		// Tender amounts are printed with the template's CurrencyFormat pattern.
		DecimalFormat d = new DecimalFormat( currencyFormat );
		DecimalFormat dq = new DecimalFormat( quantityFormat );
		DecimalFormat dt = new DecimalFormat( priceFormat );
		
		int ntransactions = transactions.size();
		Transaction transaction;
		Tender tender;
		StringBuilder builder = new StringBuilder();
		
		for ( int t = 0; t < ntransactions; t++ )
			{
			transaction = (Transaction)transactions.get( t );

			int intendering = transaction.tendering.size();

			for ( int i = 0; i < intendering; i++ )
				{
				tender = (Tender)transaction.tendering.get( i );

				// Case-insensitive, so a tender of type "a" also produces a row.
				if ( tender.type.compareToIgnoreCase( "A" ) == 0 )
					{
					String block = Utility.replaceDataTag( tenderingBlock, "CustomerCode", transaction.customerCode );
					// Prefixing an empty string turns the transaction number into text for the
					// tag.
					block = Utility.replaceDataTag( block, "TransactionNumber", "" + transaction.transaction );
					block = Utility.replaceDataTag( block, "TenderAmount", d.format( tender.amount ));
					builder.append( block );
					}
				}
			}

		html = Utility.replaceBlock( html, "TenderingBlock", builder.toString());

		html = Utility.replaceDataTag( html, "Errors", "" );
		
		// When exporting, nothing goes to the socket; the report is only written to the file
		// below.
		if ( !export )
			core.getWebServer().sendResponse( socket, html );
		
		if ( export == true )
			reportFileName = core.getWebServer().getReportPath() + template + ".xml";
		else
			reportFileName = core.getWebServer().getReportPath() + template + ".html";
		
		// A failed write is passed to the core, and the method still returns true.
		try { Utility.writeXml( reportFileName, html ); }
		catch ( IOException e ) { core.raiseException( e ); }
		
		return true;
	}

	static final String template = "accounts_receiveable";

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
}
