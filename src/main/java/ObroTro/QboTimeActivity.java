/*
 * Holds an employee's time entry and renders it as a TimeActivity XML element with a fixed
 * namespace and domain, followed by the date, employee reference, hours and minutes.
 */
package ObroTro;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QboTimeActivity
{
    public Date transactionDate;
    public String employeeRef;
    public int hours;
    public int minutes;

    public QboTimeActivity()
    {
    }
    
    /**
     * Reads nothing from the XML, so every field keeps its default value.
     */
    public QboTimeActivity(String xml)
    {
        
    }
    
    public String toXml()
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append("<TimeActivity xmlns=\"http://schema.intuit.com/finance/v3\" domain=\"QBO\">");
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        
        // A missing date is set to the current time and stored on the object, so later calls reuse
        // that date; it is formatted as yyyy-MM-dd in the default time zone.
        if (this.transactionDate == null)
            this.transactionDate = new Date();
        
        String dateTag = "<TxnDate>" + sdf.format(this.transactionDate) + "</TxnDate>";
        sb.append(dateTag);
        
        sb.append("<NameOf>Employee</NameOf>");
        
        String refTag = "<EmployeeRef>" + this.employeeRef + "</EmployeeRef>";
        sb.append(refTag);
        
        // Both values are written as given with no carry, so 1 hour and 90 minutes stay 1 and 90.
        String hrsTag = "<Hours>" + this.hours + "</Hours>";
        String minTag = "<Minutes>" + this.minutes + "</Minutes>";
        sb.append(hrsTag).append(minTag);
        
        sb.append("</TimeActivity>");
        
        return sb.toString();
    }
}
