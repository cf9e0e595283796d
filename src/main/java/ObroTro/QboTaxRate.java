/*
 * Reads a tax rate from XML and picks the rate value that applies at the moment of parsing. Each
 * EffectiveTaxRate entry has its effective and end dates parsed, and only entries with no end date
 * and a start that is not in the future may set rateValue. A later qualifying entry overwrites an
 * earlier one. toXml writes Id, Name and the chosen rate.
 */
package ObroTro;

import MilaRa.Utility;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class QboTaxRate
{
    public String id;
    public String name;
    public BigDecimal rateValue;
        
    public QboTaxRate() { }
    
    public QboTaxRate(String xml)
    {
        this.id = Utility.getElement("Id", xml);
        this.name = Utility.getElement("Name", xml);
        // Stays zero when no entry qualifies or every qualifying RateValue is 0, and toXml then
        // writes 0.
        this.rateValue = BigDecimal.ZERO;
        
        Vector list = Utility.getElementList("EffectiveTaxRate", xml);
        if (list != null && list.size() > 0)
        {
            // The X pattern takes the zone as Z or as an offset such as -07:00; text that does not
            // match throws, and the catch blocks below print the message and leave that date null.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
            int count = list.size();
            for (int i=0; i<count; i++)
            {
                String itemXml = (String)list.get(i);
                Date now = new Date();
                String str = Utility.getElement("EffectiveDate", itemXml);
                Date effDate = null, endDate = null;
                if (str != null && !str.isEmpty())
                {
                    try
                    {
                        effDate = sdf.parse(str);
                    }
                    catch (Exception ex)    
                    { 
                        System.out.println(ex.getMessage());
                    }
                }
                
                str = Utility.getElement("EndDate", itemXml);
                if (str != null && !str.isEmpty())
                {
                    try
                    {
                        endDate = sdf.parse(str);
                    }
                    catch (Exception ex)    
                    { 
                        System.out.println(ex.getMessage());
                    }
                }
                
                // only a rate that has no end date and is already in effect counts
                if (endDate == null && !(effDate != null && effDate.after(now)))
                {
                    double amount = Utility.getDoubleElement("RateValue", itemXml);
                    // Zero never replaces the value, and later qualifying entries win: for entries
                    // (no end, past start, 6.0), (no end, past start, 7.5) and (no end, future
                    // start, 8.0), the result is 7.5.
                    if (amount != 0)
                        this.rateValue = BigDecimal.valueOf(amount);
                }
                                                               
            }
        }
    }
    
    public String toXml()
    {
        StringBuilder sb = new StringBuilder();
        
        String idTag = "<Id>" + this.id + "</Id>";
        String nameTag = "<Name>" + this.name + "</Name>";
        String valueTag = "<RateValue>" + this.rateValue + "</RateValue>";
        
        sb.append("<qboTaxRate>").append(idTag).append(nameTag).append(valueTag).append("</qboTaxRate>");
        
        return sb.toString();
    }
}
