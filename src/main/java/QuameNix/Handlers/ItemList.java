/*
 * Serves a searchable, sortable HTML item list and its partial updates over one socket, each
 * filled in from the HTML file found under the web server's user directory plus the request path.
 * handle decrypts and checks the password, loads item types and VAT codes, and rebuilds and sorts
 * filteredItems from the search parameters. It then dispatches on the first action parameter
 * present: an advanced-options fragment, an inline edit, an advanced-options save, a rows-only
 * refresh, or else the full page. The rendering methods read the state handle set up:
 * filteredItems, itemTypes, vatCodes and currentPageNumber. handle must therefore run before any
 * of them, and each path ends by sending one response.
 */
package QuameNix.Handlers;

import MilaRa.RegionalDecimalFormat;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;
import QuameNix.ItemChoiceGroupCompare;
import QuameNix.ItemFilteredComparators;

import QuasaLix.ChoiceGroup;
import QuasaLix.Item;
import QuasaLix.ItemFiltered;
import QuasaLix.ItemType;
import QuasaLix.NoPartialQuantity;
import QuasaLix.POSDataContainer;
import QuasaLix.ValueAddedTax;

import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Hashtable;

/**
 * One instance serves one request: the constructor only stores its arguments, and handle does all
 * the work and sends the reply.
 */
public class ItemList {
	ZenveRelWebServerNew webServer = null;
	ServerCore core = null;
	Socket socket = null;
	String path = "";
	Hashtable parameters = null;
	/**
	 * Starts empty and is replaced only when a search or sort parameter is present, so a plain
	 * page request renders no item rows.
	 */
	POSDataContainer filteredItems = new POSDataContainer();
	/**
	 * Filled by handle after the password check and read while building each row's type dropdown.
	 */
	POSDataContainer itemTypes = null;
	/**
	 * Filled by handle and read when the advanced options build the VAT dropdown for non-US
	 * countries.
	 */
	POSDataContainer vatCodes = null;
	/**
	 * Keeps at least two and at most four decimals, so 5 prints as 5.00 and 1.23456 as 1.2346,
	 * using the default locale's symbols.
	 */
	DecimalFormat priceFormat = new DecimalFormat("#0.00##");
	/**
	 * Always prints three decimals, so an on-hand quantity of 2 prints as 2.000.
	 */
	DecimalFormat decimalFormat = new DecimalFormat("##0.000");
	/**
	 * Groups thousands with the default locale's separator and prints no decimals, as in 1,200 for
	 * the item range and total.
	 */
	DecimalFormat numberFormat = new DecimalFormat("#,###");
	/**
	 * Set by getAdvancedOptionsHtml to the first rule that matches the item's code or type, and
	 * left null when none matches.
	 */
	NoPartialQuantity noPartialQuantity = null;
	/**
	 * Zero-based page index, 100 rows per page: page n shows visible items 100n+1 through
	 * 100(n+1).
	 */
	int currentPageNumber = 0;
	
	public ItemList(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, 
			Hashtable parameters) {
		this.webServer = webServer;
		this.core = core;
		this.socket = socket;
		this.path = path;
		this.parameters = parameters;
	}
	
