/*
 * Holds a session of InventoryItem entries with an id, a closed flag, creation and accounting
 * times and a user, but no name, location or vendor. It reads and writes the same XML and JSON
 * layout as the other sessions without those fields. Entries sit under ItemList in XML and
 * itemsList in JSON, and each one is converted by InventoryItem. Closing through
 * setSentToAccounting stamps only the session, leaving the entries untouched.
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

public class PriceChangeSession
{
	public int id = 0;
	/**
	 * A Vector of InventoryItem objects, cast on every read. It is null only after the default
	 * constructor.
	 */
	public Vector  itemList = null;
	public boolean closed = false;
	public Timestamp created = null;
	public Timestamp sentToAccounting = null;
	public String user = null;
	
	public PriceChangeSession()	{}

	public PriceChangeSession(String xml)
    {
        String tmp;
        
        id = Utility.getIntElement("ID", xml);
        closed = Utility.getBooleanElement("Closed", xml);
        
        // Created becomes a Timestamp even when the element gives zero, while SentToAccounting is
        // set only for a positive value.
        long millis = Utility.getLongElement("Created", xml);
		created = new Timestamp(millis); 
        millis = Utility.getLongElement("SentToAccounting", xml);
		if (millis > 0)
			sentToAccounting = new Timestamp(millis); 
        
        user = Utility.getElement("User", xml);
        
        itemList = new Vector();
        // Only InventoryItem elements nested inside ItemList become entries, in document order.
        tmp = Utility.getElement("ItemList", xml);
        Vector<String> objectXMLList = Utility.getElementList("InventoryItem", tmp);
    	for (int i = 0, size = objectXMLList.size(); i < size; ++i)
    	{
    		InventoryItem item = new InventoryItem(objectXMLList.get(i));
    		itemList.add(item);
    	}
    }

	public PriceChangeSession(JSONString json)
    {
        String tmp;
        
        // Keys are those toJson writes. The entries are read from itemsList further down.
        id = Utility.getJSONInt(json.toString(), "id");
        closed = Utility.getJSONBoolean(json.toString(), "closed");
        
        String createdStr = Utility.getJSONString(json.toString(), "created");
        String sentToAccountingStr = Utility.getJSONString(json.toString(), "sentToAccounting");
        // Dates are a month abbreviation, the day, a comma, then the year, and the time of day is
        // dropped; otherwise the timestamp text form that toJson writes is read. Null or
        // unparseable strings leave the field null.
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
        // If itemsList is absent, the text fails to parse or an element is not an object, the
        // catch stops reading. Entries added before the failure remain.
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
	 * Output uses the element names the XML constructor reads, with each entry written by
	 * InventoryItem.toXml inside ItemList.
	 */
	public String toXml()
    {
        StringBuffer xml = new StringBuffer("<PriceChangeSession>");
        xml.append("<ID>" + id + "</ID>");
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
        
        xml.append("</PriceChangeSession>");
        return xml.toString();
    }

	/**
	 * Null timestamps or user are dropped by org.json's put, so those keys may be absent. Entries
	 * are written as an itemsList array.
	 */
	public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
		try {
	        json.put("id",  id);
	        json.put("closed",  closed);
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
	 * Sets sentToAccounting to now and closes the session. Unlike AdjustmentSession, it leaves
	 * each entry's sentToAccounting as it was.
	 */
	public void setSentToAccounting()
	{
		sentToAccounting = new Timestamp((new Date()).getTime());
		closed = true;
	}
}
