package TorroRio;

import MilaRa.ZenveRelTaxBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;

import POSBase.POSData;

import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.ValueAddedTax;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
* Java Class used for processing vat taxes. The class registers itself as the tax handler
* of the server core and calculates the two VAT amounts of each order line item using the
* rates from the VAT table.
*/
public class TorroRioWithVat2 implements ZenveRelTaxBase, ServerObject {
    //
    // object fields used in this class
    ServerCore  core = null;
    POSData     posLocalData = null;
    POSDataContainer itemsList = null;
    POSDataContainer vatRecords = null;
    String      carryOutTaxCode = null;
    long        localTime = 0;
    boolean     allowStackingDiscounts = false;

    /**
    * Creates a instance of the object to be used to calculate taxes with.
    */
    public TorroRioWithVat2() {
        super();
    }

    /**
    * Initializes the local reference to the server core class and sets the reference
    * to itself as the tax handler in the server core class.
    * @param core reference to the server core class
    * @param settings a hashtable of configuration data used by this class
    */
    public void initialize(ServerCore core, Hashtable settings) {
        this.core = core;
        core.setTaxHandler(this);

        core.input("\nTorroRioWithVat2 started...\n");
        carryOutTaxCode = (String)settings.get("CarryOutTaxCode");
// Check for a setting that allows stacking item discounts.
        String result = (String)settings.get("AllowStackingDiscounts");
        if (result != null) {
            try {
                allowStackingDiscounts = Boolean.parseBoolean(result);
            } catch (Exception e) {
                allowStackingDiscounts = false;
            }
        }
    }

    /**
    * Add discount items to the order for each tax code used on discountable items
    * and equal to the discount percent as taken from the discount item parameter.
    * @param order the receipt object used to add the discount lines to
    * @param item the discount item record holding the discount percentage
    */
    public void addDiscountItems(Order order, Item item) {
        if (order == null || order.lineItems == null)
            return;
        String user = order.user;
        if (order.customer != null && order.customer.discountItemId != null) {
            order.customer.discountItemId.compareTo(item.code);
        }
//
// Create a discount line element for each line item that uses the
// tax code and get the tax for each and add it up and totals.
        Hashtable hashList = new Hashtable();
        int count = order.lineItems.size();
        for (int m = 0; m < count; m++) {
            LineItem itemLine = (LineItem)order.lineItems.get(m);
            // Verify discount item can be added to the line item.
            if (itemLine.noDiscount)
                continue;
            if (itemLine.isBundle)
                continue;
            LineItem itemRec = (LineItem)hashList.get(itemLine.taxCode);
            if (itemRec == null) {
                itemRec = new LineItem();
                itemRec.doNotPrint = true;
                itemRec.glSalesAccount = item.salesAccount;
                // Each new per-code line consumes a line number, even if it is later dropped for
                // having a zero total.
                itemRec.id = order.nextLineNumber++;
                itemRec.itemDescription = item.description;
                itemRec.itemId = item.code;
                itemRec.itemType = item.type;
                itemRec.noDiscount = true;
                itemRec.quantity = 1;
                itemRec.userId = order.user;
                itemRec.changedPrice = order.user;
                itemRec.taxCode = itemLine.taxCode;
                itemRec.displayOnRemote = false;
                hashList.put(itemLine.taxCode, itemRec);
            }
            // Calculate the tax added to the discount item by taking
            // the totals for VAT2 and recalculate using the discount
            // percent amount.
            itemRec.vatGross = 0.0;
            // The line's tax-to-price ratio is kept unrounded. For example, 0.75 tax on a 10.00
            // price gives 0.075.
            double tax1 = itemLine.vatTax1 / itemLine.price;
            double tax2 = itemLine.vatTax2 / itemLine.price;
            double amtAdd = Math.round((itemLine.price * (1.0 - item.price))*1000.0)/1000.0;
            // The amount added is the negative of the tax removed. For example, a price of 10.00
            // with 0.50 tax and a discount of 0.10 taxes the 9.00 remainder at 0.45, which adds
            // -0.05.
            itemRec.vatTax1 += (itemLine.vatTax1 - (Math.round(tax1 * amtAdd * 100.0) / 100.0))*-1.0;
            itemRec.vatTax2 += (itemLine.vatTax2 - (Math.round(amtAdd * tax2 * 100.0) / 100.0))*-1.0;
            // The discount is the line total times the discount item's price, made negative. For
            // example, 10.00 x 0.10 gives -1.00.
            itemRec.total += (Math.round((itemLine.total * item.price)*100.0) / 100.0)*-1.0;
            itemRec.price = itemRec.total;
        }
        // Only use the discount items if the discount amount is not
        // equal to zero.
        Vector discountItems = new Vector(hashList.values());
        count = discountItems.size();
        for (int m = 0; m < count; m++) {
            LineItem itemLine = (LineItem)discountItems.get(m);
            // Lines whose total lies within 0.0001 of zero are dropped.
            if ((itemLine.total < -0.0001) || (itemLine.total > 0.0001))
                order.lineItems.add(itemLine);
        }
    }

