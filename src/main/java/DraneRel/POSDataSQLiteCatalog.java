/*
 * Maps the point-of-sale catalogue between Java objects and SQLite tables. Getters run a query and
 * turn each row into an object through a read helper. Saves either delete a set and insert the
 * list again, or try an update and insert when it touched no row. Items are the hub: loadItems
 * reads apinms rows, then ItemExtras reads the sale prices, group details, follow-ons and flag
 * tables once to fill every item in the list, and the session loaders reuse loadItems to attach
 * each count's item. Batch saves of items and menu keys turn auto-commit off, commit or roll back,
 * then turn it back on.
 */
package DraneRel;

import MilaRa.Color;
import MilaRa.Utility;
import QuasaLix.Choice;
import QuasaLix.ChoiceGroup;
import QuasaLix.ChoicesPage;
import QuasaLix.FlexGroup;
import QuasaLix.FlexGroupDetail;
import QuasaLix.FollowOn;
import QuasaLix.InventoryTransaction;
import QuasaLix.Item;
import QuasaLix.ItemAttribute;
import QuasaLix.ItemCategory;
import QuasaLix.ItemExtended;
import QuasaLix.ItemFiltered;
import QuasaLix.ItemGroup;
import QuasaLix.ItemType;
import QuasaLix.LoyaltyPointsProgram;
import QuasaLix.MenuKey;
import QuasaLix.NoPartialQuantity;
import QuasaLix.POSDataContainer;
import QuasaLix.PriceLevelTime;
import QuasaLix.ProductLine;
import QuasaLix.QualifyingQtyType;
import QuasaLix.SalePrice;
import QuasaLix.UnitOfMeasure;
import QuasaRen.AdjustmentSession;
import QuasaRen.InventoryItem;
import QuasaRen.PriceChangeSession;
import QuasaRen.ReceivingSession;
import QuasaRen.Vendor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The data methods on items and the catalogue around them: menu keys, choices, categories, units of measure, sale prices,
 * follow-ons, flex groups, attributes, vendors and the inventory, receiving and price-change sessions.
 * Its schema steps are numbered 18.x.
 * Booleans are stored as 1/0 and times as epoch milliseconds, as the JDBC driver writes them.
 */
public abstract class POSDataSQLiteCatalog extends POSDataSQLiteBase {

	/**
	 * 18.0 gives apinms a column for each Item field the helpers' table lacks, 18.1 does the same for
	 * the other catalogue tables, 18.2 creates the tables the helpers have none of.
	 */
	@Override
	protected String upgradeSchema(Statement stmt, String version) throws SQLException {
		// The parent's steps run before these, and each upgradeStep call is handed the version the
		// one before it returned, so the steps are tried in the order 18.0, 18.1, 18.2.
		version = super.upgradeSchema(stmt, version);
		// The DEFAULT 1 on Taxable and DEFAULT 5 on WarnAvailableNumber match what readItem
		// answers for a NULL in those columns, so a row written without them reads the same either
		// way.
		version = upgradeStep(stmt, version, "18.0",
				"ALTER TABLE apinms ADD Price FLOAT DEFAULT 0",
				"ALTER TABLE apinms ADD List FLOAT DEFAULT 0",
				"ALTER TABLE apinms ADD AccountingCode TEXT",
				"ALTER TABLE apinms ADD Taxable BIT DEFAULT 1",
				"ALTER TABLE apinms ADD TrackAvailableOption TEXT",
				"ALTER TABLE apinms ADD WarnAvailableNumber INTEGER DEFAULT 5",
				"ALTER TABLE apinms ADD IsGiftCardActivate BIT",
				"ALTER TABLE apinms ADD IsGiftCardIncrement BIT",
				"ALTER TABLE apinms ADD EmbeddedBarcodePrice BIT",
				"ALTER TABLE apinms ADD EmbeddedBarcodeQuantity BIT",
				"ALTER TABLE apinms ADD ProductLine TEXT",
				"ALTER TABLE apinms ADD NoSync BIT",
				"ALTER TABLE apinms ADD LastChanged DATETIME",
				"ALTER TABLE apinms ADD ImageUrl TEXT",
				"ALTER TABLE apinms ADD CaloriesPer100g TEXT",
				"ALTER TABLE apinms ADD CaloriesPerServing TEXT",
				"ALTER TABLE apinms ADD DetailedDescription TEXT",
				"ALTER TABLE apinms ADD ImageCreated DATETIME",
				"ALTER TABLE apinms ADD BarcodeTemplate TEXT",
				"ALTER TABLE apinms ADD AccountingRef TEXT",
				"ALTER TABLE apinms ADD UseTare BIT",
				"ALTER TABLE apinms ADD CourseName TEXT",
				"ALTER TABLE apinms ADD ManufacturerPartNumber TEXT",
				"ALTER TABLE apinms ADD AccountingClass TEXT");
		version = upgradeStep(stmt, version, "18.1",
				"ALTER TABLE apcskeys ADD IsActive BIT DEFAULT 1",
				"ALTER TABLE apcskeys ADD NoSync BIT",
				"ALTER TABLE apcskeys ADD LastChanged DATETIME",
				"ALTER TABLE ChoiceKeys ADD MinRequired INTEGER DEFAULT 0",
				"ALTER TABLE ChoiceKeys ADD MaxAllowed INTEGER DEFAULT 0",
				"ALTER TABLE ChoiceKeys ADD Price FLOAT DEFAULT 0",
				"ALTER TABLE ChoiceKeys ADD Price2 FLOAT DEFAULT 0",
				"ALTER TABLE ChoiceKeys ADD NoSync BIT",
				"ALTER TABLE ChoiceKeys ADD LastChanged DATETIME",
				"ALTER TABLE SalePrice ADD GroupIsCategory BIT",
				"ALTER TABLE SalePrice ADD QuantityPriceIsPct BIT",
				"ALTER TABLE ItemCategories ADD DeliScale BIT",
				"ALTER TABLE NoPartialQuantityItems ADD NoSync BIT",
				"ALTER TABLE NoPartialQuantityItems ADD LastChanged DATETIME",
				"ALTER TABLE PriceLevelTimes ADD NoSync BIT",
				"ALTER TABLE PriceLevelTimes ADD LastChanged DATETIME",
				"ALTER TABLE PriceChanges ADD Price2 Double",
				"ALTER TABLE PriceChanges ADD Price3 Double",
				"ALTER TABLE PriceChanges ADD Price4 Double",
				"ALTER TABLE PriceChanges ADD Price5 Double");
		// FlexGroups is keyed by MasterItemId, which lets updateFlexGroup's insert or replace
		// overwrite a group; ProductLines and QualifyingQtyTypes get AUTOINCREMENT ids, which
		// their update methods receive when they insert with a NULL id. The index on
		// AlternateItemCode serves the alternate-code sub-select in getItemLookup.
		version = upgradeStep(stmt, version, "18.2",
				"CREATE TABLE [ItemAttributes] ([ID] Integer PRIMARY KEY AUTOINCREMENT, [AttributeNumber] INTEGER, "
						+ "[SkuComponent] TEXT(50), [DescriptionComponent] TEXT)",
				"CREATE TABLE [FlexGroups] ([MasterItemId] TEXT(50) PRIMARY KEY, [StartDate] DATETIME, [EndDate] DATETIME, "
						+ "[FromMinutes] INTEGER DEFAULT 0, [ThruMinutes] INTEGER DEFAULT 0, [Sunday] BIT, [Monday] BIT, [Tuesday] BIT, "
						+ "[Wednesday] BIT, [Thursday] BIT, [Friday] BIT, [Saturday] BIT)",
				"CREATE TABLE [FlexGroupDetail] ([ID] Integer PRIMARY KEY AUTOINCREMENT, [MasterItemId] TEXT(50), "
						+ "[DetailItemId] TEXT(50), [DetailType] TEXT(50), [SubGroup] INTEGER DEFAULT 0, [FlexDetailPrice] FLOAT DEFAULT 0, "
						+ "[FlexDetailDescription] TEXT)",
				"CREATE TABLE [AlternateItemCodes] ([ID] Integer PRIMARY KEY AUTOINCREMENT, [PrimaryItemCode] TEXT(50), "
						+ "[AlternateItemCode] TEXT(50))",
				"CREATE INDEX [AlternateItemCode] ON [AlternateItemCodes] ([AlternateItemCode] ASC)",
				"CREATE TABLE [ProductLines] ([Id] Integer PRIMARY KEY AUTOINCREMENT, [Description] TEXT(50), [ItemType] TEXT(50), "
						+ "[SalesAccount] TEXT(50), [Taxable] BIT, [VatCode] TEXT(5), [Scale] BIT, [NoDiscount] BIT, [IsStock] BIT, "
						+ "[Serialized] BIT, [NoPartialQuantity] BIT, [ChoiceGroup] TEXT(20), [ItemCategory] TEXT(50), "
						+ "[MenuKeyPage] TEXT(10), [ButtonColor] TEXT(50), [KeysetName] TEXT(50))",
				"CREATE TABLE [QualifyingQtyTypes] ([Id] Integer PRIMARY KEY AUTOINCREMENT, [QualifyingType] TEXT(50), "
						+ "[AllowedType] TEXT(50), [QualifyingQty] FLOAT DEFAULT 0, [AllowedPrice] FLOAT DEFAULT 0, [TypeIsCategory] BIT)",
				"CREATE TABLE [AppetizerItemTypes] ([ID] Integer PRIMARY KEY AUTOINCREMENT, [ItemType] TEXT(50))");
		return version;
	}

	// ---------------------------------------------------------------------------------------------
	// Items (apinms)
	// ---------------------------------------------------------------------------------------------

	/**
	 * The apinms columns an item is written to, in the order of itemValues.
	 */
	private static final String[] ITEM_COLUMNS = { "[Item Id]", "ItemName", "[item description]", "Inactive",
			"[description for sales]", "[Sales Price 1]", "[Sales Price 2]", "[Sales Price 3]", "[Sales Price 4]",
			"[Sales Price 5]", "[Unit of Measure]", "[Item Type]", "[G/L Sales Account]", "[G/L Inventory Account]",
			"[G/L COGS/Salary Acct]", "Cost", "[Item Tax Type]", "Location", "scale", "[Item Note]", "NoDiscount", "VatTaxCode",
			"changed", "TrackAvailable", "Available", "IsStock", "ProductCategory", "ChoiceGroup", "serialized", "Imported",
			"MasterItem", "IsGroup", "IsBundle", "Updated", "OnHand", "LoyaltyCost", "Price", "List", "AccountingCode",
			"Taxable", "TrackAvailableOption", "WarnAvailableNumber", "IsGiftCardActivate", "IsGiftCardIncrement",
			"EmbeddedBarcodePrice", "EmbeddedBarcodeQuantity", "ProductLine", "NoSync", "LastChanged", "ImageUrl",
			"CaloriesPer100g", "CaloriesPerServing", "DetailedDescription", "ImageCreated", "BarcodeTemplate",
			"AccountingRef", "UseTare", "CourseName", "ManufacturerPartNumber", "AccountingClass" };

	/**
	 * The values must follow ITEM_COLUMNS exactly, one per column (sixty), since saveItem binds
	 * them by position; a new column has to be added to both at the same place. With no
	 * itemExtended the five extended columns, ImageUrl to ImageCreated, are written as NULL.
	 */
	private Object[] itemValues(Item item) {
		ItemExtended ext = item.itemExtended;
		return new Object[] { item.code, item.name, item.description, item.inactive, item.alternateDescription, item.price1,
				item.price2, item.price3, item.price4, item.price5, item.UOM, item.type, item.salesAccount, item.inventoryAccount,
				item.cogsAccount, item.cost, item.taxType, item.location, item.scale, item.notes, item.noDiscount, item.vatCode,
				item.changed, item.trackAvailable, item.available, item.isStock, item.itemCategory, item.choiceGroup,
				item.serialized, item.imported, item.masterItem, item.isGroup, item.isBundle, item.updated, item.onHand,
				item.loyaltyCost, item.price, item.list, item.accountingCode, item.taxable, item.trackAvailableOption,
				item.warnAvailableNumber, item.isGiftCardActivate, item.isGiftCardIncrement, item.embeddedBarcodePrice,
				item.embeddedBarcodeQuantity, item.productLineName, item.noSync, item.lastChanged,
				ext == null ? null : ext.imageUrl, ext == null ? null : ext.caloriesPer100g,
				ext == null ? null : ext.caloriesPerServing, ext == null ? null : ext.detailedDescription,
				ext == null ? null : ext.imageCreated, item.barcodeTemplate, item.accountingRef, item.useTare, item.courseName,
				item.manufacturerPartNumber, item.accountingClass };
	}

