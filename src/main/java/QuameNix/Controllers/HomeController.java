/*
 * Serves the back-office report and maintenance requests of a point-of-sale server: each public
 * handler checks the session token, and for closing, deleting and repair operations also access
 * rights, then reads its request parameters, pulls records from the core and writes one HTML
 * report or JSON reply to the request's socket. Z-out, master Z and X-out reports go through a
 * ResetReport in a fixed order: initialize, setByReset, flag setters, loadData, then
 * getReportHtml. Most JSON sales handlers parse a date range into TransactionReportOptions and
 * either aggregate the core's transactions themselves or pass them to getSalesData, which three
 * entry points share. The date formats and hour labels chosen in the constructor, by country,
 * shape every time string these handlers return.
 */
package QuameNix.Controllers;

import MilaRa.ResetReportBase;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;
import QuameNix.Comps;
import QuameNix.ItemCategoryCompare;
import QuameNix.ItemTypeCompare;
import QuameNix.ItemUserCompare;
import QuameNix.ResetReport;

import MelneTro.Employee;
import MelneTro.TimeDetail;

import QuasaLix.CompanySetupInfo;
import QuasaLix.DataSummary;
import QuasaLix.Item;
import QuasaLix.ItemTypeSummary;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.Reset;
import QuasaLix.SalesSummary;
import QuasaLix.SummaryData;
import QuasaLix.Taxes;
import QuasaLix.Tender;
import QuasaLix.TenderCode;
import QuasaLix.Till;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;
import QuasaLix.ValueAddedTax;
import QuasaLix.VatSummaryData;

import com.lormerex.israpos.hash.GenerateHash;

import java.net.Socket;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to the socket, path and parameters given to its constructor, and works
 * through the inherited core, webServer, socket and parameters fields; the per-country formats set
 * in the constructor apply to that instance only.
 */
public class HomeController extends AbstractController {
    /**
     * File name of the page sent when a Z-out report renders nothing; it is read from the HTML
     * folder under the web server's user directory.
     */
    private static final String REPORT_NO_DATA_PAGE = "report_no_data.html";
    /**
     * Defaults are 12-hour times with AM/PM and month-first dates; the constructor replaces
     * hourFormat, dayMonthYearFormat, dateTimeFomrmat and hourOfDayLabel for IL and UK.
     * dayHourFormat and hourOfDay are never replaced: their output is used as grouping keys and
     * array indexes, so a display-style pattern there would break Integer.valueOf and the bucket
     * keys.
     */
    SimpleDateFormat hourFormat = new SimpleDateFormat("hh:mm a");
    /**
     * Hour-precision key in yyyyMMddHH form; two line items get equal keys exactly when they fall
     * in the same clock hour of the same day, which is how getSalesData cuts its hourly buckets.
     */
    SimpleDateFormat dayHourFormat = new SimpleDateFormat("yyyyMMddHH");
    SimpleDateFormat dayMonthYearFormat = new SimpleDateFormat("MM/dd/yyyy");
    SimpleDateFormat dateTimeFomrmat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
    /**
     * Two-digit 24-hour hour, 00 to 23, parsed with Integer.valueOf to index the per-hour arrays.
     */
    SimpleDateFormat hourOfDay = new SimpleDateFormat("HH");
    SimpleDateFormat hourOfDayLabel = new SimpleDateFormat("hha");

    /**
     * Chart labels indexed by hour of day, 12AM at index 0 and 11PM at 23; handlers read them
     * starting at the company's day start hour and wrap after 23. Replaced by the 24-hour list for
     * IL and UK.
     */
    private String []timeOfDay = { "12AM", "1AM", "2AM", "3AM", "4AM", "5AM", "6AM", "7AM", "8AM", "9AM", "10AM",
    "11AM", "12PM", "1PM", "2PM", "3PM", "4PM", "5PM", "6PM", "7PM", "8PM", "9PM", "10PM", "11PM" };
    /**
     * Always the 24-hour labels; getSalesData and getCloudSalesByHour send them as noAMPMLabels
     * whatever the country.
     */
    private final String []noAMPMtimeOfDay = { "00:00", "01:00", "02:00", "03:00", "04:00", "05:00", "06:00", "07:00",
            "08:00", "09:00", "10:00",
            "11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "17:00", "18:00", "19:00", "20:00", "21:00", "22:00", "23:00" };

    /**
     * Orders tenders by ascending transaction number using explicit comparisons; equal numbers
     * give 0, so with the stable Collections.sort the tenders of one transaction keep their prior
     * order.
     */
    Comparator<Tender> compareTenderByTransaction = new Comparator<Tender>() {
        @Override
        public int compare(Tender arg0, Tender arg1) {
            if(arg0.transaction > arg1.transaction) return 1;
            if(arg0.transaction < arg1.transaction) return -1;
            return 0;
        }
    };

    /**
     * Read from the core once at construction. IL also switches the taxable test in
     * getCloudDataSummary and salesByCustomerData to a tax code comparison and changes tip
     * counting in getSalesData.
     */
    private String countryCode;

    public HomeController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
        countryCode = core.getCountry();
        // Exact, case-sensitive match: only IL and UK get 24-hour times and day-first dates, so
        // half past two in the afternoon prints as 14:30 rather than 02:30 PM and the fourth of
        // March as 04/03 rather than 03/04. Every other code keeps the defaults.
        if(countryCode.equals("IL") || countryCode.equals("UK")){
            hourFormat = new SimpleDateFormat("HH:mm");
            dayMonthYearFormat = new SimpleDateFormat("dd/MM/yyyy");
            dateTimeFomrmat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            hourOfDayLabel = new SimpleDateFormat("HH:00");
            timeOfDay = noAMPMtimeOfDay;
        }
    }

    /**
     * Closes the selected till (Z-out) and sends its reset report as HTML. The UpdateZOutData
     * license must report status Good before the core's updateZOutData runs; the sequence it
     * returns picks the next step: above 0 runs the pending accounting request check and then the
     * sales export, -1 means the tip processing module is absent. Any message gathered stops the
     * report and goes back as an error response; with no message the reset for that till and
     * sequence is loaded and rendered.
     */
    public void getZOutReport() {
        if (!sessionTokenValid())
            return;

        if (!hasAccess())
            return;

        // License entry for Z-out updates: its Status element decides whether the till is closed
        // at all, and its Reason element supplies the message shown when it is not.
        String updateZOutData = core.getLicenseFor("UpdateZOutData");

        String status = Utility.getElement("Status", updateZOutData);
        // The comparison ignores case and a missing element counts as not good, so Good, GOOD and
        // good all allow the close.
        boolean good = status != null && status.equalsIgnoreCase("Good") ? true : false;

        // A missing or empty selectedTill gets a JSON error with code NO_TILL_SELECTED; the other
        // early returns in this method send nothing.
        String till = decodeJsonString(parameters.get("selectedTill"));
        if (till == null || till.isEmpty()) {
            sendErrorJsonResponse("NO_TILL_SELECTED");
            return;
        }

        POSDataContainer tills = core.getTillsList();
        if (tills == null || tills.isEmpty())
            return;

        int size = tills.size();
        String errorMsg = "";
        int sequence = 0;
        // Till names match ignoring case and the loop does not stop at the first hit, so each till
        // whose name matches is closed and reported in turn.
        for (int i = 0; i < size; i++) {
            Till tillObject = (Till) tills.get(i);

            if (tillObject != null && tillObject.name.equalsIgnoreCase(till)) {
                // tillTotal is used as received, without JSON decoding; missing or empty becomes
                // 0.0 before it reaches updateZOutData.
                String tillTotal = parameters.get("tillTotal");
                if (tillTotal == null || tillTotal.isEmpty()) {
                    tillTotal = "0.0";
                }

                if(good){
                    // sequence stays 0 when the license is not good, and in that case only the
                    // last branch below sets a message.
                    sequence = core.updateZOutData(tillObject.name, tillTotal);
                }
                // With a good license and a sequence of 0, or a negative other than -1, none of
                // these branches sets a message, so the report is still built for the sequence
                // returned.
                if (good && sequence > 0) {
                    // An earlier accounting request still pending blocks the export; the message
                    // asks the user to check the adapter program and remove the old request file.
                    boolean hasError = core.checkExistingApRequest();
                    if (hasError)
                        errorMsg = core.getLiteral("A previous request was not processed.") + "<br><br>" +
                                core.getLiteral("Please make sure your accounting adapter or remote transfer program is running.") +
                                "<br><br>" +
                                core.getLiteral("If it is, then check the contents of the ApRequest.xml file for details.  Remove the old request file before retrying.");
                    else {
                        // Export is requested for this till and sequence; a false result becomes
                        // the export failure message and the report is skipped.
                        boolean success = core.exportSalesRequest(sequence, tillObject.name);
                        if (!success)
                            errorMsg = core.getLiteral("Export Sales Request Failed.") + "<br><br>" +
                                    core.getLiteral("A current Export of Sales may be in progress or") + "<br><br>" +
                                    core.getLiteral("check that the Accounting and adapter software are running.");
                    }
                } else if(good && sequence == -1)
                    errorMsg = core.getLiteral("Credit Card Tip Processing not started.") + "<br><br>" +
                            core.getLiteral("Server is missing Card Post Auth Processor module.") + "<br><br>" +
                            core.getLiteral("Please contact technical support.");
                else if (!good) {
                    // The Reason text goes through getLiteral like the fixed messages, so a
                    // translated form is shown when the core has one.
                    String  mesage= Utility.getElement("Reason", updateZOutData);
                    errorMsg = core.getLiteral(mesage);
                }

                if (errorMsg.isEmpty()) {
                    // The report calls must stay in this order: initialize binds the core and
                    // socket, setByReset selects the till and sequence, the flags follow, loadData
                    // fills the data and getReportHtml renders it last.
                    Reset reset = core.getReset(tillObject.name, sequence);
                    ResetReportBase report = new ResetReport();
                    report.initialize(core, socket, false);
                    report.setByReset(reset);
                    report.setXonly(false);
                    report.setErrorMessage(errorMsg);
                    // Read without decoding; only the text true, in any case, turns graphs on, and
                    // anything else or no parameter turns them off.
                    String showGraphs = parameters.get("showGraphs");
                    if (showGraphs != null && showGraphs.equalsIgnoreCase("true"))
                        report.setShowGraphs(true);
                    else
                        report.setShowGraphs(false);

                    // load the report data
                    report.loadData();

                    // A false result means nothing was rendered; the no-data page is then read
                    // from the HTML folder under the server's user directory and sent in its
                    // place.
                    boolean returnVal = report.getReportHtml();
                    if (! returnVal) {
                        String CWD = webServer.getUserDir();
                        String _sep = webServer.getPathSeparator();

                        String fileName = CWD + _sep + "ZenveRelHtmlNew" + webServer.getPathSeparator() + REPORT_NO_DATA_PAGE;

                        String noData = webServer.getHtml(fileName);
                        webServer.sendResponse(socket, noData);
                    }
                } else {
                    // report the failure
                    webServer.sendErrorResponse(socket, errorMsg);
                }

            }
        }
    }

    /**
     * Closes several tills at once and reports them as one reset named Master. Unlike
     * getZOutReport it takes no license check and builds the report even when a message was
     * gathered, handing the message to the report through setErrorMessage.
     */
    public void getMasterZReport() {
        if (!sessionTokenValid())
            return;

        if (!hasAccess())
            return;

        // selectedTills is JSON-decoded here and URL-decoded as UTF-8 below, so Till%201,Till%202
        // becomes "Till 1,Till 2"; if URL decoding throws, the JSON-decoded text is kept
        // unchanged.
        String tillNames = decodeJsonString(parameters.get("selectedTills"));
        if (tillNames == null || tillNames.isEmpty()) {
            return;
        }

        POSDataContainer tillsToUpdate = new POSDataContainer();

        try {
            tillNames = URLDecoder.decode(tillNames, "UTF-8");
        } catch (Exception e) {
            // no op
        }
        //the following code get all tills name
        String[] tills = tillNames.split(",");
        // Names are split on commas with no trimming, so "Till 1, Till 2" looks up " Till 2" with
        // its leading space; each name must resolve through getTillByName because its result is
        // dereferenced at once. Only the names go into tillsToUpdate.
        for (int i = 0; i < tills.length; i++) {
            Till tTill = core.getTillByName(tills[i]);
            tillsToUpdate.add(tTill.name);
            int noSalesCount = tTill.noSaleCount;
        }

        if (!tillsToUpdate.isEmpty()) {
            String errorMsg = "";
            // masterResetTills returns the sequence of the master reset: above 0 runs the same
            // pending-request check and export as a single Z-out, under the name Master; -1 gives
            // the tip-module message; any other value adds no message.
            int sequence = core.masterResetTills(tillsToUpdate);
            if (sequence > 0) {
                boolean hasError = core.checkExistingApRequest();
                if (hasError)
                    errorMsg = core.getLiteral("A previous request was not processed.") + "<br><br>" +
                            core.getLiteral("Please make sure your accounting adapter or remote transfer program is running.") +
                            "<br><br>" +
                            core.getLiteral("If it is, then check the contents of the ApRequest.xml file for details.  Remove the old request file before retrying.");
                else {
                    boolean success = core.exportSalesRequest(sequence, "Master");
                    if (!success)
                        errorMsg = core.getLiteral("Export Sales Request Failed.") + "<br><br>" +
                                core.getLiteral("A current Export of Sales may be in progress or") + "<br><br>" +
                                core.getLiteral("check that the Accounting and adapter software are running.");
                }
            } else if(sequence == -1)
                errorMsg = core.getLiteral("Credit Card Tip Processing not started.") + "<br><br>" +
                        core.getLiteral("Server is missing Card Post Auth Processor module.") + "<br><br>" +
                        core.getLiteral("Please contact technical support.");

            // The Reset is built here rather than fetched from the core and carries only the name
            // Master and the returned sequence, the pair setByReset uses to find the report data.
            Reset reset = new Reset();
            reset.till = "Master";
            reset.sequence = sequence;
            ResetReportBase report = new ResetReport();
            report.initialize(core, socket, false);
            report.setByReset(reset);
            report.setXonly(false);
            report.setErrorMessage(errorMsg);
            String showGraphs = parameters.get("showGraphs");
            if (showGraphs != null && showGraphs.equalsIgnoreCase("true"))
                report.setShowGraphs(true);
            else
                report.setShowGraphs(false);

            // load the report data
            report.loadData();

            boolean returnVal = report.getReportHtml();
        }
    }

