/*
 * Handles a request to export sales for one till and sequence number. After the session check, it
 * refuses while core reports an earlier request still pending. Otherwise it asks core to start the
 * export. The reply is plain message text sent as the JSON response: "Success", a retry notice, or
 * a failure explanation, with each notice sentence passed through core.getLiteral.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import java.net.Socket;
import java.util.Hashtable;

public class ExportSalesController extends AbstractController {

    public ExportSalesController(ZenveRelWebServerNew webServer, ServerCore core, Socket mysocket, String path, Hashtable parameters) {
        super(webServer,core,mysocket,path,parameters);
    }

    public void exportSales() {

        if(sessionTokenValid()==false) {
            return;
        }

        //  Check to see that the previous request
        //  is finished.
        if(core.checkExistingApRequest()==true) {
            // The three sentences are joined with blank lines, and the reply is sent without
            // starting a new export.
            String previousRequestMessage = core.getLiteral("A previous request was not processed.") + "\n\n" +
            core.getLiteral("Please make sure your accounting adapter or remote transfer program is running.") + "\n\n" +
            core.getLiteral("If it is, then check the contents of the ApRequest.xml file for details.  Remove the old request file before retrying.");
            webServer.sendJsonResponse(socket, previousRequestMessage);
            return;
        }

        String sequenceNumber = parameters.get("sequence");
        String exportTill = parameters.get("till");
        boolean exportGroup = true;

        String requestFailedMessage = "Success";

        // Integer.valueOf throws NumberFormatException when sequence is missing or not numeric,
        // and nothing in this method catches it. exportGroup is always true.
        if(core.exportSalesRequest(Integer.valueOf(sequenceNumber), exportTill, exportGroup)==false) {

            requestFailedMessage = core.getLiteral("Export Sales Request Failed");
            String inProgressMessage = core.getLiteral("A current Export of Sales may be in progress or");
            String checkComMessage = core.getLiteral("check that the Accounting and adapter software are running.");

            String checkItemsMessage = core.getLiteral("or Check for Missing Items/Customers if the following ZenveRel file exists:");

            // The log name joins the till and then the sequence, so till "2" with sequence "15"
            // gives ZenveRel/Missing215.log. The name is quoted and indented with leading spaces.
            String filePath = "                             \"ZenveRel/Missing" + exportTill + sequenceNumber + ".log\"\n\n";

            requestFailedMessage = requestFailedMessage+ "\n\n" +
                    inProgressMessage+ "\n\n" +
                    checkComMessage+ "\n\n" +
                    checkItemsMessage+ "\n\n" +
                    filePath;
        }
        // Exactly one reply is sent, holding either "Success" or the joined failure text.
        webServer.sendJsonResponse(socket,requestFailedMessage.toString());

    }

}
