package MilaRa;

import QuasaLix.Customer;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;

/**
 * Prices items for a customer: the lines of an order, or a list of items.
 */
public interface CustomerPriceBase {
    void calculateCustomerPrices(Order order);
    void calculateCustomerPrices(POSDataContainer items, Customer customer);
}
