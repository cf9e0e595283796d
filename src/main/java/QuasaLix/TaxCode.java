/*
 * Links a tax code and its description to five tax authority id slots held as plain strings. The
 * record can be converted to a <TaxCode> XML fragment, to a comma-separated line and to a JSON
 * object. The slots are positional, and nothing here looks up the ids or checks them against
 * TaxAuthority objects.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class TaxCode {
    public String code;
    public String description;
    public String taxAuth1;
    public String taxAuth2;
    public String taxAuth3;
    public String taxAuth4;
    public String taxAuth5;

    /**
     * Fields are first set to empty strings, and then each one is replaced by the value Utility
     * reads for its tag.
     */
    public TaxCode(String sXML) {
        this.code = "";
        this.description = "";
        this.taxAuth1 = "";
        this.taxAuth2 = "";
        this.taxAuth3 = "";
        this.taxAuth4 = "";
        this.taxAuth5 = "";

        this.code = Utility.getElement("Code", sXML);
        this.description = Utility.getElement("Description", sXML);
        this.taxAuth1 = Utility.getElement("TaxAuth1", sXML);   //Tax Authority Id 1
        this.taxAuth2 = Utility.getElement("TaxAuth2", sXML);   //Tax Authority Id 2
        this.taxAuth3 = Utility.getElement("TaxAuth3", sXML);   //Tax Authority Id 3
        this.taxAuth4 = Utility.getElement("TaxAuth4", sXML);   //Tax Authority Id 4
        this.taxAuth5 = Utility.getElement("TaxAuth5", sXML);   //Tax Authority Id 5
    }

    /**
     * Stores the arguments unchanged, so any of them may be null; toXml and toString then render a
     * null value as the text null.
     */
    public TaxCode(String code, String description, String taxAuth1, String taxAuth2,
                   String taxAuth3, String taxAuth4, String taxAuth5) {
        this.code = code;
        this.description = description;
        this.taxAuth1 = taxAuth1;   //Tax Authority Id 1
        this.taxAuth2 = taxAuth2;   //Tax Authority Id 2
        this.taxAuth3 = taxAuth3;   //Tax Authority Id 3
        this.taxAuth4 = taxAuth4;   //Tax Authority Id 4
        this.taxAuth5 = taxAuth5;   //Tax Authority Id 5
    }

    /**
     * Empty authority slots are still written as empty elements, so the output always contains all
     * five TaxAuth tags in order.
     */
    public String toXml() {
        StringBuffer sb = new StringBuffer("<TaxCode>");

        sb.append("<Code>" + this.code + "</Code>");
        sb.append("<Description>" + this.description + "</Description>");
        sb.append("<TaxAuth1>" + this.taxAuth1 + "</TaxAuth1>");    //Tax Authority Id 1
        sb.append("<TaxAuth2>" + this.taxAuth2 + "</TaxAuth2>");    //Tax Authority Id 2
        sb.append("<TaxAuth3>" + this.taxAuth3 + "</TaxAuth3>");    //Tax Authority Id 3
        sb.append("<TaxAuth4>" + this.taxAuth4 + "</TaxAuth4>");    //Tax Authority Id 4
        sb.append("<TaxAuth5>" + this.taxAuth5 + "</TaxAuth5>");    //Tax Authority Id 5
        sb.append("</TaxCode>");

        return sb.toString();
    }

    /**
     * Fields are joined with bare commas and nothing is quoted. A description such as Food, hot
     * therefore splits into eight comma-separated parts instead of seven.
     */
    public String toString() {
        return this.code + "," + this.description + "," + this.taxAuth1 + "," + this.taxAuth2 + "," +
                this.taxAuth3 + "," + this.taxAuth4 + "," + this.taxAuth5;
    }

    public JSONObject toJson() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("code", this.code);
            // The same code value is written under both code and id, so a consumer that reads id
            // gets the tax code string.
            jObj.put("id", this.code);
            jObj.put("description", this.description);
            jObj.put("taxAuth1", this.taxAuth1);
            jObj.put("taxAuth2", this.taxAuth2);
            jObj.put("taxAuth3", this.taxAuth3);
            jObj.put("taxAuth4", this.taxAuth4);
            jObj.put("taxAuth5", this.taxAuth5);
        } catch (JSONException ignored) { }
        return jObj;
    }
}
