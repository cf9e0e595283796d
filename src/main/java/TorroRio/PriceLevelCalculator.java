/*
 * Lowers item prices to one of five alternative tiers (price1 to price5) when a tier applies,
 * either because the current weekday and time of day fall in a configured window or because the
 * order or customer names a tier. The time-based entry points first call checkPriceLevelRanges,
 * which fills the shared inRangePriceLevel list from core's price level list, then walk order
 * lines, filtered items or a single item. Each of them swaps in a tier price only if it is
 * positive and lower than the current one, so prices are never raised. updateOrderPriceLevelPrices
 * skips the clock and uses the order's or customer's tier instead.
 */
package TorroRio;

import MilaRa.ServerCore;

import QuasaLix.Item;
import QuasaLix.ItemFiltered;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.PriceLevelTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * <p>Title: PriceLevelCalculator.java</p>
 *
 * <p>Description: Applies price level rules to item prices.</p>
 */
public class PriceLevelCalculator {
    /**
     * Tier numbers, held as numeric strings, whose windows match the moment given to the latest
     * time-based call; it is replaced by a new list at the start of each such call and stays null
     * until the first one.
     */
    ArrayList inRangePriceLevel = null;
    ServerCore core;

    public PriceLevelCalculator(ServerCore core) {
        this.core = core;
    }

    /**
     * Applies time-window tiers in place to the order's lines flagged newLine. A line changes only
     * when its catalogue item is found and is not a gift card activation or increment, its price
     * still equals originalPrice within 0.0001, its changedPrice is blank, and the tier price is
     * positive and lower than the current price.
     */
    public void updatePriceLevelPrices(Order currentOrder, long currentDate) {

        // The list has to be replaced before checkPriceLevelRanges appends to it, otherwise tiers
        // from an earlier call would still count.
        inRangePriceLevel = new ArrayList();
        checkPriceLevelRanges(currentDate);

        double newPriceLevelPrice = 0;

        // With no tier in range, no item is looked up and the order is left untouched.
        if (!inRangePriceLevel.isEmpty()) {

            LineItem lineItem = null;
            int size = currentOrder.lineItems.size();

            for (int i = 0; i < size; i++) {
                lineItem = (LineItem) currentOrder.lineItems.get(i);

                if (lineItem.newLine) {
                    // Finds the catalogue entry by passing indexOf a probe Item that carries only
                    // the line's itemId; a line whose item is absent from the list is skipped.
                    Item item = new Item();
                    item.code = lineItem.itemId;
                    POSDataContainer pdc = core.getItemList();
                    int itemIndex = pdc.indexOf(item);
                    item = itemIndex > -1 ? (Item) pdc.get(itemIndex) : null;
                    if (item != null) {
                        if (item.isGiftCardActivate || item.isGiftCardIncrement) continue;
                    } else continue;

                    // Reset for each line so that a tier price from the previous line cannot be
                    // applied to this one.
                    newPriceLevelPrice = 0;

                    // Tiers are tried in list order. Once one tier rewrites the line, changedPrice
                    // is no longer blank, so later tiers in the list are ignored even if they are
                    // cheaper; the first tier that lowers the price wins.
                    for (int j = 0, jSize = inRangePriceLevel.size(); j < jSize; j++) {
                        // Each entry must parse as an integer or parseInt throws; a number outside
                        // 1 to 5 leaves newPriceLevelPrice at its previous value.
                        switch (Integer.parseInt((String) inRangePriceLevel.get(j))) {
                        case 1:
                            newPriceLevelPrice = item.price1;
                            break;
                        case 2:
                            newPriceLevelPrice = item.price2;
                            break;
                        case 3:
                            newPriceLevelPrice = item.price3;
                            break;
                        case 4:
                            newPriceLevelPrice = item.price4;
                            break;
                        case 5:
                            newPriceLevelPrice = item.price5;
                            break;
                        default:
                            break;
                        }
                        // The 0.0001 tolerance treats price and originalPrice as equal despite
                        // floating-point error, so the line counts as unmodified only if they
                        // match and no change marker is set; changedPrice must be non-null because
                        // it is trimmed.
                        if ((newPriceLevelPrice > 0.0001) &&
                            ((lineItem.price -
                              lineItem.originalPrice) > -0.0001 &&
                             ( (lineItem.price -
                                lineItem.originalPrice) < 0.0001)) &&
                            lineItem.changedPrice.trim().isEmpty()) {

                            if ( (lineItem.price - newPriceLevelPrice) > 0.0001) {
                                lineItem.price = newPriceLevelPrice;
                                lineItem.originalPrice = newPriceLevelPrice;
                                // Total is quantity times the new price, rounded to cents:
                                // quantity 3 at 1.333 gives 3.999, times 100 is 399.9, Math.round
                                // yields 400, so the total is 4.0.
                                lineItem.total = Math.round(lineItem.quantity *
                                    lineItem.price * 100.0) /
                                    100.0;
                                // The marker stops any later tier from touching this line, both in
                                // the rest of this loop and in later calls of either order method.
                                lineItem.changedPrice = ("PriceLevel");
                            }
                        }
                    }
                }
            }


        }
    }

