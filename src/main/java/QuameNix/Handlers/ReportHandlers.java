/*
 * Builds the HTML pages and page fragments for the report screens and runs the report a request
 * names. Each request goes to one of the inner handler classes. Its handle method first decrypts
 * and checks the password parameter. It then either sends the invalid-login page or fills an HTML
 * template read from the ZenveRelHtml folder, by filling data tags and repeating marked blocks.
 * The inner classes are not static, so they share the enclosing instance's page number and its
 * customer, item, type, category and user lists: full page requests load some of these lists, and
 * later partial requests (customer search, item filter, paging) render from what is stored there.
 * Signature requests also draw a tender's stored signature into a PNG file under the images
 * folder.
 */
package QuameNix.Handlers;

import MilaRa.RegionalDecimalFormat;
import MilaRa.ReportObject;
import MilaRa.ServerCore;
import MilaRa.SignatureReceiptBase;
import MilaRa.Utility;

import QuameNix.AccountsReceivable;
import QuameNix.ZenveRelWebServerNew;
import QuameNix.ActiveSalePrices;
import QuameNix.CloudDataFoodService;
import QuameNix.CloudDataItemCategories;
import QuameNix.CloudDataItemTypes;
import QuameNix.CloudDataSalesByHour;
import QuameNix.CloudDataTenderSummary;
import QuameNix.CloudDataWithComps;
import QuameNix.CloudDataWithDiscounts;
import QuameNix.CompedItems;
import QuameNix.Comps;
import QuameNix.CompsByUser;
import QuameNix.CustomerSalesSummary;
import QuameNix.CustomerTypes;
import QuameNix.CustomersList;
import QuameNix.Gratuity;
import QuameNix.ItemCategories;
import QuameNix.ItemTypes;
import QuameNix.ItemTypesByHour;
import QuameNix.ItemsList;
import QuameNix.ItemsSold;
import QuameNix.Loyalty;
import QuameNix.ResetReport;
import QuameNix.SalesByHour;
import QuameNix.SalesByHourPerDay;
import QuameNix.SalesByUser;
import QuameNix.SalesByUserByType;
import QuameNix.SalesRepSummary;
import QuameNix.SalesTax;
import QuameNix.ServerSummary;
import QuameNix.SignatureReceipt;
import QuameNix.StockItems;
import QuameNix.Top10ByHour;
import QuameNix.TransactionHistory;
import QuameNix.TransactionsByCustomer;
import QuameNix.TransactionsCancelled;
import QuameNix.TransactionsCreditCard;
import QuameNix.TransactionsWithDiscounts;
import QuameNix.TransactionsWithVoids;
import QuameNix.ZOutSummary;

