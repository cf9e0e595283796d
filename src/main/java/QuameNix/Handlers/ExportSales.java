/*
 * Serves the export-sales page and the export request it posts back, after first checking the
 * encrypted password. Without an exportSales parameter, it renders the page: each reset from
 * core.getResets that has start and end times becomes a row with till, sequence, dates and times,
 * and the password is re-encrypted into the page. With exportSales set, it refuses while an
 * earlier accounting request is still pending. Otherwise it parses the sequence and calls
 * core.exportSalesRequest for that till and sequence, replying in plain text with Success or a
 * translated explanation.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Reset;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

public class ExportSales
{
  ZenveRelWebServerNew webServer = null;
  ServerCore core = null;
  Socket socket = null;
  String path = "";
  Hashtable parameters = null;

  public ExportSales(ZenveRelWebServerNew webServer, ServerCore core,
          Socket socket, String path, Hashtable parameters)
  {
    this.webServer = webServer;
    this.core = core;
    this.socket = socket;
    this.path = path;
    this.parameters = parameters;
  }

  public void handle()
  {
    // The password arrives encrypted. It is decrypted for validation and encrypted again before
    // going into the page, so the page can send it back.
    String password = (String) parameters.get("password");
    String decryptedPassword = webServer.decryptData(password);
    String responseHtml;

    // An invalid password ends the request with only the login page.
    if (webServer.validPassword(decryptedPassword) == false)
    {
      webServer.sendInvalidLoginPage(socket);
      return;
    }

    String exportSales = (String) parameters.get("exportSales");

    // An absent or empty exportSales means a page load, not an export.
    if ((exportSales == null) || (exportSales.isEmpty()))
    {
      responseHtml = getExportSalesHtml();
      responseHtml = Utility.replaceDataTag(responseHtml,
              "Password", webServer.encryptData(decryptedPassword));
      responseHtml = Utility.replaceDataTag(responseHtml,
              "ErrorMessage", "Success");
      webServer.sendResponse(socket,  responseHtml);
      return;
    }

    String statusMessage = "Success";

    // An unprocessed earlier request blocks a new one, and the message asks the operator to remove
    // the old request file.
    if (core.checkExistingApRequest() == true)
    {
      statusMessage = core.getLiteral("A previous request was not processed.") + "\n\n" +
              core.getLiteral("Please make sure your accounting adapter or remote transfer program is running.") + "\n\n" +
              core.getLiteral("If it is, then check the contents of the ApRequest.xml file for details.  Remove the old request file before retrying.");
    }
    else
    {
      String sequence = (String) parameters.get("sequence");
      String till = (String) parameters.get("till");

      Integer sequenceNumber = null;

      try
      {
        // Integer.valueOf throws NumberFormatException for null as well as for non-numeric text.
        // Either way sequenceNumber stays null and the short failure message is sent.
        sequenceNumber = Integer.valueOf(sequence);
      }
      catch (NumberFormatException e)
      {
        sequenceNumber = null;
      }

      if (sequenceNumber == null)
        statusMessage = core.getLiteral("Export Sales Request Failed");
      else if (core.exportSalesRequest(sequenceNumber, till, true) == false)
      {
        // The detailed message names a log file built from till then sequence; for example, till 2
        // with sequence 15 gives Missing215.log.
        statusMessage = core.getLiteral("Export Sales Request Failed") + "\n\n";
        statusMessage = statusMessage + core.getLiteral("A current Export of Sales may be in progress or") + "\n\n";
        statusMessage = statusMessage + core.getLiteral("check that the Accounting and adapter software are running.") + "\n\n";
        statusMessage = statusMessage + core.getLiteral("or Check for Missing Items/Customers if the following ZenveRel file exists:") + "\n\n";
        statusMessage = statusMessage + "                             \"ZenveRel/Missing" + till + sequence + ".log\"\n\n";
      }
    }    

    // Export results are sent as plain text, not as a rendered page.
    webServer.sendResponse(socket,  statusMessage);
  }

  /**
   * Loads the template named by the request path under the ZenveRelHtml folder. It repeats the
   * SequenceRow block once per usable reset and replaces the block with the joined rows.
   */
  private String getExportSalesHtml()
  {
    String pageHtml = webServer.getHtml(webServer.userDir + webServer.pathSeparator +
            "ZenveRelHtml" + path);
    String sequenceRow;
    String newSequenceRow;
    int i;
    Reset reset;

    sequenceRow = Utility.getDataBlockContents("SequenceRow", pageHtml);
    SimpleDateFormat dateFormat = new SimpleDateFormat(webServer.getDateFormat());
    // Dates follow the server's configured date format; times use a 12-hour clock with AM/PM.
    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");

    StringBuilder sequenceBuilder = new StringBuilder();
    Vector resets = core.getResets();
    int size = resets.size();

    for (i = 0; i < size; i++)
    {
      reset = (Reset) resets.get(i);

      // Skipped resets still advance i, so ids follow list positions and can have gaps: if index 1
      // is skipped, the rows are row0 then row2.
      if ((reset == null) || (reset.start == null) || (reset.end == null))
        continue;

      // The row, till and sequence ids carry the index so each row's values can be told apart on
      // the page.
      newSequenceRow = Utility.replaceDataTag(sequenceRow, "RowId", "row" + i);
      newSequenceRow = Utility.replaceDataTag(newSequenceRow, "tillId", "till" + i);
      newSequenceRow = Utility.replaceDataTag(newSequenceRow, "Till", reset.till);
      newSequenceRow = Utility.replaceDataTag(newSequenceRow, "Sequence", reset.sequence + "");
      newSequenceRow = Utility.replaceDataTag(newSequenceRow, "sequenceId", "sequence" + i);
      newSequenceRow = Utility.replaceDataTag(newSequenceRow, "DateStart", dateFormat.format(reset.start) + "");
      newSequenceRow = Utility.replaceDataTag(newSequenceRow, "TimeStart", timeFormat.format(reset.start) + "");
      newSequenceRow = Utility.replaceDataTag(newSequenceRow, "DateEnd", dateFormat.format(reset.end) + "");
      newSequenceRow = Utility.replaceDataTag(newSequenceRow, "TimeEnd", timeFormat.format(reset.end) + "");

      sequenceBuilder.append(newSequenceRow);
    }

    pageHtml = Utility.replaceBlock(pageHtml, "SequenceRow",
            sequenceBuilder.toString());

    return pageHtml;
  }
}
