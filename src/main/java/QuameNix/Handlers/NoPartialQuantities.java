/*
 * Maintains the list of items and item types that may not be sold in partial quantities, through
 * one web page. handle checks the password, loads the current list, then runs an add, add-type,
 * delete or filter action selected by submitAction. Add and delete change the loaded list in place
 * and save the whole list back through the core. The filter action returns only the item-search
 * part of the page, paged 100 items at a time. Every other request rebuilds the full page from one
 * template: the saved entries, the item types and the search block.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Item;
import QuasaLix.ItemFiltered;
import QuasaLix.ItemType;
import QuasaLix.NoPartialQuantity;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Hashtable;

public class NoPartialQuantities {
	ZenveRelWebServerNew webServer = null;
	ServerCore core = null;
	Socket socket = null;
	String path = "";
	Hashtable parameters = null;
	POSDataContainer filteredItems = null;
	POSDataContainer itemTypes = null;
	POSDataContainer noPartialItems = null;
	/**
	 * Groups thousands in the item range labels, e.g. 1234 is shown as "1,234".
	 */
	DecimalFormat numberFormat = new DecimalFormat("#,###");
	/**
	 * Zero-based page index for the item search; page n covers items n*100+1 to (n+1)*100.
	 */
	int currentPageNumber = 0;
	public NoPartialQuantities(ZenveRelWebServerNew webServer,ServerCore core,Socket socket,String path,Hashtable parameters){
		this.webServer = webServer;
		this.core = core;
		this.socket = socket;
		this.path = path;
		this.parameters = parameters;
	}

 	public void handle(){
 		String html = "";
 		String errorMessage = "";
 		String password = (String)parameters.get("password");
		password = webServer.decryptData(password);
		if(webServer.validPassword(password)){	
			// Loaded before any action runs, so add and delete work on the list currently saved.
			noPartialItems = core.getNoPartialQuantityItems();
			String submitAction = (String)parameters.get("submitAction");
			if(submitAction != null){
				if(submitAction.equalsIgnoreCase("addItem")){
					errorMessage = addItem(parameters);
				}else if(submitAction.equalsIgnoreCase("addItemType")){
					errorMessage = addItemType(parameters);
				}else if(submitAction.equalsIgnoreCase("deleteItem")){
					errorMessage = deleteItem(parameters);
				}else if(submitAction.equalsIgnoreCase("filterItems")){
					String current_page_no = (String)parameters.get("currentPageNumber");
					if(current_page_no != null){
						// Integer.valueOf throws NumberFormatException on a value that is not a
						// whole number.
						currentPageNumber = Integer.valueOf(current_page_no);
					}
					String searchFilter = (String)parameters.get("searchFilter");
					filteredItems = new POSDataContainer();
					// A missing filter or "ALL" (any case) becomes an empty filter, which is
					// passed to the description search matching anywhere in the text.
					if(searchFilter == null || searchFilter.equalsIgnoreCase("ALL")){
						searchFilter = "";
					}
					filteredItems = core.getFilteredItemsByField(searchFilter.trim(),"Description","anywhere",false);
					String mainHtml = webServer.getHtml(webServer.userDir+webServer.pathSeparator+"ZenveRelHtml"+path);
					// Only the DivItemBlock part of the template is sent back, and the method
					// returns before any password or error tags are filled.
					html = Utility.getDataBlock("DivItemBlock",mainHtml);
					html = Utility.replaceBlock(html,"DivItemBlock",getFilteredItemsHtml(Utility.getDataBlockContents("DivItemBlock",html)));
					webServer.sendResponse(socket, html);
					return;
				}
			}
			if(errorMessage.isEmpty()){
				itemTypes = core.getAllItemTypes();
				if(itemTypes != null){
					// Walking from the end means a removal only shifts entries that have already
					// been visited, so no item type is skipped. Types that are blank after
					// trimming are dropped.
					for(int i=itemTypes.size()-1;i>=0;i--){
						ItemType it = (ItemType)itemTypes.get(i);
						if(it.itemType.trim().isEmpty()){
							itemTypes.remove(it);
						}
					}
				}
				// Reloaded after an action so the page shows the saved state.
				noPartialItems = core.getNoPartialQuantityItems();

			}
			html = getNoPartialQuantitiesHtml();
			html = Utility.replaceDataTag(html,"Password",webServer.encryptData(password));
			html = Utility.replaceDataTag(html,"ErrorMessage",errorMessage);
			webServer.sendResponse(socket, html);
		}else{
			webServer.sendInvalidLoginPage(socket);
		}
 	}
  	/**
  	 * Builds the full page: one row per saved entry, one option per item type, then the search
  	 * block. When filteredItems is null the range display is hidden and the item list stays empty.
  	 */
  	private String getNoPartialQuantitiesHtml(){
 		String html = "";
 		StringBuilder noPartialBuilder = new StringBuilder();
		String masterHtml = webServer.getHtml(webServer.userDir+webServer.pathSeparator+"ZenveRelHtml"+path);
		String noPartialHtml = Utility.getDataBlockContents("NoPartialQuantitiesBlock",masterHtml);

 		if((noPartialItems != null) && (!noPartialItems.isEmpty())){
			int maxRow = noPartialItems.size();
			for(int i=0;i<maxRow;i++){
				NoPartialQuantity nqi = (NoPartialQuantity)noPartialItems.get(i);
				if(nqi != null){
					// Row ids use the list index, so a null entry leaves a gap in the numbering.
					String temp = Utility.replaceDataTag(noPartialHtml,"itemCodeId","itemCode"+i);
					temp = Utility.replaceDataTag(temp,"itemDescId","itemDesc"+i);
					// An entry holds either an item code or an item type. An item code shows its
					// description, or an empty one when the item no longer exists. An item type is
					// escaped and labelled with the translated "(Item Type)".
					if(!nqi.itemId.isEmpty()){
						temp = Utility.replaceDataTag(temp,"itemCode",nqi.itemId);
						Item item = core.findItemByCode(nqi.itemId);
						if(item != null){
							temp = Utility.replaceDataTag(temp,"itemDesc",item.description);
						}else{
							temp = Utility.replaceDataTag(temp,"itemDesc","");							
						}
					}else{
						if(!nqi.itemType.isEmpty()){
							temp = Utility.replaceDataTag(temp,"itemCode",escapeHtml(nqi.itemType));
							temp = Utility.replaceDataTag(temp,"itemDesc",core.getLiteral("(Item Type)"));						
						}
					}
					noPartialBuilder.append(temp);
				}
			}
 		}	
 		StringBuilder itemTypeBuilder = new StringBuilder();
 		String itemTypeHtml = Utility.getDataBlockContents("ItemTypeBlock",masterHtml);
 		if((itemTypes != null) && (!itemTypes.isEmpty())){
			int maxRow = itemTypes.size();
			for(int i=0;i<maxRow;i++){
				ItemType it = (ItemType)itemTypes.get(i);
				String temp = Utility.replaceDataTag(itemTypeHtml,"itemTypeId","itemType"+i);
				temp = Utility.replaceDataTag(temp,"itemType",it.itemType);
				itemTypeBuilder.append(temp);
			}
 		}
 		html = Utility.replaceBlock(masterHtml,"NoPartialQuantitiesBlock",noPartialBuilder.toString());
 		html = Utility.replaceBlock(html,"ItemTypeBlock",itemTypeBuilder.toString());
 		html = Utility.replaceBlock(html,"DivItemBlock",getFilteredItemsHtml(Utility.getDataBlockContents("DivItemBlock",html)));
 		return html;
  	}
 	/**
 	 * Adds the selected item by its stored code with an empty type. Nothing is added when the
 	 * parameter is missing or no item has that code.
 	 */
 	private String addItem(Hashtable parameters){
		String errorMessage = "";
		String itemId = (String)parameters.get("itemSelected");
		if(itemId != null){
			Item item = core.findItemByCode(itemId);
			if(item != null){
				NoPartialQuantity nqi = new NoPartialQuantity(item.code,"");
				// A change time is stamped only when the core reports regional servers.
				if(core.hasRegionalServers()){
					nqi.lastChanged = new java.sql.Timestamp(System.currentTimeMillis());
				}
				this.noPartialItems.add(nqi);
				core.saveNoPartialQuantityItems(this.noPartialItems, true);
			}
		}
 		return errorMessage;
 	}
 	private String addItemType(Hashtable parameters){
		String errorMessage = "";
		String itemType = (String)parameters.get("itemTypeSelected");
		if(itemType != null){
				// The type is added as given, with no check that it exists and no check for
				// duplicates.
				NoPartialQuantity nqi = new NoPartialQuantity("",itemType);
				if(core.hasRegionalServers()){
					nqi.lastChanged = new java.sql.Timestamp(System.currentTimeMillis());
				}
				this.noPartialItems.add(nqi);
				core.saveNoPartialQuantityItems(this.noPartialItems, true);
		}
 		return errorMessage;
 	}
 	private String deleteItem(Hashtable parameters){
 		String errorMessage = "";
 		String id = (String)parameters.get("selectedId");
 		if((id != null) && (this.noPartialItems != null)){
			NoPartialQuantity searchingFor = null;
	 		int maxRow = this.noPartialItems.size();
			for(int i=0;i<maxRow;i++){
				NoPartialQuantity nqi = (NoPartialQuantity)this.noPartialItems.get(i);
				// The id is compared with both the item code and the item type, ignoring case.
				// Only the first match is removed.
				if(nqi.itemId.equalsIgnoreCase(id) || nqi.itemType.equalsIgnoreCase(id)){
					searchingFor = nqi;
					break;
				}
			}
			if(searchingFor != null){
				this.noPartialItems.remove(searchingFor);
				core.saveNoPartialQuantityItems(this.noPartialItems, true);
			}
 		}
 		return errorMessage;
 	}
	/**
	 * Fills the item-search block for the current page. Example: page 2 of 250 items shows items
	 * 201 to 250 of 250, with Previous shown and Next hidden because 250 <= 300. A page past the
	 * end gives no rows, and the range shows its upper bound as one less than its lower bound.
	 */
	private String getFilteredItemsHtml(String html){
		StringBuilder filteredItemHtmlBuilder = new StringBuilder();
		String itemBlock = Utility.getDataBlockContents("ItemBlock",html);
		
		if((filteredItems != null) && (!filteredItems.isEmpty())){
			int minItemNumber = (currentPageNumber*100) + 1;
			int maxItemNumber = ((currentPageNumber+1)*100);
			int maxItem = filteredItems.size();
			int itemNo = 0;
			int startItemNumber = minItemNumber;
			int noOfRows = 0;
			for(int i=0;i<maxItem;i++){
				itemNo = itemNo + 1;
				if((itemNo >= minItemNumber) && (itemNo <= maxItemNumber)){
					ItemFiltered item = (ItemFiltered)filteredItems.get(i);
					String itemHTML = Utility.replaceDataTag(itemBlock,"itemId","item"+noOfRows);
					itemHTML = Utility.replaceDataTag(itemHTML,"item",item.itemId);
					itemHTML = Utility.replaceDataTag(itemHTML,"itemDescriptionId","itemDescription"+noOfRows);
					itemHTML = Utility.replaceDataTag(itemHTML,"itemDescription",item.description);
					noOfRows = noOfRows + 1;					
					filteredItemHtmlBuilder.append(itemHTML);
				}
				// Stops once 100 rows are built; the loop still walks and counts the items before
				// the page starts.
				if(noOfRows >= 100){
					break;
				}
			}
			String firstPage = Utility.replaceDataTag(html,"displayItemRange","display: inline-block;");
			firstPage = Utility.replaceDataTag(firstPage,"minItemNumber",numberFormat.format(startItemNumber));
			firstPage = Utility.replaceDataTag(firstPage,"maxItemNumber",numberFormat.format(startItemNumber+noOfRows-1));
			firstPage = Utility.replaceDataTag(firstPage,"totalItemNumber",numberFormat.format(maxItem));
			if(currentPageNumber == 0){
				firstPage = Utility.replaceDataTag(firstPage,"displayPreviousPage","display: none;");
			}else{
				firstPage = Utility.replaceDataTag(firstPage,"displayPreviousPage","display: inline-block;");
			}
			if(maxItem <= maxItemNumber){
				firstPage = Utility.replaceDataTag(firstPage,"displayNextPage","display: none;");			
			}else{
				firstPage = Utility.replaceDataTag(firstPage,"displayNextPage","display: inline-block;");			
			}
			html = firstPage;
		}else{
			html = Utility.replaceDataTag(html,"displayItemRange","display: none;");
		}
		html = Utility.replaceDataTag(html,"currentPageNumber",""+currentPageNumber);		
		html = Utility.replaceBlock(html,"ItemBlock",filteredItemHtmlBuilder.toString());
		// The search text is echoed back escaped, so characters such as < or " in it cannot alter
		// the page markup.
		String searchFilterValue = (String)parameters.get("searchFilter");
		if(searchFilterValue != null){
			html = Utility.replaceDataTag(html,"searchFilter",escapeHtml(searchFilterValue));
		}else{
			html = Utility.replaceDataTag(html,"searchFilter","");
		}		
		return html;
	}
	/**
	 * Replaces the five HTML-special characters with entities, e.g. a<b becomes a&lt;b. The value
	 * must not be null.
	 */
	private static String escapeHtml(String value){
		StringBuilder escaped = new StringBuilder(value.length());
		for(int i=0;i<value.length();i++){
			char c = value.charAt(i);
			switch(c){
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
}
