/*
 * Serves the recipe list page: it lists each parent item the core reports as a group master, shows
 * each one's ingredient total, and offers a paged item picker for starting a new recipe. handle()
 * validates the encrypted password and loads the master ids, then dispatches on submitAction.
 * addNewGroup answers with a short plain-text verdict, filterItems answers with only the picker
 * fragment, and deleteRecipeItem falls through to the full page. The picker's search results and
 * page number are kept in fields between calls on the same instance.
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
import java.text.DecimalFormat;
import java.util.Hashtable;

/**
 * This class handles HTTP requests for the Recipe Item List
 * for the ZenveRel Web Server.
 */
public class RecipeItemList
{
    ZenveRelWebServerNew webServer = null;
    ServerCore core = null;
    Socket socket = null;
    String path = "";
    Hashtable parameters = null;

    /**
     * filteredItems holds ItemFiltered search results, while recipeItems here holds the String ids
     * from getItemGroupMasterIds rather than ItemGroup objects.
     */
    POSDataContainer filteredItems = new POSDataContainer();
    POSDataContainer recipeItems = new POSDataContainer();

    /**
     * Zero-based picker page, changed only by the filterItems action; page 0 covers rows 1 to 100.
     */
    int currentPageNumber = 0;
    DecimalFormat decimalFormat = new DecimalFormat("#0.00");
    DecimalFormat numberFormat = new DecimalFormat("#,###");

    /**
     * Constructor.  Stores the WebServer, ServerCore, socket, request path
     * and the request parameters.
     */
    public RecipeItemList(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters)
    {
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }

