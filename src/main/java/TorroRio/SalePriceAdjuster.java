/*
 * Reprices the line items of an Order according to the timed sale prices attached to their items.
 * It writes the chosen unit price, a rounded total, the isSalePrice flag and the marker SYSDISC
 * back onto each line. setSalePrices is the entry point: it groups lines by item code, item type
 * and category, then runs three passes in that order, item-level sales first, then type-level,
 * then category-level. Each sale price can trigger up to four kinds of pricing: percent off, N for
 * a fixed price, a price once a quantity level is reached, and a discounted next unit after an
 * initial quantity. The item pass flags the lines it claims in hasByItemDiscount, and the type and
 * category pricing methods skip flagged lines.
 */
package TorroRio;

import MilaRa.ServerCore;

import QuasaLix.Item;
import QuasaLix.ItemGroup;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.SalePrice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The fields hold the state of one setSalePrices call and are overwritten by the next call, so
 * every pricing method reads whatever the latest call stored.
 */
public class SalePriceAdjuster
{
    /**
     * One flag per line position of the order, a line added by a split included. Lines an
     * item-level method has taken are flagged, and the type and category methods skip flagged
     * lines, so an item-specific sale keeps those lines.
     */
    boolean[] hasByItemDiscount = null;
    /**
     * The last quantity-level SalePrice applied within the current group. A later level that the
     * quantity does not reach reuses this price instead of restoring the base price. setSalePrices
     * sets it to null before each item, type and category summary, so a level never carries from
     * one group into another.
     */
    SalePrice lastUsedQuantityPricing = null;
    long localTime = 0;
    /**
     * Item lookup used by setSalePrices and by the percent methods to find each line's Item by
     * code. It is set at the start of every setSalePrices call, so the pricing methods only work
     * when called from there.
     */
    ServerCore core = null;
    /**
     * With a null order or a null line list, count stays 0, so no summaries are built and all
     * three passes find nothing. A line whose Item cannot be found, or has no sale prices, adds
     * nothing to any summary. The pricing methods still scan every line of the order, so such a
     * line can still be repriced by a type or category sale gathered from another item.
     */
    public void setSalePrices(long time, Order o, ServerCore serverCore)
    {
        core = serverCore;
        localTime = time;

        // Three groupings are built in one scan: by item code (ItemSummary), by item type and by
        // category (both TypeSummary). Each summary adds up quantity across lines, and the type
        // and category summaries also gather the distinct sale prices of every matched item of
        // that type or category.
        Hashtable itemsDictionary = new Hashtable();
        Hashtable itemTypesDictionary = new Hashtable();
        Hashtable categoriesDictionary = new Hashtable();
        int count = 0;
        if (o != null && o.lineItems != null)
        {
            // Sizing the flag array here, before any pass, makes every position start false and
            // lines up each flag with the same position in o.lineItems.
            count = o.lineItems.size();
            hasByItemDiscount = new boolean[count];
        }

        for (int i = 0; i < count; i++)
        {
            LineItem l = (LineItem)o.lineItems.get(i);
            // Cleared on every line before any pass, so only lines repriced during this call end
            // up flagged; price and total are not reset here.
            l.isSalePrice = false; //clear the sale price flag
            Item item = core.findItemByCode(l.itemId);
            if (item != null && item.salePrices != null)
            {
                // Lines with the same item code share one summary. For example, two lines of code
                // A with quantities 2 and 3 give one ItemSummary of quantity 5.
                ItemSummary itemSum = (ItemSummary)itemsDictionary.get(l.itemId);
                if (itemSum == null)
                    itemSum = new ItemSummary();
                itemSum.itemId = l.itemId;
                itemSum.quantity += l.quantity;
                itemsDictionary.put(itemSum.itemId, itemSum);

                //Make a dictionary of all itemTypes and their quantity on the order
                Collections.sort(item.salePrices, new SalePriceQuantityLevelComparator());
                // The Item's sale price list is sorted just before this, so the type and category
                // summaries receive prices in ascending quantityLevel order, in the order their
                // first item was met.
                TypeSummary itemTypeSum = (TypeSummary)itemTypesDictionary.get(l.itemType);
                if (itemTypeSum == null)
                    itemTypeSum = new TypeSummary();
                itemTypeSum.itemType = l.itemType;
                itemTypeSum.quantity += l.quantity;
                int saleCount = item.salePrices.size();
                for (int s = 0; s < saleCount; s++)
                {
                    SalePrice salePrice = (SalePrice)item.salePrices.get(s);
                    // Type summaries take only prices with groupIsCategory false, and category
                    // summaries only those with it true. indexOf keeps a single copy of a price
                    // shared by several items of the same type.
                    if (salePrice.groupIsCategory == false && itemTypeSum.salePrices.indexOf(salePrice) < 0)
                        itemTypeSum.salePrices.add(salePrice);
                }
                itemTypesDictionary.put(itemTypeSum.itemType, itemTypeSum);

                //Make a dictionary of all categories and their quantity on the order
                TypeSummary categorySum = (TypeSummary)categoriesDictionary.get(l.itemCategory);
                if (categorySum == null)
                    categorySum = new TypeSummary();
                categorySum.itemCategory = l.itemCategory;
                categorySum.quantity += l.quantity;
                for (int s = 0; s < saleCount; s++)
                {
                    SalePrice salePrice = (SalePrice)item.salePrices.get(s);
                    if (salePrice.groupIsCategory == true && categorySum.salePrices.indexOf(salePrice) < 0)
                        categorySum.salePrices.add(salePrice);
                }
                // A category summary is stored only when it gathered at least one category price,
                // while a type summary is stored even with none; the type pass then loops over
                // zero prices for it.
                if (categorySum.salePrices != null && categorySum.salePrices.size() > 0)
                    categoriesDictionary.put(categorySum.itemCategory, categorySum);
            }
        }

        /***
         1) Find item level sale prices and quantity Items Discounts
         *****/
        Vector allItems = new Vector(itemsDictionary.values());
        // Pass 1 goes over each distinct item code. A sale price on the item is applied only when
        // its item field names this exact code, ignoring case. Prices with a null start or end are
        // passed over.
        int itemCount = allItems.size();
        for (int i = 0; i < itemCount; i++)
        {
            // Reset for each item so that a level price reached for one item is never reused for
            // another item's lines.
            lastUsedQuantityPricing = null;
            ItemSummary qty = (ItemSummary)allItems.get(i);
            Item item = core.findItemByCode(qty.itemId);
            if (item != null && item.salePrices != null)
            {
                int priceCount = item.salePrices.size();
                // Ascending quantityLevel order matters for discountLevelPriceByItem. A lower
                // level is applied and remembered first, and a higher level the quantity misses
                // then keeps that lower price. For example, levels 5 at 0.90 and 10 at 0.80 with 7
                // units both leave 0.90.
                Collections.sort(item.salePrices, new SalePriceQuantityLevelComparator());
                for (int p = 0; p < priceCount; p++)
                {
                    SalePrice price = (SalePrice)item.salePrices.get(p);

                    if (price != null)
                    {
                        // Only prices tied to this item's own code count here. Group prices on the
                        // item reach the type and category passes through the summaries instead.
                        if (price.item != null && !price.item.isEmpty() && price.item.equalsIgnoreCase(item.code))
                        {
                            if (price.start == null || price.end == null)
                                continue;

                            // The four checks are independent, so one SalePrice with several
                            // non-zero fields is applied by several methods in this order, each
                            // starting from the prices the earlier ones left. The 0.0001 margin
                            // treats tiny values as zero; only the percent discount may also be
                            // negative.
                            if (price.discount > 0.0001 || price.discount < -0.0001)
                                discountPercentByItem(o, item, price);
                            if (price.quantity > 0.0001 && price.forPrice > 0.0001)
                                discountForPriceByItem(o, item, price);
                            if (price.quantityLevel > 0.0001 && price.quantityPrice > 0.0001)
                                discountLevelPriceByItem(o, item, price);
                            if (price.initialQuantity > 0.0001 && (price.nextDiscountPct > 0.0001 || price.nextDiscountPrice > 0.0001))
                                discountNextPriceByItem(o, item, price);
                        }
                    }
                }
            }
        }

        /***
         2.0) Find item type level sale prices and quantity item discounts
         *****/
        Vector allItemTypes = new Vector(itemTypesDictionary.values());
        int typeCount = allItemTypes.size();
        // Pass 2 handles type-level sale prices per item type. Each method here rescans the whole
        // order by li.itemType rather than using the summary's quantity, and skips lines flagged
        // in hasByItemDiscount.
        for (int i = 0; i < typeCount; i++)
        {
            lastUsedQuantityPricing = null;
            TypeSummary cat = (TypeSummary)allItemTypes.get(i);
            int priceCount = cat.salePrices.size();
            for (int p = 0; p < priceCount; p++)
            {
                SalePrice price = (SalePrice)cat.salePrices.get(p);
                if (price != null)
                {
                    // A type price needs a non-empty group naming the type; prices marked as
                    // category are never in a type summary's list.
                    if (price.groupIsCategory == false && price.group != null && !price.group.isEmpty())
                    {
                        if (price.start == null || price.end == null)
                            continue;
                        if (price.discount > 0.0001 || price.discount < -0.0001)
                            discountPercentByType(o, price);
                        if (price.quantity > 0.0001 && price.forPrice > 0.0001)
                            discountForPriceByType(o, price);
                        if (price.quantityLevel > 0.0001 && price.quantityPrice > 0.0001)
                            discountLevelPriceByType(o, price);
                        if (price.initialQuantity > 0.0001 && (price.nextDiscountPct > 0.0001 || price.nextDiscountPrice > 0.0001))
                            discountNextPriceByType(o, price);
                    }
                }

            }
        }

        /***
         3.0) Do the same thing to categories
         *****/
        Vector allItemCategories = new Vector(categoriesDictionary.values());
        int categoryCount = allItemCategories.size();
        // Pass 3 runs after the type pass, so a category sale sees the prices type sales set.
        // Lines carrying SYSDISC from pass 2 stay eligible, because the changedPrice screen lets
        // SYSDISC through.
        for (int i = 0; i < categoryCount; i++)
        {
            lastUsedQuantityPricing = null;
            TypeSummary cat = (TypeSummary)allItemCategories.get(i);
            int priceCount = cat.salePrices.size();
            for (int p = 0; p < priceCount; p++)
            {
                SalePrice price = (SalePrice)cat.salePrices.get(p);
                if (price.groupIsCategory == true && price != null && price.group != null && !price.group.isEmpty())
                {
                    if (price.start == null || price.end == null)
                        continue;
                    if (price.discount > 0.0001 || price.discount < -0.0001)
                        discountPercentByCategory(o, price);
                    if (price.quantity > 0.0001 && price.forPrice > 0.0001)
                        discountForPriceByCategory(o, price);
                    if (price.quantityLevel > 0.0001 && price.quantityPrice > 0.0001)
                        discountLevelPriceByCategory(o, price);
                    if (price.initialQuantity > 0.0001 && (price.nextDiscountPct > 0.0001 || price.nextDiscountPrice > 0.0001))
                        discountNextPriceByCategory(o, price);
                }
            }
        }
    }

