/*
 * Lists, saves and deletes discount reasons, which core keeps as a table from integer id to reason
 * text. Listing turns each entry into an object with id and reason. Save and delete each pass core
 * a collection holding just the one entry or id from the request. Every method checks the session
 * token first and answers in JSON, using status 500 when a save or delete request cannot be
 * processed.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import java.net.Socket;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Deals with discount reasons
 *   
 */
public class DiscountReasonsController extends AbstractController {
	
	public DiscountReasonsController (ZenveRelWebServerNew server, ServerCore core, Socket socket, String url, Hashtable<String, String> parameters) {
		super(server,core,socket,url,parameters);
	}

	public void getDiscountReasons(){
		if (!this.sessionTokenValid()) return;
		JSONArray itemsJsonArray = new JSONArray();
		try {
			Hashtable<Integer,String> reasons = core.getDiscountReasonsHashtable();
			if (reasons != null && !reasons.isEmpty()){
				// Hashtable enumeration has no fixed order, so the array is not sorted by id.
				Enumeration<Integer> keys = reasons.keys();
				while (keys.hasMoreElements()){
					Integer key = keys.nextElement();
					int id = key.intValue();
					String reason = reasons.get(key);
					if (reason != null){
						JSONObject jobj = new JSONObject();
						jobj.put("id", id);
						jobj.put("reason", reason);
						itemsJsonArray.put(jobj);
					}
				}
			}
		} catch (Exception ex){
			// On failure, the reasons already added are still sent in the reply.
			ex.printStackTrace();
		}
		JSONObject jsonResult = this.jsonObjectToResultsObject(itemsJsonArray);
		this.webServer.sendJsonResponse(this.socket, jsonResult.toString());
	}

	public void saveDiscountReasons(){
		if (!this.sessionTokenValid()) return;

		int saveResult = 0;
		try {
			String discountReasonJsonStr = parameters.get("discountReason");
			discountReasonJsonStr = URLDecoder.decode(discountReasonJsonStr, "UTF-8");
			JSONObject jobj = new JSONObject(discountReasonJsonStr);
			// getInt and getString throw when a key is missing; the catch below then leaves
			// saveResult at 0, giving status 500.
			int id = jobj.getInt("id");
			String reason = jobj.getString("reason");
			// Holds only the posted id and reason. A null or blank reason skips the save and
			// answers 500.
			Hashtable<Integer,String> discountReasons = new Hashtable<Integer,String>();
			if (reason != null && !reason.trim().isEmpty()) {
				discountReasons.put(id, reason);
				core.updateDiscountReasons(discountReasons);
				saveResult = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject json = new JSONObject();
		try {
			if ( saveResult == 1 ) {
				json.put("success", true);
				this.webServer.sendJsonResponse(this.socket, json.toString());
			} else {
				json.put("success", false);
				this.webServer.sendJsonResponse(this.socket, json.toString(), 500);
			}
		} catch(JSONException je) {

		}
	}

	public void deleteDiscountReasons() {
		if (!this.sessionTokenValid()) return;
		String idStr = parameters.get("id");
		int id;
		try {
			// A non-numeric id, e.g. "abc", fails parseInt and returns 500 before anything is
			// deleted.
			idStr = decodeJsonString(idStr);
			id = Integer.parseInt(idStr);
		} catch (Exception ex) {
			JSONObject err = new JSONObject();
			try {
				err.put("success", false);
				this.webServer.sendJsonResponse(this.socket, err.toString(), 500);
			} catch (JSONException je) {}
			return;
		}
		Vector<Integer> ids = new Vector<Integer>();
		ids.add(id);
		// Success is reported without checking whether the id existed.
		core.deleteDiscountReasons(ids);
		JSONObject json = new JSONObject();
		try {
			json.put("success", true);
			this.webServer.sendJsonResponse(this.socket,json.toString());
		} catch (JSONException e) {}
	}
}
