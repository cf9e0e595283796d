package DraneRel;

import MilaRa.Utility;
import QuasaLix.Customer;
import QuasaLix.DataChange;
import QuasaLix.DataSummary;
import QuasaLix.DeliveryAddress;
import QuasaLix.DisplayItem;
import QuasaLix.DisplayOrder;
import QuasaLix.DisplayPrinter;
import QuasaLix.EConduitTerminal;
import QuasaLix.Item;
import QuasaLix.ItemChoice;
import QuasaLix.ItemSold;
import QuasaLix.ItemTypeNetReportData;
import QuasaLix.LineItem;
import QuasaLix.LoyaltyPurchase;
import QuasaLix.Order;
import QuasaLix.OrderCounts;
import QuasaLix.POSDataContainer;
import QuasaLix.ReportItemSold;
import QuasaLix.ReportItemType;
import QuasaLix.ReportTender;
import QuasaLix.Reset;
import QuasaLix.ServerLocation;
import QuasaLix.SummaryData;
import QuasaLix.SyncControl;
import QuasaLix.TaxAuthority;
import QuasaLix.Taxes;
import QuasaLix.Tender;
import QuasaLix.TenderNetReportData;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * The data methods on orders, their lines and tenders, resets and the reports drawn from them, sync
 * control, remote displays, terminals, delivery addresses and post-auth records.
 * Its schema steps are numbered 20.x.
 *
 * How the sales tables are used here:
 * - apcshead holds one row per order, keyed by the order (transaction) number. An order is open
 *   while DateInvoiced is null; InvNum is its receipt number once invoiced. Ztill is the till (the
 *   order's shift) and Znum the sequence of the till's reset that closed it: 0 until the till is
 *   reset (Z-out), so the current shift of a till is its invoiced rows with Znum 0.
 * - apcsitem and apcstend rows belong to an order by HeadKey / Tran. Their Key is the order number
 *   times 1000 plus the line or tender id within the order (LineItem.id, Tender.id), which keeps
 *   the keys unique over all orders. Orders read back for the POS carry the ids within the order;
 *   the reports and tender look-ups carry the whole key (the signature report takes the order
 *   number back as key / 1000).
 * - aptax holds the tax of each authority per order; Resets one row per till reset (Z-out), with
 *   MasterSequence set on the tills' resets that a master reset closed together. The master reset
 *   itself is the row of the till "Master".
 */
public abstract class POSDataSQLiteSales extends POSDataSQLiteSettings {

	/** The till of the master reset (MasterZOut reports it under this name). */
	protected static final String MASTER_TILL = "Master";

	/** Line and tender keys are the order number times this, plus the id within the order. */
	protected static final int KEY_FACTOR = 1000;

	/** The tables whose changes the host sync (HostDataAccess) asks about. */
	protected static final String[] HOST_SYNC_TABLES = { "AdjustmentSessions", "ApAltTax", "Breaks", "ChoiceKeys", "CompReasons",
			"CourseNames", "Customers", "CustomerDiscounts", "DiscountReasons", "EConduitTerminals", "Employees", "FlexGroupDetail",
			"FlexGroups", "FollowOnItems", "FoodStampTypes", "InventoryCounts", "ItemAttributes", "ItemCategories", "ItemGroups",
			"Logo", "NoPartialQuantityItems", "OperatorMessages", "POSStations", "PriceChanges", "PriceChangeSessions",
			"PriceLevelTimes", "ProductLines", "QualifyingQtyTypes", "ReceivingCounts", "ReceivingSessions", "RemoteDisplayItems",
			"RemoteDisplays", "Resets", "SalePrice", "ServerLocations", "TCcontrol", "Tables", "Terms", "UnitOfMeasure", "VatCode",
			"Vendors", "apcscent", "apcskeys", "apinms", "aptill", "aptndcd", "aptxauth", "aptxcode", "apuser", "apusrgrp", "Control" };

	/**
	 * 20.0: the columns of orders, lines and tenders that the helpers' schema lacks, and the tables
	 * of remote displays, eConduit terminals, delivery addresses, regional servers and their sync
	 * controls, host and image sync control, data changes and end-of-day report results.
	 */
	@Override
	protected String upgradeSchema(Statement stmt, String version) throws SQLException {
		version = super.upgradeSchema(stmt, version);
		version = upgradeStep(stmt, version, "20.0",
				"ALTER TABLE apcshead ADD COLUMN [Driver] TEXT(50)",
				"ALTER TABLE apcshead ADD COLUMN [Delivery] BIT",
				"ALTER TABLE apcshead ADD COLUMN [DeliveryAddressId] INTEGER DEFAULT 0",
				"ALTER TABLE apcshead ADD COLUMN [PreTipAmount] FLOAT DEFAULT 0",
				"ALTER TABLE apcshead ADD COLUMN [Location] TEXT(50)",
				"ALTER TABLE apcshead ADD COLUMN [Status] TEXT(50)",
				"ALTER TABLE apcshead ADD COLUMN [ProcessStatus] TEXT(50)",
				"ALTER TABLE apcshead ADD COLUMN [CurrentCourse] TEXT(50)",
				"ALTER TABLE apcshead ADD COLUMN [OrderType] TEXT(50)",
				"ALTER TABLE apcshead ADD COLUMN [InvoiceApprovalNumber] TEXT(50)",
				"ALTER TABLE apcshead ADD COLUMN [DateCompleted] DATETIME",
				"ALTER TABLE apcshead ADD COLUMN [DateRequested] DATETIME",
				"ALTER TABLE apcshead ADD COLUMN [PriceLevel] INTEGER DEFAULT 0",
				"ALTER TABLE apcshead ADD COLUMN [PreAuthRecordNumber] TEXT(50)",
				"ALTER TABLE apcshead ADD COLUMN [ComoConfirmationCode] TEXT(50)",
				"ALTER TABLE apcshead ADD COLUMN [AutoGratuityAmount] FLOAT DEFAULT 0",
				"ALTER TABLE apcshead ADD COLUMN [DiscountAmount] FLOAT DEFAULT 0",
				"ALTER TABLE apcshead ADD COLUMN [CloudTimeStamp] DATETIME",
				"ALTER TABLE apcshead ADD COLUMN [LiveAccountingTimeStamp] DATETIME",
				"ALTER TABLE apcshead ADD COLUMN [Updated] DATETIME",
				"ALTER TABLE apcsitem ADD COLUMN [AltDescription] TEXT",
				"ALTER TABLE apcsitem ADD COLUMN [DiscountReason] TEXT(50)",
				"ALTER TABLE apcsitem ADD COLUMN [ProcessStatus] TEXT(50)",
				"ALTER TABLE apcsitem ADD COLUMN [CourseName] TEXT(50)",
				"ALTER TABLE apcsitem ADD COLUMN [LineFired] BIT",
				"ALTER TABLE apcsitem ADD COLUMN [TicketNumber] INTEGER DEFAULT 0",
				"ALTER TABLE apcsitem ADD COLUMN [MovedFrom] INTEGER DEFAULT 0",
				"ALTER TABLE apcsitem ADD COLUMN [Changed] INTEGER DEFAULT 0",
				"ALTER TABLE apcsitem ADD COLUMN [Completed] INTEGER DEFAULT 0",
				"ALTER TABLE apcsitem ADD COLUMN [FlexGroupMasterItem] INTEGER DEFAULT 0",
				"ALTER TABLE apcsitem ADD COLUMN [IsChoice] BIT",
				"ALTER TABLE apcsitem ADD COLUMN [Tare] FLOAT DEFAULT 0",
				"ALTER TABLE apcstend ADD COLUMN [Description] TEXT(50)",
				"ALTER TABLE apcstend ADD COLUMN [Origin] TEXT(50)",
				"ALTER TABLE apcstend ADD COLUMN [ServiceFeeAmount] FLOAT DEFAULT 0",
				"ALTER TABLE apcstend ADD COLUMN [ConversionRate] FLOAT DEFAULT 1",
				"ALTER TABLE ItemChoices ADD COLUMN [Display] TEXT",
				"ALTER TABLE ItemChoices ADD COLUMN [CR] BIT",
				"ALTER TABLE Resets ADD COLUMN [SentToAccounting] BIT DEFAULT 0",
				"CREATE INDEX [TaxKey] ON [aptax] ([Key] ASC)",
				"CREATE TABLE [RemoteDisplays] ([Id] Integer PRIMARY KEY AUTOINCREMENT, [Name] TEXT(50), [Address] TEXT, [IsMonitor] BIT, "
						+ "[IsLabelPrinter] BIT, [ExcludeGroup] TEXT, [TemplateName] TEXT(50), [PageWidth] INTEGER DEFAULT 600, "
						+ "[PrintLabelsForAllTypes] BIT, [IncludeRecipeItems] BIT)",
				"CREATE TABLE [RemoteDisplayItems] ([Id] Integer PRIMARY KEY AUTOINCREMENT, [DisplayName] TEXT(50), [ItemType] TEXT(50))",
				"CREATE TABLE [RemoteDisplayTills] ([Id] Integer PRIMARY KEY AUTOINCREMENT, [DisplayName] TEXT(50), [Till] TEXT(50))",
				"CREATE TABLE [EConduitTerminals] ([Id] Integer PRIMARY KEY AUTOINCREMENT, [TerminalName] TEXT(50), [TerminalId] TEXT(50), "
						+ "[SerialNumber] TEXT(50), [ApiKey] TEXT, [ApiPswd] TEXT)",
				"CREATE TABLE [DeliveryAddresses] ([Id] Integer PRIMARY KEY AUTOINCREMENT, [CustomerCode] TEXT(50), [Description] TEXT(50), "
						+ "[Address1] TEXT, [Address2] TEXT, [City] TEXT(50), [State] TEXT(50), [Zip] TEXT(20), [Country] TEXT(50))",
				"CREATE TABLE [ServerLocations] ([Id] Integer PRIMARY KEY AUTOINCREMENT, [LocationName] TEXT(50), [ServerAddress] TEXT, "
						+ "[ServerPort] INTEGER DEFAULT 0)",
				"CREATE TABLE [ServerSyncControls] ([Id] Integer PRIMARY KEY AUTOINCREMENT, [LocationName] TEXT(50), [SyncType] TEXT(50), "
						+ "[ScheduledSync] DATETIME, [SyncStatus] TEXT)",
				"CREATE TABLE [HostSyncControl] ([TableName] TEXT(50) PRIMARY KEY COLLATE NOCASE, [SyncRequired] BIT, "
						+ "[LastChanged] DATETIME, [LastSync] DATETIME)",
				"CREATE TABLE [ImageSyncControl] ([ImageName] TEXT PRIMARY KEY, [LastSync] DATETIME)",
				"CREATE TABLE [DataChanges] ([Id] Integer PRIMARY KEY AUTOINCREMENT, [ObjectType] TEXT(50), [ObjectId] TEXT(50), "
						+ "[DateChanged] DATETIME, [ChangedBy] TEXT(50), [FieldChanged] TEXT(50), [ChangedFrom] TEXT, [ChangedTo] TEXT)",
				"CREATE INDEX [DataChangesObject] ON [DataChanges] (ObjectId ASC)",
				"CREATE TABLE [EODReports] ([Id] Integer PRIMARY KEY AUTOINCREMENT, [ServerName] TEXT(50), [ReportDate] DATETIME, "
						+ "[Results] LONGTEXT)");
		return version;
	}

	// ---------------------------------------------------------------------------------------------
	// Small helpers
	// ---------------------------------------------------------------------------------------------

	/** A text column, "" when null. */
	protected static String text(ResultSet rs, String column) throws SQLException {
		String value = rs.getString(column);
		return value == null ? "" : value;
	}

	/** A text column that is trimmed, "" when null. */
	protected static String trimmed(ResultSet rs, String column) throws SQLException {
		return text(rs, column).trim();
	}

	/** A long held as text (apcsitem.Created, apcstend.Created), 0 when empty or not a number. */
	protected static long longText(ResultSet rs, String column) throws SQLException {
		try {
			return Long.parseLong(trimmed(rs, column));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	protected static String nvl(String value) {
		return value == null ? "" : value;
	}

	protected static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/** Runs a query for one int (count, max), 0 when there is no row or it is null. */
	protected int queryInt(String sql, Object... values) throws Exception {
		ResultSet rs = query(sql, values);
		try {
			return rs.next() ? rs.getInt(1) : 0;
		} finally {
			rs.close();
		}
	}

	/**
	 * The condition (on apcshead alias h) that selects the orders closed by a reset: the till's
	 * rows of that sequence, and for the master reset also the rows of every till reset it closed.
	 */
	protected String resetCondition(String till, int sequence, Vector params) {
		params.add(till);
		params.add(sequence);
		if (!till.equalsIgnoreCase(MASTER_TILL))
			return "(h.Ztill = ? and h.Znum = ? and h.DateInvoiced is not null)";
		params.add(sequence);
		return "(h.DateInvoiced is not null and ((h.Ztill = ? and h.Znum = ?) or exists (Select 1 from Resets r where r.MasterSequence = ? "
				+ "and r.Till = h.Ztill and r.Sequence = h.Znum and r.Till <> '" + MASTER_TILL + "')))";
	}

	/**
	 * The condition on apcshead h for a report: the reset when one is given, else invoiced orders
	 * in the date range (either end may be open), with the till when one is given.
	 */
	protected String reportCondition(String till, int sequence, Timestamp fromDate, Timestamp toDate, Vector params) {
		if (till != null && !till.isEmpty() && sequence > 0)
			return resetCondition(till, sequence, params);
		StringBuilder where = new StringBuilder("h.DateInvoiced is not null");
		if (fromDate != null) {
			where.append(" and h.DateInvoiced >= ?");
			params.add(fromDate);
		}
		if (toDate != null) {
			where.append(" and h.DateInvoiced <= ?");
			params.add(toDate);
		}
		if (till != null && !till.isEmpty()) {
			where.append(" and h.Ztill = ?");
			params.add(till);
		}
		return where.toString();
	}

	/** The scrambled card number a completed post-auth leaves (as ApPostAuthProcessor does). */
	protected static String scrambleNumber(String cardNo) {
		int len = cardNo.length();
		StringBuilder mangled = new StringBuilder();
		for (int i = 0; i < len; i++) {
			if (i > len - 5)
				mangled.append(cardNo.charAt(i));
			else if (i > len - 9)
				mangled.append('Z');
			else
				mangled.append('X');
		}
		return mangled.toString();
	}

	// ---------------------------------------------------------------------------------------------
	// Orders: save, read, reopen
	// ---------------------------------------------------------------------------------------------

	/**
	 * Takes the next number from a counter column of apcscent (Trans, InvNum), never below one
	 * above the highest number in use, and moves the counter past it.
	 */
	protected int nextNumber(String counterColumn, String maxInUseSql) throws Exception {
		int next = queryInt("Select " + counterColumn + " from apcscent");
		int inUse = queryInt(maxInUseSql);
		if (next <= inUse)
			next = inUse + 1;
		if (next <= 0)
			next = 1;
		execute("Update apcscent set " + counterColumn + " = ?", next + 1);
		return next;
	}

	@Override
	public int saveOrder(Order order, String user, String tillName) throws Exception {
		return saveOrder(order, user, tillName, false);
	}

	/**
	 * Stores the order with its lines, choices, tenders, signatures, taxes and changes, in place of
	 * what was stored under its number. An order without a number takes the next transaction number.
	 * Unless storeOrderOnly, a missing user or shift (till) is taken from user and tillName, and an
	 * invoiced order (dateInvoiced set) without a receipt number takes the next invoice number; the
	 * first time an order is stored invoiced, its customer's loyalty purchases grow. An invoiced order
	 * keeps the reset it was closed in (Znum), an open one has none; with storeOrderOnly the order's
	 * own znum is kept. Answers the order number.
	 */
	@Override
	public synchronized int saveOrder(Order order, String user, String tillName, boolean storeOrderOnly) throws Exception {
		Connection conn = getDatabaseConnection();
		boolean autoCommit = conn.getAutoCommit();
		conn.setAutoCommit(false);
		try {
			if (order.orderNumber <= 0)
				order.orderNumber = nextNumber("Trans", "Select max([Key]) from apcshead");
			int znum = 0;
			boolean wasInvoiced = false;
			Timestamp cloudTimeStamp = null;
			Timestamp liveAccountingTimeStamp = null;
			ResultSet rs = query("Select Znum, DateInvoiced, CloudTimeStamp, LiveAccountingTimeStamp from apcshead where [Key] = ?", order.orderNumber);
			try {
				if (rs.next()) {
					znum = rs.getInt("Znum");
					wasInvoiced = rs.getObject("DateInvoiced") != null;
					cloudTimeStamp = rs.getTimestamp("CloudTimeStamp");
					liveAccountingTimeStamp = rs.getTimestamp("LiveAccountingTimeStamp");
				}
			} finally {
				rs.close();
			}
			if (!storeOrderOnly) {
				if ((order.user == null || order.user.isEmpty()) && user != null)
					order.user = user;
				if ((order.shift == null || order.shift.isEmpty()) && tillName != null)
					order.shift = tillName;
				if (order.dateInvoiced != null && order.receiptNumber <= 0)
					order.receiptNumber = nextNumber("InvNum", "Select max(InvNum) from apcshead");
			} else if (order.znum > 0) {
				znum = order.znum;
			}
			if (order.dateInvoiced == null)
				znum = 0;
			order.znum = znum;
			deleteOrderRows(order.orderNumber);
			insertOrderRows(order, cloudTimeStamp, liveAccountingTimeStamp);
			if (!storeOrderOnly && !wasInvoiced && order.dateInvoiced != null)
				addLoyaltyPurchase(order);
			conn.commit();
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			conn.setAutoCommit(autoCommit);
		}
		return order.orderNumber;
	}

	/** Deletes an order's rows in every sales table. */
	protected void deleteOrderRows(int orderNumber) throws Exception {
		String lineKeys = "Select [Key] from apcsitem where HeadKey = ?";
		execute("Delete from ItemChoices where ItemKey in (" + lineKeys + ")", orderNumber);
		execute("Delete from ItemsChangedDescription where LineId in (" + lineKeys + ")", orderNumber);
		execute("Delete from DataChanges where (ObjectType = 'LineItem' and ObjectId in (Select cast([Key] as text) from apcsitem where HeadKey = ?)) "
				+ "or (ObjectType = 'Order' and ObjectId = ?)", orderNumber, orderNumber + "");
		execute("Delete from TxnSignatures where TenderKey in (Select [Key] from apcstend where Tran = ?)", orderNumber);
		execute("Delete from apcsitem where HeadKey = ?", orderNumber);
		execute("Delete from apcstend where Tran = ?", orderNumber);
		execute("Delete from aptax where [Key] = ?", orderNumber);
		execute("Delete from apcshead where [Key] = ?", orderNumber);
	}

	/**
	 * Writes an order's rows. Lines and tenders without an id, or with one already used in the
	 * order, get the next free id first.
	 */
	protected void insertOrderRows(Order order, Timestamp cloudTimeStamp, Timestamp liveAccountingTimeStamp) throws Exception {
		int orderNumber = order.orderNumber;
		Vector lines = order.lineItems == null ? new Vector() : order.lineItems;
		Vector tenders = order.tenderings == null ? new Vector() : order.tenderings;
		Hashtable usedIds = new Hashtable();
		int maxId = 0;
		for (int i = 0; i < lines.size(); i++)
			maxId = Math.max(maxId, ((LineItem) lines.get(i)).id);
		for (int i = 0; i < tenders.size(); i++)
			maxId = Math.max(maxId, ((Tender) tenders.get(i)).id);
		for (int i = 0; i < lines.size(); i++) {
			LineItem line = (LineItem) lines.get(i);
			if (line.id <= 0 || usedIds.containsKey(line.id))
				line.id = ++maxId;
			usedIds.put(line.id, line);
		}
		for (int i = 0; i < tenders.size(); i++) {
			Tender tender = (Tender) tenders.get(i);
			if (tender.id <= 0 || usedIds.containsKey(tender.id))
				tender.id = ++maxId;
			usedIds.put(tender.id, tender);
		}
		if (order.nextLineNumber <= maxId)
			order.nextLineNumber = maxId + 1;
		if (order.created == null)
			order.created = now();
		String shift = nvl(order.shift);

		execute("Insert into apcshead ([Key], DateEntered, DateInvoiced, InvNum, Ztill, Znum, TaxCode, Tax, CustomerCode, openBy, OrderID, "
				+ "remoteDisplay, serverId, tableId, CarryOut, Request, PreAuthId, PreAuthCode, PreAuthNumber, PreAuthExp, PreAuthApproval, "
				+ "PreAuthHolder, PreAuthAmount, DiscountItem, DiscountPercent, GuestCount, AutoTip, OriginalInvoice, OrderFired, CheckPrinted, "
				+ "Driver, Delivery, DeliveryAddressId, PreTipAmount, Location, Status, ProcessStatus, CurrentCourse, OrderType, "
				+ "InvoiceApprovalNumber, DateCompleted, DateRequested, PriceLevel, PreAuthRecordNumber, ComoConfirmationCode, "
				+ "AutoGratuityAmount, DiscountAmount, CloudTimeStamp, LiveAccountingTimeStamp, Updated) "
				+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				orderNumber, order.created, order.dateInvoiced, order.receiptNumber, shift, order.znum, order.taxCode, order.totalTax,
				order.customer != null ? order.customer.code : "", order.openBy, order.orderId, order.displayOnRemote, order.user,
				nvl(order.table), order.carryOut, order.requested, order.preAuthId, order.preAuthCode, order.preAuthNumber,
				order.preAuthExp, order.preAuthApproval, order.preAuthHolder, order.preAuthAmount, order.discountItem,
				order.discountPercent, order.guestCount, order.autoGratuity, order.originalInvoiceNumber, order.orderFired,
				order.checkPrinted, order.driver, order.delivery, order.deliveryAddress != null ? order.deliveryAddress.id : 0,
				order.preTipAmount, order.location, order.status, order.processStatus, order.currentCourse, order.orderType,
				order.invoiceApprovalNumber, order.dateCompleted, order.dateRequested, order.priceLevel, order.preAuthRecordNumber,
				order.comoConfirmationCode, order.autoGratuityAmount, order.discountAmount, cloudTimeStamp, liveAccountingTimeStamp,
				now());

		for (int i = 0; i < lines.size(); i++) {
			LineItem line = (LineItem) lines.get(i);
			int key = orderNumber * KEY_FACTOR + line.id;
			String till = line.till == null || line.till.isEmpty() ? shift : line.till;
			execute("Insert into apcsitem ([Key], HeadKey, ItemID, Sort, Quantity, Price, List, Ext, Txbl, Cost, Status, ChgPri, OrigPrice, [User], "
					+ "TaxCode, Ztill, Znum, IType, remoteDisplay, vatTax, vatTax2, vatGross, serialNumber, CarryOut, Category, CompReason, "
					+ "CompAmount, Manager, Hidden, Created, MasterLine, ChangedQuantity, AltDescription, DiscountReason, ProcessStatus, CourseName, "
					+ "LineFired, TicketNumber, MovedFrom, Changed, Completed, FlexGroupMasterItem, IsChoice, Tare) "
					+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
					key, orderNumber, line.itemId, line.sort + "", line.quantity, line.price, line.list, line.total, line.taxable, line.cost,
					line.status, line.changedPrice, line.originalPrice, line.userId, line.taxCode, till, order.znum, line.itemType,
					!line.displayOnRemote, line.vatTax1, line.vatTax2, line.vatGross, line.serialNumber, line.carryOut, line.itemCategory,
					nvl(line.compReason), line.compAmount, line.manager, line.doNotPrint, line.created + "", line.masterItem,
					line.changedQuantity, line.altDescription, line.discountReason, line.processStatus, line.courseName, line.lineFired,
					line.ticketNumber, line.movedFrom, line.changed, line.completed, line.flexGroupMasterItem, line.isChoice, line.tare);
			if (line.changedDescription && line.itemDescription != null)
				execute("Insert into ItemsChangedDescription (LineId, Description) values (?,?)", key, line.itemDescription);
			if (line.choices != null) {
				for (int c = 0; c < line.choices.size(); c++) {
					Object choice = line.choices.get(c);
					if (choice instanceof ItemChoice) {
						ItemChoice itemChoice = (ItemChoice) choice;
						execute("Insert into ItemChoices (ItemKey, Text, ItemCode, Display, CR) values (?,?,?,?,?)", key, itemChoice.text,
								itemChoice.itemCode, itemChoice.display, itemChoice.cr);
					}
				}
			}
			insertChanges("LineItem", key + "", line.lineChanges);
		}

		for (int i = 0; i < tenders.size(); i++) {
			Tender tender = (Tender) tenders.get(i);
			int key = orderNumber * KEY_FACTOR + tender.id;
			String till = tender.till == null || tender.till.isEmpty() ? shift : tender.till;
			execute("Insert into apcstend ([Key], Tran, Date, Code, Status, Amount, ccnum, ccexp, ccaprval, glnum, Ztill, Znum, [User], "
					+ "CCTransactionID, CardHolder, Manager, ResponseData, Created, MasterId, Description, Origin, ServiceFeeAmount, ConversionRate) "
					+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
					key, orderNumber, tender.created > 0 ? new Timestamp(tender.created) : order.created, tender.code, tender.status,
					tender.amount, tender.cardNumber, tender.cardExpiry, tender.approval, tender.glAccountNumber, till, order.znum,
					tender.user, tender.reference, tender.cardHolder, tender.managerId, tender.responseData, tender.created + "",
					tender.masterId, tender.description, tender.origin, tender.serviceFeeAmount, tender.conversionRate);
			if (tender.signature != null && !tender.signature.isEmpty())
				execute("Insert into TxnSignatures (TenderKey, SignatureXml) values (?,?)", key, tender.signature);
		}

		if (order.taxAuthorities != null) {
			for (int i = 0; i < order.taxAuthorities.size(); i++) {
				TaxAuthority authority = (TaxAuthority) order.taxAuthorities.get(i);
				// Taxes within 0.0001 of zero are not written, as the cloud copy does.
				if (authority.tax < -0.0001 || authority.tax > 0.0001)
					execute("Insert into aptax ([Key], TaxAuth, Tax, Ztill, Znum) values (?,?,?,?,?)", orderNumber, authority.id,
							authority.tax, shift, order.znum);
			}
		}
		insertChanges("Order", orderNumber + "", order.orderChanges);
	}

	protected void insertChanges(String objectType, String objectId, Vector changes) throws Exception {
		if (changes == null)
			return;
		for (int i = 0; i < changes.size(); i++) {
			DataChange change = (DataChange) changes.get(i);
			execute("Insert into DataChanges (ObjectType, ObjectId, DateChanged, ChangedBy, FieldChanged, ChangedFrom, ChangedTo) values (?,?,?,?,?,?,?)",
					objectType, objectId, change.dateChanged, change.changedBy, change.fieldChanged, change.changedFrom, change.changedTo);
		}
	}

	/**
	 * Adds an invoiced order to its customer's loyalty purchases: the quantity and total of its lines
	 * of the program's buy types (all types when the program names none). Nothing without a
	 * customer or a loyalty program.
	 */
	protected void addLoyaltyPurchase(Order order) throws Exception {
		if (order.customer == null || order.customer.code == null || order.customer.code.isEmpty() || order.lineItems == null)
			return;
		String buyTypes = null;
		ResultSet rs = query("Select BuyTypes from LoyaltyProgram order by Id");
		try {
			if (!rs.next())
				return;
			buyTypes = rs.getString("BuyTypes");
		} finally {
			rs.close();
		}
		Vector types = Utility.getElementList("Type", buyTypes == null ? "" : buyTypes);
		double quantity = 0;
		double total = 0;
		for (int i = 0; i < order.lineItems.size(); i++) {
			LineItem line = (LineItem) order.lineItems.get(i);
			if ("V".equalsIgnoreCase(line.status))
				continue;
			boolean counts = types.isEmpty();
			for (int t = 0; !counts && t < types.size(); t++)
				counts = ((String) types.get(t)).equalsIgnoreCase(line.itemType);
			if (counts) {
				quantity += line.quantity;
				total += line.total;
			}
		}
		if (execute("Update LoyaltyCustomer set PurchasedQuantity = coalesce(PurchasedQuantity, 0) + ?, "
				+ "PurchasedTotal = coalesce(PurchasedTotal, 0) + ? where CustomerCode = ?", quantity, total, order.customer.code) == 0)
			execute("Insert into LoyaltyCustomer (CustomerCode, PurchasedQuantity, PurchasedTotal, LastReward) values (?,?,?,?)",
					order.customer.code, quantity, total, "");
	}

	/** An order's head row; lines, tenders and taxes are added by readOrders. */
	protected Order readHead(ResultSet rs, Hashtable customers) throws Exception {
		Order order = new Order();
		order.lineItems = new Vector();
		order.tenderings = new Vector();
		order.taxAuthorities = new Vector();
		order.orderChanges = new Vector();
		order.orderNumber = rs.getInt("Key");
		order.created = rs.getTimestamp("DateEntered");
		order.dateInvoiced = rs.getTimestamp("DateInvoiced");
		order.receiptNumber = rs.getInt("InvNum");
		order.shift = text(rs, "Ztill");
		order.znum = rs.getInt("Znum");
		order.taxCode = text(rs, "TaxCode");
		order.openBy = text(rs, "openBy");
		order.orderId = text(rs, "OrderID");
		order.displayOnRemote = rs.getBoolean("remoteDisplay");
		order.user = text(rs, "serverId");
		order.table = text(rs, "tableId");
		order.carryOut = rs.getBoolean("CarryOut");
		order.requested = text(rs, "Request");
		order.preAuthId = text(rs, "PreAuthId");
		order.preAuthCode = text(rs, "PreAuthCode");
		order.preAuthNumber = text(rs, "PreAuthNumber");
		order.preAuthExp = text(rs, "PreAuthExp");
		order.preAuthApproval = text(rs, "PreAuthApproval");
		order.preAuthHolder = text(rs, "PreAuthHolder");
		order.preAuthAmount = rs.getDouble("PreAuthAmount");
		order.preAuthRecordNumber = text(rs, "PreAuthRecordNumber");
		order.discountItem = text(rs, "DiscountItem");
		order.discountPercent = rs.getDouble("DiscountPercent");
		order.discountAmount = rs.getDouble("DiscountAmount");
		order.guestCount = rs.getInt("GuestCount");
		order.autoGratuity = rs.getBoolean("AutoTip");
		order.autoGratuityAmount = rs.getDouble("AutoGratuityAmount");
		order.originalInvoiceNumber = rs.getInt("OriginalInvoice");
		order.orderFired = rs.getBoolean("OrderFired");
		order.checkPrinted = rs.getBoolean("CheckPrinted");
		order.driver = text(rs, "Driver");
		order.delivery = rs.getBoolean("Delivery");
		order.preTipAmount = rs.getDouble("PreTipAmount");
		order.location = text(rs, "Location");
		order.status = text(rs, "Status");
		order.processStatus = text(rs, "ProcessStatus");
		order.currentCourse = text(rs, "CurrentCourse");
		order.orderType = text(rs, "OrderType");
		order.invoiceApprovalNumber = text(rs, "InvoiceApprovalNumber");
		order.dateCompleted = rs.getTimestamp("DateCompleted");
		order.dateRequested = rs.getTimestamp("DateRequested");
		order.priceLevel = rs.getInt("PriceLevel");
		order.comoConfirmationCode = text(rs, "ComoConfirmationCode");
		order.totalTax = rs.getDouble("Tax");
		int deliveryAddressId = rs.getInt("DeliveryAddressId");
		String customerCode = trimmed(rs, "CustomerCode");
		if (!customerCode.isEmpty()) {
			Customer customer = (Customer) customers.get(customerCode);
			if (customer == null) {
				customer = getCustomerByCode(customerCode);
				if (customer == null) {
					customer = new Customer();
					customer.code = customerCode;
				}
				customers.put(customerCode, customer);
			}
			order.customer = customer;
		}
		if (deliveryAddressId > 0) {
			Vector addresses = readDeliveryAddresses("Id = ?", deliveryAddressId);
			if (!addresses.isEmpty())
				order.deliveryAddress = (DeliveryAddress) addresses.get(0);
		}
		return order;
	}

	/**
	 * The orders that a condition on apcshead (alias h) selects, in the given order, each with its
	 * lines (and their choices), tenders (with their tender code's type and description, and
	 * signature) and taxes, and the totals worked out from them. With fullKeys the lines and tenders
	 * carry their whole key as id, otherwise their id within the order; withChanges also reads the
	 * order's and lines' data changes.
	 */
	protected Vector readOrders(String where, Vector params, String orderBy, boolean fullKeys, boolean withChanges) throws Exception {
		Object[] values = params.toArray();
		LinkedHashMap<Integer, Order> orders = new LinkedHashMap<Integer, Order>();
		Hashtable customers = new Hashtable();
		ResultSet rs = query("Select h.* from apcshead h where " + where + " order by " + orderBy, values);
		try {
			while (rs.next()) {
				Order order = readHead(rs, customers);
				orders.put(order.orderNumber, order);
			}
		} finally {
			rs.close();
		}
		Vector result = new Vector(orders.values());
		if (orders.isEmpty())
			return result;
		String heads = "Select h.[Key] from apcshead h where " + where;

		Hashtable lines = new Hashtable();
		rs = query("Select i.*, n.[item description] as ItemDescription, n.ItemName as ItemName, n.IsStock as ItemIsStock, "
				+ "n.[G/L Sales Account] as ItemGlSalesAccount, d.Description as ChangedDescription from apcsitem i "
				+ "left join apinms n on n.[Item Id] = i.ItemID left join ItemsChangedDescription d on d.LineId = i.[Key] "
				+ "where i.HeadKey in (" + heads + ") order by i.HeadKey, i.[Key]", values);
		try {
			while (rs.next()) {
				Order order = orders.get(rs.getInt("HeadKey"));
				if (order == null)
					continue;
				LineItem line = readLine(rs, order, fullKeys);
				lines.put(rs.getInt("Key"), line);
				order.lineItems.add(line);
			}
		} finally {
			rs.close();
		}
		rs = query("Select * from ItemChoices where ItemKey in (Select i.[Key] from apcsitem i where i.HeadKey in (" + heads + ")) order by Id", values);
		try {
			while (rs.next()) {
				LineItem line = (LineItem) lines.get(rs.getInt("ItemKey"));
				if (line == null)
					continue;
				ItemChoice choice = new ItemChoice();
				choice.text = text(rs, "Text");
				choice.itemCode = text(rs, "ItemCode");
				choice.display = text(rs, "Display");
				choice.cr = rs.getBoolean("CR");
				if (line.choices == null)
					line.choices = new Vector();
				line.choices.add(choice);
			}
		} finally {
			rs.close();
		}
		rs = query("Select t.*, c.type as TenderType, c.Description as CodeDescription, c.glact as CodeGlAccount, s.SignatureXml as SignatureXml "
				+ "from apcstend t left join aptndcd c on c.Code = t.Code left join TxnSignatures s on s.TenderKey = t.[Key] "
				+ "where t.Tran in (" + heads + ") order by t.Tran, t.[Key]", values);
		try {
			while (rs.next()) {
				Order order = orders.get(rs.getInt("Tran"));
				if (order != null)
					order.tenderings.add(readTender(rs, fullKeys));
			}
		} finally {
			rs.close();
		}
		rs = query("Select x.*, a.Name as AuthorityName, a.Rate as AuthorityRate, a.GlAct as AuthorityGl from aptax x "
				+ "left join aptxauth a on a.ID = x.TaxAuth where x.[Key] in (" + heads + ") order by x.[Key], x.ID", values);
		try {
			while (rs.next()) {
				Order order = orders.get(rs.getInt("Key"));
				if (order == null)
					continue;
				TaxAuthority authority = new TaxAuthority(text(rs, "TaxAuth"), text(rs, "AuthorityName"), rs.getDouble("AuthorityRate"),
						text(rs, "AuthorityGl"));
				authority.tax = rs.getDouble("Tax");
				order.taxAuthorities.add(authority);
			}
		} finally {
			rs.close();
		}
		if (withChanges) {
			for (Order order : orders.values()) {
				order.orderChanges = searchChanges("Order", order.orderNumber + "", null, null);
				for (int i = 0; i < order.lineItems.size(); i++) {
					LineItem line = (LineItem) order.lineItems.get(i);
					line.lineChanges = searchChanges("LineItem", (order.orderNumber * KEY_FACTOR + (fullKeys ? line.id % KEY_FACTOR : line.id)) + "", null, null);
				}
			}
		}
		for (Order order : orders.values())
			addTotals(order);
		return result;
	}

	protected LineItem readLine(ResultSet rs, Order order, boolean fullKeys) throws SQLException {
		LineItem line = new LineItem();
		int key = rs.getInt("Key");
		line.id = fullKeys ? key : key - order.orderNumber * KEY_FACTOR;
		line.transaction = order.orderNumber;
		line.newLine = false;
		line.itemId = text(rs, "ItemID");
		String changedDescription = rs.getString("ChangedDescription");
		line.changedDescription = changedDescription != null;
		line.itemDescription = changedDescription != null ? changedDescription : text(rs, "ItemDescription");
		line.itemName = text(rs, "ItemName");
		line.isStock = rs.getBoolean("ItemIsStock");
		line.glSalesAccount = text(rs, "ItemGlSalesAccount");
		line.altDescription = text(rs, "AltDescription");
		try {
			line.sort = Integer.parseInt(trimmed(rs, "Sort"));
		} catch (NumberFormatException e) {
			line.sort = 1;
		}
		line.quantity = rs.getDouble("Quantity");
		line.price = rs.getDouble("Price");
		line.list = rs.getDouble("List");
		line.total = rs.getDouble("Ext");
		line.tax.taxable = line.taxable = rs.getBoolean("Txbl");
		line.cost = rs.getDouble("Cost");
		line.status = text(rs, "Status");
		line.changedPrice = text(rs, "ChgPri");
		line.originalPrice = rs.getDouble("OrigPrice");
		line.userId = text(rs, "User");
		line.taxCode = text(rs, "TaxCode");
		line.till = text(rs, "Ztill");
		line.sequence = rs.getInt("Znum");
		line.itemType = text(rs, "IType");
		line.displayOnRemote = !rs.getBoolean("remoteDisplay");
		line.vatTax1 = rs.getDouble("vatTax");
		line.vatTax2 = rs.getDouble("vatTax2");
		line.vatGross = rs.getDouble("vatGross");
		line.serialNumber = text(rs, "serialNumber");
		line.carryOut = rs.getBoolean("CarryOut");
		line.itemCategory = text(rs, "Category");
		line.compReason = text(rs, "CompReason");
		line.compAmount = rs.getDouble("CompAmount");
		line.manager = text(rs, "Manager");
		line.doNotPrint = rs.getBoolean("Hidden");
		line.created = longText(rs, "Created");
		line.masterItem = rs.getInt("MasterLine");
		line.changedQuantity = text(rs, "ChangedQuantity");
		line.discountReason = text(rs, "DiscountReason");
		line.processStatus = text(rs, "ProcessStatus");
		line.courseName = text(rs, "CourseName");
		line.lineFired = rs.getBoolean("LineFired");
		line.ticketNumber = rs.getInt("TicketNumber");
		line.movedFrom = rs.getInt("MovedFrom");
		line.changed = rs.getLong("Changed");
		line.completed = rs.getLong("Completed");
		line.flexGroupMasterItem = rs.getInt("FlexGroupMasterItem");
		line.isChoice = rs.getBoolean("IsChoice");
		line.tare = rs.getDouble("Tare");
		line.invoiced = order.dateInvoiced;
		line.lineChanges = new Vector();
		return line;
	}

	/** A tender row joined with its tender code (TenderType, CodeDescription, CodeGlAccount) and signature. */
	protected Tender readTender(ResultSet rs, boolean fullKeys) throws SQLException {
		Tender tender = new Tender();
		int key = rs.getInt("Key");
		tender.transaction = rs.getInt("Tran");
		tender.id = fullKeys ? key : key - tender.transaction * KEY_FACTOR;
		tender.newTender = false;
		tender.code = trimmed(rs, "Code");
		tender.status = text(rs, "Status");
		tender.amount = rs.getDouble("Amount");
		tender.cardNumber = text(rs, "ccnum");
		tender.cardExpiry = text(rs, "ccexp");
		tender.approval = text(rs, "ccaprval");
		tender.glAccountNumber = !text(rs, "glnum").isEmpty() ? text(rs, "glnum") : text(rs, "CodeGlAccount");
		tender.till = text(rs, "Ztill");
		tender.sequence = rs.getInt("Znum");
		tender.user = text(rs, "User");
		tender.reference = text(rs, "CCTransactionID");
		tender.cardHolder = text(rs, "CardHolder");
		tender.managerId = text(rs, "Manager");
		tender.responseData = text(rs, "ResponseData");
		tender.created = longText(rs, "Created");
		if (tender.created == 0 && rs.getTimestamp("Date") != null)
			tender.created = rs.getTimestamp("Date").getTime();
		tender.masterId = rs.getInt("MasterId");
		if (fullKeys && tender.masterId > 0 && tender.masterId < KEY_FACTOR)
			tender.masterId += tender.transaction * KEY_FACTOR;
		String description = text(rs, "Description");
		tender.description = description.isEmpty() ? text(rs, "CodeDescription") : description;
		tender.origin = text(rs, "Origin");
		tender.serviceFeeAmount = rs.getDouble("ServiceFeeAmount");
		tender.conversionRate = rs.getObject("ConversionRate") == null ? 1.0 : rs.getDouble("ConversionRate");
		tender.type = trimmed(rs, "TenderType");
		tender.signature = text(rs, "SignatureXml");
		tender.isAutoGratuity = tender.status.equalsIgnoreCase("A");
		return tender;
	}

	/**
	 * Works out the order's totals from its rows: subtotal and taxable subtotal of the lines that
	 * are not void, the tax of its authorities (the stored tax when it has none), the total and the
	 * tendered total.
	 */
	protected void addTotals(Order order) {
		double subTotal = 0;
		double taxable = 0;
		int maxId = 0;
		for (int i = 0; i < order.lineItems.size(); i++) {
			LineItem line = (LineItem) order.lineItems.get(i);
			maxId = Math.max(maxId, line.id % KEY_FACTOR);
			if (line.status.equalsIgnoreCase("V"))
				continue;
			subTotal += line.total;
			if (line.taxable)
				taxable += line.total;
		}
		double tendered = 0;
		for (int i = 0; i < order.tenderings.size(); i++) {
			Tender tender = (Tender) order.tenderings.get(i);
			maxId = Math.max(maxId, tender.id % KEY_FACTOR);
			if (!tender.status.equalsIgnoreCase("V"))
				tendered += tender.amount;
		}
		if (!order.taxAuthorities.isEmpty()) {
			double tax = 0;
			for (int i = 0; i < order.taxAuthorities.size(); i++)
				tax += ((TaxAuthority) order.taxAuthorities.get(i)).tax;
			order.totalTax = tax;
		}
		order.subTotal = subTotal;
		order.taxableSubTotal = taxable;
		order.total = subTotal + order.totalTax;
		order.tenderedTotal = tendered;
		order.nextLineNumber = maxId + 1;
	}

	/** One order with all its rows as the POS works on it, or null. */
	protected Order readOrder(int orderNumber) throws Exception {
		Vector params = new Vector();
		params.add(orderNumber);
		Vector orders = readOrders("h.[Key] = ?", params, "h.[Key]", false, true);
		return orders.isEmpty() ? null : (Order) orders.get(0);
	}

	/** The order; readLocked asks for it to be read as it is stored now, which every read here does. */
	@Override
	public Order getOrder(int orderId, boolean readLocked) throws Exception {
		return readOrder(orderId);
	}

	@Override
	public Order getOrderByInvNum(int invoiceId) throws Exception {
		Vector params = new Vector();
		params.add(invoiceId);
		Vector orders = readOrders("h.InvNum = ? and h.InvNum > 0", params, "h.[Key] desc", false, true);
		return orders.isEmpty() ? null : (Order) orders.get(0);
	}

	/** The orders stored under an outside (online ordering) order id. */
	@Override
	public Vector getOrdersByOrderId(String erpOrderId) throws Exception {
		Vector params = new Vector();
		params.add(erpOrderId);
		return readOrders("h.OrderID = ?", params, "h.[Key]", false, false);
	}

	@Override
	public int getInvoiceNumber(int orderId) throws Exception {
		return queryInt("Select InvNum from apcshead where [Key] = ?", orderId);
	}

	/**
	 * Opens a closed order again for editing: it loses its invoice date and its reset, takes the
	 * till that reopens it (when given), keeps its number, receipt number, lines and tenders, and the
	 * reopening is recorded in Reopen. Answers the order number, or 0 when no such order is stored.
	 */
	@Override
	public synchronized int reopenOrder(Order orderToReopen, String cashierName, String tillName) throws Exception {
		int orderNumber = orderToReopen.orderNumber;
		String till = tillName == null || tillName.isEmpty() ? null : tillName;
		int changed = execute("Update apcshead set DateInvoiced = null, Znum = 0, Ztill = coalesce(?, Ztill), Updated = ? where [Key] = ?",
				till, now(), orderNumber);
		if (changed == 0)
			return 0;
		execute("Update apcsitem set Znum = 0 where HeadKey = ?", orderNumber);
		execute("Update apcstend set Znum = 0 where Tran = ?", orderNumber);
		execute("Update aptax set Znum = 0, Ztill = coalesce(?, Ztill) where [Key] = ?", till, orderNumber);
		execute("Insert into Reopen (OriginalTransaction, NewTransaction, [User], Date) values (?,?,?,?)", orderNumber, orderNumber,
				cashierName, now());
		orderToReopen.dateInvoiced = null;
		orderToReopen.znum = 0;
		if (till != null)
			orderToReopen.shift = till;
		return orderNumber;
	}

	/**
	 * A transaction number not yet used by an order: the one given, or one above the highest stored;
	 * the transaction counter is moved past it.
	 */
	@Override
	public synchronized int verifyCurrentTransactionNumber(int currTran) throws Exception {
		int inUse = queryInt("Select max([Key]) from apcshead");
		int number = currTran > inUse ? currTran : inUse + 1;
		if (queryInt("Select Trans from apcscent") <= number)
			execute("Update apcscent set Trans = ?", number + 1);
		return number;
	}

	// ---------------------------------------------------------------------------------------------
	// Lists of orders
	// ---------------------------------------------------------------------------------------------

	protected POSDataContainer container(Vector values) {
		POSDataContainer container = new POSDataContainer();
		container.addAll(values);
		return container;
	}

	/** The open orders of a till (all tills when none is given). */
	@Override
	public Vector getOpenOrders(String whichTillClient) throws Exception {
		Vector params = new Vector();
		String where = "h.DateInvoiced is null";
		if (whichTillClient != null && !whichTillClient.isEmpty()) {
			where += " and h.Ztill = ?";
			params.add(whichTillClient);
		}
		return readOrders(where, params, "h.[Key]", false, false);
	}

	/**
	 * The open orders of a till, a user (server) and a table, each only when given (the core's order
	 * of arguments: till, user, table, all); with all the orders of every till.
	 */
	@Override
	public POSDataContainer getOpenOrders(String till, String user, String table, boolean all) throws Exception {
		Vector params = new Vector();
		StringBuilder where = new StringBuilder("h.DateInvoiced is null");
		if (!all && till != null && !till.isEmpty()) {
			where.append(" and h.Ztill = ?");
			params.add(till);
		}
		if (user != null && !user.isEmpty()) {
			where.append(" and h.serverId = ?");
			params.add(user);
		}
		if (table != null && !table.isEmpty()) {
			where.append(" and h.tableId = ?");
			params.add(table);
		}
		return container(readOrders(where.toString(), params, "h.[Key]", false, false));
	}

	/** The invoiced orders of a till's current shift (not reset yet); all tills when none is given. */
	@Override
	public POSDataContainer getClosedOrders(String till) throws Exception {
		Vector params = new Vector();
		String where = "h.DateInvoiced is not null and h.Znum = 0";
		if (till != null && !till.isEmpty()) {
			where += " and h.Ztill = ?";
			params.add(till);
		}
		return container(readOrders(where, params, "h.DateInvoiced", false, false));
	}

	/** The open orders with automatic gratuity, of a till and a user when given. */
	@Override
	public POSDataContainer getOpenGratuityOrders(String till, String user) throws Exception {
		Vector params = new Vector();
		StringBuilder where = new StringBuilder("h.DateInvoiced is null and h.AutoTip = 1");
		if (till != null && !till.isEmpty()) {
			where.append(" and h.Ztill = ?");
			params.add(till);
		}
		if (user != null && !user.isEmpty()) {
			where.append(" and h.serverId = ?");
			params.add(user);
		}
		return container(readOrders(where.toString(), params, "h.[Key]", false, false));
	}

	/**
	 * The open orders counted by user (server), or by table when groupBy is "Table": one OrderCounts
	 * each, with the oldest order's time, the total, and how many were fired and had their check
	 * printed.
	 */
	@Override
	public POSDataContainer getOpenOrderCounts(String groupBy) throws Exception {
		boolean byTable = groupBy != null && groupBy.equalsIgnoreCase("Table");
		POSDataContainer counts = new POSDataContainer();
		LinkedHashMap<String, OrderCounts> groups = new LinkedHashMap<String, OrderCounts>();
		Vector orders = readOrders("h.DateInvoiced is null", new Vector(), "h.DateEntered", false, false);
		for (int i = 0; i < orders.size(); i++) {
			Order order = (Order) orders.get(i);
			String key = byTable ? order.table : order.user;
			OrderCounts count = groups.get(key);
			if (count == null) {
				count = new OrderCounts();
				count.user = order.user;
				count.table = order.table;
				count.orderTime = order.created;
				groups.put(key, count);
			}
			count.count++;
			count.tableTotal += order.total;
			if (order.orderFired)
				count.fireCount++;
			if (order.checkPrinted)
				count.printCount++;
		}
		counts.addAll(groups.values());
		return counts;
	}

	/** The names of the tills that have open orders. */
	@Override
	public POSDataContainer getTillsWithOpenOrders() throws Exception {
		POSDataContainer tills = new POSDataContainer();
		ResultSet rs = query("Select distinct Ztill from apcshead where DateInvoiced is null and Ztill is not null order by Ztill");
		try {
			while (rs.next())
				tills.add(text(rs, "Ztill"));
		} finally {
			rs.close();
		}
		return tills;
	}

	/** The entry time of the oldest open order, null when none is open. */
	@Override
	public Timestamp getOldestOpenSaleDate() throws Exception {
		ResultSet rs = query("Select min(DateEntered) from apcshead where DateInvoiced is null");
		try {
			return rs.next() ? rs.getTimestamp(1) : null;
		} finally {
			rs.close();
		}
	}

	/** The open delivery orders of a driver (every driver when none is given). */
	@Override
	public POSDataContainer getDeliveryOrders(String driver) throws Exception {
		Vector params = new Vector();
		String where = "h.DateInvoiced is null and h.Delivery = 1";
		if (driver != null && !driver.isEmpty()) {
			where += " and h.Driver = ?";
			params.add(driver);
		}
		return container(readOrders(where, params, "h.[Key]", false, false));
	}

	/** The open carry-out orders and the open delivery orders of a driver (every driver when none is given). */
	@Override
	public POSDataContainer getOutboundOrders(String driver) throws Exception {
		Vector params = new Vector();
		String where = "h.DateInvoiced is null and (h.CarryOut = 1 or h.Delivery = 1)";
		if (driver != null && !driver.isEmpty()) {
			where = "h.DateInvoiced is null and (h.CarryOut = 1 or (h.Delivery = 1 and h.Driver = ?))";
			params.add(driver);
		}
		return container(readOrders(where, params, "h.[Key]", false, false));
	}

	/**
	 * The orders entered since a date (any date when null) with a card tender whose number ends in
	 * the given digits, of a till when given; closedOnly keeps the invoiced ones.
	 */
	@Override
	public POSDataContainer getCardLast4Orders(String last4, Timestamp since, boolean closedOnly, String tillName) throws Exception {
		Vector params = new Vector();
		StringBuilder where = new StringBuilder("exists (Select 1 from apcstend t where t.Tran = h.[Key] and t.ccnum like ?)");
		params.add("%" + nvl(last4));
		if (since != null) {
			where.append(" and h.DateEntered >= ?");
			params.add(since);
		}
		if (closedOnly)
			where.append(" and h.DateInvoiced is not null");
		if (tillName != null && !tillName.isEmpty()) {
			where.append(" and h.Ztill = ?");
			params.add(tillName);
		}
		return container(readOrders(where.toString(), params, "h.[Key] desc", false, false));
	}

	/**
	 * The orders whose id, table, server or customer contains the filter text (all when empty), of a
	 * till when given, entered since a date when given; closed gives the invoiced ones, else the open ones.
	 */
	@Override
	public POSDataContainer getFilteredOrders(String filter, String till, Timestamp since, boolean closed) throws Exception {
		Vector params = new Vector();
		StringBuilder where = new StringBuilder(closed ? "h.DateInvoiced is not null" : "h.DateInvoiced is null");
		if (filter != null && !filter.isEmpty()) {
			where.append(" and (h.OrderID like ? or h.tableId like ? or h.serverId like ? or h.CustomerCode like ? or cast(h.[Key] as text) = ?)");
			String like = "%" + filter + "%";
			params.add(like);
			params.add(like);
			params.add(like);
			params.add(like);
			params.add(filter);
		}
		if (till != null && !till.isEmpty()) {
			where.append(" and h.Ztill = ?");
			params.add(till);
		}
		if (since != null) {
			where.append(" and h.DateEntered >= ?");
			params.add(since);
		}
		return container(readOrders(where.toString(), params, "h.[Key]", false, false));
	}

	/** The invoiced orders of a customer, newest first. */
	@Override
	public POSDataContainer getCustomerOrdersInvoiced(String customerCode) throws Exception {
		Vector params = new Vector();
		params.add(customerCode);
		return container(readOrders("h.DateInvoiced is not null and h.CustomerCode = ?", params, "h.DateInvoiced desc", false, false));
	}

	/** The invoiced transactions of a customer, oldest first. */
	@Override
	public POSDataContainer getCustomerTransactions(String customerCode) throws Exception {
		Vector params = new Vector();
		params.add(customerCode);
		return transactions(readOrders("h.DateInvoiced is not null and h.CustomerCode = ?", params, "h.DateInvoiced", true, false), null);
	}

	/**
	 * The orders to copy to the cloud: those entered since a date (any date when null) that were
	 * never copied, or changed after their last copy.
	 */
	@Override
	public POSDataContainer getSyncOrders(Timestamp lastOrderSync) throws Exception {
		Vector params = new Vector();
		StringBuilder where = new StringBuilder("(h.CloudTimeStamp is null or h.Updated > h.CloudTimeStamp)");
		if (lastOrderSync != null) {
			where.append(" and h.DateEntered >= ?");
			params.add(lastOrderSync);
		}
		return container(readOrders(where.toString(), params, "h.[Key]", false, false));
	}

	@Override
	public void updateOrderCloudTimeStamp(int orderId, Timestamp timeStampOfOrder) throws Exception {
		execute("Update apcshead set CloudTimeStamp = ? where [Key] = ?", timeStampOfOrder, orderId);
	}

	@Override
	public POSDataContainer getLiveAccountingUpdateOrders(Timestamp liveAccountingLastSync) throws Exception {
		return getLiveAccountingUpdateOrders(liveAccountingLastSync, false);
	}

	/**
	 * The invoiced orders not yet sent to live accounting, invoiced since a date (any date when null);
	 * with changedToo also those changed since they were sent.
	 */
	@Override
	public POSDataContainer getLiveAccountingUpdateOrders(Timestamp liveAccountingLastSync, boolean changedToo) throws Exception {
		Vector params = new Vector();
		StringBuilder where = new StringBuilder("h.DateInvoiced is not null and (h.LiveAccountingTimeStamp is null");
		where.append(changedToo ? " or h.Updated > h.LiveAccountingTimeStamp)" : ")");
		if (liveAccountingLastSync != null) {
			where.append(" and h.DateInvoiced >= ?");
			params.add(liveAccountingLastSync);
		}
		return container(readOrders(where.toString(), params, "h.DateInvoiced", false, false));
	}

	@Override
	public void updateLiveAccountingTimeStamp(int cloudServerOrderId, Timestamp newTimeStamp) throws Exception {
		execute("Update apcshead set LiveAccountingTimeStamp = ? where [Key] = ?", newTimeStamp, cloudServerOrderId);
	}

	// ---------------------------------------------------------------------------------------------
	// Order flags: printing, firing, courses, process status, remote display, Como
	// ---------------------------------------------------------------------------------------------

	@Override
	public boolean getCheckPrinted(int orderId) throws Exception {
		return queryInt("Select CheckPrinted from apcshead where [Key] = ?", orderId) != 0;
	}

	@Override
	public void setCheckPrinted(int orderId) throws Exception {
		execute("Update apcshead set CheckPrinted = 1 where [Key] = ?", orderId);
	}

	@Override
	public void setOrderFired(int orderId) throws Exception {
		execute("Update apcshead set OrderFired = 1 where [Key] = ?", orderId);
	}

	@Override
	public void setOrderCurrentCourse(int orderId, String courseName) throws Exception {
		execute("Update apcshead set CurrentCourse = ? where [Key] = ?", courseName, orderId);
	}

	/** Marks the order's lines of a course as fired. */
	@Override
	public void setCourseLinesFired(int orderId, String courseName) throws Exception {
		execute("Update apcsitem set LineFired = 1 where HeadKey = ? and CourseName = ?", orderId, courseName);
	}

	/**
	 * Sets the process (kitchen display) status of an order's ticket: the lines of that ticket, or
	 * every line when ticket is 0, and the order itself.
	 */
	@Override
	public void updateOrderProcessStatus(int orderId, int ticket, String status) throws Exception {
		execute("Update apcshead set ProcessStatus = ? where [Key] = ?", status, orderId);
		if (ticket > 0)
			execute("Update apcsitem set ProcessStatus = ? where HeadKey = ? and TicketNumber = ?", status, orderId, ticket);
		else
			execute("Update apcsitem set ProcessStatus = ? where HeadKey = ?", status, orderId);
	}

	/** Sets the process status of one line (by its id within the order). */
	@Override
	public void updateLineItemProcessStatus(int orderId, int lineItemId, String status) throws Exception {
		execute("Update apcsitem set ProcessStatus = ? where [Key] = ?", status, orderId * KEY_FACTOR + lineItemId);
	}

	/** Records that the order went to the remote displays: the order is on display, its lines were sent. */
	@Override
	public void updateOrderRemoteDisplay(int remoteDisplayOrderId) throws Exception {
		execute("Update apcshead set remoteDisplay = 1 where [Key] = ?", remoteDisplayOrderId);
		execute("Update apcsitem set remoteDisplay = 1 where HeadKey = ?", remoteDisplayOrderId);
	}

	/**
	 * The orders on the remote displays whose processing is not completed, as display orders with
	 * their lines (choices as the items' choice texts).
	 */
	@Override
	public POSDataContainer getRemoteDisplayOrders() throws Exception {
		POSDataContainer displayOrders = new POSDataContainer();
		Vector orders = readOrders("h.remoteDisplay = 1 and coalesce(h.ProcessStatus, '') not in ('Completed', 'Done')", new Vector(),
				"h.DateEntered", false, false);
		for (int i = 0; i < orders.size(); i++) {
			Order order = (Order) orders.get(i);
			ArrayList items = new ArrayList();
			for (int l = 0; l < order.lineItems.size(); l++) {
				LineItem line = (LineItem) order.lineItems.get(l);
				DisplayItem item = new DisplayItem(line.itemId, line.itemDescription, (float) line.quantity, line.itemType);
				item.key = line.id;
				item.carryOut = line.carryOut;
				item.doNotPrint = line.doNotPrint;
				item.processStatus = line.processStatus;
				item.lineStatus = line.status;
				item.isChoice = line.isChoice;
				item.courseName = line.courseName;
				item.displayOnRemote = line.displayOnRemote;
				if (line.choices != null)
					for (int c = 0; c < line.choices.size(); c++)
						if (line.choices.get(c) instanceof ItemChoice)
							item.addChoice(((ItemChoice) line.choices.get(c)).text);
				items.add(item);
			}
			DisplayOrder displayOrder = new DisplayOrder(order.orderNumber, items, order.orderId, order.requested, order.carryOut, order.guestCount);
			displayOrder.table = order.table;
			displayOrder.server = order.user;
			displayOrder.till = order.shift;
			displayOrder.delivery = order.delivery;
			displayOrder.fireOrder = order.orderFired;
			displayOrder.created = order.created;
			displayOrder.processStatus = order.processStatus;
			displayOrder.dateRequested = order.dateRequested;
			displayOrder.dateCompleted = order.dateCompleted;
			displayOrder.currentCourse = order.currentCourse;
			if (order.customer != null)
				displayOrder.customerPhone = order.customer.phone;
			displayOrders.add(displayOrder);
		}
		return displayOrders;
	}

	@Override
	public void saveComoConfirmationCode(int orderId, String confirmationCode) throws Exception {
		execute("Update apcshead set ComoConfirmationCode = ?, Updated = ? where [Key] = ?", confirmationCode, now(), orderId);
	}

	/**
	 * Sends again to Como the customers' orders invoiced in the range that have no Como confirmation
	 * code, storing the code each one gets back.
	 */
	@Override
	public void resubmitComoOrders(Timestamp from, Timestamp to) {
		try {
			Vector params = new Vector();
			String where = reportCondition(null, 0, from, to, params)
					+ " and coalesce(h.CustomerCode, '') <> '' and coalesce(h.ComoConfirmationCode, '') = ''";
			Vector orders = readOrders(where, params, "h.DateInvoiced", false, false);
			for (int i = 0; i < orders.size(); i++) {
				Order order = (Order) orders.get(i);
				String code = core.resendComoSubmitPurchase(order);
				if (code != null && !code.isEmpty())
					saveComoConfirmationCode(order.orderNumber, code);
			}
		} catch (Exception e) {
			core.raiseException(e);
		}
	}

	/** Whether a tender code is used by orders that have not gone to accounting yet (not reset, or reset but not sent). */
	@Override
	public boolean tenderHasOrders(String tenderCode) throws Exception {
		return queryInt("Select count(*) from apcstend t join apcshead h on h.[Key] = t.Tran where t.Code = ? and (h.Znum = 0 or exists "
				+ "(Select 1 from Resets r where r.Till = h.Ztill and r.Sequence = h.Znum and coalesce(r.SentToAccounting, 0) = 0))", tenderCode) > 0;
	}

	/** Deletes the invoiced orders (with all their rows) invoiced before a date; open orders stay. */
	@Override
	public synchronized void deleteSalesRecords(Timestamp olderThanDate) throws Exception {
		Connection conn = getDatabaseConnection();
		boolean autoCommit = conn.getAutoCommit();
		conn.setAutoCommit(false);
		try {
			Vector keys = new Vector();
			ResultSet rs = query("Select [Key] from apcshead where DateInvoiced is not null and DateInvoiced < ?", olderThanDate);
			try {
				while (rs.next())
					keys.add(rs.getInt(1));
			} finally {
				rs.close();
			}
			for (int i = 0; i < keys.size(); i++)
				deleteOrderRows((Integer) keys.get(i));
			conn.commit();
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			conn.setAutoCommit(autoCommit);
		}
	}

	/** The quantity of each item sold, per item and invoice date (ItemSold), ordered by item and date. */
	@Override
	public POSDataContainer getAllItemsSold() throws Exception {
		POSDataContainer sold = new POSDataContainer();
		ResultSet rs = query("Select i.ItemID, i.Quantity, h.DateInvoiced from apcsitem i join apcshead h on h.[Key] = i.HeadKey "
				+ "where h.DateInvoiced is not null and coalesce(i.Status, '') <> 'V' order by i.ItemID, h.DateInvoiced");
		try {
			while (rs.next())
				sold.add(new ItemSold(text(rs, "ItemID"), (int) Math.round(rs.getDouble("Quantity")), rs.getTimestamp("DateInvoiced")));
		} finally {
			rs.close();
		}
		return sold;
	}

	/**
	 * Orders invoiced in the range that have a signed tender, with the signatures; their tenders
	 * carry their whole key as id (the order number is id / 1000). The thresholds are not applied:
	 * the report filters the amounts itself.
	 */
	@Override
	public POSDataContainer getSignatureOrders(Timestamp signatureQueryDate, Timestamp signatureSubmitDate, double creditCardSignatureThreshold,
			double debitCardSignatureThreshold) throws Exception {
		Vector params = new Vector();
		String where = reportCondition(null, 0, signatureQueryDate, signatureSubmitDate, params)
				+ " and exists (Select 1 from apcstend t join TxnSignatures s on s.TenderKey = t.[Key] where t.Tran = h.[Key])";
		return container(readOrders(where, params, "h.DateInvoiced", true, false));
	}

	/** One tender by its whole key, with its signature, or null. */
	@Override
	public Tender getTenderDetail(int transTender) {
		try {
			ResultSet rs = query("Select t.*, c.type as TenderType, c.Description as CodeDescription, c.glact as CodeGlAccount, s.SignatureXml as SignatureXml "
					+ "from apcstend t left join aptndcd c on c.Code = t.Code left join TxnSignatures s on s.TenderKey = t.[Key] where t.[Key] = ?", transTender);
			try {
				return rs.next() ? readTender(rs, true) : null;
			} finally {
				rs.close();
			}
		} catch (Exception e) {
			core.raiseException(e);
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// Card post-auth (gratuity) records
	// ---------------------------------------------------------------------------------------------

	protected static final String TENDER_SELECT = "Select t.*, c.type as TenderType, c.Description as CodeDescription, c.glact as CodeGlAccount, "
			+ "s.SignatureXml as SignatureXml from apcstend t left join aptndcd c on c.Code = t.Code left join TxnSignatures s on s.TenderKey = t.[Key] ";

	/**
	 * The credit card tenders of reset sequence zNumber (of every reset when 0) that still wait for
	 * their post-auth: card number not scrambled yet, no status. Each carries its whole key as id and
	 * its amount with the tips added to it (tenders referenced "T-" + its reference).
	 */
	@Override
	public POSDataContainer getPostAuthRecords(int zNumber) throws Exception {
		POSDataContainer tenders = new POSDataContainer();
		String sql = TENDER_SELECT + "where " + (zNumber > 0 ? "t.Znum = ?" : "t.Znum > 0")
				+ " and t.ccnum > ' ' and t.ccnum < 'X' and coalesce(t.Status, '') <= ' ' and c.type in ('C', 'D') order by t.[Key]";
		ResultSet rs = zNumber > 0 ? query(sql, zNumber) : query(sql);
		try {
			while (rs.next())
				tenders.add(readTender(rs, true));
		} finally {
			rs.close();
		}
		for (int i = 0; i < tenders.size(); i++) {
			Tender tender = (Tender) tenders.get(i);
			rs = query("Select sum(Amount) from apcstend where CCTransactionID = ? and Tran = ?", "T-" + tender.reference, tender.transaction);
			try {
				if (rs.next())
					tender.amount += rs.getDouble(1);
			} finally {
				rs.close();
			}
		}
		return tenders;
	}

	/** The credit card tenders whose post-auth has completed (card number scrambled), newest first. */
	@Override
	public POSDataContainer getPostAuthsCompleted() throws Exception {
		POSDataContainer tenders = new POSDataContainer();
		ResultSet rs = query(TENDER_SELECT + "where t.ccnum >= 'X' and coalesce(t.Status, '') <= ' ' and c.type in ('C', 'D') order by t.[Key] desc");
		try {
			while (rs.next())
				tenders.add(readTender(rs, true));
		} finally {
			rs.close();
		}
		return tenders;
	}

	/** Whether no credit card tender waits for its post-auth any more. */
	@Override
	public boolean getPostAuthCompleted() throws Exception {
		return getPostAuthRecords(0).isEmpty();
	}

	/**
	 * Records a post-auth result on a tender (by its whole key): on success the card number is kept
	 * scrambled, otherwise the tender gets status F; a response given is stored with it.
	 */
	@Override
	public void updateCreditCardTender(boolean success, String cardNumber, int tenderKey, String responseData, String depositReference) throws Exception {
		if (success) {
			String number = cardNumber;
			if (number == null || number.isEmpty()) {
				ResultSet rs = query("Select ccnum from apcstend where [Key] = ?", tenderKey);
				try {
					number = rs.next() ? text(rs, "ccnum") : "";
				} finally {
					rs.close();
				}
			}
			execute("Update apcstend set ccnum = ? where [Key] = ?", scrambleNumber(number), tenderKey);
		} else {
			execute("Update apcstend set Status = 'F' where [Key] = ?", tenderKey);
		}
		if (responseData != null && !responseData.isEmpty())
			execute("Update apcstend set ResponseData = ? where [Key] = ?", responseData, tenderKey);
	}

	// ---------------------------------------------------------------------------------------------
	// Resets (Z-out)
	// ---------------------------------------------------------------------------------------------

	protected Reset readReset(ResultSet rs) throws SQLException {
		Reset reset = new Reset();
		reset.till = text(rs, "Till");
		reset.sequence = rs.getInt("Sequence");
		reset.station = text(rs, "Station");
		reset.start = rs.getTimestamp("StartTime");
		reset.end = rs.getTimestamp("EndTime");
		reset.cash = rs.getDouble("Cash");
		reset.startCash = rs.getDouble("StartCash");
		reset.sentToAccounting = rs.getBoolean("SentToAccounting");
		return reset;
	}

	@Override
	public Reset getReset(String tillName, int sequence) throws Exception {
		ResultSet rs = query("Select * from Resets where Till = ? and Sequence = ?", tillName, sequence);
		try {
			return rs.next() ? readReset(rs) : null;
		} finally {
			rs.close();
		}
	}

	/** Every reset, by till and sequence. */
	@Override
	public POSDataContainer getResets() throws Exception {
		POSDataContainer resets = new POSDataContainer();
		ResultSet rs = query("Select * from Resets order by Till, Sequence");
		try {
			while (rs.next())
				resets.add(readReset(rs));
		} finally {
			rs.close();
		}
		return resets;
	}

	/** The resets that ended in the range (either end may be open), by end time. */
	@Override
	public POSDataContainer getZOutTillData(Timestamp fromDate, Timestamp toDate) throws Exception {
		POSDataContainer resets = new POSDataContainer();
		ResultSet rs = query("Select * from Resets where (? is null or EndTime >= ?) and (? is null or EndTime <= ?) order by EndTime, Till",
				fromDate, fromDate, toDate, toDate);
		try {
			while (rs.next())
				resets.add(readReset(rs));
		} finally {
			rs.close();
		}
		return resets;
	}

	/**
	 * Resets a till inside the caller's transaction: its invoiced orders not reset yet (all their
	 * rows) take the next sequence of the till, a Resets row records it from the end of the till's
	 * previous reset (or its first sale) to now, and the till keeps the sequence as its last and is
	 * no longer in use. Answers the sequence.
	 */
	protected int resetTill(String tillName, double cash, int masterSequence) throws Exception {
		int sequence = Math.max(queryInt("Select max(Znum) from aptill where till = ?", tillName),
				queryInt("Select max(Sequence) from Resets where Till = ?", tillName)) + 1;
		Timestamp end = now();
		Timestamp start = null;
		ResultSet rs = query("Select max(EndTime) from Resets where Till = ?", tillName);
		try {
			if (rs.next())
				start = rs.getTimestamp(1);
		} finally {
			rs.close();
		}
		if (start == null) {
			rs = query("Select min(DateInvoiced) from apcshead where Ztill = ? and Znum = 0 and DateInvoiced is not null", tillName);
			try {
				if (rs.next())
					start = rs.getTimestamp(1);
			} finally {
				rs.close();
			}
		}
		if (start == null)
			start = end;
		String station = "";
		double startCash = 0;
		rs = query("Select Station, StartCash from aptill where till = ?", tillName);
		try {
			if (rs.next()) {
				station = text(rs, "Station");
				startCash = rs.getDouble("StartCash");
			}
		} finally {
			rs.close();
		}
		execute("Update apcshead set Znum = ? where Ztill = ? and Znum = 0 and DateInvoiced is not null", sequence, tillName);
		String heads = "Select [Key] from apcshead where Ztill = ? and Znum = ?";
		execute("Update apcsitem set Znum = ? where HeadKey in (" + heads + ")", sequence, tillName, sequence);
		execute("Update apcstend set Znum = ? where Tran in (" + heads + ")", sequence, tillName, sequence);
		execute("Update aptax set Znum = ? where [Key] in (" + heads + ")", sequence, tillName, sequence);
		execute("Insert into Resets (Till, Sequence, Station, StartTime, EndTime, Cash, StartCash, MasterSequence, SentToAccounting) "
				+ "values (?,?,?,?,?,?,?,?,0)", tillName, sequence, station, start, end, cash, startCash, masterSequence);
		execute("Update aptill set Znum = ?, Z = 0 where till = ?", sequence, tillName);
		return sequence;
	}

	/**
	 * Resets (Z-out) a till with the cash counted in its drawer (text, 0 when not a number). Answers
	 * the new reset sequence of the till.
	 */
	@Override
	public synchronized int updateZOutData(String tillName, String cashCounted) throws Exception {
		double cash = 0;
		try {
			cash = Double.parseDouble(nvl(cashCounted).trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			cash = 0;
		}
		Connection conn = getDatabaseConnection();
		boolean autoCommit = conn.getAutoCommit();
		conn.setAutoCommit(false);
		try {
			int sequence = resetTill(tillName, cash, 0);
			conn.commit();
			return sequence;
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			conn.setAutoCommit(autoCommit);
		}
	}

	/**
	 * The master reset: resets each till named in the container (names, or Till objects) and records
	 * them under the next sequence of the till "Master", whose own reset row spans them. Orders of
	 * the Master till itself take the master sequence. Answers the master sequence.
	 */
	@Override
	public synchronized int masterResetTills(POSDataContainer masterResetTills) throws Exception {
		Connection conn = getDatabaseConnection();
		boolean autoCommit = conn.getAutoCommit();
		conn.setAutoCommit(false);
		try {
			int masterSequence = Math.max(queryInt("Select max(Znum) from aptill where till = ?", MASTER_TILL),
					queryInt("Select max(Sequence) from Resets where Till = ?", MASTER_TILL)) + 1;
			Timestamp start = null;
			Timestamp end = now();
			double cash = 0;
			double startCash = 0;
			for (int i = 0; i < masterResetTills.size(); i++) {
				Object entry = masterResetTills.get(i);
				String tillName = entry instanceof QuasaLix.Till ? ((QuasaLix.Till) entry).name : String.valueOf(entry);
				if (tillName.equalsIgnoreCase(MASTER_TILL))
					continue;
				int sequence = resetTill(tillName, 0, masterSequence);
				Reset reset = getReset(tillName, sequence);
				if (start == null || (reset.start != null && reset.start.before(start)))
					start = reset.start;
				cash += reset.cash;
				startCash += reset.startCash;
			}
			execute("Update apcshead set Znum = ? where Ztill = ? and Znum = 0 and DateInvoiced is not null", masterSequence, MASTER_TILL);
			String heads = "Select [Key] from apcshead where Ztill = ? and Znum = ?";
			execute("Update apcsitem set Znum = ? where HeadKey in (" + heads + ")", masterSequence, MASTER_TILL, masterSequence);
			execute("Update apcstend set Znum = ? where Tran in (" + heads + ")", masterSequence, MASTER_TILL, masterSequence);
			execute("Update aptax set Znum = ? where [Key] in (" + heads + ")", masterSequence, MASTER_TILL, masterSequence);
			execute("Insert into Resets (Till, Sequence, Station, StartTime, EndTime, Cash, StartCash, MasterSequence, SentToAccounting) "
					+ "values (?,?,?,?,?,?,?,0,0)", MASTER_TILL, masterSequence, "", start == null ? end : start, end, cash, startCash);
			execute("Update aptill set Znum = ?, Z = 0 where till = ?", masterSequence, MASTER_TILL);
			conn.commit();
			return masterSequence;
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			conn.setAutoCommit(autoCommit);
		}
	}

	/** Marks the till the user is logged on to as in use (or not). */
	@Override
	public void setShiftZ(String userName, boolean shiftZ) throws Exception {
		execute("Update aptill set Z = ? where [User] = ?", shiftZ, userName);
	}

	@Override
	public void updateResetsSentToAccounting() throws Exception {
		execute("Update Resets set SentToAccounting = 1");
	}

	/**
	 * Marks a reset as sent to accounting (or not); the tills' resets of a master reset follow it.
	 * Answers the reset.
	 */
	@Override
	public Reset updateSequenceSentToAccounting(String tillName, int sequence, boolean sent) throws Exception {
		execute("Update Resets set SentToAccounting = ? where Till = ? and Sequence = ?", sent, tillName, sequence);
		if (tillName.equalsIgnoreCase(MASTER_TILL))
			execute("Update Resets set SentToAccounting = ? where MasterSequence = ?", sent, sequence);
		return getReset(tillName, sequence);
	}

	/**
	 * The stock items sold in resets not sent to accounting yet, each with the quantity sold (an
	 * item's equality is its code).
	 */
	@Override
	public POSDataContainer getZOutStockItems() throws Exception {
		POSDataContainer items = new POSDataContainer();
		ResultSet rs = query("Select i.ItemID, sum(i.Quantity) as Sold from apcsitem i join apinms n on n.[Item Id] = i.ItemID "
				+ "join apcshead h on h.[Key] = i.HeadKey join Resets r on r.Till = h.Ztill and r.Sequence = h.Znum "
				+ "where h.Znum > 0 and h.DateInvoiced is not null and n.IsStock = 1 and coalesce(r.SentToAccounting, 0) = 0 "
				+ "and coalesce(i.Status, '') <> 'V' group by i.ItemID order by i.ItemID");
		try {
			while (rs.next()) {
				Item item = new Item(text(rs, "ItemID"), "", "", "", 0, 0, true);
				item.quantity = rs.getDouble("Sold");
				items.add(item);
			}
		} finally {
			rs.close();
		}
		return items;
	}

	// ---------------------------------------------------------------------------------------------
	// Transactions and the reports drawn from them
	// ---------------------------------------------------------------------------------------------

	/**
	 * Orders (read with their whole line and tender keys) as report transactions. For a master reset
	 * every transaction is reported under the Master till, its own till staying as originalTill. A
	 * tender is a cash sale unless it is on accounts receivable (type A). The store keeps no due dates:
	 * an invoiced sale to a customer is due its terms' days after the invoice date.
	 */
	protected POSDataContainer transactions(Vector orders, Reset reset) throws Exception {
		POSDataContainer transactions = new POSDataContainer();
		boolean master = reset != null && reset.till != null && reset.till.equalsIgnoreCase(MASTER_TILL);
		for (int i = 0; i < orders.size(); i++) {
			Order order = (Order) orders.get(i);
			Transaction transaction = new Transaction();
			transaction.transaction = order.orderNumber;
			transaction.invoice = order.receiptNumber;
			transaction.dateInvoiced = order.dateInvoiced;
			transaction.dateEntered = order.created;
			transaction.originalTill = order.shift;
			transaction.till = master ? reset.till : order.shift;
			transaction.sequence = order.znum;
			transaction.server = nvl(order.user);
			transaction.taxcode = order.taxCode;
			transaction.guestCount = order.guestCount;
			transaction.total = order.total;
			transaction.isCarryout = order.carryOut;
			transaction.delivery = order.delivery;
			transaction.orderType = order.orderType;
			transaction.priceLevel = order.priceLevel;
			transaction.locationCode = order.location;
			for (int l = 0; l < order.lineItems.size(); l++) {
				LineItem line = (LineItem) order.lineItems.get(l);
				transaction.lineItems.add(line);
				transaction.vatTotal += line.vatTax1 + line.vatTax2;
				if (!line.status.equalsIgnoreCase("V"))
					transaction.quantity += line.quantity;
			}
			transaction.tendering.addAll(order.tenderings);
			for (int t = 0; t < order.tenderings.size(); t++)
				((Tender) order.tenderings.get(t)).cashSale = !((Tender) order.tenderings.get(t)).type.equals("A");
			for (int t = 0; t < order.taxAuthorities.size(); t++) {
				TaxAuthority authority = (TaxAuthority) order.taxAuthorities.get(t);
				Taxes taxes = new Taxes();
				taxes.till = transaction.till;
				taxes.sequence = order.znum;
				taxes.authority = authority.id;
				taxes.amount = authority.tax;
				taxes.glAccountNumber = nvl(authority.glAccount);
				taxes.authorityDescription = nvl(authority.name);
				transaction.taxes.add(taxes);
			}
			Customer customer = order.customer;
			if (customer != null) {
				transaction.customerCode = customer.code;
				transaction.companyName = nvl(customer.companyName);
				transaction.first = nvl(customer.first);
				transaction.middle = nvl(customer.middle);
				transaction.last = nvl(customer.last);
				transaction.contact = nvl(customer.contact);
				transaction.address1 = nvl(customer.address1);
				transaction.address2 = nvl(customer.address2);
				transaction.city = nvl(customer.city);
				transaction.state = nvl(customer.state);
				transaction.zip = nvl(customer.zip);
				transaction.country = nvl(customer.country);
				transaction.phone = nvl(customer.phone);
				transaction.fax = nvl(customer.fax);
				transaction.email = nvl(customer.email);
				transaction.receiptEmail = nvl(customer.email);
				transaction.resaleNo = nvl(customer.resaleNo);
				transaction.customerTerms = nvl(customer.terms);
				transaction.customerType = nvl(customer.type);
				transaction.creditLimit = customer.creditLimit;
				transaction.customerAccountingRef = nvl(customer.accountingRef);
				transaction.fullName = (nvl(customer.first) + " " + nvl(customer.last)).trim();
				if (order.dateInvoiced != null) {
					transaction.dateDue = Timestamp.valueOf(order.dateInvoiced.toLocalDateTime().plusDays(customer.dueDays));
					transaction.discountDue = Timestamp.valueOf(order.dateInvoiced.toLocalDateTime().plusDays(customer.discountDays));
				}
			}
			transactions.add(transaction);
		}
		return transactions;
	}

	/**
	 * The transactions a report asks for: those of the reset when one is given, else those invoiced
	 * in the date range (with includeOpenSales also the open orders entered in it); narrowed to an
	 * invoice number, customer, user (server) or employees when given. The "only" flags keep the
	 * transactions that have any of the flagged kinds: void lines or tenders, a reopening, a
	 * discount, all lines void (cancelled), a credit card or accounts receivable tender, a comp; a
	 * tender code, item type, item types, categories or customer types keep those that have them.
	 */
	protected POSDataContainer loadTransactions(TransactionReportOptions tro) throws Exception {
		Vector params = new Vector();
		StringBuilder where = new StringBuilder();
		if (tro.reset != null) {
			where.append(resetCondition(tro.reset.till, tro.reset.sequence, params));
		} else if (tro.includeOpenSales) {
			where.append("((h.DateInvoiced is not null and (? is null or h.DateInvoiced >= ?) and (? is null or h.DateInvoiced <= ?)) "
					+ "or (h.DateInvoiced is null and (? is null or h.DateEntered >= ?) and (? is null or h.DateEntered <= ?)))");
			for (int i = 0; i < 2; i++) {
				params.add(tro.fromDate);
				params.add(tro.fromDate);
				params.add(tro.thruDate);
				params.add(tro.thruDate);
			}
		} else {
			where.append(reportCondition(null, 0, tro.fromDate, tro.thruDate, params));
		}
		if (tro.invoiceNumber > 0) {
			where.append(" and h.InvNum = ?");
			params.add(tro.invoiceNumber);
		}
		if (tro.customerCode != null && !tro.customerCode.isEmpty()) {
			where.append(" and h.CustomerCode = ?");
			params.add(tro.customerCode);
		}
		if (tro.userName != null && !tro.userName.isEmpty()) {
			where.append(" and h.serverId = ?");
			params.add(tro.userName);
		}
		if (tro.serverId != null && !tro.serverId.isEmpty()) {
			where.append(" and h.serverId = ?");
			params.add(tro.serverId);
		}
		if (tro.employees != null) {
			StringBuilder in = new StringBuilder();
			for (int i = 0; i < tro.employees.size(); i++) {
				String employee = String.valueOf(tro.employees.get(i));
				if (employee.isEmpty())
					continue;
				in.append(in.length() == 0 ? "?" : ",?");
				params.add(employee);
			}
			if (in.length() > 0)
				where.append(" and h.serverId in (" + in + ")");
		}
		if (tro.reopenedOnly && !(tro.voidsOnly || tro.discountsOnly || tro.cancelledOnly || tro.creditCardOnly || tro.compReasonsOnly
				|| tro.accountsReceivableOnly))
			where.append(" and exists (Select 1 from Reopen o where o.OriginalTransaction = h.[Key] or o.NewTransaction = h.[Key])");
		Vector orders = readOrders(where.toString(), params, "h.DateInvoiced, h.[Key]", true, false);

		Hashtable reopened = new Hashtable();
		if (tro.reopenedOnly) {
			ResultSet rs = query("Select OriginalTransaction, NewTransaction from Reopen");
			try {
				while (rs.next()) {
					reopened.put(rs.getInt(1), Boolean.TRUE);
					reopened.put(rs.getInt(2), Boolean.TRUE);
				}
			} finally {
				rs.close();
			}
		}
		Vector kept = new Vector();
		for (int i = 0; i < orders.size(); i++) {
			Order order = (Order) orders.get(i);
			if (keepTransaction(order, tro, reopened))
				kept.add(order);
		}
		return transactions(kept, tro.reset);
	}

	protected boolean keepTransaction(Order order, TransactionReportOptions tro, Hashtable reopened) {
		boolean flagged = tro.voidsOnly || tro.reopenedOnly || tro.discountsOnly || tro.cancelledOnly || tro.creditCardOnly
				|| tro.compReasonsOnly || tro.accountsReceivableOnly;
		boolean hasVoid = false, hasDiscount = !nvl(order.discountItem).isEmpty() || Math.abs(order.discountAmount) > 0.0001;
		boolean allVoid = !order.lineItems.isEmpty(), hasComp = false, hasCard = false, hasReceivable = false;
		boolean hasTender = false, hasItemType = false, hasListedType = false, hasCategory = false;
		for (int i = 0; i < order.lineItems.size(); i++) {
			LineItem line = (LineItem) order.lineItems.get(i);
			boolean isVoid = line.status.equalsIgnoreCase("V");
			hasVoid |= isVoid;
			allVoid &= isVoid;
			hasDiscount |= line.itemType.equalsIgnoreCase("Discount");
			hasComp |= (!line.compReason.isEmpty() && !line.compReason.equals("0")) || line.compAmount > 0.0001;
			hasItemType |= line.itemType.equalsIgnoreCase(nvl(tro.itemType));
			hasListedType |= tro.itemTypes != null && tro.itemTypes.contains(line.itemType);
			hasCategory |= tro.itemCategories != null && tro.itemCategories.contains(line.itemCategory);
		}
		for (int i = 0; i < order.tenderings.size(); i++) {
			Tender tender = (Tender) order.tenderings.get(i);
			hasVoid |= tender.status.equalsIgnoreCase("V");
			hasCard |= tender.type.equals("C") || tender.type.equals("D");
			hasReceivable |= tender.type.equals("A");
			hasTender |= tender.code.equalsIgnoreCase(nvl(tro.tenderType));
		}
		if (flagged && !((tro.voidsOnly && hasVoid) || (tro.reopenedOnly && reopened.containsKey(order.orderNumber))
				|| (tro.discountsOnly && hasDiscount) || (tro.cancelledOnly && allVoid) || (tro.creditCardOnly && hasCard)
				|| (tro.compReasonsOnly && hasComp) || (tro.accountsReceivableOnly && hasReceivable)))
			return false;
		if (tro.tenderType != null && !tro.tenderType.isEmpty() && !hasTender)
			return false;
		if (tro.itemType != null && !tro.itemType.isEmpty() && !hasItemType)
			return false;
		if (tro.itemTypes != null && !tro.itemTypes.isEmpty() && !hasListedType)
			return false;
		if (tro.itemCategories != null && !tro.itemCategories.isEmpty() && !hasCategory)
			return false;
		if (tro.customerTypes != null && !tro.customerTypes.isEmpty()
				&& (order.customer == null || !tro.customerTypes.contains(order.customer.type)))
			return false;
		return true;
	}

	@Override
	public POSDataContainer getTransactionData(TransactionReportOptions tro) throws Exception {
		return loadTransactions(tro);
	}

	@Override
	public POSDataContainer getTransactionDataWithFilters(TransactionReportOptions tro) throws Exception {
		return loadTransactions(tro);
	}

	@Override
	public POSDataContainer getTransactionReportData(TransactionReportOptions tro) throws Exception {
		return loadTransactions(tro);
	}

	@Override
	public POSDataContainer getTransactionReportDataEnhanced(TransactionReportOptions tro) throws Exception {
		return loadTransactions(tro);
	}

	/** The transactions of a reset of a till, for the accounting export. */
	@Override
	public POSDataContainer getExportSales(int sequence, String tillName) throws Exception {
		Reset reset = new Reset();
		reset.till = tillName;
		reset.sequence = sequence;
		TransactionReportOptions tro = new TransactionReportOptions();
		tro.reset = reset;
		return loadTransactions(tro);
	}

	/**
	 * The invoiced transactions (of the reset or date range) that do not balance, as TransactionData
	 * elements: lines not void plus tax less tenders not void, and the same with the void lines.
	 */
	@Override
	public POSDataContainer getOutOfBalanceTransactionData(TransactionReportOptions tro) throws Exception {
		POSDataContainer data = new POSDataContainer();
		Vector params = new Vector();
		String where = tro.reset != null ? resetCondition(tro.reset.till, tro.reset.sequence, params)
				: reportCondition(null, 0, tro.fromDate, tro.thruDate, params);
		Vector orders = readOrders(where, params, "h.DateInvoiced, h.[Key]", true, false);
		for (int i = 0; i < orders.size(); i++) {
			Order order = (Order) orders.get(i);
			double voids = 0;
			for (int l = 0; l < order.lineItems.size(); l++) {
				LineItem line = (LineItem) order.lineItems.get(l);
				if (line.status.equalsIgnoreCase("V"))
					voids += line.total;
			}
			double balance = Math.round((order.total - order.tenderedTotal) * 100) / 100.0;
			double withVoids = Math.round((order.total + voids - order.tenderedTotal) * 100) / 100.0;
			if (Math.abs(balance) < 0.005)
				continue;
			data.add("<TransactionData><TransactionNumber>" + order.orderNumber + "</TransactionNumber><InvoiceNumber>" + order.receiptNumber
					+ "</InvoiceNumber><BalanceExcludingLineVoids>" + balance + "</BalanceExcludingLineVoids><BalanceWithLineVoids>" + withVoids
					+ "</BalanceWithLineVoids></TransactionData>");
		}
		return data;
	}

	/**
	 * The discounts given in the range (on a till when given; open orders too when isOpenSale), by
	 * kind: "Comps" (comped lines, by comp reason), "Discount" (discount lines, by description),
	 * "SYSDISC" (system price reductions), "FlexGroup" (flex group prices) and any other price change
	 * under the name of who changed it; each a Vector of SummaryData (type = description, total).
	 */
	@Override
	public Hashtable getDiscountsReportByDiscountType(Timestamp fromDate, Timestamp toDate, String till, boolean isOpenSale) throws Exception {
		Hashtable kinds = new Hashtable();
		Vector params = new Vector();
		String where = reportCondition(till, 0, fromDate, toDate, params);
		if (isOpenSale)
			where = "(" + where + ") or h.DateInvoiced is null";
		Vector orders = readOrders(where, params, "h.[Key]", true, false);
		for (int i = 0; i < orders.size(); i++) {
			Order order = (Order) orders.get(i);
			for (int l = 0; l < order.lineItems.size(); l++) {
				LineItem line = (LineItem) order.lineItems.get(l);
				if (line.status.equalsIgnoreCase("V"))
					continue;
				String kind;
				String description;
				double amount;
				if (line.compAmount > 0.0001 || (!line.compReason.isEmpty() && !line.compReason.equals("0"))) {
					kind = "Comps";
					description = line.compReason;
					amount = line.compAmount;
				} else if (line.itemType.equalsIgnoreCase("Discount")) {
					kind = "Discount";
					description = line.itemDescription.isEmpty() ? line.itemId : line.itemDescription;
					amount = -line.total;
				} else if (line.price < line.originalPrice - 0.0001) {
					String changedBy = line.changedPrice.trim();
					kind = changedBy.contains("SYSDISC") ? "SYSDISC" : line.flexGroupMasterItem > 0 ? "FlexGroup"
							: changedBy.isEmpty() ? "PriceChange" : changedBy;
					description = line.itemDescription.isEmpty() ? line.itemId : line.itemDescription;
					amount = (line.originalPrice - line.price) * line.quantity;
				} else {
					continue;
				}
				Vector summaries = (Vector) kinds.get(kind);
				if (summaries == null) {
					summaries = new Vector();
					kinds.put(kind, summaries);
				}
				SummaryData summary = null;
				for (int s = 0; s < summaries.size() && summary == null; s++)
					if (((SummaryData) summaries.get(s)).type.equals(description))
						summary = (SummaryData) summaries.get(s);
				if (summary == null) {
					summary = new SummaryData();
					summary.code = kind;
					summary.name = kind;
					summary.type = description;
					summary.description = description;
					summaries.add(summary);
				}
				summary.quantity += line.quantity;
				summary.total += amount;
			}
		}
		return kinds;
	}

	/**
	 * The items sold, each with quantity, amount, cost and description (as GrossMargin reads them):
	 * of a user (server) in a date range, else of a till's reset, else of a till (when given) in a
	 * date range; only the listed items when a list is given.
	 */
	@Override
	public POSDataContainer getItemSoldData(String userId, String tillName, int sequence, Timestamp fromDate, Timestamp toDate, ArrayList itemList)
			throws Exception {
		Vector params = new Vector();
		String where;
		if (userId != null && !userId.isEmpty()) {
			where = reportCondition(null, 0, fromDate, toDate, params) + " and h.serverId = ?";
			params.add(userId);
		} else {
			where = reportCondition(tillName, sequence, fromDate, toDate, params);
		}
		LinkedHashMap<String, ReportItemSold> items = new LinkedHashMap<String, ReportItemSold>();
		ResultSet rs = query("Select i.ItemID, i.Quantity, i.Ext, i.Cost, i.vatTax, i.vatTax2, n.[item description] as ItemDescription "
				+ "from apcsitem i left join apinms n on n.[Item Id] = i.ItemID where coalesce(i.Status, '') <> 'V' and i.HeadKey in "
				+ "(Select h.[Key] from apcshead h where " + where + ") order by i.ItemID", params.toArray());
		try {
			while (rs.next()) {
				String itemId = text(rs, "ItemID");
				if (itemList != null && !itemList.isEmpty() && !itemList.contains(itemId))
					continue;
				ReportItemSold sold = items.get(itemId);
				if (sold == null) {
					sold = new ReportItemSold();
					sold.itemId = itemId;
					String description = rs.getString("ItemDescription");
					sold.description = description == null ? "Not Found" : description;
					sold.accountingId = itemId;
					items.put(itemId, sold);
				}
				double quantity = rs.getDouble("Quantity");
				sold.quantity += quantity;
				sold.amount += rs.getDouble("Ext");
				sold.amountVatIncluded += rs.getDouble("Ext") + rs.getDouble("vatTax") + rs.getDouble("vatTax2");
				sold.costAmount += rs.getDouble("Cost") * quantity;
			}
		} finally {
			rs.close();
		}
		POSDataContainer result = new POSDataContainer();
		result.addAll(items.values());
		return result;
	}

	@Override
	public POSDataContainer getItemSoldData(String userId, String tillName, int sequence, Timestamp fromDate, Timestamp toDate) throws Exception {
		return getItemSoldData(userId, tillName, sequence, fromDate, toDate, null);
	}

	/** The tenders of the current shifts (invoiced, not reset), by till and tender code. */
	@Override
	public POSDataContainer doXReport() {
		POSDataContainer tenders = new POSDataContainer();
		try {
			ResultSet rs = query(TENDER_SELECT + "join apcshead h on h.[Key] = t.Tran where h.DateInvoiced is not null and h.Znum = 0 "
					+ "and coalesce(t.Status, '') <> 'V' order by h.Ztill, t.Code, t.[Key]");
			try {
				while (rs.next()) {
					Tender tender = readTender(rs, true);
					tender.till = text(rs, "Ztill");
					tenders.add(tender);
				}
			} finally {
				rs.close();
			}
		} catch (Exception e) {
			core.raiseException(e);
		}
		return tenders;
	}

	/** The quantity and total of the lines invoiced in the range, by item type (ItemTypeNetReportData by type). */
	@Override
	public Hashtable doSalesReport(Timestamp fromDate, Timestamp toDate) {
		Hashtable types = new Hashtable();
		try {
			Vector params = new Vector();
			String where = reportCondition(null, 0, fromDate, toDate, params);
			ResultSet rs = query("Select coalesce(i.IType, '') as IType, sum(i.Quantity) as Quantity, sum(i.Ext) as Total from apcsitem i "
					+ "where coalesce(i.Status, '') <> 'V' and i.HeadKey in (Select h.[Key] from apcshead h where " + where + ") "
					+ "group by coalesce(i.IType, '')", params.toArray());
			try {
				while (rs.next()) {
					String type = text(rs, "IType");
					types.put(type, new ItemTypeNetReportData(type, rs.getDouble("Quantity"), rs.getDouble("Total")));
				}
			} finally {
				rs.close();
			}
		} catch (Exception e) {
			core.raiseException(e);
		}
		return types;
	}

	/** The amounts tendered in the range, by tender code (TenderNetReportData by code). */
	@Override
	public Hashtable doTenderReport(Timestamp fromDate, Timestamp toDate) {
		Hashtable tenders = new Hashtable();
		try {
			Vector params = new Vector();
			String where = reportCondition(null, 0, fromDate, toDate, params);
			ResultSet rs = query("Select t.Code, max(c.Description) as Description, sum(t.Amount) as Amount from apcstend t "
					+ "left join aptndcd c on c.Code = t.Code where coalesce(t.Status, '') <> 'V' and t.Tran in "
					+ "(Select h.[Key] from apcshead h where " + where + ") group by t.Code", params.toArray());
			try {
				while (rs.next()) {
					String code = trimmed(rs, "Code");
					tenders.put(code, new TenderNetReportData(code, text(rs, "Description"), rs.getDouble("Amount")));
				}
			} finally {
				rs.close();
			}
		} catch (Exception e) {
			core.raiseException(e);
		}
		return tenders;
	}

	/** The orders invoiced in the range with their lines. */
	@Override
	public POSDataContainer doItemSalesDetailData(Timestamp fromDate, Timestamp toDate) {
		return doTransactionDetailData(fromDate, toDate);
	}

	/** The orders invoiced in the range with their lines, tenders and taxes. */
	@Override
	public POSDataContainer doTransactionDetailData(Timestamp fromDate, Timestamp toDate) {
		try {
			Vector params = new Vector();
			String where = reportCondition(null, 0, fromDate, toDate, params);
			return container(readOrders(where, params, "h.DateInvoiced, h.[Key]", true, false));
		} catch (Exception e) {
			core.raiseException(e);
		}
		return new POSDataContainer();
	}

	/** The tenders of a reset (or of a till's current shift when sequence is 0), by code. */
	@Override
	public POSDataContainer getZOutTendering(String tillName, int sequence) throws Exception {
		Vector params = new Vector();
		String where = sequence > 0 ? resetCondition(tillName, sequence, params) : "h.DateInvoiced is not null and h.Znum = 0 and h.Ztill = ?";
		if (sequence <= 0)
			params.add(tillName);
		POSDataContainer tenders = new POSDataContainer();
		ResultSet rs = query(TENDER_SELECT + "join apcshead h on h.[Key] = t.Tran where " + where + " order by t.Code, t.[Key]", params.toArray());
		try {
			while (rs.next())
				tenders.add(readTender(rs, true));
		} finally {
			rs.close();
		}
		return tenders;
	}

	/** The tenders of a reset (or of the date range, on the till when given), summed by code. */
	@Override
	public POSDataContainer getZOutTenderData(String tillName, int sequence, Timestamp fromDate, Timestamp toDate) throws Exception {
		Vector params = new Vector();
		String where = reportCondition(tillName, sequence, fromDate, toDate, params);
		POSDataContainer tenders = new POSDataContainer();
		ResultSet rs = query("Select t.Code, max(c.Description) as Description, max(c.type) as Type, count(*) as TypeCount, sum(t.Amount) as Amount "
				+ "from apcstend t left join aptndcd c on c.Code = t.Code where coalesce(t.Status, '') <> 'V' and t.Tran in "
				+ "(Select h.[Key] from apcshead h where " + where + ") group by t.Code order by t.Code", params.toArray());
		try {
			while (rs.next()) {
				ReportTender tender = new ReportTender();
				tender.code = trimmed(rs, "Code");
				tender.description = text(rs, "Description");
				tender.type = text(rs, "Type");
				tender.typeCount = rs.getInt("TypeCount");
				tender.amount = rs.getDouble("Amount");
				tenders.add(tender);
			}
		} finally {
			rs.close();
		}
		return tenders;
	}

	/** The taxes of a reset (or of the date range, on the till when given), summed by authority. */
	@Override
	public POSDataContainer getZOutTaxes(String tillName, int sequence, Timestamp fromDate, Timestamp toDate) throws Exception {
		Vector params = new Vector();
		String where = reportCondition(tillName, sequence, fromDate, toDate, params);
		POSDataContainer taxes = new POSDataContainer();
		ResultSet rs = query("Select x.TaxAuth, max(a.Name) as Name, max(a.GlAct) as GlAct, sum(x.Tax) as Amount from aptax x "
				+ "left join aptxauth a on a.ID = x.TaxAuth where x.[Key] in (Select h.[Key] from apcshead h where " + where + ") "
				+ "group by x.TaxAuth order by x.TaxAuth", params.toArray());
		try {
			while (rs.next()) {
				Taxes tax = new Taxes();
				tax.till = nvl(tillName);
				tax.sequence = sequence;
				tax.authority = text(rs, "TaxAuth");
				tax.authorityDescription = text(rs, "Name");
				tax.glAccountNumber = text(rs, "GlAct");
				tax.amount = rs.getDouble("Amount");
				taxes.add(tax);
			}
		} finally {
			rs.close();
		}
		return taxes;
	}

	/** The lines of a reset (or of the date range, on the till when given), summed by item type, void lines apart. */
	@Override
	public POSDataContainer getZOutItemTypeData(String tillName, int sequence, Timestamp fromDate, Timestamp toDate) throws Exception {
		Vector params = new Vector();
		String where = reportCondition(tillName, sequence, fromDate, toDate, params);
		POSDataContainer types = new POSDataContainer();
		ResultSet rs = query("Select coalesce(i.IType, '') as IType, case when i.Status = 'V' then 1 else 0 end as IsVoid, sum(i.Quantity) as Quantity, "
				+ "sum(i.Ext) as Amount, sum(i.vatTax + i.vatTax2) as VatTax, sum(case when i.Txbl = 1 then i.Ext else 0 end) as Taxable, "
				+ "sum(case when i.Txbl = 1 then 0 else i.Ext end) as NonTaxable from apcsitem i where i.HeadKey in "
				+ "(Select h.[Key] from apcshead h where " + where + ") group by coalesce(i.IType, ''), case when i.Status = 'V' then 1 else 0 end "
				+ "order by 1, 2", params.toArray());
		try {
			while (rs.next()) {
				ReportItemType type = new ReportItemType();
				type.itemType = text(rs, "IType");
				type.isVoid = rs.getInt("IsVoid") == 1;
				type.quantity = rs.getDouble("Quantity");
				type.amount = rs.getDouble("Amount");
				type.vatTax = rs.getDouble("VatTax");
				type.taxTotalAmount = rs.getDouble("Taxable");
				type.nonTaxTotalAmount = rs.getDouble("NonTaxable");
				types.add(type);
			}
		} finally {
			rs.close();
		}
		return types;
	}

	@Override
	public DataSummary getZOutSummaryData(TransactionReportOptions tro) throws Exception {
		return summarize(loadTransactions(tro), null);
	}

	@Override
	public DataSummary getZOutSummaryDataObjectByTill(TransactionReportOptions tro, String soughtThisTill) throws Exception {
		return summarize(loadTransactions(tro), soughtThisTill);
	}

	protected static void addSummary(Hashtable table, String name, String description, double quantity, double total) {
		SummaryData summary = (SummaryData) table.get(name);
		if (summary == null) {
			summary = new SummaryData();
			summary.code = name;
			summary.name = name;
			summary.type = name;
			summary.description = description;
			table.put(name, summary);
		}
		summary.quantity += quantity;
		summary.total += total;
	}

	/**
	 * Sums transactions (of one till when given) as the Z-out summary does: lines by item type
	 * (void lines apart), tenders by code, taxes by authority, and the totals of the shift. Tender
	 * types: $, P and N are cash, Y payments on account; status T is a tip, A an automatic gratuity.
	 */
	protected DataSummary summarize(POSDataContainer transactions, String till) {
		DataSummary summary = new DataSummary();
		for (int i = 0; i < transactions.size(); i++) {
			Transaction transaction = (Transaction) transactions.get(i);
			if (till != null && !till.isEmpty() && !till.equalsIgnoreCase(transaction.till))
				continue;
			summary.guestCount += transaction.guestCount;
			for (int l = 0; l < transaction.lineItems.size(); l++) {
				LineItem line = (LineItem) transaction.lineItems.get(l);
				if (line.status.equalsIgnoreCase("V")) {
					addSummary(summary.voids, line.itemType, line.itemType, line.quantity, line.total);
					summary.voidQuantityTotal += line.quantity;
					summary.voidTotal += line.total;
					continue;
				}
				addSummary(summary.items, line.itemType, line.itemType, line.quantity, line.total);
				summary.itemQuantityTotal += line.quantity;
				summary.itemTotal += line.total;
				summary.vat1Tax += line.vatTax1;
				summary.vat2Tax += line.vatTax2;
				summary.compTotal += line.compAmount;
				if (line.taxable)
					summary.reportTaxable += line.total;
				else
					summary.reportNontaxable += line.total;
				if (line.itemType.equalsIgnoreCase("Discount"))
					summary.salesDiscountTotal += -line.total;
				else if (line.price < line.originalPrice - 0.0001 && line.compAmount <= 0.0001)
					summary.priceChangeTotal += (line.originalPrice - line.price) * line.quantity;
				if (line.itemType.equalsIgnoreCase("Payout"))
					summary.payoutsTotal += line.total;
			}
			for (int t = 0; t < transaction.tendering.size(); t++) {
				Tender tender = (Tender) transaction.tendering.get(t);
				if (tender.status.equalsIgnoreCase("V"))
					continue;
				if (tender.type.equals("Y")) {
					summary.customerPayments += -tender.amount;
					continue;
				}
				addSummary(summary.tenders, tender.code, tender.description, 1, tender.amount);
				summary.tenderingTotal += tender.amount;
				boolean cash = tender.type.equals("$") || tender.type.equalsIgnoreCase("P") || tender.type.equalsIgnoreCase("N");
				if (cash && !tender.status.equalsIgnoreCase("A"))
					summary.netCash += tender.amount;
				if (tender.status.equalsIgnoreCase("T")) {
					summary.tipsTotal += tender.amount;
					if (cash)
						summary.tipsPaid += tender.amount;
				}
				if (tender.status.equalsIgnoreCase("A"))
					summary.autoGratuity += tender.amount;
			}
			for (int x = 0; x < transaction.taxes.size(); x++) {
				Taxes tax = (Taxes) transaction.taxes.get(x);
				addSummary(summary.taxes, tax.authority, tax.authorityDescription, 1, tax.amount);
				summary.taxTotal += tax.amount;
			}
		}
		return summary;
	}

	/** What the customer bought under the loyalty program, or null. */
	@Override
	public LoyaltyPurchase getCustomerLoyaltyPurchases(String customerCode) throws Exception {
		ResultSet rs = query("Select * from LoyaltyCustomer where CustomerCode = ?", customerCode);
		try {
			return rs.next() ? new LoyaltyPurchase(text(rs, "CustomerCode"), rs.getDouble("PurchasedQuantity"), rs.getDouble("PurchasedTotal"),
					text(rs, "LastReward")) : null;
		} finally {
			rs.close();
		}
	}

	@Override
	public POSDataContainer getAllCustomerLoyaltyPurchases() throws Exception {
		POSDataContainer purchases = new POSDataContainer();
		ResultSet rs = query("Select * from LoyaltyCustomer order by CustomerCode");
		try {
			while (rs.next())
				purchases.add(new LoyaltyPurchase(text(rs, "CustomerCode"), rs.getDouble("PurchasedQuantity"), rs.getDouble("PurchasedTotal"),
						text(rs, "LastReward")));
		} finally {
			rs.close();
		}
		return purchases;
	}

	// ---------------------------------------------------------------------------------------------
	// Data changes
	// ---------------------------------------------------------------------------------------------

	/** The changes of an object (of any type when objectType is "All" or empty), in the range when given, oldest first. */
	protected Vector searchChanges(String objectType, String objectId, Timestamp fromDate, Timestamp toDate) throws Exception {
		Vector changes = new Vector();
		boolean anyType = objectType == null || objectType.isEmpty() || objectType.equalsIgnoreCase("All");
		ResultSet rs = query("Select * from DataChanges where (? = 1 or ObjectType = ?) and ObjectId = ? and (? is null or DateChanged >= ?) "
				+ "and (? is null or DateChanged <= ?) order by DateChanged, Id", anyType ? 1 : 0, objectType, objectId, fromDate, fromDate, toDate, toDate);
		try {
			while (rs.next()) {
				DataChange change = new DataChange();
				change.objectType = text(rs, "ObjectType");
				change.objectId = text(rs, "ObjectId");
				change.dateChanged = rs.getTimestamp("DateChanged");
				if (change.dateChanged == null)
					change.dateChanged = new Timestamp(0);
				change.changedBy = text(rs, "ChangedBy");
				change.fieldChanged = text(rs, "FieldChanged");
				change.changedFrom = text(rs, "ChangedFrom");
				change.changedTo = text(rs, "ChangedTo");
				changes.add(change);
			}
		} finally {
			rs.close();
		}
		return changes;
	}

	/**
	 * The changes recorded for an object: an order by its number, a line by its whole key ("All"
	 * for any type).
	 */
	@Override
	public Vector searchDataChanges(String objectType, String objectId, Timestamp fromDate, Timestamp toDate) throws Exception {
		return searchChanges(objectType, objectId, fromDate, toDate);
	}

	// ---------------------------------------------------------------------------------------------
	// Host (cloud) and image sync control
	// ---------------------------------------------------------------------------------------------

	/**
	 * For every table the host sync knows, a Vector of [Boolean sync required, Timestamp last synced];
	 * a table never synced is required with no time.
	 */
	@Override
	public Hashtable getHostSyncControlData() {
		Hashtable data = new Hashtable();
		try {
			Hashtable rows = new Hashtable();
			ResultSet rs = query("Select * from HostSyncControl");
			try {
				while (rs.next()) {
					Vector statuses = new Vector();
					statuses.add(rs.getBoolean("SyncRequired"));
					Timestamp lastSync = rs.getTimestamp("LastSync");
					statuses.add(lastSync);
					String table = text(rs, "TableName");
					rows.put(table.toLowerCase(), statuses);
					data.put(table, statuses);
				}
			} finally {
				rs.close();
			}
			for (int i = 0; i < HOST_SYNC_TABLES.length; i++) {
				Vector statuses = (Vector) rows.get(HOST_SYNC_TABLES[i].toLowerCase());
				if (statuses == null) {
					statuses = new Vector();
					statuses.add(Boolean.TRUE);
					statuses.add(null);
				}
				data.put(HOST_SYNC_TABLES[i], statuses);
			}
		} catch (Exception e) {
			core.raiseException(e);
		}
		return data;
	}

	@Override
	public void updateHostSyncStatus(String syncTableName, boolean updateTable) {
		updateHostSyncStatus(syncTableName, updateTable, true);
	}

	/**
	 * Records a table's sync state: updateTable true means the table changed and needs a sync,
	 * false that it has just been synced (which stamps the sync time). The change is written at
	 * once either way.
	 */
	@Override
	public void updateHostSyncStatus(String syncTableName, boolean updateTable, boolean updateImmediately) {
		try {
			Timestamp now = now();
			String sql = updateTable ? "Update HostSyncControl set SyncRequired = 1, LastChanged = ? where TableName = ?"
					: "Update HostSyncControl set SyncRequired = 0, LastSync = ? where TableName = ?";
			if (execute(sql, now, syncTableName) == 0)
				execute("Insert into HostSyncControl (TableName, SyncRequired, LastChanged, LastSync) values (?,?,?,?)", syncTableName, updateTable,
						now, updateTable ? null : now);
		} catch (Exception e) {
			core.raiseException(e);
		}
	}

	/** Marks every table as needing a sync. */
	@Override
	public void forceHostSync() {
		try {
			for (int i = 0; i < HOST_SYNC_TABLES.length; i++)
				updateHostSyncStatus(HOST_SYNC_TABLES[i], true);
			execute("Update HostSyncControl set SyncRequired = 1");
		} catch (Exception e) {
			core.raiseException(e);
		}
	}

	/** The last time the items (apinms) were synced with the cloud, null when never. */
	@Override
	public Timestamp getLastCloudSyncTime() {
		try {
			ResultSet rs = query("Select LastSync from HostSyncControl where TableName = 'apinms'");
			try {
				return rs.next() ? rs.getTimestamp(1) : null;
			} finally {
				rs.close();
			}
		} catch (Exception e) {
			core.raiseException(e);
		}
		return null;
	}

	/** The last sync time of each product image, by image name. */
	@Override
	public Hashtable getImagesSyncControlData() {
		Hashtable data = new Hashtable();
		try {
			ResultSet rs = query("Select * from ImageSyncControl where LastSync is not null");
			try {
				while (rs.next())
					data.put(text(rs, "ImageName"), rs.getTimestamp("LastSync"));
			} finally {
				rs.close();
			}
		} catch (Exception e) {
			core.raiseException(e);
		}
		return data;
	}

	/** Records that an image was synced now, or (synced false) forgets its sync so it is sent again. */
	@Override
	public void updateImageSyncStatus(String imageName, boolean synced) {
		try {
			if (!synced)
				execute("Delete from ImageSyncControl where ImageName = ?", imageName);
			else if (execute("Update ImageSyncControl set LastSync = ? where ImageName = ?", now(), imageName) == 0)
				execute("Insert into ImageSyncControl (ImageName, LastSync) values (?,?)", imageName, now());
		} catch (Exception e) {
			core.raiseException(e);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Regional servers and their scheduled syncs
	// ---------------------------------------------------------------------------------------------

	@Override
	public POSDataContainer getServerLocations() throws Exception {
		POSDataContainer locations = new POSDataContainer();
		ResultSet rs = query("Select * from ServerLocations order by LocationName");
		try {
			while (rs.next())
				locations.add(new ServerLocation(text(rs, "LocationName"), text(rs, "ServerAddress"), rs.getInt("ServerPort")));
		} finally {
			rs.close();
		}
		return locations;
	}

	/** Adds a regional server, or changes the address and port of the one with its location name. */
	@Override
	public void updateRegionalServer(ServerLocation regionalServer) throws Exception {
		if (execute("Update ServerLocations set ServerAddress = ?, ServerPort = ? where LocationName = ?", regionalServer.serverAddress,
				regionalServer.serverPort, regionalServer.locationName) == 0)
			execute("Insert into ServerLocations (LocationName, ServerAddress, ServerPort) values (?,?,?)", regionalServer.locationName,
					regionalServer.serverAddress, regionalServer.serverPort);
	}

	/** Deletes a regional server (by location name) with its scheduled syncs. */
	@Override
	public void deleteRegionalServer(String locationName) throws Exception {
		execute("Delete from ServerSyncControls where LocationName = ?", locationName);
		execute("Delete from ServerLocations where LocationName = ?", locationName);
	}

	protected POSDataContainer readSyncControls(String where, Object... values) throws Exception {
		POSDataContainer controls = new POSDataContainer();
		ResultSet rs = query("Select s.*, l.ServerAddress, l.ServerPort from ServerSyncControls s left join ServerLocations l "
				+ "on l.LocationName = s.LocationName where " + where, values);
		try {
			while (rs.next())
				controls.add(new SyncControl(rs.getInt("Id"), text(rs, "LocationName"), text(rs, "ServerAddress"), rs.getInt("ServerPort"),
						text(rs, "SyncType"), rs.getTimestamp("ScheduledSync"), text(rs, "SyncStatus")));
		} finally {
			rs.close();
		}
		return controls;
	}

	/** The syncs of a location ("ALL" for every location), newest first, with the server to reach. */
	@Override
	public POSDataContainer getServerSyncControls(String locationName) throws Exception {
		if (locationName == null || locationName.equalsIgnoreCase("ALL"))
			return readSyncControls("1 = 1 order by s.ScheduledSync desc, s.Id desc");
		return readSyncControls("s.LocationName = ? order by s.ScheduledSync desc, s.Id desc", locationName);
	}

	/** The syncs waiting to run (Scheduled or Pending Execution), by scheduled time. */
	@Override
	public POSDataContainer getScheduledSyncCommands() throws Exception {
		return readSyncControls("s.SyncStatus in ('Scheduled', 'Pending Execution') order by s.ScheduledSync, s.Id");
	}

	/** The completed syncs of a location and sync type, newest first (the first is the last completed). */
	@Override
	public POSDataContainer getCompletedSyncHistory(String locationName, String syncType) throws Exception {
		return readSyncControls("s.LocationName = ? and s.SyncType = ? and s.SyncStatus = 'Completed' order by s.ScheduledSync desc, s.Id desc",
				locationName, syncType);
	}

	/** Adds a scheduled sync (id 0) or changes the one with its id. */
	@Override
	public void updateServerSyncSchedule(SyncControl scheduledSync) throws Exception {
		if (scheduledSync.id > 0 && execute("Update ServerSyncControls set LocationName = ?, SyncType = ?, ScheduledSync = ?, SyncStatus = ? where Id = ?",
				scheduledSync.locationName, scheduledSync.syncType, scheduledSync.scheduledSync, scheduledSync.syncStatus, scheduledSync.id) > 0)
			return;
		execute("Insert into ServerSyncControls (LocationName, SyncType, ScheduledSync, SyncStatus) values (?,?,?,?)", scheduledSync.locationName,
				scheduledSync.syncType, scheduledSync.scheduledSync, scheduledSync.syncStatus);
	}

	/** Stores the state of a running or finished sync (a sync not stored yet is added). */
	@Override
	public void updateSyncControl(SyncControl syncData) throws Exception {
		updateServerSyncSchedule(syncData);
	}

	@Override
	public void deleteServerSyncSchedule(int idForScheduledSyncBeingDeleted) throws Exception {
		execute("Delete from ServerSyncControls where Id = ?", idForScheduledSyncBeingDeleted);
	}

	// ---------------------------------------------------------------------------------------------
	// Remote displays
	// ---------------------------------------------------------------------------------------------

	/** The remote displays (kitchen monitors and printers), each with its item types and tills. */
	@Override
	public POSDataContainer getRemoteDisplays() throws Exception {
		POSDataContainer displays = new POSDataContainer();
		Hashtable byName = new Hashtable();
		ResultSet rs = query("Select * from RemoteDisplays order by Id");
		try {
			while (rs.next()) {
				DisplayPrinter display = new DisplayPrinter();
				display.name = text(rs, "Name");
				display.address = text(rs, "Address");
				display.isMonitor = rs.getBoolean("IsMonitor");
				display.isLabelPrinter = rs.getBoolean("IsLabelPrinter");
				display.excludeGroup = text(rs, "ExcludeGroup");
				display.templateName = text(rs, "TemplateName");
				display.pageWidth = rs.getInt("PageWidth");
				display.printLabelsForAllTypes = rs.getBoolean("PrintLabelsForAllTypes");
				display.includeRecipeItems = rs.getBoolean("IncludeRecipeItems");
				displays.add(display);
				byName.put(display.name, display);
			}
		} finally {
			rs.close();
		}
		rs = query("Select * from RemoteDisplayItems order by Id");
		try {
			while (rs.next()) {
				DisplayPrinter display = (DisplayPrinter) byName.get(text(rs, "DisplayName"));
				if (display != null)
					display.itemTypes.add(text(rs, "ItemType"));
			}
		} finally {
			rs.close();
		}
		rs = query("Select * from RemoteDisplayTills order by Id");
		try {
			while (rs.next()) {
				DisplayPrinter display = (DisplayPrinter) byName.get(text(rs, "DisplayName"));
				if (display != null)
					display.tills.add(text(rs, "Till"));
			}
		} finally {
			rs.close();
		}
		return displays;
	}

	protected void deleteRemoteDisplay(String name) throws Exception {
		execute("Delete from RemoteDisplayItems where DisplayName = ?", name);
		execute("Delete from RemoteDisplayTills where DisplayName = ?", name);
		execute("Delete from RemoteDisplays where Name = ?", name);
	}

	protected void insertRemoteDisplay(DisplayPrinter display) throws Exception {
		execute("Insert into RemoteDisplays (Name, Address, IsMonitor, IsLabelPrinter, ExcludeGroup, TemplateName, PageWidth, PrintLabelsForAllTypes, "
				+ "IncludeRecipeItems) values (?,?,?,?,?,?,?,?,?)", display.name, display.address, display.isMonitor, display.isLabelPrinter,
				display.excludeGroup, display.templateName, display.pageWidth, display.printLabelsForAllTypes, display.includeRecipeItems);
		if (display.itemTypes != null)
			for (int i = 0; i < display.itemTypes.size(); i++)
				execute("Insert into RemoteDisplayItems (DisplayName, ItemType) values (?,?)", display.name, String.valueOf(display.itemTypes.get(i)));
		if (display.tills != null)
			for (int i = 0; i < display.tills.size(); i++)
				execute("Insert into RemoteDisplayTills (DisplayName, Till) values (?,?)", display.name, String.valueOf(display.tills.get(i)));
	}

	/**
	 * Stores a remote display in place of the one with its name, or (delete true) removes it.
	 * Answers whether it was stored or removed.
	 */
	@Override
	public synchronized boolean updateRemoteDisplay(DisplayPrinter remoteDisplay, boolean delete) throws Exception {
		Connection conn = getDatabaseConnection();
		boolean autoCommit = conn.getAutoCommit();
		conn.setAutoCommit(false);
		try {
			deleteRemoteDisplay(remoteDisplay.name);
			if (!delete)
				insertRemoteDisplay(remoteDisplay);
			conn.commit();
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			conn.setAutoCommit(autoCommit);
		}
		updateHostSyncStatus("RemoteDisplays", true);
		return true;
	}

	/** Replaces all the remote displays with those given. */
	@Override
	public synchronized boolean updateRemoteDisplays(POSDataContainer remoteDisplayData) throws Exception {
		Connection conn = getDatabaseConnection();
		boolean autoCommit = conn.getAutoCommit();
		conn.setAutoCommit(false);
		try {
			execute("Delete from RemoteDisplayItems");
			execute("Delete from RemoteDisplayTills");
			execute("Delete from RemoteDisplays");
			for (int i = 0; i < remoteDisplayData.size(); i++)
				insertRemoteDisplay((DisplayPrinter) remoteDisplayData.get(i));
			conn.commit();
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			conn.setAutoCommit(autoCommit);
		}
		updateHostSyncStatus("RemoteDisplays", true);
		return true;
	}

	// ---------------------------------------------------------------------------------------------
	// eConduit terminals
	// ---------------------------------------------------------------------------------------------

	protected POSDataContainer readTerminals(String where, Object... values) throws Exception {
		POSDataContainer terminals = new POSDataContainer();
		ResultSet rs = query("Select * from EConduitTerminals where " + where + " order by Id", values);
		try {
			while (rs.next()) {
				EConduitTerminal terminal = new EConduitTerminal();
				terminal.terminalName = text(rs, "TerminalName");
				terminal.terminalId = text(rs, "TerminalId");
				terminal.serialNumber = text(rs, "SerialNumber");
				terminal.apiKey = text(rs, "ApiKey");
				terminal.apiPswd = text(rs, "ApiPswd");
				terminals.add(terminal);
			}
		} finally {
			rs.close();
		}
		return terminals;
	}

	@Override
	public POSDataContainer getEConduitTerminals() throws Exception {
		return readTerminals("1 = 1");
	}

	@Override
	public POSDataContainer getEConduitTerminalById(String eConduitIdentifier) throws Exception {
		return readTerminals("TerminalId = ?", eConduitIdentifier);
	}

	@Override
	public POSDataContainer getEConduitTerminalByName(String eConduitName) throws Exception {
		return readTerminals("TerminalName = ?", eConduitName);
	}

	/** Replaces all the eConduit terminals with those given. */
	@Override
	public synchronized void updateEConduitTerminals(POSDataContainer xmlTerminalData) throws Exception {
		Connection conn = getDatabaseConnection();
		boolean autoCommit = conn.getAutoCommit();
		conn.setAutoCommit(false);
		try {
			execute("Delete from EConduitTerminals");
			for (int i = 0; i < xmlTerminalData.size(); i++) {
				EConduitTerminal terminal = (EConduitTerminal) xmlTerminalData.get(i);
				execute("Insert into EConduitTerminals (TerminalName, TerminalId, SerialNumber, ApiKey, ApiPswd) values (?,?,?,?,?)",
						terminal.terminalName, terminal.terminalId, terminal.serialNumber, terminal.apiKey, terminal.apiPswd);
			}
			conn.commit();
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			conn.setAutoCommit(autoCommit);
		}
		updateHostSyncStatus("EConduitTerminals", true);
	}

	// ---------------------------------------------------------------------------------------------
	// Delivery addresses
	// ---------------------------------------------------------------------------------------------

	protected Vector readDeliveryAddresses(Connection conn, String where, Object... values) throws Exception {
		Vector addresses = new Vector();
		PreparedStatement ps = conn.prepareStatement("Select * from DeliveryAddresses where " + where + " order by Id");
		try {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				DeliveryAddress address = new DeliveryAddress();
				address.id = rs.getInt("Id");
				address.code = text(rs, "CustomerCode");
				address.description = text(rs, "Description");
				address.address1 = text(rs, "Address1");
				address.address2 = text(rs, "Address2");
				address.city = text(rs, "City");
				address.state = text(rs, "State");
				address.zip = text(rs, "Zip");
				address.country = text(rs, "Country");
				addresses.add(address);
			}
			rs.close();
		} finally {
			ps.close();
		}
		return addresses;
	}

	protected Vector readDeliveryAddresses(String where, Object... values) throws Exception {
		return readDeliveryAddresses(getDatabaseConnection(), where, values);
	}

	/** A customer's delivery addresses, read through the connection given (this database's when null). */
	@Override
	public Vector getDeliveryAddresses(Connection daConn, String customerCode) throws Exception {
		return readDeliveryAddresses(daConn != null ? daConn : getDatabaseConnection(), "CustomerCode = ?", customerCode);
	}

	/** Adds a delivery address (id 0, which then gets its id) or changes the one with its id. */
	@Override
	public boolean updateDeliveryAddress(DeliveryAddress delAddress) throws Exception {
		if (delAddress.id > 0 && execute("Update DeliveryAddresses set CustomerCode = ?, Description = ?, Address1 = ?, Address2 = ?, City = ?, "
				+ "State = ?, Zip = ?, Country = ? where Id = ?", delAddress.code, delAddress.description, delAddress.address1, delAddress.address2,
				delAddress.city, delAddress.state, delAddress.zip, delAddress.country, delAddress.id) > 0)
			return true;
		execute("Insert into DeliveryAddresses (CustomerCode, Description, Address1, Address2, City, State, Zip, Country) values (?,?,?,?,?,?,?,?)",
				delAddress.code, delAddress.description, delAddress.address1, delAddress.address2, delAddress.city, delAddress.state, delAddress.zip,
				delAddress.country);
		delAddress.id = queryInt("Select last_insert_rowid()");
		return true;
	}

	@Override
	public boolean deleteDeliveryAddress(DeliveryAddress delAddress) throws Exception {
		return execute("Delete from DeliveryAddresses where Id = ?", delAddress.id) > 0;
	}

	// ---------------------------------------------------------------------------------------------
	// End of day reports and data repairs
	// ---------------------------------------------------------------------------------------------

	/** Keeps the results of a terminal's end-of-day report. */
	@Override
	public void saveEODReportResults(String terminalId, Timestamp reportDate, String eodReportResults) throws Exception {
		execute("Insert into EODReports (ServerName, ReportDate, Results) values (?,?,?)", terminalId, reportDate, eodReportResults);
	}

	/**
	 * A repair of Israeli order types from older versions. No caller uses it and the schema keeps
	 * no trace of what it repaired, so there is nothing to do.
	 */
	@Override
	public void fixILOrderTypes(String posName, String posIpAddress) {
	}

	/** A repair of Interac orders from older versions; as fixILOrderTypes, nothing to do. */
	@Override
	public void fixInteracOrders() {
	}

	/** A repair of sale discounts from older versions; as fixILOrderTypes, nothing to do. */
	@Override
	public void fixSaleDiscount() {
	}
}
