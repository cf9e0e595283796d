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

// Report-generation handlers of the reports controller, which build, filter and send the
// various transaction and receivables reports.
public class ReportsController extends AbstractController {
    /**
     * File name of the page sent when a report produces no HTML. It is resolved under the user
     * directory's ZenveRelHtmlNew folder.
     */
    private static final String REPORT_NO_DATA_PAGE = "report_no_data.html";
    /**
     * Orders results by ItemSearchResults' own compareTo.
     */
    private static Comparator<ItemSearchResults> ItemSearchResultsComparator = new Comparator<ItemSearchResults>() {
        @Override
        public int compare(ItemSearchResults results, ItemSearchResults otherResults) {
            return results.compareTo(otherResults);
        }
    };

    public ReportsController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String url, Hashtable parameters) {
        super(webServer, core, socket, url, parameters);
    }

    public void generateTransactionReportWithFilters() {
        if (sessionTokenValid()) {
            String sequence = (String) parameters.get("sequence");
            boolean relatedSequence = (sequence != null && !sequence.trim().isEmpty());

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            String exportReportString = (String) parameters.get("exportToExcel");
            Boolean reportDataLogs = decodeJsonBoolean((String) parameters.get("generateLogsReport"));
            boolean exportReport = (exportReportString != null && exportReportString.equalsIgnoreCase("true")) ? true : false;
            boolean useTransactionHistory = true;
            // This reduces to exportReport && reportDataLogs. The log report class is used only
            // for an exported logs report, and every on-screen request goes through
            // TransactionHistory.
            if (exportReport && (!exportReport || reportDataLogs)) {
                useTransactionHistory = false;
            }
            ReportObject reportObject = null;
            if (useTransactionHistory) {
                reportObject = new TransactionHistory();
            } else {
                reportObject = new TransactionsLogReport();
            }
            reportObject.initialize(core, socket, exportReport);
            // setLogsReport exists only on TransactionHistory, so the logs flag reaches the
            // exported log report only through the choice of class above.
            if (useTransactionHistory) {
                ((TransactionHistory) reportObject).setLogsReport(reportDataLogs);
            }

            // An on-screen logs report keeps TransactionHistory but switches it to the
            // "transaction_logs" template.
            if (useTransactionHistory && !exportReport && reportDataLogs) {
                ((TransactionHistory) reportObject).setTemplate("transaction_logs");
            }

            // A non-blank sequence takes precedence, and the fromDate and toDate parameters are
            // not read at all.
            if (relatedSequence) {
                // A non-numeric sequence throws NumberFormatException out of this method.
                int sequenceNumber = Integer.parseInt(sequence);
                String till = decodeJsonString((String) parameters.get("till"));
                // The loop scans a new list built from the core's resets. The first reset with the
                // same sequence and till wins. If none matches, no range is set on the report.
                List<Reset> resets = new ArrayList<>(core.getResets());
                if (!resets.isEmpty()) {
                    for (Reset reset : resets) {
                        // The till match here is case-sensitive, while the other reports below
                        // compare tills ignoring case.
                        if (reset.sequence == sequenceNumber && reset.till.equals(till)) {
                            reportObject.setByReset(reset);
                            break;
                        }
                    }
                }
            } else {
                String fromDate = decodeJsonString((String) parameters.get("fromDate"));
                String toDate = decodeJsonString((String) parameters.get("toDate"));
                // A date that fails to parse or decode is swallowed here. The report then keeps
                // whatever range it had after initialize, and the request continues.
                try {
                    // Each date is URL-decoded before parsing with "yyyy-MM-dd HH:mm", so a %20
                    // between the date and the time becomes the required space.
                    Timestamp fromTimeStamp = new Timestamp(formatter.parse(java.net.URLDecoder.decode(fromDate, "UTF-8")).getTime());
                    Timestamp toTimeStamp = new Timestamp(formatter.parse(java.net.URLDecoder.decode(toDate, "UTF-8")).getTime());
                    reportObject.setByDates(fromTimeStamp, toTimeStamp);
                } catch (Exception ex) {
                }
            }

            TransactionReportOptions options = new TransactionReportOptions();

            // load data with filters
            options.tenderType = decodeJsonString((String) parameters.get("tenderType"));
            // Boolean.parseBoolean yields true only for "true" in any case. Any other value,
            // including an empty one, leaves that filter off.
            options.voidsOnly = Boolean.parseBoolean(decodeJsonString((String) parameters.get("voids")));
            options.reopenedOnly = Boolean.parseBoolean(decodeJsonString((String) parameters.get("reopens")));
            // A logs report always restricts to reopened transactions and shows changes, whatever
            // the request sent for these two flags.
            if (reportDataLogs) {
                options.reopenedOnly = true;
            }
            options.cancelledOnly = Boolean.parseBoolean(decodeJsonString((String) parameters.get("cancels")));
            options.discountsOnly = Boolean.parseBoolean(decodeJsonString((String) parameters.get("discounts")));
            options.compReasonsOnly = Boolean.parseBoolean(decodeJsonString((String) parameters.get("comps")));
            options.allTransactions = Boolean.parseBoolean(decodeJsonString((String) parameters.get("allTransactions")));
            options.showChanges = Boolean.parseBoolean(decodeJsonString((String) parameters.get("changes")));
            if (reportDataLogs) {
                options.showChanges = true;
            }
            options.itemType = decodeJsonString((String) parameters.get("itemType"));
            // Employees arrive comma-separated, for example "a,b" gives two entries. An empty
            // value gives a list holding one empty string, not an empty list.
            options.employees = Arrays.asList(decodeJsonString((String) parameters.get("employee")).split(","));

            // transactions filter(amount range or compare)
            options.transactionAmountFilter = decodeJsonString((String) parameters.get("transactionAmountFilter"));
            String fromAmount = decodeJsonString((String) parameters.get("fromAmount"));
            // Amount filtering stays on only when both fromAmount and toAmount are present. A
            // missing bound sets that bound to 0 and turns the filter off.
            boolean filterByAmount = true;
            if (!fromAmount.isEmpty()) {
                options.transactionFromAmount = Double.parseDouble(fromAmount);
            } else {
                filterByAmount = false;
                options.transactionFromAmount = 0d;
            }
            String toAmount = decodeJsonString((String) parameters.get("toAmount"));
            if (!toAmount.isEmpty()) {
                options.transactionToAmount = Double.parseDouble(toAmount);
            } else {
                filterByAmount = false;
                options.transactionToAmount = 0d;
            }
            // The amount-filter switch is set on the report object rather than in options, so each
            // report class needs its own call.
            if (useTransactionHistory) {
                ((TransactionHistory) reportObject).setFilterByAmount(filterByAmount);
            } else {
                ((TransactionsLogReport) reportObject).setFilterByAmount(filterByAmount);
            }
            String amount = decodeJsonString((String) parameters.get("amount"));
            // An empty compare amount becomes 0. The same default applies to the item amounts
            // below.
            options.transactionAmountCompare = (!amount.isEmpty() ? Double.parseDouble(amount) : 0d);

            // item filter (amount range or compare)
            options.itemAmountFilter = decodeJsonString((String) parameters.get("itemAmountFilter"));
            String fromAmountItem = decodeJsonString((String) parameters.get("fromAmountItem"));
            options.itemFromAmount = (!fromAmountItem.isEmpty() ? Double.parseDouble(fromAmountItem) : 0d);
            String toAmountItem = decodeJsonString((String) parameters.get("toAmountItem"));
            options.itemToAmount = (!toAmountItem.isEmpty() ? Double.parseDouble(toAmountItem) : 0d);

            String itemAmount = decodeJsonString((String) parameters.get("itemAmount"));
            options.itemAmountCompare = (!itemAmount.isEmpty() ? Double.parseDouble(itemAmount) : 0d);

            // till filter
            String till = decodeJsonString((String) parameters.get("till"));
            if (useTransactionHistory) {
                ((TransactionHistory) reportObject).setTill(till);
            } else {
                ((TransactionsLogReport) reportObject).setTill(till);
            }

            // customer filter
            String customer = decodeJsonString((String) parameters.get("customer"));
            if (useTransactionHistory) {
                ((TransactionHistory) reportObject).setCustomer(customer);
            } else {
                ((TransactionsLogReport) reportObject).setCustomer(customer);
            }
            // tender filter
            String tender = decodeJsonString((String) parameters.get("tenderType"));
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
            // When getReportHtml returns false, the fixed no-data page is sent on the same socket
            // instead.
            if (!reportObject.getReportHtml()) {
                // The page path is built from the user directory, the ZenveRelHtmlNew folder and
                // REPORT_NO_DATA_PAGE, each joined with the server's path separator.
                String htmlNoData = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + REPORT_NO_DATA_PAGE);
                webServer.sendResponse(socket, htmlNoData);
            }
        }
    }

    /**
     * Builds the full transaction history for either a date range or a reset sequence on a till,
     * with no extra filters.
     */
    public void generateAllTransactionsReport() {
        if (sessionTokenValid()) {
            String fromDate = decodeJsonString((String) parameters.get("fromDate"));
            String toDate = decodeJsonString((String) parameters.get("toDate"));
            String sequence = (String) parameters.get("sequence");
            String till = decodeJsonString((String) parameters.get("till"));

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            // Both dates must be non-blank to count as a date range. A sequence counts only
            // together with a non-blank till.
            boolean relatedDateFilter = (fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty());
            boolean relatedSequence = (sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty());

            TransactionHistory transactionHistory = new TransactionHistory();
            transactionHistory.initialize(core, socket, false);
            // When both a date range and a sequence are given, the date range wins and the
            // sequence is ignored.
            if (relatedDateFilter) {
                try {
                    Timestamp fromTimeStamp = new Timestamp(formatter.parse(java.net.URLDecoder.decode(fromDate, "UTF-8")).getTime());
                    Timestamp toTimeStamp = new Timestamp(formatter.parse(java.net.URLDecoder.decode(toDate, "UTF-8")).getTime());
                    transactionHistory.setByDates(fromTimeStamp, toTimeStamp);
                } catch (Exception ex) {
                }
            } else if (relatedSequence) {
                int sequenceNumber = Integer.parseInt(sequence);
                List<Reset> resets = new ArrayList<>(core.getResets());
                if (!resets.isEmpty()) {
                    for (Reset reset : resets) {
                        // Tills are matched ignoring case here.
                        if (reset.sequence == sequenceNumber && reset.till.equalsIgnoreCase(till)) {
                            transactionHistory.setByReset(reset);
                            break;
                        }
                    }
                }
            } else {
                // Sending this error does not end the method. Loading and the no-data check below
                // still run on the unconfigured report.
                sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
            }
            transactionHistory.loadData();
            if (!transactionHistory.getReportHtml()) {
                String htmlNoData = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + REPORT_NO_DATA_PAGE);
                webServer.sendResponse(socket, htmlNoData);
            }
        }
    }

    /**
     * Accounts receivable transactions, selected by date range or by reset sequence, using the
     * same precedence as generateAllTransactionsReport.
     */
    public void generateAccountsReceivableTransactionsReport() {
        if (sessionTokenValid()) {
            String fromDate = decodeJsonString((String) parameters.get("fromDate"));
            String toDate = decodeJsonString((String) parameters.get("toDate"));
            String sequence = (String) parameters.get("sequence");
            String till = decodeJsonString((String) parameters.get("till"));

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            boolean relatedDateFilter = (fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty());
            boolean relatedSequence = (sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty());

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
            }
            accountsReceivable.loadData();
            if (!accountsReceivable.getReportHtml()) {
                String htmlNoData = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + REPORT_NO_DATA_PAGE);
                webServer.sendResponse(socket, htmlNoData);
            }
        }
    }

    /**
     * A customer statement needs both a date range and a customer. Each missing input sends its
     * own error, and loading still follows.
     */
    public void generateCustomerStatementReport() {
        if (sessionTokenValid()) {
            String fromDate = decodeJsonString((String) parameters.get("fromDate"));
            String toDate = decodeJsonString((String) parameters.get("toDate"));
            String selectedCustomer = decodeJsonString((String) parameters.get("selectedCustomer"));

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            boolean relatedDateFilter = (fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty());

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
            }
            // Only an exactly empty customer code is rejected. A blank of spaces is passed on as
            // the code.
            if (selectedCustomer.equals("")) {
                sendErrorJsonResponse("A customer is required to run this report");
            } else {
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
     * Receivables by date range only. With exportToExcel set to "true", the report is also written
     * to a file and sent as an export.
     */
    public void generateAccountReceivablesByDateRangeReport() {
        if (sessionTokenValid()) {
            String fromDate = decodeJsonString((String) parameters.get("fromDate"));
            String toDate = decodeJsonString((String) parameters.get("toDate"));

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            boolean relatedDateFilter = (fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty());
            String exportReportString = (String) parameters.get("exportToExcel");
            // Only "true", in any case, enables export. A missing or other value renders on
            // screen.
            boolean exportReport = (exportReportString != null && exportReportString.equalsIgnoreCase("true")) ? true : false;
            AccountReceivablesByDateRange accountReceivablesByDateRange = new AccountReceivablesByDateRange();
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
            }
            accountReceivablesByDateRange.loadData();
            if (!accountReceivablesByDateRange.getReportHtml()) {
                String htmlNoData = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + REPORT_NO_DATA_PAGE);
                webServer.sendResponse(socket, htmlNoData);
            }
            // The export is sent after the no-data check, so an export request also receives the
            // no-data page when getReportHtml returns false.
            if (exportReport) {
                // Backslashes in the report file path are turned into forward slashes before the
                // path is handed to sendHtmlExportFile.
                String fileName = accountReceivablesByDateRange.getReportFileName().replace("\\", "/");
                webServer.sendHtmlExportFile(socket, fileName, "IE");
            }
        }
    }

    /**
     * Transactions for one customer code, limited by date range or by reset sequence.
     */
    public void generateTransactionsByCustomerReport() {
        if (sessionTokenValid()) {
            String fromDate = decodeJsonString((String) parameters.get("fromDate"));
            String toDate = decodeJsonString((String) parameters.get("toDate"));
            String sequence = (String) parameters.get("sequence");
            String till = decodeJsonString((String) parameters.get("till"));

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            // The customer code is taken raw, without decodeJsonString. A missing code becomes an
            // empty string, and that empty code is still set on the report.
            String customerCode = (String) parameters.get("customerCode");
            if (customerCode == null) {
                customerCode = "";
            }

            boolean relatedDateFilter = (fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty());
            boolean relatedSequence = (sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty());

            CustomerReportObject customerReportObject = new TransactionsByCustomer();
            customerReportObject.initialize(core, socket, false);
            // The customer code is set before the range, so it is in place whichever range branch
            // runs.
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
                sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
            }
            customerReportObject.loadData();
            if (!customerReportObject.getReportHtml()) {
                String htmlNoData = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + REPORT_NO_DATA_PAGE);
                webServer.sendResponse(socket, htmlNoData);
            }
        }
    }

    /**
     * Credit card transactions, selected by date range or by reset sequence, with the date range
     * taking precedence.
     */
    public void generateCreditCardTransactionsReport() {
        if (sessionTokenValid()) {
            String fromDate = decodeJsonString((String) parameters.get("fromDate"));
            String toDate = decodeJsonString((String) parameters.get("toDate"));
            String sequence = (String) parameters.get("sequence");
            String till = decodeJsonString((String) parameters.get("till"));

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            boolean relatedDateFilter = (fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty());
            boolean relatedSequence = (sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty());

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
            }
            transactionsCreditCard.loadData();
            if (!transactionsCreditCard.getReportHtml()) {
                String htmlNoData = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + REPORT_NO_DATA_PAGE);
                webServer.sendResponse(socket, htmlNoData);
            }
        }
    }

    /**
     * Transactions carrying discounts, selected by date range or by reset sequence, with the date
     * range taking precedence.
     */
    public void generateTransactionsWithDiscountsReport() {
        if (sessionTokenValid()) {
            String fromDate = decodeJsonString((String) parameters.get("fromDate"));
            String toDate = decodeJsonString((String) parameters.get("toDate"));
            String sequence = (String) parameters.get("sequence");
            String till = decodeJsonString((String) parameters.get("till"));

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            boolean relatedDateFilter = (fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty());
            boolean relatedSequence = (sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty());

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
            }
            transactionsWithDiscounts.loadData();

            if (!transactionsWithDiscounts.getReportHtml()) {
                String htmlNoData = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + REPORT_NO_DATA_PAGE);
                webServer.sendResponse(socket, htmlNoData);
            }
        }
    }

}
