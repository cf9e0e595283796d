package QuasaLix;

import MilaRa.Utility;

/**
 * A value object class to wrap SMTP Credentials for sending e-mail.
 */
public class SMTPCredentials
{
    public String user = "";
    public String password = "";
    public String host = "";
    /**
     * The port is kept as text, and no numeric check happens in this class.
     */
    public String port = "";

    public SMTPCredentials()
    {
    }

    /**
     * Create a SMTPCredentials wrapper, initializing the field data from
     * the information provided in the supplied XML
     *
     * @param xml_
     */
    public SMTPCredentials( String xml_ )
    {
        user = Utility.getElement( "User", xml_ );
        password = Utility.getElement( "Password", xml_ );
        host = Utility.getElement( "Host", xml_ );
        port = Utility.getElement( "Port", xml_ );
    }

    /**
     * Converts the field data to a well-formed XML string
     *
     * @return an XML string, including elements, representing the data
     */
    public String toXml()
    {
        // Values are inserted unchanged. Tag names must match the ones the XML constructor reads.
        StringBuffer sb = new StringBuffer( "<SMTPCredentials>" );
        sb.append( "<User>" + this.user + "</User>" );
        sb.append( "<Password>" + this.password + "</Password>" );
        sb.append( "<Host>" + this.host + "</Host>" );
        sb.append( "<Port>" + this.port + "</Port>" );
        sb.append( "</SMTPCredentials>" );
        return sb.toString();
    }
}
