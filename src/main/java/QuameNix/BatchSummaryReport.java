package QuameNix;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.CardsSetup;
import QuasaLix.Tender;

import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds the summary page for one card batch, picked by the reportTransmitDate and
 * reportReferenceNumber parameters, and sends it on the socket. No report file is written.
 */
public class BatchSummaryReport
{
   ZenveRelWebServerNew webServer = null;     // web server
   ServerCore          core = null;          // core interface
   Socket              socket = null;        // socket on which to respond
   String              path = "";            // file requested
   Hashtable           parameters = null;    // CGI parameters

   static final String template = "batch_summary"; // template file name root (no path)

   // class used for accumulation by card type per batch
   public class CardTenderType
   {
     String cardSapak;
     String cardType;
     int    number;
     double amount;

     public CardTenderType( String cardSapak, String cardType, double amount )
     {
       this.cardSapak = cardSapak;
       this.cardType = cardType;
       // The tender that creates the entry is its first one, so the count starts at 1.
       number = 1; // initialize to 1 since initializing with first one
       this.amount = amount;
     }

     @Override
     public boolean equals( Object o )
     {
       boolean equal = false;
       // Equality uses only the sapak, ignoring case. Card type is not compared, so a tender with
       // the same sapak but another type is added to the first entry and keeps that entry's type.
       // A null sapak equals nothing.
       if (o != null && o.getClass() == getClass())
       {
         if (cardSapak != null)
         {
           String sapak = ((CardTenderType)o).cardSapak;
           if (sapak != null && cardSapak.equalsIgnoreCase(sapak))
             equal = true;
         }
       }
       return equal;
     }

   }

   DecimalFormat amountFormat = new DecimalFormat( "#0.00" );
   DecimalFormat numberFormat = new DecimalFormat( "#0" );

   public BatchSummaryReport( ZenveRelWebServerNew webServer,
                              ServerCore core,
                              Socket socket,
                              String path,
                              Hashtable parameters )
   {
      // save webServer info
      this.webServer = webServer;
      this.core = core;
      this.socket = socket;
      this.path = path;
      this.parameters = parameters;
   }


