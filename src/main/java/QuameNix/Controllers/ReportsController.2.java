package QuameNix.Controllers;
import MilaRa.ItemTypeReportObject;
import MilaRa.SalesByHourReportObject;
import QuameNix.GrossMargin;
import QuameNix.ItemTypes;
import QuameNix.ItemsSold;
import QuameNix.SalesByHour;
import QuameNix.SalesByHourPerDay;
import QuameNix.TimeSheetReport;
import QuameNix.TransactionsCancelled;
import QuameNix.TransactionsWithVoids;
import QuasaLix.Reset;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Controller for report generation.
 */
public class ReportsController extends AbstractController {

   /**
    * Runs the cancelled-transactions report for either a "yyyy-MM-dd HH:mm" date range or a reset
    * sequence on a named till, answering on the request socket. It stops before reading any
    * parameter when the session token check fails.
    */
   public void generateCancelledTransactionsReport() {
      if (!sessionTokenValid()) return;

      String fromDate = decodeJsonString((String) parameters.get("fromDate"));
      String toDate = decodeJsonString((String) parameters.get("toDate"));
      String sporadicReportNumber = (String) parameters.get("sequence");
      String reportTillName = decodeJsonString((String) parameters.get("till"));
      Boolean haveDate = true;
      Boolean haveReportNumber = true;

      // SimpleDateFormat is lenient by default, so out-of-range fields roll over. Month 13 parses
      // as month 1 of the following year, and minute 75 as 15 minutes into the next hour.
      // parse(String) also stops once the pattern is satisfied, so a trailing ":30" seconds field
      // is ignored.
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

      // Both ends of the range must be present. A single date counts as no date at all, and
      // whitespace-only values count as empty.
      if ((fromDate == null) || (fromDate.trim().isEmpty()) || (toDate == null) || (toDate.trim().isEmpty())) {
         haveDate = false;
      }

      // A sequence lookup needs both a sequence and a till name. Either one alone counts as
      // absent.
      if ((sporadicReportNumber == null) || (sporadicReportNumber.trim().isEmpty()) ||
          (reportTillName == null) || (reportTillName.trim().isEmpty())) {
         haveReportNumber = false;
      }

      TransactionsCancelled transactionsCancelled = new TransactionsCancelled();
      transactionsCancelled.initialize(core, socket, false);

      // A date range takes precedence. When both dates are present, the sequence and till are
      // ignored even if they were supplied.
      if (haveDate) {
         try {
            // Both strings are URL-decoded again after decodeJsonString. A "%20" between the date
            // and the "HH:mm" time becomes the space the pattern expects, and a "+" also becomes a
            // space. If either side fails to decode or parse, the exception is dropped and
            // setByDates is never called, so no range is applied here.
            transactionsCancelled.setByDates(new Timestamp((formatter.parse(URLDecoder.decode(fromDate, "UTF-8"))).getTime()),
                                             new Timestamp((formatter.parse(URLDecoder.decode(toDate, "UTF-8"))).getTime()));
         } catch (Exception ee) {
         }}
      else if (haveReportNumber) {
         // The sequence is neither trimmed nor JSON-decoded. A value like " 12" passes the
         // emptiness check above, but parseInt throws NumberFormatException on it. The same
         // happens for non-digits and for values past 2147483647. Nothing in this method catches
         // it.
         int reportNumber = Integer.parseInt(sporadicReportNumber);

         // The loop walks a copy of the reset list taken at this point.
         ArrayList<Reset> resets = new ArrayList<>(core.getResets());
         if (!resets.isEmpty()) {
            for (Reset tempReset: resets) {
               // Till names match ignoring case, and only the first reset with this sequence on
               // that till is used. When none matches, setByReset is not called and no reset
               // filter is set here before loadData.
               if ((tempReset.sequence == reportNumber) && (tempReset.till.equalsIgnoreCase(reportTillName))) {
                  transactionsCancelled.setByReset(tempReset);
                  break;
               }
            }
         }
      } else {
         // Reached only when the request has neither both dates nor both a sequence and a till.
         sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
      }

      transactionsCancelled.loadData();

      String htmlResponse;
      // A false result means no report page was produced. The no-data page is then read from
      // ZenveRelHtmlNew under the user directory and sent on the same socket.
      if (!transactionsCancelled.getReportHtml()) {
         htmlResponse = this.webServer.getUserDir() + this.webServer.getPathSeparator() + "ZenveRelHtmlNew" + this.webServer.getPathSeparator() + "report_no_data.html";
         htmlResponse = this.webServer.getHtml(htmlResponse);
         this.webServer.sendResponse(socket, htmlResponse);
      }

   }


