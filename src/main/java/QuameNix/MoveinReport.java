/*
 * Turns the point-of-sale transactions in a date range into fixed-width text records for an
 * accounting import, and packs them into one zip archive. Callers run initialize to set the output
 * path, then setByReset or setByDates to set the range, then loadData to read accounts, the VAT
 * rate, resets and sorted transactions, and finally getReportHtml. getReportHtml turns each
 * transaction into JournalLine records in summaryLines. In summary mode it instead merges each run
 * of transactions with the same till and sequence, though gift-card and type-Y transactions are
 * always kept per invoice. The lines become movein.doc and the collected customers become
 * heshin.dat, each with a prm layout built by generatePrm from a field-width table, and
 * addFileToZip writes all four entries into movein.zip.
 */
package QuameNix;

import MilaRa.ReportObject;
import MilaRa.ServerCore;

import QuameNix.Controllers.ServerConfigurationController;

import QuasaLix.CompanySetupInfo;
import QuasaLix.Customer;
import QuasaLix.LineItem;
import QuasaLix.POSDataContainer;
import QuasaLix.Reset;
import QuasaLix.Tender;
import QuasaLix.TenderCode;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;
import QuasaLix.ValueAddedTax;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Instance state is filled step by step across calls: loadData sets the accounts, rate and data
 * lists that getReportHtml reads, so loadData must run first.
 */
public class MoveinReport implements ReportObject {
    private ServerCore core;
    private String reportFilename;
    private String reportsPath;
    private String vatGlAccount;
    private String tenderSummaryAccount;
    /**
     * Credit and debit account for transactions with no customer code, and the code of the
     * cash-customer record written last in heshin.dat; loadData may replace it with a module
     * parameter.
     */
    private String cashSalesAccount = "לקוחמזדמן";
    private Timestamp fromDate, thruDate;
    private POSDataContainer transactions;
    private POSDataContainer resets;
    /**
     * Six characters wide, matching the 6-wide date fields in toMoveInDatLine; the doc format
     * below is exactly 10 characters, matching the 10-wide date columns and prm entries 5 and 6.
     */
    private SimpleDateFormat dateFormatMovinDat = new SimpleDateFormat("ddMMyy");
    private SimpleDateFormat dateFormatMovinDoc = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Held as a fraction, such as a percent rate of 17 stored as 0.17; it stays 0 if no VAT code
     * matches in loadData.
     */
    private double vatRate;
    /**
     * Starts false and changes only when its module parameter is present.
     */
    private boolean summerizeCashSales;
    /**
     * Rebuilt on every getReportHtml call and filled only by addJournalLines, in the order the
     * lines are made.
     */
    private Vector<JournalLine> summaryLines;

    /**
     * Initialize
     * @param srvCore
     * @param sock
     * @param autoEmail
     */
    public void initialize(ServerCore srvCore, Socket sock, boolean autoEmail) {
        this.core = srvCore;
        ZenveRelWebServerNew server = (ZenveRelWebServerNew) srvCore.getWebServer();
        // FileOutputStream in addFileToZip opens this fixed name without append, so each run
        // replaces the previous archive.
        reportFilename = server.getReportPath() + server.getPathSeparator() + "movein.zip";
        reportsPath = server.getReportPath() + server.getPathSeparator();
    }

    /**
     * set dates by Reset
     * @param r
     */
    public void setByReset(Reset r) {
        // The reset's start and end become the transaction range passed on by loadData.
        fromDate = r.start;
        thruDate = r.end;
    }

    /**
     * set dates
     * @param fD
     * @param tD
     */
    public void setByDates(java.sql.Timestamp fD, java.sql.Timestamp tD) {
        fromDate = fD;
        thruDate = tD;
    }

