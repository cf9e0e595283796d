/*
 * Orders LineItems by item type, then item id, ignoring case; a null field compares as the text
 * "null", and non-LineItem arguments count as equal.
 */
package QuameNix;

import QuasaLix.LineItem;

import java.util.Comparator;

public class ItemTypeCompare 
	implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		if (o1.getClass() != LineItem.class)
			return 0;
		if (o2.getClass() != LineItem.class)
			return 0;
		LineItem a1 = (LineItem) o1;
		LineItem a2 = (LineItem) o2;
		String value1 = "" + a1.itemType;
		String value2 = "" + a2.itemType;
		int result = value1.compareToIgnoreCase(value2);
		if (result != 0)
			return result;
		value1 = "" + a1.itemId;
		value2 = "" + a2.itemId;
		return(value1.compareToIgnoreCase(value2));
	}
}
