/*
 * Carries an item's extra catalog data: an image URL with its creation time, calorie figures and a
 * long description. The String constructor reads the same element names that toXml writes, so XML
 * text can round-trip. The JSON form is output only.
 */
package QuasaLix;

import MilaRa.Utility;

import java.sql.Timestamp;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemExtended{
	public String imageUrl = "";
	public String caloriesPer100g = "";
	public String caloriesPerServing = "";
	public String detailedDescription = "";
	public Timestamp imageCreated = null;
	
	public ItemExtended() {}
	
	/**
	 * Copies field by field, but the Timestamp reference is shared rather than cloned, so mutating
	 * one object's date changes the other's.
	 */
	public ItemExtended(ItemExtended other){
		this.imageUrl = other.imageUrl;
		this.caloriesPer100g = other.caloriesPer100g;
		this.caloriesPerServing = other.caloriesPerServing;
		this.detailedDescription = other.detailedDescription;
		this.imageCreated = other.imageCreated;
		
	}
	
	public ItemExtended(String jsonStr){
		this.imageUrl =  Utility.getElement("ImageUrl", jsonStr);
		this.caloriesPer100g = Utility.getElement("CaloriesPer100g", jsonStr);
		this.caloriesPerServing = Utility.getElement("CaloriesPerServing", jsonStr);
		this.detailedDescription = Utility.getElement("DetailedDescription", jsonStr);
		String imgCreated =  Utility.getElement("ImageCreated", jsonStr);
		// Missing, empty or the literal "null" leave no date, matching toXml, which writes a null
		// Timestamp as "null".
		if ((imgCreated == null) || (imgCreated.length() == 0) || imgCreated.equals("null"))
			this.imageCreated = null;
		else this.imageCreated =  Timestamp.valueOf(imgCreated);		
	}
	
	public String toXml(){
		return new StringBuffer().append("<ItemExtended>")
	    .append("<ImageUrl>" + this.imageUrl + "</ImageUrl>")
	    .append("<CaloriesPer100g>" + this.caloriesPer100g + "</CaloriesPer100g>")
	    .append("<CaloriesPerServing>" + this.caloriesPerServing + "</CaloriesPerServing>")
	    .append("<DetailedDescription>" + this.detailedDescription + "</DetailedDescription>")
	    .append("<ImageCreated>" + this.imageCreated + "</ImageCreated>")
	    .append("</ItemExtended>\r\n").toString();
	}
	
   public JSONObject toJson(){
	   JSONObject jsonStr = new JSONObject();
	   try {
		   // Only this first key is camelCase; the rest keep the capitalized XML names. A null
		   // imageCreated is left out, because put with null removes the key.
		   jsonStr.put("imageUrl", this.imageUrl);
		   jsonStr.put("CaloriesPer100g", this.caloriesPer100g);
		   jsonStr.put("CaloriesPerServing", this.caloriesPerServing);
		   jsonStr.put("DetailedDescription", this.detailedDescription);
		   jsonStr.put("ImageCreated", this.imageCreated);
	   } catch (JSONException e) {
	   }
	   return jsonStr;
   }
}
