/*
 * Orders transactions by customer code alphabetically, ignoring case; an argument whose class is
 * not exactly Transaction makes the comparison return zero.
 */
package QuameNix;

import QuasaLix.Transaction;

import java.util.Comparator;

public class TransactionsCustomerCompare implements Comparator {
	public TransactionsCustomerCompare() {}

	public int compare(Object object1, Object object2) {
		if( object1.getClass() != Transaction.class ) { return 0; }
		if( object2.getClass() != Transaction.class ) { return 0; }
		Transaction transaction1 = (Transaction)object1;
		Transaction transaction2 = (Transaction)object2;
		return transaction1.customerCode.compareToIgnoreCase(transaction2.customerCode);
	}
}
