package MilaRa;

/**
 * Report limited to a list of items.
 */
public interface ItemReportObject extends ReportObject {
    void setItemList(String itemList);
}
