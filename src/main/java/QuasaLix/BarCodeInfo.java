/*
 * Holds a barcode layout: a prefix plus start, length and divisor values for the item, price and
 * weight parts. It can be built from JSON, from XML or from nine values. It is written as XML
 * under a BarCodeSetup root, or as JSON nested under deliScaleInfo. The XML reader and toXml use
 * the same element names, and the JSONString constructor looks for the same keys that toJson
 * writes inside its inner object.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class BarCodeInfo {
public String prefix;
public int itemStart;
public int itemLength;
public int priceStart;
public int priceLength;
public int priceDivisor;
public int weightStart;
public int weightLength;
public int weightDivisor;

/**
 * Each field is first reset and then replaced by the value Utility reads for its key from the
 * argument's string form, so the result rests only on those reads.
 */
public BarCodeInfo(JSONString jsonString)
{
	prefix = "";
	itemStart = 0;
	itemLength = 0;
	priceStart = 0;
	priceLength = 0;
	priceDivisor = 0;
	weightStart = 0;
	weightLength = 0;
	weightDivisor = 0;
	
	prefix = Utility.getJSONString(jsonString.toString(), "prefix");
	itemStart = Utility.getJSONInt(jsonString.toString(), "itemStart");
	itemLength = Utility.getJSONInt(jsonString.toString(), "itemLength");
	priceStart = Utility.getJSONInt(jsonString.toString(), "priceStart");
	priceLength = Utility.getJSONInt(jsonString.toString(), "priceLength");
	priceDivisor = Utility.getJSONInt(jsonString.toString(), "priceDivisor");
	weightStart = Utility.getJSONInt(jsonString.toString(), "weightStart");
	weightLength = Utility.getJSONInt(jsonString.toString(), "weightLength");
	weightDivisor = Utility.getJSONInt(jsonString.toString(), "weightDivisor");
}

/**
 * Follows the same pattern as the JSON constructor but with capitalised element names; the resets
 * on the first line are all overwritten.
 */
public BarCodeInfo (String xml) {
prefix = ""; itemStart = 0; itemLength = 0; priceStart = 0; priceLength = 0; priceDivisor = 0; weightStart = 0; weightLength = 0; weightDivisor = 0;
prefix = Utility.getElement("Prefix", xml);
itemStart = Utility.getIntElement("ItemStart", xml);
itemLength = Utility.getIntElement("ItemLength", xml);
priceStart = Utility.getIntElement("PriceStart", xml);
priceLength = Utility.getIntElement("PriceLength", xml);
priceDivisor = Utility.getIntElement("PriceDivisor", xml);
weightStart = Utility.getIntElement("WeightStart", xml);
weightLength = Utility.getIntElement("WeightLength", xml);
weightDivisor = Utility.getIntElement("WeightDivisor", xml);
}

/**
 * Arguments map in order: iStart and iLength fill the item fields, and the p and w groups fill the
 * price and weight fields.
 */
public BarCodeInfo (String pref, int iStart, int iLength, int pStart, int pLength, int pDivisor, int wStart, int wLength, int wDivisor) { 
prefix = pref; itemStart = iStart; itemLength = iLength; priceStart = pStart; priceLength = pLength; priceDivisor = pDivisor; weightStart = wStart; weightLength = wLength;
weightDivisor = wDivisor;
}

public String toXml() {
StringBuffer ret = new StringBuffer();

ret.append("<BarCodeSetup>");
ret.append("<Prefix>");
ret.append(prefix);
ret.append("</Prefix>");
ret.append("<ItemStart>");
ret.append(itemStart);
ret.append("</ItemStart>");
ret.append("<ItemLength>");
ret.append(itemLength);
ret.append("</ItemLength>");
ret.append("<PriceStart>");
ret.append(priceStart);
ret.append("</PriceStart>");
ret.append("<PriceLength>");
ret.append(priceLength);
ret.append("</PriceLength>");
ret.append("<PriceDivisor>");
ret.append(priceDivisor);
ret.append("</PriceDivisor>");
ret.append("<WeightStart>");
ret.append(weightStart);
ret.append("</WeightStart>");
ret.append("<WeightLength>");
ret.append(weightLength);
ret.append("</WeightLength>");
ret.append("<WeightDivisor>");
ret.append(weightDivisor);
ret.append("</WeightDivisor>");
ret.append("</BarCodeSetup>");

return ret.toString();
}

public JSONObject toJson()
{
		// Fields go into an inner object that is stored under a single key of the outer one, so
		// callers read them one level down. If any inner put throws, that key is never added and
		// the outer object comes back empty.
		JSONObject DeliJObject = new JSONObject();
		JSONObject JObject = new JSONObject();
		try {
			DeliJObject.put("prefix", prefix);
			DeliJObject.put("itemStart", itemStart);
			DeliJObject.put("itemLength", itemLength);
			DeliJObject.put("priceStart", priceStart);
			DeliJObject.put("priceLength", priceLength);
			DeliJObject.put("priceDivisor", priceDivisor);
			DeliJObject.put("weightStart", weightStart);
			DeliJObject.put("weightLength", weightLength);
			DeliJObject.put("weightDivisor", weightDivisor);
			
	    	JObject.put("deliScaleInfo", DeliJObject);		
	    	
	    } 
	    catch (JSONException jsone) {
	    }
	    
		return JObject;	
}
}
