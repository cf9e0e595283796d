package QuameNix.Controllers;

import QuasaRen.AdjustmentSession;
import MilaRa.CustomerReportObject;
import MilaRa.CustomerTypeReportObject;
import MilaRa.ItemCategoryReportObject;
import MilaRa.Utility;
import QuameNix.CustomerSalesSummary;
import QuameNix.CustomerTypes;
import QuameNix.InventoryTransactionDateCompare;
import QuameNix.ItemCategories;
import QuameNix.ItemsList;
import QuameNix.ItemsValue;
import QuameNix.SalesByCustomerDetailed;
import QuameNix.StockItems;
import QuasaLix.Reset;
import QuasaLix.SearchField;
import QuasaLix.SearchObject;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Report endpoints. Each handler first checks the session token, reads its filters from parameters
 * and writes the result to the socket.
 */
public class ReportsController extends AbstractController {

    /**
     * Generate Sales By Customer Summary Report
     */
    public void generateSalesByCustomerSummaryReport() {
        // Nothing below runs unless the session token check passes.
        if (!sessionTokenValid())
            return;

        String fromDate = decodeJsonString((String) parameters.get("fromDate"));
        String toDate = decodeJsonString((String) parameters.get("toDate"));
        String sequence = (String) parameters.get("sequence");
        String till = decodeJsonString((String) parameters.get("till"));
        String selectedCustomer = decodeJsonString((String) parameters.get("selectedCustomer"));
        String exportToExcelStr = (String) parameters.get("exportToExcel");
        // Only the text "true", in any case, turns on the export. A missing or other value means
        // false.
        boolean exportToExcel = (exportToExcelStr != null && exportToExcelStr.equalsIgnoreCase("true"));

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Each filter needs both of its values to be non-blank. If both filters are complete, the
        // date range wins because it is tested first.
        boolean filterByDate = (fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty());
        boolean filterByReset = (sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty());

        CustomerReportObject customerReport = new CustomerSalesSummary();
        customerReport.initialize(core, socket, exportToExcel);

        // A blank or missing customer is passed on as "" rather than null.
        if (selectedCustomer != null && !selectedCustomer.trim().isEmpty())
            customerReport.setCustomerCode(selectedCustomer);
        else
            customerReport.setCustomerCode("");

        if (filterByDate) {
            try {
                // Both values are URL-decoded and then parsed with yyyy-MM-dd HH:mm. If either one
                // fails to parse, setByDates is not called and the report has no date range.
                customerReport.setByDates(
                        new Timestamp(dateFormat.parse(URLDecoder.decode(fromDate, "UTF-8")).getTime()),
                        new Timestamp(dateFormat.parse(URLDecoder.decode(toDate, "UTF-8")).getTime()));
            } catch (Exception e) {
            }
        } else if (filterByReset) {
            // A non-numeric sequence throws NumberFormatException out of this method.
            int sequenceVal = Integer.parseInt(sequence);
            // The loop runs over a copy of the reset list, not over the list core returns.
            List<Reset> resets = new ArrayList<>(core.getResets());
            if (!resets.isEmpty()) {
                for (Reset reset : resets) {
                    // The sequence must match exactly and the till is matched ignoring case. Only
                    // the first match is used; with no match, setByReset is never called.
                    if (reset.sequence == sequenceVal && reset.till.equalsIgnoreCase(till)) {
                        customerReport.setByReset(reset);
                        break;
                    }
                }
            }
        } else {
            sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
        }
        
        customerReport.loadData();
        // The boolean result decides whether the no-data page is sent.
        boolean reportFound = customerReport.getReportHtml();
        
        if(!reportFound) {
            String myHtml = webServer.getHtml(webServer.getUserDir()+webServer.getPathSeparator()+"ZenveRelHtmlNew"+webServer.getPathSeparator()+"report_no_data.html");
            webServer.sendResponse(socket, myHtml);
        }
        
        if(exportToExcel) {
            // Backslashes are turned into forward slashes before the path is handed to
            // sendHtmlExportFile.
            String path = customerReport.getReportFileName().replace("\\", "/");
            webServer.sendHtmlExportFile(socket, path, "IE");
        }
    }

