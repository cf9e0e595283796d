/*
 * Serves the inventory screen's adjustment and receiving requests, keeping one stored session of
 * each kind and always taking the first one the core returns. Every public handler checks the
 * session token first and returns without any reply when it is invalid. Adjustments take effect at
 * once: each newly counted item is written to its matching POS item when one is found, and the
 * session is exported and stored on every save. Receiving entries only build up in the stored
 * session until closeInventoryReceiving exports it and copies counts and costs onto the POS items.
 * Fields carry the reply and current sessions between a handler and its helpers.
 */
package QuameNix.Controllers;

import QuasaRen.AdjustmentSession;
import QuasaRen.InventoryItem;
import QuasaRen.ReceivingSession;
import QuasaRen.Vendor;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Item;
import QuasaLix.POSDataContainer;
import QuasaLix.User;

import java.net.Socket;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that manages data for Inventory screen in Web Management.
 */
public class InventoryController extends AbstractController {

    /**
     * Reply shared by the save and close handlers, each of which assigns a fresh object before
     * use; getReceivingSessions builds its own local one instead.
     */
    JSONObject response = null;
    /**
     * Adjustment session being edited; replaced by the first stored session whenever the core
     * returns one, and created new only when none is stored and this field is still null.
     */
    AdjustmentSession currentAdjustment = null;
    /**
     * Receiving session in progress; reloaded from the first stored session by each receiving
     * handler, or set by createNewReceivingSession.
     */
    ReceivingSession currentReceiving = null;
    SimpleDateFormat dateFormat = null; //The session names are based on the date time of the server

