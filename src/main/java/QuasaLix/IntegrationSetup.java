/*
 * Holds a merchant's accounting and cloud integration settings, loads them from either a JSON
 * settings object or an XML fragment, and emits them as JSON. Both loaders and toJson use the same
 * camelCase names, so a new field must be added in all three places to survive a round trip. Each
 * value is looked up on its own through Utility, so the order of fields in the source text is not
 * relied on.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class IntegrationSetup{
    /**
     * Every field starts at an empty or false default, and the no-argument constructor keeps all
     * of them.
     */
    public String exportImportFolder = "";
    public String integratorType = "";
    public boolean hasAccounting = false;
    public boolean skipItems = false;
    public boolean summarizeCash = false;
    public boolean updateItemPrices = false;
    public String location = "";
    public String accountingMerchantId = "";
    public boolean hasComo = false;
    public String creditsOrPoints = "";
    public boolean useOneConnection = false;
    public boolean accuposCloudSync = false;
    public String cloudMerchantId = "";
    public boolean hasAd2POS = false;
    public boolean secure = false;
    public boolean hasRegional = false;

    public IntegrationSetup() {
    	
    }

    /**
     * setup.toString() is recomputed for every lookup. Each call hands Utility the full serialized
     * settings and a single key, so the sixteen keys below are fetched one at a time.
     */
    public IntegrationSetup(JSONString setup) {
		this.exportImportFolder = Utility.getJSONString(setup.toString(), "exportImportFolder");
		this.integratorType = Utility.getJSONString(setup.toString(), 
				"integratorType");
		this.hasAccounting = Utility.getJSONBoolean(setup.toString(), 
				"hasAccounting"); 
		this.skipItems = Utility.getJSONBoolean(setup.toString(), "skipItems");
		this.summarizeCash = Utility.getJSONBoolean(setup.toString(), 
				"summarizeCash");
		this.updateItemPrices = Utility.getJSONBoolean(setup.toString(), 
				"updateItemPrices");
		this.location = Utility.getJSONString(setup.toString(), "location");
		this.hasComo = Utility.getJSONBoolean(setup.toString(), "hasComo");
		this.accountingMerchantId = Utility.getJSONString(setup.toString(), 
				"accountingMerchantId");
		this.creditsOrPoints = Utility.getJSONString(setup.toString(), 
				"creditsOrPoints");
		this.useOneConnection = Utility.getJSONBoolean(setup.toString(), 
				"useOneConnection");
		this.accuposCloudSync = Utility.getJSONBoolean(setup.toString(), 
				"accuposCloudSync");
		this.cloudMerchantId = Utility.getJSONString(setup.toString(), 
				"cloudMerchantId");
		this.hasAd2POS = Utility.getJSONBoolean(setup.toString(), "hasAd2POS");
		this.secure = Utility.getJSONBoolean(setup.toString(), "secure");
		this.hasRegional = Utility.getJSONBoolean(setup.toString(), 
				"hasRegional");
	}
    
    
    /**
     * These element names are camelCase, matching the JSON keys rather than the capitalized tags
     * used by the other XML classes here, and no toXml writes them.
     */
    public IntegrationSetup(String xml){
    	this.exportImportFolder = Utility.getElement("exportImportFolder", xml);
        this.integratorType = Utility.getElement("integratorType", xml);
        this.hasAccounting = Utility.getBooleanElement("hasAccounting", xml);
        this.skipItems = Utility.getBooleanElement("skipItems", xml);
        this.summarizeCash = Utility.getBooleanElement("summarizeCash", xml);
        this.updateItemPrices = Utility.getBooleanElement("updateItemPrices", xml);
        this.accountingMerchantId = Utility.getElement("accountingMerchantId", xml);
        this.location = Utility.getElement("location", xml);
        this.hasComo = Utility.getBooleanElement("hasComo", xml);
        this.creditsOrPoints = Utility.getElement("creditsOrPoints", xml);
        this.useOneConnection = Utility.getBooleanElement("useOneConnection", xml);
        this.accuposCloudSync = Utility.getBooleanElement("accuposCloudSync", xml);
        this.cloudMerchantId = Utility.getElement("cloudMerchantId", xml);
        this.hasAd2POS = Utility.getBooleanElement("hasAd2POS", xml);
        this.secure = Utility.getBooleanElement("secure", xml);
        this.hasRegional = Utility.getBooleanElement("hasRegional", xml);
    }

   // Returns the fields wrapped in an outer object under the "integrationSetup" key.
   public JSONObject toJson(){
       JSONObject integrationSetup = new JSONObject();
       JSONObject setup = new JSONObject();

       // A JSONException is swallowed and does not reach the caller. The inner object is attached
       // only after every put succeeds, so a failure returns an empty outer object.
       try {
		integrationSetup.put("exportImportFolder", this.exportImportFolder);
		integrationSetup.put("integratorType", this.integratorType);
		integrationSetup.put("hasAccounting", this.hasAccounting);
		integrationSetup.put("skipItems", this.skipItems);
		integrationSetup.put("summarizeCash", this.summarizeCash);
		integrationSetup.put("updateItemPrices", this.updateItemPrices);
		// org.json's put removes a key whose value is null, so a null string field is absent from
		// the output rather than written as null.
		integrationSetup.put("location", this.location);
		integrationSetup.put("hasComo", this.hasComo);
		integrationSetup.put("accountingMerchantId", this.accountingMerchantId);
		integrationSetup.put("creditsOrPoints", this.creditsOrPoints);
		integrationSetup.put("useOneConnection", this.useOneConnection);
		integrationSetup.put("accuposCloudSync", this.accuposCloudSync);
		integrationSetup.put("cloudMerchantId", this.cloudMerchantId);
		integrationSetup.put("hasAd2POS", this.hasAd2POS);
		integrationSetup.put("secure", this.secure);
		integrationSetup.put("hasRegional", this.hasRegional);
		   
		setup.put("integrationSetup", integrationSetup);
	} catch (JSONException e) {
	}	   

       return setup;
   }
}
