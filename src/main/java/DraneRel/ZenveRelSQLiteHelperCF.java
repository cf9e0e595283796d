/*
 * Creates the complete local SQLite schema of a point-of-sale store and fills it with default rows
 * the first time the database file is opened. The class is handed to Android's SQLiteOpenHelper
 * with a fixed name and schema version 1. The framework calls onCreate when the file has no schema
 * yet, and onUpgrade when the stored version is lower than the one given. onCreate runs three
 * statements directly, then queues the rest (tables, indexes and inserts) in a list and executes
 * them in order, passing each failure to the owner set through setParent. setParent must therefore
 * be called before the first open that creates the file, because failures in the queued steps go
 * through that reference.
 */
package DraneRel;

import MilaRa.ZenveRelSQLiteHelperBase;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Implements the shared helper interface so the owning data class can attach itself through
 * setParent. The open and create lifecycle comes from SQLiteOpenHelper, which opens the file
 * lazily on the first getWritableDatabase or getReadableDatabase call, not in the constructor.
 */
public class ZenveRelSQLiteHelperCF extends SQLiteOpenHelper implements ZenveRelSQLiteHelperBase
{
	/**
	 * Takes only a Context. The database name, cursor factory and version are fixed in the super
	 * call, so every instance opens the same file.
	 */
	public ZenveRelSQLiteHelperCF(Context context)
	{
		// A new file has version 0, so the first open runs onCreate and then stores 1; later opens
		// of the same file find 1 and run neither callback. Null selects the default cursor
		// factory. Raising this number without changing onUpgrade leaves existing files with their
		// old tables.
		super(context, "AccuPOS", null, 1);
	}
	/**
	 * Owning data object. It stays null until setParent is called, and onCreate dereferences it
	 * only when a queued step throws, so a failed step before setParent ends in a
	 * NullPointerException instead of a reported error.
	 */
	POSDataSQLite parent = null;
	/**
	 * Stores the owner that receives creation errors; it has to be called after construction and
	 * before anything opens the database.
	 */
	@Override
	public void setParent(POSDataSQLite actor)
	{
		// Replaces any earlier owner, so only the latest one receives errors from onCreate.
		this.parent = actor;
	}

