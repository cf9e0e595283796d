/*
 * Holds a company's id, name, path and database name as passed to the constructor, and exposes
 * them to callers as a flat JSON object.
 */
package QuasaLix;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountingCompany {

	public String id;
	public String path;
	public String name;
	public String dbName;
	
	public AccountingCompany (String id, String name, String path, String dbName) {
		this.id = id;
		this.name = name;
		this.path = path;
		this.dbName = dbName;
	}
	
	public JSONObject toJson () {
		JSONObject JObject = new JSONObject();
		try {
			JObject.put("id", id);
			JObject.put("name", name);
			JObject.put("path", path);
			JObject.put("dbName", dbName);
		} 
		catch (JSONException jsone) {
			// Any keys put before a failing put stay in the returned object; the error is only
			// printed.
			jsone.printStackTrace();
		}
		return JObject;
	}

}