    /**
     * Sends a read-only (X) report for a till through setXonly(true); nothing is closed and the
     * Reset carries only the till name, matched ignoring case, with no sequence. A missing till
     * name or an empty tills list returns without a reply.
     */
    public void getXOutReport() {
        if (!sessionTokenValid())
            return;

        if (!hasAccess())
            return;

        String till = decodeJsonString(parameters.get("selectedTill"));
        if (till == null || till.isEmpty())
            return;

        POSDataContainer tills = core.getTillsList();
        if (tills == null || tills.isEmpty())
            return;

        boolean returnVal;
        int size = tills.size();
        for (int i = 0; i < size; i++) {
            Till tillObject = (Till) tills.get(i);

            if (tillObject != null && tillObject.name.equalsIgnoreCase(till)) {
                Reset reset = new Reset();
                reset.till = tillObject.name;
                ResetReportBase report = new ResetReport();
                report.initialize(core, socket, false);
                report.setByReset(reset);
                report.setXonly(true);
                String showGraphs = parameters.get("showGraphs");
                if (showGraphs != null && showGraphs.equalsIgnoreCase("true"))
                    report.setShowGraphs(true);
                else
                    report.setShowGraphs(false);


                // load the report data
                report.loadData();

                returnVal = report.getReportHtml();
            }
        }

    }

