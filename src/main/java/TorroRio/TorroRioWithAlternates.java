/*
 * Computes an order's prices, discounts, SNAP (food stamp) adjustments, gratuity and per-authority
 * taxes, after registering itself with the core as its tax handler. calculateTaxes parses the
 * order XML, resets prices, runs a fixed chain of price adjusters, then walks the lines to build
 * the subtotal, discount and taxable amounts per item type. updateTaxableSubTotals sends each
 * amount either to a regular tax authority total or to a matching alternate tax.
 * calculateOrderTaxes then turns those totals into rounded tax lines and the order total. The
 * taxAuthorities and alternateTaxes fields are loaded inside calculateTaxes and read by
 * updateTaxableSubTotals, so that lookup must come first.
 */
package TorroRio;

import MilaRa.ZenveRelTaxBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;

import POSBase.POSData;

import QuasaLix.AlternateTax;
import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.Tax;
import QuasaLix.TaxAuthority;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Treats prices as tax-exclusive, so the tax-inclusive conversion methods further down return
 * their input or do nothing.
 */
public class TorroRioWithAlternates implements ZenveRelTaxBase, ServerObject {
    /**
     * Set only by initialize; every method that calls core needs initialize to have run first.
     */
    ServerCore core = null;

    POSData posLocalData = null;

    /**
     * Authorities for the current order's tax code, reloaded on each calculateTaxes call that has
     * line items.
     */
    POSDataContainer taxAuthorities = null;
    /**
     * Master list of alternate taxes from the core; the local list of the same name in
     * calculateTaxes holds the per-order totals built from it.
     */
    POSDataContainer alternateTaxes = null;

    /**
     * The same flag also makes delivery orders nontaxable.
     */
    boolean carryOutNotTaxed = false;	// Whether or not carry out orders are taxed

    /**
     * When true, the order-level percent discount also reaches lines already on sale or whose
     * price differs from the original price.
     */
    boolean allowStackingDiscounts = false; // whether or not to apply a discount to a usual sale price

    @Override
    public void initialize(ServerCore core, @SuppressWarnings("rawtypes") Hashtable settings) {
        this.core = core;
        // Registration happens before the settings are read, so the handler is installed even if a
        // setting is missing.
        core.setTaxHandler(this);

        core.input("\nTorroRioWithAlternates started...\n");

        // Only the text "TRUE", in any case, turns this on; a missing key leaves the default of
        // false.
        String cno = (String) settings.get("CarryOutNontaxable");
        if (cno != null)
            carryOutNotTaxed = cno.equalsIgnoreCase("TRUE");
        String value = (String) settings.get("AllowStackingDiscounts");
        if (value != null) {
            try {
                // parseBoolean gives true only for "true" in any case; any other text gives false.
                allowStackingDiscounts = Boolean.parseBoolean(value);
            } catch (Exception e) {
                allowStackingDiscounts = false;
            }
        }
    }

