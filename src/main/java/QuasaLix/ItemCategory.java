/*
 * Pairs an item type with a category and a deli-scale flag, converted to and from XML. The root
 * element is named ItemType, and the itemType field travels as its Type child.
 */
package QuasaLix;

import MilaRa.Utility;

public class ItemCategory{
   public String itemType = "";
   public String category = "";
   public boolean deliScale = false;

   public ItemCategory(){
   }

   public ItemCategory(String xml){
      itemType = Utility.getElement("Type", xml);
      category = Utility.getElement("Category", xml);
      deliScale = Utility.getBooleanElement("DeliScale", xml);
   }

   public String toXml(){
      return new StringBuffer().append("<ItemType>")
         .append("<Type>" + itemType + "</Type>")
         .append("<Category>" + category + "</Category>")
         .append("<DeliScale>" + deliScale + "</DeliScale>")
         .append("</ItemType>").toString();
   }
}
