/*
 * Handles the return leg of the Sage Live authorization: it takes the code and state the browser
 * brings back and checks that state against the one kept in SageLiveAuthorization. It then posts
 * an authorization_code grant, with the stored consumer key and secret, to the token endpoint over
 * a TLSv1.2 connection. On HTTP 200 it reads the XML reply, pulls the token fields from its OAuth
 * element, saves them through core.setSageAuthValues and sends the connected page. Any other
 * status relays the error body to the browser, while a state mismatch or an exception sends a
 * fixed error text.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.SageAuth;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 *
 * @POSDevice Sage Live Request Token Class
 * 
 * Requests the authentication token from Sage Live for access
 */
public class SageLiveRequestToken 
{

    /**
     * Per-request context set once by the constructor and only read by handle.
     */
    ZenveRelWebServerNew webServer;
    ServerCore core;
    Socket socket;
    String path;
    Hashtable parameters;

    public SageLiveRequestToken(
            ZenveRelWebServerNew webServer, 
            ServerCore core,
            Socket socket,
            String path,
            Hashtable parameters)
    {
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }
    
    public void handle()
    {        
        // Collects the raw token reply, line by line, before its elements are parsed.
        String reflectedToken = "";
        
        // Get the authorization code from the SageLive response
        String sageLiveCode = "";
        // Null when the request has no code parameter; the check below treats null and empty
        // alike.
        sageLiveCode = (String)parameters.get("code");
        
        // Get Sage authorization object         
        SageAuth sageAuth = core.getSageAuth();
        // When the core holds no SageAuth, a fresh object is used, so the post is still built from
        // whatever its getters return for key and secret.
        if (sageAuth == null)
            sageAuth = new SageAuth(); // new object
        
        // Only the callback of the authorization sent here (SageLiveAuthorization) brings back its state
        if (sageLiveCode != null && sageLiveCode.isEmpty() == false
                && SageLiveAuthorization.state.isEmpty() == false && SageLiveAuthorization.state.equals(parameters.get("state")))
        {
            HttpsURLConnection con = null;
            OutputStreamWriter wr = null;
            BufferedReader br = null;
            try 
            {
                // The form body is assembled by hand, so each value goes in as given; format=xml
                // asks for the XML reply that Utility.getElement reads below.
                StringBuffer postData = new StringBuffer("grant_type=authorization_code&");
                postData.append("code=" + sageLiveCode + "&");  // Access code from SageLive auth response
                postData.append("client_id=" + sageAuth.getConsumerKey() + "&");  // Connected App on Sage Live
                postData.append("client_secret=" + sageAuth.getConsumerSecret() + "&");
                // The redirect_uri of the authorize request (SageLiveAuthorization): the code is exchanged only for it
                postData.append("redirect_uri=https%3A%2F%2F120.0.0.1%2Fsage_live_requesttoken&format=xml");

                core.input("Requesting access token from Sage");
                
                URL url = new URL("https://login.salesforce.com/services/oauth2/token");
                
                // Prep SSLContext 
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                // Passing nulls makes the context use the default key managers, trust managers and
                // random source.
                sc.init(null, null, null);
                SSLSocketFactory ssf = sc.getSocketFactory();

                con = (HttpsURLConnection) url.openConnection();
                con.setSSLSocketFactory(ssf);

                con.setRequestMethod("POST");
                // Needed before getOutputStream can be used to write the POST body.
                con.setDoOutput(true);

                wr = new OutputStreamWriter(con.getOutputStream());
                wr.write(postData.toString());
                // The body must be flushed before getResponseCode, which sends the request and
                // waits for the status.
                wr.flush();

                StringBuilder sb = new StringBuilder();

                // Only 200 reads getInputStream; on an error status HttpURLConnection throws from
                // that call, so the else branch reads getErrorStream instead.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) 
                {   //success

                    br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));                    
                    String line = null;
                    while ((line = br.readLine()) != null) {                
                        // readLine strips line ends, so a newline is added back to keep the
                        // reply's line structure.
                        sb.append(line + "\n");
                    }
                    br.close();


                    // SUCCESS - read the token response
                    reflectedToken = sb.toString();
                    core.input("Access Token Response received from Sage");
                    
                    // Get access_token, refresh_token, instance_url, issued_at
                    String accessToken = "";
                    String refreshToken = "";
                    String instanceUrl = "";
                    String issuedAt = "";
                    
                    // All token fields sit inside the OAuth element; an empty result skips saving
                    // and the connected page.
                    String oauth = Utility.getElement("OAuth", reflectedToken);
                    if (oauth != null && oauth.isEmpty() == false)
                    {
                        accessToken = Utility.getElement("access_token", oauth);
                        refreshToken = Utility.getElement("refresh_token", oauth);
                        instanceUrl = Utility.getElement("instance_url", oauth);
                        issuedAt = Utility.getElement("issued_at", oauth);
                        // When the reply has no issued_at, the current time in epoch milliseconds
                        // is stored instead.
                        if (issuedAt.isEmpty() == true)
                            issuedAt = (new Date().getTime() + "");
                        
                        // Save the tokens
                        core.setSageAuthValues(accessToken, refreshToken, issuedAt, instanceUrl);
                        String page = webServer.getHtml(webServer.userDir + 
                            webServer.pathSeparator + "ZenveRelHtml" + webServer.pathSeparator + "sagelive_connected.html");
                        webServer.sendResponse(socket, page);
                    }
                    
                    
                }
                else 
                {
                    // FAIL - send the error response from SageLive
                    String x = "" + con.getResponseMessage();
                    // The status message is logged first, then the error body is both sent to the
                    // browser and logged.
                    core.input(x);
                    br = new BufferedReader(new InputStreamReader(con.getErrorStream(), "utf-8"));                    
                    String line = null;
                    while ((line = br.readLine()) != null) {                
                        sb.append(line + "\n");
                    }
                    br.close();
                    x = sb.toString();
                    webServer.sendResponse(socket, x);
                    core.input(x);
                }

                wr.close();

            } 
            catch (Exception e) 
            {
                // Any failure in setup, sending or parsing is logged, raised to the core and
                // reported to the browser with the same text used for a bad state.
                e.printStackTrace();
                core.raiseException(e);
                webServer.sendResponse(socket, "Error requesting access token from Sage");
            }
            finally
            {
                // Each close is in its own try so a failure on one still lets the other close and
                // disconnect run.
                try
                {
                    if (br != null)
                        br.close();
                }
                catch (Exception ex)
                {
                }
                try
                {
                    if (wr != null)
                        wr.close();
                }
                catch (Exception ex)
                {
                }
                if (con != null)
                    con.disconnect();
            }       
        }
        else
            webServer.sendResponse(socket, "Error requesting access token from Sage");
        
        
        
    }
        
}
