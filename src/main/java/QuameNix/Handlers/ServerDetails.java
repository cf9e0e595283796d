/*
 * Renders the server status page for a request whose encrypted password is valid. It loads the
 * template from the ZenveRelHtml folder with the request path appended, fills each server tag with
 * the matching element read from the core's monitor info text, writes the re-encrypted password
 * into the Password tag and sends the page over the socket. An invalid password gets the
 * invalid-login page instead.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import java.net.Socket;
import java.util.Hashtable;

/**
 *
 * @Web POSDevice Web Server Class
 *
 *      ServerDetails Class - provides info about this POSDevice server
 *
 */
public class ServerDetails {

    /**
     * Per-request context set once by the constructor and only read by handle.
     */
    ZenveRelWebServerNew webServer;
    ServerCore core;
    Socket socket;
    String path;
    Hashtable parameters;

    public ServerDetails(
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
        // The password arrives encrypted and is decrypted before validPassword is called.
        password = webServer.decryptData(password);
        if (webServer.validPassword(password) == true)
        {
            // The path is joined to the folder name with no separator, so it must begin with one.
            String page = webServer.getHtml(webServer.userDir + 
                    webServer.pathSeparator + "ZenveRelHtml" + path);
            
            // Tagged text from which each value is taken by element name with Utility.getElement.
            String monitorInfo = core.getMonitorInfo();
            // Null or empty info still replaces every tag, with blanks, so no tag is left in the
            // sent page.
            if (monitorInfo != null && monitorInfo.isEmpty() == false)
            {
                // Get data from monitorInfo and replace serverDetail macros in page
                String version = Utility.getElement("Version", monitorInfo);
                page = Utility.replaceDataTag(page, "serverVersion", version);
                String datestarted = Utility.getElement("DateStarted", monitorInfo);
                page = Utility.replaceDataTag(page, "serverDateStarted", datestarted);
                String serverMemory = Utility.getElement("ServerMemory", monitorInfo);
                page = Utility.replaceDataTag(page, "serverMemoryUsed", serverMemory);
                String bytesin = Utility.getElement("BytesIn", monitorInfo);
                page = Utility.replaceDataTag(page, "serverBytesIn", bytesin);
                String bytesout = Utility.getElement("BytesOut", monitorInfo);
                page = Utility.replaceDataTag(page, "serverBytesOut", bytesout);
                String internalip = Utility.getElement("InternalIp", monitorInfo);
                page = Utility.replaceDataTag(page, "serverInternalIp", internalip);
                String externalip = Utility.getElement("ExternalIp", monitorInfo);
                page = Utility.replaceDataTag(page, "serverExternalIp", externalip);
                String webserverport = Utility.getElement("ServerPort", monitorInfo);
                page = Utility.replaceDataTag(page, "serverPort", webserverport);
                String serialnumber = Utility.getElement("SerialNumber", monitorInfo);
                page = Utility.replaceDataTag(page, "serverSerialNumber", serialnumber);
                
                // MonitorLog fills the serverMessages area of the page.
                String messages = Utility.getElement("MonitorLog", monitorInfo);
                page = Utility.replaceDataTag(page, "serverMessages", messages);
            }
            else
            {
                // Replace serverDetail macros in page with blanks
                page = Utility.replaceDataTag(page, "serverVersion", "");
                page = Utility.replaceDataTag(page, "serverDateStarted", "");
                page = Utility.replaceDataTag(page, "serverMemoryUsed", "");
                page = Utility.replaceDataTag(page, "serverBytesIn", "");
                page = Utility.replaceDataTag(page, "serverBytesOut", "");
                page = Utility.replaceDataTag(page, "serverInternalIp", "");
                page = Utility.replaceDataTag(page, "serverExternalIp", "");
                page = Utility.replaceDataTag(page, "serverPort", "");
                page = Utility.replaceDataTag(page, "serverSerialNumber", "");
                
                // serverMessages
                page = Utility.replaceDataTag(page, "serverMessages", "");
            }
            // The password is encrypted again before it goes into the page, so the page never
            // holds the decrypted text.
            page = Utility.replaceDataTag(page, "Password", webServer.encryptData(password));
            // Send it out over the socket so user sees the page
            webServer.sendResponse(socket, page);
        }
        else
            webServer.sendInvalidLoginPage(socket); 
    }
}
