/*
 * Holds a backup folder path, the last backup date as text and a day count. It moves them to and
 * from XML under a BackupInfo root, and out to a flat JSON object.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupInfo {
public String backupPath;
public String lastBackupDate;
public int nextBackupDays;
	
	public BackupInfo()
	{
		backupPath = "";
		lastBackupDate = null;
		nextBackupDays = 0;
	}

	public BackupInfo (String xml)	{
	
	// The element names match those toXml writes, so its output can be read back here.
	backupPath = Utility.getElement("BackupPath", xml);
	lastBackupDate = Utility.getElement("LastBackupDate", xml);
	nextBackupDays = Utility.getIntElement("NextBackupDays", xml);
	
	}

	public String toXml() {
	StringBuffer ret = new StringBuffer();
	
	ret.append("<BackupInfo>");
	ret.append("<BackupPath>");
	ret.append(backupPath);
	ret.append("</BackupPath>");
	ret.append("<LastBackupDate>");
	// With the default null date, StringBuffer.append writes the four letters null inside
	// LastBackupDate.
	ret.append(lastBackupDate);
	ret.append("</LastBackupDate>");
	ret.append("<NextBackupDays>");
	ret.append(nextBackupDays);
	ret.append("</NextBackupDays>");
	ret.append("</BackupInfo>");
	
	return ret.toString();
	}
	
	public JSONObject toJson ()	{
	JSONObject JObject = new JSONObject();
		try {
	
		JObject.put("backupPath", backupPath);	
		JObject.put("lastBackupDate", lastBackupDate);
		JObject.put("nextBackupDays", nextBackupDays);
	    } 
	    catch (JSONException jsone) {
	    }
		return JObject;
	}
}
