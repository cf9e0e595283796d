/*
 * Holds one payment term: its id, discount days and percent, terms text, days until due and due
 * day of month. It also holds noSync and lastChanged, which only the XML form carries. The XML
 * constructor and toXml share the same tags, and the JSON constructor and toJson cover only the
 * first six fields. Text is neither escaped nor decoded in either format.
 */
package QuasaLix;

import MilaRa.Utility;


import java.sql.Timestamp;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerTerm {
    public int id = 0;
    public int discountDays = 0;
    public double discountPercent = 0;
    public String terms = "";
    public int daysUntilDue = 0;
    public int dueDayOfMonth = 0;
    public boolean noSync = false;
    /**
     * Null unless XML supplied a positive LastChanged value; while it is null, toXml omits that
     * element.
     */
    public Timestamp lastChanged;

    public CustomerTerm(JSONString json) {
        id = Utility.getJSONInt(json.toString(), "id");
        discountDays = Utility.getJSONInt(json.toString(), "discountDays");
        discountPercent = Utility.getJSONDouble(json.toString(), "discountPercent");
        terms = Utility.getJSONString(json.toString(), "terms");
        daysUntilDue = Utility.getJSONInt(json.toString(), "daysUntilDue");
        dueDayOfMonth = Utility.getJSONInt(json.toString(), "dueDayOfMonth");
    }

    public CustomerTerm(String xml) {
        id = Utility.getIntElement("Id", xml);
        discountDays = Utility.getIntElement("DiscountDays", xml);
        discountPercent = Utility.getDoubleElement("DiscountPercent", xml);
        terms = Utility.getElement("Terms", xml);
        daysUntilDue = Utility.getIntElement("DaysUntilDue", xml);
        dueDayOfMonth = Utility.getIntElement("DueDayOfMonth", xml);
        noSync = Utility.getBooleanElement("NoSync", xml);
        // A value of 0 or below leaves lastChanged null. For example, a term read with LastChanged
        // 0 writes no LastChanged element when serialized again.
        long lastChangedTime = Utility.getLongElement("LastChanged", xml);
        if (lastChangedTime > 0) {
            lastChanged = new java.sql.Timestamp(lastChangedTime);
        }
    }

    /**
     * dueDayOfMonth stays 0, noSync false and lastChanged null.
     */
    public CustomerTerm(int id, int discountDays, double discountPercent, String terms, int daysUntilDue) {
        this.id = id;
        this.discountDays = discountDays;
        this.discountPercent = discountPercent;
        this.terms = terms;
        this.daysUntilDue = daysUntilDue;
    }

    public String toXml() {
        StringBuffer xml = new StringBuffer("<CustomerTerm>");
        xml.append("<Id>" + id + "</Id>");
        xml.append("<DiscountDays>" + discountDays + "</DiscountDays>");
        xml.append("<DiscountPercent>" + discountPercent + "</DiscountPercent>");
        xml.append("<Terms>" + terms + "</Terms>");
        xml.append("<DaysUntilDue>" + daysUntilDue + "</DaysUntilDue>");
        xml.append("<DueDayOfMonth>" + dueDayOfMonth + "</DueDayOfMonth>");
        // Unlike the other elements, NoSync is preceded by spaces and followed by a newline, and
        // LastChanged by a carriage return and newline, so the output spans several lines.
        xml.append("    <NoSync>" + noSync + "</NoSync>\n");
        if (lastChanged != null) {
            // getTime gives milliseconds since the epoch, the same long the XML constructor turns
            // back into a Timestamp.
            xml.append("<LastChanged>" + lastChanged.getTime() + "</LastChanged>\r\n");
        }
        xml.append("</CustomerTerm>");

        return xml.toString();
    }

    public JSONObject toJson(){
        JSONObject o = new JSONObject();

        try {
            o.put("id", id);
            o.put("discountDays", discountDays);
            o.put("discountPercent", discountPercent);
            o.put("terms", terms);
            o.put("daysUntilDue", daysUntilDue);
            o.put("dueDayOfMonth", dueDayOfMonth);
        } catch (JSONException e) {
        }

        return o;
    }
}
