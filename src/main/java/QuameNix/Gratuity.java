/*
 * Builds a gratuity report from transactions fetched for either a reset or a date range, fills an
 * HTML or XML template with them, and writes the result under the web server's report path.
 * Callers call initialize first, then setByReset or setByDates and optionally setUserName, then
 * loadData, then getReportHtml; each step reads fields set by the earlier ones. getReportHtml
 * starts a new server section whenever the server differs between consecutive transactions, so it
 * depends on loadData's sort to keep each server's transactions together. Delivery transactions
 * with a driver are set aside and reported afterwards in per-driver sections.
 */
package QuameNix;

import MilaRa.ServerCore;
import MilaRa.UserReportObject;
import MilaRa.Utility;

import QuasaLix.Order;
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Generates the gratuity report for the selected reset or date range.
 */
public class Gratuity implements UserReportObject {

	/**
	 * Base template name: ".tml" is appended when exporting and ".tmpl" otherwise, and the written
	 * report file ends in ".xml" or ".html" to match.
	 */
	static final String		template			= "gratuity";

	ServerCore				core				= null;
	Socket					socket				= null;
	ReceiptPrintSetup		companyInfo			= null;
	/**
	 * Filled by loadData; getReportHtml replaces null or empty with an empty Vector so its loops
	 * run zero times.
	 */
	Vector					transactions		= null;
	/**
	 * Set true by setByReset and false by setByDates; when true, getReportHtml reads reset.till,
	 * so reset must be non-null, and when false both dates are formatted.
	 */
	boolean					byReset				= false;
	Timestamp				fromDate			= null;
	Timestamp				thruDate			= null;
	Reset					reset				= null;
	/**
	 * Template text, rewritten step by step in getReportHtml until it becomes the finished report.
	 */
	String					html				= "";
	/**
	 * Chooses the template extension, whether the styles block is filled, whether HTML is sent
	 * over the socket, and the output file extension.
	 */
	boolean					export				= false;
	/**
	 * Stays empty until getReportHtml has run.
	 */
	String					reportFileName		= "";
	String					userName			= "";
	boolean					showGraphs			= false;

	/**
	 * Constructs a Gratuity.
	 */
	public Gratuity() {

	}

	/**
	 * Initialize server gratuity
	 * @param core	Server core
	 * @param socket Socket
	 * @param export	Export flag
	 */
	public void initialize( ServerCore core, Socket socket, boolean export ) {

		// Must run before loadData or getReportHtml, both of which dereference core.
		this.core = core;
		this.socket = socket;
		this.export = export;

	}

	/**
	 * Returns the report file name.
	 * @return	Returns the report file name.
	 */
	public String getReportFileName() {
		return reportFileName;
	}

	/**
	 * Sets report using reset.
	 * @param reset	Reset
	 */
	public void setByReset( Reset reset ) {

		// Earlier dates are kept; loadData copies the reset and both dates into the options
		// whatever byReset says.
		this.reset = reset;
		this.byReset = true;
	}

	/**
	 * Sets by date range.
	 * @param from From date
	 * @param thru	To date
	 */
	public void setByDates( Timestamp from, Timestamp thru ) {

		// Any earlier reset is kept and still passed to the options by loadData.
		this.fromDate = from;
		this.thruDate = thru;
		this.byReset = false;
	}

	/**
	 * Sets user name.
	 * @param userName
	 */
	public void setUserName( String userName ) {
		this.userName = userName;
	}

	/**
	 * Show graphs? 
	 * @param showGraphs
	 */
	public void setShowGraphs( boolean showGraphs ) {
		this.showGraphs = showGraphs;
	}

	/**
	 * Sets up and loads data for gratuity.
	 */
	public void loadData() {
		// May be null; getReportHtml then fills every company tag with an empty string.
		companyInfo = core.getReceiptPrintSetup();

		TransactionReportOptions options = new TransactionReportOptions();
		options.fromDate = this.fromDate;
		options.thruDate = this.thruDate;
		options.reset = this.reset;
		options.userName = this.userName;

		// The sort runs only on a non-empty result, and a null result is left for getReportHtml to
		// replace.
		transactions = core.getTransactionData( options );

		if ( transactions != null && transactions.isEmpty() == false ) {
			Collections.sort( transactions, new TransactionServerCompare() );
		}
	}

