/*
 * Records a quantity of one item sold together with its invoice time, convertible to and from XML.
 */
package QuasaLix;

import MilaRa.Utility;

import java.sql.Timestamp;

/** Class to encapsulate one item sold
 */
public class ItemSold{
    public String itemId = "";
    public int quantity = 0;
    public Timestamp dateInvoiced = null;

    public ItemSold(String xml){
        this.itemId = Utility.getElement("ItemId", xml);
        this.quantity = Utility.getIntElement("Quantity", xml);       
        String dt = Utility.getElement("DateInvoiced", xml);
        // Only the literal "null", which toXml writes for a missing date, maps back to null. Any
        // other text goes to Timestamp.valueOf and must be in yyyy-mm-dd hh:mm:ss form.
        if (dt.equals("null"))
        	this.dateInvoiced = null;
        else
        	this.dateInvoiced = Timestamp.valueOf(dt);        	
    }

   public ItemSold(String itemId, int qty, Timestamp dateInvoiced){
      this.itemId = itemId;
      this.quantity = qty;
      this.dateInvoiced = dateInvoiced;
   }

    public String toXml(){
        return new StringBuffer().append("<ItemSold>")
            .append("<ItemId>" + itemId + "</ItemId>")
            .append("<Quantity>" + quantity + "</Quantity>")
            .append("<DateInvoiced>" + dateInvoiced + "</DateInvoiced>")
            .append("</ItemSold>").toString();
    }
    
    // Two entries are equal when they refer to the same item id.
    @Override
    public boolean equals(Object obj){
    	// Quantity and date are ignored, so Vector lookups such as contains or indexOf match an
    	// entry of any quantity for the same item.
    	ItemSold tmp = (ItemSold)obj;
    	if (this.itemId.equals(tmp.itemId)) return true;
    	return false;
    }
}
