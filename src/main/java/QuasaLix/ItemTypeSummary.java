/*
 * Holds one item type's quantity and total at a location, read from XML and emitted as JSON for
 * callers that need that format.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemTypeSummary {
	
	String type = "";
	double quantity = 0;
	String location = "";
	double total = 0;
	
	public ItemTypeSummary () {
		
	}

	public ItemTypeSummary(String xml) {
		// The XML tag is ItemType, but toJson writes this value under the key itemType.
		type = Utility.getElement("ItemType", xml);
		location = Utility.getElement("Location", xml);
		quantity = Utility.getDoubleElement("Quantity",xml);
		total = Utility.getDoubleElement("Total", xml);
	}

	public JSONObject toJson() {
		JSONObject jobj = new JSONObject();
		// A JSONException, which org.json raises for a non-finite double such as NaN, is
		// swallowed, so the object comes back with only the keys put before the failure.
		try {
			jobj.put("itemType", this.type);
			jobj.put("location", this.location);
			jobj.put("quantity", this.quantity);
			jobj.put("total", this.total);
		} catch (JSONException e) {
			// ignore
		}
		
		return jobj;
	}

}
