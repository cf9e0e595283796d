/*
 * Builds a transactions-by-customer report from a template, either streaming HTML to a client
 * socket or appending XML to a report file. A caller runs initialize, picks a range with
 * setByReset or setByDates, optionally sets a customer code, then calls loadData, which fetches
 * and sorts transactions through ServerCore, and finally getReportHtml. getReportHtml splits the
 * template into header, customer, transaction, line item, tendering, taxes and footer blocks and
 * fills their data tags. It emits the header, then one customer block per run of consecutive
 * transactions sharing a customer code, then the footer. Running taxable, non-taxable and tax sums
 * are kept per transaction, per customer and for the whole report.
 */
package QuameNix;

import MilaRa.CustomerReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.LineItem;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.Taxes;
import QuasaLix.Tender;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

/**
 * One instance holds the chosen range, the loaded transactions and the output target, so the
 * setters and loadData must run before getReportHtml on the same object.
 */
public class TransactionsByCustomer implements CustomerReportObject
{
    /**
     * Base name shared by the template (".tml" when exporting, ".tmpl" otherwise) and the output
     * file (".xml" or ".html" under the web server's report path).
     */
    static final String template = "transactions_by_customer";

    /**
     * Set only by initialize; loadData and getReportHtml dereference it, so initialize must come
     * first.
     */
    ServerCore core = null;
    Socket socket = null;
    /**
     * Filled by loadData; when null the header's company tags are replaced with empty strings
     * instead of company data.
     */
    ReceiptPrintSetup companyInfo = null;

    /**
     * Transaction objects returned by core for the options built in loadData, then sorted; null or
     * empty makes getReportHtml return false before any output.
     */
    Vector transactions = null;
    /**
     * Decides only how the header's Range tag is worded; loadData passes the dates and the reset
     * to the query whichever mode is set.
     */
    boolean byReset = false; // false = by start and end date; tru = by reset
    Timestamp fromDate = null;
    Timestamp thruDate = null;
    Reset reset = null;
    /**
     * Raw template text loaded by getReportHtml; a null result makes it return false before the
     * file name is set.
     */
    String html = "";
    /**
     * True sends every block to reportFileName through writeFileAppend; false sends them to socket
     * through sendHtmlResponse.
     */
    boolean export = false;
    /**
     * Stays empty until getReportHtml has found both transactions and a template, so callers
     * should read it only after a true return.
     */
    String reportFileName = "";
    String customerCode = "";

    /**
     * Must run before loadData, because loadData and getReportHtml both call methods on core.
     */
    public void initialize(ServerCore serverCore, Socket clientSocket, boolean exportReport)
    {
        core = serverCore;
        socket = clientSocket;
        export = exportReport;
    }

    public String getReportFileName()
    {
        return reportFileName;
    }

    /**
     * Leaves fromDate and thruDate as they were; the Range header then reads reset.till and
     * reset.sequence, so r must be non-null while byReset is true.
     */
    public void setByReset(Reset r)
    {
        reset = r;
        byReset = true;
    }

    /**
     * Leaves reset as it was; with byReset false the Range header formats both timestamps, so both
     * should be set.
     */
    public void setByDates(Timestamp from, Timestamp thru)
    {
        fromDate = from;
        thruDate = thru;
        byReset = false;
    }

    public void setCustomerCode(String c)
    {
        customerCode = c;
    }

    /**
     * Copies all four criteria into the options regardless of byReset, fetches the matching
     * transactions and sorts them with TransactionsCustomerCompare; getReportHtml groups only
     * consecutive transactions, so this order must keep each customer's transactions together.
     */
    public void loadData()
    {
        // get company information
        companyInfo = core.getReceiptPrintSetup();

        // get transactions and sort them
        TransactionReportOptions o = new TransactionReportOptions();
        o.fromDate = fromDate;
        o.thruDate = thruDate;
        o.reset = reset;
        o.customerCode = customerCode;
        transactions = core.getTransactionData(o);
        if (transactions == null || transactions.isEmpty())
                return; // raise no exception... this is ok

        // Runs only on a non-null, non-empty vector; an empty result leaves transactions as
        // returned, and getReportHtml then reports false.
        Collections.sort(transactions, new TransactionsCustomerCompare());
    }

