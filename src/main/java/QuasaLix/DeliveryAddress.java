/*
 * Holds one address record, filled from XML, a JSONObject or a JSONString, and written back as XML
 * or JSON. The XML constructor and toXml use the same element names, so they form a round trip.
 * The JSON paths carry no description.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryAddress {
	/**
	 * Defaults are 0 and empty strings, so any field a constructor does not set is written out as
	 * empty rather than null.
	 */
	public int id = 0;
	public String code = "";
	public String description = "";
	public String address1 = "";
	public String address2 = "";
	public String city = "";
	public String state = "";
	public String zip = "";
	public String country = "";

	public DeliveryAddress() {
	}

	/**
	 * Id is parsed as an int. The CustomerCode element fills code, and every other element name
	 * matches its field one to one.
	 */
	public DeliveryAddress(String xml) {
		this.id = Utility.getIntElement("Id", xml); 
		this.code = Utility.translateSpecial(Utility.getElement("CustomerCode",xml));
		this.description = Utility.translateSpecial(Utility.getElement("Description",xml));
		this.address1 = Utility.translateSpecial(Utility.getElement("Address1",xml));
		this.address2 = Utility.translateSpecial(Utility.getElement("Address2",xml));
		this.city = Utility.translateSpecial(Utility.getElement("City",xml));
		this.state = Utility.translateSpecial(Utility.getElement("State",xml));
		this.zip = Utility.translateSpecial(Utility.getElement("Zip",xml));		
		this.country = Utility.translateSpecial(Utility.getElement("Country",xml));
	}

	/**
	 * Fields are read in order. The first missing key throws, is printed, and leaves that field
	 * and every later one at its default of "" or 0. On the JSON paths translateSpecial is
	 * applied to the code only.
	 */
	public DeliveryAddress(JSONObject json) {
		
		try {
			this.id = json.getInt("id"); 
			this.code = json.getString("customerCode");
			this.code = Utility.translateSpecial(this.code);
			this.address1 = json.getString("address1");
			this.address2 = json.getString("address2");
			this.city = json.getString("city");
			this.state = json.getString("state");
			this.zip = json.getString("zip");		
			this.country = json.getString("country");
		} catch (JSONException jx) {
			jx.printStackTrace();
		}	    
	}

	
	
	/**
	 * Each key is looked up separately in the raw text through Utility helpers, without parsing a
	 * JSONObject. description is not read, so it keeps its empty default.
	 */
	public DeliveryAddress(JSONString jsonString) {
		String json = jsonString.toString();
		this.id = Utility.getJSONInt(json, "id"); 
		this.code = Utility.getJSONString(json, "customerCode");
		this.code = Utility.translateSpecial(this.code);
		this.address1 = Utility.getJSONString(json, "address1");
		this.address2 = Utility.getJSONString(json, "address2");
		this.city = Utility.getJSONString(json, "city");
		this.state = Utility.getJSONString(json, "state");
		this.zip = Utility.getJSONString(json, "zip");		
		this.country = Utility.getJSONString(json, "country");		
	}


	/**
	 * Element names match those the XML constructor reads, so this output can be parsed back into
	 * the same fields. The text is escaped with Utility.encodeString, which the XML constructor
	 * decodes with translateSpecial.
	 */
	public String toXml() {
		StringBuffer xml = new StringBuffer();
		
		xml.append("<DeliveryAddress>");
		xml.append("<Id>" + this.id + "</Id>");
		xml.append("<CustomerCode>" + Utility.encodeString(this.code) + "</CustomerCode>");
		xml.append("<Description>" + Utility.encodeString(this.description) + "</Description>");
		xml.append("<Address1>" + Utility.encodeString(this.address1) + "</Address1>");
		xml.append("<Address2>" + Utility.encodeString(this.address2) + "</Address2>");
		xml.append("<City>" + Utility.encodeString(this.city) + "</City>");
		xml.append("<State>" + Utility.encodeString(this.state) + "</State>");
		xml.append("<Zip>" + Utility.encodeString(this.zip) + "</Zip>");
		xml.append("<Country>" + Utility.encodeString(this.country) + "</Country>");
		xml.append("</DeliveryAddress>");
		return xml.toString();
	}


	/**
	 * Writes the same keys the JSON constructors read, so description is left out. A JSONException
	 * stops the puts silently and returns the keys already added.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", this.id);  
			json.put("customerCode", this.code);
			json.put("address1", this.address1);
			json.put("address2", this.address2);
			json.put("city", this.city);
			json.put("state", this.state);
			json.put("zip", this.zip);		
			json.put("country", this.country);	
		} catch(JSONException jx) {

		}
		return json;
	}
}
