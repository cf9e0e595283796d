/*
 * Serves the discount list page. After checking the decrypted password, it loads every sale price,
 * optionally deletes one chosen by id, and renders the remaining prices into the page template.
 * Deletion edits the same container that is then rendered, so removed rows are gone from the
 * response without reloading from the core. Quantity prices are treated as a set per item or
 * group: deleting one also deletes the others in its set, and the list shows only the first of
 * each set.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Item;
import QuasaLix.POSDataContainer;
import QuasaLix.SalePrice;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;

public class DiscountList {
	public static final String DISCOUNT_LIST_PAGE = "discount_list.html";

	ZenveRelWebServerNew webServer;
	ServerCore core;
	Socket socket;
	Hashtable parameters;
	String path;

	public DiscountList(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
		super();
		this.webServer = webServer;
		this.core = core;
		this.socket = socket;
		this.path = path;
		this.parameters = parameters;
	}

	public void handle() {

		// The password arrives encrypted. It is decrypted for the check and encrypted again into
		// the page's Password tag below.
		String password = (String)parameters.get("password");
		// decrypt password
		password = webServer.decryptData(password);

		// Reject server connection with invalid password
		if (webServer.validPassword(password) == false) {
			webServer.sendInvalidLoginPage(socket);
			return;
		}

		POSDataContainer prices = core.getAllSalePrices();
		String errorMessage = "";
		String submitAction = (String)parameters.get("submitAction");
		// Only a deleteDiscount action changes data; any other or missing action just renders the
		// list.
		if (submitAction != null && submitAction.equalsIgnoreCase("deleteDiscount")) {
			errorMessage = deleteDiscount(parameters, prices);
		}

		String html = getDiscountListHtml(prices);
		html = Utility.replaceDataTag(html, "Password", webServer.encryptData(password));
		html = Utility.replaceDataTag(html, "ErrorMessage", errorMessage);

		webServer.sendResponse(socket, html);
	}

	/**
	 * Returns an empty string in every case. Nothing is deleted when the id is missing or empty,
	 * or when there are no prices. A non-numeric id makes Integer.valueOf throw
	 * NumberFormatException out of this method.
	 */
	private String deleteDiscount(Hashtable parameterTable, POSDataContainer prices) {
		String errorMessage = "";
		String selectedDiscountId = (String)parameterTable.get("selectedDiscountId");
		if (selectedDiscountId != null && !selectedDiscountId.isEmpty() && prices != null && !prices.isEmpty()) {
			// Try to find the selected discount by id
			int discountId = Integer.valueOf(selectedDiscountId);
			int count = prices.size();
			for (int i=0; i<count; i++) {
				SalePrice price = (SalePrice)prices.get(i);
				// Only the first price with a matching id is deleted. The loop breaks because the
				// removal shifts later entries and leaves count stale.
				if (price != null && price.id == discountId) {
					core.deleteSalePrice(price.id);
					prices.remove(price);
					// The deleted price is already out of the container, so this pass only finds
					// the other quantity prices for the same item or group.
					removeOtherQuantityPrice(prices, price);
					break;
				}
			}
		}
		return errorMessage;
	}

	/**
	 * j counts only the rows actually emitted, so element ids stay consecutive (discountId0,
	 * discountId1, ...) even when duplicate quantity prices are skipped. The display name is the
	 * item description when the price names an item, else its group name. An item code that is not
	 * found leaves the name empty.
	 */
	public String getDiscountListHtml(POSDataContainer prices) {
		ArrayList namesWithQuantity = new ArrayList();
		String discountListHtml = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml"
			+ webServer.pathSeparator + DISCOUNT_LIST_PAGE);
		StringBuilder sb = new StringBuilder();
		String discountRowHtml = Utility.getDataBlockContents("DiscountBlock", discountListHtml);
		String discountName;
		if (prices != null && !prices.isEmpty()) {
			int count = prices.size();
			int j = 0;
			for (int i=0; i<count; i++) {
				SalePrice price = (SalePrice)prices.get(i);
				String html = Utility.replaceDataTag(discountRowHtml, "discountIdRow", "discountId" + j);
				discountName = "";
				html = Utility.replaceDataTag(html, "discountId", "" + price.id);
				html = Utility.replaceDataTag(html, "discountNameId", "discountName" + j);
				if (price.item.isEmpty() == false) {
					Item item = core.findItemByCode(price.item);
					if (item != null) {
						discountName = item.description;
					}
					html = Utility.replaceDataTag(html, "checkMarkDisplay", "none");
				} else if (price.group.isEmpty() == false) {
					discountName = price.group;
					html = Utility.replaceDataTag(html, "checkMarkDisplay", "block");
				}
				// Quantity prices are listed only once per item or group name
				if (price.quantityLevel > 0 && price.quantityPrice > 0) {
					if (namesWithQuantity.indexOf(discountName) == -1) {
						namesWithQuantity.add(discountName);
					} else {
						continue;
					}
				}
				html = Utility.replaceDataTag(html, "discountName", discountName);
				sb.append(html);
				j++;
			}
		}
		discountListHtml = Utility.replaceBlock(discountListHtml, "DiscountBlock", sb.toString());
		return discountListHtml;
	}

	/**
	 * Walks backwards so that removing an entry does not shift the entries still to be checked. A
	 * price matches only when both are quantity prices and they share either a non-empty item code
	 * or a non-empty group name; && binds tighter than ||, which gives exactly those two
	 * alternatives. Each match is deleted in the core as well as locally.
	 */
	private void removeOtherQuantityPrice(POSDataContainer prices, SalePrice price) {
		int count = prices.size();
		SalePrice salePrice;
		for (int i=count-1; i>=0; i--) {
			salePrice = (SalePrice)prices.get(i);
			if (price.quantityLevel > 0 && price.quantityPrice > 0
				&& salePrice.quantityLevel > 0 && salePrice.quantityPrice > 0
				&& (price.item.isEmpty() == false && price.item.equals(salePrice.item)
				|| price.group.isEmpty() == false && price.group.equals(salePrice.group))) {
				core.deleteSalePrice(salePrice.id);
				prices.remove(salePrice);
			}
		}
	}
}
