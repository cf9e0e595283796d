package MilaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import DraneRel.POSDataSQLite;
import QuasaLix.LineItem;
import QuasaLix.Order;

import zenverel.mobile.TestProgram;
import QuasaLix.POSDataContainer;
import QuasaLix.Tender;
import QuasaLix.User;
import Security.UserSecurityHandler;

import java.util.Hashtable;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
