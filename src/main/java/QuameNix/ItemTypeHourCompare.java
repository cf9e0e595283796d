package QuameNix;

import QuasaLix.LineItem;

import java.text.SimpleDateFormat;
import java.util.Comparator;

/**
 * Orders line items by invoice hour (year, day of year, hour), then item type, then item id.
 * Within each hour, types and their items stay contiguous.
 */
public class ItemTypeHourCompare 
	implements Comparator
{
	SimpleDateFormat dateFormat = null;
	
	public int compare(Object o1, Object o2)
	{
		if (o1.getClass() != LineItem.class)
			return 0;
		if (o2.getClass() != LineItem.class)
			return 0;
		// A new formatter is created on each call instead of reusing the field.
		dateFormat = new SimpleDateFormat("yyyyDDDHH");
		LineItem a1 = (LineItem) o1;
		String value1 = dateFormat.format(a1.invoiced) + a1.itemType + "\u0000" + a1.itemId;
		LineItem a2 = (LineItem) o2;
		String value2 = dateFormat.format(a2.invoiced) + a2.itemType + "\u0000" + a2.itemId;
		return(value1.compareToIgnoreCase(value2));
	}
}
