/*
 * Creates and seeds a local SQLite database through Android's SQLiteOpenHelper. The constructor
 * fixes the file name and schema version 1, and the framework calls onCreate the first time a
 * database is opened on a device that has no such file. onCreate runs three CREATE TABLE
 * statements and one index directly. It then queues the remaining CREATE TABLE, CREATE INDEX and
 * INSERT statements in a list and runs them in order, reporting each failure through the object
 * stored by setParent and then moving on. onUpgrade runs no SQL, so an existing database keeps the
 * schema it was created with.
 */
package DraneRel;

import MilaRa.ZenveRelSQLiteHelperBase;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The class has no database field of its own. Callers get a database through the inherited
 * getWritableDatabase or getReadableDatabase, and the first such call on a device without the file
 * is what runs onCreate.
 */
public class ZenveRelSQLiteHelperNayaxCA extends SQLiteOpenHelper implements ZenveRelSQLiteHelperBase {

	/**
	 * Starts null and is read only in onCreate's catch block, which calls
	 * parent.core.raiseException for each failed statement. If it is still null when a queued
	 * statement fails, that catch block throws NullPointerException instead of going on to the
	 * next statement.
	 */
	POSDataSQLite parent = null;
	/**
	 * Must be called with a usable value before the first database open on a device with no
	 * database file, because that open runs onCreate and its error path reads this field. Passing
	 * null restores the initial state.
	 */
	public void setParent(POSDataSQLite value) {
		parent = value;
	}
	
	/**
	 * The framework calls onCreate when the named file does not exist, and calls onUpgrade only
	 * when the stored version is lower than the version passed here. Changing the name string
	 * points the helper at a different file, which is then created and seeded from empty.
	 */
	public ZenveRelSQLiteHelperNayaxCA(Context context) {
		// A null cursor factory makes queries use the framework's default cursor type. Version 1
		// is what the framework writes into the file after onCreate finishes.
		super(context, "AccuPOS", null, 1);	
	}

