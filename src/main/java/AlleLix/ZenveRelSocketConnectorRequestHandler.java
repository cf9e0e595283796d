/*
 * Serves one client connection per thread. run reads the request text until its closing
 * POSServerRequest tag arrives or the stream ends. processRequest pulls the action name, session
 * id and headers out of that text, and processRequest2 picks the branch whose name matches the
 * action, ignoring case. Each branch calls parentModule.core, writes an audit or debug line, and
 * builds a Data element that sendReply wraps in a POSServerReply envelope. Inbound and outbound
 * character counts go to parentModule, every caught exception goes to parentModule.raiseException,
 * and run closes the socket last.
 */
package AlleLix;

import MilaRa.ByteVector;
import MilaRa.Utility;
import QuasaLix.DeliveryAddress;
import QuasaLix.EConduitTerminal;
import QuasaLix.ItemCategory;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.ProductLine;
import QuasaLix.User;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as its own thread so each accepted socket is handled apart from the listener. An instance
 * handles one request and sends at most one reply, because sendReply closes its writer and with it
 * the socket's output stream.
 */
public class ZenveRelSocketConnectorRequestHandler extends Thread {

    /**
     * A one-bit mask (bit 3, value 8) for the jMask argument of hasAccess. For a user whose access
     * is 12 (bits 2 and 3), 8 & 12 = 8, so access is granted.
     */
    public static final int IDS_MANAGE = 8;
    /**
     * Character length of the Data buffer of the reply just sent, without the POSServerReply
     * envelope. processRequest2 adds it to parentModule's outbound total at its end, and it stays
     * 0 when no branch sends a reply.
     */
    int replyCount = 0;
    /**
     * Owner that receives every caught exception and whose core carries out each action; it also
     * keeps the inbound and outbound counters.
     */
    ZenveRelSocketConnector parentModule;
    /**
     * The single connection this thread serves: read once in readSocketBytes, written at most once
     * by sendReply, and closed at the end of run.
     */
    Socket socket;
    public ZenveRelSocketConnectorRequestHandler(ZenveRelSocketConnector aModule, Socket aSocket) {
        // Only stores the two collaborators; nothing is read until the thread is started and run
        // executes.
        parentModule = aModule;
        socket = aSocket;
    }

    public void run() {
        // Reads, dispatches and closes, in that order. Exceptions thrown while reading or inside
        // any action branch land in the first catch, so the second block still closes the socket
        // afterwards.
        try {
            // Blocks until the closing POSServerRequest tag has arrived or the stream has ended
            // 1000 times in a row.
            String requestXML = readSocketBytes(socket, "POSServerRequest");
            // Null means readSocketBytes has already logged or raised the failure and may have
            // closed the socket, which is why isClosed is checked before closing.
            if (requestXML == null) {
                if (!socket.isClosed()) {
                    socket.close();
                }
                return;
            }
            // The reply is written from inside the dispatch; run itself never writes to the
            // socket.
            processRequest(requestXML);
        } catch (Exception e) {
            parentModule.raiseException(e);


        }

        // Closing here ends the connection even when no reply was written, for example for an
        // action name that matches no branch.
        try {
            socket.close();
        } catch (Exception e) {
            parentModule.raiseException(e);
        }
    }
    /**
     * reads any bytes coming in on the socket connection and returns them in a String.
     * @param socket The socket containing the input stream
     * @param closureTag String containing text to expect as the last text in the input stream
     * @return the contents of the socket input stream
     */
    public String readSocketBytes(Socket socket, String closureTag) throws Exception {
        // Bytes are collected first and decoded once at the end, so a multi-byte UTF-8 character
        // that is split across two reads is still decoded whole.
        ByteVector vResultBytes;
        String result = "";
        int iBytesRead = 0;
        // With closureTag POSServerRequest this becomes </POSServerRequest>. The loop normally
        // ends only once these characters appear somewhere in the collected bytes.
        String strClosureTag = "</" + closureTag + ">";
        vResultBytes = new ByteVector();


       try {
            // read input characters from the socket
            BufferedInputStream queueInputStream = new BufferedInputStream(socket.getInputStream());
            // Each read takes at most 32000 bytes; a larger request just takes more passes through
            // the loop.
            byte bListenerStashBytes[] = new byte[32000];

            boolean bClosureTagFound=false;
            // Counts consecutive end-of-stream reads. A successful read resets it to 1000, and
            // after 1000 reads in a row that return -1 the loop stops and returns whatever
            // arrived, with or without the tag.
            int iTries = 1000;
            while (!bClosureTagFound){

                // Blocks until at least one byte arrives, or returns -1 once the client has closed
                // its side of the stream.
                iBytesRead = queueInputStream.read(bListenerStashBytes);
                if (iBytesRead > -1) {
                    vResultBytes.appendBytes(bListenerStashBytes, iBytesRead);

                    // The tag is looked for only when nothing more is buffered; while bytes are
                    // still waiting the loop simply reads again. Example: a request that arrives
                    // as a 32000-byte chunk and then a 500-byte chunk is searched once, after the
                    // 500-byte chunk.
                    if (queueInputStream.available()==0){
                        bClosureTagFound=true;
                    } else {
                        bClosureTagFound = false;
                    }
                    if (bClosureTagFound){
                        // A negative index means the tag is not yet in the collected data, so the
                        // flag is cleared and reading continues.
                        if (vResultBytes.find(strClosureTag)<0){
                            bClosureTagFound = false;
                        }
                    }
                    // Any real read restores the full budget, so only an unbroken run of
                    // end-of-stream reads can end the loop early.
                    iTries = 1000;
                } else {
                    iTries--;
                }
                // Forces the loop to end once the end-of-stream budget is used up; the result may
                // then be a partial request.
                if (iTries <= 0) {
                    bClosureTagFound = true;
                }
            }
        } catch (Exception e) {
            // String.valueOf turns a null message into the text null, so the contains checks below
            // always have a string to test.
            String errorMessage = String.valueOf(e.getLocalizedMessage());
            // The known disconnect cases are told apart only by message text. Each closes the
            // socket, logs instead of raising, and returns null so run stops without dispatching.
            if (errorMessage.contains("Unrecognized SSL message, plaintext connection?")) {
                SocketAddress anAddress = socket.getRemoteSocketAddress();
                socket.close();
                parentModule.core.logText("Unrecognized SSL message from address " + anAddress.toString());
                return null;
            }
            // Upper-casing the message lets this match however the runtime capitalises connection
            // reset.
            if (errorMessage.toUpperCase().contains("CONNECTION RESET")) {
                SocketAddress anAddress = socket.getRemoteSocketAddress();
                socket.close();
                parentModule.core.logText("Connection reset from address " + anAddress.toString());
                return null;
            }
            // Unlike the two cases above, the remote address is not logged here; the full
            // exception text is logged instead.
            if (errorMessage.contains("Connection closed by peer")) {
                socket.close();
                parentModule.core.logText("A connection was attempted but was disconnected by the remote computer before it could be established." +
                        " Exception Text: " +
                        e.toString());
                 return null;
             }
             // Any other failure is passed to the owner and also yields null, so run closes the
             // socket without replying.
             parentModule.raiseException(e);
             return null;
         }
         // Decoded as UTF-8. If the loop ended on end-of-stream without finding the tag, this
         // partial text is still returned and dispatched.
         result = new String(vResultBytes.toBytes(), "UTF-8");

         return  result;
    }

    /**
     * sends a reply to the client who submitted a POSServerRequest.
     *
     * @param message The message contents to return to the client, usually an entity like a List or set of Settings.
     * It gets inserted into the <Message> element.
     * @param status A status message indicating the status of the operation that the client called the server to
     * perform.
     */
    public void sendReply(String message, String status) throws IOException {
        try {
            // Status and message are inserted between the tags as given, with no escaping.
            // Example: status OK with message <Data/> produces <POSServerReply>, then
            // <Status>OK</Status>, then <Message><Data/></Message> and the closing tag, each on
            // its own line.
            StringBuffer strOutBuffer = new StringBuffer("<POSServerReply>\n")
                    .append("  <Status>" + status + "</Status>\n")
                    .append("  <Message>" + message + "</Message>\n")
                    .append("</POSServerReply>\n");
            BufferedOutputStream outputToRemoteRequestor;
            // A new buffered stream is wrapped around the socket's output stream on every call.
            outputToRemoteRequestor = new BufferedOutputStream(socket.getOutputStream());
            // The reply is always encoded as UTF-8, matching the UTF-8 decoding used when the
            // request is read.
            OutputStreamWriter outToSender = new OutputStreamWriter(outputToRemoteRequestor, "UTF8");
            outToSender.write(strOutBuffer.toString());
            outToSender.flush();
            // Closing the writer closes the socket's output stream and, under the Socket contract,
            // the socket itself, so any second reply on this connection fails and goes to
            // raiseException.
            outToSender.close();
        } catch (Exception e) {
            // Every Exception, IOException included, is handled here, so an IOException from the
            // write does not reach the caller.
            parentModule.raiseException(e);
        } catch (Throwable t){
            // Reached only for Errors, because Exceptions are caught above. An OutOfMemoryError is
            // answered by a second call with an empty message and status OutOfMemoryError; any
            // other Error is wrapped in a RuntimeException, which run's catch passes to
            // raiseException.
            String tString = t.toString();
            if (tString.contains("OutOfMemoryError")) {
                String outOfMemoryMessage = "";
                sendReply(outOfMemoryMessage, "OutOfMemoryError");
            } else {
                throw new RuntimeException(t);
            }
        }

    }


