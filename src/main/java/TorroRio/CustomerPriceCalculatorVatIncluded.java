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
 * Applies a customer's price level (1 to 5) to order lines and filtered item lists. It only ever
 * lowers a price, never raises it.
 */
public class CustomerPriceCalculatorVatIncluded implements ServerObject, CustomerPriceBase {
  ServerCore core = null; //The ServerCore object supplied by the server
 
  public CustomerPriceCalculatorVatIncluded() {}

  /**
   * Strips this module's <Module> entry from the server config file every time it runs, so the
   * config no longer lists this class after initialization.
   */
  public void initialize(ServerCore core, java.util.Hashtable settings)
  {
    //Save the ServerCore object
    this.core = core;

    //Remove this module's entry from the config file
    core.updateZenveRelConfigFile(core.getZenveRelConfigFileContents().replace("<Module>TorroRio.CustomerPriceCalculatorVatIncluded</Module>", ""));
  }

  //Replace the ServerCore object
  public void setServerCore(ServerCore core) {
    this.core = core;
  }

    @Override
  public void calculateCustomerPrices(QuasaLix.Order order) {

        // no customer or customer price level set
        if (order.customer == null || order.customer.priceLevel < 1) {
            return;
        }

        double price = 0.0d;
        Item item = null;
        LineItem li = null;

        // go through each item on the order
        int count = order.lineItems.size();
        for (int x = 0; x < count; x++) {
            li = (LineItem) order.lineItems.get(x);

            // don't make any changes to any gift card items
            if (li.isGiftCard) {
                continue;
            }

            // get Item object from catalog
            Item pattern = new Item();
            pattern.code = li.itemId;
            POSDataContainer itemList = core.getItemList();
            int i = itemList.indexOf(pattern);
            // an item no longer in the catalog keeps its line price
            if (i < 0) {
                continue;
            }
            item = (Item) itemList.get(i);

            // create a copy of the item for modifying
            Item itemCopy = new Item(item);

            // get item prices including any applicable taxes
            core.getItemPricesWithTax(itemCopy);

            // look at what price level the customer has requested
            switch (order.customer.priceLevel) {
                case 1:
                    price = itemCopy.price1;
                    break;
                case 2:
                    price = itemCopy.price2;
                    break;
                case 3:
                    price = itemCopy.price3;
                    break;
                case 4:
                    price = itemCopy.price4;
                    break;
                case 5:
                    price = itemCopy.price5;
                    break;
                default:
            }

            // see what the original price of the line item is vs the current price
            double priceDifference = li.price - li.originalPrice;

            // check to see if this line item has not been modified by anyone else
            boolean needToChangePrice = price > 0.0001 && priceDifference > -0.0001 && priceDifference < 0.0001 && li.changedPrice.trim().isEmpty();

            // make sure the price wasn't changed via barcode 
            if (li.changedPrice.equalsIgnoreCase("Barcode")) {
                needToChangePrice = false;
            }

            // check to see if the line item price is greater than the price level price
            double priceDiff = li.price - price;
            // Lower only: a 10.00 line with a level price of 8.50 becomes 8.50, while a level
            // price of 12.00 leaves it at 10.00.
            if (needToChangePrice && priceDiff > 0.0001d) {
                li.price = price;
                // originalPrice moves with price, and the non-blank "PriceLevel" marker keeps
                // later passes from repricing this line again.
                li.originalPrice = price;
                li.total = Math.round(li.quantity * price * 100.00) / 100.00;
                li.changedPrice = "PriceLevel";
            }
        }
    }

    @Override
  public void calculateCustomerPrices(QuasaLix.POSDataContainer container, Customer customer) {

        // no customer or customer price level set
        if (customer == null || customer.priceLevel < 1) {
            return;
        }

        double price = 0.0d;
        Item item = null;
        ItemFiltered fi = null;

        // go through each item in the container
        int count = container.size();
        for (int x = 0; x < count; x++) {
            fi = (ItemFiltered) container.get(x);

            // get Item obj from catalog
            Item pattern = new Item();
            pattern.code = fi.itemId;
            POSDataContainer itemList = core.getItemList();
            int i = itemList.indexOf(pattern);
            item = (Item) itemList.get(i);

            // dont modify gift card items
            if (item.isGiftCardActivate || item.isGiftCardIncrement) {
                continue;
            }

            // determine which price to use based on customer price level 
            switch (customer.priceLevel) {
                case 1:
                    price = fi.price1;
                    break;
                case 2:
                    price = fi.price2;
                    break;
                case 3:
                    price = fi.price3;
                    break;
                case 4:
                    price = fi.price4;
                    break;
                case 5:
                    price = fi.price5;
                    break;
                default:
            }

            // check to see if the item price is greater than the price level price
            double priceDiff = fi.price - price;
            if (price > 0.0001 && priceDiff > 0.0001) {
                fi.price = price;
            }
        }
    }

  @Override
  public void output(String output) {
      //Output is not used by this module
  }
}
