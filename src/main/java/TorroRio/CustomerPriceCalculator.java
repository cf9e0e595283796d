package TorroRio;

import MilaRa.CustomerPriceBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;

import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.ItemFiltered;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;

import java.util.Hashtable;

/**
 * Lowers line or item prices to the customer's price level price, using levels 1 to 5.
 */
public class CustomerPriceCalculator implements ServerObject, CustomerPriceBase {
    ServerCore core = null;

    /** 
     * This method will initialize this script.  The configuration for ZenveRel
     * is updated.
     * @param core This is the reference to the core in ZenveRel
     * @param optionsHash This is a Hashtable of options to initialize the script.
     */
    public void initialize(ServerCore core, Hashtable optionsHash) {
        this.core = core;
        
        // Remove this module from the ZenveRel configuration.
        core.updateZenveRelConfigFile(core.getZenveRelConfigFileContents().replace("<Module>TorroRio.CustomerPriceCalculator</Module>", ""));
    }
    // END initialize method //

    public void setServerCore(ServerCore core) {
        this.core = core;
    }

    /** 
     * Applies the customer's price level prices to the line items of the order.
     * @param order This is the order to calculate prices for.
     */
    public void calculateCustomerPrices(Order order) {      
        // A price level below 1 leaves every line untouched. A level above 5 leaves newPrice at 0,
        // so nothing is updated.
        if (order.customer != null && order.customer.priceLevel >= 1) {
            int size = order.lineItems.size();

            boolean updatePrice = false;

            for (int i = 0; i < size; i++) {
                LineItem lineItem = (LineItem) order.lineItems.get(i);
                if (! lineItem.isGiftCard) {
                    //Get the correct price for the customer price level.
                    Item itemSearch = new Item();
                    itemSearch.code = lineItem.itemId;

                    POSDataContainer itemlist = core.getItemList();
                    int iItemLocation = itemlist.indexOf(itemSearch);
                    // The item is found with a probe Item that carries only the code. An item no
                    // longer in the catalog keeps its line price.
                    if (iItemLocation < 0) continue;
                    Item item = (Item)itemlist.get(iItemLocation);

                    double newPrice = 0.0;
                    switch (order.customer.priceLevel) {
                        case 1: newPrice = item.price1;  break;
                        case 2: newPrice = item.price2;  break;
                        case 3: newPrice = item.price3;  break;
                        case 4: newPrice = item.price4;  break;
                        case 5: newPrice = item.price5;  break;
                    }
                    
                    // Determine if the line item price equals normal.
                    double diffPrice = lineItem.price - lineItem.originalPrice;
                    updatePrice = false;
                    
                    // Only a line still at its original price, within 0.0001, and with no price
                    // change marker qualifies.
                    if (newPrice > .0001 && (diffPrice > -.0001 && diffPrice < .0001)) {
                            // The line item price equals the original price and was not changed,
                            // so the price level price may be used.
                    	if (lineItem.changedPrice.trim().isEmpty() && ! lineItem.changedPrice.equalsIgnoreCase("Barcode")) {
                            	updatePrice = true;
                        	} 
                		} 
                
                    double diffUpdatePrice = lineItem.price - newPrice;
                    
                    // The price is only ever lowered. originalPrice is set too, so the reset in
                    // the tax calculator returns to this price. Example: 5.00 lowered to 4.50 with
                    // quantity 3 gives a total of 13.50.
                    if (updatePrice && (diffUpdatePrice > .0001) ) {
                            // Use the lower price level price.
                            lineItem.price = newPrice;
                            lineItem.originalPrice = newPrice;
                            lineItem.total = Math.round(lineItem.quantity * newPrice * 100.00) / 100.00;
                            lineItem.changedPrice = "PriceLevel";
                    }
                }
            }
        }
    }

    /** 
     * Sets the customer's price level price for each item specified in the input.
     * @param itemlist This is the list of item to be updated with the price levels.
     * @param customer This is the customer to use for the price level prices.
     */
    public void calculateCustomerPrices(POSDataContainer itemlist, Customer customer) {
        if (customer != null && customer.priceLevel >= 1) {
            int size = itemlist.size();

            for (int i = 0; i < size; i++) {
                ItemFiltered itemFiltered = (ItemFiltered)itemlist.get(i);

                //Get the correct price for the customer price level.
                Item itemSearch = new Item();
                itemSearch.code = itemFiltered.itemId;

                POSDataContainer items = core.getItemList();
                int iItemLocation = items.indexOf(itemSearch);
                Item item = (Item)items.get(iItemLocation);

                // Gift cards should always be charged at the default price.
                if (item.isGiftCardActivate || item.isGiftCardIncrement) continue;

                double customerPrice = 0.0;

                // Get the price for the customer's price level.
                switch (customer.priceLevel) {
                    case 1: customerPrice = itemFiltered.price1;  break;
                    case 2: customerPrice = itemFiltered.price2;  break;
                    case 3: customerPrice = itemFiltered.price3;  break;
                    case 4: customerPrice = itemFiltered.price4;  break;
                    case 5: customerPrice = itemFiltered.price5;  break;
                }

                // Set the customer price.
                if (customerPrice > .0001 && itemFiltered.price - customerPrice > .0001) {
                    itemFiltered.price = customerPrice;
                }

            }
        }
    }

	@Override
	public void output(String line) {
		// Not used.
	}


}// END CustomerPriceCalculator class //
