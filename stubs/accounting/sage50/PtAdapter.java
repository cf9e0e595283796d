/*
 * Stand-in for the Sage 50 (Peachtree) accounting adapter, ApPtAdapterLive, that
 * VallaNor.ZenveRelPTIntegrator talks to over TCP (its Hostname and Port settings): each
 * connection carries one gzip-compressed UTF-8 <ApRequest> ending in <EOF> and gets one
 * gzip-compressed reply <ApResponse><Action/><Status/><StatusCode/><Message/><Data/></ApResponse>
 * ending in <EOF>. It keeps the company (its records for each Get action: GetItems, GetCustomers,
 * GetGLAccounts, GetTaxCodes, GetTaxAuthorities, GetEmployees, GetCompanyInfoList, GetPoList ...)
 * and answers the Get actions from it; SetConfig must name the company and its user; every
 * Import action is kept as received, and the item rows of ImportItems join the company's items.
 */
package accounting.sage50;

import MilaRa.Utility;

import standins.SocketStandIn;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class PtAdapter extends SocketStandIn {
    private final String company;
    private final String userName;
    private final String userPassword;
    // Get action -> StringBuilder of the records it answers with
    private final Hashtable data = new Hashtable();
    // every request received, oldest first
    private final Vector received = new Vector();

    public PtAdapter(String company, String userName, String userPassword) {
        this.company = company;
        this.userName = userName;
        this.userPassword = userPassword;
    }

    public void start(int port) throws Exception {
        listen(port, null);
    }

    /** Adds records to what a Get action answers, e.g. add("GetItems", "<Item>...</Item>"). */
    public synchronized void add(String getAction, String recordsXml) {
        StringBuilder records = (StringBuilder) data.get(getAction);
        if (records == null) {
            records = new StringBuilder();
            data.put(getAction, records);
        }
        records.append(recordsXml);
    }

    public synchronized String getData(String getAction) {
        Object records = data.get(getAction);
        return records == null ? "" : records.toString();
    }

    /** Every <ApRequest> received, oldest first. */
    public synchronized Vector getReceived() {
        return new Vector(received);
    }

    @Override
    protected void serve(Socket socket) throws Exception {
        socket.setSoTimeout(60000);
        InputStreamReader in = new InputStreamReader(new GZIPInputStream(socket.getInputStream()), "UTF-8");
        StringBuilder request = new StringBuilder();
        char[] buffer = new char[1024];
        int n;
        while (request.indexOf("<EOF>") < 0 && (n = in.read(buffer)) > 0)
            request.append(buffer, 0, n);
        String reply = answer(request.toString().replace("<EOF>", ""));
        GZIPOutputStream zip = new GZIPOutputStream(socket.getOutputStream());
        OutputStreamWriter out = new OutputStreamWriter(zip, "UTF-8");
        out.write(reply + "<EOF>");
        out.flush();
        zip.finish();
        socket.getOutputStream().flush();
    }

    synchronized String answer(String request) {
        received.add(request);
        String action = Utility.getElement("Action", request);
        String status = "OK";
        String statusCode = "";
        String message = "";
        String replyData = "";
        if (action.equals("SetConfig")) {
            if (!company.equals(Utility.getElement("Company", request)) || !userName.equals(Utility.getElement("UserName", request))
                    || !userPassword.equals(Utility.getElement("UserPassword", request))) {
                status = "ERROR";
                statusCode = "LOGIN_FAILED";
                message = "Unable to open company " + Utility.getElement("Company", request);
            }
        } else if (action.startsWith("Get")) {
            replyData = getData(action);
        } else if (action.equals("ImportItems")) {
            // rows: code, description, stock flag, alternate description, price, type, sales
            // account, taxable flag (0 = taxable), code
            String[] rows = Utility.getElement("PtItems", request).split("\r\n");
            for (int i = 0; i < rows.length; i++) {
                String[] f = rows[i].split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
                if (f.length < 9)
                    continue;
                for (int j = 0; j < f.length; j++)
                    f[j] = f[j].replaceAll("^\"|\"$", "");
                add("GetItems", "<Item><ItemID>" + f[8] + "</ItemID><GUID>" + UUID.randomUUID().toString().substring(0, 16)
                        + "</GUID><ItemClass>" + (f[2].equals("1") ? "1" : "0") + "</ItemClass><ItemIsInactive>0</ItemIsInactive><ItemDescription>"
                        + f[1] + "</ItemDescription><SalesDescription>" + f[3] + "</SalesDescription><PriceLevel1Amount>" + f[4]
                        + "</PriceLevel1Amount><Type>" + f[5] + "</Type><GLSaleAccount>" + f[6] + "</GLSaleAccount><TaxFlag>" + f[7]
                        + "</TaxFlag></Item>");
            }
        }
        return "<ApResponse><Action>" + action + "</Action><Status>" + status + "</Status><StatusCode>" + statusCode
                + "</StatusCode><Message>" + message + "</Message><Data>" + replyData + "</Data></ApResponse>";
    }
}
