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
import QuasaLix.Tax;
import QuasaLix.TaxAuthority;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is a tax calculation script for ZenveRel.  It calculates the taxes for
 * the entire order.
 */
public class TorroRio implements ZenveRelTaxBase, ServerObject {
    /**
     * Per-instance state: the option flags are set once by initialize, while autoGratuityTaxed is
     * rewritten by each calculateTaxes call and read later by calculateOrderTaxes.
     */
    ServerCore core = null;
    POSData posLocalData = null;
    POSDataContainer taxAuthorities = null;
    boolean carryOutNotTaxed = false;
    boolean autoGratuityTaxed = false;

    /**
     * When true, sale-priced lines may also take the order discount percent, but only before the
     * order has a receipt number.
     */
    boolean allowStackingDiscounts = false;

    /**
     * This method will initialize this script. Call backs are set and the options
     * are read.
     *
     * @param core        This is the reference to the core in ZenveRel
     * @param optionsHash This is a Hashtable of options to initialize the script.
     */
    public void initialize(ServerCore core, Hashtable optionsHash) {
        this.core = core;

        // Registers this object as the core's tax handler before any options are read.
        core.setTaxHandler(this);

        core.input("\nTorroRio started...\n");

        // Boolean.parseBoolean does not throw: any value other than "true" (any case) gives false,
        // and a missing key leaves the default false.
        String value = (String) optionsHash.get("CarryOutNontaxable");

        if (value != null) {
            try {
                carryOutNotTaxed = Boolean.parseBoolean(value);
            } catch (Exception e) {
                carryOutNotTaxed = false;
            }
        }

        value = (String) optionsHash.get("AllowStackingDiscounts");
        if (value != null) {
            try {
                allowStackingDiscounts = Boolean.parseBoolean(value);
            } catch (Exception e) {
                allowStackingDiscounts = false;
            }
        }
    }// END initialize method //

    /**
     * Calculates all of the taxes associated with the specified order.
     *
     * @param orderXml This is the order, as XML, to calculate.
     * @return This is an Order object with tax values calculated.
     */
    public Order calculateTaxes(String orderXml) throws Exception {
        // Uses the current server time for the price level and sale price checks.
        return calculateTaxes(orderXml, new Date().getTime());
    }