	/**
	 * Search and sort run before any action branch, so even an edit or options request repeats the
	 * search when its parameters are present. Only the first matching action runs, because each
	 * branch returns after sending its response.
	 */
	public void handle() {		
		String enryptedPassword = (String)parameters.get("password");
		// The password travels encrypted. The decrypted value is checked here and is encrypted
		// again into the page at the end, so the next request can carry it.
		String password = webServer.decryptData(enryptedPassword);
		if (webServer.validPassword(password)) {
			itemTypes = core.getAllItemTypes();
			vatCodes = core.getVatRecords();
			
			String currentPageNumberString = (String)parameters.get("currentPageNumber");
			if (currentPageNumberString != null) {
				// Integer.valueOf throws NumberFormatException for non-numeric text, and that
				// exception leaves handle with no response sent.
				currentPageNumber = Integer.valueOf(currentPageNumberString);
			}
			
			String sortBy = (String)parameters.get("sortBy");
			String searchFilter = (String)parameters.get("searchFilter");
			String searchIn = (String)parameters.get("searchIn");
			boolean showInactive = false;
			
			// Any of searchIn or searchFilter, or a non-empty sortBy, triggers a fresh search.
			// searchIn can still be null here when only sortBy was given.
			if (searchIn != null || searchFilter != null || (sortBy != null && !sortBy.isEmpty())) {
				
				filteredItems.clear();
				// A missing filter or the word ALL, in any case, becomes an empty string, so it is
				// trimmed and passed like any other filter.
				if (searchFilter == null || searchFilter.equalsIgnoreCase("ALL")) {
					searchFilter = "";
				}
				
				filteredItems = core.getFilteredItemsByField(searchFilter.trim(), searchIn, "anywhere", false);
			}
			
			// Each sortable column pairs two comparators. The one without "Ascending" in its name
			// is used only when sortDescending is exactly "true" (in any case); any other value
			// sorts ascending. An unrecognised sortBy keeps the order the search returned.
			if ((sortBy != null && !sortBy.isEmpty()) && (!filteredItems.isEmpty())) {
				ItemFilteredComparators itemFilteredComparators = new ItemFilteredComparators();
				
				String sortDescendingString = (String)parameters.get("sortDescending");
				
				if (sortBy.equalsIgnoreCase("ItemId")) {
					if (sortDescendingString != null && sortDescendingString.equalsIgnoreCase("true")) {
						Collections.sort(filteredItems, itemFilteredComparators.new ItemFilteredIdCompare());
					}
					else {
						Collections.sort(filteredItems, itemFilteredComparators.new ItemFilteredIdAscendingCompare());
					}
				}
				else if (sortBy.equalsIgnoreCase("Description")) {
					if (sortDescendingString != null && sortDescendingString.equalsIgnoreCase("true")) {
						Collections.sort(filteredItems, itemFilteredComparators.new ItemFilteredDescriptionCompare());
					}
					else {
						Collections.sort(filteredItems, itemFilteredComparators.new ItemFilteredDescriptionAscendingCompare());
					}
				}
				else if (sortBy.equalsIgnoreCase("Type")) {
					if (sortDescendingString != null && sortDescendingString.equalsIgnoreCase("true")) {
						Collections.sort(filteredItems, itemFilteredComparators.new ItemFilteredTypeCompare());
					}
					else {
						Collections.sort(filteredItems, itemFilteredComparators.new ItemFilteredTypeAscendingCompare());
					}
				}
				else if (sortBy.equalsIgnoreCase("Price")) {
					if (sortDescendingString != null && sortDescendingString.equalsIgnoreCase("true")) {
						Collections.sort(filteredItems, itemFilteredComparators.new ItemFilteredPriceCompare());
					}
					else {
						Collections.sort(filteredItems, itemFilteredComparators.new ItemFilteredPriceAscendingCompare());
					}
				}				
			}
			
			// Returns only the advanced-options fragment for one item, with no page around it and
			// no password tag.
			String advancedOptionsId = (String)parameters.get("advancedOptionsId");
			if (advancedOptionsId != null && !advancedOptionsId.isEmpty()) {
				String response = getAdvancedOptionsHtml(advancedOptionsId);
				webServer.sendResponse(socket, response);
				return;
			}
			
			String updateItem = (String)parameters.get("updateItem");
			// Inline row edit: a parameter that is missing or empty leaves that field as it was,
			// so the request can change description, type or price on its own.
			if (updateItem != null && !updateItem.isEmpty()) {
				String editItemId = (String)parameters.get("editItemId");
				String itemDescription = (String)parameters.get("itemDescription");
				String itemType = (String)parameters.get("itemType");
				String itemPriceString = (String)parameters.get("itemPrice");
				
				Item item = core.getItemByCode(editItemId);
				if (item == null) {
					webServer.sendResponse(socket, core.getLiteral("Item") + " (" + editItemId + ") " + core.getLiteral("Not Found."));
					return;
				}
				// changed is raised before the save and cleared after it, so the item is flagged
				// only while saveAllItems runs.
				item.changed = true;
				if (itemDescription != null && !itemDescription.isEmpty()) {
					item.description = itemDescription;
				}
				
				if (itemType != null && !itemType.isEmpty()) {
					item.type = itemType;
				}

				// The typed price is read as VAT-inclusive when VAT-included pricing is on, the
				// item has a VAT code and it is not a bundle. The stored price is then net.
				// getFilteredItemsHtml adds VAT back under the same condition when it displays the
				// price.
				if (itemPriceString != null && !itemPriceString.isEmpty()) {
					RegionalDecimalFormat regionalDecimalFormat = new RegionalDecimalFormat("#.##");
		        	double itemPrice = regionalDecimalFormat.convertRegionalTextToDecimal(regionalDecimalFormat, itemPriceString);
		        	if (item.vatCode != null && !item.vatCode.isEmpty() && core.isVatIncluded() && !item.isBundle) {
		        		item.price = webServer.getPriceWithVatRemoved(itemPrice, item.vatCode);
		        	}
		        	else {
		        		item.price = itemPrice;
		        	}

		        	// The edited price is also copied into the price level chosen by the pricing
		        	// setup. A priceColumn outside 1 to 5 leaves every price level unchanged.
		        	int priceColumn = core.getPricingSetup().priceColumn;
		        	switch (priceColumn) {
		        	case 1:
		        		item.price1 = item.price;
		        		break;
		        		
		        	case 2:
		        		item.price2 = item.price;
		        		break;
		        		
		        	case 3:
		        		item.price3 = item.price;
		        		break;
		        		
		        	case 4:
		        		item.price4 = item.price;
		        		break;
		        		
		        	case 5:
		        		item.price5 = item.price;
		        		break;
		        	}
				}
				
				// lastChanged is stamped only when regional servers exist. Otherwise the item
				// keeps its previous timestamp.
				if (core.hasRegionalServers()) {
					item.lastChanged = new Timestamp(System.currentTimeMillis());
				}
				
				// saveAllItems takes a container, so the single edited item is wrapped in a new
				// one.
				POSDataContainer items = new POSDataContainer();
				items.add(item);			
				core.saveAllItems(items, true);
				item.changed = false;
				
				// A successful edit answers with an empty body, while a missing item answers with
				// a translated "not found" message.
				webServer.sendResponse(socket, "");
				return;
			}
			
			String advancedOptions = (String)parameters.get("advancedOptions");
			// Advanced-options save: the posted option string is applied to the item, then the
			// item is saved and the no-partial-quantity rules are brought in line with its flag.
			if (advancedOptions != null && !advancedOptions.isEmpty()) {
				String itemId = (String)parameters.get("advancedItemId");
				String response = "";
				Item item = core.getItemByCode(itemId);
				if (item == null) {
					response = core.getLiteral("Item") + " (" + itemId + ") " + core.getLiteral("Not Found.");
				}
				else {
					item = updateItemOptions(item, advancedOptions);

					// The check runs after the options are applied, so a rejected request changes
					// the item object in memory but does not save it.
					if (core.hasAccountingIntegration() && item.salesAccount.trim().isEmpty()) {
						response = core.getLiteral("Sales Account must be selected");
						webServer.sendResponse(socket, response);
						return;
					}
					
					core.saveNewItem(item);
					// Runs after the save, and reads the noPartialQuantity flag the options just
					// set.
					checkNoPartialQuantity(item);
					response = "Success";
				}
				
				webServer.sendResponse(socket, response);
				return;
			}
			
			String showInactiveString = (String)parameters.get("showInactive");
			if (showInactiveString != null && showInactiveString.equalsIgnoreCase("true")) {
				showInactive = true;
			}
			
			String toggleShowInactive = (String)parameters.get("submitAction");
			// A filterItems action sends back only the DivItemBlock region, re-rendered with the
			// current search, page and showInactive setting, instead of the whole page.
			if (toggleShowInactive != null && !toggleShowInactive.isEmpty() && toggleShowInactive.equalsIgnoreCase("filterItems")) {
				String htmlString = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
				String divBlockHtmlString = Utility.getDataBlock("DivItemBlock", htmlString);
				// getFilteredItemsHtml gets only the block's inner contents. Its result then
				// replaces the block inside the extracted region.
				String filteredItemsHtmlString = getFilteredItemsHtml(Utility.getDataBlockContents("DivItemBlock", 
						divBlockHtmlString), showInactive);
				htmlString = Utility.replaceBlock(divBlockHtmlString, "DivItemBlock", filteredItemsHtmlString);
				webServer.sendResponse(socket, htmlString);
				return;
			}
			
			// Full page: the item rows go in, the password is encrypted again for the next
			// request, and the error message is blanked.
			String htmlString = getItemListHtml(showInactive);
			htmlString = Utility.replaceDataTag(htmlString, "Password", webServer.encryptData(password));
			htmlString = Utility.replaceDataTag(htmlString, "ErrorMessage", "");
			webServer.sendResponse(socket, htmlString);
			return;
		}
		
		// Reached only when the decrypted password fails validation.
		webServer.sendInvalidLoginPage(socket);
	}
	