    /**
     * Percent-off sale for one item code, where price.discount is a fraction: 0.25 on 10.00 gives
     * 7.50. The base is the item's price, or for a bundle the sum of its components from
     * getBundleOriginalPrice. The whole sale is skipped when the customer's own discountPercent is
     * equal or greater, for example 0.30 against 0.25.
     */
    private void discountPercentByItem(Order o, Item item, SalePrice price)
    {
        if (o.lineItems != null)
        {
            //dont discount these prices. If they are already on sale percent off then asking for less does nothing.
            double itemPrice = item.price;
            if (item.isBundle)
                itemPrice = getBundleOriginalPrice(item);
            if (o.customer == null || (o.customer != null && o.customer.discountPercent < price.discount))
            {
                double salePrice = itemPrice - (price.discount * itemPrice);
                int lineItemCount = o.lineItems.size();
                for (int l = 0; l < lineItemCount; l++)
                {
                    LineItem li = (LineItem)o.lineItems.get(l);
                    // The time window is checked per line, using each line's own created time, so
                    // lines of one item scanned at different times can differ.
                    if (!salePriceInEffect(li, price))
                        continue;

                    if (!li.status.equalsIgnoreCase("V"))
                    {
                        // Lines with a non-blank changedPrice are skipped unless it contains
                        // Barcode or SYSDISC. Prices set by this class can therefore be redone,
                        // while other price changes are kept.
                        if (!li.changedPrice.trim().isEmpty() && !li.changedPrice.contains("Barcode") &&
                                !li.changedPrice.contains("SYSDISC"))
                            continue; //dont bother discounting items that already have a special price, or items that have already been discounted

                        // Lines that are components of a bundle line, or that carry a comp reason,
                        // are never repriced.
                        if (li.itemId.equalsIgnoreCase(item.code) && !masterIsBundle(o.lineItems, li.masterItem) &&
                                li.compReason.isEmpty())
                        {
                            salePrice = itemPrice - (price.discount * itemPrice);
                            // A line recorded below the current item price is discounted from its
                            // own originalPrice instead: 8.00 with 0.25 off gives 6.00 rather than
                            // 7.50.
                            if (li.originalPrice < itemPrice)
                            {
                                salePrice = li.originalPrice - (li.originalPrice * price.discount);
                            }
                            // Flagged here so that the type and category methods leave this line
                            // alone.
                            hasByItemDiscount[l] = true;
                            li.isSalePrice = true;
                            // String.valueOf keeps the double's shortest decimal form, so HALF_UP
                            // rounding works on the digits shown: 8.4915 becomes 8.49 and 8.495
                            // becomes 8.50.
                            BigDecimal bd = new BigDecimal(String.valueOf(salePrice));
                            bd = bd.setScale(2, RoundingMode.HALF_UP);
                            salePrice = bd.doubleValue();

                            li.price = salePrice;
                            // The total is rounded to cents with Math.round: a price of 6.00 times
                            // quantity 3 gives 18.00.
                            li.total = Math.round(li.price * li.quantity * 100.0) / 100.0;
                            li.changedPrice = "SYSDISC";
                        }
                    }
                }
            }
        }
    }

    /**
     * Same percent-off rule as the item version, applied to every line whose itemType matches
     * price.group. The base price is looked up per line, so lines of different items in the type
     * each get the same fraction off their own price. Lines whose item cannot be found are
     * skipped.
     */
    private void discountPercentByType(Order o, SalePrice price)
    {
        if (o.lineItems != null)
        {
            if (o.customer == null || (o.customer != null && o.customer.discountPercent < price.discount))
            {
                int lineItemCount = o.lineItems.size();
                for (int l = 0; l < lineItemCount; l++)
                {
                    LineItem li = (LineItem)o.lineItems.get(l);
                    Item item = core.findItemByCode(li.itemId);
                    if (item == null)
                        continue;
                    double itemPrice = item.price;
                    if (item.isBundle)
                        itemPrice = getBundleOriginalPrice(item);
                    // The sale price is worked out from the catalogue base before the line's
                    // filters run; it is replaced below only when the line's originalPrice is
                    // lower.
                    double salePrice = itemPrice - (price.discount*itemPrice);
                    if (!salePriceInEffect(li, price))
                        continue;

                    if (!li.status.equalsIgnoreCase("V") && li.itemType.equalsIgnoreCase(price.group))
                    {
                        if (!li.changedPrice.trim().isEmpty() && !li.changedPrice.contains("Barcode") &&
                                !li.changedPrice.contains("SYSDISC"))
                            continue; //dont bother discounting items that already have a special price, or items that have already been discounted

                        // hasByItemDiscount is indexed by line position. This matches because the
                        // array was sized from o.lineItems before any pass and only grows when
                        // lines are appended at the end.
                        if (!hasByItemDiscount[l] && !masterIsBundle(o.lineItems, li.masterItem) && li.compReason.isEmpty())
                        {
                            if (li.originalPrice < itemPrice)
                            {
                                salePrice = li.originalPrice - (li.originalPrice * price.discount);
                            }
                            li.isSalePrice = true;
                            salePrice = new BigDecimal(String.valueOf(salePrice)).setScale(2, RoundingMode.HALF_UP).
                                    doubleValue();
                            li.price = salePrice;
                            li.total = Math.round(li.price * li.quantity * 100.0) / 100.0;
                            li.changedPrice = "SYSDISC";
                        }
                    }
                }
            }
        }
    }

    /**
     * Copy of the type version, keyed on li.itemCategory instead of li.itemType. It runs in the
     * category pass, after every type sale has been applied.
     */
    private void discountPercentByCategory(Order o, SalePrice price)
    {
        if (o.lineItems != null)
        {
            if (o.customer == null || (o.customer != null && o.customer.discountPercent < price.discount))
            {
                int lineItemCount = o.lineItems.size();
                for (int l = 0; l < lineItemCount; l++)
                {
                    LineItem li = (LineItem)o.lineItems.get(l);
                    Item item = core.findItemByCode(li.itemId);
                    if (item == null)
                        continue;
                    double itemPrice = item.price;
                    if (item.isBundle)
                        itemPrice = getBundleOriginalPrice(item);
                    double salePrice = itemPrice - (price.discount*itemPrice);
                    if (!salePriceInEffect(li, price))
                        continue;

                    if (!li.status.equalsIgnoreCase("V") && li.itemCategory.equalsIgnoreCase(price.group))
                    {
                        if (!li.changedPrice.trim().isEmpty() && !li.changedPrice.contains("Barcode") &&
                                !li.changedPrice.contains("SYSDISC"))
                            continue; //dont bother discounting items that already have a special price, or items that have already been discounted

                        if (!hasByItemDiscount[l] && !masterIsBundle(o.lineItems, li.masterItem) && li.compReason.isEmpty())
                        {
                            if (li.originalPrice < itemPrice)
                            {
                                salePrice = li.originalPrice - (li.originalPrice * price.discount);
                            }
                            li.isSalePrice = true;
                            salePrice = new BigDecimal(String.valueOf(salePrice)).setScale(2, RoundingMode.HALF_UP).doubleValue();
                            li.price = salePrice;
                            li.total = Math.round(li.price * li.quantity * 100.0) / 100.0;
                            li.changedPrice = "SYSDISC";
                        }
                    }
                }
            }
        }
    }

