/*
 * Serves web requests that read, set and clear operator messages, each tied to an item type
 * string. The core keeps a list of the item types that have a message and stores each text under
 * its type. getMessages walks that list in order and fills messages, so the two containers line up
 * by index. Save and delete change the stored text and then write the edited type list back with
 * setOperatorMessagesList. Each handler runs only after the session token check passes.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.ItemType;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperatorMessageController extends AbstractController{
    /**
     * Message texts in the order of messageItemTypes, refilled by getMessages.
     */
    POSDataContainer messages = null;
    /**
     * All item types from the core, loaded by getMessages with blank names removed.
     */
    POSDataContainer itemTypes = null;
    POSDataContainer messageItemTypes = null;

    public OperatorMessageController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
    }

    /**
     * messageItemTypes is loaded before getMessages because getMessages reads it. Each message is
     * paired with the type at the same index. Any exception inside the loop ends it quietly, and
     * the array built so far is still sent.
     */
    public void getOperatorMessages() {
        if (this.sessionTokenValid()) {
            this.messageItemTypes = this.core.getOperatorMessagesList();
            this.getMessages();
            if(messages!=null){
               int size = messages.size();
               JSONArray outData = new JSONArray();
                try {
                    for (int i = 0; i < size; i++) {
                        JSONObject json = new JSONObject();
                        String mssg = (String) this.messages.get(i);
                        if(mssg!=null){
                            json.put("message", mssg);
                        }
                        String itemTypeStr = (String) this.messageItemTypes.get(i);
                        if(itemTypeStr!=null){
                            json.put("itemType", itemTypeStr);
                        }
                        outData.put(json);
                    }
                } catch (Exception e) {
                }
                JSONObject jsonObj = jsonObjectToResultsObject(outData);
                this.webServer.sendJsonResponse(this.socket, jsonObj.toString());
            }
        }
    }

    /**
     * Sets the message for one item type. The stored text is first written as an empty string,
     * then as the new message. The type is appended only if it is not already listed, so saving
     * twice for one type keeps a single list entry. A whitespace-only message or an empty type
     * fails with status 500.
     */
    public void saveOperatorMessage() {
        if (this.sessionTokenValid()) {
            this.messageItemTypes = this.core.getOperatorMessagesList();
            
            boolean success = false;
                      
            String itemTypeStr = decodeJsonString(this.parameters.get("itemType"));
            String mssg = decodeJsonString(this.parameters.get("newOperatorMessage"));
            this.getMessages();
            if (mssg != null && !mssg.trim().isEmpty()) {
                if (itemTypeStr != null && !itemTypeStr.equals("")) {
                    this.core.saveOperatorMessage(itemTypeStr, "");
                    this.core.saveOperatorMessage(itemTypeStr, mssg);
                    if (!this.messageItemTypes.contains(itemTypeStr)) {
                        this.messageItemTypes.add(itemTypeStr);
                    }
                    this.core.setOperatorMessagesList(messageItemTypes);
                    success = true;
                }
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

    /**
     * Clears the stored text and drops the type from the list. Nothing checks that the type was
     * listed, so an unlisted non-empty type still reports success.
     */
    public void deleteOperatorMessage() {
        if (this.sessionTokenValid()) {
            this.messageItemTypes = this.core.getOperatorMessagesList();           
            boolean success = false;
            String itemTypeStr = decodeJsonString(this.parameters.get("itemType"));
            if (!itemTypeStr.equals("") && itemTypeStr != null) {
                this.core.saveOperatorMessage(itemTypeStr, "");
                this.messageItemTypes.remove(itemTypeStr);
                this.core.setOperatorMessagesList(messageItemTypes);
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

    /**
     * Reloads itemTypes and reuses or creates messages, clearing it first so entries from an
     * earlier call don't pile up. For each non-null listed type it adds the stored text, or ""
     * when the core returns null. For example, types [A, B] with text only for A give messages
     * [textA, ""].
     */
    private void getMessages(){
        this.itemTypes = this.core.getAllItemTypes();
        int i, size;
        if(this.messages==null){
            this.messages = new POSDataContainer();
        }else{
            this.messages.clear();
        }
         if(itemTypes!=null){
            size = itemTypes.size();
            // Walks backwards so removing a blank type never shifts an index still to be visited.
            for(i=size-1; i>=0; i--){
                ItemType itemType = (ItemType) itemTypes.get(i);
                if(itemType.itemType.trim().isEmpty()){
                   itemTypes.remove(itemType);
                }
            }
        }

        String message;
        if(messageItemTypes!=null){
            size = messageItemTypes.size();
            for(i=0; i<size; i++){
                String itemInitials = (String) messageItemTypes.get(i);

                if(itemInitials!=null){
                    message = this.core.getOperatorMessage(itemInitials);
                    if(message!=null){
                        this.messages.add(message);
                    }else{
                        this.messages.add("");
                    }
                }
            }
        }
    }

    /**
     * Puts the container itself under "message"; a JSONException leaves the object empty.
     */
    private JSONObject toJson(POSDataContainer POSMssgCon) {
        JSONObject json = new JSONObject();
        
        try {
            json.put("message", (Object) POSMssgCon);
        } catch (JSONException e) {
        }
        
        return json;
    }
}