   /**
    * Runs the transactions-with-voids report for either a date range or a reset sequence on a
    * named till. The parameters and their precedence are the same as for the
    * cancelled-transactions report.
    */
   public void generateTransactionsWithVoidsReport() {
      if (!sessionTokenValid()) return;

      String fromDate = decodeJsonString((String) parameters.get("fromDate"));
      String toDate = decodeJsonString((String) parameters.get("toDate"));
      String sporadicReportNumber = (String) parameters.get("sequence");
      String reportTillName = decodeJsonString((String) parameters.get("till"));
      Boolean haveDate = true;
      Boolean haveReportNumber = true;

      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

      if ((fromDate == null) || (fromDate.trim().isEmpty()) || (toDate == null) || (toDate.trim().isEmpty())) {
         haveDate = false;
      }

      if ((sporadicReportNumber == null) || (sporadicReportNumber.trim().isEmpty()) ||
              (reportTillName == null) || (reportTillName.trim().isEmpty())) {
         haveReportNumber = false;
      }

      TransactionsWithVoids transactionsWithVoids = new TransactionsWithVoids();
      transactionsWithVoids.initialize(core, socket, false);

      if (haveDate) {
         try {
            transactionsWithVoids.setByDates(new Timestamp((formatter.parse(URLDecoder.decode(fromDate, "UTF-8"))).getTime()),
                                             new Timestamp((formatter.parse(URLDecoder.decode(toDate, "UTF-8"))).getTime()));
         } catch (Exception ee) {
         }}
      else if (haveReportNumber) {
         int reportNumber = Integer.parseInt(sporadicReportNumber);

         ArrayList<Reset> resets = new ArrayList<>(core.getResets());
         if (!resets.isEmpty()) {
            for (Reset tempReset: resets) {
               if ((tempReset.sequence == reportNumber) && (tempReset.till.equalsIgnoreCase(reportTillName))) {
                  transactionsWithVoids.setByReset(tempReset);
                  break;
               }
            }
         }
      } else {
         sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
      }

      transactionsWithVoids.loadData();

      String htmlResponse;
      if (!transactionsWithVoids.getReportHtml()) {
         htmlResponse = this.webServer.getUserDir() + this.webServer.getPathSeparator() + "ZenveRelHtmlNew" + this.webServer.getPathSeparator() + "report_no_data.html";
         htmlResponse = this.webServer.getHtml(htmlResponse);
         this.webServer.sendResponse(socket, htmlResponse);
      }

   }

