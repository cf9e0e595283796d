/*
 * Holds an item id and type together with a sync flag and an optional change time. It is parsed
 * from element-tagged text and written back out as a NoPartialQuantity XML fragment, or as JSON
 * nested under a no_partial key, which leaves out the change time.
 */
package QuasaLix;

import MilaRa.Utility;

import java.sql.Timestamp;

import org.json.JSONException;
import org.json.JSONObject;

public class NoPartialQuantity
{
   public String itemId;
   public String itemType;
   public Timestamp lastChanged;
   public boolean noSync = false;

   public NoPartialQuantity(String xml)
   {
      itemId = Utility.getElement("ItemId",xml);
      itemType = Utility.getElement("ItemType",xml);
      noSync = Utility.getBooleanElement("NoSync", xml);
      // A value of zero or less leaves lastChanged null, and toXml then omits LastChanged.
      long ms = Utility.getLongElement("LastChanged", xml);
      if (ms > 0)
         lastChanged = new Timestamp(ms);
   }

   /**
    * noSync stays false and lastChanged stays null.
    */
   public NoPartialQuantity(String itemId, String itemType)
   {
      this.itemId = itemId;
      this.itemType = itemType;
   }

   public String toXml()
   {
      StringBuffer sb = new StringBuffer("<NoPartialQuantity>\n");
      sb.append("  <ItemId>" + itemId + "</ItemId>\n");
      sb.append("  <ItemType>" + itemType + "</ItemType>\n");
      sb.append("    <NoSync>" + noSync + "</NoSync>\n");
      if (lastChanged != null)
         sb.append("<LastChanged>" + lastChanged.getTime() + "</LastChanged>\r\n");
      sb.append("</NoPartialQuantity>\n");
      return sb.toString();
   }
   
   /**
    * If JSONException is thrown before the nested object is attached, the returned object is
    * empty.
    */
   public JSONObject toJson() {
   	JSONObject json=new JSONObject();
   	JSONObject js=new JSONObject();
   	
   	try {
       	js.put("itemId",this.itemId);
       	
       	js.put("itemType", this.itemType);
       	
       	js.put("noSync", this.noSync);
       	
       	json.put("no_partial", js);
   	} catch (JSONException e){
   		
   	}
   	
   	return json;
   }
}
