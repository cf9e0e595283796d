/*
 * Prices, discounts and taxes an order that arrives as XML, and caps the taxable base at a
 * configured maximum. calculateTaxes rebuilds each line total and runs a fixed chain of price
 * adjusters. It then walks the lines from last to first to build the subtotal, the taxable
 * subtotal and the SNAP-eligible amounts, applying item-based or percentage discounts along the
 * way. It then lowers the taxable base by SNAP tendered, adds auto-gratuity and any upcharge,
 * applies the cap and hands off to calculateOrderTaxes. The autoGratuityTaxed field is shared
 * state: calculateTaxes and calculateClosedOrderTaxes set it, and calculateOrderTaxes reads it, so
 * it must be set before taxes are computed. initialize must run before any other call, because
 * core stays null until then.
 */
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
 * Tax handler that the server core calls for open orders, closed orders and item price lookups.
 */
public class TorroRioWithMaximum implements ZenveRelTaxBase, ServerObject
{
   ServerCore core = null;
   POSData posLocalData = null;
   POSDataContainer taxAuthorities = null;
   /**
    * Read from the CarryOutNontaxable property; when true, carry-out and delivery lines are
    * treated as untaxed.
    */
   boolean carryOutNotTaxed = false;
   /**
    * Not configured; each tax calculation sets it from the gratuity item before
    * calculateOrderTaxes uses it.
    */
   boolean autoGratuityTaxed = false;
   /**
    * Cap on the order's taxable subtotal, in whole currency units; addDiscountItems also applies
    * it to the summed taxable discount.
    */
   int maximumTaxableAmount = 1200;
   /**
    * When true, percentage and item discounts also apply to sale-priced lines and to lines whose
    * price already differs from the original.
    */
   boolean allowStackingDiscounts = false;

   public TorroRioWithMaximum() {}

   /**
    * Registers this instance as the core's tax handler and reads optional settings; any missing
    * property keeps its field default.
    */
   public void initialize(ServerCore mainFram, Hashtable moduleProperties)
   {
      this.core = mainFram;
      this.core.setTaxHandler(this);
      this.core.input("\nTorroRioWithMaximum started...\n");

      // Only the text TRUE, in any letter case, turns the setting on.
      String carryOutSetting = (String)moduleProperties.get("CarryOutNontaxable");
      if (carryOutSetting != null)
         this.carryOutNotTaxed = carryOutSetting.equalsIgnoreCase("TRUE");

      String maximumSetting = (String)moduleProperties.get("MaximumTaxableAmount");
      if (maximumSetting != null)
         this.maximumTaxableAmount = Integer.valueOf(maximumSetting).intValue();

      String stackingSetting = (String)moduleProperties.get("AllowStackingDiscounts");
      if (stackingSetting != null)
      {
         try
         {
            // parseBoolean yields true only for "true" in any case, and false for every other
            // text.
            this.allowStackingDiscounts = Boolean.parseBoolean(stackingSetting);
         }
         catch (Exception e)
         {
            this.allowStackingDiscounts = false;
         }
      }
   }

   public void calculateOrderTaxes(Order order) throws Exception
   {
      // Reset first, because each authority's tax is added onto this total below.
      order.totalTax = 0.0D;

      // An order with no authorities of its own falls back to the authorities listed for its tax
      // code.
      if ((order.taxAuthorities == null) || (order.taxAuthorities.isEmpty()))
         order.taxAuthorities = this.core.getTaxCodeTaxAuthorities(order.taxCode);

      double taxableAmount = order.taxableSubTotal;
      if ((order.taxAuthorities != null) && (!order.taxAuthorities.isEmpty()))
         for (int i = 0; i < order.taxAuthorities.size(); i++)
         {
            TaxAuthority taxAxy = (TaxAuthority)order.taxAuthorities.get(i);
            // The divide and multiply by 1000 cancel out, so this is round(|amount| × rate) / 100,
            // with the rate as a percent: 19.99 at 8.25 gives 164.9175, which rounds to 165 and
            // yields 1.65. Working on the absolute value makes refunds round like sales.
            taxAxy.tax = (Math.round(Math.abs(taxableAmount) * taxAxy.rate / 1000.0D * 1000.0D) / 100.0D);

            double gratuityTax = 0.0D;
            if (this.autoGratuityTaxed)
               gratuityTax = Math.round(order.autoGratuityAmount * taxAxy.rate / 1000.0D * 1000.0D) / 100.0D;
            taxAxy.tax += gratuityTax;
            order.totalTax += taxAxy.tax;
            // The sign is restored per authority after the positive amount has gone into totalTax;
            // the total's own sign is restored once, after the loop.
            if (taxableAmount < -0.0001D)
               taxAxy.tax *= -1.0D;
            order.taxAuthorities.set(i, taxAxy);
         }
      if (taxableAmount < -0.0001D)
         order.totalTax *= -1.0D;
      order.total = (order.subTotal + order.totalTax + order.autoGratuityAmount + order.preTipAmount);
   }

