/*
 * Links the point-of-sale core to a Sage Live company, importing products, stock, price books and
 * customers and exporting items, sales, credit notes, payment journals, stock movements, receipts
 * and adjustments. initialize must run first, as it stores the core, loggers, parameters and
 * credentials the other methods read. Most entry points set a busy flag and start a worker thread,
 * which reads through sendSageQuery and writes through sendSageUpdate; both renew the token on a
 * 401. A sales export loads lookup tables, queues documents, lines and tender totals in shared
 * fields through addInvoice and addCreditMemo, then sends, posts and journals them. Inner classes
 * render request bodies.
 */
package VallaNor;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import QuasaLix.CompanySetupInfo;
import QuasaLix.POSDataContainer;
import QuasaLix.SageAuth;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.Transaction;
import java.sql.Timestamp;
import java.util.List;
import QuasaRen.AdjustmentSession;
import QuasaRen.InventoryItem;
import QuasaRen.ReceivingSession;
import QuasaLix.Customer;
import QuasaLix.Till;
import QuasaLix.Tender;
import QuasaLix.UnitOfMeasure;
import java.util.Iterator;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Registered with the core as its integrator handler in initialize while isNoAccounting returns
 * false; the public import and export methods below are the entry points that start its worker
 * threads.
 */
public class ZenveRelSageLiveIntegrator implements ServerObject, VallaNorBase
{
    /**
     * Per-document tender totals: paymentItems maps a payment type name such as "Cash" or "Other"
     * to a Double sum, and documentId holds the invoice number or the till-plus-sequence summary
     * number under which the object is stored in paymentList.
     */
    class TransactionPayments
    {
        Hashtable paymentItems;
        String    documentId;

        public TransactionPayments()
        {
            paymentItems = new Hashtable();
        }

        /**
         * Keeps the given table itself rather than a copy, so later puts through either reference
         * change the same map.
         */
        public TransactionPayments(String id, Hashtable payments)
        {
            documentId = id;
            paymentItems = payments;
        }
    }

    /**
     * A price amount that is either global or tied to a list of items; when isItemBased is false
     * the given list is ignored and items starts as a new empty list.
     */
    class PriceLevel
    {
        boolean isItemBased;
        double amount;
        ArrayList items;

        public PriceLevel(boolean isItemBased, ArrayList priceItems, double price)
        {
            this.isItemBased = isItemBased;
            this.amount = price;

            if (isItemBased)
            {
                this.items = priceItems;
            }
            else
            {
                this.items = new ArrayList();
            }
        }
    }

    /**
     * Created in initialize from the formatted core version; output and the import and export
     * methods write their traces to it.
     */
    private VallaNorLogger logger;

    private CompanySetupInfo companyInfo;
    private IntegratorStatusLogger   statusLogger;
    /**
     * Insert and update use the same REST sobjects prefix; sendSageUpdate appends the object type
     * for inserts, and type, record Id and ?_HttpMethod=PATCH for the posting updates in
     * prepareSalesExport.
     */
    private String sageInsertEndpoint        = "/services/data/v39.0/sobjects/";
    private String sageUpdateEndpoint        = "/services/data/v39.0/sobjects/";
    /**
     * Journals are posted through this separate route, which takes the JSON array that
     * SageJournal.toXml builds when isPosting is true, not the XML insert body.
     */
    private String sageJournalPostEndpoint   = "/services/apexrest/s2cor/api/1.0/journal/post";
    // Where the access token is renewed (Salesforce's login host unless the module sets LoginUrl).
    private String loginUrl                  = "https://login.salesforce.com";
    /**
     * companyRef and currencyRef are set by setCompanyRef and locationRef by setLocationRef; each
     * is reset to empty before its lookup and then written into the trade documents, journals,
     * lines and stock movements built afterwards.
     */
    private String companyRef;
    private String locationRef;
    private String currencyRef;
    /**
     * Current credentials, replaced only through getSageAuth; every request reads the instance URL
     * and bearer token from it.
     */
    private SageAuth  sageAuth;
    /**
     * siteName through taxableCode come from the parameter table in initialize and
     * updateParameters and default to empty; checkSageSetupComplete refuses imports and exports
     * while the ones its country needs are empty.
     */
    private String    siteName;
    private String    taxTreatment;
    private String    bankAccount;
    private String    nonTaxCode;
    private String    taxableCode;
    private String    encryptKey;
    private String    serialNumber;
    /**
     * Taken from the company setup; "CA" and "UK" select the tax-treatment and VAT-code path for
     * documents and lines, any other value the posTax and taxable or non-taxable code path.
     */
    private String    countryCode        = "";
    /**
     * Record Id of the CashSales account, found or created by addCashCustomer at the start of each
     * sales export and used as the customer of every sale without a customer code.
     */
    private String    cashCustomerId     = "";
    /**
     * Cache of product name or code to product record Id, filled by loadItems, getItemRefId and
     * addNewItem and consulted first when a sale line needs its product.
     */
    private Hashtable itemsTable         = new Hashtable();
    /**
     * Cache of stock-keeping-unit name to record Id, filled by loadStockItems and read by
     * addInvoice and addCreditMemo for stock lines.
     */
    private Hashtable stockItemsTable    = new Hashtable();
    /**
     * Ledger account name to Id, rebuilt by getGlDepartments at the start of each export; line
     * ledger accounts and the tender summary account are resolved through it.
     */
    private Hashtable glDepartments      = new Hashtable();
    /**
     * Tag name to Id for the CustomerReceiptType dimension, e.g. "Cash" or "Visa"; sendPayments
     * uses the value as the payment-type journal tag.
     */
    private Hashtable paymentMethods     = new Hashtable();
    /**
     * Tag name to Id for the PaymentAdjustmentType dimension; sendPayments reads the "None
     * (partial payment)" entry from it.
     */
    private Hashtable paymentAdjustmentTypes = new Hashtable();
    /**
     * Tax code UID to Id; the keys looked up are the UIDs named by the TaxableCode and
     * NonTaxableCode parameters or by the second half of a VatN parameter.
     */
    private Hashtable taxCodes           = new Hashtable();
    /**
     * Tax treatment name to Id; looked up with the TaxTreatment parameter for CA and UK, and with
     * the company sales tax code to set posTax.
     */
    private Hashtable taxTreatments      = new Hashtable();
    /**
     * Document number to TransactionPayments for the current export; sendPayments reads it by the
     * document's number, so a document with no entry here gets no journal.
     */
    private Hashtable paymentList        = new Hashtable();
    /**
     * Price book keys "Standard", "Cost" and "PriceBook1" to "PriceBook5" mapped to book Ids, as
     * built by getPriceBooks.
     */
    private Hashtable priceBooks         = new Hashtable();
    /**
     * After initialize this is the parameter table itself, holding both the raw parameters and the
     * VAT code pairs split out of the VatN entries.
     */
    private Hashtable vatCodes           = new Hashtable();
    /**
     * Refilled from the core at the start of each sales export.
     */
    private POSDataContainer tenderCodes = null;
    /**
     * Trade document type Id for stock receipts, looked up by prepareExportItemReceipts while
     * empty and kept for later runs.
     */
    private String    stockOutputTypeRef;
    private String    stockReceiptTypeRef;
    /**
     * Trade document type, dimension and journal type Ids filled by getSageSetupInfo before each
     * sales export; an empty value is reported but does not stop the export.
     */
    private String    invoiceDimensionTypeRef = "";
    private String    invoiceTypeRef = "";
    private String    customerDimensionTypeRef = "";
    private String    bankAccountDimensionTypeRef = "";
    private String    paymentAdjustmentTypeDimensionRef = "";
    private String    paymentTypeDimensionRef = "";
    private String    cashSalesCustomerDimensionRef;
    private String    creditNoteTypeRef = "";
    private String    creditNoteDimensionTypeRef = "";
    private String    customerRefundJournalTypeRef = "";
    private String    customerReceiptJournalTypeRef = "";
    /**
     * Tax treatment Id for the company sales tax code, set in prepareSalesExport; documents and
     * lines outside CA and UK use it as their tax treatment.
     */
    private String    posTax;
    /**
     * Working state of one sales export, reset in prepareSalesExport: summary and
     * summaryCreditMemo collect summarized cash sales and refunds, invoicesList and
     * creditNotesList hold the documents to send, and invoiceLineItems maps a document number to
     * its Vector of SageTransactionItem lines.
     */
    Vector summaryLineItems           = new Vector();
    Vector summaryCreditLineItems     = new Vector();
    Vector invoicesList               = null;
    Vector creditNotesList            = null;
    SageTransaction summary           = null;
    TransactionPayments summaryCredits  = null;
    TransactionPayments summaryPayments = null;
    SageTransaction summaryCreditMemo = null;
    Hashtable invoiceLineItems        = new Hashtable();
    /**
     * Busy flags: the entry points set their own flag before starting a worker, and
     * checkExistingRequest reports true while any of them is set.
     */
    private boolean importingInventory = false;
    private boolean importingCustomers = false;
    private boolean importingEmployees = false;
    private boolean exportingSales     = false;
    private boolean exportingItems     = false;
    private boolean exportingTimes     = false;
    private boolean refreshingItemsTable = false;
    private boolean useSandbox         = false;
    /**
     * Defaults to true; when false, updateInventory keeps the prices and cost of items already in
     * the core instead of taking them from the price books.
     */
    private boolean itemPriceUpdate    = true;
    /**
     * Initialized true, but initialize sets it false unless SummarizeAllCashSales parses as true;
     * when on, cash sales and cash refunds are merged into one summary invoice and one summary
     * credit note per export.
     */
    private boolean summarizeAllCashSales   = true;
    /**
     * When true, output also echoes each message to the core console.
     */
    private boolean debug            = false;
    ServerCore core = null;
    PriceLevel priceLevel2;
    PriceLevel priceLevel3;
    PriceLevel priceLevel4;
    PriceLevel priceLevel5;

    /**
     * Formats the core version with at least two integer digits and one to three decimals, e.g.
     * 3.5 gives "03.5" and 12.125 gives "12.125".
     */
    private final DecimalFormat decimal = new DecimalFormat("00.0##");
    /**
     * Formats a fraction as a percentage with at least two integer digits and one decimal, e.g.
     * 0.125 gives "12.5%" and 0.05 gives "05.0%".
     */
    private final DecimalFormat decimalPercent = new DecimalFormat("00.0%");

    /**
     * Must run before the other entry points, since it sets core, logger, statusLogger,
     * companyInfo and the parameters they read; keys that are missing or empty fall back to the
     * defaults shown below.
     */
    public void initialize(ServerCore serverCore, Hashtable vatTable)
    {
        core = serverCore;
        logger = VallaNorLogger.getInstance(getApVersion());
        // Sleeps half a second before reading parameters; an interruption goes to handleException,
        // which reads core and logger, so both are assigned first.
        pause(500);
        if (vatTable.get("LoginUrl") != null)
            loginUrl = (String) vatTable.get("LoginUrl");

        // Accepts "ItemUpdate" or "itemUpdate"; only a present, non-empty value changes the
        // default of true, and Boolean.parseBoolean turns anything but "true" in any case, e.g.
        // "yes", into false.
        String itemUpdate = (String)vatTable.get("ItemUpdate");
        if (itemUpdate == null || itemUpdate.length() == 0)
            itemUpdate = ((String)vatTable.get("itemUpdate"));

        if (itemUpdate != null && itemUpdate.length() != 0)
            itemPriceUpdate = Boolean.parseBoolean(itemUpdate);
        else
            itemPriceUpdate = true;

        // A missing or empty SummarizeAllCashSales turns summarizing off here, overriding the
        // field's initial true.
        String summarizeCashSales = (String)vatTable.get("SummarizeAllCashSales");
        if (summarizeCashSales != null && summarizeCashSales.length() != 0)
            summarizeAllCashSales = Boolean.parseBoolean(summarizeCashSales);
        else
            summarizeAllCashSales = false;

        // Debug follows the same rule: only "true" in any case turns on echoing to the console.
        String debugFlag = (String)vatTable.get("Debug");
        if (debugFlag != null && debugFlag.length() != 0)
            debug = Boolean.parseBoolean(debugFlag);
        else
            debug = false;

        // The string parameters default to empty, which is what checkSageSetupComplete tests for;
        // nothing trims them, so a value of a single space counts as set.
        String encrypt = (String)vatTable.get("EncryptKey");
        if (encrypt != null && !encrypt.isEmpty())
            encryptKey = encrypt;
        else
            encryptKey = "";

        String companyName = (String)vatTable.get("CompanyName");
        if (companyName != null && !companyName.isEmpty())
            siteName = companyName;
        else
            siteName = "";

        String treatment = (String)vatTable.get("TaxTreatment");
        if (treatment != null && !treatment.isEmpty())
            taxTreatment = treatment;
        else
            taxTreatment = "";

        String account = (String)vatTable.get("BankAccount");
        if (account != null && !account.isEmpty())
            bankAccount = account;
        else
            bankAccount = "";

        String zeroRate = (String)vatTable.get("NonTaxableCode");
        if (zeroRate != null && !zeroRate.isEmpty())
            nonTaxCode = zeroRate;
        else
            nonTaxCode = "";

        String taxCode = (String)vatTable.get("TaxableCode");
        if (taxCode != null && !taxCode.isEmpty())
            taxableCode = taxCode;
        else
            taxableCode = "";

        serialNumber = serverCore.getSerialNumber();

        // isNoAccounting returns false in this class, so registration with the core and the
        // credential check run unless a subclass overrides it.
        if (!isNoAccounting())
        {
            core.setIntegratorHandler(this);
            core.input(core.getLiteral("\nZenveRelSageLiveIntegrator started...\n"));

            // Stored credentials are loaded into the core before checkSageAuthExpiration, which
            // fetches them back through getSageAuth and tries a token renewal when they are no
            // longer valid.
            core.readSageAuthValues();
            checkSageAuthExpiration();
        }

        // With no credentials held the sandbox flag stays false.
        if (sageAuth != null && sageAuth.usingSandbox)
            useSandbox = true;
        else
            useSandbox = false;

        // Add the "VatN" parameters (account;value) to the VAT codes table
        vatCodes = vatTable;
        // vatCodes is now the caller's table itself, not a copy, so the pairs added below are
        // stored in that table next to the raw parameters.
        int numCodes = 0;

        if (vatCodes != null && vatCodes.size() > 0)
            numCodes = vatCodes.size();

        // Keys Vat1 up to VatN are probed, N being the table size taken before the loop, e.g. a
        // table of 12 entries checks Vat1 to Vat12; missing numbers are skipped and a key numbered
        // above the table size is never read.
        for (int x=1; x <= numCodes; x++)
        {
            String vatParam = (String)vatTable.get("Vat" + x);
            String[] vatValues;
            String vatAccount;
            String vatValue;

            if (vatParam != null && vatParam.length() > 0)
            {
                try
                {
                    vatValues = vatParam.split(";");

                    // Only a value with exactly one semicolon is used: "A;B" maps key "A" to "B",
                    // while "A;B;C" splits into three parts and "A;" into one, since split drops
                    // trailing empty strings, and both are ignored.
                    if (vatValues != null && vatValues.length == 2)
                    {
                        vatAccount = vatValues[0];
                        vatValue   = vatValues[1];

                        // Add it to the hashtable
                        vatCodes.put(vatAccount, vatValue);
                    }
                }
                catch (Exception e)
                {

                }
            }
        }

        // Passed to IntegratorStatusLogger as its action limit; a value Integer.valueOf cannot
        // parse leaves the default of 1.
        int actionsLimit = 1;
        String logActionLimit = (String) vatTable.get("ActionLogLimit");

        if (logActionLimit != null)
        {
            try
            {
                actionsLimit = Integer.valueOf(logActionLimit);
            }
            catch (Exception e)
            {

            }
        }

        // Get the status logger instance
        statusLogger = new IntegratorStatusLogger(core, actionsLimit);

        // Lastly, get the company information
        companyInfo = serverCore.getCompanySetup();

        // An empty BankAccount parameter becomes "Tender Summary", the bank account name that
        // sendPayments looks up as a dimension tag; updateParameters does not apply this default.
        if (bankAccount == null || bankAccount.isEmpty())
            bankAccount = "Tender Summary";

        // Without company setup countryCode stays empty, which checkSageSetupComplete and the tax
        // code paths treat as the non-CA, non-UK case.
        if (companyInfo != null)
        {
            countryCode = companyInfo.country;

            // The CompanyName parameter takes precedence; the company setup's site name fills
            // siteName only when the parameter left it empty.
            if (siteName == null || siteName.isEmpty())
                setSiteName(companyInfo.siteName);
        }
    }

    /**
     * Re-reads the same parameters as initialize while the integrator runs, without touching
     * credentials, loggers or company setup; the sandbox flag follows whatever credentials are
     * held now.
     */
    public void updateParameters(Hashtable vatTable)
    {
        String itemUpdate = (String)vatTable.get("ItemUpdate");
        if (itemUpdate == null || itemUpdate.length() == 0)
            itemUpdate = ((String)vatTable.get("itemUpdate"));

        if (itemUpdate != null && itemUpdate.length() != 0)
            itemPriceUpdate = Boolean.parseBoolean(itemUpdate);
        else
            itemPriceUpdate = true;

        String summarizeCashSales = (String)vatTable.get("SummarizeAllCashSales");
        if (summarizeCashSales != null && summarizeCashSales.length() != 0)
            summarizeAllCashSales = Boolean.parseBoolean(summarizeCashSales);
        else
            summarizeAllCashSales = false;

        String debugFlag = (String)vatTable.get("Debug");
        if (debugFlag != null && debugFlag.length() != 0)
            debug = Boolean.parseBoolean(debugFlag);
        else
            debug = false;

        String encrypt = (String)vatTable.get("EncryptKey");
        if (encrypt != null && !encrypt.isEmpty())
            encryptKey = encrypt;
        else
            encryptKey = "";

        String companyName = (String)vatTable.get("CompanyName");
        if (companyName != null && !companyName.isEmpty())
            siteName = companyName;
        else
            siteName = "";

        String treatment = (String)vatTable.get("TaxTreatment");
        if (treatment != null && !treatment.isEmpty())
            taxTreatment = treatment;
        else
            taxTreatment = "";

        String account = (String)vatTable.get("BankAccount");
        if (account != null && !account.isEmpty())
            bankAccount = account;
        else
            bankAccount = "";

        String zeroRate = (String)vatTable.get("NonTaxableCode");
        if (zeroRate != null && !zeroRate.isEmpty())
            nonTaxCode = zeroRate;
        else
            nonTaxCode = "";

        String taxCode = (String)vatTable.get("TaxableCode");
        if (taxCode != null && !taxCode.isEmpty())
            taxableCode = taxCode;
        else
            taxableCode = "";

        serialNumber = core.getSerialNumber();

        if (sageAuth != null && sageAuth.usingSandbox)
            useSandbox = true;
        else
            useSandbox = false;

        // Add the "VatN" parameters (account;value) to the VAT codes table
        vatCodes = vatTable;
        // As in initialize, vatCodes becomes the new parameter table and the VatN pairs are added
        // into it, so pairs from the previous table are not carried over.
        int numCodes = 0;

        if (vatCodes != null && vatCodes.size() > 0)
            numCodes = vatCodes.size();

        for (int x=1; x <= numCodes; x++)
        {
            String vatParam = (String)vatTable.get("Vat" + x);
            String[] vatValues;
            String vatAccount;
            String vatValue;

            if (vatParam != null && vatParam.length() > 0)
            {
                try
                {
                    vatValues = vatParam.split(";");

                    if (vatValues != null && vatValues.length == 2)
                    {
                        vatAccount = vatValues[0];
                        vatValue   = vatValues[1];

                        // Add it to the hashtable
                        vatCodes.put(vatAccount, vatValue);
                    }
                }
                catch (Exception e)
                {

                }
            }
        }
    }

    /**
     * Used to pick the logger instance; see decimal for the format.
     */
    private String getApVersion()
    {
        return decimal.format(core.getApVersion());
    }

    public String getEncryptKey()
    {
        return encryptKey;
    }

    /**
     * Ignores its argument and returns a two-element array whose entries are both null.
     */
    public String[] getIdAndSecret(String idAndSecret)
    {
        return new String[2];
    }

    /**
     * Takes the core's credentials when none are held yet; afterwards they replace the held ones
     * only when both the created value and the token text differ, and a replacement is announced
     * and followed by an expiry check.
     */
    public void getSageAuth()
    {
        SageAuth credentials = core.getSageAuth();

        if (credentials != null)
        {
            if (sageAuth == null)
                sageAuth = credentials;
            else
            {
                if (credentials.created != sageAuth.created)
                {
                    if (credentials.token.compareTo(sageAuth.token) != 0)
                    {
                        sageAuth = credentials;
                        core.input(core.getLiteral("SageAuth Credentials Successfully Refreshed"));
                        checkSageAuthExpiration();
                    }
                }
            }
        }
    }

    /* Returns true if credentials are valid, false if not*/
    public boolean checkSageAuthExpiration()
    {
        // getSageAuth runs first so the check uses the newest credentials the core holds; an
        // invalid token gets one renewal attempt, and every failure falls through to return false.
        boolean valid = false;
        getSageAuth();

        if (sageAuth != null)
        {
            valid = sageAuth.isValid();

            if (valid)
                return true;
            else
            {
                core.input("Sage Live Account Credentials have Expired. Attempting to auto-renew");
                valid = renewSageAuthToken();

                if (valid)
                    return true;
            }
        }
        else
            core.input(core.getLiteral("SageAuth credentials are not valid. Please connect with Sage Live via AccuPOS Management"));

        return false;
    }

