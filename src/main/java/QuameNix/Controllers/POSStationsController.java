/*
 * Serves web requests that list POS stations and rename one. Station ids come from the core's
 * station container, and each name comes from a per-id lookup. A rename sends the core a one-entry
 * table that maps the id to its new name. Both handlers do nothing when the session token is
 * invalid.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.net.URLDecoder;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class POSStationsController extends AbstractController {

    public POSStationsController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
    }
    
    /**
     * Replies with a bare JSON array of {name, id} objects rather than the results wrapper. Any
     * failure while reading stations sends success false with status 500 instead of a partial
     * list.
     */
    public void getPOSStations() {
        JSONObject json;
        String name;
        String id;

        if (this.sessionTokenValid() == false) {
            return;
        }

        JSONArray jsonArr = new JSONArray();

        try {
            POSDataContainer con = this.core.getPOSStations();
            int count = con.size();
            for (int i = 0; i < count; i++) {
                id = (String) con.get(i);
                name = this.core.getPOSStationName(id);

                json = new JSONObject();

                json.put("name", name);
                json.put("id", id);

                jsonArr.put(json);
            }

        } catch (Exception e) {
            e.printStackTrace();
            this.webServer.sendJsonResponse(this.socket, "{\"success\":false}", 500);
            return;
        }

        this.webServer.sendJsonResponse(this.socket, jsonArr.toString());
    }

    /**
     * Expects posStation to hold URL-encoded JSON with id and name. The rename happens only when
     * the id equals a current station id exactly, with case counting. An unknown id, a missing
     * field or a decode error prints the error and ends with success false and status 500.
     */
    public void updatePosStation() {
        if (this.sessionTokenValid()) {
            String name;
            String id;
            boolean updated = false;

            try {
                String json = URLDecoder.decode(this.parameters.get("posStation"), "UTF-8");
                JSONObject jsonObj = new JSONObject(json);

                id = jsonObj.getString("id");
                name = jsonObj.getString("name");

                POSDataContainer con = this.core.getPOSStations();
                int count = con.size();
                String stationId;
                for (int i = 0; i < count; i++) {
                    stationId = (String) con.get(i);
                    if (id.equals(stationId)) {
                        // Only the matched station's new name is sent, keyed by its id.
                        Hashtable table = new Hashtable();
                        table.put(stationId, name);
                        this.core.updatePOSStations(table);
                        updated = true;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            JSONObject json = new JSONObject();
            try {
                if (updated) {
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
