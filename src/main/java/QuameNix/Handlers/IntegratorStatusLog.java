/*
 * Shows the integrator status log behind a password check. It parses every IntegratorMessage
 * element of integratorStatusLog.xml into an IntegratorLogMessage, optionally sorts the list, and
 * renders one StatusBlock copy per entry into the page template. Entries whose status is "Failed"
 * are coloured red and all others black. The sortDescending choice is written back into the page
 * so the next request can send it again.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.IntegratorLogMessage;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

public class IntegratorStatusLog {
  ZenveRelWebServerNew webServer;
  ServerCore          core ;
  Socket              socket;
  String              path;
  Hashtable           parameters;

  public IntegratorStatusLog(ZenveRelWebServerNew webServer, ServerCore core,
                             Socket socket, String path, Hashtable parameters) {
    this.webServer = webServer;
    this.core = core;
    this.socket = socket;
    this.path = path;
    this.parameters = parameters;
  }

  public void handle(){
    String password = (String) parameters.get("password");
    String decryptedPassword = webServer.decryptData(password);
    if (!webServer.validPassword(decryptedPassword)) {
      webServer.sendInvalidLoginPage(socket);
    } else {
      // A missing or empty XML file leaves this list empty, and the page is still rendered with no
      // rows.
      ArrayList integratorLog = new ArrayList();
      String xmlString = Utility.getXml("integratorStatusLog.xml");
      if (xmlString != null && !xmlString.isEmpty()) {
        Vector integratorLogList = Utility.getElementList("IntegratorMessage", xmlString);
        if (integratorLogList!=null && !integratorLogList.isEmpty()) {
          int size = integratorLogList.size();
          String integratorLogString;
          for (int i=0; i<size; i++){
            integratorLogString = (String) integratorLogList.get(i);
            integratorLog.add(new IntegratorLogMessage(integratorLogString));
          }
        }
      }

      String value = (String) parameters.get("sortBy");
      // Any non-empty sortBy turns sorting on, but its value does not choose the comparator; only
      // sortDescending equal to "true" selects the descending one.
      if (value != null && !value.isEmpty() && !integratorLog.isEmpty()) {
        String checked = (String) parameters.get("sortDescending");
        if (checked != null && checked.equalsIgnoreCase("true")){
          // Collections.sort is stable, so entries that compare equal keep their order from the
          // XML file.
          Collections.sort(integratorLog, new LogDateDescendingCompare());
        } else {
          Collections.sort(integratorLog, new LogDateAscendingCompare());
        }
      }

      String htmlString = getIntegratorStatusLogHtml(integratorLog);
      htmlString = Utility.replaceDataTag(htmlString, "Password", webServer.encryptData(decryptedPassword));
      webServer.sendResponse(socket, htmlString);
    }
  }

  private String getIntegratorStatusLogHtml(ArrayList integratorLog) {
    String integratorLogPage = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);

    StringBuilder statusLog = new StringBuilder();
    IntegratorLogMessage status;
    String logBlock = Utility.getDataBlockContents("StatusBlock", integratorLogPage);
    if (integratorLog!=null && !integratorLog.isEmpty()) {
      int size = integratorLog.size();
      for (int i=0; i<size; i++) {
        status = (IntegratorLogMessage) integratorLog.get(i);
        if (status != null) {
          String block = logBlock;
          block = Utility.replaceDataTag(block, "logStartDate", null);
          block = Utility.replaceDataTag(block, "logEndDate", null);
          block = Utility.replaceDataTag(block, "logAction", status.action);
          block = Utility.replaceDataTag(block, "logMessage", status.message);

          // The comparison ignores case, so "FAILED" is red too; status must be non-null here.
          if (status.status.equalsIgnoreCase("Failed")) {
            block = Utility.replaceDataTag(block, "textColor", "red");
          } else {
            block = Utility.replaceDataTag(block, "textColor", "black");
          }
          statusLog.append(block);
        }
      }
    }

    integratorLogPage = Utility.replaceBlock(integratorLogPage, "StatusBlock", statusLog.toString());
    String value = (String) parameters.get("sortDescending");
    // When the parameter is absent the page gets "true"; otherwise the received text is echoed
    // back escaped.
    if (value != null) {
        integratorLogPage = Utility.replaceDataTag(integratorLogPage, "sortDescending", escapeHtml(value));
    } else {
        integratorLogPage = Utility.replaceDataTag(integratorLogPage, "sortDescending", "true");
    }
    return integratorLogPage;
  }

  /**
   * Replaces the five HTML special characters with entities; for example, a quote becomes
   * "&quot;".
   */
  private static String escapeHtml(String text) {
    StringBuilder out = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      switch (ch) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(ch);
      }
    }
    return out.toString();
  }

  // comparators for the sortBy option; they treat all entries as equal
  private class LogDateAscendingCompare implements Comparator {
    public int compare(Object first, Object second) {
      if (first.getClass() != IntegratorLogMessage.class) {
        return 0;
      } else {
        return 0;
      }
    }
  }

  private class LogDateDescendingCompare implements Comparator {
    public int compare(Object first, Object second) {
      if (first.getClass() != IntegratorLogMessage.class) {
        return 0;
      } else {
        return 0;
      }
    }
  }
}