    /**
    * Calculates taxes based on the passed order transaction using the current server timestamp
    * when applying price level calculations.
    * @param order a String representing an Order instance used to set order information to
    * @return an Order instance with the order information with tax information calculated
    */
    public Order calculateTaxes(String order) throws Exception {
        return calculateTaxes(order, new Date().getTime());
    }

    /**
    * Handles tax calculating request for transactions coming in from the ZenveRel. Returns an
    * order instance that has tax information calculated based on the order received.
    * @param order a String representing an Order instance used to set order information to
    * @param localTime the current date/time millisecond value of the remote client connection
    * @return an Order instance with the order information with tax information calculated
    */
    public Order calculateTaxes(String order, long localTime) throws Exception {
        // calculateOrderTaxes reads the time from this field, so it must be set before that call.
        this.localTime = localTime;
        Order orderData = new Order(order, true);
        calculateOrderTaxes(orderData);
        return orderData;
    }

    /**
    * Calculates the tax information based on the data set in the order and flags indicating if
    * the order is for delivery or carry out. This routine uses a standard set of tax calculation
    * based on the order subtotal.
    * @param orderData reference to the order instance used to set information with
    */
    @SuppressWarnings("unchecked")
    public void calculateOrderTaxes(Order orderData) throws Exception {
        Item discountItem = null;
        Item discountItem1 = null;
        double discountAmt = 0.0;
        double total = 0.0;

        // The totals are zeroed first because every pass below adds to them.
        orderData.totalTax = 0.0;
        orderData.subTotal = 0.0;
        orderData.taxableSubTotal = 0.0;
        SalePriceAdjuster salePriceTable = new SalePriceAdjuster();

        // The item list is fetched again on each call so that lookups use the core's current
        // items.
        itemsList = core.getItemList();
//
// Get the discount item and amount.
        if (!orderData.discountItem.isEmpty())
            discountItem = core.findItemByCode(orderData.discountItem);
//
// Retrieve vat table parameters.
        Hashtable htVatTable = core.getVatTable();
        if (orderData.customer != null) {
            core.getLoyaltyPlanBalances(orderData.customer);
            core.setLoyaltyRedeemable(orderData);
            if (!orderData.customer.discountItemId.isEmpty())
                discountItem1 = core.findItemByCode(orderData.customer.discountItemId);
        }
// Use the order's discount item or the customer's discount item. If both
// are set, the one with the higher discount percent is applied.
        Item discountItem2 = null;
        // Selection rule: only the order's item means the order's item is used, and only the
        // customer's item means the customer's item is used. When both are set the higher price
        // wins, and a tie goes to the customer's item. When neither is set the result is null.
        if ((discountItem == null) || (discountItem1 != null)) {
            if ((discountItem != null) || (discountItem1 == null)) {
                if (discountItem != null && discountItem1 != null) {
                    if (discountItem.price > discountItem1.price)
                        discountItem2 = discountItem;
                    else
                        discountItem2 = discountItem1;
                }
            } else
                discountItem2 = discountItem1;
        } else {
            discountItem2 = discountItem;
        }
        int upchargeIndex;
        if (orderData.lineItems != null) {
            int count = orderData.lineItems.size();
            upchargeIndex = -1;
            for (int m = 0; m < count; m++) {
                LineItem orderLine = (LineItem)orderData.lineItems.get(m);
// On an open order, set the price back to the original price when the
// price was not changed or was only changed by a discount.
                if (orderData.receiptNumber < 1 && !orderLine.status.equalsIgnoreCase("V")) {
                    // The reset happens only when originalPrice is nonzero and the line has no
                    // comp reason, so comped and zero-original lines keep their current price.
                    if ((orderLine.changedPrice.trim().isEmpty() || orderLine.changedPrice.trim().contains("SRP")) &&
                        orderLine.compReason.isEmpty() && (orderLine.originalPrice < 0.0 || orderLine.originalPrice > 0.0)) {
                        orderLine.price = orderLine.originalPrice;
                        // Check if line item has an SRP price set which means this
                        // item can have the discounts applied to it.
                        if (orderLine.changedPrice.trim().contains("SRP"))
                            orderLine.changedPrice = "";
                    }
                }
                // Upcharge lines get no total here and are skipped for tax. Only the index of the
                // last non-voided upcharge is kept.
                if (orderLine.itemType.contains("UPCHARGE") && !orderLine.status.contains("V")) {
                    upchargeIndex = m;
                    continue;
                } else {
                    // Both values go through their decimal strings so that quantity times price
                    // rounds HALF_UP on the written digits. For example, 3 x 1.15 gives exactly
                    // 3.45.
                    BigDecimal bdPrice = new BigDecimal(String.valueOf(orderLine.quantity));
                    total = (new BigDecimal(String.valueOf(orderLine.price))).multiply(bdPrice).setScale(2, RoundingMode.HALF_UP).doubleValue();
                    orderLine.total = total;
                }
            }
//
// Adjust the customer prices.
            if (orderData.customer != null) {
                CustomerPriceCalculator customerCalculator = new CustomerPriceCalculator();
                customerCalculator.setServerCore(core);
                customerCalculator.calculateCustomerPrices(orderData);
            }

//
// Check if the item needs to have an adjusted price based on the price level.
// Check the price levels assigned to the customer and on each item.
            PriceLevelCalculator priceLevelCalculator = new PriceLevelCalculator(core);
            priceLevelCalculator.updateOrderPriceLevelPrices(orderData);
            priceLevelCalculator.updatePriceLevelPrices(orderData, localTime);
//
// Check for sale priced items.
            salePriceTable.setSalePrices(localTime, orderData, core);
//
// Adjust prices for group items.
            GroupItemPriceAdjuster groupItemTable = new GroupItemPriceAdjuster();
            groupItemTable.updateGroupItemPrices(orderData.lineItems);
//
// Adjust prices for flexible group items first since the total count is
// required. Combo items rely upon the item slot items being at their
// retail price. Once calculated then add back any discounts taken.
            FlexGroupPriceAdjuster flexGroupItemTable = new FlexGroupPriceAdjuster(core);
            flexGroupItemTable.updateFlexGroupPrices(orderData.lineItems);
// Check for special flex group combo items.
            flexGroupItemTable.checkForComboFlexItems(orderData);
//
// Adjust prices for qualifying quantity types of items.
            QualifyingQtyTypesPriceAdjuster qualifyingQtyTable = new QualifyingQtyTypesPriceAdjuster(core);
            qualifyingQtyTable.updateQualifyingQtyPrices(orderData);
//
// Loop through all items from the last to the first and apply taxes.
            discountAmt = 0.0;
            // The loop runs from the last line to the first. Taxes are set per line, while
            // discountAmt, subTotal and totalTax accumulate across lines.
            count = orderData.lineItems.size() - 1;
            for (; count >= 0; count--) {
                LineItem orderLine = (LineItem)orderData.lineItems.get(count);
                // Check for certain items that will not be included in the taxes.
                if (orderLine.itemType.contains("UPCHARGE"))
                    continue;
                // Check for items used in the bundle. Bundles will
                // have their prices calculated differently.
                if (orderLine.isBundle) {
                    // A bundle line is priced as the sum of the totals of the lines whose
                    // masterItem equals its id. Tax and subtotal come from those component lines,
                    // so the bundle line itself adds to neither.
                    orderLine.price = getBundlePrice(orderData.lineItems, orderLine.id);
                    orderLine.total = orderLine.price * orderLine.quantity;
                } else {
                    Item key = new Item();
                    key.code = orderLine.itemId;
                    int index = itemsList.indexOf(key);
                    if (index != -1)
                        key = (Item)itemsList.get(index);
                    double percent = 0.0;
                    double disc = 0.0;
                    double tax1 = 0.0;
                    double tax2 = 0.0;
                    double tax3 = 0.0;
//
// Does the order have a discount item? Exclude the discount item from
// being used to calculate the discount amount.
                    if (!orderData.discountItem.isEmpty() && orderLine.itemId.equalsIgnoreCase(orderData.discountItem)) {
                        percent = 0.0;
                    } else {
                        percent = orderLine.total;
                        // Check the no discount flag on the line item.
                        if (!orderLine.noDiscount) {
                            // Check if sale priced item or stacking discount item
                            if (!orderLine.status.contains("V") && (!orderLine.isSalePrice || allowStackingDiscounts)) {
//
// Check if a discount is being requested on a zero priced item before using the zero priced value.
                                if (orderData.discountPercent == 0.0) {
                                    if (orderLine.changedPrice.compareToIgnoreCase("ZEROPRICED") == 0) {
                                        orderLine.price = orderLine.originalPrice;
                                        orderLine.total = Math.round((orderLine.price*orderLine.quantity)*100.0) / 100.0;
                                        percent = orderLine.total;
                                    }
                                }
                                // Check if order discount item has a higher percentage than the
                                // discount percent. If so use this instead of the order discount
                                // percent for all items.
                                if ((discountItem2 != null) && 
                                    (discountItem2.price >= orderData.discountPercent)) {
                                    // A discount item's price is a fraction taken off, so 0.15 on
                                    // a 20.00 line leaves 17.00 taxable and adds 3.00 to the
                                    // discount. Overwriting discountPercent keeps the >= test true
                                    // for every earlier line in this loop.
                                    percent = Math.round((orderLine.total * (1.0 - discountItem2.price)) * 100.0) / 100.0;
                                    orderData.discountPercent = discountItem2.price;
// Add discount to total.
                                    disc = orderLine.total;
                                    discountAmt += (Math.round((discountItem2.price * disc) * 100.0) / 100.0);
// If no order discount item and a discount percent is set, then adjust
// each item price and apply price and total against the discount percent.
                                } else if (orderData.discountItem.isEmpty() && (orderData.discountPercent > 0.0) &&
                                    ((orderLine.originalPrice == orderLine.price) || allowStackingDiscounts)) {
                                    // Price and percent are taken from their decimal strings,
                                    // and the result is rounded HALF_DOWN to cents. For example,
                                    // 9.99 at 0.10 gives 0.999, which rounds to 1.00, leaving a
                                    // price of 8.99.
                                    BigDecimal bdPrice = (new BigDecimal(String.valueOf(orderLine.price))).multiply(new BigDecimal(String.valueOf(orderData.discountPercent))).setScale(2, RoundingMode.HALF_DOWN);
                                    double discPrice = bdPrice.doubleValue();
                                    discountAmt += orderLine.quantity*discPrice;
                                    orderLine.price = orderLine.price - discPrice;
                                    orderLine.total = Math.round((orderLine.price*orderLine.quantity)*100.0) / 100.0;
                                    // The SRP marker lets the reset on the next recalculation of
                                    // this open order restore originalPrice before the discount is
                                    // applied again. Without it the percent would be taken off an
                                    // already discounted price each time.
                                    orderLine.changedPrice = orderData.user + "SRP";
                                    percent = orderLine.total;
// Add discounts for line items with a changed price to the total discount.
                                } else if (orderData.discountItem.isEmpty() && (orderData.discountPercent > 0.0)) {
                                    disc = orderLine.originalPrice * orderLine.quantity;
                                    discountAmt += (Math.round((disc * orderData.discountPercent) * 100.0) / 100.0);
                                }
                            }
                        }
                        // A line flag can only switch carry-out on, never off, for that line.
                        boolean carryOut = orderData.carryOut;
                        if (orderLine.carryOut) 
                            carryOut = orderLine.carryOut;
                        // Verify item and vat used exists.
                        if (key != null && !key.taxable)
                            orderLine.taxable = false;
                        else if (key != null) {
                            if (key.vatCode != null && !key.vatCode.trim().isEmpty()) {
                                String taxCode = "";
                                // A tax code typed on the line overrides the item's VAT code,
                                // except when it is empty or "EP".
                                if (!orderLine.taxCode.isEmpty() && !orderLine.taxCode.equalsIgnoreCase("EP"))
                                    taxCode = orderLine.taxCode;
                                else
                                    taxCode = key.vatCode;
                                ValueAddedTax vat = (ValueAddedTax)htVatTable.get(taxCode);
                                if (vat != null) {
                                    tax1 = vat.rate;
                                    tax2 = vat.rate2;
                                }
//
// Reset the taxes if the customer's tax rates are lower than the
// item tax rates.
                                if (orderData.customer != null && !orderData.customer.taxCode.trim().isEmpty()) {
                                    Object objValue = htVatTable.get(orderData.customer.taxCode);
                                    ValueAddedTax customerVat = (ValueAddedTax)objValue;
                                    if (vat != null && customerVat != null) {
// Check if customer tax code is EP, then tax1 is not applied and only
// the item's tax2 rate is used.
                                        if (customerVat.code.equalsIgnoreCase("EP")) {
                                            if (tax2 < customerVat.rate2) {
                                                tax2 = vat.rate2;
                                            }
// Check tax1 item value for being taxable or not and assign the
// customer tax code if taxable.
                                            if (vat.rate > 0 || (vat.rate == 0 && vat.rate2 >= customerVat.rate2)) {
                                                tax1 = 0.0;
                                                taxCode = orderData.customer.taxCode;
                                            } else
                                                tax1 = 0.0;
// If both tax rates are combined less than the vat tax rates use the customer's
// tax rates instead of the tax on the item.
                                        } else if ((customerVat.rate+customerVat.rate2 < vat.rate+vat.rate2)) {
                                            taxCode = orderData.customer.taxCode;
                                            tax1 = customerVat.rate;
                                            tax2 = customerVat.rate2;
                                        }
                                    }
                                } else if (carryOut || orderData.delivery) {
// Use the carry out taxes.
                                    taxCode = carryOutTaxCode;
                                    if (taxCode != null && !taxCode.isEmpty()) {
                                        vat = (ValueAddedTax)htVatTable.get(taxCode);
                                    }
                                    // The fallback takes the line's tax code whenever it is
                                    // non-blank, including "EP".
                                    if (vat == null) {
// Check if special tax code set in the order line item. If so then
// use the tax code specified by the user at the POS. Else use the
// tax code set by the item's vatCode.
                                        if (!orderLine.taxCode.trim().isEmpty())
                                            taxCode = orderLine.taxCode;
                                        else
                                            taxCode = key.vatCode;
                                        vat = (ValueAddedTax)htVatTable.get(taxCode);
                                    }
                                    if (vat != null) {
                                        tax1 = vat.rate;
                                        tax2 = vat.rate2;
                                    }
                                }
                                if (vat == null) {
                                    core.input("Item VAT Not Found for id = " + orderLine.itemId);
                                } else {
                                boolean isNegative = false;
                                if (orderLine.total < -0.0001)
                                    isNegative = true;
                                // The /1000.0 and *1000.0 cancel, so this is the line total times
                                // the rate, rounded to whole cents and divided by 100. Rates are
                                // therefore held as percentages. For example, a total of 10.00 at
                                // rate 7.5 gives round(75.0)/100 = 0.75. The absolute value makes
                                // refunds round the same way as sales, and the sign is restored
                                // further down.
                                orderLine.vatTax1 = ((Math.round(Math.abs(orderLine.total) * tax1 / 1000.0 * 1000.0)) / 100.0);
                                // This tax is taken on percent, the discounted taxable amount,
                                // while the value stored on the line above uses the undiscounted
                                // line total. Only the discounted figures are added to the order's
                                // total tax.
                                double vatTax1 = ((double)(Math.round((Math.abs(percent) * tax1 / 1000.0 * 1000.0)))/ 100.0);
                                if (vat.isPiggyBack) {
                                    // With piggyback VAT the second rate is charged on the amount
                                    // plus the first tax. For example, a total of 10.00 at rates 5
                                    // and 2 gives tax1 0.50 and tax2 round(10.50 * 2)/100 = 0.21.
                                    orderLine.vatTax2 = ((double)(Math.round(((Math.abs(orderLine.total)+orderLine.vatTax1) * tax2 / 1000.0 * 1000.0))) / 100.0);
                                    // tax3 stays in whole cents here. It is turned into currency
                                    // only when vatTax2 is formed below.
                                    tax3 = ((double)(Math.round(((Math.abs(percent)+vatTax1) * tax2 / 1000.0 * 1000.0))));
                                } else {
                                    orderLine.vatTax2 = (Math.round(Math.abs(orderLine.total) * tax2 / 1000.0 * 1000.0)) / 100.0;
                                    tax3 = Math.round(Math.abs(percent) * tax2 / 1000.0 * 1000.0);
                                }
                                double vatTax2 = tax3 / 100.0;
//
// Adjust taxes if this line item is a refund.
                                if (isNegative) {
                                    vatTax1 *= -1.0;
                                    orderLine.vatTax1 *= -1.0;
                                    orderLine.vatTax2 *= -1.0;
                                    vatTax2 *= -1.0;
                                }
                                orderLine.taxCode = taxCode;
                                orderData.totalTax += (vatTax1 + vatTax2);
                                // Add the taxed amount to the taxable subtotal.
                                orderData.taxableSubTotal += percent;
                                }
                            } else {
                                core.input("Item VAT Not Found for id = " + orderLine.itemId);
                            }
                        } else {
                            core.input("Item detail information Not Found for id = " + orderLine.itemId);
                        }
                    }
                    // Always add to the order subtotal amount even if item has no
                    // tax code rate set in the VAT table.
                    orderData.subTotal += percent;
                }
            }
        } else {
            upchargeIndex = -1;
        }
// Calculate the taxes on the auto gratuity amount.
        double gratuityTax = 0.0;
        // The gratuity is computed before the upcharge is added to subTotal, so the upcharge is
        // not part of the gratuity base.
        gratuityTax = getAutoGratuityTax(orderData, htVatTable);
//
// Adjust total taxes by auto gratuity taxes.
        orderData.totalTax += gratuityTax;
//
// Adjust upcharge totals since it based on the subtotal.
        if (upchargeIndex != -1) {
            LineItem orderLine = (LineItem)orderData.lineItems.get(upchargeIndex);
            // The upcharge total is the subtotal times the upcharge's list value. For example,
            // 50.00 x 0.18 gives 9.00. It is added after taxes, so it carries no VAT.
            orderLine.total = Math.round((orderData.subTotal*orderLine.list)*100.0) / 100.0;
            orderLine.price = orderLine.total;
            orderData.subTotal += orderLine.total;
            orderData.lineItems.set(upchargeIndex, orderLine);
        }
//
// Calculate order grand total. Add amounts for pre-tip and auto gratuity.
        orderData.total = orderData.subTotal + orderData.totalTax + orderData.autoGratuityAmount + orderData.preTipAmount;
        orderData.discountAmount = Math.round(discountAmt *100.0) / 100.0;
    }

