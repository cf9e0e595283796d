/*
 * Serves the web page that lists all follow-ons, with a paged, filterable item list used to pick
 * an item for a new follow-on. handle checks the password, loads every follow-on into
 * followOnList, then runs at most one submitted action. addFollowOn only checks an item code and
 * replies with short text, deleteFollowOn empties and saves a follow-on before the list is drawn,
 * and filterItems replies with just the item section. Otherwise getFollowOnListHtml renders the
 * full page, reading the same filteredItems and currentPageNumber fields that filterItems sets.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.FollowOn;
import QuasaLix.Item;
import QuasaLix.ItemFiltered;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Hashtable;

public class FollowOnList {
    
    ZenveRelWebServerNew webServer = null;
    ServerCore core = null;
    Socket socket = null;
    String path = "";
    Hashtable parameters = null;

    /**
     * Loaded at the start of every authenticated request, before any action, because
     * deleteFollowOn searches it and the page is drawn from it.
     */
    POSDataContainer followOnList = null;
    /**
     * Filled only on a filterItems request that has a searchFilter, which then returns early, so
     * the full page always renders with an empty item list.
     */
    POSDataContainer filteredItems = new POSDataContainer();
    int currentPageNumber = 0;
    DecimalFormat numberFormat = new DecimalFormat("#,###");
    
    public FollowOnList(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }

    public void handle() {
        
        String currentPageNumberTxt = "";
        String fpassword = (String)parameters.get("password");
        String password = webServer.decryptData(fpassword);
        if(webServer.validPassword(password)){
            
            this.followOnList = this.core.getAllFollowOns();
            String errorMessage = "";
            String submitAction = (String)parameters.get("submitAction");
            if(submitAction != null){
                
                if(submitAction.equalsIgnoreCase("addFollowOn")){

                    String newItemId = (String)parameters.get("newFollowOnItemId");
                    // Only the check runs here and no follow-on is created; a missing
                    // newFollowOnItemId falls through and renders the full page.
                    if(newItemId != null){
                        
                        Item addItem = this.core.findItemByCode(newItemId);
                        if(addItem == null){
                            errorMessage = this.core.getLiteral("Item not found.");
                        }else if(!addItem.isGroup && !addItem.isBundle){
                            
                            // The reply is plain text: Success, the code and a semicolon, e.g.
                            // SuccessA12; for code A12. Unknown codes and group or bundle items
                            // get a message from getLiteral instead.
                            errorMessage = "Success" + newItemId + ";";
                        }else errorMessage = this.core.getLiteral("This item is a Group Item or Recipe Item and cannot contain FollowOn items.");
                        // Sent for all three outcomes, then the handler returns without building
                        // the page.
                        this.webServer.sendResponse(this.socket, errorMessage);
                        return;
                    }                    
                }
                else if(submitAction.equalsIgnoreCase("deleteFollowOn")){
                    
                    // deleteFollowOn always returns an empty string, so ErrorMessage is blank
                    // after a delete.
                    errorMessage = deleteFollowOn();
                }
                else if (submitAction.equalsIgnoreCase("filterItems")) {
                    
                    //get the current page number
                    currentPageNumberTxt = (String)this.parameters.get("currentPageNumber");
                    if (currentPageNumberTxt != null) {

                        // A value that is not a whole number makes Integer.valueOf throw
                        // NumberFormatException, which is not caught here.
                        this.currentPageNumber = Integer.valueOf(currentPageNumberTxt);
                    }

                    // get the filters
                    String searchFilter = (String)this.parameters.get("searchFilter");
                    // Without searchFilter the request falls through to the full page instead of a
                    // partial reply.
                    if (searchFilter != null) {

                        // clear old data
                        this.filteredItems.clear();

                        // ALL, in any case, is sent to the lookup as an empty filter.
                        if(searchFilter.equalsIgnoreCase("ALL")) searchFilter = "";
                        this.filteredItems = this.webServer.getExcludedFilteredItems(searchFilter.trim());           

                        String returnHtml;

                        // output a replacement for the item HTML
                        returnHtml = Utility.getDataBlock("DivItemBlock", this.webServer.getHtml(this.webServer.userDir + this.webServer.pathSeparator + "ZenveRelHtml" + this.path));
                        // Only the DivItemBlock section of the template is returned, rebuilt for
                        // the requested page.
                        returnHtml = Utility.replaceBlock(returnHtml, "DivItemBlock", getItemsListHtml(Utility.getDataBlockContents("DivItemBlock", returnHtml)));

                        this.webServer.sendResponse(this.socket, returnHtml);
                        return;
                    }
                }
            }
            String returnHtml;
            returnHtml = getFollowOnListHtml(this.followOnList);
            returnHtml = Utility.replaceDataTag(returnHtml, "Password", this.webServer.encryptData(password)); 
            returnHtml = Utility.replaceDataTag(returnHtml, "ErrorMessage", errorMessage);
            this.webServer.sendResponse(this.socket, returnHtml);
            
            return;            
        }
        this.webServer.sendInvalidLoginPage(this.socket);
    }

    /**
     * Empties and saves the first follow-on whose code matches deleteFollowOn, ignoring case, and
     * drops it from followOnList so the page drawn afterwards no longer shows it. A missing or
     * empty code, or an empty list, does nothing.
     */
    private String deleteFollowOn() {
        
        String itemCode = (String)this.parameters.get("deleteFollowOn");
        if((itemCode != null) && (!itemCode.isEmpty()) && (this.followOnList != null) && (!this.followOnList.isEmpty())){

            int size = this.followOnList.size();
            for(int i=0;i<size;i++){
                
                FollowOn followon = (FollowOn)this.followOnList.get(i);
                if(followon.code.equalsIgnoreCase(itemCode)){
                    
                    // Returning right after the removal keeps the loop from reading past the
                    // shortened list.
                    this.followOnList.remove(followon);
                    if(followon.items != null){
                        
                        followon.items.clear();
                    }
                    // The follow-on is written back with an empty item list.
                    this.core.saveFollowOns(followon);
                    return "";
                }
            }
        }
        return "";
    }

    /**
     * Builds one row per follow-on from the FollowOnBlock template; ids carry the list index, e.g.
     * itemCode0, itemType0 and itemAsk0 for the first.
     */
    public String getFollowOnListHtml(POSDataContainer followOnList){
        
        String htmlPage = this.webServer.getHtml(this.webServer.userDir + this.webServer.pathSeparator + "ZenveRelHtml" + this.path);
        StringBuilder returnHtml = new StringBuilder();
        String block = Utility.getDataBlockContents("FollowOnBlock", htmlPage);
        if((followOnList != null) && (!followOnList.isEmpty())){
            
            int followOnListSize = followOnList.size();
            for(int i=0;i<followOnListSize;i++){
                
                FollowOn listFollowOnItem = (FollowOn)followOnList.get(i);
                String rowHtml;
                // Item-keyed rows show the code with a blank type; type-keyed rows show the type
                // with a blank code.
                if(listFollowOnItem.isItem){
                    
                    rowHtml = Utility.replaceDataTag(block, "itemCodeId", "itemCode" + i);
                    rowHtml = Utility.replaceDataTag(rowHtml, "itemCode", listFollowOnItem.code);
                    rowHtml = Utility.replaceDataTag(rowHtml, "itemTypeId", "itemType" + i);
                    rowHtml = Utility.replaceDataTag(rowHtml, "itemType", "");
                }else{
                    
                    rowHtml = Utility.replaceDataTag(block, "itemCodeId", "itemCode" + i);
                    rowHtml = Utility.replaceDataTag(rowHtml, "itemCode", "");
                    rowHtml = Utility.replaceDataTag(rowHtml, "itemTypeId", "itemType" + i);
                    rowHtml = Utility.replaceDataTag(rowHtml, "itemType", listFollowOnItem.type);
                }
                rowHtml = Utility.replaceDataTag(rowHtml, "itemAskId", "itemAsk" + i);
                if( listFollowOnItem.ask ){
                    
                    rowHtml = Utility.replaceDataTag(rowHtml, "askChecked", "checked");
                }else{
                    
                    rowHtml = Utility.replaceDataTag(rowHtml, "askChecked", "");
                }
                returnHtml.append(rowHtml);
            }
        }
        htmlPage = Utility.replaceBlock(htmlPage, "FollowOnBlock", returnHtml.toString());
        // The item section is built here too, from filteredItems, which is empty on this path.
        htmlPage = Utility.replaceBlock(htmlPage, "DivItemBlock", getItemsListHtml(Utility.getDataBlockContents("DivItemBlock", htmlPage)));
        return htmlPage;
    }
    
    private static String escapeHtml(String text) {
        
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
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
    
    /**
     * Pages filteredItems 100 rows at a time, page n covering items n*100+1 to (n+1)*100, with
     * per-page ids such as item0, itemDescription0 and newItemType0 for the first row.
     */
    private String getItemsListHtml(String htmlPage) {
        
        String filteredItemId = "item";
        String filteredDescrbiption = "itemDescription";
        String newItemTypeId = "newItemType";
        ItemFiltered item;
        
        //update the item list according to filter
        StringBuilder filteredItemsBuilder = new StringBuilder();
        String blockPage = Utility.getDataBlockContents("ItemBlock", htmlPage);
        // With nothing to list, the range display is hidden and the count and button tags are left
        // unreplaced.
        if ((this.filteredItems == null) || (this.filteredItems.isEmpty())) {
            
            htmlPage = Utility.replaceDataTag(htmlPage, "displayItemRange", "display: none;");
        }
        else {
            
            //find the min and max item number to display in the current page
            int minItemNumber = this.currentPageNumber * 100 + 1;
            int maxItemNumber = (this.currentPageNumber + 1) * 100;

            //generate the return HTML according to page number
            int totalItemCount = this.filteredItems.size();
            int currentItemCount = 0;
            int returnItemCount = 0;
            for (int i = 0; i < totalItemCount; i ++) {

                //create range of items to return for current index
                currentItemCount ++;
                if ((currentItemCount >= minItemNumber) && (currentItemCount <= maxItemNumber)) {
                    
                    item = (ItemFiltered)this.filteredItems.get(i);
                    
                    String keyName = filteredItemId + returnItemCount;
                    String htmlString = Utility.replaceDataTag(blockPage, "itemId", keyName);
                    htmlString = Utility.replaceDataTag(htmlString, "item", item.itemId);
                    
                    keyName = filteredDescrbiption + returnItemCount;
                    htmlString = Utility.replaceDataTag(htmlString, "itemDescriptionId", keyName);
                    htmlString = Utility.replaceDataTag(htmlString, "itemDescription", item.description);
                    
                    keyName = newItemTypeId + returnItemCount;
                    htmlString = Utility.replaceDataTag(htmlString, "newItemTypeId", keyName);
                    htmlString = Utility.replaceDataTag(htmlString, "newItemType", item.description);
                    
                    filteredItemsBuilder.append(htmlString);
                    returnItemCount ++;
                }

                // exit out if we have generated page limit of items
                if (returnItemCount >= 100) break;
            }

            //set the total item number
            htmlPage = Utility.replaceDataTag(htmlPage, "displayItemRange", "display: inline-block;");
            htmlPage = Utility.replaceDataTag(htmlPage, "minItemNumber", this.numberFormat.format(minItemNumber));
            // The upper bound is from rows produced: 130 items on page 1 show 101 to 130 of 130,
            // and since 130 is within 200 the next button is hidden.
            htmlPage = Utility.replaceDataTag(htmlPage, "maxItemNumber", this.numberFormat.format(minItemNumber + returnItemCount - 1));
            htmlPage = Utility.replaceDataTag(htmlPage, "totalItemNumber", this.numberFormat.format(totalItemCount));

            //update the previous and next page button status
            //the increment and decrement event is handled in Javascript
            if(this.currentPageNumber == 0 ){
                
                htmlPage = Utility.replaceDataTag(htmlPage, "displayPreviousPage", "display: none;");
            }else{
                
                htmlPage = Utility.replaceDataTag(htmlPage, "displayPreviousPage", "display: inline-block;");
            }
            if(totalItemCount <= maxItemNumber){
                
                htmlPage = Utility.replaceDataTag(htmlPage, "displayNextPage", "display: none;");
            }else{
                
                htmlPage = Utility.replaceDataTag(htmlPage, "displayNextPage", "display: inline-block;");
            }
        }

        
        //update the current page number. 
        //the value is used by Javascript to request the correct page
        htmlPage = Utility.replaceDataTag(htmlPage, "currentPageNumber", "" + this.currentPageNumber);

        
        //update the return item list data  
        htmlPage = Utility.replaceBlock(htmlPage, "ItemBlock", filteredItemsBuilder.toString());

        
        //update the SearchFilter tag to save the filter
        String searchFilter = (String)this.parameters.get("searchFilter");
        // The filter is echoed back escaped so the search box keeps its text across partial
        // reloads.
        if(searchFilter != null) htmlPage = Utility.replaceDataTag(htmlPage, "searchFilter", escapeHtml(searchFilter));
        else htmlPage = Utility.replaceDataTag(htmlPage, "searchFilter", "");
        
        return htmlPage;
    }
}
