/*
 * Holds one price level's weekly schedule: a flag for each of the seven days it applies on, plus a
 * start and an end time kept as long values. An instance is built from explicit values, from JSON
 * keys read through Utility lookups, or from an XML fragment. It is written back out by toXml,
 * whose element names match what the string constructor reads, or by toJson. Only the XML path
 * carries noSync and lastChanged; the JSON constructor and toJson leave both out.
 */
package QuasaLix;

import MilaRa.Utility;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class PriceLevelTime
{
	public int id = 0;
	public String priceLevel = "";
	public boolean sunday = false;
	public boolean monday = false;
	public boolean tuesday = false;
	public boolean wednesday = false;
	public boolean thursday = false;
	public boolean friday = false;
	public boolean saturday = false;
	/**
	 * priceStart and priceEnd are stored and written to XML as raw longs, while toJson renders
	 * each as a clock time by treating it as milliseconds since the epoch.
	 */
	public long priceStart = 0;
	public long priceEnd = 0;
	public boolean noSync = false;
	/**
	 * Stays null unless the XML constructor finds a positive LastChanged value, and toXml omits
	 * the element while it is null.
	 */
	public Timestamp lastChanged;
	
	public PriceLevelTime(int id, String priceLevel, boolean sunday, boolean monday, boolean tuesday, boolean wednesday,
			boolean thursday, boolean friday, boolean saturday, long priceStart, long priceEnd)
	{
		this.id = id;
		this.priceLevel = priceLevel;
		this.sunday = sunday;
		this.monday = monday;
		this.tuesday = tuesday;
		this.wednesday = wednesday;
		this.thursday = thursday;
		this.friday = friday;
		this.saturday = saturday;
		this.priceStart = priceStart;
		this.priceEnd = priceEnd;
	}

	/**
	 * Each field is looked up by key in json.toString(), so the text is rebuilt once per field,
	 * and noSync and lastChanged keep their defaults.
	 */
	public PriceLevelTime(JSONString json)
	{
		this.id = Utility.getJSONInt(json.toString(), "id");
		this.priceLevel = Utility.getJSONString(json.toString(), "priceLevel");
		this.sunday = Utility.getJSONBoolean(json.toString(), "sunday");
		this.monday = Utility.getJSONBoolean(json.toString(), "monday");
		this.tuesday = Utility.getJSONBoolean(json.toString(), "tuesday");
		this.wednesday = Utility.getJSONBoolean(json.toString(), "wednesday");
		this.thursday = Utility.getJSONBoolean(json.toString(), "thursday");
		this.friday = Utility.getJSONBoolean(json.toString(), "friday");
		this.saturday = Utility.getJSONBoolean(json.toString(), "saturday");
		this.priceStart = Utility.getJSONLong(json.toString(), "priceStart");
		this.priceEnd = Utility.getJSONLong(json.toString(), "priceEnd");
	}

	/**
	 * Element names are the same tags toXml writes, so a fragment produced by toXml can be read
	 * back here field for field.
	 */
	public PriceLevelTime(String s)
	{
		id = Utility.getIntElement("Id", s);
		priceLevel = Utility.getElement("PriceLevel", s);
		sunday = Utility.getBooleanElement("Sunday", s);
		monday = Utility.getBooleanElement("Monday", s);
		tuesday = Utility.getBooleanElement("Tuesday", s);
		wednesday = Utility.getBooleanElement("Wednesday", s);
		thursday = Utility.getBooleanElement("Thursday", s);
		friday = Utility.getBooleanElement("Friday", s);
		saturday = Utility.getBooleanElement("Saturday", s);
		priceStart = Utility.getLongElement("PriceStart", s);
		priceEnd = Utility.getLongElement("PriceEnd", s);
		noSync = Utility.getBooleanElement("NoSync", s);
		
		// Zero or a negative value leaves lastChanged null instead of making a Timestamp at or
		// before the epoch.
		long n;
		n = Utility.getLongElement("LastChanged", s);
		if(n > 0)
			lastChanged = new Timestamp(n);
	}

	/**
	 * Booleans are written as true or false and the times as their raw long values, the same forms
	 * the string constructor parses back.
	 */
	public String toXml()
	{
		StringBuffer s = new StringBuffer("<PriceLevelTime>");
		
		s.append("<Id>" + id + "</Id>");
		s.append("<PriceLevel>" + priceLevel + "</PriceLevel>");
		s.append("<Sunday>" + sunday + "</Sunday>");
		s.append("<Monday>" + monday + "</Monday>");
		s.append("<Tuesday>" + tuesday + "</Tuesday>");
		s.append("<Wednesday>" + wednesday + "</Wednesday>");
		s.append("<Thursday>" + thursday + "</Thursday>");
		s.append("<Friday>" + friday + "</Friday>");
		s.append("<Saturday>" + saturday + "</Saturday>");
		s.append("<PriceStart>" + priceStart + "</PriceStart>");
		s.append("<PriceEnd>" + priceEnd + "</PriceEnd>");
		s.append("    <NoSync>" + noSync + "</NoSync>\n");
		
		// Written as epoch milliseconds, the same number the string constructor passes to new
		// Timestamp.
		if(lastChanged != null)
			s.append("<LastChanged>" + lastChanged.getTime() + "</LastChanged>\r\n");

		s.append("</PriceLevelTime>");
		return s.toString();
	}
	
	public JSONObject toJson()
	{
		// The pattern gives a 12-hour clock with an AM/PM marker in the default time zone and
		// locale; for example, a priceStart of 0 formats as 12:00 AM only where that zone is UTC.
		SimpleDateFormat formatTime = new SimpleDateFormat("hh:mm a");
		JSONObject item = new JSONObject();
		try
		{
			item.put("id", this.id);
			item.put("priceLevel", this.priceLevel);
			item.put("sunday", this.sunday);
			item.put("monday", this.monday);
			item.put("tuesday", this.tuesday);
			item.put("wednesday", this.wednesday);
			item.put("thursday", this.thursday);
			item.put("friday", this.friday);
			item.put("saturday", this.saturday);
			item.put("priceStart", formatTime.format(this.priceStart));
			item.put("priceEnd", formatTime.format(this.priceEnd));
		}
		catch(JSONException e)
		{
		}
		// A JSONException from put is ignored, so the caller still gets whatever keys were added
		// before the failure.
		return item;
	}
}
