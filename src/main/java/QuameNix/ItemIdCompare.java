/*
 * Orders ReportItemSold objects by item id, ignoring case; an argument of any other class makes
 * the pair compare equal.
 */
package QuameNix;

import QuasaLix.ReportItemSold;

import java.util.Comparator;

public class ItemIdCompare implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		if (o1.getClass() != ReportItemSold.class)
			return 0;
		if (o2.getClass() != ReportItemSold.class)
			return 0;
		ReportItemSold a1 = (ReportItemSold) o1;
		ReportItemSold a2 = (ReportItemSold) o2;
		return(a1.itemId.compareToIgnoreCase(a2.itemId));
	}

}
