/*
 * Holds a session tied to a Vendor and a poNumber, with InventoryItem entries carrying counts. It
 * converts to and from XML, with the vendor as a nested Vendor element, and to and from JSON, with
 * the vendor as a nested object and the entries under itemsList. Its static parseTimestamp is the
 * fallback date reader used by all three session classes and by InventoryItem. Totals add up entry
 * counts overall or per nested Item code, and setSentToAccounting stamps the time and closes the
 * session.
 */
package QuasaRen;

import MilaRa.Utility;

import QuasaLix.JSONString;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceivingSession
{
	public int id = 0;
	/**
	 * Null after the default constructor, but toXml dereferences it, so it must be set before
	 * writing XML. Both parsing constructors always create one.
	 */
	public Vendor vendor =null;
	public String  poNumber = "";
	public Vector  itemList = null;
	public boolean closed = false;
	public Timestamp created = null;
	public Timestamp sentToAccounting = null;
	public String user = null;
	
	public ReceivingSession()	{}
	
	public ReceivingSession(String xml)
    {
        String tmp;
        
        id = Utility.getIntElement("ID", xml);
        tmp = Utility.getElement("Vendor", xml);
        // A Vendor is created even when the Vendor element is absent, so a session read from XML
        // never has a null vendor.
        vendor = new Vendor(tmp);
        poNumber = Utility.getElement("PONumber", xml);
        closed = Utility.getBooleanElement("Closed", xml);
        
        long millis = Utility.getLongElement("Created", xml);
		// A zero Created still produces a Timestamp, while SentToAccounting stays null unless it
		// is positive.
		created = new Timestamp(millis); 
        millis = Utility.getLongElement("SentToAccounting", xml);
		if (millis > 0)
			sentToAccounting = new Timestamp(millis); 
        
        user = Utility.getElement("User", xml);
        
        itemList = new Vector();
        tmp = Utility.getElement("ItemList", xml);
        // Entries come only from InventoryItem elements inside ItemList, parsed one by one in
        // order.
        Vector<String> objectXMLList = Utility.getElementList("InventoryItem", tmp);
    	for (int i = 0, size = objectXMLList.size(); i < size; ++i)
    	{
    		InventoryItem item = new InventoryItem(objectXMLList.get(i));
    		itemList.add(item);
    	}
    }

	public String toXml()
    {
        StringBuffer xml = new StringBuffer("<ReceivingSession>");
        xml.append("<ID>" + id + "</ID>");
        // Vendor writes its own Vendor element, which the XML constructor picks out by name.
        xml.append(vendor.toXml());
        xml.append("<PONumber>" + poNumber + "</PONumber>");
        xml.append("<Closed>" + closed + "</Closed>");
        if (created != null)
        	xml.append("<Created>" + created.getTime() + "</Created>");
        else
        	xml.append("<Created></Created>");
        if (sentToAccounting != null)
        	xml.append("<SentToAccounting>" + sentToAccounting.getTime() + "</SentToAccounting>");
        else
        	xml.append("<SentToAccounting></SentToAccounting>");
        xml.append("<User>" + user + "</User>");
        
        xml.append("<ItemList>");
        if (itemList != null)
        {
        	for (int i = 0, size = itemList.size(); i < size; ++i)
        		xml.append(((InventoryItem)itemList.get(i)).toXml());
        }
        xml.append("</ItemList>");
        
        xml.append("</ReceivingSession>");
        return xml.toString();
    }

	public ReceivingSession(JSONString json)
    {
        String tmp;
        
        id = Utility.getJSONInt(json.toString(), "id");
        // The vendor is the nested object toJson writes, read with the Vendor JSON constructor; a
        // session without one still gets an empty Vendor.
        tmp = "";
        try {
            tmp = new JSONObject(json.toString()).getJSONObject("vendor").toString();
        } catch (Exception e) {
        }
        vendor = new Vendor(new JSONString(tmp));
        poNumber = Utility.getJSONString(json.toString(), "poNumber");
        closed = Utility.getJSONBoolean(json.toString(), "closed");
        
        String createdStr = Utility.getJSONString(json.toString(), "created");
        String sentToAccountingStr = Utility.getJSONString(json.toString(), "sentToAccounting");
        // Each date string is tried first as month-day-year text, which keeps only the calendar
        // day. Only if that throws is it read as Timestamp text through parseTimestamp.
        SimpleDateFormat formatter = new SimpleDateFormat ("MMM d,yyyy");
        try {
        	created = new Timestamp(formatter.parse(createdStr).getTime());
        } catch (Exception e) {
        	created = parseTimestamp(createdStr);
        }
        
        try {
        	sentToAccounting = new Timestamp(formatter.parse(sentToAccountingStr).getTime());
        } catch (Exception e) {
        	sentToAccounting = parseTimestamp(sentToAccountingStr);
        }
        
        user = Utility.getJSONString(json.toString(), "user");
        
        itemList = new Vector();
 		tmp = json.toString();
        // A missing itemsList, unreadable JSON or a non-object element stops the loop in the
        // catch, keeping any entries added so far.
        try {
            JSONArray itemArray = new JSONObject(tmp).getJSONArray("itemsList");
            
            for (int i = 0, size = itemArray.length(); i < size; ++i) {
                JSONObject itemObj = (JSONObject)itemArray.get(i);
                InventoryItem item = new InventoryItem(new JSONString(itemObj.toString()));
                itemList.add(item);
            }
        } catch (Exception e) {
        }
    }

	
	/**
	 * The timestamp text form that toJson writes, as the three inventory sessions read it back; null
	 * when it can't be read.
	 */
	static Timestamp parseTimestamp(String value)
	{
		try {
			// Timestamp.valueOf accepts the yyyy-mm-dd hh:mm:ss form with an optional fraction,
			// which is what Timestamp.toString produces. Text from toJson therefore reads back to
			// the same instant in the same time zone.
			return Timestamp.valueOf(value);
		} catch (Exception e) {
			return null;
		}
	}

	public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
		try {
	        json.put("id",  id);
			// The vendor goes in as its own JSON object; a null vendor leaves the key out.
			json.put("vendor", vendor != null ? vendor.toJson() : null);
	        json.put("poNumber",  poNumber);
	        json.put("closed",  closed);
	        // Timestamps are written as text and dropped when null.
	        json.put("created",  created);
	        json.put("sentToAccounting",  sentToAccounting);
	        json.put("user",  user);
	        
	        JSONArray array = new JSONArray();
	        if (itemList != null)
	        {
	        	for (int i = 0, size = itemList.size(); i < size; ++i)
	        		array.put(((InventoryItem)itemList.get(i)).toJson());
	        }
			json.put("itemsList", array);
		} catch (JSONException e) {
		}
		
		return json;
    }

	/**
	 * Adds count over every entry as a double, including entries marked removed. An empty or null
	 * list gives 0.
	 */
	public double getVendorTotalReceivedCount()
	{
		double totalCount = 0;
        if (itemList != null)
        {
        	for (int i = 0, size = itemList.size(); i < size; ++i)
        		totalCount += ((InventoryItem)itemList.get(i)).count;
        }
        return totalCount;
	}
	
	/**
	 * Sums counts of entries whose nested Item code matches itemCode, ignoring case. Entries
	 * without an Item are skipped, and a null itemCode throws once an entry with an Item is
	 * reached.
	 */
	public double getReceivedCountForItem(String itemCode)
	{
		double totalCount = 0;
        if (itemList != null)
        {
        	for (int i = 0, size = itemList.size(); i < size; ++i)
        	{
        		InventoryItem item = ((InventoryItem)itemList.get(i));
        		if (item.item != null && item.item.code.compareToIgnoreCase(itemCode) == 0) 
        			totalCount += item.count;
        	}
        }
        return totalCount;
	}

	/**
	 * Sets sentToAccounting to now and closes the session. Entries keep their own sentToAccounting
	 * values.
	 */
	public void setSentToAccounting()
	{
		sentToAccounting = new Timestamp((new Date()).getTime());
		closed = true;
	}
}
