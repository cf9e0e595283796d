/*
 * Serves the alternate-tax list to web clients and saves or deletes single entries in it. Each
 * handler first checks the session token and returns at once if it fails. It then reloads the full
 * list from the core into the shared field, edits it in memory and writes the whole list back with
 * saveAllAlternateTaxes. Entries are addressed by their position in that list, so both the posted
 * tax id and the delete parameter act as list indexes.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.AlternateTax;
import QuasaLix.JSONString;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlternativeTaxesController extends AbstractController {
    /**
     * Reloaded from the core at the start of each handler, and holds the list being edited during
     * that one call.
     */
    POSDataContainer alternateTaxes = null;

    public AlternativeTaxesController(ZenveRelWebServerNew zenveRelWS, ServerCore serverCore, Socket socket, String uri, Hashtable parameters) {
        super(zenveRelWS, serverCore, socket, uri, parameters);
    }

    public void getAlternativeTaxes() {
        if (sessionTokenValid()==false) return;

        alternateTaxes = core.getAlternateTaxesList();
        if (alternateTaxes != null && alternateTaxes.isEmpty() == false) {
            JSONArray taxList = new JSONArray();
            int taxCount = alternateTaxes.size();
            for (int i = 0; i < taxCount; i++) {
                AlternateTax alternateTax = (AlternateTax) alternateTaxes.get(i);
                taxList.put(alternateTax.toJson());
            }

            String jsonString = jsonObjectToResultsObject(taxList).toString();
            webServer.sendJsonResponse(socket, jsonString);
        }
    }

    public void saveAlternativeTax() {
        if (sessionTokenValid()==false) return;

        alternateTaxes = core.getAlternateTaxesList();
        String alternativeTax = parameters.get("alternativeTax");
        alternativeTax = decodeJsonString(alternativeTax);
        // The request value is decoded before it is parsed into an AlternateTax, and its id picks
        // the list slot to overwrite.
        AlternateTax savedAlternateTax = new AlternateTax(new JSONString(alternativeTax));
        boolean success = false;

        // For example, with three stored taxes an id of 1 overwrites the second entry in place,
        // while an id of 7 is past the end of the list, so the posted tax is appended as a fourth
        // entry.
        int altTaxId = savedAlternateTax.id;
        AlternateTax altTax = null;
        try {
            // An id outside the list makes get throw, leaving altTax null so the tax is appended
            // below.
            altTax = (AlternateTax) alternateTaxes.get(altTaxId);
            if (altTax != null) {
                success = true;
                altTax.id = savedAlternateTax.id;
                altTax.itemType = savedAlternateTax.itemType;
                altTax.taxAuthority = savedAlternateTax.taxAuthority;
                altTax.taxRate = savedAlternateTax.taxRate;
                altTax.taxableSubTotal = savedAlternateTax.taxableSubTotal;
                alternateTaxes.set(altTaxId, altTax);
                core.saveAllAlternateTaxes(alternateTaxes);
            }
        } catch (Exception ex) {
            // A non-null altTax means the lookup worked and the failure came from the copy or the
            // save, so an error reply is sent rather than falling through to an append.
            if (altTax != null) {
                sendErrorJsonResponse(ex.toString());
                return;
            }
        }
        
        // This is the append path: the posted tax keeps its own id, goes to the end of the list,
        // and the whole list is saved.
        if (altTax == null && success == false) {
            alternateTaxes.add(savedAlternateTax);
            core.saveAllAlternateTaxes(alternateTaxes);
        }

        // Both the update path and the append path answer with {"results":{"success":true}}.
        JSONObject jsonObject = new JSONObject();
        JSONObject resultsObject = new JSONObject();
        try {
            resultsObject.put("success", true);
            jsonObject.put("results", resultsObject);
            
            webServer.sendJsonResponse(socket, jsonObject.toString());
        } catch (JSONException ex) {
        }
    }

    public void deleteAlternativeTax() {
        if (sessionTokenValid()==false) return;

        alternateTaxes = core.getAlternateTaxesList();

        // The parameter is a list index written as text. A missing or non-numeric value, or an
        // index out of range, ends in the catch with nothing found, and the reply is success false
        // with status 500.
        String alternateTaxId = parameters.get("selectedAlternateTax");
        AlternateTax deletedAlternateTax = null;
        try {
            deletedAlternateTax = (AlternateTax) alternateTaxes.get(Integer.parseInt(alternateTaxId));
        } catch (Exception ex) {
        }
        boolean returnSuccess = false;
        if (deletedAlternateTax != null) {
            returnSuccess = true;
            // remove(Object) drops the first entry equal to the one fetched.
            alternateTaxes.remove(deletedAlternateTax);
            core.saveAllAlternateTaxes(alternateTaxes);
        }

        JSONObject jsonObject = new JSONObject();
        try {
            if (returnSuccess) {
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