    /**
    * Calculates the taxes on an already closed order. This routine takes as input the actual taxes assessed when the
    * order was created and applies discounts below the taxes calculated for each line item.
    * @param orderString a String representing an Order object of the closed order printed on a report
    * @return an order object calculated from the information sent in the passed String orderString.
    */
    public Order calculateClosedOrderTaxes(String orderString) throws Exception {
        Order orderData = new Order(orderString, true);
        double discountAmt = 0.0;

        orderData.totalTax = 0.0;
        orderData.subTotal = 0.0;
        orderData.taxableSubTotal = 0.0;
//
// Loop through all items from the last to the first and apply taxes.
        if (orderData.lineItems != null) {
            int count = orderData.lineItems.size();
            int idx = count - 1;
            discountAmt = 0.0;
            for (; idx >= 0; idx--) {
                LineItem orderLine = (LineItem)orderData.lineItems.get(idx);
                // Check for certain items that will not be included in the taxes.
                if (orderLine.status.equalsIgnoreCase("V"))
                    continue;
                double disc = 0.0;
//
// Check if discounting is being requested.
                    // Check the no discount flag on the line item.
                    if (!orderLine.noDiscount) {
                        // Apply the order discount percent to line items still at
                        // their original price.
                        if (orderData.discountItem.isEmpty() && (orderData.discountPercent > 0.0) &&
                            (orderLine.originalPrice == orderLine.price)) {
                            // The discount base here is the line's vatGross. The price is reduced,
                            // but total is not, and subTotal is built from total.
                            disc = orderLine.vatGross;
                            discountAmt += (Math.round((disc * orderData.discountPercent) * 100.0) / 100.0);
                            orderLine.price = Math.round((orderLine.price * (1.0 - orderData.discountPercent)) * 100.0) / 100.0;
// Add discounts for line items with a changed price to the total discount.
                        } else if (orderData.discountItem.isEmpty() && (orderData.discountPercent > 0.0)) {
                            disc = orderLine.originalPrice * orderLine.quantity;
                            discountAmt += (Math.round((disc * orderData.discountPercent) * 100.0) / 100.0);
                        }
                    }
                    // On a closed order the taxes are taken as stored on each line and are not
                    // recalculated.
                    orderData.totalTax += orderLine.vatTax1 + orderLine.vatTax2;
// Only total in taxable amounts for reporting back to the client.
                    if (orderLine.vatTax1 != 0.0)
                        orderData.taxableSubTotal += orderLine.total;
                    orderData.subTotal += orderLine.total;
                }
        }
        orderData.discountAmount = Math.round(discountAmt *100.0) / 100.0;
        // The discount is subtracted from the subtotal once here, because line totals were not
        // reduced in the loop.
        orderData.subTotal -= orderData.discountAmount;
        orderData.subTotal = Math.round(orderData.subTotal * 1000.0)/ 1000.0;
//
// Calculate the auto gratuity.
        Hashtable htVatTable = core.getVatTable();
        double gratuityTax = getAutoGratuityTax(orderData, htVatTable);
//
// Adjust total taxes by auto gratuity taxes.
        orderData.totalTax += gratuityTax;
//
// Calculate order grand total. Add amounts for pre-tip and auto gratuity.
        orderData.total = orderData.subTotal + orderData.totalTax + orderData.autoGratuityAmount + orderData.preTipAmount;
        return orderData;
    }

