/*
 * Builds a sales report from transaction line items, grouped by hour, then item type, then item,
 * and fills an HTML or export template with it. The caller sets the report range, then calls
 * loadData to fetch company details and transactions, then getReportHtml to render. Rendering
 * flattens every transaction's line items, sorts them, and walks the list once as a control-break
 * loop. A change of hour, item type or item id closes the open row or block and appends it. The
 * finished document goes to the socket when not exporting and is always written to the report
 * path.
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
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Reports items sold grouped by hour and day, then by item type
 */

public class ItemTypesByHour implements ReportObject{
    /**
     * Base template name: ".tml" is loaded for export and ".tmpl" otherwise, and the output file
     * takes ".xml" or ".html" respectively.
     */
    static final String template = "item_types_by_hour";
    ServerCore core = null;
    Socket socket = null;
    ReceiptPrintSetup companyInfo = null;
    Vector transactions = null;
    /**
     * Chooses the Range text in getReportHtml: setByReset makes it true and setByDates makes it
     * false.
     */
    boolean byReset = false;
    Timestamp fromDate = null;
    Timestamp thruDate = null;
    Reset reset = null;
    String html = "";
    boolean export = false;
    /**
     * Stays empty until getReportHtml reaches its end, so getReportFileName returns "" before a
     * successful render.
     */
    String reportFileName = "";
    
    public ItemTypesByHour() {
    }

    @Override
    public void initialize(ServerCore core, Socket socket, boolean export) {
        this.core = core;
        this.socket = socket;
        this.export = export;
    }

    @Override
    public String getReportFileName() { 
        return this.reportFileName; 
    }

    @Override
    public void setByReset(Reset reset) {
        this.reset = reset;
        this.byReset = true;
    }

    @Override
    public void setByDates(Timestamp fromDate, Timestamp thruDate) {
        this.fromDate = fromDate;
        this.thruDate = thruDate;
        this.byReset = false;
    }

    @Override
    public void loadData() {
        this.companyInfo = this.core.getReceiptPrintSetup();
        TransactionReportOptions reportOptions = new TransactionReportOptions();
        reportOptions.fromDate = this.fromDate;
        reportOptions.thruDate = this.thruDate;
        reportOptions.reset = this.reset;
        this.transactions = this.core.getTransactionData(reportOptions);
    }

