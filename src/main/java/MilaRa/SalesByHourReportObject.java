package MilaRa;

/**
 * Sales by hour report, with or without its graphs.
 */
public interface SalesByHourReportObject extends ReportObject {
    void setShowGraphs(boolean showGraphs);
}
