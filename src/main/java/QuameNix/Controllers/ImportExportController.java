/*
 * Serves import requests: a customer spreadsheet import, an employee import handed to the core
 * with an optional pay-type reset, and an import reset, each answered on the request socket. The
 * customer path runs in a fixed order, with readImportFileData filling the shared header, class
 * and row lists, translateImportedCustomerData turning them into newCustomers, and
 * saveImportedCustomerData writing those through the core. The employee and reset handlers only
 * delegate to the core and map its outcome to a JSON success flag, using code 500 for failure.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Customer;

import java.net.Socket;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportExportController extends AbstractController {
    ServerCore core = null;
    Socket socket = null;
    String path = "";
    Hashtable parameters = null;
    int importNumberOfColumns = 0;
    ArrayList importHeaderData = null;
    ArrayList importRowData = null;
    ArrayList importInputData = null;
    ArrayList importInputClass = null;
    ArrayList newCustomers = null;
    int importCustomerCount = 0;
    DecimalFormat doubleFormat = new DecimalFormat("######");
    /**
     * Set from the request parameter; once true it stays true for the life of this controller.
     */
    boolean resetPayTypes = false;

    public ImportExportController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
        // the fields above hide the base class ones
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }

    /**
     * Runs read, translate and save in order. Unlike the other handlers it sends the bare status
     * text, which is "Success", "Error", or empty when the sheet was read but held no rows.
     */
    public void importCustomers(){
        // read the upload file
        String status = "";
        boolean readSuccess = readImportFileData("C://ZenveRel/UploadedCustomersExcel.xlsx");
        if (!readSuccess) status = "Error"; else
        if (importInputData != null && !importInputData.isEmpty()) {
            // translate the uploaded data to customer list
            translateImportedCustomerData();
            // save the customer data to the database.
            saveImportedCustomerData();
            status = "Success";
        }
        webServer.sendJsonResponse(socket, status);
    }

    /**
     * Builds newCustomers from the read rows. Each column is typed by its first-row class and
     * mapped to a Customer field by header text; a row is kept only when its serial cell is
     * non-empty.
     */
    private void translateImportedCustomerData() {
        int totalRowsData = importInputData.size();
        if (totalRowsData > 0) newCustomers = new ArrayList();
        for (int x = 0; x < totalRowsData; x++) {
            Customer c = new Customer();
            ArrayList row = (ArrayList)importInputData.get(x);
            String fieldData = "";
            for (int z = 0; z < importNumberOfColumns; z++) {
                Object rowFieldData = row.get(z);
                String rowFieldClass = (String)importInputClass.get(z);
                if (rowFieldClass.equals("String") || rowFieldClass.equals("Integer")) fieldData = String.valueOf(rowFieldData);
                else if (rowFieldClass.equals("Double")) {
                    // With no fraction digits, a numeric serial such as 1234567.0 becomes
                    // "1234567".
                    fieldData = (rowFieldData instanceof Number) ? doubleFormat.format(rowFieldData) : String.valueOf(rowFieldData);
                } else if (rowFieldClass.equals("Boolean")) {
                    fieldData = String.valueOf(rowFieldData);
                    boolean b = fieldData.equalsIgnoreCase("True");
                } else fieldData = "";
                String headerName = (String)importHeaderData.get(z);
                // Substring checks run in this order and stop at the first hit; unmatched columns
                // are skipped.
                if (headerName.contains("Name (First)")) c.first = fieldData; else
                    if (headerName.contains("Name (Last)")) c.last = fieldData; else
                        if (headerName.contains("ZIP")) c.zip = fieldData; else
                            if (headerName.contains("Email")) c.email = fieldData; else
                                if (headerName.contains("Serial")) c.code = fieldData;
            }
            if (!c.code.isEmpty()) {
                c.uploaded = true;
                newCustomers.add(c);
            }
        }
    }

    /**
     * Counts every processed customer in importCustomerCount. An existing record found by code
     * gets only first name, last name, ZIP and email from the import; a new customer is passed to
     * updateCustomer with uploaded set.
     */
    private void saveImportedCustomerData() {
        importCustomerCount = 0;
        if (this.newCustomers != null && !this.newCustomers.isEmpty()) {
            int record_count = newCustomers.size();
            for (int x = 0; x < record_count; x++) {
                Customer c = (Customer)this.newCustomers.get(x);
                Customer ec = core.getCustomerByCode(c.code);
                if (ec != null) {
                    ec.first = c.first;
                    ec.last = c.last;
                    ec.zip = c.zip;
                    ec.email = c.email;
                    core.updateCustomer(ec);
                } else core.updateCustomer(c);
                importCustomerCount++;
            }
        }
    }

    public void importEmployees() {
        String reset = (String)parameters.get("resetOnImport");
        // Only a case-insensitive "true" enables the reset; a missing or other value leaves the
        // flag as it was.
        if (reset != null && reset.equalsIgnoreCase("true")) resetPayTypes = true;
        boolean employeeImport = false;
        String response = core.importEmployeesRequest(resetPayTypes);
        // Any response containing "OK" anywhere counts as success.
        if (response.contains("OK")) {
            employeeImport = true;
            System.out.println("**** IMPORT EMPLOYEES with resetPayTypesOnImport = " + resetPayTypes);
        }
        JSONObject json = new JSONObject();
        try {
            if (employeeImport) {
                json.put("success", true);
                webServer.sendJsonResponse(socket,json.toString());
            } else {
                json.put("success", false);
                webServer.sendJsonResponse(socket,json.toString(), 500);
            }
        } catch (JSONException ex) {

        }
    }

    public void importReset() {
        boolean resetFinished = false;
        try {
            // Any exception from the core marks the reset as failed, which is answered with
            // success false and code 500.
            core.importReset();
            resetFinished = true;
        }catch (Exception ex){

        }
        JSONObject json = new JSONObject();
        try {
            if (resetFinished) {
                json.put("success", true);
                webServer.sendJsonResponse(socket,json.toString());
            } else {
                json.put("success", false);
                webServer.sendJsonResponse(socket,json.toString(), 500);
            }
        } catch (JSONException ex) {

        }
    }

    /**
     * Fills the header, class and row lists from the first table of the spreadsheet. Returns true
     * only after every row is read and the connection closes cleanly.
     */
    private boolean readImportFileData(String filePath) {
        boolean result = false;
        Connection importConn = null;
        Statement importStmnt;
        ResultSet importTableSet;
        ResultSet importTableData;
        ResultSetMetaData importTableMetadata = null;
        try {
            importConn = getExcelFileConnection(filePath);
            if (importConn != null) {
                importStmnt = importConn.createStatement();
                DatabaseMetaData meta = importConn.getMetaData();
                importTableSet = meta.getTables(null, null, null, null);
                String tableName = "";
                // Without any reported table, the sheet named Sheet1$ is queried instead.
                if (importTableSet.next()) {
                    tableName = importTableSet.getString(3);
                    tableName = tableName.trim();
                    importTableData = importStmnt.executeQuery("Select * from [" + tableName + "]");
                } else importTableData = importStmnt.executeQuery("Select * from [Sheet1$]");

                // process the column names;
                importTableMetadata = importTableData.getMetaData();
                importNumberOfColumns = importTableMetadata.getColumnCount();
                importInputData = new ArrayList();
                importInputClass = new ArrayList();
                importHeaderData = new ArrayList();
                for (int x = 1; x <= importNumberOfColumns; x++) {
                    String col_name = importTableMetadata.getColumnName(x);
                    importHeaderData.add(col_name);
                }

                int rCounter = 0;
                while (importTableData.next()) {
                    importRowData = new ArrayList();
                    // JDBC column numbers start at 1, while the row list is indexed from 0.
                    for (int y = 1; y <= importNumberOfColumns; y++) {
                        Object obj = importTableData.getObject(y);
                        if (obj == null) obj = "";
                        // Column classes come from the first row alone, with nulls already turned
                        // into "", so those columns count as "String".
                        if (rCounter == 0) {
                            String classname = obj.getClass().getSimpleName();
                            importInputClass.add(classname);
                        }
                        importRowData.add(obj);
                    }
                    importInputData.add(importRowData);
                    rCounter++;
                }
                importTableData.close();
                importStmnt.close();
                result = true;
            }
        } catch (SQLException ex) {
            core.raiseException(ex);
        } finally {
            try {
                // A close failure resets result to false even after a complete read.
                if (importConn != null) importConn.close();
            } catch (SQLException ex) {
                core.raiseException(ex);
                result = false;
            }
        }
        return result;
    }

    /**
     * Chooses the connection URL by extension and returns null for any other extension or on
     * connection failure.
     */
    private Connection getExcelFileConnection(String filePath) {
        String newStringfileName = filePath;
        Connection result = null;
        String xlsxUrl = "jdbc:odbc:Driver={Microsoft Excel Driver (*.xls, *.xlsx, *.xlsm, *.xlsb)};DBQ=" + newStringfileName + ";";
        String xlsUrl = "jdbc:odbc:Driver={Microsoft Excel Driver (*.xls)};DBQ=" + newStringfileName + ";";

        try {
            // A missing bridge driver is reported but does not stop the connection attempt.
            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        } catch (ClassNotFoundException ex) {
            core.raiseException(ex);
        }
        try {
            if (newStringfileName.trim().endsWith(".xlsx")) result = DriverManager.getConnection(xlsxUrl);
            else if (newStringfileName.trim().endsWith(".xls")) result = DriverManager.getConnection(xlsUrl);
        } catch (SQLException ex) {
            core.raiseException(ex);
        }
        return result;
    }
}
