package VallaNor;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;
import QuasaLix.Item;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class ZenveRelSageLiveIntegrator
    implements  ServerObject, VallaNorBase  {

  ServerCore core = null;
  private Hashtable glDepartments = new Hashtable();

  private String sageInsertEndpoint = "/services/data/v39.0/sobjects/";

  private String companyRef = null;
  private String currencyRef = null;

  private boolean exportingSales = false;
  private boolean exportingItems = false;
  private boolean exportingTimes = false;

  private IntegratorStatusLogger statusLogger;

  /**
   * Builds a product and its pricebook entries for each item not yet imported, then sends each
   * product before its entries.
   */
  private class ExportNewItemsThread
      extends Thread {

    public ExportNewItemsThread() {
    }

    public void run() {
      try {

        Vector items = core.getItemList();
        String responseXml = "";
        glDepartments = new Hashtable();

        glDepartments = getGlDepartments();

        Hashtable priceBooks = new Hashtable();
        priceBooks = getPriceBooks();
        // Stop before building any products when Sage returned no pricebooks, because every price
        // entry needs a pricebook ref.
        if (priceBooks == null || priceBooks.size() == 0) {
          core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - No Pricebooks Exported from Sage, Unable to Export New Items"));
          return ;
        }

        ArrayList sageItems = new ArrayList(); //Vector<SageItem>
        Item item = null;
        SageItem sageItem = null;
        SageProduct sageProduct = null;
        Vector entries = null;
        int size = items.size();
        for (int i = 0; i < size; i++) {
          item = (Item) items.get(i);
          // Only items not yet marked imported are exported.
          if (item.imported == false) {
            sageProduct = new SageProduct();
            sageProduct.active = true;
            sageProduct.code = item.code;
            sageProduct.description = item.description;
            sageProduct.name = item.name;
            sageProduct.family  = item.type;
            entries = new Vector(); //Vector<SagePriceBookEntry>

            // When price1 is above zero, the tiered pricebooks are used and the plain price is
            // ignored. Each later tier is added only when its own price is above zero. The plain
            // price applies only when price1 is zero or below.
            if (item.price1 > 0) {
              String pricebookDesc = "Standard";
              String ref = (String) priceBooks.get(pricebookDesc);
              if (ref.isEmpty()) {
                core.input(core.getLiteral(
                    "\nZenveRelSageLiveIntegrator - Pricebook 1 not defined in Sage, Unable to add price for Item: ") +
                           item.code);
                // A missing pricebook ref drops the whole item, not just this price: continue
                // jumps to the next item before this one reaches sageItems, so no product is sent
                // for it.
                continue;
              }
              entries.add(new SagePriceBookEntry("", item.price1, ref));

              if (item.price2 > 0) {
                pricebookDesc = "PriceBook2";
                ref = (String) priceBooks.get(pricebookDesc);
                if (ref.isEmpty()) {
                  core.input(core.getLiteral(
                      "\nZenveRelSageLiveIntegrator - Pricebook 2 not defined in Sage, Unable to add price for Item: ") +
                             item.code);
                  continue;
                }
                entries.add(new SagePriceBookEntry(item.code, item.price2, ref));
              }

              if (item.price3 > 0) {
                pricebookDesc = "PriceBook3";
                ref = (String) priceBooks.get(pricebookDesc);
                if (ref.isEmpty()) {
                  core.input(core.getLiteral(
                      "\nZenveRelSageLiveIntegrator - Pricebook 3 not defined in Sage, Unable to add price for Item: ") +
                             item.code);
                  continue;
                }
                entries.add(new SagePriceBookEntry(item.code, item.price3, ref));
              }

              if (item.price4 > 0) {
                pricebookDesc = "PriceBook4";
                ref = (String) priceBooks.get(pricebookDesc);
                if (ref.isEmpty()) {
                  core.input(core.getLiteral(
                      "\nZenveRelSageLiveIntegrator - Pricebook 4 not defined in Sage, Unable to add price for Item: ") +
                             item.code);
                  continue;
                }
                entries.add(new SagePriceBookEntry(item.code, item.price4, ref));
              }

              if (item.price5 > 0) {
                pricebookDesc = "PriceBook5";
                ref = (String) priceBooks.get(pricebookDesc);
                if (ref.isEmpty()) {
                  core.input(core.getLiteral(
                      "\nZenveRelSageLiveIntegrator - Pricebook 5 not defined in Sage, Unable to add price for Item: ") +
                             item.code);
                  continue;
                }
                entries.add(new SagePriceBookEntry(item.code, item.price5, ref));
              }

            }
            else if (item.price > 0) {
              String pricebookDesc = "Standard";
              String ref = (String) priceBooks.get(pricebookDesc);
              entries.add(new SagePriceBookEntry(item.code, item.price, ref));
            }


            sageItem = new SageItem(sageProduct, entries);
            sageItems.add(sageItem);
          }
        } //for - loop for Items

        int sageItemsSize = sageItems.size();
        if (sageItemsSize > 0) {
          core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Exporting New Items"));
          // This is logged as Completed with the queued count before any request goes out. The
          // count is items built here, not items Sage accepted.
          statusLogger.log(core.getLiteral("ExportNewItems"), "Completed",
                           core.getLiteral("Completed, Exporting New Items Count:") + " " + sageItemsSize);

          //Send each Item and PriceBook to Sage
          SageItem itm = null;
          for (int i = 0; i < sageItemsSize; i++) {
            itm = (SageItem) sageItems.get(i);

            responseXml = sendSageUpdate(sageInsertEndpoint, "Product2",
                                         new StringBuffer(itm.sageProduct.toXml()),
                                         false); 
            boolean success = Utility.getBooleanElement("success", responseXml);
            if (success == false) {
              core.input(core.getLiteral(
                  "\nZenveRelSageLiveIntegrator - Unable to Export Item. Item Code: ") + itm.sageProduct.code);
              // A failed product insert also skips all of its pricebook entries. A failed entry is
              // only logged, and the remaining entries for that product are still sent.
              continue;
            }

            String productId = Utility.getElement("id", responseXml);
            
            if (itm.priceBookEntries != null && itm.priceBookEntries.size() > 0) {
              SagePriceBookEntry pricebook;
              int priceBookSize = itm.priceBookEntries.size();
              for (int j = 0; j < priceBookSize; j++) {
                pricebook = (SagePriceBookEntry) itm.priceBookEntries.get(j);
                // Entries can only point at a product after Sage has returned its id, so they are
                // sent after their product insert succeeds.
                pricebook.productId = productId;
                responseXml = sendSageUpdate(sageInsertEndpoint, "PriceBookEntry",
                                             new StringBuffer(pricebook.toXml()),
                                             false); 
                success = Utility.getBooleanElement("success", responseXml);
                if (success == false) {
                  core.input(core.getLiteral(
                      "\nZenveRelSageLiveIntegrator - Unable to Export PriceBookEntry. Item Code: ") +
                             itm.sageProduct.code);
                }
              } //for - PriceBookEntries
            }

          }
        }

      }
      catch (Exception e) {
        handleException(e);
      }

      // This sits outside the try so the flag clears whether the export finished or threw.
      exportingItems = false;
    }

  }



  /**
   * Runs the times export for the given employees on its own thread.
   */
  private class ExportTimesThread extends Thread {
    private ArrayList employeeArrayList;

    public ExportTimesThread(ArrayList employeeArrayList) {
      this.employeeArrayList = employeeArrayList;
    }

    public void run() {
      try {
        prepareTimesExport(this.employeeArrayList);
      }
      catch (Exception e) {
        handleException(e);
      }
      // This sits outside the try so the flag clears whether the export finished or threw.
      exportingTimes = false;
    }
  }

  /**
   * Runs the sales export for one sequence and till on its own thread. isResend is passed through
   * unchanged.
   */
  private class ExportSalesThread
      extends Thread {
    private int sequence;
    private String till;
    private boolean isResend;

    public ExportSalesThread(int sequence, String till, boolean isResend) {
      super();
      this.sequence = sequence;
      this.till = till;
      this.isResend = isResend;
    }

    public void run() {
      try {
        prepareSalesExport(sequence, till, isResend);
      }
      catch (Exception e) {
        handleException(e);
      }
      // This sits outside the try so the flag clears whether the export finished or threw.
      exportingSales = false;
    }

  }

  private class ImportEmployeesThread
      extends Thread {

    public ImportEmployeesThread() {
    }

    public void run() {
    }

  }
  
  
  
  //Uses Journal, Journal Item and Journal Item Tag objects. JournalItemTag used for Tags
  
  public class SageJournal {
    public String id = "";
    public String name = "";
    public Timestamp journalDate = null;
    public String journalTypeRef = null;
    public String description = "";
    public String paymentType = "";

    public String sageType = "s2cor__Sage_ACC_Journal__c";
    public boolean isPosting = false;

    public SageJournal() {
    }

    public String toXml() {
      StringBuffer builder = new StringBuffer();
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.SSSS'Z'");

      // A non-posting request sends the journal record as XML. A posting request sends a JSON
      // array holding only the journal id.
      if ( !isPosting) {
        builder.append("<s2cor__Sage_ACC_Journal__c>");
        builder.append("<Name>" + this.name + "</Name>");

        // companyRef and currencyRef belong to the enclosing integrator. If either is still null,
        // string concatenation writes the text null into the element.
        builder.append("<s2cor__Company__c>" + companyRef + "</s2cor__Company__c>");
        builder.append("<s2cor__Create_Tags__c>false</s2cor__Create_Tags__c>");
        if (journalDate != null) {
         builder.append("<s2cor__Date__c>" + formatter.format(journalDate) + "</s2cor__Date__c>");
        }
        // The description always ends with a comma. For example, description "Sales" and
        // paymentType "Cash" give "Sales, Cash,".
        builder.append("<s2cor__Description__c>" + this.description + ", " + this.paymentType + ",</s2cor__Description__c>");
        builder.append("<s2cor__Journal_Type__c>" + this.journalTypeRef + "</s2cor__Journal_Type__c>");
        builder.append("<s2cor__Currency__c>" + currencyRef + "</s2cor__Currency__c>");

        builder.append("</s2cor__Sage_ACC_Journal__c>");

      }
      else {
        // posting request body only carries the journal id
        builder.append("[{\"UID\": null, \"Name\": null,\"Id\": ");
        builder.append("\"" + id + "\"");
        builder.append("}]");
      }
      
      output("Sage Sage_ACC_Journal XML: " + builder.toString());
      
      return builder.toString();
    }
  }

  public class SageJournalTag {
    public String journalRef = "";
    public String dimensionTypeRef = null;
    public String dimensionTagRef = "";
    public String sageType = "s2cor__Sage_ACC_Journal_Tag__c";

    public SageJournalTag() {
    }
    
    public String toXml() {
      
      StringBuffer builder = new StringBuffer();
      builder.append("<s2cor__Sage_ACC_Journal_Tag__c>");
      
      builder.append("<s2cor__Journal__c>" + this.journalRef + "</s2cor__Journal__c>");
      builder.append("<s2cor__Dimension__c>" + this.dimensionTypeRef + "</s2cor__Dimension__c>");
      builder.append("<s2cor__Tag__c>" + this.dimensionTagRef + "</s2cor__Tag__c>");

      builder.append("</s2cor__Sage_ACC_Journal_Tag__c>");

    output("Sage ACC_Journal_Tag XML: " + builder.toString());    
    return builder.toString();

    }
    
  }

  public class SageJournalItem {
    public String name = "";
    public String journalRef = null;
    public String journalTypeRef = null;
    public Timestamp journalDate = null;
    public double amount = 0;
    public boolean isCredit = false;
    public String description = "";


    public String sageType = "s2cor__Sage_ACC_Journal_Item__c";
    public boolean isPosting = false;

    public SageJournalItem() {
    }
    
    public String toXml() {
      
      StringBuffer builder = new StringBuffer();
      builder.append("<s2cor__Sage_ACC_Journal_Item__c>");
      // Journal items carry the date only, while the journal header formats date and time.
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
      
      builder.append("<Name>" + this.name + "</Name>");
      
      builder.append("<s2cor__Journal__c>" + this.journalRef + "</s2cor__Journal__c>");
      // The amount is written with Java's default double text. For example, 12.5 gives "12.5",
      // while 10000000.0 gives "1.0E7".
      builder.append("<s2cor__Amount__c>" + this.amount + "</s2cor__Amount__c>");
      if (journalDate != null) {
       builder.append("<s2cor__Date__c>" + formatter.format(this.journalDate) + "</s2cor__Date__c>");
      }
      builder.append("<s2cor__Create_Tags__c>false</s2cor__Create_Tags__c>");
      builder.append("<s2cor__Description__c>" + this.description + "</s2cor__Description__c>");
      builder.append("<s2cor__Is_Credit__c>" + this.isCredit + "</s2cor__Is_Credit__c>");
      builder.append("<s2cor__Is_Gross__c>" + "false" + "</s2cor__Is_Gross__c>");
      builder.append("<s2cor__Journal_Type__c>" + this.journalTypeRef + "</s2cor__Journal_Type__c>");
      
      // The Submitted status is added only when the item is built for posting.
      if (this.isPosting) {
        builder.append("<s2cor__Status__c>" + "Submitted" + "</s2cor__Status__c>");
      }

      builder.append("</s2cor__Sage_ACC_Journal_Item__c>");
      
      output("Sage Sage_ACC_Journal_Item XML: " + builder.toString());
      
      return builder.toString();
    }

  }

  public class SageJournalItemTag {
    public String journalItemRef = "";
    public String dimensionTypeRef = null;
    public String dimensionTagRef = "";
    public String sageType = "s2cor__Sage_ACC_Journal_Item_Tag__c";
    public boolean required = true;

    public SageJournalItemTag() {
    }

    public String toXml() {
      StringBuffer builder = new StringBuffer();
      builder.append("<s2cor__Sage_ACC_Journal_Item_Tag__c>");
      
      builder.append("<s2cor__Journal_Item__c>" + this.journalItemRef + "</s2cor__Journal_Item__c>");
      builder.append("<s2cor__Dimension__c>" + this.dimensionTypeRef + "</s2cor__Dimension__c>");
      builder.append("<s2cor__Required__c>" + this.required + "</s2cor__Required__c>");
      builder.append("<s2cor__Tag__c>" + this.dimensionTagRef + "</s2cor__Tag__c>");

      builder.append("</s2cor__Sage_ACC_Journal_Item_Tag__c>");
      
      output("Sage ACC_Journal_Item_Tag XML: " + builder.toString());      
      
      return builder.toString();
    }

  }

  public class SageProductGroup {
    public String groupId = "";
    public String name = "";
    public String sageType = "s2cor__Sage_STK_Product_Group__c";

    public SageProductGroup() {
    }

    /**
     * Reads Id and Name out of a Sage response record.
     */
    public SageProductGroup(String xml) {
      groupId = Utility.getElement("Id", xml);
      name = Utility.getElement("Name", xml);
    }

    public String toXml() {
      StringBuffer builder = new StringBuffer();
      builder.append("<s2cor__Sage_STK_Product_Group__c>");

      builder.append("<Id>" + this.groupId + "</Id>");
      builder.append("<Name>" + this.name + "</Name>");

      builder.append("</s2cor__Sage_STK_Product_Group__c>");
      
      output("Sage Sage_STK_Product_Group XML: " + builder.toString());
      
      return builder.toString();
    }

  }




  class ItemPriceLevel {
    String item;
    double amount;
    boolean isPercent;

    public ItemPriceLevel(String item, double amount, boolean isPercent) {
      this.item = item;
      this.amount = amount;
      this.isPercent = isPercent;
    }

    public boolean equals(Object obj) {
      // Objects of any other class never match. Items match by code ignoring case, so "abc" equals
      // "ABC".
      if (obj.getClass() != getClass()) {
        return false;
      }
      else {
       return ( ( (ItemPriceLevel) obj).item.compareToIgnoreCase(item) == 0);
      }
    }
  }

  class PriceLevel {
    boolean isItemBased;
    double amount;
    ArrayList items;

    public PriceLevel(boolean isItemBased, ArrayList items, double amount) {
      this.isItemBased = isItemBased;
      this.amount = amount;
      // The list is kept only for item-based levels. Otherwise an empty list replaces whatever was
      // passed in.
      if (isItemBased) {
        this.items = items;
      }
      else {
        this.items = new ArrayList();
      }
    }

  }

}
