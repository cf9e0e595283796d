/*
 * Charges, cancels and queries money cards through a remote SOAP service over HTTPS, turning each
 * reply into short tagged text for the server core. initialize reads the settings, registers the
 * handler with the core and, when both restaurant and POS IDs are set, asks the service for a
 * company code. Each operation builds a SOAP envelope and passes it to sendRequest, which starts a
 * SendHttpsPost thread and polls until that thread clears waitingOnResponse, leaving the raw reply
 * in postResponse. Because the flag and the reply are single shared fields, only one request may
 * be in flight at a time.
 */
package DalneNia;

import MilaRa.MoneyCardHandlerBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
 * After initialize has run, the three service operations each return text made of RESULT plus, on
 * approval, TROUTD, MESSAGE or BALANCE elements.
 */
public class CibusCardHandler implements ServerObject, MoneyCardHandlerBase
  {
    /**
     * Set by initialize; many reply paths call core.getLiteral, so no operation can run before
     * initialize.
     */
    ServerCore core = null;
    /**
     * Default endpoint, replaced only by a non-empty HostUrl setting; the sender thread reads it
     * afresh for each request.
     */
    String hostUrl = "https://api.poslb.pluxee.co.il/poswebservice/posws.asmx";

    /**
     * Sent as restaurantID in every envelope; while this or posId is empty, initialize skips the
     * company lookup.
     */
    String resId = "";
    String posId = "";
    /**
     * Stays "0" unless the lookup in initialize finds at least one company; processMoneyCard uses
     * its own companyCode parameter, not this field.
     */
    String companyCode = "0";
    boolean debug = false;
    /**
     * Written by the sender thread and read by the polling loop in sendRequest; volatile makes the
     * loop see the thread's final write instead of spinning on a cached value.
     */
    volatile boolean waitingOnResponse = false;
    /**
     * Null while a post is running and after a failed one; otherwise it holds the whole decoded
     * HTTP reply.
     */
    volatile String postResponse = "";
    boolean six = false;
    /**
     * Two decimals and no grouping, with a minus sign for negatives: 1234.5 becomes "1234.50" and
     * -3 becomes "-3.00".
     */
    DecimalFormat decimal = new DecimalFormat("####0.00;-####0.00");

    /**
     * Each setting replaces its default only when present and non-empty, so a missing or blank
     * entry keeps the field value shown above.
     */
    public void initialize(ServerCore core, Hashtable settingsTable) 
        { 
          // Store reference to core
          this.core = core;
                    
          String resIdStr = (String)settingsTable.get("ResId");
          if (resIdStr != null &&    resIdStr.length() > 0)
            {
              resId = resIdStr;
            }
          String posIdStr = (String)settingsTable.get("PosId");
          if (posIdStr != null &&    posIdStr.length() > 0)
            {
              posId = posIdStr;
            }
          String debugStr = (String)settingsTable.get("Debug");
          if (debugStr != null &&  debugStr.length() > 0)
            {
              // Any value other than "true", ignoring case, turns debug output off.
              debug = debugStr.equalsIgnoreCase("true");
            }
          // The service's address, e.g. a service on this machine
          String hostUrlStr = (String)settingsTable.get("HostUrl");
          if (hostUrlStr != null &&  hostUrlStr.length() > 0)
            {
              hostUrl = hostUrlStr;
            }
          String sixStr = (String)settingsTable.get("Six");
          if (sixStr != null &&  sixStr.length() > 0)
            {
              six = sixStr.equalsIgnoreCase("true");
            }

          // Point core at this object instance
          this.core.setCibusCardHandler(this);    
          // The lookup is a blocking network round trip, so initialize does not return until the
          // service answers or the post fails.
          if (!resId.isEmpty() && !posId.isEmpty())
            {
              companyCode = getCompanyCode();
            }
        }

      /**
       * Hands text straight to the core's input.
       */
      public void output(String outputString)
       {
         core.input(outputString);
       }

      private String getCompanyCode()
       {
        // Same field layout as the other envelopes, with the prefix always sent as "0".
        String resTag = "      <"+"restaurantID"+">"+resId+"</"+"restaurantID"+">\r\n";
        String posTag = "      <"+"posID"+">"+posId+"</"+"posID"+">\r\n";
        String prefixTag = "      <"+"prefix"+">"+"0"+"</"+"prefix"+">\r\n";

        // Reset first so a failed or empty lookup reports "0" instead of an earlier code.
        companyCode = "0";

        String responseXml = sendRequest("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"> \r\n"+
            "  <soap:Body>\r\n" +
            "    <LoadCompanies1255 xmlns=\"www.cibusnet.co.il\">\r\n" +
            resTag +
            posTag +
            prefixTag +
            "    </LoadCompanies1255>\r\n" +
            "  </soap:Body>\r\n" +
            "</soap:Envelope>\r\n", "LoadCompanies1255");

          // A result code of 0 means the service accepted the request; any other value leaves the
          // code at "0".
          int resultCode = Utility.getIntElement("LoadCompanies1255Result", responseXml);
          if (resultCode == 0)
            {
              int companies = Utility.getIntElement("listItemsCount", responseXml);
              if (companies > 0)
                {
                  // Process lists
                  Vector companyCodeTag = Utility.getElementList("companyCodeList", responseXml);
                  Vector companyNameTag = Utility.getElementList("companyNameList", responseXml);
                  // Prints listItemsCount code/name pairs; with a count of 3 it prints three
                  // pairs, and only the first code is kept below.
                  for (int ix=0; ix < companies; ix++)
                    {
                      System.out.println("companyCodeList=" + companyCodeTag.get(ix));
                      System.out.println("companyNameList=" + companyNameTag.get(ix));
                    }
                  // The first listed company becomes the code returned to initialize.
                  companyCode = (String)companyCodeTag.get(0);
                }
            }
                    
         return companyCode;
       }

      /// <summary>
      /// Charge a money card with an AddOrder request
      /// </summary>
      public String processMoneyCard(String companyCard, double price, int companyCode)
        {
          // Price goes out with two decimals, so 25 is sent as "25.00".
          String resTag = "      <"+"restaurantID"+">"+resId+"</"+"restaurantID"+">\r\n";
          String posTag = "      <"+"posID"+">"+posId+"</"+"posID"+">\r\n";
          // Uses the caller's companyCode argument.
          String companyCodeTag = "      <"+"companyCode"+">"+companyCode+"</"+"companyCode"+">\r\n";
          String companyCardTag = "      <"+"companyCard"+">"+companyCard+"</"+"companyCard"+">\r\n";
          String priceTag = "      <"+"price"+">"+decimal.format(price)+"</"+"price"+">\r\n";

          StringBuilder sb = new StringBuilder();

          String responseXml = sendRequest("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"> \r\n"+
              "  <soap:Body>\r\n" +
              "    <AddOrder xmlns=\"www.cibusnet.co.il\">\r\n" +
              resTag +
              posTag +
              companyCodeTag +
              companyCardTag +
              priceTag +
              "    </AddOrder>\r\n" +
              "  </soap:Body>\r\n" +
              "</soap:Envelope>\r\n", "AddOrder");

          // A null or empty reply means the post failed or the expected response element was not
          // found, reported as a connection error.
          if ( responseXml != null &&  !responseXml.isEmpty() )
            {
              // 0 is approval; any other value takes the error branch below.
              int resultCode = Utility.getIntElement("AddOrderResult", responseXml);
              if (resultCode == 0)
                {
                  sb.append("<"+"RESULT"+">APPROVED</"+"RESULT"+">"+"\n");
                  // The orderID returned as TROUTD is the value processMoneyCardVoid(String) sends
                  // back as orderID to cancel the order.
                  sb.append("<"+"TROUTD"+">"+Utility.getElement("orderID", responseXml)+"</"+"TROUTD"+">"+"\n");
                  double balance = Utility.getDoubleElement("budget", responseXml);
                  // Remaining budget is shown with the core's localized label, for example "Money
                  // Card Balance: 40.00".
                  sb.append("<"+"MESSAGE"+">"+core.getLiteral("Money Card Balance")+": "+decimal.format(balance)+"</"+"MESSAGE"+">");
                }
              else
                {
                  // Prefers the service's own error text and falls back to the localized "Unknown
                  // Error".
                  String errorMessage = Utility.getElement("errorMessage", responseXml);
                  if (errorMessage != null && !errorMessage.isEmpty())
                    {
                      sb.append("<"+"RESULT"+">"+errorMessage+"</"+"RESULT"+">");
                    }
                  else
                    {
                      sb.append("<"+"RESULT"+">"+core.getLiteral("Unknown Error")+"</"+"RESULT"+">\n");
                    }
                }
            }
          else
            {
              // Both localized phrases go in one RESULT, separated by a blank line.
              sb.append("<"+"RESULT"+">"+core.getLiteral("Could not connect")+"\n\n"+core.getLiteral("Check connection and try again")+"</"+"RESULT"+">");
            }
          return sb.toString();
        }

      /// <summary>
      /// Cancel an order by its order ID
      /// </summary>
      public String processMoneyCardVoid(String numRef)
        {
          // numRef is placed unchanged in orderID.
          String resTag = "      <"+"restaurantID"+">"+resId+"</"+"restaurantID"+">\r\n";
          String posTag = "      <"+"posID"+">"+posId+"</"+"posID"+">\r\n";
          String refTag = "      <"+"orderID"+">"+numRef+"</"+"orderID"+">\r\n";

          StringBuilder sb = new StringBuilder();

          String responseXml = sendRequest("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"> \r\n"+
              "  <soap:Body>\r\n" +
              "    <CancelOrder xmlns=\"www.cibusnet.co.il\">\r\n" +
              resTag +
              posTag +
              refTag +
              "    </CancelOrder>\r\n" +
              "  </soap:Body>\r\n" +
              "</soap:Envelope>\r\n", "CancelOrder");

          if ( responseXml != null &&  !responseXml.isEmpty() )
            {
              // Approval here reports only the remaining budget; no TROUTD is added, since no new
              // order is created.
              int resultCode = Utility.getIntElement("CancelOrderResult", responseXml);
              if (resultCode == 0)
                {
                  sb.append("<"+"RESULT"+">APPROVED</"+"RESULT"+">"+"\n");
                  double balance = Utility.getDoubleElement("budget", responseXml);
                  sb.append("<"+"MESSAGE"+">"+core.getLiteral("Money Card Balance")+": "+decimal.format(balance)+"</"+"MESSAGE"+">");
                }
              else
                {
                  String errorMessage = Utility.getElement("errorMessage", responseXml);
                  if (errorMessage != null && !errorMessage.isEmpty())
                    {
                      sb.append("<"+"RESULT"+">"+errorMessage+"</"+"RESULT"+">");
                    }
                  else
                    {
                      sb.append("<"+"RESULT"+">"+core.getLiteral("Unknown Error")+"</"+"RESULT"+">\n");
                    }
                }
            }
          else
            {
              sb.append("<"+"RESULT"+">"+core.getLiteral("Could not connect")+"\n\n"+core.getLiteral("Check connection and try again")+"</"+"RESULT"+">");
            }
          return sb.toString();
        }

      /**
       * Reports the amount the service will approve for the card as BALANCE, read from the
       * approvedPrice element.
       */
      public String processMoneyCardBalance(String companyCard)
        {
          StringBuilder sb = new StringBuilder();
          String resTag = "      <"+"restaurantID"+">"+resId+"</"+"restaurantID"+">\r\n";
          String posTag = "      <"+"posID"+">"+posId+"</"+"posID"+">\r\n";
          String companyCardTag = "      <"+"companyCard"+">"+companyCard+"</"+"companyCard"+">\r\n";
          // The transaction name passed here, not the body element, sets the SOAPAction header and
          // the QueryPolicyPriceResponse element extracted from the reply, and it matches the
          // result element read below.
          String responseXml = sendRequest("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"> \r\n"+
                                          "  <soap:Body>\r\n" +
                                          "    <QueryPolicy xmlns=\"www.cibusnet.co.il\">\r\n" +
                                          resTag +
                                          posTag +
                                          companyCardTag +
                                          "    </QueryPolicy>\r\n" +
                                          "  </soap:Body>\r\n" +
                                          "</soap:Envelope>\r\n", "QueryPolicyPrice");

          if ( responseXml != null &&  !responseXml.isEmpty() )
            {
              int resultCode = Utility.getIntElement("QueryPolicyPriceResult", responseXml);
              if (resultCode == 0)
                {
                  sb.append("<"+"RESULT"+">APPROVED</"+"RESULT"+">"+"\n");
                  // approvedPrice is formatted with the shared pattern, so 12.5 becomes "12.50".
                  double balance = Utility.getDoubleElement("approvedPrice", responseXml);
                  sb.append("<"+"BALANCE"+">"+decimal.format(balance)+"</"+"BALANCE"+">"+"\n");
                }
              else
                {
                  String errorMessage = Utility.getElement("errorMessage", responseXml);
                  if (errorMessage != null && !errorMessage.isEmpty())
                    {
                      sb.append("<"+"RESULT"+">"+errorMessage+"</"+"RESULT"+">");
                    }
                  else
                    {
                      sb.append("<"+"RESULT"+">"+core.getLiteral("Unknown Error")+"</"+"RESULT"+">\n");
                    }
                }
            }
          else
            {
              sb.append("<"+"RESULT"+">"+core.getLiteral("Could not connect")+"\n\n"+core.getLiteral("Check connection and try again")+"</"+"RESULT"+">");
            }
         return sb.toString();
        }
      
      
      /**
       * Blocks the caller until the sender thread finishes, then returns only the content of the
       * element named transactionType plus "Response", or "" when the post failed.
       */
      private String sendRequest(String requestXml, String transactionType)
        {
          // Spin off thread for post call and wait on completion
         String response;
         // Set before the thread starts so the loop below cannot see a stale false and return
         // before the post has begun.
         waitingOnResponse = true;
         SendHttpsPost sender = new SendHttpsPost(requestXml, transactionType);
         sender.start();
         // Poll for value
         while (waitingOnResponse)
           {
             try
              {
                // Polling every 100 ms adds up to that much delay after the reply arrives.
                Thread.sleep(100);
              } 
             catch (InterruptedException e)
              {
                // An interrupt is passed to the core and waiting continues, so the method still
                // returns only after the thread clears the flag.
                core.raiseException(e);
              }
           }
         // The thread leaves postResponse null on an IOException, which becomes an empty result
         // that callers report as a connection error.
         if (postResponse != null)
           {
             // For AddOrder this extracts the AddOrderResponse element.
             response = Utility.getElement(transactionType+"Response", postResponse);
           }
         else
           {
             response = "";
           }
          return response;
        }



      /// <summary>
      /// Not supported; always returns an empty result
      /// </summary>
      public String processMoneyCardVoid(String cardNum, double amount)
        {
         return "";
        }

      /**
       * An inner, non-static class, so run can read hostUrl, debug and core and write postResponse
       * and waitingOnResponse on the enclosing handler.
       */
      public class SendHttpsPost extends Thread
        {
          String request = "";
          String transaction = "";

          public SendHttpsPost(String requestXml, String transactionType)
            {
              request = requestXml;
              transaction = transactionType;
            }
          
          public void run()
            {
              // Cleared first so that a failure anywhere below leaves null for sendRequest to
              // detect.
              postResponse = null;
              if (debug)
                {
                  System.out.println("Send to host:\r\n"+request);
                  // With debug on, the full request goes to both the console and the core's debug
                  // log.
                  core.debugLog("CIBUS REQUEST:\r\n"+request);
                }
              OutputStream out = null;
              InputStream responseStream = null;
              ByteArrayOutputStream buffer = null;
              try
               {
                 // Open connection and streams
                 byte[] requestBytes = request.getBytes();
                 // hostUrl is read on each post, so a changed setting applies to the next request.
                 URL url = new URL(hostUrl);
                 URLConnection conn = url.openConnection();
                 conn.setDoInput(true);
                 // Enabling output makes an HTTP connection send a POST carrying the envelope.
                 conn.setDoOutput(true);
                 conn.setUseCaches(false);
                 conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                 conn.setRequestProperty("Content-Length", ""+request.length());
                 // The SOAPAction is the service namespace followed by the transaction name, so
                 // each operation selects its method through the transaction name given to
                 // sendRequest.
                 conn.setRequestProperty("SOAPAction", "www.cibusnet.co.il/"+transaction);
            
                 out = conn.getOutputStream();
                 out.write(requestBytes);
                 out.flush();
                 // Load response
                 StringBuilder responseBuffer = new StringBuilder();
                 // The reply is read in pieces of up to 1024 bytes and gathered in buffer.
                 byte[] responseBytes = new byte[1024];
                 responseStream = conn.getInputStream();
                 int readResponse = responseStream.read(responseBytes);
                 // read() returns -1 at end of stream, which ends the loop. The whole reply is
                 // decoded as UTF-8 once all chunks have been read.
                 buffer = new ByteArrayOutputStream();
                 while (readResponse > 0)
                  {
                    byte[] chunk = new byte[readResponse];
                    buffer.write(responseBytes, 0, readResponse);
                    readResponse = responseStream.read(responseBytes);
                  }
                 responseBuffer.append(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
                 // Published only after the whole body is read, before the flag is cleared below.
                 postResponse = responseBuffer.toString();
                 if (debug)
                   {
                     System.out.println("Response from host:\r\n"+postResponse);
                     core.debugLog("CIBUS RESPONSE:\r\n"+postResponse);
                   }
               } 
              catch (IOException e)
               {
                 // The failure is passed to the core; postResponse stays null.
                 core.raiseException(e);
               }
              finally
               {
                 // Closing failures are ignored so they cannot stop the flag from being cleared.
                 try
                  {
                    if (buffer != null)
                     {
                       buffer.close();
                     }
                    if (responseStream != null)
                     {
                       responseStream.close();
                     }
                    if (out != null)
                     {
                       out.close();
                     }
                  }
                 catch (Exception closeEx)
                  {
                    // NOOP
                  }
               }
              // Reached after both success and a caught IOException, releasing the polling loop in
              // sendRequest; without it that loop would never end.
              waitingOnResponse = false;
            }
        }
    }
