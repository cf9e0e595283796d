/*
 * Carries three gratuity settings, loaded from a JSON settings object, from XML or directly, and
 * written back only as XML.
 */
package QuasaLix;

import MilaRa.Utility;

public class GratuitySetup{
	public boolean tipsHandling = false;
	public int includeTipLimit = 0;
	public boolean sendTips = false;
	
	/**
	 * The JSON keys differ from the XML element names: gratuityHandling fills tipsHandling and
	 * gratutityInclusion fills includeTipLimit. The two sources therefore cannot share text.
	 */
	public GratuitySetup(JSONString settings) {
		this.tipsHandling = Utility.getJSONBoolean(settings.toString(), 
				"gratuityHandling");
		this.includeTipLimit = Utility.getJSONInt(settings.toString(), 
				"gratutityInclusion"); 
		this.sendTips = Utility.getJSONBoolean(settings.toString(), "sendTips");		
	}
	
	public GratuitySetup(String xml){
		this.tipsHandling = Utility.getBooleanElement("TipsHandling", xml);
		this.includeTipLimit = Utility.getIntElement("IncludeTipLimit", xml);            
		this.sendTips = Utility.getBooleanElement("SendTips", xml);            
	}

    public GratuitySetup(boolean tipsHandling, int includeTipLimit, boolean sendTips){
    	this.tipsHandling = tipsHandling;
    	this.includeTipLimit = includeTipLimit;
    	this.sendTips = sendTips;
    }


	public String toXml(){
		// Writes the elements on one line with no separators, under the same names the XML
		// constructor reads.
		StringBuffer xml = new StringBuffer();

		return xml.append("<GratuitySetup>")
			.append("<TipsHandling>" + this.tipsHandling + "</TipsHandling>")
			.append("<IncludeTipLimit>" + this.includeTipLimit + "</IncludeTipLimit>")
			.append("<SendTips>" + this.sendTips + "</SendTips>")
			.append("</GratuitySetup>")
			.toString();
	}
}
