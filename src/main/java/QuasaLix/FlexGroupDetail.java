/*
 * Holds one detail line of a flex group, linking a master item to a detail item with a type, a
 * sub-group number, a price and a description. It is read from XML tags or from JSON text and
 * written to either form. In both outputs the price is formatted as text rather than left as a raw
 * double.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class FlexGroupDetail 
{
   /**
    * The ids and the type start null while the description starts empty. The no-arg and
    * four-argument constructors therefore leave detailType null, which toXml writes as the text
    * null.
    */
   public String masterItemId = null;
   public String detailItemId = null;
   public String detailType   = null;
   public int subGroup = 0;
   public double flexDetailPrice = 0;   
   public String flexDetailDescription = "";
   
   public FlexGroupDetail()
   {
	   
   }
   
   public FlexGroupDetail(String  masterId, 
		                  String detailId,
		                  String detailType,
		                  int subGroup,
		                  double flexDetailPrice)
   {
	   this.masterItemId = masterId;
	   this.detailItemId = detailId;
	   this.detailType = detailType;
	   this.subGroup = subGroup;
	   this.flexDetailPrice = flexDetailPrice;
   }
   
   /**
    * Matches the five-argument constructor but takes no detail type, so detailType stays null.
    */
   public FlexGroupDetail(String  masterId, 
           String detailId,
           int subGroup,
           double flexDetailPrice)
   {
	  this.masterItemId = masterId;
	  this.detailItemId = detailId;
	  this.subGroup = subGroup;
	  this.flexDetailPrice = flexDetailPrice;
   }
   
   public FlexGroupDetail(String xml)
   {
	   this.masterItemId = Utility.getElement("MasterItemId", xml);
	   this.detailItemId = Utility.getElement("DetailItemId", xml);
	   this.detailType   = Utility.getElement("DetailType", xml);
	   this.subGroup = Utility.getIntElement("SubGroup", xml);
	   this.flexDetailPrice = Utility.getDoubleElement("FlexDetailPrice", xml);
	   this.flexDetailDescription = Utility.getElement("FlexDetailDescription", xml);

   }

   /**
    * Each field is looked up in the full text from json.toString(), once per field.
    */
   public FlexGroupDetail(JSONString json) 
	{
		this.masterItemId = Utility.getJSONString(json.toString(), "masterItemId");
		this.detailItemId = Utility.getJSONString(json.toString(), "detailItemId");
		this.detailType = Utility.getJSONString(json.toString(), "detailType");
		this.subGroup = Utility.getJSONInt(json.toString(), "subGroup");
		this.flexDetailPrice = Utility.getJSONDouble(json.toString(), "flexDetailPrice");
		this.flexDetailDescription = Utility.getJSONString(json.toString(), "flexDetailDescription");
	}
   
   public String toXml()
   {
	   StringBuffer sb = new StringBuffer("<FlexGroupDetail>");
	   sb.append("<MasterItemId>" + this.masterItemId + "</MasterItemId>");
	   sb.append("<DetailItemId>" + this.detailItemId + "</DetailItemId>");
	   sb.append("<DetailType>" + this.detailType + "</DetailType>");
	   sb.append("<SubGroup>" + this.subGroup + "</SubGroup>");
	   // The price is written with two to four decimals and half-even rounding. For example, 3.5
	   // gives "3.50", 1.23456 gives "1.2346" and -3.5 gives "-3.50". The separator is always a dot.
	   java.text.DecimalFormat df = new DecimalFormat("####0.00##;-####0.00##");
	   sb.append("<FlexDetailPrice>" + df.format(this.flexDetailPrice) + "</FlexDetailPrice>");
	   sb.append("<FlexDetailDescription>" + this.flexDetailDescription +
			     "</FlexDetailDescription>");   
	   sb.append("</FlexGroupDetail>");   
	   return sb.toString();
   }

   public JSONObject toJson() {
       JSONObject jo = new JSONObject();

	   // The price goes into the JSON as the formatted string, not as a number; for example, 3.5
	   // is stored as "3.50".
	   java.text.DecimalFormat df = new DecimalFormat("####0.00##;-####0.00##");
		try {
			jo.put("masterItemId", this.masterItemId);
			jo.put("detailItemId", this.detailItemId);
			jo.put("detailType", this.detailType);
			jo.put("subGroup", this.subGroup);
			jo.put("flexDetailPrice",df.format(this.flexDetailPrice));
			jo.put("flexDetailDescription", this.flexDetailDescription);
		} catch (JSONException e) {
		}
		return jo;
   }
}
