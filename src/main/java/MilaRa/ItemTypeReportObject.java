package MilaRa;

/**
 * A ReportObject that takes item types and locations as strings, plus a show-graphs flag.
 */
public interface ItemTypeReportObject extends ReportObject {

    public void setItemTypes(String itemTypes);

    public void setLocations(String locations);

    public void setShowGraphs(boolean showGraphs);

}
