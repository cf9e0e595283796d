package QuameNix.Controllers;
import MilaRa.UserReportObject;
import QuameNix.ActiveSalePrices;
import QuameNix.CustomersList;
import QuameNix.DriverSummary;
import QuameNix.ItemTypesByHour;
import QuameNix.Loyalty;
import QuameNix.SalesByUser;
import QuameNix.SalesByUserByType;
import QuameNix.SalesRepSummary;
import QuameNix.ServerSummary;
import QuameNix.Top10ByHour;
import QuasaLix.Reset;
import java.net.URLDecoder;

/**
 * Each endpoint first checks the session token and does nothing otherwise. It builds one report
 * object, applies filters, calls loadData, then getReportHtml. When getReportHtml returns false it
 * sends the shared no-data page, and it can also send an export file.
 */
public class ReportsController extends AbstractController {
    
    /**
     * Item types by hour, filtered by a date range or by one reset found by sequence and till.
     */
    public void generateSalesByTypeAndHourReport(){
        if(sessionTokenValid()){
            String fromDate = (String)parameters.get("fromDate");
            fromDate = decodeJsonString(fromDate);
            String toDate = (String)parameters.get("toDate");
            toDate = decodeJsonString(toDate);
            String sequence = (String)parameters.get("sequence");
            String till = (String)parameters.get("till");
            till = decodeJsonString(till);
            String exportToExcelInput = (String)parameters.get("exportToExcel");
            // Only a case-insensitive "true" turns export on. A missing or any other value gives
            // the HTML report.
            boolean exportToExcel = exportToExcelInput != null && exportToExcelInput.equalsIgnoreCase("true");
            // A new formatter is made per request because SimpleDateFormat holds parse state and
            // is not safe to share between threads. Parsing is lenient and ignores trailing text,
            // so "... 12:30:45" parses as 12:30.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
            // A date range counts only when both bounds are non-blank. When present it takes
            // precedence, and a sequence filter sent with it is ignored.
            boolean hasDate = fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty();
            // A sequence filter needs both the sequence number and the till. Either alone falls
            // through to the error branch unless dates are given.
            boolean hasSequence = sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty();
            ItemTypesByHour report = new ItemTypesByHour();
            report.initialize(core, socket, exportToExcel);
            if(hasDate){
                try {
                    // Each bound is URL-decoded, then parsed as "yyyy-MM-dd HH:mm" in the server's
                    // default time zone. A "%20" between date and time decodes to the space the
                    // pattern needs. If either bound fails to parse, the catch below swallows it,
                    // setByDates is never called, and the report loads with whatever range
                    // initialize left.
                    java.sql.Timestamp dateFrom = new java.sql.Timestamp(sdf.parse(URLDecoder.decode(fromDate, "UTF-8")).getTime());
                    java.sql.Timestamp dateTo = new java.sql.Timestamp(sdf.parse(URLDecoder.decode(toDate, "UTF-8")).getTime());
                    report.setByDates(dateFrom, dateTo);
                } catch (Exception ex) {
                }
            }else if(hasSequence){
                // A sequence that is not a plain integer throws NumberFormatException here, and
                // nothing in this method catches it.
                int sequenceNo = Integer.parseInt(sequence);
                // The loop runs over a copy of the resets, so it sees a snapshot taken at this
                // point.
                java.util.ArrayList<Reset> allResets = new java.util.ArrayList<>(core.getResets());
                if(!allResets.isEmpty()){
                    for(Reset reset : allResets){
                        // The first reset with an equal sequence and a till that matches ignoring
                        // case is used. If none matches, setByReset is never called.
                        if(reset.sequence == sequenceNo && reset.till.equalsIgnoreCase(till)){
                            report.setByReset(reset);
                            break;
                        }
                    }
                }
            }else{
                // Reached only when neither a full date range nor a full sequence and till pair
                // was sent.
                sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
            }
            report.loadData();
            boolean success = report.getReportHtml();
            // False sends the no-data page. The export step below still runs when exportToExcel is
            // set.
            if(!success){
                String noDataHtml = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + "report_no_data.html");
                webServer.sendResponse(socket, noDataHtml);
            }
            if(exportToExcel){
                String fileName = report.getReportFileName();
                // Backslashes become forward slashes before sending, so the export path uses one
                // separator style. For example, "a\b.html" becomes "a/b.html".
                fileName = fileName.replace("\\", "/");
                webServer.sendHtmlExportFile(socket, fileName, "IE");
            }
        }
    }
    
    /**
     * Same flow as the item-type report, using Top10ByHour.
     */
    public void generateSalesTop10ItemsByHourReport(){
        if(sessionTokenValid()){
            String fromDate = (String)parameters.get("fromDate");
            fromDate = decodeJsonString(fromDate);
            String toDate = (String)parameters.get("toDate");
            toDate = decodeJsonString(toDate);
            String sequence = (String)parameters.get("sequence");
            String till = (String)parameters.get("till");
            till = decodeJsonString(till);
            String exportToExcelInput = (String)parameters.get("exportToExcel");
            boolean exportToExcel = exportToExcelInput != null && exportToExcelInput.equalsIgnoreCase("true");
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
            boolean hasDate = fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty();
            boolean hasSequence = sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty();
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
                // A sequence that is not a plain integer throws NumberFormatException here, and
                // nothing in this method catches it.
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
     * Same filter flow as the item-type report. It also applies the showGraphs flag before
     * filtering.
     */
    public void generateSalesByUserReport(){
        if(sessionTokenValid()){
            String fromDate = (String)parameters.get("fromDate");
            fromDate = decodeJsonString(fromDate);
            String toDate = (String)parameters.get("toDate");
            toDate = decodeJsonString(toDate);
            String sequence = (String)parameters.get("sequence");
            String till = (String)parameters.get("till");
            till = decodeJsonString(till);
            String showGraphsInput = (String)parameters.get("showGraphs");
            boolean showGraphs = showGraphsInput != null && showGraphsInput.equalsIgnoreCase("true");
            String exportToExcelInput = (String)parameters.get("exportToExcel");
            boolean exportToExcel = exportToExcelInput != null && exportToExcelInput.equalsIgnoreCase("true");
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
            boolean hasDate = fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty();
            boolean hasSequence = sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty();
            UserReportObject report = new SalesByUser();
            report.initialize(core, socket, exportToExcel);
            report.setShowGraphs(showGraphs);
            if(hasDate){
                try {
                    java.sql.Timestamp dateFrom = new java.sql.Timestamp(sdf.parse(URLDecoder.decode(fromDate, "UTF-8")).getTime());
                    java.sql.Timestamp dateTo = new java.sql.Timestamp(sdf.parse(URLDecoder.decode(toDate, "UTF-8")).getTime());
                    report.setByDates(dateFrom, dateTo);
                } catch (Exception ex) {
                }
            }else if(hasSequence){
                // A sequence that is not a plain integer throws NumberFormatException here, and
                // nothing in this method catches it.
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
     * Lists customers, optionally only those with a balance. No date or sequence filter is read.
     */
    public void generateCustomersListReport(){
        if(sessionTokenValid()){
            String customersWithBalanceInput = (String)parameters.get("customersWithBalance");
            // Unlike the date-filtered reports, the export flag here also goes through
            // decodeJsonString before the "true" check.
            customersWithBalanceInput = decodeJsonString(customersWithBalanceInput);
            String exportToExcelInput = (String)parameters.get("exportToExcel");
            exportToExcelInput = decodeJsonString(exportToExcelInput);
            boolean customersWithBalance = customersWithBalanceInput != null && customersWithBalanceInput.equalsIgnoreCase("true");
            boolean exportToExcel = exportToExcelInput != null && exportToExcelInput.equalsIgnoreCase("true");
            CustomersList customers = new CustomersList();
            customers.initialize(core, socket, exportToExcel);
            customers.setCustomersWithBalance(customersWithBalance);
            customers.loadData();
            boolean success = customers.getReportHtml();
            if(!success){
                String noDataHtml = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + "report_no_data.html");
                webServer.sendResponse(socket, noDataHtml);
            }
            if(exportToExcel){
                // The file name is passed unchanged with "" as the third argument, unlike the
                // date-filtered reports, which normalise separators and pass "IE".
                String fileName = customers.getReportFileName();
                webServer.sendHtmlExportFile(socket, fileName, "");
            }
        }
    }
    
    public void generateActiveSalePricesListReport(){
        if(sessionTokenValid()){
            ActiveSalePrices salePrices = new ActiveSalePrices();
            // This report takes no filters and never exports; the flag is always false.
            salePrices.initialize(core, socket, false);
            salePrices.loadData();
            boolean success = salePrices.getReportHtml();
            if(!success){
                String noDataHtml = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + "report_no_data.html");
                webServer.sendResponse(socket, noDataHtml);
            }
        }
    }
    
    public void generateLoyaltyProgramListReport(){
        if(sessionTokenValid()){
            Loyalty loyaltyProgram = new Loyalty();
            // This report takes no filters and never exports; the flag is always false.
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
     * Same filter flow as the item-type report. It also applies showItemDetails before loading.
     */
    public void generateSalesByUserAndTypeReport(){
        if(sessionTokenValid()){
            String fromDate = (String)parameters.get("fromDate");
            fromDate = decodeJsonString(fromDate);
            String toDate = (String)parameters.get("toDate");
            toDate = decodeJsonString(toDate);
            String sequence = (String)parameters.get("sequence");
            String till = (String)parameters.get("till");
            till = decodeJsonString(till);
            String exportToExcelInput = (String)parameters.get("exportToExcel");
            boolean exportToExcel = exportToExcelInput != null && exportToExcelInput.equalsIgnoreCase("true");
            String showItemDetailsInput = (String)parameters.get("showItemDetails");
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
            }
            // The item-detail option is applied after the date or reset filter and before
            // loadData.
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
     * Same filter flow, plus graphs and an optional user name. The report class depends on the
     * core setting.
     */
    public void generateSalesServerSummaryReport(){
        if(sessionTokenValid()){
            String fromDate = (String)parameters.get("fromDate");
            fromDate = decodeJsonString(fromDate);
            String toDate = (String)parameters.get("toDate");
            toDate = decodeJsonString(toDate);
            String sequence = (String)parameters.get("sequence");
            String till = (String)parameters.get("till");
            till = decodeJsonString(till);
            String showGraphsInput = (String)parameters.get("showGraphs");
            String userName = (String)parameters.get("selectedUserName");
            userName = decodeJsonString(userName);
            String exportToExcelInput = (String)parameters.get("exportToExcel");
            boolean exportToExcel = exportToExcelInput != null && exportToExcelInput.equalsIgnoreCase("true");
            boolean removeFoodService = core.getRemoveFoodService();
            boolean showGraphs = showGraphsInput != null && showGraphsInput.equalsIgnoreCase("true");
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
            boolean hasDate = fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty();
            boolean hasSequence = sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty();
            UserReportObject report;
            // The removeFoodService setting picks SalesRepSummary instead of ServerSummary. Both
            // are UserReportObject, so the rest of the flow is shared.
            if(removeFoodService){
                report = new SalesRepSummary();
            }else{
                report = new ServerSummary();
            }
            report.initialize(core, socket, exportToExcel);
            report.setShowGraphs(showGraphs);
            // A missing or blank user name is passed as "", so setUserName never receives null.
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
     * Same filter flow as the server summary, but always uses DriverSummary.
     */
    public void generateSalesDriverSummaryReport(){
        if(sessionTokenValid()){
            String fromDate = (String)parameters.get("fromDate");
            fromDate = decodeJsonString(fromDate);
            String toDate = (String)parameters.get("toDate");
            toDate = decodeJsonString(toDate);
            String sequence = (String)parameters.get("sequence");
            String till = (String)parameters.get("till");
            till = decodeJsonString(till);
            String showGraphsInput = (String)parameters.get("showGraphs");
            String userName = (String)parameters.get("selectedUserName");
            userName = decodeJsonString(userName);
            String exportToExcelInput = (String)parameters.get("exportToExcel");
            boolean exportToExcel = exportToExcelInput != null && exportToExcelInput.equalsIgnoreCase("true");
            boolean showGraphs = showGraphsInput != null && showGraphsInput.equalsIgnoreCase("true");
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
            boolean hasDate = fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty();
            boolean hasSequence = sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty();
            UserReportObject report = new DriverSummary();
            report.initialize(core, socket, exportToExcel);
            report.setShowGraphs(showGraphs);
            // A missing or blank user name is passed as "", so setUserName never receives null.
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
    
}
