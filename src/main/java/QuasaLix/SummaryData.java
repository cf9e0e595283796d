/*
 * Carries one summary line (code, type, name, description, quantity and total) and moves it
 * between a <Summary> XML fragment, the object's fields and a JSON object. The XML constructor and
 * toXml share capitalised tag names, while toJson uses lowercase keys.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class SummaryData {
    public String code = "";            //Summary code
    public String type = "";            //Summary type
    public String name = "";            //Summary name
    public String description = "";     //Summary description
    public double quantity = 0;         //Summary quantity
    public double total = 0;            //Summary total

    /**
     * Keeps the field initialisers: empty strings and zero amounts.
     */
    public SummaryData() { }

    /**
     * Each field is replaced by whatever the Utility reader returns for its tag, overwriting the
     * initialisers above.
     */
    public SummaryData(String sXML) {
        this.code = Utility.getElement("Code", sXML);
        this.type = Utility.getElement("Type", sXML);
        this.name = Utility.getElement("Name", sXML);
        this.description = Utility.getElement("Description", sXML);
        this.quantity = Utility.getDoubleElement("Quantity", sXML);
        this.total = Utility.getDoubleElement("Total", sXML);
    }

    public String toXml() {
        StringBuffer sb = new StringBuffer("<Summary>");
        String temp;
        temp = "<Code>" + this.code + "</Code>"; sb.append(temp);
        temp = "<Type>" + this.type + "</Type>"; sb.append(temp);
        temp = "<Name>" + this.name + "</Name>"; sb.append(temp);
        temp = "<Description>" + this.description + "</Description>"; sb.append(temp);
        // Doubles use Java's default text form, so a quantity of 2 is written as 2.0, and values
        // of ten million or more use exponent form, such as 1.0E7.
        temp = "<Quantity>" + this.quantity + "</Quantity>"; sb.append(temp);
        temp = "<Total>" + this.total + "</Total>"; sb.append(temp);
        sb.append("</Summary>");
        return sb.toString();
    }

    public JSONObject toJson() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("code", this.code);
            jObj.put("type", this.type);
            jObj.put("name", this.name);
            jObj.put("description", this.description);
            jObj.put("quantity", this.quantity);
            jObj.put("total", this.total);
        } catch (JSONException ignored) { }
        return jObj;
    }
}
