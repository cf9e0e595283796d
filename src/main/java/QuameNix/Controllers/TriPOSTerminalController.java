/*
 * Handles JSON requests that list, pair, unpair and modify triPOS terminals through the core.
 * Pairing and unpairing count as done when the core's reply has a Response element equal to
 * "Success". Otherwise the handlers poll the terminal list up to three times, a minute apart, and
 * compare its length with the count taken before the call. Failures answer with status 533 and
 * JSON errors with 500.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import java.net.Socket;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TriPOSTerminalController extends AbstractController {

	public TriPOSTerminalController(ZenveRelWebServerNew webServer,
			ServerCore core, Socket socket, String path, Hashtable parameters) {
		super(webServer, core, socket, path, parameters);
	}

	public void getTriPOSTerminals() {
		if (!sessionTokenValid())
			return;

		JSONObject jsonObject = new JSONObject();
		try {
			JSONArray jsonArray = core.queryTriPOSTerminals(false);

			int jaSize = jsonArray.length();
			// An empty terminal list is answered as a failure with status 500.
			if (jaSize > 0) {
				for (int i = 0; i < jaSize; ++i) {
					JSONObject obj = jsonArray.getJSONObject(i);
					// Copies serialNumber into id; getInt throws JSONException when the field is
					// missing or not numeric, and the catch then sends a 500.
					obj.put("id", obj.getInt("serialNumber"));
				}
				jsonObject.put("results", jsonArray);
				jsonObject.put("success", true);
				webServer.sendJsonResponse(socket, jsonObject.toString());
			} else {
				jsonObject.put("success", false);
				webServer.sendJsonResponse(socket, jsonObject.toString(), 500);
			}
		} catch (JSONException e) {
			webServer.sendJsonResponse(socket, "{success: false}", 500);
		}
	}// getTriPOSTerminals

	public void addTriPOSTerminal() {
		if (!sessionTokenValid())
			return;

		boolean success = false;

		try {

			JSONArray jsonArray = core.queryTriPOSTerminals(false);
			// The count taken before pairing is the baseline for the polling below.
			int origSize = jsonArray.length();

			String terminalId = decodeJsonString(parameters
					.get("terminalId"));
			String activationCode = decodeJsonString(parameters
					.get("activationCode"));
			String description = decodeJsonString(parameters
					.get("description"));

			String result = core.pairTriPOSTerminal(activationCode, terminalId,
					description);

			if ((result != null) && (!result.isEmpty())) {
				String strResp = Utility.getElement("Response", result);

				// Only a Response element of exactly "Success" counts.
				if (!strResp.equals("Failed") && strResp.equals("Success"))
					success = true;
			}

			// Do 3 tries to find new terminal
			int nTries = 3;
			// Three passes, with a sleep only while still unsuccessful, including after the last
			// poll; the worst case is three queries and three 60-second sleeps, about 180 seconds,
			// before replying.
			while (true) {
				if (nTries <= 0)
					break;

				if (!success) {
					jsonArray = core.queryTriPOSTerminals(false);
					int newSize = jsonArray.length();
					// Any growth in the list counts, even if a different terminal appeared.
					if (newSize > origSize)
						success = true;
				}

				nTries--;
				if (!success)
					try {
						Thread.sleep(60000);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
			} // while(nTries>0)

			JSONObject jsonObject = new JSONObject();

			if (success) {
				jsonObject.put("success", true);
				webServer.sendJsonResponse(socket, jsonObject.toString());
			} else {
				jsonObject.put("success", false);
				webServer.sendJsonResponse(socket, jsonObject.toString(), 533);
			}

		} catch (JSONException e) {
			webServer.sendJsonResponse(socket, "{success: false}", 500);
		}
	}// addTriPOSTerminal

	public void removeTriPOSTerminal() {
		if (!sessionTokenValid())
			return;

		boolean success = false;

		try {
			JSONArray jsonArray = core.queryTriPOSTerminals(false);
			int origSize = jsonArray.length();

			String terminalId = decodeJsonString(parameters
					.get("terminalId"));

			String result = core.unpairTriPOSTerminal(terminalId);

			if ((result != null) && (!result.isEmpty())) {
				String strResp = Utility.getElement("Response", result);

				if (!strResp.equals("Failed") && strResp.equals("Success"))
					success = true;
			}

			// Do 3 tries to confirm the terminal is gone
			int nTries = 3;
			while (true) {
				if (nTries <= 0)
					break;

				if (!success) {
					jsonArray = core.queryTriPOSTerminals(false);
					int newSize = jsonArray.length();

					// Any shrink in the list counts as the terminal being gone.
					if (newSize < origSize)
						success = true;
				}

				nTries--;
				if (!success)
					try {
						Thread.sleep(60000);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
			} // while(nTries>0)

			JSONObject jsonObject = new JSONObject();

			if (success) {
				jsonObject.put("success", true);
				webServer.sendJsonResponse(socket, jsonObject.toString());
			} else {
				jsonObject.put("success", false);
				webServer.sendJsonResponse(socket, jsonObject.toString(), 533);
			}

		} catch (JSONException e) {
			webServer.sendJsonResponse(socket, "{success: false}", 500);
		}
	}// removeTriPOSTerminal

	public void modifyTriPOSTerminal() {
		if (!sessionTokenValid())
			return;

		String terminalId = decodeJsonString(parameters
				.get("terminalId"));

		String response = core.modifyTriPOSTerminal(terminalId);
		// Success unless the reply contains "Failed" anywhere; a null reply would throw
		// NullPointerException here.
		boolean failed = response.contains("Failed");

		JSONObject obj = new JSONObject();

		try {
			if (!failed) {
				obj.put("success", true);
				webServer.sendJsonResponse(socket, obj.toString());
			} else {
				obj.put("success", false);
				webServer.sendJsonResponse(socket, obj.toString(), 533);
			}
		} catch (JSONException e) {
			webServer.sendJsonResponse(socket, "{success: false}", 500);
		}
	}

}// class TriPOSTerminalController
