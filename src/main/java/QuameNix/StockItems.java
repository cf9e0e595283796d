/*
 * Produces a listing of stock items from the stock_items template. Normally the HTML is streamed
 * to a socket and also saved as an .html report; in export mode it uses the .tml template and
 * writes only to an .xml report file. After initialize and loadData, getReportHtml splits the
 * template into header, item and footer blocks and fills one item block per item with isStock set.
 * It writes header, body and footer in that order, each to the report file and, unless exporting,
 * to the socket. Number and date patterns come from format blocks inside the footer.
 */
package QuameNix;

import MilaRa.ReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.Item;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class StockItems implements ReportObject {

    static final String template = "stock_items";

    ServerCore core = null;
    Socket socket = null;
    ReceiptPrintSetup companyInfo = null;
    /**
     * Raw Vector of Item objects taken from core in loadData; entries are cast to Item when read.
     */
    Vector itemsList = null;

    String html = "";
    boolean export = false;
    String reportFileName = "";

    public StockItems() {

    }

    public void initialize(ServerCore core, Socket socket, boolean export) {
        this.core = core;
        this.socket = socket;
        this.export = export;
    }

    public void setByDates(Timestamp startDateTime, Timestamp endDateTime) {
        //not used - does not apply to this report
    }


    public void setByReset(Reset r) {
        //not used - does not apply to this report
    }

    public String getReportFileName() {
        return reportFileName;
    }

    /**
     * companyInfo may come back null here; getReportHtml then blanks the company tags.
     */
    public void loadData() {
        this.companyInfo = this.core.getReceiptPrintSetup();
        this.itemsList = core.getItemList();
    }

    public boolean getReportHtml() {
        // A null list is replaced with an empty Vector so the loop below runs zero times. The
        // report is still produced, with ItemCount 0 and an empty body.
        if(itemsList == null || itemsList.isEmpty())
            itemsList = new Vector(); // return an empty collection

        if (export)
            html = core.getWebServer().getTemplateHtml(template + ".tml");
        else
            html = core.getWebServer().getTemplateHtml(template + ".tmpl");

        if (html == null) {
            //failed to open template
            return false;
        }

        // The extension follows the mode: .xml when exporting, .html otherwise, in the web
        // server's report path.
        if (export) {
            //get fully qualified file name, including path, for report file name
            reportFileName = core.getWebServer().getReportPath() + template + ".xml";
        }
        else {
            //get fully qualified file name, including path, for report file name
            reportFileName = core.getWebServer().getReportPath() + template + ".html";
        }

        //create/overwrite existing report file
        //will append html to the file later
        try {
            // Writing an empty string truncates any earlier report, so the three appends below
            // start from an empty file.
            Utility.writeXml(reportFileName, "");
        }
        catch (IOException ioe) {
            // The IOException is handed to core, and the method carries on to the appends and
            // socket writes.
            core.raiseException(ioe);
        }

        String headerBlock = Utility.getDataBlockContents("HeaderBlock", html);
        String footerBlock = Utility.getDataBlockContents("FooterBlock", html);

        if (export) {
            // Report styles are inserted only in export mode.
            headerBlock = Utility.replaceDataTag(headerBlock, "ReportStylesBlock", core.getWebServer().getReportStylesXml());
        }

        //set report date
        SimpleDateFormat df = new SimpleDateFormat(core.getWebServer().getDateFormat());
        headerBlock = Utility.replaceDataTag(headerBlock, "DateRun", df.format(new Date()));

        String itemBlock = Utility.getDataBlockContents("ItemBlock", html);

        // Each format pattern is read from the footer, then its block is replaced with a newline
        // so the pattern text is not part of the footer output.
        String dateFormat = Utility.getDataBlockContents("DateFormat", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "DateFormat", "\n");

        // The CurrencyFormat contents are read and discarded; only the block's removal from the
        // footer takes effect.
        Utility.getDataBlockContents("CurrencyFormat", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "CurrencyFormat", "\n");

        String percentFormat = Utility.getDataBlockContents("PercentFormat", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "PercentFormat", "\n");

        String quantityFormat = Utility.getDataBlockContents("QuantityFormat", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "QuantityFormat", "\n");

        String priceFormat = Utility.getDataBlockContents("PriceFormat", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "PriceFormat", "\n");

        df = new SimpleDateFormat(dateFormat);
        // The PriceFormat pattern builds cf, and QuantityFormat builds qf, which formats on-hand
        // quantities.
        DecimalFormat cf = new DecimalFormat(priceFormat);
        DecimalFormat qf = new DecimalFormat(quantityFormat);
        DecimalFormat pf = new DecimalFormat(percentFormat);

        //Fill in Company Information Fields
        if(companyInfo != null) {
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyName", companyInfo.companyName);
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress1", companyInfo.companyAddress1);
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress2", companyInfo.companyAddress2);
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyCity", companyInfo.companyCity);
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyState", companyInfo.companyState);
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyZip", companyInfo.companyZip);
        }
        else {
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyName", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress1", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress2", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyCity", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyState", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyZip", "");
        }

        String tempItemBlock = "";
        Item tempItem = null;

        StringBuilder sb = new StringBuilder();

        int iEnd = itemsList.size();
        int itemCount = 0;
        for (int i = 0; i < iEnd; i++) {
            tempItem = (Item)itemsList.get(i);

            // Only items flagged isStock get a copy of the item block and count toward ItemCount;
            // all others are skipped.
            if(tempItem.isStock) {
                itemCount++;
                tempItemBlock = itemBlock;

                // The code is passed through encodeString before insertion.
                tempItemBlock = Utility.replaceDataTag(tempItemBlock, "ItemId", Utility.encodeString(tempItem.code));
                // The code has its markup characters escaped. Only the description is passed
                // through Utility.insertSpecial.
                tempItemBlock = Utility.replaceDataTag(tempItemBlock, "ItemDescription", Utility.insertSpecial(tempItem.description));
                tempItemBlock = Utility.replaceDataTag(tempItemBlock, "ItemQuantityOnHand", qf.format(tempItem.onHand));
                sb.append(tempItemBlock);
            }
        }

        // ItemCount is known only after the loop, which is why the header is not written until
        // now.
        headerBlock = Utility.replaceDataTag(headerBlock, "ItemCount", itemCount + "");

        //write to socket
        if (!export) {
            // Only the header passes true as the first flag and only the footer passes true as the
            // second, so the three calls form one response.
            core.getWebServer().sendHtmlResponse(socket, headerBlock, true, false);
        }
        //append report file
        core.getWebServer().writeFileAppend(reportFileName, headerBlock);

        // The body is built fully in memory and written in one call to each destination.
        String reportBodyHtml = sb.toString();

        //write to socket
        if (!export) {
            core.getWebServer().sendHtmlResponse(socket, reportBodyHtml, false, false);
        }
        //append report file
        core.getWebServer().writeFileAppend(reportFileName, reportBodyHtml);

        //clear out unused errors data tag, if any exists
        footerBlock = Utility.replaceDataTag(footerBlock, "Errors", "");

        //finalize html response
        if (!export) {
           core.getWebServer().sendHtmlResponse(socket, footerBlock, false, true);
        }
        //append report file
        core.getWebServer().writeFileAppend(reportFileName, footerBlock);

        return true;

    }

}
