package DraneRel;

import QuasaLix.AlternateTax;
import QuasaLix.BackupInfo;
import QuasaLix.BarCodeInfo;
import QuasaLix.CompanySetupInfo;
import QuasaLix.Customer;
import QuasaLix.CustomerDiscountInfo;
import QuasaLix.CustomerFiltered;
import QuasaLix.CustomerTerm;
import QuasaLix.GratuitySetup;
import QuasaLix.JSONString;
import QuasaLix.LoyaltyProg;
import QuasaLix.POSDataContainer;
import QuasaLix.PricingSetup;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Table;
import QuasaLix.TaxAuthority;
import QuasaLix.TaxCode;
import QuasaLix.TenderCode;
import QuasaLix.Till;
import QuasaLix.User;
import QuasaLix.UserGroupInfo;
import QuasaLix.UserSecureCodes;
import QuasaLix.ValueAddedTax;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The data methods on customers, users and their groups, tills, tender codes, taxes, the store's settings
 * (company, receipts, bar codes, backup, gratuity, pricing), reasons, messages, tables and stations, and the
 * database itself.
 * Its schema steps are numbered 19.x.
 * The store's settings live in the single rows of apcscent (company, numbers, serial) and Control (the
 * rest). User group access is a 64-bit mask: Access holds its low 32 bits, Access2 the high ones.
 * The steps also create the time clock's tables (employees, times, TCcontrol, Breaks) at its version 1.9,
 * in SQLite's form, so ElbeVel on the SQLite driver finds them ready and runs none of its own DDL.
 */
public abstract class POSDataSQLiteSettings extends POSDataSQLiteCatalog {

	/** The last command handed to setCommand; nothing runs it. */
	protected String command = "";

	@Override
	protected String upgradeSchema(Statement stmt, String version) throws SQLException {
		version = super.upgradeSchema(stmt, version);
		// customers: the Customer fields with no column in the helpers' schema
		version = upgradeStep(stmt, version, "19.0",
				"ALTER TABLE customers ADD COLUMN [IsActive] BIT DEFAULT 1",
				"ALTER TABLE customers ADD COLUMN [AccountingRef] TEXT(50)",
				"ALTER TABLE customers ADD COLUMN [ExtendedData] TEXT",
				"ALTER TABLE customers ADD COLUMN [NetworkId] TEXT(50)",
				"ALTER TABLE customers ADD COLUMN [TaxId] TEXT(50)",
				"ALTER TABLE customers ADD COLUMN [DeliveryNotes] TEXT",
				"ALTER TABLE customers ADD COLUMN [LoyaltyBalance] FLOAT DEFAULT 0",
				"ALTER TABLE customers ADD COLUMN [IsComoCustomer] BIT DEFAULT 0",
				"ALTER TABLE Terms ADD COLUMN [DueDayOfMonth] INTEGER DEFAULT 0",
				"ALTER TABLE Terms ADD COLUMN [NoSync] BIT DEFAULT 0",
				"ALTER TABLE Terms ADD COLUMN [LastChanged] DATETIME");
		// users, tills, tender codes and VAT codes
		version = upgradeStep(stmt, version, "19.1",
				"ALTER TABLE apuser ADD COLUMN [UserName] TEXT(50)",
				"ALTER TABLE apuser ADD COLUMN [IsDriver] BIT DEFAULT 0",
				"ALTER TABLE aptill ADD COLUMN [Active] BIT DEFAULT 1",
				"ALTER TABLE aptndcd ADD COLUMN [ConversionRate] FLOAT DEFAULT 1",
				"ALTER TABLE VatCode ADD COLUMN [Rate1Description] TEXT(50)",
				"ALTER TABLE VatCode ADD COLUMN [Rate2Description] TEXT(50)");
		// the newer CompanySetupInfo and ReceiptPrintSetup fields, and the serial number's blocked flag.
		// StrongPswdCount is the number of logins still allowed with a weak management password.
		version = upgradeStep(stmt, version, "19.2",
				"ALTER TABLE Control ADD COLUMN [DayStartTime] INTEGER DEFAULT 0",
				"ALTER TABLE Control ADD COLUMN [ServiceFeeAmount] FLOAT DEFAULT 0",
				"ALTER TABLE Control ADD COLUMN [ServiceFeePercent] FLOAT DEFAULT 0",
				"ALTER TABLE Control ADD COLUMN [ServiceFeeLimit] FLOAT DEFAULT 0",
				"ALTER TABLE Control ADD COLUMN [VatGlAccount] TEXT(50)",
				"ALTER TABLE Control ADD COLUMN [ReturnNumber] INTEGER DEFAULT 1",
				"ALTER TABLE Control ADD COLUMN [InvoiceAccount] INTEGER DEFAULT 1",
				"ALTER TABLE Control ADD COLUMN [InvoicePayment] INTEGER DEFAULT 1",
				"ALTER TABLE Control ADD COLUMN [InvoiceOrder] INTEGER DEFAULT 1",
				"ALTER TABLE Control ADD COLUMN [CredsOnFile] BIT DEFAULT 0",
				"ALTER TABLE Control ADD COLUMN [OrderReadySMSMessage] TEXT",
				"ALTER TABLE Control ADD COLUMN [SmsAuth1] TEXT",
				"ALTER TABLE Control ADD COLUMN [SmsAuth2] TEXT",
				"ALTER TABLE Control ADD COLUMN [SmsAuth3] TEXT",
				"ALTER TABLE Control ADD COLUMN [SmsPhone] TEXT(30)",
				"ALTER TABLE Control ADD COLUMN [RoundUpAmount1] FLOAT DEFAULT 0",
				"ALTER TABLE Control ADD COLUMN [RoundUpAmount2] FLOAT DEFAULT 0",
				"ALTER TABLE Control ADD COLUMN [RoundUpAmount3] FLOAT DEFAULT 0",
				"ALTER TABLE Control ADD COLUMN [RoundUpAmount4] FLOAT DEFAULT 0",
				"ALTER TABLE Control ADD COLUMN [CarryOutLabels] BIT DEFAULT 0",
				"ALTER TABLE Control ADD COLUMN [DeliveryLabels] BIT DEFAULT 0",
				"ALTER TABLE Control ADD COLUMN [DineInLabels] BIT DEFAULT 0",
				"ALTER TABLE Control ADD COLUMN [StrongPswdCount] INTEGER DEFAULT 10",
				"ALTER TABLE Control ADD COLUMN [NextAutoSku] INTEGER DEFAULT 0",
				"ALTER TABLE Control ADD COLUMN [TimeZone] TEXT(50)",
				"ALTER TABLE Control ADD COLUMN [IsraelInvoiceThresholdAmount] FLOAT DEFAULT 0",
				"ALTER TABLE Control ADD COLUMN [CashDiscountPercent] FLOAT DEFAULT 0",
				"ALTER TABLE Control ADD COLUMN [AccountingInvoicePrefix] TEXT(20)",
				"ALTER TABLE Control ADD COLUMN [UseAccuPOSEmailAsSender] BIT DEFAULT 0",
				"ALTER TABLE Control ADD COLUMN [PrintCustomerCode] BIT DEFAULT 0",
				"ALTER TABLE Control ADD COLUMN [PrintCustomerBalance] BIT DEFAULT 0",
				"ALTER TABLE Control ADD COLUMN [ReceiptCurrencyDecimals] INTEGER DEFAULT 2",
				"ALTER TABLE Control ADD COLUMN [ReceiptQuantityDecimals] INTEGER DEFAULT 1",
				"ALTER TABLE Control ADD COLUMN [ReceiptDateTimeFormat] TEXT(30) DEFAULT 'MM-dd-yy HH:mm'",
				"ALTER TABLE apcscent ADD COLUMN [SerialNumberBlocked] TEXT(10) DEFAULT 'false'");
		// the features that have no table at all
		version = upgradeStep(stmt, version, "19.3",
				"CREATE TABLE [DiscountReasons] ([Id] Integer PRIMARY KEY AUTOINCREMENT, [Description] TEXT(250))",
				"CREATE TABLE [CourseNames] ([Number] INTEGER PRIMARY KEY, [Name] TEXT(50))",
				"CREATE TABLE [AuthorizedDevices] ([Name] TEXT PRIMARY KEY)",
				"CREATE TABLE [SMSCounts] ([Setup] TEXT PRIMARY KEY, [Count] INTEGER DEFAULT 0)");
		// The time clock's tables as ElbeVel leaves them at its version 1.9. Its flags default to 0
		// as Access YESNO columns do, since its queries test "NOT canceled". Times are stored as
		// milliseconds, as the JDBC driver writes timestamps; the pay period ends on 1 January 2015 at
		// noon and lasts 14 days, as ElbeVel seeds it.
		version = upgradeStep(stmt, version, "19.4",
				"CREATE TABLE employees (id TEXT(50) PRIMARY KEY, accountingId TEXT(50), name TEXT(255), payLevel1 BIT DEFAULT 0, payLevel2 BIT DEFAULT 0, payLevel3 BIT DEFAULT 0, payLevel4 BIT DEFAULT 0, payLevel5 BIT DEFAULT 0, payLevel6 BIT DEFAULT 0, payLevel7 BIT DEFAULT 0, payLevel8 BIT DEFAULT 0, payLevel9 BIT DEFAULT 0, payLevel10 BIT DEFAULT 0, payLevel11 BIT DEFAULT 0, payLevel12 BIT DEFAULT 0, payLevel13 BIT DEFAULT 0, payLevel14 BIT DEFAULT 0, payLevel15 BIT DEFAULT 0, payLevel16 BIT DEFAULT 0, payLevel17 BIT DEFAULT 0, payLevel18 BIT DEFAULT 0, payLevel19 BIT DEFAULT 0, payLevel20 BIT DEFAULT 0, manager BIT DEFAULT 0, employeeClass TEXT(50), overtimeOver8 BIT DEFAULT 0)",
				"CREATE TABLE times (id INTEGER PRIMARY KEY AUTOINCREMENT, employeeId TEXT(45), payLevel INTEGER, [in] DATETIME, [out] DATETIME, total INTEGER, sent DATETIME, canceled BIT DEFAULT 0, breakTypeId INTEGER DEFAULT 0)",
				"CREATE INDEX TimesEmployeeId ON times (employeeId)",
				"CREATE TABLE TCcontrol (companyCode TEXT(255), databaseVersion TEXT(15), siteName TEXT(50), payLevel1 TEXT(50), payLevel2 TEXT(50), payLevel3 TEXT(50), payLevel4 TEXT(50), payLevel5 TEXT(50), payLevel6 TEXT(50), payLevel7 TEXT(50), payLevel8 TEXT(50), payLevel9 TEXT(50), payLevel10 TEXT(50), payLevel11 TEXT(50), payLevel12 TEXT(50), payLevel13 TEXT(50), payLevel14 TEXT(50), payLevel15 TEXT(50), payLevel16 TEXT(50), payLevel17 TEXT(50), payLevel18 TEXT(50), payLevel19 TEXT(50), payLevel20 TEXT(50), periodEnd DATETIME, periodDuration INTEGER, access TEXT(50), serialNumber TEXT(50), companyName TEXT(50), companyAddress1 TEXT(50), companyAddress2 TEXT(50), companyCity TEXT(50), companyState TEXT(50), companyZip TEXT(50), companyPhone TEXT(50), companyEmail TEXT(50), registration TEXT(50), weekStartDay TEXT(20), weekEndDay TEXT(20), hoursBeforeOT FLOAT)",
				"INSERT INTO TCcontrol (companyCode, databaseVersion, periodEnd, periodDuration, hoursBeforeOT) VALUES ('', '1.9', strftime('%s', '2015-01-01 12:00:00', 'utc') * 1000, 14, 40)",
				"CREATE TABLE Breaks (Id INTEGER PRIMARY KEY AUTOINCREMENT, breakType TEXT(20), appliesAfter INTEGER, breakTime INTEGER, breakMinimum INTEGER, breakPaid BIT DEFAULT 0, textColor TEXT(10))");
		return version;
	}

