/*
 * Serves a password-protected web page for recording received items into a receiving session tied
 * to a vendor and exporting it to accounting. handle validates the decrypted password and takes
 * the first session from core.getReceivingSessions(false, true, false). It then handles
 * sendToInventory, scanItemId or submitAction, in that order. Except for filterItems, which sends
 * back only the item-list block, it renders the page through getInventoryReceivingHtml and
 * getFilteredItemsHtml. Saving the first count when there is no session creates both a new vendor
 * and a new session. The errorMessage, showScreen and currentPageNumber fields carry values from
 * handle into the page builders.
 */
package QuameNix.Handlers;

import QuasaRen.InventoryItem;
import QuasaRen.ReceivingSession;
import QuasaRen.Vendor;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Item;
import QuasaLix.ItemFiltered;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class InventoryReceiving {
	ZenveRelWebServerNew webServer = null;
	ServerCore core = null;
	Socket socket = null;
	String path = "";
	Hashtable parameters = null;
	/**
	 * Empty unless a step fails; it ends up in the ErrorMessage tag.
	 */
	String errorMessage = "";
	/**
	 * Chooses the screen: ScanItems by default, ItemCount after a scan, ReviewReceipt after any
	 * submitAction, and ScanItems again when the scanned code is unknown.
	 */
	String showScreen = "ScanItems";
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
	DecimalFormat numberFormat = new DecimalFormat("#,###");
	/**
	 * Zero-based results page, replaced only when the request sends currentPageNumber.
	 */
	int currentPageNumber = 0;



	public InventoryReceiving(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
		this.webServer = webServer;
		this.core = core;
		this.socket = socket;
		this.path = path;
		this.parameters = parameters;
	}

	public void handle() {
		String password = (String) parameters.get("password");
		// The password is decrypted for validation and encrypted again into the page so the next
		// request can return it.
		password = webServer.decryptData(password);
		if(!(webServer.validPassword(password))) {
			webServer.sendInvalidLoginPage(socket);
			return;
		}

		ReceivingSession receivingSession = null;
		// Only the first session in the container is worked on; with none, receivingSession stays
		// null until a count is saved.
		POSDataContainer data = core.getReceivingSessions(false, true, false);
		if(data != null && !data.isEmpty()) {
			receivingSession = (ReceivingSession) data.get(0);
		}

		String action = (String) parameters.get("sendToInventory");
		String processAction = (String) parameters.get("submitAction");
		String itemId = (String) parameters.get("scanItemId");
		if(action != null && !action.isEmpty()) {
			if(receivingSession != null && receivingSession.itemList != null && !receivingSession.itemList.isEmpty()) {
				// The export call receives the whole container fetched above, and only a
				// case-insensitive OK Status marks the first session sent and saves it; otherwise
				// the error names that session's vendor.
				if(Utility.getElement("Status", core.exportItemReceivingRequest(data)).compareToIgnoreCase("OK") == 0) {
					receivingSession.setSentToAccounting();
					core.updateReceivingSession(receivingSession);
				}
				else { errorMessage = core.getLiteral("Error Exporting Received Items for ") + receivingSession.vendor.name; }
			}
			else {
				errorMessage = core.getLiteral("No Adjustment Items to send to Inventory");
			}
		}
		else if(itemId != null && !itemId.isEmpty()) {
			// Only the screen changes here; the scanned code is looked up while the page is built.
			showScreen = "ItemCount";
		}
		else if(processAction != null && !processAction.isEmpty()) {
			showScreen = "ReviewReceipt";
			if(processAction.equalsIgnoreCase("saveItemCount")) {
				String count = (String) parameters.get("itemCount");
				// An empty or missing count changes nothing but still shows the review screen.
				if(count != null && !count.isEmpty()) {
					// The session is created before the lookup whenever a count arrives and none
					// exists, so a vendor and session are saved even before the first entry is
					// added.
					if(receivingSession == null) { receivingSession = createNewSession(password); }
					String countItemId = (String) parameters.get("itemCountId");
					// Lookup ignores case, so differently cased codes add to the same entry.
					InventoryItem item = getSessionInventoryItem(receivingSession, countItemId);
					if(item == null) {
						item = new InventoryItem();
						receivingSession.itemList.add(item);
					}
					Item currentItem = core.findItemByCode(countItemId);
					if(currentItem != null) {
						item.item = currentItem;
					}
					item.code = countItemId;
					// The count is parsed with Double.valueOf and added to the running total, so
					// saving 5 and then 3 gives 8.
					item.count += Double.valueOf(count);
					// The whole session is saved after every count.
					core.updateReceivingSession(receivingSession);
				}
			}
			else if(processAction.equalsIgnoreCase("deleteItem")) {
				String deleteItemId = (String) parameters.get("deleteItemId");
				if(deleteItemId != null) {
					InventoryItem item = getSessionInventoryItem(receivingSession, deleteItemId);
					if(item != null) {
						// The entry is flagged and taken out of the list, and emptying the list
						// marks the session closed before it is saved.
						item.removed = true;
						receivingSession.itemList.remove(item);
						if(receivingSession.itemList.isEmpty()) { receivingSession.closed = true; }
						core.updateReceivingSession(receivingSession);
					}
				}
			}
			else if(processAction.equalsIgnoreCase("filterItems")) {
				// Only the DivItemBlock section of the template is filled and sent, and the method
				// returns before the Password, ErrorMessage and showScreen tags are filled.
				String translatedHtml = Utility.getDataBlock("DivItemBlock", webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path));
				String itemBlockString = Utility.getDataBlockContents("DivItemBlock", translatedHtml);
				translatedHtml = Utility.replaceBlock(translatedHtml, "DivItemBlock", getFilteredItemsHtml(receivingSession, itemBlockString));
				webServer.sendResponse(socket, translatedHtml);
				return;
			}
		}

		// build the web page
		String translatedHtml = getInventoryReceivingHtml(receivingSession, itemId);
		// Filled after the page is built, since building it sets errorMessage and showScreen when
		// a scanned code is unknown.
		translatedHtml = Utility.replaceDataTag(translatedHtml, "Password", webServer.encryptData(password));
		translatedHtml = Utility.replaceDataTag(translatedHtml, "ErrorMessage", errorMessage);
		translatedHtml = Utility.replaceDataTag(translatedHtml, "showScreen", showScreen);

		webServer.sendResponse(socket, translatedHtml);
	}

	/**
	 * Fills the item-list block, the count fields for a scanned code and one review row per
	 * session entry.
	 */
	private String getInventoryReceivingHtml(ReceivingSession receivingSession, String currentItemId) {
		String webPage = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);

		String itemBlockString = Utility.getDataBlockContents("DivItemBlock", webPage);
		itemBlockString = getFilteredItemsHtml(receivingSession, itemBlockString);
		webPage = Utility.replaceBlock(webPage, "DivItemBlock", itemBlockString);

		if(currentItemId != null && !currentItemId.isEmpty()) {
			Item item = core.findItemByCode(currentItemId);
			// An unknown code returns the user to ScanItems with an error and leaves the count
			// fields unfilled.
			if(item == null) {
				errorMessage = core.getLiteral("Item Not Found");
				showScreen = "ScanItems";
			}
			else {
				webPage = Utility.replaceDataTag(webPage, "itemCountId", escapeHtml(currentItemId));
				webPage = Utility.replaceDataTag(webPage, "itemCountDesc", escapeHtml(item.description));
				webPage = Utility.replaceDataTag(webPage, "itemCountOnHand", "" + item.onHand);
				// The session total shows the entry's count, or 0 when the code has not been
				// received in this session yet.
				InventoryItem inventoryItem = getSessionInventoryItem(receivingSession, currentItemId);
				if(inventoryItem != null) {
					webPage = Utility.replaceDataTag(webPage, "itemCountSessionTotal", "" + inventoryItem.count);
				}
				else { webPage = Utility.replaceDataTag(webPage, "itemCountSessionTotal", "0"); }
			}
		}

		// Add All Items to the Receiving Report
		StringBuilder formatedReviewItems = new StringBuilder();
		String reviewItems = "";
		// With no session or an empty list, the review block becomes an empty string.
		if(receivingSession != null && receivingSession.itemList != null && !receivingSession.itemList.isEmpty()) {
			reviewItems = Utility.getDataBlockContents("ReviewItemBlock", webPage);
			int size = receivingSession.itemList.size();
			for(int i = 0; i < size; i++) {
				InventoryItem item = (InventoryItem) receivingSession.itemList.get(i);

				String itemString = reviewItems;
				// Set elements in item string
				itemString = Utility.replaceDataTag(itemString, "reviewItemId", "reviewItem" + i);
				itemString = Utility.replaceDataTag(itemString, "reviewItem", escapeHtml(item.code));
				itemString = Utility.replaceDataTag(itemString, "reviewOnHandId", "reviewOnHand" + i);
				// An entry without a catalog link shows a blank on-hand value and description.
				itemString = Utility.replaceDataTag(itemString, "reviewOnHand", "" + (item.item != null ? item.item.onHand : ""));
				itemString = Utility.replaceDataTag(itemString, "reviewDescId", "reviewDesc" + i);
				itemString = Utility.replaceDataTag(itemString, "reviewDesc", item.item != null ? escapeHtml(item.item.description) : "");
				itemString = Utility.replaceDataTag(itemString, "reviewCountId", "reviewCount" + i);
				itemString = Utility.replaceDataTag(itemString, "reviewCount", "" + item.count);

				formatedReviewItems.append(itemString);
			}
		}
		webPage = Utility.replaceBlock(webPage, "ReviewItemBlock", formatedReviewItems.toString());

		return webPage;
	}


	/**
	 * Builds a vendor and a session that refers to it; the vendor is saved through saveAllVendors
	 * before the session is saved with an empty item list.
	 */
	private ReceivingSession createNewSession(String password) {
		Date now = new Date();
		// Create the new vendor
		Vendor vendor = new Vendor();
		// The code and name use the 24-hour field HH, so 01:05:09 and 13:05:09 on the same day
		// give different values.
		vendor.code = "Vendor_" + dateFormat.format(now);
		vendor.name = "Vendor_" + dateFormat.format(now);
		POSDataContainer vendorData = new POSDataContainer();
		vendorData.add(vendor);
		core.saveAllVendors(vendorData);

		// Create the receiving session
		ReceivingSession session = new ReceivingSession();
		session.vendor = vendor;
		// The session user is the id of the management user that getWebManagementUser returns for
		// the decrypted password.
		session.user = webServer.getWebManagementUser(password).id;
		session.itemList = new Vector<>();
		core.updateReceivingSession(session);
		return session;
	}

	/**
	 * Case-insensitive linear search that returns the first matching entry, or null for a null or
	 * empty session list or no match.
	 */
	private InventoryItem getSessionInventoryItem(ReceivingSession receivingSession, String itemId) {
		if(receivingSession != null && receivingSession.itemList != null && !receivingSession.itemList.isEmpty()) {
			int size = receivingSession.itemList.size();
			for(int i = 0; i < size; i++) {
				InventoryItem item = (InventoryItem) receivingSession.itemList.get(i);
				if(item.code.equalsIgnoreCase(itemId)) { return item; }
			}
		}
		return null;
	}

	/**
	 * Fills the ItemBlock template inside the given DivItemBlock HTML with up to 100 search
	 * results for the current page, plus the range and paging tags.
	 */
	private String getFilteredItemsHtml(ReceivingSession receivingSession, String filteredItemHtml) {
		POSDataContainer data = new POSDataContainer();

		String pageNumberString = (String) parameters.get("currentPageNumber");
		if(pageNumberString != null) { currentPageNumber = Integer.valueOf(pageNumberString); }

		String searchFilter = (String) parameters.get("searchFilter");
		// With no searchFilter parameter no search runs and the list stays empty; ALL in any case
		// becomes an empty filter before trimming.
		if(searchFilter != null) {
			if(searchFilter.equalsIgnoreCase("ALL")) { searchFilter = ""; }
			data.clear();
			data = core.getFilteredItems(searchFilter.trim(), new Date().getTime(), null);
		}

		StringBuilder formatedItems = new StringBuilder();
		String itemString = Utility.getDataBlockContents("ItemBlock", filteredItemHtml);
		if(data != null && !data.isEmpty()) {
			// Calculate the range
			int firstNumber = (currentPageNumber * 100) + 1;
			int lastNumber = ((currentPageNumber + 1) * 100);

			// Loop through the items and format to the HTML template
			int count = 0;
			int displayIndex = 0;
			int size = data.size();
			for(int index = 0; index < size; index++) {
				count++;
				// count is the 1-based position of each result; rows outside the window are
				// skipped.
				if(count < firstNumber || count > lastNumber) {
					if(displayIndex >= 100) { break; }
					continue;
				}

				ItemFiltered item = (ItemFiltered) data.get(index);
				String foundItem = itemString;
				// displayIndex restarts at 0 per page, so row ids are item0 to item99 on any page.
				foundItem = Utility.replaceDataTag(foundItem, "itemId", "item" + displayIndex);
				foundItem = Utility.replaceDataTag(foundItem, "item", escapeHtml(item.itemId));
				foundItem = Utility.replaceDataTag(foundItem, "itemDescriptionId", "itemDescription" + displayIndex);
				foundItem = Utility.replaceDataTag(foundItem, "itemDescription", escapeHtml(item.description));
				foundItem = Utility.replaceDataTag(foundItem, "itemOnHandId", "itemOnHand" + displayIndex);
				foundItem = Utility.replaceDataTag(foundItem, "itemOnHand", "" + item.onHand);
				foundItem = Utility.replaceDataTag(foundItem, "itemSessionTotalId", "itemSessionTotal" + displayIndex);
				InventoryItem inventoryItem = getSessionInventoryItem(receivingSession, item.itemId);
				if(inventoryItem != null) {
					foundItem = Utility.replaceDataTag(foundItem, "itemSessionTotal", "" + inventoryItem.count);
				}
				else { foundItem = Utility.replaceDataTag(foundItem, "itemSessionTotal", "0"); }

				formatedItems.append(foundItem);
				displayIndex++;
				if(displayIndex >= 100) { break; }
			}
			String itemNumberHtml = Utility.replaceDataTag(filteredItemHtml, "displayItemRange", "display: inline-block;");
			itemNumberHtml = Utility.replaceDataTag(itemNumberHtml, "minItemNumber", numberFormat.format(firstNumber));
			// Shows the last position rendered: 120 results on page 1 give firstNumber 101 and
			// displayIndex 20, so the range reads 101 to 120 of 120.
			itemNumberHtml = Utility.replaceDataTag(itemNumberHtml, "maxItemNumber", numberFormat.format(firstNumber + displayIndex - 1));
			itemNumberHtml = Utility.replaceDataTag(itemNumberHtml, "totalItemNumber", numberFormat.format(size));

			// Check for First and Last Page
			if(currentPageNumber == 0) {
				itemNumberHtml = Utility.replaceDataTag(itemNumberHtml, "displayPreviousPage", "display: none;");
			}
			else { itemNumberHtml = Utility.replaceDataTag(itemNumberHtml, "displayPreviousPage", "display: inline-block;"); }

			if(size <= lastNumber) {
				itemNumberHtml = Utility.replaceDataTag(itemNumberHtml, "displayNextPage", "display: none;");
			}
			else { itemNumberHtml = Utility.replaceDataTag(itemNumberHtml, "displayNextPage",  "display: inline-block;"); }

			filteredItemHtml = itemNumberHtml;
		}
		else {
			filteredItemHtml = Utility.replaceDataTag(filteredItemHtml, "displayItemRange", "display: none;");
		}
		// The page number and escaped filter are written back so the next request pages through
		// the same search.
		filteredItemHtml = Utility.replaceDataTag(filteredItemHtml, "currentPageNumber", currentPageNumber + "");
		filteredItemHtml = Utility.replaceBlock(filteredItemHtml, "ItemBlock", formatedItems.toString());
		if(searchFilter != null) { return Utility.replaceDataTag(filteredItemHtml, "searchFilter", escapeHtml(searchFilter)); }
		else { return Utility.replaceDataTag(filteredItemHtml, "searchFilter", ""); }
	}

	/**
	 * Turns & < > " ' into their HTML entities, so "<b>" becomes "&lt;b&gt;"; a null value is
	 * returned as null.
	 */
	private static String escapeHtml(String value) {
		if(value == null) { return null; }
		StringBuilder escaped = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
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
}