    /**
     * sends a reply to the client who submitted a POSServerRequest.
     *
     * @param message The message contents to return to the client, usually an entity like a List or set of Settings.
     * It gets inserted into the <Message> element.
     * @param status A status message indicating the status of the operation that the client called the server to
     * perform.
     */
    public void sendReply(StringBuffer message, String status) throws IOException {
        try {
            // Same envelope as the String overload, but the message buffer is added through its
            // toString and one space is left before the closing Message tag. Example: status OK
            // with <Data></Data> gives a Message of <Data></Data> followed by a space.
            StringBuffer strOutBuffer = new StringBuffer("<POSServerReply>\n")
                    .append("  <Status>" + status + "</Status>\n")
                    .append("  <Message>")
                    .append(message.toString())
                    .append(" </Message>\n</POSServerReply>\n");
            BufferedOutputStream outputToRemoteRequestor;
            outputToRemoteRequestor = new BufferedOutputStream(socket.getOutputStream());
            OutputStreamWriter outToSender = new OutputStreamWriter(outputToRemoteRequestor, "UTF8");
            outToSender.write(strOutBuffer.toString());
            outToSender.flush();
            // Closes the socket's output stream exactly as the String overload does, so this is
            // likewise the only reply the connection can carry.
            outToSender.close();
        } catch (Exception e) {
            parentModule.raiseException(e);
        } catch (Throwable t){
            String tString = t.toString();
            // An out-of-memory reply always goes out through the String overload, with an empty
            // message and OutOfMemoryError as its status.
            if (tString.contains("OutOfMemoryError")) {
                String outOfMemoryMessage = "";
                sendReply(outOfMemoryMessage, "OutOfMemoryError");
            } else {
                throw new RuntimeException(t);
            }
        }

    }
    /**
     * returns true if the user's access mask allows the process associated with the passed jMask to be run,
     * otherwise false.
     *
     * @param jMask a long that has bits set aligning with a function like IDS_MANAGE, etc.
     */
    public boolean hasAccess(long jMask, User user) {
        boolean result;
        long jAccessMask;
        // A null user is always denied. Otherwise access is granted when jMask and the user's
        // access mask share at least one set bit. Example: jMask 8 with access 9 gives 8 & 9 = 8,
        // so true; with access 7 it gives 0, so false.
        if (user == null){
            result = false;
        } else {
            jAccessMask = user.getAccess();
            result = (jMask & jAccessMask) > 0L;
        }
        return result;
    }// end hasAccess()

    /**
     * takes a POSServerRequest apart and hands it on to processRequest2: the action, the session and the
     * terminal come from their elements, the whole request is the request data, and the address is the
     * client's end of the socket.
     * @param requestXML the whole request as read from the socket
     */
    public void processRequest(String requestXML) {
        // Counts the decoded request in characters, not bytes, so a character that took two bytes
        // in UTF-8 adds only 1.
        parentModule.addBytesIn(requestXML.length());
        // Each value is looked up by element name anywhere in the whole request text, so a
        // same-named element nested deeper in the body could also be matched.
        String ActionId = Utility.getElement("Action", requestXML);
        String SessionId = Utility.getElement("SessionId", requestXML);
        String OpenTerminalId = Utility.getElement("OpenTerminalId", requestXML);
        String JobNamesSeparator = Utility.getElement("JobNamesSeparator", requestXML);
        String RequestHeaders = Utility.getElement("RequestHeaders", requestXML);
        // The client address comes from the socket rather than from the request text.
        // receivedBytesChecked starts as false, and only branches that set it cause the System.gc
        // request at the end of processRequest2.
        processRequest2(requestXML, ActionId, SessionId, OpenTerminalId, JobNamesSeparator, RequestHeaders,
                socket.getInetAddress(), false);
    }

