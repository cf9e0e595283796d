/*
 * Reads an uploaded spreadsheet through a JDBC-ODBC connection, turns each row into a Customer
 * keyed by its serial column, and writes those customers through the core, then replies on the
 * socket with a JSON success flag. importCustomers drives the steps in a fixed order:
 * readImportFileData fills the shared header, class and row lists, translateImportedCustomerData
 * builds newCustomers from them, and saveImportedCustomerData writes that list out. The instance
 * fields carry all state between these steps, so the translate and save steps depend on the read
 * step having run first in the same call.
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

public class ImportDataController extends AbstractController {
    /**
     * Number of columns in the sheet last read; every row list holds exactly this many cells.
     */
    int importNumberOfColumns = 0;
    ArrayList importHeaderData = null;
    ArrayList importRowData = null;
    /**
     * One inner ArrayList per data row, with cells in column order, so index 0 matches header
     * index 0.
     */
    ArrayList importInputData = null;
    /**
     * Simple class names taken from the first data row only, one per column; every later row is
     * interpreted by these.
     */
    ArrayList importInputClass = null;
    ArrayList newCustomers = null;
    int importCustomerCount = 0;
    /**
     * Formats numbers with no fraction digits, so a ZIP or serial cell read as 90210.0 becomes
     * "90210" rather than "90210.0".
     */
    DecimalFormat doubleFormat = new DecimalFormat("######");

    public ImportDataController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
    }

    public void importCustomers(){
        // read the upload file
        String status = "";
        boolean readSuccess = readImportFileData("C://ZenveRel/UploadedCustomersExcel.xlsx");
        // A successful read with zero data rows leaves status empty, so that case is answered as a
        // failure with code 500 below.
        if (!readSuccess) status = "Error"; else
        if (importInputData != null && !importInputData.isEmpty()) {
            // translate the uploaded data to customer list
            translateImportedCustomerData();
            // save the customer data to the database.
            saveImportedCustomerData();
            status = "Success";
        }
        JSONObject json = new JSONObject();
        try {
            if (status.equalsIgnoreCase("Success")) {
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
     * Builds newCustomers from the read rows, choosing how to stringify each cell from its
     * column's first-row class and which Customer field to fill from its header text.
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
                // A cell whose first-row value was null was stored as "" and so is typed "String"
                // here, even if lower rows hold numbers.
                if (rowFieldClass.equals("String") || rowFieldClass.equals("Integer")) fieldData = String.valueOf(rowFieldData);
                else if (rowFieldClass.equals("Double")) {
                    fieldData = (rowFieldData instanceof Number) ? doubleFormat.format(rowFieldData) : String.valueOf(rowFieldData);
                } else if (rowFieldClass.equals("Boolean")) {
                    fieldData = String.valueOf(rowFieldData);
                    boolean b = fieldData.equalsIgnoreCase("True");
                } else fieldData = "";

                String headerName = (String)importHeaderData.get(z);
                // Headers are matched by substring in this order and the first match wins, so a
                // header such as "Email (Work)" fills email and a column matching none is ignored.
                if (headerName.contains("Name (First)")) c.first = fieldData; else
                if (headerName.contains("Name (Last)")) c.last = fieldData; else
                if (headerName.contains("ZIP")) c.zip = fieldData; else
                if (headerName.contains("Email")) c.email = fieldData; else
                if (headerName.contains("Serial")) c.code = fieldData;
            }
            // Rows with an empty serial are dropped, because the code is the key used to find
            // existing customers when saving.
            if (!c.code.isEmpty()) {
                c.uploaded = true;
                newCustomers.add(c);
            }
        }
    }

    /**
     * Writes each translated customer through the core and counts them in importCustomerCount. For
     * a code that already exists, only first name, last name, ZIP and email are copied onto the
     * stored record, so its other fields stay as they were.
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

    /**
     * Opens the spreadsheet, selects every row of its first table, and fills the header, class and
     * row lists. Returns true only when the full read finishes and the connection closes without
     * error; a null connection or any SQLException gives false.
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
                // Uses the first table the driver reports; if none is reported, it falls back to
                // the sheet named Sheet1$.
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
                // JDBC columns are numbered from 1, so header x is stored at list index x-1.
                for (int x = 1; x <= importNumberOfColumns; x++) {
                    String col_name = importTableMetadata.getColumnName(x);
                    importHeaderData.add(col_name);
                }

                int rCounter = 0;
                while (importTableData.next()) {
                    importRowData = new ArrayList();
                    for (int y = 1; y <= importNumberOfColumns; y++) {
                        Object obj = importTableData.getObject(y);
                        // Nulls become "" so that getClass below cannot fail and empty cells read
                        // as text.
                        if (obj == null) obj = "";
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
                // Closing happens whether or not the read worked; a failure here turns an
                // otherwise successful read into false.
                if (importConn != null) importConn.close();
            } catch (SQLException ex) {
                core.raiseException(ex);
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns a connection chosen by the file extension, or null when the extension is neither
     * .xlsx nor .xls or when connecting fails.
     */
    private Connection getExcelFileConnection(String filePath) {
        String newStringfileName = filePath;
        Connection result = null;
        String xlsxUrl = "jdbc:odbc:Driver={Microsoft Excel Driver (*.xls, *.xlsx, *.xlsm, *.xlsb)};DBQ=" + newStringfileName + ";";
        String xlsUrl = "jdbc:odbc:Driver={Microsoft Excel Driver (*.xls)};DBQ=" + newStringfileName + ";";

        try {
            // A failure to load the bridge driver is only reported; the connection attempt below
            // still runs and its own failure yields null.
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
