/*
 * Connects a point-of-sale core to an accounting adapter over TCP, importing items, customers,
 * employees and lookup lists and exporting sales, adjustments, receipts, time tickets and live
 * invoices. Every exchange passes through sendRequest, which sends a gzip-compressed ApRequest
 * ended by <EOF>, sends SetConfig first until one is accepted, and parses the reply into a
 * Response. The inner PtHandler keeps GL account, tax code and tax authority tables and builds the
 * CSV and XML sections placed inside requests. A timer task runs incremental imports and resends
 * unposted resets, while requestsInProgress marks running actions so repeat calls for the same
 * action are skipped. Failures reach the status log and, once per status code, an email.
 */
package VallaNor;

import QuasaRen.AdjustmentSession;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;
import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.Till;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;
import QuasaRen.Vendor;
import MilaRa.RegionalDecimalFormat;
import QuasaLix.AccountingCompany;
import android.util.Base64;
import MelneTro.Employee;
import MelneTro.PayPeriodInfo;
import MelneTro.TimeDetail;
import QuasaLix.ReceiptPrintSetup;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.net.SocketFactory;
import QuasaRen.InventoryItem;
import QuasaRen.ReceivingSession;
import QuasaLix.CompanySetupInfo;
import QuasaLix.Transaction;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.io.FileWriter;
import QuasaLix.Taxes;
import QuasaLix.Tender;
import java.io.FileReader;
import QuasaLix.Reset;
import QuasaLix.UnitOfMeasure;
import java.util.TimerTask;

/**
 * Implements the core's integrator interfaces for the one accounting company named by the Company
 * parameter. initialize must run before any other call, because it creates the file logger, the
 * status logger and ptHandler, which every other method writes to or reads from.
 */
public class ZenveRelPTIntegrator implements ServerObject, VallaNorBase
{
    /**
     * One reply from the adapter, or a reply made up locally for a failure. The XML constructor
     * reads the five reply elements and sets ok only when Status is exactly "OK"; the
     * five-argument constructor leaves ok false, so every locally built response counts as a
     * failure to callers that test ok.
     */
    class Response
    {
        String action = "";
        String status = "";
        String statusCode = "";
        String message = "";
        String data = "";
        /**
         * Filled by sendRequest with the request that produced this reply, and by exportSales for
         * replies built locally; replaceEmailTagsWithValues reads the Till and Sequence elements
         * back out of it.
         */
        String requestXml = "";
        /**
         * Carries the list of validation errors from a failed sales export, which exportSales
         * writes to the status log after the message.
         */
        String additionalInfo = "";
        boolean ok;

        Response(String xml)
        {
            action = Utility.getElement("Action", xml);
            status = Utility.getElement("Status", xml);
            statusCode = Utility.getElement("StatusCode", xml);
            // Line breaks become <br> because the message is shown as HTML in the status log and
            // in error emails.
            message = Utility.getElement("Message", xml).replaceAll("\n", "<br>");
            data = Utility.getElement("Data", xml);
            ok = status.equals("OK");
        }

        /**
         * Used for failures detected on this side, such as a refused connection or a sales export
         * that failed validation; the caller sets requestXml separately.
         */
        public Response(String action, String status, String statusCode, String message, String data)
        {
            this.action = action;
            this.status = status;
            this.statusCode = statusCode;
            this.message = message;
            this.data = data;
        }
    }

    /**
     * Default adapter address; updateParameters replaces the port with Port and the host with
     * PtAdapterHost or, when that is blank, with Hostname.
     */
    private int port = 8890;
    private String host = "localhost";
    private ServerCore core;
    /**
     * Working directory with a trailing separator, set by initialize; exportSales looks for the
     * Missing<till><sequence>.log file inside it.
     */
    private String zenverelPath;
    private boolean debug;
    private VallaNorLogger logger;
    /**
     * Status codes that have already produced an email. sendEmail returns early for any code
     * listed here, and a fully successful sales export clears the table, so each error code is
     * mailed at most once between successful exports.
     */
    private Hashtable emailedErrors = new Hashtable();
    private String userName;
    private String userPassword;
	/**
	 * Sent as the Company element of most requests and matched against AccountingCompany.path to
	 * find the company name for emails; the timer task does nothing while it is empty.
	 */
	private String companyPath = "";
	private String odbcPassword;
    /**
     * Filled by getCompanyInfoList, which initialize calls; getCompanyName walks it to resolve the
     * CompanyName email tag.
     */
    private Vector companyInfoList = null;
    /**
     * When false, getItems keeps the price levels of items already in the core instead of taking
     * the imported ones.
     */
    private boolean allowItemPriceUpdate = true;
    private String site = "";
    /**
     * Format for every date written into exported rows; replaced by a day-first format when
     * NonUSDate is true.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
    /**
     * initialize sets this to UTC so the LastSavedAt range sent with incremental imports does not
     * depend on the local time zone.
     */
    private SimpleDateFormat utcDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /**
     * Action name mapped to true while that action runs; the imports, employee and time exports,
     * the sales export and the timer task check it to skip a second run of the same action.
     */
    private Hashtable requestsInProgress = new Hashtable();
    /**
     * In milliseconds, so 60000 is one minute. The AutoUpdateInterval parameter is given in
     * minutes and multiplied by 60000 before it is stored here.
     */
    private long autoUpdateInterval = 60000;
    /**
     * When true, initialize and exportLiveAccountingUpdate push running invoices, and each posted
     * sales sequence voids its running invoice.
     */
    private boolean liveAccounting = false;
    private boolean summarizeAllCashSales = false;
    /**
     * LiveInvoiceInfo records keyed by till plus sequence, loaded from and saved to
     * LiveAccountingInfoPt.xml.
     */
    private Hashtable liveInvoiceInfoHashtable = new Hashtable();
    /**
     * Holds IMPORT_INVENTORY and IMPORT_CUSTOMERS mapped to the time of the last successful
     * incremental import; the timer uses it as the start of the next range, and
     * saveLiveInvoicesInfo persists it.
     */
    private Hashtable lastUpdatedTimestampsByAction = new Hashtable();
    /**
     * Socket read timeout in milliseconds: 900000 is 15 minutes, so one adapter request may wait
     * that long before sendRequest reports CONNECTION_TIMEOUT_ERROR.
     */
    private int connectionTimeout = 900000;
    /**
     * Reflects the last SetConfig reply; while it is false, sendRequest sends SetConfig ahead of
     * every other request.
     */
    private boolean adapterConfigCreated = false;
	private IntegratorStatusLogger statusLogger;
	private Timer autoUpdateTimer;
	private PtHandler ptHandler;
	
	
    /**
     * The order of steps matters: the loggers and ptHandler are built before updateParameters,
     * which writes into both, and the company list is fetched before any email can ask for the
     * company name.
     */
    @Override
    public void initialize(ServerCore core, Hashtable parameters)
    {
        this.core = core;
		zenverelPath = System.getProperty("user.dir") + System.getProperty("file.separator");
		logger = VallaNorLogger.getInstance(getApVersion());
		statusLogger = new IntegratorStatusLogger(core);
		ptHandler = new PtHandler();
		
        utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // This first call also starts the auto-update timer; later calls through updateParameters
        // restart it only when the interval changes.
        updateParameters(parameters);
        // Registers this object with the core so the core routes its integrator calls here.
        core.setIntegratorHandler(this);
        
		// Restores the incremental-import timestamps and live invoice records written by
		// saveLiveInvoicesInfo on an earlier run.
		loadLiveInvoicesInfo();
        getCompanyInfoList();
		// With live accounting on, the orders not yet pushed are sent once at start-up.
		if(liveAccounting)
        {
            exportLiveAccountingUpdate();
        }
        core.input("Sage 50 US (Peachtree) Integrator Started");
    }

    /**
     * Applies the optional parameters in turn; an absent value usually logs a warning and leaves
     * the current setting. The whole body sits in one try block, so an unexpected exception stops
     * the parameters after it from being applied.
     */
    @Override
    public void updateParameters(Hashtable parameters)
    {
        try
        {
          	// A non-numeric ActionLogLimit is reported as a warning and the status logger keeps
          	// its current limit.
          	String value = (String)parameters.get("ActionLogLimit");
			if(value != null)
			{
				try
				{
					int limit = Integer.valueOf(value);
					statusLogger.setActionLogLimit(limit);
				}
				catch(Exception x)
				{
					output("Setting Parameters", "Warning", "", "ZenveRelPTIntegrator: ActionLogLimit not set");
				}
			}

		 	companyPath = (String)parameters.get("Company");
            if(companyPath == null || companyPath.isEmpty())
            {
                output("Setting Parameters", "Warning", "", "ZenveRelPTIntegrator: Company not set");
            }
            // Blank or absent means true; any other value goes through Boolean.parseBoolean, so
            // only "true" in any case keeps price updates on and a value such as "yes" turns them
            // off.
            value = (String)parameters.get("UpdateItemPrices");
            if(value == null || value.length() == 0)
            {
                allowItemPriceUpdate = true;
            }
            else
            {
                allowItemPriceUpdate = Boolean.parseBoolean(value);
            }

			// These three account settings are copied into ptHandler, whose invoice, adjustment
			// and item builders read them; a blank value keeps the account already set.
			value = (String)parameters.get("ArAccount");
			if(value != null && value.length() > 0)
			{
				ptHandler.customerArAccount = value;
			}
			
			value = (String)parameters.get("InventoryAdjustmentsGlAccount");
			if(value != null && value.length() > 0)
			{
				ptHandler.inventoryAdjustmentsGlAccount = value;
			}
			
			value = (String)parameters.get("DefaultItemSalesAccount");
			if(value != null && value.length() > 0)
			{
				ptHandler.defaultItemSalesAccount = value;
			}
			
			// PtAdapterHost wins over Hostname; Hostname becomes the host only when PtAdapterHost
			// is absent or blank.
			value = (String)parameters.get("PtAdapterHost");
            if(value != null)
            {
				if ( value.length() > 0)
				{
					host = value;
				}
			}
			
			// Sent as DBPassword on the item, customer, GL account and tax requests.
			odbcPassword = (String)parameters.get("ODBCPassword");
            if(odbcPassword == null || odbcPassword.length() == 0)
            {
                output("Setting Parameters", "Warning", "", "ZenveRelPTIntegrator: ODBC Password not set");
            }
            userName = (String)parameters.get("UserName");
            if(userName == null || userName.length() == 0)
            {
                output("Setting Parameters", "Warning", "", "ZenveRelPTIntegrator: Sage 50 UserName not set");
            }
            userPassword = (String)parameters.get("UserPassword");
            if(userPassword == null || userPassword.length() == 0)
            {
                output("Setting Parameters", "Warning", "", "ZenveRelPTIntegrator: Sage 50 Password not set");
            }
            value = (String)parameters.get("Hostname");
            if(value == null || value.length() == 0)
            {
                output("Setting Parameters", "Warning", "", "ZenveRelPTIntegrator: Sage 50 Hostname not set");
            }
            else if(parameters.get("PtAdapterHost") == null || ((String)parameters.get("PtAdapterHost")).length() == 0)
            {
                host = value;
            }
            // A value that does not parse as an integer prints the stack trace and leaves the
            // previous port.
            value = (String)parameters.get("Port");
            if(value != null && !value.isEmpty())
            {
                try
                {
                    port = Integer.valueOf(value);
                }
                catch(Exception x)
                {
                    x.printStackTrace();
                }
            }

            // AutoUpdateInterval is given in minutes. When it is blank, the current interval (one
            // minute by default) is used and a timer is started only if none runs yet.
            value = (String)parameters.get("AutoUpdateInterval");
            if(value == null || value.length() == 0)
            {
                output("Setting Parameters", "Warning", "", "ZenveRelPTIntegrator: Sage 50 AutoUpdateInverval not set, setting to 1 minute");
                if(autoUpdateTimer == null)
                {
                    autoUpdateTimer = new java.util.Timer();
                    // The first run waits 90000 ms, that is 90 seconds, and then repeats every
                    // autoUpdateInterval milliseconds.
                    autoUpdateTimer.schedule(new AutoUpdateTimer(),90000,autoUpdateInterval);
                }
            }
            else
            {
                try
                {
                    // For example, "5" gives 5 * 60000 = 300000 ms.
                    long interval = Integer.valueOf(value) * 60000;
					// the timer is only restarted when the interval changes or no timer runs yet
					if(autoUpdateInterval != interval || autoUpdateTimer == null)
					{
						autoUpdateInterval = interval;
						
						// Cancelling and purging the old timer before creating the new one keeps
						// two timers from running the import tasks side by side.
						if(autoUpdateTimer != null)
						{
							autoUpdateTimer.cancel();
							autoUpdateTimer.purge();
						}
						autoUpdateTimer = new java.util.Timer();
						autoUpdateTimer.schedule(new AutoUpdateTimer(),90000,autoUpdateInterval);
					}
                }
                catch(Exception x)
                {
                    // A non-numeric interval keeps the previous interval and the timer already
                    // running.
                    output("Setting Parameters", "Warning", "", "ZenveRelPTIntegrator: Sage 50 AutoUpdateInverval not set, setting to " + (autoUpdateInterval/60000) + " minute");
                }
            }

            // Any non-empty value other than "true" in any case turns live accounting off; an
            // absent value leaves it unchanged. SummarizeAllCashSales below follows the same rule.
            value = (String)parameters.get("LiveAccounting");
            if(value != null && !value.isEmpty())
            {
                liveAccounting = value.equalsIgnoreCase("true");
            }
            value = (String)parameters.get("SummarizeAllCashSales");
            if(value != null && !value.isEmpty())
            {
                summarizeAllCashSales = value.equalsIgnoreCase("true");
            }
            //only do the auto-config if the parameters are set
            if(companyPath != null && !companyPath.isEmpty() &&
                    userName != null && userName.length() != 0 &&
					userPassword != null && userPassword.length() != 0)
            {
                // Sends SetConfig right away so the adapter holds the new user, password and
                // company before the next request.
                setConfig();
            }

			// Only a value of true changes the format, to day first; any other value leaves the
			// current format in place.
			value = (String)parameters.get("NonUSDate");
			if(value != null && value.equalsIgnoreCase("true"))
			{
				dateFormat = new SimpleDateFormat("dd/MM/yy");
			}
		}
        catch(Exception x)
        {
            x.printStackTrace();
        }
    }

    /**
     * Sends the user name, password, company path and core version as a SetConfig request and
     * records whether the adapter accepted them. sendRequest does not send a second SetConfig
     * ahead of this one, because it skips that step for the SetConfig action.
     */
    void setConfig()
    {
        {
            String xmlRequest = "<ApRequest><Action>SetConfig</Action><UserName>" + userName + "</UserName>";
				xmlRequest += "<UserPassword>" + userPassword + "</UserPassword>";
            xmlRequest += "<Company>" + companyPath + "</Company>";
            xmlRequest += "<ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";

            xmlRequest += "</ApRequest>";
            Response response = sendRequest(xmlRequest);

			adapterConfigCreated = response.ok;			
        }
    }


    /**
     * Writes a plain message to the console and the file log, and to the core's display only in
     * debug mode.
     */
    @Override
    public void output(String message)
    {
        System.out.println(message);//for easy debugging
        logger.log(message);
        if(debug)
        {
            core.input(message);
        }
    }

	public void output(String action, String status, String statusCode)
	{
		output(action, status, statusCode, "", null);
	}

	public void output(String action, String status, String statusCode, String message)
	{
		output(action, status, statusCode, message, null);
	}

