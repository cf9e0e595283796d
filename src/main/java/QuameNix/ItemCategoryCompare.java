/*
 * Orders LineItems by category, then item id, ignoring case; getReportHtml relies on this to make
 * lines of one item adjacent. Null fields compare as the text "null".
 */
package QuameNix;

import QuasaLix.LineItem;

import java.util.Comparator;

public class ItemCategoryCompare 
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
		String value1 = "" + a1.itemCategory;
		String value2 = "" + a2.itemCategory;
		int result = value1.compareToIgnoreCase(value2);
		if (result != 0)
			return result;
		return(("" + a1.itemId).compareToIgnoreCase("" + a2.itemId));
	}
}