	/**
	 * The framework calls this inside a transaction it opens itself, before it sets the stored
	 * version to 1. A SQLException that escapes this method rolls back the whole transaction and
	 * leaves the version at 0, so the next open runs onCreate again from scratch. Exceptions
	 * caught by the loop at the end do not escape, so whatever succeeded is committed together
	 * with version 1, and onCreate is not called again for that file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Holds every statement after the first four, in the order they must run. ArrayList keeps
		// insertion order, which matters because each CREATE INDEX and INSERT refers to a table
		// added to the list earlier.
		ArrayList <String> sql = new ArrayList <String> ();
		
		// The first three tables and the ProcType index go straight to db.execSQL, outside the
		// list and its try block. A failure here leaves onCreate and undoes the whole creation.
		// Square brackets quote identifiers, which lets keywords such as Key, Order and Group, or
		// names containing spaces, be used as column names.
		db.execSQL("CREATE TABLE [ApAltTax] ([Authority] TEXT(50), " +
				"[ID] Integer PRIMARY KEY AUTOINCREMENT, " +
				"[ItemType] TEXT(50), " +
				"[Rate] FLOAT " +
			")" );
		// Integer PRIMARY KEY AUTOINCREMENT makes ID an alias of the rowid. SQLite also keeps a
		// high-water mark in sqlite_sequence, so the IDs of deleted rows are not handed out again.
		db.execSQL("CREATE TABLE [apccproc] ([ID] Integer PRIMARY KEY AUTOINCREMENT, " +
				"[MerchantNumber] TEXT(50), " +
				"[Processor] TEXT(10), " +
				"[Type] TEXT(10)" +
			")" );
		// Index names share one namespace with table names in SQLite, so any new index added here
		// needs a name that no table or index already uses. Otherwise its CREATE statement throws.
		db.execSQL("CREATE INDEX [ProcType] ON [apccproc] (Type ASC)");
		db.execSQL("CREATE TABLE [apcscent] ([ID] Integer PRIMARY KEY AUTOINCREMENT," +
				"[CoName] TEXT(50)," +
				"[CoAdd1] TEXT(50)," +
				"[CoAdd2] TEXT(50)," +
				"[CoCity] TEXT(20)," +
				"[CoState] TEXT(2)," +
				"[CoZip] TEXT(15)," +
				"[CoPhone] TEXT(25)," +
				"[CoFax] TEXT(20)," +
				"[Trans] INTEGER DEFAULT 0," +
				"[InvNum] INTEGER DEFAULT 0," +
				"[TaxCode] TEXT(8)," +
				"[InvMsg] LONGTEXT," +
				"[Savings] TEXT(25)," +
				"[PriceColumn] SMALLINT DEFAULT 0 /**COMMENT* Default pricing column */," +
				"[TenderSummaryAct] TEXT(50)," +
				"[CoEmail] TEXT(30)," +
				"[NewAdd1] TEXT(50)," +
				"[NewAdd2] TEXT(50)," +
				"[NewCity] TEXT(20)," +
				"[NewName] TEXT(50)," +
				"[NewState] TEXT(2)," +
				"[NewZip] TEXT(15)," +
				"[PurchasedFrom] TEXT(50)," +
				"[Registration] TEXT(30)," +
				"[Serialno] TEXT(30)," +
				"[Version] TEXT(30)" +
			")");
		
		// From here on each statement is only queued, and nothing runs until the loop at the end
		// of the method. Key is declared INTEGER PRIMARY KEY without AUTOINCREMENT, so it is the
		// rowid, and the value of a deleted row with the highest Key can be issued again.
		sql.add("CREATE TABLE [apcshead] ([Key] INTEGER PRIMARY KEY DEFAULT 0, " +
				"[DateEntered] DATETIME, " +
				"[DateInvoiced] DATETIME, " +
				"[InvNum] INTEGER DEFAULT 0," +
				"[Ztill] TEXT(10)," +
				"[Znum] INTEGER DEFAULT 0," +
				"[TaxCode] TEXT(50)," +
				"[Tax] FLOAT DEFAULT 0," +
				"[CustomerID] INTEGER," +
				"[openBy] TEXT(10)," +
				"[CustomerCode] TEXT(50)," +
				"[OrderID] TEXT(50)," +
				"[OrderIdExt] TEXT(20)," +
				"[remoteDisplay] BIT  ," +
				"[serverId] TEXT(10)," +
				"[tableId] TEXT(10)," +
				"[CarryOut] BIT  ," +
				"[Request] TEXT(50)," +
				"[PreAuthId] TEXT(50)," +
				"[PreAuthCode] TEXT(5)," +
				"[PreAuthNumber] TEXT(25)," +
				"[PreAuthExp] TEXT(5)," +
				"[PreAuthApproval] TEXT(50)," +
				"[PreAuthHolder] TEXT(50)," +
				"[PreAuthAmount] FLOAT DEFAULT 0.00," +
				"[DiscountItem] TEXT(50)," +
				"[DiscountPercent] FLOAT DEFAULT 0.00," +
				"[GuestCount] SMALLINT DEFAULT 0," +
				"[AutoTip] BIT  ," +
				"[ReceiptEmail] TEXT(250)," +
				"[OriginalInvoice] INTEGER," +
				"[OrderFired] BIT  ," +
				"[CheckPrinted] BIT  " +
			")" );
		// None of these six indexes is UNIQUE, so duplicate InvNum, OrderID or other indexed
		// values are accepted. Each index is updated on every insert and update of apcshead.
		sql.add("CREATE INDEX [HeadInvNum] ON [apcshead] (InvNum ASC)");
		sql.add("CREATE INDEX [HeadOrderID] ON [apcshead] (OrderID ASC)");
		sql.add("CREATE INDEX [HeadRemoteDisplay] ON [apcshead] (remoteDisplay ASC)");
		sql.add("CREATE INDEX [HeadTaxCode] ON [apcshead] (TaxCode ASC)");
		sql.add("CREATE INDEX [HeadZnum] ON [apcshead] (Znum ASC)");
		sql.add("CREATE INDEX [HeadZtill] ON [apcshead] (Ztill ASC)");
		// There is no FOREIGN KEY clause anywhere in this schema. HeadKey is a plain integer whose
		// match to a row in any other table SQLite does not check, and deleting such a row leaves
		// the rows that refer to it in place.
		sql.add("CREATE TABLE [apcsitem] ([Key] INTEGER PRIMARY KEY DEFAULT 0, " +
				"[HeadKey] INTEGER DEFAULT 0, " +
				"[ItemID] TEXT(50)," +
				"[Sort] TEXT(5)," +
				"[Quantity] FLOAT DEFAULT 0," +
				"[Price] FLOAT DEFAULT 0," +
				"[List] FLOAT DEFAULT 0," +
				"[Ext] FLOAT DEFAULT 0," +
				"[Txbl] BIT  ," +
				"[Cost] FLOAT DEFAULT 0," +
				"[Status] TEXT(1)," +
				"[ChgPri] TEXT(10)," +
				"[OrigPrice] FLOAT DEFAULT 0," +
				"[User] TEXT(10)," +
				"[TaxCode] TEXT(50)," +
				"[Ztill] TEXT(50)," +
				"[Znum] INTEGER DEFAULT 0," +
				"[IType] TEXT(50)," +
				"[remoteDisplay] BIT  ," +
				"[vatTax] FLOAT DEFAULT 0.00," +
				"[vatTax2] FLOAT DEFAULT 0.00," +
				"[vatGross] FLOAT DEFAULT 0.00," +
				"[serialNumber] TEXT(50)," +
				"[CarryOut] BIT  ," +
				"[DisplayOnly] BIT  ," +
				"[Category] TEXT(50)," +
				"[CompReason] INTEGER DEFAULT 0," +
				"[CompAmount] FLOAT DEFAULT 0.00," +
				"[Manager] TEXT(20)," +
				"[Hidden] BIT  ," +
				"[Created] TEXT(50)," +
				"[MasterLine] INTEGER," +
				"[ChangedQuantity] TEXT(50)" +
			")" );
		// Index names such as HeadKey and ItemID reuse column names. They only have to differ from
		// other index and table names, not from column names.
		sql.add("CREATE INDEX [HeadKey] ON [apcsitem] (HeadKey ASC)");
		sql.add("CREATE INDEX [ItemID] ON [apcsitem] (ItemID ASC)");
		sql.add("CREATE INDEX [LineRemoteDisplayInd] ON [apcsitem] (remoteDisplay ASC)");
		sql.add("CREATE INDEX [TaxCodeLine] ON [apcsitem] (TaxCode ASC)");
		sql.add("CREATE INDEX [ZnumLine] ON [apcsitem] (Znum ASC)");
		// Page and KeyNum get separate single-column indexes below. For a query that filters on
		// both columns, SQLite normally uses only one of them to find the rows and checks the
		// other column row by row.
		sql.add("CREATE TABLE [apcskeys] ([id] Integer PRIMARY KEY AUTOINCREMENT, " +
				"[Page] TEXT(10), " +
				"[KeyNum] SMALLINT DEFAULT 0, " +
				"[Name] TEXT(50), " +
				"[Type] TEXT(1), " +
				"[CR] BIT  , " +
				"[Text] TEXT(50), " +
				"[Color] INTEGER, " +
				"[Height] INTEGER, " +
				"[NoRepeat] BIT  , " +
				"[PosX] INTEGER, " +
				"[PosY] INTEGER, " +
				"[TextColor] INTEGER, " +
				"[Width] INTEGER, " +
				"[imageName] TEXT(50), " +
				"[keySetName] TEXT(50)" +	
			")" );
		sql.add("CREATE INDEX [KeyNum] ON [apcskeys] (KeyNum ASC)");
		sql.add("CREATE INDEX [Page] ON [apcskeys] (Page ASC)");
		// Tran, Code, ccnum, glnum, Znum and Key each get their own index below. Code is declared
		// TEXT(2), the same width as aptndcd.Code, which is seeded later with two-character values
		// such as CS and VI.
		sql.add("CREATE TABLE [apcstend] ([Key] INTEGER PIMARY KEY DEFAULT 0, " +
				"[Tran] INTEGER DEFAULT 0, " +
				"[Date] DATETIME, " +
				"[Code] TEXT(2), " +
				"[Status] TEXT(1), " +
				"[Amount] FLOAT DEFAULT 0.0, " +
				"[ccnum] TEXT(25), " +
				"[ccexp] TEXT(5), " +
				"[ccaprval] TEXT(25), " +
				"[glnum] TEXT, " +
				"[Ztill] TEXT(10), " +
				"[Znum] INTEGER DEFAULT 0, " +
				"[User] TEXT(10), " +
				"[CCTransactionID] TEXT(50), " +
				"[CardHolder] TEXT(50), " +
				"[CCMessage] TEXT(50), " +
				"[SignatureStatus] TEXT(20), " +
				"[Manager] TEXT(20), " +
				"[ResponseData] LONGTEXT, " +
				"[Created] TEXT, " +
				"[MasterId] INTEGER" +	
			")" );
		// ccnum is indexed as text and compared with the default BINARY collation. A lookup
		// therefore matches only values stored in exactly the same characters and case.
		sql.add("CREATE INDEX [ccnumTend] ON [apcstend] (ccnum ASC)");
		sql.add("CREATE INDEX [CodeTend] ON [apcstend] (Code ASC)");
		sql.add("CREATE INDEX [glnumTend] ON [apcstend] (glnum ASC)");
		sql.add("CREATE INDEX [KeyTend] ON [apcstend] (Key ASC)");
		sql.add("CREATE INDEX [TranTend] ON [apcstend] (Tran ASC)");
		sql.add("CREATE INDEX [ZnumTend] ON [apcstend] (Znum ASC)");
		// Column names containing spaces or a slash, such as [Item Id] and [G/L Sales Account],
		// need the bracket quoting in every statement that names them, including queries run
		// elsewhere against this table.
		sql.add("CREATE TABLE [apinms] ([ID] Integer PRIMARY KEY AUTOINCREMENT, " +
				"[Item Id] TEXT(50), " +
				"[ItemName] TEXT, " +
				"[item description] TEXT(30), " +
				"[Item Class] INTEGER, " +
				"[Inactive] TEXT, " +
				"[description for sales] TEXT, " +
				"[Sales Price 1] FLOAT, " +
				"[Sales Price 2] FLOAT, " +
				"[Sales Price 3] FLOAT, " +
				"[Sales Price 4] FLOAT, " +
				"[Sales Price 5] FLOAT, " +
				"[Unit of Measure] TEXT, " +
				"[Item Type] TEXT, " +
				"[G/L Sales Account] TEXT, " +
				"[G/L Inventory Account] TEXT, " +
				"[G/L COGS/Salary Acct] TEXT, " +
				"[Cost] FLOAT, " +
				"[Item Tax Type] INTEGER, " +
				"[Location] TEXT, " +
				"[scale] BIT  , " +
				"[Item Note] TEXT, " +
				"[NoDiscount] BIT  , " +
				"[VatTaxCode] TEXT(5), " +
				"[changed] BIT  , " +
				"[TrackAvailable] NVARCHAR(25)  , " +
				"[Available] FLOAT DEFAULT 0.00, " +
				"[IsStock] BIT  , " +
				"[ProductCategory] TEXT(50), " +
				"[ChoiceGroup] TEXT(20), " +
				"[serialized] BIT  , " +
				"[Imported] BIT  , " +
				"[MasterItem] TEXT(50), " +
				"[IsGroup] BIT  , " +
				"[IsBundle] BIT  , " +
				"[Updated] DATETIME, " +
				"[OnHand] FLOAT DEFAULT 0.00, " +
				"[LoyaltyCost] INTEGER" +	
			")" );
		// UNIQUE makes an INSERT or UPDATE that repeats an existing [Item Id] fail with a
		// constraint error. Several rows with a NULL [Item Id] are still allowed, because SQLite
		// treats NULLs as distinct in unique indexes. The index name contains a space, so it too
		// needs brackets wherever it is named.
		sql.add("CREATE UNIQUE INDEX [InvItem ID] ON [apinms] ([Item Id] ASC)");
		// This index is not unique, so many items may share the same [item description].
		sql.add("CREATE INDEX [InvItemDescription] ON [apinms] ([item description] ASC)");
		// [Key] here is an ordinary INTEGER column defaulting to 0, not the primary key; ID is the
		// rowid.
		sql.add("CREATE TABLE [aptax] ([ID] Integer PRIMARY KEY AUTOINCREMENT," +
				"[Key] INTEGER DEFAULT 0, " +
				"[TaxAuth] TEXT(50)," +
				"[Tax] FLOAT DEFAULT 0, " +
				"[Ztill] TEXT(10), " +
				"[Znum] INTEGER DEFAULT 0" +	
			")" );
		// TaxTaxCode indexes the TaxAuth column; this table has no column named TaxCode.
		sql.add("CREATE INDEX [TaxTaxCode] ON [aptax] (TaxAuth ASC)");
		sql.add("CREATE INDEX [TaxZnum] ON [aptax] (Znum ASC)");
		// [In] is bracketed because IN is an SQL keyword. Without the brackets this CREATE would
		// fail to parse, the loop would report it and carry on, and the two aptill indexes and the
		// three aptill seed rows would then fail one after another.
		sql.add("CREATE TABLE [aptill] ([ID] Integer PRIMARY KEY AUTOINCREMENT," +
				"[till] TEXT(10)," +
				"[In] BIT  , " +
				"[Z] BIT  , " +
				"[StartCash] FLOAT DEFAULT 0, " +
				"[Znum] INTEGER DEFAULT 0, " +
				"[User] TEXT(10), " +
				"[IsAutoZ] BIT  , " +
				"[AutoZTime] DATETIME, " +
				"[NosaleCount] INTEGER, " +
				"[Station] TEXT(50), " +
				"[Drawer] SMALLINT DEFAULT 0, " +
				"[OpenSalesOnly] BIT  , " +
				"[GlDepartment] TEXT(20)" +	
			")" );
		// TillCode is not unique, so two rows with the same till text are accepted.
		sql.add("CREATE INDEX [TillCode] ON [aptill] (till ASC)");
		sql.add("CREATE INDEX [TillZnum] ON [aptill] (Znum ASC)");
		// Code is indexed but not unique, so two tender rows may share a code; the seed rows below
		// use distinct codes.
		sql.add("CREATE TABLE [aptndcd] ([id] Integer PRIMARY KEY AUTOINCREMENT, " +
				"[Code] TEXT(2), " +
				"[Description] TEXT(25)," +
				"[type] TEXT(1)," +
				"[glact] TEXT," +
				"[Button] TEXT(17)," +
				"[Active] BIT  ," +
				"[OpenCd] BIT  ," +
				"[MaxChange] FLOAT," +
				"[CardType] TEXT(20)" +	
			")" );
		sql.add("CREATE INDEX [TendCode] ON [aptndcd] (Code ASC)");
		// Here [key] is the rowid and [ID] is text, the reverse of several other tables. SQLite
		// identifiers are case-insensitive, so key and Key name the same column in any query.
		sql.add("CREATE TABLE [aptxauth] ([key] Integer PRIMARY KEY AUTOINCREMENT," +
				"[ID] TEXT(50)," +
				"[Name] TEXT(50)," +
				"[Rate] FLOAT DEFAULT 0," +
				"[GlAct] TEXT" +	
			")" );
		// Auth1 to Auth5 are five separate TEXT columns, so one row can reference at most five
		// values, and a query looking for a value must test each of the five columns.
		sql.add("CREATE TABLE [aptxcode] ([key] Integer PRIMARY KEY AUTOINCREMENT," +
				"[Code] TEXT(50)," +
				"[Description] TEXT(50)," +
				"[Auth1] TEXT(50)," +
				"[Auth2] TEXT(50)," +
				"[Auth3] TEXT(50)," +
				"[Auth4] TEXT(50)," +
				"[Auth5] TEXT(50)" +	
			")" );
		sql.add("CREATE INDEX [TaxAuthCode] ON [aptxcode] (Code ASC)");
		// [user] and [group] are bracketed as keywords. The Digest and Salt columns and their
		// Previous, SecondPrevious and ThirdPrevious pairs are declared BINARY, which gives
		// NUMERIC affinity, but SQLite stores blob values unchanged whatever the affinity.
		sql.add("CREATE TABLE [apuser] ([ID] Integer PRIMARY KEY AUTOINCREMENT," +
				"[user] TEXT(10)," +
				"[password] TEXT(20)," +
				"[group] TEXT(10)," +
				"[Logout] INTEGER," +
				"[till] TEXT(10)," +
				"[SingleTill] BIT, " +
				"[ServerId] INTEGER," +
				"[IsServer] BIT," +
				"[Digest] BINARY," +
				"[Salt] BINARY," +
				"[Locked] DATETIME," +
				"[CodeChanged] DATETIME," +
				"[PreviousDigest] BINARY," +
				"[PreviousSalt] BINARY," +
				"[SecondPreviousDigest] BINARY," +
				"[SecondPreviousSalt] BINARY," +
				"[ThirdPreviousDigest] BINARY," +
				"[ThirdPreviousSalt] BINARY" +	
			")" );
		// [group] needs brackets again inside the index column list; password does not, because it
		// is not a keyword.
		sql.add("CREATE INDEX [UserGroup] ON [apuser] ([group] ASC)");
		sql.add("CREATE INDEX [UserPassword] ON [apuser] (password ASC)");
		// Access and Access2 are plain integers; the seed rows below fill Access and leave Access2
		// NULL.
		sql.add("CREATE TABLE [apusrgrp] ([ID] Integer PRIMARY KEY AUTOINCREMENT," +
				"[GRP] TEXT(10)," +
				"[Access] INTEGER DEFAULT 0," +
				"[Access2] INTEGER" +	
			")" );
		sql.add("CREATE INDEX [UserGroupGROUP] ON [apusrgrp] (GRP ASC)");
		// The Sale columns are TEXT even where they may hold numbers, so numeric input is stored
		// as text and compared as text unless a query casts it. Under text comparison, '10' sorts
		// before '9'.
		sql.add("CREATE TABLE [barcode] ([ID] Integer PRIMARY KEY AUTOINCREMENT," +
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
				"[SaleAmount] TEXT(20)" +	
			")" );
		// ItemCode is indexed but not unique, so one code can have several barcode rows.
		sql.add("CREATE INDEX [BarcodeItemCode] ON [barcode] (ItemCode ASC)");
		// Count and Total default to 0 and 0.00, so a row inserted with only BatchId starts with
		// zero values rather than NULL.
		sql.add("CREATE TABLE [CCBatch] ([Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[BatchId] TEXT(50)," +
				"[Date] DATETIME," +
				"[Terminal] TEXT(50)," +
				"[Operator] TEXT(50)," +
				"[Card] TEXT(50)," +
				"[Count] INTEGER DEFAULT 0," +
				"[Total] FLOAT DEFAULT 0.00" +	
			")" );
		// No column in this table is indexed, so a lookup by CCTransactionId scans the whole
		// table.
		sql.add("CREATE TABLE [CCTransactions] ([Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[CCTransactionId] TEXT(50)," +
				"[TrackData] TEXT," +
				"[AccountNumber] TEXT(50)," +
				"[Expires] TEXT(5)," +
				"[Amount] FLOAT DEFAULT 0.00," +
				"[Reference] TEXT(50)," +
				"[PreAuthCode] TEXT(50)," +
				"[PostAuthCode] TEXT(50)," +
				"[Gratuity] FLOAT DEFAULT 0.00" +	
			")" );
		// [Group], [Order], [Row] and [Column] are SQL keywords and must stay bracketed. Declaring
		// the Id primary key second is accepted, because column position does not affect which
		// column becomes the rowid alias.
		sql.add("CREATE TABLE [ChoiceKeys] ([Group] TEXT(20)," +
				"[Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[Page] INTEGER," +
				"[Required] BIT  ," +
				"[Color] INTEGER," +
				"[Order] INTEGER," +
				"[TextColor] INTEGER," +
				"[Text] TEXT(80)," +
				"[ButtonText] TEXT(100)," +
				"[Cr] BIT  ," +
				"[NoRepeat] BIT  ," +
				"[ItemCode] TEXT(50)," +
				"[Row] INTEGER DEFAULT 0," +
				"[Column] INTEGER DEFAULT 0," +
				"[Wide] INTEGER DEFAULT 0," +
				"[High] INTEGER DEFAULT 0," +
				"[ImageName] TEXT(50)" +	
			")" );
		sql.add("CREATE TABLE [CompReasons] ([Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[Description] TEXT(250)" +	
			")" );
		// The seed INSERT below leaves out Class and Site, so both start as NULL in the single
		// seeded Control row.
		sql.add("CREATE TABLE [Control] ([ID] Integer PRIMARY KEY AUTOINCREMENT," +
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
				"[PrintSKU] BIT  ," +
				"[tips] BIT  ," +
				"[OESubscriptionServer] TEXT," +
				"[OERequestServer] TEXT," +
				"[Site] TEXT(50)," +
				"[OEEncType] TEXT(50)," +
				"[OEAppLogin] TEXT(50)," +
				"[OEAppData] TEXT(50)," +
				"[useVAT] BIT  ," +
				"[OETicket] TEXT(50)," +
				"[lineKeyFactor] INTEGER DEFAULT 0," +
				"[printCustomerCompanyName] BIT  ," +
				"[printCustomerName] BIT  ," +
				"[printCustomerContact] BIT  ," +
				"[printCustomerAddress] BIT  ," +
				"[printCustomerPhone] BIT  ," +
				"[country] TEXT(10)," +
				"[buttonStyleImage] BIT  ," +
				"[LastBackupDate] DATETIME," +
				"[LastBackupPath] TEXT," +
				"[NextBackupDays] SMALLINT DEFAULT 0," +
				"[ItemsVersion] INTEGER DEFAULT 0," +
				"[CarryOutTaxCode] TEXT(5)," +
				"[CCReceiptAmount] FLOAT DEFAULT 0.00," +
				"[SendTips] BIT  ," +
				"[IncludeTips] SMALLINT DEFAULT 0," +
				"[Reprice] BIT  ," +
				"[ArchiveTime] TEXT(30)," +
				"[EmailReceipts] BIT  ," +
				"[EmailSMTPPort] TEXT(30)," +
				"[EmailSMTPServer] TEXT(230)," +
				"[EmailAccount] TEXT(230)," +
				"[EmailPassword] TEXT(30)," +
				"[EmailSubject] TEXT" +	
			")" );
		// Neither column is unique, so the same CustomerCode and Item pair can be inserted more
		// than once.
		sql.add("CREATE TABLE [CustomerDiscounts] ([Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[CustomerCode] TEXT(50)," +
				"[Item] TEXT(50)" +	
			")" );
		// The table-level UNIQUE constraint compares CustomerCode under NOCASE. Inserting 'abc'
		// when 'ABC' already exists fails, while NULL codes may repeat. NOCASE folds only ASCII
		// letters, so codes that differ in the case of non-ASCII letters count as distinct.
		sql.add("CREATE TABLE [customers] ([ID] Integer PRIMARY KEY AUTOINCREMENT," +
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
				"[Uploaded] BIT  ," +
				"[PriceLevel] SMALLINT," +
				"[CreditLimit] FLOAT," +
				"[ResaleNo] TEXT(50)," +
				"[Taxable] BIT  ," +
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
				"[notNew] BIT  ," +
				"[TaxCode] TEXT(50)," +
				"[Balance] FLOAT DEFAULT 0.00," +
				"[City] TEXT(50)," +
				"[State] TEXT(50)," +
				"[Country] TEXT(50)," +
				"[PostCode] TEXT(20), UNIQUE([CustomerCode] COLLATE NOCASE)" +	
			")" );
		// This extra index uses the default BINARY collation and so serves case-sensitive lookups.
		// The UNIQUE constraint above has already made SQLite build its own automatic index under
		// NOCASE.
		sql.add("CREATE INDEX [CustomerCode] ON [customers] (CustomerCode ASC)");
		sql.add("CREATE TABLE [FollowOnItems] ([Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[code] TEXT(50)," +
				"[quantity] FLOAT DEFAULT 0.00," +
				"[Item] TEXT(50)," +
				"[isItem] BIT  ," +
				"[ask] BIT  " +	
			")" );
		sql.add("CREATE TABLE [FoodStampTypes] ([ID] Integer PRIMARY KEY AUTOINCREMENT," +
				"[ItemType] TEXT(50)" +	
			")" );
		sql.add("CREATE TABLE [ItemCategories] ([Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[Type] TEXT(50)," +
				"[Category] TEXT(50)" +	
			")" );
		sql.add("CREATE TABLE [ItemChoices] ([Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[ItemKey] INTEGER," +
				"[Text] TEXT," +
				"[ItemCode] TEXT(50)" +	
			")" );
		sql.add("CREATE TABLE [ItemGroups] ([ID] Integer PRIMARY KEY AUTOINCREMENT," +
				"[MasterItem] TEXT(50)," +
				"[DetailItem] TEXT(50)," +
				"[Quantity] FLOAT," +
				"[Print] BIT  ," +
				"[Price] FLOAT" +	
			")" );
		// GroupMasterItem covers only MasterItem, so a lookup by DetailItem scans the table.
		sql.add("CREATE INDEX [GroupMasterItem] ON [ItemGroups] (MasterItem ASC)");
		// LineId is INTEGER PRIMARY KEY without AUTOINCREMENT, so callers may supply their own
		// value. Inserting a LineId that already exists fails with a constraint error.
		sql.add("CREATE TABLE [ItemsChangedDescription] ([LineId] INTEGER PRIMARY KEY," +
				"[Description] TEXT(30)" +	
			")" );
		sql.add("CREATE TABLE [LoyaltyCustomer] ([Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[CustomerCode] TEXT(50)," +
				"[PurchasedQuantity] FLOAT DEFAULT 0.00," +
				"[PurchasedTotal] FLOAT DEFAULT 0.00," +
				"[LastReward] TEXT" +	
			")" );
		// Name is a TEXT primary key, so it is unique and indexed but, unlike an INTEGER PRIMARY
		// KEY, it is not the rowid. Under the default BINARY collation, names that differ only in
		// case count as distinct.
		sql.add("CREATE TABLE [LoyaltyPointsProgram] ([Name] TEXT PRIMARY KEY," +
				"[StartDate] DATETIME," +
				"[EndDate] DATETIME," +
				"[FromTime] INTEGER," +
				"[ThruTime] INTEGER," +
				"[Sunday] BIT  ," +
				"[Monday] BIT  ," +
				"[Tuesday] BIT  ," +
				"[Wednesday] BIT  ," +
				"[Thursday] BIT  ," +
				"[Friday] BIT  ," +
				"[Saturday] BIT  ," +
				"[ItemCode] TEXT," +
				"[ItemType] TEXT," +
				"[Points] FLOAT," +
				"[OnQuantity] BIT  " +	
			")" );
		sql.add("CREATE TABLE [LoyaltyProgram] ([Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[BuyQuantity] FLOAT DEFAULT 0.00," +
				"[BuyTotal] FLOAT DEFAULT 0.00," +
				"[BuyTypes] LONGTEXT," +
				"[RewardTypes] LONGTEXT" +	
			")" );
		// ItemId is a TEXT primary key, so a second row with the same ItemId fails with a
		// constraint error.
		sql.add("CREATE TABLE [NoPartialQuantityItems] ([ItemId] TEXT PRIMARY KEY," +
				"[ItemType] TEXT" +	
			")" );
		sql.add("CREATE TABLE [OperatorMessages] ([Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[code] TEXT(50)," +
				"[message] TEXT" +	
			")" );
		// [End] is bracketed because END is an SQL keyword. Start and End default to 0 when an
		// insert omits them.
		sql.add("CREATE TABLE [PriceLevelTimes] ([Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[PriceLevel] INTEGER DEFAULT 0," +
				"[Sunday] BIT  ," +
				"[Monday] BIT  ," +
				"[Tuesday] BIT  ," +
				"[Wednesday] BIT  ," +
				"[Thursday] BIT  ," +
				"[Friday] BIT  ," +
				"[Saturday] BIT  ," +
				"[Start] INTEGER DEFAULT 0," +
				"[End] INTEGER DEFAULT 0" +	
			")" );
		sql.add("CREATE TABLE [Processors] ([Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[Name] TEXT(200)," +
				"[Code] TEXT(20)" +	
			")" );
		sql.add("CREATE TABLE [ProductCategories] ([ID] Integer PRIMARY KEY AUTOINCREMENT," +
				"[ProductCategoryID] TEXT(50)," +
				"[SalesAccount] TEXT(50)," +
				"[FoodStamp] BIT  " +	
			")" );
		sql.add("CREATE TABLE [Reopen] ([Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[OriginalTransaction] INTEGER DEFAULT 0," +
				"[NewTransaction] INTEGER DEFAULT 0," +
				"[User] TEXT(20)," +
				"[Date] DATETIME" +	
			")" );
		sql.add("CREATE TABLE [Resets] ([Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[Till] TEXT(50)," +
				"[Sequence] INTEGER DEFAULT 0," +
				"[Station] TEXT(50)," +
				"[StartTime] DATETIME," +
				"[EndTime] DATETIME," +
				"[Cash] FLOAT DEFAULT 0.00," +
				"[StartCash] FLOAT DEFAULT 0.00," +
				"[MasterSequence] INTEGER DEFAULT 0" +	
			")" );
		// [Group] and [End] are keywords and keep their brackets in every query against this
		// table.
		sql.add("CREATE TABLE [SalePrice] ([ID] Integer PRIMARY KEY AUTOINCREMENT," +
				"[Group] TEXT(50)," +
				"[Item] TEXT(50)," +
				"[Start] DATETIME," +
				"[End] DATETIME," +
				"[Discount] FLOAT," +
				"[Quantity] FLOAT," +
				"[ForPrice] FLOAT," +
				"[FromTime] INTEGER," +
				"[ThruTime] INTEGER," +
				"[Sunday] BIT  ," +
				"[Monday] BIT  ," +
				"[Tuesday] BIT  ," +
				"[Wednesday] BIT  ," +
				"[Thursday] BIT  ," +
				"[Friday] BIT  ," +
				"[Saturday] BIT  ," +
				"[QuantityLevel] FLOAT," +
				"[QuantityPrice] FLOAT," +
				"[InitialQuantity] INTEGER," +
				"[NextDiscountPct] FLOAT," +
				"[NextDiscountPrice] FLOAT" +	
			")" );
		sql.add("CREATE TABLE [Stations] ([Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[Name] TEXT(50)," +
				"[Path] TEXT," +
				"[DatabaseVersion] TEXT(30)" +	
			")" );
		// Tables is not a reserved word, so the seed INSERT below can name this table without
		// brackets.
		sql.add("CREATE TABLE [Tables] ([Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[Name] TEXT(50)," +
				"[Room] TEXT(50)," +
				"[Type] TEXT(20)," +
				"[Turn] SMALLINT DEFAULT 0," +
				"[X] SMALLINT DEFAULT 0," +
				"[Y] SMALLINT DEFAULT 0" +	
			")" );
		sql.add("CREATE TABLE [Terms] ([ID] Integer PRIMARY KEY AUTOINCREMENT," +
				"[DiscountDays] INTEGER DEFAULT 0," +
				"[DiscountPercent] FLOAT DEFAULT 0.00," +
				"[Terms] TEXT(30)," +
				"[DaysUntilDue] INTEGER" +	
			")" );
		// TenderKey is the rowid, so each TenderKey value can have at most one signature row.
		sql.add("CREATE TABLE [TxnSignatures] ([TenderKey] INTEGER PRIMARY KEY," +
				"[SignatureXml] LONGTEXT" +	
			")" );
		sql.add("CREATE TABLE [UnitOfMeasure] ([Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[ItemCode] TEXT(50)," +
				"[StockItem] TEXT(200)," +
				"[Quantity] FLOAT DEFAULT 0.00" +	
			")" );
		sql.add("CREATE TABLE [VatCode] ([Id] Integer PRIMARY KEY AUTOINCREMENT," +
				"[Code] TEXT(5)," +
				"[Description] TEXT(50)," +
				"[Rate] FLOAT DEFAULT 0.00," +
				"[Rate2] FLOAT DEFAULT 0.00," +
				"[isPiggyback] BIT  " +	
			")" );

		// Seed rows follow. Each one gives its primary key explicitly, so an INSERT whose key
		// already exists fails with a constraint error, which the loop reports before moving on.
		// Double-quoted column names are identifiers in SQLite, just as bracketed ones are.
		sql.add("INSERT INTO Tables (\"Id\", \"Name\", \"Room\", \"Type\", \"Turn\", \"X\", \"Y\") " +
				"values (1, 'MAIN-1', 'MAIN', 'Bar-1', 0, 385, 172)");
		// The VALUES tuple is matched to the column list by position. Adding a column to one side
		// without the other makes execSQL throw, and Control then has no seed row; the loop only
		// reports the failure.
		sql.add("INSERT INTO Control (\"ID\", \"QuantityLow\", \"QuantityHigh\", \"PriceLow\", \"PriceHigh\", \"NewSerialNo\", \"LastVersion\", \"BarCodePrefix\", \"BarCodeItemStart\", \"BarCodeItemLength\", \"BarCodePriceStart\", \"BarCodePriceLength\", \"BarCodePriceDivisor\", \"BarCodeWeightStart\", \"BarCodeWeightLength\", \"BarCodeWeightDivisor\", \"InterfaceType\", \"PrintSKU\", \"tips\", \"OESubscriptionServer\", \"OERequestServer\", \"OEEncType\", \"OEAppLogin\", \"OEAppData\", \"useVAT\", \"OETicket\", \"lineKeyFactor\", \"printCustomerCompanyName\", \"printCustomerName\", \"printCustomerContact\", \"printCustomerAddress\", \"printCustomerPhone\", \"country\", \"buttonStyleImage\", \"LastBackupDate\", \"LastBackupPath\", \"NextBackupDays\", \"ItemsVersion\", \"CarryOutTaxCode\", \"CCReceiptAmount\", \"SendTips\", \"IncludeTips\", \"Reprice\", \"ArchiveTime\", \"EmailReceipts\", \"EmailSMTPPort\", \"EmailSMTPServer\", \"EmailAccount\", \"EmailPassword\", \"EmailSubject\") " +
				"VALUES (1, -9999, 9999, -9999, 9999, NULL, '13.011', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'A', 0, 0, NULL, NULL, NULL, NULL, NULL, 0, NULL, 1000, 0, 0, 0, 0, 0, 'CA', 0, NULL, NULL, NULL, 0, NULL, 0, 0, 0, 0, 'NONE', 0, NULL, NULL, NULL, NULL, NULL)");
		// GRP strings are repeated as plain text in apuser.[group] below. No key links the two, so
		// a user's group must equal a GRP string exactly under case-sensitive comparison. ID 3 is
		// not used, and with AUTOINCREMENT the next automatically numbered group after these rows
		// gets ID 5.
		sql.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (1, 'MANAGER', 1073576767, NULL)");
		sql.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (2, 'ADMIN', 1073610623, NULL)");
		sql.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (4, 'KIOSK', 65541, NULL)");
		// Both seeded users have NULL in every Digest and Salt column. Locked and CodeChanged are
		// omitted from the column list, so they also start as NULL.
		sql.add("INSERT INTO apuser (\"ID\", \"user\", \"password\", \"group\", \"Logout\", \"till\", \"SingleTill\", \"ServerId\", \"IsServer\", \"Digest\", \"Salt\", \"PreviousDigest\", \"PreviousSalt\", \"SecondPreviousDigest\", \"SecondPreviousSalt\", \"ThirdPreviousDigest\", \"ThirdPreviousSalt\") " +
				"VALUES (6, 'ADMIN', 'ApAdmin', 'ADMIN', 0, '', 0, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)");
		// This row's till value '100' and group 'KIOSK' equal the till and GRP strings seeded
		// elsewhere in this list. The first user has an empty till string instead.
		sql.add("INSERT INTO apuser (\"ID\", \"user\", \"password\", \"group\", \"Logout\", \"till\", \"SingleTill\", \"ServerId\", \"IsServer\", \"Digest\", \"Salt\", \"PreviousDigest\", \"PreviousSalt\", \"SecondPreviousDigest\", \"SecondPreviousSalt\", \"ThirdPreviousDigest\", \"ThirdPreviousSalt\") " +
				"VALUES (7, 'NayaxUser', '1000', 'KIOSK', 0, '100', 0, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)");
		// 'POS TAX' is the same string seeded into apcscent.TaxCode below; all five Auth columns
		// are NULL.
		sql.add("INSERT INTO aptxcode (\"key\", \"Code\", \"Description\", \"Auth1\", \"Auth2\", \"Auth3\", \"Auth4\", \"Auth5\") " +
				"VALUES (1, 'POS TAX', NULL, NULL, NULL, NULL, NULL, NULL)");
		// Nine tender rows are seeded with ids 1, 25 to 28 and 59 to 62. After them the
		// AUTOINCREMENT counter stands at 62, so the next automatically numbered tender gets id 63
		// and gaps such as 2 to 24 are never filled.
		sql.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") " +
				"VALUES (1, 'CS', 'Cash', 'P', 'Undeposited Funds', 'Cash', 1, 1, 99.99, NULL)");
		sql.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") " +
				"VALUES (25, 'CK', 'Check', '$', 'Undeposited Funds', 'Chec&k', 1, 1, 0.01, NULL)");
		sql.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") " +
				"VALUES (26, 'MC', 'Master Card', 'D', 'Undeposited Funds', 'Master Card', 1, 1, 0.01, 'Master Card')");
		sql.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") " +
				"VALUES (27, 'VI', 'Visa', 'D', 'Undeposited Funds', 'Visa', 1, 1, 0.01, 'Visa')");
		sql.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") " +
				"VALUES (28, 'AE', 'American Express', 'D', 'Undeposited Funds', 'American E&xpress', 1, 1, 0.01, 'American Express')");
		sql.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") " +
				"VALUES (59, 'DI', 'Discover', 'D', 'Undeposited Funds', 'Discover', 1, 1, 0.01, 'Discover')");
		sql.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") " +
				"VALUES (60, 'AR', 'Customer Account', 'A', 'Accounts Receivable', 'Customer Account', 1, 1, 0, '')");
		// MaxChange is a FLOAT column, so the integer literal 99999999 is stored as a REAL, as are
		// the 0 in the previous row and the 0.01 values.
		sql.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") " +
				"VALUES (61, '01', 'Pay on Account', 'Y', 'Accounts Receivable', 'Pay on Account', 1, 0, 99999999, '')");
		sql.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") " +
				"VALUES (62, '02', 'Cash Rounding', 'X', 'Undeposited Funds', 'Cash Rounding', 1, 0, 0.01, '')");
		// Tills '100' and '200' get Drawer 1. 'Master' gets a NULL Drawer and a single-space User
		// rather than NULL, so a test of User IS NULL matches only the first two of these three
		// rows.
		sql.add("INSERT INTO aptill (\"ID\", \"till\", \"In\", \"Z\", \"StartCash\", \"Znum\", \"User\", \"IsAutoZ\", \"AutoZTime\", \"NosaleCount\", \"Station\", \"Drawer\", \"OpenSalesOnly\", \"GlDepartment\") VALUES (7, '100', 0, 0, 0, 0, NULL, 0, NULL, NULL, NULL, 1, 0, NULL)");
		sql.add("INSERT INTO aptill (\"ID\", \"till\", \"In\", \"Z\", \"StartCash\", \"Znum\", \"User\", \"IsAutoZ\", \"AutoZTime\", \"NosaleCount\", \"Station\", \"Drawer\", \"OpenSalesOnly\", \"GlDepartment\") VALUES (8, '200', 0, 0, 0, 0, NULL, 0, NULL, NULL, NULL, 1, 0, NULL)");
		sql.add("INSERT INTO aptill (\"ID\", \"till\", \"In\", \"Z\", \"StartCash\", \"Znum\", \"User\", \"IsAutoZ\", \"AutoZTime\", \"NosaleCount\", \"Station\", \"Drawer\", \"OpenSalesOnly\", \"GlDepartment\") VALUES (9, 'Master', 0, 0, 0, 0, ' ', 0, NULL, NULL, NULL, NULL, 0, NULL)");
		// Version is missing from the column list, so it stays NULL. Trans and InvNum start at 1,
		// and TaxCode matches the aptxcode row seeded above.
		sql.add("INSERT INTO apcscent (\"ID\", \"CoName\", \"CoAdd1\", \"CoAdd2\", \"CoCity\", \"CoState\", \"CoZip\", \"CoPhone\", \"CoFax\", \"Trans\", \"InvNum\", \"TaxCode\", \"InvMsg\", \"Savings\", \"PriceColumn\", \"TenderSummaryAct\", \"CoEmail\", \"NewAdd1\", \"NewAdd2\", \"NewCity\", \"NewName\", \"NewState\", \"NewZip\", \"PurchasedFrom\", \"Registration\", \"Serialno\") " +
				"VALUES (1, 'AccuPOS Point of Sale', 'The best choice in high speed POS', 'Call your dealer to register', '', '', '', NULL, NULL, 1, 1, 'POS TAX', 'AccuPOS - the fastest and most easy to use Point of Sale available today!i By Example Retail Systems - 800 555-0100 - call toll free TODAY!', NULL, 1, 'Tender Summary', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, '2614400020000')");
		// Seven TOP-page keys of Type 'P' come first. Each one's Text ('MAIN', then 'PAGE1' to
		// 'PAGE6') equals the Page value of a block of seven Type 'I' keys below. Each block's
		// imageName matches its TOP key's imageName, except key 806, whose imageName is empty.
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (64, 'TOP', 1, 'MAINPAGE', 'P', 1, 'MAIN', 0, 2, 0, 1, 1, 0, 1, 'Aqua_', '')");
		// PAGE1 to PAGE6 sit at PosX 2, 4 and 6 in PosY rows 1 and 2 with Width 2, and MAINPAGE
		// sits at PosX 1 with Height 2. If PosX and Width count the same grid units, each page key
		// spans two columns without overlapping the next, and MAINPAGE covers column 1 in both
		// rows.
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (83, 'TOP', 6, 'PAGE 3', 'P', 1, 'PAGE3', 0, 1, 0, 6, 1, 0, 2, 'Grass_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (178, 'TOP', 2, 'PAGE 1', 'P', 1, 'PAGE1', 0, 1, 0, 2, 1, 0, 2, 'Steel_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (179, 'TOP', 4, 'PAGE 2', 'P', 1, 'PAGE2', 0, 1, 0, 4, 1, 0, 2, 'ZButton15_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (183, 'TOP', 9, 'PAGE 4', 'P', 1, 'PAGE4', 0, 1, 0, 2, 2, 0, 2, 'ZButton16_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (184, 'TOP', 11, 'PAGE 5', 'P', 1, 'PAGE5', 0, 1, 0, 4, 2, 0, 2, 'Green_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (185, 'TOP', 13, 'PAGE 6', 'P', 1, 'PAGE6', 0, 1, 0, 6, 2, 0, 2, 'ZButton18_', '')");
		// Each block of item keys uses KeyNum 57 to 63 with PosX 1 to 7 on PosY 9, forming one row
		// of seven keys. Name is a single space and Text is empty, so these keys have no label
		// text.
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (737, 'MAIN', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'Aqua_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (738, 'MAIN', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'Aqua_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (739, 'MAIN', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'Aqua_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (740, 'MAIN', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'Aqua_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (741, 'MAIN', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'Aqua_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (742, 'MAIN', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'Aqua_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (743, 'MAIN', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'Aqua_', '')");
		// Block ids step by 63: 737, 800, 863, 926, 989, 1052 and 1115. The seven keys of each
		// block are numbered consecutively from the block's first id.
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (800, 'PAGE1', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'Steel_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (801, 'PAGE1', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'Steel_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (802, 'PAGE1', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'Steel_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " + 
				"VALUES (803, 'PAGE1', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'Steel_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (804, 'PAGE1', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'Steel_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (805, 'PAGE1', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'Steel_', '')");
		// This is the only item key whose imageName is empty instead of the block's 'Steel_'.
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (806, 'PAGE1', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, '', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (863, 'PAGE2', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'ZButton15_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (864, 'PAGE2', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'ZButton15_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (865, 'PAGE2', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'ZButton15_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (866, 'PAGE2', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'ZButton15_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (867, 'PAGE2', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'ZButton15_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (868, 'PAGE2', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'ZButton15_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (869, 'PAGE2', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'ZButton15_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (926, 'PAGE3', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'Grass_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (927, 'PAGE3', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'Grass_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (928, 'PAGE3', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'Grass_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (929, 'PAGE3', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'Grass_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (930, 'PAGE3', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'Grass_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (931, 'PAGE3', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'Grass_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (932, 'PAGE3', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'Grass_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (989, 'PAGE4', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'ZButton16_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (990, 'PAGE4', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'ZButton16_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (991, 'PAGE4', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'ZButton16_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (992, 'PAGE4', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'ZButton16_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (993, 'PAGE4', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'ZButton16_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (994, 'PAGE4', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'ZButton16_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (995, 'PAGE4', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'ZButton16_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (1052, 'PAGE5', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'Green_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (1053, 'PAGE5', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'Green_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (1054, 'PAGE5', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'Green_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (1055, 'PAGE5', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'Green_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (1056, 'PAGE5', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'Green_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (1057, 'PAGE5', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'Green_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (1058, 'PAGE5', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'Green_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (1115, 'PAGE6', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'ZButton18_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (1116, 'PAGE6', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'ZButton18_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (1117, 'PAGE6', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'ZButton18_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " + 
				"VALUES (1118, 'PAGE6', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'ZButton18_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (1119, 'PAGE6', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'ZButton18_', '')");
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (1120, 'PAGE6', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'ZButton18_', '')");
		// After this row the apcskeys AUTOINCREMENT counter stands at 1121, so the next
		// automatically numbered key gets id 1122.
		sql.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") " +
				"VALUES (1121, 'PAGE6', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'ZButton18_', '')");



		
		// The size is read once, and the loop adds no statements, so the cached count stays equal
		// to the list size.
		int numSQL = sql.size();
		for (int i = 0; i < numSQL; i++) {
			String exeSql = sql.get(i);
			// Each statement has its own try block. A failure is reported and the loop carries on
			// with the next statement, and statements that depend on it, such as indexes or
			// inserts for a table that was not created, fail in turn and are reported separately.
			try {
				db.execSQL(exeSql);
			} catch (SQLException ex) {
				String msg = ex.toString();
				// Statements that succeeded stay applied. If raiseException returns normally, the
				// loop goes on, and the framework's transaction later commits everything that
				// succeeded, together with version 1.
				parent.core.raiseException(ex);
				System.out.println(msg);
			}
		}

		// Printed after every queued statement has been tried, whether or not any of them failed.
		System.out.println("done");
	}

	/**
	 * Reached only when the stored version is below the constructor's version 1. A file with
	 * version 0 goes to onCreate instead, so with the version left at 1 this method is not called.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The getVersion result is discarded and no SQL runs. Existing databases therefore keep
		// their schema and seed rows, and changes made to onCreate reach only devices where the
		// file is created anew.
		db.getVersion();
	}

}
