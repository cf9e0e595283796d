/*
 * Serves web requests that list, add and remove no-partial-quantity entries. Entries added here
 * carry either an item code or an item type, with the other left empty. Each public handler first
 * checks the session token and sends nothing when it fails. It then reloads the whole list from
 * the core into noPartialItems, edits that container in memory and passes the whole container back
 * to saveNoPartialQuantityItems. containsNoPartial reads the same field, so it only means
 * something after a handler has reloaded it.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Item;
import QuasaLix.NoPartialQuantity;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.sql.Timestamp;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoPartialQuantityController extends AbstractController {

    /**
     * Reassigned from the core at the start of each handler, so it reflects the list as of that
     * call.
     */
    POSDataContainer noPartialItems = null;

    public NoPartialQuantityController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
    }

    /**
     * Builds the results object from each entry's toJson in container order. A null or empty list
     * still gets a reply, an empty results array, so a valid request is always answered.
     */
    public void getNoPartialQuantities() {
        if (this.sessionTokenValid()) {
            this.noPartialItems = this.core.getNoPartialQuantityItems();
            if (noPartialItems != null && !noPartialItems.isEmpty()) {

                JSONArray arr = new JSONArray();
                int size = noPartialItems.size();
                for (int i = 0; i < size; i++) {
                    NoPartialQuantity nqp = (NoPartialQuantity) noPartialItems.get(i);

                    JSONObject json = nqp.toJson();
                    arr.put(json);
                }

                JSONObject resultsObj = jsonObjectToResultsObject(arr);

                String newDataJson = resultsObj.toString();

                this.webServer.sendJsonResponse(this.socket, newDataJson);
            } else {
                this.webServer.sendJsonResponse(this.socket, jsonObjectToResultsObject(new JSONArray()).toString());
            }
        }
    }

    /**
     * Adds one entry from the item or itemType parameter. When item is given it wins, so an item
     * code that matches no catalogue item fails even if itemType is set. Adding something already
     * present reports success without saving again. For example, item "" and itemType "Beer" with
     * no Beer entry saves ("", "Beer"). A repeat of that call is found by containsNoPartial and
     * adds no duplicate.
     */
    public void savePartialQuantity() {
        if (this.sessionTokenValid()) {
            this.noPartialItems = this.core.getNoPartialQuantityItems();
            
            boolean success = false;
            NoPartialQuantity nqp = null;
            
            String itemId = decodeJsonString(this.parameters.get("item"));
            String itemType = decodeJsonString(this.parameters.get("itemType"));
            if (itemId.equalsIgnoreCase("")) {
                if (itemType.equalsIgnoreCase("")) {
                    success = false;
                }else if (containsNoPartial("", itemType)) {
                    success = true;
                }else{
                    nqp = new NoPartialQuantity("", itemType);
                    // lastChanged is only stamped when regional servers exist; otherwise it keeps
                    // whatever the constructor left.
                    if (this.core.hasRegionalServers()) {
                        long dateTime = System.currentTimeMillis();
                        nqp.lastChanged = new Timestamp(dateTime);
                    }

                    noPartialItems.add(nqp);
                    
                    this.core.saveNoPartialQuantityItems(noPartialItems, true);
                    success = true;
                }  
            } else {
                // The entry stores the catalogue's itm.code, not the raw request value.
                Item itm = core.findItemByCode(itemId);
                if (itm == null) {
                    success = false;
                }else if (containsNoPartial(itm.code, "")) {
                    success = true;
                }else{
                    nqp = new NoPartialQuantity(itm.code,"");
                    if (this.core.hasRegionalServers()) {
                        long dateTime = System.currentTimeMillis();
                        nqp.lastChanged = new Timestamp(dateTime);
                    }
                    
                    noPartialItems.add(nqp);
                    
                    this.core.saveNoPartialQuantityItems(noPartialItems, true);
                    success = true;
                }
            }

            // Failure replies success false with status 500. If building the JSON throws, the
            // exception is swallowed and no reply is sent.
            JSONObject json = new JSONObject();
            try {
                if (success) {
                    json.put("success", true);
                    this.webServer.sendJsonResponse(this.socket, json.toString());
                }else{
                    json.put("success", false);
                    this.webServer.sendJsonResponse(this.socket, json.toString(), 500);
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * The argument decides the mode: an empty itemId matches on itemType, otherwise on itemId,
     * both ignoring case. For example, ("", "wine") finds an entry whose itemType is "WINE".
     */
    private boolean containsNoPartial(String itemId, String itemType) {
        int size = noPartialItems.size();
        for (int i = 0; i < size; i++) {
            NoPartialQuantity existing = (NoPartialQuantity) noPartialItems.get(i);
            if (itemId.equals("") ? itemType.equalsIgnoreCase(existing.itemType) : itemId.equalsIgnoreCase(existing.itemId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the first entry that matches item, or itemType when item is empty. Unlike saving,
     * the item code is compared with stored entries directly, with no catalogue lookup. nqp is
     * reset to null after each miss, so after the loop it is non-null only when a match ended the
     * loop. With neither parameter set, nothing matches and the reply is success false with status
     * 500.
     */
    public void deletePartialQuantity() {
       if (this.sessionTokenValid()) {
            this.noPartialItems = this.core.getNoPartialQuantityItems();

            String itemId = decodeJsonString(this.parameters.get("item"));
            String itemType = decodeJsonString(this.parameters.get("itemType"));
            NoPartialQuantity nqp = null;
            int size = noPartialItems.size();
            for (int i = 0; i < size; i++) {
                nqp = (NoPartialQuantity)noPartialItems.get(i);
                if ((!itemId.equals("") && itemId  != null) ? nqp.itemId.equalsIgnoreCase(itemId)
                    : (!itemType.equals("") && itemType  != null) ? nqp.itemType.equalsIgnoreCase(itemType) : false) {
                    break;
                }else{
                    nqp = null;
                }
            }

            boolean success = false;

            if (nqp != null) {
                noPartialItems.remove(nqp);
                this.core.saveNoPartialQuantityItems(noPartialItems, true);
                success = true;
            }

            JSONObject json = new JSONObject();
            try {
                if (success) {
                    json.put("success", true);
                    this.webServer.sendJsonResponse(this.socket, json.toString());
                } else {
                    json.put("success", false);
                    this.webServer.sendJsonResponse(this.socket, json.toString(), 500);
                }
            } catch (JSONException e) {
            }

       }
    }
}
