package VallaNor;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ZenveRelSageLiveIntegrator implements ServerObject, VallaNorBase {
    private String companyRef;
    private String invoiceTypeRef;
    private String creditNoteTypeRef;
    private VallaNorLogger logger;
    private IntegratorStatusLogger statusLogger;
    ServerCore core = null;
    private boolean importingInventory = false;
    private boolean refreshingItemsTable = false;

    /**
     * Returns "" rather than null whenever no single Account can be resolved.
     */
    public String getCustomerRefId(String custCode, boolean links) {
        String queryVal = "";
        this.output("Sage Live - Getting RefId for Customer: " + custCode);
        // With links set, the code is matched against the Account name; otherwise it is matched
        // against the Account phone.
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
            recordList = Utility.getElementList("records", xml);
            // Exactly one Account match returns its Id. Several matches return "" without trying
            // Contacts. Zero matches fall through to the Contact lookup.
            if ((recordCount = recordList.size()) == 1) {
                return Utility.getElement("Id", (String) recordList.get(0));
            }
            if (recordCount > 0) {
                this.output(this.core.getLiteral("Sage Live - More than One Customer Exists for Code: ") + custCode);
                return "";
            }
        }
        // "CashSales" with no Account match returns "" at once and is never looked up among
        // Contacts.
        if (custCode.compareTo("CashSales") == 0) {
            return "";
        }
        // The Contact lookup matches on phone and selects the parent Account's Id, so the caller
        // always receives an Account reference.
        String contactQuery = "SELECT Account.Id From Contact WHERE Contact.Phone = '" + this.escapeQueryValue(custCode) + "'";
        recordList = new Vector();
        this.logger.log("Sage Live Contact Query: " + contactQuery);
        xml = this.sendSageQuery(contactQuery);
        if (xml != null && !xml.isEmpty()) {
            recordList = Utility.getElementList("records", xml);
            if (recordList.size() == 1) {
                return Utility.getElement("Id", (String) recordList.get(0));
            }
            // Any count other than one, including zero, logs this message and then returns "".
            this.output(this.core.getLiteral("Sage Live - More than One Customer Exists for Code: ") + custCode);
        }
        return "";
    }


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
            // 'Z' is a literal suffix, and the time is formatted in the JVM default time zone.
            // SSSS zero-pads milliseconds to four digits, so 123 ms is written as "0123".
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'");
            buf.append("<s2cor__Company__c>" + ZenveRelSageLiveIntegrator.this.companyRef + "</s2cor__Company__c>");
            buf.append("<s2cor__Trade_Document_Type__c>" + this.transactionType + "</s2cor__Trade_Document_Type__c>");
            buf.append("<s2cor__Reference__c>" + this.documentNumber + "</s2cor__Reference__c>");
            // The account and tax treatment elements are left out when empty, and the date is left
            // out when null.
            if (this.accountRef != null && !this.accountRef.isEmpty()) {
                buf.append("<s2cor__Account__c>" + this.accountRef + "</s2cor__Account__c>");
            }
            if (this.invoiceDate != null) {
                buf.append("<s2cor__Date__c>" + dateFormat.format(this.invoiceDate) + "</s2cor__Date__c>");
            }
            buf.append("<s2cor__Description__c>" + this.description + "</s2cor__Description__c>");
            if (this.taxTreatmentRef != null && !this.taxTreatmentRef.isEmpty()) {
                buf.append("<s2cor__Tax_Treatment__c>" + this.taxTreatmentRef + "</s2cor__Tax_Treatment__c>");
            }
            // Only posting documents get a status element; otherwise none is sent.
            if (this.isPosting) {
                buf.append("<s2cor__Status__c>Submitted</s2cor__Status__c>");
            }
            buf.append("</s2cor__Sage_INV_Trade_Document__c>");
            return buf.toString();
        }
    }

    public class SageStockItem {
        public SageStockKeepingUnit sageStockKeepingUnit;
        public SageStockBalance sageStockBalance;

        public SageStockItem() {
            this.sageStockKeepingUnit = null;
            this.sageStockBalance = null;
        }

        public SageStockItem(SageStockKeepingUnit sageStockKeepingUnit, SageStockBalance sageStockBalance) {
            this.sageStockKeepingUnit = sageStockKeepingUnit;
            this.sageStockBalance = sageStockBalance;
        }

        /**
         * Both parts must be set before calling this, because the no-argument constructor leaves
         * them null.
         */
        public String toXml() {
            StringBuffer buf = new StringBuffer("<SageStockItem>");
            buf.append(this.sageStockKeepingUnit.toXml());
            buf.append(this.sageStockBalance.toXml());
            buf.append("</SageStockItem>");
            return buf.toString();
        }
    }

    public class SageStockBalance {
        public String balanceId = "";
        public String product2Id = "";
        public String stockUnitRef = "";
        public String transactionRef = "";
        public double quantity = 0.0;
        public String sageType = "s2cor__Sage_STK_Stock_Balance__c";

        public SageStockBalance() {
        }

        /**
         * transactionRef is not read from the record. toXml writes neither transactionRef nor
         * product2Id.
         */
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
            // The quantity is written with Java's double formatting, so 5 is sent as "5.0".
            buf.append("<s2cor__Quantity__c>" + this.quantity + "</s2cor__Quantity__c>");
            buf.append("</s2cor__Sage_STK_Stock_Balance__c>");
            // Every call also writes the generated XML to the output.
            ZenveRelSageLiveIntegrator.this.output("Sage Sage_STK_Balance XML: " + buf.toString());
            return buf.toString();
        }
    }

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
            // The Id read from a record is written back as RecordId, and only when it is
            // non-empty. New products therefore carry no record element.
            if (!this.recordId.isEmpty()) {
                buf.append("<RecordId>" + this.recordId + "</RecordId>");
            }
            buf.append("<Name>" + this.name + "</Name>");
            buf.append("<ProductCode>" + this.code + "</ProductCode>");
            buf.append("<Description>" + this.description + "</Description>");
            buf.append("<Family>" + this.family + "</Family>");
            buf.append("<IsActive>" + this.active + "</IsActive>");
            buf.append("<s2cor__Stock_Item__c>" + this.isStock + "</s2cor__Stock_Item__c>");
            buf.append("</Product2>");
            return buf.toString();
        }
    }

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

        /**
         * The first argument is stored as the product id, and the entry starts active.
         */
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
            // The price is rounded to two decimals and the separator is then dropped, so it is
            // sent as a whole number of hundredths. For example, 12.5 formats as "12.50" and is
            // sent as "1250", and 0.5 formats as ".50" and is sent as "50".
            priceXml = priceXml.replace(".", "");
            buf.append("<UnitPrice>" + priceXml + "</UnitPrice>");
            buf.append("<Pricebook2Id>" + this.priceBookId + "</Pricebook2Id>");
            buf.append("<UseStandardPrice>false</UseStandardPrice>");
            buf.append("<IsActive>" + this.active + "</IsActive>");
            buf.append("</PriceBookEntry>");
            return buf.toString();
        }
    }

    @Override
    public Vector getCompanyInfoList() {
        return null;
    }

    public boolean checkInvoiceExists(String refNo) {
        this.output("Sage Live - Checking invoice:  " + refNo);
        // Matches on both reference and document type, so an invoice and a credit note may share a
        // reference.
        String queryVal = "SELECT Id FROM s2cor__Sage_INV_Trade_Document__c WHERE s2cor__Reference__c = '" + this.escapeQueryValue(refNo) + "' AND s2cor__Trade_Document_Type__c = '" + this.invoiceTypeRef + "'";
        this.logger.log("Sage Live Invoice Query: " + queryVal);
        String xml = this.sendSageQuery(queryVal);
        Vector recordList = new Vector();
        int recordCount = 0;
        if (xml != null && !xml.isEmpty()) {
            recordList = Utility.getElementList("records", xml);
            recordCount = recordList.size();
        }
        // A null or empty response counts as no invoice found.
        return recordCount > 0;
    }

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
     * Maps a searched product code to its record id once a lookup finds exactly one product.
     */
    private Hashtable itemsTable = new Hashtable();
    private Hashtable stockItemsTable = new Hashtable();

    /**
     * Only a single match is cached in itemsTable, keyed by the search string. Zero or several
     * matches return "" and cache nothing.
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
     * The queries run in a fixed order: price books, product groups, products, stock units, then
     * balances. A failed query is reported and treated as an empty result, so the import can
     * continue with partial data.
     */
    public class ImportInventoryThread
            extends Thread {
        @Override
        public void run() {
            // Starts as "" so that a failed balance query leaves an empty, non-null response.
            String balanceResponse = "";
            ZenveRelSageLiveIntegrator.this.statusLogger.log(ZenveRelSageLiveIntegrator.this.core.getLiteral("ImportInventory"), "Started", ZenveRelSageLiveIntegrator.this.core.getLiteral("Import Inventory Started"));
            if (ZenveRelSageLiveIntegrator.this.checkSageSetupComplete()) {
                String sageResponse;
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
                    // With no products returned, neither the update nor the table reload runs.
                    if (products != null && !products.isEmpty()) {
                        products.size();
                        // importingInventory chooses between a full inventory update and only
                        // reloading the lookup tables from the fetched records.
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
                    // The two flags are cleared here only when an exception escapes the block.
                    ZenveRelSageLiveIntegrator.this.importingInventory = false;
                    ZenveRelSageLiveIntegrator.this.refreshingItemsTable = false;
                    ZenveRelSageLiveIntegrator.this.handleException(ex);
                    return;
                }
            }
        }
    }

    class TransactionPayments {
        Hashtable paymentItems;
        String documentId;

        public TransactionPayments() {
            this.paymentItems = new Hashtable();
        }

        public TransactionPayments(String docId, Hashtable payItems) {
            this.documentId = docId;
            this.paymentItems = payItems;
        }
    }

    @Override
    public int getType() {
        return 25;
    }

    @Override
    public boolean isDisableCustomerBalance() {
        return false;
    }

    @Override
    public void disconnectAuth() {

    }

    @Override
    public boolean importEmployees(boolean refresh) {
        System.out.println("requesting Employees");
        this.logger.log("Requesting Employees");
        this.statusLogger.log(this.core.getLiteral("ImportEmployees"), "Started", this.core.getLiteral("Employees Import Started"));
        return true;
    }

    @Override
    public boolean exportTimes(ArrayList unpostedTimes) {
        return true;
    }

    private void pause(long interval) {
        try {
            Thread.currentThread();
            // An interrupted or failed sleep is passed to handleException, and the pause ends
            // early.
            Thread.sleep(interval);
            return;
        }
        catch (Exception ex) {
            this.handleException(ex);
            return;
        }
    }

    boolean isNoAccounting() {
        return false;
    }


    /**
     * Both null and empty become a single space. fixStringNoPad maps both to "" instead.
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

    private String insertEscapes(String oldval) {
        if (oldval == null || oldval.isEmpty()) {
            return "";
        }
        // In a replaceAll replacement, "\\\\" yields one literal backslash, so each listed
        // character gets a single backslash in front. For example, "50% off" becomes "50\% off".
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
        // Backslashes must be doubled before quotes are escaped. In the other order, the backslash
        // added for a quote would be doubled too. For example, O'Brien becomes O\'Brien and a\b
        // becomes a\\b.
        return val.replace("\\", "\\\\").replace("'", "\\'");
    }

    private String insertSpecial(String oldval) {
        if (oldval == null) {
            return "";
        }
        try {
            // The bytes are re-read with the platform default charset, so the text is unchanged
            // only when that charset is UTF-8. If encoding fails, the input is returned as is.
            oldval = new String(oldval.getBytes("UTF-8"));
        }
        catch (Exception ex) {}
        return oldval;
    }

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
            // The length test means strings of four characters or fewer are returned without any
            // numeric decoding.
            if ((pos = oldval.indexOf("&#", pos)) > -1 && oldval.length() > 4) {
                int endPos = oldval.indexOf(59, pos);
                // An "&#" with no ';' after it is stepped over by one character, so the scan still
                // ends.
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
                // This replaces every occurrence of the same reference at once. The scan then
                // resumes from the same position, because the string has shrunk.
                oldval = oldval.replaceAll(searchStr, correctCharStr);
                continue;
            }
            return oldval;
        }
        return oldval;
    }

    private String fixStringNoPad(String val) {
        if (val == null) {
            return "";
        }
        if (val.length() == 0) {
            return "";
        }
        return val;
    }

    private BigDecimal fixNull(BigDecimal val) {
        if (val == null) {
            // Null amounts are treated as zero so callers can do arithmetic without null checks.
            return new BigDecimal(0.0);
        }
        return val;
    }

    /**
     * The input must be non-null. The first occurrence of each of "/D", "/#" and "/S" is removed,
     * ignoring case, in that order. For example, "ABC/D12" becomes "ABC12" and "ABC/s" becomes
     * "ABC".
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
        // A code made only of markers ends up empty and is returned as a single space.
        if (itemCode == null || itemCode.length() == 0) {
            itemCode = " ";
        }
        return itemCode;
    }
}
