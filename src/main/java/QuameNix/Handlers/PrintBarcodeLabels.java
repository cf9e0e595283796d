/*
 * Builds the barcode label printing page for a request whose posted password is valid, and sends
 * the invalid login page otherwise. handle() first loads the counts from the newest receiving
 * session into receivingCountsTable and drops item types with blank names. It then runs a filtered
 * item search with an optional sort and stores the page number, the search results and the
 * quantity-display flags in fields that getFilteredItemsHtml reads when it renders the item table.
 * The filterItems, showQtyOnHand and showLastQty actions send back only the item table block.
 * Every other request, including saveData and clearAll once they are applied, gets the full page
 * rebuilt by getPrintBarcodeLabelsHtml.
 */
package QuameNix.Handlers;

import QuasaRen.InventoryItem;
import QuasaRen.ReceivingSession;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;
import QuameNix.ItemFilteredComparators;

import QuasaLix.Item;
import QuasaLix.ItemFiltered;
import QuasaLix.ItemType;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Hashtable;

public class PrintBarcodeLabels {

    ZenveRelWebServerNew webServer = null;
    ServerCore core=null;
	Socket socket = null;
	String path = "";
	Hashtable parameters = null;
    /**
     * Starts empty and is replaced only when the request carries search parameters, so a request
     * without them renders an empty table with the item range hidden.
     */
    POSDataContainer filteredItems = new POSDataContainer();
    POSDataContainer itemTypes = null;
    /**
     * Maps item code to the count from the newest receiving session; stays null when
     * getLastReceivingCounts finds no session.
     */
    Hashtable receivingCountsTable = null;
    /**
     * Together with showLastQty this picks the quantity column; the defaults show the last
     * received count.
     */
    boolean showQtyOnHand = false;
    boolean showLastQty = true;

	DecimalFormat numberFormat = new DecimalFormat("#,###");
	/**
	 * Zero-based page index; each page holds 100 active items.
	 */
	int currentPageNumber = 0;
	
	// CONSTRUCTOR
	public PrintBarcodeLabels(ZenveRelWebServerNew webServer, ServerCore core,Socket socket, String path, Hashtable postParameters) {
		this.webServer = webServer;
		this.core=core;
		this.socket = socket;
		this.path = path;
		this.parameters = postParameters;
	}

