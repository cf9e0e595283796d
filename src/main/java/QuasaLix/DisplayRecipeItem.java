/*
 * Holds one recipe ingredient line, with its code, description and quantity, and reads or writes
 * it as a RecipeItem XML block.
 */
package QuasaLix;

import MilaRa.Utility;

import java.io.Serializable;

public class DisplayRecipeItem implements Serializable
{
	public String itemCode;
	public String description;
	public float quantity;
	
	public DisplayRecipeItem()
	{
		this.itemCode = "";
		this.description = "";
		this.quantity = (float)0;
	}
	
	public DisplayRecipeItem(String xml)
	{
		this.itemCode = "";
		this.description = "";
		this.quantity = (float)0;
		this.itemCode = Utility.getElement("Code", xml);
		this.description = Utility.getElement("Description", xml);
		// The quantity is read as a double and narrowed to float, so digits beyond float precision
		// are rounded away.
		this.quantity = (float)Utility.getDoubleElement("Quantity", xml);
	}
	
	public DisplayRecipeItem(String itemCode, String description, float qty)
	{
		this.description = description;
		this.itemCode = itemCode;
		this.quantity = qty;
	}
	
	public String toXml()
	{
		StringBuilder sb = new StringBuilder("<RecipeItem>\r\n");
		sb.append("  <Code>" + this.itemCode + "</Code>\r\n");
		sb.append("  <Description>" + this.description + "</Description>\r\n");
		// The float is written in its Java string form, so a quantity of 2 appears as 2.0.
		sb.append("  <Quantity>" + this.quantity + "</Quantity>\r\n");
		sb.append("</RecipeItem>\r\n");
		return sb.toString();
	}

}
