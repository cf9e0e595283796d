/*
 * Models a quantity-qualification rule: a qualifying type and quantity paired with an allowed type
 * and price, with a flag saying whether the types name categories. It converts to and from JSON
 * using matching keys, and to and from XML using matching element names.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONObject;

public class QualifyingQtyType 
{
	public int id = 0;
	public String qualifyingType = "";
	public String allowedType = "";
	public double qualifyingQty = 0.00;
	public double allowedPrice = 0.00;
	public boolean typeIsCategory = false;
	
	public QualifyingQtyType() 
	{
		
	}
	
	/**
	 * The keys are read in order inside one try, so the first missing or mistyped key stops
	 * reading: earlier fields keep their new values, later ones their defaults, and the exception
	 * is only printed.
	 */
	public QualifyingQtyType(JSONObject j) 
	{
		try {
			id = j.getInt("id");
			qualifyingType = j.getString("qualifyingType");
			allowedType = j.getString("allowedType");
			qualifyingQty = j.getDouble("qualifyingQty");
			allowedPrice = j.getDouble("allowedPrice");
			typeIsCategory = j.getBoolean("typeIsCategory");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public QualifyingQtyType(String s) 
	{
		id = Utility.getIntElement("Id", s);
		qualifyingType = Utility.getElement("QualifyingType", s);
		allowedType = Utility.getElement("AllowedType", s);
		qualifyingQty = Utility.getDoubleElement("QualifyingQty", s);
		allowedPrice = Utility.getDoubleElement("AllowedPrice", s);
		typeIsCategory = Utility.getBooleanElement("TypeIsCategory", s);
	}

	public String toXml() 
	{
		StringBuffer s = new StringBuffer("<QualifyingQtyType>");
		
		s.append("<Id>" + id + "</Id>");
		s.append("<QualifyingType>" + qualifyingType + "</QualifyingType>");
		s.append("<AllowedType>" + allowedType + "</AllowedType>");
		// Doubles are written with Java's default text, so a quantity of 2 appears as 2.0.
		s.append("<QualifyingQty>" + qualifyingQty + "</QualifyingQty>");
		s.append("<AllowedPrice>" + allowedPrice + "</AllowedPrice>");
		s.append("<TypeIsCategory>" + typeIsCategory + "</TypeIsCategory>");
		
		s.append("</QualifyingQtyType>");
		return s.toString();
	}
	
	/**
	 * A failing put is printed, and the partly filled object is still returned.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("qualifyingType", qualifyingType);
			json.put("allowedType", allowedType);
			json.put("qualifyingQty", qualifyingQty);
			json.put("allowedPrice", allowedPrice);
			json.put("typeIsCategory", typeIsCategory);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}
}
