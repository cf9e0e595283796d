/*
 * A benefit with a code, description, discount amount and optional per-line extended discounts,
 * read from and written to XML. isDiscount and hasExtendedDiscount test whether it carries a
 * usable discount.
 */
package QuasaLix;

import MilaRa.Utility;

import java.util.Vector;

public class ComoBenefit
{
    public String code = "";
    public String description = "";
    public double discountAmount = 0;
    /**
     * Stays null until the XML constructor finds at least one extended discount, so readers must
     * check for null.
     */
    public Vector extendedDiscounts = null;

    public ComoBenefit()
    {

    }

    public ComoBenefit(String xml)
    {
        this.code = Utility.getElement("Code", xml);
        this.description = Utility.getElement("Description", xml);
        this.discountAmount = Utility.getDoubleElement("DiscountAmount", xml);

        // Only ComoExtendedDiscount elements inside ExtendedDiscounts are read.
        String tempString = Utility.getElement("ExtendedDiscounts", xml);
        Vector v = Utility.getElementList("ComoExtendedDiscount", tempString);
        int count = v.size();
        for(int i=0; i<count; i++)
        {
            tempString = (String)v.elementAt(i);
            ComoExtendedDiscount o = new ComoExtendedDiscount(tempString);
            if(this.extendedDiscounts == null)
                this.extendedDiscounts = new Vector();

            this.extendedDiscounts.add(o);
        }
    }

    public String toXml()
    {
        StringBuffer db = new StringBuffer();
        StringBuffer xb = new StringBuffer();

        int count = ((extendedDiscounts != null) ? extendedDiscounts.size() : 0);
        for(int i=0; i<count; i++)
        {
            ComoExtendedDiscount o = (ComoExtendedDiscount)this.extendedDiscounts.elementAt(i);
            xb.append(o.toXml());
        }

        db.append("<ComoBenefit>");
        db.append("<Code>" + this.code + "</Code>");
        db.append("<Description>" + this.description + "</Description>");
        db.append("<ExtendedDiscounts>" + xb.toString() + "</ExtendedDiscounts>\r\n");
        // Written with Double's default text, so 5 becomes 5.0.
        db.append("<DiscountAmount>" + this.discountAmount + "</DiscountAmount>");
        db.append("</ComoBenefit>\r\n");

        return db.toString();
    }

    public boolean isDiscount()
    {
        // True only with a non-empty description and a positive amount; an amount of 0 or an empty
        // description gives false.
        if(this.description != null && !this.description.isEmpty() && this.discountAmount > 0)
            return true;

        return false;
    }

    public boolean hasExtendedDiscount()
    {
        // Same test as isDiscount, plus at least one extended discount.
        if(this.description != null && !this.description.isEmpty() && this.discountAmount > 0 && this.extendedDiscounts != null && this.extendedDiscounts.size() > 0)
            return true;

        return false;
    }
}