    @Override
    public boolean getReportHtml() {
        String itemRow = null;
        SimpleDateFormat dateFormat = null;
        // A null or empty list becomes an empty vector, so the loops below run zero times and the
        // report still renders one empty hour block.
        if((this.transactions == null) || (this.transactions.isEmpty())) {
            this.transactions = new Vector();
        }
        List<LineItem> items = new ArrayList<>();
        for(int I=0, cnt=this.transactions.size(); I<cnt; I++) {
            Transaction transaction = (Transaction)this.transactions.get(I);
            items.addAll(transaction.lineItems);
        } 
	// The render loop merges only adjacent items, so this ordering decides the grouping: an item
	// type or item id that reappears after a different one starts a new block or row.
	Collections.sort(items, new ItemTypeHourCompare());
        if(this.export) {
            this.html = this.core.getWebServer().getTemplateHtml(template + ".tml");
        } else {
            this.html = this.core.getWebServer().getTemplateHtml(template + ".tmpl");
        }
        // Without a template nothing is sent or written.
        if (this.html == null) return false;
        if (this.export) {
            String xml = this.core.getWebServer().getReportStylesXml();
            this.html = Utility.replaceDataTag(this.html, "ReportStylesBlock", xml); 
        }
        dateFormat = new SimpleDateFormat(this.core.getWebServer().getDateFormat());
        String dateRun = dateFormat.format(new Date());
        this.html = Utility.replaceDataTag(this.html, "DateRun", dateRun);
        dateFormat = new SimpleDateFormat(this.core.getWebServer().getDateTimeFormat());
        String Range = "";
        // For example, a reset with till 3 and sequence 12 gives "For Till 3 Sequence 12".
        // Otherwise both timestamps are printed with the server's date-time format.
        if(this.byReset) {
            Range = "For Till " + this.reset.till + " Sequence " + this.reset.sequence;
        } else {
            Range = "From " + dateFormat.format(this.fromDate) + " Through " + dateFormat.format(this.thruDate);
        }
        this.html = Utility.replaceDataTag(this.html, "Range", Range);
        // These block contents are read once and used as patterns, copied for each hour, item type
        // and item row in the loop.
        String hourBlock = Utility.getDataBlockContents("HourBlock", this.html);
        String itemTypeBlock = Utility.getDataBlockContents("ItemTypeBlock", this.html);
        String lineItemsBlock = Utility.getDataBlockContents("LineItemsBlock", this.html);
        // read the format info and remove it from the template
        String DateFormat = Utility.getDataBlockContents("DateFormat", this.html);
        this.html = Utility.replaceBlock(this.html, "DateFormat", "");
        String DayFormat = Utility.getDataBlockContents("DayFormat", this.html);
        this.html = Utility.replaceBlock(this.html, "DayFormat", "");
        String HourFormat = Utility.getDataBlockContents("HourFormat", this.html);
        this.html = Utility.replaceBlock(this.html, "HourFormat", "");
        String CurrencyFormat = Utility.getDataBlockContents("CurrencyFormat", this.html);
        this.html = Utility.replaceBlock(this.html, "CurrencyFormat", "");
        String PriceFormat = Utility.getDataBlockContents("PriceFormat", this.html);
        this.html = Utility.replaceBlock(this.html, "PriceFormat", "");
        String QuantityFormat = Utility.getDataBlockContents("QuantityFormat", this.html);
        this.html = Utility.replaceBlock(this.html, "QuantityFormat", "");
        String NegativeColor = Utility.getDataBlockContents("NegativeColor", this.html);
        this.html = Utility.replaceBlock(this.html, "NegativeColor", "");
        String DiscountColor = Utility.getDataBlockContents("DiscountColor", this.html);
        this.html = Utility.replaceBlock(this.html, "DiscountColor", "");
        String PositiveColor = Utility.getDataBlockContents("PositiveColor", this.html);
        this.html = Utility.replaceBlock(this.html, "PositiveColor", "");
        String IncreaseColor = Utility.getDataBlockContents("IncreaseColor", this.html);
        this.html = Utility.replaceBlock(this.html, "IncreaseColor", "");

        if(this.companyInfo != null) {
            this.html = Utility.replaceDataTag(this.html, "CompanyName", this.companyInfo.companyName);
            this.html = Utility.replaceDataTag(this.html, "CompanyAddress1", this.companyInfo.companyAddress1);
            this.html = Utility.replaceDataTag(this.html, "CompanyAddress2", this.companyInfo.companyAddress2);
            this.html = Utility.replaceDataTag(this.html, "CompanyCity", this.companyInfo.companyCity);
            this.html = Utility.replaceDataTag(this.html, "CompanyState", this.companyInfo.companyState);
            this.html = Utility.replaceDataTag(this.html, "CompanyZip", this.companyInfo.companyZip);
        } else {
            this.html = Utility.replaceDataTag(this.html, "CompanyName", "");
            this.html = Utility.replaceDataTag(this.html, "CompanyAddress1", "");
            this.html = Utility.replaceDataTag(this.html, "CompanyAddress2", "");
            this.html = Utility.replaceDataTag(this.html, "CompanyCity", "");
            this.html = Utility.replaceDataTag(this.html, "CompanyState", "");
            this.html = Utility.replaceDataTag(this.html, "CompanyZip", "");
        }
        // The patterns for these formatters come from the format blocks just removed from the
        // template, so the template controls every date and number shown.
        SimpleDateFormat dfDateFormat = new SimpleDateFormat(DateFormat);
        SimpleDateFormat dfDayFormat = new SimpleDateFormat(DayFormat);
        SimpleDateFormat dfHourFormat = new SimpleDateFormat(HourFormat);
        DecimalFormat dfCurrencyFormat = new DecimalFormat(CurrencyFormat);
        DecimalFormat dfQuantityFormat = new DecimalFormat(QuantityFormat);
        DecimalFormat dfPriceFormat = new DecimalFormat(PriceFormat);
        int cnt = items.size();
        StringBuilder itemTypeBlocks = new StringBuilder();
        StringBuilder lineItems = new StringBuilder();
        StringBuilder hourBlocks = new StringBuilder();
        // The hour key drops minutes, so items at 10:05 and 10:55 on the same day share a key,
        // while 11:00 starts a new hour.
        SimpleDateFormat dfHourCompare = new SimpleDateFormat("yyyyMMddHH");
        LineItem lineItem;
        // CurHour and CurItemType hold the keys of the groups being built. prevItem is the last
        // line item of the current item run, and the flushed row takes its id, description and
        // prices from it.
        String CurHour=null, CurItemType=null, NewHour, NewItemType=null;
        // ItemQty and ItemExt sum the current item run, while ItemTypeTotal and HourTotal sum the
        // enclosing groups.
        double ItemQty = 0.00, ItemExt = 0.00;
        double HourTotal=0.00, ItemTypeTotal=0.00;
        LineItem prevItem=null;
        for(int I=0; I<cnt; I++) {
            lineItem = items.get(I);
            // On the first item these seed the keys and prevItem, so none of the break checks fire
            // for it.
            if(CurHour == null) {
                CurHour = dfHourCompare.format(lineItem.invoiced);
            }
            if(CurItemType == null) {
                CurItemType = lineItem.itemType;
            }
            if(prevItem == null) {
                prevItem = lineItem;
            }
            NewHour = dfHourCompare.format(lineItem.invoiced);
            //compare hours
            if(NewHour.compareToIgnoreCase(CurHour) != 0) {
                //end the items lineItems Block
                itemRow = lineItemsBlock;
                // The hour break flushes from the inside out: first the pending item row, then the
                // item type block wrapping the rows, then the hour block wrapping the type blocks.
                // Changing the order would drop the row from its enclosing blocks.
                itemRow = ItemCategories.rowBlock(itemRow, prevItem, NegativeColor, DiscountColor, PositiveColor, IncreaseColor);
                itemRow = Utility.replaceDataTag(itemRow, "ItemCode", prevItem.itemId);
                itemRow = Utility.replaceDataTag(itemRow, "ItemDescription", prevItem.itemDescription);
                itemRow = Utility.replaceDataTag(itemRow, "Price", dfPriceFormat.format(prevItem.price));
                itemRow = Utility.replaceDataTag(itemRow, "Quantity", dfQuantityFormat.format(ItemQty));
                itemRow = Utility.replaceDataTag(itemRow, "Amount", dfCurrencyFormat.format(ItemExt));
                itemRow = Utility.replaceDataTag(itemRow, "List", dfPriceFormat.format(prevItem.list));
                itemRow = Utility.replaceDataTag(itemRow, "OriginalPice", dfPriceFormat.format(prevItem.originalPrice));
                itemRow = Utility.replaceDataTag(itemRow, "Cost", dfPriceFormat.format(prevItem.cost));
                lineItems.append(itemRow);
                String ItemType = Utility.replaceDataTag(itemTypeBlock, "ItemType", CurItemType);
                ItemType = Utility.replaceDataTag(ItemType, "ItemTypeTotal", dfCurrencyFormat.format(ItemTypeTotal));
                ItemType = Utility.replaceBlock(ItemType, "LineItemsBlock", lineItems.toString());
                itemTypeBlocks.append(ItemType);
                // Setting the new type here keeps the item type check below from flushing a second
                // time for the same item.
                CurItemType = lineItem.itemType;
                // Hour and Day are printed from prevItem, the last item of the hour being closed.
                String Hour = Utility.replaceDataTag(hourBlock, "Hour", dfHourFormat.format(prevItem.invoiced));
                Hour = Utility.replaceDataTag(Hour, "Day", dfDayFormat.format(prevItem.invoiced));
                Hour = Utility.replaceDataTag(Hour, "HourTotal", dfCurrencyFormat.format(HourTotal));
                Hour = Utility.replaceBlock(Hour, "ItemTypeBlock", itemTypeBlocks.toString());
                hourBlocks.append(Hour);
                itemTypeBlocks = new StringBuilder();
                lineItems = new StringBuilder();
                ItemQty = 0.00; ItemExt = 0.00;
                ItemTypeTotal = 0.00; HourTotal = 0.00; 
                // After the reset, prevItem is the new item, so the item id check below matches
                // and adds its quantity and total to the zeroed run.
                prevItem = lineItem;
            } 
            NewItemType = lineItem.itemType;
            //compare ItemTypes
            if(NewItemType.compareToIgnoreCase(CurItemType) != 0) {
                //end the items LineItems Block
                itemRow = lineItemsBlock;
                // The same flush as at an hour break, but it stops at the item type block and
                // keeps HourTotal, because the hour continues.
                itemRow = ItemCategories.rowBlock(itemRow, prevItem, NegativeColor, DiscountColor, PositiveColor, IncreaseColor);
                itemRow = Utility.replaceDataTag(itemRow, "ItemCode", prevItem.itemId);
                itemRow = Utility.replaceDataTag(itemRow, "ItemDescription", prevItem.itemDescription);
                itemRow = Utility.replaceDataTag(itemRow, "Price", dfPriceFormat.format(prevItem.price));
                itemRow = Utility.replaceDataTag(itemRow, "Quantity", dfQuantityFormat.format(ItemQty));
                itemRow = Utility.replaceDataTag(itemRow, "Amount", dfCurrencyFormat.format(ItemExt));
                itemRow = Utility.replaceDataTag(itemRow, "List", dfPriceFormat.format(prevItem.list));
                itemRow = Utility.replaceDataTag(itemRow, "OriginalPice", dfPriceFormat.format(prevItem.originalPrice));
                itemRow = Utility.replaceDataTag(itemRow, "Cost", dfPriceFormat.format(prevItem.cost));
                lineItems.append(itemRow);
                String ItemType = Utility.replaceDataTag(itemTypeBlock, "ItemType", CurItemType);
                ItemType = Utility.replaceDataTag(ItemType, "ItemTypeTotal", dfCurrencyFormat.format(ItemTypeTotal));
                ItemType = Utility.replaceBlock(ItemType, "LineItemsBlock", lineItems.toString());
                itemTypeBlocks.append(ItemType);
                lineItems = new StringBuilder();
                CurItemType = lineItem.itemType;
                ItemQty = 0.00; ItemExt = 0.00;
                ItemTypeTotal = 0.00; 
                prevItem = lineItem;
            }
            // Consecutive lines with the same item id, ignoring case, merge into one row. Example:
            // A (qty 2, total 10), A (qty 1, total 5), then B (qty 3, total 9) gives a row for A
            // with qty 3 and amount 15, and B starts a new run at qty 3 and 9.
            if(prevItem.itemId.compareToIgnoreCase(lineItem.itemId) == 0) {
                ItemQty += lineItem.quantity;
                ItemExt += lineItem.total;
            } else {
                // new item
                itemRow = lineItemsBlock;
                itemRow = ItemCategories.rowBlock(itemRow, prevItem, NegativeColor, DiscountColor, PositiveColor, IncreaseColor);
                itemRow = Utility.replaceDataTag(itemRow, "ItemCode", prevItem.itemId);
                itemRow = Utility.replaceDataTag(itemRow, "ItemDescription", prevItem.itemDescription);
                itemRow = Utility.replaceDataTag(itemRow, "Price", dfPriceFormat.format(prevItem.price));
                itemRow = Utility.replaceDataTag(itemRow, "Quantity", dfQuantityFormat.format(ItemQty));
                itemRow = Utility.replaceDataTag(itemRow, "Amount", dfCurrencyFormat.format(ItemExt));
                itemRow = Utility.replaceDataTag(itemRow, "List", dfPriceFormat.format(prevItem.list));
                itemRow = Utility.replaceDataTag(itemRow, "OriginalPice", dfPriceFormat.format(prevItem.originalPrice));
                itemRow = Utility.replaceDataTag(itemRow, "Cost", dfPriceFormat.format(prevItem.cost));
                lineItems.append(itemRow);
                // The new run starts from this item's own values, because the row just appended
                // already holds the previous run's sums.
                ItemQty = lineItem.quantity;
                ItemExt = lineItem.total;
            }
            // Every item adds its total to its type and hour exactly once, whichever branch ran
            // above.
            ItemTypeTotal += lineItem.total;
            HourTotal += lineItem.total;
            CurHour = dfHourCompare.format(lineItem.invoiced);
            CurItemType = lineItem.itemType;
            prevItem = lineItem;
        }
        // prevItem is still null here only when there were no line items at all.
        if(prevItem != null) {
            // This last row does not go through ItemCategories.rowBlock; its colour tags are
            // filled inline below.
            itemRow = lineItemsBlock;
            itemRow = Utility.replaceDataTag(itemRow, "ItemCode", prevItem.itemId);
            itemRow = Utility.replaceDataTag(itemRow, "ItemDescription", prevItem.itemDescription);
            itemRow = Utility.replaceDataTag(itemRow, "Price", dfPriceFormat.format(prevItem.price));
            itemRow = Utility.replaceDataTag(itemRow, "Quantity", dfQuantityFormat.format(ItemQty));
            itemRow = Utility.replaceDataTag(itemRow, "Amount", dfCurrencyFormat.format(ItemExt));
            itemRow = Utility.replaceDataTag(itemRow, "List", dfPriceFormat.format(prevItem.list));
            itemRow = Utility.replaceDataTag(itemRow, "OriginalPice", dfPriceFormat.format(prevItem.originalPrice));
            itemRow = Utility.replaceDataTag(itemRow, "Cost", dfPriceFormat.format(prevItem.cost));
            // Example: originalPrice 5 and price 4 give DiscountColor for both price and
            // extension; originalPrice 4 and price 5 give IncreaseColor for both. A quantity of -1
            // overrides either with NegativeColor. QuantityColor is PositiveColor in every case.
            String color = PositiveColor;
            if(prevItem.originalPrice > prevItem.price) { 
                color = DiscountColor;
            }
            String priceColor = color;
            if(prevItem.originalPrice < prevItem.price) { 
                color = IncreaseColor;
                priceColor = color;
            }
            // The -0.001 threshold treats tiny negatives such as -0.0005 as non-negative.
            if(prevItem.quantity < -0.001) { 
                color = NegativeColor;
                priceColor = NegativeColor;
            }
            itemRow = Utility.replaceDataTag(itemRow, "QuantityColor", PositiveColor);
            itemRow = Utility.replaceDataTag(itemRow, "PriceColor", priceColor);
            itemRow = Utility.replaceDataTag(itemRow, "ExtentionColor", color);
            lineItems.append(itemRow);
            String ItemType = Utility.replaceDataTag(itemTypeBlock, "ItemType", CurItemType);
            ItemType = Utility.replaceDataTag(ItemType, "ItemTypeTotal", dfCurrencyFormat.format(ItemTypeTotal));
            ItemType = Utility.replaceBlock(ItemType, "LineItemsBlock", lineItems.toString());
            itemTypeBlocks.append(ItemType);
            itemRow = Utility.replaceDataTag(hourBlock, "Hour", dfHourFormat.format(prevItem.invoiced));
            itemRow = Utility.replaceDataTag(itemRow, "Day", dfDayFormat.format(prevItem.invoiced));
        } else {
            // With no items, a single hour block is still appended, with blank Hour and Day, a
            // zero HourTotal and no item type blocks.
            itemRow = Utility.replaceDataTag(hourBlock, "Hour", "");
            itemRow = Utility.replaceDataTag(itemRow, "Day", "");
        }
        itemRow = Utility.replaceDataTag(itemRow, "HourTotal", dfCurrencyFormat.format(HourTotal));
        itemRow = Utility.replaceBlock(itemRow, "ItemTypeBlock", itemTypeBlocks.toString());
        hourBlocks.append(itemRow);
        
        this.html = Utility.replaceBlock(this.html, "HourBlock", hourBlocks.toString());
        String Errors = "";
        this.html = Utility.replaceDataTag(this.html, "Errors", Errors);
        // The HTML goes to the socket only outside export mode, but the file below is written in
        // both modes.
        if(!this.export) {
            this.core.getWebServer().sendHtmlResponse(this.socket, this.html, true, true);
        }
        if(this.export) {
            // The file name depends only on the template and the mode, so each run overwrites the
            // previous report of the same kind.
            this.reportFileName = this.core.getWebServer().getReportPath() + template + ".xml";
        } else {
            this.reportFileName = this.core.getWebServer().getReportPath() + template + ".html";
        }
        try {
            Utility.writeXml(this.reportFileName, this.html);
        } catch(IOException ioEx) {
            this.core.raiseException(ioEx);
        }
        return true;
    }

}
