/*
 * Handles the accounting integrator's back office requests. Each route method checks the session
 * token, asks ServerCore for the work and writes exactly one JSON reply to the socket. Employee
 * import, import reset, the sales export and the GL account list go to ImportExportController,
 * ExportSalesController or ItemsController, built on the same socket, path and parameters, and
 * that controller writes the reply. Boolean results go through sendSuccess, which answers with
 * status 200 for true and 500 for false.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.AccountingCompany;
import QuasaLix.IntegratorLogMessage;

import java.net.Socket;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the accounting integrator: imports, the sales export, its status log, its GL
 * accounts and companies, and marking a reset as exported. Employee import, import reset and the
 * sales export are ImportExportController's and ExportSalesController's.
 */
public class AccountingController extends AbstractController {

    public AccountingController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
    }

    public void importCustomers() {

        // A failed check has already written the INVALID_SESSION reply, so the method must return
        // without writing a second reply.
        if (sessionTokenValid() == false) {
            return;
        }

        // The request's boolean result only picks the reply: true gives {"success":true} with
        // status 200, false gives status 500.
        sendSuccess(core.importCustomersRequest());
    }

    public void importItems() {

        if (sessionTokenValid() == false) {
            return;
        }

        sendSuccess(core.importInventoryRequest());
    }

    public void importEmployees() {

        if (sessionTokenValid() == false) {
            return;
        }

        // The delegate writes the reply on the shared socket, so nothing may be written here after
        // this call.
        new ImportExportController(webServer, core, socket, path, parameters).importEmployees();
    }

    public void importReset() {

        if (sessionTokenValid() == false) {
            return;
        }

        new ImportExportController(webServer, core, socket, path, parameters).importReset();
    }

    public void exportSales() {

        // The request is passed on unchanged with no session check here; ExportSalesController
        // answers it.
        new ExportSalesController(webServer, core, socket, path, parameters).exportSales();
    }

    /**
     * results: the integrator's status log, oldest first, or newest first with parameter
     * sortDescending=true.
     */
    public void getIntegrationStatusLogs() {

        if (sessionTokenValid() == false) {
            return;
        }

        Vector messages = new Vector();
        String log = core.getIntegratorLog();
        if (log != null && log.isEmpty() == false) {
            // Each string in this list becomes one IntegratorLogMessage, kept in log order, so the
            // list starts oldest first.
            Vector list = Utility.getElementList("IntegratorMessage", log);
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    messages.add(new IntegratorLogMessage((String) list.get(i)));
                }
            }
        }

        // A missing sortDescending decodes to "" and gives false; only "true" in any case, after
        // trimming, reverses the list.
        if (decodeJsonBoolean(parameters.get("sortDescending"))) {
            Collections.reverse(messages);
        }

        JSONArray logList = new JSONArray();
        for (int i = 0; i < messages.size(); i++) {
            logList.put(((IntegratorLogMessage) messages.get(i)).toJson());
        }

        webServer.sendJsonResponse(socket, jsonObjectToResultsObject(logList).toString());
    }

    /**
     * The GL accounts are the integrator's sales accounts.
     */
    public void getGlAccounts() {

        new ItemsController(webServer, core, socket, path, parameters).getSalesAccounts();
    }

    /**
     * results: the companies of the accounting software (empty when the integrator has no list).
     */
    public void getCompanyList() {

        if (sessionTokenValid() == false) {
            return;
        }

        JSONArray companyList = new JSONArray();
        Vector companies = core.getCompanyInfoList();
        if (companies != null) {
            for (int i = 0; i < companies.size(); i++) {
                Object company = companies.get(i);
                // Entries that are not AccountingCompany objects are skipped, so the list can come
                // back empty.
                if (company instanceof AccountingCompany) {
                    companyList.put(((AccountingCompany) company).toJson());
                }
            }
        }

        webServer.sendJsonResponse(socket, jsonObjectToResultsObject(companyList).toString());
    }

    /**
     * Parameters till and sequence: the reset marked as sent to accounting.
     */
    public void markSequenceExported() {

        if (sessionTokenValid() == false) {
            return;
        }

        String till = decodeJsonString(parameters.get("till"));
        int sequence = 0;
        try {
            // A missing or unparsable value leaves sequence at 0. For example "abc" gives 0, and
            // the check below then rejects it.
            sequence = Integer.parseInt(decodeJsonString(parameters.get("sequence")).trim());
        } catch (NumberFormatException e) {
        }

        // The request is refused with a 500 status when it has no till or its sequence is not
        // positive; for example, sequence "-3" is refused.
        if (till.isEmpty() || sequence <= 0) {
            sendSuccess(false);
            return;
        }

        core.updateSequenceSentToAccounting(till, sequence, true);
        sendSuccess(true);
    }

    private void sendSuccess(boolean success) {

        JSONObject json = new JSONObject();
        try {
            json.put("success", success);
        } catch (JSONException e) {
        }
        // A JSONException is ignored here; the status code alone still shows whether the request
        // succeeded.
        webServer.sendJsonResponse(socket, json.toString(), success ? 200 : 500);
    }
}
