/*
 * Serves the web page that edits a single follow-on: the items attached to one item code or item
 * type, plus its ask flag. handle checks the password, loads or creates the follow-on into
 * editFollowOn, and may load and sort a searchable item list into filteredItems. It then applies
 * at most one submitted action and renders the page from an HTML template. getFollowOnDetailsHtml
 * and getFilteredItemsHtml read the fields that handle fills, so handle must set editFollowOn,
 * filteredItems and currentPageNumber before either runs. Each action that changes data writes the
 * whole follow-on back through saveFollowOns.
 */
package QuameNix.Handlers;

import MilaRa.RegionalDecimalFormat;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;
import QuameNix.ItemFilteredComparators;

import QuasaLix.FollowOn;
import QuasaLix.Item;
import QuasaLix.ItemFiltered;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

/**
 * One instance handles one request; the constructor only stores its arguments and handle does all
 * the work.
 */
public class FollowOnDetails {
    
    ZenveRelWebServerNew webServer = null;
    ServerCore core = null;
    Socket socket = null;
    String path = "";
    Hashtable parameters = null;

    /**
     * Starts empty and stays empty unless the request carries both searchIn and a non-empty
     * searchFilter; only then does handle replace it with a fresh result, which
     * getFilteredItemsHtml pages through.
     */
    POSDataContainer filteredItems = new POSDataContainer();
    /**
     * Never null once handle has passed the password check, because a blank follow-on is built
     * when the lookup finds nothing.
     */
    FollowOn editFollowOn = null;
    String editFollowOnId = "";
    /**
     * Used for follow-on item quantities, which are printed with no decimal part.
     */
    DecimalFormat quantityFormat = new DecimalFormat("#0");
    DecimalFormat decimalFormat = new DecimalFormat("#0.00");
    /**
     * Groups thousands in the paging figures using the default locale's separator, so a total of
     * 1234 items shows as 1,234 where that separator is a comma.
     */
    DecimalFormat numberFormat = new DecimalFormat("#,###");
    /**
     * Zero-based page of the item list; page 0 covers items 1 to 100.
     */
    int currentPageNumber = 0;
    
    public FollowOnDetails(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }

