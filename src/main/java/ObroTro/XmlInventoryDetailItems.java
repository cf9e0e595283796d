/*
 * Holds one detail line of an item id and a quantity and converts it to and from a detailItems XML
 * element; it has setters but no getters.
 */
package ObroTro;

import MilaRa.Utility;

public class XmlInventoryDetailItems {
    
    private String detailItemId;
    private double detailQuantity;
    
    public XmlInventoryDetailItems(String I_detailItemId, double I_detailQuantity)
    {
        this.detailItemId = I_detailItemId;
        this.detailQuantity = I_detailQuantity;
    }
    
    public XmlInventoryDetailItems(String I_xml) 
    {
        this.detailItemId = Utility.getElement("detailItemId", I_xml);
        this.detailQuantity = Utility.getDoubleElement("detailQuantity", I_xml);
    }
    
    /**
     * Leaves detailItemId null, which toXml writes as the text null, and detailQuantity at 0.0.
     */
    public XmlInventoryDetailItems(){}
    
    public String toXml(){        
        String detailItemId_XML   = "<detailItemId>" + this.detailItemId + "</detailItemId>";         
        // The quantity is written through Double.toString, so 2 appears as 2.0.
        String detailQuantity_XML = "<detailQuantity>" + this.detailQuantity + "</detailQuantity>";            
        return "<detailItems>"
                + detailItemId_XML
                + detailQuantity_XML
                + "</detailItems>";
    }
    
    public void setDetailItemId(String I_detailItemId) {
        this.detailItemId = I_detailItemId;
    }
    
    public void setDetailQuantity(double I_detailQuantity) {
        this.detailQuantity = I_detailQuantity;
    }
    
}
