/*
 * Copies a site's point-of-sale orders into a remote SQL database over JDBC and reads them back
 * for reports that span locations. initialize reads the settings and registers with the core;
 * checkDatabase runs a background check that creates or upgrades the Locations, apcshead,
 * apcsitem, apcstend and aptax tables; syncData starts a thread that writes each order the core
 * supplies as head, item, tender and tax rows, first stamping any earlier copy of that order as
 * cancelled. The report getters query those tables by location code plus a date range, server or
 * reset. Every database call gets its connection from getDatabaseConnection, which either reuses
 * one shared connection or opens a new one that the caller closes.
 */
package DraneRel;

import MilaRa.CloudDataBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import QuasaLix.Item;
import QuasaLix.ItemType;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.TaxAuthority;
import QuasaLix.Tender;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The core drives this class through initialize, checkDatabase, syncData and the report getters,
 * and they share the connection fields and the credentials that are loaded when a connection
 * opens.
 */
public class CloudDataAccess implements ServerObject, CloudDataBase {
	
	/**
	 * Set by initialize and used by almost every method for messages and errors, so initialize
	 * must run before any other call.
	 */
	ServerCore core = null;
	
	/**
	 * Filled by getOneConnection from the credentials, so it is blank until a connection has been
	 * attempted. Every row written and the Locations lookup are keyed by it.
	 */
	String locationCode = "";
	String cloudHost = "";
	String cloudUser = "";
	String cloudPswd = "";
	/**
	 * Written into the TaxCode column of every head row that syncOrders inserts.
	 */
	String siteTaxCode = "";
	/**
	 * Passed to the core to limit which orders are synced; null when the setting is absent, not 8
	 * characters long, or cannot be parsed.
	 */
	Timestamp syncStartDate = null;
	
	/**
	 * In shared mode this is the one open connection. Otherwise it just holds the last connection
	 * opened, so getDatabaseConnection can test whether the attempt succeeded.
	 */
	private Connection oneConnection = null;
	/**
	 * Read and written by different threads, hence volatile. SyncThread sets it under the instance
	 * lock, and syncOrders clears it when it finishes.
	 */
	volatile boolean isSyncing = false;
	/**
	 * When true, checkCloudDatabase drops and recreates all five tables. It is also set when the
	 * Locations lookup reports a missing table, and it is cleared after the tables are created.
	 */
	boolean forceTableCreation = false;
	boolean showSyncTime = false;
	boolean useOneConnection = false;
	// From the settings: the cloud database's CloudHost, CloudUser, CloudPassword and CloudLocation
	// (each one given stands before the one in the licence's cloud info), the JDBC driver, the JDBC
	// URL up to the database name, and whether the connection must use SSL.
	String cloudSettings = "";
	/**
	 * Class name loaded with Class.forName before each connect; a dbDriver setting replaces it.
	 */
	String dbDriver = "com.mysql.jdbc.Driver";
	/**
	 * A full JDBC URL that replaces the one built from host and user. The SSL parameters are still
	 * appended to it when useSSL is on.
	 */
	String cloudUrl = null;
	boolean useSSL = true;

	/**
	 * Reads optional settings from parameters and then registers this object with the core.
	 * Boolean.parseBoolean yields true only for "true" in any case, so any other non-empty value
	 * sets the flag false.
	 */
	@Override
	public void initialize(ServerCore core, Hashtable parameters) {
		try {
			this.core = core;
			
			// see if ShowSyncTime was passed in
			String setting = (String)parameters.get("ShowSyncTime");
			if (setting != null) {
				if (!setting.isEmpty()) {
					showSyncTime = Boolean.parseBoolean(setting);
				}
			}
			
			// see if ForceTableCreation was passed in
			String ft = (String)parameters.get("ForceTableCreation");
			if (ft != null) {
				if (!ft.isEmpty()) {
					forceTableCreation = Boolean.parseBoolean(ft);
				}
			}
			
			// initialize the site tax code
			String tc = core.getSiteTaxCode();
			if (tc != null) {
				if (!tc.isEmpty()) {
					siteTaxCode = tc;
				}
			}
			
			// see if OneConnection was passed in
			setting = (String)parameters.get("OneConnection");
			if (setting != null) {
				if (setting.equalsIgnoreCase("true")) {
					useOneConnection = true;
				}
			}
			
			// see if SyncStartDate was passed in
			setting = (String)parameters.get("SyncStartDate");
			if (setting != null) {
				if (!setting.isEmpty()) {
					// The value must be exactly month, day and a four-digit year as digits.
					// SimpleDateFormat is lenient by default, so an out-of-range month or day
					// rolls over into a later date instead of failing.
					if (setting.length() == 8) {
						try {
						    SimpleDateFormat format = new SimpleDateFormat("MMddyyyy");		    		
				    		Date date = format.parse(setting);
				    		syncStartDate = new Timestamp(date.getTime());
				    	}
				    	catch (Exception e) {
				    		syncStartDate = null;
				    	}
					}
				}
			}
				
			// see if the cloud database is named in the settings
			String[] cloudNames = {"CloudHost", "CloudUser", "CloudPassword", "CloudLocation"};
			for (int i = 0; i < cloudNames.length; i++) {
				setting = (String)parameters.get(cloudNames[i]);
				if (setting != null && !setting.isEmpty())
					cloudSettings += "<" + cloudNames[i] + ">" + setting + "</" + cloudNames[i] + ">";
			}
			setting = (String)parameters.get("dbDriver");
			if (setting != null && !setting.isEmpty())
				dbDriver = setting;
			// Stays null when absent, and getOneConnection then builds the URL from the host and
			// user.
			cloudUrl = (String)parameters.get("Url");
			setting = (String)parameters.get("UseSSL");
			// Only the exact text "false", in any case, turns SSL off; any other value keeps it
			// on.
			if (setting != null && setting.equalsIgnoreCase("false"))
				useSSL = false;

			// tell the core we are here
			core.setCloudDataHandler(this);

		}
		catch (Exception e) {
			core.raiseException(e);
		}
	}

	/**
	 * Closes the shared connection if one is open. A close failure is reported, and the field then
	 * keeps its old value.
	 */
	@Override
	public void shutDown() {
		if (oneConnection != null) {
			try {
				oneConnection.close();
				oneConnection = null;
			} catch (SQLException e) {
				core.raiseException(e);
			}			
		}
	}
	
	/**
	 * Runs checkCloudDatabase on its own thread so that checkDatabase does not block the caller.
	 */
	class CheckCloudDatabaseThread extends Thread {
		public void run () {
			checkCloudDatabase();
		}
	}

	/**
	 * Returns at once; any failure of the check is reported through the core, not to the caller.
	 */
	@Override
	public void checkDatabase() {
		CheckCloudDatabaseThread thread = new CheckCloudDatabaseThread();
		thread.start();
	}
	
