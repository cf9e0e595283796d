/*
 * Serves the price level schedule as JSON: it lists all entries, saves one entry and deletes one
 * by id. Each handler returns at once when sessionTokenValid() is false. Each handler reads the
 * list from core.getPriceLevelTimes() and edits that container in place. A save or delete then
 * hands the whole container back through core.updateAllPriceLevelTimes. An id of -1 marks an entry
 * that is not yet stored: a save appends it and a delete skips the search.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.JSONString;
import QuasaLix.POSDataContainer;
import QuasaLix.PriceLevelTime;

import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles requests relating to scheduling price level times
 */
public class PriceLevelTimesController extends AbstractController {

    /**
     * Parses twelve-hour clock times such as "02:30 PM". The pattern has no date fields, so a
     * parsed value holds only a time of day, and its getTime() count comes from the formatter's
     * default date in the local time zone.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");

    public PriceLevelTimesController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
    }

    public void getPriceLevelTimes() {
        if (!sessionTokenValid()) {
            return;
        }

        POSDataContainer priceLevelTimes = core.getPriceLevelTimes();

        // A missing list becomes an empty container, so the reply is an empty results array rather
        // than an error.
        if (priceLevelTimes == null) {
            priceLevelTimes = new POSDataContainer();
        }

        JSONArray jsonPriceLevelTimes = new JSONArray();

        int jj = priceLevelTimes.size();
        for (int j = 0; j < jj; j++) {
            PriceLevelTime plt = (PriceLevelTime) priceLevelTimes.get(j);
            jsonPriceLevelTimes.put(plt.toJson());
        }
        JSONObject jsonObjectResults = jsonObjectToResultsObject(jsonPriceLevelTimes);
        String jsonData = jsonObjectResults.toString();
        webServer.sendJsonResponse(socket, jsonData);
    }

    public void savePriceLevelTimes() {
        if (!sessionTokenValid()) {
            return;
        }
        PriceLevelTime savePriceLevelTime = null;

        POSDataContainer priceLevelTimes = core.getPriceLevelTimes();
        // The entry arrives as encoded JSON and is decoded before JSONString parses it; its id
        // then decides between update and insert.
        String priceLevelTimeJSONRaw = parameters.get("priceLevelTime");
        priceLevelTimeJSONRaw = decodeJsonString(priceLevelTimeJSONRaw);
        JSONString jsPriceLevelTime = new JSONString(priceLevelTimeJSONRaw);
        PriceLevelTime incomingPriceLevelTime = new PriceLevelTime(jsPriceLevelTime);
        int priceLevelTimeId = incomingPriceLevelTime.id;

        String priceStartStr = decodeJsonString(parameters.get("priceStart"));
        String priceEndStr = decodeJsonString(parameters.get("priceEnd"));

        // Start and end times are optional: if either parameter is missing, the times inside the
        // JSON entry are kept. If both are present they override those times, and a malformed time
        // ends the request with an error before anything is stored. Example: "09:00 AM" and "05:30
        // PM" give two millisecond values 30600000 apart, which is 8.5 hours.
        if (priceStartStr != null && priceEndStr != null) {
            Date priceStart = new Date();
            Date priceEnd = new Date();
            try {
                priceStart = timeFormat.parse(priceStartStr);
                priceEnd = timeFormat.parse(priceEndStr);
            } catch (ParseException e) {
                e.printStackTrace();
                sendErrorJsonResponse(e.toString());
                return;
            }
            incomingPriceLevelTime.priceStart = priceStart.getTime();
            incomingPriceLevelTime.priceEnd = priceEnd.getTime();
        }

        int existingPriceLevelTimeIndex = -1;
        try {
            // Only a stored id is looked up, and the first entry with a matching id wins.
            if (priceLevelTimeId != -1 && priceLevelTimes != null) {
                int jj = priceLevelTimes.size();
                for (int j = 0; j < jj; j++) {
                    PriceLevelTime check = (PriceLevelTime) priceLevelTimes.get(j);
                    if (check.id == priceLevelTimeId) {
                        savePriceLevelTime = (PriceLevelTime) priceLevelTimes.get(j);
                        existingPriceLevelTimeIndex = j;
                        break;
                    }
                }
            }

            // The stored object is updated field by field, so the same instance stays in the
            // container, and set() at its old index keeps the list order.
            if (savePriceLevelTime != null) {
                savePriceLevelTime.id = incomingPriceLevelTime.id;
                savePriceLevelTime.priceLevel = incomingPriceLevelTime.priceLevel;
                savePriceLevelTime.sunday = incomingPriceLevelTime.sunday;
                savePriceLevelTime.monday = incomingPriceLevelTime.monday;
                savePriceLevelTime.tuesday = incomingPriceLevelTime.tuesday;
                savePriceLevelTime.wednesday = incomingPriceLevelTime.wednesday;
                savePriceLevelTime.thursday = incomingPriceLevelTime.thursday;
                savePriceLevelTime.friday = incomingPriceLevelTime.friday;
                savePriceLevelTime.saturday = incomingPriceLevelTime.saturday;
                savePriceLevelTime.priceStart = incomingPriceLevelTime.priceStart;
                savePriceLevelTime.priceEnd = incomingPriceLevelTime.priceEnd;

                priceLevelTimes.set(existingPriceLevelTimeIndex, savePriceLevelTime);
                core.updateAllPriceLevelTimes(priceLevelTimes);
            } else {
                // An id of -1, or an id with no stored match, appends the incoming entry at the
                // end.
                priceLevelTimes.add(incomingPriceLevelTime);
                core.updateAllPriceLevelTimes(priceLevelTimes);
            }
        } catch (Exception e) {
            // Any failure while matching or storing sends an error response, and no success reply
            // follows it.
            sendErrorJsonResponse(e.toString());
            return;
        }
        // The success reply nests the flag as {"results":{"success":true}}, unlike the flat reply
        // from delete.
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonResults = new JSONObject();
        try {
            jsonResults.put("success", true);
            jsonObject.put("results", jsonResults);
            webServer.sendJsonResponse(socket, jsonObject.toString());
        } catch (JSONException e) {
        }
    }

    public void deletePriceLevelTimes() {
        if (!sessionTokenValid()) {
            return;
        }

        boolean result = false;
        String selectedPriceLevelTimeStr = parameters.get("selectedPriceLevelTime");

        POSDataContainer priceLevelTimes = core.getPriceLevelTimes();

        try {
            // The id comes as a string, and "-1" means nothing is selected. A non-numeric or
            // absent value throws inside the try and is returned as an error response.
            if (!selectedPriceLevelTimeStr.equalsIgnoreCase("-1") && priceLevelTimes != null) {
                int selectedPriceLevelTime = Integer.valueOf(selectedPriceLevelTimeStr);
                int jj = priceLevelTimes.size();
                for (int j = 0; j < jj; j++) {
                    PriceLevelTime check = (PriceLevelTime) priceLevelTimes.get(j);
                    if (check.id == selectedPriceLevelTime) {
                        // Only the first match is removed. Breaking right after remove also stops
                        // the loop from reading past the shortened list, since jj still holds the
                        // old size.
                        priceLevelTimes.remove(j);
                        core.updateAllPriceLevelTimes(priceLevelTimes);
                        result = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            sendErrorJsonResponse(e.toString());
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            // No match, or a "-1" id, answers {"success":false} with status 500; a removal answers
            // {"success":true} with the default status.
            if (result) {
                jsonObject.put("success", true);
                webServer.sendJsonResponse(socket, jsonObject.toString());
            } else {
                jsonObject.put("success", false);
                webServer.sendJsonResponse(socket, jsonObject.toString(), 500);
            }
        } catch (JSONException e) {
        }
    }
}