    @Override
    public void addDiscountItems(Order order, Item item) {

        if (order == null || order.lineItems == null) return;

        String user = order.user;

        if (order.customer != null) {
            if (order.customer.discountItemId != null)
                order.customer.discountItemId.compareTo(item.code);
        }

        int noLines = order.lineItems.size(), index;
        LineItem lineItem1;
        double taxDsc = 0; double nonTaxDsc = 0;

        for (index = 0; index < noLines; index++) {
            lineItem1 = (LineItem) order.lineItems.get(index);
            // Bundle masters are skipped because their price is rebuilt from their component
            // lines, which are discounted on their own.
            if (lineItem1.noDiscount || lineItem1.isBundle)
                continue;

            if (lineItem1.taxable)
                taxDsc += Math.round(lineItem1.total * item.price * 100) / 100.0 * -1.0;
            else
                nonTaxDsc += Math.round(lineItem1.total * item.price * 100) / 100.0 * -1.0;
        }

        LineItem discountItemLine;
        // The 0.0001 band treats floating-point residue as zero, so no empty discount line is
        // added.
        if (taxDsc > 0.0001 || taxDsc < -0.0001) {
            discountItemLine = new LineItem();

            discountItemLine.doNotPrint = true;
            discountItemLine.total = taxDsc;
            discountItemLine.glSalesAccount = item.salesAccount;
            // Post-increment gives the new line the current number and moves the order's counter
            // on for the next line.
            discountItemLine.id = order.nextLineNumber++;
            discountItemLine.itemDescription = item.description;
            discountItemLine.itemId = item.code;
            discountItemLine.itemType = item.type;
            discountItemLine.noDiscount = true;	//	The discount line itself is never discounted
            discountItemLine.price = discountItemLine.total;
            discountItemLine.quantity = 1.0;
            discountItemLine.userId = order.user;
            discountItemLine.changedPrice = order.user;
            // This line carries the discount on taxable goods, so it must stay taxable to lower
            // the taxable base.
            discountItemLine.taxable = true;
            discountItemLine.tax = new Tax();
            discountItemLine.tax.taxable = true;

            order.lineItems.add(discountItemLine);
        }

        if (nonTaxDsc > 0.0001 || nonTaxDsc < -0.0001) {
            discountItemLine = new LineItem();

            discountItemLine.doNotPrint = true;
            discountItemLine.total = nonTaxDsc;
            discountItemLine.glSalesAccount = item.salesAccount;
            discountItemLine.id = order.nextLineNumber++;
            discountItemLine.itemDescription = item.description;
            discountItemLine.itemId = item.code;
            discountItemLine.itemType = item.type;
            discountItemLine.noDiscount = true;	//	The discount line itself is never discounted
            discountItemLine.price = discountItemLine.total;
            discountItemLine.quantity = 1.0;
            discountItemLine.userId = order.user;
            discountItemLine.changedPrice = order.user;
            // This line carries the discount on nontaxable goods and is kept out of tax.
            discountItemLine.taxable = false;
            discountItemLine.tax = new Tax();
            discountItemLine.tax.taxable = false;

            order.lineItems.add(discountItemLine);
        }

    }

    @Override
    public Order calculateTaxes(String orderXml) throws Exception {
        // Uses the current time for time-dependent prices such as sales and price levels.
        return this.calculateTaxes(orderXml, new Date().getTime());
    }

