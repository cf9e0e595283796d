/*
 * Creates and fills an SQLite database the first time it is opened. The tables cover sales headers
 * and lines, tenders, items, customers, tax and VAT codes, tills, users, settings and on-screen
 * key layouts. Android's SQLiteOpenHelper drives the flow: the first getWritableDatabase or
 * getReadableDatabase on a file whose stored version is 0 calls onCreate inside one transaction,
 * and later opens skip it. onCreate runs a few statements at once, then queues the rest so each
 * table comes before its indexes and every table comes before the seed INSERTs. The only state
 * shared with the rest of the program is the parent reference, which the error path of the queued
 * statements uses.
 */
package DraneRel;

import MilaRa.ZenveRelSQLiteHelperBase;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Opens the database file named in the constructor. On first creation it builds the full schema
 * and seeds its starting rows. It implements ZenveRelSQLiteHelperBase so a POSDataSQLite can
 * attach itself through setParent.
 */
public class ZenveRelSQLiteHelperNayaxUK extends SQLiteOpenHelper implements ZenveRelSQLiteHelperBase {
	/**
	 * Set only by setParent. onCreate reads parent.core only when a queued statement throws, so
	 * setParent must run before the first getWritableDatabase or getReadableDatabase call creates
	 * the file. Once the file exists, onCreate is not called again, and no other method here reads
	 * the field.
	 */
	POSDataSQLite parent = null;
    /**
     * Building the helper does not touch the disk. SQLiteOpenHelper opens or creates the file
     * lazily on the first getReadableDatabase or getWritableDatabase call, and that is when
     * onCreate or onUpgrade may fire.
     */
    public ZenveRelSQLiteHelperNayaxUK (Context context)
    {
        // The file name fixes which database every instance shares, and the null selects the
        // default cursor factory. Version 1 is compared with the file's stored user_version: a new
        // file reads 0, so onCreate runs and the version becomes 1. Raising this number would send
        // existing files through onUpgrade. Lowering it below a stored version would reach the
        // helper's default onDowngrade, which throws.
        super(context, "AccuPOS", null, 1);
       }
    /**
     * Stores the reference used by the error path in onCreate. A second call replaces the earlier
     * parent.
     */
    @Override
    public void setParent(POSDataSQLite newParent) {this.parent = newParent;}
	/**
	 * Called by SQLiteOpenHelper only when the stored version is 0, inside a transaction the
	 * helper commits after this method returns. A failure in a statement passed straight to
	 * execSQL escapes this method, rolls the whole schema back and leaves the version at 0, so the
	 * next open tries again. Queued statements instead report each error and carry on, and
	 * whatever succeeded is committed.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		// Holds, in run order, every statement after the first few. The loop at the end executes
		// them one at a time, so a statement's position in this list is the only thing that puts
		// each CREATE TABLE ahead of its indexes and its seed INSERTs.
		ArrayList<String> sqlList = new ArrayList<String>();
		// Runs at once rather than being queued, so an SQLException here propagates out of
		// onCreate. Square brackets quote identifiers in SQLite, which lets names such as Key,
		// Group or Item Id serve as columns. Type names like TEXT(50) or FLOAT only set column
		// affinity; SQLite does not enforce the length, so a longer string is stored whole.
		database.execSQL("CREATE TABLE [ApAltTax] ([Authority] TEXT(50),[ID] Integer PRIMARY KEY AUTOINCREMENT,[ItemType] TEXT(50),[Rate] FLOAT )");
		// Integer PRIMARY KEY AUTOINCREMENT makes ID an alias of the rowid and stops SQLite from
		// reusing the id of a deleted highest row. The first table declared this way also makes
		// SQLite create its internal sqlite_sequence table.
		database.execSQL("CREATE TABLE [apccproc] ([ID] Integer PRIMARY KEY AUTOINCREMENT,[MerchantNumber] TEXT(50),[Processor] TEXT(10),[Type] TEXT(10))");
		// Created straight after apccproc because an index on a table that does not exist yet
		// fails. As with the statements around it, a failure here aborts the whole onCreate.
		database.execSQL("CREATE INDEX [ProcType] ON [apccproc] (Type ASC)");	
		// Also runs at once. Its seed row is only added near the end of the queue, so the table
		// must already exist by then. SQLite's parser skips the block comment inside the
		// PriceColumn definition, so it has no effect on the column. Trans, InvNum and PriceColumn
		// take 0 when an insert omits them.
		database.execSQL("CREATE TABLE [apcscent] ([ID] Integer PRIMARY KEY AUTOINCREMENT,"
				+"[CoName] TEXT(50),"
				+"[CoAdd1] TEXT(50),"
				+"[CoAdd2] TEXT(50),"
				+"[CoCity] TEXT(20),"
				+"[CoState] TEXT(2),"
				+"[CoZip] TEXT(15),"
				+"[CoPhone] TEXT(25),"
				+"[CoFax] TEXT(20),"
				+"[Trans] INTEGER DEFAULT 0,"
				+"[InvNum] INTEGER DEFAULT 0,"
				+"[TaxCode] TEXT(8),"
				+"[InvMsg] LONGTEXT,"
				+"[Savings] TEXT(25),"
				+"[PriceColumn] SMALLINT DEFAULT 0 /**COMMENT* Default pricing column */," 
				+"[TenderSummaryAct] TEXT(50),"
				+"[CoEmail] TEXT(30),"
				+"[NewAdd1] TEXT(50),"
				+"[NewAdd2] TEXT(50),"
				+"[NewCity] TEXT(20),"
				+"[NewName] TEXT(50),"
				+"[NewState] TEXT(2),"
				+"[NewZip] TEXT(15),"
				+"[PurchasedFrom] TEXT(50),"
				+"[Registration] TEXT(30),"
				+"[Serialno] TEXT(30),"
				+"[Version] TEXT(30))");
		// First queued table. Key is declared INTEGER PRIMARY KEY, which makes it the rowid alias,
		// so every value is a unique integer. BIT columns get NUMERIC affinity, and SQLite has no
		// boolean type, so these flags hold plain integers such as 0 and 1. DATETIME also maps to
		// NUMERIC affinity, so a date string that does not parse as a number is stored as text.
		sqlList.add("CREATE TABLE [apcshead] ("
		+"[Key] INTEGER PRIMARY KEY DEFAULT 0,"
		+"[DateEntered] DATETIME,"
		+"[DateInvoiced] DATETIME,"
		+"[InvNum] INTEGER DEFAULT 0,"
		+"[Ztill] TEXT(10),"
		+"[Znum] INTEGER DEFAULT 0,"
		+"[TaxCode] TEXT(50),"
		+"[Tax] FLOAT DEFAULT 0,"
		+"[CustomerID] INTEGER,"
		+"[openBy] TEXT(10),"
		+"[CustomerCode] TEXT(50),"
		+"[OrderID] TEXT(50),"
		+"[OrderIdExt] TEXT(20),"
		+"[remoteDisplay] BIT  ,"
		+"[serverId] TEXT(10),"
		+"[tableId] TEXT(10),"
		+"[CarryOut] BIT  ,"
		+"[Request] TEXT(50),"
		+"[PreAuthId] TEXT(50),"
		+"[PreAuthCode] TEXT(5),"
		+"[PreAuthNumber] TEXT(25),"
		+"[PreAuthExp] TEXT(5),"
		+"[PreAuthApproval] TEXT(50),"
		+"[PreAuthHolder] TEXT(50),"
		+"[PreAuthAmount] FLOAT DEFAULT 0.00,"
		+"[DiscountItem] TEXT(50),"
		+"[DiscountPercent] FLOAT DEFAULT 0.00,"
		+"[GuestCount] SMALLINT DEFAULT 0,"
		+"[AutoTip] BIT  ,"
		+"[ReceiptEmail] TEXT(250),"
		+"[OriginalInvoice] INTEGER,"
		+"[OrderFired] BIT  ,"
		+"[CheckPrinted] BIT  "	
		+")");
		// Six single-column indexes follow, one per lookup column. Each speeds queries that filter
		// or sort on that column and adds work to every insert and update of apcshead. Tables and
		// indexes share one namespace, so each index name must differ from every table and index
		// name in the schema.
		sqlList.add("CREATE INDEX [HeadInvNum] ON [apcshead] (InvNum ASC)");
		sqlList.add("CREATE INDEX [HeadOrderID] ON [apcshead] (OrderID ASC)");
		sqlList.add("CREATE INDEX [HeadRemoteDisplay] ON [apcshead] (remoteDisplay ASC)");
		sqlList.add("CREATE INDEX [HeadTaxCode] ON [apcshead] (TaxCode ASC)");
		sqlList.add("CREATE INDEX [HeadZnum] ON [apcshead] (Znum ASC)");
		sqlList.add("CREATE INDEX [HeadZtill] ON [apcshead] (Ztill ASC)");
		// HeadKey holds the Key of an apcshead row by value only. No foreign key is declared, so
		// SQLite accepts a line whose HeadKey matches no header and keeps the lines when a header
		// is deleted. The parser ignores the space before [List]. The vat columns default to 0.00
		// and the quantity and price columns to 0.
		sqlList.add("CREATE TABLE [apcsitem] ("
		+"[Key] INTEGER PRIMARY KEY DEFAULT 0,"
		+"[HeadKey] INTEGER DEFAULT 0,"
		+"[ItemID] TEXT(50),"
		+"[Sort] TEXT(5),"
		+"[Quantity] FLOAT DEFAULT 0,"
		+"[Price] FLOAT DEFAULT 0,"
		+" [List] FLOAT DEFAULT 0,"   
		+"[Ext] FLOAT DEFAULT 0,"
		+"[Txbl] BIT  ,"
		+"[Cost] FLOAT DEFAULT 0,"
		+"[Status] TEXT(1),"
		+"[ChgPri] TEXT(10),"
		+"[OrigPrice] FLOAT DEFAULT 0,"
		+"[User] TEXT(10),"
		+"[TaxCode] TEXT(50),"
		+"[Ztill] TEXT(50),"
		+"[Znum] INTEGER DEFAULT 0,"
		+"[IType] TEXT(50),"
		+"[remoteDisplay] BIT,"
		+"[vatTax] FLOAT DEFAULT 0.00,"
		+"[vatTax2] FLOAT DEFAULT 0.00,"
		+"[vatGross] FLOAT DEFAULT 0.00,"
		+"[serialNumber] TEXT(50),"
		+"[CarryOut] BIT  ,"
		+"[DisplayOnly] BIT  ,"
		+"[Category] TEXT(50),"
		+"[CompReason] INTEGER DEFAULT 0,"
		+"[CompAmount] FLOAT DEFAULT 0.00,"
		+"[Manager] TEXT(20),"
		+"[Hidden] BIT  ,"
		+"[Created] TEXT(50),"
		+"[MasterLine] INTEGER,"
		+"[ChangedQuantity] TEXT(50))"
		);
		// Lets the lines of one header be found by HeadKey without scanning the whole table. The
		// indexes after it do the same for ItemID, remoteDisplay, TaxCode and Znum.
		sqlList.add("CREATE INDEX [HeadKey] ON [apcsitem] (HeadKey ASC)");
		sqlList.add("CREATE INDEX [ItemID] ON [apcsitem] (ItemID ASC)");
		sqlList.add("CREATE INDEX [LineRemoteDisplayInd] ON [apcsitem] (remoteDisplay ASC)");
		sqlList.add("CREATE INDEX [TaxCodeLine] ON [apcsitem] (TaxCode ASC)");
		sqlList.add("CREATE INDEX [ZnumLine] ON [apcsitem] (Znum ASC)");
		// The seed rows below place keys with PosX 1 to 7 and PosY 1, 2 and 9, and set Width and
		// Height to 1 or 2. Page groups the keys, and KeyNum numbers them within a page. The id
		// column is lower-case [id], unlike the ID used by most other tables; SQLite matches
		// identifiers without regard to case.
		sqlList.add("CREATE TABLE [apcskeys] ([id] Integer PRIMARY KEY AUTOINCREMENT,"
		+"[Page] TEXT(10),"
		+"[KeyNum] SMALLINT DEFAULT 0,"   
		+"[Name] TEXT(50),"			
		+"[Type] TEXT(1),"
		+"[CR] BIT  ,"
		+"[Text] TEXT(50),"
		+"[Color] INTEGER,"
		+"[Height] INTEGER,"
		+"[NoRepeat] BIT  ,"
		+"[PosX] INTEGER,"
		+"[PosY] INTEGER,"
		+"[TextColor] INTEGER,"
		+"[Width] INTEGER,"
		+"[imageName] TEXT(50),"
		+"[keySetName] TEXT(50))"
		);
		// KeyNum and Page are indexed separately. A query that filters on both usually walks one
		// index and checks the other column row by row.
		sqlList.add("CREATE INDEX [KeyNum] ON [apcskeys] (KeyNum ASC)");
		sqlList.add("CREATE INDEX [Page] ON [apcskeys] (Page ASC)");
		// Tender rows. Tran holds a transaction number by value, with no foreign key to apcshead.
		// glnum and Created are plain TEXT with no length. ResponseData is LONGTEXT, which gets
		// TEXT affinity because the type name contains TEXT. Amount defaults to 0.0, and Tran and
		// Znum to 0.
		sqlList.add( "CREATE TABLE [apcstend] ("
				+"[Key] INTEGER PIMARY KEY DEFAULT 0,"	
				+"[Tran] INTEGER DEFAULT 0,"	
				+"[Date] DATETIME,"	
				+"[Code] TEXT(2),"	
				+"[Status] TEXT(1),"	
				+"[Amount] FLOAT DEFAULT 0.0,"		
				+"[ccnum] TEXT(25),"	
				+"[ccexp] TEXT(5),"	
				+"[ccaprval] TEXT(25),"	
				+"[glnum] TEXT,"			
				+"[Ztill] TEXT(10),"
				+"[Znum] INTEGER DEFAULT 0,"
				+"[User] TEXT(10),"
				+"[CCTransactionID] TEXT(50),"
				+"[CardHolder] TEXT(50),"
				+"[CCMessage] TEXT(50),"
				+"[SignatureStatus] TEXT(20),"
				+"[Manager] TEXT(20),"
				+"[ResponseData] LONGTEXT," 
				+"[Created] TEXT,"
				+"[MasterId] INTEGER)" );
				// Six single-column indexes on this table, including ccnum and glnum. They follow
				// the table in the queue, so they run only after its CREATE TABLE; if that
				// statement failed, each index fails in turn and is reported on its own.
				sqlList.add("CREATE INDEX [ccnumTend] ON [apcstend] (ccnum ASC)");
				sqlList.add("CREATE INDEX [CodeTend] ON [apcstend] (Code ASC)");
				sqlList.add("CREATE INDEX [glnumTend] ON [apcstend] (glnum ASC)");
				sqlList.add("CREATE INDEX [KeyTend] ON [apcstend] (Key ASC)");
				sqlList.add("CREATE INDEX [TranTend] ON [apcstend] (Tran ASC)");
				sqlList.add("CREATE INDEX [ZnumTend] ON [apcstend] (Znum ASC)"); 
		// Names that contain spaces or a slash, such as [Item Id] or [G/L Sales Account], must
		// stay quoted with brackets or double quotes in every query. Available and OnHand default
		// to 0.00. The five Sales Price columns, Cost and the other numeric columns stay NULL when
		// an insert omits them.
		sqlList.add("CREATE TABLE [apinms] ("
		+"[ID] Integer PRIMARY KEY AUTOINCREMENT,"  
		+"[Item Id] TEXT(50),"
		+"[ItemName] TEXT,"
		+"[item description] TEXT(30),"
		+"[Item Class] INTEGER,"
		+"[Inactive] TEXT,"
		+"[description for sales] TEXT,"
		+"[Sales Price 1] FLOAT,"			
		+"[Sales Price 2] FLOAT,"			
		+"[Sales Price 3] FLOAT,"			
		+"[Sales Price 4] FLOAT,"			
		+"[Sales Price 5] FLOAT,"			
		+"[Unit of Measure] TEXT,"			
		+"[Item Type] TEXT,"			  
		+"[G/L Sales Account] TEXT,"			
		+"[G/L Inventory Account] TEXT,"
		+"[G/L COGS/Salary Acct] TEXT,"
		+"[Cost] FLOAT,"					
		+"[Item Tax Type] INTEGER,"
		+"[Location] TEXT,"
		+"[scale] BIT  ,"
		+"[Item Note] TEXT,"
		+"[NoDiscount] BIT  ,"
		+"[VatTaxCode] TEXT(5),"
		+"[changed] BIT  ,"
		+"[TrackAvailable] NVARCHAR(25)  ,"
		+"[Available] FLOAT DEFAULT 0.00,"
		+"[IsStock] BIT  ,"
		+"[ProductCategory] TEXT(50),"
		+"[ChoiceGroup] TEXT(20),"
		+"[serialized] BIT  ,"
		+"[Imported] BIT  ,"
		+"[MasterItem] TEXT(50),"
		+"[IsGroup] BIT  ,"
		+"[IsBundle] BIT  ," 
		+"[Updated] DATETIME,"
		+"[OnHand] FLOAT DEFAULT 0.00,"
		+"[LoyaltyCost] INTEGER)"
		);
		// UNIQUE makes a second row with the same [Item Id] fail with a constraint error, for
		// example inserting A1 twice. SQLite treats NULLs as distinct, so several rows may still
		// leave [Item Id] NULL. Comparison uses the default binary collation, so a1 and A1 count
		// as different ids.
		sqlList.add("CREATE UNIQUE INDEX [InvItem ID] ON [apinms] ([Item Id] ASC)");
		// A plain index on the description; unlike the one above it allows duplicates.
		sqlList.add("CREATE INDEX [InvItemDescription] ON [apinms] ([item description] ASC)");
		// Tax amounts per authority, with an autoincrement ID. Key defaults to 0 and has no index;
		// TaxAuth and Znum get the two indexes below.
		sqlList.add("CREATE TABLE [aptax] ([ID] Integer PRIMARY KEY AUTOINCREMENT,"
		+"[Key] INTEGER DEFAULT 0,"	
		+"[TaxAuth] TEXT(50),"
		+"[Tax] FLOAT DEFAULT 0,"
		+"[Ztill] TEXT(10),"
		+"[Znum] INTEGER DEFAULT 0)");
		sqlList.add("CREATE INDEX [TaxTaxCode] ON [aptax] (TaxAuth ASC)");
		sqlList.add("CREATE INDEX [TaxZnum] ON [aptax] (Znum ASC)");
		// One row per till. The seed rows near the end give explicit IDs 7, 8 and 9, so with
		// AUTOINCREMENT the next till inserted without an ID gets 10. In, Z, IsAutoZ and
		// OpenSalesOnly are BIT flags, and [In] needs its brackets because IN is a keyword.
		sqlList.add("CREATE TABLE [aptill] ([ID] Integer PRIMARY KEY AUTOINCREMENT,"
		+"[till] TEXT(10),"
		+"[In] BIT  ,"
		+"[Z] BIT  ,"
		+"[StartCash] FLOAT DEFAULT 0,"	
		+"[Znum] INTEGER DEFAULT 0,"	
		+"[User] TEXT(10),"	
		+"[IsAutoZ] BIT  ,"	
		+"[AutoZTime] DATETIME,"	
		+"[NosaleCount] INTEGER,"	
		+"[Station] TEXT(50),"	
		+"[Drawer] SMALLINT DEFAULT 0,"	
		+"[OpenSalesOnly] BIT  ,"	
		+"[GlDepartment] TEXT(20))"	
		); 	   	
		sqlList.add("CREATE INDEX [TillCode] ON [aptill] (till ASC)");
		sqlList.add("CREATE INDEX [TillZnum] ON [aptill] (Znum ASC)");
		// Tender codes. Code is TEXT(2) and every seeded code has two characters, though SQLite
		// would accept a longer one. The seeded ids are 1, 25 to 28, 59, 60 and 61, so the next
		// autoincrement id is 62.
		sqlList.add("CREATE TABLE [aptndcd] ([id] Integer PRIMARY KEY AUTOINCREMENT,"
				+"[Code] TEXT(2),"
				+"[Description] TEXT(25),"
				+"[type] TEXT(1),"							   
				+"[glact] TEXT,"  	 	
				+"[Button] TEXT(17),"
				+"[Active] BIT  ,"
				+"[OpenCd] BIT  ,"
				+"[MaxChange] FLOAT,"
				+"[CardType] TEXT(20))"
				);	
		// Not unique, so nothing stops two tender rows from sharing a Code.
		sqlList.add("CREATE INDEX [TendCode] ON [aptndcd] (Code ASC)");
		// Tax authorities, keyed by an autoincrement [key], with the authority's text ID in a
		// separate TEXT(50) column. No authority rows are seeded here. Rate defaults to 0.
		sqlList.add("CREATE TABLE [aptxauth] ([key] Integer PRIMARY KEY AUTOINCREMENT,"	
				+"[ID] TEXT(50),"	
				+"[Name] TEXT(50),"		
				+"[Rate] FLOAT DEFAULT 0,"		
				+"[GlAct] TEXT)");		
		// A tax code names up to five authorities in Auth1 to Auth5; a sixth would need a schema
		// change. The one seeded code leaves all five NULL.
		sqlList.add("CREATE TABLE [aptxcode] ([key] Integer PRIMARY KEY AUTOINCREMENT,"
				+"[Code] TEXT(50),"
				+"[Description] TEXT(50),"		
				+"[Auth1] TEXT(50),"
				+"[Auth2] TEXT(50),"					   						   
				+"[Auth3] TEXT(50),"					   						   			
				+"[Auth4] TEXT(50),"					   						   			
				+"[Auth5] TEXT(50))");	
		sqlList.add("CREATE INDEX [TaxAuthCode] ON [aptxcode] (Code ASC)");
		// Besides user and password, each account row holds four Digest and Salt pairs typed
		// BINARY. SQLite gives BINARY NUMERIC affinity, but blobs written through bound parameters
		// are still stored as blobs. [group] is a keyword, so it must be quoted in every query, as
		// the UserGroup index below does.
		sqlList.add("CREATE TABLE [apuser] ("
				+"[ID] Integer PRIMARY KEY AUTOINCREMENT,"									   
				+"[user] TEXT(10),"
				+"[password] TEXT(20),"
				+"[group] TEXT(10),"
				+"[Logout] INTEGER,"
				+"[till] TEXT(10),"
				+"[SingleTill] BIT," 
				+"[ServerId] INTEGER,"
				+"[IsServer] BIT,"
				+"[Digest] BINARY,"
				+"[Salt] BINARY," 
				+"[Locked] DATETIME,"
				+"[CodeChanged] DATETIME,"
				+"[PreviousDigest] BINARY,"
				+"[PreviousSalt] BINARY,"
				+"[SecondPreviousDigest] BINARY,"
				+"[SecondPreviousSalt] BINARY,"
				+"[ThirdPreviousDigest] BINARY,"
				+"[ThirdPreviousSalt] BINARY)");
				sqlList.add("CREATE INDEX [UserGroup] ON [apuser] ([group] ASC)");	
				sqlList.add("CREATE INDEX [UserPassword] ON [apuser] (password ASC)");	
				// Access and Access2 are integers. The seeded groups fill only Access and leave
				// Access2 NULL, and Access defaults to 0 when it is omitted.
				sqlList.add("CREATE TABLE [apusrgrp] ([ID] Integer PRIMARY KEY AUTOINCREMENT,"
				+"[GRP] TEXT(10),"
				+"[Access] INTEGER DEFAULT 0,"
				+"[Access2] INTEGER)");	
				sqlList.add("CREATE INDEX [UserGroupGROUP] ON [apusrgrp] (GRP ASC)");	
				// The sale fields here are TEXT rather than numbers, so SaleDollars, SaleCents and
				// SaleAmount compare and sort as strings unless a query casts them; for example,
				// '9' sorts after '10'. Price is FLOAT and Quantity is INTEGER.
				sqlList.add("CREATE TABLE [barcode] ("
				//Barcodes
				+"[ID] Integer PRIMARY KEY AUTOINCREMENT,"
				+"[ItemCode] TEXT(50),"
				+"[ItemDescription] TEXT(30),"
				+"[DescriptionForSales] TEXT,"
				+"[Price] FLOAT,"
				+"[Quantity] INTEGER,"
				+"[SaleStart] TEXT(20),"
				+"[SaleEnd] TEXT(20),"
				+"[SaleDollars] TEXT(50),"
				+"[SaleCents] TEXT(20),"
				+"[SaleQuantity] TEXT(5),"
				+"[SaleAmount] TEXT(20))"	);
				sqlList.add("CREATE INDEX [BarcodeItemCode] ON [barcode] (ItemCode ASC)");	
				// Card batch totals. Count defaults to 0 and Total to 0.00, so a batch inserted
				// without either starts from zero.
				sqlList.add("CREATE TABLE [CCBatch] ("
				+"[Id] Integer PRIMARY KEY AUTOINCREMENT,"
				+"[BatchId] TEXT(50),"
				+"[Date] DATETIME,"
				+"[Terminal] TEXT(50),"			 
				+"[Operator] TEXT(50),"
				+"[Card] TEXT(50),"
				+"[Count] INTEGER DEFAULT 0,"
				+"[Total] FLOAT DEFAULT 0.00)");
				// Card transactions. Amount and Gratuity default to 0.00, and the reference and
				// auth-code columns are NULL unless set.
				sqlList.add("CREATE TABLE [CCTransactions] ("
				+"[Id] Integer PRIMARY KEY AUTOINCREMENT,"
				+"[CCTransactionId] TEXT(50),"
				+"[TrackData] TEXT,"
				+"[AccountNumber] TEXT(50),"
				+"[Expires] TEXT(5),"
				+"[Amount] FLOAT DEFAULT 0.00,"
				+"[Reference] TEXT(50),"
				+"[PreAuthCode] TEXT(50),"
				+"[PostAuthCode] TEXT(50),"
				+"[Gratuity] FLOAT DEFAULT 0.00)");
				// [Group], [Order] and [Column] are SQL keywords and must stay quoted in queries.
				// Row, Column, Wide and High default to 0. ButtonText allows up to 100 characters
				// by declaration only.
				sqlList.add("CREATE TABLE [ChoiceKeys] ("
				+"[Group] TEXT(20),"
				+"[Id] Integer PRIMARY KEY AUTOINCREMENT,"
				+"[Page] INTEGER,"
				+"[Required] BIT  ,"
				+"[Color] INTEGER,"
				+"[Order] INTEGER,"
				+"[TextColor] INTEGER,"
				+"[Text] TEXT(80),"
				+"[ButtonText] TEXT(100),"
				+"[Cr] BIT  ,"
				+"[NoRepeat] BIT  ,"  
				+"[ItemCode] TEXT(50),"
				+"[Row] INTEGER DEFAULT 0,"
				+"[Column] INTEGER DEFAULT 0,"
				+"[Wide] INTEGER DEFAULT 0,"
				+"[High] INTEGER DEFAULT 0," 
				+"[ImageName] TEXT(50))");   	   
				// Stores only an id and a description; the 250-character length is not enforced.
				sqlList.add("CREATE TABLE [CompReasons] ([Id] Integer PRIMARY KEY AUTOINCREMENT,"		
				+"[Description] TEXT(250))"
				);
				// Nothing in the schema limits this table to one row; the seed INSERT below is the
				// only thing that creates one, with ID 1. lineKeyFactor, NextBackupDays,
				// ItemsVersion and IncludeTips default to 0, and CCReceiptAmount to 0.00.
				sqlList.add("CREATE TABLE [Control] ("
				+"[ID] Integer PRIMARY KEY AUTOINCREMENT,"		
				+"[QuantityLow] FLOAT,"
				+"[QuantityHigh] FLOAT,"
				+"[PriceLow] FLOAT,"
				+"[PriceHigh] FLOAT,"   
				+"[Class] TEXT(30),"
				+"[NewSerialNo] TEXT(50),"			
				+"[LastVersion] TEXT(50),"				
				+"[BarCodePrefix] TEXT(10),"				
				+"[BarCodeItemStart] INTEGER,"
				+"[BarCodeItemLength] INTEGER,"
				+"[BarCodePriceStart] INTEGER,"
				+"[BarCodePriceLength] INTEGER,"
				+"[BarCodePriceDivisor] INTEGER,"
				+"[BarCodeWeightStart] INTEGER,"
				+"[BarCodeWeightLength] INTEGER,"
				+"[BarCodeWeightDivisor] INTEGER,"
				+"[InterfaceType] TEXT(1),"
				+"[PrintSKU] BIT  ,"
				+"[tips] BIT  ,"
				+"[OESubscriptionServer] TEXT,"
				+"[OERequestServer] TEXT,"
				+"[Site] TEXT(50),"
				+"[OEEncType] TEXT(50),"
				+"[OEAppLogin] TEXT(50),"
				+"[OEAppData] TEXT(50),"
				+"[useVAT] BIT  ,"
				+"[OETicket] TEXT(50),"
				+"[lineKeyFactor] INTEGER DEFAULT 0,"
				+"[printCustomerCompanyName] BIT  ,"
				+"[printCustomerName] BIT  ,"
				+"[printCustomerContact] BIT  ,"
				+"[printCustomerAddress] BIT  ,"
				+"[printCustomerPhone] BIT  ,"
				+"[country] TEXT(10),"
				+"[buttonStyleImage] BIT  ,"
				+"[LastBackupDate] DATETIME,"
				+"[LastBackupPath] TEXT,"
				+"[NextBackupDays] SMALLINT DEFAULT 0,"
				+"[ItemsVersion] INTEGER DEFAULT 0,"
				+"[CarryOutTaxCode] TEXT(5),"
				+"[CCReceiptAmount] FLOAT DEFAULT 0.00,"
				+"[SendTips] BIT  ,"
				+"[IncludeTips] SMALLINT DEFAULT 0,"
				+"[Reprice] BIT  ,"
				+"[ArchiveTime] TEXT(30),"
				+"[EmailReceipts] BIT  ,"
				+"[EmailSMTPPort] TEXT(30),"
				+"[EmailSMTPServer] TEXT(230),"
				+"[EmailAccount] TEXT(230),"
				+"[EmailPassword] TEXT(30),"
				+"[EmailSubject] TEXT)"
				);
				// Pairs a customer code with an item by value. No uniqueness is declared, so the
				// same pair can appear twice.
				sqlList.add("CREATE TABLE [CustomerDiscounts] ("
				+"[Id] Integer PRIMARY KEY AUTOINCREMENT,"
				+"[CustomerCode] TEXT(50),"
				+"[Item] TEXT(50)"
				+")");	
				// The table-level UNIQUE with COLLATE NOCASE makes customer codes clash regardless
				// of ASCII letter case: inserting abc after ABC fails. SQLite builds an automatic
				// index to enforce this constraint. Balance defaults to 0.00.
				sqlList.add("CREATE TABLE [customers] ("
				+"[ID] Integer PRIMARY KEY AUTOINCREMENT,"
				+"[CustomerCode] TEXT(50),"
				+"[CompanyName] TEXT(50),"
				+"[First] TEXT(50),"
				+"[Middle] TEXT(5),"
				+"[Last] TEXT(50),"
				+"[Contact] TEXT(50),"         
				+"[Phone] TEXT(50),"
				+"[Fax] TEXT(50),"
				+"[AltPhone] TEXT(50),"
				+"[BillTo1] TEXT(50),"
				+"[BillTo2] TEXT(50)," 
				+"[BillTo3] TEXT(50)," 
				+"[BillTo4] TEXT(50)," 
				+"[BillTo5] TEXT(50),"		
				+"[Terms] TEXT(30),"
				+"[LastChanged] DATETIME,"
				+"[Uploaded] BIT  ,"
				+"[PriceLevel] SMALLINT,"
				+"[CreditLimit] FLOAT,"
				+"[ResaleNo] TEXT(50),"
				+"[Taxable] BIT  ," 
				+"[CustFld1] TEXT(50),"
				+"[CustFld2] TEXT(50),"
				+"[CustFld3] TEXT(50),"
				+"[CustFld4] TEXT(50),"
				+"[CustFld5] TEXT(50),"
				+"[CustFld6] TEXT(50),"
				+"[CustFld7] TEXT(50),"
				+"[CustFld8] TEXT(50),"
				+"[CustFld9] TEXT(50),"
				+"[CustFld10] TEXT(50)," 
				+"[CustFld11] TEXT(50)," 
				+"[CustFld12] TEXT(50)," 
				+"[CustFld13] TEXT(50)," 
				+"[CustFld14] TEXT(50)," 
				+"[CustFld15] TEXT(50)," 
				+"[Notes] LONGTEXT," 
				+"[Type] TEXT(31)," 
				+"[Email] TEXT(100)," 
				+"[notNew] BIT  ,"	  
				+"[TaxCode] TEXT(50)," 
				+"[Balance] FLOAT DEFAULT 0.00,"	
				+"[City] TEXT(50),"	
				+"[State] TEXT(50),"		
				+"[Country] TEXT(50),"
				+"[PostCode] TEXT(20)," 	  
				+" UNIQUE([CustomerCode] COLLATE NOCASE))"
				);
				// A second index on CustomerCode, using the default binary collation. It serves
				// equality tests under binary rules, which the NOCASE index behind the UNIQUE
				// constraint cannot serve.
				sqlList.add("CREATE INDEX [CustomerCode] ON [customers] (CustomerCode ASC)");
				// Holds a code, a quantity defaulting to 0.00, an Item and two BIT flags. Neither
				// this table nor the next three get an index, so lookups on them scan every row.
				sqlList.add("CREATE TABLE [FollowOnItems] ([Id] Integer PRIMARY KEY AUTOINCREMENT,"	
				+"[code] TEXT(50),"
				+"[quantity] FLOAT DEFAULT 0.00,"   
				+"[Item] TEXT(50),"
				+"[isItem] BIT  ,"			
				+"[ask] BIT  )");
				sqlList.add("CREATE TABLE [FoodStampTypes] ([ID] Integer PRIMARY KEY AUTOINCREMENT,"	
				+"[ItemType] TEXT(50))");
				sqlList.add("CREATE TABLE [ItemCategories] ([Id] Integer PRIMARY KEY AUTOINCREMENT,"	
				+"[Type] TEXT(50),"   
				+"[Category] TEXT(50))");
				// ItemKey and ItemCode refer to items only by value; no constraint ties them to
				// apinms.
				sqlList.add("CREATE TABLE [ItemChoices] ([Id] Integer PRIMARY KEY AUTOINCREMENT,"	
				+"[ItemKey] INTEGER,"
				+"[Text] TEXT,"  
				+"[ItemCode] TEXT(50))");
				// Rows list DetailItem quantities and prices under a MasterItem. The
				// GroupMasterItem index below lets all detail rows of one master be found without
				// a full scan.
				sqlList.add("CREATE TABLE [ItemGroups] ("
				+"[ID] Integer PRIMARY KEY AUTOINCREMENT," 
				+"[MasterItem] TEXT(50)," 
				+"[DetailItem] TEXT(50)," 
				+"[Quantity] FLOAT,"
				+"[Print] BIT  ,"
				+"[Price] FLOAT)"
				); 
				sqlList.add("CREATE INDEX [GroupMasterItem] ON [ItemGroups] (MasterItem ASC)");							 
				// LineId is INTEGER PRIMARY KEY without AUTOINCREMENT, so it is the rowid itself.
				// Each line id holds one description, and inserting an existing LineId fails
				// unless the statement uses INSERT OR REPLACE.
				sqlList.add("CREATE TABLE [ItemsChangedDescription] ([LineId] INTEGER PRIMARY KEY,"	
				+"[Description] TEXT(30))");
				// Running totals per customer code, both defaulting to 0.00. CustomerCode is
				// neither unique nor indexed here, so nothing stops two rows for one code.
				sqlList.add("CREATE TABLE [LoyaltyCustomer] ([Id] Integer PRIMARY KEY AUTOINCREMENT," 
				+"[CustomerCode] TEXT(50),"
				+"[PurchasedQuantity] FLOAT DEFAULT 0.00,"   
				+"[PurchasedTotal] FLOAT DEFAULT 0.00," 
				+"[LastReward] TEXT)"); 
				// Name is a TEXT primary key, so each non-null name appears once. Unlike an
				// INTEGER PRIMARY KEY it is not the rowid, and SQLite still lets several rows hold
				// NULL in it. Each day of the week has its own BIT flag.
				sqlList.add("CREATE TABLE [LoyaltyPointsProgram] ("
				+"[Name] TEXT PRIMARY KEY,"
				+"[StartDate] DATETIME,"
				+"[EndDate] DATETIME,"
				+"[FromTime] INTEGER,"
				+"[ThruTime] INTEGER,"
				+"[Sunday] BIT  ,"
				+"[Monday] BIT  ,"
				+"[Tuesday] BIT  ,"
				+"[Wednesday] BIT  ,"
				+"[Thursday] BIT  ,"
				+"[Friday] BIT  ,"
				+"[Saturday] BIT  ,"
				+"[ItemCode] TEXT," 
				+"[ItemType] TEXT," 
				+"[Points] FLOAT," 
				+"[OnQuantity] BIT  )");
				// BuyTypes and RewardTypes are LONGTEXT, which SQLite treats with TEXT affinity.
				// Both Buy thresholds default to 0.00.
				sqlList.add("CREATE TABLE [LoyaltyProgram] ("
				+"[Id] Integer PRIMARY KEY AUTOINCREMENT," 
				+"[BuyQuantity] FLOAT DEFAULT 0.00,"   
				+"[BuyTotal] FLOAT DEFAULT 0.00,"		
				+"[BuyTypes] LONGTEXT,"		
				+"[RewardTypes] LONGTEXT)");	
				// ItemId is the TEXT primary key, so an item is listed at most once apart from
				// NULLs.
				sqlList.add("CREATE TABLE [NoPartialQuantityItems] ("
				+"[ItemId] TEXT PRIMARY KEY,"  
				+"[ItemType] TEXT)"); 
				sqlList.add("CREATE TABLE [OperatorMessages] ("
				+"[Id] Integer PRIMARY KEY AUTOINCREMENT,"	
				+"[code] TEXT(50),"
				+"[message] TEXT)");	
				// [End] is a keyword and must stay quoted. PriceLevel, Start and End default to 0,
				// and each day has its own BIT flag.
				sqlList.add("CREATE TABLE [PriceLevelTimes] ("
				+"[Id] Integer PRIMARY KEY AUTOINCREMENT,"  
				+"[PriceLevel] INTEGER DEFAULT 0,"							   
				+"[Sunday] BIT  ,"
				+"[Monday] BIT  ,"
				+"[Tuesday] BIT  ,"
				+"[Wednesday] BIT  ," 	 	
				+"[Thursday] BIT  ,"  	 	
				+"[Friday] BIT  ,"  	 				   	 				   
				+"[Saturday] BIT  ,"
				+"[Start] INTEGER DEFAULT 0,"				   
				+"[End] INTEGER DEFAULT 0)");
				sqlList.add("CREATE TABLE [Processors] ("
				+"[Id] Integer PRIMARY KEY AUTOINCREMENT,"		
				+"[Name] TEXT(200),"
				+"[Code] TEXT(20)" 	 	
				+")"
				);		
				sqlList.add("CREATE TABLE [ProductCategories] ("
				+"[ID] Integer PRIMARY KEY AUTOINCREMENT,"  
				+"[ProductCategoryID] TEXT(50),"
				+"[SalesAccount] TEXT(50),"
				+"[FoodStamp] BIT  )"
				); 
				// Each row records an original and a new transaction number, both defaulting to 0,
				// plus the user and a DATETIME.
				sqlList.add("CREATE TABLE [Reopen] ("
				+"[Id] Integer PRIMARY KEY AUTOINCREMENT,"		
				+"[OriginalTransaction] INTEGER DEFAULT 0,"
				+"[NewTransaction] INTEGER DEFAULT 0,"
				+"[User] TEXT(20)," 
				+"[Date] DATETIME)"
				);		
				// Sequence and MasterSequence default to 0, and Cash and StartCash to 0.00, so a
				// row inserted with only Till and times starts at zero.
				sqlList.add("CREATE TABLE [Resets] ("
				+"[Id] Integer PRIMARY KEY AUTOINCREMENT,"  	
				+"[Till] TEXT(50)," 
				+"[Sequence] INTEGER DEFAULT 0," 
				+"[Station] TEXT(50)," 
				+"[StartTime] DATETIME," 
				+"[EndTime] DATETIME," 
				+"[Cash] FLOAT DEFAULT 0.00,"
				+"[StartCash] FLOAT DEFAULT 0.00,"
				+"[MasterSequence] INTEGER DEFAULT 0)"
				);
				// [Group], [Start] and [End] need quoting. Start and End are DATETIME while
				// FromTime and ThruTime are INTEGER, so the two kinds of bound are stored
				// differently. None of the pricing columns has a default.
				sqlList.add("CREATE TABLE [SalePrice] ("
				+"[ID] Integer PRIMARY KEY AUTOINCREMENT,"  	
				+"[Group] TEXT(50)," 
				+"[Item] TEXT(50)," 
				+"[Start] DATETIME," 
				+"[End] DATETIME," 
				+"[Discount] FLOAT," 
				+"[Quantity] FLOAT," 
				+"[ForPrice] FLOAT," 
				+"[FromTime] INTEGER," 
				+"[ThruTime] INTEGER," 
				+"[Sunday] BIT  ,"
				+"[Monday] BIT  ,"
				+"[Tuesday] BIT  ,"
				+"[Wednesday] BIT  ,"
				+"[Thursday] BIT  ,"
				+"[Friday] BIT  ,"
				+"[Saturday] BIT  ,"
				+"[QuantityLevel] FLOAT,"
				+"[QuantityPrice] FLOAT,"
				+"[InitialQuantity] INTEGER,"
				+"[NextDiscountPct] FLOAT,"
				+"[NextDiscountPrice] FLOAT)"
				);	  
				// No row is seeded, so this table starts empty. DatabaseVersion is declared
				// TEXT(30).
				sqlList.add("CREATE TABLE [Stations] ("
				+"[Id] Integer PRIMARY KEY AUTOINCREMENT,"		
				+"[Name] TEXT(50)," 
				+"[Path] TEXT," 
				+"[DatabaseVersion] TEXT(30)" 
				+")");	
				// Turn, X and Y are SMALLINT and default to 0. The single seed row below places
				// its table at X 385, Y 172.
				sqlList.add("CREATE TABLE [Tables] ("
				+"[Id] Integer PRIMARY KEY AUTOINCREMENT,"		
				+"[Name] TEXT(50)," 
				+"[Room] TEXT(50)," 
				+"[Type] TEXT(20),"
				+"[Turn] SMALLINT DEFAULT 0,"
				+"[X] SMALLINT DEFAULT 0," 
				+"[Y] SMALLINT DEFAULT 0)");
				sqlList.add("CREATE TABLE [Terms] ("
				+"[ID] Integer PRIMARY KEY AUTOINCREMENT,"  	
				+"[DiscountDays] INTEGER DEFAULT 0," 
				+"[DiscountPercent] FLOAT DEFAULT 0.00,"    
				+"[Terms] TEXT(30)," 
				+"[DaysUntilDue] INTEGER)"
				);	
				// TenderKey is the rowid alias, so each tender key holds at most one signature,
				// and the XML is stored with TEXT affinity.
				sqlList.add("CREATE TABLE [TxnSignatures] ("
				+"[TenderKey] INTEGER PRIMARY KEY,"  	
				+"[SignatureXml] LONGTEXT" 
				+")"
				);
				// Quantity defaults to 0.00, and ItemCode and StockItem are kept by value only.
				sqlList.add("CREATE TABLE [UnitOfMeasure] ("
				+"[Id] Integer PRIMARY KEY AUTOINCREMENT,"  	
				+"[ItemCode] TEXT(50)," 
				+"[StockItem] TEXT(200),"      
				+"[Quantity] FLOAT DEFAULT 0.00)"
				);	
				// Rate and Rate2 default to 0.00, and isPiggyback is a BIT flag. Code is TEXT(5),
				// and no seeded code is longer than three characters.
				sqlList.add("CREATE TABLE [VatCode] ("
				+"[Id] Integer PRIMARY KEY AUTOINCREMENT,"  	
				+"[Code] TEXT(5)," 
				+"[Description] TEXT(50)," 
				+"[Rate] FLOAT DEFAULT 0.00,"
				+"[Rate2] FLOAT DEFAULT 0.00," 
				+"[isPiggyback] BIT  )"
				);	
				// The seed INSERTs start here and run after every CREATE above. Each gives its id
				// explicitly, and AUTOINCREMENT then continues after the largest seeded id.
				// Double-quoted names in the column lists are identifiers, matched without regard
				// to case.
				sqlList.add("INSERT INTO Tables (\"Id\", \"Name\", \"Room\", \"Type\", \"Turn\", \"X\", \"Y\") values (1, 'MAIN-1', 'MAIN', 'Bar-1', 0, 385, 172)");             
				// The list holds 50 column names and 50 values, paired by position. If the counts
				// drift apart, SQLite rejects the statement, the loop reports it and no settings
				// row exists. NextBackupDays is given NULL outright, so it stays NULL despite
				// DEFAULT 0, because defaults apply only to omitted columns. Class and Site are
				// omitted and therefore NULL.
				sqlList.add("INSERT INTO Control (\"ID\", \"QuantityLow\", \"QuantityHigh\", \"PriceLow\", \"PriceHigh\", \"NewSerialNo\", \"LastVersion\", \"BarCodePrefix\", \"BarCodeItemStart\", \"BarCodeItemLength\", \"BarCodePriceStart\", \"BarCodePriceLength\", \"BarCodePriceDivisor\", \"BarCodeWeightStart\", \"BarCodeWeightLength\", \"BarCodeWeightDivisor\", \"InterfaceType\", \"PrintSKU\", \"tips\", \"OESubscriptionServer\", \"OERequestServer\", \"OEEncType\", \"OEAppLogin\", \"OEAppData\", \"useVAT\", \"OETicket\", \"lineKeyFactor\", \"printCustomerCompanyName\", \"printCustomerName\", \"printCustomerContact\", \"printCustomerAddress\", \"printCustomerPhone\", \"country\", \"buttonStyleImage\", \"LastBackupDate\", \"LastBackupPath\", \"NextBackupDays\", \"ItemsVersion\", \"CarryOutTaxCode\", \"CCReceiptAmount\", \"SendTips\", \"IncludeTips\", \"Reprice\", \"ArchiveTime\", \"EmailReceipts\", \"EmailSMTPPort\", \"EmailSMTPServer\", \"EmailAccount\", \"EmailPassword\", \"EmailSubject\") VALUES (1, -9999, 9999, -9999, 9999, NULL, '13.011', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'A', 0, 0, NULL, NULL, NULL, NULL, NULL, 0, NULL, 1000, 0, 0, 0, 0, 0, 'UK', 0, NULL, NULL, NULL, 0, NULL, 0, 0, 0, 0, 'NONE', 0, NULL, NULL, NULL, NULL, NULL)") ;       
				// Group IDs 1, 2 and 4 are set explicitly, so the next autoincrement group id is
				// 5. ACCESS and ACCESS2 match the declared Access and Access2 because SQLite
				// ignores case in identifiers. The Access numbers are stored as given, and nothing
				// here computes them.
				sqlList.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (1, 'MANAGER', 1073576767, NULL)");
				sqlList.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (2, 'ADMIN', 1073610623, NULL)");
				sqlList.add("INSERT INTO apusrgrp (\"ID\", \"GRP\", \"ACCESS\", \"ACCESS2\") VALUES (4, 'KIOSK', 65541, NULL)");
				// Two users are seeded with IDs 6 and 7, so the next autoincrement user id is 8.
				// Each names a group seeded above by its text only, since no foreign key exists.
				// Locked and CodeChanged are left out and so are NULL, and every Digest and Salt
				// column is NULL outright.
				sqlList.add("INSERT INTO apuser (\"ID\", \"user\", \"password\", \"group\", \"Logout\", \"till\", \"SingleTill\", \"ServerId\", \"IsServer\", \"Digest\", \"Salt\", \"PreviousDigest\", \"PreviousSalt\", \"SecondPreviousDigest\", \"SecondPreviousSalt\", \"ThirdPreviousDigest\", \"ThirdPreviousSalt\") VALUES (6, 'ADMIN', 'ApAdmin', 'ADMIN', 0, '', 0, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)");
				sqlList.add("INSERT INTO apuser (\"ID\", \"user\", \"password\", \"group\", \"Logout\", \"till\", \"SingleTill\", \"ServerId\", \"IsServer\", \"Digest\", \"Salt\", \"PreviousDigest\", \"PreviousSalt\", \"SecondPreviousDigest\", \"SecondPreviousSalt\", \"ThirdPreviousDigest\", \"ThirdPreviousSalt\") VALUES (7, 'NayaxUser', '1000', 'KIOSK', 0, '', 0, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)");
				// Key 1 with Code POS TAX and no authorities. The apcscent seed row below uses the
				// same text as its TaxCode.
				sqlList.add("INSERT INTO aptxcode (\"key\", \"Code\", \"Description\", \"Auth1\", \"Auth2\", \"Auth3\", \"Auth4\", \"Auth5\") VALUES (1, 'POS TAX', NULL, NULL, NULL, NULL, NULL, NULL)");
				// Eight tender codes follow. MaxChange is 99.99 on this row, 0.01 on the next
				// five, and 0 and 99999999 on the last two.
				sqlList.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (1, 'CS', 'Cash', 'P', 'Undeposited Funds', 'Cash', 1, 1, 99.99, NULL)");
				sqlList.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (25, 'KQ', 'Cheque', '$', 'Undeposited Funds', 'Cheque', 1, 1, 0.01, NULL)");
				sqlList.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (26, 'MC', 'Master Card', 'D', 'Undeposited Funds', 'Master Card', 1, 1, 0.01, 'Master Card')");
				sqlList.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (27, 'VI', 'Visa', 'D', 'Undeposited Funds', 'Visa', 1, 1, 0.01, 'Visa')");
				sqlList.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (28, 'AE', 'American Express', 'D', 'Undeposited Funds', 'American Express', 1, 1, 0.01, 'American Express')");
				sqlList.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (59, 'DI', 'Discover', 'D', 'Undeposited Funds', 'Discover', 1, 1, 0.01, 'Discover')");
				sqlList.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (60, 'AR', 'Customer Account', 'A', 'Accounts Receivable', 'Customer Account', 1, 1, 0, '')");
				// The only seeded tender with OpenCd 0; every other seeded row has 1. Like the row
				// above it, it uses a type letter no other seeded row uses.
				sqlList.add("INSERT INTO aptndcd (\"id\", \"Code\", \"Description\", \"type\", \"glact\", \"Button\", \"Active\", \"OpenCd\", \"MaxChange\", \"CardType\") VALUES (61, '01', 'Pay on Account', 'Y', 'Accounts Receivable', 'Pay on Account', 1, 0, 99999999, '')");
				// Three tills. '100' and '200' have Drawer 1; 'Master' has Drawer NULL and a User
				// of a single space rather than NULL, so a test for User IS NULL does not match
				// it.
				sqlList.add("INSERT INTO aptill (\"ID\", \"till\", \"In\", \"Z\", \"StartCash\", \"Znum\", \"User\", \"IsAutoZ\", \"AutoZTime\", \"NosaleCount\", \"Station\", \"Drawer\", \"OpenSalesOnly\", \"GlDepartment\") VALUES (7, '100', 0, 0, 0, 0, NULL, 0, NULL, NULL, NULL, 1, 0, NULL)");
				sqlList.add("INSERT INTO aptill (\"ID\", \"till\", \"In\", \"Z\", \"StartCash\", \"Znum\", \"User\", \"IsAutoZ\", \"AutoZTime\", \"NosaleCount\", \"Station\", \"Drawer\", \"OpenSalesOnly\", \"GlDepartment\") VALUES (8, '200', 0, 0, 0, 0, NULL, 0, NULL, NULL, NULL, 1, 0, NULL)");
				sqlList.add("INSERT INTO aptill (\"ID\", \"till\", \"In\", \"Z\", \"StartCash\", \"Znum\", \"User\", \"IsAutoZ\", \"AutoZTime\", \"NosaleCount\", \"Station\", \"Drawer\", \"OpenSalesOnly\", \"GlDepartment\") VALUES (9, 'Master', 0, 0, 0, 0, ' ', 0, NULL, NULL, NULL, NULL, 0, NULL)");
				// Seventeen VAT codes, with ids 27 to 36 and then 55, 56, 58, 59, 60, 62 and 63.
				// Rate holds whole percentage figures such as 0, 5, 17.5 and 20 rather than
				// fractions. Rate2 and isPiggyback are 0 in every row.
				sqlList.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (27, 'T0', 'Zero rated transactions', 0, 0, 0)");
				sqlList.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (28, 'T1', 'Standard rated transactions', 20, 0, 0)");
				sqlList.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (29, 'T2', 'Exempt transactions', 0, 0, 0)");
				sqlList.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (30, 'T3', '', 0, 0, 0)");
				sqlList.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (31, 'T4', 'Sales of goods to VAT registered customers in EC', 0, 0, 0)");
				sqlList.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (32, 'T5', 'Lower Rate', 5, 0, 0)");
				sqlList.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (33, 'T6', '', 0, 0, 0)");
				sqlList.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (34, 'T7', 'Zero rated purchases of goods from suppliers in EC', 0, 0, 0)");
				sqlList.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (35, 'T8', 'Standard rated purchases of goods from suppliers i', 0, 0, 0)");
				sqlList.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (36, 'T9', 'Non-Vatable Tax Code', 0, 0, 0)");
				sqlList.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (55, 'RC', 'EC RC Sales Services', 0, 0, 0)");
				sqlList.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (56, 'ESZ', 'EC Sales of Services Standard', 0, 0, 0)");
				sqlList.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (58, 'Z', 'VAT On Sales', 0, 0, 0)");
				sqlList.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (59, 'R', 'VAT On Sales', 5, 0, 0)");
				sqlList.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (60, 'S', 'VAT On Sales', 20, 0, 0)");
				sqlList.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (62, 'NS', 'VAT On Sales', 17.5, 0, 0)");
				sqlList.add("INSERT INTO VatCode (\"Id\", \"Code\", \"Description\", \"Rate\", \"Rate2\", \"isPiggyback\") VALUES (63, 'EGZ', 'EC Sales of Goods Group', 0, 0, 0)");
				// A single row with id 1, so the next autoincrement id in CustomerDiscounts is 2.
				sqlList.add("INSERT INTO CustomerDiscounts (\"Id\", \"CustomerCode\", \"Item\") VALUES (1, '', '')");
				// The single company row, with ID 1. Trans, InvNum and PriceColumn are all seeded
				// with 1. Version is missing from the column list, so it is NULL.
				sqlList.add("INSERT INTO apcscent (\"ID\", \"CoName\", \"CoAdd1\", \"CoAdd2\", \"CoCity\", \"CoState\", \"CoZip\", \"CoPhone\", \"CoFax\", \"Trans\", \"InvNum\", \"TaxCode\", \"InvMsg\", \"Savings\", \"PriceColumn\", \"TenderSummaryAct\", \"CoEmail\", \"NewAdd1\", \"NewAdd2\", \"NewCity\", \"NewName\", \"NewState\", \"NewZip\", \"PurchasedFrom\", \"Registration\", \"Serialno\") VALUES (1, 'AccuPOS Point of Sale', 'The best choice in high speed POS', 'Call your dealer to register', '', '', '', NULL, NULL, 1, 1, 'POS TAX', '', NULL, 1, '1020 Tender Summary', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, '2614400020000')");
				// The TOP keys, all of Type P, one per page: MAIN and PAGE1 to PAGE6. Each Text
				// value equals the Page of a later group of rows, and its imageName prefix matches
				// that group's, for example Steel_ for PAGE1. The MAINPAGE key is 2 high and 1
				// wide; the other six are 1 high and 2 wide.
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (64, 'TOP', 1, 'MAINPAGE', 'P', 1, 'MAIN', 0, 2, 0, 1, 1, 0, 1, 'Aqua_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (83, 'TOP', 6, 'PAGE 3', 'P', 1, 'PAGE3', 0, 1, 0, 6, 1, 0, 2, 'Grass_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (178, 'TOP', 2, 'PAGE 1', 'P', 1, 'PAGE1', 0, 1, 0, 2, 1, 0, 2, 'Steel_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (179, 'TOP', 4, 'PAGE 2', 'P', 1, 'PAGE2', 0, 1, 0, 4, 1, 0, 2, 'ZButton15_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (183, 'TOP', 9, 'PAGE 4', 'P', 1, 'PAGE4', 0, 1, 0, 2, 2, 0, 2, 'ZButton16_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (184, 'TOP', 11, 'PAGE 5', 'P', 1, 'PAGE5', 0, 1, 0, 4, 2, 0, 2, 'Green_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (185, 'TOP', 13, 'PAGE 6', 'P', 1, 'PAGE6', 0, 1, 0, 6, 2, 0, 2, 'ZButton18_', '')");
				// Each page then gets seven keys of Type I, with KeyNum 57 to 63, PosX 1 to 7 and
				// PosY 9, each named with a single space. The id blocks start at 737, 800, 863,
				// 926, 989, 1052 and 1115, so AUTOINCREMENT resumes after 1121.
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (737, 'MAIN', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'Aqua_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (738, 'MAIN', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'Aqua_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (739, 'MAIN', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'Aqua_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (740, 'MAIN', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'Aqua_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (741, 'MAIN', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'Aqua_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (742, 'MAIN', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'Aqua_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (743, 'MAIN', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'Aqua_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (800, 'PAGE1', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'Steel_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (801, 'PAGE1', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'Steel_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (802, 'PAGE1', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'Steel_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (803, 'PAGE1', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'Steel_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (804, 'PAGE1', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'Steel_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (805, 'PAGE1', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'Steel_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (806, 'PAGE1', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, '', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (863, 'PAGE2', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'ZButton15_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (864, 'PAGE2', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'ZButton15_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (865, 'PAGE2', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'ZButton15_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (866, 'PAGE2', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'ZButton15_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (867, 'PAGE2', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'ZButton15_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (868, 'PAGE2', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'ZButton15_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (869, 'PAGE2', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'ZButton15_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (926, 'PAGE3', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'Grass_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (927, 'PAGE3', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'Grass_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (928, 'PAGE3', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'Grass_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (929, 'PAGE3', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'Grass_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (930, 'PAGE3', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'Grass_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (931, 'PAGE3', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'Grass_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (932, 'PAGE3', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'Grass_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (989, 'PAGE4', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'ZButton16_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (990, 'PAGE4', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'ZButton16_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (991, 'PAGE4', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'ZButton16_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (992, 'PAGE4', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'ZButton16_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (993, 'PAGE4', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'ZButton16_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (994, 'PAGE4', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'ZButton16_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (995, 'PAGE4', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'ZButton16_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1052, 'PAGE5', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'Green_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1053, 'PAGE5', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'Green_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1054, 'PAGE5', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'Green_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1055, 'PAGE5', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'Green_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1056, 'PAGE5', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'Green_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1057, 'PAGE5', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'Green_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1058, 'PAGE5', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'Green_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1115, 'PAGE6', 57, ' ', 'I', 1, '', 0, 1, 0, 1, 9, 0, 1, 'ZButton18_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1116, 'PAGE6', 58, ' ', 'I', 1, '', 0, 1, 0, 2, 9, 0, 1, 'ZButton18_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1117, 'PAGE6', 59, ' ', 'I', 1, '', 0, 1, 0, 3, 9, 0, 1, 'ZButton18_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1118, 'PAGE6', 60, ' ', 'I', 1, '', 0, 1, 0, 4, 9, 0, 1, 'ZButton18_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1119, 'PAGE6', 61, ' ', 'I', 1, '', 0, 1, 0, 5, 9, 0, 1, 'ZButton18_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1120, 'PAGE6', 62, ' ', 'I', 1, '', 0, 1, 0, 6, 9, 0, 1, 'ZButton18_', '')");
				sqlList.add("INSERT INTO apcskeys (\"id\", \"Page\", \"KeyNum\", \"Name\", \"Type\", \"CR\", \"Text\", \"Color\", \"Height\", \"NoRepeat\", \"PosX\", \"PosY\", \"TextColor\", \"Width\", \"imageName\", \"keySetName\") VALUES (1121, 'PAGE6', 63, ' ', 'I', 1, '', 0, 1, 0, 7, 9, 0, 1, 'ZButton18_', '')");
				// Run each queued statement; a failing one is reported and the rest still run
				int index = 0;
         	   	// count is read once before the loop, which is enough because nothing is added to
         	   	// sqlList while it runs. Each entry is a single statement, the form execSQL takes.
         	   	for ( int count = sqlList.size(); index < count; ++index) {
            		String sql = sqlList.get( index );
            		try {
               			// Runs inside the helper's transaction. A caught failure does not undo
               			// earlier statements, and the commit after onCreate keeps every statement
               			// that succeeded.
               			database.execSQL( sql );
            		} catch( SQLException e ) {
                        // Reports through the parent's core, which requires setParent to have been
                        // called before the database was first opened.
                        parent.core.raiseException(e);
            		}
				}
				// Prints to standard output, which Android routes to logcat. It marks the end of
				// the loop, not that every statement succeeded.
				System.out.println("done");
	}
	/**
	 * SQLiteOpenHelper calls this inside a transaction when a file's stored version is below the
	 * constructor's version, and writes the new version after it returns. With version 1, a stored
	 * 0 goes to onCreate instead, so no file reaches this method until the constructor's version
	 * is raised.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Inside this callback getVersion returns the file's old stored version, the same number
		// as oldVersion, because the helper sets the new one only after onUpgrade returns.
		int version = database.getVersion();
		
		
	}
}
