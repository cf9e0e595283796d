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

public class ZenveRelSageLiveIntegrator implements ServerObject, VallaNorBase
{
    class TransactionPayments
    {
        Hashtable paymentItems;
        String    documentId;

        /**
         * documentId stays null with this constructor until it is set.
         */
        public TransactionPayments()
        {
            paymentItems = new Hashtable();
        }

        public TransactionPayments(String id, Hashtable payments)
        {
            documentId = id;
            paymentItems = payments;
        }
    }

    /**
     * Holds a price level either as a per-item list or as a single amount.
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

            // Non-item-based levels get an empty list rather than the one passed in, so items is
            // never null.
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

    private VallaNorLogger logger;

    private CompanySetupInfo companyInfo;
    private IntegratorStatusLogger   statusLogger;
    private String sageInsertEndpoint        = "/services/data/v39.0/sobjects/";
    private String sageUpdateEndpoint        = "/services/data/v39.0/sobjects/";
    private String sageJournalPostEndpoint   = "/services/apexrest/s2cor/api/1.0/journal/post";
    private String companyRef;
    private String locationRef;
    private String currencyRef;
    private SageAuth  sageAuth;
    private String    siteName;
    private String    taxTreatment;
    private String    bankAccount;
    private String    nonTaxCode;
    private String    taxableCode;
    private String    encryptKey;
    private String    serialNumber;
    private String    countryCode        = "";
    private String    cashCustomerId     = "";
    private Hashtable itemsTable         = new Hashtable();
    private Hashtable stockItemsTable    = new Hashtable();
    private Hashtable glDepartments      = new Hashtable();
    private Hashtable paymentMethods     = new Hashtable();
    private Hashtable paymentAdjustmentTypes = new Hashtable();
    private Hashtable taxCodes           = new Hashtable();
    private Hashtable taxTreatments      = new Hashtable();
    private Hashtable paymentList        = new Hashtable();
    private Hashtable priceBooks         = new Hashtable();
    private Hashtable vatCodes           = new Hashtable();
    private POSDataContainer tenderCodes = null;
    private String    stockOutputTypeRef;
    private String    stockReceiptTypeRef;
    private String    invoiceDimensionTypeRef;
    private String    invoiceTypeRef;
    private String    customerDimensionTypeRef;
    private String    bankAccountDimensionTypeRef;
    private String    paymentAdjustmentTypeDimensionRef;
    private String    paymentTypeDimensionRef;
    private String    cashSalesCustomerDimensionRef;
    private String    creditNoteTypeRef;
    private String    creditNoteDimensionTypeRef;
    private String    customerRefundJournalTypeRef;
    private String    customerReceiptJournalTypeRef;
    private String    posTax;
    Vector summaryLineItems           = new Vector();
    Vector summaryCreditLineItems     = new Vector();
    Vector invoicesList               = null;
    Vector creditNotesList            = null;
    SageTransaction summary           = null;
    TransactionPayments summaryCredits  = null;
    TransactionPayments summaryPayments = null;
    SageTransaction summaryCreditMemo = null;
    Hashtable invoiceLineItems        = new Hashtable();
    private boolean importingInventory = false;
    private boolean importingCustomers = false;
    private boolean importingEmployees = false;
    private boolean exportingSales     = false;
    private boolean exportingItems     = false;
    private boolean exportingTimes     = false;
    private boolean refreshingItemsTable = false;
    private boolean useSandbox         = false;
    private boolean itemPriceUpdate    = true;
    private boolean summarizeAllCashSales   = true;
    private boolean debug            = false;
    ServerCore core = null;
    PriceLevel priceLevel2;
    PriceLevel priceLevel3;
    PriceLevel priceLevel4;
    PriceLevel priceLevel5;

    private final DecimalFormat decimal = new DecimalFormat("00.0##");
    /**
     * Scales by 100 with a two-digit minimum, so 0.075 becomes "07.5%".
     */
    private final DecimalFormat decimalPercent = new DecimalFormat("00.0%");

