/*
 * Runs the catalogue methods of POSDataSQLite against a new US database that TestDatabase.open
 * makes before each test. After each test noErrors fails it if anything was recorded in
 * TestDatabase.raised, so a test fails on an error the module reported even when its own asserts
 * pass. The helpers item and list build rows and the POSDataContainer the save methods take. Most
 * tests write rows, read them back and change or delete them; the JSON tests build objects from
 * their own toJson output and check that the fields survive.
 */
package DraneRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import MilaRa.Color;
import QuasaLix.Choice;
import QuasaLix.ChoiceGroup;
import QuasaLix.ChoicesPage;
import QuasaLix.FlexGroup;
import QuasaLix.FlexGroupDetail;
import QuasaLix.FollowOn;
import QuasaLix.Item;
import QuasaLix.ItemFiltered;
import QuasaLix.ItemAttribute;
import QuasaLix.ItemGroup;
import QuasaLix.JSONString;
import QuasaLix.MenuKey;
import QuasaLix.NoPartialQuantity;
import QuasaLix.POSDataContainer;
import QuasaLix.ProductLine;
import QuasaLix.SalePrice;
import QuasaLix.UnitOfMeasure;
import QuasaRen.AdjustmentSession;
import QuasaRen.InventoryItem;
import QuasaRen.PriceChangeSession;
import QuasaRen.ReceivingSession;
import QuasaRen.Vendor;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The catalogue part of the data module on a new US database: items and the tables around them,
 * menu and choice keys, and the inventory sessions.
 */
@RunWith(RobolectricTestRunner.class)
public class POSDataSQLiteCatalogTest {
    /**
     * A new module and database for each test, set by open.
     */
    private POSDataSQLite data;

    @Before
    public void open() throws Exception {
        data = TestDatabase.open("US");
    }

    @After
    public void noErrors() {
        assertTrue(TestDatabase.raised.toString(), TestDatabase.raised.isEmpty());
    }

    /**
     * Sets only code, description, type and price1; every other field keeps its default.
     */
    private Item item(String code, String description, String type, double price1) {
        Item item = new Item();
        item.code = code;
        item.description = description;
        item.type = type;
        item.price1 = price1;
        return item;
    }

    private POSDataContainer list(Object... rows) {
        POSDataContainer container = new POSDataContainer();
        for (Object row : rows)
            container.add(row);
        return container;
    }

    @Test
    public void itemsAreWrittenReadChangedAndDeleted() throws Exception {
        Item item = item("Cola", "Cola 330ml", "DRINKS", 1.5);
        item.taxable = false;
        item.trackAvailableOption = "warn";
        item.barcodeCount = 3;
        item.lastChanged = new Timestamp(1500000000000L);
        data.saveAllItems(list(item), true);

        // Saved as "Cola" and found as "COLA" here and as "Cola" below, so code lookups ignore
        // case.
        Item read = data.getItemByCode("COLA");
        assertEquals("Cola 330ml", read.description);
        assertEquals(1.5, read.price1, 0.0001);
        assertFalse(read.taxable);
        assertEquals("warn", read.trackAvailableOption);
        assertEquals(3, read.barcodeCount);
        // The change timestamp is kept to the millisecond.
        assertEquals(1500000000000L, read.lastChanged.getTime());

        read.price1 = 1.75;
        read.inactive = true;
        // With replace true the row of the same code is updated, not added, so the count stays 1.
        data.saveAllItems(list(read), true);
        assertEquals(1.75, data.getItemByCode("Cola").price1, 0.0001);
        assertEquals(1, data.getAllItems().size());

        // Without "replace" an existing item is left as it is and only new ones are added.
        read.price1 = 9;
        data.saveAllItems(list(read, item("Tea", "Green tea", "DRINKS", 2)), false);
        assertEquals(1.75, data.getItemByCode("Cola").price1, 0.0001);
        assertEquals(2, data.getAllItems().size());

        // Resets the barcode count of 3 set above to 0.
        data.clearAllBarcodes();
        assertEquals(0, data.getItemByCode("Cola").barcodeCount);
        data.deleteAllItems(true);
        assertNull(data.getItemByCode("Cola"));
    }