    /**
     * load data
     */
    public void loadData() {
        // The company setup gives the default accounts; module parameters can override them below.
        CompanySetupInfo cs = core.getCompanySetup();

        tenderSummaryAccount = cs.tenderSummaryAcct;
        vatGlAccount = cs.vatGlAccount;

        // get vat and cash sales account from module parameters
        ServerConfigurationController sc = new ServerConfigurationController(null, this.core, null, "", null);
        // These values replace the company setup values read just above when the module
        // parameters are set.
        String param = sc.getModuleParam("Settings", "HashavshevetVatGlAccount");
        // A null or empty parameter keeps the company-setup value.
        if (param != null && !param.isEmpty())
            vatGlAccount = param;
        param = sc.getModuleParam("Settings", "HashavshevetCashCustomerAccount");
        if (param != null && !param.isEmpty())
            cashSalesAccount = param;
        param = sc.getModuleParam("Settings", "HashavshevetSummerizeCashSales");
        // Any present value other than "true", in any letter case, turns summary mode off.
        if (param != null)
            summerizeCashSales = param.equalsIgnoreCase("true");

        POSDataContainer vatCodes = core.getVatCodes();

        // Each VAT code is checked and the last one whose code matches sets the rate, converted
        // from percent: 17 becomes 0.17.
        for (int i = 0; i < vatCodes.size(); i++)  {
            ValueAddedTax vC = (ValueAddedTax)vatCodes.get(i);
            if (vC.code.equals("מעמ"))
                vatRate = vC.rate / 100.0;
        }

        // get all resets
        resets = core.getResets();

        // Only the date range is set on the options, so the range from setByReset or setByDates
        // decides which transactions are read.
        TransactionReportOptions transactionOptions = new TransactionReportOptions();
        transactionOptions.fromDate = fromDate;
        transactionOptions.thruDate = thruDate;

        // sort resets by start date
        resets.size();
        // Sorts resets by ascending start date; a reset with a null start compares equal to any
        // other.
        Collections.sort(resets, this.new SortResetByStartDate(false));

        // get all transactions
        transactions = core.getTransactionData(transactionOptions);
        // Sorting by till, then sequence, puts transactions of the same till and Z sequence next
        // to each other, which summary mode in getReportHtml needs to tell where a group ends.
        Collections.sort(transactions, this.new SortByTillSequence());
    }

    /**
     * Get report file name
     * @return
     */
    public String getReportFileName() {
        // Set by initialize; it is null before that call.
        return reportFilename;
    }

