/*
 * Streams a list of active items, with prices and quantity on hand, into a report template,
 * optionally limited to one item type. loadData fetches company details, the pricing setup and the
 * item list. getReportHtml then sorts the list by type, empties the report file, and emits header,
 * item rows and footer one piece at a time. Each piece is appended to the file and, when not
 * exporting, also sent on the socket. The price shown comes from the column chosen in the pricing
 * setup.
 */
package QuameNix;

import MilaRa.ReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.Item;
import QuasaLix.PricingSetup;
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

public class ItemsList implements ReportObject{
    /**
     * Base template name: ".tml" is used for export and ".tmpl" otherwise, and output goes to
     * ".xml" or ".html" respectively.
     */
    static final String template = "items_list";
    PricingSetup setup;
    ServerCore core = null;
    Socket socket = null;
    ReceiptPrintSetup companyInfo = null;
    /**
     * Holds Item objects cast on use; a null or empty list is replaced by an empty vector in
     * getReportHtml.
     */
    Vector itemsList = null;
    /**
     * Empty means every type is listed; otherwise only items whose type equals this string
     * exactly, case-sensitively, are counted and shown.
     */
    String itemTypeFilter = "";
    String html = "";
    boolean export = false;
    String reportFileName = "";
    
    public ItemsList() {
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

    /**
     * The item list does not depend on a reset or date range, so both range setters do nothing.
     */
    @Override
    public void setByReset(Reset reset) {
    }

    @Override
    public void setByDates(Timestamp fromDate, Timestamp thruDate) {
    }

    public void setItemTypeFilter(String itemTypeFilter) {
        this.itemTypeFilter = itemTypeFilter;
    }
    
    @Override
    public void loadData() {
        this.companyInfo = this.core.getReceiptPrintSetup();
        this.setup = this.core.getPricingSetup();
        this.itemsList = this.core.getItemList();
    }

    /**
     * sortKey is not used: items are always ordered by type descending with case-sensitive
     * compareTo, so types "Beer" and "Wine" come out as Wine, then Beer.
     */
    public void sort(String sortKey, List<Item> list) {
	Collections.sort(list, new Comparator<Item>() {
            @Override
            public int compare(Item item1, Item item2) {
                return item2.type.compareTo(item1.type);
            }        
        });
    }

    @Override
    public boolean getReportHtml() {
        String itemRow=null;
        DecimalFormat dfQty = null, dfPercent = null, dfPrice = null;
        SimpleDateFormat dfDate = null;
        if((this.itemsList == null) || (this.itemsList.isEmpty())) {
            this.itemsList = new Vector();
        }
        int cnt = this.itemsList.size();
        this.sort("type", this.itemsList);
        if(this.export) {
            this.html = this.core.getWebServer().getTemplateHtml(template + ".tml");
        } else {
            this.html = this.core.getWebServer().getTemplateHtml(template + ".tmpl");
        }
        if(this.html == null) {
            return false;
        }
        if(this.export) {
            this.reportFileName = this.core.getWebServer().getReportPath() + template + ".xml";
        } else {
            this.reportFileName = this.core.getWebServer().getReportPath() + template + ".html";
        }
        // Writing an empty string first clears any earlier report, because every later write
        // appends.
        try {
            Utility.writeXml(this.reportFileName, "");
        } catch(IOException ioEx) {
            this.core.raiseException(ioEx);
        }
        String HeaderBlock = Utility.getDataBlockContents("HeaderBlock", this.html);        
        String FooterBlock = Utility.getDataBlockContents("FooterBlock", this.html);
        String header = HeaderBlock;
        if(this.export) {
            String xml = this.core.getWebServer().getReportStylesXml();
            header = Utility.replaceDataTag(header, "ReportStylesBlock", xml);
        }
        header = Utility.replaceDataTag(header, "DateRun", new SimpleDateFormat(this.core.getWebServer().getDateFormat()).format(new Date()));
        String ItemBlock = Utility.getDataBlockContents("ItemBlock", this.html);
	String footer = FooterBlock;
        // The format patterns are read from the footer and their blocks are replaced with a
        // newline, so they are not printed in the footer that is sent.
        String DateFormat = Utility.getDataBlockContents("DateFormat", footer);
	footer = Utility.replaceBlock(footer, "DateFormat", "\n");
        String CurrencyFormat = Utility.getDataBlockContents("CurrencyFormat", footer);
	footer = Utility.replaceBlock(footer, "CurrencyFormat", "\n");
        String PercentFormat = Utility.getDataBlockContents("PercentFormat", footer);
	footer = Utility.replaceBlock(footer, "PercentFormat", "\n");
        String QuantityFormat = Utility.getDataBlockContents("QuantityFormat", footer);
	footer = Utility.replaceBlock(footer, "QuantityFormat", "\n");
        String PriceFormat = Utility.getDataBlockContents("PriceFormat", footer);
	footer = Utility.replaceBlock(footer, "PriceFormat", "\n");
        dfDate = new SimpleDateFormat(DateFormat);
        dfPrice = new DecimalFormat(PriceFormat);
        dfQty = new DecimalFormat(QuantityFormat);
        dfPercent = new DecimalFormat(PercentFormat);        
        //fill in company information
        if(this.companyInfo != null) {
            header = Utility.replaceDataTag(header, "CompanyName", this.companyInfo.companyName);
            header = Utility.replaceDataTag(header, "CompanyAddress1", this.companyInfo.companyAddress1);
            header = Utility.replaceDataTag(header, "CompanyAddress2", this.companyInfo.companyAddress2);
            header = Utility.replaceDataTag(header, "CompanyCity", this.companyInfo.companyCity);
            header = Utility.replaceDataTag(header, "CompanyState", this.companyInfo.companyState);
            header = Utility.replaceDataTag(header, "CompanyZip", this.companyInfo.companyZip);
        } else {
            header = Utility.replaceDataTag(header, "CompanyName", "");
            header = Utility.replaceDataTag(header, "CompanyAddress1", "");
            header = Utility.replaceDataTag(header, "CompanyAddress2", "");
            header = Utility.replaceDataTag(header, "CompanyCity", "");
            header = Utility.replaceDataTag(header, "CompanyState", "");
            header = Utility.replaceDataTag(header, "CompanyZip", "");
        }
        // This first pass counts matching active items before any rows are produced, because the
        // header carrying ItemCount is streamed before the rows.
        int nItemCount = 0;
        for(int I=0; I<cnt; I++) {
            Item item = (Item)this.itemsList.get(I);
            if(!this.itemTypeFilter.isEmpty()) {
                if(!item.type.equals(this.itemTypeFilter)) {
                    continue;
                }
            }
            if(!item.inactive) {
                nItemCount++;
            }
        }
        header = Utility.replaceDataTag(header, "ItemCount", nItemCount + "");
        if(!this.export) {
            // Only the header is sent in this call; rows and footer follow in separate calls, so
            // the client receives the report as it is built.
            this.core.getWebServer().sendHtmlResponse(this.socket, header, true, false, true);
        }
        this.core.getWebServer().writeFileAppend(this.reportFileName, header);
        for(int I=0; I<cnt; I++) {
            Item item = (Item)this.itemsList.get(I);
            if(!this.itemTypeFilter.isEmpty()) {
                if(!item.type.equals(this.itemTypeFilter)) {
                    continue;
                }
            }
            if(item.inactive) continue;
            // The row is filled from the VAT-inclusive copy returned here, not from the stored
            // item.
            item = this.core.getWebServer().getPricesWithVatIncluded(item);
            itemRow = ItemBlock;
            itemRow = Utility.replaceDataTag(itemRow, "ItemId", item.code);
            itemRow = Utility.replaceDataTag(itemRow, "ItemName", Utility.insertSpecial(item.name));
            itemRow = Utility.replaceDataTag(itemRow, "ItemDescription", Utility.insertSpecial(item.description));
            itemRow = Utility.replaceDataTag(itemRow, "ItemType", Utility.insertSpecial(item.type));
            itemRow = Utility.replaceDataTag(itemRow, "ItemPrice", dfPrice.format(this.getPriceByLevel(item)));
            itemRow = Utility.replaceDataTag(itemRow, "ItemQuantityOnHand", dfQty.format(item.onHand));
            itemRow = Utility.replaceDataTag(itemRow, "VATCode", item.vatCode);
            if(!this.export) {
                this.core.getWebServer().sendHtmlResponse(this.socket, itemRow, false, false, true);
            }
            this.core.getWebServer().writeFileAppend(this.reportFileName, itemRow);
        }
        // The Errors tag is always filled with an empty string.
        itemRow = Utility.replaceDataTag(footer, "Errors", "");
        if(!this.export) {
            this.core.getWebServer().sendHtmlResponse(this.socket, itemRow, false, true, true);
        }
        this.core.getWebServer().writeFileAppend(this.reportFileName, itemRow);
        return true;
    }
    
    /**
     * Picks price1 through price5 by the setup's priceColumn, so a column of 3 shows price3. Any
     * value outside 1 to 5 shows 0.0.
     */
    private double getPriceByLevel(Item item) {
        switch (this.setup.priceColumn) {
            case 1:
                return item.price1;
            case 2:
                return item.price2;
            case 3:
                return item.price3;
            case 4:
                return item.price4;
            case 5:
                return item.price5;
        }
        return 0.0;
    }
}
