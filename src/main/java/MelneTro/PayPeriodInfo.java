/*
 * Holds a pay period's bounds, its length, the days the week starts and ends on, and the hour
 * count before overtime, read from a JSON string and written back as a JSONObject.
 */
package MelneTro;

import MilaRa.Utility;

import QuasaLix.JSONString;

import java.sql.Timestamp;

import org.json.JSONException;
import org.json.JSONObject;

public class PayPeriodInfo {

	public java.sql.Timestamp periodEnd = null;
	public java.sql.Timestamp periodStart = null;
	public int periodDuration = 0;
	/**
	 * These defaults last only with the no-argument constructor; the JSON constructor overwrites
	 * each with whatever Utility returns.
	 */
	public String weekStartDay = "Monday";  
	public String weekEndDay = "Sunday";
	public double hoursBeforeOT = 40.0;
	
	public PayPeriodInfo(){};
	
	public PayPeriodInfo(JSONString info){

		periodDuration = Utility.getJSONInt(info.toString(), "periodDuration");
		weekStartDay = Utility.getJSONString(info.toString(), "weekStartDay");
		weekEndDay = Utility.getJSONString(info.toString(), "weekEndDay");
		hoursBeforeOT = Utility.getJSONDouble(info.toString(), "hoursBeforeOT");
		
		String tempStart = Utility.getJSONString(info.toString(), "periodStart");
		String tempEnd = Utility.getJSONString(info.toString(), "periodEnd");

		// An absent or malformed bound becomes null instead of failing construction; valueOf needs
		// yyyy-mm-dd hh:mm:ss with an optional fraction.
		try {
			periodStart = java.sql.Timestamp.valueOf(tempStart);
		} catch (Exception e) {
			periodStart = null;
		}

		try {
			periodEnd = java.sql.Timestamp.valueOf(tempEnd);
		} catch (Exception e) {
			periodEnd = null;
		}

	}
	
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		
		try{
			// org.json's put removes the key when the value is null, so a null bound is left out
			// of the output.
			result.put("periodEnd", periodEnd);
			result.put("periodStart", periodStart);
			result.put("periodDuration", periodDuration);
			result.put("weekStartDay", weekStartDay);
			result.put("weekEndDay", weekEndDay);
			result.put("hoursBeforeOT", hoursBeforeOT);
		}catch(JSONException e){
			
		}
		
		return result;
	}
}
