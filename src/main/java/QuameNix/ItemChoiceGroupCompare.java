/*
 * Orders ChoiceGroup objects by name, ignoring case, and treats arguments of any other class as
 * equal.
 */
package QuameNix;

import QuasaLix.ChoiceGroup;

import java.util.Comparator;

public class ItemChoiceGroupCompare implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		if (o1.getClass() != ChoiceGroup.class)
			return 0;
		if (o2.getClass() != ChoiceGroup.class)
			return 0;
		ChoiceGroup a1 = (ChoiceGroup) o1;
		ChoiceGroup a2 = (ChoiceGroup) o2;
		return(a1.name.compareToIgnoreCase(a2.name));
	}
}
