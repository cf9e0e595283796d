/*
 * Builds and serves the recipe maintenance page for one parent item, whose detail entries
 * (ItemGroup objects) are read from and written back through ServerCore. handle() checks the
 * decrypted password and reads the edited item id, page number, search and sort parameters. It
 * refreshes the filtered item list, then dispatches on submitDetailsAction to the add, delete or
 * quantity-update helper before rendering. Rendering fills an HTML template loaded from the
 * ZenveRelHtml folder plus the request path, replacing data tags and repeating blocks once per
 * row. The filtered list, the previous item id and the page number live in fields, so calls on the
 * same instance share them; the "filterItems" action sends only the DivItemBlock fragment instead
 * of the whole page.
 */
package QuameNix.Handlers;

import MilaRa.RegionalDecimalFormat;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;
import QuameNix.ItemFilteredComparators;

import QuasaLix.Item;
import QuasaLix.ItemFiltered;
import QuasaLix.ItemGroup;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Hashtable;

/**
 * This class handles HTTP requests for the POS Item Recipe Maintenance
 * for the ZenveRel Web Server.
 */
public class RecipeItemDetails
{
    /**
     * The constructor stores the collaborators and request data once and the other methods read
     * them; parameters is consulted again during rendering for searchFilter, searchIn and
     * sortDescending.
     */
    ZenveRelWebServerNew webServer = null;
    ServerCore core = null;
    Socket socket = null;
    String path = "";
    Hashtable parameters = null;

    /**
     * Search results for the picker list: replaced on each search, cleared when a different parent
     * id arrives or a new group is started, and shown 100 rows at a time by getFilteredItemsHtml.
     */
    POSDataContainer filteredItems = new POSDataContainer();
    /**
     * Detail entries of the item being edited, reloaded from core on every handle() call and
     * changed in place by the add, delete and update helpers before the whole list is written back
     * with updateItemGroup.
     */
    POSDataContainer recipeItems = new POSDataContainer();  // POSDataContainer of ItemGroups
    /**
     * recipeItemId comes from editRecipeItemId on each request; previousItemId remembers the last
     * non-empty one, so switching to another parent clears the old search results.
     */
    String recipeItemId = "";
    String previousItemId = "";
    /**
     * decimalFormat renders prices, quantities and totals with two decimals (3.5 becomes "3.50");
     * numberFormat renders row counters with grouping (1250 becomes "1,250").
     */
    DecimalFormat decimalFormat = new DecimalFormat("#0.00");
    DecimalFormat numberFormat = new DecimalFormat("#,###");

    /**
     * Zero-based page of the filtered list; page 0 covers rows 1 to 100. The value is kept when a
     * request omits currentPageNumber.
     */
    int currentPageNumber = 0;

    /**
     * Constructor.  Stores the WebServer, ServerCore, socket, request path
     * and the request parameters.
     */
    public RecipeItemDetails(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters)
    {
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }

