/*
 * Holds one item type name with a selected flag, read from or written as an <ItemType> XML
 * fragment with Type and Selected tags, so the two forms round-trip.
 */
package QuasaLix;

import MilaRa.Utility;

public class ItemType {
    public String itemType = "";
    public boolean selectedFlag = false;

    public ItemType(String itemXml) {
        // Reads the Type and Selected child tags from the given fragment.
        itemType = Utility.getElement("Type", itemXml);
        selectedFlag = Utility.getBooleanElement("Selected", itemXml);
    }

    public ItemType(String itemType, boolean selected) {
        this.itemType = itemType;
        this.selectedFlag = selected;
    }

    public String getitemType() {
        return itemType;
    }

    public String toXml() {
        StringBuffer xml = new StringBuffer("<ItemType>");
        xml.append("<Type>" + itemType + "</Type>");
        // The boolean is written in Java's lowercase form, true or false.
        xml.append("<Selected>" + selectedFlag + "</Selected>");
        xml.append("</ItemType>");
        return xml.toString();
    }
}
