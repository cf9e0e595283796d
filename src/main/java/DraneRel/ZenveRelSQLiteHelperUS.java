/*
 * Builds the on-device SQLite database for a point-of-sale schema the first time it is opened,
 * creating every table and index and seeding starter rows. The Android framework calls onCreate
 * only while the stored version is still 0, so the whole schema and its seed data are written in
 * one pass. A back-reference set through setParent is used only to report SQL failures during that
 * pass. The statements run in list order: tables first, then their indexes, then the INSERTs that
 * depend on those tables. onUpgrade makes no schema change.
 */
package DraneRel;

import MilaRa.ZenveRelSQLiteHelperBase;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Plugs into the framework's open/create cycle through SQLiteOpenHelper and exposes setParent
 * through the ZenveRelSQLiteHelperBase interface, so the owning POSDataSQLite can attach itself
 * before the database is first opened.
 */
public class ZenveRelSQLiteHelperUS extends SQLiteOpenHelper implements ZenveRelSQLiteHelperBase {

	/**
	 * Stays null until setParent runs. onCreate dereferences it only when a listed statement
	 * throws, so setParent must be called before the first getReadableDatabase or
	 * getWritableDatabase on a fresh install.
	 */
	POSDataSQLite parent = null;

	/**
	 * Nothing is opened here. SQLiteOpenHelper defers creating or opening the file until a
	 * getReadableDatabase or getWritableDatabase call, and that call is what triggers onCreate.
	 */
	public ZenveRelSQLiteHelperUS(Context context) {
		// Passes a fixed database file name, a null cursor factory so default cursors are used,
		// and schema version 1. That version is stored once onCreate returns and is compared on
		// every later open.
		super(context, "AccuPOS", null, 1);
	}

	/**
	 * Stores the owner reference as given. A second call simply replaces the first.
	 */
	@Override
	public void setParent(POSDataSQLite parent) {
		this.parent = parent;
	}

