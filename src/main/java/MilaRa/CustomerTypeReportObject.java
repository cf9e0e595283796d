/*
 * A ReportObject that takes customer types and locations as strings, plus a show-graphs flag.
 */
package MilaRa;

public interface CustomerTypeReportObject extends ReportObject {

    public void setCustomerTypes(String customerTypes);

    public void setLocations(String locations);

    public void setShowGraphs(boolean showGraphs);

}
