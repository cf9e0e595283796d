/*
 * Loyalty contract over Customer and Order objects: plan balances, order points, the comp reason,
 * the loyalty customer list and redeemable marking. It also has calls that take an order with its
 * invoice date, or with the current and original user names when the order is reopened.
 */
package MilaRa;

import QuasaLix.Customer;
import QuasaLix.Order;

import java.util.Date;
import java.util.Vector;

public interface LoyaltyHandlerBase {

    public void clearCustomer(Customer customerObject);

    public String getLoyaltyCompReason();

    public Vector getLoyaltyCustomers();

    public Double getLoyaltyPlanBalance(Customer customerObject);

    public double getOrderPoints(Order order);

    public void getPlanBalances(Customer customerObject);

    public void orderInvoiced(Order orderObject, Date invoiceDate);

    public void orderReopened(Order orderObject, String currentUserName, String originalUserName);

    public void setRedeemable(Order orderObject);

}
