/*
 * Represents one gift card transaction and converts it to and from an XML fragment whose element
 * names differ from the fields: type travels as TransactionType and amount as TransactionAmount.
 */
package QuasaLix;

import MilaRa.Utility;

import java.sql.Timestamp;

public class GiftCardTransaction{
    public String type = "";
    public String reference = "";
    public Timestamp transactionDate = null;
    public double amount = 0.0;
    public double requestedAmount = 0.0;

    public GiftCardTransaction(){
    }

    public GiftCardTransaction(String xml){
        type = Utility.getElement("TransactionType", xml);
        reference = Utility.getElement("Reference", xml);
        String transDate =  Utility.getElement("TransactionDate", xml);

        // Null, empty or the literal text "null" mean no date, and toXml writes a null Timestamp
        // as "null", so a dateless record survives a round trip. Any other text must be in the
        // yyyy-mm-dd hh:mm:ss[.f] form that Timestamp.toString produces, or Timestamp.valueOf
        // throws IllegalArgumentException out of the constructor.
        if ((transDate == null) || (transDate.length() == 0) || (transDate.equals("null")))
            transactionDate = null;
        else
            transactionDate = Timestamp.valueOf(transDate);

        amount = Utility.getDoubleElement("TransactionAmount", xml);
        requestedAmount = Utility.getDoubleElement("RequestedAmount", xml);
    }

    public String toXml(){
        return new StringBuffer()
            .append("<GiftCardTransaction>\r\n")
            .append("  <TransactionType>" + type + "</TransactionType>\r\n")
            .append("  <Reference>" + reference + "</Reference>\r\n")
            .append("  <TransactionDate>" + transactionDate + "</TransactionDate>\r\n")
            .append("  <TransactionAmount>" + amount + "</TransactionAmount>\r\n")
            .append("  <RequestedAmount>" + requestedAmount + "</RequestedAmount>\r\n")
            .append("</GiftCardTransaction>").toString();
    }
}
