/*
 * Describes one tax line: an item type and tax authority with a rate, a taxable subtotal and a tax
 * amount. It can be built from JSON, from XML or from values, and written back as XML or JSON. XML
 * is read and written under the same element names, with the subtotal stored as SubTotal, so toXml
 * output fed to the XML constructor refills every field. Equality and hashing look only at the
 * authority and item type, so two lines for the same pair count as one in hash-based collections.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class AlternateTax {
	public int id;
	public String itemType;
	public String taxAuthority;
	public double taxRate;
	public double taxableSubTotal;
	public double tax;
	
	public AlternateTax()
	{
		id = 0;
		itemType = "";
		taxAuthority = "";
		taxRate = .0;
		taxableSubTotal = .0;
		tax = .0;
	}
	
	/**
	 * Reads each key that toJson writes, pulling it from the string form of the argument.
	 */
	public AlternateTax(JSONString jsonString)
    {
		id = Utility.getJSONInt(jsonString.toString(), "id");
		itemType = Utility.getJSONString(jsonString.toString(), "itemType");
		taxAuthority = Utility.getJSONString(jsonString.toString(), "taxAuthority");
		taxRate = Utility.getJSONDouble(jsonString.toString(), "taxRate");
		taxableSubTotal = Utility.getJSONDouble(jsonString.toString(), "taxableSubTotal");
    }

	public AlternateTax (String xml)
	{
		itemType = ""; 
		taxAuthority = ""; 
		taxRate = .0; 
		taxableSubTotal = .0; 
		tax = .0;
		
		id = Utility.getIntElement("Id", xml);
		itemType = Utility.getElement("ItemType", xml);
		taxAuthority = Utility.getElement("TaxAuthority", xml);
		taxRate = Utility.getDoubleElement("TaxRate", xml);
		taxableSubTotal = Utility.getDoubleElement("SubTotal", xml);
		tax = Utility.getDoubleElement("Tax", xml);
	}
	
	/**
	 * id is not among the parameters and stays at Java's default 0.
	 */
	public AlternateTax (String newItemType, String newTaxAuthority, double newTaxRate, double newSubTotal, double newTax) {
		itemType = newItemType;
		taxAuthority = newTaxAuthority;
		taxRate = newTaxRate;
		taxableSubTotal = newSubTotal;
		tax = newTax;
	}

	public String toXml()	{
	StringBuffer ret = new StringBuffer();
	ret.append("<AlternateTax>");
	ret.append("<Id>");
	ret.append(id);
	ret.append("</Id>");
	ret.append("<ItemType>");
	ret.append(itemType);
	ret.append("</ItemType>");
	ret.append("<TaxAuthority>");
	ret.append(taxAuthority);
	ret.append("</TaxAuthority>");
	ret.append("<TaxRate>");
	ret.append(taxRate);
	ret.append("</TaxRate>");
	ret.append("<SubTotal>");
	ret.append(taxableSubTotal);
	ret.append("</SubTotal>");
	ret.append("<Tax>");
	ret.append(tax);
	ret.append("</Tax>");
	ret.append("</AlternateTax>");
	return ret.toString();
	}
        
        @Override
        public String toString () {
            String ret;
            ret = "itemType=" + itemType + ", auth=" + taxAuthority + ", rate=" + taxRate + ", subtotal=" + taxableSubTotal + ", tax=" + tax;
            return ret;
        }
	
	@Override
	public boolean equals (Object otherObj) {
		boolean isEq;
		isEq = false;
		// Comparing getClass rather than using instanceof means an instance of a subclass never
		// equals an AlternateTax.
		if (otherObj != null && otherObj.getClass() == this.getClass()) {
			AlternateTax at = (AlternateTax) otherObj;
			if (this.taxAuthority.equals(at.taxAuthority) && this.itemType.equals(at.itemType) ) {
				isEq = true;
			}
		}
		return isEq;
	}
	
	@Override
	public int hashCode () {
		// Combines the same two fields that equals compares, with null counting as 0. For hashes a
		// and b the result is 31*a + b, so equal objects hash alike.
		int h = (taxAuthority == null) ? 0 : taxAuthority.hashCode();
		return 31 * h + ((itemType == null) ? 0 : itemType.hashCode());
	}
	
	public JSONObject toJson ()	{
	JSONObject JObject = new JSONObject();
		try {
	
		JObject.put("id", id);	
		JObject.put("itemType", itemType);
		JObject.put("taxAuthority", taxAuthority);
		JObject.put("taxRate", taxRate);
		JObject.put("taxableSubTotal", taxableSubTotal);
	    } 
	    catch (JSONException jsone) {
	    }
		return JObject;
	}
}