	/**
	 * Gets the gratuity report HTML.
	 */
	public boolean getReportHtml() {
		// With no transactions, no server section is produced and ReportTotal is zero.
		if ( transactions == null || transactions.isEmpty() ) {
			transactions = new Vector();
		}
		if ( export ) {
			html = core.getWebServer().getTemplateHtml( template + ".tml" );
		} else {
			html = core.getWebServer().getTemplateHtml( template + ".tmpl" );
		}
		// A missing template ends the report with false, before anything is sent or written.
		if ( html == null ) {
			return false;
		}

		if ( export ) {
			String reportStylesXml = core.getWebServer().getReportStylesXml();
			html = Utility.replaceDataTag( html, "ReportStylesBlock", reportStylesXml );
		}

		// Date Run
		SimpleDateFormat sd = new SimpleDateFormat( core.getWebServer().getDateFormat() );
		String dateRun = sd.format( new Date() );
		html = Utility.replaceDataTag( html, "DateRun", dateRun );

		sd = new SimpleDateFormat( core.getWebServer().getDateTimeFormat() );
		// Reset mode gives text such as "For Till 3 Sequence 12"; date mode formats both
		// timestamps with the date-time pattern.
		String rangeText = byReset ? "For Till " + reset.till + " Sequence " + reset.sequence : "From " + sd.format( fromDate )
				+ " Through " + sd.format( thruDate );
		html = Utility.replaceDataTag( html, "Range", rangeText );

		// ServerBlock and TenderingBlock are kept as templates that are copied once per section
		// and once per tip row.
		String serverBlock = Utility.getDataBlockContents( "ServerBlock", html );

		String tenderingBlock = Utility.getDataBlockContents( "TenderingBlock", html );

		// The date, number and color patterns are read from the template itself, then removed so
		// they do not appear in the output.
		String dateFormat = Utility.getDataBlockContents( "DateFormat", html );
		html = Utility.replaceBlock( html, "DateFormat", "" );

		String currencyFormat = Utility.getDataBlockContents( "CurrencyFormat", html );
		html = Utility.replaceBlock( html, "CurrencyFormat", "" );
		String priceFormat = Utility.getDataBlockContents( "PriceFormat", html );
		html = Utility.replaceBlock( html, "PriceFormat", "" );
		String quantityFormat = Utility.getDataBlockContents( "QuantityFormat", html );
		html = Utility.replaceBlock( html, "QuantityFormat", "" );

		String reportNegativeColor = Utility.getDataBlockContents( "NegativeColor", html );
		html = Utility.replaceBlock( html, "NegativeColor", "" );
		String reportDiscountColor = Utility.getDataBlockContents( "DiscountColor", html );
		html = Utility.replaceBlock( html, "DiscountColor", "" );
		String reportPositiveColor = Utility.getDataBlockContents( "PositiveColor", html );
		html = Utility.replaceBlock( html, "PositiveColor", "" );
		String reportIncreaseColor = Utility.getDataBlockContents( "IncreaseColor", html );
		html = Utility.replaceBlock( html, "IncreaseColor", "" );

		// Company info
		if ( companyInfo != null ) {
			html = Utility.replaceDataTag( html, "CompanyName", companyInfo.companyName );
			html = Utility.replaceDataTag( html, "CompanyAddress1", companyInfo.companyAddress1 );
			html = Utility.replaceDataTag( html, "CompanyAddress2", companyInfo.companyAddress2 );
			html = Utility.replaceDataTag( html, "CompanyCity", companyInfo.companyCity );
			html = Utility.replaceDataTag( html, "CompanyState", companyInfo.companyState );
			html = Utility.replaceDataTag( html, "CompanyZip", companyInfo.companyZip );
		} else {
			html = Utility.replaceDataTag( html, "CompanyName", "" );
			html = Utility.replaceDataTag( html, "CompanyAddress1", "" );
			html = Utility.replaceDataTag( html, "CompanyAddress2", "" );
			html = Utility.replaceDataTag( html, "CompanyCity", "" );
			html = Utility.replaceDataTag( html, "CompanyState", "" );
			html = Utility.replaceDataTag( html, "CompanyZip", "" );
		}

		// The patterns come from the template; an invalid pattern makes these constructors throw
		// IllegalArgumentException.
		SimpleDateFormat dateFormatter = new SimpleDateFormat( dateFormat );
		DecimalFormat currencyFormatter = new DecimalFormat( currencyFormat );
		DecimalFormat qtyFormatter = new DecimalFormat( quantityFormat );
		DecimalFormat priceFormatter = new DecimalFormat( priceFormat );

		String base, server;
		double totalOtherTips, autoGratuity, creditCardTips;
		double serverTotal;
		// Sums the negated amount of every T and A tender across server and driver sections, shown
		// as ReportTotal.
		double reportTotal = 0;
		Tender tender;
		Transaction transaction;
		Vector driverTrans;
		Order order;
		boolean hasTenders = false;
		String html2;
		StringBuilder block, block2;
		StringBuilder serverBlocks, html3;

		StringBuilder buff = new StringBuilder();

		int count = transactions.size();
		block = new StringBuilder();
		html3 = new StringBuilder();
		server = null;
		totalOtherTips = 0;
		autoGratuity = 0;
		serverTotal = 0;
		creditCardTips = 0;
		// Maps each driver name to a Vector of that driver's delivery transactions, in loop order.
		Hashtable drivers = new Hashtable();

		for ( int i = 0; i < count; i++ ) {
			transaction = (Transaction) transactions.get( i );
			// Delivery orders with a driver are collected per driver and reported separately
			if ( transaction.delivery == true
					&& ( order = core.getOrderByInvNum( (int) transaction.invoice ) ).driver.isEmpty() == false ) {

				// A delivery whose order has a non-empty driver goes into that driver's list and
				// is left out of the server sections.
				driverTrans = (Vector) drivers.get( order.driver );
				if ( driverTrans == null ) {
					driverTrans = new Vector();
				}
				driverTrans.add( transaction );
				drivers.put( order.driver, driverTrans );
				continue;
			}

			// The first non-driver transaction sets the first server.
			if ( server == null ) {
				server = transaction.server;
			}
			// The comparison ignores case, so "Ann" and "ANN" share one section; on a change the
			// previous server's section is closed and appended only if it had a T or A tender.
			if ( server.compareToIgnoreCase( transaction.server ) != 0 ) {
				block2 = new StringBuilder( serverBlock );
				base = new String( block2.toString() );
				base = Utility.replaceDataTag( base, "CreditCardTips", currencyFormatter.format( creditCardTips ) );

				// Example: a T tender of -5, an A tender of -3 and a G tender of 4 give
				// totalOtherTips 8, autoGratuity 3 and creditCardTips 4, so 8-4-3 = 1 is printed.
				base = Utility.replaceDataTag( base, "TotalOtherTips", currencyFormatter.format( totalOtherTips - creditCardTips
						- autoGratuity ) );

				base = Utility.replaceDataTag( base, "AutoGratuity", currencyFormatter.format( autoGratuity ) );

				base = Utility.replaceDataTag( base, "ServerTotal", currencyFormatter.format( serverTotal ) );

				base = Utility.replaceBlock( base, "TenderingBlock", block.toString() );
				base = Utility.replaceDataTag( base, "ServerId", server );
				base = Utility.replaceDataTag( base, "ServerDriver", core.getLiteral( "Server" ) );

				if ( hasTenders ) {
					html3.append( base );
				}
				// The accumulators start again at zero for the new server, whose current
				// transaction is counted below.
				block = new StringBuilder();
				server = transaction.server;
				serverTotal = 0;
				totalOtherTips = 0;
				autoGratuity = 0;
				hasTenders = false;
				creditCardTips = 0;
			}

			int countTender = transaction.tendering.size();
			for ( int t = 0; t < countTender; t++ ) {
				tender = (Tender) transaction.tendering.get( t );
				// G adds its amount unchanged to creditCardTips; T and A add the negated amount to
				// totalOtherTips, and A also adds it to autoGratuity.
				if ( tender.status.compareToIgnoreCase( "G" ) == 0 ) {
					creditCardTips += tender.amount;
				} else if ( tender.status.compareToIgnoreCase( "T" ) == 0 ) {
					totalOtherTips += ( tender.amount * -1 );
				} else if ( tender.status.compareToIgnoreCase( "A" ) == 0 ) {
					totalOtherTips += ( tender.amount * -1 );
					autoGratuity += ( tender.amount * -1 );
				}

				// Only T and A tenders produce a detail row and count toward serverTotal and
				// reportTotal; a G tender affects only CreditCardTips and the subtraction in
				// TotalOtherTips.
				if ( ( tender.status != null )
						&& ( ( tender.status.compareToIgnoreCase( "T" ) == 0 ) || ( tender.status.compareToIgnoreCase( "A" ) == 0 ) ) ) {
					block2 = new StringBuilder();
					block2.append( tenderingBlock );
					html2 = new String( block2.toString() );
					html2 = Utility.replaceDataTag( html2, "TransactionNumber", transaction.transaction + "" );

					html2 = Utility.replaceDataTag( html2, "TenderAmount", currencyFormatter.format( tender.amount * -1 ) );

					html2 = Utility.replaceDataTag( html2, "TransactionDate", dateFormatter.format( transaction.dateInvoiced ) );
					html2 = Utility.replaceDataTag( html2, "TenderCode", tender.description );
					html2 = Utility.replaceDataTag( html2, "Till", transaction.till );
					html2 = Utility.replaceDataTag( html2, "Sequence", transaction.sequence + "" );

					block.append( html2 );
					// With the example above, serverTotal becomes 5 + 3 = 8.
					serverTotal += tender.amount * -1;
					reportTotal += tender.amount * -1;
					hasTenders = true;
				}
			}

		}

		// The last server's section never meets a server change inside the loop, so it is closed
		// here with the same substitutions.
		block2 = new StringBuilder( serverBlock );

		base = new String( block2.toString() );
		base = Utility.replaceDataTag( base, "CreditCardTips", currencyFormatter.format( creditCardTips ) );

		base = Utility.replaceDataTag( base, "TotalOtherTips", currencyFormatter.format( totalOtherTips - creditCardTips
				- autoGratuity ) );

		base = Utility.replaceDataTag( base, "AutoGratuity", currencyFormatter.format( autoGratuity ) );

		base = Utility.replaceDataTag( base, "ServerTotal", currencyFormatter.format( serverTotal ) );

		base = Utility.replaceBlock( base, "TenderingBlock", block.toString() );
		base = Utility.replaceDataTag( base, "ServerId", server );
		base = Utility.replaceDataTag( base, "ServerDriver", core.getLiteral( "Server" ) );
		// A non-empty block means at least one T or A row, the same test as hasTenders in the
		// loop.
		if ( block.length() > 0 ) {
			html3.append( base );
		}
		buff.append( html3 );

		// Driver sections follow all server sections, in whatever order the Hashtable enumerates
		// its keys.
		Enumeration enumeration = drivers.keys();
		String driver;
		while ( enumeration.hasMoreElements() ) {
			block = new StringBuilder();
			serverBlocks = new StringBuilder();
			hasTenders = false;
			driver = (String) enumeration.nextElement();
			driverTrans = (Vector) drivers.get( driver );
			count = driverTrans.size();
			// Each driver section starts from a fresh copy of the server template, labelled with
			// the "Driver" literal instead of "Server".
			base = Utility.replaceDataTag( serverBlock, "ServerId", driver );
			base = Utility.replaceDataTag( base, "ServerDriver", core.getLiteral( "Driver" ) );
			totalOtherTips = 0;
			autoGratuity = 0;
			serverTotal = 0;
			creditCardTips = 0;

			// Tenders are classified and totalled exactly as in the server loop, with the same
			// sign rules.
			for ( int i = 0; i < count; i++ ) {
				transaction = (Transaction) driverTrans.get( i );
				for ( int t = 0, countTender = transaction.tendering.size(); t < countTender; t++ ) {
					tender = (Tender) transaction.tendering.get( t );
					if ( tender.status.compareToIgnoreCase( "G" ) == 0 ) {
						creditCardTips += tender.amount;
					} else if ( tender.status.compareToIgnoreCase( "T" ) == 0 ) {
						totalOtherTips += ( tender.amount * -1 );
					} else if ( tender.status.compareToIgnoreCase( "A" ) == 0 ) {
						totalOtherTips += ( tender.amount * -1 );
						autoGratuity += ( tender.amount * -1 );
					}
					if ( ( tender.status != null )
							&& ( ( tender.status.compareToIgnoreCase( "T" ) == 0 ) || ( tender.status.compareToIgnoreCase( "A" ) == 0 ) ) ) {
						html2 = tenderingBlock;
						html2 = Utility.replaceDataTag( html2, "TransactionNumber", transaction.transaction + "" );
						html2 = Utility.replaceDataTag( html2, "TenderAmount", currencyFormatter.format( tender.amount * -1 ) );
						html2 = Utility.replaceDataTag( html2, "TransactionDate", dateFormatter.format( transaction.dateInvoiced ) );
						html2 = Utility.replaceDataTag( html2, "TenderCode", tender.description );
						html2 = Utility.replaceDataTag( html2, "Till", transaction.till );
						html2 = Utility.replaceDataTag( html2, "Sequence", transaction.sequence + "" );
						block.append( html2 );
						serverTotal += tender.amount * -1;
						reportTotal += tender.amount * -1;
						hasTenders = true;

					}
				}

			}
			base = Utility.replaceDataTag( base, "CreditCardTips", currencyFormatter.format( creditCardTips ) );

			base = Utility.replaceDataTag( base, "TotalOtherTips", currencyFormatter.format( totalOtherTips - creditCardTips
					- autoGratuity ) );

			base = Utility.replaceDataTag( base, "AutoGratuity", currencyFormatter.format( autoGratuity ) );

			base = Utility.replaceDataTag( base, "ServerTotal", currencyFormatter.format( serverTotal ) );

			// A driver whose transactions have no T or A tender gets no section.
			if ( hasTenders ) {
				serverBlocks.append( Utility.replaceBlock( base, "TenderingBlock", block.toString() ) );
			}
			buff.append( serverBlocks );
		}
		// All server and driver sections together replace the ServerBlock region of the template.
		html = Utility.replaceBlock( html, "ServerBlock", buff.toString() );
		html = Utility.replaceDataTag( html, "ReportTotal", currencyFormatter.format( reportTotal ) );
		// Errors and Chart are always filled with empty strings here.
		html = Utility.replaceDataTag( html, "Errors", "" );
		html = Utility.replaceDataTag( html, "Chart", "" );

		if ( !export ) {
			// The HTML is sent over the socket before the report file is written.
			core.getWebServer().sendHtmlResponse( socket, html, true, true );
			reportFileName = core.getWebServer().getReportPath() + template + ".html";
		}

		if ( export ) {
			reportFileName = core.getWebServer().getReportPath() + template + ".xml";
		} else {
			reportFileName = core.getWebServer().getReportPath() + template + ".html";
		}
		// A write failure is passed to core.raiseException, and the method still returns true.
		try {
			Utility.writeXml( reportFileName, html );
		} catch ( IOException e ) {
			core.raiseException( e );
		}

		return true;
	}

}