   /**
    * Runs the sales-by-item summary for a date range or a till's reset sequence. It can be
    * narrowed by user name, till and a URL-encoded list of item codes, and can optionally be
    * exported to Excel after the HTML step.
    */
   public void generateSalesByItemSummaryReport() {
      if (!sessionTokenValid()) return;

      String fromDate = decodeJsonString((String) parameters.get("fromDate"));
      String toDate = decodeJsonString((String) parameters.get("toDate"));
      String sporadicReportNumber = (String) parameters.get("sequence");
      String selectedUserName = (String) decodeJsonString((String) parameters.get("selectedUserName"));
      String reportTillName = (String) decodeJsonString((String) parameters.get("till"));
      String selectedItems = (String) parameters.get("itemCodes");
      String exportMode = (String) parameters.get("exportToExcel");
      boolean exportToExcel = false;
      Boolean haveDate = true;
      Boolean haveReportNumber = true;

      // Only a case-insensitive "true" turns export on. A missing value or any other value leaves
      // it off.
      if ((exportMode != null) && (exportMode.equalsIgnoreCase("true"))) {
         exportToExcel = true;
      }

      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
      ItemsSold itemsSold;

      if ((fromDate == null) || (fromDate.trim().isEmpty()) || (toDate == null) || (toDate.trim().isEmpty())) {
         haveDate = false;
      }

      if ((sporadicReportNumber == null) || (sporadicReportNumber.trim().isEmpty()) ||
              (reportTillName == null) || (reportTillName.trim().isEmpty())) {
         haveReportNumber = false;
      }

      itemsSold = new ItemsSold();
      // The item list starts empty and is replaced only when itemCodes is present and URL-decodes
      // without error.
      itemsSold.setItemList("");
      itemsSold.setUserName(selectedUserName);
      itemsSold.setTill(reportTillName);

      // The user name, till and empty item list are set before initialize, and the decoded item
      // list after it.
      itemsSold.initialize(core, socket, exportToExcel);

      if (selectedItems != null) {
         try {
            selectedItems = URLDecoder.decode(selectedItems, "UTF-8");
            itemsSold.setItemList(selectedItems);
         } catch (Exception ee) {
         }}

      if (haveDate) {
         try {
            itemsSold.setByDates(new Timestamp((formatter.parse(URLDecoder.decode(fromDate, "UTF-8"))).getTime()),
                                 new Timestamp((formatter.parse(URLDecoder.decode(toDate, "UTF-8"))).getTime()));
         } catch (Exception ee) {
         }}
      else if (haveReportNumber) {
         int reportNumber = Integer.parseInt(sporadicReportNumber);

         ArrayList<Reset> resets = new ArrayList<>(core.getResets());
         if (!resets.isEmpty()) {
            for (Reset tempReset: resets) {
               if ((tempReset.sequence == reportNumber) && (tempReset.till.equalsIgnoreCase(reportTillName))) {
                  itemsSold.setByReset(tempReset);
                  break;
               }
            }
         }
      } else {
         sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
      }

      itemsSold.loadData();

      String htmlResponse;
      if (!itemsSold.getReportHtml()) {
         htmlResponse = this.webServer.getUserDir() + this.webServer.getPathSeparator() + "ZenveRelHtmlNew" + this.webServer.getPathSeparator() + "report_no_data.html";
         htmlResponse = this.webServer.getHtml(htmlResponse);
         this.webServer.sendResponse(socket, htmlResponse);
      }

      // The export file is sent after the HTML step, including when the no-data page went out.
      // Backslashes in the file name are turned into forward slashes first.
      if (exportToExcel) {
         String exportFile = itemsSold.getReportFileName();
         exportFile = exportFile.replace("\\", "/");
         this.webServer.sendHtmlExportFile(socket, exportFile, "IE");
      }

   }

   /**
    * Runs the gross-margin report for a date range or a till's reset sequence. It can be narrowed
    * by user name and a URL-encoded list of item codes, and is always initialized with export off.
    */
   public void generateGrossMarginReport() {
      if (!sessionTokenValid()) return;

      String fromDate = decodeJsonString((String) parameters.get("fromDate"));
      String toDate = decodeJsonString((String) parameters.get("toDate"));
      String sporadicReportNumber = (String) parameters.get("sequence");
      String selectedUserName = (String) decodeJsonString((String) parameters.get("selectedUserName"));
      String reportTillName = (String) decodeJsonString((String) parameters.get("till"));
      String selectedItems = (String) parameters.get("itemCodes");
      String exportMode = (String) parameters.get("exportToExcel");
      Boolean haveDate = true;
      Boolean haveReportNumber = true;

      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
      GrossMargin grossMargin;

      if ((fromDate == null) || (fromDate.trim().isEmpty()) || (toDate == null) || (toDate.trim().isEmpty())) {
         haveDate = false;
      }

      if ((sporadicReportNumber == null) || (sporadicReportNumber.trim().isEmpty()) ||
              (reportTillName == null) || (reportTillName.trim().isEmpty())) {
         haveReportNumber = false;
      }

      grossMargin = new GrossMargin();
      // The item list starts empty and is replaced only when itemCodes is present and URL-decodes
      // without error.
      grossMargin.setItemList("");
      grossMargin.setUserName(selectedUserName);

      grossMargin.initialize(core, socket, false);

      if (selectedItems != null) {
         try {
            selectedItems = URLDecoder.decode(selectedItems, "UTF-8");
            grossMargin.setItemList(selectedItems);
         } catch (Exception ee) {
         }}

      if (haveDate) {
         try {
            grossMargin.setByDates(new Timestamp((formatter.parse(URLDecoder.decode(fromDate, "UTF-8"))).getTime()),
                                 new Timestamp((formatter.parse(URLDecoder.decode(toDate, "UTF-8"))).getTime()));
         } catch (Exception ee) {
         }}
      else if (haveReportNumber) {
         int reportNumber = Integer.parseInt(sporadicReportNumber);

         ArrayList<Reset> resets = new ArrayList<>(core.getResets());
         if (!resets.isEmpty()) {
            for (Reset tempReset: resets) {
               if ((tempReset.sequence == reportNumber) && (tempReset.till.equalsIgnoreCase(reportTillName))) {
                  grossMargin.setByReset(tempReset);
                  break;
               }
            }
         }
      } else {
         sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
      }

      grossMargin.loadData();

      String htmlResponse;
      if (!grossMargin.getReportHtml()) {
         htmlResponse = this.webServer.getUserDir() + this.webServer.getPathSeparator() + "ZenveRelHtmlNew" + this.webServer.getPathSeparator() + "report_no_data.html";
         htmlResponse = this.webServer.getHtml(htmlResponse);
         this.webServer.sendResponse(socket, htmlResponse);
      }

   }

