package QuameNix;

import MilaRa.ReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.Till;
import QuasaLix.TransactionReportOptions;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Lists transactions that do not balance, filled from the out_of_balance_transactions template.
 * Callers set a range with setByReset or setByDates, then call loadData before getReportHtml.
 */
public class OutOfBalanceTransactions implements ReportObject {
    static final String template = "out_of_balance_transactions";
    String countryCode;
    ServerCore core = null;             // this class' instance of ServerCore object
    Socket socket = null;

    ReceiptPrintSetup companyInfo = null;
    Vector tills = null;
    Vector<String> dataLines;

    boolean byReset = false;
    Timestamp fromDate = null;          // range of dates
    Timestamp thruDate = null;          // both set by setByReset to start & end

    Reset reset = null;
    String html = "";                   // will be the report html when function returns
    boolean export = false;             // export = true, normal = false
    String reportFileName = "";         // filename of the completed report html
    boolean hasCompReasons = false;
    boolean showGraphs = false;
    Till till = null;                   // till corresponding to the reset
    int noSaleCount = 0;                // number of no-sales for this till

    ///////////////////////////////////
    // Implements interface ReportObject
    ///////////////////////////////////
    @Override
    public void initialize(ServerCore serverCore, Socket clientSocket, boolean exportReport) {
        core = serverCore;
        socket = clientSocket;
        export = exportReport;
    }

    @Override
    public String getReportFileName() {
        return reportFileName;
    }

    @Override
    public void setByReset(Reset r) {
        // r must be non-null; the report range becomes the reset's start and end times.
        reset = r;                      // get the date range from the given reset:
        fromDate = reset.start;
        thruDate = reset.end;
        byReset = true;
    }

    @Override
    public void setByDates(Timestamp f, Timestamp t) {
        fromDate = f;
        thruDate = t;
        byReset = false;
    }

    @Override
    public void loadData() {
        companyInfo = core.getReceiptPrintSetup();

        // The till and its no-sale count are read only for a reset range; with a date range
        // noSaleCount stays 0.
        if(byReset){
            if (reset != null) {
                till = core.getTillByName(reset.till);  // Gets this till's corresponding table row
                noSaleCount = till.noSaleCount;
            }
        }

        TransactionReportOptions options = new TransactionReportOptions();

        options.fromDate = fromDate;
        options.thruDate = thruDate;
        options.reset = reset;

        // Each returned line is a TransactionData element, and the number of lines is the
        // transaction count shown as Total.
        dataLines = core.getOutOfBalanceTransactionData(options);
    }

    /**
     * Fills the template, writes the report file and, unless exporting, sends the html to the
     * socket. Returns false only when the template cannot be read.
     */
    @Override
    public boolean getReportHtml(){  // returns false if can't get html string from template file
        html = core.getWebServer().getTemplateHtml(template+".tmpl"); // get tmpl and fill in the tags
        if (html == null) return false;   // error!

        // get the filename to write the report to
        reportFileName = core.getWebServer().getReportPath() + template +".html";

        // delete contents of the report file
        try { Utility.writeXml(reportFileName, ""); } // blank out any existing report file
        catch(IOException ie) { core.raiseException(ie);
        }

        // The blocks are read from the untouched template before html is rewritten by the
        // replaceBlock calls below.
        String HeaderBlock = Utility.getDataBlockContents("HeaderBlock", html);
        String FooterBlock = Utility.getDataBlockContents("FooterBlock", html);

        String dateRun = new SimpleDateFormat(core.getWebServer().getDateFormat()).format(new Date());
        HeaderBlock = Utility.replaceDataTag(HeaderBlock, "DateRun", dateRun);

        String DataBlock = Utility.getDataBlockContents("DataBlock", html);

        // Because shows numbers, don't need dateFormat, currencyFormat, percentFormat or quantityFormat;

        String DateFormat = Utility.getDataBlockContents("DateFormat", FooterBlock);
        // Each format block is read first and then removed from the footer, so its pattern text is
        // not shown; swapping the two steps would lose the pattern.
        FooterBlock   = Utility.replaceBlock(FooterBlock, "DateFormat", "\n");  // erase empty block

        String CurrencyFormat = Utility.getDataBlockContents("CurrencyFormat", FooterBlock);
        FooterBlock   = Utility.replaceBlock(FooterBlock, "CurrencyFormat", "\n");  // erase empty block

        String PercentFormat = Utility.getDataBlockContents("PercentFormat", FooterBlock);
        FooterBlock   = Utility.replaceBlock(FooterBlock, "PercentFormat", "\n");  // erase empty block

        String QuantityFormat = Utility.getDataBlockContents("QuantityFormat", FooterBlock);
        FooterBlock   = Utility.replaceBlock(FooterBlock, "QuantityFormat", "\n");  // erase empty block

            String PriceFormat = Utility.getDataBlockContents("PriceFormat", FooterBlock);
            FooterBlock   = Utility.replaceBlock(FooterBlock, "PriceFormat", "\n");  // erase empty block

        SimpleDateFormat sdf = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());