    /**
     * N-for-a-price sale, such as 3 for 1.98, for one item code. All matching lines share the
     * sets: units are walked in line order, and each set's units together cost forPrice. Units
     * left after the last full set keep the line's price, and each line gets the average over its
     * units. pct is the fraction the per-unit set price is below item.price: 3 for 1.98 on a 1.00
     * item gives 0.66 and pct 0.34.
     */
    private void discountForPriceByItem(Order o, Item item, SalePrice price)
    {
        double priceAdjust = price.forPrice/price.quantity;
        priceAdjust = Math.round(priceAdjust*100.0)/100.0;
        double pct = 1.0-(priceAdjust/(item.price));
        pct = Math.round(pct*100.0)/100.0;
        if (o.customer == null || (o.customer != null && o.customer.discountPercent < pct))
        {
            double qtyOnOrder = 0;
            Vector sameItem = new Vector();
            int count = o.lineItems.size();
            // The most decimal places among the matching quantities decides how finely units are
            // stepped below.
            int maxDecimalPlaces = 0; //most decimal places on same item

            //Run through the line items to determine quantity on order
            for (int l = 0; l < count; l++)
            {
                LineItem li = (LineItem) o.lineItems.get(l);
                if (!salePriceInEffect(li, price))
                    continue;

                if (!li.status.equalsIgnoreCase("V"))
                {
                    if (!li.changedPrice.trim().isEmpty() && !li.changedPrice.contains("Barcode") &&
                            !li.changedPrice.contains("SYSDISC"))
                        continue; //dont bother discounting items that already have a special price, or items that have already been discounted

                    if (li.itemId.equalsIgnoreCase(item.code) && !masterIsBundle(o.lineItems, li.masterItem) &&
                            li.compReason.isEmpty())
                    {
                        qtyOnOrder += li.quantity;

                        // A zero-quantity line adds nothing to the quantity and is neither
                        // repriced nor flagged.
                        if (li.quantity > 0.0001)
                        {
                            sameItem.add(li);
                            hasByItemDiscount[l] = true;
                        }

                        // getDecimalPlaces returns at least 1 even for a whole number such as 3.0,
                        // so multi becomes at least 10 whenever a line matched.
                        int decimalPlaces = getDecimalPlaces(li.quantity);
                        if (decimalPlaces > maxDecimalPlaces)
                            maxDecimalPlaces = decimalPlaces;
                    }
                }
            }
            // times is the number of complete sets: 7 units of 3 for 1.98 give 2.
            int times = (int)(qtyOnOrder / price.quantity);
            int optimalPriceSet = 0;
            double stepPrice = 0;
            int multi = 1; //This is because we can run into precision errors with double calculations. If the quantity is 0.5 then we need to multiply all values times 10 to get 5 for example
            double optimalQty = 0;
            double optimalForPrice = 0;
            double qty = 0;
            if (maxDecimalPlaces > 0)
                multi = getMultiplier(maxDecimalPlaces);
            // Everything is scaled by multi so fractional quantities become whole steps. With
            // multi 10, 3 for 1.98 gives 30 steps per set, a step price of 6.6 and a set price of
            // 19.8.
            stepPrice = priceAdjust * (double)multi;
            optimalQty = (price.quantity * (double)multi);
            optimalForPrice = price.forPrice * (double)multi;
            qty = qtyOnOrder;
            //if there is change, ie: 3 for $1.98, or 0.5 This is a must, as the numbers may not work nicely.
            //So it needs to be restructured like: optimalQty = 5, quantity = 0.5*10 = 5, discount is price/qty so 1.98/5
            if (qty >= (int)price.quantity && times > 0)
            {
                // optimalPriceSet is the step count of one set. first counts the position within
                // the current set and keeps running across line boundaries, so one set may span
                // several lines.
                optimalPriceSet = (int)optimalQty;
                int first = 1;

                double groupStepPrice = 0.0;
                int lineUnits = 0;
                for (int a = 0; a < sameItem.size(); a++)
                {
                    LineItem li = (LineItem)sameItem.get(a);
                    double tempPrice = 0.0;
                    lineUnits = (int)(li.quantity * (double)multi);
                    for (int b = 0; b < lineUnits; b++) //possible fractional quantity
                    {
                        // The last step of a set adds whatever part of the set price the earlier
                        // steps did not, so rounding in priceAdjust never changes a set's total.
                        // With 3 for 2.00, priceAdjust rounds to 0.67: 29 steps add 19.43 and the
                        // last adds 0.57, giving 20.00.
                        if (first == optimalPriceSet)
                        {
                            tempPrice += optimalForPrice - groupStepPrice;
                            times--;
                            first = 1;
                            groupStepPrice = 0.0;
                        }
                        else if (times > 0)
                        {
                            // Each step adds a full unit price, not a tenth of one, which balances
                            // because tempPrice is later divided by lineUnits, which also counts
                            // multi steps per unit.
                            double sp = stepPrice/(double)multi;
                            tempPrice += sp;
                            groupStepPrice += sp;
                            first++;
                        }
                        else
                        {
                            // Once every full set is used, each remaining step adds the line's
                            // price, or the bundle total for a bundle line. With 4 units, 3 for
                            // 1.98 and a price of 1.00: 19.8 plus 10 times 1.00 is 29.8, which
                            // over 40 steps is 0.745, and 0.745 times 4 gives 2.98.
                            if (li.isBundle)
                                tempPrice += getBundlePrice(o.lineItems, li.id);
                            else
                                tempPrice += li.price;
                        }
                    }
                    tempPrice = tempPrice/((double)lineUnits); //get the average price between all scans
                    // The average replaces the price only when below originalPrice, kept to 3
                    // places so a set's total comes out right: 2.00 over 3 units is 0.667, and
                    // 0.667 times 3 rounds to 2.00. The line is marked on sale either way.
                    if (li.originalPrice > tempPrice)
                    {
                        tempPrice = new BigDecimal(String.valueOf(tempPrice)).setScale(3, RoundingMode.HALF_UP).doubleValue();
                        li.price = tempPrice;
                    }
                    li.isSalePrice = true;
                    li.total = Math.round(li.price * li.quantity * 100.0) / 100.0;
                    li.changedPrice = "SYSDISC";
                }
            }
        }
    }

