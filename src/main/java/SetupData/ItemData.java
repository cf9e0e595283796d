package SetupData;

import MilaRa.Utility;

/**
 * One item, from an ItemData element of the setup wizard's GetSetupItems reply. productLineId
 * names a ProductLineData by its id.
 */
public class ItemData {
    public String itemCode = "";
    public String description = "";
    public String itemType = "";
    public double price = 0.0;
    public int productLineId = 0;

    public ItemData(String xml) {
        itemCode = Utility.getElement("ItemCode", xml);
        description = Utility.getElement("Description", xml);
        itemType = Utility.getElement("ItemType", xml);
        price = Utility.getDoubleElement("Price", xml);
        productLineId = Utility.getIntElement("ProductLineId", xml);
    }
}
