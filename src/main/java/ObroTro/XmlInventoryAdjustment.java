/*
 * Holds one inventory adjustment line, with an item id, quantity, cost and serial numbers, through
 * public fields as well as setters and getters. It converts the line to and from the
 * adjustmentList XML element that XmlInventoryAdjustments reads and writes.
 */
package ObroTro;

import MilaRa.Utility;

public class XmlInventoryAdjustment
{

    public String itemId;
    public double quantity;
    public double cost;
    /**
     * Kept as one string; nothing in this class splits it into separate values.
     */
    public String serialNumbers;
    
    public XmlInventoryAdjustment(String I_itemId, double I_quantity, double I_cost, String I_serialNumbers)
    {
        this.itemId = I_itemId;
        this.quantity = I_quantity;
        this.cost = I_cost;
        this.serialNumbers = I_serialNumbers;
    }
    
    public XmlInventoryAdjustment(String I_xml)
    {
                this.itemId           = Utility.getElement("itemId", I_xml);
        this.quantity         = Utility.getDoubleElement("quantity", I_xml);
        this.cost = Utility.getDoubleElement("cost", I_xml);
        this.serialNumbers         = Utility.getElement("serialNumbers", I_xml);
    }
    
    /**
     * Writes itemId, quantity and cost as indented lines ending in CRLF. The doubles go through
     * Double.toString, so 5 becomes 5.0 and 12500000 becomes 1.25E7.
     */
    public String toXml()
    {
        String itemId_XML           = "            <itemId>" + this.itemId + "</itemId>\r\n";
        String quantity_XML           = "            <quantity>" + this.quantity + "</quantity>\r\n";
        String cost_XML           = "            <cost>" + this.cost + "</cost>\r\n";
        return "        <adjustmentList>\r\n"
                + itemId_XML
                + quantity_XML
                + cost_XML
                + "        </adjustmentList>\r\n";
    }
    /**
     * Leaves itemId and serialNumbers null and both numbers at 0.0.
     */
    public XmlInventoryAdjustment()
    {
        
    }
    
    //Setters
    public void setItemId(String l_itemId) {
        itemId = l_itemId;
    }
    
    public void setQuantity(double l_quantity) {
        quantity = l_quantity;
    }
    
    public void setCost(double l_cost) {
        cost = l_cost;
    }
        
    public void setSerialNumbers(String l_serialNumbers) {
        serialNumbers = l_serialNumbers;
    }
        
        
    //Getters
    public String getItemId()
    {
        return itemId;
    }

    public double getQuantity()
    {
        return quantity;
    }
    
    public double getCost() {
        return cost;
    }
        
    public String getSerialNumbers() {
        return serialNumbers;
    }
}