        DecimalFormat currency = new DecimalFormat(PriceFormat);
        DecimalFormat quantity = new DecimalFormat(QuantityFormat);
        DecimalFormat percent = new DecimalFormat(PercentFormat);

        // HeaderBlock
        if (companyInfo != null)
            HeaderBlock = Utility.replaceDataTag(HeaderBlock, "CompanyName", companyInfo.companyName);
        else HeaderBlock = Utility.replaceDataTag(HeaderBlock, "CompanyName", "");
        if (companyInfo != null)
            HeaderBlock = Utility.replaceDataTag(HeaderBlock, "CompanyAddress1", companyInfo.companyAddress1);
        else HeaderBlock = Utility.replaceDataTag(HeaderBlock, "CompanyAddress1", "");
        if (companyInfo != null)
            HeaderBlock = Utility.replaceDataTag(HeaderBlock, "CompanyAddress2", companyInfo.companyAddress2);
        else HeaderBlock = Utility.replaceDataTag(HeaderBlock, "CompanyAddress2", "");
        if (companyInfo != null)
            HeaderBlock = Utility.replaceDataTag(HeaderBlock, "CompanyCity", companyInfo.companyCity);
        else HeaderBlock = Utility.replaceDataTag(HeaderBlock, "CompanyCity", "");
        if (companyInfo != null)
            HeaderBlock = Utility.replaceDataTag(HeaderBlock, "CompanyState", companyInfo.companyState);
        else HeaderBlock = Utility.replaceDataTag(HeaderBlock, "CompanyState", "");
        if (companyInfo != null)
            HeaderBlock = Utility.replaceDataTag(HeaderBlock, "CompanyZip", companyInfo.companyZip);
        else HeaderBlock = Utility.replaceDataTag(HeaderBlock, "CompanyZip", "");

        int total = dataLines.size();  // number of transactions

        HeaderBlock = Utility.replaceDataTag(HeaderBlock, "Total", "" + total);

        // fromDate and thruDate must be set by setByReset or setByDates before this; both are
        // formatted with the date-time pattern.
        HeaderBlock = Utility.replaceDataTag(HeaderBlock, "StartDate", sdf.format(fromDate));
        HeaderBlock = Utility.replaceDataTag(HeaderBlock, "EndDate", sdf.format(thruDate));

        html = Utility.replaceBlock(html, "HeaderBlock", HeaderBlock);

            String thisBlock = "";
            String transactionData = "";
        StringBuilder all = new StringBuilder();

        for(int i = 0; i < total; i++) { // for all the transactions

            transactionData = dataLines.get(i);
            // Strips the outer TransactionData element so the inner tags can be looked up by name.
            transactionData = Utility.getElement("TransactionData", transactionData);

            // Each row starts from the unfilled DataBlock, so tags filled for one transaction
            // never carry into the next.
            thisBlock = DataBlock; // from earlier extraction, put in a new string

            String value = Utility.getElement("TransactionNumber", transactionData);
            thisBlock = Utility.replaceDataTag(thisBlock, "TransactionNumber", value);

            value = Utility.getElement("InvoiceNumber", transactionData);
            thisBlock = Utility.replaceDataTag(thisBlock, "InvoiceNumber", value);

            value = Utility.getElement("BalanceExcludingLineVoids", transactionData);
            // Any balance written in exponent form, such as "1.0E-12", is shown as 0.0; this
            // applies to every value containing "E".
            if (value.contains("E")) value = "0.0";
            thisBlock = Utility.replaceDataTag(thisBlock, "BalanceExcludingLineVoids", value);

            value = Utility.getElement("BalanceWithLineVoids", transactionData);
            if (value.contains("E")) value = "0.0";
            thisBlock = Utility.replaceDataTag(thisBlock, "BalanceWithLineVoids", value);

            all.append(thisBlock);  // each line appended into one large string
        }

        html = Utility.replaceBlock(html, "DataBlock", all.toString());

        FooterBlock = Utility.replaceDataTag(FooterBlock, "Errors", ""); // no errors - for now, anyway
        html = Utility.replaceBlock(html, "FooterBlock", FooterBlock);

        // Appended to the file blanked above; the full html is written again below.
        core.getWebServer().writeFileAppend(reportFileName, html);

        // Only the normal report is sent back over the socket; an export only produces the file.
        if(!export)core.getWebServer().sendHtmlResponse(socket, html, true, true);

        // An export is saved with an .xml extension, a normal report as .html, both under the
        // report path.
        if(export) reportFileName = core.getWebServer().getReportPath() + this.template +".xml"; // for www
        else reportFileName = core.getWebServer().getReportPath() + this.template +".html"; // for desktop
        try { Utility.writeXml(reportFileName, html); } // update the report html file
        catch(IOException ie) { core.raiseException(ie);}

        return true;
    } // end getReportHtml()


}// end class OutOfBalanceTransactions
