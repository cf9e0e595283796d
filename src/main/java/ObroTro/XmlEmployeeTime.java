/*
 * Holds one time record for an employee and converts it to and from an employeeTime XML fragment.
 * The record has an id, a single numeric pay level, a class, clock-in and clock-out times and a
 * total. The string constructor parses the two times with this object's dateFormat and keeps null
 * for any time it cannot parse. toXml formats the times back with the same pattern.
 * XmlEmployeeTimes builds and writes lists of these records.
 */
package ObroTro;

import MilaRa.Utility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

//*****************************************************************************
//*
//*	Class: XmlEmployeeTime
//*
//*****************************************************************************
public class XmlEmployeeTime 
{
	private String              employeeId    = "";
	/**
	 * One level number, unlike the twenty flags on XmlEmployee; nothing checks its range.
	 */
	private int                 payLevel      = 0;
	private String              employeeClass = "";
	private GregorianCalendar   clockIn       = null;
    private GregorianCalendar	clockOut      = null;
	/**
	 * Stored and written as a plain long; no method here derives it from clockIn and clockOut, so
	 * whoever sets the times must keep it in step.
	 */
	private long                total         = 0L;
    
    /**
     * Each object has its own formatter. The pattern ends in seconds and an ISO 8601 offset such
     * as +02:00, or Z for a zero offset; parse expects that same shape, so text without an offset
     * or with fractional seconds fails to parse and the time becomes null.
     */
    public final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    
    //*********************************************************************
	//*
    //*	Empty Constructor
	//*
    //*********************************************************************
    public XmlEmployeeTime()
    {
        
    }
    
    //*********************************************************************
	//*
    //*	Constructor
	//*
    //*********************************************************************
	public XmlEmployeeTime( String I_xml )
	{
		// employeeId and employeeClass go through insertSpecial on read; toXml decodes and escapes
		// them again, as it does the plain text the setters give.
		employeeId    = Utility.insertSpecial(  Utility.getElement( "employeeId",    I_xml ));
		payLevel      =                              Utility.getIntElement( "payLevel",      I_xml );
		employeeClass = Utility.insertSpecial(  Utility.getElement( "employeeClass", I_xml ));
		// setTime puts the parsed instant into a fresh calendar that keeps the JVM default time
		// zone.
		GregorianCalendar date = new GregorianCalendar();
        try
        {
            date.setTime(dateFormat.parse(Utility.getElement("clockIn", I_xml)));
            this.clockIn = date;
        }
        catch (ParseException ex)
        {
            this.clockIn = null;
        }
        // clockOut needs its own calendar so it does not overwrite clockIn
        date = new GregorianCalendar();
        try
        {
            date.setTime(dateFormat.parse(Utility.getElement("clockOut", I_xml)));
            this.clockOut = date;
        }
        catch (ParseException ex)
        {
            this.clockOut = null;
        }
        total         =                          Utility.getLongElement( "total",         I_xml );
	}
	
    //*********************************************************************
	//*
    //*	Constructor
	//*
    //*********************************************************************
	public XmlEmployeeTime( String  I_employeeId,
                            int     I_payLevel,
                            String  I_employeeClass,
                            GregorianCalendar   I_clockIn,
                            GregorianCalendar   I_clockOut,
                            long    I_total )
	{
        // The two calendars are stored by reference, so later changes the caller makes to those
        // objects show up in this record and in toXml; null times are accepted.
        this.employeeId     = I_employeeId;
        this.payLevel       = I_payLevel;
        this.employeeClass  = I_employeeClass;
        this.clockIn        = I_clockIn;
        this.clockOut       = I_clockOut;
        this.total          = I_total;     
	}

    //*********************************************************************
	//*
    //*	toXml
	//*
    //*********************************************************************
    public String toXml()
    {
        String employeeId_XML   = "<employeeId>" + Utility.encodeString(Utility.translateSpecial(this.employeeId)) + "</employeeId>";
        // payLevel and total are written as decimal numbers; 3 and 480 give <payLevel>3</payLevel>
        // and <total>480</total>.
        String payLevel_XML     = "<payLevel>" + this.payLevel + "</payLevel>";
        String employeeClass_XML     = "<employeeClass>" + Utility.encodeString(Utility.translateSpecial(this.employeeClass)) + "</employeeClass>";
        // A null clockIn or clockOut, which a failed parse in the XML constructor leaves behind,
        // is written as an empty element and reads back as null.
        String clockIn_XML      = "<clockIn>" + (this.clockIn == null ? "" : dateFormat.format(this.clockIn.getTime())) + "</clockIn>";
        String clockOut_XML     = "<clockOut>" + (this.clockOut == null ? "" : dateFormat.format(this.clockOut.getTime())) + "</clockOut>";
        String total_XML        = "<total>" + this.total + "</total>";
        return "<employeeTime>"
                + employeeId_XML
                + payLevel_XML
                + employeeClass_XML
                + clockIn_XML
                + clockOut_XML
                + total_XML
                + "</employeeTime>";
    }
    
    //*********************************************************************
	//*
    //* Setters
	//*
    //*********************************************************************
    public void setEmployeeId( String I_employeeId )
    {
        this.employeeId = I_employeeId;
    }
    
    public void setPayLevel( int I_payLevel )
    {
        this.payLevel = I_payLevel;
    }
    
    public void setEmployeeClass( String I_employeeClass )
    {
        this.employeeClass = I_employeeClass;
    }
    
    /**
     * Like the six-argument constructor, the calendar setters keep the caller's object, not a
     * copy.
     */
    public void setClockIn( GregorianCalendar I_clockIn )
    {
        this.clockIn = I_clockIn;
    }
    
    public void setClockOut( GregorianCalendar I_clockOut )
    {
        this.clockOut = I_clockOut;
    }
    
    public void setTotal( long I_total )
    {
        this.total = I_total;
    }
    
    //*********************************************************************
	//*
    //* Getters
	//*
    //*********************************************************************
    public String getEmployeeId()
    {
        return this.employeeId;
    }
    
    public int getPayLevel()
    {
        return this.payLevel;
    }
    
    public String getEmployeeClass()
    {
        return this.employeeClass;
    }
    
    /**
     * Returns the stored calendar itself, so a caller that changes it changes this record too.
     */
    public GregorianCalendar getClockIn()
    {
        return this.clockIn;
    }
    
    public GregorianCalendar getClockOut()
    {
        return this.clockOut;
    }
    
    public long getTotal()
    {
        return this.total;
    }
}
