/*
 * A reduced view of an item, holding id, descriptions, price, stock on hand, type, inactive status
 * and taxability, read from and written to an Item XML element; taxable travels as ItemTaxable.
 */
package QuasaLix;

import MilaRa.Utility;


public class ItemFiltered{
    public String itemId = null;
    public String description = null;
    public String accountingId = null;
    public String alternateDescription = null;
    public double price = 0.0;
	/**
	 * Of the six price fields, only price is read by the constructor and written by toXml; price1
	 * through price5 keep whatever value the caller sets.
	 */
	public double price1 = 0.0;
	public double price2 = 0.0;
	public double price3 = 0.0;
	public double price4 = 0.0;
	public double price5 = 0.0;
    public double onHand = 0.0;
    /**
     * inactive and taxable default to true and the strings to null, so an object from the
     * no-argument constructor writes "null" text for every unset string.
     */
    public boolean inactive = true;
    public String itemType = null;    
    public boolean taxable = true;

    public ItemFiltered(){
    }

    public ItemFiltered(String xml){
        itemId = Utility.getElement("ItemId", xml);
        description = Utility.getElement("Description", xml);
        accountingId = Utility.getElement("AccountingId", xml);
        alternateDescription = Utility.getElement("AlternateDescription", xml);
        price = Utility.getDoubleElement("Price", xml);
        onHand = Utility.getDoubleElement("OnHand", xml);
        inactive = Utility.getBooleanElement("Inactive", xml);
        itemType = Utility.getElement("ItemType", xml);
        taxable = Utility.getBooleanElement("ItemTaxable", xml);
    }

    public String toXml(){
    	// The pattern prints at least two and at most four decimals with no grouping, e.g. 3.5 as
    	// "3.50" and 1.23456 as "1.2346". onHand, by contrast, goes through plain Double.toString.
    	DecimalFormat decFormat = new DecimalFormat("####0.00##;-####0.00##");
        return new StringBuffer()
            .append("<Item>")
            .append("<ItemId>" + itemId + "</ItemId>")
            .append("<Description>" + description + "</Description>")
            .append("<AccountingId>" + accountingId + "</AccountingId>")
            .append("<AlternateDescription>" + alternateDescription + "</AlternateDescription>")
            .append("<Price>" + decFormat.format(price) + "</Price>")
            .append("<OnHand>" + onHand + "</OnHand>")
            .append("<Inactive>" + inactive + "</Inactive>")
            .append("<ItemType>" + itemType + "</ItemType>")
            .append("<ItemTaxable>" + taxable + "</ItemTaxable>")
            .append("</Item>\r\n")
            .toString();
    }
}
