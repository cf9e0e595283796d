/*
 * Stores a time clock's data through JDBC: employees, time cards in the times table, break types
 * in Breaks and one settings row in TCcontrol, all served to a ServerCore. initialize reads the
 * connection settings from a Hashtable, and checkDatabase then creates or upgrades the tables one
 * version at a time and, on success, registers this object as the core's local data handler. Most
 * data methods take the shared connection from the synchronized getDatabaseConnection, which
 * reopens it when it is invalid and returns null while blockConnection is set. run carries out one
 * command string stored by setCommand. Pay-period figures come from TCcontrol's periodEnd and its
 * periodDuration in days.
 */
package ElbeVel;

import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import PriteNor.AccuShiftData;

import MelneTro.BreakInfo;
import MelneTro.CompanyInfo;
import MelneTro.Employee;
import MelneTro.PayPeriodInfo;
import MelneTro.TimeDetail;

import QuasaLix.POSDataContainer;

import android.os.Environment;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Serves the core both as a Runnable that carries out single commands and as the data source
 * behind the AccuShiftData methods below.
 */
public class ElbeVel implements AccuShiftData, ServerObject, Runnable 
{
	static int instanceCount = 0;
	/**
	 * Picks both the connection URL in getOneConnection and the SQL dialect in checkDatabase and
	 * several queries, always compared case-insensitively. initialize must set it before any
	 * connection is opened, because getOneConnection, getDatabaseFile and checkDatabase call
	 * methods on it.
	 */
	String dbDriver;
	/**
	 * Set once in initialize. Progress messages go to it through input, caught exceptions through
	 * raiseException, and checkDatabase may borrow its database connection.
	 */
	ServerCore core = null;
	/**
	 * A tagged text command whose elements Utility.getElement reads by name. run reads it and then
	 * resets it to "", so each setCommand is used by a single run.
	 */
	private String command = "";
	
	/**
	 * Database file for the file-based drivers. After a successful checkDatabase it is replaced by
	 * core.getDatabasePath(), so every later connection opens the core's database and not the
	 * configured one.
	 */
	private String path;
	/**
	 * host, user, password and databaseName are used only by the sqlexpress branch of
	 * getOneConnection. Each starts with a default, and initialize replaces it only when the
	 * matching key holds a non-empty value.
	 */
	String host = "localhost";
	String user = "accupos";
	String password = "DB_PASSWORD_PLACEHOLDER";
	String databaseName = "AccuPOS";
	
	/**
	 * The one connection handed out by getDatabaseConnection. Data methods never close it.
	 * checkDatabase closes it and sets it to null in its finally block, and shutDown does the
	 * same.
	 */
	Connection oneConnection = null;
	/**
	 * True while getDatabaseConnection replaces an invalid connection. If getOneConnection throws
	 * during that replacement the flag stays true, and the next call waits up to 10 × 500 ms = 5 s
	 * before clearing it and going on.
	 */
	boolean isResetting = false;
	/**
	 * Set by shutDown and cleared by checkDatabase. While it is true getDatabaseConnection returns
	 * null, so each data method returns its empty, zero or null result without touching the
	 * database.
	 */
	boolean blockConnection = false; // flagged to prevent any new reads and writes to the database
	
	/**
	 *  Sets the command but does not execute it.
	 *  Use the run command to execute the current command being processed.
	 */
	public void setCommand(String command)
	{
		this.command = command;
	}

	/**
	 * Runs on whatever thread calls it. Each branch checks Action case-insensitively on its own
	 * and sends failures to core.raiseException, because Runnable.run cannot throw checked
	 * exceptions. An Action matching no branch does nothing except clear the command.
	 */
	public void run() 
	{
		String action = Utility.getElement("Action", command);
		if (action.compareToIgnoreCase("GetEmployeeInfo") == 0)
		{
			try
			{
				// EmployeeId sits inside the Employee element. The Employee that getEmployeeInfo
				// returns is not used here, so this branch only has the lookup's side effects.
				String CashierInfo = Utility.getElement("Employee", command);
				getEmployeeInfo(Utility.getElement("EmployeeId", CashierInfo));
			}
			catch(Exception e)
			{
				core.raiseException(e);
			}
		}

		if (action.compareToIgnoreCase("EmployeeClockIn") == 0)
		{
			try
			{
				String CashierInfo = Utility.getElement("Employee", command);
				String employeeId = Utility.getElement("EmployeeId", CashierInfo);
				// PayLevelNumber arrives as text and goes through Integer.parseInt below. A
				// missing or non-numeric value throws NumberFormatException, which the catch
				// reports to the core.
				String payLevelNumber = Utility.getElement("PayLevelNumber", CashierInfo);
				
				// A non-zero BreakId opens a break card instead of a work card; getEmployeeInfo
				// later reads such an open card as not clocked in.
				int breakId = Utility.getIntElement("BreakId", CashierInfo);

				setEmployeeClockIn(employeeId, Integer.parseInt(payLevelNumber), breakId);
			}
			catch(Exception e)	
			{
				core.raiseException(e);
			}
		}

		if (action.compareToIgnoreCase("EmployeeClockOut") == 0)
		{
			try
			{
				String CashierInfo = Utility.getElement("Employee", command);
				String employeeId = Utility.getElement("EmployeeId", CashierInfo);
				
				// Clock-out needs only the id; setEmployeeClockOut finds the newest card itself.
				setEmployeeClockOut(employeeId);
			}
			catch(Exception e)	
			{
				core.raiseException(e);
			}
		}
		// Cleared on every path, including after a caught failure, so a second run without a new
		// setCommand repeats nothing.
		command = "";
	}
	
	/**
	 * Sets blockConnection before closing, so from then on getDatabaseConnection returns null
	 * until checkDatabase runs again. If close throws, the flag is still set and oneConnection
	 * keeps its old reference.
	 */
	public void shutDown()
	{
		if (oneConnection != null)
    	{
    		try 
    		{
    			blockConnection = true;
    			oneConnection.close();
    			oneConnection = null;
			}
			catch(SQLException e) 
			{
				core.raiseException(e);
			}
    	}
	}
	
	/**
	 * Opens a new connection each call and never caches it. dbDriver is matched
	 * case-insensitively. "jadoZoom", "sqlexpress" and "SQLite" have their own URLs, and any other
	 * value, including the "Standard" default, uses the JDBC-ODBC bridge on path. The sqlexpress
	 * branch uses host, databaseName, user and password. The others use only path. On SQLite the
	 * tables are those the POS database creates for the time clock, so path ends up as that file.
	 */
	public Connection getOneConnection() throws Exception
	{
		// Returns a new Connection that the caller owns. Only getDatabaseConnection keeps one, in
		// oneConnection, while checkDatabase closes its own.
		Connection dbConnection = null;
		
		// get jadoZoom provider as driver type
		if (dbDriver.equalsIgnoreCase("jadoZoom")) 
		{
			// Loading the driver class registers it with DriverManager before the URL lookup on
			// the next lines.
			Class.forName("com.inzoom.jdbcado.Driver");
			String dbUrl = "jdbc:izmado:Provider=MSDASQL;Driver={Microsoft Access Driver (*.mdb)};IzmRoyaltyFree=IZM_ROYALTY_FREE_KEY;Dbq=" + path;
		    dbConnection = DriverManager.getConnection(dbUrl);
		}
		// get sql express driver type
		else if (dbDriver.equalsIgnoreCase("sqlexpress"))
		{
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			// Only host and databaseName go into the URL; the credentials travel as separate
			// arguments to getConnection.
			String dbUrl = "jdbc:sqlserver://" + host + ";databaseName=" + databaseName;
			dbConnection = DriverManager.getConnection(dbUrl, user, password);
		}
		else if (dbDriver.equalsIgnoreCase("SQLite"))
		{
			// No driver class is loaded in this branch, so the SQLite JDBC driver must already be
			// available to DriverManager for this URL to be accepted.
			dbConnection = DriverManager.getConnection("jdbc:sqlite:" + getDatabaseFile());
		}
		else
		{
			//Name of the class
		    String driver = "sun.jdbc.odbc.JdbcOdbcDriver";
		    Class.forName(driver);
		    //Creating a connection to the database
		    String dbUrl = "jdbc:odbc:DRIVER=Microsoft Access Driver (*.mdb);DBQ=" + path;
		    dbConnection = DriverManager.getConnection(dbUrl);
		}
		
		return dbConnection;
	}
	
	/**
	 *  This method generates and returns a database connection. If connection fails to be made, the null value is returned.
	 */
	public synchronized Connection getDatabaseConnection()
	throws Exception
	{
		// Checked before anything else, so a blocked object never opens or replaces a connection.
		if (blockConnection == true)
		{
			return null;
		}
		if (isResetting == true)
		{
			// Waits in 500 ms steps for at most 10 steps, leaving early once isResetting turns
			// false.
			int i = 10;
			while (isResetting && i > 0)
			{
				Thread.sleep(500);
				i--;
			}
		}
		// Cleared whether or not the wait ended on its own, so a flag left true by a failed reset
		// cannot block later calls.
		isResetting = false;
		// Up to 3 passes. Each pass opens a connection if there is none, or replaces the stored
		// one if databaseConnectionIsValid rejects it, and the loop stops once oneConnection is
		// non-null. A valid stored connection therefore leaves after one pass unchanged. An
		// exception from getOneConnection ends the method at once instead of using up the
		// remaining passes.
		int attempts = 3;
		while (true ) 
		{
			if (oneConnection == null)
			{
				oneConnection = getOneConnection();
			}
			else if (databaseConnectionIsValid(oneConnection) == false)
			{
				isResetting = true;
				try 
				{
					// A failed close of a broken connection is ignored on purpose; the connection
					// is thrown away in any case.
					oneConnection.close();
				}
				catch(SQLException e) 
				{}
				// Pauses 500 ms between dropping the broken connection and opening a new one.
				Thread.sleep(500);
				oneConnection = null;
				oneConnection = getOneConnection();
				isResetting = false;
			}
			attempts--;
			if (oneConnection != null || attempts <= 0)
			{
				break;
			}
		}
		
		return oneConnection;
	}
	
	public boolean databaseConnectionIsValid(Connection dbc)
	{
		// A connection counts as live only if it is non-null, not closed, and can create a
		// Statement. No SQL is sent, so a link that accepts createStatement but fails on a query
		// still passes.
		if (dbc == null)
		{
			return false;
		}
		
		try
		{
			if (dbc.isClosed()) 
			{
				return false;
			}
	    	// Creating and at once closing a Statement is the whole liveness probe.
	    	Statement s = dbc.createStatement();
	    	s.close();
			return true;
		} 
		catch (SQLException e) 
		{
            return false;
        }
	}
	
	public void initialize(ServerCore serverCore, Hashtable initHash)
	{
		// core is stored even when initHash is empty, but then no settings are read, dbDriver
		// stays null and checkDatabase does not run.
		core = serverCore;
		
		if (initHash != null && initHash.size() > 0)
		{
			// Keys are case-sensitive Hashtable keys: "path" and "dbDriver" in lower camel case,
			// "Host", "User", "Password" and "DatabaseName" capitalised.
			path = (String)initHash.get("path");
			core.input("AccuShift DB: " + path);
			
			// drivers are JadoZoom, sqlexpress, SQLite and Standard (Jdbc Odbc Bridge)
			dbDriver = (String)initHash.get("dbDriver");
			// A missing or empty value falls to "Standard", which getOneConnection handles like
			// any other unknown value: through the ODBC bridge on path.
			if (dbDriver == null || dbDriver.isEmpty())
			{
				dbDriver = "Standard";
			}
			
			// Unlike user, password and databaseName, host is always reassigned. A missing key
			// therefore resets it to "localhost" even if it held something else.
			host = (String)initHash.get("Host");
			if (host == null || host.isEmpty())
			{
				host = "localhost";
			}
			
			String userTemp = (String)initHash.get("User");
			String passwordTemp = (String)initHash.get("Password");
			
			if (userTemp != null && !userTemp.isEmpty())
			{
				user = userTemp;
			}
			if (passwordTemp != null && !passwordTemp.isEmpty())
			{
				password = passwordTemp;
			}
			
			String DatabaseTemp = (String)initHash.get("DatabaseName");
			if (DatabaseTemp != null && !DatabaseTemp.isEmpty())
			{
				databaseName = DatabaseTemp;
			}
			
			// checkDatabase returns false only when a connection to this database or to the POS
			// database could not be made. A step that throws is reported to the core and still
			// counts as success here, so the path switch and registration below also follow a
			// failed upgrade.
			if (checkDatabase())
			{
				// From here on, connections open the core's database file, which is where
				// checkDatabase creates the tables when TCcontrol is missing from the configured
				// one.
				path = core.getDatabasePath();
				core.setLocalDataHandler(this);
			}
		}
	}
		
	/**
	 * The database file as it is opened: on SQLite a relative path lies in the zenverel folder, as
	 * the POS data module's path does.
	 */
	String getDatabaseFile()
	{
		// Only a relative path under SQLite is rewritten. For example "clock.db" becomes the
		// external storage directory followed by "/zenverel/clock.db". An empty path, an absolute
		// path or any other driver returns path unchanged.
		if (dbDriver.equalsIgnoreCase("SQLite") && !path.isEmpty() && !new File(path).isAbsolute())
			return Environment.getExternalStorageDirectory() + "/zenverel/" + path;
		return path;
	}