    /**
     * N-for-a-price across all lines of item type price.group not already claimed by an item-level
     * sale, so different items of the type combine into sets. Unlike the item version, a line
     * holding more than one set is cut to one set and the rest is moved to a new line. The
     * customer check is made per line, after averaging.
     */
    private void discountForPriceByType(Order o, SalePrice price)
    {
        double priceAdjust = price.forPrice/price.quantity;
        priceAdjust = Math.round(priceAdjust*100.0)/100.0;

        double qtyOnOrder = 0;
        Vector sameItem = new Vector();
        int count = o.lineItems.size();
        int maxDecimalPlaces = 0;
        //Run through the line items to determine quantity on order
        for (int l = 0; l < count; l++)
        {
            LineItem li = (LineItem)o.lineItems.get(l);
            if (!salePriceInEffect(li, price))
                continue;

            if (!li.status.equalsIgnoreCase("V"))
            {
                if (!li.changedPrice.trim().isEmpty() && !li.changedPrice.contains("Barcode") &&
                        !li.changedPrice.contains("SYSDISC"))
                    continue; //dont bother discounting items that already have a special price, or items that have already been discounted
                if (li.itemType.equalsIgnoreCase(price.group) && !masterIsBundle(o.lineItems, li.masterItem) &&
                        !hasByItemDiscount[l] && li.compReason.isEmpty())
                {
                    qtyOnOrder += li.quantity;

                    if (li.quantity > 0.0001)
                    {
                        sameItem.add(li);
                    }

                    int decimalPlaces = getDecimalPlaces(li.quantity);
                    if (decimalPlaces > maxDecimalPlaces)
                        maxDecimalPlaces = decimalPlaces;
                }
            }
        }
        int times = (int)(qtyOnOrder / price.quantity);
        int optimalPriceSet = 0;
        double stepPrice = 0;
        int multi = 1; //This is because we can run into precision errors with double calculations. If the quantity is 0.5 then we need to multiply all values times 10 to get 5 for example
        double optimalQty = 0;
        double optimalForPrice = 0;
        double qty = 0;
        if (maxDecimalPlaces > 0)
            multi = getMultiplier(maxDecimalPlaces);
        stepPrice = priceAdjust * (double)multi;
        optimalQty = (price.quantity * (double)multi);
        optimalForPrice = price.forPrice * (double)multi;
        qty = qtyOnOrder;
        //if there is change, ie: 3 for $1.98, or 0.5 This is a must, as the numbers may not work nicely.
        //So it needs to be restructured like: optimalQty = 5, quantity = 0.5*10 = 5, discount is price/qty so 1.98/5
        if (qty >= (int)price.quantity && times > 0)
        {
            optimalPriceSet = (int)optimalQty;
            // first and groupStepPrice carry across lines, so the units of one set can come from
            // several items of the type.
            int first = 1;

            double groupStepPrice = 0.0;
            double remainderQty = 0.0;
            boolean doSplit = false;
            int lineUnits = 0;
            for (int a = 0; a < sameItem.size(); a++)
            {
                LineItem li = (LineItem)sameItem.get(a);
                double tempPrice = 0.0;
                doSplit = false;
                lineUnits = (int)(li.quantity * (double)multi);
                //a line over the sale quantity is cut down and the rest goes to a new line
                if (lineUnits > optimalQty)
                {
                    // For example, 5 for 4.00 on a line of 7 with multi 10: lineUnits 70 exceeds
                    // 50, remainderQty is 2.0, and the line keeps 5 units and 50 steps.
                    remainderQty = ((double)lineUnits - optimalQty) / (double)multi;
                    li.quantity = optimalQty/multi;
                    lineUnits = optimalPriceSet;
                    doSplit = true;
                }
                for (int b = 0; b < lineUnits; b++) //possible fractional quantity
                {
                    if (first == optimalPriceSet)
                    {
                        tempPrice += optimalForPrice - groupStepPrice;
                        times--;
                        groupStepPrice = 0.0;
                        first = 1;
                    }
                    else if (times > 0)
                    {
                        double sp = stepPrice/(double)multi;
                        tempPrice += sp;
                        groupStepPrice += sp;
                        first++;
                    }
                    else
                    {
                        if (li.isBundle)
                            tempPrice += getBundlePrice(o.lineItems, li.id);
                        else
                            tempPrice += li.price;
                    }
                }
                tempPrice = tempPrice/((double)lineUnits); //get the average price between all scans
                // pct compares the per-unit set price with this line's averaged price. A customer
                // discountPercent above zero and at least pct leaves the line as it was, and adds
                // back any quantity cut for a split, so no units are lost.
                double pct = 1.0-((stepPrice/multi)/tempPrice);
                pct = Math.round(pct*100.0)/100.0;
                if (o.customer != null && o.customer.discountPercent > 0.0 && o.customer.discountPercent >= pct)
                {
                    if (doSplit)
                        li.quantity += remainderQty;
                    continue;
                }
                // The price is lowered only when the average beats originalPrice, but the line is
                // still marked SYSDISC and its total recomputed from the current price.
                if (li.originalPrice > tempPrice)
                {
                    //if the average price is better than the customer price then apply this discount.
                    tempPrice = new BigDecimal(String.valueOf(tempPrice)).setScale(3, RoundingMode.HALF_UP).doubleValue();
                    li.price = tempPrice;
                }
                li.isSalePrice = true;
                li.total = Math.round(li.price * li.quantity * 100.0) / 100.0;
                li.changedPrice = "SYSDISC";

                if (doSplit)
                {
                    // The remainder line is copied from the repriced line through its XML form. It
                    // is then given a new line number, the remainder quantity and its
                    // originalPrice, with changedPrice cleared so later sale prices can still
                    // reach it.
                    LineItem newLine = new LineItem(li.toXml());
                    newLine.id = o.getNextLineNumber();
                    newLine.quantity = remainderQty;
                    newLine.price = newLine.originalPrice;
                    newLine.newLine = true;
                    newLine.total = Math.round(newLine.price * newLine.quantity * 100.0) / 100.0;
                    newLine.changedPrice = "";
                    o.lineItems.add(newLine);
                    // Grows the flag array to the new line count with the new slot false, so later
                    // lookups by position stay in range. The scan bound count was taken earlier,
                    // so this method does not revisit the new line.
                    hasByItemDiscount = Arrays.copyOf(hasByItemDiscount, o.lineItems.size());
                }
            }
        }
    }

    /**
     * N-for-a-price across lines of category price.group not claimed by an item-level sale. It
     * uses the same stepping as the type version, but no line is split, and a line skipped by the
     * customer check keeps its price.
     */
    private void discountForPriceByCategory(Order o, SalePrice price)
    {
        double priceAdjust = price.forPrice/price.quantity;
        priceAdjust = Math.round(priceAdjust*100.0)/100.0;
        double qtyOnOrder = 0;
        Vector sameItem = new Vector();
        int count = o.lineItems.size();
        int maxDecimalPlaces = 0;
        //Run through the line items to determine quantity on order
        for (int l = 0; l < count; l++)
        {
            LineItem li = (LineItem)o.lineItems.get(l);
            if (!salePriceInEffect(li, price))
                continue;

            if (!li.status.equalsIgnoreCase("V"))
            {
                if (!li.changedPrice.trim().isEmpty() && !li.changedPrice.contains("Barcode") &&
                        !li.changedPrice.contains("SYSDISC"))
                    continue; //dont bother discounting items that already have a special price, or items that have already been discounted
                if (li.itemCategory.equalsIgnoreCase(price.group) && !masterIsBundle(o.lineItems, li.masterItem) &&
                        !hasByItemDiscount[l] && li.compReason.isEmpty())
                {
                    qtyOnOrder += li.quantity;

                    if (li.quantity > 0.0001)
                    {
                        sameItem.add(li);
                    }

                    int decimalPlaces = getDecimalPlaces(li.quantity);
                    if (decimalPlaces > maxDecimalPlaces)
                        maxDecimalPlaces = decimalPlaces;
                }
            }
        }
        int times = (int)(qtyOnOrder / price.quantity);
        int optimalPriceSet = 0;
        double stepPrice = 0;
        int multi = 1; //This is because we can run into precision errors with double calculations. If the quantity is 0.5 then we need to multiply all values times 10 to get 5 for example
        double optimalQty = 0;
        double optimalForPrice = 0;
        double qty = 0;
        if (maxDecimalPlaces > 0)
            multi = getMultiplier(maxDecimalPlaces);
        stepPrice = priceAdjust * (double)multi;
        optimalQty = (price.quantity * (double)multi);
        optimalForPrice = price.forPrice * (double)multi;
        qty = qtyOnOrder;
        //if there is change, ie: 3 for $1.98, or 0.5 This is a must, as the numbers may not work nicely.
        //So it needs to be restructured like: optimalQty = 5, quantity = 0.5*10 = 5, discount is price/qty so 1.98/5
        if (qty >= (int)price.quantity && times > 0)
        {
            optimalPriceSet = (int)optimalQty;
            int first = 1;
            double groupStepPrice = 0.0;
            int lineUnits = 0;
            for (int a = 0; a < sameItem.size(); a++)
            {
                LineItem li = (LineItem)sameItem.get(a);
                double tempPrice = 0.0;
                lineUnits = (int)(li.quantity * (double)multi);
                for (int b = 0; b < lineUnits; b++) //possible fractional quantity
                {
                    if (first == optimalPriceSet)
                    {
                        tempPrice += optimalForPrice - groupStepPrice;
                        times--;
                        groupStepPrice = 0.0;
                        first = 1;
                    }
                    else if (times > 0)
                    {
                        double sp = stepPrice/(double)multi;
                        tempPrice += sp;
                        groupStepPrice += sp;
                        first++;
                    }
                    else
                    {
                        if (li.isBundle)
                            tempPrice += getBundlePrice(o.lineItems, li.id);
                        else
                            tempPrice += li.price;
                    }
                }
                tempPrice = tempPrice/((double)lineUnits); //get the average price between all scans
                double pct = 1.0-((stepPrice/multi)/tempPrice);
                pct = Math.round(pct*100.0)/100.0;
                if (o.customer != null && o.customer.discountPercent > 0.0 && o.customer.discountPercent >= pct)
                    continue;
                if (li.originalPrice > tempPrice)
                {
                    tempPrice = new BigDecimal(String.valueOf(tempPrice)).setScale(3, RoundingMode.HALF_UP).doubleValue();
                    li.price = tempPrice;
                }
                li.isSalePrice = true;
                li.total = Math.round(li.price * li.quantity * 100.0) / 100.0;
                li.changedPrice = "SYSDISC";
            }
        }
    }