    public void initialize(ServerCore serverCore, Hashtable vatTable)
    {
        core = serverCore;
        logger = VallaNorLogger.getInstance(getApVersion());
        pause(500);

        // The lower-case "itemUpdate" key is read only when "ItemUpdate" is missing or empty. If
        // both are absent, price updates stay on.
        String itemUpdate = (String)vatTable.get("ItemUpdate");
        if (itemUpdate == null || itemUpdate.length() == 0)
            itemUpdate = ((String)vatTable.get("itemUpdate"));

        // parseBoolean gives true only for "true" in any letter case; any other non-empty text
        // turns the option off.
        if (itemUpdate != null && itemUpdate.length() != 0)
            itemPriceUpdate = Boolean.parseBoolean(itemUpdate);
        else
            itemPriceUpdate = true;

        // An absent or empty value turns summarizing off, overriding the field's initial true.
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

        serialNumber = serverCore.getSerialNumber();

        // Credentials are read and checked only on this branch; otherwise sageAuth stays null.
        if (!isNoAccounting())
        {
            core.setIntegratorHandler(this);
            core.input(core.getLiteral("\nZenveRelSageLiveIntegrator started...\n"));

            core.readSageAuthValues();
            checkSageAuthExpiration();
        }

        // This must follow the credential read above, because before it sageAuth is null and
        // sandbox mode would always be off.
        if (sageAuth != null && sageAuth.usingSandbox)
            useSandbox = true;
        else
            useSandbox = false;

        // Add the "VatN" parameters (account;value) to the VAT codes table
        vatCodes = vatTable;
        int numCodes = 0;

        if (vatCodes != null && vatCodes.size() > 0)
            numCodes = vatCodes.size();

        // The bound is the size of the whole parameter table, not a count of Vat keys, so "VatN"
        // is found only while N is at most that size. The bound is read once before the loop, so
        // the entries added inside it do not extend it.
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

                    // Only entries with exactly one separator are used. "4000;20" gives account
                    // "4000" and value "20"; "4000;" splits to one element and is skipped, as is
                    // "a;b;c".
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

        // Defaults to 1. A missing or non-numeric ActionLogLimit keeps that value.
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

        // Both a missing BankAccount and an empty one end up with this default, but only in
        // initialize.
        if (bankAccount == null || bankAccount.isEmpty())
            bankAccount = "Tender Summary";

        if (companyInfo != null)
        {
            countryCode = companyInfo.country;

            // The company setup's site name is used only when the CompanyName parameter is blank.
            if (siteName == null || siteName.isEmpty())
                setSiteName(companyInfo.siteName);
        }
    }

