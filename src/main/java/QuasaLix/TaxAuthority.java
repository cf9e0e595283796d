/*
 * Represents one tax authority with an id, a name, a rate, a tax amount, a glAccount string and a
 * taxable subtotal. It reads and writes a <TaxAuthority> XML fragment and also writes JSON. Two
 * authorities are equal when their ids match without regard to case and their rates match exactly.
 */
package QuasaLix;

import MilaRa.Utility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TaxAuthority {
	public String id;
	public String name;
	public double rate;
	public double tax;
	public String glAccount;	
	public double taxableSubTotal;
	
	/**
	 * Starts every field from a default, then overwrites all of them except taxableSubTotal from
	 * the XML. That subtotal is not part of the XML format, so it stays 0.
	 */
	public TaxAuthority(String sXML) {
		this.id = "";
		this.name = "";
		this.rate = 0.0;
		this.tax = 0.0;
		this.glAccount = "";
		this.taxableSubTotal = 0.0;
		
		this.id = Utility.getElement("Id", sXML);
		this.name = Utility.getElement("Name", sXML);
		this.tax = Utility.getDoubleElement("TaxAmount", sXML);
		this.rate = Utility.getDoubleElement("Rate", sXML);
		this.glAccount = Utility.getElement("GlAccount", sXML);
	}
	
	/**
	 * glAccount starts empty rather than null, and tax and taxableSubTotal start at 0.
	 */
	public TaxAuthority(String id, String name, double rate) {
		this.glAccount = "";
		this.taxableSubTotal = 0.0;
		this.id = id;
		this.name = name;
		this.rate = rate;
		this.tax = 0.0;
	}	

	/**
	 * Same as the three-argument form, except that the given glAccount is stored as passed.
	 */
	public TaxAuthority(String id, String name, double rate, String gl) {
		this.taxableSubTotal = 0.0;
		this.id = id;
		this.name = name;
		this.rate = rate;
		this.tax = 0.0;		
		this.glAccount = gl;
	}
	
	public String toXml() {
		StringBuffer sb = new StringBuffer();
		// Writes two to four decimals with no grouping: 5 gives "5.00", 0.0825 gives "0.0825" and
		// 1.23456 gives "1.2346". The decimal separator is always a dot, whatever the default
		// locale.
		DecimalFormat dcf4 = new DecimalFormat("####0.00##;-####0.00##", new DecimalFormatSymbols(Locale.ROOT));	
		sb.append("\n<TaxAuthority>");
		// Serialising an authority with no name copies its id into name, so toXml changes the
		// object: after the call, name equals id.
		if (this.name == null || this.name.isEmpty()) {
			this.name = this.id;
		}
		sb.append("<Id>" + this.id + "</Id>");
		sb.append("<Name>" + this.name + "</Name>");
		// Only tax and rate go through dcf4; taxableSubTotal is not written to XML.
		sb.append("<TaxAmount>" + dcf4.format(this.tax) + "</TaxAmount>");
		sb.append("<Rate>"  + dcf4.format(this.rate) + "</Rate>");
		sb.append("<GlAccount>" + this.glAccount + "</GlAccount>");		
		sb.append("</TaxAuthority>");

        return sb.toString();
	}
	
	public String toString() {
		return this.id + ", name=" + this.name + ", rate=" + this.rate + ", tax=" + this.tax;
	}

    /**
	 * Tax authorities are equal when their id (ignoring case) and rate match.
	 */
    public boolean equals(Object obj) {
    	if ((obj == null) || (obj.getClass() != this.getClass()))
            return false;

        // object must be TaxAuthority at this point
        TaxAuthority taxAuth = (TaxAuthority) obj;
        // Rates are compared with ==, so values that differ only in their last binary digit are
        // unequal, while 0.0 and -0.0 compare equal.
        return ((this.id.equalsIgnoreCase(taxAuth.id)) &&
        		(this.rate == taxAuth.rate));
    }

    public int hashCode() {
    	// -0.0 is mapped to 0.0 before hashing because Double.hashCode differs for the two while
    	// equals treats them as the same rate. The id hash ignores case so that it agrees with
    	// equalsIgnoreCase.
    	return 31 * Utility.hashIgnoreCase(this.id) + Double.valueOf(this.rate == 0.0 ? 0.0 : this.rate).hashCode();
    }

	public JSONObject toJson() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("id",this.id);
			jObj.put("name", this.name);
			jObj.put("rate",this.rate);
			jObj.put("tax",this.tax);
			jObj.put("glAccount",this.glAccount);
			jObj.put("taxableSubTotal",this.taxableSubTotal);
		}
		catch (JSONException e){

		}
		return jObj;
	}
}