   /**
    * Runs the sales-by-type summary for a date range or a till's reset sequence. It can be
    * narrowed by a URL-encoded list of item types, with optional graphs and Excel export.
    */
   public void generateSalesByTypeSummaryReport() {
      if (!sessionTokenValid()) return;

      String fromDate = decodeJsonString((String) parameters.get("fromDate"));
      String toDate = decodeJsonString((String) parameters.get("toDate"));
      String sporadicReportNumber = (String) parameters.get("sequence");
      String reportTillName = (String) decodeJsonString((String) parameters.get("till"));
      String selectedItemTypes = (String) parameters.get("selectedItemTypes");
      String showGraphs = (String) parameters.get("showGraphs");
      String exportMode = (String) parameters.get("exportToExcel");
      boolean graphsMode = false;
      boolean exportToExcel = false;
      Boolean haveDate = true;
      Boolean haveReportNumber = true;

      // Only a case-insensitive "true" turns graphs on. A missing value or any other value leaves
      // them off.
      if ((showGraphs != null) && (showGraphs.equalsIgnoreCase("true"))) {
         graphsMode = true;
      }

      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

      if ((fromDate == null) || (fromDate.trim().isEmpty()) || (toDate == null) || (toDate.trim().isEmpty())) {
         haveDate = false;
      }

      if ((sporadicReportNumber == null) || (sporadicReportNumber.trim().isEmpty()) ||
              (reportTillName == null) || (reportTillName.trim().isEmpty())) {
         haveReportNumber = false;
      }

      if ((exportMode != null) && (exportMode.equalsIgnoreCase("true"))) {
         exportToExcel = true;
      }

      ItemTypeReportObject itemTypes = new ItemTypes();
      // The item-type list starts empty and is replaced only when selectedItemTypes is present and
      // URL-decodes without error.
      itemTypes.setItemTypes("");
      itemTypes.setShowGraphs(graphsMode);

      itemTypes.initialize(core, socket, exportToExcel);

      if (selectedItemTypes != null) {
         try {
            selectedItemTypes = URLDecoder.decode(selectedItemTypes, "UTF-8");
            itemTypes.setItemTypes(selectedItemTypes);
         } catch (Exception ee) {
         }}

      if (haveDate) {
         try {
            itemTypes.setByDates(new Timestamp((formatter.parse(URLDecoder.decode(fromDate, "UTF-8"))).getTime()),
                                 new Timestamp((formatter.parse(URLDecoder.decode(toDate, "UTF-8"))).getTime()));
         } catch (Exception ee) {
         }}
      else if (haveReportNumber) {
         int reportNumber = Integer.parseInt(sporadicReportNumber);

         ArrayList<Reset> resets = new ArrayList<>(core.getResets());
         if (!resets.isEmpty()) {
            for (Reset tempReset: resets) {
               if ((tempReset.sequence == reportNumber) && (tempReset.till.equalsIgnoreCase(reportTillName))) {
                  itemTypes.setByReset(tempReset);
                  break;
               }
            }
         }
      } else {
         sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
      }

      itemTypes.loadData();

      String htmlResponse;
      if (!itemTypes.getReportHtml()) {
         htmlResponse = this.webServer.getUserDir() + this.webServer.getPathSeparator() + "ZenveRelHtmlNew" + this.webServer.getPathSeparator() + "report_no_data.html";
         htmlResponse = this.webServer.getHtml(htmlResponse);
         this.webServer.sendResponse(socket, htmlResponse);
      }

      if (exportToExcel) {
         String exportFile = itemTypes.getReportFileName();
         exportFile = exportFile.replace("\\", "/");
         this.webServer.sendHtmlExportFile(socket, exportFile, "IE");
      }

   }

