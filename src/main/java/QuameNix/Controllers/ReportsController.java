/*
 * Serves the back-office report and lookup endpoints of the embedded web server, answering one
 * request per controller over the socket and parameter table handed to AbstractController. Most
 * report handlers check the session token, then set up a report object with initialize. They give
 * it either a yyyy-MM-dd HH:mm date range or a till reset found by its sequence number, and call
 * loadData. When getReportHtml returns false they send the shared no-data page, and when Excel
 * export was asked for they send the report file. The lookup handlers filter resets, users,
 * employees, customers, items, item types and categories, adjustment sessions and signed receipts,
 * and wrap the matches in a JSON results object. Template-driven inventory pages and the time
 * sheet builder fill tagged template blocks through Utility, send the page and also write it under
 * the report path. Signature images are drawn from a tender's stored signature data into a small
 * rotating set of PNG files in the img folder.
 */
package QuameNix.Controllers;

import MilaRa.CustomerReportObject;
import MilaRa.ReportObject;
import MilaRa.ServerCore;

import QuameNix.AccountReceivablesByDateRange;
import QuameNix.AccountsReceivable;
import QuameNix.ZenveRelWebServerNew;
import QuameNix.CustomerBalance;
import QuameNix.TransactionHistory;
import QuameNix.TransactionsByCustomer;
import QuameNix.TransactionsCreditCard;
import QuameNix.TransactionsLogReport;
import QuameNix.TransactionsWithDiscounts;
import QuasaLix.Reset;
import QuasaLix.TransactionReportOptions;
import java.net.Socket;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import MelneTro.BreakInfo;
import MelneTro.Employee;
import MelneTro.PayPeriodInfo;
import MelneTro.TimeDetail;
import MilaRa.CustomerTypeReportObject;
import MilaRa.ItemCategoryReportObject;
import MilaRa.ItemTypeReportObject;
import MilaRa.RegionalDecimalFormat;
import MilaRa.SalesByHourReportObject;
import MilaRa.SignatureReceiptBase;
import MilaRa.UserReportObject;
import MilaRa.Utility;
import QuameNix.ActiveSalePrices;
import QuameNix.ChecksReport;
import QuameNix.Comps;
import QuameNix.CompsByUser;
import QuameNix.CustomerSalesSummary;
import QuameNix.CustomerTypes;
import QuameNix.CustomersList;
import QuameNix.DiscountsSummaryReport;
import QuameNix.DriverSummary;
import QuameNix.EmployeeTimeCalculator;
import QuameNix.Gratuity;
import QuameNix.GrossMargin;
import QuameNix.InventoryTransactionDateCompare;
import QuameNix.ItemCategories;
import QuameNix.ItemTypes;
import QuameNix.ItemTypesByHour;
import QuameNix.ItemsList;
import QuameNix.ItemsSold;
import QuameNix.ItemsValue;
import QuameNix.Loyalty;
import QuameNix.MoveinReport;
import QuameNix.OutOfBalanceTransactions;
import QuameNix.ResetReport;
import QuameNix.SalesByCustomerDetailed;
import QuameNix.SalesByHour;
import QuameNix.SalesByHourPerDay;
import QuameNix.SalesByUser;
import QuameNix.SalesByUserByType;
import QuameNix.SalesRepSummary;
import QuameNix.SalesTax;
import QuameNix.ServerSummary;
import QuameNix.SignatureReceipt;
import QuameNix.StockItems;
import QuameNix.TimeSheetReport;
import QuameNix.Top10ByHour;
import QuameNix.TransactionsCancelled;
import QuameNix.TransactionsWithVoids;
import QuameNix.ZOutCloudSummary;
import QuameNix.ZOutPeriodic;
import QuameNix.ZOutSummary;
import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.SearchField;
import QuasaLix.SearchObject;
import QuasaLix.Tender;
import QuasaLix.Till;
import QuasaLix.User;
import QuasaRen.AdjustmentSession;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Vector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Report-generation handlers of the reports controller, which build, filter and send the
// various transaction and receivables reports.
public class ReportsController extends AbstractController {
    /**
     * File name of the page sent when a report produces no HTML. It is resolved under the user
     * directory's ZenveRelHtmlNew folder.
     */
    private static final String REPORT_NO_DATA_PAGE = "report_no_data.html";
    /**
     * Stateless comparator that only delegates to ItemSearchResults.compareTo.
     * getItemsBySearchTerm passes it to Arrays.sort, which puts lower rankings first and breaks
     * ties on description, code, type and category, ignoring case. Being static and holding no
     * state, one instance is shared by every request handled by this class.
     */
    private static Comparator<ItemSearchResults> ItemSearchResultsComparator = new Comparator<ItemSearchResults>() {
        @Override
        public int compare(ItemSearchResults results, ItemSearchResults otherResults) {
            return results.compareTo(otherResults);
        }
    };

