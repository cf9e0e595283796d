/*
 * Represents a named holiday with an optional start and end moment, a type and a group, and
 * converts it between a tagged XML string, a JSON object and a JSON array built from a
 * POSDataContainer. Each start or end is held as one Timestamp but written as separate date and
 * time strings, which the constructors join with a space before Timestamp.valueOf parses them. A
 * bound whose date or time is missing stays null and is written as two empty strings.
 */
package MelneTro;

import MilaRa.Utility;

import QuasaLix.POSDataContainer;

import java.sql.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Holiday {

	public int id;
	public String description = "";
	/**
	 * Null when the source had no start date or time; getDateString and getTimeString then return
	 * empty strings.
	 */
	public java.sql.Timestamp start;
	public java.sql.Timestamp end;
	public String type = "";
	public String group = "";
	
	public Holiday(){};
	
	public Holiday(String holidayXml){
		id = Utility.getIntElement("Id", holidayXml);
		description = Utility.getElement("Description", holidayXml);
		String startDate = Utility.getElement("StartDate", holidayXml);
		String endDate =  Utility.getElement("EndDate", holidayXml);
		String startTime = Utility.getElement("StartTime", holidayXml);
		String endTime = Utility.getElement("EndTime", holidayXml);
		type = Utility.getElement("Type", holidayXml);
		group = Utility.getElement("Group", holidayXml);
		
		// valueOf needs yyyy-mm-dd hh:mm:ss with an optional fraction; any other format throws
		// IllegalArgumentException, which this constructor does not catch.
		if (startDate != null && !startDate.isEmpty() && startTime != null && !startTime.isEmpty())
			start = java.sql.Timestamp.valueOf(startDate + " " + startTime);
		if (endDate != null && !endDate.isEmpty() && endTime != null && !endTime.isEmpty())
			end = java.sql.Timestamp.valueOf(endDate + " " +  endTime);
	}
	
	public Holiday(JSONObject holiday){
		
		
		// getString throws when a key is absent, so every field after that key keeps its default;
		// for example, a missing type leaves group, start and end unset.
		try{
			id = holiday.getInt("id");
			description = holiday.getString("description");
			type = holiday.getString("type");
			group = holiday.getString("group");
			
			String startDate = holiday.getString("startDate");
			String endDate = holiday.getString("endDate");
			String startTime = holiday.getString("startTime");
			String endTime = holiday.getString("endTime");
			if (startDate != null && !startDate.isEmpty() && startTime != null && !startTime.isEmpty())
				start = java.sql.Timestamp.valueOf(startDate + " " +  startTime);
			if (endDate != null && !endDate.isEmpty() && endTime != null && !endTime.isEmpty())
				end = java.sql.Timestamp.valueOf(endDate + " " +  endTime);
		}catch(JSONException e){
			e.printStackTrace();
		}
	
	}
	
	public String toXml(){
		
		StringBuffer detailBuffer = new StringBuffer("<Holiday>"); 
		detailBuffer.append("<Id>" + id + "</Id>");
		detailBuffer.append("<Description>" + description +"</Description>");
		detailBuffer.append("<StartDate>" + this.getDateString(start) +"</StartDate>");
		detailBuffer.append("<EndDate>" + this.getDateString(end) + "</EndDate>");
		detailBuffer.append("<StartTime>" + this.getTimeString(start) + "</StartTime>");
		detailBuffer.append("<EndTime>" + this.getTimeString(end) + "</EndTime>");
		detailBuffer.append("<Type>" + type +"</Type>");
		detailBuffer.append("<Group>" + group +"</Group>");
		detailBuffer.append("</Holiday>");
		return detailBuffer.toString();
	}
	
	public static POSDataContainer fromJson(JSONArray holidays){
		POSDataContainer result = new POSDataContainer();
		
		// Holiday catches its own JSON errors, so this catch fires only when an element is not an
		// object; the loop then stops and returns the holidays read so far, dropping the rest.
		for(int i = 0, ln = holidays.length(); i<ln; i++ )
			try{
				JSONObject holiday = holidays.getJSONObject(i);
				result.add(new Holiday(holiday));
			}catch(JSONException e){
				e.printStackTrace();
				return result;
			}
		
		return result;
	}
	
	public JSONObject toJson(){
		JSONObject result = new JSONObject();
		
		try {
			result.put("id", this.id);
			result.put("description", this.description);
			result.put("type", this.type);
			result.put("group", this.group);
			result.put("startDate", this.getDateString(this.start));
			result.put("endDate", this.getDateString(this.end));
			result.put("startTime", this.getTimeString(start));
			result.put("endTime", this.getTimeString(end));
		} catch (JSONException e) {
			
		}
		
		return result;
	}
	
	/**
	 * Every element of the container must be a Holiday, or the cast throws ClassCastException.
	 */
	public static JSONArray toJson(POSDataContainer holidayContainer){
		JSONArray result = new JSONArray();
		int ln = holidayContainer.size();
		
		for (int i = 0;i<ln;i++)
			result.put(((Holiday)holidayContainer.get(i)).toJson());
		
		return result;
	}
	
	@Override
	public String toString(){
		return this.description;
	}
	
	/**
	 * Timestamp.toString gives yyyy-mm-dd hh:mm:ss.f, so characters 0 to 9 are the date and 11 to
	 * 18 the time, with the fraction dropped; these are the pieces the constructors join again.
	 */
	private String getDateString(java.sql.Timestamp time){
		if (time == null)
			return "";
		return time.toString().substring(0, 10);
	}
	
	private String getTimeString(java.sql.Timestamp time){
		if (time == null)
			return "";
		return time.toString().substring(11, 19);
	}
	
}
