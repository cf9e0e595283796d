/*
 * Report object with an X-only switch, an error message and optional graphs.
 */
package MilaRa;

public interface ResetReportBase extends ReportObject {
    void setXonly(boolean isX);
    void setErrorMessage(String errorMessage);
    void setShowGraphs(boolean isShowGraphs);
}