    @Test
    public void itemSearchesFollowTheFieldTheMatchAndTheInactiveFlag() throws Exception {
        Item cola = item("Cola", "Cola 330ml", "DRINKS", 1.5);
        Item colaOld = item("Cola2", "Old cola", "DRINKS", 1);
        colaOld.inactive = true;
        data.saveAllItems(list(cola, colaOld, item("Tea", "Green tea", "HOT", 2)), true);

        // The last argument takes in inactive items: "cola" anywhere in a description finds only
        // Cola, and also Old cola once inactive items count.
        assertEquals(1, data.getFilteredItemsByField("cola", "Description", "anywhere", false).size());
        assertEquals(2, data.getFilteredItemsByField("cola", "Description", "anywhere", true).size());
        // An exact code match, made without regard to case, finds Cola but not Cola2.
        assertEquals(1, data.getFilteredItemsByField("COLA", "Code", "exact", true).size());
        // Empty text matches every active item: Cola and Tea, not the inactive Cola2.
        assertEquals(2, data.getFilteredItemsByField("", "Code", "anywhere", false).size());
        // "2" exactly equal to a price matches Tea's price of 2; Cola2, priced 1, is inactive
        // anyway.
        assertEquals(1, data.getFilteredItemsByField("2", "AllPrices", "exact", false).size());
        // A part match gives the pickers' rows, an exact match the item itself.
        ItemFiltered row = (ItemFiltered) data.getFilteredItemsByField("cola", "Description", "anywhere", false).get(0);
        assertEquals("Cola", row.itemId);
        assertEquals(1.5, row.price1, 0.0001);
        // The exact match returns an Item rather than an ItemFiltered row.
        assertEquals("Cola 330ml", ((Item) data.getFilteredItemsByField("Cola", "Code", "exact", false).get(0)).description);
        assertEquals("Tea", ((ItemFiltered) data.getFilteredItems("green").get(0)).itemId);
        // DRINKS and HOT; DRINKS, shared by Cola and Cola2, is counted once.
        assertEquals(2, data.getAllItemTypes().size());
    }

    @Test
    public void anItemTakesTheSalePricesOfItselfItsTypeAndItsCategory() throws Exception {
        Item item = item("Cola", "Cola", "DRINKS", 1.5);
        item.itemCategory = "SOFT";
        data.saveAllItems(list(item, item("Tea", "Tea", "HOT", 2)), true);
        // Four sale prices: one on the item code, one on the type DRINKS, one on the category SOFT
        // and one on SOFT as a type, which no item has.
        data.updateSalePrice(new SalePrice("", "Cola", null, null, 10, 0, 0));
        data.updateSalePrice(new SalePrice("DRINKS", "", null, null, 5, 0, 0));
        SalePrice byCategory = new SalePrice("SOFT", "", null, null, 7, 0, 0);
        byCategory.groupIsCategory = true;
        data.updateSalePrice(byCategory);
        data.updateSalePrice(new SalePrice("SOFT", "", null, null, 3, 0, 0));

        // Cola takes three of them, its own, its type's and its category's; the SOFT type price
        // does not apply, and Tea has none.
        assertEquals(3, data.getItemByCode("Cola").salePrices.size());
        assertTrue(data.getItemByCode("Cola").hasSalePrice);
        assertFalse(data.getItemByCode("Tea").hasSalePrice);

        // Index 0 is Cola's own price, as reading it back by item code with getSalePrice shows.
        SalePrice first = (SalePrice) data.getAllSalePrices().get(0);
        first.discount = 12;
        data.updateSalePrice(first);
        assertEquals(12, data.getSalePrice("Cola", "").discount, 0.0001);
        // Deleting it by id leaves three of the four.
        data.deleteSalePrice(first.id);
        assertEquals(3, data.getAllSalePrices().size());
    }

