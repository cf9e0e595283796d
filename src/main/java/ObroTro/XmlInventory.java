/*
 * Holds a list of inventory items and converts it to and from XML, parsing each item element with
 * XmlInventoryItem's string constructor and joining each item's own toXml on output.
 */
package ObroTro;

import MilaRa.Utility;

import java.util.ArrayList;
import java.util.Vector;

public class XmlInventory 
{
    private ArrayList items;

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public XmlInventory(ArrayList<XmlInventoryItem> I_items) 
    {
        this.items = I_items;
    }

    public XmlInventory(String I_xml) 
    {
        Vector l_item = Utility.getElementList("item", Utility.getElement("items", I_xml));
        ArrayList l_items = new ArrayList();
        int i_item_count = 0;
        //get number of elements
        i_item_count = ((l_item != null) && (!l_item.isEmpty())) ? l_item.size() : 0 ;
        for (int i = 0; i < i_item_count; i++ ) 
        {
            String l_itemXml = (String) l_item.get(i);
            l_items.add(new XmlInventoryItem(l_itemXml));
        }
        this.items = l_items;
    }

    public XmlInventory() 
    {
    }
    
    public String toXml()
    {
        StringBuilder retVal = new StringBuilder();
        retVal.append("<Inventory>");
        // With a null list the items wrapper is left out, giving <Inventory></Inventory>; an empty
        // list gives <Inventory><items></items></Inventory>.
        if (this.items != null)
        {
            retVal.append("<items>");
            int i_item_count = 0;
            i_item_count = ((this.items != null) && (!this.items.isEmpty())) ? this.items.size() : 0 ;
            for (int i = 0; i < i_item_count; i++) 
            {
                XmlInventoryItem l_items = (XmlInventoryItem)this.items.get(i);
                retVal.append(l_items.toXml());
            }
            retVal.append("</items>");
        }
        retVal.append("</Inventory>");
       return retVal.toString();
    }

    public void setItems(ArrayList I_items) 
    {
        this.items = I_items;
    }

    public ArrayList getItems() 
    {
        return this.items;
    }

    /**
     * Throws NullPointerException when items is null, as after the no-argument constructor.
     */
    public boolean isEmpty()
    {
        return this.items.isEmpty();
    }
}
