/*
 * Holds one choice entry, with its text, display text, item code and CR flag, read from and
 * written to a Choice XML element.
 */
package QuasaLix;

import MilaRa.Utility;

/** Class used to represent an item's choice text. E.g., 
 * Burger, Cola, Fries, etc. 
 */
public class ItemChoice{
    public String text = "";
    public String display = "";
    public String itemCode = "";
    public boolean cr = false;

    public ItemChoice(){
    }

    public ItemChoice(String xml){
        text = Utility.getElement("Text", xml);
        display = Utility.getElement("Display", xml);
        itemCode = Utility.getElement("Item", xml);
        cr = Utility.getBooleanElement("CR", xml);
    }

    /**
     * Lines end with a bare newline, unlike the CRLF used by most classes here; itemCode travels
     * as Item and cr as CR.
     */
    public String toXml(){
        String txt = "  <Text>" + text + "</Text>\n";
        String disp = "  <Display>" + display + " </Display>\n";
        String item = "  <Item>" + itemCode + "</Item>\n";
        String cChar = "  <CR>" + cr + "</CR>\n";

        String xml = "<Choice>\n" + txt + disp + item + cChar + "</Choice>";

        return xml;
    }
}
