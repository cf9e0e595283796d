/*
 * Builds a tax code record from an XML fragment and writes part of it back out as XML. The XML
 * constructor reads Id, Name and Description through Utility, then turns each TaxRateDetail found
 * inside SalesTaxRateList into a QboTaxRateDetail kept in taxRateDetail, while toXml emits only
 * the three text fields and leaves the detail list out.
 */
package ObroTro;

import MilaRa.Utility;

import java.util.Vector;

public class QboTaxCode
{
    public String id;
    public String name;
    public String description;
    /**
     * Holds QboTaxRateDetail objects; it stays null after the no-argument constructor, or when
     * reading fails before the list is created.
     */
    public Vector taxRateDetail;

    
    public QboTaxCode() { }
    
    public QboTaxCode(String xml)
    {
        try
        {            
            this.id = Utility.getElement("Id", xml);
            this.name = Utility.getElement("Name", xml);
            this.description = Utility.getElement("Description", xml);
            
            taxRateDetail = new Vector();
                            
            String items = Utility.getElement("SalesTaxRateList", xml);
            Vector list = Utility.getElementList("TaxRateDetail", items);         
            if (list != null && !list.isEmpty())
            {            
                int count = list.size();
                for (int i=0; i<count; i++)
                {
                    String itemXml = (String)list.get(i);
                    QboTaxRateDetail taxRate = new QboTaxRateDetail(itemXml);                
                    taxRateDetail.add(taxRate);
                }
            }
            
        }
        catch (Exception e)
        {
            // Any failure is printed and swallowed, so the object keeps whichever fields were
            // already set.
            System.out.println(e.getLocalizedMessage());
        }
    }
    
    public String toXml()
    {
        StringBuilder sb = new StringBuilder();
        
        String idTag = "<Id>" + this.id + "</Id>";
        String nameTag = "<Name>" + this.name + "</Name>";
        String descTag = "<Description>" + this.description + "</Description>";
        
        sb.append("<qboTaxCode>").append(idTag).append(nameTag).append(descTag).append("</qboTaxCode>");
        
        return sb.toString();
    }
}