    @Override
    @SuppressWarnings("unchecked")
    public Order calculateTaxes(String orderXml, long currentTime) throws Exception {
        SalePriceAdjuster priceAdjuster = new SalePriceAdjuster();
        Order order = null;

        order = new Order(orderXml, true);

        Item discItem = null;
        Item customerDiscItem = null;

        // order.discountItem must be non-null here; an empty code means the order has no discount
        // item.
        if(!order.discountItem.isEmpty())
        {
            discItem = core.findItemByCode(order.discountItem);
        }

        ArrayList taxTotals = new ArrayList();	//	Subtotal of taxable items
        ArrayList alternateTaxes = new ArrayList();

        //	SNAP taxable amounts by item type
        Hashtable ssTotalByType = new Hashtable();

        // The loyalty balance is refreshed before the redeemable amount is set on the order.
        if(order.customer != null) {
            //update customer balance in case the call to the lookup service is required
            core.getLoyaltyPlanBalances(order.customer);
            core.setLoyaltyRedeemable(order);

            // customer.discountItemId must be non-null when a customer is present.
            if (!order.customer.discountItemId.isEmpty())
                customerDiscItem = core.findItemByCode(order.customer.discountItemId);
        }

        Item activeDiscItem;

        double subTotal = 0.0;
        double taxableSubTotal = 0.0;
        double discAmount = 0.0;
        int autoGratuityItem = -1; // index of the auto gratuity (UPCHARGE) line
        LineItem lineItem;

        // When both discount items exist, the larger fraction wins: an order item at 0.10 and a
        // customer item at 0.15 give 0.15.
        if(discItem != null && customerDiscItem == null)
            activeDiscItem = discItem;
        else if(discItem == null && customerDiscItem != null)
            activeDiscItem = customerDiscItem;
        else if(discItem != null && customerDiscItem != null)
            activeDiscItem = discItem.price > customerDiscItem.price ? discItem : customerDiscItem; //apply the item with the higher price,
        else                                                                                          // which results in a higher discount
            activeDiscItem = null;

        // With no line items, subtotals stay zero, but gratuity and tax calculation below still
        // run.
        if(order.lineItems != null) {
            POSDataContainer items = core.getItemList();

            // Both fields are loaded here so later updateTaxableSubTotals calls use this order's
            // tax code.
            this.alternateTaxes = core.getAlternateTaxesList();

            this.taxAuthorities = core.getTaxCodeTaxAuthorities(order.taxCode);

            int noItems = order.lineItems.size();
            int noOfLines;

            for(int index = 0; index < noItems; index++) {
                lineItem = (LineItem) order.lineItems.get(index);

                // On an unreceipted order, a line that is not voided, not comped, has no manual
                // price change (or only the SRP tag this class writes) and has a nonzero original
                // price goes back to its original price, so each recalculation starts from the
                // base price.
                if (order.receiptNumber < 1
                        && !lineItem.status.equalsIgnoreCase("V")
                        && (lineItem.changedPrice.trim().isEmpty() || lineItem.changedPrice.trim().contains("SRP"))
                        && lineItem.compReason.isEmpty()
                        && (lineItem.originalPrice < 0.0 || lineItem.originalPrice > 0.0)) {
                    lineItem.price = lineItem.originalPrice;
                    // Clearing the SRP tag lets the percent discount below be applied again from
                    // the restored price.
                    if(lineItem.changedPrice.trim().contains("SRP"))
                        lineItem.changedPrice = "";
                }

                // Remembers the position of a live UPCHARGE line (the last one if there are
                // several); its total is set from the subtotal near the end.
                if(lineItem.itemType.contains("UPCHARGE") && !lineItem.status.contains("V")) {
                    autoGratuityItem = index;
                } else {
                    // Building BigDecimals from strings avoids binary rounding: 3 × 1.15 gives
                    // exactly 3.45 before HALF_UP scaling to cents.
                    BigDecimal bd = new BigDecimal(String.valueOf(lineItem.quantity));
                    lineItem.total = (new BigDecimal(String.valueOf(lineItem.price)).multiply(bd)).setScale(2, RoundingMode.HALF_UP).doubleValue();

                }
            }

            // Customer prices run first, then price levels, sale prices, group prices, flex groups
            // and qualifying quantities, in that order.
            if(order.customer != null) {
                CustomerPriceCalculator priceCalculator = new CustomerPriceCalculator();
                priceCalculator.setServerCore(core);

                priceCalculator.calculateCustomerPrices(order);
            }

            PriceLevelCalculator priceLevelCalculator = new PriceLevelCalculator(core);
            priceLevelCalculator.updateOrderPriceLevelPrices(order);
            priceLevelCalculator.updatePriceLevelPrices(order, currentTime);

            priceAdjuster.setSalePrices(currentTime, order, core);

            GroupItemPriceAdjuster groupPriceAdjuster = new GroupItemPriceAdjuster();
            groupPriceAdjuster.updateGroupItemPrices(order.lineItems);

            FlexGroupPriceAdjuster flexGroupPriceAdjuster = new FlexGroupPriceAdjuster(core);
            flexGroupPriceAdjuster.updateFlexGroupPrices(order.lineItems);
            flexGroupPriceAdjuster.checkForComboFlexItems(order);

            QualifyingQtyTypesPriceAdjuster qualifyingQtyTypesPriceAdjuster = new QualifyingQtyTypesPriceAdjuster(core);
            qualifyingQtyTypesPriceAdjuster.updateQualifyingQtyPrices(order);

            // The line count is read again after the adjusters, which received the order and its
            // line list.
            noOfLines = order.lineItems.size();

            POSDataContainer foodStampTypes = core.getFoodStampTypes();
            // SNAP totals are cleared so each calculation counts them anew.
            order.snapNontaxable = 0.0;
            order.snapTaxable = 0.0;
            // One reusable probe; only its code is set before each items.indexOf lookup.
            Item iSearched = new Item();

            // Walks the lines from last to first.
            for(int index = noOfLines - 1; index >= 0; index--) {
                lineItem = (LineItem) order.lineItems.get(index);

                // UPCHARGE lines, voided or not, stay out of the subtotal.
                if(lineItem.itemType.contains("UPCHARGE"))
                    continue;

                if(!lineItem.isBundle) {		//	bundle price is manually calculated as a sum of its items
                    // The line holding the order's discount item is not counted as a sale.
                    if(!order.discountItem.isEmpty() && lineItem.itemId.equalsIgnoreCase(order.discountItem))
                        continue;

                    boolean carryOut = order.carryOut;
                    boolean isTaxable = true;

                    // A line's carry-out flag can only switch carry-out on for that line, never
                    // off.
                    if(lineItem.carryOut) carryOut = lineItem.carryOut;
                    Tax tax = lineItem.tax;

                    // Each check below can only clear taxability: a nontaxable line tax, carry-out
                    // or delivery with the flag set, or a tax-exempt customer.
                    if(tax != null) {
                        if(!tax.taxable)
                        isTaxable = false;
                    }

                    if(carryOut && carryOutNotTaxed)
                        isTaxable = false;

                    if(order.delivery && carryOutNotTaxed)
                        isTaxable = false;

                    if(order.customer != null) {
                        if(!order.customer.taxable)
                            isTaxable = false;
                    }

                    if(!isTaxable)
                        lineItem.taxable = false;

                    //	Discount taken off this line's total for the subtotals
                    double discountAmount = 0.0;

                    // Voided lines, no-discount lines and sale-priced lines (unless stacking is
                    // allowed) get no discount.
                    if(!lineItem.noDiscount && !lineItem.status.contains("V") && (!lineItem.isSalePrice || allowStackingDiscounts)) { // don't apply discount for voided line items...

                        // With no percent discount, a ZEROPRICED line gets its original price and
                        // total back.
                        if(order.discountPercent == 0.0 && (lineItem.changedPrice.compareToIgnoreCase("ZEROPRICED") == 0))
                        {
                    	
                    	lineItem.price = lineItem.originalPrice;
                    	lineItem.total = Math.round((lineItem.quantity * lineItem.price) * 100) / 100.0;
                        }

                        // Total 20.00 with a 0.15 discount item gives 3.00, which is subtracted
                        // from the subtotals but not from the line total; discountPercent is
                        // raised to the item's fraction.
                        if (activeDiscItem != null && activeDiscItem.price >= order.discountPercent){
                    	double lineTotalAmt = lineItem.total;
                    	discountAmount = Math.round((lineTotalAmt * activeDiscItem.price) * 100) / 100.0;
                    	order.discountPercent = activeDiscItem.price;
                    	discAmount += discountAmount;
                        }
                        else {
                    	// The unit discount is rounded HALF_DOWN: price 9.99 at 0.10 gives 1.00,
                    	// price becomes 8.99, two units total 17.98 and discAmount grows by 2.00.
                    	// The SRP tag lets the next run restore the price.
                    	if(order.discountItem.isEmpty() && order.discountPercent > 0.0 && (lineItem.originalPrice == lineItem.price || allowStackingDiscounts)) {
                    	    BigDecimal divisor = new BigDecimal(String.valueOf(lineItem.price));
                    	    BigDecimal multiplicand = new BigDecimal(String.valueOf(order.discountPercent));
                    	    double unitDiscount = (divisor.multiply(multiplicand)).setScale(2, RoundingMode.HALF_DOWN).doubleValue();

                    	    discAmount += lineItem.quantity * unitDiscount;
                    	    lineItem.price -= unitDiscount;
                    	    lineItem.total = Math.round((lineItem.quantity * lineItem.price) * 100) / 100.0;
                    	    lineItem.changedPrice = order.user + "SRP";
                    	}
                    	else if (order.discountItem.isEmpty() && order.discountPercent > 0.0) {
                    	    discAmount += Math.round(lineItem.originalPrice * lineItem.quantity * order.discountPercent * 100) / 100.0;
                    	}
                        }
                    }
                    // Marks a SNAP-eligible line so its taxable amount goes to the per-type map
                    // instead of straight to the tax totals.
                    int snapCount = 0;
                    double snapLineTotal = lineItem.total;

                    if(foodStampTypes.indexOf(lineItem.itemType) > -1) {
                        // The discount item shrinks the SNAP amount: total 10.00 at 0.20 gives
                        // 8.00.
                        if(!lineItem.noDiscount && activeDiscItem != null && activeDiscItem.price >= order.discountPercent)
                            snapLineTotal = Math.round((lineItem.total * (1 + -activeDiscItem.price)) * 100) / 100.0;

                        if(lineItem.taxable)
                            order.snapTaxable += snapLineTotal;
                        else
                            order.snapNontaxable += snapLineTotal;
                        snapCount = 1;
                    }

                    // The subtotal is net of the discount-item amount taken from this line.
                    subTotal += (lineItem.total - discountAmount);

                    if(isTaxable)
                    {
                        taxableSubTotal += (lineItem.total - discountAmount);
                        int iSearchedIndex = -1;
                        iSearched.code = lineItem.itemId;
                        // If the item is not in the core's item list, the line still counts in
                        // taxableSubTotal but in no authority total.
                        iSearchedIndex = items.indexOf(iSearched);	//	Will set the searched index

                        Item itemSearched = iSearchedIndex == -1 ? null : (Item) items.get(iSearchedIndex);

                        // continue ends only this line's work and moves on to the next line.
                        if(itemSearched == null) continue;

                        if(snapCount == 1) {
                            double taxableItemAmt = lineItem.total - discountAmount;

                            // Sums the taxable SNAP amounts per item type so the tendered SNAP can
                            // be spread across them later.
                            if(ssTotalByType.containsKey(itemSearched.type))
                                taxableItemAmt += (Double) ssTotalByType.get(itemSearched.type);

                            ssTotalByType.put(itemSearched.type, taxableItemAmt);
                        }
                        else
                        {
                    	// Non-SNAP amounts go straight to the totals with no SNAP deduction.
                    	updateTaxableSubTotals(itemSearched.type, lineItem.total - discountAmount, 0.0, taxTotals, alternateTaxes);
                        }
                    }
                } else  {	 // bundle: price is the sum of its component lines
                    // A bundle's price is the sum of its component lines' totals, and the bundle
                    // itself is not added to the subtotal.
                    lineItem.price = getBundlePrice(order.lineItems, lineItem.id);
                    lineItem.total = (lineItem.price * lineItem.quantity);
                }
            }
        }

        order.subTotal = subTotal;
        // The discount is rounded to cents once, after all lines are summed.
        order.discountAmount = Math.round(discAmount * 100) / 100.0;
        order.taxableSubTotal = taxableSubTotal;

        // SNAP tendered beyond the nontaxable SNAP items lowers the taxable subtotal: tendered 30,
        // nontaxable 10 and taxable 50 leave 30; a taxable 15 becomes 0.
        if(Math.abs(order.snapTendered) - Math.abs(order.snapNontaxable) > 0.0001) {
            if(Math.abs(order.snapTendered - order.snapNontaxable) > Math.abs(order.taxableSubTotal))
                order.taxableSubTotal = 0.0;
            else
                order.taxableSubTotal -= (order.snapTendered - order.snapNontaxable);
        }

        if(!ssTotalByType.isEmpty()) {
            // The part of the SNAP tender not used by nontaxable items, or 0, to be taken from the
            // per-type taxable amounts.
            double ssTotalRemaining = (order.snapTendered > 0.0001 && order.snapTendered - order.snapNontaxable > 0.0001 ? order.snapTendered - order.snapNontaxable : 0.0);	//	Need to allocate out this snap portion to the type

            // Hashtable gives no set key order, so which type absorbs the SNAP amount first can
            // vary.
            Enumeration keys = ssTotalByType.keys();
            while (keys.hasMoreElements()) {
                String elem = (String) keys.nextElement();
                double taxableAmt = (Double) ssTotalByType.get(elem);

                updateTaxableSubTotals(elem, taxableAmt, ssTotalRemaining, taxTotals, alternateTaxes);

                if(ssTotalRemaining > 0.0001 || ssTotalRemaining < -0.0001) // positive or negative
                    ssTotalRemaining = Math.max(0.0, ssTotalRemaining - taxableAmt);
            }
        }

        // Reset each run so a skipped gratuity reads as zero.
        order.autoGratuityAmount = 0.0;
        int autoGratuitySize = core.getAutoGratuitySize();
        if(order.autoGratuity && (order.subTotal > 0.0001 || order.subTotal < -0.0001)) {
            // A size of -1 applies gratuity to every order; a positive size needs at least that
            // many guests; 0 or any other value applies none.
            if (autoGratuitySize == -1 || (autoGratuitySize > 0 && order.guestCount >= autoGratuitySize)) {

                Item gratuityItem = core.getGratuityItem();

                if (gratuityItem != null) {
                    // The gratuity item's price is a fraction of the subtotal: 100.00 at 0.18
                    // gives 18.00.
                    order.autoGratuityAmount = Math.round((order.subTotal * gratuityItem.price) * 100) / 100.0;

                    if(gratuityItem.taxable)
                        updateTaxableSubTotals(gratuityItem.type, order.autoGratuityAmount, 0.0, taxTotals, alternateTaxes);
                }
            }
        }

        // The UPCHARGE line is priced from the subtotal times its list fraction, after auto
        // gratuity, so gratuity excludes it. It is added to subTotal but never to the taxable
        // totals.
        if(autoGratuityItem != -1) {
            lineItem = (LineItem) order.lineItems.get(autoGratuityItem);
            lineItem.total = Math.round((order.subTotal * lineItem.list) * 100) / 100.0;
            lineItem.price = lineItem.total;
            order.subTotal += lineItem.total;
            order.lineItems.set(autoGratuityItem, lineItem);
        }

        calculateOrderTaxes(order, taxTotals, alternateTaxes);
        return order;
    }

