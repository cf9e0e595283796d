/*
 * Serves the import wizard page behind a password check, using the same request flow as
 * ImportItems. A "startImport" submitAction runs core.importWizardData for dbUserName and answers
 * with plain "Success" or "Error". Otherwise it returns the template with the re-encrypted
 * password and an empty error message.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import java.net.Socket;
import java.util.Hashtable;

public class ImportWizard {
    ZenveRelWebServerNew webServer;
    ServerCore          core ;
    Socket              socket;
    String              path;
    Hashtable           parameters;

    public ImportWizard(ZenveRelWebServerNew webServer, ServerCore core,
                        Socket socket, String path, Hashtable parameters) {
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }

    public void handle() {
        String password = (String) parameters.get("password");
        String decryptedPassword = webServer.decryptData(password);
        if (!webServer.validPassword(decryptedPassword)) {
            webServer.sendInvalidLoginPage(socket);
        } else {
            String htmlString;
            String submitAction = (String) parameters.get("submitAction");
            if (submitAction!=null && submitAction.equalsIgnoreCase("startImport")) {
                String dbUserName = (String) parameters.get("dbUserName");
                // The reply is a bare status word, not HTML, so the caller must read it as text.
                if (core.importWizardData(dbUserName)) {
                    webServer.sendResponse(socket, "Success");
                } else {
                    webServer.sendResponse(socket, "Error");
                }
            } else {
                htmlString = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
                htmlString = Utility.replaceDataTag(htmlString, "Password", webServer.encryptData(decryptedPassword));
                htmlString = Utility.replaceDataTag(htmlString, "ErrorMessage", "");
                webServer.sendResponse(socket, htmlString);
            }
        }
    }
}