	public void handle() {
		String encryptedPassword = (String) parameters.get("password");
		String password = webServer.decryptData(encryptedPassword);
		if(webServer.validPassword(password)){
            getLastReceivingCounts();
			itemTypes=core.getAllItemTypes();
			if(itemTypes!=null){
				// Walks backwards so that removing an entry cannot shift an entry that has not
				// been checked yet.
				for(int x=itemTypes.size()-1;x>=0;x--){
					ItemType itmTyp=(ItemType)itemTypes.get(x);
					if(itmTyp.itemType.trim().isEmpty()){itemTypes.remove(itmTyp);}
				}
			}
			
	    	String currentPage = (String) parameters.get("currentPageNumber");
	    	if(currentPage != null) {
	    		// A value that is not an integer makes Integer.valueOf throw
	    		// NumberFormatException, which propagates out of handle.
	    		currentPageNumber = Integer.valueOf(currentPage);
	    	}
			
			// Get search parameters
	    	String sortByString = (String) parameters.get("sortBy");
			String searchFilterString = (String) parameters.get("searchFilter");
			String searchInString = (String) parameters.get("searchIn");
            String searchTypeString=(String) parameters.get("searchBy");
			
			// A new search runs when searchBy or searchFilter is present, or when sortBy is
			// non-empty; searchBy only triggers the search and is not passed to it.
			if(searchTypeString!=null || searchFilterString != null || (sortByString != null && sortByString.isEmpty() == false)) {
	    		// We have new search parameters. Reset the search array and then search.
	    		filteredItems.clear();
	    		// A missing filter or "ALL" becomes an empty string, so the call below never
	    		// receives a null filter.
	    		if(searchFilterString == null || searchFilterString.equalsIgnoreCase("ALL")) {
	    			searchFilterString = "";
	    		}
	    		filteredItems = core.getFilteredItemsByField(searchFilterString.trim(), searchInString, "anywhere", false);
	    	}
	    	// Sorting applies only to a non-empty result; a sortBy value other than ItemId or
	    	// Description leaves the search order unchanged.
	    	if(sortByString != null && sortByString.isEmpty() == false && filteredItems.isEmpty() == false) {
	    		ItemFilteredComparators comparators = new ItemFilteredComparators();
		    	String sortDescending = (String) parameters.get("sortDescending");
	            if(sortByString.equalsIgnoreCase("ItemId")) {
	            	if(sortDescending != null && sortDescending.equalsIgnoreCase("true")) {
	            		// Sort descending.
	            		Collections.sort(filteredItems, comparators.new ItemFilteredIdCompare());
	            	}
	            	else {
	            		// Sort ascending.
	            		Collections.sort(filteredItems, comparators.new ItemFilteredIdAscendingCompare());
	            	}
	    		}
	            else if(sortByString.equalsIgnoreCase("Description")) {
	            	if(sortDescending != null && sortDescending.equalsIgnoreCase("true")) {
	            		// Sort descending.
	            		Collections.sort(filteredItems, comparators.new ItemFilteredDescriptionCompare());
	            	}
	            	else {
	            		// Sort ascending.
	            		Collections.sort(filteredItems, comparators.new ItemFilteredDescriptionAscendingCompare());
	            	}
	    		}
	    	}
			
			String submitAction = (String) parameters.get("submitAction");
			// The first three actions return early with just the table block, so they skip the
			// Password and ErrorMessage tag replacement that the full page gets.
			if(submitAction != null && submitAction.isEmpty() == false) {
				if (submitAction.equalsIgnoreCase("filterItems")) {
					// Send back only the item table block.
					String mainHtml = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
					String itemTableHtml = Utility.getDataBlock("DivItemBlock", mainHtml);
					itemTableHtml = Utility.replaceBlock(itemTableHtml, "DivItemBlock", getFilteredItemsHtml(Utility.getDataBlockContents("DivItemBlock", itemTableHtml)));
					webServer.sendResponse(socket, itemTableHtml);
					return;
				}
                else if (submitAction.equalsIgnoreCase("showQtyOnHand")) {
                    // The flags must be set before getFilteredItemsHtml runs, because it reads
                    // them to choose each row's quantity.
                    showQtyOnHand = true;
                    showLastQty = false;
                    String mainHtml = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
                    String itemTableHtml = Utility.getDataBlock("DivItemBlock", mainHtml);
                    itemTableHtml = Utility.replaceBlock(itemTableHtml, "DivItemBlock", getFilteredItemsHtml(Utility.getDataBlockContents("DivItemBlock", itemTableHtml)));
                    webServer.sendResponse(socket, itemTableHtml);
                    return;
                }
                else if (submitAction.equalsIgnoreCase("showLastQty")) {
                    showLastQty = true;
                    showQtyOnHand = false;
                    String mainHtml = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
                    String itemTableHtml = Utility.getDataBlock("DivItemBlock", mainHtml);
                    itemTableHtml = Utility.replaceBlock(itemTableHtml, "DivItemBlock", getFilteredItemsHtml(Utility.getDataBlockContents("DivItemBlock", itemTableHtml)));
                    webServer.sendResponse(socket, itemTableHtml);
                    return;
                }
				else if (submitAction.equalsIgnoreCase("saveData") == true) {
					// Store the posted barcode label counts on the matching items.
					String itemCodeList = (String) parameters.get("itemCodeList");
					// itemCodeList and barCodeCountList are parallel lists split on ';'. For
					// example, codes "A1;B2" with counts "3;" split into ["A1","B2"] and ["3"],
					// because split drops trailing empty strings, so B2 is skipped by the length
					// check below.
					String barCodeCountList = (String) parameters.get("barCodeCountList");
					
					if(itemCodeList != null && barCodeCountList != null) {
						POSDataContainer itemsToSave = new POSDataContainer();
						
						String[] itemCodesArray = itemCodeList.split(";");
						String[] barCodeCountsArray = barCodeCountList.split(";");
						
						for(int x = 0; x < itemCodesArray.length; x++) {
							Item item = core.findItemByCode(itemCodesArray[x]);
							
							if(item != null && x < barCodeCountsArray.length && barCodeCountsArray[x].trim().isEmpty() == false) {
								// Parsing through Double accepts decimal input and truncates it,
								// so "2.7" is stored as 2.
								item.barcodeCount = Double.valueOf(barCodeCountsArray[x]).intValue();
								item.changed = true;
								if(core.hasRegionalServers() == true) {
									// The change timestamp is set only when regional servers
									// exist.
									item.lastChanged = new Timestamp(System.currentTimeMillis());
								}
								if(core.isVatIncluded() == true) {
									// When prices include VAT, the item's prices are adjusted with
									// VAT removed before it is queued for saving.
									core.updatePricesWithVatRemoved(item);
								}
								itemsToSave.add(item);
							}
						}
						
						if(itemsToSave.isEmpty() == false) {
							// The save call is skipped when no posted entry matched an item with a
							// non-empty count.
							core.saveAllItems(itemsToSave, true);
						}
					}
				}
				else if (submitAction.equalsIgnoreCase("clearAll") == true) {
					core.clearAllBarcodes();
				}
			}
			
			// After saveData or clearAll, falls through to render the full page so the table shows
			// the updated barcode counts.
			String printLabelsHtml = getPrintBarcodeLabelsHtml();
			
			// The password is encrypted again into the page so that the next post from it can pass
			// validPassword.
			printLabelsHtml = Utility.replaceDataTag(printLabelsHtml, "Password", webServer.encryptData(password));
			printLabelsHtml = Utility.replaceDataTag(printLabelsHtml, "ErrorMessage", "");
			
			webServer.sendResponse(socket, printLabelsHtml);
		}
		else {
			webServer.sendInvalidLoginPage(socket);
		}
	}