    /**
     * For each authority of the order's tax code, amt goes to the matching alternate tax for this
     * type if one exists, otherwise to that authority's total. ssRemaining is then subtracted from
     * the entry's running total, which becomes 0 when ssRemaining is larger.
     */
    private void updateTaxableSubTotals(String type, double amt, double ssRemaining, ArrayList taxTotals, ArrayList alternateTaxes) {
        // Without authorities no tax totals are built, so the order ends up with no tax.
        if(this.taxAuthorities == null)	return;

        int noOfTaxAuthorities = this.taxAuthorities.size();

        for(int index = 0; index < noOfTaxAuthorities; index++) {
            TaxAuthority taxAuthority = (TaxAuthority) this.taxAuthorities.get(index);

            if (this.alternateTaxes != null && !this.alternateTaxes.isEmpty()) {
                // A probe holding only the type and authority id, used to find the alternate tax
                // in the master list.
                AlternateTax at = new AlternateTax(type.trim(),taxAuthority.id, 0.0, 0.0, 0.0);
                int atIndex = this.alternateTaxes.indexOf(at);
                if(atIndex != -1) {
                    AlternateTax foundAt = (AlternateTax) this.alternateTaxes.get(atIndex);
                    //See if it's already there
                    int ulTotalPos = alternateTaxes.indexOf(foundAt);

                    if(ulTotalPos != -1) {
                        foundAt = (AlternateTax) alternateTaxes.get(ulTotalPos);
                        foundAt.taxableSubTotal += amt;
                    }
                    else {
                        // A new object holds the per-order total, so the master entry's values are
                        // not changed.
                        at = new AlternateTax(foundAt.itemType, foundAt.taxAuthority,
                                foundAt.taxRate, 0.0, 0.0);
                        at.taxableSubTotal = amt;
                        alternateTaxes.add(at);
                        foundAt = at;
                    }
                    if(Math.abs(ssRemaining) > Math.abs(foundAt.taxableSubTotal))
                        foundAt.taxableSubTotal = 0.0;
                    else
                        foundAt.taxableSubTotal -= ssRemaining;
                    // A matched alternate tax replaces the authority's regular tax for this type.
                    continue;
                }
            }

            // A fresh copy keeps the per-order totals apart from the authority objects the core
            // returned.
            TaxAuthority tAuth = new TaxAuthority(taxAuthority.id, taxAuthority.name, taxAuthority.rate);
            int ulTotalPos = taxTotals.indexOf(tAuth);

            if(ulTotalPos != -1)	{
                tAuth = (TaxAuthority) taxTotals.get(ulTotalPos);

                tAuth.taxableSubTotal += amt;
            }
            else {
                tAuth.taxableSubTotal += amt;

                taxTotals.add(tAuth);
            }
            // Same clamp as for alternate taxes: SNAP larger than the running total empties it.
            if(Math.abs(ssRemaining) > Math.abs(tAuth.taxableSubTotal))
                tAuth.taxableSubTotal = 0.0;
            else
                tAuth.taxableSubTotal -= ssRemaining;
        }
    }

