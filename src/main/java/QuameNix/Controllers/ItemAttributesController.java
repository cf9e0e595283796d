/*
 * Serves the item-attribute endpoints: it lists all attributes grouped by attribute number,
 * replaces a set of attributes from a posted JSON body, and deletes the values of one attribute
 * number. Each handler first checks the session token and returns without sending anything from
 * here if the check fails. Otherwise it calls the core and writes one JSON reply on the socket.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.ItemAttribute;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.net.URLDecoder;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemAttributesController extends AbstractController {

	public ItemAttributesController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {

		super(webServer, core, socket, path, parameters);
	}

	public void getItemAttributes() {

		if (!sessionTokenValid()) {
			return;
		}

		// Keys are attribute numbers as strings, and each holds an array of that number's
		// attributes; for example, two attributes numbered 3 and one numbered 5 give
		// {"3":[a,b],"5":[c]}.
		JSONObject retObj = new JSONObject();

		try {
			POSDataContainer pdc = core.getItemAttributes();

			int size = pdc.size();

			for (int i = 0; i < size; i++) {
				ItemAttribute att = (ItemAttribute) pdc.get(i);

				JSONArray attArray = retObj.optJSONArray("" + att.attributeNumber);
				if (attArray == null) {
					attArray = new JSONArray();
				}

				attArray.put(att.toJson());
				retObj.put("" + att.attributeNumber, attArray);
			}

		}
		catch (Exception e) {
			// On failure the groups built so far are still sent, with a normal status.
			e.printStackTrace();
		}

		webServer.sendJsonResponse(socket, retObj.toString());
	}

	public void updateAttributes() {
		if (!sessionTokenValid()) {
			return;
		}

		boolean result;

		try {

			String retStr = parameters.get("itemAttributes");
			retStr = URLDecoder.decode(retStr, "UTF-8");

			// Expects {"attributeNumber": n, "attributes": [...]}; a missing key or bad entry
			// throws here, and the reply becomes success false with status 500.
			JSONObject jsonObject = new JSONObject(retStr);
			int retAttNumber = jsonObject.getInt("attributeNumber");
			JSONArray attArray = jsonObject.getJSONArray("attributes");
			int size = attArray.length();

			// All attributes are built before the core is called, so one bad entry stops the
			// update before anything reaches the core.
			POSDataContainer pdc = new POSDataContainer();
			for (int i = 0; i < size; i++) {

				JSONObject att = attArray.getJSONObject(i);
				ItemAttribute itemAtt = new ItemAttribute(att);
				pdc.add(itemAtt);
			}

			result = core.updateItemAttributes(pdc);
		}
		catch (Exception e) {
			result = false;
			e.printStackTrace();
		}

		JSONObject retObj = new JSONObject();
		try {
			if (result) {
				retObj.put("success", true);
				webServer.sendJsonResponse(socket, retObj.toString());
			}
			else {
				retObj.put("success", false);
				webServer.sendJsonResponse(socket, retObj.toString(), 500);
			}
		}
		catch (JSONException e) {

		}

	}

	/**
	 * Parameter attributeNumber: the attribute whose values are deleted.
	 */
	public void deleteItemAttributes() {
		if (!sessionTokenValid()) {
			return;
		}

		boolean result;

		try {
			// A value that does not parse as an integer lands in the catch and gives success false
			// with status 500.
			int attributeNumber = Integer.parseInt(decodeJsonString(parameters.get("attributeNumber")).trim());
			result = core.deleteItemAttributes(attributeNumber);
		}
		catch (Exception e) {
			result = false;
		}

		JSONObject retObj = new JSONObject();
		try {
			retObj.put("success", result);
			webServer.sendJsonResponse(socket, retObj.toString(), result ? 200 : 500);
		}
		catch (JSONException e) {

		}
	}
}
