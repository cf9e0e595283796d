/*
 * Handles web requests that list, save and delete comp reasons, each an integer id mapped to a
 * text reason, passing them between the request parameters and the ServerCore store. Each handler
 * first checks the session token and returns at once if it is invalid. The list handler answers
 * with an array of {id, reason} objects wrapped by jsonObjectToResultsObject, and the save and
 * delete handlers answer with a {"success": ...} object.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import java.net.Socket;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompReasonsController extends AbstractController {

    public CompReasonsController(
            ZenveRelWebServerNew webServer,
            ServerCore core,
            Socket socket,
            String path,
            Hashtable paramHashTable) {
        super(webServer, core, socket, path, paramHashTable);
    }

    public void getCompReasons() {
        if (!sessionTokenValid()) return;

        JSONArray jsonArray = new JSONArray();
        try {
            Hashtable reasonsHashTable = core.getCompReasonsHashtable();
            if(reasonsHashTable != null && !reasonsHashTable.isEmpty()) {
                // Hashtable enumeration order is unspecified, so the order of the array can differ
                // between calls; a null or empty table gives an empty array.
                Enumeration enumeration = reasonsHashTable.keys();
                while (enumeration.hasMoreElements()) {
                    Integer reasonId = (Integer) enumeration.nextElement();
                    int id = reasonId;
                    String reason = (String) reasonsHashTable.get(reasonId);
                    if (reason != null ) {
                        JSONObject reasonObject = new JSONObject();
                        reasonObject.put("id", id);
                        reasonObject.put("reason", reason);
                        jsonArray.put(reasonObject);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject jsonObject = jsonObjectToResultsObject(jsonArray);
        webServer.sendJsonResponse(socket, jsonObject.toString());
    }

    public void saveCompReasons() {
        if (!sessionTokenValid()) return;

        int result = 0;
        try {
            // Expects one URL-encoded JSON object such as {"id":3,"reason":"Spilled"}, which
            // becomes the one-entry table {3: "Spilled"} passed to updateCompReasons; a missing
            // parameter makes URLDecoder.decode throw, which is caught and answered with status
            // 500.
            String paramCompReason = parameters.get("compReason");
            paramCompReason = URLDecoder.decode(paramCompReason, "UTF-8");

            JSONObject compReasonJSONTemp = new JSONObject(paramCompReason);
            int reasonID = compReasonJSONTemp.getInt("id");
            String reason = compReasonJSONTemp.getString("reason");

            Hashtable compReasons = new Hashtable();
            // A blank or whitespace-only reason saves nothing and leaves result at 0, so the
            // caller gets success false with status 500.
            if (reason != null && !reason.trim().isEmpty()) {
                compReasons.put(reasonID, reason);
                core.updateCompReasons(compReasons);
                result = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject jsonStatus = new JSONObject();
        try {
            if (result != 0) {
                jsonStatus.put("success", true);
                webServer.sendJsonResponse(socket, jsonStatus.toString());
            } else {
                jsonStatus.put("success", false);
                webServer.sendJsonResponse(socket, jsonStatus.toString(), 500);
            }

        } catch (JSONException je) {
        }
    }

    public void deleteCompReasons() {
        if (!sessionTokenValid()) return;

        // The id goes through decodeJsonString before parseInt; a non-numeric value throws
        // NumberFormatException out of this method.
        int reasonID = Integer.parseInt(decodeJsonString(parameters.get("id")));

        Vector compReasonsId = new Vector();
        compReasonsId.add(reasonID);
        core.deleteCompReasons(compReasonsId);

        JSONObject jsonStatus = new JSONObject();
        try {
            // Success is reported as soon as deleteCompReasons returns; this method does not check
            // whether the id existed.
            jsonStatus.put("success", true);
            webServer.sendJsonResponse(socket, jsonStatus.toString());
        } catch (JSONException je) {
        }

    }


}
