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

/**
 * Sage 50 US integrator that builds an ApRequest XML string for each action and passes it to
 * sendRequest. The adapter address defaults to localhost, port 8890.
 */
public class ZenveRelPTIntegrator implements ServerObject, VallaNorBase
{
    class Response
    {
        String action = "";
        String status = "";
        String statusCode = "";
        String message = "";
        String data = "";
        String requestXml = "";
        String additionalInfo = "";
        boolean ok;

        /**
         * ok is true only when Status is exactly "OK". Line breaks in Message become <br> for the
         * status log.
         */
        Response(String xml)
        {
            action = Utility.getElement("Action", xml);
            status = Utility.getElement("Status", xml);
            statusCode = Utility.getElement("StatusCode", xml);
            message = Utility.getElement("Message", xml).replaceAll("\n", "<br>");
            data = Utility.getElement("Data", xml);
            ok = status.equals("OK");
        }

        /**
         * Responses built with this constructor keep ok at its default false, so callers always
         * treat them as failures.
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

    private int port = 8890;
    private String host = "localhost";
    private ServerCore core;
    private String zenverelPath;
    private boolean debug;
    private VallaNorLogger logger;
    private Hashtable emailedErrors = new Hashtable();
    private String userName;
    private String userPassword;
	private String companyPath = "";
	private String odbcPassword;
    private Vector companyInfoList = null;
    private boolean allowItemPriceUpdate = true;
    private String site = "";
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
    private SimpleDateFormat utcDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private Hashtable requestsInProgress = new Hashtable();
    /**
     * This is in milliseconds, while the AutoUpdateInterval parameter is in minutes, so 60000 is
     * one minute.
     */
    private long autoUpdateInterval = 60000;
    private boolean liveAccounting = false;
    private boolean summarizeAllCashSales = false;
    private Hashtable liveInvoiceInfoHashtable = new Hashtable();
    private Hashtable lastUpdatedTimestampsByAction = new Hashtable();
    /**
     * 900000 ms is 15 minutes.
     */
    private int connectionTimeout = 900000;
    private boolean adapterConfigCreated = false;
	private IntegratorStatusLogger statusLogger;
	private Timer autoUpdateTimer;
	private PtHandler ptHandler;
	
	
    @Override
    public void initialize(ServerCore core, Hashtable parameters)
    {
        this.core = core;
		zenverelPath = System.getProperty("user.dir") + System.getProperty("file.separator");
		logger = VallaNorLogger.getInstance(getApVersion());
		// statusLogger and ptHandler must exist before updateParameters, which sets the action log
		// limit, writes warnings through output and fills ptHandler's accounts.
		statusLogger = new IntegratorStatusLogger(core);
		ptHandler = new PtHandler();
		
        // With UTC set, the Z in the pattern renders as +0000.
        utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        updateParameters(parameters);
        core.setIntegratorHandler(this);
        
		loadLiveInvoicesInfo();
        getCompanyInfoList();
		// liveAccounting is known only after updateParameters has run.
		if(liveAccounting)
        {
            exportLiveAccountingUpdate();
        }
        core.input("Sage 50 US (Peachtree) Integrator Started");
    }

