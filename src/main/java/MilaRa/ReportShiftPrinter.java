/*
 * Shift printer that turns report data strings into printer output strings.
 */
package MilaRa;

public interface ReportShiftPrinter {
    String getPOSType();
    String getName();

    String printReadResetReport(String dataReport , int pageWidth);
    String printServerReport(String dataReport);
}