    @Test
    public void vatIncludedPricesKeepTheirGrossWhenTheRateChanges() throws Exception {
        Item item = item("Cola", "Cola", "DRINKS", 100);
        item.vatCode = "T1";
        Item bundle = item("Box", "Box", "DRINKS", 100);
        bundle.vatCode = "T1";
        bundle.isBundle = true;
        data.saveAllItems(list(item, bundle), true);

        // From 20 to 25 percent the gross stays 120: 100 × 1.20 = 120, and 120 / 1.25 = 96 net.
        data.updateVatIncludedItemPrices("T1", 20, 25);

        assertEquals(96, data.getItemByCode("Cola").price1, 0.0001);
        // The bundle keeps its price of 100 through the rate change, but changeItemPrice still
        // sets one on it.
        assertEquals(100, data.getItemByCode("Box").price1, 0.0001);
        assertTrue(data.changeItemPrice("Box", 80));
        assertEquals(80, data.getItemByCode("Box").price1, 0.0001);
    }

    @Test
    public void followOnsGroupsUnitsAndAlternateCodesBelongToTheirItems() throws Exception {
        data.saveAllItems(list(item("Burger", "Burger", "FOOD", 5), item("Fries", "Fries", "FOOD", 2)), true);
        Item fries = data.getItemByCode("Fries");
        // The quantity set on the fries is stored with the follow-on and read back as 2 below.
        fries.quantity = 2;
        FollowOn followOn = new FollowOn("Burger", "", true, true, "", "", 0);
        followOn.items = new ArrayList();
        followOn.items.add(fries);
        data.saveFollowOns(followOn);
        data.updateItemGroup("Burger", list(new ItemGroup(0, "Burger", "Fries", 1, true, 0)));
        data.updateUnitOfMeasure(new UnitOfMeasure("Fries", "Potato", 0.25));
        Vector codes = new Vector();
        codes.add("0001");
        // Code "0001" maps to Burger, and getItemLookup finds Burger by it.
        data.saveAlternateItemCodes("Burger", codes);

        Item burger = data.getItemByCode("Burger");
        assertEquals("Fries", ((Item) burger.followOns.items.get(0)).code);
        assertEquals(2, ((Item) data.getFollowOns("Burger", "").items.get(0)).quantity, 0.0001);
        assertEquals("Fries", ((ItemGroup) burger.detailItems.get(0)).description);
        assertEquals(0.25, data.getUnitOfMeasure("Fries").quantity, 0.0001);
        assertEquals("Burger", data.getAlternateItemCodes().get("0001"));
        assertEquals("Burger", ((Item) data.getItemLookup("0001").get(0)).code);

        // Saving the follow-on with an empty list removes it, so getFollowOns then returns null.
        followOn.items.clear();
        data.saveFollowOns(followOn);
        data.deleteUnitOfMeasure("Fries");
        assertNull(data.getFollowOns("Burger", ""));
        assertNull(data.getUnitOfMeasure("Fries"));
    }

    @Test
    public void noPartialQuantityListHoldsItemsAndSeveralItemTypes() throws Exception {
        data.saveAllItems(list(item("Egg", "Egg", "DAIRY", 1)), true);
        // Four rows: the types DAIRY and BREAD, and Milk twice; the duplicate is dropped, leaving
        // three.
        data.saveNoPartialQuantityItems(list(new NoPartialQuantity("", "DAIRY"), new NoPartialQuantity("", "BREAD"),
                new NoPartialQuantity("Milk", ""), new NoPartialQuantity("Milk", "")));

        assertEquals(3, data.getNoPartialQuantityItems().size());
        // Egg is flagged through its type DAIRY, not by a row of its own.
        assertTrue(data.getItemByCode("Egg").noPartialQuantity);
        // The first row read back is a type entry, with an empty item id.
        assertEquals("", ((NoPartialQuantity) data.getNoPartialQuantityItems().get(0)).itemId);
    }

