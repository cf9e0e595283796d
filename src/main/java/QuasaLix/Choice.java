/*
 * Holds one selectable choice: display text, grid placement and span, colors, linked item code,
 * two prices and min/max limits. It is built from a JSON string through the Utility JSON getters
 * or from XML element text, and is written back with toXml or toJson. The two readers fill
 * different fields. The JSON path sets both colors to a fixed value and stamps lastChanged with
 * the current time, while the XML path reads colors, order, prices and limits. Neither writer
 * emits colors, and toJson also leaves out prices and limits.
 */
package QuasaLix;

import MilaRa.Color;
import MilaRa.Utility;

import java.sql.Timestamp;

import org.json.JSONException;
import org.json.JSONObject;

public class Choice
{
    public int id = 0;
    public boolean noRepeat = true;
    public String text = "";
    public String display = "";
    public Color textColor = null;
    public Color buttonColor = null;
    public int order = 0;
    public String itemCode = "";
    public boolean cr = true;
    public String[] lines = null;
    public double lineHeight = 0.0;
    /**
     * Grid placement and span start at 1, and both the JSON and XML constructors overwrite all
     * four from their input.
     */
    public int row = 1;
    public int column = 1;
    public int wide = 1;
    public int high = 1;
    public String imageName = "";
    public boolean noSync = false;
    public double price = 0.0;
    public double price2 = 0.0;
    public int minRequired = 0;
    public int maxAllowed = 0;
    /**
     * Has no initializer, so it stays null after the no-arg constructor and after XML input whose
     * LastChanged is missing or not positive.
     */
    public Timestamp lastChanged;

    public Choice()
    {

    }

    public Choice(JSONString jsChoice)
    {
        // Each getter gets a fresh jsChoice.toString(); order, prices, limits, lines and
        // lineHeight are not read here and keep their defaults.
        this.id = Utility.getJSONInt(jsChoice.toString(), "id");
        this.row = Utility.getJSONInt(jsChoice.toString(), "row");
        this.column = Utility.getJSONInt(jsChoice.toString(), "column");
        this.wide = Utility.getJSONInt(jsChoice.toString(), "wide");
        this.high = Utility.getJSONInt(jsChoice.toString(), "high");
        this.imageName = Utility.getJSONString(jsChoice.toString(), "imageName");
        this.itemCode = Utility.getJSONString(jsChoice.toString(), "itemCode");
        this.text = Utility.getJSONString(jsChoice.toString(), "text");
        this.text = Utility.translateSpecial(this.text);
        this.display = Utility.getJSONString(jsChoice.toString(), "display");
        // An empty display falls back to the raw text value, which the next line then translates
        // just as text was.
        if(this.display.isEmpty())
            this.display = Utility.getJSONString(jsChoice.toString(), "text");
        this.display = Utility.translateSpecial(this.display);
        this.cr = Utility.getJSONBoolean(jsChoice.toString(), "cr");
        this.noRepeat = Utility.getJSONBoolean(jsChoice.toString(), "noRepeat");
        this.noSync = Utility.getJSONBoolean(jsChoice.toString(), "noSync");
        // Colors are not read from JSON; both are set to Color(0, 0, 0).
        this.buttonColor = new Color(0, 0, 0);
        this.textColor  = new Color(0, 0, 0);
        this.lastChanged = new Timestamp(System.currentTimeMillis());
    }

    public Choice(String xml)
    {
        this.id = Utility.getIntElement("Id", xml);
        this.text = Utility.getElement("Text", xml);
        this.display = Utility.getElement("Display", xml);
        this.buttonColor = Utility.colorFromXml(Utility.getElement("ButtonColor", xml));
        this.textColor = Utility.colorFromXml(Utility.getElement("TextColor", xml));
        this.order = Utility.getIntElement("DisplayOrder", xml);
        this.itemCode = Utility.getElement("Item", xml);
        this.cr = Utility.getBooleanElement("Cr", xml);
        this.row = Utility.getIntElement("Row", xml);
        this.column = Utility.getIntElement("Column", xml);
        this.wide = Utility.getIntElement("Wide", xml);
        this.high = Utility.getIntElement("High", xml);
        this.imageName = Utility.getElement("ImageName", xml);
        this.noRepeat = Utility.getBooleanElement("NoRepeat", xml);
        this.noSync = Utility.getBooleanElement("NoSync", xml);
        long lNum = Utility.getLongElement("LastChanged", xml);
        // Only a positive millisecond count becomes a Timestamp; 0 or a missing element leaves
        // lastChanged null, and toXml then omits the element.
        if(lNum > 0)
            this.lastChanged = new Timestamp(lNum);

        minRequired = Utility.getIntElement("MinRequired", xml);
        maxAllowed = Utility.getIntElement("MaxAllowed", xml);
        price = parsePrice(Utility.getElement("Price", xml));
        price2 = parsePrice(Utility.getElement("Price2", xml));
    }

