package TorroRio;

import MilaRa.ServerCore;

import QuasaLix.FlexGroup;
import QuasaLix.FlexGroupDetail;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.Tax;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Prices order lines that belong to flex groups: a master item plus detail items filling numbered
 * subgroups, valid within a date range, a daily minute window and selected weekdays.
 */
public class FlexGroupPriceAdjuster {

  Hashtable flexGroups = null;
  Hashtable flexGroupDetail = null;
  ServerCore core;

  public FlexGroupPriceAdjuster(ServerCore core) {
    this.core = core;
  }

  /**
   * Runs in three passes: find master lines, tie free lines to a free subgroup of a master, then
   * reprice lines already tied but not yet flex-priced. The flexGroups and flexGroupDetail fields
   * are reloaded from core on each call.
   */
  public void updateFlexGroupPrices(Vector lineItems) {
    flexGroups = core.getFlexGroups();
    flexGroupDetail = core.getFlexGroupDetail();

    if (flexGroups == null || flexGroupDetail == null) {
      return;
    }

    LineItem li = null;
    FlexGroup flexGroup = null;

    Vector flexGroupMasters = new Vector();

    int count = lineItems.size();
    // get all flex group items
    for (int i = 0; i < count; i++) {
      li = (LineItem)lineItems.get(i);

      // get flex group object if one exists for the item
      flexGroup = (FlexGroup)flexGroups.get(li.itemId);

      // check to see its a valid flex group then if its
      // already a part or if there is already a flex group
      // within the current group
      if (flexGroup == null || li.status.equalsIgnoreCase("V")
          || (li.flexGroupMasterItem != 0 && li.id != li.flexGroupMasterItem)
          || ! flexGroupInEffect(flexGroup, li.created)) {
        continue;
      }

      // we found a flex group master item
      li.total = Math.round(li.quantity * li.price * 100.0d) / 100.0d;
      li.changedPrice = "FlexGroup";

      flexGroupMasters.add(li);
    }

    // no flex groups items in this transaction
    if (flexGroupMasters.size() == 0) {
      return;
    }

    count = lineItems.size();
    // go through each line item ignoring all flex group master items
    for (int i = 0; i < count; i++) {
      li = (LineItem)lineItems.get(i);
      // mod or mod line or already a flex group item
      if (li.status.equalsIgnoreCase("V") || li.flexGroupMasterItem != 0) {
        continue;
      }

      // now loop in through each flex group master item
      int countFF = flexGroupMasters.size();
      for (int x = 0; x < countFF; x++) {
        LineItem master = (LineItem)flexGroupMasters.get(x);

        // this line item belongs to a mod line of a different line item
        // we need to make sure that this mod line is tied to the flex
        // master item that we are currently checking. if the mod line
        // doesnt have the same line id as the flex master item then continue
        // to the next flex master item
        if (li.masterItem > 0 && li.masterItem != master.id) {
          continue;
        }

        // Detail rows are keyed "masterItemId;detailItemId"; a null lookup gives size -1, which
        // skips the loop.
        Vector groupDetail = (Vector)flexGroupDetail.get(master.itemId + ";" + li.itemId);

        int size = (groupDetail != null) ? groupDetail.size() : -1;
        for (int y = 0; y < size; y++) {
          FlexGroupDetail fgd = (FlexGroupDetail)groupDetail.get(y);
          // check to see sub group availability
          if (fgd != null && checkMasterForFit(lineItems, master, fgd.subGroup)) {
            // set price
            if (fgd.flexDetailPrice > 0.0001d) {
              li.price = fgd.flexDetailPrice;
            } else {
              li.price = 0.0d;
            }
            // no zero flex group item
            if (!core.printZeroFlexGroupItems() && li.price == 0.0d) {
              li.doNotPrint = true;
            }
            li.total = Math.round(li.quantity * li.price * 100.0d) / 100.0d;
            li.changedPrice = "FlexGroup";
            li.masterItem = master.id;
            li.flexGroupMasterItem = master.id;
            break;
          }
        }
      }
    }

    // now reprice lines already tied to a flex group master item
    // whose price has not yet been set by the flex group
    for (int i = 0; i < count; i++) {
      li = (LineItem)lineItems.get(i);
      
      // not tied to a flex group master or already priced by the flex group
      if (li.status.equalsIgnoreCase("V") || 
              li.flexGroupMasterItem == 0 ||
              li.changedPrice.contains("FlexGroup")) {
        continue;
      }

      // now loop in through each flex group master item
      int countFF = flexGroupMasters.size();
      for (int x = 0; x < countFF; x++) {
        LineItem master = (LineItem)flexGroupMasters.get(x);

        // this line item belongs to a mod line of a different line item
        // we need to make sure that this mod line is tied to the flex
        // master item that we are currently checking. if the mod line
        // doesnt have the same line id as the flex master item then continue
        // to the next flex master item
        if (li.masterItem > 0 && li.masterItem != master.id) {
          continue;
        }

        // check to see if this modifier lines master is a flex group master item
        if (li.flexGroupMasterItem != master.id) {
          continue;
        }
        
        Vector groupDetail = (Vector)flexGroupDetail.get(master.itemId + ";" + li.itemId);

        int size = (groupDetail != null) ? groupDetail.size() : -1;
        for (int y = 0; y < size; y++) {
          FlexGroupDetail fgd = (FlexGroupDetail)groupDetail.get(y);
          if (fgd != null) {
            // set price
            if (fgd.flexDetailPrice > 0.0001d) {
              li.price = fgd.flexDetailPrice;
            } else {
              li.price = 0.0d;
            }
            // no zero flex group item
            if (!core.printZeroFlexGroupItems() && li.price == 0.0d) {
              li.doNotPrint = true;
            }
            li.total = Math.round(li.quantity * li.price * 100.0d) / 100.0d;
            li.changedPrice = "FlexGroup";
            li.masterItem = master.id;
            li.flexGroupMasterItem = master.id;
            break;
          }
        }
      }
    }
  }

