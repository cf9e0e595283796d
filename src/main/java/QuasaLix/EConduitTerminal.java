/*
 * Holds the settings of one payment terminal: its name, id, serial number, API key and API
 * password. It writes them out as XML or JSON, and its XML constructor reads the same tags back.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class EConduitTerminal 
{
	/**
	 * Every field starts as an empty string, so an instance from the no-arg constructor writes
	 * empty tags rather than the text null.
	 */
	public String terminalName = "";
	public String terminalId = "";
	public String serialNumber = "";
	public String apiKey = "";
	public String apiPswd = "";
	
    public EConduitTerminal()
    {
    	
    }
    
	public EConduitTerminal(String xml)
	{
		this.terminalName = Utility.getElement("TerminalName", xml);
		this.terminalId = Utility.getElement("TerminalId", xml);
		this.serialNumber = Utility.getElement("SerialNumber", xml);
		this.apiKey = Utility.getElement("ApiKey", xml);
		this.apiPswd = Utility.getElement("ApiPswd", xml);
	}
	
	public String toXml()
	{
		StringBuffer sb = new StringBuffer("<EConduitTerminal>");
		sb.append("<TerminalName>" + this.terminalName + "</TerminalName>");
		sb.append("<TerminalId>" + this.terminalId + "</TerminalId>");
		sb.append("<SerialNumber>" + this.serialNumber + "</SerialNumber>");
		sb.append("<ApiKey>" + this.apiKey + "</ApiKey>");
		sb.append("<ApiPswd>" + this.apiPswd + "</ApiPswd>");
		// Unlike the other tags here, the closing tag is followed by a line break.
		sb.append("</EConduitTerminal>\r\n");
		return sb.toString();
	}
	
	public JSONObject toJson() 
	{
		JSONObject jo = new JSONObject();
		// A failing put is ignored, and the object is returned with whatever keys were added
		// before the failure.
		try 
		{
			jo.put("terminalName", terminalName);
			jo.put("terminalId", terminalId);
			jo.put("serialNumber", serialNumber);
			jo.put("apiKey", apiKey);
			jo.put("apiPswd", apiPswd);
		} 
		catch (JSONException e) 
		{
			
		}
		return jo;
	}

}