    /**
     * Rates are read as percent: 50.00 at 8.25 gives round(412.5) = 413, so 4.13. Tax is computed
     * on the absolute amount and the sign put back for negative subtotals.
     */
    public void calculateOrderTaxes(Order order, ArrayList taxTotals, ArrayList alternateTaxes) throws Exception {
        order.totalTax = 0.0;
        // The authority list is rebuilt on each call so earlier results are not carried over.
        order.taxAuthorities = new Vector();

        int tSize;
        if (taxTotals != null && !taxTotals.isEmpty()) {
            tSize = taxTotals.size();
            for(int index = 0; index < tSize; index++) {
                TaxAuthority taxTotal = (TaxAuthority) taxTotals.get(index);

                TaxAuthority xmlDBAuthority = new TaxAuthority(taxTotal.id, taxTotal.name, taxTotal.rate);

                xmlDBAuthority.tax = (Math.round((Math.abs(taxTotal.taxableSubTotal) * taxTotal.rate / 1000) * 1000) / 100.0);
                if(taxTotal.taxableSubTotal < -0.0001)
                    xmlDBAuthority.tax *= -1.0;
                order.totalTax += xmlDBAuthority.tax;

                order.taxAuthorities.add(xmlDBAuthority);
            }
        }
        if (alternateTaxes != null && !alternateTaxes.isEmpty()) {

            tSize = alternateTaxes.size();
            for (int index = 0; index < tSize; index++) {
                AlternateTax altTax = (AlternateTax) alternateTaxes.get(index);
                // Alternate taxes with a zero subtotal, such as ones fully covered by SNAP, add no
                // tax line.
                if (altTax.taxableSubTotal != 0.0) {
                    // The alternate tax is added to an existing authority line when indexOf finds
                    // one, otherwise added as its own line with an empty name.
                    TaxAuthority authority = new TaxAuthority(altTax.taxAuthority, "", altTax.taxRate);
                    altTax.tax = (Math.round((Math.abs(altTax.taxableSubTotal) * altTax.taxRate / 1000) * 1000) / 100.0);
                    if(altTax.taxableSubTotal < -0.0001)
                        altTax.tax *= -1.0;

                    authority.tax = altTax.tax;
                    order.totalTax += altTax.tax;

                    int taxPos = order.taxAuthorities.indexOf(authority);
                    if (taxPos != -1) {
                        TaxAuthority tAuth = (TaxAuthority) order.taxAuthorities.get(taxPos);
                        tAuth.tax += altTax.tax;
                    } else
                        order.taxAuthorities.add(authority);// add alternate tax as a new line in the tax authorities
                }
            }

        }

        // The order total adds subtotal, tax, auto gratuity and the pre-tip amount.
        order.total = order.subTotal + order.totalTax + order.autoGratuityAmount + order.preTipAmount;
    }

