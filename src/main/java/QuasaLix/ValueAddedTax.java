/*
 * Holds one VAT code record and converts it to and from JSON and XML. Each constructor first gives
 * every field a zero or empty default and then overwrites the fields it receives. The two parsing
 * constructors read the same eight fields that toJson and toXml write, with lower camel case keys
 * in JSON and capitalised tags in XML. vatTax1 and vatTax2 are written by neither output. Identity
 * rests on code alone, compared without regard to case, in both equals and hashCode.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lagamang ang class na ni ya name.  Usa ni na class
 * alang sa Sa data sa VAT configuration.
 */
public class ValueAddedTax {

    public int id;
    public String code;
    public String description;
    public double rate;
    public double rate2;
    public boolean isPiggyBack;
    /**
     * vatTax1 and vatTax2 are only ever set to zero in this class and are left out of both toJson
     * and toXml, so they do not survive a round trip.
     */
    public double vatTax1;
    public double vatTax2;
    public String rate1Description;
    public String rate2Description;
        
    public ValueAddedTax() {
        id = 0;
        code = "";
        description = "";
        rate = 0;
        rate2 = 0;
        isPiggyBack = false;
        vatTax1 = 0;
        vatTax2 = 0;
        rate1Description = "";
        rate2Description = "";
    }

    /**
     * Reads lower camel case keys such as "id" and "rate2", the same keys toJson writes, so toJson
     * output can be fed back here. vatTax1 and vatTax2 keep their zero defaults.
     */
    public ValueAddedTax(JSONString data) {
        id = 0;
        code = "";
        description = "";
        rate = 0;
        rate2 = 0;
        isPiggyBack = false;
        vatTax1 = 0;
        vatTax2 = 0;
        rate1Description = "";
        rate2Description = "";
        // Each getter is handed data.toString() again, so the JSON text is converted to a string
        // once per field, eight times in all.
        id = Utility.getJSONInt(data.toString(), "id");
        description = Utility.getJSONString(data.toString(),"description");
        code = Utility.getJSONString(data.toString(), "code");
        rate = Utility.getJSONDouble(data.toString(),"rate");
        rate2 = Utility.getJSONDouble(data.toString(),"rate2");
        isPiggyBack = Utility.getJSONBoolean(data.toString(),"isPiggyBack");
        rate1Description = Utility.getJSONString(data.toString(), "rate1Description");
        rate2Description = Utility.getJSONString(data.toString(), "rate2Description");
    
    }
    
    /**
     * Reads capitalised element names such as Id and Rate2, matching the tags toXml writes inside
     * its VatCode wrapper.
     */
    public ValueAddedTax(String xml) {
        id = 0;
        code = "";
        description = "";
        rate = 0;
        rate2 = 0;
        isPiggyBack = false;
        vatTax1 = 0;
        vatTax2 = 0;
        rate1Description = "";
        rate2Description = "";
        id = Utility.getIntElement("Id", xml);
        code = Utility.getElement("Code", xml);
        description = Utility.getElement("Description", xml);
        rate = Utility.getDoubleElement("Rate", xml);
        rate2 = Utility.getDoubleElement("Rate2", xml);
        isPiggyBack = Utility.getBooleanElement("IsPiggyBack", xml);
        rate1Description = Utility.getElement("Rate1Description", xml);
        rate2Description = Utility.getElement("Rate2Description", xml);
    }

    /**
     * @param id        Ang <code>Id</code> object
     * @param code      Ang <code>Code</code> object
     * @param description Ang <code>Description</code> object
     * @param rate      Ang <code>Rate</code> object
     * @param rate2     Ang <code>Rate2</code> object
     * @param isPiggy   Ang <code>IsPiggyBack</code> object
     */
    public ValueAddedTax(int id, String code, String description,
            double rate, double rate2, boolean isPiggy) {
        // Only the two tax amounts and two rate descriptions get defaults here. The other six
        // fields are taken straight from the arguments, with no checks on their values.
        vatTax1 = 0;
        vatTax2 = 0;
        rate1Description = "";
        rate2Description = "";
        this.id = id;
        this.code = code;
        this.description = description;
        this.rate = rate;
        this.rate2 = rate2;
        this.isPiggyBack = isPiggy;
    }

    public JSONObject toJson() {
        JSONObject ValueAddedTax = new JSONObject();
        // A JSONException from any put is swallowed, so the caller gets the fields added before
        // the failure with no sign of an error.
        try {
            ValueAddedTax.put("rate2", rate2);
            ValueAddedTax.put("rate", rate);
            ValueAddedTax.put("code", code);
            ValueAddedTax.put("id", id);
            ValueAddedTax.put("isPiggyBack", isPiggyBack);
            ValueAddedTax.put("description", description);
            ValueAddedTax.put("rate1Description", rate1Description);
            ValueAddedTax.put("rate2Description", rate2Description);
        } catch (JSONException e) {
        }
        return ValueAddedTax;
    }

    
    public String toXml() {
        // Doubles are printed through string concatenation, so a rate of 15 appears as 15.0 inside
        // the Rate tag.
        StringBuffer retVal = new StringBuffer("<VatCode>");
        retVal.append("<Id>" + id + "</Id>");
        retVal.append("<Code>" + code + "</Code>");
        retVal.append("<Description>" + description + "</Description>");
        retVal.append("<Rate>" + rate + "</Rate>");
        retVal.append("<Rate2>" + rate2 + "</Rate2>");
        retVal.append("<IsPiggyBack>" + isPiggyBack + "</IsPiggyBack>");
        retVal.append("<Rate1Description>" + rate1Description + "</Rate1Description>");
        retVal.append("<Rate2Description>" + rate2Description + "</Rate2Description>");
        retVal.append("</VatCode>");
        return retVal.toString();
    }

    
    @Override
    public String toString() {
        return code + ", " + description + ", " + rate + ", "
                + rate2 + ", " + isPiggyBack;
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing getClass exactly means a subclass instance never equals a ValueAddedTax, even
        // when the codes match.
        if (obj == null || obj.getClass() != ValueAddedTax.class) {
            return false;
        }
        // Only code is compared. Records with codes "v1" and "V1" are equal even if their rates
        // differ.
        if (code.equalsIgnoreCase(((ValueAddedTax) obj).code)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // This must stay case-insensitive so that equal objects, such as codes "A" and "a", give
        // the same hash.
        return Utility.hashIgnoreCase(code);
    }
}
