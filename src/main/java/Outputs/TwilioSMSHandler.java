/*
 * Sends SMS messages through the Twilio REST API for the server core. initialize reads the Debug
 * and ServerUrl settings, registers this handler with the core and then loads the account SID,
 * Basic-auth credentials and sender number from the company setup. getCompanyData must therefore
 * run before a send can carry those values. sendSMS starts one background thread per message, and
 * that thread calls sendRequest, which posts a form-encoded request and returns a status tag
 * followed by the response body. Log lines go to core.input through output, and failures in the
 * thread go to core.raiseException.
 */
package Outputs;

import MilaRa.ZenveRelSMSHandlerBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;

import QuasaLix.CompanySetupInfo;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class TwilioSMSHandler implements ServerObject, ZenveRelSMSHandlerBase {

    ServerCore core = null;
    String userDir = "";
    String pathSeparator = "";
    boolean debug = false;
    /**
     * Read timeout in milliseconds for each request; no setting changes it.
     */
    int timeout = 5000;

    String twilioSID = "";
    /**
     * Base64 of key:secret for the Authorization header, built by getCompanyData; empty until
     * then.
     */
    String baseCredentials = "";
    /**
     * Sender number as digits with a leading 1, set by getCompanyData.
     */
    String sendFromNumber = "";
    /**
     * The Twilio API address; the ServerUrl setting replaces it (e.g. a stand-in on this machine).
     */
    String serverUrl = "https://api.twilio.com";

    @Override
    public void initialize(ServerCore core, Hashtable settings) {
        this.core = core;
        userDir = System.getProperty("user.dir");
        pathSeparator = System.getProperty("file.separator");

        String setting = (String) settings.get("Debug");
        if(setting != null && !setting.isEmpty())
            debug = Boolean.parseBoolean(setting);

        setting = (String) settings.get("ServerUrl");
        if(setting != null && !setting.isEmpty())
            serverUrl = setting;

        core.setSMSHandler(this);

        getCompanyData();
    }

    public void getCompanyData() {
        CompanySetupInfo data = core.getCompanySetup();
        if (data != null) {
            // smsAuth1 becomes the account SID in the request path.
            if (data.smsAuth1 != null && !data.smsAuth1.isEmpty())
                twilioSID = data.smsAuth1;

            // Both parts are needed; if either is null or empty, baseCredentials keeps its
            // previous value.
            if ( (data.smsAuth2 != null &&!data.smsAuth2.isEmpty()) && (data.smsAuth3 != null && !data.smsAuth3.isEmpty())) {
                // Spaces are removed and the stripped values are written back into the setup
                // object, so later readers of it see them too.
                data.smsAuth2 = data.smsAuth2.replaceAll(" ","");
                data.smsAuth3 = data.smsAuth3.replaceAll(" ","");
                // NO_WRAP keeps the Base64 text on one line, as a header value needs.
                baseCredentials = android.util.Base64.encodeToString(( data.smsAuth2 + ":" + data.smsAuth3).getBytes(), android.util.Base64.NO_WRAP);
            }

            if (data.smsPhone != null && !data.smsPhone.isEmpty()) {
                sendFromNumber = data.smsPhone;
                // Keeps digits and dots, then adds a leading 1 if absent: "(555) 123-4567" becomes
                // 5551234567 and then 15551234567.
                sendFromNumber = sendFromNumber.replaceAll("[^0-9.]", "");
                if(!sendFromNumber.startsWith("1"))
                    sendFromNumber = "1" + sendFromNumber;
            }
        }
    }

    @Override
    public void output(String msg) {
        // Log lines are fed into the core's input.
        core.input(msg);
    }

    @Override
    public String sendSMS(String sendToNumber, String message) {

        // A null or empty message returns Failed without starting a thread.
        if (message != null && !message.isEmpty() ) {
            try {
                SendSMSThread thread = new SendSMSThread(sendToNumber, message);
                thread.start() ;
                // OK only means the thread started; delivery errors come later through
                // core.raiseException.
                return "OK";
            }
            catch( Exception ex) {
                core.raiseException(ex);
            }
        }
        return "Failed";
    }

    private class SendSMSThread extends Thread {

        String sendToNumber;
        String message;

        public SendSMSThread ( String sendToNumber, String message) {
            this.sendToNumber = sendToNumber;
            this.message = message;
        }
        @Override
        public void run() {
            try {
                String result = sendRequest(sendToNumber, message);
                // On a 200 or 201 reply the returned string begins with <Status>OK</Status>, so
                // this test looks for OK anywhere in it.
                if(!result.contains("OK"))
                    throw new RuntimeException("SMS Message Failed");
            }
            catch (Exception ex) {
                core.raiseException( ex );
            }
        }
    }

    public String sendRequest(String sendToNumber, String message) {

        String method = "POST";
        String status = "OK";
        String result = "";

        String phoneNumber = sendToNumber;
        if (sendToNumber != null && !sendToNumber.isEmpty()) {
            // Same normalization as the sender number; a null or empty number is passed on
            // unchanged.
            phoneNumber = sendToNumber.replaceAll("[^0-9.]", "");
            if(!phoneNumber.startsWith("1"))
                phoneNumber = "1" + phoneNumber;
        }

        String accountURL = serverUrl + "/2010-04-01/Accounts/" + twilioSID +"/Messages.json";
        HttpURLConnection con = null;

        try {
            // The null arguments give default key and trust managers; setDefault also makes this
            // context the default for the whole process.
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            sc.init( null,null, null);
            SSLContext.setDefault(sc);
            SSLSocketFactory sslSocketFactory = sc.getSocketFactory();

            int iError = 0;
            String responseAll = "";

            // Both branches below end the loop, a 2xx reply with an empty body too.
            while (iError == 0) {    // repeats the request until a response body arrives or the request fails

                String sURL = accountURL;
                URL obj;
                obj = new URL(sURL);

                con = (HttpURLConnection) obj.openConnection();
                // An http ServerUrl yields a plain connection, which skips the TLS socket factory.
                if (con instanceof HttpsURLConnection)
                    ((HttpsURLConnection) con).setSSLSocketFactory(sslSocketFactory);

                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                con.setRequestProperty ("Authorization", "Basic " + baseCredentials);

                con.setRequestMethod(method);

                if (method.equalsIgnoreCase("POST") && message != null) {
                    // Each value is URL-encoded before it goes into the form body as To, Body and
                    // From.
                    String data = "&To=" + URLEncoder.encode(phoneNumber, "UTF-8");
                    data += "&Body=" + URLEncoder.encode(message, "UTF-8");
                    data += "&From=" + URLEncoder.encode(sendFromNumber, "UTF-8");
                    output("Request: " + method + " " + sURL + " / " + data);

                    con.setDoOutput(true);

                    if(debug)
                        core.input("using Timeout of " + timeout);

                    // Only the read timeout is set here.
                    con.setReadTimeout(timeout);
                    con.setRequestProperty("Content-Length", "" + data.length());

                    try (OutputStream os = con.getOutputStream()) {
                        os.write(data.getBytes("UTF-8"));
                    }
                }

                StringBuilder response = new StringBuilder();
                int responseCode = con.getResponseCode();
                // Twilio answers a created message with 201, so both 200 and 201 count as success.
                if (responseCode == HttpsURLConnection.HTTP_OK || responseCode == HttpsURLConnection.HTTP_CREATED) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                    String responseLine = null;
                    while ((responseLine = in.readLine()) != null) {
                        response.append(responseLine + "\n");
                    }
                    in.close();
                    responseAll = responseAll + response.toString();
                    result = responseAll;
                    output("Response:");
                    output(responseAll);
                    iError = 1;
                } else {
                    status = "Failed";
                    // On 401 the error body becomes the result beside the Failed status; any other
                    // code is only logged and leaves result empty.
                    if(responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                        output("Twilio Credentials Invalid");
                        BufferedReader in = new BufferedReader(new InputStreamReader(con.getErrorStream(), "utf-8"));
                        String responseLine = null;
                        while ((responseLine = in.readLine()) != null) {
                            response.append(responseLine + "\n");
                        }
                        in.close();
                        responseAll = responseAll + response.toString();
                        result = responseAll;
                        output("Response:");
                        output(responseAll);
                    }
                    else {
                        output(con.getResponseMessage() + "");
                        BufferedReader in = new BufferedReader(new InputStreamReader(con.getErrorStream(), "utf-8"));
                        String responseLine = null;
                        while ((responseLine = in.readLine()) != null) {
                            response.append(responseLine + "\n");
                        }
                        output(response.toString());
                        in.close();
                        output("" + response.toString());
                    }
                    iError = 1;

                }

                if ( responseAll != null && !responseAll.isEmpty() ) {    // a response body was received
                    iError = 1;     // all done
                }
            }

        } catch (Exception e) {
            // Any exception, such as a read timeout, gives Failed with whatever result already
            // held.
            status = "Failed";
            output(e.getMessage());

            e.printStackTrace();
        } finally {
            if (con != null)
                con.disconnect();
        }

        // For example a success yields <Status>OK</Status> followed by the JSON body, and a 500
        // yields just <Status>Failed</Status>.
        String stReturn = "<Status>" + status + "</Status>";
        stReturn += result;
        return stReturn;
    }
}