   /**
    * Runs the sales-by-hour report for a date range or a till's reset sequence, with optional
    * graphs and Excel export.
    */
   public void generateSalesByHourReport() {
      if (!sessionTokenValid()) return;

      String fromDate = decodeJsonString((String) parameters.get("fromDate"));
      String toDate = decodeJsonString((String) parameters.get("toDate"));
      String sporadicReportNumber = (String) parameters.get("sequence");
      String reportTillName = (String) decodeJsonString((String) parameters.get("till"));
      String showGraphs = (String) parameters.get("showGraphs");
      Boolean haveDate = true;
      Boolean haveReportNumber = true;
      Boolean graphsMode = false;
      boolean exportToExcel = false;
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

      if ((showGraphs != null) && (showGraphs.equalsIgnoreCase("true"))) {
         graphsMode = true;
      }

      String exportMode = (String) parameters.get("exportToExcel");
      if ((exportMode != null) && (exportMode.equalsIgnoreCase("true"))) {
         exportToExcel = true;
      }

      if ((fromDate == null) || (fromDate.trim().isEmpty()) || (toDate == null) || (toDate.trim().isEmpty())) {
         haveDate = false;
      }

      if ((sporadicReportNumber == null) || (sporadicReportNumber.trim().isEmpty()) ||
              (reportTillName == null) || (reportTillName.trim().isEmpty())) {
         haveReportNumber = false;
      }


      SalesByHourReportObject salesByHour = new SalesByHour();
      // Graph mode is set after initialize in this report, whereas ItemTypes receives it before
      // initialize.
      salesByHour.initialize(core, socket, exportToExcel);
      salesByHour.setShowGraphs(graphsMode);

      if (haveDate) {
         try {
            salesByHour.setByDates(new Timestamp((formatter.parse(URLDecoder.decode(fromDate, "UTF-8"))).getTime()),
                                   new Timestamp((formatter.parse(URLDecoder.decode(toDate, "UTF-8"))).getTime()));
         } catch (Exception ee) {
         }}
      else if (haveReportNumber) {
         int reportNumber = Integer.parseInt(sporadicReportNumber);

         ArrayList<Reset> resets = new ArrayList<>(core.getResets());
         if (!resets.isEmpty()) {
            for (Reset tempReset: resets) {
               if ((tempReset.sequence == reportNumber) && (tempReset.till.equalsIgnoreCase(reportTillName))) {
                  salesByHour.setByReset(tempReset);
                  break;
               }
            }
         }
      } else {
         sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
      }

      salesByHour.loadData();

      String htmlResponse;
      if (!salesByHour.getReportHtml()) {
         htmlResponse = this.webServer.getUserDir() + this.webServer.getPathSeparator() + "ZenveRelHtmlNew" + this.webServer.getPathSeparator() + "report_no_data.html";
         htmlResponse = this.webServer.getHtml(htmlResponse);
         this.webServer.sendResponse(socket, htmlResponse);
      }

      if (exportToExcel) {
         String exportFile = salesByHour.getReportFileName();
         exportFile = exportFile.replace("\\", "/");
         this.webServer.sendHtmlExportFile(socket, exportFile, "IE");
      }

   }