	/**
	 * Builds the whole page. It fills the item block, then echoes the search text and search field
	 * back so the form keeps what the user entered.
	 */
	private String getItemListHtml(boolean showInactive) {
		String htmlString = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
		htmlString = Utility.replaceBlock(htmlString, "DivItemBlock", getFilteredItemsHtml(Utility
				.getDataBlockContents("DivItemBlock", htmlString), showInactive));
		
		String searchFilter = (String)parameters.get("searchFilter");
		if (searchFilter != null) {
			// The filter is echoed HTML-escaped. A missing filter gives an empty box.
			htmlString = Utility.replaceDataTag(htmlString, "searchFilter", escapeHtml(searchFilter));
		}
		else {
			htmlString = Utility.replaceDataTag(htmlString, "searchFilter", "");
		}
		
		String searchIn = (String)parameters.get("searchIn");
		if (searchIn != null) {
			// Tags selected0 to selected11 line up with this array's order. For example, searchIn
			// "Type" sets selected2 to "selected" and blanks the other eleven. These tags are
			// replaced only when searchIn is present.
			String[] values = {"Code", "Description", "Type", "AccountingID", "AltDescription",
					"ChoiceGroup", "AllPrices", "Price1", "Price2", "Price3", "Price4", "Price5"};
			for (int i = 0; i < values.length; i++) {
				String tagName = "selected" + i;
				if (searchIn.equalsIgnoreCase(values[i])) {
					htmlString = Utility.replaceDataTag(htmlString, tagName, "selected");
				}
				else {
					htmlString = Utility.replaceDataTag(htmlString, tagName, "");
				}
			}			
		}
		
		return htmlString;
	}
	