   /**
    * Adds up to two hidden lines holding the discount for taxable and nontaxable lines, where
    * discountItem.price is the discount fraction.
    */
   public void addDiscountItems(Order order, Item discountItem)
   {
      if ((order == null) || (order.lineItems == null))
         return;

      String user = order.user;
      if ((order.customer != null) && (order.customer.discountItemId != null))
         order.customer.discountItemId.compareTo(discountItem.code);

      int size = order.lineItems.size();
      double totalTaxableDiscountableAmount = 0.0D;
      double totalNontaxableDiscountableAmount = 0.0D;

      for (int i = 0; i < size; i++)
      {
         LineItem lineItem = (LineItem)order.lineItems.get(i);
         if ((!lineItem.noDiscount) && (!lineItem.isBundle))
            if (lineItem.taxable)
               totalTaxableDiscountableAmount += Math.round(lineItem.total * discountItem.price * 100.0D) / 100.0D * -1.0D;
            else
               totalNontaxableDiscountableAmount += Math.round(lineItem.total * discountItem.price * 100.0D) / 100.0D * -1.0D;
      }
      // Only a sum greater than the maximum is replaced by it; any other sum passes unchanged.
      if (totalTaxableDiscountableAmount - this.maximumTaxableAmount > 0.0001D)
         totalTaxableDiscountableAmount = this.maximumTaxableAmount;
      // A discount line is added only when its sum is nonzero beyond a 0.0001 tolerance.
      if ((totalTaxableDiscountableAmount > 0.0001D) || (totalTaxableDiscountableAmount < -0.0001D))
      {
         LineItem lineItem = new LineItem();
         lineItem.doNotPrint = true;
         lineItem.total = totalTaxableDiscountableAmount;
         lineItem.glSalesAccount = discountItem.salesAccount;
         // Takes the order's next line number and advances the counter, so the two added lines get
         // distinct ids.
         lineItem.id = (order.nextLineNumber++);
         lineItem.itemDescription = discountItem.description;
         lineItem.itemId = discountItem.code;
         lineItem.itemType = discountItem.type;
         // Marking the line noDiscount keeps it from being discounted again by later passes.
         lineItem.noDiscount = true;
         lineItem.price = lineItem.total;
         lineItem.quantity = 1.0D;
         lineItem.userId = order.user;
         lineItem.changedPrice = order.user;
         lineItem.taxable = true;
         lineItem.tax = new Tax();
         lineItem.tax.taxable = true;

         order.lineItems.add(lineItem);
      }
      if ((totalNontaxableDiscountableAmount > 0.0001D) || (totalNontaxableDiscountableAmount < -0.0001D))
      {
         LineItem lineItem = new LineItem();
         lineItem.doNotPrint = true;
         lineItem.total = totalNontaxableDiscountableAmount;
         lineItem.glSalesAccount = discountItem.salesAccount;
         lineItem.id = (order.nextLineNumber++);
         lineItem.itemDescription = discountItem.description;
         lineItem.itemId = discountItem.code;
         lineItem.itemType = discountItem.type;
         lineItem.noDiscount = true;
         lineItem.price = lineItem.total;
         lineItem.quantity = 1.0D;
         lineItem.userId = order.user;
         lineItem.changedPrice = order.user;
         lineItem.taxable = false;
         lineItem.tax = new Tax();
         lineItem.tax.taxable = false;

         order.lineItems.add(lineItem);
      }
   }

   public Order calculateTaxes(String orderXml) throws Exception
   {
      // Milliseconds since the epoch, used by the time-dependent price and sale rules.
      long time = new Date().getTime();
      return calculateTaxes(orderXml, time);
   }

