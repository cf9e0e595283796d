/*
 * A discount applied to one line, keyed by line id and code, read from and written to XML with the
 * amount under LineDiscountAmount.
 */
package QuasaLix;

import MilaRa.Utility;

public class ComoExtendedDiscount
{
    public int lineId = 0;
    public String code = "";
    public double lineDiscount = 0;

    public ComoExtendedDiscount()
    {

    }

    public ComoExtendedDiscount(String xml)
    {
        this.lineId = Utility.getIntElement("LineId", xml);
        this.code = Utility.getElement("Code", xml);
        this.lineDiscount = Utility.getDoubleElement("LineDiscountAmount", xml);
    }

    public String toXml()
    {
        StringBuffer db = new StringBuffer();

        db.append("<ComoExtendedDiscount>");
        db.append("<LineId>" + this.lineId + "</LineId>");
        db.append("<Code>" + this.code + "</Code>");
        // The amount is written with Double's default text, so 2.5 stays 2.5 and 3 becomes 3.0.
        db.append("<LineDiscountAmount>" + this.lineDiscount + "</LineDiscountAmount>");
        db.append("</ComoExtendedDiscount>\r\n");

        return db.toString();
    }
}