    public void processRequest2(String RequestData, String ActionId, String SessionId, String OpenTerminalId, String JobNamesSeparator, String RequestHeaders, InetAddress requestAddress, boolean receivedBytesChecked)
    {
        // Starts as OK. Branches that use it as their status overwrite it only on failure, and
        // only one branch runs per request, so no other branch's value can leak in. Names are
        // compared ignoring case, the first matching branch handles the request, and an unmatched
        // name sends no reply at all.
        String ErrorData = "OK";

        // Lists the core's image file names as FileName elements inside Data. Status is Not Found
        // when the core returns null or an empty list, and Data is then left empty.
        if (ActionId.compareToIgnoreCase("GetImageFileNames") == 0)
        {
            StringBuffer sb = new StringBuffer();
            sb.append("<Data>");
            Vector fileNames = parentModule.core.getImageFileNames();
            if ((fileNames != null) && (fileNames.size() > 0))
            {
                ErrorData = "OK";
                int nbrFiles = fileNames.size();
                for (int i=0; i<nbrFiles; i++)
                {
                    // Each entry is cast to String, so the list must hold only strings or a
                    // ClassCastException reaches run's catch before any reply is sent.
                    String fileName = (String)fileNames.get(i);
                    sb.append("<FileName>");
                    sb.append(fileName);
                    sb.append("</FileName>");
                }
            }
            else
            {
                ErrorData = "Not Found";
            }
            sb.append("</Data>");

            try {
                sendReply(sb, ErrorData);
                // replyCount takes the Data length only; the envelope added by sendReply is not
                // counted.
                replyCount = sb.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("MenuKeysSync") == 0)
        {
            // This branch and the sync branches after it share one shape: an empty Data element,
            // the core's update result sent unchanged as the reply status, and an audit entry
            // chosen by whether that result equals OK, ignoring case.
            parentModule.core.input(parentModule.core.getLiteral("Menu Key Sync Request Received from: " + requestAddress));
            StringBuffer sb = new StringBuffer();
            sb.append("<Data>");
            sb.append("</Data>");

            // The three sections are handed on as raw XML text; all parsing of their contents
            // happens in the core.
            String keysXml = Utility.getElement("MenuKeys", RequestData);
            String choicesXml = Utility.getElement("ChoicesKeys", RequestData);
            String keyItemsXml = Utility.getElement("KeyItems", RequestData);

            // Whatever non-OK text the core returns is sent to the client as the status, so
            // clients must treat any status other than OK as a failure.
            String result = parentModule.core.updateMenuKeysSync(keysXml, choicesXml, keyItemsXml);
            if (result.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to sync menu keys");
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to sync menu keys");

            try {
                sendReply(sb, result);
                replyCount = sb.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("ItemsSync") == 0)
        {
            // Same shape as the menu key sync, but with eight request sections instead of three.
            parentModule.core.input(parentModule.core.getLiteral("Items Sync Request Received from: " + requestAddress));
            StringBuffer sb = new StringBuffer();
            sb.append("<Data>");
            sb.append("</Data>");

            // The eight sections are read by name and passed in this fixed order, which must match
            // the parameter order of updateItemsSync.
            String itemsXml = Utility.getElement("Items", RequestData);
            String followOnsXml = Utility.getElement("FollowOns", RequestData);
            String uomsXml = Utility.getElement("UOMs", RequestData);
            String itemGroupsXml = Utility.getElement("ItemGroups", RequestData);
            String salePricesXml = Utility.getElement("SalePrices", RequestData);
            String flexGroupsXml = Utility.getElement("FlexGroups", RequestData);
            String flexGroupDetailsXml = Utility.getElement("FlexGroupDetails", RequestData);
            String noPartialsXml = Utility.getElement("NoPartialQtys", RequestData);

            String result = parentModule.core.updateItemsSync(itemsXml, followOnsXml, uomsXml, itemGroupsXml, salePricesXml, flexGroupsXml, flexGroupDetailsXml, noPartialsXml);
            if (result.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to sync Items");
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to sync Items");
            try {
                sendReply(sb, result);
                replyCount = sb.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("PriceLevelsSync") == 0)
        {
            // Same shape as the menu key sync, with a single PriceLevels section passed to the
            // core.
            parentModule.core.input(parentModule.core.getLiteral("Price Levels Sync Request Received from: " + requestAddress));
            StringBuffer sb = new StringBuffer();
            sb.append("<Data>");
            sb.append("</Data>");

            String priceLevelsXml = Utility.getElement("PriceLevels", RequestData);

            String result = parentModule.core.updatePriceLevelsSync(priceLevelsXml);
            if (result.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to sync Price Levels");
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to sync Price Levels");

            try {
                sendReply(sb, result);
                replyCount = sb.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("CustomerTermsSync") == 0)
        {
            // Same shape as the menu key sync, with a single CustomerTerms section; the audit
            // texts are the ones written for menu keys.
            parentModule.core.input(parentModule.core.getLiteral("Customer Terms Sync Request Received from: " + requestAddress));
            StringBuffer sb = new StringBuffer();
            sb.append("<Data>");
            sb.append("</Data>");

            String customerTermsXml = Utility.getElement("CustomerTerms", RequestData);

            String result = parentModule.core.updateCustomerTermsSync(customerTermsXml);
            if (result.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to sync menu keys");
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to sync menu keys");

            try {
                sendReply(sb, result);
                replyCount = sb.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("RemoteDisplaysSync") == 0)
        {
            // Same shape as the menu key sync, with a single RemoteDisplays section.
            parentModule.core.input(parentModule.core.getLiteral("Remote Displays Sync Request Received from: " + requestAddress));
            StringBuffer sb = new StringBuffer();
            sb.append("<Data>");
            sb.append("</Data>");

            String displaysXml = Utility.getElement("RemoteDisplays", RequestData);

            String result = parentModule.core.updateRemoteDisplaysSync(displaysXml);
            if (result.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to sync Remote Displays");
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to sync Remote Displays");

            try {
                sendReply(sb, result);
                replyCount = sb.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("CompReasonsSync") == 0)
        {
            // Same shape as the menu key sync, with a single CompReasons section.
            parentModule.core.input(parentModule.core.getLiteral("Comp Reasons Sync Request Received from: " + requestAddress));
            StringBuffer sb = new StringBuffer();
            sb.append("<Data>");
            sb.append("</Data>");

            String compReasonsXml = Utility.getElement("CompReasons", RequestData);

            String result = parentModule.core.updateCompReasonsSync(compReasonsXml);
            if (result.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to sync Comp Reasons");
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to sync Comp Reasons");

            try {
                sendReply(sb, result);
                replyCount = sb.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("UserGroupsSync") == 0)
        {
            // Same shape as the menu key sync, with a single UserGroups section.
            parentModule.core.input(parentModule.core.getLiteral("User Groups Sync Request Received from: " + requestAddress));
            StringBuffer sb = new StringBuffer();
            sb.append("<Data>");
            sb.append("</Data>");

            String userGroupsXml = Utility.getElement("UserGroups", RequestData);

            String result = parentModule.core.updateUserGroupsSync(userGroupsXml);
            if (result.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to sync User Groups");
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to sync User Groups");

            try {
                sendReply(sb, result);
                replyCount = sb.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("GetComoCustomer") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            // Member lookup by phone or email. Phone takes precedence, so when both are present
            // only the phone is sent; with neither, an empty query string goes to the core.
            String customerPhone = Utility.getElement("CustomerPhone", RequestData);
            String customerEmail = Utility.getElement("CustomerEmail", RequestData);
            String queryParams = "";
            if((customerPhone != null) && (!customerPhone.isEmpty()))
                queryParams = "<CustomerPhone>" + customerPhone + "</CustomerPhone>";
            else if((customerEmail != null) && (!customerEmail.isEmpty()))
                queryParams = "<CustomerEmail>" + customerEmail + "</CustomerEmail>";
            // The core answers with XML that holds a Result element. OK copies its member element
            // into Data; any other result makes the ErrorMessage text the reply status and leaves
            // Data empty.
            String result = parentModule.core.getComoCustomer(queryParams);
            String resultStatus = Utility.getElement("Result", result);
            if (resultStatus.equalsIgnoreCase("OK"))
            {
                sbReply.append("<ComoClubMember>" + Utility.getElement("ComoClubMember", result) + "</ComoClubMember>");
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to get Como Customer");
            }
            else
            {
                resultStatus = Utility.getElement("ErrorMessage", result);
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to get Como Customer");
            }
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("GetComoCustomerBenefits") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            // The Order element is rebuilt into an Order object, with true as the second
            // constructor argument, before the benefits lookup.
            String orderXml = Utility.getElement("Order", RequestData);
            Order order = new Order(orderXml, true);
            String result = parentModule.core.getComoCustomerBenefits(order);
            String resultStatus = Utility.getElement("Result", result);
            // On OK the benefits section is copied into Data; otherwise the ErrorMessage text
            // becomes the status, as in the member lookup.
            if (resultStatus.equalsIgnoreCase("OK"))
            {
                sbReply.append("<ComoBenefits>" + Utility.getElement("ComoBenefits", result) + "</ComoBenefits>");
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to get Como Customer Benefits");
            }
            else
            {
                resultStatus = Utility.getElement("ErrorMessage", result);
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to get Como Customer Benefits");
            }
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("RedeemComoGift") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            // The gift key and redeem code travel with the rebuilt order; on OK the RedeemItems
            // section is copied into Data.
            String orderXml = Utility.getElement("Order", RequestData);
            String giftAssetKey = Utility.getElement("GiftAssetKey", RequestData);
            String giftRedeemCode = Utility.getElement("GiftRedeemCode", RequestData);
            Order order = new Order(orderXml, true);
            String result = parentModule.core.redeemComoGift(order, giftAssetKey, giftRedeemCode);
            String resultStatus = Utility.getElement("Result", result);
            if (resultStatus.equalsIgnoreCase("OK"))
            {
                sbReply.append("<RedeemItems>" + Utility.getElement("RedeemItems", result) + "</RedeemItems>");
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to Redeem Como Benefit");
            }
            else
            {
                resultStatus = Utility.getElement("ErrorMessage", result);
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to Redeem Como Benefit");
            }
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("ProcessPayWithComoBudget") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            String orderXml = Utility.getElement("Order", RequestData);
            String verificationCode = Utility.getElement("VerificationCode", RequestData);
            // Tender amount is read as a double from TenderAmount; the verification code and the
            // rebuilt order are passed with it.
            double tenderAmount = Utility.getDoubleElement("TenderAmount", RequestData);
            Order order = new Order(orderXml, true);
            String result = parentModule.core.processPayWithComoBudget(order, verificationCode, tenderAmount);
            String resultStatus = Utility.getElement("Result", result);
            if (resultStatus.equalsIgnoreCase("OK"))
            {
                // On success the charged amount and payment id are copied from the core's answer
                // into Data, in that order.
                String actualCharge = Utility.getElement("ActualCharge", result);
                String paymentId = Utility.getElement("PaymentId", result);
                sbReply.append("<ActualCharge>" + actualCharge + "</ActualCharge>");
                sbReply.append("<PaymentId>" + paymentId + "</PaymentId>");
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to Pay With Como Budget");
            }
            else
            {
                String errorCode = Utility.getElement("ErrorCode", result);
                String errorMessage = Utility.getElement("ErrorMessage", result);
                // For these four error codes the status stays the Result text, and Data carries
                // the error message in a Result element, the code, and an ErrorMessage fixed to
                // ERROR; no audit entry is written. For any other code the error message becomes
                // the status and the request is audited as unsuccessful.
                if((errorCode.compareToIgnoreCase("7001") == 0) ||
                        (errorCode.compareToIgnoreCase("7004") == 0) ||
                        (errorCode.compareToIgnoreCase("7005") == 0) ||
                        (errorCode.compareToIgnoreCase("7006") == 0))
                {
                    sbReply.append("<Result>" + errorMessage + "</Result>");
                    sbReply.append("<ErrorCode>" + errorCode + "</ErrorCode>");
                    sbReply.append("<ErrorMessage>ERROR</ErrorMessage>");
                }
                else
                {
                    resultStatus = errorMessage;
                    parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to Pay With Como Budget");
                }
            }
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("ProcessComoBudgetPaymentVoid") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            // Cancels an earlier budget payment. The PaymentId and Amount from the request
            // identify what is reversed, and the Order element is forwarded as tender record text.
            String verificationCode = Utility.getElement("VerificationCode", RequestData);
            String paymentId = Utility.getElement("PaymentId", RequestData);
            double amount = Utility.getDoubleElement("Amount", RequestData);
            String userString = Utility.getElement("User", RequestData);
            String userTillString = Utility.getElement("UserTill", RequestData);
            String tenderRecordString = Utility.getElement("Order", RequestData);
            String tenderCode = Utility.getElement("TenderCode", RequestData);
            String result = "";
            // The core is called only when both User and UserTill are present, non-empty and not
            // the literal text null; otherwise result stays empty and the reply is built from
            // that.
            if((userString != null) && (!userString.isEmpty()) && (!userString.equalsIgnoreCase("null")) &&
                    (userTillString != null) && (!userTillString.isEmpty()) && (!userTillString.equalsIgnoreCase("null")))
                result = parentModule.core.processPayWithComoBudgetVoid(paymentId, verificationCode, amount, userString, userTillString, tenderRecordString, tenderCode);
            // The core's whole answer is copied into Data before it is inspected, so for the four
            // listed codes the added Result, ErrorCode and ErrorMessage elements follow that copy.
            sbReply.append(result);
            String resultStatus = Utility.getElement("Result", result);
            if (resultStatus.equalsIgnoreCase("OK"))
            {
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to Cancel Como Budget Payment");
            }
            else
            {
                String errorCode = Utility.getElement("ErrorCode", result);
                String errorMessage = Utility.getElement("ErrorMessage", result);

                if((errorCode.compareToIgnoreCase("7001") == 0) ||
                        (errorCode.compareToIgnoreCase("7004") == 0) ||
                        (errorCode.compareToIgnoreCase("7005") == 0) ||
                        (errorCode.compareToIgnoreCase("7006") == 0))
                {
                    sbReply.append("<Result>" + errorMessage + "</Result>");
                    sbReply.append("<ErrorCode>" + errorCode + "</ErrorCode>");
                    sbReply.append("<ErrorMessage>ERROR</ErrorMessage>");
                }
                else
                {
                    resultStatus = errorMessage;
                    parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to Cancel Como Budget Payment");
                }
            }
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
            }
            catch(IOException e)
            {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("AutoRegisterComoMember") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            // Registers a member from the CustomerPhone element alone. As in the lookup, OK copies
            // the member element into Data and any other result sends the ErrorMessage text as
            // status.
            String customerPhone = Utility.getElement("CustomerPhone", RequestData);
            String result = parentModule.core.autoRegisterComoMember(customerPhone);
            String resultStatus = Utility.getElement("Result", result);
            if (resultStatus.equalsIgnoreCase("OK"))
            {
                sbReply.append("<ComoClubMember>" + Utility.getElement("ComoClubMember", result) + "</ComoClubMember>");
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to Auto Register Como Customer");
            }
            else
            {
                resultStatus = Utility.getElement("ErrorMessage", result);
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to get Auto Register Como Customer");
            }
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("PrintSummarizeReceipt") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            // OrderNumber is read as an int and PrinterLocal as a boolean, and the summary
            // description is passed on as raw XML.
            int orderNumber = Utility.getIntElement("OrderNumber", RequestData);
            String printerName = Utility.getElement("Printer", RequestData);
            boolean printerLocal = Utility.getBooleanElement("PrinterLocal", RequestData);
            String summarizeDescriptionXml = Utility.getElement("SummarizeDescription", RequestData);

            String result = parentModule.core.printSummarizeReceipt(orderNumber, printerName, summarizeDescriptionXml, printerLocal);
            String resultStatus = "OK";
            // Status is FAILED only when the core's text contains NOT_PROCESSED_SERVERERROR,
            // otherwise OK, and the text goes inside Data either way. This marker test recurs in
            // the payment and printing branches below.
            if(result.contains("NOT_PROCESSED_SERVERERROR"))
                resultStatus = "FAILED";
            if (resultStatus.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to print summarize receipt " + orderNumber);
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to print summarize receipt " + orderNumber);

            sbReply.append(result);
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
                // Session activity is refreshed only after the reply has been handed to sendReply.
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("GetMonitorInfo") == 0)
        {
            StringBuffer sb = new StringBuffer();
            // No status test here: the monitor text is placed inside Data and the status is always
            // OK.
            String monitorInfo = parentModule.core.getMonitorInfo();
            sb.append("<Data>");
            sb.append(monitorInfo);
            sb.append("</Data>");
            parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Request to get Monitor Info");

            try {
                sendReply(sb, "OK");
                replyCount = sb.length();
            }
            catch (IOException e) {}

            // Marks this as one of the branches after which processRequest2 ends with a System.gc
            // request.
            receivedBytesChecked = true;
        }
        else if (ActionId.compareToIgnoreCase("ShutdownZenveRel") == 0)
        {
            StringBuffer sb = new StringBuffer();
            // The audit entry is written before the address check, so refused attempts are
            // recorded too.
            parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Request to ShutDown ZenveRelMobile");
            if (isAuthorizedAddress(requestAddress))
                parentModule.core.shutDownZenveRel();
            else
                ErrorData = "FAILED";
            try {
                // The reply carries an empty message; the status alone reports the outcome.
                sendReply(sb, ErrorData);
                replyCount = sb.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }

            receivedBytesChecked = true;
        }
        else if (ActionId.compareToIgnoreCase("ServiceIsRestarting") == 0)
        {
            StringBuffer sb = new StringBuffer();
            parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Request to Check if ZenveRelMobile is Restarting");
            boolean restarting = parentModule.core.isServiceRestarting();
            sb.append("<Data><IsRestarting>");
            // StringBuffer appends the boolean as the text true or false, so Data reads
            // <IsRestarting>true</IsRestarting> or <IsRestarting>false</IsRestarting>.
            sb.append(restarting);
            sb.append("</IsRestarting></Data>");
            try {
                sendReply(sb, "OK");
                replyCount = sb.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }

            receivedBytesChecked = true;
        }
        else if (ActionId.compareToIgnoreCase("GetServerUpdatesAvailable") == 0)
        {
            StringBuffer sb = new StringBuffer();
            // Same pattern as the restart check: a boolean is rendered as true or false inside
            // UpdatesAvailable, with status always OK.
            boolean updatesAvailable = parentModule.core.getServerUpdatesAvailable();
            sb.append("<Data><UpdatesAvailable>");
            sb.append(updatesAvailable);
            sb.append("</UpdatesAvailable></Data>");
            parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Request to get ServerUpdatesAvailable");
            try {
                sendReply(sb, "OK");
                replyCount = sb.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }

            receivedBytesChecked = true;
        }
        else if (ActionId.compareToIgnoreCase("GetServerUpdateYear") == 0)
        {
            StringBuffer sb = new StringBuffer();
            // The year text is placed as returned; a null value would be appended as the text
            // null.
            String updateYear = parentModule.core.getServerUpdateYear();
            sb.append("<Data><UpdateYear>");
            sb.append(updateYear);
            sb.append("</UpdateYear></Data>");
            parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Request to get ServerUpdateYear");
            try {
                sendReply(sb, "OK");
                replyCount = sb.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }

            receivedBytesChecked = true;
        }

        else if (ActionId.compareToIgnoreCase("GetDeliveryOrders") == 0)
        {
            StringBuffer sb = new StringBuffer();
            sb.append("<Data>");

            // Orders are filtered by the Driver element; an absent driver is passed to the core
            // however Utility.getElement reports it.
            String driver = Utility.getElement("Driver", RequestData);

            parentModule.core.debugLog("Received request to get delivery orders for driver " + driver);
            Vector orders = parentModule.core.getDeliveryOrders(driver);
            parentModule.core.debugLog("Got delivery orders ... preparing xml");
            // A null list and an empty list both give status Not Found. Only the empty list is
            // audited, and it uses the same success text as a non-empty list.
            if (orders != null)
            {
                int nOrders = orders.size();
                if (nOrders > 0)
                {
                    parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request for delivery orders ");
                    ErrorData = "OK";
                }
                else {
                    parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request for delivery orders ");
                    ErrorData = "Not Found";
                }
                for (int i=0; i<nOrders; i++)
                {
                    // Entries are cast to Order and each is serialised by its own toXml, in list
                    // order.
                    Order order = (Order)orders.get(i);
                    sb.append(order.toXml());
                }
            }
            else
                ErrorData = "Not Found";
            sb.append("</Data>");

            try {
                parentModule.core.debugLog("Sending delivery orders xml ...");
                sendReply(sb, ErrorData);
                replyCount = sb.length();
                // Refreshes the session's last-active time once the reply has been handed to
                // sendReply.
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("GetOutboundOrders") == 0)
        {
            StringBuffer sb = new StringBuffer();
            sb.append("<Data>");

            String driver = Utility.getElement("Driver", RequestData);

            parentModule.core.debugLog("Received request to get carryout and delivery orders for driver " + driver);
            // Same shape as the delivery orders branch, but the core returns both carryout and
            // delivery orders for the driver.
            Vector orders = parentModule.core.getOutboundOrders(driver);
            parentModule.core.debugLog("Got delivery orders ... preparing xml");
            // Null gives Not Found without an audit entry; an empty list gives Not Found with a
            // success audit, as in the delivery branch.
            if (orders != null)
            {
                int nOrders = orders.size();
                if (nOrders > 0)
                {
                    parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request for carryout and delivery orders ");
                    ErrorData = "OK";
                }
                else {
                    parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request for carryout and delivery orders ");
                    ErrorData = "Not Found";
                }
                for (int i=0; i<nOrders; i++)
                {
                    Order order = (Order)orders.get(i);
                    sb.append(order.toXml());
                }
            }
            else
                ErrorData = "Not Found";
            sb.append("</Data>");

            try {
                parentModule.core.debugLog("Sending carryout and delivery orders xml ...");
                sendReply(sb, ErrorData);
                replyCount = sb.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("GetEConduitTerminal") == 0)
        {
            String terminalName = Utility.getElement("TerminalName", RequestData);
            StringBuffer sb = new StringBuffer();
            // Looks a payment terminal up by name. An unknown name leaves Data empty but the
            // status is still OK, so the client must check for the terminal element itself.
            EConduitTerminal terminal = parentModule.core.getEConduitTerminalByName(terminalName);
            sb.append("<Data>");
            if(terminal != null)
                sb.append(terminal.toXml());
            sb.append("</Data>");
            parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Request to get eConduit Terminal: " + terminalName);
            try{
                sendReply(sb, "OK");
                replyCount = sb.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }

            receivedBytesChecked = true;
        }
        else if (ActionId.compareToIgnoreCase("GetEConduitTerminals") == 0)
        {
            StringBuffer sb = new StringBuffer();
            // Every entry in the container is cast to the terminal type and serialised in
            // container order; the status is always OK, even for an empty list.
            POSDataContainer pdc = parentModule.core.getEConduitTerminals();
            sb.append("<Data>");
            int count = pdc.size();
            for(int i = 0; i < count; i++)
            {
                EConduitTerminal terminal = (EConduitTerminal)pdc.get(i);
                sb.append(terminal.toXml());
            }
            sb.append("</Data>");
            parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Request to get eConduit Terminals: " );
            try{
                sendReply(sb, "OK");
                replyCount = sb.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }

            receivedBytesChecked = true;
        }
        else if (ActionId.compareToIgnoreCase("ProcessEConduitSale") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            // Amount and gratuity are parsed as doubles, while the reference, terminal id and
            // credentials are forwarded as read; the core's text goes back inside Data with the
            // marker-based status.
            double amount = Utility.getDoubleElement("Amount", RequestData);
            double gratuityAmount = Utility.getDoubleElement("GratuityAmount", RequestData);
            String referenceId = Utility.getElement("ReferenceId", RequestData);
            String terminalId = Utility.getElement("TerminalId", RequestData);
            String apiKey = Utility.getElement("ApiKey", RequestData);
            String apiPswd = Utility.getElement("ApiPswd", RequestData);
            String result = parentModule.core.processEConduitSale(amount, gratuityAmount, referenceId, terminalId, apiKey, apiPswd);
            String resultStatus = "OK";
            if(result.contains("NOT_PROCESSED_SERVERERROR"))
                resultStatus = "FAILED";
            if (resultStatus.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to process eConduit Sale " + referenceId);
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to process eConduit Sale " + referenceId);

            sbReply.append(result);
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("ProcessEConduitVoid") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            // A void carries the earlier TenderResponseData through to the core along with the
            // amount and reference.
            double amount = Utility.getDoubleElement("Amount", RequestData);
            String referenceId = Utility.getElement("ReferenceId", RequestData);
            String terminalId = Utility.getElement("TerminalId", RequestData);
            String apiKey = Utility.getElement("ApiKey", RequestData);
            String apiPswd = Utility.getElement("ApiPswd", RequestData);
            String tenderResponseData = Utility.getElement("TenderResponseData", RequestData);
            String result = parentModule.core.processEConduitVoid(amount, referenceId, terminalId, apiKey, apiPswd, tenderResponseData);
            String resultStatus = "OK";
            if(result.contains("NOT_PROCESSED_SERVERERROR"))
                resultStatus = "FAILED";
            if (resultStatus.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to process eConduit Void " + referenceId);
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to process eConduit Void " + referenceId);

            sbReply.append(result);
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("ProcessEConduitRefund") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            // Same inputs as the sale branch, including the gratuity amount, but routed to the
            // core's refund call.
            double amount = Utility.getDoubleElement("Amount", RequestData);
            double gratuityAmount = Utility.getDoubleElement("GratuityAmount", RequestData);
            String referenceId = Utility.getElement("ReferenceId", RequestData);
            String terminalId = Utility.getElement("TerminalId", RequestData);
            String apiKey = Utility.getElement("ApiKey", RequestData);
            String apiPswd = Utility.getElement("ApiPswd", RequestData);
            String result = parentModule.core.processEConduitRefund(amount, gratuityAmount, referenceId, terminalId, apiKey, apiPswd);
            String resultStatus = "OK";
            if(result.contains("NOT_PROCESSED_SERVERERROR"))
                resultStatus = "FAILED";
            if (resultStatus.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to process eConduit Return " + referenceId);
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to process eConduit Return " + referenceId);

            sbReply.append(result);
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("ProcessEConduitTip") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            // The tip amount is read from the Amount element, not from a GratuityAmount element.
            double gratuityAmount = Utility.getDoubleElement("Amount", RequestData);
            String referenceId = Utility.getElement("ReferenceId", RequestData);
            String terminalId = Utility.getElement("TerminalId", RequestData);
            String apiKey = Utility.getElement("ApiKey", RequestData);
            String apiPswd = Utility.getElement("ApiPswd", RequestData);
            String result = parentModule.core.processEConduitTip(gratuityAmount, referenceId, terminalId, apiKey, apiPswd);
            String resultStatus = "OK";
            if(result.contains("NOT_PROCESSED_SERVERERROR"))
                resultStatus = "FAILED";
            if (resultStatus.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to process eConduit Tip " + referenceId);
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to process eConduit Tip " + referenceId);

            sbReply.append(result);
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("ProcessEConduitPreAuth") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            // Pre-authorisation takes a single amount, with no gratuity, plus the reference,
            // terminal and credentials.
            double amount = Utility.getDoubleElement("Amount", RequestData);
            String referenceId = Utility.getElement("ReferenceId", RequestData);
            String terminalId = Utility.getElement("TerminalId", RequestData);
            String apiKey = Utility.getElement("ApiKey", RequestData);
            String apiPswd = Utility.getElement("ApiPswd", RequestData);
            String result = parentModule.core.processEConduitPreAuth(amount, referenceId, terminalId, apiKey, apiPswd);
            String resultStatus = "OK";
            if(result.contains("NOT_PROCESSED_SERVERERROR"))
                resultStatus = "FAILED";
            if (resultStatus.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to process eConduit PreAuth " + referenceId);
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to process eConduit PreAuth " + referenceId);

            sbReply.append(result);
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("ProcessEConduitCapture") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            // Same inputs as the pre-authorisation, routed to the core's capture call.
            double amount = Utility.getDoubleElement("Amount", RequestData);
            String referenceId = Utility.getElement("ReferenceId", RequestData);
            String terminalId = Utility.getElement("TerminalId", RequestData);
            String apiKey = Utility.getElement("ApiKey", RequestData);
            String apiPswd = Utility.getElement("ApiPswd", RequestData);
            String result = parentModule.core.processEConduitCapture(amount, referenceId, terminalId, apiKey, apiPswd);
            String resultStatus = "OK";
            if(result.contains("NOT_PROCESSED_SERVERERROR"))
                resultStatus = "FAILED";
            if (resultStatus.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to process eConduit Capture Sale " + referenceId);
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to process eConduit Capture Sale " + referenceId);

            sbReply.append(result);
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("GetEConduitUserSelection") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            String title = Utility.getElement("Title", RequestData);
            // Options is read with getElementList, giving one vector entry per Options element
            // found in the request.
            Vector options = Utility.getElementList("Options", RequestData);
            String terminalId = Utility.getElement("TerminalId", RequestData);
            String apiKey = Utility.getElement("ApiKey", RequestData);
            String apiPswd = Utility.getElement("ApiPswd", RequestData);
            String result = parentModule.core.getUserSelection(title, options, terminalId, apiKey, apiPswd);
            String resultStatus = "OK";
            if(result.contains("NOT_PROCESSED_SERVERERROR"))
                resultStatus = "FAILED";
            if (resultStatus.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to process eConduit Get User Selection");
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to process eConduit Get User Selection");

            sbReply.append(result);
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("GetEConduitUserInput") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            String title = Utility.getElement("Title", RequestData);
            String type = Utility.getElement("Type", RequestData);
            // MaxLength is read as an int and Type as text, and both are passed through to the
            // terminal prompt unchanged.
            int maxLength = Utility.getIntElement("MaxLength", RequestData);
            String terminalId = Utility.getElement("TerminalId", RequestData);
            String apiKey = Utility.getElement("ApiKey", RequestData);
            String apiPswd = Utility.getElement("ApiPswd", RequestData);
            String result = parentModule.core.getUserInput(title, type, maxLength, terminalId, apiKey, apiPswd);
            String resultStatus = "OK";
            if(result.contains("NOT_PROCESSED_SERVERERROR"))
                resultStatus = "FAILED";
            if (resultStatus.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to process eConduit Get User Input");
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to process eConduit Get User Input");

            sbReply.append(result);
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("GetEConduitTip") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            double total = Utility.getDoubleElement("Amount", RequestData);
            String terminalId = Utility.getElement("TerminalId", RequestData);
            String apiKey = Utility.getElement("ApiKey", RequestData);
            String apiPswd = Utility.getElement("ApiPswd", RequestData);
            String suggestedPercentages = Utility.getElement("SuggestedTipPercentages", RequestData);
            // Tip percentages are nested: the SuggestedTipPercentages section is extracted first,
            // then each TipPercent inside it becomes one list entry.
            Vector percentages = Utility.getElementList("TipPercent", suggestedPercentages);
            String result = parentModule.core.getEConduitTip(total, terminalId, apiKey, apiPswd, percentages);
            String resultStatus = "OK";
            if(result.contains("NOT_PROCESSED_SERVERERROR"))
                resultStatus = "FAILED";
            if (resultStatus.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to process eConduit Get Tip");
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to process eConduit Get Tip");

            sbReply.append(result);
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("CreateSetupData") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            // The reply Data is fixed to an OK Status element before the core runs, so the reply
            // is the same whatever createSetupData does.
            sbReply.append("<Data><Status>OK</Status></Data>");
            String setupPassword = Utility.getElement("WizardPassword", RequestData);
            String serialNumber = Utility.getElement("WizardSerialNumber", RequestData);
            parentModule.core.createSetupData(serialNumber, setupPassword);
            parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to get Wizard Setup Data");

            try {
                sendReply(sbReply, "OK");
                replyCount = sbReply.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("GetSetupDataMessage") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            // The message text is wrapped in a SetupDataMessage element; the status is always OK.
            String message = parentModule.core.getSetupDataMessage();
            parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to get Wizard Setup Data Message");

            sbReply.append("<SetupDataMessage>" + message + "</SetupDataMessage>");
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, "OK");
                replyCount = sbReply.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("GetTriPOSTerminals") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            // Each array entry must be a JSON object with a string terminalId. An entry without
            // one throws JSONException, which goes to the core's raiseException and is skipped, so
            // the loop moves on. Example: three entries where the second lacks terminalId give two
            // id elements.
            JSONArray terminals = parentModule.core.queryTriPOSTerminals(false);
            String resultMessage = "";
            if((terminals != null) && (terminals.length() > 0))
            {
                int tcount = terminals.length();
                for(int i = 0; i< tcount; i++)
                {
                    try
                    {
                        JSONObject terminal = terminals.getJSONObject(i);
                        resultMessage = resultMessage + "<TriPOSTerminalId>" + terminal.getString("terminalId") + "</TriPOSTerminalId>";
                    }
                    catch (JSONException e)
                    {
                        parentModule.core.raiseException(e);
                    }
                }
            }

            String resultStatus = "OK";
            // The marker test runs on the joined id elements, and a null or empty array leaves
            // Data empty with status OK.
            if(resultMessage.contains("NOT_PROCESSED_SERVERERROR"))
                resultStatus = "FAILED";
            if (resultStatus.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to get triPOS Terminals");
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to get triPOS Terminals");

            sbReply.append(resultMessage);
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("ProcessTriPOSSale") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            double amount = Utility.getDoubleElement("Amount", RequestData);
            // Amount and service fee are read as doubles and the flags as booleans before the sale
            // path is chosen.
            double serviceFeeAmount = Utility.getDoubleElement("ServiceFee", RequestData);
            boolean isFoodService = Utility.getBooleanElement("IsFoodService", RequestData);

            boolean askGratuity = Utility.getBooleanElement("AskGratuity", RequestData);
            boolean confirmAmount = Utility.getBooleanElement("ConfirmAmount", RequestData);
            String chargeType = Utility.getElement("ChargeType", RequestData);
            String referenceId = Utility.getElement("ReferenceId", RequestData);
            String terminalId = Utility.getElement("TerminalId", RequestData);
            String suggestedPercentages = Utility.getElement("SuggestedTipPercentages", RequestData);
            // Without AskGratuity the percentage list stays empty, even when
            // SuggestedTipPercentages was sent.
            Vector percentages = new Vector();
            if(askGratuity)
                percentages = Utility.getElementList("TipPercent", suggestedPercentages);
            String token = Utility.getElement("CredentialsToken", RequestData);
            String cardLogo = Utility.getElement("CardLogo", RequestData);
            String expiryMonth = Utility.getElement("ExpiryMonth", RequestData);
            String expiryYear = Utility.getElement("ExpiryYear", RequestData);
            String networkId = Utility.getElement("NetworkId", RequestData);
            String result;
            // A card logo or an expiry month in the request selects the token sale call; otherwise
            // the plain sale call is used, which takes ConfirmAmount but not the expiry fields.
            // Example: an empty CardLogo with ExpiryMonth 07 still selects the token sale.
            if((cardLogo != null && !cardLogo.isEmpty()) ||
                    (expiryMonth != null && !expiryMonth.isEmpty()))
                result = parentModule.core.processTriPOSTokenSale(amount, serviceFeeAmount, askGratuity, chargeType, referenceId, terminalId, isFoodService,
                        percentages, token, cardLogo, expiryMonth, expiryYear, networkId);
            else
                result = parentModule.core.processTriPOSSale(amount, serviceFeeAmount, askGratuity, confirmAmount, chargeType, referenceId, terminalId, isFoodService,
                        percentages, token, cardLogo, networkId);

            String resultStatus = "OK";
            if(result.contains("NOT_PROCESSED_SERVERERROR"))
                resultStatus = "FAILED";
            if (resultStatus.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to process triPOS Sale " + referenceId);
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to process triPOS Sale " + referenceId);

            sbReply.append(result);
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("ProcessTriPOSAuthorization") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            // User and UserTill name the operator and till, and the Order element is forwarded as
            // tender record text.
            String userName = Utility.getElement("User", RequestData);
            String tillName = Utility.getElement("UserTill", RequestData);
            String tenderRecordString = Utility.getElement("Order", RequestData);
            double amount = Utility.getDoubleElement("Amount", RequestData);
            double serviceFeeAmount = Utility.getDoubleElement("ServiceFee", RequestData);
            String referenceId = Utility.getElement("ReferenceId", RequestData);
            String terminalId = Utility.getElement("TerminalId", RequestData);
            boolean isFoodService = Utility.getBooleanElement("IsFoodService", RequestData);
            String posVersion = Utility.getElement("POSVersion", RequestData);
            // When the client sends a POSVersion, the caller's address and the whole request text,
            // with every element it holds, are written to the log.
            if((posVersion != null) && (!posVersion.isEmpty()))
                parentModule.core.addToLog("Process TriPOSAuthorization from " + requestAddress + " POS Version " + posVersion + " " + RequestData);
            String result = parentModule.core.processTriPOSAuth(amount, serviceFeeAmount, referenceId, userName, tillName, tenderRecordString, terminalId, isFoodService);

            String resultStatus = "OK";
            if(result.contains("NOT_PROCESSED_SERVERERROR"))
                resultStatus = "FAILED";
            if (resultStatus.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to process triPOS Pre Auth " + referenceId);
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to process triPOS Pre Auth " + referenceId);

            sbReply.append(result);
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("ProcessTriPOSAuthCompletion") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            double amount = Utility.getDoubleElement("Amount", RequestData);
            int orderNumber = Utility.getIntElement("OrderNumber", RequestData);
            // The gratuity for the completion is read from the TipAmount element, and OrderNumber
            // is read as an int.
            double gratuityAmount = Utility.getDoubleElement("TipAmount", RequestData);
            String transactionId = Utility.getElement("TransactionId", RequestData);
            String terminalId = Utility.getElement("TerminalId", RequestData);
            String referenceId = Utility.getElement("ReferenceId", RequestData);
            boolean isFoodService = Utility.getBooleanElement("IsFoodService", RequestData);
            String posVersion = Utility.getElement("POSVersion", RequestData);
            if((posVersion != null) && (!posVersion.isEmpty()))
                parentModule.core.addToLog("Process TriPOSAuthCompletion from " + requestAddress + " POS Version " + posVersion + " " + RequestData);

            String result = parentModule.core.processTriPOSAuthCompletion(orderNumber, amount, gratuityAmount, transactionId, terminalId, referenceId, isFoodService);

            String resultStatus = "OK";
            if(result.contains("NOT_PROCESSED_SERVERERROR"))
                resultStatus = "FAILED";
            if (resultStatus.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to process triPOS Post Auth " + transactionId);
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to process triPOS Post Auth " + transactionId);

            sbReply.append(result);
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("ProcessTriPOSReturn") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            double amount = Utility.getDoubleElement("Amount", RequestData);
            String transactionId = Utility.getElement("TransactionId", RequestData);
            String terminalId = Utility.getElement("TerminalId", RequestData);
            boolean isFoodService = Utility.getBooleanElement("IsFoodService", RequestData);
            // A return is keyed by the earlier TransactionId rather than by a reference id.
            String result = parentModule.core.processTriPOSReturn(amount, transactionId, terminalId, isFoodService);
            String resultStatus = "OK";
            if(result.contains("NOT_PROCESSED_SERVERERROR"))
                resultStatus = "FAILED";
            if (resultStatus.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to process triPOS Sale " + transactionId);
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to process triPOS Sale " + transactionId);

            sbReply.append(result);
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("ProcessTriPOSRefund") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            double amount = Utility.getDoubleElement("Amount", RequestData);
            String referenceId = Utility.getElement("ReferenceId", RequestData);
            String terminalId = Utility.getElement("TerminalId", RequestData);
            boolean isFoodService = Utility.getBooleanElement("IsFoodService", RequestData);
            // A refund is keyed by the ReferenceId, with no transaction id.
            String result = parentModule.core.processTriPOSRefund(amount, referenceId, terminalId, isFoodService);
            String resultStatus = "OK";
            if(result.contains("NOT_PROCESSED_SERVERERROR"))
                resultStatus = "FAILED";
            if (resultStatus.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to process triPOS Refund " + referenceId);
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to process triPOS Refund " + referenceId);

            sbReply.append(result);
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("ProcessTriPOSVoid") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            String referenceId = Utility.getElement("ReferenceId", RequestData);
            String transactionId = Utility.getElement("TransactionId", RequestData);
            String terminalId = Utility.getElement("TerminalId", RequestData);
            boolean isFoodService = Utility.getBooleanElement("IsFoodService", RequestData);
            // VoidAmount is read as a double, and IsDebit and EbtType travel with the transaction
            // and reference ids.
            double voidAmount = Utility.getDoubleElement("VoidAmount", RequestData);
            boolean isDebit = Utility.getBooleanElement("IsDebit", RequestData);
            String ebtType = Utility.getElement("EbtType", RequestData);
            String result = parentModule.core.processTriPOSVoid(referenceId, transactionId, terminalId, isFoodService, isDebit, ebtType, voidAmount);
            String resultStatus = "OK";
            if(result.contains("NOT_PROCESSED_SERVERERROR"))
                resultStatus = "FAILED";
            if (resultStatus.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to process triPOS Refund " + referenceId);
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to process triPOS Refund " + referenceId);

            sbReply.append(result);
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("ProcessTriPOSAuthVoid") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            String referenceId = Utility.getElement("ReferenceId", RequestData);
            String transactionId = Utility.getElement("TransactionId", RequestData);
            String terminalId = Utility.getElement("TerminalId", RequestData);
            boolean isFoodService = Utility.getBooleanElement("IsFoodService", RequestData);
            double voidAmount = Utility.getDoubleElement("VoidAmount", RequestData);
            boolean isDebit = Utility.getBooleanElement("IsDebit", RequestData);
            // Same inputs as the void branch except EbtType, routed to the core's authorisation
            // void call.
            String result = parentModule.core.processTriPOSAuthVoid(referenceId, transactionId, terminalId, isFoodService, isDebit, voidAmount);
            String resultStatus = "OK";
            if(result.contains("NOT_PROCESSED_SERVERERROR"))
                resultStatus = "FAILED";
            if (resultStatus.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to process triPOS Refund " + referenceId);
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to process triPOS Refund " + referenceId);

            sbReply.append(result);
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("ProcessTriPOSReadCard") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");

            String terminalId = Utility.getElement("TerminalId", RequestData);
            String result = parentModule.core.processTriPOSReadCard(terminalId);
            String resultStatus = "OK";
            if(result.contains("NOT_PROCESSED_SERVERERROR"))
                resultStatus = "FAILED";
            // An empty result returns at once: no reply is written, session activity is not
            // refreshed and addBytesOut is skipped. run then closes the socket, so the client sees
            // the connection end without any reply.
            if (result.isEmpty())
                return;
            if (resultStatus.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to process triPOS Read Card " + terminalId);
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to process triPOS Read Card " + terminalId);

            sbReply.append(result);
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("ProcessTriPOSCreateTokenFromTransaction") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");

            String terminalId = Utility.getElement("TerminalId", RequestData);
            String transactionId = Utility.getElement("TransactionId", RequestData);
            String customerCode = Utility.getElement("CustomerCode", RequestData);
            // Builds a stored card token from an earlier transaction, tied to the CustomerCode
            // given in the request.
            String result = parentModule.core.processTriPOSCreateOmniTokenFromTransaction(terminalId, transactionId, customerCode);
            String resultStatus = "OK";
            if(result.contains("NOT_PROCESSED_SERVERERROR"))
                resultStatus = "FAILED";
            if (resultStatus.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to process triPOS Create Omni Token From Transaction " + transactionId);
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to process triPOS Create Omni Token From Transaction " + transactionId);

            sbReply.append(result);
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("PrintCardSlip") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            String orderXml = Utility.getElement("Order", RequestData);
            // TenderRecord and OrderNumber are read as ints, and the order XML and printer name
            // are passed with them.
            int tenderRecordId = Utility.getIntElement("TenderRecord", RequestData);
            int orderNumber = Utility.getIntElement("OrderNumber", RequestData);
            String printerName = Utility.getElement("Printer", RequestData);

            String result = parentModule.core.printCardSlip(orderXml, orderNumber, tenderRecordId, printerName);

            String resultStatus = "OK";
            if(result.contains("NOT_PROCESSED_SERVERERROR"))
                resultStatus = "FAILED";
            if (resultStatus.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to print card slip for order " + orderNumber + " tender record id " + tenderRecordId);
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to print closed order " + orderNumber + " tender record id " + tenderRecordId);

            sbReply.append(result);
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("PrintPaymentReceipt") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            String orderXml = Utility.getElement("Order", RequestData);
            int tenderRecordId = Utility.getIntElement("TenderRecord", RequestData);
            int orderNumber = Utility.getIntElement("OrderNumber", RequestData);
            String printerName = Utility.getElement("Printer", RequestData);

            // The order number is not passed to this core call; it is read only for the audit
            // text.
            String result = parentModule.core.printPaymentReceipt(orderXml, tenderRecordId, printerName);

            String resultStatus = "OK";
            if(result.contains("NOT_PROCESSED_SERVERERROR"))
                resultStatus = "FAILED";
            if (resultStatus.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to print IL Payment Receipt for order " + orderNumber + " tender record id " + tenderRecordId);
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to print IL Payment Receipt for order " + orderNumber + " tender record id " + tenderRecordId);

            sbReply.append(result);
            sbReply.append("</Data>");
            try {
                sendReply(sbReply, resultStatus);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("ShutdownZenveRel") == 0)
        {
            StringBuffer sb = new StringBuffer();
            parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Request to ShutDown ZenveRel");
            try {
                sendReply(sb, "OK");
                replyCount = sb.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }

            parentModule.core.stop(false);
        }
        else if (ActionId.compareToIgnoreCase("GetZebraConfig") == 0)
        {
            StringBuffer sb = new StringBuffer();
            sb.append("<Data>");

            String configName = Utility.getElement("ConfigName", RequestData);
            // A null configuration gives Not Found with an empty Data; otherwise the configuration
            // text is placed inside Data unchanged.
            String configData = parentModule.core.getZebraConfig(configName);
            if(configData != null)
            {
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request for zebra config " + configName);
                sb.append(configData);
                ErrorData = "OK";
            }
            else
            {
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request for zebra config " + configName);
                ErrorData = "Not Found";
            }

            sb.append( "</Data>");

            try {
                sendReply(sb, ErrorData);
                replyCount = sb.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("GetZebraConfigFiles") == 0)
        {
            StringBuffer sb = new StringBuffer();
            sb.append("<Data>");

            POSDataContainer configs = parentModule.core.getZebraConfigFiles();
            // Each entry is cast to String and wrapped in a Filename element; an empty container
            // gives Not Found.
            int count = configs.size();
            if(count > 0)
            {
                ErrorData = "OK";
                for(int i = 0; i < count; i++)
                {
                    String filename = (String)configs.get(i);
                    sb.append("<Filename>" + filename + "</Filename>");
                }
            }
            else
            {
                ErrorData = "Not Found";
            }

            sb.append( "</Data>");

            try {
                sendReply(sb, ErrorData);
                replyCount = sb.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("ReprintRemoteTicket") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            // get orderNumber from request
            String orderNumberString = Utility.getElement("OrderNumber", RequestData).trim();
            // orderNumber stays 0 when parsing fails, ErrorData becomes FAILED and the reprint is
            // skipped. Example: " 42 " trims to 42 and is reprinted, while "42a" gives status
            // FAILED.
            int orderNumber = 0;
            try
            {
                orderNumber = Integer.parseInt(orderNumberString);
            }
            catch(Exception e) { ErrorData = "FAILED"; }

            String UserId = Utility.getElement("UserId", RequestData);
            // Logged before the status check, so a failed parse is logged with order number 0.
            parentModule.core.debugLog("\"Received request to reprint remote ticket for order number" + orderNumber +  " user " + UserId);
            if (ErrorData.equals("OK"))
                parentModule.core.reprintRemoteTicket(orderNumber);

            sbReply.append("</Data>");
            try {
                parentModule.core.debugLog("Successful request to reprint remote ticket ...");
                sendReply(sbReply, ErrorData);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("ReprintTableTickets") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            // No result is checked here; the status is always OK once the reprint call returns.
            sbReply.append("</Data>");

            String TableId = Utility.getElement("TableId", RequestData);
            String UserId = Utility.getElement("UserId", RequestData);
            parentModule.core.debugLog("Received request to reprint table tickets for table " + TableId + " user " + UserId);
            parentModule.core.reprintTableTickets(TableId);
            parentModule.core.debugLog("Got open orders ... preparing xml");

            try {
                parentModule.core.debugLog("Successful request to reprint table tickets ...");
                sendReply(sbReply, "OK");
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("SetOnlineOrderStatus") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            sbReply.append("<Data>");
            sbReply.append("</Data>");
            int orderNumber = Utility.getIntElement("OrderNumber", RequestData);
            String OrderId = Utility.getElement("OrderId", RequestData);
            String OrderUser = Utility.getElement("OrderUser", RequestData);
            String OrderStatus = Utility.getElement("OrderStatus", RequestData);
            parentModule.core.debugLog("Received request to set online order status for order id " + OrderId + " to " + OrderStatus + " for " + OrderUser);
            // A false result turns the status into FAILED; Data stays empty either way.
            boolean result = parentModule.core.setOnlineOrderStatus(orderNumber, OrderId, OrderUser, OrderStatus);
            if(!result)
                ErrorData = "FAILED";

            try {
                parentModule.core.debugLog("Successful request to set online order status ...");
                sendReply(sbReply, ErrorData);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("GetOrderAndPrint") == 0)
        {
            StringBuffer sb = new StringBuffer();
            sb.append("<Data>");

            int orderNumber = Utility.getIntElement("OrderNumber", RequestData);
            String printer = Utility.getElement("Printer", RequestData);
            parentModule.core.debugLog("Received request to get order for order number " + orderNumber);
            String orderXml = parentModule.core.getOrderAndPrint(orderNumber, printer);
            // A null or empty order text gives FAILED with an empty Data; otherwise the order XML
            // is returned inside Data.
            if(orderXml == null || orderXml.isEmpty())
            {
                ErrorData = "FAILED";
            }
            else
            {
                sb.append(orderXml);
            }

            sb.append("</Data>");
            try {
                parentModule.core.debugLog("Successful request toget order for order number ...");
                sendReply(sb, ErrorData);
                replyCount = sb.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("ChangeItemPrice") == 0)
        {
            StringBuffer sb = new StringBuffer();
            sb.append("<Data>");

            String itemCode = Utility.getElement("ItemCode", RequestData);
            // ItemPrice is read as a double; a false result from the core makes the status FAILED.
            double itemPrice = Utility.getDoubleElement("ItemPrice", RequestData);

            parentModule.core.debugLog("Received request to update item price for Item Code "+ itemCode);
            boolean result = parentModule.core.changeItemPrice(itemCode,itemPrice);
            if(!result)
            {
                ErrorData = "FAILED";
            }
            else
            {
                sb.append("");
            }
            sb.append("</Data>");

            try {
                parentModule.core.debugLog("Received request to update item price for Item Code "+ itemCode);
                sendReply(sb, ErrorData);
                replyCount = sb.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }

            catch (IOException e) {
                parentModule.raiseException(e);
            }

        }

        else if (ActionId.compareToIgnoreCase("GetAllItemCategories") == 0)
        {
            StringBuffer sb = new StringBuffer();
            POSDataContainer itemCategories = parentModule.core.getAllItemCategories();
            // Version is placed before Data inside the Message, so the reply reads
            // <Version>v</Version><Data>…</Data>. No audit entry is written for this branch or the
            // two after it.
            sb.append("<Version>" + itemCategories.dataVersion + "</Version>");
            sb.append("<Data>");
            int nbrCategories = itemCategories.size();
            for(int i = 0; i < nbrCategories; i++)
            {
                sb.append(((ItemCategory)itemCategories.get(i)).toXml());
            }
            sb.append("</Data>");
            try {
                sendReply(sb, "OK");
                replyCount = sb.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("GetAllProductLines") == 0)
        {
            StringBuffer sb = new StringBuffer();
            // Same shape as the item categories branch: the container's version, then each product
            // line's toXml inside Data.
            POSDataContainer pdc = parentModule.core.getProductLines();
            sb.append("<Version>" + pdc.dataVersion + "</Version>");
            sb.append("<Data>");
            int count = pdc.size();
            for(int i = 0; i < count; i++)
            {
                sb.append( ((ProductLine)pdc.get(i)).toXml());
            }
            sb.append("</Data>");
            try {
                sendReply(sb, "OK");
                replyCount = sb.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("GetSalesAccounts") == 0)
        {
            StringBuffer sb = new StringBuffer();
            // Entries are cast to String and each is wrapped in a SalesAccount element, after the
            // container's version.
            POSDataContainer pdc = parentModule.core.getSalesAccounts();
            sb.append("<Version>" + pdc.dataVersion + "</Version>");
            sb.append("<Data>");
            int count = pdc.size();
            for(int i = 0; i < count; i++)
            {
                sb.append("<SalesAccount>" + (String)pdc.get(i) + "</SalesAccount>");
            }
            sb.append("</Data>");
            try {
                sendReply(sb, "OK");
                replyCount = sb.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("GetEMVTerminals") == 0)
        {
            StringBuffer sb = new StringBuffer();
            // Entries are cast to String and each is wrapped in an EMVTerminalName element; the
            // status is always OK.
            POSDataContainer pdc = parentModule.core.getEMVTerminals();
            sb.append("<Data>");
            int count = pdc.size();
            for(int i = 0; i < count; i++)
            {
                sb.append("<EMVTerminalName>" + (String)pdc.get(i) + "</EMVTerminalName>");
            }
            sb.append("</Data>");
            parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Request to get EMV Terminals: " );
            try{
                sendReply(sb, "OK");
                replyCount = sb.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }

            receivedBytesChecked = true;
        }


        else if (ActionId.compareToIgnoreCase("UpdateCustomerExtended") == 0)
        {
            StringBuffer sb = new StringBuffer();
            sb.append("<Data>");
            // CustomerCode, ExtendedData and NetworkId are passed as read; a false result makes
            // the status FAILED.
            String custCode = Utility.getElement("CustomerCode", RequestData);
            String extendedInfo = Utility.getElement("ExtendedData", RequestData);
            String networkId = Utility.getElement("NetworkId", RequestData);
            parentModule.core.debugLog("Received request to update Customer Extended Data for Customer Code " + custCode);
            boolean result = parentModule.core.updateCustomerExtended(custCode, extendedInfo, networkId);
            if(!result)
            {
                ErrorData = "FAILED";
            }
            else
            {
                sb.append("");
            }
            sb.append("</Data>");

            try {
                parentModule.core.debugLog("Received request to update Customer Extended Data for Customer Code " + custCode);
                sendReply(sb, ErrorData);
                replyCount = sb.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }

            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("GetCourseNames") == 0)
        {
            StringBuffer sbReply = new StringBuffer();
            // Hashtable iteration order is unspecified, so CourseInfo elements may arrive in any
            // order. Hashtable also forbids null keys and values, so the Integer unboxing and the
            // String cast always receive an object.
            Hashtable courseNames = parentModule.core.getCourseNamesHashtable();
            sbReply.append("<Data>");
            Iterator it = courseNames.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry pair = (Map.Entry)it.next();
                int courseNumber = (Integer)pair.getKey();
                String courseName = (String)pair.getValue();
                sbReply.append("<CourseInfo><CourseNumber>" + courseNumber + "</CourseNumber><CourseName>" + courseName + "</CourseName></CourseInfo>");
            }
            sbReply.append("</Data>");
            parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Request to get Course Names: ");
            try {
                sendReply(sbReply, "OK");
                replyCount = sbReply.length();
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
            receivedBytesChecked = true;
        }
        else if (ActionId.compareToIgnoreCase("SetOrderCurrentCourse") == 0)
        {
            int orderNumber = Utility.getIntElement("OrderNumber", RequestData);
            StringBuffer sbReply = new StringBuffer();
            String CurrentCourse = Utility.getElement("CurrentCourse", RequestData);
            // The status word is also the Data text, so a failed update replies with
            // <Data>FAILED</Data> and status FAILED.
            ErrorData = "OK";
            boolean result = parentModule.core.setOrderCurrentCourse(orderNumber, CurrentCourse);
            if(!result)
            {
                ErrorData = "FAILED";
            }
            sbReply.append("<Data>");
            sbReply.append(ErrorData);
            sbReply.append("</Data>");
            if (ErrorData.equalsIgnoreCase("OK"))
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to update order " + orderNumber);
            else
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Unsuccessful request to update order " + orderNumber);

            try {
                sendReply(sbReply, ErrorData);
                replyCount = sbReply.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }

        }
        else if (ActionId.compareToIgnoreCase("GetPOSStationName") == 0)
        {
            String machineId = Utility.getElement("MachineId", RequestData);
            // The station is looked up by MachineId; a null name would be appended by StringBuffer
            // as the text null.
            String stationName = parentModule.core.getPOSStationName(machineId);
            StringBuffer sb = new StringBuffer();
            sb.append("<Data><StationName>");
            sb.append(stationName);
            sb.append("</StationName></Data>");

            parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to Get POSStation Name for MachineId " + machineId);

            try {
                sendReply(sb, "OK");
                replyCount = sb.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("SendSMSMessage") == 0)
        {
            String textMessage = Utility.getElement("MessageText", RequestData);
            String toNumber = Utility.getElement("SendToNumber", RequestData);
            // The status is OK whatever the core returns; its answer is only placed inside Data.
            String result = parentModule.core.sendSMSMessage(textMessage, toNumber);
            StringBuffer sb = new StringBuffer();
            sb.append("<Data>");
            sb.append(result);
            sb.append("</Data>");

            parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to send SMS Text to " + toNumber);

            try {
                sendReply(sb, "OK");
                replyCount = sb.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }

        else if (ActionId.compareToIgnoreCase("SendSMSReceipt") == 0)
        {
            int orderNumber = Utility.getIntElement("OrderNumber", RequestData);
            String toNumber = Utility.getElement("SendToNumber", RequestData);
            // OrderNumber is read as an int; the status is always OK and Data stays empty.
            parentModule.core.sendSMSReceipt(orderNumber, toNumber);
            StringBuffer sb = new StringBuffer();
            sb.append("<Data></Data>");

            parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to send SMS Receipt to " + toNumber);

            try {
                sendReply(sb, "OK");
                replyCount = sb.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("UpdateOrderProcessStatus") == 0)
        {
            int orderNumber = Utility.getIntElement("OrderNumber", RequestData);
            String status = Utility.getElement("ProcessStatus", RequestData);
            // Passes a fixed 0 as the middle argument, with the order number and the ProcessStatus
            // text.
            parentModule.core.updateOrderProcessStatus(orderNumber, 0, status);
            StringBuffer sb = new StringBuffer();
            sb.append("<Data></Data>");

            parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to UpdateOrderProcessStatus for Order " + orderNumber);

            try {
                sendReply(sb, "OK");
                replyCount = sb.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("SaveEODReport") == 0)
        {
            String TerminalId = Utility.getElement("TerminalId", RequestData);
            String contents = Utility.getElement("EODReportContents", RequestData);
            String reportDateStr = Utility.getElement("ReportDate", RequestData);
            // A ReportDate that is absent, empty or the text null becomes a null timestamp. Any
            // other text must follow Timestamp.valueOf's yyyy-[m]m-[d]d hh:mm:ss[.f...] form;
            // otherwise valueOf throws IllegalArgumentException, which skips the save and the
            // reply and reaches raiseException through run.
            Timestamp reportDate =(reportDateStr == null || reportDateStr.equalsIgnoreCase("null") || reportDateStr.length() <= 0) ? null : Timestamp.valueOf(reportDateStr);
            parentModule.core.saveEODReportResults(TerminalId, reportDate, contents);

            try {
                // Uses the String overload with an empty message, so replyCount is set to 0 to
                // match.
                sendReply("", "OK");
                replyCount = 0;
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("UpdateDeliveryAddress") == 0)
        {
            String addressXml = Utility.getElement("DeliveryAddress", RequestData);
            DeliveryAddress deliveryAddress = null;
            // An absent or empty DeliveryAddress element passes null to the core. The audit entry
            // is written only for a parsed address, naming its id and customer code.
            if(addressXml != null && !addressXml.isEmpty())
                deliveryAddress = new DeliveryAddress(addressXml);
            parentModule.core.updateDeliveryAddress(deliveryAddress);
            StringBuffer sb = new StringBuffer();
            sb.append("<Data></Data>");

            if (deliveryAddress != null)
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to UpdateDeliveryAddress " + deliveryAddress.id +" for Customer " + deliveryAddress.code);

            try {
                sendReply(sb, "OK");
                replyCount = sb.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
            }
        }
        else if (ActionId.compareToIgnoreCase("DeleteDeliveryAddress") == 0)
        {
            String addressXml = Utility.getElement("DeliveryAddress", RequestData);
            DeliveryAddress deliveryAddress = null;
            // Same handling as the update branch: null goes to the core when no address is sent,
            // and the audit entry names the id and customer code only when one is.
            if(addressXml != null && !addressXml.isEmpty())
                deliveryAddress = new DeliveryAddress(addressXml);
            parentModule.core.deleteDeliveryAddress(deliveryAddress);
            StringBuffer sb = new StringBuffer();
            sb.append("<Data></Data>");

            if (deliveryAddress != null)
                parentModule.core.logAuditTrail(RequestHeaders, SessionId, "Successful request to DeleteDeliveryAddress " + deliveryAddress.id +" for Customer " + deliveryAddress.code);

            try {
                sendReply(sb, "OK");
                replyCount = sb.length();
                parentModule.core.updateUserSessionLastActive(SessionId);
            }
            catch (IOException e) {
                parentModule.raiseException(e);
           }
        }

        // Adds the Data length of the reply just sent. This runs on every path that returns
        // normally except the early return on an empty card read, and it adds 0 when no branch
        // matched.
        parentModule.addBytesOut(replyCount);

        // System.gc only requests a collection. It is issued after the branches that set
        // receivedBytesChecked, such as the monitor, restart, update, terminal, course-name and
        // shutdown requests.
        if (receivedBytesChecked)
            System.gc();
    }

    /**
     * true for a request from this device itself: the app's own ServiceSocketConnector asks over localhost.
     */
    private boolean isAuthorizedAddress(InetAddress requestAddress)
    {
        return requestAddress != null && requestAddress.isLoopbackAddress();
    }
}
