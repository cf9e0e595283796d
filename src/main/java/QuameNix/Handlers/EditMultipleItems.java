/*
 * Serves a password-gated web page for editing many inventory items at once. It decrypts and
 * checks the password, loads lookup lists from the core server, and rebuilds or sorts the item
 * list when search, filter or sort parameters arrive. It then does one of three things: saves the
 * submitted edits and redraws the page, returns only the item block, or returns the full page.
 * Every page is built by filling data tags and swapping named blocks in an HTML template read from
 * disk at the request path. getFilteredItemsHtml shows 100 rows per page and calls
 * getOptionalColumn for each row; that call sets the shared optionalColumnType field, which the
 * page-level editor controls read afterwards.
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
 * Each instance holds the state of one request. handle fills the lookup lists, the page number and
 * filteredItems before any HTML-building method reads them, so those methods depend on handle
 * having run first.
 */
public class EditMultipleItems {
	// local definitions
	ZenveRelWebServerNew webServer = null;
	ServerCore core = null;
	Socket socket = null;
	String path = "";
	Hashtable parameters = null;
	/**
	 * Starts as an empty container. If no search, filter or non-empty sort parameter arrives, the
	 * list stays empty and the page shows no rows, with the item range display hidden.
	 */
	POSDataContainer filteredItems = new POSDataContainer();
	POSDataContainer itemTypes = null;
	POSDataContainer choiceGroups = null;
	POSDataContainer salesAccounts = null;
	POSDataContainer vatCodes = null;
	POSDataContainer itemCategories = null;
	/**
	 * Prints at least two and at most four decimal places, for example 12.5 becomes "12.50" and
	 * 1.23456 becomes "1.2346".
	 */
	DecimalFormat priceFormat = new DecimalFormat("#0.00##");
	DecimalFormat decimalFormat = new DecimalFormat("##0.000");
	/**
	 * Groups thousands for the range counters, for example 1234 becomes "1,234"; the separator
	 * follows the default locale.
	 */
	DecimalFormat numberFormat = new DecimalFormat("#,###");
	/**
	 * getOptionalColumn sets this for each row it builds. getFilteredItemsHtml reads it after the
	 * row loop, so it reflects the last row built, and stays "" if no row was built.
	 */
	String optionalColumnType = "";
	/**
	 * Zero-based page index. Page n covers the visible items numbered n*100+1 through (n+1)*100.
	 */
	int currentPageNumber = 0;

	//
	// constructor
	//
	public EditMultipleItems(ZenveRelWebServerNew server, ServerCore coreServer, Socket sock, String requestPath, Hashtable httpParameters) {
		// Only stores references; nothing is loaded or sent until handle is called.
		webServer = server;
		core = coreServer;
		socket = sock;
		path = requestPath;
		parameters = httpParameters;
	}

	//
	// handle
	//
	public void handle() {
		// get any parameters
		String cypherText = (String)parameters.get("password");
		// The password arrives encrypted and is decrypted before the check. The same plain value
		// is encrypted again into the page further down, so the next form post can carry it back.
		String password = webServer.decryptData(cypherText);
		if (webServer.validPassword(password)) {
			// The lookup lists are loaded on every valid request and kept in fields for the HTML
			// builders and updateItems to read.
			vatCodes = core.getVatRecords();
			itemTypes = core.getAllItemTypes();
			choiceGroups = core.getChoicesList();
			if (choiceGroups != null) {
				// remove any invalid choice groups
				int chCount = choiceGroups.size();
				// Walks backward so that removing an entry does not shift the index of entries
				// still to be visited.
				for (int j = chCount - 1; j >= 0; j--) {
					ChoiceGroup choiceGroup = (ChoiceGroup)choiceGroups.get(j);
					// Groups whose name is empty or only whitespace are dropped, so they never
					// appear as options in either choice-group list.
					if (choiceGroup.name.trim().isEmpty()) {
						choiceGroups.remove(choiceGroup);
					}
				}
				// Sorted with ItemChoiceGroupCompare, so the options appear in the order that
				// comparator defines.
				Collections.sort(choiceGroups, new ItemChoiceGroupCompare());
			}
			itemCategories = core.getItemCategories();
			if (itemCategories != null) {
				// The elements are read back as Strings, so this is natural String order:
				// case-sensitive and by character code, for example "Zeta" before "alpha".
				Collections.sort(itemCategories);
			}
			salesAccounts = core.getSalesAccounts();
			if (salesAccounts != null) {
				Collections.sort(salesAccounts);
			}
			// check for current page to display
			String pageNumberString = (String) parameters.get("currentPageNumber");
			if (pageNumberString != null) {
				// A non-numeric value makes Integer.valueOf throw NumberFormatException, which
				// this method does not catch. A missing value keeps page 0.
				currentPageNumber = Integer.valueOf(pageNumberString);
			}
			// check for sort by value
			String sortBy = (String) parameters.get("sortBy");
			String filter = (String) parameters.get("searchFilter");
			// The field to search in comes from the "searchIn" parameter. The "searchBy"
			// parameter, read into searchString, is only tested for presence below.
			String searchBy = (String) parameters.get("searchIn");
			String searchString = (String) parameters.get("searchBy");
			// if we have filter elements
			if ((searchString != null) || (filter != null) || (sortBy != null && !sortBy.isEmpty())) {
				// re-get the filtered items
				filteredItems.clear();
				String filterText = null;
				if (filter == null || filter.equalsIgnoreCase("ALL")) {
					filterText = "";
				} else {
					filterText = filter;
				}
				// The filter text is trimmed and matched in the field named by searchIn using the
				// "anywhere" mode. The result replaces the container cleared above.
				filteredItems = core.getFilteredItemsByField(filterText.trim(), searchBy, "anywhere", false);
			}
			// if we have a sort by value and filtered items
			if (sortBy != null && !sortBy.isEmpty() && !filteredItems.isEmpty()) {
				// Descending order is used only when sortDescending equals "true" in any case; a
				// missing or other value sorts ascending. The comparators without "Ascending" in
				// their name give the descending order. An unknown sortBy leaves the list in the
				// order the core returned it.
				ItemFilteredComparators compare = new ItemFilteredComparators();
				String direction = (String) parameters.get("sortDescending");
				// sort by item id column if needed
				if (sortBy.equalsIgnoreCase("ItemId")) {
					// sort descending if needed
					if (direction != null && direction.equalsIgnoreCase("true")) {
						// The comparators are inner classes, so each one is created through the
						// outer ItemFilteredComparators instance.
						Collections.sort(filteredItems, compare.new ItemFilteredIdCompare());
					} else {
						Collections.sort(filteredItems, compare.new ItemFilteredIdAscendingCompare());
					}
				} else if (sortBy.equalsIgnoreCase("Description")) {
					// sort descending if needed
					if (direction != null && direction.equalsIgnoreCase("true")) {
						Collections.sort(filteredItems, compare.new ItemFilteredDescriptionCompare());
					} else {
						Collections.sort(filteredItems, compare.new ItemFilteredDescriptionAscendingCompare());
					}
				} else if (sortBy.equalsIgnoreCase("Type")) {
					// sort descending if needed
					if (direction != null && direction.equalsIgnoreCase("true")) {
						Collections.sort(filteredItems, compare.new ItemFilteredTypeCompare());
					} else {
						Collections.sort(filteredItems, compare.new ItemFilteredTypeAscendingCompare());
					}
				} else if (sortBy.equalsIgnoreCase("Price")) {
					// sort descending if needed
					if (direction != null && direction.equalsIgnoreCase("true")) {
						Collections.sort(filteredItems, compare.new ItemFilteredPriceCompare());
					} else {
						Collections.sort(filteredItems, compare.new ItemFilteredPriceAscendingCompare());
					}
				}
			}
			// check for showInactive items checkbox state
			String showInactiveText = (String) parameters.get("showInactive");
			// Defaults to false. Only the text "true", in any case, shows inactive items; any
			// other value hides them.
			boolean showInactive = false;
			if (showInactiveText != null) {
				if (showInactiveText.equalsIgnoreCase("true")) {
					showInactive = true;
				} else {
					showInactive = false;
				}
			}
			// "updateItems" saves the edits and then falls through to rebuild the full page from
			// the current filter. "filterItems" answers with the item block alone. Any other
			// action just renders the page.
			String submitAction = (String) parameters.get("submitAction");
			if (submitAction != null && !submitAction.isEmpty()) {
				// check for update items action
				if (submitAction.equalsIgnoreCase("updateItems")) {
					// update items
					updateItems();					
				} else if (submitAction.equalsIgnoreCase("filterItems")) {
					// get items html file data
					String itemsHtml = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
					// replace item block data with data from getFilteredItemsHtml
					String cacheHtml = Utility.getDataBlock("DivItemBlock", itemsHtml);
					// The reply is built only from what getDataBlock returns for DivItemBlock, not
					// from the whole template as in getItemListHtml. Its inner contents are filled
					// by getFilteredItemsHtml and put back in place.
					String dataBlock = Utility.getDataBlockContents("DivItemBlock", cacheHtml);
					String updatedHtml = Utility.replaceBlock(cacheHtml, "DivItemBlock", getFilteredItemsHtml(dataBlock, showInactive));
					// This partial reply does not get the Password or ErrorMessage tags filled.
					webServer.sendResponse(socket, updatedHtml);
					// Returning here skips the full-page build and the password re-encryption
					// below.
					return;
				}
			}
			// get item list html
			String listHtml = getItemListHtml(showInactive);
			// get new html data
			String html = Utility.replaceDataTag(listHtml, "Password", webServer.encryptData(password));
			html = Utility.replaceDataTag(html, "ErrorMessage", "");
			webServer.sendResponse(socket, html);
		} else {
			// With a bad password, no lookup list is loaded and no item is read or changed.
			webServer.sendInvalidLoginPage(socket);
		}
	}

