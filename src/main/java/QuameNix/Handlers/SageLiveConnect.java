package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.SageAuth;

import java.net.Socket;
import java.util.Hashtable;

/**
 *
 * @Web POSDevice Web Server Class
 *
 *      SageLiveConnect Class - used to update Sage Live authorization parameters
 *
 */
public class SageLiveConnect {

    ZenveRelWebServerNew webServer;
    ServerCore core;
    Socket socket;
    String path;
    Hashtable parameters;

    public SageLiveConnect(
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
        // Decrypt and validate password
        String password = (String)parameters.get("password");
        password = webServer.decryptData(password);
        if (webServer.validPassword(password) == true)
        {
            // Get Sage auth parameters object
            SageAuth sageAuth = core.getSageAuth();
            if (sageAuth != null)
            {
                boolean setKeySecret = false;
                String param = (String)parameters.get("setKeySecret");
                if (param != null)
                {
                    if (param.equalsIgnoreCase("true") == true)
                        setKeySecret = true;
                }
                if (setKeySecret == true)
                {
                    // An object exists - save the Consumer Key and Secret 
                    sageAuth.setConsumerKey((String)parameters.get("sageKey"));
                    sageAuth.setConsumerSecret((String)parameters.get("sageSecret"));

                    // and send user to Sage Live to authorize access
                    String testURL = "https://203.0.113.1/sage_live_authorization";
                    testURL = testURL.replaceAll(" ", "%20");
                    webServer.sendResponseRedirect(socket, "", testURL);
                    return;                    
                }
                

                // Return the page with Consumer Key and Secret
                String page = webServer.getHtml(webServer.userDir + 
                    webServer.pathSeparator + "ZenveRelHtml" + webServer.pathSeparator + path);
                String key = sageAuth.getConsumerKey();
                String secret = sageAuth.getConsumerSecret();
                if ( (key != null && key.isEmpty() == false) &&
                     (secret != null && secret.isEmpty() == false))
                {
                    page = Utility.replaceDataTag(page, "sageKey", key);
                    page = Utility.replaceDataTag(page, "sageSecret", secret);
                }
                else
                {
                    page = Utility.replaceDataTag(page, "sageKey", "");
                    page = Utility.replaceDataTag(page, "sageSecret", "");
                }

                // Insert the password and send the page
                page = Utility.replaceDataTag(page, "Password", webServer.encryptData(password));
                webServer.sendResponse(socket, page);
                return;
            }
            else
            {
                // No Sage object - send user to Connect page to begin
                // authorization process by entering Sage Key and Secret
                String page = webServer.getHtml(webServer.userDir + 
                        webServer.pathSeparator + "ZenveRelHtml" + webServer.pathSeparator + path);
                page = Utility.replaceDataTag(page, "Password", webServer.encryptData(password));
                webServer.sendResponse(socket, page);
                return;                    
            }
            
        }
        else
            webServer.sendInvalidLoginPage(socket); 
    }
}
