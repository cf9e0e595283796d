/*
 * Number format built from a pattern that always uses '.' as the decimal separator, whatever the
 * locale.
 */
package QuasaLix;

import java.text.DecimalFormatSymbols;

public class DecimalFormat extends java.text.DecimalFormat {
	public DecimalFormat(String pattern) {
		super(pattern);
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		setDecimalFormatSymbols(dfs);
	}
}