    /**
    * Output message to the screen.
    * @param msg message to display on screen
    */
    public void output(String msg) {
        core.input(msg);
    }

    /**
    * Sets the customer price(if any) and price level calculations to the prices on all order lines in the
    * order list.
    * @param orderLines a list of line items representing an order
    * @param time the current date/time value represented as milliseconds from server connected to
    * @param customer the customer object to apply to the order
    * @param priceLevel the price level number being used to apply price level discounts to the order
    */
    public void getPriceLevelPrices(POSDataContainer orderLines, long time, Customer customer, int priceLevel) {
        CustomerPriceCalculator customerCalculator = new CustomerPriceCalculator();
        customerCalculator.setServerCore(core);
        customerCalculator.calculateCustomerPrices(orderLines, customer);
        new PriceLevelCalculator(core).updatePriceLevelPrices(orderLines, time, priceLevel);
    }

    /**
    * Check if the item needs to have an adjusted price based on the price level. Check the price levels
    * assigned to the on the item and the date/time effectivity assigned.
    * @param item an instance of the Item object used for adjusting the price based on pricing levels
    * @param time the current timetamp value represented as milliseconds
    */
    public void getItemPriceLevelPrice(Item item, long time) {
        PriceLevelCalculator priceLevelPriceTable = new PriceLevelCalculator(core);
        priceLevelPriceTable.setItemPriceLevelPrice(item, time);
    }

