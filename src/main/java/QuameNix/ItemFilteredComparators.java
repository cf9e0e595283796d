/*
 * Holds comparators that order ItemFiltered objects by price, item id, description, type or
 * taxable flag, two per field in opposite directions. The classes are inner and non-static, so
 * creating one needs an enclosing instance, e.g. new ItemFilteredComparators().new
 * ItemFilteredIdCompare(). Every compare returns 0 when either argument is not exactly an
 * ItemFiltered, so such objects count as equal to everything.
 */
package QuameNix;

import QuasaLix.ItemFiltered;

import java.util.Comparator;

public class ItemFilteredComparators 
{
	/**
	 * Lowest price first; equal prices give 0, and so does NaN, which fails all three tests.
	 */
	public class ItemFilteredPriceCompare implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			if (o1.getClass() != ItemFiltered.class)
				return 0;
			if (o2.getClass() != ItemFiltered.class)
				return 0;
			ItemFiltered a1 = (ItemFiltered) o1;
			ItemFiltered a2 = (ItemFiltered) o2;
			if(a1.price == a2.price)
				return(0);
			if(a1.price < a2.price)
				return(-1);
			if(a1.price > a2.price)
				return(1);
			return(0);
		}
	}
	
	/**
	 * Highest price first: it returns -1 when the first price is larger.
	 */
	public class ItemFilteredPriceAscendingCompare implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			if (o1.getClass() != ItemFiltered.class)
				return 0;
			if (o2.getClass() != ItemFiltered.class)
				return 0;
			ItemFiltered a1 = (ItemFiltered) o1;
			ItemFiltered a2 = (ItemFiltered) o2;
			if(a1.price == a2.price)
				return(0);
			if(a1.price > a2.price)
				return(-1);
			if(a1.price < a2.price)
				return(1);
			return(0);
		}
	}
	
	/**
	 * Item id in A to Z order, ignoring case.
	 */
	public class ItemFilteredIdCompare implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			if (o1.getClass() != ItemFiltered.class)
				return 0;
			if (o2.getClass() != ItemFiltered.class)
				return 0;
			ItemFiltered a1 = (ItemFiltered) o1;
			ItemFiltered a2 = (ItemFiltered) o2;
			return(a1.itemId.compareToIgnoreCase(a2.itemId));
		}
	}
	
	/**
	 * The arguments are swapped, giving Z to A id order ignoring case, e.g. "b10" before "A20".
	 */
	public class ItemFilteredIdAscendingCompare implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			if (o1.getClass() != ItemFiltered.class)
				return 0;
			if (o2.getClass() != ItemFiltered.class)
				return 0;
			ItemFiltered a1 = (ItemFiltered) o1;
			ItemFiltered a2 = (ItemFiltered) o2;
			return(a2.itemId.compareToIgnoreCase(a1.itemId));
		}
	}
	
	public class ItemFilteredDescriptionCompare implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			if (o1.getClass() != ItemFiltered.class)
				return 0;
			if (o2.getClass() != ItemFiltered.class)
				return 0;
			ItemFiltered a1 = (ItemFiltered) o1;
			ItemFiltered a2 = (ItemFiltered) o2;
			return(a1.description.compareToIgnoreCase(a2.description));
		}
	}
	
	/**
	 * The same argument swap reverses the description order.
	 */
	public class ItemFilteredDescriptionAscendingCompare implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			if (o1.getClass() != ItemFiltered.class)
				return 0;
			if (o2.getClass() != ItemFiltered.class)
				return 0;
			ItemFiltered a1 = (ItemFiltered) o1;
			ItemFiltered a2 = (ItemFiltered) o2;
			return(a2.description.compareToIgnoreCase(a1.description));
		}
	}
	
	public class ItemFilteredTypeCompare implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			if (o1.getClass() != ItemFiltered.class)
				return 0;
			if (o2.getClass() != ItemFiltered.class)
				return 0;
			ItemFiltered a1 = (ItemFiltered) o1;
			ItemFiltered a2 = (ItemFiltered) o2;
			return(a1.itemType.compareToIgnoreCase(a2.itemType));
		}
	}
	
	/**
	 * The same argument swap reverses the type order.
	 */
	public class ItemFilteredTypeAscendingCompare implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			if (o1.getClass() != ItemFiltered.class)
				return 0;
			if (o2.getClass() != ItemFiltered.class)
				return 0;
			ItemFiltered a1 = (ItemFiltered) o1;
			ItemFiltered a2 = (ItemFiltered) o2;
			return(a2.itemType.compareToIgnoreCase(a1.itemType));
		}
	}
	
	/**
	 * Compares the text of the flag, and "false" sorts before "true", so non-taxable items come
	 * first.
	 */
	public class ItemFilteredTaxableCompare implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			if (o1.getClass() != ItemFiltered.class)
				return 0;
			if (o2.getClass() != ItemFiltered.class)
				return 0;
			ItemFiltered a1 = (ItemFiltered) o1;
			ItemFiltered a2 = (ItemFiltered) o2;
			String taxable1 = String.valueOf(a1.taxable);
			String taxable2 = String.valueOf(a2.taxable);
			return(taxable1.compareToIgnoreCase(taxable2));
		}
	}
	
	/**
	 * Swapped arguments put taxable items first.
	 */
	public class ItemFilteredTaxableAscendingCompare implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			if (o1.getClass() != ItemFiltered.class)
				return 0;
			if (o2.getClass() != ItemFiltered.class)
				return 0;
			ItemFiltered a1 = (ItemFiltered) o1;
			ItemFiltered a2 = (ItemFiltered) o2;
			String taxable1 = String.valueOf(a1.taxable);
			String taxable2 = String.valueOf(a2.taxable);
			return(taxable2.compareToIgnoreCase(taxable1));
		}
	}
}
