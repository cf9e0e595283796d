/*
 * Serves the menu-key endpoints for the POS key layout. It lists pages, key sets, and active keys
 * with item prices, and it adds, updates, removes and renames keys and pages; it also lists sale
 * discounts. Each handler runs only when sessionTokenValid() passes, reads the core's current key
 * list where needed, and answers with one JSON reply on the socket. saveAllMenuKeys merges a
 * posted page of keys into the full key list and writes the whole list back in one call.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.CustomerDiscountInfo;
import QuasaLix.Item;
import QuasaLix.JSONString;
import QuasaLix.MenuKey;
import QuasaLix.POSDataContainer;

import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuKeysController extends AbstractController {

	public MenuKeysController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
		super(webServer, core, socket, path, parameters);
	}

	public void getMenuPages() {

		if (sessionTokenValid()) {
			JSONArray menukeysJson = new JSONArray();

			// Any failure from the core leaves the empty array, so the client still gets a results
			// object.
			try {
				ArrayList<String> menuKeys = new ArrayList<String>(core.getMenuPages());

				menukeysJson = new JSONArray(menuKeys);
			}
			catch (Exception e) {
			}

			JSONObject retObj = jsonObjectToResultsObject(menukeysJson);
			String retStr = retObj.toString();

			webServer.sendJsonResponse(socket, retStr);
		}
	}

	public void getMenuKeySets() {
		if (sessionTokenValid()) {
			JSONArray result = new JSONArray();

			try {
				ArrayList<String> keysetNames = new ArrayList<String>(core.getKeySetNames());

				result = new JSONArray(keysetNames);
			}
			catch (Exception e) {
			}

			JSONObject retObj = jsonObjectToResultsObject(result);
			String retStr = retObj.toString();

			webServer.sendJsonResponse(socket, retStr);
		}
	}

	public void getMenuKeys() {
		if (sessionTokenValid()) {
			ArrayList<MenuKey> keys = new ArrayList<MenuKey>(core.getAllMenuKeys());

			ArrayList<String> pages = new ArrayList<String>(core.getMenuPages());

			ArrayList<String> keySetNames = new ArrayList<String>(core.getKeySetNames());

			JSONArray keysArray = new JSONArray();
			JSONArray pagesArray = new JSONArray();
			JSONArray keysetNamesArray = new JSONArray();

			Item item;
			// Only active keys are sent. Keys of type "Item" hold an item code in text and get
			// that item's VAT-inclusive price, plus its image URL when one is present, before they
			// are serialized.
			for (MenuKey key : keys) {
				if (key.isActive) {
					if (key.type.equals("Item")) {
						item = core.getItemByCode(key.text);
						if (item != null) {
							key.price = webServer.getPricesWithVatIncluded(item).price;

							if (item.itemExtended != null) {
								key.imageUrl = item.itemExtended.imageUrl;
							}
						}
					}
					keysArray.put(key.toJson());
				}
			}

			for (String page : pages) {
				pagesArray.put(page);
			}

			for (String keySetName : keySetNames) {
				keysetNamesArray.put(keySetName);
			}

			// Reply shape is {"keys":[...],"pages":[...],"keySets":[...]}.
			JSONObject respObj = new JSONObject();
			try {
				respObj.put("keys", keysArray);
				respObj.put("pages", pagesArray);
				respObj.put("keySets", keysetNamesArray);
				String respStr = respObj.toString();
				webServer.sendJsonResponse(socket, respStr);
			}
			catch (JSONException e) {
			}
		}
	}

	public void removeKey() {

		if (sessionTokenValid()) {
			JSONObject respObj = new JSONObject();

			String buttonIdJson = parameters.get("buttonId");

			buttonIdJson = decodeJsonString(buttonIdJson);

			boolean success = false;
			MenuKey menuKey;
			POSDataContainer menuKeys = core.getAllMenuKeys();
			// Deletes the first key whose id equals buttonId; with no match, the reply is success
			// false with status 500.
			for (int i = 0; i < menuKeys.size(); i++) {
				menuKey = (MenuKey) menuKeys.get(i);
				if (menuKey.id == Integer.parseInt(buttonIdJson)) {
					core.deleteMenuKey(menuKey.id);
					success = true;
					break;
				}
			}

			try {
				if (success) {
					respObj.put("success", true);
					webServer.sendJsonResponse(socket, respObj.toString());
				}
				else {
					respObj.put("success", false);
					webServer.sendJsonResponse(socket, respObj.toString(), 500);
				}
			}
			catch (JSONException e) {
			}
		}
	}

	public void removePage() {
		if (sessionTokenValid()) {
			JSONObject respObj = new JSONObject();

			String keySetName = parameters.get("keySetName");
			String page = parameters.get("page");

			keySetName = decodeJsonString(keySetName);
			page = decodeJsonString(page);

			boolean success = false;

			try {
				// Success means only that the core threw nothing.
				core.removeMenuPage(page, keySetName);

				success = true;
			}
			catch (Exception e) {
				success = false;
			}

			try {
				if (success) {
					respObj.put("success", true);
					webServer.sendJsonResponse(socket, respObj.toString());
				}
				else {
					respObj.put("success", false);
					webServer.sendJsonResponse(socket, respObj.toString(), 500);
				}
			}
			catch (JSONException e) {
			}
		}
	}

	public void saveMenuKey() {

		if (sessionTokenValid()) {
			boolean success = false;

			String menuKeyJson = parameters.get("menuKey");

			MenuKey menuKey;

			// The list is taken once, before parsing, and is used only to check that the posted id
			// already exists.
			ArrayList menuKeys = new ArrayList(core.getAllMenuKeys());
			try {
				if (menuKeyJson != null && !menuKeyJson.trim().isEmpty()) {
					menuKeyJson = URLDecoder.decode(menuKeyJson, "UTF-8");

					menuKey = new MenuKey(new JSONObject(menuKeyJson));

					// Only a key with an existing id is updated; a key with a new id gets success
					// false and status 500.
					for (int i = 0; i < menuKeys.size(); i++) {
						if (((MenuKey) (menuKeys.get(i))).id == menuKey.id) {
							success = core.updateMenuKey(menuKey);
							break;
						}
					}
				}
			}
			catch (Exception e) {
			}

			JSONObject respObj = new JSONObject();
			try {
				if (success) {
					respObj.put("success", true);
					webServer.sendJsonResponse(socket, respObj.toString());
				}
				else {
					respObj.put("success", false);
					webServer.sendJsonResponse(socket, respObj.toString(), 500);
				}
			}
			catch (JSONException e) {
			}
		}
	}

	public void addMenuKey() {

		if (sessionTokenValid()) {

			boolean success = false;

			String menuKeyJson = parameters.get("menuKey");

			MenuKey menuKey;
			// Stays 0 unless saving succeeds, and is reported only on success.
			int saveNewMenuKeyId = 0;
			try {
				if (menuKeyJson != null && !menuKeyJson.trim().isEmpty()) {
					menuKeyJson = URLDecoder.decode(menuKeyJson, "UTF-8");

					// Built through the JSONString wrapper; the reply carries the id that
					// saveNewMenuKey returns.
					menuKey = new MenuKey(new JSONString(menuKeyJson));
					saveNewMenuKeyId = core.saveNewMenuKey(menuKey);
					success = true;
				}
			}
			catch (Exception e) {
				success = false;
			}

			JSONObject respObj = new JSONObject();
			try {
				if (success) {
					respObj.put("success", true);
					respObj.put("id", saveNewMenuKeyId);
					webServer.sendJsonResponse(socket, respObj.toString());
				}
				else {
					respObj.put("success", false);
					webServer.sendJsonResponse(socket, respObj.toString(), 500);
				}
			}
			catch (JSONException e) {
			}
		}
	}

	public void renamePage() {

		if (sessionTokenValid()) {
			String oldPageName = parameters.get("oldPageName");
			String newPageName = parameters.get("newPageName");

			oldPageName = decodeJsonString(oldPageName);
			newPageName = decodeJsonString(newPageName);

			boolean success = false;

			MenuKey key;

			POSDataContainer menuKeys = core.getAllMenuKeys();

			try {
				// Every key whose page matches the old name, ignoring case, is renamed and updated
				// one at a time. Success is true even when no key matched, since only an exception
				// clears it.
				for (int i = 0; i < menuKeys.size(); i++) {
					key = (MenuKey) menuKeys.get(i);
					if (oldPageName.equalsIgnoreCase(key.page)) {
						key.page = newPageName;
						menuKeys.set(i, key);

						core.updateMenuKey(key);
					}
				}

				success = true;
			}
			catch (Exception e) {
				success = false;
			}

			JSONObject respObj = new JSONObject();
			try {
				if (success) {
					respObj.put("success", true);
					webServer.sendJsonResponse(socket, respObj.toString());
				}
				else {
					respObj.put("success", false);
					webServer.sendJsonResponse(socket, respObj.toString(), 500);
				}
			}
			catch (JSONException e) {
			}
		}
	}

	public void getSaleDiscountItems() {
		if (sessionTokenValid()) {
			POSDataContainer discounts = core.getCustomerDiscounts();

			JSONArray retDiscArray = new JSONArray();

			// A discount is listed only if its item code resolves to an item whose type is
			// "discount", ignoring case; a null or empty list gives {"discounts":[]}.
			if (discounts != null && !discounts.isEmpty()) {
				for (int i = 0; i < discounts.size(); i++) {

					CustomerDiscountInfo discount = (CustomerDiscountInfo) discounts.get(i);

					Item saleDiscountItem = core.getItemByCode(discount.itemId);

					if (saleDiscountItem != null && saleDiscountItem.type.equalsIgnoreCase("discount")) {
						retDiscArray.put(discount.toJson());
					}
				}
			}

			JSONObject retObj = new JSONObject();
			try {
				retObj.put("discounts", retDiscArray);
				String retStr = retObj.toString();
				webServer.sendJsonResponse(socket, retStr);
			}
			catch (JSONException e) {

			}
		}
	}

	/**
	 * Pairs a key-set name with a page; equals compares both strings exactly.
	 */
	private class KeysetPage {
		public String keysetName = "";
		public String page = "";

		@Override
		public boolean equals(Object obj) {
			KeysetPage objToCompareWith = (KeysetPage) obj;

			return this.keysetName.equals(objToCompareWith.keysetName) && this.page.equals(objToCompareWith.page);
		}
	}

	public void saveAllMenuKeys() {

		if (sessionTokenValid()) {
			POSDataContainer existingMenuKeys = core.getAllMenuKeys();
			MenuKey currentExistingMenuKey;

			String menukeysToSaveJson = parameters.get("savedMenuKeys");

			JSONObject respObj = new JSONObject();

			try {
				// A decoding failure or an outer JSON error ends the request with no reply.
				menukeysToSaveJson = URLDecoder.decode(menukeysToSaveJson, "UTF-8");

				POSDataContainer keysToSave = new POSDataContainer();

				MenuKey currentMenuKeyToSave;
				// Fields are read one by one; a missing or mistyped field ends parsing, and the
				// keys parsed before it are still merged and saved.
				try {
					JSONObject keysToSaveObject = new JSONObject(menukeysToSaveJson);
					JSONArray keysToSaveArray = keysToSaveObject.getJSONArray("page");
					JSONObject currentMenuKeyObjectToSave;
					for (int i = 0; i < keysToSaveArray.length(); i++) {
						currentMenuKeyObjectToSave = keysToSaveArray.getJSONObject(i);
						currentMenuKeyToSave = new MenuKey();
						currentMenuKeyToSave.id = currentMenuKeyObjectToSave.getInt("id");
						currentMenuKeyToSave.column = currentMenuKeyObjectToSave.getInt("column");
						currentMenuKeyToSave.name = currentMenuKeyObjectToSave.getString("name");
						currentMenuKeyToSave.type = currentMenuKeyObjectToSave.getString("type");
						currentMenuKeyToSave.row = currentMenuKeyObjectToSave.getInt("row");
						currentMenuKeyToSave.height = currentMenuKeyObjectToSave.getInt("height");
						currentMenuKeyToSave.width = currentMenuKeyObjectToSave.getInt("width");
						currentMenuKeyToSave.imageName = currentMenuKeyObjectToSave.getString("imageName");
						currentMenuKeyToSave.keysetName = currentMenuKeyObjectToSave.getString("keysetName");
						currentMenuKeyToSave.page = currentMenuKeyObjectToSave.getString("page");
						currentMenuKeyToSave.text = currentMenuKeyObjectToSave.getString("text");
						currentMenuKeyToSave.cr = currentMenuKeyObjectToSave.getBoolean("cr");

						keysToSave.add(currentMenuKeyToSave);
					}
				}
				catch (JSONException jsonE) {

				}

				// A posted key replaces every existing entry with the same page, key set and id;
				// otherwise it is appended. For example, an existing id 7 on page "Main" and a
				// posted id 7 on page "Drinks" do not match, so both end up in the list.
				for (int i = 0; i < keysToSave.size(); i++) {

					MenuKey keyToSave = (MenuKey) keysToSave.get(i);
					boolean exists = false;
					for (int j = 0; j < existingMenuKeys.size(); j++) {
						currentExistingMenuKey = (MenuKey) existingMenuKeys.get(j);

						if (currentExistingMenuKey.page.equals(keyToSave.page) && currentExistingMenuKey.keysetName.equals(keyToSave.keysetName) && currentExistingMenuKey.id == keyToSave.id) {
							existingMenuKeys.set(j, keyToSave);
							exists = true;
						}
					}

					if (!exists) {
						existingMenuKeys.add(keyToSave);
					}
				}

				// The whole merged list, not only the posted page, goes to the core in one call.
				boolean allKeysSaved = core.saveAllMenuKeys(existingMenuKeys);

				if (allKeysSaved) {
					respObj.put("success", true);
					webServer.sendJsonResponse(socket, respObj.toString());
				}
				else {
					respObj.put("success", false);
					webServer.sendJsonResponse(socket, respObj.toString(), 500);
				}
			}
			catch (UnsupportedEncodingException e1) {
			}
			catch (JSONException e1) {
			}
		}
	}
}
