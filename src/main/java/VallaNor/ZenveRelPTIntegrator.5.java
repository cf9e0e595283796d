package VallaNor;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import QuasaLix.CompanySetupInfo;
import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.POSDataContainer;
import QuasaLix.Transaction;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

/**
 * Turns POS transactions into accounting import data: an XML receipts document plus
 * comma-separated journal lines, checking every referenced code along the way.
 */
public class ZenveRelPTIntegrator implements ServerObject, VallaNorBase {
    private ServerCore core;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");

    /**
     * Holds the code lookup tables for one export and collects gl, tax code and tax authority
     * failures in salesExportErrors.
     */
    public class PtHandler {
        private String customerCodes; // known customer codes, one per line
        private String itemCodes; // known item codes, one per line
        private boolean pretest;
        private String testResults; // where we keep our tally of strings that appear incorrect
        public Hashtable glAccounts = new Hashtable(); // gl account codes and names
        public Hashtable taxAuthorities = new Hashtable(); // tax authorities
        public Hashtable taxCodes = new Hashtable(); // tax codes

        String till = null;
        long sequence = 0;

        private StringBuilder salesExportErrors = new StringBuilder();

        public class TenderNode {
            public String code;
            public double total;
            public String glAccount;
            public GregorianCalendar date;
            public String description;

            public TenderNode(GregorianCalendar date, String code, double total, String account, String description) {
                this.code = code;
                this.total = total;
                this.glAccount = account;
                this.date = date;
                this.description = description;
            }

            /**
             * Overloads rather than overrides equals(Object), so only calls with a
             * TenderNode-typed argument reach it. Nodes match on code, description and gl account,
             * ignoring case, and on the same calendar day; time of day is ignored. A null code,
             * account or date on either side gives false.
             */
            public boolean equals(TenderNode other) {
                boolean result = false;

                if (other != null && other.code != null && this.code != null && other.glAccount != null && this.glAccount != null && other.date != null && this.date != null) {

                    result = (other.code.compareToIgnoreCase(this.code) == 0 && other.description.compareToIgnoreCase(this.description) == 0 && other.glAccount.compareToIgnoreCase(this.glAccount) == 0 &&
                            other.date.get(Calendar.YEAR) == this.date.get(Calendar.YEAR) && other.date.get(Calendar.DAY_OF_YEAR) == this.date.get(Calendar.DAY_OF_YEAR));
                }

                return result;
            }

            /**
             * Only the total is merged; this node keeps its own date, account and description.
             */
            public void add(TenderNode other) {
                this.total += other.total;
            }

        } // class TenderNode

        public class TaxNode {
            public String code;
            public double total;
            public String glAccount;
            public GregorianCalendar date;

            public TaxNode(GregorianCalendar date, String code, double total, String account) {
                this.code = code;
                this.total = total;
                this.glAccount = account;
                this.date = date;
            }

            /**
             * Tax nodes match on code alone, ignoring case, so taxes with the same code merge
             * across days and gl accounts.
             */
            public boolean equals(TaxNode other) {
                return (other.code.compareToIgnoreCase(this.code) == 0);
            }

            public void add(TaxNode other) {
                this.total += other.total;
            }
        } // class TaxNode

        /**
         * Searches customerCodes for the code followed by "\r\n", then for the code in double
         * quotes. Failures are added to testResults.
         */
        public boolean isGoodCustomer(String testThis, String helpMsg) {
            boolean pre;
            int i1;
            int found;
            if (pretest) {
                pre = false;
                i1 = 0;
                while ((!pre) && (i1 > -1)) {
                    found = this.customerCodes.indexOf((testThis + "\r\n"), i1);
                    if (found >= 0)
                        pre = true;
                    else pre = false;

                    i1 = testThis.length() + found;
                    if (found < 0) break;
                    // a match that is part of a longer code does not count
                    if (this.customerCodes.length() > i1 && Character.isLetterOrDigit(this.customerCodes.charAt(i1))) pre = false;
                    // Only a hit with a letter or digit right before it is dropped. Looking for
                    // "B12" in "AB12\r\n" finds index 1, 'A' precedes it, so the hit is rejected
                    // and the search resumes at index 1 + 3 = 4.
                    if (found > 0) {
                        if (Character.isLetterOrDigit(this.customerCodes.charAt(found - 1))) pre = false;
                    }
                }
                if (testThis.length() == 0) pre = false;
                if (!pre) {
                    this.testResults = (this.testResults + ("Customer code " + testThis + " not found \r\n"));
                    // The unknown code is appended to the known list, so a later check of the same
                    // code in this run succeeds and each unknown code is reported once.
                    this.customerCodes = (this.customerCodes + testThis + "\r\n");
                }
                if ((testThis == null) || (testThis.length() == 0)) {
                    this.testResults = (this.testResults + ("Blank customer code " + helpMsg + "\r\n"));
                    pre = false;
                }
            } else {
                // With pretest off, every customer code passes and customerCodes is never read.
                pre = true;
            }

            if (!pre) {
                // try again with the code in quotes
                testThis = ("\"" + testThis + "\"");
                pre = false;
                i1 = 0;
                while ((!pre) && (i1 > -1)) {
                    found = this.customerCodes.indexOf((testThis + "\r\n"), i1);
                    if (found >= 0)
                        pre = true;
                    else pre = false;

                    i1 = testThis.length() + found;
                    if (found < 0) break;
                    if (this.customerCodes.length() > i1 && Character.isLetterOrDigit(this.customerCodes.charAt(i1))) pre = false;
                    if (found > 0) {
                        if (Character.isLetterOrDigit(this.customerCodes.charAt(found - 1))) pre = false;
                    }
                }
                if (testThis.length() == 0) pre = false;
                // The quoted form is appended as well, so both spellings count as known after the
                // first failure.
                if (!pre) {
                    this.testResults = (this.testResults + ("Customer code " + testThis + " not found \r\n"));
                    this.customerCodes = (this.customerCodes + testThis + "\r\n");
                }
                if ((testThis == null) || (testThis.length() == 0)) {
                    this.testResults = (this.testResults + ("Blank customer code " + helpMsg + "\r\n"));
                    return false;
                }
                return pre;
            }
            return pre;
        }

