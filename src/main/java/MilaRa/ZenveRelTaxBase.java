package MilaRa;

import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;

import java.util.Hashtable;

/**
 * Tax and price calculation. The jsonString overloads return the resulting Order and may throw.
 */
public interface ZenveRelTaxBase {

	public String getCarryOutTaxCode();

	public void calculateOrderTaxes(Order order) throws Exception;

	public Order calculateTaxes(String jsonString) throws Exception;

	public Order calculateTaxes(String jsonString, long time) throws Exception;

	public Order calculateClosedOrderTaxes(String jsonString) throws Exception;

	/**
	 * These two convert between tax-exclusive and tax-inclusive prices for a single tax code.
	 */
	public double getPriceBeforeTax(double priceWithTax, String tax);

	public double getPriceWithTaxIncluded(double price, String taxCode);

	public void addDiscountItems(Order order, Item parentItem);

	public void checkFlexGroupItemInEffect(Item item, long timeMillis);

	public double getAutoGratuityTax(Order order, Hashtable tax);

	public boolean isVatIncluded();

	public void getPriceLevelPrices(POSDataContainer dataObject, long itemLocationId, Customer customer, int qty);

	public void getItemPriceLevelPrice(Item locationItem, long priceLevelId);

	public void calculatePriceWithTax(Item item);

	public void calculatePriceWithTax(POSDataContainer dataObject);

}
