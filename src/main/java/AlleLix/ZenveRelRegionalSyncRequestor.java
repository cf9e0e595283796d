/*
 * Turns sync commands into POSServerRequest documents and sends them over the parent connector's
 * first connection. processCommand reads the Command element, builds a request for one of seven
 * known actions from the matching sections of the input, and sends it with a small retry loop. It
 * leaves the result in a field that getReply returns. sendLocalRequest is a separate one-shot
 * exchange: it writes to a given socket and reads the answer back once.
 */
package AlleLix;

import MilaRa.Utility;

import java.io.PrintStream;
import java.net.Socket;
import java.util.Date;

public class ZenveRelRegionalSyncRequestor
{
    /**
     * Written by processCommand and read by getReply, so each result has to be read before the
     * next processCommand call on the same instance replaces it.
     */
    String reply = null;
    
    /**
     * Provides the outbound connection (index 0) used by every send, and receives any exception
     * raised while sending.
     */
    ZenveRelRegionalSyncSocketConnector parentModule = null;
    
    public ZenveRelRegionalSyncRequestor(ZenveRelRegionalSyncSocketConnector parentModule)
    {
        this.parentModule = parentModule;
    }
    
    /**
     * Holds one of three things after processCommand: the server's reply text, the FAILED status,
     * or null when the command was not recognized.
     */
    public String getReply()
    {
        return ( reply );
    }
    
    /**
     * Writes the request text to the socket, flushes it, and returns what Utility.readSocketBytes
     * reads back for the marker "POSReply". Unlike processCommand it never retries, and exceptions
     * from the socket or the read reach the caller unchanged.
     */
    public String sendLocalRequest(Socket socket, String xmlRequest) throws Exception
    {
        String xmlReply = null;
        
        socket.getInputStream();
        
        // PrintStream encodes with the platform default charset. It is flushed but not closed,
        // because closing it would close the socket's output stream and with it the socket.
        PrintStream outputStream = new PrintStream(socket.getOutputStream());

        int length = xmlRequest.length();
        
        outputStream.print(xmlRequest);
        
        outputStream.flush();

        Utility utility = new Utility();
        
        xmlReply = utility.readSocketBytes(socket, "POSReply");
       
        return(xmlReply);
    }
   