    /**
     * Calculates all of the taxes associated with the specified order.
     *
     * @param orderXml This is the order, as XML, to calculate.
     * @param time    local server date/time in milliseconds since January 1, 1970, 00:00:00 GMT, same as Date.getTime()
     * @return This is an Order object with tax values calculated.
     */
    public Order calculateTaxes(String orderXml, final long time) throws Exception {
        // Reloads the order by ID, rebuilds line prices, applies discounts, then computes SNAP,
        // gratuity and upcharge amounts before tax. The steps depend on one another, because each
        // adjuster sees the prices left by the step before it.
        SalePriceAdjuster sp = new SalePriceAdjuster();
        double discountAmount;
        double dTaxable;
        double dDiscount;
        // This is the index of the upcharge line item in the list of order line items.
        int upchargeIndex = -1;

        // This is the Order object we will use to process taxes with.
        Order order = new Order(orderXml, true);

        // This the discount item in the order.
        Item discountItem = null;

        Item customerDiscountItem = null;
        Item orderDiscountItem = null;

        // This is the index of a particular line item.
        int i = 0;

        // This is the size of POSDataContainer list.
        int size = 0;

        double discountPrice;

        // An empty code means no order discount item, so no lookup is done.
        if (!order.discountItem.isEmpty()) {
            orderDiscountItem = core.findItemByCode(order.discountItem);
        }

        if (order.customer != null) {
            core.getLoyaltyPlanBalances(order.customer);
            core.setLoyaltyRedeemable(order);

            if (!order.customer.discountItemId.isEmpty()) {
                customerDiscountItem = core.findItemByCode(order.customer.discountItemId);
            }
        }

        // When both an order and a customer discount item exist, the one with the higher price
        // wins, and a tie goes to the customer item. The item price acts as a rate: a 20.00 line
        // total with a price of 0.15 gives a 3.00 discount.
        if (order.lineItems != null) {
            if (orderDiscountItem != null && customerDiscountItem == null) {
                discountItem = orderDiscountItem;
            } else if (orderDiscountItem == null && customerDiscountItem != null) {
                discountItem = customerDiscountItem;
            } else if (orderDiscountItem != null && customerDiscountItem != null) {
                if (orderDiscountItem.price > customerDiscountItem.price) {
                    discountItem = orderDiscountItem;
                } else {
                    discountItem = customerDiscountItem;
                }
            }

            size = order.lineItems.size();
            // Set the price back to the original price before recalculating.
            for (i = 0; i < size; i++) {
                // Only before a receipt number exists, unvoided lines with no manual price change
                // and no comp reason go back to originalPrice. A line marked "SRP" by an earlier
                // percent discount is included, so recalculating does not apply the discount
                // twice.
                LineItem lineItem = (LineItem) order.lineItems.get(i);

                if (order.receiptNumber < 1) {
                    if (!lineItem.status.equalsIgnoreCase("V")) {
                        if (lineItem.changedPrice.trim().isEmpty()
                                || lineItem.changedPrice.trim().contains("SRP")) {
                            if (lineItem.compReason.isEmpty()) {
                                // A zero originalPrice is skipped, so such lines keep their
                                // current price.
                                if (lineItem.originalPrice < 0
                                        || lineItem.originalPrice > 0) {
                                    lineItem.price = lineItem.originalPrice;
                                    if (lineItem.changedPrice.trim().contains("SRP")) {
                                        lineItem.changedPrice = "";
                                    }
                                }
                            }
                        }
                    }
                }

                // Register an upcharge line item because it should be ignored and
                // handled later.
                if (lineItem.itemType.contains("UPCHARGE") && !lineItem.status.contains("V")) {
                    // Only the last unvoided upcharge index is kept. Its total is computed at the
                    // end from the finished sub total.
                    upchargeIndex = i;
                } else {
                    // Calculate the line item total.
                    BigDecimal bigLineQty = new BigDecimal(String.valueOf(lineItem.quantity));
                    // Converting through String avoids binary noise before rounding half-up to
                    // cents, e.g. 2.995 x 3 = 8.985 gives 8.99.
                    lineItem.total = new BigDecimal(String.valueOf(lineItem.price)).
                            multiply(bigLineQty).
                            setScale(2, RoundingMode.HALF_UP).doubleValue();
                }
            }

            // Order matters: customer price level, then price levels, sale prices, group, flex and
            // qualifying-quantity prices, each starting from the price the previous step left.
            if (order.customer != null) {
                CustomerPriceCalculator custPrice = new CustomerPriceCalculator();
                custPrice.setServerCore(this.core);
                custPrice.calculateCustomerPrices(order);
            }

            PriceLevelCalculator pc = new PriceLevelCalculator(this.core);
            pc.updateOrderPriceLevelPrices(order);
            pc.updatePriceLevelPrices(order, time);
            sp.setSalePrices(time, order, this.core);

            POSDataContainer pdcFoodStamp = null;
            pdcFoodStamp = core.getFoodStampTypes();
            // The SNAP sums are reset here because the loop below adds to them. When the order has
            // no lines they keep their loaded values.
            order.snapNontaxable = 0;
            order.snapTaxable = 0;
            GroupItemPriceAdjuster gp = new GroupItemPriceAdjuster();
            gp.updateGroupItemPrices(order.lineItems);

            FlexGroupPriceAdjuster flxGrp = new FlexGroupPriceAdjuster(this.core);
            flxGrp.updateFlexGroupPrices(order.lineItems);
            flxGrp.checkForComboFlexItems(order);

            QualifyingQtyTypesPriceAdjuster qt = new QualifyingQtyTypesPriceAdjuster(this.core);
            qt.updateQualifyingQtyPrices(order);

            i = order.lineItems.size() - 1;

            dTaxable = 0;
            discountAmount = 0;

            dDiscount = 0;
            for (; i >= 0; i--) {
                // If this is an upcharge line item then ignore it.
                LineItem lineItem = (LineItem) order.lineItems.get(i);
                // Upcharge lines and the order's own discount item lines never count toward the
                // sub total or the taxable amount.
                if (lineItem.itemType.contains("UPCHARGE")
                        || !order.discountItem.isEmpty() && lineItem.itemId.equalsIgnoreCase(order.discountItem)) {
                    continue;
                }

                // Determine if this line item is taxable.
                boolean taxable = true;

                // How is this item tax exempt?
                boolean carryOut = order.carryOut;

                // Line item overrides order tax exempt.
                if (lineItem.carryOut) {
                    // A line flag can only turn carry-out on; it never clears an order-level
                    // carry-out.
                    carryOut = lineItem.carryOut;
                }

                // Apply the item tax to taxable.
                Tax tax = lineItem.tax;
                // A line without a Tax object stays taxable.
                if (tax != null && !tax.taxable) {
                    taxable = false;
                }

                // Apply the order tax to taxable.
                if (carryOut && this.carryOutNotTaxed) {
                    taxable = false;
                }

                // Delivery orders are not taxed when carry out is not taxed.
                if (order.delivery && this.carryOutNotTaxed) {
                    taxable = false;
                }

                if (order.customer != null && !order.customer.taxable) {
                    taxable = false;
                }

                // Bundles should not be included in the calculation of Taxable Sub-Total
                if (taxable && !lineItem.isBundle) {
                    // This method only clears lineItem.taxable; it never sets it back to true.
                    dTaxable = dTaxable + lineItem.total;
                } else {
                    lineItem.taxable = false;
                }

                // Adjust the sub total.

                // Bundles should not be included in the calculation of Sub-Total
                if (!lineItem.isBundle) {
                    // dDiscount collects the running sub total: each line's total is added first,
                    // and its discount is subtracted further down.
                    dDiscount = dDiscount + lineItem.total;
                    discountPrice = 0.0;

                    if (!lineItem.noDiscount && (!lineItem.status.contains("V")) && (!lineItem.isSalePrice || allowStackingDiscounts)) {
                        boolean stackDiscounts = allowStackingDiscounts;

                        // Config option to allow stacking sale prices and order discounts.
                        if (!stackDiscounts || (stackDiscounts && order.receiptNumber < 1)) {

                            // Zero priced items go back to their original price when there is no discount percent.
                            // Its new total replaces the one already added to the sub total and
                            // the taxable amount.
                            if (order.discountPercent == 0 && lineItem.changedPrice.compareToIgnoreCase("ZEROPRICED") == 0) {
                                lineItem.price = lineItem.originalPrice;
                                double restoredTotal = new BigDecimal(String.valueOf(lineItem.price)).
                                        multiply(new BigDecimal(String.valueOf(lineItem.quantity))).
                                        setScale(2, RoundingMode.HALF_UP).doubleValue();
                                dDiscount = dDiscount + restoredTotal - lineItem.total;
                                if (taxable) {
                                    dTaxable = dTaxable + restoredTotal - lineItem.total;
                                }
                                lineItem.total = restoredTotal;
                            }

                            // Determine if we should use the discount bonus item.
                            if (discountItem != null && discountItem.price >= order.discountPercent) {
                                // Example: a total of 12.50 at a rate of 0.10 gives 1.25.
                                discountPrice = Math.round(lineItem.total * discountItem.price * 100.00) / 100.00;
                                order.discountPercent = discountItem.price;
                            } else if (order.discountItem.isEmpty() && order.discountPercent > 0 && ((lineItem.originalPrice == lineItem.price)
                                    || (order.receiptNumber < 1 && allowStackingDiscounts))) {

                                // If there is no discount item then the order discount percent is taken
                                // off of the line item price.
                                BigDecimal bigOrderDiscountPercent = new BigDecimal(String.valueOf(lineItem.price)).
                                        multiply(new BigDecimal(String.valueOf(order.discountPercent))).setScale(2, RoundingMode.HALF_DOWN);
                                double dLineDiscountAmt = bigOrderDiscountPercent.doubleValue();

                                // The discount is per unit times quantity, e.g. 0.50 x 3 = 1.50.
                                // Since the old total 14.97 was already added, subtracting 1.50
                                // leaves the new total of 13.47.
                                discountPrice = dLineDiscountAmt * lineItem.quantity;
                                double priceDiscount = dLineDiscountAmt;

                                lineItem.price = lineItem.price - priceDiscount;

                                BigDecimal bgLinePrice = new BigDecimal(String.valueOf(lineItem.price));
                                // The unit price keeps 3 decimals, while the total is rounded to
                                // cents.
                                lineItem.price = bgLinePrice.setScale(3, RoundingMode.HALF_UP).doubleValue();

                                lineItem.total = new BigDecimal(String.valueOf(lineItem.price)).
                                        multiply(new BigDecimal(String.valueOf(lineItem.quantity))).
                                        setScale(2, RoundingMode.HALF_UP).doubleValue();

                                // The "SRP" suffix lets the reset loop restore originalPrice on
                                // the next recalculation.
                                lineItem.changedPrice = order.user + "SRP";

                            } else if (order.discountItem.isEmpty() && order.discountPercent > 0) {
                                // The discount off of the original price is only counted in the
                                // order discount amount; the sub totals are left unchanged.
                                double originalPrice = lineItem.originalPrice;
                                double quantity = lineItem.quantity;
                                double orderDiscountPercent = order.discountPercent;
                                // Example: original 10.00 x 2 at 0.15 adds 3.00 here, while
                                // discountPrice stays 0.
                                discountAmount = discountAmount + (Math.round((originalPrice * quantity * orderDiscountPercent) * 100.00) / 100.00);
                            }

                            dDiscount = dDiscount - discountPrice;
                            discountAmount = discountAmount + discountPrice;

                            // A non-taxable line's discount is kept out of the taxable amount.
                            if (taxable) {
                                // Adjust the taxable amount.
                                dTaxable = dTaxable - discountPrice;
                            }
                        }// END Config option to allow stacking sale prices and order discounts.
                    }

                    // Add the line item to the SNAP (food stamp) amounts.
                    if (pdcFoodStamp.indexOf(lineItem.itemType) > -1) {
                        double snapDiscountAmt = lineItem.total;

                        if (!(lineItem.noDiscount)) {
                            if (discountItem != null && discountItem.price >= order.discountPercent) {
                                // Only the discount item rate is taken off here, e.g. 20.00 at
                                // 0.10 gives 18.00. A percent discount has already lowered
                                // lineItem.total.
                                snapDiscountAmt = Math.round((lineItem.total * (1 - discountItem.price)) * 100.00) / 100.00;
                            }
                        }

                        if (lineItem.taxable) {
                            order.snapTaxable += snapDiscountAmt;
                        } else {
                            order.snapNontaxable += snapDiscountAmt;
                        }
                    }
                } else {
                    // A bundle's price is the sum of its component totals. Because the loop runs
                    // backward, components further down the list have already been adjusted. The
                    // bundle total is not rounded.
                    lineItem.price = getBundlePrice(order.lineItems, lineItem.id);
                    lineItem.total = lineItem.price * lineItem.quantity;
                }
            }
        } else {
            dDiscount = 0;
            dTaxable = 0;
            discountAmount = 0;
        }
        order.taxableSubTotal = dTaxable;

        // SNAP tendered amounts reduce the taxable sub total.
        if ((order.snapTendered > 0.0001) && ((order.snapTendered - order.snapNontaxable) > 0.0001)) {
            if ((order.snapTendered - order.snapNontaxable) > order.taxableSubTotal) {
                order.taxableSubTotal = 0.0;
            } else {
                if (order.snapTendered > order.snapNontaxable) {
                    order.taxableSubTotal = order.taxableSubTotal - (order.snapTendered - order.snapNontaxable);
                }
            }
        }
        // The same rule for negative amounts, with the comparisons reversed.
        if ((order.snapTendered < -0.0001) && ((order.snapTendered - order.snapNontaxable) < -0.0001)) {
            if ((order.snapTendered - order.snapNontaxable) < order.taxableSubTotal) {
                order.taxableSubTotal = 0.0;
            } else {
                if (order.snapTendered < order.snapNontaxable) {
                    order.taxableSubTotal = order.taxableSubTotal - (order.snapTendered - order.snapNontaxable);
                }
            }
        }

        // Get the discount amount.
        order.discountAmount = Math.round(discountAmount * 1000.00) / 1000.00;

        // Adjust the order subtotal based on the discount.
        order.subTotal = dDiscount;

        // Verify that any decimals are 2 decimal places only. This is a problem with some doubles.
        order.subTotal = new BigDecimal(String.valueOf(order.subTotal)).
                setScale(2, RoundingMode.HALF_UP).doubleValue();

        // Auto gratuity will be taxed unless the customer is not taxable.
        this.autoGratuityTaxed = false;

        // Calculate auto gratuity item.
        order.autoGratuityAmount = 0;

        // Check the auto gratuity size.
        int autoGratuitySize = this.core.getAutoGratuitySize();

        // Check the type of order.
        if (order.autoGratuity && (order.subTotal > 0.0001 || order.subTotal < -0.0001)
                && (autoGratuitySize == -1 || (autoGratuitySize > 0 && order.guestCount >= autoGratuitySize))) {
            // Get the gratuity item.
            Item gratuityItem = this.core.getGratuityItem();

            if (gratuityItem != null) {
                // Auto gratuity amount is always the gratuity price times the sub total.
                order.autoGratuityAmount = Math.round(order.subTotal * gratuityItem.price * 100.00) / 100.00;

                // Determine if the auto gratuity item is taxable.
                if (order.customer != null && !order.customer.taxable) {
                    this.autoGratuityTaxed = false;
                } else {
                    this.autoGratuityTaxed = gratuityItem.taxable;
                }
            }
        }

        // If we have an unvoided upcharge item then we will handle it after everything else.
        if (upchargeIndex != -1) {
            // The upcharge uses the final discounted sub total, e.g. 50.00 at a list rate of 0.05
            // gives 2.50. It is added to subTotal only, never to taxableSubTotal, so no tax is
            // charged on it here.
            LineItem lineItem = (LineItem) order.lineItems.get(upchargeIndex);

            // Recalculate the upcharge line item based on the sub total.
            lineItem.total = Math.round(order.subTotal * lineItem.list * 100.00) / 100.00;
            lineItem.price = lineItem.total;

            // Add the upcharge amount to the order subtotal.
            order.subTotal += lineItem.total;

            order.lineItems.set(upchargeIndex, lineItem);
        }

        // Get relevant tax information.
        calculateOrderTaxes(order);

        return order;
    }

