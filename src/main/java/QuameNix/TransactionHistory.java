/*
 * Builds a transaction history report from server data and a markup template, either streamed as
 * HTML to a client socket while also appended to a report file, or written as an XML export file
 * that is sent once it is complete. Callers run initialize first, then pick the scope with
 * setByReset or setByDates plus any filter setters, then fetch and sort the data with loadData or
 * loadDataWithFilters, and finally call getReportHtml. getReportHtml splits the template into a
 * header, a per-transaction body with nested line-item, tender and tax blocks, and a footer. It
 * fills each part by tag replacement and adds up taxable, nontaxable and tax totals for the
 * footer. All state sits in instance fields that the setters write and the later calls read.
 */
package QuameNix;

import MilaRa.ReportObject;
import MilaRa.ServerCore;

import static MilaRa.Utility.getDataBlockContents;
import static MilaRa.Utility.getTag;
import static MilaRa.Utility.replaceBlock;
import static MilaRa.Utility.replaceDataTag;
import static MilaRa.Utility.writeXml;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

/**
 * Implements ReportObject. Filtering happens in two places: the options passed to the core query,
 * and the per-transaction checks inside getReportHtml.
 */
public class TransactionHistory implements ReportObject
{
    /**
     * Core services and the client connection. Both are set by initialize and used by every later
     * call, so initialize must run before loadData or getReportHtml.
     */
    ServerCore core = null;
    Socket socket = null;

    ReceiptPrintSetup companyInfo = null;
    /**
     * Raw Vector of Transaction objects filled by the load methods. getReportHtml swaps null for
     * an empty Vector, so a report with no data still emits a header and a footer.
     */
    Vector transactions = null;
    /**
     * Selects the header scope text. When true it reads reset.till and reset.sequence; when false
     * it formats fromDate and thruDate.
     */
    boolean byReset = false;
    Timestamp fromDate = null;
    Timestamp thruDate = null;
    Reset reset = null;
    /**
     * Full template text loaded in getReportHtml, then cut into its named blocks.
     */
    String html = "";
    boolean filterByAmount;
    boolean isLogsReport;
    boolean export = false;
    /**
     * Set inside getReportHtml as the report path plus the template name with .xml or .html. It
     * stays empty until getReportHtml has run.
     */
    String reportFileName = "";
    /**
     * An empty till, employee, customer or tender means that filter is off. Any other value must
     * match the transaction exactly.
     */
    String till = "";
    String employee = "";
    String customer = "";
    String tender = "";
    /**
     * Inclusive bounds on a transaction's non-voided tender total. They are checked only when
     * filterByAmount is true, and only loadDataWithFilters sets them.
     */
    double fromAmount = 0;
    double toAmount = 0;
    /**
     * Base template name with no extension; getReportHtml adds .tml for export or .tmpl for HTML.
     */
    String template = "transaction_history";

    /**
     * Stores the collaborators and the output mode. The export flag decides the template
     * extension, the report file extension, the time format, and whether output streams to the
     * socket or goes out as a file at the end.
     */
    public void initialize(ServerCore core, Socket socket, boolean export)
    {
        this.core = core;
        this.socket = socket;
        this.export = export;
    }
    
    /**
     * Replaces the base template name. It also decides the report file name, because that is built
     * from the same name.
     */
    public void setTemplate(String name)
    {
        template = name;
    }

    public String getReportFileName()
    {
        return reportFileName;
    }

    /**
     * Copies the reset's start and end into the date range and turns on reset scope. The reset
     * must not be null, because its fields are read at once.
     */
    public void setByReset(Reset reset)
    {
        this.reset = reset;
        fromDate = reset.start;
        thruDate = reset.end;
        byReset = true;
    }

    /**
     * Switches to date scope but keeps the reset field. A Reset set earlier is therefore still
     * sent to the data query and still checked for a negative sequence in getReportHtml.
     */
    public void setByDates(Timestamp fromDate, Timestamp thruDate)
    {
        this.fromDate = fromDate;
        this.thruDate = thruDate;
        byReset = false;
    }

    public void setTill(String till)
    {
        this.till = till;
    }

    /**
     * Trims surrounding blanks so the later exact match against transaction.customerCode is not
     * thrown off by padding. The argument must not be null, since trim is called on it.
     */
    public void setCustomer(String customer)
    {
        this.customer = customer.trim();
    }

    /**
     * The tender filter is either a single tender code or, if it contains "allCredit", a
     * semicolon-separated list. getReportHtml matches a transaction's tender codes against the
     * whole string or any piece of it.
     */
    public void setTender(String tender)
    {
        this.tender = tender;
    }

    public void setFilterByAmount(boolean value)
    {
        filterByAmount = value;
    }

    /**
     * In logs mode the query also asks for open sales, and each transaction's moved line items are
     * merged into its line items before rendering.
     */
    public void setLogsReport(boolean logsReport)
    {
        this.isLogsReport = logsReport;
    }

    /**
     * Unfiltered load: the query gets only the date range and reset. A non-empty result is sorted
     * in place with TransactionDateInvoicedCompare; a null or empty result is left as it is.
     */
    public void loadData()
    {
        companyInfo = core.getReceiptPrintSetup();
        TransactionReportOptions trData = new TransactionReportOptions();
        trData.fromDate = fromDate;
        trData.thruDate = thruDate;
        trData.reset = reset;
        transactions = core.getTransactionReportDataEnhanced(trData);
        if ((transactions != null) && !transactions.isEmpty())
            Collections.sort(transactions, new TransactionDateInvoicedCompare());
    }