    /**
     * Shared aggregation behind the date-range, till and reset handlers: it loads the transactions
     * trOptions selects, keeps only those of tillName when it is not null, and sends one JSON
     * object with hourly series, tender and item-type maps, order-mode counts, tip figures, hourly
     * line-item buckets and the core's Z-out summary. The hourly arrays are indexed by clock hour
     * and re-ordered to begin at the company's day start hour only when they are written out.
     */
    public void getSalesData(TransactionReportOptions trOptions, String tillName) {
        boolean authorized = sessionTokenValid();
        if (!authorized)
            return;

        // The arrays have 25 slots while the indexes come from a 00 to 23 hour string, so slot 24
        // is never written; only 0 to 23 are read back.
        double salesByHour[] = new double[25];
        double salesByQtyHour[] = new double[25];
        double quantityByHour[] = new double[25];
        double transactionCountByHour[] = new double[25];
        // Collects every line item of every kept transaction, voided ones included, in transaction
        // order; the second pass builds the hourly buckets and per-hour quantities from it.
        ArrayList invoicedItmes = new ArrayList();
        
        JSONObject salesByTenderType = new JSONObject();
        Vector salesData = core.getTransactionData(trOptions);
       
        JSONObject salesByItemType = new JSONObject();
        JSONObject qtyItemTypes = new JSONObject();

        double totalSales = 0.0;
        double returnSales = 0.0;
        double openSales = 0.0;
        double largestTransaction = 0.0;
        int totalItemsSold = 0;
        int totalTransactions = 0;
        double creditCardTips = 0.0;
        double creditCardTotal = 0.0;
        int creditCardCount = 0;
        int cashCount = 0;
        int debitCardCount = 0;
        int takeOutCount = 0;
        int dineInCount = 0;
        int deliveryCount = 0;
        int takeOutGuestCount = 0;
        int deliveryGuestCount = 0;
        int dineInGuestCount = 0;
        double takeOutTotal = 0.0;
        double deliveryTotal = 0.0;
        double dineInTotal = 0.0;

        CompanySetupInfo csInfo = core.getCompanySetup();
        // Day start hour from company setup, used as the first index when writing hourly series,
        // so a day starting at 6 lists 6AM first and 5AM last.
        int startHour = csInfo.dayStartTime;
        if (salesData != null && !salesData.isEmpty()) {
            // This local "HH" format hides the field of the same name, so the bucket index is
            // always a 24-hour value even where the field prints 12-hour times with AM/PM.
            SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
            Transaction transaction = null;
            int size = salesData.size();
            for (int i = 0; i < size; i++) {
                transaction = (Transaction) salesData.get(i);
                // The till filter here is an exact, case-sensitive match, unlike the handlers that
                // compare till names ignoring case.
                if (tillName != null && !transaction.till.equals(tillName))
                    continue;

                totalTransactions++;

                if (transaction.total > largestTransaction)
                    largestTransaction = transaction.total;

                // Order modes are tested separately: a transaction marked both carryout and
                // delivery counts in both, and dine-in takes only those marked neither, so the
                // three counts can add up to more than totalTransactions.
                if (transaction.isCarryout) {
                    takeOutCount++;
                    takeOutTotal += transaction.total;
                    takeOutGuestCount += transaction.guestCount;
                }

                if (transaction.delivery) {
                    deliveryCount++;
                    deliveryTotal += transaction.total;
                    deliveryGuestCount += transaction.guestCount;
                }

                if (!transaction.isCarryout && !transaction.delivery) {
                    dineInCount++;
                    dineInTotal += transaction.total;
                    dineInGuestCount += transaction.guestCount;
                }

                // Counts tenders, not transactions: C and D add to the card count and total, B to
                // the debit count, P in any case to the cash count. A check paid with two card
                // tenders of 10.00 and 5.00 adds 2 to the count and 15.00 to the total. Voided
                // tenders count here too, since the status test comes only in the later loop.
                if (!transaction.tendering.isEmpty()) {
                    int tenderingSize = transaction.tendering.size();
                    for (int j = 0; j < tenderingSize; j++) {
                        Tender tender = (Tender) transaction.tendering.get(j);
                        if (tender != null && (tender.type.equals("C") || tender.type.equals("D"))) {
                            creditCardCount++;
                            creditCardTotal += tender.amount;
                        }
                        if(tender.type.equals("B")){
                            debitCardCount++;
                        }
                        if(tender.type.equalsIgnoreCase("P")){
                            cashCount++;
                        }
                    }
                }

                // Items sold is the number of line items, not their quantities: a line of quantity
                // 3 counts once, and voided lines count as well.
                totalItemsSold += transaction.lineItems.size();
                invoicedItmes.addAll(transaction.lineItems);

                if (!transaction.lineItems.isEmpty()) {
                    ArrayList l = transaction.lineItems;
                    Iterator it = l.iterator();
                    while (it.hasNext()){
                        LineItem lineItem = (LineItem) it.next();
                        // Voided lines, status V, are left out of the item-type totals and
                        // quantities.
                        if (!lineItem.status.equals("V")) {
                            String type= lineItem.itemType;
                            double total= lineItem.total;

                            // Totals and quantities are summed per item type: two Food lines of
                            // 10.00 and 5.50 with quantities 1 and 2 give Food 15.50 in
                            // salesByItemType and 3 in qtyItemTypes. A JSON error is printed and
                            // that line is left out.
                            if (salesByItemType.has(type)) { // If many items with same type, get prev value
                                try {
                                    double prevValue = salesByItemType.getDouble(type);
                                    double prevQty = qtyItemTypes.getDouble(type);
                                    salesByItemType.put(type, total + prevValue);
                                    qtyItemTypes.put(type, lineItem.quantity + prevQty);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    salesByItemType.put(type, total);  
                                    qtyItemTypes.put(type, lineItem.quantity);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // The hour of the invoice time, or of the entry time when there is no invoice
                // time, indexes both hourly arrays below.
                String hour;
                if (transaction.dateInvoiced != null)
                    hour = hourFormat.format(transaction.dateInvoiced);
                else
                    hour = hourFormat.format(transaction.dateEntered);

                salesByHour[Integer.valueOf(hour)] += transaction.total;
                transactionCountByHour[Integer.valueOf(hour)] += 1;
                totalSales += transaction.total;
                // Any total below 0.0001 is added to returnSales, so negative totals build the
                // figure and zero totals add nothing.
                if (transaction.total < 0.0001)
                    returnSales += transaction.total;

                // A transaction with a null or empty tender list adds its total to openSales
                // instead of feeding the tender and tip figures.
                if (transaction.tendering != null && !transaction.tendering.isEmpty()) {
                    int tenderingSize = transaction.tendering.size();
                    for (int j = 0; j < tenderingSize; j++) {
                        Tender tndr = (Tender) transaction.tendering.get(j);
                        // Voided tenders are left out of the tender-type totals and the tips.
                        if (tndr.status.equals("V"))
                            continue;

                        String tenderDescription = tndr.description;
                        // Descriptions longer than 10 characters keep their first 11 characters
                        // plus three dots, so "Gift Voucher Card" becomes "Gift Vouche...";
                        // tenders whose shortened descriptions agree share one total.
                        if (tndr.description.isEmpty() == false && tndr.description.length() > 10)
                            tenderDescription = tndr.description.substring(0, 11) + "...";

                        // The map holds a running total per description: the first tender stores
                        // its amount and later ones add to it; any error is swallowed and that
                        // tender is left out of the map.
                        try {
                            if (!salesByTenderType.has(tenderDescription))
                                salesByTenderType.put(tenderDescription, tndr.amount);
                            else {
                                double totalAmount = (double) salesByTenderType.get(tenderDescription);
                                salesByTenderType.put(tenderDescription, totalAmount + tndr.amount);
                            }
                        } catch (Exception e) {
                        }
                        // IL counts only tip tenders, status T, and negates their amounts, so a T
                        // tender of -4.00 adds 4.00 to creditCardTips. Other countries count
                        // status G, in any case, on card tenders of type C or D, adding the amount
                        // as it is.
                        if(countryCode.equalsIgnoreCase("IL")) {
                            if (tndr.status.equalsIgnoreCase("T")) {
                                // a tip counts only when no other tender on the check is a paid out
                                boolean paidOut = false;
                                // Scans the same tender list, skipping other T tenders; the first
                                // non-tip tender of type P, in any case, marks the check and ends
                                // the scan.
                                for(int k=0; k<tenderingSize; k++){
                                    Tender chargeTender = (Tender) transaction.tendering.get(k);
                                    if(chargeTender.status.equalsIgnoreCase("T"))
                                        continue;
                                    if(chargeTender.type.equalsIgnoreCase("P")){
                                        paidOut = true;
                                        break;
                                    }
                                }
                                if (!paidOut)
                                    creditCardTips += tndr.amount * -1;
                            }
                        }
                        else if (tndr.status.compareToIgnoreCase("G") == 0
                                && (tndr.type.equals("C") || tndr.type.equals("D"))) {
                            creditCardTips += tndr.amount;
                        }
                    }
                } else {
                    openSales += transaction.total;
                }

            }
        }

        // Writes the 24 hourly values beginning at the day start hour and wrapping after 23; with
        // day start 6 the first entry is 6AM and the last 5AM, and each data array follows its
        // labels' order.
        JSONArray salesByTimeLabels = new JSONArray();
        JSONArray salesByTimeNoAMPMLabels = new JSONArray();
        JSONArray salesByTimeData = new JSONArray();
        JSONArray transactionByTimeData = new JSONArray();
        for (int i = 0; i < 24; i++) {
            try {
                salesByTimeLabels.put(timeOfDay[startHour]);
                salesByTimeData.put(salesByHour[startHour]);
                salesByTimeNoAMPMLabels.put(noAMPMtimeOfDay[startHour]);
                transactionByTimeData.put(transactionCountByHour[startHour]);
            } catch (Exception e) {
            }

            startHour++;
            if (startHour == 24)
                startHour = 0;
        }


        // Second pass over the collected line items: consecutive items are grouped while their
        // yyyyMMddHH key stays the same, and each key change closes a bucket with the previous
        // item's date and hour and the summed quantity and total. Grouping follows collection
        // order, so items of one hour that are not next to each other form separate buckets.
        double total = 0;
        double qty = 0;
        LineItem preLi = null;
        String key = null;
        Date date = new Date();
        JSONObject obj = null;
        JSONArray saleByTimeArray= new JSONArray();
        for (int ii = 0; ii < invoicedItmes.size(); ii++) {
            LineItem l = (LineItem) invoicedItmes.get(ii);
            obj = new JSONObject();
            // Items with an invoice time use it; the others use their creation time, read as
            // milliseconds since the epoch.
            if (l.invoiced != null) {
                if (key == null)
                    key = dayHourFormat.format(l.invoiced);

                if (preLi == null)
                    preLi = l;

                String hl = dayHourFormat.format(l.invoiced);
                // On a key change the bucket just ended is written with preLi's date and times,
                // then its total and quantity restart at zero before this item is added.
                if (hl != null && hl.compareToIgnoreCase(key) != 0) {
                    try {
                        obj.put("date", dayMonthYearFormat.format(preLi.invoiced));
                        obj.put("hour", hourFormat.format(preLi.invoiced));
                        obj.put("hourFormatted", hourOfDayLabel.format(preLi.invoiced));
                        obj.put("qty", qty);
                        obj.put("total", total);
                        try {
                            saleByTimeArray.put(obj);
                        } catch (Exception e) {

                        }
                        total = 0;
                        qty = 0;
                    } catch (JSONException e1) {
                    }
                }

                // This item starts or extends the bucket, and its quantity also goes into
                // quantityByHour at its invoice hour.
                total = total + l.total;
                qty = qty + l.quantity;
                key = dayHourFormat.format(l.invoiced);
                int hr = Integer.valueOf(hourOfDay.format(l.invoiced));
                quantityByHour[hr] += l.quantity;
            } else {

                // Same steps as above using the creation time; one Date object is reused for every
                // such item.
                date.setTime(l.created);
                if (key == null)
                    key = dayHourFormat.format(date);

                if (preLi == null)
                    preLi = l;

                String invoicedDate = dayHourFormat.format(date);

                if (invoicedDate != null && invoicedDate.compareToIgnoreCase(key) != 0) {
                    try {
                        obj.put("date", dayMonthYearFormat.format(date));
                        obj.put("hour", hourFormat.format(preLi.invoiced));
                        obj.put("hourFormatted", hourOfDayLabel.format(preLi.invoiced));
                        obj.put("qty", qty);
                        obj.put("total", total);
                        total = 0;
                        try {
                            saleByTimeArray.put(obj);
                            total = 0;
                            qty = 0;
                        } catch (Exception e) {
                            qty = 0;
                        }
                    } catch (JSONException e1) {

                    }
                }

                total = total + l.total;
                qty = qty + l.quantity;

                // Gives the item an invoice time taken from its creation time, kept on the
                // LineItem object itself, so the bucket that ends with it and the last bucket
                // written after the loop can format preLi.invoiced.
                l.invoiced = new Timestamp(date.getTime());
                key = dayHourFormat.format(date);
                quantityByHour[Integer.valueOf(hourOfDay.format(date))] += l.quantity;
            }
            preLi = l;
        }

        // Writes the last open bucket; here the hour key carries the hourOfDayLabel form and there
        // is no hourFormatted key.
        if (preLi != null) {
            obj = new JSONObject();
            try {
                obj.put("date", dayMonthYearFormat.format(preLi.invoiced));
                obj.put("hour", hourOfDayLabel.format(preLi.invoiced));
                obj.put("qty", qty);
                obj.put("total", total);
                saleByTimeArray.put(obj);
            } catch (JSONException e) {

            }
        }

        JSONArray qtyByTimeOfDay = new JSONArray();
        JSONArray transactionCountByTimeOfDay = new JSONArray();

        // qty by hour
         startHour = csInfo.dayStartTime;
        // Quantities and transaction counts by hour, in the same day-start order as the sales
        // series.
        for (int i = 0; i < 24; i++) {
            try {
                qtyByTimeOfDay.put(quantityByHour[startHour]);
                transactionCountByTimeOfDay.put(transactionCountByHour[startHour]);
            } catch (JSONException e) {
            }
            startHour++;
            if (startHour == 24)
                startHour = 0;
        }


        // The Z-out summary comes from the core for the same options, by till when a till name is
        // given; when it is null the reply has an empty string for zOutSummary and no tip figures.
        DataSummary zOutSalesInfo;
        if(tillName != null)
            zOutSalesInfo = core.getZOutSummaryDataObjectByTill(trOptions, tillName);
        else
            zOutSalesInfo = core.getZOutSummaryDataObject(trOptions);

        // No-sale counts and starting cash are summed from the till records, filtered by exact
        // till name when one is given, not from the transactions the options selected.
        POSDataContainer tillsData = core.getTillsList();
        
        int noSalesCount = 0;
        double startingCash = 0.0;
        for (int i = 0; i < tillsData.size(); i++) {
            Till tTill = (Till) tillsData.get(i);
            if (tillName != null && !tTill.name.equals(tillName))
                continue;
            noSalesCount += tTill.noSaleCount;
            startingCash += tTill.startingCash;
        }

        JSONObject sales = new JSONObject();
        // If any put fails, the catch at the end swallows the error and no reply is sent.
        try {
            sales.put("salesLabels", salesByTimeLabels);
            sales.put("noAMPMLabels", salesByTimeNoAMPMLabels);
            sales.put("salesData", salesByTimeData);
            sales.put("transactionByHourData", transactionByTimeData);
            sales.put("quantityByHourData", qtyByTimeOfDay);

            JSONObject salesByTime = new JSONObject();
            salesByTime.put("salesByTimeData", sales);
            
            if(zOutSalesInfo != null) {
                salesByTime.put("zOutSummary", zOutSalesInfo.toJson());
                // Tips other than card tips: the summary's tip total less the card tips counted
                // above and less auto gratuity, so 50.00 in tips, 30.00 on cards and 5.00 auto
                // gratuity give 15.00.
                salesByTime.put("otherTips",  zOutSalesInfo.tipsTotal - creditCardTips - zOutSalesInfo.autoGratuity);
                salesByTime.put("creditCardTips",  creditCardTips);
            }         
            else
                salesByTime.put("zOutSummary", "");

            salesByTime.put("salesByTenderType", salesByTenderType);              
            salesByTime.put("saleByTimeArray", saleByTimeArray);
            salesByTime.put("salesByItemType", salesByItemType);
            salesByTime.put("qtyItemTypes", qtyItemTypes);
            
            salesByTime.put("totalSales", totalSales);
            salesByTime.put("returnSales", returnSales);
            salesByTime.put("openSales", openSales);
            salesByTime.put("largestTransaction", largestTransaction);
            salesByTime.put("totalItemsSold", totalItemsSold);
            salesByTime.put("totalTransactions", totalTransactions);
            salesByTime.put("noSaleCount", noSalesCount);
            salesByTime.put("creditCardCount", creditCardCount);
            salesByTime.put("creditCardTotal", creditCardTotal);
            salesByTime.put("debitCardCount", debitCardCount);
            salesByTime.put("cashCount", cashCount);
            salesByTime.put("startingCash", startingCash);
            salesByTime.put("takeOutCount", takeOutCount);
            salesByTime.put("takeOutGuestCount", takeOutGuestCount);
            salesByTime.put("takeOutTotal", takeOutTotal);
            salesByTime.put("deliveryCount", deliveryCount);
            salesByTime.put("deliveryGuestCount", deliveryGuestCount);
            salesByTime.put("deliveryTotal", deliveryTotal);
            salesByTime.put("dineInCount", dineInCount);
            salesByTime.put("dineInGuestCount", dineInGuestCount);
            salesByTime.put("dineInTotal", dineInTotal);

            String sbThKeyString = salesByTime.toString();
           webServer.sendJsonResponse(socket, sbThKeyString);
          
        } catch (JSONException e) {
        }

    }
    /**
     * Date-range sales for all tills. fromDate and thruDate must both be in the java.sql.Timestamp
     * text form, yyyy-mm-dd hh:mm:ss with optional fractions; if either is missing the current
     * business day is used instead. A value that fails to parse leaves its Timestamp null and the
     * handler returns with no reply.
     */
    public void getDateRangeSalesData() {
        boolean authorized = sessionTokenValid();
        if (!authorized)
            return;

        String fromDate = parameters.get("fromDate");
        fromDate = decodeJsonString(fromDate);

        String thruDate = parameters.get("thruDate");
        thruDate = decodeJsonString(thruDate);

        TransactionReportOptions trOptions = new TransactionReportOptions();
        trOptions.includeOpenSales = false;

        Timestamp from = null;
        Timestamp to = null;
        if (fromDate != null && !fromDate.isEmpty() && thruDate != null && ! thruDate.isEmpty()) {
            try {
                from = Timestamp.valueOf(fromDate);
            } catch (Exception e) {
            }
            try {
                to = Timestamp.valueOf(thruDate);
            } catch (Exception e) {
            }
        } else {
            // Current business day: if the present hour is before the day start hour, the day
            // began yesterday. At 03:15 with day start 6, from is yesterday at 06:00 and to, 23
            // hours later with minutes set to 59, is today at 05:59; at 14:00 from is today at
            // 06:00.
            CompanySetupInfo csInfo = core.getCompanySetup();
            GregorianCalendar aFromDate = (GregorianCalendar) Calendar.getInstance();
            Date  temp = new Date();
            aFromDate.setTime(temp);
            int currentHour = aFromDate.get(Calendar.HOUR_OF_DAY);
            if(currentHour < csInfo.dayStartTime)
                aFromDate.add(Calendar.DATE, -1);
            aFromDate.set(Calendar.HOUR_OF_DAY, csInfo.dayStartTime);
            aFromDate.set(Calendar.MINUTE, 0);
            temp = aFromDate.getTime();
            from = new Timestamp(temp.getTime());

            // the business day ends 23 hours and 59 minutes after it starts
            aFromDate.add(Calendar.HOUR_OF_DAY, 23);
            aFromDate.set(Calendar.MINUTE, 59);

            temp = aFromDate.getTime();
            to = new Timestamp(temp.getTime());

        }

        // Only when both bounds exist is getSalesData called, with no till filter.
        if(to != null && from != null) {
            trOptions.fromDate = from;
            trOptions.thruDate = to;
            trOptions.reset = null;
            getSalesData(trOptions, null);
        }
        else
            return;
    }

    /**
     * Cloud version of the date-range reply: with the CloudReporting license it fetches item-type
     * and tender summaries for a location and sends them under zOutCloudSummary, alongside the
     * same keys getSalesData sends. Most counts and totals are fixed zeros and the hourly arrays
     * are empty; without the license only the till figures carry values.
     */
    public void getDateRangeSalesCloudData(){
        boolean authorized = sessionTokenValid();
        if (!authorized)
            return;
        String fromDate = parameters.get("fromDate");
        fromDate = decodeJsonString(fromDate);

        String thruDate = parameters.get("thruDate");
        thruDate = decodeJsonString(thruDate);

        String location = parameters.get("location");
        location = decodeJsonString(location);

        // Empty dates return with no reply, and so do dates that fail to parse below.
        if(fromDate.isEmpty() || thruDate.isEmpty())
            return;

        POSDataContainer cloudItemTypes = null;

        Timestamp from = null;
        Timestamp to = null;
        try {
            from = Timestamp.valueOf(fromDate);
        } catch (Exception e) {
        }
        try {
            to = Timestamp.valueOf(thruDate);
        } catch (Exception e) { }

        if(to != null && from != null) {
            TransactionReportOptions trOptions = new TransactionReportOptions();
            trOptions.includeOpenSales = false;
            trOptions.fromDate = from;
            trOptions.thruDate = to;
            trOptions.reset = null;

            POSDataContainer tenderSummary = null;

            // Without CloudReporting both summaries stay null, and zOutCloudSummary is sent
            // without its two arrays.
            if(core.hasLicenseFor("CloudReporting")) {
                 cloudItemTypes = core.getCloudItemTypeSummaryData(location, trOptions);
                 tenderSummary = core.getCloudTenderSummaryData(location, trOptions);
            }

            JSONObject salesByTenderType = new JSONObject();
            JSONObject salesByItemType = new JSONObject();
            JSONObject qtyItemTypes = new JSONObject();

            int startHour = core.getCompanySetup().dayStartTime;

            JSONArray salesByTimeLabels = new JSONArray();
            JSONArray salesByTimeNoAMPMLabels = new JSONArray();
            JSONArray salesByTimeData = new JSONArray();
            JSONArray transactionByTimeData = new JSONArray();

            int noSalesCount = 0;
            double startingCash = 0.0;
            JSONObject locationsSummary = new JSONObject();
           
            // No-sale counts and starting cash are summed over every till; location does not
            // filter them.
            POSDataContainer tillsData = core.getTillsList();
            for (int i = 0; i < tillsData.size(); i++) {
                Till tTill = (Till) tillsData.get(i);
                noSalesCount += tTill.noSaleCount;
                startingCash += tTill.startingCash;
            }

            JSONObject salesByTime = new JSONObject();
            try {
                JSONArray summaryJSON = new JSONArray();
                if (cloudItemTypes != null) {
                    for (ItemTypeSummary itemTypeSummary : (Iterable<ItemTypeSummary>) cloudItemTypes) {
                        summaryJSON.put(itemTypeSummary.toJson());
                    }
                }
                JSONArray tenderSummaryJSON = new JSONArray();
            	double cardGratuityGross = 0.0;
                if (tenderSummary != null) {
                    // Each tender's type is taken from the TenderCode found by its code, and C or
                    // D adds its amount to cardGratuityGross, sent as creditCardTotal; a tender
                    // whose code has no TenderCode is still listed but not summed.
                    for (Tender tender : (Iterable<Tender>) tenderSummary) {
                        TenderCode tc = core.getTenderCode(tender.code);
                        if(tc!=null && (tc.tenderType.equals("C") || tc.tenderType.equals("D"))) {
                            cardGratuityGross += tender.amount;
                        }
                        tenderSummaryJSON.put(tender.toJson());
                    }
                }

                JSONObject zOutSummary = new JSONObject();

                if (cloudItemTypes != null)
                    zOutSummary.put("itemTypeSummary", summaryJSON);

                if (tenderSummary != null)
                    zOutSummary.put("tendersSummary", tenderSummaryJSON);

                salesByTime.put("zOutCloudSummary", zOutSummary);

                JSONObject sales = new JSONObject();
                sales.put("salesLabels", salesByTimeLabels);
                sales.put("noAMPMLabels", salesByTimeNoAMPMLabels);
                sales.put("salesData", salesByTimeData);
                sales.put("transactionByHourData", transactionByTimeData);
                salesByTime.put("salesByTimeData", sales);

                salesByTime.put("zOutSummary", "");
                
                salesByTime.put("salesByTenderType", salesByTenderType);
                salesByTime.put("salesByItemType", salesByItemType);
                salesByTime.put("qtyItemTypes", qtyItemTypes);
                salesByTime.put("totalSales", 0.0);
                salesByTime.put("returnSales", 0.0);
                salesByTime.put("openSales", 0.0);
                salesByTime.put("largestTransaction", 0.0);
                salesByTime.put("totalItemsSold", 0);
                // Here totalTransactions is the number of item-type summary rows, not a count of
                // sales.
                salesByTime.put("totalTransactions", cloudItemTypes != null ? cloudItemTypes.size() : 0);
                salesByTime.put("noSaleCount", noSalesCount);
                salesByTime.put("creditCardCount", 0);
                salesByTime.put("creditCardTotal", cardGratuityGross);
                salesByTime.put("debitCardCount", 0);
                salesByTime.put("cashCount", 0);
                salesByTime.put("startingCash", startingCash);
                salesByTime.put("takeOutCount", 0);
                salesByTime.put("takeOutGuestCount", 0);
                salesByTime.put("takeOutTotal", 0.0);
                salesByTime.put("deliveryCount", 0);
                salesByTime.put("deliveryGuestCount",0);
                salesByTime.put("deliveryTotal", 0.0);
                salesByTime.put("dineInCount", 0);
                salesByTime.put("dineInGuestCount", 0);
                salesByTime.put("dineInTotal", 0.0);
                salesByTime.put("locationsSummary", locationsSummary);

                String sbThKeyString = salesByTime.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);

            } catch (JSONException e) {
            }

        }
        else
            return;

    }

    /**
     * Builds a DataSummary from a list of Order invoices: totals per item type, void, VAT code,
     * tax authority and tender, plus tip, payout, cash and discount figures. creditCardGratuity is
     * changed in place: each tender amount is added to a running figure read under the invoice's
     * location and written back under the tender's location code. Null or empty invoices give an
     * empty summary.
     */
    private DataSummary getCloudDataSummary(Vector invoices, JSONObject creditCardGratuity) {
        DataSummary summary = new DataSummary();
        POSDataContainer vatTaxAuthorities = core.getVatRecords();
        if (invoices != null && !invoices.isEmpty()) {
            summary = new DataSummary();
            for (int i = 0; i < invoices.size(); i++) {
                Order invoice = (Order) invoices.get(i);
                Double orderTotal;
                double discount = 0.0;
                try {
                    // The running figure starts from the value stored for this invoice's location,
                    // or 0.0 when none is stored or reading it fails.
                    if(creditCardGratuity.has(invoice.location))
                        orderTotal = creditCardGratuity.getDouble(invoice.location);
                    else
                        orderTotal = 0.0;
                } catch (JSONException e) {
                    orderTotal = 0.0;
                }
                summary.guestCount += invoice.guestCount;
                int lineItemCount = invoice.lineItems.size();
                int tenderCount = invoice.tenderings.size();
                int taxCount = invoice.taxAuthorities.size();

                // Discount lines, item type Discount in any case with a total below -0.0001, add
                // their size to salesDiscountTotal; discount keeps the size of the last such line
                // and later blocks price-change counting for this invoice.
                for(int li = 0; li < lineItemCount; li++) {
                	LineItem lineItem = (LineItem) invoice.lineItems.get(li);
                	if (lineItem.itemType.equalsIgnoreCase("Discount"))
                        if (lineItem.total < -0.0001) {
                            discount = Math.abs(lineItem.total);
                            summary.salesDiscountTotal += discount;
                        }
                }
                boolean payout = false;
                // Line items are summed per item type. A PAYOUT line, in any case, sets payout for
                // the whole invoice and skips every total below, including the put into items;
                // payout then sends cash tenders to payoutsTotal.
                for (int inumber = 0; inumber < lineItemCount; inumber++) {
                    LineItem lineItem = (LineItem) invoice.lineItems.get(inumber);
                    SummaryData summaryItem = (SummaryData) summary.items.get(lineItem.itemType);
                    if (summaryItem == null)
                        summaryItem = new SummaryData();
                    summaryItem.name = lineItem.itemType;
                    summaryItem.quantity += lineItem.quantity;
                    summaryItem.total += lineItem.total;
                    if (lineItem.itemType.equalsIgnoreCase("PAYOUT")) {
                        payout = true;
                        continue;
                    } else {
                        summary.itemTotal += lineItem.total;
                        summary.itemQuantityTotal += lineItem.quantity;
                        summary.compTotal += lineItem.compAmount;
                        // For IL a line is taxable when its tax code equals the fixed code in the
                        // escaped string; elsewhere the line's taxable flag decides. Either way
                        // the line total goes to exactly one of reportTaxable and
                        // reportNontaxable.
                        if(countryCode.equals("IL")) {
                            if (lineItem.taxCode.equals("\u05de\u05e2\u05de"))
                                summary.reportTaxable += lineItem.total;
                            else
                                summary.reportNontaxable += lineItem.total;
                        }
                        else{
                            if (lineItem.taxable)
                                summary.reportTaxable += lineItem.total;
                            else
                                summary.reportNontaxable += lineItem.total;
                        }
                        summary.items.put(lineItem.itemType, summaryItem);
                        summary.vat1Tax += lineItem.vatTax1;
                        summary.vat2Tax += lineItem.vatTax2;
                        // When vatGross is set, beyond plus or minus 0.0001, tax is gross less
                        // net, so 11.70 gross on a 10.00 total adds 1.70; otherwise the two VAT
                        // amounts are added.
                        if (lineItem.vatGross < -0.0001 || lineItem.vatGross > 0.0001)
                            summary.taxTotal += lineItem.vatGross - lineItem.total;
                        else
                            summary.taxTotal += lineItem.vatTax1 + lineItem.vatTax2;
                        // A negative quantity marks a void: it is summed per item type in voids
                        // and in the void totals, on top of the normal totals above.
                        if (lineItem.quantity < -0.0001) {
                            SummaryData voidItem = (SummaryData) summary.voids.get(lineItem.itemType);
                            if (voidItem == null)
                                voidItem = new SummaryData();
                            voidItem.name = lineItem.itemType;
                            voidItem.quantity += lineItem.quantity;
                            voidItem.total += lineItem.total;
                            summary.voidTotal += lineItem.total;
                            summary.voidQuantityTotal += lineItem.quantity;
                            summary.voids.put(lineItem.itemType, voidItem);
                        }
                        // VAT is summed per tax code. The description is copied from the VAT
                        // record that indexOf finds for a probe built with this tax code, and
                        // stays as it was when none matches. subTotal adds gross less the first
                        // VAT amount, so 11.70 gross with 1.70 VAT adds 10.00.
                        VatSummaryData vatSummaryData = (VatSummaryData) summary.vatTaxes.get(lineItem.taxCode);
                        if (vatSummaryData == null)
                            vatSummaryData = new VatSummaryData();
                        if (vatTaxAuthorities != null) {
                            ValueAddedTax temp = new ValueAddedTax(0, lineItem.taxCode, "", 0.0, 0.0, false);
                            int tempIndex = vatTaxAuthorities.indexOf(temp);
                            if (tempIndex >= 0) {
                                ValueAddedTax vTaxesAutority = (ValueAddedTax) vatTaxAuthorities.get(tempIndex);
                                if (vTaxesAutority != null)
                                    vatSummaryData.vatDescription = vTaxesAutority.description;
                            }
                        }
                        vatSummaryData.vatCode = lineItem.taxCode;
                        vatSummaryData.subTotal += lineItem.vatGross - lineItem.vatTax1;
                        vatSummaryData.vatAmount += lineItem.vatTax1;
                        vatSummaryData.total += lineItem.vatGross;
                        summary.vatTaxes.put(lineItem.taxCode, vatSummaryData);
                        // A price change counts only when the price is below the original, the
                        // line has no comp and the invoice has no discount: quantity 2 at 4.00
                        // against 5.00 adds 2.00.
                        if (lineItem.price < lineItem.originalPrice && lineItem.compAmount < 0.0001 && discount < 0.0001)
                            summary.priceChangeTotal += lineItem.quantity * (lineItem.originalPrice - lineItem.price);
                    }
                }
                // Type Y is a customer payment, negated, and skips the rest. Cash types $ and P go
                // negated to payoutsTotal on a payout invoice, else to netCash unless status A.
                // Status G on C or D is a tip paid; T adds the negated amount to tipsTotal; A adds
                // it to both tipsTotal and autoGratuity. Tender buckets leave out payout invoices
                // and status A.
                for (int tenderNumber = 0; tenderNumber < tenderCount; tenderNumber++) {
                    Tender tender = (Tender) invoice.tenderings.get(tenderNumber);
                    if (tender.type.equals("Y")) {
                        summary.customerPayments += tender.amount * -1.0;
                        continue;
                    }
                    if (tender.type.compareToIgnoreCase("$") == 0 || tender.type.compareToIgnoreCase("P") == 0) {
                        if (payout)
                            summary.payoutsTotal += tender.amount * -1.0;
                        else if (tender.status.compareToIgnoreCase("A") != 0)
                            summary.netCash += tender.amount;
                    }
                    if (tender.status.compareToIgnoreCase("G") == 0 && (tender.type.equals("C") || tender.type.equals("D")))
                        summary.tipsPaid += tender.amount;
                    else if (tender.status.compareToIgnoreCase("T") == 0)
                        summary.tipsTotal += tender.amount * -1.0;
                    else if (tender.status.compareToIgnoreCase("A") == 0) {
                        summary.tipsTotal += tender.amount * -1.0;
                        summary.autoGratuity += tender.amount * -1.0;
                    }
                    if (!payout && tender.status.compareToIgnoreCase("A") != 0) {
                        SummaryData tenderItem = (SummaryData) summary.tenders.get(tender.description);
                        if (tenderItem == null)
                            tenderItem = new SummaryData();
                        tenderItem.name = tender.description;
                        tenderItem.total += tender.amount;
                        summary.tenderingTotal += tender.amount;
                        summary.tenders.put(tender.description, tenderItem);
                    }

                    // Every tender other than Y, which continued earlier, adds to the running
                    // figure, which is then stored under the tender's location code.
                    orderTotal += tender.amount;
                    try {
                        creditCardGratuity.put(tender.locationCode, orderTotal);
                    } catch (JSONException e) {
                    }
                }
                // Tax authority amounts are summed per authority and also added to taxTotal, on
                // top of the line-item tax already there.
                for (int taxNumber = 0; taxNumber < taxCount; taxNumber++) {
                    Taxes tax = (Taxes) invoice.taxAuthorities.get(taxNumber);
                    SummaryData summaryItem = (SummaryData) summary.taxes.get(tax.authority);
                    if (summaryItem == null)
                        summaryItem = new SummaryData();
                    summaryItem.name = tax.authority;
                    summaryItem.total += tax.amount;
                    summary.taxTotal += tax.amount;
                    summary.taxes.put(tax.authority, summaryItem);
                }
            }
        }
        return summary;
    }

    /**
     * Like getDateRangeSalesData for one till: fromDate, thruDate and tillName are all required,
     * All Tills in any case means no filter, and dates that fail to parse end the request with no
     * reply.
     */
    public void getDateRangeSalesDataFromTill() {
        boolean authorized = sessionTokenValid();
        if (!authorized)
            return;

        String fromDate = parameters.get("fromDate");
        fromDate = decodeJsonString(fromDate);

        String thruDate = parameters.get("thruDate");
        thruDate = decodeJsonString(thruDate);

        String tillName = parameters.get("tillName");
        tillName = decodeJsonString(tillName);

        if(fromDate.isEmpty() || thruDate.isEmpty() || tillName.isEmpty())
            return;

        if(tillName.equalsIgnoreCase("All Tills"))
            tillName = null;

        Timestamp from = null;
        Timestamp to = null;
        try {
            from = Timestamp.valueOf(fromDate);
        } catch (Exception e) {
        }
        try {
            to = Timestamp.valueOf(thruDate);
        } catch (Exception e) { }

        if(to != null && from != null) {
            TransactionReportOptions trOptions = new TransactionReportOptions();
            trOptions.includeOpenSales = false;
            trOptions.fromDate = from;
            trOptions.thruDate = to;
            trOptions.reset = null;
            getSalesData(trOptions, tillName);
        }
        else
            return;

    }

    /**
     * Sales grouped by item category and then by item for a date range and till. Line items are
     * collected, sorted with ItemCategoryCompare and walked once: each item id change closes an
     * item entry and each category change closes a category entry with its total. Missing
     * parameters or unparsable dates still get a reply, with an empty salesByCategory array.
     */
    public void salesByCategoryData() {
        boolean authorized = sessionTokenValid();
        if (!authorized)
            return;

        String start = parameters.get("fromDate");
        start = decodeJsonString(start);
        String end = parameters.get("thruDate");
        end = decodeJsonString(end);
        String tillVal = parameters.get("tillVal");
        tillVal = decodeJsonString(tillVal);
        ArrayList lineItems = new ArrayList();
        JSONArray category = new JSONArray();
        if(start.isEmpty() || end.isEmpty() || tillVal.isEmpty()) {
            JSONObject sales = new JSONObject();
            try {
                sales.put("salesByCategory", category);
                String sbThKeyString = sales.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
            catch (JSONException e) {
                // On a JSON error the object is sent in whatever state it reached.
                String sbThKeyString = sales.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
            return;
        }
        else{
            Timestamp from = null;
            try {
                from = Timestamp.valueOf(start);
            } catch (Exception e) {}
            Timestamp to = null;
            try {
                to = Timestamp.valueOf(end);
            } catch (Exception e) {}
            if (from != null && to != null) {
                TransactionReportOptions trOptions = new TransactionReportOptions();
                trOptions.includeOpenSales = false;
                trOptions.fromDate = from;
                trOptions.thruDate = to;
                trOptions.reset = null;
                Vector salesData = core.getTransactionData(trOptions);
                Transaction transaction = null;
                if(salesData != null && !salesData.isEmpty()) {
                    int size2 = salesData.size();
                    for (int z = 0; z < size2; z++) {
                        transaction = (Transaction) salesData.get(z);
                        // All Tills in any case takes every transaction; otherwise the till name
                        // must match ignoring case.
                        if (tillVal.equalsIgnoreCase("All Tills")) {
                            lineItems.addAll(transaction.lineItems);
                        } else {
                            if (transaction.till.equalsIgnoreCase(tillVal)) {
                                lineItems.addAll(transaction.lineItems);
                            }
                        }
                        // The sort runs after each transaction is added; the walk below reads only
                        // the final order, and its grouping needs lines of one category, and
                        // within it of one item, to sit next to each other.
                        Collections.sort(lineItems, new ItemCategoryCompare());
                    }
                    JSONArray innerSorting = new JSONArray();
                    LineItem lastLi = null;
                    LineItem currentLI = null;
                    String cat = null;
                    JSONObject item = null;
                    double caltotal = 0.0;
                    double quantity = 0.0;
                    double dTotal = 0.0;

                    for (int zz = 0; zz < lineItems.size(); zz++) {
                        currentLI = (LineItem) lineItems.get(zz);
                        item = new JSONObject();

                        // cat and lastLi start from the first line, so the first pass sees no
                        // category change and the same item id.
                        if (cat == null)
                            cat = currentLI.itemCategory;
                        if (lastLi == null)
                            lastLi = currentLI;

                        JSONObject sub = new JSONObject();
                        // On a category change the item being summed is closed with lastLi's
                        // fields and added to the category's list, and the category is written
                        // with caltotal before it restarts at zero. lastLi then becomes the
                        // current line and the counters restart, so the id test below matches and
                        // the current line starts the new item. A JSON error leaves the label and
                        // skips these resets.
                        categoryChange:
                        if (currentLI.itemCategory.compareToIgnoreCase(cat) != 0) {

                            try {
                                sub.put("id", lastLi.itemId);
                                sub.put("itemDescription", lastLi.itemDescription);
                                sub.put("price", lastLi.price);
                                sub.put("itemQuantity", quantity);
                                sub.put("itemTotal", dTotal);
                                sub.put("list", lastLi.list);
                                sub.put("originalPrice", lastLi.originalPrice);
                                sub.put("cost", lastLi.cost);

                            } catch (JSONException e) {
                                break categoryChange;
                            }
                            try {
                                innerSorting.put(sub);
                                item.put("category", cat);
                            } catch (JSONException e) {
                                break categoryChange;
                            }
                            try {
                                item.put("categoryTotal", caltotal);
                                item.put("lineItems", innerSorting);
                                caltotal = 0.0;
                                category.put(item);
                                innerSorting = new JSONArray();
                                lastLi = currentLI;
                                quantity = 0.0;
                                dTotal = 0.0;
                            } catch (JSONException e) {
                            }
                        }

                        // Same item id, ignoring case, adds quantity and total; otherwise the
                        // previous item is closed and the current line starts a new count. Lines
                        // A, A, B in one category with quantities 1, 2 and 1 give A 3 and B 1.
                        if (lastLi.itemId.compareToIgnoreCase(currentLI.itemId) == 0) {
                            quantity = quantity + currentLI.quantity;
                            dTotal = dTotal + currentLI.total;
                        } else {
                            try {
                                sub.put("id", lastLi.itemId);
                                sub.put("itemDescription", lastLi.itemDescription);
                                sub.put("price", lastLi.price);
                                sub.put("itemQuantity", quantity);
                                sub.put("itemTotal", dTotal);
                                sub.put("list", lastLi.list);
                                sub.put("originalPrice", lastLi.originalPrice);
                                sub.put("cost", lastLi.cost);
                                innerSorting.put(sub);

                                quantity = currentLI.quantity;
                                dTotal = currentLI.total;
                            } catch (JSONException e) {
                            }
                        }

                        // The category total and the cursors advance for every line, after any
                        // close above.
                        caltotal = caltotal + currentLI.total;
                        cat = currentLI.itemCategory;
                        lastLi = currentLI;
                    }

                    // Writes the last item and its category, which the loop leaves open.
                    JSONObject sub = new JSONObject();
                    item = new JSONObject();
                    if(lastLi != null){
                        try {
                            sub.put("id", lastLi.itemId);
                            sub.put("itemDescription", lastLi.itemDescription);
                            sub.put("price", lastLi.price);
                            sub.put("itemQuantity", quantity);
                            sub.put("itemTotal", dTotal);
                            sub.put("list", lastLi.list);
                            sub.put("originalPrice", lastLi.originalPrice);
                            sub.put("cost", lastLi.cost);
                            innerSorting.put(sub);
                            item.put("category", cat);
                            item.put("categoryTotal", caltotal);
                            item.put("lineItems", innerSorting);
                            category.put(item);
                        } catch (JSONException e) {
                            // no op no data point to send.
                        }
                    }
                }
            }
            JSONObject sales = new JSONObject();
            try {
                sales.put("salesByCategory", category);
                String sbThKeyString = sales.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
            catch (JSONException e) {
                String sbThKeyString = sales.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
        }
    }

    /**
     * Same walk as salesByCategoryData, grouped by item type with ItemTypeCompare; each group
     * carries type, typeTotal and lineItems. Missing parameters or unparsable dates get an empty
     * salesByType array.
     */
    public void salesByTypeData() {
        boolean authorized = sessionTokenValid();
        if (!authorized)
            return;

        String start = parameters.get("fromDate");
        start = decodeJsonString(start);
        String end = parameters.get("thruDate");
        end = decodeJsonString(end);
        String tillVal = parameters.get("tillVal");
        tillVal = decodeJsonString(tillVal);
        ArrayList lineItems = new ArrayList();
        JSONArray salesByType = new JSONArray();
        if(start.isEmpty() || end.isEmpty() || tillVal.isEmpty()) {
            JSONObject sales = new JSONObject();
            try {
                sales.put("salesByType", salesByType);
                String sbThKeyString = sales.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
            catch (JSONException e) {
                String sbThKeyString = sales.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
            return;
        }
        else {
            Timestamp from = null;
            try {
                from = Timestamp.valueOf(start);
            } catch (Exception e) {}
            Timestamp to = null;
            try {
                to = Timestamp.valueOf(end);
            } catch (Exception e) {}

            if (from != null && to != null) {
                TransactionReportOptions trOptions = new TransactionReportOptions();
                trOptions.includeOpenSales = false;
                trOptions.fromDate = from;
                trOptions.thruDate = to;
                trOptions.reset = null;
                Vector salesData = core.getTransactionData(trOptions);
                if (salesData != null && !salesData.isEmpty()) {
                    int size2 = salesData.size();
                    Transaction transaction = null;
                    for (int z = 0; z < size2; z++) {
                        transaction = (Transaction) salesData.get(z);
                        if (tillVal.equalsIgnoreCase("All Tills")) {
                            lineItems.addAll(transaction.lineItems);
                        } else {
                            if (transaction.till.equalsIgnoreCase(tillVal)) {
                                lineItems.addAll(transaction.lineItems);
                            }
                        }
                        Collections.sort(lineItems, new ItemTypeCompare());
                    }
                    JSONArray innerSorting = new JSONArray();
                    LineItem lastLi = null;
                    LineItem currentLI = null;
                    String cat = null;
                    JSONObject item = null;
                    double caltotal = 0.0;
                    double quantity = 0.0;
                    double dTotal = 0.0;

                    for (int zz = 0; zz < lineItems.size(); zz++) {
                        currentLI = (LineItem) lineItems.get(zz);
                        item = new JSONObject();

                        if(cat == null)
                            cat = currentLI.itemType;
                        if(lastLi == null)
                            lastLi = currentLI;

                        JSONObject sub = new JSONObject();
                        // A type change closes the current item and the type group in four steps;
                        // a JSON error in any of the first three leaves the label and skips the
                        // resets.
                        typeChange:
                        if (currentLI.itemType.compareToIgnoreCase(cat) != 0) {

                            try {
                                sub.put("id", lastLi.itemId);
                                sub.put("itemDescription", lastLi.itemDescription);
                                sub.put("price", lastLi.price);
                                sub.put("itemQuantity", quantity);
                                sub.put("itemTotal", dTotal);
                                sub.put("list", lastLi.list);
                                sub.put("originalPrice", lastLi.originalPrice);
                                sub.put("cost", lastLi.cost);
                            } catch (JSONException e) {
                                break typeChange;
                            }
                            try {
                                innerSorting.put(sub);
                                item.put("type", cat);
                            } catch (JSONException e) {
                                break typeChange;
                            }
                            try {
                                item.put("typeTotal", caltotal);
                                item.put("lineItems", innerSorting);
                                caltotal = 0;
                            } catch (JSONException e) {
                                break typeChange;
                            }
                            try {
                                salesByType.put(item);
                                innerSorting = new JSONArray();
                                lastLi = currentLI;
                                quantity = 0;
                                dTotal = 0;
                                caltotal = 0;
                            } catch (Exception e) {
                                quantity = 0;
                                dTotal = 0;
                            }
                        }

                        // Same item-id rule as in salesByCategoryData: equal ids, ignoring case,
                        // add up, and a new id closes the previous item.
                        if (lastLi.itemId.compareToIgnoreCase(currentLI.itemId) == 0) {
                            quantity = quantity + currentLI.quantity;
                            dTotal = dTotal + currentLI.total;
                        } else {
                            try {
                                sub.put("id", lastLi.itemId);
                                sub.put("itemDescription", lastLi.itemDescription);
                                sub.put("price", lastLi.price);
                                sub.put("itemQuantity", quantity);
                                sub.put("itemTotal", dTotal);
                                sub.put("list", lastLi.list);
                                sub.put("originalPrice", lastLi.originalPrice);
                                sub.put("cost", lastLi.cost);
                                innerSorting.put(sub);
                                quantity = currentLI.quantity;
                                dTotal = currentLI.total;
                            } catch (JSONException e) {
                            }
                        }

                        caltotal = caltotal + currentLI.total;
                        cat = currentLI.itemType;
                        lastLi = currentLI;
                    }

                    // Writes the last item and type group, which the loop leaves open.
                    JSONObject sub = new JSONObject();
                    item = new JSONObject();
                    if(lastLi != null){
                        try {
                            sub.put("id", lastLi.itemId);
                            sub.put("itemDescription", lastLi.itemDescription);
                            sub.put("price", lastLi.price);
                            sub.put("itemQuantity", quantity);
                            sub.put("itemTotal", dTotal);
                            sub.put("list", lastLi.list);
                            sub.put("originalPrice", lastLi.originalPrice);
                            sub.put("cost", lastLi.cost);
                            innerSorting.put(sub);
                            item.put("type", cat);
                            item.put("typeTotal", caltotal);
                            item.put("lineItems", innerSorting);
                            salesByType.put(item);
                        } catch (JSONException e) {
                            // no op no data point to send.
                        }
                    }
                }
            }
            JSONObject sales = new JSONObject();
            try {
                sales.put("salesByType", salesByType);
                String sbThKeyString = sales.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
            catch (JSONException e) {
                String sbThKeyString = sales.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
        }
    }


    /**
     * Sends getSalesData output for one stored reset, found by till name, ignoring case, and
     * sequence number. reset must be a whole number or Integer.parseInt throws. If no reset
     * matches, the options carry no reset and no dates.
     */
    public void getResetReportData() {
        boolean authorized = sessionTokenValid();
        if (!authorized)
            return;

        String tillName = parameters.get("tillName");
        tillName = decodeJsonString(tillName);
        String reset = parameters.get("reset");
        reset = decodeJsonString(reset);
        // The core's reset list is copied into a new ArrayList and searched until the first match.
        ArrayList resets = new ArrayList(core.getResets());
        Reset required = null;
        Iterator p = resets.iterator();
        while (p.hasNext()) {
            Reset aReset = (Reset) p.next();
            if (aReset.sequence == Integer.parseInt(reset) && aReset.till.equalsIgnoreCase(tillName)) {
                required = aReset;
                break;
            }
        }

        TransactionReportOptions trOptions = new TransactionReportOptions();
        trOptions.includeOpenSales = false;
        trOptions.fromDate = null;
        trOptions.thruDate = null;
        trOptions.reset = required;
        getSalesData(trOptions, null);

    }

    /**
     * Sales per customer. Transactions are read in the order the core returns them, and
     * consecutive ones with the same company name, ignoring case, are merged; a company that
     * appears again after another starts a new entry. Each entry holds the taxable and non-taxable
     * line totals and their sum.
     */
    public void salesByCustomerData() {
        boolean authorized = sessionTokenValid();
        if (!authorized)
            return;

        String start = parameters.get("fromDate");
        start = decodeJsonString(start);
        String end = parameters.get("thruDate");
        end = decodeJsonString(end);
        String tillVal = parameters.get("tillVal");
        tillVal = decodeJsonString(tillVal);
        ArrayList lineItems = new ArrayList();
        Transaction transaction = null;
        JSONArray customer = new JSONArray();
        if(start.isEmpty() || end.isEmpty() || tillVal.isEmpty()) {
            JSONObject sales = new JSONObject();
            try {
                sales.put("salesByCustomer", customer);
                String sbThKeyString = sales.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
            catch (JSONException e) {
                String sbThKeyString = sales.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
            return;
        }
        else {
            Timestamp from = null;
            try {
                from = Timestamp.valueOf(start);
            } catch (Exception e) {}
            Timestamp to = null;
            try {
                to = Timestamp.valueOf(end);
            } catch (Exception e) {}

            if (from != null && to != null) {
                TransactionReportOptions trOptions = new TransactionReportOptions();
                trOptions.includeOpenSales = false;
                trOptions.fromDate = from;
                trOptions.thruDate = to;
                trOptions.reset = null;
                Vector salesData = core.getTransactionData(trOptions);


                if (salesData != null && !salesData.isEmpty()) {
                    int size = salesData.size();
                    String company = null;
                    String string = "";
                    double txable = 0.0;
                    double ntxable = 0.0;
                    for (int y = 0; y < size; y++) {
                        JSONObject item = new JSONObject();
                        transaction = (Transaction) salesData.get(y);
                        if (tillVal.equalsIgnoreCase("All Tills")) {
                            // The first kept transaction sets the company and customer code; a
                            // company name change writes the previous group and restarts the sums.
                            if (company == null) {
                                company = transaction.companyName;
                                string = transaction.customerCode;
                            }
                            if (company.compareToIgnoreCase(transaction.companyName) != 0) {
                                try {
                                    // An empty company name is labelled Cash Sales; any other uses
                                    // the customer code as id. total and subTotal hold the same
                                    // sum and customerTax is always 0.0.
                                    if (company != null && company.length() > 0) {
                                        item.put("id", string);
                                    } else {
                                        item.put("id", "Cash Sales");
                                    }
                                    item.put("companyName", company);
                                    item.put("taxable", txable);
                                    item.put("nonTaxable", ntxable);
                                    item.put("customerTax", 0.0);
                                    double total = txable + ntxable;
                                    item.put("total", total + 0.0);
                                    item.put("subTotal", total);
                                    customer.put(item);
                                    company = transaction.companyName;
                                    string = transaction.customerCode;
                                    txable = 0.0;
                                    ntxable = 0.0;
                                } catch (JSONException e) {
                                }
                            }
                            int thatSize = transaction.lineItems.size();
                            for (int j = 0; j < thatSize; j++) {
                                LineItem td = (LineItem) transaction.lineItems.get(j);
                                // Taxable split as in getCloudDataSummary: IL compares the tax
                                // code with the fixed code, elsewhere the taxable flag decides.
                                // Voided lines are included.
                                if(countryCode.equals("IL")) {
                                    if (td.taxCode.equals("\u05de\u05e2\u05de"))
                                        txable += td.total;
                                    else
                                        ntxable += td.total;
                                }
                                else{
                                    if (td.taxable)
                                        txable += td.total;
                                    else
                                        ntxable += td.total;
                                }
                            }
                        } else {
                            // Same grouping for one till; transactions of other tills are skipped
                            // without closing a group.
                            if (transaction.till.equalsIgnoreCase(tillVal)) {
                                if (company == null) {
                                    company = transaction.companyName;
                                    string = transaction.customerCode;
                                }

                                if (company.compareToIgnoreCase(transaction.companyName) != 0) {
                                    try {
                                        if (company != null && company.length() > 0) {
                                            item.put("id", string);
                                        } else {
                                            item.put("id", "Cash Sales");
                                        }
                                        item.put("companyName", company);
                                        item.put("taxable", txable);
                                        item.put("nonTaxable", ntxable);
                                        item.put("customerTax", 0.0);
                                        double total = txable + ntxable;
                                        item.put("total", total + 0.0);
                                        item.put("subTotal", total);
                                        customer.put(item);
                                        company = transaction.companyName;
                                        string = transaction.customerCode;
                                        txable = 0.0;
                                        ntxable = 0.0;
                                    } catch (JSONException e) {
                                    }
                                }
                                int thatSize = transaction.lineItems.size();
                                for (int j = 0; j < thatSize; j++) {
                                    LineItem td = (LineItem) transaction.lineItems.get(j);
                                    if(countryCode.equals("IL")) {
                                        if (td.taxCode.equals("\u05de\u05e2\u05de"))
                                            txable += td.total;
                                        else
                                            ntxable += td.total;
                                    }
                                    else{
                                        if (td.taxable)
                                            txable += td.total;
                                        else
                                            ntxable += td.total;
                                    }

                                }
                            }
                        }

                    }
                    // The last group is written with its customer code as id whatever the company
                    // name; if no transaction was kept, company stays null and nothing is added.
                    if (company != null) {
                        JSONObject item = new JSONObject();
                        try {
                            item.put("id", string);
                            item.put("companyName", company);
                            item.put("taxable", txable);
                            item.put("nonTaxable", ntxable);
                            item.put("customerTax", 0.0);
                            double total = txable + ntxable;
                            item.put("total", total + 0.0);
                            item.put("subTotal", total);
                            customer.put(item);

                        } catch (JSONException e) {
                        }
                    }

                }
            }


            JSONObject sales = new JSONObject();
            try {
                sales.put("salesByCustomer", customer);
                String sbThKeyString = sales.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
            catch (JSONException e) {
                String sbThKeyString = sales.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
        }
    }

    /**
     * Sales per user: line items of the range and till are sorted with ItemUserCompare and walked
     * once, each user id change closing an entry with that user's total, share of the grand total
     * and the hours of their transactions. Hour labels for 24 hours from the day start go into the
     * reply.
     */
    public void salesByUserData() {
        boolean authorized = sessionTokenValid();
        if (!authorized)
            return;

        String start = parameters.get("fromDate");
        start = decodeJsonString(start);
        String end = parameters.get("thruDate");
        end = decodeJsonString(end);
        String tillVal = parameters.get("tillVal");
        tillVal = decodeJsonString(tillVal);
        JSONArray labels = new JSONArray();


        if(start.isEmpty() || end.isEmpty() || tillVal.isEmpty()) {
            JSONArray users = new JSONArray();
            JSONObject sales = new JSONObject();
            try {
                sales.put("salesByUser", users);
                sales.put("salesLabels", labels);
                String sbThKeyString = sales.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
            catch (JSONException e) {
                String sbThKeyString = sales.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
            return;
        }
        else {
            Timestamp from = null;
            try {
                from = Timestamp.valueOf(start);
            } catch (Exception e) {}
            Timestamp to = null;
            try {
                to = Timestamp.valueOf(end);
            } catch (Exception e) {}

            JSONArray users = new JSONArray();
            if (from != null && to != null) {
                TransactionReportOptions trOptions = new TransactionReportOptions();
                trOptions.includeOpenSales = false;
                trOptions.fromDate = from;
                trOptions.thruDate = to;
                trOptions.reset = null;
                Vector salesData = core.getTransactionData(trOptions);


                ArrayList lineItems = new ArrayList();


                if(salesData != null && !salesData.isEmpty()) {
                    Transaction transaction = null;
                    for (int z = 0; z < salesData.size(); z++) {
                        transaction = (Transaction) salesData.get(z);
                        if (tillVal.equalsIgnoreCase("All Tills")) {
                            lineItems.addAll(transaction.lineItems);
                        } else {
                            if (transaction.till.equalsIgnoreCase(tillVal)) {
                                lineItems.addAll(transaction.lineItems);
                            }
                        }
                    }

                    Collections.sort(lineItems, new ItemUserCompare());
                }


                String user = null;
                LineItem lastLi = null;
                LineItem currentLI = null;
                double userTotal = 0.0;
                Date date = new Date();
                JSONObject invoiced = new JSONObject();

                // Grand total of all collected lines, the denominator of percent: users with 30.00
                // and 70.00 of 100.00 get 0.3 and 0.7.
                double total = 0.0;
                for (int ii = 0; ii < lineItems.size(); ii++) {
                    LineItem l = (LineItem) lineItems.get(ii);
                    total = total + l.total;
                }

                int transactionIdTemp = 0;
                for (int ii = 0; ii < lineItems.size(); ii++) {
                    currentLI = (LineItem) lineItems.get(ii);
                    // Lines without an invoice time get one from their creation time, read as
                    // epoch milliseconds, so the hour formatting below has a value.
                    if (currentLI.invoiced == null) {
                        date.setTime(currentLI.created);
                        currentLI.invoiced = new Timestamp(date.getTime());
                    }

                    if (user == null)
                        user = currentLI.userId;
                    if (lastLi == null)
                        lastLi = currentLI;

                    JSONObject item = new JSONObject();
                    // On a user change the previous user's entry is written with its total,
                    // invoice hours and, when the grand total is not zero, its percent; hours and
                    // total then restart.
                    if (currentLI.userId.compareToIgnoreCase(user) != 0) {
                        if (lastLi.invoiced == null) {
                            date.setTime(lastLi.created);
                            lastLi.invoiced = new Timestamp(date.getTime());
                        }
                        try {
                            item.put("id", lastLi.userId);
                            item.put("total", userTotal);
                            item.put("invoiced", invoiced);
                            if (total != 0) {
                                item.put("percent", userTotal / total);
                            }
                            users.put(item);
                            invoiced = new JSONObject();
                            userTotal = 0.0;
                        } catch (JSONException e) {
                        }
                    }
                    // Each time the transaction number changes, an HH hour string is stored under
                    // the line's position in the sorted list, so a user with lines from three
                    // transactions gets three hour entries keyed by position. transactionIdTemp
                    // starts at 0, so the first line records its hour unless its transaction
                    // number is 0.
                    if (transactionIdTemp != currentLI.transaction) {
                        try {
                            invoiced.put("" + ii, hourOfDay.format(currentLI.invoiced));
                        } catch (JSONException e) {

                        }
                    }

                    userTotal = currentLI.total + userTotal;
                    user = currentLI.userId;
                    transactionIdTemp = currentLI.transaction;
                    lastLi = currentLI;

                }

                // The last user is written here; percent is added only when the grand total is
                // above zero, whereas the loop tests for not zero.
                if(lastLi != null){
                    JSONObject sub = new JSONObject();
                    try {
                        sub.put("id", lastLi.userId);
                        sub.put("total", userTotal);
                        if (total > 0) {
                            sub.put("percent", userTotal / total);
                        }
                        sub.put("invoiced", invoiced);
                        users.put(sub);
                    } catch (JSONException e) {
                    }
                }
            }

            int dayStartTime = core.getCompanySetup().dayStartTime;
            for (int i = 0; i < 24; i++) {
                try {
                    labels.put(timeOfDay[dayStartTime]);
                } catch (Exception e) {
                }

                dayStartTime++;
                if (dayStartTime == 24)
                    dayStartTime = 0;
            }
            JSONObject sub = new JSONObject();
            try {
                sub.put("salesByUser", users);
                sub.put("salesLabels", labels);
                String sbThKeyString = sub.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
            catch (JSONException e) {
                String sbThKeyString = sub.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
        }
    }

    /**
     * Comp amounts per comp reason for a range and till: each line with a non-empty reason and a
     * non-zero comp amount adds its amount to that reason's sum and adds one to totalCompReasons,
     * which counts lines, not reasons. Two Spill lines of 3.00 and 2.00 give Spill 5.00 and a
     * count of 2.
     */
    public void compReasonData() {
        boolean authorized = sessionTokenValid();
        if (!authorized)
            return;

        String start = parameters.get("fromDate");
        start = decodeJsonString(start);
        String end = parameters.get("thruDate");
        end = decodeJsonString(end);
        String tillVal = parameters.get("tillVal");
        tillVal = decodeJsonString(tillVal);
        Hashtable compReasons = new Hashtable();

        int totalCompReasons = 0;

        if(start.isEmpty() || end.isEmpty() || tillVal.isEmpty()) {
            JSONObject sub = new JSONObject();
            try {
                // The Hashtable goes into the JSON object as an Object; on a JSON error no reply
                // is sent.
                sub.put("compReasons", (Object) compReasons);
                sub.put("totalCompReasons", totalCompReasons);
                String sbThKeyString = sub.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
            catch (JSONException e) {

            }
            return;
        }
        else {
            Comps comp = new Comps();

            Timestamp from = null;
            try {
                from = Timestamp.valueOf(start);
            } catch (Exception e) {}
            Timestamp to = null;
            try {
                to = Timestamp.valueOf(end);
            } catch (Exception e) {}

            if (from != null && to != null) {
                TransactionReportOptions trOptions = new TransactionReportOptions();
                trOptions.includeOpenSales = false;
                trOptions.fromDate = from;
                trOptions.thruDate = to;
                trOptions.reset = null;
                Vector salesData = core.getTransactionData(trOptions);


                if(salesData != null && !salesData.isEmpty()){
                    Transaction transaction = null;
                    for (int z = 0; z < salesData.size(); z++) {
                        transaction = (Transaction) salesData.get(z);
                        if (tillVal.equalsIgnoreCase("All Tills")) {
                            for (int zz = 0; zz < transaction.lineItems.size(); zz++) {
                                LineItem li = (LineItem) transaction.lineItems.get(zz);
                                if (!li.compReason.equals("") && li.compAmount != 0) {
                                    totalCompReasons++;
                                    if (compReasons.get(li.compReason) != null) {
                                        // Stored values are Double, so the existing sum is
                                        // unboxed, increased and put back.
                                        double total = (Double) compReasons.get(li.compReason);
                                        total = total + li.compAmount;
                                        compReasons.put(li.compReason, total);
                                    } else {
                                        compReasons.put(li.compReason, li.compAmount);
                                    }
                                }
                            }
                        } else {
                            if (transaction.till.equalsIgnoreCase(tillVal)) {
                                for (int zz = 0; zz < transaction.lineItems.size(); zz++) {
                                    LineItem li = (LineItem) transaction.lineItems.get(zz);
                                    if (!li.compReason.equals("") && li.compAmount != 0) {
                                        totalCompReasons++;
                                        if (compReasons.get(li.compReason) != null) {
                                            double total = (Double) compReasons.get(li.compReason);
                                            total = total + li.compAmount;
                                            compReasons.put(li.compReason, total);
                                        } else {
                                            compReasons.put(li.compReason, li.compAmount);
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }



            JSONObject sub = new JSONObject();
            try {
                sub.put("compReasons", (Object) compReasons);
                sub.put("totalCompReasons", totalCompReasons);
                String sbThKeyString = sub.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
            catch (JSONException e) {

            }
        }
    }

    /**
     * Gratuity per server: keeps transactions with more than one tender and at least one tender of
     * status G, then walks them in the order kept, merging consecutive transactions of the same
     * server name, ignoring case, and summing their G tender amounts. Hour labels for 24 hours
     * from the day start go into the reply.
     */
    public void getGratuityData() {
        boolean authorized = sessionTokenValid();
        if (!authorized)
            return;

        String start = parameters.get("fromDate");
        start = decodeJsonString(start);
        String end = parameters.get("thruDate");
        end = decodeJsonString(end);
        String tillVal = parameters.get("tillVal");
        tillVal = decodeJsonString(tillVal);
        JSONArray labels = new JSONArray();
        ArrayList invoiced = new ArrayList();
        JSONArray results = new JSONArray();
        if(start.isEmpty() || end.isEmpty() || tillVal.isEmpty()) {
            JSONObject sales = new JSONObject();
            try {
                sales.put("gratuityData", results);
                sales.put("salesLabels", labels);
                String sbThKeyString = sales.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
            catch (JSONException e) {
                String sbThKeyString = sales.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
            return;
        }
        else {
            Timestamp from = null;
            try {
                from = Timestamp.valueOf(start);
            } catch (Exception e) {}
            Timestamp to = null;
            try {
                to = Timestamp.valueOf(end);
            } catch (Exception e) {}

            if (from != null && to != null) {
                TransactionReportOptions trOptions = new TransactionReportOptions();
                trOptions.includeOpenSales = false;
                trOptions.fromDate = from;
                trOptions.thruDate = to;
                trOptions.reset = null;
                Vector salesData = core.getTransactionData(trOptions);


                if(salesData != null && !salesData.isEmpty()) {
                    Transaction transaction = null;
                    for (int z = 0; z < salesData.size(); z++) {
                        transaction = (Transaction) salesData.get(z);
                        if (tillVal.equalsIgnoreCase("All Tills")) {
                            // A transaction with a single tender is skipped even when that tender
                            // has status G.
                            if (transaction.tendering.size() > 1) {
                                boolean found = false;
                                for (int y = 0; y < transaction.tendering.size(); y++) {
                                    Tender tender = (Tender) transaction.tendering.get(y);
                                    if (tender.status.equals("G")) {
                                        found = true;
                                    }
                                }
                                if (found)
                                    invoiced.add(transaction);
                            }
                        } else {
                            if (transaction.till.equalsIgnoreCase(tillVal)) {
                                if (transaction.tendering.size() > 1) {
                                    boolean found = false;
                                    for (int y = 0; y < transaction.tendering.size(); y++) {
                                        Tender tender = (Tender) transaction.tendering.get(y);
                                        if (tender.status.equals("G")) {
                                            found = true;
                                        }
                                    }
                                    if (found)
                                        invoiced.add(transaction);
                                }
                            }
                        }

                    }
                }

                int total = 0;
                for (int i = 0; i < invoiced.size(); i++) {
                    Transaction l = (Transaction) invoiced.get(i);
                    for (int y = 0; y < l.tendering.size(); y++) {
                        Tender tender = (Tender) l.tendering.get(y);
                        if (tender.status.equals("G")) {
                            total = (int) (total + tender.amount);
                        }
                    }
                }

                String user = null;
                Transaction lastTransaction = null;
                Transaction currentTransaction = null;
                double gratuityTotal = 0.0;
                Date date = new Date();
                JSONObject invoiceTimes = new JSONObject();

                for (int i = 0; i < invoiced.size(); i++) {
                    currentTransaction = (Transaction) invoiced.get(i);
                    if (user == null)
                        user = currentTransaction.server;

                    JSONObject temp = new JSONObject();
                    JSONObject item = new JSONObject();
                    // A server change writes the previous server's sum and restarts it; a server
                    // that appears again later starts a new entry.
                    if (currentTransaction.server.compareToIgnoreCase(user) != 0) {
                        try {
                            temp.put("id", lastTransaction.server);
                            temp.put("total", gratuityTotal);
                            results.put(temp);
                            invoiceTimes = new JSONObject();
                            gratuityTotal = 0.0;
                        } catch (JSONException e) {
                        }
                    }

                    for (int z = 0; z < currentTransaction.tendering.size(); z++) {
                        Tender tender = (Tender) currentTransaction.tendering.get(z);
                        if (tender.status.equals("G")) {
                            gratuityTotal = tender.amount + gratuityTotal;
                        }
                    }

                    user = currentTransaction.server;

                    lastTransaction = currentTransaction;

                }
                // Writes the last server's sum, which the loop leaves open.
                if(lastTransaction != null){
                    JSONObject temp = new JSONObject();
                    try {
                        temp.put("id", lastTransaction.server);
                        temp.put("total", gratuityTotal);
                        results.put(temp);
                    } catch (JSONException e) {
                    }
                }
            }
            int dayStartTime = core.getCompanySetup().dayStartTime;
            for (int i = 0; i < 24; i++) {
                try {
                    labels.put(timeOfDay[dayStartTime]);
                } catch (Exception e) {
                }
                dayStartTime++;
                if (dayStartTime == 24)
                    dayStartTime = 0;
            }

            JSONObject sales = new JSONObject();
            try {
                sales.put("gratuityData", results);
                sales.put("salesLabels", labels);
                String sbThKeyString = sales.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
            catch (JSONException e) {
                String sbThKeyString = sales.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
        }
    }

    /**
     * Clocked time per employee: the core supplies employees with time details for the range, and
     * each detail whose clock-in, or clock-out when there is no clock-in, falls strictly between
     * from and to is listed with its in, out and total. Employees with no details are skipped.
     * Empty dates still get a reply with hour labels and no employees.
     */
    public void getEmployeeHourData() {
        boolean authorized = sessionTokenValid();
        if (!authorized)
            return;

        String start = parameters.get("fromDate");
        start = decodeJsonString(start);
        String end = parameters.get("thruDate");
        end = decodeJsonString(end);
        JSONArray labels = new JSONArray();
        JSONArray employees = new JSONArray();

        if(start.isEmpty() || end.isEmpty()) {
            int dayStartTime = core.getCompanySetup().dayStartTime;
            for (int i = 0; i < 24; i++) {
                try {
                    labels.put(timeOfDay[dayStartTime]);
                } catch (Exception e) {
                }

                dayStartTime++;
                if (dayStartTime == 24)
                    dayStartTime = 0;
            }
            JSONObject sales = new JSONObject();
            try {
                sales.put("employeeHours", employees);
                sales.put("salesLabels", labels);
                String sbThKeyString = sales.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
            catch (JSONException e) {
                String sbThKeyString = sales.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            }
            return;
        }
        else {
            Timestamp to = null;
            Timestamp from = null;
            try {
                from = Timestamp.valueOf(start);
            } catch (Exception e) {

            }
            try {
                to = Timestamp.valueOf(end);
            } catch (Exception e) {
            }

            if (to != null && from != null) {
                ArrayList<Employee> employeeList = core.getEmployeesWithOpenDetailFromTimeRange(from, to);

                try {
                    if (employeeList != null && employeeList.size() > 0) {
                        for (int e = 0; e < employeeList.size(); e++) {
                            Employee emp = employeeList.get(e);
                            int count = emp.times.size();
                            if (count == 0)
                                continue;

                            JSONArray arr = new JSONArray();

                            JSONObject temp = new JSONObject();
                            for (int z = 0; z < count; z++) {
                                TimeDetail detail = (TimeDetail) emp.times.get(z);
                                // after and before exclude the ends, so a clock-in exactly at from
                                // or to is not listed. An employee whose details all fall outside
                                // is still added, with an empty times list.
                                if ((detail.in != null && detail.in.after(from) && detail.in.before(to)) || (detail.in == null && detail.out != null && detail
                                        .out.after(from) && detail.out.before(to))) {
                                    long inTime = detail.total;
                                    JSONObject item = new JSONObject();
                                    String in = detail.in == null ? "" : dateTimeFomrmat.format(detail.in);
                                    String out = detail.out == null ? "" : dateTimeFomrmat.format(detail.out);
                                    item.put("in", in);
                                    item.put("out", out);
                                    item.put("total", detail.total);
                                    arr.put(item);
                                }
                            }
                            temp.put("name", emp.name);
                            temp.put("id", emp.id);
                            // totalHours is the employee's currentHours from the core, not a sum
                            // of the listed details.
                            temp.put("totalHours", emp.currentHours);
                            temp.put("times", arr);
                            employees.put(temp);
                        }
                    }
                } catch (Exception re) {
                    // Errors are handed to the core and the reply still goes out with the
                    // employees gathered so far.
                    core.raiseException(re);
                }
            }
        }

        // Unparsable dates also reach this point and get labels with no employees.
        int dayStartTime = core.getCompanySetup().dayStartTime;

        for (int i = 0; i < 24; i++) {
            try {
                labels.put(timeOfDay[dayStartTime]);
            } catch (Exception e) {
            }

            dayStartTime++;
            if (dayStartTime == 24)
                dayStartTime = 0;
        }

        JSONObject sales = new JSONObject();
        try {
            sales.put("employeeHours", employees);
            sales.put("salesLabels", labels);
            String sbThKeyString = sales.toString();
            webServer.sendJsonResponse(socket, sbThKeyString);
        }
        catch (JSONException e) {
            String sbThKeyString = sales.toString();
            webServer.sendJsonResponse(socket, sbThKeyString);
        }
    }

    /**
     * Checks for open user orders: none, null or empty, gives success true; any gives success
     * false with status 500.
     */
    public void checkOpenOrders() {
        boolean authorized = sessionTokenValid();
        if (!authorized)
            return;

        boolean hasOpenOrders = false;
        Vector openOrderCounts = core.getOpenOrderCounts("User");
        if (openOrderCounts != null && ! openOrderCounts.isEmpty())
            hasOpenOrders = true;

        JSONObject sub = new JSONObject();
        try {
            if (hasOpenOrders == false) {
                sub.put("success", true);
                webServer.sendJsonResponse(socket, sub.toString());
            } else {
                sub.put("success", false);
                webServer.sendJsonResponse(socket, sub.toString(), 500);
            }

        } catch (JSONException e) {
        }
    }

    /**
     * Any till with its z flag set counts as in use and gives success false with status 500; the
     * search stops at the first.
     */
    public void checkTillsInUse() {
        boolean authorized = sessionTokenValid();
        if (!authorized)
            return;


        POSDataContainer tills = core.getTillsList();
        int size = tills.size();
        boolean hasTillsInUse = false;
        for (int x = 0; x < size; x++) {
            Till tilll = (Till) tills.get(x);
            if (tilll.z) {
                hasTillsInUse = true;
                break;
            }
        }

        JSONObject sub = new JSONObject();
        try {
            if (hasTillsInUse == false) {
                sub.put("success", true);
                webServer.sendJsonResponse(socket, sub.toString());
            } else {
                sub.put("success", false);
                webServer.sendJsonResponse(socket, sub.toString(), 500);
            }

        } catch (JSONException e) {
        }
    }

    /**
     * Deletes every customer through the core after the session and access checks; the core's
     * result picks success true or success false with status 500.
     */
    public void deleteAllCustomers() {
        boolean authorized = sessionTokenValid();
        if (!authorized)
            return;

        if (!hasAccess())
            return;

        boolean success = core.deleteAllCustomers();

        JSONObject sub = new JSONObject();
        try {
            if (success) {
                sub.put("success", true);
                webServer.sendJsonResponse(socket, sub.toString());
            } else {
                sub.put("success", false);
                webServer.sendJsonResponse(socket, sub.toString(), 500);
            }

        } catch (JSONException e) {
        }

    }

    /**
     * Deletes all items through the core, passing true, with the same checks and reply shape as
     * deleteAllCustomers.
     */
    public void deleteAllItems() {
        boolean authorized = sessionTokenValid();
        if (!authorized)
            return;

        if (!hasAccess())
            return;

        boolean success = core.deleteAllItems(true);

        JSONObject sub = new JSONObject();
        try {
            if (success) {
                sub.put("success", true);
                webServer.sendJsonResponse(socket, sub.toString());
            } else {
                sub.put("success", false);
                webServer.sendJsonResponse(socket, sub.toString(), 500);
            }

        } catch (JSONException e) {
        }
    }

    /**
     * Clears sales records from the date in startingDate, given as yyyy-MM-dd. A backup is made
     * first and deletion runs only when the backup reports success; the backup is attempted before
     * the date is parsed, so a bad date still produces a backup and then success false with status
     * 500.
     */
    public void clearSales() {
        boolean authorized = sessionTokenValid();
        if (!authorized)
            return;

        if (!hasAccess())
            return;

        String startingDate = parameters.get("startingDate");
        startingDate = decodeJsonString(startingDate);

        boolean success = false;
        if (startingDate != null && core.createBackupFile()) {
            try {
                SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
                // Only the date part is read, so the cut-off is midnight at the start of that day
                // in the server's default time zone.
                Date dt = simpleDate.parse(startingDate);
                Timestamp clearDate = new Timestamp(dt.getTime());
                success = core.deleteSalesRecords(clearDate);
            } catch (Exception e) {
            }
        }

        JSONObject sub = new JSONObject();
        try {
            if (success) {
                sub.put("success", true);
                webServer.sendJsonResponse(socket, sub.toString());
            } else {
                sub.put("success", false);
                webServer.sendJsonResponse(socket, sub.toString(), 500);
            }

        } catch (JSONException e) {
        }
    }

    /**
     * Compacts and repairs the database through the core after the session and access checks; the
     * core's result picks success true or success false with status 500.
     */
    public void compactRepairDB() {
        boolean authorized = sessionTokenValid();
        if (!authorized)
            return;

        if (!hasAccess())
            return;

        boolean success = core.compactRepairDatabase();

        JSONObject sub = new JSONObject();
        try {
            if (success) {
                sub.put("success", true);
                webServer.sendJsonResponse(socket, sub.toString());
            } else {
                sub.put("success", false);
                webServer.sendJsonResponse(socket, sub.toString(), 500);
            }

        } catch (JSONException e) {
        }
    }

    /**
     * Sales by hour from cloud data for a location: with CloudReporting each summary row adds its
     * total and quantity to its hour's slot, is listed with its date and hour label, and adds its
     * total to its location's sum. The reply holds day-start ordered labels and sales, the
     * quantity array, the rows and the location sums. Empty or unparsable dates and JSON errors
     * end with no reply.
     */
    public void getCloudSalesByHour() {
        boolean authorized = sessionTokenValid();
        if (!authorized)
            return;

        String sStart = parameters.get("fromDate");
        sStart = decodeJsonString(sStart);
        String sEnd = parameters.get("thruDate");
        sEnd = decodeJsonString(sEnd);
        String location = parameters.get("location");
        location = decodeJsonString(location);
        double salesByHour[] = new double[25];
        double quantityByHour[] = new double[25];

        if(sStart.isEmpty() || sEnd.isEmpty())
            return;

        POSDataContainer salesByHourList = null;

        Timestamp from = null;
        Timestamp to = null;
        try {
            from = Timestamp.valueOf(sStart);
        } catch (Exception e) {
        }
        try {
            to = Timestamp.valueOf(sEnd);
        } catch (Exception e) { }

        if(to != null && from != null) {
            TransactionReportOptions trOptions = new TransactionReportOptions();
            trOptions.includeOpenSales = false;
            trOptions.fromDate = from;
            trOptions.thruDate = to;
            trOptions.reset = null;

            JSONObject cloudTenderMedia = new JSONObject();

            // Without CloudReporting the list stays null and the reply has zero sales, no rows and
            // no location sums.
            if(core.hasLicenseFor("CloudReporting"))
                 salesByHourList = core.getCloudSalesByHour(location, trOptions);

            int startHour = core.getCompanySetup().dayStartTime;

            JSONObject locationsSummary = new JSONObject();
            POSDataContainer tillsData = core.getTillsList();
            for (int i = 0; i < tillsData.size(); i++) {
                Till tTill = (Till) tillsData.get(i);
                int noSalesCount = tTill.noSaleCount;
            }

            JSONArray saleByTimeArray= new JSONArray();
            JSONObject salesByTimeData = new JSONObject();
            try {

                JSONArray summaryJSON = new JSONArray();
                if (salesByHourList != null) {
                    for (SalesSummary salesSummary : (Iterable<SalesSummary>) salesByHourList) {
                        // The row's hour indexes the 25-slot arrays directly, so it must lie
                        // between 0 and 24.
                        int hour = salesSummary.hour;
                        salesByHour[hour] += salesSummary.total;
                        quantityByHour[hour] += salesSummary.quantity;

                        JSONObject sale = salesSummary.toJson();
                        sale.put("date", dateTimeFomrmat.format(salesSummary.date));
                        sale.put("hourFormatted", hourOfDayLabel.format(salesSummary.date));
                        saleByTimeArray.put(sale);

                        // optDouble gives 0.0 for a location not seen yet, so the first row of a
                        // location starts its sum.
                        double locationSale = locationsSummary.optDouble(salesSummary.locationCode,0.0);
                        locationSale = locationSale + salesSummary.total;
                        locationsSummary.put(salesSummary.locationCode, locationSale);
                    }
                }

                JSONArray salesByTimeLabels = new JSONArray();
                JSONArray salesByTimeNoAMPMLabels = new JSONArray();
                JSONArray salesByTimeData2 = new JSONArray();

                for (int i = 0; i < 24; i++) {
                    try {
                        salesByTimeLabels.put(timeOfDay[startHour]);
                        salesByTimeData2.put(salesByHour[startHour]);
                        salesByTimeNoAMPMLabels.put(noAMPMtimeOfDay[startHour]);
                    } catch (Exception e) {

                    }

                    startHour++;

                    if (startHour == 24)
                        startHour = 0;
                }

                JSONObject summary = new JSONObject();
                if (salesByHourList != null)
                    summary.put("itemTypeSummary", summaryJSON);

                JSONObject sales = new JSONObject();
                salesByTimeData.put("salesLabels", salesByTimeLabels);
                salesByTimeData.put("noAMPMLabels", salesByTimeNoAMPMLabels);
                salesByTimeData.put("salesData", salesByTimeData2);
                // quantityByHour keeps clock-hour order, not the day-start order of salesData, and
                // holds all 25 slots.
                salesByTimeData.put("quantityByHourData", quantityByHour);
                sales.put("salesByTimeData", salesByTimeData);
                sales.put("saleByTimeArray", saleByTimeArray);
                sales.put("totalSales",  0.0);
                sales.put("locationsSummary", locationsSummary);


                String sbThKeyString = sales.toString();
                webServer.sendJsonResponse(socket, sbThKeyString);
            } catch (JSONException e) {
 
            }
        }
        else
            return;
    }

    /**
     * Item sales from cloud data for a location, grouped by item type: each row's description is
     * replaced from the local item table when its code is found, its total is added to its
     * location's sum, and the rows are packed into type groups with a running type total. Empty or
     * unparsable dates, or no license, give empty arrays.
     */
    public void getCloudSalesByItem() {
        boolean authorized = sessionTokenValid();
        if (!authorized)
            return;

        String start = parameters.get("fromDate");
        start = decodeJsonString(start);
        String end = parameters.get("thruDate");
        end = decodeJsonString(end);
        String location = parameters.get("location");
        location = decodeJsonString(location);
        JSONArray salesByType = new JSONArray();
        JSONObject locationsSummary = new JSONObject();

        if(!start.isEmpty() && !end.isEmpty()) {
            Timestamp from = null;
            Timestamp to = null;
            try {
                from = Timestamp.valueOf(start);
            } catch (Exception e) {
            }
            try {
                to = Timestamp.valueOf(end);
            } catch (Exception e) { }

            if(to != null && from != null) {
                TransactionReportOptions trOptions = new TransactionReportOptions();
                trOptions.includeOpenSales = false;
                trOptions.fromDate = from;
                trOptions.thruDate = to;
                trOptions.reset = null;
                POSDataContainer itemsSummaryList = null;
                if(core.hasLicenseFor("CloudReporting"))
                	 itemsSummaryList = core.getCloudSalesByItem(location, trOptions);

                if (itemsSummaryList != null && !itemsSummaryList.isEmpty()) {

                    String itemType = null;
                    JSONObject item = null;

                    JSONArray innerSorting = new JSONArray();
                    double caltotal = 0.0;
                    String locationCode = null;

                    SalesSummary salesSummary = null;
                    SalesSummary lastSummary = null;
                    for (int index = 0; index < itemsSummaryList.size(); index++) {
                        salesSummary = (SalesSummary) itemsSummaryList.get(index);
                        // The item type is trimmed so comparisons with the previous row ignore
                        // surrounding spaces.
                        salesSummary.itemType = salesSummary.itemType.trim();
                        Item dbItem = core.getItemByCode(salesSummary.itemCode);
                        if(dbItem != null){
                            salesSummary.itemDescription = dbItem.description;
                        }
                        double locationSale = locationsSummary.optDouble(salesSummary.locationCode,0.0);
                        locationSale = locationSale + salesSummary.total;
                        try {
                            locationsSummary.put(salesSummary.locationCode, locationSale);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        item = new JSONObject();

                        if(itemType == null)
                            itemType = salesSummary.itemType;
                        // locationCode is set from the first row only and never changes
                        // afterwards, while itemType follows the previous row.
                        if(locationCode == null)
                            locationCode = salesSummary.locationCode;
                        if(lastSummary == null)
                            lastSummary= salesSummary;

                        JSONObject sub = new JSONObject();
                        // A row of the previous row's type from a location other than the first
                        // row's only appends the previous row. Any other row appends the previous
                        // row, closes a group with the type and total gathered before this row,
                        // and restarts the total.
                        if (salesSummary.itemType.equalsIgnoreCase(itemType) && ! salesSummary.locationCode.equalsIgnoreCase(locationCode)) {
                            try {
                                sub.put("id", lastSummary.itemCode);
                                sub.put("itemDescription", lastSummary.itemDescription);
                                sub.put("itemQuantity", lastSummary.quantity);
                                sub.put("itemTotal", lastSummary.total);
                                sub.put("locationCode",  lastSummary.locationCode);
                                sub.put("itemType",  lastSummary.itemType);
                                innerSorting.put(sub);

                            } catch (JSONException e) {
                            }

                        } else {

                            try {
                                sub.put("id", lastSummary.itemCode);
                                sub.put("itemDescription", lastSummary.itemDescription);
                                sub.put("itemQuantity", lastSummary.quantity);
                                sub.put("itemTotal", lastSummary.total);
                                sub.put("locationCode",  lastSummary.locationCode);
                                sub.put("itemType",  lastSummary.itemType);
                                innerSorting.put(sub);
                                item.put("type", itemType);
                                item.put("typeTotal", caltotal);
                                item.put("lineItems", innerSorting);
                                item.put("locationCode", lastSummary.locationCode);
                                caltotal = 0;
                                salesByType.put(item);
                                innerSorting = new JSONArray();
                                caltotal = 0;
                            } catch (JSONException e) {
                            }
                        }

                        caltotal = caltotal + salesSummary.total;
                        itemType = salesSummary.itemType;
                        lastSummary = salesSummary;
                    }

                    // Appends the last row and closes the final group.
                    JSONObject sub = new JSONObject();
                    item = new JSONObject();
                    if(lastSummary != null){
                        try {
                            sub.put("id", lastSummary.itemCode);
                            sub.put("itemDescription", lastSummary.itemDescription);
                            sub.put("itemQuantity", lastSummary.quantity);
                            sub.put("itemTotal", lastSummary.total);
                            sub.put("locationCode",  lastSummary.locationCode);
                            sub.put("itemType", lastSummary.itemType);
                            innerSorting.put(sub);
                            item.put("type", itemType);
                            item.put("typeTotal", caltotal);
                            item.put("lineItems", innerSorting);
                            item.put("locationCode", lastSummary.locationCode);
                            salesByType.put(item);
                        } catch (JSONException e) {
                            // no op no data point to send.
                        }
                    }
                }
            }
        }
        JSONObject sales = new JSONObject();
        try {
            sales.put("salesByType", salesByType);
            sales.put("locationsSummary", locationsSummary);
            String sbThKeyString = sales.toString();
            webServer.sendJsonResponse(socket, sbThKeyString);
        }
        catch (JSONException e) {
            String sbThKeyString = sales.toString();
            webServer.sendJsonResponse(socket, sbThKeyString);
        }

    }

    /**
     * The LormeRex dashboard's hash of the POS serial (parameter posSerialNum), this server's
     * serial and the business id (parameter businessId): {"hash": ...}.
     */
    public void getLormeRexHash() {
        if (!sessionTokenValid())
            return;

        if (!hasAccess())
            return;

        String posSerialNum = decodeJsonString(parameters.get("posSerialNum"));
        String businessId = decodeJsonString(parameters.get("businessId"));
        String serialNumber = core.getSerialNumber();

        try {
            // A null server serial is passed as an empty string; the two request values are passed
            // as decoded.
            String hash = GenerateHash.generateHash(posSerialNum, serialNumber == null ? "" : serialNumber, businessId);
            JSONObject sub = new JSONObject();
            sub.put("hash", hash);
            webServer.sendJsonResponse(socket, sub.toString());
        } catch (Exception e) {
            // Any failure is handed to the core and its text goes back through
            // sendErrorJsonResponse.
            core.raiseException(e);
            sendErrorJsonResponse(e.toString());
        }
    }
}