    @Test
    public void menuKeysAreKeptByKeySetAndPage() throws Exception {
        MenuKey pageKey = new MenuKey();
        pageKey.page = "TOP";
        // A page key of type "P"; its text names the DRINKS page that the Cola key sits on.
        pageKey.type = "P";
        pageKey.text = "DRINKS";
        pageKey.keysetName = "Bar";
        data.saveNewMenuKey(pageKey);
        MenuKey key = new MenuKey();
        key.page = "DRINKS";
        key.type = "I";
        key.text = "Cola";
        key.keysetName = "Bar";
        key.row = 2;
        key.column = 3;
        key.buttonColor = new Color(1, 2, 3);
        key.textColor = new Color(250, 0, 0);
        int id = data.saveNewMenuKey(key);

        // Index 0 is the Cola key, as its id shows, and index 1 the page key.
        MenuKey read = (MenuKey) data.getAllMenuKeys().get(0);
        assertEquals(id, read.id);
        assertEquals(3, read.column);
        assertEquals(3, read.buttonColor.getBlue());
        assertEquals(250, read.textColor.getRed());
        assertTrue(data.isMenuKeyItem("Cola"));

        // The callers pass the page before the key set; the page key follows the new name.
        data.renameMenuPage("DRINKS", "Bar", "COLD", "Bar");
        assertTrue(data.getMenuPages().contains("COLD"));
        // The page key's text now names the renamed page.
        assertEquals("COLD", ((MenuKey) data.getAllMenuKeys().get(1)).text);
        // Here the key set comes before the page: Bar's COLD page is copied as COLD into the key
        // set Terrace.
        data.copyMenuPage("Bar", "COLD", "Terrace", "COLD");
        assertEquals(2, data.getKeySetNames().size());

        // For the count to reach zero, these two calls must take the Cola key, its copy in Terrace
        // and Bar's page key on TOP.
        data.removeMenuPage("COLD", "Bar");
        data.removeKeySet("Terrace");
        assertEquals(0, data.getAllMenuKeys().size());
    }

    @Test
    public void choiceGroupsArePagesOfChoices() throws Exception {
        Vector pages = new Vector();
        // Two pages of one choice each.
        for (int p = 0; p < 2; p++) {
            ChoicesPage page = new ChoicesPage();
            page.choices = new Vector();
            Choice choice = new Choice();
            choice.text = "Page " + (p + 1);
            page.choices.add(choice);
            pages.add(page);
        }
        data.updateChoiceKeys("Sauces", pages);
        Choice extra = new Choice();
        extra.text = "Mayo";
        // Mayo goes onto the second page, which the asserts show as pages[1] with two choices; the
        // id is used to delete it at the end.
        int id = data.updateChoiceKey(2, "Sauces", extra);

        ChoiceGroup group = (ChoiceGroup) data.getChoiceGroups().get(0);
        assertEquals(2, group.pages.length);
        assertEquals(2, group.pages[1].choices.size());
        // Its JSON holds each page with its choices.
        JSONArray jsonPages = group.toJson().getJSONArray("pages");
        assertEquals("Mayo", jsonPages.getJSONObject(1).getJSONArray("choices").getJSONObject(1).getString("text"));

        // Renaming a page as the ChoiceKeys page does: copy it to the new group, delete it here.
        data.insertChoiceGroupPage(1, 1, "Sauces", "Dips");
        // Sauces loses its first page; its old second page, with Page 2 and Mayo, becomes its
        // first.
        data.deleteChoiceGroupPage(1, "Sauces");
        POSDataContainer groups = data.getChoiceGroups();
        // Dips comes before Sauces in the list read back.
        assertEquals("Dips", ((ChoiceGroup) groups.get(0)).name);
        ChoicesPage moved = ((ChoiceGroup) groups.get(1)).pages[0];
        assertEquals(2, moved.choices.size());

        data.deleteChoiceKey(id);
        // Deleting Mayo by its id leaves one choice on that page.
        assertEquals(1, ((ChoiceGroup) data.getChoiceGroups().get(1)).pages[0].choices.size());
    }