   //------------------------------------------------------------------------------------------------------------------------
   // generate batch summary report
   //
   public void createBatchSummaryReport()
   {
      // get merchant info
      CardsSetup cardsSetup;
      {
      String cardsSetupData = core.getCardsSetup();
      // Without card setup data, the merchant name and id stay empty on the page.
      if (cardsSetupData != null && !cardsSetupData.isEmpty())
         cardsSetup = new CardsSetup( cardsSetupData );
      else
         cardsSetup = null;
      }

      // set up report fields
      String merchantName = "";
      String merchantId = "";
      String batchDate = "";
      String batchId = "";
      String totalAmount = "";
      String totalNumber = "";
      int    sumNumber = 0;
      double sumAmount = 0;
      // set merchant info if available
      if (cardsSetup != null)
      {
        merchantName = cardsSetup.merchantUser;
        merchantId = cardsSetup.merchantId;
      }

      // get selected batch report options
      String transmitDate = (String)parameters.get( "reportTransmitDate" );
      String referenceNumber = (String)parameters.get( "reportReferenceNumber" );

      // get batch report info
      { // scope
      String batchSummary = core.getBatchSummary( transmitDate, referenceNumber );
      String resultBlock;
      String results[];
      // if batch info available, extract batch fields
      if (batchSummary != null && !batchSummary.isEmpty())
        // extract summary results block
        if ((resultBlock = Utility.getElement( "RESULT", batchSummary )) != null && !resultBlock.isEmpty())
          // split results to lines
          if ((results = resultBlock.split( "\n" )).length >= 4)
          {// have batch information
            batchDate = results[0].replace( "Transmit Date: ", "" ).trim();
            batchId = results[1].replace( "Reference Number: ", "" ).trim();
            totalAmount = results[2].replace( "Total Amount: ", "" ).trim();
            totalNumber = results[3].replace( "Number Transactions: ", "" ).trim();
          }
      } // scope

      // define a vector of card types in this batch with accumulated amounts, etc.
      Vector cardTypes = new Vector();

      // get tender records for merchant's successful charge transactions and
      // group or summarize card types found in the indicated batch
      Vector payments = core.getPostAuthsCompleted();
      CardTenderType tenderType;
      String tenderTransmitDate, tenderReferenceNumber;
      boolean foundType = false;
      double tenderAmount;
      if (payments != null)
      {
        int numTenders = payments.size();
        for (int t=0; t<numTenders; t++)
        {
          Tender tender = (Tender)payments.get( t );
          // get tender transmit date
          tenderTransmitDate = Utility.getElement( "TRANSMIT_DATE", tender.responseData );
          // A tender counts only when its transmit date and reference number both match the batch
          // lines, ignoring case. An empty value never matches.
          if (tenderTransmitDate.isEmpty() || !tenderTransmitDate.equalsIgnoreCase( batchDate ))
            // not the current batch
            continue;

          // get tender reference number
          tenderReferenceNumber = Utility.getElement( "REFERENCE_NUMBER", tender.responseData );
          if (tenderReferenceNumber.isEmpty() || !tenderReferenceNumber.equalsIgnoreCase( batchId ))
            // not the current batch
            continue;

          // get tender amount
          tenderAmount = tender.amount;

          // get tender card sapak and type
          String cardSapak = Utility.getElement( "TERMINAL_SAPAK", tender.responseData );
          String cardType = Utility.getElement( "CARD_TYPE", tender.responseData );
          // Tenders without a sapak or card type are left out of both the per-card rows and the
          // sums.
          if (cardSapak == null || cardType == null)
            // no card info
            continue;

          // have valid tender in current batch - add to totals
          sumNumber++;
          sumAmount += tenderAmount;

          // create new information object
          tenderType = new CardTenderType( cardSapak, cardType, tenderAmount );
          // check for tender of this type
          int numTypes = cardTypes.size();
          CardTenderType cardTenderType;
          foundType = false;
          // A linear search keeps the entries in first-seen order, which becomes the row order on
          // the page.
          for (int c=0; c<numTypes; c++)
          {
            cardTenderType = (CardTenderType)cardTypes.get( c );
            if (cardTenderType.equals(tenderType))
            {
              foundType = true;
              cardTenderType.amount += tenderType.amount;
              cardTenderType.number++;
              break;
            }
          }
          if (!foundType)
            // add new tender type
            cardTypes.add( tenderType );
        } // for each tender
      } // if payments

      // get report template
      String html = core.getWebServer().getTemplateHtml( template+".tmpl" );

      // set report data
      html = Utility.replaceDataTag( html, "MerchantName", merchantName );
      html = Utility.replaceDataTag( html, "MerchantID", merchantId );
      // A batch date "12345678" is shown as "78/56/1234". Anything shorter than eight characters
      // is shown as "00/00/0000".
      if (batchDate.isEmpty() || batchDate.length() < 8)
        batchDate = "00/00/0000";
      else
        batchDate = batchDate.substring( 6 ) + "/" +
                    batchDate.substring( 4, 6 ) + "/" +
                    batchDate.substring( 0, 4 );
      html = Utility.replaceDataTag( html, "BatchDate", batchDate );
      html = Utility.replaceDataTag( html, "BatchID", batchId );
      if (!totalAmount.isEmpty() && totalAmount.length() >= 3)
      {
        // The total amount arrives without a decimal point, and its last two digits become the
        // fraction, e.g. "12345" becomes "123.45". Strings under three characters are shown as
        // "0.00".
        int decimalPointIndex = totalAmount.length() - 2;
        totalAmount = totalAmount.substring( 0, decimalPointIndex ) + "." + totalAmount.substring( decimalPointIndex );
      }
      else
        totalAmount = "0.00";
      html = Utility.replaceDataTag( html, "TotalAmount", totalAmount );
      html = Utility.replaceDataTag( html, "TotalNumber", totalNumber );

      // set card type rows
      StringBuilder cardCounts = new StringBuilder();
      StringBuilder cardTotals = new StringBuilder();
      // Both row templates are read before either block is replaced. Each card entry adds one row
      // to each block; with no entries, both blocks end up empty.
      String cardNumber = Utility.getDataBlockContents( "CardNumberBlock", html );
      String cardTotal = Utility.getDataBlockContents( "CardTotalBlock", html );
      if (!cardTypes.isEmpty())
      {
        int numCards = cardTypes.size();
        CardTenderType cardTenderType;
        String stringAmount, stringNumber;
        for (int t=0; t<numCards; t++)
        {
          cardTenderType = (CardTenderType)cardTypes.get( t );
          cardCounts.append( Utility.replaceDataTag( Utility.replaceDataTag( cardNumber,
                              "CardSapak", cardTenderType.cardSapak ),
                              "CardType", cardTenderType.cardType ) );
          stringNumber = numberFormat.format( cardTenderType.number );
          stringAmount = amountFormat.format( cardTenderType.amount );
          cardTotals.append( Utility.replaceDataTag( Utility.replaceDataTag( Utility.replaceDataTag( cardTotal,
                              "TotalCardNumber", stringNumber ),
                              "TotalCardAmount", stringAmount ),
                              "CardType", cardTenderType.cardType ) );
        }
      }
      html = Utility.replaceBlock( html, "CardNumberBlock", cardCounts.toString() );
      html = Utility.replaceBlock( html, "CardTotalBlock", cardTotals.toString() );

      // These sums cover only the tenders matched above, separate from the totals reported for the
      // batch.
      html = Utility.replaceDataTag( html, "SumTotalNumber", numberFormat.format( sumNumber ) );
      html = Utility.replaceDataTag( html, "SumTotalAmount", amountFormat.format( sumAmount ) );

      webServer.sendHtmlResponse( socket, html, true, true );
   }

}