    /**
     * Parses a price with the same pattern toXml writes, so written values read back. Parsing
     * takes the leading number, so " 12.50abc " gives 12.5; null, or text with no leading number,
     * lands in the catch and yields 0.0.
     */
    private static double parsePrice(String s)
    {
        try
        {
            return new DecimalFormat("####0.00##;-####0.00##").parse(s.trim()).doubleValue();
        }
        catch(Exception ex)
        {
            return 0.0;
        }
    }

    public String toXml()
    {
        // Writes at least two and at most four fraction digits: 3.5 is written as 3.50, 1.23456 as
        // 1.2346 and -2 as -2.00.
        DecimalFormat df = new DecimalFormat("####0.00##;-####0.00##");
        StringBuffer sb = new StringBuffer("<Choice>");
        sb.append("<Id>" + this.id + "</Id>");
        sb.append("<Text>" + this.text + "</Text>");
        sb.append("<Display>" + this.display + " </Display>");        
        sb.append("<ImageName>" + this.imageName + "</ImageName>");
        sb.append("<DisplayOrder>" + this.order + "</DisplayOrder>");
        sb.append("<Row>" + this.row + "</Row>");
        sb.append("<Column>" + this.column + "</Column>");
        sb.append("<Wide>" + this.wide + "</Wide>");
        sb.append("<High>" + this.high + "</High>");
        sb.append("<Cr>" + this.cr + "</Cr>");
        sb.append("<Item>" + this.itemCode + "</Item>");        
        sb.append("<NoRepeat>" + this.noRepeat + "</NoRepeat>");
        sb.append("    <NoSync>" + this.noSync + "</NoSync>\n");
        // LastChanged is written only when set, as epoch milliseconds, which is the form the XML
        // constructor reads back.
        if(lastChanged != null)
            sb.append("<LastChanged>" + lastChanged.getTime()  + "</LastChanged>\r\n");
        sb.append("    <Price>" + df.format(price) + "</Price>\n");
        sb.append("    <Price2>" + df.format(price2) + "</Price2>\n");
        sb.append("<MinRequired>" + minRequired + "</MinRequired>");
        sb.append("<MaxAllowed>" + maxAllowed + "</MaxAllowed>");
        sb.append("</Choice>");
        return sb.toString();
    }

    public JSONObject toJson()
    {
        JSONObject jsChoice = new JSONObject();

        try
        {
            jsChoice.put("id", this.id);
            jsChoice.put("noRepeat", this.noRepeat);
            jsChoice.put("text", this.text);
            jsChoice.put("display", this.display);
            jsChoice.put("order", this.order);
            jsChoice.put("itemCode", this.itemCode);
            jsChoice.put("cr", this.cr);
            jsChoice.put("lines", this.lines);
            jsChoice.put("row", this.row);
            jsChoice.put("column", this.column);
            jsChoice.put("imageName", this.imageName);
            jsChoice.put("lineHeight", this.lineHeight);
            jsChoice.put("wide", this.wide);
            jsChoice.put("high", this.high);
            jsChoice.put("noRepeat", this.noRepeat);
            jsChoice.put("noSync", this.noSync);
            // A missing timestamp is written as JSONObject.NULL, so the lastChanged key is still
            // present, holding JSON null.
            jsChoice.put("lastChanged", lastChanged != null ? lastChanged.getTime() : JSONObject.NULL);
        }
        catch(JSONException jsEx)
        {

        }
        return jsChoice;
    }
}
