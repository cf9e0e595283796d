/*
 * A ReportObject that adds a locations filter string and a show-graphs flag.
 */
package MilaRa;

public interface CompsReportObject extends ReportObject {

    public void setLocations(String locations);

    public void setShowGraphs(boolean showGraphs);

}
