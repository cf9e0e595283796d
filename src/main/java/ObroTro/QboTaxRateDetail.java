/*
 * Holds a single tax rate reference read from the TaxRateRef element and writes it as an Id inside
 * a qboTaxRate element, the same wrapper that QboTaxRate.toXml uses.
 */
package ObroTro;

import MilaRa.Utility;

public class QboTaxRateDetail
{
    public String id;
    
    public QboTaxRateDetail() { }
    
    public QboTaxRateDetail(String xml)
    {
        this.id = Utility.getElement("TaxRateRef", xml);
    }
    
    public String toXml()
    {
        StringBuilder sb = new StringBuilder();
        
        String idTag = "<Id>" + this.id + "</Id>";
        
        sb.append("<qboTaxRate>").append(idTag).append("</qboTaxRate>");
        
        return sb.toString();
    }
}