    /**
     * Re-reads the option flags and VAT codes. It does not reload credentials, the status logger
     * or company info; sandbox mode follows whatever credentials are already cached.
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

    private String getApVersion()
    {
        // Always at least two integer digits and one to three decimals, so 7.5 becomes "07.5" and
        // 12.3456 becomes "12.346".
        String apVersion = decimal.format(core.getApVersion());
        return apVersion;
    }

    public String getEncryptKey()
    {
        return encryptKey;
    }

    public String[] getIdAndSecret(String idAndSecret)
    {
        String[] idAndSecretArray = new String[2];

        return idAndSecretArray;
    }

    /**
     * The cached credentials are replaced only when both the creation value and the token differ
     * from the cached ones. When that happens, checkSageAuthExpiration runs again and calls back
     * into this method.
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
            instanceUrl = sageAuth.getSageInstanceUrl();
            // Encoding turns spaces into '+' and would also escape '=' and quote marks, so those
            // two are put back. For example, Name='A B' is sent as Name='A+B'.
            queryString = URLEncoder.encode(queryString, "UTF-8").replace("%3D", "=").replace("%27", "'");
            targetURL = instanceUrl + "/services/data/v39.0/query?q=" + queryString;
            sc = SSLContext.getInstance("TLSv1.2");
            // setDefault is static, so this replaces the process-wide default SSL context for
            // every later connection that relies on the default, not just this one. The same
            // applies in the other two request methods.
            sc.setDefault(sc);
            sc.init(null, null, null);
            socketFactory = sc.getSocketFactory();

            // Each pass fetches one page and appends its body to response. When "done" is false,
            // the next page's URL is relative, so it is joined to the instance URL.
            while (!lastChunk)
            {
                // Get connection to Sage Live Web Service
                url = new URL(targetURL);
                output("URL to Sage:" + url);

                conn = (HttpsURLConnection) url.openConnection();
                conn.setSSLSocketFactory(socketFactory);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/xml");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + sageAuth.token);
                conn.setDoOutput(true);

                // Get Request Response and process it
                os = new StringBuilder();
                int responseCode = conn.getResponseCode();

                // Only 200 counts as success here, unlike updates, which also accept 201 and 204.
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
                    if (response.contains("OAuth Credentials Invalid"))
                    {
                        output("Sage Live Account Credentials have Expired. Attempting to auto-renew");

                        // On a successful renewal the marker is cleared and the same URL is
                        // fetched again with the new token. If renewal fails, the loop stops and
                        // the caller gets the "OAuth Credentials Invalid" text back.
                        if (renewSageAuthToken())
                            response = "";
                        else
                            lastChunk = true;
                    }
                    else
                    {
                        boolean done = Utility.getBooleanElement("done", response);
                        lastChunk = done;

                        if (!lastChunk)
                        {
                            nextRecordsUrl = Utility.getElement("nextRecordsUrl", response);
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
            e.printStackTrace();
        }

        return response;
    }

    /**
     * The target is the instance URL, then the resource, then the id, joined with no separator, so
     * resource must end with '/'.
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

                conn = (HttpsURLConnection) url.openConnection();
                conn.setSSLSocketFactory(socketFactory);
                conn.setRequestMethod("GET");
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

                writer = new OutputStreamWriter(conn.getOutputStream());
                writer.write(payload.toString());
                writer.flush();

                // Get Request Response and process it
                os = new StringBuilder();
                int responseCode = conn.getResponseCode();

                // Success codes append their body to response. A 401 sets the renewal marker, and
                // any other code is only logged, leaving response empty.
                if (responseCode == HttpsURLConnection.HTTP_OK || responseCode == 201 || responseCode == 204)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "utf-8"));
                    String line;

                    while ((line = br.readLine()) != null)
                        os.append(line + "\n");

                    br.close();
                    response = response + os.toString();

                    // A 204 has no body, so a fixed marker stands in. This lets callers tell an
                    // empty success from a failure, which returns an empty string.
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
     * Uses the stored refresh token to get a new access token. It returns true only when a 200
     * reply contains an OAuth element. Any exception is printed and gives false.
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
            // format=xml asks for an XML reply, which the tag-based getElement calls below rely
            // on.
            querystring.append("format=xml");
            String resource = "https://login.salesforce.com/services/oauth2/token";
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
            // Any status other than 200 leaves success false and asks the user to reconnect.
            if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK)
            {
                BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "utf-8"));
                String line;

                while ((line = br.readLine()) != null)
                    os.append(line + "\n");

                br.close();

                serverResponse = Utility.getElement("OAuth", os.toString());

                if (serverResponse != null && !serverResponse.isEmpty())
                {
                    accessToken = Utility.getElement("access_token", serverResponse);
                    String instanceUrl = Utility.getElement("instance_url", serverResponse);
                    String issuedAt = Utility.getElement("issued_at", serverResponse);

                    // When the reply has no issued_at, the current time in epoch milliseconds is
                    // stored instead.
                    if (issuedAt.isEmpty())
                            issuedAt = "" + new Date().getTime();

                    // The existing refresh token is kept as is, because only the access token and
                    // instance URL are read from the reply.
                    core.setSageAuthValues(accessToken, sageAuth.refreshToken, issuedAt, instanceUrl);
                    core.input("Sage Live Account Credentials successfully renewed");
                    // This reloads the cached credentials from what was just stored, so later
                    // requests pick up the new token.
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

}    // End of Class
