package QuasaLix;

import MilaRa.Utility;

/**
 * A value object class to wrap Room Charge Guests
 *
 */
public class RoomChargeGuest
{
    public String postingId = "";
    public String guestName = "";
    public String roomNumber = "";
    /**
     * Read and written as a boolean element, as true or false text.
     */
    public boolean canCharge = false;
    /**
     * Never read from or written to XML, so a parsed guest always has it false.
     */
    public boolean selected = false;

    public RoomChargeGuest()
    {
    }

    /**
     * Create a RoomChargeGuest wrapper, initializing the field data from
     * the information provided in the supplied XML
     *
     * @param xml_ - the XML data
     */
    public RoomChargeGuest( String xml_ )
    {
        this.postingId = Utility.getElement( "PostingId", xml_ );
        this.guestName = Utility.getElement( "GuestName", xml_ );
        this.roomNumber = Utility.getElement( "RoomNumber", xml_ );
        this.canCharge = Utility.getBooleanElement( "CanCharge", xml_ );
    }

    /**
     * Converts the field data to a well-formed XML string
     *
     * @return an XML string, including elements, representing the data
     */
    public String toXml()
    {
        // Tag names must match the ones the XML constructor reads.
        StringBuffer sb = new StringBuffer( "<RoomChargeGuest>" );
        sb.append( "<PostingId>" + this.postingId + "</PostingId>" );
        sb.append( "<GuestName>" + this.guestName + "</GuestName>" );
        sb.append( "<RoomNumber>" + this.roomNumber + "</RoomNumber>" );
        sb.append( "<CanCharge>" + this.canCharge + "</CanCharge>" );
        sb.append( "</RoomChargeGuest>" );
        return sb.toString();
    }
}
