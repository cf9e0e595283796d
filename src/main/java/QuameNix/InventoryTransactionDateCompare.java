/*
 * Orders InventoryTransaction objects by transactionDate, earliest first, as a raw Comparator for
 * sorting collections of them.
 */
package QuameNix;

import QuasaLix.InventoryTransaction;

import java.util.Comparator;

public class InventoryTransactionDateCompare implements Comparator {

    @Override
    public int compare (Object o1, Object o2) {

        // An exact class check: a null argument throws NullPointerException, and other types or
        // subclasses compare as equal to anything.
        if (o1.getClass () != InventoryTransaction.class)
            return 0;
        if (o2.getClass () != InventoryTransaction.class)
            return 0;

        // Sort by transaction date, oldest first.
        if (((InventoryTransaction) o1).transactionDate.getTime() == ((InventoryTransaction) o2).transactionDate.getTime())
        {
            return 0;
        }
        else if (((InventoryTransaction) o1).transactionDate.getTime() < ((InventoryTransaction) o2).transactionDate.getTime())
        {
            // Comparing the long millisecond values directly avoids the int overflow a
            // subtraction-based result could give.
            return -1;
        }
        else if (((InventoryTransaction) o1).transactionDate.getTime() > ((InventoryTransaction) o2).transactionDate.getTime())
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

}