    /**
     * Filtered load. The caller's options keep their own filters, but their date range and reset
     * are overwritten with this object's fields, so the scope setter must run first. Only the
     * first employee is kept locally, for the second check in getReportHtml.
     */
    public void loadDataWithFilters(TransactionReportOptions trData)
    {
        companyInfo = core.getReceiptPrintSetup();
        if (trData.employees.size() > 0)
            employee = (String)trData.employees.get(0);
        // Both bounds are always copied, but they apply only if setFilterByAmount(true) was
        // called.
        fromAmount = trData.transactionFromAmount;
        toAmount = trData.transactionToAmount;
        trData.fromDate = fromDate;
        trData.thruDate = thruDate;
        trData.reset = reset;
        if(isLogsReport)
            trData.includeOpenSales = true;
        transactions = core.getTransactionReportDataEnhanced(trData);
        if ((transactions != null) && !transactions.isEmpty())
            Collections.sort(transactions, new TransactionDateInvoicedCompare());
    }

    /**
     * Renders and sends the whole report. It returns false only when the template is missing or
     * the reset sequence is negative, and in both cases it first sends an error text. Otherwise it
     * returns true once the footer or the export file has gone out.
     */
    public boolean getReportHtml()
    {
        String errorMessage = "";

        String country = core.getCountry();
        // Localized tip suffix. It marks tip tenders in the per-line tender summary and is
        // appended to a tip tender's own description.
        String tipString = " (" + core.getLiteral("Tip") + ")";

        if ((transactions == null) || transactions.isEmpty())
        {
            transactions = new Vector();
        }

        if (export)
            html = core.getWebServer().getTemplateHtml(template + ".tml");
        else
            html = core.getWebServer().getTemplateHtml(template + ".tmpl");
        // A missing template stops the report before any file is written.
        if (html == null)
        {
            core.getWebServer().sendResponse(socket, "Error: report template not found.");
            return false;
        }

        // Rejects a negative reset sequence before any output. With sequence -1, the client
        // receives "Error: Sequence number cannot be -1".
        if ((reset != null) && (reset.sequence < 0))
        {
            core.getWebServer().sendResponse(socket, "Error: Sequence number cannot be " + reset.sequence);
            return false;
        }

        if (export)
            reportFileName = core.getWebServer().getReportPath() + template + ".xml";
        else
            reportFileName = core.getWebServer().getReportPath() + template + ".html";
        try
        {
            // Writes empty content to the report file before the appends below, so header, bodies
            // and footer follow on from it. If this fails, the exception goes to
            // core.raiseException and rendering continues.
            writeXml(reportFileName, "");
        }
        catch(IOException e)
        {
            core.raiseException(e);
        }

        // Header and footer are taken from the raw template. The transaction body is chosen below
        // by country.
        String htmlHeader = getDataBlockContents("HeaderBlock", html);
        String htmlFooter = getDataBlockContents("FooterBlock", html);

        String reportHeader = htmlHeader;
        // Only the export template receives the report styles.
        if (export)
            reportHeader = replaceDataTag(reportHeader, "ReportStylesBlock", core.getWebServer().getReportStylesXml());
        reportHeader = replaceDataTag(reportHeader, "DateRun", new SimpleDateFormat(core.getWebServer().getDateFormat()).format(new Date()));
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
        // Reset scope example: till T1 with sequence 7 gives "For Till T1 Sequence 7", each word
        // localized. Date scope formats both bounds with the server date-time format.
        String scope = (byReset ? core.getLiteral("For Till") + " " + escapeMarkup(reset.till) + " " + core.getLiteral("Sequence") + " " + reset.sequence : 
                           core.getLiteral("From") + " " + dateTimeFormat.format(fromDate) + " " + core.getLiteral("Through") + " " + dateTimeFormat.format(thruDate));
        reportHeader = replaceDataTag(reportHeader, "Range", scope);

        htmlHeader = reportHeader;
        String reportBody = getDataBlockContents("TransactionBlock", html);
        // Picks the country variant of the transaction block by case-insensitive match. UK and IL
        // share one variant, CA and CF another, and every other country gets the default. The
        // per-item checks further down compare the country with exact-case equals.
        if (country.compareToIgnoreCase("UK") == 0 || country.compareToIgnoreCase("IL") == 0)
            reportBody = getDataBlockContents("TransactionBlockUK", html);
        if (country.compareToIgnoreCase("CA") == 0 || country.compareToIgnoreCase("CF") == 0)
            reportBody = getDataBlockContents("TransactionBlockCA", html);
        // These inner templates are stamped once per line item, tender and tax, and the results
        // replace the matching block inside the transaction body.
        String lineItems = getDataBlockContents("LineItemsBlock", reportBody);
        String tendering = getDataBlockContents("TenderingBlock", reportBody);
        String taxesBlock = getDataBlockContents("TaxesBlock", reportBody);

        // The footer carries display settings as tags and blocks: date, day and hour patterns,
        // number patterns, colors, taxable labels. Each one is read and then removed, so none of
        // them shows up in the footer output.
        String unused = getTag("DateFormat", htmlFooter);
        htmlFooter = replaceBlock(htmlFooter, "DateFormat", "");
        String dayFormat = getTag("DayFormat", htmlFooter);
        htmlFooter = replaceBlock(htmlFooter, "DayFormat", "");
        String hourFormat = getTag("HourFormat", htmlFooter);
        htmlFooter = replaceBlock(htmlFooter, "HourFormat", "");
        String currencyFormat = getTag("CurrencyFormat", htmlFooter);
        htmlFooter = replaceBlock(htmlFooter, "CurrencyFormat", "");
        String priceFormat = getTag("PriceFormat", htmlFooter);
        htmlFooter = replaceBlock(htmlFooter, "PriceFormat", "");
        String quantityFormat = getTag("QuantityFormat", htmlFooter);
        htmlFooter = replaceBlock(htmlFooter, "QuantityFormat", "");
        String negativeColor = getDataBlockContents("NegativeColor", htmlFooter);
        htmlFooter = replaceBlock(htmlFooter, "NegativeColor", "");
        String discountColor = getDataBlockContents("DiscountColor", htmlFooter);
        htmlFooter = replaceBlock(htmlFooter, "DiscountColor", "");
        String positiveColor = getDataBlockContents("PositiveColor", htmlFooter);
        htmlFooter = replaceBlock(htmlFooter, "PositiveColor", "");
        String increaseColor = getDataBlockContents("IncreaseColor", htmlFooter);
        htmlFooter = replaceBlock(htmlFooter, "IncreaseColor", "");
        String onTheHouseColor = getDataBlockContents("OnTheHouseColor", htmlFooter);
        htmlFooter = replaceBlock(htmlFooter, "OnTheHouseColor", "");
        String editedColor = getDataBlockContents("EditedColor", htmlFooter);
        htmlFooter = replaceBlock(htmlFooter, "EditedColor", "");
        String modifiedColor = getDataBlockContents("EditedTextColor", htmlFooter);
        htmlFooter = replaceBlock(htmlFooter, "EditedTextColor", "");
        String movedFromColor = getDataBlockContents("MovedFromColor", htmlFooter);
        htmlFooter = replaceBlock(htmlFooter, "MovedFromColor", "");
        String movedToColor = getDataBlockContents("MovedToColor", htmlFooter);
        htmlFooter = replaceBlock(htmlFooter, "MovedToColor", "");
        String userManager = getDataBlockContents("UserManager", htmlFooter);
        htmlFooter = replaceBlock(htmlFooter, "UserManager", "");
        String taxable = getTag("TaxableText", htmlFooter);
        htmlFooter = replaceBlock(htmlFooter, "TaxableText", "");
        String nontaxable = getTag("NontaxableText", htmlFooter);
        htmlFooter = replaceBlock(htmlFooter, "NontaxableText", "");

        // Company details fill the header. When no receipt setup is returned, the same tags are
        // blanked so no placeholders are left.
        String reportBodyWithSetupInfo = htmlHeader;
        if(companyInfo != null)
        {
            reportBodyWithSetupInfo = replaceDataTag(reportBodyWithSetupInfo, "CompanyName", escapeMarkup(companyInfo.companyName));
            reportBodyWithSetupInfo = replaceDataTag(reportBodyWithSetupInfo, "CompanyAddress1", escapeMarkup(companyInfo.companyAddress1));
            reportBodyWithSetupInfo = replaceDataTag(reportBodyWithSetupInfo, "CompanyAddress2", escapeMarkup(companyInfo.companyAddress2));
            reportBodyWithSetupInfo = replaceDataTag(reportBodyWithSetupInfo, "CompanyCity", escapeMarkup(companyInfo.companyCity));
            reportBodyWithSetupInfo = replaceDataTag(reportBodyWithSetupInfo, "CompanyState", escapeMarkup(companyInfo.companyState));
            reportBodyWithSetupInfo = replaceDataTag(reportBodyWithSetupInfo, "CompanyZip", escapeMarkup(companyInfo.companyZip));
        }
        else
        {
            reportBodyWithSetupInfo = replaceDataTag(reportBodyWithSetupInfo, "CompanyName", "");
            reportBodyWithSetupInfo = replaceDataTag(reportBodyWithSetupInfo, "CompanyAddress1", "");
            reportBodyWithSetupInfo = replaceDataTag(reportBodyWithSetupInfo, "CompanyAddress2", "");
            reportBodyWithSetupInfo = replaceDataTag(reportBodyWithSetupInfo, "CompanyCity", "");
            reportBodyWithSetupInfo = replaceDataTag(reportBodyWithSetupInfo, "CompanyState", "");
            reportBodyWithSetupInfo = replaceDataTag(reportBodyWithSetupInfo, "CompanyZip", "");
        }

        SimpleDateFormat modTimeFormat = null;
        // HTML mode streams the header to the socket and also appends it to the file. Export mode
        // only appends it. The time format puts a markup line break between time and date for
        // HTML, and a space for export.
        if (!export)
        {
            core.getWebServer().sendHtmlResponse(socket, reportBodyWithSetupInfo, true, false, true);
            core.getWebServer().writeFileAppend(reportFileName, reportBodyWithSetupInfo);
            modTimeFormat = new SimpleDateFormat("HH:mm'<br>'dd/MM/yyyy");
        }
        else
        {
            core.getWebServer().writeFileAppend(reportFileName, reportBodyWithSetupInfo);
            modTimeFormat = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        }

        // Created and invoiced dates use the server date-time format. Invoice day and hour use the
        // patterns read from the footer.
        SimpleDateFormat dateInvoicedFormat = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
        SimpleDateFormat invoiceDayFormat = new SimpleDateFormat(dayFormat);
        SimpleDateFormat invoiceHourFormat = new SimpleDateFormat(hourFormat);

        // Number patterns come from the footer tags. The same currency format serves line,
        // transaction and footer amounts.
        DecimalFormat currFormat = new DecimalFormat(currencyFormat);
        DecimalFormat quanFormat = new DecimalFormat(quantityFormat);
        DecimalFormat prFormat = new DecimalFormat(priceFormat);

        // Report-wide totals, summed over only the transactions that pass the filters below.
        int transCount = transactions.size();
        double reportTaxableTotal = 0;
        double reportNontaxableTotal = 0;
        double reportTaxTotal = 0;

        for (int t = 0; t < transCount; t++)
        {
            Transaction transaction = (Transaction)transactions.get(t);
            // Each filter skips the transaction entirely, so a skipped transaction adds nothing to
            // the footer totals. An empty filter value lets every transaction through.
            if(!employee.isEmpty() && !employee.equals(transaction.server))continue;
            if(!till.isEmpty() && !till.equals(transaction.till))continue;
            if(!customer.isEmpty() && !customer.equals(transaction.customerCode))continue;
            if(!tender.isEmpty())
            {
                boolean contains = false;
                Vector tenderCreditCodes = new Vector();
                // For a list filter such as "allCredit;A;B", the pieces "allCredit", "A" and "B"
                // are collected. A transaction passes if any of its tender codes equals one piece
                // or the whole filter string.
                if(tender.contains("allCredit"))
                {
                    String[] creditCodes = tender.split(";");
                    tenderCreditCodes.addAll(Arrays.asList(creditCodes));
                }
                int tendersCount = transaction.tendering.size();
                for (int tenderIndex = 0; tenderIndex < tendersCount; tenderIndex++)
                {
                    Tender tenderObject = (Tender)transaction.tendering.get(tenderIndex);
                    if(tender.equals(tenderObject.code) || tenderCreditCodes.contains(tenderObject.code))
                    {
                        contains = true;
                        break;
                    }
                }
                if(!contains)continue;
            }
            // Sums tender amounts, skipping voided ones with status "V", and keeps the transaction
            // only if the sum lies within the inclusive bounds. For example, tenders 30 and 20
            // plus a voided 10 give 50, which passes the range 40 to 60.
            if(filterByAmount)
            {
                int tendersCount = transaction.tendering.size();
                double totalTenderAmount = 0;
                for (int tenderIndex = 0; tenderIndex < tendersCount; tenderIndex++)
                {
                    Tender tenderObject = (Tender)transaction.tendering.get(tenderIndex);
                    if(tenderObject.status.equals("V"))continue;
                    totalTenderAmount += tenderObject.amount;
                }
                if(!(fromAmount <= totalTenderAmount && toAmount >= totalTenderAmount))continue;
            }

            // Each transaction starts from a fresh copy of the body template, so replacements
            // never carry over between transactions.
            String reportBodyWithTransId = reportBody;

            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "TransactionNumber", "" + transaction.transaction);
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "InvoiceNumber", "" + transaction.invoice);
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "DateCreated", dateInvoicedFormat.format(transaction.dateEntered));
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "DateInvoiced", dateInvoicedFormat.format(transaction.dateInvoiced));
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "InvoiceDay", invoiceDayFormat.format(transaction.dateInvoiced));
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "InvoiceHour", invoiceHourFormat.format(transaction.dateInvoiced));
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "Till", escapeMarkup(transaction.till));
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "Sequence", "" + transaction.sequence);
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "CustomerCompanyName", escapeMarkup(transaction.companyName));
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "CustomerCode", escapeMarkup(transaction.customerCode));
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "FirstName", escapeMarkup(transaction.first));
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "MiddleName", escapeMarkup(transaction.middle));
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "LastName", escapeMarkup(transaction.last));
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "ContactName", escapeMarkup(transaction.contact));
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "Address1", escapeMarkup(transaction.address1));
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "Address2", escapeMarkup(transaction.address2));
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "Address3", escapeMarkup(transaction.address3));
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "Phone", escapeMarkup(transaction.phone));
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "Fax", escapeMarkup(transaction.fax));
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "Email", escapeMarkup(transaction.email));

            // Moved items are appended to the transaction's own line item list with movedFrom
            // negated. A positive source number therefore becomes negative and is labelled and
            // colored as moved to, and it is left out of the totals below.
            if(isLogsReport)
            {
                int count = transaction.movedLineItems.size();
                for (int r=0; r<count; r++)
                {
                    LineItem lineItem = (LineItem)transaction.movedLineItems.get(r);
                    lineItem.movedFrom = lineItem.movedFrom * -1;
                    transaction.lineItems.add(lineItem);
                }
            }
            // create line items
            int itemsCount = transaction.lineItems.size();
            StringBuilder itemsHtml = new StringBuilder();
            double taxableTotal = 0;
            double nontaxableTotal = 0;
            double vatTax1Total = 0;
            double vatTax2Total = 0;
            double vatGrossTotal = 0;
            double vatTotal = 0;
            boolean taxesApplied = false;
            // Renders every line item into itemsHtml and, in the same pass, builds the
            // per-transaction taxable, nontaxable and VAT sums.
            for (int l = 0; l < itemsCount; l++)
            {
                LineItem lineItem = (LineItem)transaction.lineItems.get(l);

                String itemHtml = lineItems;

                String createdTime = core.getLiteral("Created") + " " + modTimeFormat.format(lineItem.created);

                itemHtml = replaceDataTag(itemHtml, "Created", createdTime);
                itemHtml = replaceDataTag(itemHtml, "ItemCode", escapeMarkup(lineItem.itemId));
                itemHtml = replaceDataTag(itemHtml, "LineModifiedBy", escapeMarkup(lineItem.userId));
                // Change details are hidden when the line is unchanged or voided and not moved.
                // The one exception is a voided line with changed equal to 0 and a negative
                // quantity, which keeps its details. For example, changed 0, status "V" and
                // quantity -1 goes to the else branch.
                if((lineItem.changed <= 0 || lineItem.status.equals("V")) && !(lineItem.changed == 0 && lineItem.status.equals("V") && lineItem.quantity < 0) && lineItem.movedFrom == 0)
                {
                    itemHtml = replaceDataTag(itemHtml, "ModifiedTime", "");
                    itemHtml = replaceDataTag(itemHtml, "ChangedItemDetails", "style=\"display: none;\"");
                    itemHtml = replaceDataTag(itemHtml, "PriceModifiedBy", "");
                    itemHtml = replaceDataTag(itemHtml, "QuantityModifiedBy", "");
                    itemHtml = replaceDataTag(itemHtml, "Moved", "");
                }
                else
                {
                    // The modified time is shown only for a positive changed value. Changes made
                    // by "System" leave the modified-by tags blank.
                    String modTime = modTimeFormat.format(lineItem.changed);
                    if(lineItem.changed > 0)
                        itemHtml = replaceDataTag(itemHtml, "ModifiedTime", core.getLiteral("Modified") + " " + modTime);
                    else
                        itemHtml = replaceDataTag(itemHtml, "ModifiedTime", "");
                    itemHtml = replaceDataTag(itemHtml, "ChangedItemDetails", "");
                    if(lineItem.changedPrice.equals("System"))
                        itemHtml = replaceDataTag(itemHtml, "PriceModifiedBy", "");
                    else
                        itemHtml = replaceDataTag(itemHtml, "PriceModifiedBy", escapeMarkup(lineItem.changedPrice));
                    if(lineItem.changedQuantity.equals("System"))
                    {
                        itemHtml = replaceDataTag(itemHtml, "QuantityModifiedBy", "");
                    }
                    else
                    {
                        // A voided line with negative quantity credits the quantity change to the
                        // line's user instead of changedQuantity.
                        if(lineItem.status.equals("V") && lineItem.quantity < 0)
                            itemHtml = replaceDataTag(itemHtml, "QuantityModifiedBy", escapeMarkup(lineItem.userId));
                        else
                            itemHtml = replaceDataTag(itemHtml, "QuantityModifiedBy", escapeMarkup(lineItem.changedQuantity));
                    }                    
                }
                
                // A positive movedFrom names the source transaction. A negative one names this
                // line's own transaction number as the destination.
                if(lineItem.movedFrom > 0)
                    itemHtml = replaceDataTag(itemHtml, "Moved", core.getLiteral("Moved From") + " " + lineItem.movedFrom);
                else if(lineItem.movedFrom < 0)
                    itemHtml = replaceDataTag(itemHtml, "Moved", core.getLiteral("Moved To") + " " + lineItem.transaction);
                else
                    itemHtml = replaceDataTag(itemHtml, "Moved", "");
                String itemDescription = lineItem.itemDescription;
                // A comp reason is appended in parentheses, so "Soup" with reason "Staff" becomes
                // "Soup (Staff)".
                if(!lineItem.compReason.isEmpty())itemDescription += " (" + lineItem.compReason + ")";
                itemHtml = replaceDataTag(itemHtml, "ItemDescription", escapeMarkup(itemDescription));
                if(lineItem.serialNumber.isEmpty())
                    itemHtml = replaceDataTag(itemHtml, "SerialNumber", "");
                else
                    itemHtml = replaceDataTag(itemHtml, "SerialNumber", "&emsp;(" + core.getLiteral("Serial #") + ": " + escapeMarkup(lineItem.serialNumber) + ")");
                itemHtml = replaceDataTag(itemHtml, "Price", prFormat.format(lineItem.price));
                itemHtml = replaceDataTag(itemHtml, "Quantity", quanFormat.format(lineItem.quantity));
                itemHtml = replaceDataTag(itemHtml, "Extention", currFormat.format(lineItem.total));
                itemHtml = replaceDataTag(itemHtml, "List", prFormat.format(lineItem.list));
                itemHtml = replaceDataTag(itemHtml, "OriginalPice", prFormat.format(lineItem.originalPrice));
                itemHtml = replaceDataTag(itemHtml, "Cost", prFormat.format(lineItem.cost));

                String taxableString;
                // For IL, only lines whose tax code equals the fixed literal count as taxable and
                // get an empty label. Every other country uses the line's taxable flag and the
                // footer's taxable and nontaxable texts.
                if(country.equals("IL"))
                {
                    if (lineItem.taxCode.equals("מעמ"))
                        taxableString = "";
                    else
                        taxableString = nontaxable;
                }
                else
                {
                    if (lineItem.taxable)
                        taxableString = taxable;
                    else
                        taxableString = nontaxable;
                }
                itemHtml = replaceDataTag(itemHtml, "Taxable", taxableString);
                itemHtml = replaceDataTag(itemHtml, "User", escapeMarkup(lineItem.userId));
                itemHtml = replaceDataTag(itemHtml, "ItemType", escapeMarkup(lineItem.itemType));
                itemHtml = replaceDataTag(itemHtml, "VatTax1", currFormat.format(lineItem.vatTax1));
                itemHtml = replaceDataTag(itemHtml, "VatTax2", currFormat.format(lineItem.vatTax2));
                itemHtml = replaceDataTag(itemHtml, "VatGross", currFormat.format(lineItem.vatGross));
                // Unit price with VAT is vatGross divided by quantity; vatGross 12 with quantity 3
                // gives 4. A zero quantity leaves the tag empty instead of dividing.
                itemHtml = replaceDataTag(itemHtml, "PriceVatIncluded", lineItem.quantity != 0 ? currFormat.format(lineItem.vatGross / lineItem.quantity) : "");

                itemHtml = replaceDataTag(itemHtml, "TaxCode", escapeMarkup(lineItem.taxCode));
                itemHtml = replaceDataTag(itemHtml, "SerialNumber", escapeMarkup(lineItem.serialNumber));
                itemHtml = replaceDataTag(itemHtml, "CarryOut", lineItem.carryOut ? "Carry Out" : "");

                itemHtml = replaceDataTag(itemHtml, "CompReason", escapeMarkup(lineItem.compReason));
                itemHtml = replaceDataTag(itemHtml, "CompAmount", currFormat.format(lineItem.compAmount));

                itemHtml = replaceDataTag(itemHtml, "SKU", escapeMarkup(lineItem.itemId));
                itemHtml = replaceDataTag(itemHtml, "ItemName", escapeMarkup(lineItem.itemName));

                itemHtml = replaceDataTag(itemHtml, "TransactionNumber", "" + transaction.transaction);
                itemHtml = replaceDataTag(itemHtml, "InvoiceNumber", "" + transaction.invoice);
                itemHtml = replaceDataTag(itemHtml, "DateInvoiced", dateInvoicedFormat.format(transaction.dateInvoiced));
                itemHtml = replaceDataTag(itemHtml, "InvoiceDay", invoiceDayFormat.format(transaction.dateInvoiced));
                itemHtml = replaceDataTag(itemHtml, "InvoiceHour", invoiceHourFormat.format(transaction.dateInvoiced));
                itemHtml = replaceDataTag(itemHtml, "Till", escapeMarkup(transaction.till));
                itemHtml = replaceDataTag(itemHtml, "Sequence", "" + transaction.sequence);

                double tenderedValue = 0;
                String tenderDescr = "";
                int tendersCount = transaction.tendering.size();
                // Only the first line item carries a tender summary. Later lines get an empty
                // description and a formatted zero amount. Descriptions are joined with "/" and
                // skipped when already contained, so Cash, Card, Cash gives "Cash/Card", while the
                // amount still adds all three.
                if (l == 0)
                {
                    for (int tenderIndex = 0; tenderIndex < tendersCount; tenderIndex++)
                    {
                        Tender tdr = (Tender)transaction.tendering.get(tenderIndex);
                        if (!tenderDescr.contains(tdr.description))
                        {
                            // Tips add the suffix after their description. The duplicate check
                            // above looks at the plain description, not at the suffixed form.
                            boolean isTip = tdr.status.equalsIgnoreCase("T");
                            if(tenderDescr.length() == 0)
                            { 
                                tenderDescr = tdr.description + ((isTip) ? tipString : "");
                            }
                            else
                            {
                                // Every later tender whose description is not yet in tenderDescr
                                // is appended to it.
                                tenderDescr += "/" + tdr.description;
                                if (isTip) tenderDescr += tipString;
                            }
                        }
                        tenderedValue += tdr.amount;
                    }
                }

                itemHtml = replaceDataTag(itemHtml, "TenderDescription", "" + escapeMarkup(tenderDescr));
                itemHtml = replaceDataTag(itemHtml, "TenderAmount", "" + currFormat.format(tenderedValue));

                double taxableValue = 0;
                double nontaxableValue = 0;
                double taxValue = 0;

                // A line's total goes to the taxable or nontaxable column by the same country rule
                // as the label. While taxesApplied is still false, a taxable line also adds up
                // every transaction tax amount into taxValue.
                if(country.equals("IL"))
                {
                    if (!lineItem.taxCode.equals("מעמ"))
                        nontaxableValue = lineItem.total;
                    else
                    {
                        if (!taxesApplied)
                        {
                            int taxesCount = transaction.taxes.size();
                            for (int tax = 0; tax < taxesCount; tax++)
                            {
                                Taxes taxes = (Taxes)transaction.taxes.get(tax);
                                taxValue += taxes.amount;
                            }
                        }
                        taxableValue = lineItem.total;
                    }                    
                }
                else
                {
                    if (!lineItem.taxable)
                        nontaxableValue = lineItem.total;
                    else
                    {
                        if (!taxesApplied)
                        {
                            int taxesCount = transaction.taxes.size();
                            for (int tax = 0; tax < taxesCount; tax++)
                            {
                                Taxes taxes = (Taxes)transaction.taxes.get(tax);
                                taxValue += taxes.amount;
                            }
                        }
                        taxableValue = lineItem.total;
                    }
                }
                itemHtml = replaceDataTag(itemHtml, "TaxableTotal", currFormat.format(taxableValue));
                itemHtml = replaceDataTag(itemHtml, "NontaxableTotal", currFormat.format(nontaxableValue));

                itemHtml = replaceDataTag(itemHtml, "Vat1Total", currFormat.format(lineItem.vatTax1));
                itemHtml = replaceDataTag(itemHtml, "Vat2Total", currFormat.format(lineItem.vatTax2));
                itemHtml = replaceDataTag(itemHtml, "VatGrossTotal", currFormat.format(lineItem.vatGross));
                // All transaction taxes are shown once, on the first taxable line, and
                // taxesApplied then suppresses them for later lines. Example: taxable lines of 10
                // and 5 with taxes of 1.50 show TaxTotal 1.50 and 11.50 plus vatGross on the first
                // line, then an empty TaxTotal and 5 plus vatGross on the second.
                if(country.equals("IL"))
                {
                    boolean tax1 = !lineItem.taxCode.equals("מעמ") || taxesApplied;
                    if (tax1)
                    {
                        itemHtml = replaceDataTag(itemHtml, "TaxTotal", "");
                        itemHtml = replaceDataTag(itemHtml, "TransactionTotal", currFormat.format(taxableValue + nontaxableValue + lineItem.vatGross));
                    }
                    else
                    {
                        itemHtml = replaceDataTag(itemHtml, "TaxTotal", currFormat.format(taxValue));
                        itemHtml = replaceDataTag(itemHtml, "TransactionTotal", currFormat.format(taxableValue + nontaxableValue + taxValue + lineItem.vatGross));
                        taxesApplied = true;   
                    }
                }
                else
                {
                    boolean tax = !lineItem.taxable || taxesApplied;
                    if (tax)
                    {
                        itemHtml = replaceDataTag(itemHtml, "TaxTotal", "");
                        itemHtml = replaceDataTag(itemHtml, "TransactionTotal", currFormat.format(taxableValue + nontaxableValue + lineItem.vatGross));
                    }
                    else
                    {
                        itemHtml = replaceDataTag(itemHtml, "TaxTotal", currFormat.format(taxValue));
                        itemHtml = replaceDataTag(itemHtml, "TransactionTotal", currFormat.format(taxableValue + nontaxableValue + taxValue + lineItem.vatGross));
                        taxesApplied = true;                    
                    }              
                }                

                String quantityColor;
                String priceColor;
                String extensionColor;
                // Picks the color by precedence: moved to a negative or positive number, then a
                // negative quantity below -0.001, then comped, then edited and not voided, then
                // the default. XmlExtentionColor gets a fixed name string, while the other color
                // tags get the footer's color values.
                if(lineItem.movedFrom < 0)
                {
                    itemHtml = replaceDataTag(itemHtml, "XmlExtentionColor", "movedFromColor");
                    quantityColor = priceColor = extensionColor = negativeColor;
                    priceColor = movedFromColor;
                    extensionColor = movedFromColor;
                }
                else if(lineItem.movedFrom > 0)
                {
                    itemHtml = replaceDataTag(itemHtml, "XmlExtentionColor", "movedToColor");
                    quantityColor = priceColor = extensionColor = negativeColor;
                    priceColor = movedToColor;
                    extensionColor = movedToColor;
                }
                else if(lineItem.quantity < -0.001)
                {
                    itemHtml = replaceDataTag(itemHtml, "XmlExtentionColor", "negativeColor");
                    quantityColor = priceColor = extensionColor = negativeColor;
                } 
                else if(!lineItem.compReason.isEmpty())
                {
                    itemHtml = replaceDataTag(itemHtml, "XmlExtentionColor", "OnTheHouseColor");
                    quantityColor = priceColor = extensionColor = positiveColor;
                    priceColor = onTheHouseColor;
                    extensionColor = onTheHouseColor;
                }
                else if(lineItem.changed > 0 && !lineItem.status.equals("V"))
                {
                    itemHtml = replaceDataTag(itemHtml, "XmlExtentionColor", "EditedColor");
                    quantityColor = priceColor = extensionColor = positiveColor;
                    priceColor = editedColor;
                    extensionColor = editedColor;
                    // An edited line highlights quantity and price on their own, and only when the
                    // matching modified-by text is not blank.
                    if(!lineItem.changedQuantity.trim().isEmpty())
                        itemHtml = replaceDataTag(itemHtml, "EditedQuantityColor", modifiedColor);
                    else
                        itemHtml = replaceDataTag(itemHtml, "EditedQuantityColor", "");
                    if(!lineItem.changedPrice.trim().isEmpty())
                        itemHtml = replaceDataTag(itemHtml, "EditedPriceColor", modifiedColor);
                    else
                        itemHtml = replaceDataTag(itemHtml, "EditedPriceColor", "");
                }
                else
                {
                    itemHtml = replaceDataTag(itemHtml, "XmlExtentionColor", "positiveColor");
                    quantityColor = priceColor = extensionColor = positiveColor;
                }
                itemHtml = replaceDataTag(itemHtml, "QuantityColor", quantityColor);
                itemHtml = replaceDataTag(itemHtml, "PriceColor", priceColor);
                itemHtml = replaceDataTag(itemHtml, "ExtentionColor", extensionColor);

                itemsHtml.append(itemHtml);

                // Lines with a negative movedFrom are rendered but left out of the sums. VAT per
                // line is vatGross minus total when vatGross differs from zero by more than
                // 0.0001, otherwise vatTax1 plus vatTax2. Total 100 with vatGross 120 gives 20.
                if(lineItem.movedFrom >= 0)
                {
                    if(country.equals("IL"))
                    {
                        if (lineItem.taxCode.equals("מעמ"))
                            taxableTotal += lineItem.total;
                        else
                            nontaxableTotal += lineItem.total;
                    }
                    else
                    {
                        if (lineItem.taxable)
                            taxableTotal += lineItem.total;
                        else
                            nontaxableTotal += lineItem.total;
                    }
                    vatTax1Total += lineItem.vatTax1;
                    vatTax2Total += lineItem.vatTax2;
                    vatGrossTotal += lineItem.vatGross;
                    vatTotal += (((lineItem.vatGross < -0.0001) || (lineItem.vatGross > 0.0001)) ? (lineItem.vatGross - lineItem.total) : (lineItem.vatTax1 + lineItem.vatTax2));
                }
            }

            // create tenders
            int tenderCount = transaction.tendering.size();
            StringBuilder tenderHtml = new StringBuilder();
            // Renders each tender from the tendering template. Tip and "G" type descriptions are
            // changed on the Tender object itself, so the change lasts beyond this render.
            for (int tenderIndex = 0; tenderIndex < tenderCount; tenderIndex++)
            {
                Tender tdr = (Tender)transaction.tendering.get(tenderIndex);
                String tenderTag = replaceDataTag(tendering, "TenderCode", escapeMarkup(tdr.code));
                if(tdr.status.equalsIgnoreCase("T") && !tdr.description.contains(tipString))
                    tdr.description = tdr.description + tipString;
                // Type "G" tenders append the last four characters of the card number. The card
                // number must have at least four characters, or substring throws.
                if(tdr.type.equals("G"))
                { 
                    String cardNumber = tdr.cardNumber.substring(tdr.cardNumber.length() - 4);
                    tdr.description = tdr.description + " " + cardNumber;
                }
                tenderTag = replaceDataTag(tenderTag, "TenderDescription", escapeMarkup(tdr.description));
                tenderTag = replaceDataTag(tenderTag, "TenderAmount", currFormat.format(tdr.amount));
                // Both optional sub-blocks are read from the unmodified tendering template, so
                // every tender starts with a complete copy of each.
                String cardApprovalBlockUk = getDataBlockContents("CardApprovalBlock", tendering);
                String foreignCurrencyBlock = getDataBlockContents("ForeignCurrencyBlock", tendering);
                // With no approval and no reference the card block is removed. A type "N" tender
                // then shows its amount converted at its rate with two decimals, so 50 at 1.25
                // gives "62.50 @ 1.25". Every other type drops the foreign-currency block.
                if(tdr.approval.trim().isEmpty() && tdr.reference.trim().isEmpty())
                {
                    tenderTag = replaceBlock(tenderTag, "CardApprovalBlock", "");
                    if(tdr.type.equalsIgnoreCase("N"))
                    {
                        DecimalFormat dblFormat = new DecimalFormat("#####0.00;-#####0.00");
                        String tenderAmount = dblFormat.format(tdr.amount * tdr.conversionRate);
                        tenderTag = replaceBlock(tenderTag, "ForeignCurrencyBlock", 
                                                 replaceDataTag(
                                                    replaceDataTag(
                                                        foreignCurrencyBlock, 
                                                        "ForeignCurrencyInfo", 
                                                        tenderAmount + " @ " + tdr.conversionRate),
                                                 "CurrencyInfoLabel", core.getLiteral("Foreign Currency Info") + ":")
                                                );
                    }
                    else
                        tenderTag = replaceBlock(tenderTag, "ForeignCurrencyBlock", "");
                    tenderTag = replaceDataTag(tenderTag, "TenderApproval", "");
                    tenderTag = replaceDataTag(tenderTag, "TenderReference", "");
                }
                else
                {
                    // When there is an approval or a reference, the card block is filled with both
                    // and the foreign-currency block is dropped. The flat approval and reference
                    // tags are filled as well, for templates that use those outside the block.
                    tenderTag = replaceBlock(tenderTag, "CardApprovalBlock", replaceDataTag(replaceDataTag(cardApprovalBlockUk, "TenderApproval", escapeMarkup(tdr.approval)), "TenderReference", escapeMarkup(tdr.reference)));
                    tenderTag = replaceBlock(tenderTag, "ForeignCurrencyBlock", "");
                    tenderTag = replaceDataTag(tenderTag, "TenderApproval", escapeMarkup(tdr.approval));
                    tenderTag = replaceDataTag(tenderTag, "TenderReference", escapeMarkup(tdr.reference));
                }
                tenderTag = replaceDataTag(tenderTag, "TenderUser", escapeMarkup(tdr.user));
                tenderHtml.append(tenderTag);
            }
            reportBodyWithTransId = replaceBlock(reportBodyWithTransId, "TenderingBlock", tenderHtml.toString() );

            // create taxes
            int taxesCount = transaction.taxes.size();
            StringBuilder taxHtml = new StringBuilder();
            double totalTaxAmount = 0;
            // Each tax authority gets its own row, and totalTaxAmount sums every tax amount on the
            // transaction.
            for (int tax = 0; tax < taxesCount; tax++)
            {
                Taxes taxes = (Taxes)transaction.taxes.get(tax);
                String taxTag = replaceDataTag(taxesBlock, "TaxAuthorityCode", escapeMarkup(taxes.authority));
                taxTag = replaceDataTag(taxTag, "TaxAmount", currFormat.format(taxes.amount));
                taxHtml.append(taxTag);
                totalTaxAmount += taxes.amount;
            }
            
            // The transaction tax total is the tax rows plus the VAT derived from the counted
            // lines, and it feeds both the body and the report total. Example: taxable 100,
            // nontaxable 20, taxes 5 and VAT 0 give a TransactionTotal of 125.
            reportTaxableTotal = reportTaxableTotal + taxableTotal;
            reportNontaxableTotal = reportNontaxableTotal + nontaxableTotal;
            double taxTotal = totalTaxAmount + vatTotal;
            reportTaxTotal = reportTaxTotal + taxTotal;

            reportBodyWithTransId = replaceBlock(reportBodyWithTransId, "TaxesBlock", taxHtml.toString());
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "TaxableTotal", currFormat.format(taxableTotal));
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "NontaxableTotal", currFormat.format(nontaxableTotal));
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "Vat1Total", currFormat.format(vatTax1Total));
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "Vat2Total", currFormat.format(vatTax2Total));
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "VatGrossTotal", currFormat.format(vatGrossTotal));
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "TaxTotal", currFormat.format(taxTotal));
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "TransactionTotal", currFormat.format(taxableTotal + nontaxableTotal + totalTaxAmount + vatTotal));
            // The row color follows the transaction's own total field, not the sums computed here.
            reportBodyWithTransId = replaceDataTag(reportBodyWithTransId, "TransactionColor", ((transaction.total < (-0.0001)) ? negativeColor : positiveColor));

            reportBodyWithTransId = replaceBlock(reportBodyWithTransId, "LineItemsBlock", itemsHtml.toString());
            // Collapses every run of two or more whitespace characters into one space. This also
            // affects whitespace inside any values that were filled into the body.
            reportBodyWithTransId = reportBodyWithTransId.replaceAll("\\s{2,}", " ");
            // Each transaction goes out on the socket as soon as it is complete in HTML mode. Both
            // modes append it to the report file in the same order as the header and footer.
            if (!export)
                core.getWebServer().sendHtmlResponse(socket, reportBodyWithTransId, false, false, true);
            core.getWebServer().writeFileAppend(reportFileName, reportBodyWithTransId);
        }

        // Footer totals: ReportTotal is taxable plus nontaxable plus tax, summed over only the
        // transactions that were rendered. errorMessage is not reassigned anywhere in this method.
        String reportFooter = htmlFooter;
        reportFooter = replaceDataTag(reportFooter, "ReportTaxableTotal", currFormat.format(reportTaxableTotal));
        reportFooter = replaceDataTag(reportFooter, "ReportNontaxableTotal", currFormat.format(reportNontaxableTotal));
        reportFooter = replaceDataTag(reportFooter, "ReportTaxTotal", currFormat.format(reportTaxTotal));
        reportFooter = replaceDataTag(reportFooter, "ReportTotal", currFormat.format(reportTaxableTotal + reportNontaxableTotal + reportTaxTotal));
        reportFooter = replaceDataTag(reportFooter, "Errors", errorMessage);

        core.getWebServer().writeFileAppend(reportFileName, reportFooter);

        // The HTML footer call is the only one with true as its second flag, which closes the
        // streamed response. Export sends the finished file in a single step instead.
        if (!export)
            core.getWebServer().sendHtmlResponse(socket, reportFooter, false, true, true);
        else
            core.getWebServer().sendHtmlExportFile(socket, reportFileName, "");

        return true;
    }

    /**
     * Replaces the five markup-special characters with entities, so "A&B <x>" becomes "A&amp;B
     * &lt;x&gt;". Any other character is copied unchanged, and a null input returns null.
     */
    private static String escapeMarkup(String value)
    {
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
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
