/*
 * Holds a vendor's code and name, and converts them to and from a Vendor XML element and a JSON
 * object with keys code and name, the forms ReceivingSession nests.
 */
package QuasaRen;

import MilaRa.Utility;

import QuasaLix.JSONString;

import org.json.JSONException;
import org.json.JSONObject;

public class Vendor
{
	public String code = "";
	public String name = "";
	
	public Vendor()	{}
	
	public Vendor(String xml)
    {
        code = Utility.getElement("Code", xml);
        name = Utility.getElement("Name", xml);
    }

	public String toXml()
    {
        StringBuffer xml = new StringBuffer("<Vendor>");
        xml.append("<Code>" + code + "</Code>");
        xml.append("<Name>" + name + "</Name>");
        xml.append("</Vendor>");
        return xml.toString();
    }
    
	/**
	 * ReceivingSession calls this with empty text when its JSON has no vendor object, so both
	 * fields take whatever getJSONString returns for a missing key.
	 */
	public Vendor(JSONString json)
    {
        code = Utility.getJSONString(json.toString(), "code");
        name = Utility.getJSONString(json.toString(), "name");
    }
	
	public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
		try {
	        json.put("code",  code);
	        json.put("name",  name);
		} catch (JSONException e) {
		}
		return json;
    }	
}
