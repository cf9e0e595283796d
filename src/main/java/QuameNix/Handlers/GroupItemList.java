/*
 * Serves the group-item admin page. After checking the decrypted password, it loads the group
 * master item codes, handles at most one submitted action, and fills tagged blocks of an HTML
 * template. "addNewGroup" only checks a candidate item code and answers with short text.
 * "deleteGroupItem" turns an item back into a plain item before the full page is rebuilt.
 * "filterItems" sends back just the paged item-picker section. The fields filteredItems and
 * currentPageNumber are shared: handle sets them from the request and getItemsListHtml reads them,
 * so they must be set before anything is rendered.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Item;
import QuasaLix.ItemFiltered;
import QuasaLix.ItemGroup;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Hashtable;

public class GroupItemList {
    ZenveRelWebServerNew webServer = null;
    ServerCore          core = null;
    Socket              socket = null;
    String              path = "";
    Hashtable           parameters = null;

    /**
     * Starts empty, so a full page rendered without a filterItems action shows no picker rows and
     * hides the item range text.
     */
    POSDataContainer    filteredItems = new POSDataContainer();
    POSDataContainer    groupItems = new POSDataContainer();
    /**
     * Zero-based page index with 100 rows per page; page 2 covers rows 201 to 300.
     */
    int                 currentPageNumber = 0;

    /**
     * decimalFormat always gives two decimals (12.5 becomes "12.50"); numberFormat groups
     * thousands (1234 becomes "1,234").
     */
    DecimalFormat decimalFormat = new DecimalFormat("#0.00");
    DecimalFormat numberFormat = new DecimalFormat("#,###");

    public GroupItemList(ZenveRelWebServerNew webServer, ServerCore core,
                          Socket socket, String path, Hashtable parameters) {
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }

    public void handle(){
        String password = (String) parameters.get("password");
        String decryptedPassword = webServer.decryptData(password);
        // A bad password ends the request with the login page; no parameter is read and nothing is
        // changed.
        if (!webServer.validPassword(decryptedPassword)) {
            webServer.sendInvalidLoginPage(socket);
        } else {
            groupItems.clear();
            // This list is read later by both deleteGroupItem and the page render, so it must be
            // loaded before any action runs.
            groupItems = core.getItemGroupMasterIds(false);

            String submitAction = (String) parameters.get("submitAction");
            String errorMessage = "";
            if (submitAction != null) {
                if (submitAction.equalsIgnoreCase("addNewGroup")) {
                    String value = (String) parameters.get("newGroupItemId");
                    // If newGroupItemId is missing, the request falls through to the full page
                    // render below.
                    if (value != null) {
                        Item item = core.findItemByCode(value);
                        // The reply is plain text: either a translated error literal, or "Success"
                        // plus the code plus ";", so code A12 gives "SuccessA12;".
                        if (item == null) {
                            value = core.getLiteral("Item not found.");
                        } else if (item.followOns != null) {
                            value = core.getLiteral("This item has FollowOn item(s) and cannot contain Group Items.");
                        } else {
                            value = "Success" + value + ";";
                        }
                        webServer.sendResponse(socket, value);
                        return;
                    }
                } else if (submitAction.equalsIgnoreCase("deleteGroupItem")) {
                    // Deletion edits groupItems in place, so the page built afterwards no longer
                    // lists the removed code.
                    errorMessage = deleteGroupItem(parameters);
                } else if (submitAction.equalsIgnoreCase("filterItems")) {
                    String value = (String) parameters.get("currentPageNumber");
                    if (value != null) {
                        // The value must be a decimal integer string; any other text makes the
                        // Integer constructor throw NumberFormatException.
                        currentPageNumber = new Integer(value).intValue();
                    }
                    value = (String) parameters.get("searchFilter");
                    if (value != null) {
                        filteredItems.clear();
                        // "ALL" in any letter case becomes the empty filter; the filter is trimmed
                        // before being passed on.
                        if (value.equalsIgnoreCase("ALL")) {
                            value = "";
                        }
                        filteredItems = webServer.getExcludedFilteredItems(value.trim());
                        // The reply is built only from the template's DivItemBlock section with
                        // its ItemBlock rows rebuilt, so the client gets a fragment rather than a
                        // whole page.
                        String htmlString = Utility.getDataBlock("DivItemBlock", webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path));
                        String itemBlock = Utility.getDataBlockContents("DivItemBlock", htmlString);
                        htmlString = Utility.replaceBlock(htmlString, "DivItemBlock", getItemsListHtml(itemBlock));
                        webServer.sendResponse(socket, htmlString);
                        return;
                    }
                }
            }
            // Reached when there is no action, after a delete, or when an add or filter request
            // lacks its parameter.
            String htmlString = getGroupItemListHtml();
            htmlString = Utility.replaceDataTag(htmlString, "Password", webServer.encryptData(decryptedPassword));
            htmlString = Utility.replaceDataTag(htmlString, "ErrorMessage", errorMessage);
            webServer.sendResponse(socket, htmlString);
        }
    }

    /**
     * Builds the full page. Each non-null group code gets one GroupItemBlock copy, with tag ids
     * numbered by list index (groupItem0, groupItemDesc0, groupItemPrice0), so ids stay unique
     * even when null entries are skipped. The item-picker section is filled afterwards through
     * getItemsListHtml.
     */
    private String getGroupItemListHtml() {
        String groupItemListHtml = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);

        StringBuilder listHtml = new StringBuilder();
        String groupItemBlock = Utility.getDataBlockContents("GroupItemBlock", groupItemListHtml);
        if (groupItems != null && !groupItems.isEmpty()) {
            int groupItemCount = groupItems.size();
            for (int i = 0; i < groupItemCount; i++) {
                String groupItemCode = (String) groupItems.get(i);
                if (groupItemCode != null) {
                    String itemBlock = Utility.replaceDataTag(groupItemBlock, "groupItemId", ("groupItem" + i));
                    itemBlock = Utility.replaceDataTag(itemBlock, "groupItem", groupItemCode);

                    String groupDescription = "";
                    Item groupItem = core.findItemByCode(groupItemCode);
                    if (groupItem != null) {
                        // An unknown code still produces a row, with an empty description.
                        groupDescription = groupItem.description;
                    }
                    itemBlock = Utility.replaceDataTag(itemBlock, "groupItemDescId", ("groupItemDesc" + i));
                    itemBlock = Utility.replaceDataTag(itemBlock, "groupItemDesc", groupDescription);

                    // The group price is the sum of price times quantity over its members; members
                    // at 2.50 x 2 and 1.00 x 3 give "8.00".
                    POSDataContainer groupItemData = core.getItemGroup(groupItemCode);
                    double groupItemPrice = 0.0;
                    ItemGroup itemGroup;
                    for (int g = 0; g < groupItemData.size(); g++) {
                        itemGroup = (ItemGroup) groupItemData.get(g);
                        groupItemPrice += (itemGroup.price * itemGroup.quantity);
                    }
                    itemBlock = Utility.replaceDataTag(itemBlock, "groupItemPriceId", ("groupItemPrice" + i));
                    itemBlock = Utility.replaceDataTag(itemBlock, "groupItemPrice", decimalFormat.format(groupItemPrice));

                    listHtml.append(itemBlock);
                }
            }
        }
        groupItemListHtml = Utility.replaceBlock(groupItemListHtml, "GroupItemBlock", listHtml.toString());

        String itemListBlock = Utility.getDataBlockContents("DivItemBlock", groupItemListHtml);
        groupItemListHtml = Utility.replaceBlock(groupItemListHtml, "DivItemBlock", getItemsListHtml(itemListBlock));

        return groupItemListHtml;
    }

    /**
     * Saves the group's member list as empty, sets changed, clears isGroup and isBundle, saves the
     * item, and drops the code from groupItems. It does nothing when the parameter is missing or
     * groupItems is empty, and it always returns an empty message.
     */
    private String deleteGroupItem(Hashtable parameters) {
        String deleteItem = (String) parameters.get("deleteGroupItem");
        if (deleteItem != null){
            if (groupItems!=null && !groupItems.isEmpty()) {
                core.updateItemGroup(deleteItem, new POSDataContainer());
                Item item = core.findItemByCode(deleteItem);
                if (item != null) {
                    item.changed = true;
                    // lastChanged is stamped only when regional servers exist; the changed flag is
                    // set either way.
                    if(core.hasRegionalServers()){
                        item.lastChanged = new Timestamp(System.currentTimeMillis());
                    }

                    item.isGroup = false;
                    item.isBundle = false;
                    core.saveNewItem(item);
                }
                // indexOf finds only the first matching entry, so only one copy of a duplicated
                // code is removed.
                int index = groupItems.indexOf(deleteItem);
                if (index != -1) {
                    groupItems.remove(index);
                }
            }
        }
        return "";
    }

    /**
     * Emits at most 100 filteredItems rows for the current page and fills the range and navigation
     * tags. c is the 1-based position in the whole list; d counts the rows emitted and numbers
     * their ids from item0 on every page.
     */
    private String getItemsListHtml(String htmlString){
        StringBuilder listHtml = new StringBuilder();
        String itemBlock = Utility.getDataBlockContents("ItemBlock", htmlString);
        if (filteredItems != null && !filteredItems.isEmpty()) {
            // For page 1 this gives min 101 and max 200.
            int min = (currentPageNumber*100) + 1;
            int max = ((currentPageNumber+1)*100);
            int size = filteredItems.size();
            int c = 0;
            int d = 0;
            ItemFiltered itemF;
            for (int i = 0; i < size; i ++) {
                c++;
                if (c>=min && c<=max) {
                    itemF = (ItemFiltered) filteredItems.get(i);
                    String itemFHtml = Utility.replaceDataTag(itemBlock, "itemId", ("item" + d));
                    itemFHtml = Utility.replaceDataTag(itemFHtml, "item", itemF.itemId);
                    itemFHtml = Utility.replaceDataTag(itemFHtml, "itemDescriptionId", ("itemDescription"+d));
                    itemFHtml = Utility.replaceDataTag(itemFHtml, "itemDescription", itemF.description);
                    listHtml.append(itemFHtml);
                    d++;
                }
                // Stops the scan once a full page of 100 rows has been emitted.
                if (d>=100)
                    break;
            }

            htmlString = Utility.replaceDataTag(htmlString, "displayItemRange", "display: inline-block;");
            htmlString = Utility.replaceDataTag(htmlString, "minItemNumber", "" + numberFormat.format(min));
            // The last shown number is min+d-1: with 250 items on page 2, min is 201 and d is 50,
            // so the range reads 201 to 250.
            htmlString = Utility.replaceDataTag(htmlString, "maxItemNumber", "" + numberFormat.format(min+(d-1)));
            htmlString = Utility.replaceDataTag(htmlString, "totalItemNumber", "" + numberFormat.format(size));

            if (currentPageNumber == 0) {
                htmlString = Utility.replaceDataTag(htmlString, "displayPreviousPage", "display: none;");
            } else {
                htmlString = Utility.replaceDataTag(htmlString, "displayPreviousPage", "display: inline-block;");
            }
            // Next is hidden when the list ends within this page: with 200 items, page 1 hides it,
            // while 201 items show it.
            if (size <= ((currentPageNumber +1) * 100)) {
                htmlString = Utility.replaceDataTag(htmlString, "displayNextPage", "display: none;");
            } else {
                htmlString = Utility.replaceDataTag(htmlString, "displayNextPage", "display: inline-block;");
            }

        } else {
            // Only the range is hidden here; the page-number and filter tags below are still
            // filled.
            htmlString = Utility.replaceDataTag(htmlString, "displayItemRange", "display: none;");
        }
        htmlString = Utility.replaceDataTag(htmlString, "currentPageNumber", "" + currentPageNumber);

        htmlString = Utility.replaceBlock(htmlString, "ItemBlock", listHtml.toString());
        // The filter is echoed back escaped, so its text shows literally in the page markup.
        String filterStr = (String) parameters.get("searchFilter");
        if (filterStr != null) {
            htmlString = Utility.replaceDataTag(htmlString, "searchFilter", escapeHtml(filterStr));
        } else {
            htmlString = Utility.replaceDataTag(htmlString, "searchFilter", "");
        }

        return htmlString;
    }

    /**
     * Replaces the five HTML special characters with entities and copies the rest unchanged; "a<b"
     * becomes "a&lt;b".
     */
    private static String escapeHtml(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }
}
