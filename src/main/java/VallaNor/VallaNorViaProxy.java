/*
 * Connects the point-of-sale server core to an accounting adapter: XML request and data files are
 * written under external storage and their text is sent over a TCP socket to a file proxy. Exports
 * turn core data into XML, write it, then send a request naming the import to run. Imports send an
 * export request, then a watcher thread polls the proxy with GET_RESULT every three seconds,
 * writes the returned data locally, parses it and saves it. The importing flags and the
 * ApRequest.xml marker block a second import while one is pending; initialize must run first.
 */
package VallaNor;

import QuasaRen.AdjustmentSession;
import QuasaRen.InventoryItem;
import QuasaRen.ReceivingSession;
import QuasaRen.Vendor;

import MilaRa.VallaNorBase;
import MilaRa.RegionalDecimalFormat;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import QuameNix.EmployeeTimeCalculator;

import MelneTro.Employee;
import MelneTro.PayPeriodInfo;
import MelneTro.TimeDetail;

import ObroTro.XmlARCustomers;
import ObroTro.XmlCustomer;
import ObroTro.XmlEmployee;
import ObroTro.XmlEmployeeTime;
import ObroTro.XmlEmployeeTimes;
import ObroTro.XmlInventory;
import ObroTro.XmlInventoryAdjustment;
import ObroTro.XmlInventoryAdjustments;
import ObroTro.XmlInventoryItem;
import ObroTro.XmlInventoryReceipts;
import ObroTro.XmlInvoice;
import ObroTro.XmlInvoices;
import ObroTro.XmlLineItem;
import ObroTro.XmlPrEmployeeTimes;
import ObroTro.XmlPrEmployees;
import ObroTro.XmlReceiptItem;
import ObroTro.XmlReceiptList;
import ObroTro.XmlRequest;
import ObroTro.XmlSales;
import ObroTro.XmlTax;
import ObroTro.XmlTender;
import ObroTro.XmlTendering;

import QuasaLix.CompanySetupInfo;
import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.POSDataContainer;
import QuasaLix.Taxes;
import QuasaLix.Tender;
import QuasaLix.Transaction;
import QuasaLix.UnitOfMeasure;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.SocketFactory;

/**
 * One instance serves every integrator call. The three importing flags are read and written both
 * by the calling thread and by the watcher threads it starts; together with the request file they
 * tie a request to its result.
 */
public class VallaNorViaProxy implements ServerObject, VallaNorBase {

    /**
     * Absolute folder for every local file this class writes, set by initialize and
     * updateParameters. Each local path below is this value plus a name that starts with a slash,
     * such as "/ApRequest.xml".
     */
    private String integrationPath;
    /**
     * Set by initialize and null before it; nearly every method calls through it, so no other
     * method may run first.
     */
    ServerCore core = null;
    private String siteName;
    private String serialNumber;
    /**
     * When false, updateInventory copies the prices of items the core already holds instead of
     * taking the file's prices; items the core lacks still get the file's prices.
     */
    private boolean itemPriceUpdate;
    /**
     * Chooses the EXPORT_ITEMS_CHANGED action over EXPORT_ITEMS in requestInventory. Only
     * initialize reads its parameter.
     */
    private boolean importChangedItemsOnly;
    /**
     * Makes updateInventory skip item codes longer than 20 characters. The parameter readers only
     * ever set it to true, so a later "false" leaves it on.
     */
    private boolean skipItemsOver20 = false;
    private int statusLogLimit = 1;
    /**
     * Created at the end of initialize with the ActionLogLimit value; receives Started, Status,
     * Completed and Failed entries for each import kind.
     */
    private IntegratorStatusLogger statusLogger;
    private VallaNorLogger logger;
    /**
     * Set true when an import request starts and cleared when its watcher finishes, on a failed
     * send or parse, at the four-hour limits, on a stale request file, and by importReset. Each
     * import entry point refuses to start while its flag is true, and each watcher loop runs only
     * while it stays true.
     */
    private boolean importingInventory = false;
    private boolean importingCustomers = false;
    private boolean importingEmployees = false;
    /**
     * Handed to core.updateEmployees after an employee import; set by importEmployees(boolean)
     * before the request is sent.
     */
    private boolean resetPayTypes = false;
    /**
     * Proxy address and socket read timeout in milliseconds. The parameter readers only replace
     * the host with non-empty text, so it is never null or empty and the proxy branches below
     * always run.
     */
    private int fileProxyPort = 9375;
    private String fileProxyHost = "127.0.0.1";  /* could be a hostname instead */
    private int timeout = 5000;
    /**
     * When true, updateCustomers does not copy the imported balance into each customer.
     */
    private boolean disableCustomerBalance = false;
    /**
     * Formats the version reported by the core; getApVersion uses it for the logger lookup and for
     * the version in every XmlRequest.
     */
    private final RegionalDecimalFormat decimal = new RegionalDecimalFormat("00.###");

    /**
     * Does nothing; every field that needs the core or the parameters is filled by initialize.
     */
    public VallaNorViaProxy() {
    }

    /**
     * Reads settings from the parameter table, where each missing, empty or unparsable value falls
     * back to a default. The core is stored before anything else because getApVersion, used for
     * the logger lookup, reads it. Registration as the core's integrator handler depends on the
     * license check, and the status logger is built last.
     */
    @Override
    public void initialize(ServerCore core, Hashtable params) {
        this.core = core;
        logger = VallaNorLogger.getInstance(getApVersion());
        pause(500);

        // ItemUpdate (as the back office writes it), else itemUpdate. A missing or empty value keeps
        // price updates on. Any other value goes through Boolean.parseBoolean, so only "true", in
        // any case, keeps them on.
        String updateStr = ((String) params.get("ItemUpdate"));
        if (updateStr == null || updateStr.length() == 0) {
            updateStr = ((String) params.get("itemUpdate"));
        }
        if (updateStr == null || (updateStr != null && updateStr.length() == 0)) {
            itemPriceUpdate = true;
        } else {
            itemPriceUpdate = Boolean.parseBoolean(updateStr);
        }
        // The folder comes from the first non-empty key among integrationPath, IntegrationPath,
        // AdapterFolder and AdapterPath, else "/zenverel". It is always placed under external
        // storage.
        this.integrationPath = ((String) params.get("integrationPath"));
        if (this.integrationPath == null || (this.integrationPath != null && this.integrationPath.length() == 0)) {
            this.integrationPath = ((String) params.get("IntegrationPath"));
        }
        if (this.integrationPath == null || (this.integrationPath != null && this.integrationPath.length() == 0)) {
            this.integrationPath = ((String) params.get("AdapterFolder"));
        }
        if (this.integrationPath == null || (this.integrationPath != null && this.integrationPath.length() == 0)) {
            this.integrationPath = ((String) params.get("AdapterPath"));
        }
        if (this.integrationPath == null || (this.integrationPath != null && this.integrationPath.length() == 0)) {
            this.integrationPath = "/zenverel";
        }

        // The value is joined with one more slash, so a value that already starts with one, such
        // as the default, gives a doubled slash, which the file system reads as a single
        // separator.
        this.integrationPath = Environment.getExternalStorageDirectory() + "/" + this.integrationPath;
        
        // Only "true", in any case, turns on this option and the next one; any other value leaves
        // them as they were.
        String skipItemsOver20Val = ((String) params.get("SkipItemsOver20"));
        if (skipItemsOver20Val != null && skipItemsOver20Val.equalsIgnoreCase("true")) {
            skipItemsOver20 = true;
        }
        String importChangedItemsOnlyStr = (String) params.get("ImportChangedItemsOnly");
        if (importChangedItemsOnlyStr != null && importChangedItemsOnlyStr.equalsIgnoreCase("true")) {
            importChangedItemsOnly = true;
        }
        
        // An unparsable port resets to 9375 rather than keeping an earlier value; for example
        // "93x5" gives 9375.
        String portStr = ((String) params.get("FileProxyPort"));
        if (portStr != null && !portStr.isEmpty()) {
            try {
                this.fileProxyPort = Integer.parseInt(portStr);
            } catch (Exception ex) {
                this.fileProxyPort = 9375;
            }
        }
        // An empty or missing host keeps the current one, which starts as the loopback address.
        String proxyHostStr = ((String) params.get("FileProxyHost"));
        if (proxyHostStr != null && !proxyHostStr.isEmpty()) {
            this.fileProxyHost = proxyHostStr;
        }
        // Boolean.parseBoolean gives true only for "true" in any case; "yes" or "1" give false.
        String disableCustomerBalanceStr = (String) params.get("DisableCustomerBalance");
        if (disableCustomerBalanceStr != null && !disableCustomerBalanceStr.isEmpty()) {
            try {
                disableCustomerBalance = Boolean.parseBoolean(disableCustomerBalanceStr);
            } catch (Exception ex) {
                disableCustomerBalance = false;
            }
        }

        // This object is registered as the core's integrator handler, and the start message
        // printed, only when the core reports a license for AccountingIntegration.
        siteName = core.getSiteName();
        serialNumber = core.getSerialNumber();
        if (isNoAccounting() == false) {
            core.setIntegratorHandler(this);
            core.input("\nVallaNorViaProxy started...\n");
        }
        // A missing or unparsable ActionLogLimit leaves 1; an empty string also fails to parse and
        // leaves 1, while negative numbers pass through unchanged.
        String statusLogLimitStr = ((String) params.get("ActionLogLimit"));
        int statusLogLimitInt = 1;
        if (statusLogLimitStr != null) {
            try {
                statusLogLimitInt = Integer.valueOf(statusLogLimitStr).intValue();
            } catch (Exception ex) {
                /* invalid ActionLogLimit, defaulting to 1 */
            }
        }
        // Applied as the read timeout of every proxy socket; unparsable text resets it to 5000 ms.
        String timeoutStr = (String) params.get("Timeout");
        if (timeoutStr != null && !timeoutStr.isEmpty()) {
            try {
                this.timeout = Integer.parseInt(timeoutStr);
            } catch (Exception ex) {
                this.timeout = 5000;
            }
        }
        // statusLogger stays null until here, so nothing that logs status may run before
        // initialize returns.
        statusLogger = new IntegratorStatusLogger(core, statusLogLimitInt);
    }

    /**
     * Re-reads only ItemUpdate (else itemUpdate), the folder, SkipItemsOver20, FileProxyPort and
     * FileProxyHost. ImportChangedItemsOnly, DisableCustomerBalance, Timeout and ActionLogLimit keep
     * their values from initialize.
     */
    @Override
    public void updateParameters(Hashtable params) {
        String updateStr = (String) params.get("ItemUpdate");
        if (updateStr == null || updateStr.length() == 0) {
            updateStr = (String) params.get("itemUpdate");
        }
        if (updateStr == null || (updateStr != null && updateStr.length() == 0)) {
            itemPriceUpdate = true;
        } else {
            itemPriceUpdate = Boolean.parseBoolean(updateStr);
        }
        this.integrationPath = ((String) params.get("integrationPath"));
        if (this.integrationPath == null || (this.integrationPath != null && this.integrationPath.length() == 0)) {
            this.integrationPath = ((String) params.get("IntegrationPath"));
        }
        if (this.integrationPath == null || (this.integrationPath != null && this.integrationPath.length() == 0)) {
            this.integrationPath = ((String) params.get("AdapterFolder"));
        }
        if (this.integrationPath == null || (this.integrationPath != null && this.integrationPath.length() == 0)) {
            this.integrationPath = ((String) params.get("AdapterPath"));
        }
        if (this.integrationPath == null || (this.integrationPath != null && this.integrationPath.length() == 0)) {
            this.integrationPath = "/zenverel";
        }

        // The folder is rebuilt from the table on each call, so a table without any folder key
        // moves the folder back to the default rather than keeping the earlier folder.
        this.integrationPath = Environment.getExternalStorageDirectory() + "/" + this.integrationPath;

        String skipItemsOver20Val = ((String) params.get("SkipItemsOver20"));
        if (skipItemsOver20Val != null && skipItemsOver20Val.equalsIgnoreCase("true")) {
            skipItemsOver20 = true;
        }
        String portStr = ((String) params.get("FileProxyPort"));
        if (portStr != null && !portStr.isEmpty()) {
            try {
                this.fileProxyPort = Integer.parseInt(portStr);
            } catch (Exception ex) {
                this.fileProxyPort = 9375;
            }
        }
        String proxyHostStr = ((String) params.get("FileProxyHost"));
        if (proxyHostStr != null && !proxyHostStr.isEmpty()) {
            this.fileProxyHost = proxyHostStr;
        }
    }

    /**
     * Returns the core's version through the "00.###" pattern; the logger lookup and the version
     * of every request use this text.
     */
    private String getApVersion() {
        return decimal.format(core.getApVersion());
    }

    /**
     * Returns an empty key; no method in this class reads one.
     */
    @Override
    public String getEncryptKey() {
        return "";
    }

    /**
     * Returns a two-element array with both entries null, whatever realmId is.
     */
    @Override
    public String[] getIdAndSecret(String realmId) {
        return new String[2];
    }

    /**
     * Reports the DisableCustomerBalance setting; updateCustomers reads the same field to decide
     * whether balances are copied.
     */
    @Override
    public boolean isDisableCustomerBalance() {
        return disableCustomerBalance;
    }
    
