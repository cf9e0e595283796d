/*
 * Describes one numbered attribute of an item with its SKU and description parts, convertible to
 * and from JSON and XML.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONObject;

public class ItemAttribute{
    /**
     * These fields have no initializers, so unset strings stay null and toXml writes them as the
     * text "null".
     */
    public int attributeNumber;
    public String skuComponent;
    public String descriptionComponent;

    public ItemAttribute(){
    }
    
    public ItemAttribute(JSONObject jsonStr){
    	// getInt and getString throw on a missing or mistyped key. The exception is printed and
    	// construction continues, so fields read before the failing key keep their values and
    	// later ones stay unset. For example, a missing skuComponent leaves both strings null.
    	try{
    		this.attributeNumber = jsonStr.getInt("attributeNumber");
            this.skuComponent = jsonStr.getString("skuComponent");
            this.descriptionComponent = jsonStr.getString("descriptionComponent");    	    		
    	} catch (Exception ex){
    		ex.printStackTrace();
    	}
    }
    
   public JSONObject toJson(){
	   JSONObject jsonStr = new JSONObject();
	   try {
		   jsonStr.put("attributeNumber", this.attributeNumber);
		   jsonStr.put("skuComponent", this.skuComponent);
		   jsonStr.put("descriptionComponent", this.descriptionComponent);
	   } catch (Exception ex) {
		   ex.printStackTrace();
	   }
	   return jsonStr;
   }

    public ItemAttribute(String xml){
        attributeNumber = Utility.getIntElement("AttributeNumber", xml);
        skuComponent = Utility.getElement("SkuComponent", xml);
        descriptionComponent = Utility.getElement("DescriptionComponent", xml);
    }

    public String toXml(){
        return new StringBuffer().append("<ItemAttribute>")
            .append("<AttributeNumber>" + attributeNumber + "</AttributeNumber>")
            .append("<SkuComponent>" + skuComponent + "</SkuComponent>")
            .append("<DescriptionComponent>" + descriptionComponent + "</DescriptionComponent>")
            .append("</ItemAttribute>\r\n").toString();
    }
}