	//
	// getItemListHtml
	//
	private String getItemListHtml(boolean showInactive) {
		// get items html file data
		String itemsHtml = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
		// replace item block data with data from getFilteredItemsHtml
		String dataBlock = Utility.getDataBlockContents("DivItemBlock", itemsHtml);
		// Reads the full template from disk on every call. It fills the DivItemBlock contents
		// through getFilteredItemsHtml and puts them back in place. It then restores the search
		// fields and shows either the taxable option (country "US", any case) or the VAT block
		// (every other country).
		String updatedHtml = Utility.replaceBlock(itemsHtml, "DivItemBlock", getFilteredItemsHtml(dataBlock, showInactive));
		// check updatedHtml for filter entry
		String filter = (String) parameters.get("searchFilter");
		// if we have a filter entry
		if (filter != null) {
			// The filter is encoded before it goes back into the page, so characters such as < or
			// " show as text in the field instead of being read as markup.
			updatedHtml = Utility.replaceDataTag(updatedHtml, "searchFilter", encodeHtml(filter));
		} else {
			updatedHtml = Utility.replaceDataTag(updatedHtml, "searchFilter", "");
		}
		// check updatedHtml for searchIn entry
		String searchIn = (String) parameters.get("searchIn");
		// if we have a searchIn entry
		if (searchIn != null) {
			String dataTag = "";
			// Index j maps to tag "selected" + j. For example, searchIn "Price2" sits at index 8,
			// so "selected8" gets "selected" and the other eleven tags get "". When searchIn is
			// missing, no selected tag is replaced at all.
			String selectedValues[] = {"Code", "Description", "Type", "AccountingID", "AltDescription", "ChoiceGroup", "AllPrices", "Price1", "Price2", "Price3", "Price4", "Price5"};
			// walk list of selected fields
			for (int j = 0; j < selectedValues.length; j++) {
				// Every tag is replaced, matching or not, so none of them is left unfilled in the
				// page.
				dataTag = "selected" + j;
				// if we have a matching one
				if (searchIn.equalsIgnoreCase(selectedValues[j])) {
					updatedHtml = Utility.replaceDataTag(updatedHtml, dataTag, "selected");
				} else {
					updatedHtml = Utility.replaceDataTag(updatedHtml, dataTag, "");
				}				
			}
		}
		// check the country and if it is USA
		if (core.getCountry().equalsIgnoreCase("US")) {
			// display the taxable option
			updatedHtml = Utility.replaceDataTag(updatedHtml, "divTaxableDisplay", "display: inline-block;");
			// hide the vat data
			updatedHtml = Utility.replaceDataTag(updatedHtml, "divVatDisplay", "display: none;");
		} else {
			// hide the taxable option
			updatedHtml = Utility.replaceDataTag(updatedHtml, "divTaxableDisplay", "display: none;");
			// display the vat data
			updatedHtml = Utility.replaceDataTag(updatedHtml, "divVatDisplay", "display: inline-block;");
		}
		// return the updated html data
		return updatedHtml;
	}