    /**
     * Records one action outcome: the message goes to the console and, with line breaks as <br>,
     * to the status log; in debug mode a non-empty message also goes to the core. When an
     * exception is given, its stack trace is appended to the message and only that combined text
     * is written to the file log.
     */
    public void output(String action, String status, String statusCode, String message, Exception x)
    {
        System.out.println(message);//for easy debugging
        
		statusLogger.log(action, status, statusCode, message.replaceAll("\n", "<br>"));
        
		if(debug && message != null && !message.isEmpty())
		{
			core.input(message);
		}

        if(x != null)
		{
			try
			{
				x.printStackTrace();
				// The stack trace is printed into a StringWriter so it can be added to the logged
				// text as a string.
				StringWriter sw = new StringWriter();
				x.printStackTrace(new PrintWriter(sw));
				message += "\r\n" + sw.toString();
				logger.log(message);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
    }

	/**
	 * Runs a full item import unless one is already running, for example an incremental import
	 * started by the timer; in that case it returns false without contacting the adapter.
	 */
	@Override
	public boolean importInventory()
    {
        boolean success = false;
        if(requestsInProgress.get("IMPORT_INVENTORY") == null)
        {
            requestsInProgress.put("IMPORT_INVENTORY", true);
            success = getItems();
            requestsInProgress.remove("IMPORT_INVENTORY");
        }
        return success;
    }

    /**
     * Full customer import with the same guard as importInventory, under the IMPORT_CUSTOMERS key.
     */
    @Override
    public boolean importCustomers()
    {
        boolean success = false;
        if(requestsInProgress.get("IMPORT_CUSTOMERS") == null)
        {
            requestsInProgress.put("IMPORT_CUSTOMERS", true);
            success = getCustomers();
            requestsInProgress.remove("IMPORT_CUSTOMERS");
        }
        return success;
    }

    /**
     * True when the text holds any of the five characters removeIllegalChars strips: double quote,
     * comma, plus, minus or dollar sign.
     */
    boolean containsIllegalChars(String s)
    {
        return s.contains("\"") || s.contains(",") || s.contains("+") || s.contains("-") || s.contains("$");
    }
    /**
     * Removes every double quote, comma, plus, minus and dollar sign so the value cannot break the
     * quoted CSV row it goes into; for example "$1-A,B" becomes "1AB". Plus and dollar are escaped
     * because replaceAll treats its first argument as a regular expression.
     */
    String removeIllegalChars(String s)
    {
        if(s.contains("\"") || s.contains(",") || s.contains("+") || s.contains("-") || s.contains("$"))
        {
            return s.replaceAll("\"","")
                    .replaceAll(",","")
                    .replaceAll("\\+","")
                    .replaceAll("\\-","")
                    .replaceAll("\\$","");
        }
        return s;
    }
    /**
     * Sends one CSV row per item in an ImportItems request and, when the adapter accepts it, runs
     * a full item import so the accounting references the adapter created reach the core. Returns
     * the adapter's ok flag.
     */
    boolean exportItems(POSDataContainer items)
    {

        String importXml;
        {
            Response response;
            StringBuilder itemsXml = new StringBuilder();

            // Plain number without grouping separators and with two to four decimals: 1234.5 is
            // written as 1234.50 and 0.125 as 0.125, so no comma can split the CSV field.
            DecimalFormat priceFormat = new DecimalFormat("####0.00##;-####0.00##"); // ie: not #,##0.00

            int size = items.size();
            for(int i = 0; i < size; i++)
            {
                Item item = (Item)items.get(i);


                String stock = item.isStock ? "1" : "0";
                // items are always exported with the default sales account
                String salesAccount = ptHandler.defaultItemSalesAccount;
                // The flag is inverted, "0" for taxable and "1" for not, matching getItems, which
                // reads TaxFlag 0 as taxable.
                String taxable = item.taxable ? "0" : "1";

                // Column order is code, description, stock flag, alternate description, price,
                // type, sales account, tax flag and the code again; that last column takes the
                // code without removeIllegalChars.
                String item_xml = "\"" + removeIllegalChars(item.code) + "\",";
                item_xml += "\"" + removeIllegalChars(item.description) + "\",";
                item_xml += stock + ",";
                item_xml += "\"" + removeIllegalChars(item.alternateDescription) + "\",";
                item_xml += priceFormat.format(item.price) +",";
                item_xml += "\"" + item.type + "\",";
                item_xml += "\"" + salesAccount + "\",";
                item_xml += taxable + ",";
                item_xml += "\"" + item.code + "\"";
                item_xml += "\r\n";

                itemsXml.append(item_xml);
            }
            // All item rows travel inside one PtItems element, together with the database
            // password, company and site.
            importXml = "<ApRequest><Action>ImportItems</Action><ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";
			importXml += "<DBPassword>" + odbcPassword + "</DBPassword>";
			importXml += "<Company>" + companyPath + "</Company>";
            importXml += "<Site>" + site + "</Site>";
            importXml += "<PtItems>" + itemsXml.toString() + "</PtItems>";

            importXml += "</ApRequest>";
            response = sendRequest(importXml);

            if(response.ok)
            {
                // importInventory returns false without work if an item import is already running,
                // so this follow-up read is skipped in that case.
                importInventory();
            }
            return response.ok;
        }
    }
    /**
     * Sends one till sequence to the adapter. Hashtable.put is synchronized and returns the
     * previous value, so a null result claims the EXPORT_SALES slot in one step and a concurrent
     * second call returns false. With sendHidden false nothing is exported and true is returned.
     */
    @Override
    public boolean exportSales(int sequence, String till, boolean sendHidden)
    {
        boolean success = false;
        if(requestsInProgress.put("EXPORT_SALES", true) == null)
        {

            if(sendHidden)
            {
                // an exception thrown before the adapter's response is known returns true, except
                // a failure to fetch the sales
                success = true;
                // An exception thrown later inside this try is only printed, and success keeps the
                // value it had reached; a failure to fetch the sales sets it false first.
                try
                {
                    boolean missingItemsOrCustomers = false;
					logger.log("getting sales to export...");
					POSDataContainer orders = null;
                    try
                    {
						// The core signals sales that reference items or customers it cannot match
						// by throwing an exception with the message "Missing Items or Customers";
						// that case is turned into an error reply below instead of a request.
						orders = core.getExportSales(sequence, till);
					}
					catch(Exception x)
					{
						if("Missing Items or Customers".equals(x.getMessage()))
						{
							missingItemsOrCustomers = true;
						}
						else
						{
							missingItemsOrCustomers = false;
							success = false;
							// Any other fetch failure leaves the try through the outer catch with
							// success false.
							throw x;
						}
                    }
					
                    if(missingItemsOrCustomers)
                    {
                        // The log file named here is the one read into the error reply's data
                        // further down.
                        core.input("\nZenveRelPTIntegrator - Missing items/customers, export aborted (see Missing" + till + sequence + ".log file)");
                    }
                    
					// Till and Sequence are kept in the request text so the error email can read
					// them back through replaceEmailTagsWithValues.
					String xmlRequest = "<ApRequest>";
					xmlRequest += "<Action>ImportSales</Action><ZenveRelVer>" + core.getVersion() + "</ZenveRelVer><Sequence>" + sequence + "</Sequence><Till>" + till + "</Till>";
					xmlRequest += "<Site>" + site + "</Site>";

                    if(!missingItemsOrCustomers)
                    {
						Hashtable<String, StringBuilder>xmlData = new 	Hashtable<String, StringBuilder>();
                        // PtHandler.exportSales reads till to find the till's GL department and
                        // then overwrites it, so it has to be set immediately before that call.
                        ptHandler.till = till;
                        // xmlData receives one StringBuilder per section, keyed by a section name
                        // such as PtCashSales; the result is false when any GL account, tax code,
                        // tax authority or customer check fails.
                        boolean ptExportSuccess = ptHandler.exportSales(orders, xmlData);
						if(ptExportSuccess)
						{
							// Each section becomes an element named after its key, for example
							// <PtNewItems>…</PtNewItems>; Hashtable enumeration order is not
							// defined, so the elements may appear in any order.
							for(Enumeration<String> keys = xmlData.keys(); keys.hasMoreElements();)
							{
								String type = keys.nextElement();
								StringBuilder sb = xmlData.get(type);
								System.out.println(sb.toString());
								xmlRequest += "<" + type+ ">" + sb.toString() + "</" + type + ">";
							}
						}
						else {
							// Validation failed: the collected error list goes to the status log
							// and to an email, and because this path returns early it clears the
							// EXPORT_SALES flag itself.
							String message = "Failed to export Sales for sequence " + sequence + " till " + till;
							core.input(message);
							Response response = new Response("ImportSales", "ERROR", "EXPORT_SALES_ERROR", message, "");
							response.requestXml = xmlRequest;
							response.additionalInfo = ptHandler.salesExportErrors.toString();
                            statusLogger.log(response.action, response.status, response.statusCode, 
								message + "\r\n<br>" + response.additionalInfo.replaceAll("\r\n", "\r\n<br>"));
                            sendEmail(response);
                            requestsInProgress.remove("EXPORT_SALES");
                            return false;					
						}

                    }
                    xmlRequest += "</ApRequest>";
                    Response response;
                    if(missingItemsOrCustomers)
                    {
                        // No request is sent in this case; the reply is built here with status
                        // code MISSING_ITEMS and the contents of the Missing<till><sequence>.log
                        // file as its data, line breaks turned into <br> for the email.
                        response = new Response("EXPORT_SALES", "ERROR", "MISSING_ITEMS","The follwoing items/customers are missing in ZenveRel","");
                        response.requestXml = xmlRequest;
                        response.data = Utility.getXml(zenverelPath + "Missing" + till + sequence + ".log");
                        response.data = response.data.replaceAll("\r\n","<br>");
                    }
                    else
                    {
                        response = sendRequest(xmlRequest);
                    }
                    // A reply of EXPORT_SALES_PARTIAL is not ok, so the method returns false, yet
                    // the branch below still marks the sequence as sent to accounting.
                    success = response.ok;
                    if(response.ok || response.statusCode.equals("EXPORT_SALES_PARTIAL"))
                    {
                        if(liveAccounting)
                        {
                            // Voids the running invoice whose reference is "L" plus till plus
                            // sequence, the same form exportLiveAccountingUpdate uses while the
                            // sequence is open; for till T1 and sequence 42 the reference is
                            // LT142.
                            String voidLiveInvoiceCommand = "<ApRequest><Action>VoidLiveInvoice</Action><ZenveRelVer>" +
                                    core.getVersion() + "</ZenveRelVer>";
                            voidLiveInvoiceCommand += "<InvoiceRefNum>L" + till + sequence + "</InvoiceRefNum>";
                            voidLiveInvoiceCommand += "<Company>" + companyPath + "</Company>";
                            voidLiveInvoiceCommand += "<Site>" + site + "</Site>";
                            // From here on response holds the void reply, so the partial check
                            // below and the status log see its status code and message rather than
                            // those of the sales reply.
                            response = sendRequest(voidLiveInvoiceCommand);
                        }
                        if(response.statusCode.equals("EXPORT_SALES_PARTIAL"))
                        {
                            sendEmail(response);
                        }
                        else
                        {
                            // A fully successful export clears the mailed codes, so the next
                            // failure of any code produces an email again.
                            emailedErrors.clear();
                        }
                        // Recorded in the core so this sequence is not offered for export again,
                        // including after a partial export.
                        core.updateSequenceSentToAccounting(till, sequence, true);
                    }
                    else
                    {
                        sendEmail(response);
                    }
                    // The log entry is prefixed with the sequence and till so each entry names the
                    // batch it belongs to.
                    response.message = "Sequence " + sequence + " Till " + till + "\r\n" + response.message;
                    statusLogger.log(response.action, response.status, response.statusCode, response.message);
                }
                catch(Exception x)
                {
                    x.printStackTrace();
                }
            }
            else
            {
                success = true;
            }
            requestsInProgress.remove("EXPORT_SALES");
        }
        return success;
    }

	/**
	 * Sends the adjustment CSV built by ptHandler in a PtInvAdj element; unlike the imports, this
	 * request is not guarded by requestsInProgress. Returns the adapter's ok flag.
	 */
	@Override
	public boolean exportItemAdjustments(AdjustmentSession adjustmentSession)
    {

		String xml = ptHandler.exportInventoryAdjustments(adjustmentSession);
	
        String request = "<ApRequest><Action>ImportInventoryAdjustments</Action><ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";
		request += "<Company>" + companyPath + "</Company>";
        request += "<Site>" + site + "</Site>";
        request += "<PtInvAdj>" + xml + "</PtInvAdj>";
        request += "</ApRequest>";
        Response response = sendRequest(request);
        boolean success = response.ok;
        statusLogger.log(response.action, response.status, response.statusCode, response.message);
        return success;
    }

	/**
	 * Sends the purchase XML built by ptHandler in a PtItemReceipts element. When a session has no
	 * vendor, ptHandler returns an empty string and the request goes out with an empty element.
	 */
	@Override
	public boolean exportItemReceipts(Vector receipts)
    {

		String xml = ptHandler.exportInventoryReceipts(receipts);
	
        String request = "<ApRequest><Action>ImportInventoryReceipts</Action><ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";
		request += "<Company>" + companyPath + "</Company>";
        request += "<Site>" + site + "</Site>";
        request += "<PtItemReceipts>" + xml + "</PtItemReceipts>";
        request += "</ApRequest>";
        Response response = sendRequest(request);
        boolean success = response.ok;
        statusLogger.log(response.action, response.status, response.statusCode, response.message);
        return success;
    }

    /**
     * Groups the line items of orders not yet pushed into one running invoice per till and sends
     * them in one ImportLiveSales request. Items without an accounting reference are exported
     * first, and item and GL rows produced by addNewItems ride along in the request. On success
     * every fetched order is stamped with the current time; on failure an email is sent and the
     * orders stay unstamped for the next call.
     */
    @Override
    public void exportLiveAccountingUpdate()
    {
        if(liveAccounting)
        {
            POSDataContainer orders = core.getLiveAccountingUpdateOrders(null, true);
            if(orders != null)
            {
                int size = orders.size();
				Hashtable liveInvoices = new Hashtable();//<String,LiveInvoice>
				Hashtable tills = getTills();//<String, Till>
                // Every live invoice uses the accounting reference of the CashSales customer,
                // whatever customer the order had.
                Customer nonCustomer = core.getCustomerByCode("CashSales");
				POSDataContainer itemsToAdd = new POSDataContainer();
                StringBuilder newItemsXml = new StringBuilder();
                StringBuilder newGlAccountsXml = new StringBuilder();
                for(int i = 0; i < size; i++)
                {
                    Order order = (Order)orders.get(i);
                   
					// addNewItems receives a copy of the order's line list.
					ArrayList lineItems = new ArrayList();
					lineItems.addAll(order.lineItems);
					
					try {
						// Appends a CSV row for each line whose item has no accounting reference,
						// and a GL row for each sales account not in the GL table; an exception
						// here is printed and the order's lines are still grouped below.
						ptHandler.addNewItems(lineItems, newItemsXml, newGlAccountsXml);
					}
					catch(Exception x)
					{
						x.printStackTrace();
					}
	
					for (int li=0; li < order.lineItems.size(); li++)
					{
						LineItem lineItem = (LineItem)order.lineItems.get(li);
						Item p = core.getItemByCode(lineItem.itemId);
						// Serialized items are left out of live invoices.
						if(p.serialized) continue;

						Till t = (Till)tills.get(lineItem.till);
						// The running invoice is named after the till's next sequence: with
						// nextSequence 41 on till T1 the reference is LT142, the reference
						// exportSales voids when sequence 42 is posted.
						String invRefNum = "L" + lineItem.till + (t.nextSequence + 1);
                        
						LiveInvoice invoice = (LiveInvoice)liveInvoices.get(invRefNum);
                        if(invoice == null)
                        {
                                invoice = new LiveInvoice();
                                invoice.invoiceRefNum = invRefNum;
                                invoice.date = new Timestamp(System.currentTimeMillis());
                                invoice.note = "AccuPOS Live Accounting Invoice";
                                invoice.customerRef = nonCustomer.accountingRef;
                        }
                        invoice.addLineItem(lineItem);
                        // Putting back an invoice already in the table replaces it with itself; a
                        // newly created invoice is stored here.
                        liveInvoices.put(invRefNum, invoice);

						// Items with no accounting reference yet are gathered for exportItems,
						// which creates them in the accounting company before the invoices that
						// use them are sent.
						if(p.accountingRef == null || p.accountingRef.isEmpty())
						{
							itemsToAdd.add(p);
						}
                    }
                }
				
				if(!itemsToAdd.isEmpty())
                {
                    // exportItems also runs a full item import once the adapter accepts the rows.
                    exportItems(itemsToAdd);
                }
                Enumeration elements = liveInvoices.elements();

                String liveSalesXml = "<LiveInvoicesList>";
                while(elements.hasMoreElements())
                {
                    liveSalesXml += ((LiveInvoice)elements.nextElement()).toXml();
                }
                liveSalesXml += "</LiveInvoicesList>";
                // With no invoice lines nothing is sent and no order is stamped.
                if(liveInvoices.size() > 0)
                {
                    String request = "<ApRequest><Action>ImportLiveSales</Action><ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";
                    
                    request += "<PtNewGlAccounts>" + newGlAccountsXml.toString() + "</PtNewGlAccounts>";
                    request += "<PtNewItems>" + newItemsXml.toString() + "</PtNewItems>";
					request += "<Company>" + companyPath + "</Company>";
                    request += liveSalesXml + "</ApRequest>";
                    System.out.println(request);
                    Response response = sendRequest(request);
                    if(response.ok)
                    {
                        // Every fetched order is stamped, including orders whose lines were all
                        // serialized and so sent nothing.
                        for(int i = 0; i < size; i++)
                        {
                            Order order = (Order)orders.get(i);
                            core.updateLiveAccountingTimeStamp(order.orderNumber, new Timestamp(System.currentTimeMillis()));
                        }
                    }
                    else
                    {
                        sendEmail(response);
                    }
                }
            }
        }
    }

	/**
	 * Replaces ptHandler's GL table, AccountID mapped to AccountDescription, with the adapter's
	 * list; after a failed reply the previous table stays. isGoodGl validates every exported
	 * account against this table.
	 */
	void importGlAccounts() {
		String requestXml = "<ApRequest><Action>GetGLAccounts</Action>";
		requestXml += "<ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";
		requestXml += "<DBPassword>" + odbcPassword + "</DBPassword>";
		requestXml += "<Company>" + companyPath + "</Company>";
		requestXml += "</ApRequest>";
		
		System.out.println(requestXml);
		
		Response response = sendRequest(requestXml);
		if (response.ok) {
			ptHandler.glAccounts.clear();
			
			Vector accounts = Utility.getElementList("Account", response.data);
			int size = accounts.size();
			for (int i = 0; i < size; i++) {
				String accountData = (String)accounts.get(i);
				String accountID = Utility.getElement("AccountID", accountData);
				String accountDescription = Utility.getElement("AccountDescription", accountData);
				ptHandler.glAccounts.put(accountID,accountDescription);
			}
			System.out.println(" Imported GL accounts = " + size);
		}
	}

	/**
	 * Same pattern as importGlAccounts for tax authorities, ID mapped to Description;
	 * isGoodTaxAuthCode reads this table.
	 */
	void importTaxAuthorities() {
		String requestXml = "<ApRequest><Action>GetTaxAuthorities</Action>";
		requestXml += "<ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";
		requestXml += "<DBPassword>" + odbcPassword + "</DBPassword>";
		requestXml += "<Company>" + companyPath + "</Company>";
		requestXml += "</ApRequest>";
		
		System.out.println(requestXml);
		
		Response response = sendRequest(requestXml);
		if (response.ok) {
			ptHandler.taxAuthorities.clear();
			
			Vector taxAuths = Utility.getElementList("TaxAuthority", response.data);
			int size = taxAuths.size();
			for (int i = 0; i < size; i++) {
				String taxAuthData = (String)taxAuths.get(i);
				String ID = Utility.getElement("ID", taxAuthData);
				String description = Utility.getElement("Description", taxAuthData);
				ptHandler.taxAuthorities.put(ID,description);
			}
		}
	}

	/**
	 * Same pattern for tax codes, ID mapped to Description; isGoodTaxCode reads this table.
	 */
	void importTaxCodes() {
		String requestXml = "<ApRequest><Action>GetTaxCodes</Action>";
		requestXml += "<ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";
		requestXml += "<DBPassword>" + odbcPassword + "</DBPassword>";
		requestXml += "<Company>" + companyPath + "</Company>";
		requestXml += "</ApRequest>";
		
		System.out.println(requestXml);
		
		Response response = sendRequest(requestXml);
		if (response.ok) {
			ptHandler.taxCodes.clear();
			
			Vector taxCodes = Utility.getElementList("TaxCode", response.data);
			int size = taxCodes.size();
			for (int i = 0; i < size; i++) {
				String taxCodeData = (String)taxCodes.get(i);
				String ID = Utility.getElement("ID", taxCodeData);
				String description = Utility.getElement("Description", taxCodeData);
				ptHandler.taxCodes.put(ID,description);
			}
		}
	}

	/**
	 * Maps each till name to its Till record; with duplicate names the last one in the core's list
	 * wins.
	 */
	Hashtable getTills() {
		Hashtable data = new Hashtable();
		POSDataContainer tlList = core.getTillsList();
		int size = tlList.size();
		for (int i = 0; i < size; i++) {
			Till tl = (Till)tlList.get(i);
			data.put(tl.name, tl);
		}
		return data;
	}

	/**
	 * Stored for the Site element most requests carry.
	 */
	@Override
	public void setSiteName(String name) {
		site = name;
	}

	/**
	 * Asks the adapter for employees and passes the reply's data, a CSV text with a header row, to
	 * ptHandler.getEmployees, which saves them in the core; that parsing runs even when the reply
	 * is not ok. Returns false when an employee import is already running.
	 */
	@Override
	public boolean importEmployees(boolean performPartialImport) {
		boolean res = true;
		String testingName = "IMPORT_EMPLOYEES";
		if (requestsInProgress.get(testingName) == null) {
			requestsInProgress.put(testingName,true);
		// get employees
			String requestXml = "<ApRequest><Action>GetEmployees</Action>";
			requestXml += "<ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";
			requestXml += "<Company>" + companyPath + "</Company>";
			requestXml += "<Site>" + site + "</Site>";
			requestXml += "</ApRequest>";
			Response response = sendRequest(requestXml);
			ptHandler.getEmployees(response.data);
			res = response.ok;
			requestsInProgress.remove(testingName);
		} else {
			res = false;
		}
		return res;
	}

	/**
	 * Sends completed time entries of the current pay period as time tickets. ptHandler marks each
	 * exported entry as sent and saves it through the core while building the text, before this
	 * request goes out. Returns false when the adapter refuses, an exception occurs or a time
	 * export is already running.
	 */
	@Override
	public boolean exportTimes(ArrayList data) {
		boolean res = false;
		String testingName = "EXPORT_TIMES";
		if (requestsInProgress.get(testingName) == null) {
			requestsInProgress.put("EXPORT_TIMES",true);
			try {
				String requestXml = ptHandler.exportEmployeeTimes(data);
				String req = "<ApRequest><Action>ImportEmployeeTimes</Action>";
				req += "<ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";
				req += "<Company>" + companyPath + "</Company>";
				req += "<Site>" + site + "</Site>";
				req += "<PtTimes>" + requestXml + "</PtTimes>";
				req += "</ApRequest>";
				Response response = sendRequest(req);
				res = response.ok;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			requestsInProgress.remove(testingName);
		}
		return res;
	}

	/**
	 * Formats the core's adapter version with at least two integer digits and up to three
	 * decimals: 8.5 becomes "08.5" and 12.0 becomes "12".
	 */
	private String getApVersion() {
		DecimalFormat nf = new DecimalFormat("00.###");
		return nf.format(core.getApVersion());
	}

	/**
	 * Full customer import: no date range is sent, so the adapter returns every customer.
	 */
	boolean getCustomers() {
		return getCustomers(null,null);
	}

	/**
	 * Imports customers, limited to those saved between startDate and endDate when both are given.
	 * Each Customer element becomes a new Customer record marked uploaded, and all are saved in
	 * one call; the status log gets the reply's message plus a count. Returns the reply's ok flag,
	 * or false when an exception occurs first.
	 */
	private boolean getCustomers(Timestamp startDate, Timestamp endDate) {
		RegionalDecimalFormat nf = new RegionalDecimalFormat("#0.##");
		Response response = null;
		boolean res = false;
		int count = 0;
		try {
			String requestXml = "<ApRequest><Action>GetCustomers</Action>";
			requestXml += "<ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";
			requestXml += "<Company>" + companyPath + "</Company>";
			// Both bounds are needed for a range; with either one null the request asks for all
			// customers.
			if (startDate != null && endDate != null) {
				requestXml += "<LastSavedAt>";
				requestXml += "<StartDate>" + utcDateTimeFormat.format(startDate) + "</StartDate>";
				requestXml += "<EndDate>" + utcDateTimeFormat.format(endDate) + "</EndDate>";
				requestXml += "</LastSavedAt>";
			}
			requestXml += "<DBPassword>" + odbcPassword + "</DBPassword>";
			requestXml += "</ApRequest>";
			response = sendRequest(requestXml);
			boolean taxable;
			POSDataContainer container = new POSDataContainer();
			Vector list = Utility.getElementList("Customer", response.data);
			int numbOfRecord = list.size();
			for (int i = 0; i < numbOfRecord; i++) {
				Customer customer = new Customer();
				customer.uploaded = true;
				String customerData = (String)list.get(i);
				customer.code = Utility.getElement("CustomerID", customerData);
				customer.companyName = Utility.getElement("Customer_Bill_Name", customerData);
				// Contact is trimmed; the other text fields are stored as received.
				customer.contact = Utility.getElement("Contact", customerData).trim();
				customer.address1 = Utility.getElement("AddressLine1", customerData);
				customer.address2 = Utility.getElement("AddressLine2", customerData);
				customer.city = Utility.getElement("City", customerData);
				customer.state = Utility.getElement("State", customerData);
				customer.zip = Utility.getElement("Zip", customerData);
				customer.country = Utility.getElement("Country", customerData);
				customer.type = Utility.getElement("Customer_Type", customerData);
				customer.phone = Utility.getElement("Phone_Number", customerData);
				customer.fax = Utility.getElement("FAX_Number", customerData);
				customer.email = Utility.getElement("eMail_Address", customerData);
				customer.balance = Utility.getDoubleElement("Balance", customerData);
				customer.creditLimit = Utility.getDoubleElement("Terms_CreditLimit", customerData);
				customer.dueDays = Utility.getIntElement("Terms_DueDays", customerData);
				customer.discountDays = Utility.getIntElement("Terms_DiscDays", customerData);
				customer.discountPercent = Utility.getDoubleElement("Terms_DiscountPcnt", customerData);
				customer.taxCode = Utility.getElement("TaxCode", customerData);
				// The stored price level is one higher than the imported value, so 0 becomes 1;
				// createNewCustomerLines subtracts one again when writing customers back.
				customer.priceLevel = 1 + Utility.getIntElement("PriceLevel", customerData);
				taxable = true;
				// A customer is non-taxable when the tax code is empty or contains the character 0
				// anywhere, so "TX0" and "10" are non-taxable while "TX" is taxable.
				if (customer.taxCode.isEmpty() || customer.taxCode.contains("0")) taxable = false;
				customer.taxable = taxable;
				String guid = Utility.getElement("GUID", customerData);
				String terms = "";
				// Builds the terms text: discount 2, discount days 10 and due days 30 give "2% 10
				// net 30"; no discount with due days 30 gives "net 30"; neither gives an empty
				// string.
				if (customer.discountPercent > 0) {
					terms = nf.format(customer.discountPercent) + "% " + customer.discountDays + " net " + customer.dueDays;
				}else {
					if (customer.dueDays > 0) {
						terms = "net " + customer.dueDays;
					}
				}
				customer.terms = terms;
				// The accounting reference is the string decodeGuid builds from the GUID element;
				// getItemByAccountingRef compares against strings built the same way.
				customer.accountingRef = decodeGuid(guid);
				container.add(customer);
			}
			// saveAllCustomers is called only when at least one customer was read.
			if (numbOfRecord > 0) core.saveAllCustomers(container);
			count = container.size();
			res = response.ok;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (response != null) {
			if (startDate != null && endDate != null) {
				// The note tells incremental imports apart from full imports in the status log.
				response.message += "\r\n Imported " + count + " customers (edited or new)";
			}else {
				response.message += "\r\n Imported " + count + " customers (full import)";	
			}
		}
		statusLogger.log(response.action, response.status, response.statusCode, response.message);
		return res;
	}

	/**
	 * Base64-encodes the text's bytes and formats the first sixteen bytes of the encoded text as
	 * hexadecimal in five hyphen-separated groups inside braces: bytes 3 to 0, 5 to 4 and 7 to 6
	 * in reverse order, then 8 to 9 and 10 to 15 in order. For encoded text starting
	 * "ABCDEFGHIJKLMNOP" the result is {44434241-4645-4847-494A-4B4C4D4E4F50}. Encoded text
	 * shorter than sixteen bytes throws, and the partial string built so far is returned.
	 */
	private String decodeGuid(String guid) {
		String res = "{";
		try {
			String b64 = Base64.encodeToString(guid.getBytes(), Base64.DEFAULT);
			byte bytes[] = b64.getBytes();
			for (int i = 3; i >= 0; i--) {
				res += String.format("%02X", bytes[i]);
			}
			res += "-";
			for (int i = 5; i >= 4; i--) {
				res += String.format("%02X", bytes[i]);
			}
			res += "-";
			for (int i = 7; i >= 6; i--) {
				res += String.format("%02X", bytes[i]);
			}
			res += "-";
			for (int i = 8; i <= 9; i++) {
				res += String.format("%02X", bytes[i]);
			}
			res += "-";
			for (int i = 10; i <= 15; i++) {
				res += String.format("%02X", bytes[i]);
			}
			res += "}";
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}

	private boolean getItems() {
		return getItems(null, null);
	}

	/**
	 * Imports items, limited to those saved in the range when both bounds are given. Inactive
	 * items are skipped; the rest become Item records, vendors named on items join the vendor
	 * list, and everything is saved in one block and pushed into the item cache. Codes seen twice
	 * in one run are reported with the status code CONFLICTING_ITEM_CODES. Returns the reply's ok
	 * flag, or false on an exception.
	 */
	private boolean getItems(Timestamp startDate, Timestamp endDate) {
		Hashtable idMap = new Hashtable();
		String duplicates = "";
		boolean res = true;
		int count = 0;
		Response response = null;
		try {
			String requestXml = "<ApRequest><Action>GetItems</Action>";
			requestXml += "<ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";
			requestXml += "<DBPassword>" + odbcPassword + "</DBPassword>";
			requestXml += "<Company>" + companyPath + "</Company>";
			requestXml += "<Site>" + site + "</Site>";
			if (startDate != null && endDate != null) {
				requestXml += "<LastSavedAt>";
				requestXml += "<StartDate>" + utcDateTimeFormat.format(startDate) + "</StartDate>";
				requestXml += "<EndDate>" + utcDateTimeFormat.format(endDate) + "</EndDate>";
				requestXml += "</LastSavedAt>";
			}
			requestXml += "</ApRequest>";
			response = sendRequest(requestXml);
			POSDataContainer container = new POSDataContainer();
			Vector list = Utility.getElementList("Item", response.data);
			// custom field names (lower case) mapped to their element names
			String cfData = Utility.getElement("CustomFields", response.data);
			// Each of CustomField1 to CustomField5 carries the label given to that field,
			// lower-cased here, so a field labelled "Choices" is found under "choices" whichever
			// of the five positions it holds.
			Hashtable cfTable = new Hashtable();
			for (int i = 1; i <= 5; i++) {
				String nm = Utility.getElement("CustomField" + i, cfData).toLowerCase();
				cfTable.put(nm, "CustomField"+i);
			}
			// Vendors named on items are appended to the core's full vendor list, which is saved
			// once after the loop.
			POSDataContainer vendors = core.getAllVendors();
			Item item = null;
			int numbOfRecord = list.size();
			for (int i = 0; i < numbOfRecord; i++) {
				String itemData = (String)list.get(i);
				int itemIsInactive = Utility.getIntElement("ItemIsInactive", itemData);
				// An ItemIsInactive of 1 skips the item; any other value imports it.
				if (itemIsInactive == 1) continue;
				item = new Item();
				String itemID = Utility.getElement("ItemID", itemData);
				String guid = Utility.getElement("GUID", itemData);
				String accountingRef = decodeGuid(guid);
				int itemType = Utility.getIntElement("ItemClass", itemData);
				// Item classes 1, 3 and 9 are flagged as stock; classes 2 and 8 take only the code
				// fields below and none of the description, price or account fields; classes 10
				// and 11 are marked serialized.
				if (itemType == 1 || itemType == 3 || itemType == 9) item.isStock = true;
				boolean foundedByID = (itemType == 2 || itemType == 8);
				
				Item duplicate = null;
				try {
					// Needed only when price updates are off, to keep the prices of an item
					// already in the core; each call scans the whole item list.
					duplicate = getItemByAccountingRef(accountingRef);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				// name and accountingCode keep the item ID even when the code is replaced by the
				// UPC below, so exports that write name still send the accounting-side ID.
				item.code = itemID;
				item.accountingRef = accountingRef;
				item.name = itemID;
				item.accountingCode = itemID;
				item.type = stripSpecial(Utility.getElement("Type", itemData));
				String upc = Utility.getElement("UPC_SKU", itemData);

				if (!foundedByID) {
					if (upc.isEmpty() == false) {
						// A non-empty UPC becomes the POS item code, so scanning the barcode finds
						// the item.
						item.code = upc;
					}
					item.description = Utility.getElement("ItemDescription", itemData);
					item.alternateDescription = Utility.getElement("SalesDescription", itemData);
					// With price updates off, an item already known by accounting reference keeps
					// its five price levels; an item not yet in the core still takes the imported
					// prices.
					if (allowItemPriceUpdate == false && duplicate != null) {
						item.price1 = duplicate.price1;
						item.price2 = duplicate.price2;
						item.price3 = duplicate.price3;
						item.price4 = duplicate.price4;
						item.price5 = duplicate.price5;
					}else {
						item.price1 = Utility.getDoubleElement("PriceLevel1Amount", itemData);
						item.price2 = Utility.getDoubleElement("PriceLevel2Amount", itemData);
						item.price3 = Utility.getDoubleElement("PriceLevel3Amount", itemData);
						item.price4 = Utility.getDoubleElement("PriceLevel4Amount", itemData);
						item.price5 = Utility.getDoubleElement("PriceLevel5Amount", itemData);
					}
					item.cost = Utility.getDoubleElement("Cost", itemData);
					item.onHand = Utility.getDoubleElement("QtyOnHand", itemData);
					item.UOM = Utility.getElement("UnitOfMeasure", itemData);
					item.salesAccount = Utility.getElement("GLSaleAccount", itemData);
					item.inventoryAccount = Utility.getElement("GLInventoryAccount", itemData);
					item.cogsAccount = Utility.getElement("GLCogsAccount", itemData);
					item.serialized = (itemType == 10 || itemType == 11);
					// TaxFlag 0 marks the item taxable; exportItems and addNewItems write the flag
					// back with the same inversion.
					item.taxable = (Utility.getIntElement("TaxFlag", itemData) == 0);
					String choiceFld = (String)cfTable.get("choices");
					if (choiceFld != null) {
						// The choice group comes from whichever custom field is labelled Choices;
						// without such a field choiceGroup stays unset.
						item.choiceGroup = Utility.getElement(choiceFld, itemData);
					}
					String vendor = Utility.getElement("VendorID", itemData);
					if (vendor.isEmpty() == false) {
						Vendor vnd = new Vendor();
						vnd.code = vendor;
						vnd.name = Utility.getElement("VendorName", itemData);
						vendors.add(vnd);
					}
				}
				// report item codes already imported in this run
				String id = (String)idMap.get(itemID);
				// A UPC already used by another item in this run also counts as a conflict, even
				// when the item IDs differ.
				if (upc.isEmpty() == false) {
					String upcId = (String)idMap.get(upc);
					if (upcId != null) id = upcId;
				}
				// For example, two items sharing UPC 123 add "123," to the conflict list when the
				// second one is read.
				if (id != null) {
					duplicates += item.code + ",";
				}
				// The map is keyed by the POS code, UPC or ID, so later items are checked against
				// the codes actually stored.
				idMap.put(item.code,item.code);
				item.changed = true;
				item.imported = true;
				container.add(item);
			}
			// The vendor list and items are saved only when at least one item was read; an empty
			// reply changes nothing in the core.
			if (container.size() > 0) {
				core.saveAllVendors(vendors);
				core.saveItemsBlock(container,true,false);
				int numbOfItems = container.size();
				count = numbOfItems;
				for (int i = 0; i < numbOfItems; i++) {
					Item itm = (Item)container.get(i);
					// The cache is refreshed item by item after the block save so lookups by code
					// see the imported values.
					core.updateItemsCache(itm, false);
				}
			}
			res = response.ok;
		} catch (Exception ex) {
			ex.printStackTrace();
			res = false;
		}
		if (response != null) {
			if (startDate != null && endDate != null) {
				response.message += " Imported " + count + " items (edited or new)";
			}else {
				response.message += " Imported " + count + " items (full import)";	
			}
			if (duplicates.isEmpty() == false) {
				response.message += "\r\n Conflicting item codes found:" + duplicates;
				response.statusCode = "CONFLICTING_ITEM_CODES";
			}
			// The status log gets the adapter's message, the count and any conflicting codes, with
			// line breaks as <br>.
			statusLogger.log(response.action, response.status, response.statusCode, response.message.replaceAll("\r\n", "<br>"));
		}
		return res;
	}

	/**
	 * Removes the first occurrence, in any case, of each of the markers /D, /# and /S, in that
	 * order: "Parts/dX" becomes "PartsX" and "ABC/S" becomes "ABC". An empty result becomes a
	 * single space, so callers never store an empty type.
	 */
	private String stripSpecial(String text) {
		int index = text.toUpperCase().indexOf("/D");
		if (index > -1) {
			if (index + 2 < text.length()) {
				text = text.substring(0,index) + text.substring(index + 2);
			} else {
				text = text.substring(0,index);
			}
		}
		index = text.toUpperCase().indexOf("/#");
		if (index > -1) {
			if (index + 2 < text.length()) {
				text = text.substring(0,index) + text.substring(index + 2);
			} else {
				text = text.substring(0,index);
			}
		}
		index = text.toUpperCase().indexOf("/S");
		if (index > -1) {
			if (index + 2 < text.length()) {
				text = text.substring(0,index) + text.substring(index + 2);
			} else {
				text = text.substring(0,index);
			}
		}
		if (text == null || text.length() == 0) text = " "; 
		return text;
	}

	/**
	 * Linear search of the core's items for the first one whose accounting reference equals the
	 * given string; null when none matches.
	 */
	Item getItemByAccountingRef(String accountingRef) {
		POSDataContainer items = core.getItemList();
		int size = items.size();
		for (int i = 0; i < size; i++) {
			Item item = (Item)items.get(i);
			if (item.accountingRef.equals(accountingRef)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Asks the adapter for every company it can open and turns each Company element into an
	 * AccountingCompany of GUID, name, path and database name; no company is named in the request.
	 * On any failure the list is empty, and either way it replaces companyInfoList.
	 */
	@Override
	public Vector getCompanyInfoList() {
		Vector res = new Vector();
		try {
			String requestXml = "<ApRequest><Action>GetCompanyInfoList</Action>";
			requestXml += "<ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";
			requestXml += "</ApRequest>";
			Response response = sendRequest(requestXml);
			boolean ok = response.ok;
			Vector list = Utility.getElementList("Company", response.data);
			int numbOfRecord = list.size();
			for (int i = 0; i < numbOfRecord; i++) {
				String companyData = (String)list.get(i);
				String compName = Utility.getElement("CompanyName", companyData);
				String guid = Utility.getElement("Guid", companyData);
				String path = Utility.getElement("Path", companyData);
				String dbName = Utility.getElement("DatabaseName", companyData);
				AccountingCompany accountingCompany = new AccountingCompany(guid,compName,path,dbName);
				res.add(accountingCompany);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		companyInfoList = res;
		return res;
	}

    @Override
    public int getType() {
        // Identifies this integrator type to the core.
        return SAGE50USINTEGRATOR;
    }

    /**
     * The interface members from here to importReset have no work in this integrator: they return
     * false or null, or do nothing.
     */
    @Override
    public boolean exportNewItems() {
        return false;
    }

    @Override
    public boolean checkExistingRequest() {
        return false;
    }

    @Override
    public String getEncryptKey() {
        return null;
    }

    @Override
    public void processHostAccountingRequest(String xml, String action) {
    }

    @Override
    public void processHostAccountingResponse(String xml, String action) {
    }

    @Override
    public boolean isDisableCustomerBalance() {
        return false;
    }

    @Override
    public String[] getIdAndSecret(String companyName) {
        return null;
    }

    @Override
    public void disconnectAuth() {
    }

    @Override
    public void importReset() {
    }

    /**
     * Opens a socket to host and port, trying up to three times with a 100 ms pause after each
     * failure. Each failure is logged and shown; after the third the user is told to start the
     * adapter and null is returned. The timeout becomes the socket's read timeout, so a reply that
     * stalls longer makes a read throw.
     */
    public Socket getConnection(int timeout) throws Exception {
        Socket socket = null;
        int connectionAttmpts = 3;
        while (socket == null && connectionAttmpts > 0) {
            try {
                socket = SocketFactory.getDefault().createSocket(this.host, this.port);
            } catch (Exception e) {
                this.core.logText(e.toString());
                this.core.input(this.core.getLiteral("Unable to create Socket for ApPtAdapterLive"));
            }
            if (socket != null) {
                // The read timeout applies to each blocking read, not to the reply as a whole.
                socket.setSoTimeout(timeout);
                // The shutdown check only prints to the console; the socket is returned either
                // way.
                boolean down = socket.isInputShutdown();
                if (down) {
                    System.out.println("down");
                }
            }
            if (socket == null) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    this.core.raiseException(e);
                }
                connectionAttmpts--;
            }
        }
        if (socket == null) {
            String errorMsg = "";
            errorMsg = errorMsg + this.core.getLiteral("Could not create Socket for ApPtAdapterLive connection.");
            errorMsg = errorMsg + " " + this.core.getLiteral("Please make sure the Accounting Adapter is Running");
            this.core.input(errorMsg);
        }
        return socket;
    }

    /**
     * Sends one request and waits for the full reply. Unless the adapter already accepted a
     * configuration, SetConfig is sent first. The request is written as UTF-8 through gzip
     * followed by <EOF>; the reply is read through gzip until <EOF> appears and parsed into a
     * Response. A refused connection, a read timeout or a reply closed before <EOF> becomes a
     * CONNECTION_TIMEOUT_ERROR response, so callers always get a Response whose requestXml is the
     * request.
     */
    public Response sendRequest(String xmlRequest) {
        if (!this.adapterConfigCreated) {
            String requestAction = Utility.getElement("Action", xmlRequest);
            // Skipping this step for SetConfig itself keeps setConfig from calling itself through
            // this method.
            if (!requestAction.equals("SetConfig")) {
                setConfig();
            }
        }
        System.out.println(xmlRequest);
        StringBuilder incomingXmlBuffer = new StringBuilder();
        Response response;
        Socket connection = null;
        try {
            connection = getConnection(this.connectionTimeout);
            if (connection != null) {
                GZIPOutputStream out = new GZIPOutputStream(connection.getOutputStream());
                OutputStreamWriter outWriter = new OutputStreamWriter(out, "UTF-8");
                outWriter.write(xmlRequest);
                outWriter.write("<EOF>");
                outWriter.flush();
                // finish writes the gzip trailer without closing the socket, so the adapter can
                // decode the whole request while the connection stays open for the reply.
                out.finish();
                GZIPInputStream in = new GZIPInputStream(connection.getInputStream());
                BufferedReader inReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                // Read until the adapter sends the <EOF> marker
                while (true) {
                    // Reads up to 1024 characters at a time; the reply may arrive in several
                    // pieces.
                    char[] buf = new char[1024];
                    int bytesRead = inReader.read(buf);
                    if (bytesRead < 0) {
                        // A stream that ends before the marker is handled as a failed exchange by
                        // the catch below.
                        throw new IOException("Connection closed before <EOF> marker");
                    }
                    if (bytesRead > 0) {
                        String dataString = new String(buf, 0, bytesRead);
                        incomingXmlBuffer.append(dataString);
                        // The marker is searched for in the whole accumulated text, so it is found
                        // even when it arrives split across two reads.
                        if (incomingXmlBuffer.lastIndexOf("<EOF>") > -1) {
                            connection.close();
                            String incomingXml = incomingXmlBuffer.toString();
                            response = new Response(incomingXml);
                            break;
                        }
                    }
                }
                String statusCode = response.statusCode;
                // Emails on the status code LOGIN_FAILED in a failed reply, or on CONFIG_NOT_FOUND
                // whatever the status; sendEmail limits each to one mail per code.
                if ((!response.ok && statusCode.equals("LOGIN_FAILED")) || statusCode.equals("CONFIG_NOT_FOUND"))
                    sendEmail(response);
            } else {
                // No socket after three tries: the failure is shown, answered with a locally built
                // error and emailed.
                this.core.input("Unable to connect to ApPtAdapterLive");
                response = new Response(Utility.getElement("Action", xmlRequest), "ERROR", "CONNECTION_TIMEOUT_ERROR", "",
                        "");
                sendEmail(response);
            }
        } catch (Exception e) {
            this.core.logText(e.toString());
            // Exceptions, including a read timeout after connectionTimeout, give the same error
            // code but send no email.
            response = new Response(Utility.getElement("Action", xmlRequest), "ERROR", "CONNECTION_TIMEOUT_ERROR", "", "");
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException ce) {
                    this.core.logText(ce.toString());
                }
            }
        }
        // Every response, received or built here, carries its request so email tags can read Till
        // and Sequence from it.
        response.requestXml = xmlRequest;
        return response;
    }

    /**
     * Emails the company address from the receipt print setup about a failed response, at most
     * once per status code until emailedErrors is cleared. The template file holds a Header block,
     * a block per status code with Subject and Content inside, and a GENERIC_ERROR block for codes
     * without one. Tags in braces in subject and body are replaced, and the status code is
     * appended in small print.
     */
    void sendEmail(Response response) {
        String statusCode = response.statusCode;
        if (this.emailedErrors.get(statusCode) != null)
            return;
        ReceiptPrintSetup rps = this.core.getReceiptPrintSetup();
        // Without a company email address nothing is sent and the code is not recorded, so a later
        // failure tries again.
        if (rps == null || rps.companyEmail == null || rps.companyEmail.isEmpty()) {
            output("email address not found.");
            return;
        }
        String emailAddress = rps.companyEmail;
        String template = "";
        String content = "";
        String level = "";
        template = this.core.getWebServer().getTemplateHtml("pt_email_messages.tmpl");
        content = Utility.getBlock("Header", template);
        String emailContent = "";
        String emailSubject = "";
        // The block named after the status code selects the subject and body; an empty result
        // falls back to GENERIC_ERROR.
        level = Utility.getBlock(statusCode, template);
        if (level.isEmpty())
            level = Utility.getBlock("GENERIC_ERROR", template);
        emailSubject = Utility.getBlock("Subject", level);
        emailContent = Utility.getBlock("Content", level);
        content = content + emailContent;
        content = replaceEmailTagsWithValues(content, template, response);
        content = content + "<span style=\"font-size: 9px\">StatusCode " + statusCode + "</span>";
        emailSubject = replaceEmailTagsWithValues(emailSubject, template, response);
        System.out.println("Emailing " + statusCode);
        this.core.sendEmail(content, emailAddress, emailSubject, "", "");
        // Recorded only after sending, so a code that could not be mailed is tried again next
        // time.
        this.emailedErrors.put(statusCode, statusCode);
    }

    /**
     * Replaces each {Tag} in the text: CompanyName from the company list, Till and Sequence from
     * the request XML, Message with line breaks as <br>, and Data as is; any other tag becomes an
     * empty string. For a request holding <Till>T1</Till>, "{Till}" becomes "T1". The matcher runs
     * over the original text, so replaced values never produce new matches.
     */
    String replaceEmailTagsWithValues(String emailContents, String template, Response response) {
        Pattern p = Pattern.compile("\\{(.*?)\\}");
        Matcher m = p.matcher(emailContents);
        while (m.find()) {
            String tag = m.group(1);
            String val = "";
            if (tag.equalsIgnoreCase("CompanyName")) {
                val = getCompanyName(this.companyPath);
            } else if (tag.equalsIgnoreCase("Till")) {
                val = Utility.getElement("Till", response.requestXml);
            } else if (tag.equalsIgnoreCase("Sequence")) {
                val = Utility.getElement("Sequence", response.requestXml);
            } else if (tag.equalsIgnoreCase("Message")) {
                val = response.message.replaceAll("\r\n", "<br>").replace("\n", "<br>");
            } else if (tag.equalsIgnoreCase("Data")) {
                val = response.data;
            }
            emailContents = Utility.replaceDataTag(emailContents, tag, val);
        }
        return emailContents;
    }

    /**
     * Returns the name of the company whose path equals companyPath exactly, case included, or an
     * empty string when no entry matches; it relies on companyInfoList, which initialize fills.
     */
    String getCompanyName(String companyPath) {
        int size = this.companyInfoList.size();
        for (int i = 0; i < size; i++) {
            AccountingCompany companyInfo = (AccountingCompany) this.companyInfoList.get(i);
            if (companyPath.equals(companyInfo.path))
                return companyInfo.name;
        }
        return "";
    }

    /**
     * Returns the block named after the status code inside the ErrorSolutions block of the given
     * HTML.
     */
    String getErrorByCodeSolutionFromHtml(String html, String statusCode) {
        String errorSolutionsBlock = "";
        errorSolutionsBlock = Utility.getBlock("ErrorSolutions", html);
        return Utility.getBlock(statusCode, errorSolutionsBlock);
    }

    /**
     * Persists the two incremental-import timestamps and the live invoice records to
     * LiveAccountingInfoPt.xml. Timestamps are written in Timestamp.toString form, which
     * loadLiveInvoicesInfo reads back with Timestamp.valueOf; an absent timestamp is written as
     * the text null, which later fails to parse and is skipped. Records without a transaction ID
     * are left out.
     */
    void saveLiveInvoicesInfo() {
        StringBuilder xml = new StringBuilder();
        xml.append("<LiveAccounting>\n");
        Timestamp lastItemUpdated = (Timestamp) this.lastUpdatedTimestampsByAction.get("IMPORT_INVENTORY");
        Timestamp lastCustomersUpdated = (Timestamp) this.lastUpdatedTimestampsByAction.get("IMPORT_CUSTOMERS");
        xml.append("     <LastItemsUpdated>" + lastItemUpdated + "</LastItemsUpdated>\n");
        xml.append("     <LastCustomersUpdated>" + lastCustomersUpdated + "</LastCustomersUpdated>\n");
        xml.append("     <LiveInvoiceInfoList>\n");
        Enumeration keys = this.liveInvoiceInfoHashtable.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            LiveInvoiceInfo liveInvoiceInfo = (LiveInvoiceInfo) this.liveInvoiceInfoHashtable.get(key);
            if (!liveInvoiceInfo.txnId.isEmpty())
                xml.append(liveInvoiceInfo.toXML());
        }
        xml.append("     </LiveInvoiceInfoList>\n");
        xml.append("</LiveAccounting>\n");
        try {
            // A write failure is logged and shown as critical; the in-memory values stay, so the
            // next successful import writes them again.
            Utility.writeXml("LiveAccountingInfoPt.xml", xml.toString());
        } catch (Exception e) {
            this.logger.log("Critical error: could not write to LiveAccountingInfoPt.xml");
            this.core.input("Critical error: could not write to LiveAccountingInfoPt.xml");
        }
    }

    /**
     * Reads back what saveLiveInvoicesInfo wrote; an absent or empty file leaves both tables
     * empty, and a timestamp that does not parse is ignored, so the timer starts that range at the
     * current time.
     */
    void loadLiveInvoicesInfo() {
        String xml = Utility.getXml("LiveAccountingInfoPt.xml");
        if (xml != null && !xml.isEmpty()) {
            String lastItemUpdated = Utility.getElement("LastItemsUpdated", xml);
            String lastCustomersUpdated = Utility.getElement("LastCustomersUpdated", xml);
            if (!lastItemUpdated.isEmpty())
                try {
                    Timestamp ts = Timestamp.valueOf(lastItemUpdated);
                    this.lastUpdatedTimestampsByAction.put("IMPORT_INVENTORY", ts);
                } catch (Exception exception) {}
            if (!lastCustomersUpdated.isEmpty())
                try {
                    Timestamp ts = Timestamp.valueOf(lastCustomersUpdated);
                    this.lastUpdatedTimestampsByAction.put("IMPORT_CUSTOMERS", ts);
                } catch (Exception e) {}
            Vector liveInvoiceInfoList = Utility.getElementList("LiveInvoiceInfo", xml);
            int size = liveInvoiceInfoList.size();
            for (int i = 0; i < size; i++) {
                String liveInvoiceInfo = (String) liveInvoiceInfoList.get(i);
                LiveInvoiceInfo invoiceInfo = new LiveInvoiceInfo(liveInvoiceInfo);
                // Records are keyed by till plus sequence, the key getRefNumber gives.
                this.liveInvoiceInfoHashtable.put(invoiceInfo.getRefNumber(), invoiceInfo);
            }
        }
    }

    /**
     * Rounds to five decimal places, since it scales by 100000: 1.234567 becomes 1.23457. ItemNode
     * and LiveLineItem apply it after multiplying quantities by a unit of measure.
     */
    double roundDoubleToFourPlaces(double number) {
        return (new Double(Math.round(number * 100000.0D))).doubleValue() / 100000.0D;
    }

    /**
     * Builds the text sent inside export requests and validates every account, tax code, tax
     * authority and customer it writes. The GL, tax code and tax authority tables are filled by
     * the outer import methods, and failed checks collect in salesExportErrors for the outer class
     * to mail. Fields such as till, sequence, customerCodes and the lookup tables persist across
     * calls and are shared by every export method.
     */
    public class PtHandler {
        public ArrayList csvList = new ArrayList();
        /**
         * Purchase orders by number from the last getPoList call; each call replaces the table.
         */
        public Hashtable purchaseOrdersList = null;
        public Hashtable glAccounts = new Hashtable();
        public Hashtable taxAuthorities = new Hashtable();
        public Hashtable taxCodes = new Hashtable();
        /**
         * Set by the outer exportSales before each sales export; exportSales reads it once to find
         * the till's department and then overwrites it with each transaction's till.
         */
        String till = null;
        long sequence = 0L;
        /**
         * Customer code mapped to tax code, filled by loadCustomerTaxCodes; an empty code is
         * stored as "BLANK".
         */
        Hashtable customerTaxCodes = null;
        /**
         * While true, every invoiced customer is also written to a customer section, whether or
         * not the accounting company already knows the customer.
         */
        boolean alwaysAddCustomer = true;
        /**
         * While false, an overpayment is written as a payment-on-account row with a P suffix
         * instead of a credit memo with a C prefix.
         */
        boolean poaUsesCreditMemo = false;
        /**
         * While pretest is false, isGoodCustomer accepts any customer code and isGoodCustomer2
         * skips its blank check.
         */
        private boolean pretest;
        private String testResults;
        /**
         * List of customer codes already written or checked, each followed by \r\n; the isGood
         * methods search it and createNewCustomerLines appends to it.
         */
        private String customerCodes;
        private String itemCodes;
        /**
         * Cleared at the start of each sales export; each failed check appends one line, and the
         * outer exportSales mails the text when validation fails.
         */
        private StringBuilder salesExportErrors = new StringBuilder();
        public String ptMajorVersion = "";
        public String customerArAccount = "";
        /**
         * Used for items and lines without a sales account of their own; it stays null until the
         * DefaultItemSalesAccount parameter is set.
         */
        public String defaultItemSalesAccount;
        /**
         * Written as the GL account on adjustment rows and as the payables account on purchase
         * receipts.
         */
        public String inventoryAdjustmentsGlAccount = "";

        /**
         * Accepts file names ending in ".csv", compared case-sensitively.
         */
        class CsvFileFilter implements FileFilter {

            public CsvFileFilter() {
            }

            public boolean accept(File file) {
                String name = file.getName();
                return name.endsWith(".csv");
            }
        }

        /**
         * Deletes every file ending in .csv in the working directory.
         */
        public void removeCsvFiles() {
            String workingDirPath = System.getProperty("user.dir");
            File workingDir = new File(workingDirPath);
            CsvFileFilter cff = new CsvFileFilter();
            File[] csvs = workingDir.listFiles(cff);
            int len = csvs.length;
            for (int i = 0; i < len; i++)
                csvs[i].delete();
        }

        /**
         * A purchase order's number and its item lines, each with the distribution line number the
         * accounting company gave it.
         */
        class PurchaseOrder {

            String poNumber;
            ArrayList lines = null;

            public PurchaseOrder(String poNumber) {
                this.poNumber = poNumber;
                lines = new ArrayList();
            }

            public void addLine(String itemCode, int line) {
                PurchaseOrderLine purchaseOrderLine = new PurchaseOrderLine(itemCode, line);
                lines.add(purchaseOrderLine);
            }

            /**
             * Looks the line up by item code, ignoring case, and returns its distribution line
             * number, or -1 when the code is not on the order. With lines A at 1 and B at 3, "b"
             * gives 3. The probe's line value of 1 does not matter, because PurchaseOrderLine
             * compares codes only.
             */
            public int getLineNumber(String itemCode) {
                int result = lines.indexOf(new PurchaseOrderLine(itemCode, 1));
                if (result > -1) {
                    PurchaseOrderLine pol = (PurchaseOrderLine) lines.get(result);
                    if (pol != null) {
                        result = pol.line;
                    }
                }
                return result;
            }

            /**
             * Two orders are equal when their numbers match ignoring case; the argument must not
             * be null, since getClass is called on it.
             */
            public boolean equals(Object purchaseOrder) {
                return purchaseOrder.getClass() == PurchaseOrder.class
                        && poNumber.compareToIgnoreCase(((PurchaseOrder) purchaseOrder).poNumber) == 0;
            }
        }

        /**
         * Sends the exception message followed by every stack frame, one per line, to output.
         */
        public void handleException(Exception e) {
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            int len = stackTraceElements.length;
            String result = e.getLocalizedMessage();
            for (int i = 0; i < len; i++)
                result = result + stackTraceElements[i] + "\n";
            ZenveRelPTIntegrator.this.output(result);
        }

        /**
         * Logs the text and also shows it in the core when it contains ERROR, NOT or WHILE in any
         * case: "Item not found" is shown, while "preparing to make adjustments" is only logged.
         */
        void handleResult(String result) {
            Date now = new Date();
            ZenveRelPTIntegrator.this.output(result);
            String upperResult = result.toUpperCase();
            if (upperResult.indexOf("ERROR") > -1 || upperResult.indexOf("NOT") > -1 || upperResult.indexOf("WHILE") > -1)
                ZenveRelPTIntegrator.this.core.input(result);
        }

        /**
         * Fetches purchase orders for a location and number and rebuilds purchaseOrdersList from
         * them. Each order element becomes a PurchaseOrder, and each of its lines with an item ID
         * and a distribution number above zero becomes a PurchaseOrderLine. Any exception is
         * reported and leaves the table as far as it was filled.
         */
        public void getPoList(String location, String poNumber) {
            String xmlRequest = "<ApRequest><Action>GetPoList</Action><ZenveRelVer>" + ZenveRelPTIntegrator.this.core.getVersion() + "</ZenveRelVer>";
            xmlRequest = xmlRequest + "<Site>" + location + "</Site>";
            xmlRequest = xmlRequest + "<PoNumber>" + poNumber + "</PoNumber>";
            xmlRequest = xmlRequest + "</ApRequest>";
            Response resp = ZenveRelPTIntegrator.this.sendRequest(xmlRequest);
            try {
                String purchaseOrdersXml = resp.data;
                this.purchaseOrdersList = new Hashtable();
                // The open variant is used because the order elements carry attributes in their
                // opening tags.
                ArrayList purchaseOrders = getElementListOpen("PAW_PurchaseOrder", purchaseOrdersXml);
                int poCount = purchaseOrders.size();
                for (int poIndex = 0; poIndex < poCount; poIndex++) {
                    String purchaseOrderXml = (String) purchaseOrders.get(poIndex);
                    String number = Utility.getElement("PO_Number", purchaseOrderXml);
                    if (number != null && number.length() > 0) {
                        PurchaseOrder po = new PurchaseOrder(number);
                        Vector purchaseLines = Utility.getElementList("PurchaseLine", purchaseOrderXml);
                        int purchaseLinesCount = purchaseLines.size();
                        for (int purchaseIndex = 0; purchaseIndex < purchaseLinesCount; purchaseIndex++) {
                            String purchaseLineXml = (String) purchaseLines.get(purchaseIndex);
                            // Item_ID carries an attribute as well, so getElementOpen is used
                            // rather than Utility.getElement.
                            String itemNumber = getElementOpen("Item_ID", purchaseLineXml);
                            String distributionNumber = Utility.getElement("DistributionNumber", purchaseLineXml);
                            int line = 0;
                            // A distribution number that is not an integer throws and ends the
                            // parse through handleException.
                            if (distributionNumber != null & distributionNumber.length() > 0)
                                line = (new Integer(distributionNumber)).intValue();
                            if (itemNumber != null & itemNumber.length() > 0 && line > 0)
                                po.addLine(itemNumber, line);
                        }
                        this.purchaseOrdersList.put(number, po);
                    }
                }
            } catch (Exception e) {
                handleException(e);
            }
        }

        /**
         * Returns the index of the header name, compared ignoring case, or -1 when no column has
         * that name.
         */
        public int getFieldPosition(String name, ArrayList fields) {
            int numFields = fields.size();
            for (int i = 0; i < numFields; i++) {
                if (((String) fields.get(i)).compareToIgnoreCase(name) == 0)
                    return i;
            }
            return -1;
        }

        /**
         * Builds a time ticket document with one ticket per completed, uncancelled, unsent time
         * entry whose clock-out falls in the current pay period, for employees with hours. Each
         * exported entry is stamped as sent and saved through the core as soon as its ticket is
         * written.
         */
        public String exportEmployeeTimes(List employees) {
            StringBuilder exportXml = new StringBuilder("<PAW_TimeTicketRegister xmlns:paw=\"urn:schemas-peachtree-com/paw8.02-datatypes\" xmlns:xsi=\"http://www.w3.org/2000/10/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2000/10/XMLSchema-datatypes\">\n");
            int len = employees.size();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            for (int i = 0; i < len; i++) {
                Employee e = (Employee) employees.get(i);
                if (e.currentHours > 0L) {
                    PayPeriodInfo ppi = ZenveRelPTIntegrator.this.core.getPayPeriodInfo();
                    Timestamp now = new Timestamp(System.currentTimeMillis());
                    // The period starts periodDuration days before periodEnd: a duration of 14 is
                    // 14 * 86400000 = 1209600000 ms earlier.
                    long periodStart = ppi.periodEnd.getTime() - ppi.periodDuration * 86400000L;
                    int numTimes = e.times.size();
                    for (int j = 0; j < numTimes; j++) {
                        TimeDetail td = (TimeDetail) e.times.get(j);
                        // Only completed times inside the pay period that have not been sent yet
                        if (td.in != null && td.out != null && !td.canceled &&
                                td.out.getTime() <= ppi.periodEnd.getTime() &&
                                td.out.getTime() >= periodStart &&
                                td.sent.getTime() < 60000L) {
                            exportXml.append("<PAW_TimeTicketRegister xsi:type=\"paw:TimeTicketRegister\">\n    <EmployeeOrVendor>0</EmployeeOrVendor>\n");
                            exportXml.append("    <RecordedById>" + e.accountingId + "</RecordedById>\n");
                            // The clock-out time is cut to its first 19 characters, date and time
                            // to the second, dropping the fraction Timestamp.toString adds.
                            String outTime = td.out.toString().substring(0, "yyyy-mm-dd hh:mm:ss".length());
                            // Ticket numbers are held to 20 characters: with a 19-character time,
                            // one leading character of the employee ID is kept, so ID E12 gives
                            // "E" followed by the clock-out time.
                            int firstChars = 20 - outTime.length();
                            if (firstChars > e.id.length())
                                firstChars = e.id.length();
                            String ticketNumber = e.id.substring(0, firstChars) + outTime;
                            exportXml.append("    <TicketNumber xsi:type=\"paw:id\">" + ticketNumber + "</TicketNumber>\n");
                            exportXml.append("    <TicketDate>" + ZenveRelPTIntegrator.this.dateFormat.format(td.out) + "</TicketDate>\n");
                            exportXml.append("    <UsedInSalesInvoice>FALSE</UsedInSalesInvoice>\n    <ActivityItemId>Payroll</ActivityItemId>\n    <CustomerOrJobOrAdm>3</CustomerOrJobOrAdm>\n");
                            exportXml.append("    <PayLevel>" + td.payLevel + "</PayLevel>\n");
                            exportXml.append("    <UsedInPayroll>FALSE</UsedInPayroll>\n    <ManualOrTimedOption>1</ManualOrTimedOption>\n     <Break>0:00</Break>\n");
                            // The total is treated as milliseconds and printed as hours, minutes
                            // and seconds in GMT, so 9000000 is written as 02:30:00.
                            exportXml.append("     <Duration>" + sdf.format(Long.valueOf(td.total)) + "</Duration>\n");
                            exportXml.append("     <BillingType>0</BillingType>\n     <BillingRate>0.00000</BillingRate>\n     <BillingStatus>2</BillingStatus>\n     <BillingAmount>0.00</BillingAmount>\n</PAW_TimeTicketRegister>\n");
                            // The new stamp keeps the entry from being exported again, since only
                            // entries whose sent time is under 60000 ms are picked.
                            td.sent = now;
                            ZenveRelPTIntegrator.this.core.updateEmployeeTime(e.accountingId, td);
                        }
                    }
                }
            }
            exportXml.append("</PAW_TimeTicketRegister>\n");
            return exportXml.toString();
        }

        /**
         * One tender line of a summary: code, amount, GL account, date and description.
         * SalesSummary.addTenderNode merges tenders with the same code, description and GL
         * account, ignoring case, on the same calendar day by adding their totals.
         */
        public class TenderNode
        {
            public String   code;

            public double   total;
            public String   glAccount;
            public GregorianCalendar    date;
            public String   description;

            public TenderNode(GregorianCalendar date,
                String code,
                double total,
                String glAccount,
                String description
                )
            {
                this.code = code;

                this.total = total;
                this.glAccount = glAccount;
                this.date = date;
                this.description = description;
            }

            public boolean equals(TenderNode item)
            {
                // A null argument, code, GL account or date makes the tenders unequal; year and
                // day of year compare the calendar day only, not the time.
                if((item != null) && (code != null) && (item.code != null) &&
                   (glAccount != null) && (item.glAccount != null) &&
                    (item.date != null) && (date != null) &&
                    (item.code.compareToIgnoreCase(code) == 0) &&
                    (item.description.compareToIgnoreCase(description) == 0) &&
                    (item.glAccount.compareToIgnoreCase(glAccount) == 0) &&
                    (item.date.get(Calendar.YEAR) == date.get(Calendar.YEAR)) &&
                    (item.date.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)))
                {
                    return true;
                }

                return false;
            }

            /**
             * Adds the other tender's amount; this node's date, code and account stay as they are.
             */
            public void add(TenderNode item)
            {
                total += item.total;
            }
        }

        /**
         * Parses the adapter's employee CSV: the first row is the header and each later row one
         * employee, whose columns are found by header name. Only rows whose Inactive column reads
         * FALSE in any case are kept; without an Inactive column no employee is imported. Kept
         * employees are saved through the core in one call.
         */
        public void getEmployees(String data) {
        // Import employees from peachTree
            CSVFileParser parser = new CSVFileParser();
            ArrayList bigList = new ArrayList();
            ArrayList lines = null, recordList = null, fields = null;
            String employeeId="", altEmployeeId="", inactive="", value="", type="";
            int count = 0, element = 0, index = -1;
            
            try {
                lines = parser.parse(data);
            } catch (Exception e) {
                handleException(e);
                return;
            }
            count = lines.size();
            if (count > 0) {
                recordList = (ArrayList) lines.get(element);
                for (int i = 1; i < count; i++) {
                    fields = (ArrayList) lines.get(i);
                    Employee employee = new Employee();
                // Find employee base index
                    index = getFieldPosition("Employee ID", recordList);
                    // Employee ID fills the accounting ID; the POS ID comes from the ID column
                    // when that is non-empty, otherwise from Employee ID as well.
                    if (index >= 0) {
                        employeeId = (String) fields.get(index);
                        employee.accountingId = (String) fields.get(index);
                    }
                    index = getFieldPosition("ID", recordList);
                    if (index >= 0) {
                        altEmployeeId = (String) fields.get(index);
                        if (altEmployeeId != null && altEmployeeId.length() > 0) {
                            employee.id = (String) fields.get(index);
                        } else {
                            employee.id = employeeId;
                        }
                    } else {
                        employee.id = employeeId;
                    }
                    index = getFieldPosition("Inactive", recordList);
                    if (index >=0) {
                        inactive = (String) fields.get(index);
                    }
                    if (inactive.compareToIgnoreCase("FALSE") == 0) {
                        index = getFieldPosition("Employee Name", recordList);
                        if (index >=0) {
                            employee.name = (String) fields.get(index);
                        }
                    // look for manager flag
                        index = getFieldPosition("Employee Type", recordList);
                        // Any type containing "Manager", compared case-sensitively, makes the
                        // employee a manager.
                        if (index >= 0) {
                            type = (String) fields.get(index);
                            if (type.indexOf("Manager") >= 0) {
                                employee.manager = true;
                            }
                        }
                    // go through possible wage levels
                        core.getPayTypes();
                        // Up to twenty pay levels are read from columns "Pay Info-Use Standard 1"
                        // to "Pay Info-Use Standard 20"; a cell of True in any case stores "True",
                        // anything else an empty string, and an absent column leaves that level
                        // untouched.
                        for (int payTypeIndex = 0; payTypeIndex < 20; payTypeIndex++) {
                            index = getFieldPosition("Pay Info-Use Standard " + (payTypeIndex + 1), recordList);
                            if (index >= 0) {
                                String flag = "";
                                value = (String) fields.get(index);   
                                if (value.compareToIgnoreCase("True") == 0) {
                                    flag = "True";
                                }
                                switch (payTypeIndex) {
                                    case 0:
                                        employee.payLevel1 = flag;
                                        break;
                                    case 1:
                                        employee.payLevel2 = flag;
                                        break;
                                    case 2:
                                        employee.payLevel3 = flag;
                                        break;
                                    case 3:
                                        employee.payLevel4 = flag;
                                        break;
                                    case 4:
                                        employee.payLevel5 = flag;
                                        break;
                                    case 5:
                                        employee.payLevel6 = flag;
                                        break;
                                    case 6:
                                        employee.payLevel7 = flag;
                                        break;
                                    case 7:
                                        employee.payLevel8 = flag;
                                        break;
                                    case 8:
                                        employee.payLevel9 = flag;
                                        break;
                                    case 9:
                                        employee.payLevel10 = flag;
                                        break;
                                    case 10:
                                        employee.payLevel11 = flag;
                                        break;
                                    case 11:
                                        employee.payLevel12 = flag;
                                        break;
                                    case 12:
                                        employee.payLevel13 = flag;
                                        break;
                                    case 13:
                                        employee.payLevel14 = flag;
                                        break;
                                    case 14:
                                        employee.payLevel15 = flag;
                                        break;
                                    case 15:
                                        employee.payLevel16 = flag;
                                        break;
                                    case 16:
                                        employee.payLevel17 = flag;
                                        break;
                                    case 17:
                                        employee.payLevel18 = flag;
                                        break;
                                    case 18:
                                        employee.payLevel19 = flag;
                                        break;
                                    case 19:
                                        employee.payLevel20 = flag;
                                        break;
                                }                                   
                            }
                        }
                        bigList.add(employee);
                    }
                }
            }
            count = bigList.size();
            if (count > 0) {     
                // The whole list goes to the core in one call, with the true flag passed along.
                core.updateEmployees(bigList, true);
                core.input(" Imported " +count + " Employees.");
            }
        }

        /**
         * Returns the order read by the last getPoList, or null when it was not among them.
         */
        PurchaseOrder getPo(String poNumber) {
            return (PurchaseOrder) purchaseOrdersList.get(poNumber);
        }

        /**
         * Rejects only blank codes, and only while pretest is true; otherwise returns true.
         */
        public boolean isGoodCustomer2(String code, String explanation) {
            boolean ret = true;
            if (pretest) {
                customerCodes.indexOf(code);
                if (code == null || code.length() == 0){
                    testResults += "Blank customer code " + explanation + "\r\n";
                    ret = false;
                }
            }
            return ret;
        }

        /**
         * Builds the purchases document for receiving sessions: one purchase per session with
         * vendor, date, payables account and lines holding quantity, item, description, inventory
         * GL account, unit price, amount and purchase order link. A session whose vendor is named
         * NO VENDOR stops the whole export: the user is told and an empty string returned. An
         * exception is reported and also returns an empty string.
         */
        public String exportInventoryReceipts(Vector receipts) {
        // Build a Peachtree purchases XML document from the receiving sessions
            StringBuilder records = new StringBuilder();
            System.getProperty("user.dir");
            SimpleDateFormat billdateFormatter = new SimpleDateFormat("MM-dd-yy");
            SimpleDateFormat ponumFormatter = new SimpleDateFormat("yyyyMMdd");
            DecimalFormat totalFormatter = new DecimalFormat("######0.00");
            DecimalFormat productFormatter = new DecimalFormat("######0.0000");
            DecimalFormat HalfHour = new DecimalFormat("000");
            InventoryItem item;
            int i = 0;
            int j = 0;
            int itemCount = 0;
            Timestamp rightNow = new Timestamp(System.currentTimeMillis());
            
            try {
                int size = receipts.size();
                handleResult("preparing to post inventory item receipts");
                String header = "<PAW_Purchases xmlns:paw=\"urn:schemas-peachtree-com/paw8.02-datatypes\" xmlns:xsi=\"http://www.w3.org/2000/10/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2000/10/XMLSchema-datatypes\">\r\n";
                String body = "";
                String poNumber = "";
               for (i=0; i < size; i++) {
                    ReceivingSession session = (ReceivingSession) receipts.get(i);
                    if (session.vendor.name.compareToIgnoreCase("NO VENDOR") == 0) {
                        core.input("\nPO " + session.poNumber + " needs a vendor before it can be sent to accounting");
                        return "";
                    }
                    // Session headers collect in header and purchase lines in body; the two are
                    // joined once at the end, with Number_of_Distributions taken from the last
                    // session's item count.
                    header = header + "<PAW_Purchase xsi:type=\"paw:purchase\">\r\n";
                    header = header + "   <VendorID xsi:type=\"paw:id\">" + Utility.insertSpecial(session.vendor.code)+ "</VendorID>\r\n";
                    header = header + "   <WaitingOnBill>TRUE</WaitingOnBill>\r\n";
                    header = header + "   <Date xsi:type=\"paw:date\">" + billdateFormatter.format(rightNow.getTime()) + "</Date>\r\n";
                    header = header + "   <AP_Account xsi:type=\"paw:id\">" + inventoryAdjustmentsGlAccount + "</AP_Account>\r\n";
                    itemCount = session.itemList.size();
                    body = body + "   <PurchaseLines>\r\n";
                    poNumber = session.poNumber;
                    // Reloads the purchase orders for this session's PO number so its lines can be
                    // matched to distribution numbers below.
                    getPoList(site, poNumber);
                    for(j=0;j<itemCount;j++){          
                        item = (InventoryItem)session.itemList.get(j);
                        double itemprice = 0.0;
                        itemprice =  item.cost;
                        // The amount is cost times count and is written without formatting, so 2.5
                        // for 4 units appears as 10.0.
                        double totalprice = itemprice * item.count;
                        body = body + "       <PurchaseLine>\r\n";
                        body = body + "           <Quantity>" + productFormatter.format(item.count) + "</Quantity>\r\n";
 // item number
                        Item realItem = core.getItemByCode(item.code);
                        // The item code, not the accounting name, is the key used to find the
                        // purchase order line.
                        String itemName = item.code;
                        body = body + "           <Item_ID xsi:type=\"paw:id\">" + Utility.insertSpecial(realItem.name) + "</Item_ID>\r\n";                            
                        body = body + "           <Description>" + Utility.insertSpecial(item.item.description) + "</Description>\r\n";
                        body = body + "           <GL_Account xsi:type=\"paw:id\">" + Utility.insertSpecial(item.item.inventoryAccount) + "</GL_Account>\r\n";
                        body = body + "           <Unit_Price>" + totalFormatter.format(item.cost) + "</Unit_Price>\r\n";
                        body = body + "           <Amount>" + totalprice + "</Amount>\r\n";
                        int poPosition = -1;
                        PurchaseOrder po = getPo(poNumber);
                        if (po != null) {
                            poPosition = po.getLineNumber(itemName);
                        }
                        // A position above zero means the order was found and has a line for this
                        // item; the purchase line is then tied to that distribution and marked as
                        // applied.
                        if (poPosition > 0) { // assign it to this PO
                            body = body + "           <PO_DistNumber>" + poPosition + "</PO_DistNumber>\r\n";
                        }
                        body = body + "           <Used_For_Reimbursable_Expense>FALSE</Used_For_Reimbursable_Expense>\r\n";
                        if (poPosition > 0) {
                            body = body + "           <AppliedToPO>TRUE</AppliedToPO>\r\n";
                        } else {
                            body = body + "           <AppliedToPO>FALSE</AppliedToPO>\r\n";
                        }
                        body = body + "           <PO_Number>" + Utility.insertSpecial(poNumber) + "</PO_Number>\r\n";                            
                        body = body + "       </PurchaseLine>\r\n";
                    }
                    body = body + "   </PurchaseLines>\r\n";
                    body = body + " </PAW_Purchase>\r\n";
                }
                body = body + "</PAW_Purchases>\r\n";
                header = header + "   <Number_of_Distributions>" + itemCount + "</Number_of_Distributions>\r\n";
                records.append(header + body);
            } catch (Exception e) {
                handleException(e);
            }
            return records.toString();
        }

        /**
         * Builds one CSV row per counted item: accounting name in quotes, today's date, a fixed
         * description, the number 1, the adjustment GL account, the quantity difference to four
         * decimals and the negated value to two decimals, ending with a comma. A difference of -3
         * at price 2.50 gives quantity -3.0000 and amount 7.50. Any exception is reported and the
         * rows built so far are returned.
         */
        public String exportInventoryAdjustments(AdjustmentSession session) {
            Vector items;
            InventoryItem inventoryItem = null;
            double adjustment = 0,  total = 0, cost = 0;
            StringBuilder records = new StringBuilder();
            DecimalFormat quantityFormat = new DecimalFormat("######0.0000");
            DecimalFormat totalFormat = new DecimalFormat("######0.00");
            int itemCount = 0;
            Date date;
            
            try {          
                items = session.itemList;
                itemCount = items.size();
                date = new Date();
                handleResult("preparing to make adjustments");
                for (int i = 0; i < itemCount; i++) {
                    inventoryItem = (InventoryItem) items.get(i);
                    adjustment = inventoryItem.getDifference();
                    cost = inventoryItem.price;
                    // The value is the difference times the item's price, written negated below.
                    total = adjustment * cost;
                    Item realItem = core.getItemByCode(inventoryItem.code);

                    records.append("\"" + Utility.translateSpecial(realItem.name) + "\"," 
                        + dateFormat.format(date.getTime()) + "," 
                        + "\"AccuCount adjustment\","
                        + "1,"
                        + inventoryAdjustmentsGlAccount + ","
                        + quantityFormat.format(adjustment) + "," 
                        + totalFormat.format(total * -1) + ","
                        + "\r\n");
                }
            } catch (Exception e) {
                handleException(e);
            }
            return records.toString();
        }

        /**
         * Appends an item row for each line whose item has no accounting reference, in the column
         * order exportItems uses, and a GL row of type 21 for each income account not in the GL
         * table. A line with a blank sales account uses the default sales account. Lines whose
         * items are known are skipped.
         */
        public void addNewItems(ArrayList lineItems, StringBuilder inventoryItems, StringBuilder incomeAccounts) 
            throws IOException {
        // Append an export record for each line item that fails the item check
            LineItem newItem;
            String code, incomeGl="", inventoryStr, taxable;
            String totalPrice;
            Item item;
            int count = 0, i = 0;
            boolean isStock = true;
            DecimalFormat format = new DecimalFormat("####0.00##;-####0.00##");
            String stockCode = "";
                                
            count = lineItems.size();
            for (i = 0; i < count; i++) {
                newItem = (LineItem) lineItems.get(i);
                stockCode = newItem.itemId;
                // isGoodItem also reports each item without an accounting reference to the core
                // and the log.
                if (!isGoodItem(stockCode, "")) {
                    isStock = newItem.isStock;
                    code = stockCode;
                    if (code != null && code.length() > 0) {
                        inventoryStr = "0";
                        if (isStock) {
                            inventoryStr = "1";
                        }
                        // As in exportItems, "0" marks taxable and "1" non-taxable.
                        taxable = "1";
                        if (newItem.taxable) {
                            taxable = "0";
                        }
                        totalPrice = format.format(newItem.price);
                        incomeGl = newItem.glSalesAccount.trim();
                        if (incomeGl.isEmpty()) {
                            incomeGl = defaultItemSalesAccount;
                        }
                        // An unknown GL account is added for every line that uses it, so the same
                        // account can appear more than once.
                        if (!isGoodGl(incomeGl, "")) {
                            addGlCode(incomeGl, 21, incomeAccounts);
                        }
                        item = core.getItemByCode(newItem.itemId);
                        inventoryItems.append("\"" + stockCode + "\",\"" + item.description + "\"," 
                            + inventoryStr + ","
                            + "\"" + item.description + "\","
                            + totalPrice + ","
                            + "\"" + newItem.itemType + "\","
                            + "\"" + incomeGl + "\","
                            + taxable + ","
                            + "\"" + newItem.itemId + "\"\r\n");
                    }
                }
            }
        }

        /**
         * Returns true without writing anything to output.
         */
        public boolean importItems(StringBuilder output) {
            System.getProperty("user.dir");
            return true;
        }

    /**
     * Builds the sections of a sales export from one batch of transactions and returns false when
     * any check fails. It first refreshes the GL account, tax code and tax authority tables so
     * checks use current lists. Cash sales without a customer are merged into summaries capped at
     * 400 item lines (3 in debug mode); every other sale becomes a customer invoice with its
     * payments. Each summary then becomes a CashSales invoice, and tenders not posted to the
     * tender summary account become pairs of journal rows.
     */
    public boolean exportSales(POSDataContainer transactions, Hashtable files) {
        int i = 0, j = 0, summaryItemCount = 0;
        Transaction transaction = null;
        boolean validateResult = true;
        StringBuilder footer = new StringBuilder();
        StringBuilder cashJournal = new StringBuilder();
        StringBuilder invoiceSales = new StringBuilder();
        StringBuilder cashSales = new StringBuilder();
        StringBuilder customers = new StringBuilder();
        StringBuilder customersNoDate = new StringBuilder();
        StringBuilder glList = new StringBuilder();
        StringBuilder itemsIif = new StringBuilder();
        CompanySetupInfo setup = core.getCompanySetup();
        System.getProperty("user.dir");
        String taxCode = "";
        String qbClass = "";
        Till till2;
        String tenderSummaryAcct = "";
        TenderNode node;
        int tenderCount = 0;
        try {
            importGlAccounts();
            importTaxCodes();
            importTaxAuthorities();
            // Errors from a previous export must not be mailed with this one.
            salesExportErrors.setLength(0);
            // till is the till being exported (the caller sets it); it is reset below.
            till2 = core.getTillByName(till);
            // The till's GL department replaces the company's class setting when it has one. The
            // result is appended to sales accounts as a suffix, so account 4000 with department
            // -10 is written as 4000-10; a null result becomes empty, leaving accounts unchanged.
            qbClass = setup.qbClassExports;
            if (till2.glDepartment != null && !till2.glDepartment.isEmpty()) {
                qbClass = till2.glDepartment;
            }
            if (qbClass == null){
                qbClass = "";
            }
            taxCode = setup.salesTaxCode;
            tenderSummaryAcct = setup.tenderSummaryAcct;
            int count = transactions.size();
            // After the loop till and sequence hold the last transaction's values, which name the
            // summary invoices and the journal rows.
            till = null;
            sequence = 0;

            cashSales = new StringBuilder();
            cashJournal = new StringBuilder();
            invoiceSales = new StringBuilder();
            footer = new StringBuilder();
            customers = new StringBuilder();
            customersNoDate = new StringBuilder();
            itemsIif = new StringBuilder();
            glList = new StringBuilder();
            // Section keys become element names in the outer request. New customers go to
            // PtNewCustomers, customers with an accounting reference to
            // PtNewCustomersWithoutDateAdded, customer invoice rows to PtSingleInvoiceSales, their
            // payment rows and the summary journal rows to PtCashSales, summary invoice rows to
            // PtInvoiceSales and tender transfer rows to PtCashJournal.
            files.put("PtCashSales", cashSales);
            files.put("PtCashJournal", cashJournal);
            files.put("PtInvoiceSales", invoiceSales);
            files.put("PtNewItems", itemsIif);
            files.put("PtNewCustomers", customers);
            files.put("PtNewCustomersWithoutDateAdded", customersNoDate);
            files.put("PtSingleInvoiceSales", footer);
            files.put("PtNewGlAccounts", glList);
            boolean createResult = true;
           
            // The CashSales customer is always listed, so the summary invoices have a customer to
            // post to.
            addCustomerCode("CashSales", customers);
            // The tender summary account goes into the GL section with type 0.
            addGlCode(tenderSummaryAcct, 0, glList);
                            
            ArrayList saleSummaryCollection = new ArrayList();
            boolean isCashSale = false;
            SalesSummary cashSaleSummary = new SalesSummary();
            SalesSummary invoiceSaleSummary = new SalesSummary();
            int maxInvoiceItems = 400;
            
            if (debug) {
                maxInvoiceItems = 3;
            }
            for (i = 0; i < count; i++) { 
                transaction = (Transaction) transactions.get(i);
                // Items a transaction needs are added to the new items section before its sale
                // rows are built.
                addNewItems(transaction.lineItems, itemsIif, glList);
                ArrayList tendering = transaction.tendering;
                Customer customer = core.getCustomerByCode(transaction.customerCode);
               long transactionNumber = transaction.invoice;;
                
               core.input("Working on invoice number " + transactionNumber + " ...");
                till = transaction.till;
                sequence = transaction.sequence;
                if (i == 0) {
                    handleResult("preparing to import till " + till + " sequence " + sequence);
                }
                
// Now we want to know whether this is a cash sale
                isCashSale = isCashSale(tendering);
                // A sale counts as cash only when it has tenders and every one is a cash tender; a
                // sale with no tenders is handled as an invoice.
                if (isCashSale) {
                    if (customer == null) {
                        // Before adding, the summary is closed if its current items plus this
                        // transaction's lines would pass the cap: with 398 items held and a 3-line
                        // transaction the count is 401, over 400, so a new summary starts.
                        if (cashSaleSummary.getIncludedItemCount(transaction) > maxInvoiceItems) {
                            saleSummaryCollection.add(cashSaleSummary);
                            cashSaleSummary = new SalesSummary();
                        }
                        // qbClass is passed as the suffix appended to each summarized item's sales
                        // account.
                        cashSaleSummary.add(transaction, qbClass);
                    } else {
                        // A cash-tendered sale with a known customer still gets its own invoice,
                        // with the tenders as payment rows.
                        createResult = createCustomerInvoiceLines(transaction, footer, customers, customersNoDate,
                            cashSales, invoiceSaleSummary, tenderSummaryAcct, qbClass, taxCode);
                        if (!createResult) {
                            validateResult = false;
                        }
                    }
                } else {
                    createResult = createCustomerInvoiceLines(transaction, footer, customers, customersNoDate, 
                        cashSales, invoiceSaleSummary, tenderSummaryAcct, qbClass, taxCode);
                    if (!createResult) {
                        validateResult = false;
                    }
                }
            } // next transaction
            // The last summary is added even when empty; an empty summary has no lines and no
            // tenders, so it writes nothing below.
            saleSummaryCollection.add(cashSaleSummary); // place the last cash sale in the collection of summaries
            count = saleSummaryCollection.size();
            DecimalFormat numberFormat = new DecimalFormat("######0.00");
            for (i = 0; i < count; i++) { // create a transaction for each cash sale summary
                SalesSummary summary = (SalesSummary) saleSummaryCollection.get(i);
                                
                // Zero lines are dropped and zero-quantity lines with a value are split before
                // counting, so the counts match the rows written.
                summary.removeZeroItems();
                summary.fixZeroQuantityItems();
                summary.removeZeroTaxes();
                summaryItemCount = summary.getItemCount();
                int taxCount = summary.getTaxesCount();
                int creditCount = summaryItemCount + taxCount;
                
                if (!isGoodGl(tenderSummaryAcct, "Cash account for summarized cash sales.")) {
                    validateResult = false;
                }
                // A summary that took no tax code from its lines uses the company's sales tax
                // code.
                if (summary.taxCode == null || summary.taxCode.isEmpty()) {
                    summary.taxCode = taxCode;
                }
                // The tax code is checked only when the summary has tax lines.
                if (taxCount > 0) {
                    if (!isGoodTaxCode(summary.taxCode, "Tax Code for summarized cash sales.")) {
                        validateResult = false;
                    }
                }
                if (creditCount > 0) {
                    // The summary index i becomes the invoice suffix, so the first summary of till
                    // T1, sequence 42 is invoice T142-0.
                    if (!createCashCustomerInvoiceLines(till, sequence, i, invoiceSales, customers, cashSales, summary, tenderSummaryAcct)) {
                        validateResult = false;
                    }
                }
// prepare a tender journal for each sales summary
                tenderCount = summary.getTenderCount();
                for (j = 0; j < tenderCount; j++) {
                    node = (TenderNode) summary.tender.get(j);
                    if (!isGoodGl(node.glAccount, "Tender gl account for " + node.code)) {
                        validateResult = false;
                    }
                    if (!isGoodGl(tenderSummaryAcct, "Cash account for summarized tendering.")) {                       
                        validateResult = false;
                    }
                    if (tenderSummaryAcct.compareToIgnoreCase(node.glAccount) != 0) {
                        cashJournal.append(dateFormat.format(node.date.getTime()) + "," + till + sequence + ",2," 
                        + node.glAccount + "," + node.description + "," + numberFormat.format(node.total) + "\n");
                        cashJournal.append(dateFormat.format(node.date.getTime()) + "," + till + sequence + ",2," 
                        + tenderSummaryAcct + "," + node.description + "," + numberFormat.format(node.total * -1) + "\n");
        
                    }
                }
            }
// prepare a tender journal for all invoices
            tenderCount = invoiceSaleSummary.getTenderCount();
            // Tenders collected from customer invoices get the same transfer rows as summary
            // tenders.
            for (j = 0; j < tenderCount; j++) {
                node = (TenderNode) invoiceSaleSummary.tender.get(j);
                if (!isGoodGl(node.glAccount, "Tender gl account for " + node.code)) {
                    validateResult = false;
                }
                if (!isGoodGl(tenderSummaryAcct, "Cash account for summarized invoice tendering.")) {                       
                    validateResult = false;
                }
                if (tenderSummaryAcct.compareToIgnoreCase(node.glAccount) != 0) {
                    cashJournal.append(dateFormat.format(node.date.getTime()) + "," + till + sequence + ",2," 
                    + node.glAccount + "," + node.description + "," + new DecimalFormat("######0.00").format(node.total) + "\n");
                    cashJournal.append(dateFormat.format(node.date.getTime()) + "," + till + sequence + ",2," 
                    + tenderSummaryAcct + "," + node.description + "," + new DecimalFormat("######0.00").format((node.total) * -1) + "\n");
        
                }
            }
        } catch (Exception e) {
            // Any exception is reported and the export counts as failed.
            handleException(e);
            validateResult = false;
        }
        return validateResult;
    } // exportSales

		/**
		 * One tax line of a summary; two tax nodes are equal when their authority codes match
		 * ignoring case, so addTaxNode adds totals per authority whatever the date or GL account.
		 */
		public class TaxNode {
			public String code;
			public double total;
			public String glAccount;
			public GregorianCalendar date;

			public TaxNode(
				GregorianCalendar date,
				String code,
				double total,
				String glAccount)
			{
				this.code = code;
				this.total = total;
				this.glAccount = glAccount;
				this.date = date;
			}

			/**
			 * Compares authority codes only; the argument must not be null.
			 */
			public boolean equals(TaxNode node)
			{
				return node.code.compareToIgnoreCase(code) == 0;
			}

			public void add(TaxNode node)
			{
				total += node.total;
			}
		}

        /**
         * Decides whether a customer code is known. While pretest is false every code is accepted.
         * Otherwise it searches customerCodes for the code followed by \r\n, rejecting matches
         * joined to a letter or digit on either side, then retries with the code in quotes. Each
         * unknown code is noted in testResults and appended to customerCodes, so later checks of
         * the same code pass.
         */
        public boolean isGoodCustomer(String testThis, String helpMsg) {
            boolean known;
            int searchFrom;
            int found;
            if (pretest) {
                known = false;
                searchFrom = 0;
                while ((!known) && (searchFrom > -1)) {
                    found = this.customerCodes.indexOf((testThis + "\r\n"), searchFrom);
                    if (found >= 0)
                        known = true;
                    else known = false;

                    // The search resumes just past a rejected match: in "XB1\r\nB1\r\n" a search
                    // for B1 first finds index 1, rejects it because X precedes it, then accepts
                    // the match at index 5, which follows a line break.
                    searchFrom = testThis.length() + found;
                    if (found < 0) break;
                    // a match that is part of a longer code does not count
                    if (this.customerCodes.length() > searchFrom && Character.isLetterOrDigit(this.customerCodes.charAt(searchFrom))) known = false;
                    if (found > 0) {
                        if (Character.isLetterOrDigit(this.customerCodes.charAt(found - 1))) known = false;
                    }
                }
                if (testThis.length() == 0) known = false;
                if (!known) {
                    this.testResults = (this.testResults + ("Customer code " + testThis + " not found \r\n"));
                    this.customerCodes = (this.customerCodes + testThis + "\r\n");
                }
                if ((testThis == null) || (testThis.length() == 0)) {
                    this.testResults = (this.testResults + ("Blank customer code " + helpMsg + "\r\n"));
                    known = false;
                }
            } else {
                known = true;
            }

            if (!known) {
                // try again with the code in quotes
                testThis = ("\"" + testThis + "\"");
                known = false;
                searchFrom = 0;
                while ((!known) && (searchFrom > -1)) {
                    found = this.customerCodes.indexOf((testThis + "\r\n"), searchFrom);
                    if (found >= 0)
                        known = true;
                    else known = false;

                    searchFrom = testThis.length() + found;
                    if (found < 0) break;
                    if (this.customerCodes.length() > searchFrom && Character.isLetterOrDigit(this.customerCodes.charAt(searchFrom))) known = false;
                    if (found > 0) {
                        if (Character.isLetterOrDigit(this.customerCodes.charAt(found - 1))) known = false;
                    }
                }
                if (testThis.length() == 0) known = false;
                if (!known) {
                    this.testResults = (this.testResults + ("Customer code " + testThis + " not found \r\n"));
                    this.customerCodes = (this.customerCodes + testThis + "\r\n");
                }
                if ((testThis == null) || (testThis.length() == 0)) {
                    this.testResults = (this.testResults + ("Blank customer code " + helpMsg + "\r\n"));
                    return false;
                }
                return known;
            }
            return known;
        }

        /**
         * A code is good when the core knows the item and the item has a non-empty accounting
         * reference. Otherwise the problem is shown and logged and false is returned.
         */
        public boolean isGoodItem(String testThis, String helpMsg) {
            Item item = core.getItemByCode(testThis);
            if (item != null && item.accountingRef != null && !item.accountingRef.isEmpty()) {
                return true;
            }
            String msg = "Accounting Reference for Item Code " + testThis + " - " + helpMsg + " Not Found!";
            core.input(msg);
            output(msg);
            return false;
        }

        /**
         * Text-search variant of isGoodItem over itemCodes, with the same boundary rule as
         * isGoodCustomer and a quoted retry through isGoodQuotedItem; an unknown code is noted
         * once and appended to itemCodes.
         */
        public boolean isGoodItem0(String testThis, String helpMsg) {
            boolean known;
            int searchFrom;
            int found;
            known = false;
            searchFrom = 0;
            while ((!known) && (searchFrom > -1)) {
                found = this.itemCodes.indexOf((testThis + "\r\n"), searchFrom);
                if (found >= 0)
                    known = true;
                else known = false;

                searchFrom = testThis.length() + found;
                if (found < 0) break;
                // a match that is part of a longer code does not count
                if (this.itemCodes.length() > searchFrom && Character.isLetterOrDigit(this.itemCodes.charAt(searchFrom))) known = false;
                if (found > 0) {
                    if (Character.isLetterOrDigit(this.itemCodes.charAt(found - 1))) known = false;
                }
            }
            if (testThis.length() == 0) known = false;
            if (!known) {
                this.testResults = (this.testResults + ("Item code " + testThis + " not found \r\n"));
                this.itemCodes = (this.itemCodes + testThis + "\r\n");
            }
            if ((testThis == null) || (testThis.length() == 0)) {
                this.testResults = (this.testResults + ("Blank item code " + helpMsg + "\r\n"));
                known = false;
            }
            if (!known) {
                return isGoodQuotedItem(testThis, helpMsg);
            }
            return known;
        }

        /**
         * Same search as isGoodItem0 for the code wrapped in double quotes; a blank code is
         * reported and rejected.
         */
        public boolean isGoodQuotedItem(String testThis, String helpMsg) {
            boolean known;
            int searchFrom;
            int found;
            String quoted = "\"" + testThis + "\"";
            known = false;
            searchFrom = 0;
            while ((!known) && (searchFrom > -1)) {
                found = this.itemCodes.indexOf((quoted + "\r\n"), searchFrom);
                if (found >= 0)
                    known = true;
                else known = false;

                searchFrom = quoted.length() + found;
                if (found < 0) break;
                if (this.itemCodes.length() > searchFrom && Character.isLetterOrDigit(this.itemCodes.charAt(searchFrom))) known = false;
                if (found > 0) {
                    if (Character.isLetterOrDigit(this.itemCodes.charAt(found - 1))) known = false;
                }
            }
            if (testThis.length() == 0) known = false;
            if (!known) {
                this.testResults = (this.testResults + ("Item code " + testThis + " not found \r\n"));
                this.itemCodes = (this.itemCodes + testThis + "\r\n");
            }
            if ((testThis == null) || (testThis.length() == 0)) {
                this.testResults = (this.testResults + ("Blank item code " + helpMsg + "\r\n"));
                return false;
            }
            return known;
        }

        /**
         * Looks the account up in the GL table filled by importGlAccounts; the key must match
         * exactly, case included. An unknown account is appended to salesExportErrors, logged and
         * shown, and false is returned.
         */
        public boolean isGoodGl(String glNumber, String description) {
            if ((String) glAccounts.get(glNumber) == null) {
                String msg = "GL Account " + glNumber + " - " + description + " not found.\r\n";

                salesExportErrors.append(msg);
                output(msg);
                core.input(msg);

                return false;
            }

            return true;
        }

        /**
         * Same check against the tax code table filled by importTaxCodes.
         */
        public boolean isGoodTaxCode(String taxCode, String description) {
            if ((String) taxCodes.get(taxCode) == null) {
                String msg = "Tax Code " + taxCode + " - " + description + " not found.\r\n";

                salesExportErrors.append(msg);
                output(msg);
                core.input(msg);

                return false;
            }

            return true;
        }

        /**
         * Same check against the tax authority table filled by importTaxAuthorities.
         */
        public boolean isGoodTaxAuthCode(String taxAuthorityAccount, String description) {
            if ((String) taxAuthorities.get(taxAuthorityAccount) == null) {
                String msg = "Tax Authority  " + taxAuthorityAccount + " - " + description + " not found.\r\n";

                salesExportErrors.append(msg);
                output(msg);
                core.input(msg);

                return false;
            }

            return true;
        }

        /**
         * Runs the same per-transaction split as exportSales over local buffers, with empty
         * payment and override accounts and an empty tax code, and returns whether every check
         * passed. Nothing is stored in exportFiles.
         */
        public boolean invoiceExportSalesXML(POSDataContainer transactions, Hashtable exportFiles) {
            System.getProperty("user.dir");

            boolean success = true;
            try {
                int numberOfTransactionsToProcess = transactions.size();

                StringBuilder cashCustomerInvoices = new StringBuilder();
                StringBuilder customerInvoices = new StringBuilder();
                StringBuilder itemInvoices = new StringBuilder();
                StringBuilder accountJournal = new StringBuilder();
                SalesSummary salesSummary = new SalesSummary();

                int transactionIndex;
                Customer customer;
                Transaction transaction;

                cashCustomerInvoices.append("<PAW_Receipts xmlns:paw=\"urn:schemas-peachtree-com/paw8.02-datatypes\" xmlns:xsi=\"http://www.w3.org/2000/10/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2000/10/XMLSchema-datatypes\">\r\n");

                String transStoreId = null;
                long seqno = 0L;
                long lastRowNumberWrittenToCSV = 0;

                for (transactionIndex = 0; transactionIndex < numberOfTransactionsToProcess; transactionIndex++) {
                    transaction = (Transaction) transactions.get(transactionIndex);

                    ArrayList tendering = transaction.tendering;

                    customer = core.getCustomerByCode(transaction.customerCode);

                    long invno = transaction.invoice;

                    core.input("working on " + invno + " ...");

                    transStoreId = transaction.till;
                    seqno = transaction.sequence;
                    // The flag makes the status line appear once, for the first transaction.
                    if (lastRowNumberWrittenToCSV == 0) {
                        String statusText = "preparing to import till " + transStoreId + " sequence " + seqno;
                        handleResult(statusText);
                        lastRowNumberWrittenToCSV = 1;
                    }

                    // Cash sales without a customer merge into one summary; every other sale goes
                    // through createCustomerInvoiceLines.
                    if (isCashSale(tendering)) {
                        if (customer == null) { // if this is a cash customer
                            salesSummary.add(transaction);
                        } else { // tendered for cash but assigned to an existing customer, so post an invoice for them
                            if (!createCustomerInvoiceLines(transaction, customerInvoices, itemInvoices, accountJournal, cashCustomerInvoices, salesSummary, "", "", "")) success = false;
                        }
                    } else { //this is account customer
                        if (!createCustomerInvoiceLines(transaction, customerInvoices, itemInvoices, accountJournal, cashCustomerInvoices, salesSummary, "", "", "")) success = false;
                    }
                }

                salesSummary.removeZeroItems(); // remove item lines with no totals
                salesSummary.fixZeroQuantityItems();
                salesSummary.removeZeroTaxes(); // remove tax lines with no totals

                int numberOfSummaryItems = salesSummary.getItemCount();
                int numberOfSummaryTaxes = salesSummary.getTaxesCount();
                int lines = numberOfSummaryItems + numberOfSummaryTaxes;

                DecimalFormat deciformat = new DecimalFormat("######0.00");

                if (lines > 0) { //if we have at least one line to put into this file then do it
                    // The single summary invoice is numbered with the last transaction's till and
                    // sequence and the suffix 1.
                    if (!createCashCustomerInvoiceLines(transStoreId, seqno, 1, customerInvoices, itemInvoices, cashCustomerInvoices, salesSummary, "")) {
                        success = false;
                    }
                }

                int numberOfTenders = salesSummary.getTenderCount();
                for (int i = 0; i < numberOfTenders; i++) {
                    TenderNode tender = (TenderNode) salesSummary.tender.get(i);
                    // only tenders that have a gl account
                    if ("".compareToIgnoreCase(tender.glAccount) != 0) {

                        if (!isGoodGl(tender.glAccount, "Tender gl account for " + tender.code)) success = false;

                        // date, reference, line, gl account, description, amount
                        new StringBuilder().append(dateFormat.format(tender.date.getTime())).append(",").append(transStoreId).append(seqno).append(",").append(2).append(",").append(tender.glAccount).append(",").append(tender.description).append(",").
                               append(deciformat.format(tender.total)).append("\n");

                        if (!isGoodGl("", "Cash account for summarized tendering.")) success = false;

                        new StringBuilder().append(dateFormat.format(tender.date.getTime())).append(",").append(transStoreId).append(seqno).append(",").append(2).append(",").append("").append(",").append(tender.description).append(",").
                                append(deciformat.format(tender.total * -1.0d)).append("\n");

                    }
                }

            } catch (Exception e) {
                handleException(e);
            }

            return success;
        }

        /**
         * Receipt-based variant of the sales export: customer cash sales and one CashSales summary
         * become receipts in one XML document, and tender transfers become journal rows. For sales
         * with a non-cash tender only the customer row is written, since
         * createCustomerCashSaleLinesXML builds receipts for all-cash sales alone. Returns false
         * when any check fails; an exception is reported without changing the result.
         */
        public boolean exportSalesXML(POSDataContainer transactions, Hashtable exportFiles) {
            CompanySetupInfo setupInfo = core.getCompanySetup();
            System.getProperty("user.dir");

            boolean success = true;
            try {
                String tenderSummaryAccount = setupInfo.tenderSummaryAcct;
                int numberOfTransactionsToProcess = transactions.size();

                StringBuilder cashCustomerInvoices = new StringBuilder();
                StringBuilder cashCustomerInvoiceJournal = new StringBuilder();
                StringBuilder customerInvoices = new StringBuilder();
                StringBuilder itemInvoices = new StringBuilder();
                StringBuilder newCustomers = new StringBuilder();
                StringBuilder otherAccountJournal = new StringBuilder();
                StringBuilder singleInvoiceSales = new StringBuilder();

                exportFiles.put("PtCashSales", cashCustomerInvoices);
                exportFiles.put("PtCashJournal", cashCustomerInvoiceJournal); //for account Journals
                exportFiles.put("PtInvoiceSales", customerInvoices);
                exportFiles.put("PtNewItems", itemInvoices);
                exportFiles.put("PtNewCustomers", newCustomers);
                exportFiles.put("PtSingleInvoiceSales", singleInvoiceSales);

                SalesSummary salesSummary = new SalesSummary();

                // The document root opens here and closes after the summary receipt, so customer
                // receipts and the summary share one document.
                cashCustomerInvoices.append("<PAW_Receipts xmlns:paw=\"urn:schemas-peachtree-com/paw8.02-datatypes\" xmlns:xsi=\"http://www.w3.org/2000/10/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2000/10/XMLSchema-datatypes\">\r\n");

                String cashSummaryXml = "";
                String transStoreId = null;
                int i;
                int transactionIndex;

                Customer customer;
                Transaction transaction;

                long seqno = 0L;
                long invno;
                long lastRowNumberWrittenToCSV = 0;
                for (transactionIndex = 0; transactionIndex < numberOfTransactionsToProcess; transactionIndex++) {
                    transaction = (Transaction) transactions.get(transactionIndex);

                    ArrayList tendering = transaction.tendering;

                    customer = core.getCustomerByCode(transaction.customerCode);

                    invno = transaction.invoice;

                    core.input("working on " + invno + " ...");

                    transStoreId = transaction.till;
                    seqno = transaction.sequence;
                    if (lastRowNumberWrittenToCSV == 0) {
                        String statusText = "preparing to import till " + transStoreId + " sequence " + seqno;
                        handleResult(statusText);
                        lastRowNumberWrittenToCSV = 1;
                    }

                    if (isCashSale(tendering)) {
                        if (customer == null) { // if this is a cash customer
                            salesSummary.add(transaction);
                        } else { // tendered for cash but assigned to an existing customer
                            if (!createCustomerCashSaleLinesXML(transaction, tenderSummaryAccount, cashCustomerInvoices, newCustomers, otherAccountJournal, salesSummary)) success = false;
                        }
                    } else { //this is account customer
                        if (!createCustomerCashSaleLinesXML(transaction, tenderSummaryAccount, cashCustomerInvoices, newCustomers, otherAccountJournal, salesSummary)) success = false;
                    }
                }

                salesSummary.removeZeroItems(); // remove item lines with no totals
                salesSummary.fixZeroQuantityItems();
                salesSummary.removeZeroTaxes(); // remove tax lines with no totals

                int numberOfSummaryItems = salesSummary.getItemCount();
                int numberOfSummaryTaxes = salesSummary.getTaxesCount();
                int lines = numberOfSummaryItems + numberOfSummaryTaxes;
                DecimalFormat deciformat = new DecimalFormat("######0.00");

                Date xmlDate = new Date();
                if (numberOfSummaryItems > 0) { // set the date in xml from first transaction in summary if present
                    // The summary receipt is dated from its first item line; with no items it uses
                    // the current time.
                    xmlDate = ((ItemNode) salesSummary.items.get(0)).date.getTime();
                }

                if (lines > 0) { //if we have at least one line to put into this file then do it
                    // The summary receipt header is written only when there is at least one item
                    // or tax line.
                    cashSummaryXml = "" + "<PAW_Receipt xsi:type=\"paw:receipt\">\r\n<Deposit_Ticket_ID xsi:type=\"paw:id\"></Deposit_Ticket_ID>\r\n";

                    String customerCashSales = "CashSales";

                    String customerCode = "Customer_ID";

                    cashSummaryXml += "<" + customerCode + " xsi:type=\"paw:id\">" + customerCashSales + "</" + customerCode + ">\r\n";

                    // CashSales must be a known customer; while pretest is false this check always
                    // passes.
                    if (!isGoodCustomer(customerCashSales, " on cash sales summary ")) {
                        success = false;
                    }

                    cashSummaryXml += "<Reference>" + transStoreId + seqno + "</Reference>\r\n";
                    cashSummaryXml += "<Date xsi:type=\"paw:date\">" + dateFormat.format(xmlDate) + "</Date>\r\n";
                    cashSummaryXml += "<Payment_Method></Payment_Method>\r\n";
                    cashSummaryXml += "<Cash_Account xsi:type=\"paw:id\">" + tenderSummaryAccount + "</Cash_Account>\r\n";

                    if (!isGoodGl(tenderSummaryAccount, "Cash account for summarized cash sales.")) {
                        success = false;
                    }

                    if (!isGoodTaxCode(salesSummary.taxCode, "Tax Code for summarized cash sales.")) {
                        success = false;
                    }

                    cashSummaryXml += "<Sales_Tax_Code xsi:type=\"paw:id\">" + salesSummary.taxCode + "</Sales_Tax_Code>\r\n";
                    // The count covers item and tax distributions together, matching the rows
                    // written below.
                    cashSummaryXml += "<Number_of_Distributions>" + lines + "</Number_of_Distributions>\r\n";
                    cashSummaryXml += "<Distributions>\r\n";

                }

                for (i = 0; i < numberOfSummaryItems; i++) {
                    ItemNode item = (ItemNode) salesSummary.items.get(i);

                    boolean itemWithTax = item.taxable;

                    cashSummaryXml += "<Distribution>\r\n";
                    cashSummaryXml += "<InvoicePaid></InvoicePaid>\r\n";
                    cashSummaryXml += "<Quantity>" + item.quantity + "</Quantity>\r\n";

                    // Item_ID holds the accounting-side name, while isGoodItem checks the POS
                    // code.
                    cashSummaryXml += "<Item_ID xsi:type=\"paw:id\">" + item.name + "</Item_ID>\r\n";
                    if (!isGoodItem(item.code, " in cash sales summary item line " + i)) {
                        success = false;
                    }

                    if (item.serialNumber.length() > 0) {
                        cashSummaryXml += "<Serial_Number>" + item.serialNumber + "</Serial_Number>\r\n";
                    }

                    cashSummaryXml += "<Description>" + item.description + "</Description>\r\n";

                    cashSummaryXml += "<GL_Account xsi:type=\"paw:id\">" + item.salesAccount + "</GL_Account>\r\n";

                    if (!isGoodGl(item.salesAccount, "Sales account for item " + item.name)) {
                        success = false;
                    }
                    // Amounts are negated: an item total of 19.99 is written as -19.99, and the
                    // tax lines below follow the same rule.
                    cashSummaryXml += "<Amount>" + deciformat.format(item.total * -1.0d) + "</Amount>\r\n";

                    cashSummaryXml += "</Distribution>\r\n";
                }

                for (i = 0; i < numberOfSummaryTaxes; i++) {
                    TaxNode tax = (TaxNode) salesSummary.taxes.get(i);
                    cashSummaryXml += "<Distribution>\r\n";
                    cashSummaryXml += "<InvoicePaid></InvoicePaid>\r\n";
                    cashSummaryXml += "<Description>" + "Sales Tax" + "</Description>\r\n";
                    cashSummaryXml += "<GL_Account xsi:type=\"paw:id\">" + tax.glAccount + "</GL_Account>\r\n";
                    if (!isGoodGl(tax.glAccount, "Sales tax gl account for " + tax.code)) {
                        success = false;
                    }
                    cashSummaryXml += "<Amount>" + deciformat.format(tax.total * -1.0d) + "</Amount>\r\n";
                    if (!isGoodTaxAuthCode(tax.code, "Tax Authority for summarized cash sales.")) {
                        success = false;
                    }
                    cashSummaryXml += "<Sales_Tax_Authority>" + tax.code + "</Sales_Tax_Authority>\r\n";
                    cashSummaryXml += "</Distribution>\r\n";
                }
                if (lines > 0) { //if we have at least one line to put into this file then do it
                    cashSummaryXml += "</Distributions>\r\n";
                    cashSummaryXml += "</PAW_Receipt>\r\n";
                }

                // The root is closed even when there is no summary receipt.
                cashCustomerInvoices.append(cashSummaryXml + "</PAW_Receipts>\r\n");

                int numberOfTenders = salesSummary.getTenderCount();
                for (i = 0; i < numberOfTenders; i++) {
                    TenderNode tender = (TenderNode) salesSummary.tender.get(i);
                    // don't add tender to accounting journal if it is being posted to the catchall cash account
                    if (tenderSummaryAccount.compareToIgnoreCase(tender.glAccount) != 0) {

                        if (!isGoodGl(tender.glAccount, "Tender gl account for " + tender.code)) success = false;

                        // date, reference, line, gl account, description, amount
                        cashCustomerInvoiceJournal.append(dateFormat.format(tender.date.getTime())).append(",").append(transStoreId).append(seqno).append(",").append(2).append(",").append(tender.glAccount).append(",").append(tender.description).append(",").
                                append(deciformat.format(tender.total)).append("\n");

                        if (!isGoodGl(tenderSummaryAccount, "Cash account for summarized tendering.")) success = false;

                        cashCustomerInvoiceJournal.append(dateFormat.format(tender.date.getTime())).append(",").append(transStoreId).append(seqno).append(",").append(2).append(",").append(tenderSummaryAccount).append(",").append(tender.description).append(",").
                                append(deciformat.format(tender.total * -1.0d)).append("\n");

                    }
                }

            } catch (Exception e) {
                handleException(e);
            }

            return success;

        }

        /**
         * Customers that already have an accounting reference go to existingCustomers without a
         * date column; the rest go to newCustomers with a posting date added.
         */
        public void createNewCustomerLines(Customer customer, StringBuilder newCustomers, StringBuilder existingCustomers,
                Transaction transaction) {
            // customers with an accounting reference already exist in the accounting system
            if (customer.accountingRef != null && !customer.accountingRef.isEmpty()) {
                createNewCustomerLines(customer, existingCustomers, transaction, false);
                return;
            }
            createNewCustomerLines(customer, newCustomers, transaction, true);
        }

		/**
		 * Writes one CSV row for a customer: code, name, contact, two address lines, city, state,
		 * zip, tax code, type, phone, fax, email, price level and credit limit, and with the last
		 * flag a quoted date. Empty text fields become a single space through fixString. The code
		 * is appended to customerCodes so later checks find it. A customer with an empty code
		 * writes nothing.
		 */
		public void createNewCustomerLines(
			Customer pCustomer,
			StringBuilder customerBuf,
			Transaction trans,
			boolean isPeachtree2012International) {
			String lineStr;
			DecimalFormat twoPlacesFormat = new DecimalFormat("######0.00");
			try
			{
				String customerCode = pCustomer.code;
				String taxCode = pCustomer.taxCode.trim();
				taxCode = "\"" +
					fixString(taxCode).trim()
					+ "\"";

				// A tax code of BLANK or Exempt, in any case, is written as an empty field; other
				// codes are quoted.
				if(pCustomer.taxCode.trim().compareToIgnoreCase("BLANK") == 0) {
					taxCode = "";
				}
				if ( pCustomer.taxCode.trim().compareToIgnoreCase("Exempt") == 0) {
					taxCode = "";
				}

				
				if (customerCode.length() > 0)
				{
					
					// The name comes from the transaction's full name, falling back to the company
					// name when that is blank.
					String fullNameStr = trans.fullName.trim();
					if(fullNameStr.length() == 0) {
						fullNameStr = pCustomer.companyName.trim();
					}
					lineStr =
						"\""
							+ customerCode
							+ "\",\""
							+ fixString(fullNameStr)
							+ "\",\""
							+ fixString(pCustomer.contact.trim())
							+ "\",";
					lineStr +=
						"\""
							+ fixString(pCustomer.address1.trim())
							+ "\",\""
							+ fixString(pCustomer.address2.trim())
							+ "\",\""
							+ fixString(pCustomer.city.trim())
							+ "\",";
					lineStr +=
						"\""
							+ fixString(pCustomer.state.trim())
							+ "\",\""
							+ fixString(pCustomer.zip.trim())
							+ "\",";
					lineStr = lineStr + taxCode.trim() + ",";
					lineStr +=
						"\""
							+ fixString(pCustomer.type.trim())
							+ "\",\""
							+ fixString(pCustomer.phone.trim())
							+ "\",\""
							+ fixString(pCustomer.fax.trim())
							+ "\",\""
							+ fixString(pCustomer.email.trim())
							+ "\",";
					// The stored price level is one above the accounting value, so level 3 is
					// written as 2, the inverse of getCustomers.
					lineStr =
						lineStr + (pCustomer.priceLevel - 1) + ",";
					// The credit limit has two decimals: 1500 becomes 1500.00.
					lineStr =
						lineStr
							+ twoPlacesFormat.format(pCustomer.creditLimit);
					// New customers get today's date, in dateFormat, as an extra final column.
					if (isPeachtree2012International)
					{
						// add in a posting date to match invoice entry
						lineStr = 
							lineStr + ",\"" + dateFormat.format(new java.util.Date()) + "\"";
					}
					lineStr = lineStr + "\n";
					
					customerBuf.append(lineStr);
						// add the customer code to the master list
					customerCodes += customerCode + "\r\n";
					
				}
			}
			catch (Exception ex)
			{
				handleException(ex);
			}
		}

		/**
		 * Writes the code in quotes on its own line; an empty code writes nothing.
		 */
		public void addCustomerCode(
			String customerCode,
			StringBuilder buf)
		{
			String lineStr;
			try
			{
				if(customerCode.length() > 0) {
					
						// append the code
					lineStr = 
						"\"" + customerCode + "\"";
					lineStr = lineStr + "\n";
					buf.append(lineStr);
				}
			}
			catch(Exception ex) {
				handleException(ex);
			}
		}

		/**
		 * Writes the account in quotes followed by the type, for example "4000",21; an empty
		 * account writes nothing.
		 */
		public void addGlCode(
			String glCode,
			int taxType,
			StringBuilder buf)
		{
			String lineStr;
			try
			{
				if(glCode.length() > 0) {
					
						// append the code
					lineStr = 
						"\""
							+ glCode
							+ "\"," + taxType;
					lineStr = lineStr + "\n";
					buf.append(lineStr);
				}
			}
			catch(Exception ex) {
				handleException(ex);
			}
		}

		/**
		 * Writes a placeholder row for a customer code, with a fixed name and empty fields.
		 * Returns false without writing when customerArAccount is empty or the write fails, and
		 * true otherwise, including for an empty code, which writes nothing.
		 */
		public boolean createMissingCustomerLines(
			String pCustomerCode,
			FileWriter writer)
		{
			if ((customerArAccount.length() == 0) &&
				(customerArAccount.length() == 0))
			{
				return false;
			}
			try
			{
				fixString("");
				if (pCustomerCode.length() > 0)
				{
					String lineStr;
					lineStr =
						"\""
							+ pCustomerCode
							+ "\",\"Missing customer added by POS"
																+ "\",\"\",";
					lineStr += "\"\",\"\",\"\",";
					lineStr += "\"\",\"\",\"\",";
					lineStr += "\"\",\"\",\"\",,";
					String zeroStr = "";
					lineStr += zeroStr;
					lineStr = lineStr + "\n";
					writer.write(lineStr);
				}
				return true;
			}
			catch (Exception ex1)
			{
				handleException(ex1);
			}
			return false;
		}	

		/**
		 * Writes the CashSales summary as an invoice document: one sales line per merged item, tax
		 * type 1 for taxable items and 25 for others, amounts negated. The invoice is numbered
		 * cashCustomerText plus cashCustomerId and dated from its first item. When tenders do not
		 * net to zero, one journal row moves their total to the receivables account. An empty item
		 * list throws at the first item; the exception is reported and nothing is written.
		 */
		public boolean createCashCustomerInvoiceLinesXML(
			String cashCustomerText,
			long cashCustomerId,
			FileWriter writer,
			FileWriter detailWriter,
			FileWriter journalWriter,
			SalesSummary sales,
			boolean is2009,
			String whichTerminalText)
		{		
			
			boolean create = true;
			String xmlStr;
			
			try
			{
				// This local format, with a four-digit year, hides the dateFormat field inside
				// this method.
				SimpleDateFormat dateFormat =
					new SimpleDateFormat("MM/dd/yyyy");
				DecimalFormat twoPlacesFormat =
					new DecimalFormat("######0.00");
				String cashCustomerCode = "CashSales";
				String invoiceId = cashCustomerText + cashCustomerId;

				create = isGoodCustomer(cashCustomerCode, " on summarized sales ");
				
				Date transDate = new Date();

				int taxType;
				int taxCount = sales.taxes.size();
				int lineItemCount = sales.items.size();
				TenderNode node1;
				double negativeTenderTotal = 0;
				int count1 = sales.tender.size();
				for (int i = 0; i < count1;i++)
				{
					node1 = (TenderNode)sales.tender.get(i);
					// Tender totals are summed here and written negated in the journal row.
					negativeTenderTotal += node1.total;
					if(isGoodGl(node1.glAccount,
									"Tendering GL number for " + node1.code) == false) {
						create = false;
					}
				}
				String arAccountNumber = customerArAccount;
				String taxCode = null;
				ItemNode newItemNode;
						// create the parent invoice and information
				newItemNode = (ItemNode) sales.items.get(0);
				xmlStr = "<PAW_Invoices xmlns:paw=\"urn:schemas-peachtree-com/paw8.02-datatypes\" xmlns:xsi=\"http://www.w3.org/2000/10/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2000/10/XMLSchema-datatypes\">\r\n";
				xmlStr += "<PAW_Invoice xsi:type=\"paw:invoice\">\r\n";
				xmlStr +=  "<Customer_ID xsi:type=\"paw:ID\">" + cashCustomerCode + "</Customer_ID>\r\n";
				xmlStr +=  "<Date xsi:type=\"paw:date\">" + dateFormat.format(newItemNode.date.getTime()) + "</Date>\r\n";
				xmlStr +=  "<Invoice_Number>" + invoiceId + "</Invoice_Number>\r\n";
				xmlStr +=  "<Accounts_Receivable_Account xsi:type=\"paw:ID\">" + arAccountNumber + "</Accounts_Receivable_Account>\r\n";
				xmlStr +=  "<CreditMemoType>FALSE</CreditMemoType>\r\n";
				xmlStr +=  "<Number_of_Distributions>" + lineItemCount + "</Number_of_Distributions>\r\n";
				xmlStr +=  "<SalesLines>\r\n";

				for (int i = 0; i < lineItemCount; i++)
				{
					newItemNode = (ItemNode) sales.items.get(i);
						// taxable items get tax type 1, all others 25
					if (newItemNode.taxable) {
						taxType = 1;
					} else {
						taxType = 25;
					}
					// create an item line
					if (taxCode == null) {
						taxCode = sales.taxCode;
					}
					if(isGoodTaxCode(taxCode, 
									"Tax Code for invoice for customer " + cashCustomerCode) == false) {
						create = false;
					}
					if(isGoodGl(newItemNode.salesAccount,
									"Sales account for item " + newItemNode.name) == false) {
						create = false;
					}
					xmlStr += "<SalesLine>\r\n";
					xmlStr +=  "<Quantity>" + newItemNode.quantity + "</Quantity>\r\n";
					xmlStr +=  "<Item_ID xsi:type=\"paw:ID\">" + newItemNode.name + "</Item_ID>\r\n";
					xmlStr +=  "<Description>" + newItemNode.description + "</Description>\r\n";
					xmlStr +=  "<GL_Account xsi:type=\"paw:ID\">" + newItemNode.salesAccount + "</GL_Account>\r\n";
					xmlStr +=  "<Tax_Type>" + taxType + "</Tax_Type>\r\n";
					xmlStr +=  "<Amount>" + twoPlacesFormat.format(-1.0 * newItemNode.total) + "</Amount>\r\n";
					xmlStr +=  "</SalesLine>\r\n";
				}
						// close the invoice
				xmlStr +=  "</SalesLines>\r\n";
				xmlStr +=  "</PAW_Invoice>\r\n";
				xmlStr +=  "</PAW_Invoices>\r\n";

				if(lineItemCount > 0) {
					writer.write( xmlStr);
				}

					// create the tender journal lines
				if ((negativeTenderTotal > .0001) || (negativeTenderTotal < -.0001))
				{
						// write out the journal file
					xmlStr = ",\"" + cashCustomerCode
							      + "\"," + invoiceId + "," + dateFormat.format(new java.util.Date(transDate.getTime())) + ",,";
						xmlStr = xmlStr + whichTerminalText + ",,1," + invoiceId + ",,,";
						// With is2009 the journal row has one more empty column before the
						// receivables account.
						if(is2009) {
							xmlStr = xmlStr + ",";
						}
						xmlStr = xmlStr + "," + arAccountNumber + ",25,"
							+ twoPlacesFormat.format(-1.0 * negativeTenderTotal)
							+ ",";
						xmlStr = xmlStr + "," + invoiceId;
					xmlStr = xmlStr + ","
						+ twoPlacesFormat.format(-1.0 * negativeTenderTotal);
					xmlStr = xmlStr + ",False\n";
					journalWriter.write( xmlStr);
				}
			}
			catch (Exception ex1)
			{
				handleException(ex1);
			}
			return create;
		}	

		/**
		 * Writes a CashSales summary as CSV invoice rows: tax rows first, then one row per merged
		 * item, all numbered invoicePrefix plus longId plus "-" plus intId and carrying the total
		 * row count. When tenders do not net to zero, one journal row moves their total to the
		 * receivables account. Returns false when any customer, GL, tax code or tax authority
		 * check fails; an exception is reported and the result reached so far is returned.
		 */
		public boolean createCashCustomerInvoiceLines(
			String invoicePrefix,
			long longId,
			int intId,
			StringBuilder writer,
			StringBuilder detailWriter,
			StringBuilder journalWriter,
			SalesSummary sales,
			String whichTerminalText)
		{
			
			boolean create = true;
			String lineStr;
			try
			{
				DecimalFormat twoPlacesFormat =
					new DecimalFormat("######0.00");
				java.util.Date now = new java.util.Date();
				// For example, prefix T1, sequence 42 and summary 0 give invoice T142-0.
				String invoiceId = invoicePrefix + longId + "-" + intId;

				String cashCustomerCode = "CashSales";
				
				// verify that the customer code is good for output
				create = isGoodCustomer(cashCustomerCode, " on summarized sales ");

				java.util.Date transDate = new java.util.Date();
					// prepare the output strings
				String transDateTime;
				String postDate;

				int taxType;

				transDateTime = dateFormat.format(transDate);
				postDate = dateFormat.format(transDate);
				String bookedStr = "False";
				// A tender total below 0.0001, zero or negative, marks the rows as booked with
				// True; 25.00 in cash tenders leaves False.
				if (sales.cashSalesTenderTotal < .0001)
				{
					bookedStr = "True";
				}
				int taxCount = sales.taxes.size();
				int lineItemCount = sales.items.size();
				// rowCount is written on every row as the number of distributions on the invoice:
				// 2 taxes and 5 items give 7.
				int rowCount = taxCount + lineItemCount;
				TenderNode node1;
				double negativeTenderTotal = 0;
				int count1 = sales.tender.size();
				for (int i = 0; i < count1;i++)
				{
					node1 = (TenderNode)sales.tender.get(i);
					negativeTenderTotal += node1.total;
					if(isGoodGl(node1.glAccount,
									"Tendering GL number for " + node1.code) == false) {
							create = false;
					}
					// The journal row takes the date of the last tender node.
					now = node1.date.getTime();
				}
				String arAccountNumber = customerArAccount;
				String taxCode = null;
				ItemNode newItemNode;
				TaxNode node2;
					for (int i = 0; i < taxCount; i++)
					{

				// create the taxes for this invoice
					if (taxCode == null) {
						// The summary's tax code fills the tax code column on every row.
						taxCode = sales.taxCode;
					}
						node2 = (TaxNode) sales.taxes.get(i);
						// verify that the GL Account is ok for taxes
						if(isGoodGl(node2.glAccount, "Tax Authority " + node2.code) == false) {
							create = false;
						}
						// verify that the tax code is good for output
						if (isGoodTaxAuthCode(node2.code, "Tax Authority for invoice for customer " + cashCustomerCode) == false)
						{
							create = false;
						}
						lineStr = cashCustomerCode + ","
								+ invoiceId + "," + bookedStr + ","
								+ dateFormat.format(node2.date.getTime())
								+ ",";
						lineStr = lineStr + transDateTime + "," + postDate
								+ "," + arAccountNumber + "," + taxCode
								+ "," + rowCount + ",";
						// Tax rows leave the quantity, item, serial and description columns empty
						// and put the tax authority code after the amount.
						lineStr = lineStr + ",,,," + node2.glAccount + ",";
						lineStr = lineStr + "0,"
								+ twoPlacesFormat.format(-1.0 * node2.total)
								+ "," + node2.code + ",,,";
						lineStr = lineStr + "\n";
						writer.append(lineStr);

				}
				for (int i = 0; i < lineItemCount; i++)
				{
					newItemNode = (ItemNode) sales.items.get(i);
					// taxable items get tax type 1, all others 25
					if (newItemNode.taxable) {
						taxType = 1;
					} else {
						taxType = 25;
					}
				// create an item line
					if (taxCode == null) {
						taxCode = sales.taxCode;
					}
						if(isGoodTaxCode(taxCode, 
									"Tax Code for invoice for customer " + cashCustomerCode) == false) {
							create = false;
						}
						if(isGoodGl(newItemNode.salesAccount,
									"Sales account for item " + newItemNode.name) == false) {
							create = false;
						}
						// Item rows quote the customer code; the tax rows above do not.
						lineStr = "\"" + cashCustomerCode + "\","
								+ invoiceId + "," + bookedStr + ","
								+ dateFormat.format(newItemNode.date.getTime())
								+ ",";
						lineStr = lineStr + transDateTime + "," + postDate
								+ "," + arAccountNumber + "," + taxCode
								+ "," + rowCount + ",";
						lineStr = lineStr + newItemNode.quantity + "," + 
							"\"" + newItemNode.name + "\",";
						lineStr = lineStr + "\"" + newItemNode.serialNumber
								+ "\",\"" + newItemNode.description + "\","
								+ newItemNode.salesAccount + "," + taxType
								+ ",";
						lineStr = lineStr
								+ twoPlacesFormat.format(-1.0
										* newItemNode.total) + ",";
						lineStr = lineStr + "\n";
						writer.append(lineStr);

				}
					// create the tender journal lines
				if ((negativeTenderTotal > .0001) || (negativeTenderTotal < -.0001))
				{
						// write out the journal file
						lineStr = ",\"" + cashCustomerCode
							  + "\"," + invoiceId + "," + dateFormat.format(now.getTime()) + ",,";
						// whichTerminalText, the tender summary account in exportSales, fills the
						// column after the date.
						lineStr = lineStr + whichTerminalText + ",,1," + invoiceId + ",,,";
						lineStr = lineStr + ",";
						lineStr = lineStr + "," + arAccountNumber + ",25,"
							+ twoPlacesFormat.format(-1.0 * negativeTenderTotal)
							+ ",";
						lineStr = lineStr + "," + invoiceId + ","
							+ twoPlacesFormat.format(-1.0 * negativeTenderTotal);
						lineStr = lineStr + ",False\n";
					journalWriter.append( lineStr);
				}
				}
			catch (Exception ex1)
			{
				handleException(ex1);
			}
			return create;							
		}

        /**
         * Writes one customer invoice as CSV rows, item rows first and then tax rows, with the
         * receivables account, due and discount dates and a credit flag, plus a payment row for
         * cash tenders marked True. With bUsesSerialNumbers the item rows and the payment row
         * carry an extra serial column. Cash tenders are also added to the summary for the
         * transfer journal. Returns false when any check fails.
         */
        public boolean createCustomerInvoiceLinesWithPayment(Transaction transaction, StringBuilder invoiceLines, StringBuilder customerLines, StringBuilder customerBalanceLines, StringBuilder paymentLines, SalesSummary salesSummary, boolean bUsesSerialNumbers, String paymentGLAccount) {
            boolean result = true;
            DecimalFormat df = new DecimalFormat("######0.00");
            try {
                String till = transaction.till;
                int sequence = transaction.sequence;
                Customer customer = core.getCustomerByCode(transaction.customerCode);
                long invoiceNumber = transaction.invoice;
                Date dueDate;
                Date discountDate;
                String dueDateString;
                String discountDateString;
                List tenderList;
                List taxList;
                List itemList;
                int taxLines;
                int tenderLines;
                int linesOnInvoice;
                String arAccount;
                GregorianCalendar defaultDate;
                double totalTender = 0;
                String customerString = Utility.translateSpecial(customer.code);
                String itemCode;
                String itemDescription;
                double itemQuantity;
                double itemTotal;
                String itemSalesAccount;
                boolean itemTaxable;
                String itemSerialNumber;
                double itemVatTax1;
                double itemVatTax2;
                String itemType;
                String taxCodeOnBlank = null;
                // alwaysAddCustomer is true by default, so the customer row is normally written
                // and isGoodCustomer is not consulted.
                if (alwaysAddCustomer == true || true == transaction.addedByPOS || true == transaction.changedByPOS) {
                    createNewCustomerLines(customer, customerLines, customerBalanceLines, transaction);
                } else if (isGoodCustomer(customerString, " on invoice " + invoiceNumber) == false) {
                    result = false;
                }
                defaultDate = new GregorianCalendar();
                defaultDate.setTime(transaction.dateInvoiced);

                dueDate = transaction.dateDue;
                discountDate = transaction.discountDue;
                dueDateString = "";
                if (dueDate != null) {
                    dueDateString = dateFormat.format(dueDate.getTime());
                }
                discountDateString = "";
                if (discountDate != null) {
                    discountDateString = dateFormat.format(discountDate.getTime());
                }

                tenderList = transaction.tendering;
                String creditPurchase = "False";
                // A total below -0.0001 marks the invoice as a credit: a return of -20.00 writes
                // True.
                if (transaction.total < -0.0001) {
                    creditPurchase = "True";
                }

                // Get totals for taxes, line items, and tenders
                taxList = transaction.taxes;
                taxLines = taxList.size();
                itemList = transaction.lineItems;
                linesOnInvoice = itemList.size();
                tenderLines = tenderList.size();
                // totalLines is the number of lines on the invoice
                int totalLines = taxLines + linesOnInvoice;
                // get the A/R account number for the invoice
                arAccount = "";
                // The first non-cash tender's GL account is the receivables account; with none,
                // the customerArAccount setting is used.
                for (int i = 0; i < tenderLines; i++) {
                    Tender ti = (Tender) tenderList.get(i);
                    if (arAccount.length() == 0 && ti.cashSale == false) {
                        arAccount = ti.glAccountNumber;
                    }
                }
                // if no A/R account was found, use the customer's A/R account number
                if (arAccount.length() == 0) {
                    arAccount = customerArAccount;
                }
                // make sure the A/R account number is valid
                if (isGoodGl(arAccount, "Ar account on invoice for customer " + customerString) == false) {
                    result = false;
                }

                // Check all GL Account numbers
                for (int i = 0; i < tenderLines; i++) {
                    // Only cash tenders count toward the payment and the transfer journal.
                    Tender ti = (Tender) tenderList.get(i);
                    if (ti.cashSale) {
                        totalTender += ti.amount;
                        TenderNode n = new TenderNode(defaultDate, ti.code, ti.amount, ti.glAccountNumber, ti.description);
                        if (isGoodGl(ti.glAccountNumber, "Tendering GL number for " + n.code) == false) {
                            result = false;
                        }
                        salesSummary.addTenderNode(n);
                    }
                }
                //////// Loop through each invoice item
                for (int i = 0; i < linesOnInvoice; i++) {
                    LineItem li = (LineItem) itemList.get(i);
                    Item item = core.getItemByCode(li.itemId);
                    itemCode = Utility.translateSpecial(li.itemId);
                    itemDescription = Utility.translateSpecial(item.description);
                    itemQuantity = li.quantity;
                    itemTotal = li.total;
                    itemSalesAccount = Utility.translateSpecial(li.glSalesAccount);
                    itemTaxable = li.taxable;
                    itemSerialNumber = Utility.translateSpecial(li.serialNumber);
                    itemVatTax1 = li.vatTax1;
                    itemVatTax2 = li.vatTax2;
                    itemType = Utility.translateSpecial(li.itemType);
                    ItemNode itemNode = new ItemNode(defaultDate, itemCode, itemDescription, itemQuantity, itemTotal, itemSalesAccount, itemTaxable, itemSerialNumber, itemVatTax1, itemVatTax2, itemType);
                    int gstCode = 1;
                    if (itemNode.taxable) {
                        gstCode = 1;
                    } else {
                        gstCode = 25;
                    }

                    // The first line's tax code is used for the whole invoice.
                    if (taxCodeOnBlank == null) {
                        taxCodeOnBlank = li.taxCode;
                    }
                    if (isGoodTaxCode(taxCodeOnBlank, "Tax Code for invoice for customer " + customerString) == false) {
                        result = false;
                    }
                    if (isGoodGl(itemNode.salesAccount, "Sales account for item " + itemNode.name) == false) {
                        result = false;
                    }
                    if (bUsesSerialNumbers) {
                        String tempLine = "";
                        tempLine = "\"" + customerString + "\",";
                        tempLine = tempLine + invoiceNumber + ",";
                        tempLine = tempLine + dateFormat.format(itemNode.date.getTime()) + ",";
                        tempLine = tempLine + dueDateString + ",";
                        tempLine = tempLine + discountDateString + ",";
                        tempLine = tempLine + arAccount + ",";
                        tempLine = tempLine + "" + ",";
                        tempLine = tempLine + totalLines + ",";
                        tempLine = tempLine + itemNode.quantity + ",";
                        tempLine = tempLine + "\"" + itemNode.name + "\",";
                        tempLine = tempLine + "\"" + itemNode.serialNumber + "\",";
                        tempLine = tempLine + "\"" + itemNode.description + "\",";
                        tempLine = tempLine + itemNode.salesAccount + ",";
                        tempLine = tempLine + gstCode + ",";
                        tempLine = tempLine + df.format(itemNode.total * -1) + ",";
                        tempLine = tempLine + "" + ",";
                        tempLine = tempLine + creditPurchase;
                        tempLine = tempLine + "\n";
                        invoiceLines.append(tempLine);
                    } else {
                        String tempLine = "";
                        tempLine = "\"" + customerString + "\",";
                        tempLine = tempLine + invoiceNumber + ",";
                        tempLine = tempLine + dateFormat.format(itemNode.date.getTime()) + ",";
                        tempLine = tempLine + dueDateString + ",";
                        tempLine = tempLine + discountDateString + ",";
                        tempLine = tempLine + arAccount + ",";
                        tempLine = tempLine + "" + ",";
                        tempLine = tempLine + totalLines + ",";
                        tempLine = tempLine + itemNode.quantity + ",";
                        tempLine = tempLine + "\"" + itemNode.name + "\",";
                        tempLine = tempLine + "\"" + itemNode.description + "\",";
                        tempLine = tempLine + itemNode.salesAccount + ",";
                        tempLine = tempLine + gstCode + ",";
                        tempLine = tempLine + df.format(itemNode.total * -1) + ",";
                        tempLine = tempLine + "" + ",";
                        tempLine = tempLine + creditPurchase;
                        tempLine = tempLine + "\n";
                        invoiceLines.append(tempLine);
                    }
                }
                /////////// Add Tax lines to loop
                for (int i = 0; i < taxLines; i++) {
                    // Tax rows put the invoice tax code and the authority code in their own
                    // columns, with type 1 and the amount negated.
                    Taxes t = (Taxes) taxList.get(i);
                    TaxNode inew = new TaxNode(defaultDate, t.authority, t.amount, t.glAccountNumber);
                    if (isGoodGl(t.glAccountNumber, "Tax Authority " + inew.code) == false) {
                        result = false;
                    }
                    if (isGoodTaxAuthCode(inew.code, "Tax Authority for invoice for customer " + customerString) == false) {
                        result = false;
                    }
                    String tempLine = "";
                    tempLine = "\"" + customerString + "\",";
                    tempLine = tempLine + invoiceNumber + ",";
                    tempLine = tempLine + dateFormat.format(inew.date.getTime()) + ",";
                    tempLine = tempLine + dueDateString + ",";
                    tempLine = tempLine + discountDateString + ",";
                    tempLine = tempLine + arAccount + ",";
                    tempLine = tempLine + taxCodeOnBlank + ",";
                    tempLine = tempLine + totalLines + ",";
                    tempLine = tempLine + "" + ",";
                    tempLine = tempLine + "" + ",";
                    tempLine = tempLine + "" + ",";
                    tempLine = tempLine + "" + ",";
                    tempLine = tempLine + inew.glAccount + ",";
                    tempLine = tempLine + "1" + ",";
                    tempLine = tempLine + df.format(inew.total * -1) + ",";
                    tempLine = tempLine + inew.code + ",";
                    tempLine = tempLine + creditPurchase;
                    tempLine = tempLine + "\n";
                    invoiceLines.append(tempLine);
                }
                /// Add receipt
                if (totalTender > 0.0001 || totalTender < -0.0001) {
                    // The payment row applies the cash tenders to the invoice, negated: a 40.00
                    // payment appears as -40.00 in both amount columns.
                    String tillString = "";
                    tillString = ",\"" + customerString + "\",";
                    tillString += invoiceNumber + ",";
                    tillString += dateFormat.format(defaultDate.getTime()) + ",";
                    tillString += "" + ",";
                    tillString += paymentGLAccount + ",";
                    tillString += "" + ",";
                    tillString += "1" + ",";
                    tillString += invoiceNumber + ",";
                    tillString += "" + ",";
                    tillString += "" + ",";
                    if (bUsesSerialNumbers) {
                        tillString += "" + ",";
                    }
                    double invTotal = totalTender * -1;
                    tillString += "" + ",";
                    tillString += arAccount + ",";
                    tillString += "25" + ",";
                    tillString += df.format(invTotal) + ",";
                    tillString += "" + ",";
                    tillString += invoiceNumber;
                    tillString += "," + df.format(invTotal);
                    tillString += ",True";
                    tillString += "\n";
                    paymentLines.append(tillString);
                }
            } catch (Exception e) {
                handleException(e);
            }
            return result;
        }

        /**
         * Writes one customer invoice as CSV rows, tax rows first and then item rows, plus a
         * payment row for cash tenders and, when cash exceeds the invoice, a row for the excess.
         * The receivables account is the first non-cash tender's GL account or customerArAccount.
         * Cash tenders are added to salesSummary for the transfer journal. Returns false when any
         * check fails; an exception is reported and the result reached so far is returned.
         */
        public boolean createCustomerInvoiceLines(Transaction transaction, StringBuilder invoiceLines, StringBuilder customerLines, StringBuilder customerBalanceLines, StringBuilder paymentLines, SalesSummary salesSummary, String paymentGLAccount, String overrideSalesGLAccount, String invoicesUsePredefinedTaxCode) {
            boolean result = true;
            DecimalFormat df = new DecimalFormat("######0.00");
            try {
                String till = transaction.till;
                int sequence = transaction.sequence;
                int totalLines;
                Customer customer = core.getCustomerByCode(transaction.customerCode);
                long invoiceNumber = transaction.invoice;
                Date dueDate;
                Date discountDate;
                String dueDateString;
                String discountDateString;
                List tenderList;
                List taxList;
                List itemList;
                int tenderLines;
                int taxLines;
                int linesOnInvoice;
                String arAccount;
                int i;
                GregorianCalendar defaultDate;
                double totalTender = 0;
                String customerString = Utility.translateSpecial(customer.code);
                String itemCode;
                String itemDescription;
                double itemQuantity;
                double itemTotal;
                String itemSalesAccount;
                boolean itemTaxable;
                String itemSerialNumber;
                double itemVatTax1;
                double itemVatTax2;
                String itemType;
                // With alwaysAddCustomer true, the default, every invoiced customer gets a
                // customer row.
                if (alwaysAddCustomer == true || true == transaction.addedByPOS || true == transaction.changedByPOS) {
                    createNewCustomerLines(customer, customerLines, customerBalanceLines, transaction);
                } else if (isGoodCustomer(customerString, " on invoice " + invoiceNumber) == false) {
                    // An unknown customer is written out and the check is repeated to set the
                    // result.
                    createNewCustomerLines(customer, customerLines, customerBalanceLines, transaction);
                    result = isGoodCustomer(customerString, " on invoice " + invoiceNumber);
                }

                defaultDate = new GregorianCalendar();
                defaultDate.setTime(transaction.dateInvoiced);

                dueDate = transaction.dateDue;
                discountDate = transaction.discountDue;
                dueDateString = "";
                if (dueDate != null) {
                    dueDateString = dateFormat.format(dueDate.getTime());
                }
                discountDateString = "";
                if (discountDate != null) {
                    discountDateString = dateFormat.format(discountDate.getTime());
                }

                tenderList = transaction.tendering;
                String creditPurchase = "False";
                if (transaction.total < -0.0001) {
                    creditPurchase = "True";
                }

                // Get totals for taxes, line items, and tenders
                taxList = transaction.taxes;
                taxLines = taxList.size();
                itemList = transaction.lineItems;
                linesOnInvoice = itemList.size();
                tenderLines = tenderList.size();
                // totalLines is the number of lines on the invoice
                totalLines = taxLines + linesOnInvoice;
                // get the A/R account number for the invoice
                arAccount = "";
                for (i = 0; i < tenderLines; i++) {
                    Tender ti = (Tender) tenderList.get(i);
                    // The first non-cash tender's GL account becomes the receivables account and
                    // is checked here as well as below.
                    if (arAccount.length() == 0 && ti.cashSale == false) {
                        arAccount = ti.glAccountNumber;
                        if (isGoodGl(arAccount, "Ar account on invoice for customer " + customerString) == false) {
                            result = false;
                        }
                    }
                }
                // if no A/R account was found, use the customer's A/R account number
                if (arAccount.length() == 0) {
                    arAccount = customerArAccount;
                }
                // make sure the A/R account number is valid
                if (isGoodGl(arAccount, "Ar account on invoice for customer " + customerString) == false) {
                    result = false;
                }

                // Check all GL Account numbers
                for (i = 0; i < tenderLines; i++) {
                    Tender ti = (Tender) tenderList.get(i);
                    if (ti.cashSale) {
                        totalTender += ti.amount;
                        TenderNode n = new TenderNode(defaultDate, ti.code, ti.amount, ti.glAccountNumber, ti.description);
                        if (isGoodGl(ti.glAccountNumber, "Tendering GL number for " + n.code) == false) {
                            result = false;
                        }
                        salesSummary.addTenderNode(n);
                    }
                }

                double difference = 0;
                double itemTotalSum = 0;

                // Use one tax code for the whole invoice: the predefined one, or else the first item's
                String taxCodeOnInvoice = null;
                // A non-null predefined tax code wins over the first line's; exportSales passes
                // the company tax code, so there a line's own code is used only when that setting
                // is null.
                if (linesOnInvoice > 0) {
                    LineItem li = (LineItem) itemList.get(0);
                    if (invoicesUsePredefinedTaxCode == null) {
                        taxCodeOnInvoice = li.taxCode;
                    } else {
                        taxCodeOnInvoice = invoicesUsePredefinedTaxCode;
                    }
                } else {
                    taxCodeOnInvoice = invoicesUsePredefinedTaxCode;
                }
                //////// Add Taxes to Invoice
                for (i = 0; i < taxLines; i++) {
                    Taxes t = (Taxes) taxList.get(i);
                    TaxNode inew = new TaxNode(defaultDate, t.authority, t.amount, t.glAccountNumber);
                    if (isGoodGl(t.glAccountNumber, "Tax Authority " + inew.code) == false) {
                        result = false;
                    }
                    if (isGoodTaxAuthCode(inew.code, "Tax Authority for invoice for customer " + customerString) == false) {
                        result = false;
                    }
                    // itemTotalSum adds taxes here and items below, giving the invoice total that
                    // caps the payment.
                    itemTotalSum += inew.total;
                    String tempLine = "";
                    tempLine = "\"" + customerString + "\",";
                    tempLine = tempLine + invoiceNumber + ",";
                    tempLine = tempLine + creditPurchase + ",";
                    tempLine = tempLine + dateFormat.format(inew.date.getTime()) + ",";
                    tempLine = tempLine + dueDateString + ",";
                    tempLine = tempLine + discountDateString + ",";
                    tempLine = tempLine + arAccount + ",";
                    tempLine = tempLine + taxCodeOnInvoice + ",";
                    tempLine = tempLine + totalLines + ",";
                    tempLine = tempLine + "" + ",";
                    tempLine = tempLine + "" + ",";
                    tempLine = tempLine + "" + ",";
                    tempLine = tempLine + "" + ",";
                    tempLine = tempLine + inew.glAccount + ",";
                    tempLine = tempLine + "0" + ",";
                    tempLine = tempLine + df.format(inew.total * -1) + ",";
                    tempLine = tempLine + inew.code;
                    tempLine = tempLine + "\n";
                    invoiceLines.append(tempLine);
                }
                //////// Loop through each invoice item
                for (i = 0; i < linesOnInvoice; i++) {
                    LineItem li = (LineItem) itemList.get(i);
                    Item item = core.getItemByCode(li.itemId);
                    itemCode = li.itemId;
                    itemDescription = item.description;
                    itemQuantity = li.quantity;
                    itemTotal = li.total;
                    itemSalesAccount = li.glSalesAccount;
                    itemTaxable = li.taxable;
                    itemSerialNumber = li.serialNumber;
                    itemVatTax1 = li.vatTax1;
                    itemVatTax2 = li.vatTax2;
                    itemType = li.itemType;
                    ItemNode itemNode = new ItemNode(defaultDate, itemCode, itemDescription, itemQuantity, itemTotal, itemSalesAccount, itemTaxable, itemSerialNumber, itemVatTax1, itemVatTax2, itemType);
                    // A non-null override is appended as a suffix: account 4000 with override -10
                    // gives 4000-10. The check below still uses the plain account.
                    String salesAccount = overrideSalesGLAccount == null ? itemNode.salesAccount : itemNode.salesAccount + overrideSalesGLAccount;
                    int gstCode = 1;
                    if (itemNode.taxable) {
                        gstCode = 1;
                    } else {
                        gstCode = 25;
                    }

                    if (taxCodeOnInvoice == null) {
                        taxCodeOnInvoice = li.taxCode;
                    }
                    if (isGoodTaxCode(taxCodeOnInvoice, "Tax Code for invoice for customer " + customerString) == false) {
                        result = false;
                    }
                    if (isGoodGl(itemNode.salesAccount, "Sales account for item " + itemNode.name) == false) {
                        result = false;
                    }
                    itemTotalSum += itemNode.total;
                    String tempLine = "";
                    tempLine = "\"" + customerString + "\",";
                    tempLine = tempLine + invoiceNumber + ",";
                    tempLine = tempLine + creditPurchase + ",";
                    tempLine = tempLine + dateFormat.format(itemNode.date.getTime()) + ",";
                    tempLine = tempLine + dueDateString + ",";
                    tempLine = tempLine + discountDateString + ",";
                    tempLine = tempLine + arAccount + ",";
                    tempLine = tempLine + taxCodeOnInvoice + ",";
                    tempLine = tempLine + totalLines + ",";
                    tempLine = tempLine + itemNode.quantity + ",";
                    tempLine = tempLine + "\"" + itemNode.name + "\",";
                    tempLine = tempLine + "\"" + itemNode.serialNumber + "\",";
                    tempLine = tempLine + "\"" + itemNode.description + "\",";
                    tempLine = tempLine + salesAccount + ",";
                    tempLine = tempLine + gstCode + ",";
                    tempLine = tempLine + df.format(itemNode.total * -1) + ",";
                    tempLine = tempLine + "\n";
                    invoiceLines.append(tempLine);
                }

                /// Add receipt
                difference = 0;
                // Cash above a non-negative invoice total is capped at that total and the excess
                // kept in difference: tenders of 100.00 on an invoice of 95.00 pay 95.00 and leave
                // 5.00. The second test does the same for refunds, where -100.00 against -95.00
                // leaves -5.00.
                if (totalTender > 0.001 && totalTender > itemTotalSum && itemTotalSum > -0.001) {
                    difference = totalTender - itemTotalSum;
                    totalTender = totalTender - difference;
                }
                if (totalTender < -0.001 && totalTender < itemTotalSum && itemTotalSum < 0.001) {
                    difference = totalTender - itemTotalSum;
                    totalTender = totalTender - difference;
                }

                // The payment amount is negated, so the 95.00 payment is written as -95.00.
                if (totalTender > 0.0001 || totalTender < -0.0001) {
                    String tillString = "";
                    tillString = ",\"" + customerString + "\",";
                    tillString += invoiceNumber + ",";
                    tillString += dateFormat.format(defaultDate.getTime()) + ",";
                    tillString += "" + ",";
                    tillString += paymentGLAccount + ",";
                    tillString += "" + ",";
                    // The invoice number fills the applied-to column only when the invoice has
                    // item lines; a tax-only invoice leaves it empty.
                    if (linesOnInvoice > 0) {
                        tillString += "1" + ",";
                        tillString += invoiceNumber + ",";
                        tillString += "" + ",";
                        tillString += "" + ",";
                        tillString += "" + ",";
                    } else {
                        tillString += "1" + ",";
                        tillString += "" + ",";
                        tillString += "" + ",";
                        tillString += "" + ",";
                        tillString += "" + ",";
                    }
                    double invTotal = totalTender * -1;
                    tillString += "" + ",";
                    tillString += arAccount + ",";
                    tillString += "25" + ",";
                    tillString += df.format(invTotal) + ",";
                    tillString += "" + ",";
                    tillString += invoiceNumber;
                    tillString += "," + df.format(invTotal);
                    tillString += ",False";
                    tillString += "\n";
                    paymentLines.append(tillString);
                }

                // The excess becomes its own record: with poaUsesCreditMemo a credit memo numbered
                // C plus the invoice; otherwise a payment numbered with a P suffix and the excess
                // negated, so 5.00 on invoice 1001 is written as -5.00 on 1001P.
                if (difference > 0.0001 || difference < -0.0001) {
                    String tillString = "";
                    // The credit flag is the opposite of the invoice's: an overpaid sale writes
                    // True, an over-refunded return False.
                    String negativeCreditString = "True";
                    if (transaction.total < -0.0001) {
                        negativeCreditString = "False";
                    }
                    if (poaUsesCreditMemo) {
                        tillString = "\"" + customerString + "\",";
                        tillString += "C" + invoiceNumber + ",";
                        tillString += negativeCreditString + ",";
                        tillString += dateFormat.format(defaultDate.getTime()) + ",";
                        tillString += dueDateString + ",";
                        tillString += discountDateString + ",";
                        tillString += arAccount + ",";
                        tillString += "" + ",";
                        tillString += 1 + ",";
                        tillString += "" + ",";
                        tillString += "" + ",";
                        tillString += "" + ",";
                        tillString += "Customer Payment" + ",";
                        tillString += paymentGLAccount + ",";
                        tillString += "25" + ",";
                        tillString += df.format(difference) + ",";
                        invoiceLines.append(tillString + "\n");
                    } else {
                        tillString = ",\"" + customerString + "\",";
                        tillString += invoiceNumber + "P,";
                        tillString += dateFormat.format(defaultDate.getTime()) + ",";
                        tillString += "" + ",";
                        tillString += paymentGLAccount + ",";
                        tillString += "" + ",";
                        tillString += "1" + ",";
                        tillString += "" + ",";
                        tillString += "" + ",";
                        tillString += "" + ",";
                        tillString += "" + ",";
                        double invTotal = difference * -1;
                        tillString += "" + ",";
                        tillString += arAccount + ",";
                        tillString += "25" + ",";
                        tillString += df.format(invTotal) + ",";
                        tillString += "" + ",";
                        tillString += invoiceNumber + "P";
                        tillString += "," + df.format(invTotal);
                        tillString += ",True";
                        tillString += "\n";
                        paymentLines.append(tillString);
                    }
                }
            } catch (Exception e) {
                handleException(e);
            }
            return result;
        }

        /**
         * Reads PtCustomerTaxCodes.csv from the working directory into customerTaxCodes, rebuilt
         * on each call. Each line is split at its first comma: "C100,TX" maps C100 to TX, "C200,"
         * maps C200 to BLANK, and a line without a comma is skipped. Any exception is reported and
         * leaves the table as far as it was filled.
         */
        public void loadCustomerTaxCodes(String file) {
            try {
                // each line is "customer,taxCode"
                File ptFile = new File("PtCustomerTaxCodes.csv");
                long length = ptFile.length();
                FileReader fr = new FileReader(ptFile);
                BufferedReader br = new BufferedReader(fr);
                String line = null;
                customerTaxCodes = new Hashtable();
                boolean isDone = false;

                while (!isDone) {
                    line = br.readLine();
                    if (line == null) {
                        isDone = true;
                    } else {
                        isDone = false;
                    }
                    if (!isDone) {
                        String commaStr = ",";
                        String key = "";
                        String taxCode = "";
                        int valueIndex = line.indexOf(commaStr);
                        if (valueIndex > -1) {
                            key = line.substring(0, valueIndex);
                            if (valueIndex < line.length() + 1) {
                                valueIndex += 1;
                            }
                            // Everything after the first comma is the tax code, later commas
                            // included.
                            taxCode = line.substring(valueIndex);
                            System.out.println(key + "-" + taxCode);
                            if (taxCode == null || taxCode.length() == 0) {
                                taxCode = "BLANK";
                            }
                            customerTaxCodes.put(key, taxCode);
                        }
                    }
                }
                br.close();
            } catch (Exception e) {
                handleException(e);
                return;
            }
        }

        /**
         * Turns null or an empty string into a single space so a quoted CSV field is never empty;
         * any other value is returned unchanged.
         */
        String fixString(String input) {
            String retval = input;
            if (retval == null) {
                retval = " ";
            } else {
                if (retval.length() == 0) {
                    retval = " ";
                }
            }
            return retval;
        }

        /**
         * Returns the texts between each [ and the next ], in order: "[a] x [b]" gives a and b.
         * Scanning stops at the first [ that has no closing ].
         */
        ArrayList getBracketList(String content) {
            ArrayList list = new ArrayList();
            int startIndex = 0;
            int endIndex = 0;
            boolean isDone = false;
            while (!isDone) {
                startIndex = content.indexOf("[", endIndex);
                endIndex = content.indexOf("]", startIndex);
                if (startIndex >= 0 && endIndex > startIndex) {
                    list.add(content.substring(startIndex + 1, endIndex));
                } else {
                    isDone = true;
                }
            }
            return list;
        }

        /**
         * A line of a purchase order; lines are equal when their item codes match ignoring case,
         * whatever their line numbers, which lets getLineNumber search with a placeholder number.
         */
        class PurchaseOrderLine
        {
            public PurchaseOrderLine(String itemCode, int line)
            {
                this.itemCode = itemCode;
                this.line = line;
            }

            public String itemCode;
            public int    line;

            public boolean equals(Object obj)
            {
                return (obj.getClass() == this.getClass()) &&
                       itemCode.compareToIgnoreCase(((PurchaseOrderLine)obj).itemCode) == 0;
            }
        }

        /**
         * Small CSV reader for the employee data the adapter returns.
         */
        class CSVFileParser {

            /**
             * Splits the text at \n and each non-blank line into fields. An unquoted field runs to
             * the next comma; a quoted field runs from its opening quote to the next quote-comma
             * pair, or to the closing quote at the end of the line. "A, B",12,x gives the fields
             * A, B then 12 then x. A quote that is never closed throws an IOException naming the
             * line's first field.
             */
            public ArrayList parse(String text) throws IOException {
                ArrayList lines = new ArrayList();
                String delims = "\n";
                String text2 = text;
                System.out.println("parsing csv...");
                String splitLines[] = text2.split(delims);
                for (int iLine = 0; iLine < splitLines.length; iLine++) {
                    String line = splitLines[iLine];
                    ArrayList items = new ArrayList();
                    if (line != null && line.trim().length() > 0) {
                        while (line != null) {
                            int indexComma = line.indexOf(",");
                            int indexQuote = line.indexOf("\"");
                            if (indexComma == -1 && indexQuote == -1) {
                                // Only the last unquoted field of a line is trimmed, which also
                                // removes a trailing carriage return.
                                items.add(line.trim());
                                line = null;
                            } else if (indexQuote != -1 && (indexComma == -1 || indexComma > indexQuote)) {
                                indexQuote++;
                                indexComma = line.indexOf("\",", indexQuote);
                                if (indexComma != -1) {
                                    String data = line.substring(indexQuote, indexComma);
                                    indexComma += 2;
                                    line = line.substring(indexComma);
                                    items.add(data);
                                } else {
                                    int indexEndQuote = line.indexOf("\"", indexQuote);
                                    if (indexEndQuote != -1) {
                                        String data = line.substring(indexQuote, indexEndQuote);
                                        // Text after the closing quote of the last field is
                                        // dropped.
                                        items.add(data);
                                    } else {
                                        String description = "";
                                        if (items.size() > 0) {
                                            String code = (String) items.get(0);
                                            description = code;

                                        }
                                        description = "Found a opening quote, but not ending quote, item code " + description;
                                        System.out.println(description);
                                        System.out.println(text);
                                        throw new IOException(description);
                                    }
                                    line = null;
                                }
                            } else {
                                String data = line.substring(0, indexComma);
                                line = line.substring(indexComma + 1);
                                items.add(data);
                            }
                        }
                        if (!items.isEmpty()) {
                            lines.add(items);
                        }
                    }
                }
                System.out.println("parse complete ");
                return lines;
            }
        }

        /**
         * CSV variant for a customer sale paid entirely in cash: one row per item and per tax,
         * each carrying the invoice number, the cash account and the distribution count, and every
         * tender added to the summary. Sales with any non-cash tender only get their customer row.
         * Returns false when any check fails.
         */
        public boolean createCustomerCashSaleLines(Transaction transaction, String cashLiabilityAccount, StringBuilder invoiceLines, StringBuilder orderLines, StringBuilder lineLines, SalesSummary salesSummary) {

            boolean retval = true;
            try {
                DecimalFormat df = new DecimalFormat("######0.00");

                String taxCode = null;
                String till = transaction.till;
                int tillSequence = transaction.sequence;
                Customer customer = core.getCustomerByCode(transaction.customerCode);
                long invoiceNumber = transaction.invoice;

                String customerCode = customer.code;
                customerCode = Utility.translateSpecial(customerCode);
                if (alwaysAddCustomer || transaction.addedByPOS || transaction.changedByPOS) {
                    createNewCustomerLines(customer, orderLines, lineLines, transaction);
                } else {
                    // An unknown customer is written out, which also appends its code to
                    // customerCodes.
                    if (!isGoodCustomer(customerCode, " on invoice " + invoiceNumber)) {
                        createNewCustomerLines(customer, orderLines, lineLines, transaction);
                    }
                }

                GregorianCalendar date = new GregorianCalendar();
                date.setTime(transaction.dateInvoiced);

                ArrayList tendering = transaction.tendering;

                if (isCashSale(tendering)) {
                    ArrayList taxes = transaction.taxes;
                    int taxesSize = taxes.size();


                    ArrayList lineItems = transaction.lineItems;
                    int lineItemSize = lineItems.size();

                    int numberDistributions = taxesSize + lineItemSize;

                    // check cash account
                    if (!isGoodGl(cashLiabilityAccount, "Cash account for cash sale for customer " + customerCode)) {
                        retval = false;
                    }
                    for (int i = 0; i < lineItemSize; i++) {
                        LineItem lineItem = (LineItem) lineItems.get(i);
                        Item item = core.getItemByCode(lineItem.itemId);
                        ItemNode node = new ItemNode(date, Utility.translateSpecial(lineItem.itemId), Utility.translateSpecial(item.description), lineItem.quantity, lineItem.total, Utility.translateSpecial(lineItem.glSalesAccount), lineItem.taxable, Utility.translateSpecial(lineItem.serialNumber), lineItem.vatTax1, lineItem.vatTax2, Utility.translateSpecial(lineItem.itemType));

                        // Tax type 1 marks taxable items and 25 the others, as in the invoice
                        // builders.
                        int nTax = (node.taxable) ? 1 : 25;

                        // Only the first line's tax code is taken and checked; it fills the tax
                        // code column of each tax row.
                        if (taxCode == null) {
                            taxCode = lineItem.taxCode;
                            // check the tax code of the first line item
                            if (!isGoodTaxCode(taxCode, "Tax Code for customer cash sale " + customerCode)) {
                                retval = false;
                            }
                        }
                        // check GL account for item
                        if (!isGoodGl(node.salesAccount, "Sales account for item " + node.name)) {
                            retval = false;
                        }
                        String str = ",\"" + customerCode + "\",";
                        str += invoiceNumber + ",";
                        str += dateFormat.format(node.date.getTime()) + ",";
                        str += ",";
                        str += cashLiabilityAccount + ",";
                        str += ",";
                        str += numberDistributions + ",,";
                        str += node.quantity + ",";

                        str += "\"" + node.name + "\",";
                        str += "\"" + node.serialNumber + "\",";
                        str += "\"" + node.description + "\",";

                        str += node.salesAccount + ",";

                        str += nTax + ",";
                        str += df.format(node.total * -1) + ",";
                        str += ",";
                        str += invoiceNumber;
                        str += "\n";
                        invoiceLines.append(str);
                    }


                    // for each tax
                    List dtenders = tendering;
                    for (int i = 0; i < taxesSize; i++) {
                        Taxes tax = (Taxes) taxes.get(i);

                        TaxNode node = new TaxNode(date, tax.authority, tax.amount, tax.glAccountNumber);

                        if (!isGoodGl(node.glAccount, "On sales tax code " + node.code)) {
                            retval = false;
                        }

                        if (!isGoodTaxAuthCode(node.code, "Tax Authority for cash sale for customer " + customerCode)) {
                            retval = false;
                        }

                        String str = ",\"" + customerCode + "\",";
                        str += invoiceNumber + ",";
                        str += dateFormat.format(node.date.getTime()) + ",";
                        str += ",";
                        str += cashLiabilityAccount + ",";
                        str += taxCode + ",";
                        str += numberDistributions + ",";
                        str += ",,,,,";
                        str += node.glAccount + ",";
                        str += "1,";
                        str += df.format(node.total * -1) + ",";
                        str += node.code + ",";
                        str += invoiceNumber;
                        str += "\n";

                        invoiceLines.append(str);
                    }
                    int dtenderingSize = dtenders.size();
                    for (int i = 0; i < dtenderingSize; i++) {
                        Tender tender = (Tender) dtenders.get(i);
                        TenderNode node = new TenderNode(date, Utility.translateSpecial(tender.code), tender.amount, Utility.translateSpecial(tender.glAccountNumber), Utility.translateSpecial(tender.description));
                        salesSummary.addTenderNode(node);

                    }

                }
            } catch (Exception e) {
                handleException(e);
            }
            return retval;
        }

        /**
         * XML variant of createCustomerCashSaleLines: a sale paid entirely in cash becomes one
         * receipt with a distribution per item and per tax, and its tenders go to the summary.
         * Unlike the CSV variant, an unknown customer fails the check instead of being written
         * out. Returns false when any check fails.
         */
        public boolean createCustomerCashSaleLinesXML(Transaction transaction, String cashLiabilityAccount, StringBuilder invoiceLines, StringBuilder orderLines, StringBuilder lineLines, SalesSummary salesSummary) {
            boolean retval = true;
            try {
                DecimalFormat df = new DecimalFormat("######0.00");

                String taxCode = null;
                String till = transaction.till;
                int tillSequence = transaction.sequence;
                Customer customer = core.getCustomerByCode(transaction.customerCode);
                long invoiceNumber = transaction.invoice;

                String customerCode = customer.code;
                customerCode = Utility.translateSpecial(customerCode);
                if (alwaysAddCustomer || transaction.addedByPOS || transaction.changedByPOS) {
                    createNewCustomerLines(customer, orderLines, lineLines, transaction);
                } else {
                    // an unknown customer marks the sale as not good
                    if (!isGoodCustomer(customerCode, " on invoice  " + invoiceNumber)) {
                        retval = false;
                    }

                }


                GregorianCalendar date = new GregorianCalendar();
                date.setTime(transaction.dateInvoiced);


                ArrayList tendering = transaction.tendering;

                if (isCashSale(tendering)) {
                    ArrayList taxes = transaction.taxes;
                    int taxesSize = taxes.size();


                    ArrayList lineItems = transaction.lineItems;
                    int lineItemSize = lineItems.size();

                    int numberDistributions = taxesSize + lineItemSize;

                    // Only get the tax code if it has line items, otherwise is just a tender
                    if (lineItemSize > 0) {
                        // The first line's tax code becomes the receipt's tax code; a sale with no
                        // items leaves it null.
                        LineItem i = (LineItem) lineItems.get(0);
                        taxCode = i.taxCode;
                    }

                    // receipt header
                    String formatAmount = "";
                    // A receipt is written only when there are items or taxes; a sale with neither
                    // still has its tenders added to the summary below.
                    if (numberDistributions > 0) {
                        formatAmount += "<PAW_Receipt xsi:type=\"paw:receipt\">\r\n";

                        formatAmount += "<Deposit_Ticket_ID xsi:type=\"paw:id\"></Deposit_Ticket_ID>\r\n";

                        formatAmount += "<Customer_ID xsi:type=\"paw:id\">" + customerCode + "</Customer_ID>\r\n"; // this is the customer code

                        formatAmount += "<Reference>" + invoiceNumber + "</Reference>\r\n";
                        
                        formatAmount += "<Date xsi:type=\"paw:date\">" + dateFormat.format(date.getTime()) + "</Date>\r\n";

                        formatAmount += "<Payment_Method></Payment_Method>\r\n";

                        formatAmount += "<Cash_Account xsi:type=\"paw:id\">" + cashLiabilityAccount + "</Cash_Account>\r\n";

                        if (!isGoodGl(cashLiabilityAccount, "Cash account for cash sale for customer " + customerCode)) {
                            retval = false;
                        }
                        if (!isGoodTaxCode(taxCode, "Tax Code for customer cash sale " + customerCode)) {
                            retval = false;
                        }
                        
                        formatAmount += "<Sales_Tax_Code xsi:type=\"paw:id\">" + taxCode + "</Sales_Tax_Code>\r\n";
                        
                        formatAmount += "<Number_of_Distributions>" + numberDistributions + "</Number_of_Distributions>\r\n";

                        formatAmount += "<Distributions>\r\n";
                    }

                    for (int i = 0; i < lineItemSize; i++) {
                        LineItem lineItem = (LineItem) lineItems.get(i);
                        Item item = core.getItemByCode(lineItem.itemId);
                        ItemNode node = new ItemNode(date, Utility.translateSpecial(lineItem.itemId), Utility.translateSpecial(item.description), lineItem.quantity, lineItem.total, Utility.translateSpecial(lineItem.glSalesAccount), lineItem.taxable, Utility.translateSpecial(lineItem.serialNumber), lineItem.vatTax1, lineItem.vatTax2, Utility.translateSpecial(lineItem.itemType));

                        int nTax = (node.taxable) ? 1 : 25;

                        if (taxCode == null) {
                            taxCode = lineItem.taxCode;
                        }


                        formatAmount += "<Distribution>\r\n";


                        formatAmount += "<InvoicePaid></InvoicePaid>\r\n";

                        formatAmount += "<Quantity>" + node.quantity + "</Quantity>\r\n";

                        formatAmount += "<Item_ID xsi:type=\"paw:id\">" + node.name + "</Item_ID>\r\n";

                        if (node.serialNumber.length() > 0) {
                            formatAmount += "<Serial_Number>" + node.serialNumber + "</Serial_Number>\r\n";
                        }
                        formatAmount += "<Description>" + node.description + "</Description>\r\n";

                        formatAmount += "<GL_Account xsi:type=\"paw:id\">" + node.salesAccount + "</GL_Account>\r\n";
                        // check GL account for item
                        if (!isGoodGl(node.salesAccount, "Sales account for item " + node.name)) {
                            retval = false;
                        }

                        // Amounts are negated, as in the summary receipt.
                        formatAmount += "<Amount>" + df.format(node.total * -1) + "</Amount>\r\n";

                        formatAmount += "</Distribution>\r\n";

                    }
                    // tenders go to the sales summary
                    List dtenders = tendering;
                    int dtenderingSize = dtenders.size();
                    for (int i = 0; i < dtenderingSize; i++) {
                        Tender tender = (Tender) dtenders.get(i);
                        String code = Utility.translateSpecial(tender.code);

                        double amount = tender.amount;
                        String glAccountNumber = Utility.translateSpecial(tender.glAccountNumber);
                        String description = Utility.translateSpecial(tender.description);
                        TenderNode node = new TenderNode(date, code,  amount, glAccountNumber, description);
                        salesSummary.addTenderNode(node);

                    }
                    // for each tax
                    for (int i = 0; i < taxesSize; i++) {
                        Taxes tax = (Taxes) taxes.get(i);
                        String taxAuthority = Utility.translateSpecial(tax.authority);
                        double taxAmount = tax.amount;
                        String taxGL = Utility.translateSpecial(tax.glAccountNumber);

                        TaxNode node = new TaxNode(date, taxAuthority, taxAmount, taxGL);

                        formatAmount += "<Distribution>\r\n";


                        formatAmount += "<InvoicePaid></InvoicePaid>\r\n";

                        // The tax authority code fills Item_ID as well as Sales_Tax_Authority on
                        // tax distributions.
                        formatAmount += "<Item_ID xsi:type=\"paw:id\">" + node.code + "</Item_ID>\r\n";

                        formatAmount += "<GL_Account xsi:type=\"paw:id\">" + node.glAccount + "</GL_Account>\r\n";
                        // check GL account for the tax
                        if (!isGoodGl(node.glAccount, "On sales tax code " + node.code)) {
                            retval = false;
                        }

                        formatAmount += "<Amount>" + df.format(node.total * -1) + "</Amount>\r\n";

                        if (!isGoodTaxAuthCode(node.code, "Tax Authority for cash sale for customer " + customerCode)) {
                            retval = false;
                        }
                        formatAmount += "<Sales_Tax_Authority>" + node.code + "</Sales_Tax_Authority>\r\n";

                        formatAmount += "</Distribution>\r\n";
                    }

                    if (numberDistributions > 0) {
                        formatAmount += "</Distributions>\r\n";
                        formatAmount += "</PAW_Receipt>\r\n";
                        invoiceLines.append(formatAmount);
                    }
                }
            } catch (Exception e) {
                handleException(e);
            }
            return retval;
        }

        private boolean isCashSale(ArrayList tendering) {
            boolean result = false;
            // true only when there is at least one tender and every tender is a cash sale
            int size = tendering.size();
            // An empty list returns false, and any non-cash tender returns false at once: cash
            // plus charge gives false, cash plus cash gives true.
            for (int i = 0; i < size; i++) {

                Tender tender = (Tender) tendering.get(i);
                if (tender.cashSale == false) {
                    return false;
                }
                result = true;
            }
            return result;
        }

        /**
         * Collects the content of every element whose opening tag starts with "<" plus key,
         * allowing attributes in that tag. The start skips the tag name and the one character
         * after it, so <PO>x</PO> gives x, while an opening tag with attributes leaves them and
         * its closing > in the result. Each search resumes at the previous closing tag.
         */
        public ArrayList getElementListOpen(String key, String content) {
            ArrayList list = new ArrayList();
            int startIndexElement = 0;
            int lastIndexElement = 0;
            boolean isDone = false;
            String elementTag = "<" + key;
            String elementCloseTag = "</" + key + ">";
            while (!isDone) {
                startIndexElement = content.indexOf(elementTag, lastIndexElement);
                lastIndexElement = content.indexOf(elementCloseTag, startIndexElement);

                String result = "";
                if (startIndexElement >= 0 && lastIndexElement > startIndexElement) {
                    result = content.substring(startIndexElement + 1 + elementTag.length(), lastIndexElement);
                    list.add(result);
                } else {
                    isDone = true;
                }
            }
            return list;
        }

        /**
         * Returns the text between the end of the first opening tag for key, which may carry
         * attributes, and the first closing tag: <Item_ID type="x">A1</Item_ID> gives A1. Returns
         * an empty string when either tag is absent or they are out of order.
         */
        public String getElementOpen(String key, String content) {
            String value = "";
            String elementTag = "<" + key;
            String elementCloseTag = "</" + key + ">";
            int openElementIndex = content.indexOf(elementTag);
            if (openElementIndex < 0) {
                value = "";
            } else {

                int closingElementIndex = content.indexOf(elementCloseTag);
                if (closingElementIndex > openElementIndex) {
                    openElementIndex += key.length();
                    int endOpeningTagIndex = content.indexOf(">", openElementIndex);
                    if (endOpeningTagIndex > openElementIndex && endOpeningTagIndex < closingElementIndex) {
                        endOpeningTagIndex++;
                        value = content.substring(endOpeningTagIndex, closingElementIndex);
                    }
                }
            }
            return value;
        }

        /**
         * Accumulates cash sales from many transactions: item, tender and tax nodes are merged
         * with equal existing nodes by adding their amounts. It also keeps the tax code of the
         * first line it sees and the sum of every tender added through add.
         */
        class SalesSummary
        {
            /**
             * The three lists start empty in the constructor and are read directly by the invoice
             * and receipt builders.
             */
            public  ArrayList items = null;
            public  ArrayList tender = null,
                              taxes = null;

            public  String  taxCode = null;
            /**
             * Sum of tender amounts added through add; createCashCustomerInvoiceLines marks its
             * rows booked when this is below 0.0001.
             */
            public  double  cashSalesTenderTotal = 0.0;

            SalesSummary()
            {
                items = new ArrayList();
                tender = new ArrayList();
                taxes = new ArrayList();
            }

            public void setTaxCode(String code)
            {
                taxCode = code;
            }

            /**
             * Each total below adds one field over the matching node list; item totals of 10.00
             * and 5.50 give 15.50.
             */
            public double getItemsTotal()
            {
                int         i,
                            count = items.size();
                ItemNode    node;
                double      total = 0.0;

                for (i = 0; i < count; i++)
                {
                    node = (ItemNode) items.get(i);

                    total += node.total;
                }

                return total;
            }

            /**
             * Sum of item totals for non-taxable nodes only.
             */
            public double getItemsNontaxableTotal()
            {
                int         i,
                            count = items.size();
                ItemNode    node;
                double      total = 0.0;

                for (i = 0; i < count; i++)
                {
                    node = (ItemNode) items.get(i);
                    if (!node.taxable)
                    {
                        total += node.total;
                    }
                }

                return total;
            }

            /**
             * Sum of item totals for taxable nodes only.
             */
            public double getItemsTaxableTotal()
            {
                int         i,
                            count = items.size();
                ItemNode    node;
                double      total = 0.0;

                for (i = 0; i < count; i++)
                {
                    node = (ItemNode) items.get(i);

                    if (node.taxable)
                    {
                        total += node.total;
                    }
                }

                return total;
            }

            /**
             * Sum of the first VAT amount over all item nodes; getVat2Total does the same for the
             * second.
             */
            public double getVat1Total()
            {
                int         i,
                            count = items.size();
                ItemNode    node;
                double      total = 0.0;

                for (i = 0; i < count; i++)
                {
                    node = (ItemNode) items.get(i);
                    total += node.vat1;
                }

                return total;
            }

            public double getVat2Total()
            {
                int         i,
                            count = items.size();
                ItemNode    node;
                double      total = 0.0;

                for (i = 0; i < count; i++)
                {
                    node = (ItemNode) items.get(i);
                    total += node.vat2;
                }

                return total;
            }

            /**
             * Sum of all tender node totals.
             */
            public double getTenderTotal()
            {
                int         i,
                            count = tender.size();
                TenderNode  node;
                double      total = 0.0;

                for (i = 0; i < count; i++)
                {
                    node = (TenderNode) tender.get(i);
                    total += node.total;
                }

                return total;
            }

            /**
             * Sum of all tax node totals.
             */
            public double getTaxTotal()
            {
                int         i,
                            count = taxes.size();
                TaxNode     node;
                double      total = 0.0;

                for (i = 0; i < count; i++)
                {
                    node = (TaxNode) taxes.get(i);
                    total += node.total;
                }

                return total;
            }

            /**
             * Sum of item quantities: lines of 2 and -1 give 1.
             */
            public double getItemsQuantity()
            {
                int         i,
                            count = items.size();
                ItemNode    node;
                double      quantity = 0.0;

                for (i = 0; i < count; i++)
                {
                    node = (ItemNode) items.get(i);
                    quantity += node.quantity;
                }

                return quantity;
            }

            /**
             * Builds an item node for each line as add would, without a suffix and with zero VAT,
             * counts those not found in items, and adds the number of items already held. Each
             * node construction looks up the item and its unit of measure in the core.
             */
            public int getIncludedItemCount(Transaction transaction)
            {   // return number of items to be included in item count for this transaction
                GregorianCalendar   date;
                int                 i,
                                    result = 0,
                                    count;
                LineItem            lineItem;
                Item                item;
                ItemNode            node;
                Timestamp           dateInvoiced;
                String              typMark = "";
                ArrayList           lineItems;

                date = new GregorianCalendar();
                dateInvoiced = transaction.dateInvoiced;
                date.setTime(dateInvoiced);
                lineItems = transaction.lineItems;
                count = lineItems.size();

                for (i = 0; i < count; i++)
                {
                    lineItem = (LineItem) lineItems.get(i);
                    item = core.getItemByCode(lineItem.itemId);
                    typMark = translateSpecial(lineItem.serialNumber);
                    if (typMark == null) typMark = ""; 

                    node = new ItemNode(date,
                            translateSpecial(lineItem.itemId),
                            translateSpecial(item.description),
                            lineItem.quantity,
                            lineItem.total,
                            fixNull(lineItem.glSalesAccount),
                            lineItem.taxable,
                            typMark,
                            0.0,
                            0.0,
                            translateSpecial(lineItem.itemType));
                    if (items.indexOf(node) < 0)
                    {
                        result++;
                    }
                }

                result += getItemCount();
                return result;
            }

            /**
             * Counts distinct sales accounts across the transaction's lines and the held items.
             * Accounts are parsed as integers and any non-numeric account counts as 0, so 4000,
             * 4000 and Sales give two accounts.
             */
            public int getIncludedAccountCount(Transaction transaction)
            {   // return number of distinct sales accounts in this transaction and the summarized items
                Timestamp           dateInvoiced;
                int                 i,
                                    count;
                LineItem            lineItem;
                ItemNode        itemNode;
                Hashtable           accounts = new Hashtable();
                Integer             itemSalesAccount;
                ArrayList           lineItems;

                dateInvoiced = transaction.dateInvoiced;

                lineItems = transaction.lineItems;
                count = lineItems.size();

                for (i = 0; i < count; i++)
                {
                    lineItem = (LineItem) lineItems.get(i);
                    try
                    {
                        itemSalesAccount = new Integer(fixNull(lineItem.glSalesAccount));
                    }
                    catch (NumberFormatException e)
                    {
                        itemSalesAccount = new Integer(0);
                    }
                    accounts.put(itemSalesAccount, itemSalesAccount);
                }

                count = items.size();
                for (i = 0; i < count; i++)
                {
                    itemNode = (ItemNode) items.get(i);
                    try
                    {
                        itemSalesAccount = new Integer(fixNull(itemNode.salesAccount));
                    }
                    catch (NumberFormatException e)
                    {
                        itemSalesAccount = new Integer(0);
                    }
                    accounts.put(itemSalesAccount, itemSalesAccount);
                }

                return accounts.size();
            }

            /**
             * The three counts below are read after the zero cleanup to size invoices and
             * receipts.
             */
            public int getItemCount()
            {
                return items.size();
            }

            public int getTenderCount()
            {
                return tender.size();
            }

            public int getTaxesCount()
            {
                return taxes.size();
            }

            /**
             * Drops nodes whose quantity and total both lie within 0.001 of zero; walking
             * backwards keeps the indexes of nodes not yet visited unchanged after a removal.
             */
            public void removeZeroItems()
            {
                ItemNode    node;
                for (int i = items.size()-1; i > -1 ; i--)
                {
                    node = (ItemNode) items.get(i);
                    if ((isZero(node.quantity)) && (isZero(node.total)))
                    {
                        items.remove(node);
                    }
                }
            }

            /**
             * A zero-quantity node with a value is set to quantity 1 (or -1 for a negative value)
             * and a companion node of the opposite quantity and zero total is appended: 12.00 at
             * quantity 0 becomes 1 at 12.00 plus -1 at 0.00. Appended nodes lie past the starting
             * index and are not visited again.
             */
            public void fixZeroQuantityItems()
            {   // adds +1 and -1 item to create positive item quantities

                ItemNode    node,
                            node2;
                for (int i = items.size()-1; i > -1 ; i--)
                {
                    node = (ItemNode) items.get(i);
                    if ((isZero(node.quantity)) && (node.total > 0.001))
                    {
                        node2 = new ItemNode(node.date, node.name, node.description, -1.0, 0.0, node.salesAccount, node.taxable, node.serialNumber, node.vat1, node.vat2, node.itemType);
                        node2.vatCode = node.vatCode;
                        node.quantity = 1.0;
                        items.set(i, node);
                        items.add(node2);
                    }
                    if ((isZero(node.quantity)) && (node.total < -0.001))
                    {
                        node2 = new ItemNode(node.date, node.name, node.description, 1.0, 0.0, node.salesAccount, node.taxable, node.serialNumber, node.vat1, node.vat2, node.itemType);
                        node2.vatCode = node.vatCode;
                        node.quantity = -1.0;
                        items.set(i, node);
                        items.add(node2);
                    }
                }
            }

            /**
             * Drops tax nodes whose total lies within 0.001 of zero.
             */
            public void removeZeroTaxes()
            {
                TaxNode    node;
                for (int i = taxes.size()-1; i > -1 ; i--)
                {
                    node = (TaxNode) taxes.get(i);
                    if ((isZero(node.total)))
                {
                        taxes.remove(node);
                    }
                }
            }
            
            /**
             * Two item nodes may merge when both totals are negative, or when their combined
             * quantity times their combined total is not negative. Quantities 2 and 1 with totals
             * 10 and 5 give 3 times 15, so they merge; a new node of 1 at 10 against a held node
             * of -2 at -5 gives -1 times 5, so they stay apart.
             */
            public boolean isSameSign(ItemNode item1, ItemNode item2)
            {
                boolean  result = false;

                if (item1.total < -0.0001 && item2.total < -0.001)
                {
                    result = true;
                }
                else if ((item2.quantity + item1.quantity) * (item2.total + item1.total) >= 0.0)
                {
                    result = true;
                }

                return result;
            }
            
            /**
             * Adds the node's amounts to the first held node that is equal and of compatible sign,
             * or appends it as a new line.
             */
            public void addItemNode(ItemNode itemNode)
            {
                ItemNode    item;
                int         i,
                            count = items.size();
                boolean     merged = false;

                for (i = 0; i < count; i++)
                {
                    item = (ItemNode) items.get(i);
                    if (item.equals(itemNode) && isSameSign(itemNode, item))
                    {
                        item.add(itemNode);
                        merged = true;
                        break;
                    }
                }

                if (!merged)
                {
                    items.add(itemNode);
                }
            }

            /**
             * Merges into the first equal tender node, or appends.
             */
            public void addTenderNode(TenderNode tenderNode)
            {
                TenderNode  node;
                int         i,
                            count = tender.size();
                boolean     merged = false;

                for (i = 0; i < count; i++)
                {
                    node = (TenderNode) tender.get(i);
                    if (node.equals(tenderNode))
                    {
                        node.add(tenderNode);
                        merged = true;
                        break;
                    }
                }

                if (!merged)
                {
                    tender.add(tenderNode);
                }
            }

            /**
             * Merges into the first tax node with the same authority, or appends.
             */
            private void addTaxNode(TaxNode taxNode)
            {
                TaxNode    tax;
                int         i,
                            count = taxes.size();
                boolean     merged = false;

                for (i = 0; i < count; i++)
                {
                    tax = (TaxNode) taxes.get(i);
                    if (tax.equals(taxNode))
                    {
                        tax.add(taxNode);
                        merged = true;
                        break;
                    }
                }

                if (!merged)
                {
                    taxes.add(taxNode);
                }
            }

            /**
             * Null becomes an empty string; other text is returned unchanged.
             */
            public String fixNull(String in)
            {
                if (in == null)
                {
                    return "";
                }

                return in;
            }

            /**
             * Decodes the five named XML entities and one numeric character reference. Only the
             * first &# reference found is decoded, though every occurrence of that same reference
             * is replaced: "A&#39;s" becomes "A's". Null becomes an empty string.
             */
            public String translateSpecial(String in)
            {   
				String  entity,
                        result;
				int     startIdx,
                        endIdx;

				if (in == null)
                {
                    return "";
                }
                result = in.replaceAll("&lt;", "<");
				result = result.replaceAll("&gt;", ">");
				result = result.replaceAll("&apos;", "'");
				result = result.replaceAll("&quot;", "\"");
				// &amp; must be decoded last. Otherwise text such as "&amp;lt;" would decode twice
				// into "<" instead of "&lt;".
				result = result.replaceAll("&amp;", "&");
			
				// The numeric reference ends at the next semicolon, character code 59; its digits
				// are parsed as a decimal number, so a non-decimal reference throws
				// NumberFormatException to the caller.
				startIdx = result.indexOf("&#");
				if ((startIdx > -1) && (result.length() > 4))
				{
						endIdx = result.indexOf(59, startIdx);
						if ((endIdx > -1) && (endIdx < result.length()))
						{
								entity = result.substring(startIdx+2, endIdx);
								result = result.replace("&#"+entity+";", "" + ((char) new Integer(entity).intValue()));
						}
				}

				return result;
			}

            /**
             * The add overloads all end in the four-argument form, filling in no suffix, the
             * transaction's invoice date or no item definition table as needed.
             */
            public void add(Transaction transaction)
            {
                add(transaction, (String)null);
            }

            public void add(Transaction transaction, Hashtable itemDefinitions)
            {
                add(transaction, null, transaction.dateInvoiced, itemDefinitions);
            }

            public void add(Transaction transaction, String suffix)
            {
                add(transaction, suffix, transaction.dateInvoiced);
            }

            public void add(Transaction transaction, String suffix, Date date)
            {
                add(transaction, suffix, date, null);
            }

            /**
             * Merges a cash sale into the summary; a sale with any non-cash tender is ignored.
             * Each line becomes an item node dated by date, with suffix appended to its sales
             * account and the line's tax code as VAT code; tenders are merged and summed into
             * cashSalesTenderTotal, and taxes merged by authority. With itemDefinitions given, an
             * Item per line is stored by code for upload.
             */
            public void add(Transaction transaction, String suffix, Date date, Hashtable itemDefinitions)
            {
                ItemNode    itemNode;
                Tender      tender;
                TenderNode  tenderNode;
                Taxes       taxes;
                TaxNode     taxNode;
                int         i,
                            count = 0;
                ArrayList   tendering;
                ArrayList   taxes1;
                ArrayList   lineItems;
                LineItem    lineItem;
                Item        item;
                Item        itemDefForList;
                String      itemDescription = "";
                GregorianCalendar    fDate;
                String              typMark = "";

                fDate = new GregorianCalendar();
                fDate.setTime(date);
                tendering = transaction.tendering;
                if (isCashSale(tendering))  // no charge sale...
                {
                    lineItems = transaction.lineItems;
                    count = lineItems.size();
                    for (i = 0; i < count; i++)
                    {
                        lineItem = (LineItem) lineItems.get(i);
                        if (taxCode == null || taxCode.length() == 0)
                        {   // get tax code from 1st line item
                            setTaxCode(translateSpecial(lineItem.taxCode).trim());
                        }

                        // An item the core cannot find gets an empty description.
                        item = core.getItemByCode(lineItem.itemId);
                        if (item != null)
                        {
                            itemDescription = item.description;
                        }
                        else
                        {
                            itemDescription = "";
                        }

                    typMark = translateSpecial(lineItem.serialNumber);
                    if (typMark == null) typMark = ""; 
                        
                        boolean isGroupLocal = lineItem.isGroup;
                        String itemSalesAccountLocal = lineItem.glSalesAccount;
                        if (suffix != null) 
                            itemSalesAccountLocal = itemSalesAccountLocal + suffix;
                        
                        // Group lines use the constructor that records isGroup and leaves itemType
                        // empty; other lines keep their item type.
                        if (isGroupLocal) {
                            itemNode = new ItemNode(fDate, 
                                translateSpecial(lineItem.itemId),
                                translateSpecial(itemDescription),
                                lineItem.quantity,
                                lineItem.total,
                                translateSpecial(itemSalesAccountLocal),
                                lineItem.taxable,
                                typMark,
                                lineItem.vatTax1,
                                lineItem.vatTax2,
                                isGroupLocal);
                            itemNode.vatCode = translateSpecial(lineItem.taxCode);
                        } else {
                        // pass the item type to the item node
                            itemNode = new ItemNode(fDate, 
                                translateSpecial(lineItem.itemId),
                                translateSpecial(itemDescription),
                                lineItem.quantity,
                                lineItem.total,
                                translateSpecial(itemSalesAccountLocal),
                                lineItem.taxable,
                                typMark,
                                lineItem.vatTax1,
                                lineItem.vatTax2,
                                    translateSpecial(lineItem.itemType));
                            itemNode.vatCode = translateSpecial(lineItem.taxCode);
                        }
                        double getItemTotal = itemNode.total;
                        itemNode.isStock = lineItem.isStock;
                        addItemNode(itemNode);
                        
                        if (itemDefinitions != null)
                        {   // add item definition(s) to list so they can be uploaded also
                            itemDefForList = new Item();
                            itemDefForList.code = itemNode.name;
                            itemDefForList.description = itemNode.description;
                            itemDefForList.accountingCode = itemNode.salesAccount;
                            itemDefForList.price = lineItem.price;
                            itemDefForList.vatCode = itemNode.vatCode;
                            itemDefForList.isStock = itemNode.isStock;
                            itemDefForList.type = lineItem.itemType;
                            itemDefForList.choiceGroup = lineItem.choiceGroup;
                            itemDefinitions.put(itemDefForList.code, itemDefForList);
                        }

                        if (taxCode == null)
                        {   // get tax code from line items
                            // Reached when the first line's tax code was null, so the raw code of
                            // a later line is taken.
                            setTaxCode(lineItem.taxCode);
                        }
                    }
                    

                    count = tendering.size();
                    for (i = 0; i < count; i++)
                    {
                        tender = (Tender) tendering.get(i);
                        tenderNode = new TenderNode(fDate,
                            tender.code,
                            tender.amount,
                            tender.glAccountNumber,
                            translateSpecial(tender.description));

                        double getTotal = tenderNode.total;
                        addTenderNode(tenderNode);
                        
                        // Only tenders of cash sales reach this total.
                        cashSalesTenderTotal += tenderNode.total;
                    }

                    taxes1 = transaction.taxes;
                    count = taxes1.size();

                    for (i = 0; i < count; i++)
                    {

                        taxes = (Taxes) taxes1.get(i);

                        taxNode = new TaxNode(fDate,
                            translateSpecial(taxes.authority),
                            taxes.amount,
                            fixNull(taxes.glAccountNumber));
                        addTaxNode(taxNode);
                        double getTotal = taxNode.total;
                    }
                }
            }

            public void addZeroTax()
            {
            }
            
            /**
             * True for values strictly between -0.001 and 0.001: 0.0009 counts as zero, 0.001 does
             * not.
             */
            public boolean isZero(double value)
            {
                if ((value < 0.001) && (value > -0.001))
                            {
                    return true;
                }
                return false;
            }


        }

        /**
         * One merged sale line. The name is the core item's name for the code, a blank sales
         * account falls back to the default sales account, and setUnitOfMesure converts a line
         * sold by a unit of measure into its stocking item.
         */
        public class ItemNode
        {
            public String   name;
            public String   code;
            public String   description;
            public double   quantity;       
            public double   total;
            public double   vat1;
            public double   vat2;
            public String   salesAccount;
            public GregorianCalendar    date;
            public boolean  taxable;
            public String   itemType;
            public String   serialNumber;
            public boolean  isGroup;
            public String   vatCode;        
            public boolean  isStock;        

            public ItemNode(GregorianCalendar date,
                            String code,
                            String description,
                            double quantity,
                            double total,
                            String salesAccount,
                            boolean taxable,
                            String serialNumber,
                            double vat1,
                            double vat2,
                            String itemType)
            {
                // name is the accounting-side item ID that getItems stores as the item's name;
                // exports write it as Item_ID.
                this.name = ZenveRelPTIntegrator.this.core.getItemByCode(code).name;
                this.code = code;
                this.description = description;
                this.quantity = quantity;
                this.total = total;
                this.vat1 = vat1;
                this.vat2 = vat2;
                if (salesAccount == null || salesAccount.isEmpty())
                    this.salesAccount = defaultItemSalesAccount;
                else 
                    this.salesAccount = salesAccount;
                this.date = date;
                this.taxable = taxable;
                this.itemType = itemType;               
                if(serialNumber != null)
                {
                    this.serialNumber = serialNumber;
                }
                else
                {
                    this.serialNumber = "";
                }
                this.isGroup = false;
                this.vatCode = "";
                setUnitOfMesure();         
            }

            /**
             * Constructor for group lines: the item type is left empty and isGroup comes from the
             * argument.
             */
            public ItemNode(GregorianCalendar date,
                            String code,
                            String description,
                            double quantity,
                            double total,
                            String salesAccount,
                            boolean taxable,
                            String serialNumber,
                            double vat1,
                            double vat2,
                            boolean isGroup)
            {
                this.name = ZenveRelPTIntegrator.this.core.getItemByCode(code).name;
                this.code = code;
                this.vat1 = vat1;
                this.vat2 = vat2;
                this.description = description;
                this.quantity = quantity;
                this.total = total;
                if (salesAccount == null || salesAccount.isEmpty())
                    this.salesAccount = defaultItemSalesAccount;
                else 
                    this.salesAccount = salesAccount;
                this.date = date;
                this.taxable = taxable;
                
                if(serialNumber != null)
                {
                    this.serialNumber = serialNumber;
                }
                else
                {
                    this.serialNumber = "";
                }
                this.isGroup = isGroup;
                this.itemType = "";
                this.vatCode = "";
                setUnitOfMesure();         
            }

            /**
             * Lines are equal when name, sales account, calendar day, taxable flag, serial number,
             * group flag and VAT code match, text compared ignoring case; quantity and total are
             * what merging adds up.
             */
            public boolean equals(ItemNode item)
            {
                return ((item.name.compareToIgnoreCase(name) == 0) &&
                       (item.salesAccount.compareToIgnoreCase(salesAccount) == 0) &&
                       (item.date.get(Calendar.YEAR) == date.get(Calendar.YEAR)) &&
                       (item.date.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)) &&
                       (item.taxable == taxable) &&
                       (item.serialNumber.compareToIgnoreCase(serialNumber) == 0) && 
                       (item.isGroup == isGroup) &&
                       (item.vatCode.compareToIgnoreCase(vatCode) == 0)
                       );
            }

            /**
             * Merging adds quantity, total and both VAT amounts.
             */
            public void add(ItemNode item)
            {
                quantity += item.quantity;
                total += item.total;
                vat1 += item.vat1;
                vat2 += item.vat2;
            }
            
            /**
             * When the item has a unit of measure with a code and a quantity above 0.0001 whose
             * stocking item exists, the node switches to that stocking item and multiplies its
             * quantity: 2 cases of 12 become 24 units. The total is left as it was, so the line's
             * value does not change.
             */
            private void setUnitOfMesure()
            {
                Item        unitOfMesureItem = null;
                UnitOfMeasure unitOfMesure = core.getUnitOfMeasure(code);

                if (unitOfMesure == null || unitOfMesure.code.isEmpty() || unitOfMesure.quantity <= 0.0001)
                    return;

                unitOfMesureItem = ZenveRelPTIntegrator.this.core.getItemByCode(unitOfMesure.stockingItem);
                
                if (unitOfMesureItem != null)
                {
                    code = unitOfMesureItem.code;
                    name = unitOfMesureItem.name;
                    quantity *= unitOfMesure.quantity;
                    quantity = roundDoubleToFourPlaces(quantity);
                    isStock = unitOfMesureItem.isStock;
                    salesAccount = unitOfMesureItem.salesAccount;
                    itemType = unitOfMesureItem.type;
                }
            }

        }
    }

    /**
     * Runs on the timer thread every autoUpdateInterval: imports items changed since the last
     * successful run, then customers, then posts each reset the core has not sent to accounting.
     * Each import step skips itself while the same action is already running.
     */
    private class AutoUpdateTimer extends TimerTask
    {
        public void run()
        {
            String  action;
            Timestamp lastTimestamp,
                      toDate;

            if ((companyPath == null) || (companyPath.isEmpty()) || (core.isBlockLogin()))
            {   // no company path set or logins are blocked; return...
                return;
            }

            // load all inventory records updated since last import
            action = "IMPORT_INVENTORY";
            if (requestsInProgress.get(action) == null)
            {
                requestsInProgress.put(action, true);
                // The range runs from the last successful import to now; with no saved time both
                // ends are the current time.
                lastTimestamp = (Timestamp) lastUpdatedTimestampsByAction.get(action);
                if (lastTimestamp == null)
                {
                    lastTimestamp = new Timestamp(System.currentTimeMillis());
                }
                toDate = new Timestamp(System.currentTimeMillis());

                if (getItems(lastTimestamp, toDate))
                {
                    // The new start is taken after the import finishes and saved to disk at once,
                    // so it survives a restart.
                    lastUpdatedTimestampsByAction.put(action, new Timestamp(System.currentTimeMillis()));
                    saveLiveInvoicesInfo();
                }
                requestsInProgress.remove(action);
            }
            
             // Automatically import customers in background
             action = "IMPORT_CUSTOMERS";
             if (requestsInProgress.get(action) == null)
             {
                 requestsInProgress.put(action, true);

                 lastTimestamp = (Timestamp) lastUpdatedTimestampsByAction.get(action);
                 if (lastTimestamp == null)
                 {
                     lastTimestamp = new Timestamp(System.currentTimeMillis());
                 }
                 if (getCustomers(lastTimestamp, new Timestamp(System.currentTimeMillis())))
                 {
                     lastUpdatedTimestampsByAction.put(action, new Timestamp(System.currentTimeMillis()));
                     saveLiveInvoicesInfo();
                 }
                 requestsInProgress.remove(action);
             }
           
                    // export resets not yet sent to accounting
                    POSDataContainer resets = core.getResets();
                    // Each reset not yet sent is exported with sendHidden true; exportSales
                    // returns false without work while another sales export runs, and the reset is
                    // tried again on the next run.
                    int count = resets.size();
                    Reset reset;
                    for (int i = 0; i < count; i++)
                    {
                        reset = (Reset) resets.get(i);
                        if (!reset.sentToAccounting)
                        {
                            exportSales(reset.sequence, reset.till, true);
                        }
                    }
        }
    }

    /**
     * A running invoice for one till, collecting the lines of live orders; toXml writes it for the
     * ImportLiveSales request.
     */
    class LiveInvoice
    {
        String invoiceRefNum,
               customerRef,
               note;
        Timestamp date;
        
        Vector liveLineItems = new Vector();
        
        /**
         * Each line is converted into the stocking item's units when it has a unit of measure.
         */
        private void addLineItem(LineItem lineItem)
        {
            LiveLineItem liveItem = new LiveLineItem(lineItem);
            liveLineItems.add(liveItem);
        }
        
        /**
         * Writes the header fields and one LiveLineItem element per line, in the order the lines
         * were added.
         */
        String toXml()
        {
            String response ="";
            int count;
            
            response += "<LiveInvoice>";
            response += "<InvoiceRefNum>" + invoiceRefNum + "</InvoiceRefNum>";
            // The date is written in Timestamp.toString form.
            response += "<Date>" + date + "</Date>";
            response += "<Note>" + note + "</Note>";
            response += "<CustomerRef>" + customerRef + "</CustomerRef>";
            response += "<LineItemsList>";
            
            count = liveLineItems.size();
            for (int i = 0; i < count; i++)
            {
                response += ((LiveLineItem) liveLineItems.get(i)).toXml();
            }
            response += "</LineItemsList>";
            response += "</LiveInvoice>";
            
            return response;
        }        
    }

	/**
	 * Persistent record of a live invoice for one till and sequence, written to
	 * LiveAccountingInfoPt.xml by saveLiveInvoicesInfo when it has a transaction ID.
	 */
	class LiveInvoiceInfo
	{
		String txnId="";
		String editSequence;
		int sequence=1;

		String till;
		ArrayList lineItems;

		/**
		 * Builds a record for a till and sequence before any transaction ID is known.
		 */
		LiveInvoiceInfo(String tillIn, int seq)
		{
			till=tillIn;
			sequence=seq;
		}

		/**
		 * Reads a record from one LiveInvoiceInfo element of the saved file.
		 */
		LiveInvoiceInfo(String xmlStr)
		{
			till=Utility.getElement("Till", xmlStr);
			txnId=Utility.getElement("TxnId", xmlStr);
			editSequence=Utility.getElement("EditSequence", xmlStr);
			sequence=Utility.getIntElement("Sequence", xmlStr);
		}

		/**
		 * Till and sequence joined without a separator: T1 and 42 give T142.
		 */
		String getRefNumber()
		{
			return till+sequence;
		}

		/**
		 * Writes the record in the layout the XML constructor reads back.
		 */
		String toXML()
		{
			String ret;
			ret="        <LiveInvoiceInfo>\r\n";
			ret+="            <TxnId>"+txnId+"</TxnId>\r\n";
			ret+="            <EditSequence>"+editSequence+"</EditSequence>\r\n";
			ret+="            <Sequence>"+sequence+"</Sequence>\r\n";
			ret+="            <Till>"+till+"</Till>\r\n";
			ret+="        </LiveInvoiceInfo>\r\n";
			return ret;
		}
	}

	/**
	 * One line of a live invoice, carrying the accounting reference, description, amount, price
	 * and quantity.
	 */
	class LiveLineItem
	{
		String accountingRef;
		String description;
		double amount;
		double price;
		double quantity;

		LiveLineItem(LineItem lineItem)
		{
			amount=lineItem.total;
			price=lineItem.price;
			quantity=lineItem.quantity;

			Item item=core.getItemByCode(lineItem.itemId);
			accountingRef=item.accountingRef;
			description=item.description;
			UnitOfMeasure uom=core.getUnitOfMeasure(item.code);
			// Items sold by a unit of measure are reported in the stocking item's units
			if(uom!=null&&!uom.code.isEmpty()&&uom.quantity>0.0001)
			{
				// The stocking item's reference replaces the item's, the quantity is multiplied by
				// the unit size and the price recomputed from the line total: 30.00 for 2 units of
				// a 12-unit measure gives quantity 24 and price 1.25.
				Item stockItem=core.getItemByCode(uom.stockingItem);
				if(stockItem!=null)
				{
					accountingRef=stockItem.accountingRef;
					quantity*=uom.quantity;
					quantity=roundDoubleToFourPlaces(quantity);
					price=lineItem.total/quantity;
					price=roundDoubleToFourPlaces(price);
				}
			}
		}

		/**
		 * Numbers are written with Double.toString, so 24 appears as 24.0.
		 */
		String toXml()
		{
			return "<LiveLineItem>"+
					"<ItemRef>"+accountingRef+"</ItemRef>"+
					"<Description>"+description+"</Description>"+
					"<Amount>"+amount+"</Amount>"+
					"<Price>"+price+"</Price>"+
					"<Quantity>"+quantity+"</Quantity>"+
					"</LiveLineItem>";
		}

	}
}