    /**
     * Returns false with nothing sent when there are no transactions or no template; otherwise
     * writes header, customer blocks and footer in that order and returns true.
     */
    public boolean getReportHtml()
    {
        if (transactions == null || transactions.isEmpty())
            return false; // raise no exction... this is ok

        // get report base html
        if(export)
            html = core.getWebServer().getTemplateHtml(template + ".tml");
        else
            html = core.getWebServer().getTemplateHtml(template + ".tmpl");

        // A missing template stops the report here, before reportFileName is set or the file is
        // touched.
        if (html == null)
            return false;

        // setup file name
        if(export)
            reportFileName = core.getWebServer().getReportPath() + template + ".xml";
        else
            reportFileName = core.getWebServer().getReportPath() + template + ".html";

        // delete report file here
        try {
            // Later blocks are added with writeFileAppend, so the file is first written with an
            // empty string; a failure is passed to core.raiseException and rendering goes on.
            Utility.writeXml(reportFileName, "");
        } catch (IOException ex) {
            core.raiseException(ex);
        }

        // get header block
        String headerBlock = Utility.getDataBlockContents("HeaderBlock", html);

        // get footer block
        String footerBlock = Utility.getDataBlockContents("FooterBlock", html);

        // get customer block
        String customerBlock = Utility.getDataBlockContents("CustomerBlock", html);

        // header block replacements
        // replace report styles block
        if(export)
            headerBlock =
                Utility.replaceDataTag(
                        headerBlock,
                        "ReportStylesBlock",
                        core.getWebServer().getReportStylesXml());

        // replace date
        headerBlock =
            Utility.replaceDataTag(
                headerBlock,
                "DateRun",
                new SimpleDateFormat(core.getWebServer().getDateFormat()).format(new Date()));

        // replace report date range
        SimpleDateFormat sdf = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
        // Example: with byReset true, till "T1" and sequence 4 give "For Till T1 Sequence 4";
        // otherwise both dates are formatted with the web server's date-time pattern.
        headerBlock = Utility.replaceDataTag(headerBlock,
                "Range",
                byReset ?
                    "For Till " + encodeText(reset.till) + " Sequence " + reset.sequence :
                    "From " + sdf.format(fromDate) + " Through " + sdf.format(thruDate));

        // customer block replacements
        // check country for transaction block format
        String transactionBlockContents = null;
        // Country picks the transaction layout: "UK" uses TransactionBlockUK, "CA" or "CF" use
        // TransactionBlockCA, and any other value keeps TransactionBlock; comparisons ignore case.
        String country = core.getCountry();
        // Read first as the default, then overwritten only when a country test below matches, so
        // exactly one layout ends up in transactionBlockContents.
        transactionBlockContents = Utility.getDataBlockContents("TransactionBlock", customerBlock);
        if(country.compareToIgnoreCase("UK") == 0)
            transactionBlockContents = Utility.getDataBlockContents("TransactionBlockUK", customerBlock);
        if(country.compareToIgnoreCase("CA") == 0 ||
           country.compareToIgnoreCase("CF") == 0)
            transactionBlockContents = Utility.getDataBlockContents("TransactionBlockCA", customerBlock);

        // remove country blocks
        customerBlock = Utility.replaceBlock(customerBlock, "TransactionBlockUK", "");
        // With the line above, strips both country variants from the customer block, so only the
        // TransactionBlock region is left to be filled with rendered transactions.
        customerBlock = Utility.replaceBlock(customerBlock, "TransactionBlockCA", "");

        // get line items block
        String lineItemsBlock = Utility.getDataBlockContents("LineItemsBlock", transactionBlockContents);

        // get tendering block
        String tenderingBlock = Utility.getDataBlockContents("TenderingBlock", transactionBlockContents);

        // get taxes block
        String taxesBlock = Utility.getDataBlockContents("TaxesBlock", transactionBlockContents);

        // get date format
        String dateFormat = Utility.getDataBlockContents("DateFormat", footerBlock);
        // Each formatting setting lives in a footer block: its text is read, then the block is
        // removed so the setting never appears in the footer output. The same pattern repeats for
        // the following settings.
        footerBlock = Utility.replaceBlock(footerBlock, "DateFormat", "");

        // get currency format
        String currencyFormat = Utility.getDataBlockContents("CurrencyFormat", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "CurrencyFormat", "");

        // get price format
        String priceFormat = Utility.getDataBlockContents("PriceFormat", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "PriceFormat", "");

        // get quantity format
        String quantityFormat = Utility.getDataBlockContents("QuantityFormat", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "QuantityFormat", "");

        // get taxable text
        String taxableText = Utility.getDataBlockContents("TaxableText", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "TaxableText", "");

        // get nontaxable text
        String notTaxableText = Utility.getDataBlockContents("NontaxableText", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "NontaxableText", "");
        
        // get negative text color
        String negativeColor = Utility.getDataBlockContents("NegativeColor", footerBlock);
        // The four color blocks hold text that is placed into the QuantityColor, PriceColor,
        // ExtentionColor and TransactionColor tags below.
        footerBlock = Utility.replaceBlock(footerBlock, "NegativeColor", "");
        
        // get discount color
        String discountColor = Utility.getDataBlockContents("DiscountColor", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "DiscountColor", "");
        
        // get positive color
        String positiveColor = Utility.getDataBlockContents("PositiveColor", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "PositiveColor", "");
        
        // get increase color
        String increaseColor = Utility.getDataBlockContents("IncreaseColor", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "IncreaseColor", "");

         // company replacements
        if (companyInfo != null)
        {
            // Every company value is HTML/XML-escaped by encodeText before substitution, e.g. "A&B
            // Ltd" becomes "A&amp;B Ltd".
            headerBlock =
                Utility.replaceDataTag(
                headerBlock,
                "CompanyName",
                encodeText(companyInfo.companyName));

            headerBlock =
                Utility.replaceDataTag(
                headerBlock,
                "CompanyAddress1",
                encodeText(companyInfo.companyAddress1));

            headerBlock =
                Utility.replaceDataTag(
                headerBlock,
                "CompanyAddress2",
                encodeText(companyInfo.companyAddress2));

            headerBlock =
                Utility.replaceDataTag(
                headerBlock,
                "CompanyCity",
                encodeText(companyInfo.companyCity));

            headerBlock =
                Utility.replaceDataTag(
                headerBlock,
                "CompanyState",
                encodeText(companyInfo.companyState));

            headerBlock =
                Utility.replaceDataTag(
                headerBlock,
                "CompanyZip",
                encodeText(companyInfo.companyZip));
        }
        else
        {
            // Without receipt setup data the company tags are still replaced, with empty strings,
            // so no raw tag reaches the client.
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyName", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress1", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress2", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyCity", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyState", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyZip", "");
        }

