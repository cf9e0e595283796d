/*
 * Links the point-of-sale server to a remote accounting service over HTTPS, using JSON bodies and
 * OData-style queries. It imports items and customers into the core and exports sales as load
 * documents. initialize calls updateParameters, which builds the base URL and the Basic
 * credentials that every sendQuery call relies on, and then makes sure the shared cash-customer
 * record exists. Sales leave in one of two ways: in batches per till and reset sequence through
 * exportSales, ExportSalesThread and prepareSalesExport, which build documents with createOrder;
 * or, in live mode, order by order in ExportLiveThread, which uses the createRemote* builders.
 * Every builder fills item, payment and customer subforms through shared helpers and ends with
 * addPritInterfaceSubform. Busy flags stop imports and batch exports from overlapping, and the
 * summary fields are rebuilt at the start of each batch export.
 */
package VallaNor;

import QuasaRen.AdjustmentSession;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import QuasaLix.CompanySetupInfo;
import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.Reset;
import QuasaLix.Tender;
import QuasaLix.TenderCode;
import QuasaLix.Till;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the core's integrator handler once initialize registers it. Its instance fields hold
 * the settings and the per-export working state that the calling thread shares with the export
 * threads.
 */
public class ZenveRelPriorityIntegrator implements ServerObject, VallaNorBase
{
	private IntegratorStatusLogger statusLogger;
	private VallaNorLogger logger;
	private CompanySetupInfo companyInfo;
	/**
	 * Working references to the summary entry most recently returned by getSummaryLineItem or
	 * getSummaryTender while prepareSalesExport adds amounts into it.
	 */
	private LineItem summaryLine;
	private Tender summaryTender;
	/**
	 * Holds the till name followed by the sequence number, set for each batch export: till "T1"
	 * with sequence 42 gives "T142". createOrder uses it as BOOKNUM for cash documents.
	 */
	private String tillSequence;
	
	/**
	 * CUSTNAME of the cash-customer record that getCashCustomerId found, or empty when the lookup
	 * returned nothing. getCustomers skips the record with this name so it is not saved as an
	 * ordinary customer.
	 */
	private String cashCustomerId = "";
	private POSDataContainer tenderCodes = null;
	/**
	 * Replaced with a fresh Transaction at the start of each prepareSalesExport. It collects the
	 * summed lines and tenders of the sales that are not exported one by one.
	 */
	private Transaction summaryTransaction = null;

	/**
	 * These three flags are set and cleared around the two imports and the batch export.
	 * checkExistingRequest reports true while any of them is set.
	 */
	private boolean importingInventory = false;
	private boolean importingCustomers = false;
	private boolean exportingSales = false;
	/**
	 * When false, getItems writes prices only onto items it creates, so prices of existing items
	 * are left alone.
	 */
	private boolean itemPriceUpdate = true;
	/**
	 * When true, customer sales that have no "A" or "Y" tender are merged into the summary
	 * document like cash sales.
	 */
	private boolean summarizeAllCashSales = true;
	private boolean debug = false;
	/**
	 * Lower bound passed to getLiveAccountingUpdateOrders. It is parsed from StartDate, or set to
	 * the current time when that setting is unusable.
	 */
	private Timestamp liveAccountingStartDate;
	private boolean liveAccounting = false;
	/**
	 * The check-and-set in ExportLiveThread runs under a lock on this object, so only one live
	 * export proceeds at a time. The flag is cleared in that thread's finally block.
	 */
	private volatile boolean isExportingLive = false;
	
	/**
	 * Formats with at least two integer digits and one to three fraction digits: 5.1 gives "05.1"
	 * and 12.345 gives "12.345".
	 */
	private final DecimalFormat decimal = new DecimalFormat("00.0##");
	
	/**
	 * Year-month-day pattern used for every DOCDATE field.
	 */
	private final SimpleDateFormat invoiceDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Base64 of "user:password", sent as the Basic Authorization header on every request.
	 */
	private String authBase64 = "";
	private String baseURL = "";
	/**
	 * These two values go out as X-App-Id and X-App-Key on every request except LOGPART queries.
	 */
	private final String appId = "YOUR_APP_ID";
	private final String appKey = "YOUR_APP_KEY";
	private String site;

	ServerCore core = null;
	
	public ZenveRelPriorityIntegrator()
	{
	}

	public int getType() { return PRIORITYONLINE; }

	/**
	 * The order matters: the core and loggers must exist before updateParameters reports errors,
	 * and baseURL and authBase64 must be set before getCashCustomerId sends its query.
	 */
	public void initialize( ServerCore core, Hashtable props )
	{
		this.core = core;
		logger = VallaNorLogger.getInstance( getApVersion() );
		statusLogger = new IntegratorStatusLogger( core );
		pause( 500 );
		updateParameters( props);
		// Runs before the paramsValid check, so the cash-customer lookup is attempted even when
		// settings are missing.
		getCashCustomerId();
		// The integrator registers itself with the core only when updateParameters found a server
		// URL, a user and a password.
		if ( paramsValid )
		{
			core.setIntegratorHandler( this );
			core.input( core.getLiteral( "\nPriority Integrator started...\n" ) );
		}
		else
			core.input( core.getLiteral( "\nPriority Integrator NOT started\n" ) );
	}

	/**
	 * Starts true and is set false by updateParameters when a required setting is absent.
	 * initialize reads it right after updateParameters to decide whether to register.
	 */
	private boolean paramsValid = true;
	
	/**
	 * ServerUrl, user, password and ItemUpdate are each tried in two capitalizations, and the
	 * other keys in only one. Missing URL, user or password sets paramsValid false and returns
	 * early, so every setting read after that point keeps its previous value.
	 */
	public void updateParameters( Hashtable props )
	{
		String https = "https://";
		baseURL = (String) props.get( "ServerUrl" );
		if ( baseURL == null || baseURL.length() == 0 )
		{
			baseURL = (String) props.get( "serverUrl" );
			if ( baseURL == null || baseURL.length() == 0 )
			{
				paramsValid = false;
				output( "Priority Integrator: Error, ServerUrl not found." );
				return;
			}
		}
		if ( !baseURL.startsWith( https ) )
			baseURL = https + baseURL;
		if ( !baseURL.endsWith( "/" ) )
			baseURL += "/";
		
		String strUser = (String)props.get( "user" );
		if ( strUser == null || strUser.length() == 0 )
		{
			strUser = (String)props.get( "User" );
			if ( strUser == null || strUser.length() == 0 )
			{
				paramsValid = false;
				output( "Priority Integrator: Error, user not found." );
				return;
			}
		}
		
		String strPassword = (String)props.get( "password" );
		if ( strPassword == null || strPassword.length() == 0 )
		{
			strPassword = (String)props.get( "Password" );
			if ( strPassword == null || strPassword.length() == 0 )
			{
				paramsValid = false;
				output( "Priority Integrator: Error, password not found." );
				return;
			}
		}

		// User "a" and password "b" are joined as "a:b" before encoding. NO_WRAP keeps the encoded
		// value free of line breaks so it fits in one header.
		strUser += ":" + strPassword;
		
		authBase64 = Base64.encodeToString(strUser.getBytes(), Base64.NO_WRAP);

		String itemUpdate = (String)props.get( "ItemUpdate" );
		if ( itemUpdate == null || itemUpdate.length() == 0 )
			itemUpdate = (String)props.get( "itemUpdate" );
		// Boolean.parseBoolean yields true only for "true" in any letter case, so any other text
		// turns price updates off. An absent setting leaves them on.
		if ( itemUpdate != null && itemUpdate.length() != 0 )
			itemPriceUpdate = Boolean.parseBoolean( itemUpdate );
		else
			itemPriceUpdate = true;

		String summarizeAll = (String)props.get( "SummarizeAllCashSales" );
		if ( summarizeAll != null && summarizeAll.length() != 0 )
			summarizeAllCashSales = Boolean.parseBoolean( summarizeAll );
		else
			summarizeAllCashSales = false;

		String pdebug = (String)props.get( "Debug" );
		if ( pdebug != null && pdebug.length() != 0 )
			debug = Boolean.parseBoolean( pdebug );
		else
			debug = false;
		
		
		// StartDate is read as eight digits in day, month, year order. A missing, short or
		// non-numeric value throws and falls back to the current time. The month is reduced by one
		// because GregorianCalendar numbers months from zero.
		String startDate = (String)props.get( "StartDate" );
		try
		{
			int day = Integer.valueOf(startDate.substring( 0, 2 ));
			int month = Integer.valueOf(startDate.substring( 2, 4 ));
			int year = Integer.valueOf(startDate.substring( 4, 8 ));
			
			Calendar cal = new GregorianCalendar( year, month - 1, day );
			liveAccountingStartDate = new Timestamp( cal.getTimeInMillis() );	
		}
		catch ( Exception e )
		{
			output( "Priority Integrator: Error, StartDate not found." );
			liveAccountingStartDate = new Timestamp( Calendar.getInstance().getTimeInMillis() );
		}

		SimpleDateFormat fmt = new SimpleDateFormat( "dd-MM-yyyy HH:mm" );
		output( "Priority Integrator: StartDate " + fmt.format( liveAccountingStartDate ) );
		
		
		String live = (String)props.get( "LiveAccounting" );
		if ( live != null && live.length() != 0 )
			liveAccounting = Boolean.parseBoolean( live );
		else
			liveAccounting = false;
		site = core.getSiteName();
		
		// Defaults to 100, and a non-numeric value is ignored, keeping that default.
		String actionLogLimitStr = (String)props.get( "ActionLogLimit" );
		int actionLogLimit = 100;
		if ( actionLogLimitStr != null )
		{
			try 
			{
				actionLogLimit = Integer.valueOf(actionLogLimitStr);
			}
			catch (Exception e) {}
		}
		statusLogger.setActionLogLimit( actionLogLimit );
		core.input( core.getLiteral( "\nPriority Integrator Parameters updated.\n" ) );
	}
	