    /**
     * SALES BY CUSTOMER DETAILED
     */
    public void generateSalesByCustomerDetailedReport() {
    	
        if (!sessionTokenValid())
            return;
        
        String fromDate = decodeJsonString((String) parameters.get("fromDate"));
        String toDate = decodeJsonString((String) parameters.get("toDate"));
        String sequence = (String) parameters.get("sequence");
        String till = decodeJsonString((String) parameters.get("till"));
        String selectedCustomer = decodeJsonString((String) parameters.get("selectedCustomer"));
        String exportToExcelStr = (String) parameters.get("exportToExcel");
        boolean exportToExcel = (exportToExcelStr != null && exportToExcelStr.equalsIgnoreCase("true"));

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Same filter rules as the customer summary report: the date range wins when both filters
        // are complete.
        boolean filterByDate = (fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty());
        boolean filterByReset = (sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty());

        CustomerReportObject customerReport = new SalesByCustomerDetailed();
        customerReport.initialize(core, socket, exportToExcel);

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
            // A non-numeric sequence throws here, as in the summary report.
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

        if (!sessionTokenValid())
            return;
        
        String fromDate = decodeJsonString((String) parameters.get("fromDate"));
        String toDate = decodeJsonString((String) parameters.get("toDate"));
        String sequence = (String) parameters.get("sequence");
        String till = decodeJsonString((String) parameters.get("till"));
        // Blank or missing categories become "" below.
        String selectedItemCategories = decodeJsonString((String) parameters.get("selectedItemCategories"));
        String exportToExcelStr = (String) parameters.get("exportToExcel");
        boolean exportToExcel = (exportToExcelStr != null && exportToExcelStr.equalsIgnoreCase("true"));

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        boolean filterByDate = (fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty());
        boolean filterByReset = (sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty());

        ItemCategoryReportObject itemCategoryReport = new ItemCategories();
        itemCategoryReport.initialize(core, socket, exportToExcel);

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

        if (!sessionTokenValid())
            return;
        
        String fromDate = decodeJsonString((String) parameters.get("fromDate"));
        String toDate = decodeJsonString((String) parameters.get("toDate"));
        String sequence = (String) parameters.get("sequence");
        String till = decodeJsonString((String) parameters.get("till"));
        // Unlike the other parameters, this value is used without decodeJsonString.
        String selectedCustomerTypes = (String) parameters.get("customerTypes");
        String exportToExcelStr = (String) parameters.get("exportToExcel");
        boolean exportToExcel = (exportToExcelStr != null && exportToExcelStr.equalsIgnoreCase("true"));
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        boolean filterByDate = (fromDate != null && !fromDate.trim().isEmpty() && toDate != null && !toDate.trim().isEmpty());
        // Same filter rules as the other sales reports.
        boolean filterByReset = (sequence != null && !sequence.trim().isEmpty() && till != null && !till.trim().isEmpty());
        
        CustomerTypeReportObject customerTypeReport = new CustomerTypes();
        customerTypeReport.initialize(core, socket, exportToExcel);
        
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

        if (!sessionTokenValid())
            return;
        
        ItemsList itemsList = new ItemsList();
        
        String exportToExcelStr = (String) parameters.get("exportToExcel");
        String itemTypeFilter = decodeJsonString((String) parameters.get("selectedItemTypes"));
        boolean exportToExcel = (exportToExcelStr != null && exportToExcelStr.equalsIgnoreCase("true"));
        
        itemsList.initialize(core, socket, exportToExcel);
        // The decoded filter is passed as is, so it may be null. The sales reports substitute ""
        // instead.
        itemsList.setItemTypeFilter(itemTypeFilter);
        
        itemsList.loadData();
        boolean reportFound = itemsList.getReportHtml();

        // In this report and the items value report, the export file is sent before the no-data
        // check.
        if(exportToExcel) {
            String path = itemsList.getReportFileName().replace("\\", "/");
            webServer.sendHtmlExportFile(socket, path, "IE");
        }
        
        if(!reportFound) {
            String myHtml = webServer.getHtml(webServer.getUserDir()+webServer.getPathSeparator()+"ZenveRelHtmlNew"+webServer.getPathSeparator()+"report_no_data.html");
            webServer.sendResponse(socket, myHtml);
        }

    }
    