    /**
     * Runs a query through the REST query resource, following nextRecordsUrl until a page reports
     * done, and returns all page bodies joined in order; callers pick records out of the joined
     * text with getElement or getSageElementList.
     */
    public String sendSageQuery(String queryString)
    {
        URL url = null;
        StringBuilder os = null;
        HttpsURLConnection conn = null;
        String response = "";
        String targetURL = "";
        String nextRecordsUrl;
        boolean lastChunk  = false;
        String instanceUrl = "";
        SSLContext sc = null;
        SSLSocketFactory socketFactory = null;

        try
        {
            // The instance URL is read once, so next-page paths and retries after a renewal are
            // built against the host in use when the call began.
            instanceUrl = sageAuth.getSageInstanceUrl();
            // URLEncoder turns spaces into '+' and escapes '=' and quotes; the two replaces put
            // back '=' and the single quote, e.g. "WHERE Id = 'a1'" is sent as "WHERE+Id+=+'a1'".
            queryString = URLEncoder.encode(queryString, "UTF-8").replace("%3D", "=").replace("%27", "'");
            targetURL = instanceUrl + "/services/data/v39.0/query?q=" + queryString;
            // A new TLS 1.2 context is made the JVM default and initialized with the default key
            // managers, trust managers and random source, since all three init arguments are null.
            sc = SSLContext.getInstance("TLSv1.2");
            sc.setDefault(sc);
            sc.init(null, null, null);
            socketFactory = sc.getSocketFactory();

            // Each pass opens one connection for one page; the loop ends when a page says done,
            // when nothing has been collected, or when a token renewal fails.
            while (!lastChunk)
            {
                // Get connection to Sage Live Web Service
                url = new URL(targetURL);
                output("URL to Sage:" + url);

                conn = (HttpsURLConnection) url.openConnection();
                conn.setSSLSocketFactory(socketFactory);
                conn.setRequestMethod("GET");
                // Responses are asked for as XML because the callers read them with element
                // lookups.
                conn.setRequestProperty("Accept", "application/xml");
                conn.setRequestProperty("Content-Type", "application/json");
                // The token is read from sageAuth on each pass, so the retry after
                // renewSageAuthToken carries the renewed token.
                conn.setRequestProperty("Authorization", "Bearer " + sageAuth.token);
                conn.setDoOutput(true);

                // Get Request Response and process it
                os = new StringBuilder();
                int responseCode = conn.getResponseCode();

                // A 200 page is appended to response; a 401 replaces response with a marker text
                // tested below; any other code only logs the error body and leaves response as it
                // was.
                if (responseCode == HttpsURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "utf-8"));
                    String line;

                    while ((line = br.readLine()) != null)
                        os.append(line + "\n");

                    br.close();
                    response = response + os.toString();
                    output("Request Response from Sage:" + os.toString());
                }
                else if (responseCode == 401)   // Access token expired
                {
                    response = "OAuth Credentials Invalid";
                }
                else
                {
                    output("" + conn.getResponseMessage());
                    BufferedReader br = new BufferedReader(new InputStreamReader((conn.getErrorStream()), "utf-8"));
                    String line;

                    while ((line = br.readLine()) != null)
                        os.append(line + "\n");

                    br.close();
                    output("" + os.toString());
                }

                // Check to see if credentials are valid
                if (response != null && !response.isEmpty())
                {
                    // A pass that collected nothing leaves response empty, and the outer test then
                    // ends the loop instead of repeating the request; the marker text here stands
                    // for a 401.
                    if (response.contains("OAuth Credentials Invalid"))
                    {
                        output("Sage Live Account Credentials have Expired. Attempting to auto-renew");

                        // After a successful renewal response is cleared and the same targetURL is
                        // requested again; when renewal fails, the marker text is what the caller
                        // gets back.
                        if (renewSageAuthToken())
                            response = "";
                        else
                            lastChunk = true;
                    }
                    else
                    {
                        // done and the next page's URL are read from this page, not from the
                        // pages so far; a page without done (an error's text) is the last.
                        boolean done = Utility.getBooleanElement("done", os.toString(), true);
                        lastChunk = done;

                        if (!lastChunk)
                        {
                            nextRecordsUrl = Utility.getElement("nextRecordsUrl", os.toString());
                            targetURL = instanceUrl + nextRecordsUrl;
                        }
                    }
                }
                else
                    lastChunk = true;
            }
        }
        catch (Exception e)
        {
            // Any exception is printed and the text gathered so far is returned; with no
            // credentials held, getSageInstanceUrl fails at once and "" is returned.
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Writes payload to instanceUrl + resource + id and returns the response body, or
     * "<success>true</success>" when a 200, 201 or 204 reply has no body, so callers read success
     * and id with the same element lookups; id carries the object type, optionally followed by a
     * record Id and query string.
     */
    public String sendSageUpdate(String resource, String id, StringBuffer payload, boolean jsonFormat)
    {
        URL url = null;
        OutputStreamWriter writer;
        HttpsURLConnection conn = null;
        StringBuilder os = null;
        String response = "";
        String targetURL = "";
        boolean done = false;
        String instanceUrl = "";
        SSLContext sc = null;
        SSLSocketFactory socketFactory = null;

        try
        {
            instanceUrl = sageAuth.getSageInstanceUrl();
            targetURL = instanceUrl + resource + id;
            sc = SSLContext.getInstance("TLSv1.2");
            sc.setDefault(sc);
            sc.init(null, null, null);
            socketFactory = sc.getSocketFactory();

            while (!done)
            {
                // Get connection to Sage Live Web Service
                url = new URL(targetURL);
                output("URL to Sage:" + url);

                // Although GET is set, getting the output stream with doOutput enabled makes the
                // JDK connection send the request as a POST.
                conn = (HttpsURLConnection) url.openConnection();
                conn.setSSLSocketFactory(socketFactory);
                conn.setRequestMethod("GET");
                // jsonFormat is true only for the journal posting call, whose body is a JSON
                // array; the other callers send XML.
                if (jsonFormat)
                {
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Content-Type", "application/json");
                }
                else
                {
                    conn.setRequestProperty("Accept", "application/xml");
                    conn.setRequestProperty("Content-Type", "application/xml");
                }
                conn.setRequestProperty("Authorization", "Bearer " + sageAuth.token);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);

                // The whole payload is written before the response code is read; on a retry after
                // renewal it is written again on a new connection.
                writer = new OutputStreamWriter(conn.getOutputStream());
                writer.write(payload.toString());
                writer.flush();

                // Get Request Response and process it
                os = new StringBuilder();
                int responseCode = conn.getResponseCode();

                // 200, 201 and 204 count as success; 401 sets the marker; any other status logs
                // the code, message and error body and returns whatever response holds, which is
                // empty on a first attempt.
                if (responseCode == HttpsURLConnection.HTTP_OK || responseCode == 201 || responseCode == 204)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "utf-8"));
                    String line;

                    while ((line = br.readLine()) != null)
                        os.append(line + "\n");

                    br.close();
                    response = response + os.toString();

                    // A 204 reply has no body, so without this marker callers would find no
                    // success element, e.g. a PATCH answered with 204 yields
                    // "<success>true</success>".
                    if (response.isEmpty())
                        response = "<success>true</success>";

                    output("Request Response from Sage:" + os.toString());
                }
                else if (responseCode == 401)   // Access token expired
                {
                    response = "OAuth Credentials Invalid";
                }
                else
                {
                    output("Http Error Response:" + conn.getResponseCode());
                    output("Response Message" + conn.getResponseMessage());
                    BufferedReader br = new BufferedReader(new InputStreamReader((conn.getErrorStream()), "utf-8"));
                    String line;

                    while ((line = br.readLine()) != null)
                        os.append(line + "\n");

                    br.close();
                    output("" + os.toString());
                }

                // Check to see if credentials are valid
                done = true;

                // One attempt is made unless the token expired and renewal worked; then the
                // cleared response and done = false send the same payload again with the new
                // token.
                if (response != null && !response.isEmpty())
                {
                    if (response.contains("OAuth Credentials Invalid"))
                    {
                        done = false;
                        output("Sage Live Account Credentials have Expired. Attempting to auto-renew");

                        if (renewSageAuthToken())
                            response = "";
                        else
                            done = true;
                    }
                }

                // The writer is closed at the end of each pass, after the response has been read.
                writer.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Trades the stored refresh token for a new access token by posting form fields to loginUrl +
     * /services/oauth2/token with format=xml, stores the result through core.setSageAuthValues,
     * reloads sageAuth through getSageAuth and returns true; any other outcome returns false.
     */
    private boolean renewSageAuthToken()
    {
        boolean success = false;

        try
        {
            StringBuffer querystring = new StringBuffer();

            querystring.append("grant_type=refresh_token&");
            querystring.append("client_id=" + sageAuth.getConsumerKey() + "&");
            querystring.append("client_secret=" + sageAuth.getConsumerSecret() + "&");
            querystring.append("refresh_token=" + sageAuth.refreshToken + "&");
            querystring.append("format=xml");
            String resource = loginUrl + "/services/oauth2/token";
            String accessToken = "";
            String serverResponse = "";
            OutputStreamWriter wr;
            StringBuilder os;
            SSLContext sc;
            SSLSocketFactory socketFactory;
            URL url = new URL(resource);

            sc = SSLContext.getInstance("TLSv1.2");
            sc.setDefault(sc);
            sc.init(null, null, null);
            socketFactory = sc.getSocketFactory();

            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(socketFactory);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            // Send the parameters over to Sage for authorization
            wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(querystring.toString());
            wr.flush();

            // Get response from Sage and parse out the OAuth parameters
            os = new StringBuilder();
            if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK)
            {
                BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "utf-8"));
                String line;

                while ((line = br.readLine()) != null)
                    os.append(line + "\n");

                br.close();

                // The reply is read as XML: access_token, instance_url and issued_at are taken
                // from inside its OAuth element, and a 200 reply without that element returns
                // false without a message.
                serverResponse = Utility.getElement("OAuth", os.toString());

                if (serverResponse != null && !serverResponse.isEmpty())
                {
                    accessToken = Utility.getElement("access_token", serverResponse);
                    String instanceUrl = Utility.getElement("instance_url", serverResponse);
                    String issuedAt = Utility.getElement("issued_at", serverResponse);

                    // A missing issued_at is replaced with the current time in epoch milliseconds,
                    // so the stored credentials always carry an issue time.
                    if (issuedAt.isEmpty())
                            issuedAt = "" + new Date().getTime();

                    // The refresh token is stored again unchanged; only the access token, issue
                    // time and instance URL change.
                    core.setSageAuthValues(accessToken, sageAuth.refreshToken, issuedAt, instanceUrl);
                    core.input("Sage Live Account Credentials successfully renewed");
                    // getSageAuth then compares the credentials the core now holds with the old
                    // ones and adopts them.
                    getSageAuth();
                    success = true;
                }
            }
            else
            {
                output("" + conn.getResponseMessage());
                BufferedReader br = new BufferedReader(new InputStreamReader((conn.getErrorStream()), "utf-8"));
                String line;

                while ((line = br.readLine()) != null)
                {
                    os.append(line + "\n");
                }
                br.close();
                output(os.toString());
                core.input("Sage Live Account Credentials could not be renewed. Please reconnect with Sage via AccuPOS Management");
            }

            wr.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Sends one GET to a path under the versioned data route and returns the body of a 200 reply,
     * or "" after logging the error body; unlike sendSageQuery it neither follows further pages
     * nor renews an expired token.
     */
    public String sendSageRequest(String requestBody) {
        String fullResponse = "";
    	try {
    		this.output("");
        	String urlString = this.sageAuth.getSageInstanceUrl() + "/services/data/v39.0/" + requestBody;
            URL url = new URL(urlString);
            this.output("URL to Sage:" + url);
            
            SSLContext sslcontext = SSLContext.getInstance("TLSv1.2"); 
            sslcontext.init(null, null, null); 
                      
            SSLContext.setDefault(sslcontext);
           
            SSLSocketFactory socketFactory = sslcontext.getSocketFactory(); 
            
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory(socketFactory);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/xml");
            connection.setRequestProperty("Content-Type", "application/json");     
            connection.setRequestProperty("Authorization", "Bearer " + this.sageAuth.token);  
            connection.setDoOutput(true); 
            
            StringBuilder response = new StringBuilder();
            if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {       
	            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
	            String responseLine;
	            while ((responseLine = in.readLine()) != null) {
	               response.append(responseLine + "\n");
	            }     
	            in.close();
	            fullResponse = response.toString();
	            this.output("Request Response from Sage:" + response.toString());
            } else {
            	this.output("" + connection.getResponseMessage());
            	BufferedReader ein = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "utf-8"));
                String line;
                while ((line = ein.readLine()) != null) {
                   response.append(line + "\n");
                }            	
                ein.close();
                this.output("" + response.toString());
            }
         
        } catch (Exception e) {               
            e.printStackTrace();
        } 
    	return fullResponse;
    }

    /**
     * Every message goes to standard output and the log; the core console sees it only in debug
     * mode, so the request and response traces stay off the console otherwise.
     */
    public void output(String message) {
        System.out.println(message);
        this.logger.log(message);
        if (debug) {
            this.core.input(message);
        }
    }

    /**
     * True while any import, export or item-table refresh flag is set; importCustomers,
     * exportNewItems and exportSales refuse to start then, while importInventory checks only its
     * own flag.
     */
    public boolean checkExistingRequest() {
    	return this.importingInventory || this.importingCustomers || this.importingEmployees || this.exportingSales 
    		  || this.exportingItems || this.exportingTimes || this.refreshingItemsTable;
    }

    /**
     * Clears four of the seven busy flags; exportingItems, exportingTimes and refreshingItemsTable
     * keep their values.
     */
    public void importReset() {
        this.importingInventory = false;
        this.importingCustomers = false;
        this.importingEmployees = false;
        this.exportingSales = false;
    }

    /**
     * Authentication failures are logged and shown to the user. Every other exception, including
     * one without a message, goes to core.raiseException.
     */
    public void handleException(Exception e) {
		// Matching is by substring, so any message that merely contains
		// ApplicationAuthenticationFailed or ERROR CODE:3200 is treated as an authentication
		// failure.
		String message = e.getMessage() != null ? e.getMessage() : "";
	    if (message.contains("ApplicationAuthenticationFailed") || 
	    	message.contains("ERROR CODE:3200")) {
	    	this.logger.log(this.core.getLiteral("Sage Live Authentication Failed - Please Reconnect with Sage Live using ZenveRel Management"));
	        this.core.input(this.core.getLiteral("Sage Live Authentication Failed - Please Reconnect with Sage Live using ZenveRel Management"));
	    } else {
	        this.core.raiseException(e);
	    }
    }

    /**
     * Reserves importingInventory before checking credentials so a second call made meanwhile
     * returns false; the flag is later cleared by updateInventory or by the worker's exception
     * handler.
     */
    public boolean importInventory() {
        System.out.println("requesting inventory");
        this.logger.log("Requesting inventory"); 
        
        if (this.importingInventory)
            return false;   // already running
              
        this.importingInventory = true;
        
        this.getSageAuth();
        if (this.sageAuth != null) {
        	// If the expiration check fails, no import thread starts, the flag is cleared and false
        	// is returned.
        	boolean expiration = this.checkSageAuthExpiration();
        	if (!expiration) {
        		this.importingInventory = false;
        		return false;
        	}
        	// The worker fetches price books, groups, products, stock units and balances and,
        	// because importingInventory is set, passes them to updateInventory.
        	ImportInventoryThread importThread = new ImportInventoryThread();
        	importThread.start(); 
        	return true;
        } else {
            this.core.input(this.core.getLiteral("ZenveRelSageLiveIntegrator - Unable to obtain SageAuth Credentials"));
            this.statusLogger.log(this.core.getLiteral("ImportInventory"), "Failed", this.core.getLiteral("Unable to obtain SageAuth Credentials, import aborted..."));
            this.importingInventory = false;
        	return false;
        }
    }

    /**
     * Builds product code to a six-slot Vector of Doubles from a price-book query with nested
     * entries: slots 0 to 4 are price levels 1 to 5 and slot 5 is cost, and a slot with no entry
     * stays 0.
     */
    private Hashtable parsePriceLevels(String inventoryRecord) {
        Hashtable priceLevels = new Hashtable();
        try {
        	// Each Pricebook2 record is cut at its closing PricebookEntries tag instead of the
        	// first closing records tag, because each nested entry is itself a records element and
        	// would end the book after its first entry.
        	Vector priceBooks = getSageElementList("records type=\"Pricebook2\"", inventoryRecord, true, "PricebookEntries");
            if (!priceBooks.isEmpty()) {
            	int priceBookCount = priceBooks.size();
            	for (int i = 0; i < priceBookCount; i++) {
	                String priceBook = (String)priceBooks.get(i);
	                String name = Utility.getElement("Name", priceBook);
	                
	                // the "(n)" suffix of the price book name selects the price level, cost goes last
	                int priceLevel;
	                // indexOf > 0 needs the suffix after at least one character, e.g. "Retail (3)"
	                // selects slot 2 but a name that is just "(3)" falls to slot 0; a name with
	                // Cost counts only when no suffix matches.
	                if (name.indexOf("(1)") > 0) {
	                	priceLevel = 0;
	                } else if (name.indexOf("(2)") > 0) {
	                	priceLevel = 1;
	                } else if (name.indexOf("(3)") > 0) {
	                	priceLevel = 2;
	                } else if (name.indexOf("(4)") > 0) {
	                	priceLevel = 3;
	                } else if (name.indexOf("(5)") > 0) {
	                	priceLevel = 4;
	                } else if (name.contains("Cost")) {
	                	priceLevel = 5;
	                } else {
	                	// Books with neither suffix nor Cost share slot 0, so when several exist
	                	// the one read last sets that price.
	                	priceLevel = 0;
	                }
	                
	            	Vector entryElements = getSageElementList("records type=\"PricebookEntry\"", priceBook);
	            	int entryElementCount = entryElements.size();
	            	for (int j = 0; j < entryElementCount; j++) {
		                String entryElement = (String)entryElements.get(j);
		                String productCode = Utility.getElement("ProductCode", entryElement);
		                if (!productCode.isEmpty()) {
			                double unitPrice = Utility.getDoubleElement("UnitPrice", entryElement);
			                Vector unitPrices = (Vector)priceLevels.get(productCode);
			                if (unitPrices == null) {
			                	// The capacity argument alone does not make set legal; the six
			                	// explicit zeros give the Vector size 6 so that set works at any
			                	// slot index.
			                	unitPrices = new Vector(6);
			                	unitPrices.add(new Double(0));
			                	unitPrices.add(new Double(0));
			                	unitPrices.add(new Double(0));
			                	unitPrices.add(new Double(0));
			                	unitPrices.add(new Double(0));
			                	unitPrices.add(new Double(0));
			                }
			                // unitPrice is autoboxed to Double, which updateInventory casts each
			                // slot back from; e.g. "Retail (3)" with ProductCode P1 and UnitPrice
			                // 4.5 sets slot 2 of P1's vector to 4.5.
			                unitPrices.set(priceLevel, unitPrice);
			                priceLevels.put(productCode, unitPrices);
		                }
		            }	
            	}
            }
        } catch (Exception e) {
            // A failure part-way returns the entries read so far.
            handleException(e);
        }
        return priceLevels;
    }

    /**
     * Maps each price book to a key: a (1) to (5) suffix gives "PriceBook1" to "PriceBook5", else
     * a name containing Cost gives "Cost", else "Standard"; a later book with the same key
     * replaces the earlier one.
     */
    private Hashtable getPriceBooks() {
        // get the list of pricebooks and their ref numbers, price levels are determined by the keys
        Hashtable results = new Hashtable();
        
    	String response = "";
    	try {
	        String query = "SELECT Name, Id from Pricebook2";
	       
	        response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
        } 
        // An empty query result returns an empty table after a console message; addNewItem and
        // ExportNewItemsThread test its size and stop when it is empty.
        if (response.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Price Books Exported from Sage"));
            return results;
        }       
        
        try {    
	        Vector records = getSageElementList("records type=\"Pricebook2\"", response);
	        if (!records.isEmpty()) {
	            int priceBookCount = records.size();
	            for (int i = 0; i < priceBookCount; i++) {
	                String pricebook = (String)records.get(i);
	
	                String name = Utility.getElement("Name", pricebook);
	                String priceBookRef = Utility.getElement("Id", pricebook);
	               
	                int priceBookLevel = -1;
	                // As in parsePriceLevels, a suffix at the very start of the name is not
	                // counted, so a book named just "(2)" is stored as "Standard".
	                if (name.indexOf("(1)") > 0) {
	                	priceBookLevel = 1;
	                } else if (name.indexOf("(2)") > 0) {
	                	priceBookLevel = 2;
	                } else if (name.indexOf("(3)") > 0) {
	                	priceBookLevel = 3;
	                } else if (name.indexOf("(4)") > 0) {
	                	priceBookLevel = 4;
	                } else if (name.indexOf("(5)") > 0) {
	                	priceBookLevel = 5;
	                } 
	                
	                if (priceBookLevel > 0) {
	                	results.put("PriceBook" + priceBookLevel, priceBookRef);
	                } else if (name.contains("Cost")) {
	                	// add cost pricebook lookup	                
		                results.put("Cost", priceBookRef);
	                } else {
		                results.put("Standard", priceBookRef);	                	
	                }
	            }
	        } 
        } catch (Exception e) {
            handleException(e);
        }
        return results;
    }

    /**
     * Looks up the company record by the given name and stores its Id and base currency Id for the
     * XML builders; both are cleared first so a failed lookup leaves them empty rather than stale.
     */
    private void setCompanyRef(String locationCode) {
        // without a name the first company found is used
    	String response = "";
    	companyRef = "";
    	currencyRef = "";
        
        String query = "Select Id, s2cor__Base_Currency__c from s2cor__Sage_COR_Company__c";
    	// The name is escaped before it is quoted, e.g. Bob's Shop becomes Bob\'s Shop inside the
    	// filter.
    	if (locationCode != null && !locationCode.isEmpty()) {
    		query += " WHERE NAME = '" + escapeSoqlValue(locationCode) + "'";
    	}
    	try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
        } 
        if (!response.isEmpty()) {
	        companyRef = Utility.getElement("Id", response);
	        currencyRef = Utility.getElement("s2cor__Base_Currency__c", response);
        }
        if (companyRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Company Reference Found in Sage, Unable to Export Sales"));
        }
    }

    /**
     * Finds the stock location named by the company setup's class export value and stores its Id
     * in locationRef, which stock lines and stock movements carry; an unknown name leaves it empty
     * and prints a warning.
     */
    private void setLocationRef(String locationCode) {
    	String response = "";
    	locationRef = "";
    	
        String query = "Select Id from s2cor__Sage_STK_Location__c WHERE NAME = '" + escapeSoqlValue(locationCode) + "'";
       
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
        } 
        if (!response.isEmpty()) {
            locationRef = Utility.getElement("Id", response);
        }
        if (locationRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Location Reference Found in Sage, Unable to Export Sales"));
        }
    }

    /**
     * Resolves the tag Id that stands for an invoice's number in the SalesInvoiceNumber dimension:
     * the trade document's number is read by its record Id, then the tag with that name is looked
     * up; "" is returned if either step finds nothing.
     */
    private String getInvoiceDimensionRef(String invoiceRef) {
    	String invoiceDimensionRef = "";
    	
    	String number = "";
    	String response = "";
    	String query = "Select s2cor__Document_Number__c from s2cor__Sage_INV_Trade_Document__c WHERE Id = '" + escapeSoqlValue(invoiceRef) + "'";
       
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
            number = Utility.getElement("s2cor__Document_Number__c", response);
        }
        // Only this first step warns on the console; a missing tag in the second step returns ""
        // silently.
        if (number.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Invoice Reference Found in Sage, Unable to Export Sales"));
            return "";
        }
        
    	query = "Select Id from  s2cor__Sage_ACC_Tag__c WHERE name = '" + escapeSoqlValue(number) + "' AND s2cor__Dimension_UID__c = 'SalesInvoiceNumber'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
        	invoiceDimensionRef = Utility.getElement("Id", response);
        }
    	return invoiceDimensionRef;
    }

    /**
     * Same two-step lookup as getInvoiceDimensionRef, but the tag is looked for in the
     * CreditNoteNumber dimension.
     */
    private String getCreditNoteDimensionRef(String invoiceRef) {
    	String creditNoteDimensionRef = "";
    	String number = "";
    	String response = "";
    	String query = "Select s2cor__Document_Number__c from s2cor__Sage_INV_Trade_Document__c WHERE Id = '" + escapeSoqlValue(invoiceRef) + "'";
       
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
            number = Utility.getElement("s2cor__Document_Number__c", response);
        }
        if (number.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Invoice Reference Found in Sage, Unable to Export Sales"));
            return "";
        }
        
    	query = "Select Id from  s2cor__Sage_ACC_Tag__c WHERE name = '" + escapeSoqlValue(number) + "' AND s2cor__Dimension_UID__c = 'CreditNoteNumber'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
        	creditNoteDimensionRef = Utility.getElement("Id", response);
        }
    	return creditNoteDimensionRef;
    }

    /**
     * Resolves the Customer dimension tag for an account: the account's name is read by Id,
     * entities in it are decoded, and the tag with that name is looked up; the cash customer's
     * result is cached in cashSalesCustomerDimensionRef.
     */
    private String getCustomerDimensionRef(String customerRef) {
    	String customerDimensionRef = "";
    	String name = "";
    	// Only a cached value short-circuits; on the first call for the cash customer both queries
    	// run, e.g. the account named CashSales fills the cache and later calls with
    	// cashCustomerId return it directly.
    	if (customerRef.compareTo(cashCustomerId) == 0) {
    		// get the cash customer dimension
    		if (cashSalesCustomerDimensionRef != null && !cashSalesCustomerDimensionRef.isEmpty()) {
    			return cashSalesCustomerDimensionRef;
    		}
    	}
    	String response = "";
	   
    	String query = "Select name from Account WHERE Id = '" + escapeSoqlValue(customerRef) + "'";      
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
    		core.input(e.toString());  
    		response = "";
        } 
        if (!response.isEmpty()) {
            // translateSpecial turns XML entities back into characters, e.g. "A &amp; B" into "A &
            // B", before the name is escaped and quoted in the tag query below.
            name = translateSpecial(Utility.getElement("Name", response));
        }
    
    	query = "Select Id from  s2cor__Sage_ACC_Tag__c WHERE name = '" + escapeSoqlValue(name) + "' AND s2cor__Dimension_UID__c = 'Customer'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
    		core.input(e.toString());
    		response = "";
        } 
        if (!response.isEmpty()) {
        	customerDimensionRef = Utility.getElement("Id", response);
        }
        // The cache is set for any account whose name contains CashSales and is not cleared
        // between exports.
        if (name.contains("CashSales")) {
        	this.cashSalesCustomerDimensionRef = customerDimensionRef; 
        }
    	return customerDimensionRef;
    }

    /**
     * Returns the BankAccount dimension tag Id whose name equals bankAccountName, or "" when none
     * is found.
     */
    private String getBankAccountDimensionRef(String bankAccountName) {
    	String accountDimensionRef = "";
    	String response = "";
    	String query = "Select Id from  s2cor__Sage_ACC_Tag__c WHERE s2cor__Dimension_UID__c = 'BankAccount' and Name = '" + escapeSoqlValue(bankAccountName) + "'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
    		core.input(e.toString());
        } 
        if (!response.isEmpty()) {
        	accountDimensionRef = Utility.getElement("Id", response);
        }
    	return accountDimensionRef;
    	
    }

    /**
     * Runs the setup check, then ten lookups of document type, dimension and journal type Ids that
     * sendPayments and the document builders need; each missing Id is reported, but only an
     * incomplete setup makes the method return false.
     */
    private boolean getSageSetupInfo() {
    	// check for export to Sage Live
    	boolean result = this.checkSageSetupComplete();
    	if (!result) {
    		return false;
    	} 
    	
    	String response = "";
    	
        String query = "Select Id from s2cor__Sage_INV_Trade_Document_Type__c WHERE s2cor__UID__c = 'SalesInvoice_TD'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        // A lookup whose response is empty leaves the field unchanged, so an Id found in an
        // earlier export is kept.
        if (!response.isEmpty()) {
            this.invoiceTypeRef = Utility.getElement("Id", response);
        }
        if (this.invoiceTypeRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Invoice Type Reference Found in Sage, Unable to Export Sales"));
        }
        
        query = "Select Id from s2cor__Sage_INV_Trade_Document_Type__c WHERE s2cor__UID__c = 'SalesCreditNote_TD'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
            this.creditNoteTypeRef = Utility.getElement("Id", response);
        }
        if (this.creditNoteTypeRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Credit Memo Type Reference Found in Sage, Unable to Export Sales"));
        }
        
        query = "Select Id from s2cor__Sage_ACC_Dimension__c WHERE s2cor__UID__c = 'SalesInvoiceNumber'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
            this.invoiceDimensionTypeRef = Utility.getElement("Id", response);
        }
        if (this.invoiceDimensionTypeRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Invoice Dimension Type Reference Found in Sage, Unable to Export Sales"));
        } 
        
        query = "Select Id from s2cor__Sage_ACC_Dimension__c WHERE s2cor__UID__c = 'CreditNoteNumber'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
            this.creditNoteDimensionTypeRef = Utility.getElement("Id", response);
        }
        if (this.creditNoteDimensionTypeRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Credit Note Dimension Type Reference Found in Sage, Unable to Export Sales"));
        }
        
        query = "Select Id from s2cor__Sage_ACC_Dimension__c WHERE s2cor__UID__c = 'Customer'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
            this.customerDimensionTypeRef = Utility.getElement("Id", response);
        }
        if (this.customerDimensionTypeRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Customer Dimension Type Reference Found in Sage, Unable to Export Sales"));
        }
        
        query = "Select Id from s2cor__Sage_ACC_Dimension__c WHERE s2cor__UID__c = 'BankAccount'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
            this.bankAccountDimensionTypeRef = Utility.getElement("Id", response);
        }
        if (this.bankAccountDimensionTypeRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Bank Account Dimension Type Reference Found in Sage, Unable to Export Sales"));
        }
        
        query = "Select Id from s2cor__Sage_ACC_Dimension__c WHERE s2cor__UID__c = 'CustomerReceiptType'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
            this.paymentTypeDimensionRef = Utility.getElement("Id", response);
        }
        if (this.paymentTypeDimensionRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Payment Dimension Type Reference Found in Sage, Unable to Export Sales"));
        }
        
        query = "Select Id from s2cor__Sage_ACC_Dimension__c WHERE s2cor__UID__c = 'PaymentAdjustmentType'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
            this.paymentAdjustmentTypeDimensionRef = Utility.getElement("Id", response);
        }
        if (this.paymentAdjustmentTypeDimensionRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Payment Adjustment Dimension Type Reference Found in Sage, Unable to Export Sales"));
        }
        
        query = "Select Id from s2cor__Sage_ACC_Journal_Type__c WHERE Name = 'Customer Receipts'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
            this.customerReceiptJournalTypeRef = Utility.getElement("Id", response);
        }
        if (this.customerReceiptJournalTypeRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Customer Receipt Journal Type Reference Found in Sage, Unable to Export Sales"));
        }
        
        query = "Select Id from s2cor__Sage_ACC_Journal_Type__c WHERE Name = 'Customer Refunds'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
            this.customerRefundJournalTypeRef = Utility.getElement("Id", response);
        }
        if (this.customerRefundJournalTypeRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Customer Refund Journal Type Reference Found in Sage, Unable to Export Sales"));
        }

        // The company setup is read again so a changed class export value updates the location
        // before documents are built.
        if (companyInfo != null) {
        	this.countryCode = companyInfo.country;
    		if (companyInfo.qbClassExports != null && !companyInfo.qbClassExports.isEmpty()) {
    			// set the location ref
    			setLocationRef(companyInfo.qbClassExports);
    		}
    		if (this.siteName == null || siteName.isEmpty()) {
    			setSiteName(companyInfo.siteName);
    		}
    	}
        return true;
    }    

    // escapes a value placed between single quotes in a SOQL query
    private static String escapeSoqlValue(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again, e.g. a\b'c becomes a\\b\'c; null is passed through unchanged.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Pairs one stock-keeping unit with the stock balance found for its product; the balance is
     * null when no balance record named that product.
     */
    public class SageStockItem
    {
        public SageStockKeepingUnit sageStockKeepingUnit = null;
        public SageStockBalance sageStockBalance = null;

        public SageStockItem()
        {
        }

        public SageStockItem( SageStockKeepingUnit inventorySKU, SageStockBalance inventoryBalance )
        {
            this.sageStockKeepingUnit = inventorySKU;
            this.sageStockBalance = inventoryBalance;
        }

        /**
         * Both parts are rendered, and each part's toXml also logs its XML through output.
         */
        public String toXml()
        {
            StringBuffer buf = new StringBuffer("<SageStockItem>");

            buf.append( this.sageStockKeepingUnit.toXml())
               .append( this.sageStockBalance.toXml() );

            buf.append( "</SageStockItem>");

            return buf.toString();
        }
    }

    /**
     * Returns false and warns when a required parameter is empty: CA and UK need site name, bank
     * account, tax treatment and the class export location; any other country needs site name,
     * bank account, class export location and both the taxable and non-taxable code.
     */
    public boolean checkSageSetupComplete()
    {
        boolean setupComplete = true;

        // The country match here is case-sensitive, unlike the one in addInvoice and
        // addCreditMemo, so "uk" takes the second branch; companyInfo must be non-null because
        // qbClassExports is read without a check.
        if( (this.countryCode.compareTo( "CA" ) == 0)
                || (this.countryCode.compareTo( "UK" ) == 0) )
        {
            if( this.siteName.isEmpty()
                    || this.bankAccount.isEmpty()
                    || this.taxTreatment.isEmpty()
                    || this.companyInfo.qbClassExports.isEmpty()
              )
            {
                setupComplete = false;
            }
        }
        else
        {
            if( this.siteName.isEmpty()
                    || this.bankAccount.isEmpty()
                    || this.companyInfo.qbClassExports.isEmpty()
                    || this.nonTaxCode.isEmpty()
                    || this.taxableCode.isEmpty()
              )
            {
                setupComplete = false;
            }
        }

        if( !setupComplete ) {
            this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Sage Configuration not Completed" +
			         " - Unable to Import/Export") );
        }

        return setupComplete;
    }

    /**
     * Uses the element's own tag name as the end tag, e.g. "records type=\"X\"" ends at
     * "</records>".
     */
    public static Vector getSageElementList( String elementName, String xmlString)
    {
        return getSageElementList( elementName, xmlString, false, "" );
    }

    // Collects the contents of every <elementName ...>...</...> element found in xmlString
    public static Vector getSageElementList( String elementName, String xmlString, boolean useEndTag, String endTag)
    {
        Vector returnVector = new Vector();

        String tagName = elementName;
        boolean done = false;
        int start = 0;
        int end = 0;

        while(!done)
        {
            // Each search starts at the end of the previous element, so elements are returned in
            // document order without overlap.
            start = xmlString.indexOf("<" + elementName, end);
            int bracketEndIdx = xmlString.indexOf(">", start);
            // Only the part before the first space is the tag name, e.g. "records
            // type=\"Product2\"" gives "records"; the attribute part only narrows which opening
            // tags match.
            int spaceIdx = elementName.indexOf(" ");
            if(spaceIdx > 0) {
                tagName = elementName.substring(0, spaceIdx);
            }

            if( !useEndTag )
                end = xmlString.indexOf("</" + tagName + ">", start);
            else
                end = xmlString.indexOf("</" + endTag + ">", start);

            String elementContent = "";

            // Stops at the first missing opening tag, missing '>' or missing end tag, e.g. for
            // "<records type=\"A\"><Id>1</Id></records>" the one element returned is "<Id>1</Id>";
            // an element of the same name nested inside closes the outer one early.
            if (bracketEndIdx <= start || start < 0 || end <= start) {
                done = true;
            } else {
                bracketEndIdx++;
                elementContent = xmlString.substring(bracketEndIdx, end);
                returnVector.add(elementContent);
            }
        }

        return returnVector;
    }

    /**
     * Returns the text after "\"pElement\":" up to the next comma or closing brace with quotes
     * removed, e.g. {"Successful":true,"Id":"a1"} gives "true" for Successful; whitespace after
     * the colon is kept.
     */
    public String getJSONString( String pElement, String jsonString)
    {
        if( jsonString == null || jsonString.isEmpty() )
            return "";

        int startIdx = -1;
        int endIdx = -1;
        String tag = "\"" + pElement + "\":";

        startIdx = jsonString.indexOf( tag );
        if( startIdx == -1 )
            return "";

        startIdx += tag.length();
        // The first comma after the key ends the value, so a value containing a comma is cut
        // there; with neither comma nor brace the rest of the string is taken.
        endIdx = jsonString.indexOf(",", startIdx);
        if( endIdx == -1 )
            endIdx = jsonString.indexOf("}", startIdx);

        if( endIdx == -1 )
            endIdx = jsonString.length();

        String value = jsonString.substring(startIdx, endIdx);

        value = value.replaceAll( "\"", "" );

        return( value );
    }

    /*************************************************************************
     * Main Sage External Command Methods
     *************************************************************************/
    @Override
    public void setSiteName( String siteName )
    {
        this.siteName = siteName;
    }

    /**
     * Logs and announces an employee time export and returns true without sending anything to the
     * service.
     */
    public boolean prepareTimesExport( ArrayList times )
    {
        boolean exported = true;

        logger.log("exporting employee times...");

        this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Export Employee Times") );

        return exported;
    }

    /**
     * Turns the queried products, stock units and balances into core Items and saves them in one
     * block: non-stock products become one item each, stock products one item per matching stock
     * unit, inactive products are skipped, and importingInventory is cleared at the end.
     */
    private void updateInventory(Vector items, Vector stocks, Vector balances, Hashtable pricesTable, Hashtable itemGroups)
    {
        // Disabled price updates are only reported here; the price branch further down is what
        // keeps the existing prices.
        if( this.itemPriceUpdate == false )
        {
            this.core.input("\nZenveRelSageLiveIntegrator - Item Price Updates disabled");
            statusLogger.log( this.core.getLiteral("ImportInventory"), "Status", this.core.getLiteral("Item Price Updates disabled") );
        }

        this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Updating Inventory") );
        logger.log("Updating Inventory");

        POSDataContainer importedItems = new POSDataContainer();
        Date date = new Date();
        Timestamp updated = new Timestamp(date.getTime());
        List<SageStockItem> sageStockItems = new Vector();
        Hashtable<String, SageStockBalance> balancesTable = new Hashtable();

        // Balances are indexed by product Id, so when a product has several balances the one read
        // last is the one its stock units receive.
        if( balances != null && !balances.isEmpty() )
        {
            int balanceCount = balances.size();
            for( int idx = 0; idx < balanceCount; idx++ )
            {
                String balanceXml = (String) balances.get(idx);
                SageStockBalance sageStockBalance = new SageStockBalance( balanceXml );
                balancesTable.put(sageStockBalance.product2Id, sageStockBalance);
            }
        }

        // Every stock unit is paired with the balance of its product, or with null when no balance
        // names that product.
        if( stocks != null && !stocks.isEmpty() )
        {
            int stockKeepingUnitCount = stocks.size();
            for( int idx = 0; idx < stockKeepingUnitCount; idx++ )
            {
                String stockKeepingUnitXml = (String) stocks.get(idx);
                SageStockKeepingUnit sageStockKeepingUnit = new SageStockKeepingUnit( stockKeepingUnitXml );
                SageStockBalance sageStockBalance = balancesTable.get(sageStockKeepingUnit.product2Id);
                sageStockItems.add( new SageStockItem(sageStockKeepingUnit, sageStockBalance) );
            }
        }

        int itemCount = items.size();
        for( int idx = 0; idx < itemCount; idx++ )
        {
            String itemXml = (String) items.get(idx);
            SageProduct sageProduct = new SageProduct( itemXml );
            String value = "";

            try
            {
                // Inactive products are skipped before anything else, including the product-code
                // check.
                if( !sageProduct.active )
                    continue;

                Item importedItem = new Item();
                importedItem.taxable = true;

                // The item type is the product group's name when a group Id is set, otherwise the
                // Family value; a group Id missing from itemGroups leaves null, which the check
                // below turns into an empty type.
                if ((sageProduct.groupId != null) && (!sageProduct.groupId.isEmpty()))
                {
                    if ((itemGroups != null) && !itemGroups.isEmpty())
                        importedItem.type = ((String) itemGroups.get(sageProduct.groupId));
                }
                else if(( sageProduct.family != null ) && ( !sageProduct.family.isEmpty() ))
                    importedItem.type = sageProduct.family;
                if (importedItem.type == null)
                    importedItem.type = "";
                importedItem.location = "";
                importedItem.updated = updated;
                importedItem.changed = true;
                importedItem.imported = true;
                value = sageProduct.code;

                // Settings held only in the core, such as scale, serial tracking, discount block
                // and choice group, are carried over from the existing item with the same code.
                Item currentItem = this.core.getItemByCode( value );
                if( currentItem != null )
                {
                    importedItem.scale = currentItem.scale;
                    importedItem.serialized = currentItem.serialized;
                    importedItem.noDiscount = currentItem.noDiscount;
                    importedItem.choiceGroup = currentItem.choiceGroup;
                }

                // Bring over Price when previously locked in Settings
                Vector prices = (Vector)pricesTable.get( value );
                // With updates disabled an existing item keeps all six prices and its cost; a
                // product new to the core still takes its prices from the price books.
                if( !this.itemPriceUpdate && currentItem != null )
                {
                    if( currentItem != null )
                    {
                        importedItem.price  = currentItem.price;
                        importedItem.price1 = currentItem.price1;
                        importedItem.price2 = currentItem.price2;
                        importedItem.price3 = currentItem.price3;
                        importedItem.price4 = currentItem.price4;
                        importedItem.price5 = currentItem.price5;
                        importedItem.cost   = currentItem.cost;
                    }
                }
                else if( prices != null && prices.size() > 0 )
                {
                    // price and price1 both come from slot 0 and cost from slot 5, e.g. a vector
                    // [5.0, 4.5, 0, 0, 0, 2.0] gives price 5.0, price2 4.5 and cost 2.0.
                    importedItem.price  = ((Double)prices.get(0)).doubleValue();
                    importedItem.price1 = importedItem.price;
                    importedItem.price2 = ((Double)prices.get(1)).doubleValue();
                    importedItem.price3 = ((Double)prices.get(2)).doubleValue();
                    importedItem.price4 = ((Double)prices.get(3)).doubleValue();
                    importedItem.price5 = ((Double)prices.get(4)).doubleValue();
                    importedItem.cost   = ((Double)prices.get(5)).doubleValue();
                }
                else
                {
                    // A product with no price-book entries is imported with every price and the
                    // cost at 0.0.
                    importedItem.price = importedItem.price1 = importedItem.price2 =
                        importedItem.price3 = importedItem.price4 = importedItem.price5 = importedItem.cost = 0.0;
                }

                // A non-stock product needs a product code, which becomes the item's code,
                // accounting code and name; without one it is reported and skipped.
                if( !sageProduct.isStock )
                {
                    if( value.length() <= 0 )
                    {
                        this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Item: ") + sageProduct.name + this.core.getLiteral(" does not have a valid Product Code. Cannot be imported to AccuPOS") );
                        this.statusLogger.log( this.core.getLiteral("ImportInventory"), "Error", this.core.getLiteral("ZenveRelSageLiveIntegrator - Item: ") + sageProduct.description + this.core.getLiteral(" does not have a valid Item code. Cannot be imported to AccuPOS") );
                        continue;
                    }

                    importedItem.code = value;
                    importedItem.accountingCode = value;
                    importedItem.name = value;

                    String desc = sageProduct.description.trim();
                    importedItem.description = desc;
                    importedItem.alternateDescription = desc;

                    importedItems.add( importedItem );
                }
                else if(!sageStockItems.isEmpty()) {
                    // A stock product with no stock units at all yields no item; otherwise each
                    // unit whose product Id equals the product's record Id yields one item.
                    int sageStockItemCount = sageStockItems.size();
                    for (int stockIdx = 0; stockIdx < sageStockItemCount; stockIdx++) {
                        SageStockItem stockItem = sageStockItems.get(stockIdx);

                        int matchResult = stockItem.sageStockKeepingUnit.product2Id.compareTo(sageProduct.recordId);
                        if (matchResult == 0) {
                            // Each unit starts from a new Item built from importedItem's XML, so
                            // the fields set above are shared while code, name, description and
                            // on-hand quantity are set per unit.
                            Item stockImportedItem = new Item(importedItem.toXml());
                            if (sageProduct.code != null && !sageProduct.code.isEmpty()) {
                                // The SKU id becomes the POS code. The accounting code and the
                                // name join the product code and the SKU name, e.g. "P100" and
                                // "Red" give "P100:Red".
                                stockImportedItem.code = stockItem.sageStockKeepingUnit.id;
                                stockImportedItem.accountingCode = sageProduct.code + ":" + stockItem.sageStockKeepingUnit.name;
                                stockImportedItem.name = stockImportedItem.accountingCode;
                                String desc = stockItem.sageStockKeepingUnit.description.trim();
                                stockImportedItem.description = desc;
                                stockImportedItem.alternateDescription = desc;
                                // Without a balance the on-hand quantity is whatever the copied
                                // item carried.
                                if (stockItem.sageStockBalance != null)
                                    stockImportedItem.onHand = stockItem.sageStockBalance.quantity;
                                stockImportedItem.isStock = true;

                                importedItems.add(stockImportedItem);
                            } else {
                                this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - Item: ") + stockItem.sageStockKeepingUnit +
			                                    this.core.getLiteral(" does not have a valid Product Code. Cannot be imported to AccuPOS"));
                                this.statusLogger.log( this.core.getLiteral("ImportInventory"), "Error",
				                       this.core.getLiteral("ZenveRelSageLiveIntegrator - Item: ") + sageProduct.description +
						       this.core.getLiteral(" does not have a valid Item code. Cannot be imported to AccuPOS") );
                            }
                        }
                    }
                }
            }
            catch( Exception e )
            {
                // A failure on one product is logged with its code and reported, and the loop goes
                // on with the next product.
                this.output("Sage Live - Exception Importing Item " + value);
                this.handleException(e);
            }
        }

        // Nothing is saved when no product qualified; the importing flag is cleared either way.
        if( !importedItems.isEmpty() )
        {
            this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - saving inventory import") );
            this.core.input( this.core.getLiteral("Total Items Exported from Sage Live: ") + importedItems.size() );
            this.output("Sage Live - Number of Items to Save: " + importedItems.size() );
            statusLogger.log( this.core.getLiteral("ImportInventory"), "Completed", this.core.getLiteral("Completed, Total Items imported:") + " " + importedItems.size() );
            this.core.saveItemsBlock( importedItems, true, true );
            this.pause( 1000 );
        }

        this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Finished Importing Inventory") );
        logger.log("Finished Importing Inventory");

        this.importingInventory = false;
    } // updateInventory

    /**
     * Fills itemsTable with product name to record Id so sale lines can find products without a
     * query, then clears refreshingItemsTable.
     */
    void loadItems(List objects) {
        int objectCount = objects.size();

        for(int objectIdx = 0; objectIdx < objectCount; objectIdx++)
        {
            String objectXml = (String)objects.get(objectIdx);
            SageProduct sageProduct = new ZenveRelSageLiveIntegrator.SageProduct(objectXml);

            this.itemsTable.put(sageProduct.name, sageProduct.recordId);
        }

        this.refreshingItemsTable = false;
    }

    /**
     * Fills stockItemsTable with stock-unit name to record Id for the stock lines of sales and
     * credit notes.
     */
    void loadStockItems(List objects) {
        int objectCount = objects.size();

        for(int objectIdx = 0; objectIdx < objectCount; objectIdx++)
        {
            String objectXml = (String)objects.get(objectIdx);
            SageStockKeepingUnit sageStockKeepingUnit = new ZenveRelSageLiveIntegrator.SageStockKeepingUnit(objectXml);

            this.stockItemsTable.put(sageStockKeepingUnit.name, sageStockKeepingUnit.recordId);
        }

        this.refreshingItemsTable = false;
    }

    /**
     * Creates the product for a sale line whose item the core has but the service lacks: only a
     * core item not marked imported is sent, with a price-book entry per positive price, and its
     * new Id is cached in itemsTable and returned; otherwise "" is returned.
     */
    private String addNewItem( LineItem lineItem )
    {
        String sageItemId = "";

        if( lineItem == null )
            return sageItemId;

        Hashtable priceBookTable = new Hashtable();

        // Price books are queried on every call, so each new item costs at least one extra query.
        priceBookTable = this.getPriceBooks();
        if( priceBookTable == null || priceBookTable.size() == 0 )
        {
            this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Pricebooks Exported from Sage, Unable to Export New Items") );
            return sageItemId;
        }

        List<SageItem> sageItemsToExport = new Vector();

        Item coreItem = this.core.getItemByCode( lineItem.itemName );

        if( coreItem != null && coreItem.imported == false)
        {
            SageProduct sageProduct = new SageProduct();
            sageProduct.active = true;
            sageProduct.code = coreItem.code;
            sageProduct.description = coreItem.description;
            sageProduct.name = coreItem.name;
            sageProduct.family = coreItem.type;

            // Now add in Price Book Entries
            Vector priceBookEntries = new Vector();

            // Levels 2 to 5 are sent only when price1 is positive; otherwise a positive base price
            // goes to the Standard book alone, e.g. price1 0 and price 9.99 give one Standard
            // entry of 9.99.
            if( coreItem.price1 > 0.00 )
            {
                // The Standard entry is made with an empty product Id and the others with the item
                // code; both are replaced by the new product Id before they are sent.
                String pb1Id = (String)priceBookTable.get( "Standard" );

                if( pb1Id.isEmpty() )
                    this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Pricebook 1 not defined in Sage, Unable to add price for Item: ") +  coreItem.code );
                else
                    priceBookEntries.add( new SagePriceBookEntry("", coreItem.price1, pb1Id ) );

                if( coreItem.price2 > 0.00 )
                {
                    pb1Id = (String)priceBookTable.get( "PriceBook2" );

                    if( pb1Id.isEmpty() )
                        this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Pricebook 2 not defined in Sage, Unable to add price for Item: ") +  coreItem.code );
                    else
                        priceBookEntries.add( new SagePriceBookEntry(coreItem.code, coreItem.price2, pb1Id ) );
                }

                if( coreItem.price3 > 0.00 )
                {
                    pb1Id = (String)priceBookTable.get( "PriceBook3" );

                    if( pb1Id.isEmpty() )
                        this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Pricebook 3 not defined in Sage, Unable to add price for Item: ") +  coreItem.code );
                    else
                        priceBookEntries.add( new SagePriceBookEntry(coreItem.code, coreItem.price3, pb1Id ) );
                }

                if( coreItem.price4 > 0.00 )
                {
                    pb1Id = (String)priceBookTable.get( "PriceBook4" );

                    if( pb1Id.isEmpty() )
                        this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Pricebook 4 not defined in Sage, Unable to add price for Item: ") +  coreItem.code );
                    else
                        priceBookEntries.add( new SagePriceBookEntry(coreItem.code, coreItem.price4, pb1Id ) );
                }

                if( coreItem.price5 > 0.00 )
                {
                    pb1Id = (String)priceBookTable.get( "PriceBook5" );

                    if( pb1Id.isEmpty() )
                        this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Pricebook 5 not defined in Sage, Unable to add price for Item: ") +  coreItem.code );
                    else
                        priceBookEntries.add( new SagePriceBookEntry(coreItem.code, coreItem.price5, pb1Id ) );
                }

            }
            else if( coreItem.price > 0.00 )
            {
                String pb1Id = (String)priceBookTable.get( "Standard" );
                priceBookEntries.add( new SagePriceBookEntry(coreItem.code, coreItem.price, pb1Id ) );
            }

            sageItemsToExport.add( new SageItem(sageProduct, priceBookEntries ) );
        }


        int itemCount = sageItemsToExport.size();

        if( itemCount > 0 )
        {
            this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Exporting New Items") );
            this.statusLogger.log( this.core.getLiteral("ExportNewItems"), "Completed", this.core.getLiteral("Completed, Exporting New Items Count:") + " " + itemCount );

            for( int idx = 0; idx < itemCount; idx++)
            {
                SageItem sageItem = sageItemsToExport.get(idx);

                // The product goes first because each price-book entry needs its Id.
                String resultXml = this.sendSageUpdate(this.sageInsertEndpoint, "Product2", new StringBuffer(sageItem.sageProduct.toXml()), false);

                boolean success = Utility.getBooleanElement("success", resultXml);
                if( success == false )
                {
                    this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Item. Item Code: ") + sageItem.sageProduct.code );
                }
                else
                {
                    sageItemId = Utility.getElement("id", resultXml);

                    if( sageItem.priceBookEntries != null && sageItem.priceBookEntries.size() > 0 )
                    {
                        int priceEntryCount = sageItem.priceBookEntries.size();
                        for( int idx2 = 0; idx2 < priceEntryCount; idx2++)
                        {
                            SagePriceBookEntry sagePriceBookEntry = (SagePriceBookEntry) sageItem.priceBookEntries.get(idx2);

                            sagePriceBookEntry.productId = sageItemId;

                            resultXml = this.sendSageUpdate(this.sageInsertEndpoint, "PriceBookEntry", new StringBuffer(sagePriceBookEntry.toXml()), false);

                            success = Utility.getBooleanElement("success", resultXml);
                            if( success == false )
                            {
                                this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export PriceBookEntry. Item Code: ") + sageItem.sageProduct.code );
                            }
                        }
                    }
                    // Add new Item Id on the fly
                    if( !sageItemId.isEmpty() )
                    {
                        // The name is cached so later lines of the same export find the product
                        // without another query or insert.
                        if( itemsTable == null )
                            itemsTable = new Hashtable();
                        itemsTable.put( sageItem.sageProduct.name, sageItemId );
                    }
                }
            }
        }

        return (sageItemId);
    } // addNewItem

    /*************************************************************************
     * Main Sage Public "Transaction" Methods
     *************************************************************************/
    public String addVendor(String code)
    {
        Transaction trans = new Transaction();

        trans.customerCode = code;
        trans.companyName = code;

        return this.addCustomer( trans, true);
    }

    /**
     * Finds or creates the account named CashSales used for sales without a customer; that name is
     * never searched among contacts.
     */
    public String addCashCustomer()
    {
        Transaction trans = new Transaction();

        trans.customerCode = "CashSales";
        trans.companyName = "CashSales";

        return this.addCustomer( trans, true);
    }

	/**
	 * Runs prepareExportItemAdjustments off the caller's thread; an exception goes to
	 * handleException, and no busy flag is set or cleared.
	 */
	private class ExportItemAdjustmentsThread extends Thread
	{
		AdjustmentSession adjustmentSessions;

		public ExportItemAdjustmentsThread(AdjustmentSession adjustmentSessions)
		{
			this.adjustmentSessions = adjustmentSessions;
		}

		public void run()
		{
			try
			{
				prepareExportItemAdjustments(adjustmentSessions);
				return;
			}
			catch (Exception e)
			{
				handleException(e);
				return;
			}
		}
	}

	/**
	 * Same as ExportItemAdjustmentsThread, for receiving sessions.
	 */
	private class ExportItemReceiptsThread extends Thread
	{
		Vector receivingSessions;

		public ExportItemReceiptsThread(Vector receivingSessions)
		{
			this.receivingSessions = receivingSessions;
		}

		public void run()
		{
			try
			{
				prepareExportItemReceipts(receivingSessions);
				return;
			}
			catch (Exception e)
			{
				handleException(e);
				return;
			}
		}
	}

	/**
	 * Returns true as soon as the thread starts; the export's own result is not reported back.
	 */
	public boolean exportItemAdjustments(AdjustmentSession adjustmentSessions) {
		new ExportItemAdjustmentsThread(adjustmentSessions).start();
		return true;
	}

	/**
	 * Sends one Set stock movement per counted stock item, with the counted quantity and the
	 * item's cost, against the stock balance of its stock unit; returns false if setup is
	 * incomplete or any item threw.
	 */
	public boolean prepareExportItemAdjustments(AdjustmentSession adjustmentSessions){
		
		if(!checkSageSetupComplete())
			return false;
		
		// The company setup is re-read and the location and company Ids refreshed, since every
		// movement carries both.
		CompanySetupInfo csi = core.getCompanySetup();
		companyInfo=csi;
		if(companyInfo!=null){
			if(companyInfo.qbClassExports!=null && !companyInfo.qbClassExports.isEmpty())
				setLocationRef(companyInfo.qbClassExports);
			if(siteName==null || siteName.isEmpty())
				setSiteName(companyInfo.siteName);
			setCompanyRef(siteName);
		}
		
		boolean allItemsExported = true;
		
		if(adjustmentSessions!=null && adjustmentSessions.itemList!=null && !adjustmentSessions.itemList.isEmpty()){
			
			core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Exporting Inventory Adjustments"));
			
			int size=adjustmentSessions.itemList.size();
			if(size<=0)
				return false;
			
			for(int i=0;i<size;i++){
				
				InventoryItem adjustedItem = (InventoryItem)adjustmentSessions.itemList.get(i);
				
				// Only items the core marks as stock and that have an accounting code are sent;
				// others are skipped silently.
				Item itemFromDb = core.getItemByCode(adjustedItem.code);
				//if it is not a stock item then skip
				if(itemFromDb==null || !itemFromDb.isStock || itemFromDb.accountingCode.isEmpty())
					continue;
				
				try{
					
					//the item name holds "master product:stock item"
					String[] itemArray = itemFromDb.name.split(":");
					String masterProductName = itemArray[0];
					// A name without a colon makes this index throw; the catch below reports it,
					// marks the export as incomplete and the loop continues.
					String stockItemName = itemArray[1];
					
					// The product Id may come back empty; only a missing stock unit Id skips the
					// item.
					String masterProductRefId = getItemRefId(masterProductName);
					String stockItemRefId = getStockItemRefId(stockItemName);
					
					if(stockItemRefId==null || stockItemRefId.isEmpty())
						continue;

					String stockBalanceQuery = "Select Id from  s2cor__Sage_STK_Stock_Balance__c WHERE s2cor__Stock_Keeping_Unit__c = '" + stockItemRefId + "'";
					
					String stockBalanceId="";
						String queryResult ="";
						try{
							queryResult = sendSageQuery(stockBalanceQuery);
						}catch(Exception e){
							core.input(e.toString());
						}
						if(queryResult!=null && !queryResult.isEmpty())
							stockBalanceId = Utility.getElement("Id", queryResult);
					
					// Without a stock balance there is nothing for the movement to attach to, so
					// the item is reported and skipped.
					if(stockBalanceId!=null && !stockBalanceId.isEmpty()){
					
						//now add the stock movement for this adjustment
						SageStockMovement ssm = new SageStockMovement();
						ssm.locationRef=locationRef;
						ssm.productRef = masterProductRefId;
						ssm.stockUnitRef = stockItemRefId;
						ssm.movementDate = new Timestamp(new Date().getTime());
						ssm.quantity=adjustedItem.count;					
						// Set sends the counted quantity itself rather than a difference, e.g. a
						// count of 7 is sent as quantity 7.0.
						ssm.movementType = "Set";
						ssm.price = adjustedItem.item.cost;
						ssm.balanceRef = stockBalanceId;
					
						String addMovementResponse=sendSageUpdate(sageInsertEndpoint, ssm.sageType, new StringBuffer(ssm.toXml()), false);
						boolean success=Utility.getBooleanElement("success", addMovementResponse);	
						if(!success){
							core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Add Stock Movement for Adjustment. Item: ") + adjustedItem.item.description);
						}
					}else{
					
						//no stock balance to attach the movement to
						core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Add Stock Movement for Adjustment. - Stock Balance not Found. Item: ") + adjustedItem.item.description);
					
					}
					
				}catch(Exception e){
					handleException(e);
					allItemsExported = false;
				}
				
			}
			
		}
		
		//report that the adjustment export has finished
		core.input(core.getLiteral("\nQuickBooks Online Integrator - Finished Exporting Inventory Adjustments"));
		
		// Failed inserts are only reported; the result is false only when an exception was caught.
		return allItemsExported;
		
	}

	public boolean exportItemReceipts(Vector receivingSessions) {
		new ExportItemReceiptsThread(receivingSessions).start();
		return true;
	}

	/**
	 * Creates one stock receipt document per receiving session, one line per stock item, and an In
	 * stock movement linked to each line; returns false when setup is incomplete, the receipt type
	 * is unknown, or an item threw.
	 */
	public boolean prepareExportItemReceipts(Vector receivingSessions){
		
		if(!checkSageSetupComplete())
			return false;
		
		CompanySetupInfo csi = core.getCompanySetup();

		companyInfo=csi;
		if(companyInfo!=null){
			if(companyInfo.qbClassExports!=null && !companyInfo.qbClassExports.isEmpty())
				setLocationRef(companyInfo.qbClassExports);
			if(siteName==null || siteName.isEmpty())
				setSiteName(companyInfo.siteName);
			setCompanyRef(siteName);
		}
		
		// Lookups are refreshed for each run; the price books supply the Standard book each line
		// names.
		glDepartments = new Hashtable();
		glDepartments = getGlDepartments();
		
		taxTreatments = new Hashtable();
		taxTreatments = getTaxTreatments();
		
		priceBooks = new Hashtable();
		priceBooks = getPriceBooks();
		
		boolean allItemsExported = true;
		// The receipt document type is looked up only while the field is empty, so later runs
		// reuse it.
		if(stockReceiptTypeRef == null || stockReceiptTypeRef.isEmpty()){
			
			String query = "Select Id from s2cor__Sage_INV_Trade_Document_Type__c WHERE s2cor__UID__c = 'StockReceipt_TD'";
			String response="";
			try{
				response = sendSageQuery(query);
			}catch(Exception e){
				core.input(e.toString());
			}
			
			if(!response.isEmpty()){
				stockReceiptTypeRef=Utility.getElement("Id", response);
			}
			if(stockReceiptTypeRef == null || stockReceiptTypeRef.isEmpty()){
				core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - No Stock Receipt Type Reference Found in Sage, Unable to Export Inventory Receipts"));

				return false;
			}
			
		}
		
		//get the reference id's 
		String infoVendorId = addVendor("Inventory Receipt");
		// The default vendor above is found or created once per run, even if every session names
		// its own vendor.
		if(receivingSessions!=null && receivingSessions.size()>0){
			
			core.input(core.getLiteral("\nQuickBooks Online Integrator - Exporting Inventory Receipts"));

			int size=receivingSessions.size();
			for(int i=0;i<size;i++){
				
				ReceivingSession receiving = (ReceivingSession)receivingSessions.get(i);
				
				
				if(receiving.itemList==null || receiving.itemList.isEmpty())
					continue;
				
				
				
				//add the transaction - create a new bill for this order 
				SageTransaction st = new SageTransaction();
				String vendorRef;
				// a session without a vendor's name goes to the Inventory Receipt vendor and is named for it
				String vendorName="Inventory Receipt";
				// A named vendor is found or created by name for each session, so two sessions
				// from one vendor look it up twice.
				if(receiving.vendor!=null && receiving.vendor.name!=null && !receiving.vendor.name.isEmpty()){
					vendorName=receiving.vendor.name;
					vendorRef=addVendor(vendorName);
				}else
					vendorRef=infoVendorId;
				//set the vendor reference id
				st.accountRef=vendorRef;
				st.description = core.getLiteral("Inventory Receipts for Session: ") + vendorName + core.getLiteral(" - PO Number:") + receiving.poNumber;
				// The reference joins vendor and PO number, e.g. vendor V1 with PO 55 gives "V1 -
				// 55".
				st.documentNumber = vendorName + " - " + receiving.poNumber;
				st.transactionType=stockReceiptTypeRef;
				// sentToAccounting must be set; it becomes the document date.
				long dateInMillis=receiving.sentToAccounting.getTime();
				st.invoiceDate=new Timestamp(dateInMillis);		
				
				String addBillUrl = sageInsertEndpoint;
				String response = sendSageUpdate(addBillUrl, st.sageType, new StringBuffer(st.toXml()), false);
				boolean success=Utility.getBooleanElement("success", response);	
				if(!success){
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Receiving Transaction: ") + st.documentNumber);
				}
				// The new document's Id links each line inserted below.
				String billRefId=Utility.getElement("id", response);
				
				//add order line
				int size2=receiving.itemList.size();
				for(int j=0;j<size2;j++){
					
					InventoryItem order = (InventoryItem)receiving.itemList.get(j);
					
					Item itemFromDb = core.getItemByCode(order.code);
					
					//if it is not a stock item then skip
					if(itemFromDb==null || !itemFromDb.isStock || itemFromDb.accountingCode.isEmpty())
						continue;
					
					try{
					
						String[] itemArray = itemFromDb.name.split(":");
						String masterProduct = itemArray[0];
						String stockItemName = itemArray[1];
						
						String productRefId = getItemRefId(masterProduct);
						String stockUnitRefId = getStockItemRefId(stockItemName);
						
						if(stockUnitRefId == null || stockUnitRefId.isEmpty())
							continue;
						
						//now add the line to the bill
						SageTransactionItem sti = new SageTransactionItem();
						sti.description=insertSpecial(order.item.description);
						// The line total is count times cost while the unit price is the order
						// price, e.g. 3 units at cost 2.50 give a total of 7.50.
						sti.totalAmount=order.count * order.cost;
						sti.stockUnitRef=stockUnitRefId;
						if(locationRef!=null && !locationRef.isEmpty())
							sti.locationRef=locationRef;
						sti.productRef = productRefId;
						sti.quantity=order.count;
						sti.unitPrice=order.price;
						sti.priceBook=(String)priceBooks.get("Standard");
						
						sti.transactionRef=billRefId;
					
						sti.cost = order.item.cost;
						String addBillItemUrl = sageInsertEndpoint;
					
						String addItemResponse=sendSageUpdate(addBillItemUrl, sti.sageType, new StringBuffer(sti.toXml()), false);
						success=Utility.getBooleanElement("success", addItemResponse);	
						if(!success){
							core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Receipt Line: ") + st.documentNumber + " - Item: " + order.item.description);
							// A line that fails is reported and gets no stock movement.
							continue;
						}
						
						// The line's Id is kept so the In movement can point at it.
						String billItemRefId=Utility.getElement("id", addItemResponse);

						//now add the stock movement
						
						//get the stock balance id
						String stockBalanceQuery = "Select Id from  s2cor__Sage_STK_Stock_Balance__c WHERE s2cor__Stock_Keeping_Unit__c = '" + stockUnitRefId + "'";
						String stockBalanceId="";

						String queryResult ="";
						try{
							queryResult = sendSageQuery(stockBalanceQuery);
						}catch(Exception e){
							core.input(e.toString());
						}
						if(queryResult!=null && !queryResult.isEmpty())
							stockBalanceId = Utility.getElement("Id", queryResult);
						
						if(stockBalanceId!=null && !stockBalanceId.isEmpty()){
							
							SageStockMovement ssm = new SageStockMovement();
							ssm.movementType="In";
							ssm.locationRef=locationRef;
							ssm.productRef = productRefId;
							ssm.stockUnitRef = stockUnitRefId;
							ssm.movementDate = new Timestamp(new Date().getTime());
							ssm.quantity=order.count;
							ssm.price = order.item.cost;
							ssm.balanceRef = stockBalanceId;
							//get the transaction line ref id
							if(billItemRefId!=null && !billItemRefId.isEmpty())
								ssm.transactionRef=billItemRefId;
							
							
							String addMovementUrl = sageInsertEndpoint;
						
							String addMovementResponse=sendSageUpdate(addMovementUrl, ssm.sageType, new StringBuffer(ssm.toXml()), false);
							success=Utility.getBooleanElement("success", addMovementResponse);	
							if(!success){
								core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Add Stock Movement for Receiving. Item: ") + order.item.description);
							}
						}else{
							core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Add Stock Movement for Receiving. - Stock Balance not Found. Item: ") + order.item.description);
						}
					}catch(Exception e){
						handleException(e);
						allItemsExported = false;
					}
				}
			}
			
		}
		
		//report that the receipt export has finished
		core.input(core.getLiteral("\nQuickBooks Online Integrator - Finished Exporting Inventory Receipts"));
		
		return allItemsExported;
	}

	/**
	 * Starts the customer worker unless another request is running; credentials must exist and
	 * pass the expiry check, or false is returned.
	 */
	public boolean importCustomers() {
		
		System.out.println("requesting Customers");
		
		logger.log("Requesting Customers");
		
		//do not start while another request is in process
		if(checkExistingRequest())
			return false;
		
		//Make sure we are not already importing customers
		if(importingCustomers)
			return false;
		
		// While this flag is set, further imports are refused. It is cleared at the end of
		// updateCustomers, or here when the credentials are missing or expired.
		importingCustomers=true;

		getSageAuth();
		if(sageAuth == null){
			core.input(core.getLiteral("ZenveRelSageLiveIntegrator - Unable to obtain SageAuth Credentials"));
			statusLogger.log(core.getLiteral("ImportCustomers"), "Failed", core.getLiteral("Unable to obtain SageAuth Credentials, import aborted..."));
			importingCustomers=false;
			return false;
		}
		
		if(!checkSageAuthExpiration()){
			importingCustomers=false;
			return false;
		}
		
		
		
		core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Starting Customer Import"));
		new ImportCustomersThread().start();
		
		return true;
	}

	/**
	 * Converts Account records into core Customers and saves them in batches of 1000, querying
	 * each account's outstanding amount on the way; CashSales and accounts without an account
	 * number are skipped, and importingCustomers is cleared at the end.
	 */
	private void updateCustomers(Vector customerXml){
		core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Saving Customers"));
		POSDataContainer customerContainer = new POSDataContainer();
		int customerSegmentCount=1;
		int customerCount = 0;	
		for(int i=0;i<customerXml.size();i++){

				String customerJson = (String)customerXml.get(i);	
				SageCustomer sageCustomer = new SageCustomer(customerJson);

				
				
				//load the outstanding balance of the customer's unsubmitted documents
				String outstandingBalanceQuery = "SELECT s2cor__Outstanding_Amount__c from s2cor__Sage_INV_Trade_Document__c WHERE s2cor__Account__c = '" + sageCustomer.recordId + "' AND s2cor__Status__c = 'Unsubmitted'";
				
				// One query per account; getElement reads a single amount from the reply, so
				// several unsubmitted documents are not summed here.
				String balanceResponse = sendSageQuery(outstandingBalanceQuery);
				double amountOutstanding=0;

				if(!balanceResponse.isEmpty()){

					String balanceString = Utility.getElement("s2cor__Outstanding_Amount__c", balanceResponse);
					if(!balanceString.isEmpty()){
						try{
							amountOutstanding=Double.parseDouble(balanceString);
						}catch(Exception e){
							//an unparsable amount leaves the balance at zero
						}
					}

				}
				
				// The test ignores case, so "cashsales" is skipped too.
				if(sageCustomer.companyName.compareToIgnoreCase("CashSales")!=0){
				
					output("Sage Live - Saving Customer:  " + sageCustomer.phone);
				
					//transfer the object to a customer object
					Customer c = new Customer();
					// The account number becomes the customer code in the core, so an account
					// without one is reported and skipped.
					if(sageCustomer.accountNumber!=null && !sageCustomer.accountNumber.isEmpty()){
						c.code=sageCustomer.accountNumber;
						// Text fields are decoded from XML entities; email, phone, fax and postal
						// code are copied as they came.
						c.companyName=translateSpecial(sageCustomer.companyName);
						c.contact = translateSpecial(sageCustomer.contact);
						c.first=translateSpecial(sageCustomer.first);
						c.last=translateSpecial(sageCustomer.last);	
						c.email=sageCustomer.email;	
						c.phone=sageCustomer.phone;				
						c.fax=sageCustomer.fax;
						c.address1=translateSpecial(sageCustomer.address1);
						c.address2=translateSpecial(sageCustomer.address2);
						c.city=translateSpecial(sageCustomer.city);
						c.state=translateSpecial(sageCustomer.state);
						c.zip=sageCustomer.zip;
						c.country=translateSpecial(sageCustomer.country);
						c.type=translateSpecial(sageCustomer.industry);
						c.balance=amountOutstanding;
						customerContainer.add(c);
						
						customerCount++;
						// Every 1000 customers the container is saved and replaced, e.g. 2500
						// customers are saved as two batches of 1000 and a final save of 500.
						if(customerCount==1000){
							//save the customers in blocks of 1000
							core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - saving customer import batch " + customerSegmentCount));
							core.saveAllCustomers(customerContainer);
							customerContainer=new POSDataContainer();
							customerCount=0;
							customerSegmentCount++;
						}
					}else{
						core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Skipping Customer " + sageCustomer.companyName + core.getLiteral(" - No Customer Account Number was Defined")));
					}

				}
				
		}
		// The final save runs even when the container is empty.
		core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - saving customer import"));
		core.saveAllCustomers(customerContainer);
		importingCustomers=false;
		core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - customer import complete"));
		pause(1000);
		System.gc();
						
	}

	public boolean exportNewItems(){
		
		System.out.println("Export New Items");
		logger.log("Exporting New Items");
		// The Started status is logged before the busy checks, so a refused call still records a
		// start; only the presence of credentials is checked below, not their expiry.
		statusLogger.log(core.getLiteral("ExportNewItems"), "Started", core.getLiteral("Export New Items Started"));
		//do not start while another request is in process
		if(checkExistingRequest())
			return false;
		
		if(exportingItems)
			return false;
		
		exportingItems = true;
		
		getSageAuth();
		if(sageAuth == null){
			core.input(core.getLiteral("ZenveRelSageLiveIntegrator - Unable to obtain SageAuth Credentials"));
			statusLogger.log(core.getLiteral("ExportNewItems"), "Failed", core.getLiteral("Unable to obtain SageAuth Credentials, export aborted..."));
			exportingItems = false;
			return false;
		}	
		
		new ExportNewItemsThread().start();
		return true;
		
	}

    /**
     * Returns the record Id of the account for the transaction's customer code, creating an
     * Account, or a Contact when a first name is given, when none matches; resetCashSalesAccount
     * chooses the lookup, true matching the account name and false the phone number.
     */
    public String addCustomer(Transaction t, boolean resetCashSalesAccount){
		
		if(t.transaction==0 && t.customerCode.compareTo("CashSales")==0){
			//this is a cash sales transaction
			output("Sage Live - Checking Cash Sales Customer");
		}else{
			output("Sage Live - Checking Customer for Transaction " + t.transaction + " Company Name: " + t.companyName + " Customer Code: " + t.customerCode);
		}
		
				
		//get the sage customer ref id
		String customerRefId=null;
		// For ordinary sales the code is matched against account and then contact phone numbers,
		// see getCustomerRefId.
		customerRefId = getCustomerRefId(t.customerCode, resetCashSalesAccount);
				
		if(customerRefId==null || customerRefId.isEmpty()){
			output("Sage Live - Customer for Transaction " + t.transaction + " Not Found - Adding ");
			//customer does not exist - add it
			try {

				SageCustomer sageCustomer = new SageCustomer();
				sageCustomer.accountNumber=t.customerCode;
				sageCustomer.companyName=t.companyName;
				sageCustomer.email=t.email;
				sageCustomer.address1=t.address1;
				sageCustomer.address2=t.address2;
				sageCustomer.city=t.city;
				sageCustomer.state=t.state;
				sageCustomer.zip=t.zip;
				sageCustomer.country=t.country;
				sageCustomer.type=t.customerType;
				sageCustomer.first=t.first;
				sageCustomer.last = t.last;
				sageCustomer.phone=t.phone;
				sageCustomer.fax=t.fax;
				
				//customer is a contact when a first name is given
				if(sageCustomer.first.isEmpty())
					sageCustomer.sageType = "Account";
				else
					sageCustomer.sageType = "Contact";
				
				String addCustUrl = sageInsertEndpoint;
				// A Contact body carries no account number or company name, so only the Account
				// form stores the code; a failed insert is reported and the id read from its reply
				// is returned.
				String response = sendSageUpdate(addCustUrl, sageCustomer.sageType, new StringBuffer(sageCustomer.toXml()), false);
				boolean success=Utility.getBooleanElement("success", response);
					
				if (!success){
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Customer. Customer Code: ") + sageCustomer.accountNumber);
				}

				customerRefId = Utility.getElement("id", response);
			} catch (Exception e) {
				handleException(e);
			}
		}

		return customerRefId;
	}

	/**
	 * Rounds to cents by scaling, rounding and scaling back; Math.round rounds halves toward
	 * positive infinity, e.g. 12.3456 gives 12.35 and -0.125 gives -0.12.
	 */
	double roundDoubleToPennies(double doubleValue){
   		
   		//more accurate rounding here
       long temp = Math.round(doubleValue * 100);
       return new Double(temp)/100;

       
   	}

	/**
	 * Same scheme to thousandths, e.g. 1.23456 gives 1.235.
	 */
	double roundDoubleToTenthsOfPennies(double doubleValue){
 		
    	//more accurate rounding here
        long temp = Math.round(doubleValue * 1000);
        return new Double(temp)/1000;

        
    }

	/**
	 * Scales by 100000, so five decimals are kept, e.g. 0.123456 gives 0.12346.
	 */
	double roundDoubleToFourPlaces(double doubleValue){
		
    	//more accurate rounding here
        long temp = Math.round(doubleValue * 100000);
        return new Double(temp)/100000;

        
    }

	/**
	 * Runs the sales export for one till and sequence and clears exportingSales afterwards,
	 * whether it returned true, returned false or threw.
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
				prepareSalesExport(sequence, till, isResend);
			} catch (Exception e) {
				handleException(e);
			}
			exportingSales = false;
		}
		
	}

	/**
	 * Logs the start, returns false while any request runs, then reserves exportingSales and
	 * starts the worker once credentials are present; token expiry is left to the 401 handling in
	 * sendSageQuery and sendSageUpdate.
	 */
	@Override
	public boolean exportSales(int sequence, String till, boolean isResend)
	{
		System.out.println("Export Sales");
		logger.log("Exporting Sales");
		
		statusLogger.log(core.getLiteral("ExportSales"), "Started", core.getLiteral("Export Sales Started, Sequence:") + " " + sequence + ", " + core.getLiteral("Till:") + " " + till);

		// Check for existing request
		if (checkExistingRequest())
			return false;
		// Integrator is busy
		if (exportingSales)
			return false;
		// Reserve export
		exportingSales = true;
		
		getSageAuth();
		if (sageAuth == null) 
		{
			core.input(core.getLiteral("ZenveRelSageLiveIntegrator - Unable to obtain SageAuth Credentials"));
			statusLogger.log(core.getLiteral("ExportSales"), "Failed", core.getLiteral("Unable to obtain SageAuth Credentials, export aborted..."));
			exportingSales = false;
			return false;
	    }
		
		// Start export sales
		new ExportSalesThread(sequence, till, isResend).start();
		
		return true;
	}

	/**
	 * Exports one till's sales sequence: loads lookups and setup Ids, resolves the tender summary
	 * account, sales tax and cash customer, queues each transaction through addInvoice or
	 * addCreditMemo, then sends the invoices with lines, posting, payments and stock movements,
	 * followed by the credit notes with lines, posting and refunds.
	 */
	public boolean prepareSalesExport(int sequence, String till, boolean isResend)
	{
		core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Starting Sales Export"));
		
		// These collections are fresh for each run, and addInvoice and addCreditMemo append to
		// them, so they must exist before the transaction loop.
		invoicesList = new Vector();
		invoiceLineItems = new Hashtable();
		
		creditNotesList = new Vector();
		
		paymentList = new Hashtable();
		
		// Lookups load before the setup check; a failed lookup leaves an empty table and only
		// prints a message.
		glDepartments = new Hashtable();
		glDepartments = getGlDepartments();
		paymentMethods = new Hashtable();
		paymentMethods = getPaymentMethods();
		paymentAdjustmentTypes = new Hashtable();
		paymentAdjustmentTypes = getPaymentAdjustmentTypes();
		taxCodes = new Hashtable();
		taxCodes = getTaxCodes();
		taxTreatments = new Hashtable();
		taxTreatments = getTaxTreatments();
		priceBooks = new Hashtable();
		priceBooks = getPriceBooks();
		
		if (!getSageSetupInfo())
			return false;
		
		// The company is matched by site name; an empty name uses the unfiltered query.
		setCompanyRef(siteName);
		
		String tenderSummaryRef = "";
		// The tender summary account named in company setup must exist as a ledger account, or the
		// export stops before anything is sent.
		if (companyInfo.tenderSummaryAcct != null && !companyInfo.tenderSummaryAcct.isEmpty())
			tenderSummaryRef = (String)glDepartments.get(companyInfo.tenderSummaryAcct);
		if (tenderSummaryRef == null || tenderSummaryRef.isEmpty())
		{
			core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Tender Summary Account is missing in Sage Live\r\nUnable to Export Sales."));
			statusLogger.log(core.getLiteral("ExportSales"), "Failed", core.getLiteral("Tender Summary Account is missing in Sage Live, Export Sales aborted..."));
			return false;
		}
		
		// The company sales tax code must name a tax treatment; its Id becomes posTax for non-CA,
		// non-UK documents.
		if (companyInfo.salesTaxCode != null && !companyInfo.salesTaxCode.isEmpty())
			posTax = (String)taxTreatments.get(companyInfo.salesTaxCode);
		if (posTax == null || posTax.isEmpty())
		{
			core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Sales Tax Code " + companyInfo.salesTaxCode + 
										" is missing in Sage Live\r\nUnable to Export Sales."));
			statusLogger.log(core.getLiteral("ExportSales"), "Failed", core.getLiteral("Sales Tax Code") + " " + companyInfo.salesTaxCode + " " + core.getLiteral("is missing in Sage Live, Export Sales aborted..."));
			return false;
		}

		logger.log("exporting sales till " + till + " num " + sequence);
		// The cash customer is found or created on every run, since cash sales and
		// getCustomerDimensionRef compare against its Id.
		cashCustomerId = addCashCustomer();
		if (cashCustomerId == null) 
		{
			logger.log("Sage Live - Problem retrieving CashCustomer");
			output("Sage Live - Problem retrieving CashCustomer");
			statusLogger.log(core.getLiteral("ExportSales"), "Failed", core.getLiteral("Problem retrieving CashCustomer, Export Sales aborted..."));
			return false;
		}
		
		POSDataContainer exportSales = null;
		Till tillObj = core.getTillByName(till);
		
		try
		{
			// start a summary invoice
			summary = new SageTransaction();
			summaryLineItems = new Vector();
			// Summary documents are numbered till plus sequence, e.g. till "T1" with sequence 42
			// gives "T142"; addInvoice and addCreditMemo later set the number again from the Till
			// object's name.
			summary.documentNumber = till + sequence;
			summaryPayments = new TransactionPayments();
			summaryPayments.documentId = till + sequence;

			// start a summary credit memo
			summaryCreditMemo = new SageTransaction();
			summaryCreditLineItems = new Vector();
			summaryCreditMemo.documentNumber = till + sequence;
			summaryCredits = new TransactionPayments();
			summaryCredits.documentId = till + sequence;

			try
			{
				// get the list of sales transactions for the specified sequence
				logger.log("get export sales transactions from the db");
				exportSales = core.getExportSales(sequence, till);
			}
			catch (Exception e)
			{
				// Only a message containing Missing aborts here, naming the log file, e.g.
				// MissingT142.log for till T1 and sequence 42.
				if (e.getMessage().contains("Missing"))
				{
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Missing items/customers, export aborted (see Missing" + till + sequence + ".log file)"));
					statusLogger.log(core.getLiteral("ExportSales"), "Failed", core.getLiteral("Missing items/customers, Export Sales aborted...") + "(see Missing" + till + sequence + ".log file)");
					return false;
				}
			}

			try
			{
				// get the list of tender codes
				tenderCodes = core.getTenderCodesList();
			}
			catch (Exception e)
			{
				if (e.getMessage().contains("Missing"))
				{
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Missing items/customers, export aborted (see Missing") + till + sequence + core.getLiteral(".log file)"));
					statusLogger.log(core.getLiteral("ExportSales"), "Failed", core.getLiteral("Missing items/customers, Export Sales aborted...") + "(see Missing" + till + sequence + ".log file)");
					return false;
				}
			}

			logger.log("starting to convert sales");
			// A total below -0.0001 becomes a credit note and anything else an invoice, so a total
			// of -0.00005 is treated as an invoice.
			int numTrans = exportSales.size();
			for (int i=0; i < numTrans; i++)
			{
				Transaction trans = (Transaction)exportSales.get(i);
				logger.log("processing transaction :" + trans.invoice);
				if (trans.total < -0.0001)
					addCreditMemo(trans, tillObj, sequence, isResend);
				else
					addInvoice(trans, tillObj, sequence, isResend);
			}
			// The summary invoice is sent, with its lines, only if at least one line was
			// collected, and its payments only if any exist.
			if (summaryLineItems != null && summaryLineItems.size() > 0)
			{
				// The summary invoice is queued after every individual invoice, so it is sent
				// last.
				invoicesList.add(summary); 
				invoiceLineItems.put(summary.documentNumber, summaryLineItems);
				if (summaryPayments != null && summaryPayments.paymentItems != null && !summaryPayments.paymentItems.isEmpty())
					paymentList.put(till + sequence, summaryPayments);
			}
			if (summaryCreditLineItems != null && summaryCreditLineItems.size() > 0)
				creditNotesList.add(summaryCreditMemo);
		}
		catch (Exception e)
		{
			handleException(e);
		}

		// check if we have something to send to sage (invoices or credit notes)
		if ((invoicesList == null || invoicesList.size() == 0) && (creditNotesList == null || creditNotesList.size() == 0))
		{
			core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - No sales records found to export"));
			statusLogger.log(core.getLiteral("ExportSales"), "Failed", core.getLiteral("No sales records found to export, Export Sales aborted..."));
			return false;
		}

		if (invoicesList != null && invoicesList.size() > 0)
		{
			core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Exporting Sales for Till " + till + " Sequence " + sequence));

			// Each invoice is inserted unsubmitted, its lines are inserted against its new Id, and
			// only when every line succeeds is it patched to Submitted; payments and stock
			// movements follow only a successful post.
			for(int i = 0; i < invoicesList.size(); i++) 
			{
				SageTransaction trans = (SageTransaction)invoicesList.get(i);
				
				String transactionRef = "";
				boolean success = false;
				
				try
				{
					String insertResponse = sendSageUpdate(sageInsertEndpoint, trans.sageType, new StringBuffer(trans.toXml()), false);
					success = Utility.getBooleanElement("success", insertResponse);
					if (!success) 
					{
						core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Invoice. Invoice: ") + trans.documentNumber);
					}

					// The id from the insert reply links the lines, the posting patch, the payment
					// journal and the stock movements.
					transactionRef = Utility.getElement("id", insertResponse);

					Vector lineItems = (Vector)invoiceLineItems.get(trans.documentNumber);
					if (lineItems != null && lineItems.size() > 0)
					{
						// success is reset so that from here on it reflects only the line inserts
						// and the posting.
						success = true;
						for (int x = 0; x < lineItems.size(); x++)
						{
							SageTransactionItem item = (SageTransactionItem)lineItems.get(x);
							item.transactionRef = transactionRef;

							insertResponse = sendSageUpdate(sageInsertEndpoint, item.sageType, new StringBuffer(item.toXml()), false);
							if (!Utility.getBooleanElement("success", insertResponse))
							{
								core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Invoice Line. Invoice: ") + item.transactionRef + " - Item: " + item.description);
								success = false;
							}
							else
							{
								// Each line's Id is kept so sendStockMovements can link its Out
								// movement to that line.
								item.lineItemRef = Utility.getElement("id", insertResponse);
								lineItems.set(x, item);
							}                            
						}
					}
					else
						success = true;

					if (success) 
					{
						// isPosting adds Status Submitted to the same header XML, and the type/Id
						// path with ?_HttpMethod=PATCH turns the insert route into an update of
						// the record just created.
						trans.isPosting = true;
						success = Utility.getBooleanElement("success", sendSageUpdate(sageUpdateEndpoint, trans.sageType + "/" + transactionRef + "?_HttpMethod=PATCH", new StringBuffer(trans.toXml()), false));
						if (!success)
						{
							core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Post Invoice. Invoice: ") + trans.documentNumber);
						}
					}
				}
				catch (Exception e)
				{
					output("Sage Live - Error Exporting Invoice for # " + trans.documentNumber);
					handleException(e);
					// An exception ends the whole export, so later invoices and all credit notes
					// stay unsent.
					return false;
				}
				
				if (trans != null && success)
				{
					// Payments go before stock movements; their own failures are reported inside
					// those methods and do not stop the loop.
					try
					{
						// add the payments to the invoice
						sendPayments(transactionRef, trans, tenderSummaryRef);
						// add the stock movements
						sendStockMovements(transactionRef, trans);
					}
					catch (Exception e)
					{
						output("Sage Live - Error Exporting Payments for Invoice # " + trans.documentNumber);
						handleException(e);
						return false;
					}
				}
			}
		}

		if (creditNotesList != null && creditNotesList.size() > 0)
		{
			core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Exporting Credit Notes for Till " + till + " Sequence " + sequence));
			// The summary credit note shares the summary invoice's number, so its lines and
			// refunds are stored under that number only now that the invoices have been sent.
			if (summaryCreditLineItems != null && summaryCreditLineItems.size() > 0)
			{
				invoiceLineItems.put(summaryCreditMemo.documentNumber, summaryCreditLineItems);
				paymentList.put(summaryCreditMemo.documentNumber, summaryCredits);
			}
			// Credit notes follow the same insert, lines and post sequence as invoices, but their
			// line Ids are not kept and no stock movements are sent.
			for(int i = 0; i < creditNotesList.size(); i++) 
			{
				SageTransaction trans = (SageTransaction)creditNotesList.get(i);
				String transactionRef = "";
				boolean success = false;
				
				try
				{
					String insertResponse = sendSageUpdate(sageInsertEndpoint, trans.sageType, new StringBuffer(trans.toXml()), false);
					success = Utility.getBooleanElement("success", insertResponse);
					if (!success) 
					{
						core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Exporting Sales Credit Note. Sales Credit Note: ") + trans.documentNumber);
					}

					transactionRef = Utility.getElement("id", insertResponse);

					Vector lineItems = (Vector)invoiceLineItems.get(trans.documentNumber);
					if (lineItems != null && lineItems.size() > 0)
					{
						success = true;
						for (int x = 0; x < lineItems.size(); x++)
						{
							SageTransactionItem item = (SageTransactionItem)lineItems.get(x);
							item.transactionRef = transactionRef;

							if (!Utility.getBooleanElement("success", sendSageUpdate(sageInsertEndpoint, item.sageType, new StringBuffer(item.toXml()), false)))
							{
								core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Invoice Line. Invoice: ") + item.transactionRef + " - Item: " + item.description);
								success = false;
							}
						}
					}
					else
						success = true;

					if (success) 
					{
						trans.isPosting = true;
						success = Utility.getBooleanElement("success", sendSageUpdate(sageUpdateEndpoint, trans.sageType + "/" + transactionRef + "?_HttpMethod=PATCH", new StringBuffer(trans.toXml()), false));
						if (!success)
						{
							core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Post Invoice. Invoice: ") + trans.documentNumber);
						}
					}
				}
				catch (Exception e)
				{
					output("Sage Live - Error Exporting Sales Credit Note for # " + trans.documentNumber);
					handleException(e);
					return false;
				}
				
				// Refunds are sent for every credit note reached here, whether or not its posting
				// succeeded.
				if (trans != null)
				{
					// add the credits to the credit note
					sendCredits(transactionRef, trans, tenderSummaryRef);
				}
			}
		}
		
		core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Finished Sales Export for Till " + till + " Sequence " + sequence));
		
		statusLogger.log(core.getLiteral("ExportSales"), "Completed", core.getLiteral("Completed, Export Sales for Sequence:") + " " + sequence + ", " + core.getLiteral("Till:") + " " + till);
		
		return true;
	}

	/**
	 * Sends a credit note's refunds as a Customer Refunds journal.
	 */
	public void sendCredits(String transactionRef, SageTransaction trans, String tenderSummaryRef)
	{
		sendPayments(transactionRef, trans, tenderSummaryRef, true);
	}

	/**
	 * Sends an invoice's tenders as a Customer Receipts journal.
	 */
	public void sendPayments(String transactionRef, SageTransaction trans, String tenderSummaryRef)
	{
		sendPayments(transactionRef, trans, tenderSummaryRef, false);
	}

  /**
   * Links a journal to a dimension tag; sendPayments creates three of these per payment type for
   * an invoice and two for a credit note.
   */
  public class SageJournalTag {
    public String journalRef = "";
    public String dimensionTypeRef = null;
    public String dimensionTagRef = "";
    public String sageType = "s2cor__Sage_ACC_Journal_Tag__c";

    public SageJournalTag() {
    }
    
    /**
     * Renders the link as XML and logs it through output; a dimensionTypeRef never assigned prints
     * as "null".
     */
    public String toXml() {
      
      StringBuffer builder = new StringBuffer();
      builder.append("<s2cor__Sage_ACC_Journal_Tag__c>");
      
      builder.append("<s2cor__Journal__c>" + this.journalRef + "</s2cor__Journal__c>");
      builder.append("<s2cor__Dimension__c>" + this.dimensionTypeRef + "</s2cor__Dimension__c>");
      builder.append("<s2cor__Tag__c>" + this.dimensionTagRef + "</s2cor__Tag__c>");

      builder.append("</s2cor__Sage_ACC_Journal_Tag__c>");

    output("Sage ACC_Journal_Tag XML: " + builder.toString());    
    return builder.toString();

    }
    
  }

	/**
	 * Turns one document's tender totals into one journal: for each non-zero payment type it adds
	 * journal tags for bank account, payment type and, for invoices, payment adjustment, then a
	 * journal item tagged with the document number and customer; the journal is posted only if
	 * every tag and item insert succeeded.
	 */
	public void sendPayments(String invoiceNumber, SageTransaction invoice, String invoiceDimRef, boolean sendAsCreditNote){
		
		try {
			String dimensionTagRef = "";
			
			if(sendAsCreditNote){
				// invoiceNumber is the trade document's record Id from the insert reply; the
				// dimension lookups read its document number from it.
				dimensionTagRef = getCreditNoteDimensionRef(invoiceNumber);
			}else{
				dimensionTagRef = getInvoiceDimensionRef(invoiceNumber);
			}
			
			String customerDimensionTagRef = getCustomerDimensionRef(invoice.accountRef);
			// The adjustment tag is the one named "None (partial payment)" for every invoice
			// journal.
			String creditNoteAdjustmentTypeDimensionTagRef = (String)paymentAdjustmentTypes.get("None (partial payment)");
			
			String bankAccountDimensionTagRef = "";
			bankAccountDimensionTagRef = getBankAccountDimensionRef(bankAccount);
				
			// Payments are found by the document number, so the summary invoice finds the summary
			// payments stored under its till-plus-sequence number.
			TransactionPayments paymentStuff = (TransactionPayments)paymentList.get(invoice.documentNumber);
		
			// A document whose tenders were all skipped, or that has none, gets no journal at all.
			if(paymentStuff == null || paymentStuff.paymentItems == null || paymentStuff.paymentItems.isEmpty()){
				return;
			}
			
			SageJournal journalRecord = new SageJournal();
			// Hashtable key order is unspecified, so which payment type opens the journal, and
			// names it in the description, can vary between runs.
			Iterator payTypes = paymentStuff.paymentItems.keySet().iterator();
			String journalId = "";
			String paymentTypeString = "";
			String paymentTypeNameString = "";
			boolean allSuccessful = true;
			
			while(payTypes.hasNext()){
				String payType = (String)payTypes.next();
				double payAmount = (double)paymentStuff.paymentItems.get(payType);
				// A type whose tenders sum to exactly zero is skipped, e.g. a 10.0 and a -10.0
				// tender of the same type.
				if(payAmount== 0d){
					continue;
				}
				// The journal is created only for the first non-zero type; later types add tags
				// and items to the same journal Id.
				if(journalId.isEmpty()){
					//create Journal
					if(sendAsCreditNote){
						paymentTypeNameString = "Credit Note"; 
					}else{
						paymentTypeNameString = "Payment";
					}
					
					journalRecord.name = paymentTypeNameString + " for " + invoice.description;
					
					if(sendAsCreditNote){
						journalRecord.journalTypeRef = customerRefundJournalTypeRef;
					}else{
						journalRecord.journalTypeRef = customerReceiptJournalTypeRef;
					}
					
					journalRecord.isPosting = false;
					journalRecord.journalDate = new Timestamp(new Date().getTime());
					journalRecord.description = paymentTypeNameString + " for " + invoice.description;
					// paymentTypeString is looked up only here, so every payment-type tag in this
					// journal uses the first type's tag Id.
					paymentTypeString = (String)paymentMethods.get(payType);
					journalRecord.paymentType = payType;
					
					String result = sendSageUpdate(this.sageInsertEndpoint, journalRecord.sageType, new StringBuffer(journalRecord.toXml()), false);
					boolean success = Utility.getBooleanElement("success", result);
					
					if(!success){
						core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Journal. Invoice: ") + invoice.documentNumber);
					}
					
					journalId = Utility.getElement("id", result);
				}
				
				//add journal tag for bank Account
				SageJournalTag jTag = new SageJournalTag();
				// Tags are inserted once per payment type, so a journal with two types gets two
				// bank account tags.
				jTag.dimensionTagRef = bankAccountDimensionTagRef;
				jTag.dimensionTypeRef = this.bankAccountDimensionTypeRef;
				jTag.journalRef = journalId;
				
				String result = sendSageUpdate(this.sageInsertEndpoint, jTag.sageType, new StringBuffer(jTag.toXml()), false);
				boolean success = Utility.getBooleanElement("success", result);
				
				if(!success){
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Bank Account Journal Tag. Invoice: ") + invoice.documentNumber);
					allSuccessful = false;
				}
				
				//add journal tag for creditNoteAdjustmentType
				if(!sendAsCreditNote){
					SageJournalTag jPaymentTag = new SageJournalTag();
					jPaymentTag.dimensionTagRef = creditNoteAdjustmentTypeDimensionTagRef;
					jPaymentTag.dimensionTypeRef = this.paymentAdjustmentTypeDimensionRef;
					jPaymentTag.journalRef = journalId;
					
					result = sendSageUpdate(this.sageInsertEndpoint, jPaymentTag.sageType, new StringBuffer(jPaymentTag.toXml()), false);
					success = Utility.getBooleanElement("success", result);
					
					if(!success){
						core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Pay Adjustment Type Journal Item Tag. Invoice: ") + invoice.documentNumber);
						allSuccessful = false;
					}
				}
				
				//add journal tag for payment type
				SageJournalTag jPTag = new SageJournalTag();
				jPTag.dimensionTagRef = paymentTypeString;
				jPTag.dimensionTypeRef = this.paymentTypeDimensionRef;
				jPTag.journalRef = journalId;
				
				result = sendSageUpdate(this.sageInsertEndpoint, jPTag.sageType, new StringBuffer(jPTag.toXml()), false);
				success = Utility.getBooleanElement("success", result);
				
				if(!success){
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Payment Type Journal Tag. Invoice: ") + invoice.documentNumber);
					allSuccessful = false;
				}
				
				SageJournalItem jitem = new SageJournalItem();
				jitem.name = paymentTypeNameString + " Item for " + invoice.description + " for " + payType;
				jitem.description = paymentTypeNameString + " Item for " + invoice.description + " for " + payType;
				// Credit notes send the negated total with isCredit true, e.g. a refund total of
				// -20.0 is sent as 20.0; invoices send the total as it is.
				double val = -1 * payAmount;
				
				if(sendAsCreditNote){
					jitem.amount = val; 
				}else{
					jitem.amount = payAmount;
				}
				
				if(sendAsCreditNote){
					jitem.isCredit = true;
				}else{
					jitem.isCredit = false;
				}
				
				jitem.isPosting = false;
				jitem.journalDate = new Timestamp(new Date().getTime());
				jitem.journalRef = journalId;
				
				if(sendAsCreditNote){
					jitem.journalTypeRef = customerRefundJournalTypeRef;
				}else{
					jitem.journalTypeRef = customerReceiptJournalTypeRef;
				}
				
				result = sendSageUpdate(this.sageInsertEndpoint, jitem.sageType, new StringBuffer(jitem.toXml()), false);
				success = Utility.getBooleanElement("success", result);
				
				if(!success){
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Journal Item. Invoice: ") + invoice.documentNumber);
					allSuccessful = false;
				}
				
				String jItemId = Utility.getElement("id", result);
				
				//add Journal Item tag
				SageJournalItemTag jTagItem = new SageJournalItemTag();
				jTagItem.dimensionTagRef = dimensionTagRef;
				
				if(sendAsCreditNote){
					jTagItem.dimensionTypeRef = this.creditNoteDimensionTypeRef;
				}else{
					jTagItem.dimensionTypeRef = this.invoiceDimensionTypeRef;
				}
				
				jTagItem.journalItemRef = jItemId;
				// The document-number tag is marked required and the customer tag below is not.
				jTagItem.required = true;
				
				result = sendSageUpdate(this.sageInsertEndpoint, jTagItem.sageType, new StringBuffer(jTagItem.toXml()), false);
				success = Utility.getBooleanElement("success", result);
				
				if(!success){
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Journal Item Tag. Invoice: ") + invoice.documentNumber);
					allSuccessful = false;
				}
				
				//add Journal Item customer tag
				SageJournalItemTag cTagItem = new SageJournalItemTag();
				cTagItem.dimensionTagRef = customerDimensionTagRef;
				
				cTagItem.dimensionTypeRef = this.customerDimensionTypeRef;
				
				cTagItem.journalItemRef = jItemId;
				cTagItem.required = false;
				
				result = sendSageUpdate(this.sageInsertEndpoint, cTagItem.sageType, new StringBuffer(cTagItem.toXml()), false);
				success = Utility.getBooleanElement("success", result);
				
				if(!success){
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Journal Item Customer Tag. Invoice: ") + invoice.documentNumber);
					allSuccessful = false;
				}
			}
			
			// Posting sends the journal Id as a JSON array to the posting route; the reply must
			// contain "Successful":true.
			if(allSuccessful){
				//post the Journal
				journalRecord.isPosting = true;
				journalRecord.id = journalId;
				// The empty id argument makes the URL the instance URL plus the posting route, and
				// jsonFormat true sets JSON headers for the array body.
				String result = sendSageUpdate(this.sageJournalPostEndpoint, "", new StringBuffer(journalRecord.toXml()), true);
				
				String transactionId = getJSONString("Successful", result);
				
				// Anything other than a parsable true, including a missing key, is reported as a
				// failed post.
				if(transactionId == null || transactionId.isEmpty() || (!Boolean.parseBoolean(transactionId))){
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Post Journal. Invoice: ") + invoice.documentNumber);
					return;
				}
			}

		}catch(Exception ex) {
			handleException(ex);
		}
		
	}

	/**
	 * Queues one POS sale: finds or creates its customer, builds a trade document with tender
	 * totals and one line per sale line, and either adds it to invoicesList, invoiceLineItems and
	 * paymentList or, for a summarized cash sale, merges its lines and tenders into the summary
	 * invoice; prepareSalesExport sends the document later.
	 */
	public void addInvoice(Transaction trans, Till till, int transNum, boolean performCheck) {
		
		output("Sage Live - Adding Invoice for Transaction " + trans.transaction);

		// With performCheck, a sale whose invoice number already exists as an invoice reference is
		// skipped; invoiceTypeRef must be loaded first, which prepareSalesExport does through
		// getSageSetupInfo.
		if (performCheck){
			if (checkInvoiceExists("" + trans.invoice)){
				String msg= core.getLiteral("Sage Live - Invoice") + " " + trans.invoice + " " + core.getLiteral("already exists in Sage Live - skipping");				
				System.out.println(msg);
				core.input(msg);
				return;
			}else{
				output("Sage Live - Invoice " + trans.invoice + " not found in Sage Live - continuing");
			}
				
		}
		
		if (companyInfo == null) {
			companyInfo = core.getCompanySetup();
		}
		
		boolean customerExistsInDB = false;

		try{
			SageTransaction invoice = new SageTransaction();
			TransactionPayments stuffToPay = new TransactionPayments();
			
			boolean isCashSale = false;
			String returnValue = "";
			// A sale with a customer code uses that customer's record Id; an empty lookup leaves
			// accountRef empty and marks the customer as not found.
			if (trans.customerCode!=null && trans.customerCode.length()>0) {
				customerExistsInDB = true;
				returnValue = addCustomer(trans, false);
				if (returnValue!=null && !returnValue.isEmpty()){
					invoice.accountRef = returnValue;
					customerExistsInDB = true;
				}else{
					customerExistsInDB = false;
				}
			}else{
				// A sale without a customer code is a cash sale billed to the CashSales account.
				isCashSale = true;
				returnValue = this.cashCustomerId;
			}
			
			// A summarized cash sale reuses the shared summary document and payment totals, so its
			// tenders add to those of earlier cash sales in the same export.
			if (isCashSale && summarizeAllCashSales){
				invoice = summary;
				invoice.documentNumber = till.name  + transNum;
				invoice.accountRef = returnValue;
				
				stuffToPay = summaryPayments;
			}else{
				// An individual invoice is numbered by the POS invoice number, which
				// checkInvoiceExists also searches for.
				invoice.description = "AccuPOS Invoice # " + trans.invoice;
				invoice.documentNumber = "" + trans.invoice;
				stuffToPay.documentId = "" + trans.invoice;
				invoice.accountRef = returnValue;
			}
			
			String priceBookRef = "";
			// Price levels 0 and 1 use the Standard book; higher levels use "PriceBook" plus the
			// level, e.g. level 3 uses "PriceBook3".
			if(trans.priceLevel < 2){
				priceBookRef = (String)this.priceBooks.get("Standard");
			}else{
				String priceBookString = "PriceBook" + trans.priceLevel;
				priceBookRef = (String)this.priceBooks.get(priceBookString);
			}
			
			// CA and UK documents take the tax treatment named by the TaxTreatment parameter; all
			// others take posTax.
			if(this.countryCode.compareToIgnoreCase("CA") == 0 || this.countryCode.compareToIgnoreCase("UK") == 0){
				String treatmentRefId = (String)this.taxTreatments.get(this.taxTreatment);
				if(treatmentRefId==null){
					logger.log("Sage Live - Problem Tax Treatment for Invoice " + trans.invoice); 
					output("Sage Live - Problem Tax Treatment for Invoice " + trans.invoice); 
				}else{
					invoice.taxTreatmentRef = treatmentRefId;
				}
			}else{
				invoice.taxTreatmentRef = posTax;
			}
			
			String paymentMethodRef="";
			//add payment information
			output("Sage Live - Adding Payments for Transaction " + trans.transaction);
			//----------------------------------------------------------------------------
			ArrayList tenderItems = trans.tendering;
			for(int k=0; k<tenderItems.size(); k++) {
				String paymentTypeName = "";
				Tender tend = (Tender)tenderItems.get(k);
				core.getTenderCode(tend.code);
				if(tend.status.contains("G")){ 
					// skip tenders flagged G
					continue;
				}
				
				// getCardType returns "" in this class, so no card branch matches here and card
				// tenders fall to "Other" unless their description is "Food Stamp".
				String scardType = getCardType(tend.code);
				if (tend.code.equalsIgnoreCase("CK")){
					paymentTypeName = "Check";
					paymentMethodRef = (String)this.paymentMethods.get("Check");
				}else if (tend.code.equalsIgnoreCase("CS")){
					paymentTypeName = "Cash";
					paymentMethodRef = (String)this.paymentMethods.get("Cash");
				}else if (tend.description.equalsIgnoreCase("Food Stamp")){
					paymentMethodRef = (String)this.paymentMethods.get("Food Stamp");
					paymentTypeName = "Food Stamp";
				}else if (scardType.equalsIgnoreCase("Master Card") ){
					paymentTypeName = "MasterCard";
					paymentMethodRef = (String)this.paymentMethods.get("MasterCard");
				}else if (scardType.equalsIgnoreCase("Visa")){
					paymentMethodRef = (String)this.paymentMethods.get("Visa");
					paymentTypeName = "Visa";
				}else if (scardType.equalsIgnoreCase("American Express")){
					paymentTypeName = "American Express";
					paymentMethodRef = (String)this.paymentMethods.get("American Express");
				}else if (scardType.equalsIgnoreCase("Discover")){
					paymentMethodRef = (String)this.paymentMethods.get("Discover");
					paymentTypeName = "Discover";
				}else if (scardType.equalsIgnoreCase("Diners Club")){
					paymentTypeName = "Diners Club";
					paymentMethodRef = (String)this.paymentMethods.get("Diners Club");
				}else if (scardType.equalsIgnoreCase("JCB")){
					paymentTypeName = "JCB";
					paymentMethodRef = (String)this.paymentMethods.get("JCB");
				}else{
					paymentMethodRef = (String)this.paymentMethods.get("Other");
					paymentTypeName = "Other";
				}
				
				//first check to see if I've got the payment type in the hashtable already
				Double amt = (Double)stuffToPay.paymentItems.get(paymentTypeName);
				
				// Totals add up per payment type name, e.g. two cash tenders of 10.0 and 5.0 give
				// "Cash" = 15.0.
				if(amt == null){
					//no, so add it
					stuffToPay.paymentItems.put(paymentTypeName, tend.amount);
				}else{
					//yes, so increase it
					Double addTogether = tend.amount + amt;
					stuffToPay.paymentItems.put(paymentTypeName, addTogether);
				}
				
			}
			
			// The document date is the sale's invoiced time, so dateInvoiced must be set.
			invoice.invoiceDate = new Timestamp(trans.dateInvoiced.getTime());
			// invoiceTypeRef marks the document as a sales invoice; addCreditMemo uses
			// creditNoteTypeRef instead.
			invoice.transactionType = this.invoiceTypeRef;
			//add lineItems information
			output("Sage Live - Adding Line Items for Transaction " + trans.transaction);
			ArrayList tItems = trans.lineItems;
			int limit = tItems.size();

			String productRefId = "";
			String stockUnitRefId="";
			Vector lineItems = new Vector();
			
			for(int i=0; i<limit; i++) { 
				LineItem li = (LineItem)tItems.get(i);
				SageTransactionItem lineItem = new SageTransactionItem();
				lineItem.description = insertSpecial(li.itemDescription);
				lineItem.totalAmount = li.total;
			
				// The product Id is first looked up by the full line name; stock lines replace it
				// below using the product part.
				if(this.itemsTable != null){
					productRefId = (String)this.itemsTable.get(li.itemName);
				}
				
				//send in stock unit if it exists
				if(li.isStock){
					// Stock line names are "product:unit", e.g. "P100:Red" gives product P100 and
					// unit Red; a name without a colon throws and ends this sale's processing
					// through the catch below.
					String[] lookForStock = li.itemName.split(":");
					String itemId = lookForStock[0];
					String stockUnitId = lookForStock[1];
					
					if(this.itemsTable != null){
						productRefId = (String)this.itemsTable.get(itemId);
					}
					
					if(this.stockItemsTable != null){
						stockUnitRefId = (String)this.stockItemsTable.get(stockUnitId);
					}
					
					// The product Id comes from the cache, then a query by product code, then
					// creation of a new product, in that order.
					if(productRefId == null || productRefId.isEmpty()){
						productRefId = getItemRefId(itemId);
						if(productRefId == null || productRefId.isEmpty()){
							//need to add the item
							productRefId = addNewItem(li);
						}
					}
					
					// The stock unit Id comes from the cache, then a query by unit name; without
					// one the line is sent without a stock unit and gets no stock movement.
					if(stockUnitRefId == null || stockUnitRefId.isEmpty()){
						stockUnitRefId = getStockItemRefId(stockUnitId);
					}
					
					if(stockUnitRefId != null && !stockUnitRefId.isEmpty()){
						lineItem.stockUnitRef = stockUnitRefId;
					}
					
					if(this.locationRef != null && !this.locationRef.isEmpty()){
						lineItem.locationRef = this.locationRef;
					}
				}else{
					// check to see if item is in itemsTable
					if(this.itemsTable != null){
						productRefId = (String)this.itemsTable.get(li.itemName);
					}
					
					if(productRefId == null || productRefId.isEmpty()){
						productRefId = getItemRefId(li.itemName);
						if(productRefId == null || productRefId.isEmpty()){
							//need to add the item
							productRefId = addNewItem(li);
						}
					}
				}
				
				// A unit of measure with a factor converts the line to its stocking item: quantity
				// is multiplied by the factor and the price becomes total over the new quantity,
				// e.g. 2 cases of 12 totalling 30.00 become quantity 24 at 1.25.
				UnitOfMeasure uom = core.getUnitOfMeasure(li.itemId);
				String itemDescription = li.itemName;
				if(itemDescription == null || itemDescription.isEmpty()){
					itemDescription = li.itemId;
				}
				
				double quantity = li.quantity;
				double currentPrice = li.price;
				
				if(uom != null){
					if(!uom.code.isEmpty() && uom.quantity > .0001){
						Item thisItem = core.getItemByCode(uom.stockingItem);
						if(thisItem != null){
							
							String accountingCodeId = thisItem.accountingCode.isEmpty()?thisItem.code:thisItem.accountingCode;
							double qval = li.quantity * uom.quantity;
							quantity = roundDoubleToFourPlaces(qval);
							double totalVal = li.total/quantity;
							currentPrice = roundDoubleToFourPlaces(totalVal);
							
							 // The line item itself is rewritten, so later reads of li in this
							 // pass see the stocking item's values.
							 li.itemId= productRefId;
							 li.isStock= thisItem.isStock;
							 li.glSalesAccount= thisItem.salesAccount;
							 li.itemName= accountingCodeId;
							 li.quantity= quantity;
							 li.price= currentPrice;
							 li.itemType = thisItem.type;
						}
					}
				}
				

				String accountKey = li.glSalesAccount;
				
				// The line's ledger account comes from its sales account name; an unknown name
				// leaves it null.
				String departmentRefId = (String)this.glDepartments.get(accountKey);
				
				
				lineItem.accountRef = departmentRefId;
				lineItem.productRef = productRefId;
				lineItem.quantity = quantity;
				lineItem.unitPrice = currentPrice;
				lineItem.priceBook = priceBookRef;
				
				//set the cost 
				Item currentItem = core.getItemByCode(li.itemId);
				if(currentItem != null){
					lineItem.cost = currentItem.cost; 
				}
				
				if(this.countryCode.compareToIgnoreCase("CA") == 0 || this.countryCode.compareToIgnoreCase("UK") == 0){
					String treatmentRefId = (String)this.taxTreatments.get(this.taxTreatment);
					
					if(treatmentRefId==null){
						logger.log("Sage Live - Problem Tax Treatment for Item " + li.itemId + " TaxCode " + trans.taxcode); 
						output("Sage Live - Problem Tax Treatment for Item " + li.itemId + " TaxCode " + trans.taxcode);
					}else{
						lineItem.taxTreatmentRef = treatmentRefId;
					}
					
					// CA and UK lines map their POS tax code through the VatN pairs to a tax code
					// UID and then to its Id, e.g. "Vat1" = "A;B" maps tax code A to UID B and
					// then to taxCodes.get("B").
					String vatRefString1 = (String)this.vatCodes.get(li.taxCode);
					String taxCodeRefId = (String)this.taxCodes.get(vatRefString1);
					
					lineItem.taxCodeRef = taxCodeRefId;
					
				}else{
					// Other countries use posTax and pick the taxable or non-taxable code UID from
					// the parameters by the line's taxable flag.
					lineItem.taxTreatmentRef = this.posTax;
					//set the taxCode
					//this will add the taxable code or non taxable
					if(li.taxable){
						lineItem.taxCodeRef = (String)this.taxCodes.get(this.taxableCode);
					}else{
						lineItem.taxCodeRef = (String)this.taxCodes.get(this.nonTaxCode);
					}
				}
				
				System.out.println("item " + li.itemId + " : " + productRefId);
				// customerExistsInDB is never set for cash sales, so this test holds exactly for
				// summarized cash sales.
				if(!customerExistsInDB && isCashSale && this.summarizeAllCashSales){
					summaryLineItems.add(lineItem);
				}else{
					lineItems.add(lineItem);
				}
				
			}

			if(lineItems.size() == 0){
				output("Sage Live - No Line Items Exist for Transaction " + trans.transaction);
			}			
			// Line lists are stored by document number for every invoice sent on its own; a
			// summarized cash sale's lines go with the summary.
			if(!(isCashSale && this.summarizeAllCashSales)){
				invoiceLineItems.put(invoice.documentNumber, lineItems);
			}
			
			// A summarized cash sale is not queued here; prepareSalesExport queues the summary
			// once after all sales.
			if(!customerExistsInDB && isCashSale && this.summarizeAllCashSales){
				// cash sale goes into the summary
			}else{
				invoicesList.add(invoice);
				
				// Payments are stored only when at least one tender was kept.
				if(stuffToPay.paymentItems != null && stuffToPay.paymentItems.size() > 0 ){
					paymentList.put(invoice.documentNumber, stuffToPay);
				}
			}


		}catch(Exception ex) {
			// The error is shown and raised through the core; anything already added to the
			// summary before the failure stays there.
			core.input(core.getLiteral("Invoice Add Error " + ex.getMessage()));
			core.raiseException(ex);
		}
				
		
	}

	/**
	 * Sends an Out stock movement for each line of a sent invoice that has a stock unit, with the
	 * line's quantity and cost, attached to the unit's stock balance and to the line's Id when one
	 * was kept.
	 */
	public void sendStockMovements(String transNumber, SageTransaction transaction) {
		String sageResult;
		String stockBalanceId = "";

		try {
			// Lines are found by the document number under which addInvoice or prepareSalesExport
			// stored them.
			Vector transactionItems = (Vector)invoiceLineItems.get(transaction.documentNumber);
			int count = transactionItems.size();

			for (int i = 0; i < count; i++) {
				SageTransactionItem item = (SageTransactionItem)transactionItems.get(i);

				if (item.stockUnitRef == null || item.stockUnitRef.isEmpty())
					continue;

				// get Stock Balance
				String stockBalanceQuery = "Select Id from  s2cor__Sage_STK_Stock_Balance__c WHERE s2cor__Stock_Keeping_Unit__c = '" + item.stockUnitRef + "'";
				try {
					sageResult = sendSageQuery(stockBalanceQuery);
				} catch(Exception soapE) {
					core.input(soapE.toString());
					sageResult = "";
				} 
				if (sageResult != null && !sageResult.isEmpty())
					stockBalanceId = Utility.getElement("Id", sageResult);
				else
					stockBalanceId = "";

				// A unit without a stock balance is reported and skipped, since the movement must
				// reference a balance.
				if (stockBalanceId == null || stockBalanceId.isEmpty()) {
					// can't adjust the stock because the balance is missing
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Add Stock Movement - Stock Balance not Found. Item: ") + item.description);
					continue;
				}

				// contruct an adjustment for a given transaction item
				SageStockMovement stockMovement = new SageStockMovement();
				// Out reduces stock for sold quantities; receipts use In and counts use Set.
				stockMovement.movementType = "Out";
				stockMovement.locationRef = this.locationRef;
				stockMovement.productRef = item.productRef;
				stockMovement.stockUnitRef = item.stockUnitRef;
				stockMovement.movementDate = new Timestamp((new Date()).getTime());
				stockMovement.quantity = item.quantity;
				stockMovement.price = item.cost;
				stockMovement.balanceRef = stockBalanceId;
				if (item.lineItemRef != null && !item.lineItemRef.isEmpty()) {
					stockMovement.transactionRef = item.lineItemRef;
				}

				// send it to Sage
				if (!Utility.getBooleanElement("success", sendSageUpdate(this.sageInsertEndpoint, stockMovement.sageType, new StringBuffer(stockMovement.toXml()), false)))
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Add Stock Movement. Invoice: ") + transaction.documentNumber);
			}
		} catch(Exception se) {
			handleException(se);
		}
	}

	/**
	 * Queues one POS refund as a sales credit note, mirroring addInvoice; line totals and
	 * quantities are made positive, and type carries the export sequence number.
	 */
	public void addCreditMemo(Transaction t, Till till, int type, boolean checkidcheck) {
		Double paymentTotal;

		output("Sage Live - Adding Sales Credit Note for Transaction " + t.transaction);

		// With checkidcheck, a refund whose number already exists as a credit note reference is
		// skipped.
		if (checkidcheck) {
			if (checkCreditMemoExists("" + t.invoice)) {
				String msg = core.getLiteral("Sage Live - Sales Credit Note ") + " " + t.invoice + " " +
				core.getLiteral("already exists in Sage Live - skipping");
				System.out.println(msg);
				core.input(msg);
				return;
			}

			output("Sage Live - Sales Credit Note " + t.invoice + " not found in Sage Live - continuing");
		}

		if (companyInfo == null)
			companyInfo = core.getCompanySetup();

		try {
			boolean cashSale = false;

			SageTransaction s = new SageTransaction();
			TransactionPayments tp = new TransactionPayments();

			String customerRef = "";
			if (t.customerCode != null && t.customerCode.length() > 0) {
				// transaction has customer information
				customerRef = addCustomer(t, false);
				if (customerRef != null && !customerRef.isEmpty())
					s.accountRef = customerRef;
			} else {
				customerRef = cashCustomerId;
				cashSale = true;
			}
			
			// With summarizing on, every cash refund writes into the shared summaryCreditMemo and
			// summaryCredits objects instead of a new note. Both must be assigned before such a
			// refund arrives. Nothing for that refund is added to creditNotesList or paymentList here.
			if(cashSale && summarizeAllCashSales) {
				// The summary document number is the till name followed by the type, e.g. till
				// "T1" with type 2 gives "T12". Cash refunds with the same till and type therefore
				// share one document.
				summaryCreditMemo.documentNumber = till.name + type ;
				summaryCreditMemo.accountRef = customerRef;
				s = summaryCreditMemo;
				tp = summaryCredits;
			} else {
				// A separate credit note is numbered by the POS invoice number, which
				// checkCreditMemoExists searches for.
				s.description = "AccuPOS Sales Credit Note # " + t.invoice;
				s.documentNumber = "" + t.invoice;
				tp.documentId = "" + t.invoice;
				s.accountRef = customerRef;
			}

			// posLevel ends as the price book Id, not its key; levels 0 and 1 use Standard.
			String posLevel = "";
			if (t.priceLevel < 2) {
				// standard price level
				posLevel = "Standard";
				posLevel = (String)priceBooks.get(posLevel);
			} else {
				posLevel = "PriceBook" + t.priceLevel;
				posLevel = (String)priceBooks.get(posLevel);
			}

			// taxTreatment
			if ((countryCode.compareToIgnoreCase("CA") == 0) || (countryCode.compareToIgnoreCase("UK") == 0)) {
				String sageTaxRate = (String)taxTreatments.get(this.taxTreatment);
				if (sageTaxRate == null) {
					logger.log("Sage Live - Problem TaxRate for Sales Credit Note " + t.invoice);
					output("Sage Live - Problem TaxRate for Sales Credit Note " + t.invoice);
				} else
					s.taxTreatmentRef = sageTaxRate;
			} else // use default USA tax account
				s.taxTreatmentRef = this.posTax;

			output("Sage Live - Adding Payments for Transaction " + t.transaction);
			ArrayList paymentItems = t.tendering;
			int tenderItemsSize = paymentItems.size();

			// Each branch below only serves to choose the payment type name that keys the totals.
			for (int i = 0; i < tenderItemsSize; i++) {
				Tender payment = (Tender)paymentItems.get(i);
				String description = "";
				core.getTenderCode(payment.code);

				// do not include gift cards in the deposit
				if (payment.status.contains("G"))
					continue;

				String cardType = getCardType(payment.code);

				if (payment.code.equalsIgnoreCase("CK")) {
					// Check
					description = "Check";
					String payAcctId = (String)paymentMethods.get(description);

				} else if (payment.code.equalsIgnoreCase("CS")) {
					// Cash
					description = "Cash";
					String payAcctId = (String)paymentMethods.get(description);

				} else {
					// Credit cards
					if (payment.description.equalsIgnoreCase("Food Stamp")) {
						// food stamp
						description = "Food Stamp";
						String payAcctId = (String)paymentMethods.get(description);

					} else {
						// MASTERCARD
						if (cardType.equalsIgnoreCase("Master Card")) {
							// MasterCard
							description = "MasterCard";
							String payAcctId = (String)paymentMethods.get(description);

						} else if (cardType.equalsIgnoreCase("Visa")) {
							// Visa
							description = "Visa";
							String payAcctId = (String)paymentMethods.get(description);

						} else if (cardType.equalsIgnoreCase("American Express")) {
							// American Express
							description = "American Express";
							String payAcctId = (String)paymentMethods.get(description);

						} else if (cardType.equalsIgnoreCase("Discover")) {
							// Discover
							description = "Discover";
							String payAcctId = (String)paymentMethods.get(description);

						} else if (cardType.equalsIgnoreCase("Diners Club")) {
							// Diners Club
							description = "Diners Club";
							String payAcctId = (String)paymentMethods.get(description);

						} else if (cardType.equalsIgnoreCase("JCB")) {
							// JCB
							description = "JCB";
							String payAcctId = (String)paymentMethods.get(description);

						} else {
							// any other card type
							description = "Other";
							String payAcctId = (String)paymentMethods.get(description);
						}
						// end of credit cards
					}
				}

				// Add payment
				paymentTotal = (Double)tp.paymentItems.get(description);
				// As in addInvoice, totals add up per type name; refund tenders are stored with
				// the sign they carry.
				if (paymentTotal == null)
					tp.paymentItems.put(description, payment.amount);
				else {
					paymentTotal = paymentTotal + payment.amount;
					tp.paymentItems.put(description, paymentTotal);
				}
			}

			// add transaction date/invoice
			String posItemName = "";
			String posItemProductRef = "";

			s.invoiceDate = new Timestamp((t.dateInvoiced).getTime());
			s.transactionType = this.creditNoteTypeRef;

			output("Sage Live - Adding Line Items for Transaction " + t.transaction);

			ArrayList lineItems = t.lineItems;
			int lineItemsSize = lineItems.size();
			LineItem lineItem;
			Vector transactionItems = new Vector();

			String stockGroupId = "";

			for (int i = 0; i < lineItemsSize; i++) {
				lineItem = (LineItem)lineItems.get(i);
				SageTransactionItem itm = new SageTransactionItem();

				posItemName = insertSpecial(lineItem.itemDescription);
				itm.description = posItemName;
				// A negative line total is made positive, e.g. -12.50 becomes 12.50; totals of
				// -0.0001 or above are kept as they are.
				double total = lineItem.total;
                                if (total < -0.0001)
					total = (-1.00) * total;
				itm.totalAmount = total;

				// get Item

				// by item name
				if (itemsTable != null)
					posItemProductRef = (String)itemsTable.get(lineItem.itemName);

				// Stock and non-stock lines resolve product and stock unit Ids in the same order
				// as in addInvoice: cache, query, then creation of a new product.
				if (lineItem.isStock) {
					// component
					String[] semiColon = lineItem.itemName.split(":");
					String skuItem = semiColon[0];
					String skuStock = semiColon[1];

					// by item name
					if (itemsTable != null)
						posItemProductRef = (String)itemsTable.get(skuItem);

					// by stock item name
					if (stockItemsTable != null)
						stockGroupId = (String)stockItemsTable.get(skuStock);

					if (posItemProductRef == null || posItemProductRef.isEmpty()) {
						// cannot find the item - try looking it up in Sage
						posItemProductRef = getItemRefId(skuItem);

						// if failed to find Item in Sage, add the new Item name to Products
						if (posItemProductRef == null || posItemProductRef.isEmpty()) {
							// add new Item  to Product Group
							posItemProductRef = addNewItem(lineItem);
						}
					}

					if (stockGroupId == null || stockGroupId.isEmpty()) {
						stockGroupId = getStockItemRefId(skuStock);
					}

					// stock item
					if (stockGroupId != null && !stockGroupId.isEmpty()) {
						itm.stockUnitRef = stockGroupId;
					}

					if (this.locationRef != null && !this.locationRef.isEmpty())
						itm.locationRef = this.locationRef;
				} else {
					// non-stk item
					// by item name
					if (itemsTable != null)
						posItemProductRef = (String)itemsTable.get(lineItem.itemName);

					if (posItemProductRef == null || posItemProductRef.isEmpty()) {
						// cannot find the item - try looking it up in Sage
						posItemProductRef = getItemRefId(lineItem.itemName);

						// if failed to find Item in Sage, add the new Item name to Products
						if (posItemProductRef == null || posItemProductRef.isEmpty()) {
							// add new Item  to Product Group
							posItemProductRef = addNewItem(lineItem);
						}
					}
				}

				// check for UOM and recalculate price and quantity if needed - changing to real stocking item
				UnitOfMeasure unit = core.getUnitOfMeasure(lineItem.itemId);
				String code = "";
				if (lineItem.itemName != null && !lineItem.itemName.isEmpty())
					code = lineItem.itemName;
				else
					code = lineItem.itemId;
				double qty = lineItem.quantity;
				double price = lineItem.price;

				// With a unit of measure, quantity and price are recomputed for the stocking item;
				// a negative total over a negative quantity gives a positive price, e.g. -30.00
				// over -2 cases of 12, that is -24, gives 1.25.
				if(unit != null && !unit.code.isEmpty() && (unit.quantity > 0.0001)) {
					// this posItem is on UOM - recalculate quantity and price
					Item realItem = core.getItemByCode(unit.stockingItem);
					if(realItem != null) {
						// use accounting code as Item ID
						if(realItem.accountingCode.isEmpty())
							code = realItem.code;
						else
							code = realItem.accountingCode;
						// recalculate quantity and price
						double quantity = roundDoubleToFourPlaces(lineItem.quantity * unit.quantity);
						price = roundDoubleToFourPlaces(lineItem.total / quantity);

						lineItem.itemId = posItemProductRef;
						lineItem.isStock = realItem.isStock;
						lineItem.glSalesAccount = realItem.salesAccount;


						// change code, qty and price of this UOM item to match the Stocking
						lineItem.itemName = code;
						lineItem.quantity = quantity;
						lineItem.price = price;
						lineItem.itemType = realItem.type;
					}
				}
				itm.accountRef = (String)glDepartments.get(lineItem.glSalesAccount);
				itm.productRef = posItemProductRef;
                                // The quantity sent is positive, e.g. -24 becomes 24; the unit
                                // price is whatever the conversion above left.
                                double quantity = lineItem.quantity;
                                if (quantity < -0.0001)
                                        quantity = (-1.00) * quantity;
				itm.quantity = quantity;
				itm.unitPrice = price;
				itm.priceBook = posLevel;
				if ((countryCode.compareToIgnoreCase("CA") == 0) || (countryCode.compareToIgnoreCase("UK") == 0)) {
					String sageTaxRate = (String)taxTreatments.get(this.taxTreatment);
					if (sageTaxRate == null) {
						logger.log("Sage Live - Problem Tax Treatment for Item " + lineItem.itemId + " TaxCode " + t.taxcode);
						output("Sage Live - Problem Tax Treatment for Item " + lineItem.itemId + " TaxCode " + t.taxcode);
					} else
						itm.taxTreatmentRef = sageTaxRate;

					// CA / UK
					// lookup Tax Code
					String sageCode = (String)vatCodes.get(lineItem.taxCode);
					itm.taxCodeRef = (String)taxCodes.get(sageCode);
					
				} else {
					// USA tax Scheme is hard-coded
					// Use the default tax treatment
					itm.taxTreatmentRef = this.posTax;

					// add TaxCodes
					if (lineItem.taxable)
						itm.taxCodeRef = (String)taxCodes.get(this.taxableCode);
					else
						itm.taxCodeRef = (String)taxCodes.get(this.nonTaxCode);
				}

				System.out.println("item " + lineItem.itemId + " : " + posItemProductRef);
				
				// Summarized cash refunds go to the summary credit note, whose lines
				// prepareSalesExport stores after the invoices are sent.
				if(cashSale && summarizeAllCashSales)
					summaryCreditLineItems.add(itm); // add to summary credit note
				else
					transactionItems.add(itm); // add to the credit note items
			}
			
			if(transactionItems.size() == 0) {
				// invoice is empty, for some reason
				output("Sage Live - No Line Items Exist for Transaction " + t.transaction);
			}
			
			if(!(cashSale && summarizeAllCashSales))
				// add to multi-transaction list unless the note goes into the summary
				invoiceLineItems.put(s.documentNumber, transactionItems);

			if(!(cashSale && summarizeAllCashSales)) {
				// either we have a customer or our option wasnt enabled - in both cases commit the transaction as-is
				creditNotesList.add(s);
				
				if (tp.paymentItems != null && tp.paymentItems.size() > 0) {
					paymentList.put(s.documentNumber, tp);
				}
			}
		} catch (Exception e) {
			core.input(core.getLiteral("Sales Credit Note Add Error " + e.getMessage()));
			core.raiseException(e);
		}
	}

	/**
	 * Queries all ledger accounts into name to Id; accounts sharing a name leave the one read
	 * last.
	 */
	public Hashtable getGlDepartments() {
		String sageQS;

		Hashtable tempList = new Hashtable();

		String sageQueryResult = "";

		// get Ledger Accounts
		sageQS = "Select Id, Name from s2cor__Sage_ACC_Ledger_Account__c";

		try {
			sageQueryResult = sendSageQuery(sageQS);
		} catch(Exception soapE) {
			core.input(soapE.toString());
			sageQueryResult = "";
		} 

		try {
			Vector records = getSageElementList("records type=\"s2cor__Sage_ACC_Ledger_Account__c\"",sageQueryResult);

			if (!records.isEmpty()) {
				String aSobject;

				int arraySize = records.size();
				for (int i = 0; i < arraySize; i++) {
					aSobject = (String)records.get(i);
					String ledgerName = Utility.getElement("Name", aSobject);
					String ledgerID = Utility.getElement("Id", aSobject);
					tempList.put(ledgerName, ledgerID);
				}
			}
			if (tempList.isEmpty()) {
				core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - No Ledger Accounts Exported from Sage, Unable to Export Sales"));
			}
		} catch(Exception se) {
			handleException(se);
		}

		return tempList;
	}

	// always returns an empty list
	public Hashtable getVendors() {
		return new Hashtable();
	}

	// always returns an empty string
	public String getVendorRef(String vendorName) {
		return "";
	}

	/**
	 * Queries tax treatments into name to Id; an empty reply returns an empty table with a
	 * warning.
	 */
	public Hashtable getTaxTreatments() {
		String sageQS;
		String sageQueryResult = "";

		Hashtable tempList = new Hashtable();

		sageQS = "SELECT Name, Id from s2cor__Sage_TAX_Tax_Treatment__c";

		try {
			sageQueryResult = sendSageQuery(sageQS);
		} catch(Exception soapE) {
			core.input(soapE.toString());
			sageQueryResult = "";
		} 

		if (sageQueryResult.isEmpty()) {
			// something is wrong with Tax Treatment in Sage
			core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - No Tax Treatments Exported from Sage, Unable to Export Sales"));
			return tempList;	// return empty list
		}

		try {
			Vector records = getSageElementList("records type=\"s2cor__Sage_TAX_Tax_Treatment__c\"",sageQueryResult);

			if (!records.isEmpty()) {
				String aSobject;

				int arraySize = records.size();
				for (int i = 0; i < arraySize; i++) {
					aSobject = (String)records.get(i);
					String ledgerName = Utility.getElement("Name", aSobject);
					String ledgerID = Utility.getElement("Id", aSobject);
					tempList.put(ledgerName, ledgerID);
				}
			}
		} catch(Exception se) {
			handleException(se);
		}

		return tempList;
	}

	/**
	 * Keys are tax code UIDs, the form in which TaxableCode, NonTaxableCode and the VatN values
	 * are looked up.
	 */
	public Hashtable getTaxCodes() {
		String sageQS;
		String sageQueryResult = "";

		Hashtable tempList = new Hashtable();

		sageQS = "SELECT Name, Id, s2cor__UID__c from s2cor__Sage_TAX_Tax_Code__c";

		try {
			sageQueryResult = sendSageQuery(sageQS);
		} catch(Exception soapE) {
			core.input(soapE.toString());
			sageQueryResult = "";
		} 

		if (sageQueryResult.isEmpty()) {
			// something is wrong with Tax Codes in Sage
			core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - No Tax Codes Exported from Sage, Unable to Export Sales"));
			return tempList;	// return empty list
		}

		try {
			Vector records = getSageElementList("records type=\"s2cor__Sage_TAX_Tax_Code__c\"",sageQueryResult);

			if (!records.isEmpty()) {
				String aSobject;

				int arraySize = records.size();
				for (int i = 0; i < arraySize; i++) {
					aSobject = (String)records.get(i);
					String ledgerID = Utility.getElement("Id", aSobject);
					String ledgerUID = Utility.getElement("s2cor__UID__c", aSobject);

					tempList.put(ledgerUID, ledgerID);
				}
			}
		} catch(Exception se) {
			handleException(se);
		}

		return tempList;
	}

	// map a lookup hashtable: Id to Name
	public Hashtable getProductGroups() {
		// updateInventory uses this map to turn a product's group Id into the item type; an empty
		// reply returns an empty map without a message.
		String sageQS = "";

		Hashtable tempList = new Hashtable();

		String sageQueryResult = "";

		sageQS = "SELECT Name, Id from s2cor__Sage_STK_Product_Group__c";

		try {
			sageQueryResult = sendSageQuery(sageQS);
		} catch(Exception soapE) {
			core.input(soapE.toString());
			sageQueryResult = "";
		} 

		if (sageQueryResult.isEmpty()){
			// nothing in Sage
			return tempList;	// return empty list
		}

		try {
			Vector records = getSageElementList("records type=\"s2cor__Sage_STK_Product_Group__c\"",sageQueryResult);

			if (!records.isEmpty()) {
				String aSobject;

				int arraySize = records.size();
				for (int i = 0; i < arraySize; i++) {
					aSobject = (String)records.get(i);
					String ledgerName = Utility.getElement("Name", aSobject);
					String ledgerID = Utility.getElement("Id", aSobject);
					tempList.put(ledgerID, ledgerName);
				}
			}
		} catch(Exception se) {
			handleException(se);
		}

		return tempList;
	}

	/**
	 * Rebuilds the field and returns it, so prepareSalesExport's assignment stores the same table;
	 * keys are tag names such as "Cash" or "Visa" that addInvoice and sendPayments look up.
	 */
	public Hashtable getPaymentMethods() {
		String sageQS;
		String sageQueryResult = "";

		paymentMethods = new Hashtable();

		sageQS = "Select Id, Name from  s2cor__Sage_ACC_Tag__c WHERE s2cor__Dimension_UID__c = 'CustomerReceiptType'";

		try {
			sageQueryResult = sendSageQuery(sageQS);
		} catch(Exception soapE) {
			core.input(soapE.toString());
			sageQueryResult = "";
		} 

		if (sageQueryResult.isEmpty()) {
			// something is wrong with Payment Methods in Sage
			core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - No Payment Methods Exported from Sage, Unable to Export Sales"));
			return paymentMethods;	// return empty list
		}

		try {
			Vector records = getSageElementList("records type=\"s2cor__Sage_ACC_Tag__c\"",sageQueryResult);

			if (!records.isEmpty()) {
				String aSobject = "";

				for (int i = 0; i < records.size(); i++) {
					aSobject = (String)records.get(i);
					String ledgerName = Utility.getElement("Name", aSobject);
					String ledgerID = Utility.getElement("Id", aSobject);
					paymentMethods.put(ledgerName, ledgerID);
				}
			}
		} catch(Exception se) {
			handleException(se);
		}

		return paymentMethods;
	}

	/**
	 * Rebuilds the field the same way for the PaymentAdjustmentType dimension.
	 */
	public Hashtable getPaymentAdjustmentTypes() {
		String sageQS;
		String sageQueryResult = "";

		paymentAdjustmentTypes = new Hashtable();

		sageQS = "Select Id, Name from  s2cor__Sage_ACC_Tag__c WHERE s2cor__Dimension_UID__c = 'PaymentAdjustmentType'";

		try {
			sageQueryResult = sendSageQuery(sageQS);
		} catch(Exception soapE) {
			core.input(soapE.toString());
			sageQueryResult = "";
		} 

		if (sageQueryResult.isEmpty()) {
			// something is wrong with Payment Adjustment Types in Sage
			core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - No Payment Adjustment Types Exported from Sage, Unable to Export Sales"));
			return paymentAdjustmentTypes;	// return empty list
		}

		try {
			Vector records = getSageElementList("records type=\"s2cor__Sage_ACC_Tag__c\"",sageQueryResult);

			if (!records.isEmpty()) {
				String aSobject = "";

				for (int i = 0; i < records.size(); i++) {
					aSobject = (String)records.get(i);
					String ledgerName = Utility.getElement("Name", aSobject);
					String ledgerID = Utility.getElement("Id", aSobject);
					paymentAdjustmentTypes.put(ledgerName, ledgerID);
				}
			}
		} catch(Exception se) {
			handleException(se);
		}

		return paymentAdjustmentTypes;
	}

	/**
	 * Returns "" for every code, so as defined here the card-type branches of addInvoice and
	 * addCreditMemo never match.
	 */
	public String getCardType(String paymentCode) {
		return "";
	}

    /**
     * Finds one account for a customer code: links true matches Account Name, false matches
     * Account Phone and then Contact Phone; exactly one match returns its Id, several return ""
     * with a message, and CashSales is never searched among contacts.
     */
    public String getCustomerRefId(String custCode, boolean links) {
        String queryVal = "";
        this.output("Sage Live - Getting RefId for Customer: " + custCode);
        if (links) {
            queryVal = "SELECT Id FROM Account WHERE Name = '" + this.escapeQueryValue(custCode) + "'";
        } else {
            queryVal = "SELECT Id FROM Account WHERE Phone = '" + this.escapeQueryValue(custCode) + "'";
        }
        this.logger.log("Sage Live Account Query: " + queryVal);
        String xml = this.sendSageQuery(queryVal);
        Vector recordList = new Vector();
        int recordCount = 0;
        if (xml != null && !xml.isEmpty()) {
            // More than one matching account is treated as ambiguous and returns "" rather than
            // choosing one.
            recordList = Utility.getElementList("records", xml);
            if ((recordCount = recordList.size()) == 1) {
                return Utility.getElement("Id", (String) recordList.get(0));
            }
            if (recordCount > 0) {
                this.output(this.core.getLiteral("Sage Live - More than One Customer Exists for Code: ") + custCode);
                return "";
            }
        }
        if (custCode.compareTo("CashSales") == 0) {
            return "";
        }
        // The contact query selects the linked account's Id, so a contact match returns an account
        // record Id.
        String contactQuery = "SELECT Account.Id From Contact WHERE Contact.Phone = '" + this.escapeQueryValue(custCode) + "'";
        recordList = new Vector();
        this.logger.log("Sage Live Contact Query: " + contactQuery);
        xml = this.sendSageQuery(contactQuery);
        if (xml != null && !xml.isEmpty()) {
            recordList = Utility.getElementList("records", xml);
            if (recordList.size() == 1) {
                return Utility.getElement("Id", (String) recordList.get(0));
            }
            this.output(this.core.getLiteral("Sage Live - More than One Customer Exists for Code: ") + custCode);
        }
        return "";
    }

    /**
     * One sales invoice, sales credit note or stock receipt header; prepareSalesExport sends it
     * unsubmitted, then sends it again with isPosting true as a PATCH to submit it.
     */
    public class SageTransaction {
        public String accountRef = "";
        public Timestamp invoiceDate = null;
        public String description = "";
        public String documentNumber = "";
        public String sageType = "s2cor__Sage_INV_Trade_Document__c";
        public String transactionType = "";
        public boolean isPosting = false;
        public String taxTreatmentRef = "";

        public String toXml() {
            StringBuffer buf = new StringBuffer("<s2cor__Sage_INV_Trade_Document__c>");
            // No time zone is set on this formatter, so the time is in the JVM default zone even
            // though a Z is appended; SSSS pads milliseconds to four digits, e.g. 45 ms gives
            // "0045".
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'");
            buf.append("<s2cor__Company__c>" + ZenveRelSageLiveIntegrator.this.companyRef + "</s2cor__Company__c>");
            buf.append("<s2cor__Trade_Document_Type__c>" + this.transactionType + "</s2cor__Trade_Document_Type__c>");
            // Reference and description pass through Utility.encodeString; account and tax
            // treatment are left out when empty.
            buf.append("<s2cor__Reference__c>" + Utility.encodeString(this.documentNumber) + "</s2cor__Reference__c>");
            if (this.accountRef != null && !this.accountRef.isEmpty()) {
                buf.append("<s2cor__Account__c>" + this.accountRef + "</s2cor__Account__c>");
            }
            if (this.invoiceDate != null) {
                buf.append("<s2cor__Date__c>" + dateFormat.format(this.invoiceDate) + "</s2cor__Date__c>");
            }
            buf.append("<s2cor__Description__c>" + Utility.encodeString(this.description) + "</s2cor__Description__c>");
            if (this.taxTreatmentRef != null && !this.taxTreatmentRef.isEmpty()) {
                buf.append("<s2cor__Tax_Treatment__c>" + this.taxTreatmentRef + "</s2cor__Tax_Treatment__c>");
            }
            if (this.isPosting) {
                buf.append("<s2cor__Status__c>Submitted</s2cor__Status__c>");
            }
            buf.append("</s2cor__Sage_INV_Trade_Document__c>");
            return buf.toString();
        }
    }

    /**
     * A stock balance read from a balance query record; updateInventory keys it by product Id and
     * copies its quantity into the on-hand count of the stock units paired with it.
     */
    public class SageStockBalance {
        public String balanceId = "";
        public String product2Id = "";
        public String stockUnitRef = "";
        public String transactionRef = "";
        public double quantity = 0.0;
        public String sageType = "s2cor__Sage_STK_Stock_Balance__c";

        public SageStockBalance() {
        }

        public SageStockBalance(String xml) {
            this.balanceId = Utility.getElement("Id", xml);
            this.quantity = Utility.getDoubleElement("s2cor__Quantity__c", xml);
            this.product2Id = Utility.getElement("s2cor__Product__c", xml);
            this.stockUnitRef = Utility.getElement("s2cor__Stock_Keeping_Unit__c", xml);
        }

        public String toXml() {
            StringBuffer buf = new StringBuffer("<s2cor__Sage_STK_Stock_Balance__c>");
            buf.append("<Id>" + this.balanceId + "</Id>");
            buf.append("<s2cor__Stock_Keeping_Unit__c>" + this.stockUnitRef + "</s2cor__Stock_Keeping_Unit__c>");
            buf.append("<s2cor__Quantity__c>" + this.quantity + "</s2cor__Quantity__c>");
            buf.append("</s2cor__Sage_STK_Stock_Balance__c>");
            ZenveRelSageLiveIntegrator.this.output("Sage Sage_STK_Balance XML: " + buf.toString());
            return buf.toString();
        }
    }

    /**
     * A stock-keeping unit read from a query record: recordId is the record Id used in lookups,
     * while id holds the UID that updateInventory uses as the POS item code.
     */
    public class SageStockKeepingUnit {
        public String recordId = "";
        public String product2Id = "";
        public String name = "";
        public String description = "";
        public String id = "";
        public String sageType = "s2cor__Sage_STK_Stock_Keeping_Unit__c";

        public SageStockKeepingUnit() {
        }

        public SageStockKeepingUnit(String xml) {
            this.recordId = Utility.getElement("Id", xml);
            this.product2Id = Utility.getElement("s2cor__Product__c", xml);
            this.name = Utility.getElement("Name", xml);
            this.description = Utility.getElement("s2cor__Description__c", xml);
            this.id = Utility.getElement("s2cor__UID__c", xml);
        }

        public String toXml() {
            StringBuffer buf = new StringBuffer("<s2cor__Sage_STK_Stock_Keeping_Unit__c>");
            buf.append("<Name>" + this.name + "</Name>");
            buf.append("<s2cor__Description__c>" + this.description + "</s2cor__Description__c>");
            buf.append("<s2cor__Product__c>" + this.product2Id + "</s2cor__Product__c>");
            buf.append("<s2cor__UID__c>" + this.id + "</s2cor__UID__c>");
            buf.append("</s2cor__Sage_STK_Stock_Keeping_Unit__c>");
            ZenveRelSageLiveIntegrator.this.output("Sage STK_Stock_Keeping_Unit XML: " + buf.toString());
            return buf.toString();
        }
    }

    /**
     * A product record; the query constructor reads the active and stock flags, and toXml sends
     * RecordId only when one is set, so a new product is inserted without it.
     */
    public class SageProduct {
        public String recordId = "";
        public String name = "";
        public String code = "";
        public String description = "";
        public String family = "";
        public String groupId = "";
        public boolean active = false;
        public boolean isStock = false;
        public String sageType = "Product2";

        public SageProduct() {
        }

        public SageProduct(String xml) {
            this.recordId = Utility.getElement("Id", xml);
            this.name = Utility.getElement("Name", xml);
            this.code = Utility.getElement("ProductCode", xml);
            this.description = Utility.getElement("Description", xml);
            this.family = Utility.getElement("Family", xml);
            this.groupId = Utility.getElement("s2cor__Product_Group__c", xml);
            this.active = Utility.getBooleanElement("IsActive", xml);
            this.isStock = Utility.getBooleanElement("s2cor__Stock_Item__c", xml);
        }

        public String toXml() {
            StringBuffer buf = new StringBuffer("<Product2>");
            if (!this.recordId.isEmpty()) {
                buf.append("<RecordId>" + this.recordId + "</RecordId>");
            }
            buf.append("<Name>" + Utility.encodeString(this.name) + "</Name>");
            buf.append("<ProductCode>" + Utility.encodeString(this.code) + "</ProductCode>");
            buf.append("<Description>" + Utility.encodeString(this.description) + "</Description>");
            buf.append("<Family>" + Utility.encodeString(this.family) + "</Family>");
            buf.append("<IsActive>" + this.active + "</IsActive>");
            buf.append("<s2cor__Stock_Item__c>" + this.isStock + "</s2cor__Stock_Item__c>");
            buf.append("</Product2>");
            return buf.toString();
        }
    }

    /**
     * A price-book entry; the three-argument form marks the entry active, and its product value is
     * replaced by the new product's Id before sending.
     */
    public class SagePriceBookEntry {
        public String productId = "";
        public double price = 0.0;
        public String priceBookId = "";
        public boolean active = false;
        public String sageType = "PriceBookEntry";

        public SagePriceBookEntry() {
        }

        public SagePriceBookEntry(String xml) {
            this.productId = Utility.getElement("Product2Id", xml);
            this.price = Utility.getDoubleElement("UnitPrice", xml);
            this.priceBookId = Utility.getElement("Pricebook2Id", xml);
            this.active = Utility.getBooleanElement("IsActive", xml);
        }

        public SagePriceBookEntry(String productCodeIn, double unitPriceIn, String priceBookIdIn) {
            this.productId = productCodeIn;
            this.price = unitPriceIn;
            this.priceBookId = priceBookIdIn;
            this.active = true;
        }

        public String toXml() {
            StringBuffer buf = new StringBuffer("<PriceBookEntry>");
            DecimalFormat df = new DecimalFormat("#####.00");
            buf.append("<Product2Id>" + this.productId + "</Product2Id>");
            String priceXml = df.format(this.price);
            // The price is rounded to two decimals and sent in currency units. For example, 12.5
            // is sent as "12.50", and 0.5 as ".50".
            buf.append("<UnitPrice>" + priceXml + "</UnitPrice>");
            buf.append("<Pricebook2Id>" + this.priceBookId + "</Pricebook2Id>");
            buf.append("<UseStandardPrice>false</UseStandardPrice>");
            buf.append("<IsActive>" + this.active + "</IsActive>");
            buf.append("</PriceBookEntry>");
            return buf.toString();
        }
    }

    /**
     * Returns null rather than a list.
     */
    @Override
    public Vector getCompanyInfoList() {
        return null;
    }

    /**
     * True when any trade document of the invoice type already has this reference; the reference
     * is escaped before quoting.
     */
    public boolean checkInvoiceExists(String refNo) {
        this.output("Sage Live - Checking invoice:  " + refNo);
        String queryVal = "SELECT Id FROM s2cor__Sage_INV_Trade_Document__c WHERE s2cor__Reference__c = '" + this.escapeQueryValue(refNo) + "' AND s2cor__Trade_Document_Type__c = '" + this.invoiceTypeRef + "'";
        this.logger.log("Sage Live Invoice Query: " + queryVal);
        String xml = this.sendSageQuery(queryVal);
        Vector recordList = new Vector();
        int recordCount = 0;
        if (xml != null && !xml.isEmpty()) {
            recordList = Utility.getElementList("records", xml);
            recordCount = recordList.size();
        }
        return recordCount > 0;
    }

    /**
     * Same test against the credit note type.
     */
    public boolean checkCreditMemoExists(String refNo) {
        this.output("Sage Live - Checking Credit Memo:  " + refNo);
        String queryVal = "SELECT Id FROM s2cor__Sage_INV_Trade_Document__c WHERE s2cor__Reference__c = '" + this.escapeQueryValue(refNo) + "' AND s2cor__Trade_Document_Type__c = '" + this.creditNoteTypeRef + "'";
        this.logger.log("Sage Live Credit Memo Query: " + queryVal);
        String xml = this.sendSageQuery(queryVal);
        Vector recordList = new Vector();
        int recordCount = 0;
        if (xml != null && !xml.isEmpty()) {
            recordList = Utility.getElementList("records", xml);
            recordCount = recordList.size();
        }
        return recordCount > 0;
    }

    private void updateEmployees(List employees) {
    }

    public void testSageCalls() {
    }

    /**
     * Finds a product by ProductCode and caches its Id under the searched code; returns "" unless
     * exactly one product matches.
     */
    public String getItemRefId(String searchString) {
        this.output("Sage Live - Getting RefId for Item: " + searchString);
        String queryVal = "SELECT Id FROM Product2 WHERE ProductCode = '" + this.escapeQueryValue(searchString) + "'";
        this.logger.log("Sage Live Product Query: " + queryVal);
        String xml = this.sendSageQuery(queryVal);
        Vector recordList = new Vector();
        if (xml != null && !xml.isEmpty()) {
            recordList = Utility.getElementList("records", xml);
            if (recordList.size() == 1) {
                String recordId = Utility.getElement("Id", (String) recordList.get(0));
                if (this.itemsTable == null) {
                    this.itemsTable = new Hashtable();
                }
                this.itemsTable.put(searchString, recordId);
                return recordId;
            }
            this.output(this.core.getLiteral("Sage Live - More than One Item Exists for Code: ") + searchString);
        }
        return "";
    }

    /**
     * Finds a stock unit by Name; returns "" unless exactly one unit matches.
     */
    public String getStockItemRefId(String searchString) {
        this.output("Sage Live - Getting RefId for Stock Item: " + searchString);
        String queryVal = "SELECT Id FROM s2cor__Sage_STK_Stock_Keeping_Unit__c WHERE Name = '" + this.escapeQueryValue(searchString) + "'";
        this.logger.log("Sage Live Stock Item Query: " + queryVal);
        String xml = this.sendSageQuery(queryVal);
        Vector recordList = new Vector();
        if (xml != null && !xml.isEmpty()) {
            recordList = Utility.getElementList("records", xml);
            if (recordList.size() == 1) {
                String recordId = Utility.getElement("Id", (String) recordList.get(0));
                if (this.stockItemsTable == null) {
                    this.stockItemsTable = new Hashtable();
                }
                this.itemsTable.put(searchString, recordId);
                return recordId;
            }
            this.output(this.core.getLiteral("Sage Live - More than One Item Exists for Code: ") + searchString);
        }
        return "";
    }

    public void getCompanyInfo() {
    }

    @Override
    public void exportLiveAccountingUpdate() {
    }

    @Override
    public void processHostAccountingResponse(String transactionType, String content) {
    }

    @Override
    public void processHostAccountingRequest(String transactionType, String content) {
    }

    /**
     * Import worker: after the setup check it queries price books with their entries, product
     * groups, products, stock units and balances in that order, then either updates the core
     * inventory or, when importingInventory is off, only refreshes the product and stock unit
     * caches.
     */
    public class ImportInventoryThread
            extends Thread {
        @Override
        public void run() {
            String balanceResponse = "";
            ZenveRelSageLiveIntegrator.this.statusLogger.log(ZenveRelSageLiveIntegrator.this.core.getLiteral("ImportInventory"), "Started", ZenveRelSageLiveIntegrator.this.core.getLiteral("Import Inventory Started"));
            if (ZenveRelSageLiveIntegrator.this.checkSageSetupComplete()) {
                String sageResponse;
                // The nested subquery returns each book's entries inside it, which
                // parsePriceLevels cuts out by the PricebookEntries tag.
                String priceBookQuery = "SELECT Name, (Select ProductCode, UnitPrice from Pricebookentries) from Pricebook2";
                try {
                    sageResponse = ZenveRelSageLiveIntegrator.this.sendSageQuery(priceBookQuery);
                }
                catch (Exception ex) {
                    ZenveRelSageLiveIntegrator.this.core.input(ex.toString());
                    sageResponse = "";
                }
                Hashtable priceLevels = new Hashtable();
                if (!sageResponse.isEmpty()) {
                    priceLevels = ZenveRelSageLiveIntegrator.this.parsePriceLevels(sageResponse);
                }
                Hashtable productGroups = ZenveRelSageLiveIntegrator.this.getProductGroups();
                try {
                    String productQuery = "SELECT Id, Name, ProductCode, Description, Family, IsActive, s2cor__Stock_Item__c, s2cor__Product_Group__c from Product2";
                    try {
                        sageResponse = ZenveRelSageLiveIntegrator.this.sendSageQuery(productQuery);
                    }
                    catch (Exception ex) {
                        ZenveRelSageLiveIntegrator.this.core.input(ex.toString());
                        sageResponse = "";
                    }
                    Vector products = new Vector();
                    if (sageResponse != null && !sageResponse.isEmpty()) {
                        products = ZenveRelSageLiveIntegrator.getSageElementList("records type=\"Product2\"", sageResponse);
                    }
                    String stockItemQuery = "SELECT Name, s2cor__Product__c, s2cor__Description__c, s2cor__UID__c from s2cor__Sage_STK_Stock_Keeping_Unit__c";
                    try {
                        sageResponse = ZenveRelSageLiveIntegrator.this.sendSageQuery(stockItemQuery);
                    }
                    catch (Exception ex) {
                        ZenveRelSageLiveIntegrator.this.core.input(ex.toString());
                        sageResponse = "";
                    }
                    Vector stockUnits = new Vector();
                    if (sageResponse != null && !sageResponse.isEmpty()) {
                        stockUnits = ZenveRelSageLiveIntegrator.getSageElementList("records type=\"s2cor__Sage_STK_Stock_Keeping_Unit__c\"", sageResponse);
                    }
                    String stockBalanceQuery = "SELECT s2cor__Stock_Keeping_Unit__c, s2cor__Product__c, s2cor__Quantity__c from s2cor__Sage_STK_Stock_Balance__c";
                    try {
                        balanceResponse = ZenveRelSageLiveIntegrator.this.sendSageQuery(stockBalanceQuery);
                    }
                    catch (Exception ex) {
                        ZenveRelSageLiveIntegrator.this.core.input(ex.toString());
                    }
                    Vector stockBalances = new Vector();
                    if (balanceResponse != null && !balanceResponse.isEmpty()) {
                        stockBalances = ZenveRelSageLiveIntegrator.getSageElementList("records type=\"s2cor__Sage_STK_Stock_Balance__c\"", balanceResponse);
                    }
                    if (products != null && !products.isEmpty()) {
                        products.size();
                        // importInventory sets importingInventory, so an import goes to
                        // updateInventory; with the flag off the call only fills itemsTable and
                        // stockItemsTable.
                        if (ZenveRelSageLiveIntegrator.this.importingInventory) {
                            ZenveRelSageLiveIntegrator.this.core.input(ZenveRelSageLiveIntegrator.this.core.getLiteral("Items Exported from Sage Live - Starting Item Update"));
                            ZenveRelSageLiveIntegrator.this.updateInventory(products, stockUnits, stockBalances, priceLevels, productGroups);
                        } else {
                            ZenveRelSageLiveIntegrator.this.loadItems(products);
                            ZenveRelSageLiveIntegrator.this.loadStockItems(stockUnits);
                        }
                    }
                }
                catch (Exception ex) {
                    // On failure both the import and cache-refresh flags are cleared so later
                    // requests are not refused.
                    ZenveRelSageLiveIntegrator.this.importingInventory = false;
                    ZenveRelSageLiveIntegrator.this.refreshingItemsTable = false;
                    ZenveRelSageLiveIntegrator.this.handleException(ex);
                    return;
                }
            }
        }
    }

    @Override
    public int getType() {
        return SAGELIVEINTEGRATOR;
    }

    @Override
    public boolean isDisableCustomerBalance() {
        return false;
    }

    @Override
    public void disconnectAuth() {

    }

    /**
     * Logs and records a start but starts no worker, and returns true.
     */
    @Override
    public boolean importEmployees(boolean refresh) {
        System.out.println("requesting Employees");
        this.logger.log("Requesting Employees");
        this.statusLogger.log(this.core.getLiteral("ImportEmployees"), "Started", this.core.getLiteral("Employees Import Started"));
        return true;
    }

    /**
     * Returns true without sending the times.
     */
    @Override
    public boolean exportTimes(ArrayList unpostedTimes) {
        return true;
    }

    /**
     * Sleeps for the given milliseconds on the calling thread; an interruption is passed to
     * handleException.
     */
    private void pause(long interval) {
        try {
            Thread.currentThread();
            Thread.sleep(interval);
            return;
        }
        catch (Exception ex) {
            this.handleException(ex);
            return;
        }
    }

    /**
     * Returns false; initialize registers with the core only while this is false.
     */
    boolean isNoAccounting() {
        return false;
    }

    /**
     * Null or empty becomes a single space; other text is returned unchanged.
     */
    private String fixString(String val) {
        if (val == null) {
            return " ";
        }
        if (val.length() == 0) {
            return " ";
        }
        return val;
    }

    /**
     * Puts a backslash before each single quote, *, %, ! and &, e.g. "50% off!" becomes "50\%
     * off\!"; null or empty gives "".
     */
    private String insertEscapes(String oldval) {
        if (oldval == null || oldval.isEmpty()) {
            return "";
        }
        oldval = oldval.replaceAll("'", "\\\\'");
        oldval = oldval.replaceAll("\\*", "\\\\*");
        oldval = oldval.replaceAll("%", "\\\\%");
        oldval = oldval.replaceAll("!", "\\\\!");
        oldval = oldval.replaceAll("&", "\\\\&");
        return oldval;
    }

    // Escapes backslashes and single quotes for use inside a quoted query literal; null is returned unchanged.
    private String escapeQueryValue(String val) {
        if (val == null) {
            return val;
        }
        return val.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Encodes the text as UTF-8 and decodes the bytes with the platform default charset, so the
     * text is unchanged on a UTF-8 platform, while under ISO-8859-1 "é" becomes "Ã©"; null gives
     * "".
     */
    private String insertSpecial(String oldval) {
        if (oldval == null) {
            return "";
        }
        try {
            oldval = new String(oldval.getBytes("UTF-8"));
        }
        catch (Exception ex) {}
        return oldval;
    }

    /**
     * Decodes the five named XML entities and decimal character references; null gives "".
     */
    public String translateSpecial(String oldval) {
        if (oldval == null) {
            return "";
        }
        oldval = oldval.replaceAll("&lt;", "<");
        oldval = oldval.replaceAll("&gt;", ">");
        oldval = oldval.replaceAll("&apos;", "'");
        oldval = oldval.replaceAll("&quot;", "\"");
        // &amp; is decoded last so that an escaped entity stays one level escaped. For example,
        // "&amp;lt;" becomes "&lt;" and not "<".
        oldval = oldval.replaceAll("&amp;", "&");
        // Decode numeric character references such as &#65;
        int pos = 0;
        while (pos > -1) {
            // The loop runs while another "&#" is found in a string longer than four characters; a
            // reference without its terminator is stepped over one position at a time.
            if ((pos = oldval.indexOf("&#", pos)) > -1 && oldval.length() > 4) {
                int endPos = oldval.indexOf(59, pos);
                if (endPos <= -1 || endPos >= oldval.length()) {
                    ++pos;
                    continue;
                }
                // Only decimal references are decoded, so "&#65;" becomes "A". A non-numeric code
                // such as "x41" makes the Integer constructor throw NumberFormatException.
                String code = oldval.substring(pos + 2, endPos);
                char correctCharChar = (char) new Integer(code).intValue();
                String searchStr = "&#" + code + ";";
                String correctCharStr = "" + correctCharChar;
                correctCharStr.charAt(0);
                // Every copy of that reference is replaced at once, and the search resumes from
                // the same position.
                oldval = oldval.replaceAll(searchStr, correctCharStr);
                continue;
            }
            return oldval;
        }
        return oldval;
    }

    /**
     * Null or empty becomes "".
     */
    private String fixStringNoPad(String val) {
        if (val == null) {
            return "";
        }
        if (val.length() == 0) {
            return "";
        }
        return val;
    }

    /**
     * Null becomes a zero BigDecimal.
     */
    private BigDecimal fixNull(BigDecimal val) {
        if (val == null) {
            return new BigDecimal(0.0);
        }
        return val;
    }

    /**
     * Removes the first "/D", "/#" and "/S" in any case, in that order, e.g. "ABC/d1" becomes
     * "ABC1" and "X/S" becomes "X"; an empty result becomes a single space, and itemCode must not
     * be null.
     */
    private String stripSpecial(String itemCode) {
        int pos = itemCode.toUpperCase().indexOf("/D");
        if (pos > -1) {
            if (pos + 2 < itemCode.length()) {
                itemCode = itemCode.substring(0, pos) + itemCode.substring(pos + 2);
            } else {
                itemCode = itemCode.substring(0, pos);
            }
        }
        if ((pos = itemCode.toUpperCase().indexOf("/#")) > -1) {
            if (pos + 2 < itemCode.length()) {
                itemCode = itemCode.substring(0, pos) + itemCode.substring(pos + 2);
            } else {
                itemCode = itemCode.substring(0, pos);
            }
        }
        if ((pos = itemCode.toUpperCase().indexOf("/S")) > -1) {
            if (pos + 2 < itemCode.length()) {
                itemCode = itemCode.substring(0, pos) + itemCode.substring(pos + 2);
            } else {
                itemCode = itemCode.substring(0, pos);
            }
        }
        if (itemCode == null || itemCode.length() == 0) {
            itemCode = " ";
        }
        return itemCode;
    }

	/**
	 * A product with the price-book entries to insert after it; ExportNewItemsThread and
	 * addNewItem send the product first and then each entry with the new product Id.
	 */
	public class SageItem
	{
		public SageProduct sageProduct;
		public Vector priceBookEntries;
		public Vector sageStockItems;

		public SageItem()
		{
			sageProduct = null;
			priceBookEntries = null;
			sageStockItems = null;
		}

		public SageItem(SageProduct sageProduct, Vector priceBookEntries)
		{
			sageStockItems = null;
			this.sageProduct = sageProduct;
			this.priceBookEntries = priceBookEntries;
		}

		public SageItem(SageProduct sageProduct, Vector priceBookEntries, Vector sageStockItems)
		{
			this.sageProduct = sageProduct;
			this.priceBookEntries = priceBookEntries;
			this.sageStockItems = sageStockItems;
		}

		/**
		 * Wraps the product XML and each entry's XML in one SageItem element.
		 */
		public String toXml()
		{
			StringBuffer xml = new StringBuffer("<SageItem>");
			xml.append(sageProduct.toXml());
			if (priceBookEntries != null && priceBookEntries.size() > 0)
			{
				int enumCount = priceBookEntries.size();
				for (int i = 0; i < enumCount; i++)
				{
					SagePriceBookEntry priceBookEntry = (SagePriceBookEntry) priceBookEntries.get(i);
					xml.append(priceBookEntry.toXml());
				}
			}
			xml.append("</SageItem>");
			return (xml.toString());
		}

	}

	/**
	 * A customer read from a query record or built from a POS transaction; the SageType element
	 * appended to a record selects Account or Contact parsing.
	 */
	public class SageCustomer
	{
		public String recordId = ""; // Sage IDs
		public String accountNumber = "";
		public String companyName = "";
		public String industry = "";
		// For contacts
		public String first = "";
		public String middle = "";
		public String last = "";
		public String address1 = "";
		public String address2 = "";
		public String city = "";
		public String state = "";
		public String zip = "";
		public String country = "";
		public String contact = "";
		public boolean taxable = false;
		public String email = "";
		public String phone = "";
		public String fax = "";
		public String type = ""; // Account type
		public String sageType = "";

		public SageCustomer()
		{

		}

		public SageCustomer(String sageXml)
		{
			sageType = Utility.getElement("SageType", sageXml);
			if (sageType.contains("Account"))
			{
				recordId = Utility.getElement("Id", sageXml);
				accountNumber = Utility.getElement("AccountNumber", sageXml);
				companyName = Utility.getElement("Name", sageXml);
				type = Utility.getElement("Type", sageXml);
				industry = Utility.getElement("Industry", sageXml);
				// The billing street is split on newlines into two address lines, e.g. "1 Main
				// St\nSuite 2\nRear" gives "1 Main St" and "Suite 2"; further lines are dropped.
				String sageStreet = Utility.getElement("BillingStreet", sageXml);
				String[] lines = sageStreet.split("\n");
				if (lines != null && lines.length > 0)
				{
					if (lines.length > 1)
					{
						address1 = lines[0];
						address2 = lines[1];
					}
					else
					{
						address1 = lines[0];
						address2 = "";
					}
				}
				else
				{
					address1 = sageStreet;
					address2 = "";
				}
				city = Utility.getElement("BillingCity", sageXml);
				state = Utility.getElement("BillingState", sageXml);
				zip = Utility.getElement("BillingPostalCode", sageXml);
				country = Utility.getElement("BillingCountry", sageXml);
				phone = Utility.getElement("Phone", sageXml);
				fax = Utility.getElement("Fax", sageXml);
			}
			else if (sageType.contains("Contact"))
			{
				// The linked account is cut out of the contact XML first, so the contact's own
				// Name, Phone and Fax are not read from the account.
				String accountXml = Utility.getElement("Account", sageXml); // Sub element holding the linked account
				if (!accountXml.isEmpty())
				{
					// Remove the AccountInfo
					sageXml = sageXml.replace(accountXml, "");
				}

				recordId = Utility.getElement("Id", accountXml);
				accountNumber = Utility.getElement("AccountNumber", accountXml);
				companyName = Utility.getElement("Name", accountXml);
				industry = Utility.getElement("Industry", accountXml);
				first = Utility.getElement("First", sageXml);
				last = Utility.getElement("Last", sageXml);

				String mailingStreet = Utility.getElement("MailingStreet", sageXml);
				// When the contact has no mailing street its address comes from the account's
				// billing fields.
				if (mailingStreet.isEmpty())
				{
					// Sage may not have the contact address set
					address1 = Utility.getElement("BillingStreet", accountXml);
					city = Utility.getElement("BillingCity", accountXml);
					state = Utility.getElement("BillingState", accountXml);
					zip = Utility.getElement("BillingPostalCode", accountXml);
					country = Utility.getElement("BillingCountry", accountXml);
				}
				else
				{
					address1 = mailingStreet;
					city = Utility.getElement("MailingCity", sageXml);
					state = Utility.getElement("MailingState", sageXml);
					zip = Utility.getElement("MailingPostalCode", sageXml);
					country = Utility.getElement("MailingCountry", sageXml);
				}

				phone = Utility.getElement("Phone", sageXml);
				if (phone.isEmpty())
				{
					phone = Utility.getElement("Phone", accountXml);
				}
				fax = Utility.getElement("Fax", sageXml);
				if (fax.isEmpty())
				{
					fax = Utility.getElement("Fax", accountXml);
				}
				contact = Utility.getElement("Name", sageXml);
				email = Utility.getElement("Email", sageXml);
			}
		}

		/**
		 * Renders an Account or Contact body by sageType, joining the two street lines with CRLF;
		 * any other sageType gives an empty string.
		 */
		public String toXml()
		{
			StringBuffer xml = new StringBuffer();
			if (sageType.compareTo("Account") == 0)
			{
				xml.append("<Account>");
				if (!recordId.isEmpty())
				{
					xml.append("<RecordId>" + recordId + "</RecordId>");
				}
				xml.append("<AccountNumber>" + Utility.encodeString(accountNumber) + "</AccountNumber>");
				xml.append("<Name>" + Utility.encodeString(companyName) + "</Name>");
				xml.append("<Type>" + Utility.encodeString(type) + "</Type>");
				xml.append("<Industry>" + industry + "</Industry>");
				xml.append("<BillingStreet>" + Utility.encodeString(address1) + "\r\n" + Utility.encodeString(address2) + "</BillingStreet>");
				xml.append("<BillingCity>" + Utility.encodeString(city) + "</BillingCity>");
				xml.append("<BillingState>" + Utility.encodeString(state) + "</BillingState>");
				xml.append("<BillingPostalCode>" + Utility.encodeString(zip) + "</BillingPostalCode>");
				xml.append("<BillingCountry>" + Utility.encodeString(country) + "</BillingCountry>");
				xml.append("<Phone>" + Utility.encodeString(phone) + "</Phone>");
				xml.append("<Fax>" + Utility.encodeString(fax) + "</Fax>");
				xml.append("</Account>");
			}
			else if (sageType.compareTo("Contact") == 0)
			{
				xml.append("<Contact>");
				if (!recordId.isEmpty())
				{
					xml.append("<RecordId>" + recordId + "</RecordId>");
				}
				xml.append("<First>" + Utility.encodeString(first) + "</First>");
				xml.append("<Last>" + Utility.encodeString(last) + "</Last>");
				xml.append("<MailingStreet>" + Utility.encodeString(address1) + "\r\n" + Utility.encodeString(address2) + "</MailingStreet>");
				xml.append("<MailingCity>" + Utility.encodeString(city) + "</MailingCity>");
				xml.append("<MailingState>" + Utility.encodeString(state) + "</MailingState>");
				xml.append("<MailingPostalCode>" + Utility.encodeString(zip) + "</MailingPostalCode>");
				xml.append("<MailingCountry>" + Utility.encodeString(country) + "</MailingCountry>");
				xml.append("<Email>" + Utility.encodeString(email) + "</Email>");
				xml.append("<Phone>" + Utility.encodeString(phone) + "</Phone>");
				xml.append("<Fax>" + Utility.encodeString(fax) + "</Fax>");
				xml.append("</Contact>");
			}
			return (xml.toString());
		}

	}

	/**
	 * A stock movement: Out for sold lines, In for receipts, Set for counts; balance and line
	 * links are only sent when set, and quantity and price print as Java doubles, e.g. 24.0.
	 */
	public class SageStockMovement
	{
		public Timestamp movementDate = null;
		public String movementType = "";
		public String locationRef = "";
		public String productRef = "";
		public String stockUnitRef = "";
		public String balanceRef = "";
		public String transactionRef = "";
		public double quantity = 0.0;
		public double price = 0.0;
		public String sageType = "s2cor__Sage_STK_Stock_Movement__c";

		public String toXml()
		{
			StringBuffer xml = new StringBuffer("<s2cor__Sage_STK_Stock_Movement__c>");
			// HH is the 0-23 hour. The 'Z' is a literal, so the time is formatted in UTC.
			SimpleDateFormat sageDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			sageDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			xml.append("<s2cor__Company__c>" + companyRef + "</s2cor__Company__c>");
			if (movementDate != null)
			{
				xml.append("<s2cor__Date__c>" + sageDateFormatter.format(movementDate) + "</s2cor__Date__c>");
			}
			xml.append("<s2cor__Movement_Type__c>" + movementType + "</s2cor__Movement_Type__c>");
			xml.append("<s2cor__Location__c>" + locationRef + "</s2cor__Location__c>");
			xml.append("<s2cor__Product__c>" + productRef + "</s2cor__Product__c>");
			// Stock layer is always Actual
			xml.append("<s2cor__Stock_Layer__c>Actual</s2cor__Stock_Layer__c>");
			xml.append("<s2cor__Stock_Keeping_Unit__c>" + stockUnitRef + "</s2cor__Stock_Keeping_Unit__c>");
			xml.append("<s2cor__Quantity__c>" + quantity + "</s2cor__Quantity__c>");
			xml.append("<s2cor__Price__c>" + price + "</s2cor__Price__c>");
			if (balanceRef != null && !balanceRef.isEmpty())
			{
				xml.append("<s2cor__Stock_Balance__c>" + balanceRef + "</s2cor__Stock_Balance__c>");
			}
			if(transactionRef != null && !transactionRef.isEmpty())
			{
				xml.append("<s2cor__Transaction_Item__c>" + transactionRef + "</s2cor__Transaction_Item__c>");
			}
			xml.append("</s2cor__Sage_STK_Stock_Movement__c>");
			output("Sage Sage_STK_Movement XML: " + xml.toString());
			return (xml.toString());
		}

	}

	// Sage: Trade document line item
	public class SageTransactionItem
	{
		/**
		 * lineItemRef receives the inserted line's Id so stock movements can point at it.
		 */
		public String lineItemRef = "";
		public String productRef = "";
		public double quantity = 0.0; // s2cor__Quantity__c
		public double unitPrice = 0.0; // s2cor__Unit_Price__c
		public double cost = 0.0; // Not in Sage
		public String accountRef = ""; // Not in Sage
		public String description = ""; // s2cor__Description__c
		public String priceBook = ""; // s2cor__Price_Book__c
		public double discountAmount = 0.0; // s2cor__Discount_Amount__c
		public double foreignDiscountAmount = 0.0; // s2cor__Foreign_Discount_Amount__c
		public double foreignNetAmount = 0.0; // s2cor__Foreign_Net_Amount__c
		public double foreignTaxAmount = 0.0; // s2cor__Foreign_Tax_Amount__c
		public double itemsTotalAmount = 0.0; // Not in Sage
		public double netAmount = 0.0; // s2cor__Net_Amount__c
		public double totalAmount = 0.0; // s2cor__Total_Amount__c
		public double taxAmount = 0.0; // s2cor__Tax_Amount__c

		public String taxTreatmentRef = ""; // s2cor__Tax_Treatment__c
		public String taxCodeRef = ""; // s2cor__Tax_Code__c
		public String transactionRef = ""; // s2cor__Trade_Document__c
		public String stockUnitRef = ""; // s2cor__Stock_Keeping_Unit__c
		public String locationRef = ""; // s2cor__Location__c

		public String sageType = "s2cor__Sage_INV_Trade_Document_Item__c";

		/**
		 * Amounts print as Java doubles, e.g. 7.5 as "7.5"; cost and accountRef are not written,
		 * and stock unit and location only when set.
		 */
		public String toXml()
		{
			StringBuffer xml = new StringBuffer("<s2cor__Sage_INV_Trade_Document_Item__c>");
			xml.append("<s2cor__Product__c>" + productRef + "</s2cor__Product__c>");
			xml.append("<s2cor__Description__c>" + Utility.encodeString(description) + "</s2cor__Description__c>");
			xml.append("<s2cor__Quantity__c>" + quantity + "</s2cor__Quantity__c>");
			xml.append("<s2cor__Unit_Price__c>" + unitPrice + "</s2cor__Unit_Price__c>");
			xml.append("<s2cor__Price_Book__c>" + priceBook + "</s2cor__Price_Book__c>");
			xml.append("<s2cor__Discount_Amount__c>" + discountAmount + "</s2cor__Discount_Amount__c>");
			xml.append("<s2cor__Foreign_Discount_Amount__c>" + foreignDiscountAmount + "</s2cor__Foreign_Discount_Amount__c>");
			xml.append("<s2cor__Foreign_Net_Amount__c>" + foreignNetAmount + "</s2cor__Foreign_Net_Amount__c>");
			xml.append("<s2cor__Foreign_Tax_Amount__c>" + foreignTaxAmount + "</s2cor__Foreign_Tax_Amount__c>");
			xml.append("<s2cor__Net_Amount__c>" + netAmount + "</s2cor__Net_Amount__c>");
			xml.append("<s2cor__Total_Amount__c>" + totalAmount + "</s2cor__Total_Amount__c>");
			xml.append("<s2cor__Tax_Amount__c>" + taxAmount + "</s2cor__Tax_Amount__c>");
			xml.append("<s2cor__Tax_Treatment__c>" + taxTreatmentRef + "</s2cor__Tax_Treatment__c>");
			xml.append("<s2cor__Tax_Code__c>" + taxCodeRef + "</s2cor__Tax_Code__c>");
			xml.append("<s2cor__Trade_Document__c>" + transactionRef + "</s2cor__Trade_Document__c>");
			if (stockUnitRef != null && !stockUnitRef.isEmpty())
			{
				xml.append("<s2cor__Stock_Keeping_Unit__c>" + stockUnitRef + "</s2cor__Stock_Keeping_Unit__c>");
			}
			if (locationRef != null && !locationRef.isEmpty())
			{
				xml.append("<s2cor__Location__c>" + locationRef + "</s2cor__Location__c>");
			}
			xml.append("</s2cor__Sage_INV_Trade_Document_Item__c>");
			return (xml.toString());
		}
	}

	/**
	 * Customer worker: queries all accounts, marks each record as an Account so SageCustomer
	 * parses it that way, and hands the list to updateCustomers; an exception clears
	 * importingCustomers.
	 */
	private class ImportCustomersThread extends Thread
	{
		public ImportCustomersThread()
		{
		}

		public void run()
		{
			try
			{
				core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Customer Import Started"));
				statusLogger.log(core.getLiteral("ImportCustomers"), "Started", core.getLiteral("Customer Import Started"));
				if (checkSageSetupComplete())
				{
					boolean singleAccount = useSandbox;
					Vector salesOrders = new Vector();
					Vector sageOrderList = new Vector();
					Vector sageCustomerXML = new Vector();

					// Query the Sage Live accounts
					logger.log("Sage Live Account Query: SELECT Id, AccountNumber, Name, BillingStreet, BillingCity, BillingState, BillingPostalCode, BillingCountry, Phone, Fax, Industry FROM Account");
					String newvalue = sendSageQuery("SELECT Id, AccountNumber, Name, BillingStreet, BillingCity, BillingState, BillingPostalCode, BillingCountry, Phone, Fax, Industry FROM Account");

					if (newvalue != null && !newvalue.isEmpty())
					{
						Vector elements = Utility.getElementList("records", newvalue);
						int enumLength = elements.size();
						for (int i = 0; i < enumLength; i++)
						{
							// Appending the SageType element after the record lets SageCustomer's
							// constructor tell accounts from contacts.
							String element = (String) elements.get(i) + "<SageType>Account</SageType>";
							sageCustomerXML.add(element);
						}
					}

					int sageCustomerCount = sageCustomerXML.size();
					if (!sageCustomerXML.isEmpty())
					{
						core.input(core.getLiteral("Total Customers Exported from Sage Live: ") + sageCustomerCount + core.getLiteral(" - Starting Customer Update"));
						statusLogger.log(core.getLiteral("ImportCustomers"), "Completed", core.getLiteral("Completed, Total Customers imported:") + " " + sageCustomerCount);
						updateCustomers(sageCustomerXML);
						return;
					}
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - No Customers Returned from Sage Live"));
					statusLogger.log(core.getLiteral("ImportCustomers"), "Completed", core.getLiteral("No Customers Returned from Sage Live"));
					return;
				}
			}
			catch (Exception e)
			{
				importingCustomers = false;
				handleException(e);
			}
		}
	}

  /**
   * New-items worker: every core item not marked imported is sent as a product with its price-book
   * entries; unlike addNewItem, a missing level book skips the whole item.
   */
  private class ExportNewItemsThread
      extends Thread {

    public ExportNewItemsThread() {
    }

    public void run() {
      try {

        Vector items = core.getItemList();
        String responseXml = "";
        glDepartments = new Hashtable();

        glDepartments = getGlDepartments();

        Hashtable priceBooks = new Hashtable();
        priceBooks = getPriceBooks();
        // With no price books nothing is sent.
        if (priceBooks == null || priceBooks.size() == 0) {
          core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - No Pricebooks Exported from Sage, Unable to Export New Items"));
          return ;
        }

        ArrayList sageItems = new ArrayList(); //Vector<SageItem>
        Item item = null;
        SageItem sageItem = null;
        SageProduct sageProduct = null;
        Vector entries = null;
        int size = items.size();
        for (int i = 0; i < size; i++) {
          item = (Item) items.get(i);
          if (item.imported == false) {
            sageProduct = new SageProduct();
            sageProduct.active = true;
            sageProduct.code = item.code;
            sageProduct.description = item.description;
            sageProduct.name = item.name;
            sageProduct.family  = item.type;
            entries = new Vector(); //Vector<SagePriceBookEntry>

            if (item.price1 > 0) {
              String pricebookDesc = "Standard";
              String ref = (String) priceBooks.get(pricebookDesc);
              if (ref.isEmpty()) {
                core.input(core.getLiteral(
                    "\nZenveRelSageLiveIntegrator - Pricebook 1 not defined in Sage, Unable to add price for Item: ") +
                           item.code);
                continue;
              }
              entries.add(new SagePriceBookEntry("", item.price1, ref));

              if (item.price2 > 0) {
                pricebookDesc = "PriceBook2";
                ref = (String) priceBooks.get(pricebookDesc);
                if (ref.isEmpty()) {
                  core.input(core.getLiteral(
                      "\nZenveRelSageLiveIntegrator - Pricebook 2 not defined in Sage, Unable to add price for Item: ") +
                             item.code);
                  continue;
                }
                entries.add(new SagePriceBookEntry(item.code, item.price2, ref));
              }

              if (item.price3 > 0) {
                pricebookDesc = "PriceBook3";
                ref = (String) priceBooks.get(pricebookDesc);
                if (ref.isEmpty()) {
                  core.input(core.getLiteral(
                      "\nZenveRelSageLiveIntegrator - Pricebook 3 not defined in Sage, Unable to add price for Item: ") +
                             item.code);
                  continue;
                }
                entries.add(new SagePriceBookEntry(item.code, item.price3, ref));
              }

              if (item.price4 > 0) {
                pricebookDesc = "PriceBook4";
                ref = (String) priceBooks.get(pricebookDesc);
                if (ref.isEmpty()) {
                  core.input(core.getLiteral(
                      "\nZenveRelSageLiveIntegrator - Pricebook 4 not defined in Sage, Unable to add price for Item: ") +
                             item.code);
                  continue;
                }
                entries.add(new SagePriceBookEntry(item.code, item.price4, ref));
              }

              if (item.price5 > 0) {
                pricebookDesc = "PriceBook5";
                ref = (String) priceBooks.get(pricebookDesc);
                if (ref.isEmpty()) {
                  core.input(core.getLiteral(
                      "\nZenveRelSageLiveIntegrator - Pricebook 5 not defined in Sage, Unable to add price for Item: ") +
                             item.code);
                  continue;
                }
                entries.add(new SagePriceBookEntry(item.code, item.price5, ref));
              }

            }
            else if (item.price > 0) {
              String pricebookDesc = "Standard";
              String ref = (String) priceBooks.get(pricebookDesc);
              entries.add(new SagePriceBookEntry(item.code, item.price, ref));
            }


            sageItem = new SageItem(sageProduct, entries);
            sageItems.add(sageItem);
          }
        } //for - loop for Items

        int sageItemsSize = sageItems.size();
        if (sageItemsSize > 0) {
          core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Exporting New Items"));
          statusLogger.log(core.getLiteral("ExportNewItems"), "Completed",
                           core.getLiteral("Completed, Exporting New Items Count:") + " " + sageItemsSize);

          //Send each Item and PriceBook to Sage
          SageItem itm = null;
          for (int i = 0; i < sageItemsSize; i++) {
            itm = (SageItem) sageItems.get(i);

            // A product that fails to insert is reported and its entries are not sent.
            responseXml = sendSageUpdate(sageInsertEndpoint, "Product2",
                                         new StringBuffer(itm.sageProduct.toXml()),
                                         false); 
            boolean success = Utility.getBooleanElement("success", responseXml);
            if (success == false) {
              core.input(core.getLiteral(
                  "\nZenveRelSageLiveIntegrator - Unable to Export Item. Item Code: ") + itm.sageProduct.code);
              continue;
            }

            String productId = Utility.getElement("id", responseXml);
            
            if (itm.priceBookEntries != null && itm.priceBookEntries.size() > 0) {
              SagePriceBookEntry pricebook;
              int priceBookSize = itm.priceBookEntries.size();
              for (int j = 0; j < priceBookSize; j++) {
                pricebook = (SagePriceBookEntry) itm.priceBookEntries.get(j);
                // Each entry gets the new product Id before it is posted.
                pricebook.productId = productId;
                responseXml = sendSageUpdate(sageInsertEndpoint, "PriceBookEntry",
                                             new StringBuffer(pricebook.toXml()),
                                             false); 
                success = Utility.getBooleanElement("success", responseXml);
                if (success == false) {
                  core.input(core.getLiteral(
                      "\nZenveRelSageLiveIntegrator - Unable to Export PriceBookEntry. Item Code: ") +
                             itm.sageProduct.code);
                }
              } //for - PriceBookEntries
            }

          }
        }

      }
      catch (Exception e) {
        handleException(e);
      }

      exportingItems = false;
    }

  }

  /**
   * Runs prepareTimesExport and clears exportingTimes afterwards.
   */
  private class ExportTimesThread extends Thread {
    private ArrayList employeeArrayList;

    public ExportTimesThread(ArrayList employeeArrayList) {
      this.employeeArrayList = employeeArrayList;
    }

    public void run() {
      try {
        prepareTimesExport(this.employeeArrayList);
      }
      catch (Exception e) {
        handleException(e);
      }
      exportingTimes = false;
    }
  }

  /**
   * Its run method does nothing.
   */
  private class ImportEmployeesThread
      extends Thread {

    public ImportEmployeesThread() {
    }

    public void run() {
    }

  }

  /**
   * A journal with two request bodies: the XML insert while isPosting is false, and, once it is
   * true, the JSON posting array that carries only the Id.
   */
  public class SageJournal {
    public String id = "";
    public String name = "";
    public Timestamp journalDate = null;
    public String journalTypeRef = null;
    public String description = "";
    public String paymentType = "";

    public String sageType = "s2cor__Sage_ACC_Journal__c";
    public boolean isPosting = false;

    public SageJournal() {
    }

    public String toXml() {
      StringBuffer builder = new StringBuffer();
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'");

      if ( !isPosting) {
        builder.append("<s2cor__Sage_ACC_Journal__c>");
        builder.append("<Name>" + this.name + "</Name>");

        builder.append("<s2cor__Company__c>" + companyRef + "</s2cor__Company__c>");
        builder.append("<s2cor__Create_Tags__c>false</s2cor__Create_Tags__c>");
        if (journalDate != null) {
         builder.append("<s2cor__Date__c>" + formatter.format(journalDate) + "</s2cor__Date__c>");
        }
        // The description ends with the payment type and a comma, e.g. "Payment for X, Cash,".
        builder.append("<s2cor__Description__c>" + this.description + ", " + this.paymentType + ",</s2cor__Description__c>");
        builder.append("<s2cor__Journal_Type__c>" + this.journalTypeRef + "</s2cor__Journal_Type__c>");
        builder.append("<s2cor__Currency__c>" + currencyRef + "</s2cor__Currency__c>");

        builder.append("</s2cor__Sage_ACC_Journal__c>");

      }
      else {
        // posting request body only carries the journal id
        builder.append("[{\"UID\": null, \"Name\": null,\"Id\": ");
        builder.append("\"" + id + "\"");
        builder.append("}]");
      }
      
      output("Sage Sage_ACC_Journal XML: " + builder.toString());
      
      return builder.toString();
    }
  }

  /**
   * A journal item; the date is sent as the day only (yyyy-MM-dd) and the amount as a Java double,
   * with isCredit telling credit from debit.
   */
  public class SageJournalItem {
    public String name = "";
    public String journalRef = null;
    public String journalTypeRef = null;
    public Timestamp journalDate = null;
    public double amount = 0;
    public boolean isCredit = false;
    public String description = "";


    public String sageType = "s2cor__Sage_ACC_Journal_Item__c";
    public boolean isPosting = false;

    public SageJournalItem() {
    }
    
    public String toXml() {
      
      StringBuffer builder = new StringBuffer();
      builder.append("<s2cor__Sage_ACC_Journal_Item__c>");
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
      
      builder.append("<Name>" + this.name + "</Name>");
      
      builder.append("<s2cor__Journal__c>" + this.journalRef + "</s2cor__Journal__c>");
      builder.append("<s2cor__Amount__c>" + this.amount + "</s2cor__Amount__c>");
      if (journalDate != null) {
       builder.append("<s2cor__Date__c>" + formatter.format(this.journalDate) + "</s2cor__Date__c>");
      }
      builder.append("<s2cor__Create_Tags__c>false</s2cor__Create_Tags__c>");
      builder.append("<s2cor__Description__c>" + this.description + "</s2cor__Description__c>");
      builder.append("<s2cor__Is_Credit__c>" + this.isCredit + "</s2cor__Is_Credit__c>");
      builder.append("<s2cor__Is_Gross__c>" + "false" + "</s2cor__Is_Gross__c>");
      builder.append("<s2cor__Journal_Type__c>" + this.journalTypeRef + "</s2cor__Journal_Type__c>");
      
      if (this.isPosting) {
        builder.append("<s2cor__Status__c>" + "Submitted" + "</s2cor__Status__c>");
      }

      builder.append("</s2cor__Sage_ACC_Journal_Item__c>");
      
      output("Sage Sage_ACC_Journal_Item XML: " + builder.toString());
      
      return builder.toString();
    }

  }

  /**
   * Links a journal item to a dimension tag; required prints as true or false.
   */
  public class SageJournalItemTag {
    public String journalItemRef = "";
    public String dimensionTypeRef = null;
    public String dimensionTagRef = "";
    public String sageType = "s2cor__Sage_ACC_Journal_Item_Tag__c";
    public boolean required = true;

    public SageJournalItemTag() {
    }

    public String toXml() {
      StringBuffer builder = new StringBuffer();
      builder.append("<s2cor__Sage_ACC_Journal_Item_Tag__c>");
      
      builder.append("<s2cor__Journal_Item__c>" + this.journalItemRef + "</s2cor__Journal_Item__c>");
      builder.append("<s2cor__Dimension__c>" + this.dimensionTypeRef + "</s2cor__Dimension__c>");
      builder.append("<s2cor__Required__c>" + this.required + "</s2cor__Required__c>");
      builder.append("<s2cor__Tag__c>" + this.dimensionTagRef + "</s2cor__Tag__c>");

      builder.append("</s2cor__Sage_ACC_Journal_Item_Tag__c>");
      
      output("Sage ACC_Journal_Item_Tag XML: " + builder.toString());      
      
      return builder.toString();
    }

  }

  /**
   * A product group read from a query record; toXml renders Id and Name and logs them.
   */
  public class SageProductGroup {
    public String groupId = "";
    public String name = "";
    public String sageType = "s2cor__Sage_STK_Product_Group__c";

    public SageProductGroup() {
    }

    public SageProductGroup(String xml) {
      groupId = Utility.getElement("Id", xml);
      name = Utility.getElement("Name", xml);
    }

    public String toXml() {
      StringBuffer builder = new StringBuffer();
      builder.append("<s2cor__Sage_STK_Product_Group__c>");

      builder.append("<Id>" + this.groupId + "</Id>");
      builder.append("<Name>" + this.name + "</Name>");

      builder.append("</s2cor__Sage_STK_Product_Group__c>");
      
      output("Sage Sage_STK_Product_Group XML: " + builder.toString());
      
      return builder.toString();
    }

  }

  /**
   * Instances are equal when their item names match ignoring case, e.g. "abc" and "ABC"; amount
   * and isPercent are not compared.
   */
  class ItemPriceLevel {
    String item;
    double amount;
    boolean isPercent;

    public ItemPriceLevel(String item, double amount, boolean isPercent) {
      this.item = item;
      this.amount = amount;
      this.isPercent = isPercent;
    }

    public boolean equals(Object obj) {
      if (obj.getClass() != getClass()) {
        return false;
      }
      else {
       return ( ( (ItemPriceLevel) obj).item.compareToIgnoreCase(item) == 0);
      }
    }
  }
}    // End of Class
