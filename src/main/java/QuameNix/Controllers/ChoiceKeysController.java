/*
 * Lets web clients read and edit choice keys, which the core keeps as named choice groups, each
 * holding an array of pages of Choice entries. getChoiceKeys walks every group, page and choice to
 * build one JSON object for the client, and attaches the linked item with VAT-inclusive prices to
 * each choice. removeKey, addChoiceKey, renameChoiceGroup and updateChoiceKeys each decode request
 * parameters, hand the change to a core call and answer with a success flag, using status 500 on
 * failure. Every handler checks the session token first and returns at once if it fails.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;
import QuameNix.ItemChoiceGroupCompare;

import QuasaLix.Choice;
import QuasaLix.ChoiceGroup;
import QuasaLix.ChoicesPage;
import QuasaLix.Item;
import QuasaLix.JSONString;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoiceKeysController extends AbstractController {
    public ChoiceKeysController(ZenveRelWebServerNew zenveRelWS, ServerCore serverCore, Socket socket, String uri, Hashtable parameters) {
        super(zenveRelWS, serverCore, socket, uri, parameters);
    }

    public void getChoiceKeys() {
        if (sessionTokenValid()==false) return;

        JSONArray optionsArray = new JSONArray();

        POSDataContainer keyGroups = core.getChoicesList();

        if (keyGroups != null) {
            // Walking backwards lets groups with blank names be removed without skipping the
            // element that moves into the freed index.
            for (int i = keyGroups.size() - 1; i >= 0; i--) {
                ChoiceGroup choiceGroup = (ChoiceGroup) keyGroups.get(i);
                if (choiceGroup.name.trim().isEmpty()) {
                    keyGroups.remove(choiceGroup);
                }
            }
            // The order comes from ItemChoiceGroupCompare, and each group's loop index after
            // sorting becomes its key in the reply.
            Collections.sort(keyGroups, new ItemChoiceGroupCompare());
        }

        // The reply has the shape {"0": {"choiceGroup": name, "pageArray": [...], "choiceKeys":
        // [...]}, "1": ...}, with one entry per remaining group in sorted order.
        JSONObject keyGroupArrayObj = new JSONObject();
        if (keyGroups != null && keyGroups.isEmpty() == false) {
            int size = keyGroups.size();
            for (int j = 0; j < size; j++) {
                JSONArray pageArray = new JSONArray();
                JSONObject pageArrayObj = new JSONObject();
                optionsArray = new JSONArray();
                
                ChoiceGroup choiceGroup = (ChoiceGroup) keyGroups.get(j);
                // Pages that are null or have no choices are skipped, but pageArray.put(i, ...)
                // keeps page positions because org.json pads skipped indexes with null. For
                // example, with only page 2 filled, pageArray is [null, null, [...]].
                for (int i = 0; i < choiceGroup.pages.length; i++) {
                    ChoicesPage page = choiceGroup.pages[i];
                    if (page != null && page.choices.size() > 0) {
                        optionsArray = new JSONArray();
                        int choiceCount = page.choices.size();
                        for (int c = 0; c < choiceCount; c++) {
                            Choice choice = (Choice) page.choices.get(c);
                            JSONObject choiceJson = choice.toJson();

                            try {
                                // A choice with an item code gets that item, with VAT-inclusive
                                // prices, under "item"; an unknown code adds nothing.
                                if (choice.itemCode != null && !choice.itemCode.isEmpty()) {
                                    Item optMatch = core.getItemByCode(choice.itemCode);
                                    if (optMatch != null) {
                                        optMatch = webServer.getPricesWithVatIncluded(optMatch);
                                        JSONObject itemJson = optMatch.toJson();
                                        choiceJson.put("item", itemJson);
                                    }
                                }
                                choiceJson.put("minRequired", choice.minRequired);
                                choiceJson.put("maxAllowed", choice.maxAllowed);
                            } catch (JSONException ex) {
                            }
                            optionsArray.put(choiceJson);
                        }
                        try {
                            pageArray.put(i, optionsArray);
                        } catch (JSONException ex) {
                        }
                    }
                }
                try {
                    // choiceKeys holds the choices of the group's last non-empty page, or an empty
                    // array when the group has none.
                    pageArrayObj.put("choiceKeys", optionsArray);
                    pageArrayObj.put("choiceGroup", choiceGroup.name);
                    pageArrayObj.put("pageArray", pageArray);
                    keyGroupArrayObj.put("" + j, pageArrayObj);
                } catch (JSONException ex) {
                    // A failure here is passed to the core, and this group is left out of the
                    // reply.
                    core.raiseException(ex);
                }
            }
        }
        try {
            webServer.sendJsonResponse(socket, keyGroupArrayObj.toString());
        } catch (Exception ex) {
            // If sending the built object throws, an empty results array is sent instead.
            JSONArray empty = new JSONArray();
            String optsString = jsonObjectToResultsObject(empty).toString();
            webServer.sendJsonResponse(socket, optsString);
        }
    }

    public void removeKey() {
        if (sessionTokenValid()==false) return;

        // buttonId is decoded and then compared with each choice id as text.
        String buttonId = parameters.get("buttonId");
        buttonId = decodeJsonString(buttonId);

        POSDataContainer keyGroups = core.getChoicesList();

        int size = keyGroups.size();
        boolean keyFound = false;
        boolean success = false;
        // The search stops at the first matching choice across all groups and pages, and
        // core.deleteChoiceKey deletes by id. No match gives success false with status 500.
        for (int i = 0; i < size; i++) {
            ChoiceGroup choiceGroup = (ChoiceGroup) keyGroups.get(i);

            keyFound = false;
            for (int k = 0; k < choiceGroup.pages.length; k++) {
                ChoicesPage page = choiceGroup.pages[k];
                if (page != null) {
                    int innerSize = page.choices.size();
                    for (int j = 0; j < innerSize; j++) {
                        Choice choice = (Choice) page.choices.get(j);
                        // buttonId is the id as text; any other text matches no choice.
                        if (String.valueOf(choice.id).equals(buttonId)) {
                            core.deleteChoiceKey(choice.id);

                            keyFound = true;
                            success = true;
                            break;
                        }
                    }
                }
                if (keyFound) {
                    break;
                }
            }
            if (keyFound) {
                break;
            }
        }
        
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

    public void addChoiceKey() {
        if (sessionTokenValid()==false) return;

        String choiceParam = parameters.get("choiceKey");
        String minRequiredStr = parameters.get("minRequired");
        String maxAllowedStr = parameters.get("maxAllowed");
        // The page, minRequired and maxAllowed values default to 0 when missing or not an integer;
        // for example, maxAllowed "abc" saves 0.
        String posPageNumberStr = decodeJsonString(parameters.get("page"));
        int posPageNumber = 0;
        try {
            posPageNumber = Integer.parseInt(posPageNumberStr);
        } catch (NumberFormatException ex) {
        }
        int minRequired = 0;
        try {
            minRequired = Integer.parseInt(minRequiredStr);
        } catch (NumberFormatException ex) {
        }
        int maxAllowed = 0;
        try {
            maxAllowed = Integer.parseInt(maxAllowedStr);
        } catch (NumberFormatException ex) {
        }
        String choiceGroup = parameters.get("choiceGroup");
        choiceGroup = decodeJsonString(choiceGroup);

        boolean choiceValid = choiceParam != null && choiceParam.trim().isEmpty() == false;

        boolean success = false;
        int choiceId = 0;
        if (choiceValid) {
            try {
                // The choice arrives as URL-encoded JSON, and the separately posted min and max
                // replace any values it contains.
                choiceParam = URLDecoder.decode(choiceParam, "UTF-8");

                Choice choice = new Choice(new JSONString(choiceParam));
                choice.maxAllowed = maxAllowed;
                choice.minRequired = minRequired;

                // The core returns the id of the saved key, and it is sent back as "id" alongside
                // success.
                choiceId = core.updateChoiceKey(posPageNumber, choiceGroup, choice);
                success = true;
            } catch (Exception ex) {
            }
        }

        JSONObject jsonObject = new JSONObject();
        try {
            if (success==true) {
                jsonObject.put("success", true);
                jsonObject.put("id", choiceId);
                webServer.sendJsonResponse(socket, jsonObject.toString());
            } else {
                jsonObject.put("success", false);
                webServer.sendJsonResponse(socket, jsonObject.toString(), 500);
            }
        } catch (JSONException ex) {
        }
    }

    public void renameChoiceGroup() {
        if (sessionTokenValid()==false) return;

        String oldChoiceGroup = parameters.get("oldChoiceGroup");
        oldChoiceGroup = decodeJsonString(oldChoiceGroup);
        String newChoiceGroup = parameters.get("newChoiceGroup");
        newChoiceGroup = decodeJsonString(newChoiceGroup);

        boolean success = false;
        try {
            // The group is written under the new name before the old one is deleted, so an
            // exception from the insert skips the delete and leaves the old group in place.
            core.insertChoiceGroupPage(1, 1, oldChoiceGroup, newChoiceGroup);
            core.deleteChoiceGroupPage(1, oldChoiceGroup);
            success = true;
        } catch (Exception ex) {
        }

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

    public void updateChoiceKeys() {
        if (sessionTokenValid()==false) return;

        boolean success = false;
        // pages is a JSON array of pages, each an array of choice objects that must carry id,
        // text, cr, itemId, maxAllowed and minRequired.
        String pages = parameters.get("pages");
        pages = decodeJsonString(pages);
        
        String newChoiceGroup = parameters.get("choiceGroup");
        newChoiceGroup = decodeJsonString(newChoiceGroup);
        
        Vector choicePages = new Vector();
        try {
            JSONArray pageArray = new JSONArray(pages);
            int pageCount = pageArray.length();
            for (int p = 0; p < pageCount; p++) {
                JSONArray choiceArray = pageArray.getJSONArray(p);
                int choiceCount = choiceArray.length();
                ChoicesPage choicePage = new ChoicesPage();
                choicePage.choices = new Vector();
                int rowIndex = 1;
                int colIndex = 1;
                for (int c = 0; c < choiceCount; c++) {
                    // A missing or wrongly typed field throws JSONException, which aborts the
                    // whole update before core.updateChoiceKeys runs. Nothing is saved, and the
                    // reply is success false with status 500.
                    JSONObject choiceObj = choiceArray.getJSONObject(c);
                    Choice choice = new Choice();
                    choice.id = choiceObj.getInt("id");
                    choice.text = choiceObj.getString("text");
                    choice.cr = choiceObj.getBoolean("cr");
                    choice.itemCode = choiceObj.getString("itemId");
                    choice.maxAllowed = choiceObj.getInt("maxAllowed");
                    choice.minRequired = choiceObj.getInt("minRequired");
                    // Size, image, noRepeat and noSync are set to fixed defaults, and posted
                    // values for them are not read. Each choice gets the current time as
                    // lastChanged.
                    choice.wide = 1;
                    choice.high = 1;
                    // Positions follow posting order. With 10 keys, keys 1 to 8 fill row 1,
                    // columns 1 to 8, and keys 9 and 10 take row 2, columns 1 and 2.
                    choice.row = rowIndex;
                    choice.column = colIndex;
                    choice.imageName = "posBtn01";
                    choice.noRepeat = true;
                    Timestamp ts = new Timestamp(System.currentTimeMillis());
                    choice.lastChanged = ts;
                    choice.noSync = false;
                    choicePage.choices.add(choice);
                    
                    // Lay keys out in rows of eight
                    if (colIndex >= 8) {
                        colIndex = 1;
                        rowIndex++;
                    } else {
                        colIndex++;
                    }
                }
                choicePages.add(choicePage);
            }
            // The whole set of pages is handed to the core in one call under the group name.
            core.updateChoiceKeys(newChoiceGroup, choicePages);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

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
    
}