    /**
     * REPORT ITEM VALUES
     */
    public void generateItemsValueReport() {

        if (!sessionTokenValid())
            return;
        
        ItemsValue itemsValue = new ItemsValue();
        
        String exportToExcelStr = (String) parameters.get("exportToExcel");
        String itemTypeFilter = decodeJsonString((String) parameters.get("selectedItemTypes"));
        boolean exportToExcel = (exportToExcelStr != null && exportToExcelStr.equalsIgnoreCase("true"));
        
        itemsValue.initialize(core, socket, exportToExcel);
        itemsValue.setItemTypeFilter(itemTypeFilter);
        
        itemsValue.loadData();
        boolean reportFound = itemsValue.getReportHtml();
        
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
        if (!sessionTokenValid())
            return;

        StockItems stockItem = new StockItems();
        // This report never exports, so false is always passed.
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
        String fileName = core.getWebServer().getReportPath() + "inventory_counts.html";

        // Clear error message block.
        html = Utility.replaceDataTag(html, "ErrorMessage", "");

        // Set up data block for each required datatag.
        String objects = Utility.getBlock("Objects", html);
        // Each Object tag inside the Objects block gives one index. The names, searches and lists
        // arrays are parallel on that index.
        Vector objectList = Utility.getTaggedList("Object", objects);
        int count = objectList.size();
        String[] names = new String[count];
        SearchObject[] searches = new SearchObject[count];
        Vector[] lists = new Vector[count];
        for (int i = 0; i < count; i++) {
            String name = (String) objectList.get(i);
            names[i] = Utility.getTag("ObjectName", name);
            // Collect the items of every adjustment session found.
            searches[i] = new SearchObject(name);
            // Every element returned is cast to AdjustmentSession, so each object named in the
            // template must yield adjustment sessions.
            Vector list = core.getObjectList(searches[i]);
            Vector values2 = new Vector();
            int itemCount = list.size();
            for (int j = 0; j < itemCount; j++) {
                AdjustmentSession session = (AdjustmentSession) list.get(j);
                // The items of all sessions are merged into one list per object.
                values2.addAll(session.itemList);
            }
            lists[i] = values2;
        }

        // Set each data block to display.
        String html2;
        // The header block is built from the first object's search and list only. With no objects,
        // the template passes through unchanged.
        if (count > 0) {
            html2 = webServer.addDataBlock(html, "HeaderBlock", searches[0], lists[0],
                    false, searches, lists, 0, parameters);
        } else
            html2 = html;
        // Data block i gets its own search and list. The full arrays and index i are passed along
        // as well.
        for (int i = 0; i < count; i++) {
            html2 = webServer.addDataBlock(html2, "DataBlock", searches[i], lists[i],
                    false, searches, lists, i, parameters);
        }

        // Clean up and send response.
        html2 = Utility.replaceDataTag(html2, "Selected", "");
        // The Objects definitions are removed after rendering so they do not appear in the output.
        html2 = Utility.replaceBlock(html2, "Objects", "");
        core.getWebServer().sendHtmlResponse(socket, html2, true, true);
        // The same HTML that goes to the client is also written to the report file.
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
        String fileName = core.getWebServer().getReportPath() + "inventory_adjustments.html";

        // Clear error message block.
        html = Utility.replaceDataTag(html, "ErrorMessage", "");

        // Set up data block for each required datatag.
        ArrayList<String> sessions = new ArrayList<String>();
        // sessionID arrives either as one String or as a list. A single value is wrapped so that
        // sessions.get(row) works in both cases.
        Object object = parameters.get("sessionID");
        if (object instanceof String)
            sessions.add((String) object);
        else
            sessions = (ArrayList<String>) parameters.get("sessionID");
        String selectedValue = (String) parameters.get("selectedRow");
        // row stays -1 when selectedRow is not a number.
        int row = -1;
        if (!selectedValue.isEmpty()) {
            try {
                row = Integer.parseInt(selectedValue);
            } catch (Exception e) {
                // Just to prevent error.
            }
        }
        String session = "";
        // An out-of-range row leaves session as "", so every search below runs with an empty
        // value.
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
            Vector list = core.getObjectList(searches[i]);
            lists[i] = list;
        }