    /**
     * Build the report files and write them into the zip file
     * @return
     */
    public boolean getReportHtml() {
        // True means the zip was written; any exception, including a RuntimeException from
        // addFileToZip, is printed and gives false.
        boolean res;
        try {
            summaryLines = new Vector<JournalLine>();
            // These three maps add up the open summary group, keyed by tender code or by item
            // sales account.
            Hashtable<String, Double> tenderTotals =  new Hashtable<String, Double>();
            Hashtable<String, Double> exemptSales = new Hashtable<String, Double>();
            Hashtable<String, Double>  vatSales = new Hashtable<String, Double> ();
            POSDataContainer customers = new POSDataContainer();
            // Guards against adding the same customer twice, so each code gets one heshin.dat
            // record.
            Vector<String> customerCodes = new Vector<String>();
            int size = transactions.size();
            // loop through transactions
            String summaryTill = "";
            int summarySequence = 0;
            // Number of transactions in the open group, passed to addJournalLines as the invoice
            // reference of its lines.
            int count = 0;

            for (int i = 0; i <  size; i++) {
                // The rounded total is written back into the transaction; totals from -0.01 to
                // 0.01 are skipped, so 0.004 rounds to 0.00 and gets no lines.
                Transaction t = (Transaction) transactions.get(i);
                // round total to 2 fraction digits
                t.total = Double.valueOf(String.format(Locale.ROOT, "%.2f", t.total));

                // skip transactions without sequence or with a zero total
                if (t.sequence == 0 || (t.total <= 0.01 && t.total >= -0.01))
                    continue;
                // Per-invoice mode: each transaction gets its own lines, credited to its customer
                // code or to the cash account.
                if (summerizeCashSales == false) {
                    // if the transaction has a customer - we need a credit
                    // customer (heshin) line
                    if (t.customerCode != null && !t.customerCode.isEmpty()) {
                        // A code with no customer record still gets journal lines but no
                        // heshin.dat record.
                        Customer customer = core.getCustomerByCode(t.customerCode);
                        if (customer != null && !customerCodes.contains(t.customerCode)) {
                            customerCodes.add(t.customerCode);
                            customers.add(customer);
                        }
                    }
                    addCustomerJournalLines(t);
                }
                else {
                    // A new sequence or till closes the open group. With (till 1, seq 5), (1, 5),
                    // (1, 6), the seq-5 group is flushed with count 2 when seq 6 arrives.
                    if (summarySequence != 0 && (summarySequence != t.sequence || !summaryTill.equals(t.till) )) {
                        // end of a summary
                        addJournalLines(vatSales, exemptSales, tenderTotals, summarySequence, summaryTill, count, this.cashSalesAccount, "");
                        // Cleared only after addJournalLines has copied the sums into JournalLine
                        // objects, so the next group starts from zero.
                        exemptSales.clear();
                        vatSales.clear();
                        tenderTotals.clear();
                        count = 0;
                    }
                    // Counted before the gift-card check, so gift-card and type-Y transactions
                    // also raise the group's count.
                    count++;
                    // This first pass reads every tender, voided ones included, to decide whether
                    // the transaction is summarized.
                    boolean specialTransaction = false, giftCard = false;
                    int tendersSize = t.tendering.size();
                    for (int j = 0; j < tendersSize; j++) {
                        Tender tender = (Tender) t.tendering.get(j);
                        TenderCode tenderCode = core.getTenderCode(tender.code);
                        if (tenderCode.tenderType.equals("A"))
                            giftCard = true;
                        else if (tenderCode.tenderType.equals("Y"))
                            specialTransaction = true;
                    }

                    // do not summerize gift card sales
                    if (giftCard || specialTransaction){
                        // Such transactions go out per invoice, as in the other mode, and the
                        // continue leaves the open group's key unchanged.
                        addCustomerJournalLines(t);
                        Customer customer = (t.customerCode != null && !t.customerCode.isEmpty()) ? core.getCustomerByCode(t.customerCode) : null;
                        if (customer != null && !customerCodes.contains(t.customerCode)) {
                            customerCodes.add(t.customerCode);
                            customers.add(customer);
                        }
                        continue;
                    }

                    // Second pass: only non-voided tenders are added up, per tender code.
                    for (int j = 0; j < tendersSize; j++) {
                        Tender tender = (Tender) t.tendering.get(j);
                        TenderCode tenderCode = core.getTenderCode(tender.code);
                        // skip voided tenders
                        if (tender.status.equals("V") || tenderCode.tenderType.equals("A") || tenderCode.tenderType.equals("Y"))
                            continue;

                        // Adds to the code's running sum, so two cash tenders of 30 and 20 give
                        // 50.
                        if (tenderTotals.get(tender.code) != null) {
                            double oldAmount = tenderTotals.get(tender.code);
                            tenderTotals.put(tender.code, oldAmount + tender.amount);
                        } else
                            tenderTotals.put(tender.code, tender.amount);
                    }

                    // calculate totals for exempted sales and vat sales
                    int lineItemsSize = t.lineItems.size();
                    // The vatGross of each non-voided item goes to its item's sales account, split
                    // by tax code; items with any other tax code add nothing.
                    for (int j = 0; j < lineItemsSize; j++) {
                        LineItem lineItem = (LineItem) t.lineItems.get(j);
                        if (lineItem.status.equals("V"))
                            continue;
                        // we add vat only for vat sales
                        double vatSale = lineItem.vatGross;
                        String account = core.getItemByCode(lineItem.itemId).salesAccount;
                        if (lineItem.taxCode.equals("מעמ")) {
                            if (vatSales.get(account) != null) {
                                double oldAmount = vatSales.get(account);
                                vatSales.put(account, vatSale + oldAmount);
                            } else
                                vatSales.put(account, vatSale);
                        } else if (lineItem.taxCode.equals("פטור")) {
                            if (exemptSales.get(account) != null) {
                                double oldAmount = exemptSales.get(account);
                                exemptSales.put(account, vatSale + oldAmount);
                            } else
                                exemptSales.put(account, vatSale);
                        }
                    }
                    // The group key is set only after this transaction's amounts are added, so the
                    // next transaction can be compared against it.
                    summarySequence = t.sequence;
                    summaryTill = t.till;
                }
            }
            // heshbonit mass summary
            if (summerizeCashSales)
                addJournalLines(vatSales, exemptSales, tenderTotals, summarySequence, summaryTill, count, this.cashSalesAccount, "");
            // Maps zip entry names to their text content.
            Hashtable<String, String> fileContent = new Hashtable<String, String>();
            StringBuilder builder = new StringBuilder();
            // One movein.doc line for each JournalLine, in the order they were made.
            for (int i = 0; i < summaryLines.size(); i++)
                builder.append(summaryLines.get(i).toMoveInDocLine());
            fileContent.put("movein.doc", builder.toString());
            // The prm entry gives the column positions of the movein.doc records.
            fileContent.put("movein.prm", this.generatePrm(getMovinPrmRecordsLen()));
            // The builder is reused for heshin.dat.
            builder.setLength(0);
            // generate fields data for heshin
            for (int i = 0; i < customers.size(); i++)
                builder.append(toHeshInDatLine((Customer) customers.get(i)));
            // The cash-customer record is always the last line. Each customer record is added
            // once per customer code.
            fileContent.put("heshin.dat", builder.append(this.getCashCustomerLine()).toString());
            // Column positions for heshin.dat, built from the widths toHeshInDatLine writes.
            fileContent.put("heshin.prm", generatePrm(this.getHeshinPrmRecordsLen()));
            // Failures here come back as RuntimeException and are caught below, making the result
            // false.
            addFileToZip(fileContent);
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
            res = false;
        }
        return res;
    }