	// ------------------------------------------------------------------------------------------
	// Small readers
	// ------------------------------------------------------------------------------------------

	private static String text(ResultSet rs, String column) throws SQLException {
		String value = rs.getString(column);
		return value == null ? "" : value;
	}

	/**
	 * The first column of the first row, or "" when there is none or it is null.
	 */
	private String textValue(String sql, Object... values) throws Exception {
		ResultSet rs = query(sql, values);
		try {
			String value = rs.next() ? rs.getString(1) : null;
			return value == null ? "" : value;
		} finally {
			rs.close();
		}
	}

	private int intValue(String sql, Object... values) throws Exception {
		ResultSet rs = query(sql, values);
		try {
			return rs.next() ? rs.getInt(1) : 0;
		} finally {
			rs.close();
		}
	}

	/**
	 * The first column of every row as a String, skipping nulls and empty text.
	 */
	private POSDataContainer textList(String sql, Object... values) throws Exception {
		POSDataContainer list = new POSDataContainer();
		ResultSet rs = query(sql, values);
		try {
			while (rs.next()) {
				String value = rs.getString(1);
				if (value != null && !value.isEmpty())
					list.add(value);
			}
		} finally {
			rs.close();
		}
		return list;
	}

	/**
	 * An id (Integer) to text table from the first two columns, skipping empty text.
	 */
	private Hashtable idTable(String sql) throws Exception {
		Hashtable table = new Hashtable();
		ResultSet rs = query(sql);
		try {
			while (rs.next()) {
				String value = rs.getString(2);
				if (value != null && !value.isEmpty())
					table.put(Integer.valueOf(rs.getInt(1)), value);
			}
		} finally {
			rs.close();
		}
		return table;
	}

	/**
	 * A text to text table from the first two columns, null text as "".
	 */
	private Hashtable textTable(String sql) throws Exception {
		Hashtable table = new Hashtable();
		ResultSet rs = query(sql);
		try {
			while (rs.next()) {
				String key = rs.getString(1);
				String value = rs.getString(2);
				if (key != null)
					table.put(key, value == null ? "" : value);
			}
		} finally {
			rs.close();
		}
		return table;
	}

	/**
	 * Deletes the rows whose key column holds none of the kept keys: what a save of a whole list leaves
	 * out is gone.
	 */
	private void deleteOthers(String table, String keyColumn, Vector keptKeys) throws Exception {
		Vector gone = new Vector();
		ResultSet rs = query("Select " + keyColumn + " from " + table);
		try {
			while (rs.next()) {
				Object key = rs.getObject(1);
				if (key != null && !keptKeys.contains(key.toString()))
					gone.add(key);
			}
		} finally {
			rs.close();
		}
		for (int i = 0; i < gone.size(); i++)
			execute("Delete from " + table + " where " + keyColumn + " = ?", gone.get(i));
	}

	private static int intKey(Object key) {
		return key instanceof Number ? ((Number) key).intValue() : Integer.parseInt(key.toString().trim());
	}

	// ------------------------------------------------------------------------------------------
	// Customers, their terms and discounts
	// ------------------------------------------------------------------------------------------

	/**
	 * A customer's discount is its row in CustomerDiscounts; the percent is that item's first price
	 * (a fraction, as CustomersController saves it). Due and discount days come from its Terms.
	 */
	private static final String CUSTOMER_SELECT = "Select c.*, d.Item as DiscountItem, i.[Sales Price 1] as DiscountPrice,"
			+ " t.DaysUntilDue as TermsDueDays, t.DiscountDays as TermsDiscountDays from customers c"
			+ " left join (Select CustomerCode, min(Item) as Item from CustomerDiscounts where Item <> '' group by CustomerCode) d on d.CustomerCode = c.CustomerCode"
			+ " left join apinms i on i.[Item Id] = d.Item"
			+ " left join (Select Terms, max(DaysUntilDue) as DaysUntilDue, max(DiscountDays) as DiscountDays from Terms group by Terms) t on t.Terms = c.Terms";

	private static final String CUSTOMER_FILTER = " where (? = '' or CustomerCode like ? or CompanyName like ? or Contact like ? or First like ? or Last like ? or Phone like ?)";

	private Customer readCustomer(ResultSet rs) throws SQLException {
		Customer customer = new Customer();
		customer.isActive = rs.getObject("IsActive") == null || rs.getBoolean("IsActive");
		customer.code = text(rs, "CustomerCode");
		customer.companyName = text(rs, "CompanyName");
		customer.first = text(rs, "First");
		customer.middle = text(rs, "Middle");
		customer.last = text(rs, "Last");
		customer.address1 = text(rs, "BillTo1");
		customer.address2 = text(rs, "BillTo2");
		customer.city = text(rs, "City");
		customer.state = text(rs, "State");
		customer.zip = text(rs, "PostCode");
		customer.country = text(rs, "Country");
		customer.contact = text(rs, "Contact");
		customer.taxable = rs.getBoolean("Taxable");
		customer.email = text(rs, "Email");
		customer.phone = text(rs, "Phone");
		customer.fax = text(rs, "Fax");
		customer.terms = text(rs, "Terms");
		customer.type = text(rs, "Type");
		customer.priceLevel = rs.getInt("PriceLevel");
		customer.creditLimit = rs.getDouble("CreditLimit");
		customer.balance = rs.getDouble("Balance");
		customer.loyaltyBalance = rs.getDouble("LoyaltyBalance");
		customer.discountItemId = text(rs, "DiscountItem");
		customer.discountPercent = rs.getDouble("DiscountPrice") * 100.0;
		customer.taxCode = text(rs, "TaxCode");
		customer.note = text(rs, "Notes");
		customer.deliveryNotes = text(rs, "DeliveryNotes");
		customer.dueDays = rs.getInt("TermsDueDays");
		customer.discountDays = rs.getInt("TermsDiscountDays");
		customer.uploaded = rs.getBoolean("Uploaded");
		customer.isComoCustomer = rs.getBoolean("IsComoCustomer");
		customer.accountingRef = text(rs, "AccountingRef");
		customer.resaleNo = text(rs, "ResaleNo");
		customer.extendedData = text(rs, "ExtendedData");
		customer.networkId = text(rs, "NetworkId");
		customer.taxId = text(rs, "TaxId");
		return customer;
	}

	private POSDataContainer readCustomers(String sql, Object... values) throws Exception {
		POSDataContainer customers = new POSDataContainer();
		ResultSet rs = query(sql, values);
		try {
			while (rs.next())
				customers.add(readCustomer(rs));
		} finally {
			rs.close();
		}
		return customers;
	}

	public POSDataContainer getCustomers() throws Exception {
		return readCustomers(CUSTOMER_SELECT + " order by c.CustomerCode");
	}

	/**
	 * Null when no customer has the code (compared without regard to case, as the table's unique rule).
	 */
	public Customer getCustomerByCode(String customerCode) throws Exception {
		POSDataContainer customers = readCustomers(CUSTOMER_SELECT + " where c.CustomerCode = ? COLLATE NOCASE", customerCode);
		return customers.isEmpty() ? null : (Customer) customers.get(0);
	}

