/*
 * Models a till's settings and state and converts them among tagged text, JSON and Java fields.
 * The XML path carries every field, including in, z, nextSequence, user, noSaleCount and station.
 * The JSON path carries only name, starting cash, ledger department, the order setting, drawer
 * choice, the auto Z flag and time, and the active flag. The two JSON methods agree on keys and on
 * the hh:mm a time format. The two XML methods agree on tags and on how a missing auto Z time is
 * written.
 */
package QuasaLix;

import MilaRa.RegionalDecimalFormat;
import MilaRa.Utility;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Till
{
	public String		name							= "";
	public boolean		in								= false;
	public boolean		z								= false;
	public double		startingCash					= 0;
	public int			nextSequence					= 0;
	public String		user							= "";
	public boolean		isAutoZ							= false;
	public Timestamp	autoZTime						= null;
	public int			noSaleCount						= 0;
	public String		station							= "";
	/**
	 * Defaults to drawer 1; the JSON form can express only drawer 1 or drawer 2.
	 */
	public int			drawerNumber					= 1;
	public boolean		openSalesOnly					= false;
	public String		glDepartment					= "";
	public boolean 		active							= true;
	
	public Till()
	{
		
	}

	/**
	 * in, z, nextSequence, user, noSaleCount and station are not read from JSON and keep their
	 * defaults.
	 */
	public Till(JSONString jsonString) {
		this.name = Utility.getJSONString(jsonString.toString(), "id");
		
		String cashString = Utility.getJSONString(jsonString.toString(), "cash");
		
		try {
			// The cash text goes through the regional decimal parser, and any exception, such as
			// one for empty or malformed text, sets startingCash to 0.0.
			RegionalDecimalFormat	nf		= new RegionalDecimalFormat("#.##");
			this.startingCash = nf.convertRegionalTextToDecimal(nf, cashString);
		} 
		catch (Exception e) 
		{
			this.startingCash = 0.0;
		}
		
		this.glDepartment = Utility.getJSONString(jsonString.toString(), "glDept");
		
		this.openSalesOnly = Utility.getJSONBoolean(jsonString.toString(), "tenderOrders");
		// A true openDrawer2 selects drawer 2; anything else selects drawer 1.
		this.drawerNumber = Utility.getJSONBoolean(jsonString.toString(), "openDrawer2") ? 2 : 1;
		this.isAutoZ = Utility.getJSONBoolean(jsonString.toString(), "autoZ");
		this.autoZTime = null;
		String zOutTime = Utility.getJSONString(jsonString.toString(), "zOutTime");
		
		try {
			// hh:mm a is a 12-hour clock with an AM/PM marker, as in 09:30 PM. Only the time of
			// day is parsed, so the date part is the epoch day. Empty or unparseable text,
			// including the empty string that toJson writes when there is no time, leaves
			// autoZTime null.
			Date d = (new SimpleDateFormat("hh:mm a")).parse(zOutTime);
			this.autoZTime = new Timestamp(d.getTime());
		} catch (Exception e) {
			this.autoZTime = null;
		}
		
		this.active = Utility.getJSONBoolean(jsonString.toString(), "tillIsActive");
		
	}
	
	public 	Till(String tillString)
	{
		this.name 			= Utility.getElement("Name", tillString);
		this.in		 		= Utility.getBooleanElement("In", tillString);
		this.z		 		= Utility.getBooleanElement("Zout", tillString);
		this.startingCash 	= Utility.getDoubleElement("StartCash", tillString);
		this.nextSequence 	= Utility.getIntElement("NextSeq", tillString);
		this.user 			= Utility.getElement("User", tillString);
		this.isAutoZ 		= Utility.getBooleanElement("IsAutoZ", tillString);
		
		String autoZTimeString 	= Utility.getElement("AutoZTime", tillString);

		// toXml writes a null autoZTime as the text null, so both that text and an empty element
		// map back to null.
		if(autoZTimeString.equals("null") == true || autoZTimeString.isEmpty() == true) {
			this.autoZTime 		= null;
		} else {
			// Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f...] form that Timestamp.toString
			// produces in toXml. It throws IllegalArgumentException for any other text, and that
			// exception is not caught here.
			this.autoZTime 		= Timestamp.valueOf(autoZTimeString);
		}
		
		this.noSaleCount 	= Utility.getIntElement("NoSaleCount", tillString);
		this.station 		= Utility.getElement("Station", tillString);
		this.drawerNumber 	= Utility.getIntElement("DrawerNumber", tillString);
		this.openSalesOnly 	= Utility.getBooleanElement("OpenSalesOnly", tillString);
		this.glDepartment 	= Utility.getElement("GLDepartment", tillString);
		this.active 	= Utility.getBooleanElement("TillIsActive", tillString);
	}
	
	public String toXml()
	{
		// Values are appended with default string conversion, so a starting cash of 100.0 is
		// written as 100.0 and a null autoZTime as null.
		return	new StringBuffer("<Till>").append("<Name>" + this.name + "</Name>" )
										.append("<In>" + this.in + "</In>" )
										.append("<Zout>" + this.z + "</Zout>" )
										.append("<StartCash>" + this.startingCash + "</StartCash>" )
										.append("<NextSeq>" + this.nextSequence + "</NextSeq>" )
										.append("<User>" + this.user + "</User>" )
										.append("<IsAutoZ>" + this.isAutoZ + "</IsAutoZ>" )
										.append("<AutoZTime>" + this.autoZTime + "</AutoZTime>" )
										.append("<NoSaleCount>" + this.noSaleCount + "</NoSaleCount>" )
										.append("<Station>" + this.station + "</Station>" )
										.append("<DrawerNumber>" + this.drawerNumber + "</DrawerNumber>" )
										.append("<OpenSalesOnly>" + this.openSalesOnly + "</OpenSalesOnly>" )
										.append("<GLDepartment>" + this.glDepartment + "</GLDepartment>" )
										.append("<TillIsActive>" + this.active + "</TillIsActive>" )
										.append("</Till>").toString();
	}
	
	@SuppressWarnings("deprecation")
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		
		String zOutTime = "";
		
		// A null time is sent as an empty string, which the JSON constructor turns back into null.
		if (this.autoZTime != null)
			zOutTime = (new SimpleDateFormat("hh:mm a")).format(this.autoZTime);
		
		try {
			jsonObject.put("id", this.name);
			// id and name both carry the till name, and the JSON constructor reads it back from
			// id.
			jsonObject.put("name", this.name);
			jsonObject.put("cash", this.startingCash);
			jsonObject.put("glDept", this.glDepartment);
			jsonObject.put("tenderOrders", this.openSalesOnly);
			// Only drawer 2 maps to true; any other drawer number becomes false and reloads as
			// drawer 1.
			jsonObject.put("openDrawer2", this.drawerNumber == 2 ? true : false);
			jsonObject.put("zOutTime", zOutTime);
			jsonObject.put("autoZ", this.isAutoZ);
			jsonObject.put("tillIsActive", this.active);
		} catch (JSONException jexception) {}
		
		return jsonObject;
	}
	
	@Override
	public String toString() {
		return this.name;
	}
}