import QuasaLix.CustomerFiltered;
import QuasaLix.ItemFiltered;
import QuasaLix.ItemType;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.Reset;
import QuasaLix.Tender;
import QuasaLix.User;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class ReportHandlers{
    /**
     * Template name, relative to the ZenveRelHtml folder, of the page sent when a report run
     * returns false or needs dates that were not given. Only its Password tag is filled, with the
     * password encrypted again.
     */
    static final String REPORT_NO_DATA_PAGE = "report_no_data.html";

    /**
     * Reassigned to a new builder each time getReceiptTableRows parses a valid date range; the
     * rows themselves are collected in a local builder.
     */
    StringBuilder receiptTable = new StringBuilder();
    /**
     * Points parsed by getPointsFromXML. Each call replaces this with a new Vector, which
     * getSignatureFile reads right after. It stays null until the first parse.
     */
    Vector signatureSegments = null;
    /**
     * getReportSignatureHtml replaces this with a formatter for the server's configured date
     * format, so the initial pattern only holds until that method first runs.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
    /**
     * getReceiptTableRows replaces this with the server date format plus " hh:mm aa". That is the
     * pattern the signature search uses to parse its starting and ending dates.
     */
    SimpleDateFormat fullDateFormat = new SimpleDateFormat("MMMM dd, yyyy hh:mm aa");
    /**
     * Lists shared by every inner handler of one ReportHandlers instance. customerList holds the
     * current customer search result. The type, category and user lists are reloaded on full page
     * requests. filteredItems holds the last item search and is the source for item paging.
     */
    POSDataContainer customerList = null;
    POSDataContainer customerTypes = null;
    POSDataContainer itemTypes = null;
    POSDataContainer itemCategories = null;
    POSDataContainer filteredItems =new POSDataContainer();
    POSDataContainer users = null;
    /**
     * Zero-based page of 100 rows, used by both customer and item paging. ReportRangesHandler sets
     * it from the currentPageNumber parameter, and it is reset to 0 when the item filter panel is
     * first shown.
     */
    int currentPageNumber = 0;
    /**
     * Formats the range and total labels with grouping, e.g. 12345 becomes "12,345" where the
     * default locale groups with commas.
     */
    DecimalFormat numberFormat = new DecimalFormat("#,###");

    /**
     * HTML-encodes request text before it is echoed into a page. A null value is returned as null
     * and is never passed to TextUtils.htmlEncode.
     */
    private static String encodeText(String value) {
        return (value == null) ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Renders one page of up to 100 rows from the shared customerList into the CustomerBlock
     * template, then fills the range label, the previous and next controls, the echoed search text
     * and the page number. The rows depend on customerList and currentPageNumber, so the caller
     * sets both first. When the list is null or empty, only the range label is hidden and the
     * block is emptied.
     */
    public String getCustomerListHtml(ZenveRelWebServerNew webServer, String customerTableHtml, String searchText) {
        int i = 0;
        int recordsShown = 0;
        int rowsOnPage = 0;

        StringBuilder customerList = new StringBuilder();
        String customerBlockFromFile = Utility.getDataBlockContents("CustomerBlock", customerTableHtml);

        if (this.customerList != null && !this.customerList.isEmpty()) {
            // Page bounds are 1-based record numbers: page 0 covers 1 to 100, and page 2 covers
            // 201 to 300.
            int minCustomerNumber = (currentPageNumber * 100) + 1;
            int maxCustomerNumber = (currentPageNumber + 1) * 100;
            int totalCustomerNumber = this.customerList.size();

            // recordsShown is always i + 1, so a record is rendered when its 1-based position lies
            // inside the page bounds. The loop stops as soon as 100 rows are appended instead of
            // scanning the remaining records.
            for (i = 0; i < totalCustomerNumber; i++) {
                if (++recordsShown >= minCustomerNumber) {
                    if (recordsShown <= maxCustomerNumber) {
                        CustomerFiltered customer = (CustomerFiltered) this.customerList.get(i);

                        // Element ids are numbered from 0 within the page, so on page 1 the 101st
                        // customer gets customerCode0, customerName0 and customerContact0.
                        String baseCustomer = Utility.replaceDataTag(customerBlockFromFile, "customerCodeId", "customerCode" + (recordsShown - minCustomerNumber));
                        baseCustomer = Utility.replaceDataTag(baseCustomer, "customerCode", customer.code);
                        baseCustomer = Utility.replaceDataTag(baseCustomer, "customerNameId", "customerName" + (recordsShown - minCustomerNumber));

                        baseCustomer = Utility.replaceDataTag(baseCustomer, "customerName", customer.companyName);
                        baseCustomer = Utility.replaceDataTag(baseCustomer, "customerContactId", "customerContact" + (recordsShown - minCustomerNumber));
                        baseCustomer = Utility.replaceDataTag(baseCustomer, "customerContact", customer.contactName);

                        baseCustomer = Utility.replaceDataTag(baseCustomer, "customerPhone", customer.phone);
                        customerList.append(baseCustomer);
                        rowsOnPage++;
                    }
                }
                if (rowsOnPage >= 100)
                    break;
            }

            customerTableHtml = Utility.replaceDataTag(customerTableHtml, "displayCustomerRange", "display: inline-block;");
            customerTableHtml = Utility.replaceDataTag(customerTableHtml, "minCustomerNumber", numberFormat.format(minCustomerNumber));
            // The upper label comes from the rows actually rendered. With 250 customers on page 2,
            // rows 201 to 250 are shown, rowsOnPage is 50, and the label reads 201 + 50 - 1 = 250
            // rather than 300.
            customerTableHtml = Utility.replaceDataTag(customerTableHtml, "maxCustomerNumber", numberFormat.format(minCustomerNumber + rowsOnPage - 1));
            customerTableHtml = Utility.replaceDataTag(customerTableHtml, "totalCustomerNumber", numberFormat.format(totalCustomerNumber));

            if (currentPageNumber == 0) {
                customerTableHtml = Utility.replaceDataTag(customerTableHtml, "displayPreviousPage", "display: none;");
            } else {
                customerTableHtml = Utility.replaceDataTag(customerTableHtml, "displayPreviousPage", "display: inline-block;");
            }

            // Next is hidden once the page's upper bound reaches the total. With 250 customers on
            // page 2 (bound 300) it is hidden; with 301 customers it is shown.
            if (totalCustomerNumber <= maxCustomerNumber) {
                customerTableHtml = Utility.replaceDataTag(customerTableHtml, "displayNextPage", "display: none;");
            } else {
                customerTableHtml = Utility.replaceDataTag(customerTableHtml, "displayNextPage", "display: inline-block;");
            }

        } else
            customerTableHtml = Utility.replaceDataTag(customerTableHtml, "displayCustomerRange", "display: none;");

        // Null and empty search text both leave the search box blank. Any other value is
        // HTML-encoded before it is echoed.
        if ((searchText != null) && (!searchText.isEmpty()))
            customerTableHtml = Utility.replaceDataTag(customerTableHtml, "searchText", encodeText(searchText));
        else
            customerTableHtml = Utility.replaceDataTag(customerTableHtml, "searchText", "");

        customerTableHtml = Utility.replaceDataTag(customerTableHtml, "currentPageNumber", currentPageNumber + "");

        // The rendered rows replace the CustomerBlock marker last, after every page-level tag in
        // the surrounding table has been filled.
        return Utility.replaceBlock(customerTableHtml, "CustomerBlock", customerList.toString());
    }

    /**
     * Pairs a customer type name with a selection flag.
     */
    public class CustomerType{
        public String customerType;
        public boolean selectedFlag;

        public CustomerType(String customerType, boolean selectedFlag) {
            this.customerType = customerType;
            this.selectedFlag = selectedFlag;
        }

        public String getCustomerType(){
            return this.customerType;
        }
    }

    /**
     * Renders one ItemTypeBlock template row per entry in the shared itemTypes list, with ids
     * numbered from 0 (itemType0, itemTypeCheckBox0, ...). It returns only the joined rows, which
     * the caller puts into the page. Each entry is cast to ItemType, so the list holds only that
     * type.
     */
    private String getItemTypesHtml(ZenveRelWebServerNew webServer, String itemTypeHtml) {
        StringBuilder itemTypeList = new StringBuilder();
        String itemTypeBlockFromFile = Utility.getDataBlockContents("ItemTypeBlock", itemTypeHtml);

        if (itemTypes != null && !itemTypes.isEmpty()) {
            int totalItemTypeNumber = itemTypes.size();

            for (int i = 0; i < totalItemTypeNumber; i++) {
                ItemType itemType = (ItemType) itemTypes.get(i);

                String baseItemType = Utility.replaceDataTag(itemTypeBlockFromFile, "itemTypeId", "itemType" + i);
                baseItemType = Utility.replaceDataTag(baseItemType, "itemType", itemType.itemType);
                baseItemType = Utility.replaceDataTag(baseItemType, "itemTypeCheckBoxId", "itemTypeCheckBox" + i);
                itemTypeList.append(baseItemType);
            }
        }

        return itemTypeList.toString();
    }

    /**
     * Works like getItemTypesHtml but over itemCategories, whose entries are plain strings. It
     * returns an empty string when the list is null or empty.
     */
    private String getItemCategoriesHtml(ZenveRelWebServerNew webServer, String itemCategoryHtml) {
        StringBuilder itemCategoryList = new StringBuilder();
        String itemCategoryBlockFromFile = Utility.getDataBlockContents("ItemCategoryBlock", itemCategoryHtml);

        if (itemCategories != null && !itemCategories.isEmpty()) {
            int totalItemCategoryNumber = itemCategories.size();

            for (int i = 0; i < totalItemCategoryNumber; i++) {
                String itemCategory = (String) itemCategories.get(i);

                String baseItemCategory = Utility.replaceDataTag(itemCategoryBlockFromFile, "itemCategoryId", "itemCategory" + i);
                baseItemCategory = Utility.replaceDataTag(baseItemCategory, "itemCategory", itemCategory);
                baseItemCategory = Utility.replaceDataTag(baseItemCategory, "itemCategoryCheckBoxId", "itemCategoryCheckBox" + i);
                itemCategoryList.append(baseItemCategory);
            }
        }

        return itemCategoryList.toString();
    }

    /**
     * Renders one page of filteredItems into the ItemBlock template, using the same 100-row paging
     * as getCustomerListHtml. It then lists the chosen items in SelectedItemBlock. The chosen
     * items arrive as two parallel semicolon-separated strings, codes and descriptions, matched by
     * position.
     */
    private String getItemListHtml(ZenveRelWebServerNew webServer, String itemTableHtml, String selectedItems, String selectedItemDescriptions) {
        StringBuilder itemList = new StringBuilder();
        String itemBlockFromFile = Utility.getDataBlockContents("ItemBlock", itemTableHtml);

        // filteredItems starts as an empty container, but each search replaces it with the result
        // of core.getFilteredItemsByField, so both null and empty are handled here.
        if (filteredItems != null && !filteredItems.isEmpty()) {
            int minItemNumber = (currentPageNumber * 100) + 1;
            int maxItemNumber = (currentPageNumber + 1) * 100;
            int i = 0;
            int recordsShown = 0;
            int rowsOnPage = 0;
            int totalItemsNumber = this.filteredItems.size();

            for (i = 0; i < totalItemsNumber; i++) {
                if (++recordsShown >= minItemNumber) {
                    if (recordsShown <= maxItemNumber) {
                        ItemFiltered item = (ItemFiltered) this.filteredItems.get(i);

                        String baseItem = Utility.replaceDataTag(itemBlockFromFile, "itemCodeId", "itemCode" + (recordsShown - minItemNumber));
                        baseItem = Utility.replaceDataTag(baseItem, "itemListCode", item.itemId);
                        baseItem = Utility.replaceDataTag(baseItem, "itemDescriptionId", "itemDescription" + (recordsShown - minItemNumber));
                        baseItem = Utility.replaceDataTag(baseItem, "itemDescription", item.description);
                        itemList.append(baseItem);
                        rowsOnPage++;
                    }
                }
                if (rowsOnPage >= 100)
                    break;
            }

            itemTableHtml = Utility.replaceDataTag(itemTableHtml, "displayItemRange", "display: inline-block;");
            itemTableHtml = Utility.replaceDataTag(itemTableHtml, "minItemNumber", numberFormat.format(minItemNumber));
            // As with customers, the upper label counts rendered rows: 130 items on page 1 give
            // 101 + 30 - 1 = 130.
            itemTableHtml = Utility.replaceDataTag(itemTableHtml, "maxItemNumber", numberFormat.format(minItemNumber + rowsOnPage - 1));
            itemTableHtml = Utility.replaceDataTag(itemTableHtml, "totalItemNumber", numberFormat.format(totalItemsNumber));

            if (currentPageNumber == 0) {
                itemTableHtml = Utility.replaceDataTag(itemTableHtml, "displayPreviousPage", "display: none;");
            } else {
                itemTableHtml = Utility.replaceDataTag(itemTableHtml, "displayPreviousPage", "display: inline-block;");
            }

            if (totalItemsNumber <= maxItemNumber) {
                itemTableHtml = Utility.replaceDataTag(itemTableHtml, "displayNextPage", "display: none;");
            } else {
                itemTableHtml = Utility.replaceDataTag(itemTableHtml, "displayNextPage", "display: inline-block;");
            }

        } else
            itemTableHtml = Utility.replaceDataTag(itemTableHtml, "displayItemRange", "display: none;");

        itemTableHtml = Utility.replaceDataTag(itemTableHtml, "currentPageNumber", currentPageNumber + "");

        // ItemBlock is filled before SelectedItemBlock is read, so the selected-item template is
        // taken from the table as it stands after the item rows were inserted.
        itemTableHtml = Utility.replaceBlock(itemTableHtml, "ItemBlock", itemList.toString());

        //Sets currently selected items.
        StringBuilder selectedItemList = new StringBuilder();
        String selectedItemBlockFromFile = Utility.getDataBlockContents("SelectedItemBlock", itemTableHtml);

        if (selectedItems != null && !selectedItems.isEmpty()) {
            // String.split drops trailing empty strings, so "A1;B2;" gives two codes. When
            // selectedItems is non-empty, selectedItemDescriptions must be non-null and split into
            // at least as many parts. For example, "A1;B2" with "Apple;Bread" gives
            // selectedItemCode0 A1/Apple and selectedItemCode1 B2/Bread.
            String[] itemNumList = selectedItems.split(";");
            String[] itemNameList = selectedItemDescriptions.split(";");

            for (int i = 0; i < itemNumList.length; i++) {
                String baseSelectedItem = Utility.replaceDataTag(selectedItemBlockFromFile, "selectedItemCodeId", "selectedItemCode" + i);
                baseSelectedItem = Utility.replaceDataTag(baseSelectedItem, "selectedItemCode", encodeText(itemNumList[i]));
                baseSelectedItem = Utility.replaceDataTag(baseSelectedItem, "selectedItemDescriptionId", "selectedItemDescription" + i);
                baseSelectedItem = Utility.replaceDataTag(baseSelectedItem, "selectedItemDescription", encodeText(itemNameList[i]));
                selectedItemList.append(baseSelectedItem);
            }
        }

        return Utility.replaceBlock(itemTableHtml, "SelectedItemBlock", selectedItemList.toString());
    }

    /**
     * Renders one UserBlock row per entry in the shared users list, which the caller loads from
     * core.getUserList first. The server column shows the Yes or No literal from core.getLiteral,
     * according to the user's isServer flag.
     */
    private String getUserListHtml(ServerCore core, ZenveRelWebServerNew webServer, String userTableHtml) {
        StringBuilder userList = new StringBuilder();
        String userBlockFromFile = Utility.getDataBlockContents("UserBlock", userTableHtml);

        if (users != null && !users.isEmpty()) {
            int totalNumber = users.size();

            for (int i = 0; i < totalNumber; i++) {
                User user = (User) users.get(i);

                String baseUser = Utility.replaceDataTag(userBlockFromFile, "userNameId", "userName" + i);
                baseUser = Utility.replaceDataTag(baseUser, "userName", user.id);
                baseUser = Utility.replaceDataTag(baseUser, "userGroup", user.group);

                if(user.isServer){
                    baseUser = Utility.replaceDataTag(baseUser, "userIsServer", core.getLiteral("Yes"));
                }
                else{
                    baseUser = Utility.replaceDataTag(baseUser, "userIsServer", core.getLiteral("No"));
                }


                userList.append(baseUser);
            }
        }

        return userList.toString();
    }

    /**
     * Renders one CustomerTypeBlock row per string in the shared customerTypes list, with ids
     * customerType0, customerTypeCheckBox0 and so on. It returns only the rows.
     */
    private String getCustomerTypesHtml(ZenveRelWebServerNew webServer, String customerTypeHtml) {
        StringBuilder customerTypeList = new StringBuilder();
        String customerTypeBlockFromFile = Utility.getDataBlockContents("CustomerTypeBlock", customerTypeHtml);

        if (customerTypes != null && !customerTypes.isEmpty()) {
            int totalCustomerTypeNumber = customerTypes.size();

            for (int i = 0; i < totalCustomerTypeNumber; i++) {
                String customerType = (String) customerTypes.get(i);

                String baseCustomerType = Utility.replaceDataTag(customerTypeBlockFromFile, "customerTypeId", "customerType" + i);
                baseCustomerType = Utility.replaceDataTag(baseCustomerType, "customerType", customerType);
                baseCustomerType = Utility.replaceDataTag(baseCustomerType, "customerTypeCheckBoxId", "customerTypeCheckBox" + i);
                customerTypeList.append(baseCustomerType);
            }
        }

        return customerTypeList.toString();
    }

    /**
     * Serves the page for choosing a date range or a reset sequence for a report. The same page
     * also gets two partial responses: a customer search that returns only the customer fragment,
     * and an item filter that returns only the DivItemBlock. Each instance handles one request,
     * for the socket, template path and parameter table it was built with.
     */
    public class ReportRangesHandler {
        ZenveRelWebServerNew webServer;
        ServerCore core;
        Socket socket;
        String path;
        Hashtable parameters;

        public ReportRangesHandler(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
            this.webServer = webServer;
            this.core = core;
            this.socket = socket;
            this.path = path;
            this.parameters = parameters;
        }

        /**
         * Checks the password, then picks one of three responses in order. A searchBtn parameter
         * sends the customer fragment. A submitAction of filterItems sends the item fragment.
         * Anything else sends the full page. Each full or item-fragment response reloads the
         * shared type and category lists first.
         */
        public void handle() {
            // The password parameter arrives encrypted. The decrypted value is checked here and
            // later encrypted again into the page, so follow-up requests carry it.
            String pw = (String) parameters.get("password");
            pw = webServer.decryptData(pw);
            if (webServer.validPassword(pw)) {
                String reportName = (String) parameters.get("reportName");
                String reportTitle = (String) parameters.get("reportTitle");
                if (reportName != null) {
                    // path is appended straight after the ZenveRelHtml folder name, with no
                    // separator added in between.
                    String filePath = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path;
                    String html = webServer.getHtml(filePath);

                    // Sets the shared page number used by the customer and item lists. The value
                    // must be a decimal integer, because Integer.valueOf throws on anything else.
                    // When the parameter is absent, the number from an earlier call on the same
                    // ReportHandlers instance stays.
                    String value = (String) parameters.get("currentPageNumber");
                    if (value != null) {
                        currentPageNumber = Integer.valueOf(value);
                    }

                    String searchText = (String) parameters.get("searchText");
                    String btnValue = (String) parameters.get("searchBtn");

                    // An empty search text reloads all customers by filtering with "". A non-empty
                    // one filters by it. A missing one leaves the earlier customerList in place,
                    // and the fragment is then rendered from that list at the current page number.
                    if (btnValue != null) {
                        if ((searchText != null) && (searchText.isEmpty())) {
                            customerList = core.getFilteredCustomers("");
                        } else if ((searchText != null) && (!searchText.isEmpty())) {
                            customerList = core.getFilteredCustomers(searchText);
                        }

                        String divBlock = Utility.getDataBlockContents("DivCustomerBlock", html);
                        String customerBlockReplaceHtml = getCustomerListHtml(webServer, divBlock, searchText);

                        webServer.sendResponse(socket, customerBlockReplaceHtml);
                        return;
                    } else {
                        // A full load clears the customer list, so the customer panel starts empty
                        // until a search runs. It also reloads the type and category lists.
                        // getReportSequenceHtml reads those lists' sizes, so they must be non-null
                        // whenever their panels are requested.
                        customerList = null;
                        customerTypes = core.getAllCustomerTypes();
                        itemTypes = core.getAllItemTypes();
                        if(itemTypes != null){
                            // Walks backwards, so removing an entry does not shift the indices
                            // still to be visited. Types whose name is blank after trimming are
                            // dropped.
                            for(int j=itemTypes.size()-1; j>=0; j--){
                                ItemType itemType = (ItemType)itemTypes.get(j);
                                if(itemType.itemType.trim().isEmpty()){
                                    itemTypes.remove(itemType);
                                }
                            }
                        }
                        itemCategories = core.getItemCategories();

                    }

                    // Item filtering is checked only after the lists above were reloaded, so it is
                    // reached only on requests without searchBtn.
                    String filterAction = (String) parameters.get("submitAction");
                    if (filterAction != null) {
                        if (filterAction.equalsIgnoreCase("filterItems")) {
                            String searchFilter = (String) parameters.get("searchFilter");
                            String searchIn = (String) parameters.get("searchIn");
                            // A new search runs only when searchIn and a non-empty filter are both
                            // given. Otherwise the earlier filteredItems are paged again. A filter
                            // of ALL, in any letter case, becomes an empty search string. The
                            // match mode "anywhere" and the flag false are passed through to
                            // core.getFilteredItemsByField unchanged.
                            if ((searchIn != null) && (searchFilter != null) && (!searchFilter.isEmpty())) {
                                filteredItems.clear();

                                if (searchFilter.equalsIgnoreCase("ALL"))
                                    searchFilter = "";

                                filteredItems =core.getFilteredItemsByField(searchFilter.trim(), searchIn,"anywhere",false);
                            }

                            String selectedItemCodes = (String)parameters.get("selectedItems");
                            String selectedItemNames = (String)parameters.get("selectedItemDescriptions");

                            // Rereads the template, takes the whole DivItemBlock with its markers,
                            // renders its contents and puts them back into that block. The
                            // response is therefore only that block.
                            String divBlock = Utility.getDataBlock("DivItemBlock", webServer.getHtml(filePath));
                            String divItemBlockReplaceHtml = Utility.getDataBlockContents("DivItemBlock", divBlock);
                            String itemBlockReplaceHtml = getItemListHtml(webServer, divItemBlockReplaceHtml,selectedItemCodes,selectedItemNames);

                            divItemBlockReplaceHtml = Utility.replaceBlock(divBlock, "DivItemBlock", itemBlockReplaceHtml);

                            // searchFilter here is the submitted value, or "" when it was ALL, so
                            // an ALL search echoes an empty filter box.
                            if (searchFilter != null)
                                divItemBlockReplaceHtml = Utility.replaceDataTag(divItemBlockReplaceHtml, "searchFilter", encodeText(searchFilter));
                            else
                                divItemBlockReplaceHtml = Utility.replaceDataTag(divItemBlockReplaceHtml, "searchFilter", "");

                            webServer.sendResponse(socket, divItemBlockReplaceHtml);
                            return;
                        }
                    }

                    // The full page renders the reset rows and the optional filter panels first,
                    // then fills the page-wide tags. The Password tag receives the password
                    // encrypted again.
                    html = getReportSequenceHtml(html);
                    html = Utility.replaceDataTag(html, "Password", webServer.encryptData(pw));
                    html = Utility.replaceDataTag(html, "ErrorMessage", "");
                    html = Utility.replaceDataTag(html, "ReportName", encodeText(reportName));
                    html = Utility.replaceDataTag(html, "ReportTitle", encodeText(reportTitle));

                    // The graph checkbox default comes from the server-wide showGraphs flag, not
                    // from the request.
                    if (webServer.showGraphs)
                        html = Utility.replaceDataTag(html, "ShowGraphsChecked", "checked");
                    else
                        html = Utility.replaceDataTag(html, "ShowGraphsChecked", "");

                    webServer.sendResponse(socket, html);
                }
            } else
                webServer.sendInvalidLoginPage(socket);
        }

        /**
         * Fills both date pickers with today's date in the server's date format. Each optional
         * filter panel is kept only when its show...Filter parameter is present; otherwise the
         * panel and its list block are both removed. It then renders one SequenceRow per reset
         * that has both a start and an end. The customer type, item type and item category panels
         * read the sizes of the shared lists handle prepared.
         */
        public String getReportSequenceHtml(String html) {
            SimpleDateFormat jsFormat = new SimpleDateFormat(webServer.getDateFormat());
            SimpleDateFormat localDate = new SimpleDateFormat("hh:mm a");

            Date currentdateTime = new Date();
            html = Utility.replaceDataTag(html, "StartingDatePre", jsFormat.format(currentdateTime.getTime()));
            html = Utility.replaceDataTag(html, "EndingDatePre", jsFormat.format(currentdateTime.getTime()));
            html = Utility.replaceDataTag(html, "datePickerFormat", webServer.getDatePickerFormat());

            if ((String) parameters.get("showCustomerFilter") == null)  {
                html = Utility.replaceBlock(html, "CustomerFilterBlock", "");
                html = Utility.replaceBlock(html, "DivCustomerBlock", "");
            } else {
                // Renders the customer panel from the shared customerList and the request's
                // searchText. On a full load handle has just cleared that list, so the panel has
                // no rows and its range label is hidden.
                String divBlock = Utility.getDataBlockContents("DivCustomerBlock", html);
                String searchText = (String) parameters.get("searchText");
                String customerBlockReplaceHtml = getCustomerListHtml(webServer, divBlock, searchText);

                html = Utility.replaceBlock(html, "DivCustomerBlock", customerBlockReplaceHtml);
                String customerFilterBlock = Utility.getDataBlockContents("CustomerFilterBlock", html);
                // The panel is replaced by its own contents, so its HTML stays on the page while
                // the panel is shown.
                html = Utility.replaceBlock(html, "CustomerFilterBlock", customerFilterBlock);
            }

            if ((String) parameters.get("showCustomerTypeFilter") == null)  {
                html = Utility.replaceBlock(html, "CustomerTypeFilterBlock", "");
                html = Utility.replaceBlock(html, "CustomerTypeBlock", "");
            } else {
                String customerTypeFilterBlock = Utility.getDataBlockContents("CustomerTypeFilterBlock", html);
                html = Utility.replaceBlock(html, "CustomerTypeFilterBlock", customerTypeFilterBlock);
                // getCustomerTypesHtml is given the whole page, so it reads the CustomerTypeBlock
                // template from wherever it sits. CustomerTypeSize then receives the list size.
                String customerTypeBlockReplaceHtml = getCustomerTypesHtml(webServer, html);
                html = Utility.replaceBlock(html, "CustomerTypeBlock", customerTypeBlockReplaceHtml);
                html = Utility.replaceDataTag(html, "CustomerTypeSize", customerTypes.size()+"");
            }

            if ((String) parameters.get("showItemTypeFilter") == null)  {
                html = Utility.replaceBlock(html, "ItemTypeFilterBlock", "");
                html = Utility.replaceBlock(html, "ItemTypeBlock", "");
            } else {
                String itemTypeFilterBlock = Utility.getDataBlockContents("ItemTypeFilterBlock", html);
                html = Utility.replaceBlock(html, "ItemTypeFilterBlock", itemTypeFilterBlock);
                String itemTypeBlockReplaceHtml = getItemTypesHtml(webServer, html);
                html = Utility.replaceBlock(html, "ItemTypeBlock", itemTypeBlockReplaceHtml);
                html = Utility.replaceDataTag(html, "ItemTypeSize", itemTypes.size()+"");
            }

            if ((String) parameters.get("showItemCategoryFilter") == null)  {
                html = Utility.replaceBlock(html, "ItemCategoryFilterBlock", "");
                html = Utility.replaceBlock(html, "ItemCategoryBlock", "");
            } else {
                String itemCategoryFilterBlock = Utility.getDataBlockContents("ItemCategoryFilterBlock", html);
                html = Utility.replaceBlock(html, "ItemCategoryFilterBlock", itemCategoryFilterBlock);
                String itemCategoryBlockReplaceHtml = getItemCategoriesHtml(webServer, html);
                html = Utility.replaceBlock(html, "ItemCategoryBlock", itemCategoryBlockReplaceHtml);
                html = Utility.replaceDataTag(html, "ItemCategorySize", itemCategories.size()+"");
            }

            String itemFilter = (String) parameters.get("showItemFilter");

            if (itemFilter == null)  {
                html = Utility.replaceBlock(html, "ItemFilterBlock", "");
                html = Utility.replaceBlock(html, "DivItemBlock", "");
            } else {
                String itemFilterBlock = Utility.getDataBlockContents("ItemFilterBlock", html);
                html = Utility.replaceBlock(html, "ItemFilterBlock", itemFilterBlock);

                // Showing the item panel starts from page 0 with an empty filteredItems. The item
                // list therefore shows no rows and hides its range label. Passing null selections
                // leaves SelectedItemBlock empty.
                currentPageNumber = 0;
                filteredItems.clear();

                String divBlock = Utility.getDataBlockContents("DivItemBlock", html);
                html = Utility.replaceBlock(html, "DivItemBlock", getItemListHtml(webServer,divBlock,null,null));

                String searchFilter = (String) parameters.get("searchFilter");
                if (searchFilter != null)
                    html = Utility.replaceDataTag(html, "searchFilter", encodeText(searchFilter));
                else
                    html = Utility.replaceDataTag(html, "searchFilter", "");
            }

            if ((String) parameters.get("showUserFilter") == null)  {
                html = Utility.replaceBlock(html, "UserFilterBlock", "");
                html = Utility.replaceBlock(html, "UserBlock", "");
            } else {
                // The user list is reloaded from core.getUserList on every page that shows the
                // user panel, not in handle.
                users = core.getUserList();

                String userBlockReplaceHtml = getUserListHtml(core,webServer,html);
                html = Utility.replaceBlock(html, "UserBlock", userBlockReplaceHtml);
                String userFilterBlock = Utility.getDataBlockContents("UserFilterBlock", html);
                html = Utility.replaceBlock(html, "UserFilterBlock", userFilterBlock);
            }

            //Show the sales rep or the server columns depending on whether food service is removed
            if(core.getRemoveFoodService()){
                html = Utility.replaceDataTag(html, "displayIsServer", "none;");
                html = Utility.replaceDataTag(html, "displayIsSalesRep", "inline-block;");
            }
            else{
                html = Utility.replaceDataTag(html, "displayIsServer", "inline-block;");
                html = Utility.replaceDataTag(html, "displayIsSalesRep", "none;");
            }

            // Render one row of HTML using the template.
            String sequenceBlockFromFile = Utility.getDataBlockContents("SequenceRow", html);

            StringBuilder sequenceList = new StringBuilder();

            // Row ids are indices into core.getResets(), counting skipped entries, so "row3"
            // belongs to index 3 of that Vector. ReportDisplayHandler treats its selectedRow
            // parameter as an index into the same Vector.
            Vector resetVector = core.getResets();

            Reset reset;
            int totalResetNumber = resetVector.size();

            for (int i = 0; i < totalResetNumber; i++) {
                reset = (Reset) resetVector.get(i);
                // Resets missing a start or an end are skipped, which leaves a gap in the row
                // numbering.
                if ((reset != null) && (reset.start != null) && (reset.end != null)) {
                    String baseSequence = Utility.replaceDataTag(sequenceBlockFromFile, "RowId", "row" + i);
                    baseSequence = Utility.replaceDataTag(baseSequence, "Till", reset.till);
                    baseSequence = Utility.replaceDataTag(baseSequence, "Sequence", reset.sequence + "");
                    baseSequence = Utility.replaceDataTag(baseSequence, "DateStart", jsFormat.format(reset.start) + "");
                    baseSequence = Utility.replaceDataTag(baseSequence, "TimeStart", localDate.format(reset.start) + "");
                    baseSequence = Utility.replaceDataTag(baseSequence, "DateEnd", jsFormat.format(reset.end) + "");
                    baseSequence = Utility.replaceDataTag(baseSequence, "TimeEnd", localDate.format(reset.end) + "");
                    sequenceList.append(baseSequence);
                }
            }

            return Utility.replaceBlock(html, "SequenceRow", sequenceList.toString());
        }
    }

    /**
     * Runs one report chosen by the reportName parameter and writes it to the socket, either for
     * display or as an export file. Request parameters set up a ReportObject, which is limited by
     * a date range, a reset, or both, and is then loaded and rendered. A few report names instead
     * send their own page and return at once.
     */
    public class ReportDisplayHandler {
        ZenveRelWebServerNew webServer;
        ServerCore core;
        Socket socket;
        String path;
        Hashtable parameters;

        public ReportDisplayHandler(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
            this.webServer = webServer;
            this.core = core;
            this.socket = socket;
            this.path = path;
            this.parameters = parameters;
        }


        /**
         * Checks the password, parses the optional date range, picks the report by name and
         * applies its filters, then runs it through the shared path at the end of the method.
         */
        public void handle() {
            String pw = (String) parameters.get("password");
            pw = webServer.decryptData(pw);

            if (webServer.validPassword(pw)) {
                // The export target defaults to "IE" when no browser name is supplied.
                String exportTo = (String) parameters.get("browserName");
                if (exportTo == null) {
                    exportTo = "IE";
                }

                boolean exportFlag = false;
                String exportValue = (String) parameters.get("exportReport");
                if ((exportValue != null) && (exportValue.equalsIgnoreCase("true"))) {
                    exportFlag = true;
                }

                Timestamp startDate = null;
                Timestamp endDate = null;
                Date date;
                String startingDate = null;
                String endingDate = null;

                String selectedRow = (String) parameters.get("selectedRow");
                // Dates arrive in the server's date format followed by a 12-hour time and an AM/PM
                // marker. If either date fails to parse, both are cleared, so a half-set range is
                // never used.
                SimpleDateFormat clockFormat = new SimpleDateFormat(webServer.getDateFormat() + " hh:mm aa");

                startingDate = (String) parameters.get("startingDate");
                endingDate = (String) parameters.get("endingDate");
                String reportName = (String) parameters.get("reportName");

                if (reportName != null) {
                    if ((startingDate != null) && (endingDate != null)) {
                        try {
                            date = clockFormat.parse(startingDate);
                            startDate = new Timestamp(date.getTime());

                            date = clockFormat.parse(endingDate);
                            endDate = new Timestamp(date.getTime());
                        } catch (Exception x) {
                            startDate = null;
                            endDate = null;
                        }
                    }

                    ReportObject reportFile = null;

                    // Names are compared ignoring case. The reset report turns graphs on for the
                    // checkbox value "on", while every other graphing report below needs "true".
                    if (reportName.equalsIgnoreCase("ResetReport")) {
                        ResetReport object = new ResetReport();
                        reportFile = object;

                        String value = (String) parameters.get("showGraphs");
                        if ((value != null) && (value.equalsIgnoreCase("on"))) {
                            object.setShowGraphs(true);
                        } else {
                            object.setShowGraphs(false);
                        }
                    } else if (reportName.equalsIgnoreCase("TransactionHistory")) {
                        reportFile = new TransactionHistory();
                    } else if (reportName.equalsIgnoreCase("TransactionsWithVoids")) {
                        reportFile = new TransactionsWithVoids();
                    } else if (reportName.equalsIgnoreCase("TransactionsCancelled")) {
                        reportFile = new TransactionsCancelled();
                    } else if (reportName.equalsIgnoreCase("TransactionsWithDiscounts")) {
                        reportFile = new TransactionsWithDiscounts();
                    } else if (reportName.equalsIgnoreCase("Comps")) {
                        reportFile = new Comps();
                        String value = (String) parameters.get("showGraphs");
                        if ((value != null) && (value.equalsIgnoreCase("true"))) {
                            ((Comps)reportFile).setShowGraphs(true);
                        } else {
                            ((Comps)reportFile).setShowGraphs(false);
                        }
                    } else if (reportName.equalsIgnoreCase("CompsByUser")) {
                        // Each filter setter is first given "" and overwritten only by a non-empty
                        // parameter. An absent or empty selection therefore leaves the filter as
                        // "", never null. The same pattern repeats for the customer, item, type,
                        // category and user filters below.
                        reportFile = new CompsByUser();
                        ((CompsByUser)reportFile).setUserName("");
                        String userName = (String) parameters.get("selectedUserName");

                        if((userName != null) && (!userName.isEmpty()))
                            ((CompsByUser)reportFile).setUserName(userName);

                        String value = (String) parameters.get("showGraphs");
                        if ((value != null) && (value.equalsIgnoreCase("true"))) {
                            ((CompsByUser)reportFile).setShowGraphs(true);
                        } else {
                            ((CompsByUser)reportFile).setShowGraphs(false);
                        }
                    } else if (reportName.equalsIgnoreCase("CompedItems")) {
                        reportFile = new CompedItems();
                    } else if (reportName.equalsIgnoreCase("TransactionsCreditCard")) {
                        reportFile = new TransactionsCreditCard();
                    } else if (reportName.equalsIgnoreCase("TransactionsByCustomer")) {
                        reportFile = new TransactionsByCustomer();
                        ((TransactionsByCustomer)reportFile).setCustomerCode("");

                        String custCode = (String) parameters.get("selectedCustomer");

                        if ((custCode != null) && (!custCode.isEmpty()))
                            ((TransactionsByCustomer)reportFile).setCustomerCode(custCode);
                    } else if (reportName.equalsIgnoreCase("AccountsReceivable")) {
                        reportFile = new AccountsReceivable();
                    } else if (reportName.equalsIgnoreCase("ItemsSold")) {
                        reportFile = new ItemsSold();
                        ((ItemsSold)reportFile).setItemList("");

                        String itemNames = (String) parameters.get("selectedItems");

                        if((itemNames != null) && (!itemNames.isEmpty()))
                            ((ItemsSold)reportFile).setItemList(itemNames);

                    } else if (reportName.equalsIgnoreCase("ItemTypes")) {
                        reportFile = new ItemTypes();
                        ((ItemTypes)reportFile).setItemTypes("");

                        String itemTypes = (String) parameters.get("selectedItemTypes");
                        if((itemTypes != null) && (!itemTypes.isEmpty()))
                            ((ItemTypes)reportFile).setItemTypes(itemTypes);

                        String value = (String) parameters.get("showGraphs");
                        if ((value != null) && (value.equalsIgnoreCase("true"))) {
                            ((ItemTypes)reportFile).setShowGraphs(true);
                        } else {
                            ((ItemTypes)reportFile).setShowGraphs(false);
                        }
                    } else if (reportName.equalsIgnoreCase("SalesByHour")) {
                        reportFile = new SalesByHour();
                        String value = (String) parameters.get("showGraphs");
                        if ((value != null) && (value.equalsIgnoreCase("true"))) {
                            ((SalesByHour)reportFile).setShowGraphs(true);
                        } else {
                            ((SalesByHour)reportFile).setShowGraphs(false);
                        }
                    } else if (reportName.equalsIgnoreCase("SalesByHourPerDay")) {
                        reportFile = new SalesByHourPerDay();
                        String value = (String) parameters.get("showGraphs");
                        if ((value != null) && (value.equalsIgnoreCase("true"))) {
                            ((SalesByHourPerDay)reportFile).setShowGraphs(true);
                        } else {
                            ((SalesByHourPerDay)reportFile).setShowGraphs(false);
                        }
                    } else if (reportName.equalsIgnoreCase("ItemTypesByHour")) {
                        reportFile = new ItemTypesByHour();
                    } else if (reportName.equalsIgnoreCase("Top10ByHour")) {
                        reportFile = new Top10ByHour();
                    } else if (reportName.equalsIgnoreCase("SalesByUser")) {
                        reportFile = new SalesByUser();
                        ((SalesByUser)reportFile).setUserName("");

                        String userName = (String) parameters.get("selectedUserName");

                        if((userName != null) && (!userName.isEmpty()))
                            ((SalesByUser)reportFile).setUserName(userName);

                        String value = (String) parameters.get("showGraphs");
                        if ((value != null) && (value.equalsIgnoreCase("true"))) {
                            ((SalesByUser)reportFile).setShowGraphs(true);
                        } else {
                            ((SalesByUser)reportFile).setShowGraphs(false);
                        }
                    } else if (reportName.equalsIgnoreCase("SalesByUserByType")) {
                        reportFile = new SalesByUserByType();
                    } else if (reportName.equalsIgnoreCase("ServerSummary")) {
                        reportFile = new ServerSummary();
                        ((ServerSummary)reportFile).setUserName("");
                        String userName = (String) parameters.get("selectedUserName");

                        if((userName != null) && (!userName.isEmpty()))
                            ((ServerSummary)reportFile).setUserName(userName);

                        String value = (String) parameters.get("showGraphs");
                        if ((value != null) && (value.equalsIgnoreCase("true"))) {
                            ((ServerSummary) reportFile).setShowGraphs(true);
                        } else {
                            ((ServerSummary) reportFile).setShowGraphs(false);
                        }
                    } else if (reportName.equalsIgnoreCase("SalesRepSummary")) {
                        reportFile = new SalesRepSummary();
                        ((SalesRepSummary)reportFile).setUserName("");
                        String userName = (String) parameters.get("selectedUserName");

                        if((userName != null) && (!userName.isEmpty()))
                            ((SalesRepSummary)reportFile).setUserName(userName);

                        String value = (String) parameters.get("showGraphs");
                        if ((value != null) && (value.equalsIgnoreCase("true"))) {
                            ((SalesRepSummary)reportFile).setShowGraphs(true);
                        } else {
                            ((SalesRepSummary)reportFile).setShowGraphs(false);
                        }
                    } else if (reportName.equalsIgnoreCase("CustomerSalesSummary")) {
                        reportFile = new CustomerSalesSummary();
                        ((CustomerSalesSummary)reportFile).setCustomerCode("");

                        String custCode = (String) parameters.get("selectedCustomer");

                        if ((custCode != null) && (!custCode.isEmpty()))
                            ((CustomerSalesSummary)reportFile).setCustomerCode(custCode);
                    } else if (reportName.equalsIgnoreCase("SalesByItemCategory")) {
                        // The request name SalesByItemCategory maps to the ItemCategories report
                        // class, filtered by the selectedItemCategories parameter.
                        reportFile = new ItemCategories();
                        ((ItemCategories)reportFile).setItemCategories("");
                        String categoryType = (String) parameters.get("selectedItemCategories");

                        if((categoryType != null) && (!categoryType.isEmpty()))
                            ((ItemCategories)reportFile).setItemCategories(categoryType);

                        String value = (String) parameters.get("showGraphs");
                        if ((value != null) && (value.equalsIgnoreCase("true"))) {
                            ((ItemCategories)reportFile).setShowGraphs(true);
                        } else {
                            ((ItemCategories)reportFile).setShowGraphs(false);
                        }
                    }
                    else if (reportName.equalsIgnoreCase("CustomersList")) {
                        reportFile =  new CustomersList();
                    }
                    else if (reportName.equalsIgnoreCase("ItemsList")) {
                        reportFile =  new ItemsList();
                    }
                    else if (reportName.equalsIgnoreCase("ActiveSalePrices")) {
                        reportFile =  new ActiveSalePrices();
                    }
                    else if (reportName.equalsIgnoreCase("Loyalty")) {
                        reportFile =  new Loyalty();
                    }
                    else if (reportName.equalsIgnoreCase("StockItems")) {
                        reportFile =  new StockItems();
                    }
                    else if (reportName.equalsIgnoreCase("Gratuity")) {
                        reportFile =  new Gratuity();
                        ((Gratuity)reportFile).setUserName("");
                        String userName = (String) parameters.get("selectedUserName");

                        if((userName != null) && (!userName.isEmpty()))
                            ((Gratuity)reportFile).setUserName(userName);
                    }
                    else if (reportName.equalsIgnoreCase("SalesTax")) {
                        reportFile =  new SalesTax();
                    }
                    else if (reportName.equalsIgnoreCase("ZOutSummary")) {
                        reportFile =  new ZOutSummary();
                        String value = (String) parameters.get("showGraphs");
                        if ((value != null) && (value.equalsIgnoreCase("true"))) {
                            ((ZOutSummary) reportFile).setShowGraphs(true);
                        } else {
                            ((ZOutSummary) reportFile).setShowGraphs(false);
                        }
                    }
                    else if (reportName.equalsIgnoreCase("SignatureReceipt")) {
                        // Signature receipts skip the shared run path below and return right after
                        // getSignatureReport.
                        String signatureFile = (String) parameters.get("signatureFileName");
                        String receiptSelected = (String) parameters.get("receiptSelected");
                        getSignatureReport(socket, pw, signatureFile, receiptSelected);
                        return;
                    }
                    else if (reportName.equalsIgnoreCase("InventoryTransactionReport")){
                        // The inventory transaction report needs both dates; without them the
                        // no-data page is sent. Its dates are passed as Timestamp.toString text,
                        // in the form yyyy-mm-dd hh:mm:ss.fffffffff.
                        if ((startDate == null) || (endDate == null)) {
                            String html = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + webServer.pathSeparator + REPORT_NO_DATA_PAGE);
                            html = Utility.replaceDataTag(html, "Password", webServer.encryptData(pw));
                            webServer.sendResponse(socket, html);
                            return;
                        }
                        String path = "/report_inventory_transactions.html";
                        String table = webServer.getInventoryTransactionReport(pw, path, "", false, parameters, startDate.toString(), endDate.toString());
                        webServer.sendResponse(socket, table);
                        return;
                    }
                    else if (reportName.equalsIgnoreCase("InventoryAdjustmentsReport")){
                        // The inventory adjustments report is built by the web server from the raw
                        // parameters and does not use the parsed dates.
                        String path = "/report_inventory_adjustments.html";
                        String table = webServer.getInventoryAdjustmentsReport(pw, path, "", false, parameters);
                        webServer.sendResponse(socket, table);
                        return;
                    }
                    else if (reportName.equalsIgnoreCase("CloudDataByItemType")) {
                        // Cloud data reports also take selectedLocations, applied only when
                        // non-empty. Unlike the other filters, setLocations is never first given
                        // "".
                        reportFile = new CloudDataItemTypes();
                        ((CloudDataItemTypes)reportFile).setItemTypes("");
                        String itemTypes = (String) parameters.get("selectedItemTypes");
                        if((itemTypes != null) && (!itemTypes.isEmpty()))
                            ((CloudDataItemTypes)reportFile).setItemTypes(itemTypes);

                        String locations = (String) parameters.get("selectedLocations");
                        if((locations != null) && (!locations.isEmpty()))
                            ((CloudDataItemTypes)reportFile).setLocations(locations);

                        String value = (String) parameters.get("showGraphs");
                        if ((value != null) && (value.equalsIgnoreCase("true"))) {
                            ((CloudDataItemTypes)reportFile).setShowGraphs(true);
                        } else {
                            ((CloudDataItemTypes)reportFile).setShowGraphs(false);
                        }
                    }
                    else if (reportName.equalsIgnoreCase("CloudDataByItemCategory")) {
                        reportFile = new CloudDataItemCategories();
                        ((CloudDataItemCategories)reportFile).setItemCategories("");
                        String itemCategories = (String) parameters.get("selectedItemCategories");
                        if((itemCategories != null) && (!itemCategories.isEmpty()))
                            ((CloudDataItemCategories)reportFile).setItemCategories(itemCategories);

                        String locations = (String) parameters.get("selectedLocations");
                        if((locations != null) && (!locations.isEmpty()))
                            ((CloudDataItemCategories)reportFile).setLocations(locations);

                        String value = (String) parameters.get("showGraphs");
                        if ((value != null) && (value.equalsIgnoreCase("true"))) {
                            ((CloudDataItemCategories)reportFile).setShowGraphs(true);
                        } else {
                            ((CloudDataItemCategories)reportFile).setShowGraphs(false);
                        }
                    }
                    else if (reportName.equalsIgnoreCase("CloudDataWithComps")) {
                        reportFile = new CloudDataWithComps();
                        String locations = (String) parameters.get("selectedLocations");
                        if((locations != null) && (!locations.isEmpty()))
                            ((CloudDataWithComps)reportFile).setLocations(locations);

                        String value = (String) parameters.get("showGraphs");
                        if ((value != null) && (value.equalsIgnoreCase("true"))) {
                            ((CloudDataWithComps)reportFile).setShowGraphs(true);
                        } else {
                            ((CloudDataWithComps)reportFile).setShowGraphs(false);
                        }
                    }
                    else if (reportName.equalsIgnoreCase("CloudDataWithDiscounts")) {
                        reportFile = new CloudDataWithDiscounts();

                        String locations = (String) parameters.get("selectedLocations");
                        if((locations != null) && (!locations.isEmpty()))
                            ((CloudDataWithDiscounts)reportFile).setLocations(locations);

                        String value = (String) parameters.get("showGraphs");
                        if ((value != null) && (value.equalsIgnoreCase("true"))) {
                            ((CloudDataWithDiscounts)reportFile).setShowGraphs(true);
                        } else {
                            ((CloudDataWithDiscounts)reportFile).setShowGraphs(false);
                        }
                    }
                    else if (reportName.equalsIgnoreCase("CloudDataSalesByHour")) {
                        reportFile = new CloudDataSalesByHour();

                        String locations = (String) parameters.get("selectedLocations");
                        if((locations != null) && (!locations.isEmpty()))
                            ((CloudDataSalesByHour)reportFile).setLocations(locations);

                        String value = (String) parameters.get("showGraphs");
                        if ((value != null) && (value.equalsIgnoreCase("true"))) {
                            ((CloudDataSalesByHour)reportFile).setShowGraphs(true);
                        } else {
                            ((CloudDataSalesByHour)reportFile).setShowGraphs(false);
                        }
                    }
                    else if (reportName.equalsIgnoreCase("CloudDataTenderSummary")) {
                        reportFile = new CloudDataTenderSummary();

                        String locations = (String) parameters.get("selectedLocations");
                        if((locations != null) && (!locations.isEmpty()))
                            ((CloudDataTenderSummary)reportFile).setLocations(locations);

                        String value = (String) parameters.get("showGraphs");
                        if ((value != null) && (value.equalsIgnoreCase("true"))) {
                            ((CloudDataTenderSummary)reportFile).setShowGraphs(true);
                        } else {
                            ((CloudDataTenderSummary)reportFile).setShowGraphs(false);
                        }
                    }
                    else if (reportName.equalsIgnoreCase("CloudDataFoodService")) {
                        reportFile = new CloudDataFoodService();

                        String locations = (String) parameters.get("selectedLocations");
                        if((locations != null) && (!locations.isEmpty()))
                            ((CloudDataFoodService)reportFile).setLocations(locations);

                        String value = (String) parameters.get("showGraphs");
                        if ((value != null) && (value.equalsIgnoreCase("true"))) {
                            ((CloudDataFoodService)reportFile).setShowGraphs(true);
                        } else {
                            ((CloudDataFoodService)reportFile).setShowGraphs(false);
                        }
                    }
                    else if (reportName.equalsIgnoreCase("CustomerTypes")) {
                        reportFile = new CustomerTypes();
                        ((CustomerTypes)reportFile).setCustomerTypes("");
                        String categoryType = (String) parameters.get("selectedCustomerTypes");

                        if((categoryType != null) && (!categoryType.isEmpty()))
                            ((CustomerTypes)reportFile).setCustomerTypes(categoryType);

                        String value = (String) parameters.get("showGraphs");
                        if ((value != null) && (value.equalsIgnoreCase("true"))) {
                            ((CustomerTypes)reportFile).setShowGraphs(true);
                        } else {
                            ((CustomerTypes)reportFile).setShowGraphs(false);
                        }
                    }

                    // A report runs only when its name was recognised and it has either a full
                    // date range or a selected reset. When both are present, the dates are set
                    // first and the reset after them.
                    if ((reportFile != null) && ((startDate != null && endDate != null) || ((selectedRow != null) && (!selectedRow.isEmpty())))) {
                        // initialize receives the request's exportReport flag, which decides
                        // whether the result is later sent as an export file.
                        reportFile.initialize(core, socket, exportFlag);

                        if ((startDate != null) && (endDate != null)) {
                            reportFile.setByDates(startDate, endDate);
                        }

                        if ((selectedRow != null) && (!selectedRow.isEmpty())) {
                            Vector resets = core.getResets();

                            if ((resets != null) && (!resets.isEmpty())) {
                                // selectedRow is a zero-based index into core.getResets(), e.g.
                                // "2" picks the third reset. It must be a decimal integer within
                                // the Vector's size.
                                Reset reset = (Reset) resets.get(Integer.valueOf(selectedRow));
                                if (reset != null)
                                    reportFile.setByReset(reset);
                            }
                        }

                        // loadData runs before getReportHtml. When getReportHtml returns false,
                        // the no-data page is sent instead.
                        reportFile.loadData();

                        boolean displayReport = reportFile.getReportHtml();

                        if (!displayReport){
                            String html = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + webServer.pathSeparator + REPORT_NO_DATA_PAGE);
                            html = Utility.replaceDataTag(html, "Password", webServer.encryptData(pw));
                            webServer.sendResponse(socket, html);
                            return;
                        }

                        if (exportFlag) {
                            // Backslashes in the report's file name become forward slashes, e.g.
                            // reports\sales.html becomes reports/sales.html, before the file is
                            // sent for the given browser.
                            String exportFileName = reportFile.getReportFileName();
                            exportFileName = exportFileName.replace("\\","/");
                            webServer.sendHtmlExportFile(socket, exportFileName, exportTo);
                        }
                    }
                }
            } else
                webServer.sendInvalidLoginPage(socket);
        }

        /**
         * Runs the signature receipt report for one tender. The order is found by integer division
         * of the id by 1000, e.g. 123045 gives order 123, while the full id finds the tender. When
         * receiptSelected is absent the id is -1, and the order lookup uses -1 / 1000 = 0. The
         * order, tender and signature file name are set after loadData and before getReportHtml.
         */
        private void getSignatureReport(Socket socket, String pw, String signatureFile, String receiptSelected) {
            SignatureReceiptBase signatureReportObject = new SignatureReceipt();
            // The export flag is false here, unlike the main path, which passes the request's
            // exportReport value.
            signatureReportObject.initialize(core,socket,false);

            signatureReportObject.loadData();

            int receiptHistoryId = -1;
            if (receiptSelected != null) {
                receiptHistoryId = Integer.valueOf(receiptSelected);
            }
            signatureReportObject.setSelectedOrder(core.getOrder(receiptHistoryId/1000,true));
            signatureReportObject.setSelectedTender(core.getTenderDetail(receiptHistoryId));
            signatureReportObject.setSignatureFileName(signatureFile);

            boolean displayReport = signatureReportObject.getReportHtml();

            if (!displayReport){
                String html = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + webServer.pathSeparator + REPORT_NO_DATA_PAGE);
                html = Utility.replaceDataTag(html, "Password", webServer.encryptData(pw));
                webServer.sendResponse(socket, html);
            }
        }
    }

    /**
     * Serves the signature search page. Without a search it shows an empty receipt list with
     * today's range. With a search it lists signed tenders whose net amount fits the requested
     * range. With a selected tender it draws that tender's signature to a PNG and returns the
     * file's location and size.
     */
    public class ReportSignaturesHandler {
        SimpleDateFormat clockFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm aa");
        ZenveRelWebServerNew webServer;
        ServerCore core;
        Socket socket;
        String path;
        Hashtable parameters;

        public ReportSignaturesHandler(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
            this.webServer = webServer;
            this.core = core;
            this.socket = socket;
            this.path = path;
            this.parameters = parameters;
        }

        /**
         * An image request is checked before reportName, so a selected receipt gets the image
         * reply even when reportName is also present.
         */
        public void handle() {
            String pw = (String) parameters.get("password");
            pw = webServer.decryptData(pw);

            if (webServer.validPassword(pw)) {
                String reportName = (String) parameters.get("reportName");

                String receiptSelected = (String) parameters.get("receiptSelected");
                // -1 is the ReceiptSelected value getReportSignatureHtml writes into the page, so
                // any other value is taken as a tender id to render. The reply is then the "path ;
                // width ; height" text from getSignatureFile instead of HTML.
                if ((receiptSelected != null) && (!receiptSelected.equalsIgnoreCase("-1"))) {
                    String width = (String) parameters.get("signatureWidth");
                    // signatureWidth must be a decimal integer. It gives the width the signature
                    // image is scaled to.
                    String filePath = getSignatureFile(receiptSelected,width);
                    webServer.sendResponse(socket, filePath);
                    return;
                }

                if (reportName != null) {
                    String html = null;

                    html = getReportSignatureHtml();
                    html = Utility.replaceDataTag(html, "Password", webServer.encryptData(pw));
                    html = Utility.replaceDataTag(html, "ErrorMessage", "");
                    html = Utility.replaceDataTag(html, "ReportName", encodeText(reportName));

                    webServer.sendResponse(socket, html);
                }
            } else
                webServer.sendInvalidLoginPage(socket);
        }

        // Builds the signature report page, listing matching receipts when a search was submitted
        public String getReportSignatureHtml() {
            String filePath = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path;
            String html = webServer.getHtml(filePath);

            String searchFilter = (String) parameters.get("receiptSearch");
            String strDateS = (String) parameters.get("startingDate");
            String strDateE = (String) parameters.get("endingDate");

            // Writes a formatter for the server's date format into the shared dateFormat field,
            // replacing its initial pattern for every later use.
            dateFormat = new SimpleDateFormat(webServer.getDateFormat());

            // Any receiptSearch value, even an empty one, selects the results view. The submitted
            // dates are echoed HTML-encoded so the form keeps them.
            if (searchFilter != null) {
                html = Utility.replaceBlock(html, "ReceiptRow", getReceiptTableRows(html, parameters));

                html = Utility.replaceDataTag(html, "SignatureFileName", "images/spacer.gif");
                html = Utility.replaceDataTag(html, "StartingDate", encodeText(strDateS));
                html = Utility.replaceDataTag(html, "EndingDate", encodeText(strDateE));
                html = Utility.replaceDataTag(html, "datePickerFormat", webServer.getDatePickerFormat());
                html = Utility.replaceDataTag(html, "ReceiptSelected", "-1");
            } else {
                // Without a search, the range defaults to all of today: the date followed by "
                // 00:00 AM" and by " 11:59 PM". getReceiptTableRows parses text of this form with
                // an hh:mm aa pattern when the form is submitted.
                html = Utility.replaceDataTag(html, "StartingDate", dateFormat.format(new Date().getTime()) + " 00:00 AM");
                html = Utility.replaceDataTag(html, "EndingDate", dateFormat.format(new Date().getTime()) + " 11:59 PM");
                html = Utility.replaceDataTag(html, "datePickerFormat", webServer.getDatePickerFormat());
                html = Utility.replaceDataTag(html, "ReceiptSelected", "-1");
                html = Utility.replaceBlock(html, "ReceiptRow", "");
                html = Utility.replaceDataTag(html, "SignatureFileName", "images/spacer.gif");
                html = Utility.replaceDataTag(html, "defaultDate", dateFormat.format(new Date().getTime()));
            }

            return html;
        }

        /**
         * Lists signed tenders between the starting and ending dates as ReceiptRow rows, keeping
         * those whose net amount lies in the optional amount range. Dates and amounts are parsed
         * in one try block, so a failure in any of them gives no rows at all.
         */
        private String getReceiptTableRows(String table, Hashtable parameters) {
            SimpleDateFormat invoiceDate = new SimpleDateFormat(webServer.getDateFormat());
            SimpleDateFormat localDate = new SimpleDateFormat("hh:mm a");

            // Non-negative amounts get a "$ " prefix and two decimals, e.g. 40 becomes "$ 40.00".
            // Negatives get only a minus sign, e.g. "-5.50".
            DecimalFormat myFormatter = new DecimalFormat("$ ####0.00;-####0.00");

            StringBuilder receiptRows = new StringBuilder();
            String amtLow = (String) parameters.get("amountFrom");
            String amtHigh = (String) parameters.get("amountTo");
            String strDateS = (String) parameters.get("startingDate");
            String strDateE = (String) parameters.get("endingDate");

            Timestamp tsFrom;
            Timestamp tsTo;
            Date date;
            double dblLow = 0;
            double dblHigh = 0;
            Order order;
            Tender tender;

            try {
                fullDateFormat = new SimpleDateFormat(webServer.getDateFormat() +" hh:mm aa");
                date = fullDateFormat.parse(strDateS);
                tsFrom = new Timestamp(date.getTime());

                date = fullDateFormat.parse(strDateE);
                tsTo = new Timestamp(date.getTime());

                // Amounts are parsed with RegionalDecimalFormat only when both bounds are given.
                // Otherwise both stay 0 and are still passed to core.getSignatureOrders.
                if ((amtLow != null) && (!amtLow.isEmpty()) && (amtHigh != null) && (!amtHigh.isEmpty())) {
                    RegionalDecimalFormat myParser = new RegionalDecimalFormat("#.##");
                    dblLow = myParser.convertRegionalTextToDecimal(myParser, amtLow);
                    dblHigh = myParser.convertRegionalTextToDecimal(myParser, amtHigh);
                }
            } catch (Exception x) {
                tsFrom = null;
                tsTo = null;
            }

            if ((tsFrom != null) && (tsTo != null)) {
                receiptTable = new StringBuilder();

                String receiptBlockFromFile = Utility.getDataBlockContents("ReceiptRow", table);
                Vector results = null;

                results = core.getSignatureOrders(tsFrom, tsTo, dblLow, dblHigh);

                int vs = results.size();
                for (int i = 0; i < vs; i++) {
                    order = (Order) results.get(i);
                    int ts = order.tenderings.size();

                    for (int j = 0; j < ts; j++) {
                        tender = (Tender) order.tenderings.get(j);
                        double amountPaid = 0;

                        // Only tenders with a non-empty signature produce rows. Their refunds are
                        // looked up among the same order's tenders.
                        if (!tender.signature.isEmpty()) {
                            amountPaid = tender.amount;

                            double refundTotal = 0;
                            int masterId = tender.id;
                            // Tenders with status T whose masterId equals this tender's id are
                            // summed with their sign flipped. A 50.00 tender with one linked T
                            // tender of 10.00 nets 50.00 + (-10.00) = 40.00.
                            for (int k = 0; k < ts; k++) {
                                Tender refund = (Tender) order.tenderings.get(k);

                                if ((refund.status.compareToIgnoreCase("T") == 0) && (refund.masterId == masterId)) {
                                    refundTotal += (refund.amount * -1);
                                }
                            }

                            // The range bounds are inclusive and apply to the net amount. With a
                            // range of 10 to 50, a net of 40.00 is kept and a net of 60.00 is
                            // skipped.
                            if ((amtLow != null) && (!amtLow.isEmpty()) && (amtHigh != null) && (!amtHigh.isEmpty())) {
                                double totalAmt = amountPaid + refundTotal;
                                if ((totalAmt < dblLow) || (totalAmt > dblHigh))
                                    continue;
                            }

                            // Orders without an invoice date are left out. RowId, TenderRowId and
                            // receiptVoidedId are numbered by the order's position in the results,
                            // while TenderId carries the tender's own id.
                            if (order.dateInvoiced != null) {
                                String baseReceipt = Utility.replaceDataTag(receiptBlockFromFile, "RowId", "row" + i);
                                baseReceipt = Utility.replaceDataTag(baseReceipt, "ReceiptDate", invoiceDate.format(order.dateInvoiced));
                                baseReceipt = Utility.replaceDataTag(baseReceipt, "ReceiptTime", localDate.format(order.dateInvoiced));
                                baseReceipt = Utility.replaceDataTag(baseReceipt, "Server", "" + order.user.trim());
                                baseReceipt = Utility.replaceDataTag(baseReceipt, "OrderNumber", "" + order.orderNumber);
                                baseReceipt = Utility.replaceDataTag(baseReceipt, "ReceiptAmount", myFormatter.format(amountPaid + refundTotal));
                                baseReceipt = Utility.replaceDataTag(baseReceipt, "Reference", tender.reference);
                                baseReceipt = Utility.replaceDataTag(baseReceipt, "TenderRowId", "tenderRow" + i);
                                baseReceipt = Utility.replaceDataTag(baseReceipt, "TenderId", "" + tender.id);
                                baseReceipt = Utility.replaceDataTag(baseReceipt, "receiptVoidedId", "receiptVoided" + i);

                                // A tender with status V, in any letter case, is marked voided in
                                // its row.
                                if (tender.status.equalsIgnoreCase("V")) {
                                    baseReceipt = Utility.replaceDataTag(baseReceipt, "receiptVoided", "true");
                                } else {
                                    baseReceipt = Utility.replaceDataTag(baseReceipt, "receiptVoided", "false");
                                }

                                receiptRows.append(baseReceipt);
                            }
                        }
                    }
                }
            }

            return receiptRows.toString();
        }

        // Renders the tender's signature to a PNG scaled to the requested width; returns "path ; width ; height"
        private String getSignatureFile(String selected, String width) {
            int receiptHistoryId = Integer.valueOf(selected);
            int imageWidth = Integer.valueOf(width);
            Tender tender = core.getTenderDetail(receiptHistoryId);

            String base64 = Utility.getElement("BITMAPBASE64",tender.signature);
            int imgWidth = Utility.getIntElement("WIDTH",tender.signature);
            int imgHeight = Utility.getIntElement("HEIGHT",tender.signature);
            int imgWidth2 = imageWidth;
            // The height keeps the stored aspect ratio at the requested width; it is computed as a
            // double and truncated. A stored 600 by 200 at width 300 gives (int)(200 * 0.5) = 100.
            int imgHeight2 = (int)(imgHeight * ((double)imgWidth2/imgWidth));


            Bitmap original;
            // A non-empty BITMAPBASE64 element selects the stored bitmap. Otherwise the SEGMENT
            // point list is drawn.
            if((base64 != null) && (!base64.isEmpty())){
                Bitmap bmp = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);  //Creates appropriately sized image
                bmp.eraseColor(Color.WHITE);          //Sets the image color to white

                // The text is decoded with the URL-safe Base64 alphabet, then decoded as an image
                // by BitmapFactory.
                byte[] decodedString = Base64.decode(base64, Base64.URL_SAFE);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                int decodedWidth = decodedByte.getWidth();
                int height = decodedByte.getHeight();
                // Only pixels exactly equal to opaque black are copied onto the white canvas, at
                // the same coordinates, so grey or coloured pixels end up white. The decoded image
                // must fit within WIDTH by HEIGHT.
                for (int x=0; x<decodedWidth; x++)
                    for(int y=0; y<height; y++)
                        if(decodedByte.getPixel(x,y) == Color.BLACK)
                            bmp.setPixel(x, y, Color.BLACK);

                original = Bitmap.createScaledBitmap(bmp, imgWidth2, imgHeight2, false);  //Scales to the requested width
            }
            else{
                // Parses the points into signatureSegments, then draws each as one black pixel on
                // a canvas a third of the stored size; 600 by 300 becomes 200 by 100. The points
                // are not joined into lines.
                getPointsFromXML(tender.signature);
                Bitmap bmp = Bitmap.createBitmap(imgWidth / 3, imgHeight / 3, Bitmap.Config.ARGB_8888);  //Creates appropriately sized image
                bmp.eraseColor(Color.WHITE);          //Sets the image color to white
                bmp.setDensity(3);

                for (int x = 0; x < signatureSegments.size(); ++x) {    //For each sample point
                    Point point1 = (Point) signatureSegments.get(x);   //Gets point from list
                    bmp.setPixel(point1.GetIntX(), point1.GetIntY(), Color.BLACK);   //Draws the point
                }

                original = Bitmap.createScaledBitmap(bmp, imgWidth2, imgHeight2, false);  //Scales to the requested width
            }

            OutputStream fOut = null;
            String imagePath = "";

            int i=0;
            String imageName = "";
            // Picks the first of signature0.png to signature9.png that does not exist, and deletes
            // the file numbered one higher, which leaves a free name for the next call. With
            // signature0 and signature1 present, signature2 is written and signature3 is deleted.
            while(i<10){
                imageName = "signature" + i + ".png";
                imagePath = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + webServer.pathSeparator + "images" + webServer.pathSeparator + imageName;
                File file = new File(imagePath);

                if (file.exists()) {
                    i++;
                    imageName = "";
                    continue;
                }

                i++;

                file = new File(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + webServer.pathSeparator + "images" + webServer.pathSeparator + "signature" + i + ".png");
                if (file.exists())
                    file.delete();
                break;
            }

            // When all ten names are taken, signature.png is used and signature0.png is deleted,
            // so the next call starts again at slot 0.
            if (imageName.isEmpty()) {
                imageName = "signature.png";
                imagePath = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + webServer.pathSeparator + "images" + webServer.pathSeparator + imageName;
                File file = new File(imagePath);

                file = new File(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + webServer.pathSeparator + "images" + webServer.pathSeparator + "signature0.png");
                if (file.exists())
                    file.delete();
            }

            try {
                fOut = new FileOutputStream(imagePath);

                // PNG is lossless, so the quality argument has no effect. The returned reference
                // is relative to the ZenveRelHtml folder, e.g. "images/signature2.png ; 300 ; 100"
                // where the separator is a slash.
                original.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.flush();
                fOut.close();
                String imageReference = "images" + webServer.pathSeparator + imageName;
                return imageReference + " ; " + original.getWidth() + " ; " + original.getHeight();
            } catch (IOException e) {
                // On a write failure the exception goes to core.raiseException, and the spacer
                // image with a fixed 500 by 200 size is returned.
                core.raiseException(e);
            }

            return "images/spacer.gif ; 500 ; 200";
        }

        // extract segment points from signature xml
        public void getPointsFromXML(String strData) {
            String strPoint;
            Point point;
            float f1, f2;

            signatureSegments = new Vector();

            strPoint = Utility.getElement("SEGMENT",strData);
            // Tokens are read as x,y pairs and truncated to int. An odd trailing token is ignored,
            // because the loop stops at length - 1: "1.5,2.9,3,4,7" gives (1,2) and (3,4).
            String[] tokens = strPoint.split(",");

            for (int i = 0; i < tokens.length - 1; i += 2) {
                f1 = Float.parseFloat(tokens[i]);
                f2 = Float.parseFloat(tokens[i + 1]);
                point = new Point((int) f1, (int) f2);
                signatureSegments.add(point);
            }
        }

        // get the two points that divide the segment between p1 and p2 into thirds
        public Vector getMissingPoints(Point p1, Point p2) {
            Vector points = new Vector();

            int w = p2.GetIntX() - p1.GetIntX();
            int h = p2.GetIntY() - p1.GetIntY();
            // Offsets use integer division before doubling. From (0,0) to (11,0) the points are
            // (3,0) and (6,0), where a third and two thirds of 11 would be about 3.7 and 7.3.
            Point p3 = new Point(p1.GetIntX() + ((w / 3)), p1.GetIntY() + ((h / 3)));
            Point p4 = new Point(p1.GetIntX() + ((w / 3)) * 2, p1.GetIntY() + ((h / 3)) * 2);

            points.add(p3);
            points.add(p4);
            return points;
        }
    }

    /**
     * A point stored as floats. GetIntX and GetIntY truncate toward zero, so 2.9 reads as 2 and
     * -2.9 as -2.
     */
    public class Point {
        float x;
        float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int GetIntX() {
            return (int) this.x;
        }

        public int GetIntY() {
            return (int) this.y;
        }
    }

    /**
     * Serves the cloud data report filter page and four partial replies, chosen by submitAction:
     * item search, location list, item types for the chosen locations, and item categories for the
     * chosen locations. locations belongs to this handler instance, while the item types,
     * categories and filtered items are the shared lists of the enclosing instance.
     */
    public class ReportCloudDataHandler {
        /**
         * Filled only by a getLocations request on this instance, so a full page rendered from a
         * new instance shows no locations.
         */
        POSDataContainer locations = null;
        ZenveRelWebServerNew webServer;
        ServerCore core;
        Socket socket;
        String path;
        Hashtable parameters;

        public ReportCloudDataHandler(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
            this.webServer = webServer;
            this.core = core;
            this.socket = socket;
            this.path = path;
            this.parameters = parameters;
        }

        /**
         * Each partial reply cuts its own Div...Block from the template, fills it and sends only
         * that block. Requests with no matching submitAction fall through to the full filter page.
         */
        public void handle() {
            String pw = (String) parameters.get("password");
            pw = webServer.decryptData(pw);

            if (webServer.validPassword(pw)) {
                String reportName = (String) parameters.get("reportName");
                String reportTitle = (String) parameters.get("reportTitle");
                if (reportName != null) {
                    String filePath = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path;
                    String html = webServer.getHtml(filePath);

                    String filterAction = (String) parameters.get("submitAction");
                    if (filterAction != null) {
                        // The item search works as in ReportRangesHandler: a new search runs only
                        // with searchIn and a non-empty filter, and ALL means an empty search.
                        // Otherwise the earlier results are paged by the shared currentPageNumber,
                        // which this handler never sets itself.
                        if (filterAction.equalsIgnoreCase("filterItems")) {
                            String searchFilter = (String) parameters.get("searchFilter");
                            String searchIn = (String) parameters.get("searchIn");
                            if ((searchIn != null) && (searchFilter != null) && (!searchFilter.isEmpty())) {
                                filteredItems.clear();

                                if (searchFilter.equalsIgnoreCase("ALL"))
                                    searchFilter = "";

                                filteredItems =core.getFilteredItemsByField(searchFilter.trim(), searchIn,"anywhere",false);
                            }

                            String selectedItemCodes = (String)parameters.get("selectedItems");
                            String selectedItemNames = (String)parameters.get("selectedItemDescriptions");
                            String divBlock = Utility.getDataBlock("DivItemBlock", webServer.getHtml(filePath));
                            String divItemBlockReplaceHtml = Utility.getDataBlockContents("DivItemBlock", divBlock);
                            String itemBlockReplaceHtml = getItemListHtml(webServer, divItemBlockReplaceHtml,selectedItemCodes,selectedItemNames);

                            divItemBlockReplaceHtml = Utility.replaceBlock(divBlock, "DivItemBlock", itemBlockReplaceHtml);

                            if (searchFilter != null)
                                divItemBlockReplaceHtml = Utility.replaceDataTag(divItemBlockReplaceHtml, "searchFilter", encodeText(searchFilter));
                            else
                                divItemBlockReplaceHtml = Utility.replaceDataTag(divItemBlockReplaceHtml, "searchFilter", "");

                            webServer.sendResponse(socket, divItemBlockReplaceHtml);
                            return;
                        }
                        else if(filterAction.equalsIgnoreCase("getLocations")) {
                            locations = core.getAllLocations();
                            // getDataBlock takes DivLocationBlock with its markers from the page.
                            // Its contents are rendered and put back, so only that block is sent.
                            String divBlock = Utility.getDataBlock("DivLocationBlock", html);
                            String divLocationBlockReplaceHtml = Utility.getDataBlockContents("DivLocationBlock", divBlock);
                            String locationBlockReplaceHtml = getCloudLocationsHtml(divLocationBlockReplaceHtml);

                            divLocationBlockReplaceHtml = Utility.replaceBlock(divBlock, "DivLocationBlock", locationBlockReplaceHtml);
                            webServer.sendResponse(socket, divLocationBlockReplaceHtml);
                            return;
                        }
                        else if(filterAction.equalsIgnoreCase("getItemTypes")) {
                            // Item types are reloaded only when a non-empty location selection is
                            // given; otherwise the shared itemTypes from an earlier call are sent
                            // again. Blank-named types are removed in both cases.
                            String selectedLocations = (String)parameters.get("selectedLocations");
                            if((selectedLocations != null) && (!selectedLocations.isEmpty())) {
                                itemTypes = core.getCloudItemTypes(selectedLocations);
                            }

                            if(itemTypes != null){
                                for(int j=itemTypes.size()-1; j>=0; j--){
                                    ItemType itemType = (ItemType)itemTypes.get(j);
                                    if(itemType.itemType.trim().isEmpty()){
                                        itemTypes.remove(itemType);
                                    }
                                }
                            }

                            String divBlock = Utility.getDataBlock("DivItemTypeBlock", html);
                            String divItemTypeBlockReplaceHtml = Utility.getDataBlockContents("DivItemTypeBlock", divBlock);
                            String itemTypeBlockReplaceHtml = getCloudItemTypesHtml(divItemTypeBlockReplaceHtml);

                            divItemTypeBlockReplaceHtml = Utility.replaceBlock(divBlock, "DivItemTypeBlock", itemTypeBlockReplaceHtml);
                            webServer.sendResponse(socket, divItemTypeBlockReplaceHtml);
                            return;
                        }
                        else if(filterAction.equalsIgnoreCase("getCategories")) {
                            // Categories are reloaded under the same rule, but blank names are not
                            // removed.
                            String selectedLocations = (String)parameters.get("selectedLocations");
                            if((selectedLocations != null) && (!selectedLocations.isEmpty())) {
                                itemCategories = core.getCloudItemCategories(selectedLocations);
                            }

                            String divBlock = Utility.getDataBlock("DivItemCategoryBlock", html);
                            String divItemCategoryBlockReplaceHtml = Utility.getDataBlockContents("DivItemCategoryBlock", divBlock);
                            String itemCategoryBlockReplaceHtml = getCloudItemCategoriesHtml(divItemCategoryBlockReplaceHtml);

                            divItemCategoryBlockReplaceHtml = Utility.replaceBlock(divBlock, "DivItemCategoryBlock", itemCategoryBlockReplaceHtml);
                            webServer.sendResponse(socket, divItemCategoryBlockReplaceHtml);
                            return;
                        }
                    }

                    // The full page is filled like the ranges page, minus the graph checkbox
                    // default.
                    html = getReportFilterHtml(html);
                    html = Utility.replaceDataTag(html, "Password", webServer.encryptData(pw));
                    html = Utility.replaceDataTag(html, "ErrorMessage", "");
                    html = Utility.replaceDataTag(html, "ReportName", encodeText(reportName));
                    html = Utility.replaceDataTag(html, "ReportTitle", encodeText(reportTitle));

                    webServer.sendResponse(socket, html);
                }
            } else
                webServer.sendInvalidLoginPage(socket);
        }

        /**
         * Fills both date pickers with today's date. The item type and item category panels are
         * kept only when requested. Unlike getReportSequenceHtml, the lists inside those panels
         * are not rendered here. The location block is rendered from this instance's locations
         * field.
         */
        public String getReportFilterHtml(String html) {
            SimpleDateFormat jsFormat = new SimpleDateFormat(webServer.getDateFormat());
            Date currentdateTime = new Date();
            html = Utility.replaceDataTag(html, "StartingDatePre", jsFormat.format(currentdateTime.getTime()));
            html = Utility.replaceDataTag(html, "EndingDatePre", jsFormat.format(currentdateTime.getTime()));
            html = Utility.replaceDataTag(html, "datePickerFormat", webServer.getDatePickerFormat());

            String itemTypeBlock = (String)parameters.get("showItemTypeFilter");
            if (itemTypeBlock == null)  {
                html = Utility.replaceBlock(html, "ItemTypeFilterBlock", "");
                html = Utility.replaceBlock(html, "ItemTypeBlock", "");
            }
            else {
                String itemTypeFilterBlock = Utility.getDataBlockContents("ItemTypeFilterBlock", html);
                html = Utility.replaceBlock(html, "ItemTypeFilterBlock", itemTypeFilterBlock);
            }

            String itemCategoryBlock = (String)parameters.get("showItemCategoryFilter");
            if (itemCategoryBlock == null)  {
                html = Utility.replaceBlock(html, "ItemCategoryFilterBlock", "");
                html = Utility.replaceBlock(html, "ItemCategoryBlock", "");
            }
            else {
                String itemCategoryFilterBlock = Utility.getDataBlockContents("ItemCategoryFilterBlock", html);
                html = Utility.replaceBlock(html, "ItemCategoryFilterBlock", itemCategoryFilterBlock);
            }

            String divLocationBlockReplaceHtml = Utility.getDataBlockContents("DivLocationBlock", html);
            divLocationBlockReplaceHtml = getCloudLocationsHtml(divLocationBlockReplaceHtml);
            html = Utility.replaceBlock(html, "DivLocationBlock", divLocationBlockReplaceHtml);

            return html;
        }

        /**
         * Renders one LocationBlock row per location string, with ids location0, locationCheckBox0
         * and so on. The locationSize tag is filled only when there are locations. The rows
         * replace the LocationBlock marker in the table returned.
         */
        private String getCloudLocationsHtml(String CloudLocationTableHtml) {
            StringBuilder cloudLocationList = new StringBuilder();
            String cloudLocationBlockFromFile = Utility.getDataBlockContents("LocationBlock", CloudLocationTableHtml);

            if (locations != null && !locations.isEmpty()) {
                int totalLocationNumber = locations.size();

                for (int i = 0; i < totalLocationNumber; i++) {
                    String location = (String) locations.get(i);

                    String baseLocation = Utility.replaceDataTag(cloudLocationBlockFromFile, "locationId", "location" + i);
                    baseLocation = Utility.replaceDataTag(baseLocation, "location", location);
                    baseLocation = Utility.replaceDataTag(baseLocation, "locationCheckBoxId", "locationCheckBox" + i);
                    cloudLocationList.append(baseLocation);
                }

                CloudLocationTableHtml = Utility.replaceDataTag(CloudLocationTableHtml, "locationSize", "" + totalLocationNumber);
            }

            return Utility.replaceBlock(CloudLocationTableHtml, "LocationBlock", cloudLocationList.toString());
        }

        /**
         * Unlike getItemTypesHtml, this returns the whole table with ItemTypeBlock filled, and it
         * sets ItemTypeSize. That tag is left unfilled when itemTypes is null or empty.
         */
        private String getCloudItemTypesHtml(String itemTableHtml) {
            StringBuilder itemTypeList = new StringBuilder();
            String itemBlockFromFile = Utility.getDataBlockContents("ItemTypeBlock", itemTableHtml);

            if (itemTypes != null && !itemTypes.isEmpty()) {
                int totalItemsNumber = itemTypes.size();

                for (int i = 0; i < totalItemsNumber; i++) {
                    ItemType item = (ItemType) itemTypes.get(i);

                    String baseItemType = Utility.replaceDataTag(itemBlockFromFile, "itemTypeId", "itemType" + i);
                    baseItemType = Utility.replaceDataTag(baseItemType, "itemType", item.itemType);
                    baseItemType = Utility.replaceDataTag(baseItemType, "itemTypeCheckBoxId", "itemTypeCheckBox" + i);
                    itemTypeList.append(baseItemType);
                }

                itemTableHtml = Utility.replaceDataTag(itemTableHtml, "ItemTypeSize", "" + totalItemsNumber);
            }

            return Utility.replaceBlock(itemTableHtml, "ItemTypeBlock", itemTypeList.toString());
        }

        /**
         * Works the same way for the shared itemCategories strings, setting ItemCategorySize only
         * when the list has entries.
         */
        private String getCloudItemCategoriesHtml(String itemTableHtml) {
            StringBuilder itemCategoryList = new StringBuilder();
            String itemBlockFromFile = Utility.getDataBlockContents("ItemCategoryBlock", itemTableHtml);

            if (itemCategories != null && !itemCategories.isEmpty()) {
                int totalItemsNumber = itemCategories.size();

                for (int i = 0; i < totalItemsNumber; i++) {
                    String category = (String) itemCategories.get(i);

                    String baseItemCategory = Utility.replaceDataTag(itemBlockFromFile, "itemCategoryId", "itemCategory" + i);
                    baseItemCategory = Utility.replaceDataTag(baseItemCategory, "itemCategory", category);
                    baseItemCategory = Utility.replaceDataTag(baseItemCategory, "itemCategoryCheckBoxId", "itemCategoryCheckBox" + i);
                    itemCategoryList.append(baseItemCategory);
                }

                itemTableHtml = Utility.replaceDataTag(itemTableHtml, "ItemCategorySize", "" + totalItemsNumber);
            }

            return Utility.replaceBlock(itemTableHtml, "ItemCategoryBlock", itemCategoryList.toString());
        }
    }

    /**
     * Serves the reset selection page: a table of every reset that has a start and an end, plus
     * the report name, the encrypted password and the server-wide graph default.
     */
    public class ReportResetsHandler {
        SimpleDateFormat clockFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm aa");
        ZenveRelWebServerNew webServer;
        ServerCore core;
        Socket socket;
        String path;
        Hashtable parameters;

        public ReportResetsHandler(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
            this.webServer = webServer;
            this.core = core;
            this.socket = socket;
            this.path = path;
            this.parameters = parameters;
        }

        public void handle() {
            String pw = (String) parameters.get("password");
            pw = webServer.decryptData(pw);

            if (webServer.validPassword(pw)) {
                String reportName = (String) parameters.get("reportName");
                if (reportName != null) {
                    String html = null;

                    html = getReportResetsHtml();
                    html = Utility.replaceDataTag(html, "Password", webServer.encryptData(pw));
                    html = Utility.replaceDataTag(html, "ErrorMessage", "");
                    html = Utility.replaceDataTag(html, "ReportName", encodeText(reportName));

                    if (webServer.showGraphs)
                        html = Utility.replaceDataTag(html, "ShowGraphsChecked", "checked");
                    else
                        html = Utility.replaceDataTag(html, "ShowGraphsChecked", "");

                    webServer.sendResponse(socket, html);
                }
            } else
                webServer.sendInvalidLoginPage(socket);
        }

        /**
         * Reads the template named by path under ZenveRelHtml and renders one SequenceRow per
         * complete reset, numbered by its index in core.getResets(). Dates use the server's format
         * and times use hh:mm a, e.g. 02:30 PM in an English locale.
         */
        public String getReportResetsHtml() {
            String filePath = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path;
            String htmlFile = webServer.getHtml(filePath);

            // Render one row of HTML using the template.
            String sequenceBlockFromFile = Utility.getDataBlockContents("SequenceRow", htmlFile);

            StringBuilder sequenceList = new StringBuilder();

            Vector resetVector = core.getResets();

            Reset reset;
            int totalResetNumber = resetVector.size();
            SimpleDateFormat invoiceDate = new SimpleDateFormat(webServer.getDateFormat());
            SimpleDateFormat localDate = new SimpleDateFormat("hh:mm a");

            for (int i = 0; i < totalResetNumber; i++) {
                reset = (Reset) resetVector.get(i);
                if ((reset != null) && (reset.start != null) && (reset.end != null)) {
                    String baseSequence = Utility.replaceDataTag(sequenceBlockFromFile, "RowId", "row" + i);
                    baseSequence = Utility.replaceDataTag(baseSequence, "Till", reset.till);
                    baseSequence = Utility.replaceDataTag(baseSequence, "Sequence", reset.sequence + "");
                    baseSequence = Utility.replaceDataTag(baseSequence, "DateStart", invoiceDate.format(reset.start) + "");
                    baseSequence = Utility.replaceDataTag(baseSequence, "TimeStart", localDate.format(reset.start) + "");
                    baseSequence = Utility.replaceDataTag(baseSequence, "DateEnd", invoiceDate.format(reset.end) + "");
                    baseSequence = Utility.replaceDataTag(baseSequence, "TimeEnd", localDate.format(reset.end) + "");
                    sequenceList.append(baseSequence);
                }
            }

            return Utility.replaceBlock(htmlFile, "SequenceRow", sequenceList.toString());
        }
    }
}
