/*
 * Builds the items-sold report by filling a template with one row per sold item and the totals. A
 * caller runs initialize, chooses either a reset or a date range, may set an item list, user name
 * and till, then calls loadData to fetch the rows and getReportHtml to render them. getReportHtml
 * sorts the rows, renders each through a line-item block, sums the amounts with and without VAT,
 * and places the result in one of two variant blocks chosen by the country code. In export mode
 * the filled template is only written to an .xml file; otherwise it is also sent over the socket
 * and written as .html.
 */
package QuameNix;

import MilaRa.ItemReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.ReceiptPrintSetup;
import QuasaLix.ReportItemSold;
import QuasaLix.Reset;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

/**
 * Implements ItemReportObject, whose setItemList override lets the caller limit the query to
 * chosen items; getReportFileName is empty until getReportHtml has run.
 */
public class ItemsSold implements ItemReportObject
{
    /**
     * Base name shared by the template lookup (".tml" for export, ".tmpl" otherwise) and the
     * report file name (".xml" or ".html").
     */
    static final String template = "items_sold";

    /**
     * Copied from core in initialize; getReportHtml calls equals on it, so initialize must run
     * before getReportHtml.
     */
    String countryCode;

    ServerCore core = null;
    Socket socket = null;
    ReceiptPrintSetup companyInfo = null;
    /**
     * Raw Vector of ReportItemSold rows filled by loadData; getReportHtml sorts it in place, so
     * the stored order changes after rendering.
     */
    Vector itemsSold = null;
    boolean byReset = false;
    Timestamp fromDate = null;
    Timestamp thruDate = null;
    Reset reset = null;
    String html = "";
    boolean export = false;
    String reportFileName = "";
    /**
     * Null means no item filter; loadData then passes null rather than a list to the query.
     */
    String[] itemList = null;
    /**
     * An empty user name removes UserNameBlock from the output; any other value is shown in it and
     * also passed to the query.
     */
    String userName = "";
    /**
     * Used only in date mode; reset mode takes the till from the Reset object instead.
     */
    String till = "";

    public ItemsSold() {}

    @Override
    public void initialize(ServerCore core, Socket socket, boolean export)
    {
        this.core = core;
        this.socket = socket;
        this.export = export;
        countryCode = core.getCountry();
    }

    @Override
    public String getReportFileName()
    {
        return reportFileName;
    }

    @Override
    public void setByReset(Reset reset)
    {
        // Switches to reset mode; any dates set earlier stay stored but are ignored while byReset
        // is true.
        this.reset = reset;
        byReset = true;
    }

    @Override
    public void setByDates(Timestamp from, Timestamp thru)
    {
        // Both timestamps must be non-null before getReportHtml, which formats them for the Range
        // text in date mode.
        fromDate = from;
        thruDate = thru;
        byReset = false;
    }

    @Override
    public void setItemList(String list)
    {
        // Splits on semicolons, e.g. "A1;B2" gives ["A1","B2"]; String.split drops trailing
        // empties, so "A1;B2;" gives the same two entries, while a null or empty list clears the
        // filter.
        if (list != null && !list.isEmpty())
           itemList = list.split(";");
        else
           itemList = null;
    }

    public void setUserName(String name)
    {
        userName = name;
    }

    public void setTill(String tillNum)
    {
        till = tillNum;
    }

    @Override
    public void loadData()
    {
        // The item filter is copied into a new ArrayList, or left null when there is none; reset
        // mode queries by till and sequence with null dates, and date mode uses till, sequence 0
        // and both timestamps.
        companyInfo = core.getReceiptPrintSetup();
        ArrayList<String> itemListArray = null;
        if (itemList != null)
           itemListArray = new ArrayList<>(Arrays.asList(itemList));
        // Which query runs depends on byReset, so whichever of setByReset and setByDates was
        // called last decides it.
        if (byReset)
           itemsSold = core.getItemSoldData(userName, reset.till, reset.sequence, null, null, itemListArray);
        else
           itemsSold = core.getItemSoldData(userName, till, 0, fromDate, thruDate, itemListArray);
    }