    /**
     * Counts the digits after the point in Double.toString: 0.5 gives 1 and 1.25 gives 2. A whole
     * number such as 2.0 prints with a trailing .0 whose tail parses to 0, so it also returns 1
     * rather than 0.
     */
    public int getDecimalPlaces(double d)
    {
        String dString = Double.toString(d);
        int pointIndex = dString.indexOf('.');
        if (pointIndex > -1)
        {
            String afterDecimal = dString.substring(pointIndex+1);
            if (afterDecimal != null && !afterDecimal.isEmpty())
            {
                int tail = 0;
                try
                {
                    tail = Integer.parseInt(afterDecimal);
                }
                catch (Exception ex) {}
                if (tail <= 0)
                    return 1;       // .0 = 1 decimal place!!!
            }
        }
        // String length minus the point position minus one: 1.25 has length 4 and its point at
        // position 1, giving 2.
        return (dString.length() - pointIndex - 1);
    }

    /**
     * The level's unit price: quantityPrice, or when quantityPriceIsPct that fraction off itemPrice.
     */
    private static double levelUnitPrice(SalePrice price, double itemPrice)
    {
        // With quantityPriceIsPct set, 0.20 on an item price of 5.00 gives 4.00; otherwise 0.20 is
        // the unit price itself.
        return price.quantityPriceIsPct ? itemPrice - (price.quantityPrice*itemPrice) : price.quantityPrice;
    }

    /**
     * Quantity-level price for one item code. Once the summed quantity of all matching lines
     * reaches quantityLevel, every such line gets quantityPrice, or that fraction off its base.
     * Each matching line is flagged for the item pass even when no discount results. The base is
     * the line's originalPrice, or for a bundle line the total of its component lines.
     */
    private void discountLevelPriceByItem(Order o, Item item, SalePrice price)
    {
        //get total quantity
        //loop through them and discount
        Vector sameItem = new Vector();
        int itemCount = o.lineItems.size();
        double quantity = 0;
        for (int l = 0; l < itemCount; l++)
        {
            LineItem li = (LineItem)o.lineItems.get(l);
            if (!salePriceInEffect(li, price))
                continue;

            if (!li.status.equalsIgnoreCase("V"))
            {
                if (!li.changedPrice.trim().isEmpty() && !li.changedPrice.contains("Barcode") &&
                        !li.changedPrice.contains("SYSDISC"))
                    continue; //dont bother discounting items that already have a special price, or items that have already been discounted
                if (li.itemId.equalsIgnoreCase(item.code) && !masterIsBundle(o.lineItems, li.masterItem) &&
                        li.compReason.isEmpty())
                {
                    quantity += li.quantity;
                    sameItem.add(li);
                    hasByItemDiscount[l] = true;
                }
            }
        }
        int sameItems = sameItem.size();
        for (int i = 0; i < sameItems; i++)
        {
            LineItem li = (LineItem)sameItem.get(i);
            double itemPrice = li.originalPrice;

            if (li.isBundle)
                itemPrice = getBundlePrice(o.lineItems, li.id);
            if (quantity >= price.quantityLevel)
            {
                // Per line, the sale is skipped when the customer's discount on the whole quantity
                // costs less than the level price. For example, 10 units at 1.00 with 0.25 off is
                // 7.50, below 10 times 0.80 = 8.00, so the line keeps its price.
                if (o.customer != null &&
                        ((quantity * itemPrice) - ((quantity * itemPrice) * o.customer.discountPercent) <
                                (levelUnitPrice(price, itemPrice) * quantity)))
                    continue;

                if (quantity * itemPrice > (price.quantityPrice * quantity))
                {
                    li.isSalePrice = true;
                    if (!price.quantityPriceIsPct)
                        li.price = price.quantityPrice;
                    else
                    {
                        double salePrice = itemPrice - (price.quantityPrice*itemPrice);
                        li.price = Math.round(salePrice*100.0)/100.0;
                    }
                    li.total = Math.round(li.price*li.quantity*100.0)/100.0;
                    // Remembered so that a higher level tried next, which this quantity misses,
                    // reapplies this price instead of resetting the line.
                    lastUsedQuantityPricing = price;
                    li.changedPrice = "SYSDISC";
                }
                else
                {
                    // When the level price is not below the base, the line is restored to its base
                    // price and the remembered level is cleared, so a later level in the same
                    // group cannot reuse it.
                    li.isSalePrice = false;
                    li.price = itemPrice;
                    li.total = Math.round(li.price*li.quantity*100.0)/100.0;
                    lastUsedQuantityPricing = null;
                }
            }
            else
            {
                // Below this level, with no level remembered, the line returns to its base price,
                // undoing a discount from an earlier run. Otherwise the remembered lower level is
                // applied again, because prices run in ascending level order and a missed higher
                // level must not cancel a lower one already reached.
                if (lastUsedQuantityPricing == null)
                {
                    li.price = itemPrice;
                    li.total = Math.round(li.price*li.quantity*100.0)/100.0;
                }
                else
                {
                    li.isSalePrice = true;
                    if (!lastUsedQuantityPricing.quantityPriceIsPct)
                        li.price = lastUsedQuantityPricing.quantityPrice;
                    else
                    {
                        double salePrice = itemPrice - (lastUsedQuantityPricing.quantityPrice*itemPrice);
                        li.price = Math.round(salePrice*100.0)/100.0;
                    }
                    li.total = Math.round(li.price*li.quantity*100.0)/100.0;
                    li.changedPrice = "SYSDISC";
                }
            }
        }
    }

    /**
     * Type counterpart of the item version: quantity is summed over unflagged lines of item type
     * price.group, so different items of the type count together toward the level.
     * lastUsedQuantityPricing carries between the type's prices in the order its summary gathered
     * them.
     */
    private void discountLevelPriceByType(Order o, SalePrice price)
    {
        //get total quantity
        //loop through them and discount
        Vector sameItem = new Vector();
        int itemCount = o.lineItems.size();
        double quantity = 0;
        for (int l = 0; l < itemCount; l++)
        {
            LineItem li = (LineItem)o.lineItems.get(l);
            if (!salePriceInEffect(li, price))
                continue;

            if (!li.status.equalsIgnoreCase("V"))
            {
                if (!li.changedPrice.trim().isEmpty() && !li.changedPrice.contains("Barcode") &&
                        !li.changedPrice.contains("SYSDISC"))
                    continue; //dont bother discounting items that already have a special price, or items that have already been discounted
                if (li.itemType.equalsIgnoreCase(price.group) && !hasByItemDiscount[l] && !masterIsBundle(o.lineItems, li.masterItem) && li.compReason.isEmpty())
                {
                    quantity += li.quantity;
                    sameItem.add(li);
                }
            }
        }
        int sameItems = sameItem.size();
        for (int i = 0; i < sameItems; i++)
        {
            LineItem li = (LineItem)sameItem.get(i);
            double itemPrice = li.originalPrice;

            if (li.isBundle)
                itemPrice = getBundlePrice(o.lineItems, li.id);
            if (quantity >= price.quantityLevel)
            {
                if (o.customer != null &&
                        ((quantity * itemPrice) - ((quantity * itemPrice) * o.customer.discountPercent) <
                                (levelUnitPrice(price, itemPrice) * quantity)))
                    continue;

                if (quantity * itemPrice > (price.quantityPrice * quantity))
                {
                    li.isSalePrice = true;
                    if (!price.quantityPriceIsPct)
                        li.price = price.quantityPrice;
                    else
                    {
                        double salePrice = itemPrice - (price.quantityPrice*itemPrice);
                        li.price = Math.round(salePrice*100.0)/100.0;
                    }
                    li.total = Math.round(li.price*li.quantity*100.0)/100.0;
                    li.changedPrice = "SYSDISC";
                    lastUsedQuantityPricing = price;
                }
                else
                {
                    li.isSalePrice = false;
                    li.price = itemPrice;
                    li.total = Math.round(li.price*li.quantity*100.0)/100.0;
                    lastUsedQuantityPricing = null;
                }
            }
            else
            {
                if (lastUsedQuantityPricing == null)
                {
                    li.price = itemPrice;
                    li.total = Math.round(li.price*li.quantity*100.0)/100.0;
                }
                else
                {
                    li.isSalePrice = true;
                    if (!lastUsedQuantityPricing.quantityPriceIsPct)
                        li.price = lastUsedQuantityPricing.quantityPrice;
                    else
                    {
                        double salePrice = itemPrice - (lastUsedQuantityPricing.quantityPrice*itemPrice);
                        li.price = Math.round(salePrice*100.0)/100.0;
                    }
                    li.total = Math.round(li.price*li.quantity*100.0)/100.0;
                    li.changedPrice = "SYSDISC";
                }
            }
        }
    }


