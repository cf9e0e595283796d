/*
 * Builds a comps report that groups line items by user and then by comp reason, using an HTML
 * template for the screen or an XML template for export. A caller runs initialize first. It then
 * picks a range with setByReset or setByDates, may call setUserName and setShowGraphs, calls
 * loadData to fetch transactions from the ServerCore, and finally calls getReportHtml.
 * getReportHtml pools every transaction's line items into one sorted list and walks it once,
 * closing a reason section at each new reason and a user section at each new user. Per-reason and
 * per-user totals collect in hash tables, which then fill a comp totals section and an optional
 * bar chart. All settings live in instance fields, so each call depends on the calls made before
 * it.
 */
package QuameNix;

import MilaRa.ServerCore;
import MilaRa.UserReportObject;
import MilaRa.Utility;

import QuasaLix.LineItem;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CompsByUser implements UserReportObject
{
   /**
    * Base name for both the template and the output file: "comps_by_user.tml" is read and
    * "comps_by_user.xml" written for export, otherwise "comps_by_user.tmpl" and
    * "comps_by_user.html".
    */
   static final String template = "comps_by_user";

   ServerCore          core               = null;
   Socket              socket             = null;
   ReceiptPrintSetup   companyInfo        = null;
   /**
    * Raw Vector of Transaction objects set by loadData; getReportHtml treats null the same as
    * empty.
    */
   Vector              transactions       = null;
   /**
    * Decides only the header range text: setByReset sets it true and setByDates sets it false, so
    * the later of the two calls wins.
    */
   boolean             byReset            = false;
   Timestamp           fromDate           = null;
   Timestamp           thruDate           = null;
   Reset               reset              = null;
   /**
    * Working copy of the template, rewritten tag by tag in getReportHtml and then sent and written
    * to disk.
    */
   String              html               = "";
   boolean             export             = false;
   /**
    * Stays the empty string until getReportHtml reaches its file-writing step.
    */
   String              reportFileName     = "";
   String              userName           = "";
   boolean             showGraphs         = false;

   @Override
   public void initialize( ServerCore core, Socket socket, boolean export )
   {
      // The export flag later selects the export template and styles, and it stops the socket
      // response from being sent.
      this.core = core;
      this.socket = socket;
      this.export = export;
   }

   @Override
   public String getReportFileName()
   {
      // get the most recently created file name
      return reportFileName;
   }

   @Override
   public void setByReset( Reset reset )
   {
      // Only the till and sequence of this reset go into the header text; earlier dates are left
      // in place and are still copied into the query options in loadData.
      this.reset = reset;
      byReset = true;
   }

   @Override
   public void setByDates( Timestamp fromDate, Timestamp thruDate )
   {
      // Both dates are formatted into the header when byReset is false, so both need to be set
      // before getReportHtml in this mode.
      this.fromDate = fromDate;
      this.thruDate = thruDate;
      byReset = false;
   }

   @Override
   public void setUserName( String userName )
   {
      // Passed on as the user filter in loadData; the default empty string is passed the same way.
      this.userName = userName;
   }

   @Override
   public void setShowGraphs( boolean showGraphs )
   {
      // Only gates the bar chart; when false, the chart tags are blanked and the chart area is
      // hidden.
      this.showGraphs = showGraphs;
   }

   @Override
   public void loadData()
   {
      // get the company info header info
      companyInfo = core.getReceiptPrintSetup();

      // get the transactions
      TransactionReportOptions reportOptions = new TransactionReportOptions();
      // Dates and reset are copied whichever mode is active; byReset itself is not passed to the
      // query.
      reportOptions.fromDate = fromDate;
      reportOptions.thruDate = thruDate;
      reportOptions.reset = reset;
      // Asks for comp reasons only; how the options narrow the result is decided inside
      // getTransactionData.
      reportOptions.compReasonsOnly = true;
      reportOptions.userName = userName;

      // Must run before getReportHtml, or transactions stays null and the report renders with no
      // user sections.
      transactions = core.getTransactionData( reportOptions );
   }

   /**
    * Returns false only when the template cannot be loaded; a failure while writing the file goes
    * to core.raiseException and the method still returns true.
    */
   @Override
   public boolean getReportHtml()
   {
      // Swapping in an empty Vector lets the pooling loop run zero times, giving a report with
      // headers and totals but no rows.
      if (transactions == null || transactions.isEmpty())
      {
         transactions = new Vector();
      }

      // combine all the line items into a single list
      ArrayList allItems = new ArrayList();

      // Items are pooled across transactions, and the ItemsCompReasonsCompare sort below must
      // leave equal users and reasons next to each other, because the grouping loop only notices a
      // change by comparing with the previous item.
      for (int ix = 0, len = transactions.size(); ix < len; ix++)
      {
         allItems.addAll( ((Transaction) transactions.get( ix )).lineItems );
      }

      // sort the items in user order and then comp reason order
      Collections.sort( allItems, new ItemsCompReasonsCompare() );

      // get the html template
      if (export)
      {
         html = core.getWebServer().getTemplateHtml( template + ".tml" );
      }
      else
      {
         html = core.getWebServer().getTemplateHtml( template + ".tmpl" );
      }
      // A missing template ends the report before anything is sent or written, so reportFileName
      // keeps its earlier value.
      if (html == null)
      {
         return false;
      }

      // fix up the xml report for export
      if (export)
      {
         // replace report styles block
         String reportStylesXml = core.getWebServer().getReportStylesXml();
         // Export only: the styles section is filled from the web server's report styles.
         html = Utility.replaceDataTag( html, "ReportStylesBlock", reportStylesXml );
      }

      // format header data
      SimpleDateFormat dateFormat = new SimpleDateFormat( core.getWebServer().getDateFormat() );
      // DateRun is the current time in the web server's date pattern, not a date from the data.
      String dateNow = dateFormat.format( new Date() );

      html = Utility.replaceDataTag( html, "DateRun", dateNow );

      SimpleDateFormat timeFormatter = new SimpleDateFormat( core.getWebServer().getDateTimeFormat() );
      String range;
      // For example, a reset with till 3 and sequence 12 gives "For Till 3 Sequence 12"; otherwise
      // both dates use the date-time pattern.
      if (byReset)
      {
         range = "For Till " + reset.till + " Sequence " + reset.sequence;
      }
      else
      {
         range = "From " + timeFormatter.format( fromDate ) + " Through " + timeFormatter.format( thruDate );
      }

      html = Utility.replaceDataTag( html, "Range", range );

      // get the server block
      String serverBlockTag = "ServerBlock";
      // The three section templates are copied out of html before any rows are built; each row or
      // group fills a fresh copy, and the filled text is put back later with replaceBlock.
      String serverBlock = Utility.getDataBlockContents( serverBlockTag, html );

      // get the comp reason block
      String compReasonBlockTag = "CompReasonBlock";
      String compReasonBlock = Utility.getDataBlockContents( compReasonBlockTag, html );

      // get the line items block
      String lineItemsBlockTag = "LineItemsBlock";
      String allLineItemsBlock = Utility.getDataBlockContents( lineItemsBlockTag, html );

      // delete any unused tags
      String unUsedTagName = "DateFormat";
      // Each format or color section is read before replaceBlock blanks it, because once blanked
      // the text is no longer in html; the values read here drive the formatters and row colors
      // below.
      String dateFormatText = Utility.getDataBlockContents( unUsedTagName, html );
      html = Utility.replaceBlock( html, unUsedTagName, "" );

      unUsedTagName = "CurrencyFormat";
      String currencyFormatText = Utility.getDataBlockContents( unUsedTagName, html );
      html = Utility.replaceBlock( html, unUsedTagName, "" );

      unUsedTagName = "PriceFormat";
      String priceFormatText = Utility.getDataBlockContents( unUsedTagName, html );
      html = Utility.replaceBlock( html, unUsedTagName, "" );

      unUsedTagName = "QuantityFormat";
      String quantityFormatText = Utility.getDataBlockContents( unUsedTagName, html );
      html = Utility.replaceBlock( html, unUsedTagName, "" );

      unUsedTagName = "NegativeColor";
      String negativeColor = Utility.getDataBlockContents( unUsedTagName, html );
      html = Utility.replaceBlock( html, unUsedTagName, "" );

      unUsedTagName = "DiscountColor";
      String discountColor = Utility.getDataBlockContents( unUsedTagName, html );
      html = Utility.replaceBlock( html, unUsedTagName, "" );

      unUsedTagName = "PositiveColor";
      String positiveColor = Utility.getDataBlockContents( unUsedTagName, html );
      html = Utility.replaceBlock( html, unUsedTagName, "" );

      unUsedTagName = "IncreaseColor";
      String increaseColor = Utility.getDataBlockContents( unUsedTagName, html );
      html = Utility.replaceBlock( html, unUsedTagName, "" );

      // update the receipt header block
      if (companyInfo != null)
      {
         // Company tags come from the receipt setup when one exists, and are blanked otherwise so
         // no raw tags remain.
         html = Utility.replaceDataTag( html, "CompanyName", companyInfo.companyName );
         html = Utility.replaceDataTag( html, "CompanyAddress1", companyInfo.companyAddress1 );
         html = Utility.replaceDataTag( html, "CompanyAddress2", companyInfo.companyAddress2 );
         html = Utility.replaceDataTag( html, "CompanyCity", companyInfo.companyCity );
         html = Utility.replaceDataTag( html, "CompanyState", companyInfo.companyState );
         html = Utility.replaceDataTag( html, "CompanyZip", companyInfo.companyZip );
      }
      else
      {
         html = Utility.replaceDataTag( html, "CompanyName", "" );
         html = Utility.replaceDataTag( html, "CompanyAddress1", "" );
         html = Utility.replaceDataTag( html, "CompanyAddress2", "" );
         html = Utility.replaceDataTag( html, "CompanyCity", "" );
         html = Utility.replaceDataTag( html, "CompanyState", "" );
         html = Utility.replaceDataTag( html, "CompanyZip", "" );
      }

      // define the formatters
      SimpleDateFormat simpleDateFormatter = new java.text.SimpleDateFormat( dateFormatText );
      // The number patterns come from the template's own format sections, so the template controls
      // how money, quantity and price values are laid out.
      DecimalFormat moneyFormatter = new java.text.DecimalFormat( currencyFormatText );
      DecimalFormat quantityFormatter = new java.text.DecimalFormat( quantityFormatText );
      DecimalFormat priceFormatter = new java.text.DecimalFormat( priceFormatText );

      // add the line items
      int itemCount = allItems.size();

      // add the server blocks
      StringBuilder serversBlocksBuilder = new StringBuilder();

      // add the comp reason blocks
      StringBuilder compReasonBlocksBuilder = new StringBuilder();

      // add the line item blocks;
      StringBuilder lineItemsBlocksBuilder = new StringBuilder();

      // sum the item total;
      double itemTotal = 0;

      // server totals
      double serverTotal = 0;

      // comp totals
      class CompTotal
      {
         /**
          * Running total for one comp reason across all users; compsTable keys it by the reason
          * text.
          */
         public double amount;
         public String name;
      };

      // Keyed by reason text, so one entry gathers a reason's subtotals from every user.
      Hashtable compsTable = new Hashtable();

      // current server and comp reason
      String firstServer = null;
      // Despite the names, these hold the user and reason of the group currently open; null means
      // no comp item has been seen yet.
      String firstCompReason = null;

      // hash table of server amounts for graphing
      Hashtable serversTable = new Hashtable();


      // Loop state: itemTotal sums the open reason for the open user, and serverTotal sums the
      // open user. The line items builder holds that reason's rows, and the comp reason builder
      // holds the user's finished reason sections.
      for (int rowIx = 0; rowIx < itemCount; rowIx++)
      {
         LineItem item = (LineItem) allItems.get( rowIx );
         // Items whose comp amount lies within 0.0001 of zero are skipped; for example 0.00005 is
         // ignored while -0.25 counts, so negative comps lower the totals.
         if (item.compAmount > 0.0001 || item.compAmount < -0.0001)
         {
            // The first comp item opens both groups, so the change tests below do not fire for it.
            if (firstServer == null)
            {
               firstServer = item.userId;
            }

            if (firstCompReason == null)
            {
               firstCompReason = item.compReason;
            }

            // Users are compared ignoring case, so "ann" followed by "Ann" stays in one section.
            // On a change the open reason is closed before the user section, because the user
            // section embeds the finished reason sections.
            if (item.userId.compareToIgnoreCase( firstServer ) != 0)
            {
               // store the comp total for the comp reason that just ended
               CompTotal compTotal = (CompTotal) compsTable.get( firstCompReason );
               if (compTotal == null)
               {
                  compTotal = new CompTotal();
                  compTotal.amount = 0;
                  compTotal.name = firstCompReason;
               }
               // Adds the finished subtotal to the report-wide total for that reason; for example
               // 5.00 under one user and 3.00 under another gives 8.00.
               compTotal.amount += itemTotal;

               compsTable.put( firstCompReason, compTotal );

               // insert any unfinished line items into there comp reason block
               String thisCompReasonTotalsBlock = Utility.replaceDataTag( compReasonBlock, "CompReason", firstCompReason );
               thisCompReasonTotalsBlock = Utility.replaceDataTag( thisCompReasonTotalsBlock, "CompReasonTotal", moneyFormatter.format( itemTotal ) );
               thisCompReasonTotalsBlock = Utility.replaceBlock( thisCompReasonTotalsBlock, lineItemsBlockTag, lineItemsBlocksBuilder.toString() );

               // put the comp reason block in the builder
               compReasonBlocksBuilder.append( thisCompReasonTotalsBlock );
               // A fresh builder keeps the closed reason's rows out of the next reason.
               lineItemsBlocksBuilder = new StringBuilder();

               // insert any unfinished comp reason blocks into the finished server block
               String serverBlockDone = serverBlock;
               serverBlockDone = Utility.replaceDataTag( serverBlockDone, "Server", firstServer );
               // ServerTotal is the closing user's sum over all of their reasons.
               serverBlockDone = Utility.replaceDataTag( serverBlockDone, "ServerTotal", moneyFormatter.format( serverTotal ) );
               serverBlockDone = Utility.replaceBlock( serverBlockDone, compReasonBlockTag, compReasonBlocksBuilder.toString() );

               // save for graph
               serversTable.put( firstServer, serverTotal );

               // start the new comp reason
               firstCompReason = item.compReason;
               // Moving to the new item's reason here stops the reason-change test below from
               // closing an empty group for the same item.
               compReasonBlocksBuilder = new StringBuilder();

               // put the new server block into the builder
               serversBlocksBuilder.append( serverBlockDone );

               // start the new server
               firstServer = item.userId;

               // Both totals are cleared only after the old user's section is built, and the
               // current item is added to them afterwards.
               itemTotal = 0;

               serverTotal = 0;
            }

            // check for a new comp reason
            if (item.compReason.compareToIgnoreCase( firstCompReason ) != 0)
            {
               // store the comp total for the comp reason that just ended
               CompTotal compTotal = (CompTotal) compsTable.get( firstCompReason );
               // Reason change within the same user: the same closing steps as above, but the user
               // section stays open.
               if (compTotal == null)
               {
                  compTotal = new CompTotal();
                  compTotal.amount = 0;
                  compTotal.name = firstCompReason;
               }
               compTotal.amount += itemTotal;

               compsTable.put( firstCompReason, compTotal );

               // insert any unfinished line items into there comp reason block
               String thisCompReasonTotalsBlock = Utility.replaceDataTag( compReasonBlock, "CompReason", firstCompReason );
               thisCompReasonTotalsBlock = Utility.replaceDataTag( thisCompReasonTotalsBlock, "CompReasonTotal", moneyFormatter.format( itemTotal ) );
               thisCompReasonTotalsBlock = Utility.replaceBlock( thisCompReasonTotalsBlock, lineItemsBlockTag, lineItemsBlocksBuilder.toString() );

               // put the comp reason block in the builder
               compReasonBlocksBuilder.append( thisCompReasonTotalsBlock );
               lineItemsBlocksBuilder = new StringBuilder();

               // start the new comp reason
               firstCompReason = item.compReason;

               // Only the reason subtotal restarts; serverTotal keeps running because the user
               // continues.
               itemTotal = 0;
            }

            // items foot to total extention
            itemTotal += item.compAmount;

            // tally server total
            serverTotal += item.compAmount;

            // replace the item tags
            String thisItemBlock = allLineItemsBlock;

            // Each row starts from an unfilled copy of the line items template.
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "TransactionNumber", "" + item.transaction );
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "ItemCode", item.itemId );
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "ItemDescription", item.itemDescription );
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "Price", priceFormatter.format( item.price ) );
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "Quantity", quantityFormatter.format( item.quantity ) );
            // Money values use the currency pattern, while unit values such as price, list and
            // cost use the price pattern.
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "Extention", moneyFormatter.format( item.total ) );
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "List", priceFormatter.format( item.list ) );
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "OriginalPice", priceFormatter.format( item.originalPrice ) );
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "Cost", priceFormatter.format( item.cost ) );
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "Till", item.till );
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "Sequence", "" + item.sequence );
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "CompAmount", moneyFormatter.format( item.compAmount ) );
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "User", item.userId );
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "ItemType", item.itemType );
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "VatTax1", moneyFormatter.format( item.vatTax1 ) );
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "VatTax2", moneyFormatter.format( item.vatTax2 ) );
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "VatGross", moneyFormatter.format( item.vatGross ) );
            // Unit price with VAT is vatGross divided by quantity, for example 12.00 over quantity
            // 3 gives 4.00; a zero quantity yields an empty string instead of a division.
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "PriceVatIncluded", item.quantity != 0 ? moneyFormatter.format( item.vatGross / item.quantity ) : "" );
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "SerialNumber", item.serialNumber );
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "CarryOut", (item.carryOut ? "Carry Out" : "") );
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "CompReason", item.compReason );
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "CompAmount", moneyFormatter.format( item.compAmount ) );

            // assume the price is changed in a positive way
            String posChangeColor = positiveColor;

            // determine if price changed
            if (item.originalPrice > item.price && item.changedPrice.trim().length() > 0)
            {
               // A discount shows only when the price fell and changedPrice is non-blank; for
               // example original 10.00 now 8.00 takes the discount color.
               posChangeColor = discountColor;
            }
            // A rise with a non-blank changedPrice takes the increase color; equal prices keep the
            // positive color.
            if (item.originalPrice < item.price && item.changedPrice.trim().length() > 0)
            {
               posChangeColor = increaseColor;
            }

            // negative quantities show price and extention in the negative color
            String quantityColor = positiveColor;
            // Quantities below -0.001 replace any discount or increase color on price and
            // extension, because this test runs after those.
            if (item.quantity < -.001)
            {
               posChangeColor = negativeColor;
            }
            // QuantityColor always receives the positive color value.
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "QuantityColor", quantityColor );

            // replace the price colors
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "PriceColor", posChangeColor );
            // Price and extension share one color per row.
            thisItemBlock = Utility.replaceDataTag( thisItemBlock, "ExtentionColor", posChangeColor );

            // put this line item in the group builder
            lineItemsBlocksBuilder.append( thisItemBlock );

            // remember this comp reason
            firstCompReason = item.compReason;
         }
      }

      // After the loop the last reason and user are still open; a non-null reason means at least
      // one comp item was seen, and the reason is closed before the user, as inside the loop.
      if (firstCompReason != null)
      {
         // store the comp total for the comp reason that just ended
         CompTotal compTotal = (CompTotal) compsTable.get( firstCompReason );
         if (compTotal == null)
         {
            compTotal = new CompTotal();
            compTotal.amount = 0;
            compTotal.name = firstCompReason;
         }
         compTotal.amount += itemTotal;

         compsTable.put( firstCompReason, compTotal );

         // insert any unfinished line items into there comp reason block
         String thisCompReasonTotalsBlock = Utility.replaceDataTag( compReasonBlock, "CompReason", firstCompReason );
         thisCompReasonTotalsBlock = Utility.replaceDataTag( thisCompReasonTotalsBlock, "CompReasonTotal", moneyFormatter.format( itemTotal ) );
         thisCompReasonTotalsBlock = Utility.replaceBlock( thisCompReasonTotalsBlock, lineItemsBlockTag, lineItemsBlocksBuilder.toString() );

         // put the comp reason block in the builder
         compReasonBlocksBuilder.append( thisCompReasonTotalsBlock );
      }

      // finish the last server block
      if (firstServer != null)
      {
         // The remaining reason sections go into the final user section, whose total is also
         // stored for the chart.
         String serverBlockDone = serverBlock;
         serverBlockDone = Utility.replaceDataTag( serverBlockDone, "Server", firstServer );
         serverBlockDone = Utility.replaceDataTag( serverBlockDone, "ServerTotal", moneyFormatter.format( serverTotal ) );
         serverBlockDone = Utility.replaceBlock( serverBlockDone, compReasonBlockTag, compReasonBlocksBuilder.toString() );
         serversBlocksBuilder.append( serverBlockDone );

         // save for graph
         serversTable.put( firstServer, serverTotal );
      }

      // get report totals
      double reportTaxableTotal = 0;
      double reportNontaxableTotal = 0;
      double reportTaxTotal = 0;
      double reportGrandTotal = 0;

      // replace the report grand total into the top of the report
      html = Utility.replaceDataTag( html, "ReportTaxableTotal", moneyFormatter.format( reportTaxableTotal ) );
      html = Utility.replaceDataTag( html, "ReportNontaxableTotal", moneyFormatter.format( reportNontaxableTotal ) );
      html = Utility.replaceDataTag( html, "ReportTaxTotal", moneyFormatter.format( reportTaxTotal ) );
      html = Utility.replaceDataTag( html, "ReportTotal", moneyFormatter.format( reportGrandTotal ) );

      // replace the server blocks
      html = Utility.replaceBlock( html, serverBlockTag, serversBlocksBuilder.toString() );

      // get the comp area totals block
      String compAreaTotalsBlockTag = "CompTotalsBlock";
      // Read only after the user sections are inserted; one copy is filled for each reason in
      // compsTable.
      String compAreaTotalsBlock = Utility.getDataBlockContents( compAreaTotalsBlockTag, html );

      // build the comp area totals blocks
      StringBuilder compAreaTotalsBuilder = new StringBuilder();

      // list the comp totals
      ArrayList compTotalsList = new ArrayList( compsTable.values() );

      // Order follows the Hashtable's value enumeration, so the totals are not sorted by reason or
      // amount.
      for (int ix = 0, len = compTotalsList.size(); ix < len; ix++)
      {
         CompTotal compTotal = (CompTotal) compTotalsList.get( ix );
         String compTotalsBlock = compAreaTotalsBlock;

         compTotalsBlock = Utility.replaceDataTag( compTotalsBlock, "CompTotalReason", compTotal.name );
         compTotalsBlock = Utility.replaceDataTag( compTotalsBlock, "CompTotalAmount", moneyFormatter.format( compTotal.amount ) );

         compAreaTotalsBuilder.append( compTotalsBlock );
      }

      // replace the area totals block
      html = Utility.replaceBlock( html, compAreaTotalsBlockTag, compAreaTotalsBuilder.toString() );

      // clear any error string
      html = Utility.replaceDataTag( html, "Errors", "" );

      /////////////////////////////////////////////////
      // replace the server comps graph
      /////////////////////////////////////////////////
      DecimalFormat barChartFormatter = new java.text.DecimalFormat( "#0.00;-#0.00" );
      // The chart is drawn only when requested and at least one user had comp items.
      if (showGraphs && serversTable.isEmpty() == false)
      {
         // Ten colors handed out in turn, one per bar.
         String[] barColor =
         {
            "#6495ED", "#DAA520", "#DC143C", "#2E8B57", "#708090",
            "#8B4513", "#000080", "#3CB371", "#FA8072", "#4B0082"
         };

         StringBuilder barChartLabels = new StringBuilder();
         StringBuilder barChartColors = new StringBuilder();
         StringBuilder barChartData = new StringBuilder();

         int barCount = 0;
         // Keys come in Hashtable order, so bar order is not alphabetical.
         Enumeration e = serversTable.keys();
         while (e.hasMoreElements())
         {
            // prep this bar values
            String labelText = (String) e.nextElement();
            // The cast unboxes the Double stored by put.
            double dataValue = (double) serversTable.get( labelText );

            // generate label text
            if (barChartLabels.length() == 0)
            {
               // Labels are single-quoted and comma-separated, for example 'ann', 'bob'.
               barChartLabels.append( "'" + labelText + "'" );
            }
            else
            {
               barChartLabels.append( ", " + "'" + labelText + "'" );
            }

            // generate color text
            String colorText = "";

            colorText = barColor[ barCount ];

            if (barChartColors.length() == 0)
            {
               barChartColors.append( "'" + colorText + "'" );
            }
            else
            {
               barChartColors.append( ", " + "'" + colorText + "'" );
            }

            // generate the data point
            if (barChartData.length() == 0)
            {
               // Bars use the absolute value with two decimals, so -12.5 is drawn as 12.50.
               barChartData.append( barChartFormatter.format( Math.abs( dataValue ) ) );
            }
            else
            {
               barChartData.append( ", " + barChartFormatter.format( Math.abs( dataValue ) ) );
            }

            // cycle through the bar colors
            if (++barCount > 9)
            {
               // The counter wraps after ten bars, so the eleventh user reuses the first color.
               barCount = 0;
            }
         }

         // build the chart data
         String labelsText = "labels: [" + barChartLabels + "],\r\n";
         String colorsText = "  fillColor: [" + barChartColors + "],\r\n";
         String dataText = "  data: [" + barChartData + "]\r\n";

         // One dataset holding the labels, per-bar fill colors, a fixed stroke color and the data
         // list, placed into the BarChartData tag.
         String barChartElement = labelsText + "datasets:\r\n[{\r\n" + colorsText + "  strokeColor: '#FFFFFF', \r\n" + dataText + "}]";

         html = Utility.replaceDataTag( html, "BarChartData", barChartElement );
         // ShowChartData receives a CSS display value that shows or hides the chart area.
         html = Utility.replaceDataTag( html, "ShowChartData", "display: inline-block;" );
      }
      else
      {
         html = Utility.replaceDataTag( html, "BarChartData", "" );
         html = Utility.replaceDataTag( html, "ShowChartData", "display: none;" );
      }

      // send the html
      if (export == false)
      {
         // Only the screen report goes back over the socket; the export is written to a file only.
         core.getWebServer().sendHtmlResponse( socket, html, true, true );
      }

      // create the html report
      if (export)
      {
         // The file goes under the web server's report path, with the extension set by export
         // mode.
         reportFileName = core.getWebServer().getReportPath() + template + ".xml";
      }
      else
      {
         reportFileName = core.getWebServer().getReportPath() + template + ".html";
      }

      // writing html to report
      try
      {
         // The same text is written in both modes; an IOException goes to core.raiseException and
         // is not returned to the caller.
         Utility.writeXml( reportFileName, html );
      }
      catch (IOException ex)
      {
         core.raiseException( ex );
      }

      return true;
   }
}
