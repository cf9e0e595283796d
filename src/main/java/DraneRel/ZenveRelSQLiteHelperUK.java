/*
 * Builds the full SQLite schema and starter rows for a till, tender, tax, item and customer
 * database when Android's SQLiteOpenHelper first creates the file. The constructor fixes the file
 * name and schema version 1, and setParent must supply a POSDataSQLite before the first open,
 * because onCreate reports failing statements through that object. onCreate runs three statements
 * directly, then queues every other CREATE TABLE, CREATE INDEX and INSERT in one list and runs
 * them in order, so each table exists before its indexes and seed rows. onUpgrade is only reached
 * when the stored version is below 1.
 */
package DraneRel;

import MilaRa.ZenveRelSQLiteHelperBase;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class ZenveRelSQLiteHelperUK extends SQLiteOpenHelper implements
		ZenveRelSQLiteHelperBase {
	/**
	 * Passing null as the cursor factory makes the framework use its default cursors. Version 1 is
	 * written into the file's user_version after onCreate succeeds, and every later open compares
	 * against it. Constructing the helper does not open or create the file; that waits for the
	 * first getWritableDatabase or getReadableDatabase call.
	 */
	public ZenveRelSQLiteHelperUK(Context context) {
		super(context, "AccuPOS", null, 1);
	}
	/**
	 * Package-visible and null until setParent runs. onCreate reads parent.core only when a queued
	 * statement throws, so a helper whose creation succeeds never touches it, but a failure with
	 * no parent set dereferences null inside the catch block.
	 */
	POSDataSQLite parent = null;
	/**
	 * Stores the reference as given, with no null check; a later call replaces the earlier value.
	 * It must come before the first database open for error reporting in onCreate to reach an
	 * object.
	 */
	@Override
	public void setParent(POSDataSQLite value) {
		parent = value;
	}

	/**
	 * SQLiteOpenHelper calls this once, inside a transaction it opens itself, when the file has no
	 * schema version yet. If an exception escapes, that transaction is rolled back and the version
	 * stays unset, so the whole method runs again on the next open. Exceptions caught in the loop
	 * below do not escape, so a statement that fails there leaves the rest of the schema committed
	 * without it.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		// These three statements sit outside the try block, so an SQLException from any of them
		// leaves onCreate at once and rolls back everything. SQLite uses type affinity, so
		// declared sizes such as TEXT(50) are not enforced: a 60-character string is stored whole.
		// FLOAT maps to REAL affinity and names with TEXT in them, such as LONGTEXT, map to TEXT.
		database.execSQL("CREATE TABLE [ApAltTax] ([Authority] TEXT(50), [ID] Integer PRIMARY KEY AUTOINCREMENT, [ItemType] TEXT(50), [Rate] FLOAT );");
		// AUTOINCREMENT on an INTEGER PRIMARY KEY makes SQLite record the highest id used in
		// sqlite_sequence and never reuse a smaller one, even after deletes.
		database.execSQL("CREATE TABLE [apccproc] ([ID] Integer PRIMARY KEY AUTOINCREMENT, [MerchantNumber] TEXT(50), [Processor] TEXT(10), [Type] TEXT(10));");
		// The index has to follow the table it names; running it before the CREATE TABLE above
		// would fail with no such table.
		database.execSQL("CREATE INDEX [ProcType] ON [apccproc] (Type ASC);");
		database.execSQL("CREATE TABLE [apcscent] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[CoName] TEXT(50),[CoAdd1] TEXT(50),[CoAdd2] TEXT(50),[CoCity] TEXT(20),[CoState] TEXT(2),[CoZip] TEXT(15),[CoPhone] TEXT(25),[CoFax] TEXT(20),[Trans] INTEGER DEFAULT 0,[InvNum] INTEGER DEFAULT 0,[TaxCode] TEXT(8),[InvMsg] LONGTEXT,[Savings] TEXT(25),[PriceColumn] SMALLINT DEFAULT 0 /**COMMENT* Default pricing column */,[TenderSummaryAct] TEXT(50),[CoEmail] TEXT(30),[NewAdd1] TEXT(50),[NewAdd2] TEXT(50),[NewCity] TEXT(20),[NewName] TEXT(50),[NewState] TEXT(2),[NewZip] TEXT(15),[PurchasedFrom] TEXT(50),[Registration] TEXT(30),[Serialno] TEXT(30),[Version] TEXT(30));");
		// Everything added to this list runs in insertion order in the loop at the end, so a new
		// table must be added before any index or INSERT that names it.
		ArrayList<String> commands = new ArrayList<String>();
		// Key is declared INTEGER PRIMARY KEY without AUTOINCREMENT, so it is the table's rowid
		// alias and must be unique, but freed values can be reused. Date columns are declared
		// DATETIME, which SQLite stores with NUMERIC affinity; text dates stay text unless they
		// look like numbers.
		commands.add("CREATE TABLE [apcshead] ([Key] INTEGER PRIMARY KEY DEFAULT 0, [DateEntered] DATETIME, [DateInvoiced] DATETIME, [InvNum] INTEGER DEFAULT 0,[Ztill] TEXT(10),[Znum] INTEGER DEFAULT 0,[TaxCode] TEXT(50),[Tax] FLOAT DEFAULT 0,[CustomerID] INTEGER,[openBy] TEXT(10),[CustomerCode] TEXT(50),[OrderID] TEXT(50),[OrderIdExt] TEXT(20),[remoteDisplay] BIT  ,[serverId] TEXT(10),[tableId] TEXT(10),[CarryOut] BIT  ,[Request] TEXT(50),[PreAuthId] TEXT(50),[PreAuthCode] TEXT(5),[PreAuthNumber] TEXT(25),[PreAuthExp] TEXT(5),[PreAuthApproval] TEXT(50),[PreAuthHolder] TEXT(50),[PreAuthAmount] FLOAT DEFAULT 0.00,[DiscountItem] TEXT(50),[DiscountPercent] FLOAT DEFAULT 0.00,[GuestCount] SMALLINT DEFAULT 0,[AutoTip] BIT  ,[ReceiptEmail] TEXT(250),[OriginalInvoice] INTEGER,[OrderFired] BIT  ,[CheckPrinted] BIT  );");
		commands.add("CREATE INDEX [HeadInvNum] ON [apcshead] (InvNum ASC);");
		commands.add("CREATE INDEX [HeadOrderID] ON [apcshead] (OrderID ASC);");
		commands.add("CREATE INDEX [HeadRemoteDisplay] ON [apcshead] (remoteDisplay ASC);");
		commands.add("CREATE INDEX [HeadTaxCode] ON [apcshead] (TaxCode ASC);");
		commands.add("CREATE INDEX [HeadZnum] ON [apcshead] (Znum ASC);");
		commands.add("CREATE INDEX [HeadZtill] ON [apcshead] (Ztill ASC);");
		// HeadKey carries no foreign-key clause, so the schema itself does not check that a value
		// matches any apcshead Key; only the HeadKey index below speeds up lookups on it. Like
		// apcshead, rows carry Ztill and Znum, each indexed.
		commands.add("CREATE TABLE [apcsitem] ([Key] INTEGER PRIMARY KEY DEFAULT 0,[HeadKey] INTEGER DEFAULT 0,[ItemID] TEXT(50),[Sort] TEXT(5),[Quantity] FLOAT DEFAULT 0,[Price] FLOAT DEFAULT 0, [List] FLOAT DEFAULT 0,[Ext] FLOAT DEFAULT 0,[Txbl] BIT  ,[Cost] FLOAT DEFAULT 0,[Status] TEXT(1),[ChgPri] TEXT(10),[OrigPrice] FLOAT DEFAULT 0,[User] TEXT(10),[TaxCode] TEXT(50),[Ztill] TEXT(50),[Znum] INTEGER DEFAULT 0,[IType] TEXT(50),[remoteDisplay] BIT,[vatTax] FLOAT DEFAULT 0.00,[vatTax2] FLOAT DEFAULT 0.00,[vatGross] FLOAT DEFAULT 0.00,[serialNumber] TEXT(50),[CarryOut] BIT  ,[DisplayOnly] BIT  ,[Category] TEXT(50),[CompReason] INTEGER DEFAULT 0,[CompAmount] FLOAT DEFAULT 0.00,[Manager] TEXT(20),[Hidden] BIT  ,[Created] TEXT(50),[MasterLine] INTEGER,[ChangedQuantity] TEXT(50));");
		// SQLite index names share one namespace across the database, which is why each index name
		// here is different even where two tables index a column of the same name.
		commands.add("CREATE INDEX [HeadKey] ON [apcsitem] (HeadKey ASC);");
		commands.add("CREATE INDEX [ItemID] ON [apcsitem] (ItemID ASC);");
		commands.add("CREATE INDEX [LineRemoteDisplayInd] ON [apcsitem] (remoteDisplay ASC);");
		commands.add("CREATE INDEX [TaxCodeLine] ON [apcsitem] (TaxCode ASC);");
		commands.add("CREATE INDEX [ZnumLine] ON [apcsitem] (Znum ASC);");
		// Page, KeyNum, PosX and PosY place each key on a page grid; the seed rows below show how
		// they relate. KeyNum and Page get separate single-column indexes, not one index over
		// both.
		commands.add("CREATE TABLE [apcskeys] ([id] Integer PRIMARY KEY AUTOINCREMENT, [Page] TEXT(10), [KeyNum] SMALLINT DEFAULT 0, [Name] TEXT(50), [Type] TEXT(1), [CR] BIT  , [Text] TEXT(50), [Color] INTEGER, [Height] INTEGER, [NoRepeat] BIT  , [PosX] INTEGER, [PosY] INTEGER, [TextColor] INTEGER, [Width] INTEGER, [imageName] TEXT(50), [keySetName] TEXT(50));");
		commands.add("CREATE INDEX [KeyNum] ON [apcskeys] (KeyNum ASC);");
		commands.add("CREATE INDEX [Page] ON [apcskeys] (Page ASC);");
		// Code is TEXT(2), the same size as the Code column of aptndcd, whose seed rows use
		// two-letter codes such as CS or VI. Tran, Ztill and Znum tie a tender row to a
		// transaction and a till period by value only, with no constraint.
		commands.add("CREATE TABLE [apcstend] ([Key] INTEGER PIMARY KEY DEFAULT 0, [Tran] INTEGER DEFAULT 0, [Date] DATETIME, [Code] TEXT(2), [Status] TEXT(1), [Amount] FLOAT DEFAULT 0.0, [ccnum] TEXT(25), [ccexp] TEXT(5), [ccaprval] TEXT(25), [glnum] TEXT, [Ztill] TEXT(10), [Znum] INTEGER DEFAULT 0, [User] TEXT(10), [CCTransactionID] TEXT(50), [CardHolder] TEXT(50), [CCMessage] TEXT(50), [SignatureStatus] TEXT(20), [Manager] TEXT(20), [ResponseData] LONGTEXT, [Created] TEXT, [MasterId] INTEGER);");
		commands.add("CREATE INDEX [ccnumTend] ON [apcstend] (ccnum ASC);");
		commands.add("CREATE INDEX [CodeTend] ON [apcstend] (Code ASC);");
		commands.add("CREATE INDEX [glnumTend] ON [apcstend] (glnum ASC);");
		commands.add("CREATE INDEX [KeyTend] ON [apcstend] (Key ASC);");
		commands.add("CREATE INDEX [TranTend] ON [apcstend] (Tran ASC);");
		commands.add("CREATE INDEX [ZnumTend] ON [apcstend] (Znum ASC);");
		// Several column names contain spaces or a slash, such as [Item Id] and [G/L Sales
		// Account], so every query that names them must keep the brackets or double quotes. Five
		// price columns hold alternative prices per item.
		commands.add("CREATE TABLE [apinms] ([ID] Integer PRIMARY KEY AUTOINCREMENT, [Item Id] TEXT(50), [ItemName] TEXT, [item description] TEXT(30), [Item Class] INTEGER, [Inactive] TEXT, [description for sales] TEXT, [Sales Price 1] FLOAT, [Sales Price 2] FLOAT, [Sales Price 3] FLOAT, [Sales Price 4] FLOAT, [Sales Price 5] FLOAT, [Unit of Measure] TEXT, [Item Type] TEXT, [G/L Sales Account] TEXT, [G/L Inventory Account] TEXT, [G/L COGS/Salary Acct] TEXT, [Cost] FLOAT, [Item Tax Type] INTEGER, [Location] TEXT, [scale] BIT  , [Item Note] TEXT, [NoDiscount] BIT  , [VatTaxCode] TEXT(5), [changed] BIT  , [TrackAvailable] NVARCHAR(25)  , [Available] FLOAT DEFAULT 0.00, [IsStock] BIT  , [ProductCategory] TEXT(50), [ChoiceGroup] TEXT(20), [serialized] BIT  , [Imported] BIT  , [MasterItem] TEXT(50), [IsGroup] BIT  , [IsBundle] BIT  , [Updated] DATETIME, [OnHand] FLOAT DEFAULT 0.00, [LoyaltyCost] INTEGER);");
		// The UNIQUE index makes a second row with the same [Item Id] fail with a constraint
		// error, while SQLite still lets any number of rows hold NULL there. The comparison uses
		// the default binary collation, so 'abc' and 'ABC' count as different ids.
		commands.add("CREATE UNIQUE INDEX [InvItem ID] ON [apinms] ([Item Id] ASC);");
		commands.add("CREATE INDEX [InvItemDescription] ON [apinms] ([item description] ASC);");
		// ID is the autoincrement key while Key is an ordinary integer with default 0, so Key
		// values can repeat across rows.
		commands.add("CREATE TABLE [aptax] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[Key] INTEGER DEFAULT 0, [TaxAuth] TEXT(50),[Tax] FLOAT DEFAULT 0, [Ztill] TEXT(10), [Znum] INTEGER DEFAULT 0);");
		commands.add("CREATE INDEX [TaxTaxCode] ON [aptax] (TaxAuth ASC);");
		commands.add("CREATE INDEX [TaxZnum] ON [aptax] (Znum ASC);");
		// One row per till; Znum and till are each indexed. Three tills are seeded further down
		// with ids 7, 8 and 9.
		commands.add("CREATE TABLE [aptill] ([ID] Integer PRIMARY KEY AUTOINCREMENT, [till] TEXT(10), [In] BIT  , [Z] BIT  , [StartCash] FLOAT DEFAULT 0, [Znum] INTEGER DEFAULT 0, [User] TEXT(10), [IsAutoZ] BIT  , [AutoZTime] DATETIME, [NosaleCount] INTEGER, [Station] TEXT(50), [Drawer] SMALLINT DEFAULT 0, [OpenSalesOnly] BIT  , [GlDepartment] TEXT(20));");
		commands.add("CREATE INDEX [TillCode] ON [aptill] (till ASC);");
		commands.add("CREATE INDEX [TillZnum] ON [aptill] (Znum ASC);");
		// Code is the short tender code, type a one-letter class, and MaxChange a numeric limit;
		// the seed rows below fill each column.
		commands.add("CREATE TABLE [aptndcd] ([id] Integer PRIMARY KEY AUTOINCREMENT, [Code] TEXT(2), [Description] TEXT(25),[type] TEXT(1),[glact] TEXT,[Button] TEXT(17),[Active] BIT  ,[OpenCd] BIT  ,[MaxChange] FLOAT,[CardType] TEXT(20));");
		commands.add("CREATE INDEX [TendCode] ON [aptndcd] (Code ASC);");
		// aptxauth holds authorities with a Rate each, and aptxcode lists up to five authority
		// names per code in Auth1 to Auth5, linked only by matching text.
		commands.add("CREATE TABLE [aptxauth] ([key] Integer PRIMARY KEY AUTOINCREMENT,[ID] TEXT(50),[Name] TEXT(50),[Rate] FLOAT DEFAULT 0,[GlAct] TEXT);");
		commands.add("CREATE TABLE [aptxcode] ([key] Integer PRIMARY KEY AUTOINCREMENT,[Code] TEXT(50),[Description] TEXT(50),[Auth1] TEXT(50),[Auth2] TEXT(50),[Auth3] TEXT(50),[Auth4] TEXT(50),[Auth5] TEXT(50));");
		commands.add("CREATE INDEX [TaxAuthCode] ON [aptxcode] (Code ASC);");
		// user, password and group are bracketed because group is an SQL keyword. Besides the
		// current Digest and Salt, three older digest and salt pairs are kept in their own
		// columns, so adding one more level of history means adding columns here.
		commands.add("CREATE TABLE [apuser] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[user] TEXT(10),[password] TEXT(20),[group] TEXT(10),[Logout] INTEGER,[till] TEXT(10),[SingleTill] BIT, [ServerId] INTEGER,[IsServer] BIT,[Digest] BINARY,[Salt] BINARY,[Locked] DATETIME,[CodeChanged] DATETIME,[PreviousDigest] BINARY,[PreviousSalt] BINARY,[SecondPreviousDigest] BINARY,[SecondPreviousSalt] BINARY,[ThirdPreviousDigest] BINARY,[ThirdPreviousSalt] BINARY);");
		commands.add("CREATE INDEX [UserGroup] ON [apuser] ([group] ASC);");
		commands.add("CREATE INDEX [UserPassword] ON [apuser] (password ASC);");
		// Access and Access2 are integers; the seeded groups below store values in Access and
		// leave Access2 NULL.
		commands.add("CREATE TABLE [apusrgrp] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[GRP] TEXT(10),[Access] INTEGER DEFAULT 0,[Access2] INTEGER);");
		commands.add("CREATE INDEX [UserGroupGROUP] ON [apusrgrp] (GRP ASC);");
		commands.add("CREATE TABLE [barcode] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[ItemCode] TEXT(50),[ItemDescription] TEXT(30),[DescriptionForSales] TEXT,[Price] FLOAT,[Quantity] INTEGER,[SaleStart] TEXT(20),[SaleEnd] TEXT(20),[SaleDollars] TEXT(50),[SaleCents] TEXT(20),[SaleQuantity] TEXT(5),[SaleAmount] TEXT(20));");
		commands.add("CREATE INDEX [BarcodeItemCode] ON [barcode] (ItemCode ASC);");
		commands.add("CREATE TABLE [CCBatch] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[BatchId] TEXT(50),[Date] DATETIME,[Terminal] TEXT(50),[Operator] TEXT(50),[Card] TEXT(50),[Count] INTEGER DEFAULT 0,[Total] FLOAT DEFAULT 0.00);");
		commands.add("CREATE TABLE [CCTransactions] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[CCTransactionId] TEXT(50),[TrackData] TEXT,[AccountNumber] TEXT(50),[Expires] TEXT(5),[Amount] FLOAT DEFAULT 0.00,[Reference] TEXT(50),[PreAuthCode] TEXT(50),[PostAuthCode] TEXT(50),[Gratuity] FLOAT DEFAULT 0.00);");
		// Group, Order, Row and Column are SQL keywords, so they only work here and in queries
		// because of the brackets or quotes.
		commands.add("CREATE TABLE [ChoiceKeys] ([Group] TEXT(20),[Id] Integer PRIMARY KEY AUTOINCREMENT,[Page] INTEGER,[Required] BIT  ,[Color] INTEGER,[Order] INTEGER,[TextColor] INTEGER,[Text] TEXT(80),[ButtonText] TEXT(100),[Cr] BIT  ,[NoRepeat] BIT  ,[ItemCode] TEXT(50),[Row] INTEGER DEFAULT 0,[Column] INTEGER DEFAULT 0,[Wide] INTEGER DEFAULT 0,[High] INTEGER DEFAULT 0,[ImageName] TEXT(50));");
		commands.add("CREATE TABLE [CompReasons] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[Description] TEXT(250));");
		// Control is seeded with one row, ID 1, further down; its columns hold ranges, barcode
		// positions, print flags, backup and email settings read as a single set.
		commands.add("CREATE TABLE [Control] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[QuantityLow] FLOAT,[QuantityHigh] FLOAT,[PriceLow] FLOAT,[PriceHigh] FLOAT,[Class] TEXT(30),[NewSerialNo] TEXT(50),[LastVersion] TEXT(50),[BarCodePrefix] TEXT(10),[BarCodeItemStart] INTEGER,[BarCodeItemLength] INTEGER,[BarCodePriceStart] INTEGER,[BarCodePriceLength] INTEGER,[BarCodePriceDivisor] INTEGER,[BarCodeWeightStart] INTEGER,[BarCodeWeightLength] INTEGER,[BarCodeWeightDivisor] INTEGER,[InterfaceType] TEXT(1),[PrintSKU] BIT  ,[tips] BIT  ,[OESubscriptionServer] TEXT,[OERequestServer] TEXT,[Site] TEXT(50),[OEEncType] TEXT(50),[OEAppLogin] TEXT(50),[OEAppData] TEXT(50),[useVAT] BIT  ,[OETicket] TEXT(50),[lineKeyFactor] INTEGER DEFAULT 0,[printCustomerCompanyName] BIT  ,[printCustomerName] BIT  ,[printCustomerContact] BIT  ,[printCustomerAddress] BIT  ,[printCustomerPhone] BIT  ,[country] TEXT(10),[buttonStyleImage] BIT  ,[LastBackupDate] DATETIME,[LastBackupPath] TEXT,[NextBackupDays] SMALLINT DEFAULT 0,[ItemsVersion] INTEGER DEFAULT 0,[CarryOutTaxCode] TEXT(5),[CCReceiptAmount] FLOAT DEFAULT 0.00,[SendTips] BIT  ,[IncludeTips] SMALLINT DEFAULT 0,[Reprice] BIT  ,[ArchiveTime] TEXT(30),[EmailReceipts] BIT  ,[EmailSMTPPort] TEXT(30),[EmailSMTPServer] TEXT(230),[EmailAccount] TEXT(230),[EmailPassword] TEXT(30),[EmailSubject] TEXT);");
		commands.add("CREATE TABLE [CustomerDiscounts] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[CustomerCode] TEXT(50),[Item] TEXT(50));");
		// The table-level UNIQUE with COLLATE NOCASE rejects a second customer whose code differs
		// only by case: after 'abc' is stored, inserting 'ABC' fails. SQLite builds an automatic
		// index for that constraint using NOCASE.
		commands.add("CREATE TABLE [customers] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[CustomerCode] TEXT(50),[CompanyName] TEXT(50),[First] TEXT(50),[Middle] TEXT(5),[Last] TEXT(50),[Contact] TEXT(50),[Phone] TEXT(50),[Fax] TEXT(50),[AltPhone] TEXT(50),[BillTo1] TEXT(50),[BillTo2] TEXT(50),[BillTo3] TEXT(50),[BillTo4] TEXT(50),[BillTo5] TEXT(50),[Terms] TEXT(30),[LastChanged] DATETIME,[Uploaded] BIT  ,[PriceLevel] SMALLINT,[CreditLimit] FLOAT,[ResaleNo] TEXT(50),[Taxable] BIT  ,[CustFld1] TEXT(50),[CustFld2] TEXT(50),[CustFld3] TEXT(50),[CustFld4] TEXT(50),[CustFld5] TEXT(50),[CustFld6] TEXT(50),[CustFld7] TEXT(50),[CustFld8] TEXT(50),[CustFld9] TEXT(50),[CustFld10] TEXT(50),[CustFld11] TEXT(50),[CustFld12] TEXT(50),[CustFld13] TEXT(50),[CustFld14] TEXT(50),[CustFld15] TEXT(50),[Notes] LONGTEXT,[Type] TEXT(31),[Email] TEXT(100),[notNew] BIT  ,[TaxCode] TEXT(50),[Balance] FLOAT DEFAULT 0.00,[City] TEXT(50),[State] TEXT(50),[Country] TEXT(50),[PostCode] TEXT(20), UNIQUE([CustomerCode] COLLATE NOCASE));");
		// This extra index uses the default binary collation, so it serves plain equality lookups,
		// while case-insensitive matching relies on the automatic index of the UNIQUE constraint
		// above.
		commands.add("CREATE INDEX [CustomerCode] ON [customers] (CustomerCode ASC);");
		commands.add("CREATE TABLE [FollowOnItems] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[code] TEXT(50),[quantity] FLOAT DEFAULT 0.00,[Item] TEXT(50),[isItem] BIT  ,[ask] BIT  );");
		commands.add("CREATE TABLE [FoodStampTypes] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[ItemType] TEXT(50));");
		commands.add("CREATE TABLE [ItemCategories] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[Type] TEXT(50),[Category] TEXT(50));");
		commands.add("CREATE TABLE [ItemChoices] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[ItemKey] INTEGER,[Text] TEXT,[ItemCode] TEXT(50));");
		commands.add("CREATE TABLE [ItemGroups] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[MasterItem] TEXT(50),[DetailItem] TEXT(50),[Quantity] FLOAT,[Print] BIT  ,[Price] FLOAT);");
		commands.add("CREATE INDEX [GroupMasterItem] ON [ItemGroups] (MasterItem ASC);");
		// LineId is INTEGER PRIMARY KEY with no AUTOINCREMENT, so at most one description row
		// exists per LineId and inserting the same LineId twice fails unless the caller uses
		// REPLACE.
		commands.add("CREATE TABLE [ItemsChangedDescription] ([LineId] INTEGER PRIMARY KEY,[Description] TEXT(30));");
		commands.add("CREATE TABLE [LoyaltyCustomer] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[CustomerCode] TEXT(50),[PurchasedQuantity] FLOAT DEFAULT 0.00,[PurchasedTotal] FLOAT DEFAULT 0.00,[LastReward] TEXT);");
		// Name is a TEXT primary key, so two programs cannot share a name; unlike an INTEGER
		// PRIMARY KEY it is not a rowid alias and gets its own automatic index.
		commands.add("CREATE TABLE [LoyaltyPointsProgram] ([Name] TEXT PRIMARY KEY,[StartDate] DATETIME,[EndDate] DATETIME,[FromTime] INTEGER,[ThruTime] INTEGER,[Sunday] BIT  ,[Monday] BIT  ,[Tuesday] BIT  ,[Wednesday] BIT  ,[Thursday] BIT  ,[Friday] BIT  ,[Saturday] BIT  ,[ItemCode] TEXT,[ItemType] TEXT,[Points] FLOAT,[OnQuantity] BIT  );");
		commands.add("CREATE TABLE [LoyaltyProgram] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[BuyQuantity] FLOAT DEFAULT 0.00,[BuyTotal] FLOAT DEFAULT 0.00,[BuyTypes] LONGTEXT,[RewardTypes] LONGTEXT);");
		// ItemId as a TEXT primary key allows one row per item id.
		commands.add("CREATE TABLE [NoPartialQuantityItems] ([ItemId] TEXT PRIMARY KEY,[ItemType] TEXT);");
		commands.add("CREATE TABLE [OperatorMessages] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[code] TEXT(50),[message] TEXT);");
		// Start and End are INTEGER columns, and each weekday is its own BIT column, so one row
		// covers any mix of days with one start and end value.
		commands.add("CREATE TABLE [PriceLevelTimes] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[PriceLevel] INTEGER DEFAULT 0,[Sunday] BIT  ,[Monday] BIT  ,[Tuesday] BIT  ,[Wednesday] BIT  ,[Thursday] BIT  ,[Friday] BIT  ,[Saturday] BIT  ,[Start] INTEGER DEFAULT 0,[End] INTEGER DEFAULT 0);");
		commands.add("CREATE TABLE [Processors] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[Name] TEXT(200),[Code] TEXT(20));");
		commands.add("CREATE TABLE [ProductCategories] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[ProductCategoryID] TEXT(50),[SalesAccount] TEXT(50),[FoodStamp] BIT  );");
		commands.add("CREATE TABLE [Reopen] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[OriginalTransaction] INTEGER DEFAULT 0,[NewTransaction] INTEGER DEFAULT 0,[User] TEXT(20),[Date] DATETIME);");
		commands.add("CREATE TABLE [Resets] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[Till] TEXT(50),[Sequence] INTEGER DEFAULT 0,[Station] TEXT(50),[StartTime] DATETIME,[EndTime] DATETIME,[Cash] FLOAT DEFAULT 0.00,[StartCash] FLOAT DEFAULT 0.00,[MasterSequence] INTEGER DEFAULT 0);");
		// A sale row can name a Group or an Item, a date range, a time range in FromTime and
		// ThruTime, and weekday flags, next to several price and discount fields.
		commands.add("CREATE TABLE [SalePrice] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[Group] TEXT(50),[Item] TEXT(50),[Start] DATETIME,[End] DATETIME,[Discount] FLOAT,[Quantity] FLOAT,[ForPrice] FLOAT,[FromTime] INTEGER,[ThruTime] INTEGER,[Sunday] BIT  ,[Monday] BIT  ,[Tuesday] BIT  ,[Wednesday] BIT  ,[Thursday] BIT  ,[Friday] BIT  ,[Saturday] BIT  ,[QuantityLevel] FLOAT,[QuantityPrice] FLOAT,[InitialQuantity] INTEGER,[NextDiscountPct] FLOAT,[NextDiscountPrice] FLOAT);");
		commands.add("CREATE TABLE [Stations] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[Name] TEXT(50),[Path] TEXT,[DatabaseVersion] TEXT(30));");
		commands.add("CREATE TABLE [Tables] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[Name] TEXT(50),[Room] TEXT(50),[Type] TEXT(20),[Turn] SMALLINT DEFAULT 0,[X] SMALLINT DEFAULT 0,[Y] SMALLINT DEFAULT 0);");
		commands.add("CREATE TABLE [Terms] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[DiscountDays] INTEGER DEFAULT 0,[DiscountPercent] FLOAT DEFAULT 0.00,[Terms] TEXT(30),[DaysUntilDue] INTEGER);");
		// TenderKey is INTEGER PRIMARY KEY, so each tender key can hold a single signature row.
		commands.add("CREATE TABLE [TxnSignatures] ([TenderKey] INTEGER PRIMARY KEY,[SignatureXml] LONGTEXT);");
		commands.add("CREATE TABLE [UnitOfMeasure] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[ItemCode] TEXT(50),[StockItem] TEXT(200),[Quantity] FLOAT DEFAULT 0.00);");
		// Rate and Rate2 are REAL columns with default 0; isPiggyback is a BIT flag. The seeded
		// rates below are stored as whole values such as 20 and 5.
		commands.add("CREATE TABLE [VatCode] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[Code] TEXT(5),[Description] TEXT(50),[Rate] FLOAT DEFAULT 0.00,[Rate2] FLOAT DEFAULT 0.00,[isPiggyback] BIT  );");
		// Seed rows start here, after every CREATE statement, so each INSERT finds its table.
		// Identifiers are double-quoted and text values single-quoted; the \' escapes in the Java
		// literal yield plain single quotes in the SQL.
		commands.add("INSERT INTO Tables (\"Id\", \"Name\", \"Room\", \"Type\", \"Turn\", \"X\", \"Y\") values (1, \'MAIN-1\', \'MAIN\', \'Bar-1\', 0, 385, 172)");
		// The column list leaves out Class and Site, which have no default, so they start as NULL.
		// SQLite checks that the value count equals the column count; adding a Control column to
		// this list needs a matching value in the same position.
		commands.add("INSERT INTO Control (\"ID\", \"QuantityLow\", \"QuantityHigh\", \"PriceLow\", \"PriceHigh\", \"NewSerialNo\", \"LastVersion\", \"BarCodePrefix\", \"BarCodeItemStart\", \"BarCodeItemLength\", \"BarCodePriceStart\", \"BarCodePriceLength\", \"BarCodePriceDivisor\", \"BarCodeWeightStart\", \"BarCodeWeightLength\", \"BarCodeWeightDivisor\", \"InterfaceType\", \"PrintSKU\", \"tips\", \"OESubscriptionServer\", \"OERequestServer\", \"OEEncType\", \"OEAppLogin\", \"OEAppData\", \"useVAT\", \"OETicket\", \"lineKeyFactor\", \"printCustomerCompanyName\", \"printCustomerName\", \"printCustomerContact\", \"printCustomerAddress\", \"printCustomerPhone\", \"country\", \"buttonStyleImage\", \"LastBackupDate\", \"LastBackupPath\", \"NextBackupDays\", \"ItemsVersion\", \"CarryOutTaxCode\", \"CCReceiptAmount\", \"SendTips\", \"IncludeTips\", \"Reprice\", \"ArchiveTime\", \"EmailReceipts\", \"EmailSMTPPort\", \"EmailSMTPServer\", \"EmailAccount\", \"EmailPassword\", \"EmailSubject\") VALUES (1, -9999, 9999, -9999, 9999, NULL, \'13.011\', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, \'A\', 0, 0, NULL, NULL, NULL, NULL, NULL, 0, NULL, 1000, 0, 0, 0, 0, 0, \'UK\', 0, NULL, NULL, NULL, 0, NULL, 0, 0, 0, 0, \'NONE\', 0, NULL, NULL, NULL, NULL, NULL);");
		// The list spells ACCESS and ACCESS2 in capitals while the table declares Access and
		// Access2; SQLite matches identifiers without regard to case, so the values land in those
		// columns. BARTENDER and SERVER get the same Access value.
		commands.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (1, \'MANAGER\', 1073576767, NULL);");
		commands.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (2, \'ADMIN\', 1073610623, NULL);");
		commands.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (3, \'BARTENDER\', 65541, NULL);");
		commands.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (4, \'SERVER\', 65541, NULL);");
		// The group value ADMIN matches the GRP text of apusrgrp row 2, the only link between a
		// user and a group. Locked and CodeChanged are left out and start as NULL, and all digest
		// and salt columns are set to NULL.
		commands.add("INSERT INTO apuser (\"ID\", \"user\", \"password\", \"group\", \"Logout\", \"till\", \"SingleTill\", \"ServerId\", \"IsServer\", \"Digest\", \"Salt\", \"PreviousDigest\", \"PreviousSalt\", \"SecondPreviousDigest\", \"SecondPreviousSalt\", \"ThirdPreviousDigest\", \"ThirdPreviousSalt\") VALUES (6, \'ADMIN\', \'ApAdmin\', \'ADMIN\', 0, \'\', 0, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)");
		// The code POS TAX is the same text that the apcscent seed row stores in TaxCode, and all
		// five authority columns start NULL.
		commands.add("INSERT INTO aptxcode (\"key\", \"Code\", \"Description\", \"Auth1\", \"Auth2\", \"Auth3\", \"Auth4\", \"Auth5\") VALUES (1, \'POS TAX\', NULL, NULL, NULL, NULL, NULL, NULL);");
		// Explicit ids skip ranges (1, 25 to 28, 59 to 61). Because the table uses AUTOINCREMENT,
		// SQLite records the largest id inserted, so the next automatic id here is 62.
		commands.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (1, \'CS\', \'Cash\', \'P\', \'Undeposited Funds\', \'Cash\', 1, 1, 99.99, NULL);");
		commands.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (25, \'KQ\', \'Cheque\', \'$\', \'Undeposited Funds\', \'Cheque\', 1, 1, 0.01, NULL);");
		commands.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (26, \'MC\', \'Master Card\', \'D\', \'Undeposited Funds\', \'Master Card\', 1, 1, 0.01, \'Master Card\');");
		commands.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (27, \'VI\', \'Visa\', \'D\', \'Undeposited Funds\', \'Visa\', 1, 1, 0.01, \'Visa\');");
		commands.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (28, \'AE\', \'American Express\', \'D\', \'Undeposited Funds\', \'American Express\', 1, 1, 0.01, \'American Express\');");
		commands.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (59, \'DI\', \'Discover\', \'D\', \'Undeposited Funds\', \'Discover\', 1, 1, 0.01, \'Discover\');");
		// Customer Account has MaxChange 0 while Pay on Account has 99999999, and Pay on Account
		// is the only seeded tender with OpenCd 0.
		commands.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (60, \'AR\', \'Customer Account\', \'A\', \'Accounts Receivable\', \'Customer Account\', 1, 1, 0, \'\');");
		commands.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (61, \'01\', \'Pay on Account\', \'Y\', \'Accounts Receivable\', \'Pay on Account\', 1, 0, 99999999, \'\');");
		// Tills 100 and 200 get Drawer 1, while Master gets Drawer NULL and a single space as
		// User. After id 9, the next automatic aptill id is 10.
		commands.add("INSERT INTO aptill (\"ID\", \"till\", \"In\", \"Z\", \"StartCash\", \"Znum\", \"User\", \"IsAutoZ\", \"AutoZTime\", \"NosaleCount\", \"Station\", \"Drawer\", \"OpenSalesOnly\", \"GlDepartment\") VALUES (7, \'100\', 0, 0, 0, 0, NULL, 0, NULL, NULL, NULL, 1, 0, NULL);");
		commands.add("INSERT INTO aptill (\"ID\", \"till\", \"In\", \"Z\", \"StartCash\", \"Znum\", \"User\", \"IsAutoZ\", \"AutoZTime\", \"NosaleCount\", \"Station\", \"Drawer\", \"OpenSalesOnly\", \"GlDepartment\") VALUES (8, \'200\', 0, 0, 0, 0, NULL, 0, NULL, NULL, NULL, 1, 0, NULL);");
		commands.add("INSERT INTO aptill (\"ID\", \"till\", \"In\", \"Z\", \"StartCash\", \"Znum\", \"User\", \"IsAutoZ\", \"AutoZTime\", \"NosaleCount\", \"Station\", \"Drawer\", \"OpenSalesOnly\", \"GlDepartment\") VALUES (9, \'Master\', 0, 0, 0, 0, \' \', 0, NULL, NULL, NULL, NULL, 0, NULL);");
		// Codes T0 to T9 use ids 27 to 36, and the later codes use ids 55 to 63 with gaps, so
		// after this block the next automatic VatCode id is 64. Only T1, T5, R, S and NS carry a
		// non-zero Rate, and every seeded Rate2 is 0.
		commands.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (27, \'T0\', \'Zero rated transactions\', 0, 0, 0);");
		commands.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (28, \'T1\', \'Standard rated transactions\', 20, 0, 0);");
		commands.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (29, \'T2\', \'Exempt transactions\', 0, 0, 0);");
		commands.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (30, \'T3\', \'\', 0, 0, 0);");
		commands.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (31, \'T4\', \'Sales of goods to VAT registered customers in EC\', 0, 0, 0);");
		commands.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (32, \'T5\', \'Lower Rate\', 5, 0, 0);");
		commands.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (33, \'T6\', \'\', 0, 0, 0);");
		commands.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (34, \'T7\', \'Zero rated purchases of goods from suppliers in EC\', 0, 0, 0);");
		commands.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (35, \'T8\', \'Standard rated purchases of goods from suppliers i\', 0, 0, 0);");
		commands.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (36, \'T9\', \'Non-Vatable Tax Code\', 0, 0, 0);");
		commands.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (55, \'RC\', \'EC RC Sales Services\', 0, 0, 0);");
		commands.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (56, \'ESZ\', \'EC Sales of Services Standard\', 0, 0, 0);");
		commands.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (58, \'Z\', \'VAT On Sales\', 0, 0, 0);");
		commands.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (59, \'R\', \'VAT On Sales\', 5, 0, 0);");
		commands.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (60, \'S\', \'VAT On Sales\', 20, 0, 0);");
		commands.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (62, \'NS\', \'VAT On Sales\', 17.5, 0, 0);");
		commands.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (63, \'EGZ\', \'EC Sales of Goods Group\', 0, 0, 0);");
		// The table starts with one row, Id 1, so the next automatic Id is 2.
		commands.add("INSERT INTO CustomerDiscounts (\"Id\", \"CustomerCode\", \"Item\") VALUES (1, \'\', \'\');");
		// The column list leaves out Version, so it starts NULL. Trans and InvNum are seeded as 1
		// instead of the column default 0, and TaxCode POS TAX matches the aptxcode row above.
		commands.add("INSERT INTO apcscent (\"ID\", \"CoName\", \"CoAdd1\", \"CoAdd2\", \"CoCity\", \"CoState\", \"CoZip\", \"CoPhone\", \"CoFax\", \"Trans\", \"InvNum\", \"TaxCode\", \"InvMsg\", \"Savings\", \"PriceColumn\", \"TenderSummaryAct\", \"CoEmail\", \"NewAdd1\", \"NewAdd2\", \"NewCity\", \"NewName\", \"NewState\", \"NewZip\", \"PurchasedFrom\", \"Registration\", \"Serialno\") VALUES (1, \'AccuPOS RETAIL by Sample Vendor\', \'The best choice in high speed POS\', \'Call your dealer to register\', \'\', \'\', \'\', NULL, NULL, 1, 1, \'POS TAX\', \'There is no other EPoS Like AccuPOS the fastest and easiest Point of Sale available. Call usFree on  000 00 00 00 00 TODAY!\', NULL, 1, \'1020 Tender Summary\', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, \'2614400020000\');");
		// Keys on page TOP have Type P and a Text value equal to another page's Page value (MAIN,
		// PAGE1 to PAGE6), which is how these rows relate to the grids below. KeyNum follows (PosY
		// - 1) * 7 + PosX on a seven-column grid: PosX 2, PosY 2 gives 9, as in the PAGE 4 row.
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (64, \'TOP\', 1, \'MAINPAGE\', \'P\', 1, \'MAIN\', 0, 2, 0, 1, 1, 0, 1, \'Aqua_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (83, \'TOP\', 6, \'PAGE 3\', \'P\', 1, \'PAGE3\', 0, 1, 0, 6, 1, 0, 2, \'Grass_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (178, \'TOP\', 2, \'PAGE 1\', \'P\', 1, \'PAGE1\', 0, 1, 0, 2, 1, 0, 2, \'Steel_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (179, \'TOP\', 4, \'PAGE 2\', \'P\', 1, \'PAGE2\', 0, 1, 0, 4, 1, 0, 2, \'ZButton15_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (183, \'TOP\', 9, \'PAGE 4\', \'P\', 1, \'PAGE4\', 0, 1, 0, 2, 2, 0, 2, \'ZButton16_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (184, \'TOP\', 11, \'PAGE 5\', \'P\', 1, \'PAGE5\', 0, 1, 0, 4, 2, 0, 2, \'Green_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (185, \'TOP\', 13, \'PAGE 6\', \'P\', 1, \'PAGE6\', 0, 1, 0, 6, 2, 0, 2, \'ZButton18_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (737, \'MAIN\', 57, \' \', \'I\', 1, \'\', 0, 1, 0, 1, 9, 0, 1, \'Aqua_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (738, \'MAIN\', 58, \' \', \'I\', 1, \'\', 0, 1, 0, 2, 9, 0, 1, \'Aqua_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (739, \'MAIN\', 59, \' \', \'I\', 1, \'\', 0, 1, 0, 3, 9, 0, 1, \'Aqua_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (740, \'MAIN\', 60, \' \', \'I\', 1, \'\', 0, 1, 0, 4, 9, 0, 1, \'Aqua_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (741, \'MAIN\', 61, \' \', \'I\', 1, \'\', 0, 1, 0, 5, 9, 0, 1, \'Aqua_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (742, \'MAIN\', 62, \' \', \'I\', 1, \'\', 0, 1, 0, 6, 9, 0, 1, \'Aqua_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (743, \'MAIN\', 63, \' \', \'I\', 1, \'\', 0, 1, 0, 7, 9, 0, 1, \'Aqua_\', \'\');");
		// PAGE1 repeats the row-9 pattern of MAIN with its own ids and image prefix; the other
		// pages below follow in the same way, with ids growing in blocks.
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (800, \'PAGE1\', 57, \' \', \'I\', 1, \'\', 0, 1, 0, 1, 9, 0, 1, \'Steel_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (801, \'PAGE1\', 58, \' \', \'I\', 1, \'\', 0, 1, 0, 2, 9, 0, 1, \'Steel_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (802, \'PAGE1\', 59, \' \', \'I\', 1, \'\', 0, 1, 0, 3, 9, 0, 1, \'Steel_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (803, \'PAGE1\', 60, \' \', \'I\', 1, \'\', 0, 1, 0, 4, 9, 0, 1, \'Steel_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (804, \'PAGE1\', 61, \' \', \'I\', 1, \'\', 0, 1, 0, 5, 9, 0, 1, \'Steel_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (805, \'PAGE1\', 62, \' \', \'I\', 1, \'\', 0, 1, 0, 6, 9, 0, 1, \'Steel_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (806, \'PAGE1\', 63, \' \', \'I\', 1, \'\', 0, 1, 0, 7, 9, 0, 1, \'\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (863, \'PAGE2\', 57, \' \', \'I\', 1, \'\', 0, 1, 0, 1, 9, 0, 1, \'ZButton15_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (864, \'PAGE2\', 58, \' \', \'I\', 1, \'\', 0, 1, 0, 2, 9, 0, 1, \'ZButton15_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (865, \'PAGE2\', 59, \' \', \'I\', 1, \'\', 0, 1, 0, 3, 9, 0, 1, \'ZButton15_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (866, \'PAGE2\', 60, \' \', \'I\', 1, \'\', 0, 1, 0, 4, 9, 0, 1, \'ZButton15_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (867, \'PAGE2\', 61, \' \', \'I\', 1, \'\', 0, 1, 0, 5, 9, 0, 1, \'ZButton15_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (868, \'PAGE2\', 62, \' \', \'I\', 1, \'\', 0, 1, 0, 6, 9, 0, 1, \'ZButton15_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (869, \'PAGE2\', 63, \' \', \'I\', 1, \'\', 0, 1, 0, 7, 9, 0, 1, \'ZButton15_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (926, \'PAGE3\', 57, \' \', \'I\', 1, \'\', 0, 1, 0, 1, 9, 0, 1, \'Grass_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (927, \'PAGE3\', 58, \' \', \'I\', 1, \'\', 0, 1, 0, 2, 9, 0, 1, \'Grass_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (928, \'PAGE3\', 59, \' \', \'I\', 1, \'\', 0, 1, 0, 3, 9, 0, 1, \'Grass_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (929, \'PAGE3\', 60, \' \', \'I\', 1, \'\', 0, 1, 0, 4, 9, 0, 1, \'Grass_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (930, \'PAGE3\', 61, \' \', \'I\', 1, \'\', 0, 1, 0, 5, 9, 0, 1, \'Grass_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (931, \'PAGE3\', 62, \' \', \'I\', 1, \'\', 0, 1, 0, 6, 9, 0, 1, \'Grass_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (932, \'PAGE3\', 63, \' \', \'I\', 1, \'\', 0, 1, 0, 7, 9, 0, 1, \'Grass_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (989, \'PAGE4\', 57, \' \', \'I\', 1, \'\', 0, 1, 0, 1, 9, 0, 1, \'ZButton16_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (990, \'PAGE4\', 58, \' \', \'I\', 1, \'\', 0, 1, 0, 2, 9, 0, 1, \'ZButton16_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (991, \'PAGE4\', 59, \' \', \'I\', 1, \'\', 0, 1, 0, 3, 9, 0, 1, \'ZButton16_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (992, \'PAGE4\', 60, \' \', \'I\', 1, \'\', 0, 1, 0, 4, 9, 0, 1, \'ZButton16_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (993, \'PAGE4\', 61, \' \', \'I\', 1, \'\', 0, 1, 0, 5, 9, 0, 1, \'ZButton16_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (994, \'PAGE4\', 62, \' \', \'I\', 1, \'\', 0, 1, 0, 6, 9, 0, 1, \'ZButton16_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (995, \'PAGE4\', 63, \' \', \'I\', 1, \'\', 0, 1, 0, 7, 9, 0, 1, \'ZButton16_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1052, \'PAGE5\', 57, \' \', \'I\', 1, \'\', 0, 1, 0, 1, 9, 0, 1, \'Green_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1053, \'PAGE5\', 58, \' \', \'I\', 1, \'\', 0, 1, 0, 2, 9, 0, 1, \'Green_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1054, \'PAGE5\', 59, \' \', \'I\', 1, \'\', 0, 1, 0, 3, 9, 0, 1, \'Green_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1055, \'PAGE5\', 60, \' \', \'I\', 1, \'\', 0, 1, 0, 4, 9, 0, 1, \'Green_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1056, \'PAGE5\', 61, \' \', \'I\', 1, \'\', 0, 1, 0, 5, 9, 0, 1, \'Green_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1057, \'PAGE5\', 62, \' \', \'I\', 1, \'\', 0, 1, 0, 6, 9, 0, 1, \'Green_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1058, \'PAGE5\', 63, \' \', \'I\', 1, \'\', 0, 1, 0, 7, 9, 0, 1, \'Green_\', \'\');");
		// The last seeded key has id 1121, so the next automatic apcskeys id is 1122.
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1115, \'PAGE6\', 57, \' \', \'I\', 1, \'\', 0, 1, 0, 1, 9, 0, 1, \'ZButton18_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1116, \'PAGE6\', 58, \' \', \'I\', 1, \'\', 0, 1, 0, 2, 9, 0, 1, \'ZButton18_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1117, \'PAGE6\', 59, \' \', \'I\', 1, \'\', 0, 1, 0, 3, 9, 0, 1, \'ZButton18_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1118, \'PAGE6\', 60, \' \', \'I\', 1, \'\', 0, 1, 0, 4, 9, 0, 1, \'ZButton18_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1119, \'PAGE6\', 61, \' \', \'I\', 1, \'\', 0, 1, 0, 5, 9, 0, 1, \'ZButton18_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1120, \'PAGE6\', 62, \' \', \'I\', 1, \'\', 0, 1, 0, 6, 9, 0, 1, \'ZButton18_\', \'\');");
		commands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1121, \'PAGE6\', 63, \' \', \'I\', 1, \'\', 0, 1, 0, 7, 9, 0, 1, \'ZButton18_\', \'\');");
		// Each statement runs in its own try, so one failure does not stop the rest; a failed
		// CREATE TABLE makes its later indexes and INSERTs fail too, and each such failure is
		// reported on its own.
		for (String sql : commands) {
			try {
				database.execSQL(sql);
			} catch (SQLException ex) {
				// The exception goes to parent.core, so parent must already be set through
				// setParent. If raiseException returns normally, the loop moves on to the next
				// statement and the transaction is still committed.
				this.parent.core.raiseException(ex);
			}
		}
		// On Android, System.out is sent to the system log, so this line shows there once the loop
		// has finished, whether or not any statement failed.
		System.out.println("done");
	}

	/**
	 * SQLiteOpenHelper calls this only when the file's stored version is lower than the version
	 * given to the constructor. With that constant at 1, a file created by onCreate above already
	 * holds version 1 and never reaches this method.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		database.getVersion();
	}
}
