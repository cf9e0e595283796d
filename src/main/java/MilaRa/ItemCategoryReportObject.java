package MilaRa;

/**
 * A ReportObject that takes item categories and locations as strings, plus a show-graphs flag.
 */
public interface ItemCategoryReportObject extends ReportObject {

    public void setItemCategories(String itemCategories);

    public void setLocations(String locations);

    public void setShowGraphs(boolean showGraphs);

}