    @Test
    public void theOpenReceivingSessionIsTheOneCallersWorkOn() throws Exception {
        data.saveAllItems(list(item("Cola", "Cola", "DRINKS", 1.5)), true);
        ReceivingSession session = new ReceivingSession();
        session.vendor = new Vendor();
        session.vendor.code = "V1";
        session.vendor.name = "Drinks Ltd";
        session.itemList = new Vector();
        InventoryItem count = new InventoryItem();
        count.code = "Cola";
        count.count = 24;
        count.cost = 0.5;
        session.itemList.add(count);
        int id = data.updateReceivingSession(session);

        // The flags (false, true, false) give the open sessions, as the assert after
        // setSentToAccounting shows.
        ReceivingSession open = (ReceivingSession) data.getReceivingSessions(false, true, false).get(0);
        assertEquals(id, open.id);
        assertEquals("Drinks Ltd", open.vendor.name);
        InventoryItem read = (InventoryItem) open.itemList.get(0);
        assertEquals(0.5, read.cost, 0.0001);
        // The count comes back with its item filled in from the item table.
        assertEquals("Cola", read.item.code);
        // Saving the session also stored its vendor.
        assertEquals(1, data.getAllVendors().size());

        open.setSentToAccounting();
        data.updateReceivingSession(open);
        // Once sent to accounting the session leaves the open list and is found with the four-flag
        // call.
        assertEquals(0, data.getReceivingSessions(false, true, false).size());
        assertEquals(1, data.getReceivingSessions(true, false, false, true).size());
        // The filter "col" matches Cola among the inventory transactions from time zero to now.
        assertEquals(1, data.getInventoryTransactionsByDate(new Timestamp(0), new Timestamp(System.currentTimeMillis()), "col").size());
    }

    @Test
    public void adjustmentSessionsKeepTheirCounts() throws Exception {
        AdjustmentSession session = new AdjustmentSession();
        session.name = "Count 1";
        session.itemList = new Vector();
        InventoryItem count = new InventoryItem();
        count.code = "Cola";
        count.count = 7;
        session.itemList.add(count);
        int id = data.updateAdjustmentSession(session);

        session.closed = true;
        ((InventoryItem) session.itemList.get(0)).count = 8;
        // The second save returns the same id, so it updated the stored session rather than making
        // a new one.
        assertEquals(id, data.updateAdjustmentSession(session));
        assertEquals(1, data.getAdjustmentSessions(true, false, false).size());
        // The count of 8 replaced the 7 first saved.
        assertEquals(8, ((InventoryItem) data.getInventoryCounts(id).get(0)).count, 0.0001);
        assertEquals("Count 1", ((AdjustmentSession) data.getAdjustmentSessionById(id).get(0)).name);
    }

    @Test
    public void anItemKeepsItsTypeThroughItsJson() throws Exception {
        data.saveAllItems(list(item("Cola", "Cola", "DRINKS", 1.5)), true);
        Item item = new Item(new JSONString(data.getItemByCode("Cola").toJson().toString()));
        assertEquals("Cola", item.code);
        assertEquals("DRINKS", item.type);
    }

    /** The counts of the inventory sessions read back from the JSON the sessions write. */
    @Test
    public void sessionCountsComeBackFromTheirJson() throws Exception {
        InventoryItem change = new InventoryItem();
        change.code = "Cola";
        change.price = 1.25;
        // A price2 unlike price, so a mix-up between the two would show.
        change.price2 = 1.1;
        PriceChangeSession prices = new PriceChangeSession();
        prices.itemList = new Vector();
        prices.itemList.add(change);
        InventoryItem read = (InventoryItem) new PriceChangeSession(new JSONString(prices.toJson().toString())).itemList.get(0);
        assertEquals("Cola", read.code);
        assertEquals(1.1, read.price2, 0.0001);

        InventoryItem count = new InventoryItem();
        count.code = "Cola";
        count.count = 7;
        AdjustmentSession adjustment = new AdjustmentSession();
        adjustment.itemList = new Vector();
        adjustment.itemList.add(count);
        read = (InventoryItem) new AdjustmentSession(new JSONString(adjustment.toJson().toString())).itemList.get(0);
        assertEquals(7, read.count, 0.0001);
        ReceivingSession receiving = new ReceivingSession();
        // The receiving session shares the adjustment's item list.
        receiving.itemList = adjustment.itemList;
        read = (InventoryItem) new ReceivingSession(new JSONString(receiving.toJson().toString())).itemList.get(0);
        assertEquals("Cola", read.code);
    }