   public Order calculateTaxes(String orderXml, long time) throws Exception
   {
      SalePriceAdjuster saleAdjust = new SalePriceAdjuster();

      Order order = new Order(orderXml, true);

      Item discountItem = null;
      if (!order.discountItem.isEmpty()) {
         discountItem = this.core.findItemByCode(order.discountItem);
      }
      Item loyaltyItem = null;
      if (order.customer != null)
      {
         // Balances are loaded before the redeemable state is set on the order.
         this.core.getLoyaltyPlanBalances(order.customer);

         this.core.setLoyaltyRedeemable(order);

         if (!order.customer.discountItemId.isEmpty())
         {
            loyaltyItem = this.core.findItemByCode(order.customer.discountItemId);
         }
      }
      Item comparisonItem = null;
      double totalDiscount = 0.0D;
      int upchargeIndex = -1;
      double sub = 0.0D;
      double tax = 0.0D;
      if (order.lineItems != null)
      {
         // use whichever discount item is present, or the larger one when both are
         if ((discountItem != null) && (loyaltyItem == null))
            comparisonItem = discountItem;
         else if ((discountItem == null) && (loyaltyItem != null))
            comparisonItem = loyaltyItem;
         else if ((discountItem != null) && (loyaltyItem != null))
         {
            // The price fields hold discount fractions. On a tie the loyalty item wins, and 0.10
            // against 0.15 picks the loyalty item.
            if (discountItem.price > loyaltyItem.price)
               comparisonItem = discountItem;
            else
               comparisonItem = loyaltyItem;
         }


         int size = order.lineItems.size();

         for (int i = 0; i < size; i++)
         {
            LineItem lineItem = (LineItem)order.lineItems.get(i);
            // Before a receipt number exists, each non-void, uncomped line with a nonzero original
            // price, whose price is unchanged or marked SRP, goes back to its original price. This
            // undoes the SRP-marked percentage discount from an earlier run, so it is not applied
            // twice.
            if ((order.receiptNumber < 1) && (!lineItem.status.equalsIgnoreCase("V")) && ((lineItem.changedPrice.trim().isEmpty()) || (lineItem.changedPrice.trim().contains("SRP"))) && (lineItem.compReason.isEmpty()) && ((lineItem.originalPrice < 0.0D) || (lineItem.originalPrice > 0.0D)))
            {
               lineItem.price = lineItem.originalPrice;
               if (lineItem.changedPrice.trim().contains("SRP"))
                  lineItem.changedPrice = "";
            }
            // Only the index of the last non-void upcharge line is kept; its total is set later
            // from the subtotal.
            if ((lineItem.itemType.contains("UPCHARGE")) && (!lineItem.status.contains("V")))
            {
               upchargeIndex = i;
            }
            else
            {
               BigDecimal quantity = new BigDecimal(String.valueOf(lineItem.quantity));
               // Decimal math on the string forms avoids binary artifacts: 2.675 × 3 = 8.025,
               // which HALF_UP rounds to 8.03.
               lineItem.total = new BigDecimal(String.valueOf(lineItem.price)).multiply(quantity).setScale(2, RoundingMode.HALF_UP).doubleValue();
            }
         }

         // The adjusters run in this fixed order on the same line items, so customer, price-level,
         // sale, group, flex and quantity pricing build on one another.
         if (order.customer != null)
         {
            CustomerPriceCalculator cpc = new CustomerPriceCalculator();
            cpc.setServerCore(this.core);
            cpc.calculateCustomerPrices(order);
         }
         PriceLevelCalculator priceLevelCalculator = new PriceLevelCalculator(this.core);
         priceLevelCalculator.updateOrderPriceLevelPrices(order);
         priceLevelCalculator.updatePriceLevelPrices(order, time);
         saleAdjust.setSalePrices(time, order, this.core);
         POSDataContainer foodStampTypes = this.core.getFoodStampTypes();
         // Reset because the line loop below adds onto these totals.
         order.snapNontaxable = 0.0D;
         order.snapTaxable = 0.0D;

         GroupItemPriceAdjuster groupItemPriceAdjust = new GroupItemPriceAdjuster();
         groupItemPriceAdjust.updateGroupItemPrices(order.lineItems);
         FlexGroupPriceAdjuster flexGroupPriceAdjust = new FlexGroupPriceAdjuster(this.core);
         flexGroupPriceAdjust.updateFlexGroupPrices(order.lineItems);
         flexGroupPriceAdjust.checkForComboFlexItems(order);

         QualifyingQtyTypesPriceAdjuster qtqAdjust = new QualifyingQtyTypesPriceAdjuster(this.core);
         qtqAdjust.updateQualifyingQtyPrices(order);

         for (int i = order.lineItems.size() - 1; i >= 0; i--)
         {
            LineItem lineItem = (LineItem)order.lineItems.get(i);
            // Upcharge lines and the order's own discount-item line add nothing to the subtotal or
            // the taxable base.
            if ((lineItem.itemType.contains("UPCHARGE")) || ((!order.discountItem.isEmpty()) && (lineItem.itemId.equalsIgnoreCase(order.discountItem))))
               continue;
            boolean carryOut = order.carryOut;
            // A line-level carry-out flag can only turn carry-out on, never off.
            if (lineItem.carryOut)
               carryOut = lineItem.carryOut;

            // Any one of these conditions makes the line untaxed, and the line's taxable flag is
            // cleared to match.
            boolean itemIsTaxed = true;
            if ((lineItem.tax != null) && (!lineItem.tax.taxable))
               itemIsTaxed = false;
            if ((carryOut) && (this.carryOutNotTaxed))
               itemIsTaxed = false;
            if ((order.delivery) && (this.carryOutNotTaxed))
               itemIsTaxed = false;
            if ((order.customer != null) && (!order.customer.taxable))
               itemIsTaxed = false;
            if ((!itemIsTaxed) || (lineItem.isBundle))
               lineItem.taxable = false;
            else
               tax += lineItem.total;
            if (!lineItem.isBundle)
            {
               sub += lineItem.total;
               // A line is discounted only when it allows discounts, is not void, and is either
               // not sale-priced or stacking is allowed.
               if ((!lineItem.noDiscount) && (!lineItem.status.contains("V")) && ((!lineItem.isSalePrice) || (this.allowStackingDiscounts)))
               {
                  // With no percentage discount, a ZEROPRICED line returns to its original price,
                  // and only the change in total is added to sub and tax.
                  if ((order.discountPercent == 0.0D) && (lineItem.changedPrice.compareToIgnoreCase("ZEROPRICED") == 0))
                  {
                     lineItem.price = lineItem.originalPrice;
                     // The new total replaces the one already added to sub and tax.
                     double restoredTotal = Math.round(lineItem.quantity * lineItem.price * 100.0D) / 100.0D;
                     if (itemIsTaxed)
                        tax += restoredTotal - lineItem.total;
                     sub += restoredTotal - lineItem.total;
                     lineItem.total = restoredTotal;
                  }
                  // The chosen discount item applies when its fraction is at least the current
                  // percent, and it then becomes the order percent for the lines that follow:
                  // 40.00 at 0.15 gives 6.00.
                  double thisItemDiscount = 0.0D;if ((comparisonItem != null) && (comparisonItem.price >= order.discountPercent))
                  {
                     thisItemDiscount = Math.round(lineItem.total * comparisonItem.price * 100.0D) / 100.0D;
                     order.discountPercent = comparisonItem.price;
                  }
                  else
                  {
                     if ((order.discountItem.isEmpty()) && (order.discountPercent > 0.0D) && ((lineItem.originalPrice == lineItem.price) || (this.allowStackingDiscounts)))
                     {
                        BigDecimal itemPrice = new BigDecimal(String.valueOf(lineItem.price));
                        BigDecimal discPercent = new BigDecimal(String.valueOf(order.discountPercent));
                        // The per-unit discount is rounded HALF_DOWN: 9.99 × 0.15 = 1.4985, which
                        // gives 1.50. The price drops to 8.49, and the SRP mark lets the next run
                        // restore it.
                        double percentItemPrice = itemPrice.multiply(discPercent).setScale(2, RoundingMode.HALF_DOWN).doubleValue();
                        thisItemDiscount = lineItem.quantity * percentItemPrice;
                        lineItem.price -= percentItemPrice;
                        lineItem.total = (Math.round(lineItem.quantity * lineItem.price * 100.0D) / 100.0D);
                        lineItem.changedPrice = (order.user + "SRP");
                     }
                     else if ((order.discountItem.isEmpty()) && (order.discountPercent > 0.0D))
                     {
                        // This line's discount is only reported in the order's discount amount;
                        // its price, sub and tax stay unchanged.
                        totalDiscount += Math.round(lineItem.originalPrice * lineItem.quantity * order.discountPercent * 100.0D) / 100.0D;
                     }
                  }
                  // sub and tax took the full total earlier, so the discount is taken off them
                  // here.
                  totalDiscount += thisItemDiscount;
                  if (itemIsTaxed)
                     tax -= thisItemDiscount;
                  sub -= thisItemDiscount;
               }
               if (foodStampTypes.indexOf(lineItem.itemType) > -1)
               {
                  double eligibleSnapTotal = lineItem.total;

                  // With an item discount, only the undiscounted share counts toward SNAP: 20.00
                  // at 0.10 gives 18.00. A percentage discount has already lowered the total.
                  if ((!lineItem.noDiscount) && (comparisonItem != null) && (comparisonItem.price >= order.discountPercent))
                  {
                     double undiscountedShare = 1.0D - comparisonItem.price;
                     eligibleSnapTotal = Math.round(lineItem.total * undiscountedShare * 100.0D) / 100.0D;
                  }

                  if (lineItem.taxable)
                     order.snapTaxable += eligibleSnapTotal;
                  else
                     order.snapNontaxable += eligibleSnapTotal;
               }
            }
            else
            {
               // A bundle is priced from its component lines, and it was already left out of sub
               // and tax.
               lineItem.price = getBundlePrice(order.lineItems, lineItem.id);
               lineItem.total = (lineItem.price * lineItem.quantity);
            }
         }
         order.taxableSubTotal = tax;
      }
      else
      {
         order.taxableSubTotal = 0.0D;
      }

      // SNAP tendered beyond the SNAP-nontaxable amount comes off the taxable base. With tendered
      // 30, nontaxable 10 and taxable 50, the base becomes 30; an excess of 60 would set it to 0.
      if ((order.snapTendered > 0.0001D) && (order.snapTendered - order.snapNontaxable > 0.0001D))
      {
         if (order.snapTendered - order.snapNontaxable > order.taxableSubTotal)
            order.taxableSubTotal = 0.0D;
         else if (order.snapTendered > order.snapNontaxable)
            order.taxableSubTotal -= order.snapTendered - order.snapNontaxable;
      }
      // The same rule mirrored for negative tenders on refunds.
      if ((order.snapTendered < -0.0001D) && (order.snapTendered - order.snapNontaxable < -0.0001D))
      {
         if (order.snapTendered - order.snapNontaxable < order.taxableSubTotal)
            order.taxableSubTotal = 0.0D;
         else if (order.snapTendered < order.snapNontaxable)
            order.taxableSubTotal -= order.snapTendered - order.snapNontaxable;
      }
      order.discountAmount = (Math.round(totalDiscount * 100.0D) / 100.0D);
      order.subTotal = sub;
      // Reset on each call so one order's gratuity setting does not carry into the next.
      this.autoGratuityTaxed = false;
      order.autoGratuityAmount = 0.0D;
      int autoGratuityCount = this.core.getAutoGratuitySize();
      // A count of -1 applies the gratuity at any guest count, and a positive count sets the
      // minimum guest count (6 with 8 guests applies). A count of 0 never applies it.
      if ((order.autoGratuity) && ((order.subTotal > 0.0001D) || (order.subTotal < -0.0001D)) && ((autoGratuityCount == -1) || ((autoGratuityCount > 0) && (order.guestCount >= autoGratuityCount))))
      {
         Item gratuityItem = this.core.getGratuityItem();
         if (gratuityItem != null)
         {
            // Gratuity is the subtotal times the gratuity item's fraction: 200.00 at 0.18 gives
            // 36.00.
            order.autoGratuityAmount = (Math.round(order.subTotal * gratuityItem.price * 100.0D) / 100.0D);
            this.autoGratuityTaxed = gratuityItem.taxable;
         }
      }
      if (upchargeIndex != -1)
      {
         LineItem upchargeItem = (LineItem)order.lineItems.get(upchargeIndex);
         // The upcharge's list value is a fraction of the subtotal. The result raises subTotal but
         // not taxableSubTotal.
         upchargeItem.total = (Math.round(order.subTotal * upchargeItem.list * 100.0D) / 100.0D);
         upchargeItem.price = upchargeItem.total;

         order.subTotal += upchargeItem.total;
         order.lineItems.set(upchargeIndex, upchargeItem);
      }
      // The cap applies after the SNAP reductions, so 1500.00 with a maximum of 1200 becomes 1200.
      if (order.taxableSubTotal - this.maximumTaxableAmount > 0.0001D)
      {
         order.taxableSubTotal = this.maximumTaxableAmount;
      }
      calculateOrderTaxes(order);

      return order;
   }

