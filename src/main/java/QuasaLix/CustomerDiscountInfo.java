/*
 * Holds one discount entry: an item id, its description and a percentage, plus a selectedFlag that
 * only the four-argument constructor sets. Entries can be read from JSON text or an XML fragment
 * and written back to either. In XML the tags are ItemId, Description and Percent inside
 * CustomerDiscount; in JSON the keys are id, description and percent.
 */
package QuasaLix;

import MilaRa.Utility;


import org.json.JSONException;
import org.json.JSONObject;

public class CustomerDiscountInfo {
    public String itemId = "";
    public String itemDescription = "";
    public double percent = 0;
    /**
     * Neither toXml nor toJson writes this flag, so it is lost in any round trip and comes back
     * false.
     */
    public boolean selectedFlag = false;

    public CustomerDiscountInfo(JSONString json) {
        itemId = Utility.getJSONString(json.toString(), "id");
        itemDescription = Utility.getJSONString(json.toString(),"description");
        percent = Utility.getJSONDouble(json.toString(), "percent");
    }

    public CustomerDiscountInfo(String xml) {
        itemId = Utility.getElement("ItemId", xml);
        itemDescription = Utility.getElement("Description", xml);
        percent = Utility.getDoubleElement("Percent", xml);
    }

    public CustomerDiscountInfo(String itemId, String description, double percent, boolean selected) {
        this.itemId = itemId;
        this.itemDescription = description;
        this.percent = percent;
        selectedFlag = selected;
    }

    public String toXml() {
        StringBuffer xml = new StringBuffer("<CustomerDiscount>");
        // Values are written without escaping and read back without decoding, unlike Customer,
        // which encodes on write and translates on read.
        xml.append("<ItemId>" + itemId + "</ItemId>");
        xml.append("<Description>" + itemDescription + "</Description>");
        xml.append("<Percent>" + percent + "</Percent>");
        xml.append("</CustomerDiscount>");

        return xml.toString();
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();

        try {
            o.put("id", itemId);
            o.put("description", itemDescription);
            // A NaN or infinite percent makes put throw; the exception is swallowed and the object
            // comes back without "percent".
            o.put("percent", percent);
        } catch (JSONException e) {
        }

        return o;
    }
}
