package QuameNix.Controllers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and rewrites the integration-related Module elements of the config file as raw XML text,
 * with attributes written unquoted as name=value.
 */
public class SetupController extends AbstractController {

    /**
     * Snapshot of the config file taken at construction. Edits in saveIntegrationSettings change
     * only this string until the final write.
     */
    String configXml;

    public SetupController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
        configXml = this.core.getZenveRelConfigFileContents();
    }

    /**
     * getIntegrationSettings() - Gets the integration related module settings from the ZenveRel XML config file
     * Uses a list of attributes to determine which informationt to get
     */
    public void getIntegrationSettings() {
        // Read before the session check. hasAccounting starts as the license state and is also set
        // true when an integrator module is found.
        boolean hasAccounting = core.hasLicenseFor("AccountingIntegration");
        String integratorType = core.getIntegrationType();
        boolean hasCloudReporting = core.hasCloudDataAccess();

        JSONObject response = new JSONObject();
        // An invalid session returns before any JSON is written here.
        if(!sessionTokenValid()) return;
        boolean leaveState = !core.hasLicenseFor("AccountingIntegration");

        String updateItemPrices = "";
        String summarizeCash = "";
        String skipItems = "";
        String location = "";
        String creditsOrPoints = "";

        String accountingMerchantId = "";
        String cloudMerchantId = "";
        boolean hasAd2POS = false;
        boolean hasComo = false;
        String useOneConnection = "";
        boolean hasCloudSync = false;
        String secure = "";
        boolean hasRegional = false;
        String exportImportFolder = "";

        String ItemUpdate = "";
        String AutomatedTax = "";

        // Without the accounting license the reply is only success false, with no settings.
        if (leaveState) {
            try {
                response.put("success", false);
                String responseString = response.toString();
                webServer.sendJsonResponse(socket, responseString);
                return;
            } catch (JSONException ex) {

            }
        }

        Vector attributeList = new Vector();
        // The loop relies on attributeList being filled in step with elementList, so index i of
        // each describes the same Module element.
        Vector elementList = Utility.getElementList("Module", this.configXml, attributeList);
        try {
            if(elementList != null && elementList.size() > 0) {
                for(int index = 0; index < elementList.size(); ++index) {
                    String elementName = (String)elementList.get(index);
                    Hashtable attributes = (Hashtable) attributeList.get(index);
                    // Some modules match by exact name ignoring case, others by substring. When
                    // several elements match one branch, the last one's values win.
                    if(elementName.equalsIgnoreCase("DataHandlers.Ad2POSWebServiceClient")) {
                        cloudMerchantId = (String)attributes.get("MerchantId");
                        hasAd2POS = true;
                    }
                    else if(elementName.equalsIgnoreCase("DraneRelAccess.CloudDataAccess")) {
                        useOneConnection = (String)attributes.get("OneConnection");
                        hasCloudSync = true;
                    }
                    else if(elementName.contains("DraneRen.ComoLoyaltyHandler")) {
                        location = (String)attributes.get("Location");
                        creditsOrPoints = (String)attributes.get("UsePoints");
                        accountingMerchantId = (String)attributes.get("MerchantId");
                        hasComo = true;
                    }
                    else if(elementName.equalsIgnoreCase("DataHandlers.ZenveRelRegionalSyncHandler")) {
                        secure = (String)attributes.get("Secure");
                        hasRegional = true;
                    }
                    else if(elementName.contains("VallaNor.")) {
                        ItemUpdate = (String)attributes.get("UpdateItemTypes"); // used for QBO integration
                        AutomatedTax = (String)attributes.get("AutomatedTax"); // used for QBO integration
                        exportImportFolder = (String)attributes.get("IntegrationPath");
                        // Fallback order for the folder is the module's IntegrationPath attribute,
                        // then the request parameters IntegrationPath, AdapterFolder and
                        // AdapterPath. "C:\accupos" is used when all of these are null or empty.
                        if(exportImportFolder == null) {
                            exportImportFolder = parameters.get("IntegrationPath");
                            if(exportImportFolder == null) {
                                exportImportFolder = parameters.get("AdapterFolder");
                                if(exportImportFolder == null) {
                                    exportImportFolder = parameters.get("AdapterPath");
                                }
                            }
                        }
                        if(exportImportFolder == null || exportImportFolder.isEmpty()) exportImportFolder = "C:\\accupos";
                        updateItemPrices = (String)attributes.get("ItemUpdate");
                        skipItems = (String)attributes.get("SkipItemsOver20");
                        summarizeCash = (String)attributes.get("SummarizeAllCashSales");
                        hasAccounting = true;
                    }
                }
                // Attributes that were absent are null here, and org.json drops a key whose value
                // is null.
                response.put("success", true);
                response.put("exportImportFolder", updateItemPrices);
                response.put("integratorType", integratorType);
                response.put("hasAccounting", hasAccounting);
                response.put("hasCloudReporting", hasCloudReporting);
                response.put("skipItems", skipItems);
                response.put("summarizeCash", summarizeCash);
                response.put("updateItemPrices", updateItemPrices);
                response.put("location", location);
                response.put("accountingMerchantId", accountingMerchantId);
                response.put("hasComo", hasComo);
                response.put("creditsOrPoints", creditsOrPoints);
                response.put("useOneConnection", useOneConnection);
                response.put("accuposCloudSync", hasCloudSync);
                response.put("cloudMerchantId", cloudMerchantId);
                response.put("hasAd2POS", hasAd2POS);
                response.put("secure", secure);
                response.put("hasRegional", hasRegional);
                // This put replaces the exportImportFolder value put earlier, so the client
                // receives the folder path.
                response.put("exportImportFolder", exportImportFolder);
                response.put("updateItemTypesYesNo", ItemUpdate);
                response.put("useAutomatedTaxYesNo", AutomatedTax);
            } else {
                // No Module elements at all gives success false.
                response.put("success", false);
            }
        } catch (Exception ex) {
            // in case anything was not found and threw exception
        }
        String responseString = response.toString();
        webServer.sendJsonResponse(socket, responseString);
    }

    /**
     * saveIntegrationSettings() - used to send data integration settings to the server to get added to the config file and/or updated
     *
     * Request parameters:
     * integratorType - String representing the integrator module currently in use
     * hasAccounting - Boolean flag that indicates if an integrator is in use
     * updateItemPrices - String defining setting for ItemUpdate value inside the config file's integrator XML node
     * summarizeCash - String defining setting for SummarizeAllCashSales value inside the config file's integrator XML node
     * skipItems - String defining setting for SkipItemsOver20 value inside the config file's integrator XML node
     * exportImportFolder - String defining setting for IntegrationPath value inside the config file's integrator XML node
     * cloudMerchantId - String defining setting for MerchantId value inside the config file's Ad2POSWebServiceClient XML node
     * accountingMerchantId - String defining setting for MerchantId value inside the config file's ComoLoyaltyHandler XML node
     * hasAd2POS - Boolean flag that indicates if an Ad2POSWebServiceClient handler is in use
     * location - String defining setting for Location value inside the config file's ComoLoyaltyHandler XML node
     * creditsOrPoints - String defining setting for UsePoints value inside the config file's ComoLoyaltyHandler XML node
     * hasComo - String defining setting for OneConnection value inside the config file's CloudDataAccess XML node
     * accuposCloudSync - Boolean flag that indicates if the CloudDataAccess and ComoLoyaltyHandler modules are in use
     * secure - String defining setting for Secure value inside the config file's ZenveRelRegionalSyncHandler XML node
     * hasRegional - Boolean flag that indicates if an ZenveRelRegionalSyncHandler handler is in use
     */
    public void saveIntegrationSettings() {
        if(sessionTokenValid()) {
            // Read once before any edit, so the contains checks below reflect the file as loaded,
            // not modules added or removed earlier in this call.
            Vector elementList = Utility.getElementList("Module", this.configXml);
            String moduleName = "";
            // The following arrays hold string values for the different integrators which are displayed
            // Both the IDs and names are listed here, so that when the web interfaces change the selections,
            //  the server will know what value to write into the config file
            String[] moduleIDsToRemove = {"VallaNor", "ZenveRelQBOIntegrator", "ZenveRelSageLiveIntegrator"};
            String[] moduleNamesToRemove = {"Standard (QuickBooks Desktop, Sage Line 50 (UK), Sage 50 US/Peachtree, Sage 50 CA/Simply, Sage 100/MAS90)", "QuickBooks Online", "Sage Live"};

            String integratorModuleName = decodeJsonString(parameters.get("integratorType"));
            String hasAccountingString = decodeJsonString(parameters.get("hasAccounting"));
            // Without the license all integrators are removed, whatever the request says.
            // moduleName is left as the Sage Live id, so the integrator edits below go to that
            // module's line. editModuleLine changes nothing when that line is absent.
            if(hasAccountingString.equals("false") || !core.hasLicenseFor("AccountingIntegration")) {
                // Wants to remove accounting integration module
                for(int c = 0; c < moduleIDsToRemove.length; c++) {
                    moduleName = "VallaNor."+moduleIDsToRemove[c];
                    if(elementList.contains(moduleName)) {
                        this.removeModuleLine(moduleName);
                    }
                }
            } else {
                // wants integration module
                if(integratorModuleName.equals("Standard")) integratorModuleName = "VallaNor";
                else if(integratorModuleName.equals("Quickbooks Online")) integratorModuleName = "ZenveRelQBOIntegrator";
                else integratorModuleName = "ZenveRelSageLiveIntegrator";
                moduleName = "VallaNor."+integratorModuleName;
                // Other integrators are removed only when switching to a module not yet listed. If
                // the chosen one was already present, any others stay.
                if(!elementList.contains(moduleName)) {
                    // Add this module. There can only be one
                    this.addModuleLine(moduleName);
                    // Remove the other integrators
                    for(int b = 0; b < moduleIDsToRemove.length; b++) {
                        String otherModuleToRemove = "VallaNor."+moduleIDsToRemove[b];
                        if(!otherModuleToRemove.equalsIgnoreCase(moduleName)) {
                            if(elementList.contains(otherModuleToRemove)) {
                                this.removeModuleLine(otherModuleToRemove);
                            }
                        }
                    }
                }
            }

            String value = decodeJsonString(parameters.get("updateItemPrices"));
            // String concatenation writes a null parameter as the text "null".
            this.editModuleLine(moduleName, "ItemUpdate", ""+value);

            value = decodeJsonString(parameters.get("exportImportFolder"));
            this.editModuleLine(moduleName, "IntegrationPath", value);

            // SummarizeAllCashSales is written for every integrator but Sage Live. UpdateItemTypes
            // and AutomatedTax are written only for QBO, and SkipItemsOver20 only for Standard.
            if(!integratorModuleName.equalsIgnoreCase("ZenveRelSageLiveIntegrator")) {
                value = decodeJsonString(parameters.get("summarizeCash"));
                this.editModuleLine(moduleName, "SummarizeAllCashSales", ""+value);
            }

            if(integratorModuleName.equalsIgnoreCase("ZenveRelQBOIntegrator")) {
                value = decodeJsonString(parameters.get("updateItemTypesYesNo"));
                this.editModuleLine(moduleName, "UpdateItemTypes", ""+value);
                value = decodeJsonString(parameters.get("useAutomatedTaxYesNo"));
                this.editModuleLine(moduleName, "AutomatedTax", ""+value);
            }

            if(integratorModuleName.equalsIgnoreCase("VallaNor")) {
                value = decodeJsonString(parameters.get("skipItems"));
                this.editModuleLine(moduleName, "SkipItemsOver20", ""+value);
            }

            String hasAd2POS = decodeJsonString(parameters.get("hasAd2POS"));
            // Only the exact string "false" removes the module; any other value keeps or adds it.
            // The blocks below follow the same rule.
            if(hasAd2POS.equals("false")) {
                // Wants to remove Ad2POS module
                String dataHandlerModuleName = "DataHandlers.Ad2POSWebServiceClient";
                if(elementList.contains(dataHandlerModuleName)) {
                    this.removeModuleLine(dataHandlerModuleName);
                }
            } else {
                // wants Ad2POS module
                String dataHandlerModuleName = "DataHandlers.Ad2POSWebServiceClient";
                if(!elementList.contains(dataHandlerModuleName)) {
                    // Add this module. There can only be one.
                    this.addModuleLine(dataHandlerModuleName);
                }
                String merchantId = decodeJsonString(parameters.get("cloudMerchantId"));
                this.editModuleLine(dataHandlerModuleName, "MerchantId", merchantId);
            }

            String useCloudReporting = decodeJsonString(parameters.get("accuposCloudSync"));
            // Cloud data access is also removed on a mobile server that already lists it. No
            // contains check is needed: an absent line is "", and replacing "" with "" leaves the
            // text unchanged.
            if(useCloudReporting.equals("false") || (core.isMobileServer() && elementList.contains("DraneRelAccess.CloudDataAccess"))) {
                // Wants to remove cloud data access
                String cloudHandlerModuleName = "DraneRelAccess.CloudDataAccess";
                this.removeModuleLine(cloudHandlerModuleName);
            } else {
                // wants cloud data access
                String cloudHandlerModuleName = "DraneRelAccess.CloudDataAccess";
                if(!elementList.contains(cloudHandlerModuleName)) {
                    // Add this module. There can only be one.
                    this.addModuleLine(cloudHandlerModuleName);
                    Date nowDate = new Date();
                    // Eight digits with no separators: month, day, then four-digit year.
                    SimpleDateFormat monthDayYear = new SimpleDateFormat("MMddyyyy");
                    // SyncStartDate only gets set with the initial add
                    this.editModuleLine(cloudHandlerModuleName, "SyncStartDate", monthDayYear.format(nowDate));
                }
                // OneConnection is taken from the hasComo parameter.
                value = decodeJsonString(parameters.get("hasComo"));
                this.editModuleLine(cloudHandlerModuleName, "OneConnection", ""+value);
            }

            // The Como module follows the same accuposCloudSync parameter as cloud data access.
            // hasComo only feeds OneConnection above.
            String hasComo = decodeJsonString(parameters.get("accuposCloudSync"));
            if(hasComo.equals("false")) {
                // Wants to remove Como module
                String customerHandlerModuleName = "DraneRen.ComoLoyaltyHandler";
                if(elementList.contains(customerHandlerModuleName)) {
                    this.removeModuleLine(customerHandlerModuleName);
                }
            } else {
                // wants Como module
                String customerHandlerModuleName = "DraneRen.ComoLoyaltyHandler";
                if(!elementList.contains(customerHandlerModuleName)) {
                    // Add this module. There can only be one.
                    this.addModuleLine(customerHandlerModuleName);
                }
                String merchantId = decodeJsonString(parameters.get("accountingMerchantId"));
                this.editModuleLine(customerHandlerModuleName, "MerchantId", merchantId);
                String location = decodeJsonString(parameters.get("location"));
                this.editModuleLine(customerHandlerModuleName, "Location", location);
                String usePoints = decodeJsonString(parameters.get("creditsOrPoints"));
                this.editModuleLine(customerHandlerModuleName, "UsePoints", ""+usePoints);
            }

            String hasRegional = decodeJsonString(parameters.get("hasRegional"));
            if(hasRegional.equals("false")) {
                // Wants to remove Regional module
                String dataHandlerModuleName = "DataHandlers.ZenveRelRegionalSyncHandler";
                if(elementList.contains(dataHandlerModuleName)) {
                    this.removeModuleLine(dataHandlerModuleName);
                }
            } else {
                // wants Regional module
                String dataHandlerModuleName = "DataHandlers.ZenveRelRegionalSyncHandler";
                if(!elementList.contains(dataHandlerModuleName)) {
                    // Add this module. There can only be one.
                    this.addModuleLine(dataHandlerModuleName);
                }
                String secure = decodeJsonString(parameters.get("secure"));
                this.editModuleLine(dataHandlerModuleName, "Secure", ""+secure);
            }

            // Only this call persists the edits, and its result alone decides the success flag.
            boolean success = core.updateZenveRelConfigFile(this.configXml);
            JSONObject response = new JSONObject();
            try {
                if (success) {
                    response.put("success", true);
                    String responseString = response.toString();
                    webServer.sendJsonResponse(socket, responseString);
                } else {
                    response.put("success", false);
                    String responseString = response.toString();
                    webServer.sendJsonResponse(socket, responseString);
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Public method used to mimic how the Windows configuration tool works when saving. It removes the module lines to remove from the configXml file
     *
     * @param moduleName module line in the config file to remove
     */
    public void removeModuleLine(String moduleName) {
        // Removes every copy of the found line text. When the module is not found the line is ""
        // and nothing changes.
        String oldModuleLine = this.getModuleLine(moduleName);
        this.configXml = this.configXml.replace(oldModuleLine, "");
    }

    /**
     * Private method used to mimic how the Windows configuration tool works when saving. Efficiently gets the module line given the name
     * @param moduleName
     */
    private String getModuleLine(String moduleName) {
        // Returns the text from the opening tag through Name</Module>, or through </Settings>, or
        // "" when none fits. A candidate counts only when the tag right before the marker is an
        // opening Module or Settings tag; otherwise the next occurrence is tried.
        int moduleEndStartIndex = 0;
        String moduleEnd;
        if(moduleName.compareToIgnoreCase("Settings") == 0) moduleEnd = "</Settings>";
        else {
            moduleEnd = moduleName+"</Module>";
        }
        moduleEndStartIndex = this.configXml.indexOf(moduleEnd);
        String moduleLine = "";
        while(moduleEndStartIndex >= 0) {
            int start = this.configXml.lastIndexOf(">",  moduleEndStartIndex);
            int end = this.configXml.lastIndexOf("<", start);
            moduleLine = "";
            if(moduleEndStartIndex > end) {
                // Candidate line ending at this module end tag
                moduleLine = this.configXml.substring(end, moduleEndStartIndex+moduleEnd.length());
            }
            // Otherwise look for the next occurrence in case the name is in the list more than once
            if(moduleLine.startsWith("<Module") || moduleLine.startsWith("<Settings")) {
                break;
            }
            else {
                moduleLine = "";
                moduleEndStartIndex = this.configXml.indexOf(moduleEnd, moduleEndStartIndex+1);
            }
        }
        return moduleLine;
    }

    /**
     * Private method used to mimic how the Windows configuration tool works when saving. It adds the module lines to add to the cinfgXml file
     *
     * @param newModuleName module line name in the config file to add
     */
    private void addModuleLine(String newModuleName) {
        // Appends at the very end of the text, after whatever the config already ends with, with
        // CRLF on both sides.
        String newModuleLine = "<Module>"+newModuleName+"</Module>";
        this.configXml = this.configXml+"\r\n"+newModuleLine+"\r\n";
    }

    /**
     * Private function used to mimic how the Windows configuration tool works when saving. It edits the config file XML based on section and value names
     *
     * @param moduleName module name in the config file
     * @param valueName value name inside of that module to edit
     * @param newValue new string value associated with the value name to write
     */
    private void editModuleLine(String moduleName, String valueName, String newValue) {
        // Does nothing when the module is not in the current text, including one removed earlier
        // in the same save.
        String oldModuleLine = this.getModuleLine(moduleName);
        if(!oldModuleLine.isEmpty()) {
            this.setParameterTag(oldModuleLine, valueName, newValue);
        }
    }

    /**
     * Replaces the parameter tag inside the moduleLine and updates this config file's current edited XML string
     *
     * @param oldModuleLine current module line inside config file to replace parameter name / value inside
     * @param name current parameter name inside line
     * @param newValue new parameter value inside tag
     */
    private void setParameterTag(String oldModuleLine, String name, String newValue) {
        // Example: in <Module ItemUpdate=true SkipItemsOver20=false>, setting ItemUpdate to false
        // replaces the 15 characters "ItemUpdate=true" with "ItemUpdate=false". A value with
        // spaces is covered up to the next name=value token.
        newValue = attributeValue(newValue);
        StringBuilder sb = new StringBuilder(oldModuleLine);
        if(!name.isEmpty()) {
            int start = oldModuleLine.indexOf(name+"=");
            int end = oldModuleLine.indexOf(">");
            boolean valueFound = false;
            String newTag = "";
            if(start > -1) {
                String innerXml = oldModuleLine.substring(start, end);
                String[] splitOnSpaces = innerXml.split(" ");
                String newInnerXml = "";
                for(int c = 0; c < splitOnSpaces.length; c++) {
                    // After the target pair, the first token containing "=" starts the next
                    // attribute and ends the value.
                    if(valueFound && splitOnSpaces[c].contains("=")) {
                        break;
                    }
                    else {
                        String[] splitKeyValuePair = splitOnSpaces[c].split("=");
                        if(!valueFound && splitKeyValuePair[0].compareToIgnoreCase(name) == 0) {
                            valueFound = true; // found the parameter
                        }
                        if(splitKeyValuePair.length > 1)
                            newInnerXml = newInnerXml+splitKeyValuePair[0].trim()+"="+splitKeyValuePair[1];
                        else
                            newInnerXml = newInnerXml+" "+splitKeyValuePair[0];
                    }
                }
                if(valueFound) {
                    end = start+newInnerXml.length();
                }
            }
            if(start > -1 && end > start) {
                // An empty value removes the attribute together with one leading space.
                if(!newValue.isEmpty()) newTag = name+"="+newValue;
                else {
                    if(start > 0) {
                        String charAtStart = oldModuleLine.substring(start-1, start);
                        if(charAtStart.compareTo(" ") == 0) {
                            start = start-1;
                        }
                    }
                }
                sb.replace(start, end, newTag);
            } else {
                // A missing attribute is added before the opening tag's ">", and only for a
                // non-empty value.
                if(newValue != null && !newValue.isEmpty()) {
                    // Add the parameter to this module
                    sb.insert(oldModuleLine.indexOf(">"), " "+name+"="+newValue);
                }
            }
            // String.replace changes every identical copy of the old line in the config.
            this.configXml = this.configXml.replace(oldModuleLine, sb.toString());
        }
    }

    /**
     * Removes the characters that delimit tags and attributes in the config file from an attribute value
     * @param value attribute value to write
     */
    private static String attributeValue(String value) {
        // "<" and ">" would start or end a tag early, and "=" would be read as another attribute,
        // so they are stripped. Null is returned unchanged.
        if(value == null) return null;
        return value.replace("<", "").replace(">", "").replace("=", "");
    }
}
