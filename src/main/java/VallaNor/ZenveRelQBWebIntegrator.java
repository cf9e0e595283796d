package VallaNor;

import QuasaRen.AdjustmentSession;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;
import QuasaLix.POSDataContainer;
import QuasaLix.Reset;
import QuasaLix.Till;

import android.os.Environment;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import QuasaRen.ReceivingSession;
import QuameNix.EmployeeTimeCalculator;
import MelneTro.Employee;
import MelneTro.PayPeriodInfo;
import MelneTro.TimeDetail;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.TenderCode;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.GregorianCalendar;
import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import QuasaRen.Vendor;
import QuasaLix.Item;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.TimeZone;
import QuasaLix.Customer;
import java.io.IOException;
import java.util.Random;
import QuasaLix.LineItem;
import QuasaLix.Taxes;
import QuasaLix.Tender;
import QuasaLix.Transaction;
import QuasaLix.CompanySetupInfo;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import QuasaRen.InventoryItem;
import QuasaLix.UnitOfMeasure;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.UUID;
import javax.net.ServerSocketFactory;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.TimerTask;
import QuasaLix.TransactionReportOptions;

/**
 * Serves queued WebConnectorRequest objects one at a time. Import and export calls append user
 * requests, and addAutoRunniungRequests adds requests marked as auto-run.
 */
public class ZenveRelQBWebIntegrator implements ServerObject, VallaNorBase {

    private final SimpleDateFormat dateFormat;
    private final SimpleDateFormat dateTimeFormat;
    private final DecimalFormat priceDecimalFormat;
    private VallaNorLogger logger;
    private boolean liveAccounting;
    private boolean debug;
    private boolean allowImportItems;
    private final int maxReturned = 250;
    /**
     * 10 * 60 * 1000 = 600,000 ms, which is ten minutes.
     */
    private final long requestTimeout = 10 * 60 * 1000L;
    private WebConnectorRequest currentRequest;
    private int port;
    private ServerCore core;
    private Hashtable liveInvoiceInfoHashtable;
    private Hashtable lastUpdatedTimestampsByAction;
    private Vector requestQueue;
    private Timer requestTimer;
    private int completedPercent;
    private double totalRequests;
    private boolean isFirstRequest;
    private boolean hasNewOrders;
    private Hashtable emailedErrors;
    private boolean connectionOpen;
    private boolean hasError;
    private String zenverelPath;
    private String siteName;
    private String companyFilePath;
    private Vector zoutRequestElements;
    private String productName;
    private QBDesktopHandler qbHandler;
    private boolean isMultiLocationInventoryEnabled;
    private boolean isServerMobile;
    private IntegratorStatusLogger statusLogger;
    private String qbxmlEncoding;
    private boolean connectViaHost;
    private boolean versionsValid;

    public ZenveRelQBWebIntegrator() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        priceDecimalFormat = new DecimalFormat("0.00");
        port = 8888;

        liveInvoiceInfoHashtable = new Hashtable();
        lastUpdatedTimestampsByAction = new Hashtable();
        requestQueue = new Vector();
        requestTimer = null;
        completedPercent = 100;
        totalRequests = 0;
        isFirstRequest = true;
        hasNewOrders = true;
        emailedErrors = new Hashtable();
        connectionOpen = false;
        hasError = false;
        siteName = "";
        companyFilePath = "";
        zoutRequestElements = null;
        productName = "";
        // qbXML text defaults to ISO-8859-1.
        qbxmlEncoding = "ISO-8859-1";
        connectViaHost = false;
    }

    @Override
    public void initialize(ServerCore core, Hashtable props) {
        this.core = core;
        this.qbHandler = new QBDesktopHandler(core);

        zenverelPath = Environment.getExternalStorageDirectory() +"/zenverel/";
        // Response element names of the add requests.
        String[] requestElements = {
                "CreditMemoAddRs",
                "JournalEntryAddRs",
                "SalesReceiptAddRs",
                "SalesOrderAddRs",
                "ReceivePaymentAddRs",
                "InvoiceAddRs"};
        zoutRequestElements = new Vector(Arrays.asList(requestElements));
        logger = VallaNorLogger.getInstance(getApVersion());
        statusLogger = new IntegratorStatusLogger(core);
        this.isServerMobile = core.isMobileServer();
        // The port the Web Connector calls (8888 unless the module sets Port).
        if (props.get("Port") != null)
            port = Integer.parseInt((String) props.get("Port"));

        // Must run after logger, statusLogger and qbHandler exist, because it writes qbHandler
        // fields and reports through output(). It must also run before the connectViaHost check
        // below.
        updateParameters(props);
        // The core's site name replaces anything set earlier.
        this.siteName = core.getSiteName();

        loadLiveInvoicesInfo();
        core.setIntegratorHandler(this);

        // In host mode no local listener is started, and requests arrive through
        // processHostAccountingRequest. Changing ConnectViaHost later through updateParameters
        // does not start or stop this thread.
        if (!connectViaHost) {
            WebConnectorThread webConnectorThread = new WebConnectorThread();
            webConnectorThread.start();
        }

        core.input("ZenveRelQBWebIntegrator Started");
    }

    boolean hasAccounting(){
        return core.hasLicenseFor("AccountingIntegration");
    }

    @Override
    public void updateParameters(Hashtable props) {
        // One try covers every setting. If a lookup throws, for example a non-String value or a
        // null props, the settings read before it keep their new values and the rest keep their
        // old ones.
        try {

            // A missing or non-numeric ActionLogLimit falls back to 1000.
            int actionLogLimit = 1000;
            String limit = (String) props.get("ActionLogLimit");
            if (limit != null) {
                try {
                    actionLogLimit = Integer.valueOf(limit);
                } catch (Exception ex) {
                    // keep the default limit when the value is not a number
                }
            }

            statusLogger.setActionLogLimit(actionLogLimit);

            companyFilePath = (String) props.get("CompanyFilePath");

            if (companyFilePath == null || companyFilePath.isEmpty()) {
                output("UpdateParameters", "Warning", "", "ZenveRelQBWebIntegrator: Company File Path not set");
                companyFilePath = "";
            }
            String prop = (String) props.get("LiveAccounting");

            if (prop == null || prop.isEmpty()) {
                output("UpdateParameters", "Warning", "", "ZenveRelQBWebIntegrator: LiveAccounting not set. Setting LiveAccounting to false");
                liveAccounting = false;
            } else {
                // Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1"
                // count as false.
                liveAccounting = Boolean.parseBoolean(prop);
            }

            qbHandler.countryCode = (String) props.get("CountryCode");
            if (qbHandler.countryCode == null || qbHandler.countryCode.isEmpty()) {
                output("UpdateParameters", "Warning", "", "ZenveRelQBWebIntegrator: Live Accounting not set. Setting Live Accounting to false");
                // A missing country code defaults to "US".
                qbHandler.countryCode = "US";
            }

            prop = (String) props.get("SummarizeAllCashSales");
            if (prop == null || prop.isEmpty()) {
                output("UpdateParameters", "Warning", "", "ZenveRelQBWebIntegrator: SummarizeAllCashSales not set. Setting SummarizeAllCashSales to false");
                qbHandler.summarizeAllCashSales = false;
            } else {
                qbHandler.summarizeAllCashSales = Boolean.parseBoolean(prop);
            }

            prop = (String) props.get("NeverSummarize");
            if (prop == null || prop.isEmpty()) {
                output("UpdateParameters", "Warning", "", "ZenveRelQBWebIntegrator: NeverSummarize not set. Setting NeverSummarize to false");
                qbHandler.neverSummarize = false;
            } else {
                qbHandler.neverSummarize = Boolean.parseBoolean(prop);
            }

            prop = (String) props.get("UsesFullName");
            if (prop == null || prop.isEmpty()) {
                output("UpdateParameters", "Warning", "", "ZenveRelQBWebIntegrator: UsesFullName not set. Setting UsesFullName to false");
                qbHandler.usesFullName = false;
            } else {
                qbHandler.usesFullName = Boolean.parseBoolean(prop);
            }

            prop = (String) props.get("UseInvoiceNumber");
            if (prop == null || prop.isEmpty()) {
                output("UpdateParameters", "Warning", "", "ZenveRelQBWebIntegrator: UseInvoiceNumber not set. Setting UseInvoiceNumber to false");
                qbHandler.useInvoiceNumber = false;
            } else {
                qbHandler.useInvoiceNumber = Boolean.parseBoolean(prop);
            }

            prop = (String) props.get("UsePaymentItems");
            if (prop == null || prop.isEmpty()) {
                output("UpdateParameters", "Warning", "", "ZenveRelQBWebIntegrator: UsePaymentItems not set. Setting UsePaymentItems to false");
                qbHandler.usePaymentItems = false;
            } else {
                qbHandler.usePaymentItems = Boolean.parseBoolean(prop);
            }

            prop = (String) props.get("ItemPriceUpdate");
            if (prop == null || prop.isEmpty()) {
                output("UpdateParameters", "Warning", "", "ZenveRelQBWebIntegrator: ItemPriceUpdate not set. Setting ItemPriceUpdate to true");
                // Unlike most flags here, this one defaults to true.
                qbHandler.allowItemPriceUpdate = true;
            } else {
                qbHandler.allowItemPriceUpdate = Boolean.parseBoolean(prop);
            }

            prop = (String) props.get("AllowImportItems");
            if (prop == null || prop.isEmpty()) {
                output("UpdateParameters", "Warning", "", "ZenveRelQBWebIntegrator: AllowImportItems not set. Setting AllowImportItems to true");
                // Also defaults to true.
                allowImportItems = true;
            } else {
                allowImportItems = Boolean.parseBoolean(prop);
            }

            // Account names are only overwritten when a non-empty value is given. A blank property
            // keeps the previous account rather than clearing it.
            prop = (String) props.get("InventoryAdjustmentsGlAccount");
            if (prop != null && !prop.isEmpty()) {
                qbHandler.inventoryAdjustmentsGlAccount = prop;
            }

            prop = (String) props.get("NewItemAssetAccount");
            if (prop != null && !prop.isEmpty()) {
                qbHandler.newItemAssetAccount = prop;
            }

            prop = (String) props.get("NewItemCOGSAccount");
            if (prop != null && !prop.isEmpty()) {
                qbHandler.newItemCOGSAccount = prop;
            }

            prop = (String) props.get("DefaultItemSalesAccount");
            if (prop != null && !prop.isEmpty()) {
                qbHandler.defaultItemSalesAccount = prop;
            }

            prop = (String) props.get("Debug");
            if (prop == null || prop.isEmpty()) {
                output("UpdateParameters", "Warning", "", "ZenveRelQBWebIntegrator: Debug not set. Setting Debug to false");
                debug = false;
            } else {
                debug = Boolean.parseBoolean(prop);
            }

            prop = (String) props.get("ConnectViaHost");
            if (prop == null || prop.isEmpty()) {
                output("UpdateParameters", "Warning", "", "ZenveRelQBWebIntegrator: ConnectViaHost not set. Setting ConnectViaHost to false");
                connectViaHost = false;
            } else {
                connectViaHost = Boolean.parseBoolean(prop);
            }


        } catch (Exception e) {
            output("UpdateParameters", "Error", "", "Something went wrong while initializing.", e);
        }

        core.input("QuickBooks Web Integrator Parameters Updated.");
    }

    private String getApVersion() {
        // For example, 5.2 formats as "05.2", 12.345 as "12.345", and 7.0 as "07".
        DecimalFormat df = new DecimalFormat("00.###");
        return df.format(core.getApVersion());
    }

    @Override
    public void output(String message) {
        System.out.println(message);
        logger.log(message);
        if (debug) {
            core.input(message);
        }
    }

    public void output(String processName, String severity, String code) {
        output(processName, severity, code, "", null);
    }

    public void output(String processName, String severity, String code, String message) {
        output(processName, severity, code, message, null);
    }

    /**
     * The stack trace goes only to the file logger. The status logger gets just the message, and
     * the message reaches the core only in debug mode.
     */
    public void output(String processName, String severity, String code, String debugMessage, Exception exception) {
        System.out.println(debugMessage);
        statusLogger.log(processName, severity, code, debugMessage);

        if (debug) {
            if (debugMessage != null && !debugMessage.isEmpty()) {
                core.input(debugMessage);
            }
        }

        if (exception != null) {
            try {
                exception.printStackTrace();
                StringWriter errors = new StringWriter();
                exception.printStackTrace(new PrintWriter(errors));
                String message = debugMessage + "\r\n" + errors.toString();
                logger.log(message);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public boolean importInventory() {
        boolean accepted = false;
        // Returns false without queuing when an ItemQuery is already running or waiting, so
        // repeated imports collapse into one.
        if (!hasPendingRequest("ItemQuery")) {
            WebConnectorRequest request = new WebConnectorRequest("ItemQuery");
            requestQueue.add(request);
            accepted = true;
        }
        return accepted;
    }

    @Override
    public boolean importCustomers() {
        boolean accepted = false;
        if (!hasPendingRequest("CustomerQuery")) {
            WebConnectorRequest request = new WebConnectorRequest("CustomerQuery");
            requestQueue.add(request);
            accepted = true;
        }
        return accepted;
    }

    @Override
    public boolean exportNewItems() {
        // No duplicate check here, so every call adds another request.
        WebConnectorRequest request = new WebConnectorRequest("ItemInventoryAdd");
        requestQueue.add(request);
        return true;
    }

    @Override
    public boolean exportSales(int sequence, String till, boolean resend) {
        // Every call clears the emailed-error record. A sale is queued only when resending; normal
        // sends come from unsent resets picked up in addAutoRunniungRequests.
        emailedErrors.clear();
        if (resend) {
            WebConnectorRequest request = new WebConnectorRequest("SalesReceiptAdd");
            request.isResend = resend;
            request.sequence = sequence;
            request.till = till;
            requestQueue.add(request);
        }
        return true;
    }

    @Override
    public boolean exportItemAdjustments(AdjustmentSession session) {
        WebConnectorRequest request = new WebConnectorRequest("InventoryAdjustmentAdd");
        request.adjustmentSession = session;
        requestQueue.add(request);
        return true;
    }

    @Override
    public boolean exportItemReceipts(Vector receivingSessions) {
        WebConnectorRequest request = new WebConnectorRequest("ItemReceiptAdd");
        request.receivingSessions = receivingSessions;
        requestQueue.add(request);
        return true;
    }

    @Override
    public void exportLiveAccountingUpdate() {
        hasNewOrders = true;
    }

    /**
     * Checks the running request and then the queue. Action names must match exactly, case
     * included.
     */
    boolean hasPendingRequest(String action) {

        boolean pending = false;
        if (currentRequest != null && currentRequest.action.equals(action)) {
            pending = true;
        }
        if (!pending) {
            int size = requestQueue.size();
            for (int i = 0; i < size; i++) {
                pending = ((WebConnectorRequest) requestQueue.get(i)).action.equals(action);
                if (pending) {
                    break;
                }
            }
        }
        return pending;
    }

    @Override
    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    @Override
    public boolean importEmployees(boolean filtered) {
        boolean accepted = false;
        if (!hasPendingRequest("EmployeeQuery")) {
            WebConnectorRequest request = new WebConnectorRequest("EmployeeQuery");
            requestQueue.add(request);
            accepted = true;
        }
        return accepted;
    }

    @Override
    public boolean exportTimes(ArrayList timesArrayList) {
        boolean accepted = false;
        // The duplicate check is on TimeTrackingAdd, but the wage query is queued ahead of it so
        // it is answered first.
        if (!hasPendingRequest("TimeTrackingAdd")) {

            WebConnectorRequest request = new WebConnectorRequest("PayrollItemWageQuery");
            requestQueue.add(request);
            request = new WebConnectorRequest("TimeTrackingAdd");
            requestQueue.add(request);
            accepted = true;
        }
        return accepted;
    }

    /**
     * Builds the auto-run requests. Several steps use insertElementAt(0), so whatever is inserted
     * last runs first. With every option on, the queue ends up as InventorySiteQuery,
     * CustomerQuery, PriceLevelQuery, ItemQuery, ItemPaymentQuery, PurchaseOrderQuery,
     * ListDeletedQuery, ItemSalesTaxQuery, OtherNameQuery, ClassQuery, AccountQuery, then the
     * unsent resets, then requests already queued, then the InvoiceMod requests at the tail.
     */
    private void addAutoRunniungRequests() {

        {//Reset Sales

            POSDataContainer resetsContainer = core.getResets();
            int size = resetsContainer.size();
            for (int i = 0; i < size; i++) {
                Reset reset = (Reset) resetsContainer.get(i);
                if (!reset.sentToAccounting) {
                    WebConnectorRequest autoRequest = new WebConnectorRequest("SalesReceiptAdd", true);
                    autoRequest.isResend = false;
                    autoRequest.sequence = reset.sequence;
                    autoRequest.till = reset.till;
                    // Each reset goes to the front, so unsent resets run in reverse container
                    // order, latest first.
                    requestQueue.insertElementAt(autoRequest, 0);
                }
            }
        }

        {//Live Accounting (Invoice Updates)
            // hasNewOrders is set by exportLiveAccountingUpdate and is not cleared in this method.
            if (liveAccounting && hasNewOrders) {
                Vector tillsList = core.getTillsList();
                int size = tillsList.size();
                for (int i = 0; i < size; i++) {
                    Till till = (Till) tillsList.get(i);
                    if (till.active) {
                        // For example, a till whose nextSequence is 41 gets live invoice info for
                        // sequence 42.
                        int sequence = (till.nextSequence + 1);
                        WebConnectorRequest autoRequest = new WebConnectorRequest("InvoiceMod", true);
                        autoRequest.till = till.name;
                        autoRequest.liveInvoiceInfo = getLiveAccountingInfo(autoRequest.till, sequence);
                        requestQueue.add(autoRequest);
                    }
                }
            }

            addWebConnectorRequestLastUpdated("AccountQuery", true);
            addWebConnectorRequestLastUpdated("ClassQuery", true);
            addWebConnectorRequestLastUpdated("OtherNameQuery", false);
            addWebConnectorRequestLastUpdated("ItemSalesTaxQuery", false);
            addWebConnectorRequestLastUpdated("ListDeletedQuery", false);
            addWebConnectorRequestLastUpdated("PurchaseOrderQuery", false);
            if (qbHandler.usePaymentItems) {
                addWebConnectorRequestLastUpdated("ItemPaymentQuery", false);
            }
        }
        if (allowImportItems) {
            addWebConnectorRequestLastUpdated("ItemQuery", false);

            WebConnectorRequest autoRequest2 = new WebConnectorRequest("PriceLevelQuery", true);
            // Inserted after ItemQuery so it lands ahead of it at the front of the queue.
            requestQueue.insertElementAt(autoRequest2, 0);

            //Note: PriceLevelQuery should run before ItemQuery
        }

        addWebConnectorRequestLastUpdated("CustomerQuery", false);

        if (this.siteName != null && !siteName.isEmpty() && qbHandler.sitesHashtable.isEmpty()) {
            WebConnectorRequest request = new WebConnectorRequest("InventorySiteQuery", true);
            requestQueue.insertElementAt(request, 0);
        }
    }

    /**
     * The first call for an action only stores the current time and sends no date range, so the
     * whole list is fetched. Later calls send the range from that stored time to now. This method
     * never moves the stored time forward.
     */
    void addWebConnectorRequestLastUpdated(String actionName, boolean getDeleted) {

        Timestamp actionLastUpdated = (Timestamp) lastUpdatedTimestampsByAction.get(actionName);

        WebConnectorRequest request = new WebConnectorRequest(actionName, true);
        request.getDeleted = getDeleted;
        if (actionLastUpdated == null) {
            actionLastUpdated = new Timestamp(System.currentTimeMillis());
            lastUpdatedTimestampsByAction.put(actionName, actionLastUpdated);
        } else {
            request.fromDate = actionLastUpdated;
            request.toDate = new Timestamp(System.currentTimeMillis());
        }
        requestQueue.insertElementAt(request, 0);
    }

    /**
     * Looks up by till name followed directly by the sequence, for example "T1" and 42 give
     * "T142". A missing entry is created and stored under its ref number.
     */
    LiveInvoiceInfo getLiveAccountingInfo(String till, int sequence) {

        LiveInvoiceInfo liveInvoiceInfo = (LiveInvoiceInfo) liveInvoiceInfoHashtable.get(till + sequence);
        if (liveInvoiceInfo == null) {
            liveInvoiceInfo = new LiveInvoiceInfo(till, sequence);
            liveInvoiceInfoHashtable.put(liveInvoiceInfo.getRefNumber(), liveInvoiceInfo);
        }

        return liveInvoiceInfo;
    }

    /**
     * Keeps the text after the last "/" of the action with quotes removed, so
     * "\"ns/authenticate\"" becomes "authenticate". An empty action still sends an envelope, with
     * an empty body.
     */
    @Override
    public void processHostAccountingRequest(String action, String filePath){
        System.out.println(action);
        System.out.println(filePath);
        String xml = "";
        if (!action.isEmpty() ) {
            final String[] splitPath = action.replace("\"", "").split("/");
            final String actionName = splitPath[splitPath.length - 1].trim();
            // The thread is never started here; it is only needed as the outer instance for a
            // RequestHandler.
            WebConnectorThread webConnectorThread = new WebConnectorThread();
            WebConnectorThread.RequestHandler requestHandler = webConnectorThread.new RequestHandler();
            xml = requestHandler.handleQbRequest(actionName, filePath);
        }

        String soapEnvelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<soap:Body>"+xml+"</soap:Body>"+
                "</soap:Envelope>";

        core.sendToHost("<Request>QbClientWebResponse</Request>" +
                "<QbResponse>"+ soapEnvelope+"</QbResponse>");
    }

    /**
     * Takes the head of the queue, or sets currentRequest to null when the queue is empty.
     */
    private void getNextRequestFromQueue() {
        if (requestQueue.size() > 0) {
            currentRequest = (WebConnectorRequest) requestQueue.get(0);
            requestQueue.remove(currentRequest);
        } else {
            currentRequest = null;
        }
    }

    /**
     * Only auto-run requests are dropped. Requests queued by import or export calls stay.
     */
    private void clearAutoRunRequestsFromQueue() {
        // walk backwards so removals do not shift the entries still to be checked
        for (int i = requestQueue.size() - 1; i >= 0; i--) {
            WebConnectorRequest request = (WebConnectorRequest) requestQueue.get(i);
            if (request.isAutoRun) {
                requestQueue.remove(i);
            }
        }
    }

    /**
     * Turns the five XML entities back into characters, for example "&lt;Name&gt;" becomes
     * "<Name>".
     */
    private String removeExcapeChars(String input) {
        return input.replaceAll("&quot;", "\"").replaceAll("&amp;", "&")
                .replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&apos;", "'");
    }

    /**
     * Collects each distinct element name ending in "Rs", skipping the QBXMLMsgsRs wrapper. Each
     * element is expected to carry statusCode, statusSeverity and statusMessage, and these are
     * logged with quotes stripped.
     */
    void responseStatusLog(String response) {
        if (response != null && !response.isEmpty()) {

            Hashtable actionsHashtable = new Hashtable();
            // Names may contain letters, digits and spaces, for example "InvoiceAddRs".
            Pattern pattern = Pattern.compile("[a-zA-Z0-9 ]+Rs");
            Matcher matcher = pattern.matcher(response);
            while (matcher.find()) {
                String statusElementName = matcher.group(0);
                if (!statusElementName.equals("QBXMLMsgsRs")) {
                    actionsHashtable.put(statusElementName, "");
                }
            }

            Enumeration statusElementNames = actionsHashtable.keys();

            while (statusElementNames.hasMoreElements()) {
                String statusElementName = (String) statusElementNames.nextElement();

                Vector elementNames = new Vector();
                Utility.getElementList(statusElementName, response, elementNames);

                int numElements = elementNames.size();
                for (int i = 0; i < numElements; i++) {
                    Hashtable elementProperties = (Hashtable) elementNames.get(i);
                    String statusCode = (String) elementProperties.get("statusCode");
                    statusCode = statusCode.replaceAll("\"", "");

                    output(
                            statusElementName,
                            ((String) elementProperties.get("statusSeverity")).replaceAll("\"", ""),
                            statusCode,
                            removeExcapeChars(((String) elementProperties.get("statusMessage")).replaceAll("\"", ""))
                    );

                }
            }

        }
    }

    /**
     * A timestamp that was never set is written as the text "null". A write failure is reported
     * but not thrown.
     */
    void saveLiveInvoicesInfo() {

        StringBuilder liveInvoicesInfoXml = new StringBuilder("<LiveAccounting>\n");

        Timestamp lastItemsUpdatedTimestamp = (Timestamp) lastUpdatedTimestampsByAction.get("ItemQuery");
        Timestamp lastCustomersUpdatedTimestamp = (Timestamp) lastUpdatedTimestampsByAction.get("CustomerQuery");
        Timestamp lastCustomersDeletedUpdatedTimestamp = (Timestamp) lastUpdatedTimestampsByAction.get("ListDeletedQuery");

        // Timestamp.toString gives the form 2020-01-31 13:45:00.0.
        liveInvoicesInfoXml.append("     <LastItemsUpdated>" + lastItemsUpdatedTimestamp + "</LastItemsUpdated>\n");
        liveInvoicesInfoXml.append("     <LastCustomersUpdated>" + lastCustomersUpdatedTimestamp + "</LastCustomersUpdated>\n");
        liveInvoicesInfoXml.append("     <LastCustomersDeletedUpdated>" + lastCustomersDeletedUpdatedTimestamp + "</LastCustomersDeletedUpdated>\n");

        liveInvoicesInfoXml.append("     <LiveInvoiceInfoList>\n");

        Enumeration liveInvoiceInfoHashtableKeys = liveInvoiceInfoHashtable.keys();

        while (liveInvoiceInfoHashtableKeys.hasMoreElements()) {
            String hashtableKey = (String) liveInvoiceInfoHashtableKeys.nextElement();
            LiveInvoiceInfo liveInvoiceInfo = (LiveInvoiceInfo) liveInvoiceInfoHashtable.get(hashtableKey);

            // Only invoices that already have a transaction id are saved.
            if (!liveInvoiceInfo.txnId.isEmpty()) {
                liveInvoicesInfoXml.append(liveInvoiceInfo.toXML());
            }


        }

        liveInvoicesInfoXml.append("     </LiveInvoiceInfoList>\n</LiveAccounting>\n");

        try {
            Utility.writeXml("LiveAccountingInfo.xml", liveInvoicesInfoXml.toString());
        } catch (Exception e) {
            logger.log("Critical error: could not write to LiveAccountingInfo.xml");
            core.input("Critical error: could not write to LiveAccountingInfo.xml");
        }
    }

	double roundDoubleToFourPlaces(double value)
	{
		// Scales by 100000, so the result keeps five decimal places: 1.234567 becomes 123456.7,
		// rounds to 123457 and returns 1.23457.
		long newValue = Math.round(value * 100000);
		Double localDouble = new Double(newValue);
		return localDouble / 100000;
	}

	void loadLiveInvoicesInfo()
	{
		String xml = Utility.getXml("LiveAccountingInfo.xml");
		// A missing or empty file leaves both tables untouched.
		if (xml == null || xml.isEmpty())
			return;
		String itemUpdate = Utility.getElement("LastItemsUpdated", xml);
		String custUpdate = Utility.getElement("LastCustomersUpdated", xml);
		String deletedUpdate = Utility.getElement("LastCustomersDeletedUpdated", xml);
		// Timestamps must be in Timestamp.valueOf form (yyyy-mm-dd hh:mm:ss); an unparseable value
		// is ignored.
		if (!itemUpdate.isEmpty())
			try{
				Timestamp time = Timestamp.valueOf(itemUpdate);
				lastUpdatedTimestampsByAction.put("ItemQuery", time);
			}
			catch (Exception e){}
		if (!custUpdate.isEmpty())
			try{
				Timestamp time = Timestamp.valueOf(custUpdate);
				lastUpdatedTimestampsByAction.put("CustomerQuery", time);
			}
			catch (Exception e){}
		if (!deletedUpdate.isEmpty())
			try{
				Timestamp time = Timestamp.valueOf(deletedUpdate);
				lastUpdatedTimestampsByAction.put("ListDeletedQuery", time);
			}
			catch (Exception e){}
		
		Vector invoices = Utility.getElementList("LiveInvoiceInfo", xml);
		int size = invoices.size();
		for (int i = 0; i < size; i++)
		{
			String invoice = (String)invoices.get(i);
			LiveInvoiceInfo invoiceInfo = new LiveInvoiceInfo(invoice);
			// Invoices are keyed by reference number; a repeated number keeps the last one read.
			liveInvoiceInfoHashtable.put(invoiceInfo.getRefNumber(), invoiceInfo);
		}
	}

	@Override
	public void processHostAccountingResponse(String type, String response) 
	{
	}

	@Override	
	public Vector getCompanyInfoList()
	{
		return null;
	}

	String convertSelfClosingTagsToRegularTags(String xmlData)
	{
		try
		{
			Source xmlInput = new StreamSource(new StringReader(xmlData));

			// hold the completed html file in this string
			StringWriter stringWriter = new StringWriter();
			
			Result xmlOutput = new StreamResult(stringWriter);

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			// Factories that do not support these attributes throw IllegalArgumentException, which
			// is ignored so the transform still runs.
			try
			{
				// do not load external DTDs or stylesheets referenced by the input
				transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			}
			catch (IllegalArgumentException unsupported)
			{
			}

			Transformer transformer = transformerFactory.newTransformer();

			// The html output method writes empty non-HTML elements as a start and end tag pair
			// rather than "/>". Any failure returns an empty string.
			transformer.setOutputProperty(OutputKeys.METHOD, "html");

			// Transform the xml to html
			transformer.transform(xmlInput, xmlOutput);
			return stringWriter.toString();
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
		return "";
	}

	void sendEmail(String hresult, String hostMessage)
	{
		String emailType = hresult;
		
		// Grouped hresult codes share one template block per group, and any other code is looked
		// up as its own block name. The "0x80040400" block is used when the template has no
		// matching block.
		if (hresult.equals("0x80040408") || hresult.equals("0x8004040A") || hresult.equals("0x80040417"))
			emailType = "CONNECTION_ERROR";
		else if (hresult.equals("0x80040430") || hresult.equals("0x8004041A"))
			emailType = "PERMISSIONS_ERROR";
						
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHH"); // use hours to allow resend every hour	
		String todaysDate = formatter.format(new java.util.Date());
		
		// The key combines type and hour, so each type is emailed at most once per hour. The key
		// is stored only after sending, so a missing address leads to another attempt on the next
		// call.
		if (emailedErrors.get(emailType + todaysDate) != null) // this error has been emailed this hour
			return;

		ReceiptPrintSetup receiptPrintSetup = this.core.getReceiptPrintSetup();
		if (receiptPrintSetup == null || receiptPrintSetup.companyEmail == null || receiptPrintSetup.companyEmail.isEmpty())
		{
			output("email address not found.");
			return;
		}
		String address = receiptPrintSetup.companyEmail;
		
		String htmlString = this.core.getWebServer().getTemplateHtml("qb_email_messages.tmpl");
		String headerText = Utility.getBlock("Header", htmlString);
		String messageTemplateText = Utility.getBlock(emailType, htmlString);
		if (messageTemplateText.isEmpty())
			messageTemplateText = Utility.getBlock("0x80040400", htmlString);
		String subject = Utility.getBlock("Subject", messageTemplateText);
		String contentText = Utility.getBlock("Content", messageTemplateText);
		String emailText = headerText + contentText;
		emailText = replaceEmailTagsWithValues(emailText, htmlString);
		// The raw code is appended after tag replacement, so it is never read as a placeholder.
		emailText += "<span style=\"font-size: 9px\">Hresult " + hresult + "</span>";
		subject = replaceEmailTagsWithValues(subject, htmlString);

		System.out.println("Emailing " + emailType);
		this.core.sendEmail(emailText, address, subject, "", "");
		emailedErrors.put(emailType + todaysDate, emailType);
	}

	String replaceEmailTagsWithValues(String htmlString, String templateHtml)
	{
		String insertedValue;
		String tagName;
		// Placeholders are written as {Name} and matched ignoring case; unknown names are replaced
		// with an empty string.
		Pattern pt = Pattern.compile("\\{(.*?)\\}");
		// The matcher scans the original text, so values inserted by earlier replacements are not
		// searched for placeholders.
		Matcher mt = pt.matcher(htmlString);
		WebConnectorRequest request = currentRequest;
		
		// Without a current request, an empty request with an empty status is used, so tag lookups
		// never dereference a null request.
		if (request == null)
		{
			request = new WebConnectorRequest("NONE", false);
			request.responseStatus = new ResponseStatus("", "");
		}

		while (mt.find())
		{
			insertedValue = "";
			String placeHolder = mt.group(0);
			tagName = mt.group(1);
			if (tagName.equalsIgnoreCase("CompanyFilePath"))
				insertedValue = companyFilePath;
			else if (tagName.equalsIgnoreCase("Till"))
				insertedValue = request.till;
			else if (tagName.equalsIgnoreCase("Sequence"))
				insertedValue = "" + request.sequence;
			else if (tagName.equalsIgnoreCase("Message"))
				insertedValue = request.responseStatus.statusMessage;
			else if (tagName.equalsIgnoreCase("AdditionalInfo"))
				insertedValue = request.responseStatus.additionalInfo;
			else if (tagName.equalsIgnoreCase("Solution"))
			{
				String errorSolutions = Utility.getBlock("ErrorSolutions", templateHtml);
				insertedValue = Utility.getBlock("" + request.responseStatus.statusCode, errorSolutions);
			}
			else if (tagName.equalsIgnoreCase("ProductName"))
				insertedValue = productName;
			else if (tagName.equalsIgnoreCase("ItemsList"))				
				insertedValue = request.responseStatus.additionalInfo;
			else if (tagName.equalsIgnoreCase("AdjSessionName"))
				insertedValue = request.adjustmentSession.name;
			else if (tagName.equalsIgnoreCase("VendorCode"))
			{
				int size = request.receivingSessions.size();
				for (int i = 0; i < size; i++)
				{
					String vendor = ((ReceivingSession)request.receivingSessions.get(i)).vendor.name;
					// Each vendor and PO number is followed by a comma, including the last one.
					insertedValue += vendor + ",";
				}
			}
			else if (tagName.equalsIgnoreCase("PoNum"))
			{
				int size = request.receivingSessions.size();
				for (int i = 0; i < size; i++)
				{
					String poNum = ((ReceivingSession)request.receivingSessions.get(i)).poNumber;
					insertedValue += poNum + ",";
				}
			}
			htmlString = Utility.replaceDataTag(htmlString, tagName, insertedValue);
		}
		
		return htmlString;
	}

	String getErrorByCodeSolutionFromHtml(String htmlString, String resultValue)
	{
		String errorSolutions = Utility.getBlock("ErrorSolutions", htmlString);
		return Utility.getBlock(resultValue, errorSolutions);
	}

	@Override
	public void disconnectAuth()
	{
	}

	@Override
	public int getType() 
	{
		return QBWEBINTEGRATOR;
	}

	@Override
	public void importReset(){}

	// Collects every elementName element in parentData; the attributes of each go into parentContainer.
	private Vector<String> getElementListWithParent(String elementName, String parentData, Vector<Hashtable> parentContainer)
	{
		Vector<String> elements = new Vector<String>();
		int end, begin, lastEnd = 0, slashEnd;
		int nextBegin;
		boolean finished = false;
		while (!finished)
		{
			begin = parentData.indexOf("<" + elementName, lastEnd);
			nextBegin = parentData.indexOf("<" + elementName, begin + 1);
			end = parentData.indexOf("</" + elementName + ">", begin);
			slashEnd = parentData.indexOf("/>", begin);
			// An element counts as self-closing when "/>" comes before the next closing tag, or
			// when no later element of the same name follows. With no "/>" after it at all, it is
			// never self-closing.
			boolean selfClosingTag = slashEnd < end || nextBegin == -1;
			if (slashEnd == -1)
				selfClosingTag = false;
			if (selfClosingTag)
				end = slashEnd;
			lastEnd = end;
			if (begin >= 0 && end > begin)
			{
				int tagEnd = slashEnd;
				if (!selfClosingTag)
					tagEnd = parentData.indexOf(">", begin);
				if (tagEnd > begin)
				{
					Hashtable<String, String> attributes = new Hashtable<String, String>();
					String elementData = parentData.substring(begin + 1 + elementName.length(), tagEnd);
					// Attributes are split on spaces, so a value containing spaces arrives in
					// pieces, and pieces without "=" are joined back onto the previous key. For
					// example, ` Name="Big Box" Qty="2"` gives Name -> "Big Box" and Qty -> "2",
					// with the quotes kept.
					String[] items = elementData.split(" ");
					String previousKey = "";
					for (String item : items)
					{
						String[] keyAndValue = item.split("=");
						String value = "";
						if (keyAndValue.length > 1)
						{
							previousKey = keyAndValue[0].trim();
							value = keyAndValue[1];
							// Values containing "N/A" or "n/a" are left out of the attributes.
							if (!value.contains("N/A") && !value.contains("n/a"))
								attributes.put(previousKey, value);
						}
						else if (previousKey != null && previousKey.length() > 0)
						{
							String v = attributes.get(previousKey);
							v += " " + keyAndValue[0];
							if (!v.contains("N/A") && !v.contains("n/a"))
								attributes.put(previousKey, v.trim());
						}
					}
					// One attribute table is added per returned element, in the same order, so
					// both vectors line up by index.
					parentContainer.add(attributes);
					// The element text runs from "<" through "/>", or through the full
					// "</elementName>", so each entry can be parsed again on its own.
					elements.add(parentData.substring(begin, end + (selfClosingTag ? 2 : ("</" + elementName + ">").length())));
				}
			}
			else
				finished = true;
		}
		return elements;
	}

	@Override
	public String getEncryptKey()
	{
		return null;
	}

	@Override
	public boolean isDisableCustomerBalance() 
	{
	  return false;
	}

	@Override
	public String[] getIdAndSecret(String realmId)
	{
	  return null;
	}

	@Override
	public boolean checkExistingRequest()
	{
		return false;
	}

	public class QBDesktopHandler
	{
        class ItemPriceLevel
        {
            String item;
            double amount;
            boolean isPercent;

            public ItemPriceLevel(String item, double amount, boolean isPercent)
            {
                this.item = item;
                this.amount = amount;
                this.isPercent = isPercent;
            }

            /**
             * Equal by item, ignoring case. List.contains and indexOf use this.
             */
            public boolean equals(Object o)
            {
                if (o.getClass() != this.getClass())
                {
                    return false;
                }

                return ((ItemPriceLevel) o).item.compareToIgnoreCase(this.item) == 0;
            }

        }
        class PriceLevel
        {
            boolean isItemBased;
            double amount;
            ArrayList items;

            /**
             * The item list is kept only for item-based levels, otherwise a new empty list, so
             * items is never null. percent is stored in amount.
             */
            public PriceLevel(boolean baseOnItems, ArrayList itemList, double percent)
            {
                this.isItemBased = baseOnItems;
                this.amount = percent;
                if (baseOnItems)
                {
                    this.items = itemList;
                }
                else
                {
                    this.items = new ArrayList();
                }

            }

        }
		private ServerCore core;
		public boolean error;
		private boolean pretest;
		private boolean allowItemPriceUpdate;
		private String defaultItemSalesAccount;
		boolean isService = false;
		String userDir = null;
		String inventoryAdjustmentsGlAccount = null;
		String newItemAssetAccount = null, newItemCOGSAccount = null;
		double gratuityTotal, autoGratuityTotal, cashTipsTotal;
		public QBDesktopHandler(ServerCore core)
		{
			userDir = System.getProperty("user.dir");
			this.core = core;		
		}
		private String insertSpecial(String text)
		{
			String s = "";
			// Null text yields an empty string.
			if (text == null)
				return s;
			String specialED = "&amp;";
			String specialE = "&";
			String specialE2 = "&apos;";
			String specialE3 = "&quot;";
			String r1 = text.replaceAll(specialED, specialE);
			// Turns &amp; back into & first, so escaped and unescaped text end up the same: "a
			// &amp; b" and "a & b" both give "a &amp; b".
			String r2 = r1.replaceAll(specialE, specialED);
			String r3 = r2.replaceAll("'", specialE2);
			String r4 = r3.replaceAll("\"", specialE3);

			int len = r4.length();
			
			for (int i = 0; i < len; i++)
			{
				char c = r4.charAt(i);
				// Characters above code 150 become numeric references, so "é" (233) is written as
				// "&#233;".
				if (c > 150)
				{
					s += "&#";
					s += new Integer(c).toString();
					s += ";";
				}
				else
					s += c;
			}
			return s;
		}
		boolean qbxmlVersion1 = false;
		boolean qbxmlVersion2 = false;
		boolean qbxmlVersion4 = false;
		boolean qbxmlVersion6 = false;
		int majorVersion = 0;
		int minorVersion = 0;
		
		String defaultArAccount = "Accounts Receivable";
		String countryCode = "";
		String taxItemCode = "POS Sales";
		
		Hashtable customerTypes = null;
		Hashtable glDepartments = new Hashtable();
		public Hashtable sitesHashtable = new Hashtable();
		boolean summarizeAllCashSales = false;		

		String[] payrollItems = null;
		private String pretestCustomers = "";
		private String pretestItems = "";
		private String pretestGL = "";

		ArrayList newCustomers = null;
		String till = "";
		long sequence = 0;
		
		boolean noUpdateQbCustomers = false;
		Hashtable salesTaxCodesTable = null;
		Hashtable vatTotals = new Hashtable();
		String siteDelimiter = "/";
		Hashtable taxRates = new Hashtable();

		boolean usesFullName = true;

		boolean useInvoiceNumber = false;
		boolean usePaymentItems = false;
		Hashtable paymentItemsList = null;
		String itemSKU = "";
		String defaultSalesRep = "";
		String config2 = "";
		
		boolean alwaysAddCustomers = false;
		boolean neverSummarize = false;
		
		boolean missingItemRetry = true;
		boolean allowCashBack = false;
		boolean subtotalItems = false;
		String testResults = "";
		
		Hashtable vendors = null;
		Vector accounts = new Vector();
		Vector otherNames = new Vector();
		Vector itemSalesTaxList = new Vector();
		TenderCode tipsTenderCode = null;
		PriceLevel priceLevel2, priceLevel3, priceLevel4, priceLevel5;
		
		private Hashtable poReferenceTable = new Hashtable();
		private void parsePriceLevels(String remaining)
		{
			boolean finished = false;
			// Input shorter than five characters clears all four price levels.
			if (remaining.length() < 5)
			{
				priceLevel2 = null;
				priceLevel3 = null;
				priceLevel4 = null;
				priceLevel5 = null;
				return;
			}
			while (!finished)
			{
				String priceLevel = getElement("PriceLevelRet", remaining);
				String name = getElement("Name", priceLevel);
				int levelNumber = 0;
				// The level number comes from a "(2)" to "(5)" marker in the name; if several
				// appear, the highest wins.
				if (name.indexOf("(2)") >= 0)
					levelNumber = 2;
				if (name.indexOf("(3)") >= 0)
					levelNumber = 3;
				if (name.indexOf("(4)") >= 0)
					levelNumber = 4;
				if (name.indexOf("(5)") >= 0)
					levelNumber = 5;
				if (levelNumber > 0) // found a valid level
				{
					String levelType = getElement("PriceLevelType", priceLevel);
					// Per-item levels always replace the stored level, while fixed-percentage
					// levels only fill an empty slot. A per-item level is therefore kept whichever
					// order the two arrive in.
					if (levelType.compareTo("PerItem") == 0)
					{
						ArrayList levelItems = getPriceLevelItems(priceLevel);
						if (levelNumber == 2)
							priceLevel2 = new PriceLevel(true, levelItems, 0);
						if (levelNumber == 3)
							priceLevel3 = new PriceLevel(true, levelItems, 0);
						if (levelNumber == 4)
							priceLevel4 = new PriceLevel(true, levelItems, 0);
						if (levelNumber == 5)
							priceLevel5 = new PriceLevel(true, levelItems, 0);
					}
					else
					{
						String fixedPercent = getElement("PriceLevelFixedPercentage", priceLevel);
						double amount = new Double(fixedPercent);
						if (levelNumber == 2 && priceLevel2 == null)
							priceLevel2 = new PriceLevel(false, null, amount);
						if (levelNumber == 3 && priceLevel3 == null)
							priceLevel3 = new PriceLevel(false, null, amount);
						if (levelNumber == 4 && priceLevel4 == null)
							priceLevel4 = new PriceLevel(false, null, amount);
						if (levelNumber == 5 && priceLevel5 == null)
							priceLevel5 = new PriceLevel(false, null, amount);
					}
				}
				int pos = remaining.indexOf("</PriceLevelRet>");
				if (pos < 0)
					finished = true;
				if (pos > 0)
				{
					pos += 17;
					remaining = remaining.substring(pos);
				}
			}

		}

		private ArrayList getPriceLevelItems(String remaining)
		{
			ArrayList priceLevelItems = new ArrayList();
			boolean finished = false;
			while (!finished)
			{
				String priceLevelElement = "PriceLevelPerItemRet";
				String priceLevel = getElement(priceLevelElement, remaining);
				String item = getElement("FullName", priceLevel);
				String price = getElement("CustomPrice", priceLevel);
				String pricePercent = getElement("CustomPricePercent", priceLevel);
				boolean isPercent = false;
				double amount = 0;
				if (pricePercent.length() > 0)
				{
					amount = new Double(pricePercent);
					isPercent = true;
				}
				// When both CustomPrice and CustomPricePercent are present, the fixed price wins
				// and isPercent ends false.
				if (price.length() > 0)
				{
					amount = new Double(price);
					isPercent = false;
				}
				// Entries without a FullName are dropped; an unparseable number throws
				// NumberFormatException to the caller.
				if (item.length() > 0)
					priceLevelItems.add(new ItemPriceLevel(item, amount, isPercent));
				int pos = remaining.indexOf("</" + priceLevelElement + ">");
				if (pos < 0)
					finished = true;
				if (pos > 0)
				{
					pos += priceLevelElement.length() + 3;
					remaining = remaining.substring(pos);
				}
			}
			return priceLevelItems;
		}

		public String addCountry()
		{
			String countryCode2 = "";
			
			// Codes containing "7", such as CA7 and UK7, add no COUNTRY element; if a code
			// contains both CA and UK, UK wins.
			if (this.countryCode.indexOf("CA") >= 0 && this.countryCode.indexOf("7") < 0)
				countryCode2 = "<COUNTRY>CA</COUNTRY>";
			if (this.countryCode.indexOf("UK") >= 0 && this.countryCode.indexOf("7") < 0)
				countryCode2 = "<COUNTRY>UK</COUNTRY>";
			return countryCode2;
		}
		
		public boolean isUS()
		{
			// A null or empty country code counts as US.
			if (this.countryCode == null)
				return true;
			if (this.countryCode.compareToIgnoreCase("US") == 0)
				return true;
			if (this.countryCode.length() == 0)
				return true;
			return false;
		}

		public boolean isUK7()
		{
			return (this.countryCode.compareToIgnoreCase("UK7") == 0);
		}

		public boolean isCA7()
		{
			return (this.countryCode.compareToIgnoreCase("CA7") == 0);
		}

		public void handleException(Exception e)
		{
			StackTraceElement[] stEl = e.getStackTrace();
		    String errorText = e.getLocalizedMessage();
		    int len = stEl.length;
	
		    for (int i = 0; i < len; i++)
		    	errorText += stEl[i] + "\n";

		    e.printStackTrace();
		    // Marks the handler as failed through the public error flag.
		    error = true;
		}

	void handleResult(String result)
	{
		Date date = new Date();
		result = result.toUpperCase();
	}

		void calculateOvertime(Employee employee) 
		{
			try
			{
				GregorianCalendar cal = new GregorianCalendar();
				PayPeriodInfo info = this.core.getPayPeriodInfo();
				Timestamp now = new Timestamp(cal.getTime().getTime());
				long normalStart, normalEnd, totalOT;
				normalEnd = info.periodEnd.getTime();
				// Cast to long before multiplying so the milliseconds cannot overflow int. For
				// example, 14 days gives 14 * 86,400,000 = 1,209,600,000 ms, and 25 days or more
				// would exceed Integer.MAX_VALUE.
				normalStart = normalEnd - (((long)info.periodDuration) * 3600L * 24L * 1000L);
				
				// get daily OT to work
				ArrayList breaks = this.core.getBreaks();
				EmployeeTimeCalculator employeeTimeCalculator = new EmployeeTimeCalculator();
				int normalLevel = -1;
				int overtimeLevel = -1;
				// Reads payLevel1 to payLevel20 by reflection. The first level containing "OT" is
				// the overtime level, and the first non-empty level before it is the normal level.
				// A missing field or a null level throws, is caught below, and abandons the whole
				// calculation.
				for (int pos = 1; pos <= 20; pos++)
				{
					Field field = employee.getClass().getDeclaredField("payLevel" + pos);
					field.setAccessible(true);
					String payLevel = (String)field.get(employee);
					if (payLevel.contains("OT"))
					{
						overtimeLevel = pos;
						break;
					}
					else if (normalLevel == -1 && !payLevel.isEmpty()) // assume first level is non-OT
						normalLevel = pos;
				}
				// With no OT level, overtime is booked at the normal level, which stays -1 if
				// every level is empty.
				if (overtimeLevel == -1) // no OT level found
					overtimeLevel = normalLevel;
					
				if (employee.currentHours > 0)
				{
					ArrayList times = employeeTimeCalculator.getPaidTimeAndOvertime(employee, info, breaks);
					TimeDetail timeDetail, newTimeDetail;
					int i = times.size();

					totalOT = 0;
					
					// Walks details from last to first, so weekly overtime comes out of the latest
					// shifts first.
					while (i > 0)
					{
						timeDetail = (TimeDetail)times.get(i - 1);
						// Only finished, uncanceled shifts that end inside the pay period qualify.
						// Their sent time must also be under one minute past the epoch, which
						// matches the zero timestamp given to the overtime entries created here.
						if (timeDetail.in != null && timeDetail.out != null && !timeDetail.canceled 
								&& timeDetail.out.getTime() <= normalEnd 
								&& timeDetail.out.getTime() >= normalStart 
								&& timeDetail.sent.getTime() < 60000L)
						{
							if (timeDetail.dailyOvertime > 0 || timeDetail.weeklyOvertime > 0)
							{
								newTimeDetail = new TimeDetail();
								
								newTimeDetail.id = -1L;
								newTimeDetail.sent = new Timestamp(0L);
								
								newTimeDetail.in = timeDetail.in;
								newTimeDetail.out = timeDetail.out;
								newTimeDetail.payLevel = overtimeLevel;
								
								// Daily overtime takes precedence; weekly overtime is used only
								// when a shift has no daily overtime.
								if (timeDetail.dailyOvertime > 0)
									newTimeDetail.total = timeDetail.dailyOvertime;
								else
								{
									newTimeDetail.total = timeDetail.weeklyOvertime;
									totalOT += timeDetail.weeklyOvertime;
								}
								employee.times.add(newTimeDetail);
							}
							if (timeDetail.dailyOvertime > 0)
								timeDetail.total = timeDetail.dailyTotal - timeDetail.dailyOvertime;
							else
							{
								// Weekly overtime carries backward. With 3 units pending and a
								// shift of 8, the shift keeps 5 and nothing carries. With 10
								// pending and a shift of 8, 2 remain pending for earlier shifts.
								if (totalOT > timeDetail.dailyTotal)
									totalOT -= timeDetail.dailyTotal;
								else
								{
									timeDetail.total = timeDetail.dailyTotal - totalOT;
									totalOT = 0;
								}
							}
						}
						i--;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

        class ItemQb extends Item {

            String taxTypeStr = "";

            /**
             * Every ItemQb starts marked as changed.
             */
            public ItemQb() {
                this.changed = true;
            }

        }

		public String exportEmployeeTimes(String requestId) {
			
			StringBuilder xmlBuf = new StringBuilder();
			Employee emp;
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// Formats td.total as an elapsed time, e.g. 30,600,000 ms gives PT08H30M00S. GMT keeps
			// the local offset out of it. HH is the hour of the day, so a total must stay under 24
			// hours to read correctly.
			SimpleDateFormat timeFormat = new SimpleDateFormat("'PT'HH'H'mm'M'ss'S'");
			timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			DecimalFormat decimalFormatter = new DecimalFormat("######0.00");
   		    DecimalFormat itemIdFormatter = new DecimalFormat("000");
   		    Hashtable gcd = glDepartments;

	   		try {
	   			
	   			writeHeader10(xmlBuf, false);
	   			
	   			PayPeriodInfo pp = core.getPayPeriodInfo();
	   		    GregorianCalendar now = new GregorianCalendar();
	   		    int n;
	   		    Timestamp nowTs = new Timestamp(now.getTime().getTime()); 
   		    	TimeDetail td;
	   		    // The L suffixes keep the product in long arithmetic. A 14 day period subtracts
	   		    // 1,209,600,000 ms, which is close to the int limit, and longer periods would pass
	   		    // it.
	   		    long  periodStart = pp.periodEnd.getTime() - pp.periodDuration*24L*60L*60L*1000L;  // number of millis per day (24 * 60 * 60 * 1000)
	   		    
	   		    List emps = core.getEmployeesWithOpenDetailFromTimeRange(new Timestamp(periodStart), pp.periodEnd);

	   		    n = emps.size();
	   		    handleResult("preparing to export times");
	   		    for( int e=0; e < n; e++ ) {
	   		    	emp = (Employee)emps.get(e);
	   		    	
	   		    	if( emp.currentHours <= 0 )
	   		    		continue; // don't export zero time employees
	   		    	

	   		    	if( emp.times != null ) {
	   		    		// Overtime is worked out for the whole employee before any detail is
	   		    		// written, so each detail is exported with its adjusted values.
	   		    		if( emp.overtimeOver8 )
	   		    			calculateOvertime(emp);
   		    		
	   		    		int tn = emp.times.size();
	   		    		for( int t=0; t < tn; t++ ) {
	   		    			td = (TimeDetail)emp.times.get(t);
	   		    			
	   		    			if( td.in == null || td.out == null )
	   		    				continue;  // Empty ones.
	   		    			
	   		    			if( td.canceled )
	   		    				continue;
	   		    			
	   		    			// Only details whose clock-out falls within periodStart..periodEnd,
	   		    			// both ends included, are exported.
	   		    			if( td.out.getTime() > pp.periodEnd.getTime() )
	   		    				continue;  // not for this pay period
	   		    			

	   		    			if( td.out.getTime() < periodStart )
	   		    				continue;  // not for this pay period
	   		    			
	   		    			// only details with a sent time under one minute are exported
	   		    			if( td.sent.getTime() >= 1 * 60 * 1000)
	   		    				continue;
	   		    			

	   		    			xmlBuf.append("    <TimeTrackingAddRq requestID=\"" + getRequestID() + "\">\r\n");
	   		    			xmlBuf.append("       <TimeTrackingAdd>\r\n");
	   		    			xmlBuf.append("          <TxnDate>" + dateFormat.format(td.out) + "</TxnDate>\r\n");
		   		    		xmlBuf.append("          <EntityRef><ListID>" + emp.accountingId + "</ListID></EntityRef>\r\n");
		   		    		xmlBuf.append("          <Duration>" + timeFormat.format(td.total) + "</Duration>\r\n");
		   		    		
		   		    		String deptName = (String)gcd.get(emp.employeeClass);
		   		    		
		   		    		if( deptName != null && !deptName.isEmpty() ) {
		   		    			deptName = deptName.trim();
		   		    			
		   		    			if( deptName.length() > 0 ) {
		   		    				xmlBuf.append("           <ClassRef>\r\n");
		   		    				xmlBuf.append("               <ListID>" + insertSpecial(deptName) + "</ListID>\r\n");
		   		    				xmlBuf.append("           </ClassRef>\r\n");
		   		    			}
		   		    		}
		   		    		
		   		    		//  This is how you would address payroll items from QBWEB
		   		    		if( payrollItems.length > 0 && td.payLevel > 0 ) {
		   		    			if( payrollItems[td.payLevel] != null ) {
		   		    				xmlBuf.append("          <PayrollItemWageRef>\r\n");
		   		    				xmlBuf.append("              <FullName>" + payrollItems[td.payLevel] + "</FullName>\r\n");
		   		    				xmlBuf.append("          </PayrollItemWageRef>\r\n");
		   		    			}
		   		    		}

		   		    		xmlBuf.append("          <BillableStatus>NotBillable</BillableStatus>\r\n");
		   		    		xmlBuf.append("       </TimeTrackingAdd>\r\n");
		   		    		xmlBuf.append("    </TimeTrackingAddRq>\r\n");
	   		    		}
	   		    	}
	   		    }
 	   		    
 	   		    writeFooter(xmlBuf);
	   		    
	   		} catch( Exception e ) {
	   			handleException(e);
	   		}
	   		
			return xmlBuf.toString();			
		}

		/**
		 * Case-insensitive search for the first match, returning -1 when name is not found.
		 */
		public int getFieldPosition(String name, ArrayList searchIn) {
			int x, n = searchIn.size();

			for( x=0; x < n; x++ ) {
				if( ((String)searchIn.get(x)).compareToIgnoreCase(name) == 0 )
					return x;
			}
			return -1;
		}

		private Double getBigDecimalElement(String tag, String xml) {
			String subval;
			
			// Only the first occurrence counts, and the tag must appear without attributes.
			// Missing tags and unparsable text both yield 0.
			int s = xml.indexOf("<" + tag + ">", 0);
			int e = xml.indexOf("</" + tag + ">", s);

			if( s < 0 || e <= s )
				return new Double(0);

			// Skips "<", the tag and ">": for "Price" that is 5 + 2 = 7 characters.
			subval = xml.substring(s+tag.length()+2, e).trim();
			Double retVal;
			
			try {
				retVal = new Double(subval);
			} catch( NumberFormatException ne ) {
				retVal = new Double(0);
			}
			
			return retVal;
		}

		/**
		 * Returns the untrimmed content of the first exact <tag>, or "" when it is absent. Callers
		 * rely on never getting null.
		 */
		public String getElement(String tag, String xml) {
			int s = xml.indexOf("<" + tag + ">", 0);
			int e = xml.indexOf("</" + tag + ">", s);

			if( s < 0 || e <= s )
				return "";

			return xml.substring(s+tag.length()+2, e);
		}

		private String getQueryElement(String tag, String xml) {
			// Matches "<tag" as a prefix so attributes are allowed. A longer tag starting with the
			// same letters also matches.
			int s = xml.indexOf("<" + tag, 0);
			int e = xml.indexOf("</" + tag + ">", s);

			if( s < 0 || e <= s )
				return "";

			int v = xml.indexOf('>', s);
			
			if( v < 0 )
				return "";
			
			return xml.substring(v+1, e);
		}

		public void getCommonElements(ItemQb target, String from) {
			target.inactive = (getElement("IsActive", from).compareToIgnoreCase("false") == 0);
	
			String name = getElement("FullName", from);
			
			String code = getElement("BarCodeValue", from);
	
			//  getting print items in group types
			String isPrintable = getElement("IsPrintItemsInGroup", from);
			
			// Group and tax-group items take their short Name rather than FullName as the fallback
			// code.
			if( isPrintable.length() > 0)
				name = getElement("Name", from);
			
			String isWedoofTaxGroup = getElement("TaxRate", from);
			
			if( isWedoofTaxGroup.length() > 0)
				name = getElement("Name", from);
	
			int dsta = from.indexOf("<DataExtRet>");
				
			String temporary = "";
			
			if( dsta > 0 )
				temporary = from.substring(dsta);
			
			int dend = temporary.length() == 0 ? 1 : 0;
			int tln;
			String dataex;
			
	   		itemSKU = "";
			
			//  If this item has a barcode, we want to use it as it is the code.
			if( code == null || code.isEmpty() ) {
				code = "";
			} else
				itemSKU = code;
			
			// temporary starts at the first <DataExtRet>. Each pass reads that block's content and
			// then cuts past it. The loop stops when no content of two or more characters is left.
			while( dend == 0 ) {
				dataex = getElement("DataExtRet", temporary);
				tln = dataex.length();
				
				if( tln <= 1 ) {
					dend = 1;
				} else {
					// 25 is the length of "<DataExtRet>" (12) plus "</DataExtRet>" (13). A 40
					// character block therefore advances 65 characters. This assumes no text sits
					// between blocks.
					tln += 25;  // for the tag
					dend = dataex.length() == 0 ? 1 : 0;
	
					String deName = getElement("DataExtName", dataex).trim();
	
					// A SKU extension replaces the barcode, and when several are present the last
					// one wins.
					if( deName.compareToIgnoreCase("SKU") == 0 ) {
						code = getElement("DataExtValue", dataex).trim();
						itemSKU = code;
					}
					
					//  check item type
					if( deName.compareToIgnoreCase("TYPE") == 0 ) {
						String typeValue = getElement("DataExtValue", dataex);
						target.type = stripSpecial(typeValue);
						
						//  check modifiers for scales
						target.scale = (typeValue.indexOf("/#") != -1);
						
						//  check modifiers for serialized
						if ((typeValue.indexOf("/S") > -1) || (typeValue.indexOf("/s") > -1))
							target.serialized = true;
						
						//  check modifiers for no discounts
						if ((typeValue.indexOf("/d") > -1) || (typeValue.indexOf("/D") > -1))
							target.noDiscount = true;
					}
					
					if( deName.compareToIgnoreCase("CHOICES") == 0 )
						target.choiceGroup = getElement("DataExtValue", dataex);
					
					temporary = temporary.substring(tln);
				}
			}
	
			if( code.length() > 0 )
				target.code = code;
			else
				target.code = name;
	
			target.name = getElement("FullName", from);
			target.accountingCode = getElement("FullName", from);
			target.accountingRef = getElement("ListID", from);
			String tempStr = getElement("SalesDesc", from).trim();
			if( tempStr.length() == 0 )
				tempStr = getElement("ItemDesc", from).trim();
			target.description = tempStr;
			target.alternateDescription = tempStr;		
			target.cost = getBigDecimalElement("PurchaseCost", from);
			target.salesAccount = getElement("FullName", getElement("IncomeAccountRef", from));
			target.inventoryAccount = getElement("FullName", getElement("AssetAccountRef", from));
			target.cogsAccount = getElement("FullName", getElement("COGSAccountRef", from));
	
			target.onHand = getBigDecimalElement("QuantityOnHand", from); 
			
			int q= 0;
			String temp;
			tempStr = getElement("SalesTaxCodeRef", from);
			if( tempStr != null ) {
				temp = getElement("FullName", tempStr);
				if( temp.compareToIgnoreCase("Tax") == 0 | temp.compareToIgnoreCase("TxL") == 0 ) {	
					target.taxTypeStr = "TAXABLE";
					target.taxType = 0;
				} else {
					target.taxTypeStr = "EXEMPT";
					target.taxType = 1;
				}
				
				target.taxable = (target.taxType == 0);
				++q;
				
				if( countryCode.compareToIgnoreCase("UK7") == 0 || countryCode.compareToIgnoreCase("CA7") == 0 ) {
					target.taxTypeStr = "TAXABLE";
					target.taxType = 0;
					target.taxable = true;
					temp = Utility.fixString(temp);
					tempStr = temp;
				}
			}
			
			//  EU version support for value added tax exemptions
			ArrayList vec = new ArrayList(Utility.getElementList("TaxCodeRef", from));
			// With one TaxCodeRef the first entry is used. With two or more, and q counted above,
			// the second entry (index 1) is used.
			q = q >= vec.size() ? 0 : 1;
			if( vec.size() > 0 ) {
				temp = (String)vec.get(q);
				if( temp != null && temp.length() > 0 )
					target.vatCode = Utility.fixString(getElement("FullName", temp));
			}
			
			// TaxCodeForSaleRef overrides the VAT code taken from TaxCodeRef.
			temp = getElement("TaxCodeForSaleRef", from);
			if( temp != null && temp.length() > 0 )
				target.vatCode = Utility.fixString(getElement("FullName", temp));
			
	
			// For CA7, the sales tax code name from SalesTaxCodeRef replaces both VAT code sources
			// above.
			if( countryCode.compareToIgnoreCase("CA7") == 0 )
				target.vatCode = tempStr;
			
			target.price1 = getBigDecimalElement("SalesPrice", from);
			
			String venRef = getElement("PrefVendorRef", from);
			
			// vendors must be created before this runs. Vendors are keyed by name, so a repeated
			// name replaces the earlier entry.
			if( venRef != null & venRef.length() > 0 ) {
				venRef = getElement("FullName", venRef);
				Vendor v = new Vendor();
				v.code = venRef;
				v.name = v.code;
				vendors.put(v.code, v);
			}

			target.manufacturerPartNumber = getElement("ManufacturerPartNumber", from);
			target.isStock = false;
		}

		/**
		 * Removes only the first /D, /# and /S, whatever their case. For example "RETAIL/S/D"
		 * becomes "RETAIL". An empty result becomes a single space.
		 */
		private String stripSpecial(String str) {
			int i;
			
			i = str.toUpperCase().indexOf("/D");
			if( i > -1 ) {
				if( i + 2 < str.length() )
					str = str.substring(0, i) + str.substring(i + 2);
				else
					str = str.substring(0, i);
			}
			
			i = str.toUpperCase().indexOf("/#");
			if( i > -1 ) {
				if( i + 2 < str.length() )
					str = str.substring(0, i) + str.substring(i + 2);
				else
					str = str.substring(0, i);
			}
			
			i = str.toUpperCase().indexOf("/S");
			if( i > -1 ) {
				if( i + 2 < str.length() )
					str = str.substring(0, i) + str.substring(i + 2);
				else
					str = str.substring(0, i);
			}
			
			if( (str == null) || (str.length() == 0) )
			    str = " ";
	
			return str;
		}

		private void setPriceLevels(Item target) {
		    double basePrice;
		    double afterPlPrice;
			Item	oldItem;
			String workingName;
			
			// get the stored copy of this item, if there is one
			try {
				// A failed lookup is treated the same as an item that was never stored, so its
				// prices are recalculated.
				oldItem = core.getItemByAccountingRef(target.accountingRef);
			} catch ( Exception e ) {
				System.out.println("Item " + target.code + " " + target.accountingRef + " not found");
				e.printStackTrace();
				oldItem = null;
			}
			
			//  just leave prices as they were - do not update them
			if( oldItem != null && allowItemPriceUpdate == false ) {
				target.price1 = oldItem.price1;
				target.price2 = oldItem.price2;
				target.price3 = oldItem.price3;
				target.price4 = oldItem.price4;
				target.price5 = oldItem.price5;
				
				return;	
			}
			
			// Each level starts from price1. A level's percent applies only when it is beyond
			// ±0.001. For example 10.00 with -10 gives 9.00.
			BigDecimal myPrice = new BigDecimal(target.price1);
			
			if( priceLevel2 != null ) {
				//  is there a percent price level
				
				// percent modifier for price level 2
				basePrice = myPrice.doubleValue();
				if( priceLevel2.amount > .001 || priceLevel2.amount < -.001 )
					afterPlPrice = basePrice + (priceLevel2.amount * basePrice) / 100;
				else
					afterPlPrice = basePrice;
				
				//  look for item adustments for price level 2
				if( priceLevel2.isItemBased ) {
					workingName = target.name;
					ItemPriceLevel tmp = new ItemPriceLevel(workingName, 0, false);
					int tn = priceLevel2.items.indexOf(tmp);
					
					//  there is an adjustment for this item
					if( tn > -1 ) {
						// An item percent applies on top of the level percent, so 9.00 with 5
						// gives 9.45. An absolute amount replaces the price outright.
						tmp = (ItemPriceLevel)priceLevel2.items.get(tn);
						if( tmp.isPercent ) {									
							afterPlPrice = afterPlPrice + (tmp.amount * afterPlPrice) / 100;
						} else {
							afterPlPrice = tmp.amount;
						}
					}
				}
					
				target.price2 = afterPlPrice;
			}
			
			if( priceLevel3 != null ) {
				//  is there a percent price level
				
				// percent modifier for price level 3
				basePrice = myPrice.doubleValue();
				if( priceLevel3.amount > .001 || priceLevel3.amount < -.001 )
					afterPlPrice = basePrice + (priceLevel3.amount * basePrice) / 100;
				else
					afterPlPrice = basePrice;
				
				//  look for item adustments for price level 3
				if( priceLevel3.isItemBased ) {
					workingName = target.name;
					ItemPriceLevel tmp = new ItemPriceLevel(workingName, 0, false);
					int tn = priceLevel3.items.indexOf(tmp);
					
					//  there is an adjustment for this item
					if( tn > -1 ) {
						tmp = (ItemPriceLevel)priceLevel3.items.get(tn);
						if( tmp.isPercent ) {									
							afterPlPrice = afterPlPrice + (tmp.amount * afterPlPrice) / 100;
						} else {
							afterPlPrice = tmp.amount;
						}
					}
				}
					
				target.price3 = afterPlPrice;
			}

			if( priceLevel4 != null ) {
				//  is there a percent price level
				
				// percent modifier for price level 4
				basePrice = myPrice.doubleValue();
				if( priceLevel4.amount > .001 || priceLevel4.amount < -.001 )
					afterPlPrice = basePrice + (priceLevel4.amount * basePrice) / 100;
				else
					afterPlPrice = basePrice;
				
				//  look for item adustments for price level 4
				if( priceLevel4.isItemBased ) {
					workingName = target.name;
					ItemPriceLevel tmp = new ItemPriceLevel(workingName, 0, false);
					int tn = priceLevel4.items.indexOf(tmp);
					
					//  there is an adjustment for this item
					if( tn > -1 ) {
						tmp = (ItemPriceLevel)priceLevel4.items.get(tn);
						if( tmp.isPercent ) {									
							afterPlPrice = afterPlPrice + (tmp.amount * afterPlPrice) / 100;
						} else {
							afterPlPrice = tmp.amount;
						}
					}
				}
					
				target.price4 = afterPlPrice;
			}

			if( priceLevel5 != null ) {
				//  is there a percent price level
				
				// percent modifier for price level 5
				basePrice = myPrice.doubleValue();
				if( priceLevel5.amount > .001 || priceLevel5.amount < -.001 )
					afterPlPrice = basePrice + (priceLevel5.amount * basePrice) / 100;
				else
					afterPlPrice = basePrice;
				
				//  look for item adustments for price level 5
				if( priceLevel5.isItemBased ) {
					workingName = target.name;
					ItemPriceLevel tmp = new ItemPriceLevel(workingName, 0, false);
					int tn = priceLevel5.items.indexOf(tmp);
					
					//  there is an adjustment for this item
					if( tn > -1 ) {
						tmp = (ItemPriceLevel)priceLevel5.items.get(tn);
						if( tmp.isPercent ) {									
							afterPlPrice = afterPlPrice + (tmp.amount * afterPlPrice) / 100;
						} else {
							afterPlPrice = tmp.amount;
						}
					}
				}
					
				target.price5 = afterPlPrice;
			}

			//  United Kingdom version requires updating prices with VAT removed
			if (countryCode.equalsIgnoreCase("UK7"))
				core.updatePricesWithVatRemoved(target);
		}

		private void setSalesOrPurchase(ItemQb target, String from, String moreData) {
			String tempStr;
			//   special processing for purchase items
			tempStr = getElement("SalesDesc", from).trim();
			
			if( tempStr.length() == 0 )
				tempStr = getElement("Desc", from);
			
			if( tempStr.length() == 0 )
				tempStr = " ";
			
			target.description = tempStr;
			target.alternateDescription = tempStr;
			
			//  get the sale price
			double salePrice = getBigDecimalElement("SalesPrice", from);
			// A zero SalesPrice is treated as missing and Price is read instead.
			if( salePrice == 0.0 )
				salePrice = getBigDecimalElement("Price", from);
			
			target.price1 = salePrice;

			//  United Kingdom version: a price that includes tax is divided by the tax factor to get the pre-tax amount
			if( countryCode.compareToIgnoreCase("UK7") == 0 ) {
				// taxTypeStr comes from getCommonElements, which must run first, and taxRates must
				// hold that key. With a 20 rate the factor is 1.2, so 12.00 becomes 10.000,
				// rounded half up to 3 places.
				if( getElement("IsTaxIncluded", moreData).compareToIgnoreCase("true") == 0 && taxRates != null ) {
					tempStr = target.taxTypeStr;
					BigDecimal taxFactor = ((BigDecimal)taxRates.get(tempStr)).divide( new BigDecimal(100)).add(new BigDecimal(1.0));
					BigDecimal itemPrice = new BigDecimal(getBigDecimalElement("SalesPrice", moreData).doubleValue());
					
					if( itemPrice.doubleValue() == 0.0 )
						itemPrice = new BigDecimal(getBigDecimalElement("Price", from).doubleValue());
					
					if( taxFactor.compareTo( new BigDecimal(0.0)) != 0 )
						itemPrice = itemPrice.divide(taxFactor, 3, RoundingMode.HALF_UP);
					
					target.price1 = itemPrice.doubleValue();
				}
			}
			
			tempStr = getElement("IncomeAccountRef", from);
			
			//  fall back to the account reference
			if( tempStr == null || tempStr.length() == 0 )
				tempStr = getElement("AccountRef", from);
			
			target.salesAccount  = getElement("FullName", tempStr);
		}

		private void updateItemId(Item target, String from) {
			if( usesFullName )
				target.code = getElement("FullName", from);
			else
				target.code = getElement("Name", from);
			
			// itemSKU is left over from the last getCommonElements call, so that call must have
			// been for this same item.
			if( !itemSKU.isEmpty() )
				target.code = itemSKU;

			// The length check applies to the final code, which may be the SKU.
			if( usesFullName && target.code.length() > 50) {
				// items this long can not be imported, so mark them as such and move to the next
				if( isServerMobile ) 
					return;  //  the mobile server keeps items with long ids
				
				target.accountingRef = "NOT_IMPORTED";
				return;
			}
			
			if (!usesFullName) {
				Item foundItem = core.getItemByCode(target.code);
				
				// With short names, a code already stored is excluded unless a SKU makes it
				// distinct.
				if (foundItem != null && itemSKU.isEmpty())
					// we already have this short name (name field) so we
					// need to exclude this item because we can only import
					// a unique id (if we are using the name field vs. the
					// full name field)
					target.accountingRef = "NOT_IMPORTED";
			}	
		}

        // Store data of site and QB payment items
        public class QbPaymentItem {
            String paymentItemName;

            String paymentMethodId;

            String paymentMethodName;

            public QbPaymentItem() {
                this.paymentItemName = "";
                this.paymentMethodId = "";
                this.paymentMethodName = "";
            }

            public QbPaymentItem(String paymentItemName, String paymentMethodId, String paymentMethodName) {
                this.paymentItemName = paymentItemName;
                this.paymentMethodId = paymentMethodId;
                this.paymentMethodName = paymentMethodName;
            }
        }

        /**
         * Returns false only when a custom field check fails, and nothing is saved then. An error
         * response, a thrown exception and a normal run all return true.
         */
        public boolean getItems(String body) {
            String response = body;

            if (body.length() == 0) {
                handleResult("No Items exported.");
            }

            // Timestamp to reset all items to..
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            // A fresh vendor cache on each call, so the vendors saved at the end come only from
            // this response.
            this.vendors = new Hashtable();
            // get error
            String error = getElement("error", response);

            // error data exists return it right away
            if (error != null && error.compareToIgnoreCase("Error") == 0) {
                // The text before the <error> tag is reported. With no tag in the body, the whole
                // body is reported.
                int pos = body.indexOf("<error>");
                String sumitErrorStr = pos > -1 ? body.substring(0, pos) : body;
                handleResult(sumitErrorStr + " Error report: ");
                // true means no necessary error to log
                return true;
            }

            try {
                POSDataContainer items = new POSDataContainer();
                POSDataContainer unimported = new POSDataContainer();
                // reset the taxRates hashtable
                this.taxRates = new Hashtable();
                // UK and Canada use VAT tax items, tax groups and tax codes
                if (countryCode.compareToIgnoreCase("UK7") == 0 || countryCode.compareToIgnoreCase("CA7") == 0) {
                    // hashtable with list id and tax type and tax percent
                    // used to find tax group types, gst and hst
                    // key is list id, must be unique for all taxes
                    // hashtable contains item which contain tax type
                    // and tax rate in price1 or price2
                    Hashtable taxList = new Hashtable();

                    ArrayList taxElements = new ArrayList(Utility.getElementList("ItemSalesTaxRet", response));
                    int taxCound = taxElements.size();
                    // export the sales taxes
                    for (int i = 0; i < taxCound; i++) {
                        String taxRet = (String) taxElements.get(i);
                        ItemQb taxItem = new ItemQb();
                        // keep track of this names for sales tax groups
                        if (taxRet.length() > 0) {
                            getCommonElements(taxItem, taxRet);
                            String taxName = getElement("Name", taxRet);
                            String taxId = taxItem.code = getElement("ListID", taxRet);

                            // set Item type
                            taxItem.type = "VatTax";

                            // get piggyBackRate element and set to noDiscount
                            // noDiscount is false for piggyback rates and QST taxes
                            String piggyBackRate = getElement("IsPiggybackRate", taxRet);
                            piggyBackRate = Utility.fixString(piggyBackRate);
                            // if Quebec or piggy back in USA
                            boolean quebecTax = taxName.indexOf("QST") > -1 ? true : false;
                            // noDiscount is false when the name contains QST or the piggyback flag
                            // reads True, and true otherwise. For example "QST" gives false
                            // whatever the flag says, and "GST" with the flag False gives true.
                            taxItem.noDiscount = ((quebecTax ? "True" : piggyBackRate).compareToIgnoreCase("True") != 0);
                            // sub ind 1 (first tax cell) for GST and HST
                            // sub ind 0 (second tax cell) for other tax items
                            int subInd = taxName.indexOf("GST") > -1 ? 1 : 0;
                            // in Canada we have two taxes, GST and HST get here all taxes
                            if (taxName.indexOf("HST") > -1) {
                                subInd = 1;
                            }

                            // in UK all taxes go to the first tax cell.
                            if (countryCode.compareToIgnoreCase("UK7") == 0) {
                                subInd = 1;
                            }

                            // Only the chosen cell is set; the other cell keeps the ItemQb
                            // default.
                            Double price = getBigDecimalElement("TaxRate", taxRet);

                            if (subInd != 0) {
                                taxItem.price1 = price;
                            } else {
                                taxItem.price2 = price;
                            }

                            // put tax item in list
                            taxList.put(taxId, taxItem);
                        }

                    }
                    // Sales tax groups take their rates from the sales tax items they reference.
                    // Factored in:
                    // 1. tax name
                    // 2. piggy back rate: is QST
                    // 3. tax rate
                    taxElements = new ArrayList(Utility.getElementList("ItemSalesTaxGroupRet", response));
                    taxCound = taxElements.size();
                    for (int i = 0; i < taxCound; i++) {
                        String taxRet = (String) taxElements.get(i);
                        ItemQb taxItem = new ItemQb();
                        if (taxRet.length() > 0) {
                            getCommonElements(taxItem, taxRet);
                            String taxName = getElement("Name", taxRet);
                            String code = getElement("ListID", taxRet);
                            taxItem.name = taxName;
                            taxItem.type = "VatTax";
                            boolean isQST = false;

                            ArrayList taxRetList = new ArrayList(Utility.getElementList("ItemSalesTaxRef", taxRet));
                            int refCount = taxRetList.size();
                            for (int j = 0; j < refCount; j++) {
                                String taxRetItem = (String) taxRetList.get(j);
                                String name = getElement("FullName", taxRetItem);

                                // Get "IsPiggybackRate" value
                                String piggyBackRate = getElement("IsPiggybackRate", taxRetItem);
                                piggyBackRate = Utility.fixString(piggyBackRate);
                                // if Quebec or piggy back in USA
                                isQST = (name.indexOf("QST") > -1 ? "True" : piggyBackRate).compareToIgnoreCase("True") == 0;

                                // get the tax rate
                                ItemQb referencedTax = (ItemQb) taxList.get(getElement("ListID", taxRetItem));
                                // Check to be sure the tax code value exists in our hashtable. If not, skip it.
                                if (referencedTax != null) {
                                    // sub ind 1 (first tax cell) for GST and HST
                                    // sub ind 0 (second tax cell) for other tax items
                                    int subInd = name.indexOf("GST") > -1 ? 1 : 0;
                                    // in Canada we have two taxes, GST and HST get here all taxes
                                    if (name.indexOf("HST") > -1) {
                                        subInd = 1;
                                    }

                                    // in UK all taxes go to the first tax cell.
                                    if (countryCode.compareToIgnoreCase("UK7") == 0) {
                                        subInd = 1;
                                    }

                                    if (subInd != 0) {
                                        // A group has one rate per cell, so when several
                                        // referenced taxes land in the same cell the last one read
                                        // is kept. Under UK7, for example, every reference goes to
                                        // price1 and only the final rate remains.
                                        taxItem.price1 = referencedTax.price1;
                                    } else {
                                        taxItem.price2 = referencedTax.price2;
                                    }
                                }

                            } // eND for each tax code inside of the items group codes

                            // the last referenced tax decides noDiscount
                            taxItem.noDiscount = isQST ? false : true;

                            taxItem.code = code;
                            // Groups are stored in taxList under their own ListID beside the
                            // single taxes. A sales tax code read below may therefore point at
                            // either one, which is why the groups must be read before the codes.
                            taxList.put(code, taxItem);

                        }

                    }

                    // add the tax types
                    // Get the begining of the SalesTaxCodeRet
                    ArrayList taxCodeItemList = new ArrayList(Utility.getElementList("SalesTaxCodeRet", response));
                    int taxCodeItemCound = taxCodeItemList.size();

                    for (int i = 0; i < taxCodeItemCound; i++) {
                        String taxRetItem = (String) taxCodeItemList.get(i);
                        // check for valid data
                        if (taxRetItem.length() > 0) {
                            String codeName = getElement("Name", taxRetItem);
                            // Get the begining of the ItemSalesTaxRef node, so we can find the ListID for the Item
                            String itemTaxRef = getElement("ItemSalesTaxRef", taxRetItem);
                            // If there is no Reference to a Sales Tax, continue to the next one.
                            if(itemTaxRef == null || itemTaxRef.isEmpty()) {
                                this.core.input("Tax Code: " + codeName + " - Has No Sales Tax Reference - skipping\r\n");
                                // A skipped code gets no taxRates entry and no saved item.
                                continue;
                            }
                            // get the ListID, we now know we have a Sales Tax item
                            String itemId = getElement("ListID", itemTaxRef);
                            // get the FullName, we now know we have a Sales Tax item
                            String itemName = getElement("FullName", itemTaxRef);
                            double originalPrice;
                            // get the original item that the sales tax code refers to from the taxList hashtable.
                            ItemQb item = (ItemQb) taxList.get(itemId);

                            // Check to be sure the tax code value exists in our hashtable.
                            if (item == null) {

                                this.core.input("Tax Code: " + codeName + " - Has Missing Sales Tax Item for " + itemName + "\r\n");
                                this.core.input("Tax Code: " + codeName + " - Setting Tax Rate to zero\r\n");
                                // A code whose referenced tax is not in taxList still gets a
                                // taxRates entry, with rate 0.0.
                                originalPrice = 0.0;
                            } else {
                                // The value of subInd determines the tax category. 1 = first-tax-rate, 0 = second-tax-rate
                                int subInd = item.name.indexOf("GST") > -1 ? 1 : 0;
                                // in Canada we have two taxes, GST and HST get here all taxes
                                if (item.name.indexOf("HST") > -1) {
                                    subInd = 1;
                                }
                                // in UK all taxes go to the first tax cell.
                                if (countryCode.compareToIgnoreCase("UK7") == 0) {
                                    subInd = 1;
                                }
                                // if not 0 choose price1(rate1) else price2(rate2)
                                if (subInd != 0) {
                                    originalPrice = item.price1;
                                } else {
                                    originalPrice = item.price2;
                                }

                                // The tax item's code is replaced by the tax code name, so the
                                // saved VatTax carries the code name rather than its ListID. On
                                // this path a single tax or a group is saved only when a tax code
                                // refers to it.
                                item.code = codeName;
                                items.add(item);
                            }

                            // taxRates maps each tax code name to the chosen rate. For example,
                            // code "S" pointing at a tax with TaxRate 20 stores 20.0 under "S".
                            taxRates.put(codeName, originalPrice);
                        }
                    }
                } else {
                    // all other regions not CA
                    ArrayList taxElements = new ArrayList(Utility.getElementList("ItemSalesTaxRet", response));
                    int taxCound = taxElements.size();
                    // export the sales taxes
                    for (int i = 0; i < taxCound; i++) {
                        String taxRet = (String) taxElements.get(i);
                        ItemQb taxItem = new ItemQb();
                        // keep track of this names for sales tax groups
                        if (taxRet.length() > 0) {
                            getCommonElements(taxItem, taxRet);

                            // set Item type
                            taxItem.type = "SalesTax";

                            // Outside UK7 and CA7, every sales tax item is saved as SalesTax with
                            // its rate in price1 and no second rate.
                            taxItem.price1 = getBigDecimalElement("TaxRate", taxRet);
                            items.add(taxItem);
                        }

                    }
                }

                // add the tax types
                ArrayList taxElements = new ArrayList(Utility.getElementList("TaxCodeRet", response));
                int taxCound = taxElements.size();
                for (int i = 0; i < taxCound; i++) {
                    String taxRet = (String) taxElements.get(i);
                    Item taxItem = new Item();
                    // keep track of this names for sales tax groups
                    if (taxRet.length() > 0) {

                        taxItem.code = getElement("Name", taxRet);
                        taxItem.accountingRef = getElement("ListID", taxRet);
                        taxItem.description = getElement("Desc", taxRet);

                        // set Item type
                        taxItem.type = "VatTax";

                        // get Tax1Rate and 2 element
                        taxItem.price1 = getBigDecimalElement("Tax1Rate", taxRet);
                        taxItem.price2 = getBigDecimalElement("Tax2Rate", taxRet);

                        // get piggyBackRate element and set to noDiscount
                        String piggyBackRate = getElement("IsPiggybackRate", taxRet);
                        piggyBackRate = Utility.fixString(piggyBackRate);
                        // Here noDiscount follows only the piggyback flag, with no QST name check.
                        taxItem.noDiscount = (piggyBackRate.compareToIgnoreCase("True") != 0);
                        taxItem.inactive = false;

                        items.add(taxItem);
                    }

                }

                ArrayList elements = new ArrayList(Utility.getElementList("ItemInventoryAssemblyRet", response));

                int count = elements.size();

                // check for valid custom fields for the entire list
                boolean validCustomFields = true;

                for (int i = 0; i < count; i++) {
                    String itemRet = (String) elements.get(i);

                    // check for valid data
                    // items with duplicate custom field names are invalid.
                    validCustomFields = this.validateCustomFields(itemRet);

                    ItemQb inventoryItem = new ItemQb();

                    if (itemRet.length() > 0) {
                        // set Item type
                        inventoryItem.type = "Assembly";

                        getCommonElements(inventoryItem, itemRet);

                        setPriceLevels(inventoryItem);

                        // set the item as as isStock
                        inventoryItem.isStock = true;

                        updateItemId(inventoryItem, itemRet);

                        // updateItemId decides the import. An accountingRef of NOT_IMPORTED sends
                        // the item to the emailed report instead of the save.
                        if (inventoryItem.accountingRef.equals("NOT_IMPORTED")) {
                            unimported.add(inventoryItem);
                        } else {
                            items.add(inventoryItem);
                        }
                    }

                }

                elements = new ArrayList(Utility.getElementList("ItemInventoryRet", response));

                count = elements.size();

                for (int i = 0; i < count; i++) {
                    String itemRet = (String) elements.get(i);

                    // check for valid data
                    // items with duplicate custom field names are invalid.
                    if (validCustomFields) {
                        validCustomFields = this.validateCustomFields(itemRet);
                    }

                    ItemQb inventoryItem = new ItemQb();

                    if (itemRet.length() > 0) {
                        // set Item type
                        inventoryItem.type = "Part";

                        getCommonElements(inventoryItem, itemRet);

                        setPriceLevels(inventoryItem);

                        // set the item as as isStock
                        inventoryItem.isStock = true;

                        updateItemId(inventoryItem, itemRet);

                        if (inventoryItem.accountingRef.equals("NOT_IMPORTED")) {
                            unimported.add(inventoryItem);
                        } else {
                            items.add(inventoryItem);
                        }
                    }

                }

                elements = new ArrayList(Utility.getElementList("ItemNonInventoryRet", response));

                count = elements.size();

                for (int i = 0; i < count; i++) {
                    String itemRet = (String) elements.get(i);

                    // check for valid data
                    // items with duplicate custom field names are invalid.
                    if (validCustomFields) {
                        validCustomFields = this.validateCustomFields(itemRet);
                    }

                    ItemQb inventoryItem = new ItemQb();

                    if (itemRet.length() > 0) {
                        // set Item type
                        inventoryItem.type = "NonInventory";

                        getCommonElements(inventoryItem, itemRet);

                        String salesOrPurchase = getElement("SalesOrPurchase", itemRet);

                        if (salesOrPurchase != null && salesOrPurchase.length() > 0) {
                            setSalesOrPurchase(inventoryItem, salesOrPurchase, itemRet);
                        }

                        setPriceLevels(inventoryItem);

                        updateItemId(inventoryItem, itemRet);

                        if (inventoryItem.accountingRef.equals("NOT_IMPORTED")) {
                            unimported.add(inventoryItem);
                        } else {
                            items.add(inventoryItem);
                        }
                    }

                }

                elements = new ArrayList(Utility.getElementList("ItemOtherChargeRet", response));

                count = elements.size();

                for (int i = 0; i < count; i++) {
                    String itemRet = (String) elements.get(i);

                    // check for valid data
                    // items with duplicate custom field names are invalid.
                    if (validCustomFields) {
                        validCustomFields = this.validateCustomFields(itemRet);
                    }

                    ItemQb inventoryItem = new ItemQb();

                    if (itemRet.length() > 0) {
                        // set Item type
                        inventoryItem.type = "Other";

                        getCommonElements(inventoryItem, itemRet);

                        // set the item SalesOrPurchaseDesc
                        setSalesOrPurchase(inventoryItem, getElement("SalesOrPurchase", itemRet), itemRet);

                        setPriceLevels(inventoryItem);

                        updateItemId(inventoryItem, itemRet);

                        if (inventoryItem.accountingRef.equals("NOT_IMPORTED")) {
                            unimported.add(inventoryItem);
                        } else {
                            items.add(inventoryItem);
                        }
                    }

                }

                elements = new ArrayList(Utility.getElementList("ItemDiscountRet", response));

                count = elements.size();

                for (int i = 0; i < count; i++) {
                    String itemRet = (String) elements.get(i);

                    // check for valid data
                    // items with duplicate custom field names are invalid.
                    if (validCustomFields) {
                        validCustomFields = this.validateCustomFields(itemRet);
                    }

                    ItemQb inventoryItem = new ItemQb();

                    if (itemRet.length() > 0) {

                        getCommonElements(inventoryItem, itemRet);

                        // item discount to mark as discount type
                        inventoryItem.type = "Discount";

                        // discount items are stored with a negative item price
                        BigDecimal PositiveDiscountRate = new BigDecimal(getBigDecimalElement("DiscountRate", itemRet).doubleValue());
                        // Discounts are stored negated. For example, a DiscountRate of 10 becomes
                        // a price1 of -10.0, and setPriceLevels runs after the negation.
                        BigDecimal negativeDiscountRate = PositiveDiscountRate.negate();
                        inventoryItem.price1 = negativeDiscountRate.doubleValue();

                        setPriceLevels(inventoryItem);

                        updateItemId(inventoryItem, itemRet);

                        if (inventoryItem.accountingRef.equals("NOT_IMPORTED")) {
                            unimported.add(inventoryItem);
                        } else {
                            items.add(inventoryItem);
                        }
                    }

                }

                elements = new ArrayList(Utility.getElementList("ItemServiceRet", response));

                count = elements.size();

                for (int i = 0; i < count; i++) {
                    String itemRet = (String) elements.get(i);

                    // check for valid data
                    // items with duplicate custom field names are invalid.
                    if (validCustomFields) {
                        validCustomFields = this.validateCustomFields(itemRet);
                    }
                    ItemQb inventoryItem = new ItemQb();

                    if (itemRet.length() > 0) {
                        // set Item type
                        inventoryItem.type = "Service";

                        getCommonElements(inventoryItem, itemRet);

                        // set the item SalesOrPurchaseDesc
                        setSalesOrPurchase(inventoryItem, getElement("SalesOrPurchase", itemRet), itemRet);

                        // also check the SalesAndPurchase element
                        String str = getElement("SalesAndPurchase", itemRet);

                        if (str != null && str.length() > 0) {
                            // set the item SalesAndPurchaseDesc
                            setSalesOrPurchase(inventoryItem, str, itemRet);
                        }

                        setPriceLevels(inventoryItem);

                        updateItemId(inventoryItem, itemRet);

                        if (inventoryItem.accountingRef.equals("NOT_IMPORTED")) {
                            unimported.add(inventoryItem);
                        } else {
                            items.add(inventoryItem);
                        }
                    }

                }

                elements = new ArrayList(Utility.getElementList("ItemGroupRet", response));

                count = elements.size();

                for (int i = 0; i < count; i++) {
                    String itemRet = (String) elements.get(i);

                    // check for valid data
                    // items with duplicate custom field names are invalid.
                    if (validCustomFields) {
                        validCustomFields = this.validateCustomFields(itemRet);
                    }
                    ItemQb inventoryItem = new ItemQb();

                    if (itemRet.length() > 0) {

                        getCommonElements(inventoryItem, itemRet);

                        // set Item type
                        inventoryItem.type = "GRP";

                        inventoryItem.name = getElement("Name", itemRet);

                        // Groups skip setPriceLevels and updateItemId, so they are always saved
                        // and never reported as unimported.
                        inventoryItem.isGroup = true;

                        getElement("IsPrintItemsInGroup", itemRet);

                        // set the changed flag, to true.
                        inventoryItem.changed = true;
                        // Always import items.
                        inventoryItem.imported = true;
                        // stamp the item only when regional servers exist
                        if (this.core.hasRegionalServers()) {
                            // All group items get the one timestamp taken at the start of this
                            // call.
                            inventoryItem.lastChanged = timestamp;
                        }

                        items.add(inventoryItem);
                    }

                }

                // Save all if all fields are valid

                if (!validCustomFields) {
                    // A single failed record skips saving vendors and items and skips the
                    // unimported report for the whole response.
                    return false;
                }

                Hashtable vendors = this.vendors;
                if (vendors != null && vendors.size() > 0) {
                    POSDataContainer container = new POSDataContainer();
                    container.addAll(this.vendors.values());
                    // Vendors are saved before items.
                    core.saveAllVendors(container);
                }

                core.saveAllItems(items, true);

                // send an email for items that were not imported
                int unimportedCount = unimported.size();

                if (unimportedCount > 0) {
                    StringBuilder text = new StringBuilder();

                    for (int i = 0; i < unimportedCount; i++) {
                        Item item = (Item) unimported.get(i);

                        text.append(item.name + " - " + item.description + "<br>");
                    }

                    // The message key depends on usesFullName. The name and description of every
                    // unimported item are placed on the current request's status before the email
                    // is sent.
                    String idKey = this.usesFullName ? "ITEM_NOT_IMPORTED_LENGTH" : "ITEM_NOT_IMPORTED_EXISTING";
                    currentRequest.responseStatus.additionalInfo = text.toString();
                    sendEmail(idKey, "");

                }

            } catch (Exception e) {
                // Any exception while parsing or saving is reported, and the method still returns
                // true. Steps already done before the failure are not undone here.
                handleException(e);
                // don't let this crash the connector. return true.

            }
            return true;

        }

        // used to validate customer and item Data extention fields
        public boolean validateCustomFields(String xml) {

            // Returns false for null or empty xml, or when two DataExtRet entries share a
            // DataExtName, and logs the record's Name in that case. A non-empty record with no
            // custom fields passes.
            boolean canImport = false;

            // record is NOT empty
            boolean notEmpty = (xml != null && xml.length() != 0 ? true : false);

            // get list of fields
            ArrayList dataExtFields = new ArrayList(Utility.getElementList("DataExtRet", xml));

            // store names here to check for duplicate names
            Hashtable customFields = new Hashtable();

            // check for duplicate names
            checkDuplicateFields: {
                // check for no fields
                if (dataExtFields.size() > 0) {
                    // check for empty
                    if (notEmpty) {
                        int count = dataExtFields.size();

                        for (int i = 0; i < count; i++) {
                            String dataRecord = (String) dataExtFields.get(i);
                            // get the DataExtName
                            String name = Utility.getElement("DataExtName", dataRecord);

                            // check for duplicate field names
                            if (customFields.get(name) != null) {
                                // duplicate field names exist
                                // can't import
                                canImport = false;
                                // Leaving the labelled block keeps canImport false and skips the
                                // reset to notEmpty below.
                                break checkDuplicateFields;
                            } else {
                                customFields.put(name, name);
                            }
                        }

                        // passed the check so it should be ok
                        // reset to notEmpty
                        canImport = notEmpty;
                    } else {
                        canImport = notEmpty;
                    }

                } else {
                    canImport = notEmpty;
                }
            }

            if (!canImport) {
                String objectId = Utility.getElement("Name", xml);
                this.core.input("Item detected with invalid data. ItemId: " + objectId);
            }
            return canImport;
        }

        public void getPayrollItems(String body) {
            String response = body;
            // A new 21-slot array is made on each call, so names from earlier calls are dropped.
            // Slots with no matching wage item stay null.
            payrollItems = new String[21];

            ArrayList elements = new ArrayList(Utility.getElementList("PayrollItemWageRet", response));

            int count = elements.size();

            int i = 0;

            for (i = 0; i < count; i++) {
                String itemRet = (String) elements.get(i);

                String name = getElement("Name", itemRet);
                // find the numeric tag
                int openBracket = name.indexOf('[');
                int closeBracket = name.indexOf(']');

                String num = "";

                if (openBracket >= 0 && closeBracket > openBracket) {
                    // The text between the first '[' and the first ']' gives the slot. For
                    // example, "Overtime [3]" goes to slot 3. Names without a bracketed tag are
                    // ignored, and numbers above 20 are dropped.
                    num = name.substring(++openBracket, closeBracket);

                    if (num.length() > 0) {
                        Integer n = new Integer(num);

                        if (n.intValue() <= 20) {
                            payrollItems[n.intValue()] = name;
                        }

                    }
                }

            }

        }

        /**
         * Updates the list of payment items from qb to store invoice/payments.
         */
        private void getSitePaymentItems(String body) {
            String response = body;

            ArrayList itemsList = new ArrayList(Utility.getElementList("ItemPaymentRet", response));

            int count = itemsList.size();

            // The list is replaced only when the response holds at least one ItemPaymentRet, so a
            // response with none keeps the previous list.
            if (count > 0) {

                // Populate the payment items list.
                paymentItemsList = new Hashtable();

                for (int i = 0; i < count; i++) {
                    String item = (String) itemsList.get(i);

                    // creates the site payment item.
                    String paymentItemName = getElement("Name", item);
                    String paymentMethodRef = getElement("PaymentMethodRef", item);
                    String paymentMethodId = getElement("ListID", paymentMethodRef);
                    String paymentMethodName = getElement("FullName", paymentMethodRef);

                    QbPaymentItem serverPaymentItem = new QbPaymentItem();
                    serverPaymentItem.paymentItemName = paymentItemName;
                    serverPaymentItem.paymentMethodId = paymentMethodId;
                    serverPaymentItem.paymentMethodName = paymentMethodName;

                    if (!paymentItemsList.contains(serverPaymentItem)) {
                        // Entries are keyed by payment item name, so a later item with the same
                        // name replaces the earlier one.
                        paymentItemsList.put(paymentItemName, serverPaymentItem);
                    }
                }
            }
        }

        public void getEmployees(String qbResult) {
            String safeResult = qbResult;
            System.getProperty("user.dir");
            if (qbResult.length() == 0) {
                handleResult("No employees exported from QuickBooks.");
            }

            // An error element reading "Error" in any case marks a failed request. The message
            // passed on is the text before the <error> tag, so "Connection
            // failed<error>Error</error>" reports "Connection failed".
            String isError = getElement("error", qbResult);
            if (isError.compareToIgnoreCase("Error") == 0) {
                String errorResult = safeResult;
                int len = errorResult.indexOf("<error>");
                if (len > -1) {
                    errorResult = errorResult.substring(0, len);
                }
                handleResult(errorResult);
                return;
            }

            boolean isCA7 = false;
            if (countryCode.compareToIgnoreCase("CA") == 0) {
                isCA7 = true;
            }

            try {
                ArrayList elements = new ArrayList();
                // Unwraps QBXML and then QBXMLMsgsRs before reading the EmployeeQueryRs.
                qbResult = getElement("QBXMLMsgsRs", getElement("QBXML", qbResult));
                String empQueryRs = getQueryElement("EmployeeQueryRs", qbResult);

                ArrayList employees = new ArrayList(Utility.getElementList("EmployeeRet", empQueryRs));
                int len = employees.size();
                for (int i = 0; i < len; i++) {
                    String emp = (String) employees.get(i);

                    String listId;

                    Employee e = new Employee();
                    // Only records whose IsActive reads TRUE in any case are imported. Any other
                    // value skips the employee.
                    isError = getElement("IsActive", emp);
                    if (isError.compareToIgnoreCase("TRUE") != 0) {
                        continue;
                    }
                    listId = getElement("ListID", emp);
                    String acctNumber = getElement("AccountNumber", emp);

                    // The id prefers AccountNumber and falls back to ListID, while accountingId is
                    // always ListID.
                    if (acctNumber != null && acctNumber.length() > 0) {
                        e.id = insertSpecial(acctNumber);
                    } else {
                        e.id = insertSpecial(listId);
                    }
                    e.accountingId = insertSpecial(listId);
                    e.name = insertSpecial(getElement("Name", emp));

                    String payinfo = getElement("EmployeePayrollInfo", emp);
                    ArrayList payElements = new ArrayList(Utility.getElementList("Earnings", payinfo));
                    int payLen = payElements.size();
                    for (int index = 0; index < payLen; index++) {
                        String pay = (String) payElements.get(index);
                        pay = getElement("FullName", getElement("PayrollItemWageRef", pay));
                        int start, end;
                        start = pay.indexOf('[');
                        end = pay.indexOf(']');
                        if (start >= 0 && end > start) {
                            start++;
                            String number = pay.substring(start, end);
                            if (number.length() > 0) {
                                // A bracket holding anything other than digits, such as "Hourly
                                // [x]", throws NumberFormatException here, and the outer catch
                                // then drops the whole employee import. Levels outside 1 to 20
                                // match no case and set nothing.
                                int paylvl = new Integer(number);
                                switch (paylvl) {
                                    case 1:
                                        e.payLevel1 = "True";
                                        break;
                                    case 2:
                                        e.payLevel2 = "True";
                                        break;
                                    case 3:
                                        e.payLevel3 = "True";
                                        break;
                                    case 4:
                                        e.payLevel4 = "True";
                                        break;
                                    case 5:
                                        e.payLevel5 = "True";
                                        break;
                                    case 6:
                                        e.payLevel6 = "True";
                                        break;
                                    case 7:
                                        e.payLevel7 = "True";
                                        break;
                                    case 8:
                                        e.payLevel8 = "True";
                                        break;
                                    case 9:
                                        e.payLevel9 = "True";
                                        break;
                                    case 10:
                                        e.payLevel10 = "True";
                                        break;
                                    case 11:
                                        e.payLevel11 = "True";
                                        break;
                                    case 12:
                                        e.payLevel12 = "True";
                                        break;
                                    case 13:
                                        e.payLevel13 = "True";
                                        break;
                                    case 14:
                                        e.payLevel14 = "True";
                                        break;
                                    case 15:
                                        e.payLevel15 = "True";
                                        break;
                                    case 16:
                                        e.payLevel16 = "True";
                                        break;
                                    case 17:
                                        e.payLevel17 = "True";
                                        break;
                                    case 18:
                                        e.payLevel18 = "True";
                                        break;
                                    case 19:
                                        e.payLevel19 = "True";
                                        break;
                                    case 20:
                                        e.payLevel20 = "True";
                                        break;
                                }
                            }
                        }
                    }

                    ArrayList extensions = new ArrayList(Utility.getElementList("DataExtRet", emp));
                    e.manager = false;
                    int extLen = extensions.size();
                    for (int x = 0; x < extLen; x++) {
                        String dataRet = (String) extensions.get(x);
                        // The manager flag is set only by a data extension named "type" whose
                        // value is MANAGER, both in any case.
                        if (getElement("DataExtName", dataRet).compareToIgnoreCase("type") == 0) {
                            String value = getElement("DataExtValue", dataRet);
                            if (value.compareToIgnoreCase("MANAGER") == 0) {
                                e.manager = true;
                            }
                        }
                    }
                    e.employeeClass = getElement("FullName", getElement("ClassRef", emp));
                    elements.add(e);
                }

                // pay types are placed by the [n] number in their names
                payrollItems = new String[0];
                String[] pts = payrollItems;

                len = pts.length;
                String[] names = new String[len];
                for (int i = 0; i < payrollItems.length; i++) {
                    names[i] = "Empty";
                    if (payrollItems[i] != null) {
                        int start, end;
                        start = payrollItems[i].indexOf('[');
                        if (start > -1) {
                            start++;
                            end = payrollItems[i].indexOf(']', start);
                            if (end > start) {
                                String number = payrollItems[i].substring(start, end);
                                char[] buf1 = number.toCharArray();
                                boolean isnumber = true;
                                for (int x = 0; x < buf1.length; x++) {
                                    if (!Character.isDigit(buf1[x])) {
                                        isnumber = false;
                                    }
                                }
                                if (isnumber) {
                                    int ref = Integer.valueOf(number).intValue();
                                    if (start > 0) {
                                        start--;
                                    }
                                    end++;
                                    if (end > payrollItems[i].length()) {
                                        end = payrollItems[i].length() - 1;
                                    }
                                    // Strips the bracketed number and places the name by it.
                                    // "Overtime [2]" gives number 2, start 9, end 12, and names[1]
                                    // = "Overtime ". A bracket of 0, or one above the item count,
                                    // throws ArrayIndexOutOfBoundsException into the outer catch.
                                    names[ref - 1] = payrollItems[i].substring(0, start) + payrollItems[i].substring(end, payrollItems[i].length());
                                }
                            }
                        }
                    }
                }

                Vector realNames = new Vector();
                for (int i = 0; i < len; i++) {
                    if (names[i] != null && names[i].length() > 0) {
                        realNames.add(names[i]);
                    }
                }
                // Vector.toArray fills the given 19-slot array when the names fit. So 5 names give
                // a 19-long array with slots 5 to 18 null, and only more than 19 names give a
                // longer array.
                String[] types = (String[]) realNames.toArray(new String[19]);
                if (realNames.size() > 0) {
                    // Pay types are saved before employees are fetched and updated, so a failure
                    // after this point leaves them saved.
                    core.savePayTypes(types);
                }

                ArrayList currentEmp = core.getEmployees();
                // The list passed on holds the existing employees followed by the imported ones.
                // Nothing here removes duplicates.
                currentEmp.addAll(elements);
                core.updateEmployees(currentEmp, false);
            } catch (Exception e) {
                handleException(e);
            }
        }

        public void getCustomersDirect(String qbResult) {
            String safeResult = qbResult;
            userDir = System.getProperty("user.dir");
            if (qbResult.length() == 0) {
                handleResult("No customers exported from QuickBooks.");
            }

            String isError = getElement("error", qbResult);
            if (isError.compareToIgnoreCase("Error") == 0) {
                String errorResult = safeResult;
                int len = errorResult.indexOf("<error>");
                if (len > -1) {
                    errorResult = errorResult.substring(0, len);
                }
                handleResult(errorResult);
                return;
            }

            boolean isCA7 = false;
            if (countryCode.compareToIgnoreCase("CA") == 0) {
                isCA7 = true;
            }

            try {
                POSDataContainer cList = new POSDataContainer();               // list of stored customers

                // The response may hold several QBXML documents, and each is searched for its own
                // CustomerQueryRs.
                ArrayList custset = new ArrayList(Utility.getElementList("QBXML", qbResult));
                for (int index = 0; index < custset.size(); index++) {
                    String qbResponse = (String) custset.get(index);
                    String custQueryRs = getElement("QBXMLMsgsRs", qbResponse);
                    qbResponse = getQueryElement("CustomerQueryRs", custQueryRs);
                    if (qbResponse.length() > 0) {
                        String custRet = getElement("CustomerRet", qbResponse);
                        // Each pass cuts the current record off the front of qbResponse by its
                        // content length plus both tags, so the record must start at offset 0 with
                        // a bare <CustomerRet> tag. For example, 100 characters of content skip
                        // 100 + 13 + 14 = 127 characters. The loop ends once the next record has 5
                        // characters or fewer.
                        while (custRet.length() > 5) {
                            int adjust = custRet.length() + "<CustomerRet>".length() + "</CustomerRet>".length();
                            qbResponse = qbResponse.substring(adjust);
                            Customer c = new Customer();
                            if (custRet.length() > 0) {
                                isError = getElement("IsActive", custRet);
                                // Only an explicit false skips a customer, so a record without
                                // IsActive is imported.
                                if (isError.compareToIgnoreCase("false") == 0) {
                                    // The next record has to be fetched before continue.
                                    // qbResponse has already been cut, and without this the loop
                                    // would see the same inactive record forever.
                                    custRet = getElement("CustomerRet", qbResponse);
                                    continue;
                                }

                                String code = getElement("FullName", custRet);
                                String accountingRef = getElement("ListID", custRet);
                                String company = getElement("CompanyName", custRet);
                                c.code = code;
                                c.accountingRef = accountingRef;

                                String first = getElement("FirstName", custRet);
                                c.first = first;
                                String middle = getElement("MiddleName", custRet);
                                c.middle = middle;
                                String last = getElement("LastName", custRet);
                                c.last = last;
                                String name = "";
                                if (middle != null && middle.length() > 0) {
                                    name = first + " " + middle;
                                }
                                c.contact = getElement("Contact", custRet);

                                c.companyName = company;
                                c.phone = getElement("Phone", custRet);
                                c.fax = getElement("Fax", custRet);
                                c.email = getElement("Email", custRet);

                                String balance = getElement("Balance", custRet);
                                // A missing or non-numeric Balance throws here, which ends the
                                // whole import in handleException before saveAllCustomers runs, so
                                // no customer is saved.
                                c.balance = new Double(balance);

                                // bill address
                                String billAddress = getElement("BillAddress", custRet);
                                String addr1 = getElement("Addr1", billAddress);
                                String addr2 = getElement("Addr2", billAddress);
                                String addr3 = getElement("Addr3", billAddress);
                                String addr4 = getElement("Addr4", billAddress);
                                String addr5 = getElement("Addr5", billAddress);

                                // skip address lines that hold the company or the contact name
                                int wantAddr;
                                // contains("") is true, so an empty first or last name does not
                                // stop a match. For company "Acme", addr1 "Acme" and addr2 "12
                                // Main St", wantAddr is 1, giving address1 "12 Main St" and
                                // address2 addr3. Addr5 is never used.
                                int chkValue = addr1.compareToIgnoreCase(company);
                                if (chkValue != 0 && ((first.length() <= 0 && last.length() <= 0)
                                        || !addr1.contains(first) || !addr1.contains(last))) {
                                    wantAddr = 0;
                                } else if (addr2.compareToIgnoreCase(company) != 0 && ((first.length() <= 0 && last.length() <= 0)
                                        || !addr2.contains(first) || !addr2.contains(last))) {
                                    wantAddr = 1;
                                } else {
                                    wantAddr = 2;
                                }

                                if (wantAddr == 0) {
                                    c.address1 = addr1;
                                    c.address2 = addr2;
                                }
                                if (wantAddr == 1) {
                                    c.address1 = addr2;
                                    c.address2 = addr3;
                                }
                                if (wantAddr == 2) {
                                    c.address1 = addr3;
                                    c.address2 = addr4;
                                }
                                c.city = getElement("City", billAddress);
                                // Canadian addresses use Province in place of State.
                                if (isCA7) {
                                    c.state = getElement("Province", billAddress);
                                } else {
                                    c.state = getElement("State", billAddress);
                                }
                                c.zip = getElement("PostalCode", billAddress);
                                c.country = getElement("Country", billAddress);

                                // credit limit
                                Double limit = getBigDecimalElement("CreditLimit", custRet);
                                c.creditLimit = limit;

                                // tax code
                                String taxCode = getElement("SalesTaxCodeRef", custRet).toUpperCase();
                                int taxLevel = taxCode.indexOf("NON");
                                boolean taxable = true;
                                if (taxLevel >= 0) {
                                    taxable = false;
                                }
                                // Codes containing 7, such as UK7 and CA7, and US take the
                                // FullName of the uppercased SalesTaxCodeRef.
                                if (countryCode.contains("7") || countryCode.equals("US")) {
                                    if (taxCode != null) {
                                        taxCode = getElement("FULLNAME", taxCode);
                                        c.taxCode = taxCode;
                                    }
                                }

                                // When isUS() holds, this replaces any tax code set just above.
                                if (isUS()) {
                                    // US: the tax code comes from the item sales tax reference
                                    taxCode = getElement("FULLNAME", getElement("ItemSalesTaxRef", custRet).toUpperCase());
                                    c.taxCode = taxCode;
                                }
                                c.taxable = taxable;
                                // Canadian customers take TaxCodeRef only when
                                // IsUsingCustomerTaxCode is true. This FullName is not uppercased,
                                // unlike the code above.
                                if (isCA7) {
                                    if (getElement("IsUsingCustomerTaxCode", custRet).compareToIgnoreCase("true") == 0) {
                                        taxCode = getElement("TaxCodeRef", custRet);
                                        if (taxCode != null) {
                                            c.taxCode = getElement("FullName", taxCode);
                                        }
                                    }
                                }

                                // customer type
                                String type = getElement("FullName", getElement("CustomerTypeRef", custRet));
                                c.type = type;

                                // customer terms
                                String terms = getElement("FullName", getElement("TermsRef", custRet));
                                c.terms = terms;

                                // customer pricelevel
                                String priceLevel = getElement("FullName", getElement("PriceLevelRef", custRet));
                                // A name without a marker gives level 1, and level 0 is left only
                                // when priceLevel is null. The later checks win, so "Wholesale
                                // (3)" gives 3 and a name holding both (2) and (5) gives 5.
                                int priceLvl = 0;
                                if (priceLevel != null) {
                                    int index1 = 2;
                                    if (priceLevel.indexOf("(2)") < 0) {
                                        index1 = 1;
                                    }
                                    priceLvl = index1;
                                    index1 = priceLevel.indexOf("(3)");
                                    if (index1 >= 0) {
                                        priceLvl = 3;
                                    }
                                    index1 = priceLevel.indexOf("(4)");
                                    if (index1 >= 0) {
                                        priceLvl = 4;
                                    }
                                    index1 = priceLevel.indexOf("(5)");
                                    if (index1 >= 0) {
                                        priceLvl = 5;
                                    }
                                }
                                c.priceLevel = priceLvl;

                                String discountItem = "";
                                int indx = custRet.indexOf("<DataExtRet>");
                                String dataExts = "";
                                if (indx > 0) {
                                    dataExts = custRet.substring(indx);
                                }

                                // Each DataExtRet is cut off the front by its content length plus
                                // both tags, the same offset-0 rule as for customers. When several
                                // extensions are named DISCOUNT, the last one wins.
                                boolean done = dataExts.length() == 0;
                                while (!done) {
                                    String dtext = getElement("DataExtRet", dataExts);
                                    if (dtext.length() > 1) {
                                        int indx1 = dtext.length()
                                                + "<DataExtRet>".length()
                                                + "</DataExtRet>".length();
                                        done = dtext.length() == 0;
                                        if (getElement("DataExtName", dtext).trim().compareToIgnoreCase("DISCOUNT") == 0) {
                                            discountItem = getElement("DataExtValue", dtext).trim();
                                        }
                                        dataExts = dataExts.substring(indx1);
                                    } else {
                                        done = true;
                                    }
                                }

                                if (discountItem.length() > 0) {
                                    c.discountItemId = discountItem;
                                }
                                cList.add(c);
                            }
                            custRet = getElement("CustomerRet", qbResponse);
                        }
                    }
                }

                // All customers are saved in one call at the end. Any exception before this point
                // saves none.
                core.saveAllCustomers(cList);
            } catch (Exception e) {
                handleException(e);
            }
        }

        /**
         * A new Random is created for each call, so ids are random rather than sequential.
         */
        String getRequestID() {
            Random r = new Random();
            int n = Math.abs(13 + r.nextInt());
            return "requestID_" + n;
        }

        public void writeHeader10(final StringBuilder sb) throws IOException {
            writeHeader10(sb, true);
        }

        public void writeHeader(final StringBuilder sb) throws java.io.IOException {
            String countryExt = countryCode;
            // A null code is treated as US. The US test is case-sensitive while UK7/CA7 are not,
            // so "us" would be written as "us3.0".
            if (countryExt == null || countryExt.compareTo("US") == 0) {
                countryExt = "";
            }
            // qbxmlEncoding belongs to the enclosing integrator, which is why this handler is an
            // inner, non-static class.
            sb.append("<?xml version=\"1.0\" encoding=\"" + qbxmlEncoding + "\"?>\r\n");
            if (countryExt.compareToIgnoreCase("UK7") == 0 || countryExt.compareToIgnoreCase("CA7") == 0) {
                sb.append("<?qbxml version=\"6.0\"?>\r\n");
            } else {
                // Other codes prefix the version, so "CA" gives "CA3.0". UK7 and CA7 always get
                // 6.0.
                sb.append("<?qbxml version=\"" + countryExt + "3.0\"?>\r\n");
            }
            sb.append("<QBXML>\r\n");
            sb.append(" <QBXMLMsgsRq onError=\"continueOnError\" >\r\n");
        }

        public void writeHeader6(final StringBuilder sb) throws java.io.IOException {
            String countryExt = countryCode;
            if (countryExt == null || countryExt.compareTo("US") == 0) {
                countryExt = "";
            }
            sb.append("<?xml version=\"1.0\" encoding=\"" + qbxmlEncoding + "\"?>\r\n");
            if (countryExt.compareToIgnoreCase("UK7") == 0 || countryExt.compareToIgnoreCase("CA7") == 0) {
                sb.append("<?qbxml version=\"6.0\"?>\r\n");
            } else {
                sb.append("<?qbxml version=\"" + countryExt + "6.0\"?>\r\n");
            }
            sb.append("<QBXML>\r\n");
            sb.append(" <QBXMLMsgsRq onError=\"continueOnError\" >\r\n");
        }

        public void writeHeader10(final StringBuilder sb, boolean isContinuedOnError) throws java.io.IOException {
            String countryExt = countryCode;
            if (countryExt == null || countryExt.compareTo("US") == 0) {
                countryExt = "";
            }
            sb.append("<?xml version=\"1.0\" encoding=\"" + qbxmlEncoding + "\"?>\r\n");
            if (countryExt.compareToIgnoreCase("UK7") == 0 || countryExt.compareToIgnoreCase("CA7") == 0) {
                sb.append("<?qbxml version=\"10.0\"?>\r\n");
            } else {
                sb.append("<?qbxml version=\"" + countryExt + "10.0\"?>\r\n");
            }
            sb.append("<QBXML>\r\n");
            // True writes continueOnError and false writes stopOnError. The one-argument overload
            // always passes true.
            if (isContinuedOnError) {
                sb.append(" <QBXMLMsgsRq onError=\"continueOnError\" >\r\n");
            } else {
                sb.append(" <QBXMLMsgsRq onError=\"stopOnError\" >\r\n");
            }
        }

        public void writeHeader40(final StringBuilder sb, final String version) throws java.io.IOException {
            String countryExt = countryCode;
            if (countryExt == null || countryExt.compareTo("US") == 0) {
                countryExt = "";
            }
            sb.append("<?xml version=\"1.0\" encoding=\"" + qbxmlEncoding + "\"?>\r\n");
            if (countryExt.compareToIgnoreCase("UK7") == 0 || countryExt.compareToIgnoreCase("CA7") == 0) {
                // Only UK7 and CA7 use the caller's version. Every other code ignores it and gets
                // 4.0.
                sb.append("<?qbxml version=\"" + version + "\"?>\r\n");
            } else {
                sb.append("<?qbxml version=\"" + countryExt + "4.0\"?>\r\n");
            }
            sb.append("<QBXML>\r\n");
            sb.append(" <QBXMLMsgsRq onError=\"continueOnError\" >\r\n");
        }

        /**
         * Closes exactly what the writeHeader variants open, so it must follow one of them in the
         * same builder.
         */
        public void writeFooter(final StringBuilder sb) throws java.io.IOException {
            sb.append(" </QBXMLMsgsRq>\r\n");
            sb.append("</QBXML>\r\n");
        }

        public Hashtable getGlDepartments(String qbResponse) {
            // Entries accumulate in the shared glDepartments table across calls, and the same
            // table object is returned. Keys are FullName and values are ListID.
            Hashtable hash = glDepartments;
            String qbResult = qbResponse;
            int len = 1;
            boolean done = false;
            // Reads the first ClassRet, then cuts past its closing tag. The loop stops when no
            // closing tag remains.
            while (!done) {
                String ret = getElement("ClassRet", qbResult);
                hash.put(getElement("FullName", ret), getElement("ListID", ret));
                len = qbResult.indexOf("</ClassRet>");
                done = len < 0;
                if (len > 0) {
                    len += "</ClassRet>".length();
                    qbResult = qbResult.substring(len);
                }
            }
            Vector deletes = Utility.getElementList("ListDeletedRet", qbResult);
            len = deletes.size();
            for (int x = 0; x < len; x++) {
                String delref = (String) deletes.elementAt(x);
                String fullname = Utility.getElement("FullName", delref);
                String listid = Utility.getElement("ListID", delref);
                // containsValue checks every entry, so a name is removed whenever its deleted
                // ListID belongs to any class, not only to that name. Deletions are read from what
                // remains after the ClassRet loop, so they must follow the last ClassRet.
                if (hash.containsKey(fullname) && hash.containsValue(listid)) {
                    hash.remove(fullname);
                }
            }
            return hash;
        }

        public void getPoReferenceList(String qbResult) {
            Vector pos = Utility.getElementList("PurchaseOrderRet", qbResult);
            int len = pos.size();
            for (int i = 0; i < len; i++) {
                String xml = (String) pos.get(i);
                String txnid = Utility.getElement("TxnID", xml);
                String refnum = Utility.getElement("RefNumber", xml);
                // Maps RefNumber to TxnID. A repeated RefNumber keeps the last TxnID, and entries
                // persist across calls.
                poReferenceTable.put(refnum, txnid);
            }
        }

        // purchase order RefNumber -> TxnId
        public String getPoReference(String ref) {
            String lookup = "<ACTION>EXPORT_PO</ACTION><NAME>" + ref + "</NAME>";

            addCountry();
            String qbResult = "";
            String txnId = getElement("TxnID", qbResult);

            if (txnId != null && txnId.length() > 0) {
                return txnId;
            }
            // Falls back to the reference number itself when no TxnID is found.
            return ref;
        }

        // purchase order RefNumber + ItemFulllname -> TxnId + Linereference + logicalPosition
        public String[] getPoLineReference(String ref, String itemId, double qty) {
            // ids[0] holds the TxnID, or ref when none is found. ids[1] holds the TxnLineID of the
            // first line whose item FullName matches itemId in any case, or "" otherwise. ids[2]
            // holds that line's zero-based position, and stays null when nothing matches.
            String[] ids = new String[3];
            ids[0] = ref;

            String lookup = "<ACTION>EXPORT_PO</ACTION><NAME>" + ref + "</NAME>";

            addCountry();
            String qbResult = "";
            String txnId = getElement("TxnID", qbResult);

            if (txnId != null && txnId.length() > 0) {
                ids[0] = txnId;
            }

            ids[1] = "";
            // A manually closed purchase order returns with no line, leaving ids[2] null.
            if (getElement("IsManuallyClosed", qbResult).compareToIgnoreCase("true") == 0) {
                return ids;
            }
            ArrayList items = new ArrayList(Utility.getElementList("PurchaseOrderLineRet", qbResult));
            int len = items.size();
            for (int x = 0; x < len; x++) {
                if (ids[1].length() > 0) {
                    break;
                }
                String txnLine = (String) items.get(x);
                String fullname = getElement("FullName", getElement("ItemRef", txnLine));
                txnId = getElement("TxnLineID", txnLine);
                if (fullname.compareToIgnoreCase(itemId) == 0) {
                    ids[1] = txnId;
                    ids[2] = "" + x;
                    break;
                }
            }
            return ids;
        }

        /**
         * The countryCode parameter hides the field of the same name. References already found are
         * kept in pretestGL as "[ref] " so they are looked up once. The result is always true.
         */
        public boolean pretestDefaults(String accountingRef, String countryCode) {
            if (accountingRef != null && accountingRef.length() > 0) {
                String sub = "[" + accountingRef + "]";
                int n = pretestGL.indexOf(sub);
                if (n < 0) {
                    String xml = "<ACTION>EXPORT_GLNUMBER</ACTION><NAME>" + insertSpecial(accountingRef) + "</NAME>";
                    addCountry();
                    String result = "";
                    String acctRef = getElement("Name", result);
                    if (acctRef != null && acctRef.length() != 0) {
                        pretestGL += "["+ accountingRef + "] ";
                    }
                }
            }
            return true;
        }

        String getTaxItemXml(String accountingRef) {
            if (accountingRef == null || accountingRef.length() == 0) {
                return "";
            }
            boolean done = false;
            for (int i = 5; i > 0 && !done; i--) {
                String xml = "<ACTION>EXPORT_ITEM</ACTION><NAME>" + insertSpecial(accountingRef) + "</NAME>";

                String qbResult = addCountry();
                done = true;
            }
            return "";
        }

        /**
         *  add the new items that were sold
         */
        public void addNewItems(ArrayList itemsList, StringBuilder qbwebTransaction) {
            // decimal formatter for setting the price format:
            String format = "####0.00##;-####0.00##";
            // The pattern keeps between two and four decimals: 12.5 gives "12.50", 3.14159 gives
            // "3.1416", and -2 gives "-2.00".
            DecimalFormat decimalFormat = new DecimalFormat(format);
            // if there are new items in the list that need to be added to QB, add them.
            int max = itemsList.size();
            Item itemDbItem = null;
            LineItem p = null;
            String theItem = "";

            for (int t = 0; t < max; t++) {
                // get the item
                p = (LineItem)itemsList.get(t);
                // Both a missing database record and an id that is literally "ItemNotFound" take
                // the fallback path.
                theItem = p.itemId;
                // check to see if item is in the database
                itemDbItem = core.getItemByCode(theItem);
                // if the item is not in the DB, then tell the user, and
                // use ItemNotFound instead
                if (itemDbItem == null || theItem.equals("ItemNotFound")) {
                    // alert the user that the item was not found in the database
                    core.input("item " + theItem + " not found! using ItemNotFound instead");

                    // switch item to ItemNotFound and retrieve from DB
                    core.getItemByCode("ItemNotFound");
                    // From here on the sold line is handled as the ItemNotFound item, and theItem
                    // is switched to that name below so the layers are built from it.
                    itemDbItem = core.getItemByCode("ItemNotFound");

                    // if ItemNotFound is not in the DB then add it.
                    if (itemDbItem == null) {
                        // create an item to add
                        itemDbItem = new Item("ItemNotFound", "ItemNotFound", "Item not found", "", 0.0, 0.0, true);
                        // create a temporary container to hold the item
                        POSDataContainer cont = new POSDataContainer();
                        cont.add(itemDbItem);
                        // save the item
                        core.saveAllItems(cont, true);
                        // update all the items that are in memory with the new values
                        core.updateItemsCache(itemDbItem, false);
                    } // end if we need to add the ItemNotFound item to the database

                    // switch back to the good identifier
                    theItem = "ItemNotFound";

                }

                // add the item only when its accounting reference is blank
                if (itemDbItem.accountingRef != null && !itemDbItem.accountingRef.equals("null") && (itemDbItem.accountingRef == null || itemDbItem.accountingRef.isEmpty())) {

                    // check layers
                    List<String> inputLayers = new ArrayList<String>(Arrays.asList(theItem.split(":")));
                    ArrayList layers = new ArrayList();
                    boolean multilevel = false;
                    if (inputLayers.size() > 1) {
                        String[] thislayer = new String[2];
                        int size = inputLayers.size();
                        String previousParent = "";
                        // This splits a colon path into parent/child pairs, where each parent is
                        // the full path built so far. For "A:B:C" the pairs are ["A","B"] and
                        // ["A:B","C"]. The root "A" only ever appears as a parent and never gets
                        // an add request of its own.
                        for (int n = 0; n < size - 1; n++) {
                            // set the parent portion of the layer
                            if (n == 0) {
                                // if n=0 parent = inputLayers[n]
                                thislayer[0] = inputLayers.get(n);
                            } else {
                                thislayer[0] = previousParent;

                            }
                            // now add the child portion to the layers array
                            thislayer[1] = inputLayers.get(n + 1);
                            // The pair is stored before the array is replaced below.
                            layers.add(thislayer);
                            // save the parent for the next lap
                            previousParent = thislayer[0] + ":" + thislayer[1];
                            // re-initialize thislayer to make it blank again
                            thislayer = new String[2];
                        }
                        multilevel = true;
                    } else {
                        // A name without colons becomes one pair with an empty parent, so "X"
                        // gives ["","X"]. An empty item id splits to [""], which yields a single
                        // blank layer that the loop below skips.
                        String[] nameOnlylayer = new String[2];
                        nameOnlylayer[0] = "";
                        nameOnlylayer[1] = inputLayers.get(0);
                        layers.add(nameOnlylayer);
                    }

                    // hang on to the parent for a sublevel to use later.
                    String parentName = "";

                    // this is the layers loop
                    for (int l = 0; l < layers.size(); l++) {
                        String[] currentLayer = (String[])layers.get(l);
                        String item = "";
                        String lookupName = "";
                        if (multilevel) {
                            parentName = currentLayer[0];
                            item = currentLayer[1];
                            lookupName = parentName + ":" + item;
                        } else {
                            item = currentLayer[1];
                            lookupName = item;
                        }
                        // check to see if item is in the DB (with it's parents:levels)
                        Item i = core.getItemByCode(lookupName);
                        // Every lookupName, including intermediate paths such as "A:B", must exist
                        // in the item database. isStock and taxable come from that record, not
                        // from the sold line.
                        boolean isStock = i.isStock;

                        // the sold item's own id, used for the SKU custom field
                        String theAccuPOSItem = p.itemId;

                        // skip blank layer names
                        if (item == null || item.length() <= 0) {
                            // A blank layer appends nothing, not even the log line below.
                            continue;
                        }
                        output("addNewItems", "Info", "", "item " + item + " not found - adding to QB");
                        String description = p.itemName;

                        // The fallback order is the line's GL sales account (trimmed), then
                        // defaultItemSalesAccount, then the literal "Sales".
                        String salesAccount = p.glSalesAccount;
                        if (salesAccount != null) {
                            salesAccount = salesAccount.trim();
                        }
                        if (salesAccount == null || salesAccount.length() == 0) {
                            // See if the default item sales account is set and if so use that...
                            salesAccount = defaultItemSalesAccount;

                            // If still can't find a good account, use "Sales" as a last resort
                            if (salesAccount == null || salesAccount.length() == 0) {
                                salesAccount = "Sales";
                            }

                        } // end if there was a sales account chosen

                        // The sales-account request is appended ahead of the item request that
                        // refers to it in IncomeAccountRef or AccountRef.
                        addSalesAccount(qbwebTransaction, salesAccount);

                        core.input("working on new item " + item);
                        String taxCategory = p.taxType;
                        boolean isVat = false;

                        // the tax code is read but not used yet
                        String taxCode = p.taxCode;
                        // VAT is flagged only outside the US and only when the tax code is
                        // non-empty.
                        if (!isUS()) {
                            if (taxCode != null) {
                                if (taxCode.length() > 0) {
                                    isVat = true;
                                }
                            } // end if there was a tax code and if it was not null
                        } // end if we are not USA

                        // The same isStock flag picks both this opening tag and the closing tag
                        // further down, so the two always match.
                        if (isStock) {
                            qbwebTransaction.append("    <ItemInventoryAddRq requestID=\"" + getRequestID() + "\">\r\n");
                            qbwebTransaction.append("        <ItemInventoryAdd>\r\n");
                        } else {
                            qbwebTransaction.append("    <ItemNonInventoryAddRq requestID=\"" + getRequestID() + "\">\r\n");
                            qbwebTransaction.append("        <ItemNonInventoryAdd>\r\n");
                        }
                        // add the name and simple details
                        qbwebTransaction.append("           <Name>" + insertSpecial(item) + "</Name>\r\n");
                        // add extra logic dealing with the parent
                        if (multilevel) {
                            // ParentRef uses the full parent path, e.g. "A:B" when the child is
                            // "C".
                            qbwebTransaction.append("           <ParentRef>\r\n");
                            qbwebTransaction.append("              <FullName>" + insertSpecial(parentName) + "</FullName>\r\n");
                            qbwebTransaction.append("           </ParentRef>\r\n");
                        }
                        qbwebTransaction.append("           <SalesTaxCodeRef>\r\n");
                        // The tax code comes from the database item's taxable flag, not from the
                        // sale line.
                        if (i.taxable) {
                            qbwebTransaction.append("               <FullName>TAX</FullName>\r\n");
                        } else {
                            qbwebTransaction.append("               <FullName>NON</FullName>\r\n");
                        }
                        qbwebTransaction.append("           </SalesTaxCodeRef>\r\n");

                        // add the details
                        // add the new values for item related accounts
                        if (isStock) {
                            // The fallback is written back into the field, so it stays in force
                            // for every later item and every later call on this handler.
                            if (newItemCOGSAccount == null || newItemCOGSAccount.length() == 0) {
                                newItemCOGSAccount = "Cost of Goods Sold";
                            }

                            // An empty asset account gets a default that depends on isUS(). Like
                            // the COGS default, it is stored in the field once chosen.
                            if (newItemAssetAccount == null || newItemAssetAccount.length() == 0) {
                                if (isUS()) {
                                    newItemAssetAccount = "Inventory Asset";
                                } else {
                                    newItemAssetAccount = "Inventory Part";
                                }
                            }

                            // if the item has a custom cogs account set then
                            // use that instead. 
                            String customCOGSAccount = i.cogsAccount.trim();
                            if (customCOGSAccount == null || customCOGSAccount.isEmpty()) {
                                customCOGSAccount = newItemCOGSAccount;
                            }

                            // Inventory items carry separate income, COGS and asset account
                            // references. Non-inventory items below take a single SalesOrPurchase
                            // block instead.
                            qbwebTransaction.append("           <SalesDesc>" + insertSpecial(p.itemDescription) + "</SalesDesc>\r\n");
                            qbwebTransaction.append("           <SalesPrice>" + decimalFormat.format(p.price) + "</SalesPrice>\r\n");
                            qbwebTransaction.append("           <IncomeAccountRef>\r\n");
                            qbwebTransaction.append("               <FullName>" + insertSpecial(salesAccount) + "</FullName>\r\n");
                            qbwebTransaction.append("           </IncomeAccountRef>\r\n");

                            qbwebTransaction.append("           <COGSAccountRef>\r\n");
                            qbwebTransaction.append("               <FullName>" + insertSpecial(customCOGSAccount) + "</FullName>\r\n");
                            qbwebTransaction.append("           </COGSAccountRef>\r\n");
                            qbwebTransaction.append("           <AssetAccountRef>\r\n");
                            qbwebTransaction.append("               <FullName>" + insertSpecial(newItemAssetAccount) + "</FullName>\r\n");
                            qbwebTransaction.append("           </AssetAccountRef>\r\n");

                        } else {
                            qbwebTransaction.append("           <SalesOrPurchase>\r\n");
                            qbwebTransaction.append("               <Desc>" + insertSpecial(p.itemDescription) + "</Desc>\r\n");
                            qbwebTransaction.append("               <Price>" + decimalFormat.format(p.price) + "</Price>\r\n");
                            qbwebTransaction.append("               <AccountRef>\r\n");
                            qbwebTransaction.append("                  <FullName>" + insertSpecial(salesAccount) + "</FullName>\r\n");
                            qbwebTransaction.append("               </AccountRef>\r\n");
                            qbwebTransaction.append("           </SalesOrPurchase>\r\n");
                        }

                        if (isStock) {
                            qbwebTransaction.append("        </ItemInventoryAdd>\r\n");
                            qbwebTransaction.append("    </ItemInventoryAddRq>\r\n");
                        } else {
                            qbwebTransaction.append("        </ItemNonInventoryAdd>\r\n");
                            qbwebTransaction.append("    </ItemNonInventoryAddRq>\r\n");
                        }

                        // DataExtAdd implementation is for CHOICES field(s)
                        String itemChoiceGroup = p.choiceGroup;
                        // A null choice group is replaced before the length check, and a non-null
                        // one is trimmed.
                        if (itemChoiceGroup == null) {
                            itemChoiceGroup = " ";
                        } else {
                            itemChoiceGroup = itemChoiceGroup.trim();
                        }

                        // itemType must be non-null here because it is trimmed without a check.
                        String itemType = p.itemType.trim();

                        if (itemChoiceGroup != null && itemChoiceGroup.length() > 0) {
                            qbwebTransaction.append("    <DataExtAddRq requestID=\"" + getRequestID() + "\">\r\n");
                            qbwebTransaction.append("        <DataExtAdd>\r\n");
                            qbwebTransaction.append("           <OwnerID>0</OwnerID>\r\n");
                            qbwebTransaction.append("           <DataExtName>CHOICES</DataExtName>\r\n");
                            qbwebTransaction.append("           <ListDataExtType>Item</ListDataExtType>\r\n");
                            qbwebTransaction.append("           <ListObjRef>\r\n");
                            if (multilevel == false) {
                                qbwebTransaction.append("             <FullName>" + insertSpecial(item) + "</FullName>\r\n");
                            } else {
                                // For multilevel names the CHOICES target depends on the layer
                                // index. With "A:B:C", layer 0 writes "A" and layer 1 writes
                                // "A:B:C".
                                if (l == 1) {
                                    qbwebTransaction.append("             <FullName>" + insertSpecial(parentName) + ":" + insertSpecial(item) + "</FullName>\r\n");
                                } else {
                                    qbwebTransaction.append("             <FullName>" + insertSpecial(parentName) + "</FullName>\r\n");
                                }
                            }
                            qbwebTransaction.append("           </ListObjRef>\r\n");
                            qbwebTransaction.append("           <DataExtValue>" + insertSpecial(itemChoiceGroup) + "</DataExtValue>\r\n");
                            qbwebTransaction.append("        </DataExtAdd>\r\n");
                            qbwebTransaction.append("    </DataExtAddRq>\r\n");
                        }

                        // add the SKU if applicable
                        if (theAccuPOSItem != null && theAccuPOSItem.length() > 0) {
                            qbwebTransaction.append("    <DataExtAddRq requestID=\"" + getRequestID() + "\">\r\n");
                            qbwebTransaction.append("        <DataExtAdd>\r\n");
                            qbwebTransaction.append("           <OwnerID>0</OwnerID>\r\n");
                            qbwebTransaction.append("           <DataExtName>SKU</DataExtName>\r\n");
                            qbwebTransaction.append("           <ListDataExtType>Item</ListDataExtType>\r\n");
                            qbwebTransaction.append("           <ListObjRef>\r\n");
                            if (multilevel == false) {
                                qbwebTransaction.append("             <FullName>" + insertSpecial(item) + "</FullName>\r\n");
                            } else {
                                // SKU and TYPE always target the full parent:child path of the
                                // current layer. The SKU value is the sold line's whole id, colons
                                // included, while Name carries only the last segment.
                                qbwebTransaction.append("             <FullName>" + insertSpecial(parentName) + ":" + insertSpecial(item) + "</FullName>\r\n");
                            }
                            qbwebTransaction.append("           </ListObjRef>\r\n");
                            qbwebTransaction.append("           <DataExtValue>" + insertSpecial(theAccuPOSItem) + "</DataExtValue>\r\n");
                            qbwebTransaction.append("        </DataExtAdd>\r\n");
                            qbwebTransaction.append("    </DataExtAddRq>\r\n");
                        }

                        // synch the ITEM TYPE field to QB custom fields for ITEM table
                        if (itemType != null && itemType.length() > 0) {
                            qbwebTransaction.append("    <DataExtAddRq requestID=\"" + getRequestID() + "\">\r\n");
                            qbwebTransaction.append("        <DataExtAdd>\r\n");
                            qbwebTransaction.append("           <OwnerID>0</OwnerID>\r\n");
                            qbwebTransaction.append("           <DataExtName>TYPE</DataExtName>\r\n");
                            qbwebTransaction.append("           <ListDataExtType>Item</ListDataExtType>\r\n");
                            qbwebTransaction.append("           <ListObjRef>\r\n");
                            if (multilevel == false) {
                                qbwebTransaction.append("             <FullName>" + insertSpecial(item) + "</FullName>\r\n");
                            } else {
                                qbwebTransaction.append("             <FullName>" + insertSpecial(parentName) + ":" + insertSpecial(item) + "</FullName>\r\n");
                            }
                            qbwebTransaction.append("           </ListObjRef>\r\n");
                            qbwebTransaction.append("           <DataExtValue>" + insertSpecial(itemType) + "</DataExtValue>\r\n");
                            qbwebTransaction.append("        </DataExtAdd>\r\n");
                            qbwebTransaction.append("    </DataExtAddRq>\r\n");
                        }
                        
                    } // end for each layer
              
                } // end if there was a missing item
               
            } // end entire for loop to process each item
            
        } // end method addNewItems

        /**
         * Builds the qbXML requests that add every item that has no accounting reference yet.
         * @return the qbXML requests
         */
        String getNewItemsQBXML() {
            // decimal formatter
            String format = "####0.00##;-####0.00##";
            DecimalFormat decimalFormat = new DecimalFormat(format);
            // This walks the whole item list, not one sale. Only items whose accountingRef is null
            // are added.
            POSDataContainer pdc = core.getItemList();
            int max = pdc.size();
            Item item;
            String theItem, salesAccount, custom;

            StringBuilder newItemsSql = new StringBuilder();

            for (int t = 0; t < max; t++) {
                item = (Item)pdc.get(t);
                // if the item is not in QB already, add it
                if (item.accountingRef == null) {
                    theItem = item.vatCode;
                    custom = item.code;
                    // check for the DefaultIncomeAccountRef
                    salesAccount = item.salesAccount;
                    if (salesAccount != null) {
                        salesAccount = salesAccount.trim();
                    }
                    if (salesAccount == null || salesAccount.length() == 0) {
                        // See if the default item sales account is set and if so use that...
                        salesAccount = defaultItemSalesAccount;
                        // If still can't find a good account, use "Sales" as a last resort
                        if (salesAccount == null || salesAccount.length() == 0) {
                            salesAccount = "Sales";
                        }
                    } // end if there was a sales account chosen

                    if (item.isStock) {
                        // Request ids here come from the outer integrator's handler, while the SKU
                        // request below calls this handler's getRequestID().
                        newItemsSql.append("    <ItemInventoryAddRq requestID=\"" + ZenveRelQBWebIntegrator.this.qbHandler.getRequestID() + "\">\r\n");
                        newItemsSql.append("        <ItemInventoryAdd>\r\n");
                    } else {
                        newItemsSql.append("    <ItemNonInventoryAddRq requestID=\"" + ZenveRelQBWebIntegrator.this.qbHandler.getRequestID() + "\">\r\n");
                        newItemsSql.append("        <ItemNonInventoryAdd>\r\n");
                    }
                    // The item code is used whole as the Name, with no parent splitting, so a code
                    // like "A:B" goes out as a single name.
                    newItemsSql.append("           <Name>" + insertSpecial(item.code) + "</Name>\r\n");
                    newItemsSql.append("           <SalesTaxCodeRef>\r\n");
                    if (item.taxable) {
                        newItemsSql.append("               <FullName>TAX</FullName>\r\n");
                    } else {
                        newItemsSql.append("               <FullName>NON</FullName>\r\n");
                    }
                    newItemsSql.append("           </SalesTaxCodeRef>\r\n");
                    if (item.isStock) {

                        if (newItemCOGSAccount == null || newItemCOGSAccount.length() == 0) {
                            newItemCOGSAccount = "Cost of Goods Sold";
                        }

                        if (newItemAssetAccount == null || newItemAssetAccount.length() == 0) {
                            if (isUS()) {
                                newItemAssetAccount = "Inventory Asset";
                            } else {
                                newItemAssetAccount = "Inventory Part";
                            }
                        }
                        // if the item has a custom cogs account set then
                        // use that instead. 
                        String customCOGSAccount = item.cogsAccount.trim();
                        if (customCOGSAccount == null || customCOGSAccount.isEmpty()) {
                            customCOGSAccount = newItemCOGSAccount;
                        }

                        newItemsSql.append("           <SalesDesc>" + insertSpecial(item.description) + "</SalesDesc>\r\n");
                        newItemsSql.append("           <SalesPrice>" + decimalFormat.format(item.price) + "</SalesPrice>\r\n");
                        newItemsSql.append("           <IncomeAccountRef>\r\n");
                        newItemsSql.append("               <FullName>" + insertSpecial(salesAccount) + "</FullName>\r\n");
                        newItemsSql.append("           </IncomeAccountRef>\r\n");
                        newItemsSql.append("           <COGSAccountRef>\r\n");
                        newItemsSql.append("               <FullName>" + insertSpecial(customCOGSAccount) + "</FullName>\r\n");
                        newItemsSql.append("           </COGSAccountRef>\r\n");
                        newItemsSql.append("           <AssetAccountRef>\r\n");
                        newItemsSql.append("               <FullName>" + insertSpecial(newItemAssetAccount) + "</FullName>\r\n");
                        newItemsSql.append("           </AssetAccountRef>\r\n");
                    } else {
                        newItemsSql.append("           <SalesOrPurchase>\r\n");
                        newItemsSql.append("               <Desc>" + insertSpecial(item.description) + "</Desc>\r\n");
                        newItemsSql.append("               <Price>" + decimalFormat.format(item.price) + "</Price>\r\n");
                        newItemsSql.append("               <AccountRef>\r\n");
                        newItemsSql.append("                  <FullName>" + insertSpecial(salesAccount) + "</FullName>\r\n");
                        newItemsSql.append("               </AccountRef>\r\n");
                        newItemsSql.append("           </SalesOrPurchase>\r\n");
                    }
                    if (item.isStock) {
                        newItemsSql.append("        </ItemInventoryAdd>\r\n");
                        newItemsSql.append("    </ItemInventoryAddRq>\r\n");
                    } else {
                        newItemsSql.append("        </ItemNonInventoryAdd>\r\n");
                        newItemsSql.append("    </ItemNonInventoryAddRq>\r\n");
                    }

                    // type must be non-null for this trim.
                    String itemType = item.type.trim();
                    // The SKU value is the item code itself. It is written whenever the code is
                    // non-empty.
                    if (custom != null && custom.length() > 0) {
                        newItemsSql.append("    <DataExtAddRq requestID=\"" + getRequestID() + "\">\r\n");
                        newItemsSql.append("        <DataExtAdd>\r\n");
                        newItemsSql.append("           <OwnerID>0</OwnerID>\r\n");
                        newItemsSql.append("           <DataExtName>SKU</DataExtName>\r\n");
                        newItemsSql.append("           <ListDataExtType>Item</ListDataExtType>\r\n");
                        newItemsSql.append("           <ListObjRef>\r\n");
                        newItemsSql.append("             <FullName>" + insertSpecial(item.code) + "</FullName>\r\n");
                        newItemsSql.append("           </ListObjRef>\r\n");
                        newItemsSql.append("           <DataExtValue>" + insertSpecial(custom) + "</DataExtValue>\r\n");
                        newItemsSql.append("        </DataExtAdd>\r\n");
                        newItemsSql.append("    </DataExtAddRq>\r\n");
                    }
                    // now support ITEM details -- TYPE
                    if (itemType != null && itemType.length() > 0) {
                        newItemsSql.append("    <DataExtAddRq requestID=\"" + ZenveRelQBWebIntegrator.this.qbHandler.getRequestID() + "\">\r\n");
                        newItemsSql.append("        <DataExtAdd>\r\n");
                        newItemsSql.append("           <OwnerID>0</OwnerID>\r\n");
                        newItemsSql.append("           <DataExtName>TYPE</DataExtName>\r\n");
                        newItemsSql.append("           <ListDataExtType>Item</ListDataExtType>\r\n");
                        newItemsSql.append("           <ListObjRef>\r\n");
                        newItemsSql.append("             <FullName>" + insertSpecial(item.code) + "</FullName>\r\n");
                        newItemsSql.append("           </ListObjRef>\r\n");
                        newItemsSql.append("           <DataExtValue>" + insertSpecial(itemType) + "</DataExtValue>\r\n");
                        newItemsSql.append("        </DataExtAdd>\r\n");
                        newItemsSql.append("    </DataExtAddRq>\r\n");
                    }
                } // end if there was a missing item
            } // end entire for loop to process each item

            // return the entire qbXML that was built
            return newItemsSql.toString();

        } // end getNewItemsQBXML

        /**
         * This adds the CASHBACK other-charge item, non-taxable and priced at zero, only when the
         * item lookup returns no Name.
         */
        public void addCashBackItem(StringBuilder qbwebTransaction) throws IOException {
            // decimal formatter for setting the price format:
            String format = "####0.00##;-####0.00##";
            DecimalFormat decimalFormat = new DecimalFormat(format);

            // get the item definition.
            addCountry();
            // check for the result a few times before giving up
            int lap = 5;

            boolean found = false;
            // The response is checked at most five times, and the loop stops at the first
            // non-empty QBXML element. If none shows up, the method goes on anyway and the Name
            // lookup below decides.
            while (lap > 0 && !found) {
                System.out.println("try " + lap + " ");
                lap--;
                if (getElement("QBXML", "").length() > 0) {
                    // we have a response
                    found = true;
                }

            } // end laps to try for a response
            // An empty Name means no matching item came back, so the CASHBACK charge item is
            // added. Otherwise nothing is appended.
            String theItem = getElement("Name", "");

            // if no item name came back, add the item
            if (theItem == null || theItem.length() == 0) {

                theItem = "CASHBACK";
                core.input("working on new item " + theItem);

                qbwebTransaction.append("    <ItemOtherChargeAddRq requestID=\"" + getRequestID() + "\">\r\n");
                qbwebTransaction.append("        <ItemOtherChargeAdd>\r\n");
                qbwebTransaction.append("           <Name>" + insertSpecial(theItem) + "</Name>\r\n");
                qbwebTransaction.append("           <SalesTaxCodeRef>\r\n");
                qbwebTransaction.append("               <FullName>NON</FullName>\r\n");
                qbwebTransaction.append("           </SalesTaxCodeRef>\r\n");
                qbwebTransaction.append("           <SalesOrPurchase>\r\n");
                qbwebTransaction.append("               <Desc>Cash Back</Desc>\r\n");
                // The zero price formats as "0.00".
                qbwebTransaction.append("               <Price>" + decimalFormat.format(0.0) + "</Price>\r\n");
                qbwebTransaction.append("               <AccountRef>\r\n");
                // The account name is a literal and, unlike the item name, is not passed through
                // insertSpecial.
                qbwebTransaction.append("                  <FullName>" + "Cash Payout" + "</FullName>\r\n");
                qbwebTransaction.append("               </AccountRef>\r\n");
                qbwebTransaction.append("           </SalesOrPurchase>\r\n");
                qbwebTransaction.append("        </ItemOtherChargeAdd>\r\n");
                qbwebTransaction.append("    </ItemOtherChargeAddRq>\r\n");

            } // end if there was a missing item

        }

        /**
         * This adds the gratuity other-charge item under the same rule as the cash-back item.
         */
        public void addGratuityItem(StringBuilder qbwebTransaction) throws IOException {

            // decimal formatter for setting the price format:
            String format = "####0.00##;-####0.00##";
            DecimalFormat decimalFormat = new DecimalFormat(format);

            // get the item definition.
            addCountry();
            // check for the result a few times before giving up
            int lap = 5;

            // The same five-try check as for the cash-back item applies here. Running out of tries
            // does not stop the method.
            boolean found = false;
            while (lap > 0 && !found) {
                System.out.println("try " + lap + " ");
                lap--;
                if (getElement("QBXML", "").length() > 0) {
                    // we have a response
                    found = true;
                }
            } // end laps to try for a response
            // Only an empty Name leads to adding the gratuity item. A found name appends nothing.
            String theItem = getElement("Name", "");

            // if no item name came back, add the item
            if (theItem == null || theItem.length() == 0) {

                theItem = "AccuPOS Gratuity";
                core.input("working on new item " + theItem);

                qbwebTransaction.append("    <ItemOtherChargeAddRq requestID=\"" + getRequestID() + "\">\r\n");
                qbwebTransaction.append("        <ItemOtherChargeAdd>\r\n");
                qbwebTransaction.append("           <Name>" + insertSpecial(theItem) + "</Name>\r\n");
                qbwebTransaction.append("           <SalesTaxCodeRef>\r\n");
                qbwebTransaction.append("               <FullName>NON</FullName>\r\n");
                qbwebTransaction.append("           </SalesTaxCodeRef>\r\n");
                qbwebTransaction.append("           <SalesOrPurchase>\r\n");
                qbwebTransaction.append("               <Desc>AccuPOS Gratuity</Desc>\r\n");
                qbwebTransaction.append("               <Price>" + decimalFormat.format(0.0) + "</Price>\r\n");
                qbwebTransaction.append("               <AccountRef>\r\n");
                // Gratuity and auto gratuity both post to the same literal account.
                qbwebTransaction.append("                  <FullName>" + "AccuPOS Tips Payable" + "</FullName>\r\n");
                qbwebTransaction.append("               </AccountRef>\r\n");
                qbwebTransaction.append("           </SalesOrPurchase>\r\n");
                qbwebTransaction.append("        </ItemOtherChargeAdd>\r\n");
                qbwebTransaction.append("    </ItemOtherChargeAddRq>\r\n");

            } // end if there was a missing item

        }

        /**
         * This adds the auto-gratuity other-charge item under the same rule as the cash-back item.
         */
        public void addAutoGratuityItem(StringBuilder qbwebTransaction) throws IOException {

            // decimal formatter for setting the price format:
            String format = "####0.00##;-####0.00##";
            DecimalFormat decimalFormat = new DecimalFormat(format);

            // get the item definition.
            addCountry();
            // check for the result a few times before giving up
            int lap = 5;

            // Same five-try response check as the other charge items.
            boolean found = false;
            while (lap > 0 && !found) {
                System.out.println("try " + lap + " ");
                lap--;
                if (getElement("QBXML", "").length() > 0) {
                    // we have a response
                    found = true;
                }
            } // end laps to try for a response
            // The auto-gratuity item is added only when no Name came back.
            String theItem = getElement("Name", "");

            // if no item name came back, add the item
            if (theItem == null || theItem.length() == 0) {

                theItem = "AccuPOS Auto Gratuity";
                core.input("working on new item " + theItem);

                qbwebTransaction.append("    <ItemOtherChargeAddRq requestID=\"" + getRequestID() + "\">\r\n");
                qbwebTransaction.append("        <ItemOtherChargeAdd>\r\n");
                qbwebTransaction.append("           <Name>" + insertSpecial(theItem) + "</Name>\r\n");
                qbwebTransaction.append("           <SalesTaxCodeRef>\r\n");
                qbwebTransaction.append("               <FullName>NON</FullName>\r\n");
                qbwebTransaction.append("           </SalesTaxCodeRef>\r\n");
                qbwebTransaction.append("           <SalesOrPurchase>\r\n");
                qbwebTransaction.append("               <Desc>AccuPOS Auto Gratuity</Desc>\r\n");
                qbwebTransaction.append("               <Price>" + decimalFormat.format(0.0) + "</Price>\r\n");
                qbwebTransaction.append("               <AccountRef>\r\n");
                qbwebTransaction.append("                  <FullName>" + "AccuPOS Tips Payable" + "</FullName>\r\n");
                qbwebTransaction.append("               </AccountRef>\r\n");
                qbwebTransaction.append("           </SalesOrPurchase>\r\n");
                qbwebTransaction.append("        </ItemOtherChargeAdd>\r\n");
                qbwebTransaction.append("    </ItemOtherChargeAddRq>\r\n");

            } // end if there was a missing item

        }

        /**
         * Tender codes already in otherNames are skipped. This method never adds to otherNames, so
         * calling it twice appends the same requests again.
         */
        public void addOtherNames(StringBuilder requests) throws IOException {
            Vector tenderCodes = core.getTenderCodesList();
            int codeCount = tenderCodes.size();
            for (int i = 0; i < codeCount; i++) {
                TenderCode code = (TenderCode) tenderCodes.get(i);
                if (!otherNames.contains(code.code)) {
                    // Each request element gets its own ID from getRequestID.
                    requests.append("    <OtherNameAddRq requestID=\"" + getRequestID() + "\">\r\n");
                    requests.append("        <OtherNameAdd>\r\n");
                    requests.append("           <Name>" + insertSpecial(code.code) + "</Name>\r\n");
                    requests.append("        </OtherNameAdd>\r\n");
                    requests.append("    </OtherNameAddRq>\r\n");
                }
            }
        }

        /**
         * Returns false if any line item, sales GL, tender GL, tax GL or tax authority item is not
         * found, and records each miss in testResults. A missing customer never makes it return
         * false.
         */
        public boolean preTest(Transaction transaction) {
        	boolean success = true;
            Customer customer = core.getCustomerByCode(transaction.customerCode);
            if (customer != null) {
                // Only the part after the last colon is checked.
                String name = parseFromLastColon(customer.code);
                if (name != null && name.length() > 0) {
                    if (pretestCustomers.indexOf("[" + name + "]") < 0) {
                        String fileData = "<ACTION>EXPORT_CUSTOMER</ACTION><NAME>" + insertSpecial(name) + "</NAME>";

                        addCountry();
                        // the loop ends after its first pass
                        boolean results = false;
                        for (int times = 5; times > 0 && results == false; times--)
                            results = true;

                        // check output
                        String outputText = getElement("Name", "");
                        if (outputText != null && outputText.length() != 0) {
                            pretestCustomers = pretestCustomers + "[" + outputText + "] ";
                        }
                    }
                }
            }
            // check item
            ArrayList lineItems = transaction.lineItems;
            int itemCount = lineItems.size();
            for (int i = 0; i < itemCount; i++) {
                LineItem lineItem = (LineItem) lineItems.get(i);
                String itemName = lineItem.itemName;
                if (itemName != null && itemName.length() > 0) {
                    // Only names that were found get cached. A missing name is looked up again on
                    // every transaction and reported again each time.
                    if (pretestItems.indexOf("[" + itemName + "]") < 0) {
                        String fileData = "<ACTION>EXPORT_ITEM</ACTION><NAME>" + insertSpecial(itemName) + "</NAME>";

                        addCountry();
                      boolean results = false;
                        for (int times = 5; times > 0 && results == false; times--)
                            results = true;

                        // check output
                        String outputText = getElement("Name", "");
                        if (outputText != null && outputText.length() != 0) {
                            pretestItems = pretestItems + "[" + itemName + "] ";
                        } else {
                            testResults = testResults + " Item " + itemName + " not found for invoice " + transaction.invoice + "\r\n";
                            success = false;
                        }
                        
                        // check sales gl
                      String glCode = lineItem.glSalesAccount;
                        // The sales GL check sits inside the item cache check. A line whose item
                        // is already cached skips its GL check, even when that GL is new.
                        if (glCode != null && glCode.length() > 0) {
                            if (pretestGL.indexOf("[" + glCode + "]") < 0) {
                                fileData = "<ACTION>EXPORT_GLNUMBER</ACTION><NAME>" + insertSpecial(glCode) + "</NAME>";
                                addCountry();
                                results = false;
                                for (int times = 5; times > 0 && results == false; times--)
                                    results = true;

                                // check output
                                outputText = getElement("Name", "");
                                if (outputText != null && outputText.length() != 0) {
                                    pretestGL = pretestGL + "[" + glCode + "] ";
                                } else {
                                    testResults = testResults + " GL Account " + glCode + " not found for invoice " + transaction.invoice + "\r\n";
                                    success = false;
                                }
                            }
                        }
                    }
                }
            }

            // check tender gl account number
            List tenderings = transaction.tendering;
            int tenderCount = tenderings.size();
            // Tender and tax GL accounts share pretestGL with sales accounts. A code found under
            // any one of them is not checked again under another.
            for (int i = 0; i < tenderCount; i++) {
                Tender tender = (Tender) tenderings.get(i);
                String glCode = tender.glAccountNumber;
                if (glCode != null && glCode.length() > 0) {
                    if (pretestGL.indexOf("[" + glCode + "]") < 0) {
                        String fileData = "<ACTION>EXPORT_GLNUMBER</ACTION><NAME>" + insertSpecial(glCode) + "</NAME>";

                        addCountry();
                       boolean results = false;
                        for (int times = 5; times > 0 && results == false; times--)
                            results = true;

                        // check output
                        String outputText = getElement("Name", "");
                        if (outputText != null && outputText.length() != 0) {
                            pretestGL = pretestGL + "[" + glCode + "] ";
                        } else {
                            // Unlike the item and GL messages, this one names the tender code, so
                            // the failing tender can be told apart.
                            testResults = testResults + " Tendering GL Account " + glCode + " not found for invoice " + transaction.invoice + " tender code " + tender.code + "\r\n";
                            success = false;
                        }
                    }
                }
            }

            // check taxes gl account number and tax authority item
            List taxList = transaction.taxes;
            int taxCount = taxList.size();
            for (int i = 0; i < taxCount; i++) {
                Taxes tax = (Taxes) taxList.get(i);
                String taxName = tax.authority;
                String glCode = tax.glAccountNumber;

                if (glCode != null && glCode.length() > 0) {
                    if (pretestGL.indexOf("[" + glCode + "]") < 0) {
                        String fileData = "<ACTION>EXPORT_GLNUMBER</ACTION><NAME>" + insertSpecial(glCode) + "</NAME>";

                        addCountry();
                      boolean results = false;
                        for (int times = 5; times > 0 && results == false; times--)
                            results = true;

                        // check output
                        String outputText = getElement("Name", "");
                        if (outputText != null && outputText.length() != 0) {
                            pretestGL = pretestGL + "[" + glCode + "] ";
                        } else {
                            testResults = testResults + " Tax Authority GL Account " + glCode + " not found for invoice " + transaction.invoice + " tax authority " + taxName + "\r\n";
                            success = false;
                        }
                    }
                }

                // check tax authority item
                if (taxName != null && taxName.length() > 0) {
                    if (pretestItems.indexOf("[" + taxName + "]") < 0) {
                        String fileData = "<ACTION>EXPORT_ITEM</ACTION><NAME>" + insertSpecial(taxName) + "</NAME>";

                        addCountry();
                        boolean results = false;
                        for (int times = 5; times > 0 && results == false; times--)
                            results = true;

                        // check output
                        String outputText = getElement("Name", "");
                        if (outputText != null && outputText.length() != 0) {
                            pretestItems = pretestItems + "[" + taxName + "] ";
                        } else {
                            testResults = testResults + " Tax Authority " + taxName + " not found for invoice " + transaction.invoice + "\r\n";
                            success = false;
                        }
                    }
                }
            }
            return success;
        }

        /**
         * The tax item is named by taxItemCode, "POS Sales" by default. It is created with a 0.0
         * rate.
         */
        public void addTaxItem(StringBuilder requests) {
            try {
                String outputText = getElement("Name", "");
                if (outputText == null || outputText.length() == 0) {
                    requests.append("    <ItemSalesTaxAddRq requestID=\"" + getRequestID() + "\">\r\n");
                    requests.append("        <ItemSalesTaxAdd>\r\n");
                    requests.append("           <Name>" + taxItemCode + "</Name>\r\n");
                    requests.append("           <ItemDesc>POS Sales Tax</ItemDesc>\r\n");
                    requests.append("           <TaxRate>0.0</TaxRate>\r\n");
                    requests.append("        </ItemSalesTaxAdd>\r\n");
                    requests.append("    </ItemSalesTaxAddRq>\r\n");
                }
            } catch (Exception err) {
                // Any exception is handed to handleException rather than thrown. The caller cannot
                // tell that the request may be missing or partly appended.
                handleException(err);
            }
        }

        // xml to add account
        public void addSalesAccount(StringBuilder requests, String account) {
            try {
                // Accounts already in pretestGL, whether found in preTest or queued earlier, are
                // skipped without a lookup.
                if (pretestGL.indexOf("[" + account + "]") < 0) {
                    String outputText = getElement("Name", "");
                    if (outputText == null || outputText.length() == 0) {
                        requests.append("    <AccountAddRq requestID=\"" + getRequestID() + "\">\r\n");
                        requests.append("        <AccountAdd>\r\n");
                        requests.append("           <Name>" + account + "</Name>\r\n");
                        requests.append("           <AccountType>Income</AccountType>\r\n");
                        requests.append("           <Desc>" + account + "</Desc>\r\n");
                        requests.append("        </AccountAdd>\r\n");
                        requests.append("    </AccountAddRq>\r\n");
                    }
                    // Recorded whether it was found or queued just now, so later calls in the same
                    // run never append a second AccountAddRq. This entry has no trailing space,
                    // which the bracketed search does not depend on.
                    pretestGL = pretestGL + "[" + account + "]";
                }
            } catch (Exception err) {
                handleException(err);
            }
        }

        // xml to add account
        public void addCOGSAccount(StringBuilder requests, String account) {
            try {
                String outputText = getElement("Name", "");
                if (outputText == null || outputText.length() == 0) {
                    requests.append("    <AccountAddRq requestID=\"" + getRequestID() + "\">\r\n");
                    requests.append("        <AccountAdd>\r\n");
                    requests.append("           <Name>" + account + "</Name>\r\n");
                    requests.append("           <AccountType>CostOfGoodsSold</AccountType>\r\n");
                    requests.append("           <Desc>" + account + "</Desc>\r\n");
                    requests.append("        </AccountAdd>\r\n");
                    requests.append("    </AccountAddRq>\r\n");
                }
            } catch (Exception err) {
                handleException(err);
            }
        }

        // xml to add account
        public void addAssetAccount(StringBuilder requests, String account) {
            try {
                String outputText = getElement("Name", "");
                if (outputText == null || outputText.length() == 0) {
                    requests.append("    <AccountAddRq requestID=\"" + getRequestID() + "\">\r\n");
                    requests.append("        <AccountAdd>\r\n");
                    requests.append("           <Name>" + account + "</Name>\r\n");
                    requests.append("           <AccountType>OtherCurrentAsset</AccountType>\r\n");
                    requests.append("           <Desc>" + account + "</Desc>\r\n");
                    requests.append("        </AccountAdd>\r\n");
                    requests.append("    </AccountAddRq>\r\n");
                }
            } catch (Exception err) {
                handleException(err);
            }
        }

        // xml to add account
        public void addTenderSummary(StringBuilder requests, String tcCode) {
            try {
                String outputText = getElement("Name", "");
                if (outputText == null || outputText.length() == 0) {
                    requests.append("    <AccountAddRq requestID=\"" + getRequestID() + "\">\r\n");
                    requests.append("        <AccountAdd>\r\n");
                    requests.append("           <Name>" + tcCode + "</Name>\r\n");
                    requests.append("           <AccountType>OtherCurrentAsset</AccountType>\r\n");
                    requests.append("           <Desc>POS Tender Clearing Account</Desc>\r\n");
                    requests.append("        </AccountAdd>\r\n");
                    requests.append("    </AccountAddRq>\r\n");
                }
            } catch (Exception err) {
                handleException(err);
            }
        }

        // xml to add account
        public void addTipsLiabilityAccount(StringBuilder requests) {
            try {
                String outputText = getElement("Name", "");
                if (outputText == null || outputText.length() == 0) {
                    requests.append("    <AccountAddRq requestID=\"" + getRequestID() + "\">\r\n");
                    requests.append("        <AccountAdd>\r\n");
                    requests.append("           <Name>AccuPOS Tips Payable</Name>\r\n");
                    requests.append("           <AccountType>OtherCurrentLiability</AccountType>\r\n");
                    requests.append("           <Desc>AccuPOS Gratuity</Desc>\r\n");
                    requests.append("        </AccountAdd>\r\n");
                    requests.append("    </AccountAddRq>\r\n");
                }
            } catch (Exception err) {
                handleException(err);
            }
        }

        public void addCashCustomer(StringBuilder requests) {
            try {
                String outputText = getElement("Name", "");
                if (outputText == null || outputText.length() == 0) {
                    createNewCashCustomerLines(requests);
                }
            } catch (Exception err) {
                handleException(err);
            }
        }

        /**
         * Maps each sales tax code name to a list of tax item full names. A tax group expands to
         * its members, and a single tax item gives a one-element list.
         */
        public Hashtable loadSalesTaxCodesTable() {
            Hashtable salesTaxCodesTable = new Hashtable();

            if (qbxmlVersion6 == true) {
                try {
                    // get all sales tax codes
                    ArrayList allRetNodes = new ArrayList(Utility.getElementList("SalesTaxCodeRet", ""));
                    int nodesCount = allRetNodes.size();
                    for (int i = 0; i < nodesCount; i++) {
                        String xmlNodes = (String) allRetNodes.get(i);
                        if (xmlNodes.length() > 0) {
                            String taxCode = getElement("Name", xmlNodes);

                            // get tax node
                            String taxNode = getElement("ItemSalesTaxRef", xmlNodes);
                            String taxName = getElement("FullName", taxNode);

                            // get tax item
                            taxNode = getTaxItemXml(taxName);

                            // check sub item
                            taxNode = getElement("ItemSalesTaxGroupRet", taxNode);
                            ArrayList taxes = new ArrayList();
                            if (taxNode != null && taxNode.length() > 0) {
                                ArrayList subtaxNodes = new ArrayList(Utility.getElementList("ItemSalesTaxRef", taxNode));
                                int taxNodesCount = subtaxNodes.size();
                                for (int j = 0; j < taxNodesCount; j++) {
                                    taxNode = (String) subtaxNodes.get(j);
                                    taxName = getElement("FullName", taxNode);
                                    // Group members with an empty FullName are dropped, so a group
                                    // can map to an empty list.
                                    if (taxName != null && taxName.length() > 0)
                                        taxes.add(taxName);
                                }
                            } else {
                                taxes.add(taxName);
                            }

                            // Hashtable keeps only the last list when a code name repeats. A null
                            // code name makes put throw. The catch then stops the loop, and the
                            // table is returned with only the codes read so far.
                            salesTaxCodesTable.put(taxCode, taxes);
                        }
                    }
                } catch (Exception err) {
                    handleException(err);
                }
            }

            return salesTaxCodesTable;
        }

        class VatNode
        {
            String code;
            String gstItem;
            String pstItem;
            double amount1;
            double amount2;

            public VatNode(String code, String gstItem, String pstItem, double amount1, double amount2)
            {
                this.code = code;
                this.gstItem = gstItem;
                this.pstItem = pstItem;
                this.amount1 = amount1;
                this.amount2 = amount2;
            }

            public boolean equals(Object o)
            {
                if (o.getClass() != this.getClass())
                {
                    return false;
                }

                return ((VatNode) o).code.compareToIgnoreCase(this.code) == 0;
            }

        }

        public class TaxNode {

            public String code;
            public double total;
            public String glAccount;
            public GregorianCalendar date;

            public TaxNode(GregorianCalendar date, String taxItem, double taxTotal, String taxGLAccount) {
                code = taxItem;
                total = taxTotal;
                glAccount = taxGLAccount;
                this.date = date;
            }

            /**
             * This overloads Object.equals rather than overriding it, so collections never call
             * it. It matches on code, ignoring case.
             */
            public boolean equals(TaxNode node) {
                if (node.code.compareToIgnoreCase(this.code) == 0) {
                    return true;
                } else {
                    return false;
                }
            }

            /**
             * Only the totals merge. This node keeps its own code, account and date.
             */
            public void add(TaxNode node) {
                total += node.total;
            }
        }

        /**
         * Sorts non-taxable entries before taxable ones and leaves the rest tied, so a stable sort
         * keeps the original order within each group. Both entries must be exactly ItemNode or
         * both LineItem. A mixed pair throws ClassCastException.
         */
        class LineItemSortOrder implements Comparator
        {
            public int compare(Object o1, Object o2)
            {
                boolean item1Tax = false;
                boolean item2Tax = false;
                if (o1.getClass() == ItemNode.class  && o2.getClass() == ItemNode.class)
                {
                    item1Tax = ((ItemNode) o1).taxable;
                    item2Tax = ((ItemNode) o2).taxable;
                } else {
                    item1Tax = ((LineItem) o1).taxable;
                    item2Tax = ((LineItem) o2).taxable;
                }

                if (item1Tax && !item2Tax)
                {
                    return 1;
                }

                if (!item1Tax && item2Tax)
                {
                    return -1;
                }

                return 0;
            }

        }

        // Builds the request for one till sequence; returns null when a pretest fails
        public String exportSales(int sequenceNum, String tillName, String currentSiteCode) {
            StringBuilder sb = new StringBuilder();
            sequence = sequenceNum;
            till = tillName;

            boolean canada = false;
            // Only the exact codes CA and UK set these flags. UK7 and CA7 have their own checks
            // further down.
            if (countryCode.compareToIgnoreCase("CA") == 0) {
                canada = true;
            }

            boolean uk = false;
            if (countryCode.compareToIgnoreCase("UK") == 0) {
                uk = true;
            }

            userDir = System.getProperty("user.dir");
            newCustomers = new ArrayList();
            vatTotals = new Hashtable();

            String siteCode;
            boolean haveSites = false;

            // Sites are used only when this site code maps to a non-empty name and multi-location
            // inventory is enabled. That choice also picks writeHeader10 over writeHeader6 and
            // adds InventorySiteRef to stock lines.
            String siteQBName = (String) sitesHashtable.get(currentSiteCode);
            if (siteQBName != null && siteQBName.length() > 0) {
                if (isMultiLocationInventoryEnabled) {
                    haveSites = true;
                    siteCode = siteQBName;
                    core.input("Setting Inventory Site " + siteQBName + "\r\n");

                } else {
                    siteCode = "";
                }
            } else {
                siteCode = "";
            }
            
            // Tip totals are reset for each export. Only positive totals are written later.
            tipsTenderCode = core.getTenderCode(core.getTipsTenderCode());
            
            autoGratuityTotal = 0.0;
            gratuityTotal = 0;
            cashTipsTotal = 0.0;

            try {
                POSDataContainer pc = core.getExportSales(sequenceNum, tillName);
                CompanySetupInfo csi = core.getCompanySetup();
                String salesTaxCode = csi.salesTaxCode;

                String tenderSummaryAcct = csi.tenderSummaryAcct;

                core.input("Checking default Accounts. . .");
                boolean defaultAccountsExist = this.pretestDefaults(tenderSummaryAcct, defaultArAccount);
                if (!defaultAccountsExist) {
                    core.input(testResults);                    
                    error = true;
                    return null;
                }

                SalesSummary summary;
                // Set Department
                String department = "";
                String qbClassCode = csi.qbClassExports;
                if (!qbClassCode.isEmpty()) {
                    department = (String) glDepartments.get(qbClassCode);
                }

                // A till department that is mapped in glDepartments overrides the company-wide
                // class.
                String tillDepartment = core.getTillByName(tillName).glDepartment;
                if (tillDepartment != null) {
                    if (tillDepartment.length() > 0) {
                        if (glDepartments.containsKey(tillDepartment)) {
                            department = (String) glDepartments.get(tillDepartment);
                        }
                    }
                }


                // glDepartments.get returns null for an unmapped class code. It is reset to ""
                // because later code calls department.length().
                if (department == null) {
                    department = "";
                }

                Transaction tn;
                String nextTenderCode;
                GregorianCalendar invoiceDate = null;

                int transactionCount = pc.size();

                if (haveSites) {
                    writeHeader10(sb);
                } else {
                    writeHeader6(sb);
                }

                // These add requests are placed ahead of every sales request in the same buffer,
                // so they come before any line that names those items, accounts or customers.
                if (isUS()) {
                    // If tax items don't already exist on server add them.
                    if (itemSalesTaxList.contains("POS Sales") == false) {
                        addTaxItem(sb);
                    }
                }


                if (this.core.getCustomerByCode("CashSales") == null) {
                    addCashCustomer(sb);
                }

                if (accounts.contains(tenderSummaryAcct) == false) {
                    addTenderSummary(sb, tenderSummaryAcct);
                }

                // Create new accounts if necessary

                summary = new SalesSummary();

                if (newItemAssetAccount != null && accounts.contains(newItemAssetAccount) == false) {
                    addAssetAccount(sb, newItemAssetAccount);
                }

                if (newItemCOGSAccount != null && accounts.contains(newItemCOGSAccount) == false) {
                    addCOGSAccount(sb, newItemCOGSAccount);
                }

                if (accounts.contains("Cash Payout") == false) {
                    addAssetAccount(sb, "Cash Payout");
                }

                if (accounts.contains("AccuPOS Tips Payable") == false) {
                    addTipsLiabilityAccount(sb);
                }

                if (this.core.getItemByCode("CASHBACK") == null) {
                    addCashBackItem(sb);
                }

                if (this.core.getItemByCode("AccuPOS Gratuity") == null) {
                    addGratuityItem(sb);
                }

                if (this.core.getItemByCode("AccuPOS Auto Gratuity") == null) {
                    addAutoGratuityItem(sb);
                }

                addOtherNames(sb);

                boolean preTestResults = true;
                // Here is start of a transaction
                String customerCode;
                Customer customer;
                Transaction firstTn = null;
                for (int i = 0; i < transactionCount; i++) {

                    tn = (Transaction) pc.get(i);
                    invoiceDate = new GregorianCalendar();
                    invoiceDate.setTime(tn.dateInvoiced);

                    // A failed pretest does not stop the loop, so every transaction is checked
                    // before the null return below discards everything built into sb.
                    if (pretest) {
                        boolean preTestResult = preTest(tn);
                        if (preTestResult == false) {
                            preTestResults = false;
                        }
                    }

                    addNewItems(tn.lineItems, sb);

                    customer = null;
                    customerCode = tn.customerCode;
                    if (customerCode.isEmpty() == false) {
                        customer = this.core.getCustomerByCode(customerCode);
                    }


                    // The progress message is sent once, for the first transaction; an empty
                    // export sends none.
                    if (firstTn == null) {
                        handleResult("preparing to import till " + tillName + " sequence " + sequenceNum);
                        core.input("preparing to import till " + tillName + " sequence " + sequenceNum);
                        firstTn = tn;
                    }

                    int tenderCount = tn.tendering.size();
                    // a transaction counts as a cash sale only if every tender is one
                    boolean doingCustomerCashSales = false;

                    // A transaction with no tenders leaves this false and is exported as an
                    // invoice.
                    for (int x = 0; x < tenderCount; x++) {
                        if (((Tender) tn.tendering.get(x)).cashSale) {
                            doingCustomerCashSales = true;
                        } else {
                            doingCustomerCashSales = false;
                            break;
                        }
                    }

                    // A known customer gets a separate cash sale unless summarizeAllCashSales is
                    // set. neverSummarize forces separate sales even without a customer. All other
                    // cash sales are folded into the CashSales summary with no customer.
                    if (doingCustomerCashSales) {
                        if (this.neverSummarize || (customer != null && this.summarizeAllCashSales == false)) {
                            this.createCustomerCashSaleLines(tn, tenderSummaryAcct, sb, sb, summary, department, currentSiteCode, doingCustomerCashSales);
                        } else {
                            summary.add(tn, null, invoiceDate);
                        }
                    } else {
                        this.createCustomerInvoiceLines(tn, tenderSummaryAcct, sb, sb, summary, department, currentSiteCode, doingCustomerCashSales);
                    }
                }

                // Returns null instead of a partial request, so none of the setup or sales
                // requests above are returned.
                if (preTestResults == false) {
                    core.input(testResults);
                    error = true;
                    return null;
                }
                // Cleanup runs before the counts and the items total are read, so the batch type
                // and the lines reflect the cleaned summary.
                summary.removeZeroItems();
                summary.fixZeroQuantityItems();
                summary.removeZeroTaxes();
                summary.addZeroTax();
                int i = 0;

                int taxCount = summary.getTaxesCount();
                int itemCount = summary.getItemCount();
                double summaryTotal = summary.getItemsTotal();

                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                DecimalFormat decimalFormat = new DecimalFormat("######0.00");

                DecimalFormat sixDecimalFormatter = new DecimalFormat("######0.00000");
                TaxNode tn1;
                StringBuffer tempSb = new StringBuffer();
                boolean creditMemo = false;
                String batchName;
                // Any net items total below -0.0001 turns the whole batch into a CreditMemo. The
                // tolerance keeps rounding residue such as -0.00005 on a SalesReceipt. In
                // credit-memo mode the quantities and amounts below are negated, so the memo
                // carries positive figures.
                if (summaryTotal < -0.0001) {
                    batchName = "CreditMemo";
                    creditMemo = true;
                } else {
                    batchName = "SalesReceipt";
                }

                if (itemCount > 0) {
                    tempSb.append("    <" + batchName + "AddRq requestID=\"" + this.getRequestID() + "\">\r\n");
                    tempSb.append("       <" + batchName + "Add>\r\n");
                    tempSb.append("           <CustomerRef>\r\n");
                    tempSb.append("              <FullName>CashSales</FullName>\r\n");
                    tempSb.append("           </CustomerRef>\r\n");

                    if (department.length() > 0) {
                        tempSb.append("           <ClassRef>\r\n");
                        tempSb.append("               <ListID>" + insertSpecial(department) + "</ListID>\r\n");
                        tempSb.append("           </ClassRef>\r\n");
                    }

                    if (creditMemo) {
                        tempSb.append("           <ARAccountRef>\r\n");
                        tempSb.append("               <FullName>" + insertSpecial(defaultArAccount) + "</FullName>\r\n");
                        tempSb.append("           </ARAccountRef>\r\n");
                    }

                    // TxnDate comes from the last summarized item, read before the taxable sort
                    // below. The journal entries use invoiceDate instead, which is the date of the
                    // last transaction in the loop.
                    GregorianCalendar lastDate = ((ItemNode) summary.items.get(itemCount - 1)).date;
                    tempSb.append("           <TxnDate>" + df.format(lastDate.getTime()) + "</TxnDate>\r\n");
                    // Till name and sequence are joined with no separator. Example: till "T1" and
                    // sequence 42 give "T142".
                    tempSb.append("           <RefNumber>" + insertSpecial(tillName) + sequenceNum + "</RefNumber>\r\n");

                    if (defaultSalesRep.isEmpty() == false) {
                        tempSb.append("            <SalesRepRef>\r\n");
                        tempSb.append("                <FullName>" + defaultSalesRep + "</FullName>\r\n");
                        tempSb.append("            </SalesRepRef>\r\n");
                    }

                    if (isUS()) {
                        tempSb.append("            <ItemSalesTaxRef>\r\n");
                        tempSb.append("                <FullName>" + taxItemCode + "</FullName>\r\n");
                        tempSb.append("            </ItemSalesTaxRef>\r\n");

                        if (creditMemo) {
                            tempSb.append("            <Memo>" + tillName + sequenceNum + "</Memo>\r\n");
                        } else if (creditMemo == false) {
                            tempSb.append("            <Memo>" + tillName + sequenceNum + "</Memo>\r\n");
                        }

                        tempSb.append("            <IsToBePrinted>true</IsToBePrinted>\r\n");
                        tempSb.append("             <CustomerSalesTaxCodeRef>\r\n");
                        tempSb.append("                 <FullName>Tax</FullName>\r\n");
                        tempSb.append("             </CustomerSalesTaxCodeRef>\r\n");
                    } else {
                        tempSb.append("            <Memo>" + tillName + sequenceNum + "</Memo>\r\n");
                    }

                    // Sales receipts deposit to the tender summary account unless payment items
                    // carry the tenders. Credit memos use the AR account set above instead.
                    if (!creditMemo && usePaymentItems == false) {
                        tempSb.append("           <DepositToAccountRef>\r\n");
                        tempSb.append("                <FullName>" + insertSpecial(tenderSummaryAcct) + "</FullName>\r\n");
                        tempSb.append("           </DepositToAccountRef>\r\n");
                    }
                }

                int tenderCount = summary.getTenderCount();
                double itemSubtotal = 0.0;
                Boolean nextIsTaxable = null;
                ItemNode sn;
                String addon = "";
                boolean added = false;
                if (itemCount > 0) {
                    if (!canada && !uk && subtotalItems) {
                        // Puts non-taxable items first. Collections.sort is stable, so items keep
                        // their summary order within each group. The sort runs only when the
                        // country code is neither CA nor UK and subtotalItems is set.
                        Collections.sort(summary.items, new LineItemSortOrder());
                    }

                    for (i = 0; i < itemCount; i++) {
                        sn = (ItemNode) summary.items.get(i);
                        if (!canada && !uk) {
                            if (subtotalItems) {
                                // After the sort the taxable flag changes at most once, so one
                                // subtotal line goes between the groups and one more follows the
                                // loop. Example: items N, N, T give N, N, Subtotal, T, Subtotal.
                                if (nextIsTaxable != null) {
                                    if (sn.taxable != nextIsTaxable.booleanValue()) {
                                        nextIsTaxable = new Boolean(sn.taxable);
                                        sb.append("          <" + batchName + "LineAdd>\r\n");
                                        sb.append("             <ItemRef>\r\n");
                                        sb.append("                 <FullName>AccuPOS Subtotal</FullName>\r\n");
                                        sb.append("             </ItemRef>\r\n");
                                        sb.append("             <Desc>AccuPOS Subtotal</Desc>\r\n");
                                        sb.append("          </" + batchName + "LineAdd>\r\n");
                                    }
                                } else {
                                    nextIsTaxable = new Boolean(sn.taxable);
                                }
                            }
                        }

                        VatNode node = null;
                        boolean taxable = sn.taxable;
                        boolean isGroup = sn.isGroup;
                        // Only non-group items produce a line below.
                        if (isGroup) {
                            addon = "Group";
                        } else {
                            addon = "";
                        }
                        if (!isGroup) {
                            // The header held in tempSb goes out only with the first item or tax
                            // line actually written. added records that, and the closing tags
                            // depend on it.
                            if (!added) {
                                sb.append(tempSb.toString());
                                added = true;
                            }

                            sb.append("          <" + batchName + "Line" + addon + "Add>\r\n");
                            sb.append("             <Item" + addon + "Ref>\r\n");
                            sb.append("                 <FullName>" + insertSpecial(sn.name) + "</FullName>\r\n");
                            sb.append("             </Item" + addon + "Ref>\r\n");
                            String lineItemDescription = sn.description;

                            String serial = sn.serialNumber;
                            if (serial != null) {
                                if (serial.trim().length() > 0) {
                                    lineItemDescription += "  " + serial;
                                }
                            }

                            if (!isGroup) {
                                sb.append("             <Desc>" + insertSpecial(lineItemDescription) + "</Desc>\r\n");
                            }


                            String qbItemType = sn.itemType;
                            qbItemType = Utility.fixString(qbItemType);

                            // Quantity is left out for zero quantities and for Discount items, so
                            // those lines carry only an amount.
                            if (sn.quantity != 0.0) {
                                if (qbItemType.compareToIgnoreCase("Discount") != 0) {

                                    if (creditMemo) {
                                        sb.append("             <Quantity>" + sixDecimalFormatter.format(sn.quantity * -1) + "</Quantity>\r\n");
                                    } else {
                                        sb.append("             <Quantity>" + sixDecimalFormatter.format(sn.quantity) + "</Quantity>\r\n");
                                    }
                                }
                            }

                            if (department.length() > 0) {
                                sb.append("           <ClassRef>\r\n");
                                sb.append("               <ListID>" + insertSpecial(department) + "</ListID>\r\n");
                                sb.append("           </ClassRef>\r\n");
                            }

                            double amount = sn.total;
                            if (creditMemo) {
                                sb.append("             <Amount>" + decimalFormat.format(sn.total * -1.0) + "</Amount>\r\n");
                                // itemSubtotal is only built up for credit memos, so the AR
                                // journal entry at the end is written only for them. Example:
                                // items of -25.00 and tax of -2.00 give memo lines of 25.00 and
                                // 2.00 and an itemSubtotal of 27.00.
                                itemSubtotal += sn.total * -1.0;
                            } else {
                                sb.append("             <Amount>" + decimalFormat.format(sn.total) + "</Amount>\r\n");
                            }


                            if (haveSites && sn.isStock) {
                                sb.append("           <InventorySiteRef>\r\n");
                                sb.append("               <FullName>" + insertSpecial(siteCode) + "</FullName>\r\n");
                                sb.append("           </InventorySiteRef>\r\n");
                            }


                            boolean usa = isUS();


                            // US lines use the Tax or Non code and UK7 and CA7 lines use the
                            // item's VAT code. Every other country marks only non-taxable lines,
                            // with E.
                            if (usa) {
                                String taxString = "Non";
                                if (sn.taxable) {
                                    taxString = "Tax";
                                }


                                sb.append("             <SalesTaxCodeRef>\r\n");
                                sb.append("                 <FullName>" + insertSpecial(taxString) + "</FullName>\r\n");
                                sb.append("             </SalesTaxCodeRef>\r\n");
                            } else if (countryCode.compareToIgnoreCase("UK7") == 0 || this.countryCode.compareToIgnoreCase("CA7") == 0) {
                                if (this.salesTaxCodesTable == null) {
                                    salesTaxCodesTable = this.loadSalesTaxCodesTable();
                                }

                                // VAT amounts add up per VAT code across every line of this
                                // export. A code that is missing from salesTaxCodesTable, or that
                                // has an empty list, gets no node and no totals, but its
                                // SalesTaxCodeRef is still written.
                                node = (VatNode) vatTotals.get(sn.vatCode);
                                if (node == null) {
                                    ArrayList vatCodeList = (ArrayList) this.salesTaxCodesTable.get(sn.vatCode);
                                    if (vatCodeList != null && vatCodeList.size() > 0) {
                                        String gstItem;
                                        String pstItem;
                                        int count = vatCodeList.size();
                                        if (vatCodeList.size() > 0) {
                                            // The first entry of the code's list is taken as the
                                            // GST item. The second entry, if there is one, is the
                                            // PST item.
                                            gstItem = (String) vatCodeList.get(0);
                                        } else {
                                            gstItem = "";
                                        }

                                        count = vatCodeList.size();
                                        if (count > 1) {
                                            pstItem = (String) vatCodeList.get(1);
                                        } else {
                                            // only the second VAT amount is set: the single item is the PST item
                                            if (sn.vat1 < .001 && sn.vat1 > -0.001 && (sn.vat2 > .001 || sn.vat2 < -0.001)) {
                                                pstItem = gstItem;
                                                gstItem = "";
                                            } else {
                                                pstItem = "";
                                            }

                                        }
                                        node = new VatNode(sn.vatCode, gstItem, pstItem, sn.vat1, sn.vat2);
                                    }

                                } else {
                                    // An existing node keeps the GST and PST items chosen when it
                                    // was created; only the amounts add up.
                                    node.amount1 += sn.vat1;
                                    node.amount2 += sn.vat2;
                                }

                                if (node != null) {
                                    vatTotals.put(sn.vatCode, node);
                                }

                                sb.append("            <SalesTaxCodeRef>\r\n");
                                sb.append("                <FullName>" + sn.vatCode + "</FullName>\r\n");
                                sb.append("            </SalesTaxCodeRef>\r\n");
                            } else {
                                if (!sn.taxable) {
                                    sb.append("             <TaxCodeRef>\r\n");
                                    sb.append("                 <FullName>E</FullName>\r\n");
                                    sb.append("             </TaxCodeRef>\r\n");
                                }
                            }
                            if (isUS()
                                    || (countryCode.compareToIgnoreCase("UK7") == 0 || countryCode.compareToIgnoreCase("CA7") == 0)) {
                                // Other2 carries the site code passed in, not the mapped name used
                                // in InventorySiteRef.
                                sb.append("             <Other2>" + currentSiteCode + "</Other2>\r\n");
                            }

                            sb.append("          </" + batchName + "Line" + addon + "Add>\r\n");

                        }
                    }


                    if (!canada && !uk && (subtotalItems && nextIsTaxable != null)) {
                        sb.append("          <" + batchName + "LineAdd>\r\n");
                        sb.append("             <ItemRef>\r\n");
                        sb.append("                 <FullName>AccuPOS Subtotal</FullName>\r\n");
                        sb.append("             </ItemRef>\r\n");
                        sb.append("             <Desc>AccuPOS Subtotal</Desc>\r\n");
                        sb.append("          </" + batchName + "LineAdd>\r\n");
                    }

                    if (isUS()) {
                        // Writes one line per summarized tax node. It also writes the batch header
                        // if no item line did.
                        for (i = 0; i < taxCount; i++) {

                            tn1 = (TaxNode) summary.taxes.get(i);
                            if (added == false) {
                                sb.append(tempSb.toString());
                                added = true;
                            }

                            sb.append("          <" + batchName + "LineAdd>\r\n");
                            sb.append("             <ItemRef>\r\n");
                            sb.append("                <FullName>" + insertSpecial(tn1.code) + "</FullName>\r\n");
                            sb.append("             </ItemRef>\r\n");
                            if (creditMemo) {
                                sb.append("             <Amount>" + decimalFormat.format(tn1.total * -1.0) + "</Amount>\r\n");
                                itemSubtotal += tn1.total * -1.0;
                            } else {
                                sb.append("             <Amount>" + decimalFormat.format(tn1.total) + "</Amount>\r\n");
                            }
                            double amount = tn1.total;
                            sb.append("          </" + batchName + "LineAdd>\r\n");
                        }
                    }

                    if (countryCode.compareToIgnoreCase("UK7") == 0 || this.countryCode.compareToIgnoreCase("CA7") == 0) {
                        Collection vatValues = vatTotals.values();
                        ArrayList vats = new ArrayList(vatValues);
                        int count = vats.size();
                        for (int x = 0; x < count; x++) {
                            VatNode node = (VatNode) vats.get(x);
                            // For UK7 and CA7 credit memos the VAT is added to itemSubtotal,
                            // negated like the item amounts, so the AR journal covers tax too.
                            if (creditMemo) {
                                itemSubtotal += (node.amount1 + node.amount2) * -1;
                            }
                        }
                    }

                    TenderNode tender;

                    int count;
                    if (usePaymentItems) {
                        count = summary.getTenderCount();
                        for (i = 0; i < count; i++) {
                            tender = (TenderNode) summary.tender.get(i);
                            nextTenderCode = tender.code;
                            // The sign is flipped in place, so summary.tender holds positive
                            // totals from here on. The journal loop below still reads these nodes
                            // but writes nothing while usePaymentItems is set.
                            if (tender.total < 0) {
                                tender.total *= -1;
                            }

                            sb.append("          <" + batchName + "LineAdd>\r\n");
                            sb.append("             <ItemRef>\r\n");
                            sb.append("                <FullName>" + insertSpecial(nextTenderCode) + "</FullName>\r\n");
                            sb.append("             </ItemRef>\r\n");
                            sb.append("             <Amount>" + decimalFormat.format(tender.total) + "</Amount>\r\n");
                            sb.append("          </" + batchName + "LineAdd>\r\n");
                            added = true;
                        }

                    }
                }

                // Closing tags are written only when the header was; summary.items must also be
                // non-empty.
                if (added && summary.items.size() > 0) {

                    // Gratuity lines go inside the batch, after any payment lines. Cash tips are
                    // posted separately below as a journal entry.
                    if (gratuityTotal > 0) {
                        sb.append("          <" + batchName + "LineAdd>\r\n");
                        sb.append("             <ItemRef>\r\n");
                        sb.append("                <FullName>AccuPOS Gratuity</FullName>\r\n");
                        sb.append("             </ItemRef>\r\n");
                        sb.append("             <Amount>" + decimalFormat.format(gratuityTotal) + "</Amount>\r\n");
                        sb.append("          </" + batchName + "LineAdd>\r\n");
                    }

                    if (autoGratuityTotal > 0) {
                        sb.append("          <" + batchName + "LineAdd>\r\n");
                        sb.append("             <ItemRef>\r\n");
                        sb.append("                <FullName>AccuPOS Auto Gratuity</FullName>\r\n");
                        sb.append("             </ItemRef>\r\n");
                        sb.append("             <Amount>" + decimalFormat.format(autoGratuityTotal) + "</Amount>\r\n");
                        sb.append("          </" + batchName + "LineAdd>\r\n");
                    }

                    // Tax totals are written only for the exact codes CA and UK. Tax2Total is
                    // written only for CA, while UK states instead that amounts exclude VAT.
                    if (canada || uk) {
                        sb.append("          <Tax1Total>" + decimalFormat.format(summary.getVat1Total()) + "</Tax1Total>\r\n");
                        if (uk == false) {
                            sb.append("          <Tax2Total>" + decimalFormat.format(summary.getVat2Total()) + "</Tax2Total>\r\n");
                        } else {
                            sb.append("          <AmountIncludesVAT>false</AmountIncludesVAT>");
                        }

                    }
                    
                    sb.append("       </" + batchName + "Add>\r\n");
                    sb.append("    </" + batchName + "AddRq>\r\n");


                }


                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");


                TenderNode node;

                for (i = 0; i < tenderCount; i++) {
                    node = (TenderNode) summary.tender.get(i);

                    String tenderCodeGlAccount = node.glAccount;

                    String nextTenderGlAccount;
                    // A negative tender total reverses the entry: the summary account is debited,
                    // the tender's own account is credited, and the amount is made positive.
                    // Example: a tender total of -30.00 gives a debit of 30.00 to the summary and
                    // a credit of 30.00 to the tender account. Positive totals debit the tender
                    // account and credit the summary.
                    if (node.total < 0) {
                        nextTenderGlAccount = node.glAccount;
                        tenderCodeGlAccount = tenderSummaryAcct;
                        node.total *= -1;
                    } else {
                        nextTenderGlAccount = tenderSummaryAcct;
                    }

                    // No entry is written when usePaymentItems is set, or when both sides name the
                    // same account ignoring case, since that would debit and credit one account.
                    if (!usePaymentItems && tenderCodeGlAccount.compareToIgnoreCase(nextTenderGlAccount) != 0) {
                        sb.append("    <JournalEntryAddRq requestID=\"" + this.getRequestID() + "\">\r\n");
                        sb.append("       <JournalEntryAdd>\r\n");
                        sb.append("           <TxnDate>" + dateFormat.format(invoiceDate.getTime()) + "</TxnDate>\r\n");
                        sb.append("           <RefNumber>" + tillName + sequenceNum + "</RefNumber>\r\n");
                        sb.append("           <JournalDebitLine>\r\n");
                        sb.append("               <AccountRef>\r\n");
                        sb.append("                  <FullName>" + insertSpecial(tenderCodeGlAccount) + "</FullName>\r\n");
                        sb.append("               </AccountRef>\r\n");
                        sb.append("               <Amount>" + decimalFormat.format(node.total) + "</Amount>\r\n");
                        sb.append("               <Memo>" + insertSpecial(node.code) + " " + insertSpecial(node.description) + "</Memo>\r\n");
                        sb.append("               <EntityRef>\r\n");
                        sb.append("                   <FullName>" + insertSpecial(node.code) + "</FullName>\r\n");
                        sb.append("               </EntityRef>\r\n");
                        if (department.length() > 0) {
                            sb.append("           <ClassRef>\r\n");
                            sb.append("               <ListID>" + insertSpecial(department) + "</ListID>\r\n");
                            sb.append("           </ClassRef>\r\n");
                        }
                        sb.append("           </JournalDebitLine>\r\n");
                        sb.append("           <JournalCreditLine>\r\n");
                        sb.append("               <AccountRef>\r\n");
                        sb.append("                  <FullName>" + insertSpecial(nextTenderGlAccount) + "</FullName>\r\n");
                        sb.append("               </AccountRef>\r\n");
                        sb.append("               <Amount>" + decimalFormat.format(node.total) + "</Amount>\r\n");
                        sb.append("               <Memo>" + insertSpecial(node.code) + " " + insertSpecial(node.description) + "</Memo>\r\n");
                        if (department.length() > 0) {
                            sb.append("           <ClassRef>\r\n");
                            sb.append("               <ListID>" + insertSpecial(department) + "</ListID>\r\n");
                            sb.append("           </ClassRef>\r\n");
                        }
                        sb.append("           </JournalCreditLine>\r\n");
                        sb.append("       </JournalEntryAdd>\r\n");
                        sb.append("    </JournalEntryAddRq>\r\n");
                    }
                }


                Item tipsItem = core.getItemByCode("AccuPOS Gratuity");

                // Cash tips debit the gratuity item's accounting code and credit the tender
                // summary account, with the CS entity on the credit side.
                if (cashTipsTotal > 0) {
                    sb.append("    <JournalEntryAddRq requestID=\"" + this.getRequestID() + "\">\r\n");
                    sb.append("       <JournalEntryAdd>\r\n");
                    sb.append("           <TxnDate>" + dateFormat.format(invoiceDate.getTime()) + "</TxnDate>\r\n");
                    sb.append("           <RefNumber>" + insertSpecial(tillName) + sequenceNum + "</RefNumber>\r\n");
                    sb.append("           <JournalDebitLine>\r\n");
                    sb.append("               <AccountRef>\r\n");
                    sb.append("                  <FullName>" + tipsItem.accountingCode + "</FullName>\r\n");
                    sb.append("               </AccountRef>\r\n");
                    sb.append("               <Amount>" + decimalFormat.format(cashTipsTotal) + "</Amount>\r\n");
                    sb.append("               <Memo>AccuPOS Gratuity</Memo>\r\n");
                    if (department.length() > 0) {
                        sb.append("           <ClassRef>\r\n");
                        sb.append("               <ListID>" + department + "</ListID>\r\n");
                        sb.append("           </ClassRef>\r\n");
                    }

                    sb.append("           </JournalDebitLine>\r\n");
                    sb.append("           <JournalCreditLine>\r\n");
                    sb.append("               <AccountRef>\r\n");
                    sb.append("                  <FullName>" + tenderSummaryAcct + "</FullName>\r\n");
                    sb.append("               </AccountRef>\r\n");
                    sb.append("               <Amount>" + decimalFormat.format(cashTipsTotal) + "</Amount>\r\n");
                    sb.append("               <Memo>AccuPOS Gratuity</Memo>\r\n");
                    sb.append("               <EntityRef>\r\n");
                    sb.append("                   <FullName>" + insertSpecial("CS") + "</FullName>\r\n");
                    sb.append("               </EntityRef>\r\n");
                    if (department.length() > 0) {
                        sb.append("           <ClassRef>\r\n");
                        sb.append("               <ListID>" + department + "</ListID>\r\n");
                        sb.append("           </ClassRef>\r\n");
                    }
                    sb.append("           </JournalCreditLine>\r\n");
                    sb.append("       </JournalEntryAdd>\r\n");
                    sb.append("    </JournalEntryAddRq>\r\n");
                }


                // Moves the credit memo total from the AR account to the tender summary account
                // under CashSales. For sales receipts itemSubtotal stays 0, so nothing is written.
                if (itemSubtotal > .001) {
                    sb.append("    <JournalEntryAddRq requestID=\"" + this.getRequestID() + "\">\r\n");
                    sb.append("       <JournalEntryAdd>\r\n");
                    sb.append("           <TxnDate>" + dateFormat.format(invoiceDate.getTime()) + "</TxnDate>\r\n");
                    sb.append("           <RefNumber>" + insertSpecial(tillName) + sequenceNum + "</RefNumber>\r\n");
                    sb.append("           <JournalDebitLine>\r\n");
                    sb.append("               <AccountRef>\r\n");
                    sb.append("                  <FullName>" + insertSpecial(defaultArAccount) + "</FullName>\r\n");
                    sb.append("               </AccountRef>\r\n");
                    sb.append("               <Amount>" + decimalFormat.format(itemSubtotal) + "</Amount>\r\n");
                    sb.append("               <EntityRef>\r\n");
                    sb.append("                   <FullName>" + insertSpecial("CashSales") + "</FullName>\r\n");
                    sb.append("               </EntityRef>\r\n");

                    if (department.length() > 0) {
                        sb.append("           <ClassRef>\r\n");
                        sb.append("               <ListID>" + insertSpecial(department) + "</ListID>\r\n");
                        sb.append("           </ClassRef>\r\n");
                    }
                    sb.append("           </JournalDebitLine>\r\n");
                    sb.append("           <JournalCreditLine>\r\n");
                    sb.append("               <AccountRef>\r\n");
                    sb.append("                  <FullName>" + insertSpecial(tenderSummaryAcct) + "</FullName>\r\n");
                    sb.append("               </AccountRef>\r\n");
                    sb.append("               <Amount>" + decimalFormat.format(itemSubtotal) + "</Amount>\r\n");
                    sb.append("               <EntityRef>\r\n");
                    sb.append("                   <FullName>" + insertSpecial("CashSales") + "</FullName>\r\n");
                    sb.append("               </EntityRef>\r\n");
                    if (department.length() > 0) {
                        sb.append("           <ClassRef>\r\n");
                        sb.append("               <ListID>" + insertSpecial(department) + "</ListID>\r\n");
                        sb.append("           </ClassRef>\r\n");
                    }
                    sb.append("           </JournalCreditLine>\r\n");
                    sb.append("       </JournalEntryAdd>\r\n");
                    sb.append("    </JournalEntryAddRq>\r\n");
                }

                this.writeFooter(sb);

            } catch (Exception exc) {
                // After handleException, whatever sb already holds is returned, not null.
                handleException(exc);
            }

            return sb.toString();
        }

        class NewCustomer
        {
            String code;

            public NewCustomer(String code)
            {
                this.code = code;
            }

            public boolean equals(Object o)
            {
                if (o.getClass() != this.getClass())
                {
                    return false;
                }

                return ((NewCustomer) o).code.compareToIgnoreCase(this.code) == 0;
            }

        }

    /**
     * Writes one ItemReceiptAddRq per receiving session, all between a single header and footer.
     * If an exception is caught, the text built so far is returned as is.
     */
    public String exportInventoryReceipts(Vector receivingSessions)
    {
        CompanySetupInfo csi = core.getCompanySetup();

        StringBuilder sb = new StringBuilder();

        SimpleDateFormat   sdf                = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat   refDateFormat      = new SimpleDateFormat("yyyyMMdd");
        DecimalFormat      iif_df             = new DecimalFormat("######0.00");
        DecimalFormat      unitPriceFormat    = new DecimalFormat("######0.0000");
        DecimalFormat      refCountdf         = new DecimalFormat("000");

        boolean multiSite = false;
        // A site is used only when it is mapped for this server's site name and multi-location
        // inventory is enabled. Otherwise sitesName is blanked and no InventorySiteRef is written.
        String sitesName = (String)sitesHashtable.get(core.getSiteName());
        if (sitesName != null && sitesName.length() > 0)
            if (isMultiLocationInventoryEnabled)
            {
                multiSite = true;
                core.input("Setting Inventory Site " + sitesName + "\r\n");
            }
            else
                sitesName = "";

        try
        {
            String classField = csi.qbClassExports;

            int numSessions  = receivingSessions.size();

            Timestamp dateNow = new Timestamp(System.currentTimeMillis());

            //add header
            handleResult("preparing to post inventory item receipts");

            int start = 0;

            if (multiSite)
                writeHeader10(sb);
            else
                writeHeader40(sb, "6.0");

            // Sessions are taken in blocks of 100, all appended to the same builder. For 250
            // sessions the blocks are 0-100, 100-200 and 200-250.
            while (start < numSessions)
            {
                //sessions are written in blocks of 100
                int end = start+100;

                if (end > numSessions)
                    end = numSessions;

                for (int i=start; i < end; i++)
                {
                    ReceivingSession rs = (ReceivingSession)receivingSessions.get(i);

                    sb.append("    <ItemReceiptAddRq>\r\n");
                    sb.append("       <ItemReceiptAdd>\r\n");
                        sb.append("          <VendorRef>\r\n");
                        sb.append("               <FullName>" + insertSpecial( rs.vendor.name) + "</FullName>\r\n");
                        sb.append("          </VendorRef>\r\n");
                        // The receipt date is the export time, not a date taken from the session.
                        sb.append("          <TxnDate>" + sdf.format(dateNow.getTime()) + "</TxnDate>\r\n");

                    String poNumber = rs.poNumber;
                    String refNumber = getPoReference(poNumber);
                    // RefNumber is left out when the PO yields no reference.
                    if (!refNumber.isEmpty())
                    {
                        sb.append("          <RefNumber>" +  insertSpecial(refNumber) + "</RefNumber>\r\n");
                    }

                    List itemList = rs.itemList;
                    int numItems = itemList.size();

                    //look for any purchase order line numbers
                    String [] poLines = new String[500];
                    String unlinkedItems = "";

                    for (int t=0; t<numItems; t++)
                    {
                        StringBuffer sb1 = new StringBuffer();
                        InventoryItem ii = (InventoryItem)itemList.get(t);
                        String itemNo = ii.code;
                        Item item    = core.getItemByCode(itemNo);

                        double quantity = ii.count;

                        sb1.append("           <ItemLineAdd>\r\n");
                        // As used here, [0] is the PO transaction id, [1] the transaction line id
                        // and [2] the PO line number. An empty [1] means the item is not linked.
                        String [] poLineRef = getPoLineReference(poNumber, itemNo, quantity);
                        int poLineNum = 0;

                        String pl = poLineRef[2];
                        if (pl != null && pl.length() > 0)
                        {
                            try
                            {
                                poLineNum = Integer.parseInt(poLineRef[2]);
                                // A line number above 500 clears the link, so the item is written
                                // as an unlinked line with its own ItemRef.
                                if (poLineNum > 500)
                                {
                                     poLineRef[1] = "";
                                }
                            }
                            catch (NumberFormatException nfe)
                            {
                                //ignore, can't parse poLine
                            }
                        }

                        // Only unlinked lines name the item. A linked line carries a LinkToTxn
                        // reference instead.
                        if (poLineRef[1].length() == 0)
                        {
                            sb1.append("             <ItemRef>\r\n");
                            sb1.append("               <ListID>" +  insertSpecial(item.accountingRef) + "</ListID>\r\n");
                            sb1.append("             </ItemRef>\r\n");
                        }

                        if (multiSite)
                        {
                            sb1.append("           <InventorySiteRef>\r\n");
                            sb1.append("               <FullName>" + insertSpecial(sitesName) + "</FullName>\r\n");
                            sb1.append("           </InventorySiteRef>\r\n");
                        }

                            // Quantity is written with two decimals and cost with four, so 3
                            // becomes "3.00" and 1.23456 becomes "1.2346".
                            sb1.append("             <Quantity>" + iif_df.format(quantity) + "</Quantity>\r\n");
                            sb1.append("             <Cost>" + unitPriceFormat.format(ii.cost) + "</Cost>\r\n");

                        // ClassRef is written only when a class is set for exports in company
                        // setup.
                        if (classField.length() > 0)
                        {
                            sb1.append("             <ClassRef>\r\n");
                            sb1.append("                 <FullName>" + insertSpecial(classField) + "</FullName>\r\n");
                            sb1.append("             </ClassRef>\r\n");
                        }

                        if (poLineRef[1].length() > 0)
                        {
                            sb1.append("              <LinkToTxn>\r\n");
                            sb1.append("                 <TxnID>" + insertSpecial(poLineRef[0]) + "</TxnID>\r\n");
                            sb1.append("                 <TxnLineID>" + insertSpecial(poLineRef[1]) + "</TxnLineID>\r\n");
                            sb1.append("              </LinkToTxn>\r\n");
                        }

                        sb1.append("           </ItemLineAdd>\r\n");
                        // Unlinked lines are concatenated in item order. Linked lines go to their
                        // PO line slot.
                        if (poLineRef[1] == null || poLineRef[1].length() == 0)
                            unlinkedItems += sb1.toString();
                        else
                            poLines[poLineNum] = sb1.toString();
                    }

                    // Linked lines come first, by PO line number, then all unlinked lines follow.
                    for (int t=0; t<500; t++)
                    {
                        if (poLines[t] != null && poLines[t].length() > 0)
                        {
                            sb.append(poLines[t]);
                        }
                    }

                    sb.append(unlinkedItems);
                    sb.append("       </ItemReceiptAdd>\r\n");
                    sb.append("    </ItemReceiptAddRq>\r\n");
                }

                start = end;

            }

            writeFooter(sb);
        }
        catch (Exception ex8)
        {
            handleException(ex8);
        }
        return sb.toString();
    }

    /**
     * Builds a single InventoryAdjustmentAdd covering every item in the session. If an exception
     * is caught, the partial text is returned.
     */
    public String exportInventoryAdjustments(AdjustmentSession adjustmentSession)
    {
        CompanySetupInfo csi = core.getCompanySetup();

        StringBuilder sb = new StringBuilder();

        SimpleDateFormat   sdf                = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat   refDateFormat      = new SimpleDateFormat("yyyyMMdd");
        DecimalFormat      iif_df             = new DecimalFormat("######0.00");
        DecimalFormat      refCountdf         = new DecimalFormat("000");

        boolean multiSite = false;
        String sitesName = (String)sitesHashtable.get(core.getSiteName());
        if (sitesName != null && sitesName.length() > 0)
            if (isMultiLocationInventoryEnabled)
            {
                multiSite = true;
                core.input("Setting Inventory Site " + sitesName + "\r\n");
            }
            else
            {
                sitesName = "";
            }

        try
        {
            int numItems  = adjustmentSession.itemList.size();

            Timestamp dateNow = new Timestamp(System.currentTimeMillis());

            //add header
            handleResult("preparing to make adjustments");
            // The multi-site header is used only when a site applies; otherwise the plain header
            // is used.
            if (multiSite)
                writeHeader10(sb);
            else
                writeHeader(sb);

            sb.append("    <InventoryAdjustmentAddRq requestID=\"" + getRequestID() + "\">\r\n");

            sb.append("       <InventoryAdjustmentAdd>\r\n");

            sb.append("          <AccountRef>\r\n");
            sb.append("               <FullName>" + insertSpecial(inventoryAdjustmentsGlAccount) + "</FullName>\r\n");
            sb.append("          </AccountRef>\r\n");
            sb.append("          <TxnDate>" + sdf.format(dateNow) + "</TxnDate>\r\n");
            // RefNumber is the eight-digit export date followed by "001". Every adjustment
            // exported on the same day therefore gets the same reference.
            sb.append("          <RefNumber>" + refDateFormat.format(dateNow) + refCountdf.format(1)  + "</RefNumber>\r\n");
            // Here the site is set once for the whole adjustment, whereas receipts set it on each
            // line.
            if (multiSite)
            {
                sb.append("           <InventorySiteRef>\r\n");
                sb.append("               <FullName>" + insertSpecial(sitesName) + "</FullName>\r\n");
                sb.append("           </InventorySiteRef>\r\n");
            }

            String restrictField = csi.qbClassExports;

            if (restrictField.length() > 0)
            {
                sb.append("          <ClassRef>\r\n");
                sb.append("               <FullName>" + insertSpecial(restrictField) + "</FullName>\r\n");
                sb.append("          </ClassRef>\r\n");
            }
            sb.append("          <Memo>AccuCount adjustment</Memo>\r\n");

            for (int t=0; t<numItems; t++)
            {
                InventoryItem ii = (InventoryItem)adjustmentSession.itemList.get(t);
                String itemNo = ii.code;
                Item item    = core.getItemByCode(itemNo);

                sb.append("          <InventoryAdjustmentLineAdd>\r\n");
                    sb.append("             <ItemRef>\r\n");
                    sb.append("               <ListID>" +  insertSpecial(item.accountingRef) + "</ListID>\r\n");
                    sb.append("             </ItemRef>\r\n");

                sb.append("             <QuantityAdjustment>\r\n");
                // The counted quantity is sent as the new on-hand quantity, not as a difference
                // from the current one.
                sb.append("               <NewQuantity>" + iif_df.format(ii.count) + "</NewQuantity>\r\n");
                sb.append("             </QuantityAdjustment>\r\n");
                sb.append("          </InventoryAdjustmentLineAdd>\r\n");
            }

            sb.append("       </InventoryAdjustmentAdd>\r\n");
            sb.append("    </InventoryAdjustmentAddRq>\r\n");

            //add terminator
            writeFooter(sb);
        }

        catch (Exception ex8)
        {
            handleException(ex8);
        }
        return sb.toString();
    }

    /**
     * Writes a CustomerAdd for "CashSales" only when no ListID or EditSequence is found. An
     * existing record is never modified here.
     */
    public void createNewCashCustomerLines(StringBuilder sb)
    {
        boolean isCanada = (countryCode.compareToIgnoreCase("CA") == 0);
        boolean isUkUS   = (countryCode.compareToIgnoreCase("UK") == 0);

        try
        {
            addCountry();

            String listId = getElement("ListID", "");
            String editSequence = getElement("EditSequence", "");

            // Either value missing or empty counts as "not found", so the customer is added.
            boolean add     = (listId == null || editSequence == null || listId.length() == 0 || editSequence.length() == 0);

            if (add)
            {
                sb.append("    <CustomerAddRq>\r\n");
                sb.append("       <CustomerAdd>\r\n");
                        sb.append("          <Name>CashSales</Name>\r\n");
                // The POS Sales tax item is attached only for US.
                if (isUS())
                {

                        sb.append("             <ItemSalesTaxRef>\r\n");
                        sb.append("               <FullName>POS Sales</FullName>\r\n");
                        sb.append("             </ItemSalesTaxRef>\r\n");
                }
                    sb.append("       </CustomerAdd>\r\n");
                    sb.append("    </CustomerAddRq>\r\n");
            }
        }
        catch (Exception excp)
        {
            handleException(excp);
        }
    }

    /**
     * Writes add or modify requests for one customer. A code holds at most one ':' separating
     * parent from child. For "A:B", a request for "A" is written first, then one for "B" with
     * ParentRef "A".
     */
    public void createNewCustomerLines(Customer customer, StringBuilder sb)
    {
        boolean isCanada = (countryCode.compareToIgnoreCase("CA") == 0);
        boolean isUkUS   = (countryCode.compareToIgnoreCase("UK") == 0);

        try
        {
            DecimalFormat iif_df                  = new DecimalFormat("######0.00");

            String taxable = customer.taxCode;
            Utility.fixString(taxable);

            boolean tax = (taxable.compareToIgnoreCase("Exempt") != 0);

            String name = customer.code;
            name = Utility.fixString(name);

            List cats = new ArrayList(Arrays.asList(name.split(":")));
            String cat = "";
            String child = "";
            boolean hasChild = false;
            // Three or more segments are logged and nothing is written for this customer.
            if (cats.size() > 2)
            {
                core.input("Customer - " + name + " contains more than two segments separated by a colon ':' which is not permitted by Quickbooks.\r\n");
                return;
            }
            else
            {
                if (cats.size() == 2)
                {
                    cat = (String) cats.get(0);
                    child   = (String)cats.get(1);
                    hasChild = true;
                }
                else cat = (String) cats.get(0);
            }

            // A name already written in this run is skipped. The check runs before the CashSales
            // test, so CashSales is recorded as seen too.
            if (newCustomers.indexOf(new NewCustomer(name)) > -1)
                        return;

            newCustomers.add(new NewCustomer(name));

            // CashSales is handled by createNewCashCustomerLines.
            if (name.compareToIgnoreCase("CashSales") == 0)
                return;

            for (int t=0; t < cats.size(); t++)
            {
                String exportName;
                if (hasChild && t ==1)
                    exportName = name;
                else exportName = "" + cat;

                // A customer is written only if it has no accounting reference, unless
                // alwaysAddCustomers is set.
                boolean addCustomer = (customer.accountingRef == null || customer.accountingRef.isEmpty());
                    // An empty first segment, as in ":B", writes nothing.
                    if (cat.length() > 0 && (alwaysAddCustomers || addCustomer))
                     {
                        String sql = "<ACTION>EXPORT_CUSTOMER</ACTION><NAME>" + insertSpecial(exportName) + "</NAME>";

                        addCountry();

                        String listId = getElement("ListID", "");
                        String editSequence = getElement("EditSequence", "");

                        boolean add     = (listId == null || editSequence == null || listId.length() == 0 || editSequence.length() == 0);

                        String op = "CustomerMod";
                        if (add) op = "CustomerAdd";

                        // An existing record is left untouched when updates are turned off. Only
                        // this segment is skipped; the loop continues.
                        if (!add && noUpdateQbCustomers) { continue;}
                            sb.append("    <" + op + "Rq>\r\n");
                            sb.append("       <" + op + ">\r\n");
                                // A modify request identifies the record by ListID and
                                // EditSequence. A Name is sent only on add.
                                if (!add) sb.append("          <ListID>" + listId + "</ListID>\r\n");
                                if (!add) sb.append("          <EditSequence>" + editSequence + "</EditSequence>\r\n");

                                if (add)
                                {
                                    if (hasChild)
                                    {
                                        if (t ==1)
                                        {
                                            sb.append("          <Name>" + insertSpecial(child) + "</Name>\r\n");
                                            sb.append("          <ParentRef>\r\n");
                                            sb.append("             <FullName>" + insertSpecial(cat) + "</FullName>\r\n");
                                            sb.append("          </ParentRef>\r\n");
                                        }
                                        else sb.append("          <Name>" + insertSpecial(cat) + "</Name>\r\n");
                                    }
                                    else sb.append("          <Name>" + insertSpecial(cat) + "</Name>\r\n");
                                }

                                String company  = insertSpecial(customer.companyName);
                                // Company is cut to at most 40 characters.
                                if (company.length() > 40)
                                    company = company.substring(0, 40);

                                sb.append("          <CompanyName>" + insertSpecial(company) + "</CompanyName>\r\n");
                                sb.append("          <FirstName>" + insertSpecial(customer.first) + "</FirstName>\r\n");
                                sb.append("          <MiddleName>" + insertSpecial(customer.middle) + "</MiddleName>\r\n");
                                sb.append("          <LastName>" + insertSpecial(customer.last) + "</LastName>\r\n");

                                sb.append("          <BillAddress>\r\n");

                                // Address lines are packed into up to four slots in order:
                                // company, contact name, address1, address2. Empty slots are not
                                // written. With no company, Addr1 holds the name, Addr2 address1
                                // and Addr3 address2.
                                String [] address = new String [4];
                                address[0] = "";
                                address[1] = "";
                                address[2] = "";
                                address[3] = "";

                                int num = 0;

                                // A company of a single character is not used as an address line.
                                if (company.length() > 1)
                                {
                                    address[num++] = company;
                                }

                                String concat = insertSpecial(customer.first + " ");
                                String middle = customer.middle;
                                // The middle name is included only when it sorts above a single
                                // space, which excludes an empty string.
                                if (middle != null && middle.compareToIgnoreCase(" ") > 0)
                                    concat += insertSpecial(middle) + " ";

                                String contactName = concat + insertSpecial(customer.last);
                                contactName = contactName.trim();

                                if (contactName.length() > 0)
                                {
                                    address[num++] = contactName;
                                }

                                address[num++] = insertSpecial(customer.address1);
                                address[num] = insertSpecial( customer.address2);

                                if (address[0] != null && address[0].length() > 0) sb.append("              <Addr1>" + address[0] + "</Addr1>\r\n");
                                if (address[1] != null && address[1].length() > 0) sb.append("              <Addr2>" + address[1] + "</Addr2>\r\n");
                                if (address[2] != null && address[2].length() > 0) sb.append("              <Addr3>" + address[2] + "</Addr3>\r\n");
                                if (address[3] != null && address[3].length() > 0) sb.append("              <Addr4>" + address[3] + "</Addr4>\r\n");

                                sb.append("              <City>" + insertSpecial(customer.city) + "</City>\r\n");
                                // The region goes to Province for CA and to County for UK; the
                                // State element depends on isUS, isUK7 and isCA7.
                                if (isCanada) sb.append("              <Province>" + insertSpecial(customer.state) + "</Province>\r\n");
                                if (isUkUS)   sb.append("              <County>" + insertSpecial(customer.state) + "</County>\r\n");
                                if (isUS() || isUK7() || isCA7()) sb.append("              <State>" + insertSpecial(customer.state) + "</State>\r\n");
                                sb.append("              <PostalCode>" + insertSpecial(customer.zip) + "</PostalCode>\r\n");
                                sb.append("          </BillAddress>\r\n");
                                sb.append("          <Phone>" + insertSpecial(customer.phone) + "</Phone>\r\n");
                                sb.append("          <Fax>" + insertSpecial(customer.fax) + "</Fax>\r\n");
                                sb.append("          <Email>" + insertSpecial(customer.email) + "</Email>\r\n");
                                sb.append("          <Contact>" + insertSpecial(customer.contact) + "</Contact>\r\n");

                                String terms = customer.terms;
                                if (terms.length() > 0) sb.append("          <TermsRef><FullName>" + insertSpecial(terms) + "</FullName></TermsRef>\r\n");
                                String taxCode = "Tax";

                                // "Exempt" in any case maps to the "Non" sales tax code; every
                                // other value maps to "Tax".
                                if (customer.taxCode.compareToIgnoreCase("Exempt") == 0) taxCode = "Non";

                                // Sales tax references are sent only on add for US. A modify
                                // request never changes them.
                                if (add && isUS())
                                {
                                    sb.append("          <SalesTaxCodeRef>\r\n");
                                    sb.append("              <FullName>" + taxCode + "</FullName>\r\n");
                                    sb.append("          </SalesTaxCodeRef>\r\n");

                                    if (customer.taxCode != null && !customer.taxCode.isEmpty())
                                    {
                                        sb.append("          <ItemSalesTaxRef>\r\n"); //set the tax code on new customers
                                        sb.append("              <FullName>" + insertSpecial(customer.taxCode) + "</FullName>\r\n");
                                        sb.append("          </ItemSalesTaxRef>\r\n");
                                    }
                                }

                                // Credit limit is written with two decimals, so 500 becomes
                                // "500.00".
                                sb.append("          <CreditLimit>" + iif_df.format(customer.creditLimit) + "</CreditLimit>\r\n");
                            sb.append("       </" + op + ">\r\n");
                            sb.append("    </" + op + "Rq>\r\n");
                    }
            }
        }
        catch (Exception excp)
        {
            handleException(excp);
        }
    }

        /**
         * Appends invoice or credit memo requests, return journal entries and a payment receipt to
         * buffer, new-customer requests to customer, and cash tender nodes to lineItems. When
         * isReturn is set, only the customer step runs. Exceptions go to handleException, and text
         * already appended stays in the buffers.
         */
        public void createCustomerInvoiceLines(Transaction trans, String bankAccountName, StringBuilder buffer, StringBuilder customer, SalesSummary lineItems, String classId, String site, boolean isReturn) {
            boolean processFlag = true;
            boolean isCanada = false, isUk = false;

            // Only exact "CA" or "UK", ignoring case. "CA7" and "UK7" set neither flag.
            if (countryCode.compareToIgnoreCase("CA") == 0) {
                isCanada = true;
            }
            if (countryCode.compareToIgnoreCase("UK") == 0) {
                isUk = true;
            }

            String iSite = (String) sitesHashtable.get(site);
            boolean useInventorySites = false;
            // Site lines are written only when the site is mapped to a non-empty name and
            // multi-location inventory is on.
            if (iSite == null || iSite.length() <= 0 || isMultiLocationInventoryEnabled == false) {
                iSite = "";
            } else {
                useInventorySites = true;
            }
            try {

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                DecimalFormat decimalFormat = new DecimalFormat("######0.00");

                Customer cust = core.getCustomerByCode(trans.customerCode);
                long invoice = trans.invoice;
                String customerCode = trans.customerCode;

                // A customer with no accounting reference is taken as not yet in QuickBooks and is
                // added, even if alwaysAddCustomers is off.
                boolean checkCustomer = (cust != null && (cust.accountingRef == null || cust.accountingRef.isEmpty()));

                if (cust != null && (alwaysAddCustomers || checkCustomer)) {
                    createNewCustomerLines(cust, customer);
                }
                GregorianCalendar dateTest = new GregorianCalendar();
                dateTest.setTime(trans.dateInvoiced);
                GregorianCalendar dueDate = new GregorianCalendar();
                // A null due or discount date leaves the calendar at the current time.
                if (trans.dateDue != null) {
                    dueDate.setTime(trans.dateDue);
                }
                GregorianCalendar discountDate = new GregorianCalendar();
                if (trans.discountDue != null) {
                    discountDate.setTime(trans.discountDue);
                }

                String dueDateString = format.format(dueDate.getTime());
                String discountDateString = format.format(discountDate.getTime());

                // Returns still get the customer step above but write no invoice, journal or
                // payment.
                if (isReturn) {
                    processFlag = false;
                }
                if (processFlag) {
                    String returnString = "Invoice";
                    // The 0.0001 tolerance keeps rounding noise around zero from turning an
                    // invoice into a credit memo.
                    if (trans.total < -0.0001) {
                        returnString = "CreditMemo";
                    }

                    List taxList = trans.taxes;
                    int taxSize = trans.taxes.size();
                    List linesList = trans.lineItems;
                    // Sorts trans.lineItems in place, so the caller sees the new order. The same
                    // condition gates the subtotal lines below; keep them in step.
                    if (isCanada == false && isUk == false && this.subtotalItems) {
                        Collections.sort(linesList, new LineItemSortOrder());
                    }
                    int linesSize = trans.lineItems.size();
                    List tenderList = trans.tendering;
                    int tenderSize = tenderList.size();
                    Tender tender;

                    double cashTenderTotal = getCashTenderTotal(trans.tendering);
                    double cashTenderAutoGratuity = getTipsTenderTotal(trans.tendering);
                    double autoGratuityTenderTotal = getTipsAutoGratuityTenderTotal(trans.tendering);
                    double totalArTender = getARTenderTotal(trans.tendering);
                    double totalInvoice = getInvoiceLineItemTotal(linesList);
                    boolean isAZero = hasARZeroBalance(trans.tendering);

                    boolean splitArPayments = false;

                    // A negative cash tender total while account tenders exceed the invoice, or
                    // leave a zero balance, is booked as a gratuity line instead of being netted
                    // into the payment.
                    if (cashTenderTotal < -0.0001 && (totalArTender > totalInvoice || isAZero)) {
                        splitArPayments = true;
                    }
                    boolean gratuityCheckAgainstTax = false;
                    if (cashTenderAutoGratuity < -0.0001 && (totalArTender > totalInvoice || isAZero)) {
                        gratuityCheckAgainstTax = true;
                    }
                    boolean splitAutoGratuityArPayments = false;
                    if (autoGratuityTenderTotal < -0.0001) {
                        splitAutoGratuityArPayments = true;
                    }
                    boolean hasNegativeTender = false, hasPositiveTender = false;
                    // Tender signs are only checked for zero or negative invoices. Otherwise both
                    // flags stay false and the mixed-sign journal mapping never applies.
                    if (totalInvoice <= 0) {
                        for (int tenderIndex = 0; tenderIndex < tenderSize; tenderIndex++) {
                            tender = (Tender) tenderList.get(tenderIndex);
                            if (tender.amount < -0.0001) {
                                hasNegativeTender = true;
                            } else if (tender.amount > 0.0001) {
                                hasPositiveTender = true;
                            }
                        }
                    }
                    boolean returnX = false;
                    if (trans.total < -0.0001) {
                        returnX = true;
                    }

                    double arTotal = 0.0;
                    String paymentItemId = null;
                    String paymentItemName = null;

                    String arAccount = "";
                    for (int tenderIndex = 0; tenderIndex < tenderSize; tenderIndex++) {
                        tender = (Tender) tenderList.get(tenderIndex);
                        // The first non-cash tender supplies the AR account for the invoice header
                        // and the payment.
                        if (arAccount.length() == 0 && tender.cashSale == false) {
                            arAccount = tender.glAccountNumber;
                        }
                        if (tender.cashSale) {
                            if (usePaymentItems && this.paymentItemsList != null) {
                                QbPaymentItem paymentItem = (QbPaymentItem) paymentItemsList.get(tender.code);
                                // A missing payment item stops the tender loop, so later tenders
                                // add nothing to arTotal or the summary. The invoice and payment
                                // are still written.
                                if (paymentItem == null) {
                                    handleResult("Payment Item matching Tendercode = " + tender.code + " not found at QuickBooks Site = " + site);
                                    this.error = true;
                                    break;
                                }
                                // When several cash tenders map, the last one matched sets the
                                // payment method used on the receipt.
                                paymentItemId = paymentItem.paymentMethodId;
                                paymentItemName = paymentItem.paymentMethodName;
                            }
                            // Zero tenders are left out of arTotal. NaN also fails both tests.
                            if (tender.amount < 0 || tender.amount > 0) {
                                arTotal += tender.amount;
                            }
                            // Return: each cash tender becomes its own journal entry. By default
                            // the debit is to defaultArAccount and the credit to the tender
                            // account. With mixed-sign tenders, the debit is to the tender account
                            // and the credit to the bank. A positive tender debits the bank and
                            // credits the tender account.
                            if (returnX) {
                                String acct1 = insertSpecial(tender.glAccountNumber);
                                String acct2 = defaultArAccount;
                                double mappedAmount = tender.amount;
                                if (hasPositiveTender && hasNegativeTender) {
                                    acct2 = insertSpecial(tender.glAccountNumber);
                                    acct1 = bankAccountName;
                                } else if (mappedAmount > 0) {
                                    acct1 = insertSpecial(tender.glAccountNumber);
                                    acct2 = bankAccountName;
                                }
                                // Journal lines carry positive amounts, and the direction comes
                                // from the debit and credit sides: a -25.00 tender posts 25.00 on
                                // each side.
                                if (mappedAmount < 0) {
                                    mappedAmount *= -1;
                                }

                                buffer.append("    <JournalEntryAddRq requestID=\"" + getRequestID() + "\">\r\n");
                                buffer.append("       <JournalEntryAdd>\r\n");
                                buffer.append("           <TxnDate>" + format.format(dateTest.getTime()) + "</TxnDate>\r\n");
                                buffer.append("           <RefNumber>" + till + sequence + "</RefNumber>\r\n");
                                buffer.append("           <JournalDebitLine>\r\n");
                                buffer.append("               <AccountRef>\r\n");
                                buffer.append("                  <FullName>" + acct2 + "</FullName>\r\n");
                                buffer.append("               </AccountRef>\r\n");
                                buffer.append("               <Amount>" + decimalFormat.format(mappedAmount) + "</Amount>\r\n");
                                buffer.append("               <Memo>" + insertSpecial(tender.code) + " " + insertSpecial(tender.description) + "</Memo>\r\n");
                                buffer.append("               <EntityRef>\r\n");
                                buffer.append("                   <FullName>" + insertSpecial(customerCode) + "</FullName>\r\n");
                                buffer.append("               </EntityRef>\r\n");
                                if (classId.length() > 0) {
                                    buffer.append("           <ClassRef>\r\n");
                                    buffer.append("               <ListID>" + insertSpecial(classId) + "</ListID>\r\n");
                                    buffer.append("           </ClassRef>\r\n");
                                }
                                buffer.append("           </JournalDebitLine>\r\n");
                                buffer.append("           <JournalCreditLine>\r\n");
                                buffer.append("               <AccountRef>\r\n");
                                buffer.append("                  <FullName>" + acct1 + "</FullName>\r\n");
                                buffer.append("               </AccountRef>\r\n");
                                buffer.append("               <Amount>" + decimalFormat.format(mappedAmount) + "</Amount>\r\n");
                                buffer.append("               <Memo>" + insertSpecial(tender.code) + " " + insertSpecial(tender.description) + "</Memo>\r\n");
                                buffer.append("               <EntityRef>\r\n");
                                buffer.append("                   <FullName>" + insertSpecial(customerCode) + "</FullName>\r\n");
                                buffer.append("               </EntityRef>\r\n");
                                if (classId.length() > 0) {
                                    buffer.append("           <ClassRef>\r\n");
                                    buffer.append("               <ListID>" + insertSpecial(classId) + "</ListID>\r\n");
                                    buffer.append("           </ClassRef>\r\n");
                                }
                                buffer.append("           </JournalCreditLine>\r\n");
                                buffer.append("       </JournalEntryAdd>\r\n");
                                buffer.append("    </JournalEntryAddRq>\r\n");
                            } else {
                                // && binds tighter than ||. Inside the cashSale branch this test
                                // is always true, so every cash tender reaches the check below.
                                if (splitArPayments == false && gratuityCheckAgainstTax == false || (splitArPayments && tender.cashSale) || (gratuityCheckAgainstTax && tender.cashSale)) {
                                    TenderNode newCashNode = new TenderNode(dateTest, tender.code, tender.amount, tender.glAccountNumber, tender.description, tender.status);
                                    if (tender.status.equals("T") && hasARTender(trans.tendering)) {
                                        // tendered amounts on account are left out of the summary
                                    } else {
                                        lineItems.addTenderNode(newCashNode);
                                    }
                                }
                            }
                        }
                    }
                    // The header is held back and written just before the first non-group line or
                    // the first US tax line. A transaction with only group lines and no US tax
                    // lines produces no invoice request at all.
                    StringBuffer header = new StringBuffer();
                    if (linesSize > 0) {
                        header.append("    <" + returnString + "AddRq requestID=\"Invoice number " + invoice + "\">\r\n");
                        header.append("        <" + returnString + "Add>\r\n");
                        header.append("            <CustomerRef>\r\n");
                        header.append("                <FullName>" + insertSpecial(customerCode) + "</FullName>\r\n");
                        header.append("            </CustomerRef>\r\n");
                        if (classId.length() > 0) {
                            header.append("           <ClassRef>\r\n");
                            header.append("               <ListID>" + insertSpecial(classId) + "</ListID>\r\n");
                            header.append("           </ClassRef>\r\n");
                        }
                        if (arAccount.length() > 0) {
                            header.append("            <ARAccountRef>\r\n");
                            header.append("               <FullName>" + insertSpecial(arAccount) + "</FullName>\r\n");
                            header.append("            </ARAccountRef>\r\n");
                        }
                        header.append("            <TxnDate>" + format.format(dateTest.getTime()) + "</TxnDate>\r\n");
                        // The QuickBooks invoice number is set only when useInvoiceNumber is on.
                        // Otherwise QuickBooks assigns it.
                        if (useInvoiceNumber) {
                            header.append("            <RefNumber>" + invoice + "</RefNumber>\r\n");
                        }

                        if (cust != null) {
                            String xmlDate = cust.terms;
                            if (xmlDate != null && xmlDate.isEmpty() == false) {
                                header.append("              <TermsRef>\r\n");
                                header.append("                 <FullName>" + insertSpecial(xmlDate) + "</FullName>\r\n");
                                header.append("              </TermsRef>\r\n");
                            }
                        }
                        if (this.defaultSalesRep.isEmpty() == false) {
                            header.append("            <SalesRepRef>\r\n");
                            header.append("                <FullName>" + defaultSalesRep + "</FullName>\r\n");
                            header.append("            </SalesRepRef>\r\n");
                        }

                        if (cust != null) {
                            // Exempt customers get only the memo, with no tax item, customer tax
                            // code or print flag.
                            if (Utility.fixString(cust.taxCode).compareToIgnoreCase("Exempt") == 0) {
                                header.append("            <Memo>" + till + sequence + "</Memo>\r\n");
                            } else {
                                if (isCanada) {
                                    header.append("            <Memo>" + till + sequence + "</Memo>\r\n");
                                    header.append("            <IsToBePrinted>true</IsToBePrinted>\r\n");
                                }
                                if (isUS()) {
                                    header.append("            <ItemSalesTaxRef>\r\n");
                                    header.append("                <FullName>" + taxItemCode + "</FullName>\r\n");
                                    header.append("            </ItemSalesTaxRef>\r\n");

                                    header.append("            <Memo>" + till + sequence + "</Memo>\r\n");
                                    header.append("            <IsToBePrinted>true</IsToBePrinted>\r\n");

                                    header.append("             <CustomerSalesTaxCodeRef>\r\n");
                                    header.append("                 <FullName>" + ("Tax") + "</FullName>\r\n");
                                    header.append("             </CustomerSalesTaxCodeRef>\r\n");

                                }
                            }
                        }
                        boolean headerWritten = false;
                        double vat1Total = 0.0, vat2Total = 0.0;
                        Boolean taxableItems = null;

                        // Net values are written with two decimals by "######0.00": 0.5 gives
                        // "0.50" and -3.2 gives "-3.20".
                        for (int c1 = 0; c1 < linesSize; c1++) {
                            LineItem item = (LineItem) linesList.get(c1);
                            String itemName = item.itemId;
                            String itemDescription = item.itemDescription;
                            double quantity = item.quantity;
                            double total = item.total;
                            String glAccount = item.glSalesAccount;
                            boolean taxable = item.taxable;
                            String serialNumber = item.serialNumber;
                            double vat1 = item.vatTax1;
                            double vat2 = item.vatTax2;
                            String itemType = item.itemType;
                            ItemNode itemNode = new ItemNode(dateTest, itemName, itemDescription, quantity, total, glAccount, taxable, serialNumber, vat1, vat2, itemType);

                            // Writes a subtotal line each time taxability changes from one line to
                            // the next. With the sort above, that happens at most once.
                            if (isCanada == false && isUk == false && this.subtotalItems) {
                                if (taxableItems == null) {
                                    taxableItems = new Boolean(itemNode.taxable);
                                } else {
                                    if (itemNode.taxable != taxableItems.booleanValue()) {
                                        taxableItems = new Boolean(itemNode.taxable);
                                        buffer.append("          <" + returnString + "LineAdd>\r\n");
                                        buffer.append("             <ItemRef>\r\n");
                                        buffer.append("                 <FullName>AccuPOS Subtotal</FullName>\r\n");
                                        buffer.append("             </ItemRef>\r\n");
                                        buffer.append("             <Desc>AccuPOS Subtotal</Desc>\r\n");
                                        buffer.append("          </" + returnString + "LineAdd>\r\n");
                                    }
                                }
                            }
                            String taxCode = item.taxCode;

                            String groupDescripton = "";
                            boolean inventoryGroup = item.isGroup;
                            String addString = "";

                            if (inventoryGroup) {
                                groupDescripton = "Group";
                                addString = groupDescripton;
                            } else if (itemNode.itemType.compareToIgnoreCase("DISCOUNT") == 0) {
                                groupDescripton = " ";
                            }

                            // Group lines write nothing and add no VAT. Because of this test,
                            // addString is always empty inside this block.
                            if (!inventoryGroup) {
                                if (headerWritten == false) {
                                    buffer.append(header.toString());
                                    headerWritten = true;
                                }
                                buffer.append("          <" + returnString + "Line" + addString + "Add>\r\n");
                                buffer.append("             <ItemRef>\r\n");
                                buffer.append("                 <FullName>" + insertSpecial(itemNode.name) + "</FullName>\r\n");
                                buffer.append("             </ItemRef>\r\n");
                                String finalDescription = itemNode.description;
                                if (itemNode.serialNumber != null && itemNode.serialNumber.trim().length() > 0) {
                                    finalDescription += "  " + itemNode.serialNumber;
                                }

                                buffer.append("             <Desc>" + insertSpecial(finalDescription) + "</Desc>\r\n");
                                // Quantity is left out for zero quantities and discount items, so
                                // QuickBooks takes the amount as given.
                                if (itemNode.quantity != 0 && inventoryGroup == false && itemNode.itemType.compareToIgnoreCase("Discount") != 0) {
                                    // Return lines are stored negative and are flipped for the
                                    // credit memo: quantity -2 gives "2.00" and total -19.99 gives
                                    // "19.99".
                                    if (returnX) {
                                        buffer.append("             <Quantity>" + decimalFormat.format(itemNode.quantity * -1) + "</Quantity>\r\n");
                                    } else {
                                        buffer.append("             <Quantity>" + decimalFormat.format(itemNode.quantity) + "</Quantity>\r\n");
                                    }
                                }
                                if (classId.length() > 0) {
                                    buffer.append("           <ClassRef>\r\n");
                                    buffer.append("               <ListID>" + insertSpecial(classId) + "</ListID>\r\n");
                                    buffer.append("           </ClassRef>\r\n");
                                }

                                if (returnX) {
                                    buffer.append("             <Amount>" + decimalFormat.format(itemNode.total * -1) + "</Amount>\r\n");
                                } else {
                                    buffer.append("             <Amount>" + decimalFormat.format(itemNode.total) + "</Amount>\r\n");
                                }
                                // Only stock items carry a site, and only when useInventorySites
                                // was set above.
                                if (useInventorySites == true && itemNode.isStock == true) {
                                    buffer.append("           <InventorySiteRef>\r\n");
                                    buffer.append("               <FullName>" + insertSpecial(iSite) + "</FullName>\r\n");
                                    buffer.append("           </InventorySiteRef>\r\n");
                                }
                                if (isUS()) {
                                    String salesTaxCode = "Non";
                                    if (itemNode.taxable) {
                                        salesTaxCode = "Tax";
                                    }
                                    buffer.append("             <SalesTaxCodeRef>\r\n");
                                    buffer.append("                 <FullName>" + insertSpecial(salesTaxCode) + "</FullName>\r\n");
                                    buffer.append("             </SalesTaxCodeRef>\r\n");
                                }
                                // Canadian and UK non-taxable lines take tax code E. Their taxable
                                // lines send no tax code.
                                if ((isCanada || isUk) && itemNode.taxable == false) {
                                    buffer.append("             <TaxCodeRef>\r\n");
                                    buffer.append("                 <FullName>E</FullName>\r\n");
                                    buffer.append("             </TaxCodeRef>\r\n");
                                }
                                // These countries get the item's own tax code, written without
                                // escaping.
                                if (countryCode.compareToIgnoreCase("UK7") == 0 || countryCode.compareToIgnoreCase("CA7") == 0) {
                                    buffer.append("            <SalesTaxCodeRef>\r\n");
                                    buffer.append("                <FullName>" + taxCode + "</FullName>\r\n");
                                    buffer.append("            </SalesTaxCodeRef>\r\n");
                                }
                                buffer.append("           <Other2>" + site + "</Other2>\r\n");
                                buffer.append("          </" + returnString + "Line" + addString + "Add>\r\n");
                                vat1Total += itemNode.vat1;
                                vat2Total += itemNode.vat2;
                            }
                        }
                        // The closing subtotal is written whenever any line was seen, including
                        // when the last block is non-taxable.
                        if (isCanada == false && isUk == false && this.subtotalItems && taxableItems != null) {
                            buffer.append("          <" + returnString + "LineAdd>\r\n");
                            buffer.append("             <ItemRef>\r\n");
                            buffer.append("                 <FullName>AccuPOS Subtotal</FullName>\r\n");
                            buffer.append("             </ItemRef>\r\n");
                            buffer.append("             <Desc>AccuPOS Subtotal</Desc>\r\n");
                            buffer.append("          </" + returnString + "LineAdd>\r\n");
                        }
                        // One combined gratuity line. When both flags are set, splitArPayments
                        // wins and the cash tender total is used. The amount is negated because
                        // the tender totals here are negative.
                        if (splitArPayments || gratuityCheckAgainstTax) {
                            buffer.append("          <" + returnString + "LineAdd>\r\n");
                            buffer.append("             <ItemRef>\r\n");
                            buffer.append("                 <FullName>AccuPOS Gratuity</FullName>\r\n");
                            buffer.append("             </ItemRef>\r\n");
                            buffer.append("             <Desc>Customer Account Gratuity</Desc>\r\n");
                            buffer.append("             <Quantity>" + decimalFormat.format(1) + "</Quantity>\r\n");
                            if (classId.length() > 0) {
                                buffer.append("           <ClassRef>\r\n");
                                buffer.append("               <ListID>" + insertSpecial(classId) + "</ListID>\r\n");
                                buffer.append("           </ClassRef>\r\n");
                            }
                            if (splitArPayments) {
                                buffer.append("             <Amount>" + decimalFormat.format(cashTenderTotal * -1) + "</Amount>\r\n");
                            } else if (gratuityCheckAgainstTax) {
                                buffer.append("             <Amount>" + decimalFormat.format(cashTenderAutoGratuity * -1) + "</Amount>\r\n");
                            }
                            buffer.append("             <SalesTaxCodeRef>\r\n");
                            buffer.append("                 <FullName>Non</FullName>\r\n");
                            buffer.append("             </SalesTaxCodeRef>\r\n");
                            buffer.append("          </" + returnString + "LineAdd>\r\n");
                        }
                        // This runs apart from the gratuity line above, so a transaction can get
                        // both lines.
                        if (splitAutoGratuityArPayments) {
                            buffer.append("          <" + returnString + "LineAdd>\r\n");
                            buffer.append("             <ItemRef>\r\n");
                            buffer.append("                 <FullName>AccuPOS Auto Gratuity</FullName>\r\n");
                            buffer.append("             </ItemRef>\r\n");
                            buffer.append("             <Desc>AccuPOS Auto Gratuity</Desc>\r\n");
                            buffer.append("             <Quantity>" + decimalFormat.format(1) + "</Quantity>\r\n");
                            if (classId.length() > 0) {
                                buffer.append("           <ClassRef>\r\n");
                                buffer.append("               <ListID>" + insertSpecial(classId) + "</ListID>\r\n");
                                buffer.append("           </ClassRef>\r\n");
                            }

                            buffer.append("             <Amount>" + decimalFormat.format(autoGratuityTenderTotal * -1) + "</Amount>\r\n");
                            buffer.append("             <SalesTaxCodeRef>\r\n");
                            buffer.append("                 <FullName>Non</FullName>\r\n");
                            buffer.append("             </SalesTaxCodeRef>\r\n");
                            buffer.append("          </" + returnString + "LineAdd>\r\n");

                        }

                        // VAT follows the same sign flip as the item lines on returns.
                        if (returnX) {
                            vat1Total = vat1Total * -1;
                            vat2Total = vat2Total * -1;
                        }

                        // Written only inside an open invoice. The UK sends the include-VAT flag
                        // in place of a second tax total.
                        if (headerWritten && (isCanada || isUk)) {
                            buffer.append("          <Tax1Total>" + decimalFormat.format(vat1Total) + "</Tax1Total>\r\n");
                            if (isUk) {
                                buffer.append("          <AmountIncludesVAT>false</AmountIncludesVAT>");
                            } else {
                                buffer.append("          <Tax2Total>" + decimalFormat.format(vat2Total) + "</Tax2Total>\r\n");
                            }
                        }
                        // One line per tax authority. Amounts are written as stored, without the
                        // return sign flip applied to item lines.
                        if (isUS()) {
                            for (int c2 = 0; c2 < taxSize; c2++) {
                                Taxes taxes = (Taxes) taxList.get(c2);
                                String code = taxes.authority;
                                double taxAmount = taxes.amount;
                                String glAccount = taxes.glAccountNumber;
                                TaxNode newTaxNode = new TaxNode(dateTest, code, taxAmount, glAccount);
                                if (headerWritten == false) {
                                    buffer.append(header.toString());
                                    headerWritten = true;
                                }

                                buffer.append("          <" + returnString + "LineAdd>\r\n");
                                buffer.append("             <ItemRef>\r\n");
                                buffer.append("                 <FullName>" + insertSpecial(newTaxNode.code) + "</FullName>\r\n");
                                buffer.append("             </ItemRef>\r\n");
                                buffer.append("             <Amount>" + decimalFormat.format(newTaxNode.total) + "</Amount>\r\n");
                                buffer.append("          </" + returnString + "LineAdd>\r\n");
                            }
                        }
                        // Closing tags are paired with the header. Without a header, nothing was
                        // opened.
                        if (headerWritten) {
                            buffer.append("        </" + returnString + "Add>\r\n");
                            buffer.append("    </" + returnString + "AddRq>\r\n");
                        }
                    }

                    // A receipt is written only when cash was tendered, and then either no
                    // gratuity split is in effect or the account balance is zero. Otherwise the
                    // cash has already been booked through the gratuity line.
                    if (Math.abs(arTotal) > 0.0001 && ((splitArPayments == false && gratuityCheckAgainstTax == false) || (splitArPayments == true && isAZero == true) || (gratuityCheckAgainstTax == true && isAZero == true))) {
                        String parameter = "<ACTION>EXPORT_CUSTOMER</ACTION><NAME>" + insertSpecial(customerCode) + "</NAME>";
                        addCountry();
                        // Uses a QuickBooks ListID when the lookup finds one, and falls back to
                        // the escaped customer name.
                        String listId = getElement("ListID", "");

                        buffer.append("      <ReceivePaymentAddRq>\r\n");
                        buffer.append("        <ReceivePaymentAdd>\r\n");
                        buffer.append("            <CustomerRef>\r\n");

                        if (listId != null && listId.length() > 0) {
                            buffer.append("               <ListID>" + listId + "</ListID>\r\n");
                        } else {
                            buffer.append("               <FullName>" + insertSpecial(customerCode) + "</FullName>\r\n");
                        }
                        buffer.append("            </CustomerRef>\r\n");

                        if (arAccount != null && arAccount.isEmpty() == false) {
                            buffer.append("           <ARAccountRef>\r\n");
                            buffer.append("               <FullName>" + insertSpecial(arAccount) + "</FullName>\r\n");
                            buffer.append("           </ARAccountRef>\r\n");
                        }

                        buffer.append("            <TxnDate>" + format.format(dateTest.getTime()) + "</TxnDate>\r\n");
                        // Always uses the POS invoice number, unlike the invoice header, which
                        // depends on useInvoiceNumber.
                        buffer.append("            <RefNumber>" + trans.invoice + "</RefNumber>\r\n");
                        buffer.append("            <TotalAmount>" + decimalFormat.format(arTotal) + "</TotalAmount>\r\n");
                        // paymentItemId and paymentItemName stay null here if no cash tender
                        // matched a payment item.
                        if (usePaymentItems) {
                            buffer.append("           <PaymentMethodRef>\r\n");
                            buffer.append("               <ListID>" + paymentItemId + "</ListID>\r\n");
                            buffer.append("               <FullName>" + insertSpecial(paymentItemName) + "</FullName>\r\n");
                            buffer.append("           </PaymentMethodRef>\r\n");
                        }
                        buffer.append("            <Memo>" + till + sequence + "</Memo>\r\n");

                        buffer.append("            <DepositToAccountRef>\r\n");
                        buffer.append("                    <FullName>" + bankAccountName + "</FullName>\r\n");
                        buffer.append("            </DepositToAccountRef>\r\n");
                        // QuickBooks applies the payment to the customer's open invoices, so it
                        // needs no link to a specific invoice.
                        buffer.append("            <IsAutoApply>true</IsAutoApply>\r\n");

                        buffer.append("        </ReceivePaymentAdd>\r\n");
                        buffer.append("      </ReceivePaymentAddRq>\r\n");

                    }
                }
            } catch (Exception ex) {
                handleException(ex);
            }

        }

        /**
         * True when any cash-sale tender has a code other than CS, compared case-insensitively.
         */
        public boolean checkForNonCashTenders(List tenders) {
            int size = tenders.size();
            boolean found = false;
            for(int i = 0; i < size; i++) {
                Tender tender = (Tender)tenders.get(i);
                if(tender.cashSale && tender.code.compareToIgnoreCase("CS") != 0)
                    found = true;
            }

            return found;
        }

        public double getCashTenderTotal(List tenders) {
            int size = tenders.size();
            double total = 0.0D;
            for(int i = 0; i < size; i++) {
                Tender tender = (Tender)tenders.get(i);
                if(tender.code.compareToIgnoreCase("CS") == 0)
                    total += tender.amount;
            }

            return total;
        }

        public double getTipsTenderTotal(List tenders) {
            int size = tenders.size();
            double total = 0.0D;
            for(int i = 0; i < size; i++) {
                Tender tender = (Tender)tenders.get(i);
                if(tender.status.compareToIgnoreCase("T") == 0)
                    total += tender.amount;
            }

            return total;
        }

        public double getTipsAutoGratuityTenderTotal(List tenders) {
            int size = tenders.size();
            double total = 0.0D;
            for(int i = 0; i < size; i++) {
                Tender tender = (Tender)tenders.get(i);
                if(tender.status.compareToIgnoreCase("A") == 0)
                    total += tender.amount;
            }

            return total;
        }

        public double getARTenderTotal(List tenders) {
            int size = tenders.size();
            double total = 0.0D;
            for(int i = 0; i < size; i++) {
                Tender tender = (Tender)tenders.get(i);
                if(!tender.cashSale)
                    total += tender.amount;
            }

            return total;
        }

        public double getInvoiceLineItemTotal(List list) {
            double total = 0.0D;
            if(list != null) {
                int i = 0;
                for(int size = list.size(); i < size; i++)
                    total += ((LineItem)list.get(i)).total;

            }
            return total;
        }

        public double getInvoiceTaxesTotal(List list) {
            // Unlike the line-item total, a null list is not guarded here.
            int i = 0;
            double total = 0.0D;
            for(int size = list.size(); i < size; i++)
                total += ((Taxes)list.get(i)).amount;

            return total;
        }

        public boolean hasARTender(List tenders) {
            int size = tenders.size();
            boolean found = false;
            // Stops at the first tender whose cashSale is false.
            for(int i = 0; i < size;i++) {
                Tender tender = (Tender)tenders.get(i);
                if(!tender.cashSale) {
                    found = true;
                    break;
                }
            }

            return found;
        }

        /**
         * Only the first tender with cashSale false is checked. The result is true only when such
         * a tender exists and the AR total is exactly 0.0, e.g. AR tenders of +20 and -20.
         */
        public boolean hasARZeroBalance(List tenders) {
            double arTotal = getARTenderTotal(tenders);
            int size = tenders.size();
            boolean zeroBalance = false;
            for(int i = 0; i < size; i++) {
                if(((Tender)tenders.get(i)).cashSale) {
                   continue;
                }
                if(arTotal == 0.0D)
                    zeroBalance = true;
                break;
            }

            return zeroBalance;
        }

        public boolean treatAsCreditMemo(Transaction transaction) {
            double lineItemTotal = getInvoiceLineItemTotal(transaction.lineItems);
            double taxesTotal = getInvoiceTaxesTotal(transaction.taxes);
            // The 0.0001 bounds treat doubles within that distance of zero as zero. Example: items
            // -10.00 with taxes -0.80 give -10.80, a credit memo; items -5.00 with taxes +5.00 net
            // to zero and are not.
            if(lineItemTotal + taxesTotal > -0.0001D && lineItemTotal + taxesTotal < 0.0001D && taxesTotal < -0.0001D)
                return true;
            if(lineItemTotal + taxesTotal < -0.0001D && taxesTotal < -0.0001D)
                return true;
            if(lineItemTotal + taxesTotal > 0.0001D && taxesTotal > 0.0001D && lineItemTotal < -0.0001D)
                return false;
            if (lineItemTotal + taxesTotal > -0.0001D && lineItemTotal + taxesTotal < 0.0001D) {
                if(taxesTotal > 0.0001D ||
                        taxesTotal > -0.0001D && taxesTotal < 0.0001D)
                    return false;
            }
            // Reached when no earlier rule matched; only a negative net total with zero taxes
            // becomes a credit memo, so any positive net total returns false.
            return lineItemTotal + taxesTotal < -0.0001D && taxesTotal > -0.0001D && taxesTotal < 0.0001D;
        }

        /**
         * Returns the text after the last colon, so "A:B:C" gives "C". Text with no colon, or
         * ending in a colon, comes back unchanged.
         */
        public String parseFromLastColon(String text) {
            int index = text.lastIndexOf(':');
            if(index >= 0) {
                index++;
                if(index < text.length()) {
                    text = text.substring(index);
                }
            }
            return text;
        }

        /**
         * Appends the sales receipt or credit memo request for one transaction to lines, and any
         * customer add requests to customerLines. Non-credit-memo tenders without payment items go
         * to summary.
         */
        public void createCustomerCashSaleLines(Transaction transaction, String incomeAccount, StringBuilder lines, StringBuilder customerLines, SalesSummary summary, String kClassID, String siteCode, boolean useSubTotals) {
            // These are exact matches, so "UK7" and "CA7" are neither isCAN nor isUK. They take
            // the other branches, plus the SalesTaxCodeRef below.
            boolean isCAN = countryCode.compareToIgnoreCase("CA") == 0;
            boolean isUK = countryCode.compareToIgnoreCase("UK") == 0;
            String siteID = (String) sitesHashtable.get(siteCode);
            // The site ID is used only when it is mapped, not empty, and multi-location inventory
            // is enabled. Otherwise it is cleared and no InventorySiteRef is written.
            boolean useInventorySite = ((siteID != null) && (siteID.length() > 0) && (isMultiLocationInventoryEnabled));

            if (!useInventorySite) {
                siteID = "";
            }

            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // Two decimals: 3.456 is written as "3.46" and -5 as "-5.00".
                DecimalFormat dollarFormat = new DecimalFormat("######0.00");
                // Five decimals: 2 is written as "2.00000".
                DecimalFormat qtyFormat = new DecimalFormat("######0.00000");
                Customer customer = core.getCustomerByCode(transaction.customerCode);
                long invoice = transaction.invoice;
                String customerCode = "CashSales";

                if (customer != null) {
                    customerCode = customer.code;
                }

                // Falls back to "CashSales" when there is no customer or its code is null.
                customerCode = (customerCode == null) ? "CashSales" : customerCode;
                boolean foundExisting = false;

                // Customers not yet linked to an accounting record are added as well.
                if ((customer != null) && ((customer.accountingRef == null) || (customer.accountingRef.isEmpty()))) {
                    foundExisting = true;
                }

                if ((customer != null) && (alwaysAddCustomers || foundExisting)) {
                    createNewCustomerLines(customer, customerLines);
                }

                GregorianCalendar date = new GregorianCalendar();

                // dateInvoiced supplies every TxnDate written for this transaction.
                date.setTime(transaction.dateInvoiced);

                ArrayList<ItemNode> gratuityItems = new ArrayList<>(),

                dropItems = new ArrayList<>(),
                        transformedItems = new ArrayList<>();
                StringBuffer saleHeader = new StringBuffer();

                // Nothing is built unless useSubTotals is set.
                if (useSubTotals) {
                    List taxes = transaction.taxes;
                    double taxTotal = getInvoiceTaxesTotal(taxes);
                    boolean isCreditMemo = treatAsCreditMemo(transaction);
                    int taxesLength = taxes.size();
                    List items = transaction.lineItems;

                    if (!isCAN && !isUK && subtotalItems) {
                        // The sort reorders transaction.lineItems in place, so the caller's list
                        // keeps the new order after this call. Collections.sort is stable, so
                        // items keep their original order within the non-taxable and taxable
                        // groups.
                        Collections.sort(items, new LineItemSortOrder());
                    }

                    int itemsLength = items.size();

                    if (isCreditMemo) {
                        saleHeader.append("    <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "AddRq requestID=\"Invoice number " + invoice + "\">\r\n");
                    } else {
                        saleHeader.append("    <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "AddRq requestID=\"Invoice number " + invoice + "\">\r\n");
                    }

                    saleHeader.append("        <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "Add>\r\n");
                    saleHeader.append("            <CustomerRef>\r\n");
                    saleHeader.append("                <FullName>" + insertSpecial(customerCode) + "</FullName>\r\n");
                    saleHeader.append("            </CustomerRef>\r\n");

                    if (kClassID.length() > 0) {
                        saleHeader.append("           <ClassRef>\r\n");
                        saleHeader.append("               <ListID>" + kClassID + "</ListID>\r\n");
                        saleHeader.append("           </ClassRef>\r\n");
                    }

                    // Only credit memos name the receivables account.
                    if (isCreditMemo) {
                        saleHeader.append("           <ARAccountRef>\r\n");
                        saleHeader.append("               <FullName>" + defaultArAccount + "</FullName>\r\n");
                        saleHeader.append("           </ARAccountRef>\r\n");
                    }

                    saleHeader.append("            <TxnDate>" + dateFormat.format(date.getTime()) + "</TxnDate>\r\n");

                    saleHeader.append("            <RefNumber>" + invoice + "</RefNumber>\r\n");

                    if (!defaultSalesRep.isEmpty()) {
                        saleHeader.append("            <SalesRepRef>\r\n");
                        saleHeader.append("                <FullName>" + defaultSalesRep + "</FullName>\r\n");
                        saleHeader.append("            </SalesRepRef>\r\n");
                    }

                    String customerTaxCode = "Tax";
                    String customerTaxStatus = "";

                    if (customer != null) {
                        customerTaxStatus = Utility.fixString(customer.taxCode);
                    }

                    // An exempt customer gets the "Non" code and no ItemSalesTaxRef.
                    if (customerTaxStatus.compareToIgnoreCase("Exempt") == 0) {
                        customerTaxCode = "Non";
                    } else if (isUS()) {
                        saleHeader.append("            <ItemSalesTaxRef>\r\n");
                        saleHeader.append("                <FullName>" + taxItemCode + "</FullName>\r\n");
                        saleHeader.append("            </ItemSalesTaxRef>\r\n");
                    }

                    saleHeader.append("            <Memo>" + till + sequence + "</Memo>\r\n");
                    saleHeader.append("            <IsToBePrinted>true</IsToBePrinted>\r\n");

                    if (isUS()) {
                        saleHeader.append("             <CustomerSalesTaxCodeRef>\r\n");
                        saleHeader.append("                 <FullName>" + customerTaxCode + "</FullName>\r\n");
                        saleHeader.append("             </CustomerSalesTaxCodeRef>\r\n");
                    }

                    // A transaction total below -0.0001 counts as over-tendered. For example,
                    // -0.00005 still counts as zero.
                    boolean overTendered = (transaction.total < -0.0001) ? true : false;

                    // The deposit account is named only when tenders are not posted as items, the
                    // sale is not over-tendered and the tax total is not negative.
                    if ((!overTendered) && (taxTotal >= 0) && (!usePaymentItems)) {
                        saleHeader.append("           <DepositToAccountRef>\r\n");
                        saleHeader.append("                <FullName>" + incomeAccount + "</FullName>\r\n");
                        saleHeader.append("           </DepositToAccountRef>\r\n");
                    }

                    getCashTenderTotal(transaction.tendering);
                    double tipsTotal = getTipsTenderTotal(transaction.tendering);
                    double autoGratuityTotal = getTipsAutoGratuityTenderTotal(transaction.tendering);
                    // Tender tip totals are negative, so a total below -0.0001 means a tip is
                    // present. The tolerance absorbs double rounding. With allowCashBack set, tip
                    // lines are never added.
                    boolean tipsAvailable = (allowCashBack) ? false : (tipsTotal < -0.0001);
                    // Auto gratuity is also dropped when the sale is over-tendered.
                    boolean autoGratuityAvailable = (allowCashBack) ? false : (autoGratuityTotal < -0.0001) && (!overTendered);
                    double vat1 = 0, vat2 = 0;
                    boolean headerAdded = false;
                    Boolean isTaxable = null;

                    for (int i = 0; i < itemsLength; i++) {
                        LineItem currentItem = (LineItem) items.get(i);
                        String itemCode = currentItem.itemId;
                        String itemDescription = insertSpecial(currentItem.itemDescription);
                        double itemQty = currentItem.quantity;
                        double itemTotal = currentItem.total;
                        String itemGlAccount = currentItem.glSalesAccount;
                        boolean itemTaxable = currentItem.taxable;
                        String itemSerialNumber = currentItem.serialNumber;
                        double taxVat1 = currentItem.vatTax1;
                        double taxVat2 = currentItem.vatTax2;
                        String itemType = currentItem.itemType;
                        ItemNode priceItem = new ItemNode(date, itemCode, itemDescription, itemQty, itemTotal, itemGlAccount, itemTaxable, itemSerialNumber, taxVat1, taxVat2, itemType);

                        // Because the items were sorted, the taxable flag can change at most once,
                        // from non-taxable to taxable. The subtotal line is appended before the
                        // current item, so it closes the items before it. For example, items N, N,
                        // T give N, N, Subtotal, T, and then the closing subtotal further down.
                        if (!isCAN && !isUK && (subtotalItems)) {
                            if (isTaxable != null) {
                                if (priceItem.taxable != isTaxable.booleanValue()) {
                                    isTaxable = new Boolean(priceItem.taxable);
                                    lines.append("          <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                                    lines.append("             <ItemRef>\r\n");
                                    lines.append("                 <FullName>AccuPOS Subtotal</FullName>\r\n");
                                    lines.append("             </ItemRef>\r\n");
                                    lines.append("             <Desc>AccuPOS Subtotal</Desc>\r\n");
                                    lines.append("          </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                                }
                            } else {
                                isTaxable = new Boolean(priceItem.taxable);
                            }
                        }

                        boolean taxable = priceItem.taxable;
                        String taxCode = currentItem.taxCode;
                        boolean isGroup = currentItem.isGroup;
                        String groupName = "";

                        if (isGroup) {
                            groupName = "Group";
                        } else {
                            priceItem.itemType.compareToIgnoreCase("DISCOUNT");
                        }

                        boolean transformLine = false;

                        // Negative lines are left out when tips are posted as a gratuity line.
                        if ((usePaymentItems) && (tipsAvailable) && (currentItem.total < -0.0001)) {
                            transformLine = true;
                        }

                        // Group lines and transformed lines are never written. Their VAT is
                        // therefore left out of vat1 and vat2.
                        if (!isGroup && !transformLine) {
                            // The sale header is written lazily, on the first line that is
                            // actually output. A transaction with no written item lines and no tax
                            // lines produces no request at all. The closing tags further down are
                            // guarded the same way.
                            if (!headerAdded) {
                                lines.append(saleHeader.toString());
                                headerAdded = true;
                            }

                            if (!groupName.equals("")) {
                                lines.append("          <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "Line" + groupName + "Add>\r\n");
                            } else {
                                lines.append("          <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                            }

                            lines.append("             <ItemRef>\r\n");
                            lines.append("                 <FullName>" + insertSpecial(priceItem.name) + "</FullName>\r\n");
                            lines.append("             </ItemRef>\r\n");

                            String lineDescription = priceItem.description;
                            String priceSerialNumber = priceItem.serialNumber;

                            // A non-blank serial number is appended to the description after two
                            // spaces.
                            if (priceSerialNumber != null) {
                                if (priceSerialNumber.trim().length() > 0) {
                                    lineDescription += "  " + priceSerialNumber;
                                }
                            }

                            lines.append("             <Desc>" + insertSpecial(lineDescription) + "</Desc>\r\n");

                            // Quantity is omitted for zero quantities and for discount items.
                            // Credit memos negate it, so 2 is written as "-2.00000".
                            if ((priceItem.quantity != 0) && (!isGroup) && (priceItem.itemType.compareToIgnoreCase("Discount") != 0)) {
                                if (isCreditMemo) {
                                    lines.append("             <Quantity>" + qtyFormat.format(priceItem.quantity * -1) + "</Quantity>\r\n");
                                } else {
                                    lines.append("             <Quantity>" + qtyFormat.format(priceItem.quantity) + "</Quantity>\r\n");
                                }
                            }

                            if (kClassID.length() > 0) {
                                lines.append("           <ClassRef>\r\n");
                                lines.append("               <ListID>" + kClassID + "</ListID>\r\n");
                                lines.append("           </ClassRef>\r\n");
                            }

                            if (isCreditMemo) {
                                // Credit memos post amounts with the sign flipped. For example, a
                                // total of -12.50 is written as "12.50".
                                lines.append("             <Amount>" + dollarFormat.format(priceItem.total * -1) + "</Amount>\r\n");
                            } else {
                                lines.append("             <Amount>" + dollarFormat.format(priceItem.total) + "</Amount>\r\n");
                            }

                            if (!useInventorySite) {
                                // Yes, this is intended to be left blank.
                            } else {
                                // InventorySiteRef is written only for stock items.
                                if (priceItem.isStock) {
                                    lines.append("           <InventorySiteRef>\r\n");
                                    lines.append("               <FullName>" + siteID + "</FullName>\r\n");
                                    lines.append("           </InventorySiteRef>\r\n");
                                }
                            }

                            if (isUS()) {
                                String taxRefType = (priceItem.taxable) ? "Tax" : "Non";

                                lines.append("             <SalesTaxCodeRef>\r\n");
                                lines.append("                 <FullName>" + taxRefType + "</FullName>\r\n");
                                lines.append("             </SalesTaxCodeRef>\r\n");
                            }

                            // Only non-taxable lines get the exempt code "E". Taxable lines carry
                            // no tax code element.
                            if (isUK || isCAN) {
                                if ((!priceItem.taxable)) {
                                    lines.append("             <TaxCodeRef>\r\n");
                                    lines.append("                 <FullName>E</FullName>\r\n");
                                    lines.append("             </TaxCodeRef>\r\n");
                                }
                            }

                            if ((countryCode.compareToIgnoreCase("UK7") == 0) || (countryCode.compareToIgnoreCase("CA7") == 0)) {
                                lines.append("            <SalesTaxCodeRef>\r\n");
                                lines.append("                <FullName>" + taxCode + "</FullName>\r\n");
                                lines.append("            </SalesTaxCodeRef>\r\n");
                            }

                            // siteCode is always written, whether or not the inventory site is in
                            // use.
                            lines.append("           <Other2>" + siteCode + "</Other2>\r\n");

                            if (!groupName.equals("")) {
                                lines.append("          </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "Line" + groupName + "Add>\r\n");
                            } else {
                                lines.append("          </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                            }

                            // VAT is summed only from lines that were written.
                            vat1 += priceItem.vat1;
                            vat2 += priceItem.vat2;
                        }
                    }

                    if ((!isCAN) && (!isUK)) {
                        // Closes the last taxable group. isTaxable stays null only when the loop
                        // saw no items.
                        if (subtotalItems && (isTaxable != null)) {
                            lines.append("          <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                            lines.append("             <ItemRef>\r\n");
                            lines.append("                 <FullName>AccuPOS Subtotal</FullName>\r\n");
                            lines.append("             </ItemRef>\r\n");
                            lines.append("             <Desc>AccuPOS Subtotal</Desc>\r\n");
                            lines.append("          </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                        }
                    }

                    // Flips the VAT totals so they match the negated line amounts of a credit
                    // memo.
                    if (isCreditMemo) {
                        vat1 *= -1;
                        vat2 *= -1;
                    }

                    // CA and UK send VAT as header totals instead of tax lines. UK sends
                    // AmountIncludesVAT in place of a second tax total.
                    if ((isCAN) || (isUK)) {
                        if (headerAdded) {
                            lines.append("          <Tax1Total>" + dollarFormat.format(vat1) + "</Tax1Total>\r\n");

                            if (!isUK) {
                                lines.append("          <Tax2Total>" + dollarFormat.format(vat2) + "</Tax2Total>\r\n");
                            } else {
                                lines.append("          <AmountIncludesVAT>false</AmountIncludesVAT>");
                            }
                        }
                    } else {
                        // Outside CA and UK, each tax authority is posted as its own line item. A
                        // tax line can also be what opens the header.
                        for (int i = 0; i < taxesLength; i++) {
                            Taxes currentTax = (Taxes) taxes.get(i);
                            String taxItem = currentTax.authority;
                            double taxTotal2 = currentTax.amount;
                            String taxGLAccount = currentTax.glAccountNumber;
                            TaxNode taxNode = new TaxNode(date, taxItem, taxTotal2, taxGLAccount);

                            if (!headerAdded) {
                                lines.append(saleHeader.toString());
                                headerAdded = true;
                            }

                            lines.append("          <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                            lines.append("             <ItemRef>\r\n");
                            lines.append("                 <FullName>" + insertSpecial(taxNode.code) + "</FullName>\r\n");
                            lines.append("             </ItemRef>\r\n");

                            // Only negative tax amounts are flipped on credit memos; positive
                            // amounts are sent as they are.
                            if ((isCreditMemo) && (taxNode.total < -0.0001)) {
                                lines.append("             <Amount>" + dollarFormat.format(taxNode.total * -1) + "</Amount>\r\n");
                            } else {
                                lines.append("             <Amount>" + dollarFormat.format(taxNode.total) + "</Amount>\r\n");
                            }

                            lines.append("          </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                        }
                    }

                    List tenders = transaction.tendering;
                    int tendersLength = tenders.size();
                    Tender currentTender = null;

                    if (usePaymentItems) {
                        boolean paymentItemsPresent = checkForNonCashTenders(transaction.tendering);
                        double CSTotal = 0;

                        for (int i = 0; i < tendersLength; i++) {
                            currentTender = (Tender) tenders.get(i);

                            String itemName = currentTender.code;
                            double itemTotal = currentTender.amount;
                            String itemCode = currentTender.glAccountNumber;
                            String itemDescription = currentTender.description;
                            String itemStatus = currentTender.status;
                            TenderNode tenderNode = new TenderNode(date, itemName, itemTotal, itemCode, itemDescription, itemStatus);

                            // This is a substring match, so any tender code containing "CS"
                            // counts. Tenders with status "T" are kept out of CSTotal.
                            if ((tenderNode.code.contains("CS")) && (currentTender.status.compareTo("T") != 0)) {
                                CSTotal += tenderNode.total;
                            }

                            // Negative CS tenders whose status is not "T" are skipped here. They
                            // are counted only in CSTotal. Tenders with status "T" always pass
                            // this check.
                            if ((!tenderNode.code.contains("CS")) || !(tenderNode.total < -0.001) || (currentTender.status.compareTo("T") == 0)) {
                                // A negative tender becomes a gratuity line. When tips are
                                // available, the line carries the whole tips total; otherwise it
                                // carries this tender's amount with the sign flipped.
                                if ((tenderNode.total < 0) && ((tipsAvailable) || (!allowCashBack))) {
                                    lines.append("          <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                                    lines.append("             <ItemRef>\r\n");
                                    lines.append("                 <FullName>AccuPOS Gratuity</FullName>\r\n");
                                    lines.append("             </ItemRef>\r\n");
                                    lines.append("             <Desc>Gratuity</Desc>\r\n");
                                    // dollarFormat writes this quantity as "1.00".
                                    lines.append("             <Quantity>" + dollarFormat.format(1) + "</Quantity>\r\n");

                                    if (kClassID.length() > 0) {
                                        lines.append("           <ClassRef>\r\n");
                                        lines.append("               <ListID>" + insertSpecial(kClassID) + "</ListID>\r\n");
                                        lines.append("           </ClassRef>\r\n");
                                    }

                                    if (tipsAvailable) {
                                        lines.append("             <Amount>" + dollarFormat.format(tipsTotal * -1) + "</Amount>\r\n");
                                    } else {
                                        lines.append("             <Amount>" + dollarFormat.format(tenderNode.total * -1) + "</Amount>\r\n");
                                    }

                                    lines.append("             <SalesTaxCodeRef>\r\n");
                                    lines.append("                 <FullName>Non</FullName>\r\n");
                                    lines.append("             </SalesTaxCodeRef>\r\n");
                                    lines.append("          </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                                } else if ((allowCashBack) && (tenderNode.code.contains("CS")) && (tenderNode.total < 0) && (customer != null)) {
                                    if (paymentItemsPresent) {
                                        lines.append("          <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                                        lines.append("             <ItemRef>\r\n");
                                        lines.append("                <FullName>CASHBACK</FullName>\r\n");
                                        lines.append("             </ItemRef>\r\n");
                                        lines.append("             <Desc>" + insertSpecial("Cash Back") + "</Desc>\r\n");
                                        lines.append("             <Quantity>" + qtyFormat.format(1) + "</Quantity>\r\n");

                                        if (kClassID.length() > 0) {
                                            lines.append("           <ClassRef>\r\n");
                                            lines.append("               <ListID>" + kClassID + "</ListID>\r\n");
                                            lines.append("           </ClassRef>\r\n");
                                        }

                                        lines.append("             <Amount>" + dollarFormat.format(tenderNode.total * -1) + "</Amount>\r\n");
                                        lines.append("          </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                                    }
                                } else if (paymentItemsPresent) {
                                    lines.append("          <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                                    lines.append("             <ItemRef>\r\n");
                                    lines.append("                <FullName>" + insertSpecial(tenderNode.code) + "</FullName>\r\n");
                                    lines.append("             </ItemRef>\r\n");
                                    lines.append("             <Amount>" + dollarFormat.format(tenderNode.total) + "</Amount>\r\n");
                                    lines.append("          </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");

                                }
                            }
                        }

                        // Without non-cash tenders, all counted CS tenders are posted as one "CS"
                        // line, unless the sale is over-tendered.
                        if ((!paymentItemsPresent) && (!overTendered)) {
                            lines.append("          <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                            lines.append("             <ItemRef>\r\n");
                            lines.append("                <FullName>" + insertSpecial("CS") + "</FullName>\r\n");
                            lines.append("             </ItemRef>\r\n");
                            lines.append("             <Amount>" + dollarFormat.format(CSTotal) + "</Amount>\r\n");
                            lines.append("          </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                        }
                    } else {
                        // Tips and auto gratuity are exclusive here, and tips take precedence.
                        if (tipsAvailable) {
                            lines.append("          <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                            lines.append("             <ItemRef>\r\n");
                            lines.append("                 <FullName>AccuPOS Gratuity</FullName>\r\n");
                            lines.append("             </ItemRef>\r\n");
                            lines.append("             <Desc>Gratuity</Desc>\r\n");
                            lines.append("             <Quantity>" + dollarFormat.format(1) + "</Quantity>\r\n");

                            if (kClassID.length() > 0) {
                                lines.append("           <ClassRef>\r\n");
                                lines.append("               <ListID>" + insertSpecial(kClassID) + "</ListID>\r\n");
                                lines.append("           </ClassRef>\r\n");
                            }

                            lines.append("             <Amount>" + dollarFormat.format(tipsTotal * -1) + "</Amount>\r\n");
                            lines.append("             <SalesTaxCodeRef>\r\n");
                            lines.append("                 <FullName>Non</FullName>\r\n");
                            lines.append("             </SalesTaxCodeRef>\r\n");
                            lines.append("          </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                        } else if (autoGratuityAvailable) {
                            lines.append("          <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                            lines.append("             <ItemRef>\r\n");
                            lines.append("                 <FullName>AccuPOS Auto Gratuity</FullName>\r\n");
                            lines.append("             </ItemRef>\r\n");
                            lines.append("             <Desc>AccuPOS Auto Gratuity</Desc>\r\n");
                            lines.append("             <Quantity>" + dollarFormat.format(1) + "</Quantity>\r\n");

                            if (kClassID.length() > 0) {
                                lines.append("           <ClassRef>\r\n");
                                lines.append("               <ListID>" + insertSpecial(kClassID) + "</ListID>\r\n");
                                lines.append("           </ClassRef>\r\n");
                            }

                            lines.append("             <Amount>" + dollarFormat.format(autoGratuityTotal * -1) + "</Amount>\r\n");
                            lines.append("             <SalesTaxCodeRef>\r\n");
                            lines.append("                 <FullName>Non</FullName>\r\n");
                            lines.append("             </SalesTaxCodeRef>\r\n");
                            lines.append("          </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                        }

                        // Cleared so that the journal step after the closing tags sees no tender
                        // from this branch.
                        currentTender = null;
                    }

                    if (headerAdded) {
                        lines.append("        </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "Add>\r\n");
                        lines.append("    </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "AddRq>\r\n");

                    }

                    // This journal entry uses currentTender as the payment-item loop left it,
                    // which is the last tender in the list. It debits the receivables account and
                    // credits that tender's GL account for the absolute amount. For example,
                    // -25.00 posts 25.00 on both sides.
                    if ((usePaymentItems) && (isCreditMemo) && (customer != null)) {
                        Tender tenderData = currentTender;
                        String creditAccountCode = insertSpecial(tenderData.glAccountNumber);
                        String debitAccountCode = defaultArAccount;
                        double tenderAmount = tenderData.amount;

                        if (tenderData.amount < 0) {
                            tenderAmount *= -1;
                        }

                        // Each journal entry gets its own request ID.
                        lines.append("    <JournalEntryAddRq requestID=\"" + getRequestID() + "\">\r\n");
                        lines.append("       <JournalEntryAdd>\r\n");
                        lines.append("           <TxnDate>" + dateFormat.format(date.getTime()) + "</TxnDate>\r\n");
                        lines.append("           <RefNumber>" + till + sequence + "</RefNumber>\r\n");
                        lines.append("           <JournalDebitLine>\r\n");
                        lines.append("               <AccountRef>\r\n");
                        lines.append("                  <FullName>" + debitAccountCode + "</FullName>\r\n");
                        lines.append("               </AccountRef>\r\n");
                        lines.append("               <Amount>" + dollarFormat.format(tenderAmount) + "</Amount>\r\n");
                        lines.append("               <Memo>" + insertSpecial(tenderData.code) + " " + insertSpecial(tenderData.description) + "</Memo>\r\n");
                        lines.append("               <EntityRef>\r\n");
                        lines.append("                   <FullName>" + insertSpecial(customerCode) + "</FullName>\r\n");
                        lines.append("               </EntityRef>\r\n");

                        if (kClassID.length() > 0) {
                            lines.append("           <ClassRef>\r\n");
                            lines.append("               <ListID>" + insertSpecial(kClassID) + "</ListID>\r\n");
                            lines.append("           </ClassRef>\r\n");
                        }

                        lines.append("           </JournalDebitLine>\r\n");
                        lines.append("           <JournalCreditLine>\r\n");
                        lines.append("               <AccountRef>\r\n");
                        lines.append("                  <FullName>" + creditAccountCode + "</FullName>\r\n");
                        lines.append("               </AccountRef>\r\n");
                        lines.append("               <Amount>" + dollarFormat.format(tenderAmount) + "</Amount>\r\n");
                        lines.append("               <Memo>" + insertSpecial(tenderData.code) + " " + insertSpecial(tenderData.description) + "</Memo>\r\n");
                        lines.append("               <EntityRef>\r\n");
                        lines.append("                   <FullName>" + insertSpecial(customerCode) + "</FullName>\r\n");
                        lines.append("               </EntityRef>\r\n");

                        if (kClassID.length() > 0) {
                            lines.append("           <ClassRef>\r\n");
                            lines.append("               <ListID>" + insertSpecial(kClassID) + "</ListID>\r\n");
                            lines.append("           </ClassRef>\r\n");
                        }

                        lines.append("           </JournalCreditLine>\r\n");
                        lines.append("       </JournalEntryAdd>\r\n");
                        lines.append("    </JournalEntryAddRq>\r\n");
                    }

                    // Without payment items, each credit-memo tender becomes its own journal
                    // entry. Sale tenders whose status is not "T" go to the summary instead of to
                    // lines.
                    if (!usePaymentItems) {
                        tendersLength = tenders.size();

                        for (int i = 0; i < tendersLength; i++) {
                            currentTender = (Tender) tenders.get(i);

                            if (isCreditMemo) {
                                String creditAccountCode = insertSpecial(currentTender.glAccountNumber);
                                String debitAccountCode = defaultArAccount;
                                double tenderAmount = currentTender.amount;

                                // A positive tender debits incomeAccount instead of receivables. A
                                // negative one keeps receivables and is negated. For example,
                                // -40.00 posts 40.00.
                                if (currentTender.amount > 0) {
                                    creditAccountCode = insertSpecial(currentTender.glAccountNumber);
                                    debitAccountCode = incomeAccount;
                                } else {
                                    tenderAmount *= -1;
                                }

                                lines.append("    <JournalEntryAddRq requestID=\"" + getRequestID() + "\">\r\n");
                                lines.append("       <JournalEntryAdd>\r\n");
                                lines.append("           <TxnDate>" + dateFormat.format(date.getTime()) + "</TxnDate>\r\n");
                                lines.append("           <RefNumber>" + insertSpecial(till) + sequence + "</RefNumber>\r\n");
                                lines.append("           <JournalDebitLine>\r\n");
                                lines.append("               <AccountRef>\r\n");
                                lines.append("                  <FullName>" + debitAccountCode + "</FullName>\r\n");
                                lines.append("               </AccountRef>\r\n");
                                lines.append("               <Amount>" + dollarFormat.format(tenderAmount) + "</Amount>\r\n");
                                lines.append("               <Memo>" + currentTender.code + " " + currentTender.description + "</Memo>\r\n");
                                lines.append("               <EntityRef>\r\n");
                                lines.append("                   <FullName>" + insertSpecial(customerCode) + "</FullName>\r\n");
                                lines.append("               </EntityRef>\r\n");

                                if (kClassID.length() > 0) {
                                    lines.append("           <ClassRef>\r\n");
                                    lines.append("               <ListID>" + kClassID + "</ListID>\r\n");
                                    lines.append("           </ClassRef>\r\n");
                                }

                                lines.append("           </JournalDebitLine>\r\n");
                                lines.append("           <JournalCreditLine>\r\n");
                                lines.append("               <AccountRef>\r\n");
                                lines.append("                  <FullName>" + creditAccountCode + "</FullName>\r\n");
                                lines.append("               </AccountRef>\r\n");
                                lines.append("               <Amount>" + dollarFormat.format(tenderAmount) + "</Amount>\r\n");
                                lines.append("               <Memo>" + currentTender.code + " " + currentTender.description + "</Memo>\r\n");
                                lines.append("               <EntityRef>\r\n");
                                lines.append("                   <FullName>" + insertSpecial(customerCode) + "</FullName>\r\n");
                                lines.append("               </EntityRef>\r\n");

                                if (kClassID.length() > 0) {
                                    lines.append("           <ClassRef>\r\n");
                                    lines.append("               <ListID>" + kClassID + "</ListID>\r\n");
                                    lines.append("           </ClassRef>\r\n");
                                }

                                lines.append("           </JournalCreditLine>\r\n");
                                lines.append("       </JournalEntryAdd>\r\n");
                                lines.append("    </JournalEntryAddRq>\r\n");
                            } else {
                                // Status "T" tenders are kept out of the summary, matching their
                                // exclusion from CSTotal.
                                if (!currentTender.status.equals("T")) {

                                    // The description passes through Utility.translateSpecial
                                    // before it is stored in the summary.
                                    TenderNode tenderNode = new TenderNode(date, currentTender.code, currentTender.amount, currentTender.glAccountNumber, Utility.translateSpecial(currentTender.description), currentTender.status);
                                    summary.addTenderNode(tenderNode);

                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the build. Whatever was already appended to lines and
                // customerLines stays in place.
                handleException(e);
            }
        }

        /**
         * Collapses transactions into merged item, tender and tax nodes. items holds only
         * ItemNode, tender only TenderNode and taxes only TaxNode. The totals cast every entry and
         * throw ClassCastException on anything else.
         */
        public class SalesSummary
        {
            public ArrayList items = null;
            public ArrayList tender = null;
            public ArrayList taxes = null;
            public String taxCode = null;
            /**
             * Sums every tender whose status is not T, including A and G tenders.
             */
            public double cashSalesTenderTotal = 0;

            public SalesSummary()
            {
                items = new ArrayList();
                tender = new ArrayList();
                taxes = new ArrayList();
            }

            public void setTaxCode(String s)
            {
                taxCode = s;
            }

            public double getItemsTotal()
            {
                int nItems = items.size();
                double total = 0.0;
                for (int i = 0; i < nItems; i++)
                {
                    ItemNode oItem = (ItemNode) items.get(i);
                    total += oItem.total;
                }

                return total;
            }

            /**
             * The nontaxable and taxable totals split getItemsTotal by the taxable flag, so
             * together they add up to it.
             */
            public double getItemsNontaxableTotal()
            {
                int nItems = items.size();
                double total = 0.0;
                for (int i = 0; i < nItems; i++)
                {
                    ItemNode oItem = (ItemNode) items.get(i);
                    if (!oItem.taxable)
                    {
                        total += oItem.total;
                    }
                }

                return total;
            }

            public double getItemsTaxableTotal()
            {
                int nItems = items.size();
                double total = 0.0;
                for (int i = 0; i < nItems; i++)
                {
                    ItemNode oItem = (ItemNode) items.get(i);
                    if (oItem.taxable)
                    {
                        total += oItem.total;
                    }
                }

                return total;
            }

            public double getVat1Total()
            {
                int nItems = items.size();
                double total = 0.0;
                for (int i = 0; i < nItems; i++)
                {
                    ItemNode oItem = (ItemNode) items.get(i);
                    total += oItem.vat1;
                }

                return total;
            }

            public double getVat2Total()
            {
                int nItems = items.size();
                double total = 0.0;
                for (int i = 0; i < nItems; i++)
                {
                    ItemNode oItem = (ItemNode) items.get(i);
                    total += oItem.vat2;
                }

                return total;
            }

            public double getTenderTotal()
            {
                int nItems = tender.size();
                double total = 0.0;
                for (int i = 0; i < nItems; i++)
                {
                    TenderNode oTender = (TenderNode) tender.get(i);
                    total += oTender.total;
                }

                return total;
            }

            public double getTaxTotal()
            {
                int nItems = taxes.size();
                double total = 0.0;
                for (int i = 0; i < nItems; i++)
                {
                    TaxNode oTax = (TaxNode) taxes.get(i);
                    total += oTax.total;
                }

                return total;
            }

            public double getItemsQuantity()
            {
                int nItems = items.size();
                double total = 0.0;
                for (int i = 0; i < nItems; i++)
                {
                    ItemNode oItem = (ItemNode) items.get(i);
                    total += oItem.quantity;
                }

                return total;
            }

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

            public void removeZeroItems()
            {
                int itemCount = items.size();
                // Walks backward so a removal only shifts entries already visited.
                for (int i = itemCount - 1; i > -1; i--)
                {
                    ItemNode item = (ItemNode) items.get(i);
                    if (isZero(item.quantity) && isZero(item.total))
                    {
                        // ArrayList.remove(Object) calls equals(Object), which ItemNode does not
                        // override, so this removes this exact node and no look-alike.
                        items.remove(item);
                    }
                }
            }

            /**
             * A zero-quantity line with a nonzero total gets a quantity of 1, or -1 for a negative
             * total. A companion with the opposite quantity and a zero total is appended, so the
             * net quantity stays 0. Example: qty 0, total 5.00 becomes qty 1, total 5.00 plus qty
             * -1, total 0.00.
             */
            public void fixZeroQuantityItems()
            {
                int itemCount = items.size();
                // Counts down from the original size, so appended companions are not revisited.
                for (int i = itemCount - 1; i > -1; i--)
                {
                    ItemNode item = (ItemNode) items.get(i);
                    if (isZero(item.quantity) && item.total > 0.001)
                    {
                        // The companion goes through the String constructor, so unit-of-measure
                        // conversion can rewrite its code and scale its quantity.
                        ItemNode newItem = new ItemNode(item.date, item.code, item.description, -1.0, 0.0, item.salesAccount, item.taxable, item.serialNumber, item.vat1, item.vat2, item.itemType);
                        newItem.vatCode = item.vatCode;
                        item.quantity = 1.0;
                        items.set(i, item);
                        items.add(newItem);
                    }
                    if (isZero(item.quantity) && item.total < -0.001)
                    {
                        ItemNode newItem = new ItemNode(item.date, item.code, item.description, 1.0, 0.0, item.salesAccount, item.taxable, item.serialNumber, item.vat1, item.vat2, item.itemType);
                        newItem.vatCode = item.vatCode;
                        item.quantity = -1.0;
                        items.set(i, item);
                        items.add(newItem);
                    }
                }
            }

            public void removeZeroTaxes()
            {
                int itemCount = taxes.size();
                for (int i = itemCount - 1; i > -1; i--)
                {
                    TaxNode tax = (TaxNode) taxes.get(i);
                    if (isZero(tax.total))
                    {
                        // Removes this exact node by identity, as with items above.
                        taxes.remove(tax);
                    }
                }
            }

            public void addZeroTax()
            {
            }

            /**
             * Zero means strictly inside (-0.001, 0.001), so 0.001 itself is not zero.
             */
            public boolean isZero(double value)
            {
                return value < 0.001 && value > -0.001;
            }

            /**
             * True when both totals are negative. Otherwise true when the combined quantity and
             * combined total are not of opposite sign, and a zero product counts. Example: qty 2,
             * total 10 with qty -1, total -5 gives 1 * 5 = 5, so they merge. Qty 1, total 10 with
             * qty -3, total -5 gives -2 * 5 = -10, so they stay apart.
             */
            public boolean isSameSign (ItemNode item1, ItemNode item2 )
            {
                if (item1.total < -0.0001 && item2.total < -0.001) {
                    return true;
                } else {
                    return (item2.quantity + item1.quantity)*(item2.total + item1.total) >= 0.0;
                }
            }
            
            /**
             * Adds the node's values into the first matching node already held, or else appends
             * it. A match needs both equals and isSameSign, so lines that would flip a node's sign
             * stay separate.
             */
            public void addItemNode(ItemNode item)
            {
                int nItems = items.size();
                for (int i = 0; i < nItems; i++)
                {
                    ItemNode item2 = (ItemNode) items.get(i);
                    // The static type ItemNode selects the equals(ItemNode) overload, not
                    // Object.equals.
                    if (item2.equals(item) && isSameSign (item, item2) )
                    {
                        item2.add(item);
                        return;
                    }
                }

                items.add(item);
            }

            /**
             * Merges by code, description, GL account and calendar day. Status is not compared, so
             * tenders that differ only by status end up in one node.
             */
            public void addTenderNode(TenderNode tender)
            {
                int nTenders = this.tender.size();
                for (int i = 0; i < nTenders; i++)
                {
                    TenderNode tender2 = (TenderNode) this.tender.get(i);
                    if (tender2.equals(tender))
                    {
                        tender2.add(tender);
                        return;
                    }
                }

                this.tender.add(tender);
            }

            /**
             * Merges by code alone, ignoring case. Date and GL account are not compared, and the
             * first node's GL account is kept.
             */
            private void addTaxNode(TaxNode taxNode)
            {
                int nTaxes = taxes.size();
                for (int i = 0; i < nTaxes; i++)
                {
                    TaxNode oTax = (TaxNode) taxes.get(i);
                    if (oTax.equals(taxNode))
                    {
                        oTax.add(taxNode);
                        return;
                    }
                }

                taxes.add(taxNode);
            }

            public String fixNull(String value)
            {
                if (null != value)
                {
                    return value;
                }

                return "";
            }

            /**
             * Decodes the five predefined XML entities, then one decimal character reference.
             * &amp; goes last so that &amp;lt; becomes &lt; rather than <. Null gives an empty
             * string, so the result is never null.
             */
            public String translateSpecial(String input)
            {
                if (null != input)
                {
                    String output = input.replaceAll("&lt;", "<");
                    output = output.replaceAll("&gt;", ">");
                    output = output.replaceAll("&apos;", "'");
                    output = output.replaceAll("&quot;", "\"");
                    output = output.replaceAll("&amp;", "&");
                    // Only the first &# token is read, though every copy of that same token is
                    // replaced. A hex form like &#x41;, or any non-digit, throws
                    // NumberFormatException. Example: a&#65;b becomes aAb.
                    int tokenIdx = output.indexOf("&#");

                    if (tokenIdx > -1 && output.length() > 4 )
                    {
                        int tokenEndIdx = output.indexOf(';', tokenIdx);
                        if (tokenEndIdx > -1 && tokenEndIdx < output.length())
                        {
                            String sChar = output.substring(tokenIdx + 2, tokenEndIdx);                            
                            Character ch = (char) new Integer(sChar).intValue();
                            output = output.replace("&#" + sChar + ";", ch + "");
                        }
                    }

                    return output;
                }

                return "";
            }

            public void add(Transaction t)
            {
                add(t, (String) null);
            }

            public void add(Transaction t, Hashtable items)
            {
                GregorianCalendar date = new GregorianCalendar();
                date.setTime(t.dateInvoiced);
                add(t, null, date, items);
            }

            public void add(Transaction t, String regSuffix)
            {
                GregorianCalendar date = new GregorianCalendar();
                date.setTime(t.dateInvoiced);
                add(t, regSuffix, date);
            }

            public void add(Transaction t, String regSuffix, GregorianCalendar date)
            {
                add(t, regSuffix, date, null);
            }

            /**
             * Adds one transaction's lines, tenders and taxes, each stamped with date for the
             * same-day merge rules. When items is given, it gets one Item per line code, and a
             * later line overwrites an earlier one with the same code.
             */
            public void add(Transaction t, String regSuffix, GregorianCalendar date, Hashtable items)
            {
                List lineItems = t.lineItems;
                int nItems = lineItems.size();
                for (int i = 0; i < nItems; i++)
                {
                    LineItem lineItem = (LineItem) lineItems.get(i);
                    // GRATUITY lines never become item nodes. Their total only feeds
                    // autoGratuityTotal.
                    if (lineItem.itemId.equals("GRATUITY"))
                    {
                        autoGratuityTotal += lineItem.total;
                        continue;
                    }

                    // Takes the tax code from the first line whose code, once decoded and trimmed,
                    // is not empty.
                    if (this.taxCode == null || this.taxCode.length() == 0)
                    {
                        this.taxCode = translateSpecial(lineItem.taxCode).trim();
                    }

                    String serialNumber = translateSpecial(lineItem.serialNumber);
                    if (serialNumber == null)
                    {
                        serialNumber = "";
                    }
                    boolean isGroup = lineItem.isGroup;
                    String salesAccount = lineItem.glSalesAccount;
                    // The suffix gives each register its own sales account and, through
                    // ItemNode.equals, its own item nodes.
                    if (regSuffix != null)
                    {
                        salesAccount += regSuffix;
                    }
                    ItemNode item;
                    // Group lines use the boolean constructor, so there is no item lookup and
                    // itemType is empty.
                    if (isGroup)
                    {
                        item = new ItemNode(date, translateSpecial(lineItem.itemId), translateSpecial(lineItem.itemDescription), lineItem.quantity, lineItem.total, translateSpecial(salesAccount), lineItem.taxable, serialNumber, lineItem.vatTax1, lineItem.vatTax2, isGroup);
                        item.vatCode = translateSpecial(lineItem.taxCode);
                    }
                    else
                    {
                        item = new ItemNode(date, translateSpecial(lineItem.itemId), translateSpecial(lineItem.itemDescription), lineItem.quantity, lineItem.total, translateSpecial(salesAccount), lineItem.taxable, serialNumber, lineItem.vatTax1, lineItem.vatTax2, translateSpecial(lineItem.itemType));
                        item.vatCode = translateSpecial(lineItem.taxCode);
                    }

                    double amount = item.total;                    
                    addItemNode(item);
                    if (items != null)
                    {
                        Item it = new Item();
                        // item.code may be the stocking item's code after unit-of-measure
                        // conversion, while price comes from the original line.
                        it.code = item.code;
                        it.description = item.description;
                        it.accountingCode = item.salesAccount;
                        it.price = lineItem.price;
                        it.vatCode = item.vatCode;
                        it.isStock = item.isStock;
                        it.type = lineItem.itemType;
                        it.choiceGroup = lineItem.choiceGroup;
                        items.put(it.code, it);
                    }
                    if (this.taxCode == null)
                    {
                        setTaxCode(lineItem.taxCode);
                    }
                }

                List tendering = t.tendering;
                int nTenders = tendering.size();
                for (int i = 0; i < nTenders; i++)
                {
                    Tender tender = (Tender) tendering.get(i);
                    // A tenders count with flipped sign in autoGratuityTotal, and G tenders count
                    // as they are in gratuityTotal. Both still become normal tender nodes below.
                    if (tender.status.equals("A"))
                    {
                        autoGratuityTotal += tender.amount*-1.0;
                    } else if (tender.status.equals("G")) {
                        gratuityTotal += tender.amount;
                    }
                    // Cash tips with status T are recorded with flipped sign. No T tender becomes
                    // a tender node or counts toward cashSalesTenderTotal.
                    if (tender.status.equals("T") && tender.code.equals("CS"))
                    {
                        cashTipsTotal += tender.amount*-1.0;
                    }
                    if (!tender.status.equals("T"))
                    {
                        TenderNode tenderNode = new TenderNode(date, tender.code, tender.amount, tender.glAccountNumber, translateSpecial(tender.description), tender.status);
                        double amount = tender.amount;
                        addTenderNode(tenderNode);
                        cashSalesTenderTotal += tender.amount;
                    }
                }

                List taxes = t.taxes;
                int nTaxes = taxes.size();
                for (int i = 0; i < nTaxes; i++)
                {
                    Taxes tax = (Taxes) taxes.get(i);
                    TaxNode taxNode;
                    // A null GL account is stored as an empty string.
                    taxNode = new TaxNode(date, translateSpecial(tax.authority), tax.amount, fixNull(tax.glAccountNumber));
                    addTaxNode(taxNode);
                    double amount = taxNode.total;
                }
            }

        }

        public class ItemNode
        {
            /**
             * Looks the code up for name and stock flag, and falls back to the code as name.
             * setUnitOfMesure runs last, so its conversion wins over the values passed in.
             */
            public ItemNode(GregorianCalendar date, String code, String description, double quantity, double total, String salesAccount, boolean taxable, String serialNumber, double vat1, double vat2, String itemType)
            {
                this.code = code;
                this.name = code;
                Item item = core.getItemByCode(code);
                if (item != null)
                {
                    this.name = item.name;
                    this.isStock = item.isStock;
                }

                this.description = description;
                this.quantity = quantity;
                this.total = total;
                this.vat1 = vat1;
                this.vat2 = vat2;
                this.salesAccount = salesAccount;
                this.date = date;
                this.taxable = taxable;
                this.itemType = itemType;

                if (serialNumber != null)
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
             * No item lookup here, so name stays null and isStock false unless unit-of-measure
             * conversion applies.
             */
            public ItemNode(GregorianCalendar date, String code, String description, double quantity, double total, String salesAccount, boolean taxable, String serialNumber, double vat1, double vat2, boolean group)
            {
                this.code = code;
                this.description = description;
                this.quantity = quantity;
                this.total = total;
                this.salesAccount = salesAccount;
                this.date = date;
                this.taxable = taxable;
                if (serialNumber != null)
                {
                    this.serialNumber = serialNumber;
                }
                else
                {
                    this.serialNumber = "";
                }

                this.isGroup = group;
                this.itemType = "";
                this.vatCode = "";
                setUnitOfMesure();

            }

            /**
             * Same code, sales account, serial number and VAT code (all ignoring case), same
             * taxable and group flags, and same calendar day. Description, itemType and time of
             * day are not compared. The String fields must be non-null.
             */
            public boolean equals(ItemNode o)
            {
                return o.code.compareToIgnoreCase(this.code) == 0 && o.salesAccount.compareToIgnoreCase(this.salesAccount) == 0 && o.date.get(Calendar.YEAR) == this.date.get(Calendar.YEAR) && o.date.get(Calendar.DAY_OF_YEAR) == this.date.get(Calendar.DAY_OF_YEAR) && o.taxable == this.taxable && o.serialNumber.compareToIgnoreCase(this.serialNumber) == 0 && o.isGroup == this.isGroup && o.vatCode.compareToIgnoreCase(this.vatCode) == 0;
            }

            public void add(ItemNode o)
            {
                this.quantity += o.quantity;
                this.total += o.total;
                this.vat1 += o.vat1;
                this.vat2 += o.vat2;

            }

            /**
             * Applies only when a unit of measure exists with a non-empty code and a quantity
             * above 0.0001, and its stocking item is found. It then takes the stocking item's
             * code, name, stock flag, sales account (dropping any register suffix) and type.
             * Quantity is scaled: 2 of a unit with quantity 12 becomes 24. The total is unchanged.
             */
            private void setUnitOfMesure()
            {
                UnitOfMeasure uom = core.getUnitOfMeasure(this.code);
                if (uom != null && !uom.code.isEmpty() && uom.quantity > 0.0001)
                {
                    Item item = core.getItemByCode(uom.stockingItem);
                    if (item != null)
                    {
                        this.code = item.code;
                        if (item.name != null && !item.name.isEmpty())
                        {
                            this.name = item.name;
                        }
                        else
                        {
                            this.name = item.code;
                        }

                        this.quantity = roundDoubleToFourPlaces(this.quantity * uom.quantity);
                        this.isStock = item.isStock;
                        this.salesAccount = item.salesAccount;
                        this.itemType = item.type;
                    }

                }

            }

            public String code;
            public String name;
            public boolean isStock;
            public String description;
            public double quantity;
            public double total;
            public double vat1;
            public double vat2;
            public String salesAccount;
            public GregorianCalendar date;
            public boolean taxable;
            public String itemType;
            public String serialNumber;
            public boolean isGroup;
            public String vatCode;
        }

        public class TenderNode
        {
            public TenderNode(GregorianCalendar date, String code, double total, String glAccount, String description, String tenderStatus)
            {
                this.code = code;
                this.total = total;
                this.glAccount = glAccount;
                this.date = date;
                this.description = description;
            }

            public boolean equals(TenderNode o)
            {
                // False when any code, GL account or date is null on either side.
                if (o != null && o.code != null && this.code != null && o.glAccount != null && this.glAccount != null && o.date != null && this.date != null && o.code.compareToIgnoreCase(this.code) == 0 && o.description.compareToIgnoreCase(this.description) == 0 && o.glAccount.compareToIgnoreCase(this.glAccount) == 0 && o.date.get(Calendar.YEAR) == this.date.get(Calendar.YEAR) && o.date.get(Calendar.DAY_OF_YEAR) == this.date.get(Calendar.DAY_OF_YEAR))
                {
                    return true;
                }

                return false;
            }

            public void add(TenderNode o)
            {
                this.total += o.total;
            }

            public String code;
            public double total;
            public String glAccount;
            public GregorianCalendar date;
            public String description;
        }
	}

    private class WebConnectorRequest
    {
        public WebConnectorRequest(String action)
        {
            this.action = action;
            this.id = UUID.randomUUID().toString();
        }
        public WebConnectorRequest(String action,boolean filterDateRange)
        {
            this.action = action;
            this.id = UUID.randomUUID().toString();
        }
        
		String getFromDate()
        {
            return dateTimeFormat.format(fromDate);
        }
        /**
         * Each call moves toDate a further 3600000 ms (one hour) and keeps the change, so two
         * calls shift the end by two hours. Like getFromDate, it needs the date set; see
         * filterDateRange().
         */
        String getToDate()
        {
            // moves the end date forward by one hour
            toDate.setTime(toDate.getTime() + 3600000);
            return dateTimeFormat.format(toDate);
        }

        /**
         * Integer percentage of items done. totalItemsCount must be above zero or the division
         * throws ArithmeticException. The result truncates: 200 total with 50 remaining gives 75,
         * and 3 total with 2 remaining gives 33.
         */
        void setCompletedPercent(int remainingCount)
        {
            this.completedPercent = ((this.totalItemsCount - remainingCount) * 100) / this.totalItemsCount;
        }

        /**
         * Values are joined as they are, with no XML escaping, and a null till prints as the text
         * null.
         */
        String toXML()
        {
            String result = "<WebConnectorRequest>\r\n";
            result += "    <Id>" + this.id + "</Id>\r\n";
            result += "    <Action>" + this.action + "</Action>\r\n";
            result += "    <Sequence>" + this.sequence + "</Sequence>\r\n";
            result += "    <Till>" + this.till + "</Till>\r\n";
            result += "    <IsResend>" + this.isResend + "</IsResend>\r\n";
            result += "</WebConnectorRequest>\r\n";
            return result;
        }

        private Timestamp fromDate;
        boolean isResend;
        private Timestamp toDate;
        int totalItemsCount;
        int completedPercent = 1;
        int sequence;
        int requestId = 1;
        String till;
        String action;
        String id;
        String iterator = "Start";
        String iteratorId = "";
        private String qbXML;
        boolean isAutoRun = false;
        boolean getDeleted = false;
        AdjustmentSession adjustmentSession;
        ResponseStatus responseStatus;
        LiveInvoiceInfo liveInvoiceInfo;
        Vector receivingSessions;

        /**
         * True only when both ends of the range are set. getFromDate and getToDate need this.
         */
        private boolean filterDateRange()
        {
            return this.fromDate != null && this.toDate != null;
        }

        /**
         * Sequence is left out when it is 0, and till when it is null or empty.
         */
        public String toString()
        {
            String result = "Action: " + this.action;
            if (this.sequence != 0)
            {
                result += ", sequence: " + sequence;
            }
            if (this.till != null  && !this.till.isEmpty())
            {
                result += ", till: " + till;
            }
            return result;
        }
    } //class WebConnectorRequest

    class WebConnectorThread extends Thread
    {
        public WebConnectorThread()
        {}

        public void run()
        {
            // Installs the JVM-wide default handler. Any thread without its own handler, each
            // RequestHandler included, is logged here, but the throwable itself is not logged.
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler()
            {
                public void uncaughtException(Thread t, Throwable e)
                {
                    output("WebConnectorThread", "Error", "", "uncaught exception");
                }

            });
            try
            {
                ServerSocketFactory factory = ServerSocketFactory.getDefault();
                // Port 0 lets the system pick a free port. A bind failure, such as a port already
                // in use, ends this thread through the catch below.
                ServerSocket listener = factory.createServerSocket(port);
                while (true)
                {
                    // Blocks until a connection arrives and hands it to its own thread, so a slow
                    // client does not hold up the loop.
                    Socket socket = listener.accept();
                    Thread th = new RequestHandler(socket);
                    th.start();
                }
            }
            catch (Exception ex)
            {
                output("WebConnectorThread", "", "Error", "More detailals can found in vallaNorLog.xml.", ex);
                return;
            }

        }

		protected class RequestHandler extends Thread {
			
			String getItemsQBXML(WebConnectorRequest request) {
				String msg = "";
				
				msg = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<?qbxml version=\"12.0\"?>\n<QBXML>\n  <QBXMLMsgsRq onError=\"continueOnError\">\n    <ItemQueryRq requestID=\"" + request.requestId + "\" iterator=\"" + request.iterator + "\" ";
				
				// iteratorID is added only when continuing an iteration that is already open.
				if(!request.iteratorId.isEmpty())
					msg += "iteratorID=\"" + request.iteratorId + "\"";
				
				msg += ">\n";
				
				// Results come in pages of at most 250 records, fetched through the iterator.
				msg += "     <MaxReturned>250</MaxReturned>\n";
				
				// Without a date range, every record is requested.
				if (request.filterDateRange()) {					
					msg += "     <FromModifiedDate>" + request.getFromDate() + "</FromModifiedDate>\n";
					msg += "     <ToModifiedDate>" + request.getToDate() + "</ToModifiedDate>\n";
				}
				
				msg += "\t <OwnerID>0</OwnerID>\n    </ItemQueryRq>\n  </QBXMLMsgsRq>\n</QBXML>";
				
				return msg;
			}
			
			String getCustomersQBXML(WebConnectorRequest request) {
				String msg = "";
				
				msg = "<?xml version=\"1.0\" encoding=\"utf-8\"?><?qbxml version=\"5.0\"?>\n<QBXML>\n<QBXMLMsgsRq onError=\"continueOnError\">\n     <CustomerQueryRq requestID=\"" + request.requestId + "\" ";
				
				msg += "iterator=\"" + request.iterator + "\" ";
				
				if(!request.iteratorId.isEmpty())
					msg += "iteratorID=\"" + request.iteratorId + "\"";
				
				msg += ">\n";
				
				msg += "     <MaxReturned>250</MaxReturned>\n";
				
				if (request.filterDateRange()) {
					msg += "     <FromModifiedDate>" + request.getFromDate() + "</FromModifiedDate>\n";
					msg += "     <ToModifiedDate>" + request.getToDate() + "</ToModifiedDate>\n";
				}
				
				msg += "\t <OwnerID>0</OwnerID>\n";
				
				msg += "</CustomerQueryRq>\n  </QBXMLMsgsRq>\n</QBXML>";
				
				return msg;
			}
			
			String getListDeletedObjectsQBXML(WebConnectorRequest request) {
				String msg = "";
				
				// Both branches must list the same ListDelType values. Only the deleted-date
				// filter differs.
				if (request.filterDateRange()) {
					msg = "<?xml version=\"1.0\" encoding=\"utf-8\"?><?qbxml version=\"5.0\"?>\n";
					msg += "<QBXML>\n<QBXMLMsgsRq onError=\"continueOnError\">\n  <ListDeletedQueryRq>\n";
					msg += "     <ListDelType>Customer</ListDelType>\n";
					msg += "     <ListDelType>ItemDiscount</ListDelType>\n";
					msg += "     <ListDelType>ItemGroup</ListDelType>\n";
					msg += "     <ListDelType>ItemInventory</ListDelType>\n";
					msg += "     <ListDelType>ItemInventoryAssembly</ListDelType>\n";
					msg += "     <ListDelType>ItemNonInventory</ListDelType>\n";
					msg += "     <ListDelType>ItemOtherCharge</ListDelType>\n";
					msg += "     <ListDelType>ItemPayment</ListDelType>\n";
					msg += "     <ListDelType>ItemSalesTax</ListDelType>\n";
					msg += "     <ListDelType>ItemSalesTaxGroup</ListDelType>\n";
					msg += "     <ListDelType>ItemService</ListDelType>\n";
					msg += "     <ListDelType>ItemSubtotal</ListDelType>\n";
					msg += "     <DeletedDateRangeFilter>\n";
					msg += "        <FromDeletedDate>" + request.getFromDate() + "</FromDeletedDate>\n"; 
					msg += "        <ToDeletedDate>" + request.getToDate() + "</ToDeletedDate>\n";
					msg += "     </DeletedDateRangeFilter>\n";							
				} else {
					msg = "<?xml version=\"1.0\" encoding=\"utf-8\"?><?qbxml version=\"5.0\"?>\n";
					msg += "<QBXML>\n<QBXMLMsgsRq onError=\"continueOnError\">\n  <ListDeletedQueryRq>\n";
					msg += "     <ListDelType>Customer</ListDelType>\n";
					msg += "     <ListDelType>ItemDiscount</ListDelType>\n";
					msg += "     <ListDelType>ItemGroup</ListDelType>\n";
					msg += "     <ListDelType>ItemInventory</ListDelType>\n";
					msg += "     <ListDelType>ItemInventoryAssembly</ListDelType>\n";
					msg += "     <ListDelType>ItemNonInventory</ListDelType>\n";
					msg += "     <ListDelType>ItemOtherCharge</ListDelType>\n";
					msg += "     <ListDelType>ItemPayment</ListDelType>\n";
					msg += "     <ListDelType>ItemSalesTax</ListDelType>\n";
					msg += "     <ListDelType>ItemSalesTaxGroup</ListDelType>\n";
					msg += "     <ListDelType>ItemService</ListDelType>\n";
					msg += "     <ListDelType>ItemSubtotal</ListDelType>\n";		
				}
					
				msg += "  </ListDeletedQueryRq>\n  </QBXMLMsgsRq>\n</QBXML>";
				
				return msg;
			}
			
			String getEmployeesQBXML() {
				String msg = "";
				
				msg = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<?qbxml version=\"8.0\"?>\n<QBXML>\n  <QBXMLMsgsRq onError=\"continueOnError\">\n    <EmployeeQueryRq>\n    </EmployeeQueryRq>\n  </QBXMLMsgsRq>\n</QBXML>";
				
				return msg;
			}
			
			String getLiveAccountingInvoice(WebConnectorRequest request) {
				String msg = "";
				
				msg= "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<?qbxml version=\"8.0\"?>\n<QBXML>\n  <QBXMLMsgsRq onError=\"continueOnError\">\n    <InvoiceQueryRq requestID=\"" + request.requestId + "\">\n      <RefNumber>" + request.liveInvoiceInfo.getRefNumber() + "</RefNumber> \n    </InvoiceQueryRq>\n  </QBXMLMsgsRq>\n</QBXML>";
				
				return msg;
			}
			
			String voidLiveAcountingInvoice(WebConnectorRequest request) {
				String msg = "";
				
				msg = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<?qbxml version=\"11.0\"?>\n<QBXML>\n  <QBXMLMsgsRq onError=\"continueOnError\">\n    <TxnVoidRq>\n";
				msg += "      <!-- TxnVoidType may have one of the following values: ARRefundCreditCard, Bill, BillPaymentCheck, BillPaymentCreditCard, Charge, Check, CreditCardCharge, CreditCardCredit, CreditMemo, Deposit, InventoryAdjustment, Invoice, ItemReceipt, JournalEntry, SalesReceipt, VendorCredit -->";
				msg += "\n      <TxnVoidType>Invoice</TxnVoidType> <!-- required -->\n      <TxnID>" + request.liveInvoiceInfo.txnId + "</TxnID> <!-- required -->\n    </TxnVoidRq>\n  </QBXMLMsgsRq>\n</QBXML>";
				
				return msg;
			}
			
			String createLiveInvoice(WebConnectorRequest request) {
				String xml = "";
				
				core.getCompanySetup();
				
				StringBuilder newItemRequestsXML = new StringBuilder();
				// New-item requests go ahead of the invoice request in the same message set, so
				// the items exist before the invoice lines refer to them.
				qbHandler.addNewItems(request.liveInvoiceInfo.lineItems, newItemRequestsXML);	
				
				String deptClassRef = getGlDepartmentClassRef();
				
				Timestamp timeStampObject = new Timestamp(System.currentTimeMillis()); 
				String date = dateFormat.format(timeStampObject);
				
				// Invoice requests use the configured encoding, while the query requests are fixed
				// to utf-8.
				xml += "<?xml version=\"1.0\" encoding=\"" + qbxmlEncoding + "\"?>\n<?qbxml version=\"10.0\"?>\n<QBXML>\n  <QBXMLMsgsRq onError=\"continueOnError\">\n";
				xml += newItemRequestsXML.toString();
				// Every live invoice is booked to the CashSales customer.
				xml += "    <InvoiceAddRq requestID=\"" + request.requestId + "\">\n      <InvoiceAdd>\n        <CustomerRef>\n          <FullName>CashSales</FullName>\n        </CustomerRef>\n";
				if(!deptClassRef.isEmpty())
					xml += "         <ClassRef><ListID>" + deptClassRef + "</ListID></ClassRef>\n";
				xml += "        <TxnDate>" + date + "</TxnDate>\n";
				xml += "        <RefNumber>" + request.liveInvoiceInfo.getRefNumber() + "</RefNumber>\n";
				int count = request.liveInvoiceInfo.lineItems.size();
				for(int i = 0; i < count; i++) {
					LineItem li = (LineItem) request.liveInvoiceInfo.lineItems.get(i);
					setUnitOfMeasure(li);
					String itemDesc = li.itemDescription;
					itemDesc = itemDesc.replaceAll("&amp;", "&"); // Unescape first so existing entities are not escaped twice
					itemDesc = itemDesc.replaceAll("&", "&amp;"); // Escape for XML
					// Rate is always written as 0.00, so the invoice carries item quantities only
					// and adds no money to the account.
					xml += "        <InvoiceLineAdd>\n          <ItemRef>\n            <FullName>" + qbHandler.insertSpecial(li.itemName) + "</FullName>\n          </ItemRef>\n          <Desc>" + qbHandler.insertSpecial(itemDesc) + "</Desc>\n          <Quantity>" + li.quantity + "</Quantity>\n          <Rate>" + priceDecimalFormat.format(0.00) + "</Rate>\n" ;
					// A site is added only when one is configured and the line is a stock item.
					if(siteName != null && !siteName.isEmpty() && li.isStock) {
						xml += "          <InventorySiteRef>\n" + "<FullName>" + siteName + "</FullName>\n</InventorySiteRef>\n";
					}
					xml += "\t\t</InvoiceLineAdd>\n";
				}
				xml += "      </InvoiceAdd>\n    </InvoiceAddRq>\n  </QBXMLMsgsRq>\n</QBXML>";
				
				return xml;
			}
			
			/**
			 * Changes the line item in place. After the swap, itemId names the stocking item, so
			 * any later lookup by li.itemId in the same loop sees the stocking item, not the sold
			 * unit.
			 */
			void setUnitOfMeasure(LineItem li) {
				UnitOfMeasure uom = core.getUnitOfMeasure(li.itemId);
				// Skips a factor of zero or near zero, which would otherwise reduce the line
				// quantity to nothing.
				if(uom != null && !uom.code.isEmpty() && uom.quantity > 0.0001) {
					Item stockingItem = core.getItemByCode(uom.stockingItem);
					if(stockingItem != null) {
						li.itemId = stockingItem.code;
						if(stockingItem.name != null && !stockingItem.name.isEmpty())
							li.itemName = stockingItem.name;
						else
							li.itemName = stockingItem.code;
						// Converts to stocking units, e.g. 2 cases with a unit quantity of 12
						// become 24 of the stocking item.
						li.quantity = roundDoubleToFourPlaces(li.quantity * uom.quantity);
						li.itemDescription = stockingItem.description;
					}
				}
				
			}
			
			String editLiveInvoice(WebConnectorRequest request) {
				String xml = "";
				
				StringBuilder newItemRequestsXML = new StringBuilder();
				qbHandler.addNewItems(request.liveInvoiceInfo.lineItems, newItemRequestsXML);					
				String deptClassRef = getGlDepartmentClassRef();					
				xml = "<?xml version=\"1.0\" encoding=\"" + qbxmlEncoding + "\"?>\n<?qbxml version=\"10.0\"?>\n" +
						"<QBXML>\n" + "\t<QBXMLMsgsRq onError=\"continueOnError\">\n";
				xml += newItemRequestsXML.toString();
				// EditSequence must match the value QuickBooks currently holds for the invoice, or
				// the modify request is rejected.
				xml += "\t\t<InvoiceModRq requestID=\"" + request.requestId + "\">\n" + "\t\t\t<InvoiceMod>\n" +
						"\t\t\t\t<TxnID>" + request.liveInvoiceInfo.txnId + "</TxnID>\n" + "\t\t\t\t<EditSequence>" + request.liveInvoiceInfo.editSequence + "</EditSequence>\n";
				if(deptClassRef != null && !deptClassRef.isEmpty())
					xml += "\t\t\t\t\t<ClassRef><ListID>" + deptClassRef + "</ListID></ClassRef>\n";
				
				ArrayList invoiceItems = request.liveInvoiceInfo.lineItems;
				int count = invoiceItems.size();
				for(int i = 0; i < count; i++) {
					LineItem li = (LineItem) invoiceItems.get(i);
					setUnitOfMeasure(li);
					// A missing item falls back to the item coded ItemNotFound. That item must
					// exist, or item stays null and the accountingRef check below throws.
					Item item = core.getItemByCode(li.itemId);
					if(item == null) {
						item = core.getItemByCode("ItemNotFound");
					}
					String itemDesc = li.itemDescription;
					itemDesc = itemDesc.replaceAll("&amp;", "&"); // Unescape first so existing entities are not escaped twice
					itemDesc = itemDesc.replaceAll("&", "&amp;"); // Escape for XML
					String taxCode = "";
					// Only an explicit false gives the Non tax code. Every other line is sent as
					// Tax.
					if(li.taxable == false)
						taxCode = "Non";
					else
						taxCode = "Tax";					
					// A TxnLineID of -1 makes QuickBooks add each line as a new line.
					xml += "\t\t\t\t<InvoiceLineMod>\n" + "\t\t\t\t\t<TxnLineID>-1</TxnLineID>\n" + "\t\t\t\t\t<ItemRef>\n";
					// The QuickBooks ListID is preferred. The escaped name is used only when the
					// item has no accounting reference.
					if(item.accountingRef != null && !item.accountingRef.isEmpty())
						xml += "\t\t\t\t\t<ListID>" + item.accountingRef + "</ListID>\n";
					else
						xml += "\t\t\t\t<FullName>" + qbHandler.insertSpecial(li.itemName) + "</FullName>\n";
					xml += "\t\t\t\t\t</ItemRef>\n" + 
							"\t\t\t\t\t<Desc>" + qbHandler.insertSpecial(itemDesc) + "</Desc>\n" + 
							"\t\t\t\t\t<Quantity>" + li.quantity + "</Quantity>\n" + 
							"\t\t\t\t\t<Amount>" + priceDecimalFormat.format(0.00) + "</Amount>\n";
					if(siteName != null && !siteName.isEmpty() && li.isStock) {
						xml += "                              <InventorySiteRef>\n" + "<FullName>" + siteName + "</FullName>\n</InventorySiteRef>\n";
					}
					xml += "\t\t\t\t\t<SalesTaxCodeRef>\n" + 
							"\t\t\t\t\t\t<FullName>" + taxCode + "</FullName>\n" + 
							"\t\t\t\t\t</SalesTaxCodeRef>\n" + "\t\t\t\t\t<Other2></Other2>\n" + "                          </InvoiceLineMod>\n";
				}				
				xml += "\t\t\t</InvoiceMod>\n" + "\t\t</InvoiceModRq>\n" + "\t</QBXMLMsgsRq>\n" + "</QBXML>";
				
				return xml;
			}
			
			/**
			 * Adds to qbHandler.accounts in place and returns that same vector. A name seen again
			 * is added again, and remove drops only its first occurrence.
			 */
			private Vector getQbAccounts(String accountList) {
				Vector accounts = qbHandler.accounts;
				
				Vector accountsFromFile = Utility.getElementList("AccountRet", accountList); 
				int listSize = accountsFromFile.size();
				for(int i = 0; i < listSize; i++) {
					String xml = (String) accountsFromFile.elementAt(i);
					String name = Utility.getElement("FullName", xml);
					accounts.add(name);
				}
				
				Vector accountRemovedFromFile = Utility.getElementList("ListDeletedRet", accountList); 
				listSize = accountRemovedFromFile.size();
				for(int i = 0; i < listSize; i++) {
					String xml = (String) accountRemovedFromFile.elementAt(i);
					String name = Utility.getElement("FullName", xml);
					if(accounts.contains(name))
						accounts.remove(name);
				}
				
				return accounts;
			}
			
			String getGlDepartmentClassRef() {
				String deptClassRef = "";

				// Take QB Class Name from company setup
				String className = core.getCompanySetup().qbClassExports;
				// A class with no department mapping gives an empty string, so callers can test
				// with isEmpty.
				deptClassRef = (String) qbHandler.glDepartments.get(className);
				if(deptClassRef == null) {
					deptClassRef = "";
				}
				
				return deptClassRef;
			}
			
			/**
			 * Same in-place update as getQbAccounts, but keyed on Name instead of FullName.
			 */
			private Vector getQbOtherNames(String memList) {
				Vector otherNames = qbHandler.otherNames;
				
				Vector namesFromFile = Utility.getElementList("OtherNameRet", memList); 
				int listSize = namesFromFile.size();
				for(int i = 0; i < listSize; i++) {
					String xml = (String) namesFromFile.elementAt(i);
					String name = Utility.getElement("Name", xml);
					otherNames.add(name);
				}
				
				Vector otherNamesRemovedFromFile = Utility.getElementList("ListDeletedRet", memList); 
				listSize = otherNamesRemovedFromFile.size();
				for(int i = 0; i < listSize; i++) {
					String xml = (String) otherNamesRemovedFromFile.elementAt(i);
					String name = Utility.getElement("Name", xml);
					if(otherNames.contains(name))
						otherNames.remove(name);
				}
				
				return otherNames;
			}
			
			/**
			 * Only adds names to the shared list. Deleted entries are not removed here.
			 */
			private Vector getQbItemSalesTax(String memList) {
				Vector itemSalesTaxList = qbHandler.itemSalesTaxList;
				
				Vector namesFromFile = Utility.getElementList("ItemSalesTaxRet", memList); 
				int listSize = namesFromFile.size();
				for(int i = 0; i < listSize; i++) {
					String xml = (String) namesFromFile.elementAt(i);
					String name = Utility.getElement("Name", xml);
					itemSalesTaxList.add(name);
				}
				
				return itemSalesTaxList;
			}
						
			/**
			 * Customers are found by name but cleared only when their ListID also matches. Items
			 * are found by ListID alone.
			 */
			private void handleDeletedObjects(String deletedItemsXml) {
				// Clears the accounting references of customers and items deleted in QuickBooks
								
				Vector deletedAccounts = Utility.getElementList("ListDeletedRet", deletedItemsXml);
				int listSize = deletedAccounts.size();
				POSDataContainer customersList = new POSDataContainer();
				POSDataContainer itemsList = new POSDataContainer();					
				for(int i = 0; i < listSize; i++) {
					String deletedCust = (String) deletedAccounts.elementAt(i);
					String name = Utility.getElement("FullName", deletedCust);
					String listId = Utility.getElement("ListID", deletedCust);
					String listDelType = Utility.getElement("ListDelType", deletedCust);
					
					if(listDelType.equals("Customer")) {
						Customer c = core.getCustomerByCode(name);
						if(c != null && c.accountingRef != null && c.accountingRef.equals(listId)) {
							c.accountingRef = null;
							customersList.add(c);
						}
					} else if (listDelType.startsWith("Item")) {						
						Item item = null;
						// A failed item lookup is printed and that entry is skipped.
						try {
							item = core.getItemByAccountingRef(listId);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(item != null) {
							item.accountingRef = null;
							item.changed = true;
							itemsList.add(item);
						}
					}
				}

				// Each list is saved in one batch, and an empty batch is not saved.
				if(customersList.size() > 0)
					core.saveAllCustomers(customersList);
				
				if(itemsList.size() > 0)
					core.saveAllItems(itemsList, true);
			}
			
			private class RequestTimeoutTask extends TimerTask {
				@Override
				public void run() {
					// The timeout email is sent only if the connection is still open when the
					// timer fires.
					if(connectionOpen) 
						sendEmail("CONNECTION_TIMEOUT_ERROR", "");
				}
				
			}
			
            Socket socket = null;

            private String soapAction;

            String pathSeparator;

            boolean allowCompressed;

            public RequestHandler()
            {
                pathSeparator = System.getProperty("file.separator");
            }

            RequestHandler(Socket socket)
            {
                pathSeparator = System.getProperty("file.separator");
                this.socket = socket;
            }

      public void run() {
        StringBuilder httpHeader = new StringBuilder();
        String body = "";
        try {
          InputStream is = socket.getInputStream();
          StringBuilder lineBuffer = null;
          String line = "\r\n";
          int result = 0;
          String soapActionLine = "";
          int newLine = 1;
          int len = 0;
          boolean done = false;
          int previous = 0;

          while ((socket != null) && (line != null) && (line.length() > 0) && (result != -1) && (newLine != 0)) {
            lineBuffer = new StringBuilder();
            done = false;
            newLine = 0;
            previous = 0;

            // Read an individual line
            while (!done) {
              result = is.read();
              newLine++;

              if (result == -1) {
                done = true;
                newLine = 0;
              } else {
                lineBuffer.append((char) result);

                if ( (lineBuffer.length() < 2) || (previous != 13) || (result != 10)) {
                  previous = result;
                } else {
                  if (newLine != 2) {
                    done = true;
                    previous = result;
                    continue;
                  }
                  newLine = 0;
                  done = true;
                  break;
                }
              }
            }

            line = lineBuffer.toString();
            if (line != null) {
              httpHeader.append(line);
              if (line.toLowerCase().contains("content-length:")) {
                len = Integer.valueOf(line.substring(line.indexOf(':') + 1).trim()).intValue();
              } else if (line.contains("SOAPAction:")) {
                soapActionLine = line;
              }
            }
          }

            if (httpHeader.length() > 0) {
                String[] lines = httpHeader.toString().split("\r\n");
                if (lines.length > 3) {
                    String[] soapActionSplit = soapActionLine.replace("\"", "").split("/");
                    this.soapAction = soapActionSplit[(soapActionSplit.length - 1)];
                    this.soapAction = this.soapAction.trim();
                    System.out.println("soapAction: " + this.soapAction);
                    if ((lines[0].startsWith("POST")) && (len > 0)) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), "UTF-8"));
                        int n = 0;
                        int received = 0;
                        char[] buffer = null;
                        StringBuilder sb = new StringBuilder();
                        do {
                            buffer = new char[1024];
                            n = in.read(buffer);
                            if (n == -1) {
                                break;
                            }
                            received += n;
                            sb = sb.append(buffer, 0, n);
                        } while ((received < len) && (n != -1));
                        body = sb.toString();
                    }
                    String response = handleQbRequest(this.soapAction, body);
                    sendWebResponse(this.socket, response);
                } else {
                    sendNotFoundResponse(this.socket);
                }
            }
        } catch (Exception e) {
          e.printStackTrace();
          if (!e.toString().contains("SSLHandshakeException")) {
            output("RequestHandler", "Error", "", "More detailals can found in vallaNorLog.xml.", e);
          }
          sendNotFoundResponse(this.socket);
          currentRequest = null;
        }
      }

      public String handleQbRequest(String soapAction, String body) {
        String response = "";
        System.out.println("soapAction: " + soapAction);

        if (soapAction.equals("clientVersion")) {
          System.out.println("Total requests " + requestQueue.size());
          String strVersion = Utility.getElement("strVersion", body);
          System.out.println("QuickBooks Web Connector " + strVersion);
          response = "";
        } else if (soapAction.equals("serverVersion")) {
          connectionOpen = true;
          hasError = false;
          requestTimer = new Timer();
          requestTimer.schedule(new RequestTimeoutTask(), 600000L);
          response = " <serverVersionResponse xmlns=\"http://developer.intuit.com/\">\r\n      <serverVersionResult>10.8</serverVersionResult>\r\n    </serverVersionResponse>\r\n";
        } else if (soapAction.equals("authenticate")) {
          versionsValid = false;
          response = "<authenticateResponse xmlns=\"http://developer.intuit.com/\">\r\n      <authenticateResult>\r\n        <string>NONE</string>\r\n        <string>" + companyFilePath.replaceAll("&", "&amp;") + "</string>\r\n        <string></string>\r\n      </authenticateResult>\r\n    </authenticateResponse>\r\n";
        } else if (soapAction.equals("closeConnection")) {
          isFirstRequest = true;
          connectionOpen = false;
          currentRequest = null;
          if (!hasError) {
            emailedErrors.clear();
          }
          response = "<closeConnectionResponse xmlns=\"http://developer.intuit.com/\">\r\n      <closeConnectionResult>Connction Closed</closeConnectionResult>\r\n    </closeConnectionResponse>\r\n";
        } else if (soapAction.equals("getLastError")) {
          Utility.getElement("ticket", body);

          hasError = true;
          clearAutoRunRequestsFromQueue();
          response = "<getLastErrorResponse xmlns=\"http://developer.intuit.com/\">\r\n      <getLastErrorResult></getLastErrorResult>\r\n    </getLastErrorResponse>\r\n";
        } else if (soapAction.equals("connectionError")) {
          connectionOpen = false;
          Utility.getElement("ticket", body);
          String hresult = Utility.getElement("hresult", body);
          String message = Utility.getElement("message", body);
          if (!hresult.isEmpty()) {
            output("Connection", "Error", hresult, message);
          }
String action;
if ((hresult.equals("0x80040408"))||(hresult.equals("0x80040417"))) {
	action=companyFilePath;
} else {
	action="DONE";
}
          sendEmail(hresult, "");
          response = "<connectionErrorResponse xmlns=\"http://developer.intuit.com/\"><connectionErrorResult>"
            + action + "</connectionErrorResult></connectionErrorResponse>";
        } else if (soapAction.equals("sendRequestXML")) {
          body = Utility.translateSpecial(body);
          Utility.getElement("ticket", body);
          if (!versionsValid) {
            validateVersions(body);
          }
          if (versionsValid) {
            if (!core.isBlockLogin()) {
              if (isFirstRequest) {
                isFirstRequest = false;
                addAutoRunniungRequests();
                totalRequests = requestQueue.size();
              }
              if (currentRequest == null) {
                getNextRequestFromQueue();
              }
              String responseXML = "";
              if (currentRequest != null) {
                responseXML = getQBXML(currentRequest);
                while ((responseXML.isEmpty()) && (requestQueue.size() > 0)) {
                  getNextRequestFromQueue();
                  responseXML = getQBXML(currentRequest);
                }
              }
                if (!responseXML.isEmpty()) {
                    statusLogger.log(currentRequest.action, "Started", currentRequest.toString());
                    System.out.println(currentRequest.toString());
                    if (debug) {
                        try {
                            Utility.writeXml(zenverelPath + "qbXML-request.xml", responseXML);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
              response = responseXML.replaceAll("&amp;", "&amp;amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;");
            } else {
              core.input("ZenveRel Loading Data....");
            }
          } else {
            sendEmail("VERSION_MISMATCH", "");
            core.input("This version of " + productName + " requires a newer version of StoreSuite.");
          }
          response = "<sendRequestXMLResponse xmlns=\"http://developer.intuit.com/\"><sendRequestXMLResult>" + response + "</sendRequestXMLResult></sendRequestXMLResponse>";
        } else if (soapAction.equals("receiveResponseXML")) {
          WebConnectorRequest cachedRequest = currentRequest;

          Utility.getElement("ticket", body);
          String hresult = Utility.getElement("hresult", body);
          String message = Utility.getElement("message", body);
          String responseXml = Utility.translateSpecial(Utility.getElement("response", body));
          int queueSize = 0;
          if (!hresult.isEmpty()) {
            System.out.println(hresult + "\n" + message);
          }
          System.out.println("Action: " + cachedRequest.action);
          if ((debug) && (!responseXml.isEmpty())) {
            try {
              Utility.writeXml(zenverelPath + "qbXML-response.xml", responseXml);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          if (hresult.isEmpty()) {
            handleResponse(responseXml, currentRequest);
            if (currentRequest != null) {
              queueSize = requestQueue.size();

              if (currentRequest.iterator.equals("Continue")) {
                completedPercent = currentRequest.completedPercent;
              } else {
                Double done = Double.valueOf((totalRequests - queueSize) / totalRequests * 100.0D);
                completedPercent = done.intValue();
                currentRequest = null;
              }
            }
          } else {
            completedPercent = 100;
            if (!cachedRequest.action.equals("InvoiceQuery")) {
              output(cachedRequest.action, "Error", hresult, message);
            }
          }
          if (completedPercent == 100) {
            currentRequest = null;
          }
          core.input(cachedRequest.action + " completed " + completedPercent + "%");
          response = "<receiveResponseXMLResponse xmlns=\"http://developer.intuit.com/\"><receiveResponseXMLResult>" + completedPercent + "</receiveResponseXMLResult></receiveResponseXMLResponse>";
        } else if (soapAction.equals("interactiveDone")) {
          Utility.getElement("ticket", body);
          response = "<interactiveDoneResponse xmlns=\"http://developer.intuit.com/\">      <interactiveDoneResult>Done with greate success!</interactiveDoneResult>    </interactiveDoneResponse>";
        } else if (soapAction.equals("interactiveRejected")) {
          Utility.getElement("ticket", body);
          response = "";
        } else if (soapAction.equals("getInteractiveURL")) {
          Utility.getElement("ticket", body);
          response = "<getInteractiveURLResponse xmlns=\"http://developer.intuit.com/\">     <getInteractiveURLResult>https://storesuite.example</getInteractiveURLResult>   </getInteractiveURLResponse>";
        }
        return response;
      }

      private void sendWebResponse(Socket socket, String response) {
        String responseStr = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + response + "</soap:Body></soap:Envelope>";
        try {
          String date = "Date: " + new Date().toString() + "\r\n";
          String length = "Content-Length: " + responseStr.length() + "\r\n";
          OutputStream out = socket.getOutputStream();
          out.write(("HTTP/1.1 200\r\nContent-Type: text/xml\r\n" + date + length + "\r\n").getBytes("UTF-8"));
          out.write(responseStr.getBytes("UTF-8"));
          out.close();
        } catch (IOException e) {
          output("sendWebResponse", "Error", "", response, e);
        }
      }

      private void sendNotFoundResponse(Socket socket) {
        try {
          String date = "Date: " + new Date() + "\r\n";
          OutputStream out = socket.getOutputStream();
          out.write(("HTTP/1.0 404 Not Found \r\n" + date + "Content length: 110\r\n\r\n").getBytes("UTF-8"));
          out.write("<html> <head> <title>StoreSuite Management</title> <body> <p> <h1>Page Not Found</h1> </p> </body></head> </html>".getBytes("UTF-8"));
          out.close();
        }
        catch (IOException localIOException) {
        }
      }

      private void validateVersions(String body) {
        String hcpVersion = Utility.getElement("strHCPResponse", body);
        try {
          isMultiLocationInventoryEnabled = Utility.getBooleanElement("IsMultiLocationInventoryEnabled", body);
          productName = Utility.getElement("ProductName", hcpVersion);
          Utility.getElement("Country", hcpVersion);
          int qbVersionYear = Utility.getIntElement("MajorVersion", hcpVersion);

          int qbYear = new Double(core.getVersion()).intValue() - 2000;
          if (qbYear >= (qbVersionYear - 10)) {
            versionsValid = true;
          }
        } catch (Exception e) {
          output("validateVersions", "Error", "", "", e);
        }
      }

      String isZoutStatusOk(String body) {
        WebConnectorRequest request = currentRequest;
        request.responseStatus.statusMessage = "";
        Hashtable responses = new Hashtable();
        Pattern pattern = Pattern.compile("[a-zA-Z0-9 ]+Rs");

        Matcher matcher = pattern.matcher(body);
        while (matcher.find()) {
          String responseName = matcher.group(0);
          if (!responseName.equals("QBXMLMsgsRs")) {
            responses.put(responseName, "");
          }
        }
        Enumeration keys = responses.keys();
        String status = "TRUE";
        int errors = 0;
        int totalErrors = 0;
        int i = 0;
        while (keys.hasMoreElements()) {
          String responseTag = (String)keys.nextElement();
          if (zoutRequestElements.contains(responseTag)) {
            Vector statusList = new Vector();
            body = Utility.translateSpecial(body);

            Utility.getElementList(responseTag, body, statusList);
            int size = statusList.size();
            for (i = 0; i < size; i++) {
              totalErrors++;
              Hashtable resStatus = (Hashtable)statusList.get(i);
              String statusCode = (String)resStatus.get("statusCode");
              if ((statusCode != null) && (!statusCode.replaceAll("\"", "").equals("0"))) {
                String msg = ((String)resStatus.get("statusMessage")).replaceAll("\"", "");
                String requestID = (String)resStatus.get("requestID");
                if ((requestID != null) && (requestID.contains("Invoice number"))) {
                  String element = getElementByRequestId(currentRequest.qbXML, requestID);
                  String custRef = Utility.getElement("CustomerRef", element);
                  String customer = Utility.getElement("FullName", custRef);
                  String invoiceNo = requestID.replace("Invoice number", "");
                  invoiceNo = invoiceNo.replace("\"", "").trim();
                  String amount = Utility.getElement("Amount", element);
                  request.responseStatus.additionalInfo += "Invoice No.:" + invoiceNo + ", Customer:" + customer + ", Amount:" + amount + "<br>";
                }
                errors++;
                request.responseStatus.statusMessage += msg + "<br>";
              }
            }
          }
        }
        if (errors == totalErrors) {
          status = "FALSE";
        } else if ((errors < totalErrors) && (errors > 0)) {
          status = "PARTIAL";
        }
        return status;
      }

      String getElementByRequestId(String responses, String requestID) {
        String returnValue = "";
        int size = zoutRequestElements.size();
        int i = 0;
        while ((i < size) && (returnValue.isEmpty())) {
          String requestName = ((String)zoutRequestElements.get(i)).replace("Rs", "Rq");
          Vector statusList = new Vector();
          Vector results = Utility.getElementList(requestName, responses, statusList);
          int tstSize = statusList.size();
          int k = 0;
          while ((k < tstSize)) {
            Hashtable resStatus = (Hashtable)statusList.get(k);
            String id = (String)resStatus.get("requestID");
            if ((id != null) && (id.equals(requestID))) {
              returnValue = (String)results.get(k);
              break;
            }
            k++;
          }
          i++;
        }
        return returnValue;
      }

            // Processes the QuickBooks response to a request and updates local state for its action.
            void handleResponse(String response, WebConnectorRequest request) {
                String action = request.action;
                LiveInvoiceInfo liveInvoiceInfo = request.liveInvoiceInfo;
                request.responseStatus = new ResponseStatus(response, action);
                // The self-closing-tag version is used only for the log and the z-out status
                // check. Field extraction reads the raw response.
                String cleanResponse = ZenveRelQBWebIntegrator.this.convertSelfClosingTagsToRegularTags(response);
                ZenveRelQBWebIntegrator.this.responseStatusLog(cleanResponse);
                // A failed status ends handling here for every action except SalesReceiptAdd. A
                // failed z-out falls through, and its outcome is read from the response body by
                // isZoutStatusOk below.
                if (!request.responseStatus.statusOk && !action.equals("SalesReceiptAdd")) {
                    // 3200 on an invoice edit: keep the edit sequence QuickBooks returned so the next edit succeeds
                    if (request.responseStatus.statusCode == 3200 && action.equals("InvoiceMod")) {
                        liveInvoiceInfo.editSequence = Utility.getElement("EditSequence", response);
                        liveInvoiceInfo.txnId = Utility.getElement("TxnID", response);
                        ZenveRelQBWebIntegrator.this.saveLiveInvoicesInfo();
                        // Raise hasNewOrders again after storing the current EditSequence and
                        // TxnID. getQBXML clears it only when it builds invoice XML.
                        ZenveRelQBWebIntegrator.this.hasNewOrders = true;
                        String message = "Updated to latest EditSequence " + liveInvoiceInfo.editSequence
                                + " for live invoice # " + liveInvoiceInfo.getRefNumber();
                        ZenveRelQBWebIntegrator.this.output(action, "Info", "", message);
                    } else if (action.equals("InventoryAdjustmentAdd")) {
                        ZenveRelQBWebIntegrator.this.sendEmail("INV_ADJ_EXPORT_ERROR", response);
                    } else if (action.equals("ItemReceiptAdd")) {
                        ZenveRelQBWebIntegrator.this.sendEmail("RECEIVING_EXPORT_ERROR", response);
                    }
                    return;
                }
                // InvoiceAdd and InvoiceMod skip this whole block and finish in the shared success
                // path at the end of the method.
                if (!action.equals("InvoiceMod") && !action.equals("InvoiceAdd")) {
                    if (action.equals("InvoiceQuery")) {
                        liveInvoiceInfo.txnId = Utility.getElement("TxnID", response);
                        liveInvoiceInfo.editSequence = Utility.getElement("EditSequence", response);
                        ZenveRelQBWebIntegrator.this.saveLiveInvoicesInfo();
                        ZenveRelQBWebIntegrator.this.output(action, "Info", "",
                                "Till " + liveInvoiceInfo.till + " TxnID " + liveInvoiceInfo.txnId + " EditSequence "
                                + liveInvoiceInfo.editSequence);
                        // Marks the lookup finished, so a later InvoiceMod can use the stored
                        // TxnID and EditSequence.
                        request.completedPercent = 100;
                        return;
                    }
                    if (action.equals("SalesReceiptAdd")) {
                        String zoutStatusOk = isZoutStatusOk(cleanResponse);
                        if (zoutStatusOk.equalsIgnoreCase("TRUE")) {
                            // A resend never marks the sequence again and never voids live
                            // invoices. Those steps belong only to the first successful export.
                            if (!request.isResend) {
                                ZenveRelQBWebIntegrator.this.core.updateSequenceSentToAccounting(request.till,
                                        request.sequence, true);
                            }
                            ZenveRelQBWebIntegrator.this.core.input("Z-out for till " + request.till + " sequence "
                                    + request.sequence + " exported to QuickBooks.");
                            if (ZenveRelQBWebIntegrator.this.liveAccounting && !request.isResend) {
                                voidLiveAccountingInvoice(request);
                            }
                        } else {
                            // PARTIAL marks the sequence as sent even on a resend, unlike TRUE. It
                            // still reaches the error email below, so a partial export is both
                            // recorded and reported.
                            if (zoutStatusOk.equalsIgnoreCase("PARTIAL")) {
                                ZenveRelQBWebIntegrator.this.core.updateSequenceSentToAccounting(request.till,
                                        request.sequence, true);
                                if (ZenveRelQBWebIntegrator.this.liveAccounting && !request.isResend) {
                                    voidLiveAccountingInvoice(request);
                                }
                            }
                            try {
                                if (ZenveRelQBWebIntegrator.this.debug) {
                                    Utility.writeXml(ZenveRelQBWebIntegrator.this.zenverelPath
                                            + "last-zout-error-response.xml", response);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ZenveRelQBWebIntegrator.this.sendEmail("EXPORT_SALES_ERROR", response);
                        }
                    } else {
                        if (action.equals("TxnVoid")) {
                            ZenveRelQBWebIntegrator.this.core.input("Live accounting invoice for till "
                                    + liveInvoiceInfo.till + " sequence " + liveInvoiceInfo.sequence
                                    + " voided in QuickBooks.");
                            // The table key is the till name with the sequence appended as text.
                            // For example, till "T1" with sequence 12 gives "T112".
                            ZenveRelQBWebIntegrator.this.liveInvoiceInfoHashtable.remove(liveInvoiceInfo.till
                                    + liveInvoiceInfo.sequence);
                            ZenveRelQBWebIntegrator.this.saveLiveInvoicesInfo();
                            return;
                        }
                        if (action.equals("ClassQuery")) {
                            // Department entries are merged into the existing table, while the
                            // accounts, other names and sales tax items below replace their lists
                            // outright.
                            ZenveRelQBWebIntegrator.this.qbHandler.glDepartments.putAll(ZenveRelQBWebIntegrator.this.qbHandler.getGlDepartments(response));
                            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                            ZenveRelQBWebIntegrator.this.lastUpdatedTimestampsByAction.put(action, timestamp);
                            return;
                        }
                        if (action.equals("PriceLevelQuery")) {
                            ZenveRelQBWebIntegrator.this.qbHandler.parsePriceLevels(response);
                            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                            ZenveRelQBWebIntegrator.this.lastUpdatedTimestampsByAction.put(action, timestamp);
                            return;
                        }
                        if (action.equals("AccountQuery")) {
                            ZenveRelQBWebIntegrator.this.qbHandler.accounts = getQbAccounts(response);
                            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                            ZenveRelQBWebIntegrator.this.lastUpdatedTimestampsByAction.put(action, timestamp);
                            return;
                        }
                        if (action.equals("OtherNameQuery")) {
                            ZenveRelQBWebIntegrator.this.qbHandler.otherNames = getQbOtherNames(response);
                            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                            ZenveRelQBWebIntegrator.this.lastUpdatedTimestampsByAction.put(action, timestamp);
                            return;
                        }
                        if (action.equals("ItemSalesTaxQuery")) {
                            ZenveRelQBWebIntegrator.this.qbHandler.itemSalesTaxList = getQbItemSalesTax(response);
                            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                            ZenveRelQBWebIntegrator.this.lastUpdatedTimestampsByAction.put(action, timestamp);
                            return;
                        }
                        if (action.equals("ListDeletedQuery")) {
                            handleDeletedObjects(response);
                            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                            ZenveRelQBWebIntegrator.this.lastUpdatedTimestampsByAction.put(action, timestamp);
                            return;
                        }
                        if (action.equals("PurchaseOrderQuery")) {
                            ZenveRelQBWebIntegrator.this.qbHandler.getPoReferenceList(response);
                            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                            ZenveRelQBWebIntegrator.this.lastUpdatedTimestampsByAction.put(action, timestamp);
                            return;
                        }
                        if (action.equals("ItemPaymentQuery")) {
                            ZenveRelQBWebIntegrator.this.qbHandler.getSitePaymentItems(response);
                            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                            ZenveRelQBWebIntegrator.this.lastUpdatedTimestampsByAction.put(action, timestamp);
                            return;
                        }
                        if (action.equals("PayrollItemWageQuery")) {
                            ZenveRelQBWebIntegrator.this.qbHandler.getPayrollItems(response);
                            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                            ZenveRelQBWebIntegrator.this.lastUpdatedTimestampsByAction.put(action, timestamp);
                            return;
                        }
                        // index is shared: it counts receiving sessions, counts sites, or holds
                        // the iterator's remaining count, depending on the action.
                        boolean isTimeTrackingAdd = action.equals("TimeTrackingAdd");
                        int index = 0;
                        if (isTimeTrackingAdd) {
                            PayPeriodInfo payPeriodInfo = ZenveRelQBWebIntegrator.this.core.getPayPeriodInfo();
                            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                            // start of the pay period: period end minus its duration in days
                            long periodStart = payPeriodInfo.periodEnd.getTime() - payPeriodInfo.periodDuration * 86400000L;
                            List employeesWithOpenDetailFromTimeRange = ZenveRelQBWebIntegrator.this.core.getEmployeesWithOpenDetailFromTimeRange(new Timestamp(periodStart),
                                    payPeriodInfo.periodEnd);
                            int employeeCount = employeesWithOpenDetailFromTimeRange.size();
                            for (int employeeIndex = 0; employeeIndex < employeeCount; employeeIndex++) {
                                Employee employee = (Employee) employeesWithOpenDetailFromTimeRange.get(employeeIndex);
                                int timeCount = employee.times.size();
                                for (int timeIndex = 0; timeIndex < timeCount; timeIndex++) {
                                    TimeDetail detail = (TimeDetail) employee.times.get(timeIndex);
                                    // mark completed, not yet sent time details within the pay period as sent
                                    if (detail.in != null && detail.out != null && !detail.canceled
                                            && detail.out.getTime() <= payPeriodInfo.periodEnd.getTime()
                                            && detail.out.getTime() >= periodStart && detail.sent.getTime() < 60000L) {
                                        detail.sent = timestamp;
                                        ZenveRelQBWebIntegrator.this.core.updateEmployeeTime(employee.accountingId,
                                                detail);
                                    }
                                }
                            }
                        } else {
                            if (action.equals("InventoryAdjustmentAdd")) {
                                // The adjustment is marked sent and saved, then handling returns
                                // without setting completedPercent.
                                request.adjustmentSession.setSentToAccounting();
                                ZenveRelQBWebIntegrator.this.core.updateAdjustmentSession(request.adjustmentSession);
                                return;
                            }
                            if (action.equals("ItemReceiptAdd")) {
                                int size = request.receivingSessions.size();
                                for (; index < size; index++) {
                                    ReceivingSession session = (ReceivingSession) request.receivingSessions.get(index);
                                    session.setSentToAccounting();
                                    ZenveRelQBWebIntegrator.this.core.updateReceivingSession(session);
                                }
                            } else if (action.equals("InventorySiteQuery")) {
                                // The site table is replaced on every query, so sites that
                                // QuickBooks dropped or deactivated disappear. Only active sites
                                // are kept, with the name as both key and value.
                                ZenveRelQBWebIntegrator.this.qbHandler.sitesHashtable = new Hashtable<>();
                                Vector elementList = Utility.getElementList("InventorySiteRet", response);
                                int size = elementList.size();
                                for (; index < size; index++) {
                                    String siteXml = (String) elementList.get(index);
                                    String name = Utility.getElement("Name", siteXml);
                                    if (Utility.getBooleanElement("IsActive", siteXml)) {
                                        ZenveRelQBWebIntegrator.this.qbHandler.sitesHashtable.put(name, name);
                                    }
                                }
                            } else {
                                Hashtable hashtable = new Hashtable<>();
                                Utility.getElement(request.action + "Rs", response, hashtable);
                                // The attribute value arrives with its quotes. They are stripped
                                // before parsing, and a non-numeric value throws
                                // NumberFormatException. Without the attribute, index stays 0 and
                                // the query counts as finished.
                                if (hashtable.containsKey("iteratorRemainingCount")) {
                                    index = new Integer(((String) hashtable.get("iteratorRemainingCount"))
                                            .replaceAll("\"", ""));
                                }
                                // The remaining count from the first page is recorded as the total
                                // that later progress is measured against.
                                if (request.requestId == 1) {
                                    request.totalItemsCount = index;
                                }
                                // more records remain: continue the iterator with the next request
                                if (index > 0) {
                                    // The next request continues the same QuickBooks iterator
                                    // using the ID returned with this page.
                                    request.iterator = "Continue";
                                    request.iteratorId = ((String) hashtable.get("iteratorID")).replaceAll("\"", "");
                                    // Progress is only reported from the third request on. Earlier
                                    // pages leave completedPercent as it was until the iterator
                                    // ends.
                                    if (request.requestId > 2) {
                                        request.setCompletedPercent(index);
                                    }
                                    request.requestId++;
                                } else {
                                    request.iterator = "";
                                    request.completedPercent = 100;
                                }
                                // The page type is detected from the translated response, and that
                                // same text is handed to the parser. Items and customers record
                                // their update time only on the last page. Employees never record
                                // one.
                                String translated = Utility.translateSpecial(response);
                                if (!Utility.getElement("ItemQueryRs", translated).isEmpty()) {
                                    ZenveRelQBWebIntegrator.this.qbHandler.getItems(translated);
                                    if (request.completedPercent == 100) {
                                        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                                        ZenveRelQBWebIntegrator.this.lastUpdatedTimestampsByAction.put(action,
                                                timestamp);
                                        ZenveRelQBWebIntegrator.this.saveLiveInvoicesInfo();
                                        return;
                                    }
                                } else if (!Utility.getElement("CustomerQueryRs", translated).isEmpty()) {
                                    ZenveRelQBWebIntegrator.this.qbHandler.getCustomersDirect(translated);
                                    if (request.completedPercent == 100) {
                                        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                                        ZenveRelQBWebIntegrator.this.lastUpdatedTimestampsByAction.put(action,
                                                timestamp);
                                        ZenveRelQBWebIntegrator.this.saveLiveInvoicesInfo();
                                        return;
                                    }
                                } else if (!Utility.getElement("EmployeeQueryRs", translated).isEmpty()) {
                                    ZenveRelQBWebIntegrator.this.qbHandler.getEmployees(translated);
                                }
                            }
                        }
                    }
                    return;
                }
                // Successful invoice add or edit: keep the new EditSequence and TxnID for the next
                // InvoiceMod. Stamp the covered transactions before saving, because
                // updateLiveAccountingTimeStamp also clears the cached line items.
                ZenveRelQBWebIntegrator.this.core.input("Live accounting invoice for till " + liveInvoiceInfo.till
                        + " sequence " + liveInvoiceInfo.sequence + " updated in QuickBooks.");
                liveInvoiceInfo.editSequence = Utility.getElement("EditSequence", response);
                liveInvoiceInfo.txnId = Utility.getElement("TxnID", response);
                updateLiveAccountingTimeStamp(request);
                ZenveRelQBWebIntegrator.this.saveLiveInvoicesInfo();
                ZenveRelQBWebIntegrator.this.qbHandler.getItems(response);
            }

            // Queues void requests for the live accounting invoices covered by an exported z-out.
            void voidLiveAccountingInvoice(WebConnectorRequest request) {
                // A master z-out holds transactions from several original tills. handledTills
                // makes sure each original till is looked up only once. A void is queued only when
                // that till has a stored invoice with a TxnID, keyed by its name plus nextSequence
                // + 1.
                if (request.till.equalsIgnoreCase("master")) {
                    TransactionReportOptions options = new TransactionReportOptions();
                    Reset reset = new Reset();
                    reset.sequence = request.sequence;
                    reset.till = request.till;
                    options.reset = reset;
                    Vector transactionData = ZenveRelQBWebIntegrator.this.core.getTransactionData(options);
                    // Filled only during this loop and used to skip tills already handled.
                    Hashtable handledTills = new Hashtable<>();
                    int size = transactionData.size();
                    for (int i = 0; i < size; i++) {
                        Transaction transaction = (Transaction) transactionData.get(i);
                        if (handledTills.get(transaction.originalTill) == null) {
                            handledTills.put(transaction.originalTill, transaction.originalTill);
                            Till tillByName = ZenveRelQBWebIntegrator.this.core.getTillByName(transaction.originalTill);
                            LiveInvoiceInfo info = (LiveInvoiceInfo) ZenveRelQBWebIntegrator.this.liveInvoiceInfoHashtable.get(tillByName.name
                                    + (tillByName.nextSequence + 1));
                            // An invoice without a TxnID was never created in QuickBooks, so there
                            // is nothing to void.
                            if (info != null && !info.txnId.isEmpty()) {
                                WebConnectorRequest voidRequest = new WebConnectorRequest("TxnVoid");
                                voidRequest.liveInvoiceInfo = info;
                                ZenveRelQBWebIntegrator.this.requestQueue.add(voidRequest);
                            }
                        }
                    }
                    return;
                }
                // For any other till the void request is queued with whatever
                // getLiveAccountingInfo returns, with no check for a missing invoice or an empty
                // TxnID.
                WebConnectorRequest voidRequest = new WebConnectorRequest("TxnVoid");
                voidRequest.liveInvoiceInfo = ZenveRelQBWebIntegrator.this.getLiveAccountingInfo(request.till,
                        request.sequence);
                ZenveRelQBWebIntegrator.this.requestQueue.add(voidRequest);
            }

            // Stamps each transaction of the invoice's line items once, then releases the line items.
            void updateLiveAccountingTimeStamp(WebConnectorRequest request) {
                LiveInvoiceInfo liveInvoiceInfo = request.liveInvoiceInfo;
                Date date = new Date();
                Timestamp timestamp = new Timestamp(date.getTime());
                int size = liveInvoiceInfo.lineItems.size();
                // Starting at -1 forces a stamp for the first item. Later items stamp only when
                // the transaction changes. getLineItems adds items grouped by transaction, so each
                // transaction is stamped once.
                int lastTransaction = -1;
                for (int i = 0; i < size; i++) {
                    LineItem item = (LineItem) liveInvoiceInfo.lineItems.get(i);
                    if (lastTransaction != item.transaction) {
                        ZenveRelQBWebIntegrator.this.core.updateLiveAccountingTimeStamp(item.transaction, timestamp);
                    }
                    lastTransaction = item.transaction;
                }
                // Clearing the list means the next InvoiceAdd or InvoiceMod has to rebuild it
                // through getLineItems.
                liveInvoiceInfo.lineItems = null;
            }

            // Collects the line items of the till's current (not yet reset) transactions.
            void getLineItems(WebConnectorRequest request) {
                TransactionReportOptions options = new TransactionReportOptions();
                Reset reset = new Reset();
                reset.sequence = 0;
                reset.till = request.till;
                options.reset = reset;
                Vector transactionData = ZenveRelQBWebIntegrator.this.core.getTransactionData(options);
                // Replaces any earlier list, so each invoice build starts from the current
                // transactions only.
                request.liveInvoiceInfo.lineItems = new ArrayList<>();
                int size = transactionData.size();
                for (int i = 0; i < size; i++) {
                    Transaction transaction = (Transaction) transactionData.get(i);
                    int itemCount = transaction.lineItems.size();
                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                        LineItem item = (LineItem) transaction.lineItems.get(itemIndex);
                        request.liveInvoiceInfo.lineItems.add(item);
                    }
                }
            }

            /**
             * Builds the qbXML text for the request's action and keeps it on the request as well
             * as returning it.
             */
            String getQBXML(WebConnectorRequest request) {
                String action = request.action;
                int sequence = request.sequence;
                String till = request.till;
                LiveInvoiceInfo liveInvoiceInfo = request.liveInvoiceInfo;
                String qbXML;
                if (action.equals("CustomerQuery")) {
                    qbXML = getCustomersQBXML(request);
                } else if (action.equals("ItemQuery")) {
                    qbXML = getItemsQBXML(request);
                } else if (action.equals("SalesReceiptAdd")) {
                    qbXML = ZenveRelQBWebIntegrator.this.qbHandler.exportSales(sequence, till,
                            ZenveRelQBWebIntegrator.this.siteName);
                } else if (action.equals("EmployeeQuery")) {
                    qbXML = getEmployeesQBXML();
                } else if (action.equals("TimeTrackingAdd")) {
                    qbXML = ZenveRelQBWebIntegrator.this.qbHandler.exportEmployeeTimes(ZenveRelQBWebIntegrator.this.siteName);
                } else if (!action.equals("InvoiceMod") && !action.equals("InvoiceAdd")) {
                    if (action.equals("InvoiceQuery")) {
                        qbXML = getLiveAccountingInvoice(request);
                    } else if (action.equals("TxnVoid")) {
                        qbXML = voidLiveAcountingInvoice(request);
                    } else if (action.equals("ListDeletedQuery")) {
                        qbXML = getListDeletedObjectsQBXML(request);
                    } else if (action.equals("ItemInventoryAdd")) {
                        qbXML = ZenveRelQBWebIntegrator.this.qbHandler.getNewItemsQBXML();
                    } else if (action.equals("PurchaseOrderQuery")) {
                        qbXML = getPurchaseOrderQBXML(request);
                    } else if (action.equals("ItemReceiptAdd")) {
                        qbXML = ZenveRelQBWebIntegrator.this.qbHandler.exportInventoryReceipts(request.receivingSessions);
                    } else if (action.equals("InventoryAdjustmentAdd")) {
                        qbXML = ZenveRelQBWebIntegrator.this.qbHandler.exportInventoryAdjustments(request.adjustmentSession);
                    } else {
                        qbXML = getGeneralQuery(request);
                    }
                } else {
                    // Line items are reloaded on every invoice build. With no items the request
                    // gets empty XML, and hasNewOrders is cleared either way.
                    getLineItems(request);
                    if (liveInvoiceInfo.lineItems != null && liveInvoiceInfo.lineItems.size() > 0) {
                        // no transaction id yet: the invoice has to be created instead of edited
                        if (liveInvoiceInfo.txnId.isEmpty()) {
                            // Concatenating with "" makes the result a String whatever
                            // createLiveInvoice returns.
                            qbXML = "" + createLiveInvoice(request);
                            // The action is rewritten so the response is handled as an add and its
                            // TxnID is stored for later edits.
                            request.action = "InvoiceAdd";
                        } else {
                            qbXML = "" + editLiveInvoice(request);
                        }
                    } else {
                        qbXML = "";
                    }
                    ZenveRelQBWebIntegrator.this.hasNewOrders = false;
                }
                request.qbXML = qbXML;
                return qbXML;
            }

            /**
             * Purchase order query at qbXML 8.0, with the date range wrapped in
             * ModifiedDateRangeFilter. When deleted records are wanted and a date range is set, a
             * ListDeletedQuery is appended in the same message set. Its ListDelType is the action
             * without "Query", so "PurchaseOrderQuery" gives "PurchaseOrder".
             */
            String getPurchaseOrderQBXML(WebConnectorRequest request) {
                // continueOnError lets the deleted-records request run even when the main query
                // fails.
                String header = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<?qbxml version=\"8.0\"?>\n<QBXML>\n   <QBXMLMsgsRq onError=\"continueOnError\">\n       <"
                        + request.action + "Rq>\n";
                String query = (request.filterDateRange()
                        ? header + "     <ModifiedDateRangeFilter>\n          <FromModifiedDate>" + request.getFromDate()
                        + "</FromModifiedDate>\n          <ToModifiedDate>" + request.getToDate()
                        + "</ToModifiedDate>\n     </ModifiedDateRangeFilter>\n" : header) + "       </" + request.action
                        + "Rq>\n";
                return (request.getDeleted && request.filterDateRange()
                        ? query + "  <ListDeletedQueryRq>\n     <ListDelType>" + request.action.replace("Query", "")
                        + "</ListDelType>\n     <DeletedDateRangeFilter>\n        <FromDeletedDate>"
                        + request.getFromDate() + "</FromDeletedDate>\n        <ToDeletedDate>" + request.getToDate()
                        + "</ToDeletedDate>\n     </DeletedDateRangeFilter>\n  </ListDeletedQueryRq>\n" : query)
                        + "   </QBXMLMsgsRq>\n</QBXML>";
            }

            /**
             * Generic query for any other action at qbXML 10.0, with FromModifiedDate and
             * ToModifiedDate placed directly in the request. The deleted-records part follows the
             * same rule as the purchase order query.
             */
            String getGeneralQuery(WebConnectorRequest request) {
                String header = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<?qbxml version=\"10.0\"?>\n<QBXML>\n   <QBXMLMsgsRq onError=\"continueOnError\">\n       <"
                        + request.action + "Rq>\n";
                String query = (request.filterDateRange()
                        ? header + "     <FromModifiedDate>" + request.getFromDate()
                        + "</FromModifiedDate>\n     <ToModifiedDate>" + request.getToDate() + "</ToModifiedDate>\n" : header)
                        + "       </" + request.action + "Rq>\n";
                return (request.getDeleted && request.filterDateRange()
                        ? query + "  <ListDeletedQueryRq>\n     <ListDelType>" + request.action.replace("Query", "")
                        + "</ListDelType>\n     <DeletedDateRangeFilter>\n        <FromDeletedDate>"
                        + request.getFromDate() + "</FromDeletedDate>\n        <ToDeletedDate>" + request.getToDate()
                        + "</ToDeletedDate>\n     </DeletedDateRangeFilter>\n  </ListDeletedQueryRq>\n" : query)
                        + "   </QBXMLMsgsRq>\n</QBXML>";
            }
		}

    }

	class LiveInvoiceInfo {
		String txnId;
		String editSequence;
		int sequence;
		String till;
		ArrayList lineItems;
		
		/**
		 * Neither constructor sets lineItems. It must be assigned before createLiveInvoice or
		 * editLiveInvoice reads it.
		 */
		LiveInvoiceInfo(String till, int sequence) {
			this.txnId = "";
			this.till = till;
			this.sequence = sequence;
		}
		
		/**
		 * Sequence is taken from the XML, overriding the default of 1.
		 */
		LiveInvoiceInfo(String xml) {
			this.txnId = "";
			this.sequence = 1;
			this.till = Utility.getElement("Till", xml);
			this.txnId = Utility.getElement("TxnId", xml);
			this.editSequence = Utility.getElement("EditSequence", xml);
			this.sequence = Utility.getIntElement("Sequence", xml);
		}
		
		String getRefNumber() {
			// Joins till and sequence with no separator, e.g. till "T1" and sequence 42 give
			// "T142".
			return till + sequence;
		}
		
		/**
		 * The element names here must match the ones the XML constructor reads back: TxnId,
		 * EditSequence, Sequence and Till.
		 */
		String toXML() {
			String xml;
			xml = "        <LiveInvoiceInfo>\r\n";
			xml += "            <TxnId>" + txnId + "</TxnId>\r\n";
			xml += "            <EditSequence>" + editSequence + "</EditSequence>\r\n";
			xml += "            <Sequence>" + sequence + "</Sequence>\r\n";
			xml += "            <Till>" + till + "</Till>\r\n";
			xml += "        </LiveInvoiceInfo>\r\n";
			
			return xml;
		}
		
	}

	class ResponseStatus {
		public String requestID = "";
		/**
		 * -1 means no status code was parsed. With an empty or null response, statusOk stays
		 * false.
		 */
		public int statusCode = -1;
		public String statusSeverity = "";
		public String statusMessage = "";
		public String additionalInfo = "";
		public boolean statusOk = false;
		private Hashtable<String, String> params;
		
		public ResponseStatus(String response, String requestType) {
			params = new Hashtable<>();
			
			if(response != null && !response.isEmpty()) {
				String statusElement = requestType + "Rs";
				Vector allResponseStatus = getElementListWithParent(statusElement, response, new Vector());
				int size = allResponseStatus.size();
				for(int i = 0; i < size; i++) 					 {
					String statusData = (String) allResponseStatus.get(i);
					Utility.getElement(statusElement, statusData, params);
					requestID = getParam("requestID");
					
					try {
						String statusCodeStr = getParam("statusCode");
						if(!statusCodeStr.isEmpty())
							statusCode = Integer.valueOf(statusCodeStr);
					} catch (NumberFormatException n) {
						output(requestType, "Error", "", "Could not parse qb response status code. " + n.getMessage(), n);
					}
					
					statusSeverity = getParam("statusSeverity");	
					statusMessage = getParam("statusMessage");	
					
					// Codes above 500 or below 0 fail, except for InvoiceQuery, which is always
					// treated as OK. A code of exactly 500 passes here but still triggers the dump
					// below.
					if((statusCode > 500 || statusCode < 0) && !requestType.equals("InvoiceQuery")) {
						statusOk = false;
					} else {
						statusOk = true;
					}
					
					// Stops at the first failing status, so the fields describe that status. If
					// none fails, they describe the last one.
					if(!statusOk)
						break;
				}				
			}			
			
			// zenverelPath is joined to the file name directly, so it must end with a path
			// separator.
			if(statusCode >= 500) {
				try {
					Utility.writeXml(zenverelPath + "qbXML-last-error-response.xml", response);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		private String getParam(String key) {				
			String val = params.get(key);
			if(val != null) {
				// Strips the quotes around attribute values before unescaping.
				val = val.replaceAll("\"", "");
				return removeExcapeChars(val);
			} else {
				return "";
			}
		}
		
		@Override
		public String toString() {
			return "statusCode: " + statusCode + " statusSeverity: " + statusSeverity + " statusMessage: " + statusMessage;
		}
		
	}
}
