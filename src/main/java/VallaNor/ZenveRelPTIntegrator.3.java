package VallaNor;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import MelneTro.Employee;
import MelneTro.PayPeriodInfo;
import MelneTro.TimeDetail;

import QuasaLix.AccountingCompany;
import QuasaLix.ReceiptPrintSetup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.SocketFactory;

public class ZenveRelPTIntegrator implements ServerObject, VallaNorBase {
    private ServerCore core;
    private VallaNorLogger logger;
    private int port = 8890;
    private String host = "localhost";
    private Hashtable emailedErrors = new Hashtable();
    private String companyPath = "";
    private Vector companyInfoList = null;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
    private Hashtable liveInvoiceInfoHashtable = new Hashtable();
    private Hashtable lastUpdatedTimestampsByAction = new Hashtable();
    private int connectionTimeout = 15 * 60000;
    private boolean adapterConfigCreated = false;

    @Override
    public int getType() {
        return 30;
    }

    @Override
    public boolean exportNewItems() {
        return false;
    }

    @Override
    public boolean checkExistingRequest() {
        return false;
    }

    @Override
    public String getEncryptKey() {
        return null;
    }

    @Override
    public void processHostAccountingRequest(String xml, String action) {
    }

    @Override
    public void processHostAccountingResponse(String xml, String action) {
    }

    @Override
    public boolean isDisableCustomerBalance() {
        return false;
    }

    @Override
    public String[] getIdAndSecret(String companyName) {
        return null;
    }

    @Override
    public void disconnectAuth() {
    }

    @Override
    public void importReset() {
    }

