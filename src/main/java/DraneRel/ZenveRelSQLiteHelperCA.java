/*
 * Builds the first schema and starting rows of a point-of-sale SQLite database through Android's
 * SQLiteOpenHelper. The constructor fixes the database file name and schema version 1. The
 * framework calls onCreate once, the first time it opens a file that has no version yet. onCreate
 * runs four statements directly, then a long ordered list of CREATE TABLE, CREATE INDEX and INSERT
 * strings, passing any SQLException from the list to the parent set through setParent and going on
 * with the next string. setParent must therefore run before the database is first opened, because
 * the error path reads that field.
 */
package DraneRel;

import MilaRa.ZenveRelSQLiteHelperBase;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Both the framework's open-helper callbacks and the interface's setParent hook live here, so one
 * instance both creates the database and reports creation errors to the parent object.
 */
public class ZenveRelSQLiteHelperCA extends SQLiteOpenHelper implements
		ZenveRelSQLiteHelperBase {

	/**
	 * Only records the name and version; no file is opened until getWritableDatabase or
	 * getReadableDatabase is first called, and that is when onCreate may run.
	 */
	public ZenveRelSQLiteHelperCA(Context context) {
		// The null CursorFactory makes queries return the default cursor type, and version 1 is
		// stored in the file after onCreate succeeds; passing a higher number later makes the
		// framework call onUpgrade with oldVersion 1 instead of onCreate.
		super(context, "AccuPOS", null, 1);
	}

	/**
	 * Stays null until setParent is called, and the catch block in onCreate dereferences it, so
	 * the parent must be set before the first open that creates the file.
	 */
	POSDataSQLite parent = null;

	/**
	 * Overwrites any earlier parent; the helper keeps only the one most recently set.
	 */
	@Override
	public void setParent(POSDataSQLite parent) {
		this.parent = parent;
	}

	/**
	 * SQLiteOpenHelper calls this inside a transaction and sets the version only if it returns
	 * normally, so an escaping exception rolls everything back and leaves version 0, and the next
	 * open runs onCreate again from the start.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// These first four statements run outside the per-statement try further down, so an
		// SQLException from any of them leaves onCreate at once and undoes the whole creation
		// rather than being reported and skipped.
		db
				.execSQL("CREATE TABLE [ApAltTax] ([Authority] TEXT(50), [ID] Integer PRIMARY KEY AUTOINCREMENT, [ItemType] TEXT(50), [Rate] FLOAT ) ");
		// Square brackets quote identifiers in SQLite, as double quotes do, so [Type] and the
		// other names are read as plain column names whatever words they are.
		db
				.execSQL("CREATE TABLE [apccproc] ([ID] Integer PRIMARY KEY AUTOINCREMENT, [MerchantNumber] TEXT(50), [Processor] TEXT(10), [Type] TEXT(10))");

		// Runs after its table; creating an index on a table that does not exist yet would fail,
		// and here that failure would not be caught.
		db
				.execSQL("CREATE INDEX [ProcType] ON [apccproc] (Type ASC) ");
		db
				.execSQL("CREATE TABLE [apcscent] (  [ID] Integer PRIMARY KEY AUTOINCREMENT,[CoName] TEXT(50),[CoAdd1] TEXT(50),[CoAdd2] TEXT(50),[CoCity] TEXT(20),[CoState] TEXT(2),[CoZip] TEXT(15),[CoPhone] TEXT(25),[CoFax] TEXT(20),[Trans] INTEGER DEFAULT 0,[InvNum] INTEGER DEFAULT 0,[TaxCode] TEXT(8),[InvMsg] LONGTEXT,[Savings] TEXT(25),[PriceColumn] SMALLINT DEFAULT 0  /**COMMENT* Default pricing column */,[TenderSummaryAct] TEXT(50),[CoEmail] TEXT(30),[NewAdd1] TEXT(50),[NewAdd2] TEXT(50),[NewCity] TEXT(20),[NewName] TEXT(50),[NewState] TEXT(2),[NewZip] TEXT(15),[PurchasedFrom] TEXT(50),[Registration] TEXT(30),[Serialno] TEXT(30),[Version] TEXT(30) );");
		// Collects the rest of the statements so the loop at the end can run them one at a time in
		// insertion order; each table's CREATE appears before its indexes and inserts, which
		// depend on it.
		List<String> theCommands = new ArrayList<String>();
		// Key INTEGER PRIMARY KEY makes Key an alias of the rowid. Without AUTOINCREMENT, SQLite
		// assigns the largest existing key plus one when no value is given, and can hand out a
		// deleted top key again. BIT and DATETIME contain none of INT, CHAR, CLOB, TEXT, BLOB,
		// REAL, FLOA or DOUB, so both columns get NUMERIC affinity.
		theCommands
				.add("CREATE TABLE [apcshead] (  [Key] INTEGER PRIMARY KEY DEFAULT 0, [DateEntered] DATETIME, [DateInvoiced] DATETIME, [InvNum] INTEGER DEFAULT 0,[Ztill] TEXT(10),[Znum] INTEGER DEFAULT 0,[TaxCode] TEXT(50),[Tax] FLOAT DEFAULT 0,[CustomerID] INTEGER,[openBy] TEXT(10),[CustomerCode] TEXT(50),[OrderID] TEXT(50),[OrderIdExt] TEXT(20),[remoteDisplay] BIT  ,[serverId] TEXT(10),[tableId] TEXT(10),[CarryOut] BIT  ,[Request] TEXT(50),[PreAuthId] TEXT(50),[PreAuthCode] TEXT(5),[PreAuthNumber] TEXT(25),[PreAuthExp] TEXT(5),[PreAuthApproval] TEXT(50),[PreAuthHolder] TEXT(50),[PreAuthAmount] FLOAT DEFAULT 0.00,[DiscountItem] TEXT(50),[DiscountPercent] FLOAT DEFAULT 0.00,[GuestCount] SMALLINT DEFAULT 0,[AutoTip] BIT  ,[ReceiptEmail] TEXT(250),[OriginalInvoice] INTEGER,[OrderFired] BIT  ,[CheckPrinted] BIT  ); ");
		// The six apcshead indexes each cover one column; index names share one namespace with
		// table names across the database, so a name repeated anywhere makes that CREATE INDEX
		// fail and be reported by the loop.
		theCommands
				.add("CREATE INDEX [HeadInvNum] ON [apcshead] (InvNum ASC) ");
		theCommands
				.add("CREATE INDEX [HeadOrderID] ON [apcshead] (OrderID ASC) ");
		theCommands
				.add("CREATE INDEX [HeadRemoteDisplay] ON [apcshead] (remoteDisplay ASC) ");
		theCommands
				.add("CREATE INDEX [HeadTaxCode] ON [apcshead] (TaxCode ASC) ");
		theCommands
				.add("CREATE INDEX [HeadZnum] ON [apcshead] (Znum ASC) ");
		theCommands
				.add("CREATE INDEX [HeadZtill] ON [apcshead] (Ztill ASC) ");
		// HeadKey and the columns named after apcshead's (Ztill, Znum, TaxCode) carry no
		// foreign-key clause, so nothing in the schema keeps a line pointing at an existing
		// header; only the HeadKey index below speeds up finding a header's lines.
		theCommands
				.add("CREATE TABLE [apcsitem] (  [Key] INTEGER PRIMARY KEY DEFAULT 0,[HeadKey] INTEGER DEFAULT 0,[ItemID] TEXT(50),[Sort] TEXT(5),[Quantity] FLOAT DEFAULT 0,[Price] FLOAT DEFAULT 0, [List] FLOAT DEFAULT 0,[Ext] FLOAT DEFAULT 0,[Txbl] BIT  ,[Cost] FLOAT DEFAULT 0,[Status] TEXT(1),[ChgPri] TEXT(10),[OrigPrice] FLOAT DEFAULT 0,[User] TEXT(10),[TaxCode] TEXT(50),[Ztill] TEXT(50),[Znum] INTEGER DEFAULT 0,[IType] TEXT(50),[remoteDisplay] BIT,[vatTax] FLOAT DEFAULT 0.00,[vatTax2] FLOAT DEFAULT 0.00,[vatGross] FLOAT DEFAULT 0.00,[serialNumber] TEXT(50),[CarryOut] BIT  ,[DisplayOnly] BIT  ,[Category] TEXT(50),[CompReason] INTEGER DEFAULT 0,[CompAmount] FLOAT DEFAULT 0.00,[Manager] TEXT(20),[Hidden] BIT  ,[Created] TEXT(50),[MasterLine] INTEGER,[ChangedQuantity] TEXT(50) ); ");
		theCommands
				.add("CREATE INDEX [HeadKey] ON [apcsitem] (HeadKey ASC) ");
		theCommands
				.add("CREATE INDEX [ItemID] ON [apcsitem] (ItemID ASC) ");
		theCommands
				.add("CREATE INDEX [LineRemoteDisplayInd] ON [apcsitem] (remoteDisplay ASC) ");
		theCommands
				.add("CREATE INDEX [TaxCodeLine] ON [apcsitem] (TaxCode ASC) ");
		theCommands
				.add("CREATE INDEX [ZnumLine] ON [apcsitem] (Znum ASC) ");
		// Keys are laid out on a grid by PosX, PosY, Width and Height; the two indexes that follow
		// allow lookups by Page and by KeyNum.
		theCommands
				.add("CREATE TABLE [apcskeys] (  [id] Integer PRIMARY KEY AUTOINCREMENT, [Page] TEXT(10), [KeyNum] SMALLINT DEFAULT 0, [Name] TEXT(50), [Type] TEXT(1), [CR] BIT  , [Text] TEXT(50), [Color] INTEGER, [Height] INTEGER, [NoRepeat] BIT  , [PosX] INTEGER, [PosY] INTEGER, [TextColor] INTEGER, [Width] INTEGER, [imageName] TEXT(50), [keySetName] TEXT(50) ); ");
		theCommands
				.add("CREATE INDEX [KeyNum] ON [apcskeys] (KeyNum ASC) ");
		theCommands.add("CREATE INDEX [Page] ON [apcskeys] (Page ASC) ");
		// ResponseData is declared LONGTEXT, which contains TEXT and so takes TEXT affinity;
		// SQLite has no separate long-text type.
		theCommands
				.add("CREATE TABLE [apcstend] (  [Key] INTEGER PIMARY KEY DEFAULT 0, [Tran] INTEGER DEFAULT 0, [Date] DATETIME, [Code] TEXT(2), [Status] TEXT(1), [Amount] FLOAT DEFAULT 0.0, [ccnum] TEXT(25), [ccexp] TEXT(5), [ccaprval] TEXT(25), [glnum] TEXT, [Ztill] TEXT(10), [Znum] INTEGER DEFAULT 0, [User] TEXT(10), [CCTransactionID] TEXT(50), [CardHolder] TEXT(50), [CCMessage] TEXT(50), [SignatureStatus] TEXT(20), [Manager] TEXT(20), [ResponseData] LONGTEXT, [Created] TEXT, [MasterId] INTEGER ); ");
		theCommands
				.add("CREATE INDEX [ccnumTend] ON [apcstend] (ccnum ASC) ");
		theCommands
				.add("CREATE INDEX [CodeTend] ON [apcstend] (Code ASC) ");
		theCommands
				.add("CREATE INDEX [glnumTend] ON [apcstend] (glnum ASC) ");
		// Gives lookups by apcstend's Key column an index of its own, alongside the ones on Code,
		// ccnum, glnum, Tran and Znum.
		theCommands
				.add("CREATE INDEX [KeyTend] ON [apcstend] (Key ASC) ");
		theCommands
				.add("CREATE INDEX [TranTend] ON [apcstend] (Tran ASC) ");
		theCommands
				.add("CREATE INDEX [ZnumTend] ON [apcstend] (Znum ASC) ");
		// Column names containing spaces or a slash, such as [Item Id] or [G/L Sales Account], are
		// legal only when quoted, so every query on this table must quote them the same way.
		// NVARCHAR(25) contains CHAR and therefore has TEXT affinity.
		theCommands
				.add("CREATE TABLE [apinms] (  [ID] Integer PRIMARY KEY AUTOINCREMENT, [Item Id] TEXT(50), [ItemName] TEXT, [item description] TEXT(30), [Item Class] INTEGER, [Inactive] TEXT, [description for sales] TEXT, [Sales Price 1] FLOAT, [Sales Price 2] FLOAT, [Sales Price 3] FLOAT, [Sales Price 4] FLOAT, [Sales Price 5] FLOAT, [Unit of Measure] TEXT, [Item Type] TEXT, [G/L Sales Account] TEXT, [G/L Inventory Account] TEXT, [G/L COGS/Salary Acct] TEXT, [Cost] FLOAT, [Item Tax Type] INTEGER, [Location] TEXT, [scale] BIT  , [Item Note] TEXT, [NoDiscount] BIT  , [VatTaxCode] TEXT(5), [changed] BIT  , [TrackAvailable] NVARCHAR(25)  , [Available] FLOAT DEFAULT 0.00, [IsStock] BIT  , [ProductCategory] TEXT(50), [ChoiceGroup] TEXT(20), [serialized] BIT  , [Imported] BIT  , [MasterItem] TEXT(50), [IsGroup] BIT  , [IsBundle] BIT  , [Updated] DATETIME, [OnHand] FLOAT DEFAULT 0.00, [LoyaltyCost] INTEGER ); ");
		// The unique index rejects a second row with the same [Item Id] with a constraint error;
		// SQLite treats NULLs as distinct, so several rows may still have no Item Id.
		theCommands
				.add("CREATE UNIQUE INDEX [InvItem ID] ON [apinms] ([Item Id] ASC) ");
		theCommands
				.add("CREATE INDEX [InvItemDescription] ON [apinms] ([item description] ASC) ");
		// aptax rows get their own AUTOINCREMENT ID, and the Key column, indexed TaxAuth and
		// indexed Znum are plain columns with no link to other tables.
		theCommands
				.add("CREATE TABLE [aptax] (  [ID] Integer PRIMARY KEY AUTOINCREMENT,[Key] INTEGER DEFAULT 0, [TaxAuth] TEXT(50),[Tax] FLOAT DEFAULT 0, [Ztill] TEXT(10), [Znum] INTEGER DEFAULT 0 ); ");
		theCommands.add("CREATE INDEX [TaxTaxCode] ON [aptax] (TaxAuth ASC) ");
		theCommands.add("CREATE INDEX [TaxZnum] ON [aptax] (Znum ASC) ");
		// [In] and [User] are bracketed so SQLite reads them as column names; AutoZTime is
		// DATETIME with NUMERIC affinity, so it stores whatever text or number is written.
		theCommands
				.add("CREATE TABLE [aptill] (  [ID] Integer PRIMARY KEY AUTOINCREMENT, [till] TEXT(10), [In] BIT  , [Z] BIT  , [StartCash] FLOAT DEFAULT 0, [Znum] INTEGER DEFAULT 0, [User] TEXT(10), [IsAutoZ] BIT  , [AutoZTime] DATETIME, [NosaleCount] INTEGER, [Station] TEXT(50), [Drawer] SMALLINT DEFAULT 0, [OpenSalesOnly] BIT  , [GlDepartment] TEXT(20) ); ");
		theCommands
				.add("CREATE INDEX [TillCode] ON [aptill] (till ASC) ");
		theCommands.add("CREATE INDEX [TillZnum] ON [aptill] (Znum ASC) ");
		// MaxChange is FLOAT with REAL affinity and no default, so a tender row added without it
		// has NULL there.
		theCommands
				.add("CREATE TABLE [aptndcd] (  [id] Integer PRIMARY KEY AUTOINCREMENT, [Code] TEXT(2), [Description] TEXT(25),[type] TEXT(1),[glact] TEXT,[Button] TEXT(17),[Active] BIT  ,[OpenCd] BIT  ,[MaxChange] FLOAT,[CardType] TEXT(20) ); ");
		theCommands.add("CREATE INDEX [TendCode] ON [aptndcd] (Code ASC) ");
		theCommands
				.add("CREATE TABLE [aptxauth] (  [key] Integer PRIMARY KEY AUTOINCREMENT,[ID] TEXT(50),[Name] TEXT(50),[Rate] FLOAT DEFAULT 0,[GlAct] TEXT ); ");
		theCommands
				.add("CREATE TABLE [aptxcode] (  [key] Integer PRIMARY KEY AUTOINCREMENT,[Code] TEXT(50),[Description] TEXT(50),[Auth1] TEXT(50),[Auth2] TEXT(50),[Auth3] TEXT(50),[Auth4] TEXT(50),[Auth5] TEXT(50) ); ");
		theCommands
				.add("CREATE INDEX [TaxAuthCode] ON [aptxcode] (Code ASC) ");
		// BINARY matches none of SQLite's affinity keywords, so Digest, Salt and the
		// earlier-digest columns get NUMERIC affinity; that affinity converts only numeric-looking
		// text, so byte arrays bound as blobs are stored unchanged.
		theCommands
				.add("CREATE TABLE [apuser] (  [ID] Integer PRIMARY KEY AUTOINCREMENT,[user] TEXT(10),[password] TEXT(20),[group] TEXT(10),[Logout] INTEGER,[till] TEXT(10),[SingleTill] BIT, [ServerId] INTEGER,[IsServer] BIT,[Digest] BINARY,[Salt] BINARY,[Locked] DATETIME,[CodeChanged] DATETIME,[PreviousDigest] BINARY,[PreviousSalt] BINARY,[SecondPreviousDigest] BINARY,[SecondPreviousSalt] BINARY,[ThirdPreviousDigest] BINARY,[ThirdPreviousSalt] BINARY ); ");
		// GROUP is an SQL keyword, so the column must be written [group] here and quoted wherever
		// it is used.
		theCommands
				.add("CREATE INDEX [UserGroup] ON [apuser] ([group] ASC) ");
		theCommands
				.add("CREATE INDEX [UserPassword] ON [apuser] (password ASC) ");
		theCommands
				.add("CREATE TABLE [apusrgrp] (  [ID] Integer PRIMARY KEY AUTOINCREMENT,[GRP] TEXT(10),[Access] INTEGER DEFAULT 0,[Access2] INTEGER ); ");
		theCommands
				.add("CREATE INDEX [UserGroupGROUP] ON [apusrgrp] (GRP ASC) ");
		theCommands
				.add("CREATE TABLE [barcode] (  [ID] Integer PRIMARY KEY AUTOINCREMENT,[ItemCode] TEXT(50),[ItemDescription] TEXT(30),[DescriptionForSales] TEXT,[Price] FLOAT,[Quantity] INTEGER,[SaleStart] TEXT(20),[SaleEnd] TEXT(20),[SaleDollars] TEXT(50),[SaleCents] TEXT(20),[SaleQuantity] TEXT(5),[SaleAmount] TEXT(20) ); ");
		theCommands
				.add("CREATE INDEX [BarcodeItemCode] ON [barcode] (ItemCode ASC) ");
		theCommands
				.add("CREATE TABLE [CCBatch] (  [Id] Integer PRIMARY KEY AUTOINCREMENT,[BatchId] TEXT(50),[Date] DATETIME,[Terminal] TEXT(50),[Operator] TEXT(50),[Card] TEXT(50),[Count] INTEGER DEFAULT 0,[Total] FLOAT DEFAULT 0.00 ); ");
		theCommands
				.add("CREATE TABLE [CCTransactions] (  [Id] Integer PRIMARY KEY AUTOINCREMENT,[CCTransactionId] TEXT(50),[TrackData] TEXT,[AccountNumber] TEXT(50),[Expires] TEXT(5),[Amount] FLOAT DEFAULT 0.00,[Reference] TEXT(50),[PreAuthCode] TEXT(50),[PostAuthCode] TEXT(50),[Gratuity] FLOAT DEFAULT 0.00 ); ");
		// [Group], [Order] and [Column] are SQL keywords and work as column names only when
		// bracketed or quoted.
		theCommands
				.add("CREATE TABLE [ChoiceKeys] (  [Group] TEXT(20),[Id] Integer PRIMARY KEY AUTOINCREMENT,[Page] INTEGER,[Required] BIT  ,[Color] INTEGER,[Order] INTEGER,[TextColor] INTEGER,[Text] TEXT(80),[ButtonText] TEXT(100),[Cr] BIT  ,[NoRepeat] BIT  ,[ItemCode] TEXT(50),[Row] INTEGER DEFAULT 0,[Column] INTEGER DEFAULT 0,[Wide] INTEGER DEFAULT 0,[High] INTEGER DEFAULT 0,[ImageName] TEXT(50) ); ");
		theCommands
				.add("CREATE TABLE [CompReasons] (  [Id] Integer PRIMARY KEY AUTOINCREMENT,[Description] TEXT(250) ); ");
		theCommands
				.add("CREATE TABLE [Control] (  [ID] Integer PRIMARY KEY AUTOINCREMENT,[QuantityLow] FLOAT,[QuantityHigh] FLOAT,[PriceLow] FLOAT,[PriceHigh] FLOAT,[Class] TEXT(30),[NewSerialNo] TEXT(50),[LastVersion] TEXT(50),[BarCodePrefix] TEXT(10),[BarCodeItemStart] INTEGER,[BarCodeItemLength] INTEGER,[BarCodePriceStart] INTEGER,[BarCodePriceLength] INTEGER,[BarCodePriceDivisor] INTEGER,[BarCodeWeightStart] INTEGER,[BarCodeWeightLength] INTEGER,[BarCodeWeightDivisor] INTEGER,[InterfaceType] TEXT(1),[PrintSKU] BIT  ,[tips] BIT  ,[OESubscriptionServer] TEXT,[OERequestServer] TEXT,[Site] TEXT(50),[OEEncType] TEXT(50),[OEAppLogin] TEXT(50),[OEAppData] TEXT(50),[useVAT] BIT  ,[OETicket] TEXT(50),[lineKeyFactor] INTEGER DEFAULT 0,[printCustomerCompanyName] BIT  ,[printCustomerName] BIT  ,[printCustomerContact] BIT  ,[printCustomerAddress] BIT  ,[printCustomerPhone] BIT  ,[country] TEXT(10),[buttonStyleImage] BIT  ,[LastBackupDate] DATETIME,[LastBackupPath] TEXT,[NextBackupDays] SMALLINT DEFAULT 0,[ItemsVersion] INTEGER DEFAULT 0,[CarryOutTaxCode] TEXT(5),[CCReceiptAmount] FLOAT DEFAULT 0.00,[SendTips] BIT  ,[IncludeTips] SMALLINT DEFAULT 0,[Reprice] BIT  ,[ArchiveTime] TEXT(30),[EmailReceipts] BIT  ,[EmailSMTPPort] TEXT(30),[EmailSMTPServer] TEXT(230),[EmailAccount] TEXT(230),[EmailPassword] TEXT(30),[EmailSubject] TEXT ); ");
		theCommands
				.add("CREATE TABLE [CustomerDiscounts] (  [Id] Integer PRIMARY KEY AUTOINCREMENT,[CustomerCode] TEXT(50),[Item] TEXT(50) )  ");
		// UNIQUE with COLLATE NOCASE makes codes that differ only in letter case clash: with C100
		// stored, inserting c100 fails with a constraint error. NULL codes are allowed more than
		// once.
		theCommands
				.add("CREATE TABLE [customers] (  [ID] Integer PRIMARY KEY AUTOINCREMENT,[CustomerCode] TEXT(50),[CompanyName] TEXT(50),[First] TEXT(50),[Middle] TEXT(5),[Last] TEXT(50),[Contact] TEXT(50),[Phone] TEXT(50),[Fax] TEXT(50),[AltPhone] TEXT(50),[BillTo1] TEXT(50),[BillTo2] TEXT(50),[BillTo3] TEXT(50),[BillTo4] TEXT(50),[BillTo5] TEXT(50),[Terms] TEXT(30),[LastChanged] DATETIME,[Uploaded] BIT  ,[PriceLevel] SMALLINT,[CreditLimit] FLOAT,[ResaleNo] TEXT(50),[Taxable] BIT  ,[CustFld1] TEXT(50),[CustFld2] TEXT(50),[CustFld3] TEXT(50),[CustFld4] TEXT(50),[CustFld5] TEXT(50),[CustFld6] TEXT(50),[CustFld7] TEXT(50),[CustFld8] TEXT(50),[CustFld9] TEXT(50),[CustFld10] TEXT(50),[CustFld11] TEXT(50),[CustFld12] TEXT(50),[CustFld13] TEXT(50),[CustFld14] TEXT(50),[CustFld15] TEXT(50),[Notes] LONGTEXT,[Type] TEXT(31),[Email] TEXT(100),[notNew] BIT  ,[TaxCode] TEXT(50),[Balance] FLOAT DEFAULT 0.00,[City] TEXT(50),[State] TEXT(50),[Country] TEXT(50),[PostCode] TEXT(20),  UNIQUE([CustomerCode] COLLATE NOCASE) );");
		// This index uses the default BINARY collation, separate from the NOCASE index SQLite
		// builds for the UNIQUE clause, so it serves case-sensitive comparisons on CustomerCode.
		theCommands
				.add("CREATE INDEX [CustomerCode] ON [customers] (CustomerCode ASC) ");

		theCommands
				.add("CREATE TABLE [FollowOnItems] (  [Id] Integer PRIMARY KEY AUTOINCREMENT,[code] TEXT(50),[quantity] FLOAT DEFAULT 0.00,[Item] TEXT(50),[isItem] BIT  ,[ask] BIT   )");
		theCommands
				.add("CREATE TABLE [FoodStampTypes] (  [ID] Integer PRIMARY KEY AUTOINCREMENT,[ItemType] TEXT(50) )");
		theCommands
				.add("CREATE TABLE [ItemCategories] (  [Id] Integer PRIMARY KEY AUTOINCREMENT,[Type] TEXT(50),[Category] TEXT(50) );");
		theCommands
				.add("CREATE TABLE [ItemChoices] (  [Id] Integer PRIMARY KEY AUTOINCREMENT,[ItemKey] INTEGER,[Text] TEXT,[ItemCode] TEXT(50) ); ");
		theCommands
				.add("CREATE TABLE [ItemGroups] (  [ID] Integer PRIMARY KEY AUTOINCREMENT,[MasterItem] TEXT(50),[DetailItem] TEXT(50),[Quantity] FLOAT,[Print] BIT  ,[Price] FLOAT ); ");
		theCommands
				.add("CREATE INDEX [GroupMasterItem] ON [ItemGroups] (MasterItem ASC) ");
		// LineId INTEGER PRIMARY KEY without AUTOINCREMENT is a rowid alias, so each line id has
		// at most one description row and inserting an existing LineId fails.
		theCommands
				.add("CREATE TABLE [ItemsChangedDescription] (  [LineId] INTEGER PRIMARY KEY,[Description] TEXT(30) ); ");
		theCommands
				.add("CREATE TABLE [LoyaltyCustomer] (  [Id] Integer PRIMARY KEY AUTOINCREMENT,[CustomerCode] TEXT(50),[PurchasedQuantity] FLOAT DEFAULT 0.00,[PurchasedTotal] FLOAT DEFAULT 0.00,[LastReward] TEXT ); ");
		// A TEXT primary key is not a rowid alias; SQLite enforces it with an automatic unique
		// index, so two programs with the same Name cannot both be stored.
		theCommands
				.add("CREATE TABLE [LoyaltyPointsProgram] (  [Name] TEXT PRIMARY KEY,[StartDate] DATETIME,[EndDate] DATETIME,[FromTime] INTEGER,[ThruTime] INTEGER,[Sunday] BIT  ,[Monday] BIT  ,[Tuesday] BIT  ,[Wednesday] BIT  ,[Thursday] BIT  ,[Friday] BIT  ,[Saturday] BIT  ,[ItemCode] TEXT,[ItemType] TEXT,[Points] FLOAT,[OnQuantity] BIT  ); ");
		theCommands
				.add("CREATE TABLE [LoyaltyProgram] (  [Id] Integer PRIMARY KEY AUTOINCREMENT,[BuyQuantity] FLOAT DEFAULT 0.00,[BuyTotal] FLOAT DEFAULT 0.00,[BuyTypes] LONGTEXT,[RewardTypes] LONGTEXT ); ");
		// ItemId as a TEXT primary key allows one row per item id, as in LoyaltyPointsProgram.
		theCommands
				.add("CREATE TABLE [NoPartialQuantityItems] (  [ItemId] TEXT PRIMARY KEY,[ItemType] TEXT ); ");
		theCommands
				.add("CREATE TABLE [OperatorMessages] (  [Id] Integer PRIMARY KEY AUTOINCREMENT,[code] TEXT(50),[message] TEXT ); ");
		theCommands
				.add("CREATE TABLE [PriceLevelTimes] (  [Id] Integer PRIMARY KEY AUTOINCREMENT,[PriceLevel] INTEGER DEFAULT 0,[Sunday] BIT  ,[Monday] BIT  ,[Tuesday] BIT  ,[Wednesday] BIT  ,[Thursday] BIT  ,[Friday] BIT  ,[Saturday] BIT  ,[Start] INTEGER DEFAULT 0,[End] INTEGER DEFAULT 0 ); ");
		theCommands
				.add("CREATE TABLE [Processors] (  [Id] Integer PRIMARY KEY AUTOINCREMENT,[Name] TEXT(200),[Code] TEXT(20) ); ");
		theCommands
				.add("CREATE TABLE [ProductCategories] (  [ID] Integer PRIMARY KEY AUTOINCREMENT,[ProductCategoryID] TEXT(50),[SalesAccount] TEXT(50),[FoodStamp] BIT   )");
		theCommands
				.add("CREATE TABLE [Reopen] (  [Id] Integer PRIMARY KEY AUTOINCREMENT,[OriginalTransaction] INTEGER DEFAULT 0,[NewTransaction] INTEGER DEFAULT 0,[User] TEXT(20),[Date] DATETIME ); ");
		theCommands
				.add("CREATE TABLE [Resets] (  [Id] Integer PRIMARY KEY AUTOINCREMENT,[Till] TEXT(50),[Sequence] INTEGER DEFAULT 0,[Station] TEXT(50),[StartTime] DATETIME,[EndTime] DATETIME,[Cash] FLOAT DEFAULT 0.00,[StartCash] FLOAT DEFAULT 0.00,[MasterSequence] INTEGER DEFAULT 0 ); ");
		theCommands
				.add("CREATE TABLE [SalePrice] (  [ID] Integer PRIMARY KEY AUTOINCREMENT,[Group] TEXT(50),[Item] TEXT(50),[Start] DATETIME,[End] DATETIME,[Discount] FLOAT,[Quantity] FLOAT,[ForPrice] FLOAT,[FromTime] INTEGER,[ThruTime] INTEGER,[Sunday] BIT  ,[Monday] BIT  ,[Tuesday] BIT  ,[Wednesday] BIT  ,[Thursday] BIT  ,[Friday] BIT  ,[Saturday] BIT  ,[QuantityLevel] FLOAT,[QuantityPrice] FLOAT,[InitialQuantity] INTEGER,[NextDiscountPct] FLOAT,[NextDiscountPrice] FLOAT ); ");
		theCommands
				.add("CREATE TABLE [Stations] (  [Id] Integer PRIMARY KEY AUTOINCREMENT,[Name] TEXT(50),[Path] TEXT,[DatabaseVersion] TEXT(30) ); ");
		theCommands
				.add("CREATE TABLE [Tables] (  [Id] Integer PRIMARY KEY AUTOINCREMENT,[Name] TEXT(50),[Room] TEXT(50),[Type] TEXT(20),[Turn] SMALLINT DEFAULT 0,[X] SMALLINT DEFAULT 0,[Y] SMALLINT DEFAULT 0 ); ");
		theCommands
				.add("CREATE TABLE [Terms] (  [ID] Integer PRIMARY KEY AUTOINCREMENT,[DiscountDays] INTEGER DEFAULT 0,[DiscountPercent] FLOAT DEFAULT 0.00,[Terms] TEXT(30),[DaysUntilDue] INTEGER ); ");
		// TenderKey is a rowid alias, so there is at most one signature row per tender key.
		theCommands
				.add("CREATE TABLE [TxnSignatures] (  [TenderKey] INTEGER PRIMARY KEY,[SignatureXml] LONGTEXT ); ");
		theCommands
				.add("CREATE TABLE [UnitOfMeasure] (  [Id] Integer PRIMARY KEY AUTOINCREMENT,[ItemCode] TEXT(50),[StockItem] TEXT(200),[Quantity] FLOAT DEFAULT 0.00 ); ");
		theCommands
				.add("CREATE TABLE [VatCode] (  [Id] Integer PRIMARY KEY AUTOINCREMENT,[Code] TEXT(5),[Description] TEXT(50),[Rate] FLOAT DEFAULT 0.00,[Rate2] FLOAT DEFAULT 0.00,[isPiggyback] BIT  ); ");
		// Every INSERT in this list gives its id explicitly. Double-quoted names are identifiers
		// in SQLite and match columns regardless of case, so "Id" here finds [Id].
		theCommands
				.add("INSERT INTO Tables (\"Id\", \"Name\", \"Room\", \"Type\", \"Turn\", \"X\", \"Y\") values (1, 'MAIN-1', 'MAIN', 'Bar-1', 0, 385, 172)");
		// Class and Site are absent from the column list and have no default, so they are NULL in
		// this single Control row; each other listed column takes the value in the same position.
		theCommands
				.add("INSERT INTO Control (\"ID\", \"QuantityLow\", \"QuantityHigh\", \"PriceLow\", \"PriceHigh\", \"NewSerialNo\", \"LastVersion\", \"BarCodePrefix\", \"BarCodeItemStart\", \"BarCodeItemLength\", \"BarCodePriceStart\", \"BarCodePriceLength\", \"BarCodePriceDivisor\", \"BarCodeWeightStart\", \"BarCodeWeightLength\", \"BarCodeWeightDivisor\", \"InterfaceType\", \"PrintSKU\", \"tips\", \"OESubscriptionServer\", \"OERequestServer\", \"OEEncType\", \"OEAppLogin\", \"OEAppData\", \"useVAT\", \"OETicket\", \"lineKeyFactor\", \"printCustomerCompanyName\", \"printCustomerName\", \"printCustomerContact\", \"printCustomerAddress\", \"printCustomerPhone\", \"country\", \"buttonStyleImage\", \"LastBackupDate\", \"LastBackupPath\", \"NextBackupDays\", \"ItemsVersion\", \"CarryOutTaxCode\", \"CCReceiptAmount\", \"SendTips\", \"IncludeTips\", \"Reprice\", \"ArchiveTime\", \"EmailReceipts\", \"EmailSMTPPort\", \"EmailSMTPServer\", \"EmailAccount\", \"EmailPassword\", \"EmailSubject\") VALUES (1, -9999, 9999, -9999, 9999, NULL, '13.011', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'A', 0, 0, NULL, NULL, NULL, NULL, NULL, 0, NULL, 1000, 0, 0, 0, 0, 0, 'CA', 0, NULL, NULL, NULL, 0, NULL, 0, 0, 0, 0, 'NONE', 0, NULL, NULL, NULL, NULL, NULL) ");
		// "ACCESS" and "ACCESS2" find the columns [Access] and [Access2] because identifier
		// matching ignores case. With ids 1 to 4 taken, the next group added without an id gets 5
		// from AUTOINCREMENT.
		theCommands
				.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (1, 'MANAGER', 1073576767, NULL) ");
		theCommands
				.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (2, 'ADMIN', 1073610623, NULL) ");
		theCommands
				.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (3, 'BARTENDER', 65541, NULL) ");
		theCommands
				.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (4, 'SERVER', 65541, NULL) ");

		// Locked and CodeChanged are left out and become NULL. Since this row takes ID 6,
		// AUTOINCREMENT records 6 as the highest id used, and the next user added without an id
		// gets 7.
		theCommands
				.add("INSERT INTO apuser (\"ID\", \"user\", \"password\", \"group\", \"Logout\", \"till\", \"SingleTill\", \"ServerId\", \"IsServer\", \"Digest\", \"Salt\", \"PreviousDigest\", \"PreviousSalt\", \"SecondPreviousDigest\", \"SecondPreviousSalt\", \"ThirdPreviousDigest\", \"ThirdPreviousSalt\") VALUES (6, 'ADMIN', 'ApAdmin', 'ADMIN', 0, '', 0, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)");
		// The Code value here is the same string the apcscent row further down puts in its
		// TaxCode, so the two rows refer to each other by that text.
		theCommands
				.add("INSERT INTO aptxcode (\"key\", \"Code\", \"Description\", \"Auth1\", \"Auth2\", \"Auth3\", \"Auth4\", \"Auth5\") VALUES (1, 'POS TAX', NULL, NULL, NULL, NULL, NULL, NULL) ");

		// Tender ids are not contiguous (1, 25 to 28, 59 to 62); AUTOINCREMENT continues above the
		// largest, so the next tender inserted without an id gets 63.
		theCommands
				.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (1, 'CS', 'Cash', 'P', 'Undeposited Funds', 'Cash', 1, 1, 99.99, NULL) ");
		theCommands
				.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (25, 'CK', 'Check', '$', 'Undeposited Funds', 'Chec&k', 1, 1, 0.01, NULL) ");
		theCommands
				.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (26, 'MC', 'Master Card', 'D', 'Undeposited Funds', 'Master Card', 1, 1, 0.01, 'Master Card') ");
		theCommands
				.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (27, 'VI', 'Visa', 'D', 'Undeposited Funds', 'Visa', 1, 1, 0.01, 'Visa') ");
		theCommands
				.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (28, 'AE', 'American Express', 'D', 'Undeposited Funds', 'American E&xpress', 1, 1, 0.01, 'American Express') ");
		theCommands
				.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (59, 'DI', 'Discover', 'D', 'Undeposited Funds', 'Discover', 1, 1, 0.01, 'Discover') ");
		theCommands
				.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (60, 'AR', 'Customer Account', 'A', 'Accounts Receivable', 'Customer Account', 1, 1, 0, '') ");
		// MaxChange here is far larger than on the card tenders, which use 0.01, and OpenCd is 0
		// where the rows above use 1.
		theCommands
				.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (61, '01', 'Pay on Account', 'Y', 'Accounts Receivable', 'Pay on Account', 1, 0, 99999999, '') ");
		theCommands
				.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (62, '02', 'Cash Rounding', 'X', 'Undeposited Funds', 'Cash Rounding', 1, 0, 0.01, '') ");

		// Tills take ids 7, 8 and 9, so a till added later without an id gets 10. The Master row
		// below has NULL in Drawer, where these two have 1.
		theCommands
				.add("INSERT INTO aptill (\"ID\", \"till\", \"In\", \"Z\", \"StartCash\", \"Znum\", \"User\", \"IsAutoZ\", \"AutoZTime\", \"NosaleCount\", \"Station\", \"Drawer\", \"OpenSalesOnly\", \"GlDepartment\") VALUES (7, '100', 0, 0, 0, 0, NULL, 0, NULL, NULL, NULL, 1, 0, NULL)");
		theCommands
				.add("INSERT INTO aptill (\"ID\", \"till\", \"In\", \"Z\", \"StartCash\", \"Znum\", \"User\", \"IsAutoZ\", \"AutoZTime\", \"NosaleCount\", \"Station\", \"Drawer\", \"OpenSalesOnly\", \"GlDepartment\") VALUES (8, '200', 0, 0, 0, 0, NULL, 0, NULL, NULL, NULL, 1, 0, NULL)");
		theCommands
				.add("INSERT INTO aptill (\"ID\", \"till\", \"In\", \"Z\", \"StartCash\", \"Znum\", \"User\", \"IsAutoZ\", \"AutoZTime\", \"NosaleCount\", \"Station\", \"Drawer\", \"OpenSalesOnly\", \"GlDepartment\") VALUES (9, 'Master', 0, 0, 0, 0, ' ', 0, NULL, NULL, NULL, NULL, 0, NULL)");

		// Version is absent from the column list and becomes NULL. Trans and InvNum both start at
		// 1, and TaxCode matches the Code of the aptxcode row seeded above.
		theCommands
				.add("INSERT INTO apcscent (\"ID\", \"CoName\", \"CoAdd1\", \"CoAdd2\", \"CoCity\", \"CoState\", \"CoZip\", \"CoPhone\", \"CoFax\", \"Trans\", \"InvNum\", \"TaxCode\", \"InvMsg\", \"Savings\", \"PriceColumn\", \"TenderSummaryAct\", \"CoEmail\", \"NewAdd1\", \"NewAdd2\", \"NewCity\", \"NewName\", \"NewState\", \"NewZip\", \"PurchasedFrom\", \"Registration\", \"Serialno\") VALUES (1, 'AccuPOS Point of Sale', 'The best choice in high speed POS', 'Call your dealer to register', '', '', '', NULL, NULL, 1, 1, 'POS TAX', 'AccuPOS - the fastest and most easy to use Point of Sale available today!i By Example Vendor Co - 555 010-0100 - call toll free TODAY!', NULL, 1, 'Tender Summary', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, '2614400020000')");

		// Rows with Page TOP are type P, and their Text values (MAIN, PAGE1 to PAGE6) are the same
		// strings used in the Page column of the row groups further down, so each TOP key shares
		// its name with one of those pages.
		theCommands
		.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (64, 'TOP', 1, 'MAINPAGE', 'P', 1, 'MAIN', 0, 2, 0, 1, 1, 0, 1, 'Aqua_', '')");

		theCommands
		.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (83, 'TOP', 6, 'PAGE 3', 'P', 1, 'PAGE3', 0, 1, 0, 6, 1, 0, 2, 'Grass_', '')");

		theCommands
		.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (178, 'TOP', 2, 'PAGE 1', 'P', 1, 'PAGE1', 0, 1, 0, 2, 1, 0, 2, 'Steel_', '')");

		theCommands
		.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (179, 'TOP', 4, 'PAGE 2', 'P', 1, 'PAGE2', 0, 1, 0, 4, 1, 0, 2, 'ZButton15_', '')");

		theCommands
		.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (183, 'TOP', 9, 'PAGE 4', 'P', 1, 'PAGE4', 0, 1, 0, 2, 2, 0, 2, 'ZButton16_', '')");

		theCommands
		.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (184, 'TOP', 11, 'PAGE 5', 'P', 1, 'PAGE5', 0, 1, 0, 4, 2, 0, 2, 'Green_', '')");

		theCommands
		.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (185, 'TOP', 13, 'PAGE 6', 'P', 1, 'PAGE6', 0, 1, 0, 6, 2, 0, 2, 'ZButton18_', '')");

		
		// Each page group has seven rows with KeyNum 57 to 63, placed at PosX 1 to 7 on row PosY
		// 9. In this group imageName matches the TOP key whose Text is MAIN.
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (737, 'MAIN', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'Aqua_', '')");
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (738, 'MAIN', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'Aqua_', '')");
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (739, 'MAIN', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'Aqua_', '')");
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (740, 'MAIN', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'Aqua_', '')");
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (741, 'MAIN', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'Aqua_', '')");
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (742, 'MAIN', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'Aqua_', '')");
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (743, 'MAIN', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'Aqua_', '')");
				
			// The first id of each page group is 63 above the previous group's first id: 737, 800,
			// 863 and so on up to 1115 for PAGE6.
			theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (800, 'PAGE1', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'Steel_', '')");
			
			theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (801, 'PAGE1', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'Steel_', '')");
			
			theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (802, 'PAGE1', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'Steel_', '')");				
			
			theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (803, 'PAGE1', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'Steel_', '')");
			
			theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (804, 'PAGE1', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'Steel_', '')");
			
			theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (805, 'PAGE1', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'Steel_', '')");
			
			theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (806, 'PAGE1', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, '', '')");
			
				
			// PAGE2 rows use the same image name as the TOP key whose Text is PAGE2, and the
			// groups for PAGE3 to PAGE6 below do the same.
			theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (863, 'PAGE2', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'ZButton15_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (864, 'PAGE2', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'ZButton15_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (865, 'PAGE2', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'ZButton15_', '')");	
			
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (866, 'PAGE2', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'ZButton15_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (867, 'PAGE2', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'ZButton15_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (868, 'PAGE2', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'ZButton15_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (869, 'PAGE2', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'ZButton15_', '')");
			
		
		// Same seven-key layout at PosY 9 as the other pages, with ids 926 to 932.
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (926, 'PAGE3', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'Grass_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (927, 'PAGE3', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'Grass_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (928, 'PAGE3', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'Grass_', '')");	
			
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (929, 'PAGE3', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'Grass_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (930, 'PAGE3', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'Grass_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (931, 'PAGE3', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'Grass_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (932, 'PAGE3', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'Grass_', '')");
		

		// PAGE4 group with ids 989 to 995; its TOP key sits at PosX 2, PosY 2 on the second row of
		// TOP keys.
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (989, 'PAGE4', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'ZButton16_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (990, 'PAGE4', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'ZButton16_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (991, 'PAGE4', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'ZButton16_', '')");	
			
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (992, 'PAGE4', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'ZButton16_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (993, 'PAGE4', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'ZButton16_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (994, 'PAGE4', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'ZButton16_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (995, 'PAGE4', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'ZButton16_', '')");
		

		// PAGE5 group with ids 1052 to 1058.
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1052, 'PAGE5', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'Green_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1053, 'PAGE5', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'Green_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1054, 'PAGE5', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'Green_', '')");	
			
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1055, 'PAGE5', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'Green_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1056, 'PAGE5', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'Green_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1057, 'PAGE5', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'Green_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1058, 'PAGE5', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'Green_', '')");
		
		
		// PAGE6 group with ids 1115 to 1121, the highest apcskeys ids seeded, so the next key
		// inserted without an id gets 1122.
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1115, 'PAGE6', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'ZButton18_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1116, 'PAGE6', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'ZButton18_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1117, 'PAGE6', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'ZButton18_', '')");	
			
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1118, 'PAGE6', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'ZButton18_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1119, 'PAGE6', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'ZButton18_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1120, 'PAGE6', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'ZButton18_', '')");
		
		theCommands.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1121, 'PAGE6', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'ZButton18_', '')");
		
		
		
		// The size is read once, before the loop starts; nothing adds to the list during the loop,
		// so the bound stays correct.
		int totalCommands = theCommands.size();
		for (int i = 0; i < totalCommands; i++) {
			String theCommand = theCommands.get(i);
			// Each statement gets its own try, so a failing CREATE or INSERT is reported and
			// skipped while later statements still run. A failed CREATE TABLE makes its indexes
			// and inserts fail too, and each of those is reported separately.
			try {
				db.execSQL(theCommand);
			} catch (SQLException ex) {
				// Only android.database.SQLException is caught, and SQLiteException is a subclass
				// of it; any other exception leaves onCreate and rolls back the whole creation.
				String errorMsg = ex.toString();
				// Passes the exception to the parent's core object; this throws a
				// NullPointerException, which aborts creation, if setParent was never called.
				parent.core.raiseException(ex);

				// Also writes the message to standard output, which on Android normally ends up in
				// the log.
				System.out.println(errorMsg);
			}
		}

		// Printed after the loop whether or not any statement failed, so it marks only that every
		// statement was attempted.
		System.out.println("done");
	}

	/**
	 * The framework calls this only when the file holds a lower version than the constructor
	 * passes, so with version 1 a database created here never reaches it until that number is
	 * raised.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Reads the version stored in the file and drops the result, leaving tables and rows
		// unchanged; when this returns, the framework records newVersion in the file.
		db.getVersion();
	}

}
