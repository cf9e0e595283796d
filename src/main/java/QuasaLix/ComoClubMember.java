/*
 * A club member's name, email, birthday, join time, budget points and gift items, read from and
 * written to XML. Dates and timestamps travel as text, and the literal "null" stands for a missing
 * value in both directions. The mobile and carrier fields are neither read nor written here.
 */
package QuasaLix;

import MilaRa.Utility;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class ComoClubMember
{
    public String code = "";
    public String email = "";
    public String mobile = "";
    public String carrier = "";
    public String firstName = "";
    public String middleName = "";
    public String lastName = "";
    public Date birthday = null;
    public Timestamp memberSince = null;
    public double budgetPoints = 0;
    /**
     * Starts as an empty list so parsed gift items can be appended directly.
     */
    public Vector giftItems = new Vector();

    public ComoClubMember()
    {

    }

    public ComoClubMember(String xml)
    {
        this.code = Utility.getElement("Code", xml);
        this.email = Utility.getElement("Email", xml);
        this.firstName = Utility.getElement("FirstName", xml);
        this.middleName = Utility.getElement("MiddleName", xml);
        this.lastName = Utility.getElement("LastName", xml);

        String bDay = Utility.getElement("Birthday",xml);
        if(bDay.equals("null") || bDay == null || bDay.length() == 0)
            this.birthday = null;
        else
        {
            // Birthday text is month.day.year, such as 03.15.1990; a string that fails to parse
            // leaves birthday null.
            SimpleDateFormat sDF = new SimpleDateFormat("MM.dd.yyyy");
            try { this.birthday = sDF.parse(bDay); }
            catch(Exception ge)
            {
                this.birthday = null;
            }
        }

        String mSince = Utility.getElement("MemberSince",xml);

        if(mSince.equals("null") || mSince == null || mSince.length() == 0)
            this.memberSince = null;
        else
            this.memberSince = Timestamp.valueOf(mSince);

        this.budgetPoints = Utility.getDoubleElement("BudgetPoints", xml);

        // Every ComoLoyaltyItem element in the member XML becomes a gift item, in document order.
        Vector v = Utility.getElementList("ComoLoyaltyItem", xml);
        int count = v.size();
        for(int i=0; i<count; i++)
        {
            String s = (String)v.elementAt(i);
            ComoLoyaltyItem cglItem = new ComoLoyaltyItem(s);
            this.giftItems.add(cglItem);
        }
    }

    public String toXml()
    {
        DecimalFormat df = new DecimalFormat("####0.00;-####0.00");
        SimpleDateFormat sDF = new SimpleDateFormat("MM.dd.yyyy");

        StringBuffer sb = new StringBuffer("<ComoClubMember>");
        sb.append("<Code>" + this.code + "</Code>");
        sb.append("<Email>" + this.email + "</Email>");
        sb.append("<FirstName>" + this.firstName + "</FirstName>");
        sb.append("<MiddleName>" + this.middleName + "</MiddleName>");
        sb.append("<LastName>" + this.lastName + "</LastName>");
        sb.append("<Birthday>" + (this.birthday != null ? sDF.format(this.birthday) : "null") + "</Birthday>");
        // A null memberSince is concatenated as the text null, which the constructor maps back to
        // null.
        sb.append("<MemberSince>" + this.memberSince + "</MemberSince>");
        // Writes two fraction digits, so 7.5 is written as 7.50.
        sb.append("<BudgetPoints>" + df.format(this.budgetPoints) + "</BudgetPoints>");

        int count = ((this.giftItems != null) ? this.giftItems.size() : 0);
        for(int i=0; i<count; i++)
        {
            ComoLoyaltyItem o = (ComoLoyaltyItem)this.giftItems.elementAt(i);
            sb.append(o.toXml());
        }

        sb.append("</ComoClubMember>\r\n");

        return sb.toString();
    }
}
