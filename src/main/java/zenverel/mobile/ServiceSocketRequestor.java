/*
 * Carries one command string, set through setCommand, to the server on its own thread. run
 * extracts the fields of a CreateSetupData command, rebuilds them into a POSServerRequest and
 * sends it through the parent connector, keeping the reply for getReply. Any other command leaves
 * the reply empty.
 */
package zenverel.mobile;

import MilaRa.Utility;

import java.net.Socket;

public class ServiceSocketRequestor implements Runnable {
    ServiceSocketConnector parentModule;
    String commandXml = "";
    String reply = "";
    public ServiceSocketRequestor(ServiceSocketConnector parentModule){
        this.parentModule = parentModule;
    }

    public void setCommand(String command) {
        commandXml = command;
    }

    public String getReply() {
        return reply;
    }

    public void run() {
        // Cleared first, so getReply returns an empty string for an unrecognised command.
        reply = "";
        String command = Utility.getElement("Command", commandXml);

        if (command.compareToIgnoreCase("CreateSetupData") == 0) {
            String request = "<POSServerRequest><Action>CreateSetupData</Action>" +
                    "<WizardSerialNumber>" + Utility.getElement("WizardSerialNumber", commandXml) +
                    "</WizardSerialNumber><WizardPassword>" +
                    Utility.getElement("WizardPassword", commandXml) +
                    "</WizardPassword></POSServerRequest>\r\n";
            Utility u = new Utility();
            try {
                // Uses a 300000 ms (five-minute) read timeout. Any exception, from connecting or
                // from sendRequest, replaces the reply with a CONNECTION_FAILED status.
                Socket s = parentModule.getConnection(300000);
                reply = u.sendRequest(s, request);
            } catch (Exception e) {
                reply = "<Status>CONNECTION_FAILED</Status>";
            }
        }
    }
}
