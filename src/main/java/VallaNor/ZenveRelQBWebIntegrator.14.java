package VallaNor;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZenveRelQBWebIntegrator implements ServerObject, VallaNorBase {
  private ServerCore core;
  private boolean debug;
  private String zenverelPath;
  private boolean isMultiLocationInventoryEnabled;
  private IntegratorStatusLogger statusLogger;
    private String productName;
    private String companyFilePath;
    private boolean connectionOpen;
    private boolean hasError;
    private boolean isFirstRequest;
    private boolean versionsValid;
    private Vector zoutRequestElements;
    private int completedPercent;
    private double totalRequests;
    private Hashtable emailedErrors;
    private WebConnectorRequest currentRequest;
    private Vector requestQueue;
    private Timer requestTimer;

  class WebConnectorThread extends Thread {



    protected class RequestHandler extends Thread {
      private String soapAction;
      Socket socket = null;

      private class RequestTimeoutTask extends TimerTask {
        public void run() {
          if (connectionOpen) {
            sendEmail("CONNECTION_TIMEOUT_ERROR", "");
          }
        }
      }

      public void run() {
        StringBuilder httpHeader = new StringBuilder();
        String body = "";
        try {
          InputStream is = socket.getInputStream();
          StringBuilder lineBuffer = null;
          String line = "\r\n";
          int result = 0;
          String soapActionLine = "";
          int newLine = 1;
          int len = 0;
          boolean done = false;
          int previous = 0;

          while ((socket != null) && (line != null) && (line.length() > 0) && (result != -1) && (newLine != 0)) {
            lineBuffer = new StringBuilder();
            done = false;
            newLine = 0;
            previous = 0;

            // Read an individual line
            while (!done) {
              result = is.read();
              newLine++;

              if (result == -1) {
                done = true;
                newLine = 0;
              } else {
                lineBuffer.append((char) result);

                if ( (lineBuffer.length() < 2) || (previous != 13) || (result != 10)) {
                  previous = result;
                } else {
                  if (newLine != 2) {
                    done = true;
                    previous = result;
                    continue;
                  }
                  newLine = 0;
                  done = true;
                  break;
                }
              }
            }

            line = lineBuffer.toString();
            if (line != null) {
              httpHeader.append(line);
              if (line.toLowerCase().contains("content-length:")) {
                len = Integer.valueOf(line.substring(line.indexOf(':') + 1).trim()).intValue();
              } else if (line.contains("SOAPAction:")) {
                soapActionLine = line;
              }
            }
          }

            if (httpHeader.length() > 0) {
                String[] lines = httpHeader.toString().split("\r\n");
                if (lines.length > 3) {
                    String[] soapActionSplit = soapActionLine.replace("\"", "").split("/");
                    this.soapAction = soapActionSplit[(soapActionSplit.length - 1)];
                    this.soapAction = this.soapAction.trim();
                    System.out.println("soapAction: " + this.soapAction);
                    if ((lines[0].startsWith("POST")) && (len > 0)) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), "UTF-8"));
                        int n = 0;
                        int received = 0;
                        char[] buffer = null;
                        StringBuilder sb = new StringBuilder();
                        do {
                            buffer = new char[1024];
                            n = in.read(buffer);
                            if (n == -1) {
                                break;
                            }
                            received += n;
                            sb = sb.append(buffer, 0, n);
                        } while ((received < len) && (n != -1));
                        body = sb.toString();
                    }
                    String response = handleQbRequest(this.soapAction, body);
                    sendWebResponse(this.socket, response);
                } else {
                    sendNotFoundResponse(this.socket);
                }
            }
        } catch (Exception e) {
          e.printStackTrace();
          if (!e.toString().contains("SSLHandshakeException")) {
            output("RequestHandler", "Error", "", "More detailals can found in vallaNorLog.xml.", e);
          }
          sendNotFoundResponse(this.socket);
          currentRequest = null;
        }
      }

      public String handleQbRequest(String soapAction, String body) {
        String response = "";
        System.out.println("soapAction: " + soapAction);

        if (soapAction.equals("clientVersion")) {
          System.out.println("Total requests " + requestQueue.size());
          String strVersion = Utility.getElement("strVersion", body);
          System.out.println("QuickBooks Web Connector " + strVersion);
          response = "";
        } else if (soapAction.equals("serverVersion")) {
          connectionOpen = true;
          hasError = false;
          requestTimer = new Timer();
          requestTimer.schedule(new RequestTimeoutTask(), 600000L);
          response = " <serverVersionResponse xmlns=\"http://developer.intuit.com/\">\r\n      <serverVersionResult>10.8</serverVersionResult>\r\n    </serverVersionResponse>\r\n";
        } else if (soapAction.equals("authenticate")) {
          versionsValid = false;
          response = "<authenticateResponse xmlns=\"http://developer.intuit.com/\">\r\n      <authenticateResult>\r\n        <string>NONE</string>\r\n        <string>" + companyFilePath.replaceAll("&", "&amp;") + "</string>\r\n        <string></string>\r\n      </authenticateResult>\r\n    </authenticateResponse>\r\n";
        } else if (soapAction.equals("closeConnection")) {
          isFirstRequest = true;
          connectionOpen = false;
          currentRequest = null;
          if (!hasError) {
            emailedErrors.clear();
          }
          response = "<closeConnectionResponse xmlns=\"http://developer.intuit.com/\">\r\n      <closeConnectionResult>Connction Closed</closeConnectionResult>\r\n    </closeConnectionResponse>\r\n";
        } else if (soapAction.equals("getLastError")) {
          Utility.getElement("ticket", body);

          hasError = true;
          clearAutoRunRequestsFromQueue();
          response = "<getLastErrorResponse xmlns=\"http://developer.intuit.com/\">\r\n      <getLastErrorResult></getLastErrorResult>\r\n    </getLastErrorResponse>\r\n";
        } else if (soapAction.equals("connectionError")) {
          connectionOpen = false;
          Utility.getElement("ticket", body);
          String hresult = Utility.getElement("hresult", body);
          String message = Utility.getElement("message", body);
          if (!hresult.isEmpty()) {
            output("Connection", "Error", hresult, message);
          }
String action;
if ((hresult.equals("0x80040408"))||(hresult.equals("0x80040417"))) {
	action=companyFilePath;
} else {
	action="DONE";
}
          sendEmail(hresult, "");
          response = "<connectionErrorResponse xmlns=\"http://developer.intuit.com/\"><connectionErrorResult>"
            + action + "</connectionErrorResult></connectionErrorResponse>";
        } else if (soapAction.equals("sendRequestXML")) {
          body = Utility.translateSpecial(body);
          Utility.getElement("ticket", body);
          if (!versionsValid) {
            validateVersions(body);
          }
          if (versionsValid) {
            if (!core.isBlockLogin()) {
              if (isFirstRequest) {
                isFirstRequest = false;
                addAutoRunniungRequests();
                totalRequests = requestQueue.size();
              }
              if (currentRequest == null) {
                getNextRequestFromQueue();
              }
              String responseXML = "";
              if (currentRequest != null) {
                responseXML = getQBXML(currentRequest);
                while ((responseXML.isEmpty()) && (requestQueue.size() > 0)) {
                  getNextRequestFromQueue();
                  responseXML = getQBXML(currentRequest);
                }
              }
                if (!responseXML.isEmpty()) {
                    statusLogger.log(currentRequest.action, "Started", currentRequest.toString());
                    System.out.println(currentRequest.toString());
                    if (debug) {
                        try {
                            Utility.writeXml(zenverelPath + "qbXML-request.xml", responseXML);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
              response = responseXML.replaceAll("&amp;", "&amp;amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;");
            } else {
              core.input("ZenveRel Loading Data....");
            }
          } else {
            sendEmail("VERSION_MISMATCH", "");
            core.input("This version of " + productName + " requires a newer version of StoreSuite.");
          }
          response = "<sendRequestXMLResponse xmlns=\"http://developer.intuit.com/\"><sendRequestXMLResult>" + response + "</sendRequestXMLResult></sendRequestXMLResponse>";
        } else if (soapAction.equals("receiveResponseXML")) {
          WebConnectorRequest cachedRequest = currentRequest;

          Utility.getElement("ticket", body);
          String hresult = Utility.getElement("hresult", body);
          String message = Utility.getElement("message", body);
          String responseXml = Utility.translateSpecial(Utility.getElement("response", body));
          int queueSize = 0;
          if (!hresult.isEmpty()) {
            System.out.println(hresult + "\n" + message);
          }
          System.out.println("Action: " + cachedRequest.action);
          if ((debug) && (!responseXml.isEmpty())) {
            try {
              Utility.writeXml(zenverelPath + "qbXML-response.xml", responseXml);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          if (hresult.isEmpty()) {
            handleResponse(responseXml, currentRequest);
            if (currentRequest != null) {
              queueSize = requestQueue.size();

              if (currentRequest.iterator.equals("Continue")) {
                completedPercent = currentRequest.completedPercent;
              } else {
                Double done = Double.valueOf((totalRequests - queueSize) / totalRequests * 100.0D);
                completedPercent = done.intValue();
                currentRequest = null;
              }
            }
          } else {
            completedPercent = 100;
            if (!cachedRequest.action.equals("InvoiceQuery")) {
              output(cachedRequest.action, "Error", hresult, message);
            }
          }
          if (completedPercent == 100) {
            currentRequest = null;
          }
          core.input(cachedRequest.action + " completed " + completedPercent + "%");
          response = "<receiveResponseXMLResponse xmlns=\"http://developer.intuit.com/\"><receiveResponseXMLResult>" + completedPercent + "</receiveResponseXMLResult></receiveResponseXMLResponse>";
        } else if (soapAction.equals("interactiveDone")) {
          Utility.getElement("ticket", body);
          response = "<interactiveDoneResponse xmlns=\"http://developer.intuit.com/\">      <interactiveDoneResult>Done with greate success!</interactiveDoneResult>    </interactiveDoneResponse>";
        } else if (soapAction.equals("interactiveRejected")) {
          Utility.getElement("ticket", body);
          response = "";
        } else if (soapAction.equals("getInteractiveURL")) {
          Utility.getElement("ticket", body);
          response = "<getInteractiveURLResponse xmlns=\"http://developer.intuit.com/\">     <getInteractiveURLResult>https://storesuite.example</getInteractiveURLResult>   </getInteractiveURLResponse>";
        }
        return response;
      }

      private void sendWebResponse(Socket socket, String response) {
        String responseStr = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + response + "</soap:Body></soap:Envelope>";
        try {
          String date = "Date: " + new Date().toString() + "\r\n";
          String length = "Content-Length: " + responseStr.length() + "\r\n";
          OutputStream out = socket.getOutputStream();
          out.write(("HTTP/1.1 200\r\nContent-Type: text/xml\r\n" + date + length + "\r\n").getBytes("UTF-8"));
          out.write(responseStr.getBytes("UTF-8"));
          out.close();
        } catch (IOException e) {
          output("sendWebResponse", "Error", "", response, e);
        }
      }

      private void sendNotFoundResponse(Socket socket) {
        try {
          String date = "Date: " + new Date() + "\r\n";
          OutputStream out = socket.getOutputStream();
          out.write(("HTTP/1.0 404 Not Found \r\n" + date + "Content length: 110\r\n\r\n").getBytes("UTF-8"));
          out.write("<html> <head> <title>StoreSuite Management</title> <body> <p> <h1>Page Not Found</h1> </p> </body></head> </html>".getBytes("UTF-8"));
          out.close();
        }
        catch (IOException localIOException) {
        }
      }

      private void validateVersions(String body) {
        String hcpVersion = Utility.getElement("strHCPResponse", body);
        try {
          isMultiLocationInventoryEnabled = Utility.getBooleanElement("IsMultiLocationInventoryEnabled", body);
          productName = Utility.getElement("ProductName", hcpVersion);
          Utility.getElement("Country", hcpVersion);
          int qbVersionYear = Utility.getIntElement("MajorVersion", hcpVersion);

          int qbYear = new Double(core.getVersion()).intValue() - 2000;
          if (qbYear >= (qbVersionYear - 10)) {
            versionsValid = true;
          }
        } catch (Exception e) {
          output("validateVersions", "Error", "", "", e);
        }
      }

      String isZoutStatusOk(String body) {
        WebConnectorRequest request = currentRequest;
        request.responseStatus.statusMessage = "";
        Hashtable responses = new Hashtable();
        Pattern pattern = Pattern.compile("[a-zA-Z0-9 ]+Rs");

        Matcher matcher = pattern.matcher(body);
        while (matcher.find()) {
          String responseName = matcher.group(0);
          if (!responseName.equals("QBXMLMsgsRs")) {
            responses.put(responseName, "");
          }
        }
        Enumeration keys = responses.keys();
        String status = "TRUE";
        int errors = 0;
        int totalErrors = 0;
        int i = 0;
        while (keys.hasMoreElements()) {
          String responseTag = (String)keys.nextElement();
          if (zoutRequestElements.contains(responseTag)) {
            Vector statusList = new Vector();
            body = Utility.translateSpecial(body);

            Utility.getElementList(responseTag, body, statusList);
            int size = statusList.size();
            for (i = 0; i < size; i++) {
              totalErrors++;
              Hashtable resStatus = (Hashtable)statusList.get(i);
              String statusCode = (String)resStatus.get("statusCode");
              if ((statusCode != null) && (!statusCode.replaceAll("\"", "").equals("0"))) {
                String msg = ((String)resStatus.get("statusMessage")).replaceAll("\"", "");
                String requestID = (String)resStatus.get("requestID");
                if ((requestID != null) && (requestID.contains("Invoice number"))) {
                  String element = getElementByRequestId(currentRequest.qbXML, requestID);
                  String custRef = Utility.getElement("CustomerRef", element);
                  String customer = Utility.getElement("FullName", custRef);
                  String invoiceNo = requestID.replace("Invoice number", "");
                  invoiceNo = invoiceNo.replace("\"", "").trim();
                  String amount = Utility.getElement("Amount", element);
                  request.responseStatus.additionalInfo += "Invoice No.:" + invoiceNo + ", Customer:" + customer + ", Amount:" + amount + "<br>";
                }
                errors++;
                request.responseStatus.statusMessage += msg + "<br>";
              }
            }
          }
        }
        if (errors == totalErrors) {
          status = "FALSE";
        } else if ((errors < totalErrors) && (errors > 0)) {
          status = "PARTIAL";
        }
        return status;
      }

      String getElementByRequestId(String responses, String requestID) {
        String returnValue = "";
        int size = zoutRequestElements.size();
        int i = 0;
        while ((i < size) && (returnValue.isEmpty())) {
          String requestName = ((String)zoutRequestElements.get(i)).replace("Rs", "Rq");
          Vector statusList = new Vector();
          Vector results = Utility.getElementList(requestName, responses, statusList);
          int tstSize = statusList.size();
          int k = 0;
          while ((k < tstSize)) {
            Hashtable resStatus = (Hashtable)statusList.get(k);
            String id = (String)resStatus.get("requestID");
            if ((id != null) && (id.equals(requestID))) {
              returnValue = (String)results.get(k);
              break;
            }
            k++;
          }
          i++;
        }
        return returnValue;
      }
    }
  }
}
