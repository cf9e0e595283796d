/*
 * setUp starts a LoyaltyServer for merchant M100 and then starts the program with the
 * LoyaltyHandler module set to the server's port and the comp reason Loyalty. It seeds a coffee, a
 * muffin costing 15 points, a plan giving 10 points per coffee that is open all day every day, and
 * active member C100. Tests invoice or price sales through the core, then poll the server until
 * the expected balance arrives, because it may land after invoiceOrder returns. tearDown stops the
 * program before the server.
 */
package DraneRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import MilaRa.ZenveRelCore;
import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.LoyaltyPointsProgram;
import QuasaLix.Order;

import loyalty.points.LoyaltyServer;

import zenverel.mobile.TestProgram;

import java.sql.Timestamp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The points loyalty plan through the started program and the loyalty service stand-in: a member's
 * sale earns points, the tax calculation marks what the balance can pay for, and a line comped
 * with the loyalty reason spends the points.
 */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyHandlerTest {
    LoyaltyServer server;
    ZenveRelCore core;

    @Before
    public void setUp() throws Exception {
        server = new LoyaltyServer("M100", RuntimeEnvironment.getApplication().getResources());
        server.start(0);
        core = TestProgram.start("US", "<Module>Outputs.EmailReceipt</Module>",
                "<Module>Outputs.EmailReceipt</Module>\n<Module LoyaltyHost=127.0.0.1 LoyaltyHost2=127.0.0.1 LoyaltyPort="
                        + server.getPort() + " MerchantId=M100 Location=Store1 CompReason=Loyalty>DraneRen.LoyaltyHandler</Module>");

        core.saveNewItem(item("COFFEE", 2.50, 0));
        core.saveNewItem(item("MUFFIN", 3.00, 15));
        LoyaltyPointsProgram program = new LoyaltyPointsProgram();
        program.name = "Coffee Points";
        program.item = "COFFEE";
        program.points = 10;
        program.onQuantity = true;
        long now = System.currentTimeMillis();
        program.start = new Timestamp(now - 86400000L);
        program.end = new Timestamp(now + 86400000L);
        // 24 × 60 − 1 = 1439, the day's last minute, so the plan is open at any time of day.
        program.thruMinutes = 24 * 60 - 1;
        program.sunday = program.monday = program.tuesday = program.wednesday = program.thursday = program.friday = program.saturday = true;
        assertTrue(core.updateLoyaltyPointsProgram(program));
        Customer member = new Customer();
        member.code = "C100";
        member.first = "Ann";
        member.last = "Lee";
        member.isActive = true;
        assertTrue(core.updateCustomer(member));
    }

    @After
    public void tearDown() throws Exception {
        TestProgram.stop();
        server.stop();
    }

    /**
     * loyaltyCost is the number of points a line needs before the balance can pay for it; the
     * coffee's is 0.
     */
    static Item item(String code, double price, double loyaltyCost) {
        Item item = new Item();
        item.code = code;
        item.name = code;
        item.description = code;
        item.type = "Food";
        item.price = price;
        item.loyaltyCost = loyaltyCost;
        return item;
    }

    Order sale(String orderId, String itemCode, double quantity, double price) {
        Order sale = new Order(orderId, false);
        sale.user = "ADMIN";
        sale.shift = "Till1";
        // Attaching member C100 is what makes the sale count toward that member's balance.
        sale.customer = core.getCustomerByCode("C100");
        LineItem line = new LineItem();
        line.id = sale.getNextLineNumber();
        line.itemId = itemCode;
        line.quantity = quantity;
        line.price = price;
        line.total = quantity * price;
        sale.lineItems.add(line);
        return sale;
    }

    /** Waits up to 10 seconds for the service to hold the balance. */
    void waitForBalance(double points) throws Exception {
        // Up to 100 tries 100 ms apart, about 10 seconds, stopping as soon as the balance is
        // within 0.001.
        for (int i = 0; i < 100 && Math.abs(server.getBalance("C100") - points) > 0.001; i++) {
            Thread.sleep(100);
        }
        assertEquals(points, server.getBalance("C100"), 0.001);
    }

    @Test
    public void memberEarnsPointsOnASaleAndSpendsThemOnARedeemedItem() throws Exception {
        // Two coffees at 10 points each.
        assertTrue(core.invoiceOrder(sale("L-1", "COFFEE", 2, 2.50).toXml(), "ADMIN", "Till1", "", ""));
        // 2 coffees × 10 points = 20.
        waitForBalance(20);
        assertEquals("20.0", core.getLoyaltyPlanBalance("C100"));

        // The muffin costs 15 points: the balance pays for it; comped with the loyalty reason, it spends them.
        Order redeem = core.calculateTaxes(sale("L-2", "MUFFIN", 1, 3.00).toXml());
        LineItem muffin = (LineItem) redeem.lineItems.get(0);
        assertTrue(muffin.loyaltyRedeemable);
        // The line is comped with the module's loyalty reason and zero price, which is how the
        // sale spends its points.
        muffin.compReason = core.getLoyaltyCompReason();
        muffin.price = 0;
        muffin.total = 0;
        assertTrue(core.invoiceOrder(redeem.toXml(), "ADMIN", "Till1", "", ""));
        // 20 − 15 = 5 points remain.
        waitForBalance(5);
        assertEquals("5.0", core.getLoyaltyPlanBalance("C100"));

        // Five points left do not pay for another muffin.
        redeem = core.calculateTaxes(sale("L-3", "MUFFIN", 1, 3.00).toXml());
        // 5 points are fewer than the 15 the muffin costs, so the line is not redeemable.
        assertFalse(((LineItem) redeem.lineItems.get(0)).loyaltyRedeemable);
    }

    @Test
    public void theShownPointsOfALineInAProductAndAGroupPlanAreThePointsTheSaleEarns() throws Exception {
        // A plan on every Food item besides the coffee's own plan: the invoice sends only the product plan.
        LoyaltyPointsProgram food = new LoyaltyPointsProgram();
        food.name = "Food Points";
        food.group = "Food";
        food.points = 1;
        food.onQuantity = true;
        long now = System.currentTimeMillis();
        food.start = new Timestamp(now - 86400000L);
        food.end = new Timestamp(now + 86400000L);
        food.thruMinutes = 24 * 60 - 1;
        food.sunday = food.monday = food.tuesday = food.wednesday = food.thursday = food.friday = food.saturday = true;
        assertTrue(core.updateLoyaltyPointsProgram(food));

        Order sale = sale("L-4", "COFFEE", 2, 2.50);
        // If both plans counted, 2 coffees would show 20 + 2 × 1 = 22. The expected 20 is the
        // product plan alone, and the balance after invoicing matches it.
        assertEquals(20, core.getLoyaltyOrderPoints(sale), 0.001);
        assertTrue(core.invoiceOrder(sale.toXml(), "ADMIN", "Till1", "", ""));
        waitForBalance(20);
    }
}
