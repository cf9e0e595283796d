/*
 * Handles JSON requests that list, save and delete tills. Listing returns the core's tills plus a
 * fixed list of online-order till names. Saving merges the posted till into the stored list by
 * name or adds it, then writes both the single till and the whole list to the core. saveTill and
 * deleteTill also require hasAccess.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.JSONString;
import QuasaLix.POSDataContainer;
import QuasaLix.Till;

import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TillsController extends AbstractController {
	/**
	 * Fixed names sent to clients under onlineOrdersTillNames in every list response.
	 */
	String onlineOrdersTillNames[] = {
			"TenBis",
			"Mishloha",
			"Cibus",
			"Wolt",
			"Bite"			
	};
	public TillsController(ZenveRelWebServerNew webServer, ServerCore core,
			Socket socket, String path, Hashtable parameters) {
		super(webServer, core, socket, path, parameters);
	}

	public void getTillsList() {
		if (!sessionTokenValid())
			return;

		// When includeInactive is absent, the flag passed to getTillsList stays true.
		String requestedInactive = parameters.get("includeInactive");
		boolean flag = true;

		if (requestedInactive != null)
			flag = decodeJsonBoolean(requestedInactive);
		ArrayList tillsList = new ArrayList(core.getTillsList(flag));

		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < tillsList.size(); ++i) {
			Till till = (Till) tillsList.get(i);
			jsonArray.put(till.toJson());
		}// for
		JSONObject jsonObject = jsonObjectToResultsObject(jsonArray);
		
		JSONArray jsonArray2 = new JSONArray();
		
		for(int i = 0; i < onlineOrdersTillNames.length; i++) {
			jsonArray2.put(onlineOrdersTillNames[i]);
		}
		try {
			jsonObject.put("onlineOrdersTillNames",jsonArray2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String response = jsonObject.toString();

		webServer.sendJsonResponse(socket, response);
	}// getTillsList

	public void saveTill() {
		if (!sessionTokenValid() || !hasAccess())
			return;

		POSDataContainer tillsList;

		String requestedTill = parameters.get("till");
		String addNewTill = parameters.get("addNewTill");
		boolean newTill = false;
		// Only the text "true", trimmed and in any case, marks a new till; anything else,
		// including a missing parameter, means an edit.
		if( addNewTill == null || !addNewTill.trim().equalsIgnoreCase("true") ){
			newTill = false;
		}else{
			newTill = true;
		}
		boolean isSaved = false;
		boolean saveFailed = false;
		if( requestedTill != null && !requestedTill.trim().isEmpty() ) {
			try {
				tillsList = core.getTillsList();
				String decodedStr = URLDecoder.decode(requestedTill, "UTF-8");
				
				Till requestedTillBean = new Till(new JSONString(decodedStr));
				requestedTillBean.isAutoZ = requestedTillBean.isAutoZ;
				
				String requestedName = Utility.getJSONString(decodedStr.toString(), "name");
				// A rename is detected only on edits, when the name built by the Till constructor
				// differs from the raw "name" value in the JSON; the lookup below still uses the
				// constructor's name, and the raw name is applied after merging.
				boolean isNameChanged = !requestedTillBean.name.equals(requestedName) && !newTill ;
		
				if (tillsList != null) {
					for (int i = 0; i < tillsList.size(); ++i) {
						Till till = (Till) tillsList.get(i);
						// A case-insensitive name match turns even an "add" into an update, copies
						// the editable fields onto the stored till, and carries the stored z into
						// the bean for the check below.
						if (till.name.equalsIgnoreCase(requestedTillBean.name)) {
							newTill = false;
							
							
							till.startingCash = requestedTillBean.startingCash;
							till.glDepartment = requestedTillBean.glDepartment;
							till.openSalesOnly = requestedTillBean.openSalesOnly;
							till.drawerNumber = requestedTillBean.drawerNumber;
							till.isAutoZ = requestedTillBean.isAutoZ;
							till.openSalesOnly = requestedTillBean.openSalesOnly;
							till.autoZTime = requestedTillBean.autoZTime;
							till.active = requestedTillBean.active;
							
							requestedTillBean.z = till.z;
							
							break;
						}//if
					}//for 
					
					if(newTill)
						tillsList.add(requestedTillBean);
					
					if(isNameChanged)
						requestedTillBean.name = requestedName;

				} else {
					// With no stored list, a new one is started holding only this till.
					tillsList = new POSDataContainer();
					tillsList.add(requestedTillBean);
				}

				// Refused case: an existing till whose stored z is set, with active false in the
				// request; nothing is saved and the reply is a 500 carrying the deactivate
				// message.
				boolean isTillOpenedAfterChangeInactivated = !newTill && requestedTillBean.z && !requestedTillBean.active;
				 
				if( !isTillOpenedAfterChangeInactivated )
				{
					// updateTill gets the request bean, while setTillsList gets the list holding
					// the merged stored object.
					core.updateTill(requestedTillBean);
					core.setTillsList(tillsList);
					isSaved = true;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				saveFailed = true;
				isSaved = false;;
			}
		}
		
		JSONObject jsonObject = new JSONObject();
		try {
			if(isSaved) { 
				jsonObject.put("success", true);
				jsonObject.put("newTillAdded", newTill);
				webServer.sendJsonResponse(socket, jsonObject.toString());
			} else {
				jsonObject.put("success", false);
				// saveFailed is set only by an exception; every other unsaved case, including an
				// empty till parameter, gets the second message.
				jsonObject.put("error", saveFailed ? core.getLiteral("Failed to save till.") : core.getLiteral("Can't deactivate till with open orders."));
				webServer.sendJsonResponse(socket, jsonObject.toString(), 500);
			}
		} catch (JSONException e) {
		}
	}

	public void deleteTill() {
		if (!sessionTokenValid() || !hasAccess())
			return;
		
		boolean success = true;
		
		// A missing or empty id is answered with 500 without calling the core; otherwise the
		// result of deleteTill is not checked, and success is reported.
		String requestedTillId = decodeJsonString(parameters.get("tillId"));
		if( requestedTillId == null || requestedTillId.isEmpty() )
			success = false;
		else
			core.deleteTill(requestedTillId);
		try {
			JSONObject jsonObject = new JSONObject();
			if (success) {
				jsonObject.put("success", true);
				webServer.sendJsonResponse(socket, jsonObject.toString());
			} else {
				jsonObject.put("success", false);
				webServer.sendJsonResponse(socket, jsonObject.toString(), 500);
			}
		} catch (Exception e) {
		}
	}// deleteTill

}
