/*
 * Serves the page for adding or editing one unit-of-measure record, which ties an item code to a
 * stocking item code and a quantity. handle checks the decrypted password and loads all records
 * into uomList. It then branches on submitAction: "saveData" validates and stores the form through
 * updateMessage and replies with only its message text, "filterItems" reruns the item search and
 * replies with just the DivItemBlock section, and anything else renders the full form. Both page
 * paths share getItemsListHtml, which pages through filteredItems by currentPageNumber. The
 * helpers read fields that handle sets first, so they are meant to be reached through it.
 */
package QuameNix.Handlers;

import MilaRa.RegionalDecimalFormat;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Item;
import QuasaLix.ItemFiltered;
import QuasaLix.POSDataContainer;
import QuasaLix.UnitOfMeasure;

import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Hashtable;

public class UnitOfMeasureDetails {   
    ZenveRelWebServerNew webServer = null;
    ServerCore core = null;
    Socket socket = null;
    String path = "";
    Hashtable parameters = null;  

    /**
     * Starts empty, so a plain page load shows no item rows and hides the range display; only the
     * filterItems action fills it.
     */
    POSDataContainer filteredItems = new POSDataContainer();
    /**
     * Filled by handle before any branch; updateMessage appends new records to it, and form fields
     * are filled only when it is not null.
     */
    POSDataContainer uomList = null;
    
    /**
     * Taken from the selectedEditId request value; empty means a new record is being added,
     * otherwise it is the key passed to core.getUnitOfMeasure.
     */
    String selectedId = "";
    String searchFilter = "";
    /**
     * Zero-based page index into filteredItems, at 100 rows per page.
     */
    int currentPageNumber = 0;    
    /**
     * Grouping pattern, so counts render as for example 1,234.
     */
    DecimalFormat numberFormat = new DecimalFormat("#,###");
    
    public UnitOfMeasureDetails(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters)
    {
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }
    
    public void handle()
    {  
        // The password arrives encrypted; it is decrypted for the check and re-encrypted into the
        // page at the end so the next request carries it again.
        String password = (String) parameters.get("password");
        password = webServer.decryptData(password);
        if(!webServer.validPassword(password))
        {
            webServer.sendInvalidLoginPage(socket);
            return;
        }
        // Loaded before the branch so updateMessage can append to it when saving.
        uomList = core.getAllUnitOfMeasures();
        //if selected id is not empty, then we are editing.
        selectedId = (String) parameters.get("selectedEditId");
        String submitAction = (String) parameters.get("submitAction");
        String data = "";
        
        if(submitAction != null)
        {
            if(submitAction.equalsIgnoreCase("saveData"))
            {
                // The save reply is only the message text: an empty string on success or a literal
                // naming the missing field, with no page HTML.
                data = updateMessage(parameters);
                webServer.sendResponse(socket, data);
                return;
            }           
            else if(submitAction.equalsIgnoreCase("filterItems"))
            {
                // Parsed before the search so getItemsListHtml picks the right page slice.
                String strCurrentPageNumber = (String) parameters.get("currentPageNumber");
                if(strCurrentPageNumber != null)
                    currentPageNumber = Integer.valueOf(strCurrentPageNumber);
                
                String searchFilter = (String) parameters.get("searchFilter");
                if(searchFilter != null)
                {
                    filteredItems.clear();
                    // "ALL" in any letter case becomes an empty filter, which is then passed to
                    // core.getFilteredItems with the current time.
                    if(searchFilter.equalsIgnoreCase("ALL"))
                        searchFilter = "";
                    searchFilter = searchFilter.trim();
                    filteredItems = core.getFilteredItems(searchFilter, new Date().getTime(), null);
                    //regenerate the items list.
                    data = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
                    // Only the DivItemBlock section of the template is sent back, with its item
                    // list refilled; without a searchFilter value this branch falls through to the
                    // full page.
                    String tag = "DivItemBlock";
                    String divItemBlock = Utility.getDataBlock(tag, data);
                    data = Utility.replaceBlock(divItemBlock, tag, getItemsListHtml(Utility.getDataBlockContents(tag, divItemBlock)));
                    webServer.sendResponse(socket, data);
                    return;
                }    
            }
        }
        // Full render path, also reached by filterItems without a searchFilter and by any other
        // action value.
        data = getUnitOfMeasureDetailsHtml(parameters);  
        data = Utility.replaceDataTag(data, "Password", webServer.encryptData(password));
        // ErrorMessage is blanked here because save errors travel back in the saveData reply
        // instead.
        data = Utility.replaceDataTag(data, "ErrorMessage", "");
        webServer.sendResponse(socket, data);
    }    
    
    /**
     * For a new record it echoes the submitted fields back escaped, or blanks them. For an edit it
     * loads the record and looks up the descriptions of its item and stocking item, blanking every
     * field if the record is missing. Either way it then fills the item list block.
     */
    private String getUnitOfMeasureDetailsHtml(Hashtable parameters)
    {
        String data = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);  
        
