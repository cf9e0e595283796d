/*
 * Declares tax and pricing calculations on orders and items: order and closed-order taxes, prices
 * with and without tax by tax code, price levels at a time, flex group checks, discount items and
 * auto-gratuity tax against a VAT table.
 */
package MilaRa;

import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;

import java.util.Hashtable;

/**
 * Tax and price calculation. The orderXml overloads return the resulting Order and may throw.
 */
public interface ZenveRelTaxBase {

	public String getCarryOutTaxCode();

	public void calculateOrderTaxes(Order order) throws Exception;

	public Order calculateTaxes(String orderXml) throws Exception;

	public Order calculateTaxes(String orderXml, long time) throws Exception;

	public Order calculateClosedOrderTaxes(String orderXml) throws Exception;

	/**
	 * getPriceBeforeTax and getPriceWithTaxIncluded convert one price by a tax code, in opposite
	 * directions.
	 */
	public double getPriceBeforeTax(double price, String taxCode);

	public double getPriceWithTaxIncluded(double price, String taxCode);

	public void addDiscountItems(Order order, Item discountItem);

	public void checkFlexGroupItemInEffect(Item item, long time);

	public double getAutoGratuityTax(Order order, Hashtable vatTable);

	public boolean isVatIncluded();

	/**
	 * Price level lookups take a time as a long, and the container form also takes a customer and
	 * a price level.
	 */
	public void getPriceLevelPrices(POSDataContainer items, long time, Customer customer, int priceLevel);

	public void getItemPriceLevelPrice(Item item, long time);

	public void calculatePriceWithTax(Item item);

	/**
	 * calculatePriceWithTax works on one Item or on a whole POSDataContainer.
	 */
	public void calculatePriceWithTax(POSDataContainer items);

}