    /**
     * Lowers each ItemFiltered's price in place, applying time-window tiers first and then the
     * customerLevel tier when it is above zero. Each step keeps the lower of the current price and
     * a positive tier price, so the cheapest qualifying tier ends up on the item; there is no gift
     * card or earlier-change check here.
     */
    public void updatePriceLevelPrices(POSDataContainer pdc,
                                       long currentDate,
                                       int customerLevel) {

        inRangePriceLevel = new ArrayList();
        checkPriceLevelRanges(currentDate);

        double newPriceLevelPrice = 0;

        for (int i = 0, size = pdc.size(); i < size; i++) {
            ItemFiltered item = (ItemFiltered) pdc.get(i);

            // Unlike the order version, item.price drops after each tier, so later tiers compete
            // with the reduced price: with an original of 10, tier 2 at 8 and tier 3 at 9 leave 8
            // in either order.
            if (!inRangePriceLevel.isEmpty()) {
                newPriceLevelPrice = item.price;

                for (int j = 0, jSize = inRangePriceLevel.size(); j < jSize; j++) {
                    switch (Integer.parseInt((String) inRangePriceLevel.get(j))) {
                    case 1:
                        newPriceLevelPrice = item.price1;
                        break;
                    case 2:
                        newPriceLevelPrice = item.price2;
                        break;
                    case 3:
                        newPriceLevelPrice = item.price3;
                        break;
                    case 4:
                        newPriceLevelPrice = item.price4;
                        break;
                    case 5:
                        newPriceLevelPrice = item.price5;
                        break;
                    default:
                        break;
                    }
                    if ((newPriceLevelPrice > 0.0001) && (item.price - newPriceLevelPrice > 0.0001)) {
                        item.price = newPriceLevelPrice;
                    }
                }
            }
            // A customerLevel of zero or below skips this step; a level above 5 keeps item.price,
            // so the comparison below changes nothing.
            if (customerLevel > 0) {
                newPriceLevelPrice = item.price;

                switch (customerLevel) {
                case 1:
                    newPriceLevelPrice = item.price1;
                    break;
                case 2:
                    newPriceLevelPrice = item.price2;
                    break;
                case 3:
                    newPriceLevelPrice = item.price3;
                    break;
                case 4:
                    newPriceLevelPrice = item.price4;
                    break;
                case 5:
                    newPriceLevelPrice = item.price5;
                    break;
                default:
                    break;
                }

                if ((newPriceLevelPrice > 0.0001) && (item.price - newPriceLevelPrice > 0.0001)) {
                    item.price = newPriceLevelPrice;
                }
            }
        }
    }

