/*
 * Calculates sales tax, discounts and totals for orders that arrive as XML, acting as the tax
 * handler that `initialize` registers with the server core. `initialize` must run first, because
 * it stores the core and reads the food-stamp types and option values that later calls rely on.
 * `calculateTaxes` stores the pricing time and parses the order, then `calculateOrderTaxes` runs
 * four steps. It resets the totals, chooses a discount, reruns the pricing adjusters and adds up
 * the food amount. It then walks the lines backwards to pick a VAT code for each line and add to
 * the tax and subtotal. Last, it prices any upcharge from the subtotal and adds the tax on the
 * auto-gratuity. `calculateClosedOrderTaxes` rebuilds the totals from the VAT amounts already
 * stored on each line, without any catalog lookups.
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
import QuasaLix.ValueAddedTax;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class TorroRioOntario implements ZenveRelTaxBase, ServerObject{
  /**
   * Set in `initialize` and used by nearly every method, so calling anything before `initialize`
   * has no core to work with.
   */
  ServerCore core = null;
  POSData posLocalData = null;
  /**
   * Reloaded at the start of each `calculateOrderTaxes`. Lookups build an `Item` holding only a
   * code and call `indexOf`, so whether a line finds its item depends on how `Item` equality
   * treats that code.
   */
  POSDataContainer itemsList = null;
  /**
   * Loaded once in `initialize`. Every use checks it for null, and a null list means no item
   * counts as a food type.
   */
  POSDataContainer foodStampTypesList = null;
  POSDataContainer vatRecords = null;
  String carryOutTaxCode = null;
  /**
   * Written by `calculateTaxes(String,long)` and read by the price-level and sale-price steps. A
   * direct call to `calculateOrderTaxes` uses whatever time was stored last, which is 0 before any
   * call.
   */
  long localTime = 0;
  /**
   * If the order's food amount, after discount, is at or below this limit, food-type items are
   * taxed with code "G". The limit defaults to 4.0.
   */
  double threshholdLimit = 4.0d;
  boolean allowStackingDiscounts = false;
  
  public TorroRioOntario(){
    super();
  }
  
  public void initialize(ServerCore core, Hashtable options){
    String optionValue = null;
    
    this.core = core;
    core.setTaxHandler(this);
    core.input("\nTorroRioOntario started...\n");
   
    // `Double.valueOf` throws a `NumberFormatException` for a non-numeric value, so a bad
    // threshold option stops `initialize` at this point.
    optionValue = (String) options.get("ThreshholdAmount");
    if(optionValue != null && !optionValue.isEmpty()){
      threshholdLimit = Double.valueOf(optionValue).doubleValue();
    }
    
    carryOutTaxCode = (String) options.get("CarryOutTaxCode");
    String allowStackingOption = (String) options.get("AllowStackingDiscounts");
    if(allowStackingOption != null){
      try{
        // `parseBoolean` gives true only for "true" in any letter case; every other value gives
        // false.
        allowStackingDiscounts = Boolean.parseBoolean(allowStackingOption);          
      }catch(Exception e){
        allowStackingDiscounts = false;
      }
    }
    
    foodStampTypesList = core.getFoodStampTypes();
  }
  
  /**
   * Groups the discount by tax code: each discountable line that is not a bundle adds a negative
   * share of its total and VATs into one hidden line per tax code. Each share is the amount times
   * `discountItem.price`, rounded to cents. For example, a line total of 12.34 at 0.10 gives
   * 1.234, which rounds to 1.23 and is added as -1.23.
   */
  public void addDiscountItems(Order order, Item discountItem){
    
  if(order != null && order.lineItems != null){
    String userId = order.user;
    int discountItemId = -1;
    int numLineItems = -1; 
    Hashtable discountItems = new Hashtable();
    Vector newList = null;
    LineItem lineItem = null;
    LineItem discountLineItem = null;
    
    if(order.customer != null && order.customer.discountItemId != null){
      discountItemId = order.customer.discountItemId.compareTo(discountItem.code);
    }
    
    numLineItems = order.lineItems.size();
    //build discount lines, one per tax code
    for(int i=0; i<numLineItems; i++){
      lineItem = (LineItem)order.lineItems.get(i);
      if(!lineItem.noDiscount && !lineItem.isBundle){
        discountLineItem = (LineItem)discountItems.get(lineItem.taxCode);
        if(discountLineItem == null){
          discountLineItem = new LineItem();
          discountLineItem.doNotPrint = true;
          discountLineItem.glSalesAccount = discountItem.salesAccount;
          // Each new discount line takes the order's next line number and moves the counter on, so
          // the line ids stay unique.
          discountLineItem.id = order.nextLineNumber++;
          discountLineItem.itemDescription = discountItem.description;
          discountLineItem.itemId = discountItem.code;
          discountLineItem.itemType = discountItem.type;
          discountLineItem.noDiscount = true;
          discountLineItem.quantity = 1;
          discountLineItem.userId = order.user; 
          discountLineItem.changedPrice = order.user; 
          discountLineItem.taxCode = lineItem.taxCode;
          discountLineItem.displayOnRemote = false;
          discountItems.put(lineItem.taxCode, discountLineItem);
        }
        
        // Set to zero because a discount line carries only the tax and total offsets, not a gross
        // amount.
        discountLineItem.vatGross = 0;
        discountLineItem.vatTax1 = discountLineItem.vatTax1+ ((Math.round(lineItem.vatTax1*(discountItem.price)*100.0d)/100.0d) * -1);
        discountLineItem.vatTax2 = discountLineItem.vatTax2+ ((Math.round(lineItem.vatTax2*(discountItem.price)*100.0d)/100.0d) * -1);
        discountLineItem.total = discountLineItem.total+((Math.round(lineItem.total*(discountItem.price)*100.0d)/100.0d) * -1);
        // The quantity is 1, so the price is kept equal to the running total.
        discountLineItem.price = discountLineItem.total;
      }  
    }      
    
    //add non-zero discount items to list
    newList = new Vector(discountItems.values());
    numLineItems = newList.size();
    for(int i=0; i<numLineItems; i++){
      discountLineItem = (LineItem)newList.get(i);
      // The ±0.0001 band treats leftover floating-point error as zero, so tax codes that got no
      // discount add no line.
      if(discountLineItem.total < -0.0001 || discountLineItem.total > 0.0001)
          order.lineItems.add(discountLineItem);
    }
    }
  }
  
  public Order calculateTaxes(String orderAsXML) throws Exception{
    // Uses the current clock time in milliseconds as the pricing time.
    return calculateTaxes(orderAsXML, (new Date()).getTime());
  }
  
  public Order calculateTaxes(String orderAsXML, long time) throws Exception{
    Order order = null;
    // Stored before parsing so that every pricing step in `calculateOrderTaxes` sees the same
    // time.
    localTime = time;
    
    order = new Order(orderAsXML, true);
    calculateOrderTaxes(order);
    
    return order;
  }
  
  /**
   * Recalculates a live order in place; each pass reads the prices the one before it left behind.
   * The tax per line is worked out on the discounted amount `priceToTax`, while the line's own VAT
   * fields are worked out on its full total.
   */
  public void calculateOrderTaxes(Order order) throws Exception{
    Item discountItem = null, customerDiscountItem = null;
    LineItem lineItem = null;
    ValueAddedTax tax = null, customerTax = null;
    SalePriceAdjuster salePriceAdjuster = null;
    boolean thisTaxable =  false;
    Hashtable vatTable = null;
    String taxCode = null;
    int numberOfLineItems = -1;
    int upchargeItemIndex = -1;
    int foundItemIndex = -1;
    double discountAmount = 0;
    double exceptFoodSubTotal = 0.0d;
    
    // Reset so that running the method again on the same order does not add to the old totals.
    order.totalTax = 0.0d;
    order.subTotal = 0.0d;
    order.taxableSubTotal = 0;
    salePriceAdjuster = new SalePriceAdjuster();
    itemsList = core.getItemList();
    
    //check if we have a discount item to apply
    if(!order.discountItem.isEmpty()){
      discountItem = core.findItemByCode(order.discountItem);
    }
    
    vatTable = core.getVatTable();
    
    //check if we need to use a customer discount instead
    if(order.customer != null){
      core.getLoyaltyPlanBalances(order.customer);
      core.setLoyaltyRedeemable(order);
      if(!order.customer.discountItemId.isEmpty()){
        customerDiscountItem = core.findItemByCode(order.customer.discountItemId);
      }
    }
    
    if(order.lineItems != null){
      //now we need to decide which is bigger, the customer's discount, or the staff discount to use
      if(discountItem == null && customerDiscountItem != null){
        discountItem = customerDiscountItem;
      }
      else if(discountItem != null && customerDiscountItem != null){
        if(!(discountItem.price > customerDiscountItem.price)){
          discountItem = customerDiscountItem; 
        }
      }
      
      numberOfLineItems = order.lineItems.size();
      //first pass to reset prices and compute line totals
      for(int i=0; i<numberOfLineItems; i++){
        lineItem = (LineItem)order.lineItems.get(i);
        //clearing out this price flag to allow price level calculations
        if(order.receiptNumber < 1 && !lineItem.status.equalsIgnoreCase("V") 
                && (lineItem.changedPrice.trim().isEmpty() 
                || lineItem.changedPrice.trim().contains("SRP")) 
                && lineItem.compReason.isEmpty()){
          if(lineItem.originalPrice < 0 || lineItem.originalPrice > 0){
            lineItem.price = lineItem.originalPrice;
            if(lineItem.changedPrice.trim().contains("SRP")){
              lineItem.changedPrice = "";
            }
          }
        }
        // Only the last upcharge line that is not voided is remembered. Its total is left for the
        // end, once the subtotal is known.
        if(lineItem.itemType.contains("UPCHARGE") && !lineItem.status.contains("V")){
          upchargeItemIndex = i;
          continue;
        }else{
          //round off the line total to two decimal places
          BigDecimal bigDecimalQuantity = new BigDecimal(String.valueOf(lineItem.quantity));
          // Building each `BigDecimal` from a String avoids binary rounding error. For example, a
          // price of 2.675 at quantity 1 gives 2.68 with HALF_UP, where the double form of 2.675
          // sits just below the half.
          lineItem.total = new BigDecimal(String.valueOf(lineItem.price)).multiply(bigDecimalQuantity).setScale(2,RoundingMode.HALF_UP).doubleValue();        
        }
      }
      //do item pricing before we start calculating taxes
      if(order.customer != null){
        CustomerPriceCalculator customerPriceCalculator = new CustomerPriceCalculator();
        customerPriceCalculator.setServerCore(core);
        customerPriceCalculator.calculateCustomerPrices(order);
      }
              
      PriceLevelCalculator priceLevelCalculator = new PriceLevelCalculator(core);
      priceLevelCalculator.updateOrderPriceLevelPrices(order);
      priceLevelCalculator.updatePriceLevelPrices(order, localTime);
                  
      salePriceAdjuster.setSalePrices(localTime, order, core);
          
      GroupItemPriceAdjuster groupItemPriceAdjuster = new GroupItemPriceAdjuster();
      groupItemPriceAdjuster.updateGroupItemPrices(order.lineItems);
          
      FlexGroupPriceAdjuster flexItemPriceAdjuster = new FlexGroupPriceAdjuster(core);
      flexItemPriceAdjuster.updateFlexGroupPrices(order.lineItems);
      flexItemPriceAdjuster.checkForComboFlexItems(order);

      QualifyingQtyTypesPriceAdjuster qualifyingPriceAdjuster = new QualifyingQtyTypesPriceAdjuster(core);
      qualifyingPriceAdjuster.updateQualifyingQtyPrices(order);
          
      // The size is read again after the adjusters have run on the order.
      numberOfLineItems = order.lineItems.size();
      // Adds up quantity times price, less the chosen discount fraction, for lines whose catalog
      // type is a food-stamp type and that allow discounts. For example, 2 × 1.50 with a 0.10
      // discount adds 2.70, which is below the default 4.0 limit.
      for(int j = 0; j < numberOfLineItems; j++){
        Item dummyItem = null;
        String foundItemType = null;
        lineItem = (LineItem)order.lineItems.get(j);
                  
        if (lineItem.isBundle)
          continue;
                  
        dummyItem = new Item();
        dummyItem.code = lineItem.itemId;
        foundItemIndex = itemsList.indexOf(dummyItem);
        if(foundItemIndex != -1){
          foundItemType = ((Item)itemsList.get(foundItemIndex)).type;
          //food items add to the amount checked against the exemption threshold
          if(foundItemType == null || foundItemType.isEmpty())
            continue;
          if(foodStampTypesList == null || foodStampTypesList.indexOf(foundItemType) == -1)
            continue;
          if(lineItem.noDiscount) 
            continue;

          //apply any discount to the food amount
          if(discountItem != null && discountItem.price >= order.discountPercent){
            exceptFoodSubTotal = exceptFoodSubTotal+(lineItem.quantity*lineItem.price*(1-discountItem.price));
          }else if(order.discountItem.isEmpty() && order.discountPercent > 0 && lineItem.originalPrice == lineItem.price){
            exceptFoodSubTotal = exceptFoodSubTotal+(lineItem.quantity * lineItem.price * (1-order.discountPercent));
          }else{
            exceptFoodSubTotal = exceptFoodSubTotal+(lineItem.quantity * lineItem.price);
          }
        }
      }
      
      // Walks backwards so that the component lines of a bundle that follow it in the list are
      // repriced before `getBundlePrice` adds up their totals.
      for(int j = numberOfLineItems-1; j >= 0; j--){
        lineItem = (LineItem)order.lineItems.get(j);
        if (lineItem.itemType.contains("UPCHARGE")){   
          //upcharge items are priced after the subtotal is known
          continue;
        }
        if (lineItem.isBundle){
          // A bundle line takes the sum of its components as its price. It adds nothing to the
          // subtotal or the tax, because its components are counted on their own.
          double bundleItemPrice = getBundlePrice(order.lineItems, lineItem.id);
          lineItem.price = bundleItemPrice;
          lineItem.total = lineItem.price * lineItem.quantity;
        }else{
          Item dummyItem = new Item();
          double priceToTax = 0d;
          dummyItem.code = lineItem.itemId;
          foundItemIndex = itemsList.indexOf(dummyItem);
          if(foundItemIndex != -1){
            dummyItem = (Item)itemsList.get(foundItemIndex);
          }else{
            dummyItem = null;
          }
          //at this point in the routine, we always want to tax the full price
          //if its a discount item, don't charge tax on it
          if(!order.discountItem.isEmpty() && lineItem.itemId.equalsIgnoreCase(order.discountItem)){
            priceToTax = 0 ;
          }else{
            priceToTax = lineItem.total;
            if(!lineItem.noDiscount && !lineItem.status.contains("V")){ //skip items excluded from discounts and voided items
              if(!lineItem.isSalePrice || allowStackingDiscounts){
                // With no order percent, a line flattened to "ZEROPRICED" gets its original price
                // and total back.
                if(order.discountPercent == 0 && lineItem.changedPrice.compareToIgnoreCase("ZEROPRICED") == 0){
                  //reverse a zero-priced flattening of the price
                  lineItem.price = lineItem.originalPrice;
                  lineItem.total = Math.round(lineItem.price*lineItem.quantity*100d)/100d;
                  priceToTax = lineItem.total;
                }
                // The line total stays at full price and only the taxed amount is reduced. For
                // example, a total of 10.00 at 0.20 is taxed on 8.00 and adds 2.00 to the
                // discount.
                if(discountItem != null && discountItem.price >= order.discountPercent){
                  double lineNetPrice = lineItem.total;
                  priceToTax = Math.round((lineNetPrice * (1 - discountItem.price))*100d)/100d; //round it to 2 decimals
                  order.discountPercent = discountItem.price;
                  discountAmount = discountAmount + (Math.round((lineItem.total * discountItem.price)*100d)/100d);
                }else if(order.discountItem.isEmpty() && order.discountPercent > 0 && (lineItem.originalPrice == lineItem.price || allowStackingDiscounts)){
                  // The unit discount is rounded HALF_DOWN. For example, 3.25 × 0.10 = 0.325
                  // becomes 0.32, so the price drops to 2.93 and quantity 2 gives a total of 5.86
                  // and a discount of 0.64.
                  BigDecimal dPrice = new BigDecimal(String.valueOf(lineItem.price)).multiply(new BigDecimal(String.valueOf(order.discountPercent))).setScale(2, RoundingMode.HALF_DOWN);
                  discountAmount = discountAmount + lineItem.quantity * dPrice.doubleValue();
                  lineItem.price = lineItem.price - dPrice.doubleValue();
                  lineItem.total = Math.round(lineItem.price*lineItem.quantity*100d)/100d;
                  // The "SRP" marker tells the first pass of the next recalculation to restore the
                  // original price before discounting again.
                  lineItem.changedPrice = order.user+"SRP";
                  priceToTax = lineItem.total;
                }else if(order.discountItem.isEmpty() && order.discountPercent > 0){
                  // The line's price was already changed, so it keeps that price. Only the
                  // discount it would have received on its original price is counted.
                  discountAmount = discountAmount + (Math.round((lineItem.originalPrice*lineItem.quantity*order.discountPercent)*100d)/100d);
                }
              }
            }
            // A carry-out flag on the line can only switch carry-out on, never off.
            boolean carryOut = order.carryOut;
            if(lineItem.carryOut)
              carryOut = lineItem.carryOut;
            
            // An item missing from the catalog is treated as taxable, and a tax-exempt customer
            // makes every line non-taxable.
            thisTaxable = dummyItem == null || dummyItem.taxable;
            if(order.customer != null && !order.customer.taxable)
              thisTaxable = false;
            
            if(thisTaxable){
              if(dummyItem != null){
                dummyItem = (Item)itemsList.get(foundItemIndex);
                taxCode = null;
                tax = null;
                if(dummyItem.vatCode != null && !dummyItem.vatCode.trim().isEmpty()){
                  taxCode = dummyItem.vatCode;
                  // The line's own tax code replaces the item's VAT code unless the item's type is
                  // a food-stamp type.
                  if(!lineItem.taxCode.isEmpty() && (foodStampTypesList == null || (foodStampTypesList != null && foodStampTypesList.indexOf(dummyItem.type) == -1)))
                    taxCode = lineItem.taxCode;
                  // Of the item's code and the customer's code, the one with the lower combined
                  // rate is used. When the customer has a code, the carry-out choice below is
                  // skipped.
                  if(order.customer != null && !order.customer.taxCode.trim().isEmpty()){
                    tax = (ValueAddedTax)vatTable.get(taxCode);
                    customerTax = (ValueAddedTax)vatTable.get(order.customer.taxCode);
                    //use the customer's tax if it is lower
                    if(tax != null && customerTax != null){
                      double maxTax = tax.rate + tax.rate2;
                      if((customerTax.rate + customerTax.rate2) < maxTax){
                        taxCode = order.customer.taxCode;
                        tax = customerTax;
                      }
                    }
                  }else if(carryOut || order.delivery){
                    // For carry-out or delivery, the configured code is used if it is in the VAT
                    // table. Otherwise the code falls back to the line's code, or else the item's
                    // VAT code.
                    taxCode = carryOutTaxCode;
                    if(taxCode != null && !taxCode.isEmpty())
                      tax = (ValueAddedTax) vatTable.get(taxCode);
                    else
                      tax = null;
                    if(tax == null){
                      //use the first one defined for the item
                      if(!lineItem.taxCode.trim().isEmpty())
                        taxCode = lineItem.taxCode;
                      else
                        taxCode = dummyItem.vatCode;
                    }
                  }
                  
                  // Looks the tax up again from the final code, so `tax` always matches whatever
                  // code was chosen above.
                  if(taxCode != null && !taxCode.isEmpty()){
                      tax = (ValueAddedTax)vatTable.get(taxCode);
                  }
                  
                  //food items under the threshold use the "G" tax
                  if(exceptFoodSubTotal <= threshholdLimit){
                    String itemType = dummyItem.type;
                    if(itemType != null && !itemType.isEmpty()){
                      if(foodStampTypesList != null && foodStampTypesList.indexOf(itemType) != -1){
                        taxCode = "G";
                        tax = (ValueAddedTax) vatTable.get("G");
                      }
                    }
                  }

                  if(tax == null){
                    core.input("Item VAT Not Found for id = "+lineItem.itemId);
                  }else{
                  // The rate is a percentage: the line total times the rate, divided by 100,
                  // rounded to cents. For example, 10.00 at rate 13 gives 1.30.
                  lineItem.vatTax1 = Math.round(lineItem.total*tax.rate/1000f*1000f)/100d;
                  final double vat1 = Math.round(priceToTax*tax.rate/1000f*1000f)/100d;
                  final double vat2;
                  // A piggyback second tax is charged on the net amount plus the first tax. For
                  // example, 10.00 at rates 5 and 8 gives 0.50, then 8% of 10.50, which is 0.84.
                  if(tax.isPiggyBack){
                    double netPlusVat = lineItem.total + lineItem.vatTax1;
                    lineItem.vatTax2 = Math.round(netPlusVat*tax.rate2/1000f*1000f)/100d;
                    vat2 = Math.round((priceToTax + vat1)*tax.rate2/1000f*1000f)/100d;
                  }else{
                    lineItem.vatTax2 = Math.round(lineItem.total*tax.rate2/1000f*1000f)/100d;
                    vat2 = Math.round((priceToTax)*tax.rate2/1000f*1000f)/100d;
                  }

                  lineItem.taxCode = taxCode;
                  order.totalTax = order.totalTax + vat1 + vat2;
                  // Only lines that found a VAT record add to the taxable subtotal.
                  order.taxableSubTotal = order.taxableSubTotal + priceToTax;
                  }
                }else{
                  core.input("Item VAT Not Found for id = "+lineItem.itemId);
                }
              }else{
                core.input("Item detail information Not Found for id = "+lineItem.itemId);
              }
            }else{
              lineItem.taxable = false;
            }
          }
          // The subtotal gets the discounted amount, so it is already net of any discount-item
          // discount.
          order.subTotal += priceToTax;
        }
      }
    }

    //check for an upcharge item and price it from the subtotal
    if(upchargeItemIndex != -1){
      LineItem upchargeItem = (LineItem) order.lineItems.get(upchargeItemIndex);
      upchargeItem.total = Math.round((order.subTotal*upchargeItem.list)*100d)/100d;
      upchargeItem.price = upchargeItem.total;
      
      order.subTotal += upchargeItem.total;
      order.lineItems.set(upchargeItemIndex,  upchargeItem);
    }

    // Runs after the upcharge is added, so the gratuity is based on the subtotal with the upcharge
    // included.
    double autoGrattuityTax = getAutoGratuityTax(order, vatTable);
    order.totalTax += autoGrattuityTax;
    
    order.total = order.subTotal + order.totalTax + order.autoGratuityAmount + order.preTipAmount;
    order.discountAmount = Math.round(discountAmount*100d)/100d;
  }

  /**
   * Rebuilds the totals of a closed order from its stored line values, with no catalog lookups.
   * Voided lines are skipped, and each line's stored VATs add to the tax.
   */
  public Order calculateClosedOrderTaxes(String orderAsXML) throws Exception{
    Order order = new Order(orderAsXML, true);
    double addDiscountAmount = 0;
    LineItem lineItem = null;
    
    order.totalTax = 0.0d;
    order.subTotal = 0.0d;
    order.taxableSubTotal = 0;
    
    if(order.lineItems != null){
      int numberOfLineItems = order.lineItems.size() - 1;
      for(int i = numberOfLineItems; i >= 0; i--){
        lineItem = (LineItem)order.lineItems.get(i);
        if (lineItem.status.equalsIgnoreCase("V")){
          continue;
        }                
        //we only want to recalculate the discount if there isn't an override already set
        if(!lineItem.noDiscount){
          if(order.discountItem.isEmpty() && order.discountPercent > 0 && lineItem.originalPrice == lineItem.price){
            // The line's percent discount is based on `vatGross`, and its price is reduced in
            // place.
            addDiscountAmount += Math.round((lineItem.vatGross * order.discountPercent)*100d)/100d;
            lineItem.price = Math.round((lineItem.price * (1 - order.discountPercent))*100d)/100d;
          }else if(order.discountItem.isEmpty() && order.discountPercent > 0){
            addDiscountAmount += Math.round((lineItem.originalPrice * lineItem.quantity * order.discountPercent)*100d)/100d;
          }
        }
        
        order.totalTax += lineItem.vatTax1 + lineItem.vatTax2;
        // A line counts toward the taxable subtotal only when its first VAT is nonzero.
        if(lineItem.vatTax1 != 0d){
          order.taxableSubTotal = order.taxableSubTotal + lineItem.total; 
        }                 
        order.subTotal += lineItem.total;
      }
    }
    
    order.discountAmount = Math.round(addDiscountAmount*100d)/100d;
    // The recorded discount is subtracted from the summed totals, and the result is rounded to
    // three decimal places.
    order.subTotal = order.subTotal - order.discountAmount;
    order.subTotal = Math.round(order.subTotal*1000D)/1000d;
    
    double autoGrattuityTax = getAutoGratuityTax(order, core.getVatTable());
    order.totalTax += autoGrattuityTax;
    
    order.total = order.subTotal + order.totalTax + order.autoGratuityAmount + order.preTipAmount;
    
    return order;
  }
  
  public void output(String message){
    core.input(message);
  }
  
  /**
   * Applies customer prices to a whole item container first, then price-level prices for the given
   * level and time.
   */
  public void getPriceLevelPrices(POSDataContainer items, long time, Customer customer, int priceLevel){
    CustomerPriceCalculator customerPriceCalculator = new CustomerPriceCalculator();
    customerPriceCalculator.setServerCore(core);
    customerPriceCalculator.calculateCustomerPrices(items, customer);
    
    PriceLevelCalculator priceLevelCalculator = new PriceLevelCalculator(core);
    priceLevelCalculator.updatePriceLevelPrices(items, time, priceLevel);
  }
  
  public void getItemPriceLevelPrice(Item item, long time){
    PriceLevelCalculator priceLevelCalculator = new PriceLevelCalculator(core);
    priceLevelCalculator.setItemPriceLevelPrice(item, time);
  }
  
  public void checkFlexGroupItemInEffect(Item item, long time){
    FlexGroupPriceAdjuster flexItemPriceAdjuster = new FlexGroupPriceAdjuster(core);
    flexItemPriceAdjuster.checkFlexGroupItem(item, time);
  }
  
  /**
   * Adds up the totals of the lines whose `masterItem` equals the given line id, skipping null
   * entries. It returns 0 when no line matches.
   */
  private double getBundlePrice(Vector orderItems, int masterBundleRowId){
    LineItem newLineItem = null;
    int numberOfLineItems = orderItems.size();
    double sum = 0;
    
    for(int j = 0; j < numberOfLineItems; j++){
      newLineItem = (LineItem) orderItems.get(j);
      if (newLineItem != null && newLineItem.masterItem == masterBundleRowId){
        sum = sum + newLineItem.total;
      }
    }
    
    return sum;
  }
  
  /**
   * Sets the order's auto-gratuity amount and returns the tax on it. For example, a subtotal of
   * 80.00 with a gratuity price of 0.18 gives 14.40, and a rate of 13 on that gives 1.87.
   */
  public double getAutoGratuityTax(Order order, Hashtable vatTable){
    Item gratuityItem = null;
    ValueAddedTax tax = null;
    double taxAmount = 0;
    double autoGratuitySize = -1;
        
    // Cleared first, so an order that no longer qualifies ends up with no gratuity.
    order.autoGratuityAmount = 0;

    autoGratuitySize = core.getAutoGratuitySize();
    // A size of -1 applies the gratuity at any guest count. A positive size needs at least that
    // many guests, and a subtotal of zero never qualifies.
    if(order.autoGratuity && (order.subTotal > 0.0001 || order.subTotal < -0.0001) && (autoGratuitySize == -1 || (autoGratuitySize > 0 && order.guestCount >= autoGratuitySize)))
      gratuityItem = core.getGratuityItem();      
    else
      return 0;
    
    if(gratuityItem != null){
      //gratuity amount is rounded to 2 decimals
      order.autoGratuityAmount = Math.round(order.subTotal*gratuityItem.price*100d)/100d;
      if(gratuityItem.taxable && gratuityItem.vatCode != null && !gratuityItem.vatCode.trim().isEmpty()){
        tax = (ValueAddedTax) vatTable.get(gratuityItem.vatCode);
        if(tax != null){
          // Taking the absolute value makes the gratuity tax positive even when the subtotal is
          // negative.
          taxAmount = Math.round((Math.abs(order.autoGratuityAmount)*tax.rate/1000f)*1000d)/100d;
          if(tax.isPiggyBack){
            taxAmount += Math.round(((Math.abs(order.autoGratuityAmount) + taxAmount)*tax.rate2/1000f)*1000d)/100d;
          }else{
            taxAmount += Math.round((Math.abs(order.autoGratuityAmount)*tax.rate2/1000f)*1000d)/100d;  
          }
        }
      }
    }
    
    return taxAmount;
  }
  
  public int getType(){
    return TAX_CALCULATOR;
  }
  
  public boolean isVatIncluded(){
    // Prices are kept without tax, which is why the two price-conversion methods below return the
    // price unchanged.
    return false;
  }
  
  public String getCarryOutTaxCode() {
    // Returns an empty string, never null, when no carry-out code was configured.
    String code = "";
    if (carryOutTaxCode != null)
      code = carryOutTaxCode;
    
    return code;
  }  
  
  public void calculatePriceWithTax(Item item){
    
  }
  
  public void calculatePriceWithTax(POSDataContainer items){
    
  }

  public double getPriceBeforeTax(double price, String taxCode) {
    return price;
  }

  public double getPriceWithTaxIncluded(double price, String taxCode) {
    return price;
  }
}
