/*
 * Stand-in for ApAdapterFileProxy, the file proxy between VallaNor.VallaNorViaProxy (its
 * FileProxyHost and FileProxyPort settings) and an accounting adapter that works on request and
 * result files. Each connection carries one <ApAdapterFileProxyRequest>, and the reply ends when
 * the proxy closes the connection. A request that carries an <ApRequest> (with SalesData or
 * ItemsData for the imports) is kept and answered <Status>OK</Status>; an EXPORT_* request makes
 * the adapter's result file for it (EXPORT_ITEMS and EXPORT_ITEMS_CHANGED -> ApItems.xml,
 * EXPORT_CUSTOMERS -> ApCustomers.xml, EXPORT_EMPLOYEES -> TcEmployees.xml) ready from what the
 * accounting company holds; GET_RESULT answers a ready file once in <Data>.
 */
package accounting.fileproxy;

import MilaRa.Utility;

import standins.SocketStandIn;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public class FileProxy extends SocketStandIn {
    // result file name -> what the accounting company holds for it
    private final Hashtable company = new Hashtable();
    // result file name -> contents made for the last export request, not yet fetched
    private final Hashtable ready = new Hashtable();
    // every request received, oldest first
    private final Vector received = new Vector();

    public void start(int port) throws Exception {
        listen(port, null);
    }

    /** What the accounting company holds for a result file, e.g. ("ApItems.xml", "<Inventory>...") */
    public synchronized void put(String resultFileName, String contents) {
        company.put(resultFileName, contents);
    }

    /** Every request received, oldest first. */
    public synchronized Vector getReceived() {
        return new Vector(received);
    }

    @Override
    protected void serve(Socket socket) throws Exception {
        socket.setSoTimeout(60000);
        InputStreamReader in = new InputStreamReader(socket.getInputStream(), "UTF-8");
        StringBuilder request = new StringBuilder();
        char[] buffer = new char[4096];
        int n;
        while (request.indexOf("</ApAdapterFileProxyRequest>") < 0 && (n = in.read(buffer)) > 0)
            request.append(buffer, 0, n);
        OutputStreamWriter out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        out.write(answer(request.toString()) + "\r\n");
        out.flush();
    }

    synchronized String answer(String request) {
        received.add(request);
        String apRequest = Utility.getElement("ApRequest", request);
        if (!apRequest.isEmpty()) {
            String action = Utility.getElement("action", apRequest);
            String resultFile = action.startsWith("EXPORT_ITEMS") ? "ApItems.xml" : action.equals("EXPORT_CUSTOMERS") ? "ApCustomers.xml"
                    : action.equals("EXPORT_EMPLOYEES") ? "TcEmployees.xml" : null;
            if (resultFile != null && company.get(resultFile) != null)
                ready.put(resultFile, company.get(resultFile));
            return "<ApAdapterFileProxyResponse><Status>OK</Status></ApAdapterFileProxyResponse>";
        }
        if (Utility.getElement("action", request).equals("GET_RESULT")) {
            Object contents = ready.remove(Utility.getElement("ResultFileName", request));
            return "<ApAdapterFileProxyResponse><Status>OK</Status><Data>" + (contents == null ? "" : contents)
                    + "</Data></ApAdapterFileProxyResponse>";
        }
        return "<ApAdapterFileProxyResponse><Status>ERROR</Status></ApAdapterFileProxyResponse>";
    }
}
