/*
 * A company's name, two address lines, city, state, zip and phone, read from XML elements and
 * written back as XML or as a JSON object with lower-case keys.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class Company
{
    public String name = "";
    public String address1 = "";
    public String address2 = "";
    public String city = "";
    public String state = "";
    public String zip = "";
    public String phone = "";

    public Company()
    {

    }

    public Company(String xml)
    {
        // Element names match the ones toXml writes, so a company read back from toXml output
        // keeps every field.
        this.name = Utility.getElement("Name", xml);
        this.address1 = Utility.getElement("Address1", xml);
        this.address2 = Utility.getElement("Address2", xml);
        this.city = Utility.getElement("City", xml);
        this.state = Utility.getElement("State", xml);
        this.zip = Utility.getElement("Zip", xml);
        this.phone = Utility.getElement("Phone", xml);
    }
    public String toXml()
    {
        StringBuffer sb = new StringBuffer("<Company>");
        sb.append("<Name>" + this.name + "</Name>");
        sb.append("<Address1>" + this.address1 + "</Address1>");
        sb.append("<Address2>" + this.address2 + "</Address2>");
        sb.append("<City>" + this.city + "</City>");
        sb.append("<State>" + this.state + "</State>");
        sb.append("<Zip>" + this.zip + "</Zip>");
        sb.append("<Phone>" + this.phone + "</Phone>");
        sb.append("</Company>");
        return sb.toString();
    }

    /**
     * Keys are the field names, such as address1 and zip, rather than the XML element names.
     */
    public JSONObject toJson()
    {
        JSONObject jsCompany = new JSONObject();

        try
        {
            jsCompany.put("name", this.name);
            jsCompany.put("address1", this.address1);
            jsCompany.put("address2", this.address2);
            jsCompany.put("city", this.city);
            jsCompany.put("state", this.state);
            jsCompany.put("zip", this.zip);
            jsCompany.put("phone", this.phone);
        }
        catch(JSONException jsEx)
        {

        }

        return jsCompany;
    }
}
