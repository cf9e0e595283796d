/*
 * Checks the SQLite data module's settings tables on a US database opened anew before each test.
 * It covers customers and terms; users, groups and secure codes; the weak-password countdown;
 * tills and tender codes; taxes and VAT; store and receipt setup and their XML; reasons, courses
 * and messages; tables, stations and devices; and backup and restore. Many update calls take a
 * whole list and are expected to leave the stored rows matching it, deleting rows left out. After
 * every test, the check fails if any exception was reported to the core.
 */
package DraneRel;

import static org.junit.Assert.*;

import QuasaLix.CompanySetupInfo;
import QuasaLix.Customer;
import QuasaLix.CustomerFiltered;
import QuasaLix.CustomerTerm;
import QuasaLix.POSDataContainer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Table;
import QuasaLix.TaxAuthority;
import QuasaLix.TaxCode;
import QuasaLix.TenderCode;
import QuasaLix.Till;
import QuasaLix.User;
import QuasaLix.UserGroupInfo;
import QuasaLix.UserSecureCodes;
import QuasaLix.ValueAddedTax;

import java.io.File;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class POSDataSQLiteSettingsTest {
    /**
     * Replaced before each test, so each test starts from a freshly seeded database.
     */
    POSDataSQLite data;

    @Before
    public void open() throws Exception {
        data = TestDatabase.open("US");
    }

    @After
    public void noErrors() {
        // The failure message is the list of raised exceptions, so a failure shows what was
        // reported.
        assertTrue(TestDatabase.raised.toString(), TestDatabase.raised.isEmpty());
    }

    private static Customer customer(String code, String company) {
        Customer customer = new Customer();
        customer.code = code;
        customer.companyName = company;
        return customer;
    }

    @Test
    public void customersKeepTheirFieldsDiscountAndTerms() throws Exception {
        // The new term is added to the existing list, which is saved whole. The customer names the
        // term by its description, Net 30, and later reads back that term's 30 due days.
        POSDataContainer terms = data.getCustomerTerms();
        terms.add(new CustomerTerm(0, 10, 2.0, "Net 30", 30));
        data.updateCustomerTerms(terms);
        Customer customer = customer("C1", "Acme");
        customer.terms = "Net 30";
        customer.discountItemId = "DISC10";
        customer.taxId = "T-9";
        customer.isActive = false;
        data.updateCustomer(customer);
        data.updateCustomer(customer("c1", "Acme Ltd"));   // the code is matched without regard to case
        data.updateCustomer(customer("C2", "Bolt"));

        Customer read = data.getCustomerByCode("C1");
        assertEquals("Acme Ltd", read.companyName);
        // Two customers remain: C1, saved twice, and C2.
        assertEquals(2, data.getCustomers().size());
        assertNull(data.getCustomerByCode("C3"));
        // The lowercase filter bol finds the company Bolt, so the match ignores case.
        POSDataContainer found = data.getFilteredCustomers("bol");
        assertEquals("C2", ((CustomerFiltered) found.get(0)).code);
        assertEquals(1, found.size());
        // An empty filter matches every customer.
        assertEquals(2, data.getFilteredCustomersCount(""));

        customer.companyName = "Acme";
        data.updateCustomer(customer);
        read = data.getCustomerByCode("C1");
        assertEquals("DISC10", read.discountItemId);
        assertEquals(30, read.dueDays);
        assertEquals("T-9", read.taxId);
        assertFalse(read.isActive);
        assertEquals(1, data.getFilteredCustomers("", true).size());
        // The status table maps customer code to the active flag, and C1 was stored inactive.
        assertEquals(Boolean.FALSE, data.getCustomerStatusHashtable().get("C1"));
        // updateCustomerExtended stores the network id that getCustomerByCode then returns.
        assertTrue(data.updateCustomerExtended("C2", "card", "net-1"));
        assertEquals("net-1", data.getCustomerByCode("C2").networkId);
    }

    @Test
    public void termsSyncSendsOnlyWhatChanged() throws Exception {
        POSDataContainer terms = new POSDataContainer();
        terms.add(new CustomerTerm(0, 0, 0, "Cash", 0));
        terms.add(new CustomerTerm(0, 10, 2.0, "Net 30", 30));
        data.updateCustomerTerms(terms);
        assertEquals(2, data.getCustomerTermsSync(null).size());
        Thread.sleep(5);
        Timestamp synced = new Timestamp(System.currentTimeMillis());
        Thread.sleep(5);
        terms = data.getCustomerTerms();
        ((CustomerTerm) terms.get(1)).daysUntilDue = 45;
        terms.remove(0);
        // Saving the list without Cash deletes that term, and the deletion is not among the
        // changed terms returned.
        data.updateCustomerTerms(terms);
        POSDataContainer changed = data.getCustomerTermsSync(synced);
        assertEquals(1, changed.size());
        assertEquals(45, ((CustomerTerm) changed.get(0)).daysUntilDue);
        assertEquals(1, data.getCustomerTerms().size());
    }

    @Test
    public void usersAndGroupsSaveAsWholeLists() throws Exception {
        POSDataContainer groups = data.getUserGroups();
        // The OR gives 0x180000001, which does not fit in an int, so reading it back equal shows
        // the group access is kept as a full long.
        long access = 0x100000001L | 0x80000000L;
        groups.add(new UserGroupInfo("CASHIER", access));
        data.updateUserGroups(groups);
        assertEquals(access, ((UserGroupInfo) data.getUserGroups().lastElement()).groupAccess);

        UserSecureCodes codes = data.getUserSecureCodes("ADMIN");
        assertNull(codes.digest);
        codes.digest = new byte[] { 1, 2, 3 };
        codes.changed = new Timestamp(1000000L);
        assertTrue(data.updateUserSecureCodes("ADMIN", codes));

        POSDataContainer users = data.getAllUsers();
        users.add(new User("ANN", "1234", "CASHIER", 0, "100"));
        data.updateUsers(users);
        users = data.getAllUsers();
        assertEquals(2, users.size());
        // The new user in group CASHIER reads back with that group's access.
        assertEquals(access, ((User) users.get(1)).access);
        assertEquals("CASHIER", data.getUsersGroup("ANN"));
        // The secure codes survive the user list update.
        assertArrayEquals(new byte[] { 1, 2, 3 }, data.getUserSecureCodes("ADMIN").digest);
        assertEquals(1000000L, data.getUserSecureCodes("ADMIN").changed.getTime());

        users.remove(1);
        data.updateUsers(users);
        assertEquals(1, data.getAllUsers().size());
        assertNotNull(data.getUserSecureCodes("ANN"));
        // Updating codes for a user removed from the list returns false.
        assertFalse(data.updateUserSecureCodes("ANN", codes));
    }

    @Test
    public void weakPasswordLoginsCountDownToZero() throws Exception {
        int count = data.checkStrongPswdCount(false);
        assertTrue(count > 0);
        assertEquals(count - 1, data.checkStrongPswdCount(true));
        while (data.checkStrongPswdCount(true) > 0) {
        }
        assertEquals(0, data.checkStrongPswdCount(true));
        assertEquals(0, data.getCompanySetup().strongPswdCount);
    }

    @Test
    public void tillsAndTenderCodes() throws Exception {
        Till till = data.getTillByName("100");
        till.startingCash = 50;
        till.active = false;
        data.updateTill(till);
        Till added = new Till();
        added.name = "300";
        data.updateTill(added);
        assertEquals(3, data.getTills().size());
        // Till 100 is now inactive: the plain call leaves it out and the true call includes it,
        // giving 3 and 4.
        assertEquals(4, data.getTills(true).size());
        assertEquals(50, data.getTillByName("100").startingCash, 0);
        // A new till saved without a drawer number gets drawer 1.
        assertEquals(1, data.getTillByName("300").drawerNumber);
        data.setShiftIn("ANN", true);
        assertFalse(data.getTillsLoggedIn());
        data.deleteTill("300");
        assertNull(data.getTillByName("300"));

        String code = data.createTenderCode();
        // The next free two-digit code on the seeded database is 02, and it becomes 03 once 02 is
        // stored.
        assertEquals("02", code);
        data.updateTenderCode(new TenderCode(code, "Tips", "O", "4000", "Tips", false, 0, "", "", "", ""));
        // The types table maps a tender code to its type letter.
        assertEquals("O", data.getTenderTypesTable().get("02"));
        assertEquals("03", data.createTenderCode());
        data.deleteTenderCode("02");
        assertNull(data.getTenderDescriptionsTable().get("02"));
    }

    @Test
    public void taxesSaveAsWholeLists() throws Exception {
        POSDataContainer authorities = new POSDataContainer();
        authorities.add(new TaxAuthority("STATE", "State", 6.0, "2200"));
        authorities.add(new TaxAuthority("CITY", "City", 1.5, "2210"));
        data.updateAllTaxAuthorities(authorities);
        data.updateTaxCode(new TaxCode("POS TAX", "Sales tax", "CITY", "STATE", "", "", ""));
        POSDataContainer ofCode = data.getTaxAuthorities("POS TAX");
        assertEquals("CITY", ((TaxAuthority) ofCode.get(0)).id);
        assertEquals(6.0, ((TaxAuthority) ofCode.get(1)).rate, 0);

        authorities.remove(1);
        // Dropping CITY from the list removes it from the tax code as well.
        data.updateAllTaxAuthorities(authorities);
        assertEquals(1, data.getAllTaxAuthorities().size());
        assertEquals(1, data.getTaxAuthorities("POS TAX").size());

        POSDataContainer vat = data.getVatRecords();
        vat.add(new ValueAddedTax(0, "S", "Standard", 20, 0, false));
        data.updateVatRecords(vat);
        ValueAddedTax read = (ValueAddedTax) data.getVatCodes().get(0);
        // A VAT record saved with id 0 gets an assigned id above zero.
        assertTrue(read.id > 0);
        assertEquals("S", read.code);
    }

    @Test
    public void storeSettingsRoundTrip() throws Exception {
        CompanySetupInfo setup = data.getCompanySetup();
        assertEquals(1, setup.transactionNumber);
        assertEquals("POS TAX", setup.salesTaxCode);
        setup.siteName = "Main";
        setup.dayStartTime = 6;
        setup.returnNumber = 7;
        setup.smsPhone = "555";
        setup.strongPswdCount = 0;
        data.updateCompanySetup(setup);
        setup = data.getCompanySetup();
        assertEquals("Main", data.getSiteName());
        assertEquals(6, setup.dayStartTime);
        assertEquals(7, setup.returnNumber);
        assertEquals("555", setup.smsPhone);
        assertTrue(setup.strongPswdCount > 0);

        ReceiptPrintSetup receipt = data.getReceiptPrintSetup();
        assertEquals("AccuPOS Point of Sale", receipt.companyName);
        assertEquals(2, receipt.receiptCurrencyDecimalNumber);
        receipt.companyEmail = "shop@example.com";
        receipt.printCustomerBalance = true;
        data.updateReceiptPrintSetup(receipt);
        receipt = data.getReceiptPrintSetup();
        assertEquals("shop@example.com", receipt.companyEmail);
        assertTrue(receipt.printCustomerBalance);

        // The serial-number block flag is stored and returned as the text false or true.
        assertEquals("false", data.checkSerialNumberBlocked());
        data.updateSerialNumberBlocked("true");
        assertEquals("true", data.checkSerialNumberBlocked());
        assertTrue(data.getApVersion() >= 19.4);
    }

    /** The text of an element of the XML, read with an XML parser. */
    private static String parsed(String xml, String tag) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        // Takes the first element with the tag; a missing tag makes item(0) null and the call
        // fails.
        return document.getElementsByTagName(tag).item(0).getTextContent();
    }

    /** The setup XML is well formed when the stored text holds "&" or "<", and reads back as stored. */
    @Test
    public void storeSettingsWithMarkupCharactersGoOutAsWellFormedXml() throws Exception {
        CompanySetupInfo setup = data.getCompanySetup();
        setup.siteName = "Fish & Chips";
        setup.orderReadySMSMessage = "Order <ready>";
        data.updateCompanySetup(setup);
        String xml = data.getCompanySetup().toXml();
        assertEquals("Fish & Chips", parsed(xml, "SiteName"));
        assertEquals("Order <ready>", parsed(xml, "OrderReadySMSMessage"));
        // The XML constructors must undo the escaping the same way the parser does.
        assertEquals("Fish & Chips", new CompanySetupInfo(xml).siteName);
        assertEquals("Order <ready>", new CompanySetupInfo(xml).orderReadySMSMessage);

        ReceiptPrintSetup receipt = data.getReceiptPrintSetup();
        receipt.companyName = "Smith & Sons";
        receipt.invoiceMessage = "Thanks <3";
        data.updateReceiptPrintSetup(receipt);
        xml = data.getReceiptPrintSetup().toXml();
        assertEquals("Smith & Sons", parsed(xml, "CompanyName"));
        assertEquals("Thanks <3", parsed(xml, "InvoiceMessage"));
        assertEquals("Smith & Sons", new ReceiptPrintSetup(xml).companyName);
    }

    @Test
    public void reasonsCoursesAndMessages() throws Exception {
        POSDataContainer reasons = data.getCompReasons();
        reasons.add("Spilled");
        reasons.add("Manager");
        data.updateCompReasons(reasons);
        Hashtable byId = data.getCompReasonsHashtable();
        Integer managerId = null;
        for (Object id : byId.keySet())
            if (byId.get(id).equals("Manager"))
                managerId = (Integer) id;
        reasons.remove("Spilled");
        data.updateCompReasons(reasons);
        assertEquals(1, data.getCompReasonsTable().size());
        assertEquals("Manager", data.getCompReasonsTable().get(managerId));

        Hashtable discount = new Hashtable();
        // Key 0 adds a new reason. The assigned id is then read back and used to rename it and to
        // delete it.
        discount.put(0, "Senior");
        data.updateDiscountReasons(discount);
        Integer seniorId = (Integer) data.getDiscountReasonsHashtable().keys().nextElement();
        discount.clear();
        discount.put(seniorId, "Seniors");
        data.updateDiscountReasons(discount);
        assertEquals("Seniors", data.getDiscountReasons().get(0));
        Vector ids = new Vector();
        ids.add(seniorId);
        data.deleteDiscountReasons(ids);
        assertTrue(data.getDiscountReasons().isEmpty());

        Hashtable courses = new Hashtable();
        courses.put(2, "Mains");
        courses.put(1, "Starters");
        assertTrue(data.updateCourseNames(courses));
        // Course names are read back in key order, so key 1, Starters, comes first even though it
        // was put in second.
        assertEquals("Starters", data.getCourseNames().get(0));

        data.saveOperatorMessage("Wine", "Check ID");
        assertEquals("Check ID", data.getOperatorMessage("Wine"));
        data.saveOperatorMessage("Wine", "");
        // Saving empty text clears the message: it reads as empty text and the message list
        // becomes empty.
        assertEquals("", data.getOperatorMessage("Wine"));
        assertTrue(data.getAllOperatorMessages().isEmpty());
    }

    @Test
    public void tablesStationsAndDevices() throws Exception {
        POSDataContainer tables = data.getTables();
        Table table = new Table("PATIO-1", "Round");
        tables.add(table);
        data.updateTables(tables);
        assertEquals(2, data.getTables().size());
        data.deleteTable("MAIN-1");
        assertEquals("PATIO-1", ((Table) data.getTables().get(0)).name);

        Hashtable stations = new Hashtable();
        stations.put("MACHINE-1", "Front");
        data.updatePOSStations(stations);
        stations.put("MACHINE-1", "Bar");
        // A machine holds one station, so the second save replaces Front with Bar.
        data.updatePOSStations(stations);
        assertEquals("Bar", data.getPOSStation("MACHINE-1"));
        assertEquals(1, data.getPOSStations().size());

        data.updateAuthorizedDevice("tablet");
        // Authorizing the same device twice keeps one entry.
        data.updateAuthorizedDevice("tablet");
        assertEquals(1, data.getAuthorizedDevices().size());
        data.deleteAuthorizedDevice("tablet");
        assertTrue(data.getAuthorizedDevices().isEmpty());
    }

    @Test
    public void restoreBringsBackTheBackup() throws Exception {
        data.saveOperatorMessage("Wine", "Check ID");
        assertTrue(data.backupDatabase());
        File[] backups = new File(data.getBackupPath()).listFiles();
        assertEquals(1, backups.length);
        data.saveOperatorMessage("Wine", "Changed");
        assertTrue(data.restoreDatabase(backups[0].getName()));
        assertEquals("Check ID", data.getOperatorMessage("Wine"));
        assertFalse(data.restoreDatabase("missing.bak"));
    }
}
