/*
 * Holds one tax line for a till and sequence, and converts it between tagged text and Java fields.
 * The string constructor reads the same Till, Sequence, Authority, Amount and AuthorityDescription
 * tags that toXml writes.
 */
package QuasaLix;

import MilaRa.Utility;

public class Taxes 
{
	public String			till					= "";
	public int				sequence				= 0;
	public String			authority				= "";
	public double			amount					= 0;
	public String			glAccountNumber			= "";
	public String			authorityDescription	= "";

	
	public 	Taxes()
	{
		
	}

	/**
	 * Each field comes from the element with the same tag name that toXml writes.
	 */
	public 	Taxes(String taxString)
	{
		till					= Utility.getElement("Till", taxString);
		sequence				= Utility.getIntElement("Sequence", taxString);
		authority				= Utility.getElement("Authority", taxString);
		amount					= Utility.getDoubleElement("Amount", taxString);
		authorityDescription	= Utility.getElement("AuthorityDescription", taxString);
	}
	

	public String toXml()
	{
		String		output = "";
		
		// The amount is appended with Java's default double text, so 12.5 is written as 12.5
		// rather than 12.50.
		output =	new StringBuffer("<Taxes>").append("<Till>" + this.till + "</Till>" )
											
												.append("<Sequence>" + this.sequence + "</Sequence>" )
											
												.append("<Authority>" + this.authority + "</Authority>" )
											
												.append("<Amount>" + this.amount + "</Amount>" )
											
												.append("<AuthorityDescription>" + this.authorityDescription + "</AuthorityDescription>" )
											
												.append("</Taxes>").toString();
												
		return output;
	}

}