        // output to client
        if(!export)
            core.getWebServer().sendHtmlResponse(
                    socket,
                    headerBlock,
                    true,
                    false);
        else
            core.getWebServer().writeFileAppend(reportFileName, headerBlock);

        // create date, currency and quantity format objects
        SimpleDateFormat df = new SimpleDateFormat(dateFormat);
        // Patterns come from the footer's format blocks; a malformed pattern makes these
        // constructors throw IllegalArgumentException after the header has already been output.
        DecimalFormat cf = new DecimalFormat(currencyFormat);
        DecimalFormat qf = new DecimalFormat(quantityFormat);
        DecimalFormat pf = new DecimalFormat(priceFormat);
        StringBuilder buffer = new StringBuilder();

        // Initialize current customer code to first customer code
        // in list and the customer company name
        int size = transactions.size();
        // Empty until the first transaction that has a customer code; that transaction sets it, so
        // the change test is false for it.
        String currentCustomerCode = "";
        // Null until the end of the first processed iteration, which sets it from the
        // transaction's companyName.
        String currentCustomerCompanyName = null;
        // Per-customer sums, written into the customer block and reset to zero each time the
        // customer changes.
        double customerTaxable = 0;
        double customerNonTaxable = 0;
        double customerTax = 0;
        // Whole-report sums, never reset, written into the footer after the loop.
        double reportTaxable = 0;
        double reportNonTaxable = 0;
        double reportTax = 0;