    /**
     * Handles the RecipeItemDetails page and all user interaction.
     */
    public void handle()
    {
        // verify that the password is valid before allowing this web site access
        String encryptedPassword = (String) parameters.get("password");
        // The password arrives encrypted in the form; it is decrypted here, checked, and encrypted
        // again into the response's Password tag so the next submit carries it.
        String password = webServer.decryptData(encryptedPassword);
        if (webServer.validPassword(password))
        {
            // password is valid, allow inventory access
            recipeItems.clear();

            // get the item id being edited
            String editItemId = (String) parameters.get("editRecipeItemId");
            recipeItemId = editItemId;

            // Only a non-empty id that differs, ignoring case, from the last one clears
            // filteredItems; an absent or empty id leaves both the search list and previousItemId
            // unchanged.
            if (recipeItemId != null && !recipeItemId.isEmpty())
            {
                if (!recipeItemId.equalsIgnoreCase(previousItemId))
                {
                    filteredItems.clear();
                    previousItemId = recipeItemId;
                }
            }

            // Reloaded on every request, so the page reflects the stored entries rather than
            // whatever the field held after an earlier call.
            recipeItems = core.getItemGroup(recipeItemId);

            // get the currentPageNumber
            String pageNumberStr = (String) parameters.get("currentPageNumber");
            if (pageNumberStr != null)
            {
                // A non-numeric value makes Integer.valueOf throw NumberFormatException, which
                // this method does not catch.
                currentPageNumber = Integer.valueOf(pageNumberStr);
            }

            // get the keyword search values
            String searchFilter = (String) parameters.get("searchFilter");
            String searchIn = (String) parameters.get("searchIn");

            // errorMessage stays empty unless a helper returns the Error element of a failed
            // update; it fills the ErrorMessage tag of the page.
            String errorMessage = "";
            // if search filter, then build new items list
            if (searchIn != null && searchFilter != null && !searchFilter.isEmpty())
            {
                // create a new filtered item list
                filteredItems.clear();
                // A new search needs both searchIn and a non-empty searchFilter. The word ALL, in
                // any case, becomes an empty filter; other text is trimmed, so " Soup " with
                // "Description" sends "Soup" and "Description" to getExcludedFilteredItemsByField.
                String newFilter = "";
                if (searchFilter.equalsIgnoreCase("ALL"))
                {
                    newFilter = "";
                }
                else
                {
                    newFilter = searchFilter;
                }
                filteredItems = webServer.getExcludedFilteredItemsByField(newFilter.trim(), searchIn);
            }

            // sort list
            String sortBy = (String) parameters.get("sortBy");
            // Sorting is skipped when sortBy is empty or the list is empty; any sortBy other than
            // ItemId or Description leaves the order the search returned.
            if (sortBy != null && !sortBy.isEmpty() && !filteredItems.isEmpty())
            {
                ItemFilteredComparators comparators = new ItemFilteredComparators();
                String sortDescending = (String) parameters.get("sortDescending");

                // sortDescending equal to "true" selects the comparator without "Ascending" in its
                // name, and any other value or none selects the Ascending one.
                // getFilteredItemsHtml writes the opposite value into the page, so repeated sorts
                // alternate between the two.
                if (sortBy.equalsIgnoreCase("ItemId"))
                {
                    if (sortDescending != null && sortDescending.equalsIgnoreCase("true"))
                    {
                        java.util.Collections.sort(filteredItems, comparators.new ItemFilteredIdCompare());
                    }
                    else
                    {
                        java.util.Collections.sort(filteredItems, comparators.new ItemFilteredIdAscendingCompare());
                    }
                }
                else if (sortBy.equalsIgnoreCase("Description"))
                {
                    if (sortDescending != null && sortDescending.equalsIgnoreCase("true"))
                    {
                        java.util.Collections.sort(filteredItems, comparators.new ItemFilteredDescriptionCompare());
                    }
                    else
                    {
                        java.util.Collections.sort(filteredItems, comparators.new ItemFilteredDescriptionAscendingCompare());
                    }
                }
            }

            // see if the response contains form elements
            String submitDetailsAction = (String) parameters.get("submitDetailsAction");
            if (submitDetailsAction != null)
            {
                // addNewGroup clears the search list, then marks the parent as a group that is not
                // a bundle and saves it through saveNewItem; an unknown code saves nothing.
                if (submitDetailsAction.equalsIgnoreCase("addNewGroup"))
                {
                	filteredItems.clear();
                	Item item = core.findItemByCode(recipeItemId);
                	if (item != null)
                	{
                		// changed is set on every parent save here and in the helpers, but
                		// lastChanged is stamped only when regional servers exist.
                		item.changed = true;
                		if (core.hasRegionalServers())
                		{
                			item.lastChanged = new Timestamp(System.currentTimeMillis());
                		}

                		item.isGroup = true;
                		item.isBundle = false;
                		core.saveNewItem(item);
                	}
                }
                else if (submitDetailsAction.equalsIgnoreCase("addDetailItem"))
                {
                    // Each helper returns "" on success or the Error element of the core's reply,
                    // which reaches the page through ErrorMessage.
                    errorMessage = addDetailItem(parameters);
                }
                else if (submitDetailsAction.equalsIgnoreCase("deleteItemDetail"))
                {
                    errorMessage = deleteItemDetail(parameters);
                }
                else if (submitDetailsAction.equalsIgnoreCase("detailItemUpdated"))
                {
                    errorMessage = detailItemUpdated(parameters);
                }
                else if (submitDetailsAction.equalsIgnoreCase("filterItems"))
                {
                    // filter items for modify itemGroup
                    String fileContents = Utility.getDataBlock("DivItemBlock", webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path));
                    // Only the DivItemBlock section of the template is rebuilt and sent, so the
                    // reply carries the filtered, sorted and paged picker list without the rest of
                    // the page; the return skips the full render.
                    String divItemBlockHtml = Utility.getDataBlockContents("DivItemBlock", fileContents);
                    fileContents = Utility.replaceBlock(fileContents, "DivItemBlock", getFilteredItemsHtml(divItemBlockHtml));

                    // send the items list html, then return
                    webServer.sendResponse(socket, fileContents);
                    return;
                }
            }

            // send the item group html
            String response = getRecipeItemDetailsHtml();
            // These tags are filled after getRecipeItemDetailsHtml has built the page;
            // editRecipeItemId is HTML-escaped because it comes straight from the request.
            response = Utility.replaceDataTag(response, "Password", webServer.encryptData(password));
            response = Utility.replaceDataTag(response, "ErrorMessage", errorMessage);
            response = Utility.replaceDataTag(response, "editRecipeItemId", escapeHtml(recipeItemId));

            webServer.sendResponse(socket, response);
            return;
         }
         // invalid password, send invalid login page
        webServer.sendInvalidLoginPage(socket);
    }

    /**
     * Inserts the recipeItems html into the file contents.
     */
    private String getRecipeItemDetailsHtml()
    {
        // get the file contents
        String response = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);

        // Two totals are built per row: beforeDiscountTotal uses the detail item's catalog price,
        // groupTotalPrice uses the price stored on the entry. With quantity 2, catalog price 3.50
        // and stored price 3.00, they grow by 7.00 and 6.00.
        StringBuilder replacementHtml = new StringBuilder();
        double groupTotalPrice = 0;
        double beforeDiscountTotal = 0;

        // get the RecipeDetailBlock data block
        String recipeDetailBlock = Utility.getDataBlockContents("RecipeDetailBlock", response);

        // display the detailItems for the current itemGroup
        if (recipeItems != null && !recipeItems.isEmpty())
        {
            Item detailItem = null;
            // Each row gets indexed element ids (recipeItem0, recipeItemDesc0, recipeItemPrice0,
            // recipeItemQuantity0 for the first), so every row's elements are distinct; null
            // entries are skipped but still use up an index.
            int count = recipeItems.size();
            for (int i = 0; i < count; i++)
            {
                ItemGroup itemGroup = (ItemGroup) recipeItems.get(i);
                if (itemGroup != null)
                {
                    String detailItemHtml = recipeDetailBlock;
                    detailItemHtml = Utility.replaceDataTag(detailItemHtml, "recipeItemId", "recipeItem" + i);
                    detailItemHtml = Utility.replaceDataTag(detailItemHtml, "recipeItem", itemGroup.detailItem);

                    String desc = "";
                    detailItem = core.findItemByCode(itemGroup.detailItem);
                    // A detail code missing from the catalog leaves the description empty and adds
                    // nothing to beforeDiscountTotal, while its stored price still counts toward
                    // groupTotalPrice.
                    if (detailItem != null)
                    {
                        desc = detailItem.description;
                        double price = detailItem.price;
                        beforeDiscountTotal += (itemGroup.quantity * price);
                    }

                    detailItemHtml = Utility.replaceDataTag(detailItemHtml, "recipeItemDescId", "recipeItemDesc" + i);
                    detailItemHtml = Utility.replaceDataTag(detailItemHtml, "recipeItemDesc", desc);
                    detailItemHtml = Utility.replaceDataTag(detailItemHtml, "recipeItemPriceId", "recipeItemPrice" + i);
                    detailItemHtml = Utility.replaceDataTag(detailItemHtml, "recipeItemPrice", decimalFormat.format(itemGroup.price));
                    detailItemHtml = Utility.replaceDataTag(detailItemHtml, "recipeItemQuantityId", "recipeItemQuantity" + i);
                    detailItemHtml = Utility.replaceDataTag(detailItemHtml, "recipeItemQuantity", decimalFormat.format(itemGroup.quantity));

                    replacementHtml.append(detailItemHtml);
                    groupTotalPrice += (itemGroup.price * itemGroup.quantity);
                }
            }
        }

        // replace the RecipeDetailBlock in the html
        response = Utility.replaceBlock(response, "RecipeDetailBlock", replacementHtml.toString());

        // get filtered items
        String divItemBlockHtml = Utility.getDataBlockContents("DivItemBlock", response);
        // The picker list is rendered by the same routine that builds the filterItems fragment, so
        // both views page and label rows the same way.
        divItemBlockHtml = getFilteredItemsHtml(divItemBlockHtml);
        String fileContents = Utility.replaceBlock(response, "DivItemBlock", divItemBlockHtml);

        // get the editting recipeItem's description
        Item recipeitem = null;
        String desc = "";
        // The parent's description is looked up separately; an empty or unknown id yields an empty
        // description.
        if (recipeItemId != null && !recipeItemId.isEmpty())
        {
            recipeitem = core.findItemByCode(recipeItemId);
            if (recipeitem != null)
            {
                desc = recipeitem.description;
            }
        }

        // replace group detailItems information
        // replace recipeItemId and recipeItemDesc
        fileContents = Utility.replaceDataTag(fileContents, "recipeId", escapeHtml(recipeItemId));
        fileContents = Utility.replaceDataTag(fileContents, "recipeDescription", desc);
        // Both totals use two decimals; with no entries they print as 0.00.
        fileContents = Utility.replaceDataTag(fileContents, "beforeDiscountPrice", decimalFormat.format(beforeDiscountTotal));
        fileContents = Utility.replaceDataTag(fileContents, "totalPrice", decimalFormat.format(groupTotalPrice));

        // replace the search filter
        String filterField = (String) parameters.get("searchFilter");
        // The search box is refilled with the escaped filter text, or emptied when none was sent.
        if (filterField != null)
        {
            fileContents = Utility.replaceDataTag(fileContents, "searchFilter", escapeHtml(filterField));
        }
        else
        {
            fileContents = Utility.replaceDataTag(fileContents, "searchFilter", "");
        }

        // set the search in selection
        String searchIn = (String) parameters.get("searchIn");
        if (searchIn != null)
        {
            // Each search field maps by its position to a tag selected0 to selected11; the one
            // matching searchIn, ignoring case, receives "selected" and the rest are blanked, so
            // "Price1" marks selected7. Without searchIn these tags are left as they are.
            String[] fieldArray = {"Code", "Description", "Type", "AccountingID", "AltDescription", "ChoiceGroup", "AllPrices", "Price1", "Price2", "Price3", "Price4", "Price5"};
            for (int i = 0; i < fieldArray.length; i++)
            {
                String tagName = "selected" + i;
                String field = fieldArray[i];
                if (searchIn.equalsIgnoreCase(field))
                {
                    fileContents = Utility.replaceDataTag(fileContents, tagName, "selected");
                }
                else
                {
                    fileContents = Utility.replaceDataTag(fileContents, tagName, "");
                }
            }
        }

        return fileContents;
    }

    /**
     * Adds a detail item to the current recipeItem.
     */
    private String addDetailItem(Hashtable parameters)
    {
        // The selected code must exist in the catalog; otherwise nothing changes and "" is
        // returned.
        String errorMessage = "";
        String selectedItem = (String) parameters.get("selectedItemId");
        if (selectedItem != null)
        {
            Item detailItem = core.findItemByCode(selectedItem);
            if (detailItem != null)
            {
                // The new entry takes the detail item's code and current catalog price and is
                // appended, then the whole list is written with updateItemGroup; any reply other
                // than OK counts as a failure.
                ItemGroup newItem = new ItemGroup(0, recipeItemId, detailItem.code, 1.0, false, detailItem.price);
                recipeItems.add(newItem);
                String updateError = core.updateItemGroup(recipeItemId, recipeItems);
                if (!updateError.equalsIgnoreCase("OK"))
                {
                    // remove the item and send back an error
                    errorMessage = Utility.getElement("Error", updateError);
                    // Removing the entry on failure returns the list to its state before the
                    // attempt, so the rendered page omits the rejected row.
                    recipeItems.remove(newItem);
                }
                else
                {
                    // update the parent items Last Changed
                    Item parentItem = core.findItemByCode(recipeItemId);
                    // Only a successful write marks the parent changed and saves it; a missing
                    // parent leaves just the group update in place.
                    if (parentItem != null)
                    {
                        parentItem.changed = true;
                        if (core.hasRegionalServers())
                        {
                            parentItem.lastChanged = new java.sql.Timestamp(System.currentTimeMillis());
                        }
                        core.saveNewItem(parentItem);
                    }
                }
            }
        }
        return errorMessage;
    }

    /**
     * Deletes a detailItem from the current itemGroup.
     */
    private String deleteItemDetail(Hashtable parameters)
    {
        String errorMessage = "";
        String toDelete = (String) parameters.get("deleteItemId");
        // Needs a deleteItemId and a non-empty list; the first entry whose detail code matches,
        // ignoring case, is removed and the list is rewritten.
        if (toDelete != null && recipeItems != null && !recipeItems.isEmpty())
        {
            int count = recipeItems.size();
            for (int i = 0; i < count; i++)
            {
                ItemGroup itemGroup = (ItemGroup) recipeItems.get(i);
                if (itemGroup.detailItem.equalsIgnoreCase(toDelete))
                {
                    recipeItems.remove(itemGroup);
                    String updateError = core.updateItemGroup(recipeItemId, recipeItems);
                    if (!updateError.equalsIgnoreCase("OK"))
                    {
                        // restore the item and send back an error
                        errorMessage = Utility.getElement("Error", updateError);
                        // On failure the entry goes back at its old index i, restoring the
                        // original order, and the method returns before touching the parent.
                        recipeItems.add(i, itemGroup);
                        return errorMessage;
                    }
                    // count was taken before the removal, so leaving the loop here keeps it from
                    // reading past the end of the shortened list.
                    break;
                }
            }
            // update the parent items Last Changed and isGroup flag
            Item parentItem = core.findItemByCode(recipeItemId);
            // The parent is saved even when no entry matched; if the list is now empty it stops
            // being a group, so deleting the only entry clears isGroup.
            if (parentItem != null)
            {
            	if (recipeItems.isEmpty())
            	{
            		parentItem.isGroup = false;
            	}
                parentItem.changed = true;
                if (core.hasRegionalServers())
                {
                    parentItem.lastChanged = new java.sql.Timestamp(System.currentTimeMillis());
                }
                core.saveNewItem(parentItem);
            }
        }
        return errorMessage;
    }

    /**
     * This routine is called when a detailItem has been updated.  The new quantity is stored.
     */
    private String detailItemUpdated(Hashtable parameters)
    {
        String errorMessage = "";
        String detailItemId = (String) parameters.get("editDetailItemId");
        if (detailItemId != null)
        {
            ItemGroup editItem = null;
            // Takes the first entry whose detail code matches editDetailItemId, ignoring case; if
            // none matches, nothing is written and "" is returned.
            int count = recipeItems.size();
            for (int i = 0; i < count; i++)
            {
                ItemGroup itemGroup = (ItemGroup) recipeItems.get(i);
                if (itemGroup.detailItem.equalsIgnoreCase(detailItemId))
                {
                    editItem = itemGroup;
                    break;
                }
            }
            if (editItem != null)
            {
                // get the new quantity
                String quantity = (String) parameters.get("editDetailQuantity");
                // An absent or empty quantity keeps the old value; otherwise the text is converted
                // by RegionalDecimalFormat with pattern #.## rather than by Double.parseDouble.
                if (quantity != null && !quantity.isEmpty())
                {
                    RegionalDecimalFormat decimalFormat = new RegionalDecimalFormat("#.##");
                    // update quantity
                    double value = decimalFormat.convertRegionalTextToDecimal(decimalFormat, quantity);
                    editItem.quantity = value;
                }
                // print is cleared on every update, whether or not a quantity was sent.
                editItem.print = false; // don't print modifier

                // update the recipeItem
                String updateError = core.updateItemGroup(recipeItemId, recipeItems);
                if (!updateError.equalsIgnoreCase("OK"))
                {
                    // reload the stored recipe items and send back an error
                    errorMessage = Utility.getElement("Error", updateError);
                    // On failure the list is reloaded from core, which discards the edited
                    // quantity so the page shows the stored values.
                    recipeItems = core.getItemGroup(recipeItemId);
                    return errorMessage;
                }

                // update the parent items Last Changed
                Item parentItem = core.findItemByCode(recipeItemId);
                // As in addDetailItem, only a successful write marks the parent changed and saves
                // it.
                if (parentItem != null)
                {
                    parentItem.changed = true;
                    if (core.hasRegionalServers())
                    {
                        parentItem.lastChanged = new java.sql.Timestamp(System.currentTimeMillis());
                    }
                    core.saveNewItem(parentItem);
                }
            }
        }
        return errorMessage;
    }

    /**
     * This routine is used to build the html that displays the item description list.
     * Only 100 items at a time are shown at most.
     */
    private String getFilteredItemsHtml(String divItemBlockHtml)
    {
        StringBuilder replacementHtml = new StringBuilder();

        String fileContents;
        String itemBlock = Utility.getDataBlockContents("ItemBlock", divItemBlockHtml);

        if (filteredItems != null && !filteredItems.isEmpty())
        {
            // show selected page
            int minRow = currentPageNumber * 100 + 1;
            int maxRow = (currentPageNumber + 1) * 100;

            // Rows outside the current page are skipped by their 1-based listPosition; page p
            // covers rows p*100+1 to (p+1)*100. For page 2 with 250 results, rows 201 to 250 are
            // shown, maxItemNumber is 201+50-1 = 250, and the next control is hidden because 250
            // <= 300.
            int itemCount = 0;
            int listPosition = 0;
            int count = filteredItems.size();
            for (int i = 0; i < count; i++)
            {
                listPosition++;
                if (listPosition >= minRow && listPosition <= maxRow)
                {
                    ItemFiltered item = (ItemFiltered) filteredItems.get(i);

                    String descHtml = itemBlock;
                    // Element ids start at itemCode0 on every page, whatever the row's position in
                    // the whole list.
                    descHtml = Utility.replaceDataTag(descHtml, "itemCodeId", "itemCode" + itemCount);
                    descHtml = Utility.replaceDataTag(descHtml, "itemListCode", item.itemId);
                    descHtml = Utility.replaceDataTag(descHtml, "itemDescriptionId", "itemDescription" + itemCount);
                    descHtml = Utility.replaceDataTag(descHtml, "itemDescription", item.description);
                    replacementHtml.append(descHtml);
                    itemCount++;
                }
                // Stops the scan once a full page of 100 rows is built, so the rest of a long list
                // is not walked.
                if (itemCount >= 100)
                {
                    break;
                }
            }

            // update next/previous controls
            fileContents = Utility.replaceDataTag(divItemBlockHtml, "displayItemRange", "display: inline-block;");
            fileContents = Utility.replaceDataTag(fileContents, "minItemNumber", numberFormat.format(minRow));
            fileContents = Utility.replaceDataTag(fileContents, "maxItemNumber", numberFormat.format(minRow + itemCount - 1));
            fileContents = Utility.replaceDataTag(fileContents, "totalItemNumber", numberFormat.format(count));
            // Previous is hidden only on page 0; next is hidden once maxRow reaches the result
            // count, so exactly 100 results on page 0 show no next control.
            if (currentPageNumber == 0)
            {
                fileContents = Utility.replaceDataTag(fileContents, "displayPreviousPage", "display: none;");
            }
            else
            {
                fileContents = Utility.replaceDataTag(fileContents, "displayPreviousPage", "display: inline-block;");
            }

            if (count <= maxRow)
            {
                fileContents = Utility.replaceDataTag(fileContents, "displayNextPage", "display: none;");
            }
            else
            {
                fileContents = Utility.replaceDataTag(fileContents, "displayNextPage", "display: inline-block;");
            }
        }
        else
        {
            // With no results the range display is hidden and the ItemBlock below is replaced with
            // nothing, leaving an empty list.
            fileContents = Utility.replaceDataTag(divItemBlockHtml, "displayItemRange", "display: none;");
        }

        // replace current page number
        fileContents = Utility.replaceDataTag(fileContents, "currentPageNumber", "" + currentPageNumber);

        // replace the itemblock with item names
        fileContents = Utility.replaceBlock(fileContents, "ItemBlock", replacementHtml.toString());

        // replace the sort descending field
        String sortDescending = (String) parameters.get("sortDescending");
        // The page receives the opposite of the current sortDescending, so submitting it again
        // flips the order; an absent value yields "true".
        if (sortDescending != null && sortDescending.equalsIgnoreCase("true"))
        {
            fileContents = Utility.replaceDataTag(fileContents, "sortDescending", "false");
        }
        else
        {
            fileContents = Utility.replaceDataTag(fileContents, "sortDescending", "true");
        }

        return fileContents;
    }

    /**
     * Encodes text for inclusion in html content or attribute values.
     */
    private static String escapeHtml(String text)
    {
        // Null is returned as null; otherwise each of & < > " ' becomes its entity, so Tom's <b>
        // becomes Tom&#39;s &lt;b&gt;. Every character is handled in one pass, so entities
        // produced here are not escaped a second time.
        if (text == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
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

}