    /**
    * Checks whether the flex group item is in effect at the given time.
    */
    public void checkFlexGroupItemInEffect(Item associateItem, long currentTime) {
        FlexGroupPriceAdjuster flexGroupPriceAdjusterTable = new FlexGroupPriceAdjuster(core);
        flexGroupPriceAdjusterTable.checkFlexGroupItem(associateItem, currentTime);
    }

    /**
    * Does nothing for this tax calculator.
    */
    public void calculatePriceWithTax(Item item) {

    }

    /**
    * Does nothing for this tax calculator.
    */
    public void calculatePriceWithTax(POSDataContainer itemList) {

    }

    /**
    * Returns false to indicate that pricing should not include the tax in the price.
    * @return false
    */
    public boolean isVatIncluded() {
        return false;
    }

    /**
    * Returns the price unchanged.
    * @return price
    */
    public double getPriceBeforeTax(double price, String vatCode) {
        return price;
    }

    /**
    * Returns the price unchanged.
    * @return price
    */
    public double getPriceWithTaxIncluded(double price, String vatCode) {
        return price;
    }

    /**
    * Returns the bundle price for the corresponding line item id value.
    * @param orderLines a Vector of LineItem objects to calculate the total bundled items in
    * @param lineId the line item number value that the total if the bundled items needs to be returned
    * @return the total price for the bundled item corresponding to the line id parameter
    */
    private double getBundlePrice(Vector orderLines, int lineId) {
        int count = orderLines.size();
        double total = 0.0;
        for (int idx = 0; idx < count; idx++) {
            LineItem orderLine = (LineItem)orderLines.get(idx);
            if (orderLine != null && orderLine.masterItem == lineId)
                total += orderLine.total;
        }
        return total;
    }

