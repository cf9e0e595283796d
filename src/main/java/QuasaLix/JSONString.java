/*
 * Wraps a raw JSON text so that toString returns it unchanged.
 */
package QuasaLix;

public class JSONString {
	public String jsonString = "";

	public JSONString() {
		
	}
	
	public JSONString(String jsonString) {
		this.jsonString = jsonString;
	}

	public String toString() {
		return jsonString;
	}
}