	/**
	 * Saves the customer under its code, adding it when the code is new, and its discount item.
	 */
	public void updateCustomer(Customer customerDetails) throws Exception {
		Customer c = customerDetails;
		Object[] values = { c.companyName, c.first, c.middle, c.last, c.contact, c.phone, c.fax, c.address1, c.address2,
				c.city, c.state, c.country, c.zip, c.terms, c.type, c.priceLevel, c.creditLimit, c.balance, c.resaleNo,
				c.taxable, c.note, c.email, c.taxCode, c.uploaded, new Timestamp(System.currentTimeMillis()), c.isActive,
				c.accountingRef, c.extendedData, c.networkId, c.taxId, c.deliveryNotes, c.loyaltyBalance, c.isComoCustomer,
				c.code };
		String columns = "CompanyName, First, Middle, Last, Contact, Phone, Fax, BillTo1, BillTo2, City, State, Country, PostCode,"
				+ " Terms, Type, PriceLevel, CreditLimit, Balance, ResaleNo, Taxable, Notes, Email, TaxCode, Uploaded, LastChanged,"
				+ " IsActive, AccountingRef, ExtendedData, NetworkId, TaxId, DeliveryNotes, LoyaltyBalance, IsComoCustomer";
		if (execute("Update customers set " + columns.replace(",", " = ?,") + " = ? where CustomerCode = ? COLLATE NOCASE", values) == 0)
			execute("Insert into customers (" + columns + ", CustomerCode) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", values);
		execute("Delete from CustomerDiscounts where CustomerCode = ? COLLATE NOCASE", c.code);
		if (c.discountItemId != null && !c.discountItemId.isEmpty())
			execute("Insert into CustomerDiscounts (CustomerCode, Item) values (?, ?)", c.code, c.discountItemId);
	}

	public void saveAllCustomers(POSDataContainer allFilteredCustomers) throws Exception {
		for (int i = 0; i < allFilteredCustomers.size(); i++)
			updateCustomer((Customer) allFilteredCustomers.get(i));
	}

	public void deleteAllCustomers() throws Exception {
		execute("Delete from customers");
		execute("Delete from CustomerDiscounts");
	}

	/**
	 * Stores the customer's extended data and network id; false when the code is unknown.
	 */
	public boolean updateCustomerExtended(String customerCode, String loyaltyCardId, String driversLicenseNo) throws Exception {
		return execute("Update customers set ExtendedData = ?, NetworkId = ? where CustomerCode = ? COLLATE NOCASE",
				loyaltyCardId, driversLicenseNo, customerCode) > 0;
	}

	private Object[] filterValues(String filterString) {
		String filter = filterString == null ? "" : filterString.trim();
		String like = "%" + filter + "%";
		return new Object[] { filter, like, like, like, like, like, like };
	}

	/**
	 * The short form of the customers whose code, company, contact, name or phone contains the text;
	 * all of them for an empty text.
	 */
	public POSDataContainer getFilteredCustomers(String filterString) throws Exception {
		return getFilteredCustomers(filterString, false);
	}

	/**
	 * As getFilteredCustomers(String); with activeOnly set, only the active customers.
	 */
	public POSDataContainer getFilteredCustomers(String filterString, boolean getOnlySavedCustomers) throws Exception {
		POSDataContainer customers = new POSDataContainer();
		ResultSet rs = query("Select * from customers" + CUSTOMER_FILTER + (getOnlySavedCustomers ? " and IsActive <> 0" : "")
				+ " order by CustomerCode", filterValues(filterString));
		try {
			while (rs.next()) {
				CustomerFiltered customer = new CustomerFiltered();
				customer.isActive = rs.getObject("IsActive") == null || rs.getBoolean("IsActive");
				customer.code = text(rs, "CustomerCode");
				customer.companyName = text(rs, "CompanyName");
				customer.contactName = text(rs, "Contact");
				if (customer.contactName.isEmpty())
					customer.contactName = (text(rs, "First") + " " + text(rs, "Last")).trim();
				customer.phone = text(rs, "Phone");
				customer.address1 = text(rs, "BillTo1");
				customers.add(customer);
			}
		} finally {
			rs.close();
		}
		return customers;
	}

	public int getFilteredCustomersCount(String filterString) throws Exception {
		return intValue("Select count(*) from customers" + CUSTOMER_FILTER, filterValues(filterString));
	}

	/**
	 * The customer types in use, as Strings.
	 */
	public POSDataContainer getAllCustomerTypes() throws Exception {
		return textList("Select distinct Type from customers where Type <> '' order by Type");
	}

	/**
	 * Customer code to Boolean: whether the customer is active.
	 */
	public Hashtable getCustomerStatusHashtable() {
		Hashtable table = new Hashtable();
		try {
			ResultSet rs = query("Select CustomerCode, IsActive from customers");
			try {
				while (rs.next())
					if (rs.getString(1) != null)
						table.put(rs.getString(1), Boolean.valueOf(rs.getObject(2) == null || rs.getBoolean(2)));
			} finally {
				rs.close();
			}
		} catch (Exception e) {
			core.raiseException(e);
		}
		return table;
	}

	/**
	 * Accounting reference to customer code, for the customers that have one.
	 */
	public Hashtable getCustomersAccountingRefTable() throws Exception {
		return textTable("Select AccountingRef, CustomerCode from customers where AccountingRef <> ''");
	}

	/**
	 * The discount items (CustomerDiscountInfo): the items of type discount and those a customer has.
	 */
	public POSDataContainer getCustomerDiscounts() throws Exception {
		POSDataContainer discounts = new POSDataContainer();
		ResultSet rs = query("Select [Item Id], [item description], [Sales Price 1] from apinms where lower([Item Type]) = 'discount'"
				+ " or [Item Id] in (Select Item from CustomerDiscounts) order by [Item Id]");
		try {
			while (rs.next())
				discounts.add(new CustomerDiscountInfo(text(rs, "Item Id"), text(rs, "item description"), rs.getDouble(3) * 100.0, false));
		} finally {
			rs.close();
		}
		return discounts;
	}

	private POSDataContainer readTerms(String sql, Object... values) throws Exception {
		POSDataContainer terms = new POSDataContainer();
		ResultSet rs = query(sql, values);
		try {
			while (rs.next()) {
				CustomerTerm term = new CustomerTerm(rs.getInt("ID"), rs.getInt("DiscountDays"), rs.getDouble("DiscountPercent"),
						text(rs, "Terms"), rs.getInt("DaysUntilDue"));
				term.dueDayOfMonth = rs.getInt("DueDayOfMonth");
				term.noSync = rs.getBoolean("NoSync");
				term.lastChanged = rs.getTimestamp("LastChanged");
				terms.add(term);
			}
		} finally {
			rs.close();
		}
		return terms;
	}

	public POSDataContainer getCustomerTerms() throws Exception {
		return readTerms("Select * from Terms order by ID");
	}

	/**
	 * The terms changed after the last sync, leaving out those marked NoSync. A first sync (null or time
	 * 0) takes every term, those never changed here too.
	 */
	public POSDataContainer getCustomerTermsSync(Timestamp customerTermsLastSync) throws Exception {
		long since = customerTermsLastSync == null ? 0 : customerTermsLastSync.getTime();
		return readTerms("Select * from Terms where (LastChanged > ? or (LastChanged is null and ? <= 0)) and (NoSync is null or NoSync = 0)"
				+ " order by ID", since, since);
	}

	/**
	 * Saves the whole list of terms: a term with id 0 is added, the others are kept under their id,
	 * and terms left out are deleted. Added and changed terms get a new LastChanged time.
	 */
	public void updateCustomerTerms(POSDataContainer customerTermsData) throws Exception {
		Hashtable stored = new Hashtable();
		POSDataContainer current = getCustomerTerms();
		for (int i = 0; i < current.size(); i++) {
			CustomerTerm term = (CustomerTerm) current.get(i);
			stored.put(Integer.valueOf(term.id), term);
		}
		Vector kept = new Vector();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		for (int i = 0; i < customerTermsData.size(); i++) {
			CustomerTerm term = (CustomerTerm) customerTermsData.get(i);
			CustomerTerm old = (CustomerTerm) stored.get(Integer.valueOf(term.id));
			if (old == null) {
				execute("Insert into Terms (DiscountDays, DiscountPercent, Terms, DaysUntilDue, DueDayOfMonth, NoSync, LastChanged) values (?, ?, ?, ?, ?, ?, ?)",
						term.discountDays, term.discountPercent, term.terms, term.daysUntilDue, term.dueDayOfMonth, term.noSync, now);
				term.id = intValue("Select last_insert_rowid()");
			} else if (old.discountDays != term.discountDays || old.discountPercent != term.discountPercent
					|| !old.terms.equals(term.terms) || old.daysUntilDue != term.daysUntilDue || old.dueDayOfMonth != term.dueDayOfMonth
					|| old.noSync != term.noSync) {
				execute("Update Terms set DiscountDays = ?, DiscountPercent = ?, Terms = ?, DaysUntilDue = ?, DueDayOfMonth = ?, NoSync = ?, LastChanged = ? where ID = ?",
						term.discountDays, term.discountPercent, term.terms, term.daysUntilDue, term.dueDayOfMonth, term.noSync, now, term.id);
			}
			kept.add(String.valueOf(term.id));
		}
		deleteOthers("Terms", "ID", kept);
	}

	// ------------------------------------------------------------------------------------------
	// Users and user groups
	// ------------------------------------------------------------------------------------------

	private static long access(ResultSet rs, String lowColumn, String highColumn) throws SQLException {
		return (rs.getLong(highColumn) << 32) | (rs.getLong(lowColumn) & 0xffffffffL);
	}

	/**
	 * Every user, each with its group's access.
	 */
	public POSDataContainer getAllUsers() throws Exception {
		POSDataContainer users = new POSDataContainer();
		ResultSet rs = query("Select u.*, g.Access as GroupAccess, g.Access2 as GroupAccess2 from apuser u"
				+ " left join apusrgrp g on g.GRP = u.[group] order by u.ID");
		try {
			while (rs.next()) {
				User user = new User(text(rs, "user"), text(rs, "password"), text(rs, "group"), access(rs, "GroupAccess", "GroupAccess2"),
						text(rs, "till"), rs.getInt("Logout"), rs.getBoolean("SingleTill"), rs.getInt("ServerId"), rs.getBoolean("IsServer"));
				user.employeeId = text(rs, "employeeId");
				user.userName = text(rs, "UserName");
				user.isDriver = rs.getBoolean("IsDriver");
				users.add(user);
			}
		} finally {
			rs.close();
		}
		return users;
	}