    /**
     * This tries up to 3 times, 100 ms apart, and returns null when every attempt fails. timeout
     * becomes the socket read timeout.
     */
    public Socket getConnection(int timeout) throws Exception {
        Socket socket = null;
        int connectionAttmpts = 3;
        while (socket == null && connectionAttmpts > 0) {
            try {
                socket = SocketFactory.getDefault().createSocket(this.host, this.port);
            } catch (Exception e) {
                this.core.logText(e.toString());
                this.core.input(this.core.getLiteral("Unable to create Socket for ApPtAdapterLive"));
            }
            if (socket != null) {
                socket.setSoTimeout(timeout);
                boolean down = socket.isInputShutdown();
                if (down) {
                    System.out.println("down");
                }
            }
            if (socket == null) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    this.core.raiseException(e);
                }
                connectionAttmpts--;
            }
        }
        if (socket == null) {
            String errorMsg = "";
            errorMsg = errorMsg + this.core.getLiteral("Could not create Socket for ApPtAdapterLive connection.");
            errorMsg = errorMsg + " " + this.core.getLiteral("Please make sure the Accounting Adapter is Running");
            this.core.input(errorMsg);
        }
        return socket;
    }

    public Response sendRequest(String xmlRequest) {
        // Until the adapter config exists, setConfig runs before the first request. A SetConfig
        // request itself skips this, so the config is not pushed ahead of itself.
        if (!this.adapterConfigCreated) {
            String requestAction = Utility.getElement("Action", xmlRequest);
            if (!requestAction.equals("SetConfig")) {
                setConfig();
            }
        }
        System.out.println(xmlRequest);
        StringBuilder incomingXmlBuffer = new StringBuilder();
        Response response;
        try {
            // The read timeout is 15 minutes (900000 ms). A read that times out throws, and the
            // catch below turns it into a CONNECTION_TIMEOUT_ERROR response without an email.
            Socket connection = getConnection(this.connectionTimeout);
            if (connection != null) {
                // The request is gzip-compressed UTF-8 text ending in an <EOF> marker. finish()
                // writes the gzip trailer without closing the stream, because closing a socket's
                // output stream closes the socket before the reply is read.
                GZIPOutputStream out = new GZIPOutputStream(connection.getOutputStream());
                OutputStreamWriter outWriter = new OutputStreamWriter(out, "UTF-8");
                outWriter.write(xmlRequest);
                outWriter.write("<EOF>");
                outWriter.flush();
                out.finish();
                GZIPInputStream in = new GZIPInputStream(connection.getInputStream());
                BufferedReader inReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                // Read until the adapter sends the <EOF> marker
                while (true) {
                    char[] buf = new char[1024];
                    int bytesRead = inReader.read(buf);
                    if (bytesRead > 0) {
                        String dataString = new String(buf, 0, bytesRead);
                        incomingXmlBuffer.append(dataString);
                        // The whole buffer is searched rather than the last chunk, so a marker
                        // split across two reads is still found.
                        if (incomingXmlBuffer.lastIndexOf("<EOF>") > -1) {
                            connection.close();
                            String incomingXml = incomingXmlBuffer.toString();
                            response = new Response(incomingXml);
                            break;
                        }
                    }
                }
                String statusCode = response.statusCode;
                // LOGIN_FAILED sends an email only when the status is not OK. CONFIG_NOT_FOUND
                // sends one whatever the status.
                if ((!response.ok && statusCode.equals("LOGIN_FAILED")) || statusCode.equals("CONFIG_NOT_FOUND"))
                    sendEmail(response);
            } else {
                this.core.input("Unable to connect to ApPtAdapterLive");
                response = new Response(Utility.getElement("Action", xmlRequest), "ERROR", "CONNECTION_TIMEOUT_ERROR", "",
                        "");
                sendEmail(response);
            }
        } catch (Exception e) {
            this.core.logText(e.toString());
            response = new Response(Utility.getElement("Action", xmlRequest), "ERROR", "CONNECTION_TIMEOUT_ERROR", "", "");
        }
        // The request is kept on every response, including error ones, so the Till and Sequence
        // email tags can be read from it.
        response.requestXml = xmlRequest;
        return response;
    }

    /**
     * Each status code is emailed at most once per instance. It is recorded only after sending, so
     * a missing company email leaves the code free to be emailed on a later try.
     */
    void sendEmail(Response response) {
        String statusCode = response.statusCode;
        if (this.emailedErrors.get(statusCode) != null)
            return;
        ReceiptPrintSetup rps = this.core.getReceiptPrintSetup();
        if (rps == null || rps.companyEmail == null || rps.companyEmail.isEmpty()) {
            output("email address not found.");
            return;
        }
        String emailAddress = rps.companyEmail;
        String template = "";
        String content = "";
        String level = "";
        template = this.core.getWebServer().getTemplateHtml("pt_email_messages.tmpl");
        content = Utility.getBlock("Header", template);
        String emailContent = "";
        String emailSubject = "";
        level = Utility.getBlock(statusCode, template);
        // A status code with no block of its own in the template falls back to GENERIC_ERROR.
        if (level.isEmpty())
            level = Utility.getBlock("GENERIC_ERROR", template);
        emailSubject = Utility.getBlock("Subject", level);
        emailContent = Utility.getBlock("Content", level);
        content = content + emailContent;
        content = replaceEmailTagsWithValues(content, template, response);
        // The status code is appended after tag replacement, so braces in it are left as they are.
        content = content + "<span style=\"font-size: 9px\">StatusCode " + statusCode + "</span>";
        emailSubject = replaceEmailTagsWithValues(emailSubject, template, response);
        System.out.println("Emailing " + statusCode);
        this.core.sendEmail(content, emailAddress, emailSubject, "", "");
        this.emailedErrors.put(statusCode, statusCode);
    }

    String replaceEmailTagsWithValues(String emailContents, String template, Response response) {
        // The non-greedy match takes the shortest {Tag}. Tags not listed below are replaced with
        // an empty string. The matcher scans the original text while replacements build the new
        // string.
        Pattern p = Pattern.compile("\\{(.*?)\\}");
        Matcher m = p.matcher(emailContents);
        while (m.find()) {
            String tag = m.group(1);
            String val = "";
            if (tag.equalsIgnoreCase("CompanyName")) {
                val = getCompanyName(this.companyPath);
            } else if (tag.equalsIgnoreCase("Till")) {
                val = Utility.getElement("Till", response.requestXml);
            } else if (tag.equalsIgnoreCase("Sequence")) {
                val = Utility.getElement("Sequence", response.requestXml);
            } else if (tag.equalsIgnoreCase("Message")) {
                // Both CRLF and bare LF become <br> so the message keeps its line breaks in the
                // HTML email.
                val = response.message.replaceAll("\r\n", "<br>").replace("\n", "<br>");
            } else if (tag.equalsIgnoreCase("Data")) {
                val = response.data;
            }
            emailContents = Utility.replaceDataTag(emailContents, tag, val);
        }
        return emailContents;
    }

    String getCompanyName(String companyPath) {
        // companyInfoList must be set before this call. No match returns an empty name.
        int size = this.companyInfoList.size();
        for (int i = 0; i < size; i++) {
            AccountingCompany companyInfo = (AccountingCompany) this.companyInfoList.get(i);
            if (companyPath.equals(companyInfo.path))
                return companyInfo.name;
        }
        return "";
    }

    String getErrorByCodeSolutionFromHtml(String html, String statusCode) {
        String errorSolutionsBlock = "";
        errorSolutionsBlock = Utility.getBlock("ErrorSolutions", html);
        return Utility.getBlock(statusCode, errorSolutionsBlock);
    }

    void saveLiveInvoicesInfo() {
        StringBuilder xml = new StringBuilder();
        xml.append("<LiveAccounting>\n");
        // A missing timestamp is written as the text "null". On load, Timestamp.valueOf rejects it
        // and the entry is skipped.
        Timestamp lastItemUpdated = (Timestamp) this.lastUpdatedTimestampsByAction.get("IMPORT_INVENTORY");
        Timestamp lastCustomersUpdated = (Timestamp) this.lastUpdatedTimestampsByAction.get("IMPORT_CUSTOMERS");
        xml.append("     <LastItemsUpdated>" + lastItemUpdated + "</LastItemsUpdated>\n");
        xml.append("     <LastCustomersUpdated>" + lastCustomersUpdated + "</LastCustomersUpdated>\n");
        xml.append("     <LiveInvoiceInfoList>\n");
        Enumeration keys = this.liveInvoiceInfoHashtable.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            LiveInvoiceInfo liveInvoiceInfo = (LiveInvoiceInfo) this.liveInvoiceInfoHashtable.get(key);
            // Entries without a txnId are not saved.
            if (!liveInvoiceInfo.txnId.isEmpty())
                xml.append(liveInvoiceInfo.toXML());
        }
        xml.append("     </LiveInvoiceInfoList>\n");
        xml.append("</LiveAccounting>\n");
        try {
            Utility.writeXml("LiveAccountingInfoPt.xml", xml.toString());
        } catch (Exception e) {
            this.logger.log("Critical error: could not write to LiveAccountingInfoPt.xml");
            this.core.input("Critical error: could not write to LiveAccountingInfoPt.xml");
        }
    }

    void loadLiveInvoicesInfo() {
        String xml = Utility.getXml("LiveAccountingInfoPt.xml");
        if (xml != null && !xml.isEmpty()) {
            String lastItemUpdated = Utility.getElement("LastItemsUpdated", xml);
            String lastCustomersUpdated = Utility.getElement("LastCustomersUpdated", xml);
            // An unparsable timestamp is ignored and leaves the previous value in place.
            if (!lastItemUpdated.isEmpty())
                try {
                    Timestamp ts = Timestamp.valueOf(lastItemUpdated);
                    this.lastUpdatedTimestampsByAction.put("IMPORT_INVENTORY", ts);
                } catch (Exception exception) {}
            if (!lastCustomersUpdated.isEmpty())
                try {
                    Timestamp ts = Timestamp.valueOf(lastCustomersUpdated);
                    this.lastUpdatedTimestampsByAction.put("IMPORT_CUSTOMERS", ts);
                } catch (Exception e) {}
            Vector liveInvoiceInfoList = Utility.getElementList("LiveInvoiceInfo", xml);
            int size = liveInvoiceInfoList.size();
            for (int i = 0; i < size; i++) {
                String liveInvoiceInfo = (String) liveInvoiceInfoList.get(i);
                LiveInvoiceInfo invoiceInfo = new LiveInvoiceInfo(liveInvoiceInfo);
                // Entries are keyed by ref number, so a duplicate ref number keeps the last entry
                // read.
                this.liveInvoiceInfoHashtable.put(invoiceInfo.getRefNumber(), invoiceInfo);
            }
        }
    }

    double roundDoubleToFourPlaces(double number) {
        // Scaling by 100000 keeps five decimal places: 1.234567 becomes 1.23457.
        return (new Double(Math.round(number * 100000.0D))).doubleValue() / 100000.0D;
    }

    class Response {
        String action = "";
        String status = "";
        String statusCode = "";
        String message = "";
        String data = "";
        String requestXml = "";
        String additionalInfo = "";
        boolean ok = false;

        Response(String xml) {
            this.action = Utility.getElement("Action", xml);
            this.status = Utility.getElement("Status", xml);
            this.statusCode = Utility.getElement("StatusCode", xml);
            this.message = Utility.getElement("Message", xml);
            // Newlines become <br> so the message can go into HTML email content.
            this.message = this.message.replaceAll("\n", "<br>");
            this.data = Utility.getElement("Data", xml);
            // ok is true only for a Status of exactly "OK". The five-argument constructor always
            // leaves it false.
            if (this.status.equals("OK"))
                this.ok = true;
        }

        public Response(String action, String status, String statusCode, String message, String data) {
            this.action = action;
            this.status = status;
            this.statusCode = statusCode;
            this.message = message;
            this.data = data;
        }
    }

    public class PtHandler {
        public ArrayList csvList = new ArrayList();
        public Hashtable purchaseOrdersList = null;
        public Hashtable glAccounts = new Hashtable();
        public Hashtable taxAuthorities = new Hashtable();
        public Hashtable taxCodes = new Hashtable();
        String till = null;
        long sequence = 0L;
        Hashtable customerTaxCodes = null;
        boolean alwaysAddCustomer = true;
        boolean poaUsesCreditMemo = false;
        private boolean pretest;
        private String testResults;
        private String customerCodes;
        private String itemCodes;
        private StringBuilder salesExportErrors = new StringBuilder();
        public String ptMajorVersion = "";
        public String customerArAccount = "";
        public String defaultItemSalesAccount;
        public String inventoryAdjustmentsGlAccount = "";

        class CsvFileFilter implements FileFilter {
            public CsvFileFilter() {}

            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".csv");
            }
        }

        /**
         * This deletes every .csv file in the process working directory, not only ones this class
         * wrote.
         */
        public void removeCsvFiles() {
            String workingDirPath = System.getProperty("user.dir");
            File workingDir = new File(workingDirPath);
            CsvFileFilter cff = new CsvFileFilter();
            File[] csvs = workingDir.listFiles(cff);
            int len = csvs.length;
            for (int i = 0; i < len; i++)
                csvs[i].delete();
        }

        class PurchaseOrder {
            ArrayList lines = null;

            String poNumber;

            public PurchaseOrder(String poNumber) {
                this.poNumber = poNumber;
                this.lines = new ArrayList();
            }

            public void addLine(String itemNumber, int line) {
                this.lines.add(new ZenveRelPTIntegrator.PurchaseOrderLine(itemNumber, line));
            }

            /**
             * The lookup uses PurchaseOrderLine.equals with a probe line of 1. On a match it
             * returns the stored distribution line, otherwise -1.
             */
            public int getLineNumber(String itemNumber) {
                int lineNumber = this.lines.indexOf(new ZenveRelPTIntegrator.PurchaseOrderLine(itemNumber, 1));
                if (lineNumber > -1) {
                    PurchaseOrderLine poLine = (PurchaseOrderLine) this.lines.get(lineNumber);
                    if (poLine != null)
                        lineNumber = poLine.line;
                }
                return lineNumber;
            }

            @Override
            public boolean equals(Object po) {
                boolean isEqual = false;
                // PO numbers compare without regard to case, and only against exactly this class.
                if (po.getClass() == PurchaseOrder.class && this.poNumber.compareToIgnoreCase(((PurchaseOrder) po).poNumber) == 0)
                    isEqual = true;
                return isEqual;
            }
        }

        public void handleException(Exception e) {
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            int len = stackTraceElements.length;
            // Frames follow the message with no separator between them.
            String result = e.getLocalizedMessage();
            for (int i = 0; i < len; i++)
                result = result + stackTraceElements[i] + "\n";
            ZenveRelPTIntegrator.this.output(result);
        }

        void handleResult(String result) {
            Date now = new Date();
            ZenveRelPTIntegrator.this.output(result);
            String upperResult = result.toUpperCase();
            // The check is a case-insensitive substring test, so words like "NOTE" also send the
            // result to core.input.
            if (upperResult.indexOf("ERROR") > -1 || upperResult.indexOf("NOT") > -1 || upperResult.indexOf("WHILE") > -1)
                ZenveRelPTIntegrator.this.core.input(result);
        }

        public void getPoList(String location, String poNumber) {
            String xmlRequest = "<ApRequest><Action>GetPoList</Action><ZenveRelVer>" + ZenveRelPTIntegrator.this.core.getVersion() + "</ZenveRelVer>";
            xmlRequest = xmlRequest + "<Site>" + location + "</Site>";
            xmlRequest = xmlRequest + "<PoNumber>" + poNumber + "</PoNumber>";
            xmlRequest = xmlRequest + "</ApRequest>";
            Response resp = ZenveRelPTIntegrator.this.sendRequest(xmlRequest);
            try {
                String purchaseOrdersXml = resp.data;
                // The list is replaced on every call. If parsing fails partway, the orders read so
                // far stay and the error goes to handleException.
                this.purchaseOrdersList = new Hashtable();
                ArrayList purchaseOrders = getElementListOpen("PAW_PurchaseOrder", purchaseOrdersXml);
                int poCount = purchaseOrders.size();
                for (int poIndex = 0; poIndex < poCount; poIndex++) {
                    String purchaseOrderXml = (String) purchaseOrders.get(poIndex);
                    String number = Utility.getElement("PO_Number", purchaseOrderXml);
                    if (number != null && number.length() > 0) {
                        PurchaseOrder po = new PurchaseOrder(number);
                        Vector purchaseLines = Utility.getElementList("PurchaseLine", purchaseOrderXml);
                        int purchaseLinesCount = purchaseLines.size();
                        for (int purchaseIndex = 0; purchaseIndex < purchaseLinesCount; purchaseIndex++) {
                            String purchaseLineXml = (String) purchaseLines.get(purchaseIndex);
                            String itemNumber = getElementOpen("Item_ID", purchaseLineXml);
                            String distributionNumber = Utility.getElement("DistributionNumber", purchaseLineXml);
                            int line = 0;
                            // A DistributionNumber that is not numeric throws here and stops the
                            // whole parse. Lines numbered 0 or missing are skipped.
                            if (distributionNumber != null & distributionNumber.length() > 0)
                                line = (new Integer(distributionNumber)).intValue();
                            if (itemNumber != null & itemNumber.length() > 0 && line > 0)
                                po.addLine(itemNumber, line);
                        }
                        // Duplicate PO numbers keep the last order read.
                        this.purchaseOrdersList.put(number, po);
                    }
                }
            } catch (Exception e) {
                handleException(e);
            }
        }

        /**
         * Field names compare without regard to case. An absent name returns -1.
         */
        public int getFieldPosition(String name, ArrayList fields) {
            int numFields = fields.size();
            for (int i = 0; i < numFields; i++) {
                if (((String) fields.get(i)).compareToIgnoreCase(name) == 0)
                    return i;
            }
            return -1;
        }

        public String exportEmployeeTimes(List employees) {
            StringBuilder exportXml = new StringBuilder("<PAW_TimeTicketRegister xmlns:paw=\"urn:schemas-peachtree-com/paw8.02-datatypes\" xmlns:xsi=\"http://www.w3.org/2000/10/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2000/10/XMLSchema-datatypes\">\n");
            int len = employees.size();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            for (int i = 0; i < len; i++) {
                Employee e = (Employee) employees.get(i);
                // Only employees with hours in the current period are exported. Pay period info is
                // read once per such employee.
                if (e.currentHours > 0L) {
                    PayPeriodInfo ppi = ZenveRelPTIntegrator.this.core.getPayPeriodInfo();
                    Timestamp now = new Timestamp(System.currentTimeMillis());
                    // This is the start of the pay period: the end minus periodDuration days. A
                    // 14-day period starts 1209600000 ms before periodEnd. Times qualify only when
                    // they end between that start and periodEnd.
                    long largestSpread = ppi.periodEnd.getTime() - ppi.periodDuration * 86400000L;
                    int numTimes = e.times.size();
                    for (int j = 0; j < numTimes; j++) {
                        TimeDetail td = (TimeDetail) e.times.get(j);
                        // Only completed times inside the pay period that have not been sent yet
                        if (td.in != null && td.out != null && !td.canceled &&
                                td.out.getTime() <= ppi.periodEnd.getTime() &&
                                td.out.getTime() >= largestSpread &&
                                td.sent.getTime() < 60000L) {
                            exportXml.append("<PAW_TimeTicketRegister xsi:type=\"paw:TimeTicketRegister\">\n    <EmployeeOrVendor>0</EmployeeOrVendor>\n");
                            exportXml.append("    <RecordedById>" + e.accountingId + "</RecordedById>\n");
                            // The out time is cut to its first 19 characters, so firstChars is 20
                            // - 19 = 1, capped at the id length. Employee id "742" gives "7" plus
                            // the 19-character out time, a 20-character ticket number. An empty id
                            // gives the out time alone.
                            String outTime = td.out.toString().substring(0, "yyyy-mm-dd hh:mm:ss".length());
                            int firstChars = 20 - outTime.length();
                            if (firstChars > e.id.length())
                                firstChars = e.id.length();
                            String ticketNumber = e.id.substring(0, firstChars) + outTime;
                            exportXml.append("    <TicketNumber xsi:type=\"paw:id\">" + ticketNumber + "</TicketNumber>\n");
                            exportXml.append("    <TicketDate>" + ZenveRelPTIntegrator.this.dateFormat.format(td.out) + "</TicketDate>\n");
                            exportXml.append("    <UsedInSalesInvoice>FALSE</UsedInSalesInvoice>\n    <ActivityItemId>Payroll</ActivityItemId>\n    <CustomerOrJobOrAdm>3</CustomerOrJobOrAdm>\n");
                            exportXml.append("    <PayLevel>" + td.payLevel + "</PayLevel>\n");
                            exportXml.append("    <UsedInPayroll>FALSE</UsedInPayroll>\n    <ManualOrTimedOption>1</ManualOrTimedOption>\n     <Break>0:00</Break>\n");
                            // Duration is td.total in milliseconds, read as a time of day in GMT
                            // so no local offset is added. For example, 30600000 becomes
                            // "08:30:00". The form holds only for totals under 24 hours, since HH
                            // is the hour of the day.
                            exportXml.append("     <Duration>" + sdf.format(Long.valueOf(td.total)) + "</Duration>\n");
                            exportXml.append("     <BillingType>0</BillingType>\n     <BillingRate>0.00000</BillingRate>\n     <BillingStatus>2</BillingStatus>\n     <BillingAmount>0.00</BillingAmount>\n</PAW_TimeTicketRegister>\n");
                            // Stamping sent with the export time lifts it above the one-minute
                            // mark, so a later export skips this time. updateEmployeeTime persists
                            // the stamp.
                            td.sent = now;
                            ZenveRelPTIntegrator.this.core.updateEmployeeTime(e.accountingId, td);
                        }
                    }
                }
            }
            exportXml.append("</PAW_TimeTicketRegister>\n");
            return exportXml.toString();
        }
    }
}