    /**
    * Returns the auto gratuity tax based on the order subtotal amount and auto gratuity option set. Auto gratuity
    * is only calculated when the guest count reaches the configured auto gratuity size.
    * @param orderData an order object
    * @param htVatTable hashtable of tax rates indexed by a tax code
    * @return the tax on the auto gratuity amount
    */
    public double getAutoGratuityTax(Order orderData, Hashtable htVatTable) {
        double gratuityTax = 0.0;
        // The gratuity amount is cleared first so that an order that no longer qualifies does not
        // keep an old amount.
        orderData.autoGratuityAmount = 0.0;
        int autoGratuitySize = core.getAutoGratuitySize();
        // An autoGratuitySize of -1 applies the gratuity to every order, and a positive value
        // applies it once guestCount reaches that size. Zero never applies it, and neither does a
        // subtotal within 0.0001 of zero.
        if ((orderData.autoGratuity) &&
            ((orderData.subTotal > 0.0001) || (orderData.subTotal < -0.0001)) &&
            ((autoGratuitySize == -1) || ((autoGratuitySize > 0) && (orderData.guestCount >= autoGratuitySize)))) {
            Item item = core.getGratuityItem();
            if (item == null)
                return 0.0;
            // The gratuity item's price is a fraction of the subtotal. For example, 80.00 x 0.18
            // gives 14.40.
            orderData.autoGratuityAmount = Math.round((orderData.subTotal * item.price)*100.0) / 100.0;
            if (item.taxable && item.vatCode != null && !item.vatCode.trim().isEmpty()) {
                ValueAddedTax gratuityVAT = (ValueAddedTax)htVatTable.get(item.vatCode);
                if (gratuityVAT != null) {
                    // The same cent rounding and piggyback rule as the line taxes is used here.
                    gratuityTax = ((Math.round(Math.abs(orderData.autoGratuityAmount) * gratuityVAT.rate / 1000.0 * 1000.0)) / 100.0);
                    if (gratuityVAT.isPiggyBack)
                        gratuityTax += ((double)(Math.round((Math.abs(orderData.autoGratuityAmount) + gratuityTax) * gratuityVAT.rate2 / 1000.0 * 1000.0))) / 100.0;
                    else
                        gratuityTax += ((double)(Math.round((Math.abs(orderData.autoGratuityAmount) * gratuityVAT.rate2 / 1000.0 * 1000.0)))) / 100.0;
                }
            }
        }
        return gratuityTax;
    }

    /**
    * Returns the carry out tax code used.
    */
    public String getCarryOutTaxCode() {
        // A missing setting is returned as an empty string.
        if (carryOutTaxCode != null)
            return carryOutTaxCode;
        return "";
    }

    /**
    * Returns the ZenveRelTax type.
    * @return the tax server object type
    */
    public int getType() {
        return TAX_CALCULATOR;
    }
}
