/*
 * A DecimalFormat that uses '.' as both the decimal and monetary separator whatever the default
 * locale gives, with grouping off unless the two-argument constructor turns it on.
 */
package QuasaLix;

import java.text.DecimalFormatSymbols;

public class RegionalDecimalFormat extends java.text.DecimalFormat {

	public RegionalDecimalFormat(String format) {
		super(format);
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		dfs.setMonetaryDecimalSeparator('.');
		setDecimalFormatSymbols(dfs);
		setGroupingUsed(false);
	}
	
	public RegionalDecimalFormat(String format, boolean grouping) {
		super(format);
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		dfs.setMonetaryDecimalSeparator('.');
		setDecimalFormatSymbols(dfs);
		setGroupingUsed(grouping);
	}

}