      /**
       * Compares the Command element case-insensitively, so "itemssync" selects ItemsSync. Each of
       * the seven branches builds a request whose Action equals the command name, fills it with
       * that command's sections and the current epoch milliseconds as LocalTime, and sends it
       * under the same retry rule. The outcome goes into reply; nothing is returned.
       */
      public void processCommand(String data)
      {
        // Cleared first so an unrecognized command leaves reply null instead of the previous
        // result; each retry loop also needs reply to start at null.
        this.reply = null;
        
        String request = Utility.getElement("Command", data);
        
        if (request.compareToIgnoreCase("MenuKeysSync") == 0)
        {
           Utility utility = new Utility();
           
           // Section contents go into the request exactly as Utility.getElement returns them, with
           // no escaping, so any nested markup passes through unchanged.
           String menuKeys = Utility.getElement("MenuKeys", data);
           
           String choicesKeys = Utility.getElement("ChoicesKeys", data);
           
           String keyItems = Utility.getElement("KeyItems", data);
           
           String xmlRequest = "<POSServerRequest>" + "<Action>MenuKeysSync</Action>" + 
                               "<MenuKeys>" + menuKeys + "</MenuKeys>" + 
                               "<ChoicesKeys>" + choicesKeys + "</ChoicesKeys>" + 
                               "<KeyItems>" + keyItems + "</KeyItems>" +
                               "<LocalTime>" + (new Date()).getTime() + "</LocalTime>" + 
                               "</POSServerRequest>";
           
           // Only null replies use up retries. Starting from 3, three null replies in a row count
           // down to 2, 1 and 0, the loop ends, and reply becomes FAILED. Each pass asks the
           // parent for connection 0 again.
           int retries = 3;
           
           while ((reply == null) && (retries > 0))
           {
               try
               {
                  // Any non-null reply ends the loop after this attempt, whatever status the reply
                  // holds.
                  reply = utility.sendRequest(parentModule.getConnection(0), xmlRequest);
               }
               catch (Exception x)
               {
                   // On an exception the error goes to the parent and reply becomes FAILED. The
                   // break stops any further attempts, even when retries remain.
                   parentModule.raiseException(x);
                   
                   reply = "<Status>FAILED</Status>";
                   
                   break;
               }
               
               if (reply == null)
               {
                   retries--;
               }
           }
            
           // Makes sure a recognized command never finishes with a null reply.
           if (reply == null)
           {
               reply = "<Status>FAILED</Status>";
           }
        }
        else
        {
         // Sends the largest request: eight item-related sections, each copied from the input
         // under the same tag name.
         if (request.compareToIgnoreCase("ItemsSync") == 0)
            {
               Utility utility = new Utility();
           
               String items = Utility.getElement("Items", data);
               
               String followOns = Utility.getElement("FollowOns", data);
               
               String UOMs = Utility.getElement("UOMs", data);
               
               String itemGroups = Utility.getElement("ItemGroups", data);
               
               String salePrices = Utility.getElement("SalePrices", data);
               
               String flexGroups = Utility.getElement("FlexGroups", data);
               
               String flexGroupDetails = Utility.getElement("FlexGroupDetails", data);
               
               String noPartialQtys = Utility.getElement("NoPartialQtys", data);
               
               // Each section is wrapped again in its own tag. If getElement yields null for a
               // missing tag, string concatenation writes the text null inside the element.
               items = "<Items>" + items + "</Items>";
               
               followOns = "<FollowOns>" + followOns + "</FollowOns>";
               
               UOMs = "<UOMs>" + UOMs + "</UOMs>";
               
               itemGroups = "<ItemGroups>" + itemGroups + "</ItemGroups>";
               
               salePrices = "<SalePrices>" + salePrices + "</SalePrices>";
               
               flexGroups = "<FlexGroups>" + flexGroups + "</FlexGroups>";
               
               flexGroupDetails = "<FlexGroupDetails>" + flexGroupDetails + "</FlexGroupDetails>";
               
               noPartialQtys = "<NoPartialQtys>" + noPartialQtys + "</NoPartialQtys>";
               
               String datestring = "<LocalTime>" + (new Date()).getTime() + "</LocalTime>";
               
               // The order is Action, Items, FollowOns, UOMs, ItemGroups, SalePrices, FlexGroups,
               // FlexGroupDetails, NoPartialQtys, then LocalTime.
               String xmlRequest = "<POSServerRequest>" + "<Action>ItemsSync</Action>" + 
                               items + followOns + UOMs + itemGroups + salePrices + flexGroups + flexGroupDetails +
                               noPartialQtys + datestring + "</POSServerRequest>";
           
                // Same rule as the MenuKeysSync branch: up to three tries on null replies, and an
                // immediate FAILED on an exception.
                int retries = 3;
           
                while ((reply == null) && (retries > 0))
                {
                    try
                    {
                        reply = utility.sendRequest(parentModule.getConnection(0), xmlRequest);
                    }
                    catch (Exception x)
                    {
                        parentModule.raiseException(x);
                   
                        reply = "<Status>FAILED</Status>";
                   
                        break;
                    }
               
                    if (reply == null)
                    {
                        retries--;
                    }
                }
            
                if (reply == null)
                {
                    reply = "<Status>FAILED</Status>";
                }
            }
         else
         {
          // This branch and the four after it each carry a single section, named after the
          // command, followed by LocalTime.
          if (request.compareToIgnoreCase("PriceLevelsSync") == 0)
            {
               Utility utility = new Utility();
           
               String priceLevels = Utility.getElement("PriceLevels", data);
               
               String datestring = "<LocalTime>" + (new Date()).getTime() + "</LocalTime>";
               
               // The PriceLevels content from the input is wrapped in a new PriceLevels element,
               // followed by the current time.
               String xmlRequest = "<POSServerRequest>" + "<Action>PriceLevelsSync</Action>" + 
                               "<PriceLevels>" + priceLevels + "</PriceLevels>"+ datestring + "</POSServerRequest>";
           
                int retries = 3;
           
                while ((reply == null) && (retries > 0))
                {
                    try
                    {
                        reply = utility.sendRequest(parentModule.getConnection(0), xmlRequest);
                    }
                    catch (Exception x)
                    {
                        parentModule.raiseException(x);
                   
                        reply = "<Status>FAILED</Status>";
                   
                        break;
                    }
               
                    if (reply == null)
                    {
                        retries--;
                    }
                }
            
                if (reply == null)
                {
                    reply = "<Status>FAILED</Status>";
                }
            }
          else
          {
           // Same shape as PriceLevelsSync, but it carries the CustomerTerms section.
           if (request.compareToIgnoreCase("CustomerTermsSync") == 0)
            {
               Utility utility = new Utility();
           
               String customerTerms = Utility.getElement("CustomerTerms", data);
               
               String datestring = "<LocalTime>" + (new Date()).getTime() + "</LocalTime>";
               
               String xmlRequest = "<POSServerRequest>" + "<Action>CustomerTermsSync</Action>" + 
                               "<CustomerTerms>" + customerTerms + "</CustomerTerms>"+ datestring + "</POSServerRequest>";
           
                int retries = 3;
           
                while ((reply == null) && (retries > 0))
                {
                    try
                    {
                        reply = utility.sendRequest(parentModule.getConnection(0), xmlRequest);
                    }
                    catch (Exception x)
                    {
                        parentModule.raiseException(x);
                   
                        reply = "<Status>FAILED</Status>";
                   
                        break;
                    }
               
                    if (reply == null)
                    {
                        retries--;
                    }
                }
            
                if (reply == null)
                {
                    reply = "<Status>FAILED</Status>";
                }
            }
          else
          {
           // Same shape, but it carries the RemoteDisplays section.
           if (request.compareToIgnoreCase("RemoteDisplaysSync") == 0)
            {
               Utility utility = new Utility();
           
               String remoteDisplays = Utility.getElement("RemoteDisplays", data);
               
               String datestring = "<LocalTime>" + (new Date()).getTime() + "</LocalTime>";
               
               String xmlRequest = "<POSServerRequest>" + "<Action>RemoteDisplaysSync</Action>" + 
                               "<RemoteDisplays>" + remoteDisplays + "</RemoteDisplays>"+ datestring + "</POSServerRequest>";
           
                int retries = 3;
           
                while ((reply == null) && (retries > 0))
                {
                    try
                    {
                        reply = utility.sendRequest(parentModule.getConnection(0), xmlRequest);
                    }
                    catch (Exception x)
                    {
                        parentModule.raiseException(x);
                   
                        reply = "<Status>FAILED</Status>";
                   
                        break;
                    }
               
                    if (reply == null)
                    {
                        retries--;
                    }
                }
            
                if (reply == null)
                {
                    reply = "<Status>FAILED</Status>";
                }
            }
           else
           {
            // Same shape, but it carries the CompReasons section.
            if (request.compareToIgnoreCase("CompReasonsSync") == 0)
            {
               Utility utility = new Utility();
           
               String compReasons = Utility.getElement("CompReasons", data);
               
               String datestring = "<LocalTime>" + (new Date()).getTime() + "</LocalTime>";
               
               String xmlRequest = "<POSServerRequest>" + "<Action>CompReasonsSync</Action>" + 
                               "<CompReasons>" + compReasons + "</CompReasons>"+ datestring + "</POSServerRequest>";
           
                int retries = 3;
           
                while ((reply == null) && (retries > 0))
                {
                    try
                    {
                        reply = utility.sendRequest(parentModule.getConnection(0), xmlRequest);
                    }
                    catch (Exception x)
                    {
                        parentModule.raiseException(x);
                   
                        reply = "<Status>FAILED</Status>";
                   
                        break;
                    }
               
                    if (reply == null)
                    {
                        retries--;
                    }
                }
            
                if (reply == null)
                {
                    reply = "<Status>FAILED</Status>";
                }
            }
            else
            {
               // The last recognized command; anything that matches none of the seven leaves reply
               // null and sends nothing.
               if (request.compareToIgnoreCase("UserGroupsSync") == 0)
            {
               Utility utility = new Utility();
           
               String userGroups = Utility.getElement("UserGroups", data);
               
               String datestring = "<LocalTime>" + (new Date()).getTime() + "</LocalTime>";
               
               String xmlRequest = "<POSServerRequest>" + "<Action>UserGroupsSync</Action>" + 
                               "<UserGroups>" + userGroups + "</UserGroups>"+ datestring + "</POSServerRequest>";
           
                // Same three-try retry and FAILED fallback as every other branch.
                int retries = 3;
           
                while ((reply == null) && (retries > 0))
                {
                    try
                    {
                        reply = utility.sendRequest(parentModule.getConnection(0), xmlRequest);
                    }
                    catch (Exception x)
                    {
                        parentModule.raiseException(x);
                   
                        reply = "<Status>FAILED</Status>";
                   
                        break;
                    }
               
                    if (reply == null)
                    {
                        retries--;
                    }
                }
            
                if (reply == null)
                {
                    reply = "<Status>FAILED</Status>";
                }
            }
            }
           }
          }
          }
         }
        }
      }
}
