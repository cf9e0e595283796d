/*
 * Carries the filters for a transaction report and converts part of them to and from a
 * ReportOptions tag text. The filters include a date range, an optional Reset, a set of only-flags
 * and a server id. Dates travel as epoch milliseconds rather than formatted text. The String
 * constructor restores only the fields that toXml writes. The customer, user, item, tender,
 * employee, invoice and amount filters are set directly on the object and appear in neither form.
 */
package QuasaLix;

import MilaRa.Utility;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class TransactionReportOptions {
   public Timestamp fromDate = null,
                    thruDate = null;
   public Reset reset = null;
   public boolean voidsOnly = false,
                  reopenedOnly = false,
                  discountsOnly = false, 
                  cancelledOnly = false,
                  creditCardOnly = false,
                  compReasonsOnly = false,
                  accountsReceivableOnly = false,
                  showChanges = false;
   public String serverId = "";
   public String customerCode = "", userName = "";
   /**
    * itemTypes, itemCategories, customerTypes and employees start as null rather than empty, so
    * code reading them must check for null first.
    */
   public ArrayList itemTypes = null; 
   public ArrayList itemCategories = null;
  public boolean includeOpenSales = false;
  public ArrayList customerTypes = null;
  public String tenderType = "";
  public String itemType = "";
  public List employees = null;

  public String transactionAmountFilter = "";
  public double transactionFromAmount = 0.00;
  public double transactionToAmount = 0.00;
  public double transactionAmountCompare = 0.00;
  public String itemAmountFilter = "";
  public double itemFromAmount = 0.00;
  public double itemToAmount = 0.00;
  public double itemAmountCompare = 0.00;
  /**
   * allTransactions defaults to true, unlike every other flag here, which defaults to false.
   */
  public boolean allTransactions = true;
  public long invoiceNumber = 0L;

    public TransactionReportOptions () {
    }

    public TransactionReportOptions (String input)  {
       // A missing, zero or negative value leaves the bound null. For example, FromDate 86400000
       // gives a Timestamp 86400000 ms after the epoch, while 0 gives no lower bound.
       long l = Utility.getLongElement("FromDate",input); 
       if (l>0) {
          this.fromDate = new Timestamp(l);
       }
       l = Utility.getLongElement("ThruDate",input); 
       if (l>0) {
          this.thruDate = new Timestamp(l);
       }
       {
          String x = Utility.getElement("Reset",input); 
          // A Reset is built only from non-empty content; otherwise reset stays null and toXml
          // leaves its element out.
          if (x!=null && x.length()>0) {
             this.reset = new Reset(x); 
          }
       }
       this.voidsOnly = Utility.getBooleanElement("VoidsOnly",input); 
       this.reopenedOnly = Utility.getBooleanElement("ReopenedOnly",input); 
       this.discountsOnly = Utility.getBooleanElement("DiscountsOnly",input); 
       this.cancelledOnly = Utility.getBooleanElement("CancelledOnly",input); 
       this.creditCardOnly = Utility.getBooleanElement("CreditCardOnly",input); 
       this.compReasonsOnly = Utility.getBooleanElement("CompReasonsOnly",input); 
       this.accountsReceivableOnly = Utility.getBooleanElement("AccountsReceivableOnly",input); 
       this.serverId = Utility.getElement("ServerId",input); 
       this.showChanges = Utility.getBooleanElement("ShowChanges",input); 
    }

   /**
    * The date elements and the Reset are omitted when null, which the constructor reads back as
    * null. The flags and ServerId are always written, so a round trip keeps them.
    */
   public String toXml () {
      StringBuffer buff = new StringBuffer ("<ReportOptions>");
      if (fromDate!=null) {
         buff.append("<FromDate>"+fromDate.getTime()+"</FromDate>");
      }
      if (thruDate!=null) {
         buff.append("<ThruDate>"+thruDate.getTime()+"</ThruDate>");
      }
      if (reset!=null) {
         buff.append(reset.toXml());
      }
      buff.append("<VoidsOnly>"+voidsOnly+"</VoidsOnly>");
      buff.append("<ReopenedOnly>"+reopenedOnly+"</ReopenedOnly>");
      buff.append("<DiscountsOnly>"+discountsOnly+"</DiscountsOnly>");
      buff.append("<CancelledOnly>"+cancelledOnly+"</CancelledOnly>");
      buff.append("<CreditCardOnly>"+creditCardOnly+"</CreditCardOnly>");
      buff.append("<CompReasonsOnly>"+compReasonsOnly+"</CompReasonsOnly>");
      buff.append("<AccountsReceivableOnly>"+accountsReceivableOnly+"</AccountsReceivableOnly>");
      buff.append("<ServerId>"+serverId+"</ServerId>");
      buff.append("<ShowChanges>"+showChanges+"</ShowChanges>");
      buff.append("</ReportOptions>");
      return buff.toString();
   }
}