   /**
    * Runs the employee time-sheet report for a date range and an optional employee name, producing
    * HTML and then PDF. It stops when the session token check fails.
    */
   public void generateEmployeeHourReport() {
      if (!sessionTokenValid()) return;

      String fromDate = (String) decodeJsonString((String) parameters.get("fromDate"));
      String toDate = (String) decodeJsonString((String) parameters.get("toDate"));
      String exportToExcel = (String) parameters.get("exportToExcel");
      String showPayTypeTotals = (String) parameters.get("showPayTypeTotals");
      String selectedUserName = (String) decodeJsonString((String) parameters.get("selectedUserName"));
      boolean exportToExcelMode = false;
      boolean showPayTypeTotalsMode = false;

      if ((exportToExcel != null) && (exportToExcel.equalsIgnoreCase("true"))) {
         exportToExcelMode = true;
      }

      if ((showPayTypeTotals != null) && (showPayTypeTotals.equalsIgnoreCase("true"))) {
         showPayTypeTotalsMode = true;
      }

      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
      TimeSheetReport timeSheetReport = null;

      Timestamp parsedFromDate = null;
      Timestamp parsedToDate = null;
      // Unlike the other reports, these dates are neither trimmed nor URL-decoded, and there is no
      // sequence option. A date that fails to parse becomes null, and the nulls are passed on to
      // setByDates as they are. A whitespace-only date is not empty, so it reaches parse and ends
      // up null.
      if (!fromDate.isEmpty() && !toDate.isEmpty()) {
         try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(fromDate);
            parsedFromDate = new Timestamp(date.getTime());
         } catch (Exception ee) {
            parsedFromDate = null;
         }
         try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(toDate);
            parsedToDate = new Timestamp(date.getTime());
         } catch (Exception ee) {
            parsedToDate = null;
         }
      }

      timeSheetReport = new TimeSheetReport();
      timeSheetReport.initialize(core, socket, exportToExcelMode);
      timeSheetReport.setByDates(parsedFromDate, parsedToDate);
      timeSheetReport.setEmployeeFilter(selectedUserName);
      timeSheetReport.loadData();

      // The boolean from getReportHtml is not used here, so no no-data page is sent. The PDF step
      // always follows the HTML step.
      timeSheetReport.getReportHtml();
      timeSheetReport.getReportPdf();

   }

   /**
    * Runs the sales-by-hour-per-day report. Its parameters, precedence and export handling are the
    * same as for the sales-by-hour report.
    */
   public void generateSalesByHourPerDayReport() {
      if (!sessionTokenValid()) return;

      String fromDate = decodeJsonString((String) parameters.get("fromDate"));
      String toDate = decodeJsonString((String) parameters.get("toDate"));
      String sporadicReportNumber = (String) parameters.get("sequence");
      String reportTillName = (String) decodeJsonString((String) parameters.get("till"));
      String showGraphs = (String) parameters.get("showGraphs");
      Boolean haveDate = true;
      Boolean haveReportNumber = true;
      Boolean graphsMode = false;
      boolean exportToExcel = false;
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

      if ((showGraphs != null) && (showGraphs.equalsIgnoreCase("true"))) {
         graphsMode = true;
      }

      String exportMode = (String) parameters.get("exportToExcel");
      if ((exportMode != null) && (exportMode.equalsIgnoreCase("true"))) {
         exportToExcel = true;
      }

      if ((fromDate == null) || (fromDate.trim().isEmpty()) || (toDate == null) || (toDate.trim().isEmpty())) {
         haveDate = false;
      }

      if ((sporadicReportNumber == null) || (sporadicReportNumber.trim().isEmpty()) ||
              (reportTillName == null) || (reportTillName.trim().isEmpty())) {
         haveReportNumber = false;
      }


      SalesByHourReportObject salesByHourPerDay = new SalesByHourPerDay();
      salesByHourPerDay.initialize(core, socket, exportToExcel);
      salesByHourPerDay.setShowGraphs(graphsMode);

      if (haveDate) {
         try {
            salesByHourPerDay.setByDates(new Timestamp((formatter.parse(URLDecoder.decode(fromDate, "UTF-8"))).getTime()),
                                   new Timestamp((formatter.parse(URLDecoder.decode(toDate, "UTF-8"))).getTime()));
         } catch (Exception ee) {
         }}
      else if (haveReportNumber) {
         int reportNumber = Integer.parseInt(sporadicReportNumber);

         ArrayList<Reset> resets = new ArrayList<>(core.getResets());
         if (!resets.isEmpty()) {
            for (Reset tempReset: resets) {
               if ((tempReset.sequence == reportNumber) && (tempReset.till.equalsIgnoreCase(reportTillName))) {
                  salesByHourPerDay.setByReset(tempReset);
                  break;
               }
            }
         }
      } else {
         sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
      }

      salesByHourPerDay.loadData();

      String htmlResponse;
      if (!salesByHourPerDay.getReportHtml()) {
         htmlResponse = this.webServer.getUserDir() + this.webServer.getPathSeparator() + "ZenveRelHtmlNew" + this.webServer.getPathSeparator() + "report_no_data.html";
         htmlResponse = this.webServer.getHtml(htmlResponse);
         this.webServer.sendResponse(socket, htmlResponse);
      }

      if (exportToExcel) {
         String exportFile = salesByHourPerDay.getReportFileName();
         exportFile = exportFile.replace("\\", "/");
         this.webServer.sendHtmlExportFile(socket, exportFile, "IE");
      }

   }


}
