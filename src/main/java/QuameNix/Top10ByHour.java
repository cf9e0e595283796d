/*
 * Builds the top ten items by hour report for a till reset or a date range, and either sends it as
 * HTML over the socket or exports it as XML. Callers first call initialize, then setByReset or
 * setByDates, then loadData, then getReportHtml, and only after that getReportFileName.
 * getReportHtml gathers every line item from the loaded transactions, sorts them, and walks them
 * in order. It groups adjacent items by invoiced hour, totals each item within that hour, and
 * fills the template's HourBlock once per hour with up to ten items, ranked by quantity and then
 * by total.
 */
package QuameNix;

import MilaRa.ReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.LineItem;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class Top10ByHour implements ReportObject {
    /**
     * Base name shared by the template lookup (.tml or .tmpl) and the output file (.xml or .html).
     */
    static final String template = "top_10_by_hour";

    ServerCore core = null;
    Socket socket = null;
    ReceiptPrintSetup companyInfo = null;
    /**
     * Raw Vector of Transaction objects filled by loadData; getReportHtml casts each element to
     * Transaction.
     */
    Vector transactions = null;

    /**
     * Chooses the Range heading: the till and sequence when true, the from and thru timestamps
     * when false.
     */
    boolean byReset = false;
    Timestamp fromDate = null;
    Timestamp thruDate = null;
    Reset reset = null;

    String html = "";
    boolean export = false;
    /**
     * Stays empty until getReportHtml reaches its end, so getReportFileName is only meaningful
     * after that call.
     */
    String reportFileName = "";

    /**
     * Must run before loadData or getReportHtml, because both call through core, and the HTML
     * response goes to this socket.
     */
    @Override
    public void initialize(ServerCore coreIn, Socket socketIn, boolean exportFlag) {
        core = coreIn;
        socket = socketIn;
        export = exportFlag;
    }

    @Override
    public String getReportFileName() {
        return reportFileName;
    }

    @Override
    public void setByReset(Reset resetIn) {
        reset = resetIn;
        byReset = true;
    }

    @Override
    public void setByDates(Timestamp fromDateIn, Timestamp thruDateIn) {
        fromDate = fromDateIn;
        thruDate = thruDateIn;
        byReset = false;
    }

    @Override
    public void loadData() {
        companyInfo = core.getReceiptPrintSetup();

        // The reset and both timestamps are all passed on; the fields that were not set for the
        // chosen mode remain null from their initializers.
        TransactionReportOptions trans = new TransactionReportOptions();
        trans.fromDate = fromDate;
        trans.thruDate = thruDate;
        trans.reset = reset;
        transactions = core.getTransactionData(trans);
    }

    @Override
    public boolean getReportHtml() {

        int ix, ixx, count, topCount;
        double hourTotal = 0;
        String tmpStr = "";
        SimpleDateFormat dayFmt, hourFmt;
        DecimalFormat currencyFmt, quantityFmt;

        LineItem li, lastLi = null;

        // A missing or empty result becomes an empty Vector, so the loops below run zero times.
        // The report then renders a single hour section with blank Hour and Day and the zero
        // total.
        if (transactions == null || transactions.isEmpty()) {
            transactions = new Vector();
        }

        ArrayList realLineItems = new ArrayList();
        count = transactions.size();
        for (ix = 0; ix < count; ix++) {
            Transaction trans = (Transaction) transactions.get(ix);
            realLineItems.addAll(trans.lineItems);
        }
        // The hour grouping below only merges items that sit next to each other, so items of the
        // same hour must end up adjacent after this sort.
        Collections.sort(realLineItems, new ItemHourCompare());

        // Export mode uses the .tml template plus the report styles and writes an .xml file. The
        // other mode uses .tmpl, writes an .html file and also sends the page on the socket.
        if (export) {
            html = core.getWebServer().getTemplateHtml(template + ".tml");
        } else {
            html = core.getWebServer().getTemplateHtml(template + ".tmpl");
        }
        // Returning false here is the only failure signal; nothing has been sent or written at
        // this point.
        if (html == null) {
            return false;
        }

        if (export) {
            html = Utility.replaceDataTag(html, "ReportStylesBlock", core.getWebServer().getReportStylesXml());
        }

        SimpleDateFormat sdf_date = new SimpleDateFormat(core.getWebServer().getDateFormat());
        html = Utility.replaceDataTag(html, "DateRun", sdf_date.format(new Date()));

        SimpleDateFormat sdf_datetime = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
        html = Utility.replaceDataTag(html, "Range", byReset ? "For Till " + reset.till + " Sequence " + reset.sequence : "From " + sdf_datetime.format(fromDate) + " Through " + sdf_datetime.format(thruDate));
        // Both repeating blocks are copied out as raw templates: hoursBlock is filled once per
        // hour, and its inner TopItemBlock is filled once per ranked item.
        String hoursBlock = Utility.getDataBlockContents("HourBlock", html);
        String topItemsBlock = Utility.getDataBlockContents("TopItemBlock", html);

        // Each format string is read from its own block and that block is then removed, so the
        // format text does not appear in the rendered page.
        tmpStr = Utility.getDataBlockContents("DateFormat", html);
        html = Utility.replaceBlock(html, "DateFormat", "");
        String dayFormat = Utility.getDataBlockContents("DayFormat", html);
        html = Utility.replaceBlock(html, "DayFormat", "");
        String hourFormat = Utility.getDataBlockContents("HourFormat", html);
        html = Utility.replaceBlock(html, "HourFormat", "");
        String currencyFormat = Utility.getDataBlockContents("CurrencyFormat", html);
        html = Utility.replaceBlock(html, "CurrencyFormat", "");
        String priceFormat = Utility.getDataBlockContents("PriceFormat", html);
        html = Utility.replaceBlock(html, "PriceFormat", "");
        String quantityFormat = Utility.getDataBlockContents("QuantityFormat", html);
        html = Utility.replaceBlock(html, "QuantityFormat", "");

        if (companyInfo != null) {
            html = Utility.replaceDataTag(html, "CompanyName", companyInfo.companyName);
            html = Utility.replaceDataTag(html, "CompanyAddress1", companyInfo.companyAddress1);
            html = Utility.replaceDataTag(html, "CompanyAddress2", companyInfo.companyAddress2);
            html = Utility.replaceDataTag(html, "CompanyCity", companyInfo.companyCity);
            html = Utility.replaceDataTag(html, "CompanyState", companyInfo.companyState);
            html = Utility.replaceDataTag(html, "CompanyZip", companyInfo.companyZip);
        } else {
            html = Utility.replaceDataTag(html, "CompanyName", "");
            html = Utility.replaceDataTag(html, "CompanyAddress1", "");
            html = Utility.replaceDataTag(html, "CompanyAddress2", "");
            html = Utility.replaceDataTag(html, "CompanyCity", "");
            html = Utility.replaceDataTag(html, "CompanyState", "");
            html = Utility.replaceDataTag(html, "CompanyZip", "");
        }

        // date and price formats are only validated, not used
        new SimpleDateFormat(tmpStr);
        dayFmt = new SimpleDateFormat(dayFormat);
        hourFmt = new SimpleDateFormat(hourFormat);
        currencyFmt = new DecimalFormat(currencyFormat);
        quantityFmt = new DecimalFormat(quantityFormat);
        new DecimalFormat(priceFormat);

        int realLineItemCount = realLineItems.size();
        StringBuilder hourContentsHtml = new StringBuilder();
        // The key includes date and hour, so 14:05 and 14:55 on the same day share a group, while
        // 15:00, or 14:05 on the next day, starts a new one.
        SimpleDateFormat hourIndex = new SimpleDateFormat("yyyyMMddHH");
        Hashtable<String, ItemSummary> itemSummariesTemp = new Hashtable();
        String checkHour = null;
        for (ix = 0; ix < realLineItemCount; ix++) {
            li = (LineItem) realLineItems.get(ix);
            if (checkHour == null) {
                checkHour = hourIndex.format(li.invoiced);
            }
            // On the first item lastLi is set to that item, so the hour labels always have a
            // timestamp to format.
            if (lastLi == null) {
                lastLi = li;
            }
            // The hour key changed, so the finished hour is written out before the current item is
            // counted. Its Hour and Day labels come from lastLi, the last item of that finished
            // hour, and its summaries and total are then reset.
            if (hourIndex.format(li.invoiced).compareToIgnoreCase(checkHour) != 0) {
                // show hour summary
                StringBuilder topItemsHtml = new StringBuilder();
                ArrayList topItems = new ArrayList(itemSummariesTemp.values());
                Collections.sort(topItems, new ItemSummaryCompare());
                topCount = topItems.size();
                // The list is capped at ten entries; for example, 14 distinct items show 10 rows
                // and 3 items show 3.
                topCount = topCount > 10 ? 10 : topCount;
                for (ixx = 0; ixx < topCount; ixx++) {
                    ItemSummary itemSummary = (ItemSummary) topItems.get(ixx);
                    tmpStr = Utility.replaceDataTag(topItemsBlock, "TopItemCode", itemSummary.item);
                    tmpStr = Utility.replaceDataTag(tmpStr, "TopItemQuantity", quantityFmt.format(itemSummary.quantity));
                    tmpStr = Utility.replaceDataTag(tmpStr, "TopItemTotal", currencyFmt.format(itemSummary.total));
                    topItemsHtml.append(tmpStr);
                }
                tmpStr = Utility.replaceBlock(hoursBlock, "TopItemBlock", topItemsHtml.toString());
                tmpStr = Utility.replaceDataTag(tmpStr, "Hour", hourFmt.format(lastLi.invoiced));
                tmpStr = Utility.replaceDataTag(tmpStr, "Day", dayFmt.format(lastLi.invoiced));
                tmpStr = Utility.replaceDataTag(tmpStr, "HourTotal", currencyFmt.format(hourTotal));
                hourContentsHtml.append(tmpStr);
                itemSummariesTemp = new Hashtable();
                hourTotal = 0;
            }
            // The current item is added after any flush above, so it becomes the first entry of
            // the new hour.
            hourTotal += li.total;
            checkHour = hourIndex.format(li.invoiced);
            // Summaries are keyed by itemId, so repeats within an hour accumulate. For example,
            // qty 2 total 4.00 followed by qty 1 total 2.00 gives qty 3 total 6.00.
            ItemSummary itemSummary = itemSummariesTemp.get(li.itemId);
            if (itemSummary == null) {
                itemSummary = new ItemSummary();
            }
            itemSummary.item = li.itemId;
            itemSummary.quantity += li.quantity;
            itemSummary.total += li.total;
            itemSummariesTemp.put(li.itemId, itemSummary);
            lastLi = li;
        }

        // cleanup for last entry
        StringBuilder topItemsHtml = new StringBuilder();
        ArrayList topItems = new ArrayList(itemSummariesTemp.values());
        Collections.sort(topItems, new ItemSummaryCompare());
        topCount = topItems.size();
        topCount = topCount > 10 ? 10 : topCount;
        for (ixx = 0; ixx < topCount; ixx++) {
            ItemSummary itemSummary = (ItemSummary) topItems.get(ixx);
            tmpStr = Utility.replaceDataTag(topItemsBlock, "TopItemCode", itemSummary.item);
            tmpStr = Utility.replaceDataTag(tmpStr, "TopItemQuantity", quantityFmt.format(itemSummary.quantity));
            tmpStr = Utility.replaceDataTag(tmpStr, "TopItemTotal", currencyFmt.format(itemSummary.total));
            topItemsHtml.append(tmpStr);
        }
        tmpStr = Utility.replaceBlock(hoursBlock, "TopItemBlock", topItemsHtml.toString());
        // lastLi is still null only when there were no line items at all, so the labels are left
        // blank.
        if (lastLi != null) {
            tmpStr = Utility.replaceDataTag(tmpStr, "Hour", hourFmt.format(lastLi.invoiced));
            tmpStr = Utility.replaceDataTag(tmpStr, "Day", dayFmt.format(lastLi.invoiced));
        } else {
            tmpStr = Utility.replaceDataTag(tmpStr, "Hour", "");
            tmpStr = Utility.replaceDataTag(tmpStr, "Day", "");
        }
        tmpStr = Utility.replaceDataTag(tmpStr, "HourTotal", currencyFmt.format(hourTotal));
        tmpStr = Utility.replaceBlock(tmpStr, "HourBlock", hourContentsHtml.toString());
        hourContentsHtml.append(tmpStr);

        html = Utility.replaceBlock(html, "HourBlock", hourContentsHtml.toString());
        html = Utility.replaceDataTag(html, "Errors", "");

        if (!export) {
            core.getWebServer().sendHtmlResponse(socket, html, true, true);
        }

        if (export) {
            reportFileName = core.getWebServer().getReportPath() + template + ".xml";
        } else {
            reportFileName = core.getWebServer().getReportPath() + template + ".html";
        }

        // A write failure is passed to core.raiseException and the method still returns true; in
        // non-export mode the page has already been sent by then.
        try {
            Utility.writeXml(reportFileName, html);
        } catch (IOException ioe) {
            core.raiseException(ioe);
        }

        return true;
    }

    /**
     * Running per-item totals for one hour; quantity and total start at zero and grow as matching
     * line items are added.
     */
    class ItemSummary {
        String item = "";
        double quantity = 0;
        double total = 0;
    }

    /**
     * Orders summaries by quantity, highest first, and breaks ties by total, highest first. For
     * example, with qty 5 total 10.00 against qty 5 total 20.00, the second sorts first.
     * Non-ItemSummary arguments compare as equal.
     */
    class ItemSummaryCompare implements Comparator {
        public int compare(Object a, Object b) {
            if (a.getClass() != ItemSummary.class) {
                return 0;
            }
            if (b.getClass() != ItemSummary.class) {
                return 0;
            }
            ItemSummary as = (ItemSummary) a;
            ItemSummary bs = (ItemSummary) b;

            if (as.quantity < bs.quantity) {
                return 1;
            }
            if (as.quantity == bs.quantity) {
                if (as.total < bs.total) {
                    return 1;
                }
                if (as.total == bs.total) {
                    return 0;
                }
                if (as.total > bs.total) {
                    return -1;
                }
            }
            if (as.quantity > bs.quantity) {
                return -1;
            }
            return 0;
        }
    }
}
