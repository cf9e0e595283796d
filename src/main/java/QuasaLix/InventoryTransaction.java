/*
 * Represents one inventory movement for an item, with a quantity, type, user and date, and
 * converts it to and from an indented XML fragment.
 */
package QuasaLix;

import MilaRa.Utility;

import java.sql.Timestamp;

public class InventoryTransaction{
    public String itemId = "";
    public String description = "";
    public String transactionType = "";
    public String createdByUser = "";
    /**
     * Quantity is a double so fractional amounts survive; toXml writes it with Double.toString,
     * e.g. 2 becomes "2.0".
     */
    public double quantity = 0.0;
    public Timestamp transactionDate = null;

    public InventoryTransaction(){
    }

    public InventoryTransaction(String xml){
        itemId = Utility.getElement("ItemId", xml);
        description = Utility.getElement("Description", xml);
        quantity = Utility.getDoubleElement("Quantity", xml);
        transactionType = Utility.getElement("TransactionType", xml);
        createdByUser = Utility.getElement("CreatedByUser", xml);
        String td = Utility.getElement("TransactionDate", xml);
        // The literal "null" is what toXml writes for a missing date, so it maps back to null
        // here. Any other text goes to Timestamp.valueOf, which throws IllegalArgumentException
        // unless the text is in yyyy-mm-dd hh:mm:ss form.
        if ((td == null) || (td.length() == 0) || td.equals("null"))
            transactionDate = null;
        else
            transactionDate =  Timestamp.valueOf(td);
    }

    public String toXml(){
        return new StringBuffer().append("<InventoryTransaction>\r\n")
            .append("  <ItemId>" + itemId + "</ItemId>\r\n")
            .append("  <Description>" + description + "</Description>\r\n")
            .append("  <TransactionType>" + transactionType + "</TransactionType>\r\n")
            .append("  <CreatedByUser>" + createdByUser + "</CreatedByUser>\r\n")
            .append("  <Quantity>" + quantity + "</Quantity>\r\n")
            .append("  <TransactionDate>" + transactionDate + "</TransactionDate>\r\n")
            .append("</InventoryTransaction>").toString();
    }
}
