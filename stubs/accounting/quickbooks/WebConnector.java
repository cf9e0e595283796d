/*
 * Stand-in for the QuickBooks Web Connector together with the QuickBooks Desktop company it opens,
 * for VallaNor.ZenveRelQBWebIntegrator. Like the Web Connector it calls the integrator's SOAP port
 * (the integrator's Port setting; serverVersion, clientVersion, authenticate, then
 * sendRequestXML / receiveResponseXML until the integrator reports 100%, then closeConnection),
 * and like QuickBooks it answers each qbXML request from the company it holds: XQueryRq from the
 * objects of that kind (ItemQuery: every Item* kind; filters ListID, FullName, TxnID, RefNumber),
 * XAddRq adds the object (with a ListID or TxnID and EditSequence 1), XModRq changes it when the
 * EditSequence is current (else status 3200 with the current object), TxnVoidRq voids it and
 * ListDeletedQueryRq lists the objects removed with remove(). runSession() runs one session;
 * start(port) also runs one every autoRunMillis, as the Web Connector's Auto-Run does.
 */
package accounting.quickbooks;

import accounting.StubXml;

import MilaRa.Utility;

import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class WebConnector {
    private static final List TRANSACTIONS = Arrays.asList("SalesReceipt", "Invoice", "CreditMemo", "JournalEntry",
            "ReceivePayment", "InventoryAdjustment", "ItemReceipt", "TimeTracking", "SalesOrder", "PurchaseOrder", "Bill");
    private final String companyFile;
    private String productName = "QuickBooks Desktop Pro 2023";
    private String majorVersion = "33";
    private String country = "US";
    private boolean multiLocationInventory = false;
    private int port;
    private long autoRunMillis = 60000;
    private Thread autoRun = null;
    // the company: Entry per object
    private final Vector entries = new Vector();
    // ListDeletedRet contents of removed list objects
    private final Vector deleted = new Vector();
    // every qbXML request set received, oldest first
    private final Vector received = new Vector();
    private int nextId = 1;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

    private static class Entry {
        String retTag;
        String id;
        int editSequence = 1;
        boolean voided = false;
        // the object's elements, each String[] {name, attributes, content}
        Vector fields;
    }

    public WebConnector(String companyFile) {
        this.companyFile = companyFile;
    }

    /** The QuickBooks that answers the host query (the integrator checks the version). */
    public void setHost(String productName, String majorVersion, String country, boolean multiLocationInventory) {
        this.productName = productName;
        this.majorVersion = majorVersion;
        this.country = country;
        this.multiLocationInventory = multiLocationInventory;
    }

    public void setAutoRunMillis(long autoRunMillis) {
        this.autoRunMillis = autoRunMillis;
    }

    /** Sets the integrator's port and runs a session every autoRunMillis until stop(). */
    public void start(int port) {
        this.port = port;
        autoRun = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.sleep(autoRunMillis);
                    runSession();
                }
            } catch (InterruptedException e) {
                // stopped
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "WebConnector");
        autoRun.setDaemon(true);
        autoRun.start();
    }

    public void stop() {
        if (autoRun != null)
            autoRun.interrupt();
    }

    /** Adds an object to the company, e.g. add("ItemInventoryRet", "<Name>Coffee</Name>..."); returns its id. */
    public synchronized String add(String retTag, String contentXml) {
        Entry entry = new Entry();
        entry.retTag = retTag;
        String object = retTag.substring(0, retTag.length() - 3);
        entry.id = (80000000 + nextId++) + "-" + (System.currentTimeMillis() / 1000);
        String now = timeFormat.format(new Date());
        entry.fields = new Vector();
        if (!object.equals("DataExt")) {
            entry.fields.add(new String[] {TRANSACTIONS.contains(object) ? "TxnID" : "ListID", "", entry.id});
            entry.fields.add(new String[] {"TimeCreated", "", now});
            entry.fields.add(new String[] {"TimeModified", "", now});
            entry.fields.add(new String[] {"EditSequence", "", "1"});
        }
        Vector content = StubXml.children(contentXml.replaceAll("(</?\\w*Line(?:Group)?)(?:Add|Mod)(?=[\\s/>])", "$1Ret"));
        entry.fields.addAll(content);
        if (!TRANSACTIONS.contains(object) && !StubXml.child(contentXml, "Name").isEmpty() && StubXml.child(contentXml, "FullName").isEmpty()) {
            // as QuickBooks answers it: FullName right after Name
            int at = entry.fields.size();
            for (int i = 0; i < entry.fields.size(); i++)
                if (((String[]) entry.fields.get(i))[0].equals("Name"))
                    at = i + 1;
            // FullName here is just the Name, whereas QuickBooks makes a child object's FullName
            // from its parents' names joined by colons, so a ParentRef in the content does not
            // change it.
            entry.fields.add(at, new String[] {"FullName", "", StubXml.child(contentXml, "Name")});
        }
        entries.add(entry);
        return entry.id;
    }

    /** Removes a list object, which ListDeletedQuery then reports. */
    public synchronized void remove(String listId) {
        Entry entry = find(listId, null);
        if (entry == null)
            return;
        entries.remove(entry);
        deleted.add("<ListDelType>" + entry.retTag.substring(0, entry.retTag.length() - 3) + "</ListDelType><ListID>" + entry.id
                + "</ListID><TimeCreated>" + field(entry, "TimeCreated") + "</TimeCreated><TimeDeleted>" + timeFormat.format(new Date())
                + "</TimeDeleted><FullName>" + field(entry, "FullName") + "</FullName>");
    }

    /** The company's objects of one kind (e.g. "SalesReceiptRet"), each as its element's content. */
    public synchronized Vector getObjects(String retTag) {
        Vector result = new Vector();
        for (int i = 0; i < entries.size(); i++)
            if (((Entry) entries.get(i)).retTag.equals(retTag))
                result.add(render((Entry) entries.get(i)));
        return result;
    }

    public synchronized boolean isVoided(String txnId) {
        Entry entry = find(txnId, null);
        return entry != null && entry.voided;
    }

    /** Every qbXML request set received, oldest first. */
    public synchronized Vector getReceived() {
        return new Vector(received);
    }

    /** Runs one Web Connector session; returns how many request sets QuickBooks answered. */
    public synchronized int runSession() throws Exception {
        call("serverVersion", "");
        call("clientVersion", "<strVersion>2.3.0.215</strVersion>");
        // The user name and password are fixed in this stub, while the Web Connector sends the
        // user name from the application's QWC file with the password stored for it.
        Vector result = Utility.getElementList("string", call("authenticate", "<strUserName>admin</strUserName><strPassword>admin</strPassword>"));
        String ticket = result.size() > 0 ? (String) result.get(0) : "";
        String mode = result.size() > 1 ? (String) result.get(1) : "";
        if (mode.equals("none") || mode.equals("nvu"))
            return 0;
        int answered = 0;
        for (int i = 0; i < 1000; i++) {
            String request = StubXml.unescape(Utility.getElement("sendRequestXMLResult", call("sendRequestXML", "<ticket>" + ticket
                    + "</ticket><strHCPResponse>" + (i == 0 ? escape(hostResponse()) : "") + "</strHCPResponse><strCompanyFileName>"
                    + escape(companyFile) + "</strCompanyFileName><qbXMLCountry>" + country
                    + "</qbXMLCountry><qbXMLMajorVers>13</qbXMLMajorVers><qbXMLMinorVers>0</qbXMLMinorVers>")));
            if (request.trim().isEmpty()) {
                call("getLastError", "<ticket>" + ticket + "</ticket>");
                break;
            }
            String response = process(request);
            answered++;
            String percent = Utility.getElement("receiveResponseXMLResult", call("receiveResponseXML", "<ticket>" + ticket
                    + "</ticket><response>" + escape(response) + "</response><hresult></hresult><message></message>"));
            int done = Integer.parseInt(percent.trim());
            if (done < 0)
                call("getLastError", "<ticket>" + ticket + "</ticket>");
            if (done < 0 || done >= 100)
                break;
        }
        call("closeConnection", "<ticket>" + ticket + "</ticket>");
        return answered;
    }

    private String hostResponse() {
        String ok = " requestID=\"0\" statusCode=\"0\" statusSeverity=\"Info\" statusMessage=\"Status OK\"";
        return "<?xml version=\"1.0\" ?><QBXML><QBXMLMsgsRs><HostQueryRs" + ok + "><HostRet><ProductName>" + productName
                + "</ProductName><MajorVersion>" + majorVersion + "</MajorVersion><MinorVersion>0</MinorVersion><Country>" + country
                + "</Country><SupportedQBXMLVersion>13.0</SupportedQBXMLVersion><IsAutomaticLogin>false</IsAutomaticLogin><QBFileMode>SingleUser</QBFileMode></HostRet></HostQueryRs>"
                + "<PreferencesQueryRs" + ok + "><PreferencesRet><IsMultiLocationInventoryEnabled>" + multiLocationInventory
                + "</IsMultiLocationInventoryEnabled></PreferencesRet></PreferencesQueryRs></QBXMLMsgsRs></QBXML>";
    }

    // one SOAP call to the integrator; returns the reply's body
    private String call(String action, String parameters) throws Exception {
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
                + action + " xmlns=\"http://developer.intuit.com/\">" + parameters + "</" + action + "></soap:Body></soap:Envelope>";
        byte[] body = envelope.getBytes("UTF-8");
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(120000);
            OutputStream out = socket.getOutputStream();
            out.write(("POST /qbwc HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nContent-Type: text/xml; charset=utf-8\r\nSOAPAction: \"http://developer.intuit.com/"
                    + action + "\"\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            out.write(body);
            out.flush();
            String reply = new String(socket.getInputStream().readAllBytes(), "UTF-8");
            return reply.substring(reply.indexOf("\r\n\r\n") + 4);
        }
    }

    // escaped for a SOAP element, all ASCII (the integrator counts the body in characters)
    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        String escaped = StubXml.escape(text);
        for (int i = 0; i < escaped.length(); i++) {
            char c = escaped.charAt(i);
            out.append(c < 128 ? String.valueOf(c) : "&#" + (int) c + ";");
        }
        return out.toString();
    }

    /** QuickBooks' side: answers one qbXML request set. */
    synchronized String process(String qbxml) {
        received.add(qbxml);
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" ?><QBXML><QBXMLMsgsRs>");
        // Every request in the set is answered in turn; the onError attribute of QBXMLMsgsRq is
        // not read, so stopOnError does not end the set after a failed request as it does in
        // QuickBooks.
        Vector requests = StubXml.children(StubXml.child(StubXml.child(qbxml, "QBXML"), "QBXMLMsgsRq"));
        for (int i = 0; i < requests.size(); i++) {
            String[] request = (String[]) requests.get(i);
            String type = request[0].replaceAll("Rq$", "");
            String requestId = attribute(request[1], "requestID");
            String content = request[2];
            if (type.endsWith("Query"))
                query(out, type, requestId, request[1], content);
            else if (type.endsWith("Add")) {
                String object = type.substring(0, type.length() - 3);
                String id = add(object + "Ret", StubXml.child(content, type));
                out.append(status(type, requestId, 0, "Status OK")).append(ret(find(id, null))).append("</" + type + "Rs>");
            } else if (type.endsWith("Mod"))
                modify(out, type, requestId, StubXml.child(content, type));
            else if (type.equals("TxnVoid")) {
                Entry entry = find(StubXml.child(content, "TxnID"), StubXml.child(content, "TxnVoidType") + "Ret");
                if (entry == null) {
                    out.append(status(type, requestId, 3120, "Object \"" + StubXml.child(content, "TxnID") + "\" specified in the request cannot be found.") + "</" + type + "Rs>");
                    continue;
                }
                entry.voided = true;
                out.append(status(type, requestId, 0, "Status OK")).append(content).append("</" + type + "Rs>");
            } else
                out.append(status(type, requestId, 3250, "This feature is not enabled or not available in this version of QuickBooks.") + "</" + type + "Rs>");
        }
        return out.append("</QBXMLMsgsRs></QBXML>").toString();
    }

    private void query(StringBuilder out, String type, String requestId, String attributes, String content) {
        String object = type.substring(0, type.length() - 5);
        StringBuilder found = new StringBuilder();
        int count = 0;
        // Every removed object is listed; the ListDelType and date filters of the request are not
        // applied, unlike QuickBooks, which returns only the kinds the request names.
        if (object.equals("ListDeleted")) {
            for (int i = 0; i < deleted.size(); i++, count++)
                found.append("<ListDeletedRet>" + deleted.get(i) + "</ListDeletedRet>");
        } else {
            Vector filters = StubXml.children(content);
            for (int i = 0; i < entries.size(); i++) {
                Entry entry = (Entry) entries.get(i);
                if (object.equals("Item") ? !entry.retTag.startsWith("Item") : !entry.retTag.equals(object + "Ret"))
                    continue;
                boolean match = true;
                for (int f = 0; f < filters.size(); f++) {
                    String[] filter = (String[]) filters.get(f);
                    // Only these four filters are applied; the others, such as MaxReturned,
                    // ActiveStatus, NameFilter or date ranges, are ignored, and every match comes
                    // back at once.
                    if (Arrays.asList("ListID", "FullName", "TxnID", "RefNumber").contains(filter[0]))
                        match &= field(entry, filter[0]).equals(filter[2]);
                }
                if (match) {
                    found.append(ret(entry));
                    count++;
                }
            }
        }
        // The iterator is always reported as finished with 0 remaining, since all matches are in
        // this one reply; QuickBooks returns at most MaxReturned objects per reply and keeps the
        // rest for Continue requests.
        String iterator = attribute(attributes, "iterator").isEmpty() ? "" : " iteratorRemainingCount=\"0\" iteratorID=\"{" + requestId + "}\"";
        String head = count > 0 ? status(type, requestId, 0, "Status OK") : status(type, requestId, 1, "A query request did not find a matching object in QuickBooks");
        out.append(head.replace(">", iterator + ">")).append(found).append("</" + type + "Rs>");
    }

    private void modify(StringBuilder out, String type, String requestId, String content) {
        String object = type.substring(0, type.length() - 3);
        String id = StubXml.child(content, TRANSACTIONS.contains(object) ? "TxnID" : "ListID");
        Entry entry = find(id, object + "Ret");
        if (entry == null) {
            out.append(status(type, requestId, 3120, "Object \"" + id + "\" specified in the request cannot be found.") + "</" + type + "Rs>");
            return;
        }
        if (!StubXml.child(content, "EditSequence").equals("" + entry.editSequence)) {
            out.append(status(type, requestId, 3200, "The provided edit sequence \"" + StubXml.child(content, "EditSequence") + "\" is out-of-date."))
                    .append(ret(entry)).append("</" + type + "Rs>");
            return;
        }
        Vector changes = StubXml.children(content.replaceAll("(</?\\w*Line(?:Group)?)Mod(?=[\\s/>])", "$1Ret"));
        boolean linesGiven = false;
        for (int i = 0; i < changes.size(); i++) {
            String[] change = (String[]) changes.get(i);
            if (Arrays.asList("ListID", "TxnID", "EditSequence").contains(change[0]))
                continue;
            if (change[0].endsWith("LineRet") && !linesGiven) {
                // the lines given replace the object's lines
                linesGiven = true;
                for (int f = entry.fields.size() - 1; f >= 0; f--)
                    if (((String[]) entry.fields.get(f))[0].endsWith("LineRet"))
                        entry.fields.remove(f);
            }
            int at = -1;
            for (int f = 0; f < entry.fields.size() && !change[0].endsWith("LineRet"); f++)
                if (((String[]) entry.fields.get(f))[0].equals(change[0]))
                    at = f;
            if (at >= 0)
                entry.fields.set(at, change);
            else
                entry.fields.add(change);
        }
        entry.editSequence++;
        setField(entry, "EditSequence", "" + entry.editSequence);
        setField(entry, "TimeModified", timeFormat.format(new Date()));
        out.append(status(type, requestId, 0, "Status OK")).append(ret(entry)).append("</" + type + "Rs>");
    }

    private Entry find(String id, String retTag) {
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = (Entry) entries.get(i);
            if (entry.id.equals(id) && (retTag == null || entry.retTag.equals(retTag)))
                return entry;
        }
        return null;
    }

    private static String field(Entry entry, String name) {
        for (int i = 0; i < entry.fields.size(); i++)
            if (((String[]) entry.fields.get(i))[0].equals(name))
                return ((String[]) entry.fields.get(i))[2];
        return "";
    }

    private static void setField(Entry entry, String name, String value) {
        for (int i = 0; i < entry.fields.size(); i++)
            if (((String[]) entry.fields.get(i))[0].equals(name))
                entry.fields.set(i, new String[] {name, "", value});
    }

    private static String render(Entry entry) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < entry.fields.size(); i++) {
            String[] field = (String[]) entry.fields.get(i);
            out.append("<" + field[0] + (field[1].isEmpty() ? "" : " " + field[1]) + ">" + field[2] + "</" + field[0] + ">");
        }
        return out.toString();
    }

    private static String ret(Entry entry) {
        return "<" + entry.retTag + ">" + render(entry) + "</" + entry.retTag + ">";
    }

    private static String status(String type, String requestId, int code, String message) {
        return "<" + type + "Rs requestID=\"" + requestId + "\" statusCode=\"" + code + "\" statusSeverity=\"" + (code == 0 || code == 1 ? "Info" : "Error")
                + "\" statusMessage=\"" + StubXml.escape(message) + "\">";
    }

    private static String attribute(String attributes, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(attributes);
        return m.find() ? m.group(1) : "";
    }
}