    /** A stored receiving session keeps its vendor, and each count its item, cost and date, through its JSON. */
    @Test
    public void aReceivingSessionKeepsItsVendorAndCountsThroughItsJson() throws Exception {
        data.saveAllItems(list(item("Cola", "Cola", "DRINKS", 1.5)), true);
        ReceivingSession session = new ReceivingSession();
        session.vendor = new Vendor();
        session.vendor.code = "V1";
        session.vendor.name = "Drinks Ltd";
        session.itemList = new Vector();
        InventoryItem count = new InventoryItem();
        count.code = "Cola";
        count.count = 24;
        count.cost = 0.5;
        session.itemList.add(count);
        data.updateReceivingSession(session);

        ReceivingSession stored = (ReceivingSession) data.getReceivingSessions(false, true, false).get(0);
        ReceivingSession read = new ReceivingSession(new JSONString(stored.toJson().toString()));
        assertEquals("V1", read.vendor.code);
        assertEquals("Drinks Ltd", read.vendor.name);
        InventoryItem readCount = (InventoryItem) read.itemList.get(0);
        // The created time set when the count was stored survives the JSON.
        assertEquals(((InventoryItem) stored.itemList.get(0)).created, readCount.created);
        assertEquals(0.5, readCount.cost, 0.0001);
        assertEquals("Cola", readCount.item.code);
    }

    @Test
    public void catalogueListsOfTheirOwnTables() throws Exception {
        FlexGroup group = new FlexGroup();
        group.masterItemId = "Combo";
        // The group ended a day ago.
        group.endDate = new Timestamp(System.currentTimeMillis() - 86400000L);
        data.updateFlexGroup(group);
        data.updateFlexGroupDetail(new FlexGroupDetail("Combo", "Cola", 1, 0.5));
        // A second detail for the same master and item replaces the first, leaving one row priced
        // 0.75.
        data.updateFlexGroupDetail(new FlexGroupDetail("Combo", "Cola", 1, 0.75));
        assertEquals(1, data.getFlexGroupDetail("Combo").size());
        assertEquals(0.75, ((FlexGroupDetail) data.getAllFlexGroupDetail().get(0)).flexDetailPrice, 0.0001);
        // With true the list leaves out the details of the ended group.
        assertEquals(0, data.getAllFlexGroupDetail(true).size());
        // Deletes the group along with its details, so both counts reach zero.
        data.deleteFlexGroup("Combo");
        assertEquals(0, data.getAllFlexGroups().size() + data.getAllFlexGroupDetail().size());

        ProductLine line = new ProductLine();
        line.description = "Soft drinks";
        line.salesAccount = "4000";
        // The update sets line.id, which the read below uses.
        data.updateProductLine(line);
        assertEquals("Soft drinks", data.getProductLine(line.id).description);
        assertTrue(data.getSalesAccounts().contains("4000"));

        ItemAttribute size = new ItemAttribute();
        size.attributeNumber = 1;
        size.skuComponent = "L";
        size.descriptionComponent = "Large";
        data.updateItemAttributes(list(size));
        // Saving the same attribute twice leaves one row.
        data.updateItemAttributes(list(size));
        assertEquals(1, data.getItemAttributes().size());

        // The repeated STARTERS is stored once, giving two types.
        data.updateAppetizerItemTypes(list("STARTERS", "STARTERS", "SOUPS"));
        assertEquals(2, data.getAppetizerItemTypes().size());
    }
}
