package TorroRio;

import QuasaLix.LineItem;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Makes a bundle's master line and its child lines agree on one total.
 */
public class GroupItemPriceAdjuster {

  public void updateGroupItemPrices(Vector lineItems) {
    Hashtable groupItems = new Hashtable();
    LineItem li = null;
    // find all bundle master lines and store the summed total of their
    // sub items keyed by the master line id
    // then use the summed value to either update the bundle master line
    // or adjust the child lines so they total the bundle value

    int lineItemCount = lineItems.size();
    // loop through and look for a grouped master
    for (int i = 0; i < lineItemCount; i++) {
      // get the line item object
      li = (LineItem)lineItems.get(i);

      // Only top-level bundle lines (masterItem 0) get a group entry, keyed by line id.
      if (li.masterItem != 0 || !li.isBundle) {
        // this line item is already part of a group
        continue;
      }
      // Recursive, so masterItem links must form a tree; a cycle would recurse without end.
      double grandTotal = getGroupTotal(li.id, lineItems);
      groupItems.put(li.id, grandTotal);
    }

    if (groupItems.isEmpty()) {
      // no line items are part of a bundle - nothing to change
      return;
    }

    // loop through and look for a grouped master
    for (int i = 0; i < lineItemCount; i++) {
      // get the line item object
      li = (LineItem)lineItems.get(i);

      // this line item is not part of a bundle or its not a bundle master item
      if (!groupItems.containsKey(li.id) || !li.isBundle) {
        continue;
      }

      double groupTotal = (Double)groupItems.get(li.id);

      // if the bundle price has not been changed (and is not a sale price),
      // or one of its sub items has been changed, and the bundle is not comped,
      // the bundle master line takes the summed total of its group
      if (((li.changedPrice.trim().isEmpty() && !li.isSalePrice) || hasGroupLineItemChanged(li.id, lineItems)) && li.compReason.isEmpty()) {
        li.total = groupTotal;
        li.vatGross = groupTotal;
        li.price = Math.round((li.total / li.quantity) * 100.0d) / 100.0d;
        continue;
      }

      // update the price ratio of all child items
      double ratio = li.total / groupTotal;

      double modifierTotal = updateDetailLines(li.id, lineItems, ratio);
      // Per-line rounding can leave a remainder. For example, a 10.00 bundle whose children sum to
      // 9.99 leaves 0.01.
      double diff = li.total - modifierTotal;
      // check to see if the difference is negligable or not
      // this diff occurs because of the rounding
      if (diff < -.0001 || diff > .0001) {
        // we got a difference - put it on the last child line
        for (int x = lineItemCount - 1; x >= 0; x--) {
          LineItem masterLine = (LineItem)lineItems.get(x);
          // this line item is not a child line of the bundle
          if (masterLine.masterItem != li.id || masterLine.status.equalsIgnoreCase("V")) {
            continue;
          }
          masterLine.total += diff;
          masterLine.price = Math.round((masterLine.total / masterLine.quantity) * 100.0d) / 100.0d;
          break;
        }
      }      
    }
  }

  private double getGroupTotal(int value, Vector lineItems) {

    int count = lineItems.size();
    LineItem modLine = null;
    double grandTotal = 0d;

    // sum the totals of all child lines

    for (int i = 0; i < count; i++) {
      // get the line item object
      modLine = (LineItem)lineItems.get(i);
      // this is not a child line of the bundle
      if (modLine.masterItem <= 0 || modLine.masterItem != value || modLine.status.equalsIgnoreCase("V")) {
        continue;
      }
      // add subtotal
      grandTotal += modLine.total;
      // add together its sub items
      grandTotal += getGroupTotal(modLine.id, lineItems);
    }
    return grandTotal;
  }

  /**
   * Scales every non-voided descendant by ratio, rounding price and total to cents, and returns
   * the sum of the new totals.
   */
  private double updateDetailLines(int value, Vector lineItems, double ratio) {

    int lineItemCount = lineItems.size();
    LineItem childLine = null;
    double total = 0d;

    for (int i = 0; i < lineItemCount; i++) {
      // get the line item object
      childLine = (LineItem)lineItems.get(i);

      if (childLine.masterItem != value || childLine.status.equalsIgnoreCase("V")) {
        // this line item is not a child of the given line
        continue;
      }
      // set the price of the child item - rounding to hundredths
      childLine.price = Math.round((childLine.price * ratio) * 100.0d) / 100.0d;

      // set the total for the child line and round to hundredths
      childLine.total = Math.round((childLine.quantity * childLine.price) * 100.0d) / 100.0d;

      total += childLine.total;

      // does this child line also have children lines
      total += updateDetailLines(childLine.id, lineItems, ratio);
    }

    return total;
  }

  /**
   * True when any non-voided descendant has a non-blank changedPrice.
   */
  private boolean hasGroupLineItemChanged(int value, Vector lineItems) {

    int lineItemCount = lineItems.size();
    LineItem childLine = null;

    for (int i = 0; i < lineItemCount; i++) {
      // get the line item object
      childLine = (LineItem)lineItems.get(i);

      if (childLine.masterItem != value || childLine.status.equalsIgnoreCase("V")) {
        // this line item is not a child of the given line
        continue;
      }

      if (!childLine.changedPrice.trim().isEmpty()) {
        return true;
      }
      
      // now check to see if this modifier line has sub items itself that have been 
      // changed and if so, then return true
      if (hasGroupLineItemChanged(childLine.id, lineItems)) {
        return true;
      }
      
    }
    return false;
  }
}