   /**
    * Recomputes a closed order. Taxes come from the parsed taxable subtotal first, and the
    * percentage discount is taken off the subtotal afterwards.
    */
   public Order calculateClosedOrderTaxes(String orderXml)
      throws Exception
   {
      Order order = new Order(orderXml, true);

      Item gratuityItem = this.core.getGratuityItem();
      // The gratuity item decides whether gratuity is taxed, since no auto-gratuity rules run
      // here.
      this.autoGratuityTaxed = (gratuityItem != null) && (gratuityItem.taxable);

      calculateOrderTaxes(order);

      Vector lineItems = order.lineItems;

      double totalDiscount = 0.0D;
      if (lineItems != null)
      {
         for (int i = order.lineItems.size() - 1; i >= 0; i--)
         {
            LineItem lineItem = (LineItem)order.lineItems.get(i);
            if ((!lineItem.status.equalsIgnoreCase("V")) && (!lineItem.noDiscount))
            {
               if ((order.discountItem.isEmpty()) && (order.discountPercent > 0.0D) && (lineItem.originalPrice == lineItem.price))
               {
                  // A line still at its original price is discounted on its vatGross, and its unit
                  // price is reduced to match.
                  totalDiscount += Math.round(lineItem.vatGross * order.discountPercent * 100.0D) / 100.0D;
                  lineItem.price = (Math.round(lineItem.price * (1.0D - order.discountPercent) * 100.0D) / 100.0D);
               }
               else if ((order.discountItem.isEmpty()) && (order.discountPercent > 0.0D))
               {
                  totalDiscount += Math.round(lineItem.originalPrice * lineItem.quantity * order.discountPercent * 100.0D) / 100.0D;
               }
            }
         }
      }
      order.discountAmount = (Math.round(totalDiscount * 100.0D) / 100.0D);
      order.subTotal -= order.discountAmount;
      // The subtotal is rounded to three decimal places before the total is rebuilt from it.
      order.subTotal = (Math.round(order.subTotal * 1000.0D) / 1000.0D);
      order.total = (order.subTotal + order.totalTax + order.autoGratuityAmount + order.preTipAmount);

      return order;
   }

