package QuasaLix;

import MilaRa.Utility;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

/**
 * A value object class to wrap POS resets
 */
public class Reset
{
    /** The till of the POS Reset */
    public String till = "";

    /** The Reset sequence number */
    public int sequence = 0;

    /** The Reset start */
    public Timestamp start = null;

    /** The Reset end */
    public Timestamp end = null;
    
    public double cash = 0.0;

    public double startCash = 0.0;

    public boolean sentToAccounting = false;
    
    /**
     * Has no initializer, unlike till, so it is null until set and toXml then writes the text
     * null.
     */
    public String station;

    /**
     * Create an empty Reset wrapper
     */
    public Reset()
    {
        super();
    }

    /**
     * Create a Reset wrapper, initializing the field data from
     * the information provided in the supplied XML
     * @param xml_ - the XML data
     */
    public Reset( String xml_ )
    {
        this.till = Utility.getElement( "Till", xml_ );
        this.sequence = Utility.getIntElement( "Sequence", xml_ );

        // toXml writes a null Timestamp as the text null, and that text maps back to null here.
        // Any other value must be in yyyy-mm-dd hh:mm:ss[.fffffffff] form, or Timestamp.valueOf
        // throws IllegalArgumentException.
        String t = Utility.getElement( "Start", xml_ );
        if (!t.equals("null"))
            this.start = Timestamp.valueOf( t );
        else
        	this.start = null;
        
        t = Utility.getElement( "End", xml_ );
        if (!t.equals("null"))
            this.end = Timestamp.valueOf( t );
        else
        	this.end = null;
        
        this.cash = Utility.getDoubleElement( "Cash", xml_ ); 
        this.startCash = Utility.getDoubleElement( "StartCash", xml_ );
        this.station = Utility.getElement( "Station", xml_ );
        this.sentToAccounting = Utility.getBooleanElement( "SentToAccounting", xml_ ); 
    }

    /**
     * Converts the field data to a well-formed XML string
     * @return an XML string, including elements, representing the data
     */
    public String toXml()
    {
        StringBuffer sb = new StringBuffer( "<Reset>" );
        sb.append( "<Till>" + this.till + "</Till>" );
        sb.append( "<Sequence>" + this.sequence + "</Sequence>" );
        // Concatenation uses Timestamp.toString, whose form Timestamp.valueOf parses back in the
        // XML constructor.
        sb.append( "<Start>" + this.start + "</Start>" );
        sb.append( "<End>" + this.end + "</End>" );
        sb.append( "<Cash>" + this.cash + "</Cash>" );
        sb.append( "<StartCash>" + this.startCash + "</StartCash>" );
        sb.append( "<Station>" + this.station + "</Station>" );
        sb.append( "<SentToAccounting>" + this.sentToAccounting + "</SentToAccounting>" );
        sb.append( "</Reset>" );
        return sb.toString();
    }

    public String toString()
    {
    	// Month names come from the default locale. The end time appears only when set, prefixed
    	// by " to ".
    	SimpleDateFormat sdfDate = new SimpleDateFormat("MMMM dd, yyyy HH:mm");
		String st = "";
		String et = "";
		
		if (null != this.start)
			st = sdfDate.format(this.start);
    	
    	if (null != this.end)
    			et = " to " + sdfDate.format(this.end);
        return this.till + " " + this.sequence+ " " + st + et;
    }
    
    public org.json.JSONObject toJson()
    {
    	org.json.JSONObject jobj = new org.json.JSONObject();
    	SimpleDateFormat sdfDate = new SimpleDateFormat("MMMM dd, yyyy HH:mm");
		Date now = new Date();
    	// This substitute uses the MMMM dd, yyyy HH:mm pattern, while present times use
    	// Timestamp.toString, so consumers can receive either format.
    	String nowTime = sdfDate.format(now);
    	try
    	{
    		// The JSON id is the sequence number. Cash, startCash and station are not written.
    		jobj.put("id", this.sequence);
    		jobj.put("till", this.till);
    		
    		// missing times are reported as the current time
    		if (null != this.start)
        		jobj.put("start", this.start.toString());
			else
				jobj.put("start", nowTime);
    		
    		if (null != this.end)
        		jobj.put("end", this.end.toString());
			else
				jobj.put("end", nowTime);
    		
    		jobj.put("sentToAccounting", this.sentToAccounting);
    	}
        catch(JSONException e)
        {

        }
         return jobj;
    }
}