    /**
     * Category counterpart of the level method, keyed on li.itemCategory; it likewise sums
     * unflagged lines of different items toward one level.
     */
    private void discountLevelPriceByCategory(Order o, SalePrice price)
    {
        //get total quantity
        //loop through them and discount
        Vector sameItem = new Vector();
        int itemCount = o.lineItems.size();
        double quantity = 0;
        for (int l = 0; l < itemCount; l++)
        {
            LineItem li = (LineItem)o.lineItems.get(l);
            if (!salePriceInEffect(li, price))
                continue;

            if (!li.status.equalsIgnoreCase("V"))
            {
                if (!li.changedPrice.trim().isEmpty() && !li.changedPrice.contains("Barcode") &&
                        !li.changedPrice.contains("SYSDISC"))
                    continue; //dont bother discounting items that already have a special price, or items that have already been discounted
                if (li.itemCategory.equalsIgnoreCase(price.group) && !hasByItemDiscount[l] && !masterIsBundle(o.lineItems, li.masterItem) && li.compReason.isEmpty())
                {
                    quantity += li.quantity;
                    sameItem.add(li);
                }
            }
        }
        int sameItems = sameItem.size();
        for (int i = 0; i < sameItems; i++)
        {
            LineItem li = (LineItem)sameItem.get(i);
            double itemPrice = li.originalPrice;

            if (li.isBundle)
                itemPrice = getBundlePrice(o.lineItems, li.id);
            if (quantity >= price.quantityLevel)
            {
                if (o.customer != null &&
                        ((quantity * itemPrice) - ((quantity * itemPrice) * o.customer.discountPercent) <
                                (levelUnitPrice(price, itemPrice) * quantity)))
                    continue;

                if (quantity * itemPrice > (price.quantityPrice * quantity))
                {
                    li.isSalePrice = true;
                    if (!price.quantityPriceIsPct)
                        li.price = price.quantityPrice;
                    else
                    {
                        double salePrice = itemPrice - (price.quantityPrice*itemPrice);
                        li.price = Math.round(salePrice*100.0)/100.0;
                    }
                    li.total = Math.round(li.price*li.quantity*100.0)/100.0;
                    li.changedPrice = "SYSDISC";
                    lastUsedQuantityPricing = price;
                }
                else
                {
                    li.isSalePrice = false;
                    li.price = itemPrice;
                    li.total = Math.round(li.price*li.quantity*100.0)/100.0;
                    lastUsedQuantityPricing = null;
                }
            }
            else
            {
                if (lastUsedQuantityPricing == null)
                {
                    li.price = itemPrice;
                    li.total = Math.round(li.price*li.quantity*100.0)/100.0;
                }
                else
                {
                    li.isSalePrice = true;
                    if (!lastUsedQuantityPricing.quantityPriceIsPct)
                        li.price = lastUsedQuantityPricing.quantityPrice;
                    else
                    {
                        double salePrice = itemPrice - (lastUsedQuantityPricing.quantityPrice*itemPrice);
                        li.price = Math.round(salePrice*100.0)/100.0;
                    }
                    li.total = Math.round(li.price*li.quantity*100.0)/100.0;
                    li.changedPrice = "SYSDISC";
                }
            }
        }
    }

    /**
     * Buy-N-get-next-discounted for one item code, where nextDiscountPct is in percent and
     * nextDiscountPrice is the next unit's price. setPrice is the cost of one full set of
     * initialQuantity + 1 units, and salePrice is its average. With initialQuantity 2, a price of
     * 3.00 and 50 percent, setPrice is 6.00 + 1.50 = 7.50 and salePrice is 2.50.
     */
    private void discountNextPriceByItem(Order o, Item item, SalePrice price)
    {
        double itemPrice = item.price;

        if (item.isBundle)
            itemPrice = getBundleOriginalPrice(item);
        double setPrice = 0.0; //price of one full sale set
        if (price.nextDiscountPct > 0.0001)
            setPrice = (price.initialQuantity*itemPrice)+(itemPrice*(1-(price.nextDiscountPct/100)));
        else if (price.nextDiscountPrice > 0.0001)
            setPrice = (price.initialQuantity*itemPrice)+price.nextDiscountPrice;
        double salePrice = Math.round((setPrice/(double)(price.initialQuantity+1))*100.0)/100.0;
        Vector sameItem = new Vector();
        int itemCount = o.lineItems.size();
        double qty = 0;
        for (int l = 0; l < itemCount; l++)
        {
            LineItem li = (LineItem)o.lineItems.get(l);
            if (!salePriceInEffect(li, price))
                continue;

            if (!li.status.equalsIgnoreCase("V"))
            {
                if (!li.changedPrice.trim().isEmpty() && !li.changedPrice.contains("Barcode") &&
                        !li.changedPrice.contains("SYSDISC"))
                    continue; //dont bother discounting items that already have a special price, or items that have already been discounted

                if (li.itemId.equalsIgnoreCase(item.code) && !masterIsBundle(o.lineItems, li.masterItem) &&
                        li.compReason.isEmpty())
                {
                    // A matching line priced below the item price re-derives setPrice and
                    // salePrice from its originalPrice. With several such lines, the last one
                    // scanned sets the prices used for all of them.
                    if (li.originalPrice < itemPrice)
                    {
                        if (price.nextDiscountPct > 0.0001)
                            setPrice = (li.originalPrice * price.initialQuantity)+(li.originalPrice*(1-(price.nextDiscountPct/100)));
                        else if (price.nextDiscountPrice > 0.0001)
                            setPrice = (li.originalPrice*price.initialQuantity)+price.nextDiscountPrice;
                        salePrice = Math.round((setPrice/(double)(price.initialQuantity+1))*100.0)/100.0;
                    }
                    qty += li.quantity;
                    sameItem.add(li);
                    hasByItemDiscount[l] = true;
                }
            }
        }
        // Complete sets: 7 units with initialQuantity 2 give 2.
        int t = (int)(qty / (price.initialQuantity+1)); //number of complete sale sets
        //skip the sale when the customer discount gives a lower total
        int sets = 0;
        int rem = 0;
        double extendedQuantity = 0;
        extendedQuantity = qty;
        // Customer check, made only when the customer has a discount. The quantity is cut into
        // sets and a remainder, and the whole sale is dropped when the customer's discount costs
        // less. With 7 units, initialQuantity 2, price 3.00, salePrice 2.50 and 0.10 off: sets = 6
        // and rem = 1, and 18.90 is not below 6 x 2.50 + 3.00 = 18.00, so the sale applies.
        if (t > 0 && qty > price.initialQuantity && o.customer != null && o.customer.discountPercent > 0.0)
        {
            // Whole sets are taken while at least initialQuantity + 1 units remain; the leftover,
            // truncated to whole units, becomes rem.
            while (extendedQuantity > 0)
            {
                if (extendedQuantity >= price.initialQuantity+1)
                {
                    extendedQuantity -= price.initialQuantity+1;
                    sets += price.initialQuantity+1;
                    continue;
                }

                rem = (int)(extendedQuantity);
                extendedQuantity -= extendedQuantity;
            }
            // When the customer's pricing is cheaper, the method returns before any line is
            // repriced; the collected lines stay flagged, though, so no type or category sale
            // reaches them.
            if (o.customer != null && ((qty * itemPrice) -
                    ((qty * itemPrice) * o.customer.discountPercent) <
                    ((sets)*salePrice)+((rem)*itemPrice)))
                return;
        }

        if (qty > price.initialQuantity) //deal with the quantity
        {
            if (t > 0) //enough sale set options
            {
                // A set is initialQuantity + 1 units, and first counts the position in the current
                // set across lines.
                int optimalPriceSet = price.initialQuantity+1;
                int first = 1;
                double stepPrice = 0.0;
                int lineUnits = 0;
                for (int a = 0; a < sameItem.size(); a++)
                {
                    LineItem li = (LineItem)sameItem.get(a);
                    double tempPrice = 0.0;
                    // Fractional parts are dropped, so a line of less than one unit is skipped and
                    // left unpriced.
                    lineUnits = (int)li.quantity;
                    if (lineUnits == 0)
                        continue;
                    for (int b = 0; b < lineUnits; b++)
                    {
                        if (first == optimalPriceSet)
                        {
                            // Closing a set adds setPrice minus what its earlier units added. For
                            // 7 units on one line, 2.50 three times closes each of two sets, then
                            // the seventh unit adds the original 3.00; 18.00 over 7 is about
                            // 2.571, and the total rounds to 18.00.
                            tempPrice += setPrice-stepPrice;
                            t--;
                            stepPrice = 0.0;
                            first = 1; //start over each item
                        }
                        else if (t > 0)
                        {
                            tempPrice += salePrice;
                            stepPrice += salePrice;
                            first++;
                        }
                        else
                        {
                            if (li.isBundle)
                                tempPrice += getBundlePrice(o.lineItems, li.id);
                            else
                                tempPrice += li.originalPrice;
                        }
                    }
                    li.isSalePrice = true;
                    // The average is stored unrounded; only the total is rounded to cents.
                    li.price = tempPrice/((double)lineUnits); //get the average price between all same items.
                    li.total = Math.round(li.price*li.quantity*100.0)/100.0;
                    li.changedPrice = "SYSDISC";
                }
            }
        }
        else
        {
            //set the price to their original price so that no discounts are applied
            int m = sameItem.size();
            // With no more than initialQuantity units, the lines are set back to their original or
            // bundle price, undoing a price from an earlier run.
            for (int b = 0; b < m; b++)
            {
                LineItem li = (LineItem)sameItem.get(b);
                if (li.isBundle)
                    li.price = getBundlePrice(o.lineItems, li.id);
                else
                    li.price = li.originalPrice;
                li.total = Math.round(li.price*li.quantity*100.0)/100.0;
            }
        }
    }

