/*
 * Connects the point-of-sale server core to the Rivhit online accounting API: it imports items and
 * customers from Rivhit and exports sales as Rivhit documents and receipts. initialize reads the
 * parameters, then loads lookup tables from the core and from Rivhit that the request builders
 * read later, and registers the integrator with the core only when a token was given. Every remote
 * call goes through sendQuery, which posts JSON with the token added and waits two seconds after
 * each call. Sales go out either per till sequence on an ExportSalesThread, which merges sales
 * that need no document of their own into one summary document, or, with LiveAccounting on, per
 * order on an ExportLiveThread. Busy flags keep the imports and the till export from overlapping.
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
import QuasaLix.Transaction;
import QuasaLix.User;
import QuasaLix.ValueAddedTax;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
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
import org.json.JSONObject;

/**
 * Interface methods this integrator does not serve, from importReset to exportItemAdjustments, are
 * empty or return null, false or an empty array.
 */
public class ZenveRelRivhitIntegrator implements ServerObject, VallaNorBase {
	/**
	 * Formats bruto_price_nis and the application version with at least two integer digits and one
	 * to three decimals, so 5.5 becomes 05.5 and 123.4567 becomes 123.457.
	 */
	private final DecimalFormat decimal = new DecimalFormat("00.0##");
	private final DecimalFormat decimalPercent = new DecimalFormat("00.0%");
	/**
	 * issue_date values and the Document.List date filters are written day/month/year; the time
	 * format below gives 24-hour hours:minutes for issue_time.
	 */
	private final SimpleDateFormat invoiceDateFormat = new SimpleDateFormat("dd/MM/yyyy");
	private final SimpleDateFormat invoiceTimeFormat = new SimpleDateFormat("HH:mm");
	/**
	 * Lower bound handed to core.getLiveAccountingUpdateOrders; parsed from the StartDate
	 * parameter, or set to the moment of parsing when that parameter is missing or malformed.
	 */
	private Timestamp liveAccountingStartDate;
	private String tillSequence;
	private POSDataContainer tenderCodes;
	/**
	 * Accumulator for sales that get no document of their own: each prepare... method starts with
	 * a new one, getSummaryLineItem and getSummaryTender add rows to it, and it is sent as one
	 * type 2 document on the cash customer. summaryLine and summaryTender below only hold the last
	 * row touched.
	 */
	private Transaction summaryTransaction;
	private LineItem summaryLine;
	private Tender summaryTender;
	/**
	 * Query names such as Item.List are appended to this directly, so a ServerUrl override must
	 * end with the separator those names expect.
	 */
	private String baseUrl = "https://api.rivhit.co.il/online/RivhitOnlineAPI.svc/";
	/**
	 * Added as api_token to each POST body in sendQuery and removed again right after the body is
	 * written.
	 */
	private String token = "";
	/**
	 * Rivhit customer_id used by addCustomer whenever a request has no POS customer; stays 0 if
	 * getCashCustomerId could neither find nor create the cash customer.
	 */
	private int cashCustomerId;
	/**
	 * Maps each POS vat code to the Rivhit item that carries its summarized amount; filled only
	 * when SummarizeItemsByVat is on at initialize, and summerizeLinesByVatCode needs an entry for
	 * every vat code it meets.
	 */
	private Hashtable vatSummaryItems;
	
	/**
	 * Sent as send_mail on the documents built by createOrder.
	 */
	private boolean emailInvoice;
	private boolean debug = false;
	private boolean verbose = false;
	/**
	 * Busy flags read by checkExistingRequest; each job sets its flag at the start and clears it
	 * when it ends.
	 */
	private boolean importingInventory = false;
	private boolean importingCustomers = false;
	private boolean exportingSales = false;
	private boolean exportingItems = false;
	/**
	 * Volatile because ExportLiveThread instances read and set it; they check and set it under the
	 * integrator's lock so one live export runs at a time.
	 */
	private volatile boolean isExportingLive = false;
	private boolean summarizeAllCashSales = false;
	private boolean itemPriceUpdate = false;
	private boolean liveAccounting = false;
	private boolean createCustomers = false;
	private boolean createItems = false;
	private boolean summarizeItemsByVat = false;
	private boolean hasExportError = false;
	private ServerCore core;
	private String siteName;
	private CompanySetupInfo companyInfo;
	/**
	 * Storage name to Rivhit storage_id, looked up with companyInfo.qbClassExports when documents
	 * and item lines are built.
	 */
	private Hashtable storageList = new Hashtable();
	private Hashtable documentTypeList = new Hashtable();
	/**
	 * Site name to Rivhit project_id; every document builder except createRemoteOrderPayment adds
	 * project_id only when companyInfo.siteName is a key.
	 */
	private Hashtable projectList;
	/**
	 * Rivhit customer_type id, as an Integer, to type name; getCustomers stores the name on each
	 * customer and importCustomers reads the name of type 60.
	 */
	private Hashtable customerTypeList;
	/**
	 * POS vat code to rate in percent, read by addItems to take VAT out of originalPrice.
	 */
	private Hashtable vatRates = new Hashtable();
	/**
	 * Cleared only when updateParameters finds no token; initialize then does not register the
	 * integrator with the core.
	 */
	private boolean paramsValid = true;
	private boolean importedItemsVatNotIncluded;
	private VallaNorLogger logger;
	/**
	 * Rivhit item_group_id whose items are imported as inactive; 0, the default, turns the rule
	 * off because only positive codes are compared.
	 */
	private int inactiveGroupCode;
	/**
	 * When true, imported item codes come from item_part_num instead of barcode.
	 */
	private boolean useCatalogNum = false;
	private IntegratorStatusLogger statusLogger;
	
	
	@Override
	public int getType() {
		return RIVHITONLINE;
	}

	@Override
	public void initialize(ServerCore core, Hashtable params)
	{

		this.core = core;
		logger = VallaNorLogger.getInstance(getApVersion());
		statusLogger = new IntegratorStatusLogger(core);
		// The API's address (Rivhit's own unless the module sets ServerUrl).
		if (params.get("ServerUrl") != null)
			baseUrl = (String) params.get("ServerUrl");
		pause(500);
		// Parameters are read before the lookups below because debug decides their console output
		// and summarizeItemsByVat decides whether VAT summary items are fetched.
		updateParameters(params);
		
		siteName = core.getSiteName();
		// Each remote lookup fills a table that the request builders read later; a failed lookup
		// only logs and leaves its table empty, so the integrator can still start, for example
		// with no project ids.
		getVatRates();
		getCashCustomerId();
		if (summarizeItemsByVat)
			getVatSummaryItemIds();
		getProjectList();
		getStorageList();
		getCustomerTypeList();
		
		if (paramsValid) {
			core.setIntegratorHandler(this);
			core.input(core.getLiteral("\nRivhit Integrator started...\n"));
		} 
		else
			core.input(core.getLiteral("\nRivhit Integrator NOT started\n"));
	}

	/**
	 * Reads the module parameters into the flag fields. Each call overwrites the flags it reads,
	 * except CreateCustomer and CreateItems, which can only be switched on, and InactiveGroupCode,
	 * which keeps its old value when the new one does not parse.
	 */
	@Override
	public void updateParameters(Hashtable params) {
		String value = (String) params.get("Token");
		token = value;
		// Without a token the method returns here: paramsValid turns false and every flag below
		// keeps its current value.
		if(token == null || token.length() == 0) {
			paramsValid = false;
			output("Rivhit Integrator: Error, token not found.");
			
			return;
		}
		
		// ItemUpdate is accepted in either capitalisation and, unlike the other flags, defaults to
		// true, so imports overwrite prices unless it is set to false.
		value = (String) params.get("ItemUpdate");
		if (value == null || value.length() == 0)
			value = (String) params.get("itemUpdate");
		if (value != null && value.length() != 0)
			itemPriceUpdate = Boolean.parseBoolean(value);
		else itemPriceUpdate = true;
		
		value = (String) params.get("SummarizeAllCashSales");
		if(value != null && value.length() != 0)
			summarizeAllCashSales = Boolean.parseBoolean(value);
		else summarizeAllCashSales = false;
		
		value = (String) params.get("SummarizeItemsByVat");
		if(value != null && value.length() != 0)
			summarizeItemsByVat = Boolean.parseBoolean(value);
		else summarizeItemsByVat = false;
		
		value = (String) params.get("CreateCustomer");
		if(value != null && value.equalsIgnoreCase("true"))
			createCustomers = true;
		
		value = (String) params.get("CreateItems");
		if(value != null && value.equalsIgnoreCase("true"))
			createItems = true;
		
		value = (String) params.get("Debug");
		if (value != null && value.length() != 0)
			debug = Boolean.parseBoolean(value);
		else debug = false;
		
		value = (String) params.get("Verbose");
		if (value != null && value.length() != 0)
			verbose = Boolean.parseBoolean(value);
		else verbose = false;
		
		value = (String) params.get("StartDate");
		try {
			// StartDate is read as eight digits ddMMyyyy: characters 0-1 day, 2-3 month, 4-7 year.
			// Calendar months start at 0, hence month - 1. A missing, short or non-numeric value
			// throws and falls back to the current time.
			int day = Integer.valueOf(value.substring(0, 2));
			int month = Integer.valueOf(value.substring(2, 4));
			int year = Integer.valueOf(value.substring(4, 8));
			
			Calendar cal = new GregorianCalendar(year, month - 1, day);
			liveAccountingStartDate = new Timestamp(cal.getTimeInMillis());
			
		} catch (Exception e) {
			output("Rivhit Integrator: Error, StartDate not found.");
			
			Calendar cal = Calendar.getInstance();
			liveAccountingStartDate = new Timestamp(cal.getTimeInMillis());
		}
		output("Rivhit Integrator: StartDate " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(liveAccountingStartDate));
		
		value = (String) params.get("LiveAccounting");
		if(value != null && value.length() != 0)
			liveAccounting = Boolean.parseBoolean(value);
		else liveAccounting = false;
		
		value = (String) params.get("EmailInvoice");
		if(value != null && value.length() != 0)
			emailInvoice = Boolean.parseBoolean(value);
		else emailInvoice = false;
		
		value = (String) params.get("ImportItemsWithoutVat");
		if(value != null && value.length() != 0)
			importedItemsVatNotIncluded = Boolean.parseBoolean(value);
		else importedItemsVatNotIncluded = false;
		
		value = (String) params.get("UseCatalogNum");
		if(value != null && value.length() != 0)
			useCatalogNum = Boolean.parseBoolean(value);
		else useCatalogNum = false;
		
		value = (String) params.get("InactiveGroupCode");
		if(value != null && value.length() > 0)
			try {
				inactiveGroupCode = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				output("Rivhit Integrator: Inactive Group Code not found.");
			}
		
		// ActionLogLimit defaults to 100 and falls back to 100 when it does not parse.
		value = (String) params.get("ActionLogLimit");
		int limit = 100;
		if(value != null)
			try {
				limit = Integer.valueOf(value);
			} catch (Exception e) {
				limit = 100;
			}
		statusLogger.setActionLogLimit(limit);
		
		core.input(core.getLiteral("\nRivhit Integrator Parameters updated.\n"));
	}

