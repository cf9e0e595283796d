/*
 * Serves one web request for editing the grid of choice key buttons on a choice group page. It
 * checks the password parameter, then acts on submitAction to render the editor, save edited
 * buttons, copy, rename or delete a page, add item buttons, check an item code, or return the
 * filtered item list. Button edits arrive as one string of brace-delimited key:value records,
 * which getChoiceBtnList and getChoiceBtns turn into ChoiceBtn objects; saveChoiceBtn converts
 * each one to a Choice and stores it through the core. Pages are built by filling data tags and
 * blocks of an HTML template read from the ZenveRelHtml directory plus path. loadChoiceKeys must
 * run before getChoiceBtnBlockHtml or getChoiceKeysHtml, because both read the choiceKeys and
 * choiceGroups fields it fills.
 */
package QuameNix.Handlers;

import MilaRa.Color;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;
import QuameNix.ItemChoiceGroupCompare;

import QuasaLix.Choice;
import QuasaLix.ChoiceGroup;
import QuasaLix.ChoicesPage;
import QuasaLix.Item;
import QuasaLix.ItemFiltered;
import QuasaLix.POSDataContainer;

import java.io.File;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Its state is filled during handle: choiceGroups and choiceKeys by loadChoiceKeys, filteredItems
 * and currentPageNumber from the request parameters.
 */
public class ChoiceKeys {
	ZenveRelWebServerNew webServer = null;
	ServerCore core = null;
	Socket socket = null;
	String path = "";
	Hashtable parameters = null;
	/**
	 * Maps each Choice id to its Choice for the selected group page only. It is rebuilt on every
	 * loadChoiceKeys call, and while it is null getChoiceBtnBlockHtml renders no buttons.
	 */
	Hashtable choiceKeys = null;
	POSDataContainer choiceGroups = null;
	/**
	 * Set only when the request carries a searchFilter parameter. While it is null or empty,
	 * getFilteredItemsHtml hides the item range and renders no item rows.
	 */
	POSDataContainer filteredItems = null;
	DecimalFormat priceFormat = new DecimalFormat("#0.00");
	DecimalFormat percentFormat = new DecimalFormat("#0.00");
	DecimalFormat numberFormat = new DecimalFormat("#,###");
	/**
	 * Zero-based page of the item list, 100 items per page. Page 0 covers items 1 to 100.
	 */
	int currentPageNumber = 0;
	/**
	 * The grid is 1-based. buttonMap is sized maxRow+1 by maxCol+1 so that indices 1..9 and 1..16
	 * fit, and index 0 is never used.
	 */
	static final int maxRow = 9;
	static final int maxCol = 16;
	
	/**
	 * Raw string values from one client button record. A field stays null when its key is missing
	 * from the record.
	 */
	private class ChoiceBtn {
		String id, row, col, width, height, name, text, textColor, image, noRepeat, cr, itemId, deleted, changed, type;
	}
	
	/**
	 * Only stores the request context. All work happens in handle.
	 */
	public ChoiceKeys (ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
		this.webServer = webServer;
		this.core = core;

		this.socket = socket;
		this.path = path;
		this.parameters = parameters;
	}
	