        // go through all transactions
        for (int i = 0; i < size; i ++)
        {
            // get transaction header object and output
            Transaction t = (Transaction)transactions.get(i);
            // Each transaction starts from an unmodified copy of the chosen layout. A transaction
            // with an empty customer code is skipped entirely and adds to no block or total.
            String transactionBlock = transactionBlockContents;
            String transactionWorking = "";

            // don't process transactions without a customer code
            if(t.customerCode.isEmpty())
                continue;

            // first pass... initialize current customer code
            if(currentCustomerCode.isEmpty())
                currentCustomerCode = t.customerCode;

            // check current customer code against this transaction customer code
            if(currentCustomerCode.compareToIgnoreCase(t.customerCode) != 0)
            {
                // customer has changed... output customer block
                String customerOutput = Utility.replaceBlock(customerBlock, "TransactionBlock", buffer.toString());
                // Reached when the code differs ignoring case. Example: codes A, A, B: at B the
                // buffer holding both A transactions fills the TransactionBlock, A's sums fill the
                // total tags, and CustomerTotal is taxable plus non-taxable plus tax.
                customerOutput = Utility.replaceDataTag(customerOutput, "CustomerCode", encodeText(currentCustomerCode));
                customerOutput = Utility.replaceDataTag(customerOutput, "CustomerCompanyName", encodeText(currentCustomerCompanyName));
                customerOutput = Utility.replaceDataTag(customerOutput, "CustomerTaxable", cf.format(customerTaxable));
                customerOutput = Utility.replaceDataTag(customerOutput, "CustomerNonTaxable", cf.format(customerNonTaxable));
                customerOutput = Utility.replaceDataTag(customerOutput, "CustomerTax", cf.format(customerTax));
                customerOutput = Utility.replaceDataTag(customerOutput, "CustomerTotal", cf.format(customerTaxable+customerNonTaxable+customerTax));
                
                // output
                buffer = new StringBuilder();
                // Customer blocks go out with both flags false; only the header call passes true
                // third and only the footer call passes true fourth, so header, customers, footer
                // must keep this order.
                if(!export)
                    core.getWebServer().sendHtmlResponse(
                        socket,
                        customerOutput,
                        false,
                        false);
                else
                    core.getWebServer().writeFileAppend(reportFileName, customerOutput);
                // The tracking values and sums switch to the new customer before the transaction
                // is rendered, so its amounts count toward the new customer.
                currentCustomerCompanyName = t.companyName;
                currentCustomerCode = t.customerCode;
                customerTaxable = 0;
                customerNonTaxable = 0;
                customerTax = 0;                
            }

            // initialize working display
            transactionWorking = transactionBlock;

            // transaction header replacements
            transactionWorking = Utility.replaceDataTag(transactionWorking, "TransactionNumber", t.transaction + "");
            // Numeric fields become text by concatenation with an empty string; the date uses the
            // footer's DateFormat pattern and text fields are escaped.
            transactionWorking = Utility.replaceDataTag(transactionWorking, "InvoiceNumber", t.invoice + "");
            transactionWorking = Utility.replaceDataTag(transactionWorking, "DateInvoiced", df.format(t.dateInvoiced));
            transactionWorking = Utility.replaceDataTag(transactionWorking, "Till", encodeText(t.till));
            transactionWorking = Utility.replaceDataTag(transactionWorking, "Sequence", t.sequence + "");
            transactionWorking = Utility.replaceDataTag(transactionWorking, "TransactionCustomerCompanyName", encodeText(t.companyName));
            transactionWorking = Utility.replaceDataTag(transactionWorking, "FirstName", encodeText(t.first));
            transactionWorking = Utility.replaceDataTag(transactionWorking, "MiddleName", encodeText(t.middle));
            transactionWorking = Utility.replaceDataTag(transactionWorking, "LastName", encodeText(t.last));
            transactionWorking = Utility.replaceDataTag(transactionWorking, "ContactName", encodeText(t.contact));
            transactionWorking = Utility.replaceDataTag(transactionWorking, "Address1", encodeText(t.address1));
            transactionWorking = Utility.replaceDataTag(transactionWorking, "Address2", encodeText(t.address2));
            transactionWorking = Utility.replaceDataTag(transactionWorking, "Address3", encodeText(t.address3));
            transactionWorking = Utility.replaceDataTag(transactionWorking, "Phone", encodeText(t.phone));
            transactionWorking = Utility.replaceDataTag(transactionWorking, "Fax", encodeText(t.fax));
            transactionWorking = Utility.replaceDataTag(transactionWorking, "Email", encodeText(t.email));

            // line items block replacements
            int lineItemsSize = t.lineItems.size();
            // One builder is reused in turn for line items, tendering and taxes; each section
            // creates a fresh one before use.
            StringBuilder b = new StringBuilder();
            // Transaction-level sums over the line items: taxable and non-taxable extensions, both
            // VAT parts, VAT gross and the derived tax per line.
            double lineItemTaxable = 0;
            double lineItemNontaxable = 0;
            double lineItemVat1 = 0;
            double lineItemVat2 = 0;
            double lineItemVatGross = 0;
            double lineItemTotalTax = 0;
            for (int j = 0; j < lineItemsSize; j++)
            {
                // update current document
                LineItem li = (LineItem)t.lineItems.get(j);

                // put contents in current working display
                String current = lineItemsBlock;
                // Each line item renders a fresh copy of the line item block with escaped text,
                // price-format amounts for the price fields, quantity format for quantity and
                // currency format for money.
                current = Utility.replaceDataTag(current, "ItemCode", encodeText(li.itemId));
                current = Utility.replaceDataTag(current, "ItemDescription", encodeText(li.itemDescription));
                current = Utility.replaceDataTag(current, "Price", pf.format(li.price));
                current = Utility.replaceDataTag(current, "Quantity", qf.format(li.quantity));
                current = Utility.replaceDataTag(current, "Extention", cf.format(li.total));
                current = Utility.replaceDataTag(current, "List", pf.format(li.list));
                current = Utility.replaceDataTag(current, "OriginalPice", pf.format(li.originalPrice));
                current = Utility.replaceDataTag(current, "Cost", pf.format(li.cost));
                current = Utility.replaceDataTag(current, "Taxable", 
                        li.taxable ? taxableText : notTaxableText);
                current = Utility.replaceDataTag(current, "User", encodeText(li.userId));
                current = Utility.replaceDataTag(current, "ItemType", encodeText(li.itemType));
                current = Utility.replaceDataTag(current, "VatTax1", cf.format(li.vatTax1));
                current = Utility.replaceDataTag(current, "VatTax2", cf.format(li.vatTax2));
                current = Utility.replaceDataTag(current, "VatGross", cf.format(li.vatGross));
                // Per-unit VAT-inclusive price: vatGross 24.00 with quantity 2 gives 12.00; a zero
                // quantity leaves the tag empty to avoid dividing by zero.
                current = Utility.replaceDataTag(current, "PriceVatIncluded", li.quantity != 0 ? cf.format(li.vatGross / li.quantity) : "");
                current = Utility.replaceDataTag(current, "TaxCode", encodeText(li.taxCode));
                current = Utility.replaceDataTag(current, "SerialNumber", encodeText(li.serialNumber));
                current = Utility.replaceDataTag(current, "CarryOut", li.carryOut ? "Carry Out" : "");
                current = Utility.replaceDataTag(current, "CompReason", encodeText(li.compReason));
                current = Utility.replaceDataTag(current, "CompAmount", cf.format(li.compAmount));
                
                // Colors are chosen in priority order: a non-blank changedPrice with originalPrice
                // above price uses discountColor, one with originalPrice below price uses
                // increaseColor, and only otherwise does a negative quantity matter.
                String quantityColor = "", priceColor = "", extensionColor = "";
                if ((li.originalPrice > li.price) && (li.changedPrice.trim().length() > 0))
                {
                    // XmlExtentionColor receives the literal name of the chosen color, such as
                    // "discountColor", while the three color tags below receive the
                    // template-supplied values.
                    current = Utility.replaceDataTag(current, "XmlExtentionColor", "discountColor");
                    quantityColor = positiveColor;
                    priceColor = discountColor;
                    extensionColor = discountColor;
                }
                else if ((li.originalPrice < li.price) && (li.changedPrice.trim().length() > 0))
                {
                    current = Utility.replaceDataTag(current, "XmlExtentionColor", "increaseColor");
                    quantityColor = positiveColor;
                    priceColor = increaseColor;
                    extensionColor = increaseColor;
                }
                else if (li.quantity < -(.001))
                {
                    // Reached only without a qualifying price change; a quantity below -0.001,
                    // e.g. -1, colors all three negative, while -0.0005 still counts as positive.
                    current = Utility.replaceDataTag(current, "XmlExtentionColor", "negativeColor");
                    quantityColor = negativeColor;
                    priceColor = negativeColor;
                    extensionColor = negativeColor;  
                }
                else
                {
                    current = Utility.replaceDataTag(current, "XmlExtentionColor", "positiveColor");
                    quantityColor = positiveColor;
                    priceColor = positiveColor;
                    extensionColor = positiveColor;                    
                }

                current = Utility.replaceDataTag(current, "QuantityColor", quantityColor);
                current = Utility.replaceDataTag(current, "PriceColor", priceColor);
                current = Utility.replaceDataTag(current, "ExtentionColor", extensionColor);

                // add to taxable report value
                if (li.taxable)
                {
                    // Each line's extension goes to the transaction and customer sums together,
                    // split by its taxable flag.
                    lineItemTaxable = lineItemTaxable + li.total;
                    customerTaxable += li.total;
                }
                else
                {
                    lineItemNontaxable = lineItemNontaxable + li.total;
                    customerNonTaxable += li.total;
                }
                
                lineItemVat1 += li.vatTax1;
                lineItemVat2 += li.vatTax2;
                lineItemVatGross += li.vatGross;
                // Tax per line: if vatGross is outside ±0.0001 it is vatGross minus total, e.g.
                // 12.00 - 10.00 = 2.00; otherwise it is vatTax1 + vatTax2, e.g. 0.50 + 0.30 =
                // 0.80.
                lineItemTotalTax += ((li.vatGross < -(.0001)) || (li.vatGross > (.0001)))?
                        li.vatGross - li.total : li.vatTax1 + li.vatTax2;

                // update main display
                b.append(current);
            }

            // put contents of display in main display
            transactionWorking = Utility.replaceBlock(transactionWorking, "LineItemsBlock", b.toString());

            // tendering block replacements
            int tenderSize = t.tendering.size();
            // Each tender renders a fresh copy of the tendering block; which optional sub-block
            // survives depends on approval and reference.
            b = new StringBuilder();
            for (int j = 0; j < tenderSize; j++)
            {
                // update current document
                Tender td = (Tender)t.tendering.get(j);

                // put contents in current working display
                String current = tenderingBlock;
                current = Utility.replaceDataTag(current, "TenderCode", encodeText(td.code));
                current = Utility.replaceDataTag(current, "TenderDescription", encodeText(td.description));
                current = Utility.replaceDataTag(current, "TenderAmount", cf.format(td.amount));

                // With both approval and reference blank, the card block is dropped and the
                // foreign currency block is kept, filled or emptied by tender type.
                if ((td.approval.trim().isEmpty()) && (td.reference.trim().isEmpty()))
                {
                    // Read from the unmodified tendering block, since current may already have had
                    // tags replaced.
                    String foreignCurrencyBlock = Utility.getDataBlockContents("ForeignCurrencyBlock", tenderingBlock);

                    // get forign currency information
                    if(td.type.equalsIgnoreCase("N"))
                    {
                        // Formats the converted amount with two decimals and a leading minus for
                        // negatives.
                        DecimalFormat f = new DecimalFormat("#####0.00;-#####0.00");
                        double amount = td.amount;
                        // Example: amount 10 with conversion rate 1.5 shows "15.00 @ 1.5", under
                        // the label built from core.getLiteral.
                        String foreignCurrencyHtml = Utility.replaceDataTag(foreignCurrencyBlock, "ForeignCurrencyInfo", f.format(td.conversionRate * amount) + " @ " + td.conversionRate);
                        foreignCurrencyHtml = Utility.replaceDataTag(foreignCurrencyHtml, "CurrencyInfoLabel", core.getLiteral("Foreign Currency Info") + ":");
                        current = Utility.replaceBlock(current, "ForeignCurrencyBlock", foreignCurrencyHtml);
                    }
                    else
                    {
                        // Other tender types keep the block but empty both tags, so no foreign
                        // currency text appears.
                        String foreignCurrencyHtml = Utility.replaceDataTag(foreignCurrencyBlock, "CurrencyInfoLabel", "");
                        foreignCurrencyHtml = Utility.replaceDataTag(foreignCurrencyHtml, "ForeignCurrencyInfo", "");
                        current = Utility.replaceBlock(current, "ForeignCurrencyBlock", foreignCurrencyHtml);
                    }
                    current = Utility.replaceBlock(current, "CardApprovalBlock", "");
                }
                else
                {
                    // put contents in main display for approval and reference
                    String cardApprovalBlock = Utility.getDataBlockContents("CardApprovalBlock", tenderingBlock);
                    // Any approval or reference shows the card block with both escaped values and
                    // drops the foreign currency block.
                    cardApprovalBlock = Utility.replaceDataTag(cardApprovalBlock, "TenderApproval", encodeText(td.approval));
                    cardApprovalBlock = Utility.replaceDataTag(cardApprovalBlock, "TenderReference", encodeText(td.reference));
                    current = Utility.replaceBlock(current, "CardApprovalBlock", cardApprovalBlock);
                    current = Utility.replaceBlock(current, "ForeignCurrencyBlock", "");
                }

                // update main display
                b.append(current);
            }

            // put contents of display in main display
            transactionWorking = Utility.replaceBlock(transactionWorking, "TenderingBlock", b.toString());

            // taxes block replacements
            int taxesSize = t.taxes.size();
            // Tax authority entries add to the transaction's totalTaxes and to customerTax; line
            // item VAT does not enter customerTax.
            b = new StringBuilder();
            double totalTaxes = 0;
            for (int j = 0; j < taxesSize; j++)
            {
                // update current document
                Taxes tax = (Taxes)t.taxes.get(j);
                totalTaxes = totalTaxes + tax.amount;
                customerTax += tax.amount;

                // put contents in current working display
                String current = taxesBlock;
                current = Utility.replaceDataTag(current, "TaxAuthorityCode", encodeText(tax.authority));
                current = Utility.replaceDataTag(current, "TaxAmount", cf.format(tax.amount));

                // update main display
                b.append(current);
            }

            // put contents of display in main display
            transactionWorking = Utility.replaceBlock(transactionWorking, "TaxesBlock", b.toString());

            // update all report totals
            reportTaxable += lineItemTaxable;
            // Report tax adds the authority taxes and both VAT parts, while the transaction's
            // TaxTotal below uses the per-line derived tax instead of the VAT parts.
            reportNonTaxable += lineItemNontaxable;
            reportTax += (totalTaxes + lineItemVat1 + lineItemVat2);

            // transaction totals block replacements
            transactionWorking = Utility.replaceDataTag(transactionWorking, "TaxableTotal", cf.format(lineItemTaxable));
            transactionWorking = Utility.replaceDataTag(transactionWorking, "NontaxableTotal", cf.format(lineItemNontaxable));            
            transactionWorking = Utility.replaceDataTag(transactionWorking, "Vat1Total", cf.format(lineItemVat1));
            transactionWorking = Utility.replaceDataTag(transactionWorking, "Vat2Total", cf.format(lineItemVat2));
            transactionWorking = Utility.replaceDataTag(transactionWorking, "VatGrossTotal", cf.format(lineItemVatGross));
            // Example: one taxable line of 10.00 with vatTax1 0.50, vatTax2 0.30, vatGross 0 and a
            // 0.70 authority tax gives TaxTotal 1.50 and TransactionTotal 11.50.
            transactionWorking = Utility.replaceDataTag(transactionWorking, "TaxTotal", cf.format(totalTaxes + lineItemTotalTax));
            transactionWorking = Utility.replaceDataTag(transactionWorking, "TransactionTotal", cf.format(lineItemTaxable + lineItemNontaxable + totalTaxes + lineItemTotalTax));
            
            // negative balence?
            transactionWorking = Utility.replaceDataTag(transactionWorking, "TransactionColor", 
                    ((t.total < -(.0001) ? negativeColor : positiveColor)));
            
            // keep a handle to previous current company name (above we reset it prior to output)
            currentCustomerCompanyName = t.companyName;
            // Updated on every kept transaction, so after the loop these hold the last processed
            // customer for the final block.
            currentCustomerCode = t.customerCode;

            // update transaction block
            buffer.append(transactionWorking);
        }