    @Override
    public void updateParameters(Hashtable parameters)
    {
        try
        {
          	String value = (String)parameters.get("ActionLogLimit");
			if(value != null)
			{
				try
				{
					// A non-numeric limit only logs a warning, and the previous limit stays.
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
            value = (String)parameters.get("UpdateItemPrices");
            if(value == null || value.length() == 0)
            {
                allowItemPriceUpdate = true;
            }
            else
            {
                // A missing or empty value means true. Otherwise anything but "true" in any case
                // gives false.
                allowItemPriceUpdate = Boolean.parseBoolean(value);
            }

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
			
			value = (String)parameters.get("PtAdapterHost");
            if(value != null)
            {
				if ( value.length() > 0)
				{
					host = value;
				}
			}
			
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
            host = (String)parameters.get("Hostname");
            if(host == null || host.length() == 0)
            {
                output("Setting Parameters", "Warning", "", "ZenveRelPTIntegrator: Sage 50 Hostname not set");
            }
            value = (String)parameters.get("Port");
            if(value != null && !value.isEmpty())
            {
                try
                {
                    // A non-numeric port is printed, and the previous port, 8890 by default,
                    // stays.
                    port = Integer.valueOf(value);
                }
                catch(Exception x)
                {
                    x.printStackTrace();
                }
            }

            value = (String)parameters.get("AutoUpdateInterval");
            if(value == null || value.length() == 0)
            {
                output("Setting Parameters", "Warning", "", "ZenveRelPTIntegrator: Sage 50 AutoUpdateInverval not set, setting to 1 minute");
            }
            else
            {
                try
                {
                    // The setting is in minutes: "5" gives 300000 ms. A non-numeric value throws
                    // before any timer change, so the previous interval and timer stay.
                    long interval = Integer.valueOf(value) * 60000;
					// the timer is only restarted when the interval changes or no timer runs yet
					if(autoUpdateInterval != interval || autoUpdateTimer == null)
					{
						autoUpdateInterval = interval;
						
						// Cancelling the old timer first keeps two timers from running
						// AutoUpdateTimer side by side.
						if(autoUpdateTimer != null)
						{
							autoUpdateTimer.cancel();
							autoUpdateTimer.purge();
						}
						autoUpdateTimer = new java.util.Timer();
						// The first run comes 90 seconds after scheduling, then one every
						// autoUpdateInterval ms.
						autoUpdateTimer.schedule(new AutoUpdateTimer(),90000,autoUpdateInterval);
					}
                }
                catch(Exception x)
                {
                    output("Setting Parameters", "Warning", "", "ZenveRelPTIntegrator: Sage 50 AutoUpdateInverval not set, setting to " + (autoUpdateInterval/60000) + " minute");
                }
            }

            value = (String)parameters.get("LiveAccounting");
            if(value != null && !value.isEmpty())
            {
                // Only "true" in any case turns this on, any other non-empty value turns it off,
                // and a missing or empty value keeps the previous setting.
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
                setConfig();
            }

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

    void setConfig()
    {
        {
            // This runs only when Company, UserName and UserPassword are all set.
            // adapterConfigCreated records whether the adapter answered OK.
            String xmlRequest = "<ApRequest><Action>SetConfig</Action><UserName>" + userName + "</UserName>";
				xmlRequest += "<UserPassword>" + userPassword + "</UserPassword>";
            xmlRequest += "<Company>" + companyPath + "</Company>";
            xmlRequest += "<ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";

            xmlRequest += "</ApRequest>";
            Response response = sendRequest(xmlRequest);

			adapterConfigCreated = response.ok;			
        }
    }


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
     * message must not be null, since replaceAll is called on it before any check. The stack trace
     * goes only to the file logger, not to the status log.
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

	@Override
	public boolean importInventory()
    {
        boolean success = false;
        // Only one inventory import runs at a time. An overlapping call returns false at once.
        if(requestsInProgress.get("IMPORT_INVENTORY") == null)
        {
            requestsInProgress.put("IMPORT_INVENTORY", true);
            success = getItems();
            requestsInProgress.remove("IMPORT_INVENTORY");
        }
        return success;
    }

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
     * These five characters are the ones removeIllegalChars strips. A quote or comma inside a
     * field would break the quoted, comma-separated item rows.
     */
    boolean containsIllegalChars(String s)
    {
        return s.contains("\"") || s.contains(",") || s.contains("+") || s.contains("-") || s.contains("$");
    }
    /**
     * Example: A-1,"$2" becomes A12. The backslashes are needed because + and $ are regex
     * metacharacters in replaceAll.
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
    boolean exportItems(POSDataContainer items)
    {

        String importXml;
        {
            Response response;
            StringBuilder itemsXml = new StringBuilder();

            // There is no grouping separator, so a price never puts a comma into the
            // comma-separated row: 1234.5 becomes 1234.50 and 1.23456 becomes 1.2346.
            DecimalFormat priceFormat = new DecimalFormat("####0.00##;-####0.00##"); // ie: not #,##0.00

            int size = items.size();
            for(int i = 0; i < size; i++)
            {
                Item item = (Item)items.get(i);


                String stock = item.isStock ? "1" : "0";
                // items are always exported with the default sales account
                String salesAccount = ptHandler.defaultItemSalesAccount;
                // The flag is written inverted: a taxable item gets 0 and a non-taxable one gets
                // 1.
                String taxable = item.taxable ? "0" : "1";

                // Each row is quoted, comma-separated fields ending in CRLF: code, description,
                // stock flag, alternate description, price, type, sales account, taxable flag,
                // then the code again without removeIllegalChars.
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
            importXml = "<ApRequest><Action>ImportItems</Action><ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";
			importXml += "<DBPassword>" + odbcPassword + "</DBPassword>";
			importXml += "<Company>" + companyPath + "</Company>";
            importXml += "<Site>" + site + "</Site>";
            importXml += "<PtItems>" + itemsXml.toString() + "</PtItems>";

            importXml += "</ApRequest>";
            response = sendRequest(importXml);

            // A successful export is followed by a full inventory import. The return value still
            // reflects only the export.
            if(response.ok)
            {
                importInventory();
            }
            return response.ok;
        }
    }
    @Override
    public boolean exportSales(int sequence, String till, boolean sendHidden)
    {
        boolean success = false;
        // A second call while an export is running returns false without sending.
        if(requestsInProgress.get("EXPORT_SALES") == null)
        {
            requestsInProgress.put("EXPORT_SALES", true);

            // With sendHidden false nothing is sent, true is returned and the sequence is not
            // marked as sent.
            if(sendHidden)
            {
                // an exception thrown before the adapter's response is known returns true
                success = true;
                try
                {
                    boolean noCustomer = false;
					logger.log("getting sales to export...");
					POSDataContainer orders = null;
                    try
                    {
						orders = core.getExportSales(sequence, till);
					}
					catch(Exception x)
					{
						if(x.getMessage().equals("Missing Items or Customers"))
						{
							noCustomer = true;
						}
						else
						{
							noCustomer = false;
						}
                    }
					
                    if(noCustomer)
                    {
                        // The file name joins till and sequence with no separator, e.g. till "2"
                        // and sequence 15 give Missing215.log, the same file read into the
                        // response below.
                        core.input("\nZenveRelPTIntegrator - Missing items/customers, export aborted (see Missing" + till + sequence + ".log file)");
                    }
                    
					String xmlRequest = "<ApRequest>";
					xmlRequest += "<Action>ImportSales</Action><ZenveRelVer>" + core.getVersion() + "</ZenveRelVer><Sequence>" + sequence + "</Sequence><Till>" + till + "</Till>";
					xmlRequest += "<Site>" + site + "</Site>";

                    if(!noCustomer)
                    {
						Hashtable<String, StringBuilder>xmlData = new 	Hashtable<String, StringBuilder>();
                        boolean ptExportSuccess = ptHandler.exportSales(orders, xmlData);
						if(ptExportSuccess)
						{
							// Hashtable enumeration order is unspecified, so the order of these
							// sections in the request is not fixed. Each key becomes the element
							// name around its data.
							for(Enumeration<String> keys = xmlData.keys(); keys.hasMoreElements();)
							{
								String type = keys.nextElement();
								StringBuilder sb = xmlData.get(type);
								System.out.println(sb.toString());
								xmlRequest += "<" + type+ ">" + sb.toString() + "</" + type + ">";
							}
						}
						else {
							String message = "Failed to export Sales for sequence " + sequence + " till " + till;
							core.input(message);
							Response response = new Response("ImportSales", "ERROR", "EXPORT_SALES_ERROR", message, "");
							response.requestXml = xmlRequest;
							response.additionalInfo = ptHandler.salesExportErrors.toString();
                            statusLogger.log(response.action, response.status, response.statusCode, 
								message + "\r\n<br>" + response.additionalInfo.replaceAll("\r\n", "\r\n<br>"));
                            sendEmail(response);
                            // The early return skips the common removal at the end, so the
                            // in-progress flag must be cleared here or every later export would
                            // return false without sending.
                            requestsInProgress.remove("EXPORT_SALES");
                            return false;					
						}

                    }
                    xmlRequest += "</ApRequest>";
                    Response response;
                    if(noCustomer)
                    {
                        // This locally built response is never ok: success becomes false, the
                        // email goes out and the sequence is not marked as sent.
                        response = new Response("EXPORT_SALES", "ERROR", "MISSING_ITEMS","The follwoing items/customers are missing in ZenveRel","");
                        response.requestXml = xmlRequest;
                        response.data = Utility.getXml(zenverelPath + "Missing" + till + sequence + ".log");
                        response.data = response.data.replaceAll("\r\n","<br>");
                    }
                    else
                    {
                        response = sendRequest(xmlRequest);
                    }
                    success = response.ok;
                    // A partial export still voids the live invoice and marks the sequence as sent
                    // to accounting, but success stays false because only a Status of "OK" sets
                    // ok.
                    if(response.ok || response.statusCode.equals("EXPORT_SALES_PARTIAL"))
                    {
                        if(liveAccounting)
                        {
                            String voidLiveInvoiceCommand = "<ApRequest><Action>VoidLiveInvoice</Action><ZenveRelVer>" +
                                    core.getVersion() + "</ZenveRelVer>";
                            // The reference is "L" + till + sequence, e.g. till "2" and sequence
                            // 15 give "L215". It matches the reference exportLiveAccountingUpdate
                            // builds from the till's nextSequence + 1, so the live invoice for the
                            // sequence now exported is voided.
                            voidLiveInvoiceCommand += "<InvoiceRefNum>L" + till + sequence + "</InvoiceRefNum>";
                            voidLiveInvoiceCommand += "<Company>" + companyPath + "</Company>";
                            voidLiveInvoiceCommand += "<Site>" + site + "</Site>";
                            // From here on response holds the VoidLiveInvoice reply, so the
                            // partial-status check, the email and the status log below describe
                            // the void. success was already taken from the import reply.
                            response = sendRequest(voidLiveInvoiceCommand);
                        }
                        if(response.statusCode.equals("EXPORT_SALES_PARTIAL"))
                        {
                            sendEmail(response);
                        }
                        else
                        {
                            // A clean export clears the record of emailed errors.
                            emailedErrors.clear();
                        }
                        core.updateSequenceSentToAccounting(till, sequence, true);
                    }
                    else
                    {
                        sendEmail(response);
                    }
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
        }
        requestsInProgress.remove("EXPORT_SALES");
        return success;
    }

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
                // Every live invoice uses this customer's accountingRef.
                Customer nonCustomer = core.getCustomerByCode("CashSales");
				POSDataContainer itemsToAdd = new POSDataContainer();
                StringBuilder newItemsXml = new StringBuilder();
                StringBuilder newGlAccountsXml = new StringBuilder();
                for(int i = 0; i < size; i++)
                {
                    Order order = (Order)orders.get(i);
                   
					// addNewItems gets a copy, so whatever it does to the list cannot change
					// order.lineItems, which is iterated below. Its exceptions are printed and the
					// order is still processed.
					ArrayList lineItems = new ArrayList();
					lineItems.addAll(order.lineItems);
					
					try {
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
						// Serialized items get no live invoice line and are never queued for
						// export.
						if(p.serialized) continue;

						Till t = (Till)tills.get(lineItem.till);
						// This builds one live invoice per till per run, keyed by the sequence the
						// till will use next: till "2" with nextSequence 14 gives "L215", the
						// reference exportSales voids when sequence 15 is exported. Every line
						// item's till must be present in getTills(), or t is null.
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
                        liveInvoices.put(invRefNum, invoice);

						// An item without an accounting reference is queued once for each line it
						// appears on.
						if(p.accountingRef == null || p.accountingRef.isEmpty())
						{
							itemsToAdd.add(p);
						}
                    }
                }
				
				// New items are exported before the ImportLiveSales request that references their
				// lines.
				if(!itemsToAdd.isEmpty())
                {
                    exportItems(itemsToAdd);
                }
                Enumeration elements = liveInvoices.elements();

                String liveSalesXml = "<LiveInvoicesList>";
                while(elements.hasMoreElements())
                {
                    liveSalesXml += ((LiveInvoice)elements.nextElement()).toXml();
                }
                liveSalesXml += "</LiveInvoicesList>";
                // The request goes out only when at least one non-serialized line produced an
                // invoice.
                if(liveInvoices.size() > 0)
                {
                    String request = "<ApRequest><Action>ImportLiveSales</Action><ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";
                    
                    request += "<PtNewGlAccounts>" + newGlAccountsXml.toString() + "</PtNewGlAccounts>";
                    request += "<PtNewItems>" + newItemsXml.toString() + "</PtNewItems>";
					request += "<Company>" + companyPath + "</Company>";
                    request += liveSalesXml + "</ApRequest>";
                    System.out.println(request);
                    Response response = sendRequest(request);
                    // Timestamps are updated for every fetched order, including ones whose lines
                    // were all serialized, and only when the adapter answers OK.
                    if(response.ok)
                    {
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
}