	/**
	 * Sends one call to the API: a non-null requestBody makes it a POST of that JSON plus
	 * api_token, a null body a GET. It returns the parsed reply on 200 or 201, null on any other
	 * status, and an empty JSONObject when anything throws, including a reply that is not JSON.
	 * Callers that check only for null therefore still reach their getJSONObject("data") failure
	 * path on an empty object.
	 */
	public JSONObject sendQuery(String query, JSONObject requestBody)
	{
		try {	
			// Only spaces and apostrophes are percent-encoded; the query names used in this class
			// are plain dotted words.
			query = query.replace(" ", "%20").replace("'", "%27");
			
			URL apiEndpoint = new URL(baseUrl + query);
			// Passing null managers to init gives the platform's default key and trust managers
			// for the TLS 1.2 connection.
			SSLContext sc = SSLContext.getInstance("TLSv1.2");
			sc.init(null, null, null);
			JSONObject jsonResponse = null;
			
			boolean requesting = true;
			String response = "";
			
			HttpsURLConnection conn = null;

			SSLSocketFactory factory = sc.getSocketFactory();
			
			// Every branch below leaves the loop on the first pass: 200/201 breaks, 401 breaks,
			// and any other status sets requesting false, so each call makes one request.
			while(requesting) {
				conn = (HttpsURLConnection) apiEndpoint.openConnection();
				conn.setSSLSocketFactory(factory);
				conn.setRequestProperty("Content-Type", "application/json");
				
				if(requestBody !=  null) {
					if(verbose) {
						output("Request: "+ query);
						output(requestBody.toString());
					}
					// The token is placed in the body only for the write; the verbose logging
					// above prints the body before it is added.
					requestBody.put("api_token", token);
					String postData = requestBody.toString();
					
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Accept", "*/*");
					
					OutputStream os = conn.getOutputStream();
					os.write(postData.getBytes("UTF-8"));
					os.close();
					
					// keep the token out of requests that are written to the log later
					requestBody.remove("api_token");
				} else conn.setRequestMethod("GET");
					
		        StringBuilder sb = new StringBuilder();
		        BufferedReader br = null;
				
				int responseCode = conn.getResponseCode();
				if(responseCode == 200 || responseCode == 201) {
					br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
		            
					String responseLine = null;
		            while ((responseLine = br.readLine()) != null)
		                sb.append(responseLine + "\n");
		            br.close();
		            
		            response = response + (sb.toString());
		            
		            if(verbose) {
						output("Response:");
						output(response);
					}
		            					
		            jsonResponse = new JSONObject(response);
		            
		            responseLine = null;
		            break;
		        }
				else if (responseCode == 401) {
		        	// Bad credentials are reported and give null; the reply body is not read.
		        	output("Rivhit Integrator: Credentials Invalid");
		        	
		        	requesting = false;
		        	break;
				} else {
					// Other statuses give null; the error body is always read but printed only
					// with Debug on.
					output("" + conn.getResponseMessage());
					
					br = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "utf-8"));
					
					String responseLine = null;
					while ((responseLine = br.readLine()) != null)
						sb.append(responseLine + "\n");
					br.close();
					
					responseLine = null;
					if(debug)
						output("\n" + sb.toString());
					
					requesting = false;
				}
				if(response != null && !response.isEmpty())
					break;
				
			}
			// Every call that does not throw waits two seconds before returning, so a sale that
			// needs several requests costs at least two seconds per request.
			pause(2000);
			return jsonResponse;
		} catch (Exception e) {
			logger.log(e);
			e.printStackTrace();
			return new JSONObject();
		}
	}
	
	/**
	 * Console and logger get the full text; the core display gets at most the first 1000
	 * characters, so a long JSON reply is cut there.
	 */
	@Override
	public void output(String value)
	{
		System.out.println(value);
		logger.log(value);		
		String message = value.length() > 1000? value.substring(0, 1000) : value;
		core.input(message);
	}

	/**
	 * Reports a running item import, customer import or till export; a running live export is not
	 * counted, so it can overlap with these.
	 */
	@Override
	public boolean checkExistingRequest() {
		return importingInventory || importingCustomers
				|| exportingSales;
	}
	
	/**
	 * Fetches Item.List, converts it with getItems and saves it through the core, with the busy
	 * flag set for the duration. The Started status is logged before the busy check, so a refused
	 * call still shows as started; the result is true whenever the call was not refused, even if
	 * the import failed.
	 */
	@Override
	public boolean importInventory() {
		System.out.println("Import Items");
		logger.log("Import Items");
		statusLogger.log(core.getLiteral("ImportItems"), "Started", core.getLiteral("Import Items Started"));
		if (checkExistingRequest())
			return false;

		importingInventory = true;

		companyInfo = core.getCompanySetup();
		
		try {
			JSONObject result = sendQuery("Item.List", new JSONObject());
			POSDataContainer items = getItems(result.getJSONObject("data"));
			core.saveAllItems(items, true);
			statusLogger.log(core.getLiteral("ImportItems"), "Completed", core.getLiteral("Import Items Completed. Total itmes saved: ") + items.size());
		} catch (Exception e) {
			output("Error importing items.");
			logger.log(e);
			e.printStackTrace();
		}
		importingInventory = false;
		
		return true;
	}

	/**
	 * Imports Rivhit customers, then links POS users to them: a user found by the first name of a
	 * customer of type 60 gets that customer's code as serverId, which addItems later sends as
	 * agent_id in live accounting. Any failure makes the result false, including a missing type 60
	 * when customers exist; customers saved before it stay saved.
	 */
	@Override
	public boolean importCustomers() {
		System.out.println("requesting Customers");
		logger.log("Requesting Customers");
		
		if (checkExistingRequest())
			return false;
				
		boolean success = true;
		try {
			importingCustomers = true;
			JSONObject result = sendQuery("Customer.List", new JSONObject());
			POSDataContainer data = getCustomers(result.getJSONObject("data"));
			
			if (data != null) {
				core.saveAllCustomers(data);
				statusLogger.log(core.getLiteral("ImportCustomers"), "Completed", core.getLiteral("Import Customers Completed. Total customers saved: ") + data.size());
			}
			
			POSDataContainer users = core.getUserList();
			int size = data.size();
			// customerTypeList keys are Integers from getInt, so the autoboxed 60 finds the entry.
			String customerType = (String) customerTypeList.get(60);
			
			for(int i = 0; i < size; i++) {
				Customer cm = (Customer) data.get(i);
				
				if(customerType.equals(cm.type)) {
					User user = core.getUser(cm.first);
					if(user != null) {
						int index = users.indexOf(user);
						user.serverId = Integer.parseInt(cm.code);
						users.set(index, user);
					}
				}
			}
			
			core.updateUsers(users);
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		importingCustomers = false;

		return success;
	}

	/**
	 * With LiveAccounting on, sequence and till are ignored, the live export thread is started and
	 * true is returned at once. Otherwise the export runs on an ExportSalesThread and true only
	 * means it was started; false means another import or export holds its flag.
	 */
	@Override
	public boolean exportSales(int sequence, String till,boolean restartingSession) {
		if(liveAccounting) {
			exportLiveAccountingUpdate();
			return true;
		} else {
			System.out.println("Export Sales");
			logger.log("Exporting Sales");
			statusLogger.log(core.getLiteral("ExportSales"), "Started", core.getLiteral("Export Sales Started, Sequence:") + " " + sequence + ", " + core.getLiteral("Till:") + " " +till);
			if (checkExistingRequest())
				return false;
			
			if (exportingSales)
				return false;
			exportingSales = true;
			
			ExportSalesThread exportThread = new ExportSalesThread(sequence, till, restartingSession);
			exportThread.start();
			
			return true;
		}
	}
	
	/**
	 * Runs one till-sequence export off the caller's thread; the finally block clears
	 * exportingSales even after an exception, so a failed run does not block later exports.
	 */
	private class ExportSalesThread extends Thread {
		private int sequence;
		private String till;
		private boolean isResend;
		
		public ExportSalesThread(int sequence, String till, boolean isResend) {
			this.sequence = sequence;
			this.till = till;
			this.isResend = isResend;
		}
		
		@Override
		public void run() {
			try {
				if(summarizeItemsByVat)
					prepareSalesByVatTypeExport(sequence, till, isResend);
				else prepareSalesExport(sequence, till, isResend);
			} catch (Exception e) {
				handleException(e);
			} finally {
				exportingSales = false;
			}			
		}
	}
	
	/**
	 * Builds a Rivhit document or receipt request for a transaction.
	 * @param type
	 * 			1 - Accounts Receivable
	 * 			2 - document with items and payments
	 * 			3 - Refund Receipt
	 * 			4 - delivery document
	 */
	private JSONObject createOrder(Transaction trans, Reset reset, boolean noCustomer, boolean summarized, boolean includeItems, boolean includePayment, int type)
	{
		// includeItems alone gives a document of items, includePayment alone a receipt, and both a
		// document carrying items and payments. noCustomer and summarized together decide the
		// customer, and an error part-way returns whatever was put so far.
		JSONObject order = null;
		
		output("\nRivhit Integration - Adding Invoice for Transaction " + trans.transaction);
		order = new JSONObject();
		
		try {
			// A payments-only request is marked with receipt_type; anything with items gets
			// document_type plus the VAT and item-creation settings.
			if (!includeItems && includePayment)
				order.put("receipt_type", type);
			else {
				order.put("document_type", type);
				order.put("price_include_vat", false);
				order.put("create_items", createItems);
			}
			// Reference, date and time come from the POS session (reset), not from the
			// transaction, so every document of one sequence shares them.
			order.put("reference", reset.sequence);
			order.put("digital_signature", true);
			order.put("create_customer", createCustomers);
			order.put("issue_date", invoiceDateFormat.format(reset.start));
			order.put("issue_time", invoiceTimeFormat.format(reset.start));
			order.put("send_mail", emailInvoice);
			
			if(projectList.containsKey(companyInfo.siteName)) {
				int projectId = (Integer) projectList.get(companyInfo.siteName);
				order.put("project_id", projectId);
			}
			// The lists are copied into Vectors because addItems and addPayments take Vectors; the
			// copies are shallow, so addItems still changes the transaction's own LineItem
			// objects.
			if (includeItems)
				addItems(new Vector(trans.lineItems), order, trans.server);
			if(includePayment)
				addPayments(new Vector(trans.tendering), order);
			
			// The POS customer is used only when noCustomer is false and either
			// SummarizeAllCashSales is off or summarized is true; otherwise the cash customer is
			// used. Example: with SummarizeAllCashSales on, a Y-tender receipt built with
			// summarized true keeps its customer, while a delivery document built with summarized
			// false goes to the cash customer.
			if(!noCustomer && (!summarizeAllCashSales || summarized)) {
				Customer customer = core.getCustomerByCode(trans.customerCode);
				addCustomer(customer, order);
			} else {
				Customer customer = null;
				addCustomer(customer, order);
			}
		} catch (Exception e) {
			logger.log(e);
			e.printStackTrace();
		}
		return order;
	}
	
	/**
	 * Finds the summary row for the same itemId at exactly the same price, or appends a new row
	 * with zero amounts; the caller adds the amounts. Example: one item sold twice at 10.00 and
	 * once at 9.00 gives two rows, of quantity 2 and quantity 1.
	 */
	private LineItem getSummaryLineItem(LineItem line) {
		LineItem summaryLine = null;
		int size = summaryTransaction.lineItems.size();

		for (int i = 0; i < size; i++) {
			LineItem sLine = (LineItem) summaryTransaction.lineItems.get(i);
			if(sLine.itemId.equals(line.itemId) 
					&& sLine.price == line.price) {
				summaryLine = sLine;
				break;
			}
		}
		if (summaryLine == null) {
			summaryLine = new LineItem();
			summaryLine.itemId = line.itemId;
			summaryLine.itemName = line.itemName;
			summaryLine.itemDescription = line.itemDescription;
			summaryLine.price = line.price;
			summaryLine.taxCode = line.taxCode;

			summaryTransaction.lineItems.add(summaryLine);
		}
		return summaryLine;
	}
	
	/**
	 * Finds the summary tender with the same code or appends one with a zero amount; tenders merge
	 * by code only, so one code with different descriptions becomes one row carrying the first
	 * description.
	 */
	private Tender getSummaryTender(Tender tender) {
		Tender summaryTender = null;
		int size = summaryTransaction.tendering.size();

		for (int i = 0; i < size; i++) {
			Tender sTender = (Tender) summaryTransaction.tendering.get(i);
			if(sTender.code.equals(tender.code)) {
				summaryTender = sTender;
				break;
			}
		}
		if (summaryTender == null) {
			summaryTender = new Tender();
			summaryTender.code = tender.code;
			summaryTender.description = tender.description;
			summaryTender.glAccountNumber = tender.glAccountNumber;

			summaryTransaction.tendering.add(summaryTender);
		}
		return summaryTender;
	}
	
	/**
	 * Converts one till sequence into documents: refunds are sent at once, zero-total and
	 * tender-specific sales are queued, and sales that need no document of their own are merged
	 * into summaryTransaction. The summary is sent first, then the queue, all to Document.New, and
	 * only those replies decide the Completed or Failed status. The result is false on every path.
	 */
	public boolean prepareSalesExport(int sequence, String till,boolean restartingSession) {		
		core.input(core.getLiteral("\nRivhit Integrator - Starting Sales Export"));
		tillSequence = till + sequence;
		companyInfo = core.getCompanySetup();
		core.getCompany();
		ArrayList orders = new ArrayList();
		POSDataContainer sales = null;
		Tender tender = null;
		TenderCode tenderCode;
		LineItem line = null;
		JSONObject invoice;
		Reset reset = core.getReset(till, sequence);
		
		//variables needed for summarize sales option
		summaryTransaction = new Transaction();
		Transaction trans = null;
		// set when an error while handling a lookup failure skips the conversion
		boolean aborted = false;

		try {
			logger.log("get export sales transactions from the db"); 
			sales = core.getExportSales(sequence, till);

		} catch (Exception e) {
			// A message containing Missing ends the export with a pointer to the Missing log. A
			// null message throws inside this check and sets aborted; any other message leaves
			// sales null, so the conversion fails and the export ends as having no sales records.
			try {
				if (e.getMessage().contains("Missing")) {
					sales = null;				
			
					core.input(core.getLiteral("\nRivhit Integrator - Missing items/customers, export aborted (see Missing"
							+ till + sequence + ".log file)"));
					statusLogger.log(core.getLiteral("ExportSales"), "Failed", core.getLiteral("Missing items/customers, Export Sales aborted...") + "(see Missing" + till + sequence + ".log file)");
					return false;
				}
			} catch (Exception er) {
				handleException(er);
				aborted = true;
			}

		}

		if (!aborted) {
			try {
				tenderCodes = core.getTenderCodesList();
			} catch (Exception e) {
				try {
					if (e.getMessage().contains("Missing")) {
						core.input(core.getLiteral("\nRivhit Integrator - Missing items/customers, export aborted (see Missing")
								+ till + sequence + core.getLiteral(".log file)"));
						statusLogger.log(core.getLiteral("ExportSales"), "Failed", core.getLiteral("Missing items/customers, Export Sales aborted...") + "(see Missing" + till + sequence + ".log file)");
						return false;
					}
				} catch (Exception er) {
					handleException(er);
					aborted = true;
				}

			}
		}
		if (!aborted) {
			try {
				logger.log("starting to convert sales");
				int tenderHits = 0;

				int size = sales.size();
				for (int i = 0; i < size; i++) {

					trans = (Transaction) sales.get(i);

					// A null or empty customer code marks a sale without a customer; such sales
					// can still be merged into the summary.
					boolean noCustomer = trans.customerCode == null || trans.customerCode.isEmpty();

					logger.log("processing transaction :" + trans.invoice);
					// Totals within 0.0001 of zero count as zero, which absorbs floating-point
					// remainders. A refund is sent at once as a type 3 document of items on its
					// customer, then a receipt of its payments; these two replies are not checked,
					// so they never affect the final status.
					if (trans.total < -.0001) {
						//If transaction is a refund
						//Add receipt and document
						invoice = createOrder(trans, reset, false, true, true, false, 3);
						sendQuery("Document.New", invoice);					
						//Add payment for the return, use account receivable
						invoice = createOrder(trans, reset, noCustomer, false, false, true, 1);
						sendQuery("Receipt.New", invoice);
					} else if (trans.total > -.0001 && trans.total < .0001) {
						orders.add(createOrder(trans, reset, false, false, true, false, 4));
					} else {
						// Each tender is classified by its tender code's type: A queues a type 1
						// document of items without payments, Y a payments-only request, and H, U,
						// T or W a delivery document; any other type adds nothing here. The flags
						// and the Y count then decide what else the sale needs.
						tenderHits = 0;
						int size1 = trans.tendering.size();
						boolean hasProForma = false;
						boolean hasDelivery = false;
						for (int l = 0; l < size1; l++) {
							tender = (Tender) trans.tendering.get(l);
		
							tenderCode = core.getTenderCode(tender.code);
							
							if (tenderCode.tenderType.equals("A")) {
								orders.add(createOrder(trans, reset, noCustomer, true, true, false, 1));
								hasProForma = true;
							} else if (tenderCode.tenderType.equals("Y")) {
								orders.add(createOrder(trans, reset, noCustomer, true, false, true, 1));
								tenderHits++;
							} else if (tenderCode.tenderType.equalsIgnoreCase("H")
									|| tenderCode.tenderType.equalsIgnoreCase("U")
									|| tenderCode.tenderType.equalsIgnoreCase("T")
									|| tenderCode.tenderType.equalsIgnoreCase("W")) {
								orders.add(createOrder(trans, reset, false, false, true, false, 4));
								hasDelivery = true;
							}
						}
						// An A tender beside other tenders also gets a payments-only request;
						// addPayments drops X, Y and A tenders, so it carries only the other
						// amounts. Example: A for 60 and cash for 40 gives the type 1 document
						// with the items and a request with the 40 cash payment.
						if(hasProForma && size1 > 1)
							orders.add(createOrder(trans, reset, noCustomer, hasProForma, false, true, 1));
						// A sale with a customer gets its own documents, unless
						// SummarizeAllCashSales is on and the sale has no A tender. Everything
						// else without a Y, A or delivery tender is folded into the summary below.
						if(!noCustomer && (!summarizeAllCashSales || hasProForma)) {
							// A customer sale with no Y or A tender gets one type 2 document with
							// items and payments, even when a delivery tender already queued a
							// delivery document.
							if(tenderHits <= 0 && !hasProForma)
								orders.add(createOrder(trans, reset, noCustomer, hasProForma, true, true, 2));
							
						} else if(tenderHits <= 0 && !hasProForma && !hasDelivery) {
							// The sale's total, its non-voided lines merged by item and price, and
							// its non-voided tenders merged by code are added to
							// summaryTransaction.
							summaryTransaction.total+=trans.total;
							int lineSize = trans.lineItems.size();
							for(int x = 0; x < lineSize; x++) {
								line = (LineItem) trans.lineItems.get(x);
								if(line.status.equals("V"))
									continue;
								
								summaryLine = getSummaryLineItem(line);
								summaryLine.vatGross += line.vatGross;
								summaryLine.total += line.total;
								summaryLine.quantity += line.quantity;
								summaryLine.vatTax1 += line.vatTax1;
								summaryLine.vatTax2 += line.vatTax2;
							}
							for(int k = 0; k < size1; k++) {
								Tender trend = (Tender) trans.tendering.get(k);
								if(trend.status.equals("V"))
									continue;
								summaryTender = getSummaryTender(trend);
								summaryTender.amount += trend.amount;
							}
						}
					}
				}
				
			} catch (Exception e) {
				handleException(e);
			}
		}

		// Sending happens only when there were sales; an empty or failed fetch ends here as having
		// no records.
		if (sales != null && sales.size() != 0) {
			
			core.input(core.getLiteral("\nRivhit Integrator - Exporting Sales for Till " + till + " Sequence " + sequence));
			
			boolean allSent = true;
			// The summary goes first, as one type 2 document with items and payments on the cash
			// customer because it is built with noCustomer true; its reply sets allSent, and each
			// later rejection only clears it.
			if(summaryTransaction.lineItems.size() > 0) {
				invoice = createOrder(summaryTransaction, reset, true, false, true, true, 2);
				allSent = isSuccess(sendQuery("Document.New", invoice), invoice);
			}
			
			int size = orders.size();
			for (int i = 0; i < size; i++) {
				invoice = (JSONObject) orders.get(i);
				if(!isSuccess(sendQuery("Document.New", invoice), invoice))
					allSent = false;
			}

			core.input(core.getLiteral("\nRivhit Integrator - Finished Sales Export for Till " + till + " Sequence " + sequence));
			
			if(allSent)
				statusLogger.log(core.getLiteral("ExportSales"), "Completed", core.getLiteral("Completed, Export Sales for Sequence:") + " " + sequence + ", " + core.getLiteral("Till:") + " " +till);
			else
				statusLogger.log(core.getLiteral("ExportSales"), "Failed", core.getLiteral("Documents not accepted, Export Sales for Sequence:") + " " + sequence + ", " + core.getLiteral("Till:") + " " +till);

		} else {
			core.input(core.getLiteral("\nRivhit Integrator - No sales records found to export"));
			statusLogger.log(core.getLiteral("ExportSales"), "Failed", core.getLiteral("No sales records found to export, Export Sales aborted..."));
			return false;
		}
		
		return false;
	}
	
	/**
	 * Same export as prepareSalesExport, except that merged sales become one line per vat code,
	 * A-tender sales get a type 1 document whose lines are also merged by vat code, and receipts
	 * go to Receipt.New after all documents. createOrder gets noCustomer false for every per-sale
	 * request here, there is no separate refund branch, and the result is false on every path.
	 */
	public boolean prepareSalesByVatTypeExport(int sequence, String till,boolean restartingSession) {		
		core.input(core.getLiteral("\nRivhit Integrator - Starting Sales By Vat Type Export"));
		tillSequence = till + sequence;
		companyInfo = core.getCompanySetup();
		
		POSDataContainer sales = null;
		Transaction trans = null;
		JSONObject invoice;
		Tender tender = null;
		Reset reset = core.getReset(till, sequence);
		//variable needed for summarize sales option
		summaryTransaction = new Transaction();
		ArrayList invoices = new ArrayList();
		ArrayList receipts = new ArrayList();
		
		Hashtable lineItems = new Hashtable();
		boolean delivered = false;
		boolean paid = false;
		boolean invoiced = false;
		// set when an error while handling a lookup failure skips the conversion
		boolean aborted = false;

		try {
			logger.log("get export sales transactions from the db");
			sales = core.getExportSales(sequence, till);

		} catch (Exception e) {
			try {
				if (e.getMessage().contains("Missing")) {
					sales = null;

					core.input(core.getLiteral("\nRivhit Integrator - Missing items/customers, export aborted (see Missing"
							+ till + sequence + ".log file)"));
					statusLogger.log(core.getLiteral("ExportSales"), "Failed", core.getLiteral("Missing items/customers, Export Sales aborted...") + "(see Missing" + till + sequence + ".log file)");
					return false;
				}
			} catch (Exception er) {
				handleException(er);
				aborted = true;
			}
			// Any exception that did not end the export leaves no sales, so the run ends as having
			// no records.
			sales = null;
		}

		if (!aborted) {
			try {
				tenderCodes = core.getTenderCodesList();
			} catch (Exception e) {
				try {
					if (e.getMessage().contains("Missing")) {
						core.input(core.getLiteral("\nRivhit Integrator - Missing items/customers, export aborted (see Missing")
								+ till + sequence + core.getLiteral(".log file)"));
						statusLogger.log(core.getLiteral("ExportSales"), "Failed", core.getLiteral("Missing items/customers, Export Sales aborted...") + "(see Missing" + till + sequence + ".log file)");
						return false;
					}
				} catch (Exception er) {
					handleException(er);
					aborted = true;
				}
			}
		}

		if (!aborted) {
			try {
				logger.log("starting to convert sales");
				
				int size = sales != null ? sales.size() : 0;
				
				for (int i = 0; i < size; i++) {
					
					trans = (Transaction) sales.get(i);
					int tsize = trans.tendering.size();
					
					delivered = false;
					paid = false;
					invoiced = false;
					
					// A zero total gets a delivery document of items only; its tenders are not
					// examined.
					if (trans.total > -.0001 && trans.total < .0001) {
						
						invoice = createOrder(trans, reset, false, false, true, false, 4);
						invoices.add(invoice);
					} else {
						for (int x = 0; x < tsize; x++) {
							tender = (Tender) trans.tendering.get(x);
							TenderCode tCode = core.getTenderCode(tender.code);
							if(!tCode.tenderType.equals("A")) {
								if(tCode.tenderType.equals("Y")) {
									// Y queues a payments-only receipt built with summarized true;
									// H, U, T and W below queue a delivery document.
									receipts.add(createOrder(trans, reset, false, true, false, true, 1));
									paid = true;
								} else if (tCode.tenderType.equalsIgnoreCase("H")
										|| tCode.tenderType.equalsIgnoreCase("U")
										|| tCode.tenderType.equalsIgnoreCase("T")
										|| tCode.tenderType.equalsIgnoreCase("W")) {
									invoices.add(createOrder(trans, reset, false, false, true, false, 4));
									delivered = true;
								}
							} else {
								// An A tender gets a copy of the transaction, made through toXml
								// with both dates cleared and then set again on original and copy
								// as new Timestamps; a null dateInvoiced or dateEntered throws
								// here and ends the conversion for the rest of the sequence.
								Date date  = trans.dateInvoiced;
								Date delDate  = trans.dateEntered;
								
								trans.dateInvoiced = null;
								trans.dateEntered = null;
								Transaction summarizeTrans = new Transaction(trans.toXml());
								trans.dateInvoiced = new Timestamp(date.getTime());
								trans.dateEntered = new Timestamp(delDate.getTime());
								
								summarizeTrans.dateInvoiced = new Timestamp(date.getTime());
								summarizeTrans.dateEntered = new Timestamp(delDate.getTime());
								
								// The copy's lines are replaced by one line per vat code, so its
								// document lists summary items instead of products.
								Hashtable items = new Hashtable();
								summerizeLinesByVatCode(trans, items);
								summarizeTrans.lineItems = new ArrayList(items.values());
								
								invoices.add(createOrder(summarizeTrans, reset, false, true, true, false, 1));
								invoiced = true;
							}
						}
						// An A tender beside others also gets a receipt; addPayments drops X, Y
						// and A tenders, leaving the other payments.
						if(invoiced && tsize > 1)
							receipts.add(createOrder(trans, reset, false, true, false, true, 1));
						// A sale with no Y, A or delivery tender is merged: its non-voided tenders
						// by code, and its non-voided lines into the shared per-vat-code table
						// that becomes the summary's lines after the loop.
						if(!paid && !delivered && !invoiced) {
							for (int x = 0; x < tsize; x++) {
								tender = (Tender) trans.tendering.get(x);
								if(tender.status.equals("V"))
									continue;
								summaryTender = getSummaryTender(tender);
								summaryTender.amount += tender.amount;
							}
							summaryTransaction.total += trans.total;
							summerizeLinesByVatCode(trans, lineItems);
						}
					}
				}

				summaryTransaction.lineItems = new ArrayList(lineItems.values());

			} catch (Exception e) {
				handleException(e);
			}
		}

		if (sales != null && sales.size() != 0) {
			core.input(core.getLiteral("\nRivhit Integrator - Exporting Sales for Till " + till + " Sequence " + sequence));

			
			boolean allSent = true;
			// Order of sending: summary document, then queued documents, then receipts; each
			// rejected reply clears allSent.
			if(summaryTransaction.lineItems.size() > 0) {
				invoice = createOrder(summaryTransaction, reset, true, false, true, true, 2);
				allSent = isSuccess(sendQuery("Document.New", invoice), invoice);
			}
			
			int size = invoices.size();
			for (int i = 0; i < size; i++) {
				invoice = (JSONObject) invoices.get(i);
				if(!isSuccess(sendQuery("Document.New", invoice), invoice))
					allSent = false;
			}
			
			int size2 = receipts.size();
			for (int i = 0; i < size2; i++) {
				invoice = (JSONObject) receipts.get(i);
				if(!isSuccess(sendQuery("Receipt.New", invoice), invoice))
					allSent = false;
			}
			
			core.input(core.getLiteral("\nRivhit Integrator - Finished Sales Export for Till " + till + " Sequence " + sequence));
			if(allSent)
				statusLogger.log(core.getLiteral("ExportSales"), "Completed", core.getLiteral("Completed, Export Sales for Sequence:") + " " + sequence + ", " + core.getLiteral("Till:") + " " + till);
			else
				statusLogger.log(core.getLiteral("ExportSales"), "Failed", core.getLiteral("Documents not accepted, Export Sales for Sequence:") + " " + sequence + ", " + core.getLiteral("Till:") + " " + till);
		} else {
			core.input(core.getLiteral("\nRivhit Integrator - No sales records found to export"));
			statusLogger.log(core.getLiteral("ExportSales"), "Failed", core.getLiteral("No sales records found to export, Export Sales aborted..."));
		}
		
		return false;
	}
	
	/*
	 * Summarize the non-void lines of a transaction into one line per vat code,
	 * using the vat summary item of that code.
	 */
	private void summerizeLinesByVatCode(Transaction trans, Hashtable lineItems) {
		// Each vat code ends as one line of quantity 1, price equal to the summed vatGross and
		// total equal to the summed totals, under the Rivhit id from vatSummaryItems. Example: two
		// lines of one code with vatGross 11.70 and 5.85 give one line of price 17.55. A code
		// missing from vatSummaryItems throws when its line is made.
		LineItem line = null;
		
		int osize = trans.lineItems.size();
		for (int k = 0; k < osize; k++) {
			line = (LineItem) trans.lineItems.get(k);
			if(line.status.equals("V"))
				continue;
			LineItem lineItem = (LineItem) lineItems.get(line.taxCode);
			VatItem item = (VatItem) vatSummaryItems.get(line.taxCode);
			
			if(lineItem == null) {
				lineItem = new LineItem();
				lineItem.taxCode = line.taxCode;
				
				lineItem.itemId = "" + item.rivhitId;
				lineItem.itemDescription = item.itemName;
				lineItem.quantity = 1.0;
			}
			lineItem.price = lineItem.price + line.vatGross;
			lineItem.total = lineItem.total + line.total;
			
			lineItems.put(line.taxCode, lineItem);
		}
	}
	
	/**
	 * Starts a new ExportLiveThread on each call while LiveAccounting is on; a thread that finds
	 * another one running returns without doing anything.
	 */
	@Override
	public void exportLiveAccountingUpdate() {
		if(liveAccounting) {
			output("Rivhit Integration: Initializing Live Accounting...");
			ExportLiveThread exportThread = new ExportLiveThread();
			exportThread.start();
		}
	}
	
	/**
	 * Type 1 document of the order's items without payments, dated by order.dateInvoiced and
	 * tagged with the order number in both reference and order.
	 */
	private JSONObject createRemoteOrderAccountsReceivable(Order order)
	{
		JSONObject request = new JSONObject();
		try {
			request.put("document_type", 1);
			request.put("reference", order.orderNumber);
			request.put("price_include_vat", false);
			request.put("digital_signature", true);
			request.put("create_items", createItems);
			request.put("create_customer", createCustomers);
			request.put("issue_date", invoiceDateFormat.format(order.dateInvoiced));
			request.put("issue_time", invoiceTimeFormat.format(order.dateInvoiced));
			request.put("order", ""+order.orderNumber);
			
			if(projectList.containsKey(companyInfo.siteName)) {
				int projectId = (Integer) projectList.get(companyInfo.siteName);
				request.put("project_id", projectId);
			}
				
			addCustomer(order.customer, request);
			addItems(order.lineItems, request, order.user);

		} catch (Exception e) {
			output("Error Creating Order");
			logger.log(e);
		}
		return request;
	}
	
	/**
	 * Receipt of the order's payments only, with no items and no project_id; addPayments leaves
	 * out X, Y and A tenders.
	 */
	private JSONObject createRemoteOrderPayment(Order order)
	{
		JSONObject request = new JSONObject();
		
		try {
			request.put("receipt_type", 1);
			request.put("reference", order.orderNumber);
			request.put("create_customer", createCustomers);
			request.put("issue_date", invoiceDateFormat.format(order.dateInvoiced));
			request.put("issue_time", invoiceTimeFormat.format(order.dateInvoiced));
			
			addCustomer(order.customer, request);
			addPayments(order.tenderings, request);
		} catch (Exception e) {
			output("Error Creating Order");
			logger.log(e);
		}
		return request;
	}
	
	/**
	 * Type 2 document carrying both the items and the payments of the order.
	 */
	private JSONObject createRemoteOrder(Order order)
	{
		JSONObject request = new JSONObject();

		try {
			request.put("document_type", 2);
			request.put("reference", order.orderNumber);
			request.put("price_include_vat", false);
			request.put("digital_signature", true);
			request.put("create_items", createItems);
			request.put("order", ""+order.orderNumber);
			
			if(projectList.containsKey(companyInfo.siteName)) {
				int projectId = (Integer) projectList.get(companyInfo.siteName);
				request.put("project_id", projectId);
			}
			
			request.put("create_customer", createCustomers);
			request.put("issue_date", invoiceDateFormat.format(order.dateInvoiced));
			request.put("issue_time", invoiceTimeFormat.format(order.dateInvoiced));
			
			addCustomer(order.customer, request);
			addItems(order.lineItems, request, order.user);
			addPayments(order.tenderings, request);
			
		} catch (Exception e) {
			output("Error Creating Order");
			logger.log(e);
		}
		return request;
	}
	
	/**
	 * Builds a refund receipt with the returned lines sent as positive quantities.
	 */
	private JSONObject createRemoteRefundReceipt(Order order)
	{
		// The negation below changes the order's own LineItems, so anything reading them
		// afterwards sees positive quantities.
		JSONObject request = new JSONObject();
		
		try {
			request.put("document_type", 3);
			request.put("reference", order.orderNumber);
			request.put("price_include_vat", false);
			request.put("digital_signature", true);
			request.put("create_items", createItems);
			request.put("create_customer", createCustomers);
			request.put("issue_date", invoiceDateFormat.format(order.dateInvoiced));
			request.put("issue_time", invoiceTimeFormat.format(order.dateInvoiced));
			request.put("order", ""+order.orderNumber);
			
			if(projectList.containsKey(companyInfo.siteName)) {
				int projectId = (Integer) projectList.get(companyInfo.siteName);
				request.put("project_id", projectId);
			}
			addCustomer(order.customer, request);
			
			int size = order.lineItems.size();
			LineItem item;
			
			for (int i = 0; i < size; i++) {
				item = (LineItem) order.lineItems.get(i);
				
				if(item.status.equals("V"))
					continue;
				if(item.quantity < 0) {
					item.quantity = item.quantity * -1;
					item.changedQuantity = "Refund";//keeps addItems(...) from negating the quantity again
				}
			}
			addItems(order.lineItems, request, order.user);
			addPayments(order.tenderings, request);
		} catch (Exception e) {
			output("Error Creating Refund Receipt");
			logger.log(e);
		}
		return request;
	}
	
	/**
	 * Type 4 delivery document of items without payments; unlike the other builders it also sets
	 * storage_id on the document itself.
	 */
	private JSONObject createRemoteOrderDeliveryDocument(Order order)
	{
		JSONObject request = new JSONObject();

		try {
			request.put("document_type", 4);
			request.put("reference", order.orderNumber);
			request.put("price_include_vat", false);
			request.put("digital_signature", true);
			request.put("create_items", createItems);
			
			request.put("create_customer", createCustomers);
			request.put("issue_date", invoiceDateFormat.format(order.dateInvoiced));
			request.put("issue_time", invoiceTimeFormat.format(order.dateInvoiced));
			request.put("order", ""+order.orderNumber);
			
			if(projectList.containsKey(companyInfo.siteName)) {
				int projectId = (Integer) projectList.get(companyInfo.siteName);
				request.put("project_id", projectId);
			}
			
			// The storage is looked up by name from qbClassExports. addItems also sends that
			// storage on each line.
			if(storageList.containsKey(companyInfo.qbClassExports)) {
				int storageId = (Integer) storageList.get(companyInfo.qbClassExports);
				request.put("storage_id", storageId);
			}
			
			addCustomer(order.customer, request);
			addItems(order.lineItems, request, order.user);
			
		} catch (Exception e) {
			output("Error Creating Order");
			logger.log(e);
		}
		return request;
	}
	
	/**
	 * Fills the customer fields of a request. A null customer means the cash customer id.
	 * Otherwise a numeric contact is sent as customer_id, companyName takes the place of first and
	 * last name, blank fields are left out, and with CreateCustomer on a customer without a
	 * numeric contact is created first; when that creation fails, -1 is sent as customer_id.
	 */
	private void addCustomer(Customer customer, JSONObject order) {
		
		try {
			if (customer == null) {
				order.put("customer_id", cashCustomerId);
			} else {
				if (hasIntValue(customer.contact)) // this customer is in rivhit.
					order.put("customer_id", Integer.valueOf(customer.contact));
				
				if (customer.companyName != null && !customer.companyName.trim().isEmpty())
					order.put("last_name", customer.companyName);
				else {
					if (customer.last != null && !customer.last.trim().isEmpty())
						order.put("last_name", customer.last);
					if (customer.first != null && !customer.first.trim().isEmpty())
						order.put("first_name", customer.first);
				}
				if(customer.address1 != null && !customer.address1.trim().isEmpty())
					order.put("address", customer.address1);
				if(customer.city != null && !customer.city.trim().isEmpty())
					order.put("city", customer.city);
				if(customer.zip != null && !customer.zip.trim().isEmpty())
					order.put("zipcode", customer.zip);
				if (!hasIntValue(customer.contact) && createCustomers) { // customer is not in rivhit yet, create the customer.
					int customerId = createUpdateCustomer(customer, false);
					order.put("customer_id", customerId);
				}
			}
		} catch (Exception e) {
			output("Error Addding Customer");
			logger.log(e);
		}
	}
	
	/**
	 * Turns the non-voided, non-zero-quantity lines into the items array. In live accounting,
	 * discount lines stay out of the array and become one order-level percentage discount, and the
	 * named user's serverId is sent as agent_id. An error before the array is stored leaves items
	 * off the request.
	 */
	private void addItems(Vector items, JSONObject order, String user) {
		try {
			JSONObject item;
			JSONArray itemList = new JSONArray();
			LineItem lineItem;
			int size = items.size();

			double itemDiscountAmount = 0.00;
			double vatGrossAmount = 0.00;
			
			for (int i = 0; i < size; i++) {
				item = new JSONObject();
				lineItem = (LineItem) items.get(i);
					
				if (lineItem.status.equals("V"))
					continue;
				
				// Skipping zero quantities also keeps the price_nis division below from dividing
				// by zero.
				if (lineItem.quantity == 0)
					continue;
				
				// Outside live accounting discount lines are sent like any other item.
				if(lineItem.itemId.equalsIgnoreCase("DISC") || lineItem.itemId.equalsIgnoreCase("Discount")) {
					if(liveAccounting) {
						double amount = lineItem.status.equals("V") ? 0.00 : getItemDiscountAmount(lineItem);
						
						itemDiscountAmount+= amount * lineItem.quantity;
						continue;
					}
				}

				// The vatGross sum over the lines sent is the base of the order-level discount
				// percentage.
				vatGrossAmount = vatGrossAmount +  lineItem.vatGross;
				
				Item posItem = core.getItemByCode(lineItem.itemId);
				
				// In VAT-summary mode itemId already holds the Rivhit summary item id set by
				// summerizeLinesByVatCode. Otherwise accountingCode is sent, or the POS code when
				// it is blank, and only for items that came from an import.
				if(summarizeItemsByVat) 
					item.put("item_id", lineItem.itemId);
				else {
					String code = posItem.accountingCode;
					
					if(code == null || code.trim().isEmpty())
						code = posItem.code;
					if(posItem.imported && !code.equals("null"))//avoid imports with no code value
						item.put("item_id", code);
				}
				
				// A description is sent only when the line's text differs from the item's stored
				// description.
				if(!posItem.description.equals(lineItem.itemDescription))
					item.put("description", lineItem.itemDescription);
				
				// A negative total with a positive quantity becomes a negative quantity so
				// price_nis stays positive: total -20 with quantity 2 gives quantity -2 and price
				// 10. Lines marked Refund by createRemoteRefundReceipt keep their positive
				// quantity.
				if(lineItem.total < 0 && lineItem.quantity > 0 && !lineItem.changedQuantity.equals("Refund"))
					lineItem.quantity = lineItem.quantity * -1;
				item.put("quantity", lineItem.quantity);
				
				// The unit price is the line total divided by its quantity; the documents carrying
				// it send price_include_vat false.
				item.put("price_nis", lineItem.total / lineItem.quantity);
				
				// For a discounted line, bruto_price_nis is the undiscounted price with VAT taken
				// out: originalPrice 117 at rate 17 gives 117 / 1.17 = 100, sent as the string
				// 100.0. A tax code missing from vatRates throws here.
				double discAmount = getItemDiscountAmount(lineItem);
				if(discAmount > 0) {
					Double rate = (Double) vatRates.get(lineItem.taxCode);
					double brutoPrice = (lineItem.originalPrice / ((rate+100)/100)); 
					item.put("bruto_price_nis", decimal.format(brutoPrice));
				}
				// exempt_vat is set for the same vat code that getItems gives exempt imports.
				item.put("exempt_vat", lineItem.taxCode.equals("פטור"));
				
				// storage_id is the Rivhit id when the name is in storageList, otherwise the
				// qbClassExports text itself.
				String storageId = companyInfo.qbClassExports;
				if(storageId != null && !storageId.isEmpty())
					item.put("storage_id", storageList.containsKey(storageId) ? storageList.get(storageId) : storageId);
				
				itemList.put(item);
			}
			order.put("items", itemList);
			
			if(liveAccounting) {
				if(itemDiscountAmount > 0) {
					// Example: discount lines worth 10 against 200 of vatGross give discount_value
					// 5.0 with discount_type 1.
					double discPercent = (itemDiscountAmount / vatGrossAmount) * 100;
					order.put("discount_value", discPercent);
					order.put("discount_type", 1);
				}

				// The user is looked up by the name passed in, trans.server or order.user; only a
				// server with a positive serverId, as set by importCustomers, is sent as agent_id.
				User u = core.getUser(user);
				if(u.isServer) {
					if(u.serverId > 0)
						order.put("agent_id", u.serverId);
				}
			}
									
		} catch (Exception e) {
			output("Error Addding Items");
			logger.log(e);
		}
	}
	
	/**
	 * For discount lines the amount is vatGross negated, so -5 gives 5; for other lines it is
	 * originalPrice - price when that exceeds 0.001, so 12 and 10 give 2, and 0 otherwise.
	 */
	private double getItemDiscountAmount(LineItem item) {
		if(item.itemId.equalsIgnoreCase("DISC") || item.itemId.equalsIgnoreCase("Discount"))
			return item.vatGross * -1;
		
		double priceDisc = (item.originalPrice - item.price);
		if(priceDisc > 0.0010)
			return (item.originalPrice - item.price);
		else return 0.00;
	}
	
	/**
	 * Turns the non-zero tenders into the payments array, with the trimmed glAccount of each
	 * tender code as payment_type; X, Y and A tenders are left out. For every type but P a
	 * glAccount that does not parse ends with no payments key at all, reported as a missing GL
	 * account.
	 */
	private void addPayments(Vector tenders, JSONObject order) {
		try {
			JSONObject payment;
			JSONArray paymentList = new JSONArray();
			Tender tender;
			TenderCode tenderCode;
			int size = tenders.size();

			for (int i = 0; i < size; i++) {
				tender = (Tender) tenders.get(i);
				if(tender.amount == 0)
					continue;
				tenderCode = core.getTenderCode(tender.code);
				
				String tenderType = tenderCode.tenderType;
				
				String code = tenderCode.glAccount.trim();
				
				// P tenders fall back to payment type 2 when glAccount is not a number.
				if (tenderType.equals("P")) {
					payment = new JSONObject();
					payment.put("payment_type", hasIntValue(code) ? Integer.valueOf(code) : 2);
					payment.put("description", tender.description);
					payment.put("amount_nis", tender.amount);
					paymentList.put(payment);
				} else if (tenderType.equals("$")) {
					payment = new JSONObject();
					// Cheque details come from the tender's response fields; tryParseInt sends any
					// missing one as 0.
					Hashtable chequeData = getCheckDetails(tender.responseData);
					String dueDate = (String) chequeData.get("CheckDate");
					
					// The date is sent without separators and with the year widened: DD/MM/YY
					// becomes DDMM20YY, since the first slash is dropped and the second replaced
					// with 20.
					if(!dueDate.isEmpty())
						payment.put("due_date", dueDate.replaceFirst("/", "").replace("/", "20"));
					
					payment.put("bank_code", tryParseInt((String) chequeData.get("BankNumber")));
					payment.put("branch_number", tryParseInt((String) chequeData.get("BranchNumber")));
					payment.put("bank_account_number", tryParseInt((String) chequeData.get("AccountNumber")));
					payment.put("check_number", tryParseInt((String) chequeData.get("CheckNumber")));
					
					payment.put("payment_type", Integer.valueOf(code));
					payment.put("description", tender.description);
					payment.put("amount_nis", tender.amount);
					
					paymentList.put(payment);
				} else if (!tenderType.equals("X") && !tenderType.equals("Y") && !tenderType.equals("A")) {
					payment = new JSONObject();
					// Card tenders (D) with response data send a card number, the number of
					// payments when present, and a description made of a fixed prefix and the
					// approval code; a D tender without response data is sent with no description.
					if(tenderType.equals("D") && (tender.responseData != null&& !tender.responseData.isEmpty())) {
						String creditCardNumber = "";
						// The card number is read from the receipt print lines. In the format
						// without a Transaction element it is masked to its last four characters;
						// a shorter or missing value is kept as it is.
						if(tender.responseData.contains("<Transaction>")) {
							creditCardNumber = getCreditCardDetail(tender.responseData, "מספר כרטיס");
						} else {
							creditCardNumber = getCreditCardDetail(tender.responseData, "מספר");
							// Example: 1234567890123456 is sent as twelve asterisks followed by
							// 3456; a three-character value keeps all three characters after the
							// asterisks.
							int len = creditCardNumber.length();
							String lastDigits = creditCardNumber.substring(Math.max(0, len - 4), len);
							creditCardNumber = "************" + lastDigits;
						}
						
						payment.put("bank_account_number", creditCardNumber);
						
						String payNumber = Utility.getElement("NumberPayments", tender.responseData);
						if(!payNumber.isEmpty())
							payment.put("number_of_payments", payNumber);
						payment.put("description", "אס. " + tender.approval);
					}
					payment.put("payment_type", Integer.valueOf(code));
					
					if(!tenderType.equals("D"))
						payment.put("description", tender.description);
					payment.put("amount_nis", tender.amount);
					paymentList.put(payment);
				}
			}
			order.put("payments", paymentList);
		} catch (NumberFormatException e) {
			output("Error Adding Payments. Please make sure tender GL Account is set.");
			logger.log(e);
		} catch (Exception e) {
			output("Error Adding Payments.");
			logger.log(e);
		}
	}
	
	/**
	 * Null, blank or non-numeric text gives 0, so empty cheque fields are sent as 0.
	 */
	public int tryParseInt(String value) {
	    try {
	        return Integer.parseInt(value);
	    } catch (NumberFormatException nfe) {
	       return 0;
	    }
	}
	
	/**
	 * A reply counts as accepted only when error_code is 0; a missing error_code counts as a
	 * failure. A rejected reply logs client_message with the request, and a null or empty reply,
	 * such as the one sendQuery returns after an exception, logs an error line instead.
	 */
	private boolean isSuccess(JSONObject response, JSONObject order) {
		boolean success = false;
		try {
			if(response != null) {
				if(response.optInt("error_code", Integer.MAX_VALUE) == 0) 
					success = true;
				
				if(!success)
					output(response.getString("client_message") + "\r\n" + order.toString());
				
			} else {
				output("Error getting Rivhit response\r\n" + order.toString());
			}
		} catch (Exception e) {
			output("Error getting Rivhit response");
		}
		return success;
	}
	
	/**
	 * Reads the five TenderField elements and keys each by its FieldName, matched either against
	 * the core's literal for that name or the name itself. All five keys start as empty strings,
	 * so callers never get null, and a later field with the same name overwrites an earlier one.
	 */
	private Hashtable getCheckDetails(String tenderData) {
		String[] fields = new String[5];
		fields[0] = Utility.getElement("TenderField1", tenderData);
		fields[1] = Utility.getElement("TenderField2", tenderData);
		fields[2] = Utility.getElement("TenderField3", tenderData);
		fields[3] = Utility.getElement("TenderField4", tenderData);
		fields[4] = Utility.getElement("TenderField5", tenderData);
		
		String fieldName;
		Hashtable check = new Hashtable();
		
		check.put("BankNumber", "");
		check.put("BranchNumber", "");
		check.put("AccountNumber", "");
		check.put("CheckNumber", "");
		check.put("CheckDate", "");
		
		for(int j = 0; j < 5; j++) {
			fieldName = Utility.getElement("FieldName", fields[j]);
            if(fieldName.equalsIgnoreCase(core.getLiteral("BankNumber")) || fieldName.contentEquals("BankNumber"))
            	check.put("BankNumber", Utility.getElement("FieldData", fields[j]));
            else if(fieldName.equalsIgnoreCase(core.getLiteral("BranchNumber")) || fieldName.contentEquals("BranchNumber"))
            	check.put("BranchNumber", Utility.getElement("FieldData", fields[j]));
            else if(fieldName.equalsIgnoreCase(core.getLiteral("AccountNumber")) || fieldName.contentEquals("AccountNumber"))
            	check.put("AccountNumber", Utility.getElement("FieldData", fields[j]));
            else if(fieldName.equalsIgnoreCase(core.getLiteral("CheckNumber")) || fieldName.contentEquals("CheckNumber"))
            	check.put("CheckNumber", Utility.getElement("FieldData", fields[j]));
            else if(fieldName.equalsIgnoreCase(core.getLiteral("CheckDate")) || fieldName.contentEquals("CheckDate"))
            	check.put("CheckDate", Utility.getElement("FieldData", fields[j]));
		}
		return check;
	}
	
	/**
	 * Returns the ReceiptField of the first ReceiptLine under PrintData whose ReceiptLabel equals
	 * ccInfo exactly, or an empty string when none does.
	 */
	private String getCreditCardDetail(String responseData, String ccInfo) {
		String printData = Utility.getElement("PrintData", responseData);
		Vector printLine = Utility.getElementList("ReceiptLine", printData);
		int sizeLine = printLine.size();
		String line;
		for(int i = 0; i < sizeLine; i++) {
			line = (String) printLine.get(i);
			if(Utility.getElement("ReceiptLabel", line).equals(ccInfo)) {
				return Utility.getElement("ReceiptField", line);
			}
		}
		return "";
	}
	
	
	@Override
	public void importReset() {
	}

	@Override
	public void setSiteName(String siteName) {
	}


	@Override
	public void processHostAccountingResponse(String command, String result) {
	}

	@Override
	public void processHostAccountingRequest(String encryptedRequest,
			String type) {
	}

	@Override
	public String getEncryptKey() {
		return null;
	}

	@Override
	public boolean importEmployees(boolean importEmployeesPayRates) {
		return false;
	}

	@Override
	public boolean exportTimes(ArrayList entries) {
		return false;
	}

	@Override
	public boolean isDisableCustomerBalance() {
		return false;
	}

	@Override
	public String[] getIdAndSecret(String customError) {
		
		return new String[0];
	}

	@Override
	public void disconnectAuth() {
	}

	@Override
	public Vector getCompanyInfoList() {
		return null;
	}

	@Override
	public boolean exportItemReceipts(Vector itemReceipts) {
		return false;
	}
	
	@Override
	public boolean exportNewItems() {
		return false;
	}

	@Override
	public boolean exportItemAdjustments(AdjustmentSession adjSession) {
		return false;
	}
	
	/*
	 * Application version passed to the logger
	 * */
	private String getApVersion() {
		// Example: version 5.2 is passed to the logger as 05.2.
		return decimal.format(core.getApVersion());
	}
	
	/**
	 * An interrupted sleep is handed to the core through handleException.
	 */
	private void pause(long time) {
		try {
			Thread.currentThread().sleep(time);
		} catch (Exception e) {
			handleException(e);
		}
	}

	public void handleException(Exception e) {
		core.raiseException(e);
	}
	
	/**
	 * Converts the item_list into POS items: an item already known by its accounting ref, the
	 * Rivhit item_id, is updated in place, otherwise a new one is made, and each item is marked
	 * imported and changed with today's time. An error stops the loop and returns the items
	 * converted so far, which importInventory then saves.
	 */
	private POSDataContainer getItems(JSONObject jsonItems) {
		POSDataContainer itemsPOS = new POSDataContainer();
		JSONArray items = null;
		Timestamp today = new Timestamp(new Date().getTime());
		
		try {			
			items = jsonItems.getJSONArray("item_list");
			Hashtable itemGroupList = getItemGroupList();
			
			int size = items.length();
			boolean inactive = false;
			
			for (int i = 0; i < size; i++) {
				JSONObject o = items.getJSONObject(i);
				int groupId = o.optInt("item_group_id");
				// inactive is true only when InactiveGroupCode is set and matches the item's
				// group; a missing item_group_id reads as 0.
				inactive = inactiveGroupCode > 0 && groupId == inactiveGroupCode;

				String barcode = optString(o, "barcode", null);
				String partNumber = optString(o, "item_part_num", null);
				String acRef = String.valueOf(o.getInt("item_id"));
				boolean newItem = false;
				Item item = core.getItemByAccountingRef(acRef);
				
				if (item == null) {
					// A new item in the inactive group is not imported; an existing one is kept
					// and marked inactive.
					if(inactive)
						continue;
					item = new Item();
					newItem = true;
				}
				
				item.imported = true;
				item.changed = true;
				item.updated = today;
				
				// Without UseCatalogNum a barcode becomes the code; with it the part number does;
				// when the chosen field is empty the Rivhit item_id is used. Example:
				// UseCatalogNum off and no barcode gives code equal to item_id.
				if(barcode != null && !barcode.isEmpty() && !useCatalogNum)
					item.code = barcode;
				else if(partNumber != null && !partNumber.isEmpty() && useCatalogNum)
					item.code = partNumber;
				else item.code = acRef;
				item.accountingCode = acRef;
				item.accountingRef = acRef;
				item.description = optString(o, "item_name");
				item.alternateDescription = optString(o, "item_extended_description");
				if(item.alternateDescription.isEmpty())
					item.alternateDescription = item.description;
				
				item.inactive = inactive;
				
				
				// The group name becomes the item type; an item whose group is unknown keeps its
				// previous type.
				if(itemGroupList.containsKey(groupId)) {
					String subGroup = (String) itemGroupList.get(groupId);
					if(subGroup == null)
						subGroup = "";
					item.type = subGroup;
					
					// item types containing "/#" mark scale items
					item.scale = item.type.contains("/#");
				}
				
				// optDouble gives NaN when cost_nis is missing.
				item.cost = o.optDouble("cost_nis");
				
				boolean isExempt = o.optBoolean("exempt_vat", false);
				
				item.vatCode = isExempt ? "פטור" : "מעמ";
				
				// Prices change only on new items unless ItemUpdate is on; all five price levels
				// get the same value.
				if(itemPriceUpdate || newItem) {
					double price = o.optDouble("sale_nis");
					// With ImportItemsWithoutVat the Rivhit price is net: VAT is added, the gross
					// is rounded to the nearest 0.05 (11.7351 becomes 11.75) and VAT is taken off
					// again, so the POS gross price lands on a 0.05 step. Otherwise sale_nis is
					// taken as gross and only the VAT is removed.
					if (importedItemsVatNotIncluded) {
						double taxCalculated = core.getPriceWithVatIncluded(price, item.vatCode);
						taxCalculated = (double) Math.round(taxCalculated * 20) / 20;
						price = core.getPriceWithVatRemoved(taxCalculated, item.vatCode);

						item.price1 = price;
						item.price2 = price;
						item.price3 = price;
						item.price4 = price;
						item.price5 = price;
					} else {
						price = core.getPriceWithVatRemoved(price, item.vatCode);
						item.price1 = price;
						item.price2 = price;
						item.price3 = price;
						item.price4 = price;
						item.price5 = price;
					}
				}
				
				item.onHand = o.optDouble("quantity");
				
				itemsPOS.add(item);
			}
		} catch (Exception e) {
			output("Error importing items.");
			logger.log(e);
		}
		
		return itemsPOS;
	}
	
	/**
	 * item_group_id to group name; on any failure the table is empty, so no imported item gets a
	 * type.
	 */
	private Hashtable getItemGroupList() {
		Hashtable itemList = new Hashtable();
		try {
			JSONObject result = sendQuery("Item.Groups", new JSONObject());
			JSONArray list = result.getJSONObject("data").getJSONArray("item_group_list");
			
			int size = list.length();
			
			for (int i = 0; i < size; i++) {
				JSONObject o = list.getJSONObject(i);
				itemList.put(o.getInt("item_group_id"), o.getString("item_group_name"));
			}
		} catch (Exception e) {
			output("Error getting item groups from Rivhit.");
			logger.log(e);
		}
		
		return itemList;
	}
	
	
	/**
	 * Builds a Customer for each entry except the cash customer, which getCashCustomerId handles.
	 * Any error stops the loop, logs the entry being read and returns the customers built so far.
	 */
	private POSDataContainer getCustomers(JSONObject jsonCustomers) {
		int size;
		JSONArray customers;
		POSDataContainer customersPOS = new POSDataContainer();
		Customer customer = null;
		JSONObject o = null;

		try {
			customers = jsonCustomers.getJSONArray("customer_list");

			size = customers.length();
			for (int i = 0; i < size; i++) {
				o = (JSONObject)customers.get(i);
				
				int custId = o.getInt("customer_id");
				String accRef = optString(o, "acc_ref");
				
				//remove the cash customer with name "לקוחמזדמן"
				if (accRef.equals("לקוחמזדמן"))
					continue;

				customer = new Customer();
				// Both code and contact hold the Rivhit customer_id, so addCustomer later sees a
				// numeric contact and does not create the customer again.
				customer.code = customer.contact = String.valueOf(custId);
				customer.first = optString(o, "first_name");
				customer.last = optString(o, "last_name");
				customer.phone = optString(o, "phone");
				customer.email = optString(o, "email");
				customer.address1 = optString(o, "street");
				customer.city = optString(o, "city");
				customer.zip = optString(o, "zipcode");
				customer.fax = optString(o, "fax");
				customer.balance = o.optDouble("balance");
				
				// type holds the type name, or null for a type id not in customerTypeList.
				int typeId = o.getInt("customer_type");
				customer.type = (String) customerTypeList.get(typeId);
				customer.note = optString(o, "comments");
				customersPOS.add(customer);
			}
			
		} catch (Exception e) {
			output("Error importing customer");
			if (o != null)
				output(o.toString());
			logger.log(e);
		}
		return customersPOS;
	}
	
	/**
	 * Sends Customer.New, or Customer.Update when isUpdate is true, and returns the new customer
	 * id or -1. Creation stores the id as the customer's contact and saves the customer through
	 * the core. The update path returns -1 whether or not it went through. A null text field read
	 * below throws and is reported as a failed create or update.
	 */
	private int createUpdateCustomer(Customer cust, boolean isUpdate) {
		if(debug)
			core.input("Rivhit Integrator: Creating/Updating Customer Id...");
		
		JSONObject customer = new JSONObject();
		JSONObject result = null;
		int id = -1;
		
		try {
			// A blank last name is replaced by the POS code, so the request always has a
			// last_name.
			if(!cust.last.trim().isEmpty())
				customer.put("last_name", cust.last);
			else customer.put("last_name", cust.code);
			
			if(!cust.first.isEmpty())
				customer.put("first_name", cust.first);
			// acc_ref is sent only for codes of up to 20 characters; below, zipcode only when
			// numeric and customer_type only when it is a numeric id.
			if(cust.code.length() <= 20)
				customer.put("acc_ref", cust.code);
			if(!cust.address1.isEmpty())
				customer.put("address", cust.address1);
			if(!cust.city.isEmpty())
				customer.put("city", cust.city);
			if(hasIntValue(cust.zip))
				customer.put("zipcode", Integer.valueOf(cust.zip));
			if(!cust.phone.isEmpty())
				customer.put("phone", cust.phone);
			if(!cust.fax.isEmpty())
				customer.put("fax", cust.fax);
			if(!cust.email.isEmpty())
				customer.put("email", cust.email);
			if(!cust.note.isEmpty())
				customer.put("comments", cust.note);
			if(hasIntValue(cust.type))
				customer.put("customer_type", Integer.valueOf(cust.type));
			if(!cust.country.isEmpty())
				customer.put("country", cust.country);
			if(!cust.state.isEmpty())
				customer.put("state", cust.state);
						
			if(isUpdate) {
				customer.put("customer_id", cust.contact);
				result = sendQuery("Customer.Update", customer);
				if(result == null)
					output("Rivhit Integration: Error updating customer " + cust.code);
				else
					return -1;
			} else {
				customer.put("id_customer", 0);
				result = sendQuery("Customer.New", customer);
				// Saving the id back means the next document for this customer finds a numeric
				// contact and reuses it.
				if(isSuccess(result, customer)) {
					JSONObject data = result.getJSONObject("data");
					id = data.getInt("customer_id");
					cust.contact = String.valueOf(id);
					
					POSDataContainer customers = new POSDataContainer();
					customers.add(cust);
					core.saveAllCustomers(customers);
				} else {
					output("Rivhit Integration: Error creating customer " + cust.code);
					return -1;
				}
			}
		} catch (Exception e) {
			if(isUpdate)
				output("Rivhit Integration: Error updating customer " + cust.code);
			else output("Rivhit Integration: Error creating customer " + cust.code);
			
			logger.log(e);
		}
		return id;
	}
	
	/**
	 * Finds the customer whose acc_ref is the cash customer ref and keeps its id; when the lookup
	 * gets no reply (an HTTP error) it creates that customer. A reply without data, including the
	 * empty object from a failed call, throws and only logs, leaving the id at 0.
	 */
	private void getCashCustomerId() {
		if(debug)
			core.input("Rivhit Integrator: Getting Cash Customer Id...");
		JSONObject cashCustomer = new JSONObject();
		JSONObject result = null;
		
		try {
			cashCustomer.put("acc_ref", "לקוחמזדמן");
			result = sendQuery("Customer.Get", cashCustomer);
			
			if(result != null) {
				JSONObject data = result.getJSONObject("data");
				cashCustomerId = data.getInt("customer_id");
			} else {
				cashCustomer = new JSONObject();
				cashCustomer.put("last_name", "לקוח מזדמן");
				cashCustomer.put("acc_ref", "לקוחמזדמן");
				result = sendQuery("Customer.New", cashCustomer);
				if(result != null) {
					cashCustomerId = result.getJSONObject("data").getInt("customer_id");
				} else {
					output("Rivhit Integrator: Error Getting Cash Customer Id");
				}
			}
			if(debug)
				core.input("Rivhit Cash Customer Id: " + cashCustomerId);
		} catch (Exception e) {
			output("Rivhit Integrator: Error Getting Cash Customer Id");
			logger.log(e);
		}
	}
	
	/**
	 * For each POS vat code, looks for a Rivhit item named with a fixed prefix plus that code and
	 * creates one when none exists. The item list is fetched once; when several items have the
	 * name the last one wins, and a failed creation leaves rivhitId at 0.
	 */
	private void getVatSummaryItemIds() {
		if(debug)
			core.input("Rivhit Integrator: Getting Vat Summary Item Ids...");
		JSONObject item;
		JSONArray itemList;
		JSONObject result = null;
		String itemName;
		VatItem vatItem;
		
		try {
			vatSummaryItems = new Hashtable();
			Vector vatCodes = core.getVatCodes();
			int size = vatCodes.size();
			
			result = sendQuery("Item.List", new JSONObject());
			if(result != null) {
				JSONObject data = result.getJSONObject("data");
				itemList = data.getJSONArray("item_list");
				
				for(int i = 0; i < size; i++) {
					ValueAddedTax vatCode = (ValueAddedTax) vatCodes.get(i);
					itemName = "פריט סיכום - " + vatCode.code;
							
					vatItem = new VatItem();
					
					for(int x = 0; x < itemList.length(); x++) {
						item = itemList.getJSONObject(x);
						
						if(item.getString("item_name").equals(itemName))
							vatItem.rivhitId = item.getInt("item_id");
					}
					
					if(vatItem.rivhitId == 0) {
						item = new JSONObject();
						item.put("item_name", itemName);
						
						result = sendQuery("Item.New", item);
						if(result != null && result.has("data")) {
							data = result.getJSONObject("data");
							vatItem.rivhitId = data.getInt("item_id");
						}
					}
					vatItem.vatCode = vatCode.code;
					vatItem.itemName = itemName;

					vatSummaryItems.put(vatCode.code, vatItem);
				}
			}
		} catch (Exception e) {
			output("Rivhit Integrator: Error Getting Vat Summary Item Ids");
			logger.log(e);
		}
	}
	
	/**
	 * Fills storageList from storage_name to storage_id; a missing or failed reply leaves it
	 * empty, and item lines then send the qbClassExports text as storage_id.
	 */
	private void getStorageList() {
		if(debug)
			core.input("Rivhit Integrator: Getting Storage List...");
		JSONObject storage;
		JSONArray storageArray;
		JSONObject result = null;
		
		try {
			
			result = sendQuery("Item.StorageList", new JSONObject());
			if(result == null) {
				core.input("Error Getting Storage List.");
				return;
			}
			
			JSONObject data = result.getJSONObject("data");
			storageArray = data.getJSONArray("storage_list");
			
			int size = storageArray.length();
			
			for(int i = 0; i < size; i++) {
				storage = storageArray.getJSONObject(i);
				storageList.put(storage.getString("storage_name"), storage.getInt("storage_id"));
			}
		} catch (Exception e) {
			output("Error Getting Storage List.");
			logger.log(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills documentTypeList, keyed by document_type id, from a Document.TypeList reply read at
	 * its top level.
	 */
	private void getDocumnetTypeList() {
		if(debug)
			core.input("Rivhit Integrator: Getting Document Type List...");
		JSONObject documentType;
		JSONArray documentTypeArray;
		JSONObject result = null;
		
		try {
			result = sendQuery("Document.TypeList", new JSONObject());
			if(result == null) {
				core.input("Error Getting Document Type List.");
				return;
			}
			
			documentTypeArray = result.getJSONArray("document_type_list");
			
			int size = documentTypeArray.length();
			
			for(int i = 0; i < size; i++) {
				documentType = documentTypeArray.getJSONObject(i);
				DocumentType dType = new DocumentType();
				dType.typeId = documentType.getInt("document_type");
				dType.name = documentType.getString("document_name");
				dType.isAccounting = documentType.getBoolean("is_accounting");
				dType.isInvoiceReceipt = documentType.getBoolean("is_invoice_receipt");
				dType.priceIncludeVat = documentType.getBoolean("price_include_vat");
				
				documentTypeList.put(dType.typeId, dType);
			}
		} catch (Exception e) {
			output("Error Getting Document Type List.");
			logger.log(e);
		}
	}
	
	private void getProjectList() {
		if(debug)
			core.input("Rivhit Integrator: Getting Project List...");
		JSONObject document;
		JSONArray projectArray;
		JSONObject result = null;
		
		try {
			result = sendQuery("Project.List", new JSONObject());
			// The table is made before the reply is checked, so the builders' containsKey calls
			// work even when the lookup failed.
			projectList = new Hashtable();
			if(result == null) {
				core.input("Error Getting Project List.");
				return;
			}
			
			JSONObject data = result.getJSONObject("data");
			projectArray = data.getJSONArray("project_list");
			
			int size = projectArray.length();
			
			for(int i = 0; i < size; i++) {
				document = projectArray.getJSONObject(i);
				projectList.put(document.getString("project_name"), document.getInt("project_id"));
			}
		} catch (Exception e) {
			output("Error Getting Document Type List.");
			logger.log(e);
		}
	}
	
	private void getCustomerTypeList() {
		if(debug)
			core.input("Rivhit Integrator: Getting Customer Type List...");
		JSONObject custType;
		JSONArray custTypeArray;
		JSONObject result = null;
		
		try {
			result = sendQuery("Customer.TypeList", new JSONObject());
			// Made before the reply is checked, so getCustomers and importCustomers find an empty
			// table, not null, after a failed lookup.
			customerTypeList = new Hashtable();
			if(result == null) {
				core.input("Error Customer Type List.");
				return;
			}
			
			JSONObject data = result.getJSONObject("data");
			custTypeArray = data.getJSONArray("customer_type_list");
			
			int size = custTypeArray.length();
			
			for(int i = 0; i < size; i++) {
				custType = custTypeArray.getJSONObject(i);
				customerTypeList.put(custType.getInt("customer_type"), custType.getString("customer_type_name"));
			}
		} catch (Exception e) {
			output("Error Getting Customer Type List.");
			logger.log(e);
		}
	}
	
	/**
	 * Finds the order's earlier Rivhit document and sends Document.Cancel for it. When none is
	 * found nothing is sent, isSuccess logs a missing response and false is returned;
	 * ExportLiveThread does not read the result.
	 */
	private boolean cancelInvoice(Order order) {
		int[] receiptDocumentNumber = getExternalDocumentNumber(order);
		int externalOrderNumber = receiptDocumentNumber[0];
		int documentType = receiptDocumentNumber[1];
		
		JSONObject result = null;
		JSONObject invoice = new JSONObject();
		
		if(externalOrderNumber > 0 && documentType > 0) {
			try {
				invoice.put("document_type", documentType);
				invoice.put("document_number", externalOrderNumber);
				invoice.put("price_include_vat", false);
				invoice.put("digital_signature", true);
			} catch (Exception e) {
				output("Error Creating Order");
				logger.log(e);
			}
			result = sendQuery("Document.Cancel", invoice);
		}
		return isSuccess(result, invoice);
	}
	
	/**
	 * 
	 * @param order
	 * @return integer array holding the external document number and document type
	 */
	private int[] getExternalDocumentNumber(Order order) {
		// Lists the documents issued on the order's invoice date and takes the first that is not
		// cancelled and whose order field equals order.orderId. The result stays {0, 0} when none
		// matches or the call fails.
		int externalOrderNumber = 0, documentType = 0;
		
		try {
			JSONObject dataParams = new JSONObject();
			dataParams.put("from_date", invoiceDateFormat.format(order.dateInvoiced));
			dataParams.put("to_date", invoiceDateFormat.format(order.dateInvoiced));
			
			JSONObject result = sendQuery("Document.List", dataParams);
			if(isSuccess(result, dataParams)) {
				JSONArray documentList = result.getJSONObject("data").getJSONArray("document_list");
				JSONObject document;
				String orderNumber;
				boolean isCanceled;
				int length = documentList.length();
				
				for(int i = 0; i < length; i++) {
					document = documentList.getJSONObject(i);
					isCanceled = document.getBoolean("is_cancelled");
					orderNumber = document.getString("order");
					
					if(orderNumber.equals(order.orderId) && !isCanceled) {
						externalOrderNumber = document.getInt("document_number");
						documentType = document.getInt("document_type");
						break;
					}
						
				}	
			} else {
				core.input("Error Getting Rivhit Document Number.");
			}
		} catch (Exception e) {
			output("Error Getting Rivhit Document Number.");
			logger.log(e);
		}
		return new int[] {externalOrderNumber, documentType};
	}
	
	/**
	 * True only for text Integer.valueOf accepts; null, blank, decimal text and values outside int
	 * range give false.
	 */
	private boolean hasIntValue(String strNum) {
	    try {
	        Integer.valueOf(strNum);
	    } catch (Exception e) {
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Returns an empty string for a missing or JSON-null field; any other failure is printed and
	 * also gives an empty string.
	 */
	private String optString(JSONObject obj, String name) {
		try {
			if(!obj.isNull(name)) 
				return obj.getString(name);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return "";
	}
	
	/**
	 * Same as the two-argument form, but with the caller's default in place of the empty string.
	 */
	private String optString(JSONObject obj, String name, String defaultValue) {
		try {
			if(!obj.isNull(name)) 
				return obj.getString(name);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return defaultValue;
	}
	
	/**
	 * Loads vat code to rate in percent from the core's VAT records; runs in initialize, before
	 * any document is built.
	 */
	private void getVatRates() {
		POSDataContainer list = core.getVatRecords();
		int size = list.size();
		ValueAddedTax vat;
		
		for (int i = 0; i < size; i++) {
			vat = (ValueAddedTax) list.get(i);
			vatRates.put(vat.code, vat.rate);
		}
	}
	
	/**
	 * Pairs a POS vat code with the Rivhit item id and name used for its summary lines.
	 */
	class VatItem {
		String vatCode;
		int rivhitId;
		String itemName;
	}
	
	/**
	 * Exports each order the core returns for live accounting since liveAccountingStartDate,
	 * choosing documents from the order's tenders. An order counts as sent only when every request
	 * for it was accepted, and only then is its live accounting timestamp updated.
	 */
	class ExportLiveThread extends Thread {
		public ExportLiveThread() {}
		
		@Override
		public void run() {
			// Checking and setting the flag under the integrator's lock keeps two threads started
			// close together from both running.
			synchronized (ZenveRelRivhitIntegrator.this) {
				if(isExportingLive)
					return;
				isExportingLive = true;
			}
			
			try {
				boolean orderSent = true;
				companyInfo = core.getCompanySetup();
				JSONObject order;
						
				POSDataContainer orders = core.getLiveAccountingUpdateOrders(liveAccountingStartDate);
				int size = orders.size();
				
				for(int i = 0; i < size; i++) {
					Order ord = (Order) orders.get(i);
					if(ord.originalInvoiceNumber != 0)//cancel the previously exported document first
						cancelInvoice(ord);

					int tenderSize = ord.tenderings.size();
					int lineSize = ord.lineItems.size();

					orderSent = true;
					// The total is rebuilt from subTotal and totalTax, and its sign picks the
					// refund or the sale path.
					ord.total = ord.subTotal + ord.totalTax;
					
					// A refund sends a refund document and then a payment receipt; both must be
					// accepted.
					if(ord.total < 0) {
						order = createRemoteRefundReceipt(ord);
						
						JSONObject result = sendQuery("Document.New", order);
						orderSent = isSuccess(result, order);
						
						order = createRemoteOrderPayment(ord);
						result = sendQuery("Receipt.New", order);
						
						if(orderSent && isSuccess(result, order))
							orderSent = true;
						else orderSent = false;
					} else if (ord.total > 0 || lineSize > 0 || tenderSize > 0) {
						// Tender types come from the order's tenders directly. A sends a type 1
						// document and Y a payment receipt at once; H, U, T and W only mark
						// delivery; every other amount adds to cashTotal, which then decides the
						// remaining documents.
						Tender tender;
						double cashTotal = 0.00;
						boolean isProforma = false;
						boolean isPayment = false;
						boolean isDelivery = false;
						
						for (int j = 0; j < tenderSize; j++) {
							tender = (Tender) ord.tenderings.get(j);

							if (tender.type.equals("A")) {
								order = createRemoteOrderAccountsReceivable(ord);
								JSONObject result = sendQuery("Document.New", order);
								orderSent = orderSent && isSuccess(result, order);
								isProforma = true;
							} else if (tender.type.equals("Y")) {
								order = createRemoteOrderPayment(ord);
								JSONObject result = sendQuery("Receipt.New", order);
								orderSent = orderSent && isSuccess(result, order);
								isPayment = true;
							} else if (tender.type.equalsIgnoreCase("H")
										|| tender.type.equalsIgnoreCase("U") 
										|| tender.type.equalsIgnoreCase("T")
										|| tender.type.equalsIgnoreCase("W")) {
								isDelivery = true;
							} else {
								cashTotal+=tender.amount;
							}
							
						}
						
						// An A tender with cash beside it also gets a payment receipt for the
						// order's payments.
						if(isProforma && cashTotal > 0) {
							order = createRemoteOrderPayment(ord);
							JSONObject result = sendQuery("Receipt.New", order);
							orderSent = orderSent && isSuccess(result, order);
						}
							
						// A type 2 document with items and payments goes out when there is cash
						// and no A or Y tender, or when a delivery tender has others beside it.
						// Example: one cash tender of 50 gives only this document; H plus 30 cash
						// gives this one and no delivery document.
						if(((!isPayment && !isProforma) && cashTotal != 0) || (isDelivery && tenderSize > 1)) {
							order = createRemoteOrder(ord);
							JSONObject result = sendQuery("Document.New", order);
							orderSent = orderSent && isSuccess(result, order);
						}
						
						// A delivery document goes out when there is no cash and at most one
						// tender, or when a delivery tender is the only tender. Example: a single
						// H tender gives only this document, and an order with lines but no
						// tenders also gets one.
						if((cashTotal == 0 && tenderSize <= 1) ||  (isDelivery && tenderSize == 1)) {
							order = createRemoteOrderDeliveryDocument(ord);
							JSONObject result = sendQuery("Document.New", order);
							orderSent = orderSent && isSuccess(result, order);
						} 
					}
					// A failed order gets no new timestamp; the error is only reported.
					if(orderSent) {//update lastupdate value
						Date lastUpdate = new Date();
						Timestamp timestamp = new Timestamp(lastUpdate.getTime());
						core.updateLiveAccountingTimeStamp(ord.orderNumber, timestamp);
						output("Rivhit Integrator: invoice " + ord.receiptNumber + " exported successfully.");
					} else {
						output("Rivhit Integrator: error exporting invoice " + ord.receiptNumber);
					}
				}
			}catch (Exception e) {
				logger.log(e);
				e.printStackTrace();
			} finally {
				// Cleared in finally so an exception does not block later live exports.
				isExportingLive = false;
			}
		}
	}

	/**
	 * Holds one entry of the document type list fetched by getDocumnetTypeList.
	 */
	class DocumentType {
		int typeId;
		String name;
		boolean isAccounting;
		boolean isInvoiceReceipt;
		boolean priceIncludeVat;
	}
}