	/**
	 * Actions that reply with data or text return early. duplicatePage, deletePage,
	 * renameGroupName and any unrecognised action fall through to the full page render at the end.
	 */
	public void handle() {
		String choiceButtons, groupName, newGroupName, pageNumber, previousGroup, previousPageNumber, copyGroupName;
		String keyId;
		String htmlPage = "";
		String addItemId = "";
		 
		// The password is decrypted and checked before any other parameter is used. A failed check
		// sends the invalid-login page and stops.
		String encryptedPassword = (String) parameters.get("password");
		String password = webServer.decryptData(encryptedPassword);
		if (!webServer.validPassword(password)) {
			webServer.sendInvalidLoginPage(socket);
			return;
		}
		
		groupName = (String)parameters.get("choiceGroupName");
		if (groupName == null || groupName.isEmpty())
			groupName = "";
		
		// Defaults to page 1. A non-numeric value makes Integer.valueOf throw
		// NumberFormatException at its first use below.
		pageNumber = (String)parameters.get("choicePageNumber");
		if (pageNumber == null || pageNumber.isEmpty())
			pageNumber = "1";

		String currentPageNum = (String) parameters.get("currentPageNumber");
		if(currentPageNum != null)
			this.currentPageNumber = Integer.valueOf(currentPageNum);

		// "ALL" in any case becomes an empty filter. The filter is trimmed and passed with the
		// current time in milliseconds, and any earlier list is cleared first.
		String itemFilter = (String) parameters.get("searchFilter");
		if(itemFilter != null) {
			if (this.filteredItems != null)
				this.filteredItems.clear();
			if(itemFilter.equalsIgnoreCase("ALL"))
				itemFilter = "";

			this.filteredItems = core.getFilteredItems(itemFilter.trim(), new Date().getTime(), null);
		}

		String action = (String)parameters.get("submitAction");
		// No action means the first load of the editor for the given group and page.
		if (action == null || action.isEmpty()) {
			loadChoiceKeys(groupName, Integer.valueOf(pageNumber));
			htmlPage = getChoiceKeysHtml(groupName, Integer.valueOf(pageNumber));
			htmlPage = Utility.replaceDataTag(htmlPage, "Password", webServer.encryptData(password));
			htmlPage = Utility.replaceDataTag(htmlPage, "ErrorMessage", "");
			webServer.sendResponse(socket, htmlPage);
			return;
		}
		
		// Writes only the buttons the client marked as changed. The reply is the plain text
		// "Success", not a page.
		if(action.equalsIgnoreCase("save")) {
			saveChoiceKeys(groupName, Integer.valueOf(pageNumber));
			webServer.sendResponse(socket, "Success");
			return;
		}
		
		// Replies with an empty body. No stored data is changed for this action.
		if(action.equalsIgnoreCase("pageChange")) {
			previousGroup = (String)parameters.get("previousGroup");
			previousPageNumber = (String)parameters.get("previousPageNumber");
			webServer.sendResponse(socket, "");
			return;
		}
		
		// Copies the current page into copyGroupName, then renders the copy instead of the source
		// group.
		if(action.equalsIgnoreCase("duplicatePage")) {
			copyGroupName = (String)parameters.get("copyGroupName");
			core.insertChoiceGroupPage(Integer.valueOf(pageNumber), 1, groupName, copyGroupName);
			groupName = copyGroupName;
		}
		else {
			// The first parsed button is saved to page 1 of the new group name, which gives that
			// group a stored page. An empty button list makes get(0) throw
			// IndexOutOfBoundsException.
			if(action.equalsIgnoreCase("newGroupName")) {
				newGroupName = (String)parameters.get("newGroupName");
				choiceButtons = (String)parameters.get("choiceButtons");
				ArrayList choiceBtnList = getChoiceBtns(choiceButtons);
				ChoiceBtn newDummy = (ChoiceBtn) choiceBtnList.get(0);
				saveChoiceBtn(newDummy, newGroupName, 1);
				webServer.sendResponse(socket, "");
				return;
			}
			
			// After deleting, the editor renders with no group selected, at page 1.
			if(action.equalsIgnoreCase("deletePage")) {
				core.deleteChoiceGroupPage(Integer.valueOf(pageNumber), groupName);
				groupName = "";
				pageNumber = "1";
			}
			else {
				// The page is copied to the new name before the old page is deleted; doing it the
				// other way round would leave nothing to copy.
				if(action.equalsIgnoreCase("renameGroupName")) {
					newGroupName = (String)parameters.get("newGroupName");
					core.insertChoiceGroupPage(Integer.valueOf(pageNumber), 1, groupName, newGroupName);
					core.deleteChoiceGroupPage(Integer.valueOf(pageNumber), groupName);
					groupName = newGroupName;
				}
				else {
					// An explicit placement is used only when both row and column are non-empty.
					// Otherwise addNewChoiceKey looks for the first free slot.
					if(action.equalsIgnoreCase("addItemBtn")) {
						addItemId = (String)parameters.get("addItemId");
						String addItemRow = (String)parameters.get("addItemRow");
						String addItemCol = (String)parameters.get("addItemCol");
						boolean placed = false;
						int row = 1;
						int col = 1;
						if (addItemRow != null && !addItemRow.isEmpty() && addItemCol != null && !addItemCol.isEmpty()) {
							row = Integer.valueOf(addItemRow);
							col = Integer.valueOf(addItemCol);
							placed = true;
						}
						
						addNewChoiceKey(groupName, Integer.valueOf(pageNumber), addItemId, row, col, placed);
						// The template is read only so that its ChoiceBtnBlock can be filled. The
						// reply is the reloaded page's buttons, joined by commas and wrapped in
						// square brackets.
						htmlPage = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + this.path);
						loadChoiceKeys(groupName, Integer.valueOf(pageNumber));
						keyId = getChoiceBtnBlockHtml(htmlPage);
						webServer.sendResponse(socket, "[" + keyId + "]");
						return;
					}
					
					// Replies "Success" when the code resolves to an item, otherwise a readable
					// error message.
					if(action.equalsIgnoreCase("checkItemExists")) {
						String itemCode = (String)parameters.get("itemId");
						if (core.findItemByCode(itemCode) != null) {
							webServer.sendResponse(socket, "Success");
							return;
						}
						
						webServer.sendResponse(socket, "Item does not exist, please enter a valid Item code");
						return;
					}
					
					// Returns only the DivItemBlock fragment, filled with the current filtered
					// items page.
					if(action.equalsIgnoreCase("filterItems")) {
						String htmlContents = Utility.getDataBlock("DivItemBlock", webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + this.path));
						htmlPage = Utility.replaceBlock(htmlContents, "DivItemBlock", getFilteredItemsHtml(Utility.getDataBlockContents("DivItemBlock", htmlContents)));

						webServer.sendResponse(socket, htmlPage);
						return;
					}
				}
			}
		}
		
		// Reloads after the change so the rendered grid and group lists show the stored state.
		loadChoiceKeys(groupName, Integer.valueOf(pageNumber));
		htmlPage = getChoiceKeysHtml(groupName, Integer.valueOf(pageNumber));
		htmlPage = Utility.replaceDataTag(htmlPage, "Password", webServer.encryptData(password));
		htmlPage = Utility.replaceDataTag(htmlPage, "ErrorMessage", "");
		webServer.sendResponse(socket, htmlPage);
	}
	
	/**
	 * Matching on the group name here uses case-sensitive equals, while getChoiceKeysHtml
	 * highlights the selected group with equalsIgnoreCase.
	 */
	private void loadChoiceKeys(String groupName, int pageNumber) {
		this.choiceKeys = new Hashtable();
		// Groups with blank names are removed from the container the core returned. The loop runs
		// backwards so that removals do not shift entries it has still to visit.
		this.choiceGroups = this.core.getChoicesList();
		// remove all ChoiceGroups with no defined name
		if (this.choiceGroups != null) {
			for (int i = this.choiceGroups.size() - 1; i >= 0; i--) {
				ChoiceGroup group = (ChoiceGroup)this.choiceGroups.get(i);
				if (group.name.trim().isEmpty())
					this.choiceGroups.remove(group);
			}
		}
		// With no groups, choiceKeys stays an empty table and choiceGroups may remain null.
		if (this.choiceGroups == null || this.choiceGroups.isEmpty())
			return;
		Collections.sort(this.choiceGroups, new ItemChoiceGroupCompare());

		int numGroups = this.choiceGroups.size();
		for (int i = 0; i < numGroups; i++) {
			ChoiceGroup group = (ChoiceGroup)this.choiceGroups.get(i);
			if (group.name.equals(groupName)) {
				// pageNumber is 1-based: page 3 reads pages[2]. A number outside the array, or an
				// empty slot, adds no keys.
				if (pageNumber < 1 || pageNumber > group.pages.length)
					continue;
				ChoicesPage page = group.pages[pageNumber - 1];
				if (page == null) {
					continue;
				}
				int numChoiceKeys = page.choices.size();
				for (int ii = 0; ii < numChoiceKeys; ii++) {
					Choice choice = (Choice)page.choices.get(ii);
					this.choiceKeys.put(choice.id, choice);
				}
			}
		}
	}
	
	/**
	 * Builds the whole editor page. It expects loadChoiceKeys to have run for the same group and
	 * page.
	 */
	private String getChoiceKeysHtml(String groupName, int pageNumber) {
		String pageName;
		
		String pageRowHtml, templateRowHtml;
		String showPages = "true";
    	String htmlPage = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + this.path);
    	// With no group selected, the page navigation controls are hidden.
    	if (groupName.isEmpty()) {
    		htmlPage = Utility.replaceDataTag(htmlPage, "displayPrevPage", "display: none;");
    		htmlPage = Utility.replaceDataTag(htmlPage, "displayPageRange", "display: none;");
    		htmlPage = Utility.replaceDataTag(htmlPage, "displayNextPage", "display: none;");
    	}
		htmlPage = Utility.replaceDataTag(htmlPage, "choiceGroupName", groupName);
		htmlPage = Utility.replaceDataTag(htmlPage, "previousPageNumber", "" + pageNumber);
		htmlPage = Utility.replaceDataTag(htmlPage, "choicePageNumber", "" + pageNumber);
		
    	// Buttons are filled in before the page and template lists replace their blocks.
    	String choiceBtnHtml = getChoiceBtnBlockHtml(htmlPage);
		htmlPage = Utility.replaceBlock(htmlPage, "ChoiceBtnBlock", choiceBtnHtml);
		
		int pageRow = 1;
		int templateRow = 1;
		int selectedRow = 0;
		StringBuilder pageListHtml = new StringBuilder();
		StringBuilder templateListHtml = new StringBuilder();
		String pageRowHtmlDiv = Utility.getDataBlockContents("PagesBlock", htmlPage);
		String templateRowHtmlDiv = Utility.getDataBlockContents("TemplatesBlock", htmlPage);
		
		//CREATE NEW PAGE
		pageRowHtml = Utility.replaceDataTag(pageRowHtmlDiv, "bgColor", "#FFFFFF");
		pageRowHtml = Utility.replaceDataTag(pageRowHtml, "pageRowId", "pageRow0");
		pageRowHtml = Utility.replaceDataTag(pageRowHtml, "groupNameId", "groupName0");
		pageRowHtml = Utility.replaceDataTag(pageRowHtml, "groupName", "createNew");
		// Row 0 of each list is always the create-new entry, with a white background and a label
		// from core.getLiteral.
		pageName = "- " + this.core.getLiteral("Create New Choice Group") + " -";
		pageRowHtml = Utility.replaceDataTag(pageRowHtml, "pageName", pageName);
		pageListHtml.append(pageRowHtml);
		
		templateRowHtml = Utility.replaceDataTag(templateRowHtmlDiv, "bgColor", "#FFFFFF");
		templateRowHtml = Utility.replaceDataTag(templateRowHtml, "templateNameId", "templateName0");
		templateRowHtml = Utility.replaceDataTag(templateRowHtml, "templateName", "- " + this.core.getLiteral("Create New Template") + " -");
		templateListHtml.append(templateRowHtml);    	
    	//	END CREATE NEW PAGE

		if ((this.choiceGroups != null) && (!this.choiceGroups.isEmpty())) {
			int numGroups = this.choiceGroups.size();
			for (int i = 0; i < numGroups; i++) {
				ChoiceGroup group = (ChoiceGroup)this.choiceGroups.get(i);
	    		// The displayed name has double quotes turned into "&#34", while the raw name goes
	    		// into the groupName tag.
	    		pageName = group.name.replace("\"", "&#34");
	    		// detect pages vs Templates
	    		if(!pageName.startsWith("TML-")) {
		    		// Page
		    		if (groupName.equalsIgnoreCase(group.name)) {
		    			// selectedRow is the index within its own list, pages or templates.
		    			// showPages tells which list it belongs to: it is false when the selected
		    			// group is a template.
		    			pageRowHtml = Utility.replaceDataTag(pageRowHtmlDiv, "bgColor", "#8bc4f5");
		    			selectedRow = pageRow;
		    			showPages = "true";
		    		} else {
		    			// Rows are numbered from 1, so odd rows are #F2F2F2 and even rows are
		    			// white.
		    			if ((pageRow % 2) == 0)
		    				pageRowHtml = Utility.replaceDataTag(pageRowHtmlDiv, "bgColor", "#FFFFFF");
		    			else
		    				pageRowHtml = Utility.replaceDataTag(pageRowHtmlDiv, "bgColor", "#F2F2F2");
		    		}
		    		pageRowHtml = Utility.replaceDataTag(pageRowHtml, "pageRowId", "pageRow" + pageRow);
		    		pageRowHtml = Utility.replaceDataTag(pageRowHtml, "groupNameId", "groupName" + pageRow);
		    		pageRowHtml = Utility.replaceDataTag(pageRowHtml, "groupName", group.name);
		    		pageRowHtml = Utility.replaceDataTag(pageRowHtml, "pageName", pageName);
		    		pageListHtml.append(pageRowHtml);
		    		pageRow++;
	    		} else {
	    			// Template
		    		if (groupName.equalsIgnoreCase(group.name)) {
		    			templateRowHtml = Utility.replaceDataTag(templateRowHtmlDiv, "bgColor", "#8bc4f5");
		    			selectedRow = templateRow;
		    			showPages = "false";
		    		} else {
		    			if ((templateRow % 2) == 0)
		    				templateRowHtml = Utility.replaceDataTag(templateRowHtmlDiv, "bgColor", "#FFFFFF");
		    			else
		    				templateRowHtml = Utility.replaceDataTag(templateRowHtmlDiv, "bgColor", "#F2F2F2");
		    		}
		    		templateRowHtml = Utility.replaceDataTag(templateRowHtml, "templateNameId", "templateName" + templateRow);
		    		// substring(4) drops the four-character "TML-" prefix from template names for
		    		// display.
		    		templateRowHtml = Utility.replaceDataTag(templateRowHtml, "templateName", group.name.substring(4));
		    		templateListHtml.append(templateRowHtml);
		    		templateRow++;
	    		}

	    		// update the choice group pages list
    			if (groupName.equalsIgnoreCase(group.name)) {
    				// The previous-page control is hidden only on page 1.
    				if (pageNumber == 1) {
    					htmlPage = Utility.replaceDataTag(htmlPage, "displayPrevPage", "display: none;");
    				} else {
    					htmlPage = Utility.replaceDataTag(htmlPage, "displayPrevPage", "display: inline-block;");
    				}
    				int numPages = 0;
    				// Counts the non-null pages among the first 20 slots, not a run of consecutive
    				// pages. group.pages must have at least 20 entries, or this throws
    				// ArrayIndexOutOfBoundsException.
    				for (int ii = 0; ii < 20; ii++) {
    					ChoicesPage page = group.pages[ii];
    					if (page != null)
    						numPages++;
    				}
    				// With 3 stored pages, page 2 shows "Page 2 of 3" with next visible. Page 3
    				// still shows next, because 3 > 3 is false. Page 4 raises numPages to 4, hides
    				// next, and shows "Page 4 of 4".
    				if((pageNumber > numPages) || (pageNumber > 20)) {
    					++numPages;
    					htmlPage = Utility.replaceDataTag(htmlPage, "displayNextPage", "display: none;");
    				} else {
    					htmlPage = Utility.replaceDataTag(htmlPage, "displayNextPage", "display: inline-block;");
    				}
    				
       				htmlPage = Utility.replaceDataTag(htmlPage, "displayPageRange", "display: inline-block;");
    				htmlPage = Utility.replaceDataTag(htmlPage, "pageRange", this.core.getLiteral("Page") + " " + pageNumber + " " + this.core.getLiteral("of") + " " + numPages);
    			}
			}
		}

		// The item list is filled from the filteredItems state, so it is empty unless this request
		// carried a searchFilter.
		htmlPage = Utility.replaceBlock(htmlPage, "DivItemBlock", getFilteredItemsHtml(Utility.getDataBlockContents("DivItemBlock", htmlPage)));
		htmlPage = Utility.replaceBlock(htmlPage, "PagesBlock", pageListHtml.toString());
		htmlPage = Utility.replaceBlock(htmlPage, "TemplatesBlock", templateListHtml.toString());
		// selectedRow stays 0, the create-new row, when no group name matches.
		htmlPage = Utility.replaceDataTag(htmlPage, "selectedRow", "" + selectedRow);
		htmlPage = Utility.replaceDataTag(htmlPage, "showPages", "" + showPages);

		return htmlPage;
	}

	/**
	 * Emits one filled copy of the ChoiceBtnBlock template per key, separated by commas. Order
	 * follows the Hashtable enumeration, which is not defined.
	 */
	private String getChoiceBtnBlockHtml(String htmlPage) {
		Choice choice;
		String id;
		Item itemValue;
		StringBuilder choiceBtnBlockHtml = new StringBuilder();
		String btnHtmlDiv = Utility.getDataBlockContents("ChoiceBtnBlock", htmlPage);
		String btnHtml;
    	if (this.choiceKeys != null) {
    		Enumeration e = this.choiceKeys.elements();
    		int keyCount = 0;
    		while (e.hasMoreElements()) {
    			choice = (Choice)e.nextElement();
    			// A button must end inside the 16 columns: column 15 with width 2 gives 17 and is
    			// kept, while width 3 gives 18 and is skipped.
    			if ((choice.column + choice.wide) > (maxCol + 1))
    				continue;
    			// keyCount counts only emitted buttons, so commas fall only between buttons that
    			// were output, even after skips.
    			if (keyCount > 0)
    				choiceBtnBlockHtml.append(",");
    			btnHtml = btnHtmlDiv;
    			id = "" + choice.id;
    			btnHtml = Utility.replaceDataTag(btnHtml, "btnId", id);
    			btnHtml = Utility.replaceDataTag(btnHtml, "btnRow", "" + choice.row);
    			btnHtml = Utility.replaceDataTag(btnHtml, "btnCol", "" + choice.column);
    			btnHtml = Utility.replaceDataTag(btnHtml, "btnWidth", "" + choice.wide);
    			btnHtml = Utility.replaceDataTag(btnHtml, "btnHeight", "" + choice.high);
    			// The display name gets full escaping and line breaks from translateName, but the
    			// text gets only its double quotes escaped.
    			btnHtml = Utility.replaceDataTag(btnHtml, "btnName", translateName(choice.display));
    			if (choice.text != null && !choice.text.isEmpty())
    				btnHtml = Utility.replaceDataTag(btnHtml, "btnText", choice.text.replace("\"", "&#34"));
    			else
    				btnHtml = Utility.replaceDataTag(btnHtml, "btnText", "");
    			btnHtml = Utility.replaceDataTag(btnHtml, "btnTextColor", translateColor(choice.textColor));
    			btnHtml = Utility.replaceDataTag(btnHtml, "btnImage", getImageFileName(choice.imageName));
    			btnHtml = Utility.replaceDataTag(btnHtml, "btnNoRepeat", "" + choice.noRepeat);
    			btnHtml = Utility.replaceDataTag(btnHtml, "btnCR", "" + choice.cr);

				// An item code is sent back only if it still resolves to an item. Codes that don't
				// resolve come back empty.
				itemValue = (choice.itemCode != null && !choice.itemCode.isEmpty()) ? this.core.findItemByCode(choice.itemCode) : null;
    			if (itemValue != null)
    				btnHtml = Utility.replaceDataTag(btnHtml, "btnItemId", choice.itemCode);
    			else 
    				btnHtml = Utility.replaceDataTag(btnHtml, "btnItemId", "");
    			// Both flags start as false. saveChoiceKeys acts only on buttons whose changed
    			// flag comes back as true.
    			btnHtml = Utility.replaceDataTag(btnHtml, "btnDeleted", "false");
    			btnHtml = Utility.replaceDataTag(btnHtml, "btnChanged", "false");
    			keyCount++;
    			choiceBtnBlockHtml.append(btnHtml);
    		}
    	}
    	
    	return choiceBtnBlockHtml.toString();
	}

	/**
	 * Always returns an empty string. Buttons not marked as changed are left as stored, and
	 * changed buttons marked deleted are removed by their numeric id.
	 */
	private String saveChoiceKeys(String groupName, int pageNumber) {
		ArrayList choiceBtns = new ArrayList();
		
		String choiceButtons = (String) this.parameters.get("choiceButtons");
		if (choiceButtons != null)
			choiceBtns = getChoiceBtns(choiceButtons);

		if (choiceBtns == null || choiceBtns.isEmpty())
			return "";

		int numBtns = choiceBtns.size();
		for (int i = 0; i < numBtns; i++) {
			ChoiceBtn btn = (ChoiceBtn) choiceBtns.get(i);
			if (btn.changed.equalsIgnoreCase("true")) {
				if (btn.deleted.equalsIgnoreCase("true")) {
					this.core.deleteChoiceKey(Integer.valueOf(btn.id));
				} else {
					saveChoiceBtn(btn, groupName, pageNumber);
				}
			}
		}
		
		return "";
	}

	/**
	 * The record {"id":"5","row":"2"} loses its quotes, becoming id:5,row:2, and is split on
	 * commas, then on the first colon of each part. Keys match in any case and unknown keys are
	 * ignored. A value containing a comma is cut at that comma, while a colon inside a value is
	 * kept.
	 */
	private ArrayList getChoiceBtns(String choiceButtons) {
		ArrayList choiceBtns = new ArrayList();
		
		ArrayList stringReturns = getChoiceBtnList(choiceButtons);
		if (stringReturns == null)
			return choiceBtns;

		int numStrings = stringReturns.size();
		for (int i = 0; i < numStrings; i++) {
			ChoiceBtn btn = new ChoiceBtn();
			String btnString = (String)stringReturns.get(i);
			// remove all double quotes
			btnString = btnString.replaceAll("\"", "");
			String[] splitStrings = btnString.split(",");

			for (int j = 0; j < splitStrings.length; j++) {
				String[] subSplitString = splitStrings[j].split(":", 2);
				if (subSplitString.length > 1) {
					if (subSplitString[0].equalsIgnoreCase("id"))
						btn.id = subSplitString[1];
					else if (subSplitString[0].equalsIgnoreCase("row"))
						btn.row = subSplitString[1];
					else if (subSplitString[0].equalsIgnoreCase("col"))
						btn.col = subSplitString[1];
					else if (subSplitString[0].equalsIgnoreCase("width"))
						btn.width = subSplitString[1];
					else if (subSplitString[0].equalsIgnoreCase("height"))
						btn.height = subSplitString[1];
					else if (subSplitString[0].equalsIgnoreCase("name"))
						btn.name = subSplitString[1];
					else if (subSplitString[0].equalsIgnoreCase("text"))
						btn.text = subSplitString[1];
					else if (subSplitString[0].equalsIgnoreCase("textColor"))
						btn.textColor = subSplitString[1];
					else if (subSplitString[0].equalsIgnoreCase("image"))
						btn.image = subSplitString[1];
					else if (subSplitString[0].equalsIgnoreCase("noRepeat"))
						btn.noRepeat = subSplitString[1];
					else if (subSplitString[0].equalsIgnoreCase("cr"))
						btn.cr = subSplitString[1];
					else if (subSplitString[0].equalsIgnoreCase("itemId"))
						btn.itemId = subSplitString[1];
					else if (subSplitString[0].equalsIgnoreCase("deleted"))
						btn.deleted = subSplitString[1];
					else if (subSplitString[0].equalsIgnoreCase("changed"))
						btn.changed = subSplitString[1];
				}
			}
			choiceBtns.add(btn);
		}

		return choiceBtns;
	}

	/**
	 * Collects the text between each "{" and the next "}" after it: "{a}{b}" gives "a" and "b".
	 * Nested braces are not matched. The scan stops at the first "{" without a later "}", or when
	 * no "{" is left.
	 */
	private ArrayList getChoiceBtnList(String choiceButtons) {
		ArrayList stringList = new ArrayList();
		
		boolean done = false;
		int nextStart = 0;
		while(!done) {
			int beginPt = choiceButtons.indexOf("{", nextStart);
			int endPt = choiceButtons.indexOf("}", beginPt);
			// The next search for "{" starts at the closing brace just found, so records are read
			// left to right.
			nextStart = endPt;
			if ((endPt > beginPt) && (beginPt >= 0)) {
				String btnString = choiceButtons.substring(beginPt + 1, endPt);
				stringList.add(btnString);
			} else {
				done = true;
			}
		}
		
		return stringList;
	}

	/**
	 * Every numeric field must parse, and cr, noRepeat and textColor must be non-null. The button
	 * colour is always set to black, and lastChanged is stamped only when the core reports
	 * regional servers.
	 */
	private void saveChoiceBtn(ChoiceBtn choiceBtn, String groupName, int pageNumber) {
		Choice choice = new Choice();
		
		choice.cr = choiceBtn.cr.equalsIgnoreCase("true");
		choice.text = choiceBtn.text;
		choice.display = choiceBtn.name;
		choice.buttonColor = new Color(0, 0, 0);
		choice.textColor = Color.decode(choiceBtn.textColor);
		choice.column = Integer.valueOf(choiceBtn.col);
		choice.row = Integer.valueOf(choiceBtn.row);
		choice.high = Integer.valueOf(choiceBtn.height);
		choice.wide = Integer.valueOf(choiceBtn.width);
		choice.noRepeat = choiceBtn.noRepeat.equalsIgnoreCase("true");
		choice.imageName = choiceBtn.image;
		choice.itemCode = choiceBtn.itemId;
		choice.id = Integer.valueOf(choiceBtn.id);
		if(core.hasRegionalServers()) {
			choice.lastChanged = new Timestamp(System.currentTimeMillis());
		}
		this.core.updateChoiceKey(pageNumber, groupName, choice);
	}

    /**
     * Each channel becomes two upper-case hex digits. Red 255, green 128 and blue 0 give
     * "#FF8000".
     */
    private String translateColor(Color color) {
		String red = String.format("%02X", color.getRed());
		String green = String.format("%02X", color.getGreen());
		String blue = String.format("%02X", color.getBlue());
		String colorStr = "#" + red + green + blue;
	
		// return the hexadecimal code (style="background-color: #00ff00;")
		return colorStr;
	}
	
	/**
	 * Escapes the name for inline HTML use. A null name throws NullPointerException on the first
	 * replace.
	 */
	private String translateName(String name) {
		// change all apostrophes to &#39;
		name = name.replace("'", "&#39;");

		// change all double quotes to &#34;
		name = name.replace("\"", "&#34;");

		// change all new lines to html break element
		return name.replace("\n", "<br>");
	}

	/**
	 * Checks for the "Up.png" file of the image. For "posBtn05" it looks for images/posBtn05Up.png
	 * and returns "posBtn01" if that file is missing.
	 */
	private String getImageFileName(String imageName) {
		String imagePath = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + webServer.pathSeparator + "images" + webServer.pathSeparator + imageName + "Up.png";
		File file = new File(imagePath);
		if (file.exists())
			return imageName;
		
		// image not found, return a default
		return "posBtn01";
	}

	// place each item at the given row and column, or when no placement is given at the
	// first free slot, searching each column top to bottom in increasing column order
	private void addNewChoiceKey(String groupName, int pageNumber, String itemId, int currRow, int currCol, boolean placementSet) {
		ArrayList choiceBtns = new ArrayList();
		
		// Placement works on the client's current, possibly unsaved, button list. Each saved new
		// button is appended to it, so later items in the same request avoid slots already taken.
		String choiceButtons = (String) this.parameters.get("choiceButtons");
		if (choiceButtons != null)
			choiceBtns = getChoiceBtns(choiceButtons);

		// Several item codes can be given, separated by semicolons. Codes that resolve to no item
		// are skipped.
		String[] itemCodes = itemId.split(";");
		for (int idCount = 0; idCount < itemCodes.length; idCount++) {
    		Item item = this.core.findItemByCode(itemCodes[idCount]);
    		if (item == null)
    			continue;
    		
    		// A new button is 1 by 1, has id 0, and is marked as changed. Its text and item code
    		// are both the item code.
    		ChoiceBtn choiceBtn = new ChoiceBtn();
    		choiceBtn.id = "0";
    		choiceBtn.row = "" + currRow;
    		choiceBtn.col = "" + currCol;
    		choiceBtn.width = "1";
    		choiceBtn.height = "1";
    		choiceBtn.name = item.description;
    		choiceBtn.text = itemCodes[idCount];
    		choiceBtn.textColor = "0";
    		choiceBtn.image = "posBtn01";
    		choiceBtn.noRepeat = "false";
    		choiceBtn.cr = "true";
    		choiceBtn.itemId = itemCodes[idCount];
    		choiceBtn.deleted = "false";
    		choiceBtn.changed = "true";

    		// map of occupied slots, indexed [row][col]
    		int[][] buttonMap = new int[maxRow + 1][maxCol + 1];
    		// read in each of the existing choice buttons and set each array entry to show
    		// what the occupied slots are.
    		if (choiceBtns != null && !choiceBtns.isEmpty()) {
    			// A button at row 2, column 3 with width 2 and height 2 marks (2,3), (2,4), (3,3)
    			// and (3,4). Cells beyond maxRow or maxCol are not marked.
    			int numBtns = choiceBtns.size();
    			for (int i = 0; i < numBtns; i++) {
    				ChoiceBtn btn = (ChoiceBtn) choiceBtns.get(i);
    				// Every client button needs numeric row, col, width and height, or
    				// Integer.valueOf throws NumberFormatException.
    				int row = Integer.valueOf(btn.row);
    				int col = Integer.valueOf(btn.col);
    				markSlot(buttonMap, row, col);
    				// adjust width
    				int width = Integer.valueOf(btn.width);
    				int height = Integer.valueOf(btn.height);
    				if (width > 1) {
    					for (int j = 1; j < width && col + j <= maxCol; j++)
    						markSlot(buttonMap, row, col + j);
    				}
    				// adjust height
    				if (height > 1) {
    					for (int j = 1; j < height && row + j <= maxRow; j++)
    						for (int k = 0; k < width && col + k <= maxCol; k++)
    							markSlot(buttonMap, row + j, col + k);
    				}
    			}
    		}
    		// now search for the first available spot in the button map and place new button there
    		boolean placed = false;
    		// Searches column by column, top to bottom. If column 1 is full in rows 1 to 9, the
    		// new button goes to row 1, column 2.
    		if (!placementSet) {
	    		out: for (int col = 1; col <= maxCol; col++) {
	    			for (int row = 1; row <= maxRow; row++) {
	    				if (buttonMap[row][col] == 0) {
	    					choiceBtn.row = "" + row;
	    					choiceBtn.col = "" + col;
	    					placed = true;
	    					break out;
	    				}
	    			}
	    		}
    		} else {
    			// An explicit placement is used without an occupancy check, and every item in the
    			// list gets that same row and column.
    			placed = true;
    		}
    		if (placed) {
        		// now save the new button
    			saveChoiceBtn(choiceBtn, groupName, pageNumber);
        		// add the button to the choiceBtns list
        		choiceBtns.add(choiceBtn);
    		} else {
    			// A full grid stops the loop, so later item codes in the list are not added.
    			break;
    		}

		}
		
	}

	/**
	 * Out-of-range coordinates are ignored rather than throwing, so buttons lying partly or wholly
	 * outside the grid are only partly marked.
	 */
	private void markSlot(int[][] buttonMap, int row, int col) {
		if (row >= 0 && row < buttonMap.length && col >= 0 && col < buttonMap[row].length)
			buttonMap[row][col] = 1;
	}

	/**
	 * Takes the DivItemBlock contents and fills its ItemBlock with one row per item on the current
	 * page. It also sets the range text and the previous and next controls.
	 */
	private String getFilteredItemsHtml(String htmlPage){

		StringBuilder itemsHtmlList = new StringBuilder();
		String itemRowHtmlDiv = Utility.getDataBlockContents("ItemBlock", htmlPage);
		String itemRowHtml;
		// With no items, only the range is hidden. The previous and next tags are not filled in
		// this case.
		if (this.filteredItems == null || this.filteredItems.isEmpty()) {
			htmlPage = Utility.replaceDataTag(htmlPage, "displayItemRange", "display: none;");
		}else{

			int numberOfItems = this.filteredItems.size();
			ItemFiltered item;
			int itemCount = 0;
			int displayedCount = 0;
			int itemsPerPage = 100;
			// This is the 1-based number of the first item shown. Page 2 gives 201, so items 201
			// to 300 are shown with ids itemCode0 to itemCode99.
			int itemsToDisplay = this.currentPageNumber * itemsPerPage + 1;
			for(int i = 0; i < numberOfItems; i++){
				item = (ItemFiltered) this.filteredItems.get(i);
				itemCount++;
				// only items within the current page are shown
				if(itemCount >= itemsToDisplay && itemCount <= (itemsToDisplay + itemsPerPage - 1)){
					itemRowHtml = Utility.replaceDataTag(itemRowHtmlDiv, "itemCodeId", "itemCode" + (itemCount - itemsToDisplay));
					itemRowHtml = Utility.replaceDataTag(itemRowHtml, "itemListCode", item.itemId);
					itemRowHtml = Utility.replaceDataTag(itemRowHtml, "itemDescriptionId", "itemDescription" + (itemCount - itemsToDisplay));
					itemRowHtml = Utility.replaceDataTag(itemRowHtml, "itemDescription", item.description);
					itemsHtmlList.append(itemRowHtml);
					displayedCount++;
				}
				// Stops scanning once 100 rows have been emitted.
				if(displayedCount >= itemsPerPage) {
					break;
				}
			}
			htmlPage = Utility.replaceDataTag(htmlPage, "displayItemRange", "display: inline-block;");
			htmlPage = Utility.replaceDataTag(htmlPage, "minItemNumber", numberFormat.format(itemsToDisplay));
			// With 250 items on page 2, the range reads 201 to 250 of 250.
			htmlPage = Utility.replaceDataTag(htmlPage, "maxItemNumber", numberFormat.format(itemsToDisplay + displayedCount - 1));
			htmlPage = Utility.replaceDataTag(htmlPage, "totalItemNumber", numberFormat.format(numberOfItems));

			if (this.currentPageNumber == 0)
				htmlPage = Utility.replaceDataTag(htmlPage, "displayPreviousPage", "display: none;");
			else
				htmlPage = Utility.replaceDataTag(htmlPage, "displayPreviousPage", "display: inline-block;");

			// Next is shown only when items remain past this page. With 250 items on page 2, 250
			// <= 300, so it is hidden.
			if (numberOfItems <= itemsToDisplay + itemsPerPage - 1) {
				htmlPage = Utility.replaceDataTag(htmlPage, "displayNextPage", "display: none;");
			} else {
				htmlPage = Utility.replaceDataTag(htmlPage, "displayNextPage", "display: inline-block;");
			}
		}

		// The page number and filter are written into the page so the client can send them back on
		// the next request.
		htmlPage = Utility.replaceDataTag(htmlPage, "currentPageNumber", "" + this.currentPageNumber);
		htmlPage = Utility.replaceBlock(htmlPage, "ItemBlock", itemsHtmlList.toString());

		if(this.parameters.get("searchFilter") != null){
			String searchFilter = (String) this.parameters.get("searchFilter");
			htmlPage = Utility.replaceDataTag(htmlPage, "searchFilter", searchFilter);
		}else{
			htmlPage = Utility.replaceDataTag(htmlPage, "searchFilter", "");
		}

		return htmlPage;

	}

}
