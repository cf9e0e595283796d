/*
 * Holds one break rule (id, type, when it applies, its length, minimum time, paid flag and text
 * color) and converts it to and from XML and JSON. The XML constructor reads the same tag names
 * that toXml writes, and the JSONString constructor reads the same keys that toJson writes, so
 * either form can be read back by its matching constructor.
 */
package MelneTro;

import MilaRa.Utility;

import QuasaLix.JSONString;

import org.json.JSONException;
import org.json.JSONObject;

public class BreakInfo
{
	public int id=0;
	public String type="";
	public int appliesAfter=0;
	public int breakTime=0;
	public int minimumTime=0;
	public boolean isPaid=false;
	/**
	 * This default holds only for the no-argument constructor; both parsing constructors overwrite
	 * it with whatever Utility returns.
	 */
	public String textColor="1Black";
	
	public BreakInfo()
	{
		
	}
	
	public BreakInfo(String xml)
	{
		id=Utility.getIntElement("ID",xml);
		type=Utility.getElement("Type",xml);
		appliesAfter=Utility.getIntElement("AppliesAfter",xml);
		breakTime=Utility.getIntElement("BreakTime",xml);
		minimumTime=Utility.getIntElement("MinimumTime",xml);
		isPaid=Utility.getBooleanElement("IsPaid",xml);
		textColor=Utility.getElement("TextColor", xml);
		
	}
	public String toXml()
	{
		String ID = "  <ID>" + id + "</ID>\r\n";
		String Type = "  <Type>" + type + "</Type>\r\n";
		String appliesAfterStr = "  <AppliesAfter>" + appliesAfter + "</AppliesAfter>\r\n";
		String BreakTime = "  <BreakTime>" + breakTime + "</BreakTime>\r\n";
		String MinimumTime = "  <MinimumTime>" + minimumTime + "</MinimumTime>\r\n";
		String IsPaid = "  <IsPaid>" + isPaid + "</IsPaid>\r\n";
		String TextColor = "  <TextColor>" + textColor + "</TextColor>\r\n";
		// Each element sits on its own line, indented two spaces and ended with CRLF, inside a
		// BreakInfo root element.
		return "<BreakInfo>\r\n" + ID + Type + appliesAfterStr + BreakTime + MinimumTime+ IsPaid + TextColor + "</BreakInfo>\r\n";
	}
	
	public BreakInfo (JSONString breakInfoStr)
	{
		String breakInfo = breakInfoStr.toString();
		id = Utility.getJSONInt(breakInfo, "id");
		type = Utility.getJSONString(breakInfo, "type");
		appliesAfter = Utility.getJSONInt(breakInfo, "appliesAfter");
		breakTime = Utility.getJSONInt(breakInfo, "breakTime");
		minimumTime = Utility.getJSONInt(breakInfo, "minimumTime");
		isPaid = Utility.getJSONBoolean(breakInfo, "isPaid");
		textColor = Utility.getJSONString(breakInfo, "textColor");

	}
	
	public JSONObject toJson()
	{
		JSONObject jobj = new JSONObject();
		// If a put throws, the exception is ignored and the object comes back with only the keys
		// added before the failure.
		try
		{
			jobj.put("id", id);
			jobj.put("type", type);
			jobj.put("appliesAfter",appliesAfter);
			jobj.put("breakTime",breakTime);
			jobj.put("minimumTime",minimumTime);
			jobj.put("isPaid",isPaid);
			jobj.put("textColor",textColor);
		}
		catch(JSONException je){
			
		}
		return jobj;
	}
}