	/**
	 * Renders the whole template, fills the item table block and then restores the search box and
	 * the searchIn dropdown from the posted values.
	 */
	private String getPrintBarcodeLabelsHtml() {
		int x;
		
		String tempHtml = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);

		// This will add the selected items to the list.
		tempHtml = Utility.replaceBlock(tempHtml, "DivItemBlock", getFilteredItemsHtml(Utility.getDataBlockContents("DivItemBlock", tempHtml)));

		// Load the search term if it is there.
		String value = (String) parameters.get("searchFilter");
		if(value != null) {
			// The search term is echoed back into the page, so it is HTML-escaped first.
			tempHtml = Utility.replaceDataTag(tempHtml, "searchFilter", escapeHtml(value));
		}
		else {
			tempHtml = Utility.replaceDataTag(tempHtml, "searchFilter", "");
		}
		
		// Get the selected table field to search in.
		value = (String) parameters.get("searchIn");
		if(value != null) {
			// Position x in this array corresponds to the template tag "selected"+x, so the order
			// must match the template's option order; if searchIn is absent, none of these tags is
			// replaced.
			String dataTag[] = { "Code", "Description", "Type", "AccountingID", "AltDescription", "ChoiceGroup", "AllPrices", "Price1",
					"Price2", "Price3", "Price4", "Price5" };

			for(x = 0; x < dataTag.length; x++) {
				String newName = "selected" + x;
				if(value.equalsIgnoreCase(dataTag[x]) == true) {
					tempHtml = Utility.replaceDataTag(tempHtml, newName, "selected");
				}
				else {
					tempHtml = Utility.replaceDataTag(tempHtml, newName, "");
				}
			}
		}
		