    /**
     * Add journal line per invoice
     * @param t
     */
    private void addCustomerJournalLines(Transaction t) {
        // Fresh maps for each transaction, so nothing carries over between invoices.
        Hashtable<String, Double> tenderTotals = new Hashtable<String, Double>();
        Hashtable<String, Double> vatSales = new Hashtable<String, Double>();
        Hashtable<String, Double> exemptSales = new Hashtable<String, Double>();
        int tendersSize = t.tendering.size();
        String customerCode = t.customerCode;
        if (customerCode == null || customerCode.isEmpty())
            customerCode = this.cashSalesAccount;
        // Ends up as the last non-voided tender of type A or Y, or empty if there is none.
        String tenderType = "";
        for (int j = 0; j < tendersSize; j++) {
            Tender tender = (Tender) t.tendering.get(j);
            TenderCode tenderCode = core.getTenderCode(tender.code);
            // skip voided tenders
            if (tender.status.equals("V"))
                continue;
            // Tenders of type A and Y are not added to the tender totals, so they get no tender
            // lines.
            if (tenderCode.tenderType.equals("A") || tenderCode.tenderType.equals("Y")) {
                tenderType = tenderCode.tenderType;
                continue;
            }
            if (tenderTotals.get(tender.code) != null) {
                double oldAmount = tenderTotals.get(tender.code);
                tenderTotals.put(tender.code, oldAmount + tender.amount);
            } else
                tenderTotals.put(tender.code, tender.amount);
        }
        int lineItemsSize = t.lineItems.size();
        for (int j = 0; j < lineItemsSize; j++) {
            LineItem lineItem = (LineItem) t.lineItems.get(j);
            if (lineItem.status.equals("V"))
                continue;
            // we add vat only for vat sales
            double vatSale = lineItem.vatGross;
            String account = core.getItemByCode(lineItem.itemId).salesAccount;
            if (lineItem.taxCode.equals("מעמ")) {
                if (vatSales.get(account) != null) {
                    double oldAmount = vatSales.get(account);
                    vatSales.put(account, vatSale + oldAmount);
                } else
                    vatSales.put(account, vatSale);
            } else if (lineItem.taxCode.equals("פטור")) {
                if (exemptSales.get(account) != null) {
                    double oldAmount = exemptSales.get(account);
                    exemptSales.put(account, vatSale + oldAmount);
                } else
                    exemptSales.put(account, vatSale);
            }
        }
        // The transaction's invoice number becomes reference1 of every line made for it.
        addJournalLines(vatSales, exemptSales, tenderTotals, t.sequence, t.till, t.invoice, customerCode, tenderType);
    }