	public boolean checkDatabase()
	{
		// success is set here and never changed afterwards, so every return that reaches the end
		// reports true.
		boolean success = true;
		boolean tablesUpdated = false;
		
		// connections and statements
		Connection dbConnection = null;
		Connection posConnection = null;
		Statement stmt = null;
		Statement stmtInsert = null;
		Statement sc = null;
		PreparedStatement psc = null;
		PreparedStatement pscControl = null;
		ResultSet rsc = null;
		
		// Selects NVARCHAR, BIT, bigint and IDENTITY in the DDL below when true; otherwise
		// text(n), YESNO, long and counter.
		boolean isSqlExpress = false;
		
		if (dbDriver.equalsIgnoreCase("sqlexpress"))
			isSqlExpress = true;
		
		// A missing file is only logged; the connection attempt below still runs. sqlexpress skips
		// this check because it has no local file.
		if (!isSqlExpress && ! new File(getDatabaseFile()).exists())
		{
			core.input("Could not find database at " + getDatabaseFile());
		}
		
		// Stays "0.0" when TCcontrol cannot be read anywhere or holds no row, which makes the 1.0
		// step below create every table. Versions compare as strings with compareToIgnoreCase, so
		// the order holds only while each part after the dot is one digit; "1.10" would sort below
		// "1.9".
		String dbTablesVersion = "0.0";
		try
		{
			// open connection
			dbConnection = getOneConnection();
			// An exception from getOneConnection skips this check and goes straight to the outer
			// catch.
			if (dbConnection == null)
			{
				core.input("Could not connect to the database at " + path);
				return false;
			}
			
			// check TCcontrol table
			Statement stmtControl = null;
			ResultSet dbCCR = null;

			try
			{
				// stmt is opened on the configured database before the probe query, so when
				// TCcontrol exists there all the upgrade steps below run on that database.
				stmt = dbConnection.createStatement();
				stmtControl = dbConnection.createStatement();
				dbCCR = stmtControl.executeQuery("Select * from TCcontrol");
			}
			// TCcontrol table does not exist
			catch(SQLException sqle)
			{
				// standardPath is used only in the log messages.
				String standardPath = core.getDatabasePath();

				core.input("TCcontrol table does not exist, checking POS database");

				// Falls back to the core's own connection. stmt and stmtControl are made again on
				// it, so every upgrade step after this point runs against the POS database.
				// posConnection belongs to the core and is not closed in the finally block.
				posConnection = core.getDatabaseConnection();
				if (posConnection != null)
				{
					try
					{
						stmt = posConnection.createStatement();
						stmtControl = posConnection.createStatement(); 
						dbCCR = stmtControl.executeQuery("Select * from TCcontrol");
					}
					catch(SQLException sqle2) 
					{
						// Leaves dbCCR null, so the version stays "0.0" and the tables are created
						// through the POS connection.
						core.input("TCcontrol table does not exist, creating new tables at " + standardPath);
					}
				}
				else
				{
					core.input("Connection to POS database failed, new tables cannot be created");
					// Closes the statements before returning false. The finally block below then
					// also closes dbConnection, but blockConnection is left as it was, because
					// both places that clear it are skipped.
					if (stmt != null)
						stmt.close();
					if (stmtControl != null)
						stmtControl.close();
					
					return false;
				}
			}
			// Reads only the first TCcontrol row. stmtControl is closed here only when that row
			// exists; otherwise it stays open.
			if (dbCCR != null && dbCCR.next())
			{
				dbTablesVersion = dbCCR.getString("databaseVersion");
				dbCCR.close();
                stmtControl.close();
			}
			
			// version 1.0
			if (dbTablesVersion.compareToIgnoreCase("1.0") < 0)
			{
				// Creates employees, times and TCcontrol with an index on each, then inserts the
				// single control row already marked 1.1, so the 1.1 step runs at once in this same
				// call. The insert goes through posConnection, the connection used when the
				// configured database had no TCcontrol.
				String employeesTable = "CREATE TABLE employees (id text(50), accountingId text(50), name text(255), payLevel1 YESNO, payLevel2 YESNO, payLevel3 YESNO, payLevel4 YESNO, payLevel5 YESNO, payLevel6 YESNO, payLevel7 YESNO, payLevel8 YESNO, payLevel9 YESNO, payLevel10 YESNO, payLevel11 YESNO, payLevel12 YESNO, payLevel13 YESNO, payLevel14 YESNO, payLevel15 YESNO, payLevel16 YESNO, payLevel17 YESNO, payLevel18 YESNO, payLevel19 YESNO, payLevel20 YESNO, manager YESNO)";
				if (isSqlExpress)
				{
					employeesTable = "CREATE TABLE employees (id NVARCHAR(50), accountingId NVARCHAR(50), name NVARCHAR(255), payLevel1 BIT, payLevel2 BIT, payLevel3 BIT, payLevel4 BIT, payLevel5 BIT, payLevel6 BIT, payLevel7 BIT, payLevel8 BIT, payLevel9 BIT, payLevel10 BIT, payLevel11 BIT, payLevel12 BIT, payLevel13 BIT, payLevel14 BIT, payLevel15 BIT, payLevel16 BIT, payLevel17 BIT, payLevel18 BIT, payLevel19 BIT, payLevel20 BIT, manager BIT)";
				}
				stmt.executeUpdate(employeesTable);
				if (isSqlExpress)
				{
					stmt.executeUpdate("CREATE UNIQUE INDEX idIndex on employees (id)");
				}
				else
				{
					// The non-sqlexpress form with "with primary" makes this index the table's
					// primary key.
					stmt.executeUpdate("CREATE INDEX idIndex on employees (id) with primary");
				}
				
				// total holds a card's length in milliseconds, as setEmployeeClockOut computes it
				// from the out and in times.
				String timesTable = "CREATE TABLE times (id counter, employeeId text(45), payLevel int, in date, out date, total long)";
				if (isSqlExpress)
				{
					timesTable = "CREATE TABLE times (id int IDENTITY, employeeId NVARCHAR(45), payLevel int, in date, out date, total bigint)";
				}
				stmt.executeUpdate(timesTable);
				if (isSqlExpress)
				{
					stmt.executeUpdate("CREATE UNIQUE INDEX idIndex on times (id)");
				}
				else
				{
					stmt.executeUpdate("CREATE INDEX idIndex on times (id) with primary");
				}
				
				// payLevel1 to payLevel20 hold the display names of the 20 pay levels;
				// getAllPayLevelNames and getPaytypes read them by position.
				String controlTable = "CREATE TABLE TCcontrol (companyCode text(255), databaseVersion text(15), siteName text(50), payLevel1 text(50), payLevel2 text(50), payLevel3 text(50), payLevel4 text(50), payLevel5 text(50), payLevel6 text(50), payLevel7 text(50), payLevel8 text(50), payLevel9 text(50), payLevel10 text(50), payLevel11 text(50), payLevel12 text(50), payLevel13 text(50), payLevel14 text(50), payLevel15 text(50), payLevel16 text(50), payLevel17 text(50), payLevel18 text(50), payLevel19 text(50), payLevel20 text(50))";
				if (isSqlExpress)
				{
					controlTable = "CREATE TABLE TCcontrol (companyCode NVARCHAR(255), databaseVersion NVARCHAR(15), siteName NVARCHAR(50), payLevel1 NVARCHAR(50), payLevel2 NVARCHAR(50), payLevel3 NVARCHAR(50), payLevel4 NVARCHAR(50), payLevel5 NVARCHAR(50), payLevel6 NVARCHAR(50), payLevel7 NVARCHAR(50), payLevel8 NVARCHAR(50), payLevel9 NVARCHAR(50), payLevel10 NVARCHAR(50), payLevel11 NVARCHAR(50), payLevel12 NVARCHAR(50), payLevel13 NVARCHAR(50), payLevel14 NVARCHAR(50), payLevel15 NVARCHAR(50), payLevel16 NVARCHAR(50), payLevel17 NVARCHAR(50), payLevel18 NVARCHAR(50), payLevel19 NVARCHAR(50), payLevel20 NVARCHAR(50))";
				}
				stmt.executeUpdate(controlTable);
				if (isSqlExpress)
				{
					stmt.executeUpdate("CREATE UNIQUE INDEX idIndex on TCcontrol (companyCode)");
				}
				else
				{
					stmt.executeUpdate("CREATE INDEX idIndex on TCcontrol (companyCode) with primary");
				}
				stmtInsert = posConnection.createStatement();
				stmtInsert.executeUpdate("INSERT INTO TCcontrol (companyCode, databaseVersion) values ('', '1.1')");
				tablesUpdated = true;
				dbTablesVersion = "1.1"; 
			}
			// Each later step runs only when the version is exactly its own number and then sets
			// dbTablesVersion to the next. A database at any older version therefore climbs
			// through every remaining step in one call.
			if (dbTablesVersion.compareToIgnoreCase("1.1") == 0)
			{
				if (isSqlExpress)
				{
					stmt.executeUpdate(	"Alter TABLE TCcontrol add column periodEnd date, column periodDuration bigint ");
				}
				else
				{
					stmt.executeUpdate(	"Alter TABLE TCcontrol add column periodEnd date, column periodDuration long ");
				}
				// Seeds the period with a fixed end value and a duration of 14 days. Later code
				// takes the period start as periodEnd minus periodDuration × 86,400,000 ms.
				stmt.executeUpdate("Update TCcontrol set databaseVersion = '1.2', periodEnd = '01/01/2015 12:00:00 PM', periodDuration = 14");
				tablesUpdated = true;
				dbTablesVersion = "1.2"; 
			}
			if (dbTablesVersion.compareToIgnoreCase("1.2") == 0)
			{
				// sent marks the export a card belonged to; getTimesSent and getTimesExports list
				// its distinct values.
				stmt.executeUpdate(	"Alter TABLE times add column sent date ");
				stmt.executeUpdate("Update TCcontrol set databaseVersion = '1.3'");
				tablesUpdated = true;
				dbTablesVersion = "1.3";
			}
			if (dbTablesVersion.compareToIgnoreCase("1.3") == 0)
			{
				String boolType = "YESNO";
				if (isSqlExpress)
				{
					boolType = "BIT";
				}
				// canceled cards are left out of the hour sums in getEmployeePayPeriodTime and the
				// period detail methods.
				stmt.executeUpdate(	"Alter TABLE times add column canceled " + boolType + " ");
				stmt.executeUpdate("Update TCcontrol set databaseVersion = '1.4'");
				tablesUpdated = true;
				dbTablesVersion = "1.4";
			}
			
			if (dbTablesVersion.compareToIgnoreCase("1.4") == 0)
			{
				String textType = "text(50)";
				if (isSqlExpress)
				{
					textType = "NVARCHAR(50)";
				}
				// access is the column that getPassword and updatePassword read and write.
				stmt.executeUpdate(	"Alter TABLE TCcontrol add column access " + textType + " ");
				stmt.executeUpdate("Update TCcontrol set databaseVersion = '1.5'");
				tablesUpdated = true;
				dbTablesVersion = "1.5";
			}
			
			if (dbTablesVersion.compareToIgnoreCase("1.5") == 0)
			{
				String textType = "text(50)";
				if (isSqlExpress)
				{
					textType = "NVARCHAR(50)";
				}
                // Adds the company fields that getCompanyInformation and saveCompanyInformation
                // map one to one.
                stmt.executeUpdate(	"Alter TABLE TCcontrol add column " +
                        "serialNumber " + textType + ", " +
                        "companyName " + textType + ", " +
                        "companyAddress1 " + textType + ", " +
                        "companyAddress2 " + textType + ", " +
                        "companyCity " + textType + ",  " +
                        "companyState " + textType + ",  " +
                        "companyZip " + textType + ",  " +
                        "companyPhone " + textType + ",  " +
                        "companyEmail " + textType + ", " +
                        "registration " + textType + " ");
				stmt.executeUpdate("Update TCcontrol set databaseVersion = '1.6'");
				tablesUpdated = true;
				dbTablesVersion = "1.6";
			}
			
			// add employee class
			if (dbTablesVersion.compareToIgnoreCase("1.6") == 0)
			{
				String textType = "text(50)";
				if (isSqlExpress)
				{
					textType = "NVARCHAR(50)";
				}
				// employeeClass is read by getEmployees and written by updateEmployee and
				// updateEmployees.
				stmt.executeUpdate(	"Alter TABLE employees add column employeeClass " + textType + " ");
				stmt.executeUpdate("Update TCcontrol set databaseVersion = '1.7'");
				tablesUpdated = true;
				dbTablesVersion = "1.7";
			}
			
			
			// add overtime/week reset day
			if (dbTablesVersion.compareToIgnoreCase("1.7") == 0)
			{
				// Both dialects add weekStartDay, weekEndDay and overtimeOver8, which
				// getPayPeriodInfo and the employee reads expect.
				if (isSqlExpress)
				{
					stmt.executeUpdate(	"Alter TABLE TCcontrol add column weekStartDay NVARCHAR(20), weekEndDay NVARCHAR(20)");
					stmt.executeUpdate(	"Alter TABLE employees add column overtimeOver8 BIT");
				}
				else
				{
					stmt.executeUpdate(	"Alter TABLE TCcontrol add column weekStartDay text(20), weekEndDay text(20)");
					stmt.executeUpdate(	"Alter TABLE employees add column overtimeOver8 YESNO");
				}
				// copy the existing data from the AccuShift database into the POS database
				try
				{
					// sc reads the old tables through dbConnection while psc writes into
					// posConnection, one row at a time with no explicit transaction. If a copy
					// fails partway, the rows already inserted stay in place. rsc stays null until
					// the first source query succeeds, and the catch below relies on that.
					sc = dbConnection.createStatement();
					psc = posConnection.prepareStatement("INSERT INTO times (\"EmployeeId\",\"PayLevel\",\"In\",\"Out\",\"Total\",\"Sent\",\"Canceled\") Values (?,?,?,?,?,?,?)");
					rsc = sc.executeQuery("Select * from times");
					while (rsc.next())
					{
						psc.setString(1, rsc.getString("EmployeeId"));
						psc.setInt(2, rsc.getInt("PayLevel"));
						// Timestamps, the integer total and the canceled flag copy column for
						// column; the old id is not copied, so each copied card gets a new id in
						// the target.
						psc.setTimestamp(3, rsc.getTimestamp("in"));
						psc.setTimestamp(4, rsc.getTimestamp("out"));
						psc.setInt(5, rsc.getInt("Total"));
						psc.setTimestamp(6, rsc.getTimestamp("Sent"));
						psc.setBoolean(7, rsc.getBoolean("Canceled"));
						
						psc.executeUpdate();
					}
					
					// overtimeOver8 is not part of this copy; it was only just added to the target
					// and has no counterpart in the source.
					psc = posConnection.prepareStatement("INSERT INTO employees (\"Id\",\"AccountingId\",\"Name\",\"PayLevel1\",\"PayLevel2\",\"PayLevel3\",\"PayLevel4\",\"PayLevel5\",\"PayLevel6\",\"PayLevel7\",\"PayLevel8\",\"PayLevel9\",\"PayLevel10\",\"PayLevel11\",\"PayLevel12\",\"PayLevel13\",\"PayLevel14\",\"PayLevel15\",\"PayLevel16\",\"PayLevel17\",\"PayLevel18\",\"PayLevel19\",\"PayLevel20\",\"Manager\",\"EmployeeClass\") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
					rsc = sc.executeQuery("Select * from employees");
					while (rsc.next())
					{
						psc.setString(1, rsc.getString("Id"));
						psc.setString(2, rsc.getString("AccountingId"));
						psc.setString(3, rsc.getString("Name"));
						psc.setBoolean(4, rsc.getBoolean("PayLevel1"));
						psc.setBoolean(5, rsc.getBoolean("PayLevel2"));
						psc.setBoolean(6, rsc.getBoolean("PayLevel3"));
						psc.setBoolean(7, rsc.getBoolean("PayLevel4"));
						psc.setBoolean(8, rsc.getBoolean("PayLevel5"));
						psc.setBoolean(9, rsc.getBoolean("PayLevel6"));
						psc.setBoolean(10, rsc.getBoolean("PayLevel7"));
						psc.setBoolean(11, rsc.getBoolean("PayLevel8"));
						psc.setBoolean(12, rsc.getBoolean("PayLevel9"));
						psc.setBoolean(13, rsc.getBoolean("PayLevel10"));
						psc.setBoolean(14, rsc.getBoolean("PayLevel11"));
						psc.setBoolean(15, rsc.getBoolean("PayLevel12"));
						psc.setBoolean(16, rsc.getBoolean("PayLevel13"));
						psc.setBoolean(17, rsc.getBoolean("PayLevel14"));
						psc.setBoolean(18, rsc.getBoolean("PayLevel15"));
						psc.setBoolean(19, rsc.getBoolean("PayLevel16"));
						psc.setBoolean(20, rsc.getBoolean("PayLevel17"));
						psc.setBoolean(21, rsc.getBoolean("PayLevel18"));
						psc.setBoolean(22, rsc.getBoolean("PayLevel19"));
						psc.setBoolean(23, rsc.getBoolean("PayLevel20"));
						psc.setBoolean(24, rsc.getBoolean("Manager"));
						psc.setString(25, rsc.getString("EmployeeClass"));
						
						psc.executeUpdate();
					}
					
					// The UPDATE has no WHERE clause, so it overwrites every TCcontrol row in the
					// POS database. Only the first row of the old control table is copied, and
					// nothing is written if that table is empty.
					pscControl = posConnection.prepareStatement("Update TCcontrol set companyCode = ?, siteName = ?, paylevel1 = ?, paylevel2 = ?, paylevel3 = ?, paylevel4 = ?, paylevel5 = ?, paylevel6 = ?, paylevel7 = ?, paylevel8 = ?, paylevel9 = ?, paylevel10 = ?, paylevel11 = ?, paylevel12 = ?, paylevel13 = ?, paylevel14 = ?, paylevel15 = ?, paylevel16 = ?, paylevel17 = ?, paylevel18 = ?, paylevel19 = ?, paylevel20 = ?, periodEnd = ?, periodDuration = ?, access = ?, serialNumber = ?, companyName = ?, companyAddress1 = ?, companyAddress2 = ?, companyCity = ?, companyState = ?, companyZip = ?, companyPhone = ?, companyEmail = ?, registration = ?");
					rsc = sc.executeQuery("Select * from control");
					if (rsc.next())
					{
						pscControl.setString(1, rsc.getString("companyCode"));
						pscControl.setString(2, rsc.getString("siteName"));
						pscControl.setString(3, rsc.getString("PayLevel1"));
						pscControl.setString(4, rsc.getString("PayLevel2"));
						pscControl.setString(5, rsc.getString("PayLevel3"));
						pscControl.setString(6, rsc.getString("PayLevel4"));
						pscControl.setString(7, rsc.getString("PayLevel5"));
						pscControl.setString(8, rsc.getString("PayLevel6"));
						pscControl.setString(9, rsc.getString("PayLevel7"));
						pscControl.setString(10, rsc.getString("PayLevel8"));
						pscControl.setString(11, rsc.getString("PayLevel9"));
						pscControl.setString(12, rsc.getString("PayLevel10"));
						pscControl.setString(13, rsc.getString("PayLevel11"));
						pscControl.setString(14, rsc.getString("PayLevel12"));
						pscControl.setString(15, rsc.getString("PayLevel13"));
						pscControl.setString(16, rsc.getString("PayLevel14"));
						pscControl.setString(17, rsc.getString("PayLevel15"));
						pscControl.setString(18, rsc.getString("PayLevel16"));
						pscControl.setString(19, rsc.getString("PayLevel17"));
						pscControl.setString(20, rsc.getString("PayLevel18"));
						pscControl.setString(21, rsc.getString("PayLevel19"));
						pscControl.setString(22, rsc.getString("PayLevel20"));
						pscControl.setTimestamp(23, rsc.getTimestamp("periodEnd"));
						pscControl.setInt(24, rsc.getInt("periodDuration"));
						pscControl.setString(25, rsc.getString("access"));
						pscControl.setString(26, rsc.getString("serialNumber"));
						pscControl.setString(27, rsc.getString("companyName"));
						pscControl.setString(28, rsc.getString("companyAddress1"));
						pscControl.setString(29, rsc.getString("companyAddress2"));
						pscControl.setString(30, rsc.getString("companyCity"));
						pscControl.setString(31, rsc.getString("companyState"));
						pscControl.setString(32, rsc.getString("companyZip"));
						pscControl.setString(33, rsc.getString("companyPhone"));
						pscControl.setString(34, rsc.getString("companyEmail"));
						pscControl.setString(35, rsc.getString("registration"));
						
						pscControl.executeUpdate();
					}
					
				}
				catch(Exception e)
				{
					// Once a source table has been read, a failure is a failed copy: it goes to the
					// outer handler and the version stays at 1.7.
					if (rsc != null)
						throw e;
					// Reached only when the first source query failed, so the step still counts as
					// done and the new tables stay empty.
					core.input("Source copy tables do not exist, new tables will be blank");
				}
				
				// The version moves to 1.8 whether or not any old data was found.
				stmt.executeUpdate(	"Update TCcontrol set databaseVersion = '1.8'");
				tablesUpdated = true;
				dbTablesVersion = "1.8";
			}
			
			if (dbTablesVersion.compareToIgnoreCase("1.8") == 0)
			{
				if (isSqlExpress)
				{
					// Breaks holds the break types; times.breakTypeId links a card to one of them,
					// with 0 or NULL meaning an ordinary work card.
					stmt.executeUpdate("CREATE TABLE Breaks (Id IDENTITY, breakType NVARCHAR(20), appliesAfter int, breakTime int, breakMinimum int, breakPaid BIT, textColor NVARCHAR(10))");
					stmt.executeUpdate("Alter TABLE times add column breakTypeId int");
					stmt.executeUpdate("Alter TABLE TCcontrol add column hoursBeforeOT Numeric(6,2)");
				}
				else
				{
					stmt.executeUpdate("CREATE TABLE Breaks (Id counter, breakType text(20), appliesAfter int, breakTime int, breakMinimum int, breakPaid YESNO, textColor text(10))");
					stmt.executeUpdate("Alter TABLE times add column breakTypeId NUMBER");
					stmt.executeUpdate("Alter TABLE TCcontrol add column hoursBeforeOT Double");
				}
				// hoursBeforeOT starts at 40 for every control row.
				stmt.executeUpdate("Update TCcontrol set databaseVersion = '1.9', hoursBeforeOT = 40");
				dbTablesVersion = "1.9";
				tablesUpdated = true;
			}
			
			// A message is logged only when at least one step ran in this call.
			if (tablesUpdated)
			{
				core.input("ElbeVel tables updated to version " + dbTablesVersion);
			}
			
			// Cleared here on success and again after the finally block when an exception was
			// caught, so the object is unblocked whenever checkDatabase runs to its end.
			blockConnection = false;
		} // end of try block
		
		catch (Exception e) 
		{
			core.raiseException(e);
		}
		finally
		{
			// Closing oneConnection and setting it to null makes the next getDatabaseConnection
			// open a new connection, which matters because initialize changes path right after
			// this returns. If one close throws, the closes after it are skipped and the error
			// goes to the core.
			try
			{
				if (stmtInsert != null) stmtInsert.close();
				if (stmt != null)	stmt.close();
				if (rsc != null) rsc.close();
				if (sc != null) sc.close();
				if (psc != null) psc.close();
				if (pscControl != null) pscControl.close();
				if (dbConnection != null) dbConnection.close();
				if (oneConnection != null) oneConnection.close();
				oneConnection = null;
			}
			catch (Exception e)
			{
				core.raiseException(e);
			}
		}		
		
		// Not reached by the two early "return false" paths above, which leave blockConnection
		// unchanged.
		blockConnection = false;
		return success;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// Interface Methods
	/////////////////////////////////////////////////////////////////////////////
	private ArrayList getAllPayLevelNames() throws Exception
	{
		// Returns 20 names per TCcontrol row, payLevel1 at index 0 through payLevel20 at index 19,
		// with NULL columns kept as null. When no connection is available the list is empty.
		ArrayList allPayLevelNames = new ArrayList();
		
		// connections and statements
		Connection dbConnection = null;
		Statement stmtGetNames = null;
		ResultSet rsGetNames = null;
		try 
		{			
			dbConnection = getDatabaseConnection();
			if (dbConnection == null)
			{
				return allPayLevelNames;
			}
			
			stmtGetNames = dbConnection.createStatement();
			rsGetNames = stmtGetNames.executeQuery("Select * from TCcontrol");
			while (rsGetNames.next()) 
			{
				allPayLevelNames.add(rsGetNames.getString("payLevel1"));
				allPayLevelNames.add(rsGetNames.getString("payLevel2"));
				allPayLevelNames.add(rsGetNames.getString("payLevel3"));
				allPayLevelNames.add(rsGetNames.getString("payLevel4"));
				allPayLevelNames.add(rsGetNames.getString("payLevel5"));
				allPayLevelNames.add(rsGetNames.getString("payLevel6"));
				allPayLevelNames.add(rsGetNames.getString("payLevel7"));
				allPayLevelNames.add(rsGetNames.getString("payLevel8"));
				allPayLevelNames.add(rsGetNames.getString("payLevel9"));
				allPayLevelNames.add(rsGetNames.getString("payLevel10"));
				allPayLevelNames.add(rsGetNames.getString("payLevel11"));
				allPayLevelNames.add(rsGetNames.getString("payLevel12"));
				allPayLevelNames.add(rsGetNames.getString("payLevel13"));
				allPayLevelNames.add(rsGetNames.getString("payLevel14"));
				allPayLevelNames.add(rsGetNames.getString("payLevel15"));
				allPayLevelNames.add(rsGetNames.getString("payLevel16"));
				allPayLevelNames.add(rsGetNames.getString("payLevel17"));
				allPayLevelNames.add(rsGetNames.getString("payLevel18"));
				allPayLevelNames.add(rsGetNames.getString("payLevel19"));
				allPayLevelNames.add(rsGetNames.getString("payLevel20"));
			}
		
			// These closes are only on the success path; the catch below rethrows without closing.
			if (rsGetNames != null) rsGetNames.close();
			if (stmtGetNames != null) stmtGetNames.close();
		}
		catch (Exception e) 
		{
			throw e;
		}
		return allPayLevelNames;
	}
	
	
	public Employee getEmployeeInfo(String employeeKey, boolean nonClockedIn) throws Exception
	{
		// Gives the same result whatever nonClockedIn holds.
		return getEmployeeInfo(employeeKey);
	}
	
	
	public Employee getEmployeeInfo(String employeeKey) throws Exception
	{
		// connections and statements
		Connection dbConnection = null;
		Employee employee = null;
		
		// Returns null when the connection is blocked or cannot be made; no employee lookup
		// happens then.
		dbConnection = getDatabaseConnection();
		if (dbConnection == null)
		{
			return null;
		}

		ArrayList allPayLevelNames = new ArrayList();
		// Must come from TCcontrol before the flags below are read. Level i maps to index i - 1,
		// so a set PayLevel3 takes allPayLevelNames.get(2). With no TCcontrol row the list is
		// empty, and any set flag then throws IndexOutOfBoundsException.
		allPayLevelNames = getAllPayLevelNames();
		
		String clockEmployeeId = "";
		
		// get employee record
		PreparedStatement psmtGet = dbConnection.prepareStatement("Select * from Employees where Id = ?");
		// The key is matched against employees.id, not accountingId; the time cards below are
		// keyed by accountingId.
		psmtGet.setString(1, employeeKey);
		ResultSet rsGet = psmtGet.executeQuery();
		if (rsGet.next()) 
		{
			String accountingId = rsGet.getString("accountingId");
			String name = rsGet.getString("name");
			
			// Each of the 20 blocks gets a name only when the employee's flag for that level is
			// set; otherwise it stays "". An enabled level whose TCcontrol name is NULL passes
			// null.
			String payLevelName1 = "";
			if (rsGet.getBoolean("PayLevel1"))
			{
				payLevelName1 = (String) allPayLevelNames.get(0);
			}
			
			String payLevelName2 = "";
			if (rsGet.getBoolean("PayLevel2"))
			{
				payLevelName2 = (String) allPayLevelNames.get(1);
			}
			
			String payLevelName3 = "";
			if (rsGet.getBoolean("PayLevel3"))
			{
				payLevelName3 = (String) allPayLevelNames.get(2);
			}
			
			String payLevelName4 = "";
			if (rsGet.getBoolean("PayLevel4"))
			{
				payLevelName4 = (String) allPayLevelNames.get(3);
			}
			
			String payLevelName5 = "";
			if (rsGet.getBoolean("PayLevel5"))
			{
				payLevelName5 = (String) allPayLevelNames.get(4);
			}
			
			String payLevelName6 = "";
			if (rsGet.getBoolean("PayLevel6"))
			{
				payLevelName6 = (String) allPayLevelNames.get(5);
			}
			
			String payLevelName7 = "";
			if (rsGet.getBoolean("PayLevel7"))
			{
				payLevelName7 = (String) allPayLevelNames.get(6);
			}
			
			String payLevelName8 = "";
			if (rsGet.getBoolean("PayLevel8"))
			{
				payLevelName8 = (String) allPayLevelNames.get(7);
			}
			
			String payLevelName9 = "";
			if (rsGet.getBoolean("PayLevel9"))
			{
				payLevelName9 = (String) allPayLevelNames.get(8);
			}
			
			String payLevelName10 = "";
			if (rsGet.getBoolean("PayLevel10"))
			{
				payLevelName10 = (String) allPayLevelNames.get(9);
			}
			
			String payLevelName11 = "";
			if (rsGet.getBoolean("PayLevel11"))
			{
				payLevelName11 = (String) allPayLevelNames.get(10);
			}
			
			String payLevelName12 = "";
			if (rsGet.getBoolean("PayLevel12"))
			{
				payLevelName12 = (String) allPayLevelNames.get(11);
			}
			
			String payLevelName13 = "";
			if (rsGet.getBoolean("PayLevel13"))
			{
				payLevelName13 = (String) allPayLevelNames.get(12);
			}
			
			String payLevelName14 = "";
			if (rsGet.getBoolean("PayLevel14"))
			{
				payLevelName14 = (String) allPayLevelNames.get(13);
			}
			
			String payLevelName15 = "";
			if (rsGet.getBoolean("PayLevel15"))
			{
				payLevelName15 = (String) allPayLevelNames.get(14);
			}
			
			String payLevelName16 = "";
			if (rsGet.getBoolean("PayLevel16"))
			{
				payLevelName16 = (String) allPayLevelNames.get(15);
			}
			
			String payLevelName17 = "";
			if (rsGet.getBoolean("PayLevel17"))
			{
				payLevelName17 = (String) allPayLevelNames.get(16);
			}
			
			String payLevelName18 = "";
			if (rsGet.getBoolean("PayLevel18"))
			{
				payLevelName18 = (String) allPayLevelNames.get(17);
			}
			
			String payLevelName19 = "";
			if (rsGet.getBoolean("PayLevel19"))
			{
				payLevelName19 = (String) allPayLevelNames.get(18);
			}
			
			String payLevelName20 = "";
			if (rsGet.getBoolean("PayLevel20"))
			{
				payLevelName20 = (String) allPayLevelNames.get(19);
			}
			
			boolean manager = rsGet.getBoolean("Manager");
			
			boolean overtime8 = rsGet.getBoolean("overtimeOver8");
			
			// The employees.id used for the lookup is not among the arguments; the record is built
			// from accountingId, name, the 20 names and manager.
			employee = new Employee(accountingId, name, 
					payLevelName1, payLevelName2, payLevelName3, payLevelName4, payLevelName5,
					payLevelName6, payLevelName7, payLevelName8, payLevelName9, payLevelName10,
					payLevelName11, payLevelName12, payLevelName13, payLevelName14, payLevelName15,
					payLevelName16, payLevelName17, payLevelName18, payLevelName19, payLevelName20, 
					manager, false);
			employee.overtimeOver8 = overtime8;
			
			// Hours are looked up by accountingId, as is the open-card check below, which matches
			// the employeeId stored on time cards.
			employee.currentHours = getEmployeePayPeriodTime(accountingId);
			
			// Stays "" when no employee row matched, and the open-card query below then runs with
			// an empty id.
			clockEmployeeId = accountingId;
		} 
		
		rsGet.close();
		psmtGet.close();
		// check for active time card
		psmtGet = dbConnection.prepareStatement("Select * from times where [in] IS NOT NULL AND [out] IS Null AND employeeId = ?");
		psmtGet.setString(1, clockEmployeeId);
		rsGet = psmtGet.executeQuery();
		if (rsGet.next())
		{
			// getInt returns 0 for SQL NULL, so cards without a break type count as work. For
			// example breakTypeId 0 gives isClockedIn true and 2 gives false. With no open card,
			// isClockedIn keeps whatever the Employee constructor set.
			int breakTypeId = rsGet.getInt("BreakTypeId");
			if (breakTypeId == 0)
			{
				employee.isClockedIn = true;
			}
			else
			{
				employee.isClockedIn = false;
			}
		} 
		
		if (rsGet != null) rsGet.close();
		if (psmtGet != null) psmtGet.close();

		return employee;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	public boolean setEmployeeClockIn(String employeeKey, int payLevel, int breakId) throws Exception
	{
		java.util.GregorianCalendar currentDate = new java.util.GregorianCalendar();
		// Only the seconds are zeroed; milliseconds are kept. For example 09:15:42.318 is stored
		// as 09:15:00.318.
		currentDate.set(java.util.Calendar.SECOND, 0);
		java.sql.Timestamp now = new java.sql.Timestamp(currentDate.getTime().getTime());
		
		// connections and statements
		Connection dbConnection = null;
		PreparedStatement psmtSave = null;

		// Returns false only when no connection is available. A failed insert throws to the caller
		// instead.
		dbConnection = getDatabaseConnection();
		if (dbConnection == null)
		{
			return false;
		}

		// add new time card
		psmtSave = dbConnection.prepareStatement("INSERT into times (\"EmployeeId\",\"PayLevel\",\"In\",\"BreakTypeId\") Values (?,?,?,?)");
		// A new card is inserted on every call, with no check for a card already open, so two
		// clock-ins leave two open cards.
		psmtSave.setString(1, employeeKey);
		psmtSave.setInt(2, payLevel);
		psmtSave.setTimestamp(3, now);
		// breakId 0 opens a work card; any other value opens a card of that break type.
		psmtSave.setInt(4, breakId);
		psmtSave.executeUpdate();
		
		if (psmtSave != null) psmtSave.close();
		
		return true;
	}
	/////////////////////////////////////////////////////////////////////////////
	public boolean setEmployeeClockOut(String employeeKey) throws Exception
	{
		// The time is cut the same way as in setEmployeeClockIn, so in and out share whole minutes
		// and differ only in milliseconds.
		java.util.GregorianCalendar currentDate = new java.util.GregorianCalendar();
		currentDate.set(java.util.Calendar.SECOND, 0);
		java.sql.Timestamp now = new java.sql.Timestamp(currentDate.getTime().getTime());

		// connections and statements
		Connection dbConnection = null;
		PreparedStatement psmtGet = null;
		PreparedStatement psmtSave = null;
		ResultSet rsGet = null;

		dbConnection = getDatabaseConnection();
		if (dbConnection == null)
		{
			return false;
		}

		// Becomes true through either the update of the newest card or the fallback insert, so the
		// result is false only when no connection was available.
		boolean saved = false;
		// get active time card
		if (dbDriver.equalsIgnoreCase("sqlexpress"))
		{
			// Only the newest non-canceled card with an in time is examined. If it is already
			// closed, an older open card is not looked for and the fallback insert below runs. The
			// sqlexpress form compares the BIT column to 'False' and lets NULL through.
			psmtGet = dbConnection.prepareStatement("Select * from times where ([in] IS NOT NULL OR [in] = '') AND (canceled = 'False' OR canceled IS NULL) AND employeeId = ? order by [in] DESC ");
		}
		else
		{
			psmtGet = dbConnection.prepareStatement("Select * from times where [in] IS NOT NULL AND NOT canceled AND employeeId = ? order by [in] DESC ");
		}
		psmtGet.setString(1, employeeKey);
		rsGet = psmtGet.executeQuery();
		if (rsGet.next()) 
		{
			// An out before 100,000 ms after the epoch is treated as not set, the same as NULL.
			java.sql.Timestamp outSet = rsGet.getTimestamp("out");
			// check to see if this timecard is clocked out or not
			if (outSet == null || outSet.getTime() < 100000)
			{
				// Example: in 09:00:00.318 and now 17:30:00.052 give total 30,599,734 ms.
				java.sql.Timestamp startTime = rsGet.getTimestamp("in");
				// general long to store time
				long diffTimeU = now.getTime() - startTime.getTime();
				
				// add time to time card
				int employeeTimeId = rsGet.getInt("id");
				// The (int) cast below keeps totals up to 2,147,483,647 ms, about 24.8 days;
				// longer spans wrap to a wrong value.
				psmtSave = dbConnection.prepareStatement("UPDATE times set out = ?, total = ? where id = ?");
				psmtSave.setTimestamp(1, now);
				psmtSave.setInt(2, (int) diffTimeU);
				psmtSave.setInt(3, employeeTimeId);
				psmtSave.executeUpdate();
				
				saved = true;
			}
		}
		
		if (!saved)
		{
			// Records a clock-out with no matching clock-in: in is NULL, pay level 1, total 0.
			// getEmployeePeriodDetail lists such cards and sorts them by their out time.
			psmtSave = dbConnection.prepareStatement("INSERT into times (\"EmployeeId\",\"PayLevel\",\"In\",\"Out\",\"Total\",\"BreakTypeId\") Values (?,?,?,?,?,?)");
			psmtSave.setString(1, employeeKey);
			psmtSave.setInt(2, 1);
			psmtSave.setTimestamp(3, null);
			psmtSave.setTimestamp(4, now);
			psmtSave.setInt(5, 0);
			psmtSave.setInt(6, 0);
			psmtSave.executeUpdate();
			
			saved = true;
		}
		
		if (rsGet != null) rsGet.close();
		if (psmtGet != null) psmtGet.close();
		if (psmtSave != null) psmtSave.close();
		
		return saved;
	}

    /////////////////////////////////////////////////////////////////////////////
    public java.sql.Timestamp getClockInTime(String employeeKey, int payLevel)
	throws Exception
    {
            // Returns the in time of an open card for this employee and pay level, or null when
            // there is none or no connection is available.
            java.sql.Timestamp inTime = null;

            // connections and statements
            Connection dbConnection = null;
            PreparedStatement psmtGet = null;
            ResultSet rsGet = null;

            dbConnection = getDatabaseConnection();
            if (dbConnection == null)
            {
        		return null;
            }

            // get active time card
            psmtGet = dbConnection.prepareStatement("Select * from times where employeeId = ? AND payLevel = ? AND [out] Is Null AND [in] Is Not Null");
            // Only the first matching row is used, and the query has no ORDER BY.
            psmtGet.setString(1, employeeKey);
            psmtGet.setInt(2, payLevel);
            rsGet = psmtGet.executeQuery();
            if (rsGet.next())
            {
                    // get time in
                    inTime = rsGet.getTimestamp("in");
            }

            if (rsGet != null) rsGet.close();
            if (psmtGet != null) psmtGet.close();

            return inTime;
    }

    /////////////////////////////////////////////////////////////////////////////
    public int getClockInPayLevel(String employeeKey)
    throws Exception
    {
            // Returns the pay level of an open card, or 0 when there is none or no connection is
            // available. Unlike getClockInTime it does not require in to be set; cards inserted at
            // clock-out always have out set, so they are not matched.
            int payLevel = 0;

            // connections and statements
            Connection dbConnection = null;
            PreparedStatement psmtGet = null;
            ResultSet rsGet = null;

            dbConnection = getDatabaseConnection();
            if (dbConnection == null)
            {
        		return 0;
            }

            // get active time card
            psmtGet = dbConnection.prepareStatement("Select * from times where employeeId = ? AND out Is Null");
            // Break cards are also open cards, so a break card can be the one whose pay level is
            // returned.
            psmtGet.setString(1, employeeKey);
            rsGet = psmtGet.executeQuery();
            if (rsGet.next())
            {
                    // get pay level
                    payLevel = rsGet.getInt("payLevel");
            }

            if (rsGet != null) rsGet.close();
            if (psmtGet != null) psmtGet.close();

            return payLevel;
    }

    /////////////////////////////////////////////////////////////////////////////
	public long getEmployeePayPeriodTime(String employeeKey)
	throws Exception
	{
		// Sums total, in milliseconds, over this employee's cards whose out falls within the
		// current period, both ends included, leaving out canceled cards and cards of unpaid break
		// types. Open cards have no out and are never counted.
		long payPeriodTime = 0;
		
		// connections and statements
		Connection dbConnection = null;
		PreparedStatement psmtGet = null;
		ResultSet rsGet = null;
		PreparedStatement psmtGetTimes = null;
		ResultSet rsGetTimes = null;
		
		dbConnection = getDatabaseConnection();
		if (dbConnection == null)
		{
			return 0;
		}
		// Loaded before the card query so each card's break type can be looked up in memory.
		ArrayList breaks = getBreaks();
		// get period end
        psmtGet = dbConnection.prepareStatement("Select * from TCcontrol");
        rsGet = psmtGet.executeQuery();
        java.sql.Timestamp end = null;
        int periodDuration = 0;
        if (rsGet.next())
        {
        	// Only the first TCcontrol row is read. The start calculation below needs periodEnd to
        	// be set there.
        	end = rsGet.getTimestamp("periodEnd");
        	periodDuration = rsGet.getInt("periodDuration");
        }
        // periodDuration × millisInDay is computed in long. Example: an end at noon with a
        // duration of 14 days gives a start 1,209,600,000 ms earlier, also at noon.
        long millisInDay = 24L * 60L * 60L * 1000L;
		java.sql.Timestamp start = new java.sql.Timestamp(end.getTime() - (periodDuration * millisInDay));
        // get all times in time period
		psmtGetTimes = dbConnection.prepareStatement("Select * from times WHERE employeeId = ? AND (out >= ? AND out <= ?)");
		// employeeKey must be the accountingId, which is how time cards are keyed.
		psmtGetTimes.setString(1, employeeKey);
		psmtGetTimes.setTimestamp(2, start);
		psmtGetTimes.setTimestamp(3, end);
		rsGetTimes = psmtGetTimes.executeQuery();
		while (rsGetTimes.next())
		{
			// A card with a break id that matches no Breaks row keeps isPaid true and is counted,
			// as is every card with breakTypeId 0 or NULL.
			boolean isPaid = true;
			int breakId = rsGetTimes.getInt("BreakTypeId");
			if (breakId > 0 && breaks != null && !breaks.isEmpty())
			{
				int b = 0;
				int breakArraySize = breaks.size();
				while (b < breakArraySize)
				{
					BreakInfo bI = (BreakInfo) breaks.get(b);
					if (breakId == bI.id)
					{
						isPaid = bI.isPaid;
						break;
					}
					b++;
				}
			}
			// The canceled check and the break check are both required; a paid break card that is
			// canceled is still skipped.
			boolean canceled = rsGetTimes.getBoolean("canceled");
			if (isPaid && !canceled)
				payPeriodTime += rsGetTimes.getLong("total");
		}
		if (rsGetTimes != null) rsGetTimes.close();
		
		if (rsGet != null) rsGet.close();
		if (psmtGet != null) psmtGet.close();
		if (psmtGetTimes != null) psmtGetTimes.close();
		
		return payPeriodTime;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	public String[] getPaytypes() 
	throws Exception
	{
		// With no connection or no TCcontrol row every entry stays null. Callers such as
		// getEmployees call length() on the entries, so they need the row to exist.
		String[] paytypes = new String[20];

		Statement stmtAllPayLevels = null;
		try {
			Connection dbConnection = getDatabaseConnection();
			if (dbConnection == null)
			{
				return paytypes;
			}
			stmtAllPayLevels = dbConnection.createStatement();
			// Not closed by name; closing stmtAllPayLevels in the finally block also closes the
			// ResultSet it produced, as JDBC requires.
			ResultSet rsAllPayLevels = stmtAllPayLevels.executeQuery("Select * from TCcontrol");
			if (rsAllPayLevels.next()) 
			{
				String plTemp = rsAllPayLevels.getString("payLevel1");
				// wasNull refers to the getString just before it, turning a NULL column into "".
				// An empty name is what getEmployees reads as a disabled level.
				if(rsAllPayLevels.wasNull())
				{
					plTemp = "";
				}
				paytypes[0] = plTemp;
				
				plTemp = rsAllPayLevels.getString("payLevel2");
				if(rsAllPayLevels.wasNull())
				{
					plTemp = "";
				}
				paytypes[1] = plTemp;
				
				plTemp = rsAllPayLevels.getString("payLevel3");
				if(rsAllPayLevels.wasNull())
				{
					plTemp = "";
				}
				paytypes[2] = plTemp;
				
				plTemp = rsAllPayLevels.getString("payLevel4");
				if(rsAllPayLevels.wasNull())
				{
					plTemp = "";
				}
				paytypes[3] = plTemp;
				
				plTemp = rsAllPayLevels.getString("payLevel5");
				if(rsAllPayLevels.wasNull())
				{
					plTemp = "";
				}
				paytypes[4] = plTemp;
				
				plTemp = rsAllPayLevels.getString("payLevel6");
				if(rsAllPayLevels.wasNull())
				{
					plTemp = "";
				}
				paytypes[5] = plTemp;
				
				plTemp = rsAllPayLevels.getString("payLevel7");			
				if(rsAllPayLevels.wasNull())
				{
					plTemp = "";
				}
				paytypes[6] = plTemp;
				
				plTemp = rsAllPayLevels.getString("payLevel8");
				if(rsAllPayLevels.wasNull())
				{
					plTemp = "";
				}
				paytypes[7] = plTemp;
				
				plTemp = rsAllPayLevels.getString("payLevel9");
				if(rsAllPayLevels.wasNull())
				{
					plTemp = "";
				}
				paytypes[8] = plTemp;
				
				plTemp = rsAllPayLevels.getString("payLevel10");		
				if(rsAllPayLevels.wasNull())
				{
					plTemp = "";
				}
				paytypes[9] = plTemp;
				
				plTemp = rsAllPayLevels.getString("payLevel11");
				if(rsAllPayLevels.wasNull())
				{
					plTemp = "";
				}
				paytypes[10] = plTemp;
				
				plTemp = rsAllPayLevels.getString("payLevel12");
				if(rsAllPayLevels.wasNull())
				{
					plTemp = "";
				}
				paytypes[11] = plTemp;
				
				plTemp = rsAllPayLevels.getString("payLevel13");
				if(rsAllPayLevels.wasNull())
				{
					plTemp = "";
				}
				paytypes[12] = plTemp;
				
				plTemp = rsAllPayLevels.getString("payLevel14");			
				if(rsAllPayLevels.wasNull())
				{
					plTemp = "";
				}
				paytypes[13] = plTemp;
				
				plTemp = rsAllPayLevels.getString("payLevel15");
				if(rsAllPayLevels.wasNull())
				{
					plTemp = "";
				}
				paytypes[14] = plTemp;
				
				plTemp = rsAllPayLevels.getString("payLevel16");
				if(rsAllPayLevels.wasNull())
				{
					plTemp = "";
				}
				paytypes[15] = plTemp;
				
				plTemp = rsAllPayLevels.getString("payLevel17");
				if(rsAllPayLevels.wasNull())
				{
					plTemp = "";
				}
				paytypes[16] = plTemp;
				
				plTemp = rsAllPayLevels.getString("payLevel18");
				if(rsAllPayLevels.wasNull())
				{
					plTemp = "";
				}
				paytypes[17] = plTemp;
				
				plTemp = rsAllPayLevels.getString("payLevel19");
				if(rsAllPayLevels.wasNull())
				{
					plTemp = "";
				}
				paytypes[18] = plTemp;
				
				plTemp = rsAllPayLevels.getString("payLevel20");
				if(rsAllPayLevels.wasNull())
				{
					plTemp = "";
				}
				paytypes[19] = plTemp;
			}
		}
		catch (Exception e) 
		{
			throw e;
		}
		finally
		{
			if (stmtAllPayLevels != null)
				stmtAllPayLevels.close();
		}
		return paytypes;
	}

	///////////////////////////////////////////////////////////////////////////////
	public void removeEmployee(String employeeId)
	throws Exception
	{
		// Removes the employee's time cards, then any employee row whose accountingId or whose id
		// equals the argument. Cards are keyed by accountingId, so that is the value to pass.
		Connection dbConnection = null;
		PreparedStatement psmtEmployeeRemove = null;
		PreparedStatement psmtTimesRemove = null;
		
		try 
		{
			dbConnection = getDatabaseConnection();
			if (dbConnection == null)
			{
				return;
			}
			
			// Cards go first; the order does not matter to the database, since no foreign key ties
			// the two tables together here.
			psmtTimesRemove = dbConnection.prepareStatement("Delete from times where employeeId = ?");
			psmtTimesRemove.setString(1, employeeId);
			psmtTimesRemove.executeUpdate();
			
			// Matching on both columns removes the row whichever identifier was passed, and
			// removes two different rows if one has the value as accountingId and the other as id.
			psmtEmployeeRemove = dbConnection.prepareStatement("Delete from employees where accountingId = ?");
			psmtEmployeeRemove.setString(1, employeeId);
			psmtEmployeeRemove.executeUpdate();
			
			psmtEmployeeRemove = dbConnection.prepareStatement("Delete from employees where id = ?");
			psmtEmployeeRemove.setString(1, employeeId);
			psmtEmployeeRemove.executeUpdate();
		}
		catch (Exception e) 
		{
			throw e;
		}
		finally
		{
			if(psmtEmployeeRemove != null)
			{
				psmtEmployeeRemove.close();
			}
			if(psmtTimesRemove != null)
			{
				psmtTimesRemove.close();
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////
	public POSDataContainer getTimesExports()
	throws Exception
	{
		// Returns the distinct export stamps after a cutoff, newest first, or null when no
		// connection is available.
		POSDataContainer exports = new POSDataContainer();
		
		// The three set calls move the current date to a fixed calendar day but keep the current
		// time of day, so the cutoff shifts by the hour of the call.
		java.util.GregorianCalendar publishDate = new java.util.GregorianCalendar();
		publishDate.set(java.util.GregorianCalendar.MONTH, 0);
		publishDate.set(java.util.GregorianCalendar.DATE, 1);
		publishDate.set(java.util.GregorianCalendar.YEAR, 2000);
		long cutOffMillis = publishDate.getTime().getTime();
		
		Connection dbConnection = null;
		
		Statement exportsStatement = null;
		ResultSet exportsResult = null;
		
		try 
		{
			dbConnection = getDatabaseConnection();
			if (dbConnection == null)
			{
				return null;
			}
			
			exportsStatement = dbConnection.createStatement();
			exportsResult = exportsStatement.executeQuery("Select DISTINCT sent from times order by sent DESC ");
			while( exportsResult.next())
			{
				Timestamp sent = exportsResult.getTimestamp("sent");
				// NULL stamps and stamps at or before the cutoff are dropped.
				if (sent != null && sent.getTime() > cutOffMillis)
				{
					exports.add(sent);
				}
			}
		}
		catch (Exception e) 
		{
			throw e;
		}
		finally
		{
			if (exportsResult != null)
			{
				exportsResult.close();
			}
			if (exportsStatement != null)
			{
				exportsStatement.close();
			}
		}
		
		return exports;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	public ArrayList getEmployees() 
	throws Exception
	{
		// Returns every employee ordered by name, with enabled pay level names, manager, class and
		// overtime flags, and currentHours from getEmployeePayPeriodTime. It runs three more
		// queries per employee, so the cost grows with the size of the staff list.
		ArrayList employees = new ArrayList();
		
		// connections and statements
		Connection dbConnection = null;
		Statement stmtEmployees = null;
		ResultSet rs = null;
		
		try 
		{
			dbConnection = getDatabaseConnection();
			if (dbConnection == null)
			{
				return employees;
			}
			
			stmtEmployees = dbConnection.createStatement();
			rs = stmtEmployees.executeQuery("Select * from employees order by name");
			
			// Read once before the loop and shared by every row. It needs the TCcontrol row to
			// exist, because the checks below call length() on each entry.
			String[] allPayLevelNames = getPaytypes();
			
			while (rs.next()) 
			{
				String id = rs.getString("Id");
				String accountingId = rs.getString("AccountingId");
				String name = rs.getString("Name");
				
				boolean payLevelActive1 = rs.getBoolean("PayLevel1");
				boolean payLevelActive2 = rs.getBoolean("PayLevel2");
				boolean payLevelActive3 = rs.getBoolean("PayLevel3");
				boolean payLevelActive4 = rs.getBoolean("PayLevel4");
				boolean payLevelActive5 = rs.getBoolean("PayLevel5");
				boolean payLevelActive6 = rs.getBoolean("PayLevel6");
				boolean payLevelActive7 = rs.getBoolean("PayLevel7");
				boolean payLevelActive8 = rs.getBoolean("PayLevel8");
				boolean payLevelActive9 = rs.getBoolean("PayLevel9");
				boolean payLevelActive10 = rs.getBoolean("PayLevel10");
				boolean payLevelActive11 = rs.getBoolean("PayLevel11");
				boolean payLevelActive12 = rs.getBoolean("PayLevel12");
				boolean payLevelActive13 = rs.getBoolean("PayLevel13");
				boolean payLevelActive14 = rs.getBoolean("PayLevel14");
				boolean payLevelActive15 = rs.getBoolean("PayLevel15");
				boolean payLevelActive16 = rs.getBoolean("PayLevel16");
				boolean payLevelActive17 = rs.getBoolean("PayLevel17");
				boolean payLevelActive18 = rs.getBoolean("PayLevel18");
				boolean payLevelActive19 = rs.getBoolean("PayLevel19");
				boolean payLevelActive20 = rs.getBoolean("PayLevel20");
				
				// A level is active only if its flag is set and its name is non-empty. For example
				// PayLevel2 set while payTypes[1] is "" gives false, so employee.payLevel2 stays
				// at the Employee default.
				payLevelActive1 = payLevelActive1 && (allPayLevelNames[0]).length() > 0;
				payLevelActive2 = payLevelActive2 && (allPayLevelNames[1]).length() > 0;
				payLevelActive3 = payLevelActive3 && (allPayLevelNames[2]).length() > 0;
				payLevelActive4 = payLevelActive4 && (allPayLevelNames[3]).length() > 0;
				payLevelActive5 = payLevelActive5 && (allPayLevelNames[4]).length() > 0;
				payLevelActive6 = payLevelActive6 && (allPayLevelNames[5]).length() > 0;
				payLevelActive7 = payLevelActive7 && (allPayLevelNames[6]).length() > 0;
				payLevelActive8 = payLevelActive8 && (allPayLevelNames[7]).length() > 0;
				payLevelActive9 = payLevelActive9 && (allPayLevelNames[8]).length() > 0;
				payLevelActive10 = payLevelActive10 && (allPayLevelNames[9]).length() > 0;
				payLevelActive11 = payLevelActive11 && (allPayLevelNames[10]).length() > 0;
				payLevelActive12 = payLevelActive12 && (allPayLevelNames[11]).length() > 0;
				payLevelActive13 = payLevelActive13 && (allPayLevelNames[12]).length() > 0;
				payLevelActive14 = payLevelActive14 && (allPayLevelNames[13]).length() > 0;
				payLevelActive15 = payLevelActive15 && (allPayLevelNames[14]).length() > 0;
				payLevelActive16 = payLevelActive16 && (allPayLevelNames[15]).length() > 0;
				payLevelActive17 = payLevelActive17 && (allPayLevelNames[16]).length() > 0;
				payLevelActive18 = payLevelActive18 && (allPayLevelNames[17]).length() > 0;
				payLevelActive19 = payLevelActive19 && (allPayLevelNames[18]).length() > 0;
				payLevelActive20 = payLevelActive20 && (allPayLevelNames[19]).length() > 0;
				
				boolean manager = rs.getBoolean("Manager");
				
				String employeeClass = "";
				employeeClass = rs.getString("EmployeeClass");
				
				boolean overtimeOver8 = rs.getBoolean("overtimeOver8");
				
				// Unlike getEmployeeInfo, this builds the employee field by field and does set id.
				Employee employee = new Employee();
				employee.id = id;
				employee.accountingId = accountingId;
				employee.name = name;
				employee.manager = manager;
				employee.employeeClass = employeeClass;
				employee.overtimeOver8 = overtimeOver8;
				
				if (payLevelActive1)
				{
					employee.payLevel1 = allPayLevelNames[0];
				}
				if (payLevelActive2)
				{
					employee.payLevel2 = allPayLevelNames[1];
				}
				if (payLevelActive3)
				{
					employee.payLevel3 = allPayLevelNames[2];
				}
				if (payLevelActive4)
				{
					employee.payLevel4 = allPayLevelNames[3];
				}
				if (payLevelActive5)
				{
					employee.payLevel5 = allPayLevelNames[4];
				}
				if (payLevelActive6)
				{
					employee.payLevel6 = allPayLevelNames[5];
				}
				if (payLevelActive7)
				{
					employee.payLevel7 = allPayLevelNames[6];
				}
				if (payLevelActive8)
				{
					employee.payLevel8 = allPayLevelNames[7];
				}
				if (payLevelActive9)
				{
					employee.payLevel9 = allPayLevelNames[8];
				}
				if (payLevelActive10)
				{
					employee.payLevel10 = allPayLevelNames[9];
				}
				if (payLevelActive11)
				{
					employee.payLevel11 = allPayLevelNames[10];
				}
				if (payLevelActive12)
				{
					employee.payLevel12 = allPayLevelNames[11];
				}
				if (payLevelActive13)
				{
					employee.payLevel13 = allPayLevelNames[12];
				}
				if (payLevelActive14)
				{
					employee.payLevel14 = allPayLevelNames[13];
				}
				if (payLevelActive15)
				{
					employee.payLevel15 = allPayLevelNames[14];
				}
				if (payLevelActive16)
				{
					employee.payLevel16 = allPayLevelNames[15];
				}
				if (payLevelActive17)
				{
					employee.payLevel17 = allPayLevelNames[16];
				}
				if (payLevelActive18)
				{
					employee.payLevel18 = allPayLevelNames[17];
				}
				if (payLevelActive19)
				{
					employee.payLevel19 = allPayLevelNames[18];
				}
				if (payLevelActive20)
				{
					employee.payLevel20 = allPayLevelNames[19];
				}
				
				// Hours are keyed by accountingId, the same key the time cards use.
				employee.currentHours = getEmployeePayPeriodTime(employee.accountingId);
				
				employees.add(employee);
			} 
		}
		finally
		{
			if (rs != null) rs.close();
			if (stmtEmployees != null) stmtEmployees.close();
		}
		return employees;
	}
	
	public CompanyInfo getCompanyInformation()
	throws Exception
	{
        // Returns null when no connection is available or TCcontrol has no row; only the first row
        // is read.
        Connection dbConnection = null;
        Statement stmt = null;
        ResultSet rs = null;
        CompanyInfo info = null;

        try
        {
                dbConnection = getDatabaseConnection();
                if (dbConnection == null)
                {
                        return null;
                }

                stmt = dbConnection.createStatement();
                rs = stmt.executeQuery("SELECT * FROM TCcontrol");
                if (rs.next())
                {
                    info = new CompanyInfo();
                    info.serialNumber = rs.getString("serialNumber");
                    info.companyName = rs.getString("companyName");
                    info.companyAddress1 = rs.getString("companyAddress1");
                    info.companyAddress2 = rs.getString("companyAddress2");
                    info.companyCity = rs.getString("companyCity");
                    info.companyState = rs.getString("companyState");
                    info.companyZip = rs.getString("companyZip");
                    info.companyPhone = rs.getString("companyPhone");
                    info.companyEmail = rs.getString("companyEmail");
                    info.registrationKey = rs.getString("registration");
                    info.siteName = rs.getString("siteName");
                }
        }
        finally
        {
        	if (rs != null) rs.close();
			if (stmt != null) stmt.close();
        }
        return info;
	}
	
	public void saveCompanyInformation(CompanyInfo info)
	throws Exception
	{
        // The UPDATE has no WHERE clause, so every TCcontrol row gets these values. With no row
        // present, nothing is saved and no error is raised.
        Connection dbConnection = null;
        PreparedStatement psmtSave = null;

        try
        {
                dbConnection = getDatabaseConnection();
                if (dbConnection == null)
                {
                        return;
                }

                psmtSave = dbConnection.prepareStatement("UPDATE TCcontrol set serialNumber = ?, companyName = ?, companyAddress1 = ?, companyAddress2 = ?, companyCity = ?, companyState = ?, companyZip = ?, companyPhone = ?, companyEmail = ?, registration = ?, sitename = ?");
                psmtSave.setString(1, info.serialNumber);
                psmtSave.setString(2, info.companyName);
                psmtSave.setString(3, info.companyAddress1);
                psmtSave.setString(4, info.companyAddress2);
                psmtSave.setString(5, info.companyCity);
                psmtSave.setString(6, info.companyState);
                psmtSave.setString(7, info.companyZip);
                psmtSave.setString(8, info.companyPhone);
                psmtSave.setString(9, info.companyEmail);
                psmtSave.setString(10, info.registrationKey);
                psmtSave.setString(11, info.siteName);
                
                psmtSave.executeUpdate();
        }
        finally
        {
                if (psmtSave != null) psmtSave.close();
        }

	}
	
	///////////////////////////////////////////////////////////////////////////////
	public String getSiteName()
	throws Exception
	{
        // NULL site names and a missing row both give "".
        Connection dbConnection = null;
        Statement stmt = null;
        ResultSet rs = null;
        String siteName = "";

        try
        {
                dbConnection = getDatabaseConnection();
                if (dbConnection == null)
                {
                        return "";
                }

                stmt = dbConnection.createStatement();
                rs = stmt.executeQuery("SELECT * FROM TCcontrol");
                if (rs.next())
                {
                	String tempSiteName = rs.getString("SiteName");
                	if (!rs.wasNull())
                		siteName = tempSiteName;
                }
        }
        finally
        {
        	if (rs != null) rs.close();
			if (stmt != null) stmt.close();
        }
        return siteName;
	}
	
	public void advancePeriodEnd() 
	throws Exception
	{
        // Moves periodEnd forward by one period and writes it back. Nothing changes when periodEnd
        // is NULL or the duration is 0 or less.
        Connection dbConnection = null;
        Statement stmt = null;
        ResultSet rs = null;
        PreparedStatement update = null;

        try
        {
                dbConnection = getDatabaseConnection();
                if (dbConnection == null)
                {
                        return;
                }

                stmt = dbConnection.createStatement();
                rs = stmt.executeQuery("SELECT PeriodEnd, PeriodDuration  FROM TCcontrol");
                
                java.sql.Timestamp end = null;
                long periodDuration = 0;
                
                if (rs.next())
                {
                	end = rs.getTimestamp("PeriodEnd");
                	periodDuration = rs.getInt("PeriodDuration");
                }
                if (end != null && periodDuration > 0)
                {
                	// 86,400,000 fits in an int; multiplying by the long periodDuration gives a
                	// long. Example: a duration of 14 adds 1,209,600,000 ms.
                	long milisInDay = 24 * 60 * 60 * 1000;
                	// end is changed in place before it is bound, so the stored value is the old
                	// end plus one period.
                	end.setTime(end.getTime() + (milisInDay * periodDuration));
	                update = dbConnection.prepareStatement("UPDATE TCcontrol SET periodEnd = ?");
	                update.setTimestamp(1, end);
	                update.executeUpdate();
                }
        }
        finally
        {
        	if (rs != null) rs.close();
        	if (stmt != null) stmt.close();
			if (update != null) update.close();
        }
		
	}
	
	/////////////////////////////////////////////////////////////////////////////
	public PayPeriodInfo getPayPeriodInfo()
	throws Exception
	{
        // getInt and getDouble give 0 for NULL columns, so an unset duration or hoursBeforeOT
        // reads as 0. Returns null when no connection is available or there is no row.
        Connection dbConnection = null;
        Statement stmt = null;
        ResultSet rs = null;
        PayPeriodInfo info = null;

        try
        {
                dbConnection = getDatabaseConnection();
                if (dbConnection == null)
                {
                        return null;
                }

                stmt = dbConnection.createStatement();
                rs = stmt.executeQuery("SELECT * FROM TCcontrol");
                if (rs.next())
                {
                    info = new PayPeriodInfo();
                    info.periodEnd = rs.getTimestamp("PeriodEnd");
                    info.periodDuration = rs.getInt("PeriodDuration");
                    info.weekStartDay = rs.getString("WeekStartDay");
                    info.weekEndDay = rs.getString("WeekEndDay");
                    info.hoursBeforeOT = rs.getDouble("hoursBeforeOT");
                }
        }
        finally
        {
        	if (rs != null) rs.close();
			if (stmt != null) stmt.close();
        }
        return info;	
	}
	
	public void savePayTypes(String[] payTypes)
	throws Exception
	{
        // payTypes must hold at least 20 entries, or binding index 19 throws. Null entries are
        // stored as NULL, which getPaytypes then returns as "".
        Connection dbConnection = null;
        PreparedStatement psmtSave = null;

        try
        {
                dbConnection = getDatabaseConnection();
                if (dbConnection == null)
                {
                        return;
                }

                psmtSave = dbConnection.prepareStatement("Update TCcontrol set paylevel1 = ?, paylevel2 = ?, paylevel3 = ?, paylevel4 = ?, paylevel5 = ?, paylevel6 = ?, paylevel7 = ?, paylevel8 = ?, paylevel9 = ?, paylevel10 = ?,paylevel11 = ?, paylevel12 = ?, paylevel13 = ?, paylevel14 = ?, paylevel15 = ?, paylevel16 = ?, paylevel17 = ?, paylevel18 = ?, paylevel19 = ?, paylevel20 = ?");
                psmtSave.setString(1, payTypes[0]);
                psmtSave.setString(2, payTypes[1]);
                psmtSave.setString(3, payTypes[2]);
                psmtSave.setString(4, payTypes[3]);
                psmtSave.setString(5, payTypes[4]);
                psmtSave.setString(6, payTypes[5]);
                psmtSave.setString(7, payTypes[6]);
                psmtSave.setString(8, payTypes[7]);
                psmtSave.setString(9, payTypes[8]);
                psmtSave.setString(10, payTypes[9]);
                psmtSave.setString(11, payTypes[10]);
                psmtSave.setString(12, payTypes[11]);
                psmtSave.setString(13, payTypes[12]);
                psmtSave.setString(14, payTypes[13]);
                psmtSave.setString(15, payTypes[14]);
                psmtSave.setString(16, payTypes[15]);
                psmtSave.setString(17, payTypes[16]);
                psmtSave.setString(18, payTypes[17]);
                psmtSave.setString(19, payTypes[18]);
                psmtSave.setString(20, payTypes[19]);
                
                psmtSave.executeUpdate();
        }
        finally
        {
                if (psmtSave != null) psmtSave.close();
        }
	}
	
	public void savePayPeriod(PayPeriodInfo info)
	throws Exception
	{
        // Overwrites all five period fields of every TCcontrol row at once. A null periodEnd in
        // info clears the stored end, and advancePeriodEnd then does nothing.
        Connection dbConnection = null;
        PreparedStatement psmtSave = null;

        try
        {
                dbConnection = getDatabaseConnection();
                if (dbConnection == null)
                {
                        return;
                }

                psmtSave = dbConnection.prepareStatement("Update TCcontrol set periodEnd = ?, periodDuration = ?, weekStartDay = ?, weekEndDay = ?, hoursBeforeOT = ?");
                psmtSave.setTimestamp(1, info.periodEnd);
                psmtSave.setInt(2, info.periodDuration);
                psmtSave.setString(3, info.weekStartDay);
                psmtSave.setString(4, info.weekEndDay);
                psmtSave.setDouble(5, info.hoursBeforeOT);

                psmtSave.executeUpdate();
        }
        finally
        {
                if (psmtSave != null) psmtSave.close();
        }
	}
	
	/////////////////////////////////////////////////////////////////////////////
	public void removeEmployeeData() 
	throws Exception
	{
		// Deletes every employee row but leaves the times table as it is.
		Statement stmt = null;

		try {
		Connection dbConnection = getDatabaseConnection();
		if (dbConnection == null) {
		return;
		}
		stmt = dbConnection.createStatement();
		stmt.executeUpdate("DELETE from employees");
		}
		finally {
		// clean up
		if (stmt != null) stmt.close();
		
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////
	public void removeTimesData() 
	throws Exception
	{
		// Deletes every time card but keeps the employees.
		Statement stmt = null;

		try {
		Connection dbConnection = getDatabaseConnection();
		if (dbConnection == null) {
		return;
		}
		stmt = dbConnection.createStatement();
		stmt.executeUpdate("DELETE from times");
		}
		finally {
		// clean up
		if (stmt != null) stmt.close();

		}
	}
	
	/////////////////////////////////////////////////////////////////////////////
	public void updateEmployee(Employee employee)
	throws Exception
	{
		// Inserts or updates one employee, then saves each of its time details. Unlike most
		// methods it does not check for a null connection, so it needs getDatabaseConnection to
		// succeed. Every payLevel field must be non-null: a non-empty name stores the level as
		// enabled.
		Connection dbConnection = getDatabaseConnection();
		PreparedStatement psmtSave = null;
		PreparedStatement psmtUpdateTime = null;
		PreparedStatement psmtUpdateEmployee = null;
		PreparedStatement psmtCurrent = null;
		ResultSet currentList = null;
		
		try 
		{		
			psmtSave = dbConnection.prepareStatement("INSERT INTO EMPLOYEES (\"Id\",\"AccountingId\",\"Name\",\"PayLevel1\",\"PayLevel2\",\"PayLevel3\",\"PayLevel4\",\"PayLevel5\",\"PayLevel6\",\"PayLevel7\",\"PayLevel8\",\"PayLevel9\",\"PayLevel10\",\"PayLevel11\",\"PayLevel12\",\"PayLevel13\",\"PayLevel14\",\"PayLevel15\",\"PayLevel16\",\"PayLevel17\",\"PayLevel18\",\"PayLevel19\",\"PayLevel20\",\"Manager\",\"EmployeeClass\",\"OvertimeOver8\") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
						
			psmtUpdateEmployee = dbConnection.prepareStatement("UPDATE EMPLOYEES SET [Name] = ?,[PayLevel1] = ?,[PayLevel2] = ?,[PayLevel3] = ?,[PayLevel4] = ?,[PayLevel5] = ?,[PayLevel6] = ?,[PayLevel7] = ?,[PayLevel8] = ?,[PayLevel9] = ?,[PayLevel10] = ?,[PayLevel11] = ?,[PayLevel12] = ?,[PayLevel13] = ?,[PayLevel14] = ?,[PayLevel15] = ?,[PayLevel16] = ?,[PayLevel17] = ?,[PayLevel18] = ?,[PayLevel19] = ?,[PayLevel20] = ?,[Manager] = ?,[EmployeeClass] = ?,[AccountingId] = ?,[OvertimeOver8] = ? WHERE [Id] = ?");
						
			psmtUpdateTime = dbConnection.prepareStatement("UPDATE TIMES SET [employeeId] = ? WHERE [employeeId] = ?");
			
			psmtCurrent = dbConnection.prepareStatement("SELECT * from EMPLOYEES WHERE [AccountingId] = ? or [Id] = ?");
			
			String empId = employee.id;
			String AcctId = employee.accountingId;
			// A blank accountingId falls back to id. For example id "17" with accountingId "  " is
			// stored and matched as "17".
			if (AcctId.trim().length() == 0)
			{
				AcctId = empId;
			}
			String empClass = employee.employeeClass;
			
			psmtCurrent.clearParameters();
			psmtCurrent.setString(1, AcctId);
			psmtCurrent.setString(2, empId);
			currentList = psmtCurrent.executeQuery();
			// Only the first match is used. If one row matches by accountingId and another by id,
			// only the first returned is updated.
			if (currentList.next())
			{
				// pKey is the matched row's id, so the UPDATE touches that row even when
				// employee.id differs from it.
				String pKey = currentList.getString("Id");
				String empId_OLD = currentList.getString("AccountingId");
				psmtUpdateEmployee.setString(1, employee.name);
				psmtUpdateEmployee.setBoolean(2, !employee.payLevel1.isEmpty());
				psmtUpdateEmployee.setBoolean(3, !employee.payLevel2.isEmpty());
				psmtUpdateEmployee.setBoolean(4, !employee.payLevel3.isEmpty());
				psmtUpdateEmployee.setBoolean(5, !employee.payLevel4.isEmpty());
				psmtUpdateEmployee.setBoolean(6, !employee.payLevel5.isEmpty());
				psmtUpdateEmployee.setBoolean(7, !employee.payLevel6.isEmpty());
				psmtUpdateEmployee.setBoolean(8, !employee.payLevel7.isEmpty());
				psmtUpdateEmployee.setBoolean(9, !employee.payLevel8.isEmpty());
				psmtUpdateEmployee.setBoolean(10, !employee.payLevel9.isEmpty());
				psmtUpdateEmployee.setBoolean(11, !employee.payLevel10.isEmpty());
				psmtUpdateEmployee.setBoolean(12, !employee.payLevel11.isEmpty());
				psmtUpdateEmployee.setBoolean(13, !employee.payLevel12.isEmpty());
				psmtUpdateEmployee.setBoolean(14, !employee.payLevel13.isEmpty());
				psmtUpdateEmployee.setBoolean(15, !employee.payLevel14.isEmpty());
				psmtUpdateEmployee.setBoolean(16, !employee.payLevel15.isEmpty());
				psmtUpdateEmployee.setBoolean(17, !employee.payLevel16.isEmpty());
				psmtUpdateEmployee.setBoolean(18, !employee.payLevel17.isEmpty());
				psmtUpdateEmployee.setBoolean(19, !employee.payLevel18.isEmpty());
				psmtUpdateEmployee.setBoolean(20, !employee.payLevel19.isEmpty());
				psmtUpdateEmployee.setBoolean(21, !employee.payLevel20.isEmpty());
				psmtUpdateEmployee.setBoolean(22, employee.manager);
				psmtUpdateEmployee.setString(23, empClass);
				// accountingId is overwritten as well, which is why the time cards are re-keyed
				// next.
				psmtUpdateEmployee.setString(24, AcctId);
				psmtUpdateEmployee.setBoolean(25, employee.overtimeOver8);
				psmtUpdateEmployee.setString(26, pKey);
				psmtUpdateEmployee.executeUpdate();
				
				// Moves the employee's cards from the stored accountingId to the new one. When the
				// value is unchanged the update rewrites the same value.
				psmtUpdateTime.setString(1, AcctId);
				psmtUpdateTime.setString(2, empId_OLD);
				psmtUpdateTime.executeUpdate();
			}
			else
			{
				// AcctId is worked out again here exactly as at the top, giving the same value.
				psmtSave.clearParameters();
				empId = employee.id;
				psmtSave.setString(1, empId);
				
				AcctId = employee.accountingId;
				if (AcctId.trim().length() == 0)
				{
					AcctId = empId;
				}
				psmtSave.setString(2, AcctId);
				psmtSave.setString(3, employee.name);
				psmtSave.setBoolean(4, !employee.payLevel1.isEmpty());
				psmtSave.setBoolean(5, !employee.payLevel2.isEmpty());
				psmtSave.setBoolean(6, !employee.payLevel3.isEmpty());
				psmtSave.setBoolean(7, !employee.payLevel4.isEmpty());
				psmtSave.setBoolean(8, !employee.payLevel5.isEmpty());
				psmtSave.setBoolean(9, !employee.payLevel6.isEmpty());
				psmtSave.setBoolean(10, !employee.payLevel7.isEmpty());
				psmtSave.setBoolean(11, !employee.payLevel8.isEmpty());
				psmtSave.setBoolean(12, !employee.payLevel9.isEmpty());
				psmtSave.setBoolean(13, !employee.payLevel10.isEmpty());
				psmtSave.setBoolean(14, !employee.payLevel11.isEmpty());
				psmtSave.setBoolean(15, !employee.payLevel12.isEmpty());
				psmtSave.setBoolean(16, !employee.payLevel13.isEmpty());
				psmtSave.setBoolean(17, !employee.payLevel14.isEmpty());
				psmtSave.setBoolean(18, !employee.payLevel15.isEmpty());
				psmtSave.setBoolean(19, !employee.payLevel16.isEmpty());
				psmtSave.setBoolean(20, !employee.payLevel17.isEmpty());
				psmtSave.setBoolean(21, !employee.payLevel18.isEmpty());
				psmtSave.setBoolean(22, !employee.payLevel19.isEmpty());
				psmtSave.setBoolean(23, !employee.payLevel20.isEmpty());
				psmtSave.setBoolean(24, employee.manager);
				psmtSave.setString(25, empClass);
				psmtSave.setBoolean(26, employee.overtimeOver8);
				
				psmtSave.executeUpdate();
			}
			
			// Cards are saved under AcctId after the employee row exists. Each TimeDetail with id
			// 0 is inserted and any other id updates that card.
			if (employee.times != null)
			{
				int l = 0;
				int s = employee.times.size();
				while (l < s)
				{
					TimeDetail td = (TimeDetail) employee.times.get(l);
					updateEmployeeTime(AcctId, td);
					l++;
				}
			}
		} // end of try block
		
		catch (SQLException sqle) 
		{
			throw sqle;
		}
		
		finally
		{
			if (currentList != null)
			{
				currentList.close();
			}
			if (psmtCurrent != null)
			{
				psmtCurrent.close();
			}
			if (psmtSave != null)
			{
				psmtSave.close();
			}
			if (psmtUpdateTime != null)
			{
				psmtUpdateTime.close();
			}
			if (psmtUpdateEmployee != null)
			{
				psmtUpdateEmployee.close();
			}
		} // end of finally
	}
	
	/////////////////////////////////////////////////////////////////////////////
	public void updateEmployees(ArrayList employeeList, boolean updateAll)
	throws Exception
	{
		// The batch form of updateEmployee: statements are prepared once and reused for every
		// employee. No null-connection check is made, and time details are not saved here.
		Connection dbConnection = getDatabaseConnection();
		PreparedStatement psmtSave = dbConnection.prepareStatement("INSERT INTO EMPLOYEES (\"Id\",\"AccountingId\",\"Name\",\"PayLevel1\",\"PayLevel2\",\"PayLevel3\",\"PayLevel4\",\"PayLevel5\",\"PayLevel6\",\"PayLevel7\",\"PayLevel8\",\"PayLevel9\",\"PayLevel10\",\"PayLevel11\",\"PayLevel12\",\"PayLevel13\",\"PayLevel14\",\"PayLevel15\",\"PayLevel16\",\"PayLevel17\",\"PayLevel18\",\"PayLevel19\",\"PayLevel20\",\"Manager\",\"EmployeeClass\",\"OvertimeOver8\") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		PreparedStatement psmtUpdate = dbConnection.prepareStatement("UPDATE EMPLOYEES SET [Name] = ?,[PayLevel1] = ?,[PayLevel2] = ?,[PayLevel3] = ?,[PayLevel4] = ?,[PayLevel5] = ?,[PayLevel6] = ?,[PayLevel7] = ?,[PayLevel8] = ?,[PayLevel9] = ?,[PayLevel10] = ?,[PayLevel11] = ?,[PayLevel12] = ?,[PayLevel13] = ?,[PayLevel14] = ?,[PayLevel15] = ?,[PayLevel16] = ?,[PayLevel17] = ?,[PayLevel18] = ?,[PayLevel19] = ?,[PayLevel20] = ?,[Manager] = ?,[EmployeeClass] = ?,[AccountingId] = ?,[OvertimeOver8] = ? WHERE [Id] = ?");
		PreparedStatement psmtUpdate2 = dbConnection.prepareStatement("UPDATE EMPLOYEES SET [Name] = ?,[Manager] = ?,[EmployeeClass] = ?,[AccountingId] = ?,[OvertimeOver8] = ? WHERE [Id] = ?");
		PreparedStatement psmtUpdateTime = dbConnection.prepareStatement("UPDATE TIMES SET [employeeId] = ? WHERE [employeeId] = ?");
		PreparedStatement psmtCurrent = dbConnection.prepareStatement("SELECT * from EMPLOYEES WHERE [AccountingId] = ? or [Id] = ?");
		ResultSet currentList = null;
		try
		{
			int i = 0;
			int s = employeeList.size();
			while (i < s)
			{
				Employee employee = (Employee) employeeList.get(i);
				String empId = employee.id;
				String AcctId = employee.accountingId;
				if (AcctId.trim().length() == 0)
				{
					AcctId = empId;
				}
				String empClass = employee.employeeClass;
				
				psmtCurrent.clearParameters();
				psmtCurrent.setString(1, AcctId);
				psmtCurrent.setString(2, empId);
				currentList = psmtCurrent.executeQuery();
				if (currentList.next())
				{
					String pKey = currentList.getString("Id");
					String empId_OLD = currentList.getString("AccountingId");
					// With updateAll false an existing employee keeps its stored pay-level flags,
					// and only name, manager, class, accountingId and overtime change. New
					// employees always get every field.
					if (updateAll)
					{
						psmtUpdate.setString(1, employee.name);
						psmtUpdate.setBoolean(2, !employee.payLevel1.isEmpty());
						psmtUpdate.setBoolean(3, !employee.payLevel2.isEmpty());
						psmtUpdate.setBoolean(4, !employee.payLevel3.isEmpty());
						psmtUpdate.setBoolean(5, !employee.payLevel4.isEmpty());
						psmtUpdate.setBoolean(6, !employee.payLevel5.isEmpty());
						psmtUpdate.setBoolean(7, !employee.payLevel6.isEmpty());
						psmtUpdate.setBoolean(8, !employee.payLevel7.isEmpty());
						psmtUpdate.setBoolean(9, !employee.payLevel8.isEmpty());
						psmtUpdate.setBoolean(10, !employee.payLevel9.isEmpty());
						psmtUpdate.setBoolean(11, !employee.payLevel10.isEmpty());
						psmtUpdate.setBoolean(12, !employee.payLevel11.isEmpty());
						psmtUpdate.setBoolean(13, !employee.payLevel12.isEmpty());
						psmtUpdate.setBoolean(14, !employee.payLevel13.isEmpty());
						psmtUpdate.setBoolean(15, !employee.payLevel14.isEmpty());
						psmtUpdate.setBoolean(16, !employee.payLevel15.isEmpty());
						psmtUpdate.setBoolean(17, !employee.payLevel16.isEmpty());
						psmtUpdate.setBoolean(18, !employee.payLevel17.isEmpty());
						psmtUpdate.setBoolean(19, !employee.payLevel18.isEmpty());
						psmtUpdate.setBoolean(20, !employee.payLevel19.isEmpty());
						psmtUpdate.setBoolean(21, !employee.payLevel20.isEmpty());
						psmtUpdate.setBoolean(22, employee.manager);
						psmtUpdate.setString(23, empClass);
						psmtUpdate.setString(24, AcctId);
						psmtUpdate.setBoolean(25, employee.overtimeOver8);
						psmtUpdate.setString(26, pKey);
						psmtUpdate.executeUpdate();
					}
					else
					{
						psmtUpdate2.setString(1, employee.name);
						psmtUpdate2.setBoolean(2, employee.manager);
						psmtUpdate2.setString(3, empClass);
						psmtUpdate2.setString(4, AcctId);
						psmtUpdate2.setBoolean(5, employee.overtimeOver8);
						psmtUpdate2.setString(6, pKey);
						psmtUpdate2.executeUpdate();
					}
					
					// Re-keys the cards in both branches, as updateEmployee does.
					psmtUpdateTime.setString(1, AcctId);
					psmtUpdateTime.setString(2, empId_OLD);
					psmtUpdateTime.executeUpdate();
				}
				else
				{
					psmtSave.clearParameters();
					empId = employee.id;
					psmtSave.setString(1, empId);
					
					AcctId = employee.accountingId;
					if (AcctId.trim().length() == 0)
					{
						AcctId = empId;
					}
					psmtSave.setString(2, AcctId);
					psmtSave.setString(3, employee.name);
					psmtSave.setBoolean(4, !employee.payLevel1.isEmpty());
					psmtSave.setBoolean(5, !employee.payLevel2.isEmpty());
					psmtSave.setBoolean(6, !employee.payLevel3.isEmpty());
					psmtSave.setBoolean(7, !employee.payLevel4.isEmpty());
					psmtSave.setBoolean(8, !employee.payLevel5.isEmpty());
					psmtSave.setBoolean(9, !employee.payLevel6.isEmpty());
					psmtSave.setBoolean(10, !employee.payLevel7.isEmpty());
					psmtSave.setBoolean(11, !employee.payLevel8.isEmpty());
					psmtSave.setBoolean(12, !employee.payLevel9.isEmpty());
					psmtSave.setBoolean(13, !employee.payLevel10.isEmpty());
					psmtSave.setBoolean(14, !employee.payLevel11.isEmpty());
					psmtSave.setBoolean(15, !employee.payLevel12.isEmpty());
					psmtSave.setBoolean(16, !employee.payLevel13.isEmpty());
					psmtSave.setBoolean(17, !employee.payLevel14.isEmpty());
					psmtSave.setBoolean(18, !employee.payLevel15.isEmpty());
					psmtSave.setBoolean(19, !employee.payLevel16.isEmpty());
					psmtSave.setBoolean(20, !employee.payLevel17.isEmpty());
					psmtSave.setBoolean(21, !employee.payLevel18.isEmpty());
					psmtSave.setBoolean(22, !employee.payLevel19.isEmpty());
					psmtSave.setBoolean(23, !employee.payLevel20.isEmpty());
					psmtSave.setBoolean(24, employee.manager);
					psmtSave.setString(25, empClass);
					psmtSave.setBoolean(26, employee.overtimeOver8);
					psmtSave.executeUpdate();
				}
				i++;
			}
			
		}
		finally
		{
			if (currentList != null)
			{
				currentList.close();
			}
			if (psmtCurrent != null)
			{
				psmtCurrent.close();
			}
			if (psmtSave != null)
			{
				psmtSave.close();
			}
			if (psmtUpdate != null)
			{
				psmtUpdate.close();
			}
			if (psmtUpdate2 != null)
			{
				psmtUpdate2.close();
			}
			if (psmtUpdateTime != null)
			{
				psmtUpdateTime.close();
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////
	public void updatePayTypeNames(String payTypes)
	throws Exception
	{
		// Read before the connection check so the stored names serve as the base that the incoming
		// list overlays.
		String[] allPayLevelNames = getPaytypes();
		
		Connection dbConnection = getDatabaseConnection();
		if (dbConnection == null)
		{
			return;
		}
		PreparedStatement psmtSave = dbConnection.prepareStatement("UPDATE TCcontrol SET [PayLevel1] = ?,[PayLevel2] = ?,[PayLevel3] = ?,[PayLevel4] = ?,[PayLevel5] = ?,[PayLevel6] = ?,[PayLevel7] = ?,[PayLevel8] = ?,[PayLevel9] = ?,[PayLevel10] = ?,[PayLevel11] = ?,[PayLevel12] = ?,[PayLevel13] = ?,[PayLevel14] = ?,[PayLevel15] = ?,[PayLevel16] = ?,[PayLevel17] = ?,[PayLevel18] = ?,[PayLevel19] = ?,[PayLevel20] = ?");
		
		// The PayType elements are taken in order: element j belongs to pay level j + 1.
		Vector payTypeVector = Utility.getElementList("PayType", payTypes);
		
		int j = 0, l = 0;
		int s = payTypeVector.size();
		
		// Elements after the twentieth are ignored, since there are only 20 columns.
		if (s > 20) {
		s = 20;
		}
		
		try 
		{
			while (j < s) 
			{
				// The value "Empty", in any case, keeps the stored name. Example: stored names
				// "Reg" and "OT" with input Empty then "Tips" give "Reg" and "Tips". Levels past
				// the end of the list keep their names.
				String xmlPayType = (String) payTypeVector.get(j);
				if (xmlPayType.compareToIgnoreCase("Empty") != 0) {
				// replace the payType in the array with this one
				allPayLevelNames[j] = xmlPayType;
				}
				j++;
			}
			
			// All 20 columns are written, including the unchanged ones. Entries that are null
			// because TCcontrol had no row are bound as NULL.
			while (l < allPayLevelNames.length) 
			{
				psmtSave.setString(l + 1, allPayLevelNames[l]);
				l++;
			}
			psmtSave.executeUpdate();
		}
		
		catch (SQLException sqle) 
		{
			throw sqle;
		}
		
		finally
		{
			if (psmtSave != null)
			{
				psmtSave.close();
			}
		}
	}
	
	public ArrayList getEmployeesWithOpenDetail()
	throws Exception
	{
		// Delegates with includeAllDetail set to true.
		return getEmployeesWithOpenDetail(true);
	}
	
	public String getPassword() 
	throws Exception
	{
		// Returns the stored access value, or "" when it is NULL, there is no row or no connection
		// is available.
		String posAccess = "";
		Statement stmtAccess = null;
		try {
			Connection dbConnection = getDatabaseConnection();
			if (dbConnection == null)
			{
				return "";
			}
			stmtAccess = dbConnection.createStatement();
			ResultSet rsAccess = stmtAccess.executeQuery("Select access from TCcontrol");
			if (rsAccess.next()) 
			{
				String access = rsAccess.getString("access");
				if(rsAccess.wasNull())
				{
					posAccess = "";
				}
				else
				{
					posAccess = access;
				}
			}
		}
		catch (Exception e) 
		{
			throw e;
		}
		finally
		{
			if (stmtAccess != null)
				stmtAccess.close();
		}
		
		return posAccess;
	}

	public void updatePassword(String newPassword)
	throws Exception
	{
		// Stores newPassword as given in every TCcontrol row.
		PreparedStatement psmtSave = null;
		try
		{
			Connection dbConnection = getDatabaseConnection();
	        if (dbConnection == null)
	        {
	                return;
	        }
	
	        psmtSave = dbConnection.prepareStatement("Update TCcontrol set access = ?");
	        psmtSave.setString(1, newPassword);
	        psmtSave.executeUpdate();
		}
		finally
		{
	        if (psmtSave != null) psmtSave.close();
		}
	}
	
	public void getEmployeePeriodDetail(Employee employee)
	throws Exception
	{
		// Reset before the connection check, so even with no connection the employee comes back
		// with 0 hours and an empty list.
		employee.currentHours = 0;
		employee.times = new ArrayList<TimeDetail>();
		
		Connection dbConnection = getDatabaseConnection();
		if (dbConnection == null)
		{
			return;
		}
		// Needs a TCcontrol row with periodEnd set, because periodStart is derived from it below.
		PreparedStatement psmtControl = dbConnection.prepareStatement("Select * from TCcontrol");
		ResultSet periodEndI = psmtControl.executeQuery();
		java.sql.Timestamp periodEnd = null;
		int periodDuration = 0;
		if (periodEndI.next())
			{
			periodEnd = periodEndI.getTimestamp("periodEnd");
			periodDuration = periodEndI.getInt("periodDuration");
		}
		long millisInDay = 24L * 60L * 60L * 1000L;
		// Example: with a duration of 14 days, periodStart lies 1,209,600,000 ms before periodEnd.
		java.sql.Timestamp periodStart = new java.sql.Timestamp(periodEnd.getTime() - (periodDuration * millisInDay));
		
		PreparedStatement psmtSave = null;
		ResultSet timesInPeriod = null;
		try
		{
			String employeeAccountingId = employee.accountingId;
			
			// get time cards in the period and open time cards
			if (this.dbDriver.equalsIgnoreCase("sqlexpress"))
				{
				// Selects cards closed within the period plus open cards, keeping only those that
				// began by periodEnd, have no in, or are closed. The sqlexpress form also treats
				// '' as empty and sorts by in, falling back to out; the other form sorts by in, or
				// by out when in is NULL.
				psmtSave = dbConnection.prepareStatement("Select * from times where employeeId = ? " 
					+ "and ((out <= ? and out >= ?) OR (out IS NULL OR out = '')) "
					+ "and (([in] <= ?) OR [in] IS Null OR [in] = '' OR (out IS NOT NULL)) " 
					+ "order by ISNULL([in], [out]),[in]");
			}
			else
				{
				psmtSave = dbConnection.prepareStatement("Select * from times where employeeId = ? " 
					+ "and ((out <= ? and out >= ?) OR out IS NULL) "
					+  "and (([in] <= ?) OR [in] IS NULL OR out IS NOT NULL) "
					+ "order by IIf([in] Is Null, [out], [in])");
			}
			
			// Parameters 2 and 4 are both periodEnd; 3 is periodStart.
			psmtSave.setString(1, employeeAccountingId);
			psmtSave.setTimestamp(2, periodEnd);
			psmtSave.setTimestamp(3, periodStart);
			psmtSave.setTimestamp(4, periodEnd);
			timesInPeriod = psmtSave.executeQuery();
			while (timesInPeriod.next())
				{
				// id and total are read with getInt and widened to long.
				long tdId = timesInPeriod.getInt("id");
				int paytypeint = timesInPeriod.getInt("payLevel");
				if (timesInPeriod.wasNull())
					paytypeint = 0;
				boolean canceled = timesInPeriod.getBoolean("canceled");
				java.sql.Timestamp tdIn = timesInPeriod.getTimestamp("in");
				java.sql.Timestamp tdOut = timesInPeriod.getTimestamp("out");
				java.sql.Timestamp tdSent = timesInPeriod.getTimestamp("sent");
				long timeTotal = timesInPeriod.getInt("total");
				
				// Counts a card only if both times are set, it closed by periodEnd, it is not
				// canceled, and it lasted more than 59,000 ms and less than 86,400,000 ms. For
				// example 09:00–17:00 (28,800,000 ms) counts, 30 s does not, and a 25-hour card
				// does not. Break cards are counted here with no paid check.
				boolean unsent = false;
				if (tdIn != null && tdOut != null)
					{
					long detailTime = tdOut.getTime() - tdIn.getTime();
					if (tdOut.getTime() <= periodEnd.getTime())
						if (!canceled)
							if(detailTime > 1000 * 59 && detailTime < millisInDay)
								unsent = true;
				}
				if (unsent)
					employee.currentHours += timeTotal;
				
				// Every selected card is listed, whether or not it counted toward currentHours.
				TimeDetail td = new TimeDetail(tdId, paytypeint, tdIn, tdOut, timeTotal, tdSent);
				td.canceled = canceled;
				td.breakTypeId = timesInPeriod.getInt("breakTypeId");
				employee.times.add(td);
			}
		}
		finally
		{
			// clean up
			if (timesInPeriod != null)
				timesInPeriod.close();
			if (psmtControl != null)
				psmtControl.close();
			if (psmtSave != null)
				psmtSave.close();
		}
	}

	public void updateEmployeeTime(String employeeId, TimeDetail timeD)
	throws Exception
	{
		// Inserts the card when timeD.id is 0 and otherwise overwrites every column of the card
		// with that id, employeeId included. employeeId must be the accountingId the other queries
		// use.
		PreparedStatement psmtUpdateEmployee = null;
		
		if (timeD.out != null)
		{
			// GregorianCalendar months start at 0, so the 1 passed here is the second month. Any
			// out before this cutoff is cleared to null, so the card is saved as still open. The
			// change is made on the caller's TimeDetail object.
			GregorianCalendar gc = new GregorianCalendar(2000, 1, 1);
			if (timeD.out.getTime() < gc.getTime().getTime())
			{
				timeD.out = null;
			}
		}
		
		try 
		{
			Connection dbConnection = getDatabaseConnection();
			if (dbConnection == null)
			{
				return;
			}
			
			if (timeD.id == 0)
			{
				psmtUpdateEmployee = dbConnection.prepareStatement("INSERT into times (\"EmployeeId\",\"PayLevel\",\"In\",\"Out\",\"Total\",\"Sent\",\"Canceled\",\"BreakTypeId\") Values (?,?,?,?,?,?,?,?)");
				psmtUpdateEmployee.setString(1, employeeId);
				psmtUpdateEmployee.setInt(2, timeD.payLevel);
				psmtUpdateEmployee.setTimestamp(3, timeD.in);
				psmtUpdateEmployee.setTimestamp(4, timeD.out);
				// total is cast to int, which wraps for spans longer than 2,147,483,647 ms, about
				// 24.8 days.
				psmtUpdateEmployee.setInt(5, (int)timeD.total);
				psmtUpdateEmployee.setTimestamp(6, timeD.sent);
				psmtUpdateEmployee.setBoolean(7, timeD.canceled);
				psmtUpdateEmployee.setInt(8, timeD.breakTypeId);
				psmtUpdateEmployee.executeUpdate();
			}
			else
			{
				psmtUpdateEmployee = dbConnection.prepareStatement("UPDATE times set EmployeeId = ?, PayLevel = ?, [In] = ?, Out = ?, Total = ?, Sent = ?, Canceled = ?, BreakTypeId = ? Where id = ?");
				psmtUpdateEmployee.setString(1, employeeId);
				psmtUpdateEmployee.setInt(2, timeD.payLevel);
				psmtUpdateEmployee.setTimestamp(3, timeD.in);
				psmtUpdateEmployee.setTimestamp(4, timeD.out);
				psmtUpdateEmployee.setInt(5, (int)timeD.total);
				psmtUpdateEmployee.setTimestamp(6, timeD.sent);
				psmtUpdateEmployee.setBoolean(7, timeD.canceled);
				psmtUpdateEmployee.setInt(8, timeD.breakTypeId);
				// id is cast to int as well; the id column is an integer.
				psmtUpdateEmployee.setInt(9, (int)timeD.id);
				psmtUpdateEmployee.executeUpdate();
			}			
		}
		catch (Exception e) 
		{
			throw e;
		}
		finally
		{
			if (psmtUpdateEmployee != null)
				psmtUpdateEmployee.close();
		}
	}
	
	public void getCurrentPeriodCompletedDetail(Employee employee)
	throws Exception
	{
		// Like getEmployeePeriodDetail, but only cards closed within the period and sorted by out.
		// The period comes from getPayPeriodInfo, which must return a row with periodEnd set, and
		// its values are read before the connection check below.
		employee.currentHours = 0;
		employee.times = new ArrayList<TimeDetail>();
		
		PayPeriodInfo info = getPayPeriodInfo();
		long millisInDay = 24L * 60L * 60L * 1000L;
		java.sql.Timestamp periodStart = new java.sql.Timestamp(info.periodEnd.getTime() - (info.periodDuration * millisInDay));
		
		// get completed time cards in the period
		PreparedStatement psmtSave = null;
		ResultSet timesInPeriod = null;
		
		try
		{
			Connection dbConnection = null;
			dbConnection = getDatabaseConnection();
			if (dbConnection == null)
			{
				return;
			}
			
			// Open cards have out NULL and so are not selected, and the break-aware paid check of
			// getEmployeePayPeriodTime is not applied here.
			psmtSave = dbConnection.prepareStatement("Select * from times where employeeId = ? " 
				+ "and (out <= ? and out >= ?) "
				+ "order by out");
			psmtSave.setString(1, employee.accountingId);
			psmtSave.setTimestamp(2, info.periodEnd);
			psmtSave.setTimestamp(3, periodStart);
			timesInPeriod = psmtSave.executeQuery();
			while (timesInPeriod.next())
			{
				long tdId = timesInPeriod.getInt("id");
				int paytypeint = timesInPeriod.getInt("payLevel");
				if (timesInPeriod.wasNull())
				{
					paytypeint = 0;
				}
				boolean canceled = timesInPeriod.getBoolean("canceled");
				java.sql.Timestamp tdIn = timesInPeriod.getTimestamp("in");
				java.sql.Timestamp tdOut = timesInPeriod.getTimestamp("out");
				java.sql.Timestamp tdSent = timesInPeriod.getTimestamp("sent");
				long timeTotal = timesInPeriod.getInt("total");

				// Uses the same counting rule as getEmployeePeriodDetail: both times set, not
				// canceled, closed by periodEnd, and longer than 59 s but shorter than one day.
				boolean unsent = false;
				if (tdIn != null && tdOut != null)
				{
					long detailTime = tdOut.getTime() - tdIn.getTime();
					if (tdOut.getTime() <= info.periodEnd.getTime())
						if (!canceled)
							if(detailTime > 1000 * 59 && detailTime < millisInDay)
								unsent = true;
				}
				if (unsent)
				{
					employee.currentHours += timeTotal;
				}
				TimeDetail td = new TimeDetail(tdId, paytypeint, tdIn, tdOut, timeTotal, tdSent);
				td.canceled = canceled;
				td.breakTypeId = timesInPeriod.getInt("breakTypeId");
				employee.times.add(td);
			}
		}
		finally
		{
			// clean up
			if (timesInPeriod != null) timesInPeriod.close();
			if (psmtSave != null) psmtSave.close();
		}
	}
	
	public ArrayList getTimesSent() 
	throws Exception
	{
		// Builds the same list as getTimesExports, as an ArrayList, with the same time-of-day
		// cutoff.
		ArrayList exports = new ArrayList();
		Statement exportsStatement = null;
		ResultSet exportsResult = null;
		
		// set calendar to January first 2000
		java.util.GregorianCalendar publishDate = new java.util.GregorianCalendar();
		publishDate.set(java.util.GregorianCalendar.MONTH, 0);
		publishDate.set(java.util.GregorianCalendar.DATE, 1);
		publishDate.set(java.util.GregorianCalendar.YEAR, 2000);
		long cutOffMillis = publishDate.getTime().getTime();
		
		try {
			Connection dbConnection = getDatabaseConnection();
			if (dbConnection == null)
			{
				return null;
			}
			
			exportsStatement = dbConnection.createStatement();
			exportsResult = exportsStatement.executeQuery("Select DISTINCT sent from times order by sent DESC ");
			while( exportsResult.next())
			{
				java.sql.Timestamp sent = exportsResult.getTimestamp("sent");
				if (sent != null && sent.getTime() > cutOffMillis)
					exports.add(sent);
			}
		}
		finally
		{
			// clean up
			if (exportsResult != null) exportsResult.close();
			if (exportsStatement != null) exportsStatement.close();
		}
		return exports;
	}
	
	public ArrayList getEmployeeTimesSent(ArrayList timesSent)
	throws Exception
	{
		// Returns the employees that have cards in any of the given exports, each carrying those
		// cards, and null when no connection is available. currentHours is reset and then summed
		// over non-canceled matching cards, replacing the pay-period value getEmployees set.
		ArrayList exportedEmployees = new ArrayList();
		PreparedStatement exportStatementR = null;
		ResultSet exportResult = null;
		
		try 
		{
			Connection dbConnection = getDatabaseConnection();
			if (dbConnection == null)
			{
				return null;
			}
			exportedEmployees = getEmployees();
			
			// The match is on exact timestamp equality, so timesSent should hold values read from
			// the sent column, as getTimesSent returns them.
			exportStatementR = dbConnection.prepareStatement("Select * from times where employeeId = ? and sent = ?");
			
			// screen this list for employees
			int e = exportedEmployees.size() - 1;
			// Walks backwards so that removing the current employee does not shift the ones still
			// to be visited.
			while (e >= 0) 
			{
				Employee employee = (Employee)exportedEmployees.get(e);
				employee.currentHours = 0;
				
				int t = 0;
				int ts = timesSent.size();
				while (t < ts)
				{
					java.sql.Timestamp sent = (java.sql.Timestamp)timesSent.get(t);
					
					exportStatementR.setString(1, employee.accountingId);
					exportStatementR.setTimestamp(2, sent);
					exportResult = exportStatementR.executeQuery();
					
					while( exportResult.next())
					{
						// get time card information
						long id = exportResult.getInt("id");
						
						int paytypeint = exportResult.getInt("payLevel");
						if (exportResult.wasNull())
						{
							paytypeint = 0;
						}
						
						java.sql.Timestamp tdIn = exportResult.getTimestamp("in");
						java.sql.Timestamp tdOut = exportResult.getTimestamp("out");
						long timeTotal = exportResult.getInt("total");
						boolean canceled = exportResult.getBoolean("canceled");
						// Canceled cards are still added to times; they are only left out of the
						// hour sum.
						if (!canceled)
						{
							employee.currentHours += timeTotal;
						}
						TimeDetail td = new TimeDetail(id, paytypeint, tdIn, tdOut, timeTotal, null);
						td.canceled = canceled;
						td.breakTypeId = exportResult.getInt("breakTypeId");
						
						if (employee.times == null)
						{
							employee.times = new ArrayList<TimeDetail>();
						}
						employee.times.add(td);
					}
					t++;
				}
				// remove employees with no export time 
				if (employee.times == null || employee.times.isEmpty())
				{
					// Removes the object itself, not an index. An employee whose times list was
					// non-empty before this call is always kept.
					exportedEmployees.remove(employee);
				}
				e--;
			}
		}
		finally
		{
			// clean up
			if (exportResult != null) exportResult.close();
			if (exportStatementR != null) exportStatementR.close();
		}
		return exportedEmployees;
	}
	
	public ArrayList getEmployeesTimeFromDateRange(Timestamp start, Timestamp end)
	throws Exception
	{
		// Returns the employees with cards in the range, each carrying only those cards, and null
		// when no connection is available.
		ArrayList rangeEmployees = new ArrayList();
		PreparedStatement rangeStatementR = null;
		ResultSet rangeResult = null;
		
		start.toString();
		
		try 
		{
			Connection dbConnection = getDatabaseConnection();
			if (dbConnection == null)
			{
				return null;
			}
			rangeEmployees = getEmployees();
			if (dbDriver.equalsIgnoreCase("sqlexpress"))
			{
				// The two dialects filter differently. sqlexpress needs out ≤ end and in ≥ start;
				// the other form needs out between start and end, so a card that began before
				// start can be returned.
				rangeStatementR = dbConnection.prepareStatement("Select * from times where ([in] IS NOT NULL OR [in] = '') AND ([out] IS NOT NULL OR [out] = '') AND employeeId = ? AND out <= ? AND in >= ?");
			}
			else
			{
				rangeStatementR = dbConnection.prepareStatement("Select * from times where employeeId = ? and out <= ? and out >= ?");
			}
			
			// screen this list for employees
			int e = rangeEmployees.size() - 1;
			while (e >= 0) 
			{
				Employee employee = (Employee) rangeEmployees.get(e);
				// Zeroed before core.getEmployeePeriodDetail runs; the totals below are then added
				// to whatever value the employee holds.
				employee.currentHours = 0;
				
				core.getEmployeePeriodDetail(employee);
				
				rangeStatementR.setString(1, employee.accountingId);
				rangeStatementR.setTimestamp(2, end);
				rangeStatementR.setTimestamp(3, start);
				
				rangeResult = rangeStatementR.executeQuery();		
				// Replaced after the core call, so the list returned holds only cards from this
				// query.
				employee.times = new ArrayList<TimeDetail>();
				while( rangeResult.next())
				{
					// get time card information
					long id = rangeResult.getInt("id");
					
					int paytypeint = rangeResult.getInt("payLevel");
					if (rangeResult.wasNull())
					{
						paytypeint = 0;
					}
					
					java.sql.Timestamp tdIn = rangeResult.getTimestamp("in");
					java.sql.Timestamp tdOut = rangeResult.getTimestamp("out");
					long timeTotal = rangeResult.getInt("total");
					boolean canceled = rangeResult.getBoolean("canceled");
					// Every returned non-canceled card adds to the hours, even one that the strict
					// check below keeps out of times.
					if (!canceled)
					{
						employee.currentHours += timeTotal;
					}
					TimeDetail td = new TimeDetail(id, paytypeint, tdIn, tdOut, timeTotal, null);
					td.canceled = canceled;
					td.breakTypeId = rangeResult.getInt("breakTypeId");
					
					if (employee.times == null)
					{
						employee.times = new ArrayList<TimeDetail>();
					}
					
					// Keeps only cards whose in and out both lie strictly inside the range. For
					// example, with a range of 08:00–18:00, a card 08:00–12:00 fails
					// tdIn.after(start), because the times are equal, and is not listed, yet its
					// total is already in currentHours.
					if (tdIn != null && tdOut != null && tdIn.after(start) && tdIn.before(end) && tdOut.after(start) && tdOut.before(end))
					{
						employee.times.add(td);
					}
					
				}
				// remove employees with no time in the range
				if (employee.times == null || employee.times.isEmpty())
				{
					rangeEmployees.remove(employee);
				}
				e--;
			}
		}
		catch (Exception e)
		{
			// Printed to standard output and then rethrown, so the caller still receives it.
			System.out.println(e.toString());
			throw e;
		}
		finally
		{
			// clean up
			if (rangeResult != null) rangeResult.close();
			if (rangeStatementR != null) rangeStatementR.close();
		}
		return rangeEmployees;
	}

	public void getEmployeeTimesSent(Employee employee)
	throws Exception
	{
		// Appends every card of this employee that has a sent stamp. currentHours and times are
		// not reset first, so calling this twice adds the same cards and hours again.
		ResultSet exportResult = null;
		PreparedStatement exportStatementR = null;
		
		try 
		{
			Connection dbConnection = getDatabaseConnection();
			if (dbConnection == null)
			{
				return;
			}
			exportStatementR = dbConnection.prepareStatement("Select * from times where employeeId = ? and sent IS NOT NULL");
			
			exportStatementR.setString(1, employee.accountingId);
			exportResult = exportStatementR.executeQuery();
			
			while( exportResult.next())
			{
				// get time card information
				long id = exportResult.getInt("id");
				
				int paytypeint = exportResult.getInt("payLevel");
				if (exportResult.wasNull())
				{
					paytypeint = 0;
				}
				
				java.sql.Timestamp tdIn = exportResult.getTimestamp("in");
				java.sql.Timestamp tdOut = exportResult.getTimestamp("out");
				long timeTotal = exportResult.getInt("total");
				boolean canceled = exportResult.getBoolean("canceled");
				if (!canceled)
				{
					employee.currentHours += timeTotal;
				}
				TimeDetail td = new TimeDetail(id, paytypeint, tdIn, tdOut, timeTotal, null);
				td.canceled = canceled;
				td.breakTypeId = exportResult.getInt("breakTypeId");
				
				if (employee.times == null)
				{
					employee.times = new ArrayList<TimeDetail>();
				}
				employee.times.add(td);
			}
		}
		finally
		{
			// clean up
			if (exportResult != null) exportResult.close();
			if (exportStatementR != null) exportStatementR.close();
		}
	}
	
	public String getTCControlXml()
	throws Exception
	{	
		return "";
	}
	
	public Employee getEmployeePeriodDetailFromTimeRange(Employee employee, Timestamp start, Timestamp end)
	throws Exception
	{
		return null;
	}
	
	public ArrayList getEmployeesWithOpenDetail(boolean includeAllDetail)
	throws Exception
	{
		// Every employee, each with the cards of the current period and the open ones.
		ArrayList employees = getEmployees();
		// One getEmployeePeriodDetail per employee, each re-reading TCcontrol. It resets
		// currentHours, so the value from getEmployees is replaced by that method's period sum.
		for (int i = 0; i < employees.size(); i++)
		{
			getEmployeePeriodDetail((Employee) employees.get(i));
		}
		return employees;
	}
	
	public ArrayList getEmployeesWithOpenDetailFromTimeRange(Timestamp start, Timestamp end)
	throws Exception
	{
		// The employees with cards in the range, each with those cards.
		return getEmployeesTimeFromDateRange(start, end);
	}

    /////////////////////////////////////////////////////////////////////////////
    public ArrayList getBreaks()
	throws Exception
    {
    	// Returns every break type sorted by id, or an empty list when no connection is available.
    	ArrayList breaks = new ArrayList();
    	Connection dbConnection = null;
        Statement stmt = null;
        ResultSet rs = null;

        try
        {
            dbConnection = getDatabaseConnection();
            if (dbConnection == null)
            {
                return breaks;
            }

            stmt = dbConnection.createStatement();
            rs = stmt.executeQuery("Select * from Breaks order by id");
            while (rs.next())
            {
            	BreakInfo info = new BreakInfo();
            	info.id = rs.getInt("Id");
            	info.type = rs.getString("breakType");
            	info.appliesAfter = rs.getInt("appliesAfter");
            	info.breakTime = rs.getInt("breakTime");
            	info.minimumTime = rs.getInt("breakMinimum");
            	info.isPaid = rs.getBoolean("breakPaid");
            	info.textColor = rs.getString("textColor");
            	breaks.add(info);
            }
        }
        finally
        {
        	if (rs != null) rs.close();
			if (stmt != null) stmt.close();
        }
        return breaks;
    }
    
    public void removeBreak(int breakId)
    throws Exception
    {
    	PreparedStatement breakRemove = null;

        try
        {
			Connection dbConnection = getDatabaseConnection();
			if (dbConnection == null)
			{
				return;
			}
			
			// Cards that point to the removed id keep it. getEmployeePayPeriodTime then finds no
			// match for them and counts them as paid.
			breakRemove = dbConnection.prepareStatement("Delete from Breaks where Id = ?");
			breakRemove.setInt(1, breakId);
			breakRemove.executeUpdate();
        }
        finally
        {
        	if(breakRemove != null)
			{
        		breakRemove.close();
			}
        }
    }
    
    public void updateBreaks(ArrayList breaks)
    throws Exception
    {
    	// connections and statements
 		Connection dbConnection = getDatabaseConnection();
 		// Inserts or updates each break by its id; like updateEmployee, no null-connection check
 		// is made. A BreakInfo whose id matches no row, such as 0 for a new one, is inserted with
 		// an id the database assigns, and info.id is not changed.
 		PreparedStatement psmtSave = dbConnection.prepareStatement("INSERT INTO Breaks (\"breakType\",\"appliesAfter\",\"breakTime\",\"breakMinimum\",\"breakPaid\",\"textColor\") values (?, ?, ?, ?, ?, ?)");
 		PreparedStatement psmtUpdate = dbConnection.prepareStatement("UPDATE Breaks SET breakType = ?, appliesAfter = ? ,breakTime = ?, breakMinimum = ?, breakPaid = ?, textColor = ? WHERE [Id] = ?");
 		PreparedStatement psmtCurrent  = dbConnection.prepareStatement("SELECT * from Breaks WHERE [Id] = ?");
     	ResultSet rsCurrent = null;
     	 int x = 0;
         int s = breaks.size();
         while (x < s)
         {
             BreakInfo info = (BreakInfo) breaks.get(x);
             psmtCurrent.clearParameters();
             psmtCurrent.setInt(1, info.id);
             rsCurrent = psmtCurrent.executeQuery();
             // An existing row is updated in full with every field from info.
             if (rsCurrent.next())
             {
         		psmtUpdate.setString(1, info.type);
         		psmtUpdate.setInt(2, info.appliesAfter);
         		psmtUpdate.setInt(3, info.breakTime);
         		psmtUpdate.setInt(4, info.minimumTime);
         		psmtUpdate.setBoolean(5, info.isPaid);
         		psmtUpdate.setString(6, info.textColor);
         		psmtUpdate.setInt(7, info.id);
         		psmtUpdate.executeUpdate();
             }
             else
             {
             	psmtSave.clearParameters();
             	psmtSave.setString(1, info.type);
             	psmtSave.setInt(2, info.appliesAfter);
             	psmtSave.setInt(3, info.breakTime);
             	psmtSave.setInt(4, info.minimumTime);
             	psmtSave.setBoolean(5, info.isPaid);
             	psmtSave.setString(6, info.textColor);
             	psmtSave.executeUpdate();
             }
             x++;
         }
         
         if (rsCurrent != null) 
        	 rsCurrent.close();
         if (psmtCurrent != null) 
        	 psmtCurrent.close();
         if (psmtSave != null) 
        	 psmtSave.close();
         if (psmtUpdate != null) 
        	 psmtUpdate.close();
    }

    /////////////////////////////////////////////////////////////////////////////
    public boolean isClockedIntoBreak(String employeeKey)
	throws Exception
    {
         return false;
    }

    /////////////////////////////////////////////////////////////////////////////
    public void deleteEmployeeTime(long timeId)
	throws Exception
    {
        // connections and statements
        Connection dbConnection = null;
        // Deletes one card by id; timeId is cast to int to match the integer id column.
        PreparedStatement psmt = null;

        try
        {
            dbConnection = getDatabaseConnection();
            if (dbConnection == null)
            {
                    return;
            }
            String query = "Delete from times where Id = ?";
            psmt = dbConnection.prepareStatement(query);
            psmt.setInt(1, (int) timeId);
            psmt.executeUpdate();
        }
        finally
        {
        	if(psmt != null)
        	{
        		psmt.close();
        	}
        }
    }
    
	  public void output(String tempString)
	  { }

	public int getType()
	{
		// DATA is not declared in this class, so it comes from one of the implemented interfaces.
		return DATA;
	}
}
