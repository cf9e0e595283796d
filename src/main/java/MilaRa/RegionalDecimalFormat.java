package MilaRa;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.regex.Pattern;

/**
 * A DecimalFormat that writes a period as the decimal separator whatever the locale. The other
 * symbols come from the default locale.
 */
public class RegionalDecimalFormat extends DecimalFormat{

    public RegionalDecimalFormat(String formatString) {
        // always write numbers with a period as the decimal separator
        super(formatString);
        DecimalFormatSymbols usSymbols = new DecimalFormatSymbols();
        usSymbols.setDecimalSeparator('.');
        usSymbols.setMonetaryDecimalSeparator('.');
        setDecimalFormatSymbols(usSymbols);
        // Grouping is off unless the two-argument constructor asks for it.
        setGroupingUsed(false);
    }

    public RegionalDecimalFormat(String formatString, boolean groupingUsed) {
        // always write numbers with a period as the decimal separator
        super(formatString);
        DecimalFormatSymbols usSymbols = new DecimalFormatSymbols();
        usSymbols.setDecimalSeparator('.');
        usSymbols.setMonetaryDecimalSeparator('.');
        setDecimalFormatSymbols(usSymbols);
        setGroupingUsed(groupingUsed);
    }

    /**
     * Parses with the given format, not this one. A minus sign anywhere makes the value negative
     * ("12-5" gives −125). Null, empty or unparsable text gives 0.
     */
    public double convertRegionalTextToDecimal(DecimalFormat decimalFormat, String regionalValue) {
        Double dblValue = 0d;

        //
        // convert text entered in the regional format to a number.
        // A minus sign anywhere in the text makes the value negative.
        //

        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        char decimalSeparator = dfs.getDecimalSeparator();
        char monetarySeparator = dfs.getMonetaryDecimalSeparator();

        try {
            // Check negative sign
            boolean negative = false;
            if (regionalValue.indexOf("-") != -1) {
                negative = true;
                regionalValue = regionalValue.replaceAll("-", "");
            }
            // Remove all characters except digits, the period and the locale decimal separators
            String cleanedValue = regionalValue.replaceAll("[^\\d." + Pattern.quote(String.valueOf(decimalSeparator))
                    + Pattern.quote(String.valueOf(monetarySeparator)) + "]", "");

            Number value;
            // The given format is used only if a locale separator survives the cleaning; otherwise
            // Double.valueOf parses the text.
            if (cleanedValue.indexOf(decimalSeparator) != -1 || cleanedValue.indexOf(monetarySeparator) != -1){
                // The given format writes a period, so it reads the text with the locale's symbols
                DecimalFormat localeFormat = (DecimalFormat) decimalFormat.clone();
                localeFormat.setDecimalFormatSymbols(dfs);
                value = localeFormat.parse(cleanedValue);
            } else {
                value = Double.valueOf(cleanedValue);
            }

            dblValue = value.doubleValue();
            if (negative) dblValue = dblValue * -1;

        } catch (Exception e) {
            // ignore and set value to zero
            dblValue = 0d;
        }
        return dblValue;
    }
}
