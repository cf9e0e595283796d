/*
 * Builds a sales tax report by filling a template. loadData fetches the receipt setup and the
 * transactions for a date range or a till reset, and getReportHtml fills the template from them.
 * Non-voided line items are summed per item type into taxable and non-taxable groups. Taxes are
 * summed per authority for US setups, or per line-item tax code from VAT amounts for CA, IL and UK
 * setups. Callers must run initialize, then setByReset or setByDates, then loadData before
 * getReportHtml, because these methods communicate only through the instance fields. The filled
 * page is sent over the socket unless exporting, and it is written to a report file in both cases.
 */
package QuameNix;

import MilaRa.ReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.CompanySetupInfo;
import QuasaLix.LineItem;
import QuasaLix.POSDataContainer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.Taxes;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;
import QuasaLix.ValueAddedTax;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class SalesTax implements ReportObject
{
  /**
   * Base template name: export mode loads the ".tml" template and other modes load ".tmpl". The
   * output file reuses this base with an ".xml" or ".html" extension.
   */
  final static String template = "sales_tax";

  ServerCore core=null;
  Socket socket=null;
  ReceiptPrintSetup companyInfo=null;
  Vector transactions=null;
  /**
   * Chooses whether the range line describes the till reset or the date span; whichever setter ran
   * last decides it.
   */
  boolean byReset=false;
  Timestamp fromDate=null;
  Timestamp thruDate=null;
  Reset reset=null;
  String html="";
  boolean export=false;
  String reportFileName="";

  /**
   * The export flag decides which template is loaded, the output extension, whether the styles
   * block is filled, and whether the page is sent over the socket.
   */
  public void initialize(ServerCore coreIf,Socket socketIf,boolean exportIf)
  {
    core=coreIf;
    socket=socketIf;
    export=exportIf;
  }

  /**
   * Empty until getReportHtml has loaded its template and reached the output step.
   */
  public String getReportFileName()
  {
    return(reportFileName);
  }

  /**
   * The date fields are not cleared here, so any earlier dates still go into the query options in
   * loadData.
   */
  public void setByReset(Reset resetIf)
  {
    reset=resetIf;
    byReset=true;
  }

  /**
   * The reset field is not cleared here, so an earlier reset is still passed in the query options.
   */
  public void setByDates(Timestamp fd,Timestamp td)
  {
    fromDate=fd;
    thruDate=td;
    byReset=false;
  }

  /**
   * All three range fields go into the options whatever byReset says. The resulting vector may be
   * null or empty, and getReportHtml handles both.
   */
  public void loadData()
  {
    companyInfo=core.getReceiptPrintSetup();
    TransactionReportOptions rptOpts=new TransactionReportOptions();
    rptOpts.fromDate=fromDate;
    rptOpts.thruDate=thruDate;
    rptOpts.reset=reset;
    transactions=core.getTransactionData(rptOpts);
  }

  /**
   * Returns false only when the template cannot be loaded. A failure writing the file is passed to
   * core.raiseException, and the method still returns true.
   */
  public boolean getReportHtml()
  {
    CompanySetupInfo cs = core.getCompanySetup();
    String dateFormat = "";
    String decimalFormat = "";
    String quantityFormat = "";
    String priceFormat = "";
    double taxableTotal = 0;
    double nonTaxableTotal = 0;
    double taxTotal = 0;

    // An empty vector lets the merge loop run zero times, so the report comes out with all totals
    // at zero.
    if (transactions == null || transactions.isEmpty())
    {
      transactions = new Vector();
    }

    if (export)
    {
      html = core.getWebServer().getTemplateHtml(template + ".tml");
    }
    else
    {
      html = core.getWebServer().getTemplateHtml(template + ".tmpl");
    }
    if (html == null)
    {
      return(false);
    }

    if(export)
    {
      String styles=core.getWebServer().getReportStylesXml();
      html=Utility.replaceDataTag(html,"ReportStylesBlock",styles);
    }

    String dateRun = new SimpleDateFormat(core.getWebServer().getDateFormat()).format(new Date());
    html = Utility.replaceDataTag(html, "DateRun", dateRun);
    SimpleDateFormat dtf = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
    String rangeLine="";
    // Needs the matching setter to have run first: a reset object in reset mode, or both dates in
    // date mode.
    if(byReset)
    {
      rangeLine = "For Till " + reset.till + " Sequence " + reset.sequence;
    }
    else
    {
      rangeLine = "From " + dtf.format(fromDate)+" Through " + dtf.format(thruDate);
    }
    html = Utility.replaceDataTag(html,"Range", rangeLine);

    // Merges every transaction's line items and taxes into two flat lists. Voiding is checked only
    // on line status below, not per transaction.
    ArrayList lineItems = new ArrayList();
    ArrayList taxes = new ArrayList();
    for (int index = 0, len = transactions.size(); index < len; ++index)
    {
      Transaction txn = (Transaction) transactions.get(index);
      lineItems.addAll(txn.lineItems);
      taxes.addAll(txn.taxes);
    }

    // Enumerate line items.
    int lineItemCount = lineItems.size();
    // Each map holds one SummaryTotal accumulator per key: item type for the line-item maps and
    // tax authority for the tax map.
    Hashtable totalTaxable = new Hashtable();
    Hashtable totalNonTaxable = new Hashtable();
    Hashtable totalTaxes = new Hashtable();
    for (int index = 0; index < lineItemCount; ++index)
    {
      LineItem li = (LineItem) lineItems.get(index);
      // Status "V" lines are skipped both here and in the VAT loop, so they add to no total.
      if (li.status.equals("V"))
      {
        continue; // skip voided line items
      }

      // For IL setups, taxability comes from matching the line's tax code against one fixed code
      // string, not from the taxable flag.
      if(cs.country.equals("IL"))
      {
        if(li.taxCode.equals("מעמ"))
        {
          // Running sum per item type: two taxable "Food" lines of 3.00 and 2.50 leave Food at
          // 5.50.
          SummaryTotal total = (SummaryTotal) totalTaxable.get(li.itemType);
          if (total == null)
          {
            total = new SummaryTotal();
          }
          total.name = li.itemType;
          total.total += li.total;
          totalTaxable.put(li.itemType, total);
        }
        else
        {
          SummaryTotal total = (SummaryTotal) totalNonTaxable.get(li.itemType);
          if (total == null)
          {
            total = new SummaryTotal();
          }
          total.name = li.itemType;
          total.total += li.total;
          totalNonTaxable.put(li.itemType, total);
        }
      }
      else
      {
        if(li.taxable)
        {
          SummaryTotal total = (SummaryTotal) totalTaxable.get(li.itemType);
          if (total == null)
          {
            total = new SummaryTotal();
          }
          total.name = li.itemType;
          total.total += li.total;
          totalTaxable.put(li.itemType, total);
        }
        else
        {
          SummaryTotal total = (SummaryTotal) totalNonTaxable.get(li.itemType);
          if (total == null)
          {
            total = new SummaryTotal();
          }
          total.name = li.itemType;
          total.total += li.total;
          totalNonTaxable.put(li.itemType, total);
        }
      }
    }


    // Enumerate taxes.
    for (int index = 0, len = taxes.size(); index < len; ++index)
    {
      Taxes tax = (Taxes) taxes.get(index);
      // These per-authority sums are shown only for US setups; other countries ignore this map.
      SummaryTotal total = (SummaryTotal) totalTaxes.get(tax.authority);
      if (total == null)
      {
        total = new SummaryTotal();
      }
      total.name = tax.authority;
      total.total += tax.amount;
      totalTaxes.put(tax.authority, total);
    }

    // Row and block patterns are captured before any replacement. Each format block is read and
    // then cleared so its raw pattern does not appear in the page.
    String rptFields = Utility.getDataBlockContents("TaxBlock", html);
    String taxableFields = Utility.getDataBlockContents("TaxableBlock", html);
    String nonTaxableFields = Utility.getDataBlockContents("NonTaxableBlock", html);

    String taxableTypeFields = Utility.getDataBlockContents("TaxableTypeBlock", html);
    String nonTaxableTypeFields = Utility.getDataBlockContents("TaxableTypeBlock", html);
    dateFormat = Utility.getDataBlockContents("DateFormat", html);
    html = Utility.replaceBlock(html, "DateFormat", "");
    decimalFormat = Utility.getDataBlockContents("CurrencyFormat", html);
    html = Utility.replaceBlock(html, "CurrencyFormat", "");
    priceFormat = Utility.getDataBlockContents("PriceFormat", html);
    html = Utility.replaceBlock(html, "PriceFormat", "");
    quantityFormat = Utility.getDataBlockContents("QuantityFormat", html);
    html = Utility.replaceBlock(html, "QuantityFormat", "");


    // With no receipt setup the company tags are blanked, so no placeholders remain in the output.
    if(companyInfo != null)
    {
      html = Utility.replaceDataTag(html, "CompanyName", companyInfo.companyName);
      html = Utility.replaceDataTag(html, "CompanyAddress1", companyInfo.companyAddress1);
      html = Utility.replaceDataTag(html, "CompanyAddress2", companyInfo.companyAddress2);
      html = Utility.replaceDataTag(html, "CompanyCity", companyInfo.companyCity);
      html = Utility.replaceDataTag(html, "CompanyState", companyInfo.companyState);
      html = Utility.replaceDataTag(html, "CompanyZip", companyInfo.companyZip);
    }
    else
    {
      html = Utility.replaceDataTag(html, "CompanyName", "");
      html = Utility.replaceDataTag(html, "CompanyAddress1", "");
      html = Utility.replaceDataTag(html, "CompanyAddress2", "");
      html = Utility.replaceDataTag(html, "CompanyCity", "");
      html = Utility.replaceDataTag(html, "CompanyState", "");
      html = Utility.replaceDataTag(html, "CompanyZip", "");
    }

    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
    // df formats every money figure in the report, including row totals and grand totals.
    DecimalFormat df = new DecimalFormat(decimalFormat);
    DecimalFormat qf = new DecimalFormat(quantityFormat);
    DecimalFormat pf = new DecimalFormat(priceFormat);

    // Generate taxable tax type fields.
    StringBuilder taxableTypeBlock = new StringBuilder();
    StringBuilder nonTaxableTypeBlock = new StringBuilder();
    StringBuilder taxTypeBlock = new StringBuilder();
    // Rows are sorted by case-insensitive name, so their order does not depend on Hashtable
    // iteration.
    ArrayList taxable = new ArrayList(totalTaxable.values());
    Collections.sort(taxable,new SummaryCompare());
    for(int index = 0, len = taxable.size(); index < len; ++index)
    {
      SummaryTotal total = (SummaryTotal)taxable.get(index);
      // The group total builds up while rows are emitted, and it is reused for the grand totals
      // below.
      taxableTotal += total.total;
      String code = Utility.replaceDataTag(taxableTypeFields, "TaxableTypeName", total.name);
      code = Utility.replaceDataTag(code, "TaxableTypeTotal", df.format(total.total));
      taxableTypeBlock.append(code);
    }
    taxableFields = Utility.replaceBlock(taxableFields, "TaxableTypeBlock", taxableTypeBlock.toString());
    taxableFields = Utility.replaceDataTag(taxableFields, "TaxableTotal", df.format(taxableTotal));
    html = Utility.replaceBlock(html, "TaxableBlock", taxableFields);

    // Generate non-taxable tax type fields.
    ArrayList nonTaxable = new ArrayList(totalNonTaxable.values());
    Collections.sort(nonTaxable, new SummaryCompare());
    for(int index = 0, len = nonTaxable.size(); index < len; ++index)
    {
      SummaryTotal total = (SummaryTotal)nonTaxable.get(index);
      nonTaxableTotal += total.total;
      String code = Utility.replaceDataTag(nonTaxableTypeFields, "TaxableTypeName", total.name);
      code = Utility.replaceDataTag(code, "TaxableTypeTotal", df.format(total.total));
      nonTaxableTypeBlock.append(code);
    }
    nonTaxableFields = Utility.replaceBlock(nonTaxableFields, "NonTaxableTypeBlock", nonTaxableTypeBlock.toString());
    nonTaxableFields = Utility.replaceDataTag(nonTaxableFields, "NonTaxableTotal", df.format(nonTaxableTotal));
    html = Utility.replaceBlock(html, "NonTaxableBlock", nonTaxableFields);

    // Generate tax fields.
    String taxFields = Utility.getBlock("TaxDetailBlock", rptFields);
    // Countries other than US, CA, IL and UK produce no tax rows, and taxTotal stays 0.
    if(cs.country.compareTo("US") == 0)
    {
      ArrayList taxes2 = new ArrayList(totalTaxes.values());
      Collections.sort(taxes2, new SummaryCompare());
      for(int index = 0, len = taxes2.size(); index < len; ++index)
      {
        SummaryTotal total = (SummaryTotal)taxes2.get(index);
        taxTotal += total.total;
        String code = Utility.replaceDataTag(taxFields, "TaxCode", total.name);
        code = Utility.replaceDataTag(code, "TaxTotal", df.format(total.total));
        taxTypeBlock.append(code);
      }
    }
    if(cs.country.compareTo("CA") == 0 || cs.country.compareTo("IL") == 0 || cs.country.compareTo("UK") == 0)
    {
      // get VAT records by code
      POSDataContainer vatTaxCodes = core.getVatRecords();

      // Maps each VAT code to its record so a row label can add the code's description.
      Hashtable vatT = new Hashtable();

      if (vatTaxCodes != null)
      {
        for (int i = 0, len = vatTaxCodes.size(); i < len; i++)
        {
          ValueAddedTax vt = (ValueAddedTax) vatTaxCodes.get(i);
          vatT.put(vt.code, vt);
        }
      }

      // create a hashmap only when tax type is VAT
      HashMap vatTotals = new HashMap();

      // sum the VAT amounts per tax code
      for (int index = 0; index < lineItems.size(); index++)
      {
        LineItem li1 = (LineItem) lineItems.get(index);
        if (li1.status.equals("V"))
        {
          continue; // skip voided line items
        }
        try
        {
          // Per-code sum of both VAT amounts: lines on code A with 1.00 + 0.50 and then 2.00 + 0
          // give A = 3.50.
          if (vatTotals.containsKey(li1.taxCode))
          {
            Double summatedVat =
                ((Double) vatTotals.get(li1.taxCode) + (li1.vatTax1 + li1.vatTax2));
            vatTotals.remove(li1.taxCode);
            vatTotals.put(li1.taxCode, summatedVat);
          }
          else
          {
            vatTotals.put(li1.taxCode, li1.vatTax1 + li1.vatTax2);
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }

      // VAT rows come out in HashMap iteration order and are not sorted like the other groups.
      Iterator iter = vatTotals.entrySet().iterator();
      while (iter.hasNext())
      {
        Map.Entry entry = (Map.Entry) iter.next();
        String vatKey = (String) entry.getKey();
        Double vatVal = (Double) entry.getValue();

        // The row label is the tax code, plus " - " and that code's description when the VAT
        // records have it.
        ValueAddedTax vatRec = (ValueAddedTax) vatT.get(vatKey);
        String code = Utility.replaceDataTag(taxFields, "TaxCode",
                                             vatKey +
                                             (vatRec != null ? " - " + vatRec.description : ""));
        code = Utility.replaceDataTag(code, "TaxTotal", df.format(vatVal));
        taxTypeBlock.append(code);
        taxTotal += vatVal.doubleValue();

        // Removing through the iterator is the permitted way to delete entries during this loop.
        // The map is local, so it is empty afterwards.
        iter.remove();
      }
    }
    rptFields = Utility.replaceBlock(rptFields, "TaxDetailBlock", taxTypeBlock.toString());
    rptFields = Utility.replaceDataTag(rptFields, "TaxTotal", df.format(taxTotal));
    html = Utility.replaceBlock(html, "TaxBlock", rptFields);

    html = Utility.replaceDataTag(html, "ReportTaxableTotal", df.format(taxableTotal));
    html = Utility.replaceDataTag(html, "ReportNontaxableTotal", df.format(nonTaxableTotal));
    html = Utility.replaceDataTag(html, "ReportTaxTotal", df.format(taxTotal));
    // The grand total adds all three groups: taxable 100.00, non-taxable 20.00 and tax 8.00 report
    // 128.00.
    html = Utility.replaceDataTag(html, "ReportTotal", df.format(taxableTotal + nonTaxableTotal + taxTotal));
    html = Utility.replaceDataTag(html, "Errors", "");

    // The page is sent before the file is written, so a write failure does not stop the response.
    if (!export)
    {
      core.getWebServer().sendHtmlResponse(socket, html, true, true);
    }

    if(export)
    {
      reportFileName=core.getWebServer().getReportPath()+template+".xml";
    }
    else
    {
      reportFileName=core.getWebServer().getReportPath()+template+".html";
    }

    try
    {
      // The page is written to the report path in both modes, replacing the file from any earlier
      // run with the same name.
      Utility.writeXml(reportFileName,html);
    }
    catch(IOException e)
    {
      core.raiseException(e);
    }

    return (true);
  }

  /**
   * Does nothing; no generation step checks for cancellation.
   */
  public void abort() {}

  /**
   * Mutable accumulator: the name is set on every update and the total builds up as lines or taxes
   * are added.
   */
  class SummaryTotal
  {
    public String name = "";
    public double total = 0;
  }

  /**
   * Orders SummaryTotal objects by name, ignoring case, so "bakery" sorts before "Deli". If either
   * object is not a SummaryTotal, the result is 0 and the pair is treated as equal.
   */
  public class SummaryCompare implements Comparator
  {
       @Override
       public int compare(Object obj1, Object obj2)
       {
           if(obj1.getClass() != SummaryTotal.class)
           {
             return 0;
           }
           if(obj2.getClass() != SummaryTotal.class)
           {
             return 0;
           }
           return ((SummaryTotal) obj1).name.compareToIgnoreCase(((SummaryTotal) obj2).name);
       }
  }
}
