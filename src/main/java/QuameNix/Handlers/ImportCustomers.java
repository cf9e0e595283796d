/*
 * Imports customers from an uploaded spreadsheet after a password check. It reads every row of the
 * first table through a JDBC-ODBC connection, builds a Customer from each row by matching header
 * text, and then updates or adds each customer in the core. The steps pass data through fields:
 * readImportFileData fills the header, row and column-type lists, translateImportedData builds
 * newCustomers from them, and saveImportedData writes them out, so they must run in that order.
 * The page comes back with "Error" when reading fails, "Success" when rows were processed, or an
 * empty message.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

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

public class ImportCustomers {
	ZenveRelWebServerNew	webServer = null;
	ServerCore			core = null;
	Socket				socket = null;
	String				path = "";
	Hashtable			parameters = null;

        /**
         * Column count from the result metadata; translateImportedData reads exactly this many
         * cells per row.
         */
        int importNumberOfColumns = 0;
	ArrayList importHeaderData = null;
	ArrayList importRowData = null;
	ArrayList importInputData = null;
	/**
	 * Holds the simple class name of each cell in the first data row only, and that type then
	 * governs the conversion of the same column in every row.
	 */
	ArrayList importInputClass = null;
	ArrayList newCustomers = null;
	int importCustomerCount = 0;

	/**
	 * No fraction digits, so 12345.0 becomes "12345"; DecimalFormat rounds half-even, so 2.5
	 * becomes "2".
	 */
	DecimalFormat doubleFormat = new DecimalFormat("######");

    public ImportCustomers(ZenveRelWebServerNew webServer, ServerCore core,
                          Socket socket, String path, Hashtable parameters) {
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }

    public void handle(){
        String password = (String) parameters.get("password");
        String decryptedPassword = webServer.decryptData(password);
        if (!webServer.validPassword(decryptedPassword)) {
            webServer.sendInvalidLoginPage(socket);
        } else {
        	
        	String uploadedData = (String) parameters.get("uploadedData");
            String errorMessage = "";
            if (uploadedData != null && uploadedData.equalsIgnoreCase("true")) { 
            	if (!readImportFileData("C://ZenveRel" + "/" + "UploadedCustomersExcel" + ".xlsx")) {
            		errorMessage = "Error";
            	} else {
        			// A read that succeeds but finds no rows leaves the message empty.
        			if (importInputData!=null && !importInputData.isEmpty()) {
        				translateImportedData();
        				saveImportedData();
        				errorMessage = "Success";
        			}
        		}
            } 
            
            String htmlString = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
            htmlString = Utility.replaceDataTag(htmlString, "Password", webServer.encryptData(decryptedPassword));
            htmlString = Utility.replaceDataTag(htmlString, "ErrorMessage", errorMessage);
            webServer.sendResponse(socket, htmlString);
        }
    }
    
    /**
     * Returns true only when a connection opens and the whole table is read. An SQLException goes
     * to core.raiseException and leaves false, and a failure while closing also forces false.
     */
    private boolean readImportFileData(String fileName) {
    	Connection con = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		Statement statement = null;
		DatabaseMetaData dbmd = null;
		boolean success = false;
		
		try {
			con = getExcelFileConnection(fileName);
			if (con!=null){
				statement = con.createStatement();
				dbmd = con.getMetaData();
				rs2 = dbmd.getTables(null, null, null, null);
				String sql = "Select * from [Sheet1$]";
				// Uses the first table name from the metadata, wrapped in brackets, and falls back
				// to [Sheet1$] when none is listed.
				if (rs2.next()){
					sql = "Select * from [" + rs2.getString(3).trim() + "]";
				}
                rs1 = statement.executeQuery(sql);
				ResultSetMetaData rsmd = rs1.getMetaData();
				importNumberOfColumns = rsmd.getColumnCount();
				  
				importInputData = new ArrayList();
				importInputClass = new ArrayList();
				importHeaderData = new ArrayList();
				String columnName = "";
				int rowNumber = 0;
				Object rObj = null;
				
				for(int i=1; i<=importNumberOfColumns; i++) {
				    columnName = rsmd.getColumnName(i);
				    importHeaderData.add(columnName);
				}
				
				while(rs1.next()) {
					importRowData = new ArrayList();
					for(int c=1; c<=importNumberOfColumns; c++) {
						rObj = rs1.getObject(c);
						// Null cells become "", so a null in the first row records that column's
						// type as "String".
						if (rObj==null)
							rObj = "";
						if (rowNumber == 0) {
							String className = rObj.getClass().getSimpleName();
							importInputClass.add(className);
						}
						importRowData.add(rObj);
					}
					importInputData.add(importRowData);
					rowNumber++;
				}
				rs1.close();
				statement.close();
				success = true;
			}
		} catch (SQLException se) {
			core.raiseException(se);
		} finally{
			if(con != null)
				try {
					con.close();
				} catch (SQLException exp) {
					core.raiseException(exp);
					success = false;
				}
		}
		return success;
    }

    /**
     * Cells are matched to fields by substring of the header, tested in order First name, Last
     * name, ZIP, Email, Serial; the first match wins, so a header containing both "ZIP" and
     * "Email" sets zip. Rows whose code ends up empty are dropped.
     */
    private void translateImportedData() {
    	int rowCount = importInputData.size();
    	if (rowCount > 0) {
    		newCustomers = new ArrayList();
    	}
    	for (int r=0; r<rowCount; r++) {
    		Customer customer = new Customer();
    		ArrayList rowData = (ArrayList) importInputData.get(r);
    		for (int c=0; c<importNumberOfColumns; c++) {
    			Object obj = rowData.get(c);
    			String columnClass = (String) importInputClass.get(c);
    			String value = "";
    			// A column whose first-row type is none of String, Integer, Double or Boolean
    			// yields "" for every row.
    			if (columnClass.equals("String") || columnClass.equals("Integer")) {
        			value = String.valueOf(obj);
        		} else if (columnClass.equals("Double")) {
        			// A non-numeric value in a Double column in a later row is kept as its plain
        			// text.
        			value = (obj instanceof Number) ? doubleFormat.format(obj) : String.valueOf(obj);
        		} else if (columnClass.equals("Boolean")) {
        			value = String.valueOf(obj);
        			boolean booleanValue = value.equalsIgnoreCase("True") ? true : false;
        		} 
    			String col = (String) importHeaderData.get(c);
    			if (col.contains("Name (First)")) {
    				customer.first = value;
    			} else if (col.contains("Name (Last)")) {
    				customer.last = value;
    			} else if (col.contains("ZIP")) {
    				customer.zip = value;
    			} else if (col.contains("Email")) {
    				customer.email = value;
    			} else if (col.contains("Serial")) {
    				customer.code = value;
    			}
    		}
    		if (!customer.code.isEmpty()) {
    			customer.uploaded = true;
    			newCustomers.add(customer);
    		}
    	}
    }

    /**
     * An existing customer with the same code gets four fields overwritten and is updated;
     * otherwise the new object is passed in. importCustomerCount counts both cases.
     */
    private void saveImportedData() {
    	importCustomerCount = 0;
    	if (newCustomers != null && !newCustomers.isEmpty()) {
    		int size = newCustomers.size();
    		for(int n=0; n<size; n++) {
                Customer customer = (Customer) newCustomers.get(n);
    			Customer oldCustomer = core.getCustomerByCode(customer.code);
    			if (oldCustomer != null) {
    				oldCustomer.first = customer.first;
    				oldCustomer.last = customer.last;
    				oldCustomer.zip = customer.zip;
    				oldCustomer.email = customer.email;
    				core.updateCustomer(oldCustomer);
    			} else {
    				core.updateCustomer(customer);
    			}
    			importCustomerCount++;
    		}
    	}
    }

    /**
     * Picks the driver URL from the file extension: ".xlsx" uses the multi-format driver and
     * ".xls" the older one. Any other extension, or a failed connect, returns null, which makes
     * readImportFileData return false. A failed driver load is only reported, and the connect is
     * still tried.
     */
    private Connection getExcelFileConnection(String fileLocation) {
    	String url1 = "jdbc:odbc:Driver={Microsoft Excel Driver (*.xls, *.xlsx, *.xlsm, *.xlsb)};DBQ=" + fileLocation + ";";
    	String url2 = "jdbc:odbc:Driver={Microsoft Excel Driver (*.xls)};DBQ=" + fileLocation + ";";
    	try {
    		Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
    	} catch(ClassNotFoundException exp) {
    	   core.raiseException(exp);
    	}
    	Connection con = null;
		try {
			if (fileLocation.trim().endsWith(".xlsx")) {
				con = DriverManager.getConnection(url1);
			} else if (fileLocation.trim().endsWith(".xls")) {
				con = DriverManager.getConnection(url2);
			}
		} catch (SQLException se) {
			core.raiseException(se);
		}

        return con;
    }
}
