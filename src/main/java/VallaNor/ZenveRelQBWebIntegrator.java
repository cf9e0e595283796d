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
}
