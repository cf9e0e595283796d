/*
 * Builds a report of check payments, meaning tenders whose tender code has type "$", taken from
 * transactions for one till reset or a date range, with a row per tender and a grand total.
 * Callers run initialize, then setByReset or setByDates, then loadData and finally getReportHtml;
 * the byReset flag set by the setters decides both which filter loadData sends to the core and
 * which range text the page shows. loadData keeps the company info and the transactions sorted by
 * invoice date, and getReportHtml formats them with patterns read from template blocks. Check
 * details are taken from up to five labeled fields in each tender's response data.
 */
package QuameNix;

import MilaRa.ReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.Tender;
import QuasaLix.TenderCode;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

//==============================================================================================================================================
//
public class ChecksReport implements ReportObject
{
   /**
    * Suffixed with .tml or .tmpl to choose the template, and with .xml or .html for the saved
    * report file.
    */
   static final String template = "checks_report";      // template file name root (no path)

   ServerCore        core = null;                     // application core interface
   Socket            socket = null;                   // socket on which to respond
   ReceiptPrintSetup companyInfo = null;              // company information
   Vector            transactions = null;             // Vector of Transaction with check payments
   /**
    * Whichever setter is called last wins; the other mode's fields are kept but ignored.
    */
   boolean           byReset = false;                 // transactions by reset if true or by dates if false
   Timestamp         fromDate = null;                 // from date if by dates
   Timestamp         thruDate = null;                 // through date if by dates
   /**
    * Must be non-null when byReset is true, since its till and sequence are read for the range
    * text.
    */
   Reset             reset = null;                    // specific reset requested if by reset
   String            html = "";                       // html for current page
   boolean           export = false;                  // true if exporting to report file
   String            reportFileName = "";             // full path to report file
   /**
    * While this stays empty the UserNameBlock is removed from the page instead of filled.
    */
   String            userName = "";                   // name of user who ran report

   //-----------------------------------------------------------------------------------------------------------------------------------------------
   //
   public ChecksReport()
   {
   }

   //-----------------------------------------------------------------------------------------------------------------------------------------------
   //
   public void initialize( ServerCore core, Socket socket, boolean export )
   {
      this.core = core;
      this.socket = socket;
      this.export = export;
   }

   //-----------------------------------------------------------------------------------------------------------------------------------------------
   //
   public String getReportFileName()
   {
      return reportFileName;
   }

   //-----------------------------------------------------------------------------------------------------------------------------------------------
   //
   public void setByReset( Reset reset )
   {
      this.reset = reset;
      // Clearing or setting the flag here is what switches loadData between a reset query and a
      // date query.
      byReset = true;
   }

   //-----------------------------------------------------------------------------------------------------------------------------------------------
   //
   public void setByDates( Timestamp fromDate, Timestamp thruDate )
   {
      this.fromDate = fromDate;
      this.thruDate = thruDate;
      byReset = false;
   }

   //-----------------------------------------------------------------------------------------------------------------------------------------------
   // load data for report
   //
   public void loadData()
   {
      // get company info
      companyInfo = core.getReceiptPrintSetup();
      // get transactions for specified reset or dates
      TransactionReportOptions trOptions = new TransactionReportOptions();
      // Only one filter is put on the options: the dates in date mode or the reset in reset mode.
      if (!byReset)
      {
        trOptions.fromDate = fromDate;
        trOptions.thruDate = thruDate;
      }
      else
        trOptions.reset = reset;
      // get transactions for report
      transactions = core.getTransactionReportData( trOptions );
      // Sorting is skipped for a null or empty result; getReportHtml later replaces null with an
      // empty Vector.
      if (transactions != null && !transactions.isEmpty())
        // sort transactions by date invoiced
        Collections.sort( transactions, new TransactionDateInvoicedCompare() );
    }