    @Override
    /**
     * Calculates the taxes for the specified order.
     * 
     * @param order This is the order to calculate taxes for.
     */
    public void calculateOrderTaxes(Order order) throws Exception {
        // Reset so the method can run repeatedly on the same order.
        order.totalTax = 0.0;

        // Authorities already on the order are reused with their stored rates; the tax code is
        // looked up only when none are present.
        if (order.taxAuthorities == null || order.taxAuthorities.isEmpty()) {
            core.addToLog("Getting Tax Authorities for Tax Code: " + order.taxCode);
            order.taxAuthorities = core.getTaxCodeTaxAuthorities(order.taxCode);
        }

        double amount = order.taxableSubTotal;

        if (order.taxAuthorities != null && !order.taxAuthorities.isEmpty()) {
            int size = order.taxAuthorities.size();

            double dAuthorityTax;

            for (int i = 0; i < size; i++) {
                // This is the tax authority for the particular location.
                TaxAuthority taxAuthority = (TaxAuthority) order.taxAuthorities.get(i);

                // The rate is a percent: 100.00 at 8.25 gives 8.25. Tax is computed on the
                // absolute amount and the sign is restored below. The amount, taken to 3 decimal
                // places, and the rate go through their decimal strings, so a half cent rounds up:
                // 10.00 at 8.25 gives 0.825, which rounds to 0.83.
                dAuthorityTax = new BigDecimal(String.valueOf(Math.abs(amount))).setScale(3, RoundingMode.HALF_UP).
                        multiply(new BigDecimal(String.valueOf(taxAuthority.rate))).movePointLeft(2).
                        setScale(2, RoundingMode.HALF_UP).doubleValue();

                // If auto gratuity is taxed then we have to add it to the total taxable amount.
                double autoGratuityTax = 0;

                if (this.autoGratuityTaxed) {
                    // Gratuity tax is rounded to cents separately, e.g. 14.40 at 8.25 gives 1.188,
                    // which rounds to 1.19.
                    autoGratuityTax = (Math.round(order.autoGratuityAmount * taxAuthority.rate / 1000 * 1000)) / 100.0;
                }

                taxAuthority.tax = dAuthorityTax + autoGratuityTax;
                // The total is summed before each authority's sign flip and is negated once after
                // the loop.
                order.totalTax += taxAuthority.tax;

                if (amount < -.0001){
                    taxAuthority.tax *= -1;
                }

                order.taxAuthorities.set(i, taxAuthority);
            }
        }

        if (amount < -.0001) {
            order.totalTax *= -1;
        }

        // The total includes gratuity and pre-tip, then is rounded to cents.
        order.total = order.subTotal + order.totalTax + order.autoGratuityAmount + order.preTipAmount;

        // Round the total to 2 decimal places.
        order.total = new BigDecimal(String.valueOf(order.total)).
                setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Adds the discount items for this order based on the discount item provided.
     *
     * @param order This is the order to apply the discount items to.
     * @param item  This is the discount item for this order.
     */
    public void addDiscountItems(Order order, Item item) {
        // A null order or an order without lines gets no discount lines.
        if (order == null || order.lineItems == null) {
            return;
        }

        String user = order.user;

        if (order.customer != null) {
            // Lines created for the customer's own discount item are marked "CUSTDISC" instead of
            // the order user.
            if (order.customer.discountItemId != null
                    && order.customer.discountItemId.compareTo(item.code) == 0) {
                user = "CUSTDISC";
            }
        }

        // Calculate the discount amount.
        int size = order.lineItems.size();

        double taxableDiscount = 0;
        double nontaxableDiscount = 0;

        for (int i = 0; i < size; i++) {
            LineItem lineItem = (LineItem) order.lineItems.get(i);
            // Each line's discount is rounded to cents before summing and stored as a negative,
            // e.g. 9.99 at 0.10 gives 0.999, which rounds to 1.00, so -1.00 is added.
            if (!lineItem.noDiscount && !lineItem.isBundle) {
                if (lineItem.taxable) {
                    taxableDiscount = taxableDiscount + ((Math.round(lineItem.total * item.price * 100)) / 100.0) * -1;
                } else {
                    nontaxableDiscount = nontaxableDiscount + ((Math.round(lineItem.total * item.price * 100)) / 100.0) * -1;
                }

            }
        }


        // At most two lines are added, one taxable and one non-taxable, and an amount that rounds
        // to zero adds none. They are noDiscount, quantity 1, with price equal to total, and each
        // takes the next line number.
        if (taxableDiscount > .0001 || taxableDiscount < -.0001) {
            LineItem discountLineItem = new LineItem();
            discountLineItem.doNotPrint = true;
            discountLineItem.total = taxableDiscount;
            discountLineItem.glSalesAccount = item.salesAccount;
            discountLineItem.id = order.nextLineNumber++;
            discountLineItem.itemDescription = item.description;
            discountLineItem.itemId = item.code;
            discountLineItem.itemType = item.type;
            discountLineItem.noDiscount = true;
            discountLineItem.price = discountLineItem.total;
            discountLineItem.quantity = 1;
            discountLineItem.userId = order.user;
            discountLineItem.changedPrice = user;
            discountLineItem.taxable = true;
            discountLineItem.tax = new Tax();
            discountLineItem.tax.taxable = true;
            order.lineItems.add(discountLineItem);
        }

        if (nontaxableDiscount > .0001 || nontaxableDiscount < -.0001) {
            LineItem discountLineItem = new LineItem();
            discountLineItem.doNotPrint = true;
            discountLineItem.total = nontaxableDiscount;
            discountLineItem.glSalesAccount = item.salesAccount;
            discountLineItem.id = order.nextLineNumber++;
            discountLineItem.itemDescription = item.description;
            discountLineItem.itemId = item.code;
            discountLineItem.itemType = item.type;
            discountLineItem.noDiscount = true;
            discountLineItem.price = discountLineItem.total;
            discountLineItem.quantity = 1;
            discountLineItem.userId = order.user;
            discountLineItem.changedPrice = user;
            discountLineItem.taxable = false;
            discountLineItem.tax = new Tax();
            discountLineItem.tax.taxable = false;
            order.lineItems.add(discountLineItem);
        }

    }

    @Override
    /**
     * Calculates the taxes for the specified closed order (reports).
     * 
     * @param orderXml This is the order, as XML, to calculate.
     * @return This is an Order object with tax values calculated.
     */
    public Order calculateClosedOrderTaxes(String orderXml) throws Exception {
        // The order is reloaded without repricing, so tax comes from its stored taxableSubTotal.
        double discountAmount;

        // Get the original order.
        Order order = new Order(orderXml, true);

        Item gratuityItem = this.core.getGratuityItem();
        this.autoGratuityTaxed = gratuityItem != null && gratuityItem.taxable && (order.customer == null || order.customer.taxable);

        // Calculate the order's taxes.
        calculateOrderTaxes(order);

        if (order.lineItems != null) {
            for (int i = order.lineItems.size() - 1; i >= 0; i--) {
                LineItem lineItem = (LineItem) order.lineItems.get(i);
                lineItem.status.equalsIgnoreCase("V");
            }
        }

        // Closed orders get no additional discount.
        discountAmount = 0;

        //Update the order's subtotal.
        order.discountAmount = Math.round(discountAmount * 100.00) / 100.00;
        // discountAmount is always 0 here, so this step never changes the sub total.
        order.subTotal -= order.discountAmount;

        // Verify that any decimals are 3 decimal places only. This is a problem
        // with some doubles.
        order.subTotal = Math.round(order.subTotal * 1000.00) / 1000.00;

        // This overwrites the cent-rounded total from calculateOrderTaxes and is not rounded
        // again.
        order.total = order.subTotal + order.totalTax + order.autoGratuityAmount + order.preTipAmount;

        return order;
    }

    @Override
    /**
     * This method will output the specified text to the ZenveRel console only.
     *
     * @param line This  is the text to output.
     */
    public void output(String line) {
        core.input(line);
    }

    @Override
    /**
     * Gets all of the price level prices for each item specified in the input 
     * and sets those price level prices.
     * 
     * @param itemList This is the list of item to be updated with the price levels.
     * @param time This is the date time to use for price level prices.
     * @param customer This is the customer to use for the price level prices.
     * @param priceLevel This is the price level to use.
     */
    public void getPriceLevelPrices(POSDataContainer itemList, long time, Customer customer, int priceLevel) {
        // Customer prices are set before price levels, so the level calculator starts from the
        // customer price.
        CustomerPriceCalculator custPrice = new CustomerPriceCalculator();
        custPrice.setServerCore(this.core);
        custPrice.calculateCustomerPrices(itemList, customer);

        PriceLevelCalculator pricelevelCalc = new PriceLevelCalculator(this.core);
        pricelevelCalc.updatePriceLevelPrices(itemList, time, priceLevel);
    }

    @Override
    /**
     * Gets the price level price for the specified item immediately and sets 
     * it to the price level price.
     * 
     * @param item This is the item to be updated with the price level.
     * @param time This is the date time to use for price level prices.
     */
    public void getItemPriceLevelPrice(Item item, final long time) {
        PriceLevelCalculator pricelevelCalc = new PriceLevelCalculator(this.core);
        pricelevelCalc.setItemPriceLevelPrice(item, time);
    }

    @Override
    /**
     * Checks if this item is a flex group item and used in the correct time/date.
     * 
     * @param item This is the item to be verified.
     * @param time This is the date time to use for flex group time/date.
     */
    public void checkFlexGroupItemInEffect(Item item, final long time) {
        FlexGroupPriceAdjuster flxGrp = new FlexGroupPriceAdjuster(this.core);
        flxGrp.checkFlexGroupItem(item, time);
    }

    /**
     * Sums totals of lines whose masterItem is the given id, skipping null entries; with no
     * matches it returns 0.
     */
    private double getBundlePrice(Vector group, int id) {
        int groupSize = group.size();
        double price = 0;

        for (int i = 0; i < groupSize; ++i) {
            LineItem item = (LineItem) group.get(i);
            if (item != null && item.masterItem == id) {
                price += item.total;
            }
        }
        return price;
    }    


    @Override
    public String getCarryOutTaxCode(){
        // Not implemented
        return "";
    }



	@Override
	public void calculatePriceWithTax(Item item) {
	}

	@Override
	public void calculatePriceWithTax(POSDataContainer items) {
	}

	@Override
	public double getAutoGratuityTax(Order order, Hashtable vatTable) {
		return 0;
	}

	/**
	 * Prices here carry no included tax, matching isVatIncluded, so both conversions return the
	 * input unchanged.
	 */
	@Override
	public double getPriceBeforeTax(double price, String taxCode) {
		return price;
	}

	@Override
	public double getPriceWithTaxIncluded(double price, String taxCode) {
		return price;
	}

	public int getType() {
		return TAX_CALCULATOR;
	}


	@Override
	public boolean isVatIncluded() {
		return false;
	}


}// END TorroRio class //
