/*
 * Serves the regional server admin page, with actions to update or delete a server or to show one
 * server's sync history. handle() decrypts and checks the posted password first. It then runs the
 * optional submitAction and answers with either the full list page or just the history dialog.
 * Both pages are built from the same template file at userDir/ZenveRelHtml plus the request path:
 * a marked block is cut out, filled once per record from ServerCore, and put back. Stored text
 * goes through escapeHtml before it enters markup, and the password goes back out re-encrypted for
 * the next post.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.POSDataContainer;
import QuasaLix.ServerLocation;
import QuasaLix.SyncControl;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

public class RegionalServerList
{
    /**
     * Shared web server, used for password checks, crypto, template loading and sending the
     * response.
     */
    ZenveRelWebServerNew webServer;
    ServerCore core;
    
    Socket socket;
    String path;
    Hashtable parameters;
    
    /** Creates a new instance of RegionalServerList */
    public RegionalServerList(ZenveRelWebServerNew ws, ServerCore cr, Socket  sock, String p, Hashtable prms)
    {
        // The constructor only stores the request context; no work happens until handle() is
        // called.
        webServer = ws;
        core = cr;
        socket = sock;
        path = p;
        parameters = prms;
    }
    
    /**
     * Answers exactly one response on the socket: the invalid-login page, the history dialog, or
     * the list page after any update or delete has run.
     */
    public void handle()
    {
        String txtPwd = (String) parameters.get("password");
        // The form carries the password in encrypted form, so it is decrypted before validation
        // and encrypted again when written into the reply.
        txtPwd = webServer.decryptData(txtPwd);
        
        if (webServer.validPassword(txtPwd))
        {
            String txtSubmitAction = (String) parameters.get("submitAction");
            
            if (txtSubmitAction != null)
            {
                // Action names are matched case-insensitively; an unknown or missing action falls
                // through to a plain redraw of the list.
                if (txtSubmitAction.equalsIgnoreCase("updateServer"))
                {
                    String serverLocation = (String)parameters.get("editServerLocation");
                    String serverAddress = (String)parameters.get("editServerAddress");
                    String serverPort = (String)parameters.get("editServerPort");
                    
                    // Integer.valueOf throws NumberFormatException on a missing or non-numeric
                    // port, so the server is not updated in that case.
                    ServerLocation regServer = new ServerLocation(serverLocation, serverAddress, Integer.valueOf(serverPort));
                    core.updateRegionalServer(regServer);
                }
                else if (txtSubmitAction.equalsIgnoreCase("deleteServer"))
                {
                    String serverLocation = (String)parameters.get("deleteServerLocation");
                    core.deleteRegionalServer(serverLocation);
                }
                else if (txtSubmitAction.equalsIgnoreCase("syncHistory"))
                {
                    // The history view returns early below, so the reply is only the dialog
                    // fragment and never the full list page.
                    String serverLocation = (String)parameters.get("historyLocation");
                    String historyDlgHtml = getSyncHistoryBlockHtml(serverLocation);
                    historyDlgHtml = Utility.replaceDataTag(historyDlgHtml, "Password", webServer.encryptData(txtPwd));
                    historyDlgHtml = Utility.replaceDataTag(historyDlgHtml, "ErrorMessage", "");

                    webServer.sendResponse(socket, historyDlgHtml);
                    
                    return;
                }
            }
           
            String strPage = getRegionalServerListHtml();
            // Writing the re-encrypted password back into the page lets the next form post pass
            // the same validation.
            strPage = Utility.replaceDataTag(strPage, "Password", webServer.encryptData(txtPwd)); 
            strPage = Utility.replaceDataTag(strPage, "ErrorMessage", "");
            
            webServer.sendResponse(socket, strPage);
        }
        else
        {
            webServer.sendInvalidLoginPage(socket);
        }
    }
    
    /**
     * Takes the RegionalServerBlock contents as a row template, fills one copy per server, and
     * replaces the block with all copies joined; with no servers the block becomes empty.
     */
    private String getRegionalServerListHtml()
    {
        String strPage = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
        StringBuilder strRegionalServer = new StringBuilder();

        String txtServerBlockHtml = Utility.getDataBlockContents("RegionalServerBlock", strPage);
        
        POSDataContainer regionalServers = core.getRegionalServers();
        
        if (regionalServers != null && !regionalServers.isEmpty())
        {
            int itemsCount = regionalServers.size();

            for (int i=0; i<itemsCount; i++)
            {
                ServerLocation regionalServer = (ServerLocation) regionalServers.get(i);
                
                // Null entries are skipped, but i still advances, so element ids can have gaps: if
                // entry 1 is null, the rows get serverLocation0 and serverLocation2.
                if (regionalServer != null)
                {
                    String strRegServerBlockHtml = txtServerBlockHtml;
                    // Each field gets an id tag built from the row index, such as serverAddress3,
                    // so every row's inputs have distinct ids.
                    strRegServerBlockHtml = Utility.replaceDataTag(strRegServerBlockHtml, "serverLocationId", "serverLocation" + i);
                    strRegServerBlockHtml = Utility.replaceDataTag(strRegServerBlockHtml, "serverLocation", escapeHtml(regionalServer.locationName));
                    strRegServerBlockHtml = Utility.replaceDataTag(strRegServerBlockHtml, "serverAddressId", "serverAddress" + i);
                    strRegServerBlockHtml = Utility.replaceDataTag(strRegServerBlockHtml, "serverAddress", escapeHtml(regionalServer.serverAddress));
                    strRegServerBlockHtml = Utility.replaceDataTag(strRegServerBlockHtml, "serverPortId", "serverPort" + i);
                    // The port is numeric, so unlike the text fields it is inserted without
                    // escaping.
                    strRegServerBlockHtml = Utility.replaceDataTag(strRegServerBlockHtml, "serverPort", regionalServer.serverPort + "");
                    
                    strRegionalServer.append(strRegServerBlockHtml);
                }
            }
        }

        strPage = Utility.replaceBlock(strPage, "RegionalServerBlock", strRegionalServer.toString());
        return strPage;
    }
    
    /**
     * Narrows the page to the SyncHistoryBlockDiv contents, fills in the location name, then
     * repeats SyncHistoryBlock once per sync record of that location.
     */
    private String getSyncHistoryBlockHtml(String serverLocation)
    {
        // The time part is appended to the configured date pattern; with "dd/MM/yyyy" the full
        // pattern is "dd/MM/yyyy hh:mm a", so 14:30 is shown as 02:30 PM.
        String txtTimeFormat = " hh:mm a";
        SimpleDateFormat datetimeFormat = new SimpleDateFormat(webServer.getDateFormat() + txtTimeFormat);

        String strPage = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);

        // The rest of the template is dropped here, which is why the history reply holds only the
        // dialog.
        strPage = Utility.replaceDataTag(Utility.getDataBlockContents("SyncHistoryBlockDiv", strPage), "historyLocationName", escapeHtml(serverLocation));
        StringBuilder strSyncHistory = new StringBuilder();

        String txtHistoryBlockHtml = Utility.getDataBlockContents("SyncHistoryBlock", strPage);
        
        POSDataContainer syncControls = core.getServerSyncControls(serverLocation);
        
        if (syncControls != null && !syncControls.isEmpty())
        {
            int itemsCount = syncControls.size();

            for (int i=0; i<itemsCount; i++)
            {
                SyncControl syncControl = (SyncControl) syncControls.get(i);
                
                if (syncControl != null)
                {
                    String strSyncHistoryBlockHtml = txtHistoryBlockHtml;
                    strSyncHistoryBlockHtml = Utility.replaceDataTag(strSyncHistoryBlockHtml, "syncType", escapeHtml(syncControl.syncType));
                    // The same pattern is used to parse the schedule form, so displayed and
                    // entered times share one format.
                    strSyncHistoryBlockHtml = Utility.replaceDataTag(strSyncHistoryBlockHtml, "syncDateTime", datetimeFormat.format(syncControl.scheduledSync));
                    strSyncHistoryBlockHtml = Utility.replaceDataTag(strSyncHistoryBlockHtml, "syncStatus", escapeHtml(syncControl.syncStatus));
                    
                    strSyncHistory.append(strSyncHistoryBlockHtml);
                }
            }
        }
        
        strPage = Utility.replaceBlock(strPage, "SyncHistoryBlock", strSyncHistory.toString());
        return strPage;
    }
    
    /**
     * Escapes the five HTML-special characters so stored text cannot break markup, including
     * single-quoted attributes such as value='...'. Null in gives null out. A single pass means
     * produced entities are never escaped twice, e.g. Tom's & Co becomes Tom&#39;s &amp; Co.
     */
    private static String escapeHtml(String text)
    {
        if (text == null)
            return null;
        
        // The text length is a lower bound for the result, since escaping only ever lengthens it.
        StringBuilder sb = new StringBuilder(text.length());
        
        for (int i=0; i<text.length(); i++)
        {
            char c = text.charAt(i);
            
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        
        return sb.toString();
    }
}