    public void handle() {
        
        String currentPageNumberTxt = "";
        String fpassword = (String)parameters.get("password");
        // The password arrives encrypted; it is decrypted here and re-encrypted into the rendered
        // page, so the next request can send it back.
        String password = webServer.decryptData(fpassword);
        if(webServer.validPassword(password)){
            
            this.editFollowOnId = (String)this.parameters.get("editFollowOnId");
            String previousByItemStr = (String)this.parameters.get("previousByItem");
            boolean previousByItem = true;
            // Only the literal text false, in any case, turns previousByItem off; a missing, empty
            // or other value keeps it true.
            if((previousByItemStr != null) && !previousByItemStr.isEmpty() && previousByItemStr.equalsIgnoreCase("false")) previousByItem = false;
            // The same id goes in the first argument of getFollowOns when previousByItem is true
            // and in the second otherwise, so one request parameter can name either an item code
            // or a type.
            if(previousByItem) this.editFollowOn = this.core.getFollowOns(this.editFollowOnId, "");
            else this.editFollowOn = this.core.getFollowOns("", this.editFollowOnId);
            // No stored follow-on for this id: a new one is built in memory with ask on and keyed
            // by item code. It is not saved here and reaches storage only if a later action in
            // this request calls saveFollowOns.
            if(this.editFollowOn == null){
                
                this.editFollowOn = new FollowOn();
                this.editFollowOn.ask = true;
                this.editFollowOn.isItem = true;
                this.editFollowOn.code = this.editFollowOnId;
            }
                        
            //get the current page number
            currentPageNumberTxt = (String)this.parameters.get("currentPageNumber");
            if (currentPageNumberTxt != null) {
                
                // A value that is not a whole number makes Integer.valueOf throw
                // NumberFormatException, which is not caught here.
                this.currentPageNumber = Integer.valueOf(currentPageNumberTxt);
            }
            
            //get the saved filter for the item list when the page first load.
            //it may be an empty string if no saved filter is found.
            String searchFilter = (String)this.parameters.get("searchFilter");
            String searchIn = (String)this.parameters.get("searchIn");            
            // Both values are required; without them filteredItems keeps its initial empty
            // contents.
            if ((searchIn != null) && ((searchFilter != null) && (!searchFilter.isEmpty()))) {
                
                this.filteredItems.clear();
                if (searchFilter.equalsIgnoreCase("ALL")) {
                    
                    // ALL, compared ignoring case, is sent to the lookup as an empty filter.
                    searchFilter = ""; 
                }
                // searchIn names the field to search; the trimmed filter and that field go to the
                // web server, whose result replaces filteredItems.
                this.filteredItems = this.webServer.getExcludedFilteredItemsByField(searchFilter.trim(), searchIn);
            }
            
            String sortBy = (String)parameters.get("sortBy");
            // Sorting is skipped when the list is empty, which includes every request that did not
            // load a filter above.
            if ((sortBy != null) && (!sortBy.isEmpty()) && !filteredItems.isEmpty()) {

                ItemFilteredComparators comparators = new ItemFilteredComparators();
                String sortDescending = (String)parameters.get("sortDescending");

                // sort by ID
                if (sortBy.equalsIgnoreCase("ItemId")) {

                    // Only the text true selects ItemFilteredIdCompare; a missing or other value
                    // selects ItemFilteredIdAscendingCompare. The Description branch below follows
                    // the same rule.
                    if ((sortDescending != null) && (sortDescending.equalsIgnoreCase("true"))) {

                        Collections.sort(filteredItems, (comparators.new ItemFilteredIdCompare()));
                    }
                    else {

                        Collections.sort(filteredItems, (comparators.new ItemFilteredIdAscendingCompare()));
                    }
                }
                // sort by Description
                else if (sortBy.equalsIgnoreCase("Description")) {

                    if ((sortDescending != null) && (sortDescending.equalsIgnoreCase("true"))) {

                        Collections.sort(filteredItems, (comparators.new ItemFilteredDescriptionCompare()));
                    }
                    else {

                        Collections.sort(filteredItems, (comparators.new ItemFilteredDescriptionAscendingCompare()));
                    }
                }
            }

            String returnHtml;
            String errorMessage = "";
            String submitDetailsAction = (String)parameters.get("submitDetailsAction");
            // The three data-changing actions return an error string that falls through to the
            // full page render; filterItems and updateFollowOn instead send a partial response and
            // return at once, skipping the Password and ErrorMessage tags.
            if(submitDetailsAction != null){
                
                if(submitDetailsAction.equalsIgnoreCase("addDetailItem")){
                    
                    errorMessage = addDetailItem(parameters);
                    
                }else if(submitDetailsAction.equalsIgnoreCase("deleteItemDetail")){
                    
                    errorMessage = deleteItemDetail(parameters);

                }else if(submitDetailsAction.equalsIgnoreCase("detailItemUpdated")){
                    
                    errorMessage = detailItemUpdated(parameters);
                    
                }else if(submitDetailsAction.equalsIgnoreCase("filterItems")) {

                    // output a replacement for the item HTML
                    returnHtml = Utility.getDataBlock("DivItemBlock", webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path));
                    // Only the DivItemBlock section of the template is sent back, with its rows
                    // rebuilt from the current filter, sort and page.
                    returnHtml = Utility.replaceBlock(returnHtml, "DivItemBlock", getFilteredItemsHtml(Utility.getDataBlockContents("DivItemBlock", returnHtml)));
                    
                    this.webServer.sendResponse(this.socket, returnHtml);
                    return;
                }else if(submitDetailsAction.equalsIgnoreCase("updateFollowOn")){
                    
                    // The response is just the text returned by updateFollowOn, either Success or
                    // the error element.
                    returnHtml = updateFollowOn();
                    this.webServer.sendResponse(this.socket, returnHtml);
                    return;
                }
            }
            // Rendering comes after the action above so the rows reflect any item just added,
            // removed or changed.
            returnHtml = getFollowOnDetailsHtml();
            returnHtml = Utility.replaceDataTag(returnHtml, "Password", this.webServer.encryptData(password)); 
            returnHtml = Utility.replaceDataTag(returnHtml, "ErrorMessage", errorMessage);
            returnHtml = Utility.replaceDataTag(returnHtml, "editFollowOnId", escapeHtml(this.editFollowOnId));
            // The same boolean fills both tags, so the page opens with its by-item choice matching
            // how the follow-on was looked up.
            returnHtml = Utility.replaceDataTag(returnHtml, "previousByItem", "" + previousByItem);
            returnHtml = Utility.replaceDataTag(returnHtml, "followOnByItem", "" + previousByItem);                          
            this.webServer.sendResponse(this.socket, returnHtml);
            
            return;            
        }
        // Reached only when validPassword rejects the decrypted password.
        this.webServer.sendInvalidLoginPage(this.socket);
    }
    
    /**
     * Builds the full page. The template is read from userDir/ZenveRelHtml plus the request path
     * on every call.
     */
    private String getFollowOnDetailsHtml(){
        
        String htmlPage = this.webServer.getHtml(this.webServer.userDir + this.webServer.pathSeparator + "ZenveRelHtml" + this.path);
        StringBuilder returnHtml = new StringBuilder();
        // The FollowOnDetailBlock contents serve as a row template copied once per attached item.
        String block = Utility.getDataBlockContents("FollowOnDetailBlock", htmlPage);
        if(this.editFollowOn != null){
            
            if(this.editFollowOn.items != null && !this.editFollowOn.items.isEmpty()){
                
                int size = this.editFollowOn.items.size();
                for(int i=0;i<size;i++){
                    
                    Item item = (Item)this.editFollowOn.items.get(i);
                    if(item != null){
                        
                        // Row element ids carry the list index, e.g. followOnItem0, followOnDesc0
                        // and followOnQuantity0 for the first item; a null entry is skipped but
                        // still uses its index, so ids can have gaps.
                        String rowHtml = Utility.replaceDataTag(block, "followOnItemId", "followOnItem" + i);
                        rowHtml = Utility.replaceDataTag(rowHtml, "followOnItem", item.code);
                        rowHtml = Utility.replaceDataTag(rowHtml, "followOnDescId", "followOnDesc" + i);
                        rowHtml = Utility.replaceDataTag(rowHtml, "followOnDesc", item.description);
                        rowHtml = Utility.replaceDataTag(rowHtml, "followOnQuantityId", "followOnQuantity" + i);
                        rowHtml = Utility.replaceDataTag(rowHtml, "followOnQuantity", this.quantityFormat.format(item.quantity));
                        returnHtml.append(rowHtml);                    
                    }
                }
            }
            // An item-keyed follow-on shows the type of the item its code refers to, or a blank if
            // no item has that code; a type-keyed one shows the id itself as the type. The two
            // display tags show one check control and hide the other.
            if(this.editFollowOn.isItem){

                Item editItem = this.core.findItemByCode(editFollowOn.code);
                if(editItem != null){
                    
                    htmlPage = Utility.replaceDataTag(htmlPage, "editFollowOnType", editItem.type);
                }else{
                    
                    htmlPage = Utility.replaceDataTag(htmlPage, "editFollowOnType", "");
                }
                htmlPage = Utility.replaceDataTag(htmlPage, "displayByItemCheck", "display: inline-block;");
                htmlPage = Utility.replaceDataTag(htmlPage, "displayByItemTypeCheck", "display: none;");
            }else{

                htmlPage = Utility.replaceDataTag(htmlPage, "editFollowOnType", escapeHtml(this.editFollowOnId));
                htmlPage = Utility.replaceDataTag(htmlPage, "displayByItemCheck", "display: none;");
                htmlPage = Utility.replaceDataTag(htmlPage, "displayByItemTypeCheck", "display: inline-block;");
                
            }
            if(this.editFollowOn.ask)
                htmlPage = Utility.replaceDataTag(htmlPage, "askChecked", "checked"); 
            else
                htmlPage = Utility.replaceDataTag(htmlPage, "askChecked", ""); 
        }
        // The row block is replaced even when there are no items, leaving that section empty.
        htmlPage = Utility.replaceBlock(htmlPage, "FollowOnDetailBlock", returnHtml.toString());
        htmlPage = Utility.replaceBlock(htmlPage, "DivItemBlock", getFilteredItemsHtml(Utility.getDataBlockContents("DivItemBlock", htmlPage)));
        
        // update the filter string from the filter saved during the HANDLE method.
        String savedFilterStr = (String)this.parameters.get("searchFilter");
        // The filter text is echoed back escaped so the search box keeps what the user typed.
        if(savedFilterStr != null) htmlPage = Utility.replaceDataTag(htmlPage, "searchFilter", escapeHtml(savedFilterStr));
        else htmlPage = Utility.replaceDataTag(htmlPage, "searchFilter", "");

        // add the search in selected
        savedFilterStr = (String)this.parameters.get("searchIn");
        if (savedFilterStr != null) {
            
            // Position in this array matches the numeric suffix of the selectedN tags, so a
            // searchIn of Price1 marks selected7 and blanks the other eleven. When searchIn is
            // absent the tags are left unreplaced.
            String[] fieldStrings = {"Code", "Description", "Type", "AccountingID", "AltDescription", "ChoiceGroup",
                "AllPrices", "Price1", "Price2", "Price3", "Price4", "Price5"};
            for (int i = 0; i < 12; i ++) {
                
                String keyName = "selected" + i;
                // Matching ignores case, so price1 also selects the Price1 option.
                if (savedFilterStr.equalsIgnoreCase(fieldStrings[i])) {
                    
                    htmlPage = Utility.replaceDataTag(htmlPage, keyName, "selected");
                }
                else {
                    
                    htmlPage = Utility.replaceDataTag(htmlPage, keyName, "");
                }
            }
        }
        
        return htmlPage;        
    }
    
    /**
     * Escapes the five characters that are significant in HTML text and attributes. For example,
     * a<b becomes a&lt;b. A null input returns null.
     */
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
    
    private String addDetailItem(Hashtable parameters){
        
        // The item is looked up by the selected code; an unknown code adds nothing and returns no
        // error.
        String selectedItemID = (String)parameters.get("selectedItemId");
        if((selectedItemID != null) && (this.editFollowOn != null)){
         
            Item newItem = core.findItemByCode(selectedItemID);
            if(newItem != null){
                
                if(this.editFollowOn.items == null) this.editFollowOn.items = new ArrayList();
                // No duplicate check is made, so the same item can be added more than once.
                this.editFollowOn.items.add(newItem);
                // saveFollowOns reports success as an empty string or OK in any case; any other
                // text is returned and ends up in the ErrorMessage tag. The other save paths in
                // this class use the same rule.
                String result = this.core.saveFollowOns(this.editFollowOn);
                if(!result.isEmpty() && !result.equalsIgnoreCase("OK")) return result;
            }
        }        
        return "";
    }

    private String deleteItemDetail(Hashtable parameters){
        
        String deleteItemId = (String)parameters.get("deleteItemId");
        if((deleteItemId != null) && (this.editFollowOn != null)){
         
            // Only the first item whose code matches, ignoring case, is removed; the method
            // returns right after, so the loop never reads past the shortened list.
            int size = this.editFollowOn.items.size();
            for(int i=0;i<size;i++){
                
                Item item = (Item)this.editFollowOn.items.get(i);
                if(item.code.equalsIgnoreCase(deleteItemId)){
                    
                    this.editFollowOn.items.remove(item);
                    String result = this.core.saveFollowOns(this.editFollowOn);
                    if(!result.isEmpty() && !result.equalsIgnoreCase("OK")) return result;
                    return "";
                }
            }
        }        
        return "";        
    }
    
    private String detailItemUpdated(Hashtable parameters){
        
        // Changes only the first item whose code matches editDetailItemId, ignoring case.
        String editDetailItemId = (String)parameters.get("editDetailItemId");
        if((editDetailItemId != null) && (this.editFollowOn != null)){
         
            int size = this.editFollowOn.items.size();
            for(int i=0;i<size;i++){
                
                Item item = (Item)this.editFollowOn.items.get(i);
                if(!item.code.equalsIgnoreCase(editDetailItemId)) continue;
                String quantityStr = (String)parameters.get("editDetailQuantity");
                // A missing or empty quantity leaves the stored quantity unchanged, but the
                // follow-on is still saved.
                if(quantityStr != null && !quantityStr.isEmpty()){
                    
                    // The quantity text is converted through RegionalDecimalFormat rather than
                    // parsed directly.
                    RegionalDecimalFormat tmpFormat = new RegionalDecimalFormat("#.##");
                    item.quantity = tmpFormat.convertRegionalTextToDecimal(tmpFormat, quantityStr);
                }                    
                String result = this.core.saveFollowOns(this.editFollowOn);
                if(!result.isEmpty() && !result.equalsIgnoreCase("OK")) return result;
                return "";
            }
        }        
        return "";
    }
    
    /**
     * Applies the by-item or by-type choice and the ask flag from the request, saves, and returns
     * Success or an error element.
     */
    private String updateFollowOn(){
        
        String result;
        
        if(this.editFollowOn != null){
            
            String isItemStr = (String)this.parameters.get("followOnByItem");
            // An absent or empty followOnByItem leaves isItem, code and type unchanged; only the
            // text true selects item mode, and any other value selects type mode.
            if((isItemStr != null) && (!isItemStr.isEmpty())){
                
                if(isItemStr.equalsIgnoreCase("true")){
                    
                    // Item mode keys the follow-on by the page's id and clears type; type mode
                    // below clears code and takes the type from editFollowOnType.
                    this.editFollowOn.isItem = true;
                    this.editFollowOn.code = this.editFollowOnId;
                    this.editFollowOn.type = "";
                    
                }else{
                    
                    String editFollowOnType = (String)this.parameters.get("editFollowOnType");
                    this.editFollowOn.isItem = false;
                    this.editFollowOn.code = "";
                    this.editFollowOn.type = editFollowOnType;
                }
            }            
            String askStr = (String)this.parameters.get("askBefore");
            // Same rule as above: absent or empty keeps the current ask flag, true sets it, any
            // other text clears it.
            if((askStr != null) && (!askStr.isEmpty())){
                
                if(askStr.equalsIgnoreCase("true")){
                    
                    this.editFollowOn.ask = true;
                }else{
                    
                    this.editFollowOn.ask = false;
                }
            }
            result = this.core.saveFollowOns(this.editFollowOn);
            // A failed save is passed through Utility.getElement under the name Error; an empty or
            // OK result becomes Success.
            if(!result.isEmpty() && !result.equalsIgnoreCase("OK")){
                
                result = Utility.getElement("Error", result);
            }else{
                result = "Success";
            }
            if(result.equalsIgnoreCase("Success")){
                
                String previousStr = (String)this.parameters.get("previousByItem");
                // Runs when the saved mode differs, ignoring case, from the mode the page was
                // opened with; a missing followOnByItem never equals a present previousByItem. The
                // follow-on found by the id in the first lookup slot is then reloaded and saved
                // again with its item list emptied.
                if( (previousStr != null) && (!previousStr.equalsIgnoreCase(isItemStr)) ){
                    
                    this.editFollowOn = this.core.getFollowOns(this.editFollowOnId, "");
                    if(this.editFollowOn != null){
                        
                        if(this.editFollowOn.items != null){
                            
                            this.editFollowOn.items.clear();
                        }
                        this.core.saveFollowOns(this.editFollowOn);
                    }
                }
            }
        }else{
            
            result = "Success";
        }
        return result;
    }

    /**
     * Renders one page of up to 100 rows from filteredItems into the DivItemBlock contents and
     * fills the paging tags.
     */
    private String getFilteredItemsHtml(String htmlPage) {
        
        // Row ids are these prefixes plus the position on the page, restarting at 0 on every page,
        // e.g. itemCode0 and itemDescription0.
        String filteredItemId = "itemCode";
        String filteredDescrbiption = "itemDescription";        
        ItemFiltered item;
        
        //update the item list according to filter
        StringBuilder filteredItemsBuilder = new StringBuilder();
        String blockPage = Utility.getDataBlockContents("ItemBlock", htmlPage);
        // With nothing to list, the range display is hidden and the count and button tags stay
        // unreplaced; the item block is still emptied below.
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

                // create range of items to return for current index
                currentItemCount ++;
                if ((currentItemCount >= minItemNumber) && (currentItemCount <= maxItemNumber)) {
                    
                    item = (ItemFiltered)this.filteredItems.get(i);
                    String keyName = filteredItemId + returnItemCount;
                    String htmlString = Utility.replaceDataTag(blockPage, "itemCodeId", keyName);
                    htmlString = Utility.replaceDataTag(htmlString, "itemListCode", item.itemId);
                    keyName = filteredDescrbiption + returnItemCount;
                    htmlString = Utility.replaceDataTag(htmlString, "itemDescriptionId", keyName);
                    htmlString = Utility.replaceDataTag(htmlString, "itemDescription", item.description);
                    filteredItemsBuilder.append(htmlString);
                    returnItemCount ++;
                }

                // exit out if we have generated page limit of items
                if (returnItemCount >= 100) {
                    
                    break;
                }
            }

            //set the total item number
            htmlPage = Utility.replaceDataTag(htmlPage, "displayItemRange", "display: inline-block;");
            htmlPage = Utility.replaceDataTag(htmlPage, "minItemNumber", this.numberFormat.format(minItemNumber));
            // The upper bound comes from the rows actually produced: 250 items on page 2 show 201
            // to 250, not 201 to 300.
            htmlPage = Utility.replaceDataTag(htmlPage, "maxItemNumber", this.numberFormat.format(minItemNumber + returnItemCount - 1));
            htmlPage = Utility.replaceDataTag(htmlPage, "totalItemNumber", this.numberFormat.format(totalItemCount));

            //update the previous and next page button status
            //the increment and decrement event is handled in Javascript
            if(this.currentPageNumber == 0 ){
                
                htmlPage = Utility.replaceDataTag(htmlPage, "displayPreviousPage", "display: none;");
            }else{
                
                htmlPage = Utility.replaceDataTag(htmlPage, "displayPreviousPage", "display: inline-block;");
            }
            // Next is hidden once the list ends on or before this page; with exactly 300 items,
            // page 2 has no next page.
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

        //  flip the sort option for next sort
        String sortDescending = (String)parameters.get("sortDescending");
        // The page receives the opposite of this request's direction, so the next sort request on
        // the same column reverses the order.
        if ((sortDescending != null) && (sortDescending.equalsIgnoreCase("true"))) {

            htmlPage = Utility.replaceDataTag(htmlPage, "sortDescending", "false");
        }
        else {

            htmlPage = Utility.replaceDataTag(htmlPage, "sortDescending", "true");
        }
        
        return htmlPage;       
    }
}