		return tempHtml;
	}

	/**
	 * Fills one template row per active item on the current page, then sets the range, paging and
	 * select-all tags on the surrounding block.
	 */
	private String getFilteredItemsHtml(String bodyHTML) {
		StringBuilder modifiedBodyHTML = new StringBuilder();
		String dataBlockContents = Utility.getDataBlockContents("ItemBlock", bodyHTML);
		String tempHtml;
		POSDataContainer filteredItemArray = filteredItems;
		int i, startItem, endItem, arraySize, count;
		int pageItemCount = 0;
		Item item = null;

		if(filteredItemArray != null && filteredItemArray.isEmpty() == false) {
			// For page 2, startItem is 201 and endItem is 300; both are 1-based positions among
			// active items only.
			startItem = (currentPageNumber * 100) + 1;
			endItem = (currentPageNumber + 1) * 100;
			arraySize = filteredItemArray.size();
			
			// Only iterate the array until the current page of 100 items is filled.
			for(i = 0, count = 0; i < arraySize; i++) {
				ItemFiltered filteredItem = (ItemFiltered) filteredItemArray.get(i);

				item = core.findItemByCode(filteredItem.itemId);

				// Items that are missing or inactive are not counted, so paging positions skip
				// them.
				if(item != null && item.inactive == false) {
					count++;

					if(count < startItem || count > endItem) {
						// It is not on the current page. Skip it.
						continue;
					}

					// Row ids use the offset within the page, 0 to 99, so they repeat on every
					// page.
					tempHtml = Utility.replaceDataTag(dataBlockContents, "itemCodeId", "itemCode" + (count - startItem));
					tempHtml = Utility.replaceDataTag(tempHtml, "itemCode", item.code);
					tempHtml = Utility.replaceDataTag(tempHtml, "itemDescription", item.description);

                    tempHtml = Utility.replaceDataTag(tempHtml, "itemQuantityId", "itemQuantity" + (count - startItem));
                    double currentQty;
                    // A receiving count is shown only in last-quantity mode and only when the code
                    // appears in the newest session; otherwise on-hand quantity is shown in
                    // on-hand mode, else 0.0.
                    if (showLastQty && (receivingCountsTable != null && receivingCountsTable.containsKey(item.code))) {
                        // The cast requires the stored value to be a Double.
                        currentQty = (Double)receivingCountsTable.get(item.code);
                    } else {
                        currentQty = (showQtyOnHand)? item.onHand : 0.0;
                    }
                        tempHtml = Utility.replaceDataTag(tempHtml, "itemQuantity", "" + currentQty );

					tempHtml = Utility.replaceDataTag(tempHtml, "itemPrintId", "itemPrint" + (count - startItem));
					// The "#,###" format adds grouping separators, so 1500 prints as "1,500".
					tempHtml = Utility.replaceDataTag(tempHtml, "itemPrint", numberFormat.format(item.barcodeCount));

					tempHtml = Utility.replaceDataTag(tempHtml, "itemSelectedId", "itemSelectedId" + (count - startItem));
					tempHtml = Utility.replaceDataTag(tempHtml, "itemSelected", "itemSelected" + (count - startItem));
					
					modifiedBodyHTML.append(tempHtml);
					pageItemCount++;

					// Stops after 100 rows; the loop below resumes after the breaking index to
					// finish the total.
					if(pageItemCount >= 100) {
						break;
					}
				}
			}
			
			// Count the remaining active items for the total.
			for(i++; i < arraySize; i++) {
				Item remaining = core.findItemByCode(((ItemFiltered) filteredItemArray.get(i)).itemId);
				if(remaining != null && remaining.inactive == false) {
					count++;
				}
			}
			
			bodyHTML = Utility.replaceDataTag(bodyHTML, "displayItemRange", "display: inline-block;");
			bodyHTML = Utility.replaceDataTag(bodyHTML, "minItemNumber", numberFormat.format(startItem));
			bodyHTML = Utility.replaceDataTag(bodyHTML, "maxItemNumber", numberFormat.format(startItem + pageItemCount - 1));
			bodyHTML = Utility.replaceDataTag(bodyHTML, "totalItemNumber", numberFormat.format(count));

			if(currentPageNumber == 0) {
				bodyHTML = Utility.replaceDataTag(bodyHTML, "displayPreviousPage", "display: none;");
			}
			else {
				bodyHTML = Utility.replaceDataTag(bodyHTML, "displayPreviousPage", "display: inline-block;");
			}
			
			// The next-page link shows only when active items exist beyond endItem; for example,
			// 250 items on page 1 (endItem 200) show it.
			if(count <= endItem) {
				bodyHTML = Utility.replaceDataTag(bodyHTML, "displayNextPage", "display: none;");
			}
			else {
				bodyHTML = Utility.replaceDataTag(bodyHTML, "displayNextPage", "display: inline-block;");
			}
		}
		else {
			bodyHTML = Utility.replaceDataTag(bodyHTML, "displayItemRange", "display: none;");
		}

		bodyHTML = Utility.replaceDataTag(bodyHTML, "currentPageNumber", "" + currentPageNumber);

		bodyHTML = Utility.replaceBlock(bodyHTML, "ItemBlock", modifiedBodyHTML.toString());
		// Set to the number of rows rendered on this page, at most 100.
		bodyHTML = Utility.replaceDataTag(bodyHTML, "selectAllCount", "" + pageItemCount);

        String sortDescString=(String)parameters.get("sortDescending");
        // The tag gets the opposite of the current direction, so a sort link sent from this page
        // reverses the order.
        if(sortDescString != null && sortDescString.equalsIgnoreCase("true")){
            bodyHTML=Utility.replaceDataTag(bodyHTML,"sortDescending","false");
        }else{
            bodyHTML=Utility.replaceDataTag(bodyHTML,"sortDescending","true");
        }
		return bodyHTML;
	}

	/**
	 * Replaces the five HTML-significant characters with entities and copies every other character
	 * unchanged; a null argument throws NullPointerException.
	 */
	private static String escapeHtml(String text) {
		StringBuilder escaped = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

    /**
     * Picks the receiving session with the greatest creation time and copies it through a toXml
     * round trip. It then indexes that session's item counts by item code, so a repeated code
     * keeps the last count listed.
     */
    private void getLastReceivingCounts() {
        ReceivingSession lastReceivingSession = null;
        POSDataContainer rsArr = core.getReceivingSessions(true, true, false);
        if (rsArr != null && rsArr.isEmpty() == false) {
            int cnt = rsArr.size();
            // Starting at 0 means a session whose creation time is not after the epoch is never
            // chosen; when creation times tie, the earliest in the list wins because the
            // comparison is strict.
            long maxCreated = 0;
            for (int i = 0; i < cnt; i++) {
                ReceivingSession rs = (ReceivingSession) rsArr.get(i);
                if (rs.created.getTime() > maxCreated) {
                    maxCreated = rs.created.getTime();
                    lastReceivingSession = new ReceivingSession(rs.toXml());
                }
            }
            if (lastReceivingSession != null) {
                // Created only when a session was chosen, so a session without an item list leaves
                // an empty table rather than null.
                receivingCountsTable = new Hashtable();
                if (lastReceivingSession.itemList != null) {
                    cnt = lastReceivingSession.itemList.size();
                    for (int i = 0; i < cnt; i++) {
                        InventoryItem invItem = (InventoryItem) lastReceivingSession.itemList.get(i);
                        receivingCountsTable.put(invItem.code, invItem.count);
                    }
                }
            }
        }
    }

}