    /**
     * Buy-N-get-next-discounted across lines of item type price.group not claimed by an item-level
     * sale. Each matching line is first reset to its base price. The lines are then sorted
     * cheapest first, and the discounted units, one per complete set, go to the cheapest lines.
     */
    private void discountNextPriceByType(Order o, SalePrice price)
    {
        Vector sameItem = new Vector();
        int itemCount = o.lineItems.size();
        double qty = 0;
        for (int l = 0; l < itemCount; l++)
        {
            LineItem li = (LineItem)o.lineItems.get(l);
            if (!salePriceInEffect(li, price))
                continue;

            if (!li.status.equalsIgnoreCase("V"))
            {
                if (!li.changedPrice.trim().isEmpty() && !li.changedPrice.contains("Barcode") &&
                        !li.changedPrice.contains("SYSDISC"))
                    continue; //dont bother discounting items that already have a special price, or items that have already been discounted

                if (li.itemType.equalsIgnoreCase(price.group) && !hasByItemDiscount[l] && !masterIsBundle(o.lineItems, li.masterItem) && li.compReason.isEmpty())
                {
                    // Resetting before the sort makes lines sort by base price, and lines not
                    // reached below end at their base price.
                    li.price = li.originalPrice;
                    if (li.isBundle)
                        li.price = getBundlePrice(o.lineItems, li.id);
                    li.total = Math.round(li.price*li.quantity*100.0)/100.0;
                    qty += li.quantity;
                    if (li.quantity > 0.0001)
                        sameItem.add(li);
                }
            }
        }
        //sort by price, lowest first
        Collections.sort(sameItem, new LineItemPriceCompare());
        // qty keeps fractional quantities: 5 units with initialQuantity 1 give 2 sets.
        int t = (int)(qty / (price.initialQuantity+1)); //number of complete sale sets

        if (qty > price.initialQuantity) //deal with the quantity
        {
            if (t > 0) //enough sale set options
            {
                // m counts the discounted units still to hand out, and the loop bound also stops
                // after t lines.
                int m = t;
                for (int i = 0; i < t && i < sameItem.size(); i++)
                {
                    LineItem li = (LineItem)sameItem.get(i);
                    double itemPrice = li.originalPrice;

                    if (li.isBundle)
                        itemPrice = getBundlePrice(o.lineItems, li.id);
                    int quantity = (int)li.quantity;
                    // A single-unit line takes the next price whole: 50 percent on 2.00 gives
                    // 1.00, or nextDiscountPrice is used directly, capped at itemPrice.
                    if (quantity == 1)
                    {
                        if (price.nextDiscountPct > 0.0001)
                            li.price = itemPrice - (price.nextDiscountPct*itemPrice/100.0);
                        else
                           li.price = price.nextDiscountPrice;
                        //watch for items that got their price up in negotiated or other special prices
                        if (itemPrice < li.price)
                            li.price = itemPrice;
                        li.total = Math.round(li.price*li.quantity*100.0)/100.0;
                        li.changedPrice = "SYSDISC";
                        li.isSalePrice = true;
                        m--;
                    }
                    else if (quantity <= m)
                    {
                        // A line whose whole quantity fits within m gets the next price on every
                        // unit.
                        if (price.nextDiscountPct > 0.0001)
                            li.price = itemPrice - (price.nextDiscountPct*itemPrice/100.0);
                        else
                            li.price = price.nextDiscountPrice;
                        //watch for items that got their price up in negotiated or other special prices
                        if (itemPrice < li.price)
                            li.price = itemPrice;
                        m -= quantity;
                        li.isSalePrice = true;
                        li.changedPrice = "SYSDISC";
                    }
                    else
                    {
                        //only part of this line's quantity gets the next price
                        double second = 0.0;
                        if (price.nextDiscountPct > 0.0001)
                            second = itemPrice - (price.nextDiscountPct*itemPrice/100.0);
                        else
                            second = price.nextDiscountPrice;
                        // Only m of the line's units are discounted, so the price is a blended
                        // average. With m 1, 3 units at 4.00 and a next price of 2.00, 2 times
                        // 4.00 + 2.00 = 10.00 over 3 units is about 3.333, and the total rounds
                        // back to 10.00.
                        double compareP = (quantity - m)*itemPrice;
                        compareP += (m*second);
                        //the percent discount off original price
                        double pct = 1 - (second/itemPrice);
                        // pct is the fraction the next price is below itemPrice. A customer
                        // discount strictly above it leaves this line untouched and m unchanged,
                        // and the loop goes on to the next line.
                        pct = Math.round(pct*100.0)/100.0;
                        //if the customer has a better discout, then skip the item
                        if (o.customer != null && o.customer.discountPercent > 0.0 &&
                                o.customer.discountPercent > pct)
                            continue;
                        li.isSalePrice = true;
                        li.price = ((compareP/quantity)*100.0) / 100.0;
                        li.changedPrice = "SYSDISC";
                        if (itemPrice < li.price)
                            li.price = itemPrice;
                        m = 0;
                    }
                    // The single-unit branch has already set its total.
                    if (quantity != 1)
                        li.total = Math.round(li.price*li.quantity*100.0)/100.0;
                    // Stops once every discounted unit is placed.
                    if (m == 0)
                        break;
                }
            }
        }
        else
        {
            // Too few units for a set: the lines are left at the base prices set in the scan.
            int m = sameItem.size();
            for (int b = 0; b < m; b++)
            {
                LineItem li = (LineItem)sameItem.get(b);
                if (li.isBundle)
                    li.price = getBundlePrice(o.lineItems, li.id);
                else
                    li.price = li.originalPrice;
                li.total = Math.round(li.price*li.quantity*100.0)/100.0;
            }
        }
    }

    /**
     * Category counterpart of the type version, keyed on li.itemCategory. Here the customer check
     * runs in all three branches, and any skipped line leaves m unchanged.
     */
    private void discountNextPriceByCategory(Order o, SalePrice price)
    {
        Vector sameItem = new Vector();
        int itemCount = o.lineItems.size();
        double qty = 0;
        for (int l = 0; l < itemCount; l++)
        {
            LineItem li = (LineItem)o.lineItems.get(l);
            if (!salePriceInEffect(li, price))
                continue;

            if (!li.status.equalsIgnoreCase("V"))
            {
                if (!li.changedPrice.trim().isEmpty() && !li.changedPrice.contains("Barcode") &&
                        !li.changedPrice.contains("SYSDISC"))
                    continue; //dont bother discounting items that already have a special price, or items that have already been discounted

                if (li.itemCategory.equalsIgnoreCase(price.group) && !hasByItemDiscount[l] && !masterIsBundle(o.lineItems, li.masterItem) && li.compReason.isEmpty())
                {
                    li.price = li.originalPrice;
                    if (li.isBundle)
                        li.price = getBundlePrice(o.lineItems, li.id);
                    li.total = Math.round(li.price*li.quantity*100.0)/100.0;
                    qty += li.quantity;
                    if (li.quantity > 0.0001)
                        sameItem.add(li);
                }
            }
        }
        //sort by price, lowest first
        Collections.sort(sameItem, new LineItemPriceCompare());
        int t = (int)(qty / (price.initialQuantity+1)); //number of complete sale sets

        if (qty > price.initialQuantity) //deal with the quantity
        {
            if (t > 0) //enough sale set options
            {
                int m = t;
                for (int i = 0; i < t && i < sameItem.size(); i++)
                {
                    LineItem li = (LineItem)sameItem.get(i);
                    double itemPrice = li.originalPrice;
                    if (li.isBundle)
                        itemPrice = getBundlePrice(o.lineItems, li.id);
                    int quantity = (int)li.quantity;
                    if (quantity == 1)
                    {
                        double next = 0.0;
                        if (price.nextDiscountPct > 0.0001)
                            next = itemPrice - (price.nextDiscountPct*itemPrice/100.0);
                        else
                            next = price.nextDiscountPrice;
                        //the percent discount off original price
                        double pct = 1 - (next/itemPrice);
                        pct = Math.round(pct*100.0)/100.0;
                        //if the customer has a better discout, then skip the item
                        if (o.customer != null && o.customer.discountPercent > 0.0 &&
                                o.customer.discountPercent > pct)
                            continue;
                        li.price = next;
                        if (itemPrice < li.price)
                            li.price = itemPrice;
                        li.total = Math.round(li.price*li.quantity*100.0)/100.0;
                        li.changedPrice = "SYSDISC";
                        li.isSalePrice = true;
                        m--;
                    }
                    else if (quantity <= m)
                    {
                        double next = 0.0;
                        if (price.nextDiscountPct > 0.0001)
                            next = itemPrice - (price.nextDiscountPct*itemPrice/100.0);
                        else
                            next = price.nextDiscountPrice;
                        //the percent discount off original price
                        double pct = 1 - (next/itemPrice);
                        pct = Math.round(pct*100.0)/100.0;
                        //if the customer has a better discout, then skip the item
                        if (o.customer != null && o.customer.discountPercent > 0.0 &&
                                o.customer.discountPercent > pct)
                            continue;
                        li.price = next;
                        if (itemPrice < li.price)
                            li.price = itemPrice;
                        m -= quantity;
                        li.isSalePrice = true;
                        li.changedPrice = "SYSDISC";
                    }
                    else
                    {
                        //only part of this line's quantity gets the next price
                        double second = 0.0;
                        if (price.nextDiscountPct > 0.0001)
                            second = itemPrice - (price.nextDiscountPct*itemPrice/100.0);
                        else
                            second = price.nextDiscountPrice;
                        double compareP = (quantity - m)*itemPrice;
                        compareP += (m*second);
                        //the percent discount off original price
                        double pct = 1 - (second/itemPrice);
                        pct = Math.round(pct*100.0)/100.0;
                        //if the customer has a better discout, then skip the item
                        if (o.customer != null && o.customer.discountPercent > 0.0 &&
                                o.customer.discountPercent > pct)
                            continue;
                        li.isSalePrice = true;
                        li.changedPrice = "SYSDISC";
                        li.price = ((compareP/quantity)*100.0) / 100.0;
                        if (itemPrice < li.price)
                            li.price = itemPrice;
                        m = 0;
                    }
                    if (quantity != 1)
                        li.total = Math.round(li.price*li.quantity*100.0)/100.0;
                    if (m == 0)
                        break;
                }
            }
        }
        else
        {
            int m = sameItem.size();
            for (int b = 0; b < m; b++)
            {
                LineItem li = (LineItem)sameItem.get(b);
                if (li.isBundle)
                    li.price = getBundlePrice(o.lineItems, li.id);
                else
                    li.price = li.originalPrice;
                li.total = Math.round(li.price*li.quantity*100.0)/100.0;
            }
        }
    }