    /**
     * Add journal lines for sales and tenders
     * @param vatSales
     * @param exemptSales
     * @param tenderTotals
     * @param zSequence
     * @param tillNumber
     * @param invoice
     * @param customerCode
     * @param tenderType
     */
    private void addJournalLines(Hashtable<String, Double> vatSales, Hashtable<String, Double>  exemptSales,
                                 Hashtable<String, Double>  tenderTotals, int zSequence, String tillNumber,
                                 long invoice, String customerCode, String tenderType) {
        double vatRate = this.vatRate;
        // loop through vat sales and add a credit journal line and a vat line for each
        Iterator<String> iter = vatSales.keySet().iterator();
        while (iter.hasNext()) {
            String account = iter.next();
            double amount = vatSales.get(account);

            // The gross amount includes VAT and is split by the rate. Amount 117 at 0.17 gives a
            // debit of 100 to the sales account and 17 to the VAT account, against a credit of 117
            // to the customer.
            JournalLine j = this.new JournalLine();
            j.reference1 = invoice;
            // The reset for this till and Z sequence gives the date used for both the reference
            // date and the entry date.
            Reset rs = core.getReset(tillNumber, zSequence);
            j.reference1Date = rs.start;
            j.reference2 = zSequence;
            j.dateEntered = rs.start;
            j.details = "הכ.חייבות ";
            // Details are, for example, the VAT label followed by " Z12 3" for sequence 12 on till
            // 3.
            j.details += " Z" + zSequence + " " + tillNumber;
            j.debitAccount1 = account;
            j.debitAccount2  = vatGlAccount;
            j.debitTotal1 = amount / ( vatRate + 1);
            j.debitTotal2 = j.debitTotal1 * vatRate;
            j.creditAccount1 = customerCode;
            j.creditTotal1 = amount;
            summaryLines.add(j);
        }

        // loop through exempted sales and add a credit journal line for each
        iter = exemptSales.keySet().iterator();
        while (iter.hasNext()) {
            String account = iter.next();
            double amount = exemptSales.get(account);

            JournalLine j = this.new JournalLine();
            j.reference1 = invoice;
            Reset rs = core.getReset(tillNumber, zSequence);
            j.reference1Date = rs.start;
            j.reference2 = zSequence;
            j.dateEntered = rs.start;
            j.details = "הכ. פטורות";
            j.details += " Z" + zSequence + " " + tillNumber;
            j.debitAccount1 = account;
            // Exempt sales need no VAT split, so one debit equals the credit.
            j.debitTotal1 = amount;
            j.creditAccount1 = customerCode;
            j.creditTotal1 = amount;
            summaryLines.add(j);
        }

        // loop through tenders and add credit a debit line for each
        iter = tenderTotals.keySet().iterator();
        while (iter.hasNext()) {
            String tender = iter.next();
            double amount = tenderTotals.get(tender);
            // get tender code from db
            TenderCode tenderCode = core.getTenderCode(tender);

            JournalLine j = this.new JournalLine();
            j.moveType = "";
            j.reference1 = invoice;
            Reset rs = core.getReset(tillNumber, zSequence);
            j.reference1Date = rs.start;
            j.reference2 = zSequence;
            j.dateEntered = rs.start;
            // details starts as an empty string from its field initializer, so this append begins
            // the text.
            j.details += "Z" + zSequence + " " + tillNumber + " ";
            j.details += tenderCode.description;
            // Reversed sides from the sales lines: the customer is debited and the tender's ledger
            // account credited, so the customer's credit from sales and debit from tenders offset
            // each other.
            j.debitAccount1 = customerCode;
            j.debitTotal1 = amount;
            j.creditAccount1 = tenderCode.glAccount;
            j.creditTotal1 = amount;
            summaryLines.add(j);
        }
    }

