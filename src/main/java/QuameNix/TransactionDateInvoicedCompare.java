/*
 * Orders transactions by dateInvoiced, newest first. Pairs where either object is not exactly a
 * Transaction, or either date is null, compare as equal and keep no defined order.
 */
package QuameNix;

import QuasaLix.Transaction;

import java.util.Comparator;

public class TransactionDateInvoicedCompare implements Comparator {

    public int compare(Object a, Object b) {
        if (a.getClass() != Transaction.class) {
            return 0;
        }
        if (b.getClass() != Transaction.class) {
            return 0;
        }
        Transaction as = (Transaction) a;
        Transaction bs = (Transaction) b;
        if (as.dateInvoiced == null) {
            return 0;
        }
        if (bs.dateInvoiced == null) {
            return 0;
        }
        // The dates are compared by getTime millisecond values.
        if (as.dateInvoiced.getTime() == bs.dateInvoiced.getTime()) {
            return 0;
        }
        if (as.dateInvoiced.getTime() > bs.dateInvoiced.getTime()) {
            return -1;
        }
        if (as.dateInvoiced.getTime() < bs.dateInvoiced.getTime()) {
            return 1;
        }
        return 0;
    }
}
