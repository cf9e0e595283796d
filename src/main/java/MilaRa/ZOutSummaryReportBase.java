package MilaRa;

/**
 * Z-out summary report.
 */
public interface ZOutSummaryReportBase extends ReportObject {
}