    @Override
    public void calculateOrderTaxes(Order order) throws Exception {
        Order testOrder = null;

        testOrder = calculateTaxes(order.toXml(), new Date().getTime());

        order.subTotal = testOrder.subTotal;
        order.totalTax = testOrder.totalTax;
        order.autoGratuityAmount = testOrder.autoGratuityAmount;
        // uses the computed subtotal and includes the pre-tip amount
        order.total = testOrder.subTotal + testOrder.totalTax + testOrder.autoGratuityAmount + order.preTipAmount;

        // Keeps the order's existing authorities if the calculation produced none.
        if(testOrder.taxAuthorities != null)
            order.taxAuthorities = testOrder.taxAuthorities;
    }

    @Override
    public Order calculateClosedOrderTaxes(String xmlOrder) throws Exception {

        Order order = null;
        order = new Order(xmlOrder, true);
        calculateOrderTaxes(order);
        double discountAmt=0.0;
        if(order.lineItems!=null)
        {
            for(int index = order.lineItems.size()-1; index >= 0; index--)
            {

                LineItem lineItem = (LineItem) order.lineItems.get(index);
                if(!(lineItem.status.equalsIgnoreCase("V")) && !lineItem.noDiscount)
                {
                    if(order.discountItem.isEmpty() && order.discountPercent > 0.0 && lineItem.originalPrice == lineItem.price)
                    {
                        discountAmt += Math.round(lineItem.vatGross * order.discountPercent *100)/100.0;
                        lineItem.price = Math.round(lineItem.price * (1-order.discountPercent) * 100) / 100.0;
                    }
                    else if (order.discountItem.isEmpty() && order.discountPercent > 0.0) {
                        discountAmt += Math.round(lineItem.originalPrice * lineItem.quantity * order.discountPercent * 100) / 100.0;
                    }
                }
            }
        }
        order.discountAmount = Math.round(discountAmt * 100) / 100.0;
        // The subtotal is rounded to three decimals here, not to cents.
        order.subTotal = Math.round(order.subTotal*1000) / 1000.0;
        // uses the computed subtotal and includes the pre-tip amount
        order.total = order.subTotal + order.totalTax + order.autoGratuityAmount + order.preTipAmount;
        return order;
    }