   //-----------------------------------------------------------------------------------------------------------------------------------------------
   // build report html
   //
   public boolean getReportHtml()
   {
      // check for trivial case
      if (transactions == null || transactions.isEmpty())
        // initialize empty
        transactions = new Vector();

      // get web server report template
      if (export)
         html = core.getWebServer().getTemplateHtml( template+".tml" );
      else
         html = core.getWebServer().getTemplateHtml( template+".tmpl" );
      // Returning false on a missing template means nothing is sent or saved.
      if (html == null)
         return false;
      if (export)
      {
        // if exporting, add report style DataBlocks if configured and report style file is available
        String xml = core.getWebServer().getReportStylesXml();
        html = Utility.replaceDataTag( html, "ReportStylesBlock", xml );
      }

      // set report info and loop for items
      {
      String dateFormat, dateTimeFormat, currencyFormat, quantityFormat, priceFormat, tmp;
      // date run
      tmp = new SimpleDateFormat( core.getWebServer().getDateFormat() ).format( new Date() );
      html = Utility.replaceDataTag( html, "DateRun", tmp );
      // date range
      dateTimeFormat = core.getWebServer().getDateTimeFormat();
      SimpleDateFormat dtf = new SimpleDateFormat( dateTimeFormat );
      String range = "";
      // In reset mode the text is the till plus sequence; otherwise both dates are formatted with
      // the server's date-time pattern, so fromDate and thruDate must be set.
      if (byReset)
        range = core.getLiteral( "For Till " ) + reset.till +
                         core.getLiteral( " Sequence " ) + reset.sequence;
      else
        range = " " + core.getLiteral( "From" ) + " " +
                      dtf.format( fromDate ) + " " +
                      core.getLiteral( "Through" ) + " " +
                      dtf.format( thruDate );
      html = Utility.replaceDataTag( html, "Range", range );
      // user name
      if (userName.isEmpty())
        // remove username block
        html = Utility.replaceBlock( html, "UserNameBlock", "" );
      else
      {
        // The block content is filled with the user name and then put back in place of the
        // original block.
        tmp = Utility.getDataBlockContents( "UserNameBlock", html );
        tmp = Utility.replaceDataTag( tmp, "UserName", userName );
        html = Utility.replaceBlock( html, "UserNameBlock", tmp );
      }
      {
      // Both the row template and the outer checks block are read before any blocks are stripped,
      // so each keeps its own placeholders for later filling.
      String checkRow = Utility.getDataBlockContents( "CheckRowBlock", html );
      String checks = Utility.getDataBlockContents( "ChecksBlock", html );
      dateFormat = Utility.getDataBlockContents( "DateFormat", html );
      currencyFormat = Utility.getDataBlockContents( "CurrencyFormat", html );
      // Each format block is read before it is removed; the order of reads and removals matters,
      // since a read after its removal would find nothing.
      html = Utility.replaceBlock( html, "DateFormat", "" );
      priceFormat = Utility.getDataBlockContents( "PriceFormat", html );
      html = Utility.replaceBlock( html, "CurrencyFormat", "" );
      quantityFormat = Utility.getDataBlockContents( "QuantityFormat", html );
      html = Utility.replaceBlock( html, "PriceFormat", "" );
      html = Utility.replaceBlock( html, "QuantityFormat", "" );
      String cashCode = "";
      // get tender codes list
      Vector tenderCodes = core.getTenderCodesList();
      TenderCode tenderCode;
      // When several tender codes have type "$", the last one in the list wins; with none,
      // cashCode stays empty and only tenders with an empty code would match.
      for (int tc=0; tc<tenderCodes.size(); tc++)
      {
        tenderCode = (TenderCode)tenderCodes.get( tc );
        if (tenderCode.tenderType.equals( "$" ))
        {
          // save tender code of type "$"
          cashCode = tenderCode.code;
        }
      }

      // set company info
      if (companyInfo != null)
      {
        html = Utility.replaceDataTag( html, "CompanyName", companyInfo.companyName );
        html = Utility.replaceDataTag( html, "CompanyAddress1", companyInfo.companyAddress1 );
        html = Utility.replaceDataTag( html, "CompanyAddress2", companyInfo.companyAddress2 );
        html = Utility.replaceDataTag( html, "CompanyCity", companyInfo.companyCity );
        html = Utility.replaceDataTag( html, "CompanyState", companyInfo.companyState );
        html = Utility.replaceDataTag( html, "CompanyZip", companyInfo.companyZip );
      }
      else
      {
        // set blank company info
        html = Utility.replaceDataTag( html, "CompanyName", "" );
        html = Utility.replaceDataTag( html, "CompanyAddress1", "" );
        html = Utility.replaceDataTag( html, "CompanyAddress2", "" );
        html = Utility.replaceDataTag( html, "CompanyCity", "" );
        html = Utility.replaceDataTag( html, "CompanyState", "" );
        html = Utility.replaceDataTag( html, "CompanyZip", "" );
      }

      // set up formatters
      SimpleDateFormat df = new SimpleDateFormat( dateFormat );
      DecimalFormat cf = new DecimalFormat( currencyFormat );
      DecimalFormat qf = new DecimalFormat( quantityFormat );
      DecimalFormat pf = new DecimalFormat( priceFormat );
      StringBuilder sb = new StringBuilder();

      // Only the amounts of matched check tenders are summed, not whole transaction totals.
      double total = 0;
      // add transaction check rows
      Collections.sort( transactions, new TransactionDateInvoicedCompare() );
      // add check rows to document and sum check amounts
      int numTrans = transactions.size();
      for (int t=0; t<numTrans; t++)
      {
        Transaction trans = (Transaction)transactions.get( t );
        String row;

        // look for matching tenders
        int numTenders = trans.tendering.size();
        // Every matching tender gets its own row, so a transaction paid with two checks shows up
        // twice with the same invoice number.
        for (int td=0; td<numTenders; td++)
        {
          Tender tender = (Tender)trans.tendering.get( td );
          if (tender.code.equals( cashCode ))
          {
            // have check tender
            row = Utility.replaceDataTag( checkRow, "InvoiceNumber", trans.invoice+"" );

            // substitute check fields
            Hashtable tenderInfo = getCheckDetails( tender.responseData );
            // getCheckDetails presets every key to an empty string, so a check missing a field
            // leaves that tag blank rather than unfilled.
            row = Utility.replaceDataTag( row, "CheckDate", (String)tenderInfo.get( "CheckDate" ) );
            row = Utility.replaceDataTag( row, "CheckNumber", (String)tenderInfo.get( "CheckNumber" ) );
            String bankTag = (String)tenderInfo.get( "BankNumber" );
            String branchTag = (String)tenderInfo.get( "BranchNumber" );
            String accountTag = (String)tenderInfo.get( "AccountNumber" );

            // substitute bank, branch and account fields
            row = Utility.replaceDataTag( row, "BankNumber", bankTag );
            row = Utility.replaceDataTag( row, "BranchNumber", branchTag );
            row = Utility.replaceDataTag( row, "AccountNumber", accountTag );
            // substitute tender amount
            row = Utility.replaceDataTag( row, "Amount", cf.format( tender.amount ) );
            sb.append( row );
            // finally add to total
            total += tender.amount;
          }
        }
      }
      // set total and checks block
      String checksBlock = Utility.replaceDataTag( checks, "Total", cf.format( total ) );
      // The rows are inserted into a copy of the checks block that already carries the total, and
      // that filled block then replaces ChecksBlock in the page.
      checksBlock = Utility.replaceBlock( checksBlock, "CheckRowBlock", sb.toString() );
      html = Utility.replaceBlock( html, "ChecksBlock", checksBlock );

      html = Utility.replaceDataTag( html, "Errors", "" );
      }
      }

      // Without export the page is sent on the socket first and also saved as .html; export only
      // saves the .xml file.
      if (!export)
         core.getWebServer().sendHtmlResponse( socket, html, true, true );

      if (export)
         reportFileName = core.getWebServer().getReportPath() + template + ".xml";
      else
         reportFileName = core.getWebServer().getReportPath() + template + ".html";
      try
      {
        // A failed write is passed to core.raiseException and the method still returns true.
        Utility.writeXml( reportFileName, html );
      }
      catch (IOException ex)
      {
        core.raiseException( ex );
      }

      return true;
   }

