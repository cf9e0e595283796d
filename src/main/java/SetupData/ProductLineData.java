package SetupData;

import MilaRa.Utility;

/**
 * One product line, from a ProductLine element of the setup wizard's GetSetupProductLines reply.
 * Items name their line by id; menuPageName becomes the items' category.
 */
public class ProductLineData {
    public int id = 0;
    public String description = "";
    public String itemType = "";
    public String menuPageName = "";
    public boolean allowDiscount = false;
    public boolean isStock = false;
    public boolean isScalable = false;
    public boolean isSerialized = false;
    public boolean noPartialQuantity = false;
    public boolean isTaxable = false;

    public ProductLineData(String xml) {
        id = Utility.getIntElement("Id", xml);
        description = Utility.getElement("Description", xml);
        itemType = Utility.getElement("ItemType", xml);
        menuPageName = Utility.getElement("MenuPageName", xml);
        allowDiscount = Utility.getBooleanElement("AllowDiscount", xml);
        isStock = Utility.getBooleanElement("IsStock", xml);
        isScalable = Utility.getBooleanElement("IsScalable", xml);
        isSerialized = Utility.getBooleanElement("IsSerialized", xml);
        noPartialQuantity = Utility.getBooleanElement("NoPartialQuantity", xml);
        isTaxable = Utility.getBooleanElement("IsTaxable", xml);
    }
}