	/**
	 * SQLiteOpenHelper runs this inside a transaction and sets the version to 1 only if it returns
	 * normally. An exception that escapes therefore rolls back everything. Exceptions caught in
	 * the loop below do not escape, so the statements that succeeded are committed.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// The first three statements run directly rather than through the list, so an SQLException
		// here is not reported through parent; it propagates out of onCreate. Square brackets are
		// SQLite's quoting for identifiers. Lengths such as TEXT(50) only pick TEXT affinity and
		// are not enforced, so a 60-character Authority is stored whole.
		db.execSQL("CREATE TABLE [ApAltTax] ([Authority] TEXT(50), [ID] Integer PRIMARY KEY AUTOINCREMENT, [ItemType] TEXT(50), [Rate] FLOAT )");

		db.execSQL("CREATE TABLE [apccproc] ([ID] Integer PRIMARY KEY AUTOINCREMENT, [MerchantNumber] TEXT(50), [Processor] TEXT(10), [Type] TEXT(10))");
		// Must follow the CREATE TABLE for apccproc, since an index on a missing table fails.
		db.execSQL("CREATE INDEX [ProcType] ON [apccproc] (Type ASC)");

		db.execSQL("CREATE TABLE [apcscent] ([ID] Integer PRIMARY KEY AUTOINCREMENT,"
				+ " [CoName] TEXT(50)," + " [CoAdd1] TEXT(50)," + " [CoAdd2] TEXT(50)," + " [CoCity] TEXT(20)," + " [CoState] TEXT(2)," + " [CoZip] TEXT(15)," + " [CoPhone] TEXT(25)," + " [CoFax] TEXT(20)," + " [Trans] INTEGER DEFAULT 0," + " [InvNum] INTEGER DEFAULT 0," + " [TaxCode] TEXT(8)," + " [InvMsg] LONGTEXT," + " [Savings] TEXT(25)," + " [PriceColumn] SMALLINT DEFAULT 0 /**COMMENT* Default pricing column */," + " [TenderSummaryAct] TEXT(50)," + " [CoEmail] TEXT(30)," + " [NewAdd1] TEXT(50)," + " [NewAdd2] TEXT(50)," + " [NewCity] TEXT(20)," + " [NewName] TEXT(50)," + " [NewState] TEXT(2)," + " [NewZip] TEXT(15)," + " [PurchasedFrom] TEXT(50)," + " [Registration] TEXT(30)," + " [Serialno] TEXT(30)," + " [Version] TEXT(30))");

		// Everything else is collected here and executed one statement at a time below, so one
		// failing statement is reported and skipped instead of aborting the rest.
		ArrayList<String> commands = new ArrayList<String>();

		// [Key] INTEGER PRIMARY KEY makes Key an alias for the rowid. BIT has no affinity keyword,
		// so it gets NUMERIC affinity and stores 1 and 0 as integers. DATETIME columns are also
		// NUMERIC, so any value that does not look like a number stays text.
		commands.add("CREATE TABLE [apcshead] ([Key] INTEGER PRIMARY KEY DEFAULT 0, [DateEntered] DATETIME, [DateInvoiced] DATETIME, [InvNum] INTEGER DEFAULT 0," + "[Ztill] TEXT(10),[Znum] INTEGER DEFAULT 0,[TaxCode] TEXT(50),[Tax] FLOAT DEFAULT 0," + "[CustomerID] INTEGER,[openBy] TEXT(10),[CustomerCode] TEXT(50),[OrderID] TEXT(50),[OrderIdExt] TEXT(20)," + "[remoteDisplay] BIT  ,[serverId] TEXT(10),[tableId] TEXT(10),[CarryOut] BIT  ,[Request] TEXT(50),[PreAuthId] TEXT(50)," + "[PreAuthCode] TEXT(5),[PreAuthNumber] TEXT(25),[PreAuthExp] TEXT(5),[PreAuthApproval] TEXT(50),[PreAuthHolder] TEXT(50)," + "[PreAuthAmount] FLOAT DEFAULT 0.00,[DiscountItem] TEXT(50),[DiscountPercent] FLOAT DEFAULT 0.00," + "[GuestCount] SMALLINT DEFAULT 0,[AutoTip] BIT  ,[ReceiptEmail] TEXT(250),[OriginalInvoice] INTEGER," + "[OrderFired] BIT  ,[CheckPrinted] BIT  )");

		// Each index covers one column. Every insert or update of apcshead also maintains all six
		// indexes.
		commands.add("CREATE INDEX [HeadInvNum] ON [apcshead] (InvNum ASC)");
		commands.add("CREATE INDEX [HeadOrderID] ON [apcshead] (OrderID ASC)");
		commands.add("CREATE INDEX [HeadRemoteDisplay] ON [apcshead] (remoteDisplay ASC)");
		commands.add("CREATE INDEX [HeadTaxCode] ON [apcshead] (TaxCode ASC)");
		commands.add("CREATE INDEX [HeadZnum] ON [apcshead] (Znum ASC)");
		commands.add("CREATE INDEX [HeadZtill] ON [apcshead] (Ztill ASC)");

		// No FOREIGN KEY is declared, so HeadKey values are not checked against any other table;
		// only the index at the next statement supports lookups by it.
		commands.add("CREATE TABLE [apcsitem] ([Key] INTEGER PRIMARY KEY DEFAULT 0,[HeadKey] INTEGER DEFAULT 0,[ItemID] TEXT(50)," + "[Sort] TEXT(5),[Quantity] FLOAT DEFAULT 0,[Price] FLOAT DEFAULT 0, [List] FLOAT DEFAULT 0,[Ext] FLOAT DEFAULT 0," + "[Txbl] BIT  ,[Cost] FLOAT DEFAULT 0," + "[Status] TEXT(1),[ChgPri] TEXT(10),[OrigPrice] FLOAT DEFAULT 0,[User] TEXT(10),[TaxCode] TEXT(50)," + "[Ztill] TEXT(50),[Znum] INTEGER DEFAULT 0,[IType] TEXT(50),[remoteDisplay] BIT ,[vatTax] FLOAT DEFAULT 0.00," + "[vatTax2] FLOAT DEFAULT 0.00," + "[vatGross] FLOAT DEFAULT 0.00,[serialNumber] TEXT(50),[CarryOut] BIT  ,[DisplayOnly] BIT  ," + "[Category] TEXT(50),[CompReason] INTEGER DEFAULT 0,[CompAmount] FLOAT DEFAULT 0.00,[Manager] TEXT(20), [Hidden] BIT  ," + "[Created] TEXT(50),[MasterLine] INTEGER,[ChangedQuantity] TEXT(50))");

		// Index names share a namespace with tables and other indexes, not with columns, so an
		// index named HeadKey on a column named HeadKey is allowed.
		commands.add("CREATE INDEX [HeadKey] ON [apcsitem] (HeadKey ASC)");
		commands.add("CREATE INDEX [ItemID] ON [apcsitem] (ItemID ASC)");
		commands.add("CREATE INDEX [LineRemoteDisplayInd] ON [apcsitem] (remoteDisplay ASC)");
		commands.add("CREATE INDEX [TaxCodeLine] ON [apcsitem] (TaxCode ASC)");
		commands.add("CREATE INDEX [ZnumLine] ON [apcsitem] (Znum ASC)");

		// Identifiers are case-insensitive in SQLite, so [id] here and [ID] in other tables behave
		// the same in queries.
		commands.add("CREATE TABLE [apcskeys] ([id] Integer PRIMARY KEY AUTOINCREMENT, [Page] TEXT(10), [KeyNum] SMALLINT DEFAULT 0, [Name] TEXT(50)," + "[Type] TEXT(1), [CR] BIT, [Text] TEXT(50)," + "[Color] INTEGER,[Height] INTEGER,[NoRepeat] BIT," + "[PosX] INTEGER,[PosY] INTEGER,[TextColor] INTEGER,[Width] INTEGER,[imageName] TEXT(50),[keySetName] TEXT(50))");

		commands.add("CREATE INDEX [KeyNum] ON [apcskeys] (KeyNum ASC)");
		commands.add("CREATE INDEX [Page] ON [apcskeys] (Page ASC)");

		// [glnum] and [Created] are declared TEXT with no length. [Key] is bracketed because KEY
		// is an SQLite keyword.
		commands.add("CREATE TABLE [apcstend] ([Key] INTEGER PRIMARY KEY DEFAULT 0, [Tran] INTEGER DEFAULT 0, [Date] DATETIME, [Code] TEXT(2), [Status] TEXT(1), [Amount] FLOAT DEFAULT 0.0, [ccnum] TEXT(25), [ccexp] TEXT(5), [ccaprval] TEXT(25), [glnum] TEXT, [Ztill] TEXT(10), [Znum] INTEGER DEFAULT 0, [User] TEXT(10), [CCTransactionID] TEXT(50), [CardHolder] TEXT(50), [CCMessage] TEXT(50), [SignatureStatus] TEXT(20), [Manager] TEXT(20), [ResponseData] LONGTEXT, [Created] TEXT, [MasterId] INTEGER)");
		commands.add("CREATE INDEX [ccnumTend] ON [apcstend] (ccnum ASC)");
		commands.add("CREATE INDEX [CodeTend] ON [apcstend] (Code ASC)");
		commands.add("CREATE INDEX [glnumTend] ON [apcstend] (glnum ASC)");
		commands.add("CREATE INDEX [KeyTend] ON [apcstend] (Key ASC)");
		commands.add("CREATE INDEX [TranTend] ON [apcstend] (Tran ASC)");
		commands.add("CREATE INDEX [ZnumTend] ON [apcstend] (Znum ASC)");

		// Column names with spaces or a slash, such as [Item Id] and [G/L Sales Account], must be
		// quoted the same way in every query that reads them. NVARCHAR(25) contains CHAR and so
		// gets TEXT affinity.
		commands.add("CREATE TABLE [apinms] ([ID] Integer PRIMARY KEY AUTOINCREMENT, [Item Id] TEXT(50), [ItemName] TEXT, [item description] TEXT(30), [Item Class] INTEGER, [Inactive] TEXT, [description for sales] TEXT, [Sales Price 1] FLOAT,"
				+ "[Sales Price 2] FLOAT, [Sales Price 3] FLOAT, [Sales Price 4] FLOAT, [Sales Price 5] FLOAT, [Unit of Measure] TEXT, [Item Type] TEXT, [G/L Sales Account] TEXT, [G/L Inventory Account] TEXT, [G/L COGS/Salary Acct] TEXT, [Cost] FLOAT, [Item Tax Type] INTEGER,"
				+ "[Location] TEXT, [scale] BIT  , [Item Note] TEXT, [NoDiscount] BIT, [VatTaxCode] TEXT(5), [changed] BIT  , [TrackAvailable] NVARCHAR(25)  , [Available] FLOAT DEFAULT 0.00, [IsStock] BIT  ,"
				+ "[ProductCategory] TEXT(50), [ChoiceGroup] TEXT(20), [serialized] BIT  , [Imported] BIT  , [MasterItem] TEXT(50), [IsGroup] BIT  , [IsBundle] BIT  , [Updated] DATETIME, [OnHand] FLOAT DEFAULT 0.00, [LoyaltyCost] INTEGER)");
		// A second row with the same [Item Id] fails with a constraint error. SQLite treats NULLs
		// as distinct in unique indexes, so several rows may still have a NULL Item Id.
		commands.add("CREATE UNIQUE INDEX [InvItem ID] ON [apinms] ([Item Id] ASC)");
		commands.add("CREATE INDEX [InvItemDescription] ON [apinms] ([item description] ASC)");

		// Here [ID] is the autoincrement key and [Key] is an ordinary integer column defaulting to
		// 0.
		commands.add("CREATE TABLE [aptax] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[Key] INTEGER DEFAULT 0, [TaxAuth] TEXT(50)," + "[Tax] FLOAT DEFAULT 0, [Ztill] TEXT(10), [Znum] INTEGER DEFAULT 0)");

		commands.add("CREATE INDEX [TaxTaxCode] ON [aptax] (TaxAuth ASC)");
		commands.add("CREATE INDEX [TaxZnum] ON [aptax] (Znum ASC)");

		// [In] must stay bracketed because IN is an SQL operator keyword. An unquoted In in a
		// later query would fail to parse.
		commands.add("CREATE TABLE [aptill] ([ID] Integer PRIMARY KEY AUTOINCREMENT, [till] TEXT(10), [In] BIT  , [Z] BIT  , [StartCash] FLOAT DEFAULT 0,"
				+ "[Znum] INTEGER DEFAULT 0, [User] TEXT(10), [IsAutoZ] BIT, [AutoZTime] DATETIME, " + "[NosaleCount] INTEGER, [Station] TEXT(50), [Drawer] SMALLINT DEFAULT 0, [OpenSalesOnly] BIT  , [GlDepartment] TEXT(20))");
		commands.add("CREATE INDEX [TillCode] ON [aptill] (till ASC)");
		commands.add("CREATE INDEX [TillZnum] ON [aptill] (Znum ASC)");

		commands.add("CREATE TABLE [aptndcd] ([id] Integer PRIMARY KEY AUTOINCREMENT, [Code] TEXT(2), [Description] TEXT(25),[type] TEXT(1),[glact] TEXT,[Button] TEXT(17),"
				+ "[Active] BIT, [OpenCd] BIT, [MaxChange] FLOAT,[CardType] TEXT(20))");
		commands.add("CREATE INDEX [TendCode] ON [aptndcd] (Code ASC)");

		// Reverses the usual pattern: [key] is the autoincrement row id and [ID] is a TEXT column.
		commands.add("CREATE TABLE [aptxauth] ([key] Integer PRIMARY KEY AUTOINCREMENT,[ID] TEXT(50),[Name] TEXT(50),[Rate] FLOAT DEFAULT 0,[GlAct] TEXT)");
		commands.add("CREATE TABLE [aptxcode] ([key] Integer PRIMARY KEY AUTOINCREMENT,[Code] TEXT(50),[Description] TEXT(50),[Auth1] TEXT(50),[Auth2] TEXT(50),[Auth3] TEXT(50),[Auth4] TEXT(50),[Auth5] TEXT(50))");

		commands.add("CREATE INDEX [TaxAuthCode] ON [aptxcode] (Code ASC)");

		// [group] is a keyword and needs quoting, as in the index at the following statement.
		// BINARY has no affinity keyword and so gets NUMERIC affinity, but blob values are stored
		// as blobs under any affinity.
		commands.add("CREATE TABLE [apuser] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[user] TEXT(10),[password] TEXT(20),[group] TEXT(10),[Logout] INTEGER," + "[till] TEXT(10),[SingleTill] BIT, [ServerId] INTEGER," + "[IsServer] BIT,[Digest] BINARY,[Salt] BINARY,[Locked] DATETIME,[CodeChanged] DATETIME," + "[PreviousDigest] BINARY,[PreviousSalt] BINARY," + "[SecondPreviousDigest] BINARY,[SecondPreviousSalt] BINARY," + "[ThirdPreviousDigest] BINARY,[ThirdPreviousSalt] BINARY)");

		commands.add("CREATE INDEX [UserGroup] ON [apuser] ([group] ASC)");
		commands.add("CREATE INDEX [UserPassword] ON [apuser] (password ASC)");

		// Access defaults to 0 while Access2 has no default, so an insert that omits Access2
		// leaves it NULL.
		commands.add("CREATE TABLE [apusrgrp] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[GRP] TEXT(10),[Access] INTEGER DEFAULT 0,[Access2] INTEGER)");

		commands.add("CREATE INDEX [UserGroupGROUP] ON [apusrgrp] (GRP ASC)");

		// The Sale* columns have TEXT affinity, so a numeric value is converted on storage;
		// inserting 1.5 into SaleDollars stores the text '1.5', and comparisons against numbers
		// follow text rules.
		commands.add("CREATE TABLE [barcode] (" +
				"[ID] Integer PRIMARY KEY AUTOINCREMENT," +
				"[ItemCode] TEXT(50)," +
				"[ItemDescription] TEXT(30)," +
				"[DescriptionForSales] TEXT," +
				"[Price] FLOAT," +
				"[Quantity] INTEGER," +
				"[SaleStart] TEXT(20)," +
				"[SaleEnd] TEXT(20)," +
				"[SaleDollars] TEXT(50)," +
				"[SaleCents] TEXT(20)," +
				"[SaleQuantity] TEXT(5)," +
				"[SaleAmount] TEXT(20))");
		commands.add("CREATE INDEX [BarcodeItemCode] ON [barcode] (ItemCode ASC)");
		commands.add("CREATE TABLE [CCBatch] (" +
				"[Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[BatchId] TEXT(50)," +
				"[Date] DATETIME," +
				"[Terminal] TEXT(50)," +
				"[Operator] TEXT(50)," +
				"[Card] TEXT(50)," +
				"[Count] INTEGER DEFAULT 0," +
				"[Total] FLOAT DEFAULT 0.00)");
		commands.add("CREATE TABLE [CCTransactions] (" +
				"[Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[CCTransactionId] TEXT(50)," +
				"[TrackData] TEXT," +
				"[AccountNumber] TEXT(50)," +
				"[Expires] TEXT(5)," +
				"[Amount] FLOAT DEFAULT 0.00," +
				"[Reference] TEXT(50)," +
				"[PreAuthCode] TEXT(50)," +
				"[PostAuthCode] TEXT(50)," +
				"[Gratuity] FLOAT DEFAULT 0.00)");
		// [Group], [Order] and [Column] are SQL keywords, so these names only work while quoted.
		commands.add("CREATE TABLE [ChoiceKeys] (" +
				"[Group] TEXT(20)," +
				"[Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[Page] INTEGER," +
				"[Required] BIT," +
				"[Color] INTEGER," +
				"[Order] INTEGER," +
				"[TextColor] INTEGER," +
				"[Text] TEXT(80)," +
				"[ButtonText] TEXT(100)," +
				"[Cr] BIT," +
				"[NoRepeat] BIT," +
				"[ItemCode] TEXT(50)," +
				"[Row] INTEGER DEFAULT 0," +
				"[Column] INTEGER DEFAULT 0," +
				"[Wide] INTEGER DEFAULT 0," +
				"[High] INTEGER DEFAULT 0," +
				"[ImageName] TEXT(50))");
		commands.add("CREATE TABLE [CompReasons] (" +
				"[Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[Description] TEXT(250))");
		// This table gets a single seeded row further down. Columns added here must also be
		// considered in that INSERT, which names its columns explicitly.
		commands.add("CREATE TABLE [Control] (" +
				"[ID] Integer PRIMARY KEY AUTOINCREMENT," +
				"[QuantityLow] FLOAT," +
				"[QuantityHigh] FLOAT," +
				"[PriceLow] FLOAT," +
				"[PriceHigh] FLOAT," +
				"[Class] TEXT(30)," +
				"[NewSerialNo] TEXT(50)," +
				"[LastVersion] TEXT(50)," +
				"[BarCodePrefix] TEXT(10)," +
				"[BarCodeItemStart] INTEGER," +
				"[BarCodeItemLength] INTEGER," +
				"[BarCodePriceStart] INTEGER," +
				"[BarCodePriceLength] INTEGER," +
				"[BarCodePriceDivisor] INTEGER," +
				"[BarCodeWeightStart] INTEGER," +
				"[BarCodeWeightLength] INTEGER," +
				"[BarCodeWeightDivisor] INTEGER," +
				"[InterfaceType] TEXT(1)," +
				"[PrintSKU] BIT," +
				"[tips] BIT," +
				"[OESubscriptionServer] TEXT," +
				"[OERequestServer] TEXT," +
				"[Site] TEXT(50)," +
				"[OEEncType] TEXT(50)," +
				"[OEAppLogin] TEXT(50)," +
				"[OEAppData] TEXT(50)," +
				"[useVAT] BIT," +
				"[OETicket] TEXT(50)," +
				"[lineKeyFactor] INTEGER DEFAULT 0," +
				"[printCustomerCompanyName] BIT," +
				"[printCustomerName] BIT," +
				"[printCustomerContact] BIT," +
				"[printCustomerAddress] BIT," +
				"[printCustomerPhone] BIT," +
				"[country] TEXT(10)," +
				"[buttonStyleImage] BIT," +
				"[LastBackupDate] DATETIME," +
				"[LastBackupPath] TEXT," +
				"[NextBackupDays] SMALLINT DEFAULT 0," +
				"[ItemsVersion] INTEGER DEFAULT 0," +
				"[CarryOutTaxCode] TEXT(5)," +
				"[CCReceiptAmount] FLOAT DEFAULT 0.00," +
				"[SendTips] BIT," +
				"[IncludeTips] SMALLINT DEFAULT 0," +
				"[Reprice] BIT," +
				"[ArchiveTime] TEXT(30)," +
				"[EmailReceipts] BIT," +
				"[EmailSMTPPort] TEXT(30)," +
				"[EmailSMTPServer] TEXT(230)," +
				"[EmailAccount] TEXT(230)," +
				"[EmailPassword] TEXT(30)," +
				"[EmailSubject] TEXT)");
		commands.add("CREATE TABLE [CustomerDiscounts] (" +
				"[Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[CustomerCode] TEXT(50)," +
				"[Item] TEXT(50))");
		// The table-level UNIQUE uses NOCASE collation, so 'abc01' and 'ABC01' count as duplicates
		// and the second insert fails.
		commands.add("CREATE TABLE [customers] (" +
				"[ID] Integer PRIMARY KEY AUTOINCREMENT," +
				"[CustomerCode] TEXT(50)," +
				"[CompanyName] TEXT(50)," +
				"[First] TEXT(50)," +
				"[Middle] TEXT(5)," +
				"[Last] TEXT(50)," +
				"[Contact] TEXT(50)," +
				"[Phone] TEXT(50)," +
				"[Fax] TEXT(50)," +
				"[AltPhone] TEXT(50)," +
				"[BillTo1] TEXT(50)," +
				"[BillTo2] TEXT(50)," +
				"[BillTo3] TEXT(50)," +
				"[BillTo4] TEXT(50)," +
				"[BillTo5] TEXT(50)," +
				"[Terms] TEXT(30)," +
				"[LastChanged] DATETIME," +
				"[Uploaded] BIT," +
				"[PriceLevel] SMALLINT," +
				"[CreditLimit] FLOAT," +
				"[ResaleNo] TEXT(50)," +
				"[Taxable] BIT," +
				"[CustFld1] TEXT(50)," +
				"[CustFld2] TEXT(50)," +
				"[CustFld3] TEXT(50)," +
				"[CustFld4] TEXT(50)," +
				"[CustFld5] TEXT(50)," +
				"[CustFld6] TEXT(50)," +
				"[CustFld7] TEXT(50)," +
				"[CustFld8] TEXT(50)," +
				"[CustFld9] TEXT(50)," +
				"[CustFld10] TEXT(50)," +
				"[CustFld11] TEXT(50)," +
				"[CustFld12] TEXT(50)," +
				"[CustFld13] TEXT(50)," +
				"[CustFld14] TEXT(50)," +
				"[CustFld15] TEXT(50)," +
				"[Notes] LONGTEXT," +
				"[Type] TEXT(31)," +
				"[Email] TEXT(100)," +
				"[notNew] BIT," +
				"[TaxCode] TEXT(50)," +
				"[Balance] FLOAT DEFAULT 0.00," +
				"[City] TEXT(50)," +
				"[State] TEXT(50)," +
				"[Country] TEXT(50)," +
				"[PostCode] TEXT(20),"
				+ " UNIQUE([CustomerCode] COLLATE NOCASE))");
		// This explicit index uses the default BINARY collation and is separate from the automatic
		// NOCASE index created for the UNIQUE constraint above.
		commands.add("CREATE INDEX [CustomerCode] ON [customers] (CustomerCode ASC)");
		commands.add("CREATE TABLE [FollowOnItems] (" +
				"[Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[code] TEXT(50)," +
				"[quantity] FLOAT DEFAULT 0.00," +
				"[Item] TEXT(50)," +
				"[isItem] BIT," +
				"[ask] BIT)");
		commands.add("CREATE TABLE [FoodStampTypes] (" +
				"[ID] Integer PRIMARY KEY AUTOINCREMENT," +
				"[ItemType] TEXT(50))");
		commands.add("CREATE TABLE [ItemCategories] (" +
				"[Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[Type] TEXT(50)," +
				"[Category] TEXT(50))");
		commands.add("CREATE TABLE [ItemChoices] (" +
				"[Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[ItemKey] INTEGER," +
				"[Text] TEXT," +
				"[ItemCode] TEXT(50))");
		commands.add("CREATE TABLE [ItemGroups] (" +
				"[ID] Integer PRIMARY KEY AUTOINCREMENT," +
				"[MasterItem] TEXT(50)," +
				"[DetailItem] TEXT(50)," +
				"[Quantity] FLOAT," +
				"[Print] BIT," +
				"[Price] FLOAT)");
		commands.add("CREATE INDEX [GroupMasterItem] ON [ItemGroups] (MasterItem ASC)");
		// INTEGER PRIMARY KEY without AUTOINCREMENT: an omitted LineId becomes the current maximum
		// plus 1, so the id of a deleted top row can be handed out again, unlike the AUTOINCREMENT
		// tables.
		commands.add("CREATE TABLE [ItemsChangedDescription] (" +
				"[LineId] INTEGER PRIMARY KEY," +
				"[Description] TEXT(30))");
		commands.add("CREATE TABLE [LoyaltyCustomer] (" +
				"[Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[CustomerCode] TEXT(50)," +
				"[PurchasedQuantity] FLOAT DEFAULT 0.00," +
				"[PurchasedTotal] FLOAT DEFAULT 0.00," +
				"[LastReward] TEXT)");
		// A TEXT primary key is not a rowid alias. It is backed by a unique index, so a second
		// program with the same Name is rejected.
		commands.add("CREATE TABLE [LoyaltyPointsProgram] (" +
				"[Name] TEXT PRIMARY KEY," +
				"[StartDate] DATETIME," +
				"[EndDate] DATETIME," +
				"[FromTime] INTEGER," +
				"[ThruTime] INTEGER," +
				"[Sunday] BIT," +
				"[Monday] BIT," +
				"[Tuesday] BIT," +
				"[Wednesday] BIT," +
				"[Thursday] BIT," +
				"[Friday] BIT," +
				"[Saturday] BIT," +
				"[ItemCode] TEXT," +
				"[ItemType] TEXT," +
				"[Points] FLOAT," +
				"[OnQuantity] BIT)");
		commands.add("CREATE TABLE [LoyaltyProgram] (" +
				"[Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[BuyQuantity] FLOAT DEFAULT 0.00," +
				"[BuyTotal] FLOAT DEFAULT 0.00," +
				"[BuyTypes] LONGTEXT," +
				"[RewardTypes] LONGTEXT)");
		// Keyed on ItemId, so each item id can appear only once.
		commands.add("CREATE TABLE [NoPartialQuantityItems] ([ItemId] TEXT PRIMARY KEY,[ItemType] TEXT)");
		commands.add("CREATE TABLE [OperatorMessages] (" +
				"[Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[code] TEXT(50)," +
				"[message] TEXT)");
		commands.add("CREATE TABLE [PriceLevelTimes] (" +
				"[Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[PriceLevel] INTEGER DEFAULT 0," +
				"[Sunday] BIT," +
				"[Monday] BIT," +
				"[Tuesday] BIT," +
				"[Wednesday] BIT," +
				"[Thursday] BIT," +
				"[Friday] BIT," +
				"[Saturday] BIT," +
				"[Start] INTEGER DEFAULT 0," +
				"[End] INTEGER DEFAULT 0)");
		commands.add("CREATE TABLE [Processors] (" +
				"[Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[Name] TEXT(200)," +
				"[Code] TEXT(20))");
		commands.add("CREATE TABLE [ProductCategories] (" +
				"[ID] Integer PRIMARY KEY AUTOINCREMENT," +
				"[ProductCategoryID] TEXT(50)," +
				"[SalesAccount] TEXT(50)," +
				"[FoodStamp] BIT)");
		commands.add("CREATE TABLE [Reopen] ([Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[OriginalTransaction] INTEGER DEFAULT 0," +
				"[NewTransaction] INTEGER DEFAULT 0," +
				"[User] TEXT(20)," +
				"[Date] DATETIME)");
		commands.add("CREATE TABLE [Resets] ([Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[Till] TEXT(50)," +
				"[Sequence] INTEGER DEFAULT 0," +
				"[Station] TEXT(50)," +
				"[StartTime] DATETIME," +
				"[EndTime] DATETIME," +
				"[Cash] FLOAT DEFAULT 0.00," +
				"[StartCash] FLOAT DEFAULT 0.00," +
				"[MasterSequence] INTEGER DEFAULT 0)");
		commands.add("CREATE TABLE [SalePrice] ([ID] Integer PRIMARY KEY AUTOINCREMENT," +
				"[Group] TEXT(50)," +
				"[Item] TEXT(50)," +
				"[Start] DATETIME," +
				"[End] DATETIME," +
				"[Discount] FLOAT," +
				"[Quantity] FLOAT," +
				"[ForPrice] FLOAT," +
				"[FromTime] INTEGER," +
				"[ThruTime] INTEGER," +
				"[Sunday] BIT," +
				"[Monday] BIT," +
				"[Tuesday] BIT," +
				"[Wednesday] BIT," +
				"[Thursday] BIT," +
				"[Friday] BIT," +
				"[Saturday] BIT," +
				"[QuantityLevel] FLOAT," +
				"[QuantityPrice] FLOAT," +
				"[InitialQuantity] INTEGER," +
				"[NextDiscountPct] FLOAT," +
				"[NextDiscountPrice] FLOAT)");
		commands.add("CREATE TABLE [Stations] ([Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[Name] TEXT(50)," +
				"[Path] TEXT," +
				"[DatabaseVersion] TEXT(30))");
		commands.add("CREATE TABLE [Tables] ([Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[Name] TEXT(50)," +
				"[Room] TEXT(50)," +
				"[Type] TEXT(20)," +
				"[Turn] SMALLINT DEFAULT 0," +
				"[X] SMALLINT DEFAULT 0," +
				"[Y] SMALLINT DEFAULT 0)");
		commands.add("CREATE TABLE [Terms] (" +
				"[ID] Integer PRIMARY KEY AUTOINCREMENT," +
				"[DiscountDays] INTEGER DEFAULT 0," +
				"[DiscountPercent] FLOAT DEFAULT 0.00," +
				"[Terms] TEXT(30)," +
				"[DaysUntilDue] INTEGER)");
		// One row per TenderKey, which is a rowid alias; inserting an existing key fails unless a
		// conflict clause is used.
		commands.add("CREATE TABLE [TxnSignatures] ([TenderKey] INTEGER PRIMARY KEY,[SignatureXml] LONGTEXT)");
		commands.add("CREATE TABLE [UnitOfMeasure] (" +
				"[Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[ItemCode] TEXT(50)," +
				"[StockItem] TEXT(200)," +
				"[Quantity] FLOAT DEFAULT 0.00)");
		commands.add("CREATE TABLE [VatCode] (" +
				"[Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[Code] TEXT(5)," +
				"[Description] TEXT(50)," +
				"[Rate] FLOAT DEFAULT 0.00," +
				"[Rate2] FLOAT DEFAULT 0.00," +
				"[isPiggyback] BIT)");
		// Every INSERT is queued after all CREATE statements so its table exists. If a CREATE
		// failed and was reported, the INSERTs for that table fail and are reported too.
		// Double-quoted names are standard SQL identifiers, so "Id" matches [Id].
		commands.add("INSERT INTO Tables (\"Id\", \"Name\", \"Room\", \"Type\", \"Turn\", \"X\", \"Y\") values (1, 'MAIN-1', 'MAIN', 'Bar-1', 0, 385, 172)");
		// Class and Site are not in the column list and have no default, so both start as NULL in
		// this row.
		commands.add("INSERT INTO Control (\"ID\", \"QuantityLow\", \"QuantityHigh\", \"PriceLow\", \"PriceHigh\", \"NewSerialNo\", \"LastVersion\", \"BarCodePrefix\", \"BarCodeItemStart\", \"BarCodeItemLength\", \"BarCodePriceStart\", \"BarCodePriceLength\", \"BarCodePriceDivisor\", \"BarCodeWeightStart\", \"BarCodeWeightLength\", \"BarCodeWeightDivisor\", \"InterfaceType\", \"PrintSKU\", \"tips\", \"OESubscriptionServer\", \"OERequestServer\", \"OEEncType\", \"OEAppLogin\", \"OEAppData\", \"useVAT\", \"OETicket\", \"lineKeyFactor\", \"printCustomerCompanyName\", \"printCustomerName\", \"printCustomerContact\", \"printCustomerAddress\", \"printCustomerPhone\", \"country\", \"buttonStyleImage\", \"LastBackupDate\", \"LastBackupPath\", \"NextBackupDays\", \"ItemsVersion\", \"CarryOutTaxCode\", \"CCReceiptAmount\", \"SendTips\", \"IncludeTips\", \"Reprice\", \"ArchiveTime\", \"EmailReceipts\", \"EmailSMTPPort\", \"EmailSMTPServer\", \"EmailAccount\", \"EmailPassword\", \"EmailSubject\") VALUES (1, -9999, 9999, -9999, 9999, NULL, '13.011', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'A', 0, 0, NULL, NULL, NULL, NULL, NULL, 0, NULL, 1000, 0, 0, 0, 0, 0, 'US', 0, NULL, NULL, NULL, 0, NULL, 0, 0, 0, 0, 'NONE', 0, NULL, NULL, NULL, NULL, NULL)");
		// "ACCESS" and "ACCESS2" match the columns declared as [Access] and [Access2] because
		// identifier matching is case-insensitive. The numeric values are stored exactly as
		// written.
		commands.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (1, 'MANAGER', 1073576767, NULL)");
		commands.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (2, 'ADMIN', 1073610623, NULL)");
		commands.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (3, 'BARTENDER', 65541, NULL)");
		commands.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (4, 'SERVER', 65541, NULL)");
		// Locked and CodeChanged are omitted and start NULL. With an explicit ID of 6 on an
		// AUTOINCREMENT table, the next row inserted without an ID gets 7.
		commands.add("INSERT INTO apuser (\"ID\", \"user\", \"password\", \"group\", \"Logout\", \"till\", \"SingleTill\", \"ServerId\", \"IsServer\", \"Digest\", \"Salt\", \"PreviousDigest\", \"PreviousSalt\", \"SecondPreviousDigest\", \"SecondPreviousSalt\", \"ThirdPreviousDigest\", \"ThirdPreviousSalt\") VALUES (6, 'ADMIN', 'ApAdmin', 'ADMIN', 0, '', 0, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)");
		commands.add("INSERT INTO aptxcode (\"key\", \"Code\", \"Description\", \"Auth1\", \"Auth2\", \"Auth3\", \"Auth4\", \"Auth5\") VALUES (1, 'POS TAX', NULL, NULL, NULL, NULL, NULL, NULL)");
		// The seeded ids jump (1, 25 to 28, 59 to 61). AUTOINCREMENT records the largest id in
		// sqlite_sequence, so the next tender row inserted without an id gets 62.
		commands.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (1, 'CS', 'Cash', 'P', 'Undeposited Funds', 'Cash', 1, 1, 99.99, NULL)");
		commands.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (25, 'CK', 'Check', '$', 'Undeposited Funds', 'Check', 1, 1, 0.01, NULL)");
		commands.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (26, 'MC', 'Master Card', 'D', 'Undeposited Funds', 'Master Card', 1, 1, 0.01, 'Master Card')");
		commands.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (27, 'VI', 'Visa', 'D', 'Undeposited Funds', 'Visa', 1, 1, 0.01, 'Visa')");
		commands.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (28, 'AE', 'American Express', 'D', 'Undeposited Funds', 'American E&xpress', 1, 1, 0.01, 'American Express')");
		commands.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (59, 'DI', 'Discover', 'D', 'Undeposited Funds', 'Discover', 1, 1, 0.01, 'Discover')");
		commands.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (60, 'AR', 'Customer Account', 'A', 'Accounts Receivable', 'Customer Account', 1, 1, 0, '')");
		commands.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (61, '01', 'Pay on Account', 'Y', 'Accounts Receivable', 'Pay on Account', 1, 0, 99999999, '')");
		// Three tills are seeded with ids 7 to 9. The third row differs in storing a single space
		// as User and NULL as Drawer, while the other two store Drawer 1.
		commands.add("INSERT INTO aptill (\"ID\", \"till\", \"In\", \"Z\", \"StartCash\", \"Znum\", \"User\", \"IsAutoZ\", \"AutoZTime\", \"NosaleCount\", \"Station\", \"Drawer\", \"OpenSalesOnly\", \"GlDepartment\") VALUES (7, '100', 0, 0, 0, 0, NULL, 0, NULL, NULL, NULL, 1, 0, NULL)");
		commands.add("INSERT INTO aptill (\"ID\", \"till\", \"In\", \"Z\", \"StartCash\", \"Znum\", \"User\", \"IsAutoZ\", \"AutoZTime\", \"NosaleCount\", \"Station\", \"Drawer\", \"OpenSalesOnly\", \"GlDepartment\") VALUES (8, '200', 0, 0, 0, 0, NULL, 0, NULL, NULL, NULL, 1, 0, NULL)");
		commands.add("INSERT INTO aptill (\"ID\", \"till\", \"In\", \"Z\", \"StartCash\", \"Znum\", \"User\", \"IsAutoZ\", \"AutoZTime\", \"NosaleCount\", \"Station\", \"Drawer\", \"OpenSalesOnly\", \"GlDepartment\") VALUES (9, 'Master', 0, 0, 0, 0, ' ', 0, NULL, NULL, NULL, NULL, 0, NULL)");
		// Version is not listed and so starts NULL. Trans and InvNum are seeded as 1, overriding
		// their column defaults of 0.
		commands.add("INSERT INTO apcscent (\"ID\", \"CoName\", \"CoAdd1\", \"CoAdd2\", \"CoCity\", \"CoState\", \"CoZip\", \"CoPhone\", \"CoFax\", \"Trans\", \"InvNum\", \"TaxCode\", \"InvMsg\", \"Savings\", \"PriceColumn\", \"TenderSummaryAct\", \"CoEmail\", \"NewAdd1\", \"NewAdd2\", \"NewCity\", \"NewName\", \"NewState\", \"NewZip\", \"PurchasedFrom\", \"Registration\", \"Serialno\") VALUES (1, 'AccuPOS Point of Sale', 'The best choice in high speed POS', 'Call your dealer to register', '', '', '', NULL, NULL, 1, 1, 'POS TAX', 'AccuPOS - the fastest and most easy to use Point of Sale available today!i By Example Vendor - 555 010-0100 - call toll free TODAY!', NULL, 1, 'Tender Summary', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, '2614400020000')");

		// The size is read once; the list is not changed inside the loop, so the bound stays
		// valid.
		int l = commands.size();

		// Runs in insertion order, which the statements rely on: each CREATE TABLE precedes its
		// indexes and seed rows.
		for (int i = 0; i < l; ++i) {
			String command = commands.get(i);

			// execSQL runs a single statement that returns no rows, which is why every command was
			// queued as its own string.
			try {
				db.execSQL(command);
			} catch (SQLException e) {
				// Reports the failure and continues with the next command. Requires parent to be
				// set; with parent still null, this line throws a NullPointerException out of
				// onCreate, and the helper rolls back the whole creation.
				parent.core.raiseException(e);
			}
		}

		// Written to standard output, which Android forwards to the system log, once every queued
		// command has been tried, whether or not some failed.
		System.out.println("done");

	}

	/**
	 * The helper calls this only when the stored version is lower than the version given in the
	 * constructor. With that fixed at 1 and new databases created at 1, it runs only once that
	 * number is raised. After it returns, the helper records the new version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Reads the current version and discards the result; no tables or rows are changed here.
		db.getVersion();

	}

}