        /**
         * Accepts the item only if the core knows it and it has a non-empty accounting reference.
         * Failures go to the core and the output, not to salesExportErrors.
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
         * List-based check against itemCodes; falls back to the quoted spelling before giving up.
         */
        public boolean isGoodItem0(String testThis, String helpMsg) {
            boolean pre;
            int i1;
            int found;
            pre = false;
            i1 = 0;
            while ((!pre) && (i1 > -1)) {
                found = this.itemCodes.indexOf((testThis + "\r\n"), i1);
                if (found >= 0)
                    pre = true;
                else pre = false;

                i1 = testThis.length() + found;
                if (found < 0) break;
                // a match that is part of a longer code does not count
                if (this.itemCodes.length() > i1 && Character.isLetterOrDigit(this.itemCodes.charAt(i1))) pre = false;
                if (found > 0) {
                    if (Character.isLetterOrDigit(this.itemCodes.charAt(found - 1))) pre = false;
                }
            }
            if (testThis.length() == 0) pre = false;
            if (!pre) {
                this.testResults = (this.testResults + ("Item code " + testThis + " not found \r\n"));
                this.itemCodes = (this.itemCodes + testThis + "\r\n");
            }
            if ((testThis == null) || (testThis.length() == 0)) {
                this.testResults = (this.testResults + ("Blank item code " + helpMsg + "\r\n"));
                pre = false;
            }
            if (!pre) {
                return isGoodQuotedItem(testThis, helpMsg);
            }
            return pre;
        }

        /**
         * Searches for the quoted code but records and appends the unquoted one. A later unquoted
         * check of the same code therefore succeeds.
         */
        public boolean isGoodQuotedItem(String testThis, String helpMsg) {
            boolean pre;
            int i1;
            int found;
            String quoted = "\"" + testThis + "\"";
            pre = false;
            i1 = 0;
            while ((!pre) && (i1 > -1)) {
                found = this.itemCodes.indexOf((quoted + "\r\n"), i1);
                if (found >= 0)
                    pre = true;
                else pre = false;

                i1 = quoted.length() + found;
                if (found < 0) break;
                if (this.itemCodes.length() > i1 && Character.isLetterOrDigit(this.itemCodes.charAt(i1))) pre = false;
                if (found > 0) {
                    if (Character.isLetterOrDigit(this.itemCodes.charAt(found - 1))) pre = false;
                }
            }
            if (testThis.length() == 0) pre = false;
            if (!pre) {
                this.testResults = (this.testResults + ("Item code " + testThis + " not found \r\n"));
                this.itemCodes = (this.itemCodes + testThis + "\r\n");
            }
            if ((testThis == null) || (testThis.length() == 0)) {
                this.testResults = (this.testResults + ("Blank item code " + helpMsg + "\r\n"));
                return false;
            }
            return pre;
        }

