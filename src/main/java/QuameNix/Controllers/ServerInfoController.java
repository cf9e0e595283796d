package QuameNix.Controllers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.ReceiptPrintSetup;

import java.net.Socket;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves server capability flags and reads or edits the Settings element of the config file. Edits
 * work on the raw XML text, not a parsed document, and attributes are written unquoted as
 * name=value.
 */
public class ServerInfoController extends AbstractController {

    /**
     * Snapshot of the config file taken when the controller is built. Edits change only this
     * string until saveXMLSettings writes it back.
     */
    String configXml;

    public ServerInfoController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
        configXml = this.core.getZenveRelConfigFileContents();
    }

    /**
     * getServerInfo() - gets information about the server used by the web interfaces admin configuration module
     */
    public void getServerInfo() {
        JSONObject response = new JSONObject();
        JSONObject serverInfo = new JSONObject();
        ReceiptPrintSetup  printSetup = core.getReceiptPrintSetup();
        try {
            String country = core.getCountry();
            serverInfo.put("country", country); // Add the country code to the output
            // Company email and name go out only when this check passes; every other field is sent
            // regardless.
            boolean isAdmin = sessionTokenValid(false);
            if(isAdmin) {
                serverInfo.put("companyEmail", printSetup.companyEmail);
                serverInfo.put("companyName", printSetup.companyName);
            }
            boolean isRetailServer = core.getRemoveFoodService();
            serverInfo.put("isFoodService", !isRetailServer);
            serverInfo.put("hasAccuShift", core.hasAccuShift());
            // Add an element letting the configuration interfaces know if the server has cloud reporting / ZenveRel Data Access
            boolean hasCloudReporting = core.hasLicenseFor("CloudReporting");
            serverInfo.put("hasCloudReporting", hasCloudReporting);
            // VAT is reported when either the VAT-included or the VAT2 calculator is present. The
            // second is asked only when the first is absent.
            boolean hasVatTax = false;
            hasVatTax = core.hasWithVatIncludedTaxCalculator();
            if(!hasVatTax) {
                hasVatTax = core.hasWithVat2TaxCalculator();
            }
            if(hasVatTax) {
                hasVatTax = true;
            } else {
                hasVatTax = false;
            }
            serverInfo.put("hasVatTax", hasVatTax);
            serverInfo.put("hasRemoteDisplay", core.hasRemoteDisplay());
            serverInfo.put("hasIntegratedRemoteDisplay", core.hasIntegratedRemoteDisplay());
            boolean hasAccounting = false;
            if(core.hasAccountingIntegration()) {
                hasAccounting = true;
            }
            serverInfo.put("hasAccounting", hasAccounting);
            boolean hasDesktopAccounting = false;
            String integrationType = core.getIntegrationType();
            // Desktop accounting needs both an integration type naming the desktop adapter and the
            // accounting license. A null type counts as no.
            if(integrationType != null && integrationType.contains("Desktop Adapter")) {
                if(core.hasLicenseFor("AccountingIntegration")) {
                    hasDesktopAccounting = true;
                }
            }
            serverInfo.put("hasDesktopAccounting", hasDesktopAccounting);
            serverInfo.put("hasQBOIntegration", core.hasQboIntegrator());
            serverInfo.put("hasSageLiveIntegration", core.hasSageLiveIntegrator());
            serverInfo.put("isMobileServer", core.isMobileServer());
            // Add an element letting the configuration interfaces know if menu buttons are created automatically
            serverInfo.put("isAutoCreateMenuButtons", core.isAutoCreateMenuButtons());
            // Add an element letting the configuration interfaces know the server version
            serverInfo.put("serverVersion", core.getVersion());
            // Add an element letting the configuration interfaces know if the server has TriPOS credit card processing
            serverInfo.put("hasTriPOSCardHandler", core.hasTriPOSCardHandler());
            // Add an element letting the configuration interfaces know if the server has eConduit credit card processing
            serverInfo.put("hasEConduitCardHandler", core.hasEConduitCardHandler());
            // A failure reading the right-to-left flag reports false instead of dropping the whole
            // response.
            try {
                boolean isRightToLeft = core.getPrintReportsRTL();
                serverInfo.put("isRightToLeft", isRightToLeft);
            } catch (Exception ex) {
                serverInfo.put("isRightToLeft", false);
            }
            serverInfo.put("hideCustomerStatementReport", core.hasAccountingIntegration() && !core.disableCustomerBalance());

            response.put("serverInfo", serverInfo);
            String responseString = response.toString();
            // If any put throws a JSONException, nothing is sent.
            webServer.sendJsonResponse(socket, responseString);
        } catch (JSONException ex) {

        }
    }



    /**
     * getXMLSettings() -
     * Gets the ZenveRel XML config file settinngs for the Settings element of this file
     * Uses a list of attributes to determine which information to get
     * writes:
     * success, countryCode, businessType, reportDirection
     */
    public void getXMLSettings() {
        String country = new String();
        String businessType = new String();
        String reportDirectionRTL = new String();

        if(!sessionTokenValid()) return;
        Hashtable attributeList = new Hashtable();
        // Fills attributeList with the Settings element's attributes. An empty map gives a success
        // false reply.
        Utility.getElement("Settings", this.configXml, attributeList);
        JSONObject response = new JSONObject();
        try {
            // Returns the server state
            if (!attributeList.isEmpty()) {
                // Write the configuration's settings element attributes
                country = (String)attributeList.get("Country");
                // A missing or empty Country falls back to "US". The other two values are passed
                // through as stored, and org.json drops a key whose value is null.
                if (country == null || country.isEmpty()) country = "US";
                businessType = (String)attributeList.get("RemoveFoodService");
                reportDirectionRTL = (String)attributeList.get("PrintReportsRTL");

                response.put("success", true);
                response.put("countryCode", country);
                response.put("businessType", businessType);
                response.put("reportDirection", reportDirectionRTL);
            } else {
                response.put("success", false);
            }
        } catch (JSONException ex) {

        }
        String responseString = response.toString();
        webServer.sendJsonResponse(socket, responseString);
    }

    /**
     * saveXMLSettings() -
     * Saves the settings for the root level of the XML file
     *
     * Request parameters:
     * countryCode - String representing the country
     * businessType - String representing the businessType
     * reportDirection - String flag for printing reports right to left
     */
    public void saveXMLSettings() {
        if(sessionTokenValid()) {
            String country = (parameters.get("countryCode")).trim();
            // Set the country code
            this.editModuleLine("Settings", "Country", country);
            // Force re-read of the server country value from the config file
            core.setCountry("");

            // Get the business type to save
            String businessType = parameters.get("businessType");
            // Only the exact value "RT" selects retail; any other value writes food service.
            if(businessType.equals("RT")) {
                // Retail business type removes food service
                this.editModuleLine("Settings", "RemoveFoodService", "true");
                // Immediately update the serve instance
                core.setRemoveFoodService(true);
            } else {
                // Ensures the foodservice setting inside of config file is up to date
                this.editModuleLine("Settings", "RemoveFoodService", "false");
                // Immediately update the serve instance
                core.setRemoveFoodService(false);
            }
            String printReportsRTL = parameters.get("reportDirection");
            // Anything but a case-insensitive "true", including a missing parameter, gives false.
            // The file therefore always gets "true" or "false".
            boolean reportsRightToLeft = Boolean.parseBoolean(printReportsRTL);
            this.editModuleLine("Settings", "PrintReportsRTL", ""+reportsRightToLeft);
            // Immediately update the serve instance
            core.setPrintReportsRTL(reportsRightToLeft);
            // The server instance was already updated above, so its settings change even when this
            // write reports failure.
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
            } catch (JSONException ex) {

            }
        }
    }

    /**
     * Private function used to mimic how the Windows configuration tool works when saving. It edits the config file XML based on section and value names
     *
     * @param moduleName module name in the config file
     * @param valueName value name inside of that module to edit
     * @param newValue new string value associated with the value name to write
     */
    private void editModuleLine(String moduleName, String valueName, String newValue) {
        // Does nothing when the element is not found in the current text.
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
        // Example: in <Settings Country=US PrintReportsRTL=false></Settings>, setting Country to
        // CA finds "Country=US" and stops at the next token holding "=". Those 10 characters
        // become "Country=CA". A value with spaces is covered up to the next name=value token.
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
                // An empty value removes the attribute together with one leading space, so no
                // double space is left.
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
                // An attribute not yet present is added just before the opening tag's ">", and
                // only for a non-empty value.
                if(newValue != null && !newValue.isEmpty()) {
                    // Add the parameter to this module
                    sb.insert(oldModuleLine.indexOf(">"), " "+name+"="+newValue);
                }
            }
            // String.replace changes every identical copy of the old line in the config, not only
            // the first.
            this.configXml = this.configXml.replace(oldModuleLine, sb.toString());
        }
    }

    /**
     * getModuleLine() - Gets the string value representing the module line inside of the current config file
     * @param moduleName
     */
    private String getModuleLine(String moduleName) {
        // Modules are matched by their text content, as in <Module Foo=1>Name</Module>, so the
        // marker searched is Name</Module>. Returns the text from the opening tag through the
        // marker, or "" when none fits.
        int moduleEndStartIndex = 0;
        String moduleEnd;
        if(moduleName.compareToIgnoreCase("Settings") == 0) moduleEnd = "</Settings>";
        else {
            moduleEnd = moduleName+"</Module>";
        }
        moduleEndStartIndex = this.configXml.indexOf(moduleEnd);
        String moduleLine = "";
        // A candidate counts only when the tag right before the marker is an opening Module or
        // Settings tag; otherwise the next occurrence is tried. For Settings, no child tag may sit
        // right before </Settings>.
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
     * Removes the characters that delimit tags and attributes in the config file from an attribute value
     * @param value attribute value to write
     */
    private static String attributeValue(String value) {
        // Strips the characters this text editing treats as structure. "<" and ">" would start or
        // end a tag early, and "=" would be read as the start of another attribute. Null is
        // returned unchanged.
        if(value == null) return null;
        return value.replace("<", "").replace(">", "").replace("=", "");
    }
}