	/**
	 * Sends one request to baseURL plus the given path: a GET when data is null, otherwise a POST
	 * with data as the JSON body. It returns the "value" array of a collection reply, or the
	 * single reply object wrapped in an array. The result is empty on 401, on any other
	 * non-success status and on any exception.
	 */
	public JSONArray sendQuery( String val, String data )
	{
		JSONArray pauseWhenNoLongerWorks = new JSONArray();

		try 
		{					
			HttpsURLConnection connection = null;
			// Keeps the path before encoding so the LOGPART check below tests the path as the
			// caller wrote it.
			String link = val;

			// Only spaces and apostrophes are percent-encoded: "eq 'X'" becomes "eq%20%27X%27",
			// and other characters are passed through as written.
			val = val.replace( " ", "%20" );		
			val = val.replace( "'", "%27" );									
			val = baseURL + val;

			// The null arguments make the context use the platform's default key managers, trust
			// managers and random source.
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, null, null);

			boolean parsed = false;
			
			String resp = "";
			// The loop ends once a 200 or 201 reply has a non-empty body, or at once on 401 or any
			// other status.
			while ( !parsed )
			{
				URL url = new URL(val);
				HttpsURLConnection uc = (HttpsURLConnection) url.openConnection();
				SSLSocketFactory sf = sslContext.getSocketFactory();
				uc.setSSLSocketFactory(sf);
				connection = uc;
				connection.setRequestProperty("Authorization", "Basic " + authBase64);
	            
				// Requests to the LOGPART path are sent without the app id and key headers.
				if ( !link.contains( "LOGPART" ) )
				{
					connection.setRequestProperty("X-App-Id", appId );
		            
					connection.setRequestProperty("X-App-Key", appKey );
				}

					
	            // Determine if request is GET or POST
	            if (data != null) 
	            {
	            	output( "Request:" );
	            	output( data );
	                connection.setRequestMethod("POST");
		            connection.setDoOutput(true);
		            connection.setRequestProperty("Accept","*/*");
		            connection.setRequestProperty("Content-Type", "application/json;odata.metadata=minimal");
					OutputStream wr = connection.getOutputStream();
		            //Send POST
		            wr.write(data.getBytes("UTF-8"));
		            wr.close();
	            	            
	            } else {
	                connection.setRequestMethod("GET");
	                connection.setRequestProperty("Content-Type", "application/json");
	            }
	            
	            //Grab response data
	            //extract it into a JSONArray
	            
	            StringBuilder sb = new StringBuilder();
	            int HttpResult = connection.getResponseCode();

	            // Both 200 and 201 count as success, so POSTs that report a created record are
	            // parsed like query results.
	            if(HttpResult == HttpURLConnection.HTTP_OK || HttpResult == HttpURLConnection.HTTP_CREATED ){

					BufferedReader br = new BufferedReader(
							new InputStreamReader(connection.getInputStream(), "utf-8"));
					String line = null;
					while ((line = br.readLine()) != null) {
						sb.append(line + "\n");
					}
					br.close();
	                resp += sb.toString();
					JSONObject j = new JSONObject(resp);
					
					// Collection replies carry their rows under "value", while a load-document
					// reply is a single object. Wrapping the object lets callers treat both as an
					// array, and isSuccess reads element 0.
					if (j.has("value")) {
						pauseWhenNoLongerWorks = j.getJSONArray("value");
					} else {
						pauseWhenNoLongerWorks.put(j);
					}
					output( "Response:" );
					output( resp );
				} 
				else if (HttpResult == HttpURLConnection.HTTP_UNAUTHORIZED) 
				{
					output( "Priority Integrator: Credentials Invalid" );
					parsed = true;
				}
	            
	            else
	  	        {
					output( "" + connection.getResponseMessage() );
	            	BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(),"utf-8"));
	            	String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					output( sb.toString() );
					reader.close();
					output( "" + sb.toString() );
	  	        	parsed = true;
	  	        }	
				if ( resp != null && !resp.isEmpty() )
					parsed = true;
			}
	            
	     		// Waits two seconds after each completed request, spacing out consecutive calls.
	     		// The wait is skipped when an exception jumps to the catch.
	     		pause( 2000 );			

		} 
		catch (Exception e) 
		{
			output( e );
		} 
		return pauseWhenNoLongerWorks;
	}		
	
	/**
	 * Finds the summary line with the same itemId by linear search. If none exists, it appends a
	 * new line that copies id, name and description with all amounts at zero. Callers then add the
	 * sale's amounts, so two sales of one item share one line.
	 */
	private LineItem getSummaryLineItem( LineItem lineItem )
	{
		int si = summaryTransaction.lineItems.size();
		LineItem slineItem = null;
		for ( int i = 0; i != si; i++ )
		{
			slineItem = (LineItem)summaryTransaction.lineItems.get( i );
			if ( slineItem.itemId.equals( lineItem.itemId )  )
				break;	
			else
				slineItem = null;
		}
		if ( slineItem == null )
		{
			slineItem = new LineItem();
			slineItem.itemId = lineItem.itemId;
			slineItem.itemName = lineItem.itemName;
			slineItem.itemDescription = lineItem.itemDescription;
			summaryTransaction.lineItems.add( slineItem );
			return slineItem;
		}
		else
			return slineItem;
	}
	
	/**
	 * Works like getSummaryLineItem but matches on tender code. A new entry copies code,
	 * description and GL account and starts with a zero amount.
	 */
	private Tender getSummaryTender( Tender tender )
	{
		int si = summaryTransaction.tendering.size();
		Tender stender = null;
		for ( int i = 0; i != si; i++ )
		{
			stender = (Tender)summaryTransaction.tendering.get( i );
			if ( stender.code.equals( tender.code ) )
			{
				break;
			}
			else
				stender = null;
		}
		if ( stender == null )
		{
			stender = new Tender();
			stender.code = tender.code;
			stender.description = tender.description;
			stender.glAccountNumber = tender.glAccountNumber;
			summaryTransaction.tendering.add( stender );
			return stender;
		}
		else
			return stender;
	}

	/**
	 * Reads the sales of one till and reset sequence and sorts them. Individual sales become
	 * queued JSON documents, and the rest are summed into summaryTransaction. The summary document
	 * is sent first, then each queued document to PRIT_LOADDOC, and the outcome is written to the
	 * status log.
	 */
	public boolean prepareSalesExport(int expSequence, String expTill, boolean noDelay)
	{
		core.input( core.getLiteral( "\nPriority Integrator - Starting Sales Export" ) );
		tillSequence = expTill + expSequence;
		// Refreshes the cash-customer lookup before each batch, creating the record if it is still
		// missing.
		getCashCustomerId();
		companyInfo = core.getCompanySetup();
		ArrayList orders = new ArrayList();
		summaryTransaction = new Transaction();
		
		// The reset supplies DOCDATE and the till for every document in this batch.
		Reset reset = core.getReset( expTill, expSequence );
		POSDataContainer pdc = null;
		try
		{
			try
			{
				logger.log( "get export sales transactions from the db" );
				pdc = core.getExportSales( expSequence, expTill );
			}
			catch ( Exception e )
			{
				// Only exceptions whose message contains "Missing" abort here. Any other exception
				// leaves pdc null, so pdc.size() below throws into the outer catch and the method
				// then reaches the no-records branch.
				if ( e.getMessage().contains( "Missing" ))
				{
					core.input( core.getLiteral( "\nPriority Integrator - Missing items/customers, export aborted (see Missing" + expTill + expSequence + ".log file)" ) );
					statusLogger.log( core.getLiteral( "ExportSales" ), "Failed", core.getLiteral( "Missing items/customers, Export Sales aborted..." ) + "(see Missing" + expTill + expSequence + ".log file)" );
					return false;
				}
			}	

			try
			{
				tenderCodes = core.getTenderCodesList();
			}
			catch ( Exception e )
			{
				if ( e.getMessage().contains( "Missing" ))
				{
					core.input( core.getLiteral( "\nnPriority Integrator - Missing items/customers, export aborted (see Missing" ) + expTill + expSequence + core.getLiteral( ".log file)" ) );
					statusLogger.log( core.getLiteral("ExportSales"), "Failed", core.getLiteral( "Missing items/customers, Export Sales aborted..." ) + "(see Missing" + expTill + expSequence + ".log file)" );
					return false;
				}
			}	
			
			logger.log( "starting to convert sales" );

			int pdcSize = pdc.size();
			for (int i = 0; i < pdcSize; i++)
			{
				Transaction transaction = (Transaction) pdc.get(i);
				// A sale counts as cash when its customer code is null or empty.
				boolean cash = transaction.customerCode == null || transaction.customerCode.isEmpty();
				logger.log( "processing transaction :" + transaction.invoice);

				boolean account = false;
				boolean hasPaymentTender = false;
				int tendSize = transaction.tendering.size();
				// Every tender is checked here, before the summary decision below. An account
				// ("A") tender always queues a 0005 document, and a "Y" tender always queues a
				// 0007 document.
				for ( int j = 0; j < tendSize; j++ )
				{
					Tender tender = (Tender)transaction.tendering.get( j );
					TenderCode tc = core.getTenderCode( tender.code );
					if ( tc.tenderType.equals( "A" ) )
					{
						account = true;
						// The account flag passed in reflects only the tenders seen so far, so a
						// "Y" tender listed before an "A" tender is built with account false. Each
						// "A" tender queues its own 0005 document.
						orders.add( createOrder( transaction, reset, cash, account, "0005" ) );
					}
					else if ( tc.tenderType.equals( "Y" ) )
					{
						hasPaymentTender = true;
						orders.add( createOrder( transaction, reset, cash, account, "0007" ) );
					}
				}
				
				// non-summarized sales are exported individually, the rest go into the summary transaction
				if ( !cash || account || hasPaymentTender )
				{
					// Sales with an account or "Y" tender, and customer sales when
					// SummarizeAllCashSales is off, are exported individually. Everything else
					// falls through into the shared summary transaction.
					if ( !summarizeAllCashSales || account || hasPaymentTender )
					{
						// An account sale with more than one tender also queues a 0007 payment
						// document. For example, an "A" plus a cash tender gives 0005 and 0007. A
						// customer sale with only cash tenders, when summarizing is off, gives one
						// 0001 document.
						if ( account && tendSize > 1 )
							orders.add( createOrder( transaction, reset, cash, account, "0007" ) );
						if ( !hasPaymentTender && !account )
							orders.add( createOrder( transaction, reset, cash, account, "0001" ) );
						continue;
					}
				}
					
				
				// Summed sales add into the shared totals: two cash sales of item X with
				// quantities 1 and 2 leave one summary line with quantity 3 and the sum of their
				// VAT amounts.
				summaryTransaction.total += transaction.total;
				int lineSize = transaction.lineItems.size();
				for ( int j = 0; j < lineSize; j++ )
				{
					LineItem lineItem = (LineItem)transaction.lineItems.get( j );
					summaryLine = getSummaryLineItem( lineItem );
					summaryLine.vatGross += lineItem.vatGross;
					summaryLine.quantity += lineItem.quantity;
					summaryLine.vatTax1 += lineItem.vatTax1;
					summaryLine.vatTax2 += lineItem.vatTax2;
				}
							
				tendSize = transaction.tendering.size();
				for ( int j = 0; j < tendSize; j++ )
				{
					Tender tender = (Tender)transaction.tendering.get( j );
					summaryTender = getSummaryTender( tender );
					summaryTender.amount += tender.amount;
				}	
			}
			
		}
		catch( Exception e )
		{
			handleException( e );
		}
		// Checked after conversion, so it also covers a null pdc left by a failed database read.
		if ( pdc == null || pdc.size() == 0 )
		{
			core.input( core.getLiteral( "\nPriority Integrator - No sales records found to export" ) );
			statusLogger.log( core.getLiteral( "ExportSales" ), "Failed", core.getLiteral( "No sales records found to export, Export Sales aborted..." ) );
			return false;
		}
		
		core.input( core.getLiteral( "\nPriority Integrator - Exporting Sales for Till " + expTill + " Sequence " + expSequence ) );

		boolean allSent = true;
		// The summary goes out first, and only when it has lines. It is sent as a cash 0001
		// document, so createOrder fills in the cash-customer block and tillSequence.
		if ( summaryTransaction.lineItems.size() > 0 )
		{
			allSent = isSuccess( sendQuery( "PRIT_LOADDOC", createOrder( summaryTransaction, reset, true, false, "0001" ) ) );
		}
		int orderCount = orders.size();
		for ( int i = 0; i < orderCount; i++ )
		{
			String order = (String)orders.get( i );
			// Any rejected document clears allSent, but every remaining queued document is still
			// sent.
			if ( !isSuccess( sendQuery( "PRIT_LOADDOC", order.toString() ) ) )
				allSent = false;
		}	
		
		core.input( core.getLiteral( "\nPriority Integrator - Finished Sales Export for Till " + expTill + " Sequence " + expSequence ) );
		if ( allSent )
			statusLogger.log( core.getLiteral( "ExportSales" ), "Completed",core.getLiteral( "Completed, Export Sales for Sequence:" ) + " " + expSequence + ", " + core.getLiteral( "Till:" ) + " " + expTill );
		else
			statusLogger.log( core.getLiteral( "ExportSales" ), "Failed", core.getLiteral( "Documents not accepted, Export Sales for Sequence:" ) + " " + expSequence + ", " + core.getLiteral( "Till:" ) + " " + expTill );
		return false;
		
	}
	
	/**
	 * Builds one load document from a transaction. loadCode selects the sections: 0007 leaves out
	 * items, 0005 leaves out payments, and 0001 includes both. The result is the JSON text with
	 * the interface subform added, or "" if building threw.
	 */
	public String createOrder( Transaction transaction, Reset reset, boolean cash, boolean account, String loadCode )
	{
		output( "\nPriority Integration - Adding Invoice for Transaction " + transaction.transaction );

		JSONObject jo = new JSONObject();

		try 
		{
			// DOCDATE comes from the reset's start, not from the individual sale, so every
			// document in a batch carries the same date.
			jo.put( "DOCDATE", invoiceDateFormat.format( reset.start ) );
			jo.put( "CASHNAME", companyInfo.tenderSummaryAcct );
			jo.put( "STATDES", "טיוטא" );
			jo.put( "CURCODE", "" );
			jo.put( "BRANCHNAME", "" );
			jo.put( "LOCNAME", "0" );
			if ( companyInfo.qbClassExports != null )
				jo.put( "WARHSNAME", companyInfo.qbClassExports );
			
			Till till = core.getTillByName( reset.till );
			if ( !loadCode.equals( "0007" ) )
				addItems( new Vector( transaction.lineItems ), jo, till );
			
			if ( !loadCode.equals( "0005" ) )
			{
				Vector tmp = new Vector( transaction.tendering );
				addPayments( tmp, jo );
			}

			// Customer details are written only for customer sales when summarizing is off or the
			// sale has an account tender. A customer sale with only a "Y" tender while summarizing
			// is on therefore goes out under the cash customer.
			if ( !cash && (!summarizeAllCashSales || account ) )
			{
				jo.put( "BOOKNUM", String.valueOf(transaction.invoice) );
			
				Customer customer = core.getCustomerByCode( transaction.customerCode );
				// Keeps only digits and dots: "+1 (2) 3-4" becomes "1234".
				String cleanedDown = customer.phone.replaceAll("[^\\d.]", "");
				jo.put( "SHAREDCUST", customer.code );
				
				String firstName = customer.first.trim();
				// Joins trimmed first, middle and last names with single spaces and skips an empty
				// middle or last name: " Ann ", "", "Lee" gives "Ann Lee".
				String firstMiddle = firstName + ((customer.middle.trim().isEmpty()) ? "" : (" " + customer.middle.trim()));
				String first5 = firstMiddle + ((customer.last.trim().isEmpty()) ? "" : (" " + customer.last.trim()));
				
				jo.put( "CUSTDES",  first5  );
				jo.put( "FIRMNAME", customer.companyName );
				jo.put( "ADDRESS", customer.address1 );
				jo.put( "ADDRESS2", customer.address2 );
				jo.put( "CITY", customer.city );
				jo.put( "PHONE1", cleanedDown );
				jo.put( "EMAIL", customer.email );
				jo.put( "ZIP", customer.zip );
				jo.put( "PHONE2", customer.fax );
				
				if ( !customer.note.isEmpty() )
				{
					JSONArray subForm = new JSONArray();
					JSONObject text = new JSONObject();
					text.put("TEXT" , customer.note );
					subForm.put( text );
					jo.put("PRIT_CUSTTEXT_SUBFORM", subForm );		
				}
			}
			else
			{
				// Cash documents all use tillSequence as BOOKNUM, so the cash documents of one
				// batch share a book number.
				jo.put( "BOOKNUM", tillSequence );
				jo.put( "SHAREDCUST", "לקוחמזדמן" );
				jo.put( "CUSTDES",  "לקוח מזדמן"  );
			}
			jo.put( "LOADCODE", loadCode );
			
			return addPritInterfaceSubform( jo.toString() );
		} 
		catch (Exception e) 
		{
			output(e);
		}
		return "";
	}

	@Override
	public void exportLiveAccountingUpdate()
	{
		if ( !liveAccounting )
			return;
		new ExportLiveThread().start();
	}
	
	/**
	 * Returns false for an empty array, which is what sendQuery gives on errors. If the first
	 * element has SUCCESS, only "N" in either case means failure. A first element without SUCCESS
	 * counts as success.
	 */
	private boolean isSuccess( JSONArray ja )
	{
		try
		{
		if ( ja.length() > 0 )
		{
			if ( ja.getJSONObject( 0 ).has( "SUCCESS" ) )
				return !ja.getJSONObject( 0 ).getString( "SUCCESS" ).equalsIgnoreCase( "N" );
			else
				return true;
		}
		}
		catch ( Exception e )
		{
			output( e );
		}
		return false;
	}

	/**
	 * Builds a 0005 document with items and customer and no payments. The till comes from the
	 * first tender, and that lookup runs before the try, so an order without tenders throws to the
	 * caller.
	 */
	public String createRemoteOrderAccountsReceivable( Order order )
	{
		output( "\nPriority Integration - Adding Invoice number " + order.receiptNumber );

		JSONObject jo = new JSONObject();
		
		Tender tender = (Tender)order.tenderings.get( 0 );
		Till till = core.getTillByName( tender.till );
		
		try 
		{
			jo.put( "DOCDATE", invoiceDateFormat.format( order.dateInvoiced ) );
			jo.put( "CASHNAME", companyInfo.tenderSummaryAcct );
			jo.put( "STATDES", "טיוטא" );
			jo.put( "CURCODE", "" );
			jo.put( "BRANCHNAME", "" );
			jo.put( "LOCNAME", "0" );
			if ( companyInfo.qbClassExports != null )
				jo.put( "WARHSNAME", companyInfo.qbClassExports );

			addItems( order.lineItems, jo, till );
			addCustomer( order.customer, jo );
			
			jo.put( "BOOKNUM", String.valueOf(order.receiptNumber) );
			jo.put( "LOADCODE", "0005" );

			return addPritInterfaceSubform( jo.toString() );
		} 
		catch (Exception e) 
		{
			output(e);
		}
		return "";
	}	
	
	/**
	 * Builds a 0008 document with items and customer but no CASHNAME and no payments. The till is
	 * taken from the sale transaction that the report query finds for this receipt.
	 */
	public String createRemoteDeliveryNote( Order order )
	{
		output( "\nPriority Integration - Adding Invoice number " + order.receiptNumber );

		JSONObject jo = new JSONObject();
		
		TransactionReportOptions trop = new TransactionReportOptions();
		// Searches a window of one second either side of the invoice time: an invoice at t
		// milliseconds matches transactions from t-1000 to t+1000. If the report is empty, get(0)
		// throws to the caller.
		trop.fromDate = new Timestamp( order.dateInvoiced.getTime() - 1000 );
		trop.thruDate = new Timestamp( order.dateInvoiced.getTime() + 1000 );
		trop.invoiceNumber = order.receiptNumber;
		Transaction transaction = (Transaction)core.getTransactionReportData( trop ).get( 0 );

		Till till = core.getTillByName( transaction.till );
		
		try 
		{
			jo.put( "DOCDATE", invoiceDateFormat.format( order.dateInvoiced ) );
			jo.put( "STATDES", "טיוטא" );
			jo.put( "CURCODE", "" );
			jo.put( "BRANCHNAME", "" );
			jo.put( "LOCNAME", "0" );
			if ( companyInfo.qbClassExports != null )
				jo.put( "WARHSNAME", companyInfo.qbClassExports );

			addItems( order.lineItems, jo, till );
			addCustomer( order.customer, jo );
			
			jo.put( "BOOKNUM", String.valueOf(order.receiptNumber) );
			jo.put( "LOADCODE", "0008" );
			
			return addPritInterfaceSubform( jo.toString() );
		} 
		catch (Exception e) 
		{
			output(e);
		}
		return "";
	}
	
	/**
	 * Builds a 0007 document with payments and customer only, so no till lookup is needed.
	 */
	public String createRemoteOrderPayment( Order order )
	{
		output( "\nPriority Integration - Adding Invoice number " + order.receiptNumber );

		JSONObject jo = new JSONObject();

		try 
		{
			jo.put( "DOCDATE", invoiceDateFormat.format( order.dateInvoiced ) );
			jo.put( "CASHNAME", companyInfo.tenderSummaryAcct );
			jo.put( "STATDES", "טיוטא" );
			jo.put( "CURCODE", "" );
			jo.put( "BRANCHNAME", "" );
			jo.put( "LOCNAME", "0" );
			if ( companyInfo.qbClassExports != null )
				jo.put( "WARHSNAME", companyInfo.qbClassExports );
			
			addPayments( order.tenderings, jo );
			addCustomer( order.customer, jo );
			
			jo.put( "BOOKNUM", String.valueOf(order.receiptNumber) );
			jo.put( "LOADCODE", "0007" );
			
			return addPritInterfaceSubform( jo.toString() );
		} 
		catch (Exception e) 
		{
			output(e);
		}
		return "";
	}	

	/**
	 * Builds a full 0001 document with items, payments and customer. Like the accounts-receivable
	 * builder, it needs at least one tender for the till lookup.
	 */
	public String createRemoteOrder( Order order )
	{
		output( "\nPriority Integration - Adding Invoice number " + order.receiptNumber );

		JSONObject jo = new JSONObject();

		Tender tender = (Tender)order.tenderings.get( 0 );
		Till till = core.getTillByName( tender.till );
		
		try 
		{
			jo.put( "DOCDATE", invoiceDateFormat.format( order.dateInvoiced ) );
			jo.put( "CASHNAME", companyInfo.tenderSummaryAcct );
			jo.put( "STATDES", "טיוטא" );
			jo.put( "CURCODE", "" );
			jo.put( "BRANCHNAME", "" );
			jo.put( "LOCNAME", "0" );
			if ( companyInfo.qbClassExports != null )
				jo.put( "WARHSNAME", companyInfo.qbClassExports );

			addItems( order.lineItems, jo, till );
			addPayments( order.tenderings, jo );
			addCustomer( order.customer, jo );
			
			jo.put( "BOOKNUM", String.valueOf(order.receiptNumber) );
			jo.put( "LOADCODE", "0001" );

			return addPritInterfaceSubform( jo.toString() );
		} 
		catch (Exception e) 
		{
			output(e);
		}
		return "";
	}	
	
	
	/**
	 * Adds one PRIT_DOCLINE_SUBFORM row per line item. PARTNAME is the item's accounting code, or
	 * the line's itemId when that code is empty. An exception on any line ends the loop before the
	 * subform is attached to jo.
	 */
	private void addItems( Vector lineItems, JSONObject jo, Till till )
	{

		try 
		{
			JSONArray subForm = new JSONArray();

			int size = lineItems.size();
			for ( int i = 0; i < size; i++ )
			{
				JSONObject item = new JSONObject();
				LineItem li = (LineItem)lineItems.get( i );
				Item it = core.getItemByCode( li.itemId );
				String partName = it.accountingCode;
				if ( partName == null || partName.isEmpty() )
					partName = li.itemId;
				item.put("PARTNAME" , partName );
				item.put("QUANT" , li.quantity );
				// Truncates toward zero at two decimals: 12.349 becomes 1234 and then 12.34, and
				// -3.456 becomes -3.45.
				long price = (long)(li.vatGross * 100);
				double rounded = (price / 100.0);
				item.put("TOTPRICE" , rounded );
				item.put( "COSTCNAME", till.glDepartment );
				subForm.put( item );
			}
			jo.put("PRIT_DOCLINE_SUBFORM", subForm );
		}
		catch( Exception e )
		{
			output( e );
		}
		
	}
	
	/**
	 * Sorts tenders by their tender-code type. "P" and "X" amounts are summed as cash, "$" tenders
	 * go to the check subform PRIT_LOADPAY2_SUBFORM, and every other type becomes a row in
	 * PRIT_LOADPAY_SUBFORM.
	 */
	private void addPayments( Vector tenders, JSONObject jo )
	{
		JSONArray subForm = null;
		JSONArray checkForm = null;
		try
		{
			subForm = new JSONArray();
			checkForm = new JSONArray();
			
		int size = tenders.size();
		double cash = 0.0;
		
		for ( int i = 0; i < size; i++ )
		{
			Tender tdr = (Tender)tenders.get( i );
			
			TenderCode tc = core.getTenderCode( tdr.code );
			boolean isCheck = tc.tenderType.equals( "$" );
			// Multiplying by 100 and dividing back leaves a plain running sum: tenders of 50 and
			// -20 leave cash at 30.
			if ( tc.tenderType.equals( "P" ) || tc.tenderType.equals( "X" ) )
				cash = ((cash * 100) + (tdr.amount * 100)) / 100;
			else if ( !isCheck && !tc.tenderType.equals( "X" ) )
			{
				JSONObject payment = new JSONObject();
				// Only "D" tenders get card details from the receipt print data.
				if ( ( tc.tenderType.equals( "D" ) ) )
				{
					// Only the last four characters of the card number are kept, behind twelve
					// asterisks. A shorter or missing receipt value is kept as it is.
					String cardNumber = getCreditCardDetail(tdr.responseData, "מספר");
					int numLength = cardNumber.length();
					cardNumber = "************" + cardNumber.substring(Math.max(0, numLength - 4), numLength);
					
					payment.put( "CARDNUM",  cardNumber );
					// PAYMENTNUM is added only when the receipt value parses as an integer: "3"
					// gives 3, while an empty or non-numeric value adds nothing.
					cardNumber = getCreditCardDetail( tdr.responseData, "NumberPayments");
					try 
					{
						int payments = Integer.valueOf(cardNumber);
						payment.put("PAYMENTNUM", payments);
					} 
					catch (NumberFormatException e) 
					{
					}	
								
				}   
				payment.put( "PAYTYPE" , tc.glAccount  );
				payment.put( "QPRICE" , tdr.amount );
				subForm.put( payment );
			}
			else if ( isCheck )
			{
				JSONObject payment = new JSONObject();
				Hashtable elements = getCheckDetails( tdr.responseData );
				
				// check date is entered as ddmmyy
				String PAYDATE = (String)elements.get( "CheckDate" );
				// Slashes are removed first, so both "dd/mm/yy" and "ddmmyy" become "20yy-mm-dd".
				// If CheckDate is absent or shorter than six characters, the exception reaches the
				// outer catch and neither subform is attached.
				PAYDATE = PAYDATE.replaceAll( "/", "");
				String day = PAYDATE.substring(0, 2);
				String month = PAYDATE.substring(2, 4);
				String year = PAYDATE.substring( 4, 6);
				String fullYear = "20" + year;
				payment.put( "PAYDATE", fullYear + "-" + month + "-" + day );
				
				String BANK, BANKBRANCH, PAYACCOUNT, CARDNUM;
				
				BANK = (String)elements.get( "BankNumber" );
				if ( BANK != null && !BANK.isEmpty() )
					payment.put( "BANK", BANK );
				BANKBRANCH = (String)elements.get( "BranchNumber" );
				if ( BANKBRANCH != null && !BANKBRANCH.isEmpty() )
					payment.put( "BANKBRANCH", BANKBRANCH );
				PAYACCOUNT = (String)elements.get( "AccountNumber" );
				if ( PAYACCOUNT != null && !PAYACCOUNT.isEmpty() )
					payment.put( "PAYACCOUNT", PAYACCOUNT );
				CARDNUM = (String)elements.get( "CheckNumber" );
				if ( CARDNUM != null && !CARDNUM.isEmpty() )
					payment.put( "CARDNUM", CARDNUM );
				
				payment.put( "QPRICE" , tdr.amount );
				payment.put( "PAYTYPE" , tc.glAccount );
				checkForm.put( payment );
			}
		}
		// A positive cash total goes into SUM1 with CASHEXCEPTFLAG "Y". A negative total, such as
		// a refund of -20, becomes a payment row with type "01". A zero total adds nothing.
		if ( cash > 0.0 )
		{
			jo.put( "SUM1", cash );
			jo.put( "CASHEXCEPTFLAG", "Y" );
		}
		else if(cash < 0.0)
		{
			JSONObject payment = new JSONObject();

			payment.put("PAYTYPE", "01");
			payment.put( "PAYMENTNUM", 1);
			payment.put("QPRICE", cash);
			subForm.put( payment );		
		}
		
			// Both subforms are attached even when empty, as long as no exception occurred above.
			jo.put("PRIT_LOADPAY_SUBFORM", subForm);
			jo.put("PRIT_LOADPAY2_SUBFORM", checkForm);	
		}
		catch (Exception e)
		{
			output(e);
		}
	}
	
	/**
	 * A null customer gets the fixed cash-customer code and description. Otherwise it writes the
	 * same customer fields and note subform that createOrder writes for account sales.
	 */
	private void addCustomer( Customer customer, JSONObject jo )
	{
		try
		{
		if ( customer == null )
		{
			jo.put("SHAREDCUST", "לקוחמזדמן" );
			jo.put("CUSTDES", "לקוח מזדמן");
		}
		else
		{
			jo.put("SHAREDCUST", customer.code );
			String firstName = customer.first.trim();
			String firstMiddle = firstName + ((customer.middle.trim().isEmpty()) ? "" : (" " + customer.middle.trim()));
			String first5 = firstMiddle + ((customer.last.trim().isEmpty()) ? "" : (" " + customer.last.trim()));
			
			jo.put( "CUSTDES",  first5  );
			jo.put( "FIRMNAME", customer.companyName );
			jo.put( "ADDRESS", customer.address1 );
			jo.put( "ADDRESS2", customer.address2 );
			jo.put( "CITY", customer.city );
			jo.put( "PHONE1", customer.phone.replaceAll("[^\\d.]", "") );
			jo.put( "EMAIL", customer.email );
			jo.put( "ZIP", customer.zip );
			jo.put( "PHONE2", customer.fax );
			
			if ( !customer.note.isEmpty() )
			{
				JSONArray subForm = new JSONArray();
				JSONObject text = new JSONObject();
				text.put("TEXT" , customer.note );
				subForm.put( text );
				jo.put("PRIT_CUSTTEXT_SUBFORM", subForm );		
			}
		}
		}
		catch( Exception e )
		{
			output(e);
		}
	}
	
	/**
	 * Reads the five TenderField elements, each holding a FieldName and a FieldData. Names are
	 * compared case-insensitively with the core's localized literals and stored under fixed
	 * English keys. Unmatched names are dropped, and a repeated name keeps the later field's data.
	 */
	private Hashtable getCheckDetails( String data )
	{
		String[] fields = { Utility.getElement("TenderField1", data), Utility.getElement("TenderField2", data), 
				            Utility.getElement("TenderField3", data), Utility.getElement("TenderField4", data),
				            Utility.getElement("TenderField5", data) };
		Hashtable result = new Hashtable();
		
		for ( int i = 0; i < 5; i++ )
		{
			String fieldName = Utility.getElement("FieldName", fields[i] );
			
			if ( fieldName.equalsIgnoreCase( core.getLiteral( "BankNumber" ) ) )
				result.put( "BankNumber", Utility.getElement("FieldData", fields[i] ) );
			
			else if ( fieldName.equalsIgnoreCase(core.getLiteral("BranchNumber") ) )
				result.put( "BranchNumber", Utility.getElement("FieldData", fields[i] ) );
			
			else if ( fieldName.equalsIgnoreCase( core.getLiteral("AccountNumber") ) )
				result.put( "AccountNumber", Utility.getElement("FieldData", fields[i] ) );
			
			else if ( fieldName.equalsIgnoreCase( core.getLiteral("CheckNumber") ) )
				result.put( "CheckNumber", Utility.getElement("FieldData", fields[i] ) );
			
			else if ( fieldName.equalsIgnoreCase( core.getLiteral("CheckDate") ) )
				result.put( "CheckDate", Utility.getElement("FieldData", fields[i] ) );
			
		}
		return result;
	}		

	/**
	 * Returns the ReceiptField of the first receipt line whose ReceiptLabel equals property
	 * exactly, or "" when no line matches.
	 */
	private String getCreditCardDetail( String printData, String property )
	{
		String value = "";
		String data = Utility.getElement("PrintData", printData);
		Vector rcptLines = Utility.getElementList("ReceiptLine", data);
		int size = rcptLines.size();
		for ( int i = 0; i < size; i++ )
		{
			String line = (String)rcptLines.get( i );
			if ( Utility.getElement("ReceiptLabel", line).equals(property))
			{
				value = Utility.getElement("ReceiptField", line);
				break;
			}
		}
		return value;
	}

	private boolean updateInventory( Order order )
	{
		output( "\nPriority Integration - Updating Inventory for Order Id " + order.orderId );

		JSONObject jo = new JSONObject();
		
		try 
		{
			jo.put( "LOADCODE", "0004" );
				
				int lli = order.lineItems.size();
				for ( int i = 0; i < lli; i++ )
				{
					LineItem li = (LineItem)order.lineItems.get( i );
					Item item = core.getItemByCode(li.itemId);

					jo.put("", item.code );
					jo.put("", item.onHand );
					jo.put("", companyInfo.qbClassExports );
	
				}
					
			return isSuccess( sendQuery( "{query}", addPritInterfaceSubform( jo.toString() ) ) );
		} 
		catch (Exception e) 
		{
			output(e);
			return false;
		}	
	}
	
	// inserts the interface subform before the closing brace of the JSON object
	private String addPritInterfaceSubform( String jo )
	{
		StringBuffer sb = new StringBuffer( jo );
		// Inserts before the last character, the closing brace: {"A":1} becomes
		// {"A":1,"PRIT_INTERFACE_SUBFORM": [{"EXECUTE":"Y"}]}. Every caller puts LOADCODE into the
		// object first, so the leading comma follows a field.
		return sb.insert( jo.length() - 1, ",\"PRIT_INTERFACE_SUBFORM\": [{\"EXECUTE\":\"Y\"}]").toString();		
	}


	/**
	 * Exceptions go only to the file logger, even when debug is off.
	 */
	public void output( Exception e )
	{
		logger.log( e );
	}

	/**
	 * Always prints to standard output. In debug mode it also logs the text and echoes it to the
	 * core console.
	 */
	public void output( String string )
	{
		System.out.println(string);
		if ( debug )
		{
			logger.log( string );
			// Only the console copy is cut to 1000 characters, and the logged copy stays whole.
			if ( string.length() > 1000 )
			{
				string = string.substring( 0, 1000 );
			}
			core.input( string );
		}
	}

	/**
	 * True while any import or batch export is running. In debug mode it also logs the flags and
	 * the names of this method and its caller.
	 */
	@Override
	public boolean checkExistingRequest()
	{
		if ( debug )
		{
			String msg = "importingInventory " + importingInventory + "\r\n";
				msg += 	"importingCustomers " + importingCustomers + "\r\n";
				msg += "exportingSales " + exportingSales + "\r\n";
			core.input( msg );
			statusLogger.log( "checkExistingRequest", "", msg );
			
			
			String m = "Entering Method " + Thread.currentThread().getStackTrace()[1].getMethodName() + " called from " + Thread.currentThread().getStackTrace()[2].getMethodName();
			statusLogger.log( "checkExistingRequest", "", m );
		}
		return importingInventory || importingCustomers || exportingSales;
	}

	/**
	 * These interface operations are not supported here and report false.
	 */
	public boolean isDisableCustomerBalance() { return false; }
	public boolean importEmployees( boolean isManual ) { return false; }
	/**
	 * Tests only its own flag, so it can run alongside a customer import or a sales export. The
	 * Started status is logged before that test.
	 */
	public boolean importInventory()
	{
		System.out.println("Import Items");
		logger.log("Import Items");
		statusLogger.log(core.getLiteral("ImportItems"), "Started", core.getLiteral("Import Items Started"));
		if (importingInventory)
			return false;

		importingInventory = true;

		boolean imported = false;
		
		// Excludes parts marked PRIT_NOTFORSALECASH 'Y' and expands pack, counter and balance
		// subforms. getItems needs LOGCOUNTERS_SUBFORM in each row.
		JSONArray ja = sendQuery( "LOGPART?$filter=PRIT_NOTFORSALECASH ne 'Y'&$select=PARTNAME,PARTDES,PRIT_PARTCASHREGDES,BARCODE,FTCODE,FTNAME,FAMILYNAME,FAMILYDES,PUNITNAME,PRIT_PUNITDES,PRIT_NOTFORSALECASH,BASEPLPRICE,SPEC1,SPEC2,SERNFLAG,STATDES,PRIT_TAXGROUPCODE,PRIT_PACKCODE,PRIT_PACKNAME,INACTIVE&$expand=PARTPACK_SUBFORM($select=PACKCODE,PACKNAME),LOGCOUNTERS_SUBFORM($select=BALANCE,DIFF),PRIT_PARTBALANCE_SUBFORM", null );


		// An empty reply counts as failure, so nothing is saved when the query returns no rows.
		imported = isSuccess( ja );
		if ( imported )
		{
			POSDataContainer items2 = getItems( ja );
			if (items2 != null)
				core.saveAllItems( items2, true );
		}
		
		importingInventory = false;
		return imported;
	}

	/**
	 * Unlike importInventory, this refuses to start while any import or export is running.
	 */
	public boolean importCustomers()
	{
		output( "Requesting Customers..." );
		if ( checkExistingRequest() )
			return false;
		importingCustomers = true;
		JSONArray ja = sendQuery( "CUSTOMERS?$select=CUSTNAME,CUSTDES,PRIT_FIRMNAME,PHONE,FAX,EMAIL,ADDRESS,ADDRESS2,ADDRESS3,STATEA,ZIP,PRIT_BALANCE3,PRIT_CODE,PRIT_OBLIGO_DIFF,PRIT_OBCODE,STATDES,CTYPECODE&$expand=CUSTOMERSTEXT_SUBFORM", null );
		boolean imported = isSuccess( ja );
		if ( imported )
		{
			POSDataContainer dc = getCustomers( ja );
			if ( dc != null )
				core.saveAllCustomers( dc );
		}
		importingCustomers = false;
		return imported;
	}

	/**
	 * Converts each customer row into a Customer marked uploaded. A malformed row is logged and
	 * skipped, and the loop goes on with the next one.
	 */
	private POSDataContainer getCustomers( JSONArray ja )
	{
		POSDataContainer dc = new POSDataContainer();
		
		
		int size = ja.length();
		JSONObject jo = null;
		for ( int i = 0; i < size; i++ )
		{
			try 
			{
				jo = (JSONObject)ja.get( i );
				if ( optString( jo, "CUSTNAME" ).equals( cashCustomerId ) )
					continue;
				Customer cus = new Customer();
			
				cus.code = optString( jo, "CUSTNAME" );
				// CUSTDES fills both contact and first name, and STATEA below fills the city.
				cus.contact = cus.first = optString( jo, "CUSTDES" );
				cus.companyName = optString( jo, "PRIT_FIRMNAME" );
				cus.phone = optString( jo, "PHONE" );
				cus.email = optString( jo, "EMAIL" );
				cus.address1 = optString( jo, "ADDRESS" );
				cus.address2 = optString( jo, "ADDRESS2" );
				cus.city = optString( jo, "STATEA" );
				cus.zip = optString( jo, "ZIP" );
				cus.fax = optString( jo, "FAX" );
				// optDouble yields NaN when the key is absent.
				cus.balance = jo.optDouble( "PRIT_BALANCE3" );
				cus.creditLimit = jo.optDouble( "PRIT_OBLIGO_DIFF" );
				cus.type = optString( jo, "CTYPECODE" );
				cus.uploaded = true;
				dc.add( cus );
			}
			catch ( JSONException e )
			{
				output( "Error importing customer" );
				if ( jo != null )
					output( jo.toString() );
				output( e );

			}
		}
		return dc;
		
	}
	
	/**
	 * Looks up the fixed cash-customer code. If no record comes back, it posts a 3141 load
	 * document to create one. cashCustomerId stays empty in that case until a later call finds the
	 * record.
	 */
	private void getCashCustomerId()
	{
		if ( debug )
			core.input("Priority Integrator: Getting Cash Customer Id...");
		try 
		{
			JSONArray ja = sendQuery( "CUSTOMERS?$filter=CUSTNAME eq 'לקוחמזדמן'", null);

			cashCustomerId = "";
			if ( ja.length() > 0 )
			{
				JSONObject jo = ja.getJSONObject( 0 );
				cashCustomerId = jo.optString( "CUSTNAME" );
			}
			
			if ( cashCustomerId.isEmpty() )
			{
				// create the cash customer through the load interface
				JSONObject jo = new JSONObject();
				jo.put("LOADCODE", "3141" );
				jo.put("SHAREDCUST", "לקוחמזדמן");
				jo.put("CUSTDES", "לקוח מזדמן");
				sendQuery( "PRIT_LOADDOC", addPritInterfaceSubform( jo.toString() ) );
			}
		}	 
		catch ( JSONException e )
		{
			output( "Priority Integrator: Error Getting Cash Customer Id" );
			output( e );
		}
	}

	/**
	 * Turns catalog rows into Items, updating an existing item when one is found and creating one
	 * otherwise. A JSON error on a row stops the loop, and the items built so far are returned.
	 */
	private POSDataContainer getItems( JSONArray ja )
	{
		POSDataContainer vItems = new POSDataContainer();
		
		int size = ja.length();
		
		JSONObject item = null;
		for ( int i = 0; i < size; i++ )
		{
			try
			{
				item = (JSONObject)ja.get( i );
				
				// Matching tries the barcode first and falls back to PARTNAME, so an item stored
				// under its barcode is still found.
				String barCode = optString( item, "BARCODE", null );
				String PARTNAME = item.optString( "PARTNAME" );
				Item _item = null;
				if ( barCode != null )
					_item = core.getItemByCode(  barCode );
				if ( _item == null )
					_item = core.getItemByCode( PARTNAME );
				boolean add = false;
				if ( _item == null )
				{
					add = true;
					_item = new Item();
				}
				_item.imported = true;
				_item.changed = true;
				_item.updated = new Timestamp(new Date().getTime());
				
				// Codes are set only on new items: the barcode becomes the POS code when present,
				// and PARTNAME is always the accounting code.
				if ( add )
				{
					if ( barCode != null && !barCode.isEmpty() )
					{
						_item.code = barCode;
						_item.accountingCode = PARTNAME;
					}
					else
					{
						_item.accountingCode = PARTNAME;
						_item.code = PARTNAME;
					}
				}
					
				_item.description = item.optString( "PARTDES", "" );
				
				_item.alternateDescription = optString(item, "PRIT_PARTCASHREGDES");
				if ( _item.alternateDescription.isEmpty() )
					_item.alternateDescription = _item.description;
				
				_item.inactive = item.optString( "INACTIVE" ).equals( "Y" );
				_item.itemCategory = optString(item, "FTNAME");
				
				_item.type = item.optString( "FAMILYDES", "" );
				if ( item.has( "COST" ) )
					_item.cost = item.optDouble( "COST" );
				
				// getJSONArray throws when the row lacks this subform, which ends the import loop
				// at that row.
				JSONArray quantities = item.getJSONArray( "LOGCOUNTERS_SUBFORM" );
				if ( quantities != null && quantities.length() > 0 )
				{
					JSONObject jo = quantities.getJSONObject( 0 );
					_item.onHand = jo.optDouble( "DIFF" );
				}
				
				_item.scale = item.optBoolean( "SPEC1" );
				// A missing SPEC2 defaults to true, so noDiscount is set only when SPEC2 is
				// present and false.
				_item.noDiscount = !item.optBoolean( "SPEC2", true );
				
				// Tax group "999" selects the first VAT code literal, and every other group
				// selects the second.
				_item.vatCode = ( item.optString( "PRIT_TAXGROUPCODE" ).equals( "999" ) ) ? "פטור" : "מעמ";
				
				if ( itemPriceUpdate || add )
				{
					double price = item.optDouble( "BASEPLPRICE" );
					
					// All six price levels get the same base price list value, which is NaN when
					// BASEPLPRICE is absent.
					_item.price5 = _item.price4 = _item.price3 = _item.price2 = _item.price1 = _item.price = price;
				}
				// onHand comes from the first counter's DIFF, while quantity comes from its
				// BALANCE through getInventory.
				_item.quantity = getInventory( item );
				vItems.add( _item );
			}
			catch ( JSONException e )
			{
				output( "Error importing item" );
				if ( item != null )
					output( item.toString() );
				output( e );
				break;
			}
		}
		return vItems;	
	}
	
	/**
	 * Returns BALANCE of the first LOGCOUNTERS_SUBFORM entry. It returns 0.0 when the subform is
	 * empty or missing, and NaN when the entry lacks BALANCE.
	 */
	private double getInventory( JSONObject jo )
	{
		try
		{
			JSONArray quantities = jo.getJSONArray( "LOGCOUNTERS_SUBFORM" );
			
			if ( quantities.length() > 0 )
			{
				JSONObject quantity = (JSONObject)quantities.get( 0 );
				return quantity.optDouble( "BALANCE" );
			}
		}
		catch ( JSONException e )
		{
			output( "Error getting inventory" );
			output( jo.toString() );
		}
		return 0.0;
	}

	/**
	 * In live mode it only starts the live export and returns true, so no batch thread runs.
	 * Otherwise it returns false while anything is busy, and true once the batch thread has
	 * started.
	 */
	public boolean exportSales(int seqnum, String till, boolean forceExport)
	{
		if ( liveAccounting )
		{
			exportLiveAccountingUpdate();
			return true;
		}
		
		System.out.println("Export Sales");
		logger.log( "Exporting Sales" );
		statusLogger.log(core.getLiteral( "ExportSales" ), "Started", core.getLiteral( "Export Sales Started, Sequence:" ) + " " + seqnum + ", " + core.getLiteral( "Till:" ) + " " + till );

		if ( checkExistingRequest() )
			return false;

		if (exportingSales)
			return false;

		exportingSales = true;
		
		// The flag is set before the thread starts, and the thread clears it in its finally block
		// even if the export throws.
		new ExportSalesThread( seqnum, till, forceExport ).start();
		return true;
	}

	private String getApVersion()
	{
		return decimal.format( core.getApVersion() );
	}
	/**
	 * Runs prepareSalesExport off the caller's thread, passing exceptions to the core and always
	 * clearing exportingSales when finished.
	 */
	private class ExportSalesThread extends Thread
	{
		private int sequence;
		private String till;
		private boolean noDelay;
		
		public ExportSalesThread( int sequence, String till, boolean noDelay )
		{
			this.sequence = sequence;
			this.till = till;
			this.noDelay = noDelay;
		}
		
		public void run()
		{
			try 
			{
				prepareSalesExport( sequence, till, noDelay );
			} 
			catch ( Exception e )
			{
				handleException( e );
			}
			finally
			{
				exportingSales = false;
			}
		}
	}

	public boolean exportItemReceipts( Vector invoiceList )
	{
		return false;
	}

	public String[] getIdAndSecret( String notused )
	{
		return null;
	}

	public String getEncryptKey() { return null; }
	public Vector getCompanyInfoList() { return null; }
	public void processHostAccountingRequest( String invoiceData, String fileName ){}
	public void processHostAccountingResponse( String statusMessage, String invoiceData ){}
	public boolean exportItemAdjustments( AdjustmentSession session ) { return false; }
	public boolean exportNewItems() { return false; }
	public void setSiteName( String siteName ){}
	public boolean exportTimes( ArrayList timeClockRecords ) { return false; }
	public void importReset(){}
	
	/**
	 * Sends every live-accounting order since the start date as one or more load documents. It
	 * stamps each order with the current time once all of its documents are accepted.
	 */
	class ExportLiveThread extends Thread
	{
		public ExportLiveThread()
		{
		}
		
		public void run()
		{
			// The check and the set happen under one lock, so a second thread started meanwhile
			// returns at once.
			synchronized ( ZenveRelPriorityIntegrator.this )
			{
				if ( isExportingLive )
					return;
				isExportingLive = true;
			}
			try
			{
				core.input("Priority Integration: Starting Export Live..." );
				companyInfo = core.getCompanySetup();
				POSDataContainer orders = core.getLiveAccountingUpdateOrders( liveAccountingStartDate );
				int orderSize = orders.size();
				int exportCount = 0;
				for ( int i = 0; i < orderSize; i++ )
				{
					Order order = (Order)orders.get( i );
					// Orders that carry an original invoice number above zero are skipped.
					if ( order.originalInvoiceNumber > 0 )
						continue;
					try
					{
						boolean accountsReceivable = false;
						boolean hasRefund = false;
						boolean hasPayments = false;
						boolean sentSuccess = true;
						double totalCash = 0.0;
						
						int tSize = order.tenderings.size();
						
						for ( int j = 0; j < tSize; j++ )
						{
							Tender tender = (Tender)order.tenderings.get( j );
							// Void tenders are skipped here but still count in tSize below.
							if ( tender.status.equals( "V" ) )
								continue;
							if ( tender.type.equals( "A" ) )
							{
								accountsReceivable = true;
								String sending = createRemoteOrderAccountsReceivable(order);
								JSONArray ja = sendQuery( "PRIT_LOADDOC", sending );
								// sentSuccess stays false from the first rejected document onward,
								// while the remaining documents for the order are still sent.
								if ( sentSuccess && isSuccess( ja ) )
									sentSuccess = true;
								else
									sentSuccess = false;
							}
							else if ( tender.type.equals( "Y" ) )
							{
								hasPayments = true;
								String sending = createRemoteOrderPayment( order );
								JSONArray ja = sendQuery( "PRIT_LOADDOC", sending );
								if ( sentSuccess && isSuccess( ja ) )
									sentSuccess = true;
								else
									sentSuccess = false;
							}
							else if ( tender.amount < 0.0 && tender.type.equals( "P" ) && !tender.status.equals( "X" ))
							{
								hasRefund = true;
								String sending = createRemoteOrderAccountsReceivable(order);
								JSONArray ja = sendQuery( "PRIT_LOADDOC", sending );
								if ( sentSuccess && isSuccess( ja ) )
									sentSuccess = true;
								else
									sentSuccess = false;
							}
							else
								totalCash += tender.amount;
						}
							
							// An "A" tender of 80 plus a cash tender of 20 gives an
							// accounts-receivable document and then this payment document. No 0001
							// document follows, because accountsReceivable is set.
							if ( ( accountsReceivable && tSize > 1 ) || hasRefund )
							{
								String sending = createRemoteOrderPayment( order );
								JSONArray ja = sendQuery( "PRIT_LOADDOC", sending );
								if ( sentSuccess && isSuccess( ja ) )
									sentSuccess = true;
								else
									sentSuccess = false;
							}
							// A full 0001 document is built only for orders with positive cash and
							// no account, "Y" or refund tender. For example, a single "P" tender
							// of 100 gives one 0001 document.
							if ( !hasPayments && !accountsReceivable && !hasRefund && totalCash > 0.0 )
							{
								String sending = createRemoteOrder( order );
								JSONArray ja = sendQuery( "PRIT_LOADDOC", sending );
								if ( sentSuccess && isSuccess( ja ) )
									sentSuccess = true;
								else
									sentSuccess = false;
								
							}
						
						// A delivery note also goes out when there are no tenders or cash sums to
						// zero. For example, an order with only an "A" tender of 80 sends both the
						// accounts-receivable document and a delivery note.
						if ( tSize == 0 || totalCash == 0.0 )
						{
							String sending = createRemoteDeliveryNote( order );
							JSONArray ja = sendQuery( "PRIT_LOADDOC", sending );
							if ( sentSuccess && isSuccess( ja ) )
								sentSuccess = true;
							else
								sentSuccess = false;
						}
						if ( sentSuccess )
						{
							java.util.Date date= new java.util.Date();
							Timestamp timestamp = new Timestamp(date.getTime());
							// Records the export time for the order only when every document for
							// it was accepted.
							core.updateLiveAccountingTimeStamp( order.orderNumber, timestamp );
							output( "Priority Integrator: invoice " + order.receiptNumber + " exported successfully." );
							exportCount++;
						}
						else
							output( "Priority Integrator: error exporting invoice " + order.receiptNumber );
					}
					catch ( Exception e )
					{
						output( "Priority Integrator: Error exporting invoice " + order.receiptNumber );
						output( e );
					}
				}
				core.input("Total Exported " + exportCount + " Orders." );
			}
			catch ( Exception e )
			{
				output( e );
			}
			finally
			{
				isExportingLive = false;
			}
		}
	}
	
	public void disconnectAuth()
	{
	}
		
	/**
	 * An interrupted sleep is passed to the core through handleException.
	 */
	private void pause( long length )
	{
		try { Thread.sleep( length ); } 
		catch( Exception e ) { handleException( e ); }
	}
	
	/**
	 * Passes the exception to the core's raiseException.
	 */
	public void handleException( Exception e )
	{
		core.raiseException( e );
	}

	/**
	 * Returns "" when the key is missing or JSON null, or when reading it throws.
	 */
	private String optString( JSONObject jo, String title )
	{
		String value = "";
		try
		{
			if ( !jo.isNull( title ) )
				value = jo.getString( title );
		}
		catch ( JSONException e )
		{
			output( e );
		}
		return value;
	}

	/**
	 * Works like the two-argument form but falls back to defaultValue. getItems passes null so a
	 * missing barcode can be told apart from an empty one.
	 */
	private String optString( JSONObject jo, String title, String defaultValue )
	{
		String value = defaultValue;
		try
		{
			if ( !jo.isNull( title ) )
				value = jo.getString( title );
		}
		catch ( JSONException e )
		{
			output( e );
		}
		return value;
	}
	
	private void createJournal()
	{
	}

}
