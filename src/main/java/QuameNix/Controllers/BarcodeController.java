/*
 * Reports items with their barcode counts, and saves or clears those counts, for web clients.
 * getItemBarcodes first calls getLastReceivingCounts, which fills the receivingCountsTable field
 * with item-code-to-count pairs from the newest receiving session. It then builds copies of the
 * active items and replaces each matched item's quantity with that count. saveBarcodeCount looks
 * up the stored item by code, copies only the posted barcodeCount onto it and saves it through the
 * core. Every handler checks the session token first and returns at once if it fails.
 */
package QuameNix.Controllers;

import QuasaRen.InventoryItem;
import QuasaRen.ReceivingSession;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Item;
import QuasaLix.JSONString;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeController extends AbstractController {
    /**
     * Maps item code to count from the latest receiving session. It stays null when there are no
     * sessions, and in that case quantities are sent unchanged.
     */
    Hashtable receivingCountsTable = null;

    public BarcodeController(ZenveRelWebServerNew zenveRelWS, ServerCore serverCore, Socket socket, String uri, Hashtable parameters) {
        super(zenveRelWS, serverCore, socket, uri, parameters);
    }

    public void getItemBarcodes() {
        if (sessionTokenValid()==false) return;

        getLastReceivingCounts();
        ArrayList itemList = new ArrayList<>(core.getItemList());
        JSONArray optionsArray = new JSONArray();
        for (Object itemListObj : itemList) {
            // Each item is rebuilt from its XML, so the quantity changes below go to a new object
            // and not to the one in the core's list.
            Item item = new Item(((Item) itemListObj).toXml());

            if (item.inactive) {
                continue;
            }

            // Only items counted in the latest receiving session take its count
            if (receivingCountsTable != null && receivingCountsTable.containsKey(item.code)) {
                if (receivingCountsTable.containsKey(item.code) == false) {
                    item.quantity = 0;
                } else {
                    // Counts are stored as Double, so the cast unboxes straight into quantity.
                    item.quantity = (Double) receivingCountsTable.get(item.code);
                }
            }

            JSONObject optionJson = item.toJson();
            optionsArray.put(optionJson);
        }

        String optsString = jsonObjectToResultsObject(optionsArray).toString();
        webServer.sendJsonResponse(socket, optsString);
    }

    public void clearBarcodeCounts() {
        if (sessionTokenValid()==false) return;

        try {
            // Clearing is done entirely by the core, and the reply is
            // {"results":{"success":true}}.
            core.clearAllBarcodes();

            JSONObject jsonObject = new JSONObject();
            JSONObject resultsObject = new JSONObject();
            resultsObject.put("success", true);
            jsonObject.put("results", resultsObject);
            webServer.sendJsonResponse(socket, jsonObject.toString());
        } catch (JSONException ex) {
        }
    }

    public void saveBarcodeCount() {
        if (sessionTokenValid()==false) return;

        String itemObj = parameters.get("item");
        // A missing or blank item parameter skips the save and is answered with success false and
        // status 500.
        boolean itemIsValid = itemObj != null && itemObj.trim().isEmpty() == false;

        POSDataContainer savedItems = new POSDataContainer();
        boolean success = false;

        if (itemIsValid) {
            try {
                itemObj = URLDecoder.decode(itemObj, "UTF-8");

                Item barItem = new Item(new JSONString(itemObj));
                // Only the code and barcodeCount of the posted item are used, and every other
                // field comes from the stored item. An unknown code leaves success false.
                Item printItem = core.findItemByCode(barItem.code);

                if (printItem != null) {
                    printItem.changed = true;
                    printItem.barcodeCount = barItem.barcodeCount;

                    if (core.hasRegionalServers()) {
                        // A change timestamp is set only when regional servers exist.
                        printItem.lastChanged = new Timestamp(System.currentTimeMillis());
                    }

                    if (core.isVatIncluded()) {
                        // With VAT-inclusive pricing, the core strips VAT from the item's prices
                        // before the item is saved.
                        core.updatePricesWithVatRemoved(printItem);
                    }

                    savedItems.add(printItem);
                    success = !savedItems.isEmpty();
                    if (success) {
                        core.saveAllItems(savedItems, true);
                    }
                }
            } catch (Exception ex) {
            }
        }
        
        // Any exception while decoding, parsing or saving is swallowed above, so it shows up only
        // as success false with status 500.
        JSONObject jsonObject = new JSONObject();
        try {
            if (success==true){
                jsonObject.put("success", true);
                webServer.sendJsonResponse(socket, jsonObject.toString());
            } else {
                jsonObject.put("success", false);
                webServer.sendJsonResponse(socket, jsonObject.toString(), 500);
            }
        } catch (JSONException ex) {
        }
    }

    private void getLastReceivingCounts() {        
        // An empty or null result leaves receivingCountsTable as it was.
        POSDataContainer receivingSessions = core.getReceivingSessions(true, true, false);

        if (receivingSessions != null && receivingSessions.isEmpty() == false) {
            long mostRecent = 0;
            ReceivingSession selectedSession = null;
            int size = receivingSessions.size();
            for (int i = 0; i < size; i++) {
                ReceivingSession session = (ReceivingSession) receivingSessions.get(i);
                // Keeps the session with the largest created time, and the strict comparison means
                // the first of equal times wins. For example, created times 100, 300, 300 and 200
                // select the second session.
                if (session.created.getTime() > mostRecent) {
                    mostRecent = session.created.getTime();
                    // The chosen session is copied through its XML rather than kept as the list's
                    // object.
                    selectedSession = new ReceivingSession(session.toXml());
                }
            }

            if (selectedSession != null) {
                receivingCountsTable = new Hashtable();
                if (selectedSession.itemList != null) {
                    int itemSize = selectedSession.itemList.size();
                    for (int i = 0; i < itemSize; i++) {
                        InventoryItem invItem = (InventoryItem) selectedSession.itemList.get(i);
                        // A code that appears twice in the session keeps the count of its last
                        // occurrence. Hashtable rejects null keys and null values with a
                        // NullPointerException.
                        receivingCountsTable.put(invItem.code, invItem.count);
                    }
                }
            }
        }
    }
}
