package SetupData;

import MilaRa.Utility;

/**
 * The retail part of a setup from the setup wizard (its GetSetupRetailData reply).
 */
public class RetailData {
    public boolean hasSalesReps = false;
    public int priceDecimalNumber = 0;
    public int quantityDecimalNumber = 0;
    public int totalDecimalNumber = 0;

    public RetailData(String xml) {
        hasSalesReps = Utility.getBooleanElement("HasSalesReps", xml);
        priceDecimalNumber = Utility.getIntElement("PriceDecimalNumber", xml);
        quantityDecimalNumber = Utility.getIntElement("QuantityDecimalNumber", xml);
        totalDecimalNumber = Utility.getIntElement("TotalDecimalNumber", xml);
    }
}
