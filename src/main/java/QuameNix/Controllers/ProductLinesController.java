/*
 * Backs the product line screens: it lists product lines, deletes or updates one, and gathers the
 * option lists an editing form needs. Each public handler first returns at once if
 * sessionTokenValid() is false. Reads and writes all go through core. Each private helper turns
 * one core collection into a JSON array, dropping blank entries and, where shown, duplicates.
 * getMenuProps merges the five helper arrays into one reply.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Item;
import QuasaLix.JSONString;
import QuasaLix.POSDataContainer;
import QuasaLix.ProductLine;
import QuasaLix.ValueAddedTax;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles requests relating to product lines; such as the get, save, delete, etc
 */
public class ProductLinesController extends AbstractController {
    public ProductLinesController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
    }

    public void getProductLines() {
        if (!sessionTokenValid()) {
            return;
        }
        POSDataContainer db = core.getProductLines();

        JSONArray jsonArray = new JSONArray();
        // A null or empty store yields an empty array instead of an error.
        if (db != null && !db.isEmpty()) {
            int jj = db.size();
            for (int j = 0; j < jj; j++) {
                ProductLine productLine = (ProductLine) db.get(j);
                jsonArray.put(productLine.toJson());
            }
        }
        JSONObject jsonObjectResults = jsonObjectToResultsObject(jsonArray);
        String jsonData = jsonObjectResults.toString();
        webServer.sendJsonResponse(socket, jsonData);
    }


    public void deleteProductLine() {
        if (!sessionTokenValid()) {
            return;
        }

        String productLineIdStr = parameters.get("productLineId");

        boolean result = false;
        JSONObject jsonObject = new JSONObject();
        // The inner try turns any failure, whether in parsing the id or in core.deleteProductLine,
        // into an "error" field beside "success": false. That reply still goes out with the
        // default status. The outer try only guards the JSON puts.
        try {
            try {
                core.deleteProductLine(Integer.valueOf(productLineIdStr));
                result = true;
            } catch (Exception e) {
                jsonObject.put("error", e.toString());
            }

            jsonObject.put("success", result);
            webServer.sendJsonResponse(socket, jsonObject.toString());
        } catch (JSONException e) {
        }
    }

    public void updateProductLine() {
        if (!sessionTokenValid()) {
            return;
        }

        // Any failure while decoding, parsing or storing is reported only as the fixed text
        // SAVING_FAILURE, not the exception itself.
        try {
            String productLineJSONRaw = parameters.get("productLine");
            productLineJSONRaw = decodeJsonString(productLineJSONRaw);
            JSONString jsString = new JSONString(productLineJSONRaw);
            ProductLine productLine = new ProductLine(jsString);
            core.updateProductLine(productLine);
        } catch (Exception e) {
            sendErrorJsonResponse("SAVING_FAILURE");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("success", true);
            webServer.sendJsonResponse(socket, jsonObject.toString());
        } catch (JSONException e) {
        }
    }

    public void getMenuProps() {
        if (!sessionTokenValid()) {
            return;
        }

        // Each list is built on its own from core, so a change in one helper's filtering does not
        // affect the other keys of the reply.
        JSONArray jsonItemTypes = getItemTypes();
        JSONArray jsonItemCats = getItemCategories();
        JSONArray jsonSalesAccts = getSalesAccounts();
        JSONArray jsonMenuPages = getMenuPages();
        JSONArray jsonVatGroups = getVATCodes();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("itemTypes", jsonItemTypes);
            jsonObject.put("itemCategories", jsonItemCats);
            jsonObject.put("salesAccounts", jsonSalesAccts);
            jsonObject.put("menuPages", jsonMenuPages);
            jsonObject.put("vatGroups", jsonVatGroups);

            webServer.sendJsonResponse(socket, jsonObject.toString());
        } catch (JSONException e) {
        }
    }


    private JSONArray getVATCodes() {
        // Only the code of each VAT entry is sent, in core's order, and the loop walks a new list
        // holding core's elements.
        ArrayList<ValueAddedTax> vatCodes = new ArrayList<ValueAddedTax>(core.getVatCodes());

        JSONArray jsonVATCodes = new JSONArray();

        for (ValueAddedTax vatCode : vatCodes) {
            jsonVATCodes.put(vatCode.code);
        }

        return jsonVATCodes;
    }

    private JSONArray getMenuPages() {
        ArrayList<String> menuPages = new ArrayList<String>(core.getMenuPages());

        return new JSONArray(menuPages);
    }

    private JSONArray getSalesAccounts() {

        ArrayList<String> salesAccts = new ArrayList<String>(core.getSalesAccounts());

        // Removing at j shifts the next element into slot j, so j-- makes the loop check that slot
        // again; without it, the second of two adjacent blanks would stay. Example: ["", " ", "A"]
        // removes "" at 0, rechecks " " at 0, removes it, and leaves ["A"].
        for (int j = 0; j < salesAccts.size(); j++) {
            if (salesAccts.get(j) == null || salesAccts.get(j).trim().isEmpty()) {
                salesAccts.remove(j);
                j--;
            }
        }

        // Passing the list through a HashSet drops duplicates, but the result follows the set's
        // iteration order, not core's order. Example: ["B","A","B"] yields "A" and "B" once each,
        // in whatever order the set iterates.
        Set<String> hashSet = new HashSet<String>();
        hashSet.addAll(salesAccts);
        salesAccts.clear();
        salesAccts.addAll(hashSet);

        return new JSONArray(salesAccts);
    }

    private JSONArray getItemTypes() {
        ArrayList<String> itemTypes = new ArrayList<String>();

        ArrayList<Item> itemList = new ArrayList<Item>(core.getItemList());

        // Types are kept in first-seen order, and null, blank and already-seen types are skipped;
        // contains() scans the list on each item.
        for (Item item : itemList) {
            if (item.type != null) {
                if (!itemTypes.contains(item.type) && !item.type.trim().isEmpty()) {
                    itemTypes.add(item.type);
                }
            }
        }

        return new JSONArray(itemTypes);
    }

    private JSONArray getItemCategories() {

        ArrayList<String> itemCategories = new ArrayList<String>(core.getItemCategories());
        // Categories are sorted before blanks are removed. Removal keeps the sorted order, and the
        // i-- step rechecks each shifted slot, as in getSalesAccounts.
        Collections.sort(itemCategories);

        for (int i = 0; i < itemCategories.size(); i++) {

            if (itemCategories.get(i) == null || itemCategories.get(i).trim().isEmpty()) {
                itemCategories.remove(i);
                i--;
            }
        }

        return new JSONArray(itemCategories);
    }
}