	/**
	 * htmlString is the contents of DivItemBlock. The ItemBlock inside it is a row pattern, copied
	 * once for each item shown on the current page. With no results the range display is hidden,
	 * and the row block is replaced by an empty string further down.
	 */
	private String getFilteredItemsHtml(String htmlString, boolean showInactive) {
		StringBuilder stringBuilder = new StringBuilder();
		String itemBlockHtml = Utility.getDataBlockContents("ItemBlock", htmlString);
		
		if (filteredItems == null || filteredItems.isEmpty()) {
			htmlString = Utility.replaceDataTag(htmlString, "displayItemRange", "display: none;");
		}
		else {
			// For page 0 the range is 1 to 100, and for page 2 it is 201 to 300. Both numbers
			// count visible items, not list positions.
			int startItemNumber = (currentPageNumber * 100) + 1;
			int endItemNumber = (currentPageNumber + 1) * 100;
			// Counts every search result, including entries whose item lookup fails. It is the
			// total shown when inactive items are included.
			int realItemCount = filteredItems.size();	
			int filteredRealItemCount = 0;
			
			// An extra pass, with one item lookup per entry, counts only found and active items.
			// This gives the total and the next-page test when inactive items are hidden.
			if (!showInactive) {
				for (int i = 0; i < filteredItems.size(); i++) {
					ItemFiltered filteredItem = (ItemFiltered)filteredItems.get(i);
					Item item = core.getItemByCode(filteredItem.itemId);
					if (item != null && !item.inactive) {
						filteredRealItemCount++;
					}
				}
			}
								
			int currentRealItemNumber = 0;
			// number of items written to the current page (at most 100)
			int displayedItemCount = 0;
			for (int iCnt = 0; iCnt < filteredItems.size(); iCnt++) {
				ItemFiltered filteredItem = (ItemFiltered)filteredItems.get(iCnt);
				Item item = core.getItemByCode(filteredItem.itemId);
				// Only shown items advance currentRealItemNumber, so hidden inactive items take no
				// place on a page. With 150 visible items, page 1 writes numbers 101 to 150.
				if (item != null && (!item.inactive || (item.inactive && showInactive))) {
					currentRealItemNumber++;
					if (currentRealItemNumber >= startItemNumber && currentRealItemNumber <= endItemNumber) {
						// Element ids carry the row's index on the page (0 to 99), not its overall
						// number, so the first row of every page gets itemCode0, itemDescription0
						// and so on.
						String htmlBlock = Utility.replaceDataTag(itemBlockHtml, "itemCodeId", "itemCode" + displayedItemCount);
						htmlBlock = Utility.replaceDataTag(htmlBlock, "itemCode", escapeHtml(item.code));
						htmlBlock = Utility.replaceDataTag(htmlBlock, "itemDescriptionId", "itemDescription" + displayedItemCount);
						htmlBlock = Utility.replaceDataTag(htmlBlock, "itemDescription", escapeHtml(item.description));
						
						StringBuilder itemTypesStringBuilder = new StringBuilder();

						// Each row gets its own copy of the full type list. The option whose type
						// matches the item's type, ignoring case, is marked selected.
						if (itemTypes != null && !itemTypes.isEmpty()) {
							int TypeCount = itemTypes.size();
							for (int j = 0; j < TypeCount; j++) {
								ItemType type = (ItemType)itemTypes.get(j);
								String localType = escapeHtml(type.itemType);
								
								itemTypesStringBuilder.append("<option value=\"");
								itemTypesStringBuilder.append(localType);
								if (item.type.equalsIgnoreCase(type.itemType)) {
									itemTypesStringBuilder.append("\" selected>");
								}
								else {
									itemTypesStringBuilder.append("\">");
								}
								itemTypesStringBuilder.append(localType);
								itemTypesStringBuilder.append("</option>");
							}
						}
						
						htmlBlock = Utility.replaceDataTag(htmlBlock, "itemTypes", itemTypesStringBuilder.toString());
						htmlBlock = Utility.replaceDataTag(htmlBlock, "itemTypeId", "itemType" + displayedItemCount);
						htmlBlock = Utility.replaceDataTag(htmlBlock, "itemPriceId", "itemPrice" + displayedItemCount);
						
						double itemPrice = item.price;
						// VAT is added back under the same condition the inline edit uses to
						// remove it, so the price is shown the way it is typed in.
						if (item.vatCode != null && !item.vatCode.isEmpty() && core.isVatIncluded() && !item.isBundle) {
							itemPrice = webServer.getPriceWithVatIncluded(item.price, item.vatCode);
						}
						
						htmlBlock = Utility.replaceDataTag(htmlBlock, "itemPrice", priceFormat
								.format(itemPrice));
						stringBuilder.append(htmlBlock);
						displayedItemCount++;
					}
				}
				
				// Stops the scan once a page is full, so later entries are neither looked up nor
				// counted here.
				if (displayedItemCount >= 100) {
					break;
				}
			}
			
			htmlString = Utility.replaceDataTag(htmlString, "displayItemRange", "display: inline-block;");
			htmlString = Utility.replaceDataTag(htmlString, "minItemNumber", numberFormat.format(startItemNumber));
			// The last number is the first plus the rows written, minus one. For example, page 1
			// with 37 rows shows 101 to 137.
			htmlString = Utility.replaceDataTag(htmlString, "maxItemNumber", numberFormat
					.format(startItemNumber + (displayedItemCount - 1)));
			// The total uses the same population as the paging: all results when inactive items
			// are shown, active found items otherwise.
			if (showInactive) {
				htmlString = Utility.replaceDataTag(htmlString, "totalItemNumber", numberFormat
				.format(realItemCount));
			}
			else {
				htmlString = Utility.replaceDataTag(htmlString, "totalItemNumber", numberFormat
						.format(filteredRealItemCount));
			}
			
			if (currentPageNumber == 0) {
				htmlString = Utility.replaceDataTag(htmlString, "displayPreviousPage", "display: none;");
			}
			else {
				htmlString = Utility.replaceDataTag(htmlString, "displayPreviousPage", "display: inline-block;");
			}
			
			// Next is hidden once the total fits within this page. With 200 active items, page 1
			// (ending at 200) hides it, while 201 items would show it.
			if ((showInactive && realItemCount <= endItemNumber) || 
					(!showInactive && filteredRealItemCount <= endItemNumber)) {
				htmlString = Utility.replaceDataTag(htmlString, "displayNextPage", "display: none;");
			}
			else {
				htmlString = Utility.replaceDataTag(htmlString, "displayNextPage", "display: inline-block;");
			}
		}
		
		// The page number is written back so the next request can page from here.
		htmlString = Utility.replaceDataTag(htmlString, "currentPageNumber", currentPageNumber + "");
		htmlString = Utility.replaceBlock(htmlString, "ItemBlock", stringBuilder.toString());
		
		String sortDescendingString = (String)parameters.get("sortDescending");
		// The tag gets the opposite of the current direction, so submitting the same column again
		// sorts it the other way.
		if (sortDescendingString != null && sortDescendingString.equalsIgnoreCase("true")) {
			htmlString = Utility.replaceDataTag(htmlString, "sortDescending", "false");
		}
		else {
			htmlString = Utility.replaceDataTag(htmlString, "sortDescending", "true");
		}
		
		htmlString = Utility.replaceDataTag(htmlString, "showInactive", showInactive + "");
		
		return htmlString;
	}
	
