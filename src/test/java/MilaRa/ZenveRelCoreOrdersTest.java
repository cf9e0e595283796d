package MilaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import DraneRel.POSDataSQLite;
import QuasaLix.Customer;
import QuasaLix.DeliveryAddress;
import QuasaLix.FlexGroup;
import QuasaLix.FlexGroupDetail;
import QuasaLix.Item;
import QuasaLix.ItemFiltered;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.QualifyingQtyType;
import QuasaLix.SalePrice;
import QuasaLix.TaxAuthority;
import QuasaLix.TaxCode;

import zenverel.mobile.TestProgram;
import QuasaLix.POSDataContainer;
import QuasaLix.PriceLevelTime;
import QuasaLix.Tender;
import QuasaLix.User;
import QuasaLix.ValueAddedTax;
import Security.UserSecurityHandler;
import TorroRio.TorroRioOntario;
import TorroRio.TorroRioWithAlternates;
import TorroRio.TorroRioWithMaximum;
import TorroRio.TorroRioWithVat2;
import TorroRio.TorroRioWithVatIncluded;
import TorroRio.TorroRio;

import java.io.StringReader;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class ZenveRelCoreOrdersTest {
    private ZenveRelCore core;

    /**
     * A core with the data module on the app's database; a second call is the server started again
     * on the same database.
     */
    private static ZenveRelCore startCore() {
        ZenveRelCore core = new ZenveRelCore(RuntimeEnvironment.getApplication());
        new POSDataSQLite().initialize(core, new Hashtable());
        return core;
    }

    @Before
    public void setUp() {
        core = startCore();
    }

    @Test
    public void savedSaleTakesTheNextNumberAndReadsBackWithItsLinesAndTenders() {
        int next = core.getCompanySetup().transactionNumber;
        Order sale = TestProgram.cashSale("SALE-1", "Till1", "COFFEE", "Coffee", 2, 2.50);

        assertEquals(Integer.toString(next), core.saveOrderAndReturnNumber(sale.toXml(), "ADMIN", "Till1"));

        Order stored = core.getOrder(next, false);
        assertEquals("SALE-1", stored.orderId);
        assertEquals(1, stored.lineItems.size());
        assertEquals("COFFEE", ((LineItem) stored.lineItems.get(0)).itemId);
        assertEquals(2.0, ((LineItem) stored.lineItems.get(0)).quantity, 0.001);
        assertEquals(1, stored.tenderings.size());
        assertEquals(5.00, ((Tender) stored.tenderings.get(0)).amount, 0.001);

        // The numbering goes on where it stopped after the server is started again.
        Order nextSale = new Order("SALE-2", false);
        nextSale.user = "ADMIN";
        nextSale.shift = "Till1";
        assertEquals(Integer.toString(next + 1), startCore().saveOrderAndReturnNumber(nextSale.toXml(), "ADMIN", "Till1"));

        // An order sent without its creation time is dated when it is stored, not at 1970.
        Order undated = TestProgram.cashSale("SALE-3", "Till1", "COFFEE", "Coffee", 1, 2.50);
        undated.created = null;
        ZenveRelCore again = startCore();
        int number = Integer.parseInt(again.saveOrderAndReturnNumber(undated.toXml(), "ADMIN", "Till1"));
        assertTrue(again.getOrder(number, false).created.getTime() > System.currentTimeMillis() - 60000);

        // Under a default locale with a decimal comma, the amounts still travel with a dot.
        Locale given = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            Order sold = TestProgram.cashSale("SALE-4", "Till1", "COFFEE", "Coffee", 1, 2.50);
            Order read = again.getOrder(Integer.parseInt(again.saveOrderAndReturnNumber(sold.toXml(), "ADMIN", "Till1")), false);
            assertEquals(2.50, ((LineItem) read.lineItems.get(0)).price, 0.001);
            assertEquals(2.50, ((Tender) read.tenderings.get(0)).amount, 0.001);
        } finally {
            Locale.setDefault(given);
        }
    }

    /** A sale of one line at its catalog price, with the order's discount percent. */
    private static Order sale(double discountPercent, String itemId, double price) {
        Order sale = TestProgram.cashSale("TAX-1", "Till1", itemId, itemId, 1, price);
        sale.discountPercent = discountPercent;
        ((LineItem) sale.lineItems.get(0)).originalPrice = price;
        return sale;
    }

    @Test
    public void eachRegionsTaxCalculatorTotalsAnOrderThroughTheCore() {
        POSDataContainer vat = core.getVatRecords();
        vat.add(new ValueAddedTax(0, "S", "Standard", 17, 0, false));
        vat.add(new ValueAddedTax(0, "Z", "Exempt", 0, 0, false));
        vat.add(new ValueAddedTax(0, "R", "Reduced", 7.5, 0, false));
        assertTrue(core.updateVatRecords(vat));
        String[] codes = { "PITA", "WINE", "SOUP" };
        for (int i = 0; i < codes.length; i++) {
            Item item = new Item();
            item.code = item.name = item.description = codes[i];
            // the wine keeps a VAT code since dropped from the table
            item.vatCode = i == 0 ? "S" : i == 1 ? "OLD" : "R";
            assertTrue(core.saveNewItem(item));
        }

        // IL, prices with VAT included: a line taxed before and then marked exempt carries no VAT.
        new TorroRioWithVatIncluded().initialize(core, new Hashtable());
        Order order = core.calculateTaxes(sale(0, "PITA", 11.70).toXml());
        assertEquals(1.70, order.totalTax, 0.001);
        ((LineItem) order.lineItems.get(0)).taxCode = "Z";
        order = core.calculateTaxes(order.toXml());
        assertEquals(0.00, order.totalTax, 0.001);
        assertEquals(11.70, order.subTotal, 0.001);

        // UK: a line whose VAT code is not in the table is left untaxed, and the order is still totalled.
        TorroRioWithVat2 uk = new TorroRioWithVat2();
        uk.initialize(core, new Hashtable());
        order = sale(0, "PITA", 10.00);
        order.lineItems.add(sale(0, "WINE", 5.00).lineItems.get(0));
        order = core.calculateTaxes(order.toXml());
        assertEquals(1.70, order.totalTax, 0.001);
        assertEquals(15.00, order.subTotal, 0.001);
        // A 20 percent discount item on 10.00 taxed at 7.5 percent takes 0.15 of its 0.75 VAT away.
        order = core.calculateTaxes(sale(0, "SOUP", 10.00).toXml());
        Item discount = new Item();
        discount.code = "DISC";
        discount.price = 0.20;
        uk.addDiscountItems(order, discount);
        assertEquals(-0.15, line(order, 1).vatTax1, 0.001);

        // US: 5 percent off 2.70 is 0.135, rounded half down to 0.13.
        new TorroRio().initialize(core, new Hashtable());
        order = core.calculateTaxes(sale(0.05, "PITA", 2.70).toXml());
        assertEquals(2.57, ((LineItem) order.lineItems.get(0)).price, 0.001);
        assertEquals(2.57, order.subTotal, 0.001);
    }

    @Test
    public void salesTaxAndAWeighedDiscountedLineRoundAHalfCentUp() {
        POSDataContainer authorities = new POSDataContainer();
        authorities.add(new TaxAuthority("STATE", "State", 8.25, "2200"));
        assertTrue(core.updateAllTaxAuthorities(authorities));
        assertTrue(core.updateTaxCode(new TaxCode("POS TAX", "Sales tax", "STATE", "", "", "", "")));
        new TorroRio().initialize(core, new Hashtable());
        Item bread = item("BREAD", "BAKERY", "", 9.95);

        // 10.00 at 8.25 percent is 0.825, one line or three, and rounds up to 0.83.
        Order order = sale(0, "PITA", 10.00);
        order.taxCode = "POS TAX";
        assertEquals(0.83, core.calculateTaxes(order.toXml()).totalTax, 0.001);
        order = new Order("TAX-3", false);
        order.taxCode = "POS TAX";
        add(order, bread, 1, 0.01);
        add(order, bread, 1, 0.04);
        add(order, bread, 1, 9.95);
        assertEquals(0.83, core.calculateTaxes(order.toXml()).totalTax, 0.001);

        // 10 percent off 9.94 leaves 8.95; 0.3 of it is 2.685, which rounds up to 2.69.
        order = new Order("TAX-4", false);
        order.discountPercent = 0.10;
        add(order, bread, 0.3, 9.94);
        assertEquals(2.69, line(core.calculateTaxes(order.toXml()), 0).total, 0.001);
    }

    @Test
    public void userListChangedInPlaceIsPersistedAndReadAgain() {
        POSDataContainer users = core.getUserList();
        core.getUser("ADMIN").logOutTime = 15;
        User clerk = new User("CLERK", "2468", "ADMIN", 0L, "Till1");
        users.add(clerk);
        core.setUserList(users);
        assertTrue(core.updateUsers(users));
        // The kept list is read again, the new user with its group's access.
        assertEquals(core.getUser("ADMIN").getAccess(), core.getUser("clerk").getAccess());

        ZenveRelCore restarted = startCore();
        assertEquals("2468", restarted.getUser("CLERK").password);
        assertEquals(15, restarted.getUser("ADMIN").logOutTime);
    }

    @Test
    public void passcodeLoginFindsTheUserOrSaysWhyNot() {
        assertEquals("ADMIN", core.userLogin("ApAdmin").id);
        assertEquals("USER NOT VALID", core.userLogin("NoSuchCode").id);
        core.setBlockLogin(true);
        assertEquals("SERVER LOADING DATA", core.userLogin("ApAdmin").id);
    }

    @Test
    public void secureLoginSessionIsValidOnlyForItsTokenUntilLogout() {
        new UserSecurityHandler().initialize(core, new Hashtable());
        User admin = core.getUser("ADMIN");
        assertEquals("OK", core.createSecurePasscode(admin, admin, "", "Secure#2468"));
        assertEquals("USER NOT VALID", core.login("ADMIN", "Wrong#1357", "Station1", "Device1").id);

        User user = core.login("ADMIN", "Secure#2468", "Station1", "Device1");
        String token = user.token;
        assertEquals("ADMIN", user.id);
        assertTrue(core.userSessionIsValid(user, token));
        assertFalse(core.userSessionIsValid(user, "not-the-token"));

        core.logout("ADMIN", "Station1");
        assertFalse(core.userSessionIsValid(user, token));
    }

    /** A sale price in effect all day, every day, from yesterday to tomorrow. */
    private static SalePrice salePrice(String group, String item) {
        long now = System.currentTimeMillis();
        SalePrice price = new SalePrice(group, item, new Timestamp(now - 86400000L), new Timestamp(now + 86400000L), 0, 0, 0);
        price.thruMinutes = 24 * 60 - 1;
        price.sunday = price.monday = price.tuesday = price.wednesday = price.thursday = price.friday = price.saturday = true;
        return price;
    }

    private static Item item(String code, String type, String category, double price) {
        Item item = new Item();
        item.code = code;
        item.name = code;
        item.description = code;
        item.type = type;
        item.itemCategory = category;
        item.price = price;
        item.taxable = false;
        return item;
    }

    /** An order of lines of the item, each of the given quantity at the item's price. */
    private static Order order(Item item, int... quantities) {
        Order order = new Order("PRICED", false);
        order.user = "ADMIN";
        for (int quantity : quantities)
            add(order, item, quantity, item.price);
        return order;
    }

    @Test
    public void ordersAndItemListsArePricedByTheirRules() {
        new TorroRio().initialize(core, new Hashtable());
        POSDataContainer items = new POSDataContainer();
        Item donut = item("DONUT", "BAKERY", "", 2.00);
        Item cookie = item("COOKIE", "SNACK", "SWEETS", 1.00);
        Item combo = item("COMBO", "MEAL", "", 5.00);
        Item side = item("SIDE", "MEAL", "", 3.00);
        Item tea = item("TEA", "DRINKS", "", 3.00);
        tea.price1 = 2.50;
        for (Item item : new Item[] { donut, cookie, combo, side, tea })
            items.add(item);
        core.saveAllItems(items, true);

        QualifyingQtyType byType = new QualifyingQtyType();
        byType.qualifyingType = "BAKERY";
        byType.allowedType = "BAKERY";
        byType.qualifyingQty = 3;
        byType.allowedPrice = 0.50;
        core.updateQualifyingQtyType(byType);
        QualifyingQtyType byCategory = new QualifyingQtyType();
        byCategory.qualifyingType = "SWEETS";
        byCategory.allowedType = "SWEETS";
        byCategory.qualifyingQty = 2;
        byCategory.allowedPrice = 0.25;
        byCategory.typeIsCategory = true;
        core.updateQualifyingQtyType(byCategory);

        FlexGroup group = new FlexGroup();
        group.masterItemId = "COMBO";
        group.startDate = new Timestamp(System.currentTimeMillis() - 86400000L);
        group.endDate = new Timestamp(System.currentTimeMillis() + 86400000L);
        group.thruMinutes = 24 * 60;
        group.sunday = group.monday = group.tuesday = group.wednesday = true;
        group.thursday = group.friday = group.saturday = true;
        core.updateFlexGroup(group);
        core.updateFlexGroupDetail(new FlexGroupDetail("COMBO", "SIDE", 10, 1.00));

        // One unit of a line of three is split off at the allowed price: 2 x 2.00 + 0.50.
        assertEquals(4.50, core.calculateTaxes(order(donut, 3).toXml()).subTotal, 0.001);
        // Four units of the category earn two units at the allowed price: 2 x 1.00 + 2 x 0.25.
        assertEquals(2.50, core.calculateTaxes(order(cookie, 1, 1, 1, 1).toXml()).subTotal, 0.001);

        // A side in the tenth sub group of a combo takes the flex price.
        Order meal = order(combo, 1);
        meal.lineItems.addAll(order(side, 1).lineItems);
        ((LineItem) meal.lineItems.get(1)).id = 2;
        assertEquals(6.00, core.calculateTaxes(meal.toXml()).subTotal, 0.001);

        // Level 2 has no price set for the tea, so the picker shows its own price, not 0.00.
        ItemFiltered row = (ItemFiltered) core.getFilteredItems("TEA", System.currentTimeMillis(), null, 2).get(0);
        assertEquals(3.00, row.price, 0.001);

        // A price level time open all day gives a new tea line its level 1 price, in a server started again.
        POSDataContainer times = new POSDataContainer();
        times.add(new PriceLevelTime(1, "1", true, true, true, true, true, true, true,
                Timestamp.valueOf("2000-01-01 00:00:00").getTime(), Timestamp.valueOf("2000-01-01 23:59:00").getTime()));
        core.updateAllPriceLevelTimes(times);
        ZenveRelCore server = startCore();
        new TorroRio().initialize(server, new Hashtable());
        assertEquals(2.50, server.calculateTaxes(order(tea, 1).toXml()).subTotal, 0.001);
    }

    @Test
    public void aVatIncludedLineLoweredToItsLevelPriceIsTotalledAtThatPrice() {
        POSDataContainer vat = core.getVatRecords();
        vat.add(new ValueAddedTax(0, "S", "Standard", 17, 0, false));
        assertTrue(core.updateVatRecords(vat));
        // The wine keeps a VAT code since dropped from the table, so its line is totalled as it stands.
        Item wine = item("WINE", "DRINKS", "", 12.00);
        wine.vatCode = "OLD";
        wine.price1 = 10.00;
        assertTrue(core.saveNewItem(wine));
        new TorroRioWithVatIncluded().initialize(core, new Hashtable());

        // A customer at level 1, and then an order at level 1, pay the level price for the wine.
        Order order = sale(0, "WINE", 12.00);
        order.customer = new Customer();
        order.customer.code = "L1";
        order.customer.priceLevel = 1;
        assertEquals(10.00, core.calculateTaxes(order.toXml()).subTotal, 0.001);
        order.customer = null;
        order.priceLevel = 1;
        assertEquals(10.00, core.calculateTaxes(order.toXml()).subTotal, 0.001);

        // So does a new line while level 1 is in effect all day, in a server started again.
        POSDataContainer times = new POSDataContainer();
        times.add(new PriceLevelTime(1, "1", true, true, true, true, true, true, true,
                Timestamp.valueOf("2000-01-01 00:00:00").getTime(), Timestamp.valueOf("2000-01-01 23:59:00").getTime()));
        core.updateAllPriceLevelTimes(times);
        ZenveRelCore server = startCore();
        new TorroRioWithVatIncluded().initialize(server, new Hashtable());
        order.priceLevel = 0;
        assertEquals(10.00, server.calculateTaxes(order.toXml()).subTotal, 0.001);
    }

    @Test
    public void aLineOfAnItemNoLongerInTheCatalogIsTotalledAtItsOwnPrice() {
        POSDataContainer vat = core.getVatRecords();
        vat.add(new ValueAddedTax(0, "S", "Standard", 17, 0, false));
        assertTrue(core.updateVatRecords(vat));
        Item pita = new Item();
        pita.code = pita.name = pita.description = "PITA";
        pita.vatCode = "S";
        assertTrue(core.saveNewItem(pita));
        // An 11.70 pita and a 4.00 line of an item since taken out of the catalog.
        Order order = sale(0, "PITA", 11.70);
        order.lineItems.add(sale(0, "GONE", 4.00).lineItems.get(0));
        line(order, 1).id = 2;

        // IL, prices with VAT included: 10.00 and 1.70 VAT for the pita, with a customer at level 1 or without.
        new TorroRioWithVatIncluded().initialize(core, new Hashtable());
        assertEquals(14.00, core.calculateTaxes(order.toXml()).subTotal, 0.001);
        order.customer = new Customer();
        order.customer.code = "L1";
        order.customer.priceLevel = 1;
        assertEquals(14.00, core.calculateTaxes(order.toXml()).subTotal, 0.001);

        // US, for the customer at level 1, and while level 1 is in effect all day in a server started again.
        new TorroRio().initialize(core, new Hashtable());
        assertEquals(15.70, core.calculateTaxes(order.toXml()).subTotal, 0.001);
        POSDataContainer times = new POSDataContainer();
        times.add(new PriceLevelTime(1, "1", true, true, true, true, true, true, true,
                Timestamp.valueOf("2000-01-01 00:00:00").getTime(), Timestamp.valueOf("2000-01-01 23:59:00").getTime()));
        core.updateAllPriceLevelTimes(times);
        ZenveRelCore server = startCore();
        new TorroRio().initialize(server, new Hashtable());
        order.customer = null;
        assertEquals(15.70, server.calculateTaxes(order.toXml()).subTotal, 0.001);
    }

    @Test
    public void aZeroPricedLineIsTotalledAtItsPriceAgainOnceTheDiscountIsGone() {
        POSDataContainer vat = core.getVatRecords();
        vat.add(new ValueAddedTax(0, "S", "Standard", 17, 0, false));
        assertTrue(core.updateVatRecords(vat));
        Item pita = new Item();
        pita.code = pita.name = pita.description = "PITA";
        pita.vatCode = "S";
        assertTrue(core.saveNewItem(pita));
        // A 5.00 line zero priced by a full discount, on an order whose discount percent is back to 0.
        Order order = sale(0, "PITA", 0.00);
        line(order, 0).originalPrice = 5.00;
        line(order, 0).changedPrice = "ZEROPRICED";

        for (ServerObject calculator : new ServerObject[] { new TorroRio(), new TorroRioOntario(),
                new TorroRioWithVat2(), new TorroRioWithAlternates(), new TorroRioWithMaximum() }) {
            calculator.initialize(core, new Hashtable());
            Order totalled = core.calculateTaxes(order.toXml());
            assertEquals(5.00, line(totalled, 0).total, 0.001);
            assertEquals(5.00, totalled.subTotal, 0.001);
            assertEquals(5.00, totalled.taxableSubTotal, 0.001);
        }
    }

    private static void add(Order order, Item item, double quantity, double price) {
        LineItem line = new LineItem();
        line.id = order.getNextLineNumber();
        line.itemId = item.code;
        line.itemType = item.type;
        line.itemCategory = item.itemCategory;
        line.quantity = quantity;
        line.price = line.originalPrice = price;
        line.total = quantity * price;
        line.created = System.currentTimeMillis();
        order.lineItems.add(line);
    }

    private static LineItem line(Order order, int index) {
        return (LineItem) order.lineItems.get(index);
    }

    @Test
    public void theTaxCalculatorPutsTheStoresSalePricesOnTheOrder() {
        Item cola = item("COLA", "SODA", "COLD", 1.50);
        Item water = item("WATER", "BOTTLED", "STILL", 1.00);
        Item muffin = item("MUFFIN", "BAKERY", "BAKED", 3.00);
        Item bagel = item("BAGEL", "BREAD", "BAKED", 2.00);
        core.saveNewItem(cola);
        core.saveNewItem(water);
        core.saveNewItem(muffin);
        core.saveNewItem(bagel);
        SalePrice price = salePrice("", "COLA");
        price.discount = 0.20;
        core.updateSalePrice(price);
        price = salePrice("BOTTLED", "");
        price.quantity = 3;
        price.forPrice = 2.00;
        core.updateSalePrice(price);
        price = salePrice("STILL", "");
        price.groupIsCategory = true;
        price.discount = 0.10;
        core.updateSalePrice(price);
        price = salePrice("", "MUFFIN");
        price.initialQuantity = 2;
        price.nextDiscountPct = 50;
        core.updateSalePrice(price);
        price = salePrice("BREAD", "");
        price.initialQuantity = 1;
        price.nextDiscountPct = 10;
        core.updateSalePrice(price);
        // The server started again reads the items with their sale prices.
        ZenveRelCore server = startCore();
        new TorroRio().initialize(server, new Hashtable());

        // 20 percent off each cola line from its own price.
        Order order = new Order("SALE-P1", false);
        add(order, cola, 1, 1.00);
        add(order, cola, 1, 1.50);
        order = server.calculateTaxes(order.toXml());
        assertEquals(0.80, line(order, 0).price, 0.001);
        assertEquals(1.20, line(order, 1).price, 0.001);

        // Five waters at 3 for 2.00 are split into a set of three and a line of two, and then the
        // category's 10 percent applies to both; an item no longer in the catalog is left as it is.
        order = new Order("SALE-P2", false);
        add(order, water, 5, 1.00);
        add(order, item("GONE", "MISC", "MISC", 4.00), 1, 4.00);
        order = server.calculateTaxes(order.toXml());
        assertEquals(3, order.lineItems.size());
        assertEquals(3, line(order, 0).quantity, 0.001);
        assertEquals(0.90, line(order, 0).price, 0.001);
        assertEquals(4.00, line(order, 1).price, 0.001);
        assertEquals(2, line(order, 2).quantity, 0.001);
        assertEquals(0.90, line(order, 2).price, 0.001);

        // A customer with 15 percent off keeps all five waters at their price. Seven muffins at the
        // third for half price cost 2 x 7.50 + 3.00 = 18.00, less than with his discount, and half
        // a muffin stays at 1.50. Four bagels keep their price, his discount being above 10 percent.
        order = new Order("SALE-P3", false);
        order.customer = new Customer();
        order.customer.code = "C15";
        order.customer.discountPercent = 0.15;
        add(order, water, 5, 1.00);
        add(order, muffin, 7, 3.00);
        add(order, muffin, 0.5, 3.00);
        add(order, bagel, 4, 2.00);
        order = server.calculateTaxes(order.toXml());
        assertEquals(4, order.lineItems.size());
        assertEquals(5, line(order, 0).quantity, 0.001);
        assertEquals(5.00, line(order, 0).total, 0.001);
        assertEquals(18.00, line(order, 1).total, 0.001);
        assertEquals(1.50, line(order, 2).total, 0.001);
        assertEquals(8.00, line(order, 3).total, 0.001);
    }

    /**
     * A table order's customer whose name, note or delivery address holds "&" or "<" goes back to
     * the till as well-formed XML that reads back as sent.
     */
    @Test
    public void aTableOrdersCustomerWithMarkupCharactersGoesBackAsWellFormedXml() throws Exception {
        Order sale = TestProgram.cashSale("TABLE-1", "Till1", "COFFEE", "Coffee", 1, 2.50);
        sale.customer = new Customer();
        sale.customer.code = "C1";
        sale.customer.companyName = "Fish & Chips";
        sale.customer.note = "Ring <twice>";
        DeliveryAddress address = new DeliveryAddress();
        address.address1 = "Smith & Sons Yard";
        sale.customer.deliveryAddresses = new Vector();
        sale.customer.deliveryAddresses.add(address);

        String xml = core.saveTableOrder(sale.toXml(), "ADMIN", "Till1");
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        assertEquals("Fish & Chips", document.getElementsByTagName("CompanyName").item(0).getTextContent());
        Customer customer = new Order(xml, true).customer;
        assertEquals("Fish & Chips", customer.companyName);
        assertEquals("Ring <twice>", customer.note);
        assertEquals("Smith & Sons Yard", ((DeliveryAddress) customer.deliveryAddresses.get(0)).address1);
    }
}
