/*
 * Holds one sales transaction and converts it to and from a tagged text form. The data covers
 * header numbers, till and timestamps, line items, moved line items, tenders, taxes and customer
 * contact details. The String constructor pulls each value out by tag name through Utility and
 * builds each LineItem, Tender and Taxes from its own fragment. toXml writes those same tags back,
 * so its output can be passed to the constructor again. Nested objects are handled by their own
 * String constructors and toXml methods, and equality depends on the transaction number alone.
 */
package QuasaLix;

import MilaRa.Utility;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class Transaction {
    public long transaction = 0L;
    public long invoice = 0L; 

    public Timestamp dateInvoiced = null;
    public Timestamp dateEntered = null;

    public String till = "";
    public String originalTill = "";

    public int sequence = 0; 
    public String server = "";

    /**
     * The four lists are raw ArrayList, so readers cast each element back to LineItem, Tender or
     * Taxes, as toXml does; an element of another type only fails at that cast.
     */
    public ArrayList lineItems = new ArrayList<LineItem>();
    public ArrayList movedLineItems = new ArrayList<LineItem>();
    public ArrayList tendering = new ArrayList<Tender>();
    public ArrayList taxes = new ArrayList<Taxes>();
    public String taxcode = "";

    public String companyName = "";
    public String first = "";
    public String middle = "";
    public String last = "";
    public String contact = "";
    public String address1 = "";
    public String address2 = "";
    public String address3 = "";
    public String city = "";
    public String state = "";
    public String zip = "";
    public String phone = "";
    public String fax = "";
    public String email = "";
    public String customerCode = "";
    public String resaleNo = "";
    /**
     * These two values travel under the tags TransactionTotal and TransactionVatTotal, not under
     * tags named after the fields.
     */
    public double total = 0D;
    public double vatTotal = 0D;
    public double quantity = 0D;
    public int guestCount = 0;
    public String receiptEmail = "";
    /**
     * The String constructor never reads, and toXml never writes, the fields from dateDue through
     * creditLimit, nor isCarryout, delivery and orderType; they keep their values only within this
     * object.
     */
    public Date dateDue = null;
    public Date discountDue = null;
    public String customerTerms = "";
    public boolean addedByPOS = false; 
    public boolean changedByPOS = false; 

    public String fullName = "";
    public String country = "";
    public String customerType = "";
    public int priceLevel = 0;
    public double creditLimit = 0D;
    
    public boolean isCarryout = false,  
                   delivery = false; 
    public String orderType = "";

    public String locationCode = "";
    public String customerAccountingRef = "";

    public Transaction(){
    }

    /**
     * Any field this constructor does not read keeps its declared default, such as an empty
     * string, 0 or false.
     */
    public Transaction (String input){
       this.transaction        = Utility.getLongElement("TransactionNumber",input);
       this.invoice    = Utility.getLongElement("Invoice",input);

       {
          // toXml writes a null Timestamp as the text null, so both that text and an empty value
          // map back to null. Any other value must be in the form yyyy-mm-dd hh:mm:ss with
          // optional fractional seconds, or Timestamp.valueOf throws IllegalArgumentException.
          String x = Utility.getElement("DateInvoiced",input);
          if (x.equals("null") || x.length()==0) {
              this.dateInvoiced = null;
          } else {
              dateInvoiced    = Timestamp.valueOf(x);
          }
       }
       {
          // Same handling as DateInvoiced: the text null or an empty value leaves dateEntered
          // null.
          String x = Utility.getElement("DateEntered",input);
          if (x.equals("null") || x.length()==0) {
              this.dateEntered = null;
          } else {
              dateEntered     = Timestamp.valueOf(x);
          }
       }

       this.till       = Utility.getElement("Till",input);
       this.originalTill = Utility.getElement("OriginalTill",input);
       this.sequence   = Utility.getIntElement("Sequence",input);
       this.server     = Utility.getElement("Server",input);

       // The LineItems block is isolated first and then split into LineItem fragments, so this
       // lookup is scoped to that block. Moved items use the same LineItem tag but live inside
       // MovedLineItems.
       Vector <String> temp = Utility.getElementList("LineItem",
                                      Utility.getElement("LineItems",input));
       for (int i=0, k=temp.size();i<k;i++){
         String s = temp.get(i);
         LineItem x = new LineItem(s);
         lineItems.add(x);
       }

       // Moved items are parsed exactly like ordinary line items, only from the MovedLineItems
       // block, and go into their own list.
       temp = Utility.getElementList("LineItem",
                                      Utility.getElement("MovedLineItems",input));
       for (int i=0, k=temp.size();i<k;i++){
         String s = temp.get(i);
         LineItem x = new LineItem(s);
         movedLineItems.add(x);
       }

       // Tender fragments are likewise read only from inside the Tenders block.
       temp = Utility.getElementList("Tender",Utility.getElement("Tenders",input));
       for (int i=0, k=temp.size();i<k;i++){
         String s = temp.get(i);
         Tender t = new Tender(s);
         tendering.add(t);
       }

       // Taxes elements are searched in the whole input, not inside a wrapper, which matches toXml
       // appending each tax fragment with no surrounding element.
       temp = Utility.getElementList("Taxes",input);
       for (int i=0,k=temp.size(); i<k; i++){
           String s = temp.get(i);
           Taxes tax = new Taxes (s);
           taxes.add(tax);
       }

       taxcode       = Utility.getElement("Taxcode",input);
       companyName   = Utility.getElement("CompanyName",input);
       first         = Utility.getElement("First",input);
       middle        = Utility.getElement("Middle",input);
       last          = Utility.getElement("Last",input);
       contact       = Utility.getElement("Contact",input);
       address1      = Utility.getElement("Address1",input);
       address2      = Utility.getElement("Address2",input);
       address3      = Utility.getElement("Address3",input);
       city          = Utility.getElement("City",input);
       state         = Utility.getElement("State",input);
       zip           = Utility.getElement("Zip",input);
       phone         = Utility.getElement("Phone",input);
       fax           = Utility.getElement("Fax",input);
       email         = Utility.getElement("Email",input);
       customerCode  = Utility.getElement("CustomerCode",input);
       resaleNo      = Utility.getElement("ResaleNo",input);
       total         = Utility.getDoubleElement("TransactionTotal",input);
       vatTotal      = Utility.getDoubleElement("TransactionVatTotal",input);
       quantity      = Utility.getDoubleElement("Quantity",input);
       guestCount    = Utility.getIntElement("GuestCount",input);
       locationCode  = Utility.getElement("LocationCode",input);
       receiptEmail  = Utility.getElement("ReceiptEmail",input);
       customerAccountingRef = Utility.getElement("CustomerAccountingRef",input);
       // Fallback: when CustomerAccountingRef is empty, the AccountingRef tag is used instead.
       // toXml always writes CustomerAccountingRef, so a value read through the fallback is kept
       // on the next round trip.
       if (customerAccountingRef.length()==0) {
           customerAccountingRef = Utility.getElement("AccountingRef",input);
       }
    }

    /**
     * Two transactions are equal when the argument's class is exactly Transaction and the
     * transaction numbers match; invoice, till and contents are not compared.
     */
    public boolean equals(Object o) {
        boolean rc = false;
        if(o.getClass() == Transaction.class) {
            Transaction po = (Transaction)o;
            if(transaction == po.transaction) {
                rc = true;
            }
        }
        return rc;
    }

    public String toXml(){
       StringBuffer buff = new StringBuffer("<Transaction>");
   
       buff.append("<TransactionNumber>"+transaction+"</TransactionNumber>");
       buff.append("<Invoice>"+invoice+"</Invoice>");

       // Concatenation uses Timestamp.toString, whose output Timestamp.valueOf in the constructor
       // parses back; a null date becomes the text null.
       buff.append("<DateInvoiced>"+dateInvoiced+"</DateInvoiced>");
       buff.append("<DateEntered>"+dateEntered+"</DateEntered>");
   
       buff.append("<Till>"+till+"</Till>");
       buff.append("<OriginalTill>"+originalTill+"</OriginalTill>");
       buff.append("<Sequence>"+sequence+"</Sequence>");
       buff.append("<Server>"+server+"</Server>");

       // k and l are reused for both line item lists; each list is wrapped in its own block so the
       // constructor can tell them apart.
       int k = lineItems.size();
       LineItem l = null;
       buff.append("<LineItems>");
       for (int i=0; i<k; i++){
           l = (LineItem)lineItems.get(i);
           buff.append(l.toXml());
       } 
       buff.append("</LineItems>");
       buff.append("<MovedLineItems>");
       k = movedLineItems.size();
       for (int i=0; i<k; i++){
           l = (LineItem)movedLineItems.get(i);
           buff.append(l.toXml());
       }
       buff.append("</MovedLineItems>");

       k = tendering.size();
       Tender t =  null;
       buff.append("<Tenders>");
       for (int i=0; i<k; i++){
           t = (Tender)tendering.get(i);
           buff.append(t.toXml());
       }
       buff.append("</Tenders>");

       // Each tax is appended bare, with no wrapper element, which is why the constructor reads
       // Taxes from the whole input.
       int a = taxes.size();
       Taxes tax= null;
       for (int i=0; i<a; i++){
           tax = (Taxes) taxes.get(i);
           buff.append(tax.toXml());
       }

       buff.append("<Taxcode>"+taxcode+"</Taxcode>");
       buff.append("<CompanyName>"+companyName+"</CompanyName>");
       buff.append("<First>"+first+"</First>");
       buff.append("<Middle>"+middle+"</Middle>");
       buff.append("<Last>"+last+"</Last>");
       buff.append("<Contact>"+contact+"</Contact>");
       buff.append("<Address1>"+address1+"</Address1>");
       buff.append("<Address2>"+address2+"</Address2>");
       buff.append("<Address3>"+address3+"</Address3>");
       buff.append("<City>"+city+"</City>");
       buff.append("<State>"+state+"</State>");
       buff.append("<Zip>"+zip+"</Zip>");
       buff.append("<Phone>"+phone+"</Phone>");
       buff.append("<Fax>"+fax+"</Fax>");
       buff.append("<Email>"+email+"</Email>");
       buff.append("<CustomerCode>"+customerCode+"</CustomerCode>");
       buff.append("<ResaleNo>"+resaleNo+"</ResaleNo>");
       buff.append("<TransactionTotal>"+total+"</TransactionTotal>");
       buff.append("<TransactionVatTotal>"+vatTotal+"</TransactionVatTotal>");
       buff.append("<Quantity>"+quantity+"</Quantity>");
       buff.append("<GuestCount>"+guestCount+"</GuestCount>");
       buff.append("<ReceiptEmail>"+receiptEmail+"</ReceiptEmail>");
       buff.append("<LocationCode>"+locationCode+"</LocationCode>");
       buff.append("<CustomerAccountingRef>"+customerAccountingRef+"</CustomerAccountingRef>");
       buff.append("</Transaction>");
     
       return buff.toString();
    }
}
