/*
 * Represents one session entry: a code, an optional nested Item, a counted quantity, five
 * price-level values, a cost, and its own timestamps, user, removed flag and barcode count. It
 * converts to and from XML and JSON, which use different names for several fields; for example
 * price2 is PriceLevel2Change in XML, cost is ReceivedCost and sentToAccounting is
 * CountSentToAccounting. The three session classes build their lists through these constructors
 * and write entries with toXml and toJson. getDifference compares the count with the nested Item's
 * onHand.
 */
package QuasaRen;

import MilaRa.Utility;

import QuasaLix.Item;
import QuasaLix.JSONString;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class InventoryItem
{
	/**
	 * The entry's own code. The sessions' per-item totals match on item.code instead.
	 */
	public String code = "";
	/**
	 * Null after the XML constructor when the Item element is empty. The JSON constructor always
	 * fills it.
	 */
	public Item item = null;
	/**
	 * A double, so fractional counts survive both formats.
	 */
	public double count = 0;
	public double price = 0;
	public double price2 = 0;
	public double price3 = 0;
	public double price4 = 0;
	public double price5 = 0;
	public double cost = 0;
	public Timestamp created = null;
	public Timestamp sentToAccounting = null;
	public String user = null;
	public boolean removed = false;
	public int barcodeCount = 0;
	
	public InventoryItem()	{}
	
	public InventoryItem(String xml)
    {
        String tmp;

        code = Utility.getElement("ItemCode", xml);
        tmp = Utility.getElement("Item", xml);
        // An absent or empty Item element leaves item null. toXml then omits it, and getDifference
        // treats onHand as zero.
        if (tmp != null && tmp.length() > 0)
        	item = new Item(tmp);
    	 
        count = Utility.getDoubleElement("Count", xml);
        price = Utility.getDoubleElement("PriceChange", xml);
        price2 = Utility.getDoubleElement("PriceLevel2Change", xml);
        price3 = Utility.getDoubleElement("PriceLevel3Change", xml);
        price4 = Utility.getDoubleElement("PriceLevel4Change", xml);
        price5 = Utility.getDoubleElement("PriceLevel5Change", xml);
        cost = Utility.getDoubleElement("ReceivedCost", xml);
        
        // A Created of zero still gives a Timestamp, while CountSentToAccounting leaves
        // sentToAccounting null unless it is positive.
        long millis = Utility.getLongElement("Created", xml);
		created = new Timestamp(millis); 
        millis = Utility.getLongElement("CountSentToAccounting", xml);
		if (millis > 0)
			sentToAccounting= new Timestamp(millis); 
        
        user = Utility.getElement("User", xml);
        removed = Utility.getBooleanElement("Removed", xml);
        barcodeCount = Utility.getIntElement("InventoryBarcodeCount", xml);
    }

	/**
	 * Element names match what the XML constructor reads, so an entry round-trips. The nested Item
	 * writes its own XML in place.
	 */
	public String toXml()
    {
        StringBuffer xml = new StringBuffer("<InventoryItem>");
        xml.append("<ItemCode>" + code + "</ItemCode>");
        if (item != null)
        	xml.append(item.toXml());
        xml.append("<Count>" + count + "</Count>");
        xml.append("<PriceChange>" + price + "</PriceChange>");
        xml.append("<PriceLevel2Change>" + price2 + "</PriceLevel2Change>");
        xml.append("<PriceLevel3Change>" + price3 + "</PriceLevel3Change>");
        xml.append("<PriceLevel4Change>" + price4 + "</PriceLevel4Change>");
        xml.append("<PriceLevel5Change>" + price5 + "</PriceLevel5Change>");
        xml.append("<ReceivedCost>" + cost + "</ReceivedCost>");
        // The XML constructor always sets created, while the JSON and default constructors can
        // leave it null, in which case an empty element is written.
        if (created != null)
        	xml.append("<Created>" + created.getTime() + "</Created>");
        else
        	xml.append("<Created></Created>");
        if (sentToAccounting != null)
        	xml.append("<CountSentToAccounting>" + sentToAccounting.getTime() + "</CountSentToAccounting>");
        else
        	xml.append("<CountSentToAccounting></CountSentToAccounting>");
        xml.append("<User>" + user + "</User>");
        xml.append("<Removed>" + removed + "</Removed>");
        xml.append("<InventoryBarcodeCount>" + barcodeCount + "</InventoryBarcodeCount>");
        xml.append("</InventoryItem>");
        return xml.toString();
    }

	public InventoryItem(JSONString json)
    {
        code = Utility.getJSONString(json.toString(), "code");
        // item is always built here, even when the JSON has none, unlike the XML path. It is the
        // nested object toJson writes, read with the Item JSON constructor, and it is taken out
        // before the reads below, so that its own price, cost and barcodeCount are not read as
        // this entry's.
        String itemJson = "";
        try {
            JSONObject object = new JSONObject(json.toString());
            itemJson = object.getJSONObject("item").toString();
            object.remove("item");
            json = new JSONString(object.toString());
        } catch (Exception e) {
        }
        // If parsing fails or there is no item object, itemJson stays empty and json is left as
        // given. In that case item is built from empty text rather than left null.
        item = new Item(new JSONString(itemJson));
    	 
        // The keys follow toJson, not the XML element names: price through price5, cost and
        // barcodeCount.
        count = Utility.getJSONDouble(json.toString(), "count");
        price = Utility.getJSONDouble(json.toString(), "price");
        price = Utility.getJSONDouble(json.toString(), "price");
        price2 = Utility.getJSONDouble(json.toString(), "price2");
        price3 = Utility.getJSONDouble(json.toString(), "price3");
        price4 = Utility.getJSONDouble(json.toString(), "price4");
        price5 = Utility.getJSONDouble(json.toString(), "price5");
        cost = Utility.getJSONDouble(json.toString(), "cost");
        
        String createdStr = Utility.getJSONString(json.toString(), "created");
        String sentToAccountingStr = Utility.getJSONString(json.toString(), "sentToAccounting");
        // This uses the same date format as the sessions, and like them falls back on the
        // timestamp text form that toJson writes. Null or unparseable input leaves the timestamp
        // null.
        SimpleDateFormat formatter = new SimpleDateFormat ("MMM d,yyyy");
        try {
        	created = new Timestamp(formatter.parse(createdStr).getTime());
        } catch (Exception e) {
        	created = ReceivingSession.parseTimestamp(createdStr);
        }
        
        try {
        	sentToAccounting = new Timestamp(formatter.parse(sentToAccountingStr).getTime());
        } catch (Exception e) {
        	sentToAccounting = ReceivingSession.parseTimestamp(sentToAccountingStr);
        }

        user = Utility.getJSONString(json.toString(), "user");
        removed = Utility.getJSONBoolean(json.toString(), "removed");
        barcodeCount = Utility.getJSONInt(json.toString(), "barcodeCount");
    }

	/**
	 * A null item leaves out the item key, yet the JSON constructor still creates an Item from
	 * empty text when reading the result.
	 */
	public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
		try {
	        json.put("code",  code);
			if (item != null) {
	    		JSONObject itemJson = item.toJson();
		        json.put("item",  itemJson);
			}
	        json.put("count",  count);
	        json.put("price",  price);
	        json.put("price2",  price2);
	        json.put("price3",  price3);
	        json.put("price4",  price4);
	        json.put("price5",  price5);
	        json.put("cost",  cost);
	        // Timestamps are stored as objects and written as their text, and a null one is
	        // dropped from the object.
	        json.put("created",  created);
	        json.put("sentToAccounting",  sentToAccounting);
	        json.put("user",  user);
	        json.put("removed",  removed);
	        json.put("barcodeCount",  barcodeCount);
		} catch (JSONException e) {
		}
		
		return json;
    }
	
	/**
	* difference = counted amount - amount on hand in accounting
	*/ 
	public double getDifference()
	{
		// With count 12 and item.onHand 15, the result is -3. Without an Item, onHand counts as
		// zero and 12 is returned.
		double dif = count;
		if (item != null)
			dif -= item.onHand;
		return dif;
	}
}
