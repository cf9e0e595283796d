/*
 * Holds a batch of inventory adjustments with a glClass, a reason and a date, and converts it to
 * and from an InventoryAdjustments XML document. The string constructor reads the scalar fields
 * and parses the date with this object's dateFormat. It also turns each adjustmentList element
 * inside adjustments into an XmlInventoryAdjustment. toXml writes the list back through each
 * adjustment's toXml, followed by the scalar fields.
 */
package ObroTro;

import MilaRa.Utility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Vector;

public class XmlInventoryAdjustments {
    
    /**
     * The pattern is the same as XmlEmployeeTime's: seconds plus an ISO 8601 offset such as -05:00
     * or Z; input in any other shape leaves date null.
     */
    public final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    
    public String glClass;
    public String reason;    
    public GregorianCalendar date;
    /**
     * Typed here, but setAdjustments takes a raw ArrayList, so a list holding other types compiles
     * and then makes toXml's loop throw ClassCastException.
     */
    public ArrayList<XmlInventoryAdjustment> adjustments;
    
    public XmlInventoryAdjustments()
    {
        
    }
    
    public XmlInventoryAdjustments(String I_xml)
    {
        this.glClass = Utility.getElement("glClass", I_xml);
        this.reason = Utility.getElement("reason", I_xml);
        
        GregorianCalendar l_date = new GregorianCalendar();
        try
        {
            // An unparsable date leaves date null, and toXml then writes an empty date.
            l_date.setTime(dateFormat.parse(Utility.getElement("date", I_xml)));
            this.date = l_date;
        }
        catch (ParseException ex)
        {
            this.date = null;
        }
        
        // Looks for the same element name, adjustmentList, that XmlInventoryAdjustment.toXml
        // writes for each line.
        Vector l_adjustments = Utility.getElementList("adjustmentList",Utility.getElement("adjustments",I_xml));
        ArrayList<XmlInventoryAdjustment> l_items = new ArrayList<XmlInventoryAdjustment>();
        //get record count
        int i_recordCount = ((l_adjustments != null) && (!l_adjustments.isEmpty())) ? l_adjustments.size() : 0 ;
        
        // With no adjustmentList elements the count is zero, and adjustments becomes an empty
        // list, not null.
        for(int i=0; i < i_recordCount; i++)
        {
            String l_xml = (String) l_adjustments.get(i);
            l_items.add(new XmlInventoryAdjustment(l_xml));
        }
        
        this.adjustments = l_items;
    }
    
    /**
     * A null date, which a failed parse leaves behind, is written as an empty element.
     * Element order is adjustments, glClass, reason, date. A null glClass or reason is written as
     * the text null.
     */
    public String toXml()
    {
        StringBuilder l_builder = new StringBuilder();
        
        // No line break follows the opening tag, while every inner line ends in CRLF.
        l_builder.append("<InventoryAdjustments>");
        
        //<adjustments> double
        l_builder.append("    <adjustments>\r\n");
        // A null list, as after the no-argument constructor, still writes an empty adjustments
        // wrapper.
        if(this.adjustments != null)
            for(XmlInventoryAdjustment adjust : this.adjustments)
                l_builder.append(adjust.toXml());
        l_builder.append("    </adjustments>\r\n");
        
        //<glClass> single
        l_builder.append("    <glClass>" + this.glClass + "</glClass>\r\n");
        
        //<reason> single
        l_builder.append("    <reason>" + this.reason + "</reason>\r\n");
        
        //<date>
        l_builder.append("    <date>" + (this.date == null ? "" : dateFormat.format(this.date.getTime())) + "</date>\r\n");
        
        l_builder.append("</InventoryAdjustments>");
        return l_builder.toString();
    }
    
    //Setters
    public void setAdjustments(ArrayList I_adjustments){
        this.adjustments = I_adjustments;
    }
    
    public void setGlClass(String I_glClass) {
        this.glClass = I_glClass;
    }
    
    public void setReason(String I_reason) {
        this.reason = I_reason;
    }
    
    public void setDate(GregorianCalendar I_date){
        this.date = I_date;
    }
        
    //Getters
    public ArrayList<XmlInventoryAdjustment> getAdjustments(){
        return this.adjustments;
    }
    
    public String getGlClass() {
        return glClass;
    }
    
    public String getReason() {
        return reason;
    }
    
    public GregorianCalendar getDate(){
        return this.date;
    }
}
