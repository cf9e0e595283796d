/*
 * An ordered list of Choice objects for one page. It is built from every Choice element in the
 * page XML and written back inside a Page element in the same order.
 */
package QuasaLix;

import MilaRa.Utility;

import java.util.Vector;

public class ChoicesPage
{
    /**
     * Holds Choice instances; toXml and ChoiceGroup.toJson cast each element to Choice.
     */
    public Vector choices = null;

    public ChoicesPage()
    {
        choices = new Vector();
    }

    public ChoicesPage(String xml)
    {
        choices = new Vector();

        Vector v = Utility.getElementList("Choice", xml);
        int count = v.size();
        for(int i=0; i<count; i++)
        {
            String choiceString = (String)v.elementAt(i);
            Choice choice = new Choice(choiceString);

            choices.add(choice);
        }
    }
    public String toXml()
    {
        int count = choices.size();
        String pageString = "<Page>";
        for(int i=0; i<count; i++)
        {
            Choice o = (Choice)choices.elementAt(i);
            pageString += o.toXml();
        }
        pageString += "</Page>";
        return pageString;
    }
}