    /**
     * Appends to inRangePriceLevel the priceLevel of each PriceLevelTime whose flag for the
     * current weekday is set and whose daily window contains the current hour and minute. A null
     * or empty list from core adds nothing, and a tier listed twice is added twice.
     */
    private void checkPriceLevelRanges(long currentDate) {

        // Calendar.getInstance uses the JVM default time zone, so the weekday, the time of day and
        // the window bounds are all read in that zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(currentDate));
        int day = cal.get(Calendar.DAY_OF_WEEK);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        POSDataContainer pdc = core.getPriceLevelList();

        PriceLevelTime plt = null;
        int pltSize = 0;
        if ((pdc != null) && !pdc.isEmpty()) {
            pltSize = pdc.size();

            for (int i = 0; i < pltSize; i++) {
                plt = (PriceLevelTime) pdc.get(i);

                // Only the hour and minute of priceStart and priceEnd are used and their date
                // parts are ignored, so a window recurs on every flagged weekday. Reusing cal is
                // possible because day, hour and minute were already read.
                cal.setTime(new Date(plt.priceStart));
                int startHour = cal.get(Calendar.HOUR_OF_DAY);
                int startMinute = cal.get(Calendar.MINUTE);
                cal.setTime(new Date(plt.priceEnd));
                int endHour = cal.get(Calendar.HOUR_OF_DAY);
                int endMinute = cal.get(Calendar.MINUTE);

                switch (day) {

                case Calendar.SUNDAY:
                    if (plt.sunday) {
                        if (isPriceLevelInRange(hour,
                                                minute,
                                                startHour,
                                                startMinute,
                                                endHour,
                                                endMinute)) {
                            inRangePriceLevel.add(plt.priceLevel);
                        }
                    }
                    break;
                case Calendar.MONDAY:
                    if (plt.monday) {
                        if (isPriceLevelInRange(hour, minute, startHour,
                                                startMinute, endHour,
                                                endMinute)) {
                            inRangePriceLevel.add(plt.priceLevel);
                        }
                    }
                    break;
                case Calendar.TUESDAY:
                    if (plt.tuesday) {
                        if (isPriceLevelInRange(hour, minute, startHour,
                                                startMinute, endHour,
                                                endMinute)) {
                            inRangePriceLevel.add(plt.priceLevel);
                        }
                    }
                    break;
                case Calendar.WEDNESDAY:
                    if (plt.wednesday) {
                        if (isPriceLevelInRange(hour, minute, startHour,
                                                startMinute, endHour,
                                                endMinute)) {
                            inRangePriceLevel.add(plt.priceLevel);
                        }
                    }
                    break;
                case Calendar.THURSDAY:
                    if (plt.thursday) {
                        if (isPriceLevelInRange(hour, minute, startHour,
                                                startMinute, endHour,
                                                endMinute)) {
                            inRangePriceLevel.add(plt.priceLevel);
                        }
                    }
                    break;
                case Calendar.FRIDAY:
                    if (plt.friday) {
                        if (isPriceLevelInRange(hour, minute, startHour,
                                                startMinute, endHour,
                                                endMinute)) {
                            inRangePriceLevel.add(plt.priceLevel);
                        }
                    }
                    break;
                case Calendar.SATURDAY:
                    if (plt.saturday) {
                        if (isPriceLevelInRange(hour, minute, startHour,
                                                startMinute, endHour,
                                                endMinute)) {
                            inRangePriceLevel.add(plt.priceLevel);
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Applies one fixed tier to every line of the order without looking at the clock or the
     * newLine flag. The tier is the order's own priceLevel when positive, otherwise the
     * customer's; with neither above zero nothing happens. The same unmodified-line and
     * lower-price checks as the time-based method decide each change.
     */
    public void updateOrderPriceLevelPrices(Order currentOrder) {

        double newPriceLevelPrice = 0;

        int priceLevel = 0;

        if (currentOrder.customer != null) {
            priceLevel = currentOrder.customer.priceLevel;
        }

        if (currentOrder.priceLevel > 0) priceLevel = currentOrder.priceLevel;

        if (priceLevel > 0) {

            LineItem lineItem = null;
            int size = currentOrder.lineItems.size();

            for (int i = 0; i < size; i++) {
                lineItem = (LineItem) currentOrder.lineItems.get(i);

                Item item = new Item();
                item.code = lineItem.itemId;
                POSDataContainer pdc = core.getItemList();
                int itemIndex = pdc.indexOf(item);
                item = itemIndex > -1 ? (Item) pdc.get(itemIndex) : null;
                if (item != null) {
                    if (item.isGiftCardActivate || item.isGiftCardIncrement) continue;
                } else continue;

                // newPriceLevelPrice is not reset per line, but every line uses the same tier, so
                // a tier outside 1 to 5 leaves it at 0 and no line changes.
                switch (priceLevel) {
                case 1:
                    newPriceLevelPrice = item.price1;
                    break;
                case 2:
                    newPriceLevelPrice = item.price2;
                    break;
                case 3:
                    newPriceLevelPrice = item.price3;
                    break;
                case 4:
                    newPriceLevelPrice = item.price4;
                    break;
                case 5:
                    newPriceLevelPrice = item.price5;
                    break;
                default:
                    break;
                }
                if ( (newPriceLevelPrice > 0.0001) &&
                    ((lineItem.price - lineItem.originalPrice) >
                     -0.0001 &&
                     ( (lineItem.price -
                        lineItem.originalPrice) < 0.0001)) &&
                    lineItem.changedPrice.trim().isEmpty()) {

                    if ( (lineItem.price - newPriceLevelPrice) > 0.0001) {
                        lineItem.price = newPriceLevelPrice;
                        lineItem.originalPrice = newPriceLevelPrice;
                        lineItem.total = Math.round(lineItem.quantity *
                            lineItem.price * 100.0) /
                            100.0;
                        lineItem.changedPrice = ("PriceLevel");
                    }
                }
            }

        }

    }

    /**
     * Lowers one Item's price in place to the cheapest positive in-range tier that undercuts it;
     * with no tier in range, or none cheaper, the price stays.
     */
    public void setItemPriceLevelPrice(Item currentItem, long currentDate) {

        inRangePriceLevel = new ArrayList();
        checkPriceLevelRanges(currentDate);

        if (!inRangePriceLevel.isEmpty()) {

            double newPriceLevelPrice = currentItem.price;

            for (int j = 0, jSize = inRangePriceLevel.size(); j < jSize; j++) {
                switch (Integer.parseInt((String) inRangePriceLevel.get(j))) {
                case 1:
                    newPriceLevelPrice = currentItem.price1;
                    break;
                case 2:
                    newPriceLevelPrice = currentItem.price2;
                    break;
                case 3:
                    newPriceLevelPrice = currentItem.price3;
                    break;
                case 4:
                    newPriceLevelPrice = currentItem.price4;
                    break;
                case 5:
                    newPriceLevelPrice = currentItem.price5;
                    break;
                default:
                    break;
                }
                if ((newPriceLevelPrice > 0.0001) && (currentItem.price - newPriceLevelPrice > 0.0001)) {
                    currentItem.price = newPriceLevelPrice;
                }
            }
        }
    }

    /**
     * Tests whether hour:minute lies in the window from startHour:startMinute to endHour:endMinute
     * with both ends included; for 09:30 to 17:15, 09:29 fails, 09:30 and 17:15 pass, and 17:16
     * fails.
     */
    private boolean isPriceLevelInRange(int hour, int minute, int startHour,
                                        int startMinute, int endHour,
                                        int endMinute) {
        // A window that ends earlier than it starts, such as 22:00 to 02:00, never matches,
        // because no hour is both at least 22 and at most 2.
        if ( (hour >= startHour) && (hour <= endHour)) {
            if ( (hour > startHour) && (hour < endHour)) {
                return true;
            } else if ( (hour == startHour) && (minute >= startMinute) &&
                       (hour < endHour)) {
                return true;
            } else if ( (hour == startHour) && (minute >= startMinute) &&
                       (hour == endHour) && (minute <= endMinute)) {
                return true;
            } else if ( (hour > startHour) && (hour == endHour) && (minute <= endMinute)) {
                return true;
            }
        }
        return false;
    }
}