        // Set each data block to display.
        for (int i = 0; i < count; i++) {
            // Data blocks are filled in template order, one per object.
            html = webServer.addDataBlock(html, "DataBlock", searches[i], lists[i],
                    false, searches, lists, i, parameters);
        }

        // Clean up and send response.
        html = Utility.replaceDataTag(html, "Selected", "");
        html = Utility.replaceBlock(html, "Objects", "");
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
            String fileName = core.getWebServer().getReportPath() + "inventory_transactions.html";

            // Clear error message block.
            html = Utility.replaceDataTag(html, "ErrorMessage", "");

            // Get dates and replace datatags.
            String fromDate = decodeJsonString((String) parameters.get("fromDate"));
            String toDate = decodeJsonString((String) parameters.get("toDate"));
            // The values are URL-decoded after JSON decoding, so "+" becomes a space and "%3A"
            // becomes a colon.
            fromDate = URLDecoder.decode(fromDate, "UTF-8");
            toDate = URLDecoder.decode(toDate, "UTF-8");
            // Seconds are appended, turning a value in yyyy-MM-dd HH:mm form into yyyy-MM-dd
            // HH:mm:ss.
            fromDate += ":00";
            toDate += ":00";
            // The dates are escaped because they come from request parameters and go straight into
            // the HTML.
            html = Utility.replaceDataTag(html, "FromDate", escapeHtml(fromDate));
            html = Utility.replaceDataTag(html, "ThruDate", escapeHtml(toDate));

            // Get item code String if present, if not set it to empty String.
            String itemCodeString = (String) parameters.get("itemCodes");
            // A missing itemCodes value becomes "", so getObjectByDate always receives a string.
            if(itemCodeString == null)
                itemCodeString = "";

            // Set up data block for each required datatag.
            String objects = Utility.getBlock("Objects", html);
            Vector objectList = Utility.getTaggedList("Object", objects);
            int count = objectList.size();
            String[] objectNames = new String[count];
            SearchObject[] searchObjects = new SearchObject[count];
            Vector[] objectLists = new Vector[count];
            for (int i = 0; i < count; i++) {
                objectNames[i] = Utility.getTag("ObjectName", (String) objectList.get(i));
                // Get the objects of this name between the dates, sorted by date.
                Vector list = core.getObjectByDate(objectNames[i], fromDate, toDate, itemCodeString);
                objectLists[i] = list;
                // The list is sorted by date only when it is non-null and non-empty. A null result
                // stays null in objectLists.
                if (list != null && !list.isEmpty())
                    Collections.sort(objectLists[i], new InventoryTransactionDateCompare());
            }

            // Set each data block to display.
            for (int i = 0; i < count; i++) {
                html = webServer.addDataBlock(html, "DataBlock", searchObjects[i],
                        objectLists[i], false, searchObjects, objectLists, i, parameters);
            }

            // Clean up and send response.
            html = Utility.replaceDataTag(html, "Selected", "");
            html = Utility.replaceBlock(html, "Objects", "");
            core.getWebServer().sendHtmlResponse(socket, html, true, true);
            core.getWebServer().writeFileAppend(fileName, html);
        } catch (Exception e) {
            // Any failure above sends the no-data page and passes the exception to
            // core.raiseException.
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
        // The builder starts at the input length. Escaped characters make the output longer, for
        // example one '&' becomes five characters.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
