package AlleLix;

import MilaRa.ByteVector;
import QuasaLix.User;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketAddress;

public class ZenveRelSocketConnectorRequestHandler extends Thread {

    public static final int IDS_MANAGE = 8;
    int replyCount = 0;
    ZenveRelSocketConnector parentModule;
    Socket socket;
    public ZenveRelSocketConnectorRequestHandler(ZenveRelSocketConnector aModule, Socket aSocket) {
        parentModule = aModule;
        socket = aSocket;
    }

    public void run() {
        try {
            String requestXML = readSocketBytes(socket, "POSServerRequest");
            if (requestXML == null) {
                if (!socket.isClosed()) {
                    socket.close();
                }
                return;
            }
            processRequest(requestXML);
        } catch (Exception e) {
            parentModule.raiseException(e);


        }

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
        ByteVector vResultBytes;
        String result = "";
        int iBytesRead = 0;
        String strClosureTag = "</" + closureTag + ">";
        vResultBytes = new ByteVector();


       try {
            // read input characters from the socket
            BufferedInputStream queueInputStream = new BufferedInputStream(socket.getInputStream());
            byte bListenerStashBytes[] = new byte[32000];

            boolean bClosureTagFound=false;
            int iTries = 1000;
            while (!bClosureTagFound){

                iBytesRead = queueInputStream.read(bListenerStashBytes);
                if (iBytesRead > -1) {
                    vResultBytes.appendBytes(bListenerStashBytes, iBytesRead);

                    if (queueInputStream.available()==0){
                        bClosureTagFound=true;
                    } else {
                        bClosureTagFound = false;
                    }
                    if (bClosureTagFound){
                        if (vResultBytes.find(strClosureTag)<0){
                            bClosureTagFound = false;
                        }
                    }
                    iTries = 1000;
                } else {
                    iTries--;
                }
                if (iTries <= 0) {
                    bClosureTagFound = true;
                }
            }
        } catch (Exception e) {
            String errorMessage = e.getLocalizedMessage();
            if (errorMessage.contains("Unrecognized SSL message, plaintext connection?")) {
                SocketAddress anAddress = socket.getRemoteSocketAddress();
                socket.close();
                parentModule.core.logText("Unrecognized SSL message from address " + anAddress.toString());
                return null;
            }
            if (errorMessage.toUpperCase().contains("CONNECTION RESET")) {
                SocketAddress anAddress = socket.getRemoteSocketAddress();
                socket.close();
                parentModule.core.logText("Connection reset from address " + anAddress.toString());
                return null;
            }
            if (errorMessage.contains("Connection closed by peer")) {
                socket.close();
                parentModule.core.logText("A connection was attempted but was disconnected by the remote computer before it could be established." +
                        " Exception Text: " +
                        e.toString());
                 return null;
             }
             parentModule.raiseException(e);
             return null;
         }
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
            StringBuffer strOutBuffer = new StringBuffer("<POSServerReply>\n")
                    .append("  <Status>" + status + "</Status>\n")
                    .append("  <Message>" + message + "</Message>\n")
                    .append("</POSServerReply>\n");
            BufferedOutputStream outputToRemoteRequestor;
            outputToRemoteRequestor = new BufferedOutputStream(socket.getOutputStream());
            OutputStreamWriter outToSender = new OutputStreamWriter(outputToRemoteRequestor, "UTF8");
            outToSender.write(strOutBuffer.toString());
            outToSender.flush();
            outToSender.close();
        } catch (Exception e) {
            parentModule.raiseException(e);
        } catch (Throwable t){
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
            outToSender.close();
        } catch (Exception e) {
            parentModule.raiseException(e);
        } catch (Throwable t){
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
     * returns true if the user's access mask allows the process associated with the passed jMask to be run,
     * otherwise false.
     *
     * @param jMask a long that has bits set aligning with a function like IDS_MANAGE, etc.
     */
    public boolean hasAccess(long jMask, User user) {
        boolean result;
        long jAccessMask;
        if (user == null){
            result = false;
        } else {
            jAccessMask = user.getAccess();
            result = (jMask & jAccessMask) > 0L;
        }
        return result;
    }// end hasAccess()

}