        // output last customers transactions
        customerBlock = Utility.replaceBlock(customerBlock, "TransactionBlock", buffer.toString());
        // The last customer is never flushed inside the loop, so its block is filled here; if
        // every transaction lacked a code, the buffer is empty and the code is "".
        customerBlock = Utility.replaceDataTag(customerBlock, "CustomerCode", encodeText(currentCustomerCode));
        customerBlock = Utility.replaceDataTag(customerBlock, "CustomerCompanyName", encodeText(currentCustomerCompanyName));
        customerBlock = Utility.replaceDataTag(customerBlock, "CustomerTaxable", cf.format(customerTaxable));
        customerBlock = Utility.replaceDataTag(customerBlock, "CustomerNonTaxable", cf.format(customerNonTaxable));
        customerBlock = Utility.replaceDataTag(customerBlock, "CustomerTax", cf.format(customerTax));
        customerBlock = Utility.replaceDataTag(customerBlock, "CustomerTotal", cf.format(customerTaxable+customerNonTaxable+customerTax));

        // output
        if(!export)
            core.getWebServer().sendHtmlResponse(
                    socket,
                    customerBlock,
                    false,
                    false);
        else
            core.getWebServer().writeFileAppend(reportFileName, customerBlock);
        
        // get report totals
        footerBlock = Utility.replaceDataTag(footerBlock, "ReportTaxableTotal", cf.format(reportTaxable));
        // Report totals come from the running report sums; ReportTotal adds taxable, non-taxable
        // and report tax.
        footerBlock = Utility.replaceDataTag(footerBlock, "ReportNontaxableTotal", cf.format(reportNonTaxable));
        footerBlock = Utility.replaceDataTag(footerBlock, "ReportTaxTotal", cf.format(reportTax));
        footerBlock = Utility.replaceDataTag(footerBlock, "ReportTotal", cf.format(reportTaxable + reportNonTaxable + reportTax));

        // errors in footer
        footerBlock = Utility.replaceDataTag(footerBlock, "Errors", "");

        // output to client
        if(!export)
            core.getWebServer().sendHtmlResponse(
                    socket,
                    footerBlock,
                    false,
                    true);
        else
            core.getWebServer().writeFileAppend(reportFileName, footerBlock);

        // True means the full report was sent or written, including the footer.
        return true;
    }

    /**
     * Escapes the five HTML/XML special characters, e.g. "A&B" becomes "A&amp;B". Null stays null.
     */
    private static String encodeText(String s)
    {
        if (s == null)
            return null;
        // Capacity starts at the input length and grows with each escape, e.g. "a<b" (3 chars)
        // becomes "a&lt;b" (6 chars).
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