	/**
	 * SQLiteOpenHelper calls this inside a transaction it opened, and only when the file has no
	 * schema yet. If the method throws, the transaction is rolled back and the version stays 0, so
	 * the next open runs onCreate again. If it returns, everything done here is committed together
	 * with version 1.
	 */
	@Override
	public void onCreate(SQLiteDatabase database)
	{
		// These statements run outside the try loop below. An SQLException here leaves onCreate
		// and rolls back the whole creation, whereas a failing step from the list is only reported
		// and the rest continue. Bracketed names are SQLite identifier quoting. SQLite does not
		// enforce the number in TEXT(50) and similar types, so longer strings are stored in full.
		database.execSQL("CREATE TABLE [ApAltTax] ([Authority] TEXT(50), [ID] Integer PRIMARY KEY AUTOINCREMENT, [ItemType] TEXT(50), [Rate] FLOAT )");
		database.execSQL("CREATE TABLE [apccproc] ([ID] Integer PRIMARY KEY AUTOINCREMENT, [MerchantNumber] TEXT(50), [Processor] TEXT(10), [Type] TEXT(10))");
		// Must come after the apccproc table exists, because an index on a missing table fails;
		// here that failure would abort the whole creation.
		database.execSQL("CREATE INDEX [ProcType] ON [apccproc] (Type ASC)");
		database.execSQL("CREATE TABLE [apcscent] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[CoName] TEXT(50),[CoAdd1] TEXT(50),[CoAdd2] TEXT(50),[CoCity] TEXT(20),[CoState] TEXT(2),[CoZip] TEXT(15),[CoPhone] TEXT(25),[CoFax] TEXT(20),[Trans] INTEGER DEFAULT 0,[InvNum] INTEGER DEFAULT 0,[TaxCode] TEXT(8),[InvMsg] LONGTEXT,[Savings] TEXT(25),[PriceColumn] SMALLINT DEFAULT 0 /**COMMENT* Default pricing column */,[TenderSummaryAct] TEXT(50),[CoEmail] TEXT(30),[NewAdd1] TEXT(50),[NewAdd2] TEXT(50),[NewCity] TEXT(20),[NewName] TEXT(50),[NewState] TEXT(2),[NewZip] TEXT(15),[PurchasedFrom] TEXT(50),[Registration] TEXT(30),[Serialno] TEXT(30),[Version] TEXT(30))");
		
		// Holds the remaining statements in execution order. The order matters because every index
		// follows its table and every INSERT follows the table it fills. Each entry is a single
		// statement, since execSQL runs one statement per call.
		ArrayList<String> script = new ArrayList<String>();
		// [Key] INTEGER PRIMARY KEY makes the column an alias of the SQLite rowid, so keys are
		// 64-bit integers and lookups by Key need no separate index. BIT is not a SQLite type name
		// and falls to NUMERIC affinity, so 0 and 1 are stored as integers; DATETIME likewise gets
		// NUMERIC affinity.
		script.add("CREATE TABLE [apcshead] ([Key] INTEGER PRIMARY KEY DEFAULT 0, [DateEntered] DATETIME, [DateInvoiced] DATETIME, [InvNum] INTEGER DEFAULT 0,[Ztill] TEXT(10),[Znum] INTEGER DEFAULT 0,[TaxCode] TEXT(50),[Tax] FLOAT DEFAULT 0,[CustomerID] INTEGER,[openBy] TEXT(10),[CustomerCode] TEXT(50),[OrderID] TEXT(50),[OrderIdExt] TEXT(20),[remoteDisplay] BIT  ,[serverId] TEXT(10),[tableId] TEXT(10),[CarryOut] BIT  ,[Request] TEXT(50),[PreAuthId] TEXT(50),[PreAuthCode] TEXT(5),[PreAuthNumber] TEXT(25),[PreAuthExp] TEXT(5),[PreAuthApproval] TEXT(50),[PreAuthHolder] TEXT(50),[PreAuthAmount] FLOAT DEFAULT 0.00,[DiscountItem] TEXT(50),[DiscountPercent] FLOAT DEFAULT 0.00,[GuestCount] SMALLINT DEFAULT 0,[AutoTip] BIT  ,[ReceiptEmail] TEXT(250),[OriginalInvoice] INTEGER,[OrderFired] BIT  ,[CheckPrinted] BIT  )");
		// Index names share one namespace for the whole database. A new index must not reuse a
		// name already taken in this list, such as HeadKey, ItemID, KeyNum or Page; a clash fails
		// that one step and is only reported through the parent.
		script.add("CREATE INDEX [HeadInvNum] ON [apcshead] (InvNum ASC)");
		script.add("CREATE INDEX [HeadOrderID] ON [apcshead] (OrderID ASC)");
		script.add("CREATE INDEX [HeadRemoteDisplay] ON [apcshead] (remoteDisplay ASC)");
		script.add("CREATE INDEX [HeadTaxCode] ON [apcshead] (TaxCode ASC)");
		script.add("CREATE INDEX [HeadZnum] ON [apcshead] (Znum ASC)");
		script.add("CREATE INDEX [HeadZtill] ON [apcshead] (Ztill ASC)");
		// Line rows point back to a header through HeadKey, which holds the Key of an apcshead
		// row. No foreign key is declared, so the link holds only as far as the code that writes
		// the rows keeps it.
		script.add("CREATE TABLE [apcsitem] ([Key] INTEGER PRIMARY KEY DEFAULT 0,[HeadKey] INTEGER DEFAULT 0,[ItemID] TEXT(50),[Sort] TEXT(5),[Quantity] FLOAT DEFAULT 0,[Price] FLOAT DEFAULT 0, [List] FLOAT DEFAULT 0,[Ext] FLOAT DEFAULT 0,[Txbl] BIT  ,[Cost] FLOAT DEFAULT 0,[Status] TEXT(1),[ChgPri] TEXT(10),[OrigPrice] FLOAT DEFAULT 0,[User] TEXT(10),[TaxCode] TEXT(50),[Ztill] TEXT(50),[Znum] INTEGER DEFAULT 0,[IType] TEXT(50),[remoteDisplay] BIT,[vatTax] FLOAT DEFAULT 0.00,[vatTax2] FLOAT DEFAULT 0.00,[vatGross] FLOAT DEFAULT 0.00,[serialNumber] TEXT(50),[CarryOut] BIT  ,[DisplayOnly] BIT  ,[Category] TEXT(50),[CompReason] INTEGER DEFAULT 0,[CompAmount] FLOAT DEFAULT 0.00,[Manager] TEXT(20),[Hidden] BIT  ,[Created] TEXT(50),[MasterLine] INTEGER,[ChangedQuantity] TEXT(50))");
		// Index on HeadKey, so fetching the lines for one header key does not need to scan the
		// whole table.
		script.add("CREATE INDEX [HeadKey] ON [apcsitem] (HeadKey ASC)");
		script.add("CREATE INDEX [ItemID] ON [apcsitem] (ItemID ASC)");
		script.add("CREATE INDEX [LineRemoteDisplayInd] ON [apcsitem] (remoteDisplay ASC)");
		script.add("CREATE INDEX [TaxCodeLine] ON [apcsitem] (TaxCode ASC)");
		script.add("CREATE INDEX [ZnumLine] ON [apcsitem] (Znum ASC)");
		// Keyboard layout rows. The seeded rows below set Page, KeyNum, PosX, PosY, Width and
		// Height for each key.
		script.add("CREATE TABLE [apcskeys] ([id] Integer PRIMARY KEY AUTOINCREMENT, [Page] TEXT(10), [KeyNum] SMALLINT DEFAULT 0, [Name] TEXT(50), [Type] TEXT(1), [CR] BIT  , [Text] TEXT(50), [Color] INTEGER, [Height] INTEGER, [NoRepeat] BIT  , [PosX] INTEGER, [PosY] INTEGER, [TextColor] INTEGER, [Width] INTEGER, [imageName] TEXT(50), [keySetName] TEXT(50))");
		script.add("CREATE INDEX [KeyNum] ON [apcskeys] (KeyNum ASC)");
		script.add("CREATE INDEX [Page] ON [apcskeys] (Page ASC)");
		script.add("CREATE TABLE [apcstend] ([Key] INTEGER PIMARY KEY DEFAULT 0, [Tran] INTEGER DEFAULT 0, [Date] DATETIME, [Code] TEXT(2), [Status] TEXT(1), [Amount] FLOAT DEFAULT 0.0, [ccnum] TEXT(25), [ccexp] TEXT(5), [ccaprval] TEXT(25), [glnum] TEXT, [Ztill] TEXT(10), [Znum] INTEGER DEFAULT 0, [User] TEXT(10), [CCTransactionID] TEXT(50), [CardHolder] TEXT(50), [CCMessage] TEXT(50), [SignatureStatus] TEXT(20), [Manager] TEXT(20), [ResponseData] LONGTEXT, [Created] TEXT, [MasterId] INTEGER)");
		script.add("CREATE INDEX [ccnumTend] ON [apcstend] (ccnum ASC)");
		script.add("CREATE INDEX [CodeTend] ON [apcstend] (Code ASC)");
		script.add("CREATE INDEX [glnumTend] ON [apcstend] (glnum ASC)");
		script.add("CREATE INDEX [KeyTend] ON [apcstend] (Key ASC)");
		script.add("CREATE INDEX [TranTend] ON [apcstend] (Tran ASC)");
		script.add("CREATE INDEX [ZnumTend] ON [apcstend] (Znum ASC)");
		// Column names with spaces or slashes, such as [Item Id] or [G/L Sales Account], must be
		// bracket- or double-quoted in every query that uses them. NVARCHAR(25) gets TEXT affinity
		// because its name contains CHAR.
		script.add("CREATE TABLE [apinms] ([ID] Integer PRIMARY KEY AUTOINCREMENT, [Item Id] TEXT(50), [ItemName] TEXT, [item description] TEXT(30), [Item Class] INTEGER, [Inactive] TEXT, [description for sales] TEXT, [Sales Price 1] FLOAT, [Sales Price 2] FLOAT, [Sales Price 3] FLOAT, [Sales Price 4] FLOAT, [Sales Price 5] FLOAT, [Unit of Measure] TEXT, [Item Type] TEXT, [G/L Sales Account] TEXT, [G/L Inventory Account] TEXT, [G/L COGS/Salary Acct] TEXT, [Cost] FLOAT, [Item Tax Type] INTEGER, [Location] TEXT, [scale] BIT  , [Item Note] TEXT, [NoDiscount] BIT  , [VatTaxCode] TEXT(5), [changed] BIT  , [TrackAvailable] NVARCHAR(25)  , [Available] FLOAT DEFAULT 0.00, [IsStock] BIT  , [ProductCategory] TEXT(50), [ChoiceGroup] TEXT(20), [serialized] BIT  , [Imported] BIT  , [MasterItem] TEXT(50), [IsGroup] BIT  , [IsBundle] BIT  , [Updated] DATETIME, [OnHand] FLOAT DEFAULT 0.00, [LoyaltyCost] INTEGER)");
		// UNIQUE index: inserting a second row whose Item Id is already present fails with a
		// constraint error. The default BINARY collation applies, so 'A1' and 'a1' count as
		// different ids.
		script.add("CREATE UNIQUE INDEX [InvItem ID] ON [apinms] ([Item Id] ASC)");
		script.add("CREATE INDEX [InvItemDescription] ON [apinms] ([item description] ASC)");
		// Per-authority tax amounts. Key here is a plain integer column beside the AUTOINCREMENT
		// ID, not a primary key.
		script.add("CREATE TABLE [aptax] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[Key] INTEGER DEFAULT 0, [TaxAuth] TEXT(50),[Tax] FLOAT DEFAULT 0, [Ztill] TEXT(10), [Znum] INTEGER DEFAULT 0)");
		script.add("CREATE INDEX [TaxTaxCode] ON [aptax] (TaxAuth ASC)");
		script.add("CREATE INDEX [TaxZnum] ON [aptax] (Znum ASC)");
		// Till rows; the defaults seeded below use the fixed ids 7, 8 and 9.
		script.add("CREATE TABLE [aptill] ([ID] Integer PRIMARY KEY AUTOINCREMENT, [till] TEXT(10), [In] BIT  , [Z] BIT  , [StartCash] FLOAT DEFAULT 0, [Znum] INTEGER DEFAULT 0, [User] TEXT(10), [IsAutoZ] BIT  , [AutoZTime] DATETIME, [NosaleCount] INTEGER, [Station] TEXT(50), [Drawer] SMALLINT DEFAULT 0, [OpenSalesOnly] BIT  , [GlDepartment] TEXT(20))");
		script.add("CREATE INDEX [TillCode] ON [aptill] (till ASC)");
		script.add("CREATE INDEX [TillZnum] ON [aptill] (Znum ASC)");
		// Tender codes. The seeded rows below tell tenders apart by the two-character Code, which
		// gets its own index next.
		script.add("CREATE TABLE [aptndcd] ([id] Integer PRIMARY KEY AUTOINCREMENT, [Code] TEXT(2), [Description] TEXT(25),[type] TEXT(1),[glact] TEXT,[Button] TEXT(17),[Active] BIT  ,[OpenCd] BIT  ,[MaxChange] FLOAT,[CardType] TEXT(20))");
		script.add("CREATE INDEX [TendCode] ON [aptndcd] (Code ASC)");
		script.add("CREATE TABLE [aptxauth] ([key] Integer PRIMARY KEY AUTOINCREMENT,[ID] TEXT(50),[Name] TEXT(50),[Rate] FLOAT DEFAULT 0,[GlAct] TEXT)");
		script.add("CREATE TABLE [aptxcode] ([key] Integer PRIMARY KEY AUTOINCREMENT,[Code] TEXT(50),[Description] TEXT(50),[Auth1] TEXT(50),[Auth2] TEXT(50),[Auth3] TEXT(50),[Auth4] TEXT(50),[Auth5] TEXT(50))");
		script.add("CREATE INDEX [TaxAuthCode] ON [aptxcode] (Code ASC)");
		// BINARY is not a SQLite type keyword, so by SQLite's affinity rules these columns get
		// NUMERIC affinity. Byte arrays bound as blobs are still stored as blobs.
		script.add("CREATE TABLE [apuser] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[user] TEXT(10),[password] TEXT(20),[group] TEXT(10),[Logout] INTEGER,[till] TEXT(10),[SingleTill] BIT, [ServerId] INTEGER,[IsServer] BIT,[Digest] BINARY,[Salt] BINARY,[Locked] DATETIME,[CodeChanged] DATETIME,[PreviousDigest] BINARY,[PreviousSalt] BINARY,[SecondPreviousDigest] BINARY,[SecondPreviousSalt] BINARY,[ThirdPreviousDigest] BINARY,[ThirdPreviousSalt] BINARY)");
		script.add("CREATE INDEX [UserGroup] ON [apuser] ([group] ASC)");
		script.add("CREATE INDEX [UserPassword] ON [apuser] (password ASC)");
		// User groups. The seeded ADMIN user below carries the same string in its group column as
		// the GRP value of the group with ID 2.
		script.add("CREATE TABLE [apusrgrp] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[GRP] TEXT(10),[Access] INTEGER DEFAULT 0,[Access2] INTEGER)");
		script.add("CREATE INDEX [UserGroupGROUP] ON [apusrgrp] (GRP ASC)");
		// Sale fields such as SaleDollars and SaleCents are TEXT, so numbers written to them are
		// stored as strings and compare as text.
		script.add("CREATE TABLE [barcode] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[ItemCode] TEXT(50),[ItemDescription] TEXT(30),[DescriptionForSales] TEXT,[Price] FLOAT,[Quantity] INTEGER,[SaleStart] TEXT(20),[SaleEnd] TEXT(20),[SaleDollars] TEXT(50),[SaleCents] TEXT(20),[SaleQuantity] TEXT(5),[SaleAmount] TEXT(20))");
		script.add("CREATE INDEX [BarcodeItemCode] ON [barcode] (ItemCode ASC)");
		script.add("CREATE TABLE [CCBatch] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[BatchId] TEXT(50),[Date] DATETIME,[Terminal] TEXT(50),[Operator] TEXT(50),[Card] TEXT(50),[Count] INTEGER DEFAULT 0,[Total] FLOAT DEFAULT 0.00)");
		script.add("CREATE TABLE [CCTransactions] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[CCTransactionId] TEXT(50),[TrackData] TEXT,[AccountNumber] TEXT(50),[Expires] TEXT(5),[Amount] FLOAT DEFAULT 0.00,[Reference] TEXT(50),[PreAuthCode] TEXT(50),[PostAuthCode] TEXT(50),[Gratuity] FLOAT DEFAULT 0.00)");
		// [Group], [Order], [Row] and [Column] are SQL keywords, so queries must keep them quoted,
		// as the brackets do here.
		script.add("CREATE TABLE [ChoiceKeys] ([Group] TEXT(20),[Id] Integer PRIMARY KEY AUTOINCREMENT,[Page] INTEGER,[Required] BIT  ,[Color] INTEGER,[Order] INTEGER,[TextColor] INTEGER,[Text] TEXT(80),[ButtonText] TEXT(100),[Cr] BIT  ,[NoRepeat] BIT  ,[ItemCode] TEXT(50),[Row] INTEGER DEFAULT 0,[Column] INTEGER DEFAULT 0,[Wide] INTEGER DEFAULT 0,[High] INTEGER DEFAULT 0,[ImageName] TEXT(50))");
		script.add("CREATE TABLE [CompReasons] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[Description] TEXT(250))");
		// Settings table that onCreate fills with one row. The INSERT below creates it with ID 1
		// and lists every column except Class and Site, which therefore start as NULL.
		script.add("CREATE TABLE [Control] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[QuantityLow] FLOAT,[QuantityHigh] FLOAT,[PriceLow] FLOAT,[PriceHigh] FLOAT,[Class] TEXT(30),[NewSerialNo] TEXT(50),[LastVersion] TEXT(50),[BarCodePrefix] TEXT(10),[BarCodeItemStart] INTEGER,[BarCodeItemLength] INTEGER,[BarCodePriceStart] INTEGER,[BarCodePriceLength] INTEGER,[BarCodePriceDivisor] INTEGER,[BarCodeWeightStart] INTEGER,[BarCodeWeightLength] INTEGER,[BarCodeWeightDivisor] INTEGER,[InterfaceType] TEXT(1),[PrintSKU] BIT  ,[tips] BIT  ,[OESubscriptionServer] TEXT,[OERequestServer] TEXT,[Site] TEXT(50),[OEEncType] TEXT(50),[OEAppLogin] TEXT(50),[OEAppData] TEXT(50),[useVAT] BIT  ,[OETicket] TEXT(50),[lineKeyFactor] INTEGER DEFAULT 0,[printCustomerCompanyName] BIT  ,[printCustomerName] BIT  ,[printCustomerContact] BIT  ,[printCustomerAddress] BIT  ,[printCustomerPhone] BIT  ,[country] TEXT(10),[buttonStyleImage] BIT  ,[LastBackupDate] DATETIME,[LastBackupPath] TEXT,[NextBackupDays] SMALLINT DEFAULT 0,[ItemsVersion] INTEGER DEFAULT 0,[CarryOutTaxCode] TEXT(5),[CCReceiptAmount] FLOAT DEFAULT 0.00,[SendTips] BIT  ,[IncludeTips] SMALLINT DEFAULT 0,[Reprice] BIT  ,[ArchiveTime] TEXT(30),[EmailReceipts] BIT  ,[EmailSMTPPort] TEXT(30),[EmailSMTPServer] TEXT(230),[EmailAccount] TEXT(230),[EmailPassword] TEXT(30),[EmailSubject] TEXT)");
		script.add("CREATE TABLE [CustomerDiscounts] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[CustomerCode] TEXT(50),[Item] TEXT(50))");
		// The table-level UNIQUE with COLLATE NOCASE rejects a second customer whose code differs
		// only in ASCII letter case, for example 'c100' after 'C100'.
		script.add("CREATE TABLE [customers] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[CustomerCode] TEXT(50),[CompanyName] TEXT(50),[First] TEXT(50),[Middle] TEXT(5),[Last] TEXT(50),[Contact] TEXT(50),[Phone] TEXT(50),[Fax] TEXT(50),[AltPhone] TEXT(50),[BillTo1] TEXT(50),[BillTo2] TEXT(50),[BillTo3] TEXT(50),[BillTo4] TEXT(50),[BillTo5] TEXT(50),[Terms] TEXT(30),[LastChanged] DATETIME,[Uploaded] BIT  ,[PriceLevel] SMALLINT,[CreditLimit] FLOAT,[ResaleNo] TEXT(50),[Taxable] BIT  ,[CustFld1] TEXT(50),[CustFld2] TEXT(50),[CustFld3] TEXT(50),[CustFld4] TEXT(50),[CustFld5] TEXT(50),[CustFld6] TEXT(50),[CustFld7] TEXT(50),[CustFld8] TEXT(50),[CustFld9] TEXT(50),[CustFld10] TEXT(50),[CustFld11] TEXT(50),[CustFld12] TEXT(50),[CustFld13] TEXT(50),[CustFld14] TEXT(50),[CustFld15] TEXT(50),[Notes] LONGTEXT,[Type] TEXT(31),[Email] TEXT(100),[notNew] BIT  ,[TaxCode] TEXT(50),[Balance] FLOAT DEFAULT 0.00,[City] TEXT(50),[State] TEXT(50),[Country] TEXT(50),[PostCode] TEXT(20), UNIQUE([CustomerCode] COLLATE NOCASE))");
		// Plain index on the same column with the default BINARY collation, so it serves
		// case-sensitive lookups. The NOCASE unique constraint above keeps its own automatic
		// index.
		script.add("CREATE INDEX [CustomerCode] ON [customers] (CustomerCode ASC)");
		script.add("CREATE TABLE [FollowOnItems] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[code] TEXT(50),[quantity] FLOAT DEFAULT 0.00,[Item] TEXT(50),[isItem] BIT  ,[ask] BIT  )");
		script.add("CREATE TABLE [FoodStampTypes] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[ItemType] TEXT(50))");
		script.add("CREATE TABLE [ItemCategories] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[Type] TEXT(50),[Category] TEXT(50))");
		script.add("CREATE TABLE [ItemChoices] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[ItemKey] INTEGER,[Text] TEXT,[ItemCode] TEXT(50))");
		script.add("CREATE TABLE [ItemGroups] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[MasterItem] TEXT(50),[DetailItem] TEXT(50),[Quantity] FLOAT,[Print] BIT  ,[Price] FLOAT)");
		script.add("CREATE INDEX [GroupMasterItem] ON [ItemGroups] (MasterItem ASC)");
		// LineId is both the key and the rowid alias, so each line id has at most one description.
		// Inserting a second one for the same id fails unless the statement uses REPLACE.
		script.add("CREATE TABLE [ItemsChangedDescription] ([LineId] INTEGER PRIMARY KEY,[Description] TEXT(30))");
		script.add("CREATE TABLE [LoyaltyCustomer] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[CustomerCode] TEXT(50),[PurchasedQuantity] FLOAT DEFAULT 0.00,[PurchasedTotal] FLOAT DEFAULT 0.00,[LastReward] TEXT)");
		// A TEXT PRIMARY KEY is not a rowid alias. SQLite builds a separate unique index on Name,
		// so program names must be distinct.
		script.add("CREATE TABLE [LoyaltyPointsProgram] ([Name] TEXT PRIMARY KEY,[StartDate] DATETIME,[EndDate] DATETIME,[FromTime] INTEGER,[ThruTime] INTEGER,[Sunday] BIT  ,[Monday] BIT  ,[Tuesday] BIT  ,[Wednesday] BIT  ,[Thursday] BIT  ,[Friday] BIT  ,[Saturday] BIT  ,[ItemCode] TEXT,[ItemType] TEXT,[Points] FLOAT,[OnQuantity] BIT  )");
		script.add("CREATE TABLE [LoyaltyProgram] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[BuyQuantity] FLOAT DEFAULT 0.00,[BuyTotal] FLOAT DEFAULT 0.00,[BuyTypes] LONGTEXT,[RewardTypes] LONGTEXT)");
		script.add("CREATE TABLE [NoPartialQuantityItems] ([ItemId] TEXT PRIMARY KEY,[ItemType] TEXT)");
		script.add("CREATE TABLE [OperatorMessages] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[code] TEXT(50),[message] TEXT)");
		// [End] is an SQL keyword, so it has to stay quoted in queries here and in SalePrice.
		script.add("CREATE TABLE [PriceLevelTimes] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[PriceLevel] INTEGER DEFAULT 0,[Sunday] BIT  ,[Monday] BIT  ,[Tuesday] BIT  ,[Wednesday] BIT  ,[Thursday] BIT  ,[Friday] BIT  ,[Saturday] BIT  ,[Start] INTEGER DEFAULT 0,[End] INTEGER DEFAULT 0)");
		script.add("CREATE TABLE [Processors] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[Name] TEXT(200),[Code] TEXT(20))");
		script.add("CREATE TABLE [ProductCategories] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[ProductCategoryID] TEXT(50),[SalesAccount] TEXT(50),[FoodStamp] BIT  )");
		script.add("CREATE TABLE [Reopen] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[OriginalTransaction] INTEGER DEFAULT 0,[NewTransaction] INTEGER DEFAULT 0,[User] TEXT(20),[Date] DATETIME)");
		script.add("CREATE TABLE [Resets] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[Till] TEXT(50),[Sequence] INTEGER DEFAULT 0,[Station] TEXT(50),[StartTime] DATETIME,[EndTime] DATETIME,[Cash] FLOAT DEFAULT 0.00,[StartCash] FLOAT DEFAULT 0.00,[MasterSequence] INTEGER DEFAULT 0)");
		script.add("CREATE TABLE [SalePrice] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[Group] TEXT(50),[Item] TEXT(50),[Start] DATETIME,[End] DATETIME,[Discount] FLOAT,[Quantity] FLOAT,[ForPrice] FLOAT,[FromTime] INTEGER,[ThruTime] INTEGER,[Sunday] BIT  ,[Monday] BIT  ,[Tuesday] BIT  ,[Wednesday] BIT  ,[Thursday] BIT  ,[Friday] BIT  ,[Saturday] BIT  ,[QuantityLevel] FLOAT,[QuantityPrice] FLOAT,[InitialQuantity] INTEGER,[NextDiscountPct] FLOAT,[NextDiscountPrice] FLOAT)");
		script.add("CREATE TABLE [Stations] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[Name] TEXT(50),[Path] TEXT,[DatabaseVersion] TEXT(30))");
		script.add("CREATE TABLE [Tables] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[Name] TEXT(50),[Room] TEXT(50),[Type] TEXT(20),[Turn] SMALLINT DEFAULT 0,[X] SMALLINT DEFAULT 0,[Y] SMALLINT DEFAULT 0)");
		script.add("CREATE TABLE [Terms] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[DiscountDays] INTEGER DEFAULT 0,[DiscountPercent] FLOAT DEFAULT 0.00,[Terms] TEXT(30),[DaysUntilDue] INTEGER)");
		// Keyed by TenderKey, so each tender key has at most one stored signature.
		script.add("CREATE TABLE [TxnSignatures] ([TenderKey] INTEGER PRIMARY KEY,[SignatureXml] LONGTEXT)");
		script.add("CREATE TABLE [UnitOfMeasure] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[ItemCode] TEXT(50),[StockItem] TEXT(200),[Quantity] FLOAT DEFAULT 0.00)");
		// Last table in the list. The inserts that follow need Tables, Control, apusrgrp, apuser,
		// aptxcode, aptndcd, aptill, apcscent and apcskeys to exist by this point.
		script.add("CREATE TABLE [VatCode] ([Id] Integer PRIMARY KEY AUTOINCREMENT,[Code] TEXT(5),[Description] TEXT(50),[Rate] FLOAT DEFAULT 0.00,[Rate2] FLOAT DEFAULT 0.00,[isPiggyback] BIT  )");
		// Seed rows start here. Each names its columns and gives an explicit id, so none depends
		// on column order in the CREATE statements. Double-quoted names match the bracketed
		// columns because SQLite compares identifiers without regard to case.
		script.add("INSERT INTO Tables (\"Id\", \"Name\", \"Room\", \"Type\", \"Turn\", \"X\", \"Y\") values (1, 'MAIN-1', 'MAIN', 'Bar-1', 0, 385, 172)");
		// Creates the single settings row with ID 1. Values match the column list of this same
		// statement by position, so adding a column means adding a name and a value at the same
		// place. A count mismatch makes this step fail and be reported, leaving Control empty.
		script.add("INSERT INTO Control (\"ID\", \"QuantityLow\", \"QuantityHigh\", \"PriceLow\", \"PriceHigh\", \"NewSerialNo\", \"LastVersion\", \"BarCodePrefix\", \"BarCodeItemStart\", \"BarCodeItemLength\", \"BarCodePriceStart\", \"BarCodePriceLength\", \"BarCodePriceDivisor\", \"BarCodeWeightStart\", \"BarCodeWeightLength\", \"BarCodeWeightDivisor\", \"InterfaceType\", \"PrintSKU\", \"tips\", \"OESubscriptionServer\", \"OERequestServer\", \"OEEncType\", \"OEAppLogin\", \"OEAppData\", \"useVAT\", \"OETicket\", \"lineKeyFactor\", \"printCustomerCompanyName\", \"printCustomerName\", \"printCustomerContact\", \"printCustomerAddress\", \"printCustomerPhone\", \"country\", \"buttonStyleImage\", \"LastBackupDate\", \"LastBackupPath\", \"NextBackupDays\", \"ItemsVersion\", \"CarryOutTaxCode\", \"CCReceiptAmount\", \"SendTips\", \"IncludeTips\", \"Reprice\", \"ArchiveTime\", \"EmailReceipts\", \"EmailSMTPPort\", \"EmailSMTPServer\", \"EmailAccount\", \"EmailPassword\", \"EmailSubject\") VALUES (1, -9999, 9999, -9999, 9999, NULL, '13.011', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'A', 0, 0, NULL, NULL, NULL, NULL, NULL, 0, NULL, 1000, 0, 0, 0, 0, 0, 'CA', 0, NULL, NULL, NULL, 0, NULL, 0, 0, 0, 0, 'NONE', 0, NULL, NULL, NULL, NULL, NULL)");
		// The names here are ACCESS and ACCESS2 while the table declares Access and Access2; this
		// works because SQLite identifiers are case-insensitive. The access numbers are stored
		// exactly as given.
		script.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (1, 'MANAGER', 1073576767, NULL)");
		script.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (2, 'ADMIN', 1073610623, NULL)");
		script.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (3, 'BARTENDER', 65541, NULL)");
		script.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (4, 'SERVER', 65541, NULL)");
		// Seeds one user in the ADMIN group, with Digest and Salt starting as NULL. The id 6 also
		// sets where AUTOINCREMENT continues: the next user added without an id gets 7.
		script.add("INSERT INTO apuser (\"ID\", \"user\", \"password\", \"group\", \"Logout\", \"till\", \"SingleTill\", \"ServerId\", \"IsServer\", \"Digest\", \"Salt\", \"PreviousDigest\", \"PreviousSalt\", \"SecondPreviousDigest\", \"SecondPreviousSalt\", \"ThirdPreviousDigest\", \"ThirdPreviousSalt\") VALUES (6, 'ADMIN', 'CHANGE_ME', 'ADMIN', 0, '', 0, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)");
		// 'POS TAX' is the same string used as TaxCode in the apcscent row below. No authorities
		// are attached, since Auth1 to Auth5 are NULL.
		script.add("INSERT INTO aptxcode (\"key\", \"Code\", \"Description\", \"Auth1\", \"Auth2\", \"Auth3\", \"Auth4\", \"Auth5\") VALUES (1, 'POS TAX', NULL, NULL, NULL, NULL, NULL, NULL)");
		// Tender rows with fixed ids. With AUTOINCREMENT, SQLite records the largest id inserted,
		// so after these nine rows (highest id 62) the next tender added without an id gets 63,
		// even if rows are deleted later.
		script.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (1, 'CS', 'Cash', 'P', 'Undeposited Funds', 'Cash', 1, 1, 99.99, NULL)");
		script.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (25, 'CK', 'Check', '$', 'Undeposited Funds', 'Chec&k', 1, 1, 0.01, NULL)");
		script.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (26, 'MC', 'Master Card', 'D', 'Undeposited Funds', 'Master Card', 1, 1, 0.01, 'Master Card')");
		script.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (27, 'VI', 'Visa', 'D', 'Undeposited Funds', 'Visa', 1, 1, 0.01, 'Visa')");
		script.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (28, 'AE', 'American Express', 'D', 'Undeposited Funds', 'American E&xpress', 1, 1, 0.01, 'American Express')");
		script.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (59, 'DI', 'Discover', 'D', 'Undeposited Funds', 'Discover', 1, 1, 0.01, 'Discover')");
		script.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (60, 'AR', 'Customer Account', 'A', 'Accounts Receivable', 'Customer Account', 1, 1, 0, '')");
		// MaxChange values are stored exactly as written, for example 99999999 here against 0.01
		// on the card rows. OpenCd is 0 here and on the next row, unlike the seven rows above.
		script.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (61, '01', 'Pay on Account', 'Y', 'Accounts Receivable', 'Pay on Account', 1, 0, 99999999, '')");
		script.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (62, '02', 'Cash Rounding', 'X', 'Undeposited Funds', 'Cash Rounding', 1, 0, 0.01, '')");
		// Two numbered tills with Drawer 1, then a 'Master' till at ID 9 whose User is a single
		// space and whose Drawer is NULL.
		script.add("INSERT INTO aptill (\"ID\", \"till\", \"In\", \"Z\", \"StartCash\", \"Znum\", \"User\", \"IsAutoZ\", \"AutoZTime\", \"NosaleCount\", \"Station\", \"Drawer\", \"OpenSalesOnly\", \"GlDepartment\") VALUES (7, '100', 0, 0, 0, 0, NULL, 0, NULL, NULL, NULL, 1, 0, NULL)");
		script.add("INSERT INTO aptill (\"ID\", \"till\", \"In\", \"Z\", \"StartCash\", \"Znum\", \"User\", \"IsAutoZ\", \"AutoZTime\", \"NosaleCount\", \"Station\", \"Drawer\", \"OpenSalesOnly\", \"GlDepartment\") VALUES (8, '200', 0, 0, 0, 0, NULL, 0, NULL, NULL, NULL, 1, 0, NULL)");
		script.add("INSERT INTO aptill (\"ID\", \"till\", \"In\", \"Z\", \"StartCash\", \"Znum\", \"User\", \"IsAutoZ\", \"AutoZTime\", \"NosaleCount\", \"Station\", \"Drawer\", \"OpenSalesOnly\", \"GlDepartment\") VALUES (9, 'Master', 0, 0, 0, 0, ' ', 0, NULL, NULL, NULL, NULL, 0, NULL)");
		// The single company row. TaxCode matches the 'POS TAX' code inserted above, and Trans and
		// InvNum start at 1. Version is not in the column list, so it starts as NULL.
		script.add("INSERT INTO apcscent (\"ID\", \"CoName\", \"CoAdd1\", \"CoAdd2\", \"CoCity\", \"CoState\", \"CoZip\", \"CoPhone\", \"CoFax\", \"Trans\", \"InvNum\", \"TaxCode\", \"InvMsg\", \"Savings\", \"PriceColumn\", \"TenderSummaryAct\", \"CoEmail\", \"NewAdd1\", \"NewAdd2\", \"NewCity\", \"NewName\", \"NewState\", \"NewZip\", \"PurchasedFrom\", \"Registration\", \"Serialno\") VALUES (1, 'AccuPOS Point of Sale', 'The best choice in high speed POS', 'Call your dealer to register', '', '', '', NULL, NULL, 1, 1, 'POS TAX', 'AccuPOS - the fastest and most easy to use Point of Sale available today!i By Example Vendor - 555 010-0199 - call toll free TODAY!', NULL, 1, 'Tender Summary', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, '2614400020000')");
		// TOP page keys of type 'P'. Their Text values (MAIN, PAGE1 to PAGE6) are the same strings
		// used as Page in the rows that follow. Each carries the imageName used by most rows of
		// that page, for example PAGE3 with Grass_.
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (64, 'TOP', 1, 'MAINPAGE', 'P', 1, 'MAIN', 0, 2, 0, 1, 1, 0, 1, 'Aqua_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (83, 'TOP', 6, 'PAGE 3', 'P', 1, 'PAGE3', 0, 1, 0, 6, 1, 0, 2, 'Grass_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (178, 'TOP', 2, 'PAGE 1', 'P', 1, 'PAGE1', 0, 1, 0, 2, 1, 0, 2, 'Steel_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (179, 'TOP', 4, 'PAGE 2', 'P', 1, 'PAGE2', 0, 1, 0, 4, 1, 0, 2, 'ZButton15_', '')");
		// The TOP keys fill two rows: PosY 1 holds PosX 1, 2, 4 and 6, and PosY 2 holds PosX 2, 4
		// and 6. Every TOP key except MAIN has Width 2 and Height 1, while MAIN has Width 1 and
		// Height 2.
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (183, 'TOP', 9, 'PAGE 4', 'P', 1, 'PAGE4', 0, 1, 0, 2, 2, 0, 2, 'ZButton16_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (184, 'TOP', 11, 'PAGE 5', 'P', 1, 'PAGE5', 0, 1, 0, 4, 2, 0, 2, 'Green_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (185, 'TOP', 13, 'PAGE 6', 'P', 1, 'PAGE6', 0, 1, 0, 6, 2, 0, 2, 'ZButton18_', '')");
		// Each of the seven pages gets seven item keys of type 'I', with KeyNum 57 to 63 placed at
		// PosX 1 to 7 on row PosY 9. Name is a single space and Text is empty. Ids step by 63
		// between pages (737, 800, 863, and so on). The highest, 1121, is where AUTOINCREMENT
		// continues, so a new key without an id gets 1122.
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (737, 'MAIN', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'Aqua_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (738, 'MAIN', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'Aqua_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (739, 'MAIN', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'Aqua_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (740, 'MAIN', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'Aqua_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (741, 'MAIN', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'Aqua_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (742, 'MAIN', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'Aqua_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (743, 'MAIN', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'Aqua_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (800, 'PAGE1', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'Steel_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (801, 'PAGE1', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'Steel_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (802, 'PAGE1', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'Steel_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (803, 'PAGE1', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'Steel_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (804, 'PAGE1', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'Steel_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (805, 'PAGE1', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'Steel_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (806, 'PAGE1', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, '', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (863, 'PAGE2', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'ZButton15_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (864, 'PAGE2', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'ZButton15_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (865, 'PAGE2', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'ZButton15_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (866, 'PAGE2', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'ZButton15_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (867, 'PAGE2', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'ZButton15_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (868, 'PAGE2', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'ZButton15_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (869, 'PAGE2', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'ZButton15_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (926, 'PAGE3', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'Grass_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (927, 'PAGE3', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'Grass_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (928, 'PAGE3', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'Grass_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (929, 'PAGE3', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'Grass_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (930, 'PAGE3', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'Grass_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (931, 'PAGE3', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'Grass_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (932, 'PAGE3', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'Grass_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (989, 'PAGE4', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'ZButton16_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (990, 'PAGE4', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'ZButton16_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (991, 'PAGE4', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'ZButton16_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (992, 'PAGE4', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'ZButton16_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (993, 'PAGE4', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'ZButton16_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (994, 'PAGE4', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'ZButton16_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (995, 'PAGE4', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'ZButton16_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1052, 'PAGE5', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'Green_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1053, 'PAGE5', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'Green_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1054, 'PAGE5', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'Green_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1055, 'PAGE5', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'Green_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1056, 'PAGE5', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'Green_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1057, 'PAGE5', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'Green_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1058, 'PAGE5', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'Green_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1115, 'PAGE6', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'ZButton18_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1116, 'PAGE6', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'ZButton18_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1117, 'PAGE6', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'ZButton18_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1118, 'PAGE6', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'ZButton18_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1119, 'PAGE6', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'ZButton18_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1120, 'PAGE6', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'ZButton18_', '')");
		script.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1121, 'PAGE6', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'ZButton18_', '')");
		
		// Runs the queued steps in list order. The size is read once into ii, which holds because
		// nothing adds to the list while the loop runs.
		for (int i = 0, ii = script.size() ; i < ii ; i++)
		{
			String step = script.get(i);
			// Each step has its own try, so one failing statement, such as a bad value count, a
			// duplicate index name or a constraint violation, is reported and the loop goes on
			// with the next. The creation still commits, which can leave a file at version 1 that
			// lacks a table or its seed rows, and onCreate is not run again for that file.
			try
			{
				// execSQL suits these statements because none of them returns rows. A SQLite error
				// surfaces as an SQLException subclass and is caught below.
				database.execSQL(step);							
			}
			catch (SQLException e)
			{
				// Passes the error to the owner's core object. This needs setParent to have run
				// first; otherwise parent is null, the catch itself throws, and the whole creation
				// rolls back.
				parent.core.raiseException(e);
			}
		}
		// Printed after the loop whether or not any step failed.
		System.out.println("done");		
	}

	/**
	 * SQLiteOpenHelper calls this inside a transaction when the stored version is above 0 and
	 * below the version given to the constructor. With version 1 that does not occur for files
	 * this class created.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		// Only reads the stored version and discards the result. No table changes here and the
		// helper then records newVersion, so a file opened through an upgrade keeps the tables it
		// already had.
		database.getVersion();
	}
}