   //-----------------------------------------------------------------------------------------------------------------------------------------------
   // get check fields from tender response data
   //
   private Hashtable getCheckDetails( String data )
   {
      String name;
      // Maps the five fixed keys to the check data found, for use as template tag values.
      Hashtable fields = new Hashtable();
      // Response data may hold up to five numbered TenderField elements, each with a FieldName and
      // FieldData pair.
      String tenderFields[] = new String [5];
      tenderFields[0] = Utility.getElement( "TenderField1", data );
      tenderFields[1] = Utility.getElement( "TenderField2", data );
      tenderFields[2] = Utility.getElement( "TenderField3", data );
      tenderFields[3] = Utility.getElement( "TenderField4", data );
      tenderFields[4] = Utility.getElement( "TenderField5", data );

      // Presetting empty values means callers get every key even when the tender carries none of
      // these fields.
      fields.put( "BankNumber", "" );
      fields.put( "BranchNumber", "" );
      fields.put( "AccountNumber", "" );
      fields.put( "CheckNumber", "" );
      fields.put( "CheckDate", "" );

      for (int f=0; f<5; f++)
      {
        name = Utility.getElement( "FieldName", tenderFields[f] );

        // A name matches when it equals, ignoring case, either the localized literal or the plain
        // key; for example FieldName "checknumber" with FieldData "1234" sets CheckNumber to
        // "1234", and a later field with the same name overwrites an earlier one.
        if (name.equalsIgnoreCase( core.getLiteral("BankNumber") ) ||
            name.equalsIgnoreCase( "BankNumber" ))
          fields.put( "BankNumber", Utility.getElement( "FieldData", tenderFields[f] ) );
        else if (name.equalsIgnoreCase( core.getLiteral("BranchNumber") ) ||
            name.equalsIgnoreCase( "BranchNumber" ))
          fields.put( "BranchNumber", Utility.getElement( "FieldData", tenderFields[f] ) );
        else if (name.equalsIgnoreCase( core.getLiteral("AccountNumber") ) ||
            name.equalsIgnoreCase( "AccountNumber" ))
          fields.put( "AccountNumber", Utility.getElement( "FieldData", tenderFields[f] ) );
        else if (name.equalsIgnoreCase( core.getLiteral("CheckNumber") ) ||
            name.equalsIgnoreCase( "CheckNumber" ))
          fields.put( "CheckNumber", Utility.getElement( "FieldData", tenderFields[f] ) );
        else if (name.equalsIgnoreCase( core.getLiteral("CheckDate") ) ||
            name.equalsIgnoreCase( "CheckDate" ))
          fields.put( "CheckDate", Utility.getElement( "FieldData", tenderFields[f] ) );
      }
      // Names matching none of the five keys are ignored.
      return fields;
   }
}