        // When uomList is null none of the form tags are replaced and they stay in the template as
        // they are.
        if(uomList != null)
        {
            data = Utility.replaceDataTag(data, "selectedEditId", escapeHtml(selectedId));
            //if we are adding a new item.
            if(selectedId.isEmpty())
            {
                String itemCode = (String) parameters.get("itemCode");
                if(itemCode != null)
                    data = Utility.replaceDataTag(data, "itemCode", escapeHtml(itemCode));
                else
                    data = Utility.replaceDataTag(data, "itemCode", "");
                String itemDesc = (String) parameters.get("itemDesc");
                if(itemDesc != null)
                    data = Utility.replaceDataTag(data, "itemDesc", escapeHtml(itemDesc));
                else
                    data = Utility.replaceDataTag(data, "itemDesc", "");
                String stockItemCode = (String) parameters.get("stockItemCode");
                if(stockItemCode != null)
                    data = Utility.replaceDataTag(data, "stockItemCode", escapeHtml(stockItemCode));
                else
                    data = Utility.replaceDataTag(data, "stockItemCode", "");
                String stockItemDesc = (String) parameters.get("stockItemDesc");
                if(stockItemDesc != null)
                    data = Utility.replaceDataTag(data, "stockItemDesc", escapeHtml(stockItemDesc));
                else
                    data = Utility.replaceDataTag(data, "stockItemDesc", "");           
                String quantityOf = (String) parameters.get("quantityOf");
                if(quantityOf != null)
                    data = Utility.replaceDataTag(data, "quantityOf", escapeHtml(quantityOf));
                else
                    data = Utility.replaceDataTag(data, "quantityOf", "");
            }
            else
            {
                UnitOfMeasure uom = core.getUnitOfMeasure(selectedId);
                if(uom == null)
                {
                    data = Utility.replaceDataTag(data, "itemCode", "");
                    data = Utility.replaceDataTag(data, "itemDesc", "");
                    data = Utility.replaceDataTag(data, "stockItemCode", "");
                    data = Utility.replaceDataTag(data, "stockItemDesc", "");
                    data = Utility.replaceDataTag(data, "quantityOf", "");
                }
                else
                {
                data = Utility.replaceDataTag(data, "itemCode", escapeHtml(uom.code));       
                Item item = core.findItemByCode(uom.code);
                // The description comes from the item catalog and is empty when no item has that
                // code.
                data = Utility.replaceDataTag(data, "itemDesc", (item != null) ? escapeHtml(item.description): "");             
                data = Utility.replaceDataTag(data, "stockItemCode", escapeHtml(uom.stockingItem));       
                String stockItemDesc = "";
                if(uom.stockingItem != null)
                {
                    item = core.findItemByCode(uom.stockingItem);
                    if(item != null)
                        stockItemDesc = item.description;
                }
                data = Utility.replaceDataTag(data, "stockItemDesc", escapeHtml(stockItemDesc)); 
                // The quantity is rendered by string concatenation, not through numberFormat or
                // the regional format.
                data = Utility.replaceDataTag(data, "quantityOf", uom.quantity + "");
                }
            }
        }
        String blockId = "DivItemBlock";
        // Only the block's contents are passed to getItemsListHtml, and its result replaces the
        // whole block.
        data = Utility.replaceBlock(data, blockId, getItemsListHtml(Utility.getDataBlockContents(blockId, data)));
        return data;
    }
    /**
     * Checks the fields in order (item code, stock item code, quantity) and returns a literal from
     * core for the first one that is missing or empty; otherwise it saves and returns an empty
     * string.
     */
    private String updateMessage(Hashtable parameters)
    {
        String itemCode = (String)parameters.get("itemCode");
        String stockItemCode = (String)parameters.get("stockItemCode");
        String quantityOf = (String)parameters.get("quantityOf");
        
        if(itemCode == null || itemCode.isEmpty())
        {
            return core.getLiteral("Item Code not defined.");
        }
        if(stockItemCode == null || stockItemCode.isEmpty())
        {
            return core.getLiteral("Stock Item Code not defined.");
        }
        if(quantityOf == null || quantityOf.isEmpty())
        {
            return core.getLiteral("Stock Quantity not defined.");
        }
        
        UnitOfMeasure uom = null;
        // A new record is built, appended to uomList, and then saved through the same
        // updateUnitOfMeasure call as an edit.
        if(selectedId.isEmpty())
        {
            uom = new UnitOfMeasure();
            uom.code = itemCode;
            uom.stockingItem = stockItemCode;
            // The quantity text is parsed with regional decimal rules rather than
            // Double.parseDouble.
            RegionalDecimalFormat nf = new RegionalDecimalFormat("#.##");
            uom.quantity = nf.convertRegionalTextToDecimal(nf, quantityOf);
            uomList.add(uom);
        }
        else
        {
            // An edit changes the record returned by core in place; if that id no longer exists
            // nothing is saved, yet the empty success string is still returned.
            uom = core.getUnitOfMeasure(selectedId);
            if(uom != null)
            {
                uom.code = itemCode;
                uom.stockingItem = stockItemCode;
                RegionalDecimalFormat nf = new RegionalDecimalFormat("#.##");
                uom.quantity = nf.convertRegionalTextToDecimal(nf, quantityOf);
            }
        } 
        // A single save call serves both the add and the edit paths.
        if(uom != null)
            core.updateUnitOfMeasure(uom);
        return "";
    }
    
    /**
     * Receives the DivItemBlock contents and repeats its inner ItemBlock template once per row on
     * the current page. It also fills the range, paging and search-box tags.
     */
    private String getItemsListHtml(String data)
    {
        StringBuilder itemsBuilder = new StringBuilder();
        String itemsList = Utility.getDataBlockContents("ItemBlock", data);
        int minPageNumber = 0;
        int maxPageNumber = 0;
        int itemMarker = 0;
        int totalRefilteredItems = 0;
        
        if(filteredItems == null || filteredItems.isEmpty())
        {
            data = Utility.replaceDataTag(data, "displayItemRange", "display: none;");
        }
        else
        {
            final int MAX_ROWS_PER_PAGE = 100;
            // These are 1-based item positions, not page numbers: page 2 gives 201 and 300.
            minPageNumber = (currentPageNumber * MAX_ROWS_PER_PAGE) + 1;
            maxPageNumber = (currentPageNumber + 1) * MAX_ROWS_PER_PAGE;
            totalRefilteredItems = filteredItems.size();
         
            itemMarker = 0;
            int itemsIndex = 0;
            for(int i = 0; i < totalRefilteredItems; i++)
            {
                // itemMarker counts 1-based positions over the whole list, while itemsIndex
                // numbers only the emitted rows from 0, so element ids restart at item0 on every
                // page.
                itemMarker++;
                if((itemMarker >= minPageNumber) && (itemMarker <= maxPageNumber))
                {                    
                    ItemFiltered itemFiltered = (ItemFiltered) filteredItems.get(i);
                    String id = "item" + itemsIndex;
                    String item = escapeHtml(itemFiltered.itemId);
                    String itemDescId = "itemDescription" + itemsIndex;
                    String itemDescription = escapeHtml(itemFiltered.description);

                    String modifiedHtmlText = Utility.replaceDataTag(itemsList, "itemId", id);
                    modifiedHtmlText = Utility.replaceDataTag(modifiedHtmlText, "item", item);
                    modifiedHtmlText = Utility.replaceDataTag(modifiedHtmlText, "itemDescriptionId", itemDescId);
                    modifiedHtmlText = Utility.replaceDataTag(modifiedHtmlText, "itemDescription", itemDescription);
                    itemsBuilder.append(modifiedHtmlText);

                    itemsIndex++;
                }
                // Stops once a full page of 100 rows has been emitted instead of scanning the rest
                // of the list.
                if(itemsIndex >= MAX_ROWS_PER_PAGE)
                    break;
            }
            data = Utility.replaceDataTag(data, "displayItemRange", "display: inline-block;");
            data = Utility.replaceDataTag(data, "minItemNumber", numberFormat.format(minPageNumber));
            // The last shown number comes from the rows actually emitted: with 250 items on page
            // 2, min is 201 and itemsIndex is 50, so 250 is shown.
            data = Utility.replaceDataTag(data, "maxItemNumber", numberFormat.format(minPageNumber + itemsIndex - 1));  
            data = Utility.replaceDataTag(data, "totalItemNumber", numberFormat.format(totalRefilteredItems));

            if(currentPageNumber == 0)
                data = Utility.replaceDataTag(data, "displayPreviousPage", "display: none;");     
            else
                data = Utility.replaceDataTag(data, "displayPreviousPage", "display: inline-block;");
            // Next is hidden when the list ends within this page: 300 items on page 2 hides it,
            // while 301 shows it.
            if(totalRefilteredItems <= maxPageNumber)
                data = Utility.replaceDataTag(data, "displayNextPage", "display: none;");      
            else
                data = Utility.replaceDataTag(data, "displayNextPage", "display: inline-block;");
        }
        // Filled even when the list is empty, so the page index is carried into the next request.
        data = Utility.replaceDataTag(data, "currentPageNumber", "" + currentPageNumber);
        data = Utility.replaceBlock(data, "ItemBlock", itemsBuilder.toString());
        
        // Read raw from the request, not as the trimmed or "ALL"-mapped value, so the box shows
        // what the user typed.
        String filter = (String) parameters.get("searchFilter");
        if(filter != null)
            data = Utility.replaceDataTag(data, "searchFilter", escapeHtml(filter));
        else
            data = Utility.replaceDataTag(data, "searchFilter", "");
        return data;
    }
    
    /**
     * Replaces the five HTML-special characters with entities so values can sit in element text
     * and quoted attributes; null passes through as null.
     */
    private static String escapeHtml(String text)
    {
        if(text == null)
            return null;
        StringBuilder builder = new StringBuilder(text.length());
        for(char c : text.toCharArray())
        {
            switch(c)
            {
                case '&': builder.append("&amp;"); break;
                case '<': builder.append("&lt;"); break;
                case '>': builder.append("&gt;"); break;
                case '"': builder.append("&quot;"); break;
                case '\'': builder.append("&#39;"); break;
                default: builder.append(c);
            }
        }
        return builder.toString();
    }
}