    /**
     * InventoryController constructor that sets the parameters received in the
     * HTTP request to specific fields.
     *
     * @param webserver - a reference to the current WebServer
     * @param core - a reference to the current ServerCore
     * @param s - Socket to write the response
     * @param sessionsToken - Sessions Token for the current user
     * @param parameters - Hastable containing the parameters received in the
     * HTTP request
     */
    public InventoryController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
    }

    /**
     * Loads the adjustment sessions (only one session is allowed) from the
     * current accupos
     */
    public void getAdjustmentSessions() {
        if (!sessionTokenValid()) {
            return;
        };
        // Only reports whether a stored adjustment session exists and caches it; no items are sent
        // to the client.
        POSDataContainer pdc = core.getAdjustmentSessions(false, true);
        response = new JSONObject();
        dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        try {
            if (pdc != null && !pdc.isEmpty()) {
                currentAdjustment = (AdjustmentSession) pdc.get(0);
                response.put("success", true);
                this.webServer.sendJsonResponse(this.socket, response.toString());
            } else {
                if (currentAdjustment == null) {
                    response.put("success", false);
                    this.webServer.sendJsonResponse(this.socket, response.toString());
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Saves the list of adjustments made by the user in Web Management
     * (MerchantWebManagement)
     */
    public void saveInventoryAdjustments() {
        if (!sessionTokenValid()) {
            return;
        };
        response = new JSONObject();
        dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // itemCount is the counted quantity for one item; when it is empty no item is touched and
        // an empty JSON object is sent.
        String itemCount = decodeJsonString(parameters.get("itemCount"));

        // Session order: the first stored session, otherwise the one already cached, otherwise a
        // new one persisted by createNewAdjustmentSession.
        POSDataContainer pdc = core.getAdjustmentSessions(false, true);
        if (pdc != null && !pdc.isEmpty()) {
            currentAdjustment = (AdjustmentSession) pdc.get(0);
        } else if (currentAdjustment == null) {
            currentAdjustment = createNewAdjustmentSession();
        }
        if (itemCount != null && !itemCount.isEmpty()) {
            String itemCode = "";
            try {
                itemCode = URLDecoder.decode(parameters.get("itemCountId"), "UTF-8");
            } catch (Exception ex) {
            }
            // Only an item not yet in the session is applied; an item already counted in this
            // session stays as it is, and the session is just exported and stored again.
            InventoryItem item = getAdjustmenSessionInventoryItem(currentAdjustment, itemCode);
            //The POS item itself is updated with the counted quantity and cost.
            if (item == null) {
                item = new InventoryItem();
                item.code = itemCode;
                item.count = Double.valueOf(itemCount);
                currentAdjustment.itemList.add(item);
                Item sItem = null;
                try {
                    // A new Item is built from the item found by code; if the lookup returns null
                    // or throws, only the session entry is recorded and no POS item is saved.
                    Item itemByCode = core.getItemByCode(itemCode);
                    if (itemByCode != null) {
                        sItem = new Item(itemByCode);
                    }
                } catch (Exception ex) {
                }
                String cost = "";
                try {
                    cost = URLDecoder.decode(parameters.get("cost"), "UTF-8");
                } catch (Exception ex) {
                }
                if (sItem != null) {
                    sItem.cost = Double.parseDouble(cost);
                    sItem.changed = true;
                    // onHand is set to the counted quantity, not added to it, so a count of 12
                    // makes on-hand 12 whatever it was before.
                    sItem.onHand = Double.parseDouble(itemCount);
                    if (core.hasRegionalServers()) {
                        sItem.lastChanged = new Timestamp(System.currentTimeMillis()); //Set this as regional only needed here
                    }
                    POSDataContainer deductItem = new POSDataContainer();
                    deductItem.add(sItem);
                    // saveAllItems takes a container, so the single item is wrapped in a
                    // one-element POSDataContainer, then linked to the session entry.
                    core.saveAllItems(deductItem, true);
                    item.item = sItem;
                }
            }
            if (currentAdjustment != null && !currentAdjustment.itemList.isEmpty()) {
                // The whole session is exported on every save and marked sent only when the
                // reply's Status element equals OK, ignoring case; it is stored either way.
                String str = core.exportItemAdjustmentsRequest(currentAdjustment);
                String st = Utility.getElement("Status", str);
                if (st.compareToIgnoreCase("OK") == 0) {
                    currentAdjustment.setSentToAccounting();
                }
                // success reflects only the session update result, with -1 meaning failure.
                int result2 = core.updateAdjustmentSession(currentAdjustment);
                try {
                    if (result2 != -1) {
                        response.put("success", true);
                    } else {
                        response.put("success", false);
                    }
                } catch (Exception ex) {
                }
            }
        }
        this.webServer.sendJsonResponse(this.socket, response.toString());
    }

    /**
     * Names the session 'Session_' plus the server time in the yyyyMMdd_HHmmss pattern, sets
     * location Local and an empty item list, and stores it through the core before returning it.
     */
    private AdjustmentSession createNewAdjustmentSession() {
        dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date d = new Date();
        AdjustmentSession asession = new AdjustmentSession();
        asession.name = "Session_" + dateFormat.format(d);
        asession.location = "Local";
        asession.itemList = new Vector();
        core.updateAdjustmentSession(asession);

        return asession;
    }

    /**
     * Linear, case-insensitive search by item code; returns null for a null session, a null or
     * empty item list, or no match, which the caller treats as a new item to add.
     */
    private InventoryItem getAdjustmenSessionInventoryItem(AdjustmentSession session, String itemCode) {
        InventoryItem inventoryItem = null;
        if (session == null || session.itemList == null || session.itemList.isEmpty()) {
            return inventoryItem; //return a null and it will allow a new item to be create
        }
        int size = session.itemList.size();
        for (int i = 0; i < size; i++) {
            inventoryItem = (InventoryItem) session.itemList.get(i);
            if (inventoryItem.code.equalsIgnoreCase(itemCode)) {
                return inventoryItem;
            }
        }
        return null;
    }

    /**
     * Loads the receiving session (only one session is allowed) to resume it
     * after closing the Web Management application.
     */
    public void getReceivingSessions() {
        // The only handler that returns a session's items: each entry is turned into JSON with
        // toJson and added to the items array of the reply.
        if (sessionTokenValid()) {
            JSONObject response = new JSONObject();
            JSONArray items = new JSONArray();
            POSDataContainer pdc = core.getReceivingSessions(false, true, false);
            try {
                if (pdc != null && !pdc.isEmpty()) {
                    ReceivingSession rs = (ReceivingSession) pdc.get(0);
                    response.put("success", true);
                    ArrayList<InventoryItem> itemsList = new ArrayList(rs.itemList);
                    for (int itemCount = 0; itemCount < itemsList.size(); itemCount++) {
                        JSONObject item = itemsList.get(itemCount).toJson();
                        items.put(item);
                    }
                    response.put("items", items);
                    this.webServer.sendJsonResponse(this.socket, response.toString());
                } else {
                    response.put("success", false);
                    this.webServer.sendJsonResponse(this.socket, response.toString());
                }
            } catch (JSONException ex) {
            }
        }
    }

    /**
     * Saves the list of items received by the user in Web Management
     * (MerchantWebManagement). The session is kept open until the user closes
     * it.
     */
    public void saveInventoryReceiving() {
        if (!sessionTokenValid()) {
            return;
        };
        response = new JSONObject();
        dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // Count and cost are parsed with Double.valueOf, so both must be numeric whenever
        // itemCount is present.
        String itemCount = decodeJsonString(parameters.get("itemCount"));
        String cost = decodeJsonString(parameters.get("cost"));
        POSDataContainer pdc = core.getReceivingSessions(false, true, false);
        if (pdc != null && !pdc.isEmpty()) {
            currentReceiving = (ReceivingSession) pdc.get(0);
        }
        if (itemCount != null && !itemCount.isEmpty()) {
            // A new receiving session is created only when an item is posted and no session is
            // stored or cached.
            if (currentReceiving == null) {
                currentReceiving = createNewReceivingSession();
            }
            String itemCode = "";
            try {
                itemCode = URLDecoder.decode(parameters.get("itemCountId"), "UTF-8");
            } catch (Exception ex) {
            }
            InventoryItem item = getReceivingSessionInventoryItem(currentReceiving, itemCode);
            // Repeated posts for one code overwrite its entry instead of adding: posting count 5
            // and then count 8 for the same code leaves count 8 with the latest cost.
            if (item == null) {
                item = new InventoryItem();
                currentReceiving.itemList.add(item);
            }
            item.code = itemCode;
            item.count = Double.valueOf(itemCount);
            item.cost = Double.valueOf(cost);
            // The whole session is stored after every single item change.
            core.updateReceivingSession(currentReceiving);
            try {
                if (currentReceiving == null && (currentReceiving.itemList.isEmpty() || currentReceiving.itemList == null)) {
                    response.put("success", false);
                } else {
                    response.put("success", true);
                }
            } catch (Exception ex) {
            }
        }
        this.webServer.sendJsonResponse(this.socket, response.toString());
    }

    /**
     * Each new receiving session gets its own placeholder vendor whose code and name are both
     * 'Vendor_' plus the server time, saved through the core before the session refers to it. The
     * session's user is the web management user for the request token. Sets currentReceiving
     * directly as well as returning it.
     */
    private ReceivingSession createNewReceivingSession() {
        dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date d = new Date();
        Vendor v = new Vendor();
        v.code = "Vendor_" + dateFormat.format(d);
        v.name = "Vendor_" + dateFormat.format(d);
        POSDataContainer vdc = new POSDataContainer();
        vdc.add(v);
        core.saveAllVendors(vdc);
        currentReceiving = new ReceivingSession();
        currentReceiving.vendor = v;
        currentReceiving.itemList = new Vector<InventoryItem>();
        String token = parameters.get("token");
        User u = webServer.getWebManagementUser(token);
        currentReceiving.user = u.id;
        core.updateReceivingSession(currentReceiving);

        return currentReceiving;
    }

    /**
     * Same rule as the adjustment lookup: the first case-insensitive code match, or null.
     */
    private InventoryItem getReceivingSessionInventoryItem(ReceivingSession session, String itemCode) {
        InventoryItem inventoryItem = null;
        if (session == null || session.itemList == null || session.itemList.isEmpty()) {
            return inventoryItem; //return a null and it will allow a new item to be create
        }
        int size = session.itemList.size();
        for (int i = 0; i < size; i++) {
            inventoryItem = (InventoryItem) session.itemList.get(i);
            if (inventoryItem.code.equalsIgnoreCase(itemCode)) {
                return inventoryItem;
            }
        }
        return null;
    }

    /**
     * Close the current receiving session (only one session is allowed). It
     * exports the receiving data and send it to accounting integration
     * software.
     */
    public void closeInventoryReceiving() {
        if (!sessionTokenValid()) {
            return;
        };
        response = new JSONObject();
        POSDataContainer pdc = core.getReceivingSessions(false, true, false);
        if (pdc != null && !pdc.isEmpty()) {
            currentReceiving = (ReceivingSession) pdc.get(0);
        }
        int result = -1;
        // Only the first stored session is marked and stored, but the whole loaded container is
        // passed to the export.
        String importStatus = core.exportItemReceivingRequest(pdc);
        // Nothing is marked, stored or applied to items unless the export reply's Status is OK;
        // otherwise result stays -1 and the reply reports failure.
        if (Utility.getElement("Status", importStatus).compareToIgnoreCase("OK") == 0) {
            currentReceiving.setSentToAccounting();
            result = core.updateReceivingSession(currentReceiving);
            POSDataContainer allItemsForReceivingSession = new POSDataContainer();
            // Each received entry's count and cost are written onto its linked POS item, replacing
            // on-hand rather than adding to it; all items are then saved in one saveAllItems call.
            for (int i = 0; i < currentReceiving.itemList.size(); i++) {
                InventoryItem ii = (InventoryItem) currentReceiving.itemList.get(i);
                Item item = ii.item;
                item.cost = ii.cost;
                item.onHand = ii.count;
                allItemsForReceivingSession.add(item);
            }
            core.saveAllItems(allItemsForReceivingSession, true);
        }
        try {
            // success depends only on the session update result.
            if (result != -1) {
                response.put("success", true);
            } else {
                response.put("success", false);
            }
        } catch (JSONException ex) {
        }
        this.webServer.sendJsonResponse(this.socket, response.toString());
    }

}