	/**
	 * Saves the whole user list: users are kept under their id, new ones added, the ones left out
	 * deleted. Their pass codes' digests stay as they are.
	 */
	public void updateUsers(POSDataContainer userData) throws Exception {
		Vector kept = new Vector();
		for (int i = 0; i < userData.size(); i++) {
			User user = (User) userData.get(i);
			Object[] values = { user.password, user.group, user.logOutTime, user.till, user.singleTill, user.serverId, user.isServer,
					user.employeeId, user.userName, user.isDriver, user.id };
			if (execute("Update apuser set password = ?, [group] = ?, Logout = ?, till = ?, SingleTill = ?, ServerId = ?, IsServer = ?,"
					+ " employeeId = ?, UserName = ?, IsDriver = ? where [user] = ?", values) == 0)
				execute("Insert into apuser (password, [group], Logout, till, SingleTill, ServerId, IsServer, employeeId, UserName, IsDriver, [user])"
						+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", values);
			kept.add(user.id);
		}
		deleteOthers("apuser", "[user]", kept);
	}

	public String getUsersGroup(String name) throws Exception {
		return textValue("Select [group] from apuser where [user] = ?", name);
	}

	public POSDataContainer getUserGroups() throws Exception {
		POSDataContainer groups = new POSDataContainer();
		ResultSet rs = query("Select * from apusrgrp order by ID");
		try {
			while (rs.next())
				groups.add(new UserGroupInfo(text(rs, "GRP"), access(rs, "Access", "Access2")));
		} finally {
			rs.close();
		}
		return groups;
	}

	/**
	 * Saves the whole list of groups by name; groups left out are deleted.
	 */
	public void updateUserGroups(POSDataContainer userGroups) throws Exception {
		Vector kept = new Vector();
		for (int i = 0; i < userGroups.size(); i++) {
			UserGroupInfo group = (UserGroupInfo) userGroups.get(i);
			Object[] values = { group.groupAccess & 0xffffffffL, group.groupAccess >>> 32, group.groupName };
			if (execute("Update apusrgrp set Access = ?, Access2 = ? where GRP = ?", values) == 0)
				execute("Insert into apusrgrp (Access, Access2, GRP) values (?, ?, ?)", values);
			kept.add(group.groupName);
		}
		deleteOthers("apusrgrp", "GRP", kept);
	}

	/**
	 * The user's pass code digests; empty ones (never null) for an unknown user.
	 */
	public UserSecureCodes getUserSecureCodes(String username) throws Exception {
		UserSecureCodes codes = new UserSecureCodes();
		ResultSet rs = query("Select * from apuser where [user] = ?", username);
		try {
			if (rs.next()) {
				codes.digest = rs.getBytes("Digest");
				codes.salt = rs.getBytes("Salt");
				codes.previousDigest = rs.getBytes("PreviousDigest");
				codes.previousSalt = rs.getBytes("PreviousSalt");
				codes.secondDigest = rs.getBytes("SecondPreviousDigest");
				codes.secondSalt = rs.getBytes("SecondPreviousSalt");
				codes.thirdDigest = rs.getBytes("ThirdPreviousDigest");
				codes.thirdSalt = rs.getBytes("ThirdPreviousSalt");
				codes.changed = rs.getTimestamp("CodeChanged");
				codes.locked = rs.getTimestamp("Locked");
			}
		} finally {
			rs.close();
		}
		return codes;
	}

	public boolean updateUserSecureCodes(String userName, UserSecureCodes currentUserSecureCodes) {
		UserSecureCodes codes = currentUserSecureCodes;
		try {
			return execute("Update apuser set Digest = ?, Salt = ?, PreviousDigest = ?, PreviousSalt = ?, SecondPreviousDigest = ?,"
					+ " SecondPreviousSalt = ?, ThirdPreviousDigest = ?, ThirdPreviousSalt = ?, CodeChanged = ?, Locked = ? where [user] = ?",
					codes.digest, codes.salt, codes.previousDigest, codes.previousSalt, codes.secondDigest, codes.secondSalt,
					codes.thirdDigest, codes.thirdSalt, codes.changed, codes.locked, userName) > 0;
		} catch (Exception e) {
			core.raiseException(e);
			return false;
		}
	}

	/**
	 * The number of logins still allowed with a weak management password. With isTemp set, one login
	 * is used up first (never below 0) and the number left is answered.
	 */
	public int checkStrongPswdCount(boolean isTemp) throws Exception {
		if (isTemp)
			execute("Update Control set StrongPswdCount = StrongPswdCount - 1 where StrongPswdCount > 0");
		return intValue("Select StrongPswdCount from Control");
	}

	// ------------------------------------------------------------------------------------------
	// Tills
	// ------------------------------------------------------------------------------------------

	private POSDataContainer readTills(String sql, Object... values) throws Exception {
		POSDataContainer tills = new POSDataContainer();
		ResultSet rs = query(sql, values);
		try {
			while (rs.next()) {
				Till till = new Till();
				till.name = text(rs, "till");
				till.in = rs.getBoolean("In");
				till.z = rs.getBoolean("Z");
				till.startingCash = rs.getDouble("StartCash");
				till.nextSequence = rs.getInt("Znum");
				till.user = text(rs, "User");
				till.isAutoZ = rs.getBoolean("IsAutoZ");
				till.autoZTime = rs.getTimestamp("AutoZTime");
				till.noSaleCount = rs.getInt("NosaleCount");
				till.station = text(rs, "Station");
				if (rs.getObject("Drawer") != null)
					till.drawerNumber = rs.getInt("Drawer");
				till.openSalesOnly = rs.getBoolean("OpenSalesOnly");
				till.glDepartment = text(rs, "GlDepartment");
				till.active = rs.getObject("Active") == null || rs.getBoolean("Active");
				tills.add(till);
			}
		} finally {
			rs.close();
		}
		return tills;
	}

	/**
	 * The active tills.
	 */
	public POSDataContainer getTills() throws Exception {
		return getTills(false);
	}

	/**
	 * The tills, the inactive ones too when includeInactive is set.
	 */
	public POSDataContainer getTills(boolean moveUpdateToServer) throws Exception {
		return readTills("Select * from aptill" + (moveUpdateToServer ? "" : " where Active is null or Active <> 0") + " order by ID");
	}

	/**
	 * Null when there is no till of that name.
	 */
	public Till getTillByName(String tillName) throws Exception {
		POSDataContainer tills = readTills("Select * from aptill where till = ?", tillName);
		return tills.isEmpty() ? null : (Till) tills.get(0);
	}

	/**
	 * Saves the till under its name, adding it when the name is new.
	 */
	public void updateTill(Till tillChanges) throws Exception {
		Till t = tillChanges;
		Object[] values = { t.in, t.z, t.startingCash, t.nextSequence, t.user, t.isAutoZ, t.autoZTime, t.noSaleCount, t.station,
				t.drawerNumber, t.openSalesOnly, t.glDepartment, t.active, t.name };
		if (execute("Update aptill set [In] = ?, Z = ?, StartCash = ?, Znum = ?, [User] = ?, IsAutoZ = ?, AutoZTime = ?, NosaleCount = ?,"
				+ " Station = ?, Drawer = ?, OpenSalesOnly = ?, GlDepartment = ?, Active = ? where till = ?", values) == 0)
			execute("Insert into aptill ([In], Z, StartCash, Znum, [User], IsAutoZ, AutoZTime, NosaleCount, Station, Drawer, OpenSalesOnly,"
					+ " GlDepartment, Active, till) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", values);
	}

	public void deleteTill(String tillName) throws Exception {
		execute("Delete from aptill where till = ?", tillName);
	}

	public void setTillStartingCash(Till loadTillStartingCash) throws Exception {
		execute("Update aptill set StartCash = ? where till = ?", loadTillStartingCash.startingCash, loadTillStartingCash.name);
	}

	/**
	 * Whether any till is logged in.
	 */
	public boolean getTillsLoggedIn() throws Exception {
		return intValue("Select count(*) from aptill where [In] <> 0") > 0;
	}

	/**
	 * Marks the tills the user holds as logged in or out.
	 */
	public void setShiftIn(String userName, boolean sshiftIn) throws Exception {
		execute("Update aptill set [In] = ? where [User] = ?", sshiftIn, userName);
	}

	// ------------------------------------------------------------------------------------------
	// Tender codes
	// ------------------------------------------------------------------------------------------

	public POSDataContainer getTenderCodes() throws Exception {
		POSDataContainer codes = new POSDataContainer();
		ResultSet rs = query("Select * from aptndcd order by id");
		try {
			while (rs.next()) {
				TenderCode code = new TenderCode(text(rs, "Code"), text(rs, "Description"), text(rs, "type"), text(rs, "glact"),
						text(rs, "Button"), rs.getBoolean("OpenCd"), rs.getDouble("MaxChange"), text(rs, "CardType"), "", "", "");
				if (rs.getObject("ConversionRate") != null)
					code.conversionRate = rs.getDouble("ConversionRate");
				codes.add(code);
			}
		} finally {
			rs.close();
		}
		return codes;
	}

	/**
	 * Saves the tender code under its code, adding it when the code is new.
	 */
	public void updateTenderCode(TenderCode tenderCodeBeingUpdated) throws Exception {
		TenderCode t = tenderCodeBeingUpdated;
		Object[] values = { t.description, t.tenderType, t.glAccount, t.displayText, t.openCd, t.maxChange, t.cardType, t.conversionRate, t.code };
		if (execute("Update aptndcd set Description = ?, type = ?, glact = ?, Button = ?, OpenCd = ?, MaxChange = ?, CardType = ?,"
				+ " ConversionRate = ? where Code = ?", values) == 0)
			execute("Insert into aptndcd (Description, type, glact, Button, OpenCd, MaxChange, CardType, ConversionRate, Code, Active)"
					+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, 1)", values);
	}

	public void deleteTenderCode(String tenderCodeToBeDeleted) throws Exception {
		execute("Delete from aptndcd where Code = ?", tenderCodeToBeDeleted);
	}

	/**
	 * The first two-digit code from 01 that no tender code has yet; nothing is stored.
	 */
	public String createTenderCode() throws Exception {
		Hashtable used = getTenderTypesTable();
		for (int number = 1; number < 100; number++) {
			String code = (number < 10 ? "0" : "") + number;
			if (!used.containsKey(code))
				return code;
		}
		throw new Exception(core.getLiteral("No tender code is free"));
	}

	/**
	 * Tender code to its type letter.
	 */
	public Hashtable getTenderTypesTable() {
		try {
			return textTable("Select Code, type from aptndcd");
		} catch (Exception e) {
			core.raiseException(e);
			return new Hashtable();
		}
	}

	/**
	 * Tender code to its description.
	 */
	public Hashtable getTenderDescriptionsTable() {
		try {
			return textTable("Select Code, Description from aptndcd");
		} catch (Exception e) {
			core.raiseException(e);
			return new Hashtable();
		}
	}

	// ------------------------------------------------------------------------------------------
	// Taxes
	// ------------------------------------------------------------------------------------------

	private POSDataContainer readTaxAuthorities(String sql, Object... values) throws Exception {
		POSDataContainer authorities = new POSDataContainer();
		ResultSet rs = query(sql, values);
		try {
			while (rs.next())
				authorities.add(new TaxAuthority(text(rs, "ID"), text(rs, "Name"), rs.getDouble("Rate"), text(rs, "GlAct")));
		} finally {
			rs.close();
		}
		return authorities;
	}

	public POSDataContainer getAllTaxAuthorities() throws Exception {
		return readTaxAuthorities("Select * from aptxauth order by [key]");
	}

	public POSDataContainer getTaxAuthorities() throws Exception {
		return getAllTaxAuthorities();
	}

	/**
	 * The authorities of one tax code, in the order of its five slots.
	 */
	public POSDataContainer getTaxAuthorities(String taxAuthorityCodeOfCode) throws Exception {
		Vector ids = new Vector();
		ResultSet rs = query("Select Auth1, Auth2, Auth3, Auth4, Auth5 from aptxcode where Code = ?", taxAuthorityCodeOfCode);
		try {
			if (rs.next()) {
				for (int slot = 1; slot <= 5; slot++) {
					String id = rs.getString(slot);
					if (id != null && !id.trim().isEmpty())
						ids.add(id);
				}
			}
		} finally {
			rs.close();
		}
		POSDataContainer authorities = new POSDataContainer();
		for (int i = 0; i < ids.size(); i++)
			authorities.addAll(readTaxAuthorities("Select * from aptxauth where ID = ?", ids.get(i)));
		return authorities;
	}

	/**
	 * Saves the authority under its id, adding it when the id is new.
	 */
	public void updateTaxAuthority(TaxAuthority taxAuthorityData) throws Exception {
		Object[] values = { taxAuthorityData.name, taxAuthorityData.rate, taxAuthorityData.glAccount, taxAuthorityData.id };
		if (execute("Update aptxauth set Name = ?, Rate = ?, GlAct = ? where ID = ?", values) == 0)
			execute("Insert into aptxauth (Name, Rate, GlAct, ID) values (?, ?, ?, ?)", values);
	}

	/**
	 * Saves the whole list of authorities; authorities left out are deleted.
	 */
	public void updateAllTaxAuthorities(POSDataContainer taxAuthoritiesData) throws Exception {
		Vector kept = new Vector();
		for (int i = 0; i < taxAuthoritiesData.size(); i++) {
			TaxAuthority authority = (TaxAuthority) taxAuthoritiesData.get(i);
			updateTaxAuthority(authority);
			kept.add(authority.id);
		}
		deleteOthers("aptxauth", "ID", kept);
	}

	public POSDataContainer getTaxCodes() throws Exception {
		POSDataContainer codes = new POSDataContainer();
		ResultSet rs = query("Select * from aptxcode order by [key]");
		try {
			while (rs.next())
				codes.add(new TaxCode(text(rs, "Code"), text(rs, "Description"), text(rs, "Auth1"), text(rs, "Auth2"),
						text(rs, "Auth3"), text(rs, "Auth4"), text(rs, "Auth5")));
		} finally {
			rs.close();
		}
		return codes;
	}

	/**
	 * Saves the tax code under its code, adding it when the code is new.
	 */
	public void updateTaxCode(TaxCode taxCode) throws Exception {
		Object[] values = { taxCode.description, taxCode.taxAuth1, taxCode.taxAuth2, taxCode.taxAuth3, taxCode.taxAuth4, taxCode.taxAuth5, taxCode.code };
		if (execute("Update aptxcode set Description = ?, Auth1 = ?, Auth2 = ?, Auth3 = ?, Auth4 = ?, Auth5 = ? where Code = ?", values) == 0)
			execute("Insert into aptxcode (Description, Auth1, Auth2, Auth3, Auth4, Auth5, Code) values (?, ?, ?, ?, ?, ?, ?)", values);
	}

	/**
	 * Saves the whole list of tax codes; codes left out are deleted.
	 */
	public void updateAllTaxCodes(POSDataContainer taxCodesData) throws Exception {
		Vector kept = new Vector();
		for (int i = 0; i < taxCodesData.size(); i++) {
			TaxCode taxCode = (TaxCode) taxCodesData.get(i);
			updateTaxCode(taxCode);
			kept.add(taxCode.code);
		}
		deleteOthers("aptxcode", "Code", kept);
	}

	/**
	 * The VAT codes (ValueAddedTax).
	 */
	public POSDataContainer getVatRecords() throws Exception {
		POSDataContainer records = new POSDataContainer();
		ResultSet rs = query("Select * from VatCode order by Id");
		try {
			while (rs.next()) {
				ValueAddedTax vat = new ValueAddedTax(rs.getInt("Id"), text(rs, "Code"), text(rs, "Description"), rs.getDouble("Rate"),
						rs.getDouble("Rate2"), rs.getBoolean("isPiggyback"));
				vat.rate1Description = text(rs, "Rate1Description");
				vat.rate2Description = text(rs, "Rate2Description");
				records.add(vat);
			}
		} finally {
			rs.close();
		}
		return records;
	}

	public POSDataContainer getVatCodes() throws Exception {
		return getVatRecords();
	}

	/**
	 * Saves the whole list of VAT codes: a code with id 0 is added, the others kept under their id,
	 * and codes left out are deleted.
	 */
	public void updateVatRecords(POSDataContainer vatRecordsData) throws Exception {
		Vector kept = new Vector();
		for (int i = 0; i < vatRecordsData.size(); i++) {
			ValueAddedTax vat = (ValueAddedTax) vatRecordsData.get(i);
			Object[] values = { vat.code, vat.description, vat.rate, vat.rate2, vat.isPiggyBack, vat.rate1Description, vat.rate2Description, vat.id };
			if (vat.id <= 0 || execute("Update VatCode set Code = ?, Description = ?, Rate = ?, Rate2 = ?, isPiggyback = ?,"
					+ " Rate1Description = ?, Rate2Description = ? where Id = ?", values) == 0) {
				execute("Insert into VatCode (Code, Description, Rate, Rate2, isPiggyback, Rate1Description, Rate2Description, Id)"
						+ " values (?, ?, ?, ?, ?, ?, ?, ?)", values[0], values[1], values[2], values[3], values[4], values[5], values[6],
						vat.id <= 0 ? null : Integer.valueOf(vat.id));
				vat.id = intValue("Select last_insert_rowid()");
			}
			kept.add(String.valueOf(vat.id));
		}
		deleteOthers("VatCode", "Id", kept);
	}

	public POSDataContainer getAlternateTaxes() throws Exception {
		POSDataContainer taxes = new POSDataContainer();
		ResultSet rs = query("Select * from ApAltTax order by ID");
		try {
			while (rs.next()) {
				AlternateTax tax = new AlternateTax();
				tax.id = rs.getInt("ID");
				tax.itemType = text(rs, "ItemType");
				tax.taxAuthority = text(rs, "Authority");
				tax.taxRate = rs.getDouble("Rate");
				taxes.add(tax);
			}
		} finally {
			rs.close();
		}
		return taxes;
	}

	/**
	 * Replaces the alternate taxes with the list.
	 */
	public void saveAllAlternateTaxes(POSDataContainer allAltTaxes) throws Exception {
		execute("Delete from ApAltTax");
		for (int i = 0; i < allAltTaxes.size(); i++) {
			AlternateTax tax = (AlternateTax) allAltTaxes.get(i);
			execute("Insert into ApAltTax (Authority, ItemType, Rate) values (?, ?, ?)", tax.taxAuthority, tax.itemType, tax.taxRate);
			tax.id = intValue("Select last_insert_rowid()");
		}
	}

	// ------------------------------------------------------------------------------------------
	// The store's settings: apcscent and Control, one row each
	// ------------------------------------------------------------------------------------------

	private static final String SETTINGS_SELECT = "Select * from apcscent, Control limit 1";

	public String getCountry() throws Exception {
		return textValue("Select country from Control");
	}

	public String getSiteName() throws Exception {
		return textValue("Select Site from Control");
	}

	public String getSiteTaxCode() throws Exception {
		return textValue("Select TaxCode from apcscent");
	}

	public String getSerialNumber() throws Exception {
		return textValue("Select Serialno from apcscent");
	}

	public boolean updateSerialNumber(String inputVal) throws Exception {
		return execute("Update apcscent set Serialno = ?", inputVal) > 0;
	}

	/**
	 * "true" when the licence server has blocked the serial number, else "false".
	 */
	public String checkSerialNumberBlocked() throws Exception {
		return String.valueOf(textValue("Select SerialNumberBlocked from apcscent").equalsIgnoreCase("true"));
	}

	public void updateSerialNumberBlocked(String inputVal) throws Exception {
		execute("Update apcscent set SerialNumberBlocked = ?", inputVal);
	}

	/**
	 * The schema version the database has reached.
	 */
	public double getApVersion() throws Exception {
		String version = textValue("Select Version from apcscent").trim();
		return version.isEmpty() ? 0 : Double.parseDouble(version);
	}

	/**
	 * The registration part of apcscent as XML.
	 */
	public String getCentralInfo() throws Exception {
		StringBuffer xml = new StringBuffer("<CentralInfo>");
		ResultSet rs = query("Select * from apcscent limit 1");
		try {
			if (rs.next()) {
				xml.append("<SerialNumber>" + text(rs, "Serialno") + "</SerialNumber>");
				xml.append("<Registration>" + text(rs, "Registration") + "</Registration>");
				xml.append("<PurchasedFrom>" + text(rs, "PurchasedFrom") + "</PurchasedFrom>");
				xml.append("<Version>" + text(rs, "Version") + "</Version>");
				xml.append("<NewName>" + text(rs, "NewName") + "</NewName>");
				xml.append("<NewAdd1>" + text(rs, "NewAdd1") + "</NewAdd1>");
				xml.append("<NewAdd2>" + text(rs, "NewAdd2") + "</NewAdd2>");
				xml.append("<NewCity>" + text(rs, "NewCity") + "</NewCity>");
				xml.append("<NewState>" + text(rs, "NewState") + "</NewState>");
				xml.append("<NewZip>" + text(rs, "NewZip") + "</NewZip>");
			}
		} finally {
			rs.close();
		}
		xml.append("</CentralInfo>");
		return xml.toString();
	}

	/**
	 * The numbers, codes and options of the company; lastTransactionNumber and lastInvoiceNumber are
	 * the highest ones the sales hold.
	 */
	public CompanySetupInfo getCompanySetup() throws Exception {
		CompanySetupInfo info = new CompanySetupInfo(0, 0, "", "", "", "", "", false, 0, "", 0, 0, 0, 0, 0, "");
		ResultSet rs = query(SETTINGS_SELECT);
		try {
			if (rs.next()) {
				info.transactionNumber = rs.getInt("Trans");
				info.invoiceNumber = rs.getInt("InvNum");
				info.salesTaxCode = text(rs, "TaxCode");
				info.tenderSummaryAcct = text(rs, "TenderSummaryAct");
				info.qbClassExports = text(rs, "Class");
				info.siteName = text(rs, "Site");
				info.country = text(rs, "country");
				info.useVat = rs.getBoolean("useVAT");
				info.creditCardLimit = rs.getDouble("CCReceiptAmount");
				info.archiveTime = text(rs, "ArchiveTime");
				info.dayStartTime = rs.getInt("DayStartTime");
				info.serviceFeeAmount = rs.getDouble("ServiceFeeAmount");
				info.serviceFeePercent = rs.getDouble("ServiceFeePercent");
				info.serviceFeeLimit = rs.getDouble("ServiceFeeLimit");
				info.vatGlAccount = text(rs, "VatGlAccount");
				info.returnNumber = rs.getInt("ReturnNumber");
				info.invoiceAccount = rs.getInt("InvoiceAccount");
				info.invoicePayment = rs.getInt("InvoicePayment");
				info.invoiceOrder = rs.getInt("InvoiceOrder");
				info.credsOnFile = rs.getBoolean("CredsOnFile");
				info.orderReadySMSMessage = text(rs, "OrderReadySMSMessage");
				info.smsAuth1 = text(rs, "SmsAuth1");
				info.smsAuth2 = text(rs, "SmsAuth2");
				info.smsAuth3 = text(rs, "SmsAuth3");
				info.smsPhone = text(rs, "SmsPhone");
				info.roundUpAmount1 = rs.getDouble("RoundUpAmount1");
				info.roundUpAmount2 = rs.getDouble("RoundUpAmount2");
				info.roundUpAmount3 = rs.getDouble("RoundUpAmount3");
				info.roundUpAmount4 = rs.getDouble("RoundUpAmount4");
				info.carryOutLabels = rs.getBoolean("CarryOutLabels");
				info.deliveryLabels = rs.getBoolean("DeliveryLabels");
				info.dineInLabels = rs.getBoolean("DineInLabels");
				info.strongPswdCount = rs.getInt("StrongPswdCount");
				info.nextAutoSku = rs.getInt("NextAutoSku");
				info.timeZone = text(rs, "TimeZone");
				info.israelInvoiceThresholdAmount = rs.getDouble("IsraelInvoiceThresholdAmount");
				info.cashDiscountPercent = rs.getDouble("CashDiscountPercent");
				info.accountingInvoicePrefix = text(rs, "AccountingInvoicePrefix");
				info.useAccuPOSEmailAsSender = rs.getBoolean("UseAccuPOSEmailAsSender");
			}
		} finally {
			rs.close();
		}
		rs = query("Select max([Key]), max(InvNum) from apcshead");
		try {
			if (rs.next()) {
				info.lastTransactionNumber = rs.getInt(1);
				info.lastInvoiceNumber = rs.getInt(2);
			}
		} finally {
			rs.close();
		}
		return info;
	}

	/**
	 * Stores the company setup. The weak-password login count is kept by checkStrongPswdCount alone,
	 * and the last numbers come from the sales, so neither is written here.
	 */
	public void updateCompanySetup(CompanySetupInfo companySetupInfo) throws Exception {
		CompanySetupInfo c = companySetupInfo;
		execute("Update apcscent set Trans = ?, InvNum = ?, TaxCode = ?, TenderSummaryAct = ?",
				c.transactionNumber, c.invoiceNumber, c.salesTaxCode, c.tenderSummaryAcct);
		execute("Update Control set Class = ?, Site = ?, country = ?, useVAT = ?, CCReceiptAmount = ?, ArchiveTime = ?, DayStartTime = ?,"
				+ " ServiceFeeAmount = ?, ServiceFeePercent = ?, ServiceFeeLimit = ?, VatGlAccount = ?, ReturnNumber = ?, InvoiceAccount = ?,"
				+ " InvoicePayment = ?, InvoiceOrder = ?, CredsOnFile = ?, OrderReadySMSMessage = ?, SmsAuth1 = ?, SmsAuth2 = ?, SmsAuth3 = ?,"
				+ " SmsPhone = ?, RoundUpAmount1 = ?, RoundUpAmount2 = ?, RoundUpAmount3 = ?, RoundUpAmount4 = ?, CarryOutLabels = ?,"
				+ " DeliveryLabels = ?, DineInLabels = ?, NextAutoSku = ?, TimeZone = ?, IsraelInvoiceThresholdAmount = ?,"
				+ " CashDiscountPercent = ?, AccountingInvoicePrefix = ?, UseAccuPOSEmailAsSender = ?",
				c.qbClassExports, c.siteName, c.country, c.useVat, c.creditCardLimit, c.archiveTime, c.dayStartTime,
				c.serviceFeeAmount, c.serviceFeePercent, c.serviceFeeLimit, c.vatGlAccount, c.returnNumber, c.invoiceAccount,
				c.invoicePayment, c.invoiceOrder, c.credsOnFile, c.orderReadySMSMessage, c.smsAuth1, c.smsAuth2, c.smsAuth3,
				c.smsPhone, c.roundUpAmount1, c.roundUpAmount2, c.roundUpAmount3, c.roundUpAmount4, c.carryOutLabels,
				c.deliveryLabels, c.dineInLabels, c.nextAutoSku, c.timeZone, c.israelInvoiceThresholdAmount,
				c.cashDiscountPercent, c.accountingInvoicePrefix, c.useAccuPOSEmailAsSender);
	}

	public ReceiptPrintSetup getReceiptPrintSetup() throws Exception {
		ResultSet rs = query(SETTINGS_SELECT);
		try {
			if (!rs.next())
				return null;
			ReceiptPrintSetup setup = new ReceiptPrintSetup(text(rs, "CoName"), text(rs, "CoAdd1"), text(rs, "CoAdd2"), text(rs, "CoCity"),
					text(rs, "CoState"), text(rs, "CoZip"), text(rs, "CoPhone"), text(rs, "CoFax"), text(rs, "CoEmail"), text(rs, "Savings"),
					text(rs, "InvMsg"), rs.getBoolean("PrintSKU"), rs.getBoolean("printCustomerCompanyName"), rs.getBoolean("PrintCustomerCode"),
					rs.getBoolean("printCustomerName"), rs.getBoolean("printCustomerContact"), rs.getBoolean("printCustomerAddress"),
					rs.getBoolean("PrintCustomerBalance"), rs.getBoolean("printCustomerPhone"), rs.getBoolean("EmailReceipts"),
					text(rs, "EmailAccount"), text(rs, "EmailSMTPServer"), text(rs, "EmailSMTPPort"), text(rs, "EmailPassword"),
					text(rs, "EmailSubject"));
			setup.receiptCurrencyDecimalNumber = rs.getInt("ReceiptCurrencyDecimals");
			setup.receiptQuantityDecimalNumber = rs.getInt("ReceiptQuantityDecimals");
			setup.receiptDateTimeFormat = text(rs, "ReceiptDateTimeFormat");
			return setup;
		} finally {
			rs.close();
		}
	}

	public void updateReceiptPrintSetup(ReceiptPrintSetup rpSetup) throws Exception {
		ReceiptPrintSetup r = rpSetup;
		execute("Update apcscent set CoName = ?, CoAdd1 = ?, CoAdd2 = ?, CoCity = ?, CoState = ?, CoZip = ?, CoPhone = ?, CoFax = ?,"
				+ " CoEmail = ?, Savings = ?, InvMsg = ?", r.companyName, r.companyAddress1, r.companyAddress2, r.companyCity,
				r.companyState, r.companyZip, r.companyPhone, r.companyFax, r.companyEmail, r.savingsMessage, r.invoiceMessage);
		execute("Update Control set PrintSKU = ?, printCustomerCompanyName = ?, PrintCustomerCode = ?, printCustomerName = ?,"
				+ " printCustomerContact = ?, printCustomerAddress = ?, PrintCustomerBalance = ?, printCustomerPhone = ?, EmailReceipts = ?,"
				+ " EmailAccount = ?, EmailSMTPServer = ?, EmailSMTPPort = ?, EmailPassword = ?, EmailSubject = ?,"
				+ " ReceiptCurrencyDecimals = ?, ReceiptQuantityDecimals = ?, ReceiptDateTimeFormat = ?", r.printSKU, r.printCompanyName,
				r.printCustomerCode, r.printCustomerName, r.printCustomerContact, r.printCustomerAddress, r.printCustomerBalance,
				r.printCustomerPhone, r.receiptEmailFlag, r.receiptEmailAccount, r.receiptEmailSMTPServer, r.receiptEmailSMTPPort,
				r.receiptEmailPassword, r.receiptEmailSubject, r.receiptCurrencyDecimalNumber, r.receiptQuantityDecimalNumber,
				r.receiptDateTimeFormat);
	}

	public BarCodeInfo getBarCodeSetup() throws Exception {
		BarCodeInfo info = new BarCodeInfo(new JSONString());
		ResultSet rs = query("Select * from Control limit 1");
		try {
			if (rs.next()) {
				info.prefix = text(rs, "BarCodePrefix");
				info.itemStart = rs.getInt("BarCodeItemStart");
				info.itemLength = rs.getInt("BarCodeItemLength");
				info.priceStart = rs.getInt("BarCodePriceStart");
				info.priceLength = rs.getInt("BarCodePriceLength");
				info.priceDivisor = rs.getInt("BarCodePriceDivisor");
				info.weightStart = rs.getInt("BarCodeWeightStart");
				info.weightLength = rs.getInt("BarCodeWeightLength");
				info.weightDivisor = rs.getInt("BarCodeWeightDivisor");
			}
		} finally {
			rs.close();
		}
		return info;
	}

	public void updateBarCodeSetup(BarCodeInfo barCodeInfo) throws Exception {
		BarCodeInfo b = barCodeInfo;
		execute("Update Control set BarCodePrefix = ?, BarCodeItemStart = ?, BarCodeItemLength = ?, BarCodePriceStart = ?,"
				+ " BarCodePriceLength = ?, BarCodePriceDivisor = ?, BarCodeWeightStart = ?, BarCodeWeightLength = ?, BarCodeWeightDivisor = ?",
				b.prefix, b.itemStart, b.itemLength, b.priceStart, b.priceLength, b.priceDivisor, b.weightStart, b.weightLength, b.weightDivisor);
	}

	/**
	 * The backup folder the user chose, the date of the last backup as text, and the days between.
	 */
	public BackupInfo getBackupInfo() throws Exception {
		BackupInfo info = new BackupInfo();
		ResultSet rs = query("Select LastBackupPath, LastBackupDate, NextBackupDays from Control limit 1");
		try {
			if (rs.next()) {
				info.backupPath = text(rs, "LastBackupPath");
				info.lastBackupDate = rs.getString("LastBackupDate");
				info.nextBackupDays = rs.getInt("NextBackupDays");
			}
		} finally {
			rs.close();
		}
		return info;
	}

	public void updateBackupInfo(BackupInfo backupInfo) throws Exception {
		execute("Update Control set LastBackupPath = ?, LastBackupDate = ?, NextBackupDays = ?", backupInfo.backupPath,
				backupInfo.lastBackupDate, backupInfo.nextBackupDays);
	}

	/**
	 * includeTipLimit is the guest count from which a gratuity is added, -1 for always.
	 */
	public GratuitySetup getGratuitySetup() throws Exception {
		ResultSet rs = query("Select tips, IncludeTips, SendTips from Control limit 1");
		try {
			return rs.next() ? new GratuitySetup(rs.getBoolean(1), rs.getInt(2), rs.getBoolean(3)) : new GratuitySetup(false, 0, false);
		} finally {
			rs.close();
		}
	}

	public void updateGratuitySetup(GratuitySetup gratuitySetup) throws Exception {
		execute("Update Control set tips = ?, IncludeTips = ?, SendTips = ?", gratuitySetup.tipsHandling, gratuitySetup.includeTipLimit,
				gratuitySetup.sendTips);
	}

	public int getAutoGratuitySize() throws Exception {
		return intValue("Select IncludeTips from Control");
	}

	/**
	 * The default price column, the highest price and quantity a line may take, and whether to reprice.
	 */
	public PricingSetup getPricingSetup() throws Exception {
		ResultSet rs = query("Select PriceColumn, PriceHigh, QuantityHigh, Reprice from apcscent, Control limit 1");
		try {
			return rs.next() ? new PricingSetup(rs.getInt(1), rs.getDouble(2), rs.getDouble(3), rs.getBoolean(4)) : new PricingSetup(0, 0, 0, false);
		} finally {
			rs.close();
		}
	}

	public void updatePricingSetup(PricingSetup inputPricingSetupData) throws Exception {
		execute("Update apcscent set PriceColumn = ?", inputPricingSetupData.priceColumn);
		execute("Update Control set PriceHigh = ?, QuantityHigh = ?, Reprice = ?", inputPricingSetupData.priceLimit,
				inputPricingSetupData.quantityLimit, inputPricingSetupData.repriceCheck);
	}

	/**
	 * The amount from which a card receipt is printed.
	 */
	public double getCreditCardReceiptThreshhold() throws Exception {
		ResultSet rs = query("Select CCReceiptAmount from Control");
		try {
			return rs.next() ? rs.getDouble(1) : 0;
		} finally {
			rs.close();
		}
	}

	/**
	 * Counts one message sent through the named SMS setup.
	 */
	public void incrementSMSCount(String whichSMSSetup) throws Exception {
		if (execute("Update SMSCounts set Count = Count + 1 where Setup = ?", whichSMSSetup) == 0)
			execute("Insert into SMSCounts (Setup, Count) values (?, 1)", whichSMSSetup);
	}

	// ------------------------------------------------------------------------------------------
	// Comp and discount reasons, course names, operator messages
	// ------------------------------------------------------------------------------------------

	/**
	 * The comp reasons as Strings, in the order they were added.
	 */
	public POSDataContainer getCompReasons() throws Exception {
		return textList("Select Description from CompReasons order by Id");
	}

	/**
	 * Reason id (Integer) to text.
	 */
	public Hashtable getCompReasonsHashtable() throws Exception {
		return idTable("Select Id, Description from CompReasons");
	}

	public Hashtable getCompReasonsTable() {
		try {
			return getCompReasonsHashtable();
		} catch (Exception e) {
			core.raiseException(e);
			return new Hashtable();
		}
	}

	/**
	 * Saves the whole list of reason texts: a text already stored keeps its id, a new one is added,
	 * and texts left out are deleted.
	 */
	private void saveReasonList(String table, POSDataContainer reasons) throws Exception {
		Vector kept = new Vector();
		for (int i = 0; i < reasons.size(); i++) {
			String reason = (String) reasons.get(i);
			if (intValue("Select count(*) from " + table + " where Description = ?", reason) == 0)
				execute("Insert into " + table + " (Description) values (?)", reason);
			kept.add(reason);
		}
		Vector gone = new Vector();
		POSDataContainer stored = textList("Select Description from " + table);
		for (int i = 0; i < stored.size(); i++)
			if (!kept.contains(stored.get(i)))
				gone.add(stored.get(i));
		for (int i = 0; i < gone.size(); i++)
			execute("Delete from " + table + " where Description = ?", gone.get(i));
	}

	/**
	 * Saves each reason under its id; one with an id of 0 or less, or an unknown id, is added.
	 */
	private void saveReasonTable(String table, Hashtable reasons) throws Exception {
		Enumeration keys = reasons.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			int id = intKey(key);
			Object reason = reasons.get(key);
			if (id <= 0 || execute("Update " + table + " set Description = ? where Id = ?", reason, id) == 0)
				execute("Insert into " + table + " (Description, Id) values (?, ?)", reason, id <= 0 ? null : Integer.valueOf(id));
		}
	}

