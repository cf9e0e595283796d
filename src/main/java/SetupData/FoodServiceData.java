package SetupData;

import MilaRa.Utility;

/**
 * The food service part of a setup from the setup wizard (its GetSetupFoodService reply).
 */
public class FoodServiceData {
    public boolean usingTables = false;
    public boolean useAutoGratuity = false;
    public boolean showAutoGratuity = false;

    public FoodServiceData(String xml) {
        usingTables = Utility.getBooleanElement("UsingTables", xml);
        useAutoGratuity = Utility.getBooleanElement("UseAutoGratuity", xml);
        showAutoGratuity = Utility.getBooleanElement("ShowAutoGratuity", xml);
    }
}
