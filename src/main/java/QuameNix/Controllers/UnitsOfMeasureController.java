/*
 * Serves three unit-of-measure requests over a socket: a list with an optional search filter, a
 * save of one record sent as JSON, and a delete by id. Each handler first checks the session token
 * and writes no response of its own when the check fails. Each reloads the full list from
 * ServerCore into the uomList field before working, so nothing carries over between calls. The
 * list response wraps an array with jsonObjectToResultsObject. Save answers with a results object
 * holding success. Delete answers with a flat success flag, and with status 500 when nothing was
 * deleted.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Item;
import QuasaLix.JSONString;
import QuasaLix.POSDataContainer;
import QuasaLix.UnitOfMeasure;

import java.net.Socket;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitsOfMeasureController extends AbstractController {

    /**
     * Refilled from core at the start of every handler, so it only ever holds the list loaded for
     * the current request.
     */
    POSDataContainer uomList = null;

    public UnitsOfMeasureController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
    }

    public void getUnitsOfMeasure() {

        if (sessionTokenValid()) {

            String searchTerm = decodeJsonString(parameters.get("searchTerm"));
            uomList = core.getAllUnitOfMeasures();

            // A null or empty store skips the loop and still answers with an empty results array.
            if(uomList != null && !uomList.isEmpty()) {

                JSONArray unitsOfMeasureList = new JSONArray();
                UnitOfMeasure unitOfMeasure;
                Item item, stockingItem;
                JSONObject unitOfMeasureJson;
                JSONObject unitOfMeasureNestedObject;
                int uomListSize = uomList.size();

                for (int i = 0; i < uomListSize; i++) {
                    try {
                        unitOfMeasure = (UnitOfMeasure) uomList.get(i);
                        // The unit's own item and its stocking item are both looked up by code; if
                        // either lookup returns null the entry is left out of the response.
                        item = core.getItemByCode(unitOfMeasure.code);
                        stockingItem = core.getItemByCode(unitOfMeasure.stockingItem);
                        if(item != null && stockingItem != null) {
                            // Both sides are lowercased before the substring test, so a term of
                            // "BOX" matches an item code "box12" or a description containing
                            // "Box"; an empty term keeps every entry whose items were found.
                            if(searchTerm.isEmpty() ||
                                    (
                                            !searchTerm.isEmpty() &&
                                                    (
                                                            item.description.toLowerCase().contains(searchTerm.toLowerCase()) ||
                                                                    item.code.toLowerCase().contains(searchTerm.toLowerCase())
                                                    )
                                    )
                            ) {
                                unitOfMeasureJson = unitOfMeasure.toJson();
                                // The descriptions go into the nested unit_of_measure object,
                                // which is the same object held inside unitOfMeasureJson, so the
                                // outer object added to the array carries them.
                                unitOfMeasureNestedObject = unitOfMeasureJson.getJSONObject("unit_of_measure");
                                unitOfMeasureNestedObject.put("itemDescription", item.description);
                                unitOfMeasureNestedObject.put("stockingItemDescription", stockingItem.description);
                                unitsOfMeasureList.put(unitOfMeasureJson);
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one entry, such as a failed cast or a null description,
                        // drops only that entry and the loop goes on to the next.
                        e.printStackTrace();
                        continue;
                    }
                }

                // Will return an empty array if nothing is found.
                String jsonToSend = jsonObjectToResultsObject(unitsOfMeasureList).toString();
                webServer.sendJsonResponse(socket, jsonToSend);
            } else {
                webServer.sendJsonResponse(socket, jsonObjectToResultsObject(new JSONArray()).toString());
            }
        }
    }

    public void saveUnitsOfMeasure() {

        if (sessionTokenValid()) {

            uomList = core.getAllUnitOfMeasures();

            String unitsOfMeasureString = parameters.get("unitsOfMeasure");
            unitsOfMeasureString = decodeJsonString(unitsOfMeasureString);

            // The request JSON becomes a UnitOfMeasure whose code is the key used to find existing
            // entries.
            UnitOfMeasure unitOfMeasureObject = new UnitOfMeasure(new JSONString(unitsOfMeasureString));
            String unitOfMeasureCode = unitOfMeasureObject.code;
            boolean found = false;

            // Last existing entry matching the code, if any
            UnitOfMeasure uomItem = null;

            try {
                // Find existing entries by code and update their attributes from the request object.
                for(int i = 0; i < uomList.size(); i++){
                    UnitOfMeasure currentItem = (UnitOfMeasure)uomList.get(i);
                    // Matching ignores case and the loop does not stop at the first hit, so every
                    // entry with that code is overwritten and saved; the stored code takes the
                    // request's casing, e.g. "ea" becomes "EA".
                    if (currentItem.code.equalsIgnoreCase(unitOfMeasureCode)) {
                        uomItem = currentItem;
                        uomItem.code = unitOfMeasureObject.code;
                        uomItem.stockingItem = unitOfMeasureObject.stockingItem;
                        uomItem.quantity = unitOfMeasureObject.quantity;
                        core.updateUnitOfMeasure(uomItem);
                        found = true;
                    }
                }
            } catch (Exception e) {
                // Any failure while scanning or saving, including a null list, ends the request
                // with an error response and skips the add below.
                sendErrorJsonResponse(e.toString());
                return;
            }

            if (uomItem == null && !found) {
                // If its a new unit of measure then add it to the list and save it
                uomList.add(unitOfMeasureObject);
                core.updateUnitOfMeasure(unitOfMeasureObject);
            }

            JSONObject jsonResponse = new JSONObject();
            JSONObject resultsObject = new JSONObject();

            try {
                resultsObject.put("success",true);
                jsonResponse.put("results", resultsObject);
                webServer.sendJsonResponse(socket, jsonResponse.toString());
            } catch (JSONException ex) {
                return;
            }
        }
    }

    public void deleteUnitsOfMeasure() {

        if (sessionTokenValid()) {

            uomList = core.getAllUnitOfMeasures();

            String unitsOfMeasureId = parameters.get("unitsOfMeasureId");
            unitsOfMeasureId = decodeJsonString(unitsOfMeasureId);

            boolean itemsDeleted = false;

            // A null or empty id skips the delete and falls through to the failure response with
            // status 500.
            if(unitsOfMeasureId != null && !unitsOfMeasureId.isEmpty()) {
                try {
                    core.deleteUnitOfMeasure(unitsOfMeasureId);
                    // Set as soon as the core call returns without throwing; the code does not
                    // check whether any entry matched the id.
                    itemsDeleted = true;
                } catch (Exception e) {
                    sendErrorJsonResponse(e.toString());
                    return;
                }
            }

            JSONObject jsonResponse = new JSONObject();

            try {
                if(itemsDeleted) {
                    jsonResponse.put("success", true);
                    webServer.sendJsonResponse(socket, jsonResponse.toString());
                } else {
                    jsonResponse.put("success", false);
                    webServer.sendJsonResponse(socket, jsonResponse.toString(), 500);
                }
            } catch (JSONException ex) {
            }
        }
    }



}
