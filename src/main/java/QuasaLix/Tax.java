/*
 * Holds whether something is taxable and a list of TaxAuthority entries, and converts them to and
 * from a <Tax> XML fragment with one nested <TaxAuthority> per entry.
 */
package QuasaLix;

import MilaRa.Utility;

import java.util.Vector;

public class Tax {
	public boolean taxable;
	public Vector taxAuthorities;
	
	public Tax() {
        this.taxable = true;
		this.taxAuthorities = null;
	}
	
	public Tax(String sXML) {
		String v = null;
		
		// Taxable counts as true only for the text True in any letter case; any other value gives
		// false.
		this.taxable = (Utility.getElement("Taxable", sXML).compareToIgnoreCase("True") == 0);
		Vector v1 = Utility.getElementList("TaxAuthority", sXML);
		int size = v1.size();
		// taxAuthorities stays null, not empty, when no TaxAuthority elements are found, and toXml
		// then writes only the Taxable flag.
		if (size > 0) this.taxAuthorities = new Vector();
		
		TaxAuthority taxAuthority = null;
		
		for (int i = 0; i < size; i ++) {
			v = (String) v1.get(i);
			taxAuthority = new TaxAuthority(v);
			this.taxAuthorities.add(taxAuthority);
		}
	}

	public String toXml() {		
		// Writes TRUE or FALSE in capitals, which the reader accepts because it ignores case.
		String s = "<Tax>";							s += "<Taxable>" + (this.taxable ? "TRUE" : "FALSE") + "</Taxable>";
		if (this.taxAuthorities != null) {
			for (int i = 0, size = this.taxAuthorities.size(); i < size; i ++) {
				TaxAuthority taxAuthority = (TaxAuthority) this.taxAuthorities.get(i);
				s += taxAuthority.toXml();
			}
		}
		s += "</Tax>";
		return s;
	}
}
