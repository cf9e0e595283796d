/*
 * Models one menu button: its grid position and span, its image, its text, its keyset and page,
 * and several flags. The object can be built three ways: from element-tagged text read with the
 * Utility getters, from a JSONString read with the Utility JSON helpers, or from an org.json
 * JSONObject. It can be written back out as a Button XML fragment or as a JSONObject. The two JSON
 * constructors do not read the button color or the change time. Instead they set the button color
 * to black and stamp the change time with the current time, and they turn a text color name into
 * black or white.
 */
package QuasaLix;

import MilaRa.Color;
import MilaRa.Utility;

import java.sql.Timestamp;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuKey
{
   public int id = 0;
   public String name = "";
   /**
    * Grid position and span default to 1 only with the no-argument constructor; the parsing
    * constructors overwrite them with whatever their getters return.
    */
   public int row = 1;
   public int column = 1;
   public int width = 1;
   public int height = 1;
   public String imageName = "";
   public String imageUrl = "";
   public String type = "";
   public String text ="";
   /**
    * Holds the inverse of the PartialText element: the element-parsing constructor negates it on
    * read, and toXml negates it again on write.
    */
   public boolean cr = false;
   public String keysetName = "";
   public String page = "";
   public boolean noRepeat = false;
   public int keyNumber = 0;
   public boolean noSync = false;
   public boolean isActive = true;
   /**
    * Stays null unless a positive LastChanged value is read or a JSON constructor stamps the
    * current time; toXml then omits the element and toJson writes a JSON null.
    */
   public Timestamp lastChanged;
   public Color textColor;
   public Color buttonColor;

   public MenuKey()
   {
   }

   /**
    * Reads each field by element name, and some element names differ from the field names, such as
    * Keyset for keysetName and PartialText for cr.
    */
   public MenuKey(String jsonData)
   {
   	   imageUrl = "";

       id = Utility.getIntElement("Id",jsonData);
   	   name = Utility.getElement("Name",jsonData);
   	   page  = Utility.getElement("Page",jsonData);
   	   row = Utility.getIntElement("Row",jsonData);
   	   column = Utility.getIntElement("Column",jsonData);
   	   width = Utility.getIntElement("Width",jsonData);
   	   height = Utility.getIntElement("Height",jsonData);
   	   imageName = Utility.getElement("ImageName",jsonData);

   	   textColor = Utility.colorFromXml(Utility.getElement("TextColor",jsonData));
   	   type = Utility.getElement("Type",jsonData);
   	   text = Utility.getElement("Text",jsonData);

   	   keysetName = Utility.getElement("Keyset",jsonData);
   	   // PartialText true gives cr false, and a missing or false PartialText gives cr true.
   	   cr = !Utility.getBooleanElement("PartialText",jsonData);
   	   noRepeat = Utility.getBooleanElement("NoRepeat",jsonData);
   	   keyNumber = Utility.getIntElement("KeyNumber",jsonData);
   	   buttonColor = Utility.colorFromXml(Utility.getElement("ButtonColor",jsonData));
   	   noSync = Utility.getBooleanElement("NoSync",jsonData);
   	   long lastChange = Utility.getLongElement("LastChanged",jsonData);

   	   // A zero or negative value leaves lastChanged null, so a later toXml call leaves out
   	   // LastChanged.
   	   if (lastChange > 0)
   	   {
   		   lastChanged = new Timestamp(lastChange);
   	   }
   	   isActive = Utility.getBooleanElement("IsActive",jsonData);
   	   imageUrl = Utility.getElement("ImageUrl",jsonData);
   }
   

   /**
    * Looks up each field by its camel-case key in the string form of jsonData, calling toString
    * once per field.
    */
   public MenuKey(JSONString jsonData) {
		   super();

		  	this.id = Utility.getJSONInt(jsonData.toString(),"id");
		  	this.name = Utility.getJSONString(jsonData.toString(),"name");
		  	this.row = Utility.getJSONInt(jsonData.toString(),"row");
		  	this.column = Utility.getJSONInt(jsonData.toString(),"column");
		  	this.width = Utility.getJSONInt(jsonData.toString(),"width");
		  	this.height = Utility.getJSONInt(jsonData.toString(),"height");
		  	this.imageName = Utility.getJSONString(jsonData.toString(),"imageName");
		  	this.imageUrl = Utility.getJSONString(jsonData.toString(),"imageUrl");
		  	this.type = Utility.getJSONString(jsonData.toString(),"type");
		  	this.text = Utility.getJSONString(jsonData.toString(),"text");
		  	this.cr = Utility.getJSONBoolean(jsonData.toString(),"cr");
		  	this.keysetName = Utility.getJSONString(jsonData.toString(),"keysetName");
		  	this.page = Utility.getJSONString(jsonData.toString(),"page");
		  	this.noRepeat = Utility.getJSONBoolean(jsonData.toString(),"noRepeat");
		  	this.keyNumber =Utility.getJSONInt(jsonData.toString(),"keyNumber");
		  	this.noSync = Utility.getJSONBoolean(jsonData.toString(),"noSync");
		  	this.isActive = Utility.getJSONBoolean(jsonData.toString(),"isActive");
		  	String text= Utility.getJSONString(jsonData.toString(),"textColor");
		  	// The match is exact and case-sensitive: only "White" gives (255,255,255), and any
		  	// other string gives black.
		  	if(text.equals("White")) {
		  		this.textColor=new Color(255,255,255);
		  	} else {
		  		this.textColor=new Color(0,0,0);
		  	}
		  	
		  	this.buttonColor=new Color(0,0,0);
		  	
		  	this.lastChanged= new Timestamp(System.currentTimeMillis());
   }

   public MenuKey(JSONObject jsonData) {
		   super();
		   // The get calls throw JSONException on a missing or mistyped key. The catch only prints
		   // the trace, so every field after the failing one keeps its default value. imageUrl
		   // uses optString, so a missing key gives an empty string instead.
		   try {
			   	this.id = jsonData.getInt("id");
			   	this.name = jsonData.getString("name");
			   	this.row = jsonData.getInt("row");
			   	this.column = jsonData.getInt("column");
			   	this.width = jsonData.getInt("width");
			   	this.height = jsonData.getInt("height");
			   	this.imageName = jsonData.getString("imageName");
			   	this.imageUrl = jsonData.optString("imageUrl");
			   	this.type = jsonData.getString("type");
			   	this.text = jsonData.getString("text");
			   	this.cr = jsonData.getBoolean("cr");
			   	this.keysetName = jsonData.getString("keysetName");
			   	this.page = jsonData.getString("page");
			   	this.noRepeat = jsonData.getBoolean("noRepeat");
			   	this.keyNumber = jsonData.getInt("keyNumber");
			   	this.noSync = jsonData.getBoolean("noSync");
			   	this.isActive = jsonData.getBoolean("isActive");
			   	String text= jsonData.getString("textColor");
			   	if(text.equals("White")) {
			   		this.textColor=new Color(255,255,255);
			   	} else {
			   		this.textColor=new Color(0,0,0);
			   	}
			   	this.buttonColor=new Color(0,0,0);
			   	this.lastChanged= new Timestamp(System.currentTimeMillis());
		    } catch (JSONException e) {
				e.printStackTrace();
			}
   }

   /**
    * Builds one Button element with a child per field, concatenating each value as it stands.
    */
   public String toXml()
   {
      // The pattern gives at least one integer digit, two to four decimals and a leading minus
      // sign for negatives: 3.5 becomes 3.50, and 1.23456 becomes 1.2346.
      DecimalFormat ds = new DecimalFormat("####0.00##;-####0.00##");
      StringBuffer sb = new StringBuffer("  <Button>\n");
      sb.append("    <Id>" + this.id + "</Id>\n");
      sb.append("    <Name>" + this.name + "</Name>\n");
      sb.append("    <Page>" + this.page + "</Page>\n");
      sb.append("    <Row>" + this.row + "</Row>\n");
      sb.append("    <Column>" + this.column + "</Column>\n");
      sb.append("    <Width>" + this.width + "</Width>\n");
      sb.append("    <Height>" + this.height + "</Height>\n");
      sb.append("    <ImageName>" + this.imageName + "</ImageName>\n");
      sb.append("    <Type>" + this.type + "</Type>\n");
      sb.append("    <Text>" + this.text + "</Text>\n");
      sb.append("    <Keyset>" + this.keysetName + "</Keyset>\n");
      // Writing PartialText as the inverse of cr matches the element constructor, so cr comes back
      // unchanged after a round trip.
      if (this.cr)
         sb.append("    <PartialText>FALSE</PartialText>\n");
      else
         sb.append("    <PartialText>TRUE</PartialText>\n");

      sb.append("    <NoRepeat>" + this.noRepeat + "</NoRepeat>\n");
      sb.append("    <KeyNumber>" + this.keyNumber + "</KeyNumber>\n");
      sb.append("    <NoSync>" + this.noSync + "</NoSync>\n");
      // The time is written as epoch milliseconds, the same form the element constructor reads
      // back with getLongElement.
      if (this.lastChanged != null)
         sb.append("<LastChanged>" + this.lastChanged.getTime() + "</LastChanged>\r\n");
      sb.append("    <IsActive>" + this.isActive + "</IsActive>\n");
      sb.append("    <ImageUrl>" + this.imageUrl + "</ImageUrl>\n");
      sb.append("    <DetailedDescription>" + this.detailedDescription + "</DetailedDescription>\n");
      sb.append("    <ImageCreated>" + this.imageCreated + "</ImageCreated>");
      sb.append("    <Price>" + ds.format(this.price) + "</Price>\n");
      sb.append("  </Button>\n");

      return sb.toString();
   }

/**
 * Uses the same camel-case keys that the JSONObject constructor reads, writing colors as #RRGGBB
 * strings and price as a formatted string rather than a number.
 */
public JSONObject toJson() {
	 	DecimalFormat ds = new DecimalFormat("####0.00##;-####0.00##");
	 	JSONObject json=new JSONObject();
	 	try {
	 		
	 		json.put("id", this.id);

			json.put("name", this.name);
			
			json.put("page", this.page);
			
			json.put("row", this.row);

			json.put("column", this.column);

			json.put("width", this.width);

			json.put("height", this.height);

			json.put("imageName", this.imageName);

			json.put("type", this.type);

			json.put("text", this.text);

			json.put("keysetName", this.keysetName);

			json.put("cr", this.cr);

			json.put("noRepeat", this.noRepeat);

			json.put("keyNumber", this.keyNumber);

			json.put("noSync", this.noSync);

			json.put("imageUrl", this.imageUrl);
			// A null timestamp becomes JSONObject.NULL, so the key is present with a JSON null
			// value.
			json.put("lastChanged", this.lastChanged!=null?this.lastChanged.getTime():JSONObject.NULL);
			json.put("isActive", this.isActive);
			json.put("textColor", this.translateColor(this.textColor));
			json.put("buttonColor", this.translateColor(this.buttonColor));
			json.put("price", ds.format(this.price));
	 	} catch (JSONException err) {

		}
		return json;
}
   
   /**
    * Expects a non-null color and writes each channel as two uppercase hex digits: (255,255,255)
    * gives #FFFFFF.
    */
   private String translateColor(Color color) {
	   return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
   }

/**
 * No constructor sets these three fields. toXml writes all three, and toJson writes only price.
 */
public String detailedDescription = "";
public Timestamp imageCreated = null;
public double price=0.0;


}
