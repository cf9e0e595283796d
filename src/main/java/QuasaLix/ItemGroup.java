/*
 * Links a master item to one detail item of a group, with quantity, price, print flag and
 * description, and converts it from JSON or XML and back to either. The JSON keys and XML elements
 * carry the same seven values, and description travels as groupItemDescription or
 * GroupItemDescription. The two remaining flags and masterGroupItemKey are in-memory state only:
 * no constructor sets them and neither output writes them.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemGroup{
    public int id = 0;
    public String masterItem = "";
    public String detailItem = "";
    public double quantity = 0.0;
    public boolean print = false;
   public String description = "";
   public double price = 0.0;
   public int masterGroupItemKey = 0;
   public boolean addedToOrder = false;
   public boolean isChoiceItem = false;

   /**
    * Each lookup re-serializes the input and asks Utility for a single key; the key names match
    * those that toJson writes.
    */
   public ItemGroup(JSONString itemGroupDetail){
	  this.id = Utility.getJSONInt(itemGroupDetail.toString(), "id");
	  this.masterItem = Utility.getJSONString(itemGroupDetail.toString(), "masterItem");
	  this.detailItem = Utility.getJSONString(itemGroupDetail.toString(), "detailItem");
	  this.description = Utility.getJSONString(itemGroupDetail.toString(), "groupItemDescription");
       this.quantity = Utility.getJSONDouble(itemGroupDetail.toString(), "quantity");
       this.price = Utility.getJSONDouble(itemGroupDetail.toString(), "price"); 
       this.print = Utility.getJSONBoolean(itemGroupDetail.toString(), "print");
   }
   
   public ItemGroup(String xml){
       this.id = Utility.getIntElement("Id", xml);
       this.masterItem = Utility.getElement("MasterItem", xml);
       this.detailItem = Utility.getElement("DetailItem", xml);
       this.quantity = Utility.getDoubleElement("Quantity", xml);
       this.price = Utility.getDoubleElement("Price", xml);
       this.print = Utility.getBooleanElement("Print", xml);
      this.description = Utility.getElement("GroupItemDescription", xml);
   }

   /**
    * Leaves description empty, so toXml writes an empty GroupItemDescription element for groups
    * built this way.
    */
   public ItemGroup(int id, String master, String detail, double qty, boolean prt, double pr){
       this.id = id;
       this.masterItem = master;
       this.detailItem = detail;
       this.quantity = qty;
       this.print = prt;
       this.price = pr;
   }

   public String toXml(){
       return new StringBuffer().append("<ItemGroup>")
           .append("<Id>" + id + "</Id>")
           .append("<MasterItem>" + masterItem + "</MasterItem>")
           .append("<DetailItem>" + detailItem + "</DetailItem>")
           .append("<Quantity>" + quantity + "</Quantity>")
           .append("<Print>" + print + "</Print>")
           .append("<Price>" + price + "</Price>")
        .append("<GroupItemDescription>" + description + "</GroupItemDescription>")
        .append("</ItemGroup>").toString();
   }
   
   public JSONObject toJson(){
       JSONObject jsonStr = new JSONObject();
       // A JSONException is swallowed, and the object is returned with the keys already put; for
       // example, a NaN quantity or price makes org.json's put throw.
       try {
		jsonStr.put("id", this.id);
		jsonStr.put("masterItem", this.masterItem);
		jsonStr.put("detailItem", this.detailItem);
		jsonStr.put("quantity", this.quantity);
		jsonStr.put("price", this.price);
		jsonStr.put("print", this.print);
		jsonStr.put("groupItemDescription", this.description);
	} catch (JSONException e) {
	}
       return jsonStr;
   }
}