	private void deleteReasons(String table, Vector ids) throws Exception {
		for (int i = 0; i < ids.size(); i++)
			execute("Delete from " + table + " where Id = ?", intKey(ids.get(i)));
	}

	public void updateCompReasons(POSDataContainer compReasonsData) throws Exception {
		saveReasonList("CompReasons", compReasonsData);
	}

	public void updateCompReasons(Hashtable compReasons) throws Exception {
		saveReasonTable("CompReasons", compReasons);
	}

	public void deleteCompReasons(Vector vectorOfCompReasonIds) throws Exception {
		deleteReasons("CompReasons", vectorOfCompReasonIds);
	}

	/**
	 * The discount reasons as Strings, in the order they were added.
	 */
	public POSDataContainer getDiscountReasons() throws Exception {
		return textList("Select Description from DiscountReasons order by Id");
	}

	public Hashtable getDiscountReasonsHashtable() throws Exception {
		return idTable("Select Id, Description from DiscountReasons");
	}

	public void updateDiscountReasons(POSDataContainer discountReasonsData) throws Exception {
		saveReasonList("DiscountReasons", discountReasonsData);
	}

	public void updateDiscountReasons(Hashtable discountReasons) throws Exception {
		saveReasonTable("DiscountReasons", discountReasons);
	}

