/*
 * Serves the remote display settings requests: each public method first checks the session token
 * and returns without sending anything if it is invalid, then reads its URL parameters, reads or
 * updates state held by the server core, and answers with one JSON object. The listing method
 * combines appetizer item types, user group names and the serialised remote displays. The write
 * methods edit the appetizer list, add, edit or delete a display, or strip one till or item type
 * from a named display, and report success as true with the normal status or false with HTTP 500.
 * Settings pass label flags through the company setup and module lines through a server
 * configuration controller.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.CompanySetupInfo;
import QuasaLix.DisplayPrinter;
import QuasaLix.JSONString;
import QuasaLix.POSDataContainer;
import QuasaLix.UserGroupInfo;

import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDisplayController extends AbstractController {

	POSDataContainer itemTypes;
	POSDataContainer appetizerItemTypes;
	/**
	 * Built only when the core has appetizer item types; otherwise it is not assigned in the
	 * listing method, and org.json's put with a null value leaves the appetizers key out of the
	 * reply.
	 */
	JSONArray appetizerTypesTable;
	/**
	 * Each method re-reads these containers from the core before using them rather than relying on
	 * a value left by an earlier call.
	 */
	POSDataContainer userGroups = null;
	POSDataContainer remoteDevices = null;
	
	public RemoteDisplayController(ZenveRelWebServerNew webServer_, ServerCore core_, Socket socket_, String path_, Hashtable parameters_) {
		super(webServer_, core_, socket_, path_, parameters_);
	}
	
	/**
	 * Builds one object with remoteDevices, appetizers and userGroups from three core lookups. A
	 * device whose toJson throws is skipped, so one bad entry does not block the listing.
	 */
	public void getRemoteDisplayDevices() {
		if (!sessionTokenValid()) {
			return;
		}
		appetizerItemTypes = core.getAppetizerItemTypes();
		if (appetizerItemTypes != null && !appetizerItemTypes.isEmpty()) {
			appetizerTypesTable = new JSONArray();
			int appetizerItemTypesCount = appetizerItemTypes.size();
			for (int n = 0; n < appetizerItemTypesCount; n++) {
		 	 	// Entries are placed at the explicit index n, so the JSON array keeps the
		 	 	// container's order.
		 	 	String itemTypeName = (String)appetizerItemTypes.get(n);
		 	 	try {
		 	 		appetizerTypesTable.put(n, itemTypeName);
		 	 	}
		 		catch (JSONException e) {
		 		}
			}
		}
		userGroups = core.getUserGroups();
		JSONArray userGroupsArray = new JSONArray();   
		if (userGroups.size() > 0) {
      		for (int n = 0; n < userGroups.size(); n++) {        
      			UserGroupInfo ugi = (UserGroupInfo)userGroups.get(n);
      			try {
      				userGroupsArray.put(n, ugi.groupName);
      			}
   		 		catch (JSONException e) {
   		 		}
      		}
      	}
		remoteDevices = core.getRemoteDisplays();
		JSONArray remoteDevicesArray = new JSONArray();
		if (remoteDevices.size() > 0) {
      		for (int n = 0; n < remoteDevices.size(); n++) {        
      			DisplayPrinter dp = (DisplayPrinter)remoteDevices.get(n);
      			try {
      				JSONObject dpObject = dp.toJson();
      				remoteDevicesArray.put(dpObject);
      			}
   		 		catch (Exception e) {
   		 		}
      		}
      	}
		JSONObject json = new JSONObject();
		try {
	 		json.put("remoteDevices", remoteDevicesArray);
	 		json.put("appetizers", appetizerTypesTable);
	 		json.put("userGroups", userGroupsArray);				
	    	String jsonString = json.toString();
	    	webServer.sendJsonResponse(socket, jsonString);
	    }
		catch (JSONException e) {
			String jsonString = json.toString();
			webServer.sendJsonResponse(socket, jsonString);
		}
	}
		
	/**
	 * Toggles one item type in the appetizer list: a name already present is removed and any other
	 * non-empty name is appended. For example, with the list Soup, Salad, the parameter Salad
	 * removes that entry and Bread appends a new one. The list is written back to the core even
	 * when nothing changed.
	 */
	public void setAppetizers() {
		if (!sessionTokenValid()) {
			return;
		}
		String appetizerName = parameters.get("appetizer"); 
		appetizerName = decodeJsonString(appetizerName);  
		
		boolean updatesSuccess = false;
		appetizerItemTypes = core.getAppetizerItemTypes();
		
		// contains decides which branch runs; the removal loop then compares ignoring case and
		// stops at the first match, so at most one entry is removed.
		if (appetizerName != null && !appetizerName.isEmpty() && appetizerItemTypes.contains(appetizerName)) {
			//remove the itemType from appetizer item types list
			int appetizerItemTypeListCount = appetizerItemTypes.size();
			boolean itemTypeRemoved = false;
			for (int i = 0; i < appetizerItemTypeListCount; i++) {
				String itemTypeName = (String)appetizerItemTypes.get(i);
				if (itemTypeName.equalsIgnoreCase(appetizerName)) {
	        		// The loop bound was captured before removal, so the break keeps the loop from
	        		// stepping past the end of the shortened list.
	        		appetizerItemTypes.remove(i);
	        		itemTypeRemoved = true;
	        		break;
				}
			}
			updatesSuccess = itemTypeRemoved;
		}
		else if (appetizerName != null && !appetizerName.isEmpty()) {
			//add the itemType to appetizer item types list
			appetizerItemTypes.add(appetizerName);
			updatesSuccess = true;
		}		
		// A null or empty name reaches this call with the list unchanged and leaves updatesSuccess
		// false, so the reply is HTTP 500.
		core.updateAppetizerItemTypes(appetizerItemTypes);
		
		JSONObject json = new JSONObject();
		try {
			if (updatesSuccess) {
				json.put("success", true);
				String jsonString = json.toString();
		    	webServer.sendJsonResponse(socket, jsonString);
			}
			else {
				json.put("success", false);
				String jsonString = json.toString();
		    	webServer.sendJsonResponse(socket, jsonString, HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
		}
		catch (JSONException e) {
		}
	}
	
	/**
	 * Adds or edits a display from the URL-encoded JSON in displayDevice; isAdded equal to true in
	 * any case means add, anything else means edit. A missing or blank displayDevice, a decode
	 * failure or a DisplayPrinter parse failure ends in success false with HTTP 500.
	 */
	public void saveRemoteDisplayDevice() {
		if (!sessionTokenValid()) {
			return;
		}  
		//get the decoded string
		String isAdded = parameters.get("isAdded"); 
		isAdded = decodeJsonString(isAdded);
		String remoteDisplayDeviceString = parameters.get("displayDevice");     		
		boolean saveSuccess = false;
		
		remoteDevices = core.getRemoteDisplays();
		
		if (remoteDisplayDeviceString != null && !remoteDisplayDeviceString.trim().isEmpty()) {
			try {
				// This parameter is URL-decoded directly, while the other parameters go through
				// decodeJsonString.
				String decodedJsonString = URLDecoder.decode(remoteDisplayDeviceString, "UTF-8");
				DisplayPrinter dp1 = new DisplayPrinter(new JSONString(decodedJsonString));
				if (isAdded != null && isAdded.equalsIgnoreCase("true")) {						
					//append a new remote display device
					core.updateRemoteDisplay(dp1, false);
				}
				else {
					for (int n = 0; n < remoteDevices.size(); n++) {
						DisplayPrinter temp = (DisplayPrinter)remoteDevices.get(n);
						// Devices are matched by name ignoring case; the stored object is changed
						// in place, set back into the container and the whole list saved, and only
						// the first match is updated.
						if (temp.name.equalsIgnoreCase(dp1.name)) {
							//copy the edited settings onto the stored device
							temp.address = dp1.address;
							temp.excludeGroup = dp1.excludeGroup;
							temp.isMonitor = dp1.isMonitor;
							temp.itemTypes = dp1.itemTypes;
							temp.name = dp1.name;
							temp.pageWidth = dp1.pageWidth;
							temp.templateName = dp1.templateName;
							temp.tills = dp1.tills;
							temp.includeRecipeItems = dp1.includeRecipeItems;
							remoteDevices.set(n, temp);
							core.updateRemoteDisplays(remoteDevices);
							break;
						}
					}
				}
				// Runs on both the add and the edit path; saveSuccess is set once it returns,
				// without looking at its result.
				core.updateRemoteDisplay(dp1, false);
				saveSuccess = true;
			} catch (Exception e) {
				//do nothing
			}
		}	
		JSONObject json = new JSONObject();
		try {
			if (saveSuccess) {
				json.put("success", true);
				String jsonString = json.toString();
		    	webServer.sendJsonResponse(socket, jsonString);
			}
			else {
				json.put("success", false);
				String jsonString = json.toString();
		    	webServer.sendJsonResponse(socket, jsonString, HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
		}
		catch (JSONException e) {
		}
	}
	
	/**
	 * The device passed to the core is the one parsed from displayDevice, with true marking
	 * removal; success means the decode, the parse and the call all finished without an exception.
	 */
	public void deleteRemoteDisplayDevice() {
		if (!sessionTokenValid()) {
			return;
		}
		String deviceName = parameters.get("name"); 
		deviceName = decodeJsonString(deviceName);     
		boolean deleteSuccess = false;
		remoteDevices = core.getRemoteDisplays();
		String remoteDisplayDeviceString = parameters.get("displayDevice");
		if (remoteDisplayDeviceString != null && !remoteDisplayDeviceString.trim().isEmpty()) {
			try {
				String decodedJsonString = URLDecoder.decode(remoteDisplayDeviceString, "UTF-8");
				DisplayPrinter dp1 = new DisplayPrinter(new JSONString(decodedJsonString));
				//remove the device from the list		
				core.updateRemoteDisplay(dp1, true);
				deleteSuccess = true;
			} catch (Exception e) {
				//do nothing
			}
		}
		JSONObject json = new JSONObject();
		try {
			if (deleteSuccess) {
				json.put("success", true);
				String jsonString = json.toString();
		    	webServer.sendJsonResponse(socket, jsonString);
			}
			else {
				json.put("success", false);
				String jsonString = json.toString();
		    	webServer.sendJsonResponse(socket, jsonString, HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
		}
		catch (JSONException e) {
		}
	}
	
	/**
	 * Removes one till id from the display whose name equals remoteDisplayId exactly, case
	 * included, and saves that display. Success is the core's save result: a display found without
	 * that till is still saved and can reply true, while no matching display gives false with HTTP
	 * 500.
	 */
	public void removeRemoteDisplayTill() { 
		if (!sessionTokenValid()) {
			return;
		}
		//get the decoded string
		String remoteDisplayId = parameters.get("remoteDisplayId");
		remoteDisplayId = decodeJsonString(remoteDisplayId);    
       
		//get the decoded string
		String selectedTill = parameters.get("selectedTill");
		selectedTill = decodeJsonString(selectedTill);
            		
		boolean removeSuccess = false;
		remoteDevices = core.getRemoteDisplays();
		
		for (int i=0;i<remoteDevices.size();i++) {
			DisplayPrinter dp1 = (DisplayPrinter)remoteDevices.get(i);
			if (dp1.name.equals(remoteDisplayId)) {
				final int size = dp1.tills.size();
				for (int j=0;j<size;j++) {
					final String tillId = (String)dp1.tills.get(j);
					// The scan only confirms the till is present; removal is by value, and the
					// loop stops because its size was captured before removing.
					if (tillId.equals(selectedTill)) {
						dp1.tills.remove(selectedTill);
						break;
            		}
            	}
            	//save the updated device		
				removeSuccess = core.updateRemoteDisplay(dp1, false);
            	break;
            }
        }	
		JSONObject json = new JSONObject();
		try {
			if (removeSuccess) {
				json.put("success", true);
				String jsonString = json.toString();
		    	webServer.sendJsonResponse(socket, jsonString);
			}
			else {
				json.put("success", false);
				String jsonString = json.toString();
		    	webServer.sendJsonResponse(socket, jsonString, HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
		}
		catch (JSONException e) {
		}
	}
	
	/**
	 * Follows the same steps as removeRemoteDisplayTill, applied to the display's itemTypes list
	 * with the itemTypeId parameter.
	 */
	public void removeRemoteDisplayItemType() { 
		if (!sessionTokenValid()) {   
			return;
		}
		//get the decoded string
		String remoteDisplayId = parameters.get("remoteDisplayId");
		remoteDisplayId = decodeJsonString(remoteDisplayId);
		
		//get the decoded string
		String itemTypeId = parameters.get("itemTypeId");
		itemTypeId = decodeJsonString(itemTypeId);
		
		boolean removeSuccess = false;
		
		remoteDevices = core.getRemoteDisplays();
		for (int i=0;i<remoteDevices.size();i++) {
			DisplayPrinter dp1 = (DisplayPrinter)remoteDevices.get(i);
			if (dp1.name.equals(remoteDisplayId)) {
				int itemTypeIdCount = dp1.itemTypes.size();
				for (int j=0;j<itemTypeIdCount;j++) {
					String itemTypeString = (String)dp1.itemTypes.get(j);
					if (itemTypeString.equals(itemTypeId)) {
						dp1.itemTypes.remove(itemTypeId);
						break;
					} 
				}
				//save the updated device		
				removeSuccess = core.updateRemoteDisplay(dp1, false);
				break;
			} 
		}	
		JSONObject json = new JSONObject();
		try {
			if (removeSuccess) {
				json.put("success", true);
				String jsonString = json.toString();
		    	webServer.sendJsonResponse(socket, jsonString);
			}
			else {
				json.put("success", false);
				String jsonString = json.toString();
		    	webServer.sendJsonResponse(socket, jsonString, HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
		}
		catch (JSONException e) {
		}
	}
	
	/**
	 * Replies with success and settings, where settings holds the three company label flags and,
	 * from the full server configuration, only the modules named Outputs.RemoteDisplay or
	 * Outputs.RemoteDisplayHandler, in configuration order.
	 */
	public void getSettings() {
		if (!sessionTokenValid()) {
			return;
		}
		boolean getSettingsSuccess = false;
		JSONObject json = new JSONObject();
		try {
			CompanySetupInfo companySetup = core.getCompanySetup();
			
			// A second controller on the same socket and parameters is created only to reuse its
			// server configuration reading.
			ServerConfigurationController serverController = new ServerConfigurationController(webServer, core, socket, path, parameters);
			
			JSONArray jsonArray2 = new JSONArray();
			JSONObject jsonServerConfiguration = serverController.getJsonServerConfiguration();
			JSONArray modules = jsonServerConfiguration.getJSONArray("modules");
			int modulesLength = modules.length();
			for(int i = 0; i < modulesLength; i++) { 
				JSONObject jsonObj = modules.getJSONObject(i); 
				String moduleName = jsonObj.getString("moduleName");
				if(moduleName.equals("Outputs.RemoteDisplay") || moduleName.equals("Outputs.RemoteDisplayHandler")) {
					jsonArray2.put(jsonObj);
				}
			}
			
			json.put("dineInLabels", companySetup.dineInLabels);
			json.put("carryOutLabels", companySetup.carryOutLabels);
			json.put("deliveryLabels", companySetup.deliveryLabels);
			json.put("serverConfigModules", jsonArray2);
			
			getSettingsSuccess = true;
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JSONObject responseJson = new JSONObject();
		try {
			if (getSettingsSuccess) {
				responseJson.put("success", true);
				responseJson.put("settings", json);
				String jsonString = responseJson.toString();
		    	webServer.sendJsonResponse(socket, jsonString);
			}
			else {
				responseJson.put("success", false);
				String jsonString = responseJson.toString();
		    	webServer.sendJsonResponse(socket, jsonString, HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects settings to decode to a JSON object with the booleans dineInLabels, carryOutLabels
	 * and deliveryLabels and the objects Outputs.RemoteDisplayHandler and Outputs.RemoteDisplay,
	 * each holding isActive and, when inactive, moduleName. A missing key or wrong type throws and
	 * skips the later steps; the success flag keeps its value from the last completed step.
	 */
	public void saveSettings() {
		if (!sessionTokenValid()) {
			return;
		}
		String settingsString = parameters.get("settings");
		settingsString = decodeJsonString(settingsString);
		
		boolean saveSettingsSuccess = false;
		
		JSONObject jsonObject = null;
		
		try {
			jsonObject = new JSONObject(settingsString);
			
			// The label flags are written onto the company setup object taken from the core, and
			// that object is then passed back to be saved.
			CompanySetupInfo companySetup = core.getCompanySetup();
			companySetup.dineInLabels = jsonObject.getBoolean("dineInLabels");
			companySetup.carryOutLabels = jsonObject.getBoolean("carryOutLabels");
			companySetup.deliveryLabels = jsonObject.getBoolean("deliveryLabels");
			
			saveSettingsSuccess = core.updateCompanySetup(companySetup);
			
			ServerConfigurationController serverController = new ServerConfigurationController(webServer, core, socket, path, parameters);
			
			JSONObject remoteDisplayHandler = jsonObject.getJSONObject("Outputs.RemoteDisplayHandler");
			if (remoteDisplayHandler.getBoolean("isActive")) {
				// Because of the short-circuit, a module is written only while every earlier step
				// succeeded; for example, if updateCompanySetup returns false, neither saveModule
				// call runs and the reply is false.
				boolean saved = saveSettingsSuccess && serverController.saveModule(remoteDisplayHandler);
				if (saved) {
					saveSettingsSuccess = true;
				} else {
					saveSettingsSuccess = false;
				}
			}
			else {
				// Removing an inactive module's line leaves the success flag unchanged.
				serverController.removeModuleLine(remoteDisplayHandler.getString("moduleName"));
			}
			
			JSONObject remoteDisplay = jsonObject.getJSONObject("Outputs.RemoteDisplay");
			if (remoteDisplay.getBoolean("isActive")) {
				boolean saved = saveSettingsSuccess && serverController.saveModule(remoteDisplay);
				if (saved) {
					saveSettingsSuccess = true;
				} else {
					saveSettingsSuccess = false;
				}
			}
			else {
				serverController.removeModuleLine(remoteDisplay.getString("moduleName"));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		JSONObject json = new JSONObject();
		try {
			if (saveSettingsSuccess) {
				json.put("success", true);
				String jsonString = json.toString();
		    	webServer.sendJsonResponse(socket, jsonString);
			}
			else {
				json.put("success", false);
				String jsonString = json.toString();
		    	webServer.sendJsonResponse(socket, jsonString, HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
