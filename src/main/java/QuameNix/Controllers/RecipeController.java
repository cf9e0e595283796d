/*
 * Handles recipe requests, where a recipe is an item flagged as a group but not a bundle, and its
 * ItemGroup rows list detail items with quantities. Listing walks the core's master ids and
 * attaches each master's rows. Saving merges posted detail rows into the master's existing rows,
 * and deleting removes one row or clears all of a master's rows. Writes store the row list with
 * updateItemGroup and re-save the master Item with changed set, plus a fresh lastChanged when
 * regional servers exist. Every handler returns silently when the session token is invalid.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Item;
import QuasaLix.ItemGroup;
import QuasaLix.JSONString;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipeController extends AbstractController {
	
	public RecipeController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
		super(webServer, core, socket, path, parameters);
	}

	public void getRecipes() {
		if(!sessionTokenValid()) {
			return;
		}
		
		// Any exception while building the list is swallowed, so the client may receive an empty
		// object with no itemRecipes key instead of an error.
		JSONObject recipesContainer = new JSONObject();
    	JSONArray recipeItems = new JSONArray();
    	
    	POSDataContainer masterItemIds = core.getItemGroupMasterIds(true);
    	
    	if(masterItemIds != null && !masterItemIds.isEmpty()) {
    		try {
    			int c = masterItemIds.size();
    			String masterItemId;
    			for(int i = 0; i < c; i++){
    				masterItemId = (String)masterItemIds.get(i);
    				if(masterItemId != null){
    					JSONObject master = new JSONObject();
    					Item item = core.findItemByCode(masterItemId);
    					// Ids whose item is missing, is not a group, or is a bundle are skipped.
    					if (item == null || !item.isGroup || item.isBundle) {
    						continue;
    					}
    					master.put("description", item.description);
    					master.put("id", masterItemId);
    					JSONArray details = new JSONArray();
    					POSDataContainer packagedItemIds = core.getItemGroup(masterItemId);
    					int ct = packagedItemIds.size();
    					for(int i2 = 0; i2 < ct; i2++){
    						ItemGroup group = (ItemGroup)packagedItemIds.get(i2);
    						details.put(group.toJson());
    					}
    					master.put("detailItems", details);
    					recipeItems.put(master);
    				}
    			}
    			recipesContainer.put("itemRecipes", recipeItems);
    		} catch (Exception e1) {}
    	}
    	
    	webServer.sendJsonResponse(socket, recipesContainer.toString());
	}

	public void deleteDetailItem() {
		if(!sessionTokenValid()) {
			return;
		}
		
		boolean removed = false;
		
		String masterItemId = parameters.get("masterItemId");
		masterItemId = this.decodeJsonString(masterItemId);
		
		String detailItemId = parameters.get("detailItemId");
		detailItemId = this.decodeJsonString(detailItemId);
		
		POSDataContainer itemGroup = core.getItemGroup(masterItemId);
		
		// A missing detail id or group list counts as nothing to remove and still reports success.
		if(detailItemId != null && itemGroup != null) {

			try {
				
				if (!itemGroup.isEmpty()) {
					int c = itemGroup.size();
					
					// Only the first row whose detail id matches, ignoring case, is removed. The
					// break right after keeps the loop from running past the shortened list.
					for(int i = 0; i < c; i++){
						ItemGroup tempItem = (ItemGroup)itemGroup.get(i);
						if(tempItem.detailItem.equalsIgnoreCase(detailItemId)){
							itemGroup.remove(tempItem);
							core.updateItemGroup(masterItemId, itemGroup);
							break;
						}
					}
					
					// The master item is re-saved even when no row matched.
					Item item = core.findItemByCode(masterItemId);
					if (item != null) {
    					// Once the last row is gone the master stops being a group or bundle, so
    					// getRecipes skips it afterwards.
    					if (itemGroup.isEmpty()) {
    						item.isGroup = false;
    						item.isBundle = false;
    					}
    					item.changed = true;
    					if (core.hasRegionalServers()) {
    						item.lastChanged = new Timestamp(System.currentTimeMillis());
    					}
    					this.core.saveNewItem(item);
    				}
				}
				
				removed = true;
				
			} catch (Exception e) {
				removed = false;
			}
			
		} else {
			removed = true;
		}
		
		JSONObject json = new JSONObject();
		
		try {
			if(removed) {
				json.put("success", true);
				webServer.sendJsonResponse(socket, json.toString());
			} else {
				json.put("success", false);
			    webServer.sendJsonResponse(socket, json.toString(), 500);
			}
			
		} catch (JSONException e) {}
	}

	public void saveRecipeItem() {
		if(!sessionTokenValid()) {
			return;
		}
		
		boolean saved = false;
		
		// If decoding fails, the raw text stays in place and parsing continues with it.
		String jsonObject = parameters.get("recipeItem");
		try {
			jsonObject = URLDecoder.decode(jsonObject, "UTF-8");
		} catch (Exception e) {}
		
		String id = Utility.getJSONString(jsonObject, "id");
    	String description = Utility.getJSONString(jsonObject, "description");
    	Vector items = Utility.getJSONElementList(jsonObject, "detailItems");

    	// An absent or empty detailItems list counts as a failure, not as a no-op.
    	if (items != null && items.size() > 0) {
    		
    		try {
    			// All posted details are merged into this one list, and the whole list is written
    			// back after each matching detail.
    			POSDataContainer itemGroups = core.getItemGroup(id);
    			
    			int c = items.size();
    			
    			for (int i = 0; i < c; i++) {
    				String itemGroupJSON = (String)items.get(i);
    				// When this flag is true and the search below finds no match, a row for the
    				// detail under this master id is appended and saved.
    				boolean detailToBeDeleted = Utility.getJSONBoolean(itemGroupJSON, "isAdd");
    				
    				ItemGroup detailItem = new ItemGroup(new JSONString(itemGroupJSON));
    				
    				ItemGroup toDelete = null;
    				
    				int ict = itemGroups.size();
    				ItemGroup itemGroup;
    				boolean found = false;
    				for(int i2 = 0; i2 < ict; i2++){
    					itemGroup = (ItemGroup)itemGroups.get(i2);
    					// Rows match when both the master and detail ids are equal, ignoring case.
    					// The master id compared here comes from each detail's own JSON, not from
    					// the top-level id.
    					if(itemGroup.masterItem.equalsIgnoreCase(detailItem.masterItem) && itemGroup.detailItem.equalsIgnoreCase(detailItem.detailItem)){
    						toDelete = itemGroup;
    						found = true;
    						break;
    					}
    				}

    				if (detailToBeDeleted && !found) {
    					// For example, a posted detail with isAdd true, detailItem X and quantity
    					// 2 that matches no row becomes a new row (id, X, 2) appended to the list.
    					toDelete = new ItemGroup(0, id, detailItem.detailItem, detailItem.quantity, false, 0.0);
    					itemGroups.add(toDelete);
    				}
    				
    				// For a matched row, only the quantity is taken from the post. Unmatched
    				// details without the flag are ignored.
    				if ((found || detailToBeDeleted) && toDelete != null) {
    					toDelete.quantity = detailItem.quantity;
    					
    					Item foundItem = core.findItemByCode(id);
    					if (foundItem != null) {
    						foundItem.changed = true;
    						if (core.hasRegionalServers()) {
    							foundItem.lastChanged = new Timestamp(System.currentTimeMillis());
    						}
    						// Saving a recipe forces the master to be a non-taxable, non-bundle
    						// group with the posted description and an empty VAT code.
    						foundItem.taxable = false;
    						foundItem.vatCode = "";
    						foundItem.description = description;
    						foundItem.isBundle = false;
    						foundItem.isGroup = true;
    						this.core.saveNewItem(foundItem);
    					}
    					
    					// The list is stored under the row's own master id, which for appended
    					// rows is the top-level id.
    					core.updateItemGroup(toDelete.masterItem, itemGroups);
    				}
    				
    			}
    			
    			saved = true;
    			
    		} catch (Exception e) {
    			saved = false;
    		}    		
    	} else {
    		saved = false;
    	}
    	
    	JSONObject json = new JSONObject();
		
		try {
			if(saved) {
				json.put("success", true);
				webServer.sendJsonResponse(socket, json.toString());
			} else {
				json.put("success", false);
				webServer.sendJsonResponse(socket, json.toString(), 500);
			}
		} catch (JSONException e){}
	}

	public void deleteRecipeItem() {
		if(!sessionTokenValid()) {
			return;
		}
		
		boolean deleted = false;
		
		POSDataContainer itemGroupIds = core.getItemGroupMasterIds(true);
		String id = this.parameters.get("id");
		id = this.decodeJsonString(id);
		// The rows are cleared before the item lookup, so they are emptied even when no item
		// exists and the call then reports failure.
		this.core.updateItemGroup(id, new POSDataContainer());
		
		Item foundItem = core.findItemByCode(id);
		if (foundItem != null) {
			try {
				foundItem.changed = true;
				if (core.hasRegionalServers()) {
					foundItem.lastChanged = new Timestamp(System.currentTimeMillis());
				}
				// Unlike deleteDetailItem, this leaves isBundle as it was.
				foundItem.isGroup = false;
				this.core.saveNewItem(foundItem);
				// The id is then dropped from the master-id list fetched at the start of the
				// method.
				int index = itemGroupIds.indexOf(id);
				if (index != -1) {
					itemGroupIds.remove(index);
				}
				
				deleted = true;
				
			} catch (Exception e) {
				deleted = false;
			}
		} else {
			deleted = false;
		}
		
		JSONObject json = new JSONObject();
		
		try {
			if(deleted) {
				json.put("success", true);
				webServer.sendJsonResponse(socket, json.toString());
			} else {
				json.put("success", false);
				webServer.sendJsonResponse(socket, json.toString(), 500);
			}
		} catch (JSONException e){}
	}

}