    /**
     * One accounting move with two credit and two debit account slots; fields that are not set
     * stay empty strings or zero, so unused slots print blank or as zero.
     */
    class JournalLine
    {
        String moveType = "";
        long reference1;
        Timestamp reference1Date;
        int reference2;
        String currencyCode = "";
        String pricingCode = "";
        Timestamp dateEntered;
        String details = "";
        String creditAccount1, creditAccount2 = "", debitAccount1,
               debitAccount2 = "", reference3Date = "", reference3 = "", quantity = "", file = "",
               moreDetails = "", moreDetails2 = "", branch = "", taxId = "";
        double creditTotal1, creditTotal2, debitTotal1,
               debitTotal2, foreignCurrencydebitTotal1,foreignCurrencydebitTotal2, foreignCurrencyCreditTotal1, foreignCurrencycreditTotal2;

        /**
         * The 6-character date fields use ddMMyy; details longer than 22 characters are cut to 21
         * and spaces become underscores. The %-Ns formats pad but do not cut, so a longer value
         * widens the line.
         */
        String toMoveInDatLine() {
            String line = "";

            line += String.format("%1$-3s", this.moveType);
            line += String.format("%1$-5s", this.reference1);
            line += String.format("%1$-6s", dateFormatMovinDat.format(this.reference1Date));
            line += String.format("%1$-5s", this.reference2);
            line += String.format("%1$-6s", dateFormatMovinDat.format(this.dateEntered));
            line += String.format("%1$-3s", "$");	// currency code
            if (details.length() > 22)
                details = details.substring(0, 21);
            line += String.format("%1$-22s", details.replaceAll(" ", "_"));
            line += String.format("%1$-8s", limitStringLength(this.creditAccount1, 8));
            line += String.format("%1$-8s", limitStringLength(this.creditAccount2, 8));
            line += String.format("%1$-8s", limitStringLength(this.debitAccount1, 8));
            line += String.format("%1$-8s", limitStringLength(this.debitAccount2, 8));
            line += String.format("%1$-12s", String.format("%.3f", creditTotal1));
            line += String.format("%1$-12s", String.format("%.3f", creditTotal2));
            line += String.format("%1$-12s", String.format("%.3f", debitTotal1));
            line += String.format("%1$-12s", String.format("%.3f", debitTotal2));
            // The double literal is formatted with %s and prints as "0.0".
            line += String.format("%1$-12s", 0.000);
            line += String.format("%1$-12s", 0.000);
            line += String.format("%1$-12s", 0.000);
            line += String.format("%1$-12s", 0.000);
            line += "\r\n";
            return line;
        }

        /**
         * The column widths match getMovinPrmRecordsLen entries 2 to 6 and 9 to 17: 3, 9, 9, 10,
         * 10, 50, four of 15 and four of 12, which is 199 characters before CRLF.
         */
        String toMoveInDocLine() {
            String line = "";

            line += String.format("%1$-3s", this.moveType);
            line += String.format("%1$-9s", this.reference1);
            line += String.format("%1$-9s", this.reference2);
            // dd/MM/yyyy is always 10 characters, filling its column exactly.
            line += String.format("%1$-10s", dateFormatMovinDoc.format(this.reference1Date));
            line += String.format("%1$-10s", dateFormatMovinDoc.format(this.dateEntered));
            line += String.format("%1$-50s", limitStringLength(this.details, 50));
            line += String.format("%1$-15s", limitStringLength(this.creditAccount1, 15));
            line += String.format("%1$-15s", limitStringLength(this.creditAccount2, 15));
            line += String.format("%1$-15s", limitStringLength(this.debitAccount1, 15));
            line += String.format("%1$-15s", limitStringLength(this.debitAccount2, 15));
            line += String.format("%1$-12s", String.format("%.2f", creditTotal1));
            line += String.format("%1$-12s", String.format("%.2f", creditTotal2));
            line += String.format("%1$-12s", String.format("%.2f", debitTotal1));
            line += String.format("%1$-12s", String.format("%.2f", debitTotal2));
            line += "\r\n";

            return line;
        }
    }

    /**
     * add cash customer record
     * @return
     */
    String getCashCustomerLine() {
        // Only code and first name are set; toHeshInDatLine reads address2 and taxCode, so the
        // other fields depend on Customer's defaults being non-null.
        Customer customer = new Customer();
        customer.code = cashSalesAccount;
        customer.first = "לקוח מזדמן";
        return toHeshInDatLine(customer);
    }