    @Override
    public boolean getReportHtml()
    {
        int ii, count;
        SimpleDateFormat sdFormat, dateTimeFormat;
        DecimalFormat quantityFormat, currencyFormat, priceFormat;
        ReportItemSold itemSold;
        double salesTotal, salesTotalVatIncluded;
        StringBuilder out = new StringBuilder(), lineItemsBlockOut;

        // A missing or empty result becomes an empty Vector, so the sort and row loop run zero
        // times and the report still renders with zero totals.
        if (itemsSold == null || itemsSold.isEmpty())
           itemsSold = new Vector();

        if (export)
           html = core.getWebServer().getTemplateHtml(template + ".tml");
        else
           html = core.getWebServer().getTemplateHtml(template + ".tmpl");
        // Returns before anything is sent or written, so reportFileName keeps whatever value it
        // had before.
        if (html == null)
           return false;

        if (export)
        {
           String reportStylesXml = core.getWebServer().getReportStylesXml();
           html = Utility.replaceDataTag(html, "ReportStylesBlock", reportStylesXml);
        }

        // DateRun uses the web server's date format, not the DateFormat block read from the
        // template further down.
        sdFormat = new SimpleDateFormat(core.getWebServer().getDateFormat());
        html = Utility.replaceDataTag(html, "DateRun", sdFormat.format(new Date()));
        
        dateTimeFormat = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
        String range = "";
        // Reset mode gives e.g. "For Till 3 Sequence 12"; date mode joins the localized From and
        // Through literals with both timestamps in the web server's date-time format.
        if (byReset)
           range = "For Till " + reset.till + " Sequence " + reset.sequence;
        else
           range = " " + core.getLiteral("From") + " " + dateTimeFormat.format(fromDate) + " " + core.getLiteral("Through") + " " + dateTimeFormat.format(thruDate);
        html = Utility.replaceDataTag(html, "Range", range);

        if (userName.isEmpty())
           html = Utility.replaceBlock(html, "UserNameBlock", "");
        else
        {
           // The block's contents are filled with the user name and then put back in place of the
           // block.
           String block = Utility.getDataBlockContents("UserNameBlock", html);
           block = Utility.replaceDataTag(block, "UserName", userName);
           html = Utility.replaceBlock(html, "UserNameBlock", block);
        }

        String itemSoldBlock;
        String lineItemsBlock;

        // Keeps the contents of the variant block for this country as the row template and blanks
        // the other variant in html; the kept block stays in html until it is replaced with the
        // filled copy further down.
        if (countryCode.equals("IL"))
        {
           itemSoldBlock = Utility.getDataBlockContents("ItemSoldBlockIL", html);
           html = Utility.replaceBlock(html, "ItemSoldBlock", "");
        }
        else
        {
           itemSoldBlock = Utility.getDataBlockContents("ItemSoldBlock", html);
           html = Utility.replaceBlock(html, "ItemSoldBlockIL", "");
        }

        // Read from the whole html, but filled output is put back inside itemSoldBlock, replacing
        // its LineItemsBlock.
        lineItemsBlock = Utility.getDataBlockContents("LineItemsBlock", html);

        // Number and date patterns are stored in template blocks; each is read and then blanked so
        // the pattern text never shows, e.g. a currency pattern "#,##0.00" turns 1234.5 into
        // "1,234.50".
        String dateFormatStr = Utility.getDataBlockContents("DateFormat", html);
        html = Utility.replaceBlock(html, "DateFormat", "");
        String currencyFormatStr = Utility.getDataBlockContents("CurrencyFormat", html);
        html = Utility.replaceBlock(html, "CurrencyFormat", "");
        String priceFormatStr = Utility.getDataBlockContents("PriceFormat", html);
        html = Utility.replaceBlock(html, "PriceFormat", "");
        String quantityFormatStr = Utility.getDataBlockContents("QuantityFormat", html);
        html = Utility.replaceBlock(html, "QuantityFormat", "");

        // Without receipt setup data the company tags are still replaced, with empty strings, so
        // no tag text remains.
        if (companyInfo != null)
        {
            html = Utility.replaceDataTag(html, "CompanyName", companyInfo.companyName);
            html = Utility.replaceDataTag(html, "CompanyAddress1", companyInfo.companyAddress1);
            html = Utility.replaceDataTag(html, "CompanyAddress2", companyInfo.companyAddress2);
            html = Utility.replaceDataTag(html, "CompanyCity", companyInfo.companyCity);
            html = Utility.replaceDataTag(html, "CompanyState", companyInfo.companyState);
            html = Utility.replaceDataTag(html, "CompanyZip", companyInfo.companyZip);
        }
        else
        {
            html = Utility.replaceDataTag(html, "CompanyName", "");
            html = Utility.replaceDataTag(html, "CompanyAddress1", "");
            html = Utility.replaceDataTag(html, "CompanyAddress2", "");
            html = Utility.replaceDataTag(html, "CompanyCity", "");
            html = Utility.replaceDataTag(html, "CompanyState", "");
            html = Utility.replaceDataTag(html, "CompanyZip", "");
        }

        sdFormat = new SimpleDateFormat(dateFormatStr);
        currencyFormat = new DecimalFormat(currencyFormatStr);
        quantityFormat = new DecimalFormat(quantityFormatStr);
        priceFormat = new DecimalFormat(priceFormatStr);

        lineItemsBlockOut = new StringBuilder();

        // Rows are reordered with ItemIdCompare before rendering, so line order follows that
        // comparator.
        Collections.sort(itemsSold, new ItemIdCompare());
        count = itemsSold.size();
        salesTotal = 0.00d;
        salesTotalVatIncluded = 0.00d;

        // Totals are summed from the raw double amounts, not from the formatted strings: rows of
        // 10.005 and 2.5 add to 12.505, which is formatted once afterwards.
        for (ii = 0; ii < count; ii++)
        {
            itemSold = (ReportItemSold)itemsSold.get(ii);
            String list = lineItemsBlock;
            list = Utility.replaceDataTag(list, "ItemCode", itemSold.itemId);
            list = Utility.replaceDataTag(list, "AccountingId", itemSold.accountingId);
            list = Utility.replaceDataTag(list, "ItemDescription", itemSold.description);
            list = Utility.replaceDataTag(list, "Quantity", quantityFormat.format(itemSold.quantity));
            list = Utility.replaceDataTag(list, "Amount", currencyFormat.format(itemSold.amount));
            list = Utility.replaceDataTag(list, "AmountVatIncluded", currencyFormat.format(itemSold.amountVatIncluded));
            lineItemsBlockOut.append(list);
            salesTotal += itemSold.amount;
            salesTotalVatIncluded += itemSold.amountVatIncluded;
        }

        // Totals are filled first, then the rendered line items replace LineItemsBlock inside the
        // same variant block.
        itemSoldBlock = Utility.replaceDataTag(itemSoldBlock, "ItemSoldTotal", currencyFormat.format(salesTotal));
        itemSoldBlock = Utility.replaceDataTag(itemSoldBlock, "ItemSoldTotalVatIncluded", currencyFormat.format(salesTotalVatIncluded));
        itemSoldBlock = Utility.replaceBlock(itemSoldBlock, "LineItemsBlock", lineItemsBlockOut.toString());

        out.append(itemSoldBlock);

        // The filled variant replaces the block that was kept for this country.
        if (countryCode.equals("IL"))
           html = Utility.replaceBlock(html, "ItemSoldBlockIL", out.toString());
        else
           html = Utility.replaceBlock(html, "ItemSoldBlock", out.toString());

        html = Utility.replaceDataTag(html, "Errors", "");
        // Only the non-export path answers on the socket; both paths write the file below.
        if (!export)
           core.getWebServer().sendHtmlResponse(socket, html, true, true);

        if (export)
           reportFileName = core.getWebServer().getReportPath() + template + ".xml";
        else
           reportFileName = core.getWebServer().getReportPath() + template + ".html";

        try
        {
            // A write failure goes to core.raiseException and the method still returns true.
            Utility.writeXml(reportFileName, html);
        }
        catch (IOException e)
        {
            core.raiseException(e);
        }

        return true;
    }

}