   public void output(String output)
   {
      this.core.input(output);
   }

   /**
    * Applies customer prices first, then price-level prices for the given level, to a group of
    * items rather than an order.
    */
   public void getPriceLevelPrices(POSDataContainer itemGroup, long now, Customer customer, int priceLevel)
   {
      CustomerPriceCalculator cpc = new CustomerPriceCalculator();
      cpc.setServerCore(this.core);
      cpc.calculateCustomerPrices(itemGroup, customer);

      PriceLevelCalculator priceLevelCalculator = new PriceLevelCalculator(this.core);
      priceLevelCalculator.updatePriceLevelPrices(itemGroup, now, priceLevel);
   }

   public void getItemPriceLevelPrice(Item thisItem, long now)
   {
      PriceLevelCalculator priceLevelCalculator = new PriceLevelCalculator(this.core);
      priceLevelCalculator.setItemPriceLevelPrice(thisItem, now);
   }

   public void checkFlexGroupItemInEffect(Item thisItem, long time)
   {
      FlexGroupPriceAdjuster flexGroupPriceAdjust = new FlexGroupPriceAdjuster(this.core);
      flexGroupPriceAdjust.checkFlexGroupItem(thisItem, time);
   }

   /**
    * Sums the totals of every line whose masterItem equals the bundle's id, skipping null entries;
    * with no components it returns 0.
    */
   private double getBundlePrice(Vector lineItems, int id)
   {
      int size = lineItems.size();
      double price = 0.0D;

      for (int i = 0; i < size; i++)
      {
         LineItem lineItem = (LineItem)lineItems.get(i);
         if ((lineItem != null) && (lineItem.masterItem == id))
            price += lineItem.total;
      }
      return price;
   }

   public int getType()
   {
      return TAX_CALCULATOR;
   }

   public String getCarryOutTaxCode()
   {
      return "";
   }

   /**
    * Prices here never include tax, which is why the conversion methods below return the price
    * unchanged.
    */
   public boolean isVatIncluded()
   {
      return false;
   }

   public void calculatePriceWithTax(Item thisItem) {}

   public void calculatePriceWithTax(POSDataContainer itemGroup) {}

   public double getPriceWithTaxIncluded(double price, String taxCode)
   {
      return price;
   }

   public double getPriceBeforeTax(double price, String taxCode)
   {
      return price;
   }

   public double getAutoGratuityTax(Order order, Hashtable vatTable)
   {
      // Gratuity tax is already included in calculateOrderTaxes, so no separate amount is reported
      // here.
      return 0.0D;
   }
}