    /**
     * True when the line with id masterId exists and is a bundle; masterId 0 means the line has no
     * master. The pricing methods use it to leave the component lines of a bundle unpriced, so
     * only the bundle line itself takes a sale.
     */
    public boolean masterIsBundle(Vector lineItems, int masterId)
    {
        //Given the master id, find the item and check to see if it is a bundle
        if (masterId == 0)
            return false;

        int c = lineItems.size();
        for (int i = 0; i < c; i++)
        {
            LineItem item = (LineItem)lineItems.get(i);
            if (item != null)
            {
                // Lines are matched by their id field, not by their position in the list.
                if (item.id == masterId)
                    return item.isBundle;
            }
        }
        return false;
    }

    /**
     * Base price of a bundle line: the sum of the totals of the lines whose masterItem is that
     * line's id. For example, components totalling 4.00 and 2.50 give 6.50. It reads the component
     * totals as they stand at the call, and returns 0.0 when no line points at the id.
     */
    private double getBundlePrice(Vector lineItems, int masterId)
    {
        //loop through the line items and find those with master item id = master Id, and return their total
        double total = 0.0;
        int count = lineItems.size();
        for (int i = 0; i < count; i++)
        {
            LineItem item = (LineItem) lineItems.get(i);
            if (item != null)
            {
                if (item.masterItem == masterId)
                {
                    total += item.total;
                }
            }
        }
        return total;
    }

    /**
     * Catalogue price of a bundle item: the sum of price times quantity over its detail items,
     * skipping null entries. For example, 2 times 2.50 plus 1 times 1.00 gives 6.00, and an empty
     * list gives 0.0.
     */
    private double getBundleOriginalPrice(Item item)
    {
        double total = 0.0;
        ItemGroup ig = null;
        if (item.detailItems.isEmpty()) return 0.0;
        int count = item.detailItems.size();
        for (int i = 0; i < count; i++)
        {
            ig = (ItemGroup)item.detailItems.get(i);
            if (ig != null)
                total += (ig.price*ig.quantity);
        }
        return total;
    }

    /**
     * A sale applies to a line by the line's created time, not the current time. The time must lie
     * within start and end, both inclusive; its minutes since midnight must lie within fromMinutes
     * through thruMinutes; and its weekday must be one the sale allows. The calendar uses the
     * default time zone, so hour and weekday depend on it.
     */
    private boolean salePriceInEffect(LineItem li, SalePrice price)
    {
        GregorianCalendar gcal = new GregorianCalendar();
        gcal.setTimeInMillis(li.created);

        //now check the dates or line item 'created' time is valid.
        boolean valid = false; //output false from default
        if (price != null && price.start != null && price.end != null)
        {
            if (price.start != null && price.end != null)
            {
                if (gcal.getTimeInMillis() >= price.start.getTime() &&
                        gcal.getTimeInMillis() <= price.end.getTime())
                {
                    int dayOfWeek = gcal.get(GregorianCalendar.DAY_OF_WEEK);
                    // Minutes since midnight, 0 to 1439: 14:30 is 870.
                    int minutes = ((gcal.get(GregorianCalendar.HOUR_OF_DAY)*60) + gcal.get(GregorianCalendar.MINUTE));
                    //check the minutes and days
                    if (price.fromMinutes <= minutes && price.thruMinutes >= minutes)
                    {
                        // Several day flags can be set; any one matching the line's weekday is
                        // enough.
                        if (price.sunday && dayOfWeek == GregorianCalendar.SUNDAY)
                            valid = true;
                        if (price.monday && dayOfWeek == GregorianCalendar.MONDAY)
                            valid = true;
                        if (price.tuesday && dayOfWeek == GregorianCalendar.TUESDAY)
                            valid = true;
                        if (price.wednesday && dayOfWeek == GregorianCalendar.WEDNESDAY)
                            valid = true;
                        if (price.thursday && dayOfWeek == GregorianCalendar.THURSDAY)
                            valid = true;
                        if (price.friday && dayOfWeek == GregorianCalendar.FRIDAY)
                            valid = true;
                        if (price.saturday && dayOfWeek == GregorianCalendar.SATURDAY)
                            valid = true;
                    }
                }
            }
        }
        return valid;
    }


    /**
     * Power of ten for a count of decimal places: 1 gives 10 and 2 gives 100. 0 or less also gives
     * 10, because the loop does not run.
     */
    public int getMultiplier(int decimalPlaces)
    {
        int mul = 10;
        for (int i = 0; i < (decimalPlaces - 1); i++)
        {
            mul *= 10;
        }
        return mul;
    }

    /**
     * Per item code: the total quantity of the order's lines with that code.
     */
    class ItemSummary
    {
        public String itemId = "";
        public double quantity = 0.0;

    }

    /**
     * Used for both groupings. A type summary fills itemType and a category summary fills
     * itemCategory, while salePrices holds the distinct sale prices gathered for it.
     */
    class TypeSummary
    {
        public String itemType = "";
        public String itemCategory = "";
        public double quantity = 0.0;
        Vector salePrices = null;
        public TypeSummary()
        {
            salePrices = new Vector<SalePrice>();
        }
    }

    /**
     * Orders sale prices by ascending quantityLevel; the last fallback returns 0 when either level
     * is NaN.
     */
    class SalePriceQuantityLevelComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            double firstLevel = ((SalePrice)o1).quantityLevel;
            double secondLevel = ((SalePrice)o2).quantityLevel;
            return (firstLevel > secondLevel ? 1 : (firstLevel == secondLevel ? 0 : (firstLevel < secondLevel ? -1 : 0)));
        }
    }

    /**
     * Orders sale prices by ascending forPrice, with the same NaN fallback as the level
     * comparator.
     */
    class SalePriceForPriceComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            double firstForPrice = ((SalePrice)o1).forPrice;
            double secondForPrice = ((SalePrice)o2).forPrice;
            return (firstForPrice > secondForPrice ? 1 : (firstForPrice == secondForPrice ? 0 : (firstForPrice < secondForPrice ? -1 : 0)));
        }
    }

    /**
     * Orders line items by ascending price for the next-price methods, so the cheapest lines take
     * the discounted units. Objects whose class is not exactly LineItem compare as equal to
     * anything.
     */
    public class LineItemPriceCompare implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            if (o1.getClass() != LineItem.class)
                return 0;
            if (o2.getClass() != LineItem.class)
                return 0;
            LineItem li1 = (LineItem)o1;
            double d1 = li1.price;
            LineItem li2 = (LineItem)o2;
            double d2 = li2.price;
            if (d1 == d2)
                return 0;
            if (li1.price < li2.price)
                return -1;
            if (li1.price > li2.price)
                return 1;
            return 0;
        }
    }
}
