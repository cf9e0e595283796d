/*
 * Builds the active sale prices report, which lists every sale price in effect at the moment data
 * is loaded, following the ReportObject sequence of initialize, loadData and then getReportHtml.
 * loadData filters the core's sale prices into the shared salePrices vector and keeps the company
 * info, and getReportHtml turns both into page text using formats and labels held inside the
 * template itself. The date and reset setters are empty, so the report always reflects the current
 * time. Output is either sent to the socket and saved as .html, or, when exporting, saved as .xml
 * only.
 */
package QuameNix;

import MilaRa.ReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.SalePrice;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

//==============================================================================================================================================
//
public class ActiveSalePrices implements ReportObject
{
   /**
    * The root gets .tml or .tmpl appended to pick the template, and .xml or .html appended to name
    * the saved report, depending on export.
    */
   static final String template = "active_sale_prices";          // template file name root (no path)

   ServerCore        core = null;                     // application core interface
   Socket            socket = null;                   // socket on which to respond
   ReceiptPrintSetup companyInfo = null;              // company information
   /**
    * Filled by loadData with prices active at load time; loadData leaves it unchanged when the
    * core returns no prices, and getReportHtml replaces null with an empty Vector.
    */
   Vector            salePrices = null;               // Vector of SalePrice
   String            html = "";                       // html for current page
   boolean           export = false;                  // true if exporting to report file
   String            reportFileName = "";             // full path to report file

   //-----------------------------------------------------------------------------------------------------------------------------------------------
   //
   public ActiveSalePrices()
   {
   }

   //-----------------------------------------------------------------------------------------------------------------------------------------------
   //
   public void initialize( ServerCore core, Socket socket, boolean export  )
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
   public void setByDates( Timestamp fromDate, Timestamp thruDate )
   {
   }

   //-----------------------------------------------------------------------------------------------------------------------------------------------
   //
   public void setByReset( Reset reset )
   {
   }

   //-----------------------------------------------------------------------------------------------------------------------------------------------
   // load data for report
   //
   public void loadData()
   {
      // get company info
      companyInfo = core.getReceiptPrintSetup();
      {
      Timestamp now = null;

      // get all sale prices
      Vector allSalePrices = core.getAllSalePrices();
      if (allSalePrices != null && !allSalePrices.isEmpty())
      {
         // add active sale prices
         salePrices = new Vector();
         // A single timestamp is taken so every price is tested against the same instant.
         now = new Timestamp( new Date().getTime() );
         int numPrices = allSalePrices.size();
         for (int p=0; p<numPrices; p++)
         {
           SalePrice price = (SalePrice)allSalePrices.get( p );
           // A price counts only when both ends are set and now lies strictly between them; one
           // starting or ending exactly at now is excluded, as are open-ended prices with a null
           // start or end.
           if (price.start != null && price.end != null &&
               price.start.getTime() < now.getTime() &&
               price.end.getTime() > now.getTime())
           {
             salePrices.add( price );
           }
         }
      }
      }
   }