    /**
     * Passes the web server, core, client socket, request URL and parsed parameter table straight
     * to AbstractController. The handlers below read the request through the inherited parameters,
     * socket, core and webServer members, so a controller answers only the request it was built
     * with.
     */
    public ReportsController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String url, Hashtable parameters) {
        super(webServer, core, socket, url, parameters);
    }

    /**
     * Builds the filtered transaction report. The exportToExcel and generateLogsReport flags
     * choose the report class and template. The range comes from a till reset when sequence is
     * given, otherwise from the date pair. The filter parameters are copied into a
     * TransactionReportOptions, and loadDataWithFilters runs the query on the chosen class. Unlike
     * the handlers below, this one never answers with a missing-filter error: without a sequence
     * it always takes the date path.
     */
    public void generateTransactionReportWithFilters() {
        if (sessionTokenValid()) {
            String sequence = parameters.get("sequence");
            // Only sequence decides the path here, while the till is not required to choose it.
            // The till still takes part in the reset match below, so a sequence with a blank till
            // finds no reset.
            boolean relatedSequence = (sequence != null && !sequence.trim().isEmpty());

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            String exportReportString = parameters.get("exportToExcel");
            // decodeJsonBoolean returns a boxed Boolean, which is unboxed in every condition below
            // that tests it.
            Boolean reportDataLogs = decodeJsonBoolean(parameters.get("generateLogsReport"));
            boolean exportReport = (exportReportString != null && exportReportString.equalsIgnoreCase("true")) ? true : false;
            boolean useTransactionHistory = true;
            // The test reduces to exportReport && reportDataLogs. Worked cases: export off with
            // logs on keeps TransactionHistory, export on with logs off keeps TransactionHistory,
            // and only export on with logs on switches to TransactionsLogReport.
            if (exportReport && (!exportReport || reportDataLogs)) {
                useTransactionHistory = false;
            }
            // Declared as the common base so initialize, setByReset, setByDates and getReportHtml
            // are called once. The class-specific setters below cast back to the chosen subclass,
            // so useTransactionHistory and the actual class must always agree or those casts fail.
            ReportObject reportObject = null;
            if (useTransactionHistory) {
                reportObject = new TransactionHistory();
            } else {
                reportObject = new TransactionsLogReport();
            }
            // initialize runs before the range and filter setters here, and the export flag passed
            // to it is the raw request flag, not the class choice.
            reportObject.initialize(core, socket, exportReport);
            if (useTransactionHistory) {
                ((TransactionHistory) reportObject).setLogsReport(reportDataLogs);
            }

            // The on-screen logs view reuses TransactionHistory with the transaction_logs
            // template, whereas a logs export went to TransactionsLogReport above.
            if (useTransactionHistory && !exportReport && reportDataLogs) {
                ((TransactionHistory) reportObject).setTemplate("transaction_logs");
            }

            // The resets are copied into a new list, so the loop walks a snapshot of
            // core.getResets(). This handler compares the till with equals, so the case must match
            // exactly, unlike the equalsIgnoreCase used by the other handlers.
            if (relatedSequence) {
                // sequence is taken raw from the table without decodeJsonString. A value that is
                // not a plain integer makes parseInt throw NumberFormatException, which nothing in
                // this method catches.
                int sequenceNumber = Integer.parseInt(sequence);
                String till = decodeJsonString(parameters.get("till"));
                List<Reset> resets = new ArrayList<>(core.getResets());
                if (!resets.isEmpty()) {
                    for (Reset reset : resets) {
                        if (reset.sequence == sequenceNumber && reset.till.equals(till)) {
                            // The first reset whose sequence and till both match is used. If none
                            // matches, the report is left with neither a reset nor a date range
                            // before loading.
                            reportObject.setByReset(reset);
                            break;
                        }
                    }
                }
            } else {
                String fromDate = decodeJsonString(parameters.get("fromDate"));
                String toDate = decodeJsonString(parameters.get("toDate"));
                try {
                    // Each date is URL-decoded, so a %20 between date and time becomes a space,
                    // and then parsed with yyyy-MM-dd HH:mm, making minutes the finest unit. Any
                    // failure, including an empty or absent date, is swallowed and the report
                    // loads without a date range.
                    Timestamp fromTimeStamp = new Timestamp(formatter.parse(java.net.URLDecoder.decode(fromDate, "UTF-8")).getTime());
                    Timestamp toTimeStamp = new Timestamp(formatter.parse(java.net.URLDecoder.decode(toDate, "UTF-8")).getTime());
                    reportObject.setByDates(fromTimeStamp, toTimeStamp);
                } catch (Exception ex) {
                }
            }

            // A fresh options object per request, filled field by field from the parameters below
            // before loadDataWithFilters reads it.
            TransactionReportOptions options = new TransactionReportOptions();

            // load data with filters
            options.tenderType = decodeJsonString(parameters.get("tenderType"));
            // Each flag is true only for the text true in any case, as Boolean.parseBoolean gives.
            // Any other text, an empty value or null leaves that filter off.
            options.voidsOnly = Boolean.parseBoolean(decodeJsonString(parameters.get("voids")));
            options.reopenedOnly = Boolean.parseBoolean(decodeJsonString(parameters.get("reopens")));
            // The logs report forces reopened transactions on, and further down forces showChanges
            // on, whatever the request asked.
            if (reportDataLogs) {
                options.reopenedOnly = true;
            }
            options.cancelledOnly = Boolean.parseBoolean(decodeJsonString(parameters.get("cancels")));
            options.discountsOnly = Boolean.parseBoolean(decodeJsonString(parameters.get("discounts")));
            options.compReasonsOnly = Boolean.parseBoolean(decodeJsonString(parameters.get("comps")));
            options.allTransactions = Boolean.parseBoolean(decodeJsonString(parameters.get("allTransactions")));
            options.showChanges = Boolean.parseBoolean(decodeJsonString(parameters.get("changes")));
            if (reportDataLogs) {
                options.showChanges = true;
            }
            options.itemType = decodeJsonString(parameters.get("itemType"));
            // Split on commas with no trimming. "x,y" gives two names, "x, y" keeps the leading
            // space on the second, and an empty parameter gives a one-element list holding the
            // empty string.
            options.employees = Arrays.asList(decodeJsonString(parameters.get("employee")).split(","));

            // transactions filter(amount range or compare)
            options.transactionAmountFilter = decodeJsonString(parameters.get("transactionAmountFilter"));
            // A blank bound is turned into 0 rather than left absent, so the report classes always
            // receive a number for both transaction bounds.
            String fromAmount = decodeJsonString(parameters.get("fromAmount"));
            // filterByAmount starts true and is cleared when either bound is empty, so amount
            // filtering needs both. Example: fromAmount 10 with toAmount empty stores from 10 and
            // to 0 and turns the amount filter off. Text that is not a number makes parseDouble
            // throw, which is not caught.
            boolean filterByAmount = true;
            if (!fromAmount.isEmpty()) {
                options.transactionFromAmount = Double.parseDouble(fromAmount);
            } else {
                filterByAmount = false;
                options.transactionFromAmount = 0d;
            }
            String toAmount = decodeJsonString(parameters.get("toAmount"));
            if (!toAmount.isEmpty()) {
                options.transactionToAmount = Double.parseDouble(toAmount);
            } else {
                filterByAmount = false;
                options.transactionToAmount = 0d;
            }
            // Both report classes expose setFilterByAmount, setTill, setCustomer, setTender and
            // loadDataWithFilters, and each call here casts to whichever class was chosen above.
            if (useTransactionHistory) {
                ((TransactionHistory) reportObject).setFilterByAmount(filterByAmount);
            } else {
                ((TransactionsLogReport) reportObject).setFilterByAmount(filterByAmount);
            }
            String amount = decodeJsonString(parameters.get("amount"));
            // The single compare amount follows the same rule: an empty value gives 0, and
            // non-numeric text throws from parseDouble.
            options.transactionAmountCompare = (!amount.isEmpty() ? Double.parseDouble(amount) : 0d);

            // item filter (amount range or compare)
            options.itemAmountFilter = decodeJsonString(parameters.get("itemAmountFilter"));
            String fromAmountItem = decodeJsonString(parameters.get("fromAmountItem"));
            // Item bounds get no on/off flag of their own; an empty bound simply becomes 0 and the
            // itemAmountFilter text is left to tell the report how to use them.
            options.itemFromAmount = (!fromAmountItem.isEmpty() ? Double.parseDouble(fromAmountItem) : 0d);
            String toAmountItem = decodeJsonString(parameters.get("toAmountItem"));
            options.itemToAmount = (!toAmountItem.isEmpty() ? Double.parseDouble(toAmountItem) : 0d);

            String itemAmount = decodeJsonString(parameters.get("itemAmount"));
            options.itemAmountCompare = (!itemAmount.isEmpty() ? Double.parseDouble(itemAmount) : 0d);

            // till filter
            String till = decodeJsonString(parameters.get("till"));
            // The till filter is applied to the report itself as well as being used for the reset
            // match, so it also reaches the report on the date path.
            if (useTransactionHistory) {
                ((TransactionHistory) reportObject).setTill(till);
            } else {
                ((TransactionsLogReport) reportObject).setTill(till);
            }

            // customer filter
            String customer = decodeJsonString(parameters.get("customer"));
            if (useTransactionHistory) {
                ((TransactionHistory) reportObject).setCustomer(customer);
            } else {
                ((TransactionsLogReport) reportObject).setCustomer(customer);
            }
            // tender filter
            String tender = decodeJsonString(parameters.get("tenderType"));
            // The tender filter reads the same tenderType parameter that was stored in
            // options.tenderType, so both places receive one value.
            if (useTransactionHistory) {
                ((TransactionHistory) reportObject).setTender(tender);
            } else {
                ((TransactionsLogReport) reportObject).setTender(tender);
            }

            // generate the report
            if (useTransactionHistory) {
                ((TransactionHistory) reportObject).loadDataWithFilters(options);
            } else {
                ((TransactionsLogReport) reportObject).loadDataWithFilters(options);
            }
            // A false result from getReportHtml is the only failure signal here. The no-data page
            // is then sent on the same socket; on true this method sends nothing further itself.
            if (!reportObject.getReportHtml()) {
                // The page path is built from the user directory, the ZenveRelHtmlNew folder and
                // REPORT_NO_DATA_PAGE, each joined with the server's path separator.
                String htmlNoData = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + REPORT_NO_DATA_PAGE);
                webServer.sendResponse(socket, htmlNoData);
            }
        }
    }

    /**
     * Loads the unfiltered transaction history for either a date range or one till reset, with
     * export always off. A complete date pair wins over a sequence, a sequence also needs a till,
     * and with neither the client gets a JSON error and nothing is loaded.
     */
    public void generateAllTransactionsReport() {
        if (sessionTokenValid()) {
            String fromDate = decodeJsonString(parameters.get("fromDate"));
            String toDate = decodeJsonString(parameters.get("toDate"));
            String sequence = parameters.get("sequence");
            String till = decodeJsonString(parameters.get("till"));

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            // Both dates must be non-blank after decoding; one blank date sends the request to the
            // sequence test instead.
            boolean relatedDateFilter = (fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty());
            // Both sequence and till must be non-blank. A blank till turns a sequence-only request
            // into the error branch rather than a reset lookup.
            boolean relatedSequence = (sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty());

            TransactionHistory transactionHistory = new TransactionHistory();
            transactionHistory.initialize(core, socket, false);
            if (relatedDateFilter) {
                try {
                    Timestamp fromTimeStamp = new Timestamp(formatter.parse(java.net.URLDecoder.decode(fromDate, "UTF-8")).getTime());
                    Timestamp toTimeStamp = new Timestamp(formatter.parse(java.net.URLDecoder.decode(toDate, "UTF-8")).getTime());
                    transactionHistory.setByDates(fromTimeStamp, toTimeStamp);
                } catch (Exception ex) {
                }
            } else if (relatedSequence) {
                // sequence comes raw from the parameter table; text that is not an integer throws
                // from parseInt and the request gets no response from this method.
                int sequenceNumber = Integer.parseInt(sequence);
                List<Reset> resets = new ArrayList<>(core.getResets());
                if (!resets.isEmpty()) {
                    for (Reset reset : resets) {
                        // Till names match ignoring case, so a reset recorded on till Front
                        // matches till=front; the loop stops at the first match.
                        if (reset.sequence == sequenceNumber && reset.till.equalsIgnoreCase(till)) {
                            transactionHistory.setByReset(reset);
                            break;
                        }
                    }
                }
            } else {
                // Sending this error ends the method, so nothing is loaded for the unconfigured
                // report.
                sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
                return;
            }
            // loadData takes no options, unlike loadDataWithFilters in the filtered handler, so no
            // transaction filter beyond the range is applied.
            transactionHistory.loadData();
            // Only the no-data case is answered here; a successful report sends nothing further
            // from this method.
            if (!transactionHistory.getReportHtml()) {
                String htmlNoData = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + REPORT_NO_DATA_PAGE);
                webServer.sendResponse(socket, htmlNoData);
            }
        }
    }

    /**
     * Runs the AccountsReceivable report with the same date-or-reset choice as
     * generateAllTransactionsReport, export off. Both dates must be present for the date path, and
     * sequence plus till for the reset path; otherwise a JSON error is sent and the method
     * returns.
     */
    public void generateAccountsReceivableTransactionsReport() {
        if (sessionTokenValid()) {
            String fromDate = decodeJsonString(parameters.get("fromDate"));
            String toDate = decodeJsonString(parameters.get("toDate"));
            String sequence = parameters.get("sequence");
            String till = decodeJsonString(parameters.get("till"));

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            boolean relatedDateFilter = (fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty());
            boolean relatedSequence = (sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty());

            // initialize is given export off, so this handler never sends an export file.
            AccountsReceivable accountsReceivable = new AccountsReceivable();
            accountsReceivable.initialize(core, socket, false);
            if (relatedDateFilter) {
                try {
                    Timestamp fromTimeStamp = new Timestamp(formatter.parse(java.net.URLDecoder.decode(fromDate, "UTF-8")).getTime());
                    Timestamp toTimeStamp = new Timestamp(formatter.parse(java.net.URLDecoder.decode(toDate, "UTF-8")).getTime());
                    accountsReceivable.setByDates(fromTimeStamp, toTimeStamp);
                } catch (Exception ex) {
                }
            } else if (relatedSequence) {
                // As elsewhere, a non-integer sequence throws here and is not caught.
                int sequenceNumber = Integer.parseInt(sequence);
                List<Reset> resets = new ArrayList<>(core.getResets());
                if (!resets.isEmpty()) {
                    for (Reset reset : resets) {
                        if (reset.sequence == sequenceNumber && reset.till.equalsIgnoreCase(till)) {
                            accountsReceivable.setByReset(reset);
                            break;
                        }
                    }
                }
            } else {
                sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
                return;
            }
            // loadData runs after the range is set; if the reset search found nothing, the report
            // loads with no range at all.
            accountsReceivable.loadData();
            if (!accountsReceivable.getReportHtml()) {
                String htmlNoData = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + REPORT_NO_DATA_PAGE);
                webServer.sendResponse(socket, htmlNoData);
            }
        }
    }

    /**
     * Runs the CustomerBalance report for one customer over a required date range; there is no
     * reset option. A missing date pair returns the JSON error before the customer is even looked
     * at.
     */
    public void generateCustomerStatementReport() {
        if (sessionTokenValid()) {
            String fromDate = decodeJsonString(parameters.get("fromDate"));
            String toDate = decodeJsonString(parameters.get("toDate"));
            String selectedCustomer = decodeJsonString(parameters.get("selectedCustomer"));

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            // Only a date pair is accepted here; sequence and till are not read.
            boolean relatedDateFilter = (fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty());

            // Export is off for this statement report, so nothing is sent besides what
            // getReportHtml produces or the no-data page.
            CustomerBalance customerBalance = new CustomerBalance();
            customerBalance.initialize(core, socket, false);
            if (relatedDateFilter) {
                try {
                    Timestamp fromTimeStamp = new Timestamp(formatter.parse(java.net.URLDecoder.decode(fromDate, "UTF-8")).getTime());
                    Timestamp toTimeStamp = new Timestamp(formatter.parse(java.net.URLDecoder.decode(toDate, "UTF-8")).getTime());
                    customerBalance.setByDates(fromTimeStamp, toTimeStamp);
                } catch (Exception ex) {
                }
            } else {
                sendErrorJsonResponse("This report requires a time range filter, none found");
                return;
            }
            if (selectedCustomer.equals("")) {
                sendErrorJsonResponse("A customer is required to run this report");
            } else {
                // The decoded customer code is handed over as text, so the match rules are those
                // of CustomerBalance.
                customerBalance.setCustomerCode(selectedCustomer);
            }
            customerBalance.loadData();
            if (!customerBalance.getReportHtml()) {
                String htmlNoData = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + REPORT_NO_DATA_PAGE);
                webServer.sendResponse(socket, htmlNoData);
            }
        }
    }

    /**
     * Runs the AccountReceivablesByDateRange report over a required date range, with optional
     * Excel export. Without both dates the JSON error is sent and nothing loads.
     */
    public void generateAccountReceivablesByDateRangeReport() {
        if (sessionTokenValid()) {
            String fromDate = decodeJsonString(parameters.get("fromDate"));
            String toDate = decodeJsonString(parameters.get("toDate"));

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            boolean relatedDateFilter = (fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty());
            String exportReportString = parameters.get("exportToExcel");
            // Export is on only for the text true in any case; any other value or a missing
            // parameter leaves it off.
            boolean exportReport = (exportReportString != null && exportReportString.equalsIgnoreCase("true")) ? true : false;
            AccountReceivablesByDateRange accountReceivablesByDateRange = new AccountReceivablesByDateRange();
            // The export flag is given to initialize, and the same flag later decides whether the
            // export file is sent.
            accountReceivablesByDateRange.initialize(core, socket, exportReport);
            if (relatedDateFilter) {
                try {
                    Timestamp fromTimeStamp = new Timestamp(formatter.parse(java.net.URLDecoder.decode(fromDate, "UTF-8")).getTime());
                    Timestamp toTimeStamp = new Timestamp(formatter.parse(java.net.URLDecoder.decode(toDate, "UTF-8")).getTime());
                    accountReceivablesByDateRange.setByDates(fromTimeStamp, toTimeStamp);
                } catch (Exception ex) {
                }
            } else {
                sendErrorJsonResponse("This report requires a time range filter, none found");
                return;
            }
            accountReceivablesByDateRange.loadData();
            if (!accountReceivablesByDateRange.getReportHtml()) {
                String htmlNoData = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + REPORT_NO_DATA_PAGE);
                webServer.sendResponse(socket, htmlNoData);
            }
            // The export step runs whatever getReportHtml returned, so with export on a no-data
            // result is followed by the export file on the same socket.
            if (exportReport) {
                // Backslashes in the report path become forward slashes before sendHtmlExportFile;
                // for example reports\ar.html becomes reports/ar.html. The "IE" argument is the
                // same one the other export calls here pass.
                String fileName = accountReceivablesByDateRange.getReportFileName().replace("\\", "/");
                webServer.sendHtmlExportFile(socket, fileName, "IE");
            }
        }
    }

    /**
     * Runs TransactionsByCustomer for one customer over a date range or a till reset, with export
     * off. A request lacking both filters gets the JSON error.
     */
    public void generateTransactionsByCustomerReport() {
        if (sessionTokenValid()) {
            String fromDate = decodeJsonString(parameters.get("fromDate"));
            String toDate = decodeJsonString(parameters.get("toDate"));
            String sequence = parameters.get("sequence");
            String till = decodeJsonString(parameters.get("till"));

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            // customerCode is read raw, not through decodeJsonString, and a missing value becomes
            // the empty string before it is set.
            String customerCode = parameters.get("customerCode");
            if (customerCode == null) {
                customerCode = "";
            }

            boolean relatedDateFilter = (fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty());
            boolean relatedSequence = (sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty());

            // Declared as CustomerReportObject so setCustomerCode and the range setters are called
            // without casts.
            CustomerReportObject customerReportObject = new TransactionsByCustomer();
            customerReportObject.initialize(core, socket, false);
            // The customer is set before the range, so it applies on both the date path and the
            // reset path.
            customerReportObject.setCustomerCode(customerCode);

            if (relatedDateFilter) {
                try {
                    Timestamp fromTimeStamp = new Timestamp(formatter.parse(java.net.URLDecoder.decode(fromDate, "UTF-8")).getTime());
                    Timestamp toTimeStamp = new Timestamp(formatter.parse(java.net.URLDecoder.decode(toDate, "UTF-8")).getTime());
                    customerReportObject.setByDates(fromTimeStamp, toTimeStamp);
                } catch (Exception ex) {
                }
            } else if (relatedSequence) {
                int sequenceNumber = Integer.parseInt(sequence);
                List<Reset> resets = new ArrayList<>(core.getResets());
                if (!resets.isEmpty()) {
                    for (Reset reset : resets) {
                        if (reset.sequence == sequenceNumber && reset.till.equalsIgnoreCase(till)) {
                            customerReportObject.setByReset(reset);
                            break;
                        }
                    }
                }
            } else {
                // Returning right after the error keeps loadData from running on a report that has
                // no range at all.
                sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
                return;
            }
            customerReportObject.loadData();
            if (!customerReportObject.getReportHtml()) {
                String htmlNoData = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + REPORT_NO_DATA_PAGE);
                webServer.sendResponse(socket, htmlNoData);
            }
        }
    }

    /**
     * Runs TransactionsCreditCard over a date range or one till reset with export off; the date
     * pair wins when both filters are present, and neither gives the JSON error.
     */
    public void generateCreditCardTransactionsReport() {
        if (sessionTokenValid()) {
            String fromDate = decodeJsonString(parameters.get("fromDate"));
            String toDate = decodeJsonString(parameters.get("toDate"));
            String sequence = parameters.get("sequence");
            String till = decodeJsonString(parameters.get("till"));

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            boolean relatedDateFilter = (fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty());
            boolean relatedSequence = (sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty());

            // initialize before the range setters, with export off, so no export file is ever sent
            // here.
            TransactionsCreditCard transactionsCreditCard = new TransactionsCreditCard();
            transactionsCreditCard.initialize(core, socket, false);
            if (relatedDateFilter) {
                try {
                    Timestamp fromTimeStamp = new Timestamp(formatter.parse(java.net.URLDecoder.decode(fromDate, "UTF-8")).getTime());
                    Timestamp toTimeStamp = new Timestamp(formatter.parse(java.net.URLDecoder.decode(toDate, "UTF-8")).getTime());
                    transactionsCreditCard.setByDates(fromTimeStamp, toTimeStamp);
                } catch (Exception ex) {
                }
            } else if (relatedSequence) {
                int sequenceNumber = Integer.parseInt(sequence);
                List<Reset> resets = new ArrayList<>(core.getResets());
                if (!resets.isEmpty()) {
                    for (Reset reset : resets) {
                        if (reset.sequence == sequenceNumber && reset.till.equalsIgnoreCase(till)) {
                            transactionsCreditCard.setByReset(reset);
                            break;
                        }
                    }
                }
            } else {
                sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
                return;
            }
            // Loads after the range is chosen; an unmatched reset leaves the report with no range.
            transactionsCreditCard.loadData();
            if (!transactionsCreditCard.getReportHtml()) {
                String htmlNoData = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + REPORT_NO_DATA_PAGE);
                webServer.sendResponse(socket, htmlNoData);
            }
        }
    }

    /**
     * Runs TransactionsWithDiscounts over a date range or one till reset with export off, using
     * the same precedence: dates, then sequence with till, then the JSON error.
     */
    public void generateTransactionsWithDiscountsReport() {
        if (sessionTokenValid()) {
            String fromDate = decodeJsonString(parameters.get("fromDate"));
            String toDate = decodeJsonString(parameters.get("toDate"));
            String sequence = parameters.get("sequence");
            String till = decodeJsonString(parameters.get("till"));

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            boolean relatedDateFilter = (fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty());
            boolean relatedSequence = (sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty());

            // This report class is named for discounted transactions; the handler adds no discount
            // filter of its own.
            TransactionsWithDiscounts transactionsWithDiscounts = new TransactionsWithDiscounts();
            transactionsWithDiscounts.initialize(core, socket, false);
            if (relatedDateFilter) {
                try {
                    Timestamp fromTimeStamp = new Timestamp(formatter.parse(java.net.URLDecoder.decode(fromDate, "UTF-8")).getTime());
                    Timestamp toTimeStamp = new Timestamp(formatter.parse(java.net.URLDecoder.decode(toDate, "UTF-8")).getTime());
                    transactionsWithDiscounts.setByDates(fromTimeStamp, toTimeStamp);
                } catch (Exception ex) {
                }
            } else if (relatedSequence) {
                int sequenceNumber = Integer.parseInt(sequence);
                List<Reset> resets = new ArrayList<>(core.getResets());
                if (!resets.isEmpty()) {
                    for (Reset reset : resets) {
                        if (reset.sequence == sequenceNumber && reset.till.equalsIgnoreCase(till)) {
                            transactionsWithDiscounts.setByReset(reset);
                            break;
                        }
                    }
                }
            } else {
                sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
                return;
            }
            // loadData takes no further options; the range chosen above is the only input besides
            // the core.
            transactionsWithDiscounts.loadData();

            if (!transactionsWithDiscounts.getReportHtml()) {
                String htmlNoData = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + REPORT_NO_DATA_PAGE);
                webServer.sendResponse(socket, htmlNoData);
            }
        }
    }


    /**
     * Controller for report generation.
     */

   public void generateCancelledTransactionsReport() {
      // Without a valid session token nothing below runs and this handler sends nothing.
      if (!sessionTokenValid()) return;

      String fromDate = decodeJsonString(parameters.get("fromDate"));
      String toDate = decodeJsonString(parameters.get("toDate"));
      // sequence stays raw while till goes through decodeJsonString; the two are later compared
      // against Reset fields directly.
      String sporadicReportNumber = parameters.get("sequence");
      String reportTillName = decodeJsonString(parameters.get("till"));
      // Both flags start true and are cleared by the checks below; these Boolean wrappers are
      // unboxed in the if tests.
      Boolean haveDate = true;
      Boolean haveReportNumber = true;

      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

      // Any blank or missing date clears haveDate, so a half-filled range falls through to the
      // sequence test.
      if ((fromDate == null) || (fromDate.trim().isEmpty()) || (toDate == null) || (toDate.trim().isEmpty())) {
         haveDate = false;
      }

      // A sequence is usable only together with a non-blank till name.
      if ((sporadicReportNumber == null) || (sporadicReportNumber.trim().isEmpty()) ||
          (reportTillName == null) || (reportTillName.trim().isEmpty())) {
         haveReportNumber = false;
      }

      TransactionsCancelled transactionsCancelled = new TransactionsCancelled();
      transactionsCancelled.initialize(core, socket, false);

      // A date pair takes priority, so a request carrying both dates and a sequence is filtered by
      // dates only.
      if (haveDate) {
         try {
            transactionsCancelled.setByDates(new Timestamp((formatter.parse(URLDecoder.decode(fromDate, "UTF-8"))).getTime()),
                                             new Timestamp((formatter.parse(URLDecoder.decode(toDate, "UTF-8"))).getTime()));
         } catch (Exception ee) {
         }}
      else if (haveReportNumber) {
         // A non-integer sequence throws from parseInt here, outside any try block.
         int reportNumber = Integer.parseInt(sporadicReportNumber);

         ArrayList<Reset> resets = new ArrayList<>(core.getResets());
         if (!resets.isEmpty()) {
            for (Reset tempReset: resets) {
               // The first reset matching both sequence and till, ignoring till case, is used and
               // the loop stops.
               if ((tempReset.sequence == reportNumber) && (tempReset.till.equalsIgnoreCase(reportTillName))) {
                  transactionsCancelled.setByReset(tempReset);
                  break;
               }
            }
         }
      } else {
         sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
         return;
      }

      // loadData runs whether or not a reset was found; with no match the report has no range.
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
    * Runs TransactionsWithVoids over a date range or one till reset, export off. The steps and
    * precedence are those of generateCancelledTransactionsReport: dates, then sequence with till,
    * then a JSON error and return.
    */
   public void generateTransactionsWithVoidsReport() {
      if (!sessionTokenValid()) return;

      String fromDate = decodeJsonString(parameters.get("fromDate"));
      String toDate = decodeJsonString(parameters.get("toDate"));
      // sequence is kept as raw text until parseInt below.
      String sporadicReportNumber = parameters.get("sequence");
      String reportTillName = decodeJsonString(parameters.get("till"));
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

      // initialize with export off; this handler only ever answers with the report or the no-data
      // page.
      TransactionsWithVoids transactionsWithVoids = new TransactionsWithVoids();
      transactionsWithVoids.initialize(core, socket, false);

      // Date parsing errors are swallowed, so a malformed date loads the report without any range
      // rather than failing the request.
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
         return;
      }

      // Loads once the range is fixed; an unmatched reset leaves it without one.
      transactionsWithVoids.loadData();

      String htmlResponse;
      if (!transactionsWithVoids.getReportHtml()) {
         htmlResponse = this.webServer.getUserDir() + this.webServer.getPathSeparator() + "ZenveRelHtmlNew" + this.webServer.getPathSeparator() + "report_no_data.html";
         htmlResponse = this.webServer.getHtml(htmlResponse);
         this.webServer.sendResponse(socket, htmlResponse);
      }

   }

   /**
    * Runs the ItemsSold summary, optionally limited to item codes, a user name and a till, over a
    * date range or a till reset, with optional Excel export.
    */
   public void generateSalesByItemSummaryReport() {
      if (!sessionTokenValid()) return;

      String fromDate = decodeJsonString(parameters.get("fromDate"));
      String toDate = decodeJsonString(parameters.get("toDate"));
      String sporadicReportNumber = parameters.get("sequence");
      String selectedUserName = decodeJsonString(parameters.get("selectedUserName"));
      String reportTillName = decodeJsonString(parameters.get("till"));
      String selectedItems = parameters.get("itemCodes");
      // exportToExcel stays raw and is compared ignoring case below, so True and TRUE also enable
      // export.
      String exportMode = parameters.get("exportToExcel");
      boolean exportToExcel = false;
      Boolean haveDate = true;
      Boolean haveReportNumber = true;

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

      // The report object is created before the range is known so its item, user and till settings
      // can be applied first.
      itemsSold = new ItemsSold();
      // The report starts with an empty item list, replaced below only when itemCodes is present
      // and URL-decodes cleanly; a decode failure keeps the empty list.
      itemsSold.setItemList("");
      itemsSold.setUserName(selectedUserName);
      // The till name is given to the report itself as well as being used for the reset match, so
      // it reaches ItemsSold on the date path too.
      itemsSold.setTill(reportTillName);

      // initialize runs after the user and till setters here, and before the item list and range
      // are applied.
      itemsSold.initialize(core, socket, exportToExcel);

      // itemCodes arrives URL-encoded and is decoded before it is handed over as one string.
      if (selectedItems != null) {
         try {
            selectedItems = URLDecoder.decode(selectedItems, "UTF-8");
            itemsSold.setItemList(selectedItems);
         } catch (Exception ee) {
         }}

      // The range follows the usual precedence: a full date pair, then sequence with till,
      // otherwise the JSON error and return.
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
         return;
      }

      // loadData sees the item list, user, till and range set above.
      itemsSold.loadData();

      String htmlResponse;
      if (!itemsSold.getReportHtml()) {
         htmlResponse = this.webServer.getUserDir() + this.webServer.getPathSeparator() + "ZenveRelHtmlNew" + this.webServer.getPathSeparator() + "report_no_data.html";
         htmlResponse = this.webServer.getHtml(htmlResponse);
         this.webServer.sendResponse(socket, htmlResponse);
      }

      // With export on, the report file is sent even after a no-data page; the path has its
      // backslashes turned into forward slashes first.
      if (exportToExcel) {
         String exportFile = itemsSold.getReportFileName();
         exportFile = exportFile.replace("\\", "/");
         this.webServer.sendHtmlExportFile(socket, exportFile, "IE");
      }

   }

   /**
    * Runs the GrossMargin report, optionally limited to item codes and a user, over a date range
    * or a till reset. Unlike the items-sold handler it never sets a till and calls initialize with
    * export off.
    */
   public void generateGrossMarginReport() {
      if (!sessionTokenValid()) return;

      String fromDate = decodeJsonString(parameters.get("fromDate"));
      String toDate = decodeJsonString(parameters.get("toDate"));
      String sporadicReportNumber = parameters.get("sequence");
      String selectedUserName = decodeJsonString(parameters.get("selectedUserName"));
      String reportTillName = decodeJsonString(parameters.get("till"));
      String selectedItems = parameters.get("itemCodes");
      String exportMode = parameters.get("exportToExcel");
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

      // The empty item list and the user name are set before initialize, as in the items-sold
      // handler.
      grossMargin = new GrossMargin();
      grossMargin.setItemList("");
      grossMargin.setUserName(selectedUserName);

      // Export is off here, so no export file is sent from this handler.
      grossMargin.initialize(core, socket, false);

      // The item codes are URL-decoded before use; a failed decode keeps the empty list.
      if (selectedItems != null) {
         try {
            selectedItems = URLDecoder.decode(selectedItems, "UTF-8");
            grossMargin.setItemList(selectedItems);
         } catch (Exception ee) {
         }}

      // Date pair first, then sequence with till, otherwise the JSON error.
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
         return;
      }

      // Loads with whatever item list, user and range were set; an unmatched reset leaves no
      // range.
      grossMargin.loadData();

      String htmlResponse;
      if (!grossMargin.getReportHtml()) {
         htmlResponse = this.webServer.getUserDir() + this.webServer.getPathSeparator() + "ZenveRelHtmlNew" + this.webServer.getPathSeparator() + "report_no_data.html";
         htmlResponse = this.webServer.getHtml(htmlResponse);
         this.webServer.sendResponse(socket, htmlResponse);
      }

   }

   /**
    * Runs the ItemTypes sales summary, optionally limited to selected item types and optionally
    * with graphs or Excel export, over a date range or a till reset.
    */
   public void generateSalesByTypeSummaryReport() {
      if (!sessionTokenValid()) return;

      String fromDate = decodeJsonString(parameters.get("fromDate"));
      String toDate = decodeJsonString(parameters.get("toDate"));
      String sporadicReportNumber = parameters.get("sequence");
      String reportTillName = decodeJsonString(parameters.get("till"));
      // selectedItemTypes arrives URL-encoded and is decoded below, not through decodeJsonString.
      String selectedItemTypes = parameters.get("selectedItemTypes");
      String showGraphs = parameters.get("showGraphs");
      String exportMode = parameters.get("exportToExcel");
      boolean graphsMode = false;
      boolean exportToExcel = false;
      Boolean haveDate = true;
      Boolean haveReportNumber = true;

      // Graphs are on only for showGraphs equal to true in any case.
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

      // Declared as ItemTypeReportObject so setItemTypes and setShowGraphs are called on the base
      // type.
      ItemTypeReportObject itemTypes = new ItemTypes();
      itemTypes.setItemTypes("");
      itemTypes.setShowGraphs(graphsMode);

      // initialize runs after the item types and graphs flag have been set to their defaults.
      itemTypes.initialize(core, socket, exportToExcel);

      // A decode failure is swallowed and leaves the empty item type list in place.
      if (selectedItemTypes != null) {
         try {
            selectedItemTypes = URLDecoder.decode(selectedItemTypes, "UTF-8");
            itemTypes.setItemTypes(selectedItemTypes);
         } catch (Exception ee) {
         }}

      // Usual precedence of dates over sequence, with the JSON error when neither is usable.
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
         return;
      }

      // Loads with the item types, graphs flag and range chosen above.
      itemTypes.loadData();

      String htmlResponse;
      if (!itemTypes.getReportHtml()) {
         htmlResponse = this.webServer.getUserDir() + this.webServer.getPathSeparator() + "ZenveRelHtmlNew" + this.webServer.getPathSeparator() + "report_no_data.html";
         htmlResponse = this.webServer.getHtml(htmlResponse);
         this.webServer.sendResponse(socket, htmlResponse);
      }

      // Export sends the file after any no-data page, with the path's backslashes turned into
      // forward slashes.
      if (exportToExcel) {
         String exportFile = itemTypes.getReportFileName();
         exportFile = exportFile.replace("\\", "/");
         this.webServer.sendHtmlExportFile(socket, exportFile, "IE");
      }

   }

   /**
    * Runs SalesByHour over a date range or a till reset, with optional graphs and Excel export;
    * neither filter gives the JSON error.
    */
   public void generateSalesByHourReport() {
      if (!sessionTokenValid()) return;

      String fromDate = decodeJsonString(parameters.get("fromDate"));
      String toDate = decodeJsonString(parameters.get("toDate"));
      String sporadicReportNumber = parameters.get("sequence");
      String reportTillName = decodeJsonString(parameters.get("till"));
      String showGraphs = parameters.get("showGraphs");
      Boolean haveDate = true;
      Boolean haveReportNumber = true;
      // Boxed Boolean; it is unboxed when passed to setShowGraphs.
      Boolean graphsMode = false;
      boolean exportToExcel = false;
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

      if ((showGraphs != null) && (showGraphs.equalsIgnoreCase("true"))) {
         graphsMode = true;
      }

      String exportMode = parameters.get("exportToExcel");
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


      // Declared as SalesByHourReportObject, the base it shares with SalesByHourPerDay.
      SalesByHourReportObject salesByHour = new SalesByHour();
      salesByHour.initialize(core, socket, exportToExcel);
      // The graphs flag is set after initialize here.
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
         return;
      }

      // Loads once the range is fixed; an unmatched reset leaves the report without a range.
      salesByHour.loadData();

      String htmlResponse;
      if (!salesByHour.getReportHtml()) {
         htmlResponse = this.webServer.getUserDir() + this.webServer.getPathSeparator() + "ZenveRelHtmlNew" + this.webServer.getPathSeparator() + "report_no_data.html";
         htmlResponse = this.webServer.getHtml(htmlResponse);
         this.webServer.sendResponse(socket, htmlResponse);
      }

      // With export on the file is sent after any no-data page, backslashes turned into forward
      // slashes.
      if (exportToExcel) {
         String exportFile = salesByHour.getReportFileName();
         exportFile = exportFile.replace("\\", "/");
         this.webServer.sendHtmlExportFile(socket, exportFile, "IE");
      }

   }

   /**
    * Builds the TimeSheetReport for a date range and an optional employee name, with optional
    * export. It has no reset path and no missing-filter error, and it asks for both HTML and PDF
    * without checking either result.
    */
   public void generateEmployeeHourReport() {
      if (!sessionTokenValid()) return;

      String fromDate = decodeJsonString(parameters.get("fromDate"));
      String toDate = decodeJsonString(parameters.get("toDate"));
      // exportToExcel and showPayTypeTotals are read raw and compared ignoring case.
      String exportToExcel = parameters.get("exportToExcel");
      String showPayTypeTotals = parameters.get("showPayTypeTotals");
      String selectedUserName = decodeJsonString(parameters.get("selectedUserName"));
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
      // Dates are parsed only when both are non-empty; otherwise both stay null and setByDates
      // receives nulls.
      if (!fromDate.isEmpty() && !toDate.isEmpty()) {
         try {
            // Unlike the other handlers, the dates are not URL-decoded before parsing, and each
            // failed parse leaves only that date null.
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

      // A new report per request; initialize comes before the range and employee filter.
      timeSheetReport = new TimeSheetReport();
      timeSheetReport.initialize(core, socket, exportToExcelMode);
      // The range may hold null ends here, passed as they are.
      timeSheetReport.setByDates(parsedFromDate, parsedToDate);
      // The employee filter is the decoded selectedUserName text.
      timeSheetReport.setEmployeeFilter(selectedUserName);
      timeSheetReport.loadData();

      // Both calls run in sequence with their return values ignored, so this handler sends no
      // no-data page.
      timeSheetReport.getReportHtml();
      timeSheetReport.getReportPdf();

   }

   /**
    * Runs SalesByHourPerDay over a date range or a till reset, with optional graphs and Excel
    * export; the steps mirror generateSalesByHourReport.
    */
   public void generateSalesByHourPerDayReport() {
      if (!sessionTokenValid()) return;

      String fromDate = decodeJsonString(parameters.get("fromDate"));
      String toDate = decodeJsonString(parameters.get("toDate"));
      String sporadicReportNumber = parameters.get("sequence");
      String reportTillName = decodeJsonString(parameters.get("till"));
      String showGraphs = parameters.get("showGraphs");
      Boolean haveDate = true;
      Boolean haveReportNumber = true;
      Boolean graphsMode = false;
      boolean exportToExcel = false;
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

      if ((showGraphs != null) && (showGraphs.equalsIgnoreCase("true"))) {
         graphsMode = true;
      }

      String exportMode = parameters.get("exportToExcel");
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


      // Uses the SalesByHourReportObject base, so the setters match those of SalesByHour.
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
         return;
      }

      // Loads once the range is chosen; with no usable filter the method has already returned.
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



    
    /**
     * Runs ItemTypesByHour over a date range or a till reset, with optional Excel export; neither
     * filter gives the JSON error.
     */
    public void generateSalesByTypeAndHourReport(){
        if(sessionTokenValid()){
            String fromDate = parameters.get("fromDate");
            fromDate = decodeJsonString(fromDate);
            String toDate = parameters.get("toDate");
            toDate = decodeJsonString(toDate);
            String sequence = parameters.get("sequence");
            // till is decoded while sequence stays raw until parseInt.
            String till = parameters.get("till");
            till = decodeJsonString(till);
            String exportToExcelInput = parameters.get("exportToExcel");
            boolean exportToExcel = exportToExcelInput != null && exportToExcelInput.equalsIgnoreCase("true");
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
            boolean hasDate = fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty();
            boolean hasSequence = sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty();
            // No graphs or item type filter are set for this report; only the range and export
            // flag.
            ItemTypesByHour report = new ItemTypesByHour();
            report.initialize(core, socket, exportToExcel);
            // Date parse failures are swallowed and leave the report without a range.
            if(hasDate){
                try {
                    java.sql.Timestamp dateFrom = new java.sql.Timestamp(sdf.parse(URLDecoder.decode(fromDate, "UTF-8")).getTime());
                    java.sql.Timestamp dateTo = new java.sql.Timestamp(sdf.parse(URLDecoder.decode(toDate, "UTF-8")).getTime());
                    report.setByDates(dateFrom, dateTo);
                } catch (Exception ex) {
                }
            }else if(hasSequence){
                // A non-integer sequence throws here and is not caught.
                int sequenceNo = Integer.parseInt(sequence);
                java.util.ArrayList<Reset> allResets = new java.util.ArrayList<>(core.getResets());
                if(!allResets.isEmpty()){
                    for(Reset reset : allResets){
                        if(reset.sequence == sequenceNo && reset.till.equalsIgnoreCase(till)){
                            report.setByReset(reset);
                            break;
                        }
                    }
                }
            }else{
                sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
                return;
            }
            // getReportHtml is read once into success and decides whether the no-data page is
            // sent.
            report.loadData();
            boolean success = report.getReportHtml();
            if(!success){
                String noDataHtml = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + "report_no_data.html");
                webServer.sendResponse(socket, noDataHtml);
            }
            // Export sends the file whatever success was, after the path's backslashes become
            // forward slashes.
            if(exportToExcel){
                String fileName = report.getReportFileName();
                fileName = fileName.replace("\\", "/");
                webServer.sendHtmlExportFile(socket, fileName, "IE");
            }
        }
    }
    
    /**
     * Runs Top10ByHour over a date range or a till reset, with optional Excel export; the flow
     * matches generateSalesByTypeAndHourReport.
     */
    public void generateSalesTop10ItemsByHourReport(){
        if(sessionTokenValid()){
            String fromDate = parameters.get("fromDate");
            fromDate = decodeJsonString(fromDate);
            String toDate = parameters.get("toDate");
            toDate = decodeJsonString(toDate);
            String sequence = parameters.get("sequence");
            String till = parameters.get("till");
            till = decodeJsonString(till);
            String exportToExcelInput = parameters.get("exportToExcel");
            boolean exportToExcel = exportToExcelInput != null && exportToExcelInput.equalsIgnoreCase("true");
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
            boolean hasDate = fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty();
            boolean hasSequence = sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty();
            // No further options are set on this report beyond the range and export flag.
            Top10ByHour report = new Top10ByHour();
            report.initialize(core, socket, exportToExcel);
            if(hasDate){
                try {
                    java.sql.Timestamp dateFrom = new java.sql.Timestamp(sdf.parse(URLDecoder.decode(fromDate, "UTF-8")).getTime());
                    java.sql.Timestamp dateTo = new java.sql.Timestamp(sdf.parse(URLDecoder.decode(toDate, "UTF-8")).getTime());
                    report.setByDates(dateFrom, dateTo);
                } catch (Exception ex) {
                }
            }else if(hasSequence){
                int sequenceNo = Integer.parseInt(sequence);
                java.util.ArrayList<Reset> allResets = new java.util.ArrayList<>(core.getResets());
                if(!allResets.isEmpty()){
                    for(Reset reset : allResets){
                        if(reset.sequence == sequenceNo && reset.till.equalsIgnoreCase(till)){
                            report.setByReset(reset);
                            break;
                        }
                    }
                }
            }else{
                sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
                return;
            }
            // Loads after the range; an unmatched reset leaves none.
            report.loadData();
            boolean success = report.getReportHtml();
            if(!success){
                String noDataHtml = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + "report_no_data.html");
                webServer.sendResponse(socket, noDataHtml);
            }
            if(exportToExcel){
                String fileName = report.getReportFileName();
                fileName = fileName.replace("\\", "/");
                webServer.sendHtmlExportFile(socket, fileName, "IE");
            }
        }
    }
    
    /**
     * Runs SalesByUser over a date range or a till reset, with optional graphs and Excel export.
     */
    public void generateSalesByUserReport(){
        if(sessionTokenValid()){
            String fromDate = parameters.get("fromDate");
            fromDate = decodeJsonString(fromDate);
            String toDate = parameters.get("toDate");
            toDate = decodeJsonString(toDate);
            String sequence = parameters.get("sequence");
            String till = parameters.get("till");
            till = decodeJsonString(till);
            String showGraphsInput = parameters.get("showGraphs");
            boolean showGraphs = showGraphsInput != null && showGraphsInput.equalsIgnoreCase("true");
            String exportToExcelInput = parameters.get("exportToExcel");
            boolean exportToExcel = exportToExcelInput != null && exportToExcelInput.equalsIgnoreCase("true");
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
            boolean hasDate = fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty();
            boolean hasSequence = sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty();
            // Declared as UserReportObject, the base shared with the summary, driver and
            // comps-by-user reports.
            UserReportObject report = new SalesByUser();
            report.initialize(core, socket, exportToExcel);
            // The graphs flag is set right after initialize and before the range.
            report.setShowGraphs(showGraphs);
            if(hasDate){
                try {
                    java.sql.Timestamp dateFrom = new java.sql.Timestamp(sdf.parse(URLDecoder.decode(fromDate, "UTF-8")).getTime());
                    java.sql.Timestamp dateTo = new java.sql.Timestamp(sdf.parse(URLDecoder.decode(toDate, "UTF-8")).getTime());
                    report.setByDates(dateFrom, dateTo);
                } catch (Exception ex) {
                }
            }else if(hasSequence){
                int sequenceNo = Integer.parseInt(sequence);
                java.util.ArrayList<Reset> allResets = new java.util.ArrayList<>(core.getResets());
                if(!allResets.isEmpty()){
                    for(Reset reset : allResets){
                        if(reset.sequence == sequenceNo && reset.till.equalsIgnoreCase(till)){
                            report.setByReset(reset);
                            break;
                        }
                    }
                }
            }else{
                sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
                return;
            }
            // Loads once the range is set; neither filter would already have returned with the
            // JSON error.
            report.loadData();
            boolean success = report.getReportHtml();
            if(!success){
                String noDataHtml = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + "report_no_data.html");
                webServer.sendResponse(socket, noDataHtml);
            }
            if(exportToExcel){
                String fileName = report.getReportFileName();
                fileName = fileName.replace("\\", "/");
                webServer.sendHtmlExportFile(socket, fileName, "IE");
            }
        }
    }
   
    /**
     * Runs the CustomersList report, optionally limited to customers with a balance, with optional
     * export; it takes no range.
     */
    public void generateCustomersListReport(){
        if(sessionTokenValid()){
            String customersWithBalanceInput = parameters.get("customersWithBalance");
            // Both flags pass through decodeJsonString before being compared with true ignoring
            // case.
            customersWithBalanceInput = decodeJsonString(customersWithBalanceInput);
            String exportToExcelInput = parameters.get("exportToExcel");
            exportToExcelInput = decodeJsonString(exportToExcelInput);
            boolean customersWithBalance = customersWithBalanceInput != null && customersWithBalanceInput.equalsIgnoreCase("true");
            boolean exportToExcel = exportToExcelInput != null && exportToExcelInput.equalsIgnoreCase("true");
            CustomersList customers = new CustomersList();
            customers.initialize(core, socket, exportToExcel);
            // The balance filter is set after initialize and before loadData.
            customers.setCustomersWithBalance(customersWithBalance);
            customers.loadData();
            boolean success = customers.getReportHtml();
            if(!success){
                String noDataHtml = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + "report_no_data.html");
                webServer.sendResponse(socket, noDataHtml);
            }
            // This export passes the report file name unchanged, without the backslash rewrite,
            // and with an empty second argument instead of "IE".
            if(exportToExcel){
                String fileName = customers.getReportFileName();
                webServer.sendHtmlExportFile(socket, fileName, "");
            }
        }
    }
    
    /**
     * Runs the ActiveSalePrices report with no parameters and no export; only the no-data case is
     * answered here.
     */
    public void generateActiveSalePricesListReport(){
        if(sessionTokenValid()){
            ActiveSalePrices salePrices = new ActiveSalePrices();
            salePrices.initialize(core, socket, false);
            salePrices.loadData();
            boolean success = salePrices.getReportHtml();
            if(!success){
                String noDataHtml = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + "report_no_data.html");
                webServer.sendResponse(socket, noDataHtml);
            }
        }
    }
    
    /**
     * Runs the Loyalty report with no parameters and no export; generateCustomerLoyaltyReport does
     * the same.
     */
    public void generateLoyaltyProgramListReport(){
        if(sessionTokenValid()){
            Loyalty loyaltyProgram = new Loyalty();
            loyaltyProgram.initialize(core, socket, false);
            loyaltyProgram.loadData();
            boolean success = loyaltyProgram.getReportHtml();
            if(!success){
                String noDataHtml = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + "report_no_data.html");
                webServer.sendResponse(socket, noDataHtml);
            }
        }
    }
    
    /**
     * Runs SalesByUserByType over a date range or a till reset, with optional Excel export and
     * optional item details.
     */
    public void generateSalesByUserAndTypeReport(){
        if(sessionTokenValid()){
            String fromDate = parameters.get("fromDate");
            fromDate = decodeJsonString(fromDate);
            String toDate = parameters.get("toDate");
            toDate = decodeJsonString(toDate);
            String sequence = parameters.get("sequence");
            String till = parameters.get("till");
            till = decodeJsonString(till);
            String exportToExcelInput = parameters.get("exportToExcel");
            boolean exportToExcel = exportToExcelInput != null && exportToExcelInput.equalsIgnoreCase("true");
            String showItemDetailsInput = parameters.get("showItemDetails");
            boolean showItemDetails = showItemDetailsInput != null && showItemDetailsInput.equalsIgnoreCase("true");
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
            boolean hasDate = fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty();
            boolean hasSequence = sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty();
            SalesByUserByType salesByUserByType = new SalesByUserByType();
            salesByUserByType.initialize(core, socket, exportToExcel);
            if(hasDate){
                try {
                    java.sql.Timestamp dateFrom = new java.sql.Timestamp(sdf.parse(URLDecoder.decode(fromDate, "UTF-8")).getTime());
                    java.sql.Timestamp dateTo = new java.sql.Timestamp(sdf.parse(URLDecoder.decode(toDate, "UTF-8")).getTime());
                    salesByUserByType.setByDates(dateFrom, dateTo);
                } catch (Exception ex) {
                }
            }else if(hasSequence){
                int sequenceNo = Integer.parseInt(sequence);
                java.util.ArrayList<Reset> allResets = new java.util.ArrayList<>(core.getResets());
                if(!allResets.isEmpty()){
                    for(Reset reset : allResets){
                        if(reset.sequence == sequenceNo && reset.till.equalsIgnoreCase(till)){
                            salesByUserByType.setByReset(reset);
                            break;
                        }
                    }
                }
            }else{
                sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
                return;
            }
            // showItemDetails is applied after the range and just before loadData, so it is in
            // place when the data loads.
            salesByUserByType.setShowItemDetails(showItemDetails);
            salesByUserByType.loadData();
            boolean success = salesByUserByType.getReportHtml();
            if(!success){
                String noDataHtml = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + "report_no_data.html");
                webServer.sendResponse(socket, noDataHtml);
            }
            if(exportToExcel){
                String fileName = salesByUserByType.getReportFileName();
                fileName = fileName.replace("\\", "/");
                webServer.sendHtmlExportFile(socket, fileName, "IE");
            }
        }
    }
    
    /**
     * Runs a per-user sales summary over a date range or a till reset, with optional graphs,
     * export and user filter. The core's removeFoodService setting picks SalesRepSummary when true
     * and ServerSummary when false.
     */
    public void generateSalesServerSummaryReport(){
        if(sessionTokenValid()){
            String fromDate = parameters.get("fromDate");
            fromDate = decodeJsonString(fromDate);
            String toDate = parameters.get("toDate");
            toDate = decodeJsonString(toDate);
            String sequence = parameters.get("sequence");
            String till = parameters.get("till");
            till = decodeJsonString(till);
            String showGraphsInput = parameters.get("showGraphs");
            String userName = parameters.get("selectedUserName");
            userName = decodeJsonString(userName);
            String exportToExcelInput = parameters.get("exportToExcel");
            boolean exportToExcel = exportToExcelInput != null && exportToExcelInput.equalsIgnoreCase("true");
            // Read from the core, not from the request, so the report class depends on server
            // configuration.
            boolean removeFoodService = core.getRemoveFoodService();
            boolean showGraphs = showGraphsInput != null && showGraphsInput.equalsIgnoreCase("true");
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
            boolean hasDate = fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty();
            boolean hasSequence = sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty();
            UserReportObject report;
            // Both classes share the UserReportObject base, so the remaining calls need no casts.
            if(removeFoodService){
                report = new SalesRepSummary();
            }else{
                report = new ServerSummary();
            }
            report.initialize(core, socket, exportToExcel);
            report.setShowGraphs(showGraphs);
            // A blank or missing user name is stored as the empty string rather than null.
            if(userName != null && !userName.trim().isEmpty()){
                report.setUserName(userName);
            }else{
                report.setUserName("");
            }
            if(hasDate){
                try {
                    java.sql.Timestamp dateFrom = new java.sql.Timestamp(sdf.parse(URLDecoder.decode(fromDate, "UTF-8")).getTime());
                    java.sql.Timestamp dateTo = new java.sql.Timestamp(sdf.parse(URLDecoder.decode(toDate, "UTF-8")).getTime());
                    report.setByDates(dateFrom, dateTo);
                } catch (Exception ex) {
                }
            }else if(hasSequence){
                int sequenceNo = Integer.parseInt(sequence);
                java.util.ArrayList<Reset> allResets = new java.util.ArrayList<>(core.getResets());
                if(!allResets.isEmpty()){
                    for(Reset reset : allResets){
                        if(reset.sequence == sequenceNo && reset.till.equalsIgnoreCase(till)){
                            report.setByReset(reset);
                            break;
                        }
                    }
                }
            }else{
                sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
                return;
            }
            // Loads after the user filter and range are set.
            report.loadData();
            boolean success = report.getReportHtml();
            if(!success){
                String noDataHtml = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + "report_no_data.html");
                webServer.sendResponse(socket, noDataHtml);
            }
            if(exportToExcel){
                String fileName = report.getReportFileName();
                fileName = fileName.replace("\\", "/");
                webServer.sendHtmlExportFile(socket, fileName, "IE");
            }
        }
    }
    
    /**
     * Runs DriverSummary over a date range or a till reset, with optional graphs, export and user
     * filter; the flow matches the sales server summary without the class choice.
     */
    public void generateSalesDriverSummaryReport(){
        if(sessionTokenValid()){
            String fromDate = parameters.get("fromDate");
            fromDate = decodeJsonString(fromDate);
            String toDate = parameters.get("toDate");
            toDate = decodeJsonString(toDate);
            String sequence = parameters.get("sequence");
            String till = parameters.get("till");
            till = decodeJsonString(till);
            String showGraphsInput = parameters.get("showGraphs");
            String userName = parameters.get("selectedUserName");
            userName = decodeJsonString(userName);
            String exportToExcelInput = parameters.get("exportToExcel");
            boolean exportToExcel = exportToExcelInput != null && exportToExcelInput.equalsIgnoreCase("true");
            boolean showGraphs = showGraphsInput != null && showGraphsInput.equalsIgnoreCase("true");
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
            boolean hasDate = fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty();
            boolean hasSequence = sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty();
            // Uses the UserReportObject base like the other user reports.
            UserReportObject report = new DriverSummary();
            report.initialize(core, socket, exportToExcel);
            report.setShowGraphs(showGraphs);
            // A blank user name becomes the empty string.
            if(userName != null && !userName.trim().isEmpty()){
                report.setUserName(userName);
            }else{
                report.setUserName("");
            }
            if(hasDate){
                try {
                    java.sql.Timestamp dateFrom = new java.sql.Timestamp(sdf.parse(URLDecoder.decode(fromDate, "UTF-8")).getTime());
                    java.sql.Timestamp dateTo = new java.sql.Timestamp(sdf.parse(URLDecoder.decode(toDate, "UTF-8")).getTime());
                    report.setByDates(dateFrom, dateTo);
                } catch (Exception ex) {
                }
            }else if(hasSequence){
                int sequenceNo = Integer.parseInt(sequence);
                java.util.ArrayList<Reset> allResets = new java.util.ArrayList<>(core.getResets());
                if(!allResets.isEmpty()){
                    for(Reset reset : allResets){
                        if(reset.sequence == sequenceNo && reset.till.equalsIgnoreCase(till)){
                            report.setByReset(reset);
                            break;
                        }
                    }
                }
            }else{
                sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
                return;
            }
            report.loadData();
            boolean success = report.getReportHtml();
            if(!success){
                String noDataHtml = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + "report_no_data.html");
                webServer.sendResponse(socket, noDataHtml);
            }
            if(exportToExcel){
                String fileName = report.getReportFileName();
                fileName = fileName.replace("\\", "/");
                webServer.sendHtmlExportFile(socket, fileName, "IE");
            }
        }
    }
    


    /**
     * Generate Sales By Customer Summary Report
     */
    public void generateSalesByCustomerSummaryReport() {
        // Without a valid session token nothing below runs and this handler sends nothing.
        if (!sessionTokenValid())
            return;

        String fromDate = decodeJsonString(parameters.get("fromDate"));
        String toDate = decodeJsonString(parameters.get("toDate"));
        String sequence = parameters.get("sequence");
        String till = decodeJsonString(parameters.get("till"));
        // The selected customer is decoded; blank or missing values become the empty string below.
        String selectedCustomer = decodeJsonString(parameters.get("selectedCustomer"));
        String exportToExcelStr = parameters.get("exportToExcel");
        boolean exportToExcel = (exportToExcelStr != null && exportToExcelStr.equalsIgnoreCase("true"));

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        boolean filterByDate = (fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty());
        boolean filterByReset = (sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty());

        // CustomerSalesSummary is used through the CustomerReportObject base.
        CustomerReportObject customerReport = new CustomerSalesSummary();
        customerReport.initialize(core, socket, exportToExcel);

        // The customer code is set before the range so it applies on either path.
        if (selectedCustomer != null && !selectedCustomer.trim().isEmpty())
            customerReport.setCustomerCode(selectedCustomer);
        else
            customerReport.setCustomerCode("");

        // Usual precedence: full date pair, then sequence with till, otherwise the JSON error and
        // return.
        if (filterByDate) {
            try {
                customerReport.setByDates(
                        new Timestamp(dateFormat.parse(URLDecoder.decode(fromDate, "UTF-8")).getTime()),
                        new Timestamp(dateFormat.parse(URLDecoder.decode(toDate, "UTF-8")).getTime()));
            } catch (Exception e) {
            }
        } else if (filterByReset) {
            int sequenceVal = Integer.parseInt(sequence);
            List<Reset> resets = new ArrayList<>(core.getResets());
            if (!resets.isEmpty()) {
                for (Reset reset : resets) {
                    if (reset.sequence == sequenceVal && reset.till.equalsIgnoreCase(till)) {
                        customerReport.setByReset(reset);
                        break;
                    }
                }
            }
        } else {
            sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
            return;
        }
        
        customerReport.loadData();
        boolean reportFound = customerReport.getReportHtml();
        
        if(!reportFound) {
            String myHtml = webServer.getHtml(webServer.getUserDir()+webServer.getPathSeparator()+"ZenveRelHtmlNew"+webServer.getPathSeparator()+"report_no_data.html");
            webServer.sendResponse(socket, myHtml);
        }
        
        // Export sends the file after any no-data page, backslashes turned into forward slashes.
        if(exportToExcel) {
            String path = customerReport.getReportFileName().replace("\\", "/");
            webServer.sendHtmlExportFile(socket, path, "IE");
        }
    }

    /**
     * SALES BY CUSTOMER DETAILED
     */
    public void generateSalesByCustomerDetailedReport() {
    	
        // Same flow as the customer summary handler, applied to SalesByCustomerDetailed.
        if (!sessionTokenValid())
            return;
        
        String fromDate = decodeJsonString(parameters.get("fromDate"));
        String toDate = decodeJsonString(parameters.get("toDate"));
        String sequence = parameters.get("sequence");
        String till = decodeJsonString(parameters.get("till"));
        String selectedCustomer = decodeJsonString(parameters.get("selectedCustomer"));
        String exportToExcelStr = parameters.get("exportToExcel");
        boolean exportToExcel = (exportToExcelStr != null && exportToExcelStr.equalsIgnoreCase("true"));

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        boolean filterByDate = (fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty());
        boolean filterByReset = (sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty());

        // The detailed report shares the CustomerReportObject base with the summary.
        CustomerReportObject customerReport = new SalesByCustomerDetailed();
        customerReport.initialize(core, socket, exportToExcel);

        // A blank customer becomes the empty string before the range is applied.
        if (selectedCustomer != null && !selectedCustomer.trim().isEmpty())
        	customerReport.setCustomerCode(selectedCustomer);
        else
        	customerReport.setCustomerCode("");

        if (filterByDate) {
            try {
            	customerReport.setByDates(
                        new Timestamp(dateFormat.parse(URLDecoder.decode(fromDate, "UTF-8")).getTime()),
                        new Timestamp(dateFormat.parse(URLDecoder.decode(toDate, "UTF-8")).getTime()));
            } catch (Exception e) {
            }
        } else if (filterByReset) {
            int sequenceVal = Integer.parseInt(sequence);
            List<Reset> resets = new ArrayList<>(core.getResets());
            if (!resets.isEmpty()) {
                for (Reset reset : resets) {
                    if (reset.sequence == sequenceVal && reset.till.equalsIgnoreCase(till)) {
                    	customerReport.setByReset(reset);
                        break;
                    }
                }
            }
        } else {
            sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
            return;
        }
        
        customerReport.loadData();
        boolean reportFound = customerReport.getReportHtml();
        
        if(!reportFound) {
            String myHtml = webServer.getHtml(webServer.getUserDir()+webServer.getPathSeparator()+"ZenveRelHtmlNew"+webServer.getPathSeparator()+"report_no_data.html");
            webServer.sendResponse(socket, myHtml);
        }
        
        if(exportToExcel) {
            String path = customerReport.getReportFileName().replace("\\", "/");
            webServer.sendHtmlExportFile(socket, path, "IE");
        }
        
    }

    /**
     * SALES BY ITEM CATEGORY
     */
    public void generateSalesByItemCategoryReport() {

        // Runs ItemCategories sales over a date range or a till reset, optionally limited to
        // selected categories, with optional export.
        if (!sessionTokenValid())
            return;
        
        String fromDate = decodeJsonString(parameters.get("fromDate"));
        String toDate = decodeJsonString(parameters.get("toDate"));
        String sequence = parameters.get("sequence");
        String till = decodeJsonString(parameters.get("till"));
        // selectedItemCategories goes through decodeJsonString only, with no extra URL decoding.
        String selectedItemCategories = decodeJsonString(parameters.get("selectedItemCategories"));
        String exportToExcelStr = parameters.get("exportToExcel");
        boolean exportToExcel = (exportToExcelStr != null && exportToExcelStr.equalsIgnoreCase("true"));

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        boolean filterByDate = (fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty());
        boolean filterByReset = (sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty());

        // Declared as ItemCategoryReportObject so setItemCategories is called on the base type.
        ItemCategoryReportObject itemCategoryReport = new ItemCategories();
        itemCategoryReport.initialize(core, socket, exportToExcel);

        // A blank selection becomes the empty string.
        if (selectedItemCategories != null && !selectedItemCategories.trim().isEmpty())
        	itemCategoryReport.setItemCategories(selectedItemCategories);
        else
        	itemCategoryReport.setItemCategories("");

        if (filterByDate) {
            try {
            	itemCategoryReport.setByDates(
                        new Timestamp(dateFormat.parse(URLDecoder.decode(fromDate, "UTF-8")).getTime()),
                        new Timestamp(dateFormat.parse(URLDecoder.decode(toDate, "UTF-8")).getTime()));
            } catch (Exception e) {
            }
        } else if (filterByReset) {
            int sequenceVal = Integer.parseInt(sequence);
            List<Reset> resets = new ArrayList<>(core.getResets());
            if (!resets.isEmpty()) {
                for (Reset reset : resets) {
                    if (reset.sequence == sequenceVal && reset.till.equalsIgnoreCase(till)) {
                    	itemCategoryReport.setByReset(reset);
                        break;
                    }
                }
            }
        } else {
            sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
            return;
        }
        
        itemCategoryReport.loadData();
        boolean reportFound = itemCategoryReport.getReportHtml();

        if(!reportFound) {
            String myHtml = webServer.getHtml(webServer.getUserDir()+webServer.getPathSeparator()+"ZenveRelHtmlNew"+webServer.getPathSeparator()+"report_no_data.html");
            webServer.sendResponse(socket, myHtml);
        }
        
        if(exportToExcel) {
            String path = itemCategoryReport.getReportFileName().replace("\\", "/");
            webServer.sendHtmlExportFile(socket, path, "IE");
        }

    }

    /**
     * SALES BY CUSTOMER TYPE REPORT
     */
    public void generateSalesByCustomerTypeReport() {

        // Runs CustomerTypes sales over a date range or a till reset, optionally limited to
        // selected customer types, with optional export.
        if (!sessionTokenValid())
            return;
        
        String fromDate = decodeJsonString(parameters.get("fromDate"));
        String toDate = decodeJsonString(parameters.get("toDate"));
        String sequence = parameters.get("sequence");
        String till = decodeJsonString(parameters.get("till"));
        // customerTypes is read raw, without decodeJsonString or URL decoding, and passed on as it
        // arrives.
        String selectedCustomerTypes = parameters.get("customerTypes");
        String exportToExcelStr = parameters.get("exportToExcel");
        boolean exportToExcel = (exportToExcelStr != null && exportToExcelStr.equalsIgnoreCase("true"));
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        boolean filterByDate = (fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty());
        boolean filterByReset = (sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty());
        
        // Uses the CustomerTypeReportObject base.
        CustomerTypeReportObject customerTypeReport = new CustomerTypes();
        customerTypeReport.initialize(core, socket, exportToExcel);
        
        // A blank selection becomes the empty string before the range is set.
        if (selectedCustomerTypes != null && !selectedCustomerTypes.trim().isEmpty())
        	customerTypeReport.setCustomerTypes(selectedCustomerTypes);
        else
        	customerTypeReport.setCustomerTypes("");

        if (filterByDate) {
            try {
            	customerTypeReport.setByDates(
                        new Timestamp(dateFormat.parse(URLDecoder.decode(fromDate, "UTF-8")).getTime()),
                        new Timestamp(dateFormat.parse(URLDecoder.decode(toDate, "UTF-8")).getTime()));
            } catch (Exception e) {
            }
        } else if (filterByReset) {
            int sequenceVal = Integer.parseInt(sequence);
            List<Reset> resets = new ArrayList<>(core.getResets());
            if (!resets.isEmpty()) {
                for (Reset reset : resets) {
                    if (reset.sequence == sequenceVal && reset.till.equalsIgnoreCase(till)) {
                    	customerTypeReport.setByReset(reset);
                        break;
                    }
                }
            }
        } else {
            sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
            return;
        }

        customerTypeReport.loadData();
        boolean reportFound = customerTypeReport.getReportHtml();

        if(!reportFound) {
            String myHtml = webServer.getHtml(webServer.getUserDir()+webServer.getPathSeparator()+"ZenveRelHtmlNew"+webServer.getPathSeparator()+"report_no_data.html");
            webServer.sendResponse(socket, myHtml);
        }
        
        if(exportToExcel) {
            String path = customerTypeReport.getReportFileName().replace("\\", "/");
            webServer.sendHtmlExportFile(socket, path, "IE");
        }

    }

    /**
     * REPORT ITEM LIST
     */
    public void generateItemsListReport() {

        // Runs the ItemsList report, optionally filtered by item type, with optional export; it
        // takes no range.
        if (!sessionTokenValid())
            return;
        
        ItemsList itemsList = new ItemsList();
        
        String exportToExcelStr = parameters.get("exportToExcel");
        // The item type filter is decoded text handed over as one string.
        String itemTypeFilter = decodeJsonString(parameters.get("selectedItemTypes"));
        boolean exportToExcel = (exportToExcelStr != null && exportToExcelStr.equalsIgnoreCase("true"));
        
        itemsList.initialize(core, socket, exportToExcel);
        // The filter is set after initialize and before loadData.
        itemsList.setItemTypeFilter(itemTypeFilter);
        
        itemsList.loadData();
        boolean reportFound = itemsList.getReportHtml();

        // Here the export file is sent before the no-data check, the reverse of the order the
        // sales handlers use.
        if(exportToExcel) {
            String path = itemsList.getReportFileName().replace("\\", "/");
            webServer.sendHtmlExportFile(socket, path, "IE");
        }
        
        // With export on, a no-data page may follow the export file on the same socket.
        if(!reportFound) {
            String myHtml = webServer.getHtml(webServer.getUserDir()+webServer.getPathSeparator()+"ZenveRelHtmlNew"+webServer.getPathSeparator()+"report_no_data.html");
            webServer.sendResponse(socket, myHtml);
        }

    }
    
    /**
     * REPORT ITEM VALUES
     */
    public void generateItemsValueReport() {

        // Runs the ItemsValue report with the same flow as generateItemsListReport: item type
        // filter, optional export, export file first, then the no-data check.
        if (!sessionTokenValid())
            return;
        
        ItemsValue itemsValue = new ItemsValue();
        
        String exportToExcelStr = parameters.get("exportToExcel");
        String itemTypeFilter = decodeJsonString(parameters.get("selectedItemTypes"));
        boolean exportToExcel = (exportToExcelStr != null && exportToExcelStr.equalsIgnoreCase("true"));
        
        itemsValue.initialize(core, socket, exportToExcel);
        // The item type filter is applied after initialize.
        itemsValue.setItemTypeFilter(itemTypeFilter);
        
        itemsValue.loadData();
        boolean reportFound = itemsValue.getReportHtml();
        
        // Export is sent before the no-data check, as in the items list handler.
        if(exportToExcel) {
            String path = itemsValue.getReportFileName().replace("\\", "/");
            webServer.sendHtmlExportFile(socket, path, "IE");
        }
        
        if(!reportFound) {
            String myHtml = webServer.getHtml(webServer.getUserDir()+webServer.getPathSeparator()+"ZenveRelHtmlNew"+webServer.getPathSeparator()+"report_no_data.html");
            webServer.sendResponse(socket, myHtml);
        }

    }

    /**
     * Stock Items Report
     */
    public void generateStockItemsReport() {
        // Runs the StockItems report with no parameters and no export.
        if (!sessionTokenValid())
            return;

        // A fresh report per request; only the no-data case is answered here.
        StockItems stockItem = new StockItems();
        stockItem.initialize(core, socket, false);
        stockItem.loadData();
        
        boolean reportFound = stockItem.getReportHtml();
        
        if(!reportFound) {
            String myHtml = webServer.getHtml(webServer.getUserDir()+webServer.getPathSeparator()+"ZenveRelHtmlNew"+webServer.getPathSeparator()+"report_no_data.html");
            webServer.sendResponse(socket, myHtml);
        }
    }

    /**
     * This is a method of generating an inventory counts report.
     */
    public void generateInventoryCountsReport() {

        // Authenticate.
        if (!sessionTokenValid())
            return;

        // Get some things started.
        String html = webServer.getTemplateHtml("inventory_counts.tmpl");
        // The finished page is sent to the client and then passed to writeFileAppend with this
        // path under the report folder.
        String fileName = core.getWebServer().getReportPath() + "inventory_counts.html";

        // Clear error message block.
        html = Utility.replaceDataTag(html, "ErrorMessage", "");

        // Set up data block for each required datatag.
        String objects = Utility.getBlock("Objects", html);
        // Each Object tag in the template's Objects block names one search. Entry i of names,
        // searches and lists all describe that same object, so the three arrays must keep the
        // template order.
        Vector objectList = Utility.getTaggedList("Object", objects);
        int count = objectList.size();
        String[] names = new String[count];
        SearchObject[] searches = new SearchObject[count];
        Vector[] lists = new Vector[count];
        for (int i = 0; i < count; i++) {
            String name = (String) objectList.get(i);
            // ObjectName is read from each Object definition; the full definition text is what
            // builds the SearchObject.
            names[i] = Utility.getTag("ObjectName", name);
            // Collect the items of every adjustment session found.
            searches[i] = new SearchObject(name);
            // The cast below requires every entry returned for these searches to be an
            // AdjustmentSession; any other entry type fails with ClassCastException.
            Vector list = core.getObjectList(searches[i]);
            Vector values2 = new Vector();
            int itemCount = list.size();
            for (int j = 0; j < itemCount; j++) {
                AdjustmentSession session = (AdjustmentSession) list.get(j);
                values2.addAll(session.itemList);
            }
            // lists[i] holds the items of all sessions, in session order, not the sessions
            // themselves.
            lists[i] = values2;
        }

        // Set each data block to display.
        String html2;
        // The header block is filled once from the first object only. With no Object tags the
        // template is used as it is and no data block is filled.
        if (count > 0) {
            html2 = webServer.addDataBlock(html, "HeaderBlock", searches[0], lists[0],
                    false, searches, lists, 0, parameters);
        } else
            html2 = html;
        // Each call fills the DataBlock with the i-th search and list, passing every search, every
        // list and the index i along.
        for (int i = 0; i < count; i++) {
            html2 = webServer.addDataBlock(html2, "DataBlock", searches[i], lists[i],
                    false, searches, lists, i, parameters);
        }

        // Clean up and send response.
        html2 = Utility.replaceDataTag(html2, "Selected", "");
        // Leftover Selected tags and the Objects definition block are removed so neither appears
        // in the page.
        html2 = Utility.replaceBlock(html2, "Objects", "");
        // The page is sent before it is written, so a failure writing the file does not stop the
        // response.
        core.getWebServer().sendHtmlResponse(socket, html2, true, true);
        core.getWebServer().writeFileAppend(fileName, html2);

    }

    /**
     * This is a method of generating a report for inventory adjustments.
     */
    public void generateInventoryAdjustmentsReport() {
        // Authenticate.
        if (!sessionTokenValid())
            return;

        // Get some things started.
        String html = webServer.getTemplateHtml("inventory_adjustments.tmpl");
        // Same path-building as the counts report, under the inventory_adjustments.html name.
        String fileName = core.getWebServer().getReportPath() + "inventory_adjustments.html";

        // Clear error message block.
        html = Utility.replaceDataTag(html, "ErrorMessage", "");

        // Set up data block for each required datatag.
        ArrayList<String> sessions = new ArrayList<String>();
        // sessionID is handled either as one String or, otherwise, as a list of strings through an
        // unchecked cast.
        Object object = parameters.get("sessionID");
        if (object instanceof String)
            sessions.add((String) object);
        else
            sessions = (ArrayList<String>) (Object) parameters.get("sessionID");
        // selectedRow picks which session id is used. With sessionID values [A, B] and selectedRow
        // 1, session B is reported.
        String selectedValue = parameters.get("selectedRow");
        int row = -1;
        // A missing, empty or non-numeric row leaves row at -1, which selects no session.
        if (selectedValue != null && !selectedValue.isEmpty()) {
            try {
                row = Integer.parseInt(selectedValue);
            } catch (Exception e) {
                // Just to prevent error.
            }
        }
        String session = "";
        // An out-of-range row, such as 2 with two sessions, also leaves the session empty.
        if (row >= 0 && row < sessions.size())
            session = sessions.get(row);
        String objects = Utility.getBlock("Objects", html);
        Vector objectList = Utility.getTaggedList("Object", objects);
        int count = objectList.size();
        SearchObject[] searches = new SearchObject[count];
        Vector[] lists = new Vector[count];
        for (int i = 0; i < count; i++) {
            String name = (String) objectList.get(i);
            searches[i] = new SearchObject(name);
            ((SearchField) searches[i].searchFields.get(0)).value = session;
            // The list is used as returned, with no flattening, unlike the counts report.
            Vector list = core.getObjectList(searches[i]);
            lists[i] = list;
        }

        // Set each data block to display.
        for (int i = 0; i < count; i++) {
            // Every object fills its own DataBlock in template order; there is no separate header
            // block here.
            html = webServer.addDataBlock(html, "DataBlock", searches[i], lists[i],
                    false, searches, lists, i, parameters);
        }

        // Clean up and send response.
        html = Utility.replaceDataTag(html, "Selected", "");
        html = Utility.replaceBlock(html, "Objects", "");
        // Sent first, then passed to writeFileAppend with the report path.
        core.getWebServer().sendHtmlResponse(socket, html, true, true);
        core.getWebServer().writeFileAppend(fileName, html);
    }

    /**
     * Inventory Transactions Report
     */
    public void generateInventoryTransactionReport() {
        // Authenticate.
        if (!sessionTokenValid())
            return;

        // Wrap in try catch block
        try {
            // Get some things started.
            String html = webServer.getTemplateHtml("inventory_transactions.tmpl");
            // The whole handler sits in one try block, so any exception below ends in the no-data
            // page.
            String fileName = core.getWebServer().getReportPath() + "inventory_transactions.html";

            // Clear error message block.
            html = Utility.replaceDataTag(html, "ErrorMessage", "");

            // Get dates and replace datatags.
            String fromDate = decodeJsonString(parameters.get("fromDate"));
            String toDate = decodeJsonString(parameters.get("toDate"));
            // Dates are URL-decoded and then extended with seconds below, so they stay text all
            // the way to core.getObjectByDate.
            fromDate = URLDecoder.decode(fromDate, "UTF-8");
            toDate = URLDecoder.decode(toDate, "UTF-8");
            // Adding ":00" turns yyyy-MM-dd HH:mm into yyyy-MM-dd HH:mm:00.
            fromDate += ":00";
            toDate += ":00";
            // Both dates are HTML-escaped before going into the page, because they come straight
            // from the request.
            html = Utility.replaceDataTag(html, "FromDate", escapeHtml(fromDate));
            html = Utility.replaceDataTag(html, "ThruDate", escapeHtml(toDate));

            // Get item code String if present, if not set it to empty String.
            String itemCodeString = parameters.get("itemCodes");
            // itemCodes is passed on raw, without URL decoding; when absent it becomes the empty
            // string.
            if(itemCodeString == null)
                itemCodeString = "";

            // Set up data block for each required datatag.
            String objects = Utility.getBlock("Objects", html);
            // One search per Object tag, in template order, as in the other inventory reports.
            Vector objectList = Utility.getTaggedList("Object", objects);
            int count = objectList.size();
            String[] objectNames = new String[count];
            SearchObject[] searchObjects = new SearchObject[count];
            Vector[] objectLists = new Vector[count];
            for (int i = 0; i < count; i++) {
                // Only the ObjectName of each definition is used here, and it names what
                // getObjectByDate fetches.
                objectNames[i] = Utility.getTag("ObjectName", (String) objectList.get(i));
                // Get the objects of this name between the dates, sorted by date.
                Vector list = core.getObjectByDate(objectNames[i], fromDate, toDate, itemCodeString);
                objectLists[i] = list;
                // Null or empty results are left unsorted, and each list, even a null one, is
                // still passed to addDataBlock.
                if (list != null && !list.isEmpty())
                    Collections.sort(objectLists[i], new InventoryTransactionDateCompare());
            }

            // Set each data block to display.
            for (int i = 0; i < count; i++) {
                // Each object fills one DataBlock with its own list and index.
                html = webServer.addDataBlock(html, "DataBlock", searchObjects[i],
                        objectLists[i], false, searchObjects, objectLists, i, parameters);
            }

            // Clean up and send response.
            html = Utility.replaceDataTag(html, "Selected", "");
            html = Utility.replaceBlock(html, "Objects", "");
            // Sent to the client before the file write.
            core.getWebServer().sendHtmlResponse(socket, html, true, true);
            core.getWebServer().writeFileAppend(fileName, html);
        } catch (Exception e) {
            // Any exception in the block, such as a failed URL decode, sends the no-data page and
            // then hands the exception to core.raiseException.
            String myHtml = webServer.getHtml(webServer.getUserDir()+webServer.getPathSeparator()+"ZenveRelHtmlNew"+webServer.getPathSeparator()+"report_no_data.html");
            webServer.sendResponse(socket, myHtml);
            core.raiseException(e);
        }
    }

    /**
     * Replaces the five characters that are special in HTML text and attributes: & < > " and '.
     * For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null input returns "".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // The single quote uses the numeric form &#39;, which both HTML and XML parsers
                // accept.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


    
    /**
     * Runs ZOutSummary over a date range or a till reset, with optional graphs and export. A
     * non-empty till name is also resolved to a Till object for the report, and a PDF is requested
     * after the HTML.
     */
    public void generateZOutSummaryReport(){
        
        if (sessionTokenValid()) {
            
            String fromDateString = this.decodeJsonString(parameters.get("fromDate"));
            String toDateString = this.decodeJsonString(parameters.get("toDate"));
            // Unlike most handlers, sequence here goes through decodeJsonString before parseInt.
            String sequenceNumber = this.decodeJsonString(parameters.get("sequence"));
            String Till = this.decodeJsonString(parameters.get("till"));
            
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            boolean searchByDates = false;
            boolean searchBySequence = false;
            boolean grpahs = false;
            boolean exportToExcel = false;
            
            // Both dates must be non-blank for the date path.
            searchByDates = ((fromDateString!=null) && !fromDateString.trim().isEmpty())
                          &&((toDateString!=null) && !toDateString.trim().isEmpty());
            
            // Sequence and till must both be non-blank for the reset path.
            searchBySequence = ((sequenceNumber!=null) && !sequenceNumber.trim().isEmpty())
                            && ((Till!=null) && !Till.trim().isEmpty());
           
            String showGraphs = parameters.get("showGraphs");
            if (showGraphs!=null)
                if (showGraphs.equalsIgnoreCase("true"))
                    grpahs = true;
            
            String exportToExcelString = parameters.get("exportToExcel");
            if (exportToExcelString!=null)
                if (exportToExcelString.equalsIgnoreCase("true"))
                    exportToExcel = true;
            
            // initialize gets the export flag, and graphs are set right after.
            ZOutSummary z = new ZOutSummary();
            z.initialize(core, socket, exportToExcel);
            z.setShowGraphs(grpahs);
            
            // Dates win over a sequence. Neither gives the JSON error and return before the till
            // lookup runs.
            if(searchByDates){
                try {
                    Timestamp startDate = new Timestamp(dateFormat.parse(URLDecoder.decode(fromDateString, "UTF-8")).getTime());
                    Timestamp endDate = new Timestamp(dateFormat.parse(URLDecoder.decode(toDateString, "UTF-8")).getTime());
                    z.setByDates(startDate, endDate);
                } catch (Exception ex) {}
            }
            
            else if (searchBySequence){
                // A non-integer sequence throws here and is not caught.
                int seqNum = Integer.parseInt(sequenceNumber);
                ArrayList<Reset> ress = new ArrayList<Reset>(core.getResets());
				if (!ress.isEmpty())
				    for (Reset reset : ress)
				        if (reset.sequence == seqNum) 
				            if (reset.till.equalsIgnoreCase(Till)) { 
				                z.setByReset(reset); 
				                break; 
				            }
            }
            
            else {
                sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
                return;
            }
            
            // A non-empty till name is also looked up in the tills list, ignoring case, and the
            // first match is given to the report as a Till object. This happens on the date path
            // too.
            if(!Till.isEmpty()){
                Till foundTill = null;
                POSDataContainer tills = core.getTillsList();
                // A linear scan over the tills container, stopping at the first name match.
                for(int a=0; a<tills.size(); a++){
                    Till t = (Till)tills.get(a);
                    if(t.name.equalsIgnoreCase(Till)){
                        foundTill = t;
                        break;
                    }
                }
                // An unknown till name leaves the report's till unset, with no error sent.
                if(foundTill!=null){
                    z.setTill(foundTill);
                }
            }
            
            z.loadData();
            boolean hasData = z.getReportHtml();
            // The PDF is requested whatever the HTML result was, and its return value is not used.
            z.getReportPdf();
            
            if (hasData == false){
                String htmlReport = this.webServer.getHtml(this.webServer.getUserDir() 
	                    + this.webServer.getPathSeparator()
	                    + "ZenveRelHtmlNew" 
	                    + this.webServer.getPathSeparator() 
	                    + "report_no_data.html" );
	            this.webServer.sendResponse(this.socket, htmlReport);
            }
            // Export sends the file after any no-data page, backslashes turned into forward
            // slashes.
            if (exportToExcel) {
                String reportFileName = z.getReportFileName().replace("\\", "/");
                this.webServer.sendHtmlExportFile(socket, reportFileName, "IE");
            }
        }
    }
    
    /**
     * Runs ZOutCloudSummary for a location over a date range, with optional graphs and export.
     * There is no reset path and no error for missing dates: without a full date pair the report
     * loads with no range.
     */
    public void generateZOutCloudSummaryReport(){
        
        if (this.sessionTokenValid()) {
            
            String fromDateString = this.decodeJsonString(this.parameters.get("fromDate"));
            String toDateString = this.decodeJsonString(this.parameters.get("toDate"));
            // selectedLocations is decoded and given to the report as one string.
            String location = this.decodeJsonString(this.parameters.get("selectedLocations"));
                    
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            boolean searchByDates = false;
            boolean grpahs = false;
            boolean exportToExcel = false;
            
            // Both dates must be non-blank for any range to be set.
            searchByDates = ((fromDateString!=null) 
                          && !fromDateString.trim().isEmpty())
                          && ((toDateString != null)
                          && !toDateString.trim().isEmpty());
            
            String show = this.parameters.get("showGraphs");
            if (show != null ){
                if(show.equalsIgnoreCase("true"))
                    grpahs = true;
            }
            
            String toExcel = this.parameters.get("exportToExcel");
            if (toExcel!=null)
                if (toExcel.equalsIgnoreCase("true"))
                    exportToExcel = true;
            
            // The location is set before initialize, and graphs after it.
            ZOutCloudSummary z = new ZOutCloudSummary();
            // setLocation receives the decoded text as it is.
            z.setLocation(location);
            z.initialize(core, socket, exportToExcel);
            z.setShowGraphs(grpahs);
            
            // Date parse failures are swallowed; the report still loads.
            if (searchByDates){
              try {
                  Timestamp startDate = new Timestamp(dateFormat.parse(URLDecoder.decode(fromDateString, "UTF-8")).getTime());
                  Timestamp endDate = new Timestamp(dateFormat.parse(URLDecoder.decode(toDateString, "UTF-8")).getTime());
                  z.setByDates(startDate, endDate);
              } catch (Exception ex) {}
            }
            // Loads whether or not a range was set.
            z.loadData();
            boolean hasData = z.getReportHtml();
            if (!hasData) {
                String htmlReport = this.webServer.getHtml(this.webServer.getUserDir() 
                        + this.webServer.getPathSeparator() 
                        + "ZenveRelHtmlNew"
                        + this.webServer.getPathSeparator() 
                        + "report_no_data.html");
                this.webServer.sendResponse(this.socket, htmlReport);
                }
            if (exportToExcel) {
                String reportFile = z.getReportFileName().replace("\\", "/");
                this.webServer.sendHtmlExportFile(this.socket, reportFile, "IE");
            }
        
        }
    }
    
    /**
     * Renders one signed receipt. A receiptId that is present and not -1 is used whole as the
     * tender id and, divided by 1000, as the invoice number. A missing id or -1 sends nothing.
     */
    public void generateSignatureReceiptReport(){
        
        if (this.sessionTokenValid()) {

            String selectedReceiptId = this.parameters.get("receiptId");
            // A missing receiptId leaves the request unanswered by this handler.
            if (selectedReceiptId!=null) {
                // The text -1 stands for no receipt selected and is skipped.
                if (!selectedReceiptId.equalsIgnoreCase("-1")) {
                    
                    // parseInt throws on a non-numeric receiptId, and nothing here catches it.
                    int receiptId = Integer.parseInt(selectedReceiptId);
                    String width = this.parameters.get("signatureWidth");
                    String signatureFile = "";
                    try{
                    // signatureWidth is passed as text; getSignatureFile uses 660 when it is null.
                    // Any exception leaves the file name empty.
                    signatureFile = this.getSignatureFile(receiptId, width);
                    }
                    catch(Exception ex){}
                    
                    // Declared as SignatureReceiptBase so the order, tender and signature setters
                    // are called on the base type.
                    SignatureReceiptBase signatureReceiptReport = new SignatureReceipt();
                    signatureReceiptReport.initialize(core, socket, false);
                    // loadData runs before the order, tender and signature file are set;
                    // getReportHtml comes after all of them.
                    signatureReceiptReport.loadData();
                    // the receipt id carries the invoice number above its last three digits
                    int invoice = receiptId/1000;
                    // Example: receiptId 123045 gives invoice 123 for core.getOrder, while the
                    // whole 123045 is the tender id below.
                    Order order = core.getOrder(invoice, true);
                    // The same id looks up the tender whose signature the image was drawn from.
                    Tender tender = core.getTenderDetail(receiptId);
                    signatureReceiptReport.setSelectedOrder(order);
                    signatureReceiptReport.setSelectedTender(tender);
                    signatureReceiptReport.setSignatureFileName(signatureFile);
                    boolean hasData = signatureReceiptReport.getReportHtml();
                    
                    // Only the no-data case is answered here.
                    if (!hasData) {
                        String htmlReport = this.webServer.getHtml(this.webServer.getUserDir() 
                                                                 + this.webServer.getPathSeparator()
                                                                 + "ZenveRelHtmlNew" 
                                                                 + this.webServer.getPathSeparator() 
                                                                 + "report_no_data.html" );
                        this.webServer.sendResponse(this.socket, htmlReport);
                    }
                }
            }
            
        }
        
    }
    
    /**
     * Builds the signature receipt search page from the template at path under ZenveRelHtmlNew.
     * With receiptSearch present it fills rows of matching signed tenders and echoes the entered
     * dates; without it, it shows an empty table and today as the default range. It does not check
     * the session token itself.
     */
    public String getReportSignatureHtml(){
        
        // path is appended directly to the folder name, with no separator added here.
        String reportSignatureHtml = this.webServer.getHtml(webServer.getUserDir() 
               + webServer.getPathSeparator() 
               + "ZenveRelHtmlNew" + path);
        
        String receiptSearch = parameters.get("receiptSearch");
        String startingDate = parameters.get("startingDate");
        String endingDate = parameters.get("endingDate");
        
        // Dates on the page use the server's configured date format.
        SimpleDateFormat dateFormat = new SimpleDateFormat(webServer.getDateFormat());
        
        // The mere presence of receiptSearch selects the search view; its value is not read.
        if (receiptSearch != null) {
            
            // The rows are built from the template before its ReceiptRow block is replaced, so
            // getReceiptTableRows reads the unmodified row template.
            reportSignatureHtml = Utility.replaceBlock(reportSignatureHtml, "ReceiptRow", 
                                       getReceiptTableRows(reportSignatureHtml, parameters));
            reportSignatureHtml = Utility.replaceDataTag(reportSignatureHtml, "SignatureFileName", "images/spacer.gif");
            // The entered dates come back from the request, so they are HTML-escaped before being
            // written into the page.
            reportSignatureHtml = Utility.replaceDataTag(reportSignatureHtml, "StartingDate", escapeHtml(startingDate));
            reportSignatureHtml = Utility.replaceDataTag(reportSignatureHtml, "EndingDate", escapeHtml(endingDate));
            reportSignatureHtml = Utility.replaceDataTag(reportSignatureHtml, "datePickerFormat", webServer.getDatePickerFormat());
            // -1 marks that no receipt is selected yet, the same value
            // generateSignatureReceiptReport skips.
            reportSignatureHtml = Utility.replaceDataTag(reportSignatureHtml, "ReceiptSelected", "-1");
            
        }
        else {
            // The default range spans today, from the date plus 00:00 AM to the date plus 11:59
            // PM, in the server's date format.
            reportSignatureHtml = Utility.replaceDataTag(reportSignatureHtml, "StartingDate", dateFormat.format(new Date().getTime()) + " 00:00 AM");
            reportSignatureHtml = Utility.replaceDataTag(reportSignatureHtml, "EndingDate", dateFormat.format(new Date().getTime()) + " 11:59 PM");
            reportSignatureHtml = Utility.replaceDataTag(reportSignatureHtml, "datePickerFormat", webServer.getDatePickerFormat());
            reportSignatureHtml = Utility.replaceDataTag(reportSignatureHtml, "ReceiptSelected", "-1");
            reportSignatureHtml = Utility.replaceBlock(reportSignatureHtml, "ReceiptRow", "");
            reportSignatureHtml = Utility.replaceDataTag(reportSignatureHtml, "SignatureFileName", "images/spacer.gif");
            // defaultDate is filled only in the initial view.
            reportSignatureHtml = Utility.replaceDataTag(reportSignatureHtml, "defaultDate", dateFormat.format(new Date().getTime()));
        }
        return reportSignatureHtml;
    }
    
    /**
     * Builds the HTML rows for signed tenders in orders invoiced within the requested range. Each
     * tender's amount is netted against its status-T tenders, and the net is filtered by the
     * optional amount range. Any parse failure returns an empty string.
     */
    private String getReceiptTableRows(String reportSignatureHtml, Hashtable params){
        
        SimpleDateFormat dateFormat = new SimpleDateFormat(this.webServer.getDateFormat());
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
        // Positive values format as $ 30.00; negatives use the separate pattern and format as
        // -5.00, without the dollar sign.
        DecimalFormat amountFormat = new DecimalFormat("$ ####0.00;-####0.00");
        StringBuilder builder = new StringBuilder();
        String html = "";
        Timestamp startDate = null;
        Timestamp endDate = null;
        double rangeFrom = 0;
        double rangeTo = 0;
        
        
        String amountFrom = (String)params.get("amountFrom");
        String amountTo = (String)params.get("amountTo");
        String startingDate = (String)params.get("startingDate");
        String endingDate = (String)params.get("endingDate");
        
        try{
            
            // The dates use the server date format followed by a 12-hour time and AM/PM marker,
            // the same shape getReportSignatureHtml writes as defaults.
            SimpleDateFormat temp = new SimpleDateFormat(this.webServer.getDateFormat() + " hh:mm aa");
            startDate = new Timestamp(temp.parse(startingDate).getTime());
            endDate = new Timestamp(temp.parse(endingDate).getTime());
            
            // Amount bounds are parsed only when both are present; otherwise both stay 0 and the
            // range test below is skipped.
            if ((amountFrom != null) && !amountFrom.isEmpty())
                if ((amountTo != null) && !amountTo.isEmpty()) {
                    
                    // RegionalDecimalFormat converts the bounds from their regional text form.
                    RegionalDecimalFormat df = new RegionalDecimalFormat("#.##");
                    rangeFrom = df.convertRegionalTextToDecimal(df, amountFrom);
                    rangeTo = df.convertRegionalTextToDecimal(df, amountTo);
                }
        }
        catch(Exception ex){
            // Any failure clears both dates, which makes the method return an empty string below.
            startDate = null;
            endDate = null;
            rangeFrom = 0;
        }
        
        // No rows are built unless both dates parsed.
        if (startDate!=null) {
            if (endDate != null) {
                
                // The row template is the contents of the ReceiptRow data block.
                String rowTemplate = Utility.getDataBlockContents("ReceiptRow", reportSignatureHtml);
                // The core is given the dates and both bounds, which may be 0 when no amount range
                // was given.
                Vector orders = core.getSignatureOrders(startDate, endDate, rangeFrom, rangeTo);
                
                Tender tender;
                Order order;
                
                for (int a = 0; a < orders.size(); a++){
                    
                    order = (Order)orders.get(a);
                    
                    // Every tender of every returned order is examined, so one order can produce
                    // several rows.
                    for(int b=0; b<order.tenderings.size(); b++){
                        
                        tender = (Tender)order.tenderings.get(b);
                        
                        // Only tenders carrying signature data become rows; an empty signature
                        // skips the tender.
                        if (!tender.signature.isEmpty()){
                            
                            double amount = tender.amount;
                            int tenderMasterId = tender.id;
                            double refundAmount = 0d;
                            
                            // tenders with status "T" that point back to this tender reduce its amount
                            for(int c=0; c<order.tenderings.size(); c++) {
                                
                                Tender t = (Tender)order.tenderings.get(c);
                                
                                // Example: a signed charge of 50.00 with one status-T tender of
                                // 20.00 whose masterId is this tender's id gives refundAmount
                                // -20.00 and a net of 30.00.
                                if (t.status.compareToIgnoreCase("T") == 0)
                                    if (t.masterId == tenderMasterId)
                                         refundAmount = refundAmount + (t.amount * -1d);
                            }
                            
                            // The range test uses the net amount and is inclusive: with bounds 10
                            // and 30, nets of 10 and 30 are kept and 30.01 is skipped. It applies
                            // only when both bounds were given.
                            if ((amountFrom != null) && !amountFrom.isEmpty())
                                    if ((amountTo != null) && !amountTo.isEmpty())
                                    
                                    if ((amount + refundAmount < rangeFrom || amount + refundAmount > rangeTo)) {
                                        continue;
                                    }
                            
                            // Orders without an invoice date produce no row, since both the date
                            // and time cells come from it.
                            if(order.dateInvoiced != null){    
                            
                                html = rowTemplate;
                                // Row ids use the order index a, so two signed tenders in one
                                // order share RowId, TenderRowId and receiptVoidedId values.
                                html = Utility.replaceDataTag(html, "RowId", "row" + a);
                                html = Utility.replaceDataTag(html, "ReceiptDate", dateFormat.format(order.dateInvoiced));
                                html = Utility.replaceDataTag(html, "ReceiptTime", timeFormat.format(order.dateInvoiced));
                                html = Utility.replaceDataTag(html, "Server", order.user.trim() + "");
                                html = Utility.replaceDataTag(html, "OrderNumber", order.orderNumber + "");
                                // The amount shown is the net after status-T tenders, the same
                                // figure the range test used.
                                html = Utility.replaceDataTag(html, "ReceiptAmount", amountFormat.format(amount + refundAmount));
                                html = Utility.replaceDataTag(html, "Reference", tender.reference);
                                html = Utility.replaceDataTag(html, "TenderRowId", "tenderRow" + a);
                                html = Utility.replaceDataTag(html, "TenderId", tender.id + "");
                                html = Utility.replaceDataTag(html, "receiptVoidedId", "receiptVoided" + a);
                                
                                
                                // Status V, ignoring case, marks the row as voided; every other
                                // status gives false.
                                if (tender.status.equalsIgnoreCase("V")){
                                    html = Utility.replaceDataTag(html, "receiptVoided", "true");
                                }
                                else {
                                    html = Utility.replaceDataTag(html, "receiptVoided", "false");
                                }

                                builder.append(html);
                            }    
                        }
                    }
                }
            }
        }
        
        return builder.toString();
    
    }
    
    /**
     * Runs the Gratuity report over a date range or a till reset, with optional export. Unlike
     * most handlers here, a request with neither filter is not rejected: the report loads with no
     * range.
     */
    public void generateGratuityReport(){
        if (!sessionTokenValid())
            return;
        boolean exportToExcel = false;
        String exportToExcelString = parameters.get("exportToExcel");
        if (exportToExcelString!=null)
            if (exportToExcelString.equalsIgnoreCase("true"))
                exportToExcel = true;
        
        String fromDateString = this.decodeJsonString(parameters.get("fromDate"));
        String toDateString = this.decodeJsonString(parameters.get("toDate"));
        // sequence stays raw until parseInt.
        String sequenceNumber = parameters.get("sequence");
        String Till = this.decodeJsonString(parameters.get("till"));
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        boolean searchByDates = false;
        boolean searchBySequence = false;

        searchByDates = ((fromDateString!=null) && !fromDateString.trim().isEmpty())
                      &&((toDateString!=null) && !toDateString.trim().isEmpty());

        searchBySequence = ((sequenceNumber!=null) && !sequenceNumber.trim().isEmpty())
                        && ((Till!=null) && !Till.trim().isEmpty());

        // initialize gets the export flag before any range is set.
        Gratuity gratuityReport = new Gratuity();
        gratuityReport.initialize(core, socket, exportToExcel);
        
        // The inner null checks repeat what searchByDates already required, so the date path runs
        // whenever searchByDates is true.
        if (searchByDates){
            if (fromDateString != null){
                if (toDateString != null){
                    try {
                        Timestamp startDate = new Timestamp(dateFormat.parse(URLDecoder.decode(fromDateString, "UTF-8")).getTime());
                        Timestamp endDate = new Timestamp(dateFormat.parse(URLDecoder.decode(toDateString, "UTF-8")).getTime());
                        gratuityReport.setByDates(startDate, endDate);
                    } catch (Exception ex) {
                    }
                }
            }
        }
        else if (searchBySequence){
            // A non-integer sequence throws here and is not caught.
            int seqNum = Integer.parseInt(sequenceNumber);
            ArrayList<Reset> ress = new ArrayList<Reset>(core.getResets());
            if (!ress.isEmpty()) {
                for (Reset reset : ress) {
                    if (reset.sequence == seqNum){ 
                        if (reset.till.equalsIgnoreCase(Till)){ 
                            gratuityReport.setByReset(reset); 
                            break; 
                        }
                    }
                }
            }
        }
        
        // Loads with whatever range was set, possibly none.
        gratuityReport.loadData();
        boolean hasData = gratuityReport.getReportHtml();
        
        if (!hasData) {
            String htmlReport = this.webServer.getHtml(this.webServer.getUserDir() 
                + this.webServer.getPathSeparator()
                + "ZenveRelHtmlNew" 
                + this.webServer.getPathSeparator() 
                + "report_no_data.html" );
            this.webServer.sendResponse(this.socket, htmlReport);
            }
            
        if (exportToExcel) {
            String reportFile = gratuityReport.getReportFileName().replace("\\", "/");
            this.webServer.sendHtmlExportFile(this.socket, reportFile, "IE");
            }
        }
    
    /**
     * Runs the SalesTax report over a date range or a till reset, with optional export. With
     * neither filter it loads with no range rather than returning an error.
     */
    public void generateSaleTaxReport(){
        
        if (sessionTokenValid()) {
            boolean exportToExcel = false;
            String exportToExcelString = parameters.get("exportToExcel");
            if (exportToExcelString!=null)
                if (exportToExcelString.equalsIgnoreCase("true"))
                    exportToExcel = true;
            
            String fromDateString = this.decodeJsonString(parameters.get("fromDate"));
            String toDateString = this.decodeJsonString(parameters.get("toDate"));
            String sequenceNumber = parameters.get("sequence");
            String Till = this.decodeJsonString(parameters.get("till"));

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            boolean searchByDates = false;
            boolean searchBySequence = false;

            searchByDates = ((fromDateString!=null) && !fromDateString.trim().isEmpty())
                          &&((toDateString!=null) && !toDateString.trim().isEmpty());

            searchBySequence = ((sequenceNumber!=null) && !sequenceNumber.trim().isEmpty())
                            && ((Till!=null) && !Till.trim().isEmpty());

            // A fresh report per request, initialized with the export flag.
            SalesTax salesTaxReport = new SalesTax();
            salesTaxReport.initialize(core, socket, exportToExcel);

            if (searchByDates){
                if (fromDateString != null) {
                    if (toDateString != null) {
                        try {
                            Timestamp startDate = new Timestamp(dateFormat.parse(URLDecoder.decode(fromDateString, "UTF-8")).getTime());
                            Timestamp endDate = new Timestamp(dateFormat.parse(URLDecoder.decode(toDateString, "UTF-8")).getTime());
                            salesTaxReport.setByDates(startDate, endDate);
                        } catch (Exception ex) {}
                    }
                }
            }
            else if (searchBySequence){
                int seqNum = Integer.parseInt(sequenceNumber);
                ArrayList<Reset> ress = new ArrayList<Reset>(core.getResets());
                if (!ress.isEmpty()){
                    for (Reset reset : ress){
                        if (reset.sequence == seqNum){ 
                            if (reset.till.equalsIgnoreCase(Till)){
                                salesTaxReport.setByReset(reset); 
                                break; 
                            }
                        }
                    }
                }
            }
            // Loads with the chosen range, or none when neither filter was usable.
            salesTaxReport.loadData();
            boolean hasData = salesTaxReport.getReportHtml();
            if (!hasData){
                String htmlReport = this.webServer.getHtml(this.webServer.getUserDir() 
                    + this.webServer.getPathSeparator()
                    + "ZenveRelHtmlNew" 
                    + this.webServer.getPathSeparator() 
                    + "report_no_data.html" );
                this.webServer.sendResponse(this.socket, htmlReport);
            }
            
            if (exportToExcel) {
                String reportFile = salesTaxReport.getReportFileName().replace("\\", "/");
                this.webServer.sendHtmlExportFile(this.socket, reportFile, "IE");
            }
        }
    }

    /**
     * Runs the Loyalty report with no parameters and no export, the same steps as
     * generateLoyaltyProgramListReport.
     */
    public void generateCustomerLoyaltyReport(){
        
        if (sessionTokenValid()) {
            Loyalty customerLoyaltyReport = new Loyalty();
            customerLoyaltyReport.initialize(core, socket, false);
            customerLoyaltyReport.loadData();
            boolean hasData = customerLoyaltyReport.getReportHtml();
            if (!hasData) {
                String htmlReport = this.webServer.getHtml(this.webServer.getUserDir() 
                    + this.webServer.getPathSeparator()
                    + "ZenveRelHtmlNew" 
                    + this.webServer.getPathSeparator() 
                    + "report_no_data.html" );
                this.webServer.sendResponse(this.socket, htmlReport);
            }
        }
    }
    
    /**
     * Runs the Comps report over a date range or a till reset, with optional export. Like the
     * gratuity and sales tax handlers, it loads without a range when neither filter is usable.
     */
    public void generateTransactionsWithCompReasons(){
        
        if (sessionTokenValid()) {
            boolean exportToExcel = false;
            String exportToExcelString = parameters.get("exportToExcel");
            if (exportToExcelString!=null)
                if (exportToExcelString.equalsIgnoreCase("true"))
                    exportToExcel = true;

            String fromDateString = this.decodeJsonString(parameters.get("fromDate"));
            String toDateString = this.decodeJsonString(parameters.get("toDate"));
            String sequenceNumber = parameters.get("sequence");
            String Till = this.decodeJsonString(parameters.get("till"));

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            boolean searchByDates = false;
            boolean searchBySequence = false;

            searchByDates = ((fromDateString!=null) && !fromDateString.trim().isEmpty())
                          &&((toDateString!=null) && !toDateString.trim().isEmpty());

            searchBySequence = ((sequenceNumber!=null) && !sequenceNumber.trim().isEmpty())
                            && ((Till!=null) && !Till.trim().isEmpty());

            // Comps is initialized with the export flag before the range is chosen.
            Comps compsReport = new Comps();
            compsReport.initialize(core, socket, exportToExcel);

            if (searchByDates) {
                if ((fromDateString != null)) {
                    if(toDateString != null) {
                        try {
                            Timestamp startDate = new Timestamp(dateFormat.parse(URLDecoder.decode(fromDateString, "UTF-8")).getTime());
                            Timestamp endDate = new Timestamp(dateFormat.parse(URLDecoder.decode(toDateString, "UTF-8")).getTime());
                            compsReport.setByDates(startDate, endDate);
                        } catch (Exception ex){}
                    }
                }
            }
            else if (searchBySequence){
                int seqNum = Integer.parseInt(sequenceNumber);
                ArrayList<Reset> ress = new ArrayList<Reset>(core.getResets());

                if (!ress.isEmpty()){
                    for (Reset reset : ress){
                        if (reset.sequence == seqNum){ 
                            if (reset.till.equalsIgnoreCase(Till)){
                                compsReport.setByReset(reset); 
                                break; 
                            }
                        }
                    }
                }
            }
            // Loads with the chosen range, or none.
            compsReport.loadData();
            boolean hasData = compsReport.getReportHtml();
            if (!hasData){
                String htmlReport = this.webServer.getHtml(this.webServer.getUserDir() 
                    + this.webServer.getPathSeparator()
                    + "ZenveRelHtmlNew" 
                    + this.webServer.getPathSeparator()
                    + "report_no_data.html" );
                this.webServer.sendResponse(this.socket, htmlReport);
            }
            if (exportToExcel) {
                String reportFile = compsReport.getReportFileName().replace("\\", "/");
                this.webServer.sendHtmlExportFile(this.socket, reportFile, "IE");
            }
        }
    }



	/**
	 * Reads the SEGMENT element of a signature as a comma-separated list of x,y pairs and returns
	 * Point objects with coordinates truncated toward zero. Example: "10.7,20.2,30,40,5" gives
	 * (10,20) and (30,40); the trailing unpaired 5 is dropped. A value that is not a number makes
	 * parseFloat throw.
	 */
	public Vector getPointsFromXML(String xmlPerRow) {
		
	    Vector v = new Vector();

        String xCoord = Utility.getElement("SEGMENT",xmlPerRow);

        // Splitting on commas alone, so spaces around values are kept and passed to parseFloat,
        // which trims them.
        String[] splitted = xCoord.split(",");

        // The bound length-1 keeps i+1 in range: five values give pairs at 0 and 2 only.
        for(int i = 0; i < splitted.length-1; i=i+2) {
            
            float x = Float.parseFloat(splitted[i]);
            float y = Float.parseFloat(splitted[i+1]);

            // The int cast truncates toward zero before the Point is built, so 10.7 becomes 10 and
            // -1.5 becomes -1.
            v.add(new Point((int)x, (int)y));
        }

        return v;
    }

	/**
	 * Runs CompsByUser over a date range or a till reset, with optional export and user filter.
	 * With neither filter it loads with no range rather than returning an error.
	 */
	public void generateTransactionsWithCompByUser(){
		if(!sessionTokenValid())
			return;
		
		// True only when exportToExcel equals true in any case.
		boolean exportToExcel = (null != parameters.get("exportToExcel")) && parameters.get("exportToExcel").equalsIgnoreCase("true")?true:false;

		String fromDateString = decodeJsonString(parameters.get("fromDate"));
		String toDateString = decodeJsonString(parameters.get("toDate"));
		String resetSequenceString = parameters.get("sequence");
		String tillString = decodeJsonString(parameters.get("till"));

		SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		Timestamp fromDate;
		Timestamp toDate;

		boolean hasDateRange = (null != fromDateString && !fromDateString.trim().isEmpty() && null != toDateString && !toDateString.trim().isEmpty());
		boolean hasSequence = (null != resetSequenceString && !resetSequenceString.trim().isEmpty() && null != tillString && !tillString.trim().isEmpty()) ? true : false;

		// The user name starts empty and is replaced only by a non-empty selectedUserName.
		UserReportObject compObj = new CompsByUser();
		compObj.setUserName("");
		// selectedUserName is used raw here, without decodeJsonString.
		String userName = parameters.get("selectedUserName");
		if(null != userName && !userName.isEmpty()){
			compObj.setUserName(userName);
		}

		// initialize runs after the user name is set.
		compObj.initialize(core,socket,exportToExcel);

		if(hasDateRange){

			if (null != fromDateString && null != toDateString) {
				try {
					fromDate = new Timestamp(dtFormat.parse(URLDecoder.decode(fromDateString, "UTF-8")).getTime());
					toDate = new Timestamp(dtFormat.parse(URLDecoder.decode(toDateString, "UTF-8")).getTime());

					compObj.setByDates(fromDate, toDate);

				}
				catch (Exception e) {
				}
			} 
		}else if(hasSequence){
			int resetSequence = Integer.parseInt(resetSequenceString);
			ArrayList<Reset> myList = new ArrayList<>(core.getResets());

			if(!myList.isEmpty()){
				for(Reset reset : myList){
					if(reset.sequence == resetSequence && reset.till.equalsIgnoreCase(tillString)){
						compObj.setByReset(reset);
						break;
					}
				}
			}


		}

		// Loads with the chosen range, or none.
		compObj.loadData();

		if (!compObj.getReportHtml()) {
			String content = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + "report_no_data.html");
			webServer.sendResponse(socket, content);
		}

		if (exportToExcel) {
			String filename = compObj.getReportFileName().replace("\\", "/");
			webServer.sendHtmlExportFile(socket, filename, "IE");
		}
	}

	/**
	 * Reports one till reset found by till and sequence, with optional graphs and export. Without
	 * a match nothing is loaded or rendered, yet an export request still asks the report for its
	 * file name and sends it.
	 */
	public void generateResetReport(){
		if(!sessionTokenValid())
			return;
		
		ResetReport resetReport = new ResetReport();
		// Graphs are on only for showGraphs equal to true in any case.
		boolean showGraph = (null != parameters.get("showGraphs")) && parameters.get("showGraphs").equalsIgnoreCase("true")?true:false;
		boolean exportToExcel = (null != parameters.get("exportToExcel")) && parameters.get("exportToExcel").equalsIgnoreCase("true")?true:false;
		String tillString = decodeJsonString(parameters.get("till"));
		String resetSequence = parameters.get("sequence");
		Reset reset = null;
		
		// Graphs are set before initialize here.
		resetReport.setShowGraphs(showGraph);
		resetReport.initialize(core,socket,exportToExcel);

		// the reset can only be looked up when both till and sequence are given
		if (null != tillString && !tillString.isEmpty() && null != resetSequence && !resetSequence.isEmpty()){

			ArrayList<Reset> myList = new ArrayList<>(core.getResets());

			if(!myList.isEmpty()){
				for(Reset temp : myList){
					// The sequence is parsed again for every reset examined; non-numeric text
					// throws on the first comparison.
					if(temp.sequence == Integer.parseInt(resetSequence) && temp.till.equalsIgnoreCase(tillString)){
						reset = temp; // we have the correct one
						break;
					}
				}
			}
		}
		
		// Only a found reset leads to loading and rendering; otherwise no page is sent from this
		// branch.
		if(reset != null) {

			resetReport.setByReset(reset);

			resetReport.loadData();
			resetReport.getReportHtml();
		}
		// Export runs whether or not a reset was found.
		if(exportToExcel){
		 String fileName = resetReport.getReportFileName().replace("\\", "/");
		 webServer.sendHtmlExportFile(socket, fileName, "IE");
		}
	}

	/**
	 * Searches resets by till name, as a case-insensitive substring, or by the digits of the
	 * sequence. An empty term returns an empty list, not every reset.
	 */
	public void getResetReports(){
		if(!sessionTokenValid())
			return;
		
		String searchToken = decodeJsonString(parameters.get("searchTerm"));
		ArrayList<Reset> availableResets = new ArrayList<>(core.getResets());
		ArrayList<Reset> filteredResets = new ArrayList<>();

		// A term of only spaces is treated as empty and returns nothing.
		if (null != searchToken && !searchToken.trim().isEmpty()) {

			for (Reset reset : availableResets) {
				// Example: term 12 matches sequences 12, 112 and 120, and any till whose name
				// contains 12.
				if (reset.till.toLowerCase().contains(searchToken.toLowerCase()) || Integer.toString(reset.sequence).contains(searchToken)) {
					filteredResets.add(reset);
				}
			}
		}

		// sort according to the sequence, highest first
		Collections.sort(filteredResets, new Comparator<Reset>() {
			@Override
			public int compare(Reset o1, Reset o2) {
				// Subtraction gives descending order: sequences 3, 10 and 7 come out as 10, 7, 3.
				return o2.sequence - o1.sequence;
			}
		});

		JSONArray myJArray = new JSONArray();
		for (Reset reset : filteredResets) {
			myJArray.put(reset.toJson());
		}
		// Each reset is sent in its own toJson form inside the results wrapper.
		JSONObject resultObject = jsonObjectToResultsObject(myJArray);

		webServer.sendJsonResponse(socket, resultObject.toString());
	}

	/**
	 * Draws the tender's signature at width 500 and returns the image file name under imagePath. A
	 * non-numeric tenderId makes parseInt throw.
	 */
	public void getSignatureByTenderId(){
		if(!sessionTokenValid())
			return;
		
		// The id is parsed raw from the parameter table.
		int tenderId = Integer.parseInt(parameters.get("tenderId"));

		// getSignatureFile returns images/spacer.gif when writing the image fails.
		String jpgFile = getSignatureFile(tenderId, "500");
		JSONObject object = new JSONObject();
		try {
			object.put("imagePath", jpgFile);
		} catch (JSONException e) {
		}

		String jsonResult = object.toString();

		webServer.sendJsonResponse(socket, jsonResult);
	}

	// return all order with signatures
	public void getOrdersWithSignatures(){
		if(!sessionTokenValid())
			return;
		
		// JSON counterpart of getReceiptTableRows, with the same net amount and inclusive range
		// rules. Here the dates arrive URL-encoded in yyyy-MM-dd HH:mm form, and each signed
		// tender becomes one object in the results array.
		JSONArray myJArray = new JSONArray();
		// This format differs from the HTML page's, which uses the server date format with a
		// 12-hour time.
		SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		SimpleDateFormat dateFormatter = new SimpleDateFormat(webServer.getDateFormat());
		SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm a");
		DecimalFormat dollarFormat = new DecimalFormat("$ ####0.00;-####0.00");

		String minTotalString = parameters.get("amountFrom");
		String maxTotalString = parameters.get("amountTo");
		String fromDateString = parameters.get("startingDate");
		String toDateString = parameters.get("endingDate");

		Timestamp startingDate = null, endingDate = null;
		double minTotalValue = 0, maxTotalValue = 0;

		// Any decode or parse failure, including an absent date, clears the dates, and the
		// response is an empty results array.
		try {
			fromDateString = URLDecoder.decode(fromDateString, "UTF-8");
			toDateString = URLDecoder.decode(toDateString, "UTF-8");

			startingDate = new Timestamp(dtFormat.parse(fromDateString).getTime());
			endingDate = new Timestamp(dtFormat.parse(toDateString).getTime());

			// Both bounds must be present for either to be parsed.
			if (null != minTotalString && !minTotalString.isEmpty() && null != maxTotalString && !maxTotalString.isEmpty()) {
				RegionalDecimalFormat regionalDecimalFormat = new RegionalDecimalFormat("#.##");
				minTotalValue = regionalDecimalFormat.convertRegionalTextToDecimal(regionalDecimalFormat, minTotalString);
				maxTotalValue = regionalDecimalFormat.convertRegionalTextToDecimal(regionalDecimalFormat, maxTotalString);
			}


		} catch (Exception e) {
			// minTotalValue is reset; maxTotalValue keeps whatever it held, which is 0 unless both
			// bounds parsed.
			startingDate = null;
			endingDate = null;
			minTotalValue = 0;
		}

		// Without both dates no orders are fetched, and the empty array is still sent.
		if (null != startingDate && null != endingDate) {

			// The core receives both bounds, which are 0 when no amount range was given.
			Vector signatures = core.getSignatureOrders(startingDate, endingDate, minTotalValue, maxTotalValue);

			for (int row = 0; row < signatures.size(); row++) {
				Order record = (Order) signatures.get(row);
				// we first have to get the total amount for all Charges - Refunds / minus transactions for that order
				for (int i = 0; i < record.tenderings.size(); i++) {
					Tender tender = (Tender) record.tenderings.get(i);
					// Tenders without signature data are skipped.
					if (tender.signature.isEmpty()) {
						continue;
					}
					double total = tender.amount;
					int tenderId = tender.id;  // lets find out if we have refunds to substract
					double refunds = 0;

					for (int n = 0; n < record.tenderings.size(); n++) {
						Tender tempRefund = (Tender) record.tenderings.get(n);
						//now lets search again - for refund amounts
						if (tempRefund.status.compareToIgnoreCase("T") == 0 && tempRefund.masterId == tenderId) {
							refunds += (tempRefund.amount * -1);
						}
					}
					//now substract refunds
					total += refunds;

					// Example: bounds 10 and 30 keep nets of 10 through 30 inclusive.
					if (null != minTotalString && !minTotalString.isEmpty() && null != maxTotalString && !maxTotalString.isEmpty()) {
						if (total < minTotalValue || total > maxTotalValue) {
							continue;
						}
					}


					// just for safety - check for possible null values
					if(null != record.dateInvoiced) {
						JSONObject object = new JSONObject();
						try {
							object.put("receiptDate", dateFormatter.format(record.dateInvoiced));
							object.put("receiptTime", timeFormatter.format(record.dateInvoiced));
							object.put("server", record.user.trim());
							object.put("orderNumber", record.orderNumber);
							// The amount shown is the net after status-T tenders.
							object.put("receiptAmount", dollarFormat.format(total));
							object.put("reference", tender.reference);
							object.put("tenderId", "" + tender.id);
							object.put("tenderRowId", "tenderRow" + row);
							object.put("receiptVoidedId", "receiptVoided" + row);
							// receiptVoided is a JSON boolean here, whereas the HTML rows carry
							// the text true or false.
							object.put("receiptVoided",tender.status.equalsIgnoreCase("V"));
			
						} catch (JSONException e) {
						}
						myJArray.put(object);
					}
				}
			}
		}

		JSONObject resultObject = jsonObjectToResultsObject(myJArray);
		String jsonResult = resultObject.toString();

		webServer.sendJsonResponse(socket, jsonResult);
	}

	/**
	 * Returns the distinct item types that contain the search term, ignoring case. Duplicates are
	 * checked with the original case, so Bread and BREAD are both listed.
	 */
	public void getItemTypesBySearchTerm(){
		if(!sessionTokenValid())
			return;
		
		String searchToken = decodeJsonString(parameters.get("searchTerm"));
		// The term is lowercased before the emptiness check below.
		searchToken = searchToken.toLowerCase();
		Vector itemsList = core.getItemList();
		boolean hasSearchToken = false;
		ArrayList<String> myList = new ArrayList<String>();
		
		if (null != searchToken && !searchToken.isEmpty()) {
			hasSearchToken = true;
		} 
		
		
		if(hasSearchToken){
	
			for(int row = 0; row < itemsList.size(); row++){
				Item item = (Item)itemsList.get(row);
				// Inactive items are included here, unlike getItemsBySearchTerm.
				if(item.type.toLowerCase().contains(searchToken)){
					// contains() on the list keeps the first spelling of each type, in item order.
					if(!myList.contains(item.type)){
						myList.add(item.type);
					}
				}
			}
		}
		
		// The strings go straight into the array, without ranking or a limit.
		JSONArray myJArray = new JSONArray(myList);
		JSONObject resultObject = jsonObjectToResultsObject(myJArray);
		String jsonResult = resultObject.toString();
		
		webServer.sendJsonResponse(socket, jsonResult);
	}
	/**
	 * Same as getItemTypesBySearchTerm, applied to item categories: case-insensitive substring
	 * match and exact-case de-duplication.
	 */
	public void getItemCategoriesBySearchTerm(){
		if(!sessionTokenValid())
			return;
		
		String searchToken = decodeJsonString(parameters.get("searchTerm"));
		searchToken = searchToken.toLowerCase();
		Vector itemsList = core.getItemList();
		boolean hasSearchToken = false;
		ArrayList<String> myList = new ArrayList<String>();
		
		if (null != searchToken && !searchToken.isEmpty()) {
			hasSearchToken = true;
		} 
		
		
		if(hasSearchToken){
	
			for(int row = 0; row < itemsList.size(); row++){
				Item item = (Item)itemsList.get(row);
				// Example: term dri matches categories Drinks and Soft drinks alike.
				if(item.itemCategory.toLowerCase().contains(searchToken)){
					if(!myList.contains(item.itemCategory)){
						myList.add(item.itemCategory);
					}
				}
			}
		}
		
		JSONArray myJArray = new JSONArray(myList);
		JSONObject resultObject = jsonObjectToResultsObject(myJArray);
		String jsonResult = resultObject.toString();
		
		webServer.sendJsonResponse(socket, jsonResult);
	}

	/**
	 * Matches adjustment session names containing the term, ignoring case, and returns each match
	 * in its toJson form.
	 */
	public void getAdjustmentSessionBySearchTerm(){
		if(!sessionTokenValid())
			return;
		
		// searchTerm is read raw here, without decodeJsonString.
		String searchToken = parameters.get("searchTerm");
		JSONArray myJSONArray = new JSONArray();
		if (null != searchToken)
			searchToken = searchToken.toLowerCase();

		// The container is fetched even when the term is empty.
		POSDataContainer sessionList = core.getAdjustmentSessions(true,false);

		if(null != searchToken && !searchToken.isEmpty() && !sessionList.isEmpty()) {
			for (int n = 0, size = sessionList.size(); n < size; n++) {
				AdjustmentSession session = (AdjustmentSession)sessionList.get(n);
				// Substring match on the lowercased name, with no limit on the number of results.
				if(session.name.toLowerCase().contains(searchToken)){
					myJSONArray.put(session.toJson());
				}
			}
		}

		JSONObject resultObject = jsonObjectToResultsObject(myJSONArray);
		String jsonResult = resultObject.toString();

		webServer.sendJsonResponse(socket, jsonResult);
	}

	/**
	 * Matches users whose id or group contains the term, ignoring case.
	 */
	public void getUsersBySearchTerm(){
		if(!sessionTokenValid())
			return;
		
		Vector users;
		String token = decodeJsonString(parameters.get("searchTerm"));
		JSONArray myArray = new JSONArray();
		token = token.toLowerCase();
		users = core.getUserList();
		boolean hasToken = false;

		// The emptiness check runs before the trim, so a term of only spaces passes it, trims to
		// empty below and then matches every user.
		if(null != token && !token.isEmpty()){
			hasToken = true;
		}

		if(hasToken){
			int usersTotal;
			// Trimming here means " ab " matches like ab.
			token = token.trim();
			usersTotal = users.size();
			User user = null;

			for(int n = 0; n < usersTotal; n++){
				user = (User)users.get(n);
				// The final token.isEmpty() test is what lets an all-space term return every user.
				if(user.id.toLowerCase().contains(token) || user.group.toLowerCase().contains(token) || token.isEmpty()){
					JSONObject object = new JSONObject();
					try{
						object.put("id",user.id);
						// Example: id u1 in group Bar gives value "u1 (Group: Bar)".
						object.put("value",String.format("%s (Group: %s)",user.id, user.group));
					}catch(JSONException e){}
					myArray.put(object);
				}
			}
		}

		JSONObject resultObject = jsonObjectToResultsObject(myArray);
		String jsonObject = resultObject.toString();

		webServer.sendJsonResponse(socket, jsonObject);
	}

	/**
	 * Matches employees whose name or accounting id contains the term, ignoring case, returning
	 * the accounting id as id and the name as value. An all-space term matches everyone, as in
	 * getUsersBySearchTerm.
	 */
	public void getEmployeesBySearchTerm(){
		if(!sessionTokenValid())
			return;
		
		ArrayList<Employee> users;
		String token = decodeJsonString(parameters.get("searchTerm"));
		JSONArray myArray = new JSONArray();
		token = token.toLowerCase();
		users = core.getEmployees();
		boolean hasToken = false;

		if(null != token && !token.isEmpty()){
			hasToken = true;
		}

		if(hasToken){
			int usersTotal;
			token = token.trim();
			usersTotal = users.size();
			Employee user = null;

			for(int n = 0; n < usersTotal; n++){
				user = users.get(n);
				// Substring match on both fields, with no limit on the number of results.
				if(user.name.toLowerCase().contains(token) || user.accountingId.toLowerCase().contains(token) || token.isEmpty()){
					JSONObject object = new JSONObject();
					try{
						// The accounting id, not an internal number, is returned as the id.
						object.put("id",user.accountingId);
						object.put("value",user.name);
					}catch(JSONException e){}
					myArray.put(object);
				}
			}
		}

		JSONObject resultObject = jsonObjectToResultsObject(myArray);
		String jsonObject = resultObject.toString();

		webServer.sendJsonResponse(socket, jsonObject);
	}

	/**
	 * Returns the distinct customer types containing the term, ignoring case, with exact-case
	 * de-duplication.
	 */
	public void getCustomerTypesBySearchTerm(){
		if(!sessionTokenValid())
			return;
		
		// searchTerm is read raw here, without decodeJsonString.
		String searchToken = parameters.get("searchTerm");
		if (null != searchToken)
			searchToken = searchToken.toLowerCase();
		Vector customerList = core.getCustomers();
		boolean hasSearchToken = false;
		ArrayList<String> myList = new ArrayList<String>();
		
		if (null != searchToken && !searchToken.isEmpty()) {
			hasSearchToken = true;
		} 
		
		
		if(hasSearchToken){
	
			for(int row = 0; row < customerList.size(); row++){
				Customer customer = (Customer)customerList.get(row);
				// Customers are scanned in container order, so types appear in order of first
				// occurrence.
				if(customer.type.toLowerCase().contains(searchToken)){
					if(!myList.contains(customer.type)){
						myList.add(customer.type);
					}
				}
			}
		}
		
		JSONArray myJArray = new JSONArray(myList);
		JSONObject resultObject = jsonObjectToResultsObject(myJArray);
		String jsonResult = resultObject.toString();
		
		webServer.sendJsonResponse(socket, jsonResult);
	}
	
	/**
	 * Returns at most ten customers whose code, first name, last name, phone or company name
	 * contains the term, ignoring case.
	 */
	public void getCustomersBySearchTerm(){
		if(!sessionTokenValid())
			return;
		
		String searchToken = decodeJsonString(parameters.get("searchTerm"));
		JSONArray myJSONArray = new JSONArray();
		searchToken = searchToken.toLowerCase();
		Vector customerData = core.getCustomers();
		boolean hasToken = false;

		if(null != searchToken && !searchToken.isEmpty()){
			hasToken = true;
		}

		if(hasToken){

			int customerTotal = 0;
			Customer customer;

			searchToken = searchToken.trim();

			for (int n = 0, size = customerData.size(); n < size; n++) {
				customer = (Customer)customerData.get(n);
				// Any one of the five fields matching is enough.
				if(customer.code.toLowerCase().contains(searchToken) ||
						customer.first.toLowerCase().contains(searchToken) ||
						customer.last.toLowerCase().contains(searchToken) ||
						customer.phone.toLowerCase().contains(searchToken) ||
						customer.companyName.toLowerCase().contains(searchToken)){

					// The counter includes the current match, so matches one through ten are added
					// and the eleventh stops the loop.
					customerTotal++;
					if(customerTotal <= 10){
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("id",customer.code);
							// name joins first and last with one space.
							jsonObject.put("name",customer.first + " " + customer.last);
							jsonObject.put("phone",customer.phone);
						}catch(Exception e){}

						myJSONArray.put(jsonObject);
					}else{
						break;
					}
				}
			}
		}
		JSONObject rObject = jsonObjectToResultsObject(myJSONArray);
		webServer.sendJsonResponse(socket, rObject.toString());
	}

	/**
	 * Returns only the number of resets, under the results key.
	 */
	public void getSequenceTotalCount(){
		if(!sessionTokenValid())
			return;
		
		POSDataContainer resetList = core.getResets();

		// The count is of every reset, with no till filter.
		int total = resetList.size();

		JSONObject object = new JSONObject();
		try{
			object.put("results",total);
		}catch(JSONException e){}

		String myJSON = object.toString();

		webServer.sendJsonResponse(socket, myJSON);
	}

	/**
	 * Ranks each active, non-PAYOUT item by the first field that matches the term: code 1,
	 * description 2, type 3, category 4. With term cake, an item coded CAKE01 ranks 1 and one only
	 * described Carrot cake ranks 2, so the code match sorts first. The sorted array is cut to
	 * ten.
	 */
	public void getItemsBySearchTerm() {
		if(!sessionTokenValid())
			return;
		
		String searchToken = decodeJsonString(parameters.get("searchTerm"));
		JSONArray myJSONArray = new JSONArray();

		// An empty or absent term sends an empty results array.
		if (null != searchToken && !searchToken.isEmpty()) {

			searchToken = searchToken.toLowerCase();
			Vector items = core.getItemList();
			ArrayList<ItemSearchResults> itemsTempArray = new ArrayList<ItemSearchResults>();

			for (int n = 0, size = items.size(); n < size; ++n) {

				Item thisItem = (Item) items.get(n);
				// PAYOUT is compared ignoring case.
				if (!thisItem.inactive && !thisItem.type.equalsIgnoreCase("PAYOUT")) {

					boolean match1 = thisItem.code.toLowerCase().contains(searchToken);
					boolean match2 = thisItem.description.toLowerCase().contains(searchToken);
					boolean match3 = thisItem.type.toLowerCase().contains(searchToken);
					boolean match4 = thisItem.itemCategory.toLowerCase().contains(searchToken);

					if (match1 || match2 || match3 || match4) {
						// Only the first matching field counts, so an item matching on both code
						// and category ranks 1.
						int ranking = 0;
						if (match1) {
							ranking = 1;
						} else if (match2) {
							ranking = 2;
						} else if (match3) {
							ranking = 3;
						} else if (match4) {
							ranking = 4;
						}
						// Price, stock figures and cost are copied into the result so the JSON can
						// report them.
						itemsTempArray.add(new ItemSearchResults(thisItem.code, thisItem.description, thisItem.type, thisItem.itemCategory, thisItem.price,thisItem.onHand,thisItem.isStock,thisItem.cost,ranking));
					}
				}
			}

			ItemSearchResults[] itemsMatrix = itemsTempArray.toArray(new ItemSearchResults[itemsTempArray.size()]);
			// The comparator orders by ranking, then description, code, type and category,
			// ignoring case.
			Arrays.sort(itemsMatrix, ItemSearchResultsComparator);
			// copyOfRange with min(10, length) keeps at most ten, and works for fewer: 4 matches
			// stay 4.
			itemsMatrix = Arrays.copyOfRange(itemsMatrix, 0, Math.min(10, itemsMatrix.length));

			for (ItemSearchResults results : itemsMatrix) {
				JSONObject object = new JSONObject();
				try {
					object.put("itemCode", results.itemCode);
					object.put("itemDescription", results.itemDescription);
					object.put("itemType", results.itemType);
					object.put("itemCategory",results.itemCategory);
					object.put("isStock",results.isStock);
					object.put("itemPrice",results.itemPrice);
					object.put("onHand",results.onHand);
					object.put("cost",results.cost);
					object.put("ranking",results.ranking);
				} catch (JSONException e) {
				}
				myJSONArray.put(object);
			}
		}

		// This endpoint wraps its array under results itself rather than calling
		// jsonObjectToResultsObject.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("results", myJSONArray);
		} catch (JSONException e) {
		}
		webServer.sendJsonResponse(socket, jsonObject.toString());
	}
	

	/**
	 * Pages the reset list. offset is read as the page size, default 12, and pageNumber as the
	 * page, default 1. A till filter, when given, is applied before paging.
	 */
	public void getSequences(){
		if(!sessionTokenValid())
			return;
		
		// Absent or non-numeric values keep these defaults, since parseInt errors are caught.
		int pageSize = 12, pageNumber = 1;
		String resetTill;
		try{
			// The offset parameter is used as the page size, not as a starting index.
			pageSize = Integer.parseInt(parameters.get("offset"));
		}catch(Exception err){}

		try{
			pageNumber = Integer.parseInt(parameters.get("pageNumber"));
		}catch(Exception err){}

		// Hashtable.get returns null for an absent key rather than throwing, so resetTill is null
		// then, and the check below skips the filter.
		try{
			resetTill = parameters.get("till");
		}catch(Exception err){
			resetTill = "";
		}

		POSDataContainer resetList = core.getResets();

		ArrayList<Reset> myList = new ArrayList<Reset>(resetList);

		// The till filter matches the whole name ignoring case, not a substring.
		if(null != resetTill && !resetTill.isEmpty()){
			myList = filterSequencesByTill(myList,resetTill);
		}

		// paginateVector receives the filtered list with the page size and page number.
		myList = paginateVector(myList, pageSize, pageNumber);

		JSONArray myJSONArray = new JSONArray();

		for(int n = 0; n < myList.size(); n++){
			Reset reset = myList.get(n);
			myJSONArray.put(reset.toJson());
		}


		JSONObject jsonObject = jsonObjectToResultsObject(myJSONArray);

		String myJSON = jsonObject.toString();

		webServer.sendJsonResponse(socket, myJSON);
	}

	/**
	 * Returns every reset in container order, with no filter and no paging.
	 */
	public void getAllSequences(){
		if(!sessionTokenValid())
			return;
		
		POSDataContainer resetList = core.getResets();
		JSONArray myJSONArray = new JSONArray();

		for(int n = 0; n < resetList.size(); n++){
			Reset reset = (Reset)resetList.get(n);
			myJSONArray.put(reset.toJson());
		}

		JSONObject jsonObject = jsonObjectToResultsObject(myJSONArray);

		String myJSON = jsonObject.toString();

		webServer.sendJsonResponse(socket, myJSON);
	}

	/**
	 * Keeps resets whose till equals the given name ignoring case, in their original order.
	 */
	private ArrayList filterSequencesByTill(ArrayList unFiltered, String till){
		ArrayList aResult = new ArrayList();
		for(int n = 0; n < unFiltered.size(); n++){
			Reset reset = (Reset)unFiltered.get(n);
			if(reset.till.equalsIgnoreCase(till)){
				aResult.add(unFiltered.get(n));
			}
		}
		return aResult;
	}	
	


    /**
     * Holds a point with float coordinates; getPointsFromXML builds these and getSignatureFile
     * plots them.
     */
    public class Point
    {
        float x;
        float y;

        public Point(float x, float y)
        {
            this.x = x;
            this.y = y;
        }
        /**
         * The int constructor widens to float.
         */
        public Point(int x, int y)
        {
            this.x = x;
            this.y = y;
        }

        /**
         * The accessors cast back to int, truncating toward zero: 12.9 becomes 12.
         */
        public int GetIntX()
        {
        	return (int)this.x;
        }		

	    public int GetIntY()
	    {
	    	return (int)this.y;
	    }    	
    }
    /**
     * Draws a tender's signature into a PNG in the img folder and returns the bare file name. The
     * image comes from the base64 bitmap when one is stored, otherwise from the SEGMENT points. It
     * is scaled to the requested width with the stored aspect ratio kept.
     */
    private String getSignatureFile(int tenderId, String sWidth)
    {
        // Get the tender detail
    	Tender oTender = core.getTenderDetail(tenderId);
        Vector points = getPointsFromXML(oTender.signature);
        // The signature text carries the base64 bitmap, its width and its height as separate
        // elements.
        String base64Str = Utility.getElement("BITMAPBASE64",oTender.signature);
        // WIDTH and HEIGHT give the canvas size and the aspect ratio used for scaling.
        int width = Utility.getIntElement("WIDTH", oTender.signature);
        int height = Utility.getIntElement("HEIGHT", oTender.signature);
        
        int showWidth;
        // Integer.valueOf throws on non-numeric width text; null falls back to 660.
        if (sWidth != null)
        	showWidth = Integer.valueOf(sWidth);
        else
        	showWidth = 660;
        
    	// The height keeps the stored ratio: width 300, height 100 and showWidth 660 give 100 ×
    	// 2.2 = 220.
    	int showHieght = (int) (height * ((double)showWidth / width));
        Bitmap bitmap;
        // Two sources: the base64 bitmap when BITMAPBASE64 is present, otherwise the SEGMENT point
        // list.
        if (base64Str != null && base64Str.isEmpty() == false)
        {
        	// A white canvas at the stored size receives only the black pixels of the decoded
        	// image.
        	Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        	newBitmap.eraseColor(Color.WHITE);
        	// Decoded with the URL-safe base64 alphabet, so the stored text must use - and _
        	// rather than + and /.
        	byte[] bytes = Base64.decode(base64Str, Base64.URL_SAFE);
        	Bitmap base64Bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        	int bitmapWidth = base64Bitmap.getWidth();
        	int bitmapHeight = base64Bitmap.getHeight();
        	int pixel;
            // The loops run over the decoded image's own size, and each pixel is written at the
            // same x,y on the canvas.
            for (int x = 0; x < bitmapWidth; x++)
            {
            	for (int y = 0; y < bitmapHeight; y++)
            	{
            		pixel = base64Bitmap.getPixel(x, y);
            		// Only pixels exactly equal to opaque black are copied, so grey or
            		// anti-aliased pixels are dropped.
            		if (pixel == Color.BLACK)
            			newBitmap.setPixel(x, y, Color.BLACK);
            	}
            }
            
        	// The last argument turns filtering off, so the scaling keeps hard pixel edges.
        	bitmap = Bitmap.createScaledBitmap(newBitmap, showWidth, showHieght, false);
        }
        else
        {
        	Vector signaturePoints = getPointsFromXML(oTender.signature);
        	// The point canvas is a third of the stored size each way by integer division: 300x100
        	// becomes 100x33. Points are plotted at their raw coordinates on it.
        	Bitmap newBitmap = Bitmap.createBitmap(width / 3, height / 3, Bitmap.Config.ARGB_8888);
        	newBitmap.eraseColor(Color.WHITE);
        	newBitmap.setDensity(3);
        	Point pt;
        	for (int i = 0; i < signaturePoints.size(); i++)
        	{
                pt = (Point)signaturePoints.get(i);
            	// Each point becomes one black pixel; no lines are drawn between points.
            	newBitmap.setPixel(pt.GetIntX(), pt.GetIntY(), Color.BLACK);
        	}

        	bitmap = Bitmap.createScaledBitmap(newBitmap, showWidth, showHieght, false);
        }

        String fileName = "";
        String imgPath = "";
        File file;
        try
        {
        	// Picks the first free name among signature0.png to signature9.png and deletes the
        	// next-numbered file, so a slot stays free for the following call. Example: with
        	// signature0 to signature3 present, signature4.png is written and signature5.png is
        	// removed.
        	for (int i = 0; i < 10; i++)
        	{
        		fileName = "signature" +i + ".png";
                imgPath = webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + "img" + webServer.getPathSeparator() + fileName;
                file = new File(imgPath);
                // An existing file clears fileName so the loop moves on to the next number.
                if (file.exists())
                {
                	fileName = "";
                	continue;
                }
                else
                {
                	// For i = 9 the file checked for deletion is signature10.png.
                	int lastFileNumber = i + 1;
                	file = new File(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + "img" + webServer.getPathSeparator() + "signature" + lastFileNumber + ".png");
                	if (file.exists())
                		file.delete();                	
                	break;
                }
        	}
        	
        	// When all ten names are taken, the image goes to signature.png and signature0.png is
        	// deleted, freeing slot 0 for the next call.
        	if (fileName.isEmpty())
        	{
        		fileName  = "signature.png";
        		imgPath = webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + "img" + webServer.getPathSeparator() + "signature.png";
        		file = new File(imgPath);
        		file = new File(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + "img" + webServer.getPathSeparator() + "signature0.png");
        		if (file.exists())
        			file.delete();
        	}
        	
        	// Opening the stream creates or overwrites the file at imgPath.
        	FileOutputStream out = new FileOutputStream(imgPath);
        	// PNG is lossless, so the quality value 100 has no effect on the output.
        	bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        	out.flush();
            out.close();
        } 
        catch (IOException e) 
        {
            // On a write failure the exception goes to the core and the placeholder
            // images/spacer.gif is returned instead of a signature name.
            core.raiseException(e);
            return "images/spacer.gif";
        }
    	
    	// The bare file name is returned, not the full path.
    	return fileName;
    }
    
	/**
	 * Builds the time sheet for every employee with time details in the period, day by day. Each
	 * day lists its clock-in and clock-out rows, hours, breaks, pay types and, in the US,
	 * overtime, followed by per-employee totals. The spreadsheet form is written as XML and sent
	 * as an export; the HTML form is sent as a page; both are saved under the report path.
	 */
	public String getTimeSheetReportHtml(Timestamp periodStart, Timestamp periodEnd, String employeeName, boolean isTimeSheetReport, boolean showPayTypeTotals)
    {
		String sTmpl = "time_sheets_report.tmpl";
		// isTimeSheetReport selects the .tml template, whose spreadsheet markup, ss: columns and
		// RowBreak elements, is written as XML; otherwise the .tmpl page is sent as HTML.
		if (isTimeSheetReport == true)
		{
			sTmpl = "time_sheets_report.tml";
		}
		
		String tml;
		String countryCode = core.getCountry();
   		// Country IL switches month and weekday names to Hebrew; every other country uses English.
   		Locale locale = new Locale("en");
   		if (countryCode.equalsIgnoreCase("IL"))
   			locale = new Locale("he");
   		
    	tml = webServer.getTemplateHtml(sTmpl);
		SimpleDateFormat displayDateFormat = new SimpleDateFormat("MMMM dd, yyyy hh:mm aa", locale);
		SimpleDateFormat csvDateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm aa", locale);
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat(webServer.getDateTimeFormat(), locale);
		SimpleDateFormat dateFormat = new SimpleDateFormat(webServer.getDateFormat(), locale);
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);
		SimpleDateFormat dowFormat = new SimpleDateFormat("EEE", locale);
		
		ArrayList empDetails;
		Employee emp;
		
		// rowCt tracks spreadsheet rows for page breaks. It starts at 5, gains 2 per employee
		// heading, 1 per detail or empty-day row and 3 after each employee, whose end row goes
		// into rowBreaks. Example: one employee over three days with one entry each ends at
		// 5+2+3+3 = 13.
		int rowCt = 5;
		Vector rowBreaks = new Vector();
		BreakInfo oBreak = null;
		// The break definitions are fetched once and searched for each entry that has a break
		// type.
		ArrayList breaks = core.getBreaks();
		ArrayList times;
		int timesCt;
		String backColor;
		GregorianCalendar start;
		GregorianCalendar end;
		long total;
		long unpaidBreakTotal;
		long breakTotal;
		String lastDate;
		long otTotal;
		String errMsg = "";
		
		// Pay period settings feed the US overtime calculation and the weekly overtime text.
		PayPeriodInfo oPayPeriodInfo = core.getPayPeriodInfo();
		
		Hashtable payTypeTotals;
		
		// The period and generation time are shown in long month form, such as a full month name.
		tml = Utility.replaceDataTag(tml, "PeriodStart", displayDateFormat.format(periodStart));
    	tml = Utility.replaceDataTag(tml, "PeriodEnd", displayDateFormat.format(periodEnd));
    	tml = Utility.replaceDataTag(tml, "Now", displayDateFormat.format(System.currentTimeMillis()));
		tml = Utility.replaceDataTag(tml, "datePickerFormat", webServer.getDatePickerFormat());

		String showRegularTime = "";
		// Outside the US the overtime column is hidden: the XML form hides column 10, and the HTML
		// form uses a display:none style.
		if (countryCode.equals("US") == false)
		{
			if (isTimeSheetReport == true)
			{
				showRegularTime = " <Column ss:Index=\"10\" ss:Hidden=\"1\" ss:AutoFitWidth=\"0\"/>";
			}
			else
			{
				showRegularTime = "display:none !important";
			}
		}	
		
		tml = Utility.replaceDataTag(tml, "OvertimeHide", showRegularTime);
		
    	StringBuilder sbEmployees = new StringBuilder();
    	// The employee and day blocks are copied out of the template before it is changed, and are
    	// filled once per employee and once per day.
    	String employeeTml = Utility.getBlock("EmployeeBlock", tml);
    	String dayTml = Utility.getBlock("EmployeeDetailBlock", tml);
		
    	//Pay Type Totals
		String payTypeTml = Utility.getBlock("EmployeePayTypeBlock", tml);
    	// Only employees with time details in the range are returned.
    	empDetails = core.getEmployeesWithOpenDetailFromTimeRange(periodStart, periodEnd);
    	EmployeeTimeCalculator employeeTimeCalculator = new EmployeeTimeCalculator();
    	
    	if (empDetails != null && empDetails.isEmpty() == false)
    	{
    		int ct = empDetails.size();

            // When core.hasAccuShift() is false and more than two employees are found, only the
            // first two are processed and a note is kept in errMsg.
            if (ct > 2 && core.hasAccuShift() == false)
            {
            	//Evaluation mode
            	errMsg = "\n\nEvaluation mode limited to two employees\n\n";
            	ct = 2;
            }
            
	        String incompleteDetails = "";
	        
	        for (int i = 0; i < ct; i++)
	        {
	            emp = (Employee)empDetails.get(i);
	            // A negative currentHours on any processed employee marks incomplete postings;
	            // their names are collected one per line.
	            if (emp.currentHours < 0)
	            	incompleteDetails += emp.name + "\n";
	        }
	        
	        // The whole template is replaced by just an ErrorMessage element, so no employee
	        // blocks are built.
	        if (incompleteDetails.isEmpty() == false)
	        {
	        	String incompleteMsg = "Times could not be sent to accounting because some of the time postings are incomplete or are not valid.\n\nPlease check the time postings for the following employees:\n" + incompleteDetails;
	        	tml = "<ErrorMessage>" + incompleteMsg + "</ErrorMessage>";
	        }
	        else
	        {
            //Check the data block to see if the clock format is included in the data block
            String fmt = Utility.getDataBlockContents("ClockDateFormat", tml);
            SimpleDateFormat clockDateTimeFormat;
            // A ClockDateFormat block in the template sets the format used to compare clock-in and
            // clock-out; without it, HH:mm plus the server date format is used. The block is
            // removed afterwards so it does not render.
            if (fmt != null && !fmt.isEmpty())
            	clockDateTimeFormat = new SimpleDateFormat(fmt);
            else
            	clockDateTimeFormat = new SimpleDateFormat("HH:mm " + webServer.getDateFormat());
            
            //Remove the block from the template
            tml = Utility.replaceBlock(tml, "ClockDateFormat", "");
 
    		// Get the pay types.
    		String[] payTypes = core.getPayTypes();

	        //Variables to get data for each employee
	        String emp_name;
		    String id;
		    String empTml;
		    TimeDetail time;
		    long dailyOvertime;
		    String in;
		    String out;
		    String date;
		   
		    String textColor = null;
		    
	        for (int e = 0; e < ct; e++)
	        {
	        	//Reset Variables
	        	emp = (Employee)empDetails.get(e);
	        	// A blank employeeName includes everyone; otherwise only the employee whose
	        	// trimmed name equals it exactly.
	        	if (employeeName == null || employeeName.isEmpty() || employeeName.equals(emp.name.trim()))
	        	{
	        		times = emp.times;
	        		emp_name = emp.name;
	        		id = emp.accountingId;
	        		if (countryCode.equals("US") == true)
	        		{
	        			// In the US the raw times are replaced by the list from
	        			// getPaidTimeAndOvertime, and the overtime fields read below come from
	        			// that list.
	        			times = employeeTimeCalculator.getPaidTimeAndOvertime(emp, oPayPeriodInfo, breaks);
	        		}
	        		timesCt = times.size();
	    			total = 0;
	        		// Employees with no time entries produce no block at all.
	        		if (timesCt > 0)
	        		{
	        			empTml = Utility.replaceDataTag(employeeTml, "EmployeeName", emp_name);
	        			empTml = Utility.replaceDataTag(empTml, "EmployeeId", id);
	        	        empTml = Utility.replaceDataTag(empTml, "PeriodStart", displayDateFormat.format(periodStart));
	        	    	empTml = Utility.replaceDataTag(empTml, "PeriodEnd", displayDateFormat.format(periodEnd));
	        	    	empTml = Utility.replaceDataTag(empTml, "Now", displayDateFormat.format(System.currentTimeMillis()));
	        			empTml = Utility.replaceDataTag(empTml, "datePickerFormat", webServer.getDatePickerFormat());
	
	        			// Two rows for this employee's heading.
	        			rowCt += 2;
	        			StringBuilder detailRows = new StringBuilder();
	        			breakTotal = 0;
	        			unpaidBreakTotal = 0;
	        			otTotal = 0;
	        			backColor = "#F0F0F0";
	        			lastDate = null;
	        			start = new GregorianCalendar();
	        			start.setTimeInMillis(periodStart.getTime());
	        			// end is the last second of start's day: with start at 00:00:00 the window
	        			// closes at 23:59:59, and both move forward one day per loop.
	        			end = new GregorianCalendar();
    	    			end.setTimeInMillis(periodStart.getTime());
    	    			end.add(Calendar.DATE, 1);
    	    			end.add(Calendar.SECOND, -1);
    	    			
	        			GregorianCalendar periodEndCalendar = new GregorianCalendar();
				    	periodEndCalendar.setTimeInMillis(periodEnd.getTime());
	        			TimeDetail checkDetail;
	        			ArrayList displayDetails;
						payTypeTotals = new Hashtable();

						String employeeBreakType;

						Long existingHours;
						boolean paid;
						int dayDetailCt;
						String detailTmlCp;
						GregorianCalendar startTimeCalendar, stopTimeCalendar;
						long total_hours = 0;
						
	        			// One pass per day from periodStart until start reaches periodEnd; every
	        			// time entry is checked again on each day.
	        			while (start.before(periodEndCalendar))
	        			{
	        				displayDetails = new ArrayList();
	
		        			for (int i24 = 0; i24 < timesCt; i24++)
	    	    			{
	    	    				checkDetail = (TimeDetail)times.get(i24);
	    	    				if (checkDetail.in != null)
	    	    				{
	    	    					startTimeCalendar = new GregorianCalendar();
	    	    					startTimeCalendar.setTime(checkDetail.in);
	    	    				}
	    	    				else
	    	    					startTimeCalendar = null;
	
	    	    				if (checkDetail.out != null)
	    	    				{
	    	    					stopTimeCalendar = new GregorianCalendar();
	    	    					stopTimeCalendar.setTime(checkDetail.out);
	    	    				}
	    	    				else
	    	    					stopTimeCalendar = null;

	    	    				// An entry with a clock-in belongs to the day that holds it, start
	    	    				// inclusive and end exclusive, so a shift clocked in at 22:00
	    	    				// shows on that day even if it ends after midnight. Entries
	    	    				// without a clock-in are placed by their clock-out instead,
	    	    				// strictly inside the day window.
	    	    				if (checkDetail.in != null)
	    	    				{
	    	    					if (start.compareTo(startTimeCalendar) == 0 || start.before(startTimeCalendar))
	    	    					{
	    	    						if (end.after(startTimeCalendar))
			        					{
			        						//Show the time detail
	    	    							displayDetails.add(checkDetail);
			        					}
	    	    					}
	    	    				}
	    	    				else if (checkDetail.in == null && start.before(stopTimeCalendar))
		        				{
		        					//We have no clock in but the start time is before the stop time
		        					if (end.after(stopTimeCalendar))
		    						{
		    							//Show the time detail
			    						displayDetails.add(checkDetail);
		    						}
		        				}
	    	    				
	    	    				// This check runs on every day pass and reads the same last entry
	    	    				// each time.
	    	    				if (i24 == (timesCt - 1))
	    	    				{
	    	    					otTotal = checkDetail.payPeriodOvertime;//Total OT is taken from the last item in the times list
	    	    				}
	    	    			}
	        					
	        				dayDetailCt = displayDetails.size();
	        				for (int i24 = 0; i24 < dayDetailCt; i24++)
	        				{
	        					time = (TimeDetail)displayDetails.get(i24);
	        					// Cancelled entries are skipped, adding no row and nothing to any
	        					// total.
	        					if (time.canceled == true)
	        						continue;

	        					if (time.in != null)
	        					{
	        						startTimeCalendar = new GregorianCalendar();
	        						startTimeCalendar.setTime(time.in);
	        					}
	        					else
	        						startTimeCalendar = null;
	
	        					if (time.out != null)
	        					{
	        						stopTimeCalendar = new GregorianCalendar();
	        						stopTimeCalendar.setTime(time.out);
	        					}
	        					else
	        						stopTimeCalendar = null;
	        					
	        					// lastDate is seeded from the first entry with a clock-in, so the
	        					// first day keeps the starting background colour.
	        					if (startTimeCalendar != null && lastDate == null)
	        						lastDate = dateFormat.format(time.in);
	        						
	        					if (time.payLevel > 0)
	        					{
	        						// payLevel is one-based into core.getPayTypes(): payLevel 2
	        						// reads payTypes[1].
	        						employeeBreakType = payTypes[time.payLevel - 1];
	
	        						detailTmlCp = Utility.replaceDataTag(dayTml, "PayType", employeeBreakType);
	
	        						// Each entry's total is added to its pay type's running sum in
	        						// payTypeTotals.
	        						existingHours = (Long)payTypeTotals.get(employeeBreakType);
	        						if (existingHours != null)
	        							total_hours = existingHours;
	        						else
	        							total_hours = 0;
	        						total_hours += time.total;
	        						payTypeTotals.put(employeeBreakType, total_hours);
	        					}
	        					else
	        					{
	        						detailTmlCp = Utility.replaceDataTag(dayTml, "PayType", core.getLiteral("NONE"));
	        					}
	
	        					paid = true;
	        					oBreak = null;
	        					// The first break definition whose id equals breakTypeId supplies
	        					// the break name and whether it is paid.
	        					if (time.breakTypeId > 0 && breaks != null)
	        					{
	        						int j;
	        		    	        int breaksSize = breaks.size();
	
	        		    	        for(j = 0; j < breaksSize; j++)
	           		    	    	{
	           		    	            oBreak = (BreakInfo)breaks.get(j);
	        	   		    	        if(oBreak.id == time.breakTypeId)
	        	   		    	        {
	        	   		    	        	detailTmlCp = Utility.replaceDataTag(detailTmlCp, "BreakType", oBreak.type);
	        	   		    	            paid = oBreak.isPaid;
	        	   		    	            break;
	        	   		    	        }
	        	   		    	    }
	        					}
	        					
	        					// A missing clock-in or clock-out shows as INVALID in its cell.
	        					if (startTimeCalendar == null)
	        					{
	        						in = Utility.replaceDataTag(detailTmlCp, "In", "INVALID");
	        					}
	        					else
	        						in = Utility.replaceDataTag(detailTmlCp, "In", timeFormat.format(startTimeCalendar.getTime()));
	        					
	        					if (stopTimeCalendar == null)
	        					{
	        						out = Utility.replaceDataTag(in, "Out","INVALID");
	        					}
	        					else
	        						out = Utility.replaceDataTag(in, "Out", timeFormat.format(stopTimeCalendar.getTime()));						
	        		    		
	        					if (time.in != null && time.out != null)
	        					{
	        						// Identical formatted clock-in and clock-out mark the row
	        						// magenta with blank hours. A clock-in after the clock-out, or
	        						// a missing time, marks it red with INVALID hours. Otherwise
	        						// the row is black.
	        						if (clockDateTimeFormat.format(startTimeCalendar.getTime()).equalsIgnoreCase(clockDateTimeFormat.format(stopTimeCalendar.getTime())))
	        						{
	        							textColor = "#FF00FF";//The clock in and out time is the same
	        						}
	        						else if (startTimeCalendar.after(stopTimeCalendar))
	        						{
	        							textColor = "#FF0000";
	        						}
	        						else
	        							textColor = "#000000";
	        					}
	        					else
	        						textColor = "#FF0000";
	
	        					// The colour is set after the In and Out tags, so one copy of the
	        					// day template carries all three.
	        					detailTmlCp = Utility.replaceDataTag(out, "textColor", textColor);
	        					if (textColor.equalsIgnoreCase("#FF0000"))
	        					{
	        						detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Hours", "INVALID");
	        					}
	        					else if (textColor.equalsIgnoreCase("#FF00FF"))
	        					{
	        						detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Hours", "");	        					
	        					}
	        					
	        					// getHourMinTime turns the entry total into the hours:minutes text
	        					// shown in the row.
	        					date = webServer.getHourMinTime(time.total);
	        					// A normal paid entry adds to total. An unpaid break adds to
	        					// unpaidBreakTotal and shows as negative hours plus break hours.
	        					// Any other break shows break hours only.
	        					if (oBreak == null && paid)
	            				{
	            					total += time.total;
	        						detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Hours", date);
	            				}
	            				else if (oBreak != null && !paid)
	            				{
	            					unpaidBreakTotal += time.total;
	        						detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Hours", "-" + date);
	        						detailTmlCp = Utility.replaceDataTag(detailTmlCp, "BreakHours", date);
	            				}
	            				else
	            				{
            						detailTmlCp = Utility.replaceDataTag(detailTmlCp, "BreakHours", date);
            						detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Hours", "");
	            				}

	            				// Every entry with a break type adds to breakTotal, paid or not.
	            				if (time.breakTypeId > 0)
	            				{
	            					breakTotal += time.total;
	            				}
	            					        							
		        				//Check if we have a new day
	        					if (time.in != null && !lastDate.equals(dateFormat.format(time.in)))
	        					{
	        						// The background alternates between #FFFFFF and #F0F0F0 each
	        						// time the clock-in date changes, so entries of one date share
	        						// a shade.
	        						lastDate = dateFormat.format(time.in);
	        						if (backColor.equalsIgnoreCase("#FFFFFF"))
	        						{
	        							backColor = "#F0F0F0";
	        						}
	        						else
	        							backColor = "#FFFFFF";
	        					}
	        					
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "backColor", backColor);
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "BreakType", "");
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "BreakHours", "");
	        					// Date and Day come from the day window, not from the entry, so an
	        					// overnight shift is labelled with its start day.
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Date", dateFormat.format(start.getTime()));//formate the date
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Day", dowFormat.format(start.getTime()));//formate the day of week
	        					
		        				//Show OT if we are in US mode
		        				if (countryCode.equals("US") == true)
		        				{
			        				// overtimeOver8 selects daily overtime; otherwise weekly
			        				// overtime is shown, and zero shows blank.
			        				if (emp.overtimeOver8)//Daily OT
			        					dailyOvertime = time.dailyOvertime;
			        				else
			        					dailyOvertime = time.weeklyOvertime;
			        				
			        				if (dailyOvertime > 0)
			        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Overtime", webServer.getHourMinTime(dailyOvertime));
			        				else
			        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Overtime", "");
		        				}
		        				else
		        				{
		        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Overtime", "");
		        				}	
		        				
		            			detailRows.append(detailTmlCp);
		            			
		            			rowCt++;
	        				}
	        				
	        				// A day with no displayed entries still gets one blank row carrying
	        				// its date and weekday. Cancelled entries count here, so a day holding
	        				// only cancelled entries gets no row.
	        				if (dayDetailCt == 0)
	        				{
	        					detailTmlCp = Utility.replaceDataTag(dayTml, "PayType", "");
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "In", "");
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Out", "");
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "textColor", "");
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Hours", "");
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "backColor", "");
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "BreakType", "");
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "BreakHours", "");
	        					detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Date", dateFormat.format(start.getTime()));//formate the date
	            				detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Day", dowFormat.format(start.getTime()));//formate the day of week
	            				detailTmlCp = Utility.replaceDataTag(detailTmlCp, "Overtime", "");
	        					detailRows.append(detailTmlCp);

	        					rowCt++;
	        				}
	        				
	            			// Both ends advance together, keeping the window one day long.
	            			start.add(Calendar.DATE, 1);
	            			end.add(Calendar.DATE, 1);
	        			}
	        			
	        			// Example: a paid total of 480 with 30 of unpaid break shows 450, in the
	        			// units of TimeDetail.total formatted by getHourMinTime.
	        			empTml = Utility.replaceDataTag(empTml, "Total", webServer.getHourMinTime(total - unpaidBreakTotal));//Remove the unpaid break time from the total
	        			
	        			if (countryCode.equals("US") == true)
	        			{
	        				empTml = Utility.replaceDataTag(empTml, "OverTimeTotal", webServer.getHourMinTime(otTotal));

	        				// Daily overtime text comes through core.getLiteral, so it can be
	        				// translated.
	        				String sWeekOption = core.getLiteral("Over 8 hours a day");
	        				
	        				// The weekly text joins Over, the pay period's hoursBeforeOT and "
	        				// hours a week" through core.getLiteral.
	        				if (!emp.overtimeOver8)
	        					sWeekOption = core.getLiteral("Over") + " " + oPayPeriodInfo.hoursBeforeOT + core.getLiteral(" hours a week");
		        			
	        				empTml = Utility.replaceDataTag(empTml, "OvertimeType", sWeekOption);	        				
	        			}
	        			else
	        			{
	        				empTml = Utility.replaceDataTag(empTml, "OverTimeTotal", "");
	        				empTml = Utility.replaceDataTag(empTml, "OvertimeType", "");
	        			}

			            StringBuilder sbPayTypeTotals = new StringBuilder();
			            Enumeration e2 = payTypeTotals.keys();
			            boolean showPayType = showPayTypeTotals;
			            String showPayTypeCSS = "";
			            
			        	// Each pay type total becomes a row and is subtracted from total. What
			        	// remains is time with no pay type: total 480 with pay type A at 120
			        	// leaves 360 for the NONE row.
			        	while (e2.hasMoreElements())
			        	{
			        		String key = (String)e2.nextElement();
			        		Long data = (Long)payTypeTotals.get(key);
			        		sbPayTypeTotals.append(Utility.replaceDataTag(Utility.replaceDataTag(payTypeTml, "PayType", key), "Total", webServer.getHourMinTime(data)));
			        		// The subtraction happens after Total was written, so it changes only
			        		// the NONE row.
			        		total -= data;
			        	}

			        	// The NONE row and the section show only when showPayTypeTotals is on and
			        	// at least one pay type total exists; otherwise display:none hides the
			        	// section.
			        	if (showPayType && sbPayTypeTotals.length() != 0)
			        	{
			        		sbPayTypeTotals.append(Utility.replaceDataTag(Utility.replaceDataTag(payTypeTml, "PayType", "NONE"), "Total", webServer.getHourMinTime(total)));
			        	}
			        	else
			        	{
			        		showPayTypeCSS = "display:none";
			        	}
			        	
	        			empTml = Utility.replaceDataTag(empTml, "BreakTotal", webServer.getHourMinTime(breakTotal));
	        			empTml = Utility.replaceBlock(empTml, "EmployeeDetailBlock", detailRows.toString());
			        	empTml = Utility.replaceBlock(empTml, "EmployeePayTypeBlock", sbPayTypeTotals.toString());
			        	empTml = Utility.replaceDataTag(empTml, "ShowPayTypeTotals", showPayTypeCSS);

			        	sbEmployees.append(empTml);
			        	
		            	// Three rows close the employee block, and the resulting row number
		            	// becomes the next page break.
		            	rowCt += 3;
	    	        	rowBreaks.add(rowCt);
	    	        }
	        	}
	        }

            // Row breaks and the RTL flag apply only to the spreadsheet form.
            if (isTimeSheetReport)
            {
	            int breakCount = rowBreaks.size();
	    	    String strRowBreak = "";
	    	    for (int i = 0; i < breakCount; i++)
	    	    {
	    	        // Example: rowBreaks 13 and 20 give two RowBreak elements, each on its own
	    	        // line.
	    	        strRowBreak += "\r\n<RowBreak><Row>" + rowBreaks.get(i) + "</Row></RowBreak>";
	            }
	    	    
	    	    tml = Utility.replaceDataTag(tml, "RowBreaks", strRowBreak);
	    	    String isRtl = "0";
	    	    // RTL is 1 when the core prints reports right to left, otherwise 0.
	    	    if (core.getPrintReportsRTL()) isRtl = "1";
	    	    tml = Utility.replaceDataTag(tml, "RTL", isRtl);
            }
            
    		String reportPath = webServer.getReportPath();
            // All employee blocks replace the template's EmployeeBlock in one step.
            tml = Utility.replaceBlock(tml, "EmployeeBlock", sbEmployees.toString());
	        String filepath;
	        // The spreadsheet form goes to time_sheets_report.xml. The HTML form is sent to the
	        // client first and then saved as time_sheets_report.html.
	        if (isTimeSheetReport)
	        {
	        	filepath = reportPath + "time_sheets_report.xml";
	        	try
	        	{
	        		Utility.writeXml(filepath, tml);
	        	}
	        	catch (IOException e2)
	        	{
	        	}
	        }
		    else
		    {
		    	// The page is sent before ErrorMessage is filled, so the client sees that tag as
		    	// it stands at this point.
		    	webServer.sendHtmlResponse(socket, tml, true, true, false);
		    	filepath = reportPath + "time_sheets_report.html";
		    }
		    
		    // In both modes the template is then written to filepath as UTF-8, and errors are only
		    // printed. This write happens before ErrorMessage is filled.
		    try
    	    {
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filepath), "UTF8"));
				try
		    	{
		    	   try
		    	   {
		    	      // Write the string to the file
		    	      writer.write(tml);
		    	   }
		    	   finally
		    	   {
		    	      // Close the file
		    	      writer.close();
		    	   }
		    	}
		    	catch(Exception e)
		    	{
					e.printStackTrace();
		    	}
		    }
		    catch(Exception e){e.printStackTrace();}
		    
		    // No employee blocks at all gives the No Data message.
		    if (sbEmployees.length() == 0)
    	        errMsg = "\n\nNo Data\n\n";
		    
		    if (isTimeSheetReport)
		    {
		    	// The spreadsheet file is sent as an export only after it has been written, with
		    	// backslashes turned into forward slashes.
		    	filepath = filepath.replace("\\", "/");
		    	webServer.sendHtmlExportFile(socket, filepath, "IE");
		    }
	        }
        }  
        else
        {
        	errMsg = "\n\nNo Data\n\n";
            // With no employees in the range, the employee block is emptied and No Data is shown.
            tml = Utility.replaceBlock(tml, "EmployeeBlock", "");
        }
    	
	    // errMsg may hold the evaluation note, No Data or be empty.
	    tml = Utility.replaceDataTag(tml, "ErrorMessage", errMsg);
	    
	    // The filled template is returned in both modes.
	    return tml;
	 }

    /**
     * Each report endpoint here follows one pattern. It checks the session, reads request parameters,
     * builds and loads a report, and serves report_no_data.html from ZenveRelHtmlNew under the user
     * directory whenever getReportHtml returns false.
     */

    public void generateZoutPeriodicReport()
    {
        // Without a valid session token nothing below runs and this handler sends nothing.
        if (!sessionTokenValid())
        {
            return;
        }

        // Date-only report: the reset parameters are not read.
        String sFromDate    = decodeJsonString(parameters.get("fromDate"));
        String sToDate      = decodeJsonString(parameters.get("toDate"));

        String sExportToExcel = decodeJsonString(parameters.get("exportToExcel"));

        // exportToExcel goes through decodeJsonString before the comparison; only true in any case
        // enables export.
        boolean bExportToExcel = sExportToExcel.equalsIgnoreCase("true");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        Timestamp tDateFrom, tDateTo;

        // Missing dates are not rejected here; a failed parse below just leaves the dates unset
        if (sFromDate == null || sFromDate.trim().isEmpty())
            ;

        else if (sToDate == null || sToDate.trim().isEmpty())
            ;

        // On success the export form sends the report file as is; otherwise the file named by
        // getReportFileName is read and sent as the page, unlike the handlers that leave the page
        // to getReportHtml.
        ZOutPeriodic zOutPeriodic = new ZOutPeriodic();

        zOutPeriodic.initialize(this.core, socket, bExportToExcel);

        // Any decode or parse failure leaves the report without a range, and it still loads.
        try {
            tDateFrom = new Timestamp(sdf.parse(java.net.URLDecoder.decode(sFromDate, "UTF-8")).getTime());
            tDateTo = new Timestamp(sdf.parse(java.net.URLDecoder.decode(sToDate, "UTF-8")).getTime());

            zOutPeriodic.setByDates(tDateFrom, tDateTo);
        } catch (Exception ex) {
            ;
        }

        zOutPeriodic.loadData();

        // A false result sends the no-data page; a true result leads to one of the two sends
        // below.
        if (!zOutPeriodic.getReportHtml()) {
            String responseText = webServer.getHtml(this.webServer.getUserDir() + this.webServer.getPathSeparator() + "ZenveRelHtmlNew" + this.webServer.getPathSeparator() + "report_no_data.html");
            this.webServer.sendResponse(socket, responseText);
        } else {
            if (bExportToExcel) {
                // The export path is sent unchanged, without the backslash rewrite, and with an
                // empty second argument.
                this.webServer.sendHtmlExportFile(socket, zOutPeriodic.getReportFileName(), "");
            } else {
                // getHtml reads the report file named by getReportFileName, and its contents go
                // out as the response.
                String responseText = webServer.getHtml(zOutPeriodic.getReportFileName());

                this.webServer.sendResponse(socket, responseText);
            }
        }
    }

    /**
     * Runs OutOfBalanceTransactions over a date range with export off; there is no reset path, and
     * missing dates only leave the range unset.
     */
    public void generateOutOfBalanceTransactionsReport()
    {
        if (!sessionTokenValid())
        {
            return;
        }

        String sFromDate    = decodeJsonString(parameters.get("fromDate"));
        String sToDate      = decodeJsonString(parameters.get("toDate"));

        String sExportToExcel = decodeJsonString(parameters.get("exportToExcel"));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        Timestamp tDateFrom, tDateTo;

        // Missing dates are not rejected here; a failed parse below just leaves the dates unset
        if (sFromDate == null || sFromDate.trim().isEmpty())
            ;

        else if (sToDate == null || sToDate.trim().isEmpty())
            ;

        OutOfBalanceTransactions obt = new OutOfBalanceTransactions();

        // initialize with export off; the exportToExcel parameter is read but not passed on.
        obt.initialize(this.core, socket, false);

        // Any decode or parse failure is swallowed, and the report loads with no range.
        try {
            tDateFrom = new Timestamp(sdf.parse(java.net.URLDecoder.decode(sFromDate, "UTF-8")).getTime());
            tDateTo = new Timestamp(sdf.parse(java.net.URLDecoder.decode(sToDate, "UTF-8")).getTime());

            obt.setByDates(tDateFrom, tDateTo);
        } catch (Exception ex) {
            ;
        }

        obt.loadData();

        // Only the no-data case is answered here.
        if (!obt.getReportHtml()) {
            String responseText = webServer.getHtml(this.webServer.getUserDir() + this.webServer.getPathSeparator() + "ZenveRelHtmlNew" + this.webServer.getPathSeparator() + "report_no_data.html");
            this.webServer.sendResponse(socket, responseText);
        }
    }

    /**
     * Runs ChecksReport over a date range or, failing that, the reset from core.getReset(till,
     * sequence), with export off.
     */
    public void generateChecksReport()
    {
        if (!sessionTokenValid())
        {
            return;
        }

        String sFromDate    = decodeJsonString(parameters.get("fromDate"));
        String sToDate      = decodeJsonString(parameters.get("toDate"));
        String sSequence    = decodeJsonString(parameters.get("sequence"));
        String sTill    = decodeJsonString(parameters.get("till"));

        String sExportToExcel = decodeJsonString(parameters.get("exportToExcel"));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        boolean bIsTimeSpan;

        Timestamp tDateFrom, tDateTo;

        // Any blank date selects the reset path, whatever the sequence holds.
        if (sFromDate == null || sFromDate.trim().isEmpty() || sToDate == null || sToDate.trim().isEmpty())
            bIsTimeSpan = false;
        else
            bIsTimeSpan = true;

        ChecksReport chReport = new ChecksReport();

        chReport.initialize(this.core, socket, false);

        try {
            if (bIsTimeSpan) {
                tDateFrom = new Timestamp(sdf.parse(java.net.URLDecoder.decode(sFromDate, "UTF-8")).getTime());
                tDateTo = new Timestamp(sdf.parse(java.net.URLDecoder.decode(sToDate, "UTF-8")).getTime());

                chReport.setByDates(tDateFrom, tDateTo);
            } else {
                // Without a full date pair the reset comes from core.getReset. A non-numeric or
                // absent sequence throws inside the try and leaves the report without a range.
                chReport.setByReset(this.core.getReset(sTill, Integer.valueOf(sSequence)));
            }
        } catch (Exception ex) {
            ;
        }

        chReport.loadData();

        if (!chReport.getReportHtml()) {
            String responseText = webServer.getHtml(this.webServer.getUserDir() + this.webServer.getPathSeparator() + "ZenveRelHtmlNew" + this.webServer.getPathSeparator() + "report_no_data.html");
            this.webServer.sendResponse(socket, responseText);
        }
    }

    /**
     * Runs MoveinReport by date range when no sequence is given, otherwise by till reset. On
     * success it always sends the report file as an export.
     */
    public void generateMoveinReport()
    {
        if (!sessionTokenValid())
        {
            return;
        }

        String sFromDate    = decodeJsonString(parameters.get("fromDate"));
        String sToDate      = decodeJsonString(parameters.get("toDate"));
        String sTill        = decodeJsonString(parameters.get("till"));
        String sSequence    = decodeJsonString(parameters.get("sequence"));

        MoveinReport mvReport = new MoveinReport();

        mvReport.initialize(this.core, socket, false);

        // Here the presence of a sequence, not of dates, picks the path.
        if (sSequence == null || sSequence.trim().isEmpty()) {
            // Timestamp.valueOf needs yyyy-[m]m-[d]d hh:mm:ss, so ":00" turns the yyyy-MM-dd HH:mm
            // input into that form. The dates are not URL-decoded, and a blank or malformed date
            // throws IllegalArgumentException, which is not caught here.
            mvReport.setByDates(Timestamp.valueOf(sFromDate + ":00"), Timestamp.valueOf(sToDate + ":00"));
        } else {
            // The sequence becomes an Integer for core.getReset; non-numeric text throws
            // NumberFormatException.
            mvReport.setByReset(this.core.getReset(sTill, new Integer(sSequence)));
        }

        mvReport.loadData();

        if (!mvReport.getReportHtml()) {
            String responseText = webServer.getHtml(this.webServer.getUserDir() + this.webServer.getPathSeparator() + "ZenveRelHtmlNew" + this.webServer.getPathSeparator() + "report_no_data.html");
            this.webServer.sendResponse(socket, responseText);
        } else {
            // The file name goes out unchanged, without the backslash rewrite.
            this.webServer.sendHtmlExportFile(socket, mvReport.getReportFileName(), "");
        }
    }

    /**
     * Runs DiscountsSummaryReport by date range or till reset, chosen by the presence of a
     * sequence. On success the report file is sent as an export whether or not export was
     * requested.
     */
    public void generateDiscountsSummaryReport()
    {
        if (!sessionTokenValid())
        {
            return;
        }

        String sFromDate    = decodeJsonString(parameters.get("fromDate"));
        String sToDate      = decodeJsonString(parameters.get("toDate"));
        String sTill        = decodeJsonString(parameters.get("till"));
        String sSequence    = decodeJsonString(parameters.get("sequence"));

        String sExportToExcel = decodeJsonString(parameters.get("exportToExcel"));

        // The null check guards the comparison; only true in any case enables export.
        boolean bExportToExcel = sExportToExcel != null && (sExportToExcel.equalsIgnoreCase("true"));

        DiscountsSummaryReport mReport = new DiscountsSummaryReport();

        mReport.initialize(this.core, socket, bExportToExcel);

        if (sSequence == null || sSequence.trim().isEmpty()) {
            // Same Timestamp.valueOf rule as the move-in report: ":00" completes the seconds, and
            // bad input throws uncaught.
            mReport.setByDates(Timestamp.valueOf(sFromDate + ":00"), Timestamp.valueOf(sToDate + ":00"));
        } else {
            mReport.setByReset(this.core.getReset(sTill, new Integer(sSequence)));
        }

        mReport.loadData();

        if (!mReport.getReportHtml()) {
            String responseText = webServer.getHtml(this.webServer.getUserDir() + this.webServer.getPathSeparator() + "ZenveRelHtmlNew" + this.webServer.getPathSeparator() + "report_no_data.html");
            this.webServer.sendResponse(socket, responseText);
        } else {
            // The export flag only changes what initialize receives; the file is sent either way
            // on success.
            this.webServer.sendHtmlExportFile(socket, mReport.getReportFileName(), "");
        }
    }

    public void getAdjustmentSessions()
    {

    }

    public void getCloudLocations()
    {

    }

    public void getCustomerTypes()
    {

    }

    public void getItemCategories()
    {

    }

    public void getItemTypes()
    {

    }

    /**
     * Value holder for one item search match and its ranking. Its natural order puts lower
     * rankings first, then compares description, code, type and category ignoring case.
     */
    private class ItemSearchResults implements Comparable<ItemSearchResults> {
        String itemCode, itemDescription, itemType, itemCategory;
        double itemPrice, onHand, cost;
        int ranking;
        boolean isStock;

        /**
         * The arguments are stored as given; ranking is 1 to 4 from getItemsBySearchTerm.
         */
        public ItemSearchResults(String itemCode, String itemDescription, String itemType, String itemCategory, double itemPrice, double onHand, boolean isStock, double cost, int ranking) {
            this.itemCode = itemCode;
            this.itemDescription = itemDescription;
            this.itemType = itemType;
            this.itemCategory = itemCategory;
            this.itemPrice = itemPrice;
            this.ranking = ranking;
            this.onHand = onHand;
            this.isStock = isStock;
            this.cost = cost;
        }

        @Override
        public int compareTo(ItemSearchResults isr) {
            // Rankings are 1 to 4, so the difference stays small and its sign gives the order.
            if (this.ranking != isr.ranking) {
                return this.ranking - isr.ranking;
            } else {
                // Ties compare the upper-cased description first, so cake and CAKE tie and fall
                // through to the next field.
                if (this.itemDescription.toUpperCase().compareTo(isr.itemDescription.toUpperCase()) != 0) {
                    return this.itemDescription.toUpperCase().compareTo(isr.itemDescription.toUpperCase());
                } else if (this.itemCode.toUpperCase().compareTo(isr.itemCode.toUpperCase()) != 0) {
                    return this.itemCode.toUpperCase().compareTo(isr.itemCode.toUpperCase());
                } else if (this.itemType.toUpperCase().compareTo(isr.itemType.toUpperCase()) != 0) {
                    return this.itemType.toUpperCase().compareTo(isr.itemType.toUpperCase());
                } else if (this.itemCategory.toUpperCase().compareTo(isr.itemCategory.toUpperCase()) != 0) {
                    return this.itemCategory.toUpperCase().compareTo(isr.itemCategory.toUpperCase());
                } else {
                    // Rankings are already equal here, so this returns 0 and the items count as
                    // equal.
                    return this.ranking - isr.ranking;
                }
            }
        }
    }
}