    /**
     * Format a customer for heshin.dat
     * @param customer
     * @return
     */
    String toHeshInDatLine(Customer customer) {
        // Record width is 357 characters plus CRLF.
        String line = "";

        // heshin.prm column positions are computed from getHeshinPrmRecordsLen, so a width change
        // here needs the matching entry there. Each text is cut to its width.
        line += String.format("%1$-15s", limitStringLength(customer.code, 15));
        // The join is trimmed, so a customer with an empty last name gets no trailing space.
        line += String.format("%1$-50s", limitStringLength((customer.first + ' ' + customer.last).trim(), 50));
        line += String.format("%1$-30s", limitStringLength(customer.phone, 30));
        String address = customer.address1;
        // address2 is added after a comma only when it is non-empty.
        if (!customer.address2.isEmpty())
            address += ", " + customer.address2;
        line += String.format("%1$-50s", limitStringLength(address.trim(), 50));
        line += String.format("%1$-20s", limitStringLength(customer.city, 20));
        line += String.format("%1$-5s", limitStringLength(customer.zip, 5));
        line += String.format("%1$-50s", limitStringLength(customer.note, 50));
        line += String.format("%1$-12s", String.format("%.3f", customer.creditLimit));
        line += String.format("%1$-12s", String.format("%.3f", customer.balance));
        // The discount is held as a percent, as the customer's discount item price times 100, so 5
        // percent is written as "5.000".
        line += String.format("%1$-12s", String.format("%.3f", customer.discountPercent));
        line += String.format("%1$-50s", limitStringLength(customer.email, 50));
        line += String.format("%1$-30s", limitStringLength(customer.fax, 30));
        line += String.format("%1$-20s", limitStringLength(customer.state, 20));
        // A one-character flag: "1" when the customer's tax code equals the VAT code, otherwise
        // "0".
        line += String.format("%1$-1s", customer.taxCode.equals("מעמ") ? "1" : "0");
        line += "\r\n"; //carriage return line feed

        return line;
    }

    /**
     * Get dir content for prm file
     * @param fieldLens
     * @return
     */
    String generatePrm(int[] fieldLens) {
        // Entries 0 and 1 are never read. For the movein widths the lines run "1 3", "4 12", "13
        // 21", "22 31", "32 41", then "0 0" twice, then "42 91" and so on up to "188 199", with "0
        // 0" for indexes 18 to 34.
        String prmContent = "";
        int start = 1;
        // for every used field add a line to prm from start to start + len
        for (int i = 2; i < fieldLens.length; i++) {
            if (fieldLens[i] != 0) {
                prmContent += ((Integer) start).toString();
                int end = start + (fieldLens[i] - 1);
                prmContent += ' ' + ((Integer) end).toString() + "\r\n";
                start = end + 1;
            } else {
                prmContent += "0 0\r\n";
            }
        }

        // After the loop, start is one past the last column; ++start adds one more, so the header
        // is the record length plus the 2 CRLF bytes: 199 gives "201" and 357 gives "359".
        prmContent = ((Integer) (++start)).toString() + "\r\n" + prmContent;
        return prmContent;
    }

    /**
     * Get field lengths for heshin.dat
     * @return
     */
    int[] getHeshinPrmRecordsLen() {
        // The 70 slots produce 68 prm lines. Only the indexes set below get positions; every other
        // index emits "0 0". The indexes set mirror the columns of toHeshInDatLine, in its order.
        int[] prmLines = new int[70];
        // These widths add up to 357, matching the record toHeshInDatLine writes.
        prmLines[2] = 15;
        prmLines[3] = 50;
        prmLines[6] = 30;
        prmLines[7] = 50;
        prmLines[9] = 20;
        prmLines[10] = 5;
        prmLines[13] = 50;
        prmLines[20] = 12;
        prmLines[22] = 12;
        prmLines[24] = 12;
        prmLines[25] = 50;
        prmLines[26] = 30;
        prmLines[27] = 20;
        prmLines[28] = 1;

        return prmLines;
    }

