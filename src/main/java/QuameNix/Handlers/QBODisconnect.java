/*
 * Handles the accounting disconnect page, protected by the same password check as the other
 * handlers. A "disconnect" action, matched ignoring case, calls core.qboDisconnect and replies
 * with the bare text "OK". Any other request renders the page with the re-encrypted password.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import java.net.Socket;
import java.util.Hashtable;

public class QBODisconnect {
    ZenveRelWebServerNew webServer;
    ServerCore core;
    Socket socket;
    String path;
    Hashtable parameters;

    public QBODisconnect(ZenveRelWebServerNew ws, ServerCore sc, Socket sckt, String path, Hashtable params){
        this.webServer = ws;
        this.core = sc;
        this.socket = sckt;
        this.path = path;
        this.parameters =  params;
    }
    
    public void handle()
    {
        String password = (String)this.parameters.get("password");
        password = this.webServer.decryptData(password);
        if (this.webServer.validPassword(password)) {
            String action = (String)this.parameters.get("submitAction");
            // The action reply is plain text rather than HTML, so the caller reads "OK" directly.
            if (action != null && action.equalsIgnoreCase("disconnect")) {
                this.core.qboDisconnect();
                this.webServer.sendResponse(this.socket, "OK");
                return;
            }
            String html = this.webServer.getHtml(this.webServer.userDir + this.webServer.pathSeparator + "ZenveRelHtml" + this.webServer.pathSeparator + this.path);
            html = Utility.replaceDataTag(html, "Password", this.webServer.encryptData(password));
            
            this.webServer.sendResponse(this.socket, html);
            return;
        }
        this.webServer.sendInvalidLoginPage(this.socket);
    }
    
}
