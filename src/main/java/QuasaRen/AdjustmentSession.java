/*
 * Holds a named session at a location, with a Vector of InventoryItem entries, a closed flag, two
 * timestamps and a user. It converts to and from XML, with elements such as ID, Created and
 * ItemList, and to and from JSON, whose entry array is keyed itemsList. Each entry converts itself
 * through InventoryItem. Times go to XML as millisecond numbers and to JSON as Timestamp values
 * that read back as text. Counts are summed over all entries or per item code, and
 * setSentToAccounting stamps the session and its entries with one time and closes it.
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

public class AdjustmentSession
{
	public int id = 0;
	public String name = "";
	public String  location = "";
	/**
	 * Holds InventoryItem objects only, since every loop casts each element to that type. It is
	 * null until a parsing constructor runs, which is why each reader checks for null first.
	 */
	public Vector  itemList = null;
	public boolean closed = false;
	public Timestamp created = null;
	public Timestamp sentToAccounting = null;
	public String user = null;
	
	public AdjustmentSession()	{}

	public AdjustmentSession(String xml)
    {
        String tmp;
        
        id = Utility.getIntElement("ID", xml);
        name = Utility.getElement("Name", xml);
        location = Utility.getElement("Location", xml);
        closed = Utility.getBooleanElement("Closed", xml);
        
        // A Created of zero still yields a Timestamp of zero milliseconds. SentToAccounting stays
        // null unless it is positive, and toXml writes a null field back as an empty element.
        long millis = Utility.getLongElement("Created", xml);
		created = new Timestamp(millis); 
        millis = Utility.getLongElement("SentToAccounting", xml);
		if (millis > 0)
			sentToAccounting = new Timestamp(millis); 
        
        user = Utility.getElement("User", xml);
        
        itemList = new Vector();
        // Entries are read only from inside ItemList. Each InventoryItem element found there is
        // parsed by the InventoryItem XML constructor and added in document order.
        tmp = Utility.getElement("ItemList", xml);
        Vector<String> objectXMLList = Utility.getElementList("InventoryItem", tmp);
    	for (int i = 0, size = objectXMLList.size(); i < size; ++i)
    	{
    		InventoryItem item = new InventoryItem(objectXMLList.get(i));
    		itemList.add(item);
    	}
    }

	public String toXml()
    {
        // Writes the same element names the XML constructor reads, so the output of toXml can be
        // passed back to it.
        StringBuffer xml = new StringBuffer("<AdjustmentSession>");
        xml.append("<ID>" + id + "</ID>");
        xml.append("<Name>" + name + "</Name>");
        xml.append("<Location>" + location + "</Location>");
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
        
        xml.append("</AdjustmentSession>");
        return xml.toString();
    }

	/**
	 * Every field is read by key from the whole JSON text, using the keys toJson writes.
	 */
	public AdjustmentSession(JSONString json)
    {
        String tmp;
        
        id = Utility.getJSONInt(json.toString(), "id");
        name = Utility.getJSONString(json.toString(), "name");
        location = Utility.getJSONString(json.toString(), "location");
        closed = Utility.getJSONBoolean(json.toString(), "closed");
        
        String createdStr = Utility.getJSONString(json.toString(), "created");
        String sentToAccountingStr = Utility.getJSONString(json.toString(), "sentToAccounting");
        // Dates are expected as a month abbreviation, the day, a comma, then the year, with no
        // time part, so parsed values fall at midnight; otherwise the timestamp text form that
        // toJson writes is read. A null or unparseable string leaves the field null.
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
        
        itemList = new Vector();
 		tmp = json.toString();
        // A missing itemsList, unreadable JSON or an array element that is not an object ends the
        // loop in the catch. Entries already added stay, so the list may be shorter than the array
        // but is never null.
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
	 * In org.json a put with a null value stores nothing, so a null created, sentToAccounting or
	 * user leaves that key out of the result.
	 */
	public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
		try {
	        json.put("id",  id);
	        json.put("name",  name);
	        json.put("location",  location);
	        json.put("closed",  closed);
	        // The Timestamp is stored as an object and written as its toString text, the form
	        // parseTimestamp reads back.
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
	 * Sums count over every entry, including entries marked removed. An empty or null list gives
	 * 0.
	 */
	public int getCurrentTotalCount()
	{
		int totalCount = 0;
        if (itemList != null)
        {
        	for (int i = 0, size = itemList.size(); i < size; ++i)
        		totalCount += ((InventoryItem)itemList.get(i)).count;
        }
        return totalCount;
	}
	
	/**
	 * Adds the counts of entries whose nested Item code equals itemCode, ignoring case, so entries
	 * coded AB1 and ab1 both count toward ab1. Entries without an Item are skipped, and the
	 * entry's own code field is not consulted. itemCode must not be null while any entry has an
	 * Item, because compareToIgnoreCase would throw.
	 */
	public double getSessionCountForItem(String itemCode)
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
	 * Stamps the session with the current time, gives that same Timestamp instance to each entry
	 * that has an Item, then closes the session. Entries without an Item keep their earlier
	 * sentToAccounting.
	 */
	public void setSentToAccounting()
	{
		sentToAccounting = new Timestamp((new Date()).getTime());
		if (itemList != null)
        {
        	for (int i = 0, size = itemList.size(); i < size; ++i)
        	{
        		InventoryItem item = ((InventoryItem)itemList.get(i));
        		if (item.item != null)
        			item.sentToAccounting = sentToAccounting; 
        	}
        }
		closed = true;
	}
}