  /**
   * The start and end dates are checked against the current clock, but the weekday and minute
   * window are checked against currentTime. Both minute bounds are inclusive: 14:30 gives 870.
   */
  private boolean flexGroupInEffect(FlexGroup flexGroup, long currentTime) {
    
    long now = new Date().getTime();
    boolean results = false;
    
    if (flexGroup == null || 
            flexGroup.startDate == null ||
            flexGroup.endDate == null ||
            flexGroup.startDate.getTime() > now ||
            flexGroup.endDate.getTime() < now) {
        return results;
    }
    
    GregorianCalendar c = new GregorianCalendar();
    c.setTimeInMillis(currentTime);
    
    // DAY_OF_WEEK runs from 1 = Sunday to 7 = Saturday.
    int day = c.get(Calendar.DAY_OF_WEEK);
    int minutes = (c.get(Calendar.HOUR_OF_DAY) * 60) + c.get(Calendar.MINUTE);
    
    if (flexGroup.fromMinutes > minutes || flexGroup.thruMinutes < minutes) {
        return false;
    }
    
    if (flexGroup.sunday && day == 1) {
        results = true;
    }
    if (flexGroup.monday && day == 2) {
        results = true;
    }
    if (flexGroup.tuesday && day == 3) {
        results = true;
    }
    if (flexGroup.wednesday && day == 4) {
        results = true;
    }
    if (flexGroup.thursday && day == 5) {
        results = true;
    }
    if (flexGroup.friday && day == 6) {
        results = true;
    }
    if (flexGroup.saturday && day == 7) {
        results = true;
    }
    
    return results;
  }