	/**
	 * Columns are read by name, so their order in the table does not matter; text columns go
	 * through text(), so they come back as empty strings rather than null.
	 */
	private Item readItem(ResultSet rs) throws SQLException {
		Item item = new Item();
		item.code = text(rs, "Item Id");
		item.name = text(rs, "ItemName");
		item.description = text(rs, "item description");
		item.inactive = rs.getBoolean("Inactive");
		item.alternateDescription = text(rs, "description for sales");
		item.price1 = rs.getDouble("Sales Price 1");
		item.price2 = rs.getDouble("Sales Price 2");
		item.price3 = rs.getDouble("Sales Price 3");
		item.price4 = rs.getDouble("Sales Price 4");
		item.price5 = rs.getDouble("Sales Price 5");
		item.UOM = text(rs, "Unit of Measure");
		item.type = text(rs, "Item Type");
		item.salesAccount = text(rs, "G/L Sales Account");
		item.inventoryAccount = text(rs, "G/L Inventory Account");
		item.cogsAccount = text(rs, "G/L COGS/Salary Acct");
		item.cost = rs.getDouble("Cost");
		item.taxType = rs.getLong("Item Tax Type");
		item.location = text(rs, "Location");
		item.scale = rs.getBoolean("scale");
		item.notes = text(rs, "Item Note");
		item.noDiscount = rs.getBoolean("NoDiscount");
		item.vatCode = text(rs, "VatTaxCode");
		item.changed = rs.getBoolean("changed");
		item.trackAvailable = rs.getBoolean("TrackAvailable");
		item.available = rs.getDouble("Available");
		item.isStock = rs.getBoolean("IsStock");
		item.itemCategory = text(rs, "ProductCategory");
		item.choiceGroup = text(rs, "ChoiceGroup");
		item.serialized = rs.getBoolean("serialized");
		item.imported = rs.getBoolean("Imported");
		item.masterItem = text(rs, "MasterItem");
		item.isGroup = rs.getBoolean("IsGroup");
		item.isBundle = rs.getBoolean("IsBundle");
		item.updated = rs.getTimestamp("Updated");
		item.onHand = rs.getDouble("OnHand");
		item.loyaltyCost = rs.getDouble("LoyaltyCost");
		item.price = rs.getDouble("Price");
		item.list = rs.getDouble("List");
		item.accountingCode = text(rs, "AccountingCode");
		// A NULL Taxable counts as taxable, as the column default does; getBoolean alone would
		// answer false for it.
		item.taxable = rs.getObject("Taxable") == null || rs.getBoolean("Taxable");
		item.trackAvailableOption = text(rs, "TrackAvailableOption");
		// A NULL warning level becomes 5, the column default; getInt alone would answer 0 for it.
		item.warnAvailableNumber = rs.getObject("WarnAvailableNumber") == null ? 5 : rs.getInt("WarnAvailableNumber");
		item.isGiftCardActivate = rs.getBoolean("IsGiftCardActivate");
		item.isGiftCardIncrement = rs.getBoolean("IsGiftCardIncrement");
		item.embeddedBarcodePrice = rs.getBoolean("EmbeddedBarcodePrice");
		item.embeddedBarcodeQuantity = rs.getBoolean("EmbeddedBarcodeQuantity");
		item.productLineName = text(rs, "ProductLine");
		item.noSync = rs.getBoolean("NoSync");
		item.lastChanged = rs.getTimestamp("LastChanged");
		// The extended fields are gathered into a separate object that is attached only when at
		// least one of them holds a value; otherwise itemExtended is not set here, and itemValues
		// writes NULLs for those columns.
		ItemExtended ext = new ItemExtended();
		ext.imageUrl = text(rs, "ImageUrl");
		ext.caloriesPer100g = text(rs, "CaloriesPer100g");
		ext.caloriesPerServing = text(rs, "CaloriesPerServing");
		ext.detailedDescription = text(rs, "DetailedDescription");
		ext.imageCreated = rs.getTimestamp("ImageCreated");
		// isEmpty is safe on these fields because text() never answers null.
		if (!ext.imageUrl.isEmpty() || !ext.caloriesPer100g.isEmpty() || !ext.caloriesPerServing.isEmpty()
				|| !ext.detailedDescription.isEmpty() || ext.imageCreated != null)
			item.itemExtended = ext;
		item.barcodeTemplate = text(rs, "BarcodeTemplate");
		item.accountingRef = text(rs, "AccountingRef");
		item.useTare = rs.getBoolean("UseTare");
		item.courseName = text(rs, "CourseName");
		item.manufacturerPartNumber = text(rs, "ManufacturerPartNumber");
		item.accountingClass = text(rs, "AccountingClass");
		return item;
	}

	/**
	 * What an item takes from the tables around apinms, read once for a whole list of items.
	 */
	private class ItemExtras {
		/**
		 * The constructor replaces salePrices with every SalePrice row, and fill scans the whole
		 * list once per item.
		 */
		Vector salePrices = new Vector();
		/**
		 * groups maps a master item code to a Vector of its ItemGroup detail rows; followOns maps
		 * "I:" or "T:" plus a code to its FollowOn, the prefix keeping an item code apart from an
		 * item type with the same text.
		 */
		Hashtable groups = new Hashtable();
		Hashtable followOns = new Hashtable();
		/**
		 * The remaining tables are filled by put from two-column queries; where both columns are
		 * the same, fill only checks whether the key is present.
		 */
		Hashtable appetizerTypes = new Hashtable();
		Hashtable operatorMessages = new Hashtable();
		Hashtable noPartialItems = new Hashtable();
		Hashtable noPartialTypes = new Hashtable();
		Hashtable loyaltyItems = new Hashtable();
		Hashtable barcodeCounts = new Hashtable();

		/**
		 * Runs every read up front, one query per table, so loadItems pays for them once per list
		 * however many items it holds; each construction reads afresh and nothing is kept between
		 * lists.
		 */
		ItemExtras() throws Exception {
			salePrices = getAllSalePrices();
			ResultSet rs = query("Select g.*, i.[item description] as DetailDescription from ItemGroups g "
					+ "left join apinms i on i.[Item Id] = g.DetailItem order by g.ID");
			try {
				while (rs.next()) {
					ItemGroup group = readItemGroup(rs);
					// Rows come in ID order, so each master's Vector keeps its details in the
					// order they were added.
					Vector v = (Vector) groups.get(group.masterItem);
					if (v == null)
						groups.put(group.masterItem, v = new Vector());
					v.add(group);
				}
			} finally {
				rs.close();
			}
			// getAllFollowOns already merges the FollowOnItems rows per code and kind, so each key
			// is put once.
			POSDataContainer all = getAllFollowOns();
			for (int i = 0; i < all.size(); i++) {
				FollowOn followOn = (FollowOn) all.get(i);
				followOns.put((followOn.isItem ? "I:" : "T:") + followOn.code, followOn);
			}
			put(appetizerTypes, "Select ItemType, ItemType from AppetizerItemTypes");
			put(operatorMessages, "Select code, message from OperatorMessages");
			// A row with an item id marks that item, and a row with a NULL or empty id marks its
			// ItemType instead, so these two queries split one table into two lookups.
			put(noPartialItems, "Select ItemId, ItemId from NoPartialQuantityItems where ifnull(ItemId, '') <> ''");
			put(noPartialTypes, "Select ItemType, ItemType from NoPartialQuantityItems where ifnull(ItemId, '') = ''");
			// Only the item code is used from the program rows: fill checks whether any program
			// names the item by ItemCode.
			put(loyaltyItems, "Select ItemCode, Name from LoyaltyPointsProgram");
			// Quantity is kept as the driver's object and turned into an int by fill; if a code
			// has several barcode rows, the last one read is kept.
			put(barcodeCounts, "Select ItemCode, Quantity from barcode");
		}

		/**
		 * Hashtable rejects null keys and values with a NullPointerException, hence the check that
		 * skips a row with either column NULL; a repeated key keeps the value of the later row.
		 */
		private void put(Hashtable table, String sql) throws Exception {
			ResultSet rs = query(sql);
			try {
				while (rs.next()) {
					if (rs.getObject(1) != null && rs.getObject(2) != null)
						table.put(rs.getString(1), rs.getObject(2));
				}
			} finally {
				rs.close();
			}
		}

		/**
		 * The sale prices of the item itself, then those of its type, or of its category when the
		 * price names a category; its detail items, its follow-on (its own before its type's) and flags.
		 */
		void fill(Item item) {
			item.salePrices = new Vector();
			for (int i = 0; i < salePrices.size(); i++) {
				SalePrice salePrice = (SalePrice) salePrices.get(i);
				// A price naming an item applies only to that item, compared without case, and its
				// group is then ignored. Otherwise the group is compared with the item's category
				// when groupIsCategory is set, else with its type. Example: item "" with group
				// "Wine" and groupIsCategory false fits an item of type "WINE"; item "A1" fits
				// only an item coded a1 or A1.
				if (!salePrice.item.isEmpty() ? salePrice.item.equalsIgnoreCase(item.code)
						: !salePrice.group.isEmpty() && salePrice.group.equalsIgnoreCase(salePrice.groupIsCategory ? item.itemCategory : item.type))
					item.salePrices.add(salePrice);
			}
			item.hasSalePrice = !item.salePrices.isEmpty();
			Vector detail = (Vector) groups.get(item.code);
			// Items that are not group masters get an empty Vector rather than null, so callers
			// can iterate without a check.
			item.detailItems = detail == null ? new Vector() : detail;
			// The same FollowOn instance is handed to every item that falls back to its type's
			// follow-on.
			item.followOns = (FollowOn) followOns.get("I:" + item.code);
			if (item.followOns == null)
				item.followOns = (FollowOn) followOns.get("T:" + item.type);
			item.hasFollowOn = item.followOns != null;
			item.isAppetizer = appetizerTypes.containsKey(item.type);
			Object message = operatorMessages.get(item.code);
			item.operatorMessage = message != null;
			// operatorMessage only says whether a row exists for the code; the text is that row's
			// value as a string, or empty.
			item.operatorMessageText = message == null ? "" : message.toString();
			// The whole-quantity rule holds when either the item itself or its type is listed, so
			// a type listing reaches every item of that type.
			item.noPartialQuantity = noPartialItems.containsKey(item.code) || noPartialTypes.containsKey(item.type);
			item.hasLoyaltyProgram = loyaltyItems.containsKey(item.code);
			Object count = barcodeCounts.get(item.code);
			// Items with no barcode row get 0, which saveItem treats as no labels to keep.
			item.barcodeCount = count == null ? 0 : ((Number) count).intValue();
		}
	}

	/**
	 * The items a where clause selects, in the order they were added, each with what it takes from
	 * the tables around apinms.
	 */
	private POSDataContainer loadItems(String where, Object... values) throws Exception {
		POSDataContainer items = new POSDataContainer();
		ResultSet rs = query("Select * from apinms " + where, values);
		try {
			while (rs.next())
				items.add(readItem(rs));
		} finally {
			rs.close();
		}
		// ItemExtras is built only for a non-empty result, which spares its table reads when the
		// where clause matches nothing; every item in the list is filled from the same snapshot.
		if (!items.isEmpty()) {
			ItemExtras extras = new ItemExtras();
			for (int i = 0; i < items.size(); i++)
				extras.fill((Item) items.get(i));
		}
		return items;
	}

	private Item loadItem(String where, Object... values) throws Exception {
		// The where text is joined to this order clause, so a caller's clause must not carry its
		// own order by or limit; among several matches the lowest ID wins.
		POSDataContainer items = loadItems(where + " order by ID limit 1", values);
		return items.isEmpty() ? null : (Item) items.get(0);
	}

	@Override
	public POSDataContainer getAllItems() throws Exception {
		return loadItems("order by ID");
	}

	/**
	 * Codes are matched without regard to case, as Item.equals does.
	 */
	@Override
	public Item getItemByCode(String menuItemCode) throws Exception {
		return loadItem("where [Item Id] = ? COLLATE NOCASE", menuItemCode);
	}

	@Override
	public Item getItemByName(String itemName) throws Exception {
		// Unlike the code lookup, no NOCASE is given here, so the name is compared with the
		// column's own collation.
		return loadItem("where ItemName = ?", itemName);
	}

	@Override
	public Item getItemByAccountingRef(String accountingRef) throws Exception {
		return loadItem("where AccountingRef = ?", accountingRef);
	}

	/**
	 * The item pickers' rows (ItemFiltered) of the active items whose code or description holds
	 * the text.
	 */
	@Override
	public POSDataContainer getFilteredItems(String filterString) throws Exception {
		// A null filter becomes "%%", which every non-NULL code or description matches; SQLite's
		// like ignores case for ASCII letters.
		String like = "%" + (filterString == null ? "" : filterString) + "%";
		// Inactive is tested for NULL as well as 0, so rows with no Inactive value count as
		// active.
		return filtered(loadItems("where (Inactive is null or Inactive = 0) and ([Item Id] like ? or [item description] like ?) order by [Item Id]",
				like, like));
	}