        /**
         * Hashtable rejects a null key, so a null glNumber throws NullPointerException instead of
         * being reported.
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
         * A null taxCode throws NullPointerException from the Hashtable lookup.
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
         * A null account throws NullPointerException from the Hashtable lookup.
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
         * Same routing and summarizing as exportSalesXML, but writes per-customer invoices instead
         * of receipts.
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
                    // Used only as a once flag: the status line is reported for the first
                    // transaction alone.
                    if (lastRowNumberWrittenToCSV == 0) {
                        String statusText = "preparing to import till " + transStoreId + " sequence " + seqno;
                        handleResult(statusText);
                        lastRowNumberWrittenToCSV = 1;
                    }

                    // Cash sales with no matching customer are pooled into the summary. Cash sales
                    // to a known customer and all other sales are written per transaction.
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
                // Counted after the cleanup, so it equals the Distribution elements emitted. Three
                // items and one tax give 4.
                int lines = numberOfSummaryItems + numberOfSummaryTaxes;

                // Always two decimals, no grouping, at least one integer digit: 1234.5 gives
                // "1234.50", 0.5 gives "0.50", -12.5 gives "-12.50".
                DecimalFormat deciformat = new DecimalFormat("######0.00");

                if (lines > 0) { //if we have at least one line to put into this file then do it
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
                // An exception does not clear success by itself. The caller gets whatever success
                // held when it was thrown.
                handleException(e);
            }

            return success;
        }

        /**
         * Builds the receipts XML and the tender journal for a batch of transactions. The builders
         * are placed in exportFiles under fixed "Pt..." keys. Returns false if any referenced code
         * fails a check.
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

                // Registered before they are filled, so the caller's map sees all later appends,
                // including partial output if an exception stops the export.
                exportFiles.put("PtCashSales", cashCustomerInvoices);
                exportFiles.put("PtCashJournal", cashCustomerInvoiceJournal); //for account Journals
                exportFiles.put("PtInvoiceSales", customerInvoices);
                exportFiles.put("PtNewItems", itemInvoices);
                exportFiles.put("PtNewCustomers", newCustomers);
                exportFiles.put("PtSingleInvoiceSales", singleInvoiceSales);

                SalesSummary salesSummary = new SalesSummary();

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

                // Falls back to the current date when the summary holds only tax lines or nothing.
                Date xmlDate = new Date();
                if (numberOfSummaryItems > 0) { // set the date in xml from first transaction in summary if present
                    xmlDate = ((ItemNode) salesSummary.items.get(0)).date.getTime();
                }

                if (lines > 0) { //if we have at least one line to put into this file then do it
                    cashSummaryXml = "" + "<PAW_Receipt xsi:type=\"paw:receipt\">\r\n<Deposit_Ticket_ID xsi:type=\"paw:id\"></Deposit_Ticket_ID>\r\n";

                    String customerCashSales = "CashSales";

                    String customerCode = "Customer_ID";

                    cashSummaryXml += "<" + customerCode + " xsi:type=\"paw:id\">" + customerCashSales + "</" + customerCode + ">\r\n";

                    // Pooled cash sales are posted to the fixed customer code "CashSales", which
                    // must exist when pretest is on.
                    if (!isGoodCustomer(customerCashSales, " on cash sales summary ")) {
                        success = false;
                    }

                    // Till and sequence of the last transaction in the batch, joined with no
                    // separator: till "T1" and sequence 42 give "T142".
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
                    cashSummaryXml += "<Number_of_Distributions>" + lines + "</Number_of_Distributions>\r\n";
                    cashSummaryXml += "<Distributions>\r\n";

                }

                for (i = 0; i < numberOfSummaryItems; i++) {
                    ItemNode item = (ItemNode) salesSummary.items.get(i);

                    boolean itemWithTax = item.taxable;

                    cashSummaryXml += "<Distribution>\r\n";
                    cashSummaryXml += "<InvoicePaid></InvoicePaid>\r\n";
                    cashSummaryXml += "<Quantity>" + item.quantity + "</Quantity>\r\n";

                    cashSummaryXml += "<Item_ID xsi:type=\"paw:id\">" + item.name + "</Item_ID>\r\n";
                    // The XML carries item.name, but the check uses item.code.
                    if (!isGoodItem(item.code, " in cash sales summary item line " + i)) {
                        success = false;
                    }

                    // serialNumber must be non-null; an empty string omits the element.
                    if (item.serialNumber.length() > 0) {
                        cashSummaryXml += "<Serial_Number>" + item.serialNumber + "</Serial_Number>\r\n";
                    }

                    cashSummaryXml += "<Description>" + item.description + "</Description>\r\n";

                    cashSummaryXml += "<GL_Account xsi:type=\"paw:id\">" + item.salesAccount + "</GL_Account>\r\n";

                    if (!isGoodGl(item.salesAccount, "Sales account for item " + item.name)) {
                        success = false;
                    }
                    // Sales are negated: a total of 12.5 is written as "-12.50".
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
                    // The tax code is checked against taxAuthorities, not taxCodes, and is written
                    // as the authority.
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

                // The closing tag is always written. Per-customer receipts appended during the
                // loop sit between the opening tag and this summary receipt.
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

                        // Each tender gives a pair of lines that nets to zero. A 50.00 tender
                        // posts "50.00" to its own account and "-50.00" to the summary account,
                        // both as line 2.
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
         * A customer with a non-empty accounting reference goes to existingCustomers; otherwise it
         * goes to newCustomers, flagged true. The customer must not be null.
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

    }

}
