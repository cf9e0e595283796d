package QuasaLix;

import MilaRa.Utility;

/**
 * A value object class to wrap tender totals, for reports
 */
public class ReportTender
{
    public String code = "";
    public String description = "";
    public String type = "";
    public int typeCount = 0;
    public double amount = 0.0;

    public ReportTender()
    {
    }

    public ReportTender( String xml_ )
    {
        code = Utility.getElement( "Code", xml_ );
        description = Utility.getElement( "Description", xml_ );
        type = Utility.getElement( "Type", xml_ );
        // TypeCount is parsed as an int, unlike Amount, which is a double.
        typeCount = Utility.getIntElement( "TypeCount", xml_ );
        amount = Utility.getDoubleElement( "Amount", xml_ );
    }

    /**
     * Converts the field data to a well-formed XML string
     *
     * @return an XML string, including elements, representing the data
     */
    public String toXml()
    {
        StringBuffer sb = new StringBuffer( "<ReportTender>\r\n" );
        sb.append( "  <Code>" + this.code + "</Code>\r\n" );
        sb.append( "  <Description>" + this.description + "</Description>\r\n" );
        sb.append( "  <Type>" + this.type + "</Type>\r\n" );
        // The int count is written as plain digits. Amount goes through Double.toString, so 5
        // appears as 5.0.
        sb.append( "  <TypeCount>" + this.typeCount + "</TypeCount>\r\n" );
        sb.append( "  <Amount>" + this.amount + "</Amount>\r\n" );
        sb.append( "</ReportTender>" );
        return sb.toString();
    }
}
