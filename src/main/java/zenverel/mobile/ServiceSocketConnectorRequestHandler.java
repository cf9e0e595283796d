/*
 * Serves one accepted socket. It reads a request with Utility.readSocketBytes, answers with a
 * fixed Hello reply and status OK whatever the request says, then closes the socket. Failures at
 * any step go to the parent connector's raiseException.
 */
package zenverel.mobile;

import MilaRa.Utility;

import java.io.IOException;
import java.net.Socket;

public class ServiceSocketConnectorRequestHandler implements Runnable {
    ServiceSocketConnector parentModule;

    Socket s;

    public ServiceSocketConnectorRequestHandler(ServiceSocketConnector parentModule, Socket s) {
        this.parentModule = parentModule;
        this.s = s;
    }

    public void run() {
        String systemCommand;

        Utility u = new Utility();

        try {
            systemCommand = u.readSocketBytes(s, "ServiceRequest");
            processRequest(systemCommand);
        } catch (Exception e) {
            parentModule.raiseException(e);
        }
        // The close has its own try after the read and reply, so the socket is closed even when
        // reading or replying fails.
        try {
            s.close();
        } catch (Exception e) {
            parentModule.raiseException(e);
        }
    }

    /**
     * systemCommand is not inspected; every request gets the same reply.
     */
    public void processRequest(String systemCommand) {
        try {
            String msg = "<POSReply>Hello</POSReply>";
            Utility.sendReply(s, msg, "OK");
        } catch (IOException ioe) {
            parentModule.raiseException(ioe);
        }
    }

}
