/*
 * Holds a follow-on rule for a code: its type, whether it is an item, whether to ask, and an
 * optional list of Item entries. The XML constructor builds an Item from each FollowonItem tag,
 * and toXml writes each entry back through Item.toFollowOnXml. toJson nests the rule fields under
 * a follow_ons key.
 */
package QuasaLix;

import MilaRa.Utility;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowOn 
{
	public String code = "";
    public String type = "";
    public boolean isItem = true;
    public boolean ask    = false;
    /**
     * Null means there are no follow-on items. The XML constructor creates the list only when at
     * least one FollowonItem tag exists, and toXml skips it when it is null.
     */
    public ArrayList items = null;
    
    /**
     * These three fields are set by the constructors but are not written by toXml or toJson.
     */
    public int quantity;
    public String description;
    public String itemCode;
	  
	  public FollowOn()
	  {
	  
		  this.code = "";
		  this.type = "";
		  this.isItem = true;
		  this.ask    = false;
		  this.items  = null;
		  this.quantity = 0;
		  this.description = "";
		  this.itemCode = "";
	  }
	  
	  public FollowOn(String code,
			          String type,
			          boolean isItem,
			          boolean ask,
			          String itemCode,
			          String description,
			          int quantity)
	  {
		  // items starts null here, so a caller adding entries has to create the list first.
		  this.items = null;
		  this.code = code;
		  this.type = type;
		  this.isItem = isItem;
		  this.ask = ask;
		  this.itemCode = itemCode;
		  this.description = description;
		  this.quantity = quantity;
	  }
	  
	  public FollowOn(String xml)
	  {
		  this.code = "";
		  this.type = "";
		  this.isItem = true;
		  this.ask    = false;
		  this.items  = null;
		  this.quantity = 0;
		  this.description = "";
		  this.itemCode = "";
		  
		  this.code = Utility.getElement("Code", xml);
		  this.type = Utility.getElement("Type", xml);
		  this.isItem = Utility.getBooleanElement("IsItem", xml);
		  this.ask    = Utility.getBooleanElement("Ask", xml);
		  Vector v = Utility.getElementList("FollowonItem", xml);
		  int size = v.size();
		  if (size > 0)
		  {
			  this.items = new ArrayList();
			  for (int i = 0; i < size; i++)
			  {
				  String itemxml = (String)v.get(i);
				  Item item = new Item(itemxml);
				  this.items.add(item);
			  }
		  }
	  }
	  
	  public String toXml()
	  {
	      StringBuffer sb = new StringBuffer("<FollowOn>");
		  sb.append("<Code>" + this.code + "</Code>");
		  sb.append("<Type>" + this.type + "</Type>");
		  sb.append("<IsItem>" + this.isItem + "</IsItem>");
		  sb.append("<Ask>" + this.ask + "</Ask>");
		  if (this.items != null)
		  {
			  int size = this.items.size();
			  for (int i = 0; i < size; i++)
			  {
				  Item item = (Item)items.get(i);
				  sb.append(item.toFollowOnXml());
			  }
		  }
		  
		
		  sb.append("</FollowOn>");
		
		  return sb.toString();
	  }

	public JSONObject toJson() {
		JSONObject jo = new JSONObject();
		JSONObject followOns = new JSONObject();
		ArrayList list = new ArrayList();
		try 
		{
			followOns.put("code", this.code);
			followOns.put("type", this.type);
			followOns.put("isItem", this.isItem);
			followOns.put("ask", this.ask);
			// items is passed as a plain Object; when it is null, org.json's put removes the key,
			// so no items key appears.
			followOns.put("items", (Object) this.items);
			// The rule fields sit one level down, under follow_ons, rather than at the top of the
			// returned object.
			jo.put("follow_ons", followOns);
		} 
		catch (JSONException e) 
		{

		}
		return jo;
	}

}
