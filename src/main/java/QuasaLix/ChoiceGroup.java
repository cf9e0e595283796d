/*
 * A named group of choice pages held in a fixed array of 20 slots, read from the Page elements of
 * XML and written back to XML or JSON. Equality and hashing go by name alone.
 */
package QuasaLix;

import MilaRa.Utility;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoiceGroup
{
    public String name = "";
    public ChoicesPage[] pages = null;

    public ChoiceGroup()
    {
        pages = new ChoicesPage[20];
    }

    public ChoiceGroup(String xml)
    {
        pages = new ChoicesPage[20];
        this.name = Utility.getElement("Name", xml);

        Vector v = Utility.getElementList("Page", xml);
        int count = v.size();
        for(int i=0; i<count; i++)
        {
            String pageString = (String)v.elementAt(i);
            ChoicesPage page = new ChoicesPage(pageString);
            // Pages fill slots in document order, and a 21st Page element throws
            // ArrayIndexOutOfBoundsException.
            pages[i] = page;
        }
    }
    public boolean equals(Object obj)
    {
        if(obj == null || obj.getClass() != ChoiceGroup.class) return false;
        ChoiceGroup o = (ChoiceGroup)obj;
        // Only names are compared, ignoring case, so "Lunch" equals "LUNCH" whatever their pages
        // hold.
        int compare = o.name.compareToIgnoreCase(this.name);
        if(compare == 0) return true;
        else return false;
    }
    public int hashCode()
    {
        // Hashes the same name field that equals compares.
        return Utility.hashIgnoreCase(this.name);
    }
    public String toXml()
    {
        String retval = "<ChoiceGroup>";
        retval += "<Name>" + this.name + "</Name>";
        int count = pages.length;
        for(int i=0; i<count; i++)
        {
            // Empty slots are skipped, so gaps close on reload: pages in slots 0 and 5 come back
            // in slots 0 and 1.
            if(pages[i] != null)
                retval += pages[i].toXml();
        }
        retval += "</ChoiceGroup>";
        return retval;
    }

    public JSONObject toJson()
    {
        JSONObject jsChoiceGroup = new JSONObject();

        try
        {
            jsChoiceGroup.put("name", this.name);
            // Each page is written as an object holding its choices' JSON; an empty slot is
            // written as null, so every page keeps its place.
            JSONArray jsPages = new JSONArray();
            for(int i=0; i<pages.length; i++)
            {
                if(pages[i] == null)
                {
                    jsPages.put(JSONObject.NULL);
                    continue;
                }
                JSONArray jsChoices = new JSONArray();
                for(int c=0; c<pages[i].choices.size(); c++)
                    jsChoices.put(((Choice)pages[i].choices.elementAt(c)).toJson());
                // Each choice goes through Choice.toJson, so prices, limits and colors do not
                // appear here.
                jsPages.put(new JSONObject().put("choices", jsChoices));
            }
            jsChoiceGroup.put("pages", jsPages);
        }
        catch(JSONException jsEx)
        {

        }

        return jsChoiceGroup;
    }
}
