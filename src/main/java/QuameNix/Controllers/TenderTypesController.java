/*
 * Handles JSON requests that list tender codes, save or add one, delete one, and list the
 * one-letter payment-type codes with display labels. The tender list that is listed and saved is
 * the core's list with the configured tips tender appended by getTenderTypesWithTips. Saving a
 * tips tender, or deleting the current one, also writes the TipsTenderCode setting of the Settings
 * module through ServerConfigurationController, so core state and module settings change together.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.JSONString;
import QuasaLix.POSDataContainer;
import QuasaLix.TenderCode;

import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TenderTypesController extends AbstractController {
	/**
	 * Payment-type code to label map, refilled by populatePaymentTypeMapping on each
	 * getPaymentTypes call; the keys are the same each time, so it never grows, and as a HashMap
	 * its iteration order is not the order the entries were put in.
	 */
	private HashMap<String, String> _paymentTypeMapping = new HashMap<String, String>();

	public TenderTypesController(ZenveRelWebServerNew webServer, ServerCore core,
			Socket socket, String path, Hashtable parameters) {
		super(webServer, core, socket, path, parameters);
	}

	/**
	 * If the tips code does not resolve to a tender, the core's list is returned without an added
	 * entry.
	 */
	private POSDataContainer getTenderTypesWithTips() {
		POSDataContainer tenderCodesList = core.getTenderCodesList();
		String tipTCode = core.getTipsTenderCode();
		TenderCode tipTender = core.getTenderCode(tipTCode);
		if (tipTender != null) {
			tenderCodesList.add(tipTender);
		}

		return tenderCodesList;
	}

	public void getTenderTypes() {
		if (!sessionTokenValid())
			return;

		JSONArray jsonArray = new JSONArray();

		try {
			POSDataContainer tenderTypes = getTenderTypesWithTips();
			String tipsTenderCode = core.getTipsTenderCode();
			int tenderTypeCount = tenderTypes.size();
			for (int i = 0; i < tenderTypeCount; ++i) {
				TenderCode tt = (TenderCode) tenderTypes.get(i);

				JSONObject tenderJson = tt.toJson();
				// Marks the entry whose code equals the configured tips code, so the client can
				// tell which tender takes tips.
				tenderJson.put("isTipsTender", tipsTenderCode.equals(tt.code)
						? true : false);
				jsonArray.put(tenderJson);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject jsonObject = jsonObjectToResultsObject(jsonArray);

		String response = jsonObject.toString();
		webServer.sendJsonResponse(socket, response);
	}// getTenderTypes

	public void saveTenderType() throws Exception {
		if (!sessionTokenValid())
			return;

		POSDataContainer tenderCodes;

		String requestedTenderType = decodeJsonString(parameters
				.get("tenderType"));
		TenderCode tenderCode = new TenderCode(new JSONString(
				requestedTenderType));
		// isAdd and isTipsTender are read from the same request JSON as the tender, not from
		// TenderCode fields.
		boolean isAdd = Utility.getJSONBoolean(requestedTenderType, "isAdd");
		boolean isTipsTender = Utility.getJSONBoolean(requestedTenderType,
				"isTipsTender");

		String code = tenderCode.code;
		boolean found = false;

		tenderCodes = getTenderTypesWithTips();
		try {
			// Matches on exact, case-sensitive code and copies the editable fields onto the stored
			// entry, so any field not copied keeps its stored value; tenderCode then refers to the
			// stored object.
			for (int i = 0; i < tenderCodes.size(); ++i) {
				TenderCode cur = (TenderCode) tenderCodes.get(i);
				if (cur.code.equals(code)) {
					cur.displayText = tenderCode.displayText;
					cur.glAccount = tenderCode.glAccount;
					cur.maxChange = tenderCode.maxChange;
					cur.openCd = tenderCode.openCd;
					cur.tenderType = tenderCode.tenderType;
					cur.description = tenderCode.description;
					cur.conversionRate = tenderCode.conversionRate;
					cur.cardType = tenderCode.cardType;

					tenderCodes.set(i, cur);
					tenderCode = cur;
					found = true;
					break;
				}
			}
		} catch (Exception e) {
			sendErrorJsonResponse(e.toString());
		}

		// Three outcomes: a match is updated in place, no match with isAdd appends the new tender,
		// and no match without isAdd passes null to updateTenderCode, whose return decides
		// success.
		if (!found && isAdd)
			tenderCodes.add(tenderCode);
		else if (!found)
			tenderCode = null;

		boolean result = core.updateTenderCode(tenderCode);
		// The whole list is written back, even when nothing matched.
		core.setTenderCodesList(tenderCodes);
		
		// The tips code changes only after a successful update; JSONObject.quote keeps the code
		// valid inside the hand-built module JSON, which goes into the request parameters under
		// "module" before saveModule runs on the same socket.
		if(result && isTipsTender) {
			core.setTipsTenderCode(code);
    		String moduleParams =  "{\"moduleName\":\"Settings\",\"isActive\":\"true\",\"TipsTenderCode\":"+JSONObject.quote(code)+"}";
    		parameters.put("module", moduleParams);
    		new ServerConfigurationController(webServer, core, socket, path, parameters).saveModule();
		}

		JSONObject jsonObject = new JSONObject();
		JSONObject results = new JSONObject();
		// Here success is nested inside a results object, unlike deleteTenderType, which puts it
		// at the top level.
		if (result)
			results.put("success", true);
		else
			results.put("success", false);
		jsonObject.put("results", results);

		webServer.sendJsonResponse(socket, jsonObject.toString());
	}

	public void getPaymentTypes() {
		if (!sessionTokenValid())
			return;

		populatePaymentTypeMapping();
		JSONArray jsonArray = new JSONArray();

		try {
			Set<Map.Entry<String, String>> rs = _paymentTypeMapping.entrySet();
			for (Map.Entry<String, String> r : rs) {
				JSONObject paymentTypeJson = new JSONObject();
				// Each pair becomes its own single-key object, for example {"$": "Cash"}.
				paymentTypeJson.put(r.getKey(), r.getValue());
				jsonArray.put(paymentTypeJson);
			}

			JSONObject jsonObject = jsonObjectToResultsObject(jsonArray);

			String response = jsonObject.toString();
			webServer.sendJsonResponse(socket, response);

		} catch (JSONException e) {
		}
	}

	public void deleteTenderType() {
		if (!sessionTokenValid())
			return;

		String requestedTenderTypesId = decodeJsonString(parameters
				.get("tenderTypesId"));
		boolean result = core.deleteTenderCode(requestedTenderTypesId);
		if (result) {
			// When the deleted code was the tips tender, the tips code is cleared in the core and
			// in the Settings module.
			if(requestedTenderTypesId.equals(core.getTipsTenderCode())) {
				core.setTipsTenderCode("");
				try {
					new ServerConfigurationController(webServer, core, socket, path, parameters).saveModule(new JSONObject().put("moduleName", "Settings").put("TipsTenderCode", ""));
				} catch (JSONException e) {
				}
			}
		}

		JSONObject jsonObject = new JSONObject();
		try {
			if(result) {
				jsonObject.put("success", true);
				webServer.sendJsonResponse(socket, jsonObject.toString());
			} else {
				jsonObject.put("success", false);
				webServer.sendJsonResponse(socket, jsonObject.toString(), 500);
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Labels pass through getLiteral, so the response text follows whatever getLiteral returns at
	 * call time.
	 */
	private void populatePaymentTypeMapping() {
		_paymentTypeMapping.put("$", core.getLiteral("Cash"));
		_paymentTypeMapping.put("P", core.getLiteral("Primary Cash"));
		_paymentTypeMapping.put("C", core.getLiteral("Credit card (without capture)"));
		_paymentTypeMapping.put("D", core.getLiteral("Credit card (auto capture)"));
		_paymentTypeMapping.put("A", core.getLiteral("Accounts Receivable"));
		_paymentTypeMapping.put("F", core.getLiteral("EBT Food Stamps"));
		_paymentTypeMapping.put("G", core.getLiteral("Gift Cards"));
		_paymentTypeMapping.put("B", core.getLiteral("Debit Card (auto capture)"));
		_paymentTypeMapping.put("O", core.getLiteral("Other"));
		_paymentTypeMapping.put("Y", core.getLiteral("Payment On Account"));
		_paymentTypeMapping.put("S", core.getLiteral("Store Credit"));
		_paymentTypeMapping.put("M", core.getLiteral("Food Stamps"));
		_paymentTypeMapping.put("E", core.getLiteral("EBT Cash"));
		_paymentTypeMapping.put("R", core.getLiteral("Room Charge"));
		_paymentTypeMapping.put("X", core.getLiteral("Cash Rounding"));
		_paymentTypeMapping.put("T", core.getLiteral("Tenbis Card"));
		_paymentTypeMapping.put("U", core.getLiteral("CiBus Card"));
		_paymentTypeMapping.put("W", core.getLiteral("Money Card External"));
		_paymentTypeMapping.put("L", core.getLiteral("Como Pay with Budget"));
		_paymentTypeMapping.put("N", core.getLiteral("Foreign Currency"));
		_paymentTypeMapping.put("H", core.getLiteral("Online ordering"));
	}
}