  /**
   * Returns true if the given sub group of the master line is still free.
   */
  private boolean checkMasterForFit(Vector lineItems, LineItem master, int subId) {

    Boolean[] bSubGroups = getOccupiedSubGroups(lineItems, master);

    if (bSubGroups[subId - 1] == null || bSubGroups[subId - 1] == false) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Each non-voided line tied to this master marks the first unmarked subGroup among its detail
   * rows. The subGroup value is 1-based (1 to 10) and is stored at index subGroup - 1.
   */
  private Boolean[] getOccupiedSubGroups(Vector lineItems, LineItem master) {

    Boolean[] bSubGroups = new Boolean[10];
    Arrays.fill(bSubGroups, false);

    LineItem lineItem = null;

    int count = lineItems.size();
    for (int i = 0; i < count; i++) {
      lineItem = (LineItem)lineItems.get(i);
      // voided or not tied to this master
      if (lineItem.status.equalsIgnoreCase("V") || lineItem.flexGroupMasterItem != master.id) {
        continue;
      }

      Vector groupDetails = (Vector)flexGroupDetail.get(master.itemId + ";" + lineItem.itemId);

      // using a for loop for busting out of loop
      int size = (groupDetails != null) ? groupDetails.size() : -1;
      for (int x = 0; x < size; x++) {
        FlexGroupDetail fgd = (FlexGroupDetail)groupDetails.get(x);
        if (bSubGroups[fgd.subGroup - 1] == false && fgd != null) {
          bSubGroups[fgd.subGroup - 1] = true;
          break;
        }
      }
    }
    return bSubGroups;
  }

  /**
   * Changes the given item in place: its code becomes "*Item_Invalid*" when its flex group is
   * outside its window at the created time.
   */
  public void checkFlexGroupItem(Item item, long created) {

    flexGroups = core.getFlexGroups();

    if (flexGroups != null) {
      // get flex group object if one exists for the item
      FlexGroup flexGroup = (FlexGroup)flexGroups.get(item.code);

      if (flexGroup != null) {
          if (!flexGroupInEffect(flexGroup, created)) {
            // make it invalid
            item.code = "*Item_Invalid*";
            item.description = core.getLiteral("FlexGroup Item not in effect");
          }
      }
    }
  }

    /**
     * For each line not yet flex-priced, tries each in-effect master that lists it as a detail. A
     * master line is added only when every existing line for that master passes
     * checkMasterLineHasSubDetails and the unpriced lines cover all of its subgroups.
     */
    public void checkForComboFlexItems(Order order) {

        flexGroups = core.getFlexGroups();
        flexGroupDetail = core.getFlexGroupDetail();

        if (flexGroups == null || flexGroupDetail == null) {
            return;
        }

        // liCount is fixed before the loop, so master lines added below are not themselves scanned
        // in this call.
        int liCount = order.lineItems.size();
        Vector flexMasterItems = null;
        // loop through all line items
        LineItem li = null;
        for (int i = 0; i < liCount; i++) {
            li = (LineItem) order.lineItems.get(i);
            // get all flex group master items involving the item in question
            if (!li.changedPrice.contains("FlexGroup")) {
                flexMasterItems = getPossibleComboFlexMasters(li.itemId);

                // no flex groups exist
                if (flexMasterItems == null || flexMasterItems.isEmpty()) {
                    // continue through the line items
                    continue;
                }
            } else {
                continue;
            }

            String key = null;
            int fmiCount = flexMasterItems.size();
            FlexGroup flexGroup = null;
            for (int x = 0; x < fmiCount; x++) {
                key = (String) flexMasterItems.get(x);

                // This is never null: getPossibleComboFlexMasters keeps only keys for which
                // flexGroupInEffect returned true, and that method returns false for null.
                flexGroup = (FlexGroup) flexGroups.get(key);

                boolean bFlexCompleteMatch = true;
                for (int y = 0; y < liCount; y++) {
                    LineItem fgli = (LineItem) order.lineItems.get(y);

                    if (fgli.itemId.compareToIgnoreCase(flexGroup.masterItemId) == 0) {
                        if (!checkMasterLineHasSubDetails(order.lineItems, fgli, flexGroup)) {
                            bFlexCompleteMatch = false;
                            break;
                        }
                    }
                }

                // now we need to check to see if we have all the makings of a combo flex group
                if (bFlexCompleteMatch && checkAllSubGroupsSelected(order.lineItems, flexGroup)) {
                    // create master item line 
                    System.out.println("All Details Found - adding Flex Master");
                    LineItem flexMasterLineItem = new LineItem();
                    Item item = core.findItemByCode(flexGroup.masterItemId);
                    flexMasterLineItem.id = order.getNextLineNumber();
                    flexMasterLineItem.itemId = item.code;   //  The product ID
                    flexMasterLineItem.created = new Date().getTime();          // The real time when this line was created
                    flexMasterLineItem.displayOnRemote = true;     //  Whether or not this item is to be displayed on the remote client
                    flexMasterLineItem.itemDescription = item.description;      //  The Description of the item
                    flexMasterLineItem.altDescription = item.alternateDescription;      //  The alternate description of the item
                    flexMasterLineItem.list = item.list;           //  The list price of the item
                    flexMasterLineItem.price = item.price;      //  The price of the item
                    flexMasterLineItem.originalPrice = item.price;      //  The original price of the item
                    flexMasterLineItem.noDiscount = item.noDiscount;      //  If this product can be discounted
                    if (flexMasterLineItem.tax == null) {
                        flexMasterLineItem.tax = new Tax();
                    }
                    flexMasterLineItem.tax.taxable = item.taxable;
                    flexMasterLineItem.taxable = flexMasterLineItem.tax.taxable;             //  If taxes apply
                    flexMasterLineItem.isAppetizer = item.isAppetizer;       //  Whether this item is an appetizer
                    flexMasterLineItem.itemType = item.type;       //  The item type of this item
                    flexMasterLineItem.itemCategory = item.itemCategory;      //  The item category of this item as represented by the ID
                    flexMasterLineItem.noPartialQuantity = item.noPartialQuantity;  //  Whether no partial quantities can be entered
                    flexMasterLineItem.quantity = 1.0d;         //  The quantity of this item
                    // Quantity is 1, so the total is the item price rounded to cents.
                    flexMasterLineItem.total = Math.round(flexMasterLineItem.price * flexMasterLineItem.quantity * 100.0) / 100.0; // The total of this line item
                    flexMasterLineItem.newLine = true;       //  Whether this line is a new line recently added

                    flexMasterLineItem.userId = li.userId;       //  The user ID tied to this line

                    order.lineItems.add(flexMasterLineItem);
                    // Re-running the pricing ties the waiting detail lines to the new master. The
                    // break adds at most one master per scanned line.
                    updateFlexGroupPrices(order.lineItems);
                    break;
                }
            }
        }
    }

    /**
     * Reads the flexGroups field, so it relies on flexGroups having been loaded by an earlier call
     * on this object. A master appears once per matching detail row, so it can repeat.
     */
    public Vector getPossibleComboFlexMasters(String itemId) {

        Vector flexGroupMasters = new Vector();

        POSDataContainer detail = core.getAllFlexGroupDetail();

        Date now = null;

        FlexGroupDetail fgd = null;
        int count = detail.size();
        for (int i = 0; i < count; i++) {
            fgd = (FlexGroupDetail) detail.get(i);

            if (fgd.detailItemId.compareToIgnoreCase(itemId) == 0) {
                // only keep masters whose flex group is currently in effect
                now = new Date();
                if (flexGroupInEffect((FlexGroup) flexGroups.get(fgd.masterItemId), now.getTime())) {
                    flexGroupMasters.add(fgd.masterItemId);
                }
            }
        }
        return flexGroupMasters;
    }

    /**
     * Here subGroup is 1-based (1 to 10), so numSubGroups 2 needs unpriced lines covering
     * subgroups 1 and 2.
     */
    private boolean checkAllSubGroupsSelected(Vector lineItems, FlexGroup fg) {

        Boolean[] bSubGroups = new Boolean[10];
        Arrays.fill(bSubGroups, false);

        LineItem lineItem = null;

        int count = lineItems.size();
        for (int i = 0; i < count; i++) {
            lineItem = (LineItem) lineItems.get(i);
            // voided or already part of a flex group
            if (lineItem.status.equalsIgnoreCase("V") || lineItem.changedPrice.contains("FlexGroup")) {
                continue;
            }

            Vector detail = (Vector) flexGroupDetail.get(fg.masterItemId + ";" + lineItem.itemId);

            int size = (detail != null) ? detail.size() : -1;
            for (int x = 0; x < size; x++) {
                FlexGroupDetail fgd = (FlexGroupDetail) detail.get(x);
                if (bSubGroups[fgd.subGroup - 1] == false && fgd != null) {
                    bSubGroups[fgd.subGroup - 1] = true;
                    break;
                }
            }
        }

        for (int i = 0; i < fg.numSubGroups; i++) {
            // a flex group component is missing
            if (bSubGroups[i] == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when any of subgroups 1 to numSubGroups is occupied for this master line. For
     * example, with numSubGroups 3, subgroup 1, 2 or 3 being taken counts.
     */
    private boolean checkMasterLineHasSubDetails(Vector lineItems, LineItem master, FlexGroup fg) {

        Boolean[] bSubGroups = new Boolean[10];
        Arrays.fill(bSubGroups, false);

        boolean matched = false;

        for (int i = 1; i < fg.numSubGroups + 1; i++) {
            matched = checkMasterForFit(lineItems, master, i);
            if (bSubGroups[i - 1] == false && !matched) {
                bSubGroups[i - 1] = true;
                break;
            }
        }

        for (int i = 0; i < fg.numSubGroups; i++) {
            if (bSubGroups[i] == true) {
                return true;
            }
        }
        return false;
    }
}