	/**
	 * Treats a connection as usable when it is non-null, not closed, and able to create a
	 * Statement; any SQLException counts as unusable.
	 */
	public boolean databaseConnectionIsValid (Connection con) {		
		if (con == null)
			return false;
		
		try {
			if (con.isClosed())
				return false;
		}
		catch (SQLException e) {
			return false;
		}
		
		try {
			Statement test = con.createStatement();
			test.close();
		}
		catch (SQLException e) {			
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Reloads the credentials on every call, so cloudHost, cloudUser, cloudPswd and locationCode
	 * are refreshed as a side effect. Returns null when there are no credentials or the driver
	 * fails to connect, after showing a message through the core.
	 */
	public Connection getOneConnection() {
		Connection con = null;
		
		// get the cloud credentials
		String creds = core.getCloudInfo();
		if (!cloudSettings.isEmpty())
			creds = cloudSettings + creds;
		if (creds == null || creds.isEmpty()) {
			core.input(core.getLiteral("Cloud Credentials Not Retrieved - Please Contact AccuPOS Support"));
		}
		else {
			cloudHost = Utility.getElement("CloudHost", creds);
			cloudUser = Utility.getElement("CloudUser", creds);
			cloudPswd = Utility.getElement("CloudPassword", creds);
			locationCode = Utility.getElement("CloudLocation", creds);
			String dir = System.getProperty("user.dir");
			
			// *** Secure the cloud connection ***
	        String url = "jdbc:mysql://" + cloudHost + ":3306/accupos_" + cloudUser;
	        if (cloudUrl != null && !cloudUrl.isEmpty())
	        	url = cloudUrl;
			// SSL is required unless the UseSSL setting is false. The client key store and trust
			// store files are read from the working directory.
			if (useSSL) {
				url += "?useSSL=true&requireSSL=true";
				url += "&clientCertificateKeyStoreUrl=file:" + dir + "/accupos_cloud_keystore";
				url += "&clientCertificateKeyStorePassword=KEYSTORE_PASSWORD";
				url += "&trustCertificateKeyStoreUrl=file:" + dir + "/accupos_cloud_truststore";
				url += "&trustCertificateKeyStorePassword=KEYSTORE_PASSWORD";
			}
			
			try {            
				// A missing driver class and a refused login both land in the catch below and
				// leave con null.
				Class.forName(dbDriver);
				con = DriverManager.getConnection(url, cloudUser, cloudPswd);	 
			}
			catch (Exception e) {	    			
				core.input(e.getMessage());	    			
				e.printStackTrace();
			}			
		}	
		
		return con;
	}
	
	/**
	 * Makes up to three attempts and stops as soon as oneConnection is non-null. In shared mode it
	 * reuses a live connection; a dead one is closed and replaced after a 500 ms pause. Without
	 * shared mode every call opens a fresh connection, which the caller must close. Returns null
	 * when all three attempts fail.
	 */
	public Connection getDatabaseConnection() throws Exception {
		Connection con = null;
		
		int maxAttempts = 3;
		do {
			if (oneConnection == null || !useOneConnection) {
				con = getOneConnection();
				// Stored even outside shared mode, because the loop condition below tests
				// oneConnection to decide whether to retry.
				oneConnection = con;
			}
			else {
				// make sure the connection is still valid
				if (databaseConnectionIsValid(oneConnection)) {
					con = oneConnection;
				}
				else {
					try {
						oneConnection.close();
						
					} catch (SQLException e) {
						// ignore
					}
					
					Thread.sleep(500);
					
					// it is a bad connection - release it and try to get another
					oneConnection = null;
					con = getOneConnection();
					oneConnection = con;
				}
			}
			
			maxAttempts--;
			
		} while (oneConnection == null && maxAttempts > 0);
		
		return con;
	}

	/**
	 * Used only by checkCloudDatabase for the DROP, CREATE and ALTER statements; being static, it
	 * is shared by every instance.
	 */
	public static Statement statement;
	
	/**
	 * Compares the core's version with the one stored in this location's Locations row. It creates
	 * that row or the whole table set when needed, then applies the column upgrade when the core
	 * is newer. Every failure is reported through the core.
	 */
	public void checkCloudDatabase () {
		try {
			double cVersion = 0.0;
			double locVersion = 0.0;
			
			// check if we need to make additional updates to the tables
			String version = core.getVersion();
			try {
				// A version that is not numeric leaves cVersion at 0.0, so the upgrade step below
				// never runs.
				cVersion = Double.parseDouble(version);
			}
			catch (NumberFormatException ne) {
				
			}
			
			// Has to come before the Locations lookup, because opening the connection is what
			// loads locationCode.
			Connection con = getDatabaseConnection();
				
			if (con != null) {
				if (con != null) {
					try {
						statement = con.createStatement();
					}
					catch (Exception ce) {
						ce.printStackTrace();
						// A shared connection stays open for later callers; only a per-call
						// connection is closed here.
						if (!useOneConnection)
							con.close();
						return;
					}
					
					// see if a LocationCode entry is in the database
					try {				
						PreparedStatement ps = con.prepareStatement("Select * from Locations where `LocationCode` = ?");				
						ps.setString(1, locationCode);
						ResultSet rs = ps.executeQuery();
						// An existing row supplies the stored version; a stored value that is not
						// numeric leaves locVersion at 0.0, so any numeric core version above zero
						// triggers the upgrade.
						if (rs.next()) {
							// get the version for the site
							String ver = rs.getString("Version");
							rs.close();
							ps.close();
							try {
								locVersion = Double.parseDouble(ver);
							}
							catch (NumberFormatException ne) {
								
							}
						}
						else {
							// insert a blank row
							PreparedStatement pst = con.prepareStatement("INSERT INTO Locations (LocationCode, Version) values (?,?)");
							pst.setString(1, locationCode);
							pst.setString(2, version);
							pst.executeUpdate();
							pst.close();
							ps.close();
							
							locVersion = cVersion;
						}
					}
					catch (SQLException se) {
						// A missing table is recognised only by the text of the error message. Any
						// other SQL error aborts the whole check.
						if (se.getMessage().contains("doesn't exist")) {
							core.input("\r\n" + core.getLiteral("AccuPOS Cloud DB Tables Do Not Exist - Creating"));

							// table does not exist - flag for creation
							forceTableCreation = true;
						}
						else {
							core.raiseException(se);
							return;
						}
					}
					
					// Each DROP tolerates an "Unknown table" error, so creation also works on an
					// empty database. Any other drop error returns before anything is created.
					if (forceTableCreation) {
						// delete the tables if they are there
						try {
							statement.executeUpdate("DROP TABLE Locations");
						}
						catch (SQLException dt1) {
							if (!dt1.getMessage().contains("Unknown table")) {
								core.raiseException(dt1);
								return;
							}
						}
						
						try {
							statement.executeUpdate("DROP TABLE apcshead");
						}
						catch (SQLException dt) {
							if (!dt.getMessage().contains("Unknown table")) {
								core.raiseException(dt);
								return;
							}
						}
						
						try {
							statement.executeUpdate("DROP TABLE apcsitem");
						}
						catch (SQLException dt) {
							if (!dt.getMessage().contains("Unknown table")) {
								core.raiseException(dt);
								return;
							}
						}
						
						try {
							statement.executeUpdate("DROP TABLE apcstend");
						}
						catch (SQLException dt) {
							if (!dt.getMessage().contains("Unknown table")) {
								core.raiseException(dt);
								return;
							}
						}
						
						try {
							statement.executeUpdate("DROP TABLE aptax");
						}
						catch (SQLException dt) {
							if (!dt.getMessage().contains("Unknown table")) {
								core.raiseException(dt);
								return;
							}
						}
						
						// create Locations table
						String sql = "CREATE TABLE Locations ( "
								+ "`Id` INT NOT NULL AUTO_INCREMENT, "
								+ "`LocationCode` Varchar(30) NULL, "
								+ "`LastUpdateTimeStamp` DateTime NULL, "
								+ "`Version` Varchar(50) NULL, "
								+ "PRIMARY KEY ( `Id` )) ";
						// The tables are created only after all the drops, so a rerun with
						// ForceTableCreation starts from empty tables.
						statement.executeUpdate(sql);
						
						sql = "CREATE TABLE aptax ( "
								+ "`Id` INT NOT NULL AUTO_INCREMENT, "
								+ "`LocationCode` Varchar(30) NULL, "
								+ "`CancelledTimeStamp` DateTime NULL, "
								+ "`Key` INT NULL, "
								+ "`TaxAuth` Varchar(50) NULL, ";
						
						
						sql += "`Tax` Float NULL, ";
						sql += "`Ztill` Varchar(10) NULL, ";
						sql += "`Znum` INT NULL, "
								+ "PRIMARY KEY ( `Id` )) ";
						statement.executeUpdate(sql);
						
						sql = "CREATE TABLE apcstend ( "
								+ "`Id` INT NOT NULL AUTO_INCREMENT, "
								+ "`LocationCode` Varchar(30) NULL, "
								+ "`CancelledTimeStamp` DateTime NULL, "
								+ "`Key` INT NOT NULL, ";
						sql += "`Tran` INT NULL, ";
						sql += "`Date` DateTime NULL, ";
						sql += "`Code` Varchar(2) NULL, ";
						sql += "`Status` Varchar(1) NULL, ";
						sql += "`Amount` Float NULL, ";
						sql += "`ccnum` Varchar(25) NULL, ";
						sql += "`ccexp` Varchar(5) NULL, ";
						sql += "`ccaprval` Varchar(25) NULL, ";
						sql += "`glnum` Varchar(255) NULL, ";
						sql += "`Ztill` Varchar(10) NULL, ";
						sql += "`Znum` INT NULL, ";
						sql += "`User` Varchar(10) NULL, ";
						sql += "`CCTransactionID` Varchar(50) NULL, ";
						sql += "`CardHolder` Varchar(50) NULL, ";
						sql += "`CCMessage` Varchar(50) NULL, ";
						sql += "`SignatureStatus` Varchar(20) NULL, ";
						sql += "`Manager` Varchar(20) NULL, ";
						sql += "`ResponseData` Text NULL, ";
						sql += "`Created` Text NULL, ";
						sql += "`MasterId` INT NULL, ";
						sql += "`Origin` Varchar(20) NULL, ";
						sql += "`Description` Varchar(25) NULL, ";
						sql += "PRIMARY KEY ( `Id` )) ";
						statement.executeUpdate(sql);
						
						sql = "CREATE TABLE apcsitem ( "
								+ "`Id` INT NOT NULL AUTO_INCREMENT, "
								+ "`LocationCode` Varchar(30) NULL, "
								+ "`CancelledTimeStamp` DateTime NULL, "
								+ "`Key` INT NOT NULL, ";
						sql += "`HeadKey` Int NULL, ";
						sql += "`ItemID` Varchar(50) NULL, ";
						sql += "`Sort` Varchar(5) NULL, ";
						sql += "`Quantity` Float NULL, ";
						sql += "`Price` Float NULL, ";
						sql += "`List` Float NULL, ";
						sql += "`Ext` Float NULL, ";
						sql += "`Txbl` Bit(1) NULL, ";
						sql += "`Cost` Float NULL, ";
						sql += "`Status` Varchar(1) NULL, ";
						sql += "`ChgPri` Varchar(10) NULL, ";
						sql += "`OrigPrice` Float NULL, ";
						sql += "`User` Varchar(10) NULL, ";
						sql += "`TaxCode` Varchar(50) NULL, ";
						sql += "`Ztill` Varchar(50) NULL, ";
						sql += "`Znum` Int NULL, ";
						sql += "`IType` Varchar(50) NULL, ";
						sql += "`remoteDisplay` Bit(1) NULL, ";
						sql += "`vatTax` Float NULL, ";
						sql += "`vatTax2` Float NULL, ";
						sql += "`vatGross` Float NULL, ";
						sql += "`serialNumber` Varchar(50) NULL, ";
						sql += "`CarryOut` Bit(1) NULL, ";
						sql += "`DisplayOnly` Bit(1) NULL, ";
						sql += "`Category` Varchar(50) NULL, ";
						sql += "`CompReason` Varchar(250) NULL, ";
						sql += "`CompAmount` Float NULL, ";
						sql += "`Manager` Varchar(20) NULL, ";
						sql += "`Hidden` Bit(1) NULL, ";
						sql += "`Created` Text NULL, ";
						sql += "`MasterLine` Int NULL, ";
						sql += "`ChangedQuantity` Varchar(50) NULL, ";
						sql += "`ChangedDescription` Varchar(50) NULL, ";
						sql += "PRIMARY KEY ( `Id` )) ";
						statement.executeUpdate(sql);
						
						sql = "CREATE TABLE apcshead ( "
								+ "`Id` INT NOT NULL AUTO_INCREMENT, "
								+ "`LocationCode` Varchar(30) NULL, "
								+ "`CloudTimeStamp` DateTime NULL, "
								+ "`CancelledTimeStamp` DateTime NULL, "
								+ "`Key` Int NOT NULL, ";
						sql += "`DateEntered` DateTime NULL, ";
						sql += "`DateInvoiced` DateTime NULL, ";
						sql += "`InvNum` Int NULL, ";
						sql += "`Ztill` Varchar(10) NULL, ";
						sql += "`Znum` Int NULL, ";
						sql += "`TaxCode` Varchar(50) NULL, ";
						sql += "`Tax` Float NULL, ";
						sql += "`CustomerID` Int NULL, ";
						sql += "`openBy` Varchar(10) NULL, ";
						sql += "`CustomerCode` Varchar(50) NULL, ";
						sql += "`OrderID` Varchar(50) NULL, ";
						sql += "`OrderIdExt` Varchar(20) NULL, ";
						sql += "`remoteDisplay` Bit(1) NULL, ";
						sql += "`serverId` Varchar(10) NULL, ";
						sql += "`tableId` Varchar(10) NULL, ";
						sql += "`CarryOut` Bit(1) NULL, ";
						sql += "`Request` Varchar(50) NULL, ";
						sql += "`PreAuthId` Varchar(50) NULL, ";
						sql += "`PreAuthCode` Varchar(5) NULL, ";
						sql += "`PreAuthNumber` Varchar(25) NULL, ";
						sql += "`PreAuthExp` Varchar(5) NULL, ";
						sql += "`PreAuthApproval` Varchar(50) NULL, ";
						sql += "`PreAuthHolder` Varchar(50) NULL, ";
						sql += "`PreAuthAmount` Float NULL, ";
						sql += "`DiscountItem` Varchar(50) NULL, ";
						sql += "`DiscountPercent` Float NULL, ";
						sql += "`GuestCount` SmallInt NULL, ";
						sql += "`AutoTip` Bit(1) NULL, ";
						sql += "`ReceiptEmail` Varchar(250) NULL, ";
						sql += "`OriginalInvoice` Int NULL, ";
						sql += "`OrderFired` Bit(1) NULL, ";
						sql += "`CheckPrinted` Bit(1) NULL, ";
						sql += "`PreAuthRecordNumber` Varchar(150) NULL, ";
						sql += "PRIMARY KEY ( `Id` )) ";
						statement.executeUpdate(sql);
						
						// add the Locations entry for the site
						PreparedStatement pst = con.prepareStatement("INSERT INTO Locations (LocationCode, Version) values (?,?)");
						pst.setString(1, locationCode);
						pst.setString(2, version);
						pst.executeUpdate();
						pst.close();
						
						core.input("\r\n" + core.getLiteral("AccuPOS Cloud DB Tables Successfully Created"));
						
						forceTableCreation = false;
						// Marks the location as current so the upgrade step below is skipped after
						// a fresh create.
						locVersion = cVersion;
					}
					
					// For example, core version 2.5 against stored 2.4 adds the Description column
					// to apcstend and then stores 2.5. If the ALTER fails for any other reason,
					// the version stays old and the upgrade is tried again on the next check.
					if (cVersion > locVersion) {
						// need to bump up the db version
						try {
							statement.executeUpdate("Alter TABLE apcstend add column `Description` Varchar(25) NULL");
							PreparedStatement pst = con.prepareStatement("Update Locations set Version = ? where LocationCode = ?");
							pst.setString(1, version);
							pst.setString(2, locationCode);
							pst.executeUpdate();
							pst.close();
						}
						catch (SQLException se) {
							String ss = Utility.getExceptionText(se);
							// An error text containing "already exists" is taken to mean the
							// column is present, so only the version is recorded. Other SQL errors
							// are swallowed here.
							if (ss.contains("already exists")) {
								// update the version
								PreparedStatement pst = con.prepareStatement("Update Locations set Version = ? where LocationCode = ?");
								pst.setString(1, version);
								pst.setString(2, locationCode);
								pst.executeUpdate();
								pst.close();
							}
						}
					}					
					
					if (statement != null)
						statement.close();
					
					if (!useOneConnection && con != null)
						con.close();
				}
			}
		}
		catch (Exception e) {
			core.raiseException(e);
		}
	}
	
	/**
	 * Writes each order the core supplies into the four tables, one order at a time, with
	 * statements prepared once and reused for every order. An SQLException stops the loop; the
	 * orders before it are already written and time-stamped, and the rest wait for a later sync.
	 */
	private void syncOrders() {
		isSyncing = true;
		PreparedStatement pst = null;
		PreparedStatement ps = null;
		PreparedStatement pst2 = null;
		PreparedStatement pst3 = null;
		boolean success = true;
		Connection con = null;
		
		try {
			// If getting the connection throws, con stays null; the error is reported and
			// processing goes on to ask the core for orders.
			con = getDatabaseConnection();
			if (con == null) {
				isSyncing = false;
				return;
			}
		}
		catch (Exception ee) {
			core.raiseException(ee);
		}
		
		// get the current time
		long atThisMoment = new GregorianCalendar().getTimeInMillis();
		Timestamp currentTime = new Timestamp(atThisMoment);
		
		// The core picks the orders to sync, limited by syncStartDate when it is set.
		POSDataContainer container = core.getSyncOrders(syncStartDate);
		// With nothing to send, a per-call connection is closed here, because the cleanup block
		// below runs only when there are orders.
		if ((container == null || container.size() == 0) && !useOneConnection && con != null) {
			try {
				con.close();
			}
			catch (SQLException e) {
				core.raiseException(e);
			}
		}
		if (container != null) {
			int cSize = container.size();
			if (cSize > 0) {
				core.input(core.getLiteral("Syncing " + cSize + " Order(s) with the AccuPOS Cloud"));
				
				try {
					String sql = "Insert into apcshead (`Key`,`InvNum`,`DateEntered`,`OrderID`,`ServerId`,`TableId`,`RemoteDisplay`,`TaxCode`,`ZTill`,`CarryOut`,`GuestCount`,`AutoTip`,`DiscountItem`,`DiscountPercent`,`DateInvoiced`,`CustomerCode`, `PreAuthId`,`PreAuthCode`,`PreAuthNumber`,`PreAuthExp`,`PreAuthApproval`,`PreAuthHolder`,`PreAuthAmount`,`PreAuthRecordNumber`,`LocationCode`, `CloudTimeStamp`) "
							+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
						
					pst = con.prepareStatement(sql);
					
					sql = "Insert into apcsitem (`Key`,`HeadKey`,`ItemId`,`Quantity`,`Price`,`OrigPrice`,`List`,`Ext`,`Txbl`,`RemoteDisplay`,`User`,`TaxCode`,`IType`,`Ztill`,`Hidden`,`CompReason`,`VatTax`,`VatTax2`,`VatGross`,`Sort`,`CarryOut`,`Cost`,`ChgPri`,`CompAmount`,`Manager`,`Status`,`Created`,`MasterLine`,`serialNumber`,`ChangedQuantity`, `LocationCode`) "
							+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
					
					pst2 = con.prepareStatement(sql);
					
					sql = "Insert into apcstend (`Key`,`Tran`,`Date`,`Code`,`Amount`,`ZTill`,`ccnum`,`ccexp`,`ccaprval`,`cctransactionid`,`cardholder`,`user`,`glnum`,`Status`,`Manager`,`ResponseData`,`MasterId`,`Created`,`Origin`, `Description`, `LocationCode`) "
							+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
					
					pst3 = con.prepareStatement(sql);
					
					sql = "Insert into aptax (`Key`,`TaxAuth`,`Tax`,`ZTill`,`LocationCode`) "
						+ "values (?,?,?,?,?)";
						
					ps = con.prepareStatement(sql);
			
					// order loop
					for (int i = 0; i < cSize; ++i) {
						// get the next order
						Order order = (Order) container.get(i);
						
						// cancel any existing heads and related rows before creating the new head and rows
						cancelExistingRows (order.orderNumber, con);
						
						pst.setInt(1, order.orderNumber);
						pst.setInt(2, order.receiptNumber);
						
						// An order with no creation time gets the current time, and that value is
						// also written back onto the order object.
						if (order.created != null) {
							pst.setTimestamp(3, order.created);
						}
						else {
							atThisMoment = new GregorianCalendar().getTimeInMillis();
							order.created = new Timestamp(atThisMoment);
							pst.setTimestamp(3, order.created);
						}
						// A missing or empty order id falls back to the order number as text, for
						// example 1042 becomes "1042".
						if (order.orderId == null)
							order.orderId = order.orderNumber + "";
						if (order.orderId.length() == 0)
							order.orderId = order.orderNumber + "";
						pst.setString(4, order.orderId);
						pst.setString(5, order.user);
						
						if (order.table == null)
							order.table = "";
						
						pst.setString(6, order.table);
						pst.setBoolean(7, order.displayOnRemote);
						pst.setString(8, siteTaxCode);
						pst.setString(9, order.shift);
						pst.setBoolean(10, order.carryOut);
						pst.setInt(11, order.guestCount);
						pst.setBoolean(12, order.autoGratuity);
						pst.setString(13, order.discountItem);
						pst.setDouble(14, order.discountPercent);
						pst.setTimestamp(15, order.dateInvoiced);
						if (order.customer != null)
							pst.setString(16, order.customer.code);
						else
							pst.setString(16, "");
						pst.setString(17, order.preAuthId);
						pst.setString(18, order.preAuthCode);
						pst.setString(19, order.preAuthNumber);
						pst.setString(20, order.preAuthExp);
						pst.setString(21, order.preAuthApproval);
						pst.setString(22, order.preAuthHolder);
						pst.setDouble(23, order.preAuthAmount);
						pst.setString(24, order.preAuthRecordNumber);
						pst.setString(25, locationCode);
						pst.setTimestamp(26, new Timestamp(new GregorianCalendar().getTimeInMillis()));
							
						pst.executeUpdate();
						
						// line item loop
						int size = order.lineItems.size();
						for (int k = 0; k < size; ++k) {
							// get the next line item
							LineItem lineItem = (LineItem) order.lineItems.get(k);

							pst2.setInt(1, lineItem.id);
							pst2.setInt(2, order.orderNumber);
							pst2.setString(3, lineItem.itemId);
							pst2.setDouble(4, lineItem.quantity);
							pst2.setDouble(5, lineItem.price);
							pst2.setDouble(6, lineItem.originalPrice);
							pst2.setDouble(7, lineItem.list);
							pst2.setDouble(8, lineItem.total);
							pst2.setBoolean(9, lineItem.taxable);
							pst2.setBoolean(10, !lineItem.displayOnRemote);
							pst2.setString(11, lineItem.userId);
							pst2.setString(12, lineItem.taxCode);
							pst2.setString(13, lineItem.itemType);
							pst2.setString(14, lineItem.till);
							pst2.setBoolean(15, lineItem.doNotPrint);
							pst2.setString(16, lineItem.compReason);
							pst2.setDouble(17, lineItem.vatTax1);
							pst2.setDouble(18, lineItem.vatTax2);
							pst2.setDouble(19, lineItem.vatGross);
							pst2.setString(20, lineItem.sort + "");
							pst2.setBoolean(21, lineItem.carryOut);
							pst2.setDouble(22, lineItem.cost);
							pst2.setString(23, lineItem.changedPrice);
							pst2.setDouble(24, lineItem.compAmount);
							pst2.setString(25, lineItem.manager);
							pst2.setString(26, lineItem.status);
							// Stores the creation value as the text of its number; the report
							// reader gets it back with getLong.
							pst2.setString(27, lineItem.created + "");
							pst2.setInt(28, lineItem.masterItem);
							pst2.setString(29, lineItem.serialNumber);
							pst2.setString(30, lineItem.changedQuantity);
							pst2.setString(31, locationCode);
							
							pst2.executeUpdate();
						}
						
						// tender item loop
						size = order.tenderings.size();
						for (int k = 0; k < size; ++k) {
							// get the next tender item
							Tender tender = (Tender) order.tenderings.get(k);
							
							pst3.setInt(1, tender.id);
							pst3.setInt(2, order.orderNumber);
							// tender.created is used as epoch milliseconds for the Date column and
							// as text for the Created column.
							pst3.setTimestamp(3, new Timestamp(tender.created));
							pst3.setString(4, tender.code);
							pst3.setDouble(5, tender.amount);
							pst3.setString(6, tender.till);
							pst3.setString(7, tender.cardNumber);
							pst3.setString(8, tender.cardExpiry);
							pst3.setString(9, tender.approval);
							pst3.setString(10, tender.reference);
							pst3.setString(11, tender.cardHolder);
							pst3.setString(12, tender.user);
							pst3.setString(13, tender.glAccountNumber);
							pst3.setString(14, tender.status);
							pst3.setString(15, tender.managerId);
							pst3.setString(16, tender.responseData);
							pst3.setInt(17, tender.masterId);
							pst3.setString(18, tender.created + "");
							pst3.setString(19, tender.origin + "");
							pst3.setString(20, tender.description);	
							pst3.setString(21, locationCode);
							pst3.executeUpdate();
						}
						
						int taxAuthCount = 0;
						if (order.taxAuthorities != null) {
							taxAuthCount = order.taxAuthorities.size();
						}
						
						for (int sq = 0; sq < taxAuthCount; sq++) {
							TaxAuthority ta = (TaxAuthority) order.taxAuthorities.get(sq);
							// Writes a tax row only when the amount is beyond 0.0001 either way,
							// so for example 0.00005 is skipped.
							if (ta.tax < -0.0001 || ta.tax > 0.0001) {
								ps.setInt(1, order.orderNumber);
								ps.setString(2, ta.id);
								ps.setDouble(3, ta.tax);
								ps.setString(4, order.shift);
								ps.setString(5, locationCode);
								
								ps.executeUpdate();
							}
						}
						
						// The same instant goes to the Locations row and to the core for this
						// order, and only after all of the order's rows were written.
						Timestamp updated = new Timestamp(new GregorianCalendar().getTimeInMillis());
						updateLastUpdateTimeStamp(updated, con);
						
						// update the order cloudTimeStamp
						core.updateOrderCloudTimeStamp(order.orderNumber, updated);
					}
					
				}
				catch (SQLException pe) {
					core.raiseException(pe);
					success = false;
				}		
				
				if (success)
					core.input(core.getLiteral("AccuPOS Cloud Sync Completed for") +" " + cSize + " Order(s)");
				else
					core.input(core.getLiteral("AccuPOS Cloud Sync was not Successful"));
				
				try {
					if (pst != null) pst.close();
					if (pst2 != null) pst2.close();
					if (pst3 != null) pst3.close();
					if (ps != null) ps.close();
					if (!useOneConnection && con != null) con.close();
				}
				catch (Exception e) {
					core.raiseException(e);
				}
				
				// Elapsed time in seconds to five decimals, for example 2500 ms prints as 2.50000.
				atThisMoment = new GregorianCalendar().getTimeInMillis();	
				Timestamp endTime = new Timestamp(atThisMoment);
				
				if (showSyncTime) {
					DecimalFormat df = new DecimalFormat("#0.00000");
					core.input(cSize + " " + core.getLiteral("Order(s) sync'd in") + " " + df.format((endTime.getTime() - currentTime.getTime()) / 1000.0) + " " + core.getLiteral("seconds"));
				}	
			}				
		}
		
		isSyncing = false;
	}
	
	/**
	 * Acts only when a head row for this order and location has no cancel stamp yet. It then
	 * stamps the head, its items matched by HeadKey, its tenders by Tran and its tax rows by Key,
	 * all with one instant. Errors are reported, not thrown, so the caller goes on to insert the
	 * new rows.
	 */
	private void cancelExistingRows(int orderNum, Connection con) {
		PreparedStatement ps = null;		
		PreparedStatement pst = null;
		PreparedStatement pst2 = null;
		PreparedStatement pst3 = null;
		PreparedStatement pst4 = null;
		
		try {
			// head
			String s = "Select * from apcshead where `LocationCode` = ? and `Key` = ? and CancelledTimeStamp IS NULL";
			ps = con.prepareStatement(s);
			ps.setString(1, locationCode);
			ps.setInt(2, orderNum);
			ResultSet rs = ps.executeQuery();
			
			if (rs.next()) {
				// update any rows as being cancelled
				Timestamp cancelledAt = new Timestamp(new GregorianCalendar().getTimeInMillis());
				
				// head
				s = "Update apcshead Set CancelledTimeStamp = ? where `LocationCode` = ? and `Key` = ? and CancelledTimeStamp IS NULL";
				pst = con.prepareStatement(s);
				pst.setTimestamp(1, cancelledAt);
				pst.setString(2, locationCode);
				pst.setInt(3, orderNum);
				pst.executeUpdate();
				
				// item
				s = "Update apcsitem Set CancelledTimeStamp = ? where `LocationCode` = ? and `HeadKey` = ? and CancelledTimeStamp IS NULL";
				pst2 = con.prepareStatement(s);
				pst2.setTimestamp(1, cancelledAt);
				pst2.setString(2, locationCode);
				pst2.setInt(3, orderNum);
				pst2.executeUpdate();
				
				// tend
				s = "Update apcstend Set CancelledTimeStamp = ? where `LocationCode` = ? and `Tran` = ? and CancelledTimeStamp IS NULL";
				pst3 = con.prepareStatement(s);
				pst3.setTimestamp(1, cancelledAt);
				pst3.setString(2, locationCode);
				pst3.setInt(3, orderNum);
				pst3.executeUpdate();
				
				// tax
				s = "Update aptax Set CancelledTimeStamp = ? where `LocationCode` = ? and `Key` = ? and CancelledTimeStamp IS NULL";
				pst4 = con.prepareStatement(s);
				pst4.setTimestamp(1, cancelledAt);
				pst4.setString(2, locationCode);
				pst4.setInt(3, orderNum);
				pst4.executeUpdate();
			}
		}
		catch (SQLException e) {
			core.raiseException(e);
		}
		finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					// ignore
				}
			}
			
			if (pst != null) {
				try {
					pst.close();
				} catch (Exception e) {
					// ignore
				}
			}
			
			if (pst2 != null) {
				try {
					pst2.close();
				} catch (Exception e) {
					// ignore
				}
			}
			
			if (pst3 != null) {
				try {
					pst3.close();
				} catch (Exception e) {
					// ignore
				}
			}
			
			if (pst4 != null) {
				try {
					pst4.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}
	
	/**
	 * Records when this location last had an order synced; a failure is reported, and the sync
	 * goes on.
	 */
	private void updateLastUpdateTimeStamp(Timestamp ts, Connection con) {
		
		// update the Locations LastUpdate Time Stamp
		try {
			String s = "UPDATE Locations set LastUpdateTimeStamp = ? where LocationCode = ?";
			PreparedStatement ps = con.prepareStatement(s);
			ps.setTimestamp(1, ts);
			ps.setString(2, locationCode);
			ps.executeUpdate();
			ps.close();
		}
		catch (SQLException e) {
			core.raiseException(e);
		}
	}

	/**
	 * Starts one sync in the background. If a sync is already running, the new thread sees
	 * isSyncing and ends at once.
	 */
	@Override
	public void syncData() {
		// start the Orders sync process if one is not already running
		SyncThread st = new SyncThread(10000);
		st.start();
	}
	
	/**
	 * Wraps syncOrders with a guard against overlapping runs, followed by an optional sleep.
	 */
	class SyncThread extends Thread {
		
		int threadSleep = 5000;
		public SyncThread(int threadSleep) {
			// A zero or negative value keeps the default of 5000 ms.
			if (threadSleep > 0) 
				this.threadSleep = threadSleep;
		}
		
		public void run() {					
			boolean start = false;
			// The check and the set are done together under the instance lock, so two threads
			// started at the same time cannot both begin a sync.
			synchronized (CloudDataAccess.this) {
				if (!isSyncing) {
					isSyncing = true;
					start = true;
				}
			}
			if (start) {
				syncOrders();
					
				// put the thread to sleep for the designated amount of time
				try {
					// By this point syncOrders has already cleared isSyncing, so the sleep delays
					// only this thread's own end.
					Thread.sleep(threadSleep);
				}
				catch (Exception e) {
					// ignore
				}
			}				
		}
	}

	/**
	 * Lists every non-empty location code in the Locations table. Returns null when no connection
	 * is available; other errors are reported, and whatever was collected is returned.
	 */
	@Override
	public POSDataContainer getAllLocations() throws Exception {
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection con = null;
		
		POSDataContainer container = null;
		
		try {				
			con = getDatabaseConnection();
			if (con == null)
				return null;
			
			// get all location codes from the Locations table
			container = new POSDataContainer();
			
			String query = "Select * from Locations";
			ps = con.prepareStatement(query);
			rs = ps.executeQuery();
			while (rs.next()) {
				String v = rs.getString("LocationCode");
				if (!rs.wasNull()) {
					if (!v.isEmpty())
						container.add(v);
				}
			}
		}
		catch (Exception e) {
			core.raiseException(e);
		}
		finally {
			if (ps != null)
				ps.close();
			
			if (!useOneConnection && con != null)
				con.close();
		}
		
		return container;
	}

	/**
	 * locationCodes is a semicolon list, and a single "ALL" means no location filter. It selects
	 * head rows, attaches their item rows, totals each order from the items' Ext values, and then
	 * applies the voids, comp or discount filter.
	 */
	@Override
	public POSDataContainer getCloudTransactionData(String locationCodes, TransactionReportOptions options) throws Exception {
		ArrayList list = new ArrayList();		
		Hashtable orderHash = new Hashtable();
		PreparedStatement ps = null;
		PreparedStatement ps2 = null;
		
		ResultSet rs = null;
		ResultSet rs2 = null;
		
		POSDataContainer container = null;
		Connection con = null;
		
		try {				
			container = new POSDataContainer();
			con = getDatabaseConnection();
			
			if (con != null) {
				// build the location codes into a string for use in the query
				StringBuilder sb = new StringBuilder();
				// One placeholder per code, for example "A;B;C" gives "?,?,?" for the IN clause.
				String parse[] = locationCodes.split(";");
				for (int i = 0; i < parse.length; ++i) {
					if (i == 0)
						sb.append("?");
					else
						sb.append(",?");
				}
							
				// see if a Reset has been specified
				if (options.reset != null) {
					if (parse.length == 1 && parse[0].equalsIgnoreCase("ALL")) {
						// get the next Order record from the Head table
						String query = "Select * from apcshead where Znum = ? and ZTill = ? Order by `Key`+0 ASC";
						ps = con.prepareStatement(query);
						ps.setInt(1, options.reset.sequence);
						ps.setString(2, options.reset.till);
					}
					else {
						// get the next Order record from the Head table
						String query = "Select * from apcshead where Znum = ? and ZTill = ? and LocationCode in (" + sb.toString() + ") Order by `Key`+0 ASC";
						ps = con.prepareStatement(query);
						ps.setInt(1, options.reset.sequence);
						ps.setString(2, options.reset.till);
						for (int i = 0; i < parse.length; ++i) {
							// Location parameters start at 3 because the sequence and till take
							// positions 1 and 2.
							ps.setString((i + 3), parse[i]);
						}
					}
				}
				else {
					// see if a ServerId has been specified
					if (options.serverId != null && !options.serverId.isEmpty()) {
						if (parse.length == 1 && parse[0].equalsIgnoreCase("ALL")) {
							String query = "Select * from apcshead where ServerId = ? and (Znum Is Null OR Znum = 0) Order by `Key`+0 ASC";
							ps = con.prepareStatement(query);
							ps.setString(1, options.serverId);
						}
						else {
							String query = "Select * from apcshead where ServerId = ? and (Znum Is Null OR Znum = 0) and LocationCode in (" + sb.toString() + ") Order by `Key`+0 ASC";
							ps = con.prepareStatement(query);
							ps.setString(1, options.serverId);
							for (int i = 0; i < parse.length; ++i) {
								ps.setString((i + 2), parse[i]);
							}
						}		
					}
					else {
						if (parse.length == 1 && parse[0].equalsIgnoreCase("ALL")) {
							// get the next Order record from the Head table
							String query = "Select * from apcshead where DateInvoiced >= ? and DateInvoiced <= ? Order by `Key`+0 ASC";
							ps = con.prepareStatement(query);
							ps.setTimestamp(1, options.fromDate);
							ps.setTimestamp(2, options.thruDate);
						}
						else {
							// get the next Order record from the Head table
							String query = "Select * from apcshead where DateInvoiced >= ? and DateInvoiced <= ? and LocationCode in (" + sb.toString() + ") Order by `Key`+0 ASC";
							ps = con.prepareStatement(query);
							ps.setTimestamp(1, options.fromDate);
							ps.setTimestamp(2, options.thruDate);
							for (int i = 0; i < parse.length; ++i) {
								ps.setString((i + 3), parse[i]);
							}
						}
					}
				}
	
				rs = ps.executeQuery();
				
				long minInvoiceId = 0;
				long maxInvoiceId = 0;

				while (rs.next()) {
					int znum = rs.getInt("Znum");
					String ztill = rs.getString("ZTill");
					
					Timestamp dateEntered = rs.getTimestamp("DateEntered");
					Timestamp dateInvoiced = rs.getTimestamp("DateInvoiced");
					int orderKey = rs.getInt("Key");
					int invNum = rs.getInt("InvNum");
					
					int guestCount = rs.getInt("GuestCount");
					if (rs.wasNull())
						guestCount = 0;
					
					String user = rs.getString("ServerId");
					if (rs.wasNull())
						user = "";
					
					boolean carryOut = rs.getBoolean("CarryOut");
					
					String locationCode = rs.getString("LocationCode");
					
					Order order = new Order();
					order.created = dateEntered;
					order.dateInvoiced = dateInvoiced;
					order.orderNumber = orderKey;
					order.shift = ztill;
					order.znum = znum;
					order.receiptNumber = invNum;
					order.total = 0;
					order.guestCount = guestCount;
					order.user = user;
					order.carryOut = carryOut;
					order.location = locationCode;
					
					// Orders are looked up by location code joined with order number, for example
					// "S1" and 1042 give "S11042".
					orderHash.put(order.location + order.orderNumber, order);
					
					// With ascending order, the first row gives the lowest key and the last row
					// the highest; these bound the item query below.
					if (minInvoiceId == 0)
						minInvoiceId = order.orderNumber;
					
					// store the max invoice number
					maxInvoiceId = order.orderNumber;
				}
				
				// no orders found - nothing more to read
				if (orderHash.isEmpty())
					return container;
				
				// now we have a list - get detail line items
				if (options.itemTypes != null && !options.itemTypes.isEmpty()) {
					// build the item types into a string for use in the query
					StringBuilder typeSb = new StringBuilder();
					int typeCount = options.itemTypes.size();
					for (int i = 0; i < typeCount; ++i) {
						if (i == 0)
							typeSb.append("?");
						else
							typeSb.append(",?");
					}
					
					if (parse.length == 1 && parse[0].equalsIgnoreCase("ALL")) {
						// Items are fetched by the HeadKey range, not by the exact heads, so items
						// of unselected orders may arrive; they find no match in orderHash and are
						// dropped later.
						String query = "Select * from apcsitem where HeadKey >= ? and HeadKey <= ? and IType in (" + typeSb.toString() + ")";
						ps2 = con.prepareStatement(query);
						for (int i = 0; i < typeCount; ++i) {
							// Type parameters start at 3, after the two range bounds, and the
							// locations follow them. For example, 2 types and 3 locations use
							// positions 3 and 4, then 5 to 7.
							ps2.setString((i + 3), (String)options.itemTypes.get(i));
						}
					}
					else {
						String query = "Select * from apcsitem where HeadKey >= ? and HeadKey <= ? and IType in (" + typeSb.toString() + ") and LocationCode in (" + sb.toString() + ")";
						ps2 = con.prepareStatement(query);
						for (int i = 0; i < typeCount; ++i) {
							ps2.setString((i + 3), (String)options.itemTypes.get(i));
						}
						for (int i = 0; i < parse.length; ++i) {
							ps2.setString((i + 3 + typeCount), parse[i]);
						}
					}
				}
				else {
					if (parse.length == 1 && parse[0].equalsIgnoreCase("ALL")) {
						String query = "Select * from apcsitem where HeadKey >= ? and HeadKey <= ?";
						ps2 = con.prepareStatement(query);
					}
					else {
						String query = "Select * from apcsitem where HeadKey >= ? and HeadKey <= ? and LocationCode in (" + sb.toString() + ")";
						ps2 = con.prepareStatement(query);
						for (int i = 0; i < parse.length; ++i) {
							ps2.setString((i + 3), parse[i]);
						}
					}
				}
				ps2.setLong(1, minInvoiceId);
				ps2.setLong(2, maxInvoiceId);
				rs2 = ps2.executeQuery();
				
				while (rs2.next()) {
					LineItem li = new LineItem();
					li.total = rs2.getDouble("Ext");
					li.itemId = rs2.getString("ItemId");
					li.id = rs2.getInt("Key");
					li.transaction = rs2.getInt("HeadKey");						
					li.locationCode = rs2.getString("LocationCode");
						
					// get the item that maps to the itemId
					Item foundItem = core.getItemByCode(li.itemId);
					if (foundItem != null) {
						li.itemDescription = foundItem.description;
						li.itemName = foundItem.name;
						li.itemCategory = foundItem.itemCategory;
					}
					else {
						li.itemDescription = "Not Found";
						li.itemName = "_";
						li.itemId = "";
					}					
					
					// see if the item category is within the list
					if (options.itemCategories != null) {
						if (!options.itemCategories.isEmpty()) {
							boolean skip = true;
							if (!li.itemCategory.isEmpty()) {
								if (options.itemCategories.contains(li.itemCategory))
									skip = false;
							}
							
							if (skip)
								continue;
						}
					}
				
					li.quantity = rs2.getDouble("Quantity");
					li.price = rs2.getDouble("Price");
					li.list = rs2.getDouble("List");
					li.originalPrice = rs2.getDouble("OrigPrice");
					
					li.changedPrice = rs2.getString("ChgPri");
					if (rs2.wasNull())
						li.changedPrice = "";
					li.changedPrice = li.changedPrice.trim();
					
					li.changedQuantity = rs2.getString("ChangedQuantity");
					if (rs2.wasNull())
						li.changedQuantity = "";
					
					li.cost = rs2.getDouble("Cost");
					
					li.taxable = rs2.getBoolean("Txbl");
					
					li.userId = rs2.getString("User");
					if (rs2.wasNull())
						li.userId = "";
					
					li.till = rs2.getString("ZTill");
					if (rs2.wasNull())
						li.till = "";
					
					li.sequence = rs2.getInt("ZNum");
					
					li.itemType = rs2.getString("IType");
					if (rs2.wasNull())
						li.itemType = "";
					// A missing or blank item type is reported as "NONE".
					if (li.itemType.trim().length() == 0)
						li.itemType = "NONE";
					
					li.vatTax1 = rs2.getDouble("VatTax");
					li.vatTax2 = rs2.getDouble("VatTax2");
					li.vatGross = rs2.getDouble("VatGross");
					li.taxCode = rs2.getString("TaxCode");
					
					li.serialNumber = rs2.getString("SerialNumber");
					if (rs2.wasNull())
						li.serialNumber="";					
					
					li.carryOut = rs2.getBoolean("CarryOut");
					
					// get the comp reason
					String s = rs2.getString("CompReason");
					if (s != null && !s.trim().isEmpty()) {
						li.compReason = s;
					}
					else {
						li.compReason = "";
					}
					
					li.created = rs2.getLong("Created");
					
					li.compAmount = rs2.getDouble("CompAmount");
					
					li.status = rs2.getString("Status");
					
					list.add(li);
				}
				
				// take the items and put them in the Order list
				int size = list.size();
				for (int i = 0; i < size; i++) {
					LineItem l = (LineItem) list.get(i);
					
					// Links each item to its order through the same location-plus-number key,
					// stamps it with the order's invoice date, and adds its Ext to the order
					// total.
					Order o = (Order)orderHash.get(l.locationCode + l.transaction);
					if (o != null) {
						if (o.lineItems == null)
							o.lineItems = new Vector();
						
						l.invoiced = o.dateInvoiced;
						o.total += l.total;
						
						o.lineItems.add(l);
					}
				}
				
				Enumeration e = orderHash.keys();
				while (e.hasMoreElements()) {
					String key = (String)e.nextElement();
					Transaction order = (Transaction)orderHash.get(key);
					boolean include = true;
					if (options.voidsOnly || options.discountsOnly || options.compReasonsOnly) {
						boolean hasVoidItem = false;
						boolean hasDiscount = false;
						boolean hasCompReason = false;
						int cnt = order.lineItems.size();
						
						for (int i = 0; i < cnt; i++) {
							LineItem li = (LineItem)order.lineItems.get(i);
							if (options.voidsOnly && !hasVoidItem) {
								// scan the line items for an item that cancels this one out
								for (int j = 0; j < cnt; ++j) {
									LineItem voidCandidate = (LineItem)order.lineItems.get(j);
									// A void is a non-zero quantity that another line of the same
									// item cancels to zero, for example +2 and -2. A line never
									// matches itself, because its own quantity is non-zero.
									double qty = li.quantity + voidCandidate.quantity;
									if ((li.quantity > 0.0001 || li.quantity < -0.0001) &&
										(qty < 0.0001 && qty > -0.0001)) {
										// the cancelling line must be the same item
										if (li.itemId.compareToIgnoreCase(voidCandidate.itemId) == 0) {
											hasVoidItem = true;
											break;
										}
									}
								}
							}
							
							if (options.compReasonsOnly && !hasCompReason) {
								if (!li.compReason.isEmpty()) {
									hasCompReason = true;
								}
							}
							
							if (options.discountsOnly && !hasDiscount) {
								if (li.price < li.originalPrice)
									hasDiscount = true;
							}
						}
						
						// see if the transaction needs to be included in the report
						if (options.voidsOnly) {
							if (!hasVoidItem)
								include = false;
						}
						else {
							if (options.compReasonsOnly) {
								if (!hasCompReason)
									include = false;
							}
							else {
								if (options.discountsOnly) {
									if (!hasDiscount)
										include = false;
								}
							}
						}
					}
					
					// Orders come out in Hashtable enumeration order, not sorted by key.
					if (include)
						container.add(order);
				}
			}
		}
		catch (Exception e) {
			// Rethrown to the caller after the finally block below has closed the results,
			// statements and any per-call connection.
			throw e;
		}
		finally {
			if (rs != null)
				rs.close();
			
			if (rs2 != null)
				rs2.close();
			
			if (ps != null)
				ps.close();
			
			if (ps2 != null)
				ps2.close();			
			
			if (!useOneConnection && con != null)
				con.close();
		}
		
		return container;
	}

	/**
	 * Always returns an empty container.
	 */
	@Override
	public POSDataContainer getCloudItemTypeSummaryData(String locationCodes, TransactionReportOptions options) throws Exception {
		return new POSDataContainer();
	}

	/**
	 * Returns the distinct item types, sorted, for the given locations or for all; a null type
	 * becomes a single space.
	 */
	@Override
    public POSDataContainer getCloudItemTypes(String locationCodes) throws Exception {
		POSDataContainer container = new POSDataContainer();
		
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			con = getDatabaseConnection();
			if (con == null)
				return container;
			
			// build the location codes into a string for use in the query
			StringBuilder sb = new StringBuilder();
			String parse[] = locationCodes.split(";");
			for (int i = 0; i < parse.length; ++i) {
				if (i == 0)
					sb.append("?");
				else
					sb.append(",?");
			}
						
			if (parse.length == 1 && parse[0].equalsIgnoreCase("ALL")) {
				// get all the item types
				String query = "Select DISTINCT IType from apcsitem Order by IType";
				ps = con.prepareStatement(query);
				rs = ps.executeQuery();
			}
			else {
				// get all the item types for the requested location codes
				String query = "Select DISTINCT IType from apcsitem where LocationCode in (" + sb.toString() + ") Order by IType";
				ps = con.prepareStatement(query);
				for (int i = 0; i < parse.length; ++i) {
					ps.setString((i + 1), parse[i]);
				}
				
				rs = ps.executeQuery();				
			}

			while (rs.next()) {
				String iType = rs.getString("IType");
				if (rs.wasNull())
					iType = " ";
				
				ItemType it = new ItemType(iType, false);
				container.add(it);				
			}			
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (rs != null)
				rs.close();
			
			if (ps != null)
				ps.close();
			
			if (!useOneConnection && con != null)
				con.close();
		}
		
		return container;
    }

	/**
	 * Returns the distinct categories, sorted; a null category is added once as an empty string.
	 */
	@Override
	public POSDataContainer getCloudItemCategories(String locationCodes) throws Exception {
		POSDataContainer container = new POSDataContainer();
		
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			con = getDatabaseConnection();
			if (con == null)
				return container;
			
			// build the location codes into a string for use in the query
			StringBuilder sb = new StringBuilder();
			String parse[] = locationCodes.split(";");
			for (int i = 0; i < parse.length; ++i) {
				if (i == 0)
					sb.append("?");
				else
					sb.append(",?");
			}
						
			if (parse.length == 1 && parse[0].equalsIgnoreCase("ALL")) {
				// get all the item categories
				String query = "Select DISTINCT Category from apcsitem Order by Category";
				ps = con.prepareStatement(query);
				rs = ps.executeQuery();
			}
			else {
				// get all the item categories for the requested location codes
				String query = "Select DISTINCT Category from apcsitem where LocationCode in (" + sb.toString() + ") Order by Category";
				ps = con.prepareStatement(query);
				for (int i = 0; i < parse.length; ++i) {
					ps.setString((i + 1), parse[i]);
				}
				
				rs = ps.executeQuery();				
			}

			while (rs.next()) {
				String iType = rs.getString("Category");
				if (!rs.wasNull()) 
					container.add(iType);
				else {
					if (!container.contains("")) {
						container.add("");
					}
				}
			}			
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (rs != null)
				rs.close();
			
			if (ps != null)
				ps.close();
			
			if (!useOneConnection && con != null)
				con.close();
		}
		
		return container;
	}

