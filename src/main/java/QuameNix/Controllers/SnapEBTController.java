/*
 * Serves JSON requests that list, add and remove entries in the core's food-stamp type list. Each
 * public handler returns early unless the session token is valid, reads current data from the
 * core, and writes its answer straight to the request socket. Changes are made on the list
 * returned by getFoodStampTypes and written back whole with updateFoodStampTypes.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.ItemType;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapEBTController extends AbstractController {

	/**
	 * Loaded fresh inside each handler; isSnapType reads snapTypes, so it gives a correct answer
	 * only after saveSnapEBT has loaded the list.
	 */
	POSDataContainer itemTypes = null, snapTypes = null;
	
	public SnapEBTController(ZenveRelWebServerNew webServer, ServerCore core,
			Socket socket, String path, Hashtable parameters) {
		super(webServer, core, socket, path, parameters);
		
	}

	public void getSnapEBT() {
		if (!sessionTokenValid())
			return;
		
		snapTypes = core.getFoodStampTypes();

		JSONArray jsonArray = new JSONArray();

		if (snapTypes != null && !snapTypes.isEmpty()) {
			int itemTypesSz = snapTypes.size();
			for (int i = 0; i < itemTypesSz; ++i) 
				try {
					JSONObject jsonObject = new JSONObject();
					// The id is just the entry's position in the list, so the third entry gets id
					// 2 and ids shift after a removal.
					jsonObject.put("id", i);
					jsonObject.put("itemType", snapTypes.get(i));
					jsonArray.put(jsonObject);
				} catch (JSONException e) {
					// A JSON failure ends the loop, and the response carries only the entries
					// built before it.
					break;
				}
		}

		JSONObject jsonObject1 = jsonObjectToResultsObject(jsonArray);

		String response = jsonObject1.toString();

		webServer.sendJsonResponse(socket, response);
	}//getSnapEBT
	
	public void saveSnapEBT() {
		if (!sessionTokenValid())
			return;
		
		itemTypes = core.getAllItemTypes();
		snapTypes = core.getFoodStampTypes();

		String selectedItemType = decodeJsonString(parameters.get("itemType"));
		boolean found = false;
		// Only a name matching an existing item type, ignoring case, can be added; an unknown or
		// missing name leaves found false and gets a 500.
		if (itemTypes != null && !itemTypes.isEmpty() && selectedItemType != null) {
			int itemTypesSz = itemTypes.size();
			for (int i = 0; i < itemTypesSz; ++i) {
				ItemType itemType = (ItemType) itemTypes.get(i);
				if (itemType.itemType.equalsIgnoreCase(selectedItemType)) {
					// Avoids a duplicate entry; a type already listed still counts as found and
					// reports success without rewriting the list.
					if (!isSnapType(itemType.itemType)) {
						snapTypes.add(itemType.itemType);
						core.updateFoodStampTypes(snapTypes);
					}
					found = true;
				}
			}
		}

		JSONObject jsonObject = new JSONObject();
		try {
			if (found) {
				jsonObject.put("success", true);
				webServer.sendJsonResponse(socket, jsonObject.toString());
			} else {
				jsonObject.put("success", false);
				webServer.sendJsonResponse(socket, jsonObject.toString(), 500);
			}
		} catch (JSONException e) {
		}
	}//saveSnapEBT
	
	public void removeSnapEBT() {
		if (!sessionTokenValid())
			return;

		snapTypes = core.getFoodStampTypes();

		String matching = decodeJsonString(parameters.get("itemType"));
		boolean removed = false;
		if (matching != null) {
			// Every case-insensitive match is removed, so "Dairy" and "DAIRY" both go, and the
			// core is updated after each removal.
			for (int i = 0; i < snapTypes.size(); ++i) {
				String snapType = (String) snapTypes.get(i);
				if (snapType.equalsIgnoreCase(matching)) {
					snapTypes.remove(snapType);
					core.updateFoodStampTypes(snapTypes);
					removed = true;
					// the list shrank, so look at this index again
					--i;
				}
			}
		}

		JSONObject jsonObject = new JSONObject();
		try {
			if (removed) {
				jsonObject.put("success", true);
				webServer.sendJsonResponse(socket, jsonObject.toString());
			} else {
				jsonObject.put("success", false);
				webServer.sendJsonResponse(socket, jsonObject.toString(), 500);
			}
		} catch (JSONException e) {
		}
	}//removeSnapEBT

	/**
	 * Case-insensitive test against the list loaded by the calling handler.
	 */
	private boolean isSnapType(String type) {
		for (int i = 0; i < snapTypes.size(); ++i)
			if (type.equalsIgnoreCase((String) snapTypes.get(i)))
				return true;
		return false;
	}

}//class SnapEBTController
