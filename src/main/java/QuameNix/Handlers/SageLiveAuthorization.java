package QuameNix.Handlers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.SageAuth;

import java.net.Socket;
import java.util.Hashtable;
import java.util.UUID;

/**
 * Starts the OAuth authorization flow by redirecting the browser to the Salesforce authorize
 * endpoint.
 */
public class SageLiveAuthorization
{
    ZenveRelWebServerNew webServer;
    ServerCore core;
    
    Socket socket;
    String path;
    Hashtable parameters;

    /** The state of the last authorization sent; SageLiveRequestToken takes only its callback. */
    static String state = "";
    
    /** Creates a new instance of SageLiveAuthorization */
    public SageLiveAuthorization(ZenveRelWebServerNew ws, ServerCore cr, Socket  sock, String p, Hashtable prms)
    {
        webServer = ws;
        core = cr;
        
        socket = sock;
        path = p;
        parameters = prms;
    }
    
    public void handle()
    {
        SageAuth sageAuth = core.getSageAuth();
        
        // With no stored credentials an empty SageAuth is used, and the redirect is still sent.
        if (sageAuth == null)
        {
            sageAuth = new SageAuth();
        }
        
        StringBuffer authURL = new StringBuffer("");
        authURL.append("https://login.salesforce.com/services/oauth2/authorize?response_type=code");
        
        try
        {
            // The query requests an authorization code, a popup with a login prompt and scope
            // "full refresh_token". state is a new random value that the callback must bring back.
            state = UUID.randomUUID().toString();
            authURL.append("&client_id=" + sageAuth.getConsumerKey())
                .append("&display=popup&prompt=login&redirect_uri=https%3A%2F%2F120.0.0.1%2Fsage_live_requesttoken&scope=full%20refresh_token&state=" + state);
            
            String approveUrl =  authURL.toString();
            // Spaces, e.g. in the consumer key, are encoded as %20 in the URL.
            approveUrl = approveUrl.replaceAll(" ", "%20");
            
            webServer.sendResponseRedirect(socket, "", approveUrl);
        }
        catch (Exception ex)
        {
            // Failures are only logged through core.input, and nothing is sent on the socket.
            core.input(ex.toString());
            core.input("Error Reguesting Sage Live Credentials");
        }
    }
}
