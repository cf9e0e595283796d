/*
 * Describes a product line: its id and description, accounting fields such as sales account, VAT
 * code and taxable, item behaviour flags, and display settings for menu keys. It can be built
 * empty, from JSON keys through Utility lookups, or from XML elements, and serialises to both JSON
 * and XML. The JSON forms use allowDiscount, the inverse of the stored noDiscount, and several key
 * names differ between what is read and what toJson writes.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductLine 
{
	public int id = 0;
	public String description = null;
	public String itemType = null;
	/**
	 * Defaults to a single space rather than an empty string; both parsing constructors overwrite
	 * it with whatever they read.
	 */
	public String salesAccount = " ";
	public boolean taxable = true;
	public String vatCode = "";
	public boolean scale = false;
	public boolean noDiscount = false;
	public boolean isStock = false;
	public boolean serialized = false;
	public boolean noPartialQuantity = false;
	public String choiceGroup = "";
	public String itemCategory = "";
	public String menuKeyPage = "";
	public String buttonColor = "";
	public String keysetName = "";

	public ProductLine() {

	}

	/**
	 * The keys read here are not all the ones toJson writes: this reads itemType, itemCategory,
	 * serializable and partial where toJson writes type, category, serialized and
	 * noPartialQuantity, and choiceGroup is not read at all.
	 */
	public ProductLine(JSONString j) {
		this.id = Utility.getJSONInt(j.toString(), "id");
		this.description = Utility.getJSONString(j.toString(), "description");
		this.itemType = Utility.getJSONString(j.toString(), "itemType");
		this.itemCategory = Utility.getJSONString(j.toString(), "itemCategory");
		this.salesAccount = Utility.getJSONString(j.toString(), "salesAccount");
		this.menuKeyPage = Utility.getJSONString(j.toString(), "menuKeyPage");
		this.buttonColor = Utility.getJSONString(j.toString(), "buttonColor");
		this.vatCode = Utility.getJSONString(j.toString(), "vatCode");
		// allowDiscount true gives noDiscount false and false gives true, the inverse that toJson
		// applies again when writing.
		if (Utility.getJSONBoolean(j.toString(), "allowDiscount"))
			this.noDiscount = false;
		else
			this.noDiscount = true;
		this.scale = Utility.getJSONBoolean(j.toString(), "scale");
		this.isStock = Utility.getJSONBoolean(j.toString(), "isStock");
		this.serialized = Utility.getJSONBoolean(j.toString(), "serializable");
		this.taxable = Utility.getJSONBoolean(j.toString(), "taxable");
		// The partial key is copied straight into noPartialQuantity with no inversion, unlike
		// allowDiscount.
		this.noPartialQuantity = Utility.getJSONBoolean(j.toString(), "partial");
		this.keysetName = Utility.getJSONString(j.toString(), "keysetName");
	}

	/**
	 * Reads every field by its capitalised element name, the same names toXml writes, so all
	 * sixteen fields survive an XML round trip.
	 */
	public ProductLine(String s) 
	{
		id = Utility.getIntElement("Id", s);
		description = Utility.getElement("Description", s);
		itemType = Utility.getElement("ItemType", s);
		salesAccount = Utility.getElement("SalesAccount", s);
		taxable = Utility.getBooleanElement("Taxable", s);
		vatCode = Utility.getElement("VatCode", s);
		scale = Utility.getBooleanElement("Scale", s);
		noDiscount = Utility.getBooleanElement("NoDiscount", s);
		isStock = Utility.getBooleanElement("IsStock", s);
		serialized = Utility.getBooleanElement("Serialized", s);
		noPartialQuantity = Utility.getBooleanElement("NoPartialQuantity", s);
		choiceGroup = Utility.getElement("ChoiceGroup", s);
		itemCategory = Utility.getElement("ItemCategory", s);
		menuKeyPage = Utility.getElement("MenuKeyPage", s);
		buttonColor = Utility.getElement("ButtonColor", s);
		keysetName = Utility.getElement("KeysetName", s);
	}
	
	/**
	 * description and itemType start as null, and org.json's put removes a key given a null value,
	 * so those keys are absent for an empty ProductLine.
	 */
	public JSONObject toJson()
	{
		JSONObject item = new JSONObject();
		try
		{
			item.put("id", id);
			item.put("description", description);
			item.put("type", itemType);
			item.put("category", itemCategory);
			item.put("salesAccount", salesAccount);
			item.put("choiceGroup", choiceGroup);
			item.put("menuKeyPage", menuKeyPage);
			item.put("buttonColor", buttonColor);
			item.put("allowDiscount", !noDiscount);
			item.put("vatCode", vatCode);
			item.put("isStock", isStock);
			item.put("scale", scale);
			item.put("serialized", serialized);
			item.put("noPartialQuantity", noPartialQuantity);
			item.put("taxable", taxable);
			item.put("keysetName", keysetName);
		}
		catch(JSONException e)
		{
			
		}
		return item;
	}

	public String toXml() 
	{
		StringBuffer s = new StringBuffer("<ProductLine>");

		s.append("<Id>" + id + "</Id>");
		s.append("<Description>" + description + "</Description>");
		s.append("<ItemType>" + itemType + "</ItemType>");
		s.append("<SalesAccount>" + salesAccount + "</SalesAccount>");
		s.append("<Taxable>" + taxable + "</Taxable>");
		s.append("<VatCode>" + vatCode + "</VatCode>");
		s.append("<Scale>" + scale + "</Scale>");
		s.append("<NoDiscount>" + noDiscount + "</NoDiscount>");
		s.append("<IsStock>" + isStock + "</IsStock>");
		s.append("<Serialized>" + serialized + "</Serialized>");
		s.append("<NoPartialQuantity>" + noPartialQuantity + "</NoPartialQuantity>");
		s.append("<ChoiceGroup>" + choiceGroup + "</ChoiceGroup>");
		s.append("<ItemCategory>" + itemCategory + "</ItemCategory>");
		s.append("<MenuKeyPage>" + menuKeyPage + "</MenuKeyPage>");
		s.append("<ButtonColor>" + buttonColor + "</ButtonColor>");
		s.append("<KeysetName>" + keysetName + "</KeysetName>");
		// Only this closing tag ends with CRLF, so concatenated records come out one per line.
		s.append("</ProductLine>\r\n");

		return s.toString();
	}
}