    /**
     * Tries up to three times to open a socket to the proxy. The loop test uses a post-increment,
     * so attempts run with i at 0, 1 and 2 and the test fails at 3. Each failure logs the
     * exception, tells the core and sleeps 100 ms, so an unreachable proxy costs three attempts
     * and 300 ms of sleep before null is returned with a final message. A socket that opens gets
     * timeoutMillis as its read timeout.
     */
    public Socket getConnection(int timeoutMillis) throws Exception {
        Socket accountingAdapterSocket = null;
        int i = 0;
        int maxt = 3;
        while (accountingAdapterSocket == null && i++ < maxt) {
            try {
                SocketFactory socketFactory = SocketFactory.getDefault();
                accountingAdapterSocket = socketFactory.createSocket(fileProxyHost, fileProxyPort);
            } catch (Exception ex) {
                core.logText(ex.toString());
                core.input(core.getLiteral("Unable to create Socket for ApAdapterFileProxy"));
                accountingAdapterSocket = null;
            }
            if (accountingAdapterSocket != null) {
                accountingAdapterSocket.setSoTimeout(timeoutMillis);
                // Only prints a line; the socket is still returned and used.
                if (accountingAdapterSocket.isInputShutdown()) {
                    System.out.println("down");
                }
            }
            if (accountingAdapterSocket == null) {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    core.raiseException(ex);
                }
            }
        }
        if (accountingAdapterSocket == null) {
            core.input(core.getLiteral("Could not create Socket for ApAdapterFileProxy connection.") + " " + core.getLiteral("Please make sure the Accounting Adapter is Running"));
        }
        return accountingAdapterSocket;
    }
    
    /**
     * Opens a fresh socket for each message and hands it with the text to Utility.sendRequest.
     * Returns null when no socket could be opened or anything threw. The import requests read null
     * or an empty reply as a failed send, the watchers as no result yet, and the export requests
     * ignore the reply.
     */
    public String sendProxyRequest(String req) {
        String resp = null;
        Utility util = new Utility();
        try {
            Socket accountingAdapterSocket = getConnection(timeout);
            if (accountingAdapterSocket != null) {
                resp = util.sendRequest(accountingAdapterSocket, req);
            } else {
                core.input("Unable to connect to ApAdapterFileProxy");
            }
        } catch (Exception ex) {
            core.input("Unable to connect to ApAdapterFileProxy");
            core.logText(ex.toString());
        }
        return resp;
    }
    
    /**
     * Deletes the local ApRequest.xml, whose presence checkExistingRequest reads as a pending
     * request; any error is ignored.
     */
    public void removeRequestFile() {
        try {
            String requestFileName = "/ApRequest.xml";
            String filePath = integrationPath + requestFileName;
            File f = new File(filePath);
            if (f.exists()) {
                f.delete();
            }
        } catch (Exception ex) {
            /* we'll just continue */
        }
    }

    /**
     * Reports whether ApRequest.xml still exists, the marker of an unfinished request. Age is
     * counted in whole hours by integer division, so the file is removed only when that count
     * exceeds 3: at 3 h 59 min the count is 3 and it stays; at 4 h it is deleted and all three
     * importing flags are cleared. A found file is re-checked after 500 ms, so one removed within
     * that half second counts as no pending request.
     */
    @Override
    public boolean checkExistingRequest() {
        String requestFileName = "/ApRequest.xml";
        String filePath = integrationPath + requestFileName;
        File existingReq = new File(filePath);
        boolean requestPending = existingReq.exists();
        if (requestPending == true) {
            /* check if it has been there for 3 hours or it is older than 3 hrs */
            Date lastUpdate = new Date(existingReq.lastModified());
            Date now = new Date();
            long timeDiff = now.getTime() - lastUpdate.getTime();
            long hours = timeDiff / 3600000;
            if (hours > 3) {
                logger.log("ApRequest file older than 3 hours deleted");
                core.input("\nVallaNor - ApRequest file older than 3 hours deleted");
                existingReq.delete();
                importingInventory = false;
                importingCustomers = false;
                importingEmployees = false;
            }
            /* wait briefly, then check whether the request file is still there */
            pause(500);
            existingReq = new File(filePath);
            return existingReq.exists();
        }
        return requestPending;
    }
    
    /**
     * Writes each stack frame on its own line, then the message, to the VallaNor logger only;
     * nothing reaches the core's display.
     */
    public void handleException(Exception ex) {
        StackTraceElement[] stack = ex.getStackTrace();
        String msg = "";
        for (StackTraceElement element : stack) {
            msg += element + "\n";
        }
        msg += ex.getMessage() + "\n";
        logger.log(msg);
    }

    /**
     * True when the core lacks the AccountingIntegration license; initialize uses it to decide
     * whether to register as handler.
     */
    boolean isNoAccounting() {
        return !core.hasLicenseFor("AccountingIntegration");
    }

    /**
     * Refuses while a request file exists or an inventory import runs. Otherwise starts
     * ImportInventoryThread and returns true at once, so true means started, not finished; the
     * importing flag is set by that thread, inside requestInventory.
     */
    @Override
    public boolean importInventory() {
        if (this.checkExistingRequest()) {
            return false;
        }
        if (importingInventory) {
            return false;
        }
        ImportInventoryThread ii = new ImportInventoryThread();
        (ii).start();
        return true;
    }

    /**
     * Runs requestInventory off the caller's thread; the customer and employee imports instead
     * call their request methods on the caller's thread.
     */
    public class ImportInventoryThread extends Thread {

        @Override
        public void run() {
            requestInventory();
        }
    }

    /**
     * Writes an item export request, forwards it to the proxy and, if the flag is still set,
     * starts a watcher for ApItems.xml. The flag is set before any file work, so importInventory
     * refuses further calls from that point.
     */
    private void requestInventory() {
        System.out.println("requesting inventory");
        logger.log("Requesting inventory");
        statusLogger.log(core.getLiteral("ImportInventory"), "Started", core.getLiteral("Import Inventory Started"));
        importingInventory = true;
        XmlRequest req = new XmlRequest();
        try {
            req.setVersion(getApVersion());
            req.setSerialNumber(serialNumber);
            if (importChangedItemsOnly) {
                req.setAction("EXPORT_ITEMS_CHANGED");
            } else {
                req.setAction("EXPORT_ITEMS");
            }
            req.setSite(siteName);
            try {
                FileWriter writer;
                /* delete the reference, just in case it is old */
                String refileName = "/ApItems.xml";
                // Any ApItems.xml left from a previous run is deleted first, because the watcher
                // takes the file's existence as the arrival of the result and would otherwise
                // import the old file at once.
                String filePath = integrationPath + refileName;
                File reference = new File(filePath);
                if (reference.exists() == true) {
                    reference.delete();
                }
                String requestFileName = "/ApRequest.xml";
                filePath = integrationPath + requestFileName;
                // The request text goes into the marker file; the proxy block below reads it back
                // to build the message.
                writer = new FileWriter(filePath);
                writer.write(req.toXml());
                writer.close();
            } catch (IOException ex) {
                importingInventory = false;
                handleException(ex);
            }
        } catch (Exception ex) {
            importingInventory = false;
            handleException(ex);
        }
        
        // The request is wrapped in an ApRequest element together with the folder path and ended
        // with CRLF. No reply, or an empty one, clears the flag and the marker, so no watcher
        // starts. A Status containing OK removes the marker; any other status keeps it, the flag
        // stays set and the watcher still starts, while checkExistingRequest blocks new imports
        // until the marker goes.
        if (fileProxyHost != null && !fileProxyHost.isEmpty()) {
            String resultRequest = "<ApAdapterFileProxyRequest>";
            String requestFileName = "/ApRequest.xml";
            String filePath = integrationPath + requestFileName;
            resultRequest += "<ApRequest>" + Utility.getXml(filePath);
            resultRequest += "</ApRequest>";
            resultRequest += "<IntegrationPath>" + integrationPath + "</IntegrationPath>";
            resultRequest += "</ApAdapterFileProxyRequest>\r\n";
            String response = this.sendProxyRequest(resultRequest);
            if (response == null || response.isEmpty()) {
                importingInventory = false;
                removeRequestFile();
            } else {
                String status = Utility.getElement("Status", response);
                if (status.contains("OK")) {
                    removeRequestFile();
                }
            }
        }
        // The watcher starts only if neither a write error nor a failed send cleared the flag.
        if (importingInventory) {
            String fileName = "/ApItems.xml";
            String filePath = integrationPath + fileName;
            ImportInventoryWatch iiw = new ImportInventoryWatch(filePath);
            iiw.start();
        }
    }

    /**
     * Polls until the local items file exists or the import flag is cleared, then imports the file
     * and clears the flag.
     */
    public class ImportInventoryWatch extends Thread {

        String fileName;

        public ImportInventoryWatch(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public void run() {
            // Elapsed time is measured from here. Each pass sleeps 3 s, checks the age, asks the
            // proxy for ApItems.xml and writes any Data it returns to the local file, which ends
            // the loop at the next test. At four whole hours the flag is cleared; the request in
            // that same pass still goes out, but the import after the loop needs the flag set and
            // does not run.
            long startTime = System.currentTimeMillis();
            File f = new File(fileName);

            /* poll the proxy until the items file arrives or the import is stopped */
            while (f.exists() == false && importingInventory) {
                try {
                    logger.log("Sleeping ... ");
                    // An interrupted sleep clears the flag, so the loop ends after this pass.
                    Thread.currentThread().sleep(3000);
                } catch (Exception ex) {
                    importingInventory = false;
                    handleException(ex);
                }

                long difference = System.currentTimeMillis() - startTime;
                long diffHours = difference / (60 * 60 * 1000);
                if (diffHours > 3) {
                    logger.log("Import Item request taking longer than 3 hours, aborting...");
                    core.input("\nVallaNor - Import Item request taking longer than 3 hours, aborting...");
                    statusLogger.log(core.getLiteral("ImportInventory"), "Failed", core.getLiteral("Import Item request taking longer than 3 hours, aborting..."));
                    importingInventory = false;
                }
                if (fileProxyHost == null || fileProxyHost.isEmpty()) {
                    continue;
                }
                // GET_RESULT names the file without the folder or leading slash, unlike the local
                // path held in fileName.
                String resultRequest = "<ApAdapterFileProxyRequest>";
                String resultFileName = "ApItems.xml";
                resultRequest += "<action>GET_RESULT</action><ResultFileName>" + resultFileName + "</ResultFileName>";
                resultRequest += "</ApAdapterFileProxyRequest>\r\n";
                String response = sendProxyRequest(resultRequest);
                if (response != null && !response.isEmpty()) {
                    String fileData = Utility.getElement("Data", response);
                    if (fileData != null && !fileData.isEmpty()) {
                        try {
                            // A write failure or interrupted pause is swallowed, so the next pass
                            // asks again.
                            Utility.writeXml(fileName, fileData);
                            /* don't spin our wheels CPU cycles - allow ApAdapterFileProxy to catch up */
                            Thread.currentThread().sleep(1000);
                        } catch (Exception ex) {
                            /* can't sleep, we should try again */
                        }
                    }
                }
                f = new File(fileName);
            }

            // The flag is cleared only after the import returns, so importInventory keeps refusing
            // throughout parsing and saving.
            if (f.exists() && importingInventory == true) {
                importInventory(fileName);
                importingInventory = false;
            }
        }
    }

    /**
     * Replaces the site sent in every later request; initialize sets it from the core first.
     */
    @Override
    public void setSiteName(String name) {
        siteName = name;
    }

    /**
     * Builds one XML file of unsent clock entries for the given employees, marks those entries
     * sent in the core and asks the adapter to import them. For each employee with hours, entries
     * come from EmployeeTimeCalculator and are walked from the last list element to the first. The
     * file is written as TcTimes.xmx and renamed to TcTimes.xml, after any old TcTimes.xml is
     * deleted, only once the writer has closed. Always returns true.
     */
    @Override
    public boolean exportTimes(ArrayList empList) {
        logger.log("exporting employee times...");
        core.input("\nVallaNor - Export Employee Times");
        boolean noTimes = true;
        XmlPrEmployeeTimes xmlTimesAll = new XmlPrEmployeeTimes();
        ArrayList xmlEmployeeTimes = new ArrayList();
        ArrayList xmlTimes = new ArrayList();
        ArrayList sentTimes = new ArrayList();
        try {
            GregorianCalendar rightNow = new GregorianCalendar();
            PayPeriodInfo info = core.getPayPeriodInfo();
            Timestamp now = new Timestamp(rightNow.getTime().getTime());
            // Start of the pay period in epoch milliseconds: the end minus periodDuration days of
            // 86,400,000 ms each; a 14-day period starts 1,209,600,000 ms before its end.
            long periodStart = info.periodEnd.getTime() - info.periodDuration * 86400000;
            ArrayList breaks = core.getBreaks();
            EmployeeTimeCalculator etc = new EmployeeTimeCalculator();

            for (int i = 0, limit = empList.size(); i < limit; i++) {
                XmlEmployeeTimes xmlEmployeeTime = new XmlEmployeeTimes();
                xmlTimes = new ArrayList();
                Employee emp = (Employee) empList.get(i);
                /* overtime goes to the OT pay level, or else to the first pay level in use */
                int payLevel = -1;
                // The level for overtime entries is read from fields payLevel1 to payLevel20
                // through reflection. The first value containing "OT" wins; otherwise the index of
                // the first non-empty value is used, and with none the level stays -1. Employees
                // built by convertPrEmployeeToEmployee hold only "True" or "", so for them the
                // first level marked True is chosen, e.g. 3 when only payLevel3 is "True". A
                // missing field or null value throws and ends the whole export in the outer catch.
                int firstPayLevel = -1;
                for (int j = 1; j <= 20; j++) {
                    Field p = emp.getClass().getDeclaredField("payLevel" + j);
                    p.setAccessible(true);
                    String paylevelValue = (String) p.get(emp);
                    if (paylevelValue.contains("OT")) {
                        payLevel = j;
                        break;
                    }
                    if (firstPayLevel == -1 && !paylevelValue.isEmpty()) {
                        firstPayLevel = j;
                    }
                }
                if (payLevel == -1) {
                    payLevel = firstPayLevel;
                }
                // Employees with no current hours add nothing, but the loop still visits them.
                if (emp.currentHours > 0) {
                    ArrayList timeList = etc.getPaidTimeAndOvertime(emp, info, breaks);
                    long weeklyOvertime = 0;
                    for (int j = timeList.size(); j > 0; j--) {
                        TimeDetail currentTime = (TimeDetail) timeList.get(j - 1);
                        // An entry counts only when it has both clock times, is not canceled and
                        // its clock-out falls within the pay period, both ends included.
                        boolean activeTime = (currentTime.in != null && currentTime.out != null && !currentTime.canceled && currentTime.out.getTime() <= info.periodEnd.getTime() && currentTime.out.getTime() >= periodStart);
                        // A sent time under 60,000 ms after the epoch is read as "never sent".
                        // Once the export file is written, sent is set to now and saved through
                        // updateEmployeeTime, so the next export skips it.
                        if (activeTime == true && currentTime.sent.getTime() < (long) (60 * 1000)) {
                            XmlEmployeeTime xmlEmployeeTime1 = new XmlEmployeeTime();
                            GregorianCalendar gcin = new GregorianCalendar();
                            GregorianCalendar gcout = new GregorianCalendar();
                            // With overtimeOver8 set, one day may give two entries: an overtime
                            // entry at the chosen overtime level, then a regular entry at the
                            // entry's own level. Daily overtime is used when present; otherwise
                            // weekly overtime is written and also added to weeklyOvertime, which
                            // later days subtract from their regular time.
                            if (emp.overtimeOver8 == true) {
                                /* write out the overtime entry first */
                                if (currentTime.dailyOvertime > 0 || currentTime.weeklyOvertime > 0) {
                                    XmlEmployeeTime xmlEmployeeTimeOvertime = new XmlEmployeeTime();
                                    gcin.setTime(currentTime.in);
                                    xmlEmployeeTimeOvertime.setClockIn(gcin);
                                    gcout.setTime(currentTime.out);
                                    xmlEmployeeTimeOvertime.setClockOut(gcout);
                                    xmlEmployeeTimeOvertime.setEmployeeId(emp.accountingId);
                                    xmlEmployeeTimeOvertime.setPayLevel(payLevel);
                                    if (currentTime.dailyOvertime > 0) {
                                        xmlEmployeeTimeOvertime.setTotal(currentTime.dailyOvertime);
                                    } else {
                                        xmlEmployeeTimeOvertime.setTotal(currentTime.weeklyOvertime);
                                        weeklyOvertime += currentTime.weeklyOvertime;
                                    }
                                    xmlEmployeeTimeOvertime.setEmployeeClass(emp.employeeClass);
                                    xmlTimes.add(xmlEmployeeTimeOvertime);
                                }
                                /* set dates for regular time */
                                gcin.setTime(currentTime.in);
                                gcout.setTime(currentTime.out);
                                xmlEmployeeTime1.setClockIn(gcin);
                                xmlEmployeeTime1.setClockOut(gcout);
                                xmlEmployeeTime1.setEmployeeId(emp.accountingId);
                                xmlEmployeeTime1.setPayLevel(currentTime.payLevel);
                                // For daily overtime the regular entry gets the day's total minus
                                // its overtime, so a total of 10 with 2 of overtime writes 2 at
                                // the overtime level and 8 here.
                                if (currentTime.dailyOvertime > 0) {
                                    /* this is a daily overtime entry */
                                    long dailyRegular = currentTime.dailyTotal - currentTime.dailyOvertime;
                                    xmlEmployeeTime1.setTotal(dailyRegular);
                                    xmlEmployeeTime1.setEmployeeClass(emp.employeeClass);
                                    xmlTimes.add(xmlEmployeeTime1);
                                } else {
                                    /* determine how much weekly regular there is */
                                    if (weeklyOvertime > currentTime.dailyTotal) {
                                        /* it's all overtime */
                                        weeklyOvertime -= currentTime.dailyTotal;
                                    } else {
                                        /* there's some regular time, somewhere */
                                        long dailyRegular = currentTime.dailyTotal - weeklyOvertime;
                                        // Weekly overtime carried in weeklyOvertime is taken out
                                        // of regular time day by day. With 10 carried and a day
                                        // total of 8, no regular entry is written and 2 stays
                                        // carried; with 3 carried and a total of 8, 5 is written
                                        // here and the carry resets to 0. When the carry equals
                                        // the total, this branch writes an entry of 0.
                                        xmlEmployeeTime1.setTotal(dailyRegular);
                                        xmlEmployeeTime1.setEmployeeClass(emp.employeeClass);
                                        xmlTimes.add(xmlEmployeeTime1);
                                        weeklyOvertime = 0;
                                    }
                                }
                            } else {
                                /* dates for regular time */
                                gcin.setTime(currentTime.in);
                                xmlEmployeeTime1.setClockIn(gcin);
                                gcout.setTime(currentTime.out);
                                xmlEmployeeTime1.setClockOut(gcout);
                                xmlEmployeeTime1.setEmployeeId(emp.accountingId);
                                xmlEmployeeTime1.setPayLevel(currentTime.payLevel);
                                // Without overtimeOver8 the entry's own total goes out in one
                                // entry, with no overtime split.
                                xmlEmployeeTime1.setTotal(currentTime.total);
                                xmlEmployeeTime1.setEmployeeClass(emp.employeeClass);
                                xmlTimes.add(xmlEmployeeTime1);
                            }
                            noTimes = false;
                            // Each exported entry is kept with the employee's accounting id so it
                            // can be marked sent once the file exists.
                            sentTimes.add(new Object[] {emp.accountingId, currentTime});
                            noTimes = false;
                        }
                    }
                    if (!xmlTimes.isEmpty()) {
                        xmlEmployeeTime.setEmployeeTimes(xmlTimes);
                    }
                }
                // Employees that produced no entries are left out of the file.
                if (!xmlEmployeeTime.isEmpty()) {
                    xmlEmployeeTimes.add(xmlEmployeeTime);
                }
            }
            xmlTimesAll.setEmployeeTimes(xmlEmployeeTimes);

            // The file is written and renamed only when at least one entry was found; otherwise
            // there is no file and no request.
            if (noTimes == false) {
                logger.log("Done exporting employee times. Ready to marshall xml file ");
                String filePath1 = integrationPath + "/TcTimes.xmx";
                FileWriter writer = new FileWriter(filePath1);
                writer.write(xmlTimesAll.toXml());
                writer.close();
                File f = new File(filePath1);
                String xmlFilePath = integrationPath + "/TcTimes.xml";
                File xmlf = new File(xmlFilePath);
                if (xmlf.exists()) {
                    xmlf.delete();
                }
                f.renameTo(xmlf);
                logger.log("Created export file - " + "/TcTimes.xml");
                // Marking sets sent to the time captured at the start and saves each entry through
                // core.updateEmployeeTime, so the next export skips it; this happens right after
                // the file is written and before requestTimesImport sends anything.
                for (int k = 0; k < sentTimes.size(); k++) {
                    Object[] sentTime = (Object[]) sentTimes.get(k);
                    TimeDetail sentDetail = (TimeDetail) sentTime[1];
                    sentDetail.sent = now;
                    core.updateEmployeeTime((String) sentTime[0], sentDetail);
                }
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        // If an exception stops the work after an entry was found, noTimes is already false and
        // the request is still sent.
        if (noTimes == false) {
            requestTimesImport("/TcTimes.xml");
        } else {
            core.input("\nVallaNor - No employee time records found to export");
        }
        return true;
    }

    /**
     * Writes an IMPORT_EMPLOYEE_TIMES request naming the data file, then sends its text with the
     * times file's text in a TimesData element. The marker is removed after the send whatever the
     * reply, so this export does not hold it past the call.
     */
    void requestTimesImport(String fileName) {
        System.out.println("requesting Employee Times Import");
        logger.log("Requesting Times Import");
        XmlRequest req = new XmlRequest();
        try {
            req.setAction("IMPORT_EMPLOYEE_TIMES");
            req.setSite(siteName);
            req.setVersion(getApVersion());
            req.setDataFilePath(fileName);
            try {
                FileWriter writer;
                String infileName = "/ApRequest.xml";
                String filePath = integrationPath + infileName;
                writer = new FileWriter(filePath);
                writer.write(req.toXml());
                logger.log("Request marshalled");
                writer.close();
            } catch (IOException ex) {
                handleException(ex);
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        if (fileProxyHost != null && !fileProxyHost.isEmpty()) {
            String requestFileName = "/ApRequest.xml";
            String fileData = Utility.getXml(integrationPath + requestFileName);
            String dataFileData = Utility.getXml(integrationPath + fileName);
            
            String resultRequest = "<ApAdapterFileProxyRequest>";
            resultRequest += "<ApRequest>" + fileData;
            resultRequest += "</ApRequest>";
            resultRequest += "<IntegrationPath>" + integrationPath + "</IntegrationPath>";
            resultRequest += "<TimesData>" + dataFileData + "</TimesData>";
            resultRequest += "</ApAdapterFileProxyRequest>\r\n";
            sendProxyRequest(resultRequest);
            removeRequestFile();
        }
    }

    /**
     * Reads the stream line by line and appends '\n' after each line, so CRLF endings become LF
     * and a final newline is added. The reader is not closed here; the callers close the stream in
     * their finally blocks. Any failure goes to core.raiseException and the text read so far is
     * returned.
     */
    private String getFileContent(FileInputStream fis, String encoding) throws IOException {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, encoding));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (Exception ex) {
            core.raiseException(ex);
        }
        return sb.toString();
    }

    /**
     * Imports a received items file. A file under 110 bytes is reported as empty and nothing is
     * saved; the importing flag is left for the watcher to clear after this returns.
     */
    private void importInventory(String fileName) {
        System.out.println("importing inventory");
        logger.log(
                "Import Inventory command");
        core.input("\nVallaNor - Import Inventory");
        File f = new File(fileName);
        if (f.length() < 110) {
            logger.log("Inventory import file is empty");
            statusLogger.log(core.getLiteral("ImportInventory"), "Failed", core.getLiteral("Inventory import file is empty"));
            return;
        }
        XmlInventory inventory = null;
        boolean xmlParsed = false;
        FileInputStream fis = null;
        // Up to five parse attempts: each failure before the fifth sleeps 500 ms and retries, so
        // four failures take at least two seconds. The fifth failure clears the flag and logs the
        // exception, which makes the check below report a corrupt file.
        int i = 5;
        while (xmlParsed == false && i > 0) {
            try {
                fis = new FileInputStream(fileName);
                String xmlData = getFileContent(fis, "UTF-8");
                inventory = new XmlInventory(xmlData);
                xmlParsed = true;
            } catch (Exception ex) {
                i--;
                if (i > 0) {
                    /* just try again */
                    xmlParsed = false;
                    try {
                        Thread.currentThread().sleep(500);
                    } catch (InterruptedException ie) {
                                                            }
                } else {
                    importingInventory = false;
                    handleException(ex);
                }
            } finally {
                // The stream of each attempt is closed here, even when parsing fails.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                                                            }
                }
            }
        }
        // No items, exhausted retries, or a flag cleared meanwhile (for example by importReset)
        // each end with a Failed status and nothing saved.
        if (inventory == null || inventory.isEmpty() || importingInventory == false) {
            core.input("\nVallaNor - Import Inventory Failed, import file may be corrupted.");
            logger.log(
                    "Inventory import file may be corrupted, import failed.");
            statusLogger.log(core.getLiteral("ImportInventory"), "Failed", core.getLiteral("Inventory import file may be corrupted, import failed"));
            return;
        }

        updateInventory(inventory.getItems());
    }

    /**
     * Turns each active XmlInventoryItem into an Item and saves them in blocks of 1000 through
     * core.saveItemsBlock, then saves any vendors seen. Text passes through translateSpecial,
     * which undoes the escaping insertSpecial applies on export, and often through fixString,
     * which turns null or empty text into one space.
     */
    private void updateInventory(ArrayList xmlItems) {
        core.input("\nVallaNor - Updating Inventory");
        logger.log(
                "Updating Inventory");
        int i = 0;
        int arrayListSize = 0;
        int mod = 0;
        int saveBatchSize = 1000;
        POSDataContainer itmArray = new POSDataContainer();
        Hashtable vendorList = new Hashtable();
        Item item;
        String pricingGroup;
        XmlInventoryItem xmlItem;
        // Quantities held in this list are subtracted from each imported on-hand count below.
        POSDataContainer zout = core.getZOutStockItems();

        // Price updates being off is reported as a Status entry, not a failure; the import still
        // runs.
        if (itemPriceUpdate == false) {
            core.input("\nVallaNor - Item Price Updates disabled");
            statusLogger.log(core.getLiteral("ImportInventory"), "Status",
                    core.getLiteral("Item Price Updates disabled"));
        }
        Date now = new Date();
        Timestamp nowTime = new Timestamp(now.getTime());

        if (xmlItems != null && !xmlItems.isEmpty()) {
            arrayListSize = xmlItems.size();
        }

        for (i = 0; i < arrayListSize; i++) {
            xmlItem = (XmlInventoryItem) xmlItems.get(i);

            // Inactive items are skipped and not saved.
            if (!xmlItem.isActive()) {
                continue;
            }
            /* skip item codes that are empty or longer than 50 characters */
            String itemCode = xmlItem.getItemId();
            // Codes that are empty or over 50 characters are skipped; with skipItemsOver20 set,
            // the limit becomes 20.
            if (itemCode.length() <= 0 || itemCode.length() > 50) {
                continue;
            }
            if (skipItemsOver20 && itemCode.length() > 20) {
                continue;
            }
            item = new Item();
            item.code = itemCode;
            // Both the accounting code and the display name come from the item name, while the
            // item code is the item id; exportSales later prefers accountingCode when restating
            // unit-of-measure lines.
            item.accountingCode = translateSpecial(xmlItem.getItemName());
            item.name = translateSpecial(xmlItem.getItemName());
            item.description = translateSpecial(xmlItem.getItemDescription());
            // fixString makes null or empty text one space and trim then removes it, so a missing
            // sales description gives "".
            item.alternateDescription = translateSpecial(fixString(xmlItem.getItemSalesDescription())).trim();
            // An empty unit of measure or location becomes one space instead of staying empty.
            item.UOM = xmlItem.getUnitOfMeasure();
            if (item.UOM == null || (item.UOM != null && item.UOM.length() == 0)) {
                item.UOM = " ";
            }
            item.location = translateSpecial(fixStringNoPad(xmlItem.getLocation()));
            if (item.location.length() == 0) {
                item.location = " ";
            }
            /* keep the existing prices when price updates are disabled */
            Item existingItem = core.getItemByCode(itemCode);
            // With price updates off, all six price fields of an existing item are copied. With
            // updates on, or for an item the core lacks, price1 to price5 come from the file with
            // null read as 0, and price itself is not set here.
            if (itemPriceUpdate == false && existingItem != null) {
                item.price = existingItem.price;
                item.price1 = existingItem.price1;
                item.price2 = existingItem.price2;
                item.price3 = existingItem.price3;
                item.price4 = existingItem.price4;
                item.price5 = existingItem.price5;
            } else {
                /* take the prices from the import file */
                item.price1 = fixNull(xmlItem.getItemSalesPrice1()).doubleValue();
                item.price2 = fixNull(xmlItem.getItemSalesPrice2()).doubleValue();
                item.price3 = fixNull(xmlItem.getItemSalesPrice3()).doubleValue();
                item.price4 = fixNull(xmlItem.getItemSalesPrice4()).doubleValue();
                item.price5 = fixNull(xmlItem.getItemSalesPrice5()).doubleValue();
            }
            // "EXEMPT" in any case gives taxType 1 and taxable false; anything else, null
            // included, gives 0 and true. The raw tax type becomes the VAT code only at 1 to 3
            // characters: "S" gives "S", while "EXEMPT" or "TAXABLE" give "".
            String taxType = xmlItem.getItemTaxType();
            if (taxType == null) {
                taxType = "";
            }
            long exempt = 0;
            if (taxType.compareToIgnoreCase("EXEMPT") == 0) {
                exempt = 1;
            } else {
                exempt = 0;
            }
            item.taxType = new Long(exempt).intValue();
            item.taxable = !(exempt != 0);
            int len = taxType.length();
            if (len > 0 && len < 4) {
                item.vatCode = taxType;
            } else {
                item.vatCode = "";
            }
            // The item type keeps its flag markers in sTaxType for the "/D" test below, while
            // item.type gets them stripped: "Part/D/#" becomes "Part".
            String sTaxType = translateSpecial(fixString(xmlItem.getItemType()));
            String tempType = stripSpecial(sTaxType);
            tempType = tempType.trim();
            if (tempType == null || (tempType != null && tempType.length() == 0)) {
                tempType = " ";
            }
            item.type = tempType;
            item.salesAccount = translateSpecial(fixString(xmlItem.getItemGLSalesAccount()));
            item.inventoryAccount = translateSpecial(fixString(xmlItem.getItemGLInventoryAccount()));
            item.cogsAccount = translateSpecial(fixString(xmlItem.getItemGLCOGSAccount()));
            item.scale = xmlItem.isScale();
            // Null gives "", otherwise the group is trimmed before decoding.
            pricingGroup = xmlItem.getChoiceGroup();
            if (pricingGroup == null) {
                pricingGroup = "";
            } else {
                pricingGroup = pricingGroup.trim();
            }
            item.choiceGroup = translateSpecial(fixStringNoPad(pricingGroup));
            item.cost = fixNull(xmlItem.getLastUnitCost()).doubleValue();
            // The class must contain "Serialized" with that exact case to mark the item
            // serialized.
            String itemClass = translateSpecial(fixString(xmlItem.getItemClass()));
            item.serialized = false;
            if (itemClass.indexOf("Serialized") > -1) {
                item.serialized = true;
            }
            // No discount when the file says not discountable, or when the type carries "/D" in
            // either case.
            item.noDiscount = !xmlItem.isDiscountable();
            if (sTaxType.toUpperCase().indexOf("/D") > -1) {
                item.noDiscount = true;
            }
            item.updated = nowTime;
            // On-hand is the file's quantity minus the quantity of the matching item in the held
            // list, found with a probe Item built from the code and blank other values; on-hand 10
            // with 3 held gives 7. Matching depends on how POSDataContainer.indexOf compares
            // items.
            item.onHand = fixNull(xmlItem.getQuantityOnHand()).doubleValue();
            int zOutIndex = -1;
            Item zItem;
            if (zout != null) {
                zItem = new Item(item.code, "", "", "", 0, 0, true);
                zOutIndex = zout.indexOf(zItem);
            }
            if (zOutIndex >= 0) {
                zItem = (Item) zout.get(zOutIndex);
                item.onHand -= zItem.quantity;
            }
            // Availability tracking is taken from the existing item, not from the file; new items
            // keep Item's defaults.
            if (existingItem != null) {
                item.available = existingItem.available;
                item.trackAvailable = existingItem.trackAvailable;
                item.trackAvailableOption = existingItem.trackAvailableOption;
            }
            item.isStock = xmlItem.isIsStock();
            // imported is set on every item saved here; exportNewItems sends only items whose
            // imported is false, so items from this import are not sent back as new.
            item.changed = true;
            item.imported = true;
            /* regional servers need the change time */
            if (core.hasRegionalServers()) {
                item.lastChanged = nowTime;
            }
                
            itmArray.add(item);
            mod++;
            // A vendor is recorded only when both code and name are non-blank after trimming,
            // since fixString turns missing values into a space that trim removes. The table is
            // keyed by code, so a later item with the same vendor code replaces the name.
            String vendor = translateSpecial(fixString(xmlItem.getVendor()));
            if (vendor == null) {
                vendor = "";
            } else {
                vendor = vendor.trim();
            }
            String vendorName = translateSpecial(fixString(xmlItem.getVendorName()));
            if (vendorName == null) {
                vendorName = "";
            } else {
                vendorName = vendorName.trim();
            }
            if (vendor != null && vendorName != null && !vendor.isEmpty() && !vendorName.isEmpty()) {
                Vendor v = new Vendor();
                v.code = vendor;
                v.name = vendorName;
                vendorList.put(vendor, v);
            }

            // A block of exactly 1000 is saved with the last flag false and a new container
            // started; 2,500 items save two blocks here and the final 500 after the loop.
            if (mod > (saveBatchSize - 1)) {
                core.input("\nVallaNor - saving inventory import (saving block of 1000 items)");
                core.saveItemsBlock(itmArray, true, false);
                mod = 0;
                itmArray = new POSDataContainer();
            }
            
        }
        // The count is the size of the whole list, including items skipped as inactive or for
        // their code length.
        statusLogger.log(core.getLiteral("ImportInventory"), "Completed", core.getLiteral("Completed, Total Items imported:") + " " + xmlItems.size());

        /* save any remaining items */
        if (!itmArray.isEmpty()) {
            core.input("\nVallaNor - saving inventory import");
            core.saveItemsBlock(itmArray, true, true);
        } else {
            // The final save runs even with an empty container, e.g. after exactly 1000 items, so
            // saveItemsBlock is called once with the last flag true.
            core.saveItemsBlock(itmArray, true, true);
        }
        // Vendors are saved once, after all items.
        if (vendorList.size() > 0) {
            POSDataContainer vArray = new POSDataContainer();
            vArray.addAll(vendorList.values());
            core.saveAllVendors(vArray);
        }

        core.input("\nVallaNor - Finished Importing Inventory");
        logger.log(
                "Finished Importing Inventory");
    }

    /**
     * Writes one adjustment file for a counting session and asks the adapter to import it. Removed
     * rows and rows without an item are left out; each row sends the item's name as id, the
     * counted difference as quantity and the item's cost. The file is written as .xmx, then
     * renamed to AcAdjustments.xml after any old one is deleted. Returns false when the request
     * file cannot be written or anything throws, otherwise true whatever the proxy replies.
     */
    @Override
    public boolean exportItemAdjustments(AdjustmentSession session) {
        CompanySetupInfo companyInfo = core.getCompanySetup();
        try {
            XmlInventoryAdjustments xmlAdjustments = new XmlInventoryAdjustments();
            Date now = new Date();
            GregorianCalendar gregCal = new GregorianCalendar();
            gregCal.setTime(now);
            xmlAdjustments.setReason("AccuCount adjustment");
            xmlAdjustments.setGlClass(companyInfo.qbClassExports);
            xmlAdjustments.setDate(gregCal);
            ArrayList xmlAdjustmentList = new ArrayList();
            for (int i = 0, limit = session.itemList.size(); i < limit; i++) {
                InventoryItem iitem = (InventoryItem) session.itemList.get(i);
                if (!iitem.removed && iitem.item != null) {
                    XmlInventoryAdjustment xmlAdjustment = new XmlInventoryAdjustment();
                    xmlAdjustment.setItemId(iitem.item.name);
                    xmlAdjustment.setQuantity(iitem.getDifference());
                    xmlAdjustment.setCost(iitem.item.cost);
                    xmlAdjustmentList.add(xmlAdjustment);
                }
            }
            xmlAdjustments.setAdjustments(xmlAdjustmentList);
            FileWriter writer;
            String fileName = "/AcAdjustments.xmx";
            String fullFileName = integrationPath + fileName;
            writer = new FileWriter(fullFileName);
            String xmlOut = xmlAdjustments.toXml();
            writer.write(xmlOut);
            writer.close();
            File f = new File(fullFileName);
            String fileName1 = "/AcAdjustments.xml";
            String fullFileName1 = integrationPath + fileName1;
            File f1 = new File(fullFileName1);
            if (f1.exists() == true) {
                f1.delete();
            }
            f.renameTo(f1);

            System.out.println("requesting Adjustments Import - " + fullFileName1);
            logger.log("Requesting Adjustments Import");
            XmlRequest xmlReq = new XmlRequest();
            xmlReq.setAction("IMPORT_INVENTORY_ADJUSTMENTS");
            xmlReq.setSite(siteName);
            xmlReq.setVersion(getApVersion());
            xmlReq.setDataFilePath("/AcAdjustments.xml");
            try {
                FileWriter writer1;
                String fileName2 = "/ApRequest.xml";
                String fullFileName2 = integrationPath + fileName2;
                writer1 = new FileWriter(fullFileName2);
                writer1.write(xmlReq.toXml());
                writer1.close();
            } catch (IOException ex) {
                handleException(ex);
                return false;
            }
            if (fileProxyHost != null && !fileProxyHost.isEmpty()) {
                String requestFileName = "/ApRequest.xml";
                String fileData = Utility.getXml(integrationPath + requestFileName);
                String dataFileData = Utility.getXml(integrationPath + fileName1);
                String resultRequest = "<ApAdapterFileProxyRequest>";
                resultRequest += "<ApRequest>" + fileData;
                resultRequest += "</ApRequest>";
                resultRequest += "<IntegrationPath>" + integrationPath + "</IntegrationPath>";
                resultRequest += "<AdjustmentsData>" + dataFileData + "</AdjustmentsData>";
                resultRequest += "</ApAdapterFileProxyRequest>\r\n";
                this.sendProxyRequest(resultRequest);
                removeRequestFile();
            }
            return true;
        } catch (Exception ex) {
            handleException(ex);
            return false;
        }
    }

    /**
     * Writes one receipts file holding a list per receiving session and asks the adapter to import
     * it. Returns false before writing anything when any session's vendor name is "NO VENDOR" in
     * any case; a null vector counts as no sessions and still writes an empty receipts file.
     * Failures after the validation are logged and true is still returned.
     */
    @Override
    public boolean exportItemReceipts(Vector receivingSessions) {
        int countSessions = (receivingSessions != null ? receivingSessions.size() : 0);
        CompanySetupInfo companyInfo = core.getCompanySetup();

        // validate import
        for (int i = 0; i < countSessions; i++) {
            ReceivingSession session = (ReceivingSession) receivingSessions.get(i);
            if (session.vendor.name.compareToIgnoreCase("NO VENDOR") == 0) {
                core.input("\n" + "PO " + session.poNumber + " needs a vendor before it can be sent to accounting");
                return false;
            }
        }

        try {
            Date now = new Date();
            GregorianCalendar gregCal = new GregorianCalendar();
            gregCal.setTime(now);
            XmlInventoryReceipts xmlReceipts = new XmlInventoryReceipts();
            ArrayList xmlReceiptList = new ArrayList();
            xmlReceipts.setGlClass(companyInfo.qbClassExports);
            xmlReceipts.setDate(gregCal);
            for (int i = 0; i < countSessions; i++) {
                ReceivingSession rsession = (ReceivingSession) receivingSessions.get(i);
                XmlReceiptList xmlReceiptList1 = new XmlReceiptList();
                // The purchase order number goes out only when present; the vendor id sent is the
                // vendor's name.
                if (rsession.poNumber != null && !rsession.poNumber.isEmpty()) {
                    xmlReceiptList1.setPurchaseOrder(rsession.poNumber);
                }
                xmlReceiptList1.setVendorId(rsession.vendor.name);
                ArrayList xmlItemsList = new ArrayList();
                for (int j = 0, limit = rsession.itemList.size(); j < limit; j++) {
                    InventoryItem iitem = (InventoryItem) rsession.itemList.get(j);
                    // Only rows that are not removed and have an item are sent, with the counted
                    // quantity, the row's own cost and the item's inventory account.
                    if (!iitem.removed && iitem.item != null) {
                        XmlReceiptItem xmlItem = new XmlReceiptItem();
                        xmlItem.setItemId(iitem.item.name);
                        xmlItem.setDescription(iitem.item.description);
                        xmlItem.setQuantity(new Double(iitem.count).doubleValue());
                        xmlItem.setCost(new Double(iitem.cost).doubleValue());
                        xmlItem.setGlAccount(iitem.item.inventoryAccount);
                        xmlItemsList.add(xmlItem);
                    }
                    // Called once per row, so a session with no rows never gets an item list set.
                    xmlReceiptList1.setItems(xmlItemsList);
                }
                xmlReceiptList.add(xmlReceiptList1);
            }
            xmlReceipts.setReceipts(xmlReceiptList);
            FileWriter writer;
            String fileName = "/AcItemReceipts.xmx";
            String fullFileName = integrationPath + fileName;
            writer = new FileWriter(fullFileName);
            String xmlOut = xmlReceipts.toXml();
            writer.write(xmlOut);
            writer.close();
            File f = new File(fullFileName);
            String fileName1 = "/AcItemReceipts.xml";
            String fullFileName1 = integrationPath + fileName1;
            File f1 = new File(fullFileName1);
            if (f1.exists() == true) {
                f1.delete();
            }
            f.renameTo(f1);
            logger.log("Requesting Item Receipts Import - " + fullFileName1);
            XmlRequest xmlReq = new XmlRequest();
            xmlReq.setAction("IMPORT_INVENTORY_RECEIPTS");
            xmlReq.setSite(siteName);
            xmlReq.setVersion(getApVersion());
            xmlReq.setDataFilePath("/AcItemReceipts.xml");
            try {
                FileWriter writer1;
                String fileName2 = "/ApRequest.xml";
                String fullFileName2 = integrationPath + fileName2;
                writer1 = new FileWriter(fullFileName2);
                writer1.write(xmlReq.toXml());
                writer1.close();
            } catch (IOException ex) {
                handleException(ex);
            }
            if (fileProxyHost != null && !fileProxyHost.isEmpty()) {
                String requestFileName = "/ApRequest.xml";
                String fileData = Utility.getXml(integrationPath + requestFileName);
                String dataFileData = Utility.getXml(integrationPath + fileName1);
                String resultRequest = "<ApAdapterFileProxyRequest>";
                resultRequest += "<ApRequest>" + fileData;
                resultRequest += "</ApRequest>";
                resultRequest += "<IntegrationPath>" + integrationPath + "</IntegrationPath>";
                // The receipts text travels in the same AdjustmentsData element that
                // exportItemAdjustments uses.
                resultRequest += "<AdjustmentsData>" + dataFileData + "</AdjustmentsData>";
                resultRequest += "</ApAdapterFileProxyRequest>\r\n";
                this.sendProxyRequest(resultRequest);
                removeRequestFile();
            }
        } catch (Exception ex) {
            handleException(ex);
        }

        return true;
    }

    /**
     * Refuses while a request file exists or customers are importing. Unlike importInventory, the
     * request runs on the caller's thread, so this call waits for the proxy's reply before
     * returning true.
     */
    @Override
    public boolean importCustomers() {
        if (checkExistingRequest()) {
            return false;
        }
        if (importingCustomers) {
            return false;
        }
        requestCustomers();
        return true;
    }

    /**
     * Same sequence as requestInventory for customers: delete any old ApCustomers.xml, write the
     * EXPORT_CUSTOMERS request, send it, and start a watcher if the flag survives. Only an
     * IOException from the file work is caught here.
     */
    private void requestCustomers() {
        System.out.println("requesting Customers");
        logger.log("Requesting Customers");
        statusLogger.log(core.getLiteral("ImportCustomers"), "Started", core.getLiteral("Customer Import Started"));
        importingCustomers = true;
        XmlRequest req = new XmlRequest();
        req.setSerialNumber(serialNumber);
        req.setVersion(getApVersion());
        req.setAction("EXPORT_CUSTOMERS");
        req.setSite(siteName);
        try {
            /* delete the reference, just in case it is old */
            String filePath = "";
            FileWriter writer;
            String fileName = "/ApCustomers.xml";
            filePath = integrationPath + fileName;
            File reference = new File(filePath);
            if (reference.exists() == true) {
                reference.delete();
            }

            String requestFileName = "/ApRequest.xml";
            filePath = integrationPath + requestFileName;
            writer = new FileWriter(filePath);
            writer.write(req.toXml());
            writer.close();
        } catch (IOException ex) {
            importingCustomers = false;
            handleException(ex);
        }
        
        if (fileProxyHost != null && !fileProxyHost.isEmpty()) {
            String resultRequest = "<ApAdapterFileProxyRequest>";
            String requestFileName = "/ApRequest.xml";
            String filePath = integrationPath + requestFileName;
            resultRequest += "<ApRequest>" + Utility.getXml(filePath);
            resultRequest += "</ApRequest>";
            resultRequest += "<IntegrationPath>" + integrationPath + "</IntegrationPath>";
            resultRequest += "</ApAdapterFileProxyRequest>\r\n";
            String response = this.sendProxyRequest(resultRequest);
            // Reply handling matches the inventory request: no reply clears the flag and the
            // marker, a Status with OK removes the marker, any other status keeps it and the
            // watcher still starts.
            if (response == null || response.isEmpty()) {
                importingCustomers = false;
                removeRequestFile();
            } else {
                String status = Utility.getElement("Status", response);
                if (status.contains("OK")) {
                    removeRequestFile();
                }
            }
        }
        
        if (importingCustomers) {
            String fileName = "/ApCustomers.xml";
            String filePath = integrationPath + fileName;
            ImportCustomersWatch icw = new ImportCustomersWatch(filePath);
            icw.start();
        }
    }

    /**
     * Polls exactly like ImportInventoryWatch, but a received customers file is split into
     * numbered segment files that are imported one by one.
     */
    private class ImportCustomersWatch extends Thread {

        String fileName;

        public ImportCustomersWatch(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            File f = new File(fileName);
            while (f.exists() == false && importingCustomers == true) {
                try {
                    logger.log("Sleeping ... ");
                    Thread.currentThread().sleep(3000);
                } catch (Exception ex) {
                    importingCustomers = false;
                    handleException(ex);
                }

                long difference = System.currentTimeMillis() - startTime;
                long diffHours = difference / (60 * 60 * 1000);
                if (diffHours > 3) {
                    logger.log("Import Customers request taking longer than 3 hours, aborting...");
                    core.input("\nVallaNor - Import Customers request taking longer than 3 hours, aborting...");
                    statusLogger.log(core.getLiteral("ImportCustomers"), "Failed", core.getLiteral("Import Customers request taking longer than 3 hours, aborting..."));
                    importingCustomers = false;
                }
                if (fileProxyHost == null || fileProxyHost.isEmpty()) {
                    continue;
                }
                String resultRequest = "<ApAdapterFileProxyRequest>";
                String resultFileName = "ApCustomers.xml";
                resultRequest += "<action>GET_RESULT</action><ResultFileName>" + resultFileName + "</ResultFileName>";
                resultRequest += "</ApAdapterFileProxyRequest>\r\n";
                String response = sendProxyRequest(resultRequest);
                if (response != null && !response.isEmpty()) {
                    String fileData = Utility.getElement("Data", response);
                    if (fileData != null && !fileData.isEmpty()) {
                        try {
                            Utility.writeXml(fileName, fileData);
                            /* don't spin our wheels CPU cycles - allow ApAdapterFileProxy to catch up */
                            Thread.currentThread().sleep(1000);
                        } catch (Exception ex) {
                            /* can't sleep, we should try again */
                        }
                    }
                }
                f = new File(fileName);
            }
            if (f.exists() && importingCustomers == true) {
                int fi = 1;
                int maxf = 1;
                /* need to split the file into smaller files */
                try {
                    // Splits the file at each line containing "</ARCustomers>": non-blank lines
                    // are copied with CRLF endings into ApCustomers1.xml, and each closing tag
                    // closes the current segment and opens the next number. A file with two
                    // closing tags gives segments 1 and 2 plus a third holding only the lines
                    // after the last tag, and maxf ends as 3.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            new FileInputStream(fileName), "UTF-8"));
                    String builtText = "";
                    String fileName1 = "/ApCustomers1.xml";
                    String fileName1Path = integrationPath + fileName1;
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(new FileOutputStream(fileName1Path), "UTF-8"));
                    while (builtText != null) {
                        builtText = reader.readLine();
                        if (builtText != null) {
                            if (builtText.isEmpty() == false) {
                                /* write out what there is that isn't blank */
                                writer.write(builtText + "\r\n");
                            }
                            if (builtText.contains("</ARCustomers>")) {
                                /* it is time to write out the next file */
                                writer.close();
                                maxf++;
                                fileName1 = "/ApCustomers" + maxf + ".xml";
                                fileName1Path = integrationPath + fileName1;
                                writer = new BufferedWriter(
                                        new OutputStreamWriter(new FileOutputStream(fileName1Path), "UTF-8"));
                            }
                        }
                    }
                    /* close the last one */
                    writer.close();
                    reader.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                System.out.println("importing customers");
                logger.log("importing customers");
                core.input("Customer File Segments: " + maxf);
                // Each segment that exists is imported and then deleted. A segment under 110
                // bytes, such as an empty last one, is reported by importCustomers as empty. The
                // fileName field is reused for the segment path.
                for (fi = 1; fi <= maxf; fi++) {
                    fileName = integrationPath + "/ApCustomers" + fi + ".xml";
                    core.input("starting customers import on file " + fileName);
                    File file = new File(fileName);
                    if (file.exists()) {
                        importCustomers(fileName);
                    }
                    file.delete();
                }
                // The flag is cleared only after every segment, so importCustomers keeps refusing
                // during the whole run.
                importingCustomers = false;
                core.input("\nVallaNor - customer import completed ");
            }
        }
    }

    /**
     * Parses one customers segment with the same 110-byte check and five-try retry as the
     * inventory import, and passes the list to updateCustomers.
     */
    private void importCustomers(String fileName) {
        File f = new File(fileName);
        if (f.length() < 110) {
            core.input("\nVallaNor - Customer import file is empty. No customers imported.");
            statusLogger.log(core.getLiteral("ImportCustomers"), "Failed", core.getLiteral("Customer import file is empty. No customers imported"));
            return;
        }
        XmlARCustomers customers = null;
        boolean xmlParsed = false;
        FileInputStream fis = null;
        int i = 5;
        while (xmlParsed == false && i > 0) {
            try {
                fis = new FileInputStream(fileName);
                String xmlData = getFileContent(fis, "UTF-8");
                customers = new XmlARCustomers(xmlData);
                xmlParsed = true;
            } catch (Exception ex) {
                i--;
                if (i > 0) {
                    /* just try again */
                    xmlParsed = false;
                    try {
                        Thread.currentThread().sleep(500);
                    } catch (InterruptedException ie) {
                                                            }
                } else {
                    importingCustomers = false;
                    handleException(ex);
                }
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                                                            }
                }
            }
        }
        // No customers, exhausted retries or a cleared flag each end with a Failed status.
        if (customers == null || customers.isEmpty() || importingCustomers == false) {
            core.input("\nVallaNor - Import Customers Failed, import file may be corrupted.");
            logger.log(
                    "Inventory customers file may be corrupted, import failed.");
            statusLogger.log(core.getLiteral("ImportCustomers"), "Failed", core.getLiteral("Inventory customers file may be corrupted, import failed"));
            return;
        }
        updateCustomers(customers.getCustomers());
    }

    /**
     * Turns each XmlCustomer into a Customer and saves them with core.saveAllCustomers in batches
     * of 10,000, pausing two seconds after each batch; 25,000 customers save at 10,000 and 20,000,
     * then the last 5,000 after the loop. The final save runs even when the container is empty.
     */
    private void updateCustomers(ArrayList xmlCustomers) {
        core.input("\nVallaNor - Number of Customers to be updated: " + xmlCustomers.size());
        // Local formatter for discount percentages; inside this method it hides the version
        // formatter field.
        RegionalDecimalFormat decimal = new RegionalDecimalFormat("#0.##");
        int i = 0;
        int arrayListSize = 0;
        int mod = 0;
        POSDataContainer custArray = new POSDataContainer();
        Customer cust;
        XmlCustomer xmlCust;
        String terms;
        final int customerBatchSize = 10000;
        if (xmlCustomers != null && !xmlCustomers.isEmpty()) {
            arrayListSize = xmlCustomers.size();
        }
        for (i = 0; i < arrayListSize; i++) {
            xmlCust = (XmlCustomer) xmlCustomers.get(i);
            cust = new Customer();
            cust.code = translateSpecial(fixString(xmlCust.getCustomerId()));
            cust.discountItemId = xmlCust.getCustomerDiscountItem();
            if (cust.discountItemId != null) {
                cust.discountItemId = translateSpecial(cust.discountItemId);
            } else {
                cust.discountItemId = "";
            }
            // translateSpecial returns "" for null, so terms is never null here.
            terms = translateSpecial(xmlCust.getCustomerTermsDescription());
            if (terms == null) {
                terms = "";
            }
            double discountPerc = xmlCust.getCustomerDiscountPercent();
            // Terms are built only when the file gives none. With a discount percent above 0 they
            // read percent, "% ", discount days, " net ", due days, so 2, 10 and 30 give text like
            // "2% 10 net 30"; with no discount and 30 due days, "net 30"; otherwise "".
            if (terms.length() == 0) {
                if (discountPerc > 0.0) {
                    terms = decimal.format(discountPerc) + "% "
                            + xmlCust.getCustomerDiscountDays()
                            + " net " + xmlCust.getCustomerDueDays();
                } else {
                    int dueDays = xmlCust.getCustomerDueDays();
                    if (dueDays > 0) {
                        terms = "net " + dueDays;
                    } else {
                        terms = "";
                    }
                }
            }
            cust.terms = terms;
            cust.dueDays = xmlCust.getCustomerDueDays();
            cust.discountPercent = discountPerc;
            cust.taxable = xmlCust.isTaxable();
            cust.companyName = translateSpecial(fixString(xmlCust.getCustomerName()));
            cust.contact = translateSpecial(fixString(xmlCust.getCustomerContact()));
            cust.address1 = translateSpecial(fixString(xmlCust.getCustomerAddress1()));
            cust.address2 = translateSpecial(fixString(xmlCust.getCustomerAddress2()));
            cust.city = translateSpecial(fixString(xmlCust.getCustomerCity()));
            cust.state = translateSpecial(fixString(xmlCust.getCustomerState()));
            cust.zip = translateSpecial(fixString(xmlCust.getCustomerZip()));
            cust.type = translateSpecial(fixString(xmlCust.getCustomerType()));
            cust.phone = translateSpecial(fixString(xmlCust.getCustomerPhone()));
            cust.fax = translateSpecial(fixString(xmlCust.getCustomerFax()));
            cust.priceLevel = xmlCust.getCustomerPriceLevel();
            cust.creditLimit = xmlCust.getCustomerCreditLimit();
            cust.uploaded = true;
            cust.first = translateSpecial(fixString(xmlCust.getCustomerFirstName()));
            cust.middle = translateSpecial(fixString(xmlCust.getCustomerMiddleName()));
            cust.last = translateSpecial(fixString(xmlCust.getCustomerLastName()));
            cust.email = translateSpecial(fixString(xmlCust.getCustomerEmail()));
            // The tax code text may carry a ResaleNo element: its content becomes resaleNo, the
            // text "null" in any case is cleared to "", and taxCode is the text with that element
            // block replaced by "".
            String val = translateSpecial(fixString(xmlCust.getCustomerTaxCode()));
            cust.resaleNo = Utility.getElement("ResaleNo", val);
            if (cust.resaleNo.equalsIgnoreCase("null")) {
                cust.resaleNo = "";
            }
            cust.taxCode = Utility.replaceXmlBlock(val, "ResaleNo", "");
            // With balances disabled the imported balance is not copied.
            if (disableCustomerBalance == false) {
                cust.balance = xmlCust.getCustomerBalance();
            }
            cust.country = translateSpecial(fixString(xmlCust.getCustomerCountry()));
            custArray.add(cust);
            mod++;
            // Each full batch is saved and a fresh container started; i in the message is the
            // index of the last customer in that batch.
            if (mod == customerBatchSize) {
                core.input("\nVallaNor - saving customer import batch " + i);
                core.saveAllCustomers(custArray);
                custArray = new POSDataContainer();
                pause(2000);
                mod = 0;

            }
        }
        core.input("\nVallaNor - saving customer import");
        core.saveAllCustomers(custArray);
        // The Completed count is the size of the whole list passed in.
        statusLogger.log(core.getLiteral("ImportCustomers"), "Completed", core.getLiteral("Completed, Total Customers imported:") + " " + xmlCustomers.size());
        pause(1000);
        System.gc();
    }

    /**
     * Sends the core's items whose imported flag is false, that is, items not brought in by
     * updateInventory, as line items of one placeholder invoice: transaction and invoice 0, till
     * "NoTill", zero quantities and totals, non-cash tendering and one empty tax.
     * ApItemsExport.xml is written directly, without the .xmx rename, and only when an item
     * qualifies; the IMPORT_ITEMS request follows. Always returns true.
     */
    @Override
    public boolean exportNewItems() {
        logger.log(
                "exporting items...");
        core.input("\nVallaNor - Export New Items");
        Vector itemList = core.getItemList();

        CompanySetupInfo companyInfo = core.getCompanySetup();
        String SalesAccount = companyInfo.tenderSummaryAcct;
        String GLClass = companyInfo.qbClassExports;
        boolean noItems = true;
        XmlSales xmlSales = new XmlSales();
        XmlInvoices xmlInvoices = new XmlInvoices();
        ArrayList xmlInvoice = new ArrayList();
        XmlInvoice xmlInv;
        try {
            xmlInv = new XmlInvoice();
            logger.log("starting to convert items");
            xmlInvoices.setCashAccount(SalesAccount);
            xmlInvoices.setGlDepartment(GLClass);
            xmlInv.setTransactionNumber(0);
            xmlInv.setInvoiceNumber(0);
            Date tlDate = new Date();
            Timestamp now = new Timestamp(tlDate.getTime());
            xmlInv.setDateEntered(now);
            tlDate = new Date();
            xmlInv.setDateInvoiced(new Timestamp(tlDate.getTime()));
            xmlInv.setZTill("NoTill");
            xmlInv.setZSequence(0);
            Item currentItem;
            XmlLineItem xmlitem;
            String callerItemName;
            ArrayList xmlLineItems = new ArrayList();

            for (int i = 0, limit = itemList.size(); i < limit; i++) {
                currentItem = (Item) itemList.get(i);
                xmlitem = new XmlLineItem();
                if (currentItem.imported == false) {
                    String code = currentItem.code;
                    callerItemName = currentItem.name;
                    if (callerItemName == null) {
                        callerItemName = "";
                    }
                    // The description falls back to the alternate description when the trimmed
                    // description is empty.
                    String callerDescription = currentItem.description;
                    if (callerDescription == null) {
                        callerDescription = "";
                    }
                    callerDescription = callerDescription.trim();
                    if (callerDescription.length() == 0) {
                        callerDescription = currentItem.alternateDescription;
                        if (callerDescription == null) {
                            callerDescription = "";
                        }
                    }
                    xmlitem.setDescription(insertSpecial(callerDescription));
                    xmlitem.setPrice(currentItem.price1);
                    xmlitem.setChoiceGroup(currentItem.choiceGroup);
                    xmlitem.setSku(code);
                    xmlitem.setStock(currentItem.isStock);
                    boolean lineItemIsTaxable = currentItem.taxable;
                    // The tax type text is derived from taxable, not from the item's stored
                    // taxType.
                    xmlitem.setTaxType((lineItemIsTaxable) ? "TAXABLE" : "NONTAXABLE");
                    // A sales account is set, trimmed and escaped, only when non-empty; otherwise
                    // the gap is only logged.
                    String callerGLNumber = currentItem.salesAccount;
                    if (callerGLNumber != null) {
                        if (callerGLNumber.length() > 0) {
                            xmlitem.setSalesAccount(insertSpecial(callerGLNumber.trim()));
                        } else {
                            logger.log("no gl number found for item "
                                    + code);
                        }
                    } else {
                        logger.log("no gl number found for item "
                                + code);
                    }

                    String callerItemType = currentItem.type;
                    xmlitem.setVatCode(currentItem.vatCode);
                    xmlitem.setItem(insertSpecial(callerItemName));
                    xmlitem.setLineTotal(0.00);
                    xmlitem.setQuantity(0.00);
                    xmlitem.setTaxable(lineItemIsTaxable);
                    xmlitem.setListPrice(0.00);
                    xmlitem.setChangedBy("");
                    xmlitem.setOriginal(0.00);
                    boolean isScale = currentItem.scale;
                    boolean noDiscount = currentItem.noDiscount;
                    boolean isSerialized = currentItem.serialized;
                    // Flag markers are appended to the type, "/#" for scale, "/D" for no discount
                    // and "/S" for serialized, unless already present; D and S are checked in
                    // either case. These are the markers stripSpecial removes on import, so "Part"
                    // for a scale, serialized item becomes "Part/#/S".
                    if (isScale == true) {
                        if (callerItemType.contains("/#") == false) {
                            callerItemType += "/#";
                        }
                    }
                    if (noDiscount == true) {
                        if (callerItemType.contains("/D") == false) {
                            if (callerItemType.contains("/d") == false) {
                                callerItemType += "/D";
                            }
                        }
                    }
                    if (isSerialized == true) {
                        if (callerItemType.contains("/S") == false) {
                            if (callerItemType.contains("/s") == false) {
                                callerItemType += "/S";
                            }
                        }
                    }
                    callerItemType = Utility.fixString(callerItemType);
                    callerItemType = insertSpecial(callerItemType);
                    xmlitem.setItemType(callerItemType);
                    // The master item is set only when the item has one.
                    String masterItemValue = currentItem.masterItem;
                    if (masterItemValue != null) {
                        xmlitem.setMasterItem(masterItemValue);
                    }
                    xmlLineItems.add(xmlitem);
                    noItems = false;
                }
            }
            xmlInv.setLineItems(xmlLineItems);
            xmlInv.setCreditMemo(false);
            XmlTendering tendering = new XmlTendering();
            tendering.setCashSale(false);
            xmlInv.setTendering(tendering);
            ArrayList taxArray1 = new ArrayList();
            XmlTax xmlTax = new XmlTax();
            taxArray1.add(xmlTax);
            xmlInv.setTaxes(taxArray1);
            xmlInvoice.add(xmlInv);
            xmlInvoices.setInvoices(xmlInvoice);
            xmlSales.setInvoices(xmlInvoices);
            logger.log(
                    "Done exporting items. Ready to marshall xml file ");
            if (!noItems) {
                core.input("\nVallaNor - creating new items export file");
                String filePath1 = "/ApItemsExport.xml";
                String filePath = integrationPath + filePath1;
                FileWriter writer = new FileWriter(filePath);
                writer.write(xmlSales.toXml());
                writer.close();
                logger.log(
                        "Created export file path " + filePath);
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        if (noItems == false) {
            this.requestItemsImport("/ApItemsExport.xml");
        } else {
            core.input("\nVallaNor - No new items found to export");
        }

        return true;
    }

    /**
     * Writes an IMPORT_ITEMS request naming the data file and sends it with the file's text in an
     * ItemsData element, then removes the marker whatever the reply.
     */
    void requestItemsImport(String fileName) {
        System.out.println("requesting Sales Import");
        logger.log(
                "Requesting Sales Import");
        XmlRequest req = new XmlRequest();
        req.setVersion(getApVersion());
        req.setSerialNumber(serialNumber);
        req.setAction("IMPORT_ITEMS");
        req.setSite(siteName);
        req.setDataFilePath(fileName);
        logger.log(
                "Paramters set for export request");
        try {
            FileWriter writer;
            String filePath = integrationPath + "/ApRequest.xml";
            writer = new FileWriter(filePath);
            writer.write(req.toXml());
            logger.log("Request marshalled");
            writer.close();
        } catch (IOException ex) {
            handleException(ex);
        }
        if (fileProxyHost != null && !fileProxyHost.isEmpty()) {
            String requestFileName = "/ApRequest.xml";
            String fileData = Utility.getXml(integrationPath + requestFileName);
            String dataFileData = Utility.getXml(integrationPath + fileName);
            
            String resultRequest = "<ApAdapterFileProxyRequest>";
            resultRequest += "<ApRequest>" + fileData;
            resultRequest += "</ApRequest>";
            resultRequest += "<IntegrationPath>" + integrationPath + "</IntegrationPath>";
            resultRequest += "<ItemsData>" + dataFileData + "</ItemsData>";
            resultRequest += "</ApAdapterFileProxyRequest>\r\n";
            sendProxyRequest(resultRequest);
            removeRequestFile();
        }
        logger.log(
                "Done Requesting Sales Import");
    }

    /**
     * Rounds half up at two decimals with Math.round: 2.346 gives 234.6, then 235, then 2.35.
     * Binary fractions can round the other way: 1.005 times 100 is 100.49999999999999, so it gives
     * 1.0.
     */
    double roundDoubleToPennies(double amount) {
        long rounded = Math.round(amount * 100);
        return new Double(rounded).doubleValue() / 100;
    }

    /**
     * Same rounding at three decimals: 2.3456 gives 2345.6, then 2346, then 2.346.
     */
    double roundDoubleToTenthsOfPennies(double amount) {
        long rounded = Math.round(amount * 1000);
        return new Double(rounded).doubleValue() / 1000;
    }

    /**
     * Multiplies by 100,000 and so keeps five decimals: 1.234567 gives 123456.7, then 123457, then
     * 1.23457. exportSales uses it for converted quantities and prices.
     */
    double roundDoubleToFourPlaces(double amount) {
        long rounded = Math.round(amount * 100000);
        return new Double(rounded).doubleValue() / 100000;
    }

    /**
     * Exports the transactions the core returns for one till and sequence number to "/ApSales" +
     * till + number + ".xml", so till "T1" and 42 give "/ApSalesT142.xml", then requests
     * IMPORT_SALES. Each transaction becomes an invoice with tenders, line items, taxes, an
     * optional customer and a credit-memo flag. Returns false only when the core reports missing
     * items or customers; no transactions means no file and no request.
     */
    @Override
    public boolean exportSales(int seqNum, String till, boolean forceExport) {
        boolean emptyExport = true;
        String country = core.getCountry();
        String fileName = "/ApSales" + till + seqNum + ".xml";
        logger.log(
                "exporting sales till " + till + " num " + seqNum);

        // A till without a GL department uses the company's export class.
        String glDepartment = core.getTillByName(till).glDepartment;
        CompanySetupInfo companyInfo = core.getCompanySetup();
        XmlSales xmlSales = null;
        XmlInvoices xmlInvoices = new XmlInvoices();

        try {
            xmlInvoices.setCashAccount(companyInfo.tenderSummaryAcct);
            if (glDepartment == null || (glDepartment != null && glDepartment.length() == 0)) {
                glDepartment = companyInfo.qbClassExports;
            }
            xmlInvoices.setGlDepartment(glDepartment);
            POSDataContainer transactions;
            try {
                logger.log("get export sales transactions from the db");
                transactions = core.getExportSales(seqNum, till);
            } catch (Exception ex) {
                // An exception whose message contains "Missing" aborts the export with false; any
                // other reaches the outer catch with emptyExport still true, so the method reports
                // no sales and returns true.
                if (ex.getMessage().contains("Missing")) {
                    core.input("\nVallaNor - Missing items/customers, export aborted (see Missing" + till + seqNum + ".log file)");
                    return false;
                } else {
                    throw ex;
                }
            }
            xmlSales = new XmlSales();
            xmlSales.setTaxCode(companyInfo.salesTaxCode);
            ArrayList xmlInvoiceList = new ArrayList();

            XmlInvoice xmlInvoice;
            XmlLineItem xmlLineItem;
            logger.log(
                    "starting to convert sales");
            for (int i = 0; i < transactions.size(); i++) {
                emptyExport = false;
                Transaction currentTransaction = (Transaction) transactions.get(i);
                xmlInvoice = new XmlInvoice();
                XmlTendering xmlTendering = new XmlTendering();
                xmlInvoice.setTransactionNumber(currentTransaction.transaction);
                xmlInvoice.setInvoiceNumber(currentTransaction.invoice);
                Date tlDate = new Date();
                tlDate.setTime(currentTransaction.dateEntered.getTime());
                xmlInvoice.setDateEntered(new Timestamp(tlDate.getTime()));
                tlDate.setTime(currentTransaction.dateInvoiced.getTime());
                xmlInvoice.setDateInvoiced(new Timestamp(tlDate.getTime()));
                xmlInvoice.setZTill(Utility.insertSpecial(till));
                xmlInvoice.setZSequence(seqNum);
                ArrayList taxArray = new ArrayList();
                XmlTax xmltax;

                ArrayList tendersArray = new ArrayList();
                XmlTender xmlTender;
                boolean isCreditMemo = false;
                // cashSale starts true and stays true only if every tender is a cash sale, so a
                // transaction with no tenders is a cash sale and one cash tender plus one charge
                // is not. Each tender is marked accounts-receivable when it is not a cash sale,
                // and its GL account is looked up by tender code in the core.
                boolean cashSale = true;
                if (currentTransaction.tendering != null && currentTransaction.tendering.isEmpty() == false) {
                    ArrayList lineTenders = currentTransaction.tendering;
                    for (int j = 0, limitTenders = lineTenders.size(); j < limitTenders; j++) {
                        Tender currentTender = (Tender) lineTenders.get(j);
                        xmlTender = new XmlTender();
                        xmlTender.setXmlOutputCountry(country);
                        xmlTender.setTenderCode(insertSpecial(currentTender.code));
                        xmlTender.setAccountsReceivable(!currentTender.cashSale);
                        xmlTender.setTenderDescription(insertSpecial(currentTender.description));
                        xmlTender.setAmount(currentTender.amount);
                        xmlTender.setGlAccountNumber(insertSpecial(core.getTenderCode(currentTender.code).glAccount));
                        xmlTender.setUser(insertSpecial(currentTender.user));
                        xmlTender.setCardNumber(insertSpecial(currentTender.cardNumber));
                        xmlTender.setTenderType(insertSpecial(currentTender.type));
                        xmlTender.setApprovalNumber(insertSpecial(currentTender.approval));
                        tendersArray.add(xmlTender);
                        cashSale = cashSale && currentTender.cashSale;
                    }
                }
                xmlTendering.setCashSale(cashSale);
                xmlTendering.setTenders(tendersArray);
                xmlInvoice.setTendering(xmlTendering);
                ArrayList lineItems = new ArrayList();
                int lineItemCount = 0;
                if (currentTransaction.lineItems != null && currentTransaction.lineItems.isEmpty() == false) {
                    lineItemCount = currentTransaction.lineItems.size();
                }
                for (int j = 0; j < lineItemCount; j++) {
                    LineItem currentItem = (LineItem) currentTransaction.lineItems.get(j);
                    xmlLineItem = new XmlLineItem();
                    xmlLineItem.setDescription(insertSpecial(currentItem.itemDescription));
                    xmlLineItem.setChoiceGroup(insertSpecial(currentItem.choiceGroup));

                    String saleItem = currentItem.itemId;
                    UnitOfMeasure detail = core.getUnitOfMeasure(saleItem);
                    String itemName = currentItem.itemName;
                    // An empty or missing item name falls back to the item id.
                    if (itemName == null || itemName != null && itemName.isEmpty()) {
                        itemName = currentItem.itemId;
                    }
                    double quantity = currentItem.quantity;
                    double price = currentItem.price;
                    // When the sold item has a unit of measure with a code and a quantity above
                    // 0.0001, the line is restated in its stocking item: quantity times the unit's
                    // quantity, price as total over that quantity, both rounded to five decimals.
                    // Two units of 12 with a total of 30 give quantity 24 and price 1.25. The name
                    // becomes the stocking item's accounting code, or its code when that is empty.
                    // If the stocking item is not found, the line goes out as sold.
                    if (detail != null && (detail.code.isEmpty() == false && detail.quantity > 0.0001)) {
                        Item item = core.findItemByCode(detail.stockingItem);
                        if (item != null) {
                            if (!item.accountingCode.isEmpty()) {
                                itemName = item.accountingCode;
                            } else {
                                itemName = item.code;
                            }
                            quantity = currentItem.quantity * detail.quantity;
                            quantity = roundDoubleToFourPlaces(quantity);
                            price = currentItem.total / quantity;
                            price = roundDoubleToFourPlaces(price);
                            // These assignments write back into the LineItem object held in the
                            // transaction's list.
                            currentItem.itemId = item.code;
                            currentItem.isStock = item.isStock;
                            currentItem.glSalesAccount = item.salesAccount;
                            currentItem.itemName = itemName;
                            currentItem.quantity = quantity;
                            currentItem.price = price;
                            currentItem.itemType = item.type;
                        }
                    }
                    xmlLineItem.setSku(insertSpecial(currentItem.itemId));
                    xmlLineItem.setStock(currentItem.isStock);
                    xmlLineItem.setTaxType(currentItem.taxType);
                    xmlLineItem.setSalesAccount(insertSpecial(currentItem.glSalesAccount));
                    xmlLineItem.setItem(insertSpecial(itemName));
                    xmlLineItem.setLineTotal(currentItem.total);
                    xmlLineItem.setQuantity(quantity);
                    xmlLineItem.setPrice(price);
                    xmlLineItem.setTaxable(currentItem.taxable);
                    xmlLineItem.setListPrice(currentItem.list);
                    xmlLineItem.setChangedBy(insertSpecial(currentItem.changedPrice));
                    xmlLineItem.setOriginal(currentItem.originalPrice);
                    xmlLineItem.setUser(insertSpecial(currentItem.userId));
                    xmlLineItem.setTaxCode(insertSpecial(currentItem.taxCode));
                    // The VAT code field is filled with the same tax code.
                    xmlLineItem.setVatCode(insertSpecial(currentItem.taxCode));
                    xmlLineItem.setVat1(currentItem.vatTax1);
                    xmlLineItem.setVat2(currentItem.vatTax2);
                    xmlLineItem.setSerialNumber(insertSpecial(currentItem.serialNumber));
                    xmlLineItem.setItemType(insertSpecial(currentItem.itemType));
                    xmlLineItem.setGroup(currentItem.isGroup);
                    System.out.println("item " + currentItem.itemId);
                    lineItems.add(xmlLineItem);
                }
                xmlInvoice.setLineItems(lineItems);
                int taxesCount = 0;

                if (currentTransaction.taxes != null && currentTransaction.taxes.isEmpty() == false) {
                    taxesCount = currentTransaction.taxes.size();
                }
                for (int j = 0; j < taxesCount; j++) {
                    Taxes tax = (Taxes) currentTransaction.taxes.get(j);
                    xmltax = new XmlTax(insertSpecial(tax.authority), tax.amount, insertSpecial(tax.glAccountNumber));
                    taxArray.add(xmltax);
                }
                xmlInvoice.setTaxes(taxArray);

                XmlCustomer xmlCustomer = new XmlCustomer();
                // Customer details, due date and discount date go out only when the customer code
                // is non-blank; both dates must then be non-null.
                if (currentTransaction.customerCode != null && currentTransaction.customerCode.trim().length() > 0) {
                    xmlCustomer.setCustomerId(insertSpecial(currentTransaction.customerCode));
                    xmlCustomer.setCustomerTerms(insertSpecial(currentTransaction.customerTerms));
                    xmlCustomer.setAddedByPOS(currentTransaction.addedByPOS);
                    xmlCustomer.setChangedByPOS(currentTransaction.changedByPOS);
                    xmlCustomer.setCustomerCompanyName(insertSpecial(currentTransaction.companyName));
                    xmlCustomer.setCustomerName(insertSpecial(currentTransaction.fullName));
                    xmlCustomer.setCustomerContact(insertSpecial(currentTransaction.contact));
                    xmlCustomer.setCustomerFirstName(insertSpecial(currentTransaction.first));
                    xmlCustomer.setCustomerMiddleName(insertSpecial(currentTransaction.middle));
                    xmlCustomer.setCustomerLastName(insertSpecial(currentTransaction.last));
                    xmlCustomer.setCustomerAddress1(insertSpecial(currentTransaction.address1));
                    xmlCustomer.setCustomerAddress2(insertSpecial(currentTransaction.address2));
                    xmlCustomer.setCustomerCity(insertSpecial(currentTransaction.city));
                    xmlCustomer.setCustomerState(insertSpecial(currentTransaction.state));
                    xmlCustomer.setCustomerZip(insertSpecial(currentTransaction.zip));
                    xmlCustomer.setCustomerCountry(insertSpecial(currentTransaction.country));
                    xmlCustomer.setCustomerType(currentTransaction.customerType);
                    xmlCustomer.setCustomerPhone(currentTransaction.phone);
                    xmlCustomer.setCustomerFax(currentTransaction.fax);
                    xmlCustomer.setCustomerEmail(insertSpecial(currentTransaction.email));
                    xmlCustomer.setCustomerPriceLevel(currentTransaction.priceLevel);
                    xmlCustomer.setCustomerCreditLimit(currentTransaction.creditLimit);
                    xmlCustomer.setCustomerTaxCode(insertSpecial(currentTransaction.taxcode));
                    tlDate.setTime(currentTransaction.dateDue.getTime());
                    xmlInvoice.setDateDue(new Timestamp(tlDate.getTime()));
                    tlDate.setTime(currentTransaction.discountDue.getTime());
                    xmlInvoice.setDiscountDue(new Timestamp(tlDate.getTime()));
                    xmlInvoice.setCustomer(xmlCustomer);
                }
                // Totals below -0.0001 make a credit memo: -0.01 does, -0.00005 does not.
                isCreditMemo = (currentTransaction.total < -.0001);

                xmlInvoice.setCreditMemo(isCreditMemo);
                xmlInvoiceList.add(xmlInvoice);
            }
            xmlInvoices.setInvoices(xmlInvoiceList);
            xmlSales.setInvoices(xmlInvoices);
            if (emptyExport == false) {
                logger.log("Done exporting invoices. Ready to marshall xml file ");
                String filePath = integrationPath + fileName;
                try {
                    // A write failure goes to core.raiseException; emptyExport is already false,
                    // so the request is still sent.
                    Utility.writeXml(filePath, xmlSales.toXml());
                } catch (IOException ex) {
                    core.raiseException(ex);
                }
                logger.log("Created export file - " + filePath);
            }
        } catch (Exception ex) {
            handleException(ex);
        }

        if (emptyExport == false) {
            requestSalesImport(fileName);
        } else {
            core.input("\nVallaNor - No sales records found to export");
        }
        return true;
    }

    /**
     * Waits, checking every five seconds with no limit, until no ApRequest.xml exists, so the
     * sales request is not written over another pending one. Then writes the IMPORT_SALES request
     * and sends it with the sales file's text in a SalesData element, removing the marker after
     * the send.
     */
    void requestSalesImport(String fileName) {
        System.out.println("requesting Sales Import");
        logger.log(
                "Requesting Sales Import");

        File f = new File(integrationPath + "/ApRequest.xml");
        while (f.exists() == true) {
            pause(5000);
        }
        XmlRequest req = new XmlRequest();
        req.setVersion(getApVersion());
        req.setSerialNumber(serialNumber);
        req.setAction("IMPORT_SALES");
        req.setSite(siteName);
        req.setDataFilePath(fileName);
        logger.log(
                "Parameters set for export request");
        try {
            FileWriter writer;
            String filePath = integrationPath + "/ApRequest.xml";
            writer = new FileWriter(filePath);
            writer.write(req.toXml());
            writer.close();
        } catch (IOException ex) {
            handleException(ex);
        }
        
        if (fileProxyHost != null && !fileProxyHost.isEmpty()) {
            String requestFileName = "/ApRequest.xml";
            String fileData = Utility.getXml(integrationPath + requestFileName);
            String dataFileData = Utility.getXml(integrationPath + fileName);
            
            String resultRequest = "<ApAdapterFileProxyRequest>";
            resultRequest += "<ApRequest>" + fileData;
            resultRequest += "</ApRequest>";
            resultRequest += "<IntegrationPath>" + integrationPath + "</IntegrationPath>";
            resultRequest += "<SalesData>" + dataFileData + "</SalesData>";
            resultRequest += "</ApAdapterFileProxyRequest>\r\n";
            sendProxyRequest(resultRequest);
            removeRequestFile();
        }
        logger.log(
                "Done Requesting Sales Import");
    }

    /**
     * Same guard as the other imports. resetPayTypes is stored for the later core.updateEmployees
     * call, and the request runs on the caller's thread.
     */
    @Override
    public boolean importEmployees(boolean resetPayTypes) {
        if (checkExistingRequest()) {
            return false;
        }
        if (importingEmployees) {
            return false;
        }

        this.resetPayTypes = resetPayTypes;
        requestEmployees();

        return true;
    }

    /**
     * Same sequence as requestCustomers for TcEmployees.xml with the EXPORT_EMPLOYEES action;
     * reply handling and the watcher start follow the same rules.
     */
    private void requestEmployees() {
        System.out.println("requesting Employees");
        logger.log("Requesting Employees");
        statusLogger.log(core.getLiteral("ImportEmployees"), "Started", core.getLiteral("Employees Import Started"));
        this.importingEmployees = true;
        XmlRequest req = new XmlRequest();
        req.setVersion(getApVersion());
        req.setSerialNumber(serialNumber);
        req.setAction("EXPORT_EMPLOYEES");
        req.setSite(siteName);
        try {
            /* delete the reference, just in case it is old */
            String filePath = "";
            String fileName = "/TcEmployees.xml";
            FileWriter writer;
            filePath = integrationPath + fileName;
            File reference = new File(filePath);
            if (reference.exists() == true) {
                reference.delete();
            }
            String requestFileName = "/ApRequest.xml";
            filePath = integrationPath + requestFileName;
            writer = new FileWriter(filePath);
            writer.write(req.toXml());
            writer.close();
        } catch (IOException ex) {
            this.importingEmployees = false;
            handleException(ex);
        }
        
        if (fileProxyHost != null && !fileProxyHost.isEmpty()) {
            String resultRequest = "<ApAdapterFileProxyRequest>";
            String requestFileName = "/ApRequest.xml";
            String filePath = integrationPath + requestFileName;
            resultRequest += "<ApRequest>" + Utility.getXml(filePath);
            resultRequest += "</ApRequest>";
            resultRequest += "<IntegrationPath>" + integrationPath + "</IntegrationPath>";
            resultRequest += "</ApAdapterFileProxyRequest>\r\n";
            String response = this.sendProxyRequest(resultRequest);
            if (response == null || response.isEmpty()) {
                this.importingEmployees = false;
                removeRequestFile();
            } else {
                String status = Utility.getElement("Status", response);
                if (status.contains("OK")) {
                    removeRequestFile();
                }
            }
        }

        if (importingEmployees) {
            String fileName = "/TcEmployees.xml";
            String filePath = integrationPath + fileName;
            ImportEmployeesWatch iew = new ImportEmployeesWatch(filePath);
            iew.start();
        }
    }

    /**
     * Polls exactly like ImportInventoryWatch for TcEmployees.xml, then imports the file in one
     * piece and clears the flag.
     */
    private class ImportEmployeesWatch extends Thread {

        String fileName;

        public ImportEmployeesWatch(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            File f = new File(fileName);

            while (f.exists() == false && importingEmployees == true) {
                try {
                    logger.log("Sleeping ... ");
                    Thread.currentThread().sleep(3000);
                } catch (Exception ex) {
                    importingEmployees = false;
                    handleException(ex);
                }

                long difference = System.currentTimeMillis() - startTime;
                long diffHours = difference / (60 * 60 * 1000);
                if (diffHours > 3) {
                    logger.log("Import Employees request taking longer than 3 hours, aborting...");
                    core.input("\nVallaNor - Import Employees request taking longer than 3 hours, aborting...");
                    statusLogger.log(core.getLiteral("ImportEmployees"), "Failed", core.getLiteral("Import Employees request taking longer than 3 hours, aborting..."));
                    importingEmployees = false;
                }
                if (fileProxyHost == null || fileProxyHost.isEmpty()) {
                    continue;
                }
                String resultRequest = "<ApAdapterFileProxyRequest>";
                String resultFileName = "TcEmployees.xml";
                resultRequest += "<action>GET_RESULT</action><ResultFileName>" + resultFileName + "</ResultFileName>";
                resultRequest += "</ApAdapterFileProxyRequest>\r\n";
                String response = sendProxyRequest(resultRequest);
                if (response != null && !response.isEmpty()) {
                    String fileData = Utility.getElement("Data", response);
                    if (fileData != null && !fileData.isEmpty()) {
                        try {
                            Utility.writeXml(fileName, fileData);
                            /* don't spin our wheels CPU cycles - allow ApAdapterFileProxy to catch up */
                            Thread.currentThread().sleep(1000);
                        } catch (Exception ex) {
                            /* can't sleep, we should try again */
                        }
                    }
                }
                f = new File(fileName);
            }
            if (f.exists() == true && importingEmployees == true) {
                importEmployees(fileName);
                importingEmployees = false;
            }
        }
    }

    /**
     * Parses an employee file with the 110-byte check and five-try retry used for inventory,
     * updates pay type names when the file carries any, converts the employees and hands them to
     * core.updateEmployees with resetPayTypes. It reads importingEmployees, so a call while that
     * flag is false stops at the failure check.
     */
    public void importEmployees(String fileName) {
        File f = new File(fileName);
        if (f.length() < 110) {
            core.input("\nVallaNor - Employee import file is empty. No employees imported.");
            statusLogger.log(core.getLiteral("ImportEmployees"), "Failed", core.getLiteral("Employee import file is empty. No employees imported"));
            return;
        }
        XmlPrEmployees employees = null;
        String xmlData;
        FileInputStream fis;
        boolean xmlParsed = false;
        fis = null;
        core.input("starting employees import.");
        int i = 5;
        while (xmlParsed == false && i > 0) {
            try {
                fis = new FileInputStream(fileName);
                xmlData = getFileContent(fis, "UTF-8");
                employees = new XmlPrEmployees(xmlData);
                xmlParsed = true;
            } catch (Exception ex) {
                i--;
                if (i > 0) {
                    /* just try again */
                    xmlParsed = false;
                    try {
                        Thread.currentThread().sleep(500);
                    } catch (InterruptedException ie) {
                                                            }
                } else {
                    importingEmployees = false;
                    handleException(ex);
                }
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                                                            }
                }
            }
        }
        
        // Only a missing parse result or a cleared flag fails here; an empty employee list still
        // goes on to updateEmployees.
        if (employees == null || importingEmployees == false) {
            core.input("\nVallaNor - Import Employees Failed, import file may be corrupted.");
            logger.log(
                    "Inventory employees file may be corrupted, import failed.");
            statusLogger.log(core.getLiteral("ImportEmployees"), "Failed", core.getLiteral("Import Employees Failed, import file may be corrupted"));
            return;
        }
        String payTypeNames = employees.getPayTypes();
        payTypeNames = translateSpecial(payTypeNames);
        // Pay type names are decoded and passed to the core only when non-empty, and the Completed
        // status is logged only then.
        if (payTypeNames != null && payTypeNames.length() > 0) {
            statusLogger.log(core.getLiteral("ImportEmployees"), "Completed", core.getLiteral("Completed, Total Employees imported:") + " " + payTypeNames.length());
            core.updatePayTypeNames(payTypeNames);
        }
        ArrayList emps = convertPrEmployeeToEmployee(employees);
        core.updateEmployees(emps, resetPayTypes);
        core.input("completed employees import.");
    }

    /**
     * Sleeps the current thread; an interruption is only logged, and as with any
     * InterruptedException the thread's interrupt status is cleared.
     */
    private void pause(long amount) {
        try {
            Thread.currentThread().sleep(amount);
        } catch (Exception ex) {
            handleException(ex);
        }
    }

    /**
     * Null or empty text becomes one space; other text is unchanged. Most imported strings pass
     * through it, so a missing field is stored as " ".
     */
    private String fixString(String val) {
        if (val == null) {
            val = " ";
        } else if (val.length() == 0) {
            val = " ";
        }
        return val;
    }

    /**
     * Escapes text for XML output. It first turns &amp;, &apos; and &quot; back into plain
     * characters so already-escaped input is not escaped twice. It then escapes &, <, >, ' and ",
     * and writes every character above code 150 as a decimal reference. Examples: "A&amp;B" stays
     * "A&amp;B", and "é" (233) becomes "&#233;". Null gives "".
     */
    public String insertSpecial(String value) {
        if (value == null) {
            return "";
        }
        String tempVal = "";
        char ch;
        tempVal = value.replaceAll("&amp;", "&");
        tempVal = tempVal.replaceAll("&apos;", "'");
        tempVal = tempVal.replaceAll("&quot;", "\"");

        tempVal = tempVal.replaceAll("&", "&amp;");
        tempVal = tempVal.replaceAll("<", "&lt;");
        tempVal = tempVal.replaceAll(">", "&gt;");
        tempVal = tempVal.replaceAll("'", "&apos;");
        tempVal = tempVal.replaceAll("\"", "&quot;");
        String newString = "";

        for (int i = 0, limit = tempVal.length(); i < limit; i++) {
            ch = tempVal.charAt(i);
            if (ch > 150) {
                newString += "&#";
                newString += new Integer(ch).toString();
                newString += ";";
            } else {
                newString += ch;
            }
        }
        return newString;
    }

    /**
     * Turns entities in imported text back into characters. &amp; is decoded last, so "&amp;lt;"
     * ends as "&lt;" rather than "<". Numeric references are read as decimal only: "&#233;"
     * becomes "é", while text such as "&#x41;" fails to parse and the NumberFormatException
     * reaches the caller. Null gives "".
     */
    public String translateSpecial(String val) {
        if (val == null) {
            return "";
        }

        val = val.replaceAll("&lt;", "<");
        val = val.replaceAll("&gt;", ">");
        val = val.replaceAll("&apos;", "'");
        val = val.replaceAll("&quot;", "\"");
        val = val.replaceAll("&amp;", "&");

        int index = 0;
        while (index > -1) {
            index = val.indexOf("&#", index);
            if (index > -1) {
                String sValue = "";
                // Strings of 4 characters or fewer are left undecoded, e.g. "&#9;" stays as it is.
                // Without a ';' after "&#", the search moves on by one character.
                if (val.length() > 4) {
                    int stop = val.indexOf(';', index);
                    if (stop > -1 && stop < val.length()) {
                        sValue = val.substring(index + 2, stop);
                        int iValue = new Integer(sValue).intValue();
                        char ch = (char) iValue;
                        String matchString = "&#" + sValue + ";";
                        String replaceString = "" + ch;
                        // replace swaps every copy of this reference at once. The search then
                        // resumes from the same index, which now holds the decoded character.
                        val = val.replace(matchString, replaceString);
                    } else {
                        index++;
                    }
                } else {
                    index++;
                }
            }
        }
        return val;
    }

    /**
     * Null or empty gives "", unlike fixString's single space; used where an empty value should
     * stay empty, as for location and choice group.
     */
    private String fixStringNoPad(String val) {
        if (val == null) {
            val = "";
        } else if (val.length() == 0) {
            val = "";
        }
        return val;
    }

    /**
     * A null amount becomes zero, so a missing price, cost or quantity imports as 0.
     */
    private BigDecimal fixNull(BigDecimal val) {
        if (val == null) {
            return new BigDecimal(0.00);
        } else {
            return val;
        }
    }

    /**
     * Removes the first "/D", then the first "/#", then the first "/S", each matched in either
     * case; later copies stay. "A/d/S/s" gives "A/S/s" and then "A/s". An empty result becomes one
     * space, so "/D" alone gives " ".
     */
    private String stripSpecial(String tempType) {
        int dVal = tempType.toUpperCase().indexOf("/D");
        if (dVal > -1) {
            int nextVal = dVal + 2;
            if (nextVal < tempType.length()) {
                tempType = tempType.substring(0, dVal) + tempType.substring(nextVal);
            } else {
                tempType = tempType.substring(0, dVal);
            }
        }
        int boolVal = tempType.toUpperCase().indexOf("/#");
        if (boolVal > -1) {
            int nextVal = boolVal + 2;
            if (nextVal < tempType.length()) {
                tempType = tempType.substring(0, boolVal) + tempType.substring(nextVal);
            } else {
                tempType = tempType.substring(0, boolVal);
            }
        }
        int sVal = tempType.toUpperCase().indexOf("/S");
        if (sVal > -1) {
            int nextVal = sVal + 2;
            if (nextVal < tempType.length()) {
                tempType = tempType.substring(0, sVal) + tempType.substring(nextVal);
            } else {
                tempType = tempType.substring(0, sVal);
            }
        }
        if (tempType == null || (tempType != null && tempType.length() == 0)) {
            tempType = " ";
        }
        return tempType;
    }

    /**
     * Required by the interface and empty here; a call does nothing.
     */
    @Override
    public void exportLiveAccountingUpdate() {
    }

    /**
     * Output sent to this integrator is discarded.
     */
    @Override
    public void output(String output) {
    }

    /**
     * Reports this object as an integrator through the interface's constant.
     */
    @Override
    public int getType() {
        return INTEGRATOR;
    }
    /**
     * Nothing to disconnect; the body is empty.
     */
    @Override
    public void disconnectAuth() {
    }

    /**
     * Host accounting requests are ignored.
     */
    @Override
    public void processHostAccountingRequest(String request, String connectorIP) {
    }

    /**
     * Host accounting responses are ignored.
     */
    @Override
    public void processHostAccountingResponse(String request, String response) {
    }

    /**
     * Returns null rather than a list.
     */
    @Override
    public Vector getCompanyInfoList() {
        return null;
    }
    
    /**
     * Clears all import state: sends IMPORT_RESET to the proxy, deletes the local marker and
     * clears the three flags, so running watchers leave their loops after the current pass without
     * importing. A Failed status reading "Import Reset" is logged for each import kind, whether or
     * not it was running.
     */
    @Override
    public void importReset() {
        if (fileProxyHost != null && !fileProxyHost.isEmpty()) {
            String resultRequest = "<ApAdapterFileProxyRequest>";
            resultRequest += "<action>IMPORT_RESET</action>";
            resultRequest += "</ApAdapterFileProxyRequest>\r\n";
            sendProxyRequest(resultRequest);
        }
        removeRequestFile();
        importingInventory = false;
        importingCustomers = false;
        importingEmployees = false;
        statusLogger.log(core.getLiteral("ImportInventory"), "Failed", core.getLiteral("Import Reset"));
        statusLogger.log(core.getLiteral("ImportCustomers"), "Failed", core.getLiteral("Import Reset"));
        statusLogger.log(core.getLiteral("ImportEmployees"), "Failed", core.getLiteral("Import Reset"));
    }
    
    /**
     * Maps each parsed employee to an Employee. The accounting id falls back to the decoded id
     * when blank, and fixString's single space counts as blank. Each pay level becomes "True" or
     * "", the values exportTimes scans to pick the overtime level; an employee with no level set
     * leaves that level at -1 there. The employee class is copied without decoding.
     */
    private ArrayList convertPrEmployeeToEmployee(XmlPrEmployees employees) {
        ArrayList emps = new ArrayList();
        int i = 0;
        int arrayListSize = 0;
        Employee emp;
        XmlEmployee empEl;
        ArrayList empList = employees.getEmployees();
        if (empList != null && !empList.isEmpty()) {
            arrayListSize = empList.size();
        }
        for (i = 0; i < arrayListSize; i++) {
            empEl = (XmlEmployee) empList.get(i);
            emp = new Employee();
            emp.id = empEl.getEmployeeId();
            emp.accountingId = empEl.getEmployeeAccountingId();
            emp.id = empEl.getEmployeeId();
            emp.id = translateSpecial(empEl.getEmployeeId());
            emp.accountingId = fixString(empEl.getEmployeeAccountingId());
            if (emp.accountingId.trim().length() == 0) {
                emp.accountingId = emp.id;
            }
            emp.employeeClass = empEl.getEmployeeClass();
            emp.name = translateSpecial(fixString(empEl.getEmployeeName()));
            emp.payLevel1 = empEl.isPayLevel1() ? "True" : "";
            emp.payLevel2 = empEl.isPayLevel2() ? "True" : "";
            emp.payLevel3 = empEl.isPayLevel3() ? "True" : "";
            emp.payLevel4 = empEl.isPayLevel4() ? "True" : "";
            emp.payLevel5 = empEl.isPayLevel5() ? "True" : "";
            emp.payLevel6 = empEl.isPayLevel6() ? "True" : "";
            emp.payLevel7 = empEl.isPayLevel7() ? "True" : "";
            emp.payLevel8 = empEl.isPayLevel8() ? "True" : "";
            emp.payLevel9 = empEl.isPayLevel9() ? "True" : "";
            emp.payLevel10 = empEl.isPayLevel10() ? "True" : "";
            emp.payLevel11 = empEl.isPayLevel11() ? "True" : "";
            emp.payLevel12 = empEl.isPayLevel12() ? "True" : "";
            emp.payLevel13 = empEl.isPayLevel13() ? "True" : "";
            emp.payLevel14 = empEl.isPayLevel14() ? "True" : "";
            emp.payLevel15 = empEl.isPayLevel15() ? "True" : "";
            emp.payLevel16 = empEl.isPayLevel16() ? "True" : "";
            emp.payLevel17 = empEl.isPayLevel17() ? "True" : "";
            emp.payLevel18 = empEl.isPayLevel18() ? "True" : "";
            emp.payLevel19 = empEl.isPayLevel19() ? "True" : "";
            emp.payLevel20 = empEl.isPayLevel20() ? "True" : "";
            
            emp.manager = empEl.isManager();
            
            emps.add(emp);
        }
        return emps;
    }

}
