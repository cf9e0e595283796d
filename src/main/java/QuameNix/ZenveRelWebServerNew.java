/*
 * Runs an embedded HTTP or HTTPS server that serves web pages, report HTML and JSON. initialize
 * reads the service properties and opens a TLS or plain server socket. It then starts an accept
 * thread that hands each connection to its own RequestHandler thread. A handler parses the request
 * line, headers, query string and URL-encoded or multipart body into one table. It then passes
 * that table to ZenveRelWebServerRouter when the path has a route, or else serves a static file
 * from the pages or images folder. Route actions call back into the public helpers here to fill
 * report templates from data objects by reflection, check session tokens and access bits, and
 * write HTML, JSON, file or error responses, while the token and reset-passcode tables are shared
 * by every handler thread.
 */
package QuameNix;

import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;
import MilaRa.WebServerBase;

import QuameNix.Controllers.EmailReportController;

import QuasaLix.Item;
import QuasaLix.POSDataContainer;
import QuasaLix.SearchField;
import QuasaLix.SearchObject;
import QuasaLix.SecurityName;
import QuasaLix.User;

import accuservermobile.R;

import android.content.res.Resources;
import android.os.Environment;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ZenveRelWebServerNew implements ServerObject, WebServerBase {

    /**
     * Folder under userDir that holds the web pages and the Reports/Templates tree; a static file
     * is served only when its canonical path lies under this folder or under the images folder.
     */
    public static final String HTML_PAGES_PATH = "ZenveRelHtmlNew";
    public static final String UPLOADED_ITEMS_EXCEL_FILENAME = "C://ZenveRel/UploadedItemsExcel.xlsx";
    public static final String UPLOADED_CUSTOMERS_EXCEL_FILENAME = "C://ZenveRel/UploadedCustomersExcel.xlsx";
    public static final String CREATE_DATA_FILES_PAGE = "create_data_files.html";
    public static final Vector runningEmailsTimers  = new Vector();
    
    /**
     * Starts true, so TLS is used unless the Secure property is given as "false" in any letter
     * case.
     */
    private boolean isSecure = true;
    private int port;
    public String userDir;
    /**
     * Stays null when the SessionTimeout property is absent; becomes 15 only when the property is
     * present but not a whole number.
     */
    private Integer sessionTimeout;
    public String pathSeparator;
    private boolean timeFormatDecimal;
    public boolean showGraphs;
    private boolean inTestMode;
    private boolean six;
    
    /**
     * Default display formats; initialize replaces the first two with the non-empty DateFormat and
     * DateTimeFormat properties, while the picker format is never replaced here.
     */
    private String dateFormatString = "MMM dd, yyyy";
    private String dateTimeFormat = "MMM dd, yyyy HH:mm:ss";
    private String datePickerFormat = "MMMddyyyy";

    private ServerCore core;
    private HashMap<String, ZenveRelWebServerSession> sessions = new HashMap();
    private ServerSocket serverSocket;
    /**
     * Maps each web management auth token to its WebSession; every handler thread reads it, and
     * Hashtable synchronizes each single call.
     */
    private Hashtable userSessionsTable = new Hashtable();
    /**
     * Maps each temporary reset passcode to the time it was issued; isTempPasscodeValid measures
     * the five-minute lifetime from that stamp.
     */
    private Hashtable passwordResetTable = new Hashtable();

    private ZenveRelWebServerRouter router;

    public boolean isILAuditRunning = false;

    String encodedKey = "YWJvdXR0aW1l";

    @Override
    public void initialize(ServerCore core, Hashtable serviceProperties) {

        // The core is kept first, because later steps (keystore resources, literals, logging) and
        // every other method go through it.
        this.core = core;

        // All served pages, report templates, images and saved news live under this folder on
        // external storage.
        userDir = Environment.getExternalStorageDirectory() + "/zenverel";
        pathSeparator = System.getProperty("file.separator");

        router = new ZenveRelWebServerRouter();

        // check secure
        String secureStr = (String) serviceProperties.get("Secure");
        // Only an explicit "false" disables TLS; a missing or other value keeps isSecure true.
        if (secureStr != null && secureStr.equalsIgnoreCase("false")) {
            isSecure = false;
        }

        // check port
        try {
            // A missing Port makes valueOf(null) throw as well, so absent and unparsable values
            // both fall back: 443 for TLS, 8080 for plain sockets.
            port = Integer.valueOf((String) serviceProperties.get("Port"));
        } catch (Exception e) {
            port = 443;
            if (!isSecure) {
                port = 8080;
            }
        }
        // The proxy client, when the core has one, is told the same port the server socket will
        // bind to.
        if(core.getWebSocketProxyClient() != null) {
            core.getWebSocketProxyClient().setPort(port);
        }

        // check if time format should be decimal or as hh:mm
        String timeFormatDecimalStr = (String) serviceProperties.get("TimeFormatDecimal");
        if (timeFormatDecimalStr != null && timeFormatDecimalStr.length() > 0) {
            // An empty property leaves the default false; otherwise only "TRUE" in any case
            // switches getHourMinTime to decimal hours.
            timeFormatDecimal = timeFormatDecimalStr.compareToIgnoreCase("TRUE") == 0;
        }

        // check if graphs should be shown
        String showGraphsStr = (String) serviceProperties.get("ShowGraphs");
        if (showGraphsStr != null) {
            showGraphs = showGraphsStr.equalsIgnoreCase("True");
        }
        
        // check session timeout
        String sessionTimeoutStr = (String) serviceProperties.get("SessionTimeout");
        if (sessionTimeoutStr != null) {
            try {
                // For example "30" gives 30, while "thirty" throws and gives 15.
                sessionTimeout = Integer.valueOf(sessionTimeoutStr);
            } catch (Exception e) {
                sessionTimeout = 15;
            }
        }

        String sixStr = (String) serviceProperties.get("six");
        if (sixStr != null) {
            six = sixStr.equalsIgnoreCase("True");
        }

        String inTestModeStr = (String) serviceProperties.get("TestMode");
        if (inTestModeStr != null && inTestModeStr.equalsIgnoreCase("true")) {
            inTestMode = true;
        }
        
        String dateFormatStr = (String) serviceProperties.get("DateFormat");
        if (dateFormatStr != null && !dateFormatStr.isEmpty()) {
            dateFormatString = dateFormatStr;
        }
        String dateTimeFormatStr = (String) serviceProperties.get("DateTimeFormat");
        if (dateTimeFormatStr != null && !dateTimeFormatStr.isEmpty()) {
            dateTimeFormat = dateTimeFormatStr;
        }

        try {

            // if secure server use ssl, otherwise just use the standard ServerSocketFactory
            if (isSecure) {
                // Both the trust store and the key store are BKS files from the app's raw
                // resources, and they are opened with the one password built from
                // core.getEncodedKey() read as UTF-8 text.
                KeyStore trustStore = KeyStore.getInstance("BKS");
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

                Resources resources = core.getServiceResources();
                InputStream in = resources.openRawResource(R.raw.servertruststore);
                String pass = new String(core.getEncodedKey(), "UTF-8");
                try {
                    trustStore.load(in, pass.toCharArray());
                } finally {
                    // Each resource stream is closed in a finally block, so a load that throws on
                    // a wrong password still releases the stream.
                    in.close();
                }
                tmf.init(trustStore);

                KeyStore ks = KeyStore.getInstance("BKS");
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

                InputStream inKs = resources.openRawResource(R.raw.server);
                try {
                    ks.load(inKs, pass.toCharArray());
                } finally {
                    inKs.close();
                }
                // The same password also unlocks the private key entries inside the key store.
                kmf.init(ks, pass.toCharArray());

                SSLContext sslContext;
                if(six){
                    sslContext = SSLContext.getInstance("TLS");
                }else{
                    sslContext = SSLContext.getInstance("TLS");
                }
                
                // Binds the loaded key managers and trust managers, so the server socket presents
                // the key store's certificate during the TLS handshake.
                sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
                ServerSocketFactory socketFactory = sslContext.getServerSocketFactory();
                 
                serverSocket = socketFactory.createServerSocket(port);
            } else {
                ServerSocketFactory serverSocketFactory = ServerSocketFactory.getDefault();
                serverSocket = serverSocketFactory.createServerSocket(port);
            }

        } catch (Exception e) {
            // A keystore or bind failure is only logged; the code below still runs.
            core.input("\nZenveRel Web Server Socket error - " + e.getMessage());
        }

        // start web server
        WebServerThread webServerThread = new WebServerThread(this);
        // The accept loop runs on its own thread so initialize can return to the core.
        webServerThread.start();

        core.input("\nZenveRel Web Server Started...");
        
        // Create a timer to retrieve news
        new Timer().schedule(new GetNewsContentTimer(), 10000);
        
        // Create and start email timer
        EmailReportController emailTimer = new EmailReportController(this, core, new Socket(), "", serviceProperties);
        // The report email schedules are started here, after the listener thread is running.
        emailTimer.startAllEmailTimers();

        // Registers this instance with the core last, after the socket, threads and timers are set
        // up.
        core.setWebServer(this);
    }
    
    @Override
    public boolean isSecure() {
        return isSecure;
    }

    @Override
    public String getUserDir() {
        return userDir;
    }

    @Override
    public String getPathSeparator() {
        return pathSeparator;
    }

    @Override
    public void writeFileAppend(String path, String content) {
        Writer sw = null;
        try {
            // Opens the file in append mode and writes UTF-8; a missing file is created by
            // FileOutputStream.
            sw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8"));
            sw.append(content);
        } catch (IOException ex) {
            // Write errors are only printed, and the finally block still closes the writer when it
            // was opened.
            System.out.println(ex);
        } finally {
            try {
                if (sw != null) {
                    sw.close();
                }
            } catch (IOException ex) {
            }
        }

    }

    @Override
    public void writeFileNoAppend(String path, String content) {
        Writer sw = null;
        try {
            // Opens with append false, so an existing file is truncated before the content is
            // written; any IOException is swallowed.
            sw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, false), "UTF-8"));
            sw.write(content);
        } catch (IOException ex) {
        } finally {
            try {
                if (sw != null) {
                    sw.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Turns one reflected field of an object into template text according to the field's type. A
     * String or Timestamp field gives its toString, a primitive double gives two decimals, a
     * primitive int gives digits with no grouping, and a boolean gives "checked" or "". Any other
     * type, a null value or a field reflection cannot read leaves "".
     */
    public String getFieldData(Field field, Object object) {

        Class fieldType = field.getType();
        String fieldData = "";
        
        // String
        if (fieldType == String.class) {
            try {
                fieldData = field.get(object).toString();
            } catch (Exception e) {
            }
        }
        if (field.getType() == double.class) {
            // Positive and negative patterns both keep two decimals and no grouping: 1234.5
            // becomes "1234.50" and -3.2 becomes "-3.20".
            DecimalFormat df = new DecimalFormat("####0.00;-####0.00");
            fieldData = "";
            try {
                fieldData = df.format(field.get(object));
            } catch (Exception e) {
            }
        }

        // Integer
        if (field.getType().getSimpleName().equalsIgnoreCase("int")) {
            // Whole numbers with no thousands separator, so 12000 becomes "12000" and -7 becomes
            // "-7".
            DecimalFormat df = new DecimalFormat("####0;-####0");
            fieldData = "";
            try {
                fieldData = df.format(field.getInt(object));
            } catch (Exception e) {
            }
        }

        // Boolean
        if (field.getType().getSimpleName().equalsIgnoreCase("boolean")) {
            try {
                boolean data = field.getBoolean(object);
                if (data) {
                    // "checked" is the text that gets placed into a checkbox input through its
                    // template tag.
                    fieldData = "checked";
                } else {
                    fieldData = "";
                }
            } catch (Exception e) {
                fieldData = "";
            }
        }

        // Timestamp
        if (field.getType() == Timestamp.class) {
            try {
                fieldData = field.get(object).toString();
            } catch (Exception e) {
            }
        }

        return fieldData;
    }

    /**
     * Fills the tags of one field into a template and returns the filled text. The tag form is
     * "SimpleClassName.fieldName"; for example, Item.price = 2.5 replaces the Item.price tag with
     * "2.50". A Vector or ArrayList field, outside the HeaderBlock, repeats the whole input once
     * per element, filling each element's own fields. A field whose type
     * Utility.getDataObjectClass knows fills the nested object's tags one level deep.
     */
    public String addFieldData(String input, Object object, Field field, String fieldValue, String listField, String dataBlockID) {

        String output = new String(input);
        StringBuilder stringBuilder = new StringBuilder();
        String fieldData = getFieldData(field, object);

        // List
        if (listField != null && listField.equalsIgnoreCase(field.getName())) {
            // The list field whose value equals the request's FieldValue turns the Selected tag
            // into "selected", which marks the chosen option of a drop-down.
            if (fieldData.equalsIgnoreCase(fieldValue)) {
                output = Utility.replaceDataTag(output, "Selected", "selected");
            }

        }
        Class fieldType = field.getType();
        // Lists are expanded only in data blocks other than HeaderBlock; there their tags are left
        // for the plain replacement at the end.
        if ((fieldType == Vector.class || fieldType == ArrayList.class) && dataBlockID.compareTo("HeaderBlock") != 0) {

            Class subObjectDataType = null;
            List vector = null;
            try {
                vector = (List) field.get(object);
            } catch (Exception e) {
                core.input(e.toString());
            }

            if (vector != null && !vector.isEmpty()) {
                Object firstObject = vector.get(0);
                Class objectClass = firstObject.getClass();
                // The element class is taken from the first element, so every element is cast to
                // that class in the loop below.
                subObjectDataType = Utility.getDataObjectClass(objectClass.getSimpleName());
            }

            if (subObjectDataType != null) {

                for (int i = 0; i < vector.size(); i++) {

                    Object subObject = subObjectDataType.cast(vector.get(i));
                    Field[] subFields = subObjectDataType.getDeclaredFields();

                    for (int j = 0; j < subFields.length; j++) {
                        // Each element's fields recurse into this method, so lists inside elements
                        // expand the same way.
                        output = addFieldData(output, subObject, subFields[j], fieldValue, listField, dataBlockID);
                    }

                    // Every element but the last is finished and stored, and output restarts from
                    // the unfilled input. The last element's copy goes on through the steps below
                    // and is appended at the end. Three elements therefore give three filled
                    // copies of the input, and an empty list gives one copy.
                    if ((i + 1) < vector.size()) {
                        stringBuilder.append(output);
                        output = new String(input);
                    }

                }

            }
        }

        // Object
        Class dataType = Utility.getDataObjectClass(fieldType.getSimpleName());
        if (dataType != null) {
            try {
                Object subObject = dataType.cast(field.get(object));
                Field[] subFields = dataType.getDeclaredFields();

                for (int i = 0; i < subFields.length; i++) {
                    String subData = getFieldData(subFields[i], subObject);
                    String fieldName = subFields[i].getName();
                    // Nested tags use the runtime class name of the sub-object, such as
                    // Address.city; a null sub-object throws here and is only logged.
                    output = Utility.replaceDataTag(output, subObject.getClass().getSimpleName() + "." + fieldName, subData);
                }

            } catch (Exception e) {
                core.input(e.toString());
            }

        }

        // The field's own tag is always replaced, even when the field is a list or a nested
        // object.
        output = Utility.replaceDataTag(output, object.getClass().getSimpleName() + "." + field.getName(), fieldData);
        stringBuilder.append(output);
        return stringBuilder.toString();

    }

    /**
     * Renders the rows of one data block in the page. The block template is taken once from input
     * by dataBlockID; each object in vector gets a copy with all its fields filled and
     * lineReference set to its row number. Search objects after searchObjectIndex, under a
     * different name, nest their own rows into that copy through a recursive call. When the page
     * has no such block, only the object at the request's ObjectIndex fills page-wide
     * "searchObject.name.field" tags. The rows then replace the block, and the filled page is
     * returned.
     */
    public String addDataBlock(String input, String dataBlockID, SearchObject searchObject, Vector vector, boolean addNewButton, SearchObject[] searchObjects, Vector[] vectors, int searchObjectIndex, Hashtable requestData) {

        // FieldValue and ListField come from the request and drive the Selected marking in
        // addFieldData.
        String fieldValue = (String) requestData.get("FieldValue");
        String listField = (String) requestData.get("ListField");

        String output = new String(input);

        String dataBlockTemplate = Utility.getDataBlockContents(dataBlockID, input);
        StringBuilder stringBuilder = new StringBuilder();

        if (vector != null) {

            int vectorSize = vector.size();
            for (int n = 0; n < vectorSize; n++) {

                Object object = vector.get(n);
                Field[] objectFields = object.getClass().getDeclaredFields();

                if (dataBlockTemplate != null && !dataBlockTemplate.isEmpty()) {

                    String block = new String(dataBlockTemplate);

                    for (int f = 0; f < objectFields.length; f++) {
                        block = addFieldData(block, object, objectFields[f], fieldValue, listField, dataBlockID);
                    }
                    // The row index starts at 0, so the third object gets lineReference "2".
                    block = Utility.replaceDataTag(block, "lineReference", "" + n);

                    for (int i = 0; i < searchObjects.length; i++) {
                        if (searchObjects[i] != null && !searchObjects[i].name.equalsIgnoreCase(searchObject.name)) {
                            // Only later search objects nest into this row, which stops two
                            // objects from nesting into each other endlessly.
                            if (i > searchObjectIndex) {
                                block = addDataBlock(block, dataBlockID, searchObjects[i], vectors[i], addNewButton, searchObjects, vectors, i, requestData);
                            }
                        }
                    }

                    stringBuilder.append(block);

                } else {

                    String dataIndexStr = (String) requestData.get("ObjectIndex");
                    if (dataIndexStr != null && !dataIndexStr.isEmpty()) {
                        int index = 0;
                        try {
                            // An unparsable ObjectIndex keeps index 0, so the first object fills
                            // the page.
                            index = Integer.parseInt(dataIndexStr);
                        } catch (Exception e) {
                        }
                        if (n == index) {
                            for (int f = 0; f < objectFields.length; f++) {
                                // Page-wide tags here are built from the search object's name
                                // rather than the runtime class name used in rows.
                                String fieldName = searchObject.name + "." + objectFields[f].getName();
                                String fieldData = getFieldData(objectFields[f], object);
                                output = Utility.replaceDataTag(output, fieldName, fieldData);
                            }
                        }

                    }
                }

            }
        }

        if (dataBlockTemplate != null && !dataBlockTemplate.isEmpty()) {

            // The extra row is the template with every declared field tag of the named class
            // replaced by "", so the form can post a new record. An unknown class name adds no
            // row.
            if (addNewButton) {
                Class objectClass = Utility.getDataObjectClass(searchObject.name);
                if (objectClass != null) {
                    String reset = new String(dataBlockTemplate);
                    Field[] addFields = objectClass.getDeclaredFields();
                    for (int a = 0; a < addFields.length; a++) {
                        String fieldName = objectClass.getSimpleName() + "." + addFields[a].getName();
                        reset = Utility.replaceDataTag(reset, fieldName, "");
                    }
                    stringBuilder.append(reset);
                }

            }

            // The whole block, markers included, is replaced with the joined rows; with no rows
            // and no extra row it becomes empty.
            output = Utility.replaceBlock(output, dataBlockID, stringBuilder.toString());

        }

        return output;

    }

    /**
     * Replaces Literal blocks with the text the core returns for each Literal tag found, calling
     * replaceBlock once per tag in list order. Text with no Literal tags is returned unchanged.
     */
    public String replaceLiteralValues(String xml) {
        
        Vector literals = Utility.getTaggedList("Literal", xml);
        if(literals != null && !literals.isEmpty()) {
            int len = literals.size();
            for(int i = 0; i < len; i++) {
                String tag = (String)literals.get(i);
                String replacementText = core.getLiteral(tag);
                xml = Utility.replaceBlock(xml, "Literal", replacementText);
            }
        }
        
        return xml;
    }
    
    public String getHtml(String path) {
        // Loads the file through Utility.getXml and then fills its Literal blocks, the same way as
        // replaceLiteralValues.
        String xml = Utility.getXml(path);
        Vector literals = Utility.getTaggedList("Literal", xml);
        if(literals != null && !literals.isEmpty()) {
            int len = literals.size();
            for(int i = 0; i < len; i++) {
                String tag = (String)literals.get(i);
                String replacementText = core.getLiteral(tag);
                xml = Utility.replaceBlock(xml, "Literal", replacementText);
            }
        }
        return xml;
    }
    
    @Override
    public String getHourMinTime(long input) {

        DecimalFormat df = new DecimalFormat("##00.00;-##00.00");

        // return decimal time
        if (timeFormatDecimal) {
            // Decimal mode: 5,400,000 ms / 3,600,000 = 1.5 hours, which the pattern prints as
            // "01.50", with at least two integer digits.
            double hours = (double) input / 3600000.00;
            return df.format(hours);
        }

        // return hours and minutes as hh:mm
        double hoursNotFormatted = 1.0 * input;
        hoursNotFormatted = hoursNotFormatted / 3600000.0;
        double hoursNotFormatted2 = hoursNotFormatted * 100.0;
        hoursNotFormatted = (double) Math.round(hoursNotFormatted2) / 100.0;
        int hours = (int) hoursNotFormatted;

        long millisPerMinute = 1000 * 60;
        // Minutes are rounded before the split: 5,430,000 ms is 90.5 minutes, which rounds to 91
        // and prints as "01:31".
        long minutesTotal = Math.round((double) input / millisPerMinute);
        hours = (int) (minutesTotal / 60);
        minutesTotal = minutesTotal % 60;
        return String.format("%02d:%02d", hours, minutesTotal);
    }

    /**
     * Builds the inventory adjustments report from inventory_adjustments.tmpl. The selectedRow
     * index picks one entry of the request's sessionID list, and that entry becomes the value of
     * the first search field of every object named in the template's Objects block. Each object's
     * rows come from core.getObjectList. The request must carry selectedRow.
     */
    public String getInventoryAdjustmentsReport(String responseData, String errorMessage, boolean newAllowed, Hashtable requestData) {

        String path = "inventory_adjustments.tmpl";
        String html = getTemplateHtml(path);
        html = Utility.replaceDataTag(html, "ErrorMessage", errorMessage);

        ArrayList<String> sessionIDs = new ArrayList();

        String nodeID;
        Object o = requestData.get("sessionID");
        if (o instanceof String) {
            nodeID = (String) o;
            sessionIDs.add(nodeID);
        } else {
            // Repeated sessionID parameters arrive as a list from the request parsers, and a
            // single one arrives as a String.
            sessionIDs = (ArrayList<String> ) o;
        }

        String selectedRow = (String) requestData.get("selectedRow");
        boolean isEmpty = selectedRow.isEmpty();

        int rowSession = -1;
        if(!isEmpty){
            try{
                rowSession = Integer.parseInt(selectedRow);
            }catch(Exception e){

            }
        }

        nodeID = "";
        // A blank, unparsable or out-of-range row leaves nodeID "". For example,
        // sessionID=a&sessionID=b&selectedRow=1 selects "b".
        if(rowSession >= 0 && rowSession < sessionIDs.size()){
            nodeID = sessionIDs.get(rowSession);
        }

        String objectsBlock = Utility.getBlock("Objects", html);
        Vector objectNames = Utility.getTaggedList("Object", objectsBlock);

        int objectCount = objectNames.size();
        SearchObject[] searchObjects = new SearchObject[objectCount];
        Vector[] objectVector = new Vector[objectCount];

        for (int p = 0; p < searchObjects.length; p++) {

            String objectName = (String) objectNames.get(p);

            searchObjects[p] = new SearchObject(objectName);

            SearchField searchField = (SearchField) searchObjects[p].searchFields.get(0);
            // Only the first search field of each object is set, so the template's object
            // definitions must put the node field first.
            searchField.value = nodeID;

            objectVector[p] = core.getObjectList(searchObjects[p]);

        }

        for (int i = 0; i < objectCount; i++) {
            // Objects are filled in template order, and each call may nest later objects into its
            // rows.
            html = addDataBlock(html, "DataBlock", searchObjects[i], objectVector[i], newAllowed, searchObjects, objectVector, i, requestData);
        }

        // Clears Selected tags that no list marked and drops the Objects definitions, so neither
        // shows in the page.
        html = Utility.replaceDataTag(html, "Selected", "");
        html = Utility.replaceBlock(html, "Objects", "");
        return html;

    }

    /**
     * The old report page's form: the same report as above, from its template; the old page path
     * is not read.
     */
    public String getInventoryAdjustmentsReport(String password, String path, String errorMessage, boolean newAllowed, Hashtable requestData) {
        // Passes the first argument on as responseData, which the report does not read.
        return getInventoryAdjustmentsReport(password, errorMessage, newAllowed, requestData);
    }

    /**
     * The inventory transactions between the two dates (of the items in the request's itemCodes,
     * all when none), sorted by date, as the old report page shows them.
     */
    public String getInventoryTransactionReport(String password, String path, String errorMessage, boolean newAllowed, Hashtable requestData, String startDate, String endDate) {

        String html = getTemplateHtml("inventory_transactions.tmpl");
        html = Utility.replaceDataTag(html, "ErrorMessage", errorMessage);
        html = Utility.replaceDataTag(html, "FromDate", startDate);
        html = Utility.replaceDataTag(html, "ThruDate", endDate);

        // The item codes are passed unchanged to core.getObjectByDate, and a missing parameter
        // becomes "".
        String itemCodes = (String) requestData.get("itemCodes");
        if (itemCodes == null) {
            itemCodes = "";
        }

        Vector objects = Utility.getTaggedList("Object", Utility.getBlock("Objects", html));
        int objectCount = objects.size();
        SearchObject[] searchObjects = new SearchObject[objectCount];
        Vector[] objectVector = new Vector[objectCount];

        for (int p = 0; p < objectCount; p++) {
            // Each Object entry holds an ObjectName tag naming what to query, while the
            // SearchObject is built from the whole entry text.
            String objectName = Utility.getTag("ObjectName", (String) objects.get(p));
            searchObjects[p] = new SearchObject((String) objects.get(p));
            objectVector[p] = core.getObjectByDate(objectName, startDate, endDate, itemCodes);
            if (objectVector[p] != null && !objectVector[p].isEmpty()) {
                // Rows are sorted by InventoryTransactionDateCompare before rendering; an empty or
                // null result is left as it is.
                Collections.sort(objectVector[p], new InventoryTransactionDateCompare());
            }
        }

        for (int i = 0; i < objectCount; i++) {
            html = addDataBlock(html, "DataBlock", searchObjects[i], objectVector[i], newAllowed, searchObjects, objectVector, i, requestData);
        }

        html = Utility.replaceDataTag(html, "Selected", "");
        html = Utility.replaceBlock(html, "Objects", "");
        return html;

    }

    @Override
    public String getTemplateHtml(String fileTitle) {

        String path = userDir + pathSeparator;
        path += HTML_PAGES_PATH + pathSeparator;
        path += "Reports";
        path += pathSeparator;
        path += "Templates";
        path += pathSeparator;
        String filePathTemplate = path + fileTitle;
        String filePathEmail = path + "email_report.tmpl";

        String htmlTemplate = getHtml(filePathTemplate);
        String emailTemplate = getHtml(filePathEmail);
        String searchText = "EmailBlock";
        String replaceText = Utility.replaceDataTag(emailTemplate, "FileName", fileTitle);
        htmlTemplate = Utility.replaceDataTag(htmlTemplate, searchText, replaceText);
        
        // Right-to-left printing adds a dir="rtl" attribute at the RightToLeft tag; otherwise the
        // tag is removed.
        if(core.getPrintReportsRTL()){
            htmlTemplate = Utility.replaceDataTag(htmlTemplate, "RightToLeft", "dir=\"rtl\"");
        }else{
            htmlTemplate = Utility.replaceDataTag(htmlTemplate, "RightToLeft", "");
        }
        htmlTemplate = Utility.replaceDataTag(htmlTemplate, "CharacterSet", "UTF-8");
        return htmlTemplate;
    }

    @Override
    public String getReportStylesXml() {

        String path = userDir + pathSeparator;
        path += HTML_PAGES_PATH + pathSeparator;
        path += "Reports";
        path += pathSeparator;
        path += "Templates";
        path += pathSeparator;
        // The styles file sits beside the templates and keeps the ".tml" extension as written.
        String filePathReports = path + "report_styles.tml";

        return Utility.getXml(filePathReports);
    }

    @Override
    public String getReportPath(){
        // Returns the Reports folder with a trailing separator, so callers can append a file name
        // directly.
        String path = userDir + pathSeparator;
        path += HTML_PAGES_PATH + pathSeparator;
        path += "Reports";
        path += pathSeparator;
        return path;
    }
    
    /**
     * this method encrypts data
     */
    @Override
    public String encryptData(String decryptedData) {

        try {
            String rawData = "REPLACE_WITH_KEY";
            // Encrypts with the fixed key text above through core.encrypt and returns Base64 with
            // flag 0, which is Android's DEFAULT encoding; any failure returns "".
            byte[] encryptedData = core.encrypt(rawData, decryptedData);
            String base64EncryptedStr = Base64.encodeToString(encryptedData, 0);
            return base64EncryptedStr;
        } catch (Exception e) {
        }
        return "";

    }

    /**
     * this method decrypts data
     */
    @Override
    public String decryptData(String encryptedData) {

        try {
            // Base64 flag 0 decodes the DEFAULT form. The key comes from core.getEncodedKey2()
            // read as UTF-8, and any failure, including bad Base64, returns "".
            byte[] base64Bytes = Base64.decode(encryptedData, 0);
            if (base64Bytes != null) {
                String rawData = new String(core.getEncodedKey2(), "UTF-8");
                String decryptedData = core.decrypt(rawData, base64Bytes);
                return decryptedData;
            }
        } catch (Exception e) {
        }
        return "";

    }

    @Override
    public void stopServer() {

        if (serverSocket != null) {
            try {
                // Closing the listening socket makes the blocked accept in WebServerThread throw,
                // which ends its loop.
                serverSocket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

    }

    @Override
    public void sendResponse(Socket connectionSocket, String html) {

        try {
            // write HTTP header to the client software
            final String CRLF = "\r\n"; // 13, 10
            String date = "Date: " + new Date() + CRLF;
            String httpHeader = "HTTP/1.0 200 OK " + CRLF;
            httpHeader += date;
            String contentType = "Content-Type: text/html " + CRLF;
            httpHeader += contentType;
            httpHeader += CRLF;
            // A trailing CRLF is added to the body before it is sent.
            html += CRLF;

            // echo HTML code to the client browser
            OutputStream out = connectionSocket.getOutputStream();
            out.write(httpHeader.getBytes("UTF-8"));
            out.write(html.getBytes("UTF-8"));
            // Closing a socket's output stream closes the socket, so nothing more can be sent on
            // this connection.
            out.close();

        } catch (IOException ex) {
            core.input("\nZenveRel Web Server - Send response error: " + ex.getMessage());
        }

    }

    public boolean hasAccess(String groupID, String sessionID) {
        User user = getWebManagementUser(sessionID);
        if (user == null) {
            return false;
        }
        // Access is a bit test: a user mask of 6 (binary 110) against a value of 4 gives 4, which
        // grants access, while a value of 1 gives 0, which denies it. An unknown group name maps
        // to 0 and always denies.
        long accessValue = getPermissionAccessValue(groupID);
        return (user.getAccess() & accessValue) > 0;
    }

    public boolean hasAccess(String groupID, User user) {
        if (user == null) {
            return false;
        }
        long accessValue = getPermissionAccessValue(groupID);
        // Same bit test as above, for a User already looked up by the caller.
        return (user.getAccess() & accessValue) > 0;
    }

    /**
     * The old pages' access check: the decrypted password parameter is the web management
     * session's token, and the access value one of SecurityName.securityAccessValue.
     */
    public boolean hasAccess(long accessValue, String password) {
        User user = getWebManagementUser(password);
        if (user == null) {
            return false;
        }
        return (user.getAccess() & accessValue) > 0;
    }

    /**
     * The old pages carry the session's token, encrypted, as their password parameter; the
     * callers decrypt it. It is valid while that web management session is logged in.
     */
    public boolean validPassword(String password) {
        return password != null && getWebManagementUser(password) != null;
    }

    /**
     * Sends the old pages' login page with the invalid password message.
     */
    public void sendInvalidLoginPage(Socket connectionSocket) {
        String html = getHtml(userDir + pathSeparator + "ZenveRelHtml" + pathSeparator + "login.html");
        html = Utility.replaceDataTag(html, "ErrorMessage", core.getLiteral("Invalid Password"));
        sendResponse(connectionSocket, html);
    }

    /**
     * A request parameter, or the default when the request does not have it.
     */
    public String getParameterValue(Hashtable parameters, String name, String defaultValue) {
        Object value = parameters.get(name);
        if (value == null) {
            return defaultValue;
        }
        return value.toString();
    }

    private long getPermissionAccessValue(String securityName) {
        long accessValue = 0;
        for (int i = 0; i < SecurityName.securityNames.length; i++) {
            if (SecurityName.securityNames[i].equalsIgnoreCase(securityName)) {
                return SecurityName.securityAccessValue[i];
            }
        }
        return accessValue;
    }

    /**
     * Strong means at least 8 characters, with at least one lower-case letter, one upper-case
     * letter, one digit and one character from the special set. "Abcdef1!" passes; "abcdef1!"
     * fails because it has no upper-case letter.
     */
    public boolean isStrongPassword(String password) {
        boolean isStrongPassword = false;
        if (password == null) {
            return isStrongPassword;
        }
        if (password.length() < 8) {
            return isStrongPassword;
        }
        if (hasLowerCase(password) && hasUpperCase(password) && hasNumeric(password) && hasSpecialCharacters(password)) {
            return true;
        }
        return isStrongPassword;
    }

    public boolean hasLowerCase(String password) {
        int strLength = password.length();
        // split("") yields one-character strings; empty pieces are skipped, and only the first
        // length() pieces are checked.
        String[] arrayValues = password.split("");
        String chars = "abcdefghijklmnopqrstuvwxyz";
        for (int i = 0; i < strLength; i++) {
            if (!arrayValues[i].isEmpty() && chars.contains(arrayValues[i])) {
                return true;
            }
        }
        return false;
    }

    public boolean hasUpperCase(String password) {
        int strLength = password.length();
        String[] arrayValues = password.split("");
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        for (int i = 0; i < strLength; i++) {
            if (!arrayValues[i].isEmpty() && chars.contains(arrayValues[i])) {
                return true;
            }
        }
        return false;
    }

    public boolean hasNumeric(String password) {
        int strLength = password.length();
        String[] arrayValues = password.split("");
        String chars = "1234567890";
        for (int i = 0; i < strLength; i++) {
            if (!arrayValues[i].isEmpty() && chars.contains(arrayValues[i])) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSpecialCharacters(String password) {
        int strLength = password.length();
        String[] arrayValues = password.split("");
        // A character counts as special when it appears anywhere in this string; '-', '_', '%' and
        // space do not appear, so they do not count.
        String chars = "?=.*[!@#&()?[{}]:;',?/*~$^+=<>]";
        for (int i = 0; i < strLength; i++) {
            if (!arrayValues[i].isEmpty() && chars.contains(arrayValues[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void sendHtmlResponse(Socket connectionSocket, String html, boolean writeHeader, boolean closeSocket) {
        sendHtmlResponse(connectionSocket, html, writeHeader, closeSocket, false);
    }

    @Override
    public void sendHtmlResponse(Socket connectionSocket, String html, boolean writeHeader, boolean closeSocket, boolean useCSS) {

        try {

            OutputStream out = connectionSocket.getOutputStream();

            // Callers that stream a page in several pieces send the header only with the first
            // piece and pass closeSocket true only with the last.
            if (writeHeader) {

                String date = "Date: " + new Date() + "\n";
                String contentType = "Content-Type: text/html \r\n\r\n";

                // write HTTP header to the client software
                String httpHeader = "HTTP/1.1 200 OK \n";
                httpHeader += date;
                httpHeader += contentType;
                // Header lines end in "\n", except the content type, which ends in CRLF CRLF to
                // close the header; getBytes() uses the platform charset here.
                out.write(httpHeader.getBytes());
            }

            // echo HTML code to the client browser
            out.write(html.getBytes("UTF-8"));

            // close output stream
            if (closeSocket) {
                out.close();
            }

        } catch (IOException ex) {
            core.input("\nZenveRel Web Server - Send response error: " + ex.getMessage());
        }

    }

    @Deprecated
    @Override
    public void showMainMenuPage(Socket clientSocket, String userID, String posID, String password, String loginResponse) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Deprecated
    @Override
    public void showMainMenuPage(Socket clientSocket, String userID, String posID, String password, String loginResponse, boolean isTerminal) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getDateFormat() {
        return dateFormatString;
    }

    @Override
    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    @Override
    public String getDatePickerFormat() {
        return datePickerFormat;
    }

    @Override
    public void sendHtmlExportFile(Socket clientSocket, String filePath, String userAgent) {

        try {
            File file = new File(filePath);
            // A missing file sends nothing and leaves the socket open.
            if (file.exists()) {

                OutputStream out = clientSocket.getOutputStream();

                StringBuilder headerBuilder = new StringBuilder();
                final String CRLF = "\r\n"; // 13, 10
                headerBuilder.append("HTTP/1.0 200 OK " + CRLF);
                headerBuilder.append("Date: " + new Date() + CRLF);
                // The file is sent inline under its own name; the content type is chosen from the
                // user agent text.
                headerBuilder.append("Content-disposition: inline; filename=" + file.getName() + CRLF);
                
                // A null user agent throws here and ends in the catch below, where it is only
                // logged.
                if (userAgent.contains("Firefox")) {
                    headerBuilder.append("Content-Type: application/octet-stream; charset=UTF-8 " + CRLF);
                } else if (userAgent.contains("MSIE")) {
                    headerBuilder.append("Content-Type: application/text/xml; charset=UTF-8 " + CRLF);
                } else {
                    headerBuilder.append("Content-Type: vnd/ms-excel; charset=UTF-8 " + CRLF);
                }
                headerBuilder.append(CRLF);

                out.write(headerBuilder.toString().getBytes("UTF-8"));

                InputStream inputStream = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    // Streams the file in 4096-byte chunks, so large exports are never held in
                    // memory whole.
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                } finally {
                    inputStream.close();
                }

                // close output stream
                if (out != null) {
                    out.close();
                }
            }
        } catch (Exception e) {
            core.input("\nZenveRel Web Server - Send export file error: " + e.getMessage());
        }

    }

    public String getStacktraceString(Exception e){
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
    
    public void sendNotFoundResponse(Socket connectionSocket) {
        sendNotFoundResponse(connectionSocket, null);
    }

    /**
     * Sends a 404 page. When an exception is given, its stack trace sits in a footer hidden with
     * display:none, which a click on the heading shows.
     */
    public void sendNotFoundResponse(Socket connectionSocket, Exception e) {

        String html = "";
        if(e != null){
            String stacktrace = getStacktraceString(e);
            html = "<html><head> <title>AccuPOS Management</title></head><body> <p><h1 onclick=\" document.getElementsByTagName('footer')[0].style.display = 'block' \">Page Not Found</h1> </p><footer style='display:none'>"+stacktrace+"</footer>";    
        }else{
            html = "<html><head> <title>AccuPOS Management</title></head><body> <p><h1 onclick=\" document.getElementsByTagName('footer')[0].style.display = 'block' \">Page Not Found</h1> </p>";
        }
        
        html += " </body> </html>";
        

        try {

            // write HTTP header to the client software
            final String CRLF = "\r\n"; // 13, 10
            String date = "Date: " + new Date() + CRLF;
            String httpHeader = "HTTP/1.0 404 Not Found " + CRLF;
            httpHeader += date;
            // The length given is the number of Java characters, not UTF-8 bytes.
            String contentLength = "Content length: " + html.length() + CRLF;
            httpHeader += contentLength;
            String contentType = "Content-Type: text/html; charset=utf-8" + " \r\n\r\n";
            httpHeader += contentType;

            // echo HTML code to the client browser
            OutputStream out = connectionSocket.getOutputStream();
            out.write(httpHeader.getBytes("UTF-8"));
            out.write(html.getBytes("UTF-8"));
            out.close();

        } catch (IOException ex) {
            core.input("\nZenveRel Web Server - Send response error: " + ex.getMessage());
        }

    }
    
    /**
     * Sends the error text as an h2 heading in a small HTML page; the text is inserted as it is,
     * without escaping.
     */
    public void sendErrorResponse(Socket connectionSocket, String error) {

        String html = "<html><head> <title>AccuPOS Management</title></head><body><p><h2>" + error + "</h2></p>";
        html += " </body> </html>";

        try {

            // write HTTP header to the client software
            final String CRLF = "\r\n"; // 13, 10
            String date = "Date: " + new Date() + CRLF;
            String httpHeader = "HTTP/1.0 200 Not Found " + CRLF;
            httpHeader += date;
            String contentLength = "Content length: " + html.length() + CRLF;
            httpHeader += contentLength;
            String contentType = "Content-Type: text/html; charset=utf-8" + "\r\n\r\n";
            httpHeader += contentType;

            // echo HTML code to the client browser
            OutputStream out = connectionSocket.getOutputStream();
            out.write(httpHeader.getBytes("UTF-8"));
            out.write(html.getBytes("UTF-8"));
            out.close();

        } catch (IOException ex) {
            core.input("\nZenveRel Web Server - Send response error: " + ex.getMessage());
        }

    }

    /**
     * Sends static file bytes with a header chosen by extension, then closes the socket. A "gz"
     * extension adds a gzip content encoding header. js and css under a path containing "lib" get
     * max-age=31557600 seconds (365.25 days), while other js and css and all html get no-cache.
     * png and woff2 are always cached, and any other extension is sent with an empty Content-Type.
     */
    public void sendFileResponse(Socket connectionSocket, byte[] bytes, String responseExtension, boolean isAndroid, String path) {

        try {

            // write HTTP header to the client software
            final String CRLF = "\r\n"; // 13, 10
            String contentType = "";

            StringBuilder httpHeader = new StringBuilder();
            httpHeader.append("HTTP/1.1 200 OK \n");
            httpHeader.append("Date: ").append(new Date()).append("\n");
            // Content-Length is the byte count of the body, which is already final here.
            httpHeader.append("Content-Length: ").append(bytes.length).append("\n");

            if (responseExtension.equalsIgnoreCase("gz")) {
                httpHeader.append("Content-encoding: gzip" + CRLF);
            }

            if (responseExtension.equalsIgnoreCase("js")) {
                contentType = "application/javascript; charset=UTF-8";
                if(path.contains("lib")){
                    httpHeader.append("Cache-Control: ").append("max-age=31557600\n");
                }else{
                    httpHeader.append("Cache-Control: ").append("no-cache\n");
                }
            } else if (responseExtension.equalsIgnoreCase("css")) {
                contentType = "text/css; charset=UTF-8";
                if(path.contains("lib")){
                    httpHeader.append("Cache-Control: ").append("max-age=31557600\n");
                }else{
                    httpHeader.append("Cache-Control: ").append("no-cache\n");
                }
            } else if (responseExtension.equalsIgnoreCase("html")) {
                contentType =  "text/html; charset=UTF-8";
                httpHeader.append("Cache-Control: ").append("no-cache\n");

            } else if (responseExtension.equalsIgnoreCase("png")) {
                contentType = "image/png";
                httpHeader.append("Cache-Control: ").append("max-age=31557600\n");
            } else if (responseExtension.equalsIgnoreCase("woff2")) {
                contentType = "font/woff2";
                httpHeader.append("Cache-Control: ").append("max-age=31557600\n");
            }
            httpHeader.append("Content-Type: ").append(contentType).append("\n");
            httpHeader.append("\n");
            OutputStream out = connectionSocket.getOutputStream();
            out.write(httpHeader.toString().getBytes("UTF-8"));
            out.write(bytes);
            
            // Flushes before closing so all bytes reach the client before the socket is closed.
            out.flush();
            out.close();
            connectionSocket.close();

        } catch (IOException ex) {
            core.input("\nZenveRel Web Server - Send response error: " + ex.getMessage());
        }

    }

    /**
     * Builds a random string of the given length with SecureRandom over 87 characters: 26
     * upper-case, 26 lower-case, 10 digits and 25 symbols. A length below 1 throws
     * IllegalArgumentException before any character is drawn.
     */
    public String generateRandomHash(int length) {
        
        String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String CHAR_LOWER = ALPHABET.toLowerCase();
        String NUMBER = "0123456789";
        String OTHER_CHAR = "`~!@#$%^&*()-=_+<>?:[]{}|";

        String PASSWORD_ALLOW = String.format("%s%s%s%s", ALPHABET, CHAR_LOWER, NUMBER, OTHER_CHAR);
        char[] allowed_char = PASSWORD_ALLOW.toCharArray();
        Random random = new SecureRandom();

        if (length < 1) {
            throw new IllegalArgumentException();
        }
        
        char[] buffer = new char[length];
        for (int i = 0; i < length; i++) {
            buffer[i] = allowed_char[random.nextInt(allowed_char.length)];
        }
        return new String(buffer);
    }

    public void sendJsonResponseWithSessionCookie(Socket connectionSocket, String json, int responseCode, String sessionId) {
        try {
            String status = "OK";
            // The status text comes from integer division by 100: 503 / 100 = 5 gives "Internal
            // Server Error", 404 / 100 = 4 gives "Not Found", and anything else, such as 201,
            // gives "OK".
            if(responseCode / 100 == 5){
                status = "Internal Server Error";
            }else if(responseCode / 100 == 4){
                status = "Not Found";
            }
            String date = "Date: " + new Date() + "\n";
            // Hands the session id to the browser as the JSESSIONID cookie.
            String setCookie = String.format("Set-cookie: JSESSIONID=%s\n", sessionId);
            // Length counts UTF-8 bytes, not characters, so a body holding "é" counts that letter
            // as 2.
            String contentLength = "Content-Length: " + json.getBytes("UTF-8").length + "\n";
            String contentType = "Content-Type: application/json; charset=utf-8" + "\n";
            StringBuilder httpHeader = new StringBuilder();
            httpHeader.append("HTTP/1.1 ").append(responseCode).append(" ").append(status).append("\n");
            httpHeader.append(date);
            httpHeader.append(contentType);
            httpHeader.append(setCookie);
            httpHeader.append(contentLength);
            httpHeader.append("Connection: keep-alive" + "\n");
            // The JSON body goes into the same buffer as the header, followed by CRLF, and
            // everything is written in one call.
            httpHeader.append("\n").append(json).append("\r\n");
            OutputStream out = connectionSocket.getOutputStream();
            out.write(httpHeader.toString().getBytes("UTF-8"));
            // Although the header says keep-alive, closing the stream closes the socket after this
            // one response.
            out.close();
        } catch (IOException ex) {
            core.input("\nZenveRel Web Server - Send response error: " + ex.getMessage());
        }
    }
    
    public void sendJsonResponse(Socket connectionSocket, String json, int responseCode) {
        try {
            String status = "OK";
            if(responseCode / 100 == 5){
                status = "Internal Server Error";
            }else if(responseCode / 100 == 4){
                status = "Not Found";
            }
            String date = "Date: " + new Date() + "\n";
            String contentLength = "Content-Length: " + json.getBytes("UTF-8").length + "\n";
            String contentType = "Content-Type: application/json; charset=utf-8" + "\n";
            StringBuilder httpHeader = new StringBuilder();
            httpHeader.append("HTTP/1.1 ").append(responseCode).append(" ").append(status).append("\n");
            httpHeader.append(date);
            httpHeader.append(contentType);
            httpHeader.append(contentLength);
            httpHeader.append("Connection: keep-alive" + "\n");
            httpHeader.append("\n").append(json).append("\r\n");
            OutputStream out = connectionSocket.getOutputStream();
            out.write(httpHeader.toString().getBytes("UTF-8"));
            out.close();
        } catch (IOException ex) {
            core.input("\nZenveRel Web Server - Send response error: " + ex.getMessage());
        }
    }
    
    /**
     * Always answers 200 OK, with the same framing as the coded form above.
     */
    public void sendJsonResponse(Socket connectionSocket, String json) {
        try {
            String date = "Date: " + new Date() + "\n";
            String contentLength = "Content-Length: " + json.getBytes("UTF-8").length + "\n";
            String contentType = "Content-Type: application/json; charset=utf-8" + "\n";
            StringBuilder httpHeader = new StringBuilder();
            httpHeader.append("HTTP/1.1 200 OK").append("\n");
            httpHeader.append(date);
            httpHeader.append(contentType);
            httpHeader.append(contentLength);
            httpHeader.append("Connection: keep-alive" + "\n");
            httpHeader.append("\n").append(json).append("\r\n");
            OutputStream out = connectionSocket.getOutputStream();
            out.write(httpHeader.toString().getBytes("UTF-8"));
            out.close();
        } catch (IOException ex) {
            core.input("\nZenveRel Web Server - Send response error: " + ex.getMessage());
        }
    }
    
    public void sendJsonResponse(Socket connectionSocket, String json, String encoding) {
        try {
            String date = "Date: " + new Date() + "\n";
            String contentType = "Content-Type: application/json; charset="+encoding+ "\n";
            // Length is measured in the named encoding, and the whole response is written in it
            // too; an unsupported name throws UnsupportedEncodingException, which is an
            // IOException and is only logged.
            String contentLength = "Content-Length: " + json.getBytes(encoding).length + "\n";
            StringBuilder httpHeader = new StringBuilder();
            httpHeader.append("HTTP/1.1 200 OK").append("\n");
            httpHeader.append(date);
            httpHeader.append(contentType);
            httpHeader.append(contentLength);
            httpHeader.append("Connection: keep-alive" + "\n");
            httpHeader.append("\n").append(json).append("\r\n");
            OutputStream out = connectionSocket.getOutputStream();
            out.write(httpHeader.toString().getBytes(encoding));
            out.close();
        } catch (IOException ex) {
            core.input("\nZenveRel Web Server - Send response error: " + ex.getMessage());
        }
    }
    
    /**
     * Registers a logged-in user under the auth token; a second login with the same token replaces
     * the first entry. The table is created again if it is null.
     */
    public void addWebManagementUser(String sessionIp, String authToken, User user) {

        if (userSessionsTable == null) {
            userSessionsTable = new Hashtable();
        }
        WebSession webSession = new WebSession(user, authToken, sessionIp);
        userSessionsTable.put(authToken, webSession);

    }

    public User getWebManagementUser(String authToken) {
        // An unknown token, or an empty table, gives null, which hasAccess and validPassword treat
        // as not logged in.
        if (userSessionsTable == null || userSessionsTable.isEmpty() || !userSessionsTable.containsKey(authToken)) {
            return null;
        }
        WebSession webSession = (WebSession) userSessionsTable.get(authToken);
        return webSession.user;
    }

    /**
     * Copies the current access masks from the core's user list onto the User objects held by the
     * open sessions. Permission changes therefore apply to users who are already logged in.
     * Sessions are matched by user id, and users without a session are ignored.
     */
    public void refreshSessionUsersGroupAccess(){
        try{
            Hashtable map = new Hashtable();
            ArrayList<WebSession> sessions = new ArrayList(userSessionsTable.values());
            for(int i = 0; i < sessions.size(); i++){
                WebSession session = sessions.get(i);
                User user = session.user;
                map.put(user.id, user);
            }

            POSDataContainer secList = core.getUserList();
            int len = secList.size();
            for(int i = 0; i < len; i++){
                User user = (User)secList.get(i);
                User mapUser = (User)map.get(user.id);
                if(mapUser != null){
                    mapUser.access = user.access;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Issues an 8-character passcode from 62 letters and digits and stores it with its issue time.
     * A value already in the table is overwritten with the new time.
     */
    public String getNewTempPasscode(){

        StringBuilder sb = new StringBuilder();

        String chars="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"+"1234567890";

        final int N = chars.length();

        Random r = new SecureRandom();
        while (sb.length() < 8) { // length of the random string.
            // nextFloat() is in [0, 1), so idx runs from 0 to 61 and stays inside chars.
            int idx = (int) (r.nextFloat() * N);
            sb.append(chars.charAt(idx));
        }

        String pwd = sb.toString();

        passwordResetTable.put(pwd, new java.sql.Timestamp(System.currentTimeMillis()));
        return pwd;

    }

    public void removeTempPasscode(String token){
        passwordResetTable.remove(token);
    }

    /**
     * A passcode is valid for less than 5 * 60 * 1000 = 300,000 ms after it was issued. A check on
     * an expired code removes it, while a valid code stays until removeTempPasscode is called.
     */
    public boolean isTempPasscodeValid(String token){
        java.sql.Timestamp timeStamp = (java.sql.Timestamp)passwordResetTable.get(token);
        long currentTime = System.currentTimeMillis();
        boolean isValid = false;
        if (timeStamp != null) {
            long savedTime =  timeStamp.getTime();
            if((currentTime - savedTime) < (5*60*1000)){
                isValid = true;
            }
            
            if(!isValid){
                passwordResetTable.remove(token);
            }
        }
        
        return isValid;
    }
    
    public void removeWebManagementUser(String authToken) {

        if (userSessionsTable == null || userSessionsTable.isEmpty() || !userSessionsTable.containsKey(authToken)) {
            return;
        }
        userSessionsTable.remove(authToken);

    }

    /**
     * A token is accepted only when it is in the table and the session was created from the same
     * client IP. For example, the right token sent from a different IP returns false.
     */
    public boolean validateSessionToken(String sessionIp, String sessionToken) {

        if (userSessionsTable == null || userSessionsTable.isEmpty() || !userSessionsTable.containsKey(sessionToken)) {
            return false;
        }

        WebSession webSession = (WebSession) userSessionsTable.get(sessionToken);
        if(webSession == null){
            return false;
        }else if (webSession.token.compareTo(sessionToken) == 0 && webSession.sessionIp.compareTo(sessionIp) == 0) {
            return true;
        }

        return false;

    }

    /**
     * Sends a 301 with a Location made by joining the ip argument and the path; the caller
     * supplies the scheme and host in ip.
     */
    public void sendResponseRedirect(Socket connectionSocket, String path, String ip) {

        try {

            // echo HTML code to the client browser
            PrintWriter pr = new PrintWriter(connectionSocket.getOutputStream(), true);
            pr.println(new StringBuilder().append("HTTP/1.1 301 Found \r\n").
                    append("Content type: text/html \r\n").
                    append("Location: " + ip + path).append("\r\n"));
            pr.close();

        } catch (IOException ex) {
            core.input("\nZenveRel Web Server - Send redirect response error: " + ex.getMessage());
        }

    }

    /**
     * Parses "k=v&k2=v2" text into a table, URL-decoding keys and values with the JVM's
     * file.encoding charset. A repeated key turns its value into a list, so "a=1&a=2&b" gives a as
     * [1, 2] and b as "". Anything after a second '=' in a pair is dropped. A decoding failure is
     * logged and returns the entries parsed so far.
     */
    public Hashtable getPostValues(String input){

        Hashtable result = new Hashtable();

        try {
            if(input != null){
                if(!input.isEmpty()){
                    String[] parameters = input.split("[&]");
                    for(String parameter : parameters) {

                        String[] keyValue = parameter.split("[=]");
                        String key="";
                        if(keyValue.length > 0){
                            key = URLDecoder.decode(keyValue[0], System.getProperty("file.encoding"));
                        }

                        String value="";
                        if(keyValue.length > 1) {
                            value = URLDecoder.decode(keyValue[1], System.getProperty("file.encoding"));
                        }

                        if(result.containsKey(key)){

                            Object obj = result.get(key);
                            if(obj instanceof List<?>) {
                                List<String> values = (List<String>) obj;
                                values.add(value);
                            } else if(obj instanceof String) {
                                List<String> values = new ArrayList<>();
                                values.add((String) obj);
                                values.add(value);
                                result.put(key, values);
                            }

                        } else{
                            result.put(key, value);
                        }

                    }
                }
            }
        }catch(Exception e){
            core.input("parseParameters of requestData failed");
        }

        return result;
    }

    public double getPriceWithVatIncluded(double price, String vatCode) {
        // Delegates to the core, which knows the rate of each VAT code.
        return core.getPriceWithVatIncluded(price, vatCode);
    }

    public double getPriceWithVatRemoved(double price, String vatCode) {
        return core.getPriceWithVatRemoved(price, vatCode);
    }

    /**
     * The old item pickers' search: the active items whose code or description holds the
     * filter (inactive items are left out), at today's price levels.
     */
    public POSDataContainer getExcludedFilteredItems(String filter) {
        return core.getFilteredItems(filter, new Date().getTime(), null);
    }

    /**
     * The old item pickers' search in one field (the item list's search fields): the active
     * items whose field holds the filter.
     */
    public POSDataContainer getExcludedFilteredItemsByField(String filter, String field) {
        return core.getFilteredItemsByField(filter, field, false);
    }

    /**
     * Only when the core uses VAT-inclusive prices does this return a copy with price and price1
     * to price5 grossed up by the item's VAT code. Bundles and items without a VAT code come back
     * as an unchanged copy, and with the setting off the same item object is returned.
     */
    @Override
    public Item getPricesWithVatIncluded(Item item) {
        if(core.isVatIncluded()){

            Item newItem = new Item(item);
            if(newItem.vatCode != null && !newItem.vatCode.isEmpty() && !newItem.isBundle){
                newItem.price = core.getPriceWithVatIncluded(newItem.price, newItem.vatCode);
                newItem.price1 = core.getPriceWithVatIncluded(newItem.price1, newItem.vatCode);
                newItem.price2 = core.getPriceWithVatIncluded(newItem.price2, newItem.vatCode);
                newItem.price3 = core.getPriceWithVatIncluded(newItem.price3, newItem.vatCode);
                newItem.price4 = core.getPriceWithVatIncluded(newItem.price4, newItem.vatCode);
                newItem.price5 = core.getPriceWithVatIncluded(newItem.price5, newItem.vatCode);
            }
            return newItem;

        }
        return item;
    }

    /**
     * Refreshes the saved news banner, and then runs getMessageContent.
     */
    public void getNewsHtmlContent() {

        String newsFilePath = userDir + pathSeparator + "ZenveRelHtml" + pathSeparator + "accupos_news.html";
        String modifiedDate = "";
        if (new File(newsFilePath).exists()) {
            String xml = Utility.getXml(newsFilePath);
            if (xml != null && !xml.isEmpty()) {
                // The ModifiedDate stored at the last download is compared with the server's
                // Last-Modified value below.
                modifiedDate = Utility.getElement("ModifiedDate", xml);
            }
        }

        // build the name of the news file to download
        StringBuilder newsFileName = new StringBuilder();
        if (inTestMode) {
            newsFileName.append("TestNewsBanner.html");
        } else {
            // The name is "News" + the first four characters of the version + RT or FS + country +
            // ".html"; for example, version "12.3.4", food service on and country "US" give
            // News12.3FSUS.html.
            newsFileName.append("News");
            newsFileName.append(core.getVersion().substring(0, 4));
            if (core.getRemoveFoodService()) {
                newsFileName.append("RT");
            } else {
                newsFileName.append("FS");
            }
            newsFileName.append(core.getCountry());
            newsFileName.append(".html");
        }

        try {
            boolean found = false;
            // The server named in ACCUPOS_MANAGE_URL2 is tried first; the other server is asked
            // only when the first does not answer 200.
            URL url = new URL(ACCUPOS_MANAGE_URL2 + newsFileName.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (connection.getResponseCode() != 200) {
                // try the second server
                url = new URL(ACCUPOS_MANAGE_URL + newsFileName.toString());
                connection = (HttpURLConnection) url.openConnection();
                if (connection.getResponseCode() == 200) {
                    found = true;
                }
            } else {
                found = true;
            }

            if (found) {
                long lastModified = connection.getLastModified();
                // only download when the content changed since the last save
                if (modifiedDate == null || !modifiedDate.equalsIgnoreCase("" + lastModified)) {
                    StringBuilder content = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
                    String line;
                    // Lines are joined without line breaks, and the page is saved inside a
                    // NewsHtml element after the ModifiedDate element.
                    while ((line = reader.readLine()) != null) {
                        try {
                            content.append(line);
                        } catch (Exception e) {
                            core.raiseException(e);
                        }
                    }
                    reader.close();
                    // An empty download leaves the previously saved news in place.
                    if (content.length() > 0) {
                        String modifiedDateXml = "<ModifiedDate>" + lastModified + "</ModifiedDate>";
                        String newsXml = "<NewsHtml>" + content.toString() + "</NewsHtml>";
                        Utility.writeXml(newsFilePath, modifiedDateXml + newsXml);
                    }
                }
            }
        } catch (Exception e) {
            core.raiseException(e);
        }

        getMessageContent();
    }

    /**
     * Deletes the saved message.xml when the core's current message differs from it, ignoring CR,
     * LF and letter case. An empty current message, or a missing saved file, leaves everything as
     * it is.
     */
    public void getMessageContent() {

        String messageFilePath = userDir + pathSeparator + "message.xml";
        String xml = Utility.getXml(messageFilePath);
        String message = core.getMessage();
        if (message != null && !message.isEmpty()) {
            // delete the saved message when it differs from the current one
            if (xml != null && !xml.isEmpty() && !message.replace("\r", "").replace("\n", "")
                    .equalsIgnoreCase(xml.replace("\r", "").replace("\n", ""))) {
                new File(messageFilePath).delete();
            }
        }
    }
    
    @Override
    public void output(String outputStr) {
    }
    
    static final String ACCUPOS_MANAGE_URL = "http://html-us.posvendor.example/";
    static final String ACCUPOS_MANAGE_URL2 = "http://html.posvendor.example/";

    /**
     * One logged-in web management user, together with the token and client IP that
     * validateSessionToken compares.
     */
    public class WebSession {

        public User user;
        public String token;
        public String sessionIp;

        public WebSession(User user, String token, String ip) {
            this.user = user;
            this.token = token;
            this.sessionIp = ip;
        }
    }

    /**
     *
     * WEB SERVER THREAD
     *
     */
    private class WebServerThread extends Thread {

        ZenveRelWebServerNew webServer;
        Hashtable postParameters = null;

        WebServerThread(ZenveRelWebServerNew webServer) {
            this.webServer = webServer;
        }

        @Override
        public void run() {

            // Sets the handler for the whole process, so an uncaught error on any thread is
            // printed instead of reported elsewhere.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread t, Throwable e) {
                    System.out.println("uncaught exception"+e.getLocalizedMessage());
                }
            });

            try {
                
                // listen for client connections
                while (true) {

                    // Each connection gets its own handler thread, so a slow client does not block
                    // the accept loop.
                    Socket socket = serverSocket.accept();
                    new RequestHandler(webServer, socket).start();

                }

            } catch (Exception ex) {
                // The loop ends only on an exception, such as the one raised when stopServer
                // closes the socket.
                core.input("\nZenveRel Web Server Startup Error: " + ex.getMessage());
            }

        }

    }

    private class GetNewsContentTimer extends TimerTask {

        @Override
        public void run() { 
            
            // cancel() stops this task from being run again by its timer.
            cancel();
            
            long newsContentRetrievalInterval = core.getNewsBannerInterval();
            
            Timer newsBannerTimer = new Timer();
            
        }
        
    }
    
    /**
     * Handles one connection: it reads the header byte by byte, collects query and body parameters
     * into dataTable, and then either calls the router or serves a file. Every branch ends by
     * sending a response or closing the socket.
     */
    private class RequestHandler extends Thread {

        /**
         * Index 1 holds the last byte that readLine read (-1 at end of stream) and index 0 the
         * byte before it; getFormData watches index 1 to stop at end of stream.
         */
        int[] twoLastBytes = new int[2];
        ZenveRelWebServerNew webServer;
        Socket socket;
        /**
         * True for non-Android user agents, and for Android ones only when both "Firefox" and
         * "Chrome" appear.
         */
        boolean allowCompressed;

        RequestHandler(ZenveRelWebServerNew webServer, Socket socket) {
            this.webServer = webServer;
            this.socket = socket;
        }

        @Override
        public void run() {
            
            String fileExtension = "";
            StringBuilder sbHeader = new StringBuilder();
            
            Hashtable dataTable = new Hashtable();

            try {

                String headerLine = "\n";
                InputStream is = socket.getInputStream();

                boolean hasMoreLines = true;
                int lastChar = 0;
                int contentLength = 0;
                boolean isFormData = false;

                // get all of the header including post data vars values
                while (socket != null && headerLine != null && headerLine.length() > 0 && lastChar != -1 && hasMoreLines) {

                    StringBuilder stringBuilder = new StringBuilder();
                    // Read first line of request
                    boolean isHeaderLine = false;
                    int previousChar = 0;
                    int counter = 0;
                    
                    while (!isHeaderLine) {
                        lastChar = is.read();
                        // counter counts the bytes of the current line, so a line of only CR LF
                        // has counter 2 and marks the end of the header.
                        counter++;
                        if (lastChar == -1) {
                            isHeaderLine = true;
                        } else {
                            stringBuilder.append((char) lastChar);
                            /**
                             * A line ends with 13 and 10; a line holding only
                             * these two bytes ends the header
                             */
                            if (stringBuilder.length() > 1 && previousChar == 13 && lastChar == 10) {
                                if(counter == 2){
                                    isHeaderLine = true;
                                    hasMoreLines = false;
                                }else{
                                    isHeaderLine = true;
                                }
                            }
                            previousChar = lastChar;
                        }
                    }
                    
                    headerLine = stringBuilder.toString();
                    
                    sbHeader.append(headerLine);

                    if (headerLine != null) {

                        // The header names are matched case-sensitively here, except
                        // Content-Length, which is matched in lower case below.
                        if (headerLine.contains("User-Agent:")) {

                            if (headerLine.contains("Android")) {
                                if (headerLine.contains("Firefox") && headerLine.contains("Chrome")) {
                                    allowCompressed = true;
                                }else{
                                    allowCompressed = false;
                                }
                            } else {
                                allowCompressed = true;
                            }

                        } else if(headerLine.contains("Content-Type:")) {
                            
                            isFormData = headerLine.contains("multipart/form-data");
                            
                        } else if (headerLine.toLowerCase().contains("content-length:")) {
                            
                            String[] headerTokens = headerLine.split(" ");
                            // "Content-Length: 42\r\n" splits on spaces into "42\r\n", which trims
                            // to 42; a malformed value throws and ends in the catch at the end of
                            // run.
                            contentLength = Integer.valueOf(headerTokens[1].trim());
                            
                        }
                        
                    }

                }
                
                if(sbHeader.length() > 0){
                    
                    // get the request parts
                    String inputStr = sbHeader.toString();
                    // The request line splits on spaces, so parts[0] is the method and parts[1] is
                    // the target with its query, for example "GET /api/x?a=1 HTTP/1.1".
                    String[] parts = inputStr.split(" ");
                    String path = "";
                    if (parts.length > 1) {

                        // get the path of the request
                        path = parts[1];
                        URI uri = new URI(path);
                        uri.normalize();
                        // Paths are lower-cased so route lookup ignores case; the original case is
                        // still available from uri for file lookup.
                        path = uri.getPath().toLowerCase();

                        // get getdata from query string
                        String requestData = uri.getRawQuery();
                        if (requestData != null && !requestData.isEmpty()) {
                            // get all get querystring variables
                            HashMap parameters = getPostValues(requestData);
                            dataTable.putAll(parameters);
                        }

                        // get postdata
                        if (parts[0].equalsIgnoreCase("POST")) {
                            
                            if (contentLength > 0) {
                                    
                                if(!isFormData){
                                    
                                    // get all of the post body data not multiform
                                    ByteArrayOutputStream postDataBuilder = new ByteArrayOutputStream();
                                    byte[] buffer;
                                    int totalRead=0;
                                    int readCount;
                                    do {
                                        int numberOfBytesToRead = 1024;
                                        buffer = new byte[numberOfBytesToRead];
                                        // readCount is the number of bytes read
                                        readCount = is.read(buffer, 0, Math.min(numberOfBytesToRead, contentLength - totalRead));
                                        if (readCount > 0) {
                                            totalRead += readCount;
                                            postDataBuilder.write(buffer, 0, readCount);
                                        }
                                    }while((totalRead < contentLength) && (readCount != -1));

                                    // get all post variables and add them to the hashtable
                                    HashMap parameters = getPostValues(postDataBuilder.toString("UTF-8"));
                                    dataTable.putAll(parameters);
                                    
                                }else{
                                    
                                    // Multipart bodies are parsed straight from the stream by
                                    // getFormData rather than buffered by length.
                                    Hashtable multipartData = getFormData(is);
                                    dataTable.putAll(multipartData);
                                    
                                }
                                
                            }

                        }

                        // route request to web server router 
                        if (!path.trim().isEmpty()) {

                            // The root path and hash-only paths serve the single-page entry file.
                            if (path.equals("/") || path.equals("/#") || path.equals("/#/")) {
                                path = "/index.html";
                            }

                            // route request
                            if (router.hasRoute(path)) {

                                try {
                                    
                                    // A route action writes its own response, so the handler
                                    // returns right after it; an exception falls through to the
                                    // static file lookup below.
                                    router.invokeRouteAction(webServer, core, socket, path, dataTable);
                                    
                                    return;
                                    
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                            }

                            // remove data prefix from path
                            path = path.replace("/data", "");

                            // open the file
                            String filePath = "";
                            if(path.contains("/serverimages/")){
                                String[] pathTokens = uri.getPath().split("/");
                                // Server images are taken by their last path segment only, from
                                // userDir/images.
                                filePath = userDir + pathSeparator + "images" + pathSeparator + pathTokens[pathTokens.length-1];
                            }else{
                                filePath = userDir + pathSeparator + HTML_PAGES_PATH + path;
                                // Routes match in lower case; a case-sensitive store keeps its files (Reports/...) under the name requested.
                                if (!new File(filePath).exists()) {
                                    filePath = userDir + pathSeparator + HTML_PAGES_PATH + uri.getPath().replace("/data", "");
                                }
                            }
                            File file = new File(filePath);

                            // if file does not exist send not found response
                            if (file.exists() && !file.isDirectory() && isFilePathAllowed(file)) {

                                try {

                                    // get file extension
                                    byte[] response = Utility.getBytesFromFile(file);
                                    try {
                                        // The extension is the text after the last '.', so
                                        // "app.min.js" gives "js"; a name without a dot gives the
                                        // whole path.
                                        fileExtension = filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length());
                                    }catch(Exception e){

                                    }
                                    
                                    // Only html and js files are read as UTF-8 text for literal
                                    // replacement; other files are sent as raw bytes.
                                    if(fileExtension.equalsIgnoreCase("html") || fileExtension.equalsIgnoreCase("js")){
                                        // check if file is index.html and replace values in file
                                        String responseStr = new String(response, StandardCharsets.UTF_8);
                                        
                                        if(path.equalsIgnoreCase("/index.html")){
                                            
                                            if(core.getPrintReportsRTL()){
                                                String materializeRTL = "\n\t<link rel=\"stylesheet\" href=\"lib/materialize-css-rtl/materialize.rtl.css?"+core.getVersion()+"\" id=\"rtl-supprt-css\">";
                                                String materializeNormal = "<link rel=\"stylesheet\" href=\"lib/materialize-css/dist/css/materialize.css\">";
                                                String materializeNormalAndRtl = materializeNormal + materializeRTL;
                                                // With right-to-left printing, the RTL stylesheet
                                                // link is inserted right after the normal stylesheet
                                                // link; the version in its URL changes with each
                                                // release.
                                                responseStr = responseStr.replace(materializeNormal, materializeNormalAndRtl);
                                            }
                                            // The {Timestamp} token gets the current milliseconds,
                                            // so each load of the entry page carries a new value.
                                            responseStr = responseStr.replace("{Timestamp}",String.valueOf(System.currentTimeMillis()));
                                            
                                        }

                                        response = replaceLiteralValues(responseStr).getBytes("UTF-8");
                                        
                                    }
                                    
                                    // send response to browser
                                    sendFileResponse(socket, response, fileExtension, allowCompressed, filePath);

                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }

                            } else {

                                // file does not exist send file not found response to the client
                                sendNotFoundResponse(socket);

                            }

                        } else {
                            sendNotFoundResponse(socket);
                        }

                    } else {
                        sendNotFoundResponse(socket);
                    }
                } else {
                    socket.close();
                }

            } catch (Exception ex) {
                // TLS handshake failures are not reported to the core, but they still get the 404
                // reply below.
                if(!ex.toString().contains("SSLHandshakeException")){
                    core.raiseException(ex);
                }

                sendNotFoundResponse(socket, ex);
            }

        }
        
        /**
         * Compares lower-cased canonical paths, so ".." segments and links are resolved before the
         * folder check; any IOException denies access.
         */
        private boolean isFilePathAllowed(File file){
            try {
                String canonicalPath = file.getCanonicalPath().toLowerCase();
                String allowedDir1 = (userDir + pathSeparator + HTML_PAGES_PATH).toLowerCase();
                String allowedDir2 = (userDir + pathSeparator + "images").toLowerCase();
                if (canonicalPath.startsWith(allowedDir1) || canonicalPath.startsWith(allowedDir2)) {
                    return true;
                }
            } catch (IOException e) {
                
            }
            return false;
        }
        
        /*
File Form Data
POST /upload HTTP/1.1
Host: example.com
Content-Type: multipart/form-data; boundary=--123456789

----123456789
Content-Disposition: form-data; name="file"; filename="example.txt"

// actual data
----123456789--
         */
        public Hashtable getFormData(InputStream is){
            
            Hashtable multipartData = new Hashtable();
            
            int fileSize = 0;
            String fileName = "";
            try {
                String boundary = null;
                String line = "";
                while ((twoLastBytes[1] != -1) && (!line.equals(boundary+"--"))) {

                    if(boundary == null){
                        boundary = readLine(is);
                        line = boundary;
                    }else{
                        line = readLine(is);
                    }

                    if(line.contains("filename")){
                        String[] fileParts = line.split(";");
                        // For ` filename="a.txt"` the third ';' piece splits on '=' into
                        // `"a.txt"`, and the substring drops the quotes to give a.txt.
                        fileName = fileParts[2].split("=")[1];
                        fileName = fileName.substring(1, fileName.length()-1);
                        // The byte count is read from the second ';' piece: for `
                        // name="file:1234"`, the part after '=' and then after ':' is `1234"`, and
                        // dropping its last character gives 1234.
                        String fileSizeString = fileParts[1].split("=")[1].split(":")[1];
                        fileSizeString = fileSizeString.substring(0, fileSizeString.length()-1);
                        fileSize = Integer.valueOf(fileSizeString);
                        // The two lines after the disposition line are skipped, so the file bytes
                        // start right after the blank line.
                        readLine(is); // file header
                        readLine(is); // blank line
                        ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
                        byte[] chunk = new byte[4096];
                        int remaining = fileSize;
                        while(remaining > 0){
                            // Reads exactly the declared count, stopping early only at end of
                            // stream.
                            int read = is.read(chunk, 0, Math.min(chunk.length, remaining));
                            if(read == -1){
                                break;
                            }
                            fileBuffer.write(chunk, 0, read);
                            remaining -= read;
                        }
                        byte[] fileData = fileBuffer.toByteArray();
                        multipartData.put("file", fileData);
                        multipartData.put("filename", fileName);
                        // The file part is finished, so the loop goes on to read the next line,
                        // which should be the boundary.
                        continue;
                    }

                    if(line.contains("name")){
                        String[] fileParts = line.split(";");
                        // For ` name="user"` the second ';' piece gives `"user"`, and the
                        // substring drops the quotes to give user.
                        String postVarName = fileParts[1].split("=")[1];
                        postVarName = postVarName.substring(1, postVarName.length()-1);
                        StringBuilder sb = new StringBuilder();
                        line = "";
                        while ((twoLastBytes[1] != -1) && (!line.contains(boundary))) {
                            line = readLine(is);
                            // The value ends at the first line that contains the boundary text.
                            if(line.contains(boundary)){
                                break;
                            }
                            sb.append(line);
                        }

                        multipartData.put(postVarName, sb.toString());

                    }

                }
            }catch(Exception e){
                e.printStackTrace();
            }
            
            return multipartData;
        }
        
        /**
         * Reads bytes up to and including CR LF and returns the line without its last two
         * characters. Each byte is first stored as one ISO-8859-1 character, then turned back into
         * bytes and decoded as UTF-8, so multibyte UTF-8 text comes out whole.
         */
        private String readLine(InputStream is){
            // Reads a line from a binary input stream
            StringBuilder sb = new StringBuilder();
            boolean isLineBreak = false;
            try {
                while (!isLineBreak) {
                    twoLastBytes[1] = is.read();
                    if (twoLastBytes[1] == -1) {
                        break;
                    }
                    sb.append((char) twoLastBytes[1]);
                    if (sb.length() >= 2
                            && twoLastBytes[0] == 0x0D 
                            && twoLastBytes[1] == 0x0A) {
                        isLineBreak = true;
                    }
                    twoLastBytes[0] = twoLastBytes[1];
                }
                sb.delete(sb.length() - 2, sb.length());
                return new String(sb.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }
        
        /**
         * Same splitting as the outer getPostValues, except that keys and values are kept
         * URL-encoded. The result is a HashMap, and any parsing error returns the entries found so
         * far.
         */
        public HashMap getPostValues(String input){

            HashMap result = new HashMap();

            try {
                if(input != null){
                    if(!input.isEmpty()){
                        String[] parameters = input.split("[&]");
                        for(String parameter : parameters) {

                            String[] keyValue = parameter.split("[=]");
                            String key="";
                            if(keyValue.length > 0){
                                key = keyValue[0];
                            }

                            String value="";
                            if(keyValue.length > 1) {
                                value = keyValue[1];
                            }

                            if(result.containsKey(key)){

                                Object obj = result.get(key);
                                if(obj instanceof List<?>) {
                                    List<String> values = (List<String>) obj;
                                    values.add(value);
                                } else if(obj instanceof String) {
                                    List<String> values = new ArrayList<>();
                                    values.add((String) obj);
                                    values.add(value);
                                    result.put(key, values);
                                }

                            } else{
                                result.put(key, value);
                            }

                        }
                    }
                }
            }catch(Exception e){

            }

            return result;
        }
    }
}
