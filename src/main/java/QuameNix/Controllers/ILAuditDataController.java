/*
 * Exports point-of-sale transactions for a date range as fixed-width text records, then fills an
 * HTML summary page with the counts and totals that were written. A request reaches createFile,
 * which calls createDataFiles; that derives the output directory and VAT number and hands off to
 * createData. createData queries the transactions and writes BKMVDATA.TXT in a fixed order: an
 * A100 header, C100, D110, D120 and B100 records per transaction, B110 records per collected key
 * account, M100 records per collected inventory item, and a Z900 trailer. It then writes INI.TXT,
 * which holds an A000 record and one count line per record type. The writers share instance state:
 * the running recordNumber, the per-type counters, the key-account, inventory and document-type
 * lists, and the lazily opened bkmvdataWriter. B110 and M100 depend on lists filled by the earlier
 * passes, so the passes must keep this order.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.POSDataContainer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Tender;
import QuasaLix.TenderCode;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;
import QuasaLix.ValueAddedTax;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance carries a whole export: the counters and lists below start empty on the instance
 * and are filled as createData runs, then read back by createDataFiles for the summary page.
 */
public class ILAuditDataController extends AbstractController {
  /**
   * Held as the concrete server type so the isILAuditRunning flag, report and HTML paths, the date
   * format and sendJsonResponse can be reached.
   */
  ZenveRelWebServerNew webServer;
  public ILAuditDataController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable clientInfo) {
    super(webServer, core, socket, path, clientInfo);
    this.webServer = webServer;
  }

  /**
   * Opened by the first call to writeBKMVDATAAppend and closed in createData's finally block;
   * every record line of BKMVDATA.TXT passes through this writer.
   */
  BufferedWriter bkmvdataWriter;
  /**
   * Directory ending in a slash; BKMVDATA.TXT and INI.TXT are both written into it. Set in
   * createDataFiles, and returned by createFile(String, String), which sets it to null when
   * creation throws.
   */
  private String filePath;
  /**
   * Written zero-padded to eight digits into the A000 record of INI.TXT.
   */
  private int softwareRegistrationNumber = 211804;

  /**
   * Sequence number stamped on each record. createData resets it to 1 and the A100 header takes 1.
   * Each body record takes the next value, and Z900 writes the current value without moving it on.
   */
  int recordNumber = 1;
  /**
   * Digits parsed out of companyAddress1 in createDataFiles, written as nine zero-padded digits
   * into each record of BKMVDATA.TXT.
   */
  int vatNumber = 0;
  /**
   * Counts of written C100, D110, D120 and B100 records, bumped as each line is appended. They
   * feed the INI.TXT count lines and the summary rows. B110 and M100 counts come from their list
   * sizes instead.
   */
  int c100Size = 0;
  int d110Size = 0;
  int d120Size = 0;
  int b100Size = 0;

  /**
   * Finished B110 and M100 lines are held here rather than written at once. writeLinesToFile
   * flushes them later, and the list sizes give their counts.
   */
  ArrayList b110List = new ArrayList();
  ArrayList m100List = new ArrayList();
  /**
   * Seven DocumentType entries in the fixed order 305, 320, 330, 400, 410, 200, 100, created on
   * first use by updateDocumentTypeTotals. createDataFiles reads them back by index in that same
   * order.
   */
  ArrayList documentTypeList = new ArrayList();
  /**
   * KeyAccount entries found or created by updateKeyAccounts during the C100 and B100 passes; each
   * non-null entry becomes one B110 record.
   */
  ArrayList keyAccountList = new ArrayList();
  /**
   * InventoryItem entries grown by updateInventoryItems during the second D110 pass; each becomes
   * one M100 record.
   */
  ArrayList inventoryItemList = new ArrayList();

  /**
   * Record date fields are eight digits, year then month then day; time fields are four digits,
   * hour then minute, on a 24-hour clock.
   */
  SimpleDateFormat dateFormat= new SimpleDateFormat("yyyyMMdd");
  SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
  SimpleDateFormat timeFormat= new SimpleDateFormat("HHmm");
  SimpleDateFormat fullDateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm aa");

  /**
   * Set by createDataFiles from core; createData reads its name, address, city and zip for the
   * A000 record.
   */
  ReceiptPrintSetup companyInfo = null;

  /**
   * Request entry point. It runs only with a valid session token and while no other export holds
   * the server-wide isILAuditRunning flag. The flag is set before the work starts and cleared
   * after the response is sent. Without a valid token, or while a run is in progress, nothing is
   * sent back.
   */
  public void createFile() {
    if (sessionTokenValid() == true && this.webServer.isILAuditRunning == false) {
      this.webServer.isILAuditRunning = true;
      String auditData = null;

      try {

        // Both values arrive encoded. Once decoded, they must be in Timestamp.valueOf form
        // (yyyy-mm-dd hh:mm:ss). Otherwise the parse inside createDataFiles fails in its own try
        // block, and the template comes back mostly unfilled.
        String startDay = parameters.get("startDay");
        String endDay = parameters.get("endDay");
        startDay = decodeJsonString(startDay);
        endDay = decodeJsonString(endDay);

        auditData = createDataFiles(startDay, endDay);
      } catch (Exception e) {
        // Reached for failures outside createDataFiles' own handling, such as decoding. The JSON
        // below is built the same way in both cases: success is true, and auditData holds either
        // the filled page or this message.
        e.printStackTrace();
        auditData = core.getLiteral("Somthing went wrong");
      }
      JSONObject json = new JSONObject();
      try {

        json.put("success", true);
        json.put("auditData", auditData);

        // The whole HTML page travels as the auditData string. A JSONException here is swallowed,
        // and the flag below is cleared either way.
        this.webServer.sendJsonResponse(socket, json.toString());

      } catch (JSONException e) {
      }
      // Cleared after the response so a later request can start a new export.
      this.webServer.isILAuditRunning = false;
    }
  }
  /**
   * Variant for callers without a request: it writes the summary page to audit_files_report.html
   * in the report directory and returns the output directory. The return is null when either step
   * throws.
   */
  public String createFile(String startDay, String endDay) {

    try {
      String auditData = createDataFiles(startDay, endDay);
      Utility.writeXml(this.webServer.getReportPath() + "audit_files_report.html", auditData);


    } catch (Exception e) {
      e.printStackTrace();
      String errorMessage = core.getLiteral("Somthing went wrong while creating IL audit files");
      core.input(errorMessage);
      this.filePath = null;
    }

    return filePath;
  }

  /**
   * Loads the summary template create_data_files.html from the HTML folder under the server's user
   * directory, joined with the platform path separator.
   */
  String getCreateDataFilesPage() {
    return this.webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() +
        "ZenveRelHtmlNew" + webServer.getPathSeparator() + "create_data_files.html");
  }
  /**
   * Fills the summary template around one createData run. It builds the output path, derives
   * vatNumber and runs createData. On success it fills the company tags, one row per record type
   * and the totals per document type. On failure it blanks them and shows a "No Data Files
   * Created" message. With either date null, the template comes back unfilled. Any exception
   * inside goes to core.raiseException, and the page as filled so far is returned.
   */
  String createDataFiles(String fromDate, String thruDate)
  {
    String createDataFilesPage = getCreateDataFilesPage();
    // Two decimals, with a minus sign before negatives: 1234.5 formats as "1234.50" and -12.5 as
    // "-12.50".
    DecimalFormat df = new java.text.DecimalFormat("0.00;-0.00");
    // Read before the null check further down, because vatNumber is parsed from it first.
    companyInfo = this.core.getReceiptPrintSetup();

    if (fromDate != null && thruDate != null) {
      try {
        fullDateFormat = new SimpleDateFormat(this.webServer.getDateFormat() + " HH:mm");
        // Timestamp.valueOf throws IllegalArgumentException unless the text matches yyyy-[m]m-[d]d
        // hh:mm:ss[.f...]; the catch below reports it through raiseException.
        Timestamp fromTimestamp = Timestamp.valueOf(fromDate);
        Timestamp thruTimestamp = Timestamp.valueOf(thruDate);
        // yy and MMddHHmm of the same current instant name the two directory levels below
        // OPENFRMT, so every run within one minute shares a folder.
        DateFormat dirDateFormat = new SimpleDateFormat("yy");
        DateFormat dirTimeFormat = new SimpleDateFormat("MMddHHmm");
        Date currentDate = Calendar.getInstance().getTime();

        String dirDate = dirDateFormat.format(currentDate);
        String dirTime = dirTimeFormat.format(currentDate);
        // The directory name has minute resolution, MMddHHmm. Two runs in the same minute
        // therefore share one directory, and the second run's BKMVDATA.TXT replaces the first's.
        filePath = Environment.getExternalStorageDirectory() +"/OPENFRMT/00112233." + dirDate + "/" + dirTime + "/";


        System.out.println("File Path = " + filePath);

        // Drops every non-digit and parses the rest. For example, "VAT 12-345-678" gives 12345678.
        // An address with no digits, or with more digits than an int holds, throws
        // NumberFormatException into the catch below.
        vatNumber = Integer.valueOf(companyInfo.companyAddress1.replaceAll("[^\\d]","").trim());

        // Used for the DateRun tag and for both ends of the DateRange tag.
        SimpleDateFormat dateRunFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "DateRun",
            dateRunFormat.format(currentDate));

        // createData returns an empty string on success and a localized message otherwise. Only
        // success fills the tables; the failure branch does not show the message text.
        String result = createData(fromTimestamp, thruTimestamp, filePath);
        if (result.isEmpty()) {
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "VatNumber",
              "" + vatNumber);
          if (companyInfo != null) {
            createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "CompanyName",
                companyInfo.companyName);
            // The page's first address line comes from companyAddress2, because companyAddress1
            // supplies vatNumber above; city, state and zip make the second line.
            createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "CompanyAddress1",
                companyInfo.companyAddress2);
            createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "CompanyAddress2",
                companyInfo.companyCity + ", " + companyInfo.companyState + "     " +
                    companyInfo.companyZip);
            createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "CompanyPhone",
                companyInfo.companyPhone);

          } else {
            createDataFilesPage = Utility.replaceDataTag(createDataFilesPage,
                "CompanyName", "");
            createDataFilesPage = Utility.replaceDataTag(createDataFilesPage,
                "CompanyAddress1", "");
            createDataFilesPage = Utility.replaceDataTag(createDataFilesPage,
                "CompanyAddress2", "");
            createDataFilesPage = Utility.replaceDataTag(createDataFilesPage,
                "CompanyPhone", "");
          }

          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage,
              "CreateDataMessage", core.getLiteral("Making an open interface was successfully completed"));
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage,
              "DataPath", filePath);
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage,
              "DateRange",
              dateRunFormat.format(fromTimestamp) + " - " + dateRunFormat.format(thruTimestamp));
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage,
              "displayTableData", "block;");

          // RecordTypeRow is a repeated block in the template. Its contents are copied once for
          // each record type that has at least one record, tags are filled, and the joined rows
          // replace the block. A type with zero records gets no row.
          StringBuilder recordTypeRowsBuilder = new StringBuilder();
          String recordTypeRow = Utility.getDataBlockContents("RecordTypeRow", createDataFilesPage);
          if (c100Size > 0) {
            String tempRow = Utility.replaceDataTag(recordTypeRow, "recordTotal", "" + c100Size);
            tempRow = Utility.replaceDataTag(tempRow, "recordDescription",
                core.getLiteral("Document Title"));
            tempRow = Utility.replaceDataTag(tempRow, "recordCode", core.getLiteral("C100"));
            recordTypeRowsBuilder.append(tempRow);
          }
          if (d110Size > 0) {
            String tempRow = Utility.replaceDataTag(recordTypeRow, "recordTotal", "" + d110Size);
            tempRow = Utility.replaceDataTag(tempRow, "recordDescription",
                core.getLiteral("Document Details"));
            tempRow = Utility.replaceDataTag(tempRow, "recordCode", core.getLiteral("D110"));
            recordTypeRowsBuilder.append(tempRow);
          }
          if (d120Size > 0) {
            String tempRow = Utility.replaceDataTag(recordTypeRow, "recordTotal", "" + d120Size);
            tempRow = Utility.replaceDataTag(tempRow, "recordDescription",
                core.getLiteral("Receptions Details"));
            tempRow = Utility.replaceDataTag(tempRow, "recordCode", core.getLiteral("D120"));
            recordTypeRowsBuilder.append(tempRow);
          }
          if (b100Size > 0) {
            String tempRow = Utility.replaceDataTag(recordTypeRow, "recordTotal", "" + b100Size);
            tempRow = Utility.replaceDataTag(tempRow, "recordDescription",
                core.getLiteral("Movements in accounting"));
            tempRow = Utility.replaceDataTag(tempRow, "recordCode", core.getLiteral("B100"));
            recordTypeRowsBuilder.append(tempRow);
          }
          // B110 and M100 are counted by list size because those lines are collected before being
          // written.
          if (b110List.isEmpty() == false) {
            String tempRow = Utility.replaceDataTag(recordTypeRow, "recordTotal", "" + b110List.size());
            tempRow = Utility.replaceDataTag(tempRow, "recordDescription",
                core.getLiteral("Account bookkeeping"));
            tempRow = Utility.replaceDataTag(tempRow, "recordCode", core.getLiteral("B110"));
            recordTypeRowsBuilder.append(tempRow);
          }
          if (m100List.isEmpty() == false) {
            String tempRow = Utility.replaceDataTag(recordTypeRow, "recordTotal", "" + m100List.size());
            tempRow = Utility.replaceDataTag(tempRow, "recordDescription",
                core.getLiteral("Items in stock"));
            tempRow = Utility.replaceDataTag(tempRow, "recordCode", core.getLiteral("M100"));
            recordTypeRowsBuilder.append(tempRow);
          }
          createDataFilesPage = Utility.replaceBlock(createDataFilesPage, "RecordTypeRow",
              recordTypeRowsBuilder.toString());


          // Indexes 0 to 6 must match the seeding order in updateDocumentTypeTotals: 305, 320,
          // 330, 400, 410, 200, 100. Each entry supplies a df-formatted fund total and a document
          // count. A run that never reached updateDocumentTypeTotals leaves the list empty, and
          // get(0) throws into the catch below.
          DocumentType doc = (DocumentType) documentTypeList.get(0);
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "Funds305",
              df.format(doc.fundTotal));
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "Amount305",
              "" + doc.amount);

          doc = (DocumentType) documentTypeList.get(1);
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "Funds320",
              df.format(doc.fundTotal));
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "Amount320",
              "" + doc.amount);

          doc = (DocumentType) documentTypeList.get(2);
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "Funds330",
              df.format(doc.fundTotal));
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "Amount330",
              "" + doc.amount);

          // Totals for types 400 and 410 are shown as negative amounts. A positive total is
          // negated, so 250.00 appears as -250.00, and a negative one is kept. The 400 count is
          // shown as its absolute value.
          doc = (DocumentType) documentTypeList.get(3);
          if (doc.fundTotal > 0) {
            doc.fundTotal *= -1;
          }
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "Funds400",
              df.format(doc.fundTotal));
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "Amount400",
              "" + Math.abs(doc.amount));

          doc = (DocumentType) documentTypeList.get(4);
          if (doc.fundTotal > 0) {
            doc.fundTotal *= -1;
          }
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "Funds410",
              df.format(doc.fundTotal));
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "Amount410",
              "" + doc.amount);

          doc = (DocumentType) documentTypeList.get(5);
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "Funds200",
              df.format(doc.fundTotal));
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "Amount200",
              "" + doc.amount);

          doc = (DocumentType) documentTypeList.get(6);
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "Funds100",
              df.format(doc.fundTotal));
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "Amount100",
              "" + doc.amount);

        } else {
          // Failure branch: company tags and the path and range tags are blanked, the message is
          // replaced, and "none;" hides the data table. The RecordTypeRow block and the totals
          // tags stay as they are in the template.
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "VatNumber", "");
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "CompanyName", "");
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "CompanyAddress1", "");
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "CompanyAddress2", "");
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "CompanyPhone", "");

          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "CompanyName", "");
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "CreateDataMessage",
              core.getLiteral("No Data Files Created"));
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "DataPath", "");
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "DateRange", "");
          createDataFilesPage = Utility.replaceDataTag(createDataFilesPage, "displayTableData", "none;");

        }

      } catch (Exception ex) {
        // The page is still returned below, partly filled up to the step that threw.
        core.raiseException(ex);
      }
    }


    return createDataFilesPage;

  }
  /**
   * Writes every record for the range. It returns "" on success, or a localized or exception
   * message when a step fails or no transactions exist. Record methods report failure by returning
   * a non-empty string, and the first such string stops the run at once. Whatever was appended so
   * far stays in BKMVDATA.TXT, and INI.TXT is then not written.
   */
  private String createData(Timestamp fromDate, Timestamp thruDate, String filePath) {
    String returnString = "";
    // The current time in milliseconds, used as a run serial. The same value is written, padded to
    // 15 digits, into A100, Z900 and A000, which ties the header, the trailer and INI.TXT to one
    // run.
    long a100Serial = new java.util.Date().getTime();
    StringBuilder stringBuilder = new StringBuilder();


    try {
      POSDataContainer transactionData;

      // Open sales are included, so transactions without tenders come back too; getDocumentType0
      // classifies those as type 100.
      TransactionReportOptions queryOptions = new TransactionReportOptions();
      queryOptions.fromDate = fromDate;
      queryOptions.thruDate = thruDate;
      queryOptions.includeOpenSales = true;
      transactionData = core.getTransactionReportDataEnhanced(queryOptions);

      // With nothing to export, no file is opened, and the message makes createDataFiles take its
      // failure branch.
      if (transactionData == null || transactionData.isEmpty()) {
        returnString = core.getLiteral("No Data Records for this Date Range");
        return returnString;
      }
      recordNumber = 1;
      // Sorts by transaction number, highest first: numbers 17, 42 and 5 are written in the order
      // 42, 17, 5. Every later pass walks the list in this order.
      Collections.sort(transactionData, new TransactionKeyCompare());

      String iniFile = filePath + "INI.TXT";
      File iniFileDir = new File(iniFile);
      // Creates the OPENFRMT directory chain before anything is written. BKMVDATA.TXT is opened in
      // the same directory, so the first append needs it to exist.
      iniFileDir.getParentFile().mkdirs();

      // A100 header: the tag, sequence number 1, the VAT number, the run serial, a fixed marker
      // and 50 blanks. Each record line here and below ends with CR LF.
      stringBuilder.append("A100");
      stringBuilder.append(String.format("%09d", (recordNumber++)));
      stringBuilder.append(String.format("%09d", vatNumber));
      stringBuilder.append(String.format("%015d", a100Serial));
      stringBuilder.append("&OF1.31&");
      stringBuilder.append(String.format("%-50s", ""));
      stringBuilder.append("\r\n");
      this.writeBKMVDATAAppend(stringBuilder.toString());
      int transactionSize = transactionData.size();

      //Just in case the cs tender types is split, combine back
      //into single tender records

      for (int i = 0; i < transactionSize; i++) {
        Transaction transaction = (Transaction) transactionData.get(i);
        Tender cashSaleTender = null;
        for (Iterator iterator = transaction.tendering.iterator(); iterator.hasNext();) {
          Tender tender = (Tender) iterator.next();

          // Only CS tenders whose status is not X, V or T are merged. When a second one is found,
          // the first has its status cleared and absorbs the later amount. The later tender is
          // then removed through the iterator, which avoids a ConcurrentModificationException. For
          // example, CS 30.00 and CS 20.00 become one CS tender of 50.00.
          if (tender.code.equals("CS") && tender.status.equals("X") == false &&
              tender.status.equals("V") == false && tender.status.equals("T") == false) {
            if (cashSaleTender == null) {
              cashSaleTender = tender;
            } else {
              cashSaleTender.status = "";
              cashSaleTender.amount += tender.amount;
              iterator.remove();
            }

          }
        }
      }

      returnString = "";
      for (int i = 0; i < transactionSize; i++) {
        Transaction transaction = (Transaction) transactionData.get(i);
        // Each transaction goes through two passes. The first pass writes it as document type
        // "100", keyed by its transaction number. The second pass writes it under its own type,
        // keyed by its invoice number. Only a transaction of type "100" (no order type mapped and
        // no tenders) skips the first pass; every other one produces two C100 records, and both
        // passes add to the type totals.
        returnString = createC100Records(transaction, true);
        if (returnString.isEmpty() == false) {
          return returnString;
        }

        returnString = createC100Records(transaction, false);
        if (returnString.isEmpty() == false) {
          return returnString;
        }
      }

      // The D110 passes mirror the C100 passes. Each transaction is first written as type 100
      // (unless it already is one) and then under its own type. Inventory totals are updated only
      // in the second call, so each line counts once.
      for (int i = 0; i < transactionSize; i++) {
        Transaction transaction = (Transaction) transactionData.get(i);
        returnString = createD110Records(transaction, true);
        if (returnString.isEmpty() == false) {
          return returnString;
        }

        returnString = createD110Records(transaction, false);
        if (returnString.isEmpty() == false) {
          return returnString;
        }
      }

      // D120 and B100 run only for transactions with at least one tender. createD120Records
      // returns nothing, and a ParseException or NumberFormatException from check details
      // propagates out of it to the catch below, ending the run.
      for (int i = 0; i < transactionSize; i++) {
        Transaction transaction = (Transaction) transactionData.get(i);
        if (transaction.tendering != null && transaction.tendering.isEmpty() == false) {
          createD120Records(transaction);
        }
      }

      for (int i = 0; i < transactionSize; i++) {
        Transaction transaction = (Transaction) transactionData.get(i);
        if (transaction.tendering != null && transaction.tendering.isEmpty() == false) {
          returnString = createB100Records(transaction);
          if (returnString.isEmpty() == false) {
            return returnString;
          }
        }
      }

      // Runs after every B100 record, since B100 adds the increase and decrease totals that each
      // B110 line reports.
      returnString = createB110Records();
      if (returnString.isEmpty() == false) {
        return returnString;
      } else {
        writeLinesToFile(b110List);
      }

      // Runs after the second D110 pass has filled inventoryItemList.
      returnString = createM100Records();
      if (returnString.isEmpty() == false) {
        return returnString;
      } else {
        writeLinesToFile(m100List);
      }

      // Z900 trailer. recordNumber is not incremented here, so it equals the total number of lines
      // including A100 and Z900. With three body records, A100 is 1, the bodies are 2 to 4, and
      // Z900 writes 5 both as its sequence and as the 15-digit count.
      stringBuilder.setLength(0);
      stringBuilder.append("Z900");
      stringBuilder.append(String.format("%09d", (recordNumber)));
      stringBuilder.append(String.format("%09d", vatNumber));
      stringBuilder.append(String.format("%015d", a100Serial));
      stringBuilder.append("&OF1.31&");
      stringBuilder.append(String.format("%015d", (recordNumber)));
      stringBuilder.append(String.format("%-50s", ""));
      stringBuilder.append("\r\n");
      this.writeBKMVDATAAppend(stringBuilder.toString());

      stringBuilder.setLength(0);
      // A000 goes to INI.TXT, not to BKMVDATA.TXT. After five blanks it repeats the Z900 line
      // count, the VAT number and the run serial, followed by fixed constant fields, the software
      // name and version, and the output path padded to 50.
      stringBuilder.append("A000");
      stringBuilder.append(String.format("%-5s", ""));
      stringBuilder.append(String.format("%015d", (recordNumber)));
      stringBuilder.append(String.format("%09d", vatNumber));
      stringBuilder.append(String.format("%015d", a100Serial));
      stringBuilder.append("&OF1.31&");
      String version = core.getVersion();
      stringBuilder.append(String.format("%08d", this.softwareRegistrationNumber));
      stringBuilder.append(String.format("%-20s", "ZenveRel"));
      stringBuilder.append(String.format("%-20s", version));
      stringBuilder.append(String.format("%09d", 514772979));
      stringBuilder.append(String.format("%-20s", "Example Vendor"));
      stringBuilder.append("2");
      stringBuilder.append(String.format("%-50s", filePath));
      stringBuilder.append("2");
      stringBuilder.append("1");
      stringBuilder.append(String.format("%09d", 0));
      stringBuilder.append(String.format("%09d", 0));
      stringBuilder.append(String.format("%-10s", ""));

      // Company name, address and city are padded to 50, 50 and 30 characters. String.format pads
      // but never cuts, so a longer value widens the line.
      stringBuilder.append(String.format("%-50s", companyInfo.companyName));
      stringBuilder.append(String.format("%-50s", companyInfo.companyAddress2));
      stringBuilder.append(String.format("%-10s", ""));
      stringBuilder.append(String.format("%-30s", companyInfo.companyCity));
      stringBuilder.append(String.format("%-8s", companyInfo.companyZip));
      // The year of the start date, the start and end dates, then the current date and time of
      // writing.
      stringBuilder.append(yearFormat.format(fromDate));
      stringBuilder.append(dateFormat.format(fromDate));
      stringBuilder.append(dateFormat.format(thruDate));
      long timeNow = System.currentTimeMillis();
      Timestamp timeStampNow = new Timestamp(timeNow);
      stringBuilder.append(dateFormat.format(timeStampNow));
      stringBuilder.append(timeFormat.format(timeStampNow));
      stringBuilder.append("0");
      stringBuilder.append("2");
      stringBuilder.append(String.format("%-20s", "winzip"));
      stringBuilder.append("ILS");
      stringBuilder.append("0");
      stringBuilder.append(String.format("%-46s", ""));
      stringBuilder.append("\r\n");
      // One count line per record type follows the A000 record: the tag plus a 15-digit count.
      // Twelve C100 records give C100000000000000012.
      stringBuilder.append(String.format("C100%015d\r\n", c100Size));
      stringBuilder.append(String.format("D110%015d\r\n", d110Size));
      stringBuilder.append(String.format("D120%015d\r\n", d120Size));
      stringBuilder.append(String.format("B100%015d\r\n", b100Size));
      stringBuilder.append(String.format("B110%015d\r\n", b110List.size()));
      stringBuilder.append(String.format("M100%015d\r\n", m100List.size()));
      // Goes through the local writeXml with ISO-8859-8, so a failure here reaches raiseException
      // and does not throw out of createData.
      writeXml(iniFile, stringBuilder.toString());

    } catch (Exception ex) {
      ex.printStackTrace();
      // Every failure is reported to core before the returned message is chosen.
      core.raiseException(ex);
      String exceptionName = ex.getClass().getName();
      // The returned message is picked by exception class name alone. Other exceptions are passed
      // to raiseException and get a general message.
      if (exceptionName.equalsIgnoreCase("java.lang.NumberFormatException")) {
        returnString = core.getLiteral("Invalid Check Details");
      } else if (exceptionName.equalsIgnoreCase("java.text.ParseException")) {
        returnString = core.getLiteral("Invalid Check Date");
      } else {
        returnString = core.getLiteral("Somthing went wrong");
      }
    } finally {
      // Closing flushes the buffered records into BKMVDATA.TXT. It runs on success, on each early
      // return after the first write, and on an exception.
      if (bkmvdataWriter != null) {
        try {
          bkmvdataWriter.close();


        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return returnString;
  }

  /**
   * True when the total is within 0.001 of zero, unless the line quantities sum above zero while
   * the tenders sum to exactly 0, or there are tenders but no lines. A zero-total transaction with
   * no lines and no tenders is true. One with a single line of quantity 1 and no tenders is false.
   */
  boolean isVoidedTransaction0(Transaction transaction) {
    int tenderCount = transaction.tendering.size();
    int lineCount = transaction.lineItems.size();
    boolean zeroTotal = (transaction.total < .001 && transaction.total > -.001);
    boolean hasLineItems = (lineCount > 0) ? true : false;
    boolean hasTenders = (tenderCount > 0) ? true : false;
    int totalQuantity = 0;
    double totalAmount = 0;

    for (int i = 0; i < lineCount; i++) {
      LineItem lineItem = (LineItem)transaction.lineItems.get(i);
      totalQuantity += lineItem.quantity;
    }

    for (int i = 0; i < tenderCount; i++) {
      Tender tender = (Tender)transaction.tendering.get(i);
      totalAmount += tender.amount;
    }

    return zeroTotal && !(totalQuantity > 0 && totalAmount == 0 && zeroTotal) &&
        !(!hasLineItems && hasTenders);
  }

  /**
   * Joins the lines and writes them in chunks. A chunk is flushed as soon as it passes 524288
   * characters (1024 × 512), so memory stays bounded for long lists. An empty list writes nothing.
   */
  void writeLinesToFile(ArrayList linesList) {
    StringBuilder allLines = new StringBuilder();
    int linesListSize = linesList.size();

    for (int i = 0; i < linesListSize; i++) {
      String accountLine = (String)linesList.get(i);

      allLines.append(accountLine);

      //If the current string grows to larger than 512K,
      //then write the string out to the file

      if (allLines.length() > 1024 * 512) {
        writeBKMVDATAAppend(allLines.toString());
        allLines.setLength(0);
      }
    }

    //If there are any lines left, then write them out to the file

    if (allLines.length() > 0) {
      writeBKMVDATAAppend(allLines.toString());
    }
  }

  //Open the output file if necessary, then appends the
  //supplied string to it

  void writeBKMVDATAAppend(String stringToWrite) {
    try {
      // Opened with append set to false, so the first write of a run starts BKMVDATA.TXT over.
      // ISO-8859-8 is a single-byte encoding, so for characters it covers, a field's character
      // count equals its byte width.
      if (bkmvdataWriter == null) {
        File file = new File(filePath + "BKMVDATA.TXT");
        FileOutputStream fos1 = new FileOutputStream(file, false);
        OutputStreamWriter osw1 = new OutputStreamWriter(fos1, "ISO-8859-8");
        bkmvdataWriter = new BufferedWriter(osw1);
      }
      bkmvdataWriter.append(stringToWrite);

    } catch (IOException e) {
      e.printStackTrace();
      // Rethrown unchecked, so the record methods' catch blocks return its message and createData
      // stops.
      throw new RuntimeException(e);
    }
  }

  /**
   * Wrapper for INI.TXT that passes any failure to raiseException instead of throwing.
   */
  private void writeXml(String fileName, String xml) {
    try {
      Utility.writeXml(fileName, xml, "ISO-8859-8", true);
    } catch (Exception e) {
      core.raiseException(e);
    }
  }

  /**
   * Writes one C100 line for a transaction and adds to its document-type totals. With
   * checkDocuments true, this is the type-100 pass: a transaction already of type 100 is skipped,
   * and any other is written as 100. Returns "" on success or the exception message.
   */
  private String createC100Records(Transaction transaction, boolean checkDocuments) {

    StringBuilder stringBuilder = new StringBuilder();
    try {
      String documentType = this.getDocumentType(transaction);
      if (checkDocuments && documentType.equals("100")) {
        return "";
      }
      if (checkDocuments && documentType.equals("100") == false) {
        documentType = "100";
      }
      double totalTenderAmount = 0;
      int tenderCount = transaction.tendering.size();
      // Sums every tender whose status is not V. For type 400, the first such tender that is not
      // of type X and not of status T is recorded on its own amount, and the loop stops there. The
      // sum then holds only the tenders up to and including that one.
      for (int i = 0; i < tenderCount; i++) {
        Tender tender = (Tender)transaction.tendering.get(i);
        if (tender.status.equalsIgnoreCase("V") == false) {
          totalTenderAmount += tender.amount;
          if (tender.type.equalsIgnoreCase("X") == false &&
              tender.status.equalsIgnoreCase("T") == false &&
              documentType.equalsIgnoreCase("400")) {
            updateDocumentTypeTotals(documentType, tender.amount);
            break;
          }
        }
      }

      // Every type other than 400 records the summed tender amount once.
      if (documentType.equalsIgnoreCase("400") == false) {
        updateDocumentTypeTotals(documentType, totalTenderAmount);
      }

      // The gap between tendered and total, rounded to cents. Tenders of 117.00 against a total of
      // 100.00 give 17.00.
      double transactionAmount = Math.round((totalTenderAmount - transaction.total) * 100) / 100.0;
      Customer transactionCustomer;
      // A missing customer code, or a code core cannot resolve, leads to the placeholder customer
      // below.
      if (transaction.customerCode != null && transaction.customerCode.isEmpty() == false) {
        transactionCustomer = core.getCustomerByCode(transaction.customerCode);
      } else {
        transactionCustomer = null;
      }

      // Type 100 documents are keyed by transaction number; all others use the invoice number,
      // zero-padded to 20 digits.
      long invoiceNumber = transaction.invoice;
      if (documentType.equalsIgnoreCase("100")) {
        invoiceNumber = transaction.transaction;
      }
      // The placeholder's company name "applies to" marks it for the name and description fields.
      // Its code is the document number, so each document gets its own key account.
      if (transactionCustomer == null) {
        transactionCustomer = new Customer();
        transactionCustomer.companyName = "applies to";
        transactionCustomer.code = invoiceNumber + "";

      }

      stringBuilder.append("C100");
      stringBuilder.append(String.format("%09d", (recordNumber++)));
      stringBuilder.append(String.format("%09d", vatNumber));
      stringBuilder.append(documentType);
      stringBuilder.append(String.format("%020d", invoiceNumber));
      stringBuilder.append(dateFormat.format(transaction.dateEntered));
      stringBuilder.append(timeFormat.format(transaction.dateEntered));

      // Finds or creates the customer's key account without touching its totals; its account
      // number goes into the line below.
      KeyAccount keyAccount = updateKeyAccounts(transactionCustomer, null, 0, false);

      // A placeholder or nameless customer is written as the localized "applies to" followed by
      // its code.
      if (keyAccount.accountCustomer != null && (keyAccount.accountCustomer.companyName.isEmpty() ||
          keyAccount.accountCustomer.companyName.equalsIgnoreCase("applies to"))) {
        String customerName = core.getLiteral("applies to") + " " + keyAccount.accountCustomer.code;
        stringBuilder.append(String.format("%-50s", customerName));
      } else {
        stringBuilder.append(String.format("%-50s", keyAccount.accountCustomer.companyName));
      }
      stringBuilder.append(String.format("%-50s", ""));
      stringBuilder.append(String.format("%-10s", ""));
      stringBuilder.append(String.format("%-30s", ""));
      stringBuilder.append(String.format("%-8s", ""));
      stringBuilder.append(String.format("%-30s", ""));
      stringBuilder.append(String.format("%-2s", ""));
      stringBuilder.append(String.format("%-15s", ""));
      stringBuilder.append(String.format("%09d", 0));
      // The invoice date, or eight zeros when the transaction was never invoiced; the same rule
      // recurs in each record type.
      if (transaction.dateInvoiced != null) {
        stringBuilder.append(dateFormat.format(transaction.dateInvoiced));
      } else {
        stringBuilder.append("00000000");
      }
      stringBuilder.append(String.format("+%014d", 0));
      stringBuilder.append(String.format("%-3s", ""));

      // Continuing the 117.00 and 100.00 example, (117.00 - 17.00) × 100 gives 10000. That value
      // is written, then a zero amount, then 10000 again, then 1700 for the difference and 11700
      // for the tender sum.
      int transactionAmountCents = (int)Math.round((totalTenderAmount - transactionAmount) * 100);
      //For the file to be correct, the transaction amount is always positive
      if (documentType.equals("330") || documentType.equals("400")) {
        transactionAmountCents = Math.abs(transactionAmountCents);
        transactionAmount = Math.abs(transactionAmount);
        totalTenderAmount = Math.abs(totalTenderAmount);
      }
      // The value is an int, so comparing it with -.0001 means zero or more. Those values get "+",
      // and negatives get "-" before their absolute value, in 14 digits.
      if (transactionAmountCents > -.0001) {
        stringBuilder.append(String.format("+%014d", transactionAmountCents));
      } else {
        stringBuilder.append(String.format("-%014d", Math.abs(transactionAmountCents)));
      }
      stringBuilder.append(String.format("-%014d", 0));

      if (transactionAmountCents > -.0001) {
        stringBuilder.append(String.format("+%014d", transactionAmountCents));
      } else {
        stringBuilder.append(String.format("-%014d", Math.abs(transactionAmountCents)));
      }

      transactionAmountCents = (int)Math.round(transactionAmount * 100);
      if (transactionAmountCents > -.0001) {
        stringBuilder.append(String.format("+%014d", transactionAmountCents));
      } else {
        stringBuilder.append(String.format("-%014d", Math.abs(transactionAmountCents)));
      }

      transactionAmountCents = (int)Math.round(totalTenderAmount * 100);
      if (transactionAmountCents > -.0001) {
        stringBuilder.append(String.format("+%014d", transactionAmountCents));
      } else {
        stringBuilder.append(String.format("-%014d", Math.abs(transactionAmountCents)));
      }

      stringBuilder.append(String.format("+%011d", 0));
      // The key account number, left-justified in 15 characters.
      stringBuilder.append(String.format("%-15s", keyAccount.accountNumber));
      stringBuilder.append(String.format("%-10s", ""));
      stringBuilder.append(String.format("%-1s", ""));
      if (transaction.dateInvoiced != null) {
        stringBuilder.append(dateFormat.format(transaction.dateInvoiced));
      } else {
        stringBuilder.append("00000000");
      }
      stringBuilder.append(String.format("%-7s", ""));
      // String.format pads but never cuts, so the server name is cut to 9 characters to hold the
      // field width.
      if (transaction.server.length() > 9) {
        stringBuilder.append(String.format("%-9s", transaction.server.substring(0, 9)));
      } else {
        stringBuilder.append(String.format("%-9s", transaction.server));
      }

      stringBuilder.append(String.format("%07d", transaction.transaction));
      stringBuilder.append(String.format("%-13s", ""));

      stringBuilder.append("\r\n");
      c100Size++;

      this.writeBKMVDATAAppend(stringBuilder.toString());

    } catch (Exception e) {

      // Returned to createData, which stops the run when the message is non-empty.
      String exceptionMessage = e.getMessage();

      e.printStackTrace();
      return exceptionMessage;
    }

    return "";
  }

  //Update key accounts will create new entries to the list of
  //key accounts if necessary, and update the accounts accordingly

  private KeyAccount updateKeyAccounts(Customer customer, String accountType, double amount,
      boolean updateTotals) {
    //Search for the key account for the customer or account type

    int numberOfAccounts = keyAccountList.size();
    // Looks for an existing account first. A customer matches only by code, ignoring case; other
    // calls match by accountType. When nothing matches, a new account is built from a fixed table,
    // added to keyAccountList, and optionally has totals applied.
    boolean found = false;
    KeyAccount keyAccount = null;

    for (int i = 0; i < numberOfAccounts; i++) {
      keyAccount = (KeyAccount)keyAccountList.get(i);
      if (customer != null && (keyAccount.accountCustomer != null &&
          customer.code.equalsIgnoreCase(keyAccount.accountCustomer.code))) {
        found = true;
        break;
      }
      //Without an account type or totals update the type match is skipped
      if (accountType == null && updateTotals == false) {
        // For a customer passed with a null type and totals on, as B100 does,
        // equalsIgnoreCase(null) below is false, so again only a code match counts.
        continue;
      }
      if (keyAccount.accountType.equalsIgnoreCase(accountType)) {
        found = true;
        break;
      }
    }

    if (found == false) {
      if (customer != null) {
        keyAccount = new KeyAccount();
        keyAccount.accountCode = 100;
        // Customer accounts are numbered by list position: with three entries already present, the
        // next customer gets 10004. Its opening balance is copied from the customer record.
        keyAccount.accountNumber = 10001 + keyAccountList.size();
        keyAccount.accountClassificationCode = 7310;
        keyAccount.accountName = core.getLiteral("Customer");
        keyAccount.accountDescription = core.getLiteral("Customer");
        keyAccount.accountCustomer = customer;
        keyAccount.accountBalance = customer.balance;

      } else if (accountType == null || accountType.equalsIgnoreCase("SALE")) {
        keyAccount = new KeyAccount();
        keyAccount.accountCode = 500;
        keyAccount.accountNumber = 50001;
        keyAccount.accountClassificationCode = 1010;
        keyAccount.accountName = core.getLiteral("Sales Revenues");
        keyAccount.accountDescription = core.getLiteral("Revenues");
        keyAccount.accountType = "SALE";

      } else if (accountType.equalsIgnoreCase("P")) {
        keyAccount = new KeyAccount();
        keyAccount.accountCode = 310;
        keyAccount.accountNumber = 31001;
        keyAccount.accountClassificationCode = 7110;
        keyAccount.accountName = core.getLiteral("Cash Fund");
        keyAccount.accountDescription = core.getLiteral("Cashiers");
        keyAccount.accountType = accountType;

      } else if (accountType.equalsIgnoreCase("D")) {
        keyAccount = new KeyAccount();
        keyAccount.accountCode = 310;
        keyAccount.accountNumber = 31002;
        keyAccount.accountClassificationCode = 7110;
        keyAccount.accountName = core.getLiteral("Credit Card");
        keyAccount.accountDescription = core.getLiteral("Cashiers");
        keyAccount.accountType = accountType;

      } else if (accountType.equalsIgnoreCase("$")) {
        keyAccount = new KeyAccount();
        keyAccount.accountCode = 310;
        keyAccount.accountNumber = 31002;
        keyAccount.accountClassificationCode = 7110;
        keyAccount.accountName = core.getLiteral("Check Fund");
        keyAccount.accountDescription = core.getLiteral("Cashiers");
        keyAccount.accountType = accountType;

      } else if (accountType.equalsIgnoreCase("VAT")) {
        keyAccount = new KeyAccount();
        keyAccount.accountCode = 600;
        keyAccount.accountNumber = 60001;
        keyAccount.accountClassificationCode = 5610;
        keyAccount.accountName = core.getLiteral("Transactions Tax");
        keyAccount.accountDescription = core.getLiteral("Institutions");
        keyAccount.accountType = accountType;
      }

      keyAccountList.add(keyAccount);
    }

    if (updateTotals) {
      // In the calls shown, a customer always comes with a null type, so customer totals go
      // through the sign rule below as well.
      if (customer != null && accountType != null) {
        if (accountType.equalsIgnoreCase("A")) {
          keyAccount.accountDecrease = Math.abs(amount);
        } else if (accountType.equalsIgnoreCase("Y")) {
          keyAccount.accountIncrease += Math.abs(amount);
        }
      } else {
        // A non-negative amount adds to accountDecrease, and a negative one adds its absolute
        // value to accountIncrease. A 50.00 tender adds 50.00 to the decrease.
        if (amount > -.0001) {
          keyAccount.accountDecrease += Math.abs(amount);
        } else {
          keyAccount.accountIncrease += Math.abs(amount);
        }
      }
    }

    return keyAccount;
  }

  /**
   * Writes one D110 line per line item, with the same two-pass rule as createC100Records. Type 410
   * writes none. The second pass also updates inventory totals. Returns "" on success or the
   * exception message.
   */
  private String createD110Records(Transaction transaction, boolean checkDocuments) {
    // The tax table is fetched once per call and searched per line for that line's rate.
    POSDataContainer vatExemptDataContainer = core.getVatRecords();
    try {
      String documentType = this.getDocumentType(transaction);
      if (checkDocuments && documentType.equals("100")) {
        return "";
      }
      if (checkDocuments && documentType.equals("100") == false) {
        documentType = "100";
      }

      //No d110 records are created for document type 410

      int numberOfLineItems = transaction.lineItems.size();
      for (int i = 0; i < numberOfLineItems; i++) {

        // Checked for each line, so a type 410 transaction walks its lines and writes nothing.
        if (documentType.equalsIgnoreCase("410") == false) {

          StringBuilder lineItemRecord = new StringBuilder();

          LineItem lineItem = (LineItem)transaction.lineItems.get(i);

          lineItemRecord.append("D110");
          lineItemRecord.append(String.format("%09d", (recordNumber++)));
          lineItemRecord.append(String.format("%09d", vatNumber));
          lineItemRecord.append(documentType);
          long invoiceNumber = transaction.invoice;
          if (documentType.equalsIgnoreCase("100")) {
            invoiceNumber = transaction.transaction;
          }
          lineItemRecord.append(String.format("%020d", invoiceNumber));
          // The line position within the document, 1-based and four digits.
          lineItemRecord.append(String.format("%04d", i + 1));
          // Non-100 documents write "100" and the line's transaction value, linking them back to
          // the type-100 copy; the type-100 copy writes zeros and blanks there.
          if (documentType.equals("100") == false) {
            lineItemRecord.append(String.format("%03d", 100));
            lineItemRecord.append(String.format("%-20s", lineItem.transaction));
          } else {
            lineItemRecord.append(String.format("%03d", 0));
            lineItemRecord.append(String.format("%-20s", ""));
          }

          lineItemRecord.append("2");

          // The item id is cut to 20 characters, and a blank description becomes "_". That change
          // is made on the line item itself, so the inventory entry created afterwards sees "_" as
          // well.
          if (lineItem.itemId.length() > 20) {
            lineItemRecord.append(String.format("%-20s", lineItem.itemId.substring(0, 20)));
          } else {
            lineItemRecord.append(String.format("%-20s", lineItem.itemId));
          }
          if (lineItem.itemDescription.trim().isEmpty()) {
            lineItem.itemDescription = "_";
          }
          if (lineItem.itemDescription.length() > 30) {
            lineItemRecord.append(String.format("%-30s", lineItem.itemDescription.substring(0, 30)));
          } else {
            lineItemRecord.append(String.format("%-30s", lineItem.itemDescription));
          }
          lineItemRecord.append(String.format("%-50s", ""));
          // The serial number is padded to 30 characters but not cut.
          lineItemRecord.append(String.format("%-30s", lineItem.serialNumber));
          lineItemRecord.append(String.format("%-20s", "unit"));

          boolean isDiscount = false;

          // A line counts as a discount when its item type or changedPrice is "Discount", or its
          // item id is "DISC", ignoring case.
          if (lineItem.itemType.equalsIgnoreCase("Discount") ||
              lineItem.changedPrice.equalsIgnoreCase("Discount") ||
              lineItem.itemId.equalsIgnoreCase("DISC")) {
            isDiscount = true;
          }

          // Quantity in ten-thousandths, truncated: 2.5 gives 25000, written as +0000000000025000.
          // A discount line priced below 0.001 flips the sign, and a type 330 document flips it
          // again.
          int number = (int)(lineItem.quantity * 10000);

          if (isDiscount && lineItem.price < .001) {
            number = -1 * number;
          }
          if (documentType.equals("330")) {
            number = number * -1;
          }

          if (number > -.0001) {
            lineItemRecord.append(String.format("+%016d", Math.abs(number)));
          } else {
            lineItemRecord.append(String.format("-%016d", Math.abs(number)));
          }
          // Per-unit discount, with VAT removed by core, times the absolute quantity in cents.
          // With originalPrice 10, price 8 and quantity 3, the VAT-free value of 2 is multiplied
          // by 3 and by 100 and rounded. Discount lines write zero here.
          double discount = lineItem.originalPrice - lineItem.price;
          if (discount > .001) {
            double pricePerUnit = core.getPriceWithVatRemoved(discount, lineItem.taxCode);
            number = (int)Math.round(Math.abs(lineItem.quantity) * pricePerUnit * 100);
          } else {
            number = 0;
          }
          // The unit price written is the original price when it is positive and higher than the
          // sale price, again with VAT removed, in cents.
          double lineItemPrice = lineItem.price;

          if (lineItem.originalPrice > 0 && lineItem.originalPrice > lineItem.price) {
            lineItemPrice = lineItem.originalPrice;
          }
          lineItemRecord.append(String.format("+%014d", Math.abs((int)Math.round(core.getPriceWithVatRemoved(lineItemPrice, lineItem.taxCode) * 100))));
          if (isDiscount) {
            number = 0;
          }

          lineItemRecord.append(String.format("-%014d", number));
          // Line total in cents, negated for type 330 so returns read with their sign reversed.
          int lineItemTotal = (int)Math.round(lineItem.total * 100);
          if (documentType.equals("330")) {
            lineItemTotal = lineItemTotal * -1;
          }
          if (lineItemTotal > -.0001) {
            lineItemRecord.append(String.format("+%014d", Math.abs(lineItemTotal)));
          } else {
            lineItemRecord.append(String.format("-%014d", Math.abs(lineItemTotal)));
          }
          double vatRate = 0;
          // indexOf relies on ValueAddedTax.equals with a probe built from the line's tax code. No
          // tax table or no match leaves the rate at 0.
          if (vatExemptDataContainer != null && vatExemptDataContainer.isEmpty() == false) {
            int vatIndex = vatExemptDataContainer.indexOf(
                new ValueAddedTax(0, lineItem.taxCode, "", 0, 0, false));
            if (vatIndex >= 0) {
              ValueAddedTax vat = (ValueAddedTax)vatExemptDataContainer.get(vatIndex);
              vatRate = vat.rate;
            }
          }

          // The rate times 100, truncated to four digits: a rate value of 17 is written as 1700.
          lineItemRecord.append(String.format("%04d", (int)(vatRate * 100)));
          lineItemRecord.append(String.format("%-7s", ""));
          if (transaction.dateInvoiced != null) {
            lineItemRecord.append(dateFormat.format(transaction.dateInvoiced));
          } else {
            lineItemRecord.append("00000000");
          }
          lineItemRecord.append(String.format("%07d", transaction.transaction));
          lineItemRecord.append(String.format("%-7s", ""));
          lineItemRecord.append(String.format("%-21s", ""));

          lineItemRecord.append("\r\n");
          d110Size++;

          this.writeBKMVDATAAppend(lineItemRecord.toString());

          // Only the own-type pass counts stock movement, so a transaction written twice is
          // counted once.
          if (checkDocuments == false) {
            updateInventoryItems(lineItem);
          }
        }
      }

    } catch (Exception e) {

      e.printStackTrace();
      return e.getMessage();
    }

    return "";
  }

  /**
   * Adds a line's quantity to the inventory entry with the same item id, ignoring case, creating
   * the entry on first sight with its stock on hand from core. Positive quantities add to
   * itemDecrease; zero or negative ones add their absolute value to itemIncrease.
   */
  private void updateInventoryItems(LineItem lineItem) {
    boolean found = false;
    InventoryItem inventoryItem = null;
    int inventorySize = inventoryItemList.size();

    for (int i = 0; i < inventorySize; i++) {
      inventoryItem = (InventoryItem)inventoryItemList.get(i);
      if (lineItem.itemId.equalsIgnoreCase(inventoryItem.itemCode)) {
        found = true;
        break;
      }
    }

    if (found == false) {
      inventoryItem = new InventoryItem();
      // An empty item id is stored as "Not Found". Later lines with an empty id do not equal that
      // code, so each one creates its own entry.
      inventoryItem.itemCode = lineItem.itemId.isEmpty() ? "Not Found" : lineItem.itemId;
      inventoryItem.itemDescription = lineItem.itemDescription;

      Item item = core.getItemByCode(lineItem.itemId);
      if (item != null) {
        inventoryItem.itemBalance = item.onHand;
      }
      inventoryItemList.add(inventoryItem);
    }

    if (lineItem.quantity > .0001) {
      inventoryItem.itemDecrease += Math.abs(lineItem.quantity);
    } else {
      inventoryItem.itemIncrease += Math.abs(lineItem.quantity);
    }
  }

  /**
   * Writes one D120 line per tender of a type 400, 410 or 320 transaction, skipping tenders of
   * type A or Y. Check-detail failures are rethrown, not caught here, so they reach createData's
   * catch and pick its message.
   */
  private void createD120Records(Transaction transaction) throws ParseException {
    int tenderCount = transaction.tendering.size();

    String documentType = this.getDocumentType(transaction);

    Integer zeroInteger = new Integer(0);
    int recordNumberForTransaction = 1;

    for (int i = 0; i < tenderCount; i++) {

      StringBuilder transactionReceipt = new StringBuilder();

      Tender tender = (Tender)transaction.tendering.get(i);

      if (tender.type.equalsIgnoreCase("A") || tender.type.equalsIgnoreCase("Y")) {
        continue;
      }
      if (documentType.equalsIgnoreCase("400") || documentType.equalsIgnoreCase("410") ||
          documentType.equalsIgnoreCase("320")) {

        transactionReceipt.append("D120");
        transactionReceipt.append(String.format("%09d", (recordNumber++)));
        transactionReceipt.append(String.format("%09d", vatNumber));
        transactionReceipt.append(documentType);
        long invoiceNumber = transaction.invoice;
        if (documentType.equalsIgnoreCase("100")) {
          invoiceNumber = transaction.transaction;
        }
        transactionReceipt.append(String.format("%020d", invoiceNumber));
        transactionReceipt.append(String.format("%04d", recordNumberForTransaction++));

        // The tender type becomes a one-digit payment code: P is 1, $ is 2, D is 3, and every
        // other type is 9.
        String paymentMethodCode = tender.type;

        //Mapping payment methods to numbers
        if (tender.type.equalsIgnoreCase("P")) {
          paymentMethodCode = "1";
        } else if (tender.type.equalsIgnoreCase("$")) {
          paymentMethodCode = "2";
        } else if (tender.type.equalsIgnoreCase("D")) {
          paymentMethodCode = "3";
        } else if (tender.type.equalsIgnoreCase("D")) {
          paymentMethodCode = "4";
        } else {
          paymentMethodCode = "9";
        }

        transactionReceipt.append(paymentMethodCode);
        // A $ tender carries check details parsed from its response data. An empty or unparsable
        // date throws ParseException. A missing or non-numeric bank, branch, account or check
        // number throws NumberFormatException, because the defaults in getCheckDetails are empty
        // strings.
        if (tender.type.equalsIgnoreCase("$")) {
          // The check date is read as dd/MM/yy and written back in the eight-digit record date
          // form.
          SimpleDateFormat dateFormatEnhanced = new SimpleDateFormat("dd/MM/yy");

          Hashtable checkInfo = getCheckDetails(tender.responseData);
          String checkDate = (String)checkInfo.get("CheckDate");
          Date theDate = null;
          try {
            theDate = dateFormatEnhanced.parse(checkDate);
          } catch (ParseException e) {
            System.out.println("Could not prase check date for \"" + checkDate + "\"");
            throw e;
          }
          int bankNumber, branchNumber, accountNumber, checkNumber;
          try {
            bankNumber = Integer.parseInt((String)checkInfo.get("BankNumber"));
            branchNumber = Integer.parseInt((String)checkInfo.get("BranchNumber"));
            accountNumber = Integer.parseInt((String)checkInfo.get("AccountNumber"));
            checkNumber = Integer.parseInt((String)checkInfo.get("CheckNumber"));
          } catch (NumberFormatException e) {
            System.out.println("Could not prase check field for \"" + tender.responseData + "\"");
            throw e;
          }
          transactionReceipt.append(String.format("%010d", bankNumber));
          transactionReceipt.append(String.format("%010d", branchNumber));

          transactionReceipt.append(String.format("%015d", accountNumber));
          transactionReceipt.append(String.format("%010d", checkNumber));
          transactionReceipt.append(dateFormat.format(theDate));
        } else {
          // Non-check tenders write zeros in the bank, branch, account and check-number widths,
          // plus an all-zero date.
          transactionReceipt.append(String.format("%010d", zeroInteger.intValue()));
          transactionReceipt.append(String.format("%010d", zeroInteger.intValue()));
          transactionReceipt.append(String.format("%015d", zeroInteger.intValue()));
          transactionReceipt.append(String.format("%010d", zeroInteger.intValue()));

          transactionReceipt.append("00000000");
        }

        if (documentType.equals("400")) {
          // Made non-negative on the tender object itself, so later passes over the same tender
          // see the absolute amount too.
          tender.amount = Math.abs(tender.amount);
        }

        int amountInCents = (int) Math.round(tender.amount * 100);
        // Only amounts above 0.0001 get "+". An amount of exactly zero is written with "-", as
        // -00000000000000.
        if (tender.amount > .0001) {
          transactionReceipt.append(String.format("+%014d", amountInCents));
        } else {
          transactionReceipt.append(String.format("-%014d", Math.abs(amountInCents)));
        }

        //If the transaction is a credit card we need to store more information
        if (tender.type.equalsIgnoreCase("D")) {
          // For type D tenders, the card type from core's tender code picks a one-digit issuer
          // code, with 0 for unmatched names; other tenders write 0.
          TenderCode tenderCode = core.getTenderCode(tender.code);
          if (tenderCode.cardType.contains("Isra") ||
              tenderCode.cardType.equalsIgnoreCase("ISRA") ||
              tenderCode.cardType.equalsIgnoreCase("Master Card")) {
            transactionReceipt.append("1");
          } else if (tenderCode.cardType.equalsIgnoreCase("Visa")) {
            transactionReceipt.append("2");
          } else if (tenderCode.cardType.equalsIgnoreCase("Diners Club") ||
              tenderCode.cardType.equalsIgnoreCase("Diners")) {
            transactionReceipt.append("3");
          } else if (tenderCode.cardType.equalsIgnoreCase("American Express")) {
            transactionReceipt.append("4");
          } else if (tenderCode.cardType.equalsIgnoreCase("Leumi")) {
            transactionReceipt.append("6");
          } else {
            transactionReceipt.append("0");
          }
        } else {
          transactionReceipt.append("0");
        }
        transactionReceipt.append(String.format("%-20s", ""));

        if (tender.type.equalsIgnoreCase("D")) {
          transactionReceipt.append("3");
        } else {
          transactionReceipt.append("0");
        }
        transactionReceipt.append(String.format("%-7s", ""));
        if (transaction.dateInvoiced != null) {
          transactionReceipt.append(dateFormat.format(transaction.dateInvoiced));
        } else {
          transactionReceipt.append("00000000");
        }
        transactionReceipt.append(String.format("%07d", transaction.transaction));
        transactionReceipt.append(String.format("%-60s", ""));

        transactionReceipt.append("\r\n");
        d120Size++;

        this.writeBKMVDATAAppend(transactionReceipt.toString());
      }
    }
  }

  /**
   * Writes three B100 lines per counted tender: the customer, sales and VAT lines. Each line also
   * adds its amount to the matching key account's totals. Tenders with status V or X, or of type
   * X, are skipped. Returns "" on success or the exception message.
   */
  private String createB100Records(Transaction transaction) {
    try {
      Customer customer;

      if (transaction.customerCode != null && transaction.customerCode.isEmpty() == false) {
        customer = core.getCustomerByCode(transaction.customerCode);
      } else {
        customer = null;
      }

      String documentType = this.getDocumentType(transaction);
      long invoiceNumber = transaction.invoice;

      if (documentType.equalsIgnoreCase("100")) {
        invoiceNumber = transaction.transaction;
      }

      // Same placeholder rule as C100, so the customer here resolves to the account C100 created
      // for this document.
      if (customer == null) {
        customer = new Customer();
        customer.companyName = "applies to";
        customer.code = invoiceNumber + "";
      }

      int numberOfTenders = transaction.tendering.size();
      double vatAmount = 0;
      // VAT is derived only when there is exactly one tender, as that tender minus the transaction
      // total; with two or more tenders it stays 0. A single tender of 117.00 against a total of
      // 100.00 gives 17.00.
      if (numberOfTenders == 1) {
        Tender tender = (Tender)transaction.tendering.get(0);
        vatAmount = Math.round((tender.amount - transaction.total) * 100) / 100.0;
      }

      int transactionNumber = 1;
      for (int i = 0; i < numberOfTenders; i++) {
        Tender tender = (Tender)transaction.tendering.get(i);
        if (tender.status.equalsIgnoreCase("V") ||
            tender.status.equalsIgnoreCase("X") || tender.type.equalsIgnoreCase("X")) {
          continue;
        }
        //One customer line, one sales revenue line and one VAT line
        for (int j = 3; j > 0; j--) {
          StringBuilder tenderString = new StringBuilder();
          tenderString.append("B100");
          tenderString.append(String.format("%09d", (recordNumber++)));
          tenderString.append(String.format("%09d", vatNumber));
          // After a fixed 1, the line number within this transaction (1, 2, 3, and so on across
          // tenders) and the tender count plus one are written.
          tenderString.append(String.format("%010d", 1));
          tenderString.append(String.format("%05d", transactionNumber++));
          tenderString.append(String.format("%08d", numberOfTenders + 1));
          // The placeholder customer adds the localized "applies to" after the A.
          String customerCode = "A";
          if (customer != null && customer.companyName.equalsIgnoreCase("applies to")) {
            customerCode += " " + core.getLiteral("applies to");
          }
          tenderString.append(String.format("%-15s", customerCode));
          tenderString.append(String.format("%-20s", invoiceNumber));
          tenderString.append(documentType);
          tenderString.append(String.format("%-20s", ""));
          tenderString.append(String.format("%03d", 0));
          tenderString.append(String.format("%-50s", ""));

          if (transaction.dateInvoiced != null) {
            tenderString.append(dateFormat.format(transaction.dateInvoiced));
            tenderString.append(dateFormat.format(transaction.dateInvoiced));
          } else {
            tenderString.append("00000000");
            tenderString.append("00000000");

          }

          KeyAccount keyAccount;
          double transactionAmount;
          // For one tender of 117.00 with VAT of 17.00, this gives 117.00 on the customer line,
          // 100.00 on the sales line and 17.00 on the VAT line. Each amount adds to that account's
          // accountDecrease.
          if (j == 3) {

            transactionAmount = tender.amount;
            keyAccount = updateKeyAccounts(customer, null, transactionAmount, true);
          } else if (j == 2) {
            transactionAmount = tender.amount;
            transactionAmount = Math.round((transactionAmount - vatAmount) * 100) / 100.0;
            keyAccount = updateKeyAccounts(null, "Sale", transactionAmount, true);

          } else {
            transactionAmount = vatAmount;
            keyAccount = updateKeyAccounts(null, "VAT", transactionAmount, true);

          }
          tenderString.append(String.format("%-15s", keyAccount.accountNumber));
          tenderString.append(String.format("%-15s", ""));
          if (j == 3) {
            tenderString.append("1");
          } else {
            tenderString.append("2");
          }
          tenderString.append("ILS");

          int number = (int)Math.round(transactionAmount * 100);

          if (number > -.0001) {
            tenderString.append(String.format("+%014d", number));
          } else {
            tenderString.append(String.format("-%014d", Math.abs(number)));
          }

          tenderString.append(String.format("+%014d", 0));
          tenderString.append(String.format("+%011d", 0));
          tenderString.append(String.format("%-10s", ""));
          tenderString.append(String.format("%-10s", ""));
          tenderString.append(String.format("%-7s", ""));
          if (transaction.dateInvoiced != null) {
            tenderString.append(dateFormat.format(transaction.dateInvoiced));
          } else {
            tenderString.append("00000000");
          }
          String user = tender.user;
          // Cut to 9 characters so the user field keeps its width.
          if (user.length() > 9) {
            tenderString.append(String.format("%-9s", user.substring(0, 9)));
          } else {
            tenderString.append(String.format("%-9s", tender.user));
          }
          tenderString.append(String.format("%-15s", ""));
          tenderString.append("\r\n");
          b100Size++;

          this.writeBKMVDATAAppend(tenderString.toString());
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
      return e.getMessage();
    }

    return "";
  }

  /**
   * Turns every non-null key account into one B110 line and stores it in b110List for later
   * writing. Returns "" on success or the exception message.
   */
  private String createB110Records() {
    try {
      //Make sure the key accounts list contains entries

      if (keyAccountList.isEmpty() == false) {
        int numberOfKeyAccounts = keyAccountList.size();
        for (int i = 0; i < numberOfKeyAccounts; i++) {
          int number;
          StringBuilder accountString = new StringBuilder();
          KeyAccount keyAccount = (KeyAccount)keyAccountList.get(i);
          // Null entries in keyAccountList are passed over without a line.
          if (keyAccount != null) {
            accountString.append("B110");
            accountString.append(String.format("%09d", (recordNumber++)));
            accountString.append(String.format("%09d", vatNumber));
            accountString.append(String.format("%-15s", keyAccount.accountNumber));
            // Customer accounts use the customer's name, or "applies to" plus the code for
            // placeholders, and the address, city, zip, country and IL. Other accounts use their
            // fixed name and description with blank address fields.
            if (keyAccount.accountCustomer != null) {
              if (keyAccount.accountCustomer.companyName.isEmpty() ||
                  keyAccount.accountCustomer.companyName.equalsIgnoreCase("applies to")) {
                String customerName = core.getLiteral("applies to") + " " +
                    keyAccount.accountCustomer.code;
                accountString.append(String.format("%-50s", customerName));
              } else {
                accountString.append(String.format("%-50s", keyAccount.accountCustomer.companyName));
              }
            } else {
              accountString.append(String.format("%-50s", keyAccount.accountName));
            }
            accountString.append(String.format("%-15s", keyAccount.accountCode));
            if (keyAccount.accountCustomer != null &&
                keyAccount.accountCustomer.companyName.equalsIgnoreCase("applies to")) {
              String description = core.getLiteral("applies to") + " " +
                  keyAccount.accountCustomer.code;
              accountString.append(String.format("%-30s", description));
            } else {
              accountString.append(String.format("%-30s", keyAccount.accountDescription));
            }
            if (keyAccount.accountCustomer != null) {
              accountString.append(String.format("%-50s", keyAccount.accountCustomer.address1));
            } else {
              accountString.append(String.format("%-50s", ""));
            }
            accountString.append(String.format("%-10s", ""));
            if (keyAccount.accountCustomer != null) {
              accountString.append(String.format("%-30s", keyAccount.accountCustomer.city));
            } else {
              accountString.append(String.format("%-30s", ""));
            }

            if (keyAccount.accountCustomer != null) {
              accountString.append(String.format("%-8s", keyAccount.accountCustomer.zip));
            } else {
              accountString.append(String.format("%-8s", ""));
            }
            if (keyAccount.accountCustomer != null) {
              accountString.append(String.format("%-30s", keyAccount.accountCustomer.country));
            } else {
              accountString.append(String.format("%-30s", ""));
            }
            if (keyAccount.accountCustomer != null) {
              accountString.append(String.format("%-2s", "IL"));
            } else {
              accountString.append(String.format("%-2s", ""));
            }
            accountString.append(String.format("%-15s", ""));

            // The balance in cents with its own sign; -12.34 is written as -00000000001234.
            number = (int)Math.round(keyAccount.accountBalance * 100);
            if (number < 0) {
              number = number * -1;
              accountString.append(String.format("-%014d", number));

            } else {
              accountString.append(String.format("+%014d", number));

            }

            // Increase is written with "+" and decrease with "-", both from totals kept as
            // absolute values in updateKeyAccounts.
            number = (int)Math.round(keyAccount.accountIncrease * 100);
            accountString.append(String.format("+%014d",number));

            number = (int)Math.round(keyAccount.accountDecrease * 100);
            accountString.append(String.format("-%014d",number));

            // The classification code from the account table, in four digits, then fixed constant
            // fields.
            accountString.append(String.format("%04d",keyAccount.accountClassificationCode));

            accountString.append(String.format("%09d",999999998));
            accountString.append(String.format("%-7s", ""));

            accountString.append(String.format("+%014d", 0));
            accountString.append(String.format("%-3s", ""));
            accountString.append(String.format("%-16s", ""));
            accountString.append("\r\n");

            b110List.add(accountString.toString());
          }
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
      return e.getMessage();
    }

    return "";
  }

  /**
   * Turns every inventory entry into one M100 line and stores it in m100List for later writing.
   * Returns "" on success or the exception message.
   */
  private String createM100Records() {
    try {
      //Make sure the inventory items list contains entries

      if (inventoryItemList.isEmpty() == false) {
        int numberOfInventoryItems = inventoryItemList.size();
        for (int i = 0; i < numberOfInventoryItems; i++) {
          StringBuilder inventoryItemString = new StringBuilder();
          InventoryItem inventoryItem = (InventoryItem)inventoryItemList.get(i);
          inventoryItemString.append("M100");
          inventoryItemString.append(String.format("%09d", (recordNumber++)));
          inventoryItemString.append(String.format("%09d", vatNumber));
          // Two blank 20-character fields come before the item code, which is cut to 20; the
          // description is cut to 50, with a blank one replaced by "_".
          inventoryItemString.append(String.format("%-20s", ""));
          inventoryItemString.append(String.format("%-20s", ""));

          if (inventoryItem.itemCode.length() > 20) {
            inventoryItemString.append(String.format("%-20s", inventoryItem.itemCode.substring(0, 20)));
          } else {
            inventoryItemString.append(String.format("%-20s", inventoryItem.itemCode));
          }
          if (inventoryItem.itemDescription.trim().isEmpty()) {
            inventoryItem.itemDescription = "_";
          }
          if (inventoryItem.itemDescription.length() > 50) {
            inventoryItemString.append(String.format("%-50s", inventoryItem.itemDescription.substring(0, 50)));
          } else {
            inventoryItemString.append(String.format("%-50s", inventoryItem.itemDescription));
          }

          inventoryItemString.append(String.format("%-10s", ""));
          inventoryItemString.append(String.format("%-30s", ""));

          inventoryItemString.append(String.format("%-20s", "unit"));
          // Quantities in hundredths, truncated: a balance of 12.345 is written as +00000001234,
          // and -3.5 as -00000000350.
          int inventoryitemNumber = (int)(inventoryItem.itemBalance * 100);

          if (inventoryitemNumber > -.0001) {
            inventoryItemString.append(String.format("+%011d", inventoryitemNumber));
          } else {
            inventoryItemString.append(String.format("-%011d", Math.abs(inventoryitemNumber)));
          }

          // Increase and decrease are written as 11-digit hundredths with "+" and "-"
          // respectively.
          inventoryitemNumber = (int)(inventoryItem.itemIncrease * 100);
          inventoryItemString.append(String.format("+%011d", inventoryitemNumber));

          inventoryitemNumber = (int)(inventoryItem.itemDecrease * 100);
          inventoryItemString.append(String.format("-%011d", inventoryitemNumber));

          inventoryItemString.append(String.format("%010d", 0));
          inventoryItemString.append(String.format("%010d", 0));
          inventoryItemString.append(String.format("%-50s", ""));

          inventoryItemString.append("\r\n");

          m100List.add(inventoryItemString.toString());
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
      return e.getMessage();
    }

    return "";
  }

  /**
   * Maps the order type to a document code. Any other order type, such as an ordinary sale's, is
   * classified by its tenders and lines (getDocumentType0).
   */
  private String getDocumentType(Transaction transaction) {
    String orderType = transaction.orderType;
    String documentType = null;
    // The order type is matched case-sensitively, so any other spelling falls through to
    // getDocumentType0; a null orderType throws NullPointerException.
    if (orderType.equals("Invoice")) {
      documentType = "320";
    } else if (orderType.equals("InvoiceOrder")) {
      documentType = "200";
    } else if (orderType.equals("InvoiceAccount")) {
      documentType = "305";
    } else if (orderType.equals("InvoicePayment")) {
      documentType = "400";
    } else if (orderType.equals("Return")) {
      documentType = "330";
    } else {
      documentType = getDocumentType0(transaction);
    }

    return documentType;
  }

  /**
   * Classifies a transaction that has no mapped order type from its tenders and line totals,
   * returning the first rule that matches. Returns "" when none does.
   */
  private String getDocumentType0(Transaction transaction) {
    double tenderTotal = 0;
    boolean hasExcludedTenders = false;
    double invoiceAmount = 0;
    boolean isAdvancePay = false;

    int tenderCount = transaction.tendering.size();
    int lineCount = transaction.lineItems.size();

    //Check if a payout
    if (lineCount == 1) {
      // A transaction whose only line is of type PAYOUT is 410, whatever its tenders.
      LineItem li = (LineItem)transaction.lineItems.get(0);
      if (li.itemType.equalsIgnoreCase("PAYOUT")) {
        return "410";
      }
    }

    // Tenders of type H, U, T or W only mark the transaction as excluded. Tender type A marks an
    // advance payment. The rest count toward tenderTotal unless their status is V, X or T, or
    // their type is X, Y or A.
    for (int i = 0; i < tenderCount; i++) {
      Tender tender = (Tender)transaction.tendering.get(i);
      if (tender.type.equalsIgnoreCase("H") || tender.type.equalsIgnoreCase("U") ||
          tender.type.equalsIgnoreCase("T") || tender.type.equalsIgnoreCase("W")) {
        hasExcludedTenders = true;
      } else {
        if (tender.type.equalsIgnoreCase("A")) {
          isAdvancePay = true;
        }
        if (tender.status.equalsIgnoreCase("V") == false &&
            tender.status.equalsIgnoreCase("X") == false &&
            tender.status.equalsIgnoreCase("T") == false &&
            tender.type.equalsIgnoreCase("X") == false &&
            tender.type.equalsIgnoreCase("Y") == false &&
            tender.type.equalsIgnoreCase("A") == false) {
          tenderTotal += tender.amount;
        }
      }
    }

    for (int i = 0; i < lineCount; i++) {
      LineItem lineItem = (LineItem)transaction.lineItems.get(i);
      // Line totals are summed, skipping lines with status exactly "V".
      if (lineItem.status.equals("V")) {
        continue;
      }
      invoiceAmount += lineItem.total;
    }

    //If the transaction has no tenders, then this is an order
    if (tenderCount == 0) {
      return "100";
    }

    //Excluded tender types, or a zero tender total without an advance payment,
    //give document type 200

    else if (hasExcludedTenders ||
            (tenderTotal <= .001 && tenderTotal >= -.001 && isAdvancePay == false)) {
      // A transaction with tenders becomes 200 if any tender is excluded, or if its tenders net to
      // within 0.001 of zero with no advance payment.
      return "200";
    } else if (tenderTotal > .001 && invoiceAmount <= .001 && invoiceAmount >= -.001) {
      // Positive tenders with lines netting to zero make a 400.
      return "400";
    } else if (tenderTotal <= .001 && tenderTotal >= -.001 && invoiceAmount > .001) {
      // Reached only with an advance payment, since a zero tender total without one returned 200
      // above: such a transaction with positive lines is a 305.
      return "305";
    } else //If the transaction total is negative, then this is a return
      if (tenderTotal < -.001 && invoiceAmount < -.001) {
        return "330";
      } else //Invoiced with line items
        if (tenderTotal > .001 && invoiceAmount > .001) {
          // Tenders of 117.00 against lines of 100.00 give 320.
          return "320";
        }


    // Mixed signs, such as positive tenders with negative lines, fall through to an empty type.
    return "";
  }

  /**
   * Adds one document and an amount to the slot for a document type, seeding all seven slots on
   * the first call so the indexes read in createDataFiles exist.
   */
  private void updateDocumentTypeTotals(String documentType, double amount) {
    if (documentTypeList.isEmpty()) {
      documentTypeList.add(new DocumentType("305", 0, 0));
      documentTypeList.add(new DocumentType("320", 0, 0));
      documentTypeList.add(new DocumentType("330", 0, 0));
      documentTypeList.add(new DocumentType("400", 0, 0));
      documentTypeList.add(new DocumentType("410", 0, 0));
      documentTypeList.add(new DocumentType("200", 0, 0));
      documentTypeList.add(new DocumentType("100", 0, 0));
    }

    // A type not listed here, such as the empty type from getDocumentType0, keeps index 0 and is
    // added to the 305 slot.
    int index = 0;
    if (documentType.equalsIgnoreCase("305")) {
      index = 0;
    } else if (documentType.equalsIgnoreCase("320")) {
      index = 1;
    } else if (documentType.equalsIgnoreCase("330")) {
      index = 2;
    } else if (documentType.equalsIgnoreCase("400")) {
      index = 3;
    } else if (documentType.equalsIgnoreCase("410")) {
      index = 4;
    } else if (documentType.equalsIgnoreCase("200")) {
      index = 5;
    } else if (documentType.equalsIgnoreCase("100")) {
      index = 6;
    }

    // DocumentType is mutable, so the increment already changes the entry in the list; the set
    // call stores the same object again.
    DocumentType docType = (DocumentType) documentTypeList.get(index);
    docType.amount++;
    docType.fundTotal += amount;
    documentTypeList.set(index, docType);
  }

  /**
   * Reads up to five TenderField elements from a tender's response data. Each holds a FieldName
   * and a FieldData, and the name selects one of five check keys.
   */
  private Hashtable getCheckDetails(String tenderResponse) {

    String[] tenderElement = new String[5];
    tenderElement[0] = Utility.getElement("TenderField1", tenderResponse);
    tenderElement[1] = Utility.getElement("TenderField2", tenderResponse);
    tenderElement[2] = Utility.getElement("TenderField3", tenderResponse);
    tenderElement[3] = Utility.getElement("TenderField4", tenderResponse);
    tenderElement[4] = Utility.getElement("TenderField5", tenderResponse);

    Hashtable checkInfo = new Hashtable();
    // Keys default to empty strings, so a missing field leaves "" for the parse calls in
    // createD120Records.
    checkInfo.put("BankNumber", "");
    checkInfo.put("BranchNumber", "");
    checkInfo.put("AccountNumber", "");
    checkInfo.put("CheckNumber", "");
    checkInfo.put("CheckDate", "");

    for (int i = 0; i < 5; i++) {
      String tag = Utility.getElement("FieldName", tenderElement[i]);

      // A field name matches either the localized label, ignoring case, or the exact English key,
      // so both labels work.
      if (tag.equalsIgnoreCase(core.getLiteral("BankNumber")) || tag.contentEquals("BankNumber")) {
        checkInfo.put("BankNumber", Utility.getElement("FieldData", tenderElement[i]));
      } else if (tag.equalsIgnoreCase(core.getLiteral("BranchNumber")) || tag.contentEquals("BranchNumber")) {
        checkInfo.put("BranchNumber", Utility.getElement("FieldData", tenderElement[i]));
      } else if (tag.equalsIgnoreCase(core.getLiteral("AccountNumber")) || tag.contentEquals("AccountNumber")) {
        checkInfo.put("AccountNumber", Utility.getElement("FieldData", tenderElement[i]));
      } else if (tag.equalsIgnoreCase(core.getLiteral("CheckNumber")) || tag.contentEquals("CheckNumber")) {
        checkInfo.put("CheckNumber", Utility.getElement("FieldData", tenderElement[i]));
      } else if (tag.equalsIgnoreCase(core.getLiteral("CheckDate")) || tag.contentEquals("CheckDate")) {
        checkInfo.put("CheckDate", Utility.getElement("FieldData", tenderElement[i]));
      }
    }

    return checkInfo;
  }
  
  /////////////////////////////////////////////////////////////////////////////////

  private class KeyAccount {
    /**
     * The account code from the fixed table in updateKeyAccounts: 100 for customers, 500 for
     * sales, 310 for cash-drawer tenders, and 600 for VAT.
     */
    int accountCode = 0;
    /**
     * Written left-justified in 15 characters into the C100, B100 and B110 lines.
     */
    int accountNumber = 0;
    /**
     * Empty for customer accounts; SALE, P, D, $ or VAT for the others. updateKeyAccounts compares
     * it ignoring case.
     */
    String accountType = "";
    String accountName = "";
    String accountDescription = "";
    /**
     * Set only for customer accounts; non-null here decides whether B110 writes customer name and
     * address fields.
     */
    Customer accountCustomer = null;
    double accountBalance = 0;
    /**
     * Running totals of absolute amounts, written as separate "+" and "-" fields in B110.
     */
    double accountIncrease = 0;
    double accountDecrease = 0;
    int accountClassificationCode = 0;
  }

  /**
   * Stock movement per item code, collected from D110 lines and written out as M100 lines.
   */
  private class InventoryItem {
    String itemCode = "";
    String itemDescription = "";
    /**
     * Stock on hand from core when the entry was created, left at 0 when core has no item for the
     * code.
     */
    double itemBalance = 0;
    double itemIncrease = 0;
    double itemDecrease = 0;
  }
  //This Compare class is used to sort the list of transactions by
  //date entered, latest first

  public class TransactionDateInvoicedCompare implements Comparator {
    /**
     * Orders transactions by dateEntered, latest first. Non-Transaction objects and transactions
     * with a null dateEntered compare as equal.
     */
    public int compare(Object o1,Object o2) {
      if (o1.getClass() != Transaction.class) {
        return 0;
      } else if (o2.getClass() != Transaction.class) {
        return 0;
      } else {
        Transaction transaction1 = (Transaction)o1;
        Transaction transaction2 = (Transaction)o2;
        if (transaction1.dateEntered != null && transaction2.dateEntered != null) {
          if (transaction1.dateEntered.getTime() == transaction2.dateEntered.getTime()) {
            return 0;
          } else if (transaction1.dateEntered.getTime() > transaction2.dateEntered.getTime()) {
            return -1;
          } else if (transaction1.dateEntered.getTime() < transaction2.dateEntered.getTime()) {
            return 1;
          }
        }
      }

      return 0;
    }
  }

  public class TransactionKeyCompare implements Comparator {
    /**
     * Orders transactions by transaction number, highest first; equal numbers compare as 0.
     */
    public int compare(Object o1,Object o2) {
      Transaction transaction1 = (Transaction)o1;
      Transaction transaction2 = (Transaction)o2;

      if (transaction1.transaction == transaction2.transaction) {
        return 0;
      } else if (transaction1.transaction > transaction2.transaction) {
        return -1;
      } else if (transaction1.transaction < transaction2.transaction) {
        return  1;
      }

      return 0;
    }
  }

  /**
   * One document-type slot: amount counts documents and fundTotal sums the amounts passed to
   * updateDocumentTypeTotals.
   */
  private class DocumentType {
    String type;
    int amount;
    double fundTotal;

    public DocumentType(String docType, int docAmount, double fundAmount) {
      type = docType;
      amount = docAmount;
      fundTotal = fundAmount;
    }
  }
}
