/*
 * Serves web requests that read and edit the server configuration text, made of <Module> and
 * <Settings> elements, and report monitor information. Each request handler checks the session
 * token, works through core, and answers with webServer.sendJsonResponse as JSON with a success
 * flag, using status 500 on failure. Edits go through the shared configXml field. A handler loads
 * the current text from core, the private helpers find one element by plain string search and
 * rewrite it with String.replace, and the result is written back with
 * core.updateZenveRelConfigFile. configXml must therefore be loaded before any helper runs.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.POSDataContainer;
import QuasaLix.Reset;
import QuasaLix.TenderCode;
import QuasaLix.ValueAddedTax;

import java.net.Socket;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfigurationController extends AbstractController {
	/**
	 * Working copy of the configuration text shared by all helpers. saveModule(JSONObject),
	 * removeModule and the two remove*Line methods reload it from core before editing, so text
	 * left from an earlier call on the same instance is overwritten.
	 */
	String configXml = "";
	
	public ServerConfigurationController(ZenveRelWebServerNew webServer,
			ServerCore core, Socket socket, String path,
			Hashtable parameters) {
		super(webServer, core, socket, path, parameters);
	}
	
	/**
	 * getJsonServerConfiguration returns an empty object on any failure, so the presence of
	 * "modules" decides between status 200 and 500. If put throws JSONException, no response is
	 * sent.
	 */
	public void getServerConfiguration() {
		if (!sessionTokenValid()) {
			return;
		}
		
		JSONObject json = getJsonServerConfiguration();

		try {
			boolean success = json.has("modules");
			json.put("success", success);
			if (success) {
				webServer.sendJsonResponse(socket, json.toString());
			} else {
				webServer.sendJsonResponse(socket, json.toString(), 500);
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Builds {modules, printers, vatCodesList}. Printer modules go to "printers", all other
	 * modules go to "modules", and the Settings element is appended last to "modules" with
	 * moduleName "Settings", the name saveModule routes specially.
	 */
	public JSONObject getJsonServerConfiguration() {
		Hashtable moduleAttributes = new Hashtable();
		Hashtable settingsAttributes = new Hashtable();
		Vector attributes = new Vector();
		String configFileContents = "";
		String moduleString = "";
		JSONObject json = new JSONObject();
		JSONArray modulesArray = new JSONArray();
		JSONArray printerModulesArray = new JSONArray();

		try {
			configFileContents = core.getZenveRelConfigFileContents();
			// Utility.getElementList fills attributes in step with the returned list, so
			// attributes.get(i) holds the attribute table of modules.get(i).
			Vector modules = Utility.getElementList("Module", configFileContents, attributes);

			int size = modules.size();
			for (int i = 0; i < size; i++) {
				moduleString = (String)modules.get(i);
				moduleAttributes = (Hashtable)attributes.get(i);
				moduleAttributes.put("moduleName", moduleString);
				moduleAttributes.put("isActive", true);
				
				// Printer modules are recognised by class name, and their Email attribute is left
				// unsplit.
				if (moduleString.contains("ClientOrderPrinter") || moduleString.contains("ShiftReportPrinter")) {
					printerModulesArray.put(new JSONObject(moduleAttributes));
				} else {
					String emailString = (String)moduleAttributes.get("Email");
					if (emailString != null) {
						moduleAttributes.remove("Email");
						// Example: Email "a;b" becomes Email1 "a" and Email2 "b". String.split
						// drops trailing empty pieces, so "a;" yields only Email1.
						String[] emails = emailString.split(";");
						for (int j = 0; j < emails.length; j++) {
							moduleAttributes.put("Email" + (j + 1), emails[j]);
						}
					}
					modulesArray.put(new JSONObject(moduleAttributes));
				}
			}
			
			Utility.getElement("Settings", configFileContents, settingsAttributes);
			settingsAttributes.put("isActive", true);
			settingsAttributes.put("moduleName", "Settings");
			modulesArray.put(new JSONObject(settingsAttributes));
			
			POSDataContainer vatRecords = core.getVatRecords();
			JSONArray vatArray = new JSONArray();
			size = vatRecords.size();
			for (int i = 0; i < size; i++) {
				ValueAddedTax vat = (ValueAddedTax)vatRecords.get(i);
				vatArray.put(vat.code);
			}
			json.put("vatCodesList", vatArray);
			
			json.put("modules", modulesArray);
			json.put("printers", printerModulesArray);

		} catch (Exception e) {
			e.printStackTrace();
			json = new JSONObject();
		}
		return json;
	}
	
	/**
	 * Copies selected elements of core's monitor text under display labels into serverInfo, and
	 * sends the MonitorLog element as messages.
	 */
	public void getMonitorInfo() {
		if (!sessionTokenValid()) {
			return;
		}
		
		JSONObject json = new JSONObject();
		String monitorInfo = "";
		boolean success = false;
		
		try {
			monitorInfo = core.getMonitorInfo();
			JSONObject serverInfo = new JSONObject();
			serverInfo.put("Version", Utility.getElement("Version", monitorInfo));
			serverInfo.put("Date Started", Utility.getElement("DateStarted", monitorInfo));
			serverInfo.put("Memory Used", Utility.getElement("ServerMemory", monitorInfo));
			serverInfo.put("Bytes In", Utility.getElement("BytesIn", monitorInfo));
			serverInfo.put("Bytes Out", Utility.getElement("BytesOut", monitorInfo));
			serverInfo.put("Internal Ip", Utility.getElement("InternalIp", monitorInfo));
			serverInfo.put("External Ip", Utility.getElement("ExternalIp", monitorInfo));
			serverInfo.put("Port", Utility.getElement("ServerPort", monitorInfo));
			serverInfo.put("Serial Number", Utility.getElement("SerialNumber", monitorInfo));
			json.put("serverInfo", serverInfo);
			json.put("messages", Utility.getElement("MonitorLog", monitorInfo));
			success = true;			
		} catch (Exception e) {
		}
		
		// On failure the object built so far is still sent, with status 500.
		try {
			json.put("success", success);
			if (success) {
				webServer.sendJsonResponse(socket, json.toString());
			} else {
				webServer.sendJsonResponse(socket, json.toString(), 500);		
			}
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Decodes the "module" request parameter into JSON and saves it with saveModule(JSONObject).
	 * Any exception is answered with the exception text and status 500.
	 */
	public void saveModule() {
		if (!sessionTokenValid()) {
			return;
		}
		
		JSONObject json = null;
		try {
			String decodeString = parameters.get("module");
			decodeString = decodeJsonString(decodeString);
			json = new JSONObject(decodeString);
			
			boolean success = saveModule(json);
			// Integrator parameters are pushed to core only after the configuration save
			// succeeded. Every key of the request, moduleName included, is passed as a string.
			if (success && json.getString("moduleName").startsWith("VallaNor.")) {
				Iterator keysIterator = json.keys();
				Hashtable table = new Hashtable();
				while(keysIterator.hasNext()) {
					String key = (String)keysIterator.next();
					String value = json.getString(key);
					
					table.put(key, value);
				}
				core.updateIntegratorParameters(table);
			}
			JSONObject response = new JSONObject();
			response.put("success", success);
			if (success) {
				webServer.sendJsonResponse(socket, response.toString());
			} else {
				webServer.sendJsonResponse(socket, response.toString(), 500);				
			}
			
		} catch (Exception e) {
			webServer.sendJsonResponse(socket, e.toString(), 500);
			return;
		}
	}
	
    /**
     * Three routes. Ordinary and printer modules get their element appended, or replaced by a bare
     * element with no attributes. Settings gets no add or replace step. Tax calculators and
     * $useViaProxy requests are handled in the else branch. The key loop then writes each request
     * key back as an attribute, so a replaced module keeps only the attributes in the request.
     * Returns false on any exception. The config file may already have been written by then.
     */
    public boolean saveModule(JSONObject json) {
    	try {
	    	configXml = core.getZenveRelConfigFileContents();
	
			String moduleName = json.getString("moduleName");
			Iterator keysIterator = json.keys();
			boolean isPrinterModule = false;
			boolean isSettings = moduleName.equals("Settings");
			String existingModuleName = "";
			String printerName = null;
			
			if (!isSettings && !moduleName.contains("TorroRio.") && !json.has("$useViaProxy")) {
				// Printer modules are matched by class name plus their Name value, which lets
				// several printers of one class coexist.
				isPrinterModule = moduleName.contains("Printer");
				
				if (isPrinterModule) {
					printerName = json.getString("Name");
					existingModuleName = getPrinterModuleLine(moduleName, printerName);
				} else {
					existingModuleName = getModuleLine(moduleName);
				}
				
				if (existingModuleName.isEmpty()) {
					if (isPrinterModule) {
						addReplacePrinterModuleLine(moduleName, printerName, "");
					} else {
						addReplaceModuleLine(moduleName, "");
						// Adding one of these two integrators for the first time marks all
						// existing resets as sent to accounting.
						if (moduleName.endsWith("ZenveRelQBWebIntegrator") || moduleName.endsWith("ZenveRelPTIntegrator")) {
							markAllResetsAsSentToAccounting();
						}
					}
				} else {
					if (isPrinterModule) {
						addReplacePrinterModuleLine(moduleName, printerName, moduleName);
					} else {
						addReplaceModuleLine(moduleName, moduleName);
					}
				}
				core.updateZenveRelConfigFile(configXml);
			} else {
				// Only the presence of $useViaProxy is checked here, not its value.
				if (json.has("$useViaProxy")) {
					String viaProxy = "VallaNor.VallaNorViaProxy";
					String nonViaProxy = "VallaNor.VallaNor";
					// replace whichever integrator variant is already configured, otherwise append
					if (getModuleLine(nonViaProxy).isEmpty()) {
						if (!getModuleLine(viaProxy).isEmpty()) {
							existingModuleName = viaProxy;
						}
					} else {
						existingModuleName = nonViaProxy;
					}
					// When neither variant is present, existingModuleName stays "" and the new
					// element is appended.
					addReplaceModuleLine(moduleName, existingModuleName);
				} else if (moduleName.contains("TorroRio.")){
					// Keeps a single tax calculator: every listed variant is removed before the
					// new one is appended.
					removeExistingTaxCalculatorModules();
					addReplaceModuleLine(moduleName, "");
				}	
			}
	
			// For Settings, tax calculator and proxy requests isPrinterModule stays false, so
			// their keys are edited through getModuleLine.
			while(keysIterator.hasNext()) {
				String key = (String)keysIterator.next();
				// Bookkeeping keys and keys starting with "$" are control flags, not attributes.
				if (key.isEmpty() || key.equals("moduleName") || key.equals("isActive") || key.startsWith("$")) {
					continue;
				}
				// optString turns non-string values into text. An empty value makes
				// setParameterTag remove the attribute.
				String value = json.optString(key);
				if (isPrinterModule) {
					editPrinterModuleLine(moduleName, key, value, printerName);
				} else {
					editModuleLine(moduleName, key, value);
				}
			}
			
			core.updateZenveRelConfigFile(configXml);
			
			return true;
			
    	} catch (Exception e) {
    		return false;
    	}

    }
    
    /**
     * The restart is requested before the reply is sent. The reply reports success whenever the
     * JSON can be built.
     */
    public void restartServer() {
		if (!sessionTokenValid()) {
			return;
		}
		
		core.restartZenveRel();
		
		try {
			JSONObject json = new JSONObject();
			json.put("success",  true);
			webServer.sendJsonResponse(socket, json.toString());			
		} catch (JSONException e) {
			webServer.sendJsonResponse(socket, e.toString(), 500);
		}
	}
    
    public void removeModule() {
    	if (!sessionTokenValid()) {
			return;
		}
    	
    	boolean success = false;
		JSONObject json = null;
		try {
			configXml = core.getZenveRelConfigFileContents();
			String decodeString = parameters.get("module");
			decodeString = decodeJsonString(decodeString);
			json = new JSONObject(decodeString);
			String moduleName = json.getString("moduleName");
			// Printer modules are removed by class name and Name. The remove helpers reload and
			// save the config themselves.
			if (moduleName.contains("Printer")) {
				String printerName = json.getString("Name");
				removePrinterModuleLine(moduleName, printerName);
			} else {
				removeModuleLine(moduleName);
			}
			success = true;
		} catch (Exception e) {
		}
		
		JSONObject response;
		try {
			response = new JSONObject();
			response.put("success", success);
			if (success) {
				webServer.sendJsonResponse(socket, response.toString());
			} else {
				webServer.sendJsonResponse(socket, response.toString(), 500);				
			}
		} catch (JSONException e) {
			webServer.sendJsonResponse(socket, e.toString(), 500);			
		}
    }
    
    /**
     * With an empty existingModuleName, a bare <Module> element is appended to the end of
     * configXml. Otherwise the text of the existing element, attributes included, is replaced by a
     * bare one.
     */
    private void addReplaceModuleLine(String moduleName, String existingModuleName) {
    	StringBuilder temp = new StringBuilder();
    	String tmpModule = "";
    	String existingModule = "";
    	if (existingModuleName.isEmpty()) {
    		tmpModule = temp.append(configXml)
    				.append("\r\n<Module>")
    				.append(moduleName)
    				.append("</Module>\r\n")
    				.toString();
    		configXml = tmpModule;
    		return;
    	}
    	
    	tmpModule = temp.append("\r\n<Module>")
    			.append(moduleName)
    			.append("</Module>\r\n")
    			.toString();
    	existingModule = getModuleLine(existingModuleName);
    	configXml = configXml.replace(existingModule, tmpModule);
    }
    
    /**
     * Name is written unquoted as Name=printerName, the exact form getPrinterModuleLine searches
     * for.
     */
    private void addReplacePrinterModuleLine(String moduleName, String printerName, String existingModuleName) {
    	StringBuilder temp = new StringBuilder();
    	String tmpModule = "";
    	String existingModule = "";
    	if (existingModuleName.isEmpty()) {
    		tmpModule = temp.append(configXml)
    				.append("\r\n<Module Name=")
    				.append(printerName)
    				.append(">")
    				.append(moduleName)
    				.append("</Module>\r\n")
    				.toString();
    		configXml = tmpModule;
    		return;
    	}
    	
    	tmpModule = temp.append("\r\n<Module Name=")
    			.append(printerName)
    			.append(">")
    			.append(moduleName)
    			.append("</Module>\r\n")
    			.toString();
    	existingModule = getPrinterModuleLine(existingModuleName, printerName);
    	configXml = configXml.replace(existingModule, tmpModule);
    }
    
    private void addPrinterModuleLine(String moduleName, String printerName) {
    	configXml = configXml + "\r\n<Module Name=" + printerName + ">" + moduleName + "</Module>\r\n";
    }
    
    /**
     * Self-contained: reloads the config, cuts out the module's element, and saves. The parameter
     * is reused to hold the found element text.
     */
    public void removeModuleLine(String moduleName) {
		configXml = core.getZenveRelConfigFileContents();
		moduleName = getModuleLine(moduleName);
		configXml = configXml.replace(moduleName, "");
		core.updateZenveRelConfigFile(configXml);
    }
    
    public void removePrinterModuleLine(String moduleName, String printerName) {
		configXml = core.getZenveRelConfigFileContents();
		moduleName = getPrinterModuleLine(moduleName, printerName);
		configXml = configXml.replace(moduleName, "");
		core.updateZenveRelConfigFile(configXml);
    }

    /**
     * Does nothing when the module isn't in configXml, so keys for an absent module are dropped.
     */
    private void editModuleLine(String moduleName, String key, String value) {
    	String moduleString = getModuleLine(moduleName);
    	if (!moduleString.isEmpty()) {
    		setParameterTag(moduleString, key, value);
    	}
    }
    
    private void editPrinterModuleLine(String moduleName, String key, String value, String printerName) {
    	String moduleString = getPrinterModuleLine(moduleName, printerName);
    	if (!moduleString.isEmpty()) {
    		setParameterTag(moduleString, key, value);
    	}
    }
    
    /**
     * Class names checked one by one under the "TorroRio." prefix when clearing tax calculators.
     */
    static final String[] taxCalculatorValues = new String[]{
    	"TorroRio",
    	"TorroRioWithAlternates",
    	"TorroRioWithMaximum",
    	"TorroRioOntario",
    	"AccuServerTaxCalculatorWithVat2",
    	"TorroRioWithVatIncluded"
    };
    
    private void removeExistingTaxCalculatorModules() {
    	for (int i = 0; i < taxCalculatorValues.length; i++) {
    		String taxCalculator = "TorroRio." + taxCalculatorValues[i];
    		taxCalculator = getModuleLine(taxCalculator);
    		configXml = configXml.replace(taxCalculator, "");
    	}
    }
    
    /**
     * Sets, replaces or removes one key=value attribute in the opening tag of moduleString, then
     * swaps the edited element into configXml. Values may contain spaces, so the value runs until
     * the next space-separated part containing "=".
     */
    private void setParameterTag(String moduleString, String key, String newValue) {
    	StringBuilder moduleBuilder = new StringBuilder(moduleString);
    	String newTagString = "";
    	if (!key.isEmpty()) {
    		
			// The leading space stops a key matching the tail of a longer one, so "Port" won't
			// match "ServerPort=". The search is case-sensitive.
			int keyStartIndex = moduleString.indexOf(" " + key + "=");
			int keyEndIndex = moduleString.indexOf(">");
			if (keyStartIndex > -1) {
				String moduleBefore = moduleString.substring(keyStartIndex, keyEndIndex);
				// Example: " Title=My Shop Port=80" splits into "", "Title=My", "Shop", "Port=80".
				// The loop builds "Title=My Shop" and stops at "Port=80".
				String[] parts = moduleBefore .split(" ");
				String fullKeyString = "";
				boolean keyFound = false;
				// once the key is found, following parts without "=" belong to its value
				for (int i = 1; i < parts.length && (!keyFound || !parts[i].contains("=")); i++) {
					String[] keyParts = parts[i].split("=");
					if (!keyFound && keyParts[0].compareToIgnoreCase(key) == 0) {
						keyFound = true;
					}
					fullKeyString = keyParts.length > 1 ? keyParts[0].trim() + "=" + keyParts[1] : fullKeyString + " " + keyParts[0];
				}
				if (keyFound) {
					// Example: for "Title=My Shop" the end is keyStartIndex + 1 + 13, which covers
					// the leading space plus the 13-character attribute.
					keyEndIndex = keyStartIndex + 1 + fullKeyString.length();
				}
			}
			// Moves past the leading space, so the replaced range starts at the key itself.
			keyStartIndex = keyStartIndex > -1 ? keyStartIndex + 1 : keyStartIndex;
    		if (keyStartIndex > -1 && keyEndIndex > keyStartIndex) {
    			if (!newValue.isEmpty()) {
    				newTagString = key + "=" + newValue;
    			} else {
    				// With an empty new value the preceding space is taken into the range too, so
    				// " Title=My Shop" disappears without leaving a double space.
    				if (keyStartIndex > 0 && moduleString.substring(keyStartIndex - 1, keyStartIndex).compareTo(" ") == 0) {
    					keyStartIndex = keyStartIndex - 1;
    				}
    			}
    			
    			moduleBuilder.replace(keyStartIndex, keyEndIndex, newTagString);    			
			} else {
				// A missing key is inserted just before the first ">", as " key=value". A missing
				// key with an empty value leaves the element unchanged.
				if (newValue != null && !newValue.isEmpty()) {
					newTagString = " " + key + "=" + newValue;					
					moduleBuilder.insert(moduleString.indexOf(">"), newTagString);
				} 
			}
    		configXml = configXml.replace(moduleString, moduleBuilder.toString());
    	}
    }
    
	/**
	 * Finds "moduleName</Module>", or "</Settings>" for Settings. It then walks back to the
	 * nearest ">" and the "<" before it to reach the opening tag. Example: in "<Module
	 * Port=80>A.B</Module>", searching "A.B" returns that whole text. Returns "" when no match
	 * starts with <Module or <Settings.
	 */
	private String getModuleLine(String moduleName) {
    	String moduleTag = moduleName + "</Module>";
    	if (moduleName.compareToIgnoreCase("Settings") == 0) {
    		moduleTag = "</Settings>";
    	}
		int moduleTagIndex = this.configXml.indexOf(moduleTag);
   		int openingTagIndex = -1;
   		int closingTagIndex = -1;
   		String moduleString = "";
   		
		while (moduleTagIndex >= 0) {
   			closingTagIndex = this.configXml.lastIndexOf(">", moduleTagIndex);
   			openingTagIndex = this.configXml.lastIndexOf("<", closingTagIndex);
   			moduleString = "";
   			// Guards against a "<" that is not before the match, in which case the next occurrence
   			// is tried.
   			if (moduleTagIndex > openingTagIndex) {
   				moduleString = this.configXml.substring(openingTagIndex, moduleTagIndex + moduleTag.length());
   				if (moduleString.startsWith("<Module") || moduleString.startsWith("<Settings")) {
   					return moduleString;
   				}
			}
			moduleTagIndex  = this.configXml.indexOf(moduleTag, moduleTagIndex + 1);
		}
		return "";
    }
	
	/**
	 * Same backward walk as getModuleLine, but the element must also contain "Name=printerName".
	 */
	private String getPrinterModuleLine(String moduleName, String printerName) {
		String moduleTag = moduleName + "</Module>";
		String namePrinterID = "Name=" + printerName;
		
		int moduleTagIndex = this.configXml.indexOf(moduleTag);
   		int openingTagIndex = -1;
   		int closingTagIndex = -1;
		String moduleString = "";
		
		while (moduleTagIndex >= 0) {
   			closingTagIndex = this.configXml.lastIndexOf(">", moduleTagIndex);
   			openingTagIndex = this.configXml.lastIndexOf("<", closingTagIndex);
   			moduleString = "";
   			if (moduleTagIndex > openingTagIndex) {
   				moduleString = this.configXml.substring(openingTagIndex, moduleTagIndex + moduleTag.length());
   				if (moduleString.startsWith("<Module") && moduleString.contains(namePrinterID)) {
   					return moduleString;
   				}
			}
			moduleTagIndex  = this.configXml.indexOf(moduleTag, moduleTagIndex + 1);
		}
		return "";
	}
    
	/**
	 * Rebuilds the whole configuration JSON on each call and searches only "modules", so printer
	 * modules are never found. Returns the parameter value, "" when the module lacks it, and null
	 * when no module matches.
	 */
	public String getModuleParam(String moduleName, String paramName){
		JSONObject serverConfig=getJsonServerConfiguration();
		JSONArray Modules;
		try {
			Modules = serverConfig.getJSONArray("modules");
			for (int i = 0; i < Modules.length(); i++) {
				JSONObject module = Modules.getJSONObject(i);
				if (module.getString("moduleName").equals(moduleName))	
					return module.optString(paramName,"");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
		
	}

	// marks every reset not yet sent to accounting as sent
	void markAllResetsAsSentToAccounting(){
		POSDataContainer resets = core.getResets();
		Reset reset;
		int count = resets.size();
		
		for (int i = 0; i < count; i++) {
			reset = (Reset)resets.get(i);
			// Only resets not yet sent are updated, each one keyed by its till and sequence.
			if (!reset.sentToAccounting) {
				core.updateSequenceSentToAccounting(reset.till, reset.sequence, true);
			}
		}
	}
	
	/**
	 * Unless unsetTipsTenderCode is "true", sets the GL account on the existing tips tender code
	 * or creates a new one. The code is then stored in core and in the Settings element. On unset
	 * the code stays "", so saveModule removes the TipsTenderCode attribute. A missing parameter
	 * makes URLDecoder.decode throw, and the request fails.
	 */
	public void setTipsTenderCode(){
		if (!sessionTokenValid()) {
			return;
		}
		
		JSONObject response = null;
		boolean success = false;
		String tipsTenderCode = "";
		try {
			String GLAccount = (URLDecoder.decode(parameters.get("tipsTenderGLAccount"), "UTF-8"));
			String empty = (URLDecoder.decode(parameters.get("unsetTipsTenderCode"), "UTF-8"));
			if(!empty.equalsIgnoreCase("true")){
				tipsTenderCode = core.getTipsTenderCode();
				TenderCode tt = core.getTenderCode(tipsTenderCode);
				// If the stored code no longer resolves to a tender, nothing is updated, but the
				// code is still stored below.
				if(!tipsTenderCode.isEmpty()) {
					if(tt != null)
						tt.glAccount = GLAccount;
				} else{
					tipsTenderCode = core.createTenderCode();
					tt= new TenderCode(tipsTenderCode, core.getLiteral("Tips Tender"),"O",GLAccount,core.getLiteral("Tips Tender"),false,0,"","","","");;
				}
				if(tt != null)
					core.updateTenderCode(tt);
			}
			core.setTipsTenderCode(tipsTenderCode);
			// saveModule's boolean result is ignored, so success here means only that no exception
			// escaped.
			saveModule(new JSONObject().put("moduleName", "Settings").put("TipsTenderCode", tipsTenderCode));
			
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		
		try {
			response = new JSONObject();
			response.put("success", success);
			// The code is echoed even on failure, where it may be "" or a freshly created code.
			response.put("tipsTenderCode", tipsTenderCode);
			if(success) {
				webServer.sendJsonResponse(socket, response.toString());
			} else {
				webServer.sendJsonResponse(socket, response.toString(), 500);
			}
		} catch(JSONException e) {
			webServer.sendJsonResponse(socket, e.toString(), 500);
		}
		
			
		
		
	}
    
}