	/**
	 * Builds the advanced-options fragment for one item, from the AdvancedOptions block of the
	 * same HTML file, with dropdowns for sales accounts, choice groups, VAT codes and categories.
	 * It returns "ITEM NOT FOUND" when no item can be resolved.
	 */
	private String getAdvancedOptionsHtml(String itemId) {
		Item item = core.findItemByCode(itemId);
		// When the direct lookup fails or returns the *Item_Invalid* code, an exact search by code
		// is tried. Its result is used only when it returns exactly one match.
		if (item == null || item.code.equalsIgnoreCase("*Item_Invalid*")) {
			POSDataContainer items = core.getFilteredItemsByField(itemId, "Code", "exact", true);
			if (items != null && items.size() == 1) {
				item = (Item)items.get(0);
			}
		}
		
		if (item == null) {
			return "ITEM NOT FOUND";
		}
		
		POSDataContainer salesAccounts = core.getSalesAccounts();
		if (salesAccounts != null) {
			// Sorted in natural order. The entries are cast to String when the dropdown is built.
			Collections.sort(salesAccounts);
		}
		
		POSDataContainer choiceGroups = core.getChoicesList();
		if (choiceGroups != null) {
			// Iterating from the end keeps the indexes of entries not yet visited valid while
			// groups with blank names are removed.
			for (int cnt = choiceGroups.size() - 1; cnt >= 0; cnt--) {
				ChoiceGroup group = (ChoiceGroup)choiceGroups.get(cnt);
				if (group.name.trim().isEmpty()) {
					choiceGroups.remove(group);
				}
			}
		}
		
		ItemChoiceGroupCompare itemChoiceGroupCompare = new ItemChoiceGroupCompare();
		if (choiceGroups != null) {
			Collections.sort(choiceGroups, itemChoiceGroupCompare);
		}
		
		POSDataContainer noPartialQuantityItems = core.getNoPartialQuantityItems();
		
		if (item != null && noPartialQuantityItems != null) {
			// Rules are checked in list order, and the first one matching either the item's code
			// or its type wins. Both the item's flag and the noPartialQuantity field are set from
			// that rule for the rendering below.
			for (int i = 0, cnt = noPartialQuantityItems.size(); i < cnt; i++) {
				NoPartialQuantity searchNoPartialQuantity = (NoPartialQuantity)noPartialQuantityItems.get(i);
				if (!searchNoPartialQuantity.itemId.isEmpty() && 
						searchNoPartialQuantity.itemId.equalsIgnoreCase(item.code)) {
					item.noPartialQuantity = true;
					noPartialQuantity = searchNoPartialQuantity;
					break;
				}
				else if (!searchNoPartialQuantity.itemType.isEmpty() && 
						searchNoPartialQuantity.itemType.equalsIgnoreCase(item.type)) {
					item.noPartialQuantity = true;
					noPartialQuantity = searchNoPartialQuantity;
					break;
				}
			}
		}
		
		POSDataContainer itemCategories = core.getItemCategories();
		if (itemCategories != null) {
			Collections.sort(itemCategories);
		}
		
		String htmlString = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
		
		String advancedOptionsHtml = Utility.getDataBlockContents("AdvancedOptions", htmlString);
		advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "itemId", escapeHtml(item.code));
		advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "itemName", escapeHtml(item.description));
		// The five price levels are formatted straight from the stored values.
		advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "priceLevel1", priceFormat.format(item.price1));
		advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "priceLevel2", priceFormat.format(item.price2));
		advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "priceLevel3", priceFormat.format(item.price3));
		advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "priceLevel4", priceFormat.format(item.price4));
		advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "priceLevel5", priceFormat.format(item.price5));
		advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "altDescription", escapeHtml(item.alternateDescription));
		advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "available", item.available + "");
		advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "itemCost", priceFormat.format(item.cost));

		if (item.followOns != null) {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "followOn", "Yes");
		}
		else {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "followOn", "No");
		}
		
		// isGroup splits on isBundle: a bundle is reported as a grouped item and a non-bundle as a
		// recipe, so at most one of the two shows Yes.
		if (item.isGroup && item.isBundle) {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "groupedItem", "Yes");
		}
		else {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "groupedItem", "No");
		}
		
		if (item.isGroup && !item.isBundle) {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "itemRecipe", "Yes");
		}
		else {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "itemRecipe", "No");
		}
		
		advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "loyaltyPoints", item.loyaltyCost + "");
		
		// When the matching rule is by type, the No choice is disabled. checkNoPartialQuantity
		// only ever removes rules keyed by item code, so clearing the flag here could not lift a
		// type rule.
		if (item.noPartialQuantity && noPartialQuantity != null) {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "noPartialQtyNoChecked", "");
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "noPartialQtyYesChecked", "checked");
			
			if (!noPartialQuantity.itemType.isEmpty()) {
				advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "noPartialQtyNoDisabled", "disabled");
			}
			else {
				advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "noPartialQtyNoDisabled", "");				
			}
		}
		else {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "noPartialQtyNoChecked", "checked");
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "noPartialQtyYesChecked", "");
		}
		
		advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "qohAmount", decimalFormat.format(item.onHand));
		
		if (item.salePrices != null && !item.salePrices.isEmpty()) {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "salePrice", "Yes");
		}
		else {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "salePrice", "No");
		}
		
		// The NoPartialQtyItemTypeBlock pattern is copied once for each rule that names a type,
		// with commas between the copies. Types A and B give block(A),block(B), and rules keyed by
		// item code are skipped.
		String divSearchBlockHtml = Utility.getDataBlockContents("NoPartialQtyItemTypeBlock", advancedOptionsHtml);
		int counter = 0;
		StringBuilder searchStringBuilder = new StringBuilder();
		
		if (noPartialQuantityItems != null) {
			int cnt = noPartialQuantityItems.size();
			for (int i = 0; i < cnt; i++) {
				NoPartialQuantity searchNoPartialQuantity = (NoPartialQuantity)noPartialQuantityItems.get(i);
				if (!searchNoPartialQuantity.itemType.isEmpty()) {
					if (counter > 0) {
						searchStringBuilder.append(",");
					}

					String noPartialQtyItemTypeBlockHtml = Utility.replaceDataTag(divSearchBlockHtml, 
							"noPartQtyItemType", escapeHtml(searchNoPartialQuantity.itemType));
					searchStringBuilder.append(noPartialQtyItemTypeBlockHtml);
					counter++;
				}
			}						
		}

		advancedOptionsHtml = Utility.replaceBlock(advancedOptionsHtml, "NoPartialQtyItemTypeBlock", searchStringBuilder.toString());
		
		StringBuilder accountsStringBuilder = new StringBuilder();
		// A blank option leads the list so an item with no account can still be shown. The item's
		// account, matched ignoring case, is marked selected as well.
		accountsStringBuilder.append("<option value=\"\" selected></option>");

		if (salesAccounts != null && !salesAccounts.isEmpty()) {
			for (int i = 0, cnt = salesAccounts.size(); i < cnt; i++) {
				String account = (String)salesAccounts.get(i);
				accountsStringBuilder.append("<option value=\"");
				accountsStringBuilder.append(escapeHtml(account));
				if (item.salesAccount.equalsIgnoreCase(account)) {
					accountsStringBuilder.append("\" selected>");
				}
				else {
					accountsStringBuilder.append("\">");
				}
				
				accountsStringBuilder.append(escapeHtml(account));
				accountsStringBuilder.append("</option>");
			}			
		}
		
		advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "salesAccounts", accountsStringBuilder.toString());
		advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "salesAccount", escapeHtml(item.salesAccount));
		
		StringBuilder choicesStringBuilder = new StringBuilder();
		// As with accounts, a blank first option comes before the choice groups, which were
		// already sorted and had blank names removed.
		choicesStringBuilder.append("<option value=\"\" selected></option>");
		
		if (choiceGroups != null && !choiceGroups.isEmpty()) {
			for (int i = 0, cnt = choiceGroups.size(); i < cnt; i++) {
				ChoiceGroup choiceGroup = (ChoiceGroup)choiceGroups.get(i);
				String choiceGroupName = escapeHtml(choiceGroup.name);
				choicesStringBuilder.append("<option value=\"");
				choicesStringBuilder.append(choiceGroupName);
				if (item.choiceGroup.equalsIgnoreCase(choiceGroup.name)) {
					choicesStringBuilder.append("\" selected>");
				}
				else {
					choicesStringBuilder.append("\">");
				}
				
				choicesStringBuilder.append(choiceGroupName);
				choicesStringBuilder.append("</option>");
			}			
		}
		
		advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "choiceGroups", choicesStringBuilder.toString());
		
		if (item.noDiscount) {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "allowDiscountNoChecked", "checked");
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "allowDiscountYesChecked", "");
		}
		else {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "allowDiscountNoChecked", "");
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "allowDiscountYesChecked", "checked");
		}
		
		if (item.inactive) {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "inactiveNoChecked", "");
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "inactiveYesChecked", "checked");
		}
		else {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "inactiveNoChecked", "checked");
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "inactiveYesChecked", "");
		}
		
		if (item.isStock) {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "isStockNoChecked", "");
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "isStockYesChecked", "checked");
		}
		else {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "isStockNoChecked", "checked");
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "isStockYesChecked", "");
		}
		
		// The message looked up for the item's type is shown only when the item's operatorMessage
		// flag is set and the lookup returned text.
		String operatorMessage = core.getOperatorMessage(item.type);
		if (item.operatorMessage && operatorMessage != null) {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "operatorMessage", operatorMessage);
		}
		else {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "operatorMessage", "");
		}
		
		if (item.scale) {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "scaleNoChecked", "");
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "scaleYesChecked", "checked");
		}
		else {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "scaleNoChecked", "checked");
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "scaleYesChecked", "");	
		}
		
		if (item.serialized) {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "serializedNoChecked", "");
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "serializedYesChecked", "checked");
		}
		else {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "serializedNoChecked", "checked");
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "serializedYesChecked", "");	
		}
		
		// The three stored codes line up by index with their translated labels. The code equal to
		// the item's trackAvailableOption, ignoring case, is preselected.
		String[] values = {"NONE", "WARN", "STOP"};
		String[] names = {core.getLiteral("No Warning"), core.getLiteral("Warn at or below quantity of"),
				core.getLiteral("No sale when none available")};
		StringBuilder stringBuilder = new StringBuilder();
		
		for (int i = 0; i < 3; i++) {
			stringBuilder.append("<option value=\"");
			stringBuilder.append(values[i]);
			if (item.trackAvailableOption.equalsIgnoreCase(values[i])) {
				stringBuilder.append("\" selected>");
			}
			else {
				stringBuilder.append("\">");
			}
			
			stringBuilder.append(names[i]);
			stringBuilder.append("</option>");
		}
		
		advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "trackAvailabilityOptions", stringBuilder.toString());
		advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "warnAvailableNumber", item.warnAvailableNumber + "");
		
		if (item.imported) {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "wasImported", "Yes");
		}
		else {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "wasImported", "No");
		}
		
		String divBlockHtmlString;
		// US items get the taxable yes/no block and an empty VAT block. Every other country gets
		// the VAT dropdown and an empty taxable block. The divTaxable and divVatTax tags receive
		// matching CSS display values.
		if (core.getCountry().equalsIgnoreCase("US")) {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "divTaxable", "inline-block;");
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "divVatTax", "none;");
			divBlockHtmlString = Utility.getDataBlockContents("TaxableBlock", advancedOptionsHtml);
			if (item.taxable) {
				divBlockHtmlString = Utility.replaceDataTag(divBlockHtmlString, "taxableNoChecked", "");
				divBlockHtmlString = Utility.replaceDataTag(divBlockHtmlString, "taxableYesChecked", "checked");
			}
			else {
				divBlockHtmlString = Utility.replaceDataTag(divBlockHtmlString, "taxableNoChecked", "checked");
				divBlockHtmlString = Utility.replaceDataTag(divBlockHtmlString, "taxableYesChecked", "");
			}	

			advancedOptionsHtml = Utility.replaceBlock(advancedOptionsHtml, "TaxableBlock", divBlockHtmlString);
			advancedOptionsHtml = Utility.replaceBlock(advancedOptionsHtml, "VatTaxBlock", "");
		}
		else {
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "divTaxable", "none;");
			advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "divVatTax", "inline-block;");
			divBlockHtmlString = Utility.getDataBlockContents("VatTaxBlock", advancedOptionsHtml);
			StringBuilder vatStringBuilder = new StringBuilder();

			if (vatCodes != null && !vatCodes.isEmpty()) {
				for (int i = 0, cnt = vatCodes.size(); i < cnt; i++) {
					ValueAddedTax valueAddedTax = (ValueAddedTax)vatCodes.get(i);
					// These attributes use single quotes. escapeHtml turns a quote inside a code
					// into &#39;, so the value still stays inside the attribute.
					vatStringBuilder.append("<option value='");
					vatStringBuilder.append(escapeHtml(valueAddedTax.code));
					if (item.vatCode.equalsIgnoreCase(valueAddedTax.code)) {
						vatStringBuilder.append("' selected>");
					}
					else {
						vatStringBuilder.append("'>");
					}
					
					vatStringBuilder.append(escapeHtml(valueAddedTax.code));	
					vatStringBuilder.append("</option>");
				}			
			}

			divBlockHtmlString = Utility.replaceDataTag(divBlockHtmlString, "vatOptions", vatStringBuilder.toString());
			advancedOptionsHtml = Utility.replaceBlock(advancedOptionsHtml, "VatTaxBlock", divBlockHtmlString);
			advancedOptionsHtml = Utility.replaceBlock(advancedOptionsHtml, "TaxableBlock", "");
		}
		
		StringBuilder itemCatStringBuilder = new StringBuilder();
		// The category dropdown follows the account pattern: a blank first option, then the sorted
		// categories, with the item's category selected ignoring case.
		itemCatStringBuilder.append("<option value=\"\" selected></option>");
		
		if (itemCategories != null && !itemCategories.isEmpty()) {
			for (int i = 0, cnt = itemCategories.size(); i < cnt; i++) {
				String itemCategory = (String)itemCategories.get(i);

				itemCatStringBuilder.append("<option value=\"");
				itemCatStringBuilder.append(escapeHtml(itemCategory));
				if (item.itemCategory.equalsIgnoreCase(itemCategory)) {
					itemCatStringBuilder.append("\" selected>");
				}
				else {
					itemCatStringBuilder.append("\">");
				}
				
				itemCatStringBuilder.append(escapeHtml(itemCategory));
				itemCatStringBuilder.append("</option>");
			}			
		}
		

		advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "itemCategories", itemCatStringBuilder.toString());
		advancedOptionsHtml = Utility.replaceDataTag(advancedOptionsHtml, "itemCategory", escapeHtml(item.itemCategory));
		
		return advancedOptionsHtml;
	}
	
	/**
	 * The ampersand is replaced first so the entities added afterwards are not escaped again:
	 * "a<b" becomes "a&lt;b", not "a&amp;lt;b". A null value is returned as null.
	 */
	private String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&#34;").replace("'", "&#39;");
	}
	
	/**
	 * Applies each recognised key to the item and ignores unknown keys and entries with no colon.
	 * It always marks the item changed and returns the same object.
	 */
	private Item updateItemOptions(Item item, String itemOptions) {
		// Strips the first and last character (the braces of a flat object such as
		// {"price1":"12.50","inactive":"true"}) and every double quote, giving
		// price1:12.50,inactive:true. A value can therefore never carry a double quote. Options
		// are split only at a comma followed by the next key and its colon, so a value may
		// contain commas.
		itemOptions = itemOptions.substring(1, itemOptions.length() - 1).replaceAll("\"", "");
		// The lookahead can still split inside a value: "altDescription:a,b:c" gives
		// "altDescription:a" and "b:c", and the second part is then ignored as an unknown key.
		String[] optionsList = itemOptions.split(",(?=\\w+:)");
		
		for (int i = 0; i < optionsList.length; i++) {
			// A limit of 2 keeps any later colons in the value, so "altDescription:Size: L" yields
			// the key altDescription and the value "Size: L".
			String[] optionValue = optionsList[i].split(":", 2);
			if (optionValue.length > 1) {
				// Price levels use the VAT rule of the inline edit, but it reads item.vatCode as
				// it stands when the key is reached. A vatTax key earlier in the string therefore
				// affects later prices and not earlier ones.
				if (optionValue[0].equalsIgnoreCase("price1")) {
					RegionalDecimalFormat regionalDecimalFormat = new RegionalDecimalFormat("#.##");
					double price1 = regionalDecimalFormat.convertRegionalTextToDecimal(regionalDecimalFormat, optionValue[1]);
					if (item.vatCode != null && !item.vatCode.isEmpty() && core.isVatIncluded() && !item.isBundle) {
						item.price1 = webServer.getPriceWithVatRemoved(price1, item.vatCode);
					}
					else {
						item.price1 = price1;
					}
				}
				else if (optionValue[0].equalsIgnoreCase("price2")) {
					RegionalDecimalFormat regionalDecimalFormat = new RegionalDecimalFormat("#.##");
					double price2 = regionalDecimalFormat.convertRegionalTextToDecimal(regionalDecimalFormat, optionValue[1]);
					if (item.vatCode != null && !item.vatCode.isEmpty() && core.isVatIncluded() && !item.isBundle) {
						item.price2 = webServer.getPriceWithVatRemoved(price2, item.vatCode);
					}
					else {
						item.price2 = price2;
					}
				}
				else if (optionValue[0].equalsIgnoreCase("price3")) {
					RegionalDecimalFormat regionalDecimalFormat = new RegionalDecimalFormat("#.##");
					double price3 = regionalDecimalFormat.convertRegionalTextToDecimal(regionalDecimalFormat, optionValue[1]);
					if (item.vatCode != null && !item.vatCode.isEmpty() && core.isVatIncluded() && !item.isBundle) {
						item.price3 = webServer.getPriceWithVatRemoved(price3, item.vatCode);
					}
					else {
						item.price3 = price3;
					}
				}
				else if (optionValue[0].equalsIgnoreCase("price4")) {
					RegionalDecimalFormat regionalDecimalFormat = new RegionalDecimalFormat("#.##");
					double price4 = regionalDecimalFormat.convertRegionalTextToDecimal(regionalDecimalFormat, optionValue[1]);
					if (item.vatCode != null && !item.vatCode.isEmpty() && core.isVatIncluded() && !item.isBundle) {
						item.price4 = webServer.getPriceWithVatRemoved(price4, item.vatCode);
					}
					else {
						item.price4 = price4;
					}
				}
				else if (optionValue[0].equalsIgnoreCase("price5")) {
					RegionalDecimalFormat regionalDecimalFormat = new RegionalDecimalFormat("#.##");
					double price5 = regionalDecimalFormat.convertRegionalTextToDecimal(regionalDecimalFormat, optionValue[1]);
					if (item.vatCode != null && !item.vatCode.isEmpty() && core.isVatIncluded() && !item.isBundle) {
						item.price5 = webServer.getPriceWithVatRemoved(price5, item.vatCode);
					}
					else {
						item.price5 = price5;
					}
				}
				else if (optionValue[0].equalsIgnoreCase("trackAvailability")) {
					item.trackAvailableOption = optionValue[1];
				}
				else if (optionValue[0].equalsIgnoreCase("warnAvailableNumber")) {
					// Read as the prices are: a decimal keeps its whole part ("2.5" gives 2), and an
					// empty or unparsable value gives 0.
					RegionalDecimalFormat regionalDecimalFormat = new RegionalDecimalFormat("#.##");
					item.warnAvailableNumber = (int) regionalDecimalFormat.convertRegionalTextToDecimal(regionalDecimalFormat, optionValue[1]);
				}
				else if (optionValue[0].equalsIgnoreCase("noDiscount")) {
					// Boolean.valueOf gives true only for "true" in any case, so any other text,
					// including an empty value, sets the flag to false.
					item.noDiscount = Boolean.valueOf(optionValue[1]);
				}
				else if (optionValue[0].equalsIgnoreCase("isStock")) {
					item.isStock = Boolean.valueOf(optionValue[1]);
				}
				else if (optionValue[0].equalsIgnoreCase("inactive")) {
					item.inactive = Boolean.valueOf(optionValue[1]);
				}
				else if (optionValue[0].equalsIgnoreCase("scale")) {
					item.scale = Boolean.valueOf(optionValue[1]);
				}
				else if (optionValue[0].equalsIgnoreCase("serialized")) {
					item.serialized = Boolean.valueOf(optionValue[1]);
				}
				else if (optionValue[0].equalsIgnoreCase("noPartialQuantity")) {
					item.noPartialQuantity = Boolean.valueOf(optionValue[1]);
				}
				else if (optionValue[0].equalsIgnoreCase("altDescription")) {
					item.alternateDescription = optionValue[1];
				}
				else if (optionValue[0].equalsIgnoreCase("loyaltyPoints")) {
					// Loyalty points and availability are parsed the way prices are, but are
					// stored without any VAT adjustment.
					RegionalDecimalFormat regionalDecimalFormat = new RegionalDecimalFormat("#.##");
					item.loyaltyCost = regionalDecimalFormat.convertRegionalTextToDecimal(regionalDecimalFormat, optionValue[1]);
				}
				else if (optionValue[0].equalsIgnoreCase("itemCost")) {
					RegionalDecimalFormat regionalDecimalFormat = new RegionalDecimalFormat("#.##");
					double itemCost = regionalDecimalFormat.convertRegionalTextToDecimal(regionalDecimalFormat, optionValue[1]);
					// Cost follows the price rule: it is taken as VAT-inclusive and stored net
					// under the same condition.
					if (item.vatCode != null && !item.vatCode.isEmpty() && core.isVatIncluded() && !item.isBundle) {
						item.cost = webServer.getPriceWithVatRemoved(itemCost, item.vatCode);
					}
					else {
						item.cost = itemCost;
					}
				}
				else if (optionValue[0].equalsIgnoreCase("choiceGroup")) {
					item.choiceGroup = optionValue[1];
				}
				else if (optionValue[0].equalsIgnoreCase("salesAccount")) {
					item.salesAccount = optionValue[1];
				}
				else if (optionValue[0].equalsIgnoreCase("available")) {
					RegionalDecimalFormat regionalDecimalFormat = new RegionalDecimalFormat("#.##");
					item.available = regionalDecimalFormat.convertRegionalTextToDecimal(regionalDecimalFormat, optionValue[1]);
				}
				else if (optionValue[0].equalsIgnoreCase("taxable")) {
					item.taxable = Boolean.valueOf(optionValue[1]);
				}
				else if (optionValue[0].equalsIgnoreCase("vatTax")) {
					// A non-blank VAT code forces taxable to true. A taxable:false key placed
					// after it in the string still wins, because keys are applied in order.
					item.vatCode = optionValue[1];
					if (!item.vatCode.trim().isEmpty()) {
						item.taxable = true;
					}					
				}
				else if (optionValue[0].equalsIgnoreCase("itemCategory")) {
					item.itemCategory = optionValue[1];
				}
				else if (optionValue[0].equalsIgnoreCase("pricesIncludeTax")) {
					boolean pricesIncludeTax = Boolean.valueOf(optionValue[1]);
				}
			}			
		}
		
		item.changed = true;
		// Like the inline edit, lastChanged is stamped only when regional servers exist.
		if (core.hasRegionalServers()) {
			item.lastChanged = new Timestamp(System.currentTimeMillis());
		}

		return item;		
	}
	
	private Item updatePricesWithTaxIncluded(Item item) {
		item.taxable = true;
		return item;
	}
	
	/**
	 * Brings the stored rule list in line with the item's noPartialQuantity flag after a save. A
	 * rule for the item's code is added only when the flag is set and neither a code nor a type
	 * rule already covers it. The code rule is removed when the flag is cleared, and type rules
	 * are never touched.
	 */
	private void checkNoPartialQuantity(Item item) {
		POSDataContainer noPartialQuantityItems = core.getNoPartialQuantityItems();
		boolean typeFound = false;
		boolean found = false;
		int deleteSpot = 0;
		if (noPartialQuantityItems != null) {
			for (int i = 0, cnt = noPartialQuantityItems.size(); i < cnt; i++) {
				NoPartialQuantity searchItem = (NoPartialQuantity)noPartialQuantityItems.get(i);
				// typeFound only blocks adding a code rule. Clearing the flag while a type rule
				// matches saves nothing.
				if (!searchItem.itemType.isEmpty() && searchItem.itemType.equalsIgnoreCase(item.type)) {
					typeFound = true;
				}
				if (!searchItem.itemId.isEmpty() && searchItem.itemId.equalsIgnoreCase(item.code)) {
					found = true;
					// The loop does not stop early, so deleteSpot ends up on the last entry whose
					// code matches.
					deleteSpot = i;
				}
			}			
		}
		
		if (item.noPartialQuantity && !found && !typeFound) {
			// core may return no list, so one is created to hold the first rule.
			if (noPartialQuantityItems == null) {
				noPartialQuantityItems = new POSDataContainer();
			}
			// The rule is built from the item's code and an empty string, and is then saved
			// together with the whole list.
			NoPartialQuantity noPartialQuantity = new NoPartialQuantity(item.code, "");
			if (core.hasRegionalServers()) {
				noPartialQuantity.lastChanged = new Timestamp(System.currentTimeMillis());
			}
			noPartialQuantityItems.add(noPartialQuantity);
			core.saveNoPartialQuantityItems(noPartialQuantityItems);
		}
		
		// found can be true only when the list was scanned, so it is not null at this point.
		if (!item.noPartialQuantity && found) {
			noPartialQuantityItems.remove(deleteSpot);
			core.saveNoPartialQuantityItems(noPartialQuantityItems);
		}
	}
}
