/*
 * Holds one station's settings from a setup reply. The constructor is given the XML text of a
 * single Station element and fills every field from the element of the same name, using
 * getBooleanElement for the flags and getElement for text values.
 */
package SetupData;

import MilaRa.Utility;

/**
 * One station (POS terminal), from a Station element of the setup wizard's GetSetupStationsData
 * reply. name is the station's client configuration name; the flags choose its screens and
 * options.
 */
public class StationData {
    public String name = "";
    public boolean isFoodService = false;
    public boolean usingTables = false;
    public boolean tablesMainScreen = false;
    public boolean usingSeats = false;
    /**
     * The default order type is kept as the element's raw text, with no check against any set of
     * types.
     */
    public String defaultOrderType = "";
    /**
     * Read as text, unlike the boolean forceOrderId, so its value is passed on as the element
     * gives it.
     */
    public String forceGuestCount = "";
    public boolean forceOrderId = false;
    public boolean askToPrintReceipt = false;
    public boolean emailReceipts = false;
    public boolean signatureCapture = false;
    public boolean showDiscountAmount = false;
    public boolean showTotalAmount = false;
    public boolean showAmountDue = false;
    /**
     * Each flag is read on its own, so a combination such as tablesMainScreen true with
     * usingTables false is kept as given.
     */
    public boolean enableManualChoices = false;
    public boolean enableTips = false;
    public boolean showAutoGratuity = false;
    public boolean hasDeliveryDrivers = false;
    public boolean showItemId = false;
    public boolean showOriginalPrice = false;

    /**
     * All twenty fields are assigned here in declaration order, and a new field is only filled
     * from the reply once a matching line is added here.
     */
    public StationData(String xml) {
        name = Utility.getElement("Name", xml);
        isFoodService = Utility.getBooleanElement("IsFoodService", xml);
        usingTables = Utility.getBooleanElement("UsingTables", xml);
        tablesMainScreen = Utility.getBooleanElement("TablesMainScreen", xml);
        usingSeats = Utility.getBooleanElement("UsingSeats", xml);
        defaultOrderType = Utility.getElement("DefaultOrderType", xml);
        forceGuestCount = Utility.getElement("ForceGuestCount", xml);
        forceOrderId = Utility.getBooleanElement("ForceOrderId", xml);
        askToPrintReceipt = Utility.getBooleanElement("AskToPrintReceipt", xml);
        emailReceipts = Utility.getBooleanElement("EmailReceipts", xml);
        signatureCapture = Utility.getBooleanElement("SignatureCapture", xml);
        showDiscountAmount = Utility.getBooleanElement("ShowDiscountAmount", xml);
        showTotalAmount = Utility.getBooleanElement("ShowTotalAmount", xml);
        showAmountDue = Utility.getBooleanElement("ShowAmountDue", xml);
        enableManualChoices = Utility.getBooleanElement("EnableManualChoices", xml);
        enableTips = Utility.getBooleanElement("EnableTips", xml);
        showAutoGratuity = Utility.getBooleanElement("ShowAutoGratuity", xml);
        hasDeliveryDrivers = Utility.getBooleanElement("HasDeliveryDrivers", xml);
        showItemId = Utility.getBooleanElement("ShowItemId", xml);
        showOriginalPrice = Utility.getBooleanElement("ShowOriginalPrice", xml);
    }
}