	/**
	 * Joins tenders to their heads on key and location, filtered by the head's invoice date range.
	 * Type comes from the core's table by tender code; description comes from the stored
	 * Description, else from the core's table, else "Not Found".
	 */
	@Override
	public POSDataContainer getCloudTenderSummaryData(String locationCodes, TransactionReportOptions options) throws Exception {
		POSDataContainer container = new POSDataContainer();
		
		Hashtable tenderTypes = core.getTenderTypesTable();
		Hashtable tenderCodes = core.getTenderDescriptionsTable();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			con = getDatabaseConnection();
			if (con == null)
				return container;
	
			// build the location codes into a string for use in the query
			StringBuilder sb = new StringBuilder();
			String parse[] = locationCodes.split(";");
			for (int i = 0; i < parse.length; ++i) {
				if (i == 0)
					sb.append("?");
				else
					sb.append(",?");
			}
						
			if (parse.length == 1 && parse[0].equalsIgnoreCase("ALL")) {
				// get the tender items
				String query = "Select apcshead.key, apcshead.LocationCode, apcstend.* from apcshead INNER JOIN apcstend ON apcshead.key=apcstend.tran and apcshead.LocationCode=apcstend.LocationCode where apcshead.DateInvoiced >= ? and apcshead.DateInvoiced <= ? Order by apcstend.LocationCode";
				ps = con.prepareStatement(query);
				ps.setTimestamp(1, options.fromDate);
				ps.setTimestamp(2, options.thruDate);	
			}
			else {
				// get the tender items for the requested location codes
				String query = "Select apcshead.key, apcshead.LocationCode, apcstend.* from apcshead INNER JOIN apcstend ON apcshead.key=apcstend.tran and apcshead.LocationCode=apcstend.LocationCode where apcshead.DateInvoiced >= ? and apcshead.DateInvoiced <= ? and apcshead.LocationCode in (" + sb.toString() + ") Order by apcstend.LocationCode";
				ps = con.prepareStatement(query);
				ps.setTimestamp(1, options.fromDate);
				ps.setTimestamp(2, options.thruDate);
				for (int i = 0; i < parse.length; ++i) {
					ps.setString((i + 3), parse[i]);
				}
			}
			
			rs = ps.executeQuery();	
						
			while (rs.next()) {
				Tender tender = new Tender();
				tender.transaction = rs.getInt("Tran");
				tender.locationCode = rs.getString("LocationCode");
				String s = rs.getString("Code");
				String type = (String)tenderTypes.get(s);
				if (type == null)
					tender.type = "Not Found";
				else
					tender.type = type;
				
				String description = rs.getString("Description");
				if (description == null) {
					description = (String)tenderCodes.get(s);
					if (description == null)
						tender.description = "Not Found";
					else
						tender.description = description;
				}
				else
					tender.description = description;
				
				tender.code = s;
				tender.amount = rs.getDouble("Amount");
				
				tender.user = rs.getString("User");
				if (rs.wasNull())
					tender.user = "";
				
				tender.approval = rs.getString("Ccaprval");
				if (rs.wasNull())
					tender.approval = "";
				
				tender.reference = rs.getString("CCTransactionId");
				if (rs.wasNull())
					tender.reference = "";

				tender.status = rs.getString("Status");
				if (rs.wasNull())
					tender.status = "";
				
				tender.masterId = rs.getInt("MasterId");
				
				container.add(tender);
			}			
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (rs != null)
				rs.close();
			
			if (ps != null)
				ps.close();
			
			if (!useOneConnection && con != null)
				con.close();
		}
		
		return container;
	}

	@Override
	public POSDataContainer getCloudSalesByHour(String locationCodes, TransactionReportOptions options) throws Exception {
		// Always returns null.
		return null;
	}

	/**
	 * Ignores the timestamp; the sync start date is taken only from the SyncStartDate setting.
	 */
	@Override
	public void setSyncStartDate(Timestamp ts) {
		
	}

	@Override
	public POSDataContainer getCloudSalesByItem(String locationCodes,
			TransactionReportOptions options) throws Exception {
		return null;
	}

	/**
	 * Always reports type 0.
	 */
	public int getType() {
		return 0;
	}

	/**
	 * Discards the text it is given.
	 */
	@Override
	public void output(String output) {
		
	}
	
}
