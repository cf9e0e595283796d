/*
 * Reads and rewrites the integration modules held in the server's configuration XML, working on
 * the raw text rather than a parsed tree. The constructor copies the file contents into configXml.
 * getIntegrationSettings turns the Module elements and their attributes into one flat JSON reply.
 * saveIntegrationSettings adds, removes and edits module lines in that string through the private
 * helpers, then writes the whole text back once through the core. The helpers find a module line
 * by the text just before its closing tag, so each edit must look the line up again after earlier
 * edits have changed it.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONObject;

public class IntegrationsController extends AbstractController {

    /**
     * Working copy of the configuration text, read once in the constructor; the add, remove and
     * edit helpers all rewrite this string, and only saveIntegrationSettings writes it back
     * through the core.
     */
    String configXml;

    public IntegrationsController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
        configXml = core.getZenveRelConfigFileContents();
    }

    /**
     * Builds a flat JSON view of the integration modules found in configXml and sends it on the
     * socket; returns without any reply when the session token is invalid or the accounting
     * integration license is missing.
     */
    public void getIntegrationSettings() {

        int i = 0;
        boolean hasAccounting = core.hasLicenseFor("AccountingIntegration");
        String integratorType = core.getIntegrationType();
        if (!sessionTokenValid() || !core.hasLicenseFor("AccountingIntegration")) {
            return;
        };
        Vector properties = new Vector();

        // The loop reads properties.get(i) as the attribute table of module i, so it relies on
        // getElementList filling properties in the same order as the names it returns.
        Vector<String> modules = Utility.getElementList("Module", configXml, properties);
        JSONObject response = new JSONObject();
        try {
            // With no Module elements the reply carries only success false.
            if (modules != null && modules.size() > 0) {
                // Each value stays empty or false unless its module is present; a module that
                // lacks the attribute gives null, and org.json's put with a null value leaves that
                // key out of the reply.
                String MerchantIdAd2POS = "";
                boolean ad2pos = false;
                boolean useAccupos = false;
                boolean hasRegion = false;
                String MerchantIdComo = "";
                String Location = "";
                String ItemPrice = "";
                String skipItems = "";
                String summarizeCash = "";
                String oneConnection = "";
                String secureTraffic = "";
                String integraterPath = "";
                String updateTypes = "";
                String autoTaxes = "";
                boolean hasComo = false;
                String creditsOrPoints = "";
                for (; i < modules.size(); i++) {
                    String moduleName = modules.get(i);
                    Hashtable<String, String> moduleProperties = (Hashtable<String, String>) properties.get(i);
                    // The web service client, cloud data access and regional sync modules are
                    // matched by exact name ignoring case, but the loyalty handler and any name
                    // containing 'VallaNor.' match by substring; if two modules match the same
                    // branch, the later one overwrites the earlier values.
                    if (moduleName.equalsIgnoreCase("DataHandlers.Ad2POSWebServiceClient")) {
                        MerchantIdAd2POS = moduleProperties.get("MerchantId");
                        ad2pos = true;

                    } else if (moduleName.equalsIgnoreCase("DraneRelAccess.CloudDataAccess")) {
                        oneConnection = moduleProperties.get("OneConnection");
                        useAccupos = true;
                    } else if (moduleName.contains("DraneRen.ComoLoyaltyHandler")) {
                        Location = moduleProperties.get("Location");
                        creditsOrPoints = moduleProperties.get("UsePoints");
                        MerchantIdComo = moduleProperties.get("MerchantId");
                        hasComo = true;
                    } else if (moduleName.equalsIgnoreCase("DataHandlers.ZenveRelRegionalSyncHandler")) {
                        secureTraffic = moduleProperties.get("Secure");
                        hasRegion = true;
                    } else if (moduleName.contains("VallaNor.")) {
                        updateTypes =   moduleProperties.get("UpdateItemTypes");
                        autoTaxes =  moduleProperties.get("AutomatedTax");
                        integraterPath = moduleProperties.get("IntegrationPath");
                        // The integration path falls back from the module attribute to the request
                        // parameters IntegrationPath, then AdapterFolder, then AdapterPath.
                        if(integraterPath==null){
                           integraterPath=(parameters.get("IntegrationPath"));
                            if(integraterPath==null){
                                integraterPath=(parameters.get("AdapterFolder"));
                                if(integraterPath==null){
                                    //In case wordings are changed, support this too
                                    integraterPath=(parameters.get("AdapterPath"));
                                }
                            }
                        }
                        // A path that is still null or empty after every fallback is replaced by a
                        // fixed default folder.
                        if(integraterPath==null || integraterPath.isEmpty()){
                            //Just in case all of them return null
                            integraterPath = "C:\\accupos";
                        }
                        //this is for skip, summarize, update prices
                        ItemPrice = moduleProperties.get("ItemUpdate");
                        skipItems = moduleProperties.get("SkipItemsOver20");
                        summarizeCash = moduleProperties.get("SummarizeAllCashSales");
                        hasAccounting = true;
                    }
                }
                response.put("success",true);
                response.put("exportImportFolder", ItemPrice); 
                response.put("integratorType", integratorType);
                response.put("hasAccounting", hasAccounting);

                response.put("skipItems", skipItems);
                response.put("summarizeCash", summarizeCash);
                response.put("updateItemPrices", ItemPrice);
                response.put("location", Location);
                response.put("accountingMerchantId", MerchantIdComo);
                response.put("hasComo", hasComo);
                response.put("creditsOrPoints", creditsOrPoints);
                response.put("useOneConnection", oneConnection);
                response.put("accuposCloudSync", useAccupos);

                response.put("cloudMerchantId", MerchantIdAd2POS);
                response.put("hasAd2POS", ad2pos);
                response.put("secure", secureTraffic);
                response.put("hasRegional", hasRegion);
                
                // This put replaces the exportImportFolder value set earlier from ItemUpdate, so
                // the reply carries the resolved integration path.
                response.put("exportImportFolder", integraterPath);
                response.put("updateItemTypesYesNo", updateTypes);
                response.put("useAutomatedTaxYesNo", autoTaxes);
            } else {
                response.put("success",false);
            }
        } catch (Exception ex) {
             
        }
        // The reply is sent even if a JSON put threw, holding whatever keys were added before the
        // failure.
        webServer.sendJsonResponse(this.socket,response.toString());

    }

    /**
     * Applies the posted settings to configXml one module at a time, then saves the whole text
     * once and replies with success according to the save result; returns with no reply when the
     * session token is invalid.
     */
    public void saveIntegrationSettings() {
        if (!sessionTokenValid()) {
            return;
        }
        // Modules is a snapshot taken before any edits, so every contains check below sees the
        // file as loaded, not lines added or removed during this call.
        Vector<String> Modules = Utility.getElementList("Module", configXml);
        String moduleName = "";
        // Each integrator module is named 'VallaNor.' plus one of these suffixes, for example
        // 'VallaNor.ZenveRelQBOIntegrator'.
        String[] integrators = {"VallaNor", "ZenveRelQBOIntegrator", "ZenveRelSageLiveIntegrator"};
        String[] integratorsType ={"Standard (QuickBooks Desktop, Sage Line 50 (UK), Sage 50 US/Peachtree, Sage 50 CA/Simply, Sage 100/MAS90)","QuickBooks Online","Sage Live"};
        String integratorType = decodeJsonString(parameters.get("integratorType"));
        
        // With accounting off or unlicensed, each of the three integrator modules found in the
        // snapshot is removed; moduleName is left as the last name tried and integratorType keeps
        // the raw request value, so the edits that follow act only if that module's line is still
        // in configXml.
        if(decodeJsonString((String) parameters.get("hasAccounting")).equals("false") || !core.hasLicenseFor("AccountingIntegration")){
            //Accounting integration is off or not licensed: remove every integrator module.
            moduleName = "";
            for(int i=0; i < 3; i++){
                moduleName = "VallaNor."+integrators[i];
                if (Modules.contains(moduleName)) {
                    removeModuleLine(moduleName);
                }
            }
        }else{
            // Maps the posted label to a suffix: 'Standard' gives VallaNor, the exact online label
            // gives ZenveRelQBOIntegrator, and any other value, including a different letter case,
            // gives ZenveRelSageLiveIntegrator; 'Standard' therefore yields moduleName
            // 'VallaNor.VallaNor'.
            if(integratorType.equals("Standard")){
                integratorType = "VallaNor";
            }else if(integratorType.equals("Quickbooks Online")){
                integratorType = "ZenveRelQBOIntegrator";
            }else{
                integratorType = "ZenveRelSageLiveIntegrator";
            }
            moduleName = "VallaNor."+integratorType;
            // Other integrator modules are removed only when switching to one missing from the
            // snapshot; if the chosen module already exists, nothing is added or removed.
            if (!Modules.contains(moduleName)) {
                addModuleLine(moduleName);
                for(int i=0; i < 3; i++){
                    String removeCurrentIntegration = "VallaNor."+integrators[i];
                    if(!removeCurrentIntegration.equalsIgnoreCase(moduleName) && Modules.contains(removeCurrentIntegration)){
                        removeModuleLine(removeCurrentIntegration);
                    }
                 }
            }
        }
         // Each edit looks up the module line again in the current configXml, because the previous
         // edit replaced that line's text; an edit on a module with no line is skipped.
         editModuleLine(moduleName, "ItemUpdate", ""+decodeJsonString(parameters.get("updateItemPrices")));//Update Prices
        editModuleLine(moduleName, "IntegrationPath", decodeJsonString(parameters.get("exportImportFolder")));//Path to export import files
    
        //For Sage Live, these entries does not exist
        if(!integratorType.equalsIgnoreCase("ZenveRelSageLiveIntegrator")){
            editModuleLine(moduleName, "SummarizeAllCashSales", ""+decodeJsonString(parameters.get("summarizeCash")));//Summarize cash sales
        }
        if(integratorType.equalsIgnoreCase("ZenveRelQBOIntegrator")){
            editModuleLine(moduleName, "UpdateItemTypes", ""+decodeJsonString(parameters.get("updateItemTypesYesNo")));//Update Item Types
            editModuleLine(moduleName, "AutomatedTax", ""+decodeJsonString(parameters.get("useAutomatedTaxYesNo")));//Use Automated Taxes
        }
        if(integratorType.equalsIgnoreCase("VallaNor")){
             editModuleLine(moduleName, "SkipItemsOver20", ""+decodeJsonString(parameters.get("skipItems")));//Skip Items over 20 char
       
        }       
      
        // Each optional module follows one pattern: a posted 'false' removes its line, and any
        // other value adds a bare line when the snapshot lacks it, then sets its attributes.
        if (decodeJsonString(parameters.get("hasAd2POS")).equals("false")) {
                removeModuleLine("DataHandlers.Ad2POSWebServiceClient");
            } else {
                if (!Modules.contains("DataHandlers.Ad2POSWebServiceClient")) {
                    addModuleLine("DataHandlers.Ad2POSWebServiceClient");
                }
                editModuleLine("DataHandlers.Ad2POSWebServiceClient", "MerchantId", decodeJsonString(parameters.get("cloudMerchantId")));
            }
        
        // On a mobile server the cloud data access module is removed if it was present, whatever
        // the posted flag says.
        if (decodeJsonString(parameters.get("accuposCloudSync")).equals("false") || (core.isMobileServer() && Modules.contains("DraneRelAccess.CloudDataAccess"))) {
            removeModuleLine("DraneRelAccess.CloudDataAccess");
        } else {
            if (!Modules.contains("DraneRelAccess.CloudDataAccess")) {
                addModuleLine("DraneRelAccess.CloudDataAccess");
                // Only a newly added cloud data access line gets SyncStartDate, set to the
                // server's current date as MMddyyyy; an existing line keeps its start date.
                Date d = new Date();
                SimpleDateFormat s = new SimpleDateFormat("MMddyyyy");
                String today = s.format(d);
                editModuleLine("DraneRelAccess.CloudDataAccess", "SyncStartDate", today);
            }
            // OneConnection is written from the posted hasComo value.
            editModuleLine("DraneRelAccess.CloudDataAccess", "OneConnection", ""+decodeJsonString(parameters.get("hasComo")));
        }
      // The loyalty handler line is kept or removed by the same accuposCloudSync flag as the cloud
      // data access module, but without the mobile server check.
      if (decodeJsonString(parameters.get("accuposCloudSync")).equals("false")) {
            removeModuleLine("DraneRen.ComoLoyaltyHandler");
        } else {
            if (!Modules.contains("DraneRen.ComoLoyaltyHandler")) {
                addModuleLine("DraneRen.ComoLoyaltyHandler");
            }
            editModuleLine("DraneRen.ComoLoyaltyHandler", "MerchantId", decodeJsonString(parameters.get("accountingMerchantId")));
            editModuleLine("DraneRen.ComoLoyaltyHandler", "Location", decodeJsonString(parameters.get("location")));
            editModuleLine("DraneRen.ComoLoyaltyHandler", "UsePoints", ""+decodeJsonString(parameters.get("creditsOrPoints")));
        }
   
        if (decodeJsonString(parameters.get("hasRegional")).equals("false")) {
            removeModuleLine("DataHandlers.ZenveRelRegionalSyncHandler");
        } else {
            if (!Modules.contains("DataHandlers.ZenveRelRegionalSyncHandler")) {
                addModuleLine("DataHandlers.ZenveRelRegionalSyncHandler");
            }editModuleLine("DataHandlers.ZenveRelRegionalSyncHandler", "Secure", ""+decodeJsonString(parameters.get("secure")));
        }
     
     // Only this call persists the edits; on failure the client gets success false while configXml
     // in this controller still holds the unsaved text.
     boolean saveValid = core.updateZenveRelConfigFile(configXml);
        JSONObject result = new JSONObject();
        try {
            if (saveValid) {
                result.put("success", true);
                this.webServer.sendJsonResponse(this.socket, result.toString());
            } else {
                result.put("success", false);
                this.webServer.sendJsonResponse(this.socket, result.toString());
            }

        } catch (Exception ex) {
        }

    }

    /**
     * Deletes the module's whole element text from configXml; if the module is not found, the line
     * is empty and the text is left unchanged.
     */
    public void removeModuleLine(String module) {
        String moduleLine = getModuleLine(module);
        configXml = configXml.replace(moduleLine, "");
    }

    /**
     * Finds a module's element text by searching for its name directly followed by '</Module>' (or
     * '</Settings>' for Settings), then walking back to the opening '<'. For '<Module
     * Secure=true>X</Module>' and module 'X', the match lands on 'X', the preceding '>' ends the
     * opening tag, the '<' before it starts the line, and the whole element is returned.
     * Candidates not starting with '<Module' or '<Settings' are skipped, and it returns empty when
     * none match.
     */
    private String getModuleLine(String module) {
        String moduleLine = "";
        String tagEnd = module;

        if (module.compareToIgnoreCase("Settings") == 0) {
            tagEnd = "</Settings>";
        } else {
            tagEnd = tagEnd + "</Module>";
        }

        int endIndex = this.configXml.indexOf(tagEnd);

        for (; endIndex >= 0;) {
            // Two backward searches, first for the '>' closing the opening tag and then for the
            // '<' starting it, so the tag's attributes are included in the line.
            int startIndex = this.configXml.lastIndexOf(Character.toString('>'), endIndex);
            startIndex = this.configXml.lastIndexOf(Character.toString('<'), startIndex);

            moduleLine = "";
            if (endIndex > startIndex) {
                moduleLine = this.configXml.substring(startIndex, endIndex + tagEnd.length());
            }
            if ((moduleLine.startsWith("<Module")) || (moduleLine.startsWith("<Settings"))) {
                return moduleLine;
            }
            // Resumes just past the current match so the next occurrence of the same text can be
            // tried.
            endIndex = this.configXml.indexOf(tagEnd, endIndex + 1);
        }
        return "";
    }

    /**
     * Appends a bare Module element at the end of configXml; editModuleLine later finds it by name
     * like any other line and adds its attributes.
     */
    private void addModuleLine(String module) {
        this.configXml += "\r\n<Module>" + module + "</Module>\r\n";
    }

    /**
     * Skips modules that have no line, so edits on a module that was removed or never added have
     * no effect.
     */
    private void editModuleLine(String module, String parameter, String newValue) {
        String moduleLine = getModuleLine(module);
        if (!moduleLine.isEmpty()) {
            setParameterTag(moduleLine, parameter, newValue);
        }
    }

    /**
     * Sets, replaces or removes one name=value attribute in the opening tag of the given line,
     * then swaps the old line text for the new one in configXml. Values are unquoted, so a value
     * may contain spaces and runs up to the next space-separated piece that holds '='.
     */
    private void setParameterTag(String tag, String name, String value) {
        StringBuilder tagBuffer = new StringBuilder(tag);
        if (!name.isEmpty()) {
            // sIndex is the first case-sensitive occurrence of name= anywhere in the line; eIndex
            // starts at the first '>', the end of the opening tag.
            int sIndex = tag.indexOf(name + "=");
            int eIndex = tag.indexOf(">");
            String newValue = "";
            boolean found = false;
            if (sIndex > -1) {
                String parameterText = tag.substring(sIndex, eIndex);
                String[] parms = parameterText.split(" ");
                String parmString = "";
                found = false;
                // Collects the matched attribute plus any following pieces without '=', which
                // belong to its value: for 'Location=New York UsePoints=1' the pieces are
                // 'Location=New', 'York' and 'UsePoints=1', parmString grows to 'Location=New
                // York', and the loop stops at 'UsePoints=1'.
                for (int i = 0; (i < parms.length) && ((!found) || (!parms[i].contains("="))); i++) {
                    String[] parm = parms[i].split("=");
                    if ((!found) && (parm[0].compareToIgnoreCase(name) == 0)) {
                        found = true;
                    }
                    if (parm.length > 1) {
                        parmString = parm[0].trim() + "=" + parm[1];
                    } else {
                        parmString = parmString + " " + parm[0];
                    }
                }
                if (found) {
                    // eIndex now marks the end of the old value; in that example it is sIndex plus
                    // 17, the length of 'Location=New York'.
                    eIndex = sIndex + parmString.length();
                }
            }
            if ((sIndex > -1) && (eIndex > sIndex)) {
                // An empty value deletes the attribute together with the space before it rather
                // than leaving 'name='.
                if (!value.isEmpty()) {
                    newValue = name + "=" + value;
                } else if ((sIndex > 0) && (tag.substring(sIndex - 1, sIndex).compareTo(" ") == 0)) {
                    sIndex--;
                }
                tagBuffer.replace(sIndex, eIndex, newValue);
            } else if ((value != null) && (!value.isEmpty())) {
                tagBuffer.insert(tag.indexOf(">"), " " + name + "=" + value);
            }

            // Every occurrence of the old line text in configXml is replaced with the rebuilt
            // line.
            this.configXml = this.configXml.replace(tag, tagBuffer.toString());
        }
    }

}
