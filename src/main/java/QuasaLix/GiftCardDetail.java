/*
 * Holds a gift card's merchant, account number, balance and transactions, and converts the whole
 * card to and from XML. The XML constructor reads the scalar elements, then takes the
 * TransactionList element's content and builds one GiftCardTransaction for each
 * GiftCardTransaction element inside it. toXml reverses this by nesting each transaction's own
 * toXml output inside TransactionList, so its text can be fed back to the constructor.
 */
package QuasaLix;

import MilaRa.Utility;

import java.util.Vector;

public class GiftCardDetail{
    public String accountNumber = "";
    public String merchant = "";
    public double balance = 0.0;
    /**
     * Raw Vector that must hold only GiftCardTransaction objects, because toXml casts every entry;
     * it stays null after the no-argument constructor.
     */
    public Vector transactionList = null;

    public GiftCardDetail(){
    }

    public GiftCardDetail(String xml){
        String stringsList;
        String transactionXml;

        merchant = Utility.getElement("Merchant", xml);
        accountNumber = Utility.getElement("AccountNumber", xml);
        balance = Utility.getDoubleElement("Balance", xml);

        stringsList = Utility.getElement("TransactionList", xml);
        Vector vs = Utility.getElementList("GiftCardTransaction", stringsList);
        int numGC = vs.size();
        transactionList = new Vector();
        for (int i = 0; i < numGC; i++){
            transactionXml = (String)vs.get(i);
            GiftCardTransaction gct = new GiftCardTransaction(transactionXml);
            transactionList.add(gct);
        }
    }

    public String toXml(){
        StringBuffer buf = new StringBuffer();
        StringBuffer bufGC = new StringBuffer();
        GiftCardTransaction gct;

        int numGC = 0;
        // A null list, as the no-argument constructor leaves it, is written as an empty
        // TransactionList element rather than failing.
        if (transactionList != null)
            numGC = transactionList.size();

        for (int i = 0; i < numGC; i++){
            gct = (GiftCardTransaction)transactionList.get(i);
            bufGC.append(gct.toXml());
        }

        return buf
            .append("<GiftCardDetail>\r\n")
            .append("  <Merchant>" + merchant + "</Merchant>\r\n")
            .append("  <AccountNumber>" + accountNumber + "</AccountNumber>\r\n")
            .append("  <Balance>" + balance + "</Balance>\r\n")
            .append("  <TransactionList>" + bufGC + "</TransactionList>\r\n")
            .append("</GiftCardDetail>").toString();
    }
}
