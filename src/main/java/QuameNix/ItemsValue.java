/*
 * Callers run initialize, may set an item type filter, then call loadData and getReportHtml;
 * setByReset and setByDates do nothing, so the report covers no date or reset range. getReportHtml
 * filters and reorders the loaded items, resets the report file, and then emits the header, one
 * row per item and the footer in that order. Each piece is appended to the file as it is built
 * and, outside export mode, also sent over the socket at once. Number patterns are read from
 * blocks in the footer, and the total value is the sum of cost times on-hand quantity over the
 * rows.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Inventory value report over the items from core.getItemList() matching any item type filter. It streams the header, one row
 * per item and the footer to the socket and appends the same pieces to the report file.
 */
public class ItemsValue implements ReportObject
{
    /**
     * Base name for the ".tml" or ".tmpl" template and for the ".xml" or ".html" report file.
     */
    static final String template = "items_value";

    ServerCore core = null;
    Socket socket = null;
    ReceiptPrintSetup companyInfo = null;
    /**
     * Raw Vector of Item from core.getItemList; getReportHtml replaces it with the filtered copy.
     */
    Vector itemsList = null;
    /**
     * Empty or null means every item is listed; otherwise matching is an exact, case-sensitive
     * equals against each item's type.
     */
    String itemTypeFilter = "";
    String html = "";
    boolean export = false;
    String reportFileName = "";

    public ItemsValue() {}

    @Override
    public void initialize(ServerCore core, Socket socket, boolean export)
    {
        this.core = core;
        this.socket = socket;
        this.export = export;
    }

    @Override
    public String getReportFileName()
    {
        return reportFileName;
    }

    @Override
    public void setByReset(Reset reset)
    {

    }

    @Override
    public void setByDates(Timestamp from, Timestamp thru)
    {

    }

    public void setItemTypeFilter(String itemTypeFilter)
    {
        this.itemTypeFilter = itemTypeFilter;
    }

    @Override
    public void loadData()
    {
        companyInfo = core.getReceiptPrintSetup();
        // No filtering here; the type filter is applied later, in getReportHtml.
        itemsList = core.getItemList();
    }

    // Always sorts by type, descending; the field argument is not consulted
    public void sort(final String field, List<Item> items)
    {
        Collections.sort(items, new Comparator<Item>()
        {
            @Override
            public int compare(Item i1, Item i2)
            {
                // Arguments are swapped to reverse the natural String order, e.g. types "A" and
                // "B" list "B" first; every type must be non-null or compareTo throws.
                return i2.type.compareTo(i1.type);
            }
        });
    }

