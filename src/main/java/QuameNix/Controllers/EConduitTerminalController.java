/*
 * Manages payment terminals that are paired through core: listing them, pairing a new one,
 * renaming and removing. The terminal list is loaded from core, changed in memory and written back
 * whole with core.updateEConduitTerminals. Pairing sends the company and contact details from the
 * request to core.pairEConduitTerminal. It then reads the Result, TerminalID, ApiKey, ApiPassword
 * and ErrorMessage elements from the text reply with Utility.getElement. Each method checks the
 * session token first and answers in JSON, with status 500 on failure, or 533 for a terminal that
 * has not registered yet.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Company;
import QuasaLix.EConduitTerminal;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EConduitTerminalController extends AbstractController {

	public EConduitTerminalController (ZenveRelWebServerNew server, ServerCore core, Socket socket, String url, Hashtable<String, String> parameters) {
		super(server,core,socket,url,parameters);
	}

	/**
	 * Returns one object per terminal, followed by one company object whose id is the constant
	 * "companyID", all in the same results array.
	 */
	public void getEConduitTerminals() {
		if (!this.sessionTokenValid()) return;
		POSDataContainer terminals = core.getEConduitTerminals();
		JSONArray itemsJsonArray = new JSONArray();

		int count = terminals.size();
		Company company = core.getCompany();
		// A JSONException ends the loop early; the terminals already added are still sent,
		// followed by the company object.
		try {
			for (int i = 0; i < count; i++) {
				JSONObject jobj = new JSONObject();
				EConduitTerminal terminal = (EConduitTerminal) terminals.get(i);
				jobj.put("terminalName", terminal.terminalName);
				jobj.put("terminalId", terminal.terminalId);
				// terminalId is also sent as id.
				jobj.put("id", terminal.terminalId);
				jobj.put("serialNumber", terminal.serialNumber);
				jobj.put("apiKey", terminal.apiKey);
				jobj.put("apiPswd", terminal.apiPswd);
				itemsJsonArray.put(jobj);
			}
		} catch (JSONException e){

		}
		try {
			JSONObject companyJson = new JSONObject();
			companyJson.put("id", "companyID");
			companyJson.put("name", company.name);
			companyJson.put("address1", company.address1);
			companyJson.put("address2", company.address2);
			companyJson.put("city", company.city);
			companyJson.put("state", company.state);
			companyJson.put("zip", company.zip);
			companyJson.put("phone", company.phone);
			itemsJsonArray.put(companyJson);
		} catch (JSONException e) { }
		String resultStr = this.jsonObjectToResultsObject(itemsJsonArray).toString();
		this.webServer.sendJsonResponse(this.socket, resultStr);
	}

	public void addEconduitTerminal() {
		if (!this.sessionTokenValid()) return;
		POSDataContainer terminals = core.getEConduitTerminals();
		String terminalName = parameters.get("terminalName");
		String serialNumber = parameters.get("serialNumber");
		terminalName = decodeJsonString(terminalName);
		serialNumber = decodeJsonString(serialNumber);
		String name = parameters.get("name");
		name = decodeJsonString(name);
		String address1 = parameters.get("address1");
		address1 = decodeJsonString(address1);
		String city = parameters.get("city");
		city = decodeJsonString(city);
		String state = parameters.get("state");
		state = decodeJsonString(state);
		String zip = parameters.get("zip");
		zip = decodeJsonString(zip);
		String phone = parameters.get("phone");
		phone = decodeJsonString(phone);
		String contactName = parameters.get("contactName");
		contactName = decodeJsonString(contactName);
		String email = parameters.get("email");
		email = decodeJsonString(email);
		boolean paired = false;
		String errMessage = "";
		// Any exception from pairing or saving is swallowed and treated as not paired.
		try {
			String response = core.pairEConduitTerminal(serialNumber, name, contactName, address1, city, state, zip, email, phone);
			// A null or empty reply leaves paired false and errMessage empty, which answers 500.
			if (response != null && !response.isEmpty()) {
				// Only a Result of OK (case ignored) stores the terminal, taking its id and API
				// credentials from the reply.
				if (Utility.getElement("Result",response).equalsIgnoreCase("OK")) {
					EConduitTerminal terminal = new EConduitTerminal();
					terminal.terminalName = terminalName;
					terminal.serialNumber = serialNumber;
					terminal.terminalId = Utility.getElement("TerminalID",response);
					terminal.apiKey = Utility.getElement("ApiKey",response);
					terminal.apiPswd = Utility.getElement("ApiPassword",response);
					terminals.add(terminal);
					core.updateEConduitTerminals(terminals);
					paired = true;
				} else {
					errMessage = Utility.getElement("ErrorMessage",response);
				}
			}
		} catch (Exception ex) {}
		JSONObject json = new JSONObject();
		try {
			if (paired) {
				json.put("success", true);
				this.webServer.sendJsonResponse(this.socket, json.toString());
			} else {
				// This exact message (case ignored) gets status 533; every other failure gets 500.
				if (errMessage.equalsIgnoreCase("The terminal has not registered yet")) {
					json.put("success", false);
					this.webServer.sendJsonResponse(this.socket, json.toString(), 533);
				} else {
					json.put("success", false);
					this.webServer.sendJsonResponse(this.socket, json.toString(), 500);
				}
			}
		} catch(JSONException je) {}
	}

	/**
	 * Renames the first terminal whose id matches, ignoring case, and saves the list. A blank id
	 * or name, or no match, gives 500.
	 */
	public void editEconduitTerminal() {
		if (!this.sessionTokenValid()) return;
		POSDataContainer terminals = core.getEConduitTerminals();
		String terminalName = parameters.get("terminalName");
		terminalName = decodeJsonString(terminalName);
		String terminalId = parameters.get("terminalId");
		terminalId = decodeJsonString(terminalId);
		boolean edited = false;
		if (terminalId != null && !terminalId.trim().isEmpty() && terminalName != null && !terminalName.trim().isEmpty()) {
			for (int i = 0; i < terminals.size(); i++) {
				EConduitTerminal eCT = (EConduitTerminal) terminals.get(i);
				if (eCT.terminalId.equalsIgnoreCase(terminalId)) {
					eCT.terminalName = terminalName;
					core.updateEConduitTerminals(terminals);
					edited = true;
					break;
				}
			}
		}
		JSONObject json = new JSONObject();
		try {
			if (edited) {
				json.put("success", true);
				this.webServer.sendJsonResponse(this.socket, json.toString());
			} else {
				json.put("success", false);
				this.webServer.sendJsonResponse(this.socket, json.toString(), 500);
			}
		} catch(JSONException je) {}
	}

	/**
	 * Removes the first terminal whose id matches, ignoring case, and reports success. A blank id
	 * or no match gives 500.
	 */
	public void removeEConduitTerminal() {
		if (!this.sessionTokenValid()) return;
		POSDataContainer terminals = core.getEConduitTerminals();
		String terminalId = parameters.get("terminalId");
		terminalId = decodeJsonString(terminalId);
		boolean removed = false;
		if (terminalId != null && !terminalId.trim().isEmpty()) {
			for (int i = 0; i < terminals.size(); i++) {
				EConduitTerminal eCT = (EConduitTerminal) terminals.get(i);
				if (eCT.terminalId.equalsIgnoreCase(terminalId)) {
					// The loop breaks right after the removal, so the shift in indexes never
					// affects it.
					terminals.remove(i);
					// Unpairing is requested before the shortened list is saved. Success depends
					// only on the list change; nothing from unpairEConduitTerminal is checked
					// here.
					core.unpairEConduitTerminal(terminalId);
					core.updateEConduitTerminals(terminals);
					removed = true;
					break;
				}
			}
		}
		JSONObject json = new JSONObject();
		try {
			if (removed) {
				json.put("success", true);
				this.webServer.sendJsonResponse(this.socket, json.toString());
			} else {
				json.put("success", false);
				this.webServer.sendJsonResponse(this.socket, json.toString(), 500);
			}
		} catch(JSONException je) {}
	}
}
