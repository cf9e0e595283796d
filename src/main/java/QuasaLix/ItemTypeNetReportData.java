/*
 * Accumulates a quantity and a money total under one name for a net report by item type.
 */
package QuasaLix;

public class ItemTypeNetReportData {
    public double quantity = 0;
    public double total = 0;
    public String name = "";

    public ItemTypeNetReportData(String name, double qty, double total) {
        this.name = name;
        this.quantity = qty;
        this.total = total;
    }

    /**
     * Adds the other record's quantity and total into this one and keeps this name; for example
     * (2, 10.0) plus (3, 5.5) gives (5, 15.5).
     */
    public void addItemType(ItemTypeNetReportData rec) {
        this.quantity += rec.quantity;
        this.total += rec.total;
    }
}