   //-----------------------------------------------------------------------------------------------------------------------------------------------
   // build report html
   //
   public boolean getReportHtml()
   {
      // check for trivial case
      if (salePrices == null || salePrices.isEmpty())
        // initialize empty
        salePrices = new Vector();

      // get web server report template
      if (export)
         html = core.getWebServer().getTemplateHtml( template+".tml" );
      else
         html = core.getWebServer().getTemplateHtml( template+".tmpl" );
      // A missing template is the only case that returns false; nothing is sent or written then.
      if (html == null)
         return false;
      if (export)
      {
        // if exporting, add report style DataBlocks if configured and report style file is available
        String xml = core.getWebServer().getReportStylesXml();
        // Export templates carry a ReportStylesBlock tag that receives the web server's report
        // style XML.
        html = Utility.replaceDataTag( html, "ReportStylesBlock", xml );
      }

      // build report
      {
      String dateFormat, currencyFormat, quantityFormat, percentFormat, priceRow, onItemDescription, onTypeDescription, tmp;
      tmp = new SimpleDateFormat( core.getWebServer().getDateFormat() ).format( new Date() );
      html = Utility.replaceDataTag( html, "DateRun", tmp );
      // The row template is kept here, and the whole PriceBlock is replaced by the built rows near
      // the end.
      priceRow = Utility.getDataBlockContents( "PriceBlock", html );
      dateFormat = Utility.getDataBlockContents( "DateFormat", html );
      // Each template block holding a format pattern or label is read first and then stripped, so
      // its text never shows in the finished page.
      html = Utility.replaceBlock( html, "DateFormat", "" );
      percentFormat = Utility.getDataBlockContents( "PercentFormat", html );
      html = Utility.replaceBlock( html, "PercentFormat", "" );
      quantityFormat = Utility.getDataBlockContents( "QuantityFormat", html );
      html = Utility.replaceBlock( html, "QuantityFormat", "" );
      currencyFormat = Utility.getDataBlockContents( "PriceFormat", html );
      html = Utility.replaceBlock( html, "PriceFormat", "" );
      onItemDescription = Utility.getDataBlockContents( "OnItemDescription", html );
      html = Utility.replaceBlock( html, "OnItemDescription", "" );
      onTypeDescription = Utility.getDataBlockContents( "OnTypeDescription", html );
      html = Utility.replaceBlock( html, "OnTypeDescription", "" );
      // The color blocks are stripped from the page so their contents never appear in the output.
      Utility.getDataBlockContents( "NegativeColor", html );
      html = Utility.replaceBlock( html, "NegativeColor", "" );
      Utility.getDataBlockContents( "DiscountColor", html );
      html = Utility.replaceBlock( html, "DiscountColor", "" );
      Utility.getDataBlockContents( "PositiveColor", html );
      html = Utility.replaceBlock( html, "PositiveColor", "" );
      Utility.getDataBlockContents( "IncreaseColor", html );
      html = Utility.replaceBlock( html, "IncreaseColor", "" );

      // set up formatters
      SimpleDateFormat df = new SimpleDateFormat( dateFormat );
      // The patterns come from the template, so a malformed pattern makes these format
      // constructors throw.
      DecimalFormat pf = new DecimalFormat( currencyFormat );
      DecimalFormat qf = new DecimalFormat( quantityFormat );
      DecimalFormat perf = new DecimalFormat( percentFormat );
      StringBuilder sb = new StringBuilder();

      // set company info
      if (companyInfo != null)
      {
        // Each company tag gets a value in both branches, so no company placeholder is left in the
        // page when companyInfo is null.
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

      // add sale price rows
      int numPrices = salePrices.size();
      for (int p=0; p<numPrices; p++)
      {
        SalePrice price = (SalePrice)salePrices.get( p );
        String name = "", discount = "", description = "";

        // A non-empty group takes precedence over the item, and the template's group or item label
        // is chosen to match.
        if (price.group != null && price.group.length() > 0)
        {
          // price is on group
          name = price.group;
          description = onTypeDescription;
        }
        else
        {
          // price is on item
          name = price.item;
          description = onItemDescription;
        }

        // A forPrice within 0.0001 of zero counts as zero; for example quantity 3 with forPrice 10
        // gives qf's 3, then " for ", then pf's 10, while forPrice 0 with discount 15 shows only
        // the percent-formatted 15.
        if (price.forPrice < -0.0001 || price.forPrice > 0.0001)
          // price is quantity for fixed price
          discount = qf.format(price.quantity) + " for " + pf.format( price.forPrice );
        else
          // price is percentage discount
          discount = perf.format( price.discount );

        // Start and End can be formatted without null checks because loadData admits only prices
        // with both dates set.
        sb.append( Utility.replaceDataTag( Utility.replaceDataTag( Utility.replaceDataTag( Utility.replaceDataTag( Utility.replaceDataTag( priceRow,
                                                                  "Name", name ),
                                                                  "Description", description ),
                                                                  "Start", df.format( price.start ) ),
                                                                  "End", df.format( price.end ) ),
                                                                  "Discount", discount ) );
      }

      // replace price rows with prices
      html = Utility.replaceBlock( html, "PriceBlock", sb.toString() );
      // The Errors tag is blanked because this report produces no error text.
      html = Utility.replaceDataTag( html, "Errors", "" );
      }

      // Without export the page goes back on the socket first and is then also saved to disk.
      if (!export)
         core.getWebServer().sendHtmlResponse( socket, html, true, true );

      if (export)
         reportFileName = core.getWebServer().getReportPath() + template + ".xml";
      else
         reportFileName = core.getWebServer().getReportPath() + template + ".html";
      try
      {
        // Both the .xml and .html outputs are written with the same call; a write failure goes to
        // core.raiseException and the method still returns true.
        Utility.writeXml( reportFileName, html );
      }
      catch (IOException ex)
      {
        core.raiseException( ex );
      }

      return true;
   }
}