	public void deleteDiscountReasons(Vector vectorOfDiscountReasonId) throws Exception {
		deleteReasons("DiscountReasons", vectorOfDiscountReasonId);
	}

	/**
	 * The course names as Strings, by course number.
	 */
	public POSDataContainer getCourseNames() throws Exception {
		return textList("Select Name from CourseNames order by Number");
	}

	/**
	 * Course number (Integer) to name.
	 */
	public Hashtable getCourseNamesHashtable() throws Exception {
		return idTable("Select Number, Name from CourseNames");
	}

	/**
	 * Replaces the course names with the table's.
	 */
	public boolean updateCourseNames(Hashtable courseNames) throws Exception {
		execute("Delete from CourseNames");
		Enumeration keys = courseNames.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			execute("Insert into CourseNames (Number, Name) values (?, ?)", intKey(key), courseNames.get(key));
		}
		return true;
	}

	/**
	 * The item types that have an operator message.
	 */
	public POSDataContainer getAllOperatorMessages() throws Exception {
		return textList("Select code from OperatorMessages order by code");
	}

	/**
	 * The message for the item type, "" when it has none.
	 */
	public String getOperatorMessage(String messageKey) throws Exception {
		return textValue("Select message from OperatorMessages where code = ?", messageKey);
	}

	/**
	 * Stores the message for the item type; an empty message removes it.
	 */
	public void saveOperatorMessage(String messageKey, String message) throws Exception {
		execute("Delete from OperatorMessages where code = ?", messageKey);
		if (message != null && !message.isEmpty())
			execute("Insert into OperatorMessages (code, message) values (?, ?)", messageKey, message);
	}

	// ------------------------------------------------------------------------------------------
	// Tables, POS stations, authorized devices, the loyalty program
	// ------------------------------------------------------------------------------------------

	public POSDataContainer getTables() throws Exception {
		POSDataContainer tables = new POSDataContainer();
		ResultSet rs = query("Select * from Tables order by Id");
		try {
			while (rs.next()) {
				Table table = new Table();
				table.id = rs.getInt("Id");
				table.name = text(rs, "Name");
				table.room = text(rs, "Room");
				table.type = text(rs, "Type");
				table.turn = rs.getInt("Turn");
				table.x = rs.getInt("X");
				table.y = rs.getInt("Y");
				tables.add(table);
			}
		} finally {
			rs.close();
		}
		return tables;
	}

	/**
	 * Saves the whole list of tables: one with id 0 is added, the others keep their id, and tables left
	 * out are deleted.
	 */
	public void updateTables(POSDataContainer tablesData) throws Exception {
		Vector kept = new Vector();
		for (int i = 0; i < tablesData.size(); i++) {
			Table table = (Table) tablesData.get(i);
			Object[] values = { table.name, table.room, table.type, table.turn, table.x, table.y, table.id };
			if (table.id <= 0 || execute("Update Tables set Name = ?, Room = ?, Type = ?, Turn = ?, X = ?, Y = ? where Id = ?", values) == 0) {
				execute("Insert into Tables (Name, Room, Type, Turn, X, Y, Id) values (?, ?, ?, ?, ?, ?, ?)", table.name, table.room,
						table.type, table.turn, table.x, table.y, table.id <= 0 ? null : Integer.valueOf(table.id));
				table.id = intValue("Select last_insert_rowid()");
			}
			kept.add(String.valueOf(table.id));
		}
		deleteOthers("Tables", "Id", kept);
	}

	/**
	 * Deletes the table of that name.
	 */
	public void deleteTable(String tableId) throws Exception {
		execute("Delete from Tables where Name = ?", tableId);
	}

	/**
	 * Station id (its Path) to name.
	 */
	public Hashtable getPOSStations() throws Exception {
		return textTable("Select Path, Name from Stations");
	}

	/**
	 * The name of the station with that id, "" when unknown.
	 */
	public String getPOSStation(String pathKey) throws Exception {
		return textValue("Select Name from Stations where Path = ?", pathKey);
	}

	/**
	 * Names each station of the table (id to name), adding those not yet known.
	 */
	public void updatePOSStations(Hashtable posStationTable) throws Exception {
		Enumeration keys = posStationTable.keys();
		while (keys.hasMoreElements()) {
			Object id = keys.nextElement();
			Object name = posStationTable.get(id);
			if (execute("Update Stations set Name = ? where Path = ?", name, id) == 0)
				execute("Insert into Stations (Name, Path) values (?, ?)", name, id);
		}
	}

	public void deletePOSStation(String posStationCode) throws Exception {
		execute("Delete from Stations where Path = ?", posStationCode);
	}

	/**
	 * The authorized device names, each mapped to itself.
	 */
	public Hashtable getAuthorizedDevices() throws Exception {
		return textTable("Select Name, Name from AuthorizedDevices");
	}

	public void updateAuthorizedDevice(String authorizeDeviceName) throws Exception {
		execute("Insert or ignore into AuthorizedDevices (Name) values (?)", authorizeDeviceName);
	}

	public void deleteAuthorizedDevice(String deviceName) throws Exception {
		execute("Delete from AuthorizedDevices where Name = ?", deviceName);
	}

	/**
	 * The loyalty program, null when none is set up.
	 */
	public LoyaltyProg getLoyaltyProgram() throws Exception {
		ResultSet rs = query("Select * from LoyaltyProgram order by Id limit 1");
		try {
			if (!rs.next())
				return null;
			return new LoyaltyProg(rs.getInt("Id"), rs.getDouble("BuyQuantity"), rs.getDouble("BuyTotal"), text(rs, "BuyTypes"),
					text(rs, "RewardTypes"));
		} finally {
			rs.close();
		}
	}

	/**
	 * Stores the one loyalty program.
	 */
	public void updateLoyaltyProgram(LoyaltyProg loyaltyProg) throws Exception {
		Object[] values = { loyaltyProg.buyQuantity, loyaltyProg.buyTotal, loyaltyProg.buyTypes, loyaltyProg.rewardTypes };
		if (execute("Update LoyaltyProgram set BuyQuantity = ?, BuyTotal = ?, BuyTypes = ?, RewardTypes = ?"
				+ " where Id = (Select min(Id) from LoyaltyProgram)", values) == 0) {
			execute("Insert into LoyaltyProgram (BuyQuantity, BuyTotal, BuyTypes, RewardTypes) values (?, ?, ?, ?)", values);
		}
		loyaltyProg.id = intValue("Select min(Id) from LoyaltyProgram");
	}

	// ------------------------------------------------------------------------------------------
	// The database itself
	// ------------------------------------------------------------------------------------------

	public String getDriverName() {
		return "SQLite";
	}

	public String getDatabasePath() {
		return databasePath;
	}

	public String getDatabaseHost() {
		return databaseHost;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getDatabaseUser() {
		return databaseUser;
	}

	public String getDatabasePswd() {
		return databasePswd;
	}

	public String getMsAccessPath() {
		return msAccessPath;
	}

	/**
	 * The backup folder: the module's backupPath setting, else the one chosen in the backup settings,
	 * else the folder "backup" beside the database.
	 */
	public String getBackupPath() {
		String path = backupPath;
		if (path.isEmpty()) {
			try {
				path = getBackupInfo().backupPath;
			} catch (Exception e) {
				core.raiseException(e);
			}
		}
		if (path.isEmpty())
			path = new File(new File(databasePath).getParentFile(), "backup").getAbsolutePath();
		return path;
	}

	/**
	 * Row counts of the main tables and the file's size, as XML.
	 */
	public String getDatabaseStatistics() {
		StringBuffer xml = new StringBuffer();
		try {
			xml.append("<Customers>" + intValue("Select count(*) from customers") + "</Customers>");
			xml.append("<Items>" + intValue("Select count(*) from apinms") + "</Items>");
			xml.append("<Orders>" + intValue("Select count(*) from apcshead") + "</Orders>");
			xml.append("<Users>" + intValue("Select count(*) from apuser") + "</Users>");
			xml.append("<Size>" + new File(databasePath).length() + "</Size>");
		} catch (Exception e) {
			core.raiseException(e);
		}
		return xml.toString();
	}

	/**
	 * Copies the database file into the backup folder as AccuPOS-<date>-<time>.bak, after writing any
	 * pending log into it.
	 */
	public boolean backupDatabase() {
		try {
			File folder = new File(getBackupPath());
			folder.mkdirs();
			File backup = new File(folder, "AccuPOS-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".bak");
			synchronized (this) {
				Statement stmt = getDatabaseConnection().createStatement();
				try {
					stmt.execute("PRAGMA wal_checkpoint(TRUNCATE)");
				} finally {
					stmt.close();
				}
				Files.copy(new File(databasePath).toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (Exception e) {
			core.raiseException(e);
			return false;
		}
	}

	/**
	 * Puts a backup (a path, or a file name in the backup folder) in place of the database and brings
	 * its schema up to date. False when the file is missing or the copy fails.
	 */
	public boolean restoreDatabase(String backupFilePath) {
		File backup = new File(backupFilePath);
		if (!backup.isAbsolute())
			backup = new File(getBackupPath(), backupFilePath);
		if (!backup.isFile())
			return false;
		try {
			synchronized (this) {
				if (connection != null)
					connection.close();
				connection = null;
				new File(databasePath + "-wal").delete();
				new File(databasePath + "-shm").delete();
				Files.copy(backup.toPath(), new File(databasePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Exception e) {
			core.raiseException(e);
			return false;
		}
		checkDatabase();
		return true;
	}

	/**
	 * Brings the schema up to date, as initialize does.
	 */
	public void checkDatabase() {
		try {
			Statement stmt = getDatabaseConnection().createStatement();
			try {
				String version = textValue("Select Version from apcscent").trim();
				if (version.isEmpty())
					version = "14.1";
				POSDataCheckDatabase checker = new POSDataCheckDatabase();
				checker.core = core;
				checker.checkDatabaseLegacy(stmt, false, false, version);
				upgradeSchema(stmt, textValue("Select Version from apcscent").trim());
			} finally {
				stmt.close();
			}
		} catch (Exception e) {
			core.raiseException(e);
		}
	}

	/**
	 * Keeps the command; this module runs no commands.
	 */
	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * Closes the connection; the next call that needs it opens it again.
	 */
	public synchronized void shutDown() {
		try {
			if (connection != null)
				connection.close();
			connection = null;
		} catch (SQLException e) {
			core.raiseException(e);
		}
	}
}