    /**
     * Get field lengths for movein.doc
     * @return
     */
    int[] getMovinPrmRecordsLen() {
        // 35 slots give 33 position lines after the header.
        int[] prmLines = new int[35];
        prmLines[2] = 3;
        prmLines[3] = 9;
        prmLines[4] = 9;
        prmLines[5] = 10;
        prmLines[6] = 10;
        // Zero widths emit "0 0" lines for two fields that toMoveInDocLine does not write.
        prmLines[7] = 0;
        prmLines[8] = 0;
        prmLines[9] = 50;
        prmLines[10] = 15;
        prmLines[11] = 15;
        prmLines[12] = 15;
        prmLines[13] = 15;
        // we may get 12345678909.000 so read 12 chars
        prmLines[14] = 12;
        prmLines[15] = 12;
        prmLines[16] = 12;
        prmLines[17] = 12;

        return prmLines;
    }

    /**
     * Make sure we don't have a string length > maxLen
     * @param str
     * @param maxLen
     * @return
     */
    String limitStringLength(String str, int maxLen) {
        // A null string throws NullPointerException here, which getReportHtml turns into a false
        // result.
        if (str.length() > maxLen)
            str = str.substring(0, maxLen);
        return str;
    }

    /**
     * Add file to zip
     * @param fileContent
     */
    public void addFileToZip(Hashtable<String, String> fileContent) {
        // One zip entry is made per map key, named by the key; Hashtable enumeration order decides
        // the entry order.
        ZipOutputStream output = null;
        try {
            File newZip = new File(reportFilename);
            output = new ZipOutputStream(new FileOutputStream(newZip));

            Enumeration<String> e = fileContent.keys();
            while (e.hasMoreElements()) {
                String key = e.nextElement();
                String data = fileContent.get(key);
                // create a new entry for this file and then write the byte array
                output.putNextEntry(new ZipEntry(key));
                // ISO8859_8 is Java's Latin/Hebrew charset; characters outside it are replaced by
                // the encoder's default replacement byte.
                byte[] dataBytes = data.getBytes("ISO8859_8");
                output.write(dataBytes, 0, dataBytes.length);
            }
            // complete the entry
            output.closeEntry();
        } catch (FileNotFoundException e) {
            // Checked I/O errors are wrapped so the caller's catch of Exception can report
            // failure.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                // The stream is closed whether or not writing succeeded; a failure while closing
                // is ignored.
                output.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Write a file with no append option (overwrite)
     * @param filePath Path of the file to write
     * @param fileContent file content as string
     */
    public void writeFileNoAppend(String filePath, String fileContent) {
        // Opens with append false, so an existing file is truncated; IOException is swallowed, so
        // the caller can't tell a failed write from a good one.
        Writer out = null;
        try {
            out = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(filePath, false), "ISO8859_8"));
            out.write(fileContent);
            out.close();
        } catch (IOException ex) {
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {}
        }
    }

    /**
     * Untyped Comparator, so it must only be used on lists that hold Reset objects.
     */
    class SortResetByStartDate implements Comparator {
        private boolean descending;

        public SortResetByStartDate(boolean descending) {
            this.descending = descending;
        }

        public int compare(Object o1, Object o2) {
            Reset a = (Reset)o1;
            Reset b = (Reset)o2;

            if (a.start == null || b.start == null)
                return 0;
            // Descending order swaps the operands; with a null start either way the pair counts as
            // equal.
            if (this.descending)
                return b.start.compareTo(a.start);
            return a.start.compareTo(b.start);
        }
    }

    class SortByTillSequence implements Comparator {
        public SortByTillSequence() {
        }

        public int compare(Object o1, Object o2) {
            Transaction a = (Transaction)o1;
            Transaction b = (Transaction)o2;

            // Tills are compared as strings, so "10" sorts before "9"; the grouping only needs
            // equal tills to end up next to each other.
            int retCode = a.till.compareTo(b.till);
            if (retCode != 0)
                return retCode;
            // Sequences are compared numerically, so within one till 9 comes before 10.
            if (a.sequence > b.sequence)
                return 1;
            else if (a.sequence < b.sequence)
                return -1;
            else
                return 0;
        }
    }
}
