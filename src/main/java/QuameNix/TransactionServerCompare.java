/*
 * Orders transactions by their server string, ascending and ignoring case. Non-Transaction
 * arguments compare as equal.
 */
package QuameNix;

import QuasaLix.Transaction;

import java.util.Comparator;

public class TransactionServerCompare implements Comparator {

    public int compare(Object a, Object b) {
        if (a.getClass() != Transaction.class) {
            return 0;
        }
        if (b.getClass() != Transaction.class) {
            return 0;
        }
        Transaction as = (Transaction) a;
        Transaction bs = (Transaction) b;
        return as.server.compareToIgnoreCase(bs.server);
    }
}