	//
	// getFilteredItemsHtml
	//
	private String getFilteredItemsHtml(String filteredItemsHtml, boolean showInactive) {
		// Turns the filtered list into one page of rows, fills the range counters and paging
		// buttons, and builds the page-level editor lists. It reads filteredItems,
		// currentPageNumber and the lookup lists from fields, and takes the item block contents as
		// its template.
		String html = filteredItemsHtml;
		// A missing value, or the placeholder "Optional Column" in any case, means no optional
		// column. Choosing a real column hides the bulk type and price editors.
		String optionalColumn = (String) parameters.get("optionalColumn");
		if (optionalColumn != null && !optionalColumn.equalsIgnoreCase("Optional Column")) {
			// hide the edit item type and price fields
			html = Utility.replaceDataTag(filteredItemsHtml, "divEditItemTypeDisplay", "display: none;");
			html = Utility.replaceDataTag(html, "divEditItemPriceDisplay", "display: none;");
		} else {
			// display the edit item type and price fields
			html = Utility.replaceDataTag(filteredItemsHtml, "divEditItemTypeDisplay", "display: inline-block;");
			html = Utility.replaceDataTag(html, "divEditItemPriceDisplay", "display: inline-block;");
			// Cleared so that getOptionalColumn takes its empty branch and sets optionalColumnType
			// to "" for every row.
			optionalColumn = "";
		}
		StringBuilder allItemsHtml = new StringBuilder();
		// Counts the rows emitted on this page and numbers their ids. The first row gets suffix 0,
		// the third gets suffix 2.
		int setCount = 0;
		// The ItemBlock contents serve as the template for one row and are copied once per row.
		String itemBlock = Utility.getDataBlockContents("ItemBlock", html);

		// check for filtered items
		if (filteredItems != null && !filteredItems.isEmpty()) {
			// One-based positions among the visible items. Page 0 covers 1 to 100; page 2 covers
			// 201 to 300.
			int min = currentPageNumber * 100 + 1;
			int max = (currentPageNumber + 1) * 100;
			int count = filteredItems.size();
			// Counts active items only when inactive items are hidden. When they are shown it
			// stays 0 and is not used.
			int filteredCount = 0;
			
			// if we do not show the inactive items during filtering
			if (!showInactive) {
				// walk the filtered items to count the active items
				for (int j = 0; j < count; j++) {
					// This pre-pass looks up every filtered item to find the true total.
					// Hidden-inactive mode therefore looks up each item twice: once here and once
					// in the row loop.
					ItemFiltered filteredItem = (ItemFiltered) filteredItems.get(j);
					// get the actual item record associated with the filtered item element
					Item item = core.getItemByCode(filteredItem.itemId);
					// if this item is active
					if (!item.inactive) {
						filteredCount++;
					}
				}
			}
			// walk list of filtered items
			int activeCount = 0;
			// activeCount numbers the visible items in list order. Only those numbered from min to
			// max become rows. For example, page 1 emits visible items 101 to 200 and skips the
			// rest.
			for (int id = 0; id < count; id++) {
				// get the next filtered item 
				ItemFiltered filteredItem = (ItemFiltered) filteredItems.get(id);
				// get the actual item record associated with the filtered item element
				Item item = core.getItemByCode(filteredItem.itemId);
				// Hidden inactive items are skipped before they are counted, so paging runs over
				// visible items only.
				if (item.inactive && !showInactive) {
					continue;
				}
				activeCount++;
				if (activeCount < min || activeCount > max) {
					continue;
				}
				// get item block replace id's and associated values
				String iblock = Utility.replaceDataTag(itemBlock, "itemCodeId", "itemCode" + setCount);
				// Code and description are encoded so that quotes and angle brackets in item text
				// cannot break the row's markup.
				iblock = Utility.replaceDataTag(iblock, "itemCode", encodeHtml(item.code));
				iblock = Utility.replaceDataTag(iblock, "itemDescriptionId", "itemDescription" + setCount);
				iblock = Utility.replaceDataTag(iblock, "itemDescription", encodeHtml(item.description));
				// get itemTypes options
				StringBuilder typesOutputHtml = new StringBuilder();
				// if we have valid types
				if (itemTypes != null && !itemTypes.isEmpty()) {
					int itemTypesCount = itemTypes.size();
					for (int c = 0; c < itemTypesCount; c++) {
						ItemType type = (ItemType)itemTypes.get(c);
						// Double quotes in type names are replaced with "&#34"; other characters
						// are copied unchanged.
						String itemType = type.itemType.replace("\"", "&#34");
						typesOutputHtml.append("<option value=\"");
						typesOutputHtml.append(itemType);
						// if we have the current item type selected
						if (item.type.equalsIgnoreCase(type.itemType)) {
							typesOutputHtml.append("\" selected>");
						} else {
							typesOutputHtml.append("\">");
						}
						typesOutputHtml.append(itemType);
						typesOutputHtml.append("</option>");
					}
				}
				iblock = Utility.replaceDataTag(iblock, "itemTypes", typesOutputHtml.toString());				
				iblock = Utility.replaceDataTag(iblock, "itemTypeId", "itemType" + setCount);
				// The grid always shows item.price. VAT is added only when the item has a VAT
				// code, the core reports VAT-included prices, and the item is not a bundle.
				double per_price = item.price;
				// display the item price
				iblock = Utility.replaceDataTag(iblock, "itemPriceId", "itemPrice" + setCount);
				// if we have the vatCode for this item
				if (item.vatCode != null && !item.vatCode.isEmpty() && (core.isVatIncluded() && !item.isBundle)) {
					// get the price with vat included
					per_price = webServer.getPriceWithVatIncluded(item.price, item.vatCode);
				}
				// Shown with two to four decimals, for example 9.999 becomes "9.999" and 10
				// becomes "10.00".
				iblock = Utility.replaceDataTag(iblock, "itemPrice", priceFormat.format(per_price));
				iblock = Utility.replaceDataTag(iblock, "itemSelectedId", "itemSelected" + setCount);
				// Fills this row's optional cell and sets optionalColumnType as a side effect.
				iblock = getOptionalColumn(iblock, optionalColumn, item, setCount);
				// update all items html
				allItemsHtml.append(iblock);
				// update items count
				setCount++;
				// stop once a full page has been built
				if (setCount >= 100) {
					// Stops once 100 rows are built, so items after the page are not looked up
					// again.
					break;
				}
			}
			String blockToDisplay = "display: inline-block;";
			// The last position shown. For example, page 1 with 37 rows gives min 101 and high
			// 137. A page past the end builds no rows, giving high = min - 1, such as 201 and 200.
			int displayHighValue = min + setCount - 1;
			// update range high number in html file
			html = Utility.replaceDataTag(html, "displayItemRange", blockToDisplay);
			html = Utility.replaceDataTag(html, "minItemNumber", numberFormat.format(min));
			html = Utility.replaceDataTag(html, "maxItemNumber", numberFormat.format(displayHighValue));
			if (showInactive) {
				// The total is all filtered items when inactive items are shown, otherwise the
				// active count. The Next button below is hidden when this same total is at most
				// max. For example, 250 visible items keep it shown on page 1 (max 200) and hide
				// it on page 2 (max 300).
				html = Utility.replaceDataTag(html, "totalItemNumber", numberFormat.format(count));
			} else {
				html = Utility.replaceDataTag(html, "totalItemNumber", numberFormat.format(filteredCount));
			}
			// if the first range is currently viewed
			if (currentPageNumber == 0) {
				// disable the previous display button
				html = Utility.replaceDataTag(html, "displayPreviousPage", "display: none;");
			} else {
				// enable the previous display button
				html = Utility.replaceDataTag(html, "displayPreviousPage", "display: inline-block;");				
			}
			// check if we are displaying to the last item or if there is but a single paged set
			if ((showInactive && count <= max) || (!showInactive && filteredCount <= max)) {
				// disable the next display button
				html = Utility.replaceDataTag(html, "displayNextPage", "display: none;");
			} else {
				// enable the next display button
				html = Utility.replaceDataTag(html, "displayNextPage", "display: inline-block;");				
			}
		} else {
			// display no items
			html = Utility.replaceDataTag(html, "displayItemRange", "display: none;");
		}
		// replace ItemBlock selection section with new all items html

		html = Utility.replaceDataTag(html, "currentPageNumber", "" + currentPageNumber);
		// The ItemBlock is replaced with the built rows, or with an empty string when there are no
		// items. The page number is echoed into the page just before this so the next request
		// stays on the same page.
		html = Utility.replaceBlock(html, "ItemBlock", allItemsHtml.toString());
		// Row count on this page, 0 when none was built.
		html = Utility.replaceDataTag(html, "selectAllCount", "" + setCount);
		// check for sort direction
		String direction = (String) parameters.get("sortDescending");
		// if we are sorting descending
		if (direction != null && direction.equalsIgnoreCase("true")) {
			// The page gets the opposite of the current direction, so sending it back unchanged
			// flips the sort order on the next request.
			html = Utility.replaceDataTag(html, "sortDescending", "false");
		} else {
			html = Utility.replaceDataTag(html, "sortDescending", "true");			
		}
		// Echoes the checkbox state so the next request filters the same way.
		html = Utility.replaceDataTag(html, "showInactive", "" + showInactive);
		// update all item types in pull down
		StringBuilder editItemTypes = new StringBuilder();
		// The bulk type list starts with an empty-valued placeholder that is selected. Submitting
		// it sends an empty type, which updateItems treats as "leave type unchanged".
		editItemTypes.append("<option value=\"\" selected>Select New Type...</option>");
		// if we have valid types
		if (itemTypes != null && !itemTypes.isEmpty()) {
			int count = itemTypes.size();
			for (int j = 0; j < count; j++) {
				ItemType type = (ItemType)itemTypes.get(j);
				// Quotes are replaced the same way as in the per-row type lists.
				String itemType = type.itemType.replace("\"", "&#34");
				editItemTypes.append("<option value=\"");
				editItemTypes.append(itemType);
				editItemTypes.append("\">");
				editItemTypes.append(itemType);
				editItemTypes.append("</option>");
			}
		}
		// The bulk type list has no preselected real type, unlike the per-row lists.
		html = Utility.replaceDataTag(html, "editItemTypes", editItemTypes.toString());
		// if no optionalColumn is selected hide the input, select and checkbox elements
		if (optionalColumnType.isEmpty()) {
			// optionalColumnType comes from the last row built, so with no rows all three bulk
			// editor controls stay hidden.
			html = Utility.replaceDataTag(html, "displayEditOptionalInput", "none");
			html = Utility.replaceDataTag(html, "displayEditOptionalSelect", "none");
			html = Utility.replaceDataTag(html, "displayEditOptionalCheckbox", "none");
		} 
		// if input is the optionalColumnType
		else if (optionalColumnType.equalsIgnoreCase("input")) {
			html = Utility.replaceDataTag(html, "displayEditOptionalInput", "inline-block");
			html = Utility.replaceDataTag(html, "displayEditOptionalSelect", "none");
			html = Utility.replaceDataTag(html, "displayEditOptionalCheckbox", "none");
		}
		// if select is the optionalColumnType
		else if (optionalColumnType.equalsIgnoreCase("select")) {
			html = Utility.replaceDataTag(html, "displayEditOptionalInput", "none");
			html = Utility.replaceDataTag(html, "displayEditOptionalSelect", "inline-block");
			html = Utility.replaceDataTag(html, "displayEditOptionalCheckbox", "none");
			// The select-type bulk editor gets an option list only for the columns matched here,
			// compared against the localized literal. The leading "Choose..." option has an empty
			// value, and updateItems stores select values as given, so submitting it writes an
			// empty value to every listed item.
			if (optionalColumn.equalsIgnoreCase(core.getLiteral("Choice Group"))) {
				StringBuilder choiceGroupOutputHtml = new StringBuilder();
				choiceGroupOutputHtml.append("<option value=\"\" selected>Choose...</option>");
				int groupCount = 0;
				// if we have valid choice groups
				if (choiceGroups != null && !choiceGroups.isEmpty()) {
					groupCount = choiceGroups.size();
					for (int j = 0; j < groupCount; j++) {
						ChoiceGroup choiceGroup = (ChoiceGroup)choiceGroups.get(j);
						String choiceGroupName = choiceGroup.name.replace("\"", "&#34");
						choiceGroupOutputHtml.append("<option value=\"");
						choiceGroupOutputHtml.append(choiceGroupName);
						choiceGroupOutputHtml.append("\">");
						choiceGroupOutputHtml.append(choiceGroupName);
						choiceGroupOutputHtml.append("</option>");
					}
				}
				html = Utility.replaceDataTag(html, "editSelectOptions", choiceGroupOutputHtml.toString());
			} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Sales Account"))) {
				StringBuilder salesAccountOutputHtml = new StringBuilder();
				salesAccountOutputHtml.append("<option value=\"\" selected>Choose...</option>");
				// if we have valid sales account
				if (salesAccounts != null && !salesAccounts.isEmpty()) {
					int accountCount = salesAccounts.size();
					for (int j = 0; j < accountCount; j++) {
						String salesAccount = (String)salesAccounts.get(j);
						salesAccountOutputHtml.append("<option value=\"");
						salesAccountOutputHtml.append(salesAccount);
						salesAccountOutputHtml.append("\">");
						salesAccountOutputHtml.append(salesAccount);
						salesAccountOutputHtml.append("</option>");
					}
				}
				html = Utility.replaceDataTag(html, "editSelectOptions", salesAccountOutputHtml.toString());
			} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("VatCode"))) {
				// The VAT list has no placeholder and uses single-quoted attribute values. With
				// nothing marked selected, the browser shows the first code.
				StringBuilder vatOutputHtml = new StringBuilder();
				ValueAddedTax vat = null;
				// if we have valid vat codes
				if (vatCodes != null && !vatCodes.isEmpty()) {
					int vatCount = vatCodes.size();
					for (int j = 0; j < vatCount; j++) {
						vat = (ValueAddedTax)vatCodes.get(j);
						vatOutputHtml.append("<option value='");
						vatOutputHtml.append(vat.code);
						vatOutputHtml.append("'>");
						vatOutputHtml.append(vat.code);
						vatOutputHtml.append("</option>");
					}
				}
				html = Utility.replaceDataTag(html, "editSelectOptions", vatOutputHtml.toString());
			} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Category"))) {
				StringBuilder itemCategoryOutputHtml = new StringBuilder();
				itemCategoryOutputHtml.append("<option value=\"\" selected>Choose...</option>");
				// if we have valid item categories
				if (itemCategories != null && !itemCategories.isEmpty()) {
					int categoryCount = itemCategories.size();
					for (int j = 0; j < categoryCount; j++) {
						String itemCategory = (String)itemCategories.get(j);
						itemCategoryOutputHtml.append("<option value=\"");
						itemCategoryOutputHtml.append(itemCategory);
						itemCategoryOutputHtml.append("\">");
						itemCategoryOutputHtml.append(itemCategory);
						itemCategoryOutputHtml.append("</option>");
					}
				}
				html = Utility.replaceDataTag(html, "editSelectOptions", itemCategoryOutputHtml.toString());
			} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Track Availability"))) {
				// The stored values are the fixed codes NONE, WARN and STOP; only the visible
				// labels are localized. There is no placeholder, so the first entry shows by
				// default.
				String optionValues[] = {"NONE", "WARN", "STOP"};
				String optionTexts[] = {core.getLiteral("No Warning"),
									    core.getLiteral("Warn at or below quantity of"),
										core.getLiteral("No sale when none available")};
				StringBuilder optionsOutputHtml = new StringBuilder();
				// build the track availability options
				for (int j = 0; j < optionValues.length; j++) {
					optionsOutputHtml.append("<option value=\"");
					optionsOutputHtml.append(optionValues[j]);
					optionsOutputHtml.append("\">");
					optionsOutputHtml.append(optionTexts[j]);
					optionsOutputHtml.append("</option>");
				}
				html = Utility.replaceDataTag(html, "editSelectOptions", optionsOutputHtml.toString());
			}
		}
		// if checkbox is the optionalColumnType
		else if (optionalColumnType.equalsIgnoreCase("checkbox")) {
			html = Utility.replaceDataTag(html, "displayEditOptionalInput", "none");
			html = Utility.replaceDataTag(html, "displayEditOptionalSelect", "none");
			html = Utility.replaceDataTag(html, "displayEditOptionalCheckbox", "inline-block");
		}
		return html;
	}

	//
	// encodeHtml
	//
	private static String encodeHtml(String text) {
		// Replaces &, <, >, " and ' with character references and copies every other character
		// unchanged. For example "A&B <x>" becomes "A&amp;B &lt;x&gt;". A null input returns null.
		if (text == null) {
			return null;
		}
		StringBuilder encoded = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': encoded.append("&amp;"); break;
				case '<': encoded.append("&lt;"); break;
				case '>': encoded.append("&gt;"); break;
				case '"': encoded.append("&#34;"); break;
				case '\'': encoded.append("&#39;"); break;
				default: encoded.append(c);
			}
		}
		return encoded.toString();
	}

	//
	// getOptionalColumn
	//
	private String getOptionalColumn(String initialHtml, String optionalColumn, Item item, int setCount) {
		// Fills one row's optional cell for the chosen column. The column is matched against
		// localized literals in a fixed order and the first match wins. Each branch records the
		// control kind in optionalColumnType and fills the input, select or checkbox tags with
		// this row's suffix. An unmatched non-empty column leaves optionalColumnType as it was and
		// changes only the display tags. decFormat always prints two decimals, for example 4
		// becomes "4.00".
		DecimalFormat decFormat = new DecimalFormat("#0.00");
		String html = initialHtml;
		// An empty column hides all three controls through the display step at the end.
		if (optionalColumn.isEmpty()) {
			optionalColumnType = "";
		} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Available"))) {
			optionalColumnType = "input";
			html = Utility.replaceDataTag(initialHtml, "optionalInputId", "optionalInput" + setCount);
			// The value is written by plain string conversion, not through a format.
			html = Utility.replaceDataTag(html, "optionalInput", "" + item.available);
		}
		 else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Barcode Counts"))) {
			optionalColumnType = "input";
			html = Utility.replaceDataTag(initialHtml, "optionalInputId", "optionalInput" + setCount);
			html = Utility.replaceDataTag(html, "optionalInput", "" + item.barcodeCount);
		}
		 else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Choice Group"))) {
			optionalColumnType = "select";
			StringBuilder choiceGroupOutputHtml = new StringBuilder();
			// The per-row list starts with an empty, selected option, and the group matching the
			// item, ignoring case, is also marked selected.
			choiceGroupOutputHtml.append("<option value=\"\" selected></option>");
			int groupCount = 0;
			if (choiceGroups != null && !choiceGroups.isEmpty()) {
				groupCount = choiceGroups.size();
				for (int j = 0; j < groupCount; j++) {
					ChoiceGroup choiceGroup = (ChoiceGroup)choiceGroups.get(j);
					String choiceGroupName = choiceGroup.name.replace("\"", "&#34");
					choiceGroupOutputHtml.append("<option value=\"");
					choiceGroupOutputHtml.append(choiceGroupName);
					if (item.choiceGroup.equalsIgnoreCase(choiceGroup.name)) {
						choiceGroupOutputHtml.append("\" selected>");
					} else {
						choiceGroupOutputHtml.append("\">");
					}
					choiceGroupOutputHtml.append(choiceGroupName);
					choiceGroupOutputHtml.append("</option>");
				}
			}
			// Select branches start again from initialHtml and fill only the select tags; the
			// input and checkbox tags are left as they are.
			html = Utility.replaceDataTag(initialHtml, "optionalSelectOptions", choiceGroupOutputHtml.toString());
			html = Utility.replaceDataTag(html, "optionalSelectId", "optionalSelect" + setCount);
		} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Cost"))) {
			optionalColumnType = "input";
			html = Utility.replaceDataTag(initialHtml, "optionalInputId", "optionalInput" + setCount);
			// Cost is shown with exactly two decimals, for example 3.456 becomes "3.46".
			html = Utility.replaceDataTag(html, "optionalInput", decFormat.format(item.cost));
		}
		 else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Inactive"))) {
			optionalColumnType = "checkbox";
			// Checkbox branches fill the id and then set optionalChecked to "checked" or "" from
			// the item's flag.
			html = Utility.replaceDataTag(initialHtml, "optionalCheckboxId", "optionalCheckbox" + setCount);
			if (item.inactive) {
				html = Utility.replaceDataTag(html, "optionalChecked", "checked");
			} else {
				html = Utility.replaceDataTag(html, "optionalChecked", "");
			}
		} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Is Stock"))) {
			optionalColumnType = "checkbox";
			html = Utility.replaceDataTag(initialHtml, "optionalCheckboxId", "optionalCheckbox" + setCount);
			if (item.isStock) {
				html = Utility.replaceDataTag(html, "optionalChecked", "checked");
			} else {
				html = Utility.replaceDataTag(html, "optionalChecked", "");
			}
		} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Loyalty Point Price"))) {
			optionalColumnType = "input";
			html = Utility.replaceDataTag(initialHtml, "optionalInputId", "optionalInput" + setCount);
			html = Utility.replaceDataTag(html, "optionalInput", "" + item.loyaltyCost);
		} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("No Discount"))) {
			optionalColumnType = "checkbox";
			html = Utility.replaceDataTag(initialHtml, "optionalCheckboxId", "optionalCheckbox" + setCount);
			if (item.noDiscount) {
				html = Utility.replaceDataTag(html, "optionalChecked", "checked");
			} else {
				html = Utility.replaceDataTag(html, "optionalChecked", "");
			}
		} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("No Partial Quantity"))) {
			optionalColumnType = "checkbox";
			html = Utility.replaceDataTag(initialHtml, "optionalCheckboxId", "optionalCheckbox" + setCount);
			if (item.noPartialQuantity) {
				html = Utility.replaceDataTag(html, "optionalChecked", "checked");
			} else {
				html = Utility.replaceDataTag(html, "optionalChecked", "");
			}
		} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Price Level 1"))) {
			optionalColumnType = "input";
			html = Utility.replaceDataTag(initialHtml, "optionalInputId", "optionalInput" + setCount);
			// Price levels use the same VAT rule as the grid price but are shown with exactly two
			// decimals.
			double price = item.price1;
			// if we have the vatCode for this item
			if (item.vatCode != null && !item.vatCode.isEmpty() && (core.isVatIncluded() && !item.isBundle)) {
				// get the price with vat included
				price = webServer.getPriceWithVatIncluded(item.price1, item.vatCode);
			}
			html = Utility.replaceDataTag(html, "optionalInput", decFormat.format(price));
		} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Price Level 2"))) {
			optionalColumnType = "input";
			html = Utility.replaceDataTag(initialHtml, "optionalInputId", "optionalInput" + setCount);
			double price = item.price2;
			// if we have the vatCode for this item
			if (item.vatCode != null && !item.vatCode.isEmpty() && (core.isVatIncluded() && !item.isBundle)) {
				// get the price with vat included
				price = webServer.getPriceWithVatIncluded(item.price2, item.vatCode);
			}
			html = Utility.replaceDataTag(html, "optionalInput", decFormat.format(price));
		} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Price Level 3"))) {
			optionalColumnType = "input";
			html = Utility.replaceDataTag(initialHtml, "optionalInputId", "optionalInput" + setCount);
			double price = item.price3;
			// if we have the vatCode for this item
			if (item.vatCode != null && !item.vatCode.isEmpty() && (core.isVatIncluded() && !item.isBundle)) {
				// get the price with vat included
				price = webServer.getPriceWithVatIncluded(item.price3, item.vatCode);
			}
			html = Utility.replaceDataTag(html, "optionalInput", decFormat.format(price));
		} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Price Level 4"))) {
			optionalColumnType = "input";
			html = Utility.replaceDataTag(initialHtml, "optionalInputId", "optionalInput" + setCount);
			double price = item.price4;
			// if we have the vatCode for this item
			if (item.vatCode != null && !item.vatCode.isEmpty() && (core.isVatIncluded() && !item.isBundle)) {
				// get the price with vat included
				price = webServer.getPriceWithVatIncluded(item.price4, item.vatCode);
			}
			html = Utility.replaceDataTag(html, "optionalInput", decFormat.format(price));
		} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Price Level 5"))) {
			optionalColumnType = "input";
			html = Utility.replaceDataTag(initialHtml, "optionalInputId", "optionalInput" + setCount);
			double price = item.price5;
			// if we have the vatCode for this item
			if (item.vatCode != null && !item.vatCode.isEmpty() && (core.isVatIncluded() && !item.isBundle)) {
				// get the price with vat included
				price = webServer.getPriceWithVatIncluded(item.price5, item.vatCode);
			}
			html = Utility.replaceDataTag(html, "optionalInput", decFormat.format(price));
		} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Quantities on Hand"))) {
			optionalColumnType = "input";
			html = Utility.replaceDataTag(initialHtml, "optionalInputId", "optionalInput" + setCount);
			html = Utility.replaceDataTag(html, "optionalInput", "" + item.onHand);
		}  
		else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Sales Account"))) {
			optionalColumnType = "select";
			StringBuilder salesAccountOutputHtml = new StringBuilder();
			// Sales accounts are appended unescaped. The item's account, matched ignoring case, is
			// marked selected after the leading blank option.
			salesAccountOutputHtml.append("<option value=\"\" selected></option>");
			if (salesAccounts != null && !salesAccounts.isEmpty()) {
				int accountCount = salesAccounts.size();
				for (int j = 0; j < accountCount; j++) {
					String salesAccount = (String)salesAccounts.get(j);
					salesAccountOutputHtml.append("<option value=\"");
					salesAccountOutputHtml.append(salesAccount);
					if (item.salesAccount.equalsIgnoreCase(salesAccount)) {
						salesAccountOutputHtml.append("\" selected>");
					} else {
						salesAccountOutputHtml.append("\">");
					}
					salesAccountOutputHtml.append(salesAccount);
					salesAccountOutputHtml.append("</option>");
				}
			}
			html = Utility.replaceDataTag(initialHtml, "optionalSelectOptions", salesAccountOutputHtml.toString());
			html = Utility.replaceDataTag(html, "optionalSelectId", "optionalSelect" + setCount);
		} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Scale"))) {
			optionalColumnType = "checkbox";
			html = Utility.replaceDataTag(initialHtml, "optionalCheckboxId", "optionalCheckbox" + setCount);
			if (item.scale) {
				html = Utility.replaceDataTag(html, "optionalChecked", "checked");
			} else {
				html = Utility.replaceDataTag(html, "optionalChecked", "");
			}
		} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Serialized"))) {
			optionalColumnType = "checkbox";
			html = Utility.replaceDataTag(initialHtml, "optionalCheckboxId", "optionalCheckbox" + setCount);
			if (item.serialized) { 
				html = Utility.replaceDataTag(html, "optionalChecked", "checked");
			} else {
				html = Utility.replaceDataTag(html, "optionalChecked", "");
			}
		} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Taxable"))) {
			optionalColumnType = "checkbox";
			html = Utility.replaceDataTag(initialHtml, "optionalCheckboxId", "optionalCheckbox" + setCount);
			if (item.taxable) {
				html = Utility.replaceDataTag(html, "optionalChecked", "checked");
			} else {
				html = Utility.replaceDataTag(html, "optionalChecked", "");
			}
		}  
		else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Track Availability"))) {
			optionalColumnType = "select";
			String optionValues[] = {"NONE", "WARN", "STOP"};
			String optionTexts[] = {core.getLiteral("No Warning"),
								    core.getLiteral("Warn at or below quantity of"),
									core.getLiteral("No sale when none available")};
			StringBuilder optionsOutputHtml = new StringBuilder();
			// build the track availability options
			for (int j = 0; j < optionValues.length; j++) {
				optionsOutputHtml.append("<option value=\"");
				optionsOutputHtml.append(optionValues[j]);
				// The item's stored option is matched against the code, not the localized label.
				if (item.trackAvailableOption.equalsIgnoreCase(optionValues[j])) {
					optionsOutputHtml.append("\" selected>");
				} else {
					optionsOutputHtml.append("\">");
				}
				optionsOutputHtml.append(optionTexts[j]);
				optionsOutputHtml.append("</option>");
			}
			html = Utility.replaceDataTag(initialHtml, "optionalSelectOptions", optionsOutputHtml.toString());
			html = Utility.replaceDataTag(html, "optionalSelectId", "optionalSelect" + setCount);
		} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Warn Available Number"))) {
			optionalColumnType = "input";
			html = Utility.replaceDataTag(initialHtml, "optionalInputId", "optionalInput" + setCount);
			html = Utility.replaceDataTag(html, "optionalInput", "" + item.warnAvailableNumber);
		} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Was Imported"))) {
			optionalColumnType = "checkbox";
			html = Utility.replaceDataTag(initialHtml, "optionalCheckboxId", "optionalCheckbox" + setCount);
			if (item.imported) {
				html = Utility.replaceDataTag(html, "optionalChecked", "checked");
			} else {
				html = Utility.replaceDataTag(html, "optionalChecked", "");
			}
		}
		 else if (optionalColumn.equalsIgnoreCase(core.getLiteral("VatCode"))) {
			optionalColumnType = "select";
			StringBuilder vatOutputHtml = new StringBuilder();
			ValueAddedTax vat = null;
			// if we have valid vat codes
			if (vatCodes != null && !vatCodes.isEmpty()) {
				int vatCount = vatCodes.size();
				for (int j = 0; j < vatCount; j++) {
					vat = (ValueAddedTax)vatCodes.get(j);
					vatOutputHtml.append("<option value=\"");
					vatOutputHtml.append(vat.code);
					// Unlike the other select lists, this one has no blank first option, so some
					// VAT code always appears chosen.
					if (item.vatCode.equalsIgnoreCase(vat.code)) {
						vatOutputHtml.append("\" selected>");
					} else {
						vatOutputHtml.append("\">");
					}
					vatOutputHtml.append(vat.code);
					vatOutputHtml.append("</option>");
				}
			}
			html = Utility.replaceDataTag(initialHtml, "optionalSelectOptions", vatOutputHtml.toString());
			html = Utility.replaceDataTag(html, "optionalSelectId", "optionalSelect" + setCount);
		} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Category"))) {
			optionalColumnType = "select";
			StringBuilder itemCategoryOutputHtml = new StringBuilder();
			// The category list starts with a selected "Choose..." option, and the item's
			// category, matched ignoring case, is also marked.
			itemCategoryOutputHtml.append("<option value=\"\" selected>Choose...</option>");
			// if we have valid item categories
			if (itemCategories != null && !itemCategories.isEmpty()) {
				int categoryCount = itemCategories.size();
				for (int j = 0; j < categoryCount; j++) {
					String itemCategory = (String)itemCategories.get(j);
					itemCategoryOutputHtml.append("<option value=\"");
					itemCategoryOutputHtml.append(itemCategory);
					if (item.itemCategory.equalsIgnoreCase(itemCategory)) {
						itemCategoryOutputHtml.append("\" selected>");						
					} else {
						itemCategoryOutputHtml.append("\">");						
					}
					itemCategoryOutputHtml.append(itemCategory);
					itemCategoryOutputHtml.append("</option>");
				}
			}
			html = Utility.replaceDataTag(initialHtml, "optionalSelectOptions", itemCategoryOutputHtml.toString());
			html = Utility.replaceDataTag(html, "optionalSelectId", "optionalSelect" + setCount);
		}
		// if no optionalColumn is selected hide the input, select and checkbox elements
		if (optionalColumnType.isEmpty()) {
			html = Utility.replaceDataTag(html, "displayOptionalInput", "none");
			html = Utility.replaceDataTag(html, "displayOptionalSelect", "none");
			html = Utility.replaceDataTag(html, "displayOptionalCheckbox", "none");
		} 
		// if input is the optionalColumnType
		else if (optionalColumnType.equalsIgnoreCase("input")) {
			html = Utility.replaceDataTag(html, "displayOptionalInput", "inline-block");
			html = Utility.replaceDataTag(html, "displayOptionalSelect", "none");
			html = Utility.replaceDataTag(html, "displayOptionalCheckbox", "none");
		}
		// if select is the optionalColumnType
		else if (optionalColumnType.equalsIgnoreCase("select")) {
			html = Utility.replaceDataTag(html, "displayOptionalInput", "none");
			html = Utility.replaceDataTag(html, "displayOptionalSelect", "inline-block");
			html = Utility.replaceDataTag(html, "displayOptionalCheckbox", "none");
		}
		// if checkbox is the optionalColumnType
		else if (optionalColumnType.equalsIgnoreCase("checkbox")) {
			html = Utility.replaceDataTag(html, "displayOptionalInput", "none");
			html = Utility.replaceDataTag(html, "displayOptionalSelect", "none");
			html = Utility.replaceDataTag(html, "displayOptionalCheckbox", "inline-block");
		}
		return html;
	}

	//
	// updateItems
	//
	private void updateItems() {
		// Applies one set of edit values to every item whose code appears in itemIds, separated by
		// semicolons. For example "A1;B2" edits both items. A missing or empty list changes
		// nothing.
		String itemIds = (String) parameters.get("itemIds");
		// check if no items to update
		if (itemIds == null || itemIds.isEmpty()) {
			return;
		}
		// get the edited values
		String itemDescription = (String) parameters.get("editItemDescription");
		String itemType = (String) parameters.get("editItemType");
		String itemPrice = (String) parameters.get("editItemPrice");
		String optionalColumn = (String) parameters.get("optionalColumn");
		// String.split drops trailing empty strings, so "A1;" yields just ["A1"], while "A1;;B2"
		// yields an empty code in the middle.
		String[] itemIdsSplit = itemIds.split(";");
		POSDataContainer items = null;
		for (int id = 0; id < itemIdsSplit.length; id++) {
			// When the lookup returns null or the "*Item_Invalid*" code, an exact code search is
			// tried. Its result is used only if it holds exactly one item.
			Item item = core.findItemByCode(itemIdsSplit[id]);
			// if not found or set invalid
			if (item == null || item.code.equalsIgnoreCase("*Item_Invalid*")) {
				POSDataContainer validItems = core.getFilteredItemsByField(itemIdsSplit[id], "Code", "exact", true);
				// if we have a single item to add				
				if (validItems != null && validItems.size() == 1) {
					item = (Item)validItems.get(0);
				}
			}
			// if we have a valid item
			if (item != null) {
				// check for VAT and update price to pre-vat
				if (core.isVatIncluded()) {
					// Called on each found item before any edit whenever the core reports
					// VAT-included pricing.
					core.updatePricesWithVatRemoved(item);
				}
				// get item description
				if (itemDescription != null && !itemDescription.isEmpty()) {
					// The same description, type and price go to every listed item. An empty or
					// missing value leaves that field as it was.
					item.description = itemDescription;
				}
				// get item type
				if (itemType != null && !itemType.isEmpty()) {
					item.type = itemType;
				}
				// get item price
				if (itemPrice != null && !itemPrice.isEmpty()) {
					// The entered text is parsed with the regional format. VAT is removed under
					// the same rule used for display, and the result is stored in the price level
					// named by the pricing setup. For example, column 3 writes price3. Any column
					// outside 1 to 5 stores nothing.
					RegionalDecimalFormat priceFormat = new RegionalDecimalFormat("#.##");
					// update the base item price
					double updatePrice = priceFormat.convertRegionalTextToDecimal(priceFormat, itemPrice);
					// check for VAT and remove it from the entered price
					if (item.vatCode != null && !item.vatCode.isEmpty() && (core.isVatIncluded() && !item.isBundle)) {
						updatePrice = webServer.getPriceWithVatRemoved(updatePrice, item.vatCode);
					}
					int priceColumn = core.getPricingSetup().priceColumn;
					switch (priceColumn) {
						case 1:
							item.price1 = updatePrice;
							break;
						case 2:
							item.price2 = updatePrice;
							break;
						case 3:
							item.price3 = updatePrice;
							break;
						case 4:
							item.price4 = updatePrice;
							break;
						case 5:
							item.price5 = updatePrice;
					}
				}
				// check for optional column
				if (optionalColumn != null && !optionalColumn.equalsIgnoreCase("Optional Column")) {
					// Only the value matching the chosen column is used. Input fields skip empty
					// text and keep the old value. Checkbox fields become true only for "true" in
					// any case, and false for anything else. Select fields store the value as
					// sent.
					String updatedInput = (String) parameters.get("editOptionalInput");
					String updatedSelect = (String) parameters.get("editOptionalSelect");
					String updatedCheckbox = (String) parameters.get("editOptionalCheckbox");
					if (optionalColumn.equalsIgnoreCase(core.getLiteral("Available"))) {
						if (!updatedInput.isEmpty()) {
							RegionalDecimalFormat format = new RegionalDecimalFormat("#.##");
							item.available = format.convertRegionalTextToDecimal(format, updatedInput);
						}
					} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Barcode Counts"))) {
						if (!updatedInput.isEmpty()) {
							// Parsed with Integer.valueOf rather than the regional format, so text
							// such as "3.5" throws NumberFormatException, which is not caught
							// here.
							item.barcodeCount = Integer.valueOf(updatedInput);
						}
					} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Choice Group"))) {
						item.choiceGroup = updatedSelect;
					}  else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Cost"))) {
						if (!updatedInput.isEmpty()) {
							RegionalDecimalFormat format = new RegionalDecimalFormat("#.##");
							item.cost = format.convertRegionalTextToDecimal(format, updatedInput);
						}
					} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Inactive"))) {
						item.inactive = updatedCheckbox.equalsIgnoreCase("true");
					} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Is Stock"))) {
						item.isStock = updatedCheckbox.equalsIgnoreCase("true");
					} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Loyalty Point Price"))) {
						if (!updatedInput.isEmpty()) {
							RegionalDecimalFormat format = new RegionalDecimalFormat("#.##");
							item.loyaltyCost = format.convertRegionalTextToDecimal(format, updatedInput);
						}
					} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("No Discount"))) {
						item.noDiscount = updatedCheckbox.equalsIgnoreCase("true");
					} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("No Partial Quantity"))) {
						item.noPartialQuantity = updatedCheckbox.equalsIgnoreCase("true");
					} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Price Level 1"))) {
						if (!updatedInput.isEmpty()) {
							RegionalDecimalFormat format = new RegionalDecimalFormat("#.##");
							// The same VAT rule as the bulk price applies to each price level.
							double updatePrice = format.convertRegionalTextToDecimal(format, updatedInput);
							// check for VAT and remove it from the entered price
							if (item.vatCode != null && !item.vatCode.isEmpty() && (core.isVatIncluded() && !item.isBundle)) {
								item.price1 = webServer.getPriceWithVatRemoved(updatePrice, item.vatCode);
							} else {
								item.price1 = updatePrice;
							}
						}
					} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Price Level 2"))) {
						if (!updatedInput.isEmpty()) {
							RegionalDecimalFormat format = new RegionalDecimalFormat("#.##");
							double updatePrice = format.convertRegionalTextToDecimal(format, updatedInput);
							// check for VAT and remove it from the entered price
							if (item.vatCode != null && !item.vatCode.isEmpty() && (core.isVatIncluded() && !item.isBundle)) {
								item.price2 = webServer.getPriceWithVatRemoved(updatePrice, item.vatCode);
							} else {
								item.price2 = updatePrice;
							}
						}
					} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Price Level 3"))) {
						if (!updatedInput.isEmpty()) {
							RegionalDecimalFormat format = new RegionalDecimalFormat("#.##");
							double updatePrice = format.convertRegionalTextToDecimal(format, updatedInput);
							// check for VAT and remove it from the entered price
							if (item.vatCode != null && !item.vatCode.isEmpty() && (core.isVatIncluded() && !item.isBundle)) {
								item.price3 = webServer.getPriceWithVatRemoved(updatePrice, item.vatCode);
							} else {
								item.price3 = updatePrice;
							}
						}
					} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Price Level 4"))) {
						if (!updatedInput.isEmpty()) {
							RegionalDecimalFormat format = new RegionalDecimalFormat("#.##");
							double updatePrice = format.convertRegionalTextToDecimal(format, updatedInput);
							// check for VAT and remove it from the entered price
							if (item.vatCode != null && !item.vatCode.isEmpty() && (core.isVatIncluded() && !item.isBundle)) {
								item.price4 = webServer.getPriceWithVatRemoved(updatePrice, item.vatCode);
							} else {
								item.price4 = updatePrice;
							}
						}
					} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Price Level 5"))) {
						if (!updatedInput.isEmpty()) {
							RegionalDecimalFormat format = new RegionalDecimalFormat("#.##");
							double updatePrice = format.convertRegionalTextToDecimal(format, updatedInput);
							// check for VAT and remove it from the entered price
							if (item.vatCode != null && !item.vatCode.isEmpty() && (core.isVatIncluded() && !item.isBundle)) {
								item.price5 = webServer.getPriceWithVatRemoved(updatePrice, item.vatCode);
							} else {
								item.price5 = updatePrice;
							}
						}
					} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Quantities on Hand"))) {
						if (!updatedInput.isEmpty()) {
							RegionalDecimalFormat format = new RegionalDecimalFormat("#.##");
							item.onHand = format.convertRegionalTextToDecimal(format, updatedInput);
						}
					} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Sales Account"))) {
						item.salesAccount = updatedSelect;
					} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Scale"))) {
						item.scale = updatedCheckbox.equalsIgnoreCase("true");
					} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Serialized"))) {
						item.serialized = updatedCheckbox.equalsIgnoreCase("true");
					} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Taxable"))) {
						item.taxable = updatedCheckbox.equalsIgnoreCase("true");
					} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Track Availability"))) {
						item.trackAvailableOption = updatedSelect;
					} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Was Imported"))) {
						item.imported = updatedCheckbox.equalsIgnoreCase("true");
					} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("VatCode"))) {
						item.vatCode = updatedSelect;
					} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Category"))) {
						item.itemCategory = updatedSelect;
					} else if (optionalColumn.equalsIgnoreCase(core.getLiteral("Warn Available Number"))) {
						if (!updatedInput.isEmpty()) {
							RegionalDecimalFormat format = new RegionalDecimalFormat("#.##");
							// The parsed decimal is truncated to an int, so "7.9" stores 7.
							item.warnAvailableNumber = (int) format.convertRegionalTextToDecimal(format, updatedInput);
						}
					}
				}
				// Every found item is marked changed even when no field was edited. A last-changed
				// timestamp is set only when the core has regional servers.
				item.changed = true;
				// if we have regional servers
				if (core.hasRegionalServers()) {
					// update last changed time
					item.lastChanged = new Timestamp(System.currentTimeMillis());
				}
				// Created lazily, so it stays null when no listed code resolved to an item.
				if (items == null) {
					items = new POSDataContainer();
				}
				items.add(item);
			}
		}
		// The items are saved first, then the no-partial-quantity list is brought in line with
		// their saved flags.
		if (items != null && !items.isEmpty()) {
			// save the updated item records
			core.saveAllItems(items, true);
			// update the "no partial quantity" items
			checkNoPartialQuantity(items);
		}
	}

	//
	// checkNoPartialQuantity
	//
	private void checkNoPartialQuantity(POSDataContainer items) {
		// Keeps the core's no-partial-quantity list in step with the saved items. Entries name
		// either a single item code or an item type. For each item, every entry is scanned: a
		// matching type entry sets typeFound, and a matching code entry sets found and index. An
		// item whose flag is on but has neither match gets a new code entry. An item whose flag is
		// off loses its code entry; type entries are never removed. The whole list is saved
		// whenever it exists, even if nothing changed.
		boolean found = false;
		// Shared across items, but read only when found is set for the current item, so a stale
		// value is never used.
		int index = 0;
		boolean typeFound = false;
		POSDataContainer noPartialQuantityItems = core.getNoPartialQuantityItems();
		int count = items.size();
		// walk list of updated item records
		for (int id = 0; id < count; id++) {
			Item item = (Item)items.get(id);
			typeFound = false;
			found = false;
			// if we have a list of no partial quantity items
			if (noPartialQuantityItems != null) {
				int npCount = noPartialQuantityItems.size();
				for (int j = 0; j < npCount; j++) {
					NoPartialQuantity npQuantity = (NoPartialQuantity) noPartialQuantityItems.get(j);
					// if the item is a specific item type
					if (!npQuantity.itemType.isEmpty() && npQuantity.itemType.equalsIgnoreCase(item.type)) {
						typeFound = true;
					}
					// if the item is a specific item
					if (!npQuantity.itemId.isEmpty() && npQuantity.itemId.equalsIgnoreCase(item.code)) {
						// With duplicate code entries, the last match is the one later removed.
						index = j;
						found = true;
					}
				}
			}
			// if this is an item we do not wish to support partial quantity
			if (item.noPartialQuantity && (!found && !typeFound)) {
				// if this is the first item added
				if (noPartialQuantityItems == null) {
					// Created when the core had no list, so the first entry can be added.
					noPartialQuantityItems = new POSDataContainer();
				}
				// The new entry is built from the item code and an empty string; an empty type is
				// never matched by the type test above.
				NoPartialQuantity nPQuantity = new NoPartialQuantity(item.code, "");
				// if we have regional servers
				if (core.hasRegionalServers()) {
					// update last changed time
					nPQuantity.lastChanged = new Timestamp(System.currentTimeMillis());
				}
				// Added entries are seen by the scans for later items, so a code listed twice in
				// itemIds gets only one entry.
				noPartialQuantityItems.add(nPQuantity);
			}
			// if this item was listed as no partial quantity and no longer is
			if (!item.noPartialQuantity && found) {
				// Removes by position using the index found for this item in this pass. Any index
				// shift from an earlier removal does not matter because the index is found again
				// for each item.
				noPartialQuantityItems.remove(index);
			}
		}
		// if we have a list of no partial quantity items to update
		if (noPartialQuantityItems != null) {
			// save the list of no partial quantity items
			core.saveNoPartialQuantityItems(noPartialQuantityItems);
		}
	}

}