    @Override
    public void output(String text) {
        // Output text is handed to the core's input method.
        this.core.input(text);
    }

    @Override
    public void getPriceLevelPrices(POSDataContainer items, long time, Customer customer, int priceLevel) {
        CustomerPriceCalculator priceCalculator = new CustomerPriceCalculator();
        priceCalculator.setServerCore(core);

        priceCalculator.calculateCustomerPrices(items, customer);

        PriceLevelCalculator priceLevelCalculator = new PriceLevelCalculator(core);
        priceLevelCalculator.updatePriceLevelPrices(items, time, priceLevel);
    }

    @Override
    public void getItemPriceLevelPrice(Item item, long timeStamp) {
        PriceLevelCalculator priceLevelCalculator = new PriceLevelCalculator(core);
        priceLevelCalculator.setItemPriceLevelPrice(item, timeStamp);
    }

    @Override
    public void checkFlexGroupItemInEffect(Item item, long timeStamp) {
        FlexGroupPriceAdjuster flexGroupPriceAdjuster = new FlexGroupPriceAdjuster(core);
        flexGroupPriceAdjuster.checkFlexGroupItem(item, timeStamp);
    }

    /**
     * Scans the whole list because component lines can sit anywhere; returns 0 when the master has
     * no components.
     */
    private double getBundlePrice(Vector lineItems, int masterLineId) {
        int noItems = lineItems.size();
        double total = 0.0;

        for(int index = 0; index < noItems; index++) {
            LineItem lineItem = (LineItem) lineItems.get(index);

            if(lineItem == null || lineItem.masterItem != masterLineId)
                continue;		//	Not necessarily sequential, could be any where!

            total += lineItem.total;
        }

        return total;
    }
    /**
     * Reports this object to the core as a tax calculator.
     */
    public int getType() {
        return TAX_CALCULATOR;
    }

    /**
     * False because prices here never include tax.
     */
    @Override
    public boolean isVatIncluded() {
        return false;
    }

    // Prices are not tax-inclusive here, so nothing to do.
    @Override
    public void calculatePriceWithTax(Item item) {

    }

    // Prices are not tax-inclusive here, so nothing to do.
    @Override
    public void calculatePriceWithTax(POSDataContainer items) {

    }

    // Auto gratuity tax is not calculated separately here.
    @Override
    @SuppressWarnings("rawtypes")
    public double getAutoGratuityTax(Order order, Hashtable taxTable) {
        return 0;
    }

    // price before tax
    @Override
    public double getPriceBeforeTax(double price, String taxCode) {
        return price;
    }

    // price with tax included.
    @Override
    public double getPriceWithTaxIncluded(double price, String taxCode) {
        return price;
    }

    @Override
    public String getCarryOutTaxCode() {
        // An empty code: carry-out handling here uses the carryOutNotTaxed flag instead of a
        // separate tax code.
        return "";
    }
}
