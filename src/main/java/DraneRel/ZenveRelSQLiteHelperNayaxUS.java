/*
 * Creates the full SQLite schema and starting data for a sales register (invoice headers and
 * lines, tenders, items, customers, taxes, tills, users, loyalty, pricing and on-screen button
 * layouts) the first time Android's SQLiteOpenHelper opens a file that does not yet exist. The
 * constructor fixes the file name and schema version 1, and setParent stores the owner whose core
 * object is told about creation errors. onCreate runs four statements directly, then queues every
 * remaining CREATE TABLE, CREATE INDEX and INSERT in one list and executes them in order, each in
 * its own try block. setParent must run before the first getReadableDatabase or
 * getWritableDatabase call on a new file, because that call is what triggers onCreate.
 */
package DraneRel;

import MilaRa.ZenveRelSQLiteHelperBase;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class ZenveRelSQLiteHelperNayaxUS extends SQLiteOpenHelper implements ZenveRelSQLiteHelperBase {
	/**
	 * Owner that receives creation errors. It stays null until setParent runs, and onCreate
	 * dereferences it only when a queued statement throws, so a missing call shows up as a
	 * NullPointerException on the first failure rather than earlier.
	 */
	POSDataSQLite parent = null;
	
	/**
	 * Passes the database file name and schema version 1, with a null cursor factory so default
	 * cursors are used. The helper compares 1 with the file's stored user_version: a new file
	 * (version 0) triggers onCreate, a lower stored version triggers onUpgrade, and an equal one
	 * triggers neither. No file is opened here.
	 */
	public ZenveRelSQLiteHelperNayaxUS(Context context) {
		super(context, "AccuPOS", null, 1);
	}

	@Override
	public void setParent(POSDataSQLite parent) {
		// Plain assignment with no null check; a second call replaces the owner, and passing null
		// brings back the state in which a failed create statement cannot be reported.
		this.parent= parent;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	    // Square brackets quote identifiers in SQLite, which lets keywords and names with spaces
	    // or slashes serve as table and column names throughout this method. Declared sizes such
	    // as TEXT(50) are parsed but not enforced, and FLOAT gives a column REAL affinity.
	    db.execSQL("CREATE TABLE [ApAltTax] ([Authority] TEXT(50), [ID] Integer PRIMARY KEY AUTOINCREMENT, [ItemType] TEXT(50), [Rate] FLOAT )");
		// Like the other direct calls above the list, this runs outside the guarded loop, so a
		// failure throws out of onCreate instead of being reported and skipped.
		db.execSQL("CREATE TABLE [apccproc] ([ID] Integer PRIMARY KEY AUTOINCREMENT, [MerchantNumber] TEXT(50), [Processor] TEXT(10), [Type] TEXT(10))");
		// Must follow the apccproc CREATE above. Index and table names share one namespace per
		// database, so each index in this method needs a name that no other index or table uses; a
		// clash would fail that statement.
		db.execSQL("CREATE INDEX [ProcType] ON [apccproc] (Type ASC)");
		db.execSQL("CREATE TABLE [apcscent] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[CoName] TEXT(50),[CoAdd1] TEXT(50),[CoAdd2] TEXT(50),[CoCity] TEXT(20),[CoState] TEXT(2),[CoZip] TEXT(15),[CoPhone] TEXT(25),[CoFax] TEXT(20),[Trans] INTEGER DEFAULT 0,[InvNum] INTEGER DEFAULT 0,[TaxCode] TEXT(8),[InvMsg] LONGTEXT,[Savings] TEXT(25),[PriceColumn] SMALLINT DEFAULT 0 /**COMMENT* Default pricing column */,[TenderSummaryAct] TEXT(50),[CoEmail] TEXT(30),[NewAdd1] TEXT(50),[NewAdd2] TEXT(50),[NewCity] TEXT(20),[NewName] TEXT(50),[NewState] TEXT(2),[NewZip] TEXT(15),[PurchasedFrom] TEXT(50),[Registration] TEXT(30),[Serialno] TEXT(30),[Version] TEXT(30))");			
        // Queued statements run strictly in the order they are added. Each CREATE INDEX therefore
        // comes after its table, and every INSERT after all CREATE TABLE statements; moving a line
        // above its table's CREATE makes that line fail and be reported.
        ArrayList<String> sql = new ArrayList<String>(); 
		// Key is INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases the rowid. An explicit
		// NULL insert takes one more than the current largest key, and a value freed by deleting
		// the top row can be handed out again. BIT and DATETIME are not SQLite types, so those
		// columns get NUMERIC affinity.
		sql.add("CREATE TABLE [apcshead] ([Key] INTEGER PRIMARY KEY DEFAULT 0, [DateEntered] DATETIME, [DateInvoiced] DATETIME, [InvNum] INTEGER DEFAULT 0,"
				+ "[Ztill] TEXT(10),[Znum] INTEGER DEFAULT 0,[TaxCode] TEXT(50),[Tax] FLOAT DEFAULT 0,[CustomerID] INTEGER,"
				+ "[openBy] TEXT(10),[CustomerCode] TEXT(50),[OrderID] TEXT(50),[OrderIdExt] TEXT(20),[remoteDisplay] BIT ,"
				+ "[serverId] TEXT(10),[tableId] TEXT(10),[CarryOut] BIT ,[Request] TEXT(50),[PreAuthId] TEXT(50),"
				+ "[PreAuthCode] TEXT(5),[PreAuthNumber] TEXT(25),[PreAuthExp] TEXT(5),[PreAuthApproval] TEXT(50),"
				+ "[PreAuthHolder] TEXT(50),[PreAuthAmount] FLOAT DEFAULT 0.00,[DiscountItem] TEXT(50),[DiscountPercent] FLOAT DEFAULT 0.00,[GuestCount] SMALLINT DEFAULT 0,[AutoTip] BIT ,"
				+ "[ReceiptEmail] TEXT(250),[OriginalInvoice] INTEGER,[OrderFired] BIT ,[CheckPrinted] BIT )");
		// Six single-column indexes on apcshead follow. Each one speeds lookups on its column but
		// adds work to every insert and update of a header row.
		sql.add("CREATE INDEX [HeadInvNum] ON [apcshead] (InvNum ASC)");
		sql.add("CREATE INDEX [HeadOrderID] ON [apcshead] (OrderID ASC)");
		sql.add("CREATE INDEX [HeadRemoteDisplay] ON [apcshead] (remoteDisplay ASC)");
		sql.add("CREATE INDEX [HeadTaxCode] ON [apcshead] (TaxCode ASC)");
		sql.add("CREATE INDEX [HeadZnum] ON [apcshead] (Znum ASC)");
		sql.add("CREATE INDEX [HeadZtill] ON [apcshead] (Ztill ASC)");
		// No foreign keys are declared anywhere in this schema, so any relation between tables,
		// such as a HeadKey value here, exists only as matching values that callers keep
		// consistent.
		sql.add("CREATE TABLE [apcsitem] ([Key] INTEGER PRIMARY KEY DEFAULT 0,[HeadKey] INTEGER DEFAULT 0,[ItemID] TEXT(50),[Sort] TEXT(5),"
				+ "[Quantity] FLOAT DEFAULT 0,[Price] FLOAT DEFAULT 0,"
				+ " [List] FLOAT DEFAULT 0,[Ext] FLOAT DEFAULT 0,[Txbl] BIT ,[Cost] FLOAT DEFAULT 0,[Status] TEXT(1),[ChgPri] TEXT(10),[OrigPrice] FLOAT DEFAULT 0,"
				+ "[User] TEXT(10),[TaxCode] TEXT(50),[Ztill] TEXT(50),[Znum] INTEGER DEFAULT 0,[IType] TEXT(50),[remoteDisplay] BIT,[vatTax] FLOAT DEFAULT 0.00,"
				+ "[vatTax2] FLOAT DEFAULT 0.00,[vatGross] FLOAT DEFAULT 0.00,[serialNumber] TEXT(50),[CarryOut] BIT ,[DisplayOnly] BIT ,[Category] TEXT(50),"
				+ "[CompReason] INTEGER DEFAULT 0,[CompAmount] FLOAT DEFAULT 0.00,[Manager] TEXT(20),[Hidden] BIT ,[Created] TEXT(50),[MasterLine] INTEGER,"
				+ "[ChangedQuantity] TEXT(50))");
		// [HeadKey] and [ItemID] are index names that match column names. SQLite allows this
		// because columns are not part of the schema namespace that indexes share with tables.
		sql.add("CREATE INDEX [HeadKey] ON [apcsitem] (HeadKey ASC)");
		sql.add("CREATE INDEX [ItemID] ON [apcsitem] (ItemID ASC)");
		
		sql.add("CREATE INDEX [LineRemoteDisplayInd] ON [apcsitem] (remoteDisplay ASC)");
		sql.add("CREATE INDEX [TaxCodeLine] ON [apcsitem] (TaxCode ASC)");
		sql.add("CREATE INDEX [ZnumLine] ON [apcsitem] (Znum ASC)");
		// AUTOINCREMENT records the largest id ever used in sqlite_sequence, so ids are not reused
		// after deletes. The seed rows later insert explicit ids up to 1121, so the first id
		// assigned automatically is 1122.
		sql.add("CREATE TABLE [apcskeys] ([id] Integer PRIMARY KEY AUTOINCREMENT, [Page] TEXT(10), [KeyNum] SMALLINT DEFAULT 0, [Name] TEXT(50), [Type] TEXT(1), [CR] BIT , [Text] TEXT(50), [Color] INTEGER, [Height] INTEGER, [NoRepeat] BIT , [PosX] INTEGER, [PosY] INTEGER, [TextColor] INTEGER, [Width] INTEGER, [imageName] TEXT(50), [keySetName] TEXT(50))");
		sql.add("CREATE INDEX [KeyNum] ON [apcskeys] (KeyNum ASC)");
		sql.add("CREATE INDEX [Page] ON [apcskeys] (Page ASC)");
		sql.add("CREATE TABLE [apcstend] ([Key] INTEGER PIMARY KEY DEFAULT 0, [Tran] INTEGER DEFAULT 0, [Date] DATETIME, [Code] TEXT(2), "
   			        + "[Status] TEXT(1), [Amount] FLOAT DEFAULT 0.0, [ccnum] TEXT(25), [ccexp] TEXT(5), [ccaprval] TEXT(25), [glnum] TEXT, [Ztill] TEXT(10), "
   			        + "[Znum] INTEGER DEFAULT 0, [User] TEXT(10), [CCTransactionID] TEXT(50), [CardHolder] TEXT(50), [CCMessage] TEXT(50), "
   			        + "[SignatureStatus] TEXT(20), [Manager] TEXT(20), [ResponseData] LONGTEXT, [Created] TEXT, [MasterId] INTEGER)");

		// Six single-column indexes on apcstend. If the CREATE TABLE above fails, each of these
		// fails too and is reported separately by the loop.
		sql.add("CREATE INDEX [ccnumTend] ON [apcstend] (ccnum ASC)");
		sql.add("CREATE INDEX [CodeTend] ON [apcstend] (Code ASC)");
		sql.add("CREATE INDEX [glnumTend] ON [apcstend] (glnum ASC)");
		sql.add("CREATE INDEX [KeyTend] ON [apcstend] (Key ASC)");
		sql.add("CREATE INDEX [TranTend] ON [apcstend] (Tran ASC)");
		sql.add("CREATE INDEX [ZnumTend] ON [apcstend] (Znum ASC)");
		
		// Column names with spaces or slashes, such as [G/L Sales Account], must be quoted with
		// brackets or double quotes in every query that touches them. NVARCHAR(25) gets TEXT
		// affinity because its type name contains CHAR.
		sql.add("CREATE TABLE [apinms] ([ID] Integer PRIMARY KEY AUTOINCREMENT, [Item Id] TEXT(50), "
				+ "[ItemName] TEXT, [item description] TEXT(30), [Item Class] INTEGER, [Inactive] TEXT, [description for sales] TEXT, "
				+ "[Sales Price 1] FLOAT, [Sales Price 2] FLOAT, [Sales Price 3] FLOAT, [Sales Price 4] FLOAT, [Sales Price 5] FLOAT, [Unit of Measure] TEXT, [Item Type] TEXT, [G/L Sales Account] TEXT, "
				+ "[G/L Inventory Account] TEXT, [G/L COGS/Salary Acct] TEXT, [Cost] FLOAT, [Item Tax Type] INTEGER, [Location] TEXT, [scale] BIT , [Item Note] TEXT, [NoDiscount] BIT , [VatTaxCode] TEXT(5), "
				+ "[changed] BIT , [TrackAvailable] NVARCHAR(25)  , [Available] FLOAT DEFAULT 0.00, [IsStock] BIT , [ProductCategory] TEXT(50), [ChoiceGroup] TEXT(20), "
				+ "[serialized] BIT , [Imported] BIT , [MasterItem] TEXT(50), [IsGroup] BIT , [IsBundle] BIT , [Updated] DATETIME, "
				+ "[OnHand] FLOAT DEFAULT 0.00, [LoyaltyCost] INTEGER)");
		// A second row whose Item Id is already present fails with a constraint error, while rows
		// with a NULL Item Id never count as duplicates of one another. Comparison uses the
		// default binary collation, so 'abc' and 'ABC' can both be inserted.
		sql.add("CREATE UNIQUE INDEX [InvItem ID] ON [apinms] ([Item Id] ASC)");		
		sql.add("CREATE INDEX [InvItemDescription] ON [apinms] ([item description] ASC)");
		sql.add("CREATE TABLE [aptax] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[Key] INTEGER DEFAULT 0, [TaxAuth] TEXT(50),[Tax] FLOAT DEFAULT 0, "
				+ "[Ztill] TEXT(10), [Znum] INTEGER DEFAULT 0)");		
		// The index named TaxTaxCode covers TaxAuth, not a column called TaxCode. Queries that
		// filter on TaxAuth or Znum are the ones these two indexes serve.
		sql.add("CREATE INDEX [TaxTaxCode] ON [aptax] (TaxAuth ASC)");
		sql.add("CREATE INDEX [TaxZnum] ON [aptax] (Znum ASC)");
		// Seeded below with three rows whose explicit IDs 7, 8 and 9 also set the AUTOINCREMENT
		// counter, so the next till created without an ID gets 10.
		sql.add("CREATE TABLE [aptill] ([ID] Integer PRIMARY KEY AUTOINCREMENT, [till] TEXT(10), [In] BIT , [Z] BIT , [StartCash] FLOAT DEFAULT 0, "
				+ "[Znum] INTEGER DEFAULT 0, [User] TEXT(10), [IsAutoZ] BIT , [AutoZTime] DATETIME, [NosaleCount] INTEGER, [Station] TEXT(50), "
				+ "[Drawer] SMALLINT DEFAULT 0, [OpenSalesOnly] BIT , [GlDepartment] TEXT(20))");
		
		// The till index is not unique. The seeded values '100', '200' and 'Master' happen to be
		// distinct, but repeats would be accepted.
		sql.add("CREATE INDEX [TillCode] ON [aptill] (till ASC)");
		
		sql.add("CREATE INDEX [TillZnum] ON [aptill] (Znum ASC)");
		// Code is declared TEXT(2), and every seeded tender code has two characters, but SQLite
		// would store a longer code unchanged.
		sql.add("CREATE TABLE [aptndcd] ([id] Integer PRIMARY KEY AUTOINCREMENT, [Code] TEXT(2), [Description] TEXT(25),[type] TEXT(1),[glact] TEXT,[Button] TEXT(17),[Active] BIT ,[OpenCd] BIT ,[MaxChange] FLOAT,[CardType] TEXT(20))");	
		sql.add("CREATE INDEX [TendCode] ON [aptndcd] (Code ASC)");
		sql.add("CREATE TABLE [aptxauth] ([key] Integer PRIMARY KEY AUTOINCREMENT,[ID] TEXT(50),[Name] TEXT(50),[Rate] FLOAT DEFAULT 0,[GlAct] TEXT)");
		// Each tax code row names up to five authorities in Auth1 to Auth5 as text. The seed row
		// further down leaves all five NULL.
		sql.add("CREATE TABLE [aptxcode] ([key] Integer PRIMARY KEY AUTOINCREMENT,[Code] TEXT(50),[Description] TEXT(50),[Auth1] TEXT(50),[Auth2] TEXT(50),[Auth3] TEXT(50),[Auth4] TEXT(50),[Auth5] TEXT(50))");
		sql.add("CREATE INDEX [TaxAuthCode] ON [aptxcode] (Code ASC)");
		// group must stay bracketed because GROUP is an SQL keyword. BINARY is not a recognised
		// SQLite type, so those columns get NUMERIC affinity, and blob values stored there are
		// kept as blobs without conversion.
		sql.add("CREATE TABLE [apuser] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[user] TEXT(10),[password] TEXT(20),[group] TEXT(10),[Logout] INTEGER,"
				+ "[till] TEXT(10),[SingleTill] BIT, [ServerId] INTEGER,[IsServer] BIT,[Digest] BINARY,[Salt] BINARY,[Locked] DATETIME,[CodeChanged] DATETIME,"
				+ "[PreviousDigest] BINARY,[PreviousSalt] BINARY,[SecondPreviousDigest] BINARY,[SecondPreviousSalt] BINARY,[ThirdPreviousDigest] BINARY,[ThirdPreviousSalt] BINARY"
				+ ")");
		sql.add("CREATE INDEX [UserGroup] ON [apuser] ([group] ASC)");
		sql.add("CREATE INDEX [UserPassword] ON [apuser] (password ASC)");
		// The seed rows below fill Access and leave Access2 NULL.
		sql.add("CREATE TABLE [apusrgrp] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[GRP] TEXT(10),[Access] INTEGER DEFAULT 0,[Access2] INTEGER)");
		sql.add("CREATE INDEX [UserGroupGROUP] ON [apusrgrp] (GRP ASC)");
		// The sale fields from SaleStart to SaleAmount have TEXT affinity, so numbers written
		// there are stored and compared as strings; for example '10' sorts before '9'.
		sql.add("CREATE TABLE [barcode] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[ItemCode] TEXT(50),[ItemDescription] TEXT(30),[DescriptionForSales] TEXT,[Price] FLOAT,[Quantity] INTEGER,"
				+ "[SaleStart] TEXT(20),[SaleEnd] TEXT(20),[SaleDollars] TEXT(50),[SaleCents] TEXT(20),[SaleQuantity] TEXT(5),[SaleAmount] TEXT(20))");
		// Non-unique index: several barcode rows may share one ItemCode.
		sql.add("CREATE INDEX [BarcodeItemCode] ON [barcode] (ItemCode ASC)");
		sql.add("CREATE TABLE [CCBatch] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[BatchId] TEXT(50),[Date] DATETIME,[Terminal] TEXT(50),[Operator] TEXT(50),[Card] TEXT(50),[Count] INTEGER DEFAULT 0,[Total] FLOAT DEFAULT 0.00)");
		sql.add("CREATE TABLE [CCTransactions] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[CCTransactionId] TEXT(50),[TrackData] TEXT,[AccountNumber] TEXT(50),[Expires] TEXT(5),[Amount] FLOAT DEFAULT 0.00,[Reference] TEXT(50),[PreAuthCode] TEXT(50),[PostAuthCode] TEXT(50),[Gratuity] FLOAT DEFAULT 0.00)");
		// Group, Order and Column are SQL keywords and work as column names only because they are
		// bracketed; every query on this table must quote them the same way.
		sql.add("CREATE TABLE [ChoiceKeys] ([Group] TEXT(20),[Id] Integer PRIMARY KEY AUTOINCREMENT,[Page] INTEGER,[Required] BIT ,[Color] INTEGER,[Order] INTEGER,[TextColor] INTEGER,[Text] TEXT(80),[ButtonText] TEXT(100),[Cr] BIT ,[NoRepeat] BIT ,[ItemCode] TEXT(50),[Row] INTEGER DEFAULT 0,[Column] INTEGER DEFAULT 0,[Wide] INTEGER DEFAULT 0,[High] INTEGER DEFAULT 0,[ImageName] TEXT(50))");
		sql.add("CREATE TABLE [CompReasons] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[Description] TEXT(250))");
		// Gets one seed row, ID 1, further down. That insert lists 50 of the table's columns and
		// leaves out Class and Site, which therefore start as NULL.
		sql.add("CREATE TABLE [Control] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[QuantityLow] FLOAT,[QuantityHigh] FLOAT,[PriceLow] FLOAT,[PriceHigh] FLOAT,[Class] TEXT(30),[NewSerialNo] TEXT(50),[LastVersion] TEXT(50),[BarCodePrefix] TEXT(10),[BarCodeItemStart] INTEGER,[BarCodeItemLength] INTEGER,[BarCodePriceStart] INTEGER,[BarCodePriceLength] INTEGER,[BarCodePriceDivisor] INTEGER,[BarCodeWeightStart] INTEGER,[BarCodeWeightLength] INTEGER,[BarCodeWeightDivisor] INTEGER,[InterfaceType] TEXT(1),[PrintSKU] BIT ,[tips] BIT ,[OESubscriptionServer] TEXT,[OERequestServer] TEXT,[Site] TEXT(50),[OEEncType] TEXT(50),[OEAppLogin] TEXT(50),[OEAppData] TEXT(50),[useVAT] BIT ,[OETicket] TEXT(50),[lineKeyFactor] INTEGER DEFAULT 0,[printCustomerCompanyName] BIT ,[printCustomerName] BIT ,[printCustomerContact] BIT ,[printCustomerAddress] BIT ,[printCustomerPhone] BIT ,[country] TEXT(10),[buttonStyleImage] BIT ,[LastBackupDate] DATETIME,[LastBackupPath] TEXT,[NextBackupDays] SMALLINT DEFAULT 0,[ItemsVersion] INTEGER DEFAULT 0,[CarryOutTaxCode] TEXT(5),[CCReceiptAmount] FLOAT DEFAULT 0.00,[SendTips] BIT ,[IncludeTips] SMALLINT DEFAULT 0,[Reprice] BIT ,[ArchiveTime] TEXT(30),[EmailReceipts] BIT ,[EmailSMTPPort] TEXT(30),[EmailSMTPServer] TEXT(230),[EmailAccount] TEXT(230),[EmailPassword] TEXT(30),[EmailSubject] TEXT)");
		sql.add("CREATE TABLE [CustomerDiscounts] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[CustomerCode] TEXT(50),[Item] TEXT(50))");
		// UNIQUE(CustomerCode COLLATE NOCASE) rejects a second code that differs only in ASCII
		// letter case: inserting 'abc' after 'ABC' fails with a constraint error.
		sql.add("CREATE TABLE [customers] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[CustomerCode] TEXT(50),[CompanyName] TEXT(50),[First] TEXT(50),[Middle] TEXT(5),[Last] TEXT(50),[Contact] TEXT(50),"
				+ "[Phone] TEXT(50),[Fax] TEXT(50),[AltPhone] TEXT(50),[BillTo1] TEXT(50),[BillTo2] TEXT(50),[BillTo3] TEXT(50),[BillTo4] TEXT(50),[BillTo5] TEXT(50),[Terms] TEXT(30),"
				+ "[LastChanged] DATETIME,[Uploaded] BIT ,[PriceLevel] SMALLINT,[CreditLimit] FLOAT,[ResaleNo] TEXT(50),[Taxable] BIT ,[CustFld1] TEXT(50),[CustFld2] TEXT(50),[CustFld3] TEXT(50),"
				+ "[CustFld4] TEXT(50),[CustFld5] TEXT(50),[CustFld6] TEXT(50),[CustFld7] TEXT(50),[CustFld8] TEXT(50),[CustFld9] TEXT(50),[CustFld10] TEXT(50),[CustFld11] TEXT(50),[CustFld12] TEXT(50),"
				+ "[CustFld13] TEXT(50),[CustFld14] TEXT(50),[CustFld15] TEXT(50),[Notes] LONGTEXT,[Type] TEXT(31),[Email] TEXT(100),[notNew] BIT ,[TaxCode] TEXT(50),[Balance] FLOAT DEFAULT 0.00,"
				+ "[City] TEXT(50),[State] TEXT(50),[Country] TEXT(50),[PostCode] TEXT(20), UNIQUE([CustomerCode] COLLATE NOCASE)"
				+ ")");
		// This extra index uses the default binary collation, so it serves case-sensitive lookups.
		// The UNIQUE constraint above already builds its own NOCASE index on the same column.
		sql.add("CREATE INDEX [CustomerCode] ON [customers] (CustomerCode ASC)");		
		sql.add("CREATE TABLE [FollowOnItems] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[code] TEXT(50),[quantity] FLOAT DEFAULT 0.00,[Item] TEXT(50),[isItem] BIT ,[ask] BIT )");
		sql.add("CREATE TABLE [FoodStampTypes] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[ItemType] TEXT(50))");
		sql.add("CREATE TABLE [ItemCategories] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[Type] TEXT(50),[Category] TEXT(50))");
		sql.add("CREATE TABLE [ItemChoices] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[ItemKey] INTEGER,[Text] TEXT,[ItemCode] TEXT(50))");
		// The GroupMasterItem index below covers lookups by MasterItem only; searches by
		// DetailItem scan the table.
		sql.add("CREATE TABLE [ItemGroups] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[MasterItem] TEXT(50),[DetailItem] TEXT(50),[Quantity] FLOAT,[Print] BIT ,[Price] FLOAT)");
		sql.add("CREATE INDEX [GroupMasterItem] ON [ItemGroups] (MasterItem ASC)");
		// LineId is INTEGER PRIMARY KEY without AUTOINCREMENT. Callers usually supply it, and
		// inserting an existing LineId fails as a primary-key conflict.
		sql.add("CREATE TABLE [ItemsChangedDescription] ([LineId] INTEGER PRIMARY KEY,[Description] TEXT(30))");
		sql.add("CREATE TABLE [LoyaltyCustomer] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[CustomerCode] TEXT(50),[PurchasedQuantity] FLOAT DEFAULT 0.00,[PurchasedTotal] FLOAT DEFAULT 0.00,[LastReward] TEXT)");
		// Name is a TEXT primary key and not a rowid alias. A duplicate name fails, but SQLite
		// still accepts a NULL Name on a non-INTEGER primary key in an ordinary table like this
		// one.
		sql.add("CREATE TABLE [LoyaltyPointsProgram] ([Name] TEXT PRIMARY KEY,[StartDate] DATETIME,[EndDate] DATETIME,[FromTime] INTEGER,[ThruTime] INTEGER,[Sunday] BIT ,[Monday] BIT ,[Tuesday] BIT ,[Wednesday] BIT ,[Thursday] BIT ,[Friday] BIT ,[Saturday] BIT ,[ItemCode] TEXT,[ItemType] TEXT,[Points] FLOAT,[OnQuantity] BIT )");
		sql.add("CREATE TABLE [LoyaltyProgram] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[BuyQuantity] FLOAT DEFAULT 0.00,[BuyTotal] FLOAT DEFAULT 0.00,[BuyTypes] LONGTEXT,[RewardTypes] LONGTEXT)");
		// ItemId is a TEXT primary key, so each item id can appear at most once, and a repeat
		// insert fails.
		sql.add("CREATE TABLE [NoPartialQuantityItems] ([ItemId] TEXT PRIMARY KEY,[ItemType] TEXT)");
		sql.add("CREATE TABLE [OperatorMessages] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[code] TEXT(50),[message] TEXT)");
		// Start and End are bracketed because END is an SQL keyword. Here they are integers,
		// whereas SalePrice below declares columns with the same names as DATETIME.
		sql.add("CREATE TABLE [PriceLevelTimes] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[PriceLevel] INTEGER DEFAULT 0,[Sunday] BIT ,[Monday] BIT ,[Tuesday] BIT ,[Wednesday] BIT ,[Thursday] BIT ,[Friday] BIT ,[Saturday] BIT ,[Start] INTEGER DEFAULT 0,[End] INTEGER DEFAULT 0)");
		sql.add("CREATE TABLE [Processors] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[Name] TEXT(200),[Code] TEXT(20))");
		sql.add("CREATE TABLE [ProductCategories] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[ProductCategoryID] TEXT(50),[SalesAccount] TEXT(50),[FoodStamp] BIT )");
		sql.add("CREATE TABLE [Reopen] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[OriginalTransaction] INTEGER DEFAULT 0,[NewTransaction] INTEGER DEFAULT 0,[User] TEXT(20),[Date] DATETIME)");
		sql.add("CREATE TABLE [Resets] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[Till] TEXT(50),[Sequence] INTEGER DEFAULT 0,[Station] TEXT(50),[StartTime] DATETIME,[EndTime] DATETIME,[Cash] FLOAT DEFAULT 0.00,[StartCash] FLOAT DEFAULT 0.00,[MasterSequence] INTEGER DEFAULT 0)");
		sql.add("CREATE TABLE [SalePrice] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[Group] TEXT(50),[Item] TEXT(50),[Start] DATETIME,[End] DATETIME,[Discount] FLOAT,[Quantity] FLOAT,[ForPrice] FLOAT,[FromTime] INTEGER,[ThruTime] INTEGER,[Sunday] BIT ,[Monday] BIT ,[Tuesday] BIT ,[Wednesday] BIT ,[Thursday] BIT ,[Friday] BIT ,[Saturday] BIT ,[QuantityLevel] FLOAT,[QuantityPrice] FLOAT,[InitialQuantity] INTEGER,[NextDiscountPct] FLOAT,[NextDiscountPrice] FLOAT)");
		sql.add("CREATE TABLE [Stations] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[Name] TEXT(50),[Path] TEXT,[DatabaseVersion] TEXT(30))");
		// SMALLINT contains INT, so X, Y and Turn get INTEGER affinity and are stored as plain
		// integers with no 16-bit limit.
		sql.add("CREATE TABLE [Tables] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[Name] TEXT(50),[Room] TEXT(50),[Type] TEXT(20),[Turn] SMALLINT DEFAULT 0,[X] SMALLINT DEFAULT 0,[Y] SMALLINT DEFAULT 0)");
		sql.add("CREATE TABLE [Terms] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[DiscountDays] INTEGER DEFAULT 0,[DiscountPercent] FLOAT DEFAULT 0.00,[Terms] TEXT(30),[DaysUntilDue] INTEGER)");
		// TenderKey is supplied by callers, not generated. At most one signature row exists per
		// key, and a second insert with the same key fails.
		sql.add("CREATE TABLE [TxnSignatures] ([TenderKey] INTEGER PRIMARY KEY,[SignatureXml] LONGTEXT)");		
		sql.add("CREATE TABLE [UnitOfMeasure] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[ItemCode] TEXT(50),[StockItem] TEXT(200),[Quantity] FLOAT DEFAULT 0.00)");
		sql.add("CREATE TABLE [VatCode] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[Code] TEXT(5),[Description] TEXT(50),[Rate] FLOAT DEFAULT 0.00,[Rate2] FLOAT DEFAULT 0.00,[isPiggyback] BIT )");
	    // Seed rows start here and depend on the CREATE TABLE statements above having succeeded.
	    // An insert into a table whose creation failed is reported and skipped like any other
	    // failure. Explicit Id 1 also sets this table's AUTOINCREMENT counter, so the next row
	    // gets Id 2.
	    sql.add("INSERT INTO Tables (\"Id\", \"Name\", \"Room\", \"Type\", \"Turn\", \"X\", \"Y\") values (1, 'MAIN-1', 'MAIN', 'Bar-1', 0, 385, 172)");
        // Each value lines up with the column in the same position of the list, so adding a column
        // means editing both lists at matching positions. Here QuantityLow and PriceLow get -9999,
        // QuantityHigh and PriceHigh get 9999, country is 'US', ArchiveTime is 'NONE', and most
        // flags are 0.
        sql.add("INSERT INTO Control (\"ID\", \"QuantityLow\", \"QuantityHigh\", \"PriceLow\", \"PriceHigh\", \"NewSerialNo\", \"LastVersion\", \"BarCodePrefix\", \"BarCodeItemStart\", \"BarCodeItemLength\", \"BarCodePriceStart\", \"BarCodePriceLength\", \"BarCodePriceDivisor\", \"BarCodeWeightStart\", \"BarCodeWeightLength\", \"BarCodeWeightDivisor\", \"InterfaceType\", \"PrintSKU\", \"tips\", \"OESubscriptionServer\", \"OERequestServer\", \"OEEncType\", \"OEAppLogin\", \"OEAppData\", \"useVAT\", \"OETicket\", \"lineKeyFactor\", \"printCustomerCompanyName\", \"printCustomerName\", \"printCustomerContact\", \"printCustomerAddress\", \"printCustomerPhone\", \"country\", \"buttonStyleImage\", \"LastBackupDate\", \"LastBackupPath\", \"NextBackupDays\", \"ItemsVersion\", \"CarryOutTaxCode\", \"CCReceiptAmount\", \"SendTips\", \"IncludeTips\", \"Reprice\", \"ArchiveTime\", \"EmailReceipts\", \"EmailSMTPPort\", \"EmailSMTPServer\", \"EmailAccount\", \"EmailPassword\", \"EmailSubject\") VALUES (1, -9999, 9999, -9999, 9999, NULL, '13.011', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'A', 0, 0, NULL, NULL, NULL, NULL, NULL, 0, NULL, 1000, 0, 0, 0, 0, 0, 'US', 0, NULL, NULL, NULL, 0, NULL, 0, 0, 0, 0, 'NONE', 0, NULL, NULL, NULL, NULL, NULL)");
        // ACCESS and ACCESS2 match the Access and Access2 columns because SQLite identifiers are
        // case-insensitive. IDs 1, 2 and 4 are used, so the counter ends at 4 and the next group
        // added without an ID gets 5.
        sql.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (1, 'MANAGER', 1073576767, NULL)");
        sql.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (2, 'ADMIN', 1073610623, NULL)");
        sql.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (4, 'KIOSK', 65541, NULL)");
        // The group value of each seeded user equals a GRP value seeded above, and the second
        // user's till equals a till seeded below; nothing in the schema enforces either match.
        // Locked and CodeChanged are not listed, so they start NULL. IDs 6 and 7 leave the next
        // automatic ID at 8.
        sql.add("INSERT INTO apuser (\"ID\", \"user\", \"password\", \"group\", \"Logout\", \"till\", \"SingleTill\", \"ServerId\", \"IsServer\", \"Digest\", \"Salt\", \"PreviousDigest\", \"PreviousSalt\", \"SecondPreviousDigest\", \"SecondPreviousSalt\", \"ThirdPreviousDigest\", \"ThirdPreviousSalt\") VALUES (6, 'ADMIN', 'ApAdmin', 'ADMIN', 0, '', 0, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)");
        sql.add("INSERT INTO apuser (\"ID\", \"user\", \"password\", \"group\", \"Logout\", \"till\", \"SingleTill\", \"ServerId\", \"IsServer\", \"Digest\", \"Salt\", \"PreviousDigest\", \"PreviousSalt\", \"SecondPreviousDigest\", \"SecondPreviousSalt\", \"ThirdPreviousDigest\", \"ThirdPreviousSalt\") VALUES (7, 'NayaxUser', '1000', 'KIOSK', 0, '100', 0, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)");
        // This Code equals the TaxCode written in the apcscent seed row further down. Both are
        // plain text, with nothing in the schema linking them.
        sql.add("INSERT INTO aptxcode (\"key\", \"Code\", \"Description\", \"Auth1\", \"Auth2\", \"Auth3\", \"Auth4\", \"Auth5\") VALUES (1, 'POS TAX', NULL, NULL, NULL, NULL, NULL, NULL)");
        // Tender rows use scattered explicit ids: 1, 25 to 28, and 59 to 61. The largest, 61,
        // becomes the AUTOINCREMENT counter, so the next tender code added without an id gets 62.
        sql.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (1, 'CS', 'Cash', 'P', 'Undeposited Funds', 'Cash', 1, 1, 99.99, NULL)");
        sql.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (25, 'CK', 'Check', '$', 'Undeposited Funds', 'Check', 1, 1, 0.01, NULL)");
        sql.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (26, 'MC', 'Master Card', 'D', 'Undeposited Funds', 'Master Card', 1, 1, 0.01, 'Master Card')");
        sql.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (27, 'VI', 'Visa', 'D', 'Undeposited Funds', 'Visa', 1, 1, 0.01, 'Visa')");
        sql.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (28, 'AE', 'American Express', 'D', 'Undeposited Funds', 'American E&xpress', 1, 1, 0.01, 'American Express')");
        sql.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (59, 'DI', 'Discover', 'D', 'Undeposited Funds', 'Discover', 1, 1, 0.01, 'Discover')");
        sql.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (60, 'AR', 'Customer Account', 'A', 'Accounts Receivable', 'Customer Account', 1, 1, 0, '')");
        // This '01' row is the only seeded tender with OpenCd 0; every other row sets it to 1.
        sql.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (61, '01', 'Pay on Account', 'Y', 'Accounts Receivable', 'Pay on Account', 1, 0, 99999999, '')");
        // Tills '100' and '200' differ only in their till text and ID. Both have Drawer 1 and a
        // NULL User.
        sql.add("INSERT INTO aptill (\"ID\", \"till\", \"In\", \"Z\", \"StartCash\", \"Znum\", \"User\", \"IsAutoZ\", \"AutoZTime\", \"NosaleCount\", \"Station\", \"Drawer\", \"OpenSalesOnly\", \"GlDepartment\") VALUES (7, '100', 0, 0, 0, 0, NULL, 0, NULL, NULL, NULL, 1, 0, NULL)");
        sql.add("INSERT INTO aptill (\"ID\", \"till\", \"In\", \"Z\", \"StartCash\", \"Znum\", \"User\", \"IsAutoZ\", \"AutoZTime\", \"NosaleCount\", \"Station\", \"Drawer\", \"OpenSalesOnly\", \"GlDepartment\") VALUES (8, '200', 0, 0, 0, 0, NULL, 0, NULL, NULL, NULL, 1, 0, NULL)");
        // The 'Master' till has a single space as User where the other two have NULL, and a NULL
        // Drawer where they have 1. A test such as User IS NULL or Drawer = 1 therefore matches
        // the other two tills but not this one.
        sql.add("INSERT INTO aptill (\"ID\", \"till\", \"In\", \"Z\", \"StartCash\", \"Znum\", \"User\", \"IsAutoZ\", \"AutoZTime\", \"NosaleCount\", \"Station\", \"Drawer\", \"OpenSalesOnly\", \"GlDepartment\") VALUES (9, 'Master', 0, 0, 0, 0, ' ', 0, NULL, NULL, NULL, NULL, 0, NULL)");
        // Single row with ID 1. Trans, InvNum and PriceColumn all start at 1, and Version is not
        // listed, so it starts NULL.
        sql.add("INSERT INTO apcscent (\"ID\", \"CoName\", \"CoAdd1\", \"CoAdd2\", \"CoCity\", \"CoState\", \"CoZip\", \"CoPhone\", \"CoFax\", \"Trans\", \"InvNum\", \"TaxCode\", \"InvMsg\", \"Savings\", \"PriceColumn\", \"TenderSummaryAct\", \"CoEmail\", \"NewAdd1\", \"NewAdd2\", \"NewCity\", \"NewName\", \"NewState\", \"NewZip\", \"PurchasedFrom\", \"Registration\", \"Serialno\") VALUES (1, 'AccuPOS Point of Sale', 'The best choice in high speed POS', 'Call your dealer to register', '', '', '', NULL, NULL, 1, 1, 'POS TAX', '', NULL, 1, 'Tender Summary', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, '2614400020000')");
        // The seven TOP rows are type 'P' keys. Their Text values, MAIN and PAGE1 to PAGE6, equal
        // the Page values of the type 'I' rows that follow, and nearly every page row shares the
        // imageName of the TOP key with the matching Text; for example, key 179 and the PAGE2 rows
        // both use 'ZButton15_'. MAINPAGE has Height 2 at PosX 1, and the six page keys have Width
        // 2 at PosX 2, 4 and 6 on PosY 1 and 2.
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (64, 'TOP', 1, 'MAINPAGE', 'P', 1, 'MAIN', 0, 2, 0, 1, 1, 0, 1, 'Aqua_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (83, 'TOP', 6, 'PAGE 3', 'P', 1, 'PAGE3', 0, 1, 0, 6, 1, 0, 2, 'Grass_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (178, 'TOP', 2, 'PAGE 1', 'P', 1, 'PAGE1', 0, 1, 0, 2, 1, 0, 2, 'Steel_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (179, 'TOP', 4, 'PAGE 2', 'P', 1, 'PAGE2', 0, 1, 0, 4, 1, 0, 2, 'ZButton15_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (183, 'TOP', 9, 'PAGE 4', 'P', 1, 'PAGE4', 0, 1, 0, 2, 2, 0, 2, 'ZButton16_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (184, 'TOP', 11, 'PAGE 5', 'P', 1, 'PAGE5', 0, 1, 0, 4, 2, 0, 2, 'Green_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (185, 'TOP', 13, 'PAGE 6', 'P', 1, 'PAGE6', 0, 1, 0, 6, 2, 0, 2, 'ZButton18_', '')");
        // Each page gets seven blank type 'I' keys with KeyNum 57 to 63, PosX 1 to 7 and PosY 9.
        // The ids run in blocks 63 apart: id = 737 + 63 × page index + (KeyNum − 57), counting
        // MAIN as 0. For PAGE2 with KeyNum 60 that gives 737 + 126 + 3 = 866.
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (737, 'MAIN', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'Aqua_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (738, 'MAIN', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'Aqua_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (739, 'MAIN', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'Aqua_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (740, 'MAIN', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'Aqua_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (741, 'MAIN', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'Aqua_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (742, 'MAIN', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'Aqua_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (743, 'MAIN', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'Aqua_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (800, 'PAGE1', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'Steel_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (801, 'PAGE1', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'Steel_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (802, 'PAGE1', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'Steel_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (803, 'PAGE1', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'Steel_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (804, 'PAGE1', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'Steel_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (805, 'PAGE1', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'Steel_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (806, 'PAGE1', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, '', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (863, 'PAGE2', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'ZButton15_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (864, 'PAGE2', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'ZButton15_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (865, 'PAGE2', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'ZButton15_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (866, 'PAGE2', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'ZButton15_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (867, 'PAGE2', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'ZButton15_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (868, 'PAGE2', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'ZButton15_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (869, 'PAGE2', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'ZButton15_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (926, 'PAGE3', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'Grass_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (927, 'PAGE3', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'Grass_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (928, 'PAGE3', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'Grass_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (929, 'PAGE3', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'Grass_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (930, 'PAGE3', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'Grass_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (931, 'PAGE3', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'Grass_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (932, 'PAGE3', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'Grass_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (989, 'PAGE4', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'ZButton16_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (990, 'PAGE4', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'ZButton16_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (991, 'PAGE4', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'ZButton16_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (992, 'PAGE4', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'ZButton16_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (993, 'PAGE4', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'ZButton16_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (994, 'PAGE4', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'ZButton16_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (995, 'PAGE4', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'ZButton16_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1052, 'PAGE5', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'Green_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1053, 'PAGE5', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'Green_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1054, 'PAGE5', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'Green_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1055, 'PAGE5', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'Green_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1056, 'PAGE5', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'Green_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1057, 'PAGE5', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'Green_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1058, 'PAGE5', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'Green_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1115, 'PAGE6', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'ZButton18_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1116, 'PAGE6', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'ZButton18_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1117, 'PAGE6', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'ZButton18_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1118, 'PAGE6', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'ZButton18_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1119, 'PAGE6', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'ZButton18_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1120, 'PAGE6', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'ZButton18_', '')");
        sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1121, 'PAGE6', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'ZButton18_', '')");
		
		// The size is read once, after the last statement is added; the loop never adds to the
		// list.
		int sz = sql.size();
        // Each statement runs on its own, so one failure does not stop the rest.
        for ( int i = 0; i < sz; i++ ) {
            String s = sql.get(i);
            try 
            {
      	        // execSQL runs one statement and returns nothing. It throws
      	        // android.database.SQLException, or its subclass SQLiteException, when SQLite
      	        // rejects the statement, for example a CREATE TABLE for a name that already
      	        // exists.
      	        db.execSQL( s );
            } 
            catch( SQLException e ) 
            {                    
      	        // The error goes to the owner's core object, and nothing is retried or undone
      	        // here. A null parent turns this line into a NullPointerException, which escapes
      	        // onCreate and rolls back the whole creation transaction.
      	        this.parent.core.raiseException( e );
            }
        }      
        // Printed once every queued statement has been attempted, whether or not any failed; it
        // gives no count of failures.
        System.out.println("done");
	}

	/**
	 * With the constructor's version fixed at 1, a file already at version 1 never reaches this
	 * method. It runs only after that number is raised and an older file is opened.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.getVersion();
	}
}
