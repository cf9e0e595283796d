/*
 * Shows the accounting connection page after a valid password check. It fills the page with the
 * re-encrypted password and a grant URL pointing back to this server. The URL is built from the
 * local host address and the web server port, and leads to the request-token path.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;

public class QBOConnect
{
    ZenveRelWebServerNew webServer;
    ServerCore core;
    Socket socket;
    String path;
    Hashtable parameters;

    public QBOConnect(ZenveRelWebServerNew ws, ServerCore sc, Socket sckt, String path, Hashtable params){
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
            // Unlike the product line handlers, a path separator is put between the html folder
            // and the request path.
            String html = this.webServer.getHtml(this.webServer.userDir + this.webServer.pathSeparator + "ZenveRelHtml" + this.webServer.pathSeparator + this.path);
            html = Utility.replaceDataTag(html, "Password", this.webServer.encryptData(password));

            // If the local host name cannot be resolved, the URL uses the plain "localhost" with
            // no port.
            String machineIp = "localhost";
            try {
                machineIp = InetAddress.getLocalHost().getHostAddress() + ":" + this.webServer.getPort();
            } catch (UnknownHostException uhe) {
                // keep "localhost"
            }
            // The URL is wrapped in single quotes in the replacement, so the page receives it as a
            // quoted string.
            html = Utility.replaceDataTag(html, "GrantUrl", "'https://" + machineIp +"/qbo_requesttoken'");

            this.webServer.sendResponse(this.socket, html);
            return;
        }
        this.webServer.sendInvalidLoginPage(this.socket);
    }
    
}
