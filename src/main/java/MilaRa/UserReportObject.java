/*
 * Report limited to one user name, with optional graphs.
 */
package MilaRa;

public interface UserReportObject extends ReportObject {
    void setUserName(String userName);
    void setShowGraphs(boolean isShowGraphs);
}