    @Override
    public boolean getReportHtml()
    {
        String headerBlock, footerBlock, itemBlock, dateFormatStr, percentFormatStr,
               quantityFormatStr, priceFormatStr, tmpl;
        int itemCount, ii;
        Item item;
        SimpleDateFormat sdFormat;
        DecimalFormat quantityFormat, priceFormat, percentFormat;
        double itemCost, totalValue, quantityOnHand;

        // itemCount is taken from the filtered list, so ItemCount in the header is the number of rows
        // that follow.
        if (itemsList == null || itemsList.isEmpty())
           itemsList = new Vector();
        // The filtered list replaces itemsList, so a second getReportHtml call filters the
        // already-filtered list; with filter "Food", an item of type "food" is dropped.
        if (itemTypeFilter != null && !itemTypeFilter.isEmpty())
        {
           Vector filtered = new Vector();
           for (Object o : itemsList)
              if (itemTypeFilter.equals(((Item)o).type))
                 filtered.add(o);
           itemsList = filtered;
        }
        itemCount = itemsList.size();
        // Sorts the same Vector the rows are read from, so rows come out in descending type order.
        sort("type", itemsList);

        if (export)
           html = core.getWebServer().getTemplateHtml(template + ".tml");
        else
           html = core.getWebServer().getTemplateHtml(template + ".tmpl");
        // Returns before the report file is touched or anything is sent.
        if (html == null)
           return false;

        if (export)
           reportFileName = core.getWebServer().getReportPath() + template + ".xml";
        else
           reportFileName = core.getWebServer().getReportPath() + template + ".html";

        try
        {
            // Writes empty content first so the appends below build the file from the start of
            // this run; a failure goes to core.raiseException and the run continues.
            Utility.writeXml(reportFileName, "");
        }
        catch (IOException e)
        {
            core.raiseException(e);
        }

        // Only these blocks are emitted; the html string itself is never sent or written.
        headerBlock = Utility.getDataBlockContents("HeaderBlock", html);
        footerBlock = Utility.getDataBlockContents("FooterBlock", html);

        if (export)
        {
           String reportStylesXml = core.getWebServer().getReportStylesXml();
           headerBlock = Utility.replaceDataTag(headerBlock, "ReportStylesBlock", reportStylesXml);
        }

        sdFormat = new  SimpleDateFormat(core.getWebServer().getDateFormat());
        headerBlock = Utility.replaceDataTag(headerBlock, "DateRun", sdFormat.format(new Date()));
        itemBlock = Utility.getDataBlockContents("ItemBlock", html);

        // Format patterns live in the footer: each block is read and then replaced by a newline in
        // tmpl, and tmpl becomes the footer emitted at the end.
        dateFormatStr = Utility.getDataBlockContents("DateFormat", footerBlock);
        tmpl = Utility.replaceBlock(footerBlock, "DateFormat", "\n");
        Utility.getDataBlockContents("CurrencyFormat", tmpl);
        tmpl = Utility.replaceBlock(tmpl, "CurrencyFormat", "\n");
        percentFormatStr = Utility.getDataBlockContents("PercentFormat", tmpl);
        tmpl = Utility.replaceBlock(tmpl, "PercentFormat", "\n");
        quantityFormatStr = Utility.getDataBlockContents("QuantityFormat", tmpl);
        tmpl = Utility.replaceBlock(tmpl, "QuantityFormat", "\n");
        priceFormatStr = Utility.getDataBlockContents("PriceFormat", tmpl);
        tmpl = Utility.replaceBlock(tmpl, "PriceFormat", "\n");

        sdFormat = new SimpleDateFormat(dateFormatStr);
        priceFormat = new DecimalFormat(priceFormatStr);
        quantityFormat = new DecimalFormat(quantityFormatStr);
        percentFormat = new DecimalFormat(percentFormatStr);

        if (companyInfo != null)
        {
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyName", companyInfo.companyName);
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress1", companyInfo.companyAddress1);
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress2", companyInfo.companyAddress2);
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyCity", companyInfo.companyCity);
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyState", companyInfo.companyState);
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyZip", companyInfo.companyZip);
        }
        else
        {
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyName", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress1", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress2", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyCity", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyState", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyZip", "");
        }

        headerBlock = Utility.replaceDataTag(headerBlock, "ItemCount", "" + itemCount);

        // The header is the only piece sent with the first flag true, and the footer the only one
        // with the second flag true; rows pass both as false.
        if (!export)
           core.getWebServer().sendHtmlResponse(socket, headerBlock, true, false, true);
        core.getWebServer().writeFileAppend(reportFileName, headerBlock);

        totalValue = 0.0d;
        for (ii = 0; ii < itemCount; ii++)
        {
            item = (Item)itemsList.get(ii);
            itemCost = item.cost;
            quantityOnHand = item.onHand;

            // Each row adds cost times on-hand to the total, e.g. cost 2.50 with 4 on hand adds
            // 10.00, the same product shown in the row's Value tag.
            totalValue += item.cost * item.onHand;

            String out1 = itemBlock;
            out1 = Utility.replaceDataTag(out1, "ItemId", item.code);
            // Name, description and type go through Utility.insertSpecial, while code and VAT code
            // are inserted as they are.
            out1 = Utility.replaceDataTag(out1, "ItemName", Utility.insertSpecial(item.name));
            out1 = Utility.replaceDataTag(out1, "ItemDescription", Utility.insertSpecial(item.description));
            out1 = Utility.replaceDataTag(out1, "ItemType", Utility.insertSpecial(item.type));
            out1 = Utility.replaceDataTag(out1, "ItemCost", priceFormat.format(item.cost));
            out1 = Utility.replaceDataTag(out1, "Value", priceFormat.format(item.cost * item.onHand));
            out1 = Utility.replaceDataTag(out1, "ItemQuantityOnHand", quantityFormat.format(item.onHand));
            out1 = Utility.replaceDataTag(out1, "VATCode", item.vatCode);

            // Each row is sent and appended as soon as it is built, so output streams rather than
            // being gathered in memory.
            if (!export)
               core.getWebServer().sendHtmlResponse(socket, out1, false, false, true);
            core.getWebServer().writeFileAppend(reportFileName, out1);
        }

        // Built from tmpl, whose format blocks were already replaced, and filled with the total
        // once every row has been added.
        footerBlock = Utility.replaceDataTag(tmpl, "Errors", "");
        footerBlock = Utility.replaceDataTag(footerBlock, "TotalValue", priceFormat.format(totalValue));

        if (!export)
           core.getWebServer().sendHtmlResponse(socket, footerBlock, false, true, true);
        core.getWebServer().writeFileAppend(reportFileName, footerBlock);

        return true;
    }

}
