/*
 * Handles linking an account with the IL tax authority and uploading audit files to it, with the
 * core doing the actual work. linkAccount receives a code and a Base64 state that carries the
 * company id, asks the core to connect, logs the outcome and redirects the browser to the IL tax
 * authority page. getStatus reads the core's link status table and reports whether the account is
 * linked and the time left on the refresh token as days, hours and minutes. It also reports the
 * serial number and the test flag from the Settings config. uploadAuditFiles runs the core upload
 * for a date range when the upload token is valid and no run is in progress, and returns report
 * HTML when the upload succeeds.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import android.util.Base64;

import java.net.Socket;
import java.sql.Timestamp;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class ILTaxAuthController extends AbstractController{

    public ILTaxAuthController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
    }

    public void linkAccount(){
        String code = parameters.get("code");
        String state = parameters.get("state");

        // Restore the Base64 padding
        while(state.length() % 4 != 0) {
            // Each pass appends one "=", e.g. a 10-character state gets two and becomes 12 long.
            state += "=";
        }


        String companyId = null;
        boolean isLinkSuccess = false;

        try {
            // The decoded bytes are read as UTF-8 to give the company id; a decode failure leaves
            // the link marked as failed.
            byte[] decoded = Base64.decode(state, Base64.DEFAULT);
            companyId = new String(decoded,"UTF-8");



            isLinkSuccess = core.connectILTaxAccount(code, companyId);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if(isLinkSuccess)
        {
            // The outcome reaches the user only through core.input; the redirect below carries an
            // empty error string in both cases.
            core.input("Successfully connected to the IL Tax Authority account.");
        }
        else
        {
            core.input("Could not connect to the IL Tax Authority account.");
        }

        String error = "";
        webServer.sendResponseRedirect(socket, error, "/#/il-tax-authority");
    }

    public void getStatus(){
        JSONObject jsonObject = new JSONObject();
        boolean isLinked;


        // May be null; each key is read only if present, falling back to 0 or false.
        Hashtable linkAccountStatus = core.getILTaxLinkAccountStatus();

        long showalcObj_expires_in = 0L;
        long showalcObj_consented_on =  0L;
        boolean isAuditFilesUploadTokenValid = false;
        if (linkAccountStatus != null)
        {
            // Values are cast directly, so the table must hold Long and Boolean objects under
            // these keys.
            if(linkAccountStatus.containsKey("refresh_token_expires_in"))
                showalcObj_expires_in = (long)linkAccountStatus.get("refresh_token_expires_in");
            if(linkAccountStatus.containsKey("consented_on"))
                showalcObj_consented_on = (long)linkAccountStatus.get("consented_on");
            if(linkAccountStatus.containsKey("isAuditFilesUploadTokenValid"))
                isAuditFilesUploadTokenValid = (boolean)linkAccountStatus.get("isAuditFilesUploadTokenValid");

        }

        // Linked only when the table exists, contains isLinked and that value is true.
        isLinked = linkAccountStatus != null && linkAccountStatus.containsKey("isLinked") && (boolean)linkAccountStatus.get("isLinked");

        try {
            jsonObject.put("isLinked", isLinked);
            // Splits the value as a count of seconds: 90061 gives 1 day, 1 hour and 1 minute;
            // diffSeconds holds the minutes within the hour.
            long diffSeconds = showalcObj_expires_in / 60 % 60;
            long diffHours = showalcObj_expires_in / (60 * 60) % 24;
            long diffDays = showalcObj_expires_in / (24 * 60 * 60);

            JSONObject expiredIn = new JSONObject();
            expiredIn.put("minutes", diffSeconds);
            expiredIn.put("hours", diffHours);
            expiredIn.put("days", diffDays);
            jsonObject.put("expiresIn", expiredIn);

            String serialNumber = core.getSerialNumber();
            jsonObject.put("serialNumber", serialNumber);
            jsonObject.put("isAuditFilesUploadTokenValid", isAuditFilesUploadTokenValid);

            Hashtable elements = new Hashtable();
            // The Settings elements from the config file fill the table; ILTaxAuthTest is true
            // only for the text "true", in any letter case.
            Utility.getElement("Settings", core.getZenveRelConfigFileContents(), elements);

            boolean ILTaxAuthTest = false;

            if(elements.containsKey("ILTaxAuthTest"))
                ILTaxAuthTest = ( (String)elements.get("ILTaxAuthTest")).equalsIgnoreCase("true");

            jsonObject.put("ILTaxAuthTest", ILTaxAuthTest);

            jsonObject.put("success", true);
        } catch (JSONException e) {
            // A JSON failure returns without sending any response.
            e.printStackTrace();
            return;
        }

        webServer.sendJsonResponse(socket, jsonObject.toString());
    }

    public void uploadAuditFiles(){
        try {
            Hashtable linkAccountStatus = core.getILTaxLinkAccountStatus();

            boolean isAuditFilesUploadTokenValid = false;
            if (linkAccountStatus != null && linkAccountStatus.containsKey("isAuditFilesUploadTokenValid"))
                isAuditFilesUploadTokenValid = (boolean)linkAccountStatus.get("isAuditFilesUploadTokenValid");

            JSONObject jsonObject = new JSONObject();
            String errorMessage = "";
            String html = "";
            // The running flag is sampled before the upload, so a run already in progress blocks a
            // new one.
            boolean alreadyRunning = webServer.isILAuditRunning;

            if (isAuditFilesUploadTokenValid && !alreadyRunning)
            {
                // caseNumber must parse as an int and both periods must be yyyy-mm-dd dates; bad
                // input throws to the outer catch, which answers 500 with the exception message.
                int caseNumber = Integer.parseInt(parameters.get("caseNumber"));
                String startPeriod = parameters.get("startPeriod");
                String endPeriod = parameters.get("endPeriod");

                int representorCompanyId = 0;
                // representorCompanyId is optional; a missing or non-numeric value becomes 0.
                if (parameters.containsKey("representorCompanyId"))
                {
                    String representorCompanyIdParam = parameters.get("representorCompanyId");
                    try {
                        representorCompanyId = Integer.parseInt(representorCompanyIdParam);
                    } catch (NumberFormatException e) {
                        System.out.println("representorCompanyId not set");
                        representorCompanyId = 0;
                    }
                }

                // Covers whole days: the start is midnight and the end is 23:59:59.
                Timestamp startDate = Timestamp.valueOf(startPeriod + " 00:00:00");
                Timestamp endDate = Timestamp.valueOf(endPeriod + " 23:59:59");

                errorMessage = core.uploadILAduitFiles(startDate, endDate, caseNumber, representorCompanyId);
                // The report HTML is read only when the core returned no error text.
                if (errorMessage.isEmpty())
                    html = Utility.getXml(webServer.getReportPath() + "audit_files_report.html");
            }

            // If the flag is set at this point, its message replaces any other error text.
            if (webServer.isILAuditRunning)
                errorMessage = core.getLiteral("The process is already running. Please wait for it to complete before starting it again.");

            // The flag is cleared only when this request did not find a run in progress.
            if (!alreadyRunning)
                webServer.isILAuditRunning = false;

            // success depends only on the error text, so a request with an invalid token reports
            // success with isTokenValid false and empty html.
            jsonObject.put("success", errorMessage.isEmpty());
            jsonObject.put("isTokenValid", isAuditFilesUploadTokenValid);
            jsonObject.put("errorMessage", errorMessage);
            jsonObject.put("html", html);
            webServer.sendJsonResponse(socket, jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
            webServer.sendJsonResponse(socket, e.getMessage(), 500);
        }
    }

}