	/**
	 * The item pickers' rows of the items.
	 */
	private POSDataContainer filtered(POSDataContainer items) {
		// accountingId is filled from ItemName, so the picker's accounting column shows the item's
		// name field.
		POSDataContainer rows = new POSDataContainer();
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item) items.get(i);
			ItemFiltered row = new ItemFiltered();
			row.itemId = item.code;
			row.description = item.description;
			row.accountingId = item.name;
			row.alternateDescription = item.alternateDescription;
			row.price = item.price;
			row.price1 = item.price1;
			row.price2 = item.price2;
			row.price3 = item.price3;
			row.price4 = item.price4;
			row.price5 = item.price5;
			row.onHand = item.onHand;
			row.inactive = item.inactive;
			row.itemType = item.type;
			row.taxable = item.taxable;
			rows.add(row);
		}
		return rows;
	}

	/**
	 * The callers pass (text, field, "exact" or "anywhere", with inactive items): the field is one
	 * of the item list's search fields (Code, Description, Type, AccountingID, AltDescription,
	 * ChoiceGroup, Category, AllPrices, Price1..Price5; any other searches code and description).
	 * "exact" matches the whole value, anything else a part of it; an empty text matches every item.
	 * The last flag takes inactive items in too. An exact match answers the items (the item
	 * editors look one up by its code), a part match the item pickers' rows (ItemFiltered).
	 */
	@Override
	public POSDataContainer getFilteredItemsByField(String value, String field, String match, boolean withInactive) throws Exception {
		Vector values = new Vector();
		// Any match text other than "exact" (in any case), including null, selects the part match.
		boolean exact = "exact".equalsIgnoreCase(match);
		String where = itemFilter(value, field, exact, values);
		if (!withInactive)
			where += " and (Inactive is null or Inactive = 0)";
		// values collects the parameters in the order itemFilter writes its placeholders, so it is
		// passed as an array only after the whole clause is built.
		POSDataContainer items = loadItems("where " + where + " order by [Item Id]", values.toArray());
		return exact ? items : filtered(items);
	}

	/**
	 * The number of active items whose field holds the value, of one item type when one is named.
	 */
	@Override
	public int getFilteredItemsCount(String filterField, String filterValue, String listOfFilteredItems) throws Exception {
		Vector values = new Vector();
		// The count always uses the part match and takes active items only.
		String where = itemFilter(filterValue, filterField, false, values) + " and (Inactive is null or Inactive = 0)";
		// When the third argument is not empty, it is compared exactly with [Item Type].
		if (listOfFilteredItems != null && !listOfFilteredItems.isEmpty()) {
			where += " and [Item Type] = ?";
			values.add(listOfFilteredItems);
		}
		ResultSet rs = query("Select count(*) from apinms where " + where, values.toArray());
		try {
			return rs.next() ? rs.getInt(1) : 0;
		} finally {
			rs.close();
		}
	}

	@Override
	public POSDataContainer searchItemsByFilter(String field, String filter) throws Exception {
		Vector values = new Vector();
		// Unlike the other searches, inactive items are not left out here.
		return loadItems("where " + itemFilter(filter, field, false, values) + " order by [Item Id]", values.toArray());
	}

	/**
	 * The items a scanned or typed text names: by code or by an alternate code, or else those
	 * whose code or description holds it.
	 */
	@Override
	public POSDataContainer getItemLookup(String lookupString) throws Exception {
		// The same text is bound twice: once for the code, compared without case, and once for the
		// alternate codes, which are compared as stored.
		POSDataContainer items = loadItems("where [Item Id] = ? COLLATE NOCASE or [Item Id] in "
				+ "(Select PrimaryItemCode from AlternateItemCodes where AlternateItemCode = ?) order by [Item Id]", lookupString, lookupString);
		// Only when neither exact lookup finds anything does it fall back to the part match; that
		// search also includes inactive items.
		if (items.isEmpty()) {
			String like = "%" + lookupString + "%";
			items = loadItems("where [Item Id] like ? or [item description] like ? order by [Item Id]", like, like);
		}
		return items;
	}

	/**
	 * Builds one parenthesised condition that ORs the chosen columns and appends one parameter to
	 * values for each placeholder. Example: field "AccountingID", value "cof", part match gives
	 * "(ItemName like ? or AccountingCode like ?)" with "%cof%" added twice; field "Price3", exact
	 * match, value "4.5" gives "([Sales Price 3] = ?)" with 4.5 added.
	 */
	private String itemFilter(String value, String field, boolean exact, Vector values) {
		// An empty or null value returns a clause that is always true and adds no parameter, so
		// every row passes.
		if (value == null || value.isEmpty())
			return "1 = 1";
		String[] columns;
		if (field == null)
			field = "";
		if (field.equalsIgnoreCase("Code"))
			columns = new String[] { "[Item Id]" };
		else if (field.equalsIgnoreCase("Description"))
			columns = new String[] { "[item description]" };
		else if (field.equalsIgnoreCase("Type"))
			columns = new String[] { "[Item Type]" };
		else if (field.equalsIgnoreCase("AccountingID"))
			columns = new String[] { "ItemName", "AccountingCode" };
		else if (field.equalsIgnoreCase("AltDescription"))
			columns = new String[] { "[description for sales]" };
		else if (field.equalsIgnoreCase("ChoiceGroup"))
			columns = new String[] { "ChoiceGroup" };
		else if (field.equalsIgnoreCase("Category"))
			columns = new String[] { "ProductCategory" };
		else if (field.equalsIgnoreCase("AllPrices"))
			columns = new String[] { "[Sales Price 1]", "[Sales Price 2]", "[Sales Price 3]", "[Sales Price 4]", "[Sales Price 5]" };
		else if (field.matches("(?i)Price[1-5]"))
			columns = new String[] { "[Sales Price " + field.charAt(5) + "]" };
		else
			columns = new String[] { "[Item Id]", "[item description]" };
		// Price columns are recognised by their name. An exact match compares them as numbers; a
		// part match compares their text form, so "4.5" finds both 4.5 and 14.5. With an exact
		// price search, a text that is not a number makes Double.valueOf throw
		// NumberFormatException.
		boolean prices = columns[0].startsWith("[Sales Price");
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < columns.length; i++) {
			if (i > 0)
				sb.append(" or ");
			if (prices && exact) {
				sb.append(columns[i] + " = ?");
				values.add(Double.valueOf(value));
			} else if (prices) {
				sb.append("cast(" + columns[i] + " as TEXT) like ?");
				values.add("%" + value + "%");
			} else if (exact) {
				sb.append(columns[i] + " = ? COLLATE NOCASE");
				values.add(value);
			} else {
				sb.append(columns[i] + " like ?");
				values.add("%" + value + "%");
			}
		}
		return sb.append(")").toString();
	}

	@Override
	public void saveAllItems(POSDataContainer itemsContainer) throws Exception {
		// Without the flag, items that already exist are overwritten, since replace is passed as
		// true.
		saveAllItems(itemsContainer, true);
	}

	/**
	 * Writes each item, adding the new ones; the flag (the core's "replace") lets it overwrite the
	 * items that exist already, which are left as they are without it.
	 */
	@Override
	public void saveAllItems(POSDataContainer itemsContainer, boolean replace) throws Exception {
		// replace becomes skipExisting, and new items are never skipped on this path.
		saveItems(itemsContainer, !replace, false);
	}

	/**
	 * Writes a block of items in one transaction as saveAllItems does. The flags are the core's
	 * (replace, updateMenuKeys): the imports pass replace and expect their new items added; the
	 * menu keys are not touched here.
	 */
	@Override
	public void saveItemsBlock(POSDataContainer itemsContainer, boolean replace, boolean updateMenuKeys) {
		try {
			// Failures are passed to core.raiseException instead of being thrown, after saveItems
			// has rolled back the whole block.
			saveItems(itemsContainer, !replace, false);
		} catch (Exception e) {
			core.raiseException(e);
		}
	}

	private void saveItems(POSDataContainer items, boolean skipExisting, boolean skipNew) throws Exception {
		// A null list is a no-op and opens no transaction.
		if (items == null)
			return;
		Connection connection = getDatabaseConnection();
		// Auto-commit is turned off so that commit and rollback act on all the items written in
		// the loop. Any failure rolls them all back and the exception is rethrown; the finally
		// turns auto-commit back on in both cases.
		connection.setAutoCommit(false);
		try {
			for (int i = 0; i < items.size(); i++)
				saveItem((Item) items.get(i), skipExisting, skipNew);
			connection.commit();
		} catch (Exception e) {
			connection.rollback();
			throw e;
		} finally {
			connection.setAutoCommit(true);
		}
	}

	/**
	 * Inserts or updates one item by its exact code, and keeps its count of barcode labels in the
	 * barcode table.
	 */
	private void saveItem(Item item, boolean skipExisting, boolean skipNew) throws Exception {
		// One test decides both whether to skip the item and whether to update or insert it;
		// skipExisting and skipNew choose which of the two cases is left alone.
		boolean exists = exists("Select 1 from apinms where [Item Id] = ?", item.code);
		if (exists ? skipExisting : skipNew)
			return;
		Object[] values = itemValues(item);
		StringBuilder sql = new StringBuilder();
		// The update sets every column, the code included, and binds the code once more for the
		// where clause, so the array grows by one. Example: sixty columns give sixty-one
		// parameters.
		if (exists) {
			sql.append("Update apinms set ");
			for (int i = 0; i < ITEM_COLUMNS.length; i++)
				sql.append(i > 0 ? ", " : "").append(ITEM_COLUMNS[i]).append(" = ?");
			sql.append(" where [Item Id] = ?");
			Object[] all = new Object[values.length + 1];
			System.arraycopy(values, 0, all, 0, values.length);
			all[values.length] = item.code;
			execute(sql.toString(), all);
		} else {
			// The insert names every column and writes as many placeholders, so values binds in
			// ITEM_COLUMNS order.
			sql.append("Insert into apinms (").append(String.join(", ", ITEM_COLUMNS)).append(") values (");
			for (int i = 0; i < ITEM_COLUMNS.length; i++)
				sql.append(i > 0 ? ", ?" : "?");
			execute(sql.append(")").toString(), values);
		}
		// The item's barcode rows are always cleared first. Saving with barcodeCount 0 therefore
		// removes its labels, and a positive count leaves exactly one row holding price1 and the
		// count.
		execute("Delete from barcode where ItemCode = ?", item.code);
		if (item.barcodeCount > 0)
			execute("Insert into barcode (ItemCode, ItemDescription, DescriptionForSales, Price, Quantity) values (?, ?, ?, ?, ?)",
					item.code, item.description, item.alternateDescription, item.price1, item.barcodeCount);
	}

	@Override
	public void updateSyncedItemsLastChanged(Vector updatedItemCodes) throws Exception {
		// One time is taken for the whole batch, so every item stamped in this call gets the same
		// LastChanged.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Items that already have a LastChanged keep it; only those never stamped are updated. A
		// null list does nothing.
		for (int i = 0; updatedItemCodes != null && i < updatedItemCodes.size(); i++)
			execute("Update apinms set LastChanged = ? where [Item Id] = ? and LastChanged is null", now, updatedItemCodes.get(i));
	}

	/**
	 * The items to send to the other servers: those changed after the time, and those never sent
	 * (no change time yet: updateSyncedItemsLastChanged stamps them once the host has them). Items
	 * marked NoSync stay here; no time sends them all.
	 */
	@Override
	public POSDataContainer getItemsSync(Timestamp itemsLastSync) throws Exception {
		if (itemsLastSync == null)
			return loadItems("where (NoSync is null or NoSync = 0) order by ID");
		// The comparison is strict, so an item whose change time equals the last sync time is not
		// sent again.
		return loadItems("where (NoSync is null or NoSync = 0) and (LastChanged is null or LastChanged > ?) order by ID", itemsLastSync);
	}

	@Override
	public boolean changeItemPrice(String itemCode, double localPrice) throws Exception {
		// Both Price and the first sales price take the new value and changed is set; the answer
		// is true when at least one row had the code.
		return execute("Update apinms set Price = ?, [Sales Price 1] = ?, changed = 1 where [Item Id] = ?", localPrice, localPrice,
				itemCode) > 0;
	}

	/**
	 * Prices of items taxed at a VAT code are kept without the VAT; when the code's rate (in
	 * percent) changes they are recalculated so that the prices with VAT stay the same. Bundles are
	 * priced with VAT and stay as they are.
	 */
	@Override
	public void updateVatIncludedItemPrices(String taxCode, double oldRate, double newRate) throws Exception {
		// Example: a code going from 20 to 25 percent gives a factor of 120 / 125 = 0.96. A price
		// of 10 (12 with VAT) becomes 9.6, which is still 12 with VAT.
		double factor = (100.0 + oldRate) / (100.0 + newRate);
		String sql = "Update apinms set ";
		String[] columns = { "Price", "[Sales Price 1]", "[Sales Price 2]", "[Sales Price 3]", "[Sales Price 4]", "[Sales Price 5]" };
		for (int i = 0; i < columns.length; i++)
			sql += (i > 0 ? ", " : "") + columns[i] + " = round(" + columns[i] + " * ?, 4)";
		execute(sql + ", changed = 1 where VatTaxCode = ? and (IsBundle is null or IsBundle = 0)", factor, factor, factor, factor,
				factor, factor, taxCode);
	}

	/**
	 * Deletes every item with its barcode labels, alternate codes and group rows; the flag (the
	 * core's "includeMenuKeys") removes the menu keys of items too.
	 */
	@Override
	public void deleteAllItems(boolean includeMenuKeys) throws Exception {
		execute("Delete from apinms");
		execute("Delete from barcode");
		execute("Delete from AlternateItemCodes");
		execute("Delete from ItemGroups");
		if (includeMenuKeys)
			execute("Delete from apcskeys where Type = 'I' or Type = 'Item'");
	}

	/**
	 * The item GRATUITY, whose price is the share of the subtotal that the auto gratuity adds.
	 */
	@Override
	public void addGratuityItem() throws Exception {
		// The existence test makes the call repeatable, and the saveItem call below also skips an
		// existing row.
		if (exists("Select 1 from apinms where [Item Id] = 'GRATUITY'"))
			return;
		Item item = new Item();
		item.code = "GRATUITY";
		item.name = "GRATUITY";
		item.accountingCode = "GRATUITY";
		// The description is the literal the core answers for "Gratuity", so it follows the core's
		// wording for the word.
		item.description = core.getLiteral("Gratuity");
		item.alternateDescription = item.description;
		// The type is empty text rather than null and the item is not taxable; every other field
		// keeps what a new Item holds.
		item.type = "";
		item.taxable = false;
		// saveItem also clears any barcode rows for the code, and with a barcodeCount of 0 it adds
		// no label.
		saveItem(item, true, false);
	}

	@Override
	public void clearAllBarcodes() throws Exception {
		execute("Delete from barcode");
	}

	@Override
	public boolean updateItemBarcodeTemplateName(Item currentmenuItem) {
		try {
			return execute("Update apinms set BarcodeTemplate = ? where [Item Id] = ?", currentmenuItem.barcodeTemplate,
					currentmenuItem.code) > 0;
		} catch (Exception e) {
			core.raiseException(e);
			return false;
		}
	}

	@Override
	public POSDataContainer getAllItemTypes() throws Exception {
		POSDataContainer types = new POSDataContainer();
		// strings already drops NULL and blank types and repeats, so each ItemType here is a
		// distinct, non-empty type of some item.
		POSDataContainer names = strings("Select distinct [Item Type] from apinms order by [Item Type]");
		for (int i = 0; i < names.size(); i++)
			types.add(new ItemType((String) names.get(i), false));
		return types;
	}

	/**
	 * The sales accounts of the items, product lines and product categories.
	 */
	@Override
	public POSDataContainer getSalesAccounts() throws Exception {
		// union removes repeats across the three tables and order by 1 sorts on the one column;
		// strings then drops NULL and blank accounts.
		return strings("Select [G/L Sales Account] from apinms union Select SalesAccount from ProductLines "
				+ "union Select SalesAccount from ProductCategories order by 1");
	}

	// ---------------------------------------------------------------------------------------------
	// Alternate item codes, item groups, units of measure, follow-ons
	// ---------------------------------------------------------------------------------------------

	/**
	 * Every alternate code, with the code of the item it stands for.
	 */
	@Override
	public Hashtable getAlternateItemCodes() throws Exception {
		Hashtable codes = new Hashtable();
		ResultSet rs = query("Select AlternateItemCode, PrimaryItemCode from AlternateItemCodes");
		try {
			while (rs.next()) {
				// A repeated alternate code keeps the primary code of the last row read; rows with
				// either code NULL are skipped, as Hashtable takes no nulls.
				if (rs.getString(1) != null && rs.getString(2) != null)
					codes.put(rs.getString(1), rs.getString(2));
			}
		} finally {
			rs.close();
		}
		return codes;
	}

	@Override
	public Vector getAlternateItemCodes(String primaryItemCode) throws Exception {
		return strings("Select AlternateItemCode from AlternateItemCodes where PrimaryItemCode = ? order by ID", primaryItemCode);
	}

	@Override
	public void saveAlternateItemCodes(String primaryItemCode, Vector alternateItemCodes) throws Exception {
		// Deleting first makes the list the whole new set for the primary code; codes are stored
		// trimmed and blank ones are skipped.
		execute("Delete from AlternateItemCodes where PrimaryItemCode = ?", primaryItemCode);
		for (int i = 0; alternateItemCodes != null && i < alternateItemCodes.size(); i++) {
			String code = (String) alternateItemCodes.get(i);
			if (code != null && !code.trim().isEmpty())
				execute("Insert into AlternateItemCodes (PrimaryItemCode, AlternateItemCode) values (?, ?)", primaryItemCode, code.trim());
		}
	}

	private ItemGroup readItemGroup(ResultSet rs) throws SQLException {
		// DetailDescription comes from the left join in the callers' queries and is empty when the
		// detail item is not in apinms.
		ItemGroup group = new ItemGroup(rs.getInt("ID"), text(rs, "MasterItem"), text(rs, "DetailItem"), rs.getDouble("Quantity"),
				rs.getBoolean("Print"), rs.getDouble("Price"));
		group.description = text(rs, "DetailDescription");
		return group;
	}

	/**
	 * The detail rows of a group or bundle item, each with its item's description.
	 */
	@Override
	public POSDataContainer getItemGroup(String menuKeyname) throws Exception {
		POSDataContainer groups = new POSDataContainer();
		ResultSet rs = query("Select g.*, i.[item description] as DetailDescription from ItemGroups g "
				+ "left join apinms i on i.[Item Id] = g.DetailItem where g.MasterItem = ? order by g.ID", menuKeyname);
		try {
			while (rs.next())
				groups.add(readItemGroup(rs));
		} finally {
			rs.close();
		}
		return groups;
	}

	/**
	 * The detail rows of every group item, by the code of the group item.
	 */
	@Override
	public Hashtable getItemGroupsTable() throws Exception {
		// A whole ItemExtras is built for this, so the sale price, follow-on and flag tables are
		// read as well and then dropped.
		return new ItemExtras().groups;
	}

	@Override
	public void updateItemGroup(String groupname, POSDataContainer itemList) throws Exception {
		// The group's rows are deleted and the list inserted again in list order; a null list
		// empties the group.
		execute("Delete from ItemGroups where MasterItem = ?", groupname);
		for (int i = 0; itemList != null && i < itemList.size(); i++) {
			ItemGroup group = (ItemGroup) itemList.get(i);
			execute("Insert into ItemGroups (MasterItem, DetailItem, Quantity, Print, Price) values (?, ?, ?, ?, ?)", groupname,
					group.detailItem, group.quantity, group.print, group.price);
		}
	}

	private UnitOfMeasure readUnitOfMeasure(ResultSet rs) throws SQLException {
		return new UnitOfMeasure(text(rs, "ItemCode"), text(rs, "StockItem"), rs.getDouble("Quantity"));
	}

	@Override
	public POSDataContainer getAllUnitOfMeasures() throws Exception {
		POSDataContainer units = new POSDataContainer();
		ResultSet rs = query("Select * from UnitOfMeasure order by ItemCode");
		try {
			while (rs.next())
				units.add(readUnitOfMeasure(rs));
		} finally {
			rs.close();
		}
		return units;
	}

	@Override
	public UnitOfMeasure getUnitOfMeasure(String unitOfMeasureKey) throws Exception {
		// ItemCode is the lookup key; with no matching row the answer is null.
		ResultSet rs = query("Select * from UnitOfMeasure where ItemCode = ?", unitOfMeasureKey);
		try {
			return rs.next() ? readUnitOfMeasure(rs) : null;
		} finally {
			rs.close();
		}
	}

	/**
	 * A unit of measure is an item (code) sold as a quantity of a stocking item; one per item.
	 */
	@Override
	public boolean updateUnitOfMeasure(UnitOfMeasure unitOfMeasureVariable) throws Exception {
		// Tries the update first and inserts only when it touched no row, so saving through here
		// keeps one row per code. The answer is always true.
		if (execute("Update UnitOfMeasure set StockItem = ?, Quantity = ? where ItemCode = ?", unitOfMeasureVariable.stockingItem,
				unitOfMeasureVariable.quantity, unitOfMeasureVariable.code) == 0)
			execute("Insert into UnitOfMeasure (ItemCode, StockItem, Quantity) values (?, ?, ?)", unitOfMeasureVariable.code,
					unitOfMeasureVariable.stockingItem, unitOfMeasureVariable.quantity);
		return true;
	}

	@Override
	public void deleteUnitOfMeasure(String unitOfMeasureCode) throws Exception {
		execute("Delete from UnitOfMeasure where ItemCode = ?", unitOfMeasureCode);
	}

	/**
	 * Every follow-on with its items: one FollowOnItems row per item offered after the item (or the
	 * item type, when not isItem) named by code.
	 */
	@Override
	public POSDataContainer getAllFollowOns() throws Exception {
		// An empty where with no values loads every row.
		return loadFollowOns("", new Object[0]);
	}

	/**
	 * The follow-on of an item, or (given an empty item code) of the item type in the second
	 * argument; null when there is none.
	 */
	@Override
	public FollowOn getFollowOns(String itemCode, String itemType) throws Exception {
		POSDataContainer followOns;
		if (itemCode != null && !itemCode.isEmpty())
			followOns = loadFollowOns("where f.code = ? and f.isItem <> 0", new Object[] { itemCode });
		else
			followOns = loadFollowOns("where f.code = ? and (f.isItem is null or f.isItem = 0)", new Object[] { itemType });
		return followOns.isEmpty() ? null : (FollowOn) followOns.get(0);
	}

	private POSDataContainer loadFollowOns(String where, Object[] values) throws Exception {
		POSDataContainer followOns = new POSDataContainer();
		Hashtable byCode = new Hashtable();
		// The left join adds each offered item's description, empty when the item is no longer in
		// apinms; Id order keeps the items in the order they were saved.
		ResultSet rs = query("Select f.*, i.[item description] as ItemDescription from FollowOnItems f "
				+ "left join apinms i on i.[Item Id] = f.Item " + where + " order by f.Id", values);
		try {
			while (rs.next()) {
				boolean isItem = rs.getBoolean("isItem");
				String code = text(rs, "code");
				// Rows of one follow-on need not be adjacent: byCode finds the FollowOn already
				// built for the same kind and code, so each follow-on appears once, in the order
				// of its first row.
				FollowOn followOn = (FollowOn) byCode.get((isItem ? "I:" : "T:") + code);
				if (followOn == null) {
					// ask is taken from the first row of each follow-on; saveFollowOns writes the
					// same ask on every row, so the rows agree.
					followOn = new FollowOn(code, isItem ? "" : code, isItem, rs.getBoolean("ask"), "", "", 0);
					followOn.items = new ArrayList();
					byCode.put((isItem ? "I:" : "T:") + code, followOn);
					followOns.add(followOn);
				}
				// The offered items are bare Item objects holding only code, description and
				// quantity, not full items from loadItems.
				Item item = new Item();
				item.code = text(rs, "Item");
				item.description = text(rs, "ItemDescription");
				item.quantity = rs.getDouble("quantity");
				followOn.items.add(item);
			}
		} finally {
			rs.close();
		}
		return followOns;
	}

	/**
	 * Replaces the items of a follow-on; a follow-on without items is removed.
	 */
	@Override
	public void saveFollowOns(FollowOn followOnsObject) throws Exception {
		// Only rows of the same code and kind are replaced, so an item follow-on and a type
		// follow-on with the same code do not touch each other.
		execute("Delete from FollowOnItems where code = ? and isItem = ?", followOnsObject.code, followOnsObject.isItem);
		for (int i = 0; followOnsObject.items != null && i < followOnsObject.items.size(); i++) {
			Item item = (Item) followOnsObject.items.get(i);
			execute("Insert into FollowOnItems (code, quantity, Item, isItem, ask) values (?, ?, ?, ?, ?)", followOnsObject.code,
					item.quantity, item.code, followOnsObject.isItem, followOnsObject.ask);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Item categories and types, food stamp and appetizer types, no-partial-quantity items
	// ---------------------------------------------------------------------------------------------

	@Override
	public POSDataContainer getAllItemCategories() throws Exception {
		POSDataContainer categories = new POSDataContainer();
		// Id order keeps the categories in the order updateItemCategories inserted them.
		ResultSet rs = query("Select * from ItemCategories order by Id");
		try {
			while (rs.next()) {
				ItemCategory category = new ItemCategory();
				category.itemType = text(rs, "Type");
				category.category = text(rs, "Category");
				category.deliScale = rs.getBoolean("DeliScale");
				categories.add(category);
			}
		} finally {
			rs.close();
		}
		return categories;
	}

	/**
	 * The names of the categories, of the category list and of the items.
	 */
	@Override
	public POSDataContainer getItemCategories() throws Exception {
		// union removes repeats between the two sources and strings drops blanks, so a category
		// used by an item appears even if it is missing from the list.
		return strings("Select Category from ItemCategories union Select ProductCategory from apinms order by 1");
	}

	@Override
	public boolean updateItemCategories(POSDataContainer itemCategoriesData) throws Exception {
		// The whole table is replaced by the list; the answer is always true.
		execute("Delete from ItemCategories");
		for (int i = 0; itemCategoriesData != null && i < itemCategoriesData.size(); i++) {
			ItemCategory category = (ItemCategory) itemCategoriesData.get(i);
			execute("Insert into ItemCategories (Type, Category, DeliScale) values (?, ?, ?)", category.itemType, category.category,
					category.deliScale);
		}
		return true;
	}

	@Override
	public boolean deleteItemCategory(ItemCategory itemCategory) throws Exception {
		// ifnull matches a stored NULL type and an empty one alike, and a null type in the
		// argument is bound as empty, so a category saved without a type can still be removed.
		// Answers true when a row was removed.
		return execute("Delete from ItemCategories where ifnull(Type, '') = ? and Category = ?",
				itemCategory.itemType == null ? "" : itemCategory.itemType, itemCategory.category) > 0;
	}

	@Override
	public POSDataContainer getFoodStampTypes() throws Exception {
		return strings("Select ItemType from FoodStampTypes order by ID");
	}

	@Override
	public void updateFoodStampTypes(POSDataContainer foodStampTypesData) throws Exception {
		replaceStrings("FoodStampTypes", "ItemType", foodStampTypesData);
	}

	@Override
	public POSDataContainer getAppetizerItemTypes() throws Exception {
		return strings("Select ItemType from AppetizerItemTypes order by ID");
	}

	@Override
	public void updateAppetizerItemTypes(POSDataContainer appetizerItemTypesData) throws Exception {
		replaceStrings("AppetizerItemTypes", "ItemType", appetizerItemTypesData);
	}

	/**
	 * Items (ItemId) and item types (ItemType, with no ItemId) sold only in whole quantities.
	 */
	@Override
	public POSDataContainer getNoPartialQuantityItems() throws Exception {
		return loadNoPartialQuantityItems("", new Object[0]);
	}

	@Override
	public POSDataContainer getNoPartialQuantityItemsSync(Timestamp partialQtyItemsLastSync) throws Exception {
		if (partialQtyItemsLastSync == null)
			return loadNoPartialQuantityItems("where (NoSync is null or NoSync = 0)", new Object[0]);
		// Unlike getItemsSync, rows with no LastChanged are left out once a time is given; only a
		// null time returns every row that may be synced.
		return loadNoPartialQuantityItems("where (NoSync is null or NoSync = 0) and LastChanged > ?", new Object[] { partialQtyItemsLastSync });
	}

	private POSDataContainer loadNoPartialQuantityItems(String where, Object[] values) throws Exception {
		POSDataContainer items = new POSDataContainer();
		// rowid order follows the order in which the rows were added.
		ResultSet rs = query("Select * from NoPartialQuantityItems " + where + " order by rowid", values);
		try {
			while (rs.next()) {
				NoPartialQuantity item = new NoPartialQuantity(text(rs, "ItemId"), text(rs, "ItemType"));
				item.noSync = rs.getBoolean("NoSync");
				item.lastChanged = rs.getTimestamp("LastChanged");
				items.add(item);
			}
		} finally {
			rs.close();
		}
		return items;
	}

	/**
	 * Replaces the list. ItemId is the table's key, so an item stands once, and an item type's row
	 * keeps ItemId NULL (SQLite lets NULLs repeat in such a key).
	 */
	@Override
	public boolean saveNoPartialQuantityItems(POSDataContainer partialQuantityItemsToBeUpdated) throws Exception {
		execute("Delete from NoPartialQuantityItems");
		for (int i = 0; partialQuantityItemsToBeUpdated != null && i < partialQuantityItemsToBeUpdated.size(); i++) {
			NoPartialQuantity item = (NoPartialQuantity) partialQuantityItemsToBeUpdated.get(i);
			// An empty item id is stored as NULL so the row counts as a type row for ItemExtras;
			// insert or ignore drops a second row whose id was already written in this call.
			execute("Insert or ignore into NoPartialQuantityItems (ItemId, ItemType, NoSync, LastChanged) values (?, ?, ?, ?)",
					item.itemId == null || item.itemId.isEmpty() ? null : item.itemId, item.itemType, item.noSync, item.lastChanged);
		}
		return true;
	}

	// ---------------------------------------------------------------------------------------------
	// Item attributes, product lines
	// ---------------------------------------------------------------------------------------------

	@Override
	public POSDataContainer getItemAttributes() throws Exception {
		POSDataContainer attributes = new POSDataContainer();
		ResultSet rs = query("Select * from ItemAttributes order by AttributeNumber, ID");
		try {
			while (rs.next()) {
				ItemAttribute attribute = new ItemAttribute();
				attribute.attributeNumber = rs.getInt("AttributeNumber");
				attribute.skuComponent = text(rs, "SkuComponent");
				attribute.descriptionComponent = text(rs, "DescriptionComponent");
				attributes.add(attribute);
			}
		} finally {
			rs.close();
		}
		return attributes;
	}

	/**
	 * Replaces the values of each attribute number the list holds (the web page saves one
	 * attribute's values at a time).
	 */
	@Override
	public boolean updateItemAttributes(POSDataContainer itemAttributes) throws Exception {
		Hashtable cleared = new Hashtable();
		for (int i = 0; itemAttributes != null && i < itemAttributes.size(); i++) {
			ItemAttribute attribute = (ItemAttribute) itemAttributes.get(i);
			// put answers the previous value, so it is null only the first time a number is seen;
			// that first value clears the stored ones and later values of the same number are
			// added after it. Example: 1:A, 1:B, 2:C delete number 1, insert A and B, delete
			// number 2, then insert C. Numbers not in the list keep their values.
			if (cleared.put(attribute.attributeNumber, Boolean.TRUE) == null)
				deleteItemAttributes(attribute.attributeNumber);
			execute("Insert into ItemAttributes (AttributeNumber, SkuComponent, DescriptionComponent) values (?, ?, ?)",
					attribute.attributeNumber, attribute.skuComponent, attribute.descriptionComponent);
		}
		return true;
	}

	/**
	 * Removes the values of an attribute number.
	 */
	@Override
	public boolean deleteItemAttributes(int idForItemAttributeBeingDeleted) throws Exception {
		// True when at least one value row was removed.
		return execute("Delete from ItemAttributes where AttributeNumber = ?", idForItemAttributeBeingDeleted) > 0;
	}

	private ProductLine readProductLine(ResultSet rs) throws SQLException {
		ProductLine line = new ProductLine();
		line.id = rs.getInt("Id");
		line.description = text(rs, "Description");
		line.itemType = text(rs, "ItemType");
		line.salesAccount = text(rs, "SalesAccount");
		line.taxable = rs.getBoolean("Taxable");
		line.vatCode = text(rs, "VatCode");
		line.scale = rs.getBoolean("Scale");
		line.noDiscount = rs.getBoolean("NoDiscount");
		line.isStock = rs.getBoolean("IsStock");
		line.serialized = rs.getBoolean("Serialized");
		line.noPartialQuantity = rs.getBoolean("NoPartialQuantity");
		line.choiceGroup = text(rs, "ChoiceGroup");
		line.itemCategory = text(rs, "ItemCategory");
		line.menuKeyPage = text(rs, "MenuKeyPage");
		line.buttonColor = text(rs, "ButtonColor");
		line.keysetName = text(rs, "KeysetName");
		return line;
	}

	@Override
	public POSDataContainer getProductLines() throws Exception {
		POSDataContainer lines = new POSDataContainer();
		ResultSet rs = query("Select * from ProductLines order by Description");
		try {
			while (rs.next())
				lines.add(readProductLine(rs));
		} finally {
			rs.close();
		}
		return lines;
	}

	@Override
	public ProductLine getProductLine(int prodLineKey) throws Exception {
		ResultSet rs = query("Select * from ProductLines where Id = ?", prodLineKey);
		try {
			return rs.next() ? readProductLine(rs) : null;
		} finally {
			rs.close();
		}
	}

	/**
	 * Adds a product line (id 0, which then gets its new id) or changes the one with its id.
	 */
	@Override
	public void updateProductLine(ProductLine productLine) throws Exception {
		// The id is the last value, so the same array binds the update's where clause and the
		// insert's Id column.
		Object[] values = { productLine.description, productLine.itemType, productLine.salesAccount, productLine.taxable,
				productLine.vatCode, productLine.scale, productLine.noDiscount, productLine.isStock, productLine.serialized,
				productLine.noPartialQuantity, productLine.choiceGroup, productLine.itemCategory, productLine.menuKeyPage,
				productLine.buttonColor, productLine.keysetName, productLine.id };
		// An id of 0 skips the update and inserts. A non-zero id whose row is missing also falls
		// through to the insert, which then keeps that id.
		if (productLine.id == 0 || execute("Update ProductLines set Description = ?, ItemType = ?, SalesAccount = ?, Taxable = ?, "
				+ "VatCode = ?, Scale = ?, NoDiscount = ?, IsStock = ?, Serialized = ?, NoPartialQuantity = ?, ChoiceGroup = ?, "
				+ "ItemCategory = ?, MenuKeyPage = ?, ButtonColor = ?, KeysetName = ? where Id = ?", values) == 0) {
			// For a new line the Id is bound as NULL, so SQLite's AUTOINCREMENT chooses it and
			// insert answers it into productLine.id.
			if (productLine.id == 0)
				values[values.length - 1] = null;
			productLine.id = insert("Insert into ProductLines (Description, ItemType, SalesAccount, Taxable, VatCode, Scale, "
					+ "NoDiscount, IsStock, Serialized, NoPartialQuantity, ChoiceGroup, ItemCategory, MenuKeyPage, ButtonColor, "
					+ "KeysetName, Id) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", values);
		}
	}

	@Override
	public void deleteProductLine(int productLineKey) throws Exception {
		execute("Delete from ProductLines where Id = ?", productLineKey);
	}

	// ---------------------------------------------------------------------------------------------
	// Sale prices, qualifying quantity types, price level times, loyalty points programs
	// ---------------------------------------------------------------------------------------------

	private static final String[] DAYS = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

	/**
	 * FromTime and ThruTime are read into fromMinutes and thruMinutes, as the loyalty program
	 * reader does with its own columns.
	 */
	private SalePrice readSalePrice(ResultSet rs) throws SQLException {
		SalePrice price = new SalePrice(text(rs, "Group"), text(rs, "Item"), rs.getTimestamp("Start"), rs.getTimestamp("End"),
				rs.getDouble("Discount"), rs.getDouble("Quantity"), rs.getDouble("ForPrice"));
		price.id = rs.getInt("ID");
		price.fromMinutes = rs.getInt("FromTime");
		price.thruMinutes = rs.getInt("ThruTime");
		price.sunday = rs.getBoolean("Sunday");
		price.monday = rs.getBoolean("Monday");
		price.tuesday = rs.getBoolean("Tuesday");
		price.wednesday = rs.getBoolean("Wednesday");
		price.thursday = rs.getBoolean("Thursday");
		price.friday = rs.getBoolean("Friday");
		price.saturday = rs.getBoolean("Saturday");
		price.quantityLevel = rs.getDouble("QuantityLevel");
		price.quantityPrice = rs.getDouble("QuantityPrice");
		price.initialQuantity = rs.getInt("InitialQuantity");
		price.nextDiscountPct = rs.getDouble("NextDiscountPct");
		price.nextDiscountPrice = rs.getDouble("NextDiscountPrice");
		price.groupIsCategory = rs.getBoolean("GroupIsCategory");
		price.quantityPriceIsPct = rs.getBoolean("QuantityPriceIsPct");
		return price;
	}

	@Override
	public POSDataContainer getAllSalePrices() throws Exception {
		POSDataContainer prices = new POSDataContainer();
		ResultSet rs = query("Select * from SalePrice order by ID");
		try {
			while (rs.next())
				prices.add(readSalePrice(rs));
		} finally {
			rs.close();
		}
		return prices;
	}

	/**
	 * The first sale price of the item, or else of the group (item type or category) named by the
	 * second argument.
	 */
	@Override
	public SalePrice getSalePrice(String itemCode, String qtyTypeCode) throws Exception {
		// Rows with an item come first: ifnull(Item, '') = '' is 0 for them and 1 for group rows,
		// and ID breaks ties. Example: an item row with ID 9 wins over a group row with ID 2. The
		// group is compared as given, whether it names a type or a category.
		ResultSet rs = query("Select * from SalePrice where Item = ? or (ifnull(Item, '') = '' and [Group] = ?) "
				+ "order by ifnull(Item, '') = '', ID limit 1", itemCode, qtyTypeCode);
		try {
			return rs.next() ? readSalePrice(rs) : null;
		} finally {
			rs.close();
		}
	}

	/**
	 * Adds a sale price (id 0, which then gets its new id) or changes the one with its id.
	 */
	@Override
	public boolean updateSalePrice(SalePrice currentsalePrice) throws Exception {
		SalePrice p = currentsalePrice;
		Object[] values = { p.group, p.item, p.start, p.end, p.discount, p.quantity, p.forPrice, p.fromMinutes, p.thruMinutes,
				p.sunday, p.monday, p.tuesday, p.wednesday, p.thursday, p.friday, p.saturday, p.quantityLevel, p.quantityPrice,
				p.initialQuantity, p.nextDiscountPct, p.nextDiscountPrice, p.groupIsCategory, p.quantityPriceIsPct, p.id };
		// As in updateProductLine, the id closes the array, so it is both the update's key and the
		// insert's ID.
		if (p.id == 0 || execute("Update SalePrice set [Group] = ?, Item = ?, Start = ?, [End] = ?, Discount = ?, Quantity = ?, "
				+ "ForPrice = ?, FromTime = ?, ThruTime = ?, Sunday = ?, Monday = ?, Tuesday = ?, Wednesday = ?, Thursday = ?, "
				+ "Friday = ?, Saturday = ?, QuantityLevel = ?, QuantityPrice = ?, InitialQuantity = ?, NextDiscountPct = ?, "
				+ "NextDiscountPrice = ?, GroupIsCategory = ?, QuantityPriceIsPct = ? where ID = ?", values) == 0) {
			// For a new price the ID is bound NULL, and p.id then takes the rowid that insert
			// answers.
			if (p.id == 0)
				values[values.length - 1] = null;
			p.id = insert("Insert into SalePrice ([Group], Item, Start, [End], Discount, Quantity, ForPrice, FromTime, ThruTime, "
					+ "Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, QuantityLevel, QuantityPrice, "
					+ "InitialQuantity, NextDiscountPct, NextDiscountPrice, GroupIsCategory, QuantityPriceIsPct, ID) "
					+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", values);
		}
		return true;
	}

	@Override
	public void deleteSalePrice(int idForQualifyingQTyTypeBeingDeleted) throws Exception {
		execute("Delete from SalePrice where ID = ?", idForQualifyingQTyTypeBeingDeleted);
	}

	@Override
	public POSDataContainer getAllQualifyingQtyTypes() throws Exception {
		POSDataContainer types = new POSDataContainer();
		ResultSet rs = query("Select * from QualifyingQtyTypes order by Id");
		try {
			while (rs.next()) {
				QualifyingQtyType type = new QualifyingQtyType();
				type.id = rs.getInt("Id");
				type.qualifyingType = text(rs, "QualifyingType");
				type.allowedType = text(rs, "AllowedType");
				type.qualifyingQty = rs.getDouble("QualifyingQty");
				type.allowedPrice = rs.getDouble("AllowedPrice");
				type.typeIsCategory = rs.getBoolean("TypeIsCategory");
				types.add(type);
			}
		} finally {
			rs.close();
		}
		return types;
	}

	/**
	 * Adds a qualifying quantity type (id 0, which then gets its new id) or changes the one with
	 * its id.
	 */
	@Override
	public boolean updateQualifyingQtyType(QualifyingQtyType qualifyingQtyTypeToBeSaved) throws Exception {
		QualifyingQtyType t = qualifyingQtyTypeToBeSaved;
		Object[] values = { t.qualifyingType, t.allowedType, t.qualifyingQty, t.allowedPrice, t.typeIsCategory, t.id };
		// The same save pattern as sale prices: id 0 inserts with a NULL Id, and an id that
		// matches no row is inserted under that id.
		if (t.id == 0 || execute("Update QualifyingQtyTypes set QualifyingType = ?, AllowedType = ?, QualifyingQty = ?, "
				+ "AllowedPrice = ?, TypeIsCategory = ? where Id = ?", values) == 0) {
			if (t.id == 0)
				values[values.length - 1] = null;
			t.id = insert("Insert into QualifyingQtyTypes (QualifyingType, AllowedType, QualifyingQty, AllowedPrice, TypeIsCategory, Id) "
					+ "values (?, ?, ?, ?, ?, ?)", values);
		}
		return true;
	}

	/**
	 * Removes the type with this id (as text) or this qualifying type.
	 */
	@Override
	public void deleteQualifyingQtyType(String qualifyingQtyTypeCode) throws Exception {
		// Id is compared as text so one string can name a row either by number or by qualifying
		// type. Example: "7" removes the row with Id 7 and any row whose QualifyingType is "7".
		execute("Delete from QualifyingQtyTypes where cast(Id as TEXT) = ? or QualifyingType = ?", qualifyingQtyTypeCode,
				qualifyingQtyTypeCode);
	}

	@Override
	public POSDataContainer getPriceLevelTimes() throws Exception {
		return loadPriceLevelTimes("", new Object[0]);
	}

	@Override
	public POSDataContainer getPriceLevelTimesSync(Timestamp lastPriceTimesUpdate) throws Exception {
		if (lastPriceTimesUpdate == null)
			return loadPriceLevelTimes("where (NoSync is null or NoSync = 0)", new Object[0]);
		// As for the other sync lists, rows with no LastChanged are left out once a time is given.
		return loadPriceLevelTimes("where (NoSync is null or NoSync = 0) and LastChanged > ?", new Object[] { lastPriceTimesUpdate });
	}

	private POSDataContainer loadPriceLevelTimes(String where, Object[] values) throws Exception {
		POSDataContainer times = new POSDataContainer();
		ResultSet rs = query("Select * from PriceLevelTimes " + where + " order by Id", values);
		try {
			while (rs.next()) {
				// Start and End are read as longs; they are written back from priceStart and
				// priceEnd.
				PriceLevelTime time = new PriceLevelTime(rs.getInt("Id"), text(rs, "PriceLevel"), rs.getBoolean("Sunday"),
						rs.getBoolean("Monday"), rs.getBoolean("Tuesday"), rs.getBoolean("Wednesday"), rs.getBoolean("Thursday"),
						rs.getBoolean("Friday"), rs.getBoolean("Saturday"), rs.getLong("Start"), rs.getLong("End"));
				time.noSync = rs.getBoolean("NoSync");
				time.lastChanged = rs.getTimestamp("LastChanged");
				times.add(time);
			}
		} finally {
			rs.close();
		}
		return times;
	}

	/**
	 * Replaces the list, keeping the ids the times have.
	 */
	@Override
	public void updateAllPriceLevelTimes(POSDataContainer priceLevelsCorporateTimes) throws Exception {
		execute("Delete from PriceLevelTimes");
		for (int i = 0; priceLevelsCorporateTimes != null && i < priceLevelsCorporateTimes.size(); i++) {
			PriceLevelTime t = (PriceLevelTime) priceLevelsCorporateTimes.get(i);
			// A positive id is written back as the row's Id, and 0 or less as NULL so a new one is
			// chosen; t.id then takes the rowid that insert answers.
			t.id = insert("Insert into PriceLevelTimes (Id, PriceLevel, Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, "
					+ "Saturday, Start, [End], NoSync, LastChanged) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					t.id > 0 ? t.id : null, t.priceLevel, t.sunday, t.monday, t.tuesday, t.wednesday, t.thursday, t.friday,
					t.saturday, t.priceStart, t.priceEnd, t.noSync, t.lastChanged);
		}
	}

	private LoyaltyPointsProgram readLoyaltyPointsProgram(ResultSet rs) throws SQLException {
		LoyaltyPointsProgram program = new LoyaltyPointsProgram();
		program.name = text(rs, "Name");
		program.item = text(rs, "ItemCode");
		program.group = text(rs, "ItemType");
		program.start = rs.getTimestamp("StartDate");
		program.end = rs.getTimestamp("EndDate");
		program.fromMinutes = rs.getInt("FromTime");
		program.thruMinutes = rs.getInt("ThruTime");
		program.sunday = rs.getBoolean("Sunday");
		program.monday = rs.getBoolean("Monday");
		program.tuesday = rs.getBoolean("Tuesday");
		program.wednesday = rs.getBoolean("Wednesday");
		program.thursday = rs.getBoolean("Thursday");
		program.friday = rs.getBoolean("Friday");
		program.saturday = rs.getBoolean("Saturday");
		program.points = rs.getDouble("Points");
		program.onQuantity = rs.getBoolean("OnQuantity");
		return program;
	}

	@Override
	public POSDataContainer getAllLoyaltyPointsPrograms() throws Exception {
		return loadLoyaltyPointsPrograms("", new Object[0]);
	}

	/**
	 * The programs of the item and of its item type; none for no item.
	 */
	@Override
	public POSDataContainer getLoyaltyPointsPrograms(Item item) throws Exception {
		if (item == null)
			return new POSDataContainer();
		// Type programs are those with no ItemCode; a program naming another item is not taken
		// even if it shares the type.
		return loadLoyaltyPointsPrograms("where ItemCode = ? or (ifnull(ItemCode, '') = '' and ItemType = ?)",
				new Object[] { item.code, item.type });
	}

	private POSDataContainer loadLoyaltyPointsPrograms(String where, Object[] values) throws Exception {
		POSDataContainer programs = new POSDataContainer();
		// Programs come back sorted by name, not in the order they were saved.
		ResultSet rs = query("Select * from LoyaltyPointsProgram " + where + " order by Name", values);
		try {
			while (rs.next())
				programs.add(readLoyaltyPointsProgram(rs));
		} finally {
			rs.close();
		}
		return programs;
	}

	/**
	 * Adds the program or replaces the one of the same name.
	 */
	@Override
	public boolean updateLoyaltyPointsProgram(LoyaltyPointsProgram loyaltyPointsProgram) throws Exception {
		LoyaltyPointsProgram p = loyaltyPointsProgram;
		execute("Insert or replace into LoyaltyPointsProgram (Name, StartDate, EndDate, FromTime, ThruTime, Sunday, Monday, "
				+ "Tuesday, Wednesday, Thursday, Friday, Saturday, ItemCode, ItemType, Points, OnQuantity) "
				+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", p.name, p.start, p.end, p.fromMinutes, p.thruMinutes,
				p.sunday, p.monday, p.tuesday, p.wednesday, p.thursday, p.friday, p.saturday, p.item, p.group, p.points, p.onQuantity);
		return true;
	}

	@Override
	public void deleteLoyaltyPointsProgram(String name) throws Exception {
		execute("Delete from LoyaltyPointsProgram where Name = ?", name);
	}

	// ---------------------------------------------------------------------------------------------
	// Flex groups
	// ---------------------------------------------------------------------------------------------

	/**
	 * Flex groups: a master item with the details offered under it, by sub group, in effect
	 * between the dates.
	 */
	@Override
	public POSDataContainer getAllFlexGroups() throws Exception {
		POSDataContainer groups = new POSDataContainer();
		// The sub-select counts the distinct SubGroup values among each group's details into
		// numSubGroups; a group without details gets 0.
		ResultSet rs = query("Select g.*, (Select count(distinct d.SubGroup) from FlexGroupDetail d "
				+ "where d.MasterItemId = g.MasterItemId) as SubGroups from FlexGroups g order by g.MasterItemId");
		try {
			while (rs.next()) {
				FlexGroup group = new FlexGroup();
				group.masterItemId = text(rs, "MasterItemId");
				group.startDate = rs.getTimestamp("StartDate");
				group.endDate = rs.getTimestamp("EndDate");
				group.fromMinutes = rs.getInt("FromMinutes");
				group.thruMinutes = rs.getInt("ThruMinutes");
				group.sunday = rs.getBoolean("Sunday");
				group.monday = rs.getBoolean("Monday");
				group.tuesday = rs.getBoolean("Tuesday");
				group.wednesday = rs.getBoolean("Wednesday");
				group.thursday = rs.getBoolean("Thursday");
				group.friday = rs.getBoolean("Friday");
				group.saturday = rs.getBoolean("Saturday");
				group.numSubGroups = rs.getInt("SubGroups");
				groups.add(group);
			}
		} finally {
			rs.close();
		}
		return groups;
	}

	@Override
	public boolean updateFlexGroup(FlexGroup currentFlexCode) throws Exception {
		FlexGroup g = currentFlexCode;
		// MasterItemId is the table's key, so saving a group for an existing master replaces that
		// row whole.
		execute("Insert or replace into FlexGroups (MasterItemId, StartDate, EndDate, FromMinutes, ThruMinutes, Sunday, Monday, "
				+ "Tuesday, Wednesday, Thursday, Friday, Saturday) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", g.masterItemId,
				g.startDate, g.endDate, g.fromMinutes, g.thruMinutes, g.sunday, g.monday, g.tuesday, g.wednesday, g.thursday,
				g.friday, g.saturday);
		return true;
	}

	/**
	 * Removes the flex group with its details.
	 */
	@Override
	public void deleteFlexGroup(String flexGroupName) throws Exception {
		// Details go first and the group row after, both matched by MasterItemId.
		execute("Delete from FlexGroupDetail where MasterItemId = ?", flexGroupName);
		execute("Delete from FlexGroups where MasterItemId = ?", flexGroupName);
	}

	@Override
	public POSDataContainer getAllFlexGroupDetail() throws Exception {
		return loadFlexGroupDetail("", new Object[0]);
	}

	/**
	 * All the details, or (activeRequested) those of the groups whose dates take in today.
	 */
	@Override
	public POSDataContainer getAllFlexGroupDetail(boolean activeRequested) throws Exception {
		if (!activeRequested)
			return getAllFlexGroupDetail();
		// The one time is bound to both ends and only the dates are tested: a NULL start or end
		// leaves that side open, and the day flags and minutes are not checked here.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		return loadFlexGroupDetail("where MasterItemId in (Select MasterItemId from FlexGroups where "
				+ "(StartDate is null or StartDate <= ?) and (EndDate is null or EndDate >= ?))", new Object[] { now, now });
	}

	@Override
	public POSDataContainer getFlexGroupDetail(String flexGroup) throws Exception {
		return loadFlexGroupDetail("where MasterItemId = ?", new Object[] { flexGroup });
	}

	private POSDataContainer loadFlexGroupDetail(String where, Object[] values) throws Exception {
		POSDataContainer details = new POSDataContainer();
		// Sorting by master, then sub group, then ID keeps each sub group's details together in
		// the order they were saved.
		ResultSet rs = query("Select * from FlexGroupDetail " + where + " order by MasterItemId, SubGroup, ID", values);
		try {
			while (rs.next()) {
				FlexGroupDetail detail = new FlexGroupDetail();
				detail.masterItemId = text(rs, "MasterItemId");
				detail.detailItemId = text(rs, "DetailItemId");
				detail.detailType = text(rs, "DetailType");
				detail.subGroup = rs.getInt("SubGroup");
				detail.flexDetailPrice = rs.getDouble("FlexDetailPrice");
				detail.flexDetailDescription = text(rs, "FlexDetailDescription");
				details.add(detail);
			}
		} finally {
			rs.close();
		}
		return details;
	}

	/**
	 * A detail is the item (or item type) in a sub group of a flex group: saving it again changes
	 * its price and description.
	 */
	@Override
	public boolean updateFlexGroupDetail(FlexGroupDetail flexGroupDetail) throws Exception {
		FlexGroupDetail d = flexGroupDetail;
		Object[] key = flexDetailKey(d);
		// The key's empty strings let ifnull match details stored with NULL as well as with empty
		// text; a new detail is inserted with the empty strings, not NULL.
		if (execute("Update FlexGroupDetail set FlexDetailPrice = ?, FlexDetailDescription = ? where MasterItemId = ? and "
				+ "ifnull(DetailItemId, '') = ? and ifnull(DetailType, '') = ? and SubGroup = ?", d.flexDetailPrice,
				d.flexDetailDescription, key[0], key[1], key[2], key[3]) == 0)
			execute("Insert into FlexGroupDetail (MasterItemId, DetailItemId, DetailType, SubGroup, FlexDetailPrice, "
					+ "FlexDetailDescription) values (?, ?, ?, ?, ?, ?)", key[0], key[1], key[2], key[3], d.flexDetailPrice,
					d.flexDetailDescription);
		return true;
	}

	@Override
	public void deleteFlexGroupDetail(FlexGroupDetail flexGroupDetail) throws Exception {
		Object[] key = flexDetailKey(flexGroupDetail);
		execute("Delete from FlexGroupDetail where MasterItemId = ? and ifnull(DetailItemId, '') = ? and ifnull(DetailType, '') = ? "
				+ "and SubGroup = ?", key);
	}

	private static Object[] flexDetailKey(FlexGroupDetail d) {
		// A null detail item or type becomes empty text, so the key can be bound and compared with
		// the ifnull columns.
		return new Object[] { d.masterItemId, d.detailItemId == null ? "" : d.detailItemId, d.detailType == null ? "" : d.detailType,
				d.subGroup };
	}

	// ---------------------------------------------------------------------------------------------
	// Menu keys (apcskeys): key sets, pages and the keys on them
	// ---------------------------------------------------------------------------------------------

	private static final String KEY_COLUMNS = "Page, KeyNum, Name, Type, CR, Text, Color, Height, NoRepeat, PosX, PosY, TextColor, "
			+ "Width, imageName, keySetName, IsActive, NoSync, LastChanged";

	/**
	 * Colours are packed by Utility.convertColor and stored as numbers, and color() reads them
	 * back. A null colour is stored as NULL, and a null key set name as empty text, as nz does in
	 * the queries below.
	 */
	private Object[] keyValues(MenuKey key) {
		return new Object[] { key.page, key.keyNumber, key.name, key.type, key.cr, key.text,
				key.buttonColor == null ? null : Utility.convertColor(key.buttonColor), key.height, key.noRepeat, key.column, key.row,
				key.textColor == null ? null : Utility.convertColor(key.textColor), key.width, key.imageName,
				key.keysetName == null ? "" : key.keysetName, key.isActive, key.noSync, key.lastChanged };
	}

	private MenuKey readMenuKey(ResultSet rs) throws SQLException {
		MenuKey key = new MenuKey();
		key.id = rs.getInt("id");
		key.page = text(rs, "Page");
		key.keyNumber = rs.getInt("KeyNum");
		key.name = text(rs, "Name");
		key.type = text(rs, "Type");
		key.cr = rs.getBoolean("CR");
		key.text = text(rs, "Text");
		// getInt reads a NULL colour as 0, so a key saved without a colour comes back as Color(0,
		// 0, 0).
		key.buttonColor = color(rs.getInt("Color"));
		key.height = rs.getInt("Height");
		key.noRepeat = rs.getBoolean("NoRepeat");
		// PosX holds the column and PosY the row, so loadMenuKeys sorts keys row by row, left to
		// right.
		key.column = rs.getInt("PosX");
		key.row = rs.getInt("PosY");
		key.textColor = color(rs.getInt("TextColor"));
		key.width = rs.getInt("Width");
		key.imageName = text(rs, "imageName");
		key.keysetName = text(rs, "keySetName");
		// A NULL IsActive reads as active, matching the column's default of 1 from step 18.1.
		key.isActive = rs.getObject("IsActive") == null || rs.getBoolean("IsActive");
		key.noSync = rs.getBoolean("NoSync");
		key.lastChanged = rs.getTimestamp("LastChanged");
		return key;
	}

	private POSDataContainer loadMenuKeys(String where, Object... values) throws Exception {
		POSDataContainer keys = new POSDataContainer();
		// Keys come back grouped by key set and page, row by row, with id breaking ties between
		// keys in the same place.
		ResultSet rs = query("Select * from apcskeys " + where + " order by keySetName, Page, PosY, PosX, id", values);
		try {
			while (rs.next())
				keys.add(readMenuKey(rs));
		} finally {
			rs.close();
		}
		return keys;
	}

	@Override
	public POSDataContainer getAllMenuKeys() throws Exception {
		return loadMenuKeys("");
	}

	@Override
	public POSDataContainer getMenuKeysSync(Timestamp menuKeysLastSync) throws Exception {
		if (menuKeysLastSync == null)
			return loadMenuKeys("where (NoSync is null or NoSync = 0)");
		// As for the other sync lists, keys with no LastChanged are left out once a time is given.
		return loadMenuKeys("where (NoSync is null or NoSync = 0) and LastChanged > ?", menuKeysLastSync);
	}

	@Override
	public POSDataContainer getMenuPages() throws Exception {
		return strings("Select distinct Page from apcskeys order by Page");
	}

	@Override
	public POSDataContainer getKeySetNames() throws Exception {
		return strings("Select distinct keySetName from apcskeys order by keySetName");
	}

	/**
	 * Whether a key sells the item (item keys carry the item code in Text).
	 */
	@Override
	public boolean isMenuKeyItem(String itemCode) throws Exception {
		return exists("Select 1 from apcskeys where (Type = 'I' or Type = 'Item') and Text = ?", itemCode);
	}

	@Override
	public int saveNewMenuKey(MenuKey newMenuKeyToBeSaved) throws Exception {
		// The id column is left out so the row gets a new one, which is written into the key and
		// answered.
		newMenuKeyToBeSaved.id = insert("Insert into apcskeys (" + KEY_COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				keyValues(newMenuKeyToBeSaved));
		return newMenuKeyToBeSaved.id;
	}

	@Override
	public void updateMenuKey(MenuKey menuKey) throws Exception {
		Object[] values = keyValues(menuKey);
		Object[] all = new Object[values.length + 1];
		System.arraycopy(values, 0, all, 0, values.length);
		all[values.length] = menuKey.id;
		// replace turns the column list into "Page = ?, KeyNum = ?, ..., LastChanged", and the
		// tail adds the last " = ?". The eighteen values bind in KEY_COLUMNS order, and the id,
		// appended last, binds the where.
		execute("Update apcskeys set " + KEY_COLUMNS.replace(",", " = ?,") + " = ? where id = ?", all);
	}

	@Override
	public void deleteMenuKey(int menuKeyItemId) throws Exception {
		execute("Delete from apcskeys where id = ?", menuKeyItemId);
	}

	/**
	 * Replaces every key with the list; keys keep their ids.
	 */
	@Override
	public boolean saveAllMenuKeys(POSDataContainer menuKeysContainer) throws Exception {
		// The delete and every insert share one transaction on this connection, so a failure rolls
		// the table back to the keys it had; the finally restores auto-commit in both cases.
		Connection connection = getDatabaseConnection();
		connection.setAutoCommit(false);
		try {
			execute("Delete from apcskeys");
			for (int i = 0; menuKeysContainer != null && i < menuKeysContainer.size(); i++) {
				MenuKey key = (MenuKey) menuKeysContainer.get(i);
				Object[] values = keyValues(key);
				Object[] all = new Object[values.length + 1];
				// The id goes first, matching the "id, " put before the columns. A key with no
				// positive id gets NULL, and every key then takes the rowid that insert answers.
				all[0] = key.id > 0 ? key.id : null;
				System.arraycopy(values, 0, all, 1, values.length);
				key.id = insert("Insert into apcskeys (id, " + KEY_COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						all);
			}
			connection.commit();
		} catch (Exception e) {
			connection.rollback();
			throw e;
		} finally {
			connection.setAutoCommit(true);
		}
		return true;
	}

	/**
	 * The callers pass the page first: (page, key set). Removes the page's keys and the keys of
	 * the key set that open the page.
	 */
	@Override
	public void removeMenuPage(String page, String keySet) throws Exception {
		// nz and ifnull make a null key set and an empty one the same set, here and in the methods
		// below.
		execute("Delete from apcskeys where ifnull(keySetName, '') = ? and (Page = ? or (Type = 'P' and Text = ?))", nz(keySet), page,
				page);
	}

	/**
	 * The callers pass (page, key set, new page, new key set); the keys that open the page follow
	 * its new name.
	 */
	@Override
	public void renameMenuPage(String page, String keySet, String newPage, String newKeySet) throws Exception {
		// The Text update runs first, while the page-opening keys still carry the old key set,
		// including any on the page itself that the next statement moves; the keys on the page
		// then take the new page and key set.
		execute("Update apcskeys set Text = ? where ifnull(keySetName, '') = ? and Type = 'P' and Text = ?", newPage, nz(keySet), page);
		execute("Update apcskeys set Page = ?, keySetName = ? where ifnull(keySetName, '') = ? and Page = ?", newPage, nz(newKeySet),
				nz(keySet), page);
	}

	/**
	 * Copies the keys of a page of a key set onto a page of a key set, as new keys (no caller: the
	 * order of the declarations, key set before page).
	 */
	@Override
	public void copyMenuPage(String keySet, String page, String newKeySet, String newPage) throws Exception {
		// Every column but Page, keySetName and LastChanged is copied. Those three are bound as
		// the new page, the new key set and the time now, so the copies count as changed for
		// getMenuKeysSync; they get new ids because the id column is left out.
		execute("Insert into apcskeys (" + KEY_COLUMNS + ") Select ?, KeyNum, Name, Type, CR, Text, Color, Height, NoRepeat, PosX, "
				+ "PosY, TextColor, Width, imageName, ?, IsActive, NoSync, ? from apcskeys where ifnull(keySetName, '') = ? and Page = ? "
				+ "order by id", newPage, nz(newKeySet), new Timestamp(System.currentTimeMillis()), nz(keySet), page);
	}

	@Override
	public void removeKeySet(String keySetName) throws Exception {
		execute("Delete from apcskeys where ifnull(keySetName, '') = ?", nz(keySetName));
	}

	@Override
	public void renameKeySet(String originalKeySetName, String newKeySetName) throws Exception {
		execute("Update apcskeys set keySetName = ? where ifnull(keySetName, '') = ?", nz(newKeySetName), nz(originalKeySetName));
	}

	// ---------------------------------------------------------------------------------------------
	// Choice keys (ChoiceKeys): groups of pages of choices
	// ---------------------------------------------------------------------------------------------

	private static final String CHOICE_COLUMNS = "[Group], Page, Required, Color, [Order], TextColor, Text, ButtonText, Cr, NoRepeat, "
			+ "ItemCode, [Row], [Column], Wide, High, ImageName, MinRequired, MaxAllowed, Price, Price2, NoSync, LastChanged";

	private Object[] choiceValues(String group, int page, Choice c) {
		// Required is not taken from the choice but derived: true when minRequired is above 0. The
		// twenty-two values follow CHOICE_COLUMNS in order.
		return new Object[] { group, page, c.minRequired > 0, c.buttonColor == null ? null : Utility.convertColor(c.buttonColor),
				c.order, c.textColor == null ? null : Utility.convertColor(c.textColor), c.text, c.display, c.cr, c.noRepeat,
				c.itemCode, c.row, c.column, c.wide, c.high, c.imageName, c.minRequired, c.maxAllowed, c.price, c.price2, c.noSync,
				c.lastChanged };
	}

	/**
	 * Every choice group with its pages (page n at index n - 1; a page with no choices stays null).
	 */
	@Override
	public POSDataContainer getChoiceGroups() throws Exception {
		return loadChoiceGroups("", new Object[0]);
	}

	/**
	 * The groups with a choice changed after the time, whole; every group for no time.
	 */
	@Override
	public POSDataContainer getChoicesSync(Timestamp choicesLastSync) throws Exception {
		if (choicesLastSync == null)
			return getChoiceGroups();
		// A group is sent whole as soon as any one of its choices changed after the time and is
		// not NoSync, so its unchanged choices travel too.
		return loadChoiceGroups("where [Group] in (Select [Group] from ChoiceKeys where LastChanged > ? and (NoSync is null or NoSync = 0))",
				new Object[] { choicesLastSync });
	}

	private POSDataContainer loadChoiceGroups(String where, Object[] values) throws Exception {
		POSDataContainer groups = new POSDataContainer();
		Hashtable pagesByGroup = new Hashtable();
		// Sorting by group first lets each group's pages be built in one pass; within a page the
		// choices come by row, column, order and id.
		ResultSet rs = query("Select * from ChoiceKeys " + where + " order by [Group], Page, [Row], [Column], [Order], Id", values);
		try {
			while (rs.next()) {
				String name = text(rs, "Group");
				Vector pages = (Vector) pagesByGroup.get(name);
				if (pages == null) {
					ChoiceGroup group = new ChoiceGroup();
					group.name = name;
					groups.add(group);
					pagesByGroup.put(name, pages = new Vector());
				}
				// A Page of 0 or NULL (read as 0) is put on page 1.
				int page = Math.max(rs.getInt("Page"), 1);
				// setSize pads with nulls, so pages skipped in the data stay null. Example:
				// choices on pages 1 and 3 give a Vector of size 3 whose index 1 is null.
				if (pages.size() < page)
					pages.setSize(page);
				ChoicesPage choicesPage = (ChoicesPage) pages.get(page - 1);
				if (choicesPage == null) {
					choicesPage = new ChoicesPage();
					choicesPage.choices = new Vector();
					pages.set(page - 1, choicesPage);
				}
				Choice choice = new Choice();
				choice.id = rs.getInt("Id");
				choice.buttonColor = color(rs.getInt("Color"));
				choice.order = rs.getInt("Order");
				choice.textColor = color(rs.getInt("TextColor"));
				choice.text = text(rs, "Text");
				choice.display = text(rs, "ButtonText");
				choice.cr = rs.getBoolean("Cr");
				choice.noRepeat = rs.getBoolean("NoRepeat");
				choice.itemCode = text(rs, "ItemCode");
				choice.row = rs.getInt("Row");
				choice.column = rs.getInt("Column");
				choice.wide = rs.getInt("Wide");
				choice.high = rs.getInt("High");
				choice.imageName = text(rs, "ImageName");
				choice.minRequired = rs.getInt("MinRequired");
				choice.maxAllowed = rs.getInt("MaxAllowed");
				choice.price = rs.getDouble("Price");
				choice.price2 = rs.getDouble("Price2");
				choice.noSync = rs.getBoolean("NoSync");
				choice.lastChanged = rs.getTimestamp("LastChanged");
				choicesPage.choices.add(choice);
			}
		} finally {
			rs.close();
		}
		for (int i = 0; i < groups.size(); i++) {
			ChoiceGroup group = (ChoiceGroup) groups.get(i);
			Vector pages = (Vector) pagesByGroup.get(group.name);
			// toArray keeps the null gaps, so pages[n - 1] is page n or null.
			group.pages = (ChoicesPage[]) pages.toArray(new ChoicesPage[pages.size()]);
		}
		return groups;
	}

	/**
	 * Saves a choice on a page of a group: the one with its id is changed, one with id 0 (or an id
	 * not there) is added. Answers the choice's id.
	 */
	@Override
	public int updateChoiceKey(int page, String group, Choice choiceData) throws Exception {
		Object[] values = choiceValues(group, page, choiceData);
		Object[] all = new Object[values.length + 1];
		System.arraycopy(values, 0, all, 0, values.length);
		all[values.length] = choiceData.id;
		// The same id pattern as the other saves: the id is appended after the twenty-two values
		// to bind the where clause.
		if (choiceData.id == 0 || execute("Update ChoiceKeys set " + CHOICE_COLUMNS.replace(",", " = ?,") + " = ? where Id = ?", all) == 0) {
			// For a new choice the Id column is bound NULL so a fresh one is chosen; an id that
			// matched no row is inserted under that id.
			if (choiceData.id == 0)
				all[values.length] = null;
			choiceData.id = insert("Insert into ChoiceKeys (" + CHOICE_COLUMNS + ", Id) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
					+ "?, ?, ?, ?, ?, ?, ?, ?)", all);
		}
		return choiceData.id;
	}

	/**
	 * Replaces the choices of a group with the pages given (a Vector of ChoicesPage, page 1 first).
	 */
	@Override
	public boolean updateChoiceKeys(String group, Vector pages) throws Exception {
		// The group's rows are deleted before any insert, so the pages given become its whole
		// content.
		execute("Delete from ChoiceKeys where [Group] = ?", group);
		// Page numbers come from the position in the Vector (p + 1), not from the ChoicesPage. A
		// null page is skipped but still takes its number, so later pages keep their place; each
		// choice is given its new id.
		for (int p = 0; pages != null && p < pages.size(); p++) {
			ChoicesPage page = (ChoicesPage) pages.get(p);
			for (int c = 0; page != null && page.choices != null && c < page.choices.size(); c++) {
				Choice choice = (Choice) page.choices.get(c);
				choice.id = insert("Insert into ChoiceKeys (" + CHOICE_COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
						+ "?, ?, ?, ?, ?, ?)", choiceValues(group, p + 1, choice));
			}
		}
		return true;
	}

	@Override
	public void deleteChoiceKey(int choiceId) throws Exception {
		execute("Delete from ChoiceKeys where Id = ?", choiceId);
	}

	/**
	 * The callers pass (page, group): removes the page, the later pages of the group move up one.
	 */
	@Override
	public void deleteChoiceGroupPage(int page, String group) throws Exception {
		// Example: deleting page 2 of a group with pages 1 to 4 removes page 2 and renumbers 3 and
		// 4 as 2 and 3.
		execute("Delete from ChoiceKeys where [Group] = ? and Page = ?", group, page);
		execute("Update ChoiceKeys set Page = Page - 1 where [Group] = ? and Page > ?", group, page);
	}

	/**
	 * The callers pass (page, new page, group, new group): copies the choices of a page of a group
	 * into another group (or the same) as its page "new page", whose pages from there on move down one.
	 */
	@Override
	public void insertChoiceGroupPage(int page, int newPage, String group, String newGroup) throws Exception {
		// The source page is read before any renumbering, so copying within one group at or before
		// the source page still copies the original choices rather than shifted ones.
		POSDataContainer groups = loadChoiceGroups("where [Group] = ? and Page = ?", new Object[] { group, page });
		// Pages from newPage on in the target group move down one even when the source page has no
		// choices, leaving an empty page there.
		execute("Update ChoiceKeys set Page = Page + 1 where [Group] = ? and Page >= ?", newGroup, newPage);
		if (groups.isEmpty())
			return;
		// The query loaded only the one page, so pages[page - 1] holds it.
		ChoicesPage choices = ((ChoiceGroup) groups.get(0)).pages[page - 1];
		Timestamp now = new Timestamp(System.currentTimeMillis());
		for (int c = 0; c < choices.choices.size(); c++) {
			Choice choice = (Choice) choices.choices.get(c);
			// The copies are stamped now so getChoicesSync picks up the group; they are inserted
			// without Id and get new ids.
			choice.lastChanged = now;
			insert("Insert into ChoiceKeys (" + CHOICE_COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					choiceValues(newGroup, newPage, choice));
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Vendors and the adjustment, receiving and price-change sessions
	// ---------------------------------------------------------------------------------------------

	@Override
	public POSDataContainer getAllVendors() throws Exception {
		POSDataContainer vendors = new POSDataContainer();
		ResultSet rs = query("Select * from Vendors order by VendorCode");
		try {
			while (rs.next()) {
				Vendor vendor = new Vendor();
				vendor.code = text(rs, "VendorCode");
				vendor.name = text(rs, "VendorName");
				vendors.add(vendor);
			}
		} finally {
			rs.close();
		}
		return vendors;
	}

	/**
	 * The condition on the sessions the flags ask for. The callers ask (false, true) for the open
	 * session they work on, (true, false) for the closed ones and (true, true) for both: the first
	 * flag takes the closed sessions, the second the open ones, the third those removed as well.
	 */
	private static String sessionFilter(boolean closed, boolean open, boolean removed) {
		// Example: (false, true, false) gives "(Closed is null or Closed = 0) and (Removed is null
		// or Removed = 0)". With neither of the first two flags set the clause is always false and
		// no session is returned.
		String where = closed && open ? "1 = 1" : closed ? "Closed <> 0" : open ? "(Closed is null or Closed = 0)" : "1 = 0";
		return removed ? where : where + " and (Removed is null or Removed = 0)";
	}

	/**
	 * The counts of a session, each with its item as it stands now.
	 */
	private Vector loadCounts(String table, int sessionId) throws Exception {
		Hashtable items = new Hashtable();
		// The items are loaded through loadItems, so each comes filled with its extras; a code no
		// longer in apinms leaves count.item null.
		POSDataContainer list = loadItems("where [Item Id] in (Select ItemCode from " + table + " where SessionID = ?)", sessionId);
		for (int i = 0; i < list.size(); i++)
			items.put(((Item) list.get(i)).code, list.get(i));
		Vector counts = new Vector();
		// The table name is joined into the SQL and the callers pass one of three fixed names;
		// rowid order keeps the counts in the order saveCounts wrote them.
		ResultSet rs = query("Select * from " + table + " where SessionID = ? order by rowid", sessionId);
		try {
			while (rs.next()) {
				InventoryItem count = new InventoryItem();
				count.code = text(rs, "ItemCode");
				count.count = rs.getDouble("Count");
				count.created = rs.getTimestamp("CreatedDate");
				count.user = rs.getString("User");
				count.removed = rs.getBoolean("Removed");
				count.item = (Item) items.get(count.code);
				// Only receiving rows carry a cost and only price-change rows carry the five
				// prices; both carry a barcode count, and inventory counts carry neither.
				if (table.equals("ReceivingCounts")) {
					count.cost = rs.getDouble("Cost");
					count.barcodeCount = rs.getInt("BarcodeCount");
				} else if (table.equals("PriceChanges")) {
					count.price = rs.getDouble("Price");
					count.price2 = rs.getDouble("Price2");
					count.price3 = rs.getDouble("Price3");
					count.price4 = rs.getDouble("Price4");
					count.price5 = rs.getDouble("Price5");
					count.barcodeCount = rs.getInt("BarcodeCount");
				}
				counts.add(count);
			}
		} finally {
			rs.close();
		}
		return counts;
	}

	/**
	 * Writes a session's rows again: its counts are replaced by the list.
	 */
	private void saveCounts(String table, int sessionId, Vector itemList, String user) throws Exception {
		// The session's rows are replaced whole; removed rows in the list are written back with
		// their flag, not dropped.
		execute("Delete from " + table + " where SessionID = ?", sessionId);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		for (int i = 0; itemList != null && i < itemList.size(); i++) {
			InventoryItem count = (InventoryItem) itemList.get(i);
			// A count with no code takes its item's code.
			if (count.code.isEmpty() && count.item != null)
				count.code = count.item.code;
			// Missing times and users are filled in, so each row records when and by whom it was
			// made, the user defaulting to the session's.
			if (count.created == null)
				count.created = now;
			if (count.user == null)
				count.user = user;
			if (table.equals("InventoryCounts"))
				execute("Insert into InventoryCounts (ItemCode, Count, SessionID, CreatedDate, User, Removed) values (?, ?, ?, ?, ?, ?)",
						count.code, count.count, sessionId, count.created, count.user, count.removed);
			else if (table.equals("ReceivingCounts"))
				execute("Insert into ReceivingCounts (ItemCode, Count, Cost, SessionID, CreatedDate, User, Removed, BarcodeCount) "
						+ "values (?, ?, ?, ?, ?, ?, ?, ?)", count.code, count.count, count.cost, sessionId, count.created, count.user,
						count.removed, count.barcodeCount);
			else
				execute("Insert into PriceChanges (ItemCode, Price, Price2, Price3, Price4, Price5, SessionID, CreatedDate, User, "
						+ "Removed, BarcodeCount) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", count.code, count.price, count.price2,
						count.price3, count.price4, count.price5, sessionId, count.created, count.user, count.removed,
						count.barcodeCount);
		}
	}

	@Override
	public POSDataContainer getAdjustmentSessions(boolean closed, boolean open, boolean removed) throws Exception {
		return loadAdjustmentSessions("where " + sessionFilter(closed, open, removed), new Object[0]);
	}

	@Override
	public POSDataContainer getAdjustmentSessionById(int idOfSessionToBeRetrieved) throws Exception {
		return loadAdjustmentSessions("where ID = ?", new Object[] { idOfSessionToBeRetrieved });
	}

	private POSDataContainer loadAdjustmentSessions(String where, Object[] values) throws Exception {
		POSDataContainer sessions = new POSDataContainer();
		ResultSet rs = query("Select * from AdjustmentSessions " + where + " order by ID", values);
		try {
			while (rs.next()) {
				AdjustmentSession session = new AdjustmentSession();
				session.id = rs.getInt("ID");
				session.name = text(rs, "SessionName");
				session.location = text(rs, "Location");
				session.closed = rs.getBoolean("Closed");
				session.sentToAccounting = rs.getTimestamp("SentToAccounting");
				session.created = rs.getTimestamp("CreatedDate");
				session.user = rs.getString("User");
				sessions.add(session);
			}
		} finally {
			rs.close();
		}
		// Counts are loaded after the sessions' result set is closed, one loadCounts per session,
		// and each runs its own item load.
		for (int i = 0; i < sessions.size(); i++) {
			AdjustmentSession session = (AdjustmentSession) sessions.get(i);
			session.itemList = loadCounts("InventoryCounts", session.id);
		}
		return sessions;
	}

	@Override
	public POSDataContainer getInventoryCounts(int inventoryCountsKey) throws Exception {
		POSDataContainer counts = new POSDataContainer();
		// The Vector from loadCounts is copied into a POSDataContainer for the caller.
		counts.addAll(loadCounts("InventoryCounts", inventoryCountsKey));
		return counts;
	}

	/**
	 * Adds the session (id 0, which then gets its new id and time) or changes the one with its id,
	 * with its counts. Answers the session's id, -1 when it could not be saved.
	 */
	@Override
	public int updateAdjustmentSession(AdjustmentSession adjustmentSessionBeingUpdated) throws Exception {
		AdjustmentSession s = adjustmentSessionBeingUpdated;
		try {
			// created is filled in before the values are built, so the new time is both stored and
			// left on the object.
			if (s.created == null)
				s.created = new Timestamp(System.currentTimeMillis());
			Object[] values = { s.name, s.location, s.closed, s.sentToAccounting, s.created, s.user, s.id };
			// As in the other saves, the id closes the array and serves both the update's where
			// and the insert's ID.
			if (s.id == 0 || execute("Update AdjustmentSessions set SessionName = ?, Location = ?, Closed = ?, SentToAccounting = ?, "
					+ "CreatedDate = ?, User = ? where ID = ?", values) == 0) {
				if (s.id == 0)
					values[values.length - 1] = null;
				s.id = insert("Insert into AdjustmentSessions (SessionName, Location, Closed, SentToAccounting, CreatedDate, User, ID) "
						+ "values (?, ?, ?, ?, ?, ?, ?)", values);
			}
			// The counts are saved under the id just settled, so a new session's counts carry its
			// fresh id.
			saveCounts("InventoryCounts", s.id, s.itemList, s.user);
			return s.id;
		} catch (Exception e) {
			// Any failure goes to core.raiseException and is answered as -1 rather than thrown.
			core.raiseException(e);
			return -1;
		}
	}

	@Override
	public POSDataContainer getReceivingSessions(boolean closed, boolean open, boolean removed) throws Exception {
		return getReceivingSessions(closed, open, removed, false);
	}

	/**
	 * As the three-flag form; the fourth keeps only the sessions that received some quantity.
	 */
	@Override
	public POSDataContainer getReceivingSessions(boolean closed, boolean open, boolean removed, boolean withQuantity)
			throws Exception {
		String where = "where " + sessionFilter(closed, open, removed);
		if (withQuantity)
			where += " and ID in (Select SessionID from ReceivingCounts where Count > 0 and (Removed is null or Removed = 0))";
		return loadReceivingSessions(where, new Object[0]);
	}

	@Override
	public POSDataContainer getReceivingSessionById(int idOfReceivingSessionBeingReturned) throws Exception {
		return loadReceivingSessions("where ID = ?", new Object[] { idOfReceivingSessionBeingReturned });
	}

	private POSDataContainer loadReceivingSessions(String where, Object[] values) throws Exception {
		POSDataContainer sessions = new POSDataContainer();
		// The left join fills the vendor's name from Vendors; a session whose vendor is missing
		// there still comes back, with an empty name.
		ResultSet rs = query("Select s.*, v.VendorName from ReceivingSessions s left join Vendors v on v.VendorCode = s.VendorCode "
				+ where + " order by s.ID", values);
		try {
			while (rs.next()) {
				ReceivingSession session = new ReceivingSession();
				session.id = rs.getInt("ID");
				session.vendor = new Vendor();
				session.vendor.code = text(rs, "VendorCode");
				session.vendor.name = text(rs, "VendorName");
				session.poNumber = text(rs, "PONumber");
				session.closed = rs.getBoolean("Closed");
				session.sentToAccounting = rs.getTimestamp("SentToAccounting");
				session.created = rs.getTimestamp("CreatedDate");
				session.user = rs.getString("User");
				sessions.add(session);
			}
		} finally {
			rs.close();
		}
		for (int i = 0; i < sessions.size(); i++) {
			ReceivingSession session = (ReceivingSession) sessions.get(i);
			session.itemList = loadCounts("ReceivingCounts", session.id);
		}
		return sessions;
	}

	/**
	 * As updateAdjustmentSession; a vendor not yet in Vendors is added there.
	 */
	@Override
	public int updateReceivingSession(ReceivingSession receivingSession) throws Exception {
		ReceivingSession s = receivingSession;
		try {
			if (s.created == null)
				s.created = new Timestamp(System.currentTimeMillis());
			// A session without a vendor is stored with an empty vendor code.
			String vendorCode = s.vendor == null ? "" : s.vendor.code;
			// The vendor row is added once, by code; an existing vendor keeps its stored name.
			if (s.vendor != null && !vendorCode.isEmpty() && !exists("Select 1 from Vendors where VendorCode = ?", vendorCode))
				execute("Insert into Vendors (VendorCode, VendorName) values (?, ?)", vendorCode, s.vendor.name);
			Object[] values = { vendorCode, s.poNumber, s.closed, s.sentToAccounting, s.created, s.user, s.id };
			if (s.id == 0 || execute("Update ReceivingSessions set VendorCode = ?, PONumber = ?, Closed = ?, SentToAccounting = ?, "
					+ "CreatedDate = ?, User = ? where ID = ?", values) == 0) {
				if (s.id == 0)
					values[values.length - 1] = null;
				s.id = insert("Insert into ReceivingSessions (VendorCode, PONumber, Closed, SentToAccounting, CreatedDate, User, ID) "
						+ "values (?, ?, ?, ?, ?, ?, ?)", values);
			}
			saveCounts("ReceivingCounts", s.id, s.itemList, s.user);
			return s.id;
		} catch (Exception e) {
			core.raiseException(e);
			return -1;
		}
	}

	/**
	 * As getAdjustmentSessions: the first flag takes the closed sessions, the second the open ones.
	 */
	@Override
	public POSDataContainer getPriceChangeSessions(boolean closed, boolean open) throws Exception {
		POSDataContainer sessions = new POSDataContainer();
		// removed is passed as false, so removed price-change sessions are always left out.
		ResultSet rs = query("Select * from PriceChangeSessions where " + sessionFilter(closed, open, false)
				+ " order by ID");
		try {
			while (rs.next()) {
				PriceChangeSession session = new PriceChangeSession();
				session.id = rs.getInt("ID");
				session.closed = rs.getBoolean("Closed");
				session.sentToAccounting = rs.getTimestamp("SentToAccounting");
				session.created = rs.getTimestamp("CreatedDate");
				session.user = rs.getString("User");
				sessions.add(session);
			}
		} finally {
			rs.close();
		}
		for (int i = 0; i < sessions.size(); i++) {
			PriceChangeSession session = (PriceChangeSession) sessions.get(i);
			session.itemList = loadCounts("PriceChanges", session.id);
		}
		return sessions;
	}

	/**
	 * As updateAdjustmentSession.
	 */
	@Override
	public int updatePriceChangeSession(PriceChangeSession priceChangeSessionData) throws Exception {
		PriceChangeSession s = priceChangeSessionData;
		try {
			if (s.created == null)
				s.created = new Timestamp(System.currentTimeMillis());
			// Only the flags, times and user are stored for a price-change session; its prices
			// live in the PriceChanges rows that saveCounts writes.
			Object[] values = { s.closed, s.sentToAccounting, s.created, s.user, s.id };
			if (s.id == 0 || execute("Update PriceChangeSessions set Closed = ?, SentToAccounting = ?, CreatedDate = ?, User = ? "
					+ "where ID = ?", values) == 0) {
				if (s.id == 0)
					values[values.length - 1] = null;
				s.id = insert("Insert into PriceChangeSessions (Closed, SentToAccounting, CreatedDate, User, ID) values (?, ?, ?, ?, ?)",
						values);
			}
			saveCounts("PriceChanges", s.id, s.itemList, s.user);
			return s.id;
		} catch (Exception e) {
			core.raiseException(e);
			return -1;
		}
	}

	/**
	 * The stock movements between the times: counted adjustments and received quantities, oldest
	 * first, of the items whose code or description holds the search text.
	 */
	@Override
	public POSDataContainer getInventoryTransactionsByDate(Timestamp fromDate, Timestamp toDate, String searchString) throws Exception {
		POSDataContainer transactions = new POSDataContainer();
		String like = "%" + (searchString == null ? "" : searchString) + "%";
		// union all keeps both kinds of rows, each labelled by a constant TransactionType, and
		// leaves out removed rows. The left join then adds descriptions, and the search applies to
		// code or description; a null search becomes "%%".
		ResultSet rs = query("Select t.*, i.[item description] as ItemDescription from (Select c.ItemCode, c.Count, c.CreatedDate, c.User, 'Adjustment' as TransactionType "
				+ "from InventoryCounts c where ifnull(c.Removed, 0) = 0 union all Select r.ItemCode, r.Count, r.CreatedDate, r.User, "
				+ "'Receiving' from ReceivingCounts r where ifnull(r.Removed, 0) = 0) t left join apinms i on i.[Item Id] = t.ItemCode "
				+ "where t.CreatedDate >= ? and t.CreatedDate <= ? and (t.ItemCode like ? or i.[item description] like ?) "
				+ "order by t.CreatedDate", fromDate, toDate, like, like);
		try {
			while (rs.next()) {
				InventoryTransaction transaction = new InventoryTransaction();
				transaction.itemId = text(rs, "ItemCode");
				transaction.description = text(rs, "ItemDescription");
				transaction.quantity = rs.getDouble("Count");
				transaction.transactionType = rs.getString("TransactionType");
				transaction.createdByUser = text(rs, "User");
				transaction.transactionDate = rs.getTimestamp("CreatedDate");
				transactions.add(transaction);
			}
		} finally {
			rs.close();
		}
		return transactions;
	}

	// ---------------------------------------------------------------------------------------------
	// Helpers
	// ---------------------------------------------------------------------------------------------

	private static String text(ResultSet rs, String column) throws SQLException {
		// Every text read goes through here, so callers can call isEmpty on the result without a
		// null check.
		String value = rs.getString(column);
		return value == null ? "" : value;
	}

	private static String nz(String value) {
		// Turns a null name into empty text so it can be compared with ifnull(column, '') in the
		// queries.
		return value == null ? "" : value;
	}

	/**
	 * The colour stored as Utility.convertColor packs it: red in the low byte, blue in the high.
	 */
	private static Color color(int value) {
		// Example: 0x00FF8040 gives red 0x40 (64), green 0x80 (128) and blue 0xFF (255); bits
		// above the third byte are dropped.
		return new Color(value & 0xFF, (value >> 8) & 0xFF, (value >> 16) & 0xFF);
	}

	private boolean exists(String sql, Object... values) throws Exception {
		ResultSet rs = query(sql, values);
		try {
			// True when the query yields at least one row; the row's values are never read.
			return rs.next();
		} finally {
			rs.close();
		}
	}

	/**
	 * Runs an insert and answers the row id it gave.
	 */
	private int insert(String sql, Object... values) throws Exception {
		execute(sql, values);
		// last_insert_rowid() answers the rowid of the latest insert on the connection it runs on;
		// 0 comes back if the query yields no row.
		ResultSet rs = query("Select last_insert_rowid()");
		try {
			return rs.next() ? rs.getInt(1) : 0;
		} finally {
			rs.close();
		}
	}

	/**
	 * The first column of a query, without empty values or repeats.
	 */
	private POSDataContainer strings(String sql, Object... values) throws Exception {
		POSDataContainer strings = new POSDataContainer();
		ResultSet rs = query(sql, values);
		try {
			while (rs.next()) {
				String value = rs.getString(1);
				// Blank values are tested after trimming but kept as read; contains walks the
				// list, so a repeat is caught wherever it falls in the result.
				if (value != null && !value.trim().isEmpty() && !strings.contains(value))
					strings.add(value);
			}
		} finally {
			rs.close();
		}
		return strings;
	}

	private void replaceStrings(String table, String column, POSDataContainer values) throws Exception {
		// The table is emptied and the list inserted, skipping empty values and repeats, each
		// repeat checked with its own query. A value of spaces only is kept here, although strings
		// drops it on reading.
		execute("Delete from " + table);
		for (int i = 0; values != null && i < values.size(); i++) {
			String value = (String) values.get(i);
			if (value != null && !value.isEmpty() && !exists("Select 1 from " + table + " where " + column + " = ?", value))
				execute("Insert into " + table + " (" + column + ") values (?)", value);
		}
	}
}
