package DraneRel;

import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;
import MilaRa.ZenveRelSQLiteHelperBase;
import POSBase.POSData;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

/**
 * The store's database on SQLite: the data module of zenverel.cfg (DraneRelAccess.POSDataAccess).
 * Its folder is the module's path setting, relative to the zenverel folder of the external storage
 * unless absolute, or else the app's own database folder.
 * The region's ZenveRelSQLiteHelper creates the file and its tables through Android's SQLite; from
 * then on the data methods reach the same file over JDBC. POSDataSQLite and the classes between it
 * and this one hold the data methods, one group of tables each.
 */
public abstract class POSDataSQLiteBase implements POSData, ServerObject {
	public ServerCore core = null;

	protected String dbDriver = "SQLite";
	protected String databasePath = "";
	protected String backupPath = "";
	protected String msAccessPath = "";
	protected String databaseHost = "localhost";
	protected String databaseName = "AccuPOS";
	protected String databaseUser = "";
	protected String databasePswd = "";
	protected boolean verifyOrders = false;
	protected boolean clearCustomersOnClosedSales = false;

	protected Connection connection = null;

	@Override
	public void initialize(ServerCore theServerCore, Hashtable serverProperties) {
		core = theServerCore;
		dbDriver = getProperty(serverProperties, "dbDriver", dbDriver);
		backupPath = getProperty(serverProperties, "backupPath", backupPath);
		msAccessPath = getProperty(serverProperties, "MsAccessPath", msAccessPath);
		databaseHost = getProperty(serverProperties, "Host", getProperty(serverProperties, "HostName", databaseHost));
		databaseName = getProperty(serverProperties, "DatabaseName", databaseName);
		databaseUser = getProperty(serverProperties, "User", databaseUser);
		databasePswd = getProperty(serverProperties, "Password", databasePswd);
		verifyOrders = getProperty(serverProperties, "VerifyOrders", "0").equals("1");
		clearCustomersOnClosedSales = getProperty(serverProperties, "ClearCustomersOnClosedSales", "0").equals("1");
		boolean nayax = getProperty(serverProperties, "Flavour", "").equalsIgnoreCase("Nayax");

		String path = getProperty(serverProperties, "path", "");
		if (!path.isEmpty() && !new File(path).isAbsolute())
			path = Environment.getExternalStorageDirectory() + "/zenverel/" + path;
		final String folder = path;
		Context context = core.getServiceContext();
		if (!folder.isEmpty()) {
			new File(folder).mkdirs();
			context = new ContextWrapper(context) {
				@Override
				public File getDatabasePath(String name) {
					return new File(folder, name);
				}
			};
		}
		try {
			ZenveRelSQLiteHelperBase helper = createHelper(context, core.getCountry(), nayax);
			helper.setParent((POSDataSQLite) this);
			databasePath = context.getDatabasePath("AccuPOS").getAbsolutePath();
			helper.getWritableDatabase();
			((SQLiteOpenHelper) helper).close();

			Statement stmt = getDatabaseConnection().createStatement();
			try {
				String version = getVersion(stmt);
				if (version.isEmpty()) {
					version = "14.1";
				}
				POSDataCheckDatabase checker = new POSDataCheckDatabase();
				checker.core = core;
				checker.checkDatabaseLegacy(stmt, false, false, version);
				upgradeSchema(stmt, getVersion(stmt));
			} finally {
				stmt.close();
			}
			core.setLocalDataHandler((POSData) this);
		} catch (Exception e) {
			core.raiseException(e);
		}
	}

	/**
	 * The helper of the region: Country US, UK, CA, CF (Canada, French) or IL, each with a twin for
	 * the Nayax flavour. Any other country takes the US one.
	 */
	protected ZenveRelSQLiteHelperBase createHelper(Context context, String country, boolean nayax) {
		if (country == null)
			country = "";
		if (country.equalsIgnoreCase("UK"))
			return nayax ? new ZenveRelSQLiteHelperNayaxUK(context) : new ZenveRelSQLiteHelperUK(context);
		if (country.equalsIgnoreCase("CA"))
			return nayax ? new ZenveRelSQLiteHelperNayaxCA(context) : new ZenveRelSQLiteHelperCA(context);
		if (country.equalsIgnoreCase("CF"))
			return nayax ? new ZenveRelSQLiteHelperNayaxCF(context) : new ZenveRelSQLiteHelperCF(context);
		if (country.equalsIgnoreCase("IL"))
			return nayax ? new ZenveRelSQLiteHelperNayaxIL(context) : new ZenveRelSQLiteHelperIL(context);
		return nayax ? new ZenveRelSQLiteHelperNayaxUS(context) : new ZenveRelSQLiteHelperUS(context);
	}

	/**
	 * Takes the schema on from the version that POSDataCheckDatabase reached. Each class above this
	 * one adds its own steps: it calls super first, then runs the steps whose version is above the
	 * one returned, writing each new version to apcscent as POSDataCheckDatabase does.
	 */
	protected String upgradeSchema(Statement stmt, String version) throws SQLException {
		return version;
	}

	/**
	 * Runs one schema step unless the version has reached it already: each statement in turn, an
	 * "already exists" or "duplicate column name" error counting as done, then stores the version.
	 */
	protected String upgradeStep(Statement stmt, String version, String stepVersion, String... statements) throws SQLException {
		if (Double.parseDouble(version) >= Double.parseDouble(stepVersion))
			return version;
		for (String sql : statements) {
			try {
				stmt.executeUpdate(sql);
			} catch (SQLException se) {
				String errorText = Utility.getExceptionText(se);
				if (!errorText.contains("already exists") && !errorText.contains("duplicate column name"))
					throw se;
			}
		}
		PreparedStatement ps = stmt.getConnection().prepareStatement("Update apcscent set Version = ?");
		try {
			ps.setString(1, stepVersion);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
		return stepVersion;
	}

	private String getVersion(Statement stmt) throws SQLException {
		ResultSet rs = stmt.executeQuery("Select Version from apcscent");
		try {
			String version = rs.next() ? rs.getString(1) : null;
			return version == null ? "" : version.trim();
		} finally {
			rs.close();
		}
	}

	/**
	 * The one JDBC connection on the database file, opened again if it was closed.
	 */
	@Override
	public synchronized Connection getDatabaseConnection() throws Exception {
		if (connection == null || connection.isClosed()) {
			connection = DriverManager.getConnection("jdbc:sqlite:" + databasePath);
		}
		return connection;
	}

	/**
	 * A statement with its ? parameters set in order.
	 */
	protected PreparedStatement prepare(String sql, Object... values) throws Exception {
		PreparedStatement ps = getDatabaseConnection().prepareStatement(sql);
		for (int index = 0; index < values.length; index++)
			ps.setObject(index + 1, values[index]);
		return ps;
	}

	/**
	 * Runs an insert, update or delete and answers the number of rows it changed.
	 */
	protected int execute(String sql, Object... values) throws Exception {
		PreparedStatement ps = prepare(sql, values);
		try {
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * Runs a query; closing the result set closes its statement too.
	 */
	protected ResultSet query(String sql, Object... values) throws Exception {
		PreparedStatement ps = prepare(sql, values);
		ps.closeOnCompletion();
		return ps.executeQuery();
	}

	private static String getProperty(Hashtable properties, String name, String defaultValue) {
		Object value = properties == null ? null : properties.get(name);
		return value == null || value.toString().isEmpty() ? defaultValue : value.toString();
	}

	@Override
	public void output(String message) {
		core.input(message);
	}

	public int getType() {
		return DATA;
	}
}
