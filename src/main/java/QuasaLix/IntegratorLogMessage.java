/*
 * One status record of the integrator log, holding five text fields. It writes them as a
 * single-line XML element or as JSON, and can rebuild itself from the XML form.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONObject;

public class IntegratorLogMessage{
    /**
     * The status log file: VallaNor.IntegratorStatusLogger writes these records to it, one a line,
     * and the web server reads them back (core.getIntegratorLog, Handlers/IntegratorStatusLog).
     */
    public static final String LOG_FILE_NAME = "integratorStatusLog.xml";

    public String timestamp = "";
    public String action = "";
    public String status = "";
    public String statusCode = "";
    public String message = "";

    public IntegratorLogMessage(){
    }

    /**
     * Reads the same element names that toXml writes. Every field is kept as text, so the
     * timestamp is not parsed.
     */
    public IntegratorLogMessage(String xml){
        timestamp = Utility.getElement("Timestamp", xml);
        action = Utility.getElement("Action", xml);
        status = Utility.getElement("Status", xml);
        statusCode = Utility.getElement("StatusCode", xml);
        message = Utility.getElement("Message", xml);
    }
    
    public IntegratorLogMessage(String timestamp, String action, String status, String statusCode, String message){
    	this.timestamp = timestamp;
    	this.action = action;
    	this.status = status;
    	this.statusCode = statusCode;
    	this.message = message;
    }


    public String toXml(){
        String time      = "<Timestamp>" + this.timestamp + "</Timestamp>";
        String act       = "<Action>" + this.action + "</Action>";
        String stat      = "<Status>" + this.status + "</Status>";
        String stat_code = "<StatusCode>" + this.statusCode + "</StatusCode>";
        String msg       = "<Message>" + this.message + "</Message>";

        // The trailing CRLF ends the record's line, so records appended in sequence give one per
        // line; inside the element the fields follow each other with no breaks.
        return "<IntegratorMessage>" + time + act + stat + stat_code + msg + "</IntegratorMessage>\r\n";
    }

	
	public JSONObject toJson() {
		JSONObject jsonStr = new JSONObject();
		// Any exception is printed and the object comes back with only the keys put before the
		// failure, so callers get a JSONObject even then.
		try{
			jsonStr.put("timestamp", this.timestamp);
			jsonStr.put("action", this.action);
			jsonStr.put("status", this.status);
			jsonStr.put("statusCode", this.statusCode);
			jsonStr.put("message", this.message);
			return jsonStr;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jsonStr;
	}
}