    /**
     * Handles the RecipeItemList page and all user interaction.
     */
    public void handle()
    {
        // verify that the password is valid before allowing this web site access
        String encryptedPassword = (String) parameters.get("password");
        String password = webServer.decryptData(encryptedPassword);
        if (webServer.validPassword(password))
        {
            // password is valid, allow inventory access
            recipeItems.clear();
            // Reloaded on every request, so the list reflects the store before any action runs.
            recipeItems = core.getItemGroupMasterIds(true);  // POSDataContainer of ItemIds

            String submitAction = (String) parameters.get("submitAction");
            String errorMessage = "";
            if (submitAction != null)
            {
            	if (submitAction.equalsIgnoreCase("addNewGroup"))
                {
                	// Without newGroupItemId the request falls through and the full page is
                	// rendered.
                	String newItemId = (String) parameters.get("newGroupItemId");
                	if (newItemId != null)
                	{
                		Item item = core.findItemByCode(newItemId);

                		String responseHtml = "";
                		// The reply is a bare string: text from getLiteral when the code is
                		// unknown or the item has follow-on items, otherwise Success followed by
                		// the id and a semicolon, e.g. SuccessA100; for A100. Nothing is saved
                		// here.
                		if (item == null)
                		{
                			responseHtml = core.getLiteral("Item not found.");
                		}
                		else if (item.followOns != null)
                		{
                			responseHtml = core.getLiteral("This item has FollowOn item(s) and cannot contain Recipe Items.");
                		}
                		else
                		{
                			responseHtml = "Success" + newItemId + ";";
                		}

                		webServer.sendResponse(socket, responseHtml);
                        return;
                	}
                }
                else if (submitAction.equalsIgnoreCase("deleteRecipeItem"))
                {
                    errorMessage = deleteRecipeItem(parameters);
                }
                else if (submitAction.equalsIgnoreCase("filterItems"))
                {
                    String pageNumberStr = (String) parameters.get("currentPageNumber");
                    if (pageNumberStr != null)
                    {
                        // A non-numeric value makes Integer.valueOf throw NumberFormatException,
                        // which this method does not catch.
                        currentPageNumber = Integer.valueOf(pageNumberStr);
                    }

                    String searchFilter = (String) parameters.get("searchFilter");
                    // A missing searchFilter skips the fragment and renders the full page; ALL, in
                    // any case, becomes an empty filter, and the trimmed text goes to
                    // getExcludedFilteredItems.
                    if (searchFilter != null)
                    {
                        filteredItems.clear();
                        String newFilter = "";
                        if (searchFilter.equalsIgnoreCase("ALL"))
                        {
                            newFilter = "";
                        }
                        else
                        {
                            newFilter = searchFilter;
                        }
                        filteredItems = webServer.getExcludedFilteredItems(newFilter.trim());

                        // filter items for the item selection list
                        String fileContents = Utility.getDataBlock("DivItemBlock", webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path));
                        // Only DivItemBlock is rebuilt and sent, and the return skips the full
                        // page.
                        String divItemBlockHtml = Utility.getDataBlockContents("DivItemBlock", fileContents);
                        fileContents = Utility.replaceBlock(fileContents, "DivItemBlock", getItemsListHtml(divItemBlockHtml));

                        // send the items list html, then return
                        webServer.sendResponse(socket, fileContents);
                        return;
                    }
                }
            }

            // send the item group html
            String response = getRecipeItemListHtml();
            // The password is encrypted again into the page so the next submit carries it;
            // ErrorMessage stays empty because deleteRecipeItem returns "".
            response = Utility.replaceDataTag(response, "Password", webServer.encryptData(password));
            response = Utility.replaceDataTag(response, "ErrorMessage", errorMessage);

            webServer.sendResponse(socket, response);
            return;
         }
         // invalid password, send invalid login page
        webServer.sendInvalidLoginPage(socket);
    }

    /**
     * Builds the recipeItemList html.
     */
    private String getRecipeItemListHtml()
    {
        // get the file contents
        String response = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);

        StringBuilder replacementHtml = new StringBuilder();

        // get the RecipeItemBlock data block
        String recipeItemBlock = Utility.getDataBlockContents("RecipeItemBlock", response);
        // The NoIngredientsBlock contents are captured from the template before the rows are
        // built, so each row can either drop the block or put it back.
        String noIngredientsBlock = Utility.getDataBlockContents("NoIngredientsBlock", response);

        // display the items on the current ItemList
        if (recipeItems != null && !recipeItems.isEmpty())
        {
            // groupCounter starts at -1 and advances only for ids whose item exists, is a group
            // and is not a bundle, so row ids run recipeItem0, recipeItem1 and so on without gaps
            // for skipped ids.
            int groupCounter = -1;
            int count = recipeItems.size();
            for (int i = 0; i < count; i++)
            {
            	String recipeItemId = (String) recipeItems.get(i);
            	if (recipeItemId != null)
            	{
            		Item recipeItem = core.findItemByCode(recipeItemId);
            		if (recipeItem != null && recipeItem.isGroup && !recipeItem.isBundle)
            		{
                		groupCounter++;

                		String recipeItemHtml = recipeItemBlock;
    	            	recipeItemHtml = Utility.replaceDataTag(recipeItemHtml, "recipeItemId", "recipeItem" + groupCounter);
    	            	recipeItemHtml = Utility.replaceDataTag(recipeItemHtml, "recipeItem", recipeItemId);
    	            	recipeItemHtml = Utility.replaceDataTag(recipeItemHtml, "recipeItemDescId", "recipeItemDesc" + groupCounter);
    	            	recipeItemHtml = Utility.replaceDataTag(recipeItemHtml, "recipeItemDesc", recipeItem.description);

    	            	// The row price sums quantity times the price stored on each entry, e.g. 2
    	            	// x 1.25 plus 1 x 4.00 gives 6.50; catalog prices are not consulted.
    	            	double groupTotal = 0;
    	            	POSDataContainer groupItems = core.getItemGroup(recipeItemId);
    	            	for (int t = 0; t < groupItems.size(); t++)
    	            	{
    	            		ItemGroup itemGroup = (ItemGroup) groupItems.get(t);
    	            		double itemPrice = itemGroup.price;
    	            		groupTotal += (itemGroup.quantity * itemPrice);
    	            	}

    	            	recipeItemHtml = Utility.replaceDataTag(recipeItemHtml, "recipeItemPriceId", "recipeItemPrice" + groupCounter);
    	            	recipeItemHtml = Utility.replaceDataTag(recipeItemHtml, "recipeItemPrice", decimalFormat.format(groupTotal));

    	            	POSDataContainer ingredients = core.getItemGroup(recipeItemId);
    	            	// Rows with entries remove the NoIngredientsBlock, while rows without
    	            	// entries keep the template's contents for it.
    	            	if (ingredients != null && !ingredients.isEmpty())
    	            	{
    	            		// remove the no ingredients block
        					recipeItemHtml = Utility.replaceBlock(recipeItemHtml, "NoIngredientsBlock", "");
    	            	}
    	            	else
    	            	{
    	            		// show the no ingredients block
    	            		recipeItemHtml = Utility.replaceBlock(recipeItemHtml, "NoIngredientsBlock", noIngredientsBlock);
    	            	}

    	                replacementHtml.append(recipeItemHtml);
            		}
            	}
            }
        }

        // replace the RecipeItemBlock in the html
        response = Utility.replaceBlock(response, "RecipeItemBlock", replacementHtml.toString());

        // get filtered items
        String divItemBlockHtml = Utility.getDataBlockContents("DivItemBlock", response);
        divItemBlockHtml = getItemsListHtml(divItemBlockHtml);
        return Utility.replaceBlock(response, "DivItemBlock", divItemBlockHtml);
    }

    /**
     * Deletes a recipeItem.
     */
    private String deleteRecipeItem(Hashtable parameters)
    {
        String errorMessage = "";
        String recipeId = (String) parameters.get("deleteRecipeItem");
        // Requires an id and a non-empty master list; the id is not looked up in that list before
        // the store is changed.
        if (recipeId != null && recipeItems != null && !recipeItems.isEmpty())
        {
        	POSDataContainer emptyItems = new POSDataContainer();
        	// Writing an empty container replaces all the parent's entries; the method returns ""
        	// whatever updateItemGroup replies.
        	core.updateItemGroup(recipeId, emptyItems);

            // update the parent items Last Changed and isGroup flag
            Item parentItem = core.findItemByCode(recipeId);
            if (parentItem != null)
            {
                parentItem.changed = true;
                if (core.hasRegionalServers())
                {
                    parentItem.lastChanged = new java.sql.Timestamp(System.currentTimeMillis());
                }
                
                // The parent stops being a group and is saved, so later listings skip it through
                // the isGroup check.
                parentItem.isGroup = false;
                core.saveNewItem(parentItem);
            }

            // Removing the id by equality means the page rendered in this same request omits it;
            // an id not in the list leaves recipeItems unchanged.
            int recipeItemIndex = recipeItems.indexOf(recipeId);
            if (recipeItemIndex != -1)
            {
                recipeItems.remove(recipeItemIndex);
            }
        }
        return errorMessage;
    }

    /**
     * This routine is used to build the html that displays the item description list.
     * Only 100 items at a time are shown at most.
     */
    private String getItemsListHtml(String divItemBlockHtml)
    {
        StringBuilder replacementHtml = new StringBuilder();

        String fileContents;
        String itemBlock = Utility.getDataBlockContents("ItemBlock", divItemBlockHtml);

        if (filteredItems != null && !filteredItems.isEmpty())
        {
            // show selected page
            int minRow = currentPageNumber * 100 + 1;
            int maxRow = (currentPageNumber + 1) * 100;

            // Rows are paged 100 at a time by 1-based position: page 1 shows rows 101 to 200, and
            // with 130 results it lists 30 rows labelled 101 to 130 and hides the next control
            // because 130 <= 200.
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
                    // Element ids start at item0 on every page, whatever the row's position in the
                    // whole list.
                    descHtml = Utility.replaceDataTag(descHtml, "itemId", "item" + itemCount);
                    descHtml = Utility.replaceDataTag(descHtml, "item", item.itemId);
                    descHtml = Utility.replaceDataTag(descHtml, "itemDescriptionId", "itemDescription" + itemCount);
                    descHtml = Utility.replaceDataTag(descHtml, "itemDescription", item.description);
                    replacementHtml.append(descHtml);
                    itemCount++;
                }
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
            // Previous is hidden only on page 0; next is hidden when the results end within this
            // page.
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
            // With no results the range display is hidden and the emptied ItemBlock leaves no
            // rows.
            fileContents = Utility.replaceDataTag(divItemBlockHtml, "displayItemRange", "display: none;");
        }

        // replace current page number
        fileContents = Utility.replaceDataTag(fileContents, "currentPageNumber", "" + currentPageNumber);

        // replace the itemblock with item names
        fileContents = Utility.replaceBlock(fileContents, "ItemBlock", replacementHtml.toString());

        // The search box is refilled with the escaped filter text, or emptied when none was sent.
        String filterField = (String) parameters.get("searchFilter");
        if (filterField != null)
        {
            fileContents = Utility.replaceDataTag(fileContents, "searchFilter", escapeHtml(filterField));
        }
        else
        {
            fileContents = Utility.replaceDataTag(fileContents, "searchFilter", "");
        }

        return fileContents;
    }

    /**
     * Encodes text for inclusion in html content or attribute values.
     */
    private static String escapeHtml(String text)
    {
        // Null is returned as null; otherwise each of & < > " ' becomes its entity, so a "b" & c
        // becomes a &quot;b&quot; &amp; c, all in a single pass.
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
