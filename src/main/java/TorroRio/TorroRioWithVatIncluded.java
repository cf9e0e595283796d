/*
 * Calculates order totals and VAT for prices that already include tax, and registers itself with
 * the server core as its tax handler when initialize runs. calculateTaxes parses an order from XML
 * and passes it to calculateOrderTaxes. That method resets line prices, runs a fixed chain of
 * price adjusters, and then walks the lines backwards. For each line it splits the VAT-inclusive
 * price into net and tax, and applies a percentage or discount-item discount, automatic gratuity
 * and any upcharge. calculateClosedOrderTaxes re-totals an order from the amounts already stored
 * on its lines, and the remaining helpers convert catalog prices between net and VAT-included form
 * using the core's VAT records.
 */
package TorroRio;

import MilaRa.ZenveRelTaxBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;

import POSBase.POSData;

import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.ItemFiltered;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.Tax;
import QuasaLix.TaxAuthority;
import QuasaLix.ValueAddedTax;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class TorroRioWithVatIncluded implements ZenveRelTaxBase, ServerObject {

    /**
     * Set only by initialize, and every calculation and lookup goes through it, so initialize must
     * run before any other method.
     */
    ServerCore core = null;
    POSData posLocalData = null;
    /**
     * Catalog container that calculateOrderTaxes refreshes from the core at its start and then
     * searches for each line's item.
     */
    POSDataContainer itemsList = null;
    /**
     * Time used for the price level and sale price lookups. Only calculateTaxes sets it, so a
     * direct call to calculateOrderTaxes reuses the last value, or 0 if none was set.
     */
    long localTime = 0l;
    /**
     * Optional code from the CarryOutTaxCode setting that replaces the tax code of carry-out or
     * delivery lines; it stays null when the setting is absent.
     */
    String carryOutTaxCode = null;
    /**
     * When true, discounts also reach sale-priced or price-changed lines, and a pending order may
     * apply its percentage discount to already changed prices.
     */
    boolean allowStackingDiscounts = false;
    
    @Override
    public void initialize(ServerCore core, Hashtable data) {
        this.core = core;
        core.setTaxHandler(this);
        core.input("\nTorroRioWithVatIncluded started...\n");
        
        // data must not be null. A missing key leaves carryOutTaxCode null, which
        // getCarryOutTaxCode reports as an empty string.
        this.carryOutTaxCode = (String) data.get("CarryOutTaxCode");
        String stackDiscounts = (String) data.get("AllowStackingDiscounts");
        
        // Boolean.parseBoolean yields true only for "true" in any letter case; any other text,
        // like an absent key, leaves stacking off.
        if (stackDiscounts != null) {
            try {
                this.allowStackingDiscounts = Boolean.parseBoolean(stackDiscounts);
            } catch (Exception e) {
                this.allowStackingDiscounts = false;
            }
        }
    }
    
    /**
     * Adds hidden, non-printing discount lines to the order, one per tax code found among the
     * eligible lines. Each discount line carries the negated share of those lines' VAT-inclusive
     * gross and tax, where discountItem.price acts as the fraction taken off. A null order or line
     * list leaves the order untouched.
     */
    @Override
    public void addDiscountItems(Order order, Item discountItem) {
        
        if (order == null || order.lineItems == null) {
            return;
        }
        
        String clerkId = order.user;
        
        if (order.customer != null && order.customer.discountItemId != null) {
            order.customer.discountItemId.compareTo(discountItem.code);
        }

        LineItem tLi;
        LineItem dLi;
        

        Hashtable dList = new Hashtable();
        
        int elements = order.lineItems.size();
        for (int i = 0; i < elements; i++) {
            tLi = (LineItem)order.lineItems.get(i);
            
            // A line is eligible when it allows discounts and is not a bundle. Its price must also
            // be unchanged (blank changedPrice and price equal to originalPrice), unless stacking
            // is allowed.
            if (!tLi.noDiscount && !tLi.isBundle && (this.allowStackingDiscounts || (tLi.changedPrice.trim().isEmpty() && tLi.price == tLi.originalPrice))) {
                dLi = (LineItem)dList.get(tLi.taxCode);
                
                // The first eligible line with a given tax code creates that code's discount line.
                // Each creation takes a new number from order.nextLineNumber, even if the line is
                // later dropped because its amount stays zero.
                if (dLi == null) {
                    dLi = new LineItem();

                    dLi.doNotPrint = true;                        
                    dLi.glSalesAccount = discountItem.salesAccount;
                    dLi.id = order.nextLineNumber++;
                    dLi.itemDescription = discountItem.description;
                    dLi.itemId = discountItem.code;
                    dLi.itemType = discountItem.type;
                    // noDiscount keeps this line out of the discount branches of
                    // calculateOrderTaxes and out of later calls here; quantity 1 makes price
                    // equal the whole gross.
                    dLi.noDiscount = true;
                    dLi.quantity = 1;
                    dLi.userId = order.user;
                    dLi.changedPrice = order.user;
                    dLi.taxCode = tLi.taxCode;
                    dLi.displayOnRemote = false;
                    
                    dList.put(tLi.taxCode, dLi);
                }
                
                // Each line's share is rounded to cents before it is added. Example: a line with
                // vatGross 10.00 and discount price 0.15 adds -1.50, and a vatTax1 of 1.67 adds
                // -0.25.
                dLi.vatGross += (Math.round((tLi.vatGross * discountItem.price) * 100.0) / 100.0) * -1.0;
                dLi.vatTax1 += (Math.round((tLi.vatTax1 * discountItem.price) * 100.0) / 100.0) * -1.0;

                // total holds the net amount, so with the figures above it becomes -1.50 - (-0.25)
                // = -1.25.
                dLi.total = dLi.vatGross - dLi.vatTax1;
                dLi.price = Math.round((dLi.vatGross / dLi.quantity) * 100.0) / 100.0;
            }
        }
        
        // Hashtable values come back in no set order, so the order in which discount lines are
        // appended is not fixed.
        Vector dListVec = new Vector(dList.values());
        
        elements = dListVec.size();
        for (int i = 0; i < elements; i++) {
            dLi = (LineItem)dListVec.get(i);

            // Skips discount lines whose accumulated gross is within 0.0001 of zero, for example
            // when the eligible lines cancel out.
            if (dLi.vatGross < -0.0001 || dLi.vatGross > 0.0001) {
                order.lineItems.add(dLi);
            }
        }
    }
    
    public Order calculateTaxes(String xmlString) throws Exception {
        // Uses the current system time as the pricing time.
        return calculateTaxes(xmlString, ((new Date()).getTime()));
    }
    
    public Order calculateTaxes(String xmlString, long timeStamp) throws Exception {

        // Stored in the field because the price level and sale price steps read the time from
        // localTime, not from a parameter.
        localTime = timeStamp;

        Order order = new Order(xmlString, true);
        calculateOrderTaxes(order);

        // Writes a one-line summary to standard output; the printed total leaves out gratuity and
        // pre-tip amounts, which order.total includes.
        System.out.println("Order - taxableSubtotal=" + order.taxableSubTotal + ", subtotal=" + order.subTotal + ", tax=" + order.totalTax + ", total=" + (order.subTotal + order.totalTax));
        
        return order;
    }
    
    /**
     * Recomputes every total on the order in place. It resets prices and line totals, lets the
     * price adjusters rewrite prices, and then works out each line's net and VAT split and the
     * order-level discount, gratuity and upcharge. When lineItems is null, only the discount,
     * gratuity and total steps run, all starting from zero.
     */
    public void calculateOrderTaxes(Order order) throws Exception {
        
        LineItem li; 
        Item itm = null;
        int catalogIndex;
        double vatRate = 0;
        String taxCode;
        double discountAmountPerLine = 0;
        double discountItemAmt = 0;
        double groupItemDiscountSubtotal = 0;
        double groupItemDiscountTax = 0;
        boolean isNegative = false;
        Hashtable vatTable;
        BigDecimal quantityBigDecimal = null;
        BigDecimal priceBigDecimal = null;
        
        // Totals start from zero because the method may run again on the same order as it changes.
        order.totalTax = 0.0;
        order.subTotal = 0.0;
        order.taxableSubTotal = 0.0;
        
        SalePriceAdjuster salePriceProcessor = new SalePriceAdjuster();
        
        int uPriceCheck = -1;

        itemsList = core.getItemList();
        vatTable = core.getVatTable();
        Item mostExpensiveDiscountItem = null;
        Item discountItem = null;
        Item membershipDiscountItem = null;
        
        // order.discountItem and customer.discountItemId must be non-null strings; an empty string
        // means no discount item of that kind.
        if (!order.discountItem.isEmpty()) {
            discountItem = core.findItemByCode(order.discountItem);
        }
        
        if (order.customer != null) {
            core.getLoyaltyPlanBalances(order.customer);
            core.setLoyaltyRedeemable(order);
            
            if (!order.customer.discountItemId.isEmpty()) {
                membershipDiscountItem = core.findItemByCode(order.customer.discountItemId);
            }
        }
        
        // Get the most expensive discount item
        if (order.lineItems != null) {

            // Keeps the discount item with the higher price, used as a fraction. Example: an order
            // item at 0.10 and a membership item at 0.15 pick the membership item; on a tie the
            // membership item wins.
            if (discountItem != null && membershipDiscountItem == null) { 
                mostExpensiveDiscountItem = discountItem;
            }
            else if (discountItem == null && membershipDiscountItem != null) { 
                mostExpensiveDiscountItem = membershipDiscountItem;
            }
            else if (discountItem != null && membershipDiscountItem != null) { 
                if (discountItem.price > membershipDiscountItem.price) {
                    mostExpensiveDiscountItem = discountItem;
                }
                else {
                    mostExpensiveDiscountItem = membershipDiscountItem;
                }
            }

            int elements = order.lineItems.size();
            
            for (int i = 0; i < elements; i++) {
                li = (LineItem)order.lineItems.get(i);

                // If the order is pending (receipt number is 0), then the line items that have been changed should be checked to see if the item is no longer on sale.
                if (order.receiptNumber < 1 && !li.status.equalsIgnoreCase("V") && (li.changedPrice.trim().isEmpty() || li.changedPrice.trim().contains("SRP")) && li.compReason.isEmpty()) {
                    // Restores the catalog price on pending orders so that a percentage discount
                    // applied on an earlier pass (marked with SRP below) is not applied again on
                    // top of itself. A zero originalPrice is left alone.
                    if (li.originalPrice < 0.0 || li.originalPrice > 0.0) {
                        li.price = li.originalPrice;

                        if (li.changedPrice.trim().contains("SRP")) {
                            li.changedPrice = "";
                        }
                    }
                }

                // Only the index is recorded, so if several live upcharge lines exist, the last
                // one is priced at the end. Void upcharge lines fall through and get a normal
                // total.
                if (li.itemType.contains("UPCHARGE") && !li.status.contains("V")) {
                    uPriceCheck = i;
                }
                else {
                    // Building the BigDecimals from strings avoids binary fraction errors.
                    // Example: quantity 3 and price 1.15 give exactly 3.45 before rounding half up
                    // to cents.
                    quantityBigDecimal = new BigDecimal(String.valueOf(li.quantity));
                    priceBigDecimal = new BigDecimal(String.valueOf(li.price));
                    li.total = priceBigDecimal.multiply(quantityBigDecimal).setScale(2, RoundingMode.HALF_UP).doubleValue();
                }
            }
                
            // If there is a customer, then get the prices for that customer.
            if (order.customer != null) {
                // These pricing steps run in this fixed sequence on the same line items, before
                // any tax is worked out from the resulting prices.
                CustomerPriceCalculatorVatIncluded customerCalc = new CustomerPriceCalculatorVatIncluded();
                customerCalc.setServerCore(core);
                customerCalc.calculateCustomerPrices(order);
            }

            PriceLevelCalculatorVatIncluded priceLevelCalc = new PriceLevelCalculatorVatIncluded(this.core);
            
            priceLevelCalc.updateOrderPriceLevelPrices(this, order);
                        
            // Get the price level prices for the local time.
            priceLevelCalc.updatePriceLevelPrices(this, order, this.localTime);
            
            // Update sale prices, group item prices
            salePriceProcessor.setSalePrices(this.localTime, order, this.core);
 
            GroupItemPriceAdjuster groupItemPriceAdjuster = new GroupItemPriceAdjuster();
            groupItemPriceAdjuster.updateGroupItemPrices(order.lineItems);
            
            FlexGroupPriceAdjuster flexGroupItemPriceAdjuster = new FlexGroupPriceAdjuster(core);
            flexGroupItemPriceAdjuster.updateFlexGroupPrices(order.lineItems);
            
            flexGroupItemPriceAdjuster.checkForComboFlexItems(order);
            
            // Update qualifying quantity type item prices
            QualifyingQtyTypesPriceAdjuster qualifyingQtyHandler = new QualifyingQtyTypesPriceAdjuster(core);
            qualifyingQtyHandler.updateQualifyingQtyPrices(order);
            
            // Recalculate the totals and tax.
            for (int i = order.lineItems.size() - 1; i >= 0; i--) {
                // Walks the lines from last to first. A bundle child placed after its bundle line
                // therefore has its vatGross recomputed before the bundle sums it.
                li = (LineItem)order.lineItems.get(i);

                if (!(li.itemType.contains("UPCHARGE"))) {
                    // A bundle's price is the sum of its children's VAT-inclusive gross, so the
                    // bundle line itself gets no tax split.
                    if (li.isBundle) {
                        li.price = this.getBundlePrice(order.lineItems, li.id);
                        li.total = li.price * li.quantity;
                    }
                    else if (order.discountItem.isEmpty() || !li.itemId.equalsIgnoreCase(order.discountItem)) {
                        // A line is taxed at the carry-out rate if either the order or the line is
                        // marked carry-out.
                        boolean useCarryoutRate = order.carryOut;
                        
                        if (li.carryOut) {
                            useCarryoutRate = li.carryOut;
                        }
                        
                        vatRate = 0.0f;
                        itm = new Item();
                        itm.code = li.itemId;
                        // The catalog is searched with a probe Item that holds only the code.
                        catalogIndex = itemsList.indexOf(itm);

                        if (catalogIndex > -1) {
                            itm = (Item)itemsList.get(catalogIndex);

                            // An item with no VAT code gets the first record from the VAT table,
                            // which has no fixed order. This writes into the shared catalog Item,
                            // so later lookups see the assigned code.
                            if (itm.vatCode == null || (itm.vatCode.trim().isEmpty() && vatTable != null && vatTable.size() > 0)) {
                                Vector valueAddedTaxes = new Vector(vatTable.values());
                                itm.vatCode = ((ValueAddedTax)valueAddedTaxes.get(0)).code;
                            }

                            if (itm.vatCode != null && !itm.vatCode.trim().isEmpty()) {
                                // Precedence of tax codes: the line's own code, else the item's
                                // VAT code. Carry-out or delivery then overrides both with the
                                // configured code, and a customer code can replace the result.
                                if (!(li.taxCode.isEmpty())) {
                                    taxCode = li.taxCode;
                                }
                                else {
                                    taxCode = itm.vatCode;
                                }

                                if (useCarryoutRate || order.delivery) {
                                    if (carryOutTaxCode != null && !carryOutTaxCode.isEmpty()) {
                                        taxCode = carryOutTaxCode;
                                    }
                                }

                                // If there is a customer and they have a tax code, then
                                // use the tax code with the lower rate.
                                if (order.customer != null && !order.customer.taxCode.trim().isEmpty()) {
                                    ValueAddedTax customerTaxRecord = (ValueAddedTax) vatTable.get(order.customer.taxCode);
                                    ValueAddedTax lineItemTaxRecord = (ValueAddedTax) vatTable.get(taxCode);

                                    if (lineItemTaxRecord != null && customerTaxRecord != null) {
                                        // Rates are compared as rate plus rate2. Example: a line
                                        // code at 20+0 and a customer code at 5+0 switch the line
                                        // to the customer code; equal sums keep the line code.
                                        if ((customerTaxRecord.rate + customerTaxRecord.rate2) < (lineItemTaxRecord.rate + lineItemTaxRecord.rate2)) {
                                            taxCode = order.customer.taxCode;
                                        }
                                    }
                                }

                                if (taxCode != null && !taxCode.isEmpty()) {
                                    // The sign comes from the total before repricing. The tax math
                                    // below uses absolute price and quantity, and the sign is
                                    // restored afterwards so that returns and refunds come out
                                    // negative.
                                    isNegative = (li.total < -0.0001);
                                    ValueAddedTax valueAddedTax = (ValueAddedTax)vatTable.get(taxCode);

                                    if (valueAddedTax != null) {
                                        // Only rate enters vatRate here, while getPriceBeforeTax
                                        // divides by rate plus rate2.
                                        vatRate = (valueAddedTax.rate / 100.0f);

                                        // The percentage discount applies to lines that allow
                                        // discounts and are not void, skipping sale-priced lines
                                        // unless stacking is on. It applies only when no discount
                                        // item exists or that item's fraction is below
                                        // order.discountPercent.
                                        if (!li.noDiscount && !li.status.contains("V") && (!li.isSalePrice || this.allowStackingDiscounts) && (mostExpensiveDiscountItem == null || mostExpensiveDiscountItem.price < order.discountPercent)) {                            
                                            // With no percentage discount, a line zero-priced by a
                                            // user goes back to its original price.
                                            if (order.discountPercent == 0 && li.changedPrice.compareToIgnoreCase("ZEROPRICED") == 0) {
                                                li.price = li.originalPrice;
                                            }

                                            // The discount amount uses the line's vatGross from
                                            // before this recalculation. Example: price 10.00 at
                                            // discountPercent 0.10 becomes 9.00, and the line is
                                            // tagged with the user plus "SRP" so the reset above
                                            // can undo it next time.
                                            if (order.discountItem.isEmpty() && order.discountPercent > 0 && (li.originalPrice == li.price || (order.receiptNumber < 1 && this.allowStackingDiscounts))) {
                                                groupItemDiscountSubtotal += (Math.round((li.vatGross * order.discountPercent) * 100.0) / 100.0);

                                                li.price = Math.round((li.price * (1.0 - order.discountPercent)) * 100.0) / 100.0;
                                                li.changedPrice = order.user + "SRP";
                                            }
                                            else if (order.discountItem.isEmpty() && order.discountPercent > 0) {
                                                // Lines whose price was already changed only count
                                                // the discount, at original price times quantity,
                                                // without lowering the price again. Example: 5.00 x
                                                // 2 at 0.10 adds 1.00.
                                                groupItemDiscountSubtotal += Math.round((li.originalPrice * li.quantity * order.discountPercent) * 100.0) / 100.0;
                                            }
                                        }

                                        // Removes VAT from the inclusive price, then adds back
                                        // only the rate part. Example: price 12.00 at rate 20,
                                        // rate2 0 gives a base of 10.0 and priceWithTax of 12.0.
                                        double basePrice = this.getPriceBeforeTax(Math.abs(li.price), taxCode);
                                        double priceWithTax = basePrice + (basePrice * vatRate);
                                        
                                        // Round amount to the thousandths decimal place.
                                        double roundedPriceWithoutTax = Math.round(basePrice * 1000.0) / 1000.0;
                                        
                                        long priceErrorCents = Math.round((priceWithTax - roundedPriceWithoutTax) * 100.0);
                                                
                                        // Gross is rounded to cents after multiplying by quantity.
                                        // In the example, quantity 2 gives vatGross 24.00.
                                        li.vatGross = Math.round((priceWithTax * Math.abs(li.quantity)) * 100.0) / 100.0;
                                        
                                        if (vatRate != 0) {
                                            // Tax is the gross minus the net at thousandths
                                            // precision, so rounding leftovers land in the tax. In
                                            // the example, 24.00 - 2 x 10.000 = 4.00.
                                            li.vatTax1 = Math.round(((li.vatGross) - (Math.abs(li.quantity) * roundedPriceWithoutTax)) * 100.0) / 100.0;
                                        }
                                        else {
                                            li.vatTax1 = 0;
                                        }

                                        if (isNegative) {
                                            li.vatTax1 *= -1;
                                            li.vatGross *= -1;
                                        }

                                        // total holds the net amount. It is what taxableSubTotal
                                        // and, below, subTotal add up, so subTotal is a net
                                        // figure.
                                        li.total = li.vatGross - li.vatTax1;
                                        li.taxCode = taxCode;

                                        order.totalTax += li.vatTax1;
                                        order.taxableSubTotal += li.total;

                                        // Each taxed line gets a fresh Tax object holding a single
                                        // authority for the chosen VAT code.
                                        li.tax = new Tax();
                                        TaxAuthority taxAuthority = new TaxAuthority(valueAddedTax.code, valueAddedTax.description, valueAddedTax.rate);

                                        li.tax.taxAuthorities = new Vector();
                                        li.tax.taxAuthorities.add(taxAuthority);
                                    }
                                }
                                else {
                                    // Logged when no usable tax code is found. A code with no
                                    // record in vatTable is skipped silently instead, and the line
                                    // keeps the total set earlier.
                                    core.input("Item VAT Not Found for id = " + li.itemId);
                                }
                            }
                        }
                        else {
                            // A line missing from the catalog keeps the gross total set earlier,
                            // which the next step still adds to subTotal untaxed.
                            core.input("Item detail information Not Found for id = " + li.itemId);
                        }

                        order.subTotal += li.total;
                        
                        // Accumulate the most expensive discount item value for lines that aren't no discount or sale priced line items.
                        if (!li.noDiscount && mostExpensiveDiscountItem != null && (!li.isSalePrice || this.allowStackingDiscounts) && mostExpensiveDiscountItem.price >= order.discountPercent) {
                            // Discount-item amounts are gathered per line from the newly computed
                            // gross and tax. Example: gross 24.00 and tax 4.00 at fraction 0.10
                            // add 2.40 and 0.40.
                            discountAmountPerLine = Math.round((li.vatGross * mostExpensiveDiscountItem.price) * 100.0) / 100.0;
                            discountItemAmt += discountAmountPerLine;
                            
                            discountAmountPerLine = Math.round((li.vatTax1 * mostExpensiveDiscountItem.price) * 100.0) / 100.0;
                            groupItemDiscountTax += discountAmountPerLine;
                        }
                    }
                }
            }
        }
        
        // The discount item is applied once at order level. Its tax share is taken off totalTax
        // and its net share off subTotal; with the figures above, tax drops by 0.40 and subTotal
        // by 2.00.
        order.discountAmount = Math.round(discountItemAmt * 100.0) / 100.0;
        order.totalTax -= Math.round((groupItemDiscountTax * 100.0)) / 100.0;
        order.subTotal -= (order.discountAmount - (Math.round((groupItemDiscountTax * 100.0)) / 100.0));
        order.subTotal = Math.round(order.subTotal * 1000.00) / 1000.00;
        
        // The percentage discount is only added to the reported amount, because it has already
        // lowered the line prices and so subTotal.
        order.discountAmount += groupItemDiscountSubtotal;
        
        // Add the automatic gratuity to the order.
        double gratuityTax = getAutoGratuityTax(order, vatTable);
        
        // Gratuity tax is computed from the subTotal as it stands after the discount.
        order.totalTax += gratuityTax;
        
        if (uPriceCheck != -1) {
            // Calculate the upcharge item after everything about the order is finalized.
            li = (LineItem)order.lineItems.get(uPriceCheck);
            
            // The upcharge is a fraction (li.list) of net plus tax, added to subTotal but not
            // taxed. Example: 50.00 + 10.00 at 0.05 gives 3.00.
            double calculateUpChargeAmount = order.subTotal + order.totalTax;
            
            li.total = Math.round(calculateUpChargeAmount * li.list * 100.0) / 100.0;
            li.price = li.total;
            
            order.subTotal += li.total;
            order.lineItems.set(uPriceCheck, li);
        }
        
        // The grand total adds the gratuity and pre-tip amounts to subTotal and totalTax.
        order.total =  order.subTotal + order.totalTax + order.autoGratuityAmount + order.preTipAmount;
    }
    
    /**
     * Re-totals a closed order from the vatTax1 and total already stored on each non-void line,
     * without recomputing any tax. Only the percentage discount is recounted and subtracted from
     * subTotal; discount items, upcharge pricing and price adjusters are not applied.
     */
    public Order calculateClosedOrderTaxes(String xmlString) throws Exception {
        
        LineItem li;
        Order order = new Order(xmlString, true);
        
        order.totalTax = 0.0;
        order.subTotal = 0.0;
        order.taxableSubTotal = 0.0;
        
        double discountItemAmt = 0;
 
        if (order.lineItems != null) {

            for (int i = order.lineItems.size() - 1; i >= 0; i--) {
                li = (LineItem)order.lineItems.get(i);
                
                if (!li.status.equalsIgnoreCase("V")) {
                    if (!li.noDiscount) {
                        // Same percentage rule as calculateOrderTaxes, without the SRP tag or the
                        // stacking check. The lowered price is not written into li.total, so
                        // subTotal takes the discount only through order.discountAmount.
                        if (order.discountItem.isEmpty() && order.discountPercent > 0 && (li.originalPrice == li.price)) {
                            discountItemAmt += (Math.round((li.vatGross * order.discountPercent) * 100.0) / 100.0);

                            li.price = Math.round((li.price * (1.0 - order.discountPercent)) * 100.0) / 100.0;
                        }
                        else if (order.discountItem.isEmpty() && order.discountPercent > 0) {
                            discountItemAmt += Math.round((li.originalPrice * li.quantity * order.discountPercent) * 100.0) / 100.0;
                        }
                    }
                    
                    order.totalTax += li.vatTax1;
                    
                    // Only lines that carry tax count toward taxableSubTotal here, while every
                    // non-void line counts toward subTotal.
                    if (li.vatTax1 != 0) {
                        order.taxableSubTotal += li.total;
                    }
                    
                    order.subTotal += li.total;
                }
            }
        }
        
        order.discountAmount = Math.round(discountItemAmt * 100.0) / 100.0;
        order.subTotal -= order.discountAmount;
        order.subTotal = Math.round(order.subTotal * 1000.00) / 1000.00;
        
        // Add the automatic gratuity to the order.
        double gratuityTax = getAutoGratuityTax(order, this.core.getVatTable());
        
        order.totalTax += gratuityTax;
        
        order.total = order.subTotal + order.totalTax + order.autoGratuityAmount + order.preTipAmount;

        
        return order;
    }
    
    public void output(String outputText) {
        core.input(outputText);
    }
    
    /**
     * Converts an item's net prices to VAT-included ones in place, using rate only and rounding to
     * thousandths. Example: 10.00 at rate 20 becomes 12.000. A blank code or a code with no record
     * leaves the prices unchanged.
     */
    public void calculatePriceWithTax(Item updateItem) {
        int wantedIndex;
        
        POSDataContainer vatData = this.core.getVatRecords();
        ValueAddedTax wantedVatCode;
        
        if (updateItem.vatCode != null && !updateItem.vatCode.trim().isEmpty()) {
            // Probe record matched against the core's VAT records by code, the same way items are
            // found by code.
            wantedVatCode = new ValueAddedTax(0, updateItem.vatCode, "", 0, 0, false);
            wantedIndex = vatData.indexOf(wantedVatCode);

            if (wantedIndex >= 0) {
                wantedVatCode = (ValueAddedTax) vatData.get(wantedIndex);

                double vatRateFactor = ((wantedVatCode.rate / 100.0) + 1.0);
                updateItem.price = ((double)Math.round((updateItem.price * vatRateFactor) * 1000.0) / 1000.0);
                updateItem.price1 = ((double)Math.round((updateItem.price1 * vatRateFactor) * 1000.0) / 1000.0);
                updateItem.price2 = ((double)Math.round((updateItem.price2 * vatRateFactor) * 1000.0) / 1000.0);
                updateItem.price3 = ((double)Math.round((updateItem.price3 * vatRateFactor) * 1000.0) / 1000.0);
                updateItem.price4 = ((double)Math.round((updateItem.price4 * vatRateFactor) * 1000.0) / 1000.0);
                updateItem.price5 = ((double)Math.round((updateItem.price5 * vatRateFactor) * 1000.0) / 1000.0);
            }
        }
    }    

    /**
     * Sets each Item or ItemFiltered entry's six prices to the VAT-included prices of the catalog
     * item with the same code. It works on a new Item built from the catalog entry, not on the
     * catalog entry itself. Entries with no catalog match, and entries of other types, are
     * skipped.
     */
    public void calculatePriceWithTax(POSDataContainer items) {
        
        int wantedIndex;
        POSDataContainer catalogItems;
        Item updateItem;
        ItemFiltered updateFiltered;
        Item wantedItem;
        
        if (items != null && !items.isEmpty()) {
            int elements = items.size();
            
            for (int i = 0; i < elements; i++) {
                Object element = items.get(i);

                if (element instanceof Item) {
                    updateItem = (Item)element;

                    wantedItem = new Item();
                    wantedItem.code = updateItem.code;
                    
                    catalogItems = core.getItemList();
        
                    wantedIndex = catalogItems.indexOf(wantedItem);

                    if (wantedIndex < 0) {
                        continue;
                    }

                    wantedItem = (Item) catalogItems.get(wantedIndex);

                    // The result comes from the catalog's stored prices, so any price already on
                    // the entry is replaced rather than taxed again.
                    Item tempItem = new Item(wantedItem);
                    this.calculatePriceWithTax(tempItem);
                    
                    updateItem.price = tempItem.price;
                    updateItem.price1 = tempItem.price1;
                    updateItem.price2 = tempItem.price2;
                    updateItem.price3 = tempItem.price3;
                    updateItem.price4 = tempItem.price4;
                    updateItem.price5 = tempItem.price5;
                }
                else if (element instanceof ItemFiltered) {
                    updateFiltered = (ItemFiltered)element;
                    
                    wantedItem = new Item();
                    wantedItem.code = updateFiltered.itemId;
                    
                    catalogItems = core.getItemList();
        
                    wantedIndex = catalogItems.indexOf(wantedItem);

                    if (wantedIndex < 0) {
                        continue;
                    }

                    wantedItem = (Item) catalogItems.get(wantedIndex);
                    
                    Item tempItem = new Item(wantedItem);
                    this.calculatePriceWithTax(tempItem);
                    
                    updateFiltered.price = tempItem.price;
                    updateFiltered.price1 = tempItem.price1;
                    updateFiltered.price2 = tempItem.price2;
                    updateFiltered.price3 = tempItem.price3;
                    updateFiltered.price4 = tempItem.price4;
                    updateFiltered.price5 = tempItem.price5;
                }
            }
        }
    }

    /**
     * Returns the VAT-included price for a tax code, rounded to thousandths, or 0 when the code is
     * not found or no records exist. The code match ignores case. Example: 10.00 at rate 20 and
     * rate2 5 gives 12.500.
     */
    public double getPriceWithTaxIncluded(double price, String taxCode) {
        Vector valueAddedTaxRecords = this.core.getVatRecords();
        ValueAddedTax valueAddedTax;

        double vatRateFactor;
        
        if (valueAddedTaxRecords != null) {
            for (int i = 0, j = valueAddedTaxRecords.size(); i < j; i++) {
                valueAddedTax = (ValueAddedTax) valueAddedTaxRecords.get(i);
                
                if (valueAddedTax.code.equalsIgnoreCase(taxCode)) {
                    vatRateFactor = ((valueAddedTax.rate / 100.0) + 1.0) + (valueAddedTax.rate2 / 100);
                    return ((double)Math.round((price * vatRateFactor) * 1000.0) / 1000.0);
                }
            }
        }
        
        return 0;
    }

    /**
     * Fills list prices for a customer, then overlays the given price level's prices for the given
     * time, in that order.
     */
    public void getPriceLevelPrices(POSDataContainer items, long time, Customer customer, int priceLevel) {

        CustomerPriceCalculatorVatIncluded customerPriceCalculator = new CustomerPriceCalculatorVatIncluded();
        customerPriceCalculator.setServerCore(core);
        customerPriceCalculator.calculateCustomerPrices(items, customer);
        
        PriceLevelCalculatorVatIncluded priceLevelCalc = new PriceLevelCalculatorVatIncluded(this.core);
        priceLevelCalc.updatePriceLevelPrices(this, items, time, priceLevel);
    }
    
    /**
     * Strips VAT at rate plus rate2 from an inclusive price. Example: 12.60 at 20 and 5 gives
     * 10.08. An empty code returns the price unchanged, while a code not found returns 0 rather
     * than the price.
     */
    public double getPriceBeforeTax(double price, String taxCode) {
        if (taxCode.isEmpty()) {
            return price;
        }
        
        Vector valueAddedTaxRecords;
        ValueAddedTax valueAddedTax;
        double vatRate;
        
        valueAddedTaxRecords = core.getVatRecords();

        if (valueAddedTaxRecords != null) {
            for (int i = 0, j = valueAddedTaxRecords.size(); i < j; i++) {
                valueAddedTax = (ValueAddedTax) valueAddedTaxRecords.get(i);

                if (valueAddedTax.code.equalsIgnoreCase(taxCode)) {
                    vatRate = 1 + (valueAddedTax.rate / 100.0) + (valueAddedTax.rate2 / 100);

                    return (price / vatRate);
                }
            }
        }
        
        return 0;
    }
        
    /**
     * Sets a single item's price to its price level price at the given time.
     */
    public void getItemPriceLevelPrice(Item updateItem, long time) {
        PriceLevelCalculatorVatIncluded priceLevelCalc = new PriceLevelCalculatorVatIncluded(this.core);
        priceLevelCalc.setItemPriceLevelPrice(updateItem, time);
    }
        
    /**
     * Checks the item against the flex group rules in effect at the given time.
     */
    public void checkFlexGroupItemInEffect(Item updateItem, long time) {
        FlexGroupPriceAdjuster flexGroupItemPriceAdjuster = new FlexGroupPriceAdjuster(this.core);
        flexGroupItemPriceAdjuster.checkFlexGroupItem(updateItem, time);
    }
    
    /**
     * Sums vatGross over every line whose masterItem equals the bundle's id; null entries are
     * skipped.
     */
    private double getBundlePrice(Vector lineItems, int bundleId) {
        double bundlePrice = 0;
        int elements = lineItems.size();
        LineItem li;
        
        for (int i = 0; i < elements; i++) {
            li = (LineItem)lineItems.get(i);
            
            if (li != null && li.masterItem == bundleId) {
                bundlePrice += li.vatGross;
            }
        }
        
        return bundlePrice;
    }

    /**
     * 
     * @param order  The order to get the automatic gratuity tax for.
     * @param vatTable  The table of tax rates.
     * @return  The gratuity tax for the specified order.
     */
    public double getAutoGratuityTax(Order order, Hashtable vatTable) {
        // The gratuity fraction is the gratuity item's price with its VAT rate added, and the
        // gratuity is that fraction of subTotal. The tax returned is the gratuity amount times the
        // rate, in cents.
        double gratuityTax = 0;
        // Cleared first so that a repeated call, or an order no longer qualifying, does not keep
        // an old gratuity.
        order.autoGratuityAmount = 0.0f;
        Item gratItem;
        
        int autoGratuitySize = core.getAutoGratuitySize();
        
        // An autoGratuitySize of -1 applies the gratuity to every order. A positive size needs at
        // least that many guests, and 0 or other negatives never apply it. A zero subTotal also
        // skips it.
        if (order.autoGratuity && (order.subTotal > 0.0001 || order.subTotal < -0.0001) && (autoGratuitySize == -1 || (autoGratuitySize > 0 && order.guestCount >= autoGratuitySize))) {
            // Get the gratuity item.
            gratItem = core.getGratuityItem();
            
            if (gratItem != null && gratItem.vatCode != null && !gratItem.vatCode.trim().isEmpty()) {
                // The gratuity item must carry a VAT code that exists in the table passed in;
                // otherwise both the gratuity and its tax stay zero.
                ValueAddedTax vatRecord = (ValueAddedTax)vatTable.get(gratItem.vatCode);

                if (vatRecord != null) {
                    // Get the gratuity percent factor.
                    double gratuityPercent = ((vatRecord.rate / 100.0f) + 1.0f);
                    // Find the gratuity value based on the item price.
                    double gratuityPrice = (double)Math.round((gratItem.price * gratuityPercent) * 1000.0f) / 1000.0f;
                    // The order subtotal multiplied by the gratuity value based on the rate.
                    order.autoGratuityAmount = (double)Math.round(order.subTotal * gratuityPrice * 100.0f) / 100.0f;

                    // Example: gratuity item price 0.15 at rate 0 on subTotal 80.00 gives 12.00.
                    // When the item is taxable at rate 20, 12.00 x 20 / 1000 = 0.24, and rescaling
                    // by 1000/100 gives tax 2.40. The tax uses the absolute amount, so it stays
                    // positive even for a negative subTotal.
                    if (gratItem.taxable) {
                        // the total tax is equal to the gratuity total times the tax percent.
                        double totalTax = (Math.abs(order.autoGratuityAmount) * vatRecord.rate / 1000.0f);
                        gratuityTax += (double)Math.round(totalTax * 1000.0f) / 100.0f;
                    }
                }
            }
        }
        
        return gratuityTax;
    }

    public String getCarryOutTaxCode() {
        // Get the carry out tax code, or an empty string when none is set.
        String carryoutTaxCode = "";
        
        if (this.carryOutTaxCode != null) {
            carryoutTaxCode = this.carryOutTaxCode;
        }
        
        return carryoutTaxCode;
    }
    
    /**
     * Reports this handler as the tax calculator type defined by the interface.
     */
    public int getType() {
        return TAX_CALCULATOR;
    }
    
    /**
     * Signals to callers that the prices this handler works with already include VAT.
     */
    public boolean isVatIncluded() {
        return true;
    }
}
